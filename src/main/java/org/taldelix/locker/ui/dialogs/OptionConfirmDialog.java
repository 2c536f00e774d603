package org.taldelix.locker.ui.dialogs;

import android.app.Dialog;
import android.content.Context;

import com.aw.applock.fingerprint.app.locker.pro.R;

/**
 * Explains auto lock before it is turned on; only the positive answer reaches the caller.
 */
public abstract class OptionConfirmDialog extends ActionDialog {
    public OptionConfirmDialog(Context context) {
        super(context, R.string.auto_lock_title, R.string.auto_lock_message, R.string.upper_ok, R.string.cancel);
    }

    @Override
    public void onNegative(Dialog dialog) {
        dialog.dismiss();
    }
}
