package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reader notification parameters
 */
@SuppressWarnings("WeakerAccess")
public class NotificationParams implements Parcelable {

	/**
	 * LED duration in ms, 0..5000 (Default = 1000)
	 */
	public int ledDuration;

	/**
	 * Number of vibrations, 0..10 (Default = 1)
	 */
	public int vibrationCounter;

	/**
	 * Create NotificationParams instance
	 */
	public NotificationParams() {
		ledDuration = 1000;
		vibrationCounter = 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Order is ledDuration, then vibrationCounter; readFromParcel reads them in the same sequence.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.ledDuration);
		dest.writeInt(this.vibrationCounter);
	}

	/**
	 * Parcelable NOTIFICATIONPARAMS
	 */
	public static final Parcelable.Creator<NotificationParams> CREATOR = new Parcelable.Creator<NotificationParams>() {
		public NotificationParams createFromParcel(Parcel p) {
			return new NotificationParams(p);
		}

		public NotificationParams[] newArray(int size) {
			return new NotificationParams[size];
		}
	};

	/**
	 * Fields come only from the parcel; the default constructor is not run.
	 */
	public NotificationParams(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		ledDuration = p.readInt();
		vibrationCounter = p.readInt();
	}

}
