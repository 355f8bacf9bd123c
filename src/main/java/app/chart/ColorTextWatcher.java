/*
 * Watches a region's colour text field. Each edit updates the preview card and the entry's stored
 * colour, then refreshes the owner's menu state.
 */
package app.chart;

import android.text.Editable;
import android.text.TextWatcher;

public class ColorTextWatcher implements TextWatcher {

    public final LampIndicatorFragment.RegionAdapter parent;
    public final LampIndicatorFragment.RegionAdapter.RegionViewHolder holder;
    public final ChartEntry item;

    public ColorTextWatcher(LampIndicatorFragment.RegionAdapter parent, LampIndicatorFragment.RegionAdapter.RegionViewHolder holder, ChartEntry item)
    {
        this.parent=parent;
        this.holder=holder;
        this.item=item;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only six hex digits count as a colour; any other text resets to white.
        if(holder.colorEdit.getText().toString().matches("[0-9a-fA-F]{6}"))
        {
            int color = Integer.parseInt(holder.colorEdit.getText().toString(),16);
            // Subtracting 0x1000000 sets the alpha byte to ff. Example: "336699" gives 0x336699 -
            // 0x1000000 = 0xff336699.
            holder.colorPreview.setCardBackgroundColor(color - 0x1000000);
            // The text is stored as typed, so mixed-case hex is kept.
            item.extra = s.toString();
        }
        else
        {
            // Opaque white, matching the stored value.
            holder.colorPreview.setCardBackgroundColor(0xffffff - 0x1000000);
            item.extra="ffffff";
        }
        parent.owner.updateMenuState();
    }
}
