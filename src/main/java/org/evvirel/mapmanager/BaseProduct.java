package org.evvirel.mapmanager;

import android.os.Parcel;

import java.net.URI;
import java.util.Comparator;

/**
 * Equality, hash and comparison all use the name only, which must not be null.
 */
public abstract class BaseProduct extends DownloadInfo implements Comparator {


    private String name;
    private MapProvider2 provider;

    private String title;
    private String description;

    private URI website;
    private boolean updateCheck = false;

    /**
     * Read order must match writeToParcel. The provider is written inline, so it must not be null.
     * A null website round-trips as a null string.
     */
    protected BaseProduct(Parcel in) {
        super(in);
        name = in.readString();
        provider = MapProvider2.CREATOR.createFromParcel(in);
        title = in.readString();
        description = in.readString();
        String website = in.readString();
        this.website = website == null ? null : URI.create(website);
        updateCheck = in.readInt() != 0;
    }

    public BaseProduct(String name, MapProvider2 provider, String title, String description, URI website, URI uri, boolean updateCheck) {
        super(uri);
        this.name = name;
        this.provider = provider;
        this.title = title;
        this.description = description;
        this.website = website;
        this.updateCheck = updateCheck;
    }

    public int compareByName(BaseProduct first, BaseProduct second) {
        return first.name.compareTo(second.name);
    }

    public String getId() {
        return name;
    }

    public String getName() {
        return title;
    }

    public String getTitle() {
        return description;
    }

    /**
     * Case-insensitive substring match; title and description must not be null, and an empty query
     * matches everything.
     */
    public boolean matchesQuery(String query) {
        return title.toLowerCase().contains(query.toLowerCase())
                || description.toLowerCase().contains(query.toLowerCase());
    }

    public MapProvider2 getProvider() {
        return provider;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByName((BaseProduct) o1, (BaseProduct) o2);
    }

    public URI getImageUrl() {
        return website;
    }

    public boolean isHidden() {
        return updateCheck;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof BaseProduct) && name.equals(((BaseProduct) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        provider.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(website == null ? null : website.toString());
        dest.writeInt(updateCheck ? 1 : 0);
    }
}
