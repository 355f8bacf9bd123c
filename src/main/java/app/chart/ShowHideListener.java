/*
 * Flips the visible flag of the widget at a fixed position in the fragment's full widget list and
 * swaps the row's icon and content description to match.
 */
package app.chart;

import android.view.View;

import com.elsarel.thingshow.R;

public class ShowHideListener implements View.OnClickListener {
    public final WidgetListFragment.WidgetAdapter adapter;
    public final WidgetListFragment.WidgetAdapter.WidgetViewHolder holder;
    public final int position;

    public ShowHideListener(WidgetListFragment.WidgetAdapter adapter, int position, WidgetListFragment.WidgetAdapter.WidgetViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // Reads the full widgets list, not visibleWidgets, so position must index that list.
        boolean newVisible = !this.adapter.fragment.widgets.get(this.position).visible;
        this.holder.visibleButton.setImageResource(newVisible ? R.drawable.ic_show_blue : R.drawable.ic_hide);
        this.holder.visibleButton.setContentDescription(this.adapter.fragment.getString(newVisible ? R.string.show : R.string.hide));
        // The flag is written after the icon; no change mark or adapter notification is made here.
        this.adapter.fragment.widgets.get(this.position).visible = newVisible;
    }
}
