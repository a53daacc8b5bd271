/*
 * Holds the GS1 DataBar Expanded settings: a decode switch, a field-separator string and an
 * integer security level. Values are parceled as an enum, a string and an int, in that order.
 * readFromParcel restores them in the same sequence.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * GS1 Databar Expanded decoding parameter.
 */
public class GS1DataBarExpanded implements Parcelable, SymbologyInterface
{
	/** Enabling/Disabling of decoding */
	public Enable_State enable;
	/** Field separator */
	public String fieldSeparator;
	/** Error correction level of GS1 DataBar Expanded */
	public int securityLevel;

	public GS1DataBarExpanded()
	{
		enable = Enable_State.TRUE;
		// The separator starts as an empty string.
		fieldSeparator = "";
		securityLevel = 1;
	}

	@Override
	public SymbologyType GetSymbologyType()
	{
		return SymbologyType.GS1DataBarExpanded;
	}

	@Override
	public void SetIneffective()
	{
		enable = Enable_State.NotSupport;
		// The separator has no NotSupport value, so it is cleared to an empty string. The int
		// level is set to -1 instead.
		fieldSeparator = "";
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
		// The sequence is enum, string, int. A change here needs the same change to the read calls
		// in readFromParcel.
		dest.writeSerializable(enable);
		dest.writeString(fieldSeparator);
		dest.writeInt(securityLevel);
	}

	public GS1DataBarExpanded(Parcel src)
	{
		readFromParcel(src);
	}

	public void readFromParcel(Parcel src)
	{
		enable = (Enable_State)src.readSerializable();
		fieldSeparator = src.readString();
		securityLevel = src.readInt();
	}

	public static final Parcelable.Creator<GS1DataBarExpanded> CREATOR = new Parcelable.Creator<GS1DataBarExpanded>()
	{
		public GS1DataBarExpanded createFromParcel(Parcel src) {return new GS1DataBarExpanded(src);}
		public GS1DataBarExpanded[] newArray(int size) {return new GS1DataBarExpanded[size];}
	};
}
