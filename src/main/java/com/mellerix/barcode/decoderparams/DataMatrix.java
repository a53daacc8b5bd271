/*
 * Holds the DataMatrix settings: an enable flag, a String used as the FNC1 field separator and a
 * mirror-image mode. The constructor and SetIneffective both set the separator to the same empty
 * value, so only the two enums show the NotSupport marker. The Parcel methods move the fields as
 * Serializable, String, Serializable.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.MatrixMirrorImage;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * DataMatrix settings
 */
@SuppressWarnings("WeakerAccess")
public class DataMatrix implements Parcelable, SymbologyInterface {

	/**
	 * DataMatrix enable (Default =TRUE)
	 */
	public Enable_State enable;

	/**
	 * FNC1 field separator (Default ="")
	 */
	public String fieldSeparator;

	/**
	 * mirror image (Default = Never)
	 */
	public MatrixMirrorImage mirrorImage;

	/**
	 * Create DataMatrix instance
	 */
	public DataMatrix() {
		enable = Enable_State.TRUE;
		fieldSeparator = "";
		mirrorImage = MatrixMirrorImage.Never;
	}

	/**
	 * get DataMatrix Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.DataMatrix;
	}

	/**
	 * Set Ineffective Parameters
	 */
	@Override
	public void SetIneffective() {
		enable = Enable_State.NotSupport;
		// The String has no NotSupport value, so it is reset to its constructor default rather
		// than marked.
		fieldSeparator = "";
		mirrorImage = MatrixMirrorImage.NotSupport;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this.enable);
		// Written with writeString between two Serializables; readFromParcel must call readString
		// in the middle slot.
		dest.writeString(this.fieldSeparator);
		dest.writeSerializable(this.mirrorImage);
	}

	/**
	 * Parcelable DATAMATRIX
	 */
	public static final Parcelable.Creator<DataMatrix> CREATOR = new Parcelable.Creator<DataMatrix>() {
		public DataMatrix createFromParcel(Parcel p) {
			return new DataMatrix(p);
		}

		public DataMatrix[] newArray(int size) {
			return new DataMatrix[size];
		}
	};

	/**
	 * All three fields come from the Parcel, not from defaults.
	 */
	public DataMatrix(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
		fieldSeparator = p.readString();
		mirrorImage = (MatrixMirrorImage) (p.readSerializable());
	}

}
