/*
 * Keeps a gauge range row in step with its text fields. After each edit it recolors the row's from
 * and to fields, copies the to field's text into the entry's yValue and asks the editor fragment
 * to update its menu.
 */
package app.chart;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher implementation for {@link app.chart.GaugeEditorFragment}
 * text listening.
 */
public class TitleTextWatcher implements TextWatcher {

    public final GaugeEditorFragment.RegionAdapter adapter;
    public final GaugeEditorFragment.RegionAdapter.RegionViewHolder holder;
    public final ChartEntry item;

    /**
     * All work waits for afterTextChanged, once the edit is applied.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        GaugeEditorFragment.updateRangeColors(adapter.context,
                holder.fromEdit, holder.toEdit);
        // Only the to field is stored, whichever field triggered the watcher.
        item.yValue = holder.toEdit.getText().toString();
        adapter.fragment.updateMenu();
    }

    public TitleTextWatcher(GaugeEditorFragment.RegionAdapter adapter,
                       GaugeEditorFragment.RegionAdapter.RegionViewHolder holder,
                       ChartEntry item) {
        this.adapter = adapter;
        this.holder = holder;
        this.item = item;
    }
}
