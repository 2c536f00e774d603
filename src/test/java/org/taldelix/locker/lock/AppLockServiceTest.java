/*
 * Robolectric tests of AppLockService while the drawer starts and stops it and while apps come to
 * the foreground. Robolectric only records service start and stop requests. runStartedService
 * therefore builds the service from the recorded intent. foreground adds a usage event and then
 * advances the main looper by one poll period, so the service's scheduled check reads that event.
 * Notes is put in the locked set in setUp, and the calculator is the unlocked app that comes
 * forward in between.
 */
package org.taldelix.locker.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.aw.applock.fingerprint.app.locker.pro.R;

import org.taldelix.locker.ui.MainActivity;
import org.taldelix.locker.ui.MainStartTest;
import org.taldelix.locker.ui.fragments.NavigationFragment;
import org.taldelix.locker.util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class AppLockServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        MainStartTest.prepareDevice();
        AppLockService.addLockedPackage(app, "com.example.notes");
        activity = MainStartTest.startMain().get();
    }

    /** Runs the service the drawer asked for, as the system would. */
    private ServiceController<AppLockService> runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        // Taking the recorded start intent also checks that the drawer asked for this service.
        assertEquals(AppLockService.class.getName(), started.getComponent().getClassName());
        ServiceController<AppLockService> service = Robolectric.buildService(AppLockService.class, started).create();
        // Runs the work the service posted to the main looper while it was being created.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** An app comes forward; the service's next poll, on the wall clock, sees it. */
    private void foreground(String packageName) throws InterruptedException {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Moves the wall clock on by at least 2 ms, so an event added by the next call carries a
        // later time than this one.
        Thread.sleep(2);
        // Advances the paused main looper by one poll period, which runs the poll the service
        // scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppLockService.POLL_MILLIS));
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void drawerSwitchStartsAndStopsTheService() {
        NavigationFragment.MenuAdapter menu = ((NavigationFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer)).getMenuAdapter();
        // Item 0 toggles the service, and this first selection starts it.
        MainStartTest.selectDrawerItem(activity, 0);
        ServiceController<AppLockService> service = runStartedService();
        assertTrue(AppLockService.isRunning(app));
        assertTrue(broadcasts().contains("com.aw.app.locker.intent.action.service_started"));
        assertTrue(menu.isChecked(0));

        MainStartTest.selectDrawerItem(activity, 0);
        // The stop is only recorded; destroy has to run by hand for onDestroy to clear the running
        // state and send the stopped broadcast.
        assertEquals(AppLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppLockService.isRunning(app));
        assertTrue(broadcasts().contains("com.aw.app.locker.intent.action.service_stopped"));
        assertFalse(menu.isChecked(0));
    }

    @Test
    public void lockedAppComingForwardIsLockedUntilPassed() throws Exception {
        // Item 9 turns app lock on before the service starts; selecting it again near the end
        // turns app lock off.
        MainStartTest.selectDrawerItem(activity, 9);
        MainStartTest.selectDrawerItem(activity, 0);
        ServiceController<AppLockService> service = runStartedService();

        // The calculator is not in the locked set, so no lock screen appears.
        foreground("com.android.calculator2");
        assertNull(MainStartTest.lockScreen());
        foreground("com.example.notes");
        assertNotNull(MainStartTest.lockScreen());
        assertEquals("Notes is locked",
                ((TextView) MainStartTest.lockScreen().findViewById(R.id.txtLockTitle)).getText().toString());
        MainStartTest.enterPasscode(MainStartTest.lockScreen(), "1234");
        assertNull(MainStartTest.lockScreen());
        // Let through until another app has come forward.
        foreground("com.android.calculator2");
        // After the calculator came forward, Notes counts as a new arrival and is locked again.
        foreground("com.example.notes");
        assertNotNull(MainStartTest.lockScreen());
        MainStartTest.enterPasscode(MainStartTest.lockScreen(), "1234");

        // With app lock off nothing is locked.
        MainStartTest.selectDrawerItem(activity, 9);
        foreground("com.android.calculator2");
        foreground("com.example.notes");
        assertNull(MainStartTest.lockScreen());
        service.destroy();
    }
}
