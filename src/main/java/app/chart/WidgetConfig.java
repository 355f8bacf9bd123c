package app.chart;

import java.io.Serializable;

/**
 * Serializable so it can travel in bundles and broadcast intents; per-widget settings are carried
 * in url.
 */
public class WidgetConfig implements Serializable {
    public String url = "";
    public boolean pinned = false;
    public boolean showLabel = false;
    public boolean visible = true;
    public String units = "";
    public String title = "";
    public String channelLabel = "";
    /**
     * Null means no API key; the editors treat a non-null, non-empty key as a private source.
     */
    public String apiKey = null;
    public int fieldNumber = 0;
    public int sourceType = 0;
    public int rowSpan = 0;
    public int height = 0;
    public int width = 0;

    public WidgetConfig() { }

    /**
     * Field-by-field copy; the string fields share the same references as the source.
     */
    public WidgetConfig(WidgetConfig config) {
        this.channelLabel = config.channelLabel;
        this.title = config.title;
        this.url = config.url;
        this.units = config.units;
        this.apiKey = config.apiKey;
        this.sourceType = config.sourceType;
        this.width = config.width;
        this.height = config.height;
        this.rowSpan = config.rowSpan;
        this.fieldNumber = config.fieldNumber;
        this.showLabel = config.showLabel;
        this.visible = config.visible;
        this.pinned = config.pinned;
    }
}
