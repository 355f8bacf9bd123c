/*
 * Removes one region from the owner's list, renumbers the rest, redraws the list and refreshes the
 * menu state.
 */
package app.chart;

import android.view.View;

public class RemoveClickListener implements View.OnClickListener {

    public final LampIndicatorFragment.RegionAdapter parent;
    public final int index;
    public RemoveClickListener(LampIndicatorFragment.RegionAdapter parent, int index)
    {
        this.parent=parent;
        this.index=index;
    }

    @Override
    public void onClick(View v) {
        parent.owner.regions.remove(index);
        // Labels are reset to list positions so they stay 0..n-1. Example: removing "1" from 0, 1,
        // 2 leaves labels 0, 1.
        for(int i = 0; i<parent.owner.regions.size();i++)
            parent.owner.regions.get(i).label=String.valueOf(i);
        // tells the adapter's observers that the data changed
        parent.owner.regionAdapter.notifyDataSetChanged();
        parent.owner.updateMenuState();
    }
}
