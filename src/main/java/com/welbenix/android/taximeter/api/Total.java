package com.welbenix.android.taximeter.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The total values for a field in a bill.
 */
public final class Total implements Parcelable {
	/**
	 * Fields are read in the exact order writeToParcel writes them; changing either method alone
	 * misaligns every later field.
	 */
	private Total(Parcel parcel) {
		type = parcel.readInt();
		total = parcel.readDouble();
		currencyCode = parcel.readString();
		// Consumes the trailing string that writeToParcel writes as null, so the next parcelled
		// object starts at the right position.
		parcel.readString();
	}

	/** A counter. It is a count of hires. */
	public static final int TOTAL_HIRES = 0;
	/** A monetary value. It is a total of "extras" values. */
	public static final int TOTAL_EXTRAS = 1;
	/** A monetary value. It is a total of "fares" values. */
	public static final int TOTAL_FARES = 2;
	/** A monetary value. It is a total of the taxes. */
	public static final int TOTAL_TAXES = 3;
	/** A monetary value. It is a total of the total fare values. */
	public static final int TOTAL_TOTAL_FARES = 4;
	/** A monetary value. It is a total of discount values. */
	public static final int TOTAL_DISCOUNTS = 5;
	/** A monetary value. It is a total of tip values. */
	public static final int TOTAL_TIPS = 6;
	/** A measure of distance. It is a total of hire distance values. */
	public static final int TOTAL_HIRE_DISTANCE = 7;
	/** A measure of time. It is a total of hire time values. */
	public static final int TOTAL_HIRE_TIME = 8;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(type);
		out.writeDouble(total);
		out.writeString(currencyCode);
		// Placeholder slot; the parcel constructor reads and discards it, so both sides must keep
		// it.
		out.writeString(null);
	}

	public static final Parcelable.Creator<Total> CREATOR = new Parcelable.Creator<Total>() {
		@Override
		public Total createFromParcel(Parcel in) {
			return new Total(in);
		}

		@Override
		public Total[] newArray(int size) {
			return new Total[size];
		}
	};

	/** The type of this total field. */
	public final int type;
	/** The total. */
	public final double total;
	/**
	 * The currency code of this value.
	 */
	public final String currencyCode;
}
