/*
 * Groups the Codabar decoder settings: an enable flag, two integer lengths, two editing flags, a
 * check-digit transmit flag, a check-digit algorithm and an editing type. The constructor sets
 * defaults, SetIneffective turns every field into NotSupport or -1, and writeToParcel and
 * readFromParcel exchange all eight fields in one fixed order that mixes writeInt and
 * writeSerializable calls.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.CodabarDigitAlgorithm;
import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.NOTISEditingType;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Codabar settings
 */
@SuppressWarnings("WeakerAccess")
public class Codabar implements Parcelable, SymbologyInterface {

	/**
	 * Codabar enable (Default = TRUE)
	 */
	public Enable_State enable;

	/**
	 * Length
	 */
	public int length1;
	/**
	 * length1 defaults to 4 and this one to 55; SetIneffective sets both to -1.
	 */
	public int length2;

	/**
	 * CLSI editing (Default = FALSE)
	 */
	public Enable_State clsiEditing;

	/**
	 * NOTIS editing (Default = FALSE)
	 */
	public Enable_State notisEditing;

	/**
	 * Transmit check digit (Default = TRUE)
	 */
	public Enable_State transmitCheckDigit;

	/**
	 * Verify Check Digit (Default = None)
	 */
	public CodabarDigitAlgorithm verifyCheckDigit;

	/**
	 * NOTIS editing type (Default = None)
	 */
	public NOTISEditingType notisEditingType;

	/**
	 * Create Codabar instance
	 */
	public Codabar() {
		enable = Enable_State.TRUE;
		length1 = 4;
		length2 = 55;
		clsiEditing = Enable_State.FALSE;
		notisEditing = Enable_State.FALSE;
		transmitCheckDigit = Enable_State.TRUE;
		verifyCheckDigit = CodabarDigitAlgorithm.None;
		notisEditingType = NOTISEditingType.None;
	}

	/**
	 * get Codabar Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.Codabar;
	}

	/**
	 * Set Ineffective Parameters
	 */
	@Override
	public void SetIneffective() {
		enable = Enable_State.NotSupport;
		// The lengths are ints with no NotSupport constant, so -1 is the ineffective value for
		// both.
		length1 = -1;
		length2 = -1;
		clsiEditing = Enable_State.NotSupport;
		notisEditing = Enable_State.NotSupport;
		transmitCheckDigit = Enable_State.NotSupport;
		verifyCheckDigit = CodabarDigitAlgorithm.NotSupport;
		notisEditingType = NOTISEditingType.NotSupport;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order here is enable, length1, length2, clsiEditing, notisEditing, transmitCheckDigit,
		// verifyCheckDigit, notisEditingType; readFromParcel must match it exactly, because a
		// Parcel is read by position and a swapped pair would assign values to the wrong fields or
		// fail the casts.
		dest.writeSerializable(this.enable);
		dest.writeInt(this.length1);
		dest.writeInt(this.length2);
		dest.writeSerializable(this.clsiEditing);
		dest.writeSerializable(this.notisEditing);
		dest.writeSerializable(this.transmitCheckDigit);
		dest.writeSerializable(this.verifyCheckDigit);
		dest.writeSerializable(this.notisEditingType);
	}

	/**
	 * Parcelable CODABAR
	 */
	public static final Parcelable.Creator<Codabar> CREATOR = new Parcelable.Creator<Codabar>() {
		public Codabar createFromParcel(Parcel p) {
			return new Codabar(p);
		}

		public Codabar[] newArray(int size) {
			return new Codabar[size];
		}
	};

	/**
	 * No defaults are set; every field is assigned from the Parcel by readFromParcel.
	 */
	public Codabar(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
		length1 = p.readInt();
		length2 = p.readInt();
		clsiEditing = (Enable_State) (p.readSerializable());
		notisEditing = (Enable_State) (p.readSerializable());
		transmitCheckDigit = (Enable_State) (p.readSerializable());
		verifyCheckDigit = (CodabarDigitAlgorithm) (p.readSerializable());
		notisEditingType = (NOTISEditingType) (p.readSerializable());
	}

}
