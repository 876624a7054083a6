/*
 * Creates and drives two banners and one interstitial ad for the game, placed in a RelativeLayout
 * container passed to initialize. Every ad operation except getBannerHeight does nothing until
 * initialize has run. Load and show requests start a background thread that posts the view work to
 * the UI thread with runOnUiThread; load threads first spin until the SDK has finished starting
 * and no other ad is mid-load, or until 10 s pass. Integer state fields (0 idle, 1 loading, 2
 * ready, 3 failed), shared with the listener and thread classes, coordinate the loads, and static
 * flags stop duplicate requests.
 */
package com.dalrevan.FairyTaleCard13Lite;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

// Google Mobile Ads wrapper used by the game.
public class AdManager {
    /**
     * Anchored adaptive banner across the top of the container; null until initialize builds it.
     */
    public AdView topBanner;
    /**
     * Fixed medium-rectangle banner at the right edge, vertically centered; null until initialize.
     */
    public AdView rectBanner;
    /**
     * Set only by a successful load and cleared once the ad shows or fails to show, so non-null
     * means an ad is ready to show.
     */
    InterstitialAd interstitial;
    GameRenderer game;
    /**
     * When false, the top-banner show and hide calls do nothing and isTopBannerVisible reports
     * false; initialize sets it to true.
     */
    public boolean adsEnabled = true;
    /**
     * Each listener flag makes sure its banner gets its load listener only once, on the first
     * load.
     */
    public boolean topListenerSet = false;
    public boolean rectListenerSet = false;
    /**
     * Guards the one-time layout setup in initialize.
     */
    boolean initialized = false;
    /**
     * Guards starting SDK initialization; MobileAdsInitThread sets it back to false if
     * initialization throws.
     */
    boolean initStarted = false;
    /**
     * These flags are static, so they are shared by every AdManager instance; each blocks a second
     * request of its kind until the current one finishes.
     */
    static boolean bannerLoading;
    static boolean bannerRequestPending;
    static boolean interstitialLoading;
    /**
     * 0 not started, 1 running, 2 done, 3 error; load threads wait for a value of at least 2, so
     * an error ends their wait at once.
     */
    volatile int sdkInitState = 0;
    Activity activity;
    /**
     * Visibility flags record what the game wants shown, even before an ad has loaded; the banner
     * listener reads topBannerVisible when a load completes.
     */
    public boolean topBannerVisible = false;
    public boolean rectBannerVisible = false;
    /**
     * Height in pixels; it is 50 until the adaptive size is first measured.
     */
    int topBannerHeight = 50;
    volatile int topBannerState = 0; // 0=IDLE, 1=LOADING, 2=READY, 3=FAILED
    volatile int rectBannerState = 0;
    /**
     * How many times the rect banner was shown after it became ready.
     */
    int rectShowCount = 0;
    /**
     * Milliseconds the rect banner has been on screen since its last reload, added up each time
     * checkRectBannerTimeout hides it.
     */
    long rectElapsedMs = 0L;
    /**
     * Wall-clock time of the last counted show of the rect banner.
     */
    long rectShownAt = 0L;
    volatile int interstitialState = 0; // 0=IDLE, 1=LOADING, 2=READY, 3=FAILED
    private RelativeLayout adContainer = null;
    /**
     * Screen width in pixels; stays 0 until adaptiveBannerSize or initialize measures it.
     */
    float screenWidth = 0.0F;

    /**
     * Called after an interstitial loads, so that its dismiss, show and failure events reach this
     * manager.
     */
    static void attachInterstitialCallback(final AdManager manager) {
        if(manager.interstitial != null) {
            manager.interstitial.setFullScreenContentCallback(new InterstitialContentCallback(manager));
        }
    }

    /**
     * Touches a view, so it must run on the UI thread; the height is measured again because the
     * adaptive size depends on the current screen width.
     */
    static void showTopBanner(final AdManager manager) {
        if(manager.initialized && manager.adsEnabled) {
            manager.topBannerVisible = true;
            ViewGroup banner = manager.topBanner;
            if(banner != null) {
                banner.setVisibility(View.VISIBLE);
                manager.topBannerHeight = manager.adaptiveBannerSize().getHeightInPixels(manager.activity);
            }
        }
    }

