/*
 * Fills the chart marker bubble when a point is highlighted: it shows a series name, the point's
 * value and its date and time, on a rounded white background outlined in the series color. Either
 * a single widget with a baseTime is set, or a widgets list with one start time per data set in
 * timestamps, indexed by the highlight's data-set index. The color and short_title come from the
 * query parameters of chartUrl when it is set, otherwise from the widget config's url.
 */
package app.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsarel.thingshow.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import app.channels.AppUtils;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ViewConstructor")
public class ChartMarkerView extends MarkerView {

    public final TextView nameView;
    public final TextView valueView;
    public final TextView dateTimeView;
    public final LinearLayout mainLayout;

    public final DateFormat dateFormat = DateFormat.getDateTimeInstance();

    public List<WidgetConfig> widgets;
    public WidgetConfig widget;

    public long[] timestamps;
    public long baseTime;

    public String chartUrl;

    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);

        mainLayout = findViewById(R.id.main);
        nameView = findViewById(R.id.name);
        valueView = findViewById(R.id.value);
        dateTimeView = findViewById(R.id.datetime);
    }

    @Override
    public MPPointF getOffset() {
        // Shifts the marker left by half its width and up by its full height so its bottom center
        // sits on the point; a 200 by 80 marker gets (-100, -80).
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }

    @Override
    public void refreshContent(Entry e, Highlight h) {
        WidgetConfig config = widget;
        if(config == null) {
            // With no single widget set, the config is looked up by the data-set index in
            // h.getDataSetIndex(); widgets must be set in that case.
            config = widgets.get(h.getDataSetIndex());
        }
        HashMap<String, String> extras = AppUtils.parseQueryParams(
                chartUrl == null ? config.url : chartUrl);

        // The default and parsed colors are 24-bit RGB with no alpha; a value too big for an int,
        // such as eight hex digits starting with 8, throws and keeps the default.
        int strokeColor = 0xd62020;
        String color = extras.get("color");
        if(color != null) {
            try {
                strokeColor = Integer.parseInt(color, 16);
            } catch(Exception ignored) { }
        }

        String name;
        if(widget != null) {
            name = widget.title.isEmpty() ? widget.channelLabel : widget.title;
            nameView.setText(name);
        } else {
            name = config.title;
            String shortTitle = extras.get("short_title");
            if(shortTitle != null && !shortTitle.isEmpty()) {
                name = shortTitle;
            }
            nameView.setText(name);
        }

        // Whole values drop the trailing ".0": 12.0 shows as "12", while 12.5 shows as "12.5".
        float valueFloat = e.getY();
        if(valueFloat == Math.round(valueFloat)) {
            valueView.setText(String.valueOf(Math.round(valueFloat)));
        } else {
            valueView.setText(String.valueOf(valueFloat));
        }
        valueView.setText(valueView.getText());

        long timestamp;
        if(widget != null) {
            // X is an offset in seconds, truncated to a whole number before scaling; baseTime
            // 1000000 with x = 60.7 gives 1060000 ms.
            timestamp = baseTime + (long) e.getX() * 1000;
        } else {
            timestamp = timestamps[h.getDataSetIndex()] + ((long) e.getX() * 1000);
        }
        dateTimeView.setText(dateFormat.format(timestamp));

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(0xddffffff);
        // Subtracting 0x1000000 adds a full alpha byte to a 24-bit color: 0xd62020 becomes
        // 0xffd62020, an opaque stroke.
        shape.setStroke(AppUtils.dpToPx(2), strokeColor - 0x1000000);
        shape.setCornerRadius(10f);
        mainLayout.setBackground(shape);

        super.refreshContent(e, h);
    }
}
