/*
 * Edits two times of day, stored as minutes since midnight under the schedule start and end keys
 * and shown in two 24-hour TimePickers. Save turns each picker back into minutes, stores both and
 * leaves the screen; leaving without Save stores nothing. A data change also leaves.
 */
package org.taldelix.locker.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.aw.applock.fingerprint.app.locker.pro.R;

import org.taldelix.locker.lock.AppLockService;
import org.taldelix.locker.util.AppPreferences;

/**
 * Sets the schedule's start and end time; Save stores them and goes back.
 */
public class ScheduleSettingFragment extends BaseMediaFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.schedule_setting_layout, container, false);
        final AppPreferences prefs = AppPreferences.getInstance(getActivity());
        final TimePicker start = picker(root, R.id.timeScheduleStart, prefs.getInt(AppLockService.KEY_SCHEDULE_START, 0));
        final TimePicker end = picker(root, R.id.timeScheduleEnd, prefs.getInt(AppLockService.KEY_SCHEDULE_END, 0));
        root.findViewById(R.id.btnSaveSchedule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hours times 60 plus minutes: 22:30 is stored as 1350.
                prefs.put(AppLockService.KEY_SCHEDULE_START, start.getHour() * 60 + start.getMinute());
                prefs.put(AppLockService.KEY_SCHEDULE_END, end.getHour() * 60 + end.getMinute());
                goBack();
            }
        });
        return root;
    }

    private static TimePicker picker(View root, int id, int minutes) {
        TimePicker picker = root.findViewById(id);
        picker.setIs24HourView(true);
        // Splits the minutes back into hour and minute, so 1350 shows 22:30; an unset key gives 0,
        // midnight.
        picker.setHour(minutes / 60);
        picker.setMinute(minutes % 60);
        return picker;
    }

    @Override
    public void onDataChanged() {
        goBack();
    }
}
