/*
 * Opens a colour picker seeded with the entry's stored hex colour. On OK it writes the choice back
 * to the entry, the preview card and the text field, then refreshes the owner's menu state.
 */
package app.chart;

import android.annotation.SuppressLint;
import android.view.View;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ColorPickClickListener implements View.OnClickListener {

    public final LampIndicatorFragment.RegionAdapter parent;
    public final ChartEntry item;
    public final LampIndicatorFragment.RegionAdapter.RegionViewHolder holder;

    public ColorPickClickListener(LampIndicatorFragment.RegionAdapter parent, ChartEntry item, LampIndicatorFragment.RegionAdapter.RegionViewHolder holder)
    {
        this.parent = parent;
        this.item=item;
        this.holder=holder;
    }

    @Override
    public void onClick(View v) {
        // item.extra must hold hex digits here, because it is parsed as a base-16 int to seed the
        // picker.
        AmbilWarnaDialog dlg = new AmbilWarnaDialog(parent.owner.getContext(),Integer.parseInt(item.extra, 16),
                new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    @SuppressLint("SetTextI18n")
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        // The mask drops the alpha byte, and base-16 text has no leading zeros, so
                        // it is padded. Example: 0xff00ff00 becomes 0x00ff00, printed as "ff00"
                        // and padded to "00ff00".
                        StringBuilder colorValue = new StringBuilder(Integer.toString(color & 0xffffff, 16));
                        while (colorValue.length() < 6)
                            colorValue.insert(0, "0");
                        item.extra = colorValue.toString();
                        // Subtracting 0x1000000 from a 24-bit value sets the alpha to ff. Example:
                        // 0x00ff00 - 0x1000000 wraps to 0xff00ff00, opaque green.
                        holder.colorPreview.setCardBackgroundColor(Integer.parseInt(item.extra, 16) - 0x1000000);
                        holder.colorEdit.setText(item.extra);
                        parent.owner.updateMenuState();
                    }
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                    }
                });
        dlg.show();
    }
}
