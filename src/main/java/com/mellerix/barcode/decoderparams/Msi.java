package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;

/**
 * MSI settings
 */
@SuppressWarnings("WeakerAccess")
public class Msi implements Parcelable, SymbologyInterface {

	/**
	 * MSI enable (Default = TRUE)
	 */
	public Enable_State enable;

	/**
	 * Length
	 */
	public int length1;
	public int length2;

	/**
	 * Create Msi instance
	 */
	public Msi() {
		enable = Enable_State.TRUE;
		// Default lengths are 4 and 55.
		length1 = 4;
		length2 = 55;
	}

	/**
	 * get Msi Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.Msi;
	}

	/**
	 * Set Ineffective Parameters
	 */
	@Override
	public void SetIneffective() {
		enable = Enable_State.NotSupport;
		// Both lengths use -1 as the unsupported marker.
		length1 = -1;
		length2 = -1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Order is enable, then length1 and length2; readFromParcel reads them in the same sequence.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this.enable);
		dest.writeInt(this.length1);
		dest.writeInt(this.length2);
	}

	/**
	 * Parcelable MSI
	 */
	public static final Parcelable.Creator<Msi> CREATOR = new Parcelable.Creator<Msi>() {
		public Msi createFromParcel(Parcel p) {
			return new Msi(p);
		}

		public Msi[] newArray(int size) {
			return new Msi[size];
		}
	};

	/**
	 * Fields come only from the parcel; the default constructor is not run.
	 */
	public Msi(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enable = (Enable_State) (p.readSerializable());
		length1 = p.readInt();
		length2 = p.readInt();
	}

}
