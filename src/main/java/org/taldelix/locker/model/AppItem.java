package org.taldelix.locker.model;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

/**
 * An installed app in the app list. Type 8 is sensitive, 4 system, 1 user-installed. Two items are
 * equal when they name the same package; they sort by name.
 */
public class AppItem implements Comparable<AppItem> {
    public boolean locked;
    public String packageName;
    public String name;
    public int type;

    public AppItem(String label, ApplicationInfo info, int type) {
        this(label, info.packageName, type);
    }

    public AppItem(String label, ActivityInfo info, int type) {
        this(label, info.packageName, type);
    }

    private AppItem(String label, String packageName, int type) {
        this.name = label;
        this.packageName = packageName;
        this.type = type;
    }

    public boolean isLockable() {
        return packageName != null && packageName.length() > 0;
    }

    @Override
    public int compareTo(AppItem other) {
        return String.CASE_INSENSITIVE_ORDER.compare(name, other.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppItem && packageName != null && packageName.equals(((AppItem) o).packageName);
    }

    @Override
    public int hashCode() {
        return packageName == null ? 0 : packageName.hashCode();
    }
}
