package app.chart;

import android.view.View;

/**
 * Row click in ChannelFragment3's widget list: opens the widget's editor for that row.
 */
public class ItemClickListener implements View.OnClickListener {
    public final ChannelFragment3.WidgetAdapter adapter;
    public final WidgetConfig widget;
    public final String type;
    public final int position;

    public ItemClickListener(ChannelFragment3.WidgetAdapter adapter, WidgetConfig widget, String type, int position) {
        this.adapter = adapter;
        this.widget = widget;
        this.type = type;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        ChannelFragment3.WidgetAdapter.openWidgetEditor(adapter, widget, type, position);
    }
}
