/*
 * Robolectric tests of intruder photos: a photo taken on a wrong passcode, then viewing, saving
 * and deleting it. Photos live as files in the SELFIE folder under the app's cache, so tests count
 * or write them there directly. The first test sets the feature's two preferences, the same keys
 * DrawerSettingsTest sees stored by the intruder item's dialog, gives the device a front camera,
 * and listens for the app's local broadcast. The other tests plant one photo file, open it from
 * the drawer's grid and act on it with the viewer's buttons and dialogs.
 */
package org.taldelix.locker.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.aw.applock.fingerprint.app.locker.pro.R;

import org.taldelix.locker.ui.fragments.MainFragment;
import org.taldelix.locker.util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class IntruderSelfieTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        MainStartTest.prepareDevice();
        // The first start is discarded; the tests use the second activity and the lock screen
        // overlay present after it.
        MainStartTest.startMain();
        activity = MainStartTest.startMain().get();
    }

    @Test
    public void theChosenWrongPasscodeTakesAFrontPhoto() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a front-facing camera with id 0, so the lock screen has a camera to take the
        // photo with.
        ShadowCamera.addCameraInfo(0, front);
        AppPreferences.getInstance(activity).put("37xx18012018", true);
        AppPreferences.getInstance(activity).put("40xx18012018", 1);
        final List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.app.locker.intruder.manager"));

        View lock = MainStartTest.lockScreen();
        MainStartTest.enterPasscode(lock, "1111");
        shadowOf(Looper.getMainLooper()).idle();
        // After the first wrong passcode no photo exists yet.
        assertEquals(0, selfies().length);
        MainStartTest.enterPasscode(lock, "2222");
        shadowOf(Looper.getMainLooper()).idle();
        // After the second wrong passcode exactly one photo file exists and one broadcast with the
        // app's intruder action was sent.
        assertEquals(1, selfies().length);
        assertEquals(1, sent.size());
        MainStartTest.enterPasscode(lock, "1234");
        List<String> drawer = new ArrayList<>();
        MainStartTest.collectTexts(MainStartTest.drawerRow(activity, 24), drawer);
        // The drawer row counts the photos in its label, here one after the correct passcode
        // unlocked the app.
        assertTrue(drawer.contains("Intruder photos (1)"));
    }

    @Test
    public void aPhotoIsShownSavedToTheGalleryAndDeleted() throws Exception {
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        File photo = openPhoto(bytes);
        // The viewer's title is the file name without its extension.
        assertEquals("intruder_1", ((TextView) activity.findViewById(R.id.txtIntruderDetailTitle)).getText().toString());

        activity.findViewById(R.id.btnSaveToGallery).performClick();
        MainStartTest.press("Save to gallery", DialogInterface.BUTTON_POSITIVE);
        // Saving copies the photo to Extract under external storage, and the copy must match the
        // planted bytes exactly.
        File saved = new File(Environment.getExternalStorageDirectory(), "Extract/intruder_1.jpg");
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));

        activity.findViewById(R.id.btnDeleteIntruder).performClick();
        MainStartTest.press("Delete", DialogInterface.BUTTON_POSITIVE);
        assertFalse(photo.exists());
        // Back on the grid, which closes itself once it has no photo left.
        assertEquals(0, AppPreferences.getInstance(activity).getInt("38xx18012018", -1));
        // The grid has closed itself, leaving the main fragment.
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
    }

    @Test
    public void aSaveThatFailsDoesNotToastSuccess() throws Exception {
        File photo = openPhoto(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // The system may clear the cache, where the photos are kept.
        assertTrue(photo.delete());
        activity.findViewById(R.id.btnSaveToGallery).performClick();
        MainStartTest.press("Save to gallery", DialogInterface.BUTTON_POSITIVE);
        // Only the success text is ruled out, since the failure message is not fixed by this test.
        assertNotEquals(activity.getString(R.string.txt_success), ShadowToast.getTextOfLatestToast());
    }

    /** Unlocks, keeps one intruder photo with these bytes and opens it from the drawer's grid. */
    private File openPhoto(byte[] bytes) throws Exception {
        // The photo is written only after unlocking, so the grid built by the drawer item reads a
        // folder that already holds it.
        MainStartTest.enterPasscode(MainStartTest.lockScreen(), "1234");
        File dir = new File(activity.getCacheDir(), "SELFIE");
        dir.mkdirs();
        File photo = new File(dir, "intruder_1.jpg");
        Files.write(photo.toPath(), bytes);
        MainStartTest.selectDrawerItem(activity, 24);
        RecyclerView grid = activity.findViewById(R.id.gridIntruderManager);
        // Exactly one photo must show, so a leftover file from another test would fail here.
        assertEquals(1, grid.getChildCount());
        grid.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return photo;
    }

    private File[] selfies() {
        File[] files = new File(activity.getCacheDir(), "SELFIE").listFiles();
        // listFiles returns null when the folder does not exist yet, which is read as no photos.
        return files == null ? new File[0] : files;
    }
}
