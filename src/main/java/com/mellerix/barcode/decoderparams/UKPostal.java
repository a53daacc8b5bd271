package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * UK Postal settings
 */
@SuppressWarnings("WeakerAccess")
public class UKPostal implements Parcelable, SymbologyInterface {

	/**
	 * UK Postal enable (Default = TRUE)
	 */
	public Enable_State enable;

	/**
	 * Create UKPostal instance
	 */
	public UKPostal() {
		enable = Enable_State.TRUE;
	}

	/**
	 * get UKPostal Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.UKPostal;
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
	 * Parcelable UKPOSTAL
	 */
	public static final Parcelable.Creator<UKPostal> CREATOR = new Parcelable.Creator<UKPostal>() {
		public UKPostal createFromParcel(Parcel p) {
			return new UKPostal(p);
		}

		public UKPostal[] newArray(int size) {
			return new UKPostal[size];
		}
	};

	/**
	 * Fields come only from the parcel; the default constructor is not run.
	 */
	public UKPostal(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
	}

}
