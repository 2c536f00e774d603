/*
 * Robolectric tests of MainActivity's app list. Tapping a row toggles that package in the locked
 * set and shows a toast and a new lock icon. A missing overlay or usage-access permission shows a
 * dialog instead of locking. The search field, a search intent and a device without Settings each
 * change which rows and group titles appear. Every test starts from a reset lock service, a fixed
 * set of installed apps and overlay permission granted, then waits for the list, which loads in
 * the background, to show Notes.
 */
package org.taldelix.locker.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import com.aw.applock.fingerprint.app.locker.pro.R;

import org.taldelix.locker.ui.MainActivity;
import org.taldelix.locker.ui.MainStartTest;
import org.taldelix.locker.util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        MainStartTest.resetLockService();
        MainStartTest.installDeviceApps();
        ShadowSettings.setCanDrawOverlays(true);
        controller = MainStartTest.startMain();
        activity = controller.get();
        // The apps load in the background.
        MainStartTest.waitUntil(() -> row("Notes") != null);
    }

    private View row(String name) {
        // Finds the row showing this app name inside the list container; null means no such row is
        // shown, which the search test uses to check filtering.
        return MainStartTest.findRow(activity.findViewById(R.id.container), name);
    }

    private int lockImage(View row) {
        // Gives the resource id the row's lock icon was made from, so the tests compare
        // icon_n_small_lock with icon_n_small_unlock instead of comparing bitmaps.
        return shadowOf(((ImageView) row.findViewById(R.id.applist_item_image)).getDrawable()).getCreatedFromResId();
    }

    private boolean notesLocked() {
        // Reads the stored locked set rather than the UI, so it checks that a tap was actually
        // saved.
        return AppPreferences.getLockedPackages(activity).contains("com.example.notes");
    }

    @Test
    public void tapLocksThenUnlocksAnApp() {
        List<String> texts = new ArrayList<>();
        MainStartTest.collectTexts(activity.findViewById(R.id.container), texts);
        // The installed apps fill all three groups, so every group title shows.
        assertTrue(texts.containsAll(List.of("Sensitive apps", "User-added apps", "System apps")));
        View notes = row("Notes");
        assertEquals(R.drawable.icon_n_small_unlock, lockImage(notes));

        // The same row toggles: the first tap locks it and the second unlocks it.
        notes.performClick();
        assertTrue(notesLocked());
        assertEquals("Notes locked", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.icon_n_small_lock, lockImage(notes));
        // A tap that locks also sets the flag stored under 8xx18012018.
        assertTrue(AppPreferences.getInstance(activity).getBoolean("8xx18012018"));

        notes.performClick();
        assertFalse(notesLocked());
        assertEquals("Notes unlocked", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.icon_n_small_unlock, lockImage(notes));
    }

    @Test
    public void missingPermissionsAskAndChangeNothing() {
        // With drawing over other apps denied, the tap shows an explaining dialog and leaves the
        // locked set as it was.
        ShadowSettings.setCanDrawOverlays(false);
        row("Notes").performClick();
        assertEquals("Allow this app to draw over other apps so that it can show the lock screen", shownMessage());
        assertFalse(notesLocked());
        // A device without the overlay settings screen.
        shadowOf(activity.getApplication()).checkActivities(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted to the main looper; the settings screen cannot
        // open, so a toast appears instead.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.txt_cant_open_usage_access), ShadowToast.getTextOfLatestToast());

        ShadowSettings.setCanDrawOverlays(true);
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Denies usage-stats access while overlays stay allowed, so the usage check is the one
        // that fails and its dialog mentions usage.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        row("Notes").performClick();
        assertFalse(notesLocked());
        assertTrue(shownMessage().contains("usage"));
    }

    @Test
    public void searchShowsTheMatchingAppsAndTapLocks() throws Exception {
        activity.findViewById(R.id.btnSearchApp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View container = activity.findViewById(R.id.container);
        List<EditText> fields = new ArrayList<>();
        MainStartTest.findEditTexts(container, fields);
        // The apps load in the background; text typed before they are shown still filters them.
        fields.get(0).setText("note");
        shadowOf(Looper.getMainLooper()).idle();
        MainStartTest.waitUntil(() -> row("Notes") != null);
        // Only names containing "note" remain, so the Calculator and Settings rows are absent.
        assertNull(row("Calculator"));
        assertNull(row("Settings"));
        row("Notes").performClick();
        assertTrue(notesLocked());
    }

    @Test
    public void aSearchIntentReachesTheAppListTab() throws Exception {
        // Drawer item 1 opens the app list tab; the search intent then reaches the running
        // activity through newIntent.
        MainStartTest.selectDrawerItem(activity, 1);
        MainStartTest.waitUntil(() -> row("Notes") != null);
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "note"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // The fragment logs the query it received under the tag AppsFragment; the activity stays
        // open and Notes is still listed.
        assertTrue(ShadowLog.getLogsForTag("AppsFragment").stream().anyMatch(log -> log.msg.contains("query=note")));
        assertNotNull(row("Notes"));
    }

    @Test
    public void withoutASensitiveAppTheOtherGroupsKeepTheirTitles() throws Exception {
        PackageManager pm = activity.getPackageManager();
        // The package and its launcher entry are both removed, so neither lookup finds Settings.
        shadowOf(pm).deletePackage("com.android.settings");
        shadowOf(pm).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), "com.android.settings");
        // A new activity builds the list again, this time without Settings.
        activity = MainStartTest.startMain().get();
        MainStartTest.waitUntil(() -> row("Calculator") != null);
        List<String> texts = new ArrayList<>();
        MainStartTest.collectTexts(activity.findViewById(R.id.container), texts);
        // Items 2 to 5 are the two remaining groups, each title followed by its app, with no
        // Sensitive apps title before them.
        assertEquals(List.of("User-added apps", "Notes", "System apps", "Calculator"), texts.subList(2, 6));
    }

    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The test fails when the latest dialog is not showing; the shadow's CharSequence message
        // is turned into a String.
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }
}
