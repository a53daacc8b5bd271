package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * UPC-A settings
 */
@SuppressWarnings("WeakerAccess")
public class UpcA implements Parcelable, SymbologyInterface {

	/**
	 * UPC-A enable (Default = TRUE)
	 */
	public Enable_State enable;

	/**
	 * Create UpcA instance
	 */
	public UpcA() {
		enable = Enable_State.TRUE;
	}

	/**
	 * get UpcA Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.UpcA;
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
	 * Parcelable UPCA
	 */
	public static final Parcelable.Creator<UpcA> CREATOR = new Parcelable.Creator<UpcA>() {
		public UpcA createFromParcel(Parcel p) {
			return new UpcA(p);
		}

		public UpcA[] newArray(int size) {
			return new UpcA[size];
		}
	};

	/**
	 * Fields come only from the parcel; the default constructor is not run.
	 */
	public UpcA(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
	}

}
