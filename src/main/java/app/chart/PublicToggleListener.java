package app.chart;

import android.view.View;
import android.widget.ImageView;

import com.elsarel.thingshow.R;

/**
 * Click handler that flips a channel widget's visible flag and swaps the tapped public icon.
 */
public class PublicToggleListener implements View.OnClickListener {
    public final MultipleChartFragment.ChartAdapter adapter;
    public final int position;
    public final WidgetConfig widget;

    public PublicToggleListener(MultipleChartFragment.ChartAdapter adapter, WidgetConfig widget, int position) {
        this.adapter = adapter;
        this.widget = widget;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        boolean newVisible = !this.widget.visible;
        // The tapped view is this row's icon, wherever the row now is in the list.
        ((ImageView) view).setImageResource(newVisible ? R.drawable.ic_public_left : R.drawable.ic_public_right);
        this.widget.visible = newVisible;
        // Marking the fragment changed before updateMenu lets the menu reflect unsaved edits.
        this.adapter.fragment.changed = true;
        this.adapter.fragment.updateMenu();
    }
}
