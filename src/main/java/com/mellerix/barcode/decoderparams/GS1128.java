/*
 * Holds the GS1-128 decoding settings. Two enum switches are combined with three text fields,
 * which the field comments describe as a separator and marks placed around application identifiers
 * in the output. The object is parceled as a mix of serialized enums and plain strings.
 * readFromParcel has to use the matching read call at each position of writeToParcel's order.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * GS1-128 decoding parameter.
 */
public class GS1128 implements Parcelable, SymbologyInterface
{
	/** Enabling/Disabling decoding */
	public Enable_State enable;
	/** Prefix */
	public String fieldSeparator;
	/** Enabling/Disabling option for outputting the prefix */
	public Enable_State enableApplicationIdentifier;
	/** Mark for separating AI and data when outputting data */
	public String applicationIdentifierMark1;
	/** Mark for separating each data when outputting data */
	public String applicationIdentifierMark2;

	public GS1128()
	{
		enable = Enable_State.TRUE;
		// All three String fields start as empty strings rather than null.
		fieldSeparator = "";
		enableApplicationIdentifier = Enable_State.FALSE;
		applicationIdentifierMark1 = "";
		applicationIdentifierMark2 = "";
	}

	@Override
	public SymbologyType GetSymbologyType()
	{
		return SymbologyType.GS1128;
	}

	@Override
	public void SetIneffective()
	{
		enable = Enable_State.NotSupport;
		// Strings have no NotSupport value, so they are cleared back to empty strings, as in the
		// constructor.
		fieldSeparator = "";
		enableApplicationIdentifier = Enable_State.NotSupport;
		applicationIdentifierMark1 = "";
		applicationIdentifierMark2 = "";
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
		// Strings and enums alternate here. readFromParcel uses readString at positions two, four
		// and five to stay aligned with these writes.
		dest.writeString(fieldSeparator);
		dest.writeSerializable(enableApplicationIdentifier);
		dest.writeString(applicationIdentifierMark1);
		dest.writeString(applicationIdentifierMark2);
	}

	public GS1128(Parcel src)
	{
		readFromParcel(src);
	}

	public void readFromParcel(Parcel src)
	{
		// The order mirrors writeToParcel: enum, string, enum, string, string.
		enable = (Enable_State)src.readSerializable();
		fieldSeparator = src.readString();
		enableApplicationIdentifier = (Enable_State)src.readSerializable();
		applicationIdentifierMark1 = src.readString();
		applicationIdentifierMark2 = src.readString();
	}

	public static final Parcelable.Creator<GS1128> CREATOR = new Parcelable.Creator<GS1128>()
	{
		public GS1128 createFromParcel(Parcel src) {return new GS1128(src);}
		public GS1128[] newArray(int size) {return new GS1128[size];}
	};
}
