/*
 * Validates a region's value field as a float on each edit. Valid text resets the normal colour
 * and is stored on the entry; invalid text turns red and stops before the menu refresh.
 */
package app.chart;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;

import app.channels.AppUtils;
import com.elsarel.thingshow.R;

public class FloatTextWatcher implements TextWatcher {

    public final LampIndicatorFragment.RegionAdapter parent;
    public final LampIndicatorFragment.RegionAdapter.RegionViewHolder holder;
    public final ChartEntry item;

    public FloatTextWatcher(LampIndicatorFragment.RegionAdapter parent, LampIndicatorFragment.RegionAdapter.RegionViewHolder holder, ChartEntry item)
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
        // Empty text is not parsed and leaves yValue as it was, but the menu state is still
        // refreshed.
        if(!s.toString().isEmpty())
        {
            try{
                // The parse only checks the text; the raw text, not the parsed number, is stored.
                Float.parseFloat(s.toString());
                holder.valueEdit.setTextColor(AppUtils.resolveThemeAttribute(parent.owner.getContext(), R.attr.editTextColor));
                item.yValue = holder.valueEdit.getText().toString();
            }
            catch (Exception e) {
                // On invalid input yValue keeps its last valid value, and the return skips
                // updateMenuState.
                holder.valueEdit.setTextColor(Color.RED);
                return;
            }
        }
        parent.owner.updateMenuState();
    }
}
