// Stand-in for the ad SDK (not served by any registry here): only the members the game calls.
package com.google.android.gms.ads;

public class AdError {
}
