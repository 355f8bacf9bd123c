package app.chart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.channels.AppUtils;

import java.util.List;

/**
 * Background task that fetches field names for the gauge editor and posts them to the main thread.
 */
public class FieldsFetchTask implements Runnable {
    public final GaugeEditorFragment fragment;

    public FieldsFetchTask(GaugeEditorFragment gaugeEditorFragment) {
        this.fragment = gaugeEditorFragment;
    }

    @Override
    public void run() {
        // An empty dataType is passed as a null API key.
        String apiKey = (this.fragment.channel.dataType == null || this.fragment.channel.dataType.isEmpty()) ? null : this.fragment.channel.dataType;
        AppUtils.fetchFieldNames(this.fragment.channel.channelName, this.fragment.channel.baseUrl, apiKey);
        GaugeEditorFragment fragment = this.fragment;
        ChannelData channel = fragment.channel;
        List<String> fields = AppUtils.fetchFieldNames(channel.channelName, channel.baseUrl, apiKey);
        Context context = fragment.getContext();
        // Results are dropped when the fragment is detached or the load was cancelled.
        if (context != null && fragment.loadTask != null && !fragment.loadTask.isCancelled()) {
            new Handler(Looper.getMainLooper()).post(new FieldListUpdater(fragment, fields, context));
        }
    }
}
