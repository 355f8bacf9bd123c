package app.chart;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.channels.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the widgets of the channel shown by a WidgetListFragment off the UI thread: the widgets of
 * a public channel's page, one chart per field of a private channel, or the stored widgets of a
 * virtual channel. The list is handed over on the main thread unless the load was cancelled.
 */
public class WidgetListLoadTask implements Runnable {
    public final WidgetListFragment fragment;

    public WidgetListLoadTask(WidgetListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        final ChannelData channel = fragment.channel;
        final List<WidgetConfig> widgets = new ArrayList<>();
        if (channel.type == 0) {
            AppUtils.fetchChannelWidgets(channel.channelId, channel.baseUrl, widgets);
        } else if (channel.type == 1) {
            for (String field : AppUtils.fetchFieldNames(channel.channelId, channel.baseUrl, channel.apiKey)) {
                // Field labels read "N. label".
                WidgetConfig widget = new WidgetConfig();
                // Assumes a one-digit field number followed by ". ": "3. Pressure" gives label
                // "Pressure" and field 3.
                widget.channelLabel = field.substring(3);
                widget.fieldNumber = Integer.parseInt(field.substring(0, 1));
                widget.url = channel.baseUrl + "/channels/" + channel.channelId + "/charts/" + widget.fieldNumber + "?bgcolor=ffffff&color=d62020&dynamic=true&results=60&type=line&update=15";
                widget.width = 450;
                widget.height = 260;
                widget.isChart = true;
                widget.sourceType = 1;
                widget.apiKey = channel.apiKey;
                widgets.add(widget);
            }
        } else if (fragment.getContext() != null) {
            widgets.addAll(ChannelDatabase.getInstance(fragment.getContext()).getWidgets(channel.num, null));
        }
        // A cancelled load that interrupted this thread posts nothing.
        if (Thread.currentThread().isInterrupted()) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached, or this load cancelled, between the worker
                // finishing and this post running.
                if (fragment.getContext() == null || fragment.loadTask == null || fragment.loadTask.isCancelled()) return;
                fragment.widgets.addAll(widgets);
                fragment.refreshLayout.setRefreshing(false);
                if (widgets.isEmpty()) {
                    fragment.recyclerView.setVisibility(View.GONE);
                    fragment.emptyView.setVisibility(View.VISIBLE);
                }
                fragment.reloadWidgets();
            }
        });
    }
}
