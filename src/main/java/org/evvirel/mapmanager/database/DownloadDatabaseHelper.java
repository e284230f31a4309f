/*
 * Opens download.db at schema version 2, creating the download and map tables on first use and
 * migrating older files.
 */
package org.evvirel.mapmanager.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database helper which migrates schema if necessary.
 */
public class DownloadDatabaseHelper extends SQLiteOpenHelper {
  public DownloadDatabaseHelper(Context context) {
    // Raising the version passed here makes onUpgrade run on databases created with a lower one.
    super(context, "download.db", null, 2);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE download (url TEXT PRIMARY KEY NOT NULL, type TEXT NOT NULL, id INTEGER UNIQUE, time INTEGER, size INTEGER, path TEXT NOT NULL);");
    db.execSQL("CREATE TABLE map (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, url TEXT NOT NULL, map TEXT NOT NULL);");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Only version 1 is migrated: it gains the type and time columns on download and the map table
    // of links.
    switch (oldVersion) {
      case 1:
        db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", "download", "type"));
        db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "download", "time"));
        db.execSQL("CREATE TABLE map (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, url TEXT NOT NULL, map TEXT NOT NULL);");
    }
  }
}
