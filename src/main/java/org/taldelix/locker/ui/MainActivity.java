/*
 * Runs the locker's main screen. onCreate sets first-run preferences, the notification channel,
 * analytics, the navigation drawer, the image cache and the lock checks, and shows MainFragment in
 * the container. Drawer picks arrive in onMenuItemSelected. That method flips a boolean preference
 * and mirrors it into the drawer's menu adapter, opens a dialog, or stores the id as a pending
 * action that runPendingAction later passes to navigateToFragment. Results from the overlay
 * settings screen, the device-admin request and runtime permission requests set flags that
 * onResume reads to skip one lock check. The service-state receiver lives from onResume to
 * onPause, and the local intruder receiver from onCreate to onDestroy.
 */
package org.taldelix.locker.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.aw.applock.fingerprint.app.locker.pro.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.taldelix.security.LockHelper;
import org.taldelix.locker.host.BaseActivity;
import org.taldelix.locker.lock.AppLockService;
import org.taldelix.locker.lock.LockService;
import org.taldelix.locker.ui.activities.kidzone.KidActivity;
import org.taldelix.locker.ui.dialogs.ActionDialog;
import org.taldelix.locker.ui.dialogs.ExitConfirmDialog;
import org.taldelix.locker.ui.dialogs.OptionConfirmDialog;
import org.taldelix.locker.ui.dialogs.OverlayPermissionDialog;
import org.taldelix.locker.ui.fragments.AppListFragment;
import org.taldelix.locker.ui.fragments.BaseMediaFragment;
import org.taldelix.locker.ui.fragments.EditScheduleFragment;
import org.taldelix.locker.ui.fragments.IntruderDetailFragment;
import org.taldelix.locker.ui.fragments.IntruderSelfieFragment;
import org.taldelix.locker.ui.fragments.MainFragment;
import org.taldelix.locker.ui.fragments.NavigationFragment;
import org.taldelix.locker.ui.fragments.NonBackFragment;
import org.taldelix.locker.ui.fragments.ScheduleSettingFragment;
import org.taldelix.locker.ui.fragments.schedule.ScheduleLockFragment;
import org.taldelix.locker.ui.fragments.theme.ThemeFeatureFragment;
import org.taldelix.locker.ui.fragments.theme.ThemeFolderFragment;
import org.taldelix.locker.util.AppPreferences;
import org.taldelix.locker.util.AppUtils;

public class MainActivity extends BaseActivity implements NavigationFragment.NavigationListener {
    /**
     * Read from the "setup" extra in onCreate. updateLockState keeps it through the forced call in
     * onCreate, then clears it on the first resume so that the lock is not shown during that pass.
     */
    private boolean setupMode = false;
    private NavigationFragment navigationFragment;
    private FirebaseAnalytics analytics;
    private CharSequence title;
    /**
     * Built in onCreate, registered in every onResume and unregistered in every onPause, so each
     * registration has a matching removal.
     */
    private BroadcastReceiver serviceStateReceiver;
    private IntentFilter serviceStateFilter;
    /**
     * Set together with pendingMenuItem by onMenuItemSelected for ids it does not handle itself;
     * runPendingAction consumes both.
     */
    private boolean pendingAction;
    /**
     * Set for every permission result so that the onResume that follows the system permission
     * dialog skips the lock check; onResume clears it again.
     */
    boolean permissionResultReceived = false;
    /**
     * Request code for the system overlay settings screen, matched in onActivityResult.
     */
    final int overlayRequestCode = 6789;
    boolean overlayResultReceived = false;

    /**
     * Used by requestCameraAndStoragePermissions; a grant under this code routes to
     * toggleIntruderSelfie.
     */
    int permissionRequestCode = 246;
    /**
     * Created in onCreate before recheckPasscode first uses it. It is passed to PasscodeChecker,
     * reset after checks, and cancelled in onPause.
     */
    private LockHelper lockHelper;
    private int pendingMenuItem = -1;
    /**
     * When true, onResume skips the lock check once and clears it.
     */
    private boolean resumeBlocked = false;
    /**
     * updateLockState sets this to !onResume. The call from onCreate leaves it true, so the first
     * resume counts as unlocked and then sets it false. Later resumes check normally.
     */
    private boolean unlockedOnCreate = false;

