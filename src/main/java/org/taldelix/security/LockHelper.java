package org.taldelix.security;

import android.app.Dialog;

/**
 * Holds the pending passcode check, the dialog that asks for it, until it is reset or cancelled.
 */
public class LockHelper {
    private Dialog pending;

    public void hold(Dialog dialog) {
        pending = dialog;
    }

    /** Forgets the pending check; its dialog stays as it is. */
    public void reset() {
        pending = null;
    }

    /** Dismisses the pending dialog, if any, and forgets it. */
    public void cancel() {
        if (pending != null && pending.isShowing()) {
            pending.dismiss();
        }
        pending = null;
    }
}
