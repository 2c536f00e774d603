/*
 * Shared Robolectric helpers for the UI tests, plus one test of the first start. installDeviceApps
 * and prepareDevice build a device with three launchable apps, a stored passcode and cleared lock
 * service statics. startMain launches MainActivity as the launcher would. The other helpers find
 * views by walking the view tree, build drawer rows from the adapter, tap items and dialog
 * buttons, then idle the main looper so posted work runs before assertions. waitUntil polls for
 * results of loads that run on real threads. Callers should reset state with prepareDevice before
 * startMain, because the lock service's static fields outlast a single test.
 */
package org.taldelix.locker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.aw.applock.fingerprint.app.locker.pro.R;

import org.taldelix.locker.lock.LockService;
import org.taldelix.locker.util.AppPreferences;

/**
 * Starts MainActivity from its launcher intent, as the README's start command does, and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    /**
     * Installs what a phone has: Settings (a sensitive app), a user app and a system app, each with
     * a launcher activity.
     */
    public static void installDeviceApps() {
        // Settings and Calculator are flagged as system apps and Notes as a user app.
        installApp("com.android.settings", "Settings", true);
        installApp("com.example.notes", "Notes", false);
        installApp("com.android.calculator2", "Calculator", true);
    }

    public static void installApp(String packageName, String label, boolean system) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        // Both name and nonLocalizedLabel carry the label, so a label read from either field gives
        // the text that the tests search for.
        app.name = label;
        app.nonLocalizedLabel = label;
        app.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        launcher.activityInfo.applicationInfo = app;
        launcher.nonLocalizedLabel = label;
        // This entry answers the general launcher query that lists the apps.
        shadowOf(pm).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        // What getLaunchIntentForPackage asks.
        shadowOf(pm).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    @Test
    public void firstStartShowsHomeDrawerAndDialogs() throws Exception {
        // Unlike prepareDevice, no passcode is stored and the lock service is not reset, so the
        // first start shows the "Set passcode" dialog.
        installDeviceApps();
        MainActivity activity = startMain().get();
        // The apps load in the background.
        waitUntil(() -> findRow(activity.findViewById(R.id.container), "Settings") != null);

        List<String> texts = new ArrayList<>();
        collectTexts(activity.findViewById(R.id.container), texts);
        List<String> drawer = new ArrayList<>();
        ListView menu = drawerMenu(activity);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Rows are built from the adapter rather than read from laid-out children, so every
            // item is read even if it is off screen.
            collectTexts(menu.getAdapter().getView(i, null, menu), drawer);
        }
        List<String> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                // Only dialogs still showing are listed, since getShownDialogs also keeps ones
                // that were dismissed.
                dialogs.add(String.valueOf(shadowOf(dialog).getTitle()));
            }
        }
        System.out.println("Screen: " + texts);
        System.out.println("Drawer: " + drawer);
        System.out.println("Dialogs: " + dialogs);

        assertTrue(texts.contains("Apps"));
        assertTrue(texts.contains("Gallery vault"));
        assertTrue(texts.contains("Settings"));
        assertTrue(drawer.contains("Change passcode"));
        assertTrue(drawer.contains("Lock this app"));
        assertTrue(dialogs.contains("Permission needed"));
        assertTrue(dialogs.contains("Set passcode"));
        // The count pins the drawer's item list, so adding or removing an item must update it
        // here.
        assertEquals(18, menu.getAdapter().getCount());
    }

    /** Starts MainActivity from its launcher intent, as the app's host does. */
    public static ActivityController<MainActivity> startMain() {
        // The intent resolves through the package-scoped resolver entries; installApp registers
        // such an entry for each package it installs.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs create, start and resume, and the idle then runs whatever those steps posted
        // to the main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The lock screen's overlay window, or null when none shows. */
    public static View lockScreen() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The lock screen is an overlay window added through the WindowManager, so it is found
        // among the windows by its unlock button rather than in the activity.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.btnUnlock) != null) {
                return view;
            }
        }
        return null;
    }

    public static void enterPasscode(View lock, String passcode) {
        ((EditText) lock.findViewById(R.id.edtLockPasscode)).setText(passcode);
        lock.findViewById(R.id.btnUnlock).performClick();
    }

    public static ListView drawerMenu(MainActivity activity) {
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    /** The drawer row of the item with the given id, as the drawer shows it now. */
    public static View drawerRow(MainActivity activity, int id) {
        ListView menu = drawerMenu(activity);
        // Builds the row again from the adapter, so it shows the item's state after the latest
        // preference changes.
        return menu.getAdapter().getView(drawerPosition(menu, id), null, menu);
    }

    private static int drawerPosition(ListView menu, int id) {
        int position = 0;
        // Precondition: the id must be in the menu, since the loop stops only on a match.
        while (menu.getAdapter().getItemId(position) != id) {
            position++;
        }
        return position;
    }

    /** Taps the drawer item with the given id. */
    public static void selectDrawerItem(MainActivity activity, int id) {
        ListView menu = drawerMenu(activity);
        int position = drawerPosition(menu, id);
        // performItemClick passes the item's id along with its position, as a real tap would, so
        // listeners keyed on either see the right value. The idle then runs posted work such as
        // dialogs and fragment changes.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A phone with its apps and the passcode 1234 set, with no lock screen left from another test. */
    public static void prepareDevice() throws Exception {
        resetLockService();
        installDeviceApps();
        // Storing the passcode up front means no "Set passcode" dialog blocks the tests.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).put(AppPreferences.KEY_PASSCODE, "1234");
    }

    /** The lock screen's state lives in statics, which outlast a test: this clears it. */
    public static void resetLockService() throws Exception {
        // Each named static is set to null through reflection, so the next start builds its lock
        // screen from scratch. A renamed field throws NoSuchFieldException here.
        for (String name : new String[] {"enabled", "lockView", "lockedPackage", "passedPackage"}) {
            Field field = LockService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field count = LockService.class.getDeclaredField("wrongCount");
        count.setAccessible(true);
        // The wrong passcode counter is an int, so it is reset with setInt to 0 rather than null.
        count.setInt(null, 0);
    }

    /** The tappable row that shows the text, or null. */
    public static View findRow(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            View row = root;
            // Walks up from the matching text to the nearest ancestor with a click listener. If
            // none has one, the result is null and the search goes on with the next sibling.
            while (row != null && !row.hasOnClickListeners()) {
                row = row.getParent() instanceof View ? (View) row.getParent() : null;
            }
            return row;
        }
        // Invisible groups and their children are skipped, so hidden rows are not found.
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View row = findRow(((ViewGroup) root).getChildAt(i), text);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    public static void findEditTexts(View view, List<EditText> out) {
        // EditTexts are not searched inside, and visibility is not checked.
        if (view instanceof EditText) {
            out.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findEditTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static void collectTexts(View view, List<String> out) {
        // Views that are not visible, and their whole subtrees, add nothing.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; the rest are added in depth-first order, parents before
        // children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Presses a button of the dialog shown with the title; the dialog answers on the main looper. */
    public static void press(String title, int button) {
        shownDialog(title).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog shownDialog(String title) {
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // When several showing dialogs share the title, the last one shown wins.
            if (dialog.isShowing() && title.contentEquals(shadowOf(dialog).getTitle())) {
                found = (AlertDialog) dialog;
            }
        }
        // Fails with the title as its message when no such dialog is showing.
        assertNotNull(title, found);
        return found;
    }

    /** Background loads and tasks run on real threads; this waits for their result on the main looper. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds plus idle time, idling the main
        // looper so results posted by background threads are handled. The final assertion fails if
        // the condition never held.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }
}
