/*
 * Holds the adapter, widget, type string and position captured when the row was bound, and on a
 * click passes them unchanged to the static WidgetAdapter.openWidgetEditor.
 */
package app.chart;

import android.view.View;

/**
 * Row click in VirtualChannelFragment's widget list: opens the widget's editor for that row.
 */
public class ItemClickListener implements View.OnClickListener {
    public final VirtualChannelFragment.WidgetAdapter adapter;
    public final WidgetConfig widget;
    public final String type;
    public final int position;

    public ItemClickListener(VirtualChannelFragment.WidgetAdapter adapter, WidgetConfig widget, String type, int position) {
        this.adapter = adapter;
        this.widget = widget;
        this.type = type;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        VirtualChannelFragment.WidgetAdapter.openWidgetEditor(adapter, widget, type, position);
    }
}
