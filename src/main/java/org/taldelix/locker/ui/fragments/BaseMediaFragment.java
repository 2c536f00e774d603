package org.taldelix.locker.ui.fragments;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.aw.applock.fingerprint.app.locker.pro.R;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.taldelix.locker.host.BaseActivity;
import org.taldelix.locker.model.AppItem;
import org.taldelix.locker.ui.MainActivity;
import org.taldelix.locker.ui.gallery.MediaStoreData;
import org.taldelix.locker.util.AppPreferences;
import org.taldelix.locker.util.AppUtils;
import org.taldelix.locker.util.CryptoUtil;

/**
 * Base fragment with shared helpers for the media vault and the app list
 */
public class BaseMediaFragment extends Fragment {

    /**
     * Groups are keyed by the group title strings and filled by loadInstalledApps. This class only
     * ever adds to these three collections; it never clears them.
     */
    private HashMap<String, List<AppItem>> groupedApps = new HashMap<>(); 
    private List<String> groupTitles = new ArrayList<>();
    private Set<AppItem> appEntries = new HashSet<>();

    /**
     * An installed package on this list goes into the sensitive group with type 8. Packages that
     * are not installed are skipped.
     */
    final List<String> sensitivePackages = Arrays.asList(
        "com.android.settings",
        "com.android.vending",
        "com.google.android.gm",
        "com.sec.android.gallery3d",

        // Social apps ------
        "com.facebook.katana",
        "com.facebook.orca",
        "com.zing.zalo",
        "com.skype.raider",
        "com.android.contacts",
        "com.android.mms");
    protected Toast toast;
    
