package app.chart;

import android.os.Bundle;
import android.view.View;

/**
 * Row click in the channel list: asks the host to open the channel, with its type and its number
 * as a string under "num".
 */
public class ViewChannelClickListener implements View.OnClickListener {
    public final ChannelListFragment.ChannelAdapter adapter;
    public final ChannelData channel;

    public ViewChannelClickListener(ChannelListFragment.ChannelAdapter adapter, ChannelData channel) {
        this.adapter = adapter;
        this.channel = channel;
    }

    @Override
    public void onClick(View v) {
        Bundle result = new Bundle();
        result.putString("opcode", "view_channel");
        result.putInt("type", channel.type);
        // num goes as a string, the same form the channel picker's view_channel request uses,
        // while type stays an int.
        result.putString("num", String.valueOf(channel.num));
        // The host gets the request through the "channel_op" key on the parent fragment manager.
        adapter.fragment.getParentFragmentManager().setFragmentResult("channel_op", result);
    }
}
