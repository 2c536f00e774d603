package org.taldelix.locker.util;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.util.UUID;

import org.taldelix.locker.lock.LockService;
import org.taldelix.locker.ui.MainActivity;

public class AppUtils {

    /** A random id of this install; MainActivity stores it once under 32xx. */
    public static String getInstallValue() {
        return UUID.randomUUID().toString();
    }

    /** Restores the lock of this app itself from its stored setting. */
    public static void initialize(Context context) {
        LockService.setEnabled(AppPreferences.getInstance(context).getBoolean("6xx18012018"));
    }

    /** The key this app is known by in the locked set and the preferences: its package name. */
    public static String getPackageKey(Context context) {
        return context.getPackageName();
    }

    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** A lock is required once a passcode has been set. */
    public static boolean isLockRequired(Context context) {
        String passcode = AppPreferences.getInstance(context).getString(AppPreferences.KEY_PASSCODE);
        return passcode != null && passcode.length() > 0;
    }

    public static boolean isDeviceAdminActive(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(new ComponentName(context, MainActivity.AdminPermissionReceiver.class));
    }

    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static boolean isSystemApp(ResolveInfo info) {
        return info.activityInfo != null && info.activityInfo.applicationInfo != null
                && (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Banner ads are asked for only while a network is there to fetch them. */
    public static boolean shouldShowAds(Context context) {
        return isNetworkAvailable(context);
    }
}
