/*
 * Holds the Dutch Postal enable flag and lets it be sent in an Android Parcel. It defaults to
 * TRUE, SetIneffective sets NotSupport, and CREATOR rebuilds an instance by reading back the one
 * Serializable that writeToParcel wrote.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * DutchPostal settings 
 */
@SuppressWarnings("WeakerAccess")
public class DutchPostal implements Parcelable, SymbologyInterface {

	/**
	 * Dutch Postal enable (Default TRUE)
	 */
	public Enable_State enable;

	/**
	 * Create DutchPostal instance
	 */
	public DutchPostal() {
		enable = Enable_State.TRUE;
	}

	/**
	 * get DutchPostal Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.DutchPostal;
	}

	/**
	 * Set Ineffective Parameters
	 */
	@Override
	public void SetIneffective() {
		enable = Enable_State.NotSupport;
	}

	@Override
	public int describeContents() {
		// Returns 0 because the object holds no file descriptors, only a serialized enum.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this.enable);
	}

	/**
	 * Parcelable DUTCH_POSTAL
	 */
	public static final Parcelable.Creator<DutchPostal> CREATOR = new Parcelable.Creator<DutchPostal>() {
		public DutchPostal createFromParcel(Parcel p) {
			return new DutchPostal(p);
		}

		public DutchPostal[] newArray(int size) {
			return new DutchPostal[size];
		}
	};

	/**
	 * Uses no defaults; the field is taken from the Parcel.
	 */
	public DutchPostal(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
	}

}
