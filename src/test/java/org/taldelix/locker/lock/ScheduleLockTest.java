/*
 * Robolectric tests of the schedule lock, under which apps in a separate schedule set are locked
 * only while the time of day lies inside a start–end window stored in minutes. setUp installs a
 * Games app, turns app lock on with drawer item 9 and starts the service with item 0. It then
 * builds the service from the recorded start intent, so tests can call onForeground with a chosen
 * Calendar instead of waiting for polls. locksAt brings Games forward at a given hour and reports
 * whether the lock screen showed.
 */
package org.taldelix.locker.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;

import com.aw.applock.fingerprint.app.locker.pro.R;

import org.taldelix.locker.ui.MainActivity;
import org.taldelix.locker.ui.MainStartTest;
import org.taldelix.locker.util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class ScheduleLockTest {
    private MainActivity activity;
    private AppLockService service;

    @Before
    public void setUp() throws Exception {
        MainStartTest.prepareDevice();
        MainStartTest.installApp("com.example.games", "Games", false);
        ShadowSettings.setCanDrawOverlays(true);
        activity = MainStartTest.startMain().get();
        MainStartTest.selectDrawerItem(activity, 9);
        MainStartTest.selectDrawerItem(activity, 0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is created without idling the looper; the tests feed it arrivals directly.
        service = Robolectric.buildService(AppLockService.class, started).create().get();
    }

    @Test
    public void scheduledAppIsLockedInsideTheWindowOnly() throws Exception {
        // Item 10 opens the schedule screen, and the switch turns the schedule on.
        MainStartTest.selectDrawerItem(activity, 10);
        ((Switch) activity.findViewById(R.id.swSchedule)).setChecked(true);
        activity.findViewById(R.id.btnScheduleTime).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TimePicker) activity.findViewById(R.id.timeScheduleStart)).setHour(9);
        ((TimePicker) activity.findViewById(R.id.timeScheduleEnd)).setHour(17);
        activity.findViewById(R.id.btnSaveSchedule).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The saved window is shown as zero-padded hours and minutes.
        assertEquals("09:00 – 17:00", ((TextView) activity.findViewById(R.id.txtScheduleWindow)).getText().toString());
        activity.findViewById(R.id.btnScheduleApps).performClick();
        MainStartTest.waitUntil(() -> MainStartTest.findRow(activity.findViewById(R.id.container), "Games") != null);
        MainStartTest.findRow(activity.findViewById(R.id.container), "Games").performClick();
        // Tapping Games in the schedule's own app list adds it only to the schedule set; the
        // permanent locked set stays without it.
        assertTrue(AppPreferences.getStringSet(activity, AppLockService.SCHEDULE_SET).contains("com.example.games"));
        assertFalse(AppPreferences.getLockedPackages(activity).contains("com.example.games"));

        // 10:00 lies inside 09:00–17:00 and locks; 18:00 lies outside and does not.
        assertTrue(locksAt(10));
        assertFalse(locksAt(18));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((Switch) activity.findViewById(R.id.swSchedule)).setChecked(false);
        // With the switch off, the schedule no longer locks, even inside its window.
        assertFalse(locksAt(10));
    }

    @Test
    public void aWindowCrossingMidnightHoldsOnBothSides() {
        AppPreferences prefs = AppPreferences.getInstance(activity);
        prefs.put(AppLockService.KEY_SCHEDULE_ON, true);
        // Start 22*60 = 1320 minutes and end 6*60 = 360 minutes: the start is above the end, so
        // the window wraps past midnight.
        prefs.put(AppLockService.KEY_SCHEDULE_START, 22 * 60);
        prefs.put(AppLockService.KEY_SCHEDULE_END, 6 * 60);
        AppPreferences.putStringSet(activity, AppLockService.SCHEDULE_SET, java.util.Collections.singleton("com.example.games"));
        // 23:00 is minute 1380, at or after 1320, and 05:00 is minute 300, before 360; 06:00 is
        // minute 360 and does not lock, so the end is excluded.
        assertTrue(locksAt(23));
        assertTrue(locksAt(5));
        assertFalse(locksAt(6));
    }

    /** Games comes forward at the hour; true when the lock screen shows. */
    private boolean locksAt(int hour) {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, hour);
        now.set(Calendar.MINUTE, 0);
        // The calculator comes first so that Games arrives as a new foreground app and not as a
        // repeat of an app already let through.
        service.onForeground("com.android.calculator2", now);
        service.onForeground("com.example.games", now);
        boolean locked = MainStartTest.lockScreen() != null;
        if (locked) {
            // Passing the lock clears the screen, so the next call starts with no lock screen
            // showing.
            MainStartTest.enterPasscode(MainStartTest.lockScreen(), "1234");
        }
        return locked;
    }
}
