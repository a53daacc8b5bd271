package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * PDF417 settings
 */
@SuppressWarnings("WeakerAccess")
public class PDF417 implements Parcelable, SymbologyInterface {

	/**
	 * PDF417 enable (Default = TRUE)
	 */
	public Enable_State enable;

	/**
	 * Create PDF417 instance
	 */
	public PDF417() {
		enable = Enable_State.TRUE;
	}

	/**
	 * get PDF417 Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.PDF417;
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
	 * Parcelable PDF417
	 */
	public static final Parcelable.Creator<PDF417> CREATOR = new Parcelable.Creator<PDF417>() {
		public PDF417 createFromParcel(Parcel p) {
			return new PDF417(p);
		}

		public PDF417[] newArray(int size) {
			return new PDF417[size];
		}
	};

	/**
	 * Fields come only from the parcel; the default constructor is not run.
	 */
	public PDF417(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
	}

}
