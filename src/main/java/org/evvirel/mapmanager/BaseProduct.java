package org.evvirel.mapmanager;

import android.os.Parcel;

import java.net.URI;
import java.util.Comparator;

/**
 * Equality, hash and comparison all use the id only, which must not be null.
 */
public abstract class BaseProduct extends DownloadInfo implements Comparator {


    private String id;
    private MapProvider2 provider;

    private String name;
    private String label;

    private URI imageUrl;
    private boolean obsolete = false;

    /**
     * Read order must match writeToParcel. The provider is written inline, so it must not be null.
     * A null image URL round-trips as a null string.
     */
    protected BaseProduct(Parcel in) {
        super(in);
        id = in.readString();
        provider = MapProvider2.CREATOR.createFromParcel(in);
        name = in.readString();
        label = in.readString();
        String imageUrl = in.readString();
        this.imageUrl = imageUrl == null ? null : URI.create(imageUrl);
        obsolete = in.readInt() != 0;
    }

    public BaseProduct(String id, MapProvider2 provider, String name, String label, URI imageUrl, URI uri, boolean obsolete) {
        super(uri);
        this.id = id;
        this.provider = provider;
        this.name = name;
        this.label = label;
        this.imageUrl = imageUrl;
        this.obsolete = obsolete;
    }

    public int compareById(BaseProduct first, BaseProduct second) {
        return first.id.compareTo(second.id);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return label;
    }

    /**
     * Case-insensitive substring match; name and label must not be null, and an empty query
     * matches everything.
     */
    public boolean matchesQuery(String query) {
        return name.toLowerCase().contains(query.toLowerCase())
                || label.toLowerCase().contains(query.toLowerCase());
    }

    public MapProvider2 getProvider() {
        return provider;
    }

    public String getDescription() {
        return label;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareById((BaseProduct) o1, (BaseProduct) o2);
    }

    public URI getImageUrl() {
        return imageUrl;
    }

    public boolean isHidden() {
        return obsolete;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof BaseProduct) && id.equals(((BaseProduct) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        provider.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(label);
        dest.writeString(imageUrl == null ? null : imageUrl.toString());
        dest.writeInt(obsolete ? 1 : 0);
    }
}
