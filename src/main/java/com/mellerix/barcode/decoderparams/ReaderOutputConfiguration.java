package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data output settings for decoded data
 */
@SuppressWarnings("WeakerAccess")
public class ReaderOutputConfiguration implements Parcelable {

	/**
	 * Delimiter character code, 0..127 (Default = 0)
	 */
	public int useDelim;

	/**
	 * Create ReaderOutputConfiguration instance
	 */
	public ReaderOutputConfiguration() {
		useDelim = 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only useDelim is parcelled, so readFromParcel must read exactly one int.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.useDelim);
	}

	/**
	 * Parcelable READEROUTPUTCONFIGURATION
	 */
	public static final Parcelable.Creator<ReaderOutputConfiguration> CREATOR = new Parcelable.Creator<ReaderOutputConfiguration>() {
		public ReaderOutputConfiguration createFromParcel(Parcel p) {
			return new ReaderOutputConfiguration(p);
		}

		public ReaderOutputConfiguration[] newArray(int size) {
			return new ReaderOutputConfiguration[size];
		}
	};

	/**
	 * Fields come only from the parcel; the default constructor is not run.
	 */
	public ReaderOutputConfiguration(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		useDelim = p.readInt();
	}

}
