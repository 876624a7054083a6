/*
 * Hosts the game in a GL view that draws only on request or when its surface changes, with the ad
 * manager placed over the same root layout. Touches are mapped to logical coordinates for the
 * renderer's shared input, which also keeps the drag state; back starts the renderer's exit
 * sequence, and pause, resume and destroy are forwarded to it.
 */
package com.dalrevan.FairyTaleCard13Lite;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.util.GameEngine;
import app.util.GlCanvas;

/**
 * The game's activity: builds the renderer and its GL view, feeds touches to the game's input in
 * logical coordinates, and hands pause, resume and the back key to the renderer.
 */
public class FairyTaleCard13Lite extends Activity {
    static FairyTaleCard13Lite instance;
    static AudioManager audioManager;
    AdManager adManager;
    public GLSurfaceView glView;
    GameRenderer renderer;
    int displayWidth;
    int displayHeight;
    int touchDownX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        adManager = new AdManager();
        renderer = new GameRenderer(this);
        glView = new GLSurfaceView(this);
        glView.setRenderer(renderer);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Y is shifted by GlCanvas.scaledWidth before both axes are scaled: with
                        // offset 0 and scale 1, a touch at (120, 80) goes in as (120, 80).
                        GameRenderer.inputState.checkZones((int) (event.getX() * GlCanvas.screenScaleX),
                                (int) ((event.getY() - GlCanvas.scaledWidth) * GlCanvas.screenScaleY));
                        // The drag state the character select and the volume slider read: touch
                        // x, its state (0 while touching, 1 once let go) and the x moved since down.
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            // Only a down moves the anchor, so a down at touchX 100 followed by a
                            // move to 130 gives dragDeltaX 30.
                            touchDownX = GameEngine.touchX;
                        }
                        renderer.dragX = GameEngine.touchX;
                        renderer.dragDeltaX = GameEngine.touchX - touchDownX;
                        renderer.touchReleased = 0;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Up and cancel both release every held slot, so a cancelled gesture
                        // leaves no button held.
                        renderer.touchReleased = 1;
                        GameRenderer.inputState.releaseAllSlots();
                        break;
                }
                // Consuming the down is what keeps this gesture's moves and its up coming to this
                // listener.
                return true;
            }
        });
        RelativeLayout root = new RelativeLayout(this);
        root.addView(glView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        adManager.initialize(renderer, this, root, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so the activity never closes through the default handling;
        // outside mode 2, or with an exit step already set, the key does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Starts the exit sequence: the interstitial, then the exit dialog.
            if (renderer.mode == 2 && renderer.exitStep == 0) {
                renderer.exitStep = 10;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        renderer.pauseGame();
    }

    @Override
    protected void onResume() {
        super.onResume();
        renderer.resume();
    }

    @Override
    protected void onDestroy() {
        // The renderer is stopped before the activity's own teardown.
        renderer.stopGame();
        super.onDestroy();
    }
}
