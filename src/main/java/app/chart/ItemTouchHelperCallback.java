package app.chart;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Connects drag and swipe gestures on the list to a DragHost and raises or drops the item's
 * shadow.
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {

    public final DragHost host;

    public ItemTouchHelperCallback(DragHost host) {
        this.host=host;
    }

    // the drag or swipe of the item has ended
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if(viewHolder instanceof FieldListFragment.WidgetListAdapter.WidgetViewHolder)
             ((FieldListFragment.WidgetListAdapter) host).changeShadow(((FieldListFragment.WidgetListAdapter.WidgetViewHolder)viewHolder),false);
    }

    // long press starts a drag
    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    // items can be swiped away
    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // up | down
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // start | end
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    // an item was dragged onto the position of the target
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning true accepts every move, so the host must reorder its own data to match.
        host.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    // an item was swiped away
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        host.onItemDismiss(viewHolder.getAdapterPosition());
    }

    // an item was picked up; any state but idle
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if(actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof FieldListFragment.WidgetListAdapter.WidgetViewHolder)
            ((FieldListFragment.WidgetListAdapter) host).changeShadow(((FieldListFragment.WidgetListAdapter.WidgetViewHolder)viewHolder),true);
    }

    public interface DragHost
    {
        void onItemDismiss(int pos);
        void onItemMove( int fromPosition, int toPosition);
    }
}
