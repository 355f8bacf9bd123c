/*
 * Keeps a chart entry in step with its condition spinner. Each selection stores the spinner's
 * selected position, as a string, in the entry's xValue, then asks the outer fragment to refresh
 * its menu state.
 */
package app.chart;

import android.view.View;
import android.widget.AdapterView;

public class ItemSelectionListener implements AdapterView.OnItemSelectedListener {

    public final LampIndicatorFragment.RegionAdapter.RegionViewHolder holder;
    public final ChartEntry entry;
    public final LampIndicatorFragment.RegionAdapter adapter;

    public ItemSelectionListener(LampIndicatorFragment.RegionAdapter adapter, ChartEntry entry, LampIndicatorFragment.RegionAdapter.RegionViewHolder holder) {
        this.adapter = adapter;
        this.entry = entry;
        this.holder = holder;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {
        // The position is read from the holder's spinner, not from the callback argument.
        entry.xValue = String.valueOf(holder.conditionSpinner.getSelectedItemPosition());
        adapter.outer.updateMenuState();
    }

    /**
     * Clearing the selection leaves the entry unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
