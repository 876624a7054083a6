package com.dalrevan.FairyTaleCard13Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.GlCanvas;

/** Issue 16: banners, interstitial and the link item, through the ad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private GameStart.Host host;

    @Before
    public void freshProcess() {
        // The ad guards are per process; a test before this one may have left one set.
        AdManager.bannerLoading = false;
        AdManager.bannerRequestPending = false;
        AdManager.interstitialLoading = false;
    }

    @Test
    public void linkItemBannersAndInterstitial() throws Exception {
        host = new GameStart.Host();
        GameRenderer renderer = host.renderer;
        AdManager ads = host.activity.adManager;
        assertTrue(host.until(300, () -> renderer.gameOver3 && renderer.gameState2 == 20));
        // Loaded after the logo; the title menu keeps the banner hidden and the view unzoomed.
        assertEquals(2, ads.topBannerState);
        assertEquals(View.GONE, ads.topBanner.getVisibility());
        assertEquals(0, GlCanvas.scaledWidth);

        // The link item: its screen's confirm button opens connectTarget as a view intent (only
        // recorded here), its back button returns to the title menu.
        tapUntil(55, 280, () -> renderer.gameState2 == 60);
        tapUntil(72, 283, () -> shadowOf(host.activity).peekNextStartedActivity() != null);
        Intent link = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(GameRenderer.connectTarget, link.getDataString());
        assertTrue(host.until(20, () -> renderer.gameState2 == 60));
        tapUntil(405, 283, () -> renderer.gameOver3 && renderer.gameState2 == 20);

        // A new story shows the banner and zooms the view to leave it room.
        tapUntil(55, 40, () -> GameRenderer.stage == 11);
        idleUntil(() -> ads.topBanner.getVisibility() == View.VISIBLE);
        host.frame();
        assertEquals(ads.topBannerHeight, GlCanvas.scaledWidth);

        // In a hand, the pause menu swaps the top banner for the rectangle, and back.
        tapUntil(285, 283, () -> GameRenderer.phase2 == 1);
        tapUntil(300, 240, () -> GameRenderer.phase2 == 10);
        tapUntil(80, 250, () -> GameRenderer.stage == 12);
        assertTrue(host.until(1000, () -> GameRenderer.phase2 == 7 && GameRenderer.phase == 1));
        tapUntil(443, 25, () -> GameRenderer.phase2 == 8);
        idleUntil(() -> ads.rectBanner.getVisibility() == View.VISIBLE && ads.topBanner.getVisibility() == View.GONE);
        tapUntil(90, 82, () -> GameRenderer.phase2 == 7);
        idleUntil(() -> ads.rectBanner.getVisibility() == View.GONE && ads.topBanner.getVisibility() == View.VISIBLE);

        // The end of the hand (phase 20, where its scoring ends) loads the next interstitial.
        InterstitialAd before = ads.interstitial;
        GameRenderer.phase = 20;
        assertTrue(host.until(300, () -> GameRenderer.stage == 11 && GameRenderer.phase2 == 11));
        idleUntil(() -> ads.interstitial != before && ads.interstitial != null);
    }

    private void tapUntil(int x, int y, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            // A press less than 150 ms after the last one, as the frames before it see the time,
            // counts as a double tap; frames here are fast.
            Thread.sleep(160);
            host.frame();
            host.tap(x, y);
            host.until(300, done);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The ad calls reach the UI thread from threads of their own. */
    private static void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
