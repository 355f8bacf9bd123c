package app.chart;

import android.view.View;

/**
 * Opens the editor for a single widget row by passing its config, widget type and position to the
 * adapter.
 */
public class ChartOpenClickListener implements View.OnClickListener {
    public final FieldListFragment.WidgetListAdapter owner;
    public final WidgetConfig widget;
    public final String widgetType;
    public final int position;

    public ChartOpenClickListener(FieldListFragment.WidgetListAdapter owner, WidgetConfig widget, String widgetType, int position) {
        this.owner = owner;
        this.widget = widget;
        this.widgetType = widgetType;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        FieldListFragment.WidgetListAdapter.openWidgetEditor(owner, widget, widgetType, position);
    }
}
