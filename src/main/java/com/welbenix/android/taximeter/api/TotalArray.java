/*
 * Wraps an array of Total values so that it can be passed between Android components as a
 * Parcelable and walked with for-each. Parceling writes the array as a typed array and rebuilds it
 * through Total.CREATOR.
 */
package com.welbenix.android.taximeter.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Iterator;

/**
 * An immutable array of totals.
 */
public final class TotalArray implements Parcelable, Iterable<Total> {
	private TotalArray(Parcel parcel) {
		// Must read exactly what writeToParcel wrote, and Total.CREATOR rebuilds each element.
		values = parcel.createTypedArray(Total.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeTypedArray(values, 0);
	}

	public static final Parcelable.Creator<TotalArray> CREATOR = new Parcelable.Creator<TotalArray>() {
		@Override
		public TotalArray createFromParcel(Parcel in) {
			return new TotalArray(in);
		}

		@Override
		public TotalArray[] newArray(int size) {
			return new TotalArray[size];
		}
	};

	@Override
	public Iterator<Total> iterator() {
		// The list view is fixed-size, so calling remove on this iterator throws
		// UnsupportedOperationException.
		return Arrays.asList(values).iterator();
	}

	/** The values. */
	public final Total[] values;
}
