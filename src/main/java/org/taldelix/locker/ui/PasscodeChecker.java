/*
 * Stores one passcode in AppPreferences under KEY_PASSCODE and compares entries against it.
 * checkPasscode returns false when AppUtils.isLockRequired is true; otherwise it shows a
 * non-cancelable set-passcode dialog, hands it to the helper and returns true. In the dialog the
 * OK button saves the passcode only when the first entry is non-empty and both entries match.
 * isPasscode is the check that LockService and KidActivity call.
 */
package org.taldelix.locker.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aw.applock.fingerprint.app.locker.pro.R;

import org.taldelix.locker.util.AppPreferences;
import org.taldelix.locker.util.AppUtils;
import org.taldelix.security.LockHelper;

/**
 * Sets and checks the app's passcode.
 */
public class PasscodeChecker {

    /**
     * True when no passcode is set yet: the set-passcode dialog is then shown and held by the
     * helper. False when one is set.
     */
    public static boolean checkPasscode(Context context, LockHelper helper) {
        if (AppUtils.isLockRequired(context)) {
            return false;
        }
        // Not cancelable, so back or an outside tap cannot close it here.
        Dialog dialog = createDialog(context, false);
        helper.hold(dialog);
        dialog.show();
        return true;
    }

    public static Dialog createDialog(Context context) {
        return createDialog(context, true);
    }

    /**
     * The set-passcode dialog: the passcode is entered twice; an empty or a different second entry
     * is refused with a message and the dialog stays.
     */
    public static Dialog createDialog(final Context context, boolean cancelable) {
        final EditText first = passcodeField(context, R.string.passcode_enter);
        final EditText second = passcodeField(context, R.string.passcode_confirm);
        LinearLayout fields = new LinearLayout(context);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(first);
        fields.addView(second);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.passcode_set_title)
                .setView(fields)
                .setPositiveButton(R.string.upper_ok, null)
                .setCancelable(cancelable)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String passcode = first.getText().toString();
                        int message;
                        // The empty check comes first, so two empty fields give the empty message
                        // rather than a save.
                        if (passcode.isEmpty()) {
                            message = R.string.passcode_empty;
                        } else if (!passcode.equals(second.getText().toString())) {
                            message = R.string.passcode_mismatch;
                        } else {
                            // Overwrites any passcode stored before.
                            AppPreferences.getInstance(context).put(AppPreferences.KEY_PASSCODE, passcode);
                            message = R.string.passcode_saved;
                            dialog.dismiss();
                        }
                        // A toast is shown in each of the three cases.
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        return dialog;
    }

    static EditText passcodeField(Context context, int hint) {
        EditText field = new EditText(context);
        field.setHint(hint);
        // Numeric keypad with masked digits.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        return field;
    }

    public static boolean isPasscode(Context context, String entered) {
        String passcode = AppPreferences.getInstance(context).getString(AppPreferences.KEY_PASSCODE);
        // With no stored passcode no entry matches.
        return passcode != null && passcode.equals(entered);
    }
}
