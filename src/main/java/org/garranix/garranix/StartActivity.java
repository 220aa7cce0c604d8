/*
 * Runs the start screen: it asks for storage write permission and shows banner and interstitial
 * ads built from SplashActivity's static ad unit IDs. On a button tap it either launches a game
 * file already unpacked under files/data or unpacks the .obb archives from the app's external obb
 * folder into that folder. Unpacking runs on zip4j's own thread while an AsyncTask polls its
 * ProgressMonitor to drive the progress bar. The unpacking flag keeps gameLauncher idle until a
 * successful extraction clears it. gameLauncher then opens the found .iso file through a VIEW
 * intent to GarranixActivity and finishes this screen. PermissionsActivity.isPersonalized decides
 * whether each ad request carries the npa extra.
 */
package org.garranix.garranix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.progress.ProgressMonitor;

public class StartActivity extends Activity implements View.OnClickListener{

    AdView myBannerAD;
    private InterstitialAd myInterstitialAD;
    private ImageView startTheGameButton;
    private LinearLayout downloadingLayout;
    private ProgressBar downloadingProgressBar;
    private TextView downloadingText;
    /**
     * Password passed to zip4j only when an archive reports that it is encrypted.
     */
    private String hashKey;
    // Set when an archive is handed to gameUnzipper, cleared only once it has been wholly unpacked.
    private boolean unpacking;

    AlertDialog.Builder WarningStorageDialog;


