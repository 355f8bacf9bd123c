// Stand-in for the Google Mobile Ads SDK (no registry here serves it): a blank placeholder ad, no network.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
