/*
 * Runs on a worker thread to fetch the field names of the numeric display's channel, then hands
 * them to a NumericFieldListUpdater on the main thread. It reads the channel's id, base URL and
 * API key from the fragment, and checks the fragment's loadTask so that an abandoned load posts
 * nothing.
 */
package app.chart;

import android.os.Handler;
import android.os.Looper;

import app.channels.AppUtils;

import java.util.List;

public class ChannelFieldsLoader implements Runnable {
    public final NumericDisplayFragment fragment;

    public ChannelFieldsLoader(NumericDisplayFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        String apiKey = null;
        // An empty apiKey is passed as null, so the fetch happens without a key.
        if (fragment.channel.apiKey != null && !fragment.channel.apiKey.isEmpty())
            apiKey = fragment.channel.apiKey;
        AppUtils.fetchFieldNames(fragment.channel.channelId, fragment.channel.baseUrl, apiKey);
        List<String> fieldList = AppUtils.fetchFieldNames(
                fragment.channel.channelId, fragment.channel
                        .baseUrl, apiKey);

        // A null or cancelled loadTask means the load was abandoned, so the list is dropped;
        // otherwise it is posted to the main looper, the only thread where the fragment's views
        // may be changed.
        if (fragment.loadTask == null || fragment.loadTask.isCancelled()) {
            // Task was cancelled
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new NumericFieldListUpdater(fragment, fieldList));
    }
}
