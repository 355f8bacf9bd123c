/*
 * The worker-thread run fetches the channel's field names and stops if the fragment has lost its
 * context or its loadTask was cleared or cancelled. Otherwise showFields runs on the main looper.
 * It hides the progress overlay and fills a ListDialog with one row per field, using the public
 * icon for type 0 and the private icon for every other type. It keeps the dialog in
 * fragment.channelPickerDialog. Choosing a row calls addWidget, which appends a WidgetConfig to
 * fragment.widgets, marks the editor changed and refreshes the menu and the list.
 */
package app.chart;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.elsarel.thingshow.R;

import java.util.HashMap;
import java.util.List;

import app.channels.AppUtils;

/**
 * Background task of the multiple chart editor's add flow: fetches the picked channel's field
 * names, then on the main thread shows them in a picker; the picked field is appended as a widget
 * whose URL is the field's JSON feed, carrying the chart parameters.
 */
public class FeedLoadTask implements Runnable {
    public final MultipleChartFragment fragment;
    public final ChannelData channel;

    public FeedLoadTask(MultipleChartFragment fragment, ChannelData channel) {
        this.fragment = fragment;
        this.channel = channel;
    }

    @Override
    public void run() {
        // An empty key is treated like no key, so fetchFieldNames receives null rather than "".
        String readKey = (channel.apiKey == null || channel.apiKey.isEmpty()) ? null : channel.apiKey;
        final List<String> fields = AppUtils.fetchFieldNames(channel.channelId, channel.baseUrl, readKey);
        // This check comes after the blocking fetch, so a fragment closed or a load cancelled
        // meanwhile gets no dialog.
        if (fragment.getContext() == null || fragment.loadTask == null || fragment.loadTask.isCancelled()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showFields(fields);
            }
        });
    }

    public final void showFields(final List<String> fields) {
        fragment.progressBar.setVisibility(View.GONE);
        fragment.overlay.setVisibility(View.GONE);
        if (fields == null || fields.isEmpty()) {
            Toast.makeText(fragment.getContext(), R.string.no_fields, Toast.LENGTH_LONG).show();
            return;
        }
        ListDialog dialog = new ListDialog(fragment.getActivity());
        dialog.title = fragment.getString(R.string.choose_field);
        for (String field : fields) {
            @SuppressLint("InflateParams")
            View view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.channel_dialog_item, null);
            ImageView img = view.findViewById(R.id.add_dialog_img);
            CardView imgHolder = view.findViewById(R.id.img_holder);
            if (channel.type == 0) {
                imgHolder.setCardBackgroundColor(fragment.getResources().getColor(R.color.ic_public));
                img.setContentDescription(fragment.getString(R.string.public_channel));
                img.setImageResource(R.drawable.ic_public);
            } else {
                imgHolder.setCardBackgroundColor(fragment.getResources().getColor(R.color.ic_private));
                img.setContentDescription(fragment.getString(R.string.private_channel));
                img.setImageResource(R.drawable.ic_private);
            }
            ((TextView) view.findViewById(R.id.add_dialog_text)).setText(field);
            dialog.items.add(view);
        }
        dialog.listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int index) {
                // Rows were added in the order of fields, so the dialog index picks the matching
                // field name.
                addWidget(fields.get(index));
            }
        };
        fragment.channelPickerDialog = dialog;
        dialog.show();
    }

    /**
     * Appends the field ("3. Label") as a widget; its URL follows the editor's interval mode.
     */
    public final void addWidget(String field) {
        WidgetConfig widget = new WidgetConfig();
        widget.channelLabel = "[" + channel.channelId + "] " + channel.name;
        // For "3. Temp", the title is "Temp" and fieldNumber is 3. Only the first character is
        // parsed as the number.
        widget.title = field.substring(3);
        widget.fieldNumber = Integer.parseInt(field.substring(0, 1));
        HashMap<String, String> params = new HashMap<>();
        params.put("bgcolor", "ffffff");
        params.put("color", "d62020");
        params.put("type", "line");
        // Checked gives a live chart of the last 60 results with update 15. Unchecked fixes the
        // chart to today, from 00:00:00 to 23:59:59.
        if (fragment.intervalCheckBox.isChecked()) {
            params.put("dynamic", "true");
            params.put("update", "15");
            params.put("results", "60");
        } else {
            String date = MultipleChartFragment.formatToday(fragment);
            params.put("dynamic", "false");
            params.put("start", date + " 00:00:00");
            params.put("end", date + " 23:59:59");
        }
        // For example, channel 42 and field 3 give baseUrl + "/channels/42/field/3.json" followed
        // by the query built from params.
        widget.url = AppUtils.buildQueryUrl(channel.baseUrl + "/channels/" + channel.channelId + "/field/"
                + widget.fieldNumber + ".json", params);
        widget.sourceType = channel.type;
        // Only type 1 channels copy their API key into the widget.
        if (widget.sourceType == 1) {
            widget.apiKey = channel.apiKey;
        }
        // The size is read before the add, so the new widget's order is its zero-based index in
        // the list.
        widget.order = fragment.widgets.size();
        fragment.widgets.add(widget);
        fragment.changed = true;
        fragment.updateMenu();
        fragment.adapter.notifyDataSetChanged();
    }
}
