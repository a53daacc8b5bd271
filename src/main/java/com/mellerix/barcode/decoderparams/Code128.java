/*
 * Holds the Code128 enable flag and moves it through an Android Parcel. It starts TRUE,
 * SetIneffective sets NotSupport, and the Parcel constructor used by CREATOR restores the one
 * Serializable field that writeToParcel wrote.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Code128 settings 
 */
@SuppressWarnings("WeakerAccess")
public class Code128 implements Parcelable, SymbologyInterface {

	/**
	 * Code128 enable (Default TRUE)
	 */
	public Enable_State enable;

	/**
	 * Create Code128 instance
	 */
	public Code128() {
		enable = Enable_State.TRUE;
	}

	/**
	 * get Code128 Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.Code128;
	}

	/**
	 * Set Ineffective Parameters
	 */
	@Override
	public void SetIneffective() {
		// Replaces the TRUE default; this value is what writeToParcel sends afterwards.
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
	 * Parcelable CODE128
	 */
	public static final Parcelable.Creator<Code128> CREATOR = new Parcelable.Creator<Code128>() {
		public Code128 createFromParcel(Parcel p) {
			return new Code128(p);
		}

		public Code128[] newArray(int size) {
			return new Code128[size];
		}
	};

	public Code128(Parcel p) {
		readFromParcel(p);
	}

	/**
	 * The cast assumes the next Serializable in the Parcel is an Enable_State, as writeToParcel
	 * writes it.
	 */
	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
	}

}
