/*
 * Handles touch gestures in the channel list, where long-press drag reorders channels and a swipe
 * asks whether to delete one. A drag moves the channel through adjacent swaps and saves the new
 * indices of the affected range to the channel database. It then fixes bottom padding so the last
 * visible row has none, and raises a card's elevation while it is held. The adapter passed in must
 * in practice be a ChannelListFragment.ChannelAdapter, since every callback casts it to that type.
 */
package app.chart;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import app.channels.AppUtils;
import androidx.recyclerview.widget.ItemTouchHelper;

public class ReorderTouchCallback extends ItemTouchHelper.Callback {
    public final Reorderable adapter;

    public ReorderTouchCallback(Reorderable adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // drag up/down, swipe start/end
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // For a drag from 1 to 3 over [A,B,C,D], the swaps below give [A,C,B,D] and then
        // [A,C,D,B], moving B down and shifting C and D up.
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        ChannelListFragment.ChannelAdapter channelAdapter = (ChannelListFragment.ChannelAdapter) adapter;
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(channelAdapter.channels, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(channelAdapter.channels, i, i - 1);
            }
        }
        // Every channel between the two positions gets its new list index written to the database.
        for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
            ChannelData channel = channelAdapter.channels.get(i);
            channel.order = i;
            ChannelDatabase.getInstance(channelAdapter.fragment.getContext()).updateChannel(channel);
        }
        // Only the last item goes without the bottom margin
        if (from == channelAdapter.getItemCount() - 1) {
            ViewGroup list = channelAdapter.fragment.channelList;
            View lastChild = list.getChildAt(list.getChildCount() - 1);
            channelAdapter.applyBottomPadding(((ChannelListFragment.ChannelAdapter.ChannelViewHolder)
                    channelAdapter.fragment.channelList.getChildViewHolder(lastChild)).layoutFrame, 0);
            View previousChild = list.getChildAt(list.getChildCount() - 2);
            channelAdapter.applyBottomPadding(((ChannelListFragment.ChannelAdapter.ChannelViewHolder)
                    channelAdapter.fragment.channelList.getChildViewHolder(previousChild)).layoutFrame, AppUtils.dpToPx(30));
        }
        // Entering the last slot gives the displaced row 30dp padding and removes it from the
        // moved row.
        if (to == channelAdapter.getItemCount() - 1) {
            ViewGroup list = channelAdapter.fragment.channelList;
            View previousChild = list.getChildAt(list.getChildCount() - 2);
            channelAdapter.applyBottomPadding(((ChannelListFragment.ChannelAdapter.ChannelViewHolder)
                    channelAdapter.fragment.channelList.getChildViewHolder(previousChild)).layoutFrame, AppUtils.dpToPx(30));
            View lastChild = list.getChildAt(list.getChildCount() - 1);
            channelAdapter.applyBottomPadding(((ChannelListFragment.ChannelAdapter.ChannelViewHolder)
                    channelAdapter.fragment.channelList.getChildViewHolder(lastChild)).layoutFrame, 0);
        }
        // The adapter is told of the move only after the list, the database and the padding are
        // updated.
        channelAdapter.notifyItemMoved(from, to);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        ((ChannelListFragment.ChannelAdapter) adapter).showDeleteDialog(position);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Lift the card while it is dragged or swiped
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ChannelListFragment.ChannelAdapter.ChannelViewHolder) {
                ChannelListFragment.ChannelAdapter.ChannelViewHolder channelViewHolder =
                        (ChannelListFragment.ChannelAdapter.ChannelViewHolder) viewHolder;
                channelViewHolder.itemCard.setCardElevation(AppUtils.dpToPx(4));
                channelViewHolder.imageHolder.setCardElevation(AppUtils.dpToPx(5));
            }
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Back to the resting elevation
        if (viewHolder instanceof ChannelListFragment.ChannelAdapter.ChannelViewHolder) {
            ChannelListFragment.ChannelAdapter.ChannelViewHolder channelViewHolder =
                    (ChannelListFragment.ChannelAdapter.ChannelViewHolder) viewHolder;
            channelViewHolder.itemCard.setCardElevation(AppUtils.dpToPx(2));
            channelViewHolder.imageHolder.setCardElevation(AppUtils.dpToPx(3));
        }
    }

    /**
     * Has no members; it only marks the type that the callback accepts, and the callback casts it
     * before use.
     */
    public interface Reorderable {
    }
}
