/*
 * Fills the field picker of a numeric display fragment from a loaded list of field names on the
 * main thread. It hides the progress bar and overlay, then ends the fragment when the list is null
 * or empty. Otherwise it fills the adapter, takes the first entry's field number for a new widget,
 * and selects the entry whose name starts with the widget's field number.
 */
package app.chart;

import android.view.View;
import android.widget.Toast;

import com.elsarel.thingshow.R;

import java.util.List;

/**
 * A runnable that fills the field list of the fragment on the
 * main thread.
 */
public class NumericFieldListUpdater implements Runnable {
    /**
     * The field names matched below.
     */
    public final List<String> fields;
    public final NumericDisplayFragment fragment;


    @Override
    public void run() {
        fragment.progressBar.setVisibility(View.GONE);
        fragment.overlay.setVisibility(View.GONE);
        // Null and empty lists end the same way, with a toast and finishWithResult(null).
        if (fields == null || fields.isEmpty()) {
            Toast.makeText(fragment.getContext(),
                    R.string.cannot_get_field_list,
                    Toast.LENGTH_LONG).show();
            fragment.finishWithResult(null);
        } else {
            if (fields.size() == 0) {
                Toast.makeText(fragment.getContext(),
                        R.string.no_fields,
                        Toast.LENGTH_LONG).show();
                fragment.finishWithResult(null);
            }
            fragment.fieldAdapter.clear();
            fragment.fieldAdapter.addAll(fields);
            fragment.fieldAdapter.notifyDataSetChanged();
            if (fragment.isNew) {
                // The field number is the first character of the entry
                fragment.widget.fieldNumber = Integer.parseInt(
                        fragment.fieldAdapter.getItem(0).substring(0, 1));
            }
            // Matching is by prefix and the last match wins, e.g. with entries "1…" and "10…" and
            // field number 1, both match and selection ends at index 1.
            int selection = -1;
            for (int i = 0; i < fields.size(); i++) {
                if (fields.get(i).startsWith(
                        String.valueOf(fragment.widget.fieldNumber))) {
                    selection = i;
                }
            }
            // When nothing matches, the spinner falls back to the first entry and the toast names
            // the missing number.
            if (selection == -1) {
                fragment.fieldSpinner.setSelection(0);
                Toast.makeText(fragment.getContext(),
                        fragment.getString(R.string.cannot_find_field) + " "
                                + fragment.widget.fieldNumber,
                        Toast.LENGTH_LONG).show();
            } else {
                fragment.fieldSpinner.setSelection(selection);
            }
            // Runs after the selection is set, so it sees the chosen field.
            fragment.updateOkVisibility();
        }
    }


    public NumericFieldListUpdater(NumericDisplayFragment fragment, List<String> fields) {
        this.fragment = fragment;
        this.fields = fields;
    }
}
