/*
 * Shows the device's apps in an expandable, grouped list and lets the user lock or unlock each
 * one, or all of them at once. onCreateView starts a LoadAppsTask, and its onAppsLoaded callback
 * builds the adapter and shows the list. Taps reach toggleApp only after permission checks: the
 * adapter's own click hook goes through checkUsageAccessAndToggle, and the list's child-click
 * listener goes through onChildClick. The adapter field stays null until loading finishes, so code
 * that uses it later has to allow for that.
 */
package org.taldelix.locker.ui.fragments;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aw.applock.fingerprint.app.locker.pro.R;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.List;

import org.taldelix.locker.apps.AppListAdapter;
import org.taldelix.locker.model.AppItem;
import org.taldelix.locker.ui.dialog.ConfirmDialog;
import org.taldelix.locker.ui.dialogs.OverlayPermissionDialog;
import org.taldelix.locker.util.AppPreferences;
import org.taldelix.locker.util.AppUtils;

public class AppListFragment extends BaseMediaFragment implements ExpandableListView.OnChildClickListener {
    /**
     * Assigned only inside onAppsLoaded, so it is null from view creation until the task delivers
     * its data.
     */
    public AppListAdapter adapter;
    ExpandableListView appList;
    /**
     * Keeps the last toast so that a new lock message cancels the old one instead of queueing
     * behind it when the user taps several rows quickly.
     */
    private Toast lockToast;
    Fragment targetFragment;

    public void setTargetFragment(Fragment f) {
        targetFragment = f;
    }

    /** Called once the loaded apps are on screen. */
    protected void onAppsShown() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The loading layout stays visible until the apps arrive and is hidden in onAppsLoaded.
        View rootView = inflater.inflate(R.layout.fragment_applist, container, false);
        final LinearLayout layout = rootView.findViewById(R.id.loadingLayout);
        appList = rootView.findViewById(R.id.lvAppList);
        appList.setOnChildClickListener(this);
        if (getActivity() != null)
            try {
                LoadAppsTask loadAppsTask = new LoadAppsTask("") {
                    @Override
                    public void onAppsLoaded(HashMap<String, List<AppItem>> data, List<String> parents) {
                        adapter = new AppListAdapter(getActivity(), data, parents) {
                            @Override
                            public void onChildItemClick(View v, int groupPosition, int childPosition) {
                                // Clicks that the adapter reports are routed through the overlay
                                // and usage-access checks before any lock state changes.
                                checkUsageAccessAndToggle(v, groupPosition, childPosition);
                            }
                        };
                        appList.setAdapter(adapter);
                        // The layout id may be absent from the inflated view, so the null check
                        // keeps the callback from failing.
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        // Every group is expanded so that all apps show without tapping headers;
                        // with 3 groups, groups 0, 1 and 2 are opened.
                        for (int i = 0; i < adapter.getGroupCount(); i++)
                            appList.expandGroup(i);
                        onAppsShown();
                    }
                };
                loadAppsTask.execute((Void[]) null);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        return rootView;
    }

    void toggleApp(View v, int groupPosition, int childPosition) {
        AppItem appItem = (AppItem) adapter.getChild(groupPosition, childPosition);
        // Items that cannot be locked are ignored: no toast is shown and the row icon does not
        // change.
        if (appItem.isLockable()) {
            adapter.toggleLock(appItem);
            // the very first lock is reported to the host activity only once
            if (appItem.locked && !AppPreferences.getInstance(getActivity()).getBoolean("8xx18012018")) {
                // The flag is written before the host is notified, so if getMainActivity() is null
                // at that moment the first-lock event is skipped for good.
                AppPreferences.getInstance(getActivity()).putBoolean("8xx18012018", true);
                if (getMainActivity() != null)
                    getMainActivity().logFirstLockEvent(appItem.packageName);
            }
            showSingleToast(appItem.locked, appItem.name);
            ((ImageView) v.findViewById(R.id.applist_item_image)).setImageResource(appItem.locked ? R.drawable.icon_n_small_lock : R.drawable.icon_n_small_unlock);
        }
    }

    private void showLockToast(String message) {
        if (lockToast != null)
            lockToast.cancel();
        // Both the single-app and the all-apps messages go through here and share one toast slot.
        lockToast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        lockToast.show();
    }

