package app.chart;

import android.view.View;

/**
 * Click handler that flags a visible widget for reload and refreshes that row.
 */
public class MarkRemovedListener implements View.OnClickListener {
    public final WidgetListFragment.WidgetAdapter adapter;
    public final int position;

    public MarkRemovedListener(WidgetListFragment.WidgetAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        this.adapter.fragment.visibleWidgets.get(this.position).reload = true;
        // Only the row at this position is redrawn after its flag changes.
        this.adapter.fragment.adapter.notifyItemChanged(this.position);
    }
}
