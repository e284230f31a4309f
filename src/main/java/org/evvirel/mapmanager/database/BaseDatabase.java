/*
 * Holds the SQLite handle that subclasses open, plus a shared row-count query and close.
 */
package org.evvirel.mapmanager.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class BaseDatabase {
  protected SQLiteDatabase db;

  /**
   * Counts rows of table, filtered by queryString when non-null, with arg binding its ?
   * placeholders; a null cursor yields 0.
   */
  protected int count(String table, String queryString, String[] arg) {
    String sql = "SELECT COUNT(*) FROM " + table;
    if (queryString != null) {
      sql += " WHERE " + queryString;
    }
    Cursor cursor = db.rawQuery(sql, arg);
    if (cursor == null) {
      return 0;
    }
    try {
      cursor.moveToFirst();
      return cursor.getInt(0);
    } finally {
      cursor.close();
    }
  }

  public void close() {
    db.close();
  }
}
