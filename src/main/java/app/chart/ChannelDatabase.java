/*
 * Stores chart channels and their widget settings in two SQLite tables, mapping rows to
 * ChannelData and WidgetConfig objects field by field. Rows in channels are keyed by num, the row
 * id assigned on insert, and channel_widgets rows point back to a channel through that same num.
 * The type column splits channels into two lists: with the appWidget flag, lookups and
 * loadChannels pick either type 3 or every other type. loadChannels reads rows ordered by pos and
 * writes back, through updateChannel, any pos that differs from the row's list index. onOpen adds
 * three columns to older channels tables on every open, and onUpgrade drops and recreates both
 * tables.
 */
package app.chart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The database file is named channels at schema version 1; raising that number makes the helper
 * call onUpgrade, which discards all stored rows.
 */
public class ChannelDatabase extends SQLiteOpenHelper {
  /**
   * Filled once by getInstance and reused afterwards; it is public and not final, so other code
   * can also read or replace it.
   */
  public static ChannelDatabase sInstance;
  public ChannelDatabase(Context context) {
    super(context, "channels", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // No UNIQUE constraint covers id or type, so one channel id can be stored several times; the
    // lookups by id return only one of the matching rows.
    String query = "CREATE TABLE channels" +
            " (num INTEGER PRIMARY KEY," +
            " pos INTEGER," +
            " id INTEGER," +
            " type INTEGER," +
            " api_key TEXT," +
            " name TEXT," +
            " description TEXT," +
            " url TEXT," +
            " ctl TEXT," +
            " text_size INTEGER," +
            " refresh INTEGER," +
            " last_refresh INTEGER," +
            " color TEXT," +
            " bg_color TEXT," +
            " transparency INTEGER," +
            " round INTEGER," +
            " time_type TEXT)";
    db.execSQL(query);
    // There is no primary key here. Several rows can share a num and even a url, and
    // deleteWidgetByUrl removes all such rows at once.
    query = "CREATE TABLE channel_widgets" +
            " (num INTEGER," +
            " pos INTEGER," +
            " title TEXT," +
            " short_title TEXT," +
            " url TEXT," +
            " saved_url TEXT," +
            " visible INTEGER," +
            " width INTEGER," +
            " height INTEGER," +
            " type INTEGER," +
            " field INTEGER," +
            " api_key TEXT)";
    db.execSQL(query);
  }

  /**
   * Uses the application context so the cached helper does not keep an activity alive;
   * synchronized so that two threads calling at the same moment cannot both create an instance.
   */
  public static synchronized ChannelDatabase getInstance(Context context) {
    if(sInstance == null)
      sInstance = new ChannelDatabase(context.getApplicationContext());
    return sInstance;
  }

  public void insertChannel(ChannelData channel) {
    // On any exception the catch is empty and setTransactionSuccessful is skipped, so
    // endTransaction rolls back and the caller gets no error.
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      ContentValues values = new ContentValues();
      // new channels go to the end; loadChannels renumbers positions afterwards
      values.put("pos", Integer.MAX_VALUE);
      values.put("id", channel.channelId);
      values.put("type", channel.type);
      values.put("api_key", channel.apiKey);
      values.put("name", channel.name);
      values.put("description", channel.description);
      values.put("url", channel.baseUrl);
      values.put("ctl", channel.controls);
      values.put("time_type", channel.timeType);
      values.put("text_size", channel.fontSize);
      values.put("refresh", channel.refresh);
      values.put("last_refresh", channel.lastUpdate);
      values.put("color", channel.textColor);
      values.put("bg_color", channel.backgroundColor);
      values.put("transparency", channel.transparency);
      values.put("round", channel.round);
      // "num" is INTEGER PRIMARY KEY, so SQLite fills it with the new row id. That id is returned
      // here and becomes the channel's num, the key used by every other method.
      long rowId = db.insertOrThrow("channels", null, values);
      db.setTransactionSuccessful();
      // Set only after a successful insert. If the insert throws, channel.num keeps its previous
      // value.
      channel.num = (int)rowId;
    }
    catch(Exception ex) {
    }
    finally {
      db.endTransaction();
    }
  }

