/*
 * Holds the on/off setting for the Australian Postal symbology and carries it through an Android
 * Parcel. A new instance starts enabled, SetIneffective replaces that with NotSupport, and
 * writeToParcel and readFromParcel move the one field in the same order.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * AustralianPostal settings
 */
@SuppressWarnings("WeakerAccess")
public class AustralianPostal implements Parcelable, SymbologyInterface {

	/**
	 * Australian Postal enable (Default TRUE)
	 */
	public Enable_State enable;

	/**
	 * Create AustralianPostal instance
	 */
	public AustralianPostal() {
		enable = Enable_State.TRUE;
	}

	/**
	 * get AustralianPostal Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.AustralianPostal;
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

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as a Serializable, so readFromParcel must read it with readSerializable and cast
		// it back to Enable_State.
		dest.writeSerializable(this.enable);
	}

	/**
	 * Parcelable AUSTRALIAN_POSTAL
	 */
	public static final Parcelable.Creator<AustralianPostal> CREATOR = new Parcelable.Creator<AustralianPostal>() {
		public AustralianPostal createFromParcel(Parcel p) {
			return new AustralianPostal(p);
		}

		public AustralianPostal[] newArray(int size) {
			return new AustralianPostal[size];
		}
	};

	/**
	 * Fills the field only from the Parcel; the enabled default of the other constructor is not
	 * applied.
	 */
	public AustralianPostal(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
	}

}
