/*
 * Holds the EAN-13 decoding settings as public fields, and SetIneffective marks every one of them
 * unsupported. Instances travel between Android components as Parcelables. writeToParcel writes
 * the seven fields in a fixed order. readFromParcel reads them back in that same order, and it is
 * reached through CREATOR and the Parcel constructor. Every field is an enum passed through
 * writeSerializable, so each value is cast back to its own enum type when read.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.AddonsType;
import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.ISBNFormat;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * EAN13 decoding parameter.
 */
public class Ean13 implements Parcelable, SymbologyInterface
{
	/** Enabling/Disabling decoding */
	public Enable_State enable;
	/** Enabling/Disabling of 2-digit addend decoding */
	public AddonsType addon2;
	/** Enabling/Disabling of 5-digit addend decoding */
	public AddonsType addon5;
	/** Enabling/Disabling of ISBNs conversion */
	public Enable_State convertToISBN;
	/** Enabling/Disabling of ISSN conversion */
	public Enable_State convertToISSN;
	/** ISBN format during the ISBNs conversion */
	public ISBNFormat booklandISBNFormat;
	/** Enabling/Disabling of check digit transmitting */
	public Enable_State transmitCheckDigit;

	/**
	 * Decoding and check-digit transmission start on, both add-on sizes start as ignored, and ISBN
	 * and ISSN conversion start off.
	 */
	public Ean13()
	{
		enable = Enable_State.TRUE;
		addon2 = AddonsType.IgnoresAddons;
		addon5 = AddonsType.IgnoresAddons;
		convertToISBN = Enable_State.FALSE;
		convertToISSN = Enable_State.FALSE;
		booklandISBNFormat = ISBNFormat.ISBN_10;
		transmitCheckDigit = Enable_State.TRUE;
	}

	@Override
	public SymbologyType GetSymbologyType()
	{
		return SymbologyType.Ean13;
	}

	@Override
	public void SetIneffective()
	{
		// Every field, booklandISBNFormat included, takes its enum's NotSupport value, so none of
		// the constructor defaults survive this call.
		enable = Enable_State.NotSupport;
		addon2 = AddonsType.NotSupport;
		addon5 = AddonsType.NotSupport;
		convertToISBN = Enable_State.NotSupport;
		convertToISSN = Enable_State.NotSupport;
		booklandISBNFormat = ISBNFormat.NotSupport;
		transmitCheckDigit = Enable_State.NotSupport;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// This order is the parcel layout: readFromParcel must read the same seven values in the
		// same sequence, or values land in the wrong fields and the casts there fail.
		dest.writeSerializable(enable);
		dest.writeSerializable(addon2);
		dest.writeSerializable(addon5);
		dest.writeSerializable(convertToISBN);
		dest.writeSerializable(convertToISSN);
		dest.writeSerializable(booklandISBNFormat);
		dest.writeSerializable(transmitCheckDigit);
	}

	public Ean13(Parcel src)
	{
		readFromParcel(src);
	}

	public void readFromParcel(Parcel src)
	{
		// Each cast must match the type written at the same position in writeToParcel.
		enable = (Enable_State)src.readSerializable();
		addon2 = (AddonsType)src.readSerializable();
		addon5 = (AddonsType)src.readSerializable();
		convertToISBN = (Enable_State)src.readSerializable();
		convertToISSN = (Enable_State)src.readSerializable();
		booklandISBNFormat = (ISBNFormat)src.readSerializable();
		transmitCheckDigit = (Enable_State)src.readSerializable();
	}

	/**
	 * The Parcel constructor fills the new object by calling readFromParcel, so CREATOR depends on
	 * the read order matching the write order.
	 */
	public static final Parcelable.Creator<Ean13> CREATOR = new Parcelable.Creator<Ean13>()
	{
		public Ean13 createFromParcel(Parcel src) {return new Ean13(src);}
		public Ean13[] newArray(int size) {return new Ean13[size];}
	};
}
