// Stand-in for the ad SDK (not served by any registry here): only the members the game calls.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
