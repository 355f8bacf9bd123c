package app.chart;

import com.elsarel.thingshow.MainActivity;

/**
 * Clears the activity's interstitial ad once it is dismissed so a used ad is not shown again.
 */
public class AdCloseCallback extends c.d.b.a.a.k {

    public final MainActivity activity;
    public AdCloseCallback(MainActivity activity)
    {
        this.activity=activity;
    }

    @Override
    public void c() {
        activity.interstitialAd=null;
    }

    /**
     * Nothing is cleared when showing fails, so the ad reference stays set.
     */
    @Override
    public void a() {

    }

    @Override
    public void b(c.d.b.a.a.a_2 adError) {

    }
}
