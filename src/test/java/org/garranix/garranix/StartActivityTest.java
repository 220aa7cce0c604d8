/*
 * Drives StartActivity under Robolectric with a zip archive named game.obb in the app's obb folder
 * on external storage. The tests cover: unpacking into files/data when the start button is
 * pressed, with GarranixActivity launched on the file's URI only once the copy is complete;
 * launching an already extracted game without unpacking; refusing missing, escaping or corrupt
 * archives; the storage permission dialog and its result callback; and the two menu links. Helpers
 * write the archive, build the screen with or without the storage grant, and run background
 * threads and the main looper together.
 */
package org.garranix.garranix;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import java.io.RandomAccessFile;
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
    /**
     * The one permission that is granted to the application here or asked for through the dialog.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Puts an archive with these entries, each holding this content, where gameExtractor looks for it. */
    private static File writeObb(byte[] content, String... entries) throws Exception {
        // A folder under Robolectric's external storage directory named after the package. The
        // archive in it is always called game.obb.
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/org.garranix.garranix");
        folder.mkdirs();
        File obb = new File(folder, "game.obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                // Every entry gets the same bytes, so one call can produce several entries with
                // identical content.
                zip.write(content);
                zip.closeEntry();
            }
        }
        return obb;
    }

    /** Lets the unpacking threads and the main looper run until the screen finishes or the rounds run out. */
    private static void runUntilFinishing(StartActivity activity, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            // Each round sleeps 50 ms in real time for the unpacking threads, then moves the
            // looper clock 4512 ms so that any delayed launch posted in the meantime becomes due.
            shadowOf(Looper.getMainLooper()).idleFor(4512, MILLISECONDS);
        }
    }

    private static StartActivity startScreen(boolean storageGranted) {
        if (storageGranted) {
            // The grant must come before setup(), because the permission dialog appears during
            // setup when the grant is missing.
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
    public void startButtonUnpacksTheArchiveAndLaunchesTheGameOnceItIsWhole() throws Exception {
        // 16 << 20 is 16,777,216 zero bytes in a single entry.
        writeObb(new byte[16 << 20], "game.iso");
        StartActivity activity = startScreen(true);
        activity.findViewById(R.id.start_game_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutDownload).getVisibility());
        // Unpacking 16 MB takes longer than this turn of the looper: nothing may start yet.
        shadowOf(Looper.getMainLooper()).idleFor(4512, MILLISECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());

        runUntilFinishing(activity, 100);
        File game = new File(activity.getFilesDir(), "data/game.iso");
        // A length equal to the entry size shows the launch came only after the whole file was
        // written.
        assertEquals(16 << 20, game.length());
        assertGameLaunched(activity, game);
    }

    @Test
    public void gameStartsOnceWhenTheObbFolderHoldsAnotherFileToo() throws Exception {
        // readme.txt beside game.obb checks that an extra file in the folder does not cause a
        // second launch.
        new File(writeObb("game".getBytes("UTF-8"), "game.iso").getParentFile(), "readme.txt").createNewFile();
        StartActivity activity = startScreen(true);
        activity.findViewById(R.id.start_game_button).performClick();
        // The small archive is unpacked well before any launch is due.
        Thread.sleep(500);
        runUntilFinishing(activity, 100);
        assertGameLaunched(activity, new File(activity.getFilesDir(), "data/game.iso"));
        // Ten more seconds of looper time must bring no further launch.
        shadowOf(Looper.getMainLooper()).idleFor(10, SECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startButtonLaunchesAnExtractedGameWithoutUnpacking() throws Exception {
        StartActivity activity = startScreen(true);
        // Any file in files/data counts as an extracted game, even an empty one with another name
        // and no archive present.
        File game = new File(activity.getFilesDir(), "data/old.iso");
        game.getParentFile().mkdirs();
        game.createNewFile();
        activity.findViewById(R.id.start_game_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(3942, MILLISECONDS);
        assertGameLaunched(activity, game);
    }

    @Test
    public void nothingStartsWithoutAWholeGame() throws Exception {
        // A folder holding no archive: nothing to unpack and no game to start.
        File obb = writeObb("game".getBytes("UTF-8"), "game.iso", "../x.iso");
        // The rename leaves a file in the folder that is not named game.obb.
        assertTrue(obb.renameTo(new File(obb.getParentFile(), "readme.txt")));
        StartActivity noArchive = startScreen(true);
        noArchive.findViewById(R.id.start_game_button).performClick();
        runUntilFinishing(noArchive, 2);
        assertNull(shadowOf(noArchive).getNextStartedActivity());

        // Beside that file, an archive with an entry outside files/data is refused whole.
        writeObb("game".getBytes("UTF-8"), "game.iso", "../x.iso");
        StartActivity refused = startScreen(true);
        refused.findViewById(R.id.start_game_button).performClick();
        runUntilFinishing(refused, 10);
        // x.iso would land in files, one level above data, if the ../ entry were followed.
        assertFalse(new File(refused.getFilesDir(), "data/game.iso").exists());
        assertFalse(new File(refused.getFilesDir(), "x.iso").exists());
        assertNull(shadowOf(refused).getNextStartedActivity());

        // A corrupt archive fails in zip4j's thread, after game.iso has been created.
        try (RandomAccessFile corrupt = new RandomAccessFile(writeObb(new byte[1 << 20], "game.iso"), "rw")) {
            // Offset 40 lies past the 30-byte local header and the 8-byte name game.iso, so the 16
            // zero bytes land in the first entry's compressed data.
            corrupt.seek(40);
            corrupt.write(new byte[16]);
        }
        StartActivity broken = startScreen(true);
        broken.findViewById(R.id.start_game_button).performClick();
        runUntilFinishing(broken, 20);
        // The half-written game.iso must not be launched.
        assertNull(shadowOf(broken).getNextStartedActivity());
    }

    @Test
    public void withoutStoragePermissionTheDialogAsksOrQuits() {
        StartActivity activity = startScreen(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permissionMsg), shadowOf(dialog).getMessage());

        // Both buttons are clicked on the same dialog: the positive one requests the permission
        // and keeps the screen open, and only the negative one finishes it.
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

        // A denial still shows the permissionDone toast but leaves the progress layout invisible.
        activity.onRequestPermissionsResult(1337, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permissionDone), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, downloading.getVisibility());

        activity.onRequestPermissionsResult(1337, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        // Two toasts in all, one per answer, and only the grant makes the progress layout visible.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(View.VISIBLE, downloading.getVisibility());
    }

    @Test
    public void menuOpensPrivacyPolicyAndStorePage() {
        StartActivity activity = startScreen(true);
        shadowOf(activity).clickMenuItem(R.id.privacy_policy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The privacy link points at the local web host's page on its port.
        assertEquals("http://localhost:" + WebHost.PORT + "/privacy.html", privacy.getDataString());

        shadowOf(activity).clickMenuItem(R.id.support_team);
        // support_team opens the store page for this package.
        assertEquals("https://play.google.com/store/apps/details?id=org.garranix.garranix",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
