package com.dalrevan.FairyTaleCard13Lite;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

class AdLoadListener extends AdListener {
    final AdManager owner;

    AdLoadListener(AdManager owner) {
        this.owner = owner;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        // Ad load attempt failed.
        Log.d("GameAds", "admob medium:" + error.toString());
        // State 3 marks a failed load. The listener sets state 2 on success.
        owner.rectBannerState = 3;
    }

    @Override
    public void onAdLoaded() {
        // Ad loaded successfully.
        owner.rectBannerState = 2;
        Log.d("GameAds", "admob medium loaded");

        // Show the ad right away if it is meant to be visible.
        if (owner.rectBannerVisible) {
            AdManager.showRectBanner(owner);
        }
    }
}
