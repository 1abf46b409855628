// Stand-in for Google Mobile Ads (play-services-ads) AdListener, called members only. The stand-in
// ads only ever call onAdFailedToLoad; the other callbacks are there for the project's overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }
}
