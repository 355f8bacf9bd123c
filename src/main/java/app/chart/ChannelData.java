package app.chart;

/**
 * Settings and metadata for one channel chart; the no-argument form leaves numbers at zero and
 * colours null.
 */
public class ChannelData {
public int mode;
public String name="";
public String channelId="";
public int type;
public int fontSize;
public long lastUpdate;
public int refresh;
public int round;
public int transparency;
public int order;
// The channel's row key (column num), set by ChannelDatabase.insertChannel.
public int num;
public String apiKey="";
public String controls="";
public String timeType="";
public String description="";
public String backgroundColor;
public String textColor;
public String baseUrl = "https://thingspeak.com";

public ChannelData()
{
}

public ChannelData(int type, String channelId, String name, String description, String baseUrl) {
this.type = type;
this.channelId = channelId;
this.name = name;
this.description = description;
this.apiKey="";
this.controls="";
// The full constructor sets display defaults and time type "since".
this.timeType="since";
this.baseUrl = baseUrl;
this.fontSize = 14;
this.refresh = 5;
this.lastUpdate = 0;
this.textColor="FFFFFF";
this.backgroundColor="3D6FB6";
this.transparency=10;
// -1 means the value is not rounded.
this.round=-1;
}

}
