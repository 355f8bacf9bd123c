/*
 * ItemTouchHelper callback for the gauge editor's region list. A long-press drag moves a region
 * within the fragment's regions list, and a swipe in either horizontal direction asks for
 * confirmation before deleting. Both handlers cast the stored adapter to
 * GaugeEditorFragment.RegionAdapter. While a region card is dragged or swiped its elevation is
 * raised, and it is lowered again when the helper clears the view.
 */
package app.chart;

import android.app.Activity;
import android.os.Build;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import app.channels.AppUtils;

import com.elsarel.thingshow.R;

import java.util.Collections;
import java.util.List;

// Drag to reorder and swipe to delete regions
public class ReorderCallback extends ItemTouchHelper.Callback {
    /**
     * Typed as the empty ReorderTarget interface, but the casts below need it to be a
     * RegionAdapter.
     */
    public final ReorderTarget adapter;

    public ReorderCallback(ReorderTarget adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Builds the movement flags: drag up or down, swipe to start or end, as packed by the helper.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder src, RecyclerView.ViewHolder target) {
        int from = src.getAdapterPosition();
        int to = target.getAdapterPosition();
        GaugeEditorFragment.RegionAdapter regionAdapter = (GaugeEditorFragment.RegionAdapter) adapter;
        ChartEntry moved = regionAdapter.fragment.regions.get(from);
        ChartEntry replaced = regionAdapter.fragment.regions.get(to);
        List<ChartEntry> regions = regionAdapter.fragment.regions;
        // Adjacent swaps shift the rows in between. From 1 to 3, the code swaps 1↔2 and then 2↔3,
        // so the moved entry lands at 3 and the entries formerly at 2 and 3 move up to 1 and 2.
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(regions, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(regions, i, i - 1);
            }
        }
        // The moved entry is labelled with its new index, and the entry that was at the target
        // gets the old index.
        moved.label = String.valueOf(to);
        replaced.label = String.valueOf(from);
        // The menu and adapter are told only after the list has changed, so the view matches the
        // data.
        regionAdapter.fragment.updateMenu();
        regionAdapter.notifyItemMoved(from, to);
        // Returning true tells the helper the move was applied.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        GaugeEditorFragment.RegionAdapter regionAdapter = (GaugeEditorFragment.RegionAdapter) adapter;
        GaugeEditorFragment fragment = regionAdapter.fragment;
        // Nothing is deleted here; the one listener for this position takes both the delete and
        // the cancel button.
        PositionDeleteListener deleteListener = new PositionDeleteListener(regionAdapter, position);
        ConfirmDialog dialog = new ConfirmDialog((Activity) regionAdapter.context);
        dialog.title = fragment.getString(R.string.confirm_delete);
        // The message shows the region's range, from its xValue to its yValue.
        dialog.message = fragment.getString(R.string.from) + " " + fragment.regions.get(position).xValue + " - " + fragment.getString(R.string.to) + " "
                + fragment.regions.get(position).yValue;
        dialog.positiveText = fragment.getResources().getString(R.string.delete);
        dialog.positiveListener = deleteListener;
        dialog.negativeText = fragment.getResources().getString(R.string.cancel);
        dialog.negativeListener = deleteListener;
        fragment.dialog = dialog;
        dialog.show();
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
        // The idle state has nothing to raise.
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) return;

        if (viewHolder instanceof GaugeEditorFragment.RegionAdapter.RegionViewHolder) {
            GaugeEditorFragment.RegionAdapter.RegionViewHolder holder = (GaugeEditorFragment.RegionAdapter.RegionViewHolder) viewHolder;
            // Raise the item while it is dragged or swiped
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The card is 4 dp while held and 2 dp at rest; setElevation exists only from
                // Lollipop, hence the version check.
                holder.widgetCard.setElevation(AppUtils.dpToPx(4));
            }
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The super call resets the helper's own view state before the resting elevation is
        // restored.
        super.clearView(recyclerView, viewHolder);

        if (viewHolder instanceof GaugeEditorFragment.RegionAdapter.RegionViewHolder) {
            GaugeEditorFragment.RegionAdapter.RegionViewHolder holder = (GaugeEditorFragment.RegionAdapter.RegionViewHolder) viewHolder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.widgetCard.setElevation(AppUtils.dpToPx(2));
            }
        }
    }

    public interface ReorderTarget {
    }
}
