/*
 * Reads and writes the app's settings in one private SharedPreferences file named locker_prefs.
 * Callers use short-lived instances or static helpers, and each of them opens that same file by
 * name. Writes go through edit, which picks the typed putter from the value's runtime class, and
 * then through save, which applies the editor. String sets are copied on the way in and on the way
 * out. The recovery code is made on its first read and stored for every later call.
 */
package org.taldelix.locker.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class AppPreferences {
    /**
     * AppUtils.isLockRequired treats any non-empty string stored under this key as a set passcode.
     */
    public static final String KEY_PASSCODE = "2xx18012018";
    /**
     * Holds the wall-clock time of the last unlock of this app, in milliseconds;
     * isRecentlyUnlocked reads it, and an absent value reads as 0.
     */
    public static final String KEY_UNLOCK_TIME = "11xx18012018";
    /**
     * Key of the string set of locked package names, read through getLockedPackages.
     */
    public static final String KEY_LOCKED_PACKAGES = "com.aw.locker.locked";
    /** How long an unlock of this app holds before it asks again. */
    static final long RECENT_UNLOCK_MILLIS = 30000L;

    private final Context context;
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        this.context = context;
        this.preferences = getPreferences(context);
    }

    /**
     * Returns a new wrapper on each call, but getSharedPreferences hands back one shared object
     * per file name, so a value written through one wrapper is seen by the others.
     */
    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(context);
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("locker_prefs", Context.MODE_PRIVATE);
    }

    public static void save(SharedPreferences.Editor editor) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after the call already sees the new value.
        editor.apply();
    }

    public void put(String key, Object value) {
        save(edit(key, value));
    }

    /** Puts the value under the key named by the string resource; the caller applies it. */
    public SharedPreferences.Editor put(int keyResId, Object value) {
        // Nothing is stored until the caller applies or commits the returned editor, for example
        // through save.
        return edit(context.getString(keyResId), value);
    }

    private SharedPreferences.Editor edit(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        // Only Boolean, Integer and Long keep their type; any other value, such as a Float 1.5f,
        // is stored as its toString, "1.5". Read each key back with the getter for the type it was
        // stored as, because SharedPreferences throws ClassCastException on a mismatch.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // A null value goes to putString as null, which the editor treats as removing the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        return editor;
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    /** True for a short while after this app was unlocked. */
    public boolean isRecentlyUnlocked() {
        // With no stored time the default 0 makes elapsed the whole current epoch time, far past
        // the window, so the result is false; a stored time in the future gives a negative elapsed
        // and also false. Example: unlocked at 1,000,000 and now 1,020,000 gives 20,000, which is
        // under 30,000, so true.
        long elapsed = System.currentTimeMillis() - getLong(KEY_UNLOCK_TIME, 0L);
        return elapsed >= 0 && elapsed < RECENT_UNLOCK_MILLIS;
    }

    /** The recovery code, made once at random and kept from then on. */
    public static String getRecoveryCode(Context context) {
        String key = context.getString(com.aw.applock.fingerprint.app.locker.pro.R.string.pref_key_recovery_code);
        String code = getPreferences(context).getString(key, null);
        if (code == null) {
            // nextInt(100000000) gives 0 to 99,999,999, and %08d pads the result to eight digits,
            // so 4217 becomes 00004217.
            code = String.format("%08d", new SecureRandom().nextInt(100000000));
            save(getPreferences(context).edit().putString(key, code));
        }
        return code;
    }

    public static Set<String> getStringSet(Context context, String key) {
        // The stored set is copied, so a caller can change the result without touching the set the
        // preferences hold; an absent key gives an empty set.
        return new HashSet<>(getPreferences(context).getStringSet(key, new HashSet<String>()));
    }

    public static void putStringSet(Context context, String key, Set<String> values) {
        save(getPreferences(context).edit().putStringSet(key, new HashSet<>(values)));
    }

    public static Set<String> getLockedPackages(Context context) {
        return getStringSet(context, KEY_LOCKED_PACKAGES);
    }
}
