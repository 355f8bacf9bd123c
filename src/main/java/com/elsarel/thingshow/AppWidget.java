package com.elsarel.thingshow;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import org.xml.sax.InputSource;

import java.io.StringReader;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import app.channels.AppUtils;
import app.chart.ChannelData;
import app.chart.ChannelDatabase;
import app.chart.WidgetConfig;

/**
 * The home-screen widget. Its configuration is the type-3 channel whose id is the app-widget id
 * (saved by FieldListFragment): it shows each item's last value, refreshes every `refresh`
 * minutes and posts the alerts set in the items' URLs.
 */
public class AppWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Each refresh alarm arrives here, so scheduling first keeps the chain going, one
            // refresh per `refresh` minutes.
            scheduleRefresh(context, appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, true, true);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences alerts = context.getSharedPreferences("app_widget", Context.MODE_PRIVATE);
        for (int appWidgetId : appWidgetIds) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(refreshIntent(context, appWidgetId));
            ChannelData channel = ChannelDatabase.getInstance(context).getChannelByIdAndType(appWidgetId, true);
            if (channel == null) continue;
            ChannelDatabase.getInstance(context).deleteChannel(channel.num);
            for (String key : alerts.getAll().keySet()) {
                // Alert keys are "<num>_<index>". The underscore keeps num 1 from also clearing
                // the keys of num 12, such as "12_0".
                if (key.startsWith(channel.num + "_")) alerts.edit().remove(key).apply();
            }
        }
    }

    /**
     * Schedules the widget's next refresh `refresh` minutes from now, replacing a pending one. The
     * refresh is an APPWIDGET_UPDATE broadcast, whose onUpdate schedules the one after.
     */
    public static void scheduleRefresh(Context context, int appWidgetId) {
        ChannelData channel = ChannelDatabase.getInstance(context).getChannelByIdAndType(appWidgetId, true);
        // Without a saved configuration no alarm is set, and the refresh chain stops until the
        // next onUpdate.
        if (channel == null) return;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + channel.refresh * 60000L, refreshIntent(context, appWidgetId));
    }

    public static PendingIntent refreshIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, AppWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        // The request code keeps one pending intent per widget. FLAG_UPDATE_CURRENT replaces its
        // extras instead of creating a second one.
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Draws the widget from its saved configuration.
     * fetch: then loads each item's last value from the channel server on a worker thread and
     * draws the widget again with the values (false leaves the values empty);
     * alert: checks the loaded values against the items' alert settings and notifies.
     */
    public static void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId,
                         boolean fetch, final boolean alert) {
        final ChannelDatabase db = ChannelDatabase.getInstance(context);
        final ChannelData channel = db.getChannelByIdAndType(appWidgetId, true);
        if (channel == null) return;
        final List<WidgetConfig> widgets = db.getWidgets(channel.num, null);
        // Drawn at once with empty values, so the widget shows its items before the network
        // answers.
        appWidgetManager.updateAppWidget(appWidgetId, draw(context, channel, widgets, null));
        if (!fetch) return;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final String[] values = new String[widgets.size()];
            // Fetched one after another, so values[i] always belongs to widgets.get(i).
            for (int i = 0; i < values.length; i++) values[i] = fetchValue(widgets.get(i));
            handler.post(() -> {
                if (db.getChannelByIdAndType(appWidgetId, true) == null) return; // deleted meanwhile
                // The time is stamped even if some values failed to load.
                channel.lastUpdate = System.currentTimeMillis();
                db.updateChannel(channel);
                appWidgetManager.updateAppWidget(appWidgetId, draw(context, channel, widgets, values));
                for (int i = 0; alert && i < values.length; i++) {
                    notifyAlert(context, channel, i, widgets.get(i), values[i]);
                }
            });
        }).start();
    }

    /** The item's last value as text, or null if it could not be loaded. */
    public static String fetchValue(WidgetConfig widget) {
        try {
            // Gauge and lamp items keep their source, <base>/channels/<id>/fields/<n>/last.json,
            // in the "url" parameter; field items are <base>/channels/<id>/charts/<n>?...
            String url = AppUtils.parseQueryParams(widget.url).get("url");
            if (url == null) url = widget.url;
            int at = url.indexOf("/channels/");
            String xml = AppUtils.fetchLastFieldValue(Integer.parseInt(url.substring(at + 10).split("/")[0]),
                    url.substring(0, at), widget.fieldNumber, widget.sourceType == 1 ? widget.apiKey : null);
            String value = XPathFactory.newInstance().newXPath().evaluate("/feed/field" + widget.fieldNumber,
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))));
            // XPath gives "" when the feed has no such field, and that counts as not loaded.
            return value.isEmpty() ? null : value;
        } catch (Exception e) {
            return null;
        }
    }

    /** values is null before the fetch. */
    public static RemoteViews draw(Context context, ChannelData channel, List<WidgetConfig> widgets, String[] values) {
        // The stored colour has six hex digits with no alpha, so it is forced opaque: "FFFFFF"
        // gives 0xFFFFFFFF.
        int textColor = 0xff000000 | Integer.parseInt(channel.textColor, 16);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
        // transparency is a percentage, so alpha = (100 - transparency) * 255 / 100
        views.setInt(R.id.widget_root, "setBackgroundColor",
                (100 - channel.transparency) * 255 / 100 << 24 | Integer.parseInt(channel.backgroundColor, 16));
        // Clear the list first so a redraw replaces the item views instead of appending to them.
        views.removeAllViews(R.id.items);
        for (int i = 0; i < widgets.size(); i++) {
            RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.app_widget_item);
            String value = values == null ? "" : values[i] == null ? context.getString(R.string.app_widget_load_failed) : values[i];
            try {
                // A round of -1 leaves values as they are. Round 2 turns "21.456" into "21.46".
                // The "" drawn before the fetch throws and stays empty.
                if (channel.round >= 0) value = String.format("%." + channel.round + "f", Float.parseFloat(value));
            } catch (NumberFormatException ignored) {
                // text values and the failure text are shown as they are
            }
            String units = AppUtils.parseQueryParams(widgets.get(i).url).get("units");
            item.setTextViewText(R.id.item_name, widgets.get(i).title);
            // Units are appended only to a loaded value, never to "" or the failure text.
            item.setTextViewText(R.id.item_value, values != null && values[i] != null && units != null ? value + " " + units : value);
            for (int id : new int[]{R.id.item_name, R.id.item_value}) {
                item.setTextColor(id, textColor);
                item.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, channel.fontSize);
            }
            item.setOnClickPendingIntent(R.id.item, chartIntent(context, channel, i));
            views.addView(R.id.items, item);
        }
        // The last-update time stands right of the items or below them (ctl), hidden until the
        // first update.
        boolean right = channel.controls.equals("right");
        int timeViewId = right ? R.id.time_right : R.id.time_down;
        views.setViewVisibility(R.id.time_right, right && channel.lastUpdate != 0 ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.time_down, !right && channel.lastUpdate != 0 ? View.VISIBLE : View.GONE);
        views.setTextColor(timeViewId, textColor);
        views.setTextViewTextSize(timeViewId, TypedValue.COMPLEX_UNIT_SP, channel.fontSize);
        // "since" runs the chronometer from the last update; the other keys are DateFormat styles
        // ("time_short", "date_medium", "medium_short" = date medium and time short, ...).
        boolean since = channel.timeType.equals("since");
        // This turns the wall-clock lastUpdate into an elapsedRealtime base. An update 5 minutes
        // ago shows 05:00, and the chronometer runs only for "since".
        views.setChronometer(timeViewId, SystemClock.elapsedRealtime() - System.currentTimeMillis() + channel.lastUpdate, null, since);
        if (!since) {
            String[] styles = channel.timeType.split("_");
            int style = styles[1].equals("short") ? DateFormat.SHORT : DateFormat.MEDIUM;
            DateFormat format = styles[0].equals("time") ? DateFormat.getTimeInstance(style)
                    : styles[0].equals("date") ? DateFormat.getDateInstance(style)
                    : DateFormat.getDateTimeInstance(styles[0].equals("short") ? DateFormat.SHORT : DateFormat.MEDIUM, style);
            views.setTextViewText(timeViewId, format.format(new Date(channel.lastUpdate)));
        }
        return views;
    }

    /** Opens MainActivity on the item's chart. */
    public static PendingIntent chartIntent(Context context, ChannelData channel, int index) {
        Intent intent = new Intent(context, MainActivity.class).putExtra("opcode", "view_chart")
                .putExtra("num", channel.num).putExtra("index", index)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // num * 8 + index keeps ids apart only while index is below 8: num 3, item 2 gives 26.
        // notifyAlert reuses it as the notification id.
        return PendingIntent.getActivity(context, channel.num * 8 + index, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Notifies when the value is above upper_value or below lower_value, unless notify_enabled is
     * false; with notify_once only until the value is back in range.
     */
    public static void notifyAlert(Context context, ChannelData channel, int index, WidgetConfig widget, String value) {
        HashMap<String, String> params = AppUtils.parseQueryParams(widget.url);
        String upper = params.get("upper_value"), lower = params.get("lower_value");
        SharedPreferences alerts = context.getSharedPreferences("app_widget", Context.MODE_PRIVATE);
        // The same key format that onDeleted clears by prefix.
        String key = channel.num + "_" + index;
        boolean above, below;
        try {
            float v = Float.parseFloat(value);
            // A value equal to a bound counts as in range.
            above = upper != null && v > Float.parseFloat(upper);
            below = lower != null && v < Float.parseFloat(lower);
        } catch (Exception e) {
            return; // not loaded, or not a number
        }
        if (!above && !below) {
            // Back in range clears the flag, so a notify_once alert can fire again the next time
            // the value leaves the range.
            alerts.edit().remove(key).apply();
            return;
        }
        // a missing notify_enabled counts as enabled
        if ("false".equals(params.get("notify_enabled"))
                || "true".equals(params.get("notify_once")) && alerts.getBoolean(key, false)) return;
        alerts.edit().putBoolean(key, true).apply();
        String sound = params.get("sound");
        boolean vibrate = "true".equals(params.get("vibrate"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel's sound and vibration are fixed once it is created: one channel per choice.
        String channelId = "alerts_" + vibrate + "_" + sound;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel alertChannel = new NotificationChannel(channelId, context.getString(R.string.app_widget_alerts),
                    NotificationManager.IMPORTANCE_HIGH);
            alertChannel.setSound(sound == null ? null : Uri.parse(sound),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            alertChannel.enableVibration(vibrate);
            manager.createNotificationChannel(alertChannel);
        }
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(widget.title)
                .setContentText(context.getString(above ? R.string.app_widget_above : R.string.app_widget_below,
                        value, above ? upper : lower))
                .setContentIntent(chartIntent(context, channel, index))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(sound == null ? null : Uri.parse(sound))
                .setVibrate(vibrate ? new long[]{0, 500, 250, 500} : null)
                .build();
        // FLAG_INSISTENT repeats the sound until the notification is opened or dismissed.
        if ("true".equals(params.get("notify_insist"))) notification.flags |= Notification.FLAG_INSISTENT;
        // Same id per item, so a new alert replaces that item's previous notification.
        manager.notify(channel.num * 8 + index, notification);
    }
}
