package app.chart;

/**
 * Implemented by the host activity so editors can set the header title, subtitle and icon.
 */
public interface WidgetHeaderListener {

    void setHeader(String title, String subtitle, int iconId);
}
