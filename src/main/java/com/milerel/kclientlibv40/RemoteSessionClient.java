/*
 * Keeps a framed and optionally encrypted request and reply session with a remote server, over a
 * TCP socket (mode 3) or a Bluetooth serial socket (mode 4). A start method first copies every
 * connection parameter into fields. identify then opens the socket and logs in, and in
 * startSession sendOdbcConnect binds a database connection. executeQuery and the hdc drawing
 * methods each send commands through sendCommand and sendPacket and read replies with
 * receiveAnswer into the shared receiveBuffer. While a session is idle, a background thread
 * started by startKeepAlive sends pings; executeQuery stops it with waitForIdle before its
 * exchange and starts it again afterwards, and ioLock keeps commands sent through sendCommand from
 * mixing their frames. Transport failures usually close the sockets through resetConnection, clear
 * sessionOpen and report a numeric code, with text in lastError or an out holder.
 */
package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

// An instance of this class represents a session with a remote server.
public class RemoteSessionClient {
	
	//
	// Data
	//
	
	// General
	int mode; // 3 = TCP/IP, 4 = Bluetooth.
	Socket tcpSocket; // usado se mode=3
	BluetoothSocket bluetoothSocket; // usado se mode=4
	OutputStream outputStream; // usado em ambos os modos.
	InputStream inputStream; // usado em ambos os modos.
	/**
	 * Text of the most recent failure, set by the connection, identification and ODBC steps and by
	 * writeBytes, and returned by getLastError. The hdc methods also store each decoded reply
	 * here, whether it reports success or not.
	 */
	String lastError;
	/**
	 * Number of extra identification attempts identify makes after a failure; hdcDrawImage also
	 * uses it, allowing retryCount + 1 upload attempts.
	 */
	int retryCount;
	/**
	 * Pacing factor for sendImageFile, which sleeps delayMs * 10 milliseconds after each 1000-byte
	 * block it sends.
	 */
	int delayMs;
	/**
	 * Shared secret used to build the identification token and, when compressed is set, to encrypt
	 * the identification request and derive the two traffic keys.
	 */
	String sessionKey;
	boolean compressed; // Se verdadeiro, os dados trocados são cifrados.
	String encodedKey; // Chave usada para cifrar os dados enviados.
	String encodedSessionKey; // Chave usada para decifrar os dados recebidos.
	/**
	 * Current length of receiveBuffer; receiveAnswer keeps it at least 100 bytes above the largest
	 * payload read so far.
	 */
	int bufferSize;
	/**
	 * Payload of the last frame read by receiveAnswer, decrypted in place by decodeBuffer when
	 * compressed is set; only the first bufferLength bytes are meaningful.
	 */
	byte[] receiveBuffer;
	int bufferLength; // Comprimento em bytes do buffer de recebimento.
	/**
	 * Sent as the first value field of the identification request.
	 */
	String clientVersion;
	int codePage;
	String userName;
	String password;
	// Para a função executeQuery().
	int rowCount;
	/**
	 * Zero-based index into columnValues of the row read by getColumnValue, or -1 when no row is
	 * selected.
	 */
	int currentRow;
	/**
	 * True when the result has no rows or moveNextRow has tried to step past the last row.
	 */
	boolean endOfRows;
	String[] columnValues; // Array de linhas; cada linha contém um texto de coluna separado por ACHAR05.
	String lastResult; // Linha de cabeçalho da última consulta.
	/**
	 * Seconds used as the connect and read timeout, and as the time base for keep-alive pacing,
	 * for waitForIdle and for the pause after a "99" reply.
	 */
	int timeoutSeconds;
	int port;
	String host, database;
	int lastTimeout;
	int flags;
	String optionText;
	int option1, option2;
	String option3;
	// Usado por sendOdbcConnect
	CDadosCarregados.DbDriver connectionType;
	String dsn;
	String catalog;
	String driver;
	String serverName;
	int flagInt;
	String serverMode;
	int pointerInt;
	String pointerString;
	
	/**
	 * Sent as "1" or "0" in the ODBC connect request, as is trusted below.
	 */
	boolean compressionEnabled;
	boolean trusted;
	String lastCommand; // 2-char command
	
	char pageFlagA, pageFlagB;
	
	byte header2[], header13[];
	/**
	 * answerLengthBuffer receives the two command characters of each incoming frame.
	 * answerHeaderBuffer receives the length field, which is either four characters or a byte 5
	 * followed by nine characters, so the constructor gives it ten bytes.
	 */
	byte answerLengthBuffer[], answerHeaderBuffer[];
	// Para sincronização
	volatile boolean keepAliveIdle;
	/**
	 * Held by sendCommand for the whole write of a frame, so a keep-alive ping and a foreground
	 * command cannot interleave bytes on the output stream.
	 */
	ReentrantLock ioLock;
	
	// Se verdadeiro, as consultas são verificadas contra injeção de SQL.
	boolean sql_injection_check;

	// Data
	public static String encryptionKey = "";

