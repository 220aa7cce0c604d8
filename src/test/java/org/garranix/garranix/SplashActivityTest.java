/*
 * Drives SplashActivity under Robolectric and starts the local web host only in tests that need
 * served ad IDs. The tests check three things: the launch hands over to the consent screen and
 * then to the start screen after a fixed delay; served IDs are stored in the default shared
 * preferences under ResOK, BannerJson and InterstitialJson and are read back on the next launch;
 * and without a host the resource defaults stay. The host is stopped after each test.
 */
package org.garranix.garranix;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webhost.WebHost;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The IDs the host's site serves; the stored preferences are compared against them.
     */
    private static final String SERVED_BANNER = "ca-app-pub-3940256099942544/2934735716";
    private static final String SERVED_INTERSTITIAL = "ca-app-pub-3940256099942544/4411468910";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer host;

    /**
     * Runs after every test, even a failed one, so the next test can bind the same port again.
     * Tests that never started the host leave it null.
     */
    @After
    public void stopHost() {
        if (host != null) {
            host.stop(0);
        }
    }

    private void startHost() throws Exception {
        host = WebHost.start();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Lets Volley's answer, or its error, reach the main looper without moving its clock. */
    private void waitForStoredIds(int rounds) throws InterruptedException {
        // Stops as soon as ResOK is true. 100 rounds of 50 ms wait at most about five seconds, and
        // 20 rounds about one second. The real sleep lets the network thread work, and idle() then
        // runs whatever it posted.
        for (int i = 0; i < rounds && !preferences().getBoolean("ResOK", false); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The start: the launcher activity through the splash and the consent screen to the start screen. */
    @Test
    public void launchCarriesSplashThroughConsentToStartScreen() throws Exception {
        startHost();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // Read before building, so created + 3868 marks a time measured from onCreate.
        long created = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals("Pixel 6,Pixel 7,Galaxy S21,Galaxy S22", SplashActivity.listDevices);

        // setup() moves the clock a little after onCreate has scheduled the hand-over.
        shadowOf(Looper.getMainLooper()).idleFor(created + 3868 - SystemClock.uptimeMillis(), MILLISECONDS);
        // At created + 3868 ms nothing has started, and one more millisecond starts the consent
        // screen, which pins down when the hand-over is due.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(1, MILLISECONDS);
        Intent consent = shadowOf(splash).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), consent.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Both screens are built from the same intent. Each click overwrites the static
        // isPersonalized, so clicking refuse and then accept checks both values.
        PermissionsActivity refuse = Robolectric.buildActivity(PermissionsActivity.class, consent).setup().get();
        refuse.findViewById(R.id.consentNo).performClick();
        assertFalse(PermissionsActivity.isPersonalized);
        assertEquals(StartActivity.class.getName(), shadowOf(refuse).getNextStartedActivity().getComponent().getClassName());
        assertTrue(refuse.isFinishing());

        PermissionsActivity accept = Robolectric.buildActivity(PermissionsActivity.class, consent).setup().get();
        accept.findViewById(R.id.consentYes).performClick();
        assertTrue(PermissionsActivity.isPersonalized);
        Intent start = shadowOf(accept).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());

        StartActivity startScreen = Robolectric.buildActivity(StartActivity.class, start).setup().get();
        assertEquals(View.VISIBLE, startScreen.findViewById(R.id.start_game_button).getVisibility());
        // Waits for the served IDs to be stored before the test ends and the host is stopped.
        waitForStoredIds(100);
        assertTrue(preferences().getBoolean("ResOK", false));
    }

    @Test
    public void servedAdIdsAreStoredAndUsedFromTheNextLaunch() throws Exception {
        startHost();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The first launch finds nothing stored, so the statics hold the string resources'
        // defaults.
        assertEquals(context.getString(R.string.bannerID), SplashActivity.myBannerJson);
        assertEquals(context.getString(R.string.interID), SplashActivity.myInterstitialJson);

        waitForStoredIds(100);
        assertTrue(preferences().getBoolean("ResOK", false));
        assertEquals(SERVED_BANNER, preferences().getString("BannerJson", null));
        assertEquals(SERVED_INTERSTITIAL, preferences().getString("InterstitialJson", null));

        // A second launch reads the stored preferences, so the served IDs replace the defaults.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(SERVED_BANNER, SplashActivity.myBannerJson);
        assertEquals(SERVED_INTERSTITIAL, SplashActivity.myInterstitialJson);
    }

    @Test
    public void withNoHostNothingIsStoredAndDefaultsStay() throws Exception {
        // No host is started, so nothing answers. The 20 rounds give the error about one second to
        // arrive, and ResOK must still be absent afterwards.
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitForStoredIds(20);
        assertFalse(preferences().contains("ResOK"));
        assertEquals(context.getString(R.string.bannerID), SplashActivity.myBannerJson);
        assertEquals(context.getString(R.string.interID), SplashActivity.myInterstitialJson);
    }
}
