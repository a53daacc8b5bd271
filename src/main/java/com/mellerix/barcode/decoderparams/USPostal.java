package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * US Postal settings
 */
@SuppressWarnings("WeakerAccess")
public class USPostal implements Parcelable, SymbologyInterface {

	/**
	 * US Postal enable (Default = TRUE)
	 */
	public Enable_State enable;

	/**
	 * Create USPostal instance
	 */
	public USPostal() {
		enable = Enable_State.TRUE;
	}

	/**
	 * get USPostal Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.USPostal;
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
		return 0;
	}

	/**
	 * Only enable is parcelled, so readFromParcel must read exactly one serialized value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this.enable);
	}

	/**
	 * Parcelable USPOSTAL
	 */
	public static final Parcelable.Creator<USPostal> CREATOR = new Parcelable.Creator<USPostal>() {
		public USPostal createFromParcel(Parcel p) {
			return new USPostal(p);
		}

		public USPostal[] newArray(int size) {
			return new USPostal[size];
		}
	};

	/**
	 * Fields come only from the parcel; the default constructor is not run.
	 */
	public USPostal(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
	}

}
