package app.chart;

import android.os.Build;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.channels.AppUtils;

import java.util.Collections;

/**
 * Callbacks for rearranging and deleting widgets from the
 * multiple chart editor.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {
    /**
     * The host is cast to MultipleChartFragment.ChartAdapter wherever it is used, so any other
     * AdapterHost fails with a ClassCastException.
     */
    public final AdapterHost host;

    public interface AdapterHost {
    }

    /**
     * Resets the elevation of an item once it is released.
     * @param recyclerView The list holding the item.
     * @param viewHolder The released item.
     */
    @Override
    public void clearView(RecyclerView recyclerView,
                  RecyclerView.ViewHolder viewHolder) {

        // The superclass reset runs first, so the elevations set below are not undone by it.
        super.clearView(recyclerView, viewHolder);
        if (!(viewHolder instanceof
                MultipleChartFragment.ChartAdapter.ChartViewHolder)) {
            return;
        }
        MultipleChartFragment.ChartAdapter.ChartViewHolder holder =
                (MultipleChartFragment.ChartAdapter.ChartViewHolder)
                        viewHolder;
        // Elevation exists only from API 21, so older devices keep the default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // These values match the resting elevations and undo the raised ones set while the
            // item is held.
            holder.widgetCard.setElevation(AppUtils.dpToPx(2));
            holder.imageHolder.setElevation(AppUtils.dpToPx(3));
        }

    }

    /**
     * Function called when the user tries to move an
     * item in the list.
     * @param recyclerView The list holding the items.
     * @param source The dragged item.
     * @param target The item at the drop position.
     * @return Whether the item was moved.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView,
                     RecyclerView.ViewHolder source,
                     RecyclerView.ViewHolder target) {

        // The swaps below shift every item between the two positions by one step, keeping the
        // order of the others.
        int sourcePosition = source.getAdapterPosition();
        int targetPosition = target.getAdapterPosition();

        MultipleChartFragment.ChartAdapter adapter =
                ((MultipleChartFragment.ChartAdapter)
                        host);
        // Moving down swaps forward one place at a time, for example 1 to 3 swaps (1,2) and then
        // (2,3).
        if (sourcePosition < targetPosition) {
            for (int i = sourcePosition; i < targetPosition; i++) {
                Collections.swap(adapter.fragment.widgets, i, i + 1);
            }
        } else {
            for (int i = sourcePosition; i > targetPosition; i--) {
                Collections.swap(adapter.fragment.widgets, i, i - 1);
            }
        }
        // Every item between the two positions gets its new list index as order.
        for (int i = Math.min(sourcePosition, targetPosition); i <= Math.max(sourcePosition, targetPosition); i++) {
            adapter.fragment.widgets.get(i).order = i;
        }
        // Marks the layout as edited so the menu can offer saving.
        adapter.fragment.changed = true;
        adapter.fragment.updateMenu();
        // The adapter is told of the move only after the list itself has changed, so both agree.
        adapter.notifyItemMoved(sourcePosition, targetPosition);
        return true;
    }

    /**
     * Returning true allows a long press to start a drag.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    /**
     * Returning true allows swiping items away.
     */
    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // 0 is the idle state
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // Other holder types get no raised look.
            if (!(viewHolder instanceof
                    MultipleChartFragment.ChartAdapter.ChartViewHolder)) {
                return;
            }
            MultipleChartFragment.ChartAdapter.ChartViewHolder holder =
                    (MultipleChartFragment.ChartAdapter.ChartViewHolder) viewHolder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.widgetCard.setElevation(AppUtils.dpToPx(4));
                holder.imageHolder.setElevation(AppUtils.dpToPx(5));
            }
        }
    }

    /**
     * The flags allow dragging up and down (UP | DOWN) and swiping left and right (START | END).
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                 RecyclerView.ViewHolder viewHolder) {

        // Drag up and down, swipe left and right
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The item is not removed here; the confirmation dialog decides whether it goes or is
        // restored.
        int position = viewHolder.getAdapterPosition();
        MultipleChartFragment.confirmDelete(
                ((MultipleChartFragment.ChartAdapter) host).fragment, position);
    }

    public ItemTouchCallback(AdapterHost host) {
        this.host = host;
    }
}
