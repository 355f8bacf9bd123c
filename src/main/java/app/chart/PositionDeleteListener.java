/*
 * Answers the delete dialog for one gauge region: negative restores the row through the adapter,
 * while positive removes the region at position from the fragment's list, renumbers the rest and
 * refreshes the list, menu and visible controls.
 */
package app.chart;

import android.content.DialogInterface;

import com.elsarel.thingshow.R;

public class PositionDeleteListener implements DialogInterface.OnClickListener {
    public final GaugeEditorFragment.RegionAdapter owner;
    public final int position;

    public PositionDeleteListener(GaugeEditorFragment.RegionAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // The negative button only asks the adapter to redraw the row and leaves the
            // fragment's region list alone.
            case DialogInterface.BUTTON_NEGATIVE:
                owner.restoreItem(position);
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // After the removal every label is rewritten to its index, so deleting index 1
                // from regions labelled 0, 1, 2 leaves labels 0 and 1.
                owner.fragment.regions.remove(position);
                for (int i = 0; i < owner.fragment.regions.size(); i++) {
                    owner.fragment.regions.get(i).label = String.valueOf(i);
                }
                owner.fragment.regionAdapter.notifyDataSetChanged();
                owner.fragment.updateMenu();
                // The gauge type is passed as the name from gauge_type_eng at the spinner's
                // selected index.
                owner.fragment.updateVisibility(owner.fragment.getResources().getStringArray(R.array.gauge_type_eng)[owner.fragment.gaugeTypeSpinner.getSelectedItemPosition()]);
                break;
        }
    }
}
