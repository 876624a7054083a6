/*
 * Listens for top-banner load results. A failure is stored as state 3. A successful load is stored
 * as state 2, and the banner is made visible and measured again only if the game currently wants
 * it shown.
 */
package com.dalrevan.FairyTaleCard13Lite;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

class BannerAdListener extends AdListener {
    final AdManager manager;

    BannerAdListener(final AdManager manager) {
        super();
        this.manager = manager;
    }

    public void onAdFailedToLoad(LoadAdError error) {
        Log.d("GameAds", "admob banner:" + error.toString());
        this.manager.topBannerState = 3;
    }

    public void onAdLoaded() {
        this.manager.topBannerState = 2;
        Log.d("GameAds", "admob banner loaded");
        if(this.manager.topBannerVisible) {
            this.manager.topBanner.setVisibility(View.VISIBLE);
            this.manager.topBannerHeight = this.manager.getBannerHeight();
        }
    }
}
