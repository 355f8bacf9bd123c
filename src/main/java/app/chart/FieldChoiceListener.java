package app.chart;

import android.content.DialogInterface;


import java.util.List;

/**
 * Dialog callback that builds a new Widget from the field picked in the field list and appends it.
 */
public class FieldChoiceListener implements DialogInterface.OnClickListener {
    public final ChannelData channel;
    public final FieldListFragment fragment;
    public final List<String> fields;

    public FieldChoiceListener(FieldListFragment fragment, ChannelData channel, List<String> fields) {
        this.fragment = fragment;
        this.channel = channel;
        this.fields = fields;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int index) {
        WidgetConfig widget = new WidgetConfig();
        widget.channelLabel = new StringBuilder("[").append(this.channel.channelId).append("] ").append(this.channel.name).toString();
        // Each entry is expected to start with a one-digit field number followed by two separator
        // characters, e.g. "3: Temp" gives title "Temp" and field 3.
        widget.title = this.fields.get(index).substring(3);
        widget.fieldNumber = Integer.parseInt(this.fields.get(index).substring(0, 1));
        widget.url = this.channel.baseUrl + "/channels/" + this.channel.channelId + "/charts/" + widget.fieldNumber + "?bgcolor=ffffff&color=d62020&dynamic=true&results=60&type=line&update=15";
        widget.sourceType = this.channel.type;
        // The new widget's order is its index in the list, taken before it is added.
        widget.order = this.fragment.widgets.size();
        // Only source type 1 carries an API key, copied from the channel's apiKey.
        if (widget.sourceType == 1) {
            widget.apiKey = this.channel.apiKey;
        }
        this.fragment.widgets.add(widget);
        this.fragment.widgetChanged = true;
        this.fragment.markChanges();
        // The adapter is refreshed after the change marks so the list shows the appended widget.
        this.fragment.widgetAdapter.notifyDataSetChanged();
    }
}
