/*
 * Holds the composite-symbology settings: flags for CC-C, CC-A/CC-B, TLC39 and emulation mode,
 * plus a UpcMode choice. There is no single enable field; each part is switched separately, and by
 * default only CC-C is TRUE while UPC mode is AlwaysLinksUPC. SetIneffective marks all five fields
 * NotSupport, and the Parcel methods carry them in declaration order.
 */
package com.mellerix.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoder.SymbologyType;
import com.mellerix.barcode.decoder.UpcMode;

/**
 * Composite settings 
 */
@SuppressWarnings("WeakerAccess")
public class Composite implements Parcelable, SymbologyInterface {

	/**
	 * CC-C Composites (Default = TRUE)
	 */
	public Enable_State enableCc_C;

	/**
	 * CC-A/CC-B Composites (Default = FALSE)
	 */
	public Enable_State enableCc_AB;

	/**
	 * TLC39 (Default = FALSE)
	 */
	public Enable_State enableTlc39;

	/**
	 * UPC mode (Default = AlwaysLinksUPC)
	 */
	public UpcMode enableUpcMode;

	/**
	 * Emulation mode (Default = FALSE)
	 */
	public Enable_State enableEmulationMode;

	/**
	 * Create Composite instance
	 */
	public Composite() {
		enableCc_C = Enable_State.TRUE;
		enableCc_AB = Enable_State.FALSE;
		enableTlc39 = Enable_State.FALSE;
		// The only field that is not an Enable_State, so SetIneffective and readFromParcel use
		// UpcMode's own NotSupport constant and cast.
		enableUpcMode = UpcMode.AlwaysLinksUPC;
		enableEmulationMode = Enable_State.FALSE;
	}

	/**
	 * get Composite Symbology ID
	 *
	 * @return SymbologyType
	 */
	@Override
	public SymbologyType GetSymbologyType() {
		return SymbologyType.Composite;
	}

	/**
	 * Set Ineffective Parameters
	 */
	@Override
	public void SetIneffective() {
		enableCc_C = Enable_State.NotSupport;
		enableCc_AB = Enable_State.NotSupport;
		enableTlc39 = Enable_State.NotSupport;
		enableUpcMode = UpcMode.NotSupport;
		enableEmulationMode = Enable_State.NotSupport;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// All five values are Serializables in declaration order; readFromParcel casts them back
		// in the same order, with UpcMode fourth.
		dest.writeSerializable(this.enableCc_C);
		dest.writeSerializable(this.enableCc_AB);
		dest.writeSerializable(this.enableTlc39);
		dest.writeSerializable(this.enableUpcMode);
		dest.writeSerializable(this.enableEmulationMode);
	}

	/**
	 * Parcelable COMPOSITE
	 */
	public static final Parcelable.Creator<Composite> CREATOR = new Parcelable.Creator<Composite>() {
		public Composite createFromParcel(Parcel p) {
			return new Composite(p);
		}

		public Composite[] newArray(int size) {
			return new Composite[size];
		}
	};

	/**
	 * Fields come only from the Parcel; the CC-C default is not applied.
	 */
	public Composite(Parcel p) {
		readFromParcel(p);
	}

	public void readFromParcel(Parcel p) {
		enableCc_C = (Enable_State) (p.readSerializable());
		enableCc_AB = (Enable_State) (p.readSerializable());
		enableTlc39 = (Enable_State) (p.readSerializable());
		enableUpcMode = (UpcMode) (p.readSerializable());
		enableEmulationMode = (Enable_State) (p.readSerializable());
	}

}