    private void showSingleToast(boolean lock, String appName) {
        showLockToast(getString(lock ? R.string.apps_toast_locked_single : R.string.apps_toast_unlocked_single, appName));
    }

    public void showAllToast(boolean lock) {
        showLockToast(getString(lock ? R.string.apps_toast_locked_all : R.string.apps_toast_unlocked_all));
    }

    /**
     * Locks or unlocks every listed lockable app that is not already in that state.
     */
    public void lockAll(boolean lock) {
        // Before the apps have loaded this returns without changing anything or showing a toast.
        if (adapter == null) {
            return;
        }
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                AppItem appItem = (AppItem) adapter.getChild(g, c);
                // Items already in the requested state are skipped, so toggleLock only flips the
                // rest; with lock true, an app that is already locked is left alone.
                if (appItem.isLockable() && appItem.locked != lock) {
                    adapter.toggleLock(appItem);
                }
            }
        }
        // One refresh after the loop redraws every row's icon, since unlike toggleApp no single
        // row view is updated here.
        adapter.notifyDataSetChanged();
        showAllToast(lock);
    }

    /**
     * The query is only logged; the list is not filtered.
     */
    public void onSearch(String query) {
        Log.d("AppsFragment", "onSearch (query=" + query + ")");
    }

    /**
     * The overlay permission is checked first; the usage-access check runs only on Lollipop and
     * later, and the app is toggled only when every check that applies passes.
     */
    private void checkUsageAccessAndToggle(View v, int groupPosition, int childPosition) {
        try {
            if (!AppUtils.canDrawOverlays(getActivity())) {
                OverlayPermissionDialog permissionDialog = new OverlayPermissionDialog(getActivity(), false) {
                    @Override
                    public void onConfirm(Dialog dialog, boolean isMarshMellow) {
                        // Opens the overlay-permission settings for the fixed package name; if no
                        // activity can handle the intent, a toast is shown instead.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:com.aw.applock.fingerprint.app.locker.pro"));
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                        {
                            // Started through the activity, so the result is delivered to the
                            // activity's onActivityResult and not to this fragment.
                            getActivity().startActivityForResult(intent, 6789);
                        }
                        else
                        {
                            showToast(getString(R.string.txt_cant_open_usage_access));
                        }
                    }
                };
                permissionDialog.show();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppOpsManager appOps = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
                // checkOpNoThrow returns a mode instead of throwing, and any mode other than
                // MODE_ALLOWED counts as missing access.
                int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), getActivity().getPackageName());
                if (mode != AppOpsManager.MODE_ALLOWED) {
                    OverlayPermissionDialog permissionDialog = new OverlayPermissionDialog(getActivity(), true) {
                        @Override
                        public void onConfirm(Dialog dialog, boolean isMarshMellow) {
                            Intent usageStatsIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            if (usageStatsIntent.resolveActivity(getActivity().getPackageManager()) != null)
                            {
                                startActivity(usageStatsIntent);
                                // The host activity is notified only after the settings screen has
                                // actually been launched.
                                getHostActivity().onOpenSettings();
                            }
                            else
                            {
                                showToast(getString(R.string.txt_cant_open_usage_access));
                            }
                        }
                    };
                    permissionDialog.show();
                } else {
                    toggleApp(v, groupPosition, childPosition);
                }
            } else {
                toggleApp(v, groupPosition, childPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, final View v, final int groupPosition, final int childPosition, long id) {
        showToast("ON CLICK CHILD");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager appOps = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), getActivity().getPackageName());
            if (mode != AppOpsManager.MODE_ALLOWED) {
                ConfirmDialog.create(getActivity(), new ConfirmDialog.Listener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        Intent usageStatsIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        if (usageStatsIntent.resolveActivity(getActivity().getPackageManager()) != null)
                        {
                            startActivity(usageStatsIntent);
                            getHostActivity().onOpenSettings();
                        }
                        else
                        {
                            showToast(getString(R.string.txt_cant_open_usage_access));
                        }
                    }

                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                    }
                }).show(null, getActivity().getString(R.string.usage_access_on_item));
            } else {
                toggleApp(v, groupPosition, childPosition);
            }
        } else {
            toggleApp(v, groupPosition, childPosition);
        }
        // Returning false marks the click as not handled, so the list still applies its default
        // child-click handling.
        return false;
    }
}
