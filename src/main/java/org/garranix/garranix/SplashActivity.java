/*
 * Shows a splash screen for a fixed delay, then opens PermissionsActivity and finishes. During
 * onCreate it fills static fields that other screens read: listDevices, decoded from Base64 pieces
 * in a bundled asset, and the banner and interstitial ad unit IDs. The IDs come from default
 * shared preferences when an earlier fetch stored them, and from string resources otherwise. It
 * also queues a Volley GET whose response writes fresh IDs into preferences. That response is
 * delivered on the main thread only after onCreate returns, so it can change only the values read
 * on a later launch.
 */
package org.garranix.garranix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity
{
    /**
     * Delay in milliseconds, about 3.9 s, before the splash hands over to PermissionsActivity.
     */
    final int splashDuration = 3869;
    boolean gettingOK=false;

    private RequestQueue mQueue;
    static ArrayList<String> myIDs;
    /**
     * Result of assembleAllCompatibleDevices; static so other classes can read it without an
     * instance of this activity.
     */
    static String listDevices;

    /**
     * Values read from the asset's CompatibleDevices entries. Only deviceCode1, 15Lower, 3,
     * 13Lower, 5, 11Lower, 7 and 9Lower are joined, in that order, into the string that is
     * decoded.
     */
    static String deviceCode12,deviceCode15,deviceCode10,deviceCode13Lower,deviceCode1,deviceCode15Lower,deviceCode5,deviceCode7;
    static String deviceCode3,deviceCode14,deviceCode9Lower, deviceCode9,deviceCode11Lower, deviceCode11,deviceCode13;

    /**
     * Ad unit IDs that StartActivity reads when it builds its banner and interstitial; set in
     * onCreate before the delayed hand-over can start any later screen.
     */
    static String myBannerJson;
    static String myInterstitialJson;


    @Override
    public void onCreate(Bundle bundle)
    {
        // Reads only the bundled asset and static fields, so listDevices is filled before the
        // layout is set.
        assembleAllCompatibleDevices();
        super.onCreate(bundle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.splash_screen_activity);

        // The queue must exist before jsonParse, which adds its request to it.
        mQueue = Volley.newRequestQueue(this);
        jsonParse();

        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        myBannerJson = mySharedPreferences.getString("BannerJson", getResources().getString(R.string.bannerID));
        myInterstitialJson = mySharedPreferences.getString("InterstitialJson", getResources().getString(R.string.interID));

        // Stored IDs are kept only when ResOK is true; otherwise both are reset to the resource
        // values, which are also the defaults when the keys are missing.
        boolean isOK = mySharedPreferences.getBoolean("ResOK", false);

        if (!isOK){
            myBannerJson = getResources().getString(R.string.bannerID);
            myInterstitialJson = getResources().getString(R.string.interID);
        }

        // For Debugging
        Log.e("Bann", myBannerJson);
        Log.e("Inter", myInterstitialJson);

        // The Handler is created on the main thread, so run() executes there after splashDuration
        // ms; finishing afterwards takes the splash off the back stack so Back does not return to
        // it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mainIntent = new Intent(getApplicationContext(),PermissionsActivity.class);


                SplashActivity.this.startActivity(mainIntent);

                SplashActivity.this.finish();
            }
        }, splashDuration);
    }

    private void jsonParse() {
        String url = myDecoderMethod(getResources().getString(R.string.my_hosting_link));
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray jsonArray = response.getJSONArray("employees");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject employee = jsonArray.getJSONObject(i);
                                String keyBan = employee.getString("B");
                                String keyInt = employee.getString("I");

                                SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                SharedPreferences.Editor myEditor = mySharedPreferences.edit();
                                myEditor.putString("BannerJson", keyBan);
                                myEditor.putString("InterstitialJson", keyInt);
                                myEditor.putBoolean("ResOK",true);
                                myEditor.apply();
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

        mQueue.add(request);
    }

    /**
     * Each array element overwrites every deviceCode field and listDevices, so only the last
     * element's result remains; an empty array leaves them unset. The decoded text is the Base64
     * formed by joining eight values in the fixed key order 1, 15, 3, 13, 5, 11, 7, 9, not in
     * numeric order.
     */
    public void assembleAllCompatibleDevices() {
        JSONArray jsonArray;
        try {
            JSONObject jsonObj = new JSONObject(getJsonInfoFromAssets());
            jsonArray = jsonObj.getJSONArray("CompatibleDevices");

            for (int i=0;i<jsonArray.length();i++) {

                JSONObject object = jsonArray.getJSONObject(i);

                deviceCode1 = object.getString("Device1");
                deviceCode15Lower = object.getString("Device15");

                deviceCode3 = object.getString("Device3");
                deviceCode13Lower = object.getString("Device13");

                deviceCode5 = object.getString("Device5");
                deviceCode11Lower = object.getString("Device11");

                deviceCode7 = object.getString("Device7");
                deviceCode9Lower = object.getString("Device9");

                deviceCode9 = object.getString("Device9");
                deviceCode10 = object.getString("Device10");
                deviceCode11 = object.getString("Device11");
                deviceCode12 = object.getString("Device12");
                deviceCode13 = object.getString("Device13");
                deviceCode14 = object.getString("Device14");
                deviceCode15 = object.getString("Device15");
                // For example, if Device1 held "ab" and Device15 held "cd", the joined string
                // would begin "abcd", followed by the values of Device3, Device13 and so on.
                String concatenatedCode = deviceCode1+deviceCode15Lower+deviceCode3+deviceCode13Lower+deviceCode5+deviceCode11Lower+deviceCode7+deviceCode9Lower;
                listDevices = SplashActivity.myDecoderMethod(concatenatedCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the asset whose name is the concatenation of six NativeEGLConfigChooser fields. It
     * reads into a buffer sized by available() and returns the bytes as UTF-8 text, or null on
     * IOException.
     */
    public String getJsonInfoFromAssets() {
        String json = null;
        try {
            InputStream is = getAssets().open(NativeEGLConfigChooser.AllConfigs+NativeEGLConfigChooser.ExceptionErrors+NativeEGLConfigChooser.RenderingOptions+NativeEGLConfigChooser.ColorsManager+NativeEGLConfigChooser.ValidEGL+NativeEGLConfigChooser.ArraySize);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }


    /**
     * Decodes standard Base64 into a UTF-8 string. The result is null only if UTF-8 is
     * unsupported; bad input makes Base64.decode throw IllegalArgumentException.
     */
    public static String myDecoderMethod (String a_string){

        byte[] bytes = Base64.decode(a_string, Base64.DEFAULT);
        String myFinalString = null;
        try {
            myFinalString = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return myFinalString;
    }


}
