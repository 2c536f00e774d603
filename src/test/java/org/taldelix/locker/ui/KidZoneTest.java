/*
 * A Robolectric test of the kid zone from choosing apps to leaving with the passcode. The drawer
 * item with id 14 lists the installed apps, and tapping Notes and Calculator must store exactly
 * their two package names in a string set. Item 16 must finish MainActivity and start KidActivity,
 * which is then built from that same intent and must list only the two chosen apps and launch one
 * by package. Back presses open an "Enter passcode" dialog; leave answers it, and only the stored
 * passcode finishes KidActivity and starts MainActivity again.
 */
package org.taldelix.locker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.aw.applock.fingerprint.app.locker.pro.R;

import org.taldelix.locker.ui.activities.kidzone.KidActivity;
import org.taldelix.locker.util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class KidZoneTest {

    @Test
    public void chosenAppsAloneShowAndTheZoneIsLeftWithThePasscode() throws Exception {
        MainStartTest.prepareDevice();
        // Overlay permission is reported as granted, so the activities go on without stopping to
        // ask for it.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = MainStartTest.startMain().get();
        MainStartTest.selectDrawerItem(main, 14);
        // The app list loads in the background, so the test waits for a row before tapping.
        MainStartTest.waitUntil(() -> MainStartTest.findRow(main.findViewById(R.id.container), "Notes") != null);
        MainStartTest.findRow(main.findViewById(R.id.container), "Notes").performClick();
        MainStartTest.findRow(main.findViewById(R.id.container), "Calculator").performClick();
        assertEquals(Set.of("com.example.notes", "com.android.calculator2"), AppPreferences.getStringSet(main, "com.aw.locker.kidzone"));

        MainStartTest.selectDrawerItem(main, 16);
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(KidActivity.class.getName(), next.getComponent().getClassName());
        // Builds KidActivity from the very intent MainActivity sent, so any extras it carries
        // reach the new activity.
        KidActivity kid = Robolectric.buildActivity(KidActivity.class, next).setup().get();
        GridView grid = kid.findViewById(R.id.gridKidApps);
        List<String> names = new ArrayList<>();
        MainStartTest.collectTexts(grid, names);
        assertEquals(Set.of("Notes", "Calculator"), Set.copyOf(names));
        // The size check rules out duplicates, which the set comparison above cannot see, and
        // keeps Settings out.
        assertEquals(2, names.size());
        int notes = names.indexOf("Notes");
        // Clicks the child at the same index as the name, since collectTexts reads the grid in
        // child order.
        grid.performItemClick(grid.getChildAt(notes), notes, notes);
        assertEquals("com.example.notes", shadowOf(kid).getNextStartedActivity().getPackage());

        leave(kid, "1111");
        // A wrong passcode leaves the activity running.
        assertFalse(kid.isFinishing());
        leave(kid, "1234");
        assertTrue(kid.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(kid).getNextStartedActivity().getComponent().getClassName());
    }

    private static void leave(KidActivity kid, String passcode) {
        kid.onBackPressed();
        List<EditText> fields = new ArrayList<>();
        // Takes the first EditText found in the dialog's window in depth-first order, which the
        // dialog is expected to hold.
        MainStartTest.findEditTexts(MainStartTest.shownDialog("Enter passcode").getWindow().getDecorView(), fields);
        fields.get(0).setText(passcode);
        MainStartTest.press("Enter passcode", DialogInterface.BUTTON_POSITIVE);
    }
}
