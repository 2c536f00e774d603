/*
 * A started foreground service polls usage events every half second on the main looper. It takes
 * the last package that moved to the foreground since the previous poll and asks LockService to
 * show the lock over it when shouldLock says so. shouldLock reads the static lockEnabled, which
 * init or setLockEnabled fills, and the locked set. Through inSchedule it also reads the schedule
 * flag, the window and the schedule's own set. A package let through with the right passcode stays
 * open until another package comes forward.
 */
package org.taldelix.locker.lock;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.aw.applock.fingerprint.app.locker.pro.R;

import java.util.Calendar;
import java.util.Set;

import org.taldelix.locker.util.AppPreferences;

/**
 * Watches the foreground app and shows the lock screen over the locked ones: those of the locked
 * set, and those of the schedule's set while the schedule is on and inside its window.
 */
public class AppLockService extends Service {
    /**
     * Preference key of the schedule's on flag.
     */
    public static final String KEY_SCHEDULE_ON = "42xx18012018";
    /** The schedule's window, as minutes of the day. */
    public static final String KEY_SCHEDULE_START = "43xx18012018";
    /**
     * Key of the window's end minute, which is excluded from the window.
     */
    public static final String KEY_SCHEDULE_END = "44xx18012018";
    /**
     * Name of the string set of packages locked only inside the schedule.
     */
    public static final String SCHEDULE_SET = "com.aw.locker.schedule";
    /**
     * Poll interval; each poll's event window starts where the previous one ended.
     */
    static final long POLL_MILLIS = 500L;

    /**
     * Set in onCreate and cleared in onDestroy; isRunning returns it and ignores its context.
     */
    private static boolean running;
    /**
     * False until init or setLockEnabled runs, so shouldLock locks nothing before then.
     */
    private static boolean lockEnabled;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * End of the last queried window; each poll queries from here to now, so no event is read
     * twice.
     */
    private long lastQuery;
    /**
     * Last package handled, so staying in the same app does not show the lock again.
     */
    private String foreground;
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            checkForeground();
            // Reposts itself after each check, so polling goes on until onDestroy removes the
            // callback.
            handler.postDelayed(this, POLL_MILLIS);
        }
    };

    public static void init(Context context) {
        // Copies the stored switch into the static field that shouldLock reads.
        lockEnabled = AppPreferences.getInstance(context).getBoolean("4xx18012018");
    }

    public static void addLockedPackage(Context context, String packageName) {
        // Read, add, write back; adding a package that is already locked leaves the set unchanged.
        Set<String> locked = AppPreferences.getLockedPackages(context);
        locked.add(packageName);
        AppPreferences.putStringSet(context, AppPreferences.KEY_LOCKED_PACKAGES, locked);
    }

    public static boolean isRunning(Context context) {
        return running;
    }

    public static boolean start(Context context) {
        // startService gives the component name, or null when the service is not found, so the
        // result is true only for non-null.
        return context.startService(new Intent(context, AppLockService.class)) != null;
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, AppLockService.class));
    }

    public static void setLockEnabled(boolean enabled) {
        lockEnabled = enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // Runs as a foreground service with notification id 1 on the default channel while polling
        // goes on.
        startForeground(1, new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.icon_lock)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_running))
                .build());
        // Starts the first window at creation, so foreground moves from before the service started
        // are ignored.
        lastQuery = System.currentTimeMillis();
        handler.post(poll);
        announce("com.aw.app.locker.intent.action.service_started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Stops polling; without it the handler would go on calling checkForeground after the
        // service is gone.
        handler.removeCallbacks(poll);
        stopForeground(true);
        announce("com.aw.app.locker.intent.action.service_stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void announce(String action) {
        // setPackage limits the broadcast to receivers in this app.
        sendBroadcast(new Intent(action)
                .addCategory("com.aw.app.locker.intent.category.service_start_stop_event")
                .setPackage(getPackageName()));
    }

    private void checkForeground() {
        UsageStatsManager usage = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usage.queryEvents(lastQuery, now);
        lastQuery = now;
        UsageEvents.Event event = new UsageEvents.Event();
        String latest = null;
        // Only the last MOVE_TO_FOREGROUND in the window counts: if A and then B come forward
        // within one half second, only B is checked.
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                latest = event.getPackageName();
            }
        }
        if (latest != null) {
            onForeground(latest, Calendar.getInstance());
        }
    }

    void onForeground(String packageName, Calendar now) {
        // The same app as on the last change: nothing is rechecked.
        if (packageName.equals(foreground)) {
            return;
        }
        foreground = packageName;
        // Coming back to the passed package shows no lock; any other package clears the pass, so
        // leaving a passed app and returning to it asks again. This app's own package is never
        // locked here.
        if (!packageName.equals(LockService.passedPackage)) {
            LockService.passedPackage = null;
            if (!packageName.equals(getPackageName()) && shouldLock(this, packageName, now)) {
                LockService.showLock(this, packageName, false);
            }
        }
    }

    static boolean shouldLock(Context context, String packageName, Calendar now) {
        if (!lockEnabled) {
            return false;
        }
        // A package in the locked set is locked whatever the schedule says.
        if (AppPreferences.getLockedPackages(context).contains(packageName)) {
            return true;
        }
        return inSchedule(context, now) && AppPreferences.getStringSet(context, SCHEDULE_SET).contains(packageName);
    }

    /** The schedule is on and the time of day lies in its window, which may cross midnight. */
    static boolean inSchedule(Context context, Calendar now) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        if (!prefs.getBoolean(KEY_SCHEDULE_ON)) {
            return false;
        }
        // A missing start or end reads as minute 0.
        int start = prefs.getInt(KEY_SCHEDULE_START, 0);
        int end = prefs.getInt(KEY_SCHEDULE_END, 0);
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Start 22:00 is 1320 and end 07:00 is 420; start is greater than end, so the window
        // crosses midnight, 23:30 (1410) is inside and 12:00 (720) is not. When start equals end
        // the window is empty.
        return start <= end ? start <= minute && minute < end : minute >= start || minute < end;
    }
}
