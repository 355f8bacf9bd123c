/*
 * Calls updateAds on the given MainActivity; BillingManager posts it to the UI thread after
 * purchase checks.
 */
package app.chart;

import com.elsarel.thingshow.MainActivity;

public class UiRefreshTask implements Runnable {
    public final MainActivity activity;

    public UiRefreshTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.updateAds();
    }
}
