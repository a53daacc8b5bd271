/*
 * Holds the Interleaved 2 of 5 settings: a decode switch, two data lengths, a check-digit
 * verification mode, check-digit transmission and EAN-13 conversion. Parceling writes six values,
 * with the two ints in positions two and three among four serialized enums. readFromParcel must
 * follow that exact sequence to restore the object through CREATOR.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.I20f5CheckDigitVerification;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Interleaved2Of5 decoding parameter.
 */
public class Interleaved2Of5 implements Parcelable, SymbologyInterface
{
	/** Enabling/Disabling of decoding */
	public Enable_State enable;
	/** "Smaller length" of the data */
	public int length1;
	/** "Larger length" of the data */
	public int length2;
	/** Verification of Check Digit */
	public I20f5CheckDigitVerification checkDigitVerification;
	/** Enabling/Disabling of Check Digit transmitting */
	public Enable_State transmitCheckDigit;
	/** Enabling/Disabling of EAN-13 conversion */
	public Enable_State convertToEan13;

	public Interleaved2Of5()
	{
		enable = Enable_State.TRUE;
		// The lengths start at 4 and 55, as in Industrial2Of5.
		length1 = 4;
		length2 = 55;
		// Check-digit verification starts disabled, and transmission and EAN-13 conversion start
		// off.
		checkDigitVerification = I20f5CheckDigitVerification.Disable;
		transmitCheckDigit = Enable_State.FALSE;
		convertToEan13 = Enable_State.FALSE;
	}

	@Override
	public SymbologyType GetSymbologyType()
	{
		return SymbologyType.Interleaved2Of5;
	}

	@Override
	public void SetIneffective()
	{
		enable = Enable_State.NotSupport;
		// Each int takes -1 and each enum takes its NotSupport value, so every field is
		// overwritten.
		length1 = -1;
		length2 = -1;
		checkDigitVerification = I20f5CheckDigitVerification.NotSupport;
		transmitCheckDigit = Enable_State.NotSupport;
		convertToEan13 = Enable_State.NotSupport;

	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The order is enum, int, int, enum, enum, enum. Moving any write without the matching
		// read misaligns the parcel.
		dest.writeSerializable(enable);
		dest.writeInt(length1);
		dest.writeInt(length2);
		dest.writeSerializable(checkDigitVerification);
		dest.writeSerializable(transmitCheckDigit);
		dest.writeSerializable(convertToEan13);
	}

	public Interleaved2Of5(Parcel src)
	{
		readFromParcel(src);
	}

	public void readFromParcel(Parcel src)
	{
		enable = (Enable_State)src.readSerializable();
		length1 = src.readInt();
		length2 = src.readInt();
		// This cast expects the I20f5CheckDigitVerification written fourth by writeToParcel.
		checkDigitVerification = (I20f5CheckDigitVerification)src.readSerializable();
		transmitCheckDigit = (Enable_State)src.readSerializable();
		convertToEan13 = (Enable_State)src.readSerializable();
	}

	public static final Parcelable.Creator<Interleaved2Of5> CREATOR = new Parcelable.Creator<Interleaved2Of5>()
	{
		public Interleaved2Of5 createFromParcel(Parcel src) {return new Interleaved2Of5(src);}
		public Interleaved2Of5[] newArray(int size) {return new Interleaved2Of5[size];}
	};
}
