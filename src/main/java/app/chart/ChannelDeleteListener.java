/*
 * Handles the buttons of a delete-confirmation dialog for the widget at index in the fragment's
 * widget list. The positive button removes that widget and refreshes the fragment's save button,
 * list and menu items, while the negative button only redraws that one row.
 */
package app.chart;

import android.content.DialogInterface;

public class ChannelDeleteListener implements DialogInterface.OnClickListener{

    public final VirtualChannelFragment fragment;
    public final int index;

    public ChannelDeleteListener(VirtualChannelFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Removing a widget renumbers order so it stays equal to each widget's list
                // index.
                fragment.widgets.remove(index);
                for (int i = 0; i < fragment.widgets.size(); i++)
                    fragment.widgets.get(i).order = i;
                fragment.hasChanges = true;
                fragment.updateSaveButton();
                fragment.widgetAdapter.notifyDataSetChanged();
                fragment.updateMenuItems();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Only this row is redrawn; the widget list is left as it was, so the widget stays
                // at index.
                fragment.widgetAdapter.notifyItemChanged(index);
                break;
        }
    }
}
