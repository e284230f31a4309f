/*
 * Adds to the base product one flag saying whether the style belongs to Locus, and carries that
 * flag through parcelling after the base fields.
 */
package org.evvirel.mapmanager;

import android.os.Parcel;

import java.net.URI;

public class LocusMap extends BaseProduct {
    private boolean locus;

    public static final Creator<LocusMap> CREATOR = new Creator<LocusMap>() {
        @Override
        public LocusMap createFromParcel(Parcel in) {
            return new LocusMap(in);
        }

        @Override
        public LocusMap[] newArray(int size) {
            return new LocusMap[size];
        }
    };

    public LocusMap(String id, MapProvider2 provider, String name, String label, URI preview, boolean locus, URI url, boolean obsolete) {
        super(id, provider, name, label, preview, url, obsolete);
        this.locus = locus;
    }

    /**
     * The base constructor reads the base fields first, so the flag must be read last, matching
     * writeToParcel, which writes it as 1 or 0 after the base fields.
     */
    protected LocusMap(Parcel in) {
        super(in);
        locus = in.readInt() != 0;
    }

    public boolean isLocus() {
        return locus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(locus ? 1 : 0);
    }
}
