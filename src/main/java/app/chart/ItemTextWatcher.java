/*
 * Watches a region row's text in the gauge editor; after each change it recolours the row's range
 * inputs, stores the from value into the row's ChartEntry and refreshes the editor's menu.
 */
package app.chart;

import android.text.Editable;
import android.text.TextWatcher;

public class ItemTextWatcher implements TextWatcher {
    public final GaugeEditorFragment.RegionAdapter adapter;
    public final GaugeEditorFragment.RegionAdapter.RegionViewHolder holder;
    public final ChartEntry item;

    public ItemTextWatcher(GaugeEditorFragment.RegionAdapter adapter,
                           GaugeEditorFragment.RegionAdapter.RegionViewHolder holder, ChartEntry item) {
        this.adapter = adapter;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Colours are updated before xValue is written, and xValue always takes the from field's
        // text, whichever edit this watcher is attached to.
        adapter.fragment.updateRangeColors(adapter.context, holder.fromEdit, holder.toEdit);
        item.xValue = holder.fromEdit.getText().toString();
        adapter.fragment.updateMenu();
    }
}
