/*
 * Parcelable provider type that adds nothing to BaseProvider. CREATOR rebuilds instances through
 * the protected Parcel constructor, and the public constructor passes id, name and label straight
 * to the base class.
 */
package org.evvirel.mapmanager;

import android.os.Parcel;
import android.os.Parcelable;

public class ApkProvider extends BaseProvider {
    public static final Parcelable.Creator<ApkProvider> CREATOR = new Parcelable.Creator<ApkProvider>() {
        @Override
        public ApkProvider createFromParcel(Parcel in) {
            return new ApkProvider(in);
        }

        @Override
        public ApkProvider[] newArray(int size) {
            return new ApkProvider[size];
        }
    };

    protected ApkProvider(Parcel in) {
        super(in);
    }

    public ApkProvider(String id, String name, String label) {
        super(id, name, label);
    }
}
