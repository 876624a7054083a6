/*
 * Swaps the banners on the UI thread: it shows the rect banner, counting the show if its load has
 * finished, then hides the top banner. Exceptions from either call are swallowed.
 */
package com.dalrevan.FairyTaleCard13Lite;

class BannerRevealThread extends Thread {
    final AdManager manager;

    BannerRevealThread(final AdManager manager) {
        super();
        this.manager = manager;
    }

    public void run() {
        super.run();
        this.manager.activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AdManager.showRectBanner(BannerRevealThread.this.manager);
                   AdManager.hideTopBanner(BannerRevealThread.this.manager);
                }
                catch(Exception ignored) {
                }
            }
        });
    }
}
