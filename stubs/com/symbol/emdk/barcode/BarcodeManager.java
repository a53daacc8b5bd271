// Stands in for the Zebra EMDK barcode manager (com.symbol.emdk.barcode); none is ever created here.
package com.symbol.emdk.barcode;

import java.util.List;

public abstract class BarcodeManager {

	public abstract List<ScannerInfo> getSupportedDevicesInfo();

	public abstract Scanner getDevice(ScannerInfo info);
}
