/*
 * Static state for a single overlay lock window. showLock inflates the lock layout, adds it as a
 * full-screen overlay and records which package it covers and whether it locks this app itself.
 * The unlock button checks the entry with PasscodeChecker.isPasscode. A match clears the wrong
 * count and removes the overlay, then either stores the unlock time for a self lock or records the
 * package in passedPackage, which AppLockService reads. A mismatch raises wrongCount and, with
 * intruder photo on and camera permission held, can take a front-camera picture that is saved in
 * the cache directory.
 */
package org.taldelix.locker.lock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.taldelix.locker.ui.PasscodeChecker;
import org.taldelix.locker.util.AppPreferences;
import org.taldelix.locker.util.AppUtils;

/**
 * The lock screen: an overlay window over the locked app (or this app itself) that asks for the
 * passcode. Wrong passcodes are counted; with intruder selfie on, the chosen count takes a photo.
 */
public class LockService {
    /**
     * Null until setEnabled is called; until then isEnabled falls back to the stored preference.
     */
    private static Boolean enabled;
    /**
     * Non-null exactly while an overlay is attached; at most one overlay exists at a time.
     */
    private static View lockView;
    private static String lockedPackage;
    private static boolean lockingSelf;
    /**
     * Wrong entries since the last right passcode; it is reset only on success, not when an
     * overlay is replaced or removed.
     */
    private static int wrongCount;
    /** The package the right passcode let through, until another app comes forward. */
    static String passedPackage;

    /** Turns the lock of this app itself on or off. */
    public static void setEnabled(boolean on) {
        enabled = on;
    }

    private static boolean isEnabled(Context context) {
        return enabled != null ? enabled : AppPreferences.getInstance(context).getBoolean("6xx18012018");
    }

    public static void showLock(Context context, final String packageName, final boolean self) {
        // Only a self lock depends on the enabled switch; locks over other apps always go ahead.
        if (self && !isEnabled(context)) {
            return;
        }
        if (lockView != null) {
            // The same package is already covered, so the existing overlay and any text typed into
            // it stay; a different package replaces it.
            if (packageName.equals(lockedPackage)) {
                return;
            }
            removeLock(context);
        }
        // The application context keeps the overlay and its listener from holding on to the
        // calling activity or service.
        final Context app = context.getApplicationContext();
        final View view = LayoutInflater.from(app).inflate(R.layout.lock_screen_layout, null);
        ((TextView) view.findViewById(R.id.txtLockTitle)).setText(app.getString(R.string.lock_title, labelOf(app, packageName)));
        final EditText field = view.findViewById(R.id.edtLockPasscode);
        view.findViewById(R.id.btnUnlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PasscodeChecker.isPasscode(app, field.getText().toString())) {
                    wrongCount = 0;
                    removeLock(app);
                    // A self lock stores the unlock time, while an app lock records the passed
                    // package so AppLockService does not lock it again at once.
                    if (self) {
                        AppPreferences.getInstance(app).put(AppPreferences.KEY_UNLOCK_TIME, System.currentTimeMillis());
                    } else {
                        passedPackage = packageName;
                    }
                } else {
                    wrongCount++;
                    ((TextView) view.findViewById(R.id.txtLockError)).setText(R.string.passcode_wrong);
                    // Clears the wrong entry so the next try starts empty.
                    field.setText("");
                    onWrongPasscode(app);
                }
            }
        });
        // TYPE_APPLICATION_OVERLAY is required from Android O; older versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Flags 0 leave the window focusable and touchable, so the passcode field can take key
        // input.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, type, 0, PixelFormat.TRANSLUCENT);
        windowManager(app).addView(view, params);
        lockView = view;
        lockedPackage = packageName;
        lockingSelf = self;
    }

    /** This app left the foreground: the lock shown for it goes. */
    public static void onHostPaused(Context context) {
        // Only a lock over this app goes when it pauses; a lock over another app stays.
        if (lockView != null && lockingSelf) {
            removeLock(context);
        }
    }

    private static void removeLock(Context context) {
        windowManager(context.getApplicationContext()).removeView(lockView);
        lockView = null;
        // lockingSelf is left as it was; it is read only while lockView is non-null.
        lockedPackage = null;
    }

    private static WindowManager windowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    private static CharSequence labelOf(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package shows its package name in the title.
            return packageName;
        }
    }

    /** The Nth wrong passcode in a row, N chosen under 40xx, takes an intruder photo. */
    private static void onWrongPasscode(Context context) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        // No photo unless the intruder setting is on and camera permission is held.
        if (!prefs.getBoolean("37xx18012018") || !AppUtils.hasCameraPermission(context)) {
            return;
        }
        String[] counts = context.getResources().getStringArray(R.array.wrong_time_intruder);
        // The stored index picks an entry of the array, which is parsed as a count; the photo is
        // taken only when wrongCount equals it, so with an entry of "3" the third wrong try takes
        // one and the fourth does not.
        if (wrongCount == Integer.parseInt(counts[prefs.getInt("40xx18012018", 0)])) {
            takeSelfie(context);
        }
    }

    private static void takeSelfie(final Context context) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Uses the first front camera only and returns after it whether or not it opened; with no
        // front camera nothing happens.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                continue;
            }
            try {
                Camera camera = Camera.open(id);
                // The camera needs a preview target before startPreview and takePicture, and an
                // offscreen texture gives one without a visible view.
                camera.setPreviewTexture(new SurfaceTexture(0));
                camera.startPreview();
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera cam) {
                        // Releases the camera inside the callback, once the picture data has
                        // arrived.
                        cam.release();
                        saveSelfie(context, data);
                    }
                });
            } catch (Exception e) {
                // Opening or starting the camera can fail, for example when another app holds it;
                // the wrong try is still counted.
                Log.w("LockService", "No intruder photo", e);
            }
            return;
        }
    }

    private static void saveSelfie(Context context, byte[] jpeg) {
        File dir = new File(context.getCacheDir(), "SELFIE");
        // Creates the folder on first use.
        dir.mkdirs();
        // A millisecond timestamp names each photo; try-with-resources closes the stream even when
        // the write fails.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "intruder_" + System.currentTimeMillis() + ".jpg"))) {
            out.write(jpeg);
        } catch (IOException e) {
            Log.w("LockService", "Intruder photo not saved", e);
            return;
        }
        // Stores the number of files in the folder after this save.
        AppPreferences.getInstance(context).putInt("38xx18012018", dir.list().length);
        // A local broadcast tells listeners in this process that a new photo exists.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.app.locker.intruder.manager"));
    }
}
