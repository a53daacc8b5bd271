/*
 * Keeps one self-reconnecting link to a device over a serial port, a Bluetooth socket or a TCP
 * socket, and forwards the text it receives. An open method connects unless told to skip, stores
 * its settings and starts a background thread running readLoop. That thread pulls chunks through
 * readChunk and the matching transport reader, which reopens the link from the stored settings
 * whenever its handle is null. Received text is split by the delimiter and passed to deliverData
 * only while send has marked a request pending. close stops the thread through the volatile
 * stopRequested flag, closes every handle and waits for the thread.
 */
package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import android_serialport_api.SerialPort;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class DeviceConnection extends Object {

  public enum ConnectionType
    { UNDEFINED
    , SERIAL
    , BLUETOOTH
    , SOCKET
    }
    
  public DeviceConnection() { super(); }

  /**
   * Releases any open handle and stops the reader if the object is collected without an explicit
   * close.
   */
  @Override protected void finalize() throws Throwable {
    try { close(); }
    finally { super.finalize(); }
  }
  
  /**
   * Text of the most recent failure. It is overwritten by each failing call and is not cleared on
   * success.
   */
  public String lastError = "";
  
	/**
	 * Set by send and cleared by stopSending or close. It is read on the reader thread, hence
	 * volatile, and gates whether received text is delivered.
	 */
	volatile boolean requestPending = false;
	/**
	 * Becomes true once an open method has a reader thread. It stays true while the reader
	 * reconnects, and send and stopSending refuse with -912 while it is false.
	 */
	boolean connected = false;
  /**
   * Set by close to end readLoop and the transport loops. openSerial clears it on every call;
   * openBluetooth and openSocket clear it only when not running on the reader thread, so their
   * reconnect attempts inside the loop cannot undo a close.
   */
  volatile boolean stopRequested = false;
  /**
   * Id from the latest send, forwarded with every delivered message.
   */
  String requestId = "";
  /**
   * At most one reader per instance: the open methods create it only while this is null, and close
   * clears it after joining.
   */
  Thread readerThread = null;
  SerialPort serialPort = null;
  BluetoothSocket bluetoothSocket = null;
  Socket socket = null;
  /**
   * Terminator that splits the stream into messages. When empty, every chunk read is delivered as
   * it is.
   */
  String delimiter = "";
  /**
   * Picks the reader in readChunk. Each successful open sets it before the reader thread starts.
   */
  ConnectionType connectionType = ConnectionType.UNDEFINED;
  /**
   * These connection settings are kept so the reader thread can reopen the same link after it
   * drops or when connecting was skipped.
   */
  String host = "";
  int port = 0;
  String bluetoothAddress = "";
  String portName;
  int baudRate;
  int dataBits;
  int stopBits;
  String parityMode;
  boolean hardwareFlow;
  
  /**
   * Opens the device file through SerialPort at the given baud rate, retrying by recursion:
   * retryCount 3 allows three attempts, and 1 or less allows one. dataBits, stopBits, parityMode
   * and hardwareFlow are stored for reopening but not passed to SerialPort. With skipConnect true
   * no port is opened here, and readSerial opens it later on the reader thread. Returns 0, -602
   * when every attempt failed, or -915.
   */
  public int openSerial(
    String portName, 
    int baudRate, 
    int dataBits, 
    int stopBits, 
    String parityMode, 
    boolean hardwareFlow, 
    String delimiter, 
    boolean skipConnect,
    int retryCount
  ) {
    
    int resultCode = 0;
    
    stopRequested = false;

    if (!skipConnect) {
      try {
        serialPort = new SerialPort(new File(portName), baudRate, 0);
      } catch (Exception e) {
        // Each retry passes retryCount-1, so the chain ends once the count reaches 1 and the
        // innermost call reports the error.
        if (retryCount > 1) return openSerial(
          portName,
          baudRate, 
          dataBits, 
          stopBits, 
          parityMode, 
          hardwareFlow, 
          delimiter, 
          skipConnect,
          retryCount-1
        );
        else {
          lastError = "Error opening port "+portName+"!\r\n"+CUtil.describeException(e);
          resultCode = -602;
        }
      }
    }
    
    if (resultCode == 0) {
      // Settings are saved even when skipConnect left the port closed, because readSerial depends
      // on them to open it later.
      this.delimiter = delimiter;
      connectionType = ConnectionType.SERIAL;
      this.portName = portName;
      this.baudRate = baudRate;
      this.dataBits = dataBits;
      this.stopBits = stopBits;
      this.parityMode = parityMode;
      this.hardwareFlow = hardwareFlow;
  
      // When this runs from readSerial on the reader thread, the thread already exists, so no
      // second reader starts and connected simply stays true.
      if (readerThread == null) {
        readerThread = new Thread(new Runnable() {
          @Override public void run() { DeviceConnection.this.readLoop(); }
        });        
        if (readerThread != null) readerThread.start();
      }
      
      if (readerThread != null) connected = true;
      else {
        lastError = "Error creating scanner thread!";
        resultCode = -915;
      }
    }
    
    return resultCode;
    
  } // end openSerial
  
  /**
   * Normalizes the address, checks the adapter from CDadosCarregados and connects through
   * CUtil.connectBluetooth with CDadosCarregados.SPP_UUID. It retries recursively with the
   * normalized address when the device or the connection is missing. Returns -702 when there is no
   * adapter. Returns -703 for a disabled adapter, an invalid address, a failed connection or a
   * stop during connect. With skipConnect true, connecting is left to readBluetooth on the reader
   * thread.
   */
  public int openBluetooth(
    String bluetoothAddress,
    String delimiter,
    boolean skipConnect,
    int retryCount
  ) {
    
    int resultCode = 0;

    if (readerThread == null || Thread.currentThread() != readerThread)
      stopRequested = false;

    if (!skipConnect) {
      BluetoothDevice device;
      // For example "aa-bb-cc-dd-ee-ff " becomes "AA:BB:CC:DD:EE:FF", the upper-case colon form
      // that checkBluetoothAddress accepts.
      String address = bluetoothAddress.replace('-', ':').toUpperCase().trim();
      
      BluetoothAdapter adapter = 
        CDadosCarregados.bluetoothAdapter;
        
      if (adapter == null) {
        lastError = "Error retrieving Bluetooth Adapter instance!";
        resultCode = -702;
      }
      else if (!adapter.isEnabled()) {
        lastError = "Bluetooth Adapter is disabled!";
        resultCode = -703;
      }
      else if (!BluetoothAdapter.checkBluetoothAddress(address)) {
        lastError = "Invalid Bluetooth MAC address!";
        resultCode = -703;
      }
      else if ((device = adapter.getRemoteDevice(address)) == null) {
        if (retryCount > 1) 
          return openBluetooth(
            address, delimiter, skipConnect, retryCount-1
          );
        else {          
          lastError = "Error connecting to Bluetooth device!";
          resultCode = -703;
        }
      }
      else {
        // Receives the failure text from connectBluetooth so it can be appended to lastError.
        StringHolder message = new StringHolder("");
        
        BluetoothSocket btSocket = CUtil.connectBluetooth(
          adapter,
          device,
          CDadosCarregados.SPP_UUID, 
          message
        );
        
        if (btSocket == null) {
          if (retryCount > 1) 
            return openBluetooth(
              address, delimiter, skipConnect, retryCount-1
            );
          else {
            lastError = 
              "Error connecting to Bluetooth device!\r\n"
            + message.value;
            resultCode = -703;
          }
        }
        else if (stopRequested) {
          // close may run while the connect call blocks; if it did, the new socket is closed and
          // discarded so no link survives the close.
          try { btSocket.close(); } catch (Exception e) {;}
          return -703;
        }
        else {
          bluetoothSocket = btSocket;
          // a connected device is remembered by its normalized address
          bluetoothAddress = address;
        }
      }
    }
    
    // Reached after a successful connection or when skipConnect is true; in both cases the
    // settings are stored and the reader thread is ensured.
    if (resultCode == 0) {
      
      this.delimiter = delimiter;
      connectionType = ConnectionType.BLUETOOTH;
      this.bluetoothAddress = bluetoothAddress;
  
      if (readerThread == null) {
        readerThread = new Thread(new Runnable() {
          @Override public void run() { DeviceConnection.this.readLoop(); }
        });        
        if (readerThread != null) readerThread.start();
      }
      
      if (readerThread != null) connected = true;
      else {
        lastError = "Error creating scanner thread!";
        resultCode = -915;
      }
    }
    
    return resultCode;
    
  } // end openBluetooth
  
  /**
   * Resolves the host and opens a TCP socket. Returns -702 when the name cannot be resolved, -703
   * when connecting fails or a stop arrives meanwhile, or -915. With skipConnect true, connecting
   * is left to readSocket on the reader thread.
   */
  public int openSocket(
    String host, int port, String delimiter, boolean skipConnect
  ) {
    
    int resultCode = 0;
    
    if (readerThread == null || Thread.currentThread() != readerThread)
      stopRequested = false;
    
    if (!skipConnect) {
      
      InetSocketAddress socketAddress;
      byte[] addr = new byte[4];
      boolean isAddr = false;
      int from;
      int to;
      String w;
      
      // a dotted IPv4 literal is used as is, anything else is resolved by name
      if ((from = 0) < (to = host.indexOf('.'))
        && !(w = CUtil.left(host, to)).equals("")
        && CUtil.isDigits(w, w.length())
        && CUtil.StringToInt(w) >= 0
        && CUtil.StringToInt(w) <= 255
      ) {
        addr[0] = (byte)CUtil.StringToInt(w);
        if ((from = to+1) < (to = host.indexOf('.', from))
          && !(w = CUtil.mid(host, from, to-from)).equals("")
          && CUtil.isDigits(w, w.length())
          && CUtil.StringToInt(w) >= 0
          && CUtil.StringToInt(w) <= 255
        ) {
          addr[1] = (byte)CUtil.StringToInt(w);
          if ((from = to+1) < (to = host.indexOf('.', from))
            && !(w = CUtil.mid(host, from, to-from)).equals("")
            && CUtil.isDigits(w, w.length())
            && CUtil.StringToInt(w) >= 0
            && CUtil.StringToInt(w) <= 255
          ) {
            addr[2] = (byte)CUtil.StringToInt(w);
            // The last part has no following dot to search for, so it runs from after the third
            // dot to the end of the string.
            if (!(w = CUtil.substringFrom(host, to+1)).equals("")
              && CUtil.isDigits(w, w.length())
              && CUtil.StringToInt(w) >= 0
              && CUtil.StringToInt(w) <= 255
            ) {
              addr[3] = (byte)CUtil.StringToInt(w);
              isAddr = true;
            }
          }
        }
      }
      
      if (isAddr) try {
        socketAddress = new InetSocketAddress(
          InetAddress.getByAddress(addr), port
        );
      } catch (UnknownHostException e) {
        lastError = 
          "Unable to connect to host!\r\n"
        + e.getMessage();
        return -702;
      }
      else try {
        socketAddress = new InetSocketAddress(
          InetAddress.getByName(host), port
        );
      } catch (UnknownHostException e) {
        lastError = 
          "Unable to connect to host!\r\n"
        + e.getMessage();
        return -702;
      }
      
      Socket s = new Socket();
      // connect is called without a timeout, so it blocks until it succeeds or the system gives
      // up; close may run meanwhile, which the stopRequested check below handles.
      try { s.connect(socketAddress); }
      catch (Exception e) {
        lastError = 
          "Error connecting the socket!\r\n"
        + e.getMessage();
        return -703;
      }
      
      if (stopRequested) {
        try { s.close(); } catch (Exception e) {;}
        return -703;
      }
      socket = s;
        
    }
    
    if (resultCode == 0) {
  
      this.delimiter = delimiter;
      connectionType = ConnectionType.SOCKET;
      this.host = host;
      this.port = port;
      
      // From readSocket on the reader thread the thread already exists, so only the socket and
      // settings are refreshed.
      if (readerThread == null) {
        readerThread = new Thread(new Runnable() {
          @Override public void run() { DeviceConnection.this.readLoop(); }
        });        
        if (readerThread != null) readerThread.start();
      }
      
      if (readerThread != null) { 
        connected = true;
        resultCode = 0;  
      }
      else {
        lastError = "Error creating scanner thread!";
        resultCode = -915;
      }
      
    }
    
    return resultCode;
    
  } // end openSocket
  
  /**
   * Sets stopRequested first so the reader leaves its loops, then closes each handle, which also
   * ends a read blocked on it. It waits up to 6000 ms for the thread and clears the field even if
   * the thread is still running. Returns -705 if closing the TCP or Bluetooth socket threw,
   * otherwise 0. Serial close errors are ignored.
   */
  public int close() {
    
    stopRequested = true;
    
    int resultCode = 0;
    
    if (socket != null) {
      try { socket.shutdownInput(); } catch (Exception e) {;}
      try { socket.shutdownOutput(); } catch (Exception e) {;}
      try { 
        socket.close(); 
        resultCode = 0;
      } catch (Exception e) { resultCode = -705; }
      socket = null;
    }
    
    if (bluetoothSocket != null) {
      try { bluetoothSocket.close(); }
      catch (Exception e) { resultCode = -705; }
      bluetoothSocket = null;    
    }
    
    if (serialPort != null) { 
      try { serialPort.close(); } catch (Exception e) {;}
      serialPort = null;
    }
    
    if (readerThread != null) {
      try { readerThread.join(6000); }
      catch (Exception e) {;}
      readerThread = null;
    }
    
    // Afterwards send and stopSending fail with -912 until an open method succeeds again.
    connected = false;
    requestPending = false;
    
    return resultCode;
    
  } // end close
  
  /**
   * Transmits nothing: it records requestId and marks a request pending, so readLoop starts
   * delivering received messages until stopSending or close.
   */
  public int send(String requestId) {
    if (!connected) {
      lastError = "Not connected!";
      return -912;
    }
    else {
      this.requestId = requestId;
      requestPending = true;
      return 0;
    }
  }
  
  /**
   * While not pending, text is still read and split, but each message is dropped.
   */
  public int stopSending() {
    if (!connected) {
      lastError = "Not connected!";
      return -912;
    }
    else {
      requestPending = false;
      return 0;
    }
  }
    
  /**
   * Runs on the reader thread until stopRequested. s2 keeps leftover text between chunks so a
   * message split across reads is rejoined. With delimiter "\r\n", s2 = "12\r\n34" delivers "12"
   * and keeps "34" until its delimiter arrives. Messages leave s2 even when no request is pending,
   * so they are lost rather than queued.
   */
  void readLoop() {
    
    String s2 = "";
    String data;
    int p2;
    
    while (!stopRequested) {
      
      String x1 = readChunk();
      s2 += x1;
      
      // A chunk read while close was running is dropped, so nothing is delivered after a stop.
      if (stopRequested) break;
      
      if (!s2.equals("")) {

        if (delimiter.equals("")) {
          // Without a delimiter, each non-empty chunk, as grouped by the transport reader's
          // pauses, is one message.
          data = s2;
          s2 = "";
          if (requestPending) deliverData(data);
        }
        else while ((p2 = s2.indexOf(delimiter)) >= 0) {
          data = CUtil.left(s2, p2);
          // Skipping delimiter.length() removes the whole terminator, so multi-character
          // delimiters work.
          s2 = CUtil.substringFrom(s2, p2+delimiter.length());
          if (requestPending) deliverData(data);
        }
            
      }
    
    }

  } // end readLoop  
  
  /**
   * Runs on the reader thread and passes requestId and the message, with two empty strings, to
   * confirmAndSetTargets on CDadosCarregados.currentForm.
   */
  void deliverData(String s1) {
    CDadosCarregados.currentForm.confirmAndSetTargets(
      requestId, 
      s1, 
      "", 
      ""
    );
  }
  
  /**
   * Returns "" without reading when a stop is requested or the type is UNDEFINED. Otherwise the
   * transport reader returns one burst of data, or "" after a failure or idle wait.
   */
  String readChunk() {
    
    String x1 = "";
    
    if (stopRequested) {}
    else if (connectionType == ConnectionType.SERIAL) x1 = readSerial();
    else if (connectionType == ConnectionType.BLUETOOTH) 
      x1 = readBluetooth();
    else if (connectionType == ConnectionType.SOCKET) x1 = readSocket();
    
    return x1;

  } // end readChunk
  
  /**
   * If the port is null, it tries one open; if that fails, it sleeps 1000 ms and returns "", so
   * readLoop rechecks stopRequested before retrying. Otherwise it blocks on a 64-byte read and
   * keeps reading while bytes are available, returning all of them as one chunk. A read error or
   * end of stream closes the port and nulls it so the next call reopens it.
   */
  String readSerial() {
    
    StringBuilder sb = new StringBuilder("");

    if (serialPort == null) openSerial(
      portName, 
      baudRate, 
      dataBits, 
      stopBits, 
      parityMode, 
      hardwareFlow, 
      delimiter, 
      false, 
      1 
    );
    
    if (serialPort == null) CUtil.sleepMillis(1000);
    else {
      byte[] b1 = new byte[64];
      int n1;
      int n2;
      while (!stopRequested) {
        try { n2 = serialPort.getInputStream().read(b1, 0, 64); }
        catch (Exception e) {
          if (serialPort != null) {
            try { serialPort.close(); } catch (Exception e2) {;}
            serialPort = null;
          }
          break;
        }
        if (n2 < 0) {
          if (serialPort != null) {
            try { serialPort.close(); } catch (Exception e) {;}
            serialPort = null;
          }
          break;
        }
        else if (n2 > 0) {
          sb.append(CUtil.bytesToString(b1, n2));
          try {
            // Bytes arriving as 10 and, 50 ms later, 6 more are joined into one 16-byte chunk
            // because the 100 ms wait sees the second part. A gap longer than 100 ms ends the
            // chunk, and the rest comes in the next call.
            if ((n1 = serialPort.getInputStream().available()) <= 0) {
              CUtil.sleepMillis(100);
              n1 = serialPort.getInputStream().available();
            }
            n2 = n1 > 0 ? serialPort.getInputStream().read(b1, 0, 64) : n1;
          }
          catch (Exception e) {
            if (serialPort != null) {
              try { serialPort.close(); } catch (Exception e2) {;}
              serialPort = null;
            }
            break;
          }
          while (n2 > 0) {
            sb.append(CUtil.bytesToString(b1, n2));
            try {
              if ((n2 = serialPort.getInputStream().available()) <= 0) {
                CUtil.sleepMillis(100);
                n2 = serialPort.getInputStream().available();
              }
              if (n2 > 0) {
                n2 = serialPort.getInputStream().read(b1, 0, 64);
              }
            }
            catch (Exception e) {
              if (serialPort != null) {
                try { serialPort.close(); } catch (Exception e2) {;}
                serialPort = null;
              }
              n2 = -1;
            }
          }
          // The outer loop repeats only when a read returned 0 bytes; any data ends the call after
          // draining.
          break;
        }
      }
    }
    
    return sb.toString();
    
  } // end readSerial
  
  /**
   * Follows the same pattern as readSerial on the Bluetooth socket's input stream. Reopening goes
   * through openBluetooth with a single attempt, which on the reader thread leaves stopRequested
   * untouched.
   */
  String readBluetooth() {
    
    StringBuilder sb = new StringBuilder("");
    
    if (bluetoothSocket == null) openBluetooth(
      bluetoothAddress, delimiter, false, 1
    );
    
    if (bluetoothSocket == null)
      CUtil.sleepMillis(1000);
    else {
      byte[] b1 = new byte[64];
      int n1;
      int n2;
      while (!stopRequested) {
        try { n2 = bluetoothSocket.getInputStream().read(b1, 0, 64); }
        catch (Exception e) {
          if (bluetoothSocket != null) {
            try { bluetoothSocket.close(); } catch (Exception e2) {;}
            bluetoothSocket = null;
          }
          break;
        }
        if (n2 < 0) {
          if (bluetoothSocket != null) {
            try { bluetoothSocket.close(); } catch (Exception e) {;}
            bluetoothSocket = null;
          }
          break;
        }
        else if (n2 > 0) {
          sb.append(CUtil.bytesToString(b1, n2));
          try {
            if ((n1 = bluetoothSocket.getInputStream().available()) <= 0) {
              CUtil.sleepMillis(100);
              n1 = bluetoothSocket.getInputStream().available();
            }
            n2 = n1 > 0 ? bluetoothSocket.getInputStream().read(b1, 0, 64) : n1;
          }
          catch (Exception e) {
            if (bluetoothSocket != null) {
              try { bluetoothSocket.close(); } catch (Exception e2) {;}
              bluetoothSocket = null;
            }
            break;
          }
          while (n2 > 0) {
            sb.append(CUtil.bytesToString(b1, n2));
            try {
              if ((n2 = bluetoothSocket.getInputStream().available()) <= 0) {
                CUtil.sleepMillis(100);
                n2 = bluetoothSocket.getInputStream().available();
              }
              if (n2 > 0) {
                n2 = bluetoothSocket.getInputStream().read(b1, 0, 64);
              }
            }
            catch (Exception e) {
              if (bluetoothSocket != null) {
                try { bluetoothSocket.close(); } catch (Exception e2) {;}
                bluetoothSocket = null;
              }
              n2 = -1;
            }
          }
          break;
        }
      }
    }
    
    return sb.toString();
    
  } // end readBluetooth
  
  /**
   * Uses socket read timeouts instead of available(). The first read waits up to 3000 ms, and a
   * timeout counts as 0 bytes, so the loop rechecks stopRequested at least every 3 s. After data
   * arrives, the timeout drops to 100 ms and reading continues until 100 ms pass with nothing, so
   * a burst forms one chunk. A failure or end of stream shuts down and closes the socket, and the
   * next call reopens it via openSocket.
   */
  String readSocket() {
    
    StringBuilder sb = new StringBuilder("");
    
    if (socket == null) openSocket(host, port, delimiter, false);
    
    if (socket == null) 
      CUtil.sleepMillis(1000);
    else {
      byte[] b1 = new byte[64];
      int n2 = 1;
      while (!stopRequested) {

        try { 
          // The timeout is set again on every pass because a previous burst left it at 100 ms.
          socket.setSoTimeout(3000); 
          n2 = socket.getInputStream().read(b1, 0, 64); 
        }
        catch (SocketTimeoutException e) { n2 = 0; }
        catch (Exception e) {
          if (socket != null) {
            try { socket.shutdownInput(); } catch (Exception e2) {;}
            try { socket.shutdownOutput(); } catch (Exception e2) {;}
            try { socket.close(); } catch (Exception e2) {;}
            socket = null;
          }
          return "";
        }
        
        if (n2 < 0) if (socket != null) {
          try { socket.shutdownInput(); } catch (Exception e) {;}
          try { socket.shutdownOutput(); } catch (Exception e) {;}
          try { socket.close(); } catch (Exception e) {;}
          socket = null;
          return "";
        }
        
        if (n2 > 0) {
          
          sb.append(CUtil.bytesToString(b1, n2));
          
          try { 
            socket.setSoTimeout(100); 
            n2 = socket.getInputStream().read(b1, 0, 64); 
          }
          catch (SocketTimeoutException e) { n2 = 0; }
          catch (Exception e) {
            if (socket != null) {
              try { socket.shutdownInput(); } catch (Exception e2) {;}
              try { socket.shutdownOutput(); } catch (Exception e2) {;}
              try { socket.close(); } catch (Exception e2) {;}
              socket = null;
            }
            return sb.toString();
          }
          
          // These reads keep the 100 ms timeout set above, so a pause of that length ends the
          // chunk.
          while (n2 > 0) {
            sb.append(CUtil.bytesToString(b1, n2));
            try { n2 = socket.getInputStream().read(b1, 0, 64); }
            catch (SocketTimeoutException e) { n2 = 0; }
            catch (Exception e) {
              if (socket != null) {
                try { socket.shutdownInput(); } catch (Exception e2) {;}
                try { socket.shutdownOutput(); } catch (Exception e2) {;}
                try { socket.close(); } catch (Exception e2) {;}
                socket = null;
              }
              return sb.toString();
            }
          }
          
          break;

        }
        
      }
    }
    
    return sb.toString();
    
  } // end readSocket
  
} // end class DeviceConnection
