/*
 * Robolectric tests for the theme screens: picking a theme folder and pack, downloading and
 * unzipping the pack, applying it, and the failure paths. setUp prepares the device through
 * MainStartTest, grants storage read access and starts a fresh MainActivity before each test. Each
 * test drives the views by clicking, then idles the main looper so that posted work, including the
 * storage copy in FileDownloadTask, runs before anything is asserted. The applied pack is checked
 * through the AppPreferences key "41xx18012018".
 */
package org.taldelix.locker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.aw.applock.fingerprint.app.locker.pro.R;

import org.taldelix.locker.ui.fragments.theme.DownloadSourceActivity;
import org.taldelix.locker.ui.fragments.theme.PackObj;
import org.taldelix.locker.util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class ThemesTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        MainStartTest.prepareDevice();
        // Granted before startMain, so the activity is created with the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = MainStartTest.startMain().get();
    }

    @Test
    public void aPackIsDownloadedUnzippedThenApplied() throws Exception {
        // Drawer item 28 is the entry this test expects to show the folder list lvThemes.
        MainStartTest.selectDrawerItem(activity, 28);
        ListView folders = activity.findViewById(R.id.lvThemes);
        List<String> names = new ArrayList<>();
        MainStartTest.collectTexts(folders, names);
        assertEquals(List.of("Nature", "Neon"), names);
        // The hidden loading icon shows that the folder list has finished loading before it is
        // read.
        assertEquals(View.GONE, activity.findViewById(R.id.iconThemeLoading).getVisibility());

        folders.performItemClick(folders.getChildAt(0), 0, 0);
        // Idling runs the work that the folder click posted to the main looper, so the pack grid
        // is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        GridView packs = activity.findViewById(R.id.gridThemeFolder);
        names.clear();
        MainStartTest.collectTexts(packs, names);
        assertEquals(List.of("Forest", "Ocean"), names);
        packs.getChildAt(0).findViewById(R.id.imgPackTheme).performClick();
        // Robolectric only records the started activity, so the test takes its intent and builds
        // DownloadSourceActivity itself.
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;

        DownloadSourceActivity download = Robolectric.buildActivity(DownloadSourceActivity.class, open).setup().get();
        // The preview comes from storage through Glide; its spinner goes once it is shown.
        View previewSpinner = download.findViewById(R.id.progressDownloadTheme);
        MainStartTest.waitUntil(() -> previewSpinner.getVisibility() == View.GONE);
        download.findViewById(R.id.btnDownloadTheme).performClick();
        // The storage copy and its listeners run only when the main looper is idled, so the unzip
        // and the stored preference are in place after this line.
        shadowOf(Looper.getMainLooper()).idle();
        // The cache path is built from the folder "nature" and the pack "forest".
        File dir = new File(download.getCacheDir(), "FIREBASE/nature/forest");
        assertTrue(new File(dir, "forest.zip").isFile());
        // More entries than the zip alone means the archive was unpacked beside it.
        assertTrue(dir.list().length > 1);
        assertEquals(dir.getPath() + "/", AppPreferences.getInstance(activity).getString("41xx18012018"));
        assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
        // Results do not pass between activities that were built by hand, so the OK result is fed
        // back to MainActivity, which then shows its thank-you dialog.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent());
        MainStartTest.shownDialog("Thank you!");

        // Clearing the stored path makes the pack look downloaded but not applied, so the rebuilt
        // screen labels its button Apply. Apply stores the path without a looper idle.
        AppPreferences.getInstance(activity).put("41xx18012018", "");
        download = Robolectric.buildActivity(DownloadSourceActivity.class, open).setup().get();
        Button apply = download.findViewById(R.id.btnDownloadTheme);
        assertEquals("Apply", apply.getText().toString());
        apply.performClick();
        assertEquals(dir.getPath() + "/", AppPreferences.getInstance(activity).getString("41xx18012018"));
        assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
    }

    @Test
    public void aPackWithoutItsZipToastsTheFailureAndStoresNothing() {
        // The storage folder holds no desert zip, so the copy fails at once.
        DownloadSourceActivity download = download("desert");
        assertEquals(download.getString(R.string.txt_theme_cant_downloaded), ShadowToast.getTextOfLatestToast());
        assertNull(AppPreferences.getInstance(activity).getString("41xx18012018"));
        // After the failure the screen stays open, so the user can try again.
        assertFalse(download.isFinishing());
        // The banner stand-in serves no ad, so the banner stays hidden.
        assertEquals(View.GONE, download.findViewById(R.id.adsBannerFBlayout).getVisibility());
    }

    @Test
    public void aPackWhoseZipCannotBeUnzippedIsNotOfferedAsApplied() throws Exception {
        File bucket = Files.createTempDirectory("bucket").toFile();
        File zip = new File(bucket, "nature/broken/broken.zip");
        zip.getParentFile().mkdirs();
        // The sample zip is read relative to the working directory.
        byte[] whole = Files.readAllBytes(new File("stubs/sample/storage/nature/forest/forest.zip").toPath());
        // Cut inside the second entry's data.
        Files.write(zip.toPath(), Arrays.copyOf(whole, whole.length / 3));
        // Set before download() so that the storage root resolves to the temporary bucket. The
        // finally block clears it, so other tests use the default folder again.
        System.setProperty("firebase.storage.root", bucket.getPath());
        try {
            DownloadSourceActivity download = download("broken");
            assertEquals(download.getString(R.string.txt_theme_cant_downloaded), ShadowToast.getTextOfLatestToast());
            assertFalse(download.isFinishing());
            assertNull(AppPreferences.getInstance(activity).getString("41xx18012018"));
            // The truncated copy itself succeeds, so this checks that the failed unzip leaves no
            // zip behind in the cache.
            assertFalse(new File(download.getCacheDir(), "FIREBASE/nature/broken/broken.zip").exists());
        } finally {
            System.clearProperty("firebase.storage.root");
        }
    }

    /** Opens the pack of this folder in the Nature theme and taps Download. */
    private DownloadSourceActivity download(String folder) {
        PackObj pack = new PackObj();
        pack.name = folder;
        pack.folder = folder;
        // Builds by hand the intent that a tap on a pack in the grid would send. This skips the
        // folder list.
        Intent open = new Intent(activity, DownloadSourceActivity.class).putExtra("packOBJ", pack).putExtra("folderName", "nature");
        DownloadSourceActivity download = Robolectric.buildActivity(DownloadSourceActivity.class, open).setup().get();
        download.findViewById(R.id.btnDownloadTheme).performClick();
        // Runs the posted copy and its callbacks, so the toast and the preferences are final when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return download;
    }

    @Test
    public void withoutANetworkTheThemeListToasts() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the theme list report that there is no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainStartTest.selectDrawerItem(activity, 28);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // No rows means no folder load was started.
        assertEquals(0, ((ListView) activity.findViewById(R.id.lvThemes)).getChildCount());
    }
}
