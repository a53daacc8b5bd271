/*
 * Keeps whether the Aztec symbology is enabled and lets the setting travel in an Android Parcel.
 * The default is TRUE, SetIneffective marks it NotSupport, and the single enum field is written
 * and read back as a Serializable.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Aztec settings
 */
@SuppressWarnings("WeakerAccess")
public class Aztec implements Parcelable, SymbologyInterface {

	/**
	 * Aztec enable (Default TRUE)
	 */
	public Enable_State enable;

	/**
	 * Create Aztec instance
	 */
	public Aztec() {
		enable = Enable_State.TRUE;
	}

	/**
	 * get Aztec Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.Aztec;
	}

	/**
	 * Set Ineffective Parameters
	 */
	@Override
	public void SetIneffective() {
		// Overwrites the TRUE default; this is also the value that gets parcelled after the call.
		enable = Enable_State.NotSupport;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this.enable);
	}

	/**
	 * Parcelable AZTEC
	 */
	public static final Parcelable.Creator<Aztec> CREATOR = new Parcelable.Creator<Aztec>() {
		public Aztec createFromParcel(Parcel p) {
			return new Aztec(p);
		}

		public Aztec[] newArray(int size) {
			return new Aztec[size];
		}
	};

	/**
	 * Used by CREATOR; the field comes solely from the Parcel, with no default applied first.
	 */
	public Aztec(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
	}

}
