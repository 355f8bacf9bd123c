/*
 * Keeps the activity's interstitial ad reference in step with the ad's full-screen life: once the
 * user closes the ad, the reference is cleared.
 */
package app.chart;

import com.elsarel.thingshow.MainActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

public class AdCloseCallback extends FullScreenContentCallback {

    public final MainActivity activity;
    public AdCloseCallback(MainActivity activity)
    {
        this.activity=activity;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // An interstitial can be shown only once, so the dismissed ad is dropped instead of being
        // kept for reuse.
        activity.interstitialAd=null;
    }

    @Override
    public void onAdShowedFullScreenContent() {

    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {

    }
}