    /**
     * One Toast is reused, so a new message replaces the text already on screen instead of queuing
     * behind it. A null or empty message shows nothing.
     */
    protected void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
            } else {
                toast.setText(message);
            }
            toast.show();
        }
    }

    /**
     * Returns the -Main- host activity of this fragment
     */
    @Nullable
    protected MainActivity getMainActivity() {
        // Returns null while detached or when hosted by another activity, so callers must check
        // the result.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            return (MainActivity) getActivity();
        } else {
            return null;
        }
    }

    @Nullable
    protected BaseActivity getHostActivity() {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            return (BaseActivity) getActivity();
        } else {
            return null;
        }
    }

    /**
     * Encrypts the media file into the private cache, then decrypts a copy of it into the vault directory.
     * Returns false when a step failed.
     */
    protected boolean hideMedia(String inPath, String fileName, boolean isVideo) {
        // Encrypts the source into CCIM2 under a fresh random key and IV, then decrypts that file
        // into DCIM2 as .mp4 or .jpg. The key lives only inside this call. Only CCIM2 is created
        // here, so DCIM2 must already exist; showGallery creates it through listFileNames.
        ensureCacheDir("CCIM2");
        Log.d("==========path: ", inPath);
        File inFile = new File(inPath);
        Log.d("==========", cacheDirPath("CCIM2"));
        // For example, fileName "beach" gives "beach.im", or "beach.vd" for a video. A file with
        // the same name is overwritten.
        File outFile = new File(cacheDirPath("CCIM2") + "/" + fileName + (isVideo ? ".vd" : ".im")); // .im cho image, .vd cho video
        try {
            SecretKey key = KeyGenerator.getInstance("AES").generateKey();
            byte[] keyBytes = key.getEncoded();
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");

            // 16 bytes matches the AES block size required for the IV.
            byte[] iv = new byte[16];
            SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);
            IvParameterSpec ivParam = new IvParameterSpec(iv);

            Log.d("=========outFile: ", outFile.getPath());
            CryptoUtil.encrypt(key, ivParam, new FileInputStream(inFile), new FileOutputStream(outFile));

            // For example, "beach" with isVideo false becomes "beach.jpg" in DCIM2.
            File dFile = new File(cacheDirPath("DCIM2") + "/" + fileName + "." + (isVideo ? "mp4" : "jpg"));

            Log.d("=====file decrypt: ", dFile.getPath());
            CryptoUtil.decrypt(keySpec, ivParam, new FileInputStream(outFile), new FileOutputStream(dFile));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the same encrypt-then-decrypt steps as hideMedia, but writes the readable copy to the
     * external "Extract" folder. It then scans that copy so other gallery apps can list it.
     * Returns false when a step failed.
     */
    protected boolean extractMedia(String inPath, String fileName, boolean isVideo) {
        ensureCacheDir("CCIM2");
        ensureExternalDir("Extract");
        File inFile = new File(inPath);
        File outFile = new File(cacheDirPath("CCIM2") + "/" + fileName + (isVideo ? ".vd" : ".im")); // .im cho image, .vd cho video
        try {
            SecretKey key = KeyGenerator.getInstance("AES").generateKey();
            byte[] keyBytes = key.getEncoded();
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");

            byte[] iv = new byte[16];
            SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);
            IvParameterSpec ivParam = new IvParameterSpec(iv);

            Log.d("=========outFile: ", outFile.getPath());
            CryptoUtil.encrypt(key, ivParam, new FileInputStream(inFile), new FileOutputStream(outFile));

            File dFile = new File(externalDirPath("Extract") + "/" + fileName + "." + (isVideo ? "mp4" : "jpg"));

            Log.d("=====file decrypt: ", dFile.getPath());
            CryptoUtil.decrypt(keySpec, ivParam, new FileInputStream(outFile), new FileOutputStream(dFile));
            MediaScannerConnection.scanFile(getActivity(), new String[]{dFile.getPath()}, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Removes the MediaStore row whose DATA column equals the absolute path. Returns true only if
     * the file is gone from disk afterwards. The second delete runs only when the file still
     * exists after the first.
     */
    protected boolean deleteMediaFile(Context context, File file) {
        String[] filePathArgsList = new String[] { file.getAbsolutePath() };
        ContentResolver contentResolver = context.getContentResolver();

        // Delete the file using Uri of all file (it could be image, audio or video)
        contentResolver.delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA + "=?", filePathArgsList);

        // Try again in case the first attempt fails
        if (file.exists()) {
            contentResolver.delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA + "=?", filePathArgsList);
        }

        return !file.exists();
    }


    /**
     * With deleteMode true, items are hidden into the vault; with false, they are extracted out of
     * it. Item keys are adapter positions, and each key is published as a progress value.
     */
    protected abstract class MediaTask extends AsyncTask<String, Integer, Object> {
        Map<Integer, MediaStoreData> items;
        Context context;
        boolean deleteMode;
        private final ProgressDialog progressDialog;
        public MediaTask(Context context, Map<Integer, MediaStoreData> items, boolean deleteMode) {
            this.items = items;
            this.context = context;
            this.deleteMode = deleteMode;
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(context.getString(R.string.txt_please_wait));
            progressDialog.show();
        }

        protected Object doInBackground(String... params) {
            // Progress for an item is published once that item is copied. onProgressUpdate
            // looks the item up by this key and deletes its source file on the UI thread.
            for (Map.Entry<Integer, MediaStoreData> item: items.entrySet()) {
                boolean copied;
                if (deleteMode) {
                    copied = hideMedia(item.getValue().getPath(), item.getValue().getName(), item.getValue().isVideo());
                } else {
                    copied = extractMedia(item.getValue().getUri().getPath(), item.getValue().getName(), item.getValue().isVideoFile());
                }
                if (copied) publishProgress(item.getKey());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Hidden items are addressed by getPath(), and extracted ones by the path of their
            // Uri.
            String filePath = deleteMode ? items.get(values[0]).getPath() : items.get(values[0]).getUri().getPath();

            File file = new File(filePath);
            // Hiding deletes the file through MediaStore. Extracting deletes the vault copy
            // directly with File.delete.
            Log.d("========file deleted: ", ((deleteMode) ? deleteMediaFile(context, file) : file.delete()) + "");
            // The rescan lets MediaStore drop or refresh its entry for the removed path.
            MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (progressDialog.isShowing()) progressDialog.dismiss();
            // Runs on the UI thread after every item is processed, including items whose copy
            // failed, which keep their source.
            onAllProcessed();
        }

        public abstract void onAllProcessed();
    }


    public void onPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }
    /**
     * Get list of file names in a sub-directory of the cache directory
     */
    protected List<String> listFileNames(String folderName) {
        // Creates the folder if needed. Returns bare file names, not full paths. listFiles returns
        // null when the folder can't be read, and that case yields an empty list.
        ensureCacheDir(folderName);
        
        List<String> filePaths = new ArrayList<>();
        String cacheDirPath = cacheDirPath(folderName);

        File[] files = new File(cacheDirPath).listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                filePaths.add(files[i].getName());
            }
        }
        return filePaths;
    }

    /**
     * A null or empty filter marks apps against the locked packages; otherwise it uses the set
     * stored under the filter key.
     */
    public abstract class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        String filter;
        public abstract void onAppsLoaded(HashMap<String, List<AppItem>> groupedApps, List<String> groupTitles);
        public LoadAppsTask(@Nullable String filter) {
            this.filter = filter;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Load apps from package manager
            try {
                loadInstalledApps(filter);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure is logged to Crashlytics. onPostExecute still runs and delivers
                // whatever was collected before the failure.
                Crashlytics.logException(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Sorting and the callback run on the UI thread, after the background load has
            // finished.
            sortGroups();
            onAppsLoaded(groupedApps, groupTitles);
        }
    }

        /**
         * Sort apps in each group
         */
    public void sortGroups() {
        // Sorts each list in place, so AppItem must be Comparable.
        for(Map.Entry<String, List<AppItem>> groupApp: groupedApps.entrySet()) {
            Collections.sort(groupApp.getValue());
        }
    }


    public void onDataChanged(){}

    /**
     * Load all apps installed on system into groups and mark the locked ones
     */
    void loadInstalledApps(@Nullable String filter) {
        // Check for activity attachment
        if (getActivity() == null) {
            // Nothing is loaded while detached, and groups stay as they were.
            return;
        }
        // Fill all app groups
        boolean groupContainsItem = false;

        // Sensitive Section ------------------------------
        PackageManager packageManager = getActivity().getPackageManager();

        for (ApplicationInfo app: packageManager.getInstalledApplications(0)) {
            if (sensitivePackages.contains(app.packageName)) {
                appEntries.add(new AppItem(app.loadLabel(packageManager).toString(), app, 8));
                if (!groupContainsItem) {
                    groupContainsItem = true;
                }
            }
        }

        // A title is added only when its group received at least one app. This keeps titles and
        // groups aligned.
        if (groupContainsItem) {
            groupTitles.add(getString(R.string.applist_sensitive_app));
        }

        // User-added section -------------
        // Only packages with a launcher activity are listed in the user-added and system groups.
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> activityList = packageManager.queryIntentActivities(intent, 0);

        groupContainsItem = false;
        boolean systemContainsItem = false;

        for (ResolveInfo resolveInfo : activityList) {
            if (AppUtils.isSystemApp(resolveInfo)) { // System apps
                AppItem app = new AppItem(resolveInfo.loadLabel(packageManager).toString(), resolveInfo.activityInfo, 4);
                appEntries.add(app);
                systemContainsItem = true;
            } else { // User-installed apps
                String packageName = "";
                if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null) {
                    packageName = resolveInfo.activityInfo.packageName;
                }
                // Leaves this app out of the user-added group.
                if (getActivity() != null && getActivity().getPackageName() != null && !getActivity().getPackageName().equals(packageName)) {
                    AppItem app = new AppItem(resolveInfo.loadLabel(packageManager).toString(), resolveInfo.activityInfo, 1);
                    appEntries.add(app);
                    if (!groupContainsItem) {
                        groupContainsItem = true;
                    }
                }
            }
        }

        if (groupContainsItem) {
            groupTitles.add(getString(R.string.applist_user_added_app));
        }

        if (systemContainsItem) {
            groupTitles.add(getString(R.string.applist_tit_system));
        }
        // --------------------------------

        List<AppItem> sensitiveApps = new ArrayList<>();
        List<AppItem> otherApps = new ArrayList<>();
        List<AppItem> systemApps = new ArrayList<>();
        for (AppItem appItem: appEntries) {
            // 8: sensitive, 4: system, 1: user-installed
            switch (appItem.type) {
                case 8:
                    sensitiveApps.add(appItem);
                    break;
                case 4:
                    systemApps.add(appItem);
                    break;
                case 1:
                    otherApps.add(appItem);
                    break;
                default:
                    break;
            }
        }
        // Each group goes under its own title; groupTitles holds only the titles of non-empty
        // groups, so an empty group is not shown.
        groupedApps.put(getString(R.string.applist_sensitive_app), sensitiveApps);
        groupedApps.put(getString(R.string.applist_user_added_app), otherApps);
        groupedApps.put(getString(R.string.applist_tit_system), systemApps);

        // Mark locked/unlocked ones
        Set<String> packageNames;
        // For example, filter "wifi" reads the set stored under "com.aw.locker.wifi".
        if (filter != null && filter.length() > 0) {
            String filterKey = "com.aw.locker." + filter;
            packageNames = AppPreferences.getStringSet(getActivity(), filterKey);
        } else {
            packageNames = AppPreferences.getLockedPackages(getActivity());
        }

        for (Map.Entry<String, List<AppItem>> appGroup: groupedApps.entrySet()) {
            for (AppItem app: appGroup.getValue()) {
                // An app counts as locked only if its package name is in the chosen set. Every
                // other app is reset to unlocked.
                app.locked = packageNames.contains(app.packageName);
            }
        }

    }


    /**
     * A wrapper function to replace a fragment with another one
     */
    protected void replaceFragment(FragmentManager supportFragmentManager, int containerId, Class<?> fragmentClass, Bundle extra, boolean addToBackStack) {
        // Does nothing when the host is not a BaseActivity.
        BaseActivity hostActivity = getHostActivity();
        if (hostActivity != null) {
            hostActivity.showFragment(supportFragmentManager, containerId, fragmentClass, extra, addToBackStack);
        }
    }

    /**
     * A wrapper function to replace a fragment with another one
     */
    protected Fragment addFragment(FragmentManager supportFragmentManager, int containerId, Class<?> fragmentClass, Bundle extra, boolean addToBackStack) {
        BaseActivity hostActivity = getHostActivity();
        if (hostActivity != null) {
            // Returns null when the host is not a BaseActivity.
            return hostActivity.showFragment(supportFragmentManager, containerId, fragmentClass, extra, addToBackStack);
        }
        return null;
    }

    /**
     * Creates the sub-directory inside the cache dir if it doesn't exist
     * @param relativePath: Name of sub-directory inside cache dir
     */
    boolean ensureCacheDir(String relativePath) {
        // Needs an attached activity. Returns false if the folder could not be created.
        File dir = new File(getActivity().getCacheDir() + File.separator + relativePath);
        if (!dir.exists()) {
            return dir.mkdirs();
        } else {
            return true;
        }
    }

    /**
     * Creates the sub-directory inside external storage if it doesn't exist
     * @param relativePath: Name of sub-directory inside external storage
     */
    boolean ensureExternalDir(String relativePath) {
        File dir = new File(externalDirPath(relativePath));
        if (!dir.exists()) {
            return dir.mkdirs();
        } else {
            return true;
        }
    }

    /**
     * Returns app cache directory path of this app
     */
    protected String cacheDirPath(String subPath) {
        // Gives the cache dir joined with subPath, for example the cache dir + "/CCIM2". The
        // folder is not created here.
        return getActivity().getCacheDir() + File.separator + subPath;
    }

    protected String externalDirPath(String subPath) {
        // Points at the shared storage root, not an app-specific folder, so writing there needs
        // storage permission.
        return Environment.getExternalStorageDirectory() + File.separator + subPath;
    }

    /**
     * Go back to the previous screen
     */
    protected void goBack() {
        // Restore to default state of MainActivity
        if (getMainActivity() != null) getMainActivity().setFragmentType(1);
        // Remove this fragment
        FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
        // Popping only happens when the back stack holds an entry; otherwise this fragment stays.
        if (supportFragmentManager.getBackStackEntryCount() > 0) {
            supportFragmentManager.popBackStack();
        }
    }

}
