/*
 * Loads the gauge editor channel's field names off the main thread and posts a FieldListUpdater to
 * the main looper with them. Posting happens only while the fragment has a context and its load
 * task exists and is not cancelled.
 */
package app.chart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.channels.AppUtils;

import java.util.List;

public class FieldsFetchTask implements Runnable {
    public final GaugeEditorFragment fragment;

    public FieldsFetchTask(GaugeEditorFragment gaugeEditorFragment) {
        this.fragment = gaugeEditorFragment;
    }

    @Override
    public void run() {
        // An empty apiKey is passed as null.
        String apiKey = (this.fragment.channel.apiKey == null || this.fragment.channel.apiKey.isEmpty()) ? null : this.fragment.channel.apiKey;
        AppUtils.fetchFieldNames(this.fragment.channel.channelId, this.fragment.channel.baseUrl, apiKey);
        List<String> fields = AppUtils.fetchFieldNames(fragment.channel.channelId, fragment.channel.baseUrl, apiKey);
        Context context = fragment.getContext();
        // A detached fragment or cancelled task drops the fields, so nothing updates a closed
        // screen.
        if (context != null && fragment.loadTask != null && !fragment.loadTask.isCancelled()) {
            new Handler(Looper.getMainLooper()).post(new FieldListUpdater(fragment, fields, context));
        }
    }
}
