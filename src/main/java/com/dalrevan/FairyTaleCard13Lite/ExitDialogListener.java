package com.dalrevan.FairyTaleCard13Lite;

import android.content.DialogInterface;

/**
 * Sound resources are released before the state change and finish, so nothing plays after exit.
 */
class ExitDialogListener implements DialogInterface.OnClickListener {
    final GameRenderer gameActivity;

    ExitDialogListener(final GameRenderer gameActivity) {
        super();
        this.gameActivity = gameActivity;
    }

    public void onClick(DialogInterface dialog, int which) {
        GameRenderer.soundBank.release();
        this.gameActivity.setPauseState(3);
        this.gameActivity.activity.finish();
    }
}
