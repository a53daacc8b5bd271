// Stands in for android_serialport_api's port finder: no serial devices here.
package android_serialport_api;

public class SerialPortFinder {

	// The device paths (obfuscated name b): none.
	public String[] b() {
		return new String[0];
	}
}
