/*
 * Holds one map marker, with its kind, image, text and coordinates, in public fields that callers
 * read and write directly. It can be passed between Android components as a Parcelable or written
 * with Java serialization. writeToParcel and the Parcel constructor must keep the same field
 * order, because a Parcel is read back in the order it was written.
 */
package com.map;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MapMarker implements Parcelable, Serializable {
    /**
     * A fixed serialVersionUID keeps the stream identifier stable instead of letting Java derive
     * it from the class structure.
     */
    private static final long serialVersionUID = 12200;
    /**
     * Values for Type; nothing in this class checks that Type holds one of them.
     */
    public static final int TYPE_NONE               = 0;
    public static final int TYPE_PICKUP             = 1;
    public static final int TYPE_DROPOFF            = 2;
    public static final int TYPE_VIA                = 3;
    public static final int TYPE_SIGN               = 4;

	public int Type         = TYPE_NONE;
    public int ImageId      = 0;
    public String ImageFile = "";
    public String Title     = "";
    public String Description = "";
    public double Lat       = 0;
    public double Lon       = 0;

    public MapMarker() {
        Type        = TYPE_NONE;
        ImageId     = 0;
        ImageFile   = "";
        Title       = "";
        Description = "";
        Lat         = 0;
        Lon         = 0;
    }
    /**
     * Reads the fields in exactly the order writeToParcel writes them; a new field must be added
     * at the same position in both methods.
     */
    public MapMarker(Parcel in) {
        Type         = in.readInt();
        ImageId      = in.readInt();
        ImageFile    = in.readString();
        Title        = in.readString();
        Description  = in.readString();
        Lat          = in.readDouble();
        Lon          = in.readDouble();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Type);
        dest.writeInt(ImageId);
        dest.writeString(ImageFile);
        dest.writeString(Title);
        dest.writeString(Description);
        dest.writeDouble(Lat);
        dest.writeDouble(Lon);
    }
    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * Android looks up this static field named CREATOR to rebuild markers, and arrays of them,
     * from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public MapMarker createFromParcel(Parcel in) {
            return new MapMarker(in);
        }
        @Override
        public MapMarker[] newArray(int size) {
            return new MapMarker[size];
        }
    };
}
