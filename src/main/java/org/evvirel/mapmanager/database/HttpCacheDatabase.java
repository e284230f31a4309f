/*
 * Stores HTTP responses in the http_cache table, one row per URL, with response time, size, expiry
 * and optional body. put replaces any row for the URL, and get reads a row back into an
 * HttpCacheEntry, optionally deleting it once its expiry has passed.
 */
package org.evvirel.mapmanager.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.Date;
import java.util.Locale;

public class HttpCacheDatabase extends MapDatabase {
  public HttpCacheDatabase(Context context) {
    super(context);
  }

  private HttpCacheEntry readFirst(Cursor cursor) {
    if (cursor == null) {
      return null;
    }

    try {
      if (cursor.moveToNext()) {
        HttpCacheEntry entry = new HttpCacheEntry();
        fillEntry(entry, cursor);
        return entry;
      }
    } finally {
      cursor.close();
    }

    return null;
  }

  public HttpCacheEntry get(String url, boolean removeExpired) {
    HttpCacheEntry entry = readFirst(db.query("http_cache", null, "url=?", new String[]{url}, null, null, null));
    if (entry == null) {
      return null;
    }
    // An expired row is deleted only when the caller asks; otherwise it is returned and the caller
    // must check isExpired.
    if (removeExpired && entry.isExpired()) {
      Log.d("HttpCache", "Cache expired: " + entry.getUrl());
      db.delete("http_cache", "url=?", new String[]{url});
      entry = null;
    }
    return entry;
  }

  /**
   * Insert the response into the database.
   *
   * @param url     the URL
   * @param time    the response time
   * @param size    the response size
   * @param expire  the expire time, one hour from now if null
   * @param content the content, if any
   */
  public void put(String url, Date time, long size, Date expire, byte[] content) {
    // Example: with the clock at 1,000,000 ms, expire becomes 4,600,000 ms.
    if (expire == null) {
      expire = new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS);
    }

    // Deleting first lets the insert below succeed when the URL, the primary key, is already
    // cached.
    db.delete("http_cache", "url=?", new String[]{url});
    String sql = String.format(Locale.ENGLISH, "INSERT INTO %s (%s,%s,%s,%s,%s) VALUES(?,?,?,?,?)",
        "http_cache", "url", "time", "size", "expire", "data");
    SQLiteStatement statement = db.compileStatement(sql);
    statement.clearBindings();
    statement.bindString(1, url);
    statement.bindLong(2, time.getTime());
    statement.bindLong(3, size);
    statement.bindLong(4, expire.getTime());
    // A null body is stored as SQL NULL.
    if (content == null) {
      statement.bindNull(5);
    } else {
      statement.bindBlob(5, content);
    }
    statement.executeInsert();
    statement.close();
  }

  /**
   * Copies the five columns into the entry; time and expire are stored as epoch milliseconds and
   * wrapped back into Date objects.
   */
  void fillEntry(HttpCacheEntry entry, Cursor cursor) {
    entry.url = cursor.getString(cursor.getColumnIndex("url"));
    entry.time = new Date(cursor.getLong(cursor.getColumnIndex("time")));
    entry.size = cursor.getLong(cursor.getColumnIndex("size"));
    entry.expire = new Date(cursor.getLong(cursor.getColumnIndex("expire")));
    entry.data = cursor.getBlob(cursor.getColumnIndex("data"));
  }
}
