/*
 * Holds the Korean 3 of 5 decoding setting, a single enable switch that starts off. It is parceled
 * as one serialized enum.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 *  Korean3Of5 decoding parameter.
 */
public class Korean3Of5 implements Parcelable, SymbologyInterface
{
	/** Enabling/Disabling of decoding */
	public Enable_State enable;

	public Korean3Of5()
	{
		// Starts as FALSE, unlike the other classes shown here, which enable decoding by default.
		enable = Enable_State.FALSE;
	}

	@Override
	public SymbologyType GetSymbologyType()
	{
		return SymbologyType.Korean3Of5;
	}

	@Override	
	public void SetIneffective()
	{
		enable = Enable_State.NotSupport;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// A single value is written, and readFromParcel reads back exactly one.
		dest.writeSerializable(enable);
	}

	public Korean3Of5(Parcel src)
	{
		readFromParcel(src);
	}

	public void readFromParcel(Parcel src)
	{
		enable = (Enable_State)src.readSerializable();
	}

	public static final Parcelable.Creator<Korean3Of5> CREATOR = new Parcelable.Creator<Korean3Of5>()
	{
		public Korean3Of5 createFromParcel(Parcel src) {return new Korean3Of5(src);}
		public Korean3Of5[] newArray(int size) {return new Korean3Of5[size];}
	};
}
