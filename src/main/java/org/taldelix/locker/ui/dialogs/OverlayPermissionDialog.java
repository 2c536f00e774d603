package org.taldelix.locker.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.aw.applock.fingerprint.app.locker.pro.R;

/**
 * Asks for the overlay permission, or for usage access when usageAccess is true. The callback gets
 * whether the system has runtime overlay permission (API 23 and later).
 */
public abstract class OverlayPermissionDialog {
    private final AlertDialog dialog;

    public OverlayPermissionDialog(Context context, boolean usageAccess) {
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.overlay_title)
                .setMessage(usageAccess ? R.string.usage_access_message : R.string.overlay_message)
                .setPositiveButton(R.string.txt_go_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        onConfirm(dialog, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public abstract void onConfirm(Dialog dialog, boolean isMarshMellow);

    public void show() {
        dialog.show();
    }
}
