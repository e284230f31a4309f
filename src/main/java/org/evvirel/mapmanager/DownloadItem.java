/*
 * Describes one file to download (its kind, source URI, timestamp, size and local target) and
 * carries it across processes as a Parcelable. fromProduct builds an item from a DownloadInfo,
 * choosing the type from the product's class and placing the target in the public Downloads
 * folder. The Parcel constructor and writeToParcel must keep the same field order. Items sort by
 * URI.
 */
package org.evvirel.mapmanager;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.net.URI;

public class DownloadItem implements Parcelable, Comparable {
    public static final Creator<DownloadItem> CREATOR = new Creator<DownloadItem>() {
        @Override
        public DownloadItem createFromParcel(Parcel in) {
            return new DownloadItem(in);
        }

        @Override
        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };

    private Type type;
    private URI uri;
    private long lastModified;
    private long size;
    private File file;

    /**
     * Reads type, uri, lastModified, size and file in the order writeToParcel writes them. A null
     * type or uri cannot round-trip, because writing calls name() and toString() on them.
     */
    protected DownloadItem(Parcel in) {
        type = Type.valueOf(in.readString());
        uri = URI.create(in.readString());
        lastModified = in.readLong();
        size = in.readLong();
        file = (File) in.readSerializable();
    }

    /**
     * Keeps only the last path segment of the product URI, so a path of /maps/alps.map gives
     * Downloads/alps.map. The product's last-modified date must not be null.
     */
    public static DownloadItem fromProduct(DownloadInfo product) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File rawFile = new File(product.getUri().getPath());
        File file = new File(dir, rawFile.getName());
        Type type;
        if (product instanceof HillShadingProvider) {
            type = Type.HILL_SHADING;
        } else {
            // Any DownloadInfo that is neither a HillShadingProvider nor a BaseProduct is classed
            // as APK.
            type = product instanceof BaseProduct ? Type.MAP : Type.APK;
        }
        return new DownloadItem(type, product.getUri(), product.getLastModified().getTime(), product.getSize(), file);
    }

    public DownloadItem(Type type, URI uri, long lastModified, long size, File file) {
        this.type = type;
        this.uri = uri;
        this.lastModified = lastModified;
        this.size = size;
        this.file = file;
    }

    public int compareByUri(DownloadItem item) {
        return this.uri.compareTo(item.uri);
    }

    public Type getType() {
        return type;
    }

    public URI getUri() {
        return uri;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * Throws ClassCastException for anything that is not a DownloadItem.
     */
    @Override
    public int compareTo(Object obj) {
        return compareByUri((DownloadItem) obj);
    }

    public long getSize() {
        return size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public File getFile() {
        return file;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeString(uri.toString());
        dest.writeLong(lastModified);
        dest.writeLong(size);
        dest.writeSerializable(file);
    }

    public enum Type {
        APK,
        MAP,
        HILL_SHADING
    }
}
