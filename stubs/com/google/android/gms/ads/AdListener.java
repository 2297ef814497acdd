/* Stand-in for Google Mobile Ads' ad listener (an ad service, not rebuilt; the API before version 20). */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
