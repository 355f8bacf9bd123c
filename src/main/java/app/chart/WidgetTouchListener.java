package app.chart;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handler for a widget tile that either returns the widget to the chooser or opens its chart
 * or widget view.
 */
public class WidgetTouchListener implements View.OnTouchListener {
    public final WidgetListFragment.WidgetAdapter adapter;
    public final int position;

    public WidgetTouchListener(WidgetListFragment.WidgetAdapter adapter, int i) {
        this.adapter = adapter;
        this.position = i;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A stale position past the visible list consumes the touch and does nothing.
        if (this.position >= this.adapter.fragment.visibleWidgets.size()) {
            return true;
        }
        WidgetConfig widget = this.adapter.fragment.visibleWidgets.get(this.position);
        if (this.adapter.fragment.chooseMode) {
            // Action 1 is ACTION_UP, so only the finger lift acts; other events are still
            // consumed.
            if (motionEvent.getAction() == 1) {
                Intent widgetIntent = new Intent("com.elsarel.thingshow.widget_added");
                widgetIntent.putExtra("widget", widget);
                widgetIntent.putExtra("num", this.adapter.fragment.channel.num);
                if (this.adapter.fragment.getActivity() != null) {
                    this.adapter.fragment.getActivity().sendBroadcast(widgetIntent.setPackage(this.adapter.fragment.getActivity().getPackageName()));
                }
                // After broadcasting the chosen widget the channel screen is told to close.
                Bundle closed = new Bundle();
                closed.putString("opcode", "closed");
                this.adapter.fragment.getParentFragmentManager().setFragmentResult("channel_op", closed);
            }
            return true;
        }
        // Taps are ignored while editing; needsReload makes the list reload on return.
        if (!this.adapter.fragment.editing && motionEvent.getAction() == 1) {
            this.adapter.fragment.needsReload = true;
            Bundle bundle = new Bundle();
            // Chart widgets open the chart view, others the widget view.
            bundle.putString("opcode", widget.isChart ? "view_chart" : "view_widget");
            bundle.putSerializable("widget", widget);
            bundle.putInt("num", this.adapter.fragment.channel.num);
            bundle.putInt("type", this.adapter.fragment.channel.type);
            bundle.putString("subtitle", widget.title.isEmpty() ? widget.channelLabel : widget.title + " - " + widget.channelLabel);
            String channelName = this.adapter.fragment.channel.channelId;
            // Without a channel name the title is just the field name; otherwise it reads "[name]
            // field".
            bundle.putString("title", (channelName == null || channelName.isEmpty()) ? this.adapter.fragment.channel.name : new StringBuilder().append("[").append(channelName).append("] ").append(this.adapter.fragment.channel.name).toString());
            this.adapter.fragment.getParentFragmentManager().setFragmentResult("channel_op", bundle);
        }
        return true;
    }
}
