/*
 * Holds the GS1 DataBar Limited settings: a decode switch, a UPC/EAN conversion switch and an
 * integer security level. The layout matches GS1DataBar14, but the level defaults to 3. Parceling
 * writes two serialized enums and then an int. readFromParcel consumes them in that same order.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * GS1 DataBar Limited decoding parameter.
 */
public class GS1DataBarLimited implements Parcelable, SymbologyInterface
{
	/** Enabling/Disabling of decoding */
	public Enable_State enable;
	/** Enabling/Disabling of UPC/EAN conversion */
	public Enable_State convertToUpcEan;
	/**  Error correction level of GS1 DataBar Limited */
	public int securityLevel;

	public GS1DataBarLimited()
	{
		enable = Enable_State.TRUE;
		convertToUpcEan = Enable_State.FALSE;
		// Starts at 3, unlike the level of 1 used by GS1DataBar14 and GS1DataBarExpanded.
		securityLevel = 3;
	}

	@Override
	public SymbologyType GetSymbologyType()
	{
		return SymbologyType.GS1DataBarLimited;
	}

	@Override
	public void SetIneffective()
	{
		enable = Enable_State.NotSupport;
		convertToUpcEan = Enable_State.NotSupport;
		// Both enums become NotSupport. The int has no such value and takes -1.
		securityLevel = -1;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Two Serializable enums come first, then the int. readFromParcel depends on this exact
		// order.
		dest.writeSerializable(enable);
		dest.writeSerializable(convertToUpcEan);
		dest.writeInt(securityLevel);
	}

	public GS1DataBarLimited(Parcel src)
	{
		readFromParcel(src);
	}

	public void readFromParcel(Parcel src)
	{
		enable = (Enable_State)src.readSerializable();
		convertToUpcEan = (Enable_State)src.readSerializable();
		securityLevel = src.readInt();
	}

	/** GS1 DataBar Limited parameter for creating object. */
	public static final Parcelable.Creator<GS1DataBarLimited> CREATOR = new Parcelable.Creator<GS1DataBarLimited>()
	{
		public GS1DataBarLimited createFromParcel(Parcel src) {return new GS1DataBarLimited(src);}
		public GS1DataBarLimited[] newArray(int size) {return new GS1DataBarLimited[size];}
	};
}
