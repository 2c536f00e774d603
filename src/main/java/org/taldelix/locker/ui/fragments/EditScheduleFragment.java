/*
 * Shows the installed apps grouped in an expandable list and lets the user mark which ones belong
 * to the set chosen by the filter argument. The filter falls back to "schedule" when the bundle or
 * the key is absent. The apps load in a background task; when it finishes, an adapter replaces the
 * loading view and every group is expanded. A tap toggles the app and swaps its row icon to match.
 * Any data change leaves the screen.
 */
package org.taldelix.locker.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.aw.applock.fingerprint.app.locker.pro.R;

import java.util.HashMap;
import java.util.List;

import org.taldelix.locker.apps.AppListAdapter;
import org.taldelix.locker.model.AppItem;

/**
 * Picks the apps of a set: the schedule's ("schedule", the default) or the kid zone's
 * ("kidzone"), named by the argument ARG_FILTER. A tap adds or removes the app.
 */
public class EditScheduleFragment extends BaseMediaFragment {
    public static final String ARG_FILTER = "filter";
    private AppListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_applist, container, false);
        root.setBackgroundColor(0xFFFFFFFF);
        final View loading = root.findViewById(R.id.loadingLayout);
        final ExpandableListView list = root.findViewById(R.id.lvAppList);
        final String filter = getArguments() != null && getArguments().getString(ARG_FILTER) != null
                ? getArguments().getString(ARG_FILTER) : "schedule";
        new LoadAppsTask(filter) {
            @Override
            public void onAppsLoaded(HashMap<String, List<AppItem>> groupedApps, List<String> groupTitles) {
                // The adapter's last argument joins a fixed prefix with the filter, so each filter
                // value gives it a different string.
                adapter = new AppListAdapter(getActivity(), groupedApps, groupTitles, "com.aw.locker." + filter) {
                    @Override
                    public void onChildItemClick(View v, int groupPosition, int childPosition) {
                        AppItem app = (AppItem) getChild(groupPosition, childPosition);
                        // The icon below is chosen from app.locked as read after toggleLock
                        // returns.
                        toggleLock(app);
                        ((ImageView) v.findViewById(R.id.applist_item_image)).setImageResource(app.locked ? R.drawable.icon_n_small_lock : R.drawable.icon_n_small_unlock);
                    }
                };
                list.setAdapter(adapter);
                loading.setVisibility(View.GONE);
                // Groups are expanded only after setAdapter, since the list has no groups before
                // it.
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    list.expandGroup(i);
                }
            }
        }.execute();
        return root;
    }

    @Override
    public void onDataChanged() {
        goBack();
    }
}
