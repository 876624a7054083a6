package com.dalrevan.FairyTaleCard13Lite;

import android.content.DialogInterface;

/**
 * When a dialog is cancelled, for example with the back button, this sets the renderer's pause
 * state to 2.
 */
class CancelDialogListener implements DialogInterface.OnCancelListener {
    final GameRenderer renderer;

    CancelDialogListener(final GameRenderer renderer) {
        super();
        this.renderer = renderer;
    }

    public void onCancel(DialogInterface dialog) {
        this.renderer.setPauseState(2);
    }
}
