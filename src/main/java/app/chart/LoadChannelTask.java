/*
 * Fetches the channel. If it arrives and the fragment's pending task was not cancelled, the new
 * channel keeps the old one's order, replaces it, and the field names are fetched as well.
 * ChannelFragment.notifyUpdate is called either way, with whether that succeeded.
 */
package app.chart;

import app.channels.AppUtils;

// Task for loading a channel and its field list in the background.
// Afterwards ChannelFragment is notified of the result.
public class LoadChannelTask implements Runnable {
    public final ChannelFragment owner;
    public final String idString;
    public final String baseUrl;
    public final String apiKey;

    public LoadChannelTask(ChannelFragment owner, String idString, String baseUrl, String apiKey) {
        this.owner = owner;
        this.idString = idString;
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
    }

    @Override
    public void run() {
        boolean success = false;

        ChannelData newChannel = AppUtils.fetchChannel(idString, baseUrl, apiKey);
        if (newChannel != null && !owner.pendingTask.isCancelled()) {
            newChannel.order = owner.channel.order;
            owner.channel = newChannel;
            owner.fieldNames = AppUtils.fetchFieldNames(idString, baseUrl, apiKey);
            success = true;
        }

        ChannelFragment.notifyUpdate(owner, success);
    }
}
