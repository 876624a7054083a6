/*
 * Reacts to full-screen interstitial events for one AdManager. On dismissal it sets the renderer's
 * pause state to 2, zeroes its centerY and loads the next ad. On show or failed show it drops the
 * reference so showInterstitial does not reuse the same ad; a failed show also sets the state to
 * 3.
 */
package com.dalrevan.FairyTaleCard13Lite;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

class InterstitialContentCallback extends FullScreenContentCallback {
    final AdManager manager;

    InterstitialContentCallback(final AdManager manager) {
        super();
        this.manager = manager;
    }

    public void onAdDismissedFullScreenContent() {
        Log.d("GameAds", "The ad was dismissed.");
        GameRenderer renderer = this.manager.game;
        if(renderer != null) {
            renderer.setPauseState(2);
            this.manager.game.centerY = 0;
        }

        this.manager.loadInterstitial();
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
        Log.d("GameAds", "The ad failed to show.");
        this.manager.interstitial = null;
        this.manager.interstitialState = 3;
    }

    public void onAdShowedFullScreenContent() {
        this.manager.interstitial = null;
        Log.d("GameAds", "The ad was shown.");
    }
}
