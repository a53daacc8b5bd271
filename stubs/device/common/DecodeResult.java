// Stands in for the Point Mobile scanner SDK's decode result (device.common): symType 0 and empty text, nothing read.
package device.common;

public class DecodeResult {
	public int symType;

	public DecodeResult recycle() {
		symType = 0;
		return this;
	}

	// The decoded text; none here.
	@Override
	public String toString() {
		return "";
	}
}
