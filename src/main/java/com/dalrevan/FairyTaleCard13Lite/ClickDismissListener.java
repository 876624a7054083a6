package com.dalrevan.FairyTaleCard13Lite;

import android.content.DialogInterface;

/**
 * Any button resumes the game with pause state 2.
 */
class ClickDismissListener implements DialogInterface.OnClickListener {
    final GameRenderer gameActivity;

    ClickDismissListener(final GameRenderer gameActivity) {
        super();
        this.gameActivity = gameActivity;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.gameActivity.setPauseState(2);
    }
}
