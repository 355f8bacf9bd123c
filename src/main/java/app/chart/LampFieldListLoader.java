/*
 * Fetches the channel's field names off the main thread, then posts them to LampFieldListUpdater
 * on the main looper, where the views can be touched. An empty API key is passed on as null.
 */
package app.chart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.channels.AppUtils;

import java.util.List;

// Task for loading field names in background
public class LampFieldListLoader implements Runnable {
    public final LampIndicatorFragment owner;

    public LampFieldListLoader(LampIndicatorFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        String apiKey = owner.channelInfo.apiKey != null && !owner.channelInfo.apiKey.isEmpty() ? owner.channelInfo.apiKey : null;

        AppUtils.fetchFieldNames(owner.channelInfo.channelId, owner.channelInfo.baseUrl, apiKey);

        List<String> fields = AppUtils.fetchFieldNames(owner.channelInfo.channelId, owner.channelInfo.baseUrl, apiKey);

        Context context = owner.getContext();
        // Nothing is posted once the fragment has lost its context or its load future is missing
        // or cancelled.
        if (context == null || owner.future == null || owner.future.isCancelled()) return;

        new Handler(Looper.getMainLooper()).post(new LampFieldListUpdater(owner, fields, context));
    }
}
