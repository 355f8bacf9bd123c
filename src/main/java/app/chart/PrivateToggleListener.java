package app.chart;

import android.view.View;

import com.elsarel.thingshow.R;

/**
 * Click handler that flips a channel widget's visible flag and swaps the private icon on the row
 * at the stored position.
 */
public class PrivateToggleListener implements View.OnClickListener {
    public final MultipleChartFragment.ChartAdapter adapter;
    public final int position;
    public final WidgetConfig widget;

    public PrivateToggleListener(MultipleChartFragment.ChartAdapter adapter, WidgetConfig widget, int i) {
        this.adapter = adapter;
        this.widget = widget;
        this.position = i;
    }

    @Override
    public void onClick(View view) {
        boolean newVisible = !this.widget.visible;
        ((MultipleChartFragment.ChartAdapter.ChartViewHolder) this.adapter.fragment.widgetList.getChildViewHolder(this.adapter.fragment.widgetList.getChildAt(this.position))).widgetImage.setImageResource(newVisible ? R.drawable.ic_private_left : R.drawable.ic_private_right);
        this.widget.visible = newVisible;
        // Marking the fragment changed before updateMenu lets the menu reflect unsaved edits.
        this.adapter.fragment.changed = true;
        this.adapter.fragment.updateMenu();
    }
}
