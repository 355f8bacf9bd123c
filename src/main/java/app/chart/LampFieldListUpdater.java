/*
 * Applies a fetched field list to the lamp fragment. The progress views are hidden first. A null
 * or empty list ends with a toast and sendWidgetResult(null). Otherwise the spinner adapter is
 * refilled, and the entry that matches the widget's field number is selected.
 */
package app.chart;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.elsarel.thingshow.R;

import java.util.List;

// Hide the progress views and apply the field list to the field spinner.
public class LampFieldListUpdater implements Runnable {
    public final LampIndicatorFragment owner;
    public final List<String> fields;
    public final Context context;

    public LampFieldListUpdater(LampIndicatorFragment owner, List<String> fields, Context context) {
        this.owner = owner;
        this.fields = fields;
        this.context = context;
    }

    @Override
    public void run() {
        owner.progressBar.setVisibility(View.GONE);
        owner.overlay.setVisibility(View.GONE);

        if (fields == null || fields.isEmpty()) {
            Toast.makeText(context, R.string.cannot_get_field_list, Toast.LENGTH_LONG).show();
            owner.sendWidgetResult(null);
        } else {
            if (fields.size() == 0) {
                Toast.makeText(owner.getContext(), R.string.no_fields, Toast.LENGTH_LONG).show();
                owner.sendWidgetResult(null);
            } else {
                owner.fieldAdapter.clear();
                owner.fieldAdapter.addAll(fields);
                owner.fieldAdapter.notifyDataSetChanged();
                if (owner.isNew) {
                    // For a new widget the first field becomes the default; the field number is read
                    // from the entry's first character.
                    owner.widget.fieldNumber = Integer.parseInt(owner.fieldAdapter.getItem(0).substring(0, 1));
                }
                // The loop keeps the last entry whose text starts with the field number. With
                // entries "1 Temp" and "10 Hum" and field 1, both match, so index 1 is selected.
                int selected = -1;
                for (int i = 0; i < fields.size(); i++) {
                    if (fields.get(i).startsWith(String.valueOf(owner.widget.fieldNumber))) {
                        selected = i;
                    }
                }
                if (selected == -1) {
                    // Only the spinner falls back to the first entry here; the toast names the
                    // field number that was not found.
                    owner.fieldSpinner.setSelection(0);
                    Toast.makeText(owner.getContext(), owner.getString(R.string.cannot_find_field) + ' ' + owner.widget.fieldNumber, Toast.LENGTH_LONG).show();
                } else {
                    owner.fieldSpinner.setSelection(selected);
                }
                owner.updateMenuState();
            }
        }
    }
}
