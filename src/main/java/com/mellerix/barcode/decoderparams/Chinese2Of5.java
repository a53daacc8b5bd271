/*
 * Stores the enable state for the Chinese 2 of 5 symbology and parcels it. The no-argument
 * constructor sets TRUE, SetIneffective sets NotSupport, and CREATOR rebuilds an instance through
 * the Parcel constructor, which reads back the one Serializable that writeToParcel wrote.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Chinese2Of5 settings
 */
@SuppressWarnings("WeakerAccess")
public class Chinese2Of5 implements Parcelable, SymbologyInterface {

	/**
	 * Chinese 2 of 5 enable (Default =TRUE)
	 */
	public Enable_State enable;

	/**
	 * Create Chinese2Of5 instance
	 */
	public Chinese2Of5() {
		enable = Enable_State.TRUE;
	}

	/**
	 * get Chinese2Of5 Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.Chinese2Of5;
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
		// The only value in the parcel; any field added later must be written here and read in
		// readFromParcel at the same position.
		dest.writeSerializable(this.enable);
	}

	/**
	 * Parcelable CHINISE2OF5
	 */
	public static final Parcelable.Creator<Chinese2Of5> CREATOR = new Parcelable.Creator<Chinese2Of5>() {
		public Chinese2Of5 createFromParcel(Parcel p) {
			return new Chinese2Of5(p);
		}

		public Chinese2Of5[] newArray(int size) {
			return new Chinese2Of5[size];
		}
	};

	public Chinese2Of5(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
	}

}
