/*
 * Robolectric tests of the passcode that guards this app. A first start with no passcode asks for
 * one in a Set passcode dialog. Later starts show the lock screen until the right passcode is
 * entered. The drawer can change the passcode or turn the lock of this app off, and that choice
 * lasts across restarts. Each test resets the lock service and installs the device apps; some
 * store a passcode straight into the preferences to skip setup.
 */
package org.taldelix.locker.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import com.aw.applock.fingerprint.app.locker.pro.R;

import org.taldelix.locker.ui.MainActivity;
import org.taldelix.locker.ui.MainStartTest;
import org.taldelix.locker.util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class PasscodeLockTest {

    @Before
    public void setUp() throws Exception {
        MainStartTest.resetLockService();
        MainStartTest.installDeviceApps();
    }

    @Test
    public void passcodeIsSetThenAskedAtStartAndUnlocks() {
        MainStartTest.startMain();
        // With no passcode stored, the first start shows the set dialog and no lock screen.
        AlertDialog dialog = setPasscodeDialog();
        assertNull(MainStartTest.lockScreen());
        // Different entries are refused and the dialog stays.
        type(dialog, "1234", "4321");
        assertTrue(dialog.isShowing());
        // A mismatch stores nothing, so the key stays absent and reads as null.
        assertNull(passcode());
        type(dialog, "1234", "1234");
        assertFalse(dialog.isShowing());
        assertEquals("1234", passcode());

        // A second start finds the stored passcode, so it locks instead of asking for a new one.
        ActivityController<MainActivity> controller = MainStartTest.startMain();
        assertNull(setPasscodeDialog());
        View lock = MainStartTest.lockScreen();
        assertNotNull(lock);
        MainStartTest.enterPasscode(lock, "1111");
        // A wrong entry shows the error and clears the field, and the lock screen stays up.
        assertEquals("Wrong passcode", ((TextView) lock.findViewById(R.id.txtLockError)).getText().toString());
        assertEquals("", ((EditText) lock.findViewById(R.id.edtLockPasscode)).getText().toString());
        assertNotNull(MainStartTest.lockScreen());
        MainStartTest.enterPasscode(lock, "1234");
        assertNull(MainStartTest.lockScreen());
        // The right entry stores the unlock time, which places isRecentlyUnlocked inside its 30
        // second window.
        assertTrue(AppPreferences.getInstance(controller.get()).isRecentlyUnlocked());
        // Resumes right after the unlock do not lock again.
        controller.pause().resume().pause().resume();
        // These resumes fall inside that window, so no lock screen appears.
        assertNull(MainStartTest.lockScreen());
    }

    @Test
    public void lockOfThisAppTurnedOffInTheDrawerStaysOffAfterRestart() throws Exception {
        // put applies at once in memory, so the start that follows already sees the passcode.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).put(AppPreferences.KEY_PASSCODE, "1234");
        // The first start turns the lock of this app on; from the second it asks.
        MainStartTest.startMain();
        MainActivity activity = MainStartTest.startMain().get();
        MainStartTest.enterPasscode(MainStartTest.lockScreen(), "1234");
        // Item 11 turns the lock of this app off, after which 6xx18012018 reads false;
        // AppUtils.initialize reads that flag to enable LockService.
        MainStartTest.selectDrawerItem(activity, 11);
        assertFalse(AppPreferences.getInstance(activity).getBoolean("6xx18012018"));

        // With the lock service state reset, the stored flag alone decides, so the restart shows
        // no lock screen.
        MainStartTest.resetLockService();
        MainStartTest.startMain();
        assertNull(MainStartTest.lockScreen());
    }

    @Test
    public void changePasscodeRefusesAnEmptyEntry() {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).put(AppPreferences.KEY_PASSCODE, "1234");
        MainActivity activity = MainStartTest.startMain().get();
        // Item 2 opens the same Set passcode dialog even though a passcode is already stored.
        MainStartTest.selectDrawerItem(activity, 2);
        AlertDialog dialog = setPasscodeDialog();
        // Two empty entries match each other but are still refused.
        type(dialog, "", "");
        assertTrue(dialog.isShowing());
        type(dialog, "5678", "5678");
        assertEquals("5678", passcode());
    }

    private static AlertDialog setPasscodeDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only a dialog that is still showing and has this title counts; contentEquals
            // compares the CharSequence title character by character.
            if (dialog.isShowing() && "Set passcode".contentEquals(shadowOf(dialog).getTitle())) {
                return (AlertDialog) dialog;
            }
        }
        // Returning null lets callers assert that no such dialog is open.
        return null;
    }

    private static String passcode() {
        return AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getString(AppPreferences.KEY_PASSCODE);
    }

    private static void type(AlertDialog dialog, String first, String second) {
        List<EditText> fields = new ArrayList<>();
        // The first EditText is taken as the entry and the second as the confirmation, in the
        // order findEditTexts collects them from the dialog's views.
        MainStartTest.findEditTexts(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText(first);
        fields.get(1).setText(second);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