    /**
     * Returns true when no runtime request is needed: below Android 6.0 (API 23), or when
     * WRITE_EXTERNAL_STORAGE is already granted. Otherwise it shows a dialog that cannot be
     * cancelled and returns false. The dialog's positive button requests the permission with code
     * 1337, and its negative button finishes the activity. The user's answer arrives in
     * onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("SdCardPath")
    private boolean checkStoragePermission() {
        WarningStorageDialog = new AlertDialog.Builder(this);
        WarningStorageDialog.setCancelable(false);
        WarningStorageDialog.setNegativeButton(getString(R.string.permissionNope), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();

            }
        });
        WarningStorageDialog.setMessage(getString(R.string.permissionMsg));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    WarningStorageDialog.setPositiveButton(getString(R.string.permissionOK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1337);
                        }
                    });
                    WarningStorageDialog.show();
                    return false;
                } else {
                    WarningStorageDialog.setPositiveButton(getString(R.string.permissionOK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1337);
                        }
                    });
                    WarningStorageDialog.show();
                    return false;
                }
            }else{
                return true;
            }
        }else{
            return true;
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // grantResults can be empty when the request is interrupted, hence the length check; a
        // grant starts extraction immediately. The toast appears whether or not permission was
        // granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            gameExtractor();
        }
        Toast.makeText(this, getString(R.string.permissionDone), Toast.LENGTH_LONG).show();

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.start_activity);

        // The return value is ignored; the rest of setup runs whether or not the dialog is
        // showing.
        checkStoragePermission();


        // The interstitial needs its unit ID before the ad helpers below load it and before
        // initializeMyEmulator attaches its listener.
        myInterstitialAD = new InterstitialAd(this);
        myInterstitialAD.setAdUnitId(SplashActivity.myInterstitialJson);
        if(PermissionsActivity.isPersonalized){
            showPersonalizedAds();
        }else {
            showNonPersonalizedAds();
        }

        initializeMyEmulator();
    }

    private void initializeMyEmulator(){
        checkStoragePermission();
        // After each interstitial closes, a new one is requested with the same personalization
        // choice, so one can be ready for the next tap or extraction.
        myInterstitialAD.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if(PermissionsActivity.isPersonalized){
                    requestNewInterstitialOUI();
                }else {
                    requestNewInterstitialNON();
                }
            }
        });

        startTheGameButton = findViewById(R.id.start_game_button);
        startTheGameButton.setOnClickListener(this);

        downloadingLayout = findViewById(R.id.layoutDownload);
        // The progress area stays hidden until gameExtractor, preparingMyEmulator or a finished
        // extraction reveals it.
        downloadingLayout.setVisibility(View.INVISIBLE);
        downloadingProgressBar = findViewById(R.id.spinnerDownloading);

        downloadingProgressBar.setProgress(0);
        downloadingText =  findViewById(R.id.downloadingText);

    }

    /**
     * Scans <external storage>/Android/obb/<package name> and hands every .obb file there to
     * gameUnzipper. For each entry, .obb or not, it also reloads ads and schedules gameLauncher
     * 4512 ms later. gameLauncher returns early while unpacking is set or no game file exists, so
     * these calls launch only once an extraction has succeeded.
     */
    @SuppressLint("SdCardPath")
    private void gameExtractor(){
        downloadingLayout.setVisibility(View.VISIBLE);
        startTheGameButton.setImageResource(R.drawable.just_start_button);
        startTheGameButton.setClickable(false);

        // Stays indeterminate until onProgressUpdate receives a percentage below 100.
        downloadingProgressBar.setIndeterminate(true);

        File file = new File(Environment.getExternalStorageDirectory() ,"Android/obb/"+this.getPackageName());

        File[] listOfTheFiles = file.listFiles();
        int size = 0;
        // A missing or empty folder leaves size at 0, so nothing is unpacked or scheduled.
        if (file.exists() && file.list().length>0){
            size = listOfTheFiles.length;
        }
        for(int i = 0 ; i<size ;i++){
            File fileInFolder = listOfTheFiles[i];
            String archivePath = fileInFolder.getAbsolutePath();
            if (archivePath.endsWith(".obb")) {
                gameUnzipper(archivePath);
            }

            downloadingLayout = findViewById(R.id.layoutDownload);
            downloadingLayout.setVisibility(View.VISIBLE);

            downloadingProgressBar = findViewById(R.id.spinnerDownloading);
            downloadingProgressBar.setProgress(0);
            downloadingText =  findViewById(R.id.downloadingText);

            if(PermissionsActivity.isPersonalized){
                showPersonalizedAds();
            }else {
                showNonPersonalizedAds();
            }

            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    gameLauncher();
                }
            }, 4512);
        }
    }

    /**
     * Returns the absolute path of the first files/data entry whose path ends in "iso". It returns
     * null when the folder is missing or empty, or when no entry matches. The else branch resets
     * the candidate so a non-matching last entry is never returned. Example: with a.txt and
     * game.iso the result is .../data/game.iso. Entry order is whatever listFiles gives.
     */
    private String gameNameGetter(){
        String theGameOnDevice = null;
        File file = new File(getFilesDir(), "data");
        File[] listOfTheFiles = file.listFiles();
        int size = 0;
        if (file.exists()){
            size = listOfTheFiles.length;
        }

        for(int i = 0 ; i<size ;i++){
            File fileInFolder = listOfTheFiles[i];
            theGameOnDevice =  fileInFolder.getAbsolutePath();
            if (fileInFolder.getAbsolutePath().endsWith("iso")) {
                theGameOnDevice =  fileInFolder.getAbsolutePath();
                break;
            }else{
                theGameOnDevice =  null;
            }
        }

        return theGameOnDevice;
    }

    /**
     * Each call adds another banner container on top of the content and loads a fresh
     * interstitial; addAdsOui and requestNewInterstitialOUI send no npa extra.
     */
    private void showPersonalizedAds(){
        addAdsOui();
        requestNewInterstitialOUI();
    }

    /**
     * Same steps as showPersonalizedAds, but both requests carry npa=1 from
     * getNonPersonalizedAdsBundle.
     */
    private void showNonPersonalizedAds(){
        addAdsNon();
        requestNewInterstitialNON();
    }

    private void gameLauncher(){
        // Nothing starts once this screen is finishing, while an archive is not yet (or not) wholly
        // unpacked, or while no game file has been extracted.
        String theGameOnDevice = gameNameGetter();
        if (isFinishing() || unpacking || theGameOnDevice == null) {
            return;
        }

        if(PermissionsActivity.isPersonalized){
            showPersonalizedAds();
        }else {
            showNonPersonalizedAds();
        }

        // Lets the screen turn off normally again once the game is being handed off.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // The game file is opened by class name through a VIEW intent carrying a file Uri.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(theGameOnDevice)), this, Class.forName("org.garranix.garranix.GarranixActivity")));
            // Finishing removes the start screen, so Back from the game does not return here.
            finish();
            if(PermissionsActivity.isPersonalized){
                showPersonalizedAds();
            }else {
                showNonPersonalizedAds();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * If a game file is already unpacked, it shows the progress area and launches the game after
     * 3942 ms; otherwise it starts extraction from the obb folder. The permission check at the end
     * can show the permission dialog again, but it does not affect what either branch has already
     * started.
     */
    private void preparingMyEmulator(){
        if (gameNameGetter()!=null){
            downloadingLayout = findViewById(R.id.layoutDownload);
            downloadingLayout.setVisibility(View.VISIBLE);

            downloadingProgressBar = findViewById(R.id.spinnerDownloading);
            downloadingProgressBar.setProgress(0);
            downloadingText =  findViewById(R.id.downloadingText);

            if(PermissionsActivity.isPersonalized){
                showPersonalizedAds();
            }else {
                showNonPersonalizedAds();
            }

            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    gameLauncher();
                }
            }, 3942);
        }else {
            gameExtractor();
        }
        if (!checkStoragePermission()) {
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.second_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // privacy_policy opens the URL decoded from a Base64 string resource. support_team opens
        // the app's own Play Store page, built from the package name. Any other item goes to the
        // superclass.
        int id = item.getItemId();
        Intent myintent;
        switch (id) {
            case R.id.privacy_policy:
                myintent = new Intent(Intent.ACTION_VIEW);
                myintent.setData(Uri.parse(SplashActivity.myDecoderMethod(getResources().getString(R.string.privacy_policy_link))));
                startActivity(myintent);
                return true;
            case R.id.support_team:
                myintent = new Intent(Intent.ACTION_VIEW);
                myintent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName()));
                startActivity(myintent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps a smart banner in a full-size LinearLayout with bottom gravity so the banner sits at
     * the foot of the screen over the layout; the request carries npa=1 so that only
     * non-personalized ads are asked for.
     */
    private void addAdsNon(){
        AdView myBannerAD = new AdView(StartActivity.this);
        myBannerAD.setAdUnitId(SplashActivity.myBannerJson);
        myBannerAD.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);

        LinearLayout.LayoutParams adParamsSmartBanner = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        myBannerAD.setLayoutParams(adParamsSmartBanner);

        LinearLayout linearLayoutBanner = new LinearLayout(StartActivity.this);
        linearLayoutBanner.addView(myBannerAD);
        linearLayoutBanner.setGravity(Gravity.BOTTOM);
        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(linearLayoutBanner, parentParams);
        myBannerAD.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle()).build());
    }


    /**
     * Builds the same bottom banner as addAdsNon, but its request has no npa extra, so
     * personalized ads may be served.
     */
    private void addAdsOui(){
        AdView myBannerAD = new AdView(StartActivity.this);
        myBannerAD.setAdUnitId(SplashActivity.myBannerJson);
        myBannerAD.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);

        LinearLayout.LayoutParams adParamsSmartBanner = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        myBannerAD.setLayoutParams(adParamsSmartBanner);

        LinearLayout linearLayoutBanner = new LinearLayout(StartActivity.this);
        linearLayoutBanner.addView(myBannerAD);
        linearLayoutBanner.setGravity(Gravity.BOTTOM);
        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(linearLayoutBanner, parentParams);
        myBannerAD.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Sets unpacking first so gameLauncher holds off. Every entry name is checked with
     * isInsideFolder before extraction; one outside files/data throws, nothing is extracted, and
     * unpacking stays set. Because setRunInThread(true) moves the work to zip4j's thread,
     * extractAll returns at once and the AsyncTask polls the ProgressMonitor instead.
     */
    @SuppressLint("StaticFieldLeak")
    private void gameUnzipper(String archivePath){
        unpacking = true;
        try {
            ZipFile zipFile = new ZipFile(archivePath);
            zipFile.setRunInThread(true);
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(hashKey);
            }
            // This is the same files/data folder that gameNameGetter scans, so an .iso among the
            // entries becomes launchable.
            File file  = new File(getFilesDir(),"data");
            List fileHeaders = zipFile.getFileHeaders();
            if (fileHeaders != null) {
                for (Object header : fileHeaders) {
                    String entryName = ((FileHeader) header).getFileName();
                    if (!isInsideFolder(file, entryName)) {
                        throw new IOException("Zip entry outside of target folder: " + entryName);
                    }
                }
            }
            zipFile.extractAll(file.getAbsolutePath());

            AsyncActivity.executeConcurrently(new AsyncTask<ProgressMonitor, ProgressMonitor, Boolean>() {
                private boolean running = true;

                @Override
                protected Boolean doInBackground(ProgressMonitor... pm) {
                    if (running) {
                        Log.e("Unzip","If Async");
                    }
                    ProgressMonitor progressMonitor;
                    try {
                        progressMonitor = pm[0];
                        int state = progressMonitor.getState();

                        // A READY state means the extraction has already ended, so nothing is
                        // published and the task reports its result.
                        if (state == ProgressMonitor.STATE_READY) {
                            running = false;
                            return progressMonitor.getResult() == ProgressMonitor.RESULT_SUCCESS;
                        }
                        // Progress is published until zip4j's thread has ended the extraction.
                        while (progressMonitor.getState() == ProgressMonitor.STATE_BUSY) {
                            publishProgress(progressMonitor);
                            Thread.sleep(100);
                        }
                    } catch (Exception e) {
                        running = false;

                        return false;
                    }
                    running = false;
                    return progressMonitor.getResult() == ProgressMonitor.RESULT_SUCCESS;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // Only a whole, successful extraction launches the game, 4512 ms after this
                    // point, giving a loaded interstitial time on screen before the game starts.
                    if (result && getApplicationContext()!=null){
                        unpacking = false;
                        downloadingLayout = findViewById(R.id.layoutDownload);
                        downloadingLayout.setVisibility(View.VISIBLE);

                        downloadingProgressBar = findViewById(R.id.spinnerDownloading);
                        downloadingProgressBar.setProgress(0);
                        downloadingText =  findViewById(R.id.downloadingText);


                        // The interstitial is shown only if one has finished loading; otherwise
                        // the launch still follows on the timer.
                        if (myInterstitialAD.isLoaded()) {
                            myInterstitialAD.show();

                        }

                        new Handler().postDelayed(new Runnable(){
                            @Override
                            public void run() {
                                gameLauncher();
                            }
                        }, 4512);
                    }

                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    downloadingProgressBar.setIndeterminate(true);
                    startTheGameButton.setImageResource(R.drawable.just_start_button);
                }

                @Override
                protected void onProgressUpdate(ProgressMonitor... pm) {
                    super.onProgressUpdate(pm);
                    final int i = pm[0].getPercentDone();
                    if (i >= 100){
                        downloadingProgressBar.setIndeterminate(true);
                    }else{
                        downloadingProgressBar.setIndeterminate(false);
                        downloadingProgressBar.setProgress(i);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                downloadingText.setText(String.format(Locale.ENGLISH, "%d%%", i));
                            }
                        });

                    }

                }
            }, zipFile.getProgressMonitor());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves both paths canonically so "..", "." and symlinks are applied before comparing.
     * Example: with folder /base/data, the entry ../x resolves to /base/x, which neither equals
     * the base nor starts with "/base/data/", so it is rejected. The trailing separator also
     * rejects a sibling such as /base/data2.
     */
    private static boolean isInsideFolder(File folder, String entryName) throws IOException {
        String basePath = folder.getCanonicalPath();
        String targetPath = new File(folder, entryName).getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    @Override
    public void onClick(View v) {
        if (myInterstitialAD.isLoaded()) {
            myInterstitialAD.show();

        }
        preparingMyEmulator();

        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * npa=1 is the AdMob network extra that asks for non-personalized ads.
     */
    public Bundle getNonPersonalizedAdsBundle() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }
    
    /**
     * Both interstitial requests add the same test-device marker; only this one also carries the
     * npa extra.
     */
    private void requestNewInterstitialNON() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .addNetworkExtrasBundle(AdMobAdapter.class,getNonPersonalizedAdsBundle())
                .build();
        myInterstitialAD.loadAd(adRequest);
    }

    private void requestNewInterstitialOUI() {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID").build();
        myInterstitialAD.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
