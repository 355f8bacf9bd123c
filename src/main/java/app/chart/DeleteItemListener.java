package app.chart;

import android.content.DialogInterface;

/**
 * A listener for the dialog confirmation of deleting
 * a chart item. Restores the item when the deletion is cancelled.
 */
public class DeleteItemListener implements DialogInterface.OnClickListener {
    /**
     * The position is fixed when the dialog opens and must still be valid when it is answered.
     */
    public final FieldListFragment fragment;
    public final int position;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // After removal, order is renumbered so it equals each item's index again.
                fragment.widgets.remove(position);
                for (int i = 0; i < fragment.widgets.size(); i++) {
                    fragment.widgets.get(i).order = i;
                }
                fragment.widgetAdapter.notifyDataSetChanged();
                fragment.widgetChanged = true;
                fragment.markChanges();
                break;
            // On cancel the swiped row is redrawn at its place, so it comes back into view.
            case DialogInterface.BUTTON_NEGATIVE:
                fragment.widgetAdapter.notifyItemChanged(position);
                break;
        }
    }

    public DeleteItemListener(FieldListFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }
}
