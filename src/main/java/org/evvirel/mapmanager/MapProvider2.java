/*
 * Describes one map provider by id, display name, website and update-check method, and can be
 * parcelled and sorted. Identity is the id alone: equals, hashCode and compareTo all use it, so
 * two providers with the same id but different names count as the same.
 */
package org.evvirel.mapmanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;

public class MapProvider2 implements Parcelable, Comparable {
    private String id;
    private String name;
    private URI website;
    private UpdateCheck updateCheck;

    /**
     * Reads the four strings in the order writeToParcel writes them. The update-check mode travels
     * as its enum name and is restored with valueOf.
     */
    protected MapProvider2(Parcel in) {
        id = in.readString();
        name = in.readString();
        website = URI.create(in.readString());
        updateCheck = UpdateCheck.valueOf(in.readString());
    }

    public static final Creator<MapProvider2> CREATOR = new Creator<MapProvider2>() {
        @Override
        public MapProvider2 createFromParcel(Parcel in) {
            return new MapProvider2(in);
        }

        @Override
        public MapProvider2[] newArray(int size) {
            return new MapProvider2[size];
        }
    };

    public MapProvider2(String id, String name, URI website, UpdateCheck updateCheck) {
        this.id = id;
        this.name = name;
        this.website = website;
        this.updateCheck = updateCheck;
    }

    public int compareById(MapProvider2 other) {
        return id.compareTo(other.id);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public URI getWebsite() {
        return website;
    }

    @Override
    public int compareTo(Object o) {
        return compareById((MapProvider2) o);
    }

    /**
     * Only one check mode exists, so any other name in JSON or a parcel makes valueOf throw.
     */
    public enum UpdateCheck {
        HTTP_LAST_MODIFIED,
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapProvider2
                && id.equals(((MapProvider2) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Returns the display name, so a provider shown directly as text displays its name.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(website.toString());
        dest.writeString(updateCheck.name());
    }
}
