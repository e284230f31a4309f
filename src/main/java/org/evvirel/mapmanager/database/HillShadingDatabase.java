/*
 * Tracks which map uses which hill-shading block in the hill_shading table and deletes block .hgt
 * files from a directory once no other map references them. insertBlocks records only blocks whose
 * file is present; deleteMap checks other maps' rows before removing files, then drops the map's
 * own rows.
 */
package org.evvirel.mapmanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class HillShadingDatabase extends MapDatabase {
  public HillShadingDatabase(Context context) {
    super(context);
  }

  public void deleteMap(String map, File dir) {
    Set<String> toDelete = new TreeSet<>();
    Set<String> blocks = getBlocks(map);
    for (String block : blocks) {
      // Any row of another map holding this block keeps its file; continue still runs the finally,
      // so the cursor is closed.
      Cursor cursor = db.query("hill_shading", null, "map!=? AND block=?", new String[]{map, block}, null, null, null);
      if (cursor != null) {
        try {
          if (cursor.moveToNext()) {
            continue;
          }
        } finally {
          cursor.close();
        }
      }
      toDelete.add(block);
    }

    for (String block : toDelete) {
      File hgt = new File(dir, block + ".hgt");
      Log.d("HillShading", "Deleting hill shading " + hgt.getName() + " of " + map + "...");
      hgt.delete();
    }

    // This map's rows go last because getBlocks, called above, reads them to learn which blocks to
    // check.
    db.delete("hill_shading", "map=?", new String[]{map});
  }

  public void insertBlocks(String map, Collection<String> blocks, File dir) {
    for (String block : blocks) {
      if (!(new File(dir, block + ".hgt")).exists()) {
        continue;
      }
      ContentValues values = new ContentValues();
      values.put("map", map);
      values.put("block", block);
      db.insert("hill_shading", null, values);
    }
  }

  public boolean hasBlock(String block) {
    return count("hill_shading", "block=?", new String[]{block}) > 0;
  }

  public Set<String> getBlocks(String map) {
    Set<String> blocks = new TreeSet<>();
    Cursor cursor = db.query("hill_shading", null, "map=?", new String[]{map}, null, null, null);
    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          blocks.add(cursor.getString(cursor.getColumnIndex("block")));
        }
      } finally {
        cursor.close();
      }
    }
    return blocks;
  }
}
