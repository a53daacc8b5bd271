package com.mellerix.barcode.decoderparams;

import com.mellerix.barcode.decoder.SymbologyType;

/**
 * Settings of one symbology, as ReaderManager.Set_Symbology and Get_Symbology take them.
 */
public interface SymbologyInterface {

	/**
	 * get Symbology ID; ReaderManager casts the object to the class of this type.
	 *
	 * @return SymbologyType
	 */
	SymbologyType GetSymbologyType();

	/**
	 * Set Ineffective Parameters (every field to its NotSupport value)
	 */
	void SetIneffective();

}
