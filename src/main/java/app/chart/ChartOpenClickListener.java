package app.chart;

import android.view.View;

/**
 * Opens the chart for a single widget row by passing its config, title and position to the
 * adapter.
 */
public class ChartOpenClickListener implements View.OnClickListener {
    public final FieldListFragment.WidgetListAdapter owner;
    public final WidgetConfig channel;
    public final String title;
    public final int position;

    public ChartOpenClickListener(FieldListFragment.WidgetListAdapter owner, WidgetConfig channel, String title, int position) {
        this.owner = owner;
        this.channel = channel;
        this.title = title;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        FieldListFragment.WidgetListAdapter.openWidgetEditor(owner, channel, title, position);
    }
}
