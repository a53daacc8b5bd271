package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * User preferences of the reader
 */
@SuppressWarnings("WeakerAccess")
public class UserPreference implements Parcelable {

	/**
	 * Add-on security level, 2..30 (Default = 10)
	 */
	public int addonSecurityLevel;

	/**
	 * Laser on time in ms, 500..9900 (Default = 3000)
	 */
	public int laserOnTime;

	/**
	 * Timeout between decodes of the same symbol in ms, 0..9900 (Default = 500)
	 */
	public int timeoutBetweenSameSymbol;

	/**
	 * Create UserPreference instance
	 */
	public UserPreference() {
		addonSecurityLevel = 10;
		laserOnTime = 3000;
		timeoutBetweenSameSymbol = 500;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Order is addonSecurityLevel, laserOnTime, timeoutBetweenSameSymbol; readFromParcel reads them in the same sequence.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.addonSecurityLevel);
		dest.writeInt(this.laserOnTime);
		dest.writeInt(this.timeoutBetweenSameSymbol);
	}

	/**
	 * Parcelable USERPREFERENCE
	 */
	public static final Parcelable.Creator<UserPreference> CREATOR = new Parcelable.Creator<UserPreference>() {
		public UserPreference createFromParcel(Parcel p) {
			return new UserPreference(p);
		}

		public UserPreference[] newArray(int size) {
			return new UserPreference[size];
		}
	};

	/**
	 * Fields come only from the parcel; the default constructor is not run.
	 */
	public UserPreference(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		addonSecurityLevel = p.readInt();
		laserOnTime = p.readInt();
		timeoutBetweenSameSymbol = p.readInt();
	}

}
