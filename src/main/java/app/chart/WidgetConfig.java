/*
 * Serializable description of one widget, passed in bundles and broadcast intents; its url carries
 * the widget's settings as query parameters.
 */
package app.chart;

import java.io.Serializable;

public class WidgetConfig implements Serializable {
    public String url = "";
    public boolean isChart = false;
    public boolean reload = false;
    public boolean visible = true;
    public String savedUrl = "";
    public String title = "";
    public String channelLabel = "";
    /**
     * Null unless the channel is private; sourceType 1 marks a private channel whose key is kept
     * here, and 0 a public one.
     */
    public String apiKey = null;
    public int fieldNumber = 0;
    public int sourceType = 0;
    public int order = 0;
    public int height = 0;
    public int width = 0;

    public WidgetConfig() { }

    /**
     * Copies each of the thirteen fields one by one; string fields end up as shared references to
     * the same immutable strings.
     */
    public WidgetConfig(WidgetConfig config) {
        this.channelLabel = config.channelLabel;
        this.title = config.title;
        this.url = config.url;
        this.savedUrl = config.savedUrl;
        this.apiKey = config.apiKey;
        this.sourceType = config.sourceType;
        this.width = config.width;
        this.height = config.height;
        this.order = config.order;
        this.fieldNumber = config.fieldNumber;
        this.reload = config.reload;
        this.visible = config.visible;
        this.isChart = config.isChart;
    }
}
