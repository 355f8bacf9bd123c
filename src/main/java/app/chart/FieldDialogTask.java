/*
 * Runs on the main thread after the field names arrive, hiding the loading views and either
 * toasting that there are no fields or building a list dialog with one row per field. Every row
 * gets a public or private icon by the channel's type and shares one FieldChoiceListener, which
 * turns the chosen index into a new widget. The dialog is kept on the fragment before being shown.
 */
package app.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.elsarel.thingshow.R;

import java.util.Iterator;
import java.util.List;

public class FieldDialogTask implements Runnable {
    public final ChannelData channel;
    public final Context context;
    public final FieldListFragment fragment;
    public final List<String> fields;

    public FieldDialogTask(FieldListFragment fieldListFragment, List<String> fields, Context context, ChannelData channel) {
        this.fragment = fieldListFragment;
        this.fields = fields;
        this.context = context;
        this.channel = channel;
    }

    @Override
    public void run() {
        // Both loading views hide even when the list turns out empty.
        this.fragment.progressBar.setVisibility(View.GONE);
        this.fragment.overlay.setVisibility(View.GONE);
        // A null list, as from a failed fetch, is treated the same as an empty one.
        if (this.fields == null || this.fields.isEmpty()) {
            Toast.makeText(this.context, R.string.no_fields, Toast.LENGTH_LONG).show();
            return;
        }
        // One listener serves all rows; it gets the clicked index, which lines up with fields
        // because rows are added in list order.
        FieldChoiceListener listener = new FieldChoiceListener(fragment, channel, fields);
        ListDialog dialog = new ListDialog(fragment.getActivity());
        dialog.title = fragment.getString(R.string.choose_field);
        Iterator<String> it = fields.iterator();
        while (it.hasNext()) {
            // Each field gets its own inflated row view with no parent.
            View view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.channel_dialog_item, null);
            ImageView img = view.findViewById(R.id.add_dialog_img);
            CardView imgHolder = view.findViewById(R.id.img_holder);
            TextView txt = view.findViewById(R.id.add_dialog_text);
            // Channel type 0 gets the public icon and color, every other type the private one.
            if (channel.type == 0) {
                imgHolder.setCardBackgroundColor(fragment.getResources().getColor(R.color.ic_public));
                img.setContentDescription(fragment.getString(R.string.public_channel));
                img.setImageResource(R.drawable.ic_public);
            } else {
                imgHolder.setCardBackgroundColor(fragment.getResources().getColor(R.color.ic_private));
                img.setContentDescription(fragment.getString(R.string.private_channel));
                img.setImageResource(R.drawable.ic_private);
            }
            // it.next() is called once per loop, after the icon setup, so each row takes the next
            // field name.
            txt.setText(it.next());
            // The listener is set on every pass, but it is the same object, so only the final
            // value matters.
            dialog.listener = listener;
            dialog.items.add(view);
        }
        // Kept on the fragment so the dialog can be reached after it is shown.
        fragment.pickerDialog = dialog;
        dialog.show();
    }
}
