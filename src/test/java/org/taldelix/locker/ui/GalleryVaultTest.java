/*
 * Robolectric tests of the gallery vault, which moves photos out of MediaStore into a folder under
 * the app's cache. FakeMediaStore stands in for MediaStore's provider: setUp writes two photo
 * files under DCIM and hands it the shared rows list, queries read from that list, and deletes
 * remove from it and from disk. Each test opens the vault from the drawer, taps its add button and
 * waits for the albums grid, which loads off the main thread. A latch in the provider lets one
 * test hold the albums query back while the loading state is cancelled. Checks cover files copied
 * byte for byte, rows removed, a failed copy leaving photos in place, and the storage permission
 * gate.
 */
package org.taldelix.locker.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.aw.applock.fingerprint.app.locker.pro.R;

import org.taldelix.locker.util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class GalleryVaultTest {
    /**
     * The same list object is placed in FakeMediaStore.rows in setUp, so rows the provider deletes
     * disappear here too. Each row is id, file path and file name.
     */
    private final List<String[]> rows = new ArrayList<>();
    private MainActivity activity;

    /** MediaStore's images of the external volume, and deletion by path as MediaStore does it. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static because the provider is built by Robolectric, not by the test. setUp must assign
         * it before any query.
         */
        static List<String[]> rows;
        /** The albums' query waits for this, as a slow device makes the user wait. */
        static CountDownLatch gate;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            try {
                // A latch of 0 passes at once. A latch of 1 blocks the loading thread until
                // countDown or the 5 second timeout, and the timeout's false result is ignored, so
                // the query then goes on.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // MatrixCursor takes the app's projection as its columns, and addRow throws
            // IllegalArgumentException when a row's length differs from it. Every stored row has
            // three values, so the projection must have three columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only URIs whose path contains "images" return rows. Other MediaStore tables come
            // back empty, so the albums show images only.
            for (String[] row : uri.getPath().contains("images") ? rows : new ArrayList<String[]>()) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int deleted = 0;
            // Iterates over a copy because rows is changed inside the loop.
            for (String[] row : new ArrayList<>(rows)) {
                // Matches the path given as the first selection argument. Because of the
                // short-circuit, the file is deleted only after its row is removed, and the count
                // grows only when both succeed.
                if (row[1].equals(args[0]) && rows.remove(row) && new File(row[1]).delete()) {
                    deleted++;
                }
            }
            return deleted;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        MainStartTest.prepareDevice();
        FakeMediaStore.rows = rows;
        // No wait for the albums' query unless a test replaces the gate.
        FakeMediaStore.gate = new CountDownLatch(0);
        // Registers the provider under "media", the authority that MediaStore URIs use, so the
        // app's queries and deletes reach it.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        for (int i = 1; i <= 2; i++) {
            File photo = new File(dir, "photo" + i + ".jpg");
            // The third byte is the photo's index, so the two files differ and a mix-up between
            // them would fail the byte comparison.
            Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) i, 7, 7, (byte) 0xFF, (byte) 0xD9});
            rows.add(new String[] {String.valueOf(i), photo.getPath(), photo.getName()});
        }
    }

    @Test
    public void selectedAlbumPhotosAreHiddenInTheVault() throws Exception {
        // The bytes are read before the move, because the originals are deleted once they are in
        // the vault.
        List<byte[]> originals = new ArrayList<>();
        for (String[] row : rows) {
            originals.add(Files.readAllBytes(new File(row[1]).toPath()));
        }
        openAlbums();
        tap(0);
        tap(1);
        // After the two taps, the grid item at position 1 must show its selection mark before the
        // move is started.
        assertEquals(View.VISIBLE, grid().getChildAt(1).findViewById(R.id.mediaSelectedMark).getVisibility());
        activity.findViewById(R.id.btnExecute).performClick();
        // The move runs in the background; this waits until the title is back to the vault and its
        // grid shows both moved photos.
        MainStartTest.waitUntil(() -> "Gallery vault".contentEquals(title().getText()) && grid().getChildCount() == 2);

        File vault = new File(activity.getCacheDir(), "DCIM2");
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(originals.get(i), Files.readAllBytes(new File(vault, "photo" + (i + 1) + ".jpg").toPath()));
        }
        // The empty list shows that the app deleted each moved photo through the provider by its
        // path.
        assertTrue(rows.isEmpty());

        tap(0);
        TextView viewerTitle = activity.findViewById(R.id.txtIntruderDetailTitle);
        // Tapping a vault photo opens the viewer, titled with the photo's name.
        assertTrue(viewerTitle.getText().toString().startsWith("photo"));
    }

    @Test
    public void aPhotoWhoseCopyFailsStaysInTheAlbum() throws Exception {
        openAlbums();
        tap(0);
        // The system may clear the cache, and the vault's folder with it.
        assertTrue(new File(activity.getCacheDir(), "DCIM2").delete());
        activity.findViewById(R.id.btnExecute).performClick();
        MainStartTest.waitUntil(() -> "Gallery vault".contentEquals(title().getText()));
        // Both rows remain, so no photo was deleted from MediaStore after its copy failed.
        assertEquals(2, rows.size());
        assertTrue(new File(rows.get(0)[1]).isFile() && new File(rows.get(1)[1]).isFile());
    }

    @Test
    public void aCancelledWaitForTheAlbumsLeavesTheButtonOpeningThem() throws Exception {
        // Holds the albums query until countDown, so the loading dialog is still showing when it
        // is cancelled.
        FakeMediaStore.gate = new CountDownLatch(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tapAddInTheVault();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Lets the blocked query finish after the cancel. The button must still open the albums
        // afterwards, which waitForAlbums then checks.
        FakeMediaStore.gate.countDown();
        activity.findViewById(R.id.btnExecute).performClick();
        waitForAlbums();
    }

    @Test
    public void withoutStoragePermissionTheButtonToastsUntilItIsGranted() throws Exception {
        tapAddInTheVault();
        // Without the storage permission, the add button shows the permission toast and the screen
        // stays on the vault.
        assertEquals(activity.getString(R.string.txt_need_allow_storage_permission), ShadowToast.getTextOfLatestToast());
        assertEquals("Gallery vault", title().getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant goes to the application first, so the permission check after this callback
        // passes.
        activity.onRequestPermissionsResult(579, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {0});
        activity.findViewById(R.id.btnExecute).performClick();
        waitForAlbums();
    }

    private void openAlbums() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permissions are granted before the tap, so the button goes straight to the albums
        // instead of toasting.
        tapAddInTheVault();
        waitForAlbums();
    }

    /** Starts the app, opens the vault from the drawer and taps its add button. */
    private void tapAddInTheVault() {
        activity = MainStartTest.startMain().get();
        MainStartTest.selectDrawerItem(activity, 12);
        activity.findViewById(R.id.btnExecute).performClick();
    }

    private void waitForAlbums() throws Exception {
        MainStartTest.waitUntil(() -> "Albums".contentEquals(title().getText()) && grid().getChildCount() == 2);
    }

    private TextView title() {
        return activity.findViewById(R.id.txtTitle);
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.recycler_view);
    }

    private void tap(int position) throws Exception {
        grid().getChildAt(position).performClick();
        // Idles so the work the click posts to the main looper runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
