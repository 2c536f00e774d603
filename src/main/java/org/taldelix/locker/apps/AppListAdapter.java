/*
 * Keeps every app by group in allApps and a filtered copy in shownApps; the expandable list reads
 * only the filtered copy, with the group order taken from the groups list. filter rebuilds the
 * copy and refreshes the list. toggleLock flips an item's flag and writes its package into or out
 * of the stored string set named by setKey. Child rows pass taps to the subclass's
 * onChildItemClick with their positions.
 */
package org.taldelix.locker.apps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.taldelix.locker.model.AppItem;
import org.taldelix.locker.util.AppPreferences;

/**
 * The grouped app list. A row's tap goes to onChildItemClick; toggleLock flips an app in the set
 * this list edits (the locked set unless another is given). filter narrows the shown rows.
 */
public abstract class AppListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    /**
     * Group name to its full app list; this is the caller's map itself, so the caller's later
     * changes show after the next filter call.
     */
    private final Map<String, List<AppItem>> allApps;
    /**
     * Rebuilt by each filter call; every key of allApps gets an entry, which may be an empty list.
     */
    private final Map<String, List<AppItem>> shownApps = new HashMap<>();
    /**
     * Each name here must be a key of allApps, because getChildrenCount and getChild look it up in
     * shownApps and a missing key gives null.
     */
    private final List<String> groups;
    /**
     * Preference key of the string set that toggleLock edits.
     */
    private final String setKey;

    public AppListAdapter(Context context, HashMap<String, List<AppItem>> apps, List<String> groups) {
        this(context, apps, groups, AppPreferences.KEY_LOCKED_PACKAGES);
    }

    public AppListAdapter(Context context, HashMap<String, List<AppItem>> apps, List<String> groups, String setKey) {
        this.context = context;
        this.allApps = apps;
        this.groups = groups;
        this.setKey = setKey;
        // Running the empty query, which every name contains, shows all apps and gives each group
        // a list before the first getChildrenCount.
        filter("");
    }

    public abstract void onChildItemClick(View v, int groupPosition, int childPosition);

    /** Shows only the apps whose name contains the query, ignoring case. */
    public void filter(String query) {
        // The query must not be null. Lowercasing both sides makes the match ignore case, so "cal"
        // matches "Calculator".
        String needle = query.toLowerCase();
        for (Map.Entry<String, List<AppItem>> group : allApps.entrySet()) {
            List<AppItem> shown = new ArrayList<>();
            for (AppItem app : group.getValue()) {
                if (app.name.toLowerCase().contains(needle)) {
                    shown.add(app);
                }
            }
            // Replaces the group's previous filtered list; a name that is in groups but not in
            // allApps never gets an entry.
            shownApps.put(group.getKey(), shown);
        }
        // Makes the list re-read counts and rows.
        notifyDataSetChanged();
    }

    public void toggleLock(AppItem app) {
        // The flag flips first so the branch below sees the new state: an app that was unlocked is
        // now locked, and its package is added.
        app.locked = !app.locked;
        // The set is read, changed and written back whole; adding a package already present or
        // removing an absent one leaves it as it was.
        Set<String> packages = AppPreferences.getStringSet(context, setKey);
        if (app.locked) {
            packages.add(app.packageName);
        } else {
            packages.remove(app.packageName);
        }
        AppPreferences.putStringSet(context, setKey, packages);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return shownApps.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return shownApps.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, and hasStableIds returns false, so the list does not rely on
        // them across filters.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            // Inflated only when there is no recycled view; this layout's root is a TextView,
            // which the cast below needs.
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) view).setText(groups.get(groupPosition));
        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            // Inflated only when there is no recycled view; a recycled row is refilled below.
            view = LayoutInflater.from(context).inflate(R.layout.applist_item, parent, false);
        }
        AppItem app = (AppItem) getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(R.id.applist_item_name)).setText(app.name);
        ((ImageView) view.findViewById(R.id.applist_item_image)).setImageResource(app.locked ? R.drawable.icon_n_small_lock : R.drawable.icon_n_small_unlock);
        // The listener is set on every bind, because a recycled row would otherwise report the
        // positions of the row it showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChildItemClick(v, groupPosition, childPosition);
            }
        });
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
