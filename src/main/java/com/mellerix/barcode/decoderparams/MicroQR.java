package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * MicroQR settings
 */
@SuppressWarnings("WeakerAccess")
public class MicroQR implements Parcelable, SymbologyInterface {

	/**
	 * MicroQR enable (Default = TRUE)
	 */
	public Enable_State enable;

	/**
	 * Create MicroQR instance
	 */
	public MicroQR() {
		enable = Enable_State.TRUE;
	}

	/**
	 * get MicroQR Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.MicroQR;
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
	 * Parcelable MICROQR
	 */
	public static final Parcelable.Creator<MicroQR> CREATOR = new Parcelable.Creator<MicroQR>() {
		public MicroQR createFromParcel(Parcel p) {
			return new MicroQR(p);
		}

		public MicroQR[] newArray(int size) {
			return new MicroQR[size];
		}
	};

	/**
	 * Fields come only from the parcel; the default constructor is not run.
	 */
	public MicroQR(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
	}

}
