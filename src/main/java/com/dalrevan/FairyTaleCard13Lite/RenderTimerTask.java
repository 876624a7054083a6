/*
 * Timer task that requests one GL frame per tick, but only while the game is not paused, the
 * renderer's mode is 2, and both the activity and its GL view exist.
 */
package com.dalrevan.FairyTaleCard13Lite;

import java.util.TimerTask;

class RenderTimerTask extends TimerTask {
    final GameRenderer renderer;

    RenderTimerTask(final GameRenderer renderer) {
        super();
        this.renderer = renderer;
    }

    public void run() {
        if(GameRenderer.paused) {
            return;
        }

        if(this.renderer.mode != 2) {
            return;
        }

        if(this.renderer.activity == null) {
            return;
        }

        if(this.renderer.activity.glView == null) {
            return;
        }

        this.renderer.activity.glView.requestRender();
    }
}
