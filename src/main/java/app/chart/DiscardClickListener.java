package app.chart;

import android.view.View;

/**
 * Discard icon of one widget in the channel view: drops that widget's saved view.
 */
public class DiscardClickListener implements View.OnClickListener {
    public final WidgetListFragment.WidgetAdapter adapter;
    public final int position;

    public DiscardClickListener(WidgetListFragment.WidgetAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The position is the one given at construction, and it is looked up in visibleWidgets at
        // click time.
        WidgetListFragment.resetWidgets(adapter.fragment, adapter.fragment.visibleWidgets.get(position));
    }
}
