package org.taldelix.locker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import com.aw.applock.fingerprint.app.locker.pro.R;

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
        installApp("com.android.settings", "Settings", true);
        installApp("com.example.notes", "Notes", false);
        installApp("com.android.calculator2", "Calculator", true);
    }

    static void installApp(String packageName, String label, boolean system) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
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
        shadowOf(pm).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    @Test
    public void firstStartShowsHomeDrawerAndDialogs() {
        installDeviceApps();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> texts = new ArrayList<>();
        collectTexts(activity.findViewById(R.id.container), texts);
        List<String> drawer = new ArrayList<>();
        ListView menu = (ListView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            collectTexts(menu.getAdapter().getView(i, null, menu), drawer);
        }
        List<String> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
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
        assertEquals(18, menu.getAdapter().getCount());
    }

    static void collectTexts(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
