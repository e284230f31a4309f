/*
 * Records downloads in a download table keyed by URL and links them to map ids in a map table, so
 * one download can serve several maps. insert writes the download row together with its links.
 * removeDownload drops links first and deletes the download row only when no link to its URL
 * remains, returning the stored id so the caller can act on it. Lookups turn rows into
 * DownloadItem objects through readRow, and listMaps resolves linked map ids through a
 * MapRepository.
 */
package org.evvirel.mapmanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.evvirel.mapmanager.BaseProduct;
import org.evvirel.mapmanager.DownloadItem;
import org.evvirel.mapmanager.MapProduct;
import org.evvirel.mapmanager.MapRepository;

/**
 * The download database, tracking downloads and the maps using them.
 */
public class DownloadDatabase extends BaseDatabase {
  public DownloadDatabase(Context context) {
    this(context, false);
  }

  /**
   * readOnly picks the helper's readable handle; otherwise the writable one is opened, which the
   * insert and delete methods need.
   */
  public DownloadDatabase(Context context, boolean readOnly) {
    DownloadDatabaseHelper helper = new DownloadDatabaseHelper(context);
    if (readOnly) {
      db = helper.getReadableDatabase();
    } else {
      db = helper.getWritableDatabase();
    }
  }

  /**
   * Returns the first row as an item, or null for a null or empty cursor; a non-null cursor is
   * closed on every path.
   */
  private DownloadItem readFirst(Cursor cursor) {
    if (cursor == null) {
      return null;
    }
    try {
      if (cursor.moveToNext()) {
        return readRow(cursor);
      }
    } finally {
      cursor.close();
    }
    return null;
  }

  /**
   * A row with a null type gives null, so listByType can hold null elements. The stored type must
   * be a DownloadItem.Type constant name, as insert writes it, or valueOf throws.
   */
  private DownloadItem readRow(Cursor cursor) {
    String typeStr = cursor.getString(cursor.getColumnIndex("type"));
    if (typeStr == null) {
      return null;
    }

    DownloadItem.Type type = DownloadItem.Type.valueOf(typeStr);
    String uriStr = cursor.getString(cursor.getColumnIndex("url"));
    long time = cursor.getLong(cursor.getColumnIndex("time"));
    long size = cursor.getLong(cursor.getColumnIndex("size"));
    String pathStr = cursor.getString(cursor.getColumnIndex("path"));
    return new DownloadItem(type, URI.create(uriStr), time, size, new File(pathStr));
  }

  /**
   * Deletes the download row and every map link for the URL.
   */
  private void deleteByUrl(String uri) {
    db.delete("download", "url=?", new String[]{uri});
    db.delete("map", "url=?", new String[]{uri});
  }

  private int countMaps(String uri) {
    return count("map", "url=?", new String[]{uri});
  }

  /**
   * Returns the id column of the download row for the URL, or -1 when there is no cursor or no
   * row.
   */
  private long findIdByUrl(String uri) {
    Cursor cursor = db.query("download", new String[]{"id"}, "url=?", new String[]{uri}, null, null, null);
    if (cursor == null) {
      return -1;
    }
    try {
      if (cursor.moveToNext()) {
        return cursor.getLong(cursor.getColumnIndex("id"));
      }
    } finally {
      cursor.close();
    }
    return -1;
  }

  /**
   * Unlinks the given maps from the download and removes the download record once no map uses it any more.
   *
   * @param uri  uri
   * @param maps any maps using this download
   * @return downloadId or -1
   */
  public long removeDownload(URI uri, MapProduct... maps) {
    // With no maps given nothing is unlinked, and the row is then deleted only if the URL already
    // has no links.
    for (MapProduct map : maps) {
      db.delete("map", "url=? AND map=?", new String[]{uri.toString(), map.getId()});
    }

    if (countMaps(uri.toString()) > 0) {
      // other maps still use this download
      return -1;
    }

    Log.d("Database", "Deleting download: " + uri);
    // The id is read before deleteByUrl removes the row; reading it afterwards would give -1.
    long downloadId = findIdByUrl(uri.toString());
    deleteByUrl(uri.toString());

    return downloadId;
  }

  public long getId(DownloadItem item) {
    return findIdByUrl(item.getUri().toString());
  }

  public List<DownloadItem> listByType(DownloadItem.Type type) {
    List<DownloadItem> downloads = new ArrayList<>();
    Cursor cursor = db.query("download", null, "type=?", new String[]{type.name()}, null, null, null);
    if (cursor == null) {
      return downloads;
    }
    try {
      while (cursor.moveToNext()) {
        downloads.add(readRow(cursor));
      }
    } finally {
      cursor.close();
    }
    return downloads;
  }

  /**
   * Each linked map id is looked up in the repository, and the list keeps whatever getMapById
   * returns, in cursor order.
   */
  public List<MapProduct> listMaps(MapRepository mapRepository, String uri) {
    List<MapProduct> maps = new ArrayList<>();
    Cursor cursor = db.query("map", new String[]{"map"}, "url=?", new String[]{uri}, null, null, null);
    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          maps.add(mapRepository.getMapById(cursor.getString(cursor.getColumnIndex("map"))));
        }
      } finally {
        cursor.close();
      }
    }
    return maps;
  }

  public List<MapProduct> listMaps(MapRepository mapRepository, URI uri) {
    return listMaps(mapRepository, uri.toString());
  }

  public DownloadItem findById(long id) {
    return readFirst(db.query("download", null, "id=?", new String[]{String.valueOf(id)}, null, null, null));
  }

  public DownloadItem findByUrl(String uri) {
    return readFirst(db.query("download", null, "url=?", new String[]{uri}, null, null, null));
  }

  public DownloadItem findByUrl(URI uri) {
    return findByUrl(uri.toString());
  }

  /**
   * Writes the download row with the caller-supplied id, then one link per given map, clearing and
   * reusing the same ContentValues for each link. The download and link inserts are separate
   * calls, so links are added even if the download row is not.
   */
  public void insert(long downloadId, DownloadItem item, MapProduct... maps) {
    ContentValues values = new ContentValues();
    values.put("type", item.getType().name());
    values.put("url", item.getUri().toString());
    values.put("id", downloadId);
    values.put("time", item.getLastModified());
    values.put("size", item.getSize());
    values.put("path", item.getFile().getAbsolutePath());
    db.insert("download", null, values);
    for (BaseProduct map : maps) {
      values.clear();
      values.put("url", item.getUri().toString());
      values.put("map", map.getId());
      db.insert("map", null, values);
    }
  }

  public void insertMaps(String uri, BaseProduct... maps) {
    for (BaseProduct map : maps) {
      boolean exists = false;
      // An empty projection is enough because only the match count is used; existing links are
      // skipped, so repeated calls add no duplicates.
      Cursor cursor = db.query("map", new String[0], "url=? AND map=?", new String[]{uri, map.getId()}, null, null, null);
      if (cursor != null) {
        try {
          exists = (cursor.getCount() > 0);
        } finally {
          cursor.close();
        }
      }

      if (!exists) {
        ContentValues values = new ContentValues();
        values.put("url", uri);
        values.put("map", map.getId());
        db.insert("map", null, values);
      }
    }
  }

  public void insertMaps(URI uri, BaseProduct... maps) {
    insertMaps(uri.toString(), maps);
  }

  /**
   * Removes the download row and all its map links whichever maps use it, unlike removeDownload.
   */
  public void delete(URI uri) {
    deleteByUrl(uri.toString());
  }
}
