/*
 * Builds the navigation drawer's list from the fixed ITEMS table and forwards each tap, by the
 * item's id, to the host activity, which must implement NavigationListener. When the host accepts
 * the tap, the drawer closes and the host's pending action runs in onDrawerClosed; if the drawer
 * is already closed, it runs at once. MenuAdapter holds the switch states by item id, read from
 * preferences, the lock service and the device admin status. It re-reads them when setUp runs and
 * each time the drawer opens. setUp must come before refreshDrawer, because only setUp stores the
 * DrawerLayout.
 */
package org.taldelix.locker.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.pro.R;

import java.util.HashMap;
import java.util.Map;

import org.taldelix.locker.host.BaseActivity;
import org.taldelix.locker.lock.AppLockService;
import org.taldelix.locker.util.AppPreferences;
import org.taldelix.locker.util.AppUtils;

/**
 * The navigation drawer: screens, actions and setting switches. A tap goes to the host's
 * onMenuItemSelected; when that returns true the drawer closes, and once closed the host runs the
 * deferred item.
 */
public class NavigationFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Returning true makes the drawer close and the host's pending action run.
     */
    public interface NavigationListener {
        boolean onMenuItemSelected(int id);
    }

    /** id, title, icon, and whether the item shows a switch. */
    private static final int[][] ITEMS = {
            {1, R.string.fragment_title_apps, R.drawable.ic_launcher, 0},
            {12, R.string.txt_gallery_vault, R.drawable.icon_n_add, 0},
            {24, R.string.nav_intruder_photos, R.drawable.icon_n_selfie, 0},
            {28, R.string.txt_themes, R.drawable.bg_overlay, 0},
            {10, R.string.nav_schedule, R.drawable.icon_n_relock_screen_off, 0},
            {16, R.string.nav_kid_zone, R.drawable.ic_launcher, 0},
            {14, R.string.nav_kid_apps, R.drawable.icon_n_add, 0},
            {2, R.string.nav_change_passcode, R.drawable.icon_lock, 0},
            {0, R.string.nav_service, R.drawable.icon_lock, 1},
            {9, R.string.nav_app_lock, R.drawable.icon_lock, 1},
            {11, R.string.nav_lock_this_app, R.drawable.icon_lock, 1},
            {13, R.string.nav_pattern_stealth, R.drawable.icon_unlock, 1},
            {17, R.string.nav_relock_screen_off, R.drawable.icon_n_relock_screen_off, 1},
            {18, R.string.nav_start_boot, R.drawable.icon_n_accept, 1},
            {19, R.string.nav_device_admin, R.drawable.icon_lock, 1},
            {20, R.string.nav_auto_lock, R.drawable.icon_n_accept, 1},
            {23, R.string.nav_intruder_selfie, R.drawable.icon_n_selfie, 1},
            {22, R.string.nav_rate, R.drawable.ic_launcher, 0},
    };

    private MenuAdapter menuAdapter;
    private DrawerLayout drawerLayout;
    private NavigationListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement NavigationListener;
        // the adapter is created here so that it exists before onCreateView and setUp use it.
        listener = (NavigationListener) context;
        menuAdapter = new MenuAdapter(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.navigation_drawer, container, false);
        list.setAdapter(menuAdapter);
        list.setOnItemClickListener(this);
        return list;
    }

    /**
     * States are read once now and again every time the drawer opens, so the switches show changes
     * made elsewhere; the closed callback is what runs a deferred action after a tap.
     */
    public void setUp(int fragmentId, DrawerLayout drawer) {
        drawerLayout = drawer;
        menuAdapter.refresh();
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                menuAdapter.refresh();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                runPendingAction();
            }
        });
    }

    public MenuAdapter getMenuAdapter() {
        return menuAdapter;
    }

    /** Opens the drawer with the current states. */
    public void refreshDrawer() {
        menuAdapter.refresh();
        drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes ITEMS directly because the adapter shows ITEMS in order; for
        // example, the third row sends id 24.
        if (listener.onMenuItemSelected(ITEMS[position][0])) {
            // With the drawer open, the pending action waits for onDrawerClosed; with it closed,
            // that callback never fires, so the action runs here.
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                runPendingAction();
            }
        }
    }

    private void runPendingAction() {
        // Only a BaseActivity host has a pending action; with any other activity, or with none,
        // nothing runs.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).runPendingAction();
        }
    }

    /**
     * The drawer's rows; switches show the states set here.
     */
    public static class MenuAdapter extends BaseAdapter {
        private final Context context;
        /**
         * Maps an item id to its switch state; ids never put here read as off through isChecked.
         */
        private final Map<Integer, Boolean> checked = new HashMap<>();
        /**
         * Passed as a format argument to every title; titles without a placeholder ignore it.
         */
        private int intruderCount;

        MenuAdapter(Context context) {
            this.context = context;
        }

        /** Re-reads every state. */
        public void refresh() {
            // Each switch id gets a preference flag, except 0, which asks whether the lock service
            // is running, and 19, which asks whether device admin is active.
            AppPreferences prefs = AppPreferences.getInstance(context);
            checked.put(0, AppLockService.isRunning(context));
            checked.put(9, prefs.getBoolean("4xx18012018"));
            checked.put(11, prefs.getBoolean("6xx18012018"));
            checked.put(13, prefs.getBoolean("17xx18012018"));
            checked.put(17, prefs.getBoolean("30xx18012018"));
            checked.put(18, prefs.getBoolean("35xx18012018"));
            checked.put(19, AppUtils.isDeviceAdminActive(context));
            checked.put(20, prefs.getBoolean("36xx18012018"));
            checked.put(23, prefs.getBoolean("37xx18012018"));
            refreshIntruder();
        }

        /** Re-reads the count of intruder photos. */
        public void refreshIntruder() {
            // Defaults to 0 when the preference is unset; notifying redraws every title with the
            // new count.
            intruderCount = AppPreferences.getInstance(context).getInt("38xx18012018", 0);
            notifyDataSetChanged();
        }

        /**
         * The public setters change one switch without re-reading preferences, so the host can
         * show a change at once.
         */
        private void set(int id, boolean value) {
            checked.put(id, value);
            notifyDataSetChanged();
        }

        public boolean isChecked(int id) {
            // Boolean.TRUE.equals turns a missing entry into false instead of failing when
            // unboxing null.
            return Boolean.TRUE.equals(checked.get(id));
        }

        public void setServiceChecked(boolean value) {
            set(0, value);
        }

        public void setAppLockChecked(boolean value) {
            set(9, value);
        }

        public void setLockChecked(boolean value) {
            set(11, value);
        }

        public void setStealthChecked(boolean value) {
            set(13, value);
        }

        public void setRelockChecked(boolean value) {
            set(17, value);
        }

        public void setBootChecked(boolean value) {
            set(18, value);
        }

        public void setAdminChecked(boolean value) {
            set(19, value);
        }

        public void setAutoLockChecked(boolean value) {
            set(20, value);
        }

        public void setIntruderChecked(boolean value) {
            set(23, value);
        }

        @Override
        public int getCount() {
            return ITEMS.length;
        }

        @Override
        public Object getItem(int position) {
            return ITEMS[position];
        }

        @Override
        public long getItemId(int position) {
            // The row id is the item id, not the position.
            return ITEMS[position][0];
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Rows are recycled, so every field below is reset on each call, including the checked
            // state of rows whose switch is hidden.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.navigation_item, parent, false);
            }
            int[] item = ITEMS[position];
            ((ImageView) view.findViewById(R.id.navItemIcon)).setImageResource(item[2]);
            ((TextView) view.findViewById(R.id.navItemTitle)).setText(context.getString(item[1], intruderCount));
            Switch toggle = view.findViewById(R.id.navItemSwitch);
            toggle.setVisibility(item[3] == 1 ? View.VISIBLE : View.GONE);
            toggle.setChecked(isChecked(item[0]));
            return view;
        }
    }
}
