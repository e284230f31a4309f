/*
 * Holds one cached HTTP response (URL, response time, size, expiry and body), filled field by
 * field by HttpCacheDatabase in this package and passable between Android components as a
 * Parcelable.
 */
package org.evvirel.mapmanager.database;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class HttpCacheEntry implements Parcelable {
  String url;
  Date time;
  long size;
  Date expire;
  byte[] data;

  /**
   * Reads fields in the exact order writeToParcel writes them; changing one order without the
   * other misreads every later field.
   */
  protected HttpCacheEntry(Parcel in) {
    url = in.readString();
    time = new Date(in.readLong());
    size = in.readLong();
    expire = new Date(in.readLong());
    data = in.createByteArray();
  }

  public String getUrl() {
    return url;
  }

  public Date getTime() {
    return time;
  }

  public long getSize() {
    return size;
  }

  public byte[] getData() {
    return data;
  }

  public static final Creator<HttpCacheEntry> CREATOR = new Creator<HttpCacheEntry>() {
    @Override
    public HttpCacheEntry createFromParcel(Parcel in) {
      return new HttpCacheEntry(in);
    }

    @Override
    public HttpCacheEntry[] newArray(int size) {
      return new HttpCacheEntry[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  public HttpCacheEntry() {
    // Default constructor.
  }

  /**
   * True once the expiry time is strictly before the current clock time.
   */
  public boolean isExpired() {
    return expire.getTime() < System.currentTimeMillis();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(url);
    dest.writeLong(time.getTime());
    dest.writeLong(size);
    dest.writeLong(expire.getTime());
    dest.writeByteArray(data);
  }
}
