/*
 * Opens map_database.db through MapDatabaseHelper, read-only or writable, as the handle for
 * subclasses such as the hill-shading and HTTP-cache stores.
 */
package org.evvirel.mapmanager.database;

import android.content.Context;

public class MapDatabase extends BaseDatabase {
  public MapDatabase(Context context) {
    this(context, false);
  }

  public MapDatabase(Context context, boolean readOnly) {
    MapDatabaseHelper helper = new MapDatabaseHelper(context);
    if (readOnly) {
      db = helper.getReadableDatabase();
    }else{
      db = helper.getWritableDatabase();
    }
  }
}
