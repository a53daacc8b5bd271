package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * QR Code settings
 */
@SuppressWarnings("WeakerAccess")
public class QRCode implements Parcelable, SymbologyInterface {

	/**
	 * QR Code enable (Default = TRUE)
	 */
	public Enable_State enable;

	/**
	 * Create QRCode instance
	 */
	public QRCode() {
		enable = Enable_State.TRUE;
	}

	/**
	 * get QRCode Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.QRCode;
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
	 * Parcelable QRCODE
	 */
	public static final Parcelable.Creator<QRCode> CREATOR = new Parcelable.Creator<QRCode>() {
		public QRCode createFromParcel(Parcel p) {
			return new QRCode(p);
		}

		public QRCode[] newArray(int size) {
			return new QRCode[size];
		}
	};

	/**
	 * Fields come only from the parcel; the default constructor is not run.
	 */
	public QRCode(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
	}

}
