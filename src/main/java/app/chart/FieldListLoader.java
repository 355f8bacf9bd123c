/*
 * Loads a channel's field names off the main thread and then posts a FieldDialogTask to the main
 * looper to show them. Posting happens only while the fragment still has a context and its fetch
 * future exists and is not cancelled.
 */
package app.chart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.channels.AppUtils;

import java.util.List;

public class FieldListLoader implements Runnable {
    public final FieldListFragment fragment;
    public final ChannelData channel;

    public FieldListLoader(FieldListFragment fieldListFragment, ChannelData channel) {
        this.fragment = fieldListFragment;
        this.channel = channel;
    }

    @Override
    public void run() {
        // An empty apiKey is passed as null.
        String apiKey = (this.channel.apiKey == null || this.channel.apiKey.isEmpty()) ? null : this.channel.apiKey;
        AppUtils.fetchFieldNames(this.channel.channelId, this.channel.baseUrl, apiKey);
        List<String> fields = AppUtils.fetchFieldNames(this.channel.channelId, this.channel.baseUrl, apiKey);
        Context context = fragment.getContext();
        // A detached fragment or cancelled fetch drops the result silently, so no dialog appears
        // over a closed screen.
        if (context != null && fragment.fetchFuture != null && !fragment.fetchFuture.isCancelled()) {
            new Handler(Looper.getMainLooper()).post(new FieldDialogTask(fragment, fields, context, channel));
        }
    }
}
