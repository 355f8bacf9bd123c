/*
 * Background job that fetches a channel and its widgets from the given server. It hands the
 * channel to the owning fragment and reports success or failure through notifyUpdate.
 */
package app.chart;

import app.channels.AppUtils;

public class LoadTask implements Runnable
{
    public final PublicChannelEditFragment owner;
    public final String channelId;
    public final String baseUrl;

    public LoadTask(PublicChannelEditFragment owner, String channelId, String baseUrl)
    {
        this.owner=owner;
        this.channelId = channelId;
        this.baseUrl = baseUrl;
    }

    @Override
    public void run() {
        ChannelData channel = AppUtils.fetchChannel(channelId,baseUrl,null);
        // A failed fetch or a cancelled task is reported as failure, and the owner's channel is
        // not touched.
        if(channel == null || owner.task.isCancelled()) {
            PublicChannelEditFragment.notifyUpdate(owner,false);
            return;
        }
        // The fetched channel takes over the current channel's order, so its position is kept.
        channel.order = owner.channel.order;
        owner.channel = channel;
        // Widgets are fetched into owner.results; the fetch's result is passed on as the success
        // flag.
        PublicChannelEditFragment.notifyUpdate(owner, AppUtils.fetchChannelWidgets(channelId,baseUrl, owner.results));
    }
}
