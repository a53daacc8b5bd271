/*
 * Collects the Code39 decoder settings: an enable flag, five switches for check-digit verification
 * and transmission, full ASCII, Code32 conversion and the Code32 prefix, and two integer lengths.
 * The constructor enables decoding and leaves the five switches FALSE, with lengths 4 and 55;
 * SetIneffective replaces every value with NotSupport or -1. writeToParcel and readFromParcel
 * handle the six enum fields first and the two ints last, and that shared order is what lets an
 * instance be rebuilt.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Code39 settings 
 */
@SuppressWarnings("WeakerAccess")
public class Code39 implements Parcelable, SymbologyInterface {

	/**
	 * Code39 enable (Default =TRUE)
	 */
	public Enable_State enable;

	/**
	 * Verify Check Digit (Default = FALSE)
	 */
	public Enable_State checkDigitVerification;

	/**
	 * Transmit check digit (Default =FALSE)
	 */
	public Enable_State transmitCheckDigit;

	/**
	 * Full ASCII (Default =FALSE)
	 */
	public Enable_State fullASCII;

	/**
	 * Convert to Code32 (Default =FALSE)
	 */
	public Enable_State convertToCode32;

	/**
	 * Code32 Prefix (Default =FALSE)
	 */
	public Enable_State convertToCode32Prefix;

	/**
	 * Length
	 */
	public int length1;
	/**
	 * Second length, 55 by default against 4 for length1; -1 marks both as ineffective.
	 */
	public int length2;

	/**
	 * Create Code39 instance
	 */
	public Code39() {
		enable = Enable_State.TRUE;
		checkDigitVerification = Enable_State.FALSE;
		transmitCheckDigit = Enable_State.FALSE;
		fullASCII = Enable_State.FALSE;
		convertToCode32 = Enable_State.FALSE;
		convertToCode32Prefix = Enable_State.FALSE;
		length1 = 4;
		length2 = 55;
	}

	/**
	 * get Code39 Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.Code39;
	}

	/**
	 * Set Ineffective Parameters
	 */
	@Override
	public void SetIneffective() {
		enable = Enable_State.NotSupport;
		checkDigitVerification = Enable_State.NotSupport;
		transmitCheckDigit = Enable_State.NotSupport;
		fullASCII = Enable_State.NotSupport;
		convertToCode32 = Enable_State.NotSupport;
		convertToCode32Prefix = Enable_State.NotSupport;
		// The lengths are ints, so -1 is used for them where the enum fields use NotSupport.
		length1 = -1;
		length2 = -1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this.enable);
		dest.writeSerializable(this.checkDigitVerification);
		dest.writeSerializable(this.transmitCheckDigit);
		dest.writeSerializable(this.fullASCII);
		dest.writeSerializable(this.convertToCode32);
		dest.writeSerializable(this.convertToCode32Prefix);
		// The ints come after all six Serializables here, unlike Codabar and Code11 where they
		// follow enable; each class's reader must mirror its own writer.
		dest.writeInt(this.length1);
		dest.writeInt(this.length2);
	}

	/**
	 * Parcelable CODE39
	 */
	public static final Parcelable.Creator<Code39> CREATOR = new Parcelable.Creator<Code39>() {
		public Code39 createFromParcel(Parcel p) {
			return new Code39(p);
		}

		public Code39[] newArray(int size) {
			return new Code39[size];
		}
	};

	/**
	 * Every field comes from the Parcel; no constructor default is applied.
	 */
	public Code39(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
		checkDigitVerification = (Enable_State) (p.readSerializable());
		transmitCheckDigit = (Enable_State) (p.readSerializable());
		fullASCII = (Enable_State) (p.readSerializable());
		convertToCode32 = (Enable_State) (p.readSerializable());
		convertToCode32Prefix = (Enable_State) (p.readSerializable());
		length1 = p.readInt();
		length2 = p.readInt();
	}

}
