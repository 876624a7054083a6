/*
 * Exits the game: it releases the shared sound bank, sets the renderer's pause state to 3, then
 * finishes the activity, in that order.
 */
package com.dalrevan.FairyTaleCard13Lite;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {
    final GameRenderer renderer;

    ExitDialogListener(final GameRenderer renderer) {
        super();
        this.renderer = renderer;
    }

    public void onClick(DialogInterface dialog, int which) {
        GameRenderer.soundBank.release();
        this.renderer.setPauseState(3);
        this.renderer.activity.finish();
    }
}
