package app.chart;

import app.channels.AppUtils;

// Task for loading a channel and its field list in the background.
// Afterwards ChannelFragment is notified of the result.
public class LoadChannelTask implements Runnable {
    public final ChannelFragment owner;
    public final String idString;
    public final String keyString;
    public final String server;

    public LoadChannelTask(ChannelFragment owner, String idString, String keyString, String server) {
        this.owner = owner;
        this.idString = idString;
        this.keyString = keyString;
        this.server = server;
    }

    @Override
    public void run() {
        boolean success = false;

        // Runs off the UI thread; the replacement channel is kept only when the load succeeded and
        // the fragment's pending task was not cancelled meanwhile.
        ChannelData newChannel = AppUtils.fetchChannel(idString, keyString, server);
        if (newChannel != null && !owner.pendingTask.isCancelled()) {
            // Carry the existing order over so the reload does not change the channel's position.
            newChannel.order = owner.channel.order;
            owner.channel = newChannel;
            owner.messages = AppUtils.fetchFieldNames(idString, keyString, server);
            success = true;
        }

        // Always reports back, with success false on failure or cancellation.
        ChannelFragment.notifyUpdate(owner, success);
    }
}
