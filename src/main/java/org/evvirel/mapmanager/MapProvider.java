/*
 * Parcelable provider type with the same shape as ApkProvider. It adds no fields, so CREATOR and
 * both constructors only hand the Parcel, or id, name and label, to BaseProvider.
 */
package org.evvirel.mapmanager;

import android.os.Parcel;
import android.os.Parcelable;

public class MapProvider extends BaseProvider {
    public static final Parcelable.Creator<MapProvider> CREATOR = new Parcelable.Creator<MapProvider>() {
        @Override
        public MapProvider createFromParcel(Parcel in) {
            return new MapProvider(in);
        }

        @Override
        public MapProvider[] newArray(int size) {
            return new MapProvider[size];
        }
    };

    protected MapProvider(Parcel in) {
        super(in);
    }

    public MapProvider(String id, String name, String label) {
        super(id, name, label);
    }
}
