package app.chart;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.elsarel.thingshow.R;

import java.util.List;

// Hide the progress views and apply the field list to the field spinner.
public class LampFieldListUpdater implements Runnable {
    public final LampIndicatorFragment owner;
    public final List fields;
    public final Context context;

    public LampFieldListUpdater(LampIndicatorFragment owner, List fields, Context context) {
        this.owner = owner;
        this.fields = fields;
        this.context = context;
    }

    @Override
    public void run() {
        LampIndicatorFragment fragment = owner;
        fragment.progressBar.setVisibility(View.GONE);
        fragment.overlay.setVisibility(View.GONE);

        // An empty or missing list ends the widget flow with a null result.
        if (fields == null || fields.isEmpty()) {
            Toast.makeText(context, R.string.cannot_get_field_list, Toast.LENGTH_LONG).show();
            fragment.sendWidgetResult(null);
        } else {
            LampIndicatorFragment fragment1 = owner;
            List fieldList = fields;

            if (fieldList.size() == 0) {
                Toast.makeText(fragment1.getContext(), R.string.no_fields, Toast.LENGTH_LONG).show();
                fragment1.sendWidgetResult(null);
            } else {
                fragment1.fieldAdapter.clear();
                fragment1.fieldAdapter.addAll(fieldList);
                fragment1.fieldAdapter.notifyDataSetChanged();
                if (fragment1.isNew) {
                    // After a change the first field becomes the default; the field number is read
                    // from the entry's first character.
                    fragment1.widget.fieldNumber = Integer.parseInt(fragment1.fieldAdapter.getItem(0).substring(0, 1));
                }
                int selected = -1;
                // The last match wins; the prefix test also matches e.g. "1" against "10" entries.
                for (int i = 0; i < fieldList.size(); i++) {
                    if (((String) fieldList.get(i)).startsWith(String.valueOf(fragment1.widget.fieldNumber))) {
                        selected = i;
                    }
                }
                if (selected == -1) {
                    // Falls back to the first entry and tells the user the stored field number was
                    // not found.
                    fragment1.fieldSpinner.setSelection(0);
                    Toast.makeText(fragment1.getContext(), fragment1.getString(R.string.cannot_find_field) + ' ' + fragment1.widget.fieldNumber, Toast.LENGTH_LONG).show();
                } else {
                    fragment1.fieldSpinner.setSelection(selected);
                }
                fragment1.updateMenuState();
            }
        }
    }
}
