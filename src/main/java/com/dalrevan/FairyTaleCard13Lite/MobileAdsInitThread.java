/*
 * Starts the Google Mobile Ads SDK on a background thread and reports progress through the
 * manager's sdkInitState, which the load threads poll. The SDK's completion callback sets it to 2.
 * An exception sets it to 3 and clears initStarted, which also ends any waiting load loop at once.
 */
package com.dalrevan.FairyTaleCard13Lite;

import android.util.Log;
import android.webkit.WebSettings;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

class MobileAdsInitThread extends Thread {
    final AdManager manager;

    MobileAdsInitThread(final AdManager manager) {
        super();
        this.manager = manager;
    }

    public void run() {
        super.run();
        try {
            WebSettings.getDefaultUserAgent(this.manager.activity);
            MobileAds.initialize(this.manager.activity, new OnInitializationCompleteListener() {
                public void onInitializationComplete(InitializationStatus status) {
                    Log.d("GameAds", "MobileAds Init.");
                    MobileAdsInitThread.this.manager.sdkInitState = 2;
                }
            });
            return;
        }
        catch(Exception e) {
            Log.d("GameAds", "MobileAds Init Error: 3");
            this.manager.sdkInitState = 3;
            this.manager.initStarted = false;
        }
    }
}
