/*
 * Holds the Code11 decoder settings: an enable flag, two lengths, the number of check digits and
 * whether the check digit is transmitted. Defaults come from the constructor, SetIneffective marks
 * every field NotSupport or -1, and the five fields go through a Parcel in the order enable,
 * length1, length2, numberOfCheckDigits, transmitCheckDigit.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.NumberOfCheck;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Code11 settings 
 */
@SuppressWarnings("WeakerAccess")
public class Code11 implements Parcelable, SymbologyInterface {

	/**
	 * Code11 enable (Default = TRUE)
	 */
	public Enable_State enable;

	/**
	 * Length
	 */
	public int length1;
	/**
	 * Defaults to 55 while length1 defaults to 4; both are -1 after SetIneffective.
	 */
	public int length2;

	/**
	 * Number of Check Digits (Default = None)
	 */
	public NumberOfCheck numberOfCheckDigits;

	/**
	 * Transmit Check Digit (Default = FALSE)
	 */
	public Enable_State transmitCheckDigit;

	/**
	 * Create Code11 instance
	 */
	public Code11() {
		enable = Enable_State.TRUE;
		length1 = 4;
		length2 = 55;
		numberOfCheckDigits = NumberOfCheck.None;
		// Off by default, unlike the enable flag.
		transmitCheckDigit = Enable_State.FALSE;
	}

	/**
	 * get Code11 Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.Code11;
	}

	/**
	 * Set Ineffective Parameters
	 */
	@Override
	public void SetIneffective() {
		enable = Enable_State.NotSupport;
		length1 = -1;
		length2 = -1;
		numberOfCheckDigits = NumberOfCheck.NotSupport;
		transmitCheckDigit = Enable_State.NotSupport;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Two writeInt calls sit between Serializable writes, so readFromParcel must call readInt
		// at the same two positions.
		dest.writeSerializable(this.enable);
		dest.writeInt(this.length1);
		dest.writeInt(this.length2);
		dest.writeSerializable(this.numberOfCheckDigits);
		dest.writeSerializable(this.transmitCheckDigit);
	}

	/**
	 * Parcelable CODE11
	 */
	public static final Parcelable.Creator<Code11> CREATOR = new Parcelable.Creator<Code11>() {
		public Code11 createFromParcel(Parcel p) {
			return new Code11(p);
		}

		public Code11[] newArray(int size) {
			return new Code11[size];
		}
	};

	/**
	 * Built from the Parcel alone, without the constructor defaults.
	 */
	public Code11(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
		length1 = p.readInt();
		length2 = p.readInt();
		numberOfCheckDigits = (NumberOfCheck) (p.readSerializable());
		transmitCheckDigit = (Enable_State) (p.readSerializable());
	}

}
