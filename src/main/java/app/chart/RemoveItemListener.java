/*
 * Handles the remove confirmation for one entry of a MultipleChartFragment's widget list, at the
 * index it was built with.
 */
package app.chart;

import android.content.DialogInterface;

public class RemoveItemListener implements DialogInterface.OnClickListener {

    public final MultipleChartFragment owner;
    public final int index;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Removal, renumbering, redraw, the changed flag and the menu update all happen
                // only on the positive button.
                owner.widgets.remove(index);
                // After the removal, order is renumbered 0..n-1 so it keeps matching each
                // widget's list index.
                for(int i = 0; i < owner.widgets.size(); i ++) {
                    owner.widgets.get(i).order = i;
                }
                owner.adapter.notifyDataSetChanged();
                owner.changed = true;
                owner.updateMenu();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Cancel leaves the list untouched and only redraws it.
                owner.adapter.notifyDataSetChanged();
                break;
        }
    }

    public RemoveItemListener(MultipleChartFragment owner, int index) {
        this.owner = owner;
        this.index = index;
    }
}
