/*
 * Lets the user pick the color of one gauge range row. A click opens a color picker seeded with
 * the row's stored hex color. Confirming writes the new color back into the entry as six lowercase
 * hex digits, repaints the row's color card from that string and then asks the editor fragment to
 * update its menu.
 */
package app.chart;

import android.annotation.SuppressLint;
import android.view.View;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * A listener for range color selection.
 */
public class HolderColorClickListener implements View.OnClickListener {

    public final GaugeEditorFragment.RegionAdapter adapter;
    public final ChartEntry item;
    public final GaugeEditorFragment.RegionAdapter.RegionViewHolder holder;

    @Override
    public void onClick(View v) {
        // The starting color is item.extra read as base 16, so the entry must already hold a hex
        // string or parseInt throws before the dialog opens.
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(
                adapter.fragment.requireContext(),
                Integer.parseInt(item.extra, 16),
                new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    // Cancelling leaves both the entry and the card unchanged.
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {

                    }

                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        // Masking drops alpha, and zero padding keeps six digits, for example
                        // 0xFF00FF00 becomes "ff00" and then "00ff00".
                        StringBuilder builder = new StringBuilder(Integer.toString(
                                color & 0xFFFFFF, 16));
                        // Padding runs until the length is six, e.g. pure blue gives "ff", then
                        // "0000ff".
                        while (builder.length() < 6) {
                            builder.insert(0, "0");
                        }
                        // The entry is written first because the card color is parsed back from
                        // this string.
                        item.extra = builder.toString();
                        // Subtracting 0x1000000 sets the alpha to 0xFF
                        holder.colorCard.setCardBackgroundColor(
                                Integer.parseInt(item.extra, 16) - 16777216);
                        // The fragment is told only after the entry and card both hold the new
                        // color.
                        adapter.fragment.updateMenu();
                    }
                });
        dialog.show();
    }

    public HolderColorClickListener(
            GaugeEditorFragment.RegionAdapter adapter,
            ChartEntry item,
            GaugeEditorFragment.RegionAdapter.RegionViewHolder holder) {

        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
    }
}
