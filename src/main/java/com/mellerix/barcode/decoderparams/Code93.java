/*
 * Holds the Code93 settings, an enable flag and two integer lengths, and parcels them. The
 * constructor sets TRUE, 4 and 55, SetIneffective sets NotSupport, -1 and -1, and the fields are
 * written and read back in the order enable, length1, length2.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Code93 settings 
 */
@SuppressWarnings("WeakerAccess")
public class Code93 implements Parcelable, SymbologyInterface {

	/**
	 * Code93 enable (Default = TRUE)
	 */
	public Enable_State enable;

	/**
	 * Length
	 */
	public int length1;
	/**
	 * Defaults to 55, with length1 at 4; SetIneffective sets both to -1.
	 */
	public int length2;

	/**
	 * Create Code93 instance
	 */
	public Code93() {
		enable = Enable_State.TRUE;
		length1 = 4;
		length2 = 55;
	}

	/**
	 * get Code93 Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.Code93;
	}

	/**
	 * Set Ineffective Parameters
	 */
	@Override
	public void SetIneffective() {
		enable = Enable_State.NotSupport;
		length1 = -1;
		length2 = -1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// One Serializable then two ints; readFromParcel uses readSerializable, readInt, readInt
		// to match.
		dest.writeSerializable(this.enable);
		dest.writeInt(this.length1);
		dest.writeInt(this.length2);
	}

	/**
	 * Parcelable CODE93
	 */
	public static final Parcelable.Creator<Code93> CREATOR = new Parcelable.Creator<Code93>() {
		public Code93 createFromParcel(Parcel p) {
			return new Code93(p);
		}

		public Code93[] newArray(int size) {
			return new Code93[size];
		}
	};

	/**
	 * Skips the defaults; the Parcel supplies all three fields.
	 */
	public Code93(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
		length1 = p.readInt();
		length2 = p.readInt();
	}

}