	// Destructor.
	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		// If the keep-alive thread is still running, waitForIdle asks it to stop and waits for it;
		// the finally block makes super.finalize run even if waiting throws.
		try {
			if(keepAliveRunning == true) {
				waitForIdle(); // Aguarde o fim do loop de manutenção de atividade (keep-alive).
			}
		} finally {
			super.finalize();
		}
	}
	
	/**
	 * Builds the identification token: six random digits, then, for each character of key, the
	 * decimal product of one digit's character code and that key character's code. Each digit is
	 * the last decimal digit of a value from CUtil.randomBetween(0, 1000), and zeros are turned
	 * into 9, so every digit is 1 to 9. Example: digits "372915" and key "AB" give 51 * 65 = 3315
	 * and 55 * 66 = 3630, so the token is "37291533153630". The digit index wraps with i % 6, so
	 * keys longer than six characters reuse the digits.
	 */
	String generateToken(String key){
		StringHolder sDate = new StringHolder("");
		StringHolder sTime = new StringHolder("");
		CUtil.getNow(sDate, sTime);
		long randomValue;
		String ret = "";
		randomValue = CUtil.randomBetween(0L, 1000L);
		ret += CUtil.right(CUtil.LongToString(randomValue), 1);
		randomValue = CUtil.randomBetween(0L, 1000L);
		ret += CUtil.right(CUtil.LongToString(randomValue), 1);
		randomValue = CUtil.randomBetween(0L, 1000L);
		ret += CUtil.right(CUtil.LongToString(randomValue), 1);
		randomValue = CUtil.randomBetween(0L, 1000L);
		ret += CUtil.right(CUtil.LongToString(randomValue), 1);
		randomValue = CUtil.randomBetween(0L, 1000L);
		ret += CUtil.right(CUtil.LongToString(randomValue), 1);
		randomValue = CUtil.randomBetween(0L, 1000L);
		ret += CUtil.right(CUtil.LongToString(randomValue), 1);
		ret = ret.replace('0', '9');
		String randomId = ret;
		String aug1 = "";
		for (int i = 0; i < key.length(); i++) {
			aug1 += CUtil.IntToString(randomId.charAt(i % 6) * key.charAt(i));
		}
		ret += aug1;
		return ret;
	}
	
	//--------------------------------------------------------------------------
	// Summary:
	//   Call this function to initiate or reopen a session with the server, using the same session parameters specified in
	//   the last call to startSession.
	// Arguments:
	//   None
	// Return value:
	//   - 0 if successfully reconnected; error code if failed.
	//--------------------------------------------------------------------------
	int openSession(StringHolder eResult) {
		// An open session is ended first (end commands sent, keep-alive stopped, socket closed),
		// so reconnecting does not leave the previous socket and keep-alive thread alive.
		if(isPendingReset() == true) {
			checkPendingReset(); // Encerra a sessão anterior antes de reabrir.
		}
		// Replays the parameters stored by the most recent start call, so identification, the ODBC
		// connect and the keep-alive thread are all set up again.
		return startSession(mode, port, host, database, timeoutSeconds, retryCount, delayMs, sessionKey, compressed, flags, optionText, option1, option2, option3, clientVersion, codePage, userName, password, connectionType, dsn, catalog, driver, serverName, flagInt, serverMode, pointerInt, pointerString, compressionEnabled, trusted, eResult);
	}
	
	/**
	 * Stores every parameter, then identifies over TCP or Bluetooth and sends the ODBC connect
	 * request; any mode other than 3 or 4 returns 1 without touching the network. On failure the
	 * code from identify or sendOdbcConnect is returned and lastError is copied into eResult. On
	 * success the socket stays open, sessionOpen becomes true and the keep-alive thread starts, so
	 * later executeQuery calls reuse this connection.
	 */
	int startSession(int lMode, int lPort, String sHost, String sDatabase, int lTimeoutSeconds, int lRetryCount, int lDelayMs, String sSessionKey, boolean fCompressed, int lFlags, String sOptionText, int lOption1, int lOption2, String sOption3, String sClientVersion, int lCodePage, String sUserName, String sPassword, CDadosCarregados.DbDriver lConnectionType, String sDsn, String sCatalog, String sDriver, String sServerName, int lFlagInt, String sServerMode, int lPointerInt, String sPointerString, boolean fCompressionEnabled, boolean fTrusted, StringHolder eResult) {
		lastResult = "";
		lastError = "";
		mode = lMode;
		port = lPort;
		host = sHost;
		database = sDatabase;
		timeoutSeconds = lTimeoutSeconds;
		retryCount = lRetryCount;
		delayMs = lDelayMs;
		sessionKey = sSessionKey;
		compressed = fCompressed;
		clientVersion = sClientVersion;
		codePage = lCodePage;
		userName = sUserName;
		password = sPassword;
		lastTimeout = timeoutSeconds;
		flags = lFlags;
		optionText = sOptionText;
		option1 = lOption1;
		option2 = lOption2;
		option3 = sOption3;
		connectionType = lConnectionType;
		dsn = sDsn;
		catalog = sCatalog;
		driver = sDriver;
		serverName = sServerName;
		flagInt = lFlagInt;
		serverMode = sServerMode;
		pointerInt = lPointerInt;
		pointerString = sPointerString;
		compressionEnabled = fCompressionEnabled;
		trusted = fTrusted;
		pageFlagA = '0';
		pageFlagB = '0';
		
		int nResult = 0;
		if(mode == 3) {
			nResult = identify(retryCount, false);
		} else if(mode == 4) {
			nResult = identify(retryCount, true);
		} else {
			return 1;
		}
		if(nResult != 0) {
			eResult.value = lastError;
			return nResult;
		}
		nResult = sendOdbcConnect(lConnectionType, sDsn, sCatalog, sDriver, sServerName, lFlagInt, sServerMode, lPointerInt, sPointerString, fCompressionEnabled, fTrusted);
		if(nResult != 0) {
			eResult.value = lastError;
			return nResult;
		}
		// Não fechar a conexão! Mantê-la aberta!
		sessionOpen = true;
		// The keep-alive thread is started only after the handshake and ODBC connect succeed, so
		// it never pings during identification.
		startKeepAlive();
		return 0;
	}
	
	/**
	 * Opens the socket and performs the identification handshake, returning 0 or an error code. It
	 * returns 14 when the socket cannot be opened, 5 when the request cannot be sent, 6 when no
	 * reply arrives, 7 when the reply is not command "02", and 8 when the server rejects the
	 * login. The first four cases retry recursively after 250 ms with lRetryCount reduced by one,
	 * so lRetryCount 2 allows three attempts; a rejection returns 8 at once without retrying.
	 */
	int identify(int lRetryCount, boolean fBluetooth) {
		if(openConnection(fBluetooth) == false) {
			if(lRetryCount > 0) {
				CUtil.sleepMillis(250);
				return identify(lRetryCount - 1, fBluetooth);
			} else {
				return 14;
			}
		}
		// Fields are separated by the backspace character. The payload is a leading separator,
		// "2", client version, code page, password, user name, token, "2", timeout and retry
		// count, and it ends with a separator.
		String separator = String.valueOf('\b');
		String dataSend = separator + "2" + separator + clientVersion + separator + CUtil.LongToString(codePage) + separator + password + separator + userName + separator + generateToken(sessionKey) + separator + "2" + separator + CUtil.IntToString(timeoutSeconds) + separator + CUtil.IntToString(retryCount) + separator;
		if(compressed == false) {
			boolean fResult = sendCommand("01", dataSend, 0);
			if(fResult == false) {
				closeConnection();
				if(lRetryCount > 0) {
					CUtil.sleepMillis(250);
					return identify(lRetryCount - 1, fBluetooth);
				} else {
					lastError = "Unable to send identification!";
					return 5;
				}
			}
		} else {
			// In the encrypted form the first three characters (separator, "2", separator) are
			// replaced by the plain bytes 8, '3', 8, and the rest is encrypted under sessionKey.
			// compressed is cleared during sendPacket so the already encrypted payload is not
			// encrypted a second time, and it is set again on both the failure and the success
			// path.
			byte[] bytesToEncrypt = CUtil.stringToBytes(CUtil.substringFrom(dataSend, 3));
			ByteArrayHolder byteArrayHolder = new ByteArrayHolder(null);
			IntHolder intHolder = new IntHolder(0);
			CUtil.encrypt(sessionKey, bytesToEncrypt, bytesToEncrypt.length, byteArrayHolder, intHolder, false, true);
			byte[] byteArray = new byte[3 + intHolder.value];
			byteArray[0] = 8;
			byteArray[1] = '3';
			byteArray[2] = 8;
			System.arraycopy(byteArrayHolder.value, 0, byteArray, 3, intHolder.value);
			compressed = false;
			boolean fResult = sendPacket("01", byteArray, 3 + intHolder.value, retryCount);
			if(fResult == false) {
				closeConnection();
				compressed = true;
				if(lRetryCount > 0) {
					CUtil.sleepMillis(250);
					return identify(lRetryCount - 1, fBluetooth);
				} else {
					lastError = "Unable to send identification!";
					compressed = true;
					return 5;
				}
			}
			compressed = true;
			// Until the handshake completes, both directions use sessionKey, which lets
			// receiveAnswer decrypt the identification reply.
			encodedKey = sessionKey;
			encodedSessionKey = sessionKey;
		}
		boolean fAnswer = receiveAnswer();
		if(fAnswer == false) {
			closeConnection();
			if(lRetryCount > 0) {
				CUtil.sleepMillis(250);
				return identify(lRetryCount - 1, fBluetooth);
			} else {
				lastError = "Didn't receive answer to identification request!";
				return 6;
			}
		}
		// Only reply command "02" is accepted as the answer to identification; any other command
		// closes the socket and counts as a failed attempt.
		if(lastCommand.equals("02") == false) {
			closeConnection();
			if(lRetryCount > 0) {
				CUtil.sleepMillis(250);
				return identify(lRetryCount - 1, fBluetooth);
			} else {
				lastError = "Invalid answer received to identification request!";
				return 7;
			}
		}
		// A reply starting with "OK" accepts the login; with encryption on, the text after "OK"
		// supplies half of each traffic key.
		String sAnswer = CUtil.bytesToString(receiveBuffer, bufferLength);
		if(CUtil.left(sAnswer, 2).equals("OK") == true) {
			// OK
			if(compressed == true) {
				String output = CUtil.substringFrom(sAnswer, 2);
				// The outgoing key is the last 16 characters of sessionKey followed by the last 16
				// of the reply text, and the incoming key is the first 16 of each, so the two
				// directions use different keys after login.
				encodedKey = CUtil.right(sessionKey, 16) + CUtil.right(output, 16);
				encodedSessionKey = CUtil.left(sessionKey, 16) + CUtil.left(output, 16);
			}
		} else {
			closeConnection();
			// A "NOTOK" reply, matched without regard to case, carries the server's reason after
			// those five letters; any other text is reported whole. Rejections do not retry.
			if(CUtil.left(sAnswer, 5).compareToIgnoreCase("NOTOK") == 0) {
				lastError = "Identification process failed!\r\n" + CUtil.substringFrom(sAnswer, 5);
			} else {
				lastError = "Identification process failed!\r\n" + sAnswer;
			}
			return 8;
		}
		return 0;
	}
	
	/**
	 * Converts data to bytes and sends one frame while holding ioLock. With fVersionUTF8 set to 1
	 * the text is UTF-8 encoded and the byte count is used as the length, so multi-byte characters
	 * are counted correctly; otherwise CUtil.stringToBytes is used with the character count. A
	 * failed send clears sessionOpen but leaves the socket for the caller to close.
	 */
	boolean sendCommand(String command, String data, int fVersionUTF8) {
		boolean fResult;
		ioLock.lock();
		if(fVersionUTF8 == 1) {
			byte[] dataOut = CUtil.toUtf8Bytes(data);
			fResult = (sendPacket(command, dataOut, dataOut.length, retryCount));
		} else {
			fResult = (sendPacket(command, CUtil.stringToBytes(data), data.length(), retryCount));
		}
		ioLock.unlock();
		if(fResult == false) {
			sessionOpen = false;
		}
		return fResult;
	}
	
	/**
	 * Wraps a payload in one frame and writes it: byte 0x16, the two command characters, a length
	 * from CUtil.padNumber, the payload, then 0x17. Payloads under 10000 bytes use a
	 * four-character length; larger ones put byte 5 at index 3 followed by a nine-character
	 * length. Example: 12 bytes give a 20-byte frame with the data at 7..18 and 0x17 at 19, while
	 * 12000 bytes give 12014 bytes with the data starting at index 13.
	 */
	boolean sendPacket(String command, byte[] data, int dataLength, int lRetryCount) {
		// When encryption is on, a non-empty payload is encrypted with encodedKey first, and the
		// length written is the encrypted length, not the caller's.
		if(compressed == true) {
			if(dataLength > 0) {
				ByteArrayHolder byteArrayHolder = new ByteArrayHolder(null);
				IntHolder intHolder = new IntHolder(0);
				CUtil.encrypt(encodedKey, data, dataLength, byteArrayHolder, intHolder, false, true);
				data = byteArrayHolder.value;
				dataLength = intHolder.value;
			}
		}
		// Modes other than 3 and 4 fall through and return false without writing anything.
		if((mode == 3) || (mode == 4)) {
			if(dataLength < 10000) {
				byte[] mbmsg = new byte[7 + dataLength + 1];
				mbmsg[0] = 0x16;
				CUtil.copyStringToBytes(command, 2, mbmsg, 1);
				String toSend2 = CUtil.padNumber(dataLength, 4);
				CUtil.copyStringToBytes(toSend2, 4, mbmsg, 3);
				if(dataLength > 0) {
					System.arraycopy(data, 0, mbmsg, 3 + 4, dataLength);
				}
				mbmsg[7 + dataLength - 4 + 4] = 0x17;
				boolean result = writeBytes(mbmsg, 7 + dataLength - 4 + 4 + 1);
				return result;
			} else {
				byte[] mbmsg = new byte[13 + dataLength + 1];
				mbmsg[0] = 0x16;
				CUtil.copyStringToBytes(command, 2, mbmsg, 1);
				mbmsg[3] = 5;
				String toSend2 = CUtil.padNumber(dataLength, 9);
				CUtil.copyStringToBytes(toSend2, 9, mbmsg, 4);
				if(dataLength > 0) {
					System.arraycopy(data, 0, mbmsg, 3 + 10, dataLength);
				}
				mbmsg[13 + dataLength - 4 + 4] = 0x17;
				boolean result = writeBytes(mbmsg, 13 + dataLength - 4 + 4 + 1);
				return result;
			}
		}
		return false;
	}
	
	/**
	 * Reads frames until one needs handling, then returns true with its command in lastCommand and
	 * its payload in receiveBuffer and bufferLength. Bytes before the 0x16 start marker are
	 * skipped, while a zero first command byte or a zero first length byte fails the read. After a
	 * "99" frame it sleeps timeoutSeconds * 100 ms and reads again, and "96" ping replies are
	 * dropped, so callers never see either command. Any short read, end of stream or timeout
	 * returns false.
	 */
	boolean receiveAnswer() {
		while((mode == 3) || (mode == 4)) {
			if(waitForByte((byte)0x16) == false) {
				return false;
			}
			if(readFully(2, answerLengthBuffer, 0) == false) {
				return false;
			}
			lastCommand = CUtil.bytesToString(answerLengthBuffer, 2);
			if(answerLengthBuffer[0] == 0) {
				return false;
			}
			if(readFully(1, answerHeaderBuffer, 0) == false) {
				return false;
			}
			String toSend1 = "";
			// Byte 5 marks the long form: the nine length characters overwrite the buffer from
			// index 0. Otherwise the byte already read is the first of four length characters, so
			// only three more are read after it.
			if(answerHeaderBuffer[0] == 5) {
				if(readFully(9, answerHeaderBuffer, 0) == false) {
					return false;
				}
				toSend1 = CUtil.bytesToString(answerHeaderBuffer, 9);
			} else {
				if(readFully(3, answerHeaderBuffer, 0 + 1) == false) {
					return false;
				}
				toSend1 = CUtil.bytesToString(answerHeaderBuffer, 4);
			}
			if(answerHeaderBuffer[0] == 0) {
				return false;
			}
			bufferLength = CUtil.StringToInt(toSend1);
			if(bufferLength > 0) {
				// O buffer cresce à medida que os dados chegam.
				int received = 0;
				while(received < bufferLength) {
					// The buffer grows in steps instead of to the full size at once. Example with
					// bufferSize 10000 and bufferLength 25000: the first pass reads 9900 bytes
					// without resizing, the second grows the buffer to 19900 and reads up to
					// 19800, and the third grows it to 25100 and reads the last 5200. Capacity
					// always stays at least 100 bytes above the data read.
					int target = Math.min(bufferLength, Math.max(bufferSize - 100, received * 2));
					if(target + 100 > bufferSize) {
						receiveBuffer = Arrays.copyOf(receiveBuffer, target + 100);
						bufferSize = target + 100;
					}
					if(readFully(target - received, receiveBuffer, received) == false) {
						return false;
					}
					received = target;
				}
			} else {
				// An empty payload leaves bufferLength 0 and zeroes the first byte, so decoders
				// see an empty string.
				bufferLength = 0;
				receiveBuffer[0] = 0;
			}
			if(waitForByte((byte)0x17) == false) {
				return false;
			}
			if(lastCommand.equals("99")) {
				// O servidor pede para aguardar.
				CUtil.sleepMillis(timeoutSeconds * 100);
				continue;
			} else if(lastCommand.equals("96")) {
				// PONG
				continue;
			}
			// Decryption is applied only to a frame that is returned to the caller, after its end
			// marker has been read.
			if(compressed == true) {
				decodeBuffer();
			}
			// Mensagem lida, retorna verdadeiro.
			return true;
		}
		return false;
	}
	
	/**
	 * Decrypts the first bufferLength bytes of receiveBuffer with encodedSessionKey and copies the
	 * plain bytes back to the start. It then sets bufferLength to their count and writes a zero
	 * after them. An empty payload is left untouched.
	 */
	void decodeBuffer() {
		if(bufferLength != 0) {
			ByteArrayHolder byteArrayHolder = new ByteArrayHolder(null);
			IntHolder intHolder = new IntHolder(0);
			CUtil.decrypt(encodedSessionKey, receiveBuffer, bufferLength, byteArrayHolder, intHolder, false, true);
			System.arraycopy(byteArrayHolder.value, 0, receiveBuffer, 0, intHolder.value);
			bufferLength = intHolder.value;
			receiveBuffer[bufferLength] = 0;
		}
	}
	
	/**
	 * Opens the transport and sets outputStream and inputStream, returning false with lastError
	 * set on any failure. For Bluetooth, host holds a MAC address: dashes become colons and the
	 * text is uppercased and trimmed before BluetoothAdapter.checkBluetoothAddress validates it.
	 * The socket comes from CUtil.connectBluetooth with the SPP UUID held by CDadosCarregados.
	 */
	boolean openConnection(boolean fBluetooth) {
		if(fBluetooth == true) {
			BluetoothAdapter bluetoothAdapter = CDadosCarregados.bluetoothAdapter;
			if(bluetoothAdapter == null) {
				lastError = "Error retrieving Bluetooth Adapter instance!";
				return false;
			}
			if(bluetoothAdapter.isEnabled() == false) {
				lastError = "Bluetooth Adapter is disabled!";
				return false;
			}
			String address = host.toUpperCase();
			address = address.replace('-', ':');
			address = address.toUpperCase();
			address = address.trim();
			if(BluetoothAdapter.checkBluetoothAddress(address) == false) {
				lastError = "Invalid Bluetooth MAC address!";
				return false;
			}
			BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
			if(bluetoothDevice == null) {
				lastError = "Error connecting to Bluetooth device!";
				return false;
			}
			StringHolder stringHolder = new StringHolder("");
			BluetoothSocket socket = CUtil.connectBluetooth(bluetoothAdapter, bluetoothDevice, CDadosCarregados.SPP_UUID, stringHolder);
			if(socket == null) {
				lastError = "Error connecting to Bluetooth device!\r\n" + stringHolder.value;
				return false;
			}
			bluetoothSocket = socket;
			try {
				outputStream = bluetoothSocket.getOutputStream();
			} catch (IOException ex1) {
				lastError = "Unable to retrieve socket Output Stream!\r\n" + ex1.getMessage();
				closeConnection();
				return false;
			}
			try {
				inputStream = bluetoothSocket.getInputStream();
			} catch (IOException ex1) {
				try {
					outputStream.close();
				} catch (IOException ex2) {
				}
				lastError = "Unable to retrieve socket Input Stream!\r\n" + ex1.getMessage();
				closeConnection();
				return false;
			}
		} else {
			// First, check to see if host is an IP address.
			byte[] vIP = new byte[4];
			boolean fIPAddress = false;
			layIP:
			{
				String secondPartOfIP;
				int pointAt;
				pointAt = host.indexOf('.');
				// pointAt <= 0 also rejects a host that starts with a dot.
				if(pointAt <= 0) {
					break layIP;
				}
				secondPartOfIP = CUtil.left(host, pointAt);
				if((secondPartOfIP.equals("") == true)
				   || (CUtil.isDigits(secondPartOfIP, secondPartOfIP.length()) == false)
				   || (CUtil.StringToInt(secondPartOfIP) < 0)
				   || (CUtil.StringToInt(secondPartOfIP) > 255)
				   ) {
					break layIP;
				}
				vIP[0] = (byte)CUtil.StringToInt(secondPartOfIP);
				int pointAt2 = host.indexOf('.', 1 + pointAt);
				if(pointAt2 <= 0) {
					break layIP;
				}
				secondPartOfIP = CUtil.mid(host, 1 + pointAt, pointAt2 - pointAt - 1);
				if((secondPartOfIP.equals("") == true) || (CUtil.isDigits(secondPartOfIP, secondPartOfIP.length()) == false)) {
					break layIP;
				}
				if((CUtil.StringToInt(secondPartOfIP) < 0) || (CUtil.StringToInt(secondPartOfIP) > 255)) {
					break layIP;
				}
				vIP[1] = (byte)CUtil.StringToInt(secondPartOfIP);
				pointAt = pointAt2;
				pointAt2 = host.indexOf('.', 1 + pointAt);
				if(pointAt2 <= 0) {
					break layIP;
				}
				secondPartOfIP = CUtil.mid(host, 1 + pointAt, pointAt2 - pointAt - 1);
				if((secondPartOfIP.equals("") == true) || (CUtil.isDigits(secondPartOfIP, secondPartOfIP.length()) == false)) {
					break layIP;
				}
				if((CUtil.StringToInt(secondPartOfIP) < 0) || (CUtil.StringToInt(secondPartOfIP) > 255)) {
					break layIP;
				}
				vIP[2] = (byte)CUtil.StringToInt(secondPartOfIP);
				secondPartOfIP = CUtil.substringFrom(host, 1 + pointAt2);
				if((secondPartOfIP.equals("") == true) || (CUtil.isDigits(secondPartOfIP, secondPartOfIP.length()) == false)) {
					break layIP;
				}
				if((CUtil.StringToInt(secondPartOfIP) < 0) || (CUtil.StringToInt(secondPartOfIP) > 255)) {
					break layIP;
				}
				vIP[3] = (byte)CUtil.StringToInt(secondPartOfIP);
				// Host is indeed an IP address!
				fIPAddress = true;
			}
			InetSocketAddress endereco;
			if(fIPAddress == true) {
				try {
					endereco = new InetSocketAddress(InetAddress.getByAddress(vIP), port);
				} catch (UnknownHostException ex) {
					lastError = "Unable to connect to host!\r\n" + ex.getMessage();
					return false;
				}
			} else {
				try {
					endereco = new InetSocketAddress(InetAddress.getByName(host), port);
				} catch (UnknownHostException ex) {
					lastError = "Unable to connect to host!\r\n" + ex.getMessage();
					return false;
				}
			}
			// The connect timeout and the read timeout both come from timeoutSeconds in
			// milliseconds, so a silent server makes readFully and readByte fail after that time.
			// SO_LINGER lets close wait up to timeoutSeconds for unsent data.
			tcpSocket = new Socket();
			try {
				tcpSocket.connect(endereco, timeoutSeconds * 1000);
			} catch (IOException ex) {
				lastError = "Unable to connect to host!\r\n" + ex.getMessage();
				tcpSocket = null;
				return false;
			}
			try {
				tcpSocket.setSoLinger(true, timeoutSeconds);
				tcpSocket.setSoTimeout(timeoutSeconds * 1000);
			} catch (SocketException ex) {
				lastError = "Unable to set socket timeout!\r\n" + ex.getMessage();
				closeConnection();
				return false;
			}
			try {
				outputStream = tcpSocket.getOutputStream();
			} catch (IOException ex) {
				lastError = "Unable to retrieve socket Output Stream!\r\n" + ex.getMessage();
				closeConnection();
				return false;
			}
			try {
				inputStream = tcpSocket.getInputStream();
			} catch (IOException ex) {
				try {
					outputStream.close();
				} catch (IOException ex2) {
				}
				lastError = "Unable to retrieve socket Input Stream!\r\n" + ex.getMessage();
				closeConnection();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Writes the first nLength bytes of buffer; any exception becomes false, with its message
	 * stored in lastError.
	 */
	boolean writeBytes(byte[] buffer, int nLength) {
		boolean fSuccess = false;
		try {
			outputStream.write(buffer, 0, nLength);
			fSuccess = true;
		} catch (Exception e) {
			lastError = "Error writing to socket!\r\n" + e.getMessage();
		}
		return fSuccess;
	}
	
	/**
	 * Consumes input one byte at a time until b arrives, discarding everything before it. Returns
	 * false on end of stream, timeout or read error.
	 */
	boolean waitForByte(byte b) {
		byte[] inputByte = new byte[1];
		while(true) {
			if(readByte(inputByte) == false) {
				return false;
			}
			if(inputByte[0] == b) {
				return true;
			}
		}
	}
	
	/**
	 * Reads exactly nDesiredCount bytes into buffer starting at offset n, looping over partial
	 * reads. An exception or end of stream counts as reading nothing and ends the loop, and the
	 * method returns true only if every byte arrived; a count of 0 returns true.
	 */
	boolean readFully(int nDesiredCount, byte[] buffer, int n) {
		int numByte = 0;
		try {
			numByte = inputStream.read(buffer, 0 + n, nDesiredCount);
		} catch(Exception ex) {
		}
		if(numByte < 0) {
			numByte = 0;
		}
		while(numByte < nDesiredCount) {
			int readCount = 0;
			try {
				readCount = inputStream.read(buffer, 0 + n + numByte, nDesiredCount - numByte);
			} catch(Exception ex) {
			}
			if(readCount <= 0) {
				break; // Nada mais foi lido; sair do loop.
			}
			numByte += readCount;
		}
		if(numByte != nDesiredCount) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Reads one byte into buffer[0]; end of stream, timeout or an IOException give false.
	 */
	boolean readByte(byte[] buffer) {
		try {
			int numByte = inputStream.read(buffer, 0, 1);
			if(numByte == 1) {
				return true; // OK
			} else {
				return false;
			}
		} catch (IOException ex) {
			return false;
		}
	}
	
	//--------------------------------------------------------------------------
	int sendOdbcConnect(CDadosCarregados.DbDriver lConnectionType, String sdsn, String sCatalog, String sDriver, String sServerName, int lFlagInt, String sServerMode, int lPointerInt, String sPointerString, boolean fCompressionEnabled, boolean fTrusted) {
		// Send ODBC connection request to server
		String compressionEnabledConv;
		// The compression and trusted flags travel as the text "1" or "0".
		if(fCompressionEnabled == true) {
			compressionEnabledConv = "1";
		} else {
			compressionEnabledConv = "0";
		}
		String trustedConv;
		if(fTrusted == true) {
			trustedConv = "1";
		} else {
			trustedConv = "0";
		}
		String separator = String.valueOf('\b');
		String commandData;
		// Fields are joined by backspace and start with the ordinal of the driver type. For OLEDB
		// they carry flag, server mode, pointer number, catalog, driver, encoded server name,
		// encoded pointer string and the two flags. For any other type the ODBC ordinal is sent
		// with DSN, catalog, driver, encoded server name and the two flags; encoding uses
		// CUtil.encode with the static encryptionKey.
		if(lConnectionType == CDadosCarregados.DbDriver.OLEDB) {
			commandData = (CUtil.IntToString(CDadosCarregados.DbDriver.OLEDB.ordinal())
				+ separator
				+ CUtil.IntToString(lFlagInt)
				+ separator
				+ sServerMode
				+ separator
				+ CUtil.IntToString(lPointerInt)
				+ separator
				+ sCatalog
				+ separator
				+ sDriver
				+ separator
				+ CUtil.encode(sServerName, encryptionKey, true)
				+ separator
				+ CUtil.encode(sPointerString, encryptionKey, true)
				+ separator
				+ compressionEnabledConv
				+ separator
				+ trustedConv
			);
		} else {
			commandData = (CUtil.IntToString(CDadosCarregados.DbDriver.ODBC.ordinal())
				+ separator
				+ sdsn
				+ separator
				+ sCatalog
				+ separator
				+ sDriver
				+ separator
				+ CUtil.encode(sServerName, encryptionKey, true)
				+ separator
				+ compressionEnabledConv
				+ separator
				+ trustedConv
			);
		}
		// Send, receive and wrong-reply failures reset the connection and return 51, 52 and 53.
		// The reply must be command "12": exactly "OK" returns 0, "NOTOK" plus text returns 54
		// with the text in lastError, and any other text returns 55.
		boolean fResult = sendCommand("19", commandData, 1);
		if(fResult == false) {
			resetConnection();
			lastError = "Error sending ODBC connection request!";
			return 51;
		}
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			lastError = "Error receiving ODBC connection request answer or timeout occurred!";
			return 52;
		}
		if(lastCommand.equals("12") == false) {
			resetConnection();
			lastError = "Invalid answer received to ODBC connection request!";
			return 53;
		}
		String lastAnswer = CUtil.decodeUtf8(receiveBuffer, bufferLength);
		if(lastAnswer.equals("OK")) { // Conexão OK.
			return 0;
		} else if(CUtil.left(lastAnswer, 5).equals("NOTOK")) {
			resetConnection();
			lastError = CUtil.substringFrom(lastAnswer, 5);
			return 54;
		} else {
			resetConnection();
			return 55;
		}
	}
	
	//--------------------------------------------------------------------------
	void resetConnection() {
		// Stops the keep-alive thread before closing the sockets, so it is not left pinging a
		// closed stream; the connection is closed even if the wait times out.
		waitForIdle(); // Aguardar o thread manter o loop de Keep-Alive para encerrar.
		if((mode == 3) || (mode == 4)) {
			closeConnection();
		}
		sessionOpen = false;
	}
	
	/**
	 * Closes both streams and the active socket and nulls the socket fields; each step ignores its
	 * exceptions so the remaining steps still run. Always returns true, and does nothing when no
	 * socket is set.
	 */
	boolean closeConnection() {
		if((tcpSocket != null) || (bluetoothSocket != null)) {
			try {
				outputStream.close();
			} catch (Exception ex) {
			}
			try {
				inputStream.close();
			} catch (Exception ex) {
			}
			try {
				tcpSocket.shutdownInput();
			} catch (Exception ex) {
			}
			try {
				tcpSocket.shutdownOutput();
			} catch (Exception ex) {
			}
			if(tcpSocket != null) {
				try {
					tcpSocket.close();
				} catch (Exception ex) {
				}
				tcpSocket = null;
			}
			if(bluetoothSocket != null) {
				try {
					bluetoothSocket.close();
				} catch (Exception ex) {
				}
				bluetoothSocket = null;
			}
		}
		return true;
	}
	
	/**
	 * Sends one SQL statement and stores the whole result: the header line in lastResult and the
	 * rows in columnValues. Returns 0 on success, 1 for a server-side error with the reason in
	 * lastError, 2 when the injection check rejects the text, or an openSession code. Negative
	 * codes mean transport or protocol failures: -1 for a send that failed twice, -2 and -5 for
	 * receive failures, and -3, -4 and -6 for unexpected replies. The keep-alive thread is
	 * restarted on each return after a reply has been examined, but not after a reset.
	 */
	int executeQuery(String sql) {
		// Se o loop de keep-alive não parar, reabre a sessão.
		if(waitForIdle() == false) {
			resetConnection();
			StringHolder eResult = new StringHolder("");
			int nResult = openSession(eResult);
			if(nResult != 0) {
				return nResult;
			}
		}
		lastResult = "";
		lastError = "";
		currentRow = -1;
		rowCount = -1;
		endOfRows = true;
		// Prevenção de injeção de SQL.
		if(sql_injection_check == true) {
			// When the check is enabled, a ';' preceded by an even number of single quotes in the
			// remaining text is taken to lie outside a literal and is rejected. After each
			// accepted ';' the scan moves past the next quote and searches again. Example: "SELECT
			// 1; DROP" has no quote before its ';' and returns 2. "SELECT 'a;b'" has one quote
			// before its ';'; the scan then passes the closing quote, finds no further ';', and
			// the query is allowed.
			int nPos = sql.indexOf(';');
			String modified_sql = sql;
			while(nPos >= 0) {
				if((CUtil.countChar(CUtil.left(modified_sql, nPos), '\'') % 2) == 0) {
					lastError = "Unauthorized SQL Injection detected!";
					return 2;
				}
				modified_sql = CUtil.substringFrom(modified_sql, 1 + nPos);
				nPos = modified_sql.indexOf('\'');
				if(nPos >= 0) {
					modified_sql = CUtil.substringFrom(modified_sql, nPos + 1);
					nPos = modified_sql.indexOf(';');
				}
			}
		}
		// Enviar a consulta SQL
		boolean fResult = sendCommand("13", sql, 1);
		// A failed send is retried once on a freshly opened session; a second failure resets the
		// connection and returns -1.
		if(fResult == false) {
			resetConnection();
			StringHolder eResult = new StringHolder("");
			int nResult = openSession(eResult);
			if(nResult != 0) {
				return nResult;
			}
			fResult = sendCommand("13", sql, 1);
			if(fResult == false) {
				resetConnection();
				return -1;
			}
		}
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			return -2;
		}
		if(lastCommand.equals("15") == false) {
			// Recebeu uma resposta inválida!
			restartKeepAlive(); // Habilitar ping novamente se necessário.
			return -3;
		}
		String lastAnswer = CUtil.decodeUtf8(receiveBuffer, bufferLength);
		if(CUtil.left(lastAnswer, 5).equals("NOTOK")) {
			lastError = CUtil.substringFrom(lastAnswer, 5);
			restartKeepAlive(); // Habilitar ping novamente se necessário.
			return 1; // Erro durante a execução da consulta SQL. Veja a string lastError.
		}
		if(CUtil.left(lastAnswer, 2).equals("OK") == false) {
			// Recebeu uma resposta inválida!
			restartKeepAlive(); // Habilitar ping novamente se necessário.
			return -4;
		}
		// "OK" is followed by the row count; for example "OK3" gives rowCount 3 and a three-slot
		// columnValues, and endOfRows becomes false.
		rowCount = CUtil.StringToInt(CUtil.substringFrom(lastAnswer, 2));
		if(rowCount > 0) {
			endOfRows = false;
		}
		columnValues = new String[rowCount];
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			return -5;
		}
		int lineCounter = 0;
		int lineProcessing = 0;
		while(true) {
			// Está aguardando as colunas.
			if((lastCommand.equals("14") == false) && (lastCommand.equals("17") == false)) {
				// Recebeu uma resposta inválida!
				restartKeepAlive(); // Habilitar ping novamente se necessário.
				return -6;
			}
			if(lastCommand.equals("17")) { // Marcador EoQ (Fim da Consulta).
				// Consulta bem-sucedida
				moveFirstRow();
				restartKeepAlive(); // Enable receiving PING messages again
				return 0;
			}
			// Each "14" frame is one line: the first is the header kept in lastResult, the next
			// rowCount fill columnValues in order, and any further lines are read but discarded. A
			// "17" frame ends the result and positions on the first row.
			if(lineProcessing < rowCount + 1) {
				if(lineProcessing == 0) {
					// Guarde a linha de cabeçalho.
					lastResult = CUtil.decodeUtf8(receiveBuffer, bufferLength);
				} else {
					columnValues[lineProcessing - 1] = CUtil.decodeUtf8(receiveBuffer, bufferLength);
				}
			}
			lineCounter++;
			if(lineCounter > 500) {
				lineCounter = 0;
			}
			lineProcessing++;
			// Obtenha as próximas linhas
			fResult = receiveAnswer();
			if(fResult == false) {
				resetConnection();
				return -5;
			}
		}
	}
	
	/**
	 * Selects row 0 and returns true when rows exist; with a rowCount of 0 or less it sets
	 * currentRow to -1 and endOfRows to true and returns false.
	 */
	boolean moveFirstRow() {
		boolean fReady = false;
		if(rowCount <= 0) {
			currentRow = -1;
			endOfRows = true;
		} else {
			endOfRows = false;
			currentRow = 0;
			fReady = true;
		}
		return fReady;
	}
	
	/**
	 * Advances one row while currentRow < rowCount - 1. On the last row it returns false and sets
	 * endOfRows, but currentRow stays on that row, so getColumnValue still reads it. Example: with
	 * rowCount 2, a call from row 0 moves to row 1 and returns true, and the next call returns
	 * false.
	 */
	boolean moveNextRow() {
		boolean fReady = false;
		if(rowCount <= 0) {
			currentRow = -1;
			endOfRows = true;
		} else {
			if(currentRow < rowCount - 1) {
				currentRow++;
				endOfRows = false;
				fReady = true;
			} else {
				// No more rows available (returns false).
				endOfRows = true;
			}
		}
		return fReady;
	}
	
	/**
	 * True whenever currentRow is 0 or more, including after moveNextRow has reported the end.
	 */
	boolean hasCurrentRow() {
		boolean fReady = false;
		if(currentRow >= 0) {
			fReady = true;
		}
		return fReady;
	}
	
	boolean isEndOfRows() {
		return endOfRows;
	}
	
	int getRowCount() {
		return rowCount;
	}
	
	/**
	 * Returns field columnIndex of the current row, split on 0x05 by CUtil.getField, or "" when no
	 * row is selected.
	 */
	String getColumnValue(int columnIndex) {
		String columnValue = "";
		if(hasCurrentRow() == true) {
			columnValue = CUtil.getField(columnValues[currentRow], columnIndex, (char)0x05);
		}
		return columnValue;
	}
	
	/**
	 * Ends an open session: it stops the keep-alive thread, sends "16" and then "90" without
	 * waiting for replies, pauses 500 ms so the server can read them, and closes the connection.
	 * Returns 0 when done or when no session is open, and -1 or -2 (after a reset) when a send
	 * fails.
	 */
	int checkPendingReset() {
		if(sessionOpen == true) {
			waitForIdle(); // Wait for keep-alive thread to finish.
			boolean fResult = sendCommand("16", "", 1);
			if(fResult == false) {
				resetConnection();
				return -1;
			}
			fResult = sendCommand("90", "", 1);
			if(fResult == false) {
				resetConnection();
				return -2;
			}
			CUtil.sleepMillis(500);
			resetConnection();
		}
		return 0;
	}
	
	/**
	 * keepAliveRunning is set before the thread starts, so a waitForIdle called right after this
	 * returns waits for the thread instead of seeing it as stopped. The thread's priority is
	 * raised by one, and the IllegalArgumentException thrown when that passes the allowed maximum
	 * is ignored. Always returns true.
	 */
	boolean startKeepAlive() {
		keepAliveIdle = false;
		keepAliveRunning = true;
		final RemoteSessionClient client = this;
		Thread xThread = new Thread(new Runnable() {
			@Override
			public void run() {
				keepAliveLoop(client);
			}
		});
		xThread.start();
		try {
			xThread.setPriority(xThread.getPriority() + 1);
		} catch (IllegalArgumentException e) {
		}
		return true;
	}
	
	/**
	 * Runs on the keep-alive thread. It first waits in short steps, quitting at once if
	 * keepAliveIdle is set, then sends pings until one fails or it is asked to stop. A failed ping
	 * closes the connection and clears sessionOpen. keepAliveRunning is cleared on every exit,
	 * which is what waitForIdle polls for.
	 */
	void keepAliveLoop(RemoteSessionClient client) {
		for(int i = 0; i < 1000; i++) {
			if(client.keepAliveIdle == true) {
				client.keepAliveRunning = false;
				return;
			}
			// Each step sleeps timeoutSeconds / 4 ms in integer math; for 30 seconds that is 7 ms,
			// so the 1000 steps take about 7 s. Below 4 seconds the sleep is 0 ms and the phase
			// ends almost at once.
			CUtil.sleepMillis(1000 * client.timeoutSeconds / 4000);
		}
		boolean fBreak = false;
		while(true) {
			boolean fResult = client.sendPing();
			if(fResult == false) {
				client.closeConnection();
				client.sessionOpen = false;
				break;
			}
			// Wait in short steps so that the loop stops quickly when keepAliveIdle is set.
			for(int i = 0; i < 10; i++) {
				if(client.keepAliveIdle == true) {
					fBreak = true;
					break;
				}
				// Each of the ten steps sleeps timeoutSeconds * 25 ms, so with 30 seconds pings go
				// out every 7.5 s, and a stop request is noticed within 750 ms.
				CUtil.sleepMillis(1000 * client.timeoutSeconds / 40);
			}
			if(fBreak == true) {
				break;
			}
		}
		client.keepAliveRunning = false;
	}
	
	String getLastError() {
		return lastError;
	}
	
	/**
	 * Counts the columns in the header line as the number of 0x05 separators plus one, or 0 for an
	 * empty header. Example: "ID", 0x05, "NAME", 0x05, "PRICE" gives 3, and a header of just "ID"
	 * gives 1.
	 */
	int getRecordNumber() {
		int counter = 0;
		counter = CUtil.countChar(lastResult, (char)0x05);
		if((counter == 0) && (lastResult.equals("") == true)) {
			counter = 0;
		} else {
			counter++;
		}
		return counter;
	}
	
	//--------------------------------------------------------------------------
	boolean sessionOpen; // Informs if server-client session is open.
	volatile boolean keepAliveRunning;
	
	/**
	 * Allocates a 10000-byte receive buffer and the header buffers, and starts with no socket and
	 * with keepAliveRunning false, so waitForIdle returns after its first short sleep until a
	 * keep-alive thread is started.
	 */
	public RemoteSessionClient() {
		bufferSize = 10000;
		header2 = new byte[2];
		header13 = new byte[13];
		receiveBuffer = new byte[bufferSize];
		answerLengthBuffer = new byte[2];
		answerHeaderBuffer = new byte[10];
		keepAliveIdle = true;
		ioLock = new ReentrantLock();
		lastError = "";
		tcpSocket = null;
		bluetoothSocket = null;
		sessionOpen = false;
		keepAliveRunning = false;
		sql_injection_check = false;
		mode = 0;
	}

	/**
	 * Sends command "96" with no payload under ioLock; its replies stay in the stream until the
	 * next receiveAnswer, which skips them.
	 */
	boolean sendPing() {
		return sendCommand("96", "", 1); // Send PING
	}
	
	/**
	 * Reports sessionOpen, which only startSession sets to true and which failed sends, failed
	 * pings and resets clear.
	 */
	boolean isPendingReset() {
		return sessionOpen;
	}
	
	boolean restartKeepAlive() {
		return startKeepAlive();
	}
	
	/**
	 * Asks the keep-alive thread to stop and polls keepAliveRunning up to 4000 times, returning
	 * true as soon as it is false and false if it never becomes false.
	 */
	boolean waitForIdle() {
		keepAliveIdle = true;
		for(int i = 0; i < 4000; i++) {
			// Each sleep is the difference of two floored running totals, so after n steps the
			// pauses add up to exactly floor(n * timeoutSeconds / 3) ms despite integer rounding.
			// The whole wait is at most about 4000 * timeoutSeconds / 3 ms, 40 s for a 30-second
			// timeout.
			CUtil.sleepMillis((int)((i + 1) * 1000L * timeoutSeconds / 3000 - i * 1000L * timeoutSeconds / 3000));
			if(keepAliveRunning == false) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the field itself rather than a copy, so changes made by the caller are seen by
	 * getColumnValue.
	 */
	String[] getColumnValues() {
		return columnValues;
	}
	
	//--------------------------------------------------------------------------
	int startSessionSimple(int lMode, int lPort, String sHost, String sDatabase, int lTimeoutSeconds, int lRetryCount, int lDelayMs, String sSessionKey, boolean fCompressed, int lFlags, String sOptionText, int lOption1, int lOption2, String sOption3, int lCodePage, String sUserName, StringHolder eResult) {
		// Opens a plain connection with no identification, sends "DATETIME" with command "32",
		// expects reply "33" and returns the decoded reply in eResult. Codes: 1 for a bad mode, 2
		// when the connection cannot open (reason in lastError), and 4, 5 and 6 for send, receive
		// and wrong-reply failures. Once the connection is open, every path closes it before
		// returning.
		lastResult = "";
		lastError = "";
		mode = lMode;
		port = lPort;
		host = sHost;
		database = sDatabase;
		timeoutSeconds = lTimeoutSeconds;
		retryCount = lRetryCount;
		delayMs = lDelayMs;
		sessionKey = sSessionKey;
		compressed = fCompressed;
		clientVersion = "";
		codePage = lCodePage;
		userName = sUserName;
		password = "";
		// compressed is forced false after fCompressed is stored, so this exchange is never
		// encrypted, whatever the argument.
		compressed = false;
		lastTimeout = timeoutSeconds;
		flags = lFlags;
		optionText = sOptionText;
		option1 = lOption1;
		option2 = lOption2;
		option3 = sOption3;
		pageFlagA = '0';
		pageFlagB = '0';
		if(mode == 3) {
			if(openConnection(false) == false) {
				return 2;
			}
		} else if(mode == 4) {
			if(openConnection(true) == false) {
				return 2;
			}
		} else {
			return 1;
		}
		
		boolean fResult = sendCommand("32", "DATETIME", 0);
		if(fResult == false) {
			resetConnection();
			return 4;
		}
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			return 5;
		}
		if(lastCommand.equals("33") == false) {
			resetConnection();
			return 6;
		}
		eResult.value = CUtil.decodeUtf8(receiveBuffer, bufferLength);
		resetConnection();
		return 0;
	}
	
	int startSessionCrypt(int lMode, int lPort, String sHost, String sDatabase, int lTimeoutSeconds, int lRetryCount, int lDelayMs, String sSessionKey, boolean fCompressed, int lFlags, String sOptionText, int lOption1, int lOption2, String sOption3, int lCodePage, String sUserName, boolean fFlag, int serialId, String filename, StringHolder eResult) {
		// Identifies with client version "KC40" and a password derived from the device id. It then
		// sends command "20" carrying a flag of "1" or "0", serialId padded to ten characters, and
		// the file name, and expects "21". A reply starting with "0" is an error whose text goes
		// to eResult with -4. Codes 1 and those from identify come before any request, and -1, -2
		// and -3 are send, receive and wrong-reply failures.
		lastResult = "";
		lastError = "";
		mode = lMode;
		port = lPort;
		host = sHost;
		database = sDatabase;
		timeoutSeconds = lTimeoutSeconds;
		retryCount = lRetryCount;
		delayMs = lDelayMs;
		sessionKey = sSessionKey;
		compressed = fCompressed;
		clientVersion = "KC40";
		codePage = lCodePage;
		userName = sUserName;
		// Prefixing 14 zeros and keeping the rightmost 14 characters left-pads a short id with
		// zeros and keeps only the last 14 characters of a longer one; trim can only remove
		// trailing blanks here. Example: "A1B2C3" becomes "00000000A1B2C3".
		password = CUtil.getDeviceId("3.0.0");
		String data = "00000000000000"; // 14 caracteres
		data += password;
		data = data.trim();
		password = CUtil.right(data, 14);
		lastTimeout = timeoutSeconds;
		flags = lFlags;
		optionText = sOptionText;
		option1 = lOption1;
		option2 = lOption2;
		option3 = sOption3;
		pageFlagA = '0';
		pageFlagB = '0';
		int nResult = 0;
		if(mode == 3) {
			nResult = identify(retryCount, false);
		} else if(mode == 4) {
			nResult = identify(retryCount, true);
		} else {
			return 1;
		}
		if(nResult != 0) {
			return nResult;
		}
		
		String message;
		if(fFlag == true) {
			message = "1";
		} else {
			message = "0";
		}
		String temp = CUtil.padNumber(serialId, 10);
		message += temp;
		message += filename;
		boolean fResult = sendCommand("20", message, 1);
		if(fResult == false) {
			resetConnection();
			return -1;
		}
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			return -2;
		}
		while(true) {
			if(lastCommand.equals("96")) {
				// PONG
				fResult = receiveAnswer();
				if(fResult == false) {
					resetConnection();
					return -2;
				}
				continue;
			}
			if(lastCommand.equals("21") == false) {
				// Recebeu uma resposta inválida!
				resetConnection();
				return -3;
			}
			message = CUtil.decodeUtf8(receiveBuffer, bufferLength);
			if(CUtil.left(message, 1).equals("0")) {
				// Erro de comunicação.
				eResult.value = CUtil.substringFrom(message, 1);
				resetConnection();
				return -4;
			}
			if(fFlag == true) {
				// Retorna o conteúdo do arquivo!
				eResult.value = CUtil.substringFrom(message, 1);
			}
			break;
		}
		// "90" ends the session; its send result is not checked, and the 500 ms pause gives the
		// server time to read it before the socket closes.
		sendCommand("90", "", 1);
		CUtil.sleepMillis(500);
		resetConnection();
		return 0;
	}
	
	int startSessionWithCredentials(int lMode, int lPort, String sHost, String sDatabase, int lTimeoutSeconds, int lRetryCount, int lDelayMs, String sSessionKey, boolean fCompressed, int lFlags, String sOptionText, int lOption1, int lOption2, String sOption3, int lCodePage, String sUserName, String data1, String data2, String data3, String data4, StringHolder eResult) {
		// Identifies the same way as startSessionCrypt, then sends data1 to data4 joined by
		// backspace as command "28" and expects "29". The reply's first backspace field must be
		// "OK"; otherwise its second field goes to eResult and -4 is returned. On success eResult
		// is cleared and the session is ended with "90", a pause and a reset.
		lastResult = "";
		lastError = "";
		mode = lMode;
		port = lPort;
		host = sHost;
		database = sDatabase;
		timeoutSeconds = lTimeoutSeconds;
		retryCount = lRetryCount;
		delayMs = lDelayMs;
		sessionKey = sSessionKey;
		compressed = fCompressed;
		clientVersion = "KC40";
		codePage = lCodePage;
		userName = sUserName;
		password = CUtil.getDeviceId("3.0.0");
		String data = "00000000000000"; // 14 caracteres
		data += password;
		data = data.trim();
		password = CUtil.right(data, 14);
		lastTimeout = timeoutSeconds;
		flags = lFlags;
		optionText = sOptionText;
		option1 = lOption1;
		option2 = lOption2;
		option3 = sOption3;
		pageFlagA = '0';
		pageFlagB = '0';
		int nResult = 0;
		if(mode == 3) {
			nResult = identify(retryCount, false);
		} else if(mode == 4) {
			nResult = identify(retryCount, true);
		} else {
			return 1;
		}
		if(nResult != 0) {
			return nResult;
		}
		String separator = String.valueOf('\b');
		String message;
		message = data1 + separator + data2 + separator + data3 + separator + data4;
		boolean fResult = sendCommand("28", message, 1);
		if(fResult == false) {
			resetConnection();
			return -1;
		}
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			return -2;
		}
		while(true) {
			if(lastCommand.equals("96")) {
				// PONG
				fResult = receiveAnswer();
				if(fResult == false) {
					resetConnection();
					return -2;
				}
				continue;
			}
			if(lastCommand.equals("29") == false) {
				// Recebeu uma resposta inválida!
				resetConnection();
				return -3;
			}
			message = CUtil.decodeUtf8(receiveBuffer, bufferLength);
			if(CUtil.getField(message, 0, (char)0x08).equals("OK") == false) {
				// Erro de comunicação.
				eResult.value = CUtil.getField(message, 1, (char)0x08);
				resetConnection();
				return -4;
			}
			eResult.value = "";
			break;
		}
		sendCommand("90", "", 1);
		CUtil.sleepMillis(500);
		resetConnection();
		return 0;
	}
	
	int startSessionWithQuery(int lMode, int lPort, String sHost, String sDatabase, int lTimeoutSeconds, int lRetryCount, int lDelayMs, String sSessionKey, boolean fCompressed, int lFlags, String sOptionText, int lOption1, int lOption2, String sOption3, int lCodePage, String sUserName, String queryText, StringHolder eResult) {
		// Identifies the same way as startSessionCrypt, then sends queryText as command "24" and
		// expects "25". A reply starting with "0" returns -4 with the rest of the text in eResult;
		// any other reply clears eResult and returns 0 after ending the session with "90" and a
		// reset.
		lastResult = "";
		lastError = "";
		mode = lMode;
		port = lPort;
		host = sHost;
		database = sDatabase;
		timeoutSeconds = lTimeoutSeconds;
		retryCount = lRetryCount;
		delayMs = lDelayMs;
		sessionKey = sSessionKey;
		compressed = fCompressed;
		clientVersion = "KC40";
		codePage = lCodePage;
		userName = sUserName;
		password = CUtil.getDeviceId("3.0.0");
		String data = "00000000000000"; // 14 caracteres
		data += password;
		data = data.trim();
		password = CUtil.right(data, 14);
		lastTimeout = timeoutSeconds;
		flags = lFlags;
		optionText = sOptionText;
		option1 = lOption1;
		option2 = lOption2;
		option3 = sOption3;
		pageFlagA = '0';
		pageFlagB = '0';
		int nResult = 0;
		if(mode == 3) {
			nResult = identify(retryCount, false);
		} else if(mode == 4) {
			nResult = identify(retryCount, true);
		} else {
			return 1;
		}
		
		if(nResult != 0) {
			return nResult;
		}
		boolean fResult = sendCommand("24", queryText, 1);
		if(fResult == false) {
			resetConnection();
			return -1;
		}
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			return -2;
		}
		while(true) {
			if(lastCommand.equals("96")) {
				// PONG
				fResult = receiveAnswer();
				if(fResult == false) {
					resetConnection();
					return -2;
				}
				continue;
			}
			if(lastCommand.equals("25") == false) {
				// Recebeu uma resposta inválida!
				resetConnection();
				return -3;
			}
			data = CUtil.decodeUtf8(receiveBuffer, bufferLength);
			if(CUtil.left(data, 1).equals("0")) {
				// Erro de comunicação.
				eResult.value = CUtil.substringFrom(data, 1);
				resetConnection();
				return -4;
			}
			eResult.value = "";
			break;
		}
		sendCommand("90", "", 1);
		CUtil.sleepMillis(500);
		resetConnection();
		return 0;
	}
	
	int startSessionAlt(int lMode, int lPort, String sHost, String sDatabase, int lTimeoutSeconds, int lRetryCount, int lDelayMs, String sSessionKey, boolean fCompressed, int lFlags, String sOptionText, int lOption1, int lOption2, String sOption3, int lCodePage, String sUserName, String queryText, StringHolder eResult) {
		
		// Identifies with client version "9263" and the device-derived password, then sends
		// queryText as command "26" and expects "27". The reply text after its first character is
		// returned in eResult both on success and with the -4 error, which a reply starting with
		// "0" produces. The session is ended with "90", a pause and a reset.
		lastResult = "";
		lastError = "";
		mode = lMode;
		port = lPort;
		host = sHost;
		database = sDatabase;
		timeoutSeconds = lTimeoutSeconds;
		retryCount = lRetryCount;
		delayMs = lDelayMs;
		sessionKey = sSessionKey;
		compressed = fCompressed;
		clientVersion = "9263";
		codePage = lCodePage;
		userName = sUserName;
		password = CUtil.getDeviceId("3.0.0");
		String data = "00000000000000"; // 14 caracteres
		data += password;
		data = data.trim();
		password = CUtil.right(data, 14);
		lastTimeout = timeoutSeconds;
		flags = lFlags;
		optionText = sOptionText;
		option1 = lOption1;
		option2 = lOption2;
		option3 = sOption3;
		pageFlagA = '0';
		pageFlagB = '0';
		int nResult = 0;
		if(mode == 3) {
			nResult = identify(retryCount, false);
		} else if(mode == 4) {
			nResult = identify(retryCount, true);
		} else {
			return 1;
		}
		
		if(nResult != 0) {
			return nResult;
		}
		boolean fResult = sendCommand("26", queryText, 1);
		if(fResult == false) {
			resetConnection();
			return -1;
		}
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			return -2;
		}
		while(true) {
			if(lastCommand.equals("96")) {
				// PONG
				fResult = receiveAnswer();
				if(fResult == false) {
					resetConnection();
					return -2;
				}
				continue;
			}
			if(lastCommand.equals("27") == false) {
				// Recebeu uma resposta inválida!
				resetConnection();
				return -3;
			}
			data = CUtil.decodeUtf8(receiveBuffer, bufferLength);
			if(CUtil.left(data, 1).equals("0")) {
				// Erro de comunicação.
				eResult.value = CUtil.substringFrom(data, 1);
				resetConnection();
				return -4;
			}
			eResult.value = CUtil.substringFrom(data, 1);
			break;
		}
		sendCommand("90", "", 1);
		CUtil.sleepMillis(500);
		resetConnection();
		return 0;
	}
	
	/**
	 * Decides whether the stored session was opened with the given parameters. Mode, driver type,
	 * driver, server name, catalog and session key are always compared; OLEDB adds flag, server
	 * mode and both pointer values, and other types compare the DSN. lMode 1 then compares port,
	 * timing and option fields, lMode 2 adds the database, and any other mode compares port, host,
	 * timeout, retry, delay and option3 only. Strings are compared by calling equals on the stored
	 * fields, so those fields must be non-null.
	 */
	boolean sessionMatches(int lMode, int lPort, String sHost, String sDatabase, int lTimeoutSeconds, int lRetryCount, int lDelayMs, String sSessionKey, int lFlags, String sOptionText, int lOption1, int lOption2, String sOption3, CDadosCarregados.DbDriver lConnectionType, String sDsn, String sCatalog, String sDriver, String sServerName, int lFlagInt, String sServerMode, int lPointerInt, String sPointerString) {
		if(mode != lMode) {
			return false;
		}
		if(connectionType != lConnectionType) {
			return false;
		}
		if(driver.equals(sDriver) == false) {
			return false;
		}
		if(serverName.equals(sServerName) == false) {
			return false;
		}
		if(catalog.equals(sCatalog) == false) {
			return false;
		}
		if(lConnectionType == CDadosCarregados.DbDriver.OLEDB) {
			if(flagInt != lFlagInt) {
				return false;
			}
			if(serverMode.equals(sServerMode) == false) {
				return false;
			}
			if(pointerInt != lPointerInt) {
				return false;
			}
			if(pointerString.equals(sPointerString) == false) {
				return false;
			}
		} else {
			if(dsn.equals(sDsn) == false) {
				return false;
			}
		}
		if(sessionKey.equals(sSessionKey) == false) {
			return false;
		}
		// Verify connection parameters
		if(lMode == 1) {
			if(port != lPort) {
				return false;
			}
			if(timeoutSeconds != lTimeoutSeconds) {
				return false;
			}
			if(retryCount != lRetryCount) {
				return false;
			}
			if(delayMs != lDelayMs) {
				return false;
			}
			if(flags != lFlags) {
				return false;
			}
			if(optionText.equals(sOptionText) == false) {
				return false;
			}
			if(option1 != lOption1) {
				return false;
			}
			if(option2 != lOption2) {
				return false;
			}
			if(option3.equals(sOption3) == false) {
				return false;
			}
		} else if(lMode == 2) {
			if(port != lPort) {
				return false;
			}
			if(database.equals(sDatabase) == false) {
				return false;
			}
			if(timeoutSeconds != lTimeoutSeconds) {
				return false;
			}
			if(retryCount != lRetryCount) {
				return false;
			}
			if(delayMs != lDelayMs) {
				return false;
			}
			if(flags != lFlags) {
				return false;
			}
			if(optionText.equals(sOptionText) == false) {
				return false;
			}
			if(option1 != lOption1) {
				return false;
			}
			if(option2 != lOption2) {
				return false;
			}
			if(option3.equals(sOption3) == false) {
				return false;
			}
		} else {
			if(port != lPort) {
				return false;
			}
			if(host.equals(sHost) == false) {
				return false;
			}
			if(timeoutSeconds != lTimeoutSeconds) {
				return false;
			}
			if(retryCount != lRetryCount) {
				return false;
			}
			if(delayMs != lDelayMs) {
				return false;
			}
			if(option3.equals(sOption3) == false) {
				return false;
			}
		}
		// Session exists - parameters match!
		return true;
	}
	
	/**
	 * Replaces receiveBuffer with a new empty array when dataLength + 100 exceeds bufferSize,
	 * without keeping its old contents. Example: with bufferSize 10000, a dataLength of 9950 gives
	 * a 10050-byte buffer.
	 */
	void ensureBufferCapacity(int dataLength) {
		if(dataLength + 100 > bufferSize) {
			bufferSize = dataLength + 100;
			receiveBuffer = new byte[bufferSize];
		}
	}
	
	/**
	 * Stores the parameters and runs only identification: no ODBC connect and no keep-alive
	 * thread, and sessionOpen is left unchanged, so on success the socket stays open for the
	 * caller. On failure lastError is copied into eResult.
	 */
	int startSessionLegacy(int lMode, int lPort, String sHost, String sDatabase, int lTimeoutSeconds, int lRetryCount, int lDelayMs, String sSessionKey, boolean fCompressed, int lFlags, String sOptionText, int lOption1, int lOption2, String sOption3, String sClientVersion, int lCodePage, String sUserName, String sPassword, StringHolder eResult) {
		lastResult = "";
		lastError = "";
		mode = lMode;
		port = lPort;
		timeoutSeconds = lTimeoutSeconds;
		retryCount = lRetryCount;
		delayMs = lDelayMs;
		sessionKey = sSessionKey;
		compressed = fCompressed;
		clientVersion = sClientVersion;
		codePage = lCodePage;
		userName = sUserName;
		password = sPassword;
		lastTimeout = timeoutSeconds;
		flags = lFlags;
		optionText = sOptionText;
		option1 = lOption1;
		option2 = lOption2;
		option3 = sOption3;
		pageFlagA = '0';
		pageFlagB = '0';
		host = sHost;
		database = sDatabase;
		int nResult = 0;
		if(mode == 3) {
			nResult = identify(retryCount, false);
		} else if(mode == 4) {
			nResult = identify(retryCount, true);
		} else {
			return 1;
		}
		if(nResult != 0) {
			eResult.value = lastError;
			return nResult;
		}
		return 0;
	}
	
	//--------------------------------------------------------------------------
	int closeHdc() {
		// Sends the hdc close ("62" with operation "0") and then "90" without reading replies,
		// waits 500 ms and closes the connection. Returns -1 or -2 when a send fails.
		boolean fResult = sendCommand("62", "" + '0', 1); // Send HDC Close message
		if(fResult == false) {
			resetConnection();
			return -1;
		}
		fResult = sendCommand("90", "", 1); // EOC
		if(fResult == false) {
			resetConnection();
			return -2;
		}
		CUtil.sleepMillis(500);
		resetConnection();
		return 0;
	}
	
	//--------------------------------------------------------------------------
	int hdcStartDocument(String sDocumentName, StringHolder eResult) {
		// The drawing calls all send command "62", whose first backspace field selects the
		// operation ("1" starts a document named sDocumentName), and all expect reply "63". Here
		// success needs the whole reply to equal "OK"; otherwise the reply's second backspace
		// field goes to eResult and 54 is returned. Send and receive failures reset the connection
		// (51, 52), while a wrong reply command returns 53 with the connection left open. The
		// decoded reply is kept in lastError.
		boolean fResult = sendCommand("62", "1" + String.valueOf('\b') + sDocumentName, 1);
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error sending HDC connection request!";
			return 51;
		}
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error receiving HDC connection request answer or timeout occurred!";
			return 52;
		}
		if(lastCommand.equals("63") == false) {
			eResult.value = "Invalid answer received to HDC connection request!";
			return 53;
		}
		lastError = CUtil.decodeUtf8(receiveBuffer, bufferLength);
		if(lastError.equals("OK")) { // Conexão OK.
			return 0;
		}
		eResult.value = CUtil.getField(lastError, 1, (char)0x08);
		return 54;
	}
	
	int hdcFinishDocument(StringHolder eResult) {
		int nResult = 0;
		String separator = String.valueOf('\b');
		// Operation "2" ends the document. Success needs "OK" as the first backspace field of the
		// reply; otherwise the second field goes to eResult with 64. Codes 61 and 62 reset the
		// connection, and 63 marks a wrong reply command.
		boolean fResult = sendCommand("62", "2", 1);
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error sending HDC FinishDocument request!";
			return 61;
		}
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error receiving HDC FinishDocument request answer or timeout occurred!";
			return 62;
		}
		if(lastCommand.equals("63") == false) {
			eResult.value = "Invalid answer received to HDC FinishDocument request!";
			return 63;
		}
		lastError = CUtil.decodeUtf8(receiveBuffer, bufferLength);
		if(CUtil.getField(lastError, 0, (char)0x08).equals("OK")) {
			// OK.
		} else {
			eResult.value = CUtil.getField(lastError, 1, (char)0x08);
			return 64;
		}
		return nResult;
	}
	
	int hdcGetDeviceCaps(IntHolder cxPixelsCapacity, IntHolder cyPixelsCapacity, IntHolder horzPixelsPerCm, IntHolder vertPixelsPerCm, StringHolder eResult) {
		int nResult = 0;
		boolean fResult;
		String separator = String.valueOf('\b');
		// hdcGetDeviceCaps
		fResult = sendCommand("62", "3", 1);
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error sending HDC GetDeviceCaps request!";
			return 71;
		}
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error receiving HDC GetDeviceCaps request answer or timeout occurred!";
			return 72;
		}
		if(lastCommand.equals("63") == false) {
			eResult.value = "Invalid answer received to HDC GetDeviceCaps request!";
			return 73;
		}
		lastError = CUtil.decodeUtf8(receiveBuffer, bufferLength);
		if(CUtil.getField(lastError, 0, (char)0x08).equals("OK")) {
			// OK.
			cxPixelsCapacity.value = CUtil.StringToInt(CUtil.getField(lastError, 1, (char)0x08));
			cyPixelsCapacity.value = CUtil.StringToInt(CUtil.getField(lastError, 2, (char)0x08));
			horzPixelsPerCm.value = CUtil.StringToInt(CUtil.getField(lastError, 3, (char)0x08));
			vertPixelsPerCm.value = CUtil.StringToInt(CUtil.getField(lastError, 4, (char)0x08));
		} else {
			eResult.value = CUtil.getField(lastError, 1, (char)0x08);
			return 74;
		}
		return nResult;
	}
	
	int hdcNewPage(StringHolder eResult) {
		int nResult = 0;
		boolean fResult;
		String separator = String.valueOf('\b');
		// hdcNewPage
		fResult = sendCommand("62", "4", 1);
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error sending HDC NewPage request!";
			return 81;
		}
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error receiving HDC NewPage request answer or timeout occurred!";
			return 82;
		}
		if(lastCommand.equals("63") == false) {
			eResult.value = "Invalid answer received to HDC NewPage request!";
			return 83;
		}
		lastError = CUtil.decodeUtf8(receiveBuffer, bufferLength);
		if(CUtil.getField(lastError, 0, (char)0x08).equals("OK")) {
			// OK.
		} else {
			eResult.value = CUtil.getField(lastError, 1, (char)0x08);
			return 84;
		}
		return nResult;
	}
	
	int hdcSetFont(double cHeight, boolean fBold, boolean fItalic, boolean fUnderline, String sName, StringHolder eResult) {
		int nResult = 0;
		boolean fResult;
		String separator = String.valueOf('\b');
		// hdcSetFont
		fResult = sendCommand("62", "5" + separator + CUtil.DoubleToString(cHeight, 12, 3) + separator + CUtil.BoolToString(fBold) + separator + CUtil.BoolToString(fItalic) + separator + CUtil.BoolToString(fUnderline) + separator + sName, 1);
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error sending HDC SetFont request!";
			return 91;
		}
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error receiving HDC SetFont request answer or timeout occurred!";
			return 92;
		}
		if(lastCommand.equals("63") == false) {
			eResult.value = "Invalid answer received to HDC SetFont request!";
			return 93;
		}
		lastError = CUtil.decodeUtf8(receiveBuffer, bufferLength);
		if(CUtil.getField(lastError, 0, (char)0x08).equals("OK")) {
			// OK.
		} else {
			eResult.value = CUtil.getField(lastError, 1, (char)0x08);
			return 94;
		}
		return nResult;
	}
	
	int hdcSetFontName(String sName, StringHolder eResult) {
		int nResult = 0;
		boolean fResult;
		String separator = String.valueOf('\b');
		// hdcSetFontName
		fResult = sendCommand("62", "6" + separator + sName, 1);
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error sending HDC SetFont request!";
			return 101;
		}
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error receiving HDC SetFont request answer or timeout occurred!";
			return 102;
		}
		if(lastCommand.equals("63") == false) {
			eResult.value = "Invalid answer received to HDC SetFont request!";
			return 103;
		}
		lastError = CUtil.decodeUtf8(receiveBuffer, bufferLength);
		if(CUtil.getField(lastError, 0, (char)0x08).equals("OK")) {
			// OK.
		} else {
			eResult.value = CUtil.getField(lastError, 1, (char)0x08);
			return 104;
		}
		return nResult;
	}
	
	int hdcFrameRect(IntRect rc, StringHolder eResult) {
		int nResult = 0;
		boolean fResult;
		String separator = String.valueOf('\b');
		// hdcFrameRect
		fResult = sendCommand("62", "7" + separator + CUtil.IntToString(rc.getX()) + separator + CUtil.IntToString(rc.getY()) + separator + CUtil.IntToString(rc.getRight()) + separator + CUtil.IntToString(rc.getBottom()), 1);
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error sending HDC FramRect request!";
			return 101;
		}
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error receiving HDC FramRect request answer or timeout occurred!";
			return 102;
		}
		if(lastCommand.equals("63") == false) {
			eResult.value = "Invalid answer received to HDC FramRect request!";
			return 103;
		}
		lastError = CUtil.decodeUtf8(receiveBuffer, bufferLength);
		if(CUtil.getField(lastError, 0, (char)0x08).equals("OK")) {
			// OK.
		} else {
			eResult.value = CUtil.getField(lastError, 1, (char)0x08);
			return 104;
		}
		return nResult;
	}
	
	int hdcDrawEllipse(IntRect rc, StringHolder eResult) {
		int nResult = 0;
		boolean fResult;
		String separator = String.valueOf('\b');
		// hdcDrawEllipse
		fResult = sendCommand("62", "8" + separator + CUtil.IntToString(rc.getX()) + separator + CUtil.IntToString(rc.getY()) + separator + CUtil.IntToString(rc.getRight()) + separator + CUtil.IntToString(rc.getBottom()), 1);
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error sending HDC Ellipse request!";
			return 101;
		}
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error receiving HDC Ellipse request answer or timeout occurred!";
			return 102;
		}
		if(lastCommand.equals("63") == false) {
			eResult.value = "Invalid answer received to HDC Ellipse request!";
			return 103;
		}
		lastError = CUtil.decodeUtf8(receiveBuffer, bufferLength);
		if(CUtil.getField(lastError, 0, (char)0x08).equals("OK")) {
			// OK.
		} else {
			eResult.value = CUtil.getField(lastError, 1, (char)0x08);
			return 104;
		}
		return nResult;
	}
	
	int hdcDrawLine(int left, int top, int right, int bottom, int penWidth, StringHolder eResult) {
		int nResult = 0;
		boolean fResult;
		String separator = String.valueOf('\b');
		// hdcDrawLine
		fResult = sendCommand("62", "9" + separator + CUtil.IntToString(left) + separator + CUtil.IntToString(top) + separator + CUtil.IntToString(right) + separator + CUtil.IntToString(bottom) + separator + CUtil.IntToString(penWidth), 1);
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error sending HDC DrawLine request!";
			return 101;
		}
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error receiving HDC DrawLine request answer or timeout occurred!";
			return 102;
		}
		if(lastCommand.equals("63") == false) {
			eResult.value = "Invalid answer received to HDC DrawLine request!";
			return 103;
		}
		lastError = CUtil.decodeUtf8(receiveBuffer, bufferLength);
		if(CUtil.getField(lastError, 0, (char)0x08).equals("OK")) {
			// OK.
		} else {
			eResult.value = CUtil.getField(lastError, 1, (char)0x08);
			return 104;
		}
		return nResult;
	}
	
	int hdcGetTextHeight(String sText, int cxWidth, IntHolder textHeight, StringHolder eResult) {
		int nResult = 0;
		boolean fResult;
		String separator = String.valueOf('\b');
		// hdcGetTextHeight
		fResult = sendCommand("62", "10" + separator + sText + separator + CUtil.IntToString(cxWidth), 1);
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error sending HDC GetTextHeight request!";
			return 101;
		}
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error receiving HDC GetTextHeight request answer or timeout occurred!";
			return 102;
		}
		if(lastCommand.equals("63") == false) {
			eResult.value = "Invalid answer received to HDC GetTextHeight request!";
			return 103;
		}
		lastError = CUtil.decodeUtf8(receiveBuffer, bufferLength);
		if(CUtil.getField(lastError, 0, (char)0x08).equals("OK")) {
			// OK.
			textHeight.value = CUtil.StringToInt(CUtil.getField(lastError, 1, (char)0x08));
		} else {
			eResult.value = CUtil.getField(lastError, 1, (char)0x08);
			return 104;
		}
		return nResult;
	}
	
	int hdcGetTextWidth(String sText, int height, IntHolder outputWidth, StringHolder eResult) {
		int nResult = 0;
		boolean fResult;
		String separator = String.valueOf('\b');
		// hdcGetTextWidth
		fResult = sendCommand("62", "13" + separator + sText + separator + CUtil.IntToString(height), 1);
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error sending HDC GetTextWidth request!";
			return 101;
		}
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error receiving HDC GetTextWidth request answer or timeout occurred!";
			return 102;
		}
		if(lastCommand.equals("63") == false) {
			eResult.value = "Invalid answer received to HDC GetTextWidth request!";
			return 103;
		}
		lastError = CUtil.decodeUtf8(receiveBuffer, bufferLength);
		if(CUtil.getField(lastError, 0, (char)0x08).equals("OK")) {
			// OK.
			outputWidth.value = CUtil.StringToInt(CUtil.getField(lastError, 1, (char)0x08));
		} else {
			eResult.value = CUtil.getField(lastError, 1, (char)0x08);
			return 104;
		}
		return nResult;
	}
	
	int hdcDrawText(String sText, IntRect rc, long format, StringHolder eResult) {
		int nResult = 0;
		boolean fResult;
		String separator = String.valueOf('\b');
		// Operation "11" sends the text, the rectangle as x, y, right and bottom, and the format
		// value as a decimal number.
		fResult = sendCommand("62", "11" + separator + sText + separator + CUtil.IntToString(rc.getX()) + separator + CUtil.IntToString(rc.getY()) + separator + CUtil.IntToString(rc.getRight()) + separator + CUtil.IntToString(rc.getBottom()) + separator + CUtil.LongToString(format), 1);
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error sending HDC DrawText request!";
			return 101;
		}
		fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error receiving HDC DrawText request answer or timeout occurred!";
			return 102;
		}
		if(lastCommand.equals("63") == false) {
			eResult.value = "Invalid answer received to HDC DrawText request!";
			return 103;
		}
		lastError = CUtil.decodeUtf8(receiveBuffer, bufferLength);
		if(CUtil.getField(lastError, 0, (char)0x08).equals("OK")) {
			// OK.
		} else {
			eResult.value = CUtil.getField(lastError, 1, (char)0x08);
			return 104;
		}
		return nResult;
	}
	
	int hdcDrawImage(String sFileName, int rcLeft, int rcTop, int rcRight, int rcBottom, StringHolder eResult) {
		int nResult = -1;
		String separator = String.valueOf('\b');
		eResult.value = "";
		// Each attempt sends operation "12" with the file name, its length from CUtil.fileLength
		// and the rectangle, then streams the file with sendImageFile. A negative result repeats
		// the request, up to retryCount + 1 attempts, and a positive result is fatal (102). When
		// the attempts run out, or retryCount is negative so none is made, 103 is returned.
		for(int i = retryCount; i >= 0; i--) {
			boolean fResult = sendCommand("62", "12" + separator + sFileName + separator + CUtil.LongToString(CUtil.fileLength(sFileName)) + separator + CUtil.LongToString(rcLeft) + separator + CUtil.LongToString(rcTop) + separator + CUtil.LongToString(rcRight) + separator + CUtil.LongToString(rcBottom), 1);
			if(fResult == false) {
				resetConnection();
				eResult.value = "Error sending HDC DrawImage request!";
				return 101;
			}
			nResult = sendImageFile(sFileName, eResult);
			if(nResult < 0) { // Erro, reenviar
				continue;
			} else if(nResult > 0) { // Erro fatal
				resetConnection();
				eResult.value = "Error sending HDC DrawImage request!\r\n" + eResult.value;
				return 102;
			}
			break;
		}
		if(nResult != 0) {
			resetConnection();
			eResult.value = "Error sending HDC DrawImage request!\r\n" + eResult.value;
			return 103;
		}
		
		eResult.value = "";
		// After the upload the server answers with "63": 104 means no reply, 105 a wrong reply
		// command, and 106 a refusal with its reason in eResult.
		boolean fResult = receiveAnswer();
		if(fResult == false) {
			resetConnection();
			eResult.value = "Error receiving HDC DrawImage request answer or timeout occurred!";
			return 104;
		}
		if(lastCommand.equals("63") == false) {
			eResult.value = "Invalid answer received to HDC DrawImage request!";
			return 105;
		}
		lastError = CUtil.decodeUtf8(receiveBuffer, bufferLength);
		if(CUtil.getField(lastError, 0, (char)0x08).equals("OK")) {
			// Sucesso!
		} else {
			eResult.value = CUtil.getField(lastError, 1, (char)0x08);
			return 106;
		}
		return 0;
	}
	
	//--------------------------------------------------------------------------
	int sendImageFile(String sFileName, StringHolder eResult) {
		// Compresses the file to sFileName + ".LZM" with CUtil.compressFile, keeping the
		// keep-alive thread pinging while compression runs and stopping it before sending. The
		// compressed file goes out in 1000-byte "04" frames with delayMs * 10 ms between them,
		// followed by command "05" carrying the block count. Returns 0 for an "06" reply of "OK"
		// and -1 for any other "06" text, which makes hdcDrawImage retry; other failures return a
		// positive code, and most of them tell the server with a "97" message. The temporary file
		// is deleted before each return that follows its creation.
		int nResult = 211;
		boolean fResult;
		String temp1, temp2;
		byte[] buffer = new byte[1000];
		int nBlockCount;
		FileInputStream fis;
		int readByteLength;
		int totalBytesRead;
		
		// Inicie o thread de manutenção de atividade
		waitForIdle();
		startKeepAlive();
		// Compactar o arquivo
		eResult.value = CUtil.compressFile(2, sFileName, sFileName + ".LZM");
		if(eResult.value.equals("") == false) {
			waitForIdle(); // Pare o loop de manutenção.
			sendCommand("97", "Error compressing file! " + eResult.value, 1); // Avisa o servidor do erro; a resposta não é verificada.
			new File(sFileName + ".LZM").delete();
		} else {
			waitForIdle(); // Pare o loop de manutenção.
			CUtil.fileLength(sFileName + ".LZM");
			try {
				fis = new FileInputStream(sFileName + ".LZM");
			} catch(Exception ex) {
				eResult.value = "Error opening image file to send to server!\r\n" + ex.toString();
				new File(sFileName + ".LZM").delete();
				return 201;
			}
			try {
				readByteLength = fis.read(buffer, 0, 1000);
				nBlockCount = 0;
				totalBytesRead = 0;
				// Example: 2500 compressed bytes go out as blocks of 1000, 1000 and 500, and "05"
				// then carries the count "3".
				while(readByteLength > 0) {
					fResult = sendPacket("04", buffer, readByteLength, retryCount); // Envie o pacote para o servidor
					if(fResult == false) {
						sendCommand("97", "Error sending data to server!", 1);
						fis.close();
						eResult.value = "Error sending image file to server!";
						new File(sFileName + ".LZM").delete();
						return 204;
					}
					totalBytesRead += readByteLength;
					nBlockCount++;
					readByteLength = fis.read(buffer, 0, 1000);
					CUtil.sleepMillis(delayMs * 10);
				}
				fis.close();
			} catch(Exception ex) {
				eResult.value = "Error reading image file to send to server!\r\n" + ex.toString();
				try { fis.close(); } catch(Exception ex2) { }
				new File(sFileName + ".LZM").delete();
				return nResult;
			}
			// Certifique-se de excluir o arquivo compactado.
			new File(sFileName + ".LZM").delete();
			fResult = sendCommand("05", CUtil.IntToString(nBlockCount), 1);
			if(fResult == false) {
				sendCommand("97", "Error sending data to server!", 1);
				eResult.value = "Error sending image file to server!";
				return 205;
			}
			fResult = receiveAnswer();
			if(fResult == false) {
				sendCommand("97", "Error receiving answer from server!", 1);
				eResult.value = "Error sending image file to server!";
				return 206;
			}
			// "37" is the server's error reply; its text is appended to eResult before 207 is
			// returned.
			if(lastCommand.equals("37")) { // Erro
				eResult.value = "Error sending image file to server!\r\n" + CUtil.decodeUtf8(receiveBuffer, bufferLength);
				sendCommand("97", "Server replied with an error!", 1);
				return 207;
			}
			if(lastCommand.equals("06") == false) {
				sendCommand("97", "Error receiving confirmation from server!", 1);
				eResult.value = "Error sending image file to server!\r\nDidn't receive confirmation!";
				return 208;
			}
			temp1 = CUtil.decodeUtf8(receiveBuffer, bufferLength);
			temp2 = CUtil.left(temp1, bufferLength);
			if(temp2.equals("OK")) {
				return 0;
			} else {
				sendCommand("97", "Server replied with an error!", 1);
				eResult.value = "Error sending image file to server!";
				return -1; // Erro
			}
		}
		return nResult;
	}

}
