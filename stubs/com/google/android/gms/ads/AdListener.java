// Stand-in for Google Mobile Ads' AdListener: told the outcome of a load, which is always no fill.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
