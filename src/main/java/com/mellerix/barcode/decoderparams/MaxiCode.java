package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * MaxiCode settings
 */
@SuppressWarnings("WeakerAccess")
public class MaxiCode implements Parcelable, SymbologyInterface {

	/**
	 * MaxiCode enable (Default = TRUE)
	 */
	public Enable_State enable;

	/**
	 * Create MaxiCode instance
	 */
	public MaxiCode() {
		enable = Enable_State.TRUE;
	}

	/**
	 * get MaxiCode Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.MaxiCode;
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
	 * Parcelable MAXICODE
	 */
	public static final Parcelable.Creator<MaxiCode> CREATOR = new Parcelable.Creator<MaxiCode>() {
		public MaxiCode createFromParcel(Parcel p) {
			return new MaxiCode(p);
		}

		public MaxiCode[] newArray(int size) {
			return new MaxiCode[size];
		}
	};

	/**
	 * Fields come only from the parcel; the default constructor is not run.
	 */
	public MaxiCode(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
	}

}
