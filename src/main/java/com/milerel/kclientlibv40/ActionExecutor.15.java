/*
 * Runs script commands that convert or scale image files and that open, close, write, read and
 * flush numbered COM or LPT ports, where a negative number selects the LPT port of the same
 * absolute value. Each method splits the command parameter on argSeparator, takes the arguments in
 * a fixed order, and evaluates them against the command's variables. Open ports are kept in the
 * shared CDadosCarregados.bluetoothSockets and serialPorts arrays, indexed by port number.
 * openPort must therefore fill a slot before writePort, readPort, flushPort or closePort can use
 * it. Every failure records a negative code and a message through setPrintCommand with
 * command.onErrorIndex and returns, and only a full success reaches clearPrintCommand.
 */
package com.milerel.kclientlibv40;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;

import android_serialport_api.SerialPort;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ActionExecutor {
	Handler handler;
	/**
	 * Receives the text collected by readPort through SetTarget.
	 */
	CMyFormDlg form;
	ConnectionState helper;
	/**
	 * Delimiter between the arguments packed into one command parameter, used by every method that
	 * takes more than one argument.
	 */
	static final String argSeparator = CDadosCarregados.startOfTextChar;

	/**
	 * Loads the source file into a Bitmap, rotates it into a new Bitmap, then writes that Bitmap
	 * in the chosen format, reporting a distinct code for each stage that fails (-14 load, -16
	 * rotate, -15 save, -5 out of memory).
	 */
	void convertImage(ScriptCommand command) {
		// Converts/copies an image, rotating it
		// Parameter is argSeparator delimited:
		//		source filepath, source compression (not used), dest filepath, dest format, rotation, dest quality
		// Dest format is 1=bmp, 2=jpg, 3=gif, 4=pcx, 5=png; any other value takes the format from the dest file extension
		
		CMyToken arg = new CMyToken(getParameter(command), argSeparator);
		String srcFilePath = evaluateString(arg.GetNextToken(), getVars(command));
		srcFilePath = CUtil.normalizePath(srcFilePath);
		
		// Source compression, not used
		CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));

		String destFilePath = evaluateString(arg.GetNextToken(), getVars(command));
		destFilePath = CUtil.normalizePath(destFilePath);
		
		int destFormat = CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));
		double rot = CUtil.StringToDouble(evaluateText(arg.GetNextToken(), getVars(command)));
		int destCompression = CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));

		// Bitmap decoding and creation can throw OutOfMemoryError, which is an Error and not an
		// Exception, so the inner catch blocks miss it and this outer try turns it into code -5.
		try
		{
			// Ensure/adjust parameters
			if (destCompression <= 0)
				destCompression = 100;
			else if (destCompression > 100)
				destCompression = 100;

			// Read and decode the file into a bitmap
			Bitmap srcBmp = null;
			try
			{
				srcBmp = BitmapFactory.decodeStream(new FileInputStream(srcFilePath));
			}
			catch (Exception ex)
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -14, "Unable to load source file image!\r\n" + ex.getMessage(), "1.881", command.onErrorIndex);
				return;
			}

			Bitmap destBmp = null;
			try
			{
				Matrix matrix = new Matrix();
				matrix.postRotate((float) rot); // positive is clockwise
				// With a rotating matrix the new Bitmap takes the bounds of the rotated image, so
				// turning a 100x50 image by 90 degrees gives 50x100, and an angle such as 45 gives
				// a larger box. The final true enables filtering while pixels are resampled.
				destBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
			}
			catch (Exception ex)
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -16, "Error rotating image!\r\n" + ex.getMessage(), "1.879", command.onErrorIndex);
				return;
			}

			// Save the converted/copied image to file
			try
			{
				File imageFile = new File(destFilePath);
	
				// Check return format and adapt
				if ((destFormat < 1) || (destFormat > 5))
				{
					// Only an out-of-range format falls back to the file extension; for example
					// "out.jpeg" gives 2 from its last four letters, "out.PNG" gives 5, and an
					// unrecognised extension such as "out.dat" gives 1 (BMP).
					if ((CUtil.right(destFilePath, 3).compareToIgnoreCase("JPG") == 0) || (CUtil.right(destFilePath, 4).compareToIgnoreCase("JPEG") == 0))
						destFormat = 2;
					else if (CUtil.right(destFilePath, 3).compareToIgnoreCase("GIF") == 0)
						destFormat = 3;
					else if (CUtil.right(destFilePath, 3).compareToIgnoreCase("PCX") == 0)
						destFormat = 4;
					else if (CUtil.right(destFilePath, 3).compareToIgnoreCase("PNG") == 0)
						destFormat = 5;
					else
						destFormat = 1;
				}

				FileOutputStream fileOutputStream;
				// JPEG and PNG use Bitmap.compress on a stream opened here, while BMP and PCX are
				// written by CUtil helpers that take the path directly.
				switch (destFormat)
				{
					case 2:
						imageFile.createNewFile();
						fileOutputStream = new FileOutputStream(imageFile);

						// JPEG is lossy, so destCompression (1 to 100 after clamping) sets the
						// size and quality trade-off.
						destBmp.compress(Bitmap.CompressFormat.JPEG, destCompression, fileOutputStream);

						fileOutputStream.flush();
						fileOutputStream.close();
						break;
					case 5:
						imageFile.createNewFile();
						fileOutputStream = new FileOutputStream(imageFile);

						// PNG is lossless, so Bitmap.compress ignores the quality value here.
						destBmp.compress(Bitmap.CompressFormat.PNG, destCompression, fileOutputStream);

						fileOutputStream.flush();
						fileOutputStream.close();
						break;
					case 1:
						CUtil.saveBmpFile(destBmp, destFilePath, false, false);
						break;
					case 4:
						CUtil.savePcxFile(destBmp, destFilePath);
						break;
					case 3:
						// GIF is recognised only to be rejected, because Bitmap.compress has no
						// GIF encoder.
						CDadosCarregados.setPrintCommand(getErrorState(command), -15, "Unable to save destination file image or conversion error!\r\nUnsupported file format GIF on Android!", "1.1755", command.onErrorIndex);
						return;
				}
			}
			catch (Exception ex)
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -15, "Unable to save destination file image or conversion error!\r\n" + ex.getMessage(), "1.880", command.onErrorIndex);
				return;
			}
		}
		catch (OutOfMemoryError err)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -5, "Out of memory!\r\n" + err.getMessage(), "1.1757", command.onErrorIndex);
			return;
		}
		
		// Reached only when loading, rotating and saving all succeeded.
		CDadosCarregados.clearPrintCommand(getErrorState(command));
	}

	/**
	 * Follows the same load, transform and save path as convertImage, but scales instead of
	 * rotating; the target size comes either from explicit width and height or from a percentage
	 * of the source size.
	 */
	void resizeImage(ScriptCommand command) {
		// Copies an image scaled to the given width and height
		// Parameter is argSeparator delimited:
		//		source filepath, source compression (not used), dest filepath, dest format, percent, dest width, dest height, dest quality
		// When a percent is given, width and height are that percentage of the source size
	 
		CMyToken arg = new CMyToken(getParameter(command), argSeparator);
		String srcFilePath = evaluateString(arg.GetNextToken(), getVars(command));
		srcFilePath = CUtil.normalizePath(srcFilePath);
		
		// Source compression, not used
		CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));

		String destFilePath = evaluateString(arg.GetNextToken(), getVars(command));
		destFilePath = CUtil.normalizePath(destFilePath);
		
		int destFormat = CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));
		// The percent token is kept unevaluated so that an empty token can be told apart from one
		// given as a value; the empty case leaves the explicit width and height in force.
		String percentAsText = arg.GetNextToken();
		int destWidth = CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));
		int destHeight = CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));
		int destQuality = CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));

		// Ensure/adjust parameters
		if (destQuality <= 0)
			destQuality = 100;
		else if (destQuality > 100)
			destQuality = 100; 

		// Default used only when percent is empty, and in that case it is never applied to the
		// size.
		double percent = 100.0;
		if (!percentAsText.equals(""))
			percent = CUtil.StringToDouble(evaluateText(percentAsText, getVars(command)));

		try
		{
			// Read and decode the file into a bitmap
			Bitmap srcBmp = null;
			Exception storeEx = null;
			
			try
			{
				srcBmp = BitmapFactory.decodeStream(new FileInputStream(srcFilePath));
			}
			catch (Exception ex)
			{
				storeEx = ex;
			}

			// decodeStream returns null for data it cannot decode without throwing, so both that
			// case and an exception during opening end here with code -14.
			if (srcBmp == null)
			{
				// The exception text is appended only when one was caught, so an undecodable file
				// reports the bare message.
				String message = (storeEx != null) ? "\r\n" + storeEx.getMessage() : "";

				CDadosCarregados.setPrintCommand(getErrorState(command), -14, "Unable to load source file image!" + message, "1.607", command.onErrorIndex);
				return;
			}

			// Size relative to the source when a percent is given
			if (!percentAsText.equals(""))
			{
				// A given percent replaces the explicit size; for example a 333x200 source at 50
				// gives 166x100, because the (int) cast drops the fraction of 166.5.
				destHeight = (int)(srcBmp.getHeight() * percent / 100.0);
				destWidth = (int)(srcBmp.getWidth() * percent / 100.0);
			}

			// Save the resized image to file
			try
			{
				// Scale to the given width and height
				Bitmap destBmp = null;
				try
				{
					// A width or height of 0 or less makes createScaledBitmap throw
					// IllegalArgumentException, which is reported as -16; this happens, for
					// example, when a tiny percent truncates to 0.
					destBmp = Bitmap.createScaledBitmap(srcBmp, destWidth, destHeight, true);
				}
				catch (Exception ex)
				{
					CDadosCarregados.setPrintCommand(getErrorState(command), -16, "Error resizing image!\r\n" + ex.getMessage(), "1.605", command.onErrorIndex);
					return;
				}

				File imageFile = new File(destFilePath);
	
				// Check return format and adapt
				if ((destFormat < 1) || (destFormat > 5))
				{
					// Same extension fallback as in convertImage: "a.jpg" gives 2, and a path with
					// no known extension is saved as BMP.
					if ((CUtil.right(destFilePath, 3).compareToIgnoreCase("JPG") == 0) || (CUtil.right(destFilePath, 4).compareToIgnoreCase("JPEG") == 0))
						destFormat = 2;
					else if (CUtil.right(destFilePath, 3).compareToIgnoreCase("GIF") == 0)
						destFormat = 3;
					else if (CUtil.right(destFilePath, 3).compareToIgnoreCase("PCX") == 0)
						destFormat = 4;
					else if (CUtil.right(destFilePath, 3).compareToIgnoreCase("PNG") == 0)
						destFormat = 5;
					else
						destFormat = 1;
				}

				FileOutputStream fileOutputStream;
				switch (destFormat)
				{
					case 2:
						imageFile.createNewFile();
						fileOutputStream = new FileOutputStream(imageFile);

						destBmp.compress(Bitmap.CompressFormat.JPEG, destQuality, fileOutputStream);

						fileOutputStream.flush();
						fileOutputStream.close();
						break;
					case 5:
						imageFile.createNewFile();
						fileOutputStream = new FileOutputStream(imageFile);

						// PNG output ignores destQuality, so only JPEG output is affected by it.
						destBmp.compress(Bitmap.CompressFormat.PNG, destQuality, fileOutputStream);

						fileOutputStream.flush();
						fileOutputStream.close();
						break;
					case 1:
						CUtil.saveBmpFile(destBmp, destFilePath, false, false);
						break;
					case 4:
						CUtil.savePcxFile(destBmp, destFilePath);
						break;
					case 3:
						CDadosCarregados.setPrintCommand(getErrorState(command), -15, "Unable to save destination file image or conversion error!\r\nUnsupported file format GIF on Android!", "1.1755", command.onErrorIndex);
						return;
				}
			}
			catch (Exception ex)
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -15, "Unable to save destination file image or conversion error!\r\n" + ex.getMessage(), "1.606", command.onErrorIndex);
				return;
			}
			
		} 
		catch (OutOfMemoryError oomEx)
		{
			// Catches OutOfMemoryError from decoding or scaling large images, which the Exception
			// handlers above do not catch.
			CDadosCarregados.setPrintCommand(getErrorState(command), -5, "Out of memory!\r\n" + oomEx.getMessage(), "1.1760", command.onErrorIndex);
			return;
		}			 
	
		CDadosCarregados.clearPrintCommand(getErrorState(command));
	}

	/**
	 * Validates the port number and serial settings, then either opens a Bluetooth RFCOMM
	 * connection when the path argument looks like a MAC address, or opens a serial device file.
	 * An earlier connection in the same slot is always closed and cleared first.
	 */
	void openPort(ScriptCommand command) {
		// Open a COM or LPT port 
	 
		CMyToken t = new CMyToken(getParameter(command), argSeparator); 
		// A negative number selects LPT; for example -3 becomes LPT port 3 and uses array slot 3,
		// the same slot as COM 3.
		int port = CUtil.StringToInt(evaluateText(t.GetNextToken(), getVars(command)));
		boolean isLpt = false;
		if (port < 0)
		{
			port *= -1;
			isLpt = true;
		}

		if (isLpt)
		{
			// The port < 0 test still matters after negation, because Integer.MIN_VALUE times -1
			// stays negative and would otherwise index the arrays below zero.
			if ((port < 0) || (port > 9))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid LPT port specified!", "1.525", command.onErrorIndex);
				return;
			}
		}
		else if ((port < 0) || (port > 39))
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid COM port specified!", "1.148", command.onErrorIndex);
			return;
		}         

		int baudRateSpecified = CUtil.StringToInt(evaluateText(t.GetNextToken(), getVars(command)));
		// Remains 0 for LPT ports, because the baud table is used only for COM ports.
		int baudRate = 0;

		if (! isLpt)
		{
			// The argument is an index into a fixed table of rates, not the rate itself; for
			// example 7 selects 9600 and 13 selects 115200, while 0 or 16 is rejected as invalid.
			if (baudRateSpecified == 1)
				baudRate = 110;
			else if (baudRateSpecified == 2)
				baudRate = 300;
			else if (baudRateSpecified == 3)
				baudRate = 600;
			else if (baudRateSpecified == 4)
				baudRate = 1200;
			else if (baudRateSpecified == 5)
				baudRate = 2400;
			else if (baudRateSpecified == 6)
				baudRate = 4800;
			else if (baudRateSpecified == 7)
				baudRate = 9600;
			else if (baudRateSpecified == 8)
				baudRate = 14400;
			else if (baudRateSpecified == 9)
				baudRate = 19200;
			else if (baudRateSpecified == 10)
				baudRate = 38400;
			else if (baudRateSpecified == 11)
				baudRate = 56000;
			else if (baudRateSpecified == 12)
				baudRate = 57600;
			else if (baudRateSpecified == 13)
				baudRate = 115200;
			else if (baudRateSpecified == 14)
				baudRate = 128000;
			else if (baudRateSpecified == 15)
				baudRate = 256000;
			else 
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid baud rate specified!", "1.149", command.onErrorIndex);
				return;
			}
		}

		// Only the codes "1" and "2" pass for COM ports; the value is checked but not used
		// afterwards.
		String dataBits = evaluateText(t.GetNextToken(), getVars(command));
		if (! isLpt)
			if (!( (dataBits.equals("1")) || (dataBits.equals("2")) ))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid data bits specified!", "1.150", command.onErrorIndex);
				return;
			} 

		// Stop bits, not used
		CUtil.StringToInt(evaluateText(t.GetNextToken(), getVars(command)));
		// The codes "1" to "3" are accepted for COM ports; like dataBits, the value is only
		// validated.
		String parity = evaluateText(t.GetNextToken(), getVars(command));
		if (! isLpt)
		{
			if (!((parity.equals("1")) || (parity.equals("2")) || (parity.equals("3"))))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid parity specified!", "1.151", command.onErrorIndex);
				return;
			}
		}
		
		// Timeout and the next argument are not used
		CUtil.StringToInt(evaluateText(t.GetNextToken(), getVars(command)));
		// Skipped without evaluation, so only its position matters.
		t.GetNextToken();
		// The ninth argument is either a Bluetooth MAC address or a serial device path; when it is
		// empty, a path is looked up from the port number further down.
		String comPortPath = evaluateString(t.GetNextToken(), getVars(command));

		// A Bluetooth MAC address has five separators
		if (CUtil.countChar(comPortPath, ':') == 5)
		{
			// Closes the Bluetooth socket before opening up a new one
			if (CDadosCarregados.bluetoothSockets[port] != null)
			{
				try
				{
					// A failure while closing the old socket is ignored, and the finally block
					// still empties the slot, so a new connection never sits on top of a stale
					// socket.
					CDadosCarregados.bluetoothSockets[port].close();
				}
				catch (Exception ex)
				{
					// Ignore errors
				}
				finally
				{
					CDadosCarregados.bluetoothSockets[port] = null;
				}
			} 
			
			// Get a reference to a Bluetooth adapter
			BluetoothAdapter bluetoothAdapter = CDadosCarregados.bluetoothAdapter;
			if (bluetoothAdapter == null)
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -603, "Error retrieving Bluetooth Adapter instance!", "1.1761", command.onErrorIndex);
				return;
			}
			else if (! bluetoothAdapter.isEnabled())
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -603, "Bluetooth Adapter is disabled!", "1.1762", command.onErrorIndex);
				return;
			}
			else
			{
				// Hyphens become colons and letters are uppercased, because
				// BluetoothAdapter.checkBluetoothAddress accepts only uppercase, colon-separated
				// addresses.
				String address = comPortPath.toUpperCase().replace('-', ':');
				address = address.toUpperCase().trim();

				if (! BluetoothAdapter.checkBluetoothAddress(address))
				{
					CDadosCarregados.setPrintCommand(getErrorState(command), -603, "Invalid Bluetooth MAC address!", "1.1763", command.onErrorIndex);
					return;
				}
				
				BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
				if (device == null)
				{
					CDadosCarregados.setPrintCommand(getErrorState(command), -602, "Error connecting to Bluetooth device!", "1.1764", command.onErrorIndex);
					return;
				}
				else 
				{
					StringHolder exMess = new StringHolder("");
					// On failure the helper returns null and leaves its error text in exMess,
					// which is added to the -703 message; on success the socket is stored in the
					// port's slot.
					BluetoothSocket socket = CUtil.connectBluetoothSocket(bluetoothAdapter, device, CDadosCarregados.bluetoothUuid, exMess);
					if (null == socket)
					{
						CDadosCarregados.setPrintCommand(getErrorState(command), -703, "Error connecting to Bluetooth device!\r\n" + exMess.value, "1.152", command.onErrorIndex);
						return;
					}
					else
						CDadosCarregados.bluetoothSockets[port] = socket;
				}
			}
		}
		else
		{
			// No port name obtained from "ComPortPath" parameter, so use specified com number
			if (comPortPath.equals(""))
				comPortPath = CUtil.findSerialPortPath(port);

			// A serial port was already open, so close it
			SerialPort serialPort = CDadosCarregados.serialPorts[port];
			if (serialPort != null)
			{
				try
				{
					serialPort.close();
				}
				catch (Exception ex)
				{
					// Ignore errors
				}
				finally
				{
					CDadosCarregados.serialPorts[port] = null;
				}
			} 
			
			try
			{
				// Opens the device file with the mapped baud rate, or 0 for LPT, and flags 0; any
				// failure leaves the slot null and is reported as -602 with the device path.
				CDadosCarregados.serialPorts[port] = new SerialPort(new File(comPortPath), baudRate, 0);
			}
			catch (Exception ex)
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -602, "Error opening port " + comPortPath + "!\r\n" + CUtil.exceptionMessage(ex), "1.152", command.onErrorIndex);
				return;
			}
		}
		
		CDadosCarregados.clearPrintCommand(getErrorState(command));
	}

	/**
	 * Closes whatever the slot holds and clears it; a slot with neither a socket nor a serial port
	 * is reported as -605 rather than treated as success.
	 */
	void closePort(ScriptCommand command) {
		// Close COM port
	 
		int port = CUtil.StringToInt(evaluateText(getParameter(command), getVars(command)));
		boolean isLpt = false;
		if (port < 0)
		{
			isLpt = true;
			port *= -1;
		}

		if (isLpt)
		{
			if ((port < 0) || (port > 9))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid LPT port specified!", "1.526", command.onErrorIndex);
				return;
			}
		}
		else
		{
			if ((port < 0) || (port > 39))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid COM port specified!", "1.155", command.onErrorIndex);
				return;
			}
		}

		try
		{
			// A Bluetooth socket is checked before the serial port, matching the order that
			// writePort, readPort and flushPort use to pick a stream.
			if (CDadosCarregados.bluetoothSockets[port] != null)
				CDadosCarregados.bluetoothSockets[port].close();
			else if (CDadosCarregados.serialPorts[port] != null)
			{
				CDadosCarregados.serialPorts[port].close();
				CDadosCarregados.serialPorts[port] = null;
			}
			else
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open!", "1.157", command.onErrorIndex);
				return;
			}
		}
		catch (Exception ex)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -604, "Error closing port!\r\n" + ex.getMessage(), "1.156", command.onErrorIndex);
			return;
		}

		// Clears the Bluetooth slot on every successful path; on the serial path it is already
		// null, so this is harmless there. Error paths return before this line, so a socket that
		// fails to close stays in its slot.
		CDadosCarregados.bluetoothSockets[port] = null;

		CDadosCarregados.clearPrintCommand(getErrorState(command));
	}

	void writePort(ScriptCommand command) {
		// Write to a COM port

		CMyToken t = new CMyToken(getParameter(command), argSeparator);
		int port = CUtil.StringToInt(evaluateText(t.GetNextToken(), getVars(command)));
		// Hex mode is on only for the exact text "1"; any other value sends the text as given.
		boolean encodedInHex = evaluateText(t.GetNextToken(), getVars(command)).equals("1");
		String asciiStrToSend = evaluateString(t.GetNextToken(), getVars(command));
		boolean isLpt = false;
		if (port < 0)
		{
			isLpt = true;
			port *= -1;
		}

		// Decode the text first when it is sent encoded
		String strToSend = encodedInHex ? CUtil.unescapeControlChars(asciiStrToSend) : asciiStrToSend;

		OutputStream outputStream = null;

		// For LPT numbers no stream is looked up here, so outputStream stays null and the check
		// below reports the port as not open.
		if (isLpt)
		{
			if ((port < 0) || (port > 9))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid LPT port specified!", "1.527", command.onErrorIndex);
				return;
			}
		}
		else
		{
			if ((port < 0) || (port > 39))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid COM port specified!", "1.158", command.onErrorIndex);
				return;
			}
			else if (CDadosCarregados.bluetoothSockets[port] != null)
			{
				try
				{
					outputStream = CDadosCarregados.bluetoothSockets[port].getOutputStream();
				}
				catch (Exception ex)
				{
					CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2043", command.onErrorIndex);
					return;
				}
			} 
			else if (CDadosCarregados.serialPorts[port] != null) {
				try
				{
					outputStream = CDadosCarregados.serialPorts[port].getOutputStream();
				}
				catch (Exception ex)
				{
					CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2044", command.onErrorIndex);
					return;
				}
			}
		}
		
		// Also catches a valid COM number whose slot holds neither a socket nor a serial port.
		if (outputStream == null)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open!", "1.159", command.onErrorIndex);
			return;
		}
		else if (strToSend.length() <= 0)
			; // Nothing to send
		else
		{
			try
			{
				// Each character becomes one byte of an 8-bit encoding, so the bytes written match
				// the characters one to one.
				byte[] bc = CUtil.stringToBytes8Bit(strToSend);
				outputStream.write(bc);
			}
			catch (Exception ex)
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -606, "Error writing to port!\r\n" + ex.getMessage(), "1.160", command.onErrorIndex);
				return;
			}
		}
		
		CDadosCarregados.clearPrintCommand(getErrorState(command));
	}

	/**
	 * Polls the port's input stream, collecting bytes until some data has arrived and a later poll
	 * finds nothing more, or until the timeout runs out, then hands the text to the form through
	 * otherParams.
	 */
	void readPort(ScriptCommand command) {
		// Read from a COM port

		CMyToken arg = new CMyToken(getParameter(command), argSeparator);
		int port = CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));
		boolean readOnHexMode = evaluateText(arg.GetNextToken(), getVars(command)).equals("1");
		int timeout = CUtil.StringToInt(evaluateText(arg.GetNextToken(), getVars(command)));
		// Passed unevaluated to SetTarget, which decides where the read text is stored.
		String otherParams = arg.GetNextToken();

		boolean isLpt = false;
		if (port < 0)
		{
			isLpt = true;
			port *= -1;
		}

		// LPT ports are write only
		if (isLpt)
		{
			if ((port < 0) || (port > 9))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid LPT port specified!", "1.528", command.onErrorIndex);
				return;
			}

			// Any valid LPT number ends here, because LPT ports are never read.
			CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open!", "1.163", command.onErrorIndex);
			return;
		}

		if ((port < 0) || (port > 39))
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid COM port specified!", "1.162", command.onErrorIndex);
			return;
		}

		String readData = "";
		InputStream inputStream = null;

		if (CDadosCarregados.bluetoothSockets[port] != null) {
			try
			{
				inputStream = CDadosCarregados.bluetoothSockets[port].getInputStream();
			}
			catch (Exception ex) 
			{
				// The error is recorded without returning; the null inputStream then leads to the
				// "Port not open!" report below.
				CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2045", command.onErrorIndex);
			}
		}
		else if (CDadosCarregados.serialPorts[port] != null) {
			try
			{
				inputStream = CDadosCarregados.serialPorts[port].getInputStream();
			}
			catch (Exception ex)
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2046", command.onErrorIndex);
			}
		}

		if (inputStream == null)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open!", "1.163", command.onErrorIndex);
			return;
		}
		else
		{
			// totalRead starts at 1 so the loop runs at least once. With timeout 0 the loop waits
			// in 100 ms steps until the first bytes arrive and then stops at the first poll that
			// finds none; for example, chunks of 20 and 10 bytes followed by an empty poll end
			// with 30 bytes of text.
			int totalRead = 1;
			int readAttempts = 0;
			long startTime = CUtil.uptimeMillis();
			int bufferLimit = 8192;
			byte[] buffer = new byte[bufferLimit];
			// Read until something was received and no more data arrives
			while (((readData.equals("")) || (totalRead > 0)) && (readAttempts < 2))
			{
				try
				{
					// Bytes are read only when available() reports some, so read() does not block,
					// and each read takes at most 8192 bytes.
					if (inputStream.available() > 0)
					{
						totalRead = inputStream.read(buffer, 0, bufferLimit);
					}
					else
					{
						totalRead = 0;
						CUtil.sleepMillis(100);
					}
				}
				catch (Exception ex) 
				{
					// One failure is retried after a short pause, a second one is reported
					if (++readAttempts == 1)
					{
						// After a first failure, totalRead is set to 0 and the loop waits 250 ms;
						// if data has already been collected, the loop then ends with what it has.
						// A second failure in a row is reported as -607.
						totalRead = 0;
						CUtil.sleepMillis(250);
					}
					else if (readAttempts > 1)
					{
						CDadosCarregados.setPrintCommand(getErrorState(command), -607, "Error reading from a COM port!\r\n" + ex.getMessage(), "1.164", command.onErrorIndex);
						return;
					}
				}

				if (totalRead > 0)
				{
					// Any successful read resets the failure count, so only consecutive failures
					// are fatal.
					readAttempts = 0;
					
					if (readOnHexMode)
						readData += CUtil.escapeBytes(buffer, totalRead);
					else
						readData += CUtil.bytesToString(buffer, totalRead);
				}

				// Wait only for desired time
				if (timeout > 0)
					if (CUtil.uptimeMillis() - startTime > timeout)
						break;
			}
		}
		
		// Called even when nothing arrived before the timeout, so the target then receives an
		// empty string.
		form.SetTarget(otherParams, readData, true, true, getVars(command));
		
		CDadosCarregados.clearPrintCommand(getErrorState(command));
	}

	/**
	 * Finds the port's output stream the same way writePort does and flushes it, so an LPT number
	 * or an empty slot is reported as not open.
	 */
	void flushPort(ScriptCommand command) {
		// Flush the contents of a COM or LPT port buffer
		 
		int port = CUtil.StringToInt(evaluateText(getParameter(command), getVars(command)));
		boolean isLpt = false;
		if (port < 0)
		{
			isLpt = true;
			port *= -1;
		}

		OutputStream outputStream = null;
		
		if (isLpt) 
		{
			if ((port < 0) || (port > 9))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid LPT port specified!", "1.529", command.onErrorIndex);
				return;
			}
		}
		else
		{
			if ((port < 0) || (port > 39))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid COM port specified!", "1.165", command.onErrorIndex);
				return;
			}
			else if (CDadosCarregados.bluetoothSockets[port] != null)
			{
				try
				{
					outputStream = CDadosCarregados.bluetoothSockets[port].getOutputStream();
				}
				catch (Exception ex)
				{
					CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2047", command.onErrorIndex);
					return;
				}
			} 
			else if (CDadosCarregados.serialPorts[port] != null) {
				try
				{
					outputStream = CDadosCarregados.serialPorts[port].getOutputStream();
				}
				catch (Exception ex)
				{
					CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2048", command.onErrorIndex);
					return;
				}
			}
		}

		if (outputStream == null)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -605, "Port not open!", "1.166", command.onErrorIndex);
			return;
		}
		else
		{
			// An IOException from flush is ignored, so once a stream is found the command always
			// ends as a success.
			try {
				outputStream.flush();
			} catch (IOException e) {
				// Just ignore all 
			} 

			CDadosCarregados.clearPrintCommand(getErrorState(command));
		}
	}
	
}
