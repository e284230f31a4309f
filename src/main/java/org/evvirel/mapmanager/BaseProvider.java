/*
 * Holds the three strings every catalog provider shares and carries them through a Parcel.
 * Subclasses supply the Creator that calls the Parcel constructor. matchesQuery is what filtering
 * uses, and it searches both the catalog name and the label.
 */
package org.evvirel.mapmanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country (ApkProvider) or a language (MapProvider): an id, the catalog's name and its label.
 */
public abstract class BaseProvider implements Parcelable {
    private String id;
    private String name;
    private String label;

    /**
     * Reads the strings in the order writeToParcel writes them (id, name, label); changing one
     * order without the other mixes the fields up.
     */
    protected BaseProvider(Parcel in) {
        id = in.readString();
        name = in.readString();
        label = in.readString();
    }

    public BaseProvider(String id, String name, String label) {
        this.id = id;
        this.name = name;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return id;
    }

    public String getName() {
        // Returns label, not name; name is read only by matchesQuery.
        return label;
    }

    /**
     * Case-insensitive substring match on name or label, so the query "aus" matches a label
     * "Austria". name, label and query must all be non-null, or toLowerCase throws.
     */
    public boolean matchesQuery(String query) {
        return name.toLowerCase().contains(query.toLowerCase())
                || label.toLowerCase().contains(query.toLowerCase());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(label);
    }
}
