/*
 * Holds download metadata for one URI, its size and last-modified date, and passes it between
 * Android components as a Parcelable. An instance starts with only a URI, and setters fill in size
 * and date later. Ordering and compareTo both go by URI alone, so sorting a list of these sorts by
 * address.
 */
package org.evvirel.mapmanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.util.Date;

public class DownloadInfo implements Parcelable, Comparable {
    private URI uri;
    private long size;
    private Date lastModified;

    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            return new DownloadInfo(in);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel writes them: URI string, size, then date.
     * Changing one side without the other corrupts every field after the change.
     */
    protected DownloadInfo(Parcel in) {
        this.uri = URI.create(in.readString());
        this.size = in.readLong();
        this.lastModified = (Date) in.readSerializable();
    }

    public DownloadInfo(URI uri) {
        this.uri = uri;
    }

    public int compareByUri(DownloadInfo other) {
        return uri.compareTo(other.uri);
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public int compareTo(Object o) {
        return compareByUri((DownloadInfo) o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public URI getUri() {
        return uri;
    }

    public long getSize() {
        return size;
    }

    public Date getLastModified() {
        return lastModified;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri.toString());
        dest.writeLong(size);
        dest.writeSerializable(lastModified);
    }
}
