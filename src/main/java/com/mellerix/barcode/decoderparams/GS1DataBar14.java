/*
 * Holds the GS1 DataBar 14 settings: a decode switch, a UPC/EAN conversion switch and an integer
 * security level. The values are written to a Parcel as two serialized enums followed by one int,
 * and read back in the same order through CREATOR.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * GS1 DataBar 14 decoding parameter.
 */
public class GS1DataBar14 implements Parcelable, SymbologyInterface
{
	/** Enabling/Disabling of decoding */
	public Enable_State enable;
	/** Enabling/Disabling of GS1 DataBar Truncated->UPC/EAN conversion */
	public Enable_State convertToUpcEan;
	/** Error correction level of GS1 DataBar 14 */
	public int securityLevel;

	public GS1DataBar14()
	{
		enable = Enable_State.TRUE;
		convertToUpcEan = Enable_State.FALSE;
		// Starts at 1; GS1DataBarLimited starts at 3 instead.
		securityLevel = 1;
	}

	@Override
	public SymbologyType GetSymbologyType()
	{
		return SymbologyType.GS1DataBar14;
	}

	@Override
	public void SetIneffective()
	{
		enable = Enable_State.NotSupport;
		convertToUpcEan = Enable_State.NotSupport;
		// An int cannot hold NotSupport, so the level is set to -1, which the constructor never
		// uses.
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
		dest.writeSerializable(enable);
		dest.writeSerializable(convertToUpcEan);
		// Written last with writeInt, so readFromParcel must read it last with readInt.
		dest.writeInt(securityLevel);
	}

	public GS1DataBar14(Parcel src)
	{
		readFromParcel(src);
	}

	public void readFromParcel(Parcel src)
	{
		enable = (Enable_State)src.readSerializable();
		convertToUpcEan = (Enable_State)src.readSerializable();
		securityLevel = src.readInt();
	}

	/** GS1 DataBar 14 parameter for creating object. */
	public static final Parcelable.Creator<GS1DataBar14> CREATOR = new Parcelable.Creator<GS1DataBar14>()
	{
		public GS1DataBar14 createFromParcel(Parcel src) {return new GS1DataBar14(src);}
		public GS1DataBar14[] newArray(int size) {return new GS1DataBar14[size];}
	};
}
