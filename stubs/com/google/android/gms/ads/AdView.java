// Stand-in for the ad SDK (not served by any registry here): only the members the game calls.
package com.google.android.gms.ads;

import android.content.Context;

/** A banner view that shows nothing; every load reports loaded. */
public class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize size) {
    }

    /**
     * Loaded at once; the SDK loads asynchronously.
     */
    public void loadAd(AdRequest request) {
        if (listener != null) {
            listener.onAdLoaded();
        }
    }
}
