package org.taldelix.locker.ui.dialogs;

import android.content.Context;

import com.aw.applock.fingerprint.app.locker.pro.R;

/**
 * Asks whether to leave the app: positive stays, negative leaves.
 */
public abstract class ExitConfirmDialog extends ActionDialog {
    public ExitConfirmDialog(Context context) {
        super(context, R.string.exit_title, R.string.exit_message, R.string.exit_stay, R.string.exit_leave);
    }
}
