package app.chart;

import app.channels.AppUtils;

/**
 * Background job that fetches a channel, copies over the old channel's order and reports the
 * outcome to the owner.
 */
public class LoadTask implements Runnable
{
    public final ChannelEditFragment2 owner;
    public final String channelKey;
    public final String apiKey;

    public LoadTask(ChannelEditFragment2 owner, String channelKey, String apiKey)
    {
        this.owner=owner;
        this.channelKey = channelKey;
        this.apiKey = apiKey;
    }

    @Override
    public void run() {
        ChannelData channel = AppUtils.fetchChannel(channelKey,apiKey,null);
        // A failed fetch or a cancelled task reports failure without replacing the owner's
        // channel.
        if(channel == null || owner.task.isCancelled()) {
            ChannelEditFragment2.notifyUpdate(owner,false);
            return;
        }
        // Keeps the list position of the channel being replaced, which the fetched data does not
        // carry.
        channel.order = owner.channel.order;
        owner.channel = channel;
        ChannelEditFragment2.notifyUpdate(owner, AppUtils.fetchChannelList(channelKey,apiKey, owner.results));
    }
}
