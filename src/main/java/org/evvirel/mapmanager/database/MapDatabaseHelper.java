/*
 * Creates map_database.db at schema version 5 with its four tables and migrates older files step
 * by step, then hands the version change to DatabaseUpgradeService.
 */
package org.evvirel.mapmanager.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.evvirel.mapmanager.service.DatabaseUpgradeService;

/**
 * The database helper which migrates schema if necessary.
 */
public class MapDatabaseHelper extends SQLiteOpenHelper {
  /**
   * Kept so onUpgrade can start the upgrade service.
   */
  private Context context;

  public MapDatabaseHelper(Context context) {
    super(context, "map_database.db", null, 5);
    this.context = context;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE offline_map (id TEXT PRIMARY KEY NOT NULL, type INTEGER, provider TEXT NOT NULL, time INTEGER, path TEXT, size INTEGER);");
    db.execSQL("CREATE TABLE map_asset (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, map TEXT NOT NULL, path TEXT NOT NULL, size INTEGER);");
    db.execSQL("CREATE TABLE hill_shading (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, map TEXT NOT NULL, block TEXT NOT NULL);");
    db.execSQL("CREATE TABLE http_cache (url TEXT PRIMARY KEY NOT NULL, time INTEGER, size INTEGER, expire INTEGER, data BLOB);");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Cases have no break, so each runs every later step too: a version-2 file gains the path
    // column, the hill_shading table and the type column.
    switch (oldVersion) {
      case 1:
        db.execSQL("CREATE TABLE http_cache (url TEXT PRIMARY KEY NOT NULL, time INTEGER, size INTEGER, expire INTEGER, data BLOB);");
      case 2:
        db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", "offline_map", "path"));
      case 3:
        db.execSQL("CREATE TABLE hill_shading (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, map TEXT NOT NULL, block TEXT NOT NULL);");
      case 4:
        db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "offline_map", "type"));
      default:
        break;
    }
    // Runs after the schema steps on every upgrade, receiving both version numbers.
    DatabaseUpgradeService.startUpgrade(context, oldVersion, newVersion);
  }
}
