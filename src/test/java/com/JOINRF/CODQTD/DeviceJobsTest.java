/*
 * Starts the sample project with scripted rows for each device job and checks what the job left in
 * the form's labels: the view with id 0, and id 1 for a second line of output. Each test first
 * prepares the other side of the job, such as loopback sockets, Robolectric shadows for Bluetooth,
 * NFC, location, sensors and speech, or package manager entries. It then plays that side after
 * startProject returns: writing to sockets, answering started Activities, sending broadcasts or
 * Intents. The wait helpers poll up to 1500 times at 20 ms, idling the main looper, so a result
 * that never arrives ends the wait after about 30 seconds.
 */
package com.JOINRF.CODQTD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.milerel.kclientlibv40.CDadosCarregados;
import com.milerel.kclientlibv40.CMyFormDlg;
import com.milerel.kclientlibv40.DeviceConnection;
import com.obsatro.navapi.GeoPoint;
import com.obsatro.navpad.navapp.NavigationService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * The device jobs (area E), each driven from the start by the sample form's X4 rows (MFACT),
 * which write what the job did into the label CTRL(1). Peers run on loopback inside the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class DeviceJobsTest extends Scripts {

	/** A wait that lets the start's own settle() end before the form starts another Activity. */
	static String pause() {
		// Placed before the first row whose job starts another Activity, as in the camera, phone,
		// intent, barcode and navigation tests.
		return x4(127, "500");
	}

	/**
	 * The label is the view with id 0; callers pass the same expected text to assertEquals, so a
	 * wait that runs out reports whatever waitForText returned.
	 */
	static String label(Activity form, String expected) throws InterruptedException {
		return waitForText((TextView) form.findViewById(0), expected);
	}

	/** Runs the step on the main thread until the label shows the text, idling the main looper. */
	static String labelWhile(Activity form, String expected, Runnable step) throws InterruptedException {
		TextView view = (TextView) form.findViewById(0);
		// Each round runs the step first, then sleeps and idles the main looper, so anything the
		// step posted is handled before the label is read again.
		for (int i = 0; i < 1500 && !view.getText().toString().equals(expected); i++) {
			step.run();
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Returned whether or not it matched, so a mismatch after about 30 seconds shows up as a
		// failed assertEquals with the label's last text.
		return view.getText().toString();
	}

	/**
	 * Waits for the form to start an Activity for a result with the request code, as the host
	 * sees it (the host's list keeps the earlier ones, the newest first).
	 */
	static ShadowActivity.IntentForResult startedForResult(Activity form, int requestCode) throws InterruptedException {
		ShadowActivity.IntentForResult started = null;
		// Each call to getNextStartedActivityForResult takes one entry off the shadow's list, and
		// entries with another request code are dropped until the wanted one comes.
		for (int i = 0; i < 1500 && (started == null || started.requestCode != requestCode); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(form).getNextStartedActivityForResult();
		}
		// After 1500 rounds this may be null or an entry with another code, and the caller then
		// fails when it reads the intent.
		return started;
	}

	// A port that nothing listens on now
	static int freePort() throws Exception {
		// Port 0 lets the system pick an unused port; the probe is closed on return so the form
		// can bind it.
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	@Before
	public void rowsInOrder() {
		// ACTORD is text: the rows of a test keep to two digits
		order = 10;
	}

	@Test
	public void socketTcpClientWritesAndReadsTheReply() throws Exception {
		// Backlog of one on the loopback address; the form is the only client.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread peer = new Thread() {
			public void run() {
				// The peer swallows its exceptions, so a failure shows only as a label that never
				// reaches the expected text.
				try (Socket client = server.accept()) {
					InputStream in = client.getInputStream();
					byte[] buffer = new byte[5];
					int n = 0;
					// A single read may return fewer bytes than asked for, so it loops until all
					// five bytes of "hello" are in.
					while (n < 5)
						n += in.read(buffer, n, 5 - n);
					OutputStream out = client.getOutputStream();
					out.write(("got " + new String(buffer, "ISO-8859-1")).getBytes("ISO-8859-1"));
					out.flush();
					// Blocks until the form closes its end, which keeps the connection open while
					// the form reads the reply.
					in.read();
				} catch (Exception e) {
				}
			}
		};
		peer.start();
		// Connect to the peer's port, write "hello", read with a 3000 ms timeout into TVAR(1),
		// close, then show TVAR(1) and ERRORCODE.
		String[] rows = {
				x4(720, "SOCK(1)" + ARG + "\"127.0.0.1\"" + ARG + server.getLocalPort() + ARG + "1" + ARG + "5"),
				x4(722, "SOCK(1)" + ARG + "0" + ARG + "\"hello\"" + ARG + ARG + ARG + ARG),
				x4(723, "SOCK(1)" + ARG + "0" + ARG + "3000" + ARG + "TVAR(1)" + ARG + ARG),
				x4(721, "SOCK(1)"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "ERRORCODE")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		// "got hello" is the peer's reply and 0 is the error code left by the close row.
		assertEquals("got hello 0", label(form, "got hello 0"));
		// Closing the server lets the peer's last read end if the form has not closed yet.
		server.close();
	}

	@Test
	public void socketTcpWriteToAPeerThatResetTheConnectionFails() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread peer = new Thread() {
			public void run() {
				// Reads the first two bytes, then resets the connection
				try (Socket client = server.accept()) {
					InputStream in = client.getInputStream();
					in.read();
					in.read();
					// Linger on with a zero timeout makes the close at the end of the try block
					// reset the connection rather than end it normally.
					client.setSoLinger(true, 0);
				} catch (Exception e) {
				}
			}
		};
		peer.start();
		// TVAR(2) keeps the error code of the read that follows the reset, and ERRORCODE after the
		// second write is what the write saw; the socket closes only after the label is set.
		String[] rows = {
				x4(720, "SOCK(5)" + ARG + "\"127.0.0.1\"" + ARG + server.getLocalPort() + ARG + "1" + ARG + "5"),
				x4(722, "SOCK(5)" + ARG + "0" + ARG + "\"ok\"" + ARG + ARG + ARG + ARG),
				x4(723, "SOCK(5)" + ARG + "0" + ARG + "3000" + ARG + "TVAR(1)" + ARG + ARG),
				x4(300, "TVAR(2)" + ARG + "1" + ARG + "ERRORCODE"),
				x4(722, "SOCK(5)" + ARG + "0" + ARG + "\"again\"" + ARG + ARG + ARG + ARG),
				set("CTRL(1)", "TVAR(2)" + PLUS + "\" \"" + PLUS + "ERRORCODE"),
				x4(721, "SOCK(5)")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		// -708 is the read's code and -707 the failed write's code.
		String shown = label(form, "-708 -707");
		// Closed before the assertion so the server goes away even when the label is wrong.
		server.close();
		assertEquals("-708 -707", shown);
	}

	@Test
	public void socketTcpServerAcceptsOneClient() throws Exception {
		// The form listens on this port; the test is the client.
		final int port = freePort();
		// A one-element array, because the anonymous thread cannot assign a captured local.
		final String[] reply = {null};
		Thread peer = new Thread() {
			public void run() {
				// Retries up to 100 times, 50 ms apart, since the form may not be listening yet
				// when the peer first connects.
				for (int i = 0; i < 100 && reply[0] == null; i++) {
					try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
						client.getOutputStream().write("ping".getBytes("ISO-8859-1"));
						byte[] buffer = new byte[4];
						// Reads at most four bytes, enough for "pong".
						int n = client.getInputStream().read(buffer);
						reply[0] = new String(buffer, 0, n, "ISO-8859-1");
					} catch (Exception e) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e1) {
						}
					}
				}
			}
		};
		peer.start();
		// Listen with the client's address into TVAR(1), read into TVAR(2), write "pong", close,
		// then show both values.
		String[] rows = {
				x4(719, "SOCK(2)" + ARG + port + ARG + "1" + ARG + "10" + ARG + "TVAR(1)"),
				x4(723, "SOCK(2)" + ARG + "0" + ARG + "3000" + ARG + "TVAR(2)" + ARG + ARG),
				x4(722, "SOCK(2)" + ARG + "0" + ARG + "\"pong\"" + ARG + ARG + ARG + ARG),
				x4(721, "SOCK(2)"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		assertEquals("127.0.0.1 ping", label(form, "127.0.0.1 ping"));
		// Waits up to five seconds for the peer to store the reply it read.
		peer.join(5000);
		assertEquals("pong", reply[0]);
	}

	@Test
	public void socketUdpReadsADatagramAndAnswersItsSender() throws Exception {
		final int port = freePort();
		// The peer socket gets its own port on loopback; the form listens on port.
		final DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// A 50 ms timeout keeps each receive short, so the loop below can resend quickly.
		peer.setSoTimeout(50);
		String[] rows = {
				x4(719, "SOCK(3)" + ARG + port + ARG + "2" + ARG + "0" + ARG),
				x4(723, "SOCK(3)" + ARG + "0" + ARG + "5000" + ARG + "TVAR(1)" + ARG + "TVAR(2)" + ARG + "TVAR(3)"),
				x4(722, "SOCK(3)" + ARG + "0" + ARG + "\"re:\"" + PLUS + "TVAR(1)" + ARG + ARG + ARG + "TVAR(2)" + ARG + "TVAR(3)"),
				x4(721, "SOCK(3)")};
		StartDriver.startProject(SAMPLE, rows);
		byte[] buffer = new byte[16];
		DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
		// Datagrams sent before the form's socket is bound are lost, so "hi" is resent until an
		// answer comes. The packet's length starts at 16 and receive sets it to the datagram's
		// length, so the 5-byte "re:hi" ends the loop; a 16-byte answer would not.
		for (int i = 0; i < 100 && answer.getLength() == buffer.length; i++) {
			peer.send(new DatagramPacket("hi".getBytes("ISO-8859-1"), 2, InetAddress.getLoopbackAddress(), port));
			try {
				peer.receive(answer);
			} catch (SocketTimeoutException e) {
			}
		}
		peer.close();
		// Only the received length of the buffer is decoded.
		assertEquals("re:hi", new String(buffer, 0, answer.getLength(), "ISO-8859-1"));
	}

	@Test
	public void socketUdpWithoutAHostSendsToTheAddressOfEachWrite() throws Exception {
		DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// A long timeout, because the receive below runs after the form has sent and may need to
		// wait for nothing more than the queued datagram.
		peer.setSoTimeout(30000);
		String[] rows = {
				x4(720, "SOCK(4)" + ARG + "\"\"" + ARG + "0" + ARG + "2" + ARG + "0"),
				x4(722, "SOCK(4)" + ARG + "0" + ARG + "\"hi\"" + ARG + ARG + ARG + "\"127.0.0.1\"" + ARG + peer.getLocalPort()),
				x4(721, "SOCK(4)"),
				set("CTRL(1)", "\"sent \"" + PLUS + "ERRORCODE")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		// The label is set after the write, so by now the datagram is queued on the peer socket.
		assertEquals("sent 0", label(form, "sent 0"));
		byte[] buffer = new byte[16];
		DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
		peer.receive(datagram);
		peer.close();
		assertEquals("hi", new String(buffer, 0, datagram.getLength(), "ISO-8859-1"));
	}

	@Test
	public void socketErrors() throws Exception {
		String[] rows = {
				x4(720, "SOCK(11)" + ARG + "\"127.0.0.1\"" + ARG + "1" + ARG + "1" + ARG + "5"),
				x4(300, "TVAR(1)" + ARG + "1" + ARG + "ERRORCODE"),
				x4(722, "SOCK(9)" + ARG + "0" + ARG + "\"x\"" + ARG + ARG + ARG + ARG),
				x4(300, "TVAR(2)" + ARG + "1" + ARG + "ERRORCODE"),
				x4(720, "SOCK(9)" + ARG + "\"127.0.0.1\"" + ARG + freePort() + ARG + "1" + ARG + "5"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)" + PLUS + "\" \"" + PLUS + "ERRORCODE")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		assertEquals("-701 -706 -703", label(form, "-701 -706 -703"));
	}

	@Test
	public void comPortOverBluetoothWritesAndReads() throws Exception {
		// The adapter must be enabled for the Bluetooth-backed port to open.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		String[] rows = {
				// COM3 at 9600 (7), 7 bits (1), 1 stop bit, no parity (1), on the device of that address
				x4(714, "3" + ARG + "7" + ARG + "1" + ARG + "1" + ARG + "1" + ARG + "0" + ARG + ARG + "\"00:11:22:33:44:55\""),
				x4(716, "3" + ARG + "0" + ARG + "\"PING\""),
				x4(717, "3" + ARG + "0" + ARG + "5000" + ARG + "TVAR(1)"),
				x4(300, "TVAR(2)" + ARG + "1" + ARG + "ERRORCODE"),
				x4(715, "3"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)" + PLUS + "\" \"" + PLUS + "ERRORCODE")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		BluetoothSocket port = null;
		// Polls the shared socket table until slot 3, matching COM3, holds the form's Bluetooth
		// socket.
		for (int i = 0; i < 1500 && port == null; i++) {
			Thread.sleep(20);
			port = CDadosCarregados.bluetoothPortSockets[3];
		}
		byte[] sent = new byte[4];
		// The shadow's output sink holds what the form wrote; readFully blocks until all four
		// bytes of "PING" have arrived.
		new DataInputStream(shadowOf(port).getOutputStreamSink()).readFully(sent);
		assertEquals("PING", new String(sent, "ISO-8859-1"));
		// Feeding "PONG" into the socket's input answers the form's read, which waits up to 5000
		// ms.
		shadowOf(port).getInputStreamFeeder().write("PONG".getBytes("ISO-8859-1"));
		// TVAR(1) is the text read, TVAR(2) the read's code and the last 0 the close's code.
		assertEquals("PONG 0 0", label(form, "PONG 0 0"));
	}

	@Test
	public void comPortErrors() throws Exception {
		String[] rows = {
				x4(714, "40" + ARG + "7" + ARG + "1" + ARG + "1" + ARG + "1" + ARG + "0" + ARG + ARG),
				x4(300, "TVAR(1)" + ARG + "1" + ARG + "ERRORCODE"),
				// No serial driver behind COM1's device file
				x4(714, "1" + ARG + "7" + ARG + "1" + ARG + "1" + ARG + "1" + ARG + "0" + ARG + ARG),
				x4(300, "TVAR(2)" + ARG + "1" + ARG + "ERRORCODE"),
				x4(716, "2" + ARG + "0" + ARG + "\"x\""),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)" + PLUS + "\" \"" + PLUS + "ERRORCODE")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		assertEquals("-601 -602 -605", label(form, "-601 -602 -605"));
	}

	@Test
	public void dataDeviceOnTcpRaisesEachDelimitedPiece() throws Exception {
		// The form connects to this server as a TCP data device.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The SQL statement runs with the rows and puts S_(6) into PAGEVN, and the S_(6) row is
		// the one that shows each piece; the 702 row before the 700 row records the not-connected
		// code.
		String[] rows = {
				"UPDATE MFPAG SET PAGEVN = 'X4' || char(2) || 'S_(6)'",
				// Not connected yet
				x4(702, "LVAR(1)" + ARG),
				x4(300, "TVAR(1)" + ARG + "1" + ARG + "ERRORCODE"),
				// A TCP device (3) framed by ";", then the pieces go to LVAR(1) and raise S_(6)
				x4(700, "3" + ARG + "\";\"" + ARG + "0" + ARG + "\"127.0.0.1\"" + ARG + server.getLocalPort() + ARG + ARG + ARG + ARG + ARG),
				x4(702, "LVAR(1)" + ARG),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "ERRORCODE"),
				row("S_(6)", 300, "CTRL(1)" + ARG + "1" + ARG + "\"piece \"" + PLUS + "LVAR(1)")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		// Blocks until the form's 700 row connects.
		Socket device = server.accept();
		try {
			// -912 is TVAR(1) from the 702 row before connecting, and 0 is ERRORCODE after the 702
			// row that follows it.
			assertEquals("-912 0", label(form, "-912 0"));
			OutputStream out = device.getOutputStream();
			// "ab" ends at the first ";" and becomes one piece; "c" stays buffered without a
			// delimiter.
			out.write("ab;c".getBytes("ISO-8859-1"));
			assertEquals("piece ab", label(form, "piece ab"));
			// The buffered "c" joins "d" up to the next ";", so the piece is "cd", and "e" stays
			// buffered.
			out.write("d;e".getBytes("ISO-8859-1"));
			assertEquals("piece cd", label(form, "piece cd"));
			// Closed while its reader waits for data, the reader ends with it
			CDadosCarregados.deviceConnection.close();
			// Checked right after close with no wait, so any thread whose stack still holds a
			// DeviceConnection frame fails the test.
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
				assertFalse(Arrays.toString(stack).contains(DeviceConnection.class.getName()));
		} finally {
			device.close();
			server.close();
		}
	}

	@Test
	public void barcodeScanFindsNoScannerThenReadsByCamera() throws Exception {
		String[] rows = {
				// Auto-detection finds none of the scanner kinds, so the camera scans
				x4(700, "0"),
				x4(300, "TVAR(1)" + ARG + "1" + ARG + "ERRORCODE"),
				// Nor does the list of the EMDK's scanners
				x4(707, "TVAR(7)" + ARG + "TVAR(8)" + ARG + "TVAR(9)" + ARG),
				x4(300, "TVAR(1)" + ARG + "1" + ARG + "TVAR(1)" + PLUS + "\" \"" + PLUS + "ERRORCODE"),
				// The camera's barcode types: EAN-13 (1), Code 128 (23) and QR (41), read back
				x4(704, ARG + "\"41\r1\r23\""),
				x4(706, "TVAR(4)" + ARG + "TVAR(5)" + ARG + "\",\""),
				pause(),
				x4(705, "TVAR(2)" + ARG + "TVAR(3)" + ARG + "0" + ARG + "0"),
				x4(300, "TVAR(6)" + ARG + "1" + ARG + "TVAR(2)" + PLUS + "\" \"" + PLUS + "TVAR(3)"),
				// Scanned again, the CaptureActivity here ends with no result
				x4(705, "TVAR(2)" + ARG + "TVAR(3)" + ARG + "0" + ARG + "0"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(4)" + PLUS + "\" \"" + PLUS + "TVAR(5)" + PLUS + "\" \"" + PLUS + "TVAR(6)"
						+ PLUS + "\" \"" + PLUS + "ERRORMSG")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		// 11 is the request code the camera scan uses here.
		ShadowActivity.IntentForResult scan = startedForResult(form, 11);
		assertEquals("com.google.zxing.client.android.KSCAN", scan.intent.getAction());
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		// The formats follow the order the 704 row gave them in, 41, 1 and 23, while the read-back
		// list is sorted and also holds 34 and 35, which makes the count 5.
		assertEquals("QR_CODE,EAN_13,CODE_128", scan.intent.getStringExtra("SCAN_FORMATS"));
		// The host answers this one itself
		shadowOf(form).getNextStartedActivity();
		// The three leading characters of the scan result do not reach TVAR(2), which holds
		// "ABC-123", and the format CODE_128 comes back as its type 23.
		Intent result = new Intent().putExtra("SCAN_RESULT", "]C1ABC-123").putExtra("SCAN_RESULT_FORMAT", "CODE_128");
		shadowOf(form).receiveResult(scan.intent, Activity.RESULT_OK, result);
		// TVAR(6) holds "ABC-123 23" from the first scan, and ERRORMSG after the second scan is
		// "User canceled!".
		String expected = "-910 -908 1,23,34,35,41 5 ABC-123 23 User canceled!";
		// StartDriver.settle runs on each round while the second scan is pending.
		assertEquals(expected, labelWhile(form, expected, new Runnable() {
			public void run() {
				StartDriver.settle();
			}
		}));
	}

	@Test
	public void cameraPhotoIsCopiedToTheFileNamed() throws Exception {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera.app";
		camera.activityInfo.name = "camera.app.Shoot";
		// Registers a camera app so that an ACTION_IMAGE_CAPTURE Intent resolves to an Activity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		File folder = RuntimeEnvironment.getApplication().getFilesDir();
		// Deletes any earlier photo so the copy asserted below must come from this run.
		new File(folder, "photo.jpg").delete();
		String[] rows = {
				pause(),
				x4(713, "1" + ARG + "0" + ARG + "0" + ARG + "0" + ARG + "0" + ARG + "0" + ARG + "\"" + folder.getPath() + "\"" + ARG + "\"photo.jpg\"" + ARG + ARG + "TVAR(1)"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "ERRORCODE")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		// 8 is the request code of the photo.
		ShadowActivity.IntentForResult shot = startedForResult(form, 8);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes three bytes at the EXTRA_OUTPUT path, as a camera app would, before answering
		// RESULT_OK.
		Files.write(new File(output.getPath()).toPath(), new byte[] {1, 2, 3});
		shadowOf(form).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
		// TVAR(1) is the full path of the copy, followed by ERRORCODE 0.
		String expected = new File(folder, "photo.jpg").getPath() + " 0";
		assertEquals(expected, label(form, expected));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(folder, "photo.jpg").toPath()));
	}

	@Test
	public void phoneCallAndSms() throws Exception {
		String[] rows = {
				pause(),
				// Dial (1) the number and wait (1) for the dialer to come back
				x4(767, "\"+41 44 555 0100\"" + ITEM + ITEM + "1" + ITEM + "1"),
				x4(300, "TVAR(1)" + ARG + "1" + ARG + "ERRORCODE"),
				x4(768, "\"+41445550100\"" + ARG + "0" + ARG + "\"hello\""),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "ERRORCODE" + PLUS + "\" \"" + PLUS + "ERRORMSG")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		// 12 is the dial's request code; the form waits for this result before the SMS row runs.
		ShadowActivity.IntentForResult call = startedForResult(form, 12);
		assertEquals(Intent.ACTION_DIAL, call.intent.getAction());
		// The number keeps its spaces in the tel: URI.
		assertEquals("tel:+41 44 555 0100", call.intent.getDataString());
		// The dialer's result carries no data Intent.
		shadowOf(form).receiveResult(call.intent, Activity.RESULT_OK, null);
		SmsManager sms = SmsManager.getDefault();
		ShadowSmsManager.TextSmsParams sent = null;
		// Polls until the SMS row has handed a message to the SmsManager.
		for (int i = 0; i < 1500 && sent == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			sent = shadowOf(sms).getLastSentTextMessageParams();
		}
		assertEquals("+41445550100", sent.getDestinationAddress());
		assertEquals("hello", sent.getText());
		// Firing the sent PendingIntent with RESULT_OK reports the message as sent.
		sent.getSentIntent().send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
		// TVAR(1) and ERRORCODE are 0, and ERRORMSG is empty, which leaves the trailing space.
		assertEquals("0 0 ", label(form, "0 0 "));
	}

	@Test
	public void launchIntentForAResultReadsItsExtras() throws Exception {
		String[] rows = {
				pause(),
				x4(770, ARG + ARG + ARG + ARG + "\"com.example.PICK\"" + ARG + "\"content://items/7\"" + ARG + ARG
						+ "\"greeting\"" + FIELD + "101" + FIELD + "\"hi\"" + ITEM + "\"count\"" + FIELD + "1" + FIELD + "5" + ARG
						+ "1" + ARG + "TVAR(1)" + ARG + "\"answer\"" + FIELD + "101" + FIELD + "TVAR(2)"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)" + PLUS + "\" \"" + PLUS + "ERRORCODE")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		// 10 is the request code of the launched Intent.
		ShadowActivity.IntentForResult pick = startedForResult(form, 10);
		assertEquals("com.example.PICK", pick.intent.getAction());
		assertEquals("content://items/7", pick.intent.getDataString());
		assertEquals("hi", pick.intent.getStringExtra("greeting"));
		assertEquals(5, pick.intent.getIntExtra("count", 0));
		shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("answer", "42"));
		// TVAR(1) is the result code, -1 being Activity.RESULT_OK, TVAR(2) the String extra
		// "answer", and ERRORCODE 0.
		assertEquals("-1 42 0", label(form, "-1 42 0"));
	}

	@Test
	public void speechSpeaksAndDictationRaisesItsEvent() throws Exception {
		// A recognizer must resolve for the speech rows to create a SpeechRecognizer.
		installRecognizer();
		String[] rows = {
				"UPDATE MFPAG SET PAGEVN = 'X4' || char(2) || 'V_(2)'",
				x4(747, "\"good morning\"" + ARG + "0" + ARG + "0" + ARG + "0" + ARG),
				x4(300, "TVAR(1)" + ARG + "1" + ARG + "ERRORCODE"),
				// Twice waiting (1) for a text and its confidence
				x4(752, "TVAR(2)" + ARG + "TVAR(3)" + ARG + "0" + ARG + "1" + ARG + "0" + ARG + ARG + "0"),
				x4(752, "LVAR(3)" + ARG + "LVAR(4)" + ARG + "0" + ARG + "1" + ARG + "0" + ARG + ARG + "0"),
				// Dictation into LVAR(1) and LVAR(2), results under 50 % confidence dropped
				x4(752, "LVAR(1)" + ARG + "LVAR(2)" + ARG + "50" + ARG + "0" + ARG + "0" + ARG + ARG + "0"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)" + PLUS + "\" \"" + PLUS + "TVAR(3)" + PLUS + "\" \"" + PLUS + "LVAR(3)"
						+ PLUS + "\" \"" + PLUS + "LVAR(4)" + PLUS + "\" \"" + PLUS + "ERRORCODE"),
				row("V_(2)", 300, "CTRL(1)" + ARG + "1" + ARG + "LVAR(1)" + PLUS + "\" \"" + PLUS + "LVAR(2)")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		// The speech engine reports itself ready, then each wait hears its answer
		final boolean[] ready = {false};
		// heard[0] is the last recognizer Intent answered, heard[1] the next text to hear and
		// heard[2] the one after it.
		final Object[] heard = {null, "stop", "go"};
		assertEquals("0 stop 25 go 50 0", labelWhile(form, "0 stop 25 go 50 0", new Runnable() {
			public void run() {
				// Once a TextToSpeech instance exists, its init listener is called with SUCCESS
				// only once; the assignment inside the condition sets the flag.
				if (!ready[0] && (ready[0] = ShadowTextToSpeech.getLastTextToSpeechInstance() != null))
					shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
				Intent listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer() == null ? null
						: shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
				// A new listening round shows as a different Intent object; each round gets one
				// answer until heard[1] runs out.
				if (listening != null && listening != heard[0] && heard[1] != null) {
					heard[0] = listening;
					// The first answer, "stop", goes out while heard[2] still holds "go", so it
					// gets 0.25; "go" then gets 0.5. Confidence shows as a percentage, 0.25 as 25
					// and 0.5 as 50.
					shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(recognized((String) heard[1], heard[2] == null ? 0.5f : 0.25f));
					heard[1] = heard[2];
					heard[2] = null;
				}
			}
		}));
		// The 747 row spoke its text through the TextToSpeech instance.
		assertEquals("good morning", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		ShadowSpeechRecognizer listening = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		// At 25 % this result is under the 50 % limit of the dictation row and is dropped, so only
		// the 0.75 result reaches V_(2) as 75.
		listening.triggerOnResults(recognized("close the door", 0.25f));
		listening.triggerOnResults(recognized("open the door", 0.75f));
		assertEquals("open the door 75", label(form, "open the door 75"));
	}

	/** A speech recognizer app, as one installed on the device. */
	private static void installRecognizer() {
		// Registers a service for RecognitionService.SERVICE_INTERFACE so a recognizer app appears
		// installed.
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.serviceInfo = new ServiceInfo();
		recognizer.serviceInfo.packageName = "speech.app";
		recognizer.serviceInfo.name = "speech.app.Recognizer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
	}

	@Test
	public void dictationAfterAWaitThatHeardNothing() throws Exception {
		installRecognizer();
		String[] rows = {
				"UPDATE MFPAG SET PAGEVN = 'X4' || char(2) || 'V_(2)'",
				// A wait (1) of one second that hears nothing, then dictation into LVAR(1)
				x4(752, "TVAR(2)" + ARG + "TVAR(3)" + ARG + "0" + ARG + "1" + ARG + "0" + ARG + ARG + "1"),
				x4(300, "TVAR(1)" + ARG + "1" + ARG + "ERRORCODE"),
				x4(752, "LVAR(1)" + ARG + "LVAR(2)" + ARG + "0" + ARG + "0" + ARG + "0" + ARG + ARG + "0"),
				set("CTRL(1)", "\"dictating \"" + PLUS + "TVAR(1)"),
				row("V_(2)", 300, "CTRL(1)" + ARG + "1" + ARG + "LVAR(1)")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		// Each round moves the main looper's clock on 100 ms, so the one-second wait can run out
		// while nothing is heard.
		assertEquals("dictating -1", labelWhile(form, "dictating -1", new Runnable() {
			public void run() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
		}));
		// Dictation started after the failed wait still delivers its result to V_(2).
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(recognized("open the door", 0.75f));
		assertEquals("open the door", label(form, "open the door"));
	}

	static Bundle recognized(String text, float confidence) {
		// The bundle has the shape a recognizer's onResults gets: one text and one matching
		// confidence score.
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(text)));
		results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] {confidence});
		return results;
	}

	@Test
	public void bluetoothDiscoveryAndPairing() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		final BluetoothDevice scale = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
		shadowOf(scale).setName("Scale");
		// With a created bond set, the shadow's createBond call succeeds.
		shadowOf(scale).setCreatedBond(true);
		String[] rows = {
				"UPDATE MFPAG SET PAGEVN = 'X4' || char(2) || 'S_(15)' || char(2) || 'S_(16)'",
				// A found device's address, name and bond go to LVAR(1..3)
				x4(743, "LVAR(1)" + ARG + "LVAR(2)" + ARG + "LVAR(3)"),
				set("CTRL(1)", "\"discovering \"" + PLUS + "ERRORCODE"),
				row("S_(15)", 300, "CTRL(1)" + ARG + "1" + ARG + "LVAR(2)" + PLUS + "\" \"" + PLUS + "LVAR(1)" + PLUS + "\" \"" + PLUS + "LVAR(3)"),
				// Discovery over, the device is paired
				row("S_(16)", 745, "\"00-11-22-aa-bb-cc\""),
				row("S_(16)", 300, "TVAR(1)" + ARG + "1" + ARG + "ERRORCODE"),
				row("S_(16)", 746, "\"00:11:22:AA:BB:CC\"" + ARG + "TVAR(2)"),
				row("S_(16)", 300, "CTRL(1)" + ARG + "1" + ARG + "\"paired \"" + PLUS + "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)")};
		final Activity form = StartDriver.startProject(SAMPLE, rows);
		assertEquals("discovering 0", label(form, "discovering 0"));
		// The 743 row has started discovery on the adapter.
		assertTrue(adapter.isDiscovering());
		// A found-device broadcast carrying the device runs the S_(15) row, which shows the name,
		// address and bond value 0.
		form.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scale));
		assertEquals("Scale 00:11:22:AA:BB:CC 0", label(form, "Scale 00:11:22:AA:BB:CC 0"));
		// Discovery's end runs the S_(16) rows: pairing by the address written with dashes and
		// lowercase gives code 0, and the bond check by the usual address gives 1.
		form.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// The device bonds once the pairing has asked for it
		assertEquals("paired 0 1", labelWhile(form, "paired 0 1", new Runnable() {
			public void run() {
				shadowOf(scale).setBondState(BluetoothDevice.BOND_BONDED);
				form.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
			}
		}));
	}

	@Test
	public void radioAndNetworkState() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts on and Bluetooth off, so the rows' switching can be seen in the states read
		// back.
		wifi.setWifiEnabled(true);
		WifiInfo connection = ShadowWifiInfo.newInstance();
		shadowOf(connection).setRssi(-75);
		shadowOf(wifi).setConnectionInfo(connection);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// A connected data state is what makes radio 1 read as on.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataState(TelephonyManager.DATA_CONNECTED);
		String[] rows = {
				// Wi-Fi (3) off, Bluetooth (2) on, then the states of the three radios (1 on, 2 off)
				x4(725, "3" + ARG + "0"),
				x4(725, "2" + ARG + "1"),
				x4(724, "3" + ARG + "TVAR(1)"),
				x4(724, "2" + ARG + "TVAR(2)"),
				x4(724, "1" + ARG + "TVAR(3)"),
				// The Wi-Fi signal in dBm and as a level 0 to 5; the interfaces' addresses
				x4(726, "TVAR(4)" + ARG + "TVAR(5)"),
				x4(727, "TVAR(6)" + ARG + "TVAR(7)" + ARG + "TVAR(8)" + ARG + "\";\""),
				set("CTRL(2)", "TVAR(8)" + PLUS + "\" \"" + PLUS + "TVAR(7)"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "TVAR(2)" + PLUS + "TVAR(3)" + PLUS + "\" \"" + PLUS + "TVAR(4)" + PLUS + "\" \"" + PLUS + "TVAR(5)")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		// "211" is Wi-Fi off, Bluetooth on and radio 1 on; the signal is -75 dBm as set above,
		// which gives level 2.
		assertEquals("211 -75 2", label(form, "211 -75 2"));
		String[] addresses = ((TextView) form.findViewById(1)).getText().toString().split(" ");
		// TVAR(8) is the number of network interfaces and TVAR(7) their addresses joined by ";",
		// which must include loopback.
		assertEquals(String.valueOf(Collections.list(NetworkInterface.getNetworkInterfaces()).size()), addresses[0]);
		assertTrue(Arrays.asList(addresses[1].split(";")).contains("127.0.0.1"));
		// The Wi-Fi row really switched the manager off.
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void deviceInfoBatteryAndMemory() throws Exception {
		ShadowBuild.setVersionRelease("13.1.2");
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Handheld 9");
		// SERIAL and CPU_ABI are set by reflection, so their values are saved here and put back at
		// the end.
		String serial = Build.SERIAL, abi = Build.CPU_ABI;
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN42");
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		Context app = RuntimeEnvironment.getApplication();
		// A sticky battery broadcast is what the battery row reads; level 45 of a scale of 50
		// shows as 90.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
				.putExtra(BatteryManager.EXTRA_PRESENT, true).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 251).putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 123456789L;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		String[] rows = {
				x4(323, "TVAR(1)" + ARG + "TVAR(2)" + ARG + "TVAR(3)" + ARG + "TVAR(4)" + ARG + "TVAR(5)" + ARG + "TVAR(6)" + ARG + "TVAR(7)" + ARG + "TVAR(8)"),
				set("CTRL(2)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)" + PLUS + "\".\"" + PLUS + "TVAR(3)" + PLUS + "\".\"" + PLUS + "TVAR(4)"
						+ PLUS + "\" \"" + PLUS + "TVAR(5)" + PLUS + "\" \"" + PLUS + "TVAR(6)" + PLUS + "\"/\"" + PLUS + "TVAR(7)" + PLUS + "\"/\"" + PLUS + "TVAR(8)"),
				// Plugged, health, level, voltage, temperature and technology among 17 tokens
				x4(324, "TVAR(1)" + ARG + "TVAR(2)" + ARG + "TVAR(3)" + ARG + ARG + ARG + "TVAR(4)" + ARG + ARG + ARG + ARG + ARG + "TVAR(5)" + ARG + "TVAR(6)" + ARG + ARG + ARG + ARG + ARG),
				x4(325, ARG + ARG + "TVAR(7)" + ARG + ARG + ARG + ARG),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)" + PLUS + "\" \"" + PLUS + "TVAR(3)" + PLUS + "\" \"" + PLUS + "TVAR(4)"
						+ PLUS + "\" \"" + PLUS + "TVAR(5)" + PLUS + "\" \"" + PLUS + "TVAR(6)" + PLUS + "\" \"" + PLUS + "TVAR(7)")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		// Plugged 2, health 5, level 90, voltage 4100, temperature 251 and technology as sent,
		// then the available memory set above.
		assertEquals("2 5 90 4100 251 Li-ion 123456789", label(form, "2 5 90 4100 251 Li-ion 123456789"));
		// TVAR(2) to TVAR(4) are the release 13.1.2 split into three numbers and joined again with
		// dots, and the manufacturer, model and serial end the line.
		assertEquals("1035 13.1.2 1003 Acme/Handheld 9/SN42", ((TextView) form.findViewById(1)).getText().toString());
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
	}

	@Test
	public void nativeLibraryThatCannotLoad() throws Exception {
		String[] rows = {
				x4(772, "DLL(1)" + ARG + "\"/data/libscale.so\""),
				x4(300, "TVAR(1)" + ARG + "1" + ARG + "ERRORCODE"),
				x4(772, "DLL(11)" + ARG + "\"/data/libscale.so\""),
				x4(300, "TVAR(2)" + ARG + "1" + ARG + "ERRORCODE"),
				// A call through the slot that did not load, then one that loads the library itself
				x4(774, "DLL(1)" + ARG + ARG + "\"weigh\"" + ARG + "0" + ARG + "0" + ARG + "0" + ARG + "TVAR(5)" + ARG + ARG + "0" + ARG + "0"),
				x4(300, "TVAR(3)" + ARG + "1" + ARG + "ERRORCODE"),
				x4(774, ARG + "\"/data/libscale.so\"" + ARG + "\"weigh\"" + ARG + "0" + ARG + "0" + ARG + "0" + ARG + "TVAR(5)" + ARG + ARG + "0" + ARG + "0"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)" + PLUS + "\" \"" + PLUS + "TVAR(3)" + PLUS + "\" \"" + PLUS + "ERRORCODE")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		assertEquals("-801 -6 -803 -801", label(form, "-801 -6 -803 -801"));
	}

	@Test
	public void nfcMessagesAreBuiltReadAndReceived() throws Exception {
		// Both the hardware flag and the package manager feature are set for NFC to appear
		// present.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
		shadowOf(adapter).setEnabled(true);
		String[] rows = {
				"UPDATE MFPAG SET PAGEVN = 'X4' || char(2) || 'N_(3)'",
				// Received messages go to LVAR(1)
				x4(735, "LVAR(1)"),
				x4(300, "TVAR(1)" + ARG + "1" + ARG + "ERRORCODE"),
				// A new message (1) with a text record (3), read back as record 1's language and text
				x4(738, "1" + ARG + ARG + "TVAR(2)" + ARG + "3" + ARG + "\"en\"" + ARG + "\"ready\"" + ARG),
				x4(739, "TVAR(2)" + ARG + "3" + ARG + "1" + ARG + "TVAR(3)" + ARG + "TVAR(4)" + ARG),
				// Added (2) to it: a record of TNF 1, type "X", id "7", payload "abc", and a smart poster (5) of id "8"
				x4(738, "2" + ARG + "TVAR(2)" + ARG + "TVAR(2)" + ARG + "1" + ARG + "1" + ARG + "\"X\"" + ARG + "\"7\"" + ARG + "\"abc\""),
				x4(738, "2" + ARG + "TVAR(2)" + ARG + "TVAR(2)" + ARG + "5" + ARG + "\"8\"" + ARG + "\"poster\""),
				// Read back: record 2's TNF, type, payload and id, record 3's payload and id
				x4(739, "TVAR(2)" + ARG + "1" + ARG + "2" + ARG + "TVAR(5)" + ARG + "TVAR(6)" + ARG + "TVAR(7)" + ARG + "TVAR(8)"),
				x4(739, "TVAR(2)" + ARG + "5" + ARG + "3" + ARG + "TVAR(9)" + ARG + "TVAR(10)"),
				set("CTRL(2)", "TVAR(5)" + PLUS + "\" \"" + PLUS + "TVAR(6)" + PLUS + "\" \"" + PLUS + "TVAR(7)" + PLUS + "\" \"" + PLUS + "TVAR(8)"
						+ PLUS + "\" \"" + PLUS + "TVAR(9)" + PLUS + "\" \"" + PLUS + "TVAR(10)"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(3)" + PLUS + "\" \"" + PLUS + "TVAR(4)"),
				row("N_(3)", 739, "LVAR(1)" + ARG + "3" + ARG + "1" + ARG + "LVAR(2)" + ARG + "LVAR(3)" + ARG),
				row("N_(3)", 300, "CTRL(1)" + ARG + "1" + ARG + "\"read \"" + PLUS + "LVAR(2)" + PLUS + "\" \"" + PLUS + "LVAR(3)")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		// TVAR(1) is 0 from the receive row; "en" and "ready" are record 1 of the built message.
		assertEquals("0 en ready", label(form, "0 en ready"));
		// Record 2 reads back as TNF 1, type X, payload abc and id 7, and record 3, the smart
		// poster, as payload poster with id 8.
		assertEquals("1 X abc 7 poster 8", ((TextView) form.findViewById(1)).getText().toString());
		// The 735 row enabled foreground dispatch for the form itself.
		assertEquals(form, shadowOf(adapter).getEnabledActivity());
		// The NDEF Intent goes to the form through onNewIntent, which the CMyFormDlg type makes
		// callable from here, and N_(3) shows the new message's language and text.
		NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("de", "Etikett 7"));
		((CMyFormDlg) form).onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message})
				.putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
		assertEquals("read de Etikett 7", label(form, "read de Etikett 7"));
	}

	@Test
	public void mifareClassicDataPassesOverTheSectorTrailer() throws Exception {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
		// A 1K tag's 64 blocks, answering reads (0x30), writes (0xA0) and authentications; block 7
		// is sector 1's trailer: key A, access bits, key B
		byte[][] blocks = new byte[64][16];
		// Kept apart from blocks[7] so the test can check that the write left the trailer as it
		// was.
		byte[] trailer = {-1, -1, -1, -1, -1, -1, -1, 7, -128, 105, -1, -1, -1, -1, -1, -1};
		blocks[7] = trailer.clone();
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class}, (proxy, method, args) -> {
			// Every other INfcTag method answers true, enough for connect and authentication to
			// succeed.
			if (!method.getName().equals("transceive"))
				return true;
			// args[1] is the command; byte 1 is the block number.
			byte[] command = (byte[]) args[1];
			// A write takes its 16 data bytes from command bytes 2 to 17.
			if (command[0] == (byte) 0xA0)
				blocks[command[1]] = Arrays.copyOfRange(command, 2, 18);
			// A read returns a copy of the block, and any other command returns an empty success.
			return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, command[0] == 0x30 ? blocks[command[1]].clone() : new byte[0]);
		});
		Bundle nfcA = new Bundle();
		// SAK and ATQA extras for the NfcA technology, the first in the tag's list.
		nfcA.putShort("sak", (short) 8);
		nfcA.putByteArray("atqa", new byte[] {4, 0});
		Tag tag = new Tag(new byte[] {1, 2, 3, 4}, new int[] {1, 8}, new Bundle[] {nfcA, new Bundle()}, 1, 0, service);
		// The tag is marked connected on technology 8 before the form gets it.
		tag.setConnectedTechnology(8);
		// The button writes 20 characters from block 6 and reads them back
		String[] rows = {
				"UPDATE MFPGD SET PGDEVN = 'X1' WHERE PGDIDC = '3'",
				x4(735, "LVAR(1)"),
				set("CTRL(1)", "\"ready\""),
				row("X1", 742, "1" + ARG + "6" + ARG + "\"ABCDEFGHIJKLMNOPQRST\"" + ARG + "0"),
				row("X1", 300, "TVAR(1)" + ARG + "1" + ARG + "ERRORCODE"),
				row("X1", 741, "1" + ARG + "2" + ARG + "6" + ARG + "20" + ARG + "TVAR(2)" + ARG + "0"),
				row("X1", 300, "CTRL(1)" + ARG + "1" + ARG + "TVAR(1)" + PLUS + "\" \"" + PLUS + "ERRORCODE" + PLUS + "\" \"" + PLUS + "TVAR(2)")};
		// From row 3 on, in the text each row call built, the '-2' of the quoted triple becomes
		// '3'; the first three rows are left as they are.
		for (int i = 3; i < rows.length; i++)
			rows[i] = rows[i].replace("'1', '-2', 'X1'", "'1', '3', 'X1'");
		Activity form = StartDriver.startProject(SAMPLE, rows);
		assertEquals("ready", label(form, "ready"));
		((CMyFormDlg) form).onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
		// The click runs the X1 rows, so the tag must have been delivered first.
		form.findViewById(2).performClick();
		assertEquals("0 0 ABCDEFGHIJKLMNOPQRST", label(form, "0 0 ABCDEFGHIJKLMNOPQRST"));
		// 20 characters from block 6: 16 fill block 6, block 7 is skipped as the trailer, and the
		// last 4 land in block 8; the read skips block 7 the same way.
		assertArrayEquals(trailer, blocks[7]);
		assertEquals("QRST", new String(blocks[8], 0, 4, "ISO-8859-1"));
	}

	@Test
	public void rfidReaderWithoutItsDevice() throws Exception {
		String[] rows = {
				// No RFID reader is listed, so none opens and the inventory has no reader
				x4(755, "\"\"" + ARG + "0"),
				x4(300, "TVAR(1)" + ARG + "1" + ARG + "ERRORCODE" + PLUS + "\" \"" + PLUS + "ERRORMSG"),
				x4(757, "1" + ARG + ARG + "0" + ARG + ARG + "0" + ARG + "0" + ARG + "0" + ARG + ARG),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "ERRORCODE")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		String expected = "-910 No rfid device found! -912";
		assertEquals(expected, label(form, expected));
	}

	/**
	 * The navigation app's launcher Activity; the launch Intents are compared with it.
	 */
	static final ComponentName NAV_LAUNCHER = new ComponentName("com.obsatro.navpad.navapp", "com.obsatro.navpad.navapp.Main");

	/** The navigation app as installed: its Service, bound by the client, and its launcher. */
	static NavigationService navigationApp() {
		Application app = RuntimeEnvironment.getApplication();
		// Creates the service so its binder can be handed out and its recorded requests read
		// later.
		NavigationService navigation = Robolectric.setupService(NavigationService.class);
		ComponentName service = new ComponentName(NAV_LAUNCHER.getPackageName(), NavigationService.class.getName());
		// Any bind Intent aimed at the app's package gets the service's binder below.
		Intent bind = new Intent().setPackage(NAV_LAUNCHER.getPackageName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, navigation.onBind(bind));
		// A MAIN and LAUNCHER filter lets a launch Intent for the package resolve to NAV_LAUNCHER.
		IntentFilter launch = new IntentFilter(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(NAV_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(NAV_LAUNCHER, launch);
		return navigation;
	}

	@Test
	public void navigationAppReceivesARouteAndIsLaunched() throws Exception {
		NavigationService navigation = navigationApp();
		String[] rows = {
				pause(),
				x4(842, ""),
				x4(300, "TVAR(1)" + ARG + "1" + ARG + "ERRORCODE"),
				// A route to the point at latitude 47.25, longitude 8.5 (1), then the app is started
				x4(843, "1" + ARG + "47.25" + ARG + "8.5" + ARG + "\"depot\""),
				x4(300, "TVAR(2)" + ARG + "1" + ARG + "ERRORCODE"),
				x4(845, ""),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)" + PLUS + "\" \"" + PLUS + "ERRORCODE")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		assertEquals("0 0 0", label(form, "0 0 0"));
		// The service records each call as JSON with the method name and its arguments.
		JSONObject route = navigation.requests.get(0);
		assertEquals("requestRoute", route.getString("method"));
		// The first argument is an object keyed by the GeoPoint class name, with its getter values
		// as fields.
		JSONObject point = route.getJSONArray("args").getJSONObject(0).getJSONObject(GeoPoint.class.getName());
		assertEquals(47.25, point.getDouble("getLatitude"), 0);
		assertEquals(8.5, point.getDouble("getLongitude"), 0);
		// After the route (843) and again by 845, the app's launch Intent
		for (int i = 0; i < 2; i++) {
			Intent started = shadowOf(form).getNextStartedActivity();
			assertEquals(Intent.ACTION_MAIN, started.getAction());
			assertEquals(NAV_LAUNCHER, started.getComponent());
		}
	}

	@Test
	public void navigationAppPositionIsTheHostsLocation() throws Exception {
		navigationApp();
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// A whole degree, which the answer's JSON carries as an integer
		fix.setLatitude(47);
		fix.setLongitude(8.5417);
		// The host's last known fix is the position the app reports.
		shadowOf(manager).simulateLocation(fix);
		String[] rows = {
				pause(),
				x4(842, ""),
				// Longitude and latitude, each times gpsAccuracy (1)
				x4(846, "TVAR(1)" + ARG + "TVAR(2)" + ARG + "0"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)" + PLUS + "\" \"" + PLUS + "ERRORCODE")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		// Longitude comes first; 47 prints without decimals because the JSON answer carries it as
		// an integer.
		assertEquals("8.5417 47 0", label(form, "8.5417 47 0"));
	}

	@Test
	public void navigationAppRoutesToTheGeocodedAddress() throws Exception {
		NavigationService navigation = navigationApp();
		// The geocoder of the service is shadowed to return this address for any lookup.
		Address found = new Address(Locale.GERMANY);
		found.setLatitude(47.3717);
		found.setLongitude(8.5389);
		shadowOf(navigation.geocoder).setFromLocation(Collections.singletonList(found));
		String[] rows = {
				pause(),
				x4(842, ""),
				// Type 2: text, address, city, post code
				x4(843, "2" + ARG + "\"Tor 3\"" + ARG + "\"Bahnhofstrasse 1\"" + ARG + "\"Zuerich\"" + ARG + "\"8001\""),
				set("CTRL(1)", "\"route \"" + PLUS + "ERRORCODE")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		assertEquals("route 0", label(form, "route 0"));
		// The first request searches for the city, address and post code, then a comma and the
		// text.
		assertEquals("Zuerich Bahnhofstrasse 1 8001, Tor 3", navigation.requests.get(0).getJSONArray("args").getJSONObject(0).getString("java.lang.String"));
		// The second request routes to the point the geocoder returned.
		JSONObject route = navigation.requests.get(1);
		assertEquals("requestRoute", route.getString("method"));
		JSONObject point = route.getJSONArray("args").getJSONObject(0).getJSONObject(GeoPoint.class.getName());
		assertEquals(47.3717, point.getDouble("getLatitude"), 0);
		assertEquals(8.5389, point.getDouble("getLongitude"), 0);
	}

	@Test
	public void locationFixDistanceAndBearing() throws Exception {
		final LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is enabled, as the start row asks for GPS only.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(8.5);
		fix.setLatitude(47.25);
		fix.setAltitude(400);
		String[] rows = {
				// GPS only, then a fix into longitude, latitude and altitude within 10 s
				x4(728, "1000" + ARG + "0" + ARG + "0" + ARG + "0" + ARG + "0" + ARG + "\"\"" + ARG + "1"),
				x4(729, "0" + ARG + "TVAR(1)" + ARG + "TVAR(2)" + ARG + "TVAR(3)" + ARG + ARG + ARG + ARG + ARG + ARG + "10" + ARG + ARG + ARG + ARG + ARG),
				// One degree east along the equator, then the bearing one degree west
				x4(731, "0" + ARG + "0" + ARG + "1" + ARG + "0" + ARG + "TVAR(4)" + ARG + "TVAR(5)"),
				x4(731, "1" + ARG + "0" + ARG + "0" + ARG + "0" + ARG + ARG + "TVAR(6)"),
				// Stopped, a fix asks for the start first
				x4(730, ""),
				x4(729, "0" + ARG + "TVAR(1)" + ARG + "TVAR(2)" + ARG + ARG + ARG + ARG + ARG + ARG + ARG + "1" + ARG + ARG + ARG + ARG + ARG),
				x4(300, "TVAR(7)" + ARG + "1" + ARG + "ERRORMSG"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)" + PLUS + "\" \"" + PLUS + "TVAR(3)" + PLUS + "\" \"" + PLUS + "TVAR(4)"
						+ PLUS + "\" \"" + PLUS + "TVAR(5)" + PLUS + "\" \"" + PLUS + "TVAR(6)" + PLUS + "\" \"" + PLUS + "TVAR(7)")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		String expected = "8.5 47.25 400 111122.1977 90 270 Call GPSConnect first!";
		// The fix is simulated again each round, since the start row may register its listener
		// after the first one.
		assertEquals(expected, labelWhile(form, expected, new Runnable() {
			public void run() {
				shadowOf(manager).simulateLocation(fix);
			}
		}));
	}

	@Test
	public void sensorEventRaisesItsEventWithTheValue() throws Exception {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(manager).addSensor(light);
		// A magnetometer is added so that type 3 starts and clears the error left by type 99.
		shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		String[] rows = {
				"UPDATE MFPAG SET PAGEVN = 'X4' || char(2) || 'A_(7)'",
				// No sensor type 99; a started magnetometer (3) clears that error
				x4(733, "99" + ARG + "0" + ARG + "0"),
				x4(300, "TVAR(1)" + ARG + "1" + ARG + "ERRORCODE"),
				x4(733, "3" + ARG + "0" + ARG + "0" + ARG + "LVAR(4)" + ARG + "LVAR(5)" + ARG + "LVAR(6)"),
				x4(300, "TVAR(2)" + ARG + "1" + ARG + "ERRORCODE"),
				// Light sensor (7), every 0 ms, no alerts, its value into LVAR(1)
				x4(733, "7" + ARG + "0" + ARG + "0" + ARG + "LVAR(1)"),
				set("CTRL(1)", "TVAR(1)" + PLUS + "\" \"" + PLUS + "TVAR(2)" + PLUS + "\" \"" + PLUS + "ERRORCODE"),
				row("A_(7)", 300, "CTRL(1)" + ARG + "1" + ARG + "\"light \"" + PLUS + "LVAR(1)")};
		Activity form = StartDriver.startProject(SAMPLE, rows);
		// -1 is type 99's code, and both 0s are from the sensors that started.
		assertEquals("-1 0 0", label(form, "-1 0 0"));
		// An event from the light sensor with one value raises A_(7), which shows 123.5.
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {123.5f}).setTimestamp(1000).build());
		assertEquals("light 123.5", label(form, "light 123.5"));
	}
}
