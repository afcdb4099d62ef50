/*
 * Holds a layer's id, name and enabled flag and carries them across Parcel boundaries.
 * writeToParcel and the Parcel constructor must keep the same order (int id, string name, int
 * flag) for a round trip to restore the fields.
 */
package com.map.tomtom;

import android.os.Parcel;
import android.os.Parcelable;

public class LayerData implements Parcelable {

    private int mLayerId;
    private String mName;
    /**
     * Starts false when the object is built with the two-argument constructor.
     */
    private boolean mIsEnabled;

    public LayerData(int layerId, String layerName) {
        super();

        this.mLayerId = layerId;
        this.mName = layerName;
    }

    public int getLayerId() {
        return mLayerId;
    }

    public void setLayerId(int id) {
        this.mLayerId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.mIsEnabled = enabled;
    }

    public LayerData(Parcel p) {
        mLayerId = p.readInt();
        mName = p.readString();
        // The flag is stored as an int: 1 reads as true, and any other value reads as false.
        mIsEnabled = p.readInt() == 1;
    }

    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public LayerData createFromParcel(Parcel p) {
            return new LayerData(p);
        }

        @Override
        public LayerData[] newArray(int i) {
            return new LayerData[i];
        }
    };

    @Override
    public void writeToParcel(Parcel p, int i) {
        p.writeInt(mLayerId);
        p.writeString(mName);
        p.writeInt(mIsEnabled ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
