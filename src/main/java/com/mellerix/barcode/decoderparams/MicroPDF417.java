package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * MicroPDF417 settings
 */
@SuppressWarnings("WeakerAccess")
public class MicroPDF417 implements Parcelable, SymbologyInterface {

	/**
	 * MicroPDF417 enable (Default = TRUE)
	 */
	public Enable_State enable;

	/**
	 * Create MicroPDF417 instance
	 */
	public MicroPDF417() {
		enable = Enable_State.TRUE;
	}

	/**
	 * get MicroPDF417 Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.MicroPDF417;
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
	 * Parcelable MICROPDF417
	 */
	public static final Parcelable.Creator<MicroPDF417> CREATOR = new Parcelable.Creator<MicroPDF417>() {
		public MicroPDF417 createFromParcel(Parcel p) {
			return new MicroPDF417(p);
		}

		public MicroPDF417[] newArray(int size) {
			return new MicroPDF417[size];
		}
	};

	/**
	 * Fields come only from the parcel; the default constructor is not run.
	 */
	public MicroPDF417(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
	}

}
