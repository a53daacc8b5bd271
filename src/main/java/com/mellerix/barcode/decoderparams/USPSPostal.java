package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * USPS Postal settings
 */
@SuppressWarnings("WeakerAccess")
public class USPSPostal implements Parcelable, SymbologyInterface {

	/**
	 * USPS Postal enable (Default = TRUE)
	 */
	public Enable_State enable;

	/**
	 * Create USPSPostal instance
	 */
	public USPSPostal() {
		enable = Enable_State.TRUE;
	}

	/**
	 * get USPSPostal Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.USPSPostal;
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
	 * Parcelable USPSPOSTAL
	 */
	public static final Parcelable.Creator<USPSPostal> CREATOR = new Parcelable.Creator<USPSPostal>() {
		public USPSPostal createFromParcel(Parcel p) {
			return new USPSPostal(p);
		}

		public USPSPostal[] newArray(int size) {
			return new USPSPostal[size];
		}
	};

	/**
	 * Fields come only from the parcel; the default constructor is not run.
	 */
	public USPSPostal(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
	}

}
