/*
 * Main-thread step after the gauge editor's field lookup: it hides the progress bar and overlay,
 * then either fills the editor's field choices or warns and gives the editor a null result.
 */
package app.chart;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.elsarel.thingshow.R;

import java.util.List;

public class FieldListUpdater implements Runnable {
    public final GaugeEditorFragment fragment;
    public final List<String> fields;
    public final Context context;

    public FieldListUpdater(GaugeEditorFragment fragment, List<String> fields, Context context) {
        this.fragment = fragment;
        this.fields = fields;
        this.context = context;
    }

    @Override
    public void run() {
        fragment.progressBar.setVisibility(View.GONE);
        fragment.overlay.setVisibility(View.GONE);

        // A null list and an empty one are treated alike: a long toast, then sendResult(null), so
        // the editor gets no widget.
        if (fields != null && !fields.isEmpty()) {
            fragment.populateFields(fields);
        } else {
            Toast.makeText(context, R.string.cannot_get_field_list,
                    Toast.LENGTH_LONG).show();
            fragment.sendResult(null);
        }
    }
}
