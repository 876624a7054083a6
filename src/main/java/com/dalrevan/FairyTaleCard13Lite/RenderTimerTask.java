package com.dalrevan.FairyTaleCard13Lite;

import java.util.TimerTask;

/**
 * Requests a frame only in mode 2 while not paused; every other case skips the tick without
 * rendering.
 */
class RenderTimerTask extends TimerTask {
    final GameRenderer gameActivity;

    RenderTimerTask(final GameRenderer gameActivity) {
        super();
        this.gameActivity = gameActivity;
    }

    public void run() {
        if(GameRenderer.paused) {
            return;
        }

        if(this.gameActivity.mode != 2) {
            return;
        }

        if(this.gameActivity.activity == null) {
            return;
        }

        if(this.gameActivity.activity.glView == null) {
            return;
        }

        this.gameActivity.activity.glView.requestRender();
    }
}
