/*
 * Fetches the feed for each field of the owning ChartFragment in list order, on whatever thread
 * runs it. Once the first entry's created_at parses with dateFormat, the raw JSON is kept in
 * feedResults at that field's index. The first failure stops the loop and posts false through
 * ChartFragment.postResult; a failure is no content, a missing or empty feeds array, or an
 * unparseable date. True is posted only after every field passes, with the same array.
 */
package app.chart;

import app.channels.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedValidationTask implements Runnable {
	public final ChartFragment owner;
	public final SimpleDateFormat dateFormat;
	/**
	 * Needs at least one slot per field; slots filled before a failure keep their JSON.
	 */
	public final String[] feedResults;

	public void run() {
		for (int j = 0; j < owner.fields.size(); j++) {
			WidgetConfig field = owner.fields.get(j);
			HashMap<String, String> url_params = AppUtils.parseQueryParams(field.url);
			// The API key is added to the query only when it is non-empty.
			if ((field.apiKey != null) && (field.apiKey.length() > 0))
				url_params.put("api_key", field.apiKey);
			String url = AppUtils.buildQueryUrl(field.url, url_params);
			// The offset parameter is the device zone's current offset in hours, daylight saving
			// included; for example +5:30 becomes 5.5.
			if (owner.hasStartTime) {
				url = url + "&offset=" + AppUtils.timeZoneOffsetHours();
			}
			String jsonString = AppUtils.readUrlContent(url);
			try {
				if (jsonString == null)
					throw new CancellationException();
				JSONObject jsonObj = new JSONObject(jsonString);
				JSONArray feeds = jsonObj.getJSONArray("feeds");
				JSONObject firstEntry = feeds.getJSONObject(0);
				String date_time = firstEntry.getString("created_at");
				Date date = dateFormat.parse(date_time);
				if (date == null)
					throw new CancellationException();
				feedResults[j] = jsonString;
			} catch (Exception ignored) {
				ChartFragment.postResult(owner, false, feedResults, dateFormat);
				return;
			}
		}
		ChartFragment.postResult(owner, true, feedResults, dateFormat);
	}

	public FeedValidationTask(ChartFragment owner, SimpleDateFormat dateFormat, String[] feedResults) {
		this.owner = owner;
		this.dateFormat = dateFormat;
		this.feedResults = feedResults;
	}
}
