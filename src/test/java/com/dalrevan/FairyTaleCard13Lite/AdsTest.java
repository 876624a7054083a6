package com.dalrevan.FairyTaleCard13Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.interstitial.InterstitialAd;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.GlCanvas;

/** Issue 16: banners, interstitial and the link item, through the ad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private GameStart.Host host;

    @Test
    public void linkItemBannersAndInterstitial() throws Exception {
        host = new GameStart.Host();
        GameRenderer renderer = host.renderer;
        AdManager ads = host.activity.adManager;
        // The banner is loaded once the logo is over and the title menu shows.
        assertTrue(host.until(300, () -> renderer.titleOverlayOpen && renderer.titleState == 20));
        // Loaded after the logo; the title menu keeps the banner hidden and the view unzoomed.
        assertEquals(2, ads.topBannerState);
        assertEquals(View.GONE, ads.topBanner.getVisibility());
        // 0 means touch y is not shifted, since no banner takes room.
        assertEquals(0, GlCanvas.scaledWidth);

        // The link item: its screen's confirm button opens connectTarget as a view intent (only
        // recorded here), its back button returns to the title menu.
        host.tapUntil(55, 280, () -> renderer.titleState == 60);
        // Taps are in logical coordinates; the started intent is only recorded, not run.
        host.tapUntil(72, 283, () -> shadowOf(host.activity).peekNextStartedActivity() != null);
        Intent link = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // Compared by value; the intent carries connectTarget as its data.
        assertEquals(GameRenderer.connectTarget, link.getDataString());
        assertTrue(host.until(20, () -> renderer.titleState == 60));
        host.tapUntil(405, 283, () -> renderer.titleOverlayOpen && renderer.titleState == 20);

        // A new story shows the banner and zooms the view to leave it room.
        host.tapUntil(55, 40, () -> GameRenderer.stage == 11);
        // Visibility changes are posted to the main looper, so it is idled until the banner shows.
        GameStart.Host.idleUntil(() -> ads.topBanner.getVisibility() == View.VISIBLE);
        // One frame has to run before scaledWidth picks up the banner height.
        host.frame();
        // The activity subtracts this from touch y.
        assertEquals(ads.topBannerHeight, GlCanvas.scaledWidth);

        // In a hand, the pause menu swaps the top banner for the rectangle, and back.
        host.tapUntil(285, 283, () -> GameRenderer.subScreen == 1);
        host.tapUntil(300, 240, () -> GameRenderer.subScreen == 10);
        host.tapUntil(80, 250, () -> GameRenderer.stage == 12);
        // Waits for the deal to finish and the hand to take input.
        assertTrue(host.until(1000, () -> GameRenderer.subScreen == 7 && GameRenderer.phase == 1));
        host.tapUntil(443, 25, () -> GameRenderer.subScreen == 8);
        GameStart.Host.idleUntil(() -> ads.rectBanner.getVisibility() == View.VISIBLE && ads.topBanner.getVisibility() == View.GONE);
        host.tapUntil(90, 82, () -> GameRenderer.subScreen == 7);
        GameStart.Host.idleUntil(() -> ads.rectBanner.getVisibility() == View.GONE && ads.topBanner.getVisibility() == View.VISIBLE);

        // The end of the hand (phase 20, where its scoring ends) loads the next interstitial.
        InterstitialAd before = ads.interstitial;
        // Jumps to the end of the hand instead of playing it.
        GameRenderer.phase = 20;
        assertTrue(host.until(300, () -> GameRenderer.stage == 11 && GameRenderer.subScreen == 11));
        GameStart.Host.idleUntil(() -> ads.interstitial != before && ads.interstitial != null);
    }

    @Test
    public void anInterstitialStuckLoadingHoldsTheBannersBackTenSecondsAtMost() throws Exception {
        host = new GameStart.Host();
        AdManager ads = host.activity.adManager;
        assertTrue(host.until(300, () -> host.renderer.titleState == 20));
        // State 1 is loading; leaving it set holds the banners back.
        ads.interstitialState = 1; // its callback never comes
        ads.topBannerState = 0;
        ads.rectBannerState = 0;
        AdManager.bannerLoading = true;
        new BannerLoadThread(ads).start();
        ads.startBannerLoad();
        // Waits up to 300 x 50 ms, 15 s, past the ten-second hold, idling the main looper each
        // time so posted callbacks run.
        for (int i = 0; i < 300 && (ads.topBannerState != 2 || ads.rectBannerState != 2 || AdManager.bannerLoading); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, ads.topBannerState);
        assertEquals(2, ads.rectBannerState);
        assertTrue("the top banner's load is done", !AdManager.bannerLoading);
    }
}
