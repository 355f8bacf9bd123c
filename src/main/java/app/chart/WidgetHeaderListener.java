package app.chart;

/**
 * Implemented by the host activity so editors can set the header title, description and icon.
 */
public interface WidgetHeaderListener {

    void setHeader(String channelName, String description, int iconId);
}
