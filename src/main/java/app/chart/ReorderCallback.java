package app.chart;

import android.app.Activity;
import android.os.Build;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarel.thingshow.R;

import java.util.Collections;
import java.util.List;

// Drag to reorder and swipe to delete regions
public class ReorderCallback extends b.t.b.n.d_2 {
    public final ReorderTarget adapter;

    public ReorderCallback(ReorderTarget adapter) {
        this.adapter = adapter;
    }

    @Override
    public int e(RecyclerView recyclerView, RecyclerView.b0 viewHolder) {
        // Builds the movement flags: drag flags 3 and swipe flags 48, as packed by the helper.
        return b.t.b.n.d_2.i(3, 48);
    }

    @Override
    public boolean k(RecyclerView recyclerView, RecyclerView.b0 src, RecyclerView.b0 target) {
        int from = src.e();
        int to = target.e();
        RegionListFragment.RegionAdapter regionAdapter = (RegionListFragment.RegionAdapter) adapter;
        Region moved = regionAdapter.fragment.regions.get(from);
        Region replaced = regionAdapter.fragment.regions.get(to);
        List<Region> regions = regionAdapter.fragment.regions;
        // Moves the item one step at a time so every region between the two positions shifts by
        // one.
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(regions, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(regions, i, i - 1);
            }
        }
        // Only the moved and the replaced region get new order strings; regions in between keep
        // theirs when the move spans more than one step.
        moved.order = String.valueOf(to);
        replaced.order = String.valueOf(from);
        // Saved on every step of a drag, not once when it ends.
        regionAdapter.fragment.saveRegions();
        regionAdapter.a.c(from, to);
        return true;
    }

    @Override
    public void m(RecyclerView.b0 viewHolder, int direction) {
        int position = viewHolder.e();
        RegionListFragment.RegionAdapter regionAdapter = (RegionListFragment.RegionAdapter) adapter;
        RegionListFragment fragment = regionAdapter.fragment;
        // Deletion waits for confirmation; the same listener handles both buttons and receives the
        // position.
        DeleteRegionListener deleteListener = new DeleteRegionListener(regionAdapter, position);
        ConfirmDialog dialog = new ConfirmDialog((Activity) regionAdapter.context);
        dialog.title = fragment.F(R.string.confirm_delete);
        dialog.message = fragment.F(R.string.from) + " " + fragment.regions.get(position).from + " - " + fragment.F(R.string.to) + " "
                + fragment.regions.get(position).to;
        dialog.positiveText = fragment.B().getString(R.string.delete);
        dialog.positiveListener = deleteListener;
        dialog.negativeText = fragment.B().getString(R.string.cancel);
        dialog.negativeListener = deleteListener;
        fragment.confirmDialog = dialog;
        dialog.show();
    }

    @Override
    public boolean g() {
        return true;
    }

    @Override
    public boolean h() {
        return true;
    }

    @Override
    public void l(RecyclerView.b0 viewHolder, int actionState) {
        // State 0 is idle, when there is nothing to raise.
        if (actionState == 0) return;

        if (viewHolder instanceof RegionListFragment.RegionAdapter.RegionViewHolder) {
            RegionListFragment.RegionAdapter.RegionViewHolder holder = (RegionListFragment.RegionAdapter.RegionViewHolder) viewHolder;
            // Raise the item while it is dragged or swiped
            if (Build.VERSION.SDK_INT >= 21) {
                holder.container.setElevation(b.s.m.g(4));
            }
        }
    }

    @Override
    public void a(RecyclerView recyclerView, RecyclerView.b0 viewHolder) {
        // The base class clears its own state first; the resting elevation of 2 is restored
        // afterwards.
        super.a(recyclerView, viewHolder);

        if (viewHolder instanceof RegionListFragment.RegionAdapter.RegionViewHolder) {
            RegionListFragment.RegionAdapter.RegionViewHolder holder = (RegionListFragment.RegionAdapter.RegionViewHolder) viewHolder;
            if (Build.VERSION.SDK_INT >= 21) {
                holder.container.setElevation(b.s.m.g(2));
            }
        }
    }

    public interface ReorderTarget {
    }
}
