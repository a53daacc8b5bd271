package com.mellerix.barcode.decoder;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Decoder states, as ReaderManager.Set_Decoders_Status and Get_Decoders_Status hand them to the
 * service's decoder settings calls.
 */
public class Decoders implements Parcelable {

	/**
	 * Create Decoders instance
	 */
	public Decoders() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * No field is parcelled.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	/**
	 * Parcelable DECODERS
	 */
	public static final Parcelable.Creator<Decoders> CREATOR = new Parcelable.Creator<Decoders>() {
		public Decoders createFromParcel(Parcel p) {
			return new Decoders(p);
		}

		public Decoders[] newArray(int size) {
			return new Decoders[size];
		}
	};

	public Decoders(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
	}

}
