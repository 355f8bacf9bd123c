package app.chart;

import com.elsarel.thingshow.MainActivity;

/**
 * Keeps the loaded interstitial ad on the activity, or clears it when loading fails.
 */
public class AdLoadCallback extends c.d.b.a.a.y.b_2 {

    public final MainActivity activity;
    public AdLoadCallback(MainActivity activity)
    {
        this.activity=activity;
    }

    @Override
    public void a(c.d.b.a.a.l error) {
        activity.interstitialAd = null;
    }

    @Override
    public void b(Object interstitialAd) {
        // The cast fails at runtime if the callback hands over an object of any other type.
        activity.interstitialAd=(c.d.b.a.a.y.a_2) interstitialAd;
    }
}