    static void hideTopBanner(final AdManager adManager) {
        if(!adManager.initialized) {
            return;
        }

        if(!adManager.adsEnabled) {
            return;
        }

        adManager.topBannerVisible = false;
        ViewGroup banner = adManager.topBanner;
        if(banner != null) {
            // Gone, not invisible, so the banner takes no layout space.
            banner.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the top banner, this ignores adsEnabled; a show is counted and time-stamped only when
     * the load has finished (state 2 or 3), so time is not counted while the banner is still idle
     * or loading.
     */
    static void showRectBanner(final AdManager manager) {
        if(manager.initialized) {
            manager.rectBannerVisible = true;
            ViewGroup banner = manager.rectBanner;
            if(banner != null) {
                banner.setVisibility(View.VISIBLE);
                if(manager.rectBannerState >= 2) {
                    ++manager.rectShowCount;
                    manager.rectShownAt = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Converts the pixel width to dp for the SDK, for example 1080 px at density 2.625 gives 411
     * dp. As a side effect it also caches screenWidth.
     */
    private AdSize adaptiveBannerSize() {
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this.activity, ((int)(this.screenWidth / metrics.density)));
    }

    /**
     * Hides the rect banner and adds up how long it was shown. For example, if it is shown for
     * 1200 ms and then for 2000 ms, the total is 3200 ms, which is over 3000 ms, so the counters
     * reset and a fresh rect ad is loaded. The top banner is then shown again unless its load
     * failed.
     */
    public void checkRectBannerTimeout() {
        if(!this.initialized) {
            return;
        }

        new Thread() {
        public void run() {
        super.run();
        activity.runOnUiThread(new Runnable() {
        public void run() {
        if(initialized) {
                rectBannerVisible = false;
                ViewGroup banner = rectBanner;
                if(banner != null) {
                banner.setVisibility(View.GONE);
                // Time accrues only when a show was counted since the last reload, so hides with
                // no matching show add nothing.
                if((rectShowCount > 0) && (rectBannerState >= 2)) {
                rectElapsedMs += System.currentTimeMillis() - rectShownAt;
                if(rectElapsedMs > 3000) {
                rectShownAt = System.currentTimeMillis();
                rectShowCount = 0;
                rectElapsedMs = 0;
                startBannerLoad();
                }
                }
                }
                }

                // States 0, 1 and 2 all bring the top banner back; only a failed load (3) keeps it
                // hidden.
                if(topBannerState < 3) {
                showTopBanner(AdManager.this);
                }
                }
                });
                }
            }.start();
        }

    /**
     * Lets the game thread ask for the hide; the work is posted to the UI thread.
     */
    public void hideTopBannerAsync() {
        if(!this.initialized) {
            return;
        }

        if(!this.adsEnabled) {
            return;
        }

        new Thread() {
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        hideTopBanner(AdManager.this);
                    }
                });
            }
        }.start();
    }

    public void showTopBannerAsync() {
        if(!this.initialized) {
            return;
        }

        if(!this.adsEnabled) {
            return;
        }

        new Thread() {
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                   showTopBanner(AdManager.this);
                    }
                });
            }
        }.start();
    }

    /**
     * Loads a new rect banner. bannerRequestPending drops calls made while a request is already in
     * flight.
     */
    public void startBannerLoad() {
        if(!this.initialized) {
            return;
        }

        if(bannerRequestPending) {
            return;
        }

        bannerRequestPending = true;
        new Thread() {
            public void run() {
                super.run();
                long startTime = System.currentTimeMillis();
                // Wait while other ad requests are loading or the SDK is still initializing (up to 10 s).
                while((interstitialState == 1 || topBannerState == 1 || sdkInitState < 2) && System.currentTimeMillis() - startTime < 10000) {
                }

                // Runs on the background thread, before the UI post, so the listener is in place
                // before loadAd is called.
                if(!rectListenerSet) {
                    BaseAdView banner = rectBanner;
                    if(banner != null) {
                        rectListenerSet = true;
                        banner.setAdListener(new AdLoadListener(AdManager.this));
                    }
                }

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // The pending flag is cleared on every exit path, this skip included,
                            // so a later call can start a new request.
                            if(rectBanner == null || rectBannerState == 1) {
                                bannerRequestPending = false;
                                return;
                            }

                            // The state is marked loading before the request starts, so that
                            // BannerLoadThread waits and a repeat call skips.
                            rectBannerState = 1;
                            AdRequest request = new AdRequest.Builder().build();
                            rectBanner.loadAd(request);
                            // The show counters are reset so the next timeout measures only the
                            // new ad.
                            rectShowCount = 0;
                            rectElapsedMs = 0;
                            if(!rectBannerVisible) {
                                rectBanner.setVisibility(View.GONE);
                            }

                            bannerRequestPending = false;
                        }
                        catch(Exception ignored) {
                            bannerRequestPending = false;
                        }
                    }
                });
            }
        }.start();
    }

    public int getBannerHeight() {
        return this.adaptiveBannerSize().getHeightInPixels(this.activity);
    }

    /**
     * game, activity and container are stored on every call, but the views are built only on the
     * first call. The rect margin is 60 px, or 40 px when the screen is at most 960 px wide, or 5
     * px when the rectangle takes more than half the width: with a 300 dp rectangle at density 3
     * (900 px) on a 1080 px screen, 1080 - 900 = 180 < 540, so the margin is 5.
     */
    void initialize(final GameRenderer game, FairyTaleCard13Lite activity, RelativeLayout container, int sheetOffset) {
        this.game = game;
        this.activity = activity;
        this.adContainer = container;
        if(!this.initialized) {
            this.initialized = true;
            if(!this.initStarted) {
                this.initStarted = true;
                // The state is set to running before the thread starts, so a load thread that
                // polls at once waits instead of seeing 0.
                this.sdkInitState = 1;
                new MobileAdsInitThread(this).start();
            }

            this.adsEnabled = true;
            RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            topParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            RelativeLayout topLayout = new RelativeLayout(activity);
            topLayout.setLayoutParams(topParams);
            this.topBanner = new AdView(activity);
            this.topBanner.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
            AdSize bannerSize = this.adaptiveBannerSize();
            this.topBanner.setAdSize(bannerSize);
            this.topBannerHeight = bannerSize.getHeightInPixels(activity);
            topLayout.addView(this.topBanner);
            this.adContainer.addView(topLayout);
            this.adContainer.bringChildToFront(topLayout);
            // adaptiveBannerSize has usually set the width by now; this measures it directly if
            // not.
            if(this.screenWidth == 0f) {
                Display display = activity.getWindowManager().getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                this.screenWidth = metrics.widthPixels;
            }

            RelativeLayout.LayoutParams rectParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rectParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rectParams.addRule(RelativeLayout.CENTER_VERTICAL);
            rectParams.rightMargin = 60;
            if(this.screenWidth <= 960f) {
                rectParams.rightMargin = 40;
            }

            int rectWidth = AdSize.MEDIUM_RECTANGLE.getWidthInPixels(activity);
            if(this.screenWidth - rectWidth < this.screenWidth / 2f) {
                rectParams.rightMargin = 5;
            }

            RelativeLayout rectLayout = new RelativeLayout(activity);
            rectLayout.setLayoutParams(rectParams);
            this.rectBanner = new AdView(activity);
            this.rectBanner.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
            this.rectBanner.setAdSize(AdSize.MEDIUM_RECTANGLE);
            rectLayout.addView(this.rectBanner);
            this.adContainer.addView(rectLayout);
            // Brought to the front so the ad layouts sit above views added to the container
            // earlier.
            this.adContainer.bringChildToFront(rectLayout);
        }
    }

    /**
     * True only after a load has started (a failed one counts too) and while the game wants the
     * banner shown.
     */
    public boolean isTopBannerVisible() {
        if(!this.initialized) {
            return false;
        }

        if(!this.adsEnabled) {
            return false;
        }

        if(this.topBannerState == 0) {
            return false;
        }

        if(this.topBannerVisible) {
            return true;
        }

        return false;
    }

    /**
     * Unlike the banner loads, this waits only for the SDK. interstitialLoading stays set until
     * one of the load callbacks or the catch clears it.
     */
    public void loadInterstitial() {
        if(!this.initialized) {
            return;
        }

        if(interstitialLoading) {
            return;
        }

        interstitialLoading = true;
        new Thread() {
            public void run() {
                super.run();
                long startTime = System.currentTimeMillis();
                while(sdkInitState < 2 && System.currentTimeMillis() - startTime < 10000) {
                }

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            interstitialState = 1;
                            AdRequest request = new AdRequest.Builder().build();
                            InterstitialAd.load(activity, "ca-app-pub-0000000000000000/0000000003", request, new InterstitialAdLoadCallback() {
                                // On failure the reference is dropped and the flag cleared, so a
                                // later loadInterstitial or showInterstitial can try again.
                                public void onAdFailedToLoad(LoadAdError error) {
                                    Log.i("GameAds", error.toString());
                                    AdManager.this.interstitialState = 3;
                                    AdManager.this.interstitial = null;
                                    interstitialLoading = false;
                                }

                                public void onAdLoaded(InterstitialAd ad) {
                                    interstitial = ad;
                                    Log.d("GameAds", "admob Interstitial loaded");
                                    AdManager.this.interstitialState = 2;
                                    interstitialLoading = false;
                                    // The callback is attached only after interstitial is
                                    // assigned, because attachInterstitialCallback skips a null
                                    // ad.
                                    AdManager.attachInterstitialCallback(AdManager.this);
                                }
                            });
                        }
                        catch(Exception e) {
                            interstitialLoading = false;
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * If an ad is ready, sets the renderer's pause state to 0 and shows the ad. If not, it starts
     * a load, and nothing is shown on this call.
     */
    public void showInterstitial() {
        if(!this.initialized) {
            return;
        }

        new Thread() {
            public void run() {
                super.run();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        InterstitialAd ad = interstitial;
                        if(ad != null) {
                            GameRenderer renderer = game;
                            if(renderer != null) {
                                renderer.setPauseState(0);
                            }

                            interstitial.show(activity);
                            return;
                        }

                       loadInterstitial();
                    }
                });
            }
        }.start();
    }
}
