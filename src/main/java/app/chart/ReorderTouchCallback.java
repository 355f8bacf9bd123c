package app.chart;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import b.s.m;
import b.t.b.n.d_2;

/**
 * Drag reorders channels and persists their positions. A swipe removes the channel.
 */
public class ReorderTouchCallback extends d_2 {
    public final Reorderable adapter;

    public ReorderTouchCallback(Reorderable adapter) {
        this.adapter = adapter;
    }

    @Override
    public int e(RecyclerView recyclerView, RecyclerView.b0 viewHolder) {
        // drag up/down, swipe start/end
        return d_2.i(3, 48);
    }

    @Override
    public boolean k(RecyclerView recyclerView, RecyclerView.b0 viewHolder, RecyclerView.b0 target) {
        // The adapter field must be a ChannelListFragment.ChannelAdapter, because it is cast
        // without a check.
        int from = viewHolder.e();
        int to = target.e();
        ChannelListFragment.ChannelAdapter channelAdapter = (ChannelListFragment.ChannelAdapter) adapter;
        Channel fromChannel = channelAdapter.channels.get(from);
        Channel toChannel = channelAdapter.channels.get(to);
        // Adjacent swaps shift the item from `from` to `to`, keeping the other items in order.
        // Moving 0 to 3 swaps (0,1), (1,2), (2,3).
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(channelAdapter.channels, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(channelAdapter.channels, i, i - 1);
            }
        }
        // Only the two endpoint channels get new positions written to the database. The rows in
        // between keep their stored positions even though they shifted in the list.
        fromChannel.position = to;
        toChannel.position = from;
        ChannelDatabase.getInstance(channelAdapter.fragment.n()).updateChannel(fromChannel);
        ChannelDatabase.getInstance(channelAdapter.fragment.n()).updateChannel(toChannel);
        // Only the last item goes without the bottom margin
        if (from == channelAdapter.a() - 1) {
            ViewGroup list = channelAdapter.fragment.recyclerView;
            View lastChild = list.getChildAt(list.getChildCount() - 1);
            channelAdapter.setMargin(((ChannelListFragment.ChannelAdapter.ChannelViewHolder)
                    channelAdapter.fragment.recyclerView.J(lastChild)).itemContainer, 0);
            ViewGroup list1 = channelAdapter.fragment.recyclerView;
            // The list needs at least two attached children here. Otherwise index
            // getChildCount()-2 is negative and the holder lookup fails.
            View previousChild = list1.getChildAt(list1.getChildCount() - 2);
            channelAdapter.setMargin(((ChannelListFragment.ChannelAdapter.ChannelViewHolder)
                    channelAdapter.fragment.recyclerView.J(previousChild)).itemContainer, m.g(30));
        }
        if (to == channelAdapter.a() - 1) {
            ViewGroup list = channelAdapter.fragment.recyclerView;
            View previousChild = list.getChildAt(list.getChildCount() - 2);
            channelAdapter.setMargin(((ChannelListFragment.ChannelAdapter.ChannelViewHolder)
                    channelAdapter.fragment.recyclerView.J(previousChild)).itemContainer, m.g(30));
            ViewGroup list1 = channelAdapter.fragment.recyclerView;
            View lastChild = list1.getChildAt(list1.getChildCount() - 1);
            channelAdapter.setMargin(((ChannelListFragment.ChannelAdapter.ChannelViewHolder)
                    channelAdapter.fragment.recyclerView.J(lastChild)).itemContainer, 0);
        }
        // The adapter is told about the move only after the data has changed.
        channelAdapter.a.c(from, to);
        return true;
    }

    @Override
    public void m(RecyclerView.b0 viewHolder, int direction) {
        int position = viewHolder.e();
        ((ChannelListFragment.ChannelAdapter) adapter).removeItem(position);
    }

    @Override
    public boolean h() {
        return true;
    }

    @Override
    public boolean g() {
        return true;
    }

    @Override
    public void l(RecyclerView.b0 viewHolder, int actionState) {
        // Lift the card while it is dragged or swiped
        if (actionState != 0) {
            if (viewHolder instanceof ChannelListFragment.ChannelAdapter.ChannelViewHolder) {
                ChannelListFragment.ChannelAdapter.ChannelViewHolder channelViewHolder =
                        (ChannelListFragment.ChannelAdapter.ChannelViewHolder) viewHolder;
                channelViewHolder.cardView.setCardElevation(m.g(4));
                channelViewHolder.innerCardView.setCardElevation(m.g(5));
            }
        }
    }

    @Override
    public void a(RecyclerView recyclerView, RecyclerView.b0 viewHolder) {
        super.a(recyclerView, viewHolder);
        // Back to the resting elevation
        if (viewHolder instanceof ChannelListFragment.ChannelAdapter.ChannelViewHolder) {
            ChannelListFragment.ChannelAdapter.ChannelViewHolder channelViewHolder =
                    (ChannelListFragment.ChannelAdapter.ChannelViewHolder) viewHolder;
            // Resting elevations are 2 and 3, against 4 and 5 while the card is lifted.
            channelViewHolder.cardView.setCardElevation(m.g(2));
            channelViewHolder.innerCardView.setCardElevation(m.g(3));
        }
    }

    public interface Reorderable {
    }
}
