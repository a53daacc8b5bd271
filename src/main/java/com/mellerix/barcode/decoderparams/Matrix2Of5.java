package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Matrix 2 of 5 settings
 */
@SuppressWarnings("WeakerAccess")
public class Matrix2Of5 implements Parcelable, SymbologyInterface {

	/**
	 * Matrix 2 of 5 enable (Default = TRUE)
	 */
	public Enable_State enable;

	/**
	 * Length
	 */
	public int length1;
	public int length2;

	/**
	 * Create Matrix2Of5 instance
	 */
	public Matrix2Of5() {
		enable = Enable_State.TRUE;
		// Default lengths are 4 and 55.
		length1 = 4;
		length2 = 55;
	}

	/**
	 * get Matrix2Of5 Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.Matrix2Of5;
	}

	/**
	 * Set Ineffective Parameters
	 */
	@Override
	public void SetIneffective() {
		enable = Enable_State.NotSupport;
		// Both lengths use -1 as the unsupported marker.
		length1 = -1;
		length2 = -1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Order is enable, then length1 and length2; readFromParcel reads them in the same sequence.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this.enable);
		dest.writeInt(this.length1);
		dest.writeInt(this.length2);
	}

	/**
	 * Parcelable MATRIX2OF5
	 */
	public static final Parcelable.Creator<Matrix2Of5> CREATOR = new Parcelable.Creator<Matrix2Of5>() {
		public Matrix2Of5 createFromParcel(Parcel p) {
			return new Matrix2Of5(p);
		}

		public Matrix2Of5[] newArray(int size) {
			return new Matrix2Of5[size];
		}
	};

	/**
	 * Fields come only from the parcel; the default constructor is not run.
	 */
	public Matrix2Of5(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
		length1 = p.readInt();
		length2 = p.readInt();
	}

}
