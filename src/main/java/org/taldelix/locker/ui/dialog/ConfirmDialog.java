/*
 * Wraps an AlertDialog with yes and no buttons. show builds and shows a new dialog on each call,
 * and each button calls the listener with this wrapper. Instances come only from create.
 */
package org.taldelix.locker.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.aw.applock.fingerprint.app.locker.pro.R;

/**
 * A yes/no question with a title and a message.
 */
public class ConfirmDialog {
    public interface Listener {
        void onConfirm(ConfirmDialog dialog);

        void onCancel(ConfirmDialog dialog);
    }

    private final Context context;
    private final Listener listener;

    /**
     * Private, so create is the only way to build one.
     */
    private ConfirmDialog(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static ConfirmDialog create(Context context, Listener listener) {
        return new ConfirmDialog(context, listener);
    }

    /**
     * Closing with back or an outside tap calls neither callback, because no cancel listener is
     * set.
     */
    public void show(String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Passes this wrapper, not the AlertDialog, to the listener.
                        listener.onConfirm(ConfirmDialog.this);
                    }
                })
                .setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onCancel(ConfirmDialog.this);
                    }
                })
                .show();
    }
}