  /**
   * channelNum must be the "num" of an existing channel, as returned by insertChannel. Nothing
   * here checks that the channel exists.
   */
  public void insertWidget(int channelNum, WidgetConfig widget) {
    // widget.order is stored as pos unchanged. getWidgets sorts by it, but unlike channels, widget
    // positions are never renumbered.
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      ContentValues values = new ContentValues();
      values.put("num", channelNum);
      values.put("pos", widget.order);
      values.put("title", widget.channelLabel);
      values.put("short_title", widget.title);
      values.put("url", widget.url);
      values.put("saved_url", widget.savedUrl);
      values.put("visible", widget.visible ? 1 : 0);
      values.put("width", widget.width);
      values.put("height", widget.height);
      values.put("type", widget.sourceType);
      values.put("field", widget.fieldNumber);
      values.put("api_key", widget.apiKey);
      // A failed insert is rolled back and ignored in the same way as in insertChannel.
      db.insertOrThrow("channel_widgets", null, values);
      db.setTransactionSuccessful();
    }
    catch(Exception ex) {
    }
    finally {
      db.endTransaction();
    }
  }

  /**
   * Each delete commits on its own, and matching no rows is not an error. Positions keep a gap
   * afterwards: channels at pos 0, 1, 2 with pos 1 deleted leave 0 and 2 until the next
   * loadChannels stores 2 as 1.
   */
  public void deleteChannel(int num) {
    SQLiteDatabase db = getWritableDatabase();
    db.delete("channels", "num = " + num, null);
    db.delete("channel_widgets", "num = " + num, null);
  }

  public void deleteWidgetByUrl(int channelNum, String url) {
    SQLiteDatabase db = getWritableDatabase();
    // String.valueOf turns a null url into the text "null". Such a call therefore matches only
    // rows holding that text, never rows whose url is SQL NULL.
    db.delete("channel_widgets", "num = " + channelNum + " AND url = ?", new String[] { String.valueOf(url) });
  }

  public void deleteWidgets(int channelNum) {
    SQLiteDatabase db = getWritableDatabase();
    db.delete("channel_widgets", "num = " + channelNum, null);
  }

  public ChannelData getChannelByIdAndType(int channelId, boolean appWidget) {
    ChannelData channel = null;
    // With appWidget true only type 3 rows match, and with false every other type does. For
    // example, id 42 with appWidget false skips a type 3 row that also has id 42.
    String query = "SELECT * FROM channels " +
                   "WHERE type " + (appWidget ? "= " : "!= ") + 3 +
                   " AND id = " + channelId;
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.rawQuery(query, null);
    try {
      // Throwing on an empty result jumps to the empty catch, so no match returns null. An
      // exception after the object is created still returns it, partly filled.
      if(!cursor.moveToFirst())
        throw new Exception();
      channel = new ChannelData();
      // The id column is INTEGER but is read as text, so a stored 42 comes back as "42".
      channel.channelId = cursor.getString(cursor.getColumnIndex("id"));
      channel.apiKey = cursor.getString(cursor.getColumnIndex("api_key"));
      channel.num = cursor.getInt(cursor.getColumnIndex("num"));
      channel.order = cursor.getInt(cursor.getColumnIndex("pos"));
      channel.type = cursor.getInt(cursor.getColumnIndex("type"));
      channel.name = cursor.getString(cursor.getColumnIndex("name"));
      channel.description = cursor.getString(cursor.getColumnIndex("description"));
      channel.fontSize = cursor.getInt(cursor.getColumnIndex("text_size"));
      channel.refresh = cursor.getInt(cursor.getColumnIndex("refresh"));
      channel.lastUpdate = cursor.getLong(cursor.getColumnIndex("last_refresh"));
      channel.textColor = cursor.getString(cursor.getColumnIndex("color"));
      channel.backgroundColor = cursor.getString(cursor.getColumnIndex("bg_color"));
      channel.transparency = cursor.getInt(cursor.getColumnIndex("transparency"));
      channel.round = cursor.getInt(cursor.getColumnIndex("round"));
      channel.baseUrl = cursor.getString(cursor.getColumnIndex("url"));
      channel.controls = cursor.getString(cursor.getColumnIndex("ctl"));
      channel.timeType = cursor.getString(cursor.getColumnIndex("time_type"));
    }
    catch(Exception e) {
    }
    finally {
      // The finally block closes the cursor on every path, including the thrown no-match case.
      if(cursor != null && !cursor.isClosed())
        cursor.close();
    }
    return channel;
  }

  /**
   * Looks a channel up by its row id (num). Returns null if there is none.
   */
  public ChannelData getChannelByNum(int num) {
    ChannelData channel = null;
    String query = "SELECT * FROM channels WHERE num = " + num;
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.rawQuery(query, null);
    try {
      // The column reads below repeat those in getChannelByIdAndType and loadChannels. Any change
      // to the channel columns must be made in all three, and in insertChannel and updateChannel.
      if(!cursor.moveToFirst())
        throw new Exception();
      channel = new ChannelData();
      channel.channelId = cursor.getString(cursor.getColumnIndex("id"));
      channel.apiKey = cursor.getString(cursor.getColumnIndex("api_key"));
      channel.num = cursor.getInt(cursor.getColumnIndex("num"));
      channel.order = cursor.getInt(cursor.getColumnIndex("pos"));
      channel.type = cursor.getInt(cursor.getColumnIndex("type"));
      channel.name = cursor.getString(cursor.getColumnIndex("name"));
      channel.description = cursor.getString(cursor.getColumnIndex("description"));
      channel.fontSize = cursor.getInt(cursor.getColumnIndex("text_size"));
      channel.refresh = cursor.getInt(cursor.getColumnIndex("refresh"));
      channel.lastUpdate = cursor.getLong(cursor.getColumnIndex("last_refresh"));
      channel.textColor = cursor.getString(cursor.getColumnIndex("color"));
      channel.backgroundColor = cursor.getString(cursor.getColumnIndex("bg_color"));
      channel.transparency = cursor.getInt(cursor.getColumnIndex("transparency"));
      channel.round = cursor.getInt(cursor.getColumnIndex("round"));
      channel.baseUrl = cursor.getString(cursor.getColumnIndex("url"));
      channel.controls = cursor.getString(cursor.getColumnIndex("ctl"));
      channel.timeType = cursor.getString(cursor.getColumnIndex("time_type"));
    }
    catch(Exception e) {
    }
    finally {
      if(cursor != null && !cursor.isClosed())
        cursor.close();
    }
    return channel;
  }

  public void loadChannels(List<ChannelData> channels, boolean appWidget) {
    // The caller's list is emptied in place rather than replaced, so anything holding a reference
    // to it sees the reload. After a failure the list may be empty or only partly refilled.
    while(!channels.isEmpty())
      channels.remove(0);
    String query = "SELECT * FROM channels " +
                   "WHERE type " + (appWidget ? "= " : "!= ") + 3 +
                   " ORDER BY pos";
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.rawQuery(query, null);
    try {
      // An empty result skips the loop, leaving the list empty, and the renumbering loop then does
      // nothing.
      if(cursor.moveToFirst()) {
        do {
          ChannelData channel = new ChannelData();
          channel.channelId = cursor.getString(cursor.getColumnIndex("id"));
          channel.num = cursor.getInt(cursor.getColumnIndex("num"));
          channel.order = cursor.getInt(cursor.getColumnIndex("pos"));
          channel.type = cursor.getInt(cursor.getColumnIndex("type"));
          channel.apiKey = cursor.getString(cursor.getColumnIndex("api_key"));
          channel.name = cursor.getString(cursor.getColumnIndex("name"));
          channel.description = cursor.getString(cursor.getColumnIndex("description"));
          channel.fontSize = cursor.getInt(cursor.getColumnIndex("text_size"));
          channel.refresh = cursor.getInt(cursor.getColumnIndex("refresh"));
          channel.lastUpdate = cursor.getLong(cursor.getColumnIndex("last_refresh"));
          channel.textColor = cursor.getString(cursor.getColumnIndex("color"));
          channel.backgroundColor = cursor.getString(cursor.getColumnIndex("bg_color"));
          channel.transparency = cursor.getInt(cursor.getColumnIndex("transparency"));
          channel.round = cursor.getInt(cursor.getColumnIndex("round"));
          channel.baseUrl = cursor.getString(cursor.getColumnIndex("url"));
          channel.controls = cursor.getString(cursor.getColumnIndex("ctl"));
          channel.timeType = cursor.getString(cursor.getColumnIndex("time_type"));
          channels.add(channel);
        }
        while(cursor.moveToNext());
      }
      // keep stored positions contiguous with the list order
      for(int i = 0; i < channels.size(); ++i ) {
        ChannelData channel = channels.get(i);
        // Renumbering covers only the filtered set, so type 3 channels and the others each get
        // their own 0..n-1. Stored positions 0, 5 and MAX_VALUE become 0, 1 and 2. Only rows whose
        // pos changed are written, each in its own updateChannel transaction.
        if(channel.order != i) {
          channel.order = i;
          updateChannel(channel);
        }
      }
    }
    catch(Exception e) {
    }
    finally {
      if(cursor != null && !cursor.isClosed())
        cursor.close();
    }
  }

  public List<WidgetConfig> getWidgets(int channelNum, String apiKey) {
    List<WidgetConfig> widgets = new ArrayList<WidgetConfig>();
    // Rows come back in stored pos order. The num filter alone selects the rows; the apiKey
    // argument plays no part in the query.
    String query = "SELECT * FROM channel_widgets WHERE num = " + channelNum + " ORDER BY pos";
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.rawQuery(query, null);
    try {
      // No rows throws into the empty catch, so the method returns an empty list, never null.
      if(!cursor.moveToFirst())
        throw new Exception();
      do {
        WidgetConfig widget = new WidgetConfig();
        widget.order = cursor.getInt(cursor.getColumnIndex("pos"));
        widget.channelLabel = cursor.getString(cursor.getColumnIndex("title"));
        widget.title = cursor.getString(cursor.getColumnIndex("short_title"));
        widget.url = cursor.getString(cursor.getColumnIndex("url"));
        widget.savedUrl = cursor.getString(cursor.getColumnIndex("saved_url"));
        widget.visible = cursor.getInt(cursor.getColumnIndex("visible")) == 1;
        widget.width = cursor.getInt(cursor.getColumnIndex("width"));
        widget.height = cursor.getInt(cursor.getColumnIndex("height"));
        widget.sourceType = cursor.getInt(cursor.getColumnIndex("type"));
        widget.fieldNumber = cursor.getInt(cursor.getColumnIndex("field"));
        widget.apiKey = cursor.getString(cursor.getColumnIndex("api_key"));
        widgets.add(widget);
      }
      while(cursor.moveToNext());
    }
    catch(Exception e) {
    }
    finally {
      if(cursor != null && !cursor.isClosed())
        cursor.close();
    }
    return widgets;
  }

  @Override
  public void onOpen(SQLiteDatabase db) {
    // Each probe selects a single column. If the column is missing, the query throws and the catch
    // adds it and fills every existing row with a default. The checks run on every open, and a
    // column that already exists costs only that one query.
    super.onOpen(db);
    // add columns missing from older databases, with default values
    Cursor cursor = null;
    try {
      cursor = db.rawQuery("SELECT url FROM channels", null);
    }
    catch(Exception e) {
      // The column is added without a DEFAULT, so later rows get NULL here unless they are
      // inserted with a value; insertChannel always supplies one.
      db.execSQL("ALTER TABLE channels ADD COLUMN url TEXT");
      ContentValues values = new ContentValues();
      values.put("url", "https://thingspeak.com");
      db.update("channels", values, null, null);
    }
    finally {
      if(cursor != null && !cursor.isClosed())
        cursor.close();
    }
    try {
      // The cursor variable is reused across the probes. Each finally closes the cursor from its
      // own probe, so no cursor stays open into the next check.
      cursor = db.rawQuery("SELECT ctl FROM channels", null);
    }
    catch(Exception e) {
      db.execSQL("ALTER TABLE channels ADD COLUMN ctl TEXT");
      ContentValues values = new ContentValues();
      values.put("ctl", "");
      db.update("channels", values, null, null);
    }
    finally {
      if(cursor != null && !cursor.isClosed())
        cursor.close();
    }
    try {
      cursor = db.rawQuery("SELECT time_type FROM channels", null);
    }
    catch(Exception e) {
      // time_type is the last added column. Existing rows get "since", the same kind of value that
      // insertChannel and updateChannel copy from channel.timeType.
      db.execSQL("ALTER TABLE channels ADD COLUMN time_type TEXT");
      ContentValues values = new ContentValues();
      values.put("time_type", "since");
      db.update("channels", values, null, null);
    }
    finally {
      if(cursor != null && !cursor.isClosed())
        cursor.close();
    }
  }

  /**
   * Saves every column except num, matching the row by channel.num. If no row has that num,
   * nothing changes.
   */
  public void updateChannel(ChannelData channel) {
    // Used for normal edits and also by loadChannels while renumbering positions. A failure rolls
    // the transaction back with no error reported, so a caller cannot tell it apart from a
    // successful save.
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      ContentValues values = new ContentValues();
      values.put("pos", channel.order);
      values.put("id", channel.channelId);
      values.put("type", channel.type);
      values.put("api_key", channel.apiKey);
      values.put("name", channel.name);
      values.put("description", channel.description);
      values.put("url", channel.baseUrl);
      values.put("ctl", channel.controls);
      values.put("time_type", channel.timeType);
      values.put("text_size", channel.fontSize);
      values.put("refresh", channel.refresh);
      values.put("last_refresh", channel.lastUpdate);
      values.put("color", channel.textColor);
      values.put("bg_color", channel.backgroundColor);
      values.put("transparency", channel.transparency);
      values.put("round", channel.round);
      // channel.num must come from the database. An unsaved channel updates no row.
      db.update("channels", values, "num=" + channel.num, null);
      db.setTransactionSuccessful();
    }
    catch(Exception ex) {
    }
    finally {
      db.endTransaction();
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any upgrade deletes all stored channels and widgets and nothing is migrated. The new tables
    // already contain url, ctl and time_type, so the probes in onOpen then find every column.
    if(oldVersion != newVersion) {
      db.execSQL("DROP TABLE IF EXISTS channels");
      db.execSQL("DROP TABLE IF EXISTS channel_widgets");
      onCreate(db);
    }
  }
}
