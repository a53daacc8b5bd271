package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Trioptic Code39 settings
 */
@SuppressWarnings("WeakerAccess")
public class TriopticCode39 implements Parcelable, SymbologyInterface {

	/**
	 * Trioptic Code39 enable (Default = TRUE)
	 */
	public Enable_State enable;

	/**
	 * Create TriopticCode39 instance
	 */
	public TriopticCode39() {
		enable = Enable_State.TRUE;
	}

	/**
	 * get TriopticCode39 Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.TriopticCode39;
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
	 * Parcelable TRIOPTICCODE39
	 */
	public static final Parcelable.Creator<TriopticCode39> CREATOR = new Parcelable.Creator<TriopticCode39>() {
		public TriopticCode39 createFromParcel(Parcel p) {
			return new TriopticCode39(p);
		}

		public TriopticCode39[] newArray(int size) {
			return new TriopticCode39[size];
		}
	};

	/**
	 * Fields come only from the parcel; the default constructor is not run.
	 */
	public TriopticCode39(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
	}

}
