/*
 * Holds the EAN-8 decoding settings: decoding, the two add-on sizes, check-digit transmission and
 * EAN-13 conversion. The layout matches the EAN-13 class without the ISBN and ISSN fields. The
 * fields cross process boundaries as five serialized enums. writeToParcel and readFromParcel must
 * keep the same order.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.AddonsType;
import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * EAN8 decoding parameter.
 */
public class Ean8 implements Parcelable, SymbologyInterface
{
	/** Enabling/Disabling decoding */
	public Enable_State enable;
	/** Enabling/Disabling of 2-digit addend decoding */
	public AddonsType addon2;
	/** Enabling/Disabling of 5-digit addend decoding */
	public AddonsType addon5;
	/** Enabling/Disabling of check digit transmitting */
	public Enable_State transmitCheckDigit;
	/** Enabling/Disabling of EAN-13 conversion */
	public Enable_State convertToEan13;

	public Ean8()
	{
		enable = Enable_State.TRUE;
		addon2 = AddonsType.IgnoresAddons;
		addon5 = AddonsType.IgnoresAddons;
		transmitCheckDigit = Enable_State.TRUE;
		convertToEan13 = Enable_State.FALSE;
	}

	@Override
	public SymbologyType GetSymbologyType()
	{
		return SymbologyType.Ean8;
	}

	@Override
	public void SetIneffective()
	{
		// Every field becomes its enum's NotSupport value.
		enable = Enable_State.NotSupport;
		addon2 = AddonsType.NotSupport;
		addon5 = AddonsType.NotSupport;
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
		// Five values, written in this order. readFromParcel mirrors it exactly, so a new field
		// must be added at the same position in both methods.
		dest.writeSerializable(enable);
		dest.writeSerializable(addon2);
		dest.writeSerializable(addon5);
		dest.writeSerializable(transmitCheckDigit);
		dest.writeSerializable(convertToEan13);
	}

	public Ean8(Parcel src)
	{
		readFromParcel(src);
	}

	public void readFromParcel(Parcel src)
	{
		// The reads follow the write order one to one. Each cast relies on the matching position
		// holding that enum type.
		enable = (Enable_State)src.readSerializable();
		addon2 = (AddonsType)src.readSerializable();
		addon5 = (AddonsType)src.readSerializable();
		transmitCheckDigit = (Enable_State)src.readSerializable();
		convertToEan13 = (Enable_State)src.readSerializable();
	}

	public static final Parcelable.Creator<Ean8> CREATOR = new Parcelable.Creator<Ean8>()
	{
		// Parcel uses createFromParcel to rebuild instances. newArray only allocates, so every
		// slot starts as null.
		public Ean8 createFromParcel(Parcel src) {return new Ean8(src);}
		public Ean8[] newArray(int size) {return new Ean8[size];}
	};
}
