package app.chart;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Connects drag and swipe gestures on the list to a DragHost and raises or drops the item's
 * shadow.
 */
public class ItemTouchHelperCallback extends b.t.b.n.d_2 {

    public final DragHost host;

    public ItemTouchHelperCallback(DragHost host) {
        this.host=host;
    }

    // the drag or swipe of the item has ended
    @Override
    public void a(RecyclerView recyclerView, RecyclerView.b0 viewHolder) {
        super.a(recyclerView, viewHolder);
        if(viewHolder instanceof Adapter.ItemViewHolder)
             ((Adapter) host).changeShadow(((Adapter.ItemViewHolder)viewHolder),false);
    }

    // long press starts a drag
    @Override
    public boolean g() {
        return true;
    }

    // items can be swiped away
    @Override
    public boolean h() {
        return true;
    }

    @Override
    public int e(RecyclerView recyclerView, RecyclerView.b0 viewHolder) {
        // up | down
        final int dragFlags = 3;
        // start | end
        final int swipeFlags = 48;
        return b.t.b.n.d_2.i(dragFlags, swipeFlags);
    }

    // an item was dragged onto the position of the target
    @Override
    public boolean k(RecyclerView recyclerView, RecyclerView.b0 viewHolder, RecyclerView.b0 target) {
        // Returning true accepts every move, so the host must reorder its own data to match.
        host.onItemMove(viewHolder.e(), target.e());
        return true;
    }

    // an item was swiped away
    @Override
    public void m(RecyclerView.b0 viewHolder, int direction) {
        host.onItemDismiss(viewHolder.e());
    }

    // an item was picked up; state 0 is idle
    @Override
    public void l(RecyclerView.b0 viewHolder, int actionState) {
        if(actionState != 0 && viewHolder instanceof Adapter.ItemViewHolder)
            ((Adapter) host).changeShadow(((Adapter.ItemViewHolder)viewHolder),true);
    }

    public interface DragHost
    {
        void onItemDismiss(int pos);
        void onItemMove( int fromPosition, int toPosition);
    }
}
