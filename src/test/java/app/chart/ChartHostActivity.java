package app.chart;

import androidx.appcompat.app.AppCompatActivity;

/** Test host for the chart fragments: a plain activity that takes their header. */
public class ChartHostActivity extends AppCompatActivity implements WidgetHeaderListener {
    public String header;

    @Override
    public void setHeader(String channelName, String description, int iconId) {
        header = channelName;
    }
}
