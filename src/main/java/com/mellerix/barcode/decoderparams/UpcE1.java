package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * UPC-E1 settings
 */
@SuppressWarnings("WeakerAccess")
public class UpcE1 implements Parcelable, SymbologyInterface {

	/**
	 * UPC-E1 enable (Default = TRUE)
	 */
	public Enable_State enable;

	/**
	 * Create UpcE1 instance
	 */
	public UpcE1() {
		enable = Enable_State.TRUE;
	}

	/**
	 * get UpcE1 Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.UpcE1;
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
	 * Parcelable UPCE1
	 */
	public static final Parcelable.Creator<UpcE1> CREATOR = new Parcelable.Creator<UpcE1>() {
		public UpcE1 createFromParcel(Parcel p) {
			return new UpcE1(p);
		}

		public UpcE1[] newArray(int size) {
			return new UpcE1[size];
		}
	};

	/**
	 * Fields come only from the parcel; the default constructor is not run.
	 */
	public UpcE1(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
	}

}
