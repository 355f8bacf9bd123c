package app.chart;

import android.view.View;

/**
 * Row click in the multiple chart editor: opens the options of that row's widget.
 */
public class OpenOptionsListener implements View.OnClickListener {
    public final MultipleChartFragment.ChartAdapter adapter;
    public final WidgetConfig widget;
    public final String title;

    public OpenOptionsListener(MultipleChartFragment.ChartAdapter adapter, WidgetConfig widget, String title) {
        this.adapter = adapter;
        this.widget = widget;
        this.title = title;
    }

    @Override
    public void onClick(View view) {
        // The widget and title are the ones captured when this listener was made for the row.
        adapter.openOptions(adapter, widget, title);
    }
}
