/*
 * Handles touches on a visible-widget row. In choose mode it broadcasts the widget to this app and
 * closes the channel screen; otherwise, when not editing, it asks the parent to open the widget's
 * chart or detail view. Both actions fire only on ACTION_UP, and every event is consumed.
 */
package app.chart;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class WidgetTouchListener implements View.OnTouchListener {
    public final WidgetListFragment.WidgetAdapter adapter;
    public final int position;

    public WidgetTouchListener(WidgetListFragment.WidgetAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The position was fixed when the listener was made; if the list has shrunk since, the
        // touch is swallowed with no action.
        if (this.position >= this.adapter.fragment.visibleWidgets.size()) {
            return true;
        }
        WidgetConfig widget = this.adapter.fragment.visibleWidgets.get(this.position);
        if (this.adapter.fragment.chooseMode) {
            // Only ACTION_UP, the finger lift, acts; other events are still
            // consumed.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // setPackage below limits the broadcast to this app's own receivers.
                Intent widgetIntent = new Intent("com.elsarel.thingshow.widget_added");
                widgetIntent.putExtra("widget", widget);
                widgetIntent.putExtra("num", this.adapter.fragment.channel.num);
                if (this.adapter.fragment.getActivity() != null) {
                    this.adapter.fragment.getActivity().sendBroadcast(widgetIntent.setPackage(this.adapter.fragment.getActivity().getPackageName()));
                }
                // After the broadcast the parent gets a "closed" result on "channel_op".
                Bundle closed = new Bundle();
                closed.putString("opcode", "closed");
                this.adapter.fragment.getParentFragmentManager().setFragmentResult("channel_op", closed);
            }
            return true;
        }
        // While editing, taps do nothing here but are still consumed.
        if (!this.adapter.fragment.editing && motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Set before the result is sent so the list reloads when the user comes back.
            this.adapter.fragment.needsReload = true;
            Bundle bundle = new Bundle();
            // Chart widgets open the chart view, others the widget view.
            bundle.putString("opcode", widget.isChart ? "view_chart" : "view_widget");
            bundle.putSerializable("widget", widget);
            bundle.putInt("num", this.adapter.fragment.channel.num);
            bundle.putInt("type", this.adapter.fragment.channel.type);
            // The subtitle is the channel label alone when the title is empty, else "title -
            // label".
            bundle.putString("subtitle", widget.title.isEmpty() ? widget.channelLabel : widget.title + " - " + widget.channelLabel);
            String channelId = this.adapter.fragment.channel.channelId;
            // Without a channel id the title is just the channel name; otherwise it reads "[id]
            // name".
            bundle.putString("title", (channelId == null || channelId.isEmpty()) ? this.adapter.fragment.channel.name : new StringBuilder().append("[").append(channelId).append("] ").append(this.adapter.fragment.channel.name).toString());
            this.adapter.fragment.getParentFragmentManager().setFragmentResult("channel_op", bundle);
        }
        // Returning true for every event stops taps from reaching the row's other handlers.
        return true;
    }
}
