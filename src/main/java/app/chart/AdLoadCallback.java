/*
 * Stores the result of an interstitial ad load on the activity: the loaded ad on success, or null
 * when loading fails.
 */
package app.chart;

import com.elsarel.thingshow.MainActivity;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdLoadCallback extends InterstitialAdLoadCallback {

    public final MainActivity activity;
    public AdLoadCallback(MainActivity activity)
    {
        this.activity=activity;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        // A failed load leaves nothing to show, so any earlier ad reference is cleared too.
        activity.interstitialAd = null;
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        activity.interstitialAd=interstitialAd;
    }
}
