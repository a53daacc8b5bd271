/*
 * Holds the Industrial 2 of 5 settings: a decode switch and two data lengths. The parcel holds one
 * enum and then the two ints, always in the order length1, length2.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 *  Industrial2Of5 decoding parameter.
 */
public class Industrial2Of5 implements Parcelable, SymbologyInterface
{
	/** Enabling/Disabling of decoding */
	public Enable_State enable;
	/** "Smaller length" of the data */
	public int length1;
	/** "Larger length" of the data */
	public int length2;

	public Industrial2Of5()
	{
		enable = Enable_State.TRUE;
		// The lengths start at 4 and 55.
		length1 = 4;
		length2 = 55;
	}

	@Override	
	public void SetIneffective()
	{
		enable = Enable_State.NotSupport;
		// Both lengths take -1, since only the enum field has a NotSupport value.
		length1 = -1;
		length2 = -1;
	}

	@Override
	public SymbologyType GetSymbologyType()
	{
		return SymbologyType.Industrial2Of5;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The two ints must be read back in the same order, or length1 and length2 swap.
		dest.writeSerializable(enable);
		dest.writeInt(length1);
		dest.writeInt(length2);
	}

	public Industrial2Of5(Parcel src)
	{
		readFromParcel(src);
	}

	public void readFromParcel(Parcel src)
	{
		enable = (Enable_State)src.readSerializable();
		length1 = src.readInt();
		length2 = src.readInt();
	}

	public static final Parcelable.Creator<Industrial2Of5> CREATOR = new Parcelable.Creator<Industrial2Of5>()
	{
		public Industrial2Of5 createFromParcel(Parcel src) {return new Industrial2Of5(src);}
		public Industrial2Of5[] newArray(int size) {return new Industrial2Of5[size];}
	};
}
