package com.mellerix.barcode.decoder;

/**
 * Symbology of a settings class (SymbologyInterface.GetSymbologyType), by which ReaderManager
 * picks the service call for it.
 */
public enum SymbologyType {

	Codabar,
	Code11,
	Code39,
	TriopticCode39,
	Code93,
	Code128,
	GS1128,
	ISBT128,
	Chinese2Of5,
	Industrial2Of5,
	Interleaved2Of5,
	Matrix2Of5,
	GS1DataBar14,
	GS1DataBarExpanded,
	GS1DataBarLimited,
	Msi,
	Ean8,
	Ean13,
	UccCoupon,
	UpcA,
	UpcE,
	UpcE1,
	Composite,
	USPostal,
	UKPostal,
	JapanPostal,
	AustralianPostal,
	DutchPostal,
	USPSPostal,
	UPUFICSPostal,
	PDF417,
	MicroPDF417,
	DataMatrix,
	MaxiCode,
	QRCode,
	MicroQR,
	Aztec,
	Korean3Of5;

}
