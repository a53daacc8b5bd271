/*
 * Holds the ISBT 128 settings: a decode switch, a concatenation mode and a redundancy count. All
 * three are parceled in a fixed order: enum, enum, int. CREATOR rebuilds an instance by reading
 * them back in that order.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.ISBTConcatenationType;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * ISBT128 (ISBT Concatenation) decoding parameter.
 */
public class ISBT128 implements Parcelable, SymbologyInterface
{
	/** Enabling/Disabling of decoding */
	public Enable_State enable;
	/** Enabling/Disabling of concatenation */
	public ISBTConcatenationType concatenation;
	/** Specifies how often a barcode is read during concatenated transmissions. */
	public int concatenationRedundancy;

	public ISBT128()
	{
		enable = Enable_State.TRUE;
		// Concatenation starts in Auto mode, with a redundancy count of 10.
		concatenation = ISBTConcatenationType.Auto;
		concatenationRedundancy = 10;
	}

	@Override
	public SymbologyType GetSymbologyType()
	{
		return SymbologyType.ISBT128;
	}

	@Override
	public void SetIneffective()
	{
		enable = Enable_State.NotSupport;
		concatenation = ISBTConcatenationType.NotSupport;
		// The count cannot hold NotSupport, so it is set to -1. The two enum fields take their
		// types' NotSupport values.
		concatenationRedundancy = -1;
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
		// The concatenation mode is written as a Serializable ISBTConcatenationType.
		// readFromParcel casts the second value back to that type.
		dest.writeSerializable(concatenation);
		dest.writeInt(concatenationRedundancy);
	}

	public ISBT128(Parcel src)
	{
		readFromParcel(src);
	}

	public void readFromParcel(Parcel src)
	{
		enable = (Enable_State)src.readSerializable();
		concatenation = (ISBTConcatenationType)src.readSerializable();
		concatenationRedundancy = src.readInt();
	}

	public static final Parcelable.Creator<ISBT128> CREATOR = new Parcelable.Creator<ISBT128>()
	{
		public ISBT128 createFromParcel(Parcel src) {return new ISBT128(src);}
		public ISBT128[] newArray(int size) {return new ISBT128[size];}
	};
}
