package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * UPU FICS Postal settings
 */
@SuppressWarnings("WeakerAccess")
public class UPUFICSPostal implements Parcelable, SymbologyInterface {

	/**
	 * UPU FICS Postal enable (Default = TRUE)
	 */
	public Enable_State enable;

	/**
	 * Create UPUFICSPostal instance
	 */
	public UPUFICSPostal() {
		enable = Enable_State.TRUE;
	}

	/**
	 * get UPUFICSPostal Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.UPUFICSPostal;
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
	 * Parcelable UPUFICSPOSTAL
	 */
	public static final Parcelable.Creator<UPUFICSPostal> CREATOR = new Parcelable.Creator<UPUFICSPostal>() {
		public UPUFICSPostal createFromParcel(Parcel p) {
			return new UPUFICSPostal(p);
		}

		public UPUFICSPostal[] newArray(int size) {
			return new UPUFICSPostal[size];
		}
	};

	/**
	 * Fields come only from the parcel; the default constructor is not run.
	 */
	public UPUFICSPostal(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
	}

}
