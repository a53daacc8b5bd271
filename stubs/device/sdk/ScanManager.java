// Stands in for the Point Mobile scanner SDK's scan manager (device.sdk): no such scanner here, so creating one fails.
package device.sdk;

import device.common.DecodeResult;

public class ScanManager {

	// No scanner on this device: the caller's catch reports that the scanner manager cannot be created.
	public ScanManager() {
		throw new UnsupportedOperationException("No Point Mobile scanner on this device");
	}

	public void aDecodeAPIInit() {
	}

	public void aDecodeAPIDeinit() {
	}

	public int aDecodeGetResultType() {
		return 0;
	}

	public void aDecodeSetResultType(int resultType) {
	}

	public int aDecodeGetTriggerMode() {
		return 0;
	}

	public void aDecodeSetTriggerMode(int triggerMode) {
	}

	public int aDecodeGetTriggerEnable() {
		return 0;
	}

	public void aDecodeSetTriggerEnable(int enable) {
	}

	public void aDecodeSetTriggerOn(int on) {
	}

	public int aDecodeSymGetEnable(int symbolId) {
		return 0;
	}

	public void aDecodeSymSetEnable(int symbolId, int enable) {
	}

	public void aDecodeGetResult(DecodeResult result) {
	}
}
