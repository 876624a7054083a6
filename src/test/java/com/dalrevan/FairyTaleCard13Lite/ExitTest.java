package com.dalrevan.FairyTaleCard13Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 15: the back key's exit sequence, and pause and resume of the app, during a hand. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    private GameStart.Host host;

    @Test
    public void backKeyAndPauseDuringAHand() throws Exception {
        host = new GameStart.Host();
        playToAHand();
        GameRenderer renderer = host.renderer;

        // Paused, no frame runs; resumed, the hand goes on.
        host.activity.onPause();
        // Mode 0 is paused.
        assertEquals(0, renderer.mode);
        int drawn = CardHelper.frameTicks;
        // The condition never holds, so this only runs 20 steps.
        host.until(20, () -> false);
        // frameTicks has not moved, so no frame ran while paused.
        assertEquals(drawn, CardHelper.frameTicks);
        host.activity.onResume();
        // Mode 2 is running.
        assertEquals(2, renderer.mode);
        host.until(5, () -> false);
        assertTrue(CardHelper.frameTicks > drawn);
        assertInTheHand();

        // Back: the interstitial shows with the game paused, then the exit dialog; "no" resumes.
        AdManager ads = host.activity.adManager;
        InterstitialAd ad = ads.interstitial;
        int[] modeWhileShown = {-1};
        // Records the mode at the moment the ad shows, then calls super so the usual dismissal
        // handling still runs.
        ad.setFullScreenContentCallback(new InterstitialContentCallback(ads) {
            @Override
            public void onAdShowedFullScreenContent() {
                modeWhileShown[0] = renderer.mode;
                super.onAdShowedFullScreenContent();
            }
        });
        // Done once the shown interstitial has been replaced.
        AlertDialog dialog = back(() -> ads.interstitial != ad);
        // The game was already paused when the ad showed.
        assertEquals(0, modeWhileShown[0]);
        assertTrue(dialog.isShowing());
        assertEquals(0, renderer.mode);
        // The negative button is "no", which sets mode 2 again.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, renderer.mode);
        host.until(5, () -> false);
        assertInTheHand();

        // Back again once the next interstitial is loaded, "yes": the renderer stops and the
        // activity finishes.
        GameStart.Host.idleUntil(() -> ads.interstitial != null);
        InterstitialAd next = ads.interstitial;
        click(back(() -> ads.interstitial != next), DialogInterface.BUTTON_POSITIVE);
        // Mode 3 is stopped.
        assertEquals(3, renderer.mode);
        assertTrue(host.activity.isFinishing());
    }

    /** Presses back; runs the frame that asks for the interstitial, waits until it is done, then the dialog's frame. */
    private AlertDialog back(BooleanSupplier adDone) throws Exception {
        // This reaches onKeyDown, which starts the exit only in mode 2 with exitStep 0.
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // This frame asks for the interstitial.
        host.frame();
        GameStart.Host.idleUntil(adDone);
        // The dialog is built in the frame after the ad is done.
        host.frame();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Click handlers post to the main looper, which is idled to run them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertInTheHand() {
        assertEquals(12, GameRenderer.stage);
        assertEquals(7, GameRenderer.subScreen);
    }

    /** New story from the title menu, through the intro, the stakes and the lobby, to the first hand. */
    private void playToAHand() throws Exception {
        // Waits for the title menu before the first tap.
        host.until(300, () -> GameRenderer.stage == 10 && host.renderer.titleState == 20);
        host.tapUntil(55, 40, () -> GameRenderer.stage == 11);
        host.tapUntil(285, 283, () -> GameRenderer.subScreen == 1);
        host.tapUntil(300, 240, () -> GameRenderer.subScreen == 10);
        host.tapUntil(80, 250, () -> GameRenderer.stage == 12);
        host.until(1000, () -> GameRenderer.subScreen == 7 && GameRenderer.phase == 1);
        assertInTheHand();
    }
}
