/*
 * Wraps one AlertDialog, built once in the constructor, whose title, message and two button texts
 * come from string resources. Subclasses pick the texts through the protected constructor and
 * decide what each button does. A tap on either button calls onPositive or onNegative with the
 * wrapped dialog, and show displays it.
 */
package org.taldelix.locker.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.aw.applock.fingerprint.app.locker.pro.R;

/**
 * Asks the user to rate the app; the caller decides what each answer does.
 */
public abstract class ActionDialog {
    private final AlertDialog dialog;

    public ActionDialog(Context context) {
        this(context, R.string.action_title, R.string.action_message, R.string.action_rate, R.string.action_later);
    }

    protected ActionDialog(Context context, int title, int message, int positive, int negative) {
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The callback gets the wrapped dialog field rather than the listener's
                        // DialogInterface; the field is set once create returns, before any tap
                        // can happen.
                        onPositive(dialog);
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        onNegative(dialog);
                    }
                })
                .create();
    }

    public abstract void onPositive(Dialog dialog);

    public abstract void onNegative(Dialog dialog);

    public void show() {
        dialog.show();
    }
}
