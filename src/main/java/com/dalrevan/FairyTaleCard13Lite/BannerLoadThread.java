/*
 * Loads the top banner. It waits on a background thread for the SDK and for any interstitial or
 * rect-banner load to finish, or for 10 s, then posts the ad request to the UI thread. The request
 * is skipped while a top-banner load is already running. After loading starts, the banner is
 * hidden again unless topBannerVisible is set.
 */
package com.dalrevan.FairyTaleCard13Lite;

import com.google.android.gms.ads.AdRequest;

class BannerLoadThread extends Thread {
    final AdManager manager;

    BannerLoadThread(final AdManager manager) {
        super();
        this.manager = manager;
    }

    public void run() {
        super.run();
        long startTime = System.currentTimeMillis();
        // Wait while other ad requests are loading or the SDK is still initializing (up to 10 s).
        while((this.manager.interstitialState == 1 || this.manager.rectBannerState == 1
                || this.manager.sdkInitState < 2) && System.currentTimeMillis() - startTime < 10000) {
        }

        // The listener is attached from this background thread, only once and only when ads are
        // enabled.
        if((this.manager.adsEnabled) && !this.manager.topListenerSet && !(this.manager.topBanner == null)) {
            this.manager.topListenerSet = true;
            this.manager.topBanner.setAdListener(new BannerAdListener(this.manager));
        }

        this.manager.activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if(BannerLoadThread.this.manager.topBanner != null) {
                        if(BannerLoadThread.this.manager.topBannerState != 1) {
                            BannerLoadThread.this.manager.topBannerState = 1;
                                AdRequest.Builder builder = new AdRequest.Builder();
                                AdRequest adRequest = builder.build();
                                BannerLoadThread.this.manager.topBanner.loadAd(adRequest);
                                if (!BannerLoadThread.this.manager.topBannerVisible) {
                                    AdManager.hideTopBanner(BannerLoadThread.this.manager);
                                }
                        }
                    }
                }
                catch(Exception ignored) {
                }

                // Cleared after every attempt, whether skipped, started or failed, so a later load
                // is not blocked.
                AdManager.bannerLoading = false;
            }
        });
    }
}
