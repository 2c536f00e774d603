/*
 * Shows the schedule's on switch and its stored time window, and offers two buttons that move to
 * other screens through the host. The switch writes its state to preferences on every change and,
 * when turned on, asks the host to log it. The window text is read once, when the view is made.
 */
package org.taldelix.locker.ui.fragments.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.pro.R;

import org.taldelix.locker.lock.AppLockService;
import org.taldelix.locker.ui.fragments.BaseMediaFragment;
import org.taldelix.locker.util.AppPreferences;

/**
 * Schedule lock: turns the schedule on or off, shows its window and leads to its apps and time.
 */
public class ScheduleLockFragment extends BaseMediaFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.schedule_lock_layout, container, false);
        final AppPreferences prefs = AppPreferences.getInstance(getActivity());
        // Stored values are minutes since midnight, split into hours and minutes for the text:
        // 1350 gives 22 and 30.
        int start = prefs.getInt(AppLockService.KEY_SCHEDULE_START, 0);
        int end = prefs.getInt(AppLockService.KEY_SCHEDULE_END, 0);
        ((TextView) root.findViewById(R.id.txtScheduleWindow)).setText(
                getString(R.string.schedule_window, start / 60, start % 60, end / 60, end % 60));
        Switch toggle = root.findViewById(R.id.swSchedule);
        // The stored state is set before the listener is attached, so this initial setChecked
        // writes nothing and logs nothing.
        toggle.setChecked(prefs.getBoolean(AppLockService.KEY_SCHEDULE_ON));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                prefs.put(AppLockService.KEY_SCHEDULE_ON, on);
                // When getMainActivity returns null, the state is still saved but no log call is
                // made.
                if (on && getMainActivity() != null) {
                    getMainActivity().logScheduleActive();
                }
            }
        });
        root.findViewById(R.id.btnScheduleApps).setOnClickListener(navigation(3));
        root.findViewById(R.id.btnScheduleTime).setOnClickListener(navigation(8));
        return root;
    }

    /**
     * Each listener looks up the host at tap time, not when the listener is built.
     */
    private View.OnClickListener navigation(final int id) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getMainActivity() != null) {
                    getMainActivity().navigateToFragment(id, null);
                }
            }
        };
    }

    @Override
    public void onDataChanged() {
        goBack();
    }
}
