// Stands in for android_serialport_api's serial port (a native driver): there is none here, so opening a port fails.
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

	// No serial driver: every open fails with an IOException, which the callers report as a port error.
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		throw new IOException("No serial port driver on this device: " + device.getPath());
	}

	public InputStream getInputStream() {
		return null;
	}

	public OutputStream getOutputStream() {
		return null;
	}

	public void close() {
	}
}
