/*
 * Holds the Japan Postal decoding setting, a single enable switch. It is parceled as one
 * serialized enum and is on by default.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 *  JapanPOSTAL decoding parameter.
 */
public class JapanPostal implements Parcelable, SymbologyInterface
{
	/** Enabling/Disabling of decoding */
	public Enable_State enable;

	public JapanPostal()
	{
		enable = Enable_State.TRUE;
	}

	@Override
	public SymbologyType GetSymbologyType()
	{
		return SymbologyType.JapanPostal;
	}

	@Override
	public void SetIneffective()
	{
		// The only field becomes NotSupport.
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
		// Only one value is written, so readFromParcel reads just that one.
		dest.writeSerializable(enable);
	}

	public JapanPostal(Parcel src)
	{
		readFromParcel(src);
	}

	public void readFromParcel(Parcel src)
	{
		enable = (Enable_State)src.readSerializable();
	}

	public static final Parcelable.Creator<JapanPostal> CREATOR = new Parcelable.Creator<JapanPostal>()
	{
		public JapanPostal createFromParcel(Parcel src) {return new JapanPostal(src);}
		public JapanPostal[] newArray(int size) {return new JapanPostal[size];}
	};
}
