package app.chart;

/**
 * Settings and metadata for one channel chart; the no-argument form leaves numbers at zero and
 * colours null.
 */
public class ChannelData {
public int mode;
public String fieldName="";
public String channelName="";
public int channelId;
public int fontSize;
public long lastUpdate;
public int lineWidth;
public int id;
public int pointCount;
public int order;
// The channel's row key (column num), set by ChannelDatabase.insertChannel.
public int position;
public String dataType="";
public String timezone="";
public String aggregation="";
public String apiKey="";
public String lineColor;
public String backgroundColor;
public String baseUrl = "https://thingspeak.com";

public ChannelData()
{
}

public ChannelData(int channelId, String channelName, String fieldName, String apiKey, String baseUrl) {
this.channelId = channelId;
this.channelName = channelName;
this.fieldName = fieldName;
this.apiKey = apiKey;
this.dataType="";
this.timezone="";
// The full constructor sets display defaults and aggregation "since".
this.aggregation="since";
this.baseUrl = baseUrl;
this.fontSize = 14;
this.lineWidth = 5;
this.lastUpdate = 0;
this.backgroundColor="FFFFFF";
this.lineColor="3D6FB6";
this.pointCount=10;
// -1 marks an entry that has no stored id yet.
this.id=-1;
}

}