    /**
     * Refreshes the drawer's service switch on any broadcast that matches serviceStateFilter.
     */
    private class ServiceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MainActivity", "Received broadcast (action=" + intent.getAction());
            updateServiceState();
        }
    }
    private Fragment currentFragment;
    /**
     * Holds the id last passed to navigateToFragment or given to setFragmentType;
     * handleSearchIntent forwards queries only while it is 1.
     */
    private int currentFragmentType;
    /**
     * Raises Glide's memory category and then loads the home screen. onCreate calls it after
     * setContentView, so the container view exists when the fragment is added.
     */
    void initGlide() {
        Glide
                .get(this)
                .setMemoryCategory(MemoryCategory.HIGH);

        showHomeFragment();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Set before any request code is checked, so each result suppresses one lock check on the
        // following resume.
        permissionResultReceived = true;
        if (requestCode == permissionRequestCode) {
            // Only the first result is read. requestCameraAndStoragePermissions puts CAMERA first,
            // so a camera grant alone turns the feature flow on.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                toggleIntruderSelfie();
            }
        } else if (requestCode == 579) {

            // Results under code 579 go to whatever fragment fills the container, cast to
            // BaseMediaFragment.
            BaseMediaFragment mediaFragment = (BaseMediaFragment) getCurrentFragment();
            if (mediaFragment != null) {
                mediaFragment.onPermissionsResult(requestCode, permissions, grantResults);
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Shows MainFragment with an empty bundle. navigateToFragment passes the same false flag for
     * MainFragment and true for the detail screens.
     */
    void showHomeFragment() {
        replaceFragment(R.id.container, MainFragment.class, new Bundle(), false);
    }

    void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * A stored value of 0 (also the default when the key is absent) marks a first launch. That
     * launch stores the current time in milliseconds and AppUtils.getInstallValue(); every later
     * launch reads a non-zero time and leaves both values alone.
     */
    void initInstallTimestamps() {
        long time = AppPreferences.getInstance(this).getLong("7xx18012018", 0L);
        if (time == 0L) {
            AppPreferences.getInstance(this).put("7xx18012018", Calendar.getInstance().getTimeInMillis());
            AppPreferences.getInstance(this).put("32xx18012018", AppUtils.getInstallValue());
        }
    }

    void createNotificationChannel() {
        // Notification channels exist only from API 26; on older systems this does nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String CHANNEL_ONE_ID = getString(R.string.default_notification_channel_id);
            String CHANNEL_ONE_NAME = getString(R.string.default_notification_channel_name);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and removed in onDestroy, so the intruder menu item can refresh even
        // while the activity is paused.
        registerIntruderReceiver();

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        // On the launch where this flag reads false, the flag is stored, and the boot option key
        // that toggleBootOption flips is set true. After that, the boot option starts switched on.
        boolean firstRun = AppPreferences.getInstance(this).getBoolean("1990xx18012018");

        if (!firstRun){
            AppPreferences.getInstance(this).put("1990xx18012018", true);
            AppPreferences.getInstance(this).put("35xx18012018", true);
        }

        createNotificationChannel();
        initInstallTimestamps();
        initAnalytics();
        AppPreferences.getInstance(this).put("5xx18012018", true);

        Intent intent = getIntent();
        if (intent != null) {
            // A launch with "setup" true suppresses the lock prompt until the first resume; see
            // updateLockState.
            setupMode = intent.getBooleanExtra("setup", false);
        }

        setContentView(R.layout.activity_main);

        AppLockService.init(MainActivity.this);
        Bundle bundle=getIntent().getExtras();
        if (bundle!=null) {
            bundle.getBoolean("3xx18012018");
        }
        // Marks this app's package key in preferences.
        storeSessionFlag();

        // Handles a launch intent carrying ACTION_SEARCH; onNewIntent repeats this for later
        // intents.
        handleSearchIntent();

        serviceStateReceiver = new ServiceStateReceiver();
        // Matches broadcasts that carry the service event category and either the started or the
        // stopped action; onResume registers it.
        serviceStateFilter = new IntentFilter();
        serviceStateFilter.addCategory("com.aw.app.locker.intent.category.service_start_stop_event");
        serviceStateFilter.addAction("com.aw.app.locker.intent.action.service_started");
        serviceStateFilter.addAction("com.aw.app.locker.intent.action.service_stopped");

        // Must be assigned here: updateServiceState, called from every onResume, dereferences it
        // without a null check.
        navigationFragment = (NavigationFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        navigationFragment.setUp(
                R.id.navigation_drawer,
                findViewById(R.id.drawer_layout));


        // Kept in sync by the setTitle override.
        title = getTitle();


        AppPreferences.getInstance(this).getBoolean("24xx18012018");


        initGlide();


        // The helper must exist before recheckPasscode. updateLockState(false, true) leaves
        // setupMode untouched; outside setup mode it may show the lock and then sets
        // unlockedOnCreate to true.
        lockHelper = new LockHelper();
        recheckPasscode();
        updateLockState(false,true);

        checkOverlayPermission();

        // On the launch where this flag is false, the flag is stored and toggleLockService flips
        // the service lock preference from whatever value it held, updating LockService and the
        // drawer.
        boolean enableApplock = AppPreferences.getInstance(this).getBoolean("15xx18012018");
        if (!enableApplock){
            AppPreferences.getInstance(this).put("15xx18012018", true);
            toggleLockService();
        }

        AppUtils.initialize(this);
    }

    /**
     * Acts only on API 23+ when the app cannot draw overlays. The dialog's confirm button opens
     * the system overlay screen for this package under overlayRequestCode. A toast appears if no
     * activity can handle that intent, and ActivityNotFoundException is logged to Crashlytics.
     */
    void checkOverlayPermission(){
        try{
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    new OverlayPermissionDialog(this, false){
                        @Override
                        public void onConfirm(Dialog dialog, boolean checked) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:com.aw.applock.fingerprint.app.locker.pro"));
                            if (intent.resolveActivity(MainActivity.this.getPackageManager()) != null) {
                                MainActivity.this.startActivityForResult(intent, overlayRequestCode);
                            } else {
                                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.txt_cant_open_usage_access), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.show();
                }
            }
        } catch (ActivityNotFoundException e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Writes true under the key from AppUtils.getPackageKey; a null or empty key writes nothing.
     */
    private void storeSessionFlag() {
        String packageName = AppUtils.getPackageKey(this);
        if (packageName != null && packageName.length() > 0) {
            SharedPreferences.Editor editor = AppPreferences.getPreferences(this).edit();
            editor.putBoolean(packageName, true);
            AppPreferences.save(editor);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == overlayRequestCode) {
            // Marks the return from the overlay screen so that the next onResume skips its lock
            // check.
            overlayResultReceived = true;

            if (resultCode == RESULT_OK) {
                data.getStringExtra("result");
                recheckPasscode();
            }
            // On API 23+, a cancelled result does not decide the outcome. The permission itself is
            // re-read: when granted, the passcode is rechecked, and when still missing, the
            // activity finishes.
            if (resultCode == RESULT_CANCELED) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(this)) {
                        recheckPasscode();
                    } else {
                        finish();
                    }
                }
            }
        } else if (requestCode == deviceAdminRequestCode) {
            if (resultCode == RESULT_OK) {
                AppLockService.addLockedPackage(this, AppUtils.getPackageKey(this));
                replaceFragment(R.id.container, MainFragment.class, new Bundle(), false);
                if (navigationFragment != null) {
                    navigationFragment.getMenuAdapter().setAdminChecked(true);
                }
            }
        }
    }

    /**
     * If either permission is missing, all three are requested together under
     * permissionRequestCode; if both are present, nothing is requested.
     */
    public void requestCameraAndStoragePermissions() {
        boolean hasCameraPermission = AppUtils.hasCameraPermission(this);
        boolean hasStorageMiscPerm = AppUtils.hasStoragePermission(this);

        if (!hasCameraPermission || !hasStorageMiscPerm){
            // Request all permissions if not already granted
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, permissionRequestCode);
        }
    }

    //------- Lifecycle -------

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Main", "onResume");
        // The lock check runs only when none of the five flags is set. Otherwise all five are
        // cleared and the check is skipped for this resume alone. After the overlay settings
        // screen, for example, overlayResultReceived is true, so the lock is not shown again until
        // a later resume.
        if (!resumeBlocked && !deviceAdminRequested && !permissionResultReceived && !overlayResultReceived && !skipLockCheck) {
            updateLockState(true, false);
        } else {
            resumeBlocked = false;
            deviceAdminRequested = false;
            permissionResultReceived = false;
            overlayResultReceived = false;
            skipLockCheck = false;
        }

        // Registration is repeated on every resume because onPause unregisters it. The state is
        // refreshed at once because broadcasts sent while paused were not received.
        registerReceiver(serviceStateReceiver, serviceStateFilter);
        updateServiceState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells LockService the host paused, removes the receiver registered in onResume and
        // cancels any check lockHelper is running.
        LockService.onHostPaused(this);
        unregisterReceiver(serviceStateReceiver);
        lockHelper.cancel();
    }

    @Override
    protected void onDestroy() {
        Log.v("Main", "onDestroy");
        unregisterIntruderReceiver();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("", "onNewIntent");
        super.onNewIntent(intent);
        // Replaces the stored intent so that handleSearchIntent, which reads getIntent(), sees the
        // new search.
        setIntent(intent);
        handleSearchIntent();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Keeps the title field in step with the window title.
        this.title = title;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global, menu);
        return true;
    }


    void saveRecoveryCode() {
        // Copies AppPreferences.getRecoveryCode into the recovery-code preference and writes it
        // with apply().
        new AppPreferences(this).put(R.string.pref_key_recovery_code, AppPreferences.getRecoveryCode(this)).apply();
    }

    //------- Security -------

    private boolean recheckPasscode() {
        // Saves the recovery code, runs PasscodeChecker with the shared helper, resets the helper,
        // and returns the negated check result.
        saveRecoveryCode();
        boolean result = PasscodeChecker.checkPasscode(this, lockHelper);
        lockHelper.reset();
        return !result;
    }

    //------- State Updates -------

    private void updateLockState(boolean onResume, boolean always) {
        // In setup mode, a non-forced call (from onResume) clears the mode and returns, and a
        // forced call (from onCreate) returns with the mode kept. In both cases unlockedOnCreate
        // is left unchanged.
        if (setupMode && !always) {
            setupMode = false;
            return;
        }
        if (setupMode && always) {
            return;
        }

        // The lock is skipped if any one holds: preferences report a recent unlock, AppUtils says
        // no lock is required, or this is the first resume after onCreate.
        boolean recentlyUnlocked = new AppPreferences(this).isRecentlyUnlocked() || !AppUtils.isLockRequired(this) || unlockedOnCreate;

        if (!recentlyUnlocked) {
            LockService.showLock(this, getPackageName(), true);
        }

        // onCreate passes false, which makes this true; onResume passes true, which makes it false
        // after the check has used the old value.
        unlockedOnCreate = !onResume;
    }

    private void updateServiceState() {
        Log.d("Main", "UPDATE LAYOUT Setting service state: " + AppLockService.isRunning(this));
        // Sets the drawer's service switch from AppLockService.isRunning.
        navigationFragment.getMenuAdapter().setServiceChecked(AppLockService.isRunning(this));
    }

    //------- Fragments -------
    private void handleSearchIntent() {
        // Acts only on ACTION_SEARCH intents while the current type is 1 and a "query" extra is
        // present.
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_SEARCH)) {
            Log.d("MainActivity", "Action search!");
            if (currentFragmentType == 1) {
                String query = getIntent().getStringExtra("query");
                if (query != null) {
                    // The app list is the shown screen or one of its tabs.
                    Fragment shown = getCurrentFragment();
                    // Copied into a new list so that the shown fragment can be appended without
                    // changing the list the child manager returned; every AppListFragment among
                    // them receives the query.
                    List<Fragment> fragments = new ArrayList<>(shown.getChildFragmentManager().getFragments());
                    fragments.add(shown);
                    for (Fragment fragment : fragments) {
                        if (fragment instanceof AppListFragment) {
                            ((AppListFragment) fragment).onSearch(query);
                        }
                    }
                }
            }
        }
    }


    //------- Navigation -------

    public void setFragmentType(int type) {
        // Lets other code set the type that handleSearchIntent checks.
        currentFragmentType = type;
    }

    @Override
    public boolean onMenuItemSelected(int id) {
        // Toggle ids update state in place and return false. Ids 15, 16, 21 and 22 return true
        // after acting. Any id not listed is deferred as a pending action for runPendingAction and
        // returns true.
        if (id == 0) {
            toggleService();
            return false;
        } else if (id == 9) {
            toggleAppLockService();
            return false;
        } else if (id == 11) {
            toggleLockService();
            return false;
        } else if (id == 13) {
            togglePatternStealth();
            return false;
        } else if (id == 17) {
            openRelockDialog();
            return false;
        } else if (id == 15) {
            return true;
        } else if (id == 16){
            // Opens KidActivity without a transition and finishes this activity.
            Intent next = new Intent(this, KidActivity.class);
            next.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(next);
            finish();
            return true;
        } else if (id == 18) {
            toggleBootOption();
            return false;
        } else if (id == 19) {
            toggleAdminOrLock();
            return false;
        } else if (id == 20) {
            // Turning auto-lock on needs confirmation through OptionConfirmDialog; turning it off
            // applies at once.
            boolean autoLock = AppPreferences.getInstance(this).getBoolean("36xx18012018");

            if (!autoLock){
                new OptionConfirmDialog(this){
                    @Override
                    public void onPositive(Dialog dialog) {
                        toggleAutoLock();
                        dialog.dismiss();
                    }
                }.show();
            } else {
                toggleAutoLock();
            }

            return false;
        } else if (id == 21) {

            showPinSetup();
            return true;
        } else if (id == 22) {
            openMarketPage();
            return true;
        } else if (id == 23) {
            // With both permissions held, the feature toggles at once. Otherwise the permissions
            // are requested, and a camera grant toggles it from onRequestPermissionsResult.
            if (AppUtils.hasCameraPermission(this) && AppUtils.hasStoragePermission(this)) {
                toggleIntruderSelfie();
            } else {
                requestCameraAndStoragePermissions();
            }
            return false;
        } else {
            pendingAction = true;
            pendingMenuItem = id;
            return true;
        }
    }

    private void toggleIntruderSelfie() {
        // Turning the feature off happens at once. Turning it on goes through
        // showWrongPasswordDialog, which sets the flag only after an item is picked.
        boolean savedIntruder = AppPreferences.getInstance(this).getBoolean("37xx18012018");
        if (savedIntruder) {
            AppPreferences.getInstance(this).put("37xx18012018", false);
            if (navigationFragment != null) {
                navigationFragment.getMenuAdapter().setIntruderChecked(false);
            }
        } else {
            showWrongPasswordDialog(this);
        }
    }

    private void toggleAutoLock() {
        // Flips the stored auto-lock flag and ticks the drawer item to match.
        boolean savedAutoLock = AppPreferences.getInstance(this).getBoolean("36xx18012018");
        savedAutoLock = !savedAutoLock;
        AppPreferences.getInstance(this).put("36xx18012018", savedAutoLock);
        if (navigationFragment != null) {
            navigationFragment.getMenuAdapter().setAutoLockChecked(savedAutoLock);
        }
    }

    private void togglePatternStealth() {
        // The explanatory toast appears only when stealth is being turned on.
        boolean savedPatternStealth = AppPreferences.getInstance(this).getBoolean("17xx18012018");
        savedPatternStealth = !savedPatternStealth;

        if (savedPatternStealth){
            Toast.makeText(this, getString(R.string.pref_desc_pattern_stealth), Toast.LENGTH_LONG).show();
        }

        AppPreferences.getInstance(this).put("17xx18012018", savedPatternStealth);
        if (navigationFragment != null) {
            navigationFragment.getMenuAdapter().setStealthChecked(savedPatternStealth);
        }
    }

    private void openRelockDialog() {
        showRelockDialog(this);
    }

    private void toggleLockService() {
        // Flips the stored service lock flag, passes the new value to LockService.setEnabled and
        // mirrors it in the drawer.
        boolean serviceLock = AppPreferences.getInstance(this).getBoolean("6xx18012018");
        serviceLock = !serviceLock;
        AppPreferences.getInstance(this).put("6xx18012018", serviceLock);
        LockService.setEnabled(serviceLock);

        if (navigationFragment != null) {
            navigationFragment.getMenuAdapter().setLockChecked(serviceLock);
        }
    }

    private void toggleAppLockService() {
        // Flips the stored app lock flag, passes it to AppLockService.setLockEnabled and mirrors
        // it in the drawer.
        boolean appLockService = AppPreferences.getInstance(this).getBoolean("4xx18012018");
        appLockService = !appLockService;

        AppPreferences.getInstance(this).put("4xx18012018", appLockService);
        AppLockService.setLockEnabled(appLockService);

        if (navigationFragment != null) {
            navigationFragment.getMenuAdapter().setAppLockChecked(appLockService);
        }
    }

    private void toggleBootOption() {
        // Flips the boot option that onCreate sets true on first launch.
        boolean saveBoot = AppPreferences.getInstance(this).getBoolean("35xx18012018");
        saveBoot = !saveBoot;
        AppPreferences.getInstance(this).put("35xx18012018", saveBoot);

        if (navigationFragment != null) {
            navigationFragment.getMenuAdapter().setBootChecked(saveBoot);
        }
    }

    private void toggleAdminOrLock() {
        // If admin is inactive, an explanation dialog is shown, and the item is ticked later, only
        // when onActivityResult gets RESULT_OK. If admin is active, it is removed and the item is
        // unticked at once.
        boolean isAdmin = AppUtils.isDeviceAdminActive(this);

        if (!isAdmin) {
            showAdminDialog(this);
        } else {
            setDeviceAdmin(false);
            if (navigationFragment != null) {
                navigationFragment.getMenuAdapter().setAdminChecked(false);
            }
        }

    }

    private void toggleService() {
        boolean active;
        // A running service is stopped. A stopped service starts only when checkPasscode returns
        // false; when it returns true, the helper is reset and the service stays off. The switch
        // shows the return value of start.
        if (AppLockService.isRunning(this)) {
            Log.d("", "toggleService() Service is running, now stopping");
            AppLockService.stop(this);
            active = false;
        } else {
            if (!PasscodeChecker.checkPasscode(this, lockHelper)) {
                active = AppLockService.start(this);

            } else {
                lockHelper.reset();
                active = false;
            }
        }
        if (navigationFragment != null) {
            navigationFragment.getMenuAdapter().setServiceChecked(active);
        }
    }

    @Override
    public void runPendingAction() {
        // Runs the deferred navigation once and clears the flag, so repeated calls do nothing
        // until another id is deferred.
        if (pendingAction) {
            navigateTo(pendingMenuItem);
            pendingAction = false;
        }
    }

    public void navigateToFragment(int id, Bundle args) {
        Log.d("=========TYPE: ", id + " | " + currentFragmentType);

        // Ids 2 and 14 open a dialog or the app picker and return early, so currentFragmentType
        // keeps its previous value.
        if (id == 2) {
            PasscodeChecker.createDialog(this).show();
            return;
        }
        if (id == 14) {
            showAppSelectScreen(this);
            return;
        }

        if (id == 1) {
            replaceFragment(R.id.container, MainFragment.class, args, false);
        } else if (id == 12) {
            if (args == null) {
                args = new Bundle();
            }
            // Id 12 reuses MainFragment with "media" set true. A null args is replaced by a new
            // bundle first, so a call from navigateTo(12) still gets the flag.
            args.putBoolean("media", true);
            replaceFragment(R.id.container, MainFragment.class, args, false);
        } else if (id == 10) {
            logScheduleFunctionUse();
            currentFragment = new ScheduleLockFragment();
            replaceFragment(R.id.container, ScheduleLockFragment.class, args, true);
        } else if (id == 8){
            currentFragment = new ScheduleSettingFragment();
            replaceFragment(R.id.container, ScheduleSettingFragment.class, args, true);
        } else if (id == 3) {
            replaceFragment(R.id.container, EditScheduleFragment.class, args, true);
        } else if (id == 24) {
            if (args == null) {
                args = new Bundle();
            }
            replaceFragment(R.id.container, IntruderSelfieFragment.class, args, true);
        } else if (id == 25) {
            currentFragment = new IntruderDetailFragment();
            replaceFragment(R.id.container, IntruderDetailFragment.class, args, true);
        } else if (id == 28) {
            if (args == null) {
                args = new Bundle();
            }
            replaceFragment(R.id.container, ThemeFeatureFragment.class, args, true);
        }

        // Reached for every id except 2 and 14, including ids that matched no branch and so left
        // the container unchanged.
        currentFragmentType = id;
    }

    public void navigateTo(int id) {
        // Same as navigateToFragment with no arguments; runPendingAction uses it.
        this.navigateToFragment(id, null);
    }

    @Override
    public void showPinSetup() {
        // Opens the passcode dialog through the two-argument createDialog, whereas id 2 in
        // navigateToFragment uses the one-argument form.
        PasscodeChecker.createDialog(this, false).show();
    }

    @Override
    public void onStatusNoop() {
    }

    @Override
    public void openMarketPage() {
        openMarketPageImpl();
    }

    /**
     * Starts the store page only when at least one activity resolves the market URI. When none
     * does, nothing happens and no ActivityNotFoundException is thrown.
     */
    private void openMarketPageImpl(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        intent.setData(uri);
        PackageManager manager = getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (infos.size() >= 1) {
            startActivity(intent);
        }

    }

    @Override
    public Fragment getCurrentFragment() {
        // Returns the fragment in the container, or null if the lookup throws.
        try {
            return getSupportFragmentManager().findFragmentById(R.id.container);
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            Fragment fr = getCurrentFragment();

            // With no fragment, or a NonBackFragment, back goes to the exit dialogs.
            if (fr == null || fr instanceof NonBackFragment){
                handleBackExit();
            } else {
                // The cast assumes a BaseMediaFragment. Any other type throws, which the catch
                // below handles by finishing the activity.
                BaseMediaFragment mediaFragment = (BaseMediaFragment) getCurrentFragment();
                if (mediaFragment != null) {
                    // On the listed schedule, intruder and theme screens, back calls onDataChanged
                    // instead of the exit flow; every other media fragment goes to the exit
                    // dialogs.
                    if (mediaFragment instanceof ScheduleSettingFragment
                            || mediaFragment instanceof EditScheduleFragment
                            || mediaFragment instanceof ScheduleLockFragment
                            || mediaFragment instanceof IntruderSelfieFragment
                            || mediaFragment instanceof IntruderDetailFragment
                            || mediaFragment instanceof ThemeFeatureFragment
                            || mediaFragment instanceof ThemeFolderFragment) {
                        mediaFragment.onDataChanged();
                    } else {
                        handleBackExit();
                    }
                } else{
                    handleBackExit();
                }
            }
        } catch (Exception e){
            finish();
            Crashlytics.logException(e);
        }
    }

    void showConfirmExitDialog(){
        // The positive button only closes the dialog and stays; the negative button closes it and
        // finishes the activity.
        new ExitConfirmDialog(this){
            @Override
            public void onPositive(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onNegative(Dialog dialog) {
                dialog.dismiss();
                MainActivity.this.finish();
            }
        }.show();
    }

    void showFirstExitDialog(){
        new ActionDialog(this){

            @Override
            public void onPositive(Dialog dialog) {
                // Storing this flag makes handleBackExit show the confirm dialog on later exits;
                // the negative path finishes without storing it.
                AppPreferences.getInstance(MainActivity.this).put("10xx18012018", true);
                MainActivity.this.finish();
            }

            @Override
            public void onNegative(Dialog dialog) {
                dialog.dismiss();
                MainActivity.this.finish();
            }
        }.show();
    }

    void handleBackExit(){
        // The first-exit dialog appears only while both flags are false. Once either is set, the
        // confirm dialog is used instead.
        boolean firstFlag1 = AppPreferences.getInstance(this).getBoolean("9xx18012018");
        boolean firstFlag2 = AppPreferences.getInstance(this).getBoolean("10xx18012018");

        if (!firstFlag1 && !firstFlag2){
            showFirstExitDialog();
        } else {
            showConfirmExitDialog();
        }
    }

    /**
     * analytics is assigned in onCreate by initAnalytics; these logging methods depend on that
     * having run.
     */
    public void logFirstLockEvent(String packageName) {
        Bundle params = new Bundle();
        params.putString("package", packageName);
        analytics.logEvent("first_lock_sucess", params);
    }

    public void logScheduleActive() {
        Bundle params = new Bundle();
        analytics.logEvent("schedule_active", params);
    }

    public void logScheduleFunctionUse() {
        Bundle params = new Bundle();
        analytics.logEvent("use_schedule_function", params);
    }

    void showRelockDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.nav_relock_screen_off));
        final String[] times = context.getResources().getStringArray(R.array.lock_type_array);

        // A missing value defaults to 6668, which selects index 0. Stored values map 6668, 6888
        // and 6688 to indices 0, 1 and 2. Any other value leaves lockTypeIndex as it was.
        int index = AppPreferences.getInstance(this).getInt("34xx18012018", 6668);

        switch (index) {
            case 6668:
                lockTypeIndex = 0;
                break;
            case 6888:
                lockTypeIndex = 1;
                break;
            case 6688:
                lockTypeIndex = 2;
                break;
        }
        builder.setSingleChoiceItems(times, lockTypeIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Taps only update the field; nothing is stored until OK is pressed.
                lockTypeIndex = which;
            }
        });

        builder.setPositiveButton(context.getString(R.string.upper_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Maps the index back to its stored value: for example, stored 6888 preselects 1,
                // a tap on the third row makes it 2, and OK saves 6688.
                logLockTypeChosen(lockTypeIndex);
                switch (lockTypeIndex) {
                    case 0:
                        saveLockType(context, 6668);
                        break;
                    case 1:
                        saveLockType(context, 6888);
                        break;
                    case 2:
                        saveLockType(context, 6688);
                        break;
                }
            }
        });
        // Cancel saves nothing, but lockTypeIndex keeps the last tap until the dialog is opened
        // again and reassigns it.
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.setIcon(R.drawable.icon_n_relock_screen_off);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Holds the last relock dialog built; lockTypeIndex is the choice shared by its listeners.
     */
    AlertDialog dialog;
    int lockTypeIndex = 0;

    public void logLockTypeChosen(int which) {
        Bundle params = new Bundle();
        String type = "";
        // Indices 0 to 2 get a label; any other index logs an empty string.
        switch (which) {
            case 0:
                type = "Off";
                break;
            case 1:
                type = "One app";
                break;
            case 2:
                type = "All apps";
                break;
        }
        params.putString("lock_type", type);
        analytics.logEvent("count_one_time_password", params);

    }

    void saveLockType(Context context, int type) {
        // Stores the chosen value. 6668 clears the relock flag and unticks the drawer item, and
        // every other value sets the flag and ticks it.
        AppPreferences.getInstance(context).put("34xx18012018", type);

        if (type == 6668) {
            AppPreferences.getInstance(this).put("30xx18012018", false);
            if (navigationFragment != null) {
                navigationFragment.getMenuAdapter().setRelockChecked(false);
            }
        } else {
            AppPreferences.getInstance(this).put("30xx18012018", true);
            if (navigationFragment != null) {
                navigationFragment.getMenuAdapter().setRelockChecked(true);
            }
        }

    }

    /**
     * The device-admin component passed to DevicePolicyManager in setDeviceAdmin. Its callbacks do
     * nothing, so the drawer only learns of admin changes through onActivityResult and
     * toggleAdminOrLock.
     */
    public static class AdminPermissionReceiver extends DeviceAdminReceiver {
        @Override
        public void onEnabled(Context context, Intent intent) {

        }

        @Override
        public void onDisabled(Context context, Intent intent) {

        }

        @Override
        public void onPasswordChanged(Context context, Intent intent, UserHandle user) {
        }
    }

    /**
     * Request code for the add-admin screen; setting deviceAdminRequested makes the next onResume
     * skip its lock check.
     */
    final int deviceAdminRequestCode = 136;
    boolean deviceAdminRequested = false;

    /**
     * Enabling opens the system add-admin screen with an explanation and waits for
     * onActivityResult. Disabling removes the admin directly. Any exception is printed and logged
     * to Crashlytics.
     */
    void setDeviceAdmin(boolean enable) {
        try {
            ComponentName deviceAdmin = new ComponentName(this, AdminPermissionReceiver.class);
            DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (enable) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        getString(R.string.txt_note_prevent_uninstall));
                startActivityForResult(intent, deviceAdminRequestCode);
                deviceAdminRequested = true;
            } else {
                mDPM.removeActiveAdmin(deviceAdmin);
            }
        }catch (Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Explains device admin; only the positive button starts the request, and cancel just closes
     * the dialog.
     */
    void showAdminDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle( getString(R.string.txt_admin_app_title));
        builder.setMessage(getString(R.string.txt_admin_app_desc));
        builder.setPositiveButton(context.getString(R.string.txt_go_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setDeviceAdmin(true);
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.setIcon(R.drawable.ic_launcher);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Redraws the drawer if it has been set up.
     */
    public void refreshNavigation(){
        if (navigationFragment != null){
            navigationFragment.refreshDrawer();
        }
    }

    /**
     * Refreshes the menu adapter only when both the drawer and its adapter exist.
     */
    public void refreshLockState(){
        if (navigationFragment != null && navigationFragment.getMenuAdapter() != null){
            navigationFragment.getMenuAdapter().refresh();
        }
    }


    /**
     * Refreshes the intruder item when a local broadcast with the intruder action arrives;
     * registered in onCreate.
     */
    private BroadcastReceiver intruderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (navigationFragment != null && navigationFragment.getMenuAdapter() != null) {
                navigationFragment.getMenuAdapter().refreshIntruder();
            }
        }
    };

    /**
     * Static and public, so code outside this activity can make the next onResume skip its lock
     * check; onResume clears it.
     */
    public static boolean skipLockCheck=false;

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this app reach the receiver.
     */
    void registerIntruderReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(intruderReceiver, new IntentFilter("com.app.locker.intruder.manager"));
    }

    void unregisterIntruderReceiver(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(intruderReceiver);
    }


    /**
     * Preselects the stored index, which defaults to 0. Picking any row stores that index, turns
     * the feature on, ticks the drawer item and closes the dialog. The dialog cannot be cancelled
     * and has no buttons, so picking a row is the only way to close it.
     */
    void showWrongPasswordDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.txt_title_wrong_password_intruder));
        final String[] times = context.getResources().getStringArray(R.array.wrong_time_intruder);

        int index = AppPreferences.getInstance(context).getInt("40xx18012018", 0);

        builder.setSingleChoiceItems(times, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppPreferences.getInstance(context).put("40xx18012018", which);
                AppPreferences.getInstance(context).put("37xx18012018", true);

                if (navigationFragment != null) {
                    navigationFragment.getMenuAdapter().setIntruderChecked(true);
                }
                dialog.dismiss();
            }
        });

        builder.setIcon(R.drawable.icon_n_selfie);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }
}
