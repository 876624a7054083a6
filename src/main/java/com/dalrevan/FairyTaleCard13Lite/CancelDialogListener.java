package com.dalrevan.FairyTaleCard13Lite;

import android.content.DialogInterface;

/**
 * Cancelling the dialog resumes the game with pause state 2.
 */
class CancelDialogListener implements DialogInterface.OnCancelListener {
    final GameRenderer gameActivity;

    CancelDialogListener(final GameRenderer gameActivity) {
        super();
        this.gameActivity = gameActivity;
    }

    public void onCancel(DialogInterface dialog) {
        this.gameActivity.setPauseState(2);
    }
}
