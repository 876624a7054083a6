/*
 * Handles a dialog button click, whatever the button, by setting the renderer's pause state to 2,
 * the same state the cancel listener sets.
 */
package com.dalrevan.FairyTaleCard13Lite;

import android.content.DialogInterface;

class ClickDismissListener implements DialogInterface.OnClickListener {
    final GameRenderer renderer;

    ClickDismissListener(final GameRenderer renderer) {
        super();
        this.renderer = renderer;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.renderer.setPauseState(2);
    }
}
