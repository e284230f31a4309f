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

    private ApkProvider[] apkProviders;
    private MapProvider[] mapProviders;
    private LatLng hillShading;
    private String extra;

    /**
     * After the BaseProduct fields come APK providers, map providers, hill shading, then extra.
     */
    protected MapProduct(Parcel in) {
        super(in);
        apkProviders = in.createTypedArray(ApkProvider.CREATOR);
        mapProviders = in.createTypedArray(MapProvider.CREATOR);
        hillShading = in.readParcelable(LatLng.class.getClassLoader());
        extra = in.readString();
    }

    /**
     * hillShading may be null; writeParcelable handles null.
     */
    public MapProduct(String name, MapProvider2 provider, String title, String description, ApkProvider[] apkProviders, MapProvider[] mapProviders, LatLng hillShading, URI website, String extra, URI uri, boolean updateCheck) {
        super(name, provider, title, description, website, uri, updateCheck);
        this.apkProviders = apkProviders;
        this.mapProviders = mapProviders;
        this.hillShading = hillShading;
        this.extra = extra;
    }

    /**
     * Also matches on any APK provider; map providers are not searched. apkProviders must not be
     * null.
     */
    @Override
    public boolean matchesQuery(String query) {
        if (super.matchesQuery(query)) {
            return true;
        }
        for (ApkProvider apkProvider : apkProviders) {
            if (apkProvider.matchesQuery(query)) {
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
        return apkProviders;
    }

    public MapProvider[] getLanguages() {
        return mapProviders;
    }

    public LatLng getCenter() {
        return hillShading;
    }

    String getLocusId() {
        return extra;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedArray(apkProviders, flags);
        dest.writeTypedArray(mapProviders, flags);
        dest.writeParcelable(hillShading, flags);
        dest.writeString(extra);
    }
}
