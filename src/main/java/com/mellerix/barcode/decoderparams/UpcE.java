package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * UPC-E settings
 */
@SuppressWarnings("WeakerAccess")
public class UpcE implements Parcelable, SymbologyInterface {

	/**
	 * UPC-E enable (Default = TRUE)
	 */
	public Enable_State enable;

	/**
	 * Create UpcE instance
	 */
	public UpcE() {
		enable = Enable_State.TRUE;
	}

	/**
	 * get UpcE Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.UpcE;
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
	 * Parcelable UPCE
	 */
	public static final Parcelable.Creator<UpcE> CREATOR = new Parcelable.Creator<UpcE>() {
		public UpcE createFromParcel(Parcel p) {
			return new UpcE(p);
		}

		public UpcE[] newArray(int size) {
			return new UpcE[size];
		}
	};

	/**
	 * Fields come only from the parcel; the default constructor is not run.
	 */
	public UpcE(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
	}

}
