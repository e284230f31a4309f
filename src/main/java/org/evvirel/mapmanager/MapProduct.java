/*
 * A downloadable map product made of the base product fields plus the countries it covers,
 * language variants, an optional center and a style id. It is Parcelable, appending its own fields
 * after BaseProduct's, and widens text search to the country entries.
 */
package org.evvirel.mapmanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;

public class MapProduct extends BaseProduct {
    public static final Parcelable.Creator<MapProduct> CREATOR = new Parcelable.Creator<MapProduct>() {
        @Override
        public MapProduct createFromParcel(Parcel in) {
            return new MapProduct(in);
        }

        @Override
        public MapProduct[] newArray(int size) {
            return new MapProduct[size];
        }
    };

    private ApkProvider[] countries;
    private MapProvider[] languages;
    private LatLng center;
    private String styleId;

    /**
     * After the BaseProduct fields come countries, languages, the center, then the style id.
     */
    protected MapProduct(Parcel in) {
        super(in);
        // createTypedArray reads the length-prefixed arrays written by writeTypedArray, and a null
        // array round-trips as null.
        countries = in.createTypedArray(ApkProvider.CREATOR);
        languages = in.createTypedArray(MapProvider.CREATOR);
        // The LatLng class loader is needed to rebuild the center, which writeParcelable tags with
        // its class name.
        center = in.readParcelable(LatLng.class.getClassLoader());
        styleId = in.readString();
    }

    /**
     * center may be null; writeParcelable handles null.
     */
    public MapProduct(String id, MapProvider2 provider, String name, String label, ApkProvider[] countries, MapProvider[] languages, LatLng center, URI imageUrl, String styleId, URI uri, boolean obsolete) {
        super(id, provider, name, label, imageUrl, uri, obsolete);
        this.countries = countries;
        this.languages = languages;
        this.center = center;
        this.styleId = styleId;
    }

    /**
     * Also matches on any country; languages are not searched. countries must not be null.
     */
    @Override
    public boolean matchesQuery(String query) {
        if (super.matchesQuery(query)) {
            return true;
        }
        for (ApkProvider country : countries) {
            if (country.matchesQuery(query)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public ApkProvider[] getApkProviders() {
        return countries;
    }

    public MapProvider[] getLanguages() {
        return languages;
    }

    public LatLng getCenter() {
        return center;
    }

    /**
     * Returns styleId and is visible only inside this package.
     */
    String getLocusId() {
        return styleId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the base fields first, so the Parcel constructor, which calls super(in) before
        // anything else, reads them back from the same place.
        super.writeToParcel(dest, flags);
        dest.writeTypedArray(countries, flags);
        dest.writeTypedArray(languages, flags);
        dest.writeParcelable(center, flags);
        dest.writeString(styleId);
    }
}
