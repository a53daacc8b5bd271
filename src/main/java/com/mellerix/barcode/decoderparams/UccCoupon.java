package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * UCC Coupon settings
 */
@SuppressWarnings("WeakerAccess")
public class UccCoupon implements Parcelable, SymbologyInterface {

	/**
	 * UCC Coupon enable (Default = TRUE)
	 */
	public Enable_State enable;

	/**
	 * Create UccCoupon instance
	 */
	public UccCoupon() {
		enable = Enable_State.TRUE;
	}

	/**
	 * get UccCoupon Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.UccCoupon;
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
	 * Parcelable UCCCOUPON
	 */
	public static final Parcelable.Creator<UccCoupon> CREATOR = new Parcelable.Creator<UccCoupon>() {
		public UccCoupon createFromParcel(Parcel p) {
			return new UccCoupon(p);
		}

		public UccCoupon[] newArray(int size) {
			return new UccCoupon[size];
		}
	};

	/**
	 * Fields come only from the parcel; the default constructor is not run.
	 */
	public UccCoupon(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
	}

}
