/*
 * Robolectric tests that drive the main screen's drawer and check what each item stores in
 * AppPreferences and shows on its row. Each test starts from MainStartTest.prepareDevice and a
 * fresh MainActivity, then taps items through MainStartTest.selectDrawerItem and answers their
 * dialogs with MainStartTest.press. Because a row is rebuilt from the adapter on every read,
 * drawerSwitch shows the switch as the drawer would draw it after the preference changed. Some
 * items only reach their final state through a second step, such as a dialog, a permission result,
 * an activity result or the drawer finishing its close, and the tests perform that step before
 * asserting.
 */
package org.taldelix.locker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import com.aw.applock.fingerprint.app.locker.pro.R;

import org.taldelix.locker.util.AppPreferences;
import org.taldelix.locker.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clears the lock service's statics and stores the passcode before the activity exists, so
        // the first start shows no lock screen left over from an earlier test.
        MainStartTest.prepareDevice();
        activity = MainStartTest.startMain().get();
    }

    @Test
    public void switchItemsFlipTheirPrefsAndSwitchesBothWays() {
        // Each id here is paired with the preference key at the same index in keys, so the two
        // arrays must stay the same length and order.
        int[] ids = {9, 11, 13, 18};
        String[] keys = {"4xx18012018", "6xx18012018", "17xx18012018", "35xx18012018"};
        for (int i = 0; i < ids.length; i++) {
            boolean before = prefs().getBoolean(keys[i]);
            // Two taps per item: the first must flip the stored value, the second must bring it
            // back, so the preferences end as they began. For example, before = false expects true
            // after the first tap and false after the second.
            for (boolean expected : new boolean[] {!before, before}) {
                MainStartTest.selectDrawerItem(activity, ids[i]);
                assertEquals(keys[i], expected, prefs().getBoolean(keys[i]));
                // The row is rebuilt after the tap, so this checks that the switch follows the
                // preference rather than only the click.
                assertEquals(keys[i], expected, drawerSwitch(ids[i]).isChecked());
            }
        }
        // Auto lock asks first only when it is being turned on.
        MainStartTest.selectDrawerItem(activity, 20);
        // Selecting the item while it is off must not change the preference until the dialog is
        // confirmed.
        assertFalse(prefs().getBoolean("36xx18012018"));
        MainStartTest.press("Auto lock", DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("36xx18012018"));
        // The second tap turns it off again without a dialog, which is why no press follows it.
        MainStartTest.selectDrawerItem(activity, 20);
        assertFalse(prefs().getBoolean("36xx18012018"));
        assertFalse(drawerSwitch(20).isChecked());
    }

    @Test
    public void relockDialogStoresTheChosenTypeAndMovesTheSwitch() {
        chooseRelock(2);
        // Picking list position 2 and confirming must store 6688 and set the boolean key that the
        // row's switch shows.
        assertEquals(6688, prefs().getInt("34xx18012018", 0));
        assertTrue(prefs().getBoolean("30xx18012018"));
        assertTrue(drawerSwitch(17).isChecked());
        // Position 0 stores 6668 and clears the boolean, so the switch goes off again.
        chooseRelock(0);
        assertEquals(6668, prefs().getInt("34xx18012018", 0));
        assertFalse(prefs().getBoolean("30xx18012018"));
        assertFalse(drawerSwitch(17).isChecked());
    }

    @Test
    public void adminAndIntruderItemsGoThroughTheirDialogs() {
        MainStartTest.selectDrawerItem(activity, 19);
        MainStartTest.press("Prevent uninstall", DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog must start the system's device admin request rather than change a
        // preference directly.
        Intent admin = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        // Only the OK result of that request adds the app's own package key to the locked packages
        // and turns the switch on.
        shadowOf(activity).receiveResult(admin, MainActivity.RESULT_OK, new Intent());
        assertTrue(AppPreferences.getLockedPackages(activity).contains(AppUtils.getPackageKey(activity)));
        assertTrue(drawerSwitch(19).isChecked());

        // Without camera permission the intruder switch asks for it and stays off.
        MainStartTest.selectDrawerItem(activity, 23);
        // Without the camera permission granted, the tap must leave the intruder preference false
        // and only request the permission.
        assertFalse(prefs().getBoolean("37xx18012018"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The grant is made on the application before the result is delivered, so any permission
        // check the activity makes in its callback sees the camera as allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        AlertDialog times = MainStartTest.shownDialog("Take a photo after this many wrong passcodes");
        // Choosing position 1 in the count dialog turns the feature on and stores 1 under the
        // count key.
        shadowOf(times.getListView()).performItemClick(1);
        assertTrue(prefs().getBoolean("37xx18012018"));
        assertEquals(1, prefs().getInt("40xx18012018", 0));
        assertTrue(drawerSwitch(23).isChecked());
    }

    @Test
    public void rateItemOpensTheStoreOnlyWhenSomethingCanShowIt() {
        // Earlier starts may have queued intents, so the queue is cleared for the null check below
        // to mean that this tap started nothing.
        shadowOf(activity).clearNextStartedActivities();
        MainStartTest.selectDrawerItem(activity, 22);
        // With nothing able to resolve the store intent, the item must start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.example.store";
        market.activityInfo.name = "Store";
        // Registers a resolver for exactly this market intent, so the second tap finds something
        // that can show it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, market);
        MainStartTest.selectDrawerItem(activity, 22);
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void galleryItemOpensTheVaultTabOnceTheDrawerCloses() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.btnExpandMenu).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The vault tab is not chosen at once: the pager stays on tab 0 while the drawer is still
        // open.
        MainStartTest.selectDrawerItem(activity, 12);
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Only after the drawer has finished closing does the pager move to tab 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    /** Robolectric draws nothing, so the drawer's slide is stepped here as drawing would. */
    private static void settle(DrawerLayout drawer) {
        // 50 steps of 20 ms advance the main looper by one simulated second, and computeScroll
        // moves the drawer's slide after each step. The final idle runs whatever the finished
        // slide posted, such as the drawer's closed callback.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backShowsTheFirstExitDialogThenTheExitConfirmation() {
        activity.onBackPressed();
        // On the first exit the "Thank you!" dialog shows, and its positive button stores the key
        // and finishes the activity.
        MainStartTest.press("Thank you!", DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("10xx18012018"));
        assertTrue(activity.isFinishing());

        // A second start finds the lock screen, so the passcode set in prepareDevice is entered
        // before the activity takes a back press.
        ActivityController<MainActivity> next = MainStartTest.startMain();
        MainStartTest.enterPasscode(MainStartTest.lockScreen(), "1234");
        next.get().onBackPressed();
        MainStartTest.press("Exit", DialogInterface.BUTTON_POSITIVE);
        // In the "Exit" dialog the positive button keeps the activity open and only the negative
        // one finishes it.
        assertFalse(next.get().isFinishing());
        next.get().onBackPressed();
        MainStartTest.press("Exit", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(next.get().isFinishing());
    }

    /**
     * Opens the relock dialog from item 17, picks a list row and confirms. The pick alone stores
     * nothing that the callers check until the positive button is pressed.
     */
    private void chooseRelock(int position) {
        MainStartTest.selectDrawerItem(activity, 17);
        AlertDialog dialog = MainStartTest.shownDialog("Relock after screen off");
        shadowOf(dialog.getListView()).performItemClick(position);
        MainStartTest.press("Relock after screen off", DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Reads the switch from a freshly built row, so it reflects the adapter's state now rather
     * than a view drawn earlier.
     */
    private Switch drawerSwitch(int id) {
        return MainStartTest.drawerRow(activity, id).findViewById(R.id.navItemSwitch);
    }

    private static AppPreferences prefs() {
        return AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    }
}
