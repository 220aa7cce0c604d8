package org.garranix.garranix;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import webhost.WebHost;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Puts an archive with these entries where gameExtractor looks for it. */
    private static void writeObb(String... entries) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/org.garranix.garranix");
        folder.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "game.obb")))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write("game".getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
    }

    private static StartActivity startScreen(boolean storageGranted) {
        if (storageGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static void assertGameLaunched(StartActivity activity, File game) {
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(GarranixActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, launch.getAction());
        assertEquals(Uri.fromFile(game), launch.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startButtonUnpacksTheArchiveAndLaunchesTheGame() throws Exception {
        writeObb("game.iso");
        StartActivity activity = startScreen(true);
        activity.findViewById(R.id.start_game_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutDownload).getVisibility());

        File game = new File(activity.getFilesDir(), "data/game.iso");
        for (int i = 0; i < 100 && game.length() < 4; i++) {
            Thread.sleep(50);
        }
        assertEquals(4, game.length());
        shadowOf(Looper.getMainLooper()).idleFor(4512, MILLISECONDS);
        assertGameLaunched(activity, game);
    }

    @Test
    public void startButtonLaunchesAnExtractedGameWithoutUnpacking() throws Exception {
        StartActivity activity = startScreen(true);
        File game = new File(activity.getFilesDir(), "data/old.iso");
        game.getParentFile().mkdirs();
        game.createNewFile();
        activity.findViewById(R.id.start_game_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(3942, MILLISECONDS);
        assertGameLaunched(activity, game);
    }

    @Test
    public void archiveWithAnEntryOutsideTheDataFolderIsRefusedWhole() throws Exception {
        writeObb("game.iso", "../x.iso");
        StartActivity activity = startScreen(true);
        activity.findViewById(R.id.start_game_button).performClick();
        Thread.sleep(500);
        assertFalse(new File(activity.getFilesDir(), "data/game.iso").exists());
        assertFalse(new File(activity.getFilesDir(), "x.iso").exists());
    }

    @Test
    public void withoutStoragePermissionTheDialogAsksOrQuits() {
        StartActivity activity = startScreen(false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permissionMsg), shadowOf(dialog).getMessage());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STORAGE[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionAnswerShowsToastAndOnlyAGrantStartsExtraction() {
        StartActivity activity = startScreen(false);
        View downloading = activity.findViewById(R.id.layoutDownload);

        activity.onRequestPermissionsResult(1337, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permissionDone), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, downloading.getVisibility());

        activity.onRequestPermissionsResult(1337, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(View.VISIBLE, downloading.getVisibility());
    }

    @Test
    public void menuOpensPrivacyPolicyAndStorePage() {
        StartActivity activity = startScreen(true);
        shadowOf(activity).clickMenuItem(R.id.privacy_policy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://localhost:" + WebHost.PORT + "/privacy.html", privacy.getDataString());

        shadowOf(activity).clickMenuItem(R.id.support_team);
        assertEquals("https://play.google.com/store/apps/details?id=org.garranix.garranix",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
