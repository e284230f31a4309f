/*
 * Describes one offline map (id, provider, time, size and stored path), orders maps by id, and can
 * be passed as a Parcelable; getPath rewrites paths stored under /sdcard/ to the device's external
 * storage directory.
 */
package org.evvirel.mapmanager.database;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Comparator;

public class MapInfo implements Parcelable, Comparator {
  /**
   * Field order here must match writeToParcel.
   */
  protected MapInfo(Parcel in) {
    id = in.readString();
    provider = in.readString();
    time = in.readLong();
    size = in.readLong();
    path = in.readString();
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareIds((MapInfo) o1, (MapInfo) o2);
  }

  /**
   * Orders by id using String.compareTo, so the result is lexicographic.
   */
  public int compareIds(MapInfo lhs, MapInfo rhs) {
    return lhs.id.compareTo(rhs.id);
  }

  String id;
  String provider;
  long time;
  long size;
  String path;

  public String getId() {
    return id;
  }

  public String getPath() {
    if (path == null) {
      return null;
    }

    // Example: with external storage at /storage/emulated/0, /sdcard/maps/a.map becomes
    // /storage/emulated/0/maps/a.map, since cutting the seven characters of /sdcard keeps the
    // slash.
    if (path.startsWith("/sdcard/")) {
      return Environment.getExternalStorageDirectory() + path.substring("/sdcard".length());
    } else {
      return path;
    }
  }

  public long getTime() {
    return time;
  }

  public long getSize() {
    return size;
  }

  public static final Creator<MapInfo> CREATOR = new Creator<MapInfo>() {
    @Override
    public MapInfo createFromParcel(Parcel in) {
      return new MapInfo(in);
    }

    @Override
    public MapInfo[] newArray(int size) {
      return new MapInfo[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  public MapInfo() {
    // Default constructor.
  }

  public File getFile() {
    String path = getPath();
    if (path == null) {
      return null;
    }
    return new File(path);
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(id);
    out.writeString(provider);
    out.writeLong(time);
    out.writeLong(size);
    out.writeString(path);
  }
}
