/*
 * Runs script actions for a form: it reads INI settings into form targets, splits a data string
 * into fields by id and stores each field in the targets tied to that id, builds an output string
 * from fields, and opens, connects and closes numbered TCP, UDP or Bluetooth channels. Each method
 * splits getParameter(state) by argSeparator, splits lists inside it by itemSeparator and
 * fieldSeparator, evaluates the pieces against getVars(state) and writes results through
 * form.SetTarget. The socket methods share the static slot arrays in CDadosCarregados; portHandles
 * records each slot's mode (1 TCP, 2 UDP, 3 Bluetooth) so that closeSocket knows which array to
 * close. Errors are reported with setPrintCommand, and a successful socket call clears them with
 * clearPrintCommand.
 */
package com.milerel.kclientlibv40;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ActionExecutor
{
  /**
   * Arguments nest three levels deep: argSeparator splits the top-level arguments, itemSeparator
   * splits list items inside one argument, and fieldSeparator splits the fields inside one item.
   */
  final static String argSeparator   = CDadosCarregados.startOfTextChar;
  final static String itemSeparator  = CDadosCarregados.endOfTransmitChar;
  final static String fieldSeparator = CDadosCarregados.enquiryChar;

  /**
   * Receives every result of these actions through SetTarget.
   */
  CMyFormDlg form;
  ExpressionEvaluator helper;
  Handler handler;

  //*****************************************************************************

  boolean processSetTargets(StateSnapshot state)
  {
    boolean ret = true;
    CMyToken tok = new CMyToken(getParameter(state), argSeparator);
    // When get1 is true the arguments after the path are section, key, target and default. In the
    // list form the second argument holds one such four-field group per item.
    boolean get1 = getParameter(state).indexOf((char) 5) < 0; // char 5 marks a list of settings
    // The INI path is evaluated and normalized once, and both branches use it.
    String iniFile = CUtil.normalizePath(evaluateString(tok.GetNextToken(), getVars(state)));
    if (!get1)
    {
      String arraySpec = tok.GetNextToken();
      tok = new CMyToken(arraySpec, itemSeparator);
      while (tok.HasTokens())
      {
        String spec = tok.GetNextToken();
        // An empty item, such as one left by a trailing itemSeparator, ends the list early.
        if (spec.equals(""))
          break;
        CMyToken ntok = new CMyToken(spec, fieldSeparator);
        String section = evaluateString(ntok.GetNextToken(), getVars(state));
        String key = evaluateString(ntok.GetNextToken(), getVars(state));
        // The target name is passed to SetTarget as written, without evaluation; only section, key
        // and the default are evaluated.
        String dependencies = ntok.GetNextToken();
        String str2 = evaluateString(ntok.GetNextToken(), getVars(state));
        // Each item gets its own IniFile with the same path, so one lookup keeps no state for the
        // next.
        IniFile ini = new IniFile();
        ini.setFilePath(iniFile);
        // The fourth field goes to getValue in the same position as defValue in the single-setting
        // branch.
        String value = ini.getValue(section, key, str2);
        form.SetTarget(dependencies, value, true, true, getVars(state));
      }
    }
    else
    {
      String section = evaluateString(tok.GetNextToken(), getVars(state));
      String key = evaluateString(tok.GetNextToken(), getVars(state));
      String dependencies = tok.GetNextToken();
      String defValue = evaluateString(tok.GetNextToken(), getVars(state));
      IniFile ini = new IniFile();
      ini.setFilePath(iniFile);
      String value = ini.getValue(section, key, defValue);
      form.SetTarget(dependencies, value, true, true, getVars(state));
    }
    // ret is never changed, so this action always reports success.
    return ret;
  }

  //*****************************************************************************
  // returns false if the data holds an unknown field id

  boolean parseDataRecords(StateSnapshot state)
  {
    //guess the number of tokens
    int count = 1;
    // Counts itemSeparator occurrences in the whole parameter, starting the search at index 1, and
    // count is one more than that total. For example a parameter containing two separators gives
    // 3. That number sizes both arrays below.
    int pos = 0;
    while (true)
    {
      pos = getParameter(state).indexOf(itemSeparator, pos + 1);
      if (pos == -1)
        break;
      count++;
    }

    if (count == 0)
      return false;
    String[] dependencies = new String[count];
    String[] dataRecords = new String[count];
    int index = 0;
    // The parameter holds three arguments: the input data, the list of target/field-id pairs, and
    // the separator character code.
    CMyToken item = new CMyToken(getParameter(state), argSeparator);
    String inputList = item.GetNextToken();
    String dependency = item.GetNextToken();
    String separators = evaluateText(item.GetNextToken(), getVars(state));
    int nSep = CUtil.StringToInt(separators);
    char fsep = nSep < 1 || nSep > 255 ? '\u001d' : (char)nSep;
    FrameDecoder frameDecoder = new FrameDecoder(fsep);
    //parse each dependency condition
    item = new CMyToken(dependency, itemSeparator);
    while (item.HasTokens())
    {
      // Each item has the form target<fieldSeparator>fieldId. The part before the first
      // fieldSeparator goes into dataRecords and is the target that SetTarget writes, and the rest
      // goes into dependencies and is the id matched below.
      String str = item.GetNextToken();
      int sIndex = str.indexOf(fieldSeparator);
      dataRecords[index] = CUtil.left(str, sIndex);
      dependencies[index] = CUtil.substringFrom(str, sIndex + 1);
      // A field id that starts with a letter or other non-digit is treated as an expression and
      // replaced by its evaluated value.
      if (!Character.isDigit(dependencies[index].charAt(0))) //eval target name if needed
        dependencies[index] = evaluateString(dependencies[index], getVars(state));
      index++;
    }

    //parse each data field
    String data = "";
    // The prefix is checked on the raw text before evaluateString runs, so a prefix that only
    // appears after evaluation is kept. "C9]C1" strips 5 characters and "]C1" strips 3.
    if (CUtil.left(inputList, 5).equals("C9]C1"))
      data = CUtil.substringFrom(inputList, 5);
    else if (CUtil.left(inputList, 3).equals("]C1"))
      data = CUtil.substringFrom(inputList, 3);
    else
      data = inputList;
    data = evaluateString(data, getVars(state));

    BoolResult hasSep = new BoolResult(false);
    IntHolder tag = new IntHolder(0);
    IntHolder skip = new IntHolder(0);
    // Each pass consumes one field from the front of data, so the loop ends once the input is used
    // up.
    while (!data.equals(""))
    {
      // Leading separators are skipped. If only separators remain, data becomes empty and the
      // check below ends the loop.
      while (data.charAt(0) == fsep) // remove all separators
      {
        data = CUtil.substringFrom(data, 1);
        if (data.equals(""))
          break;
      }

      if (data.equals("")) // no trailing separators on input pipe
        break;

      int fflen = 1;
      int ffid = -1;

      // The format holders are reset on every pass so that one field's format cannot carry over to
      // the next.
      hasSep.value = false;
      skip.value = 0;
      tag.value = 0;

      // field ids are 2 to 4 characters long
      while (ffid == -1 && ++fflen <= 4)
        ffid = frameDecoder.findField(CUtil.left(data, fflen));
      // Returning here leaves every target already set by earlier passes in place.
      if (ffid == -1)
        return false; // invalid package

      String ffield = CUtil.left(data, fflen);
      data = CUtil.substringFrom(data, fflen);
      // getFieldFormat fills hasSep, tag and skip for this id. The branches below use skip as the
      // maximum length of a field that ends at a separator, and tag as the fixed length of a field
      // when hasSep is set.
      frameDecoder.getFieldFormat(ffid, hasSep, tag, skip);

      // One digit n gives the value length 2n+1. For example "3" takes the next 7 characters.
      // Targets match on the first two characters of their id.
      if (ffield.equals("23"))
      {
        String cnt = CUtil.left(data, 1);
        data = CUtil.substringFrom(data, 1);
        int n = CUtil.StringToInt(cnt);
        int off = (n * 2) + 1;
        String rec2 = CUtil.left(data, off);
        data = CUtil.substringFrom(data, off);
        for (int i=0; i<count; ++i)
        {
          if (CUtil.left(dependencies[i],2).equalsIgnoreCase(ffield))
          {
            form.SetTarget(dataRecords[i], rec2, true, true, getVars(state));
          }
        }
      }
      else if (ffield.compareToIgnoreCase("310") >= 0 && ffield.compareToIgnoreCase("369") <= 0)
      {
        String indicator = CUtil.left(data, 1);
        data = CUtil.substringFrom(data, 1);
        int decPlaces = CUtil.StringToInt(indicator);
        String rec2 = CUtil.left(data, 6 - decPlaces) + "." + CUtil.mid(data, 6 - decPlaces, decPlaces);
        data = CUtil.substringFrom(data, 6);
        for (int i=0; i<count; ++i)
        {
          if (CUtil.left(dependencies[i],3).equalsIgnoreCase(ffield))
          {
            form.SetTarget(dataRecords[i], rec2, true, true, getVars(state));
          }
        }
      }
      else if (ffield.compareToIgnoreCase("390") >= 0 && ffield.compareToIgnoreCase("393") <= 0)
      {
        String indicator = CUtil.left(data, 1);
        data = CUtil.substringFrom(data, 1);
        int decPlaces = CUtil.StringToInt(indicator);
        String rec2 = "";
        String rec3 = "";
        int found = data.indexOf(fsep);
        if (found != -1 && found <= skip.value) // no need to process next field if it is in the same record
        {
          rec2 = CUtil.left(data, found);
          rec3 = CUtil.substringFrom(data, found);
          if (rec3.indexOf(fsep) == 0)
            rec3 = CUtil.substringFrom(rec3, 1);
        }
        else
        {
          rec2 = CUtil.left(data, skip.value);
          rec3 = CUtil.substringFrom(data, skip.value);
        }
        String rec4 = CUtil.left(rec2, rec2.length() - decPlaces) + "." + CUtil.mid(rec2, rec2.length() - decPlaces, decPlaces);
        data = CUtil.substringFrom(rec3, 6);
        for (int i=0; i<count; ++i)
        {
          if (CUtil.left(dependencies[i],3).equalsIgnoreCase(ffield))
          {
            form.SetTarget(dataRecords[i], rec4, true, true, getVars(state));
          }
        }
      }
      else if (ffield.equalsIgnoreCase("703"))
      {
        String indicator = CUtil.left(data, 1);
        data = CUtil.substringFrom(data, 1);
        int found = data.indexOf(fsep);
        String rec2 = "";
        if (found != -1 && found <= skip.value) // no need to process next field if it is in the same record
        {
          rec2 = CUtil.left(data, found);
          data = CUtil.substringFrom(data, found);
          if (data.indexOf(fsep) == 0)
            data = CUtil.substringFrom(data, 1);
        }
        else
        {
          rec2 = CUtil.left(data, skip.value);
          data = CUtil.substringFrom(data, skip.value);
        }
        for (int i=0; i<count; ++i)
        {
          if (dependencies[i].equalsIgnoreCase(ffield + indicator))
          {
            form.SetTarget(dataRecords[i], rec2, true, true, getVars(state));
          }
          else if (dependencies[i].equalsIgnoreCase("703") || dependencies[i].equalsIgnoreCase("703y"))
          {
            form.SetTarget(dataRecords[i], rec2, true, true, getVars(state));
          }
        }
      }
      else if (!hasSep.value) // just read one record
      {
        String rec2 = "";
        int found = data.indexOf(fsep);
        if (found != -1 && found <= skip.value) // no need to process next field if it is in the same record
        {
          rec2 = CUtil.left(data, found);
          data = CUtil.substringFrom(data, found);
          if (data.indexOf(fsep) == 0)
            data = CUtil.substringFrom(data, 1);
        }
        else
        {
          rec2 = CUtil.left(data, skip.value);
          data = CUtil.substringFrom(data, skip.value);
        }
        for (int i=0; i<count; ++i)
        {
          if (dependencies[i].equalsIgnoreCase(ffield))
          {
            form.SetTarget(dataRecords[i], rec2, true, true, getVars(state));
          }
        }
      }
      else // just read one record
      {
        // When hasSep is set, the field is exactly tag characters long and no separator is
        // consumed after it.
        String rec2 = CUtil.left(data, tag.value);
        data = CUtil.substringFrom(data, tag.value);
        for (int i=0; i<count; ++i)
        {
          if (dependencies[i].equalsIgnoreCase(ffield))
          {
            form.SetTarget(dataRecords[i], rec2, true, true, getVars(state));
          }
        }
      }
    }
    // Reached only when every field in data was recognized.
    return true;
  }

  //*****************************************************************************

  void buildOutputString(StateSnapshot state)
  {
    // Takes the same three arguments as parseDataRecords, but each input item here is
    // fieldId<fieldSeparator>content<fieldSeparator>padLength. The content and the pad length are
    // evaluated.
    CMyToken item = new CMyToken(getParameter(state), argSeparator);
    String inputList = item.GetNextToken();
    String dependency = item.GetNextToken();
    String separators = evaluateText(item.GetNextToken(), getVars(state));
    int nSep = CUtil.StringToInt(separators);
    char fsep = nSep < 1 || nSep > 255 ? '\u001d' : (char)nSep;
    FrameDecoder frameDecoder = new FrameDecoder(fsep);
    CMyToken tok = new CMyToken(inputList, itemSeparator);
    BoolResult hasSep = new BoolResult(false);
    String outputStr = "";
    // Despite its name, first is true only when the previously written field had hasSep set. A
    // separator is then written before the next field. So with fields A (hasSep) and B the output
    // is "A<sep>B", otherwise "AB", and nothing is ever added after the last field.
    boolean first = false;
    while (tok.HasTokens())
    {
      String field = tok.GetNextToken();
      if (!field.equals(""))
      {
        String ffield  = CUtil.nthFieldString(field, 0, fieldSeparator);
        String content = CUtil.nthFieldString(field, 1, fieldSeparator);
        content = evaluateString(content, getVars(state));
        String plen    = CUtil.nthFieldString(field, 2, fieldSeparator);
        plen = evaluateText(plen, getVars(state));
        int pad = CUtil.StringToInt(plen);
        String rec = frameDecoder.encodeField(ffield, content, pad, hasSep);
        // A field whose encoding is empty is left out and does not change whether the next field
        // gets a separator.
        if (!rec.equals(""))
        {
          if (first)
            outputStr += fsep;
          outputStr += rec;
          first = hasSep.value;
        }
      }
    }
    // The result goes to the target named by the second argument even when no field produced
    // output.
    form.SetTarget(dependency, outputStr, true, true, getVars(state));
  }

  //*****************************************************************************

  void openSocket(StateSnapshot state)
  {
    // The arguments are the handle as SOCK(expr), the local port, the access mode, the timeout and
    // the name of the target that receives the client address.
    CMyToken tok = new CMyToken(getParameter(state), argSeparator);
    String strHandle = tok.GetNextToken();
    strHandle = CUtil.extractBetween("SOCK(", strHandle, ")");
    strHandle = evaluateText(strHandle, getVars(state));
    int handle = CUtil.StringToInt(strHandle);
    String strLocalPort = evaluateText(tok.GetNextToken(), getVars(state));
    int localPort = CUtil.StringToInt(strLocalPort);
    String strAccessMode = evaluateText(tok.GetNextToken(), getVars(state));
    int accessMode = CUtil.StringToInt(strAccessMode);
    String strTimeout = evaluateText(tok.GetNextToken(), getVars(state));
    int timeout = CUtil.StringToInt(strTimeout);
    String host = tok.GetNextToken();

    // Handles 1 to 10 map to array slots 0 to 9. Any other value returns with only the error set.
    if (handle < 1 || handle > 10)
    {
      CDadosCarregados.setPrintCommand(getErrorState(state), -701, "Invalid socket number!", "1.319", state.pos);
      return;
    }
    handle--; // use 0-based array
    // Any mode other than 2 is treated as TCP.
    if (accessMode != 2) // 1 = TCP, 2 = UDP
      accessMode = 1;
    // The mode is recorded before the socket is created, so a failed open still leaves the slot
    // marked with this mode and its socket entry null.
    CDadosCarregados.portHandles[handle] = accessMode;
    // In TCP mode the code listens on the local port, waits for one client, and keeps only that
    // accepted connection.
    if (accessMode == 1)
    {
      ServerSocket server = null;
      int millis;
      try
      {
        server = new ServerSocket(localPort);
        // The accept timeout is given in seconds and converted to milliseconds, so 30 becomes
        // 30000. A value of 0 makes accept wait without a limit.
        millis = timeout * 1000;
      }
      catch (Exception e1)
      {
        CDadosCarregados.tcpSockets[handle] = null;
        CDadosCarregados.setPrintCommand(getErrorState(state), -702, "Error creating/binding the socket!\r\n" + e1.getMessage(), "1.320", state.pos);
        return;
      }

      try
      {
        server.setSoTimeout(millis);
      }
      catch (Exception e1)
      {
        CDadosCarregados.tcpSockets[handle] = null;
        CDadosCarregados.setPrintCommand(getErrorState(state), -704, "Error configuring the socket accept timeouts!\r\n" + e1.getMessage(), "1.1646", state.pos);
        try
        {
          server.close();
        }
        catch (Exception e1b)
        {
        }
        return;
      }

      Socket socket = null;
      try
      {
        // Blocks the calling thread until a client connects or the accept timeout expires.
        socket = server.accept();
      }
      catch (Exception e2)
      {
        CDadosCarregados.tcpSockets[handle] = null;
        CDadosCarregados.setPrintCommand(getErrorState(state), -703, "Error accepting the client socket connection!\r\n" + e2.getMessage(), "1.326", state.pos);
        try
        {
          server.close();
        }
        catch (Exception e2b)
        {
        }
        return;
      }

      try
      {
        // The listener is closed once a client is accepted, so no further clients can connect on
        // this port. A failure to close is ignored.
        server.close();
      }
      catch (Exception e3)
      {
      }

      try
      {
        // Closing this socket will linger for up to 2 seconds so that unsent data can be
        // delivered.
        socket.setSoLinger(true, 2);
        socket.setSoTimeout(timeout);
      }
      catch (SocketException e3)
      {
        CDadosCarregados.tcpSockets[handle] = null;
        CDadosCarregados.setPrintCommand(getErrorState(state), -704, "Error configuring the socket timeouts!", "1.322", state.pos);
        return;
      }

      // The socket is stored only after all setup steps have succeeded.
      CDadosCarregados.tcpSockets[handle] = socket;

      InetSocketAddress remote = (InetSocketAddress)socket.getRemoteSocketAddress();
      // The client's numeric IP address is written to the target named by the fifth argument,
      // which is not evaluated.
      form.SetTarget(host, remote.getAddress().getHostAddress(), true, true, getVars(state));
    }
    else
    {
      // In UDP mode the socket is only bound to the local port and has no fixed peer.
      DatagramSocket socket = null;
      try
      {
        socket = new DatagramSocket(localPort);
      }
      catch (Exception e1)
      {
        CDadosCarregados.udpSockets[handle] = null;
        CDadosCarregados.setPrintCommand(getErrorState(state), -702, "Error creating/binding the socket!\r\n" + e1.getMessage(), "1.321", state.pos);
        return;
      }
      try
      {
        socket.setSoTimeout(timeout);
      }
      catch (SocketException e2)
      {
        // Closing here frees the bound port before the error is reported.
        socket.close();
        CDadosCarregados.udpSockets[handle] = null;
        CDadosCarregados.setPrintCommand(getErrorState(state), -704, "Error configuring the socket timeouts!", "1.1657", state.pos);
        return;
      }
      CDadosCarregados.udpSockets[handle] = socket;
    }
    // Reached only on success, because every failure path returns before this line.
    CDadosCarregados.clearPrintCommand(getErrorState(state));
  }

  //*****************************************************************************

  boolean connectSocket(StateSnapshot state)
  {
    boolean ret = true;
    // The arguments are the handle as SOCK(expr), the host (evaluated as a string), the remote
    // port, the mode and the timeout in seconds.
    CMyToken tok = new CMyToken(getParameter(state), argSeparator);
    String strHandle = tok.GetNextToken();
    strHandle = CUtil.extractBetween("SOCK(", strHandle, ")");
    strHandle = evaluateText(strHandle, getVars(state));
    int handle = CUtil.StringToInt(strHandle);
    String host = evaluateString(tok.GetNextToken(), getVars(state));
    String strPort = evaluateText(tok.GetNextToken(), getVars(state));
    int port = CUtil.StringToInt(strPort);
    String strAccessMode = evaluateText(tok.GetNextToken(), getVars(state));
    int accessMode = CUtil.StringToInt(strAccessMode);
    String strTimeout = evaluateText(tok.GetNextToken(), getVars(state));
    int timeout = CUtil.StringToInt(strTimeout);
    // Any mode other than 2 or 3 is treated as TCP.
    if (!(accessMode == 2 || accessMode == 3)) // 1 = TCP, 2 = UDP, 3 = Bluetooth
      accessMode = 1;
    if (handle < 1 || handle > 10)
    {
      CDadosCarregados.setPrintCommand(getErrorState(state), -701, "Invalid socket number!", "1.328", state.pos);
      ret = false;
    }
    else
    {
      handle--; // use 0 based array
      // The slot is reset before connecting. TCP and UDP entries are cleared, and an open
      // Bluetooth connection is closed first, so a failed connect leaves the slot empty with the
      // new mode recorded.
      CDadosCarregados.portHandles[handle] = accessMode;
      CDadosCarregados.tcpSockets[handle] = null;
      CDadosCarregados.udpSockets[handle] = null;
      if (CDadosCarregados.bluetoothConnections[handle] != null)
      {
        try
        {
          CDadosCarregados.bluetoothConnections[handle].close();
        }
        catch (Exception eb)
        {
        }
        CDadosCarregados.bluetoothConnections[handle] = null;
      }
      if (accessMode == 3)
      {
        // A null shared adapter means the device has no Bluetooth adapter to use.
        BluetoothAdapter bt = CDadosCarregados.bluetoothAdapter;
        if (bt == null)
        {
          CDadosCarregados.setPrintCommand(getErrorState(state), -702, "Error retrieving Bluetooth Adapter instance!", "1.1761", state.pos);
          return false;
        }
        if (!bt.isEnabled())
        {
          CDadosCarregados.setPrintCommand(getErrorState(state), -703, "Bluetooth Adapter is disabled!", "1.1762", state.pos);
          return false;
        }
        // Converts an address written with '-' or in lower case, such as "aa-bb-cc-dd-ee-ff", into
        // the upper-case, colon-separated form "AA:BB:CC:DD:EE:FF" that checkBluetoothAddress
        // accepts.
        String hostmac = host.replace('-', ':').toUpperCase().trim();
        if (!BluetoothAdapter.checkBluetoothAddress(hostmac))
        {
          CDadosCarregados.setPrintCommand(getErrorState(state), -703, "Invalid Bluetooth MAC address!", "1.1763", state.pos);
          return false;
        }
        BluetoothDevice btDevice = bt.getRemoteDevice(hostmac);
        if (btDevice == null)
        {
          CDadosCarregados.setPrintCommand(getErrorState(state), -703, "Error connecting to Bluetooth device!", "1.1764", state.pos);
          return false;
        }
        StringHolder err = new StringHolder("");
        // Uses the shared UUID. On failure err.value holds the reason, which is appended to the
        // error text.
        BluetoothSocket btSocket = CUtil.connectBluetoothSocket(bt, btDevice, CDadosCarregados.bluetoothUuid, err);
        if (btSocket == null)
        {
          CDadosCarregados.setPrintCommand(getErrorState(state), -703, "Error connecting to Bluetooth device!\r\n" + err.value, "1.1766", state.pos);
          return false;
        }
        else
        {
          CDadosCarregados.bluetoothConnections[handle] = btSocket;
        }
      }
      else
      {
        InetSocketAddress address = null;
        // TCP always resolves the remote address, UDP only when a host is given
        if (accessMode == 1 || !host.equals(""))
        {
          int octetValue = 0;
          boolean valid = true;
          byte[] rawIpAddress = new byte[4];

          // try to extract a valid ip address
          // field 1
          int pos = host.indexOf('.');
          if (pos > 0) {
            String octetStr = CUtil.left(host, pos);
            if (!octetStr.equals("") && CUtil.isDigits(octetStr, octetStr.length())) {
              octetValue = CUtil.StringToInt(octetStr);
              if (octetValue >= 0 && octetValue <= 255) {
                // Octets from 128 to 255 wrap to negative byte values, and getByAddress reads them
                // by their bit pattern.
                rawIpAddress[0] = (byte) octetValue;
              } else valid = false;
            } else valid = false;
          } else valid = false;
          // pos1 keeps the position of the previous dot, and each later octet is read between pos1
          // and the next dot.
          int pos1 = pos;

          // field 2
          pos = host.indexOf('.', pos1 + 1);
          if (pos > 0) {
            String octetStr = CUtil.mid(host, pos1 + 1, pos - pos1 - 1);
            if (!octetStr.equals("") && CUtil.isDigits(octetStr, octetStr.length())) {
              octetValue = CUtil.StringToInt(octetStr);
              if (octetValue >= 0 && octetValue <= 255) {
                rawIpAddress[1] = (byte) octetValue;
              } else valid = false;
            } else valid = false;
          } else valid = false;
          pos1 = pos;

          // field 3
          pos = host.indexOf('.', pos1 + 1);
          if (pos > 0) {
            String octetStr = CUtil.mid(host, pos1 + 1, pos - pos1 - 1);
            if (!octetStr.equals("") && CUtil.isDigits(octetStr, octetStr.length())) {
              octetValue = CUtil.StringToInt(octetStr);
              if (octetValue >= 0 && octetValue <= 255) {
                rawIpAddress[2] = (byte) octetValue;
              } else valid = false;
            } else valid = false;
          } else valid = false;
          // If the third dot is missing, pos is -1 and the last octet is read from index 0. valid
          // is already false in that case, so the result is not used.
          pos1 = pos + 1;

          String octetStr = CUtil.substringFrom(host, pos1);
          if (!octetStr.equals("") && CUtil.isDigits(octetStr, octetStr.length())) {
            octetValue = CUtil.StringToInt(octetStr);
            if (octetValue < 0 || octetValue > 255)
              valid = false;
            else
              rawIpAddress[3] = (byte)octetValue;
          } else valid = false;

          if (valid)
          {
            try {
              InetAddress ia = InetAddress.getByAddress(rawIpAddress);
              address = new InetSocketAddress(ia, port);
            }
            catch (UnknownHostException e1) {
              CDadosCarregados.setPrintCommand(getErrorState(state), -702, "Unable to connect to host!\r\n" + e1.getMessage(), "1.1647", state.pos);
              return false;
            }
          }
          else {
            try {
              InetAddress ia = InetAddress.getByName(host);
              address = new InetSocketAddress(ia, port);
            }
            catch (UnknownHostException e1) {
              CDadosCarregados.setPrintCommand(getErrorState(state),-702, "Unable to connect to host!\r\n" + e1.getMessage(), "1.1648", state.pos);
              return false;
            }
          }
        }
        if (accessMode == 1)
        {
          Socket tcpClient = new Socket();

          try
          {
            // The connect timeout is given in seconds and multiplied by 1000. A value of 0 or less
            // makes connect block without a limit.
            if (timeout > 0)
              tcpClient.connect(address, timeout * 1000);
            else
              tcpClient.connect(address);
          }
          catch(Exception e1)
          {
            CDadosCarregados.setPrintCommand(getErrorState(state),-703, "Error connecting the socket!\r\n" + e1.getMessage(), "1.333", state.pos);
            return false;
          }

          // Linger and the read timeout are set only when a positive timeout was given.
          if (timeout > 0)
          {
            try
            {
              tcpClient.setSoLinger(true, 2);
              tcpClient.setSoTimeout(timeout);
            }
            catch (SocketException e)
            {
              CDadosCarregados.setPrintCommand(getErrorState(state),-704, "Error configuring the socket!\r\n" + e.getMessage(), "1.334", state.pos);
              try
              {
                tcpClient.close();
              }
              catch (Exception e1)
              {
              }
              return false;
            }
          }

          CDadosCarregados.tcpSockets[handle] = tcpClient;
        }
        else
        {
          DatagramSocket udpClient = null;
          try
          {
            // The client is bound to a port the system picks, and connect below restricts it to
            // the resolved remote address.
            udpClient = new DatagramSocket();
          }
          catch (Exception e1)
          {
            CDadosCarregados.udpSockets[handle] = null;
            CDadosCarregados.setPrintCommand(getErrorState(state), -702, "Error creating/binding the socket!\r\n" + e1.getMessage(), "1.330", state.pos);
            return false;
          }

          try
          {
            udpClient.connect(address);
          }
          catch (Exception e2)
          {
            CDadosCarregados.setPrintCommand(getErrorState(state), -703, "Error connecting the socket!", "1.1651", state.pos);
            return false;
          }

          if (timeout > 0)
          {
            // The timeout in seconds is converted to milliseconds, so 5 becomes 5000.
            int ms = timeout * 1000;
            try
            {
              udpClient.setSoTimeout(ms);
            }
            catch (SocketException e)
            {
              CDadosCarregados.setPrintCommand(getErrorState(state),-704, "Error configuring the socket!", "1.1652", state.pos);
              udpClient.close();
              return false;
            }
          }
          CDadosCarregados.udpSockets[handle] = udpClient;
        }
      }
      // Reached only when the connection was set up; every failure above returns false with its
      // error still set.
      CDadosCarregados.clearPrintCommand(getErrorState(state));
    }
    return ret;
  }

  //*****************************************************************************

  boolean closeSocket(StateSnapshot state)
  {
    boolean ret = true;
    // The whole parameter is the handle written as SOCK(expr).
    String strHandle = getParameter(state);
    strHandle = CUtil.extractBetween("SOCK(", strHandle, ")");
    strHandle = evaluateText(strHandle, getVars(state));
    int handle = CUtil.StringToInt(strHandle);
    if (handle < 1 || handle > 10)
    {
      CDadosCarregados.setPrintCommand(getErrorState(state), -701, "Invalid socket number!", "1.335", state.pos);
      ret = false;
    }
    else
    {
      handle--; // use 0-based array
      // The mode stored by openSocket or connectSocket decides which slot array is closed.
      if (CDadosCarregados.portHandles[handle] == 1)
      {
        try
        {
          // Both directions are shut down before close, and failures in either shutdown are
          // ignored.
          CDadosCarregados.tcpSockets[handle].shutdownInput();
        }
        catch (Exception e)
        {
        }
        try
        {
          CDadosCarregados.tcpSockets[handle].shutdownOutput();
        }
        catch (Exception e)
        {
        }
        try
        {
          CDadosCarregados.tcpSockets[handle].close();
        }
        catch (Exception e1)
        {
          // A failed close still clears the slot, so the handle can be opened again.
          CDadosCarregados.setPrintCommand(getErrorState(state),-705, "Error closing the socket connection!", "1.336", state.pos);
          CDadosCarregados.tcpSockets[handle] = null;
          return false;
        }
        CDadosCarregados.tcpSockets[handle] = null;
      }
      else if (CDadosCarregados.portHandles[handle] == 2)
      {
        try
        {
          CDadosCarregados.udpSockets[handle].close();
        }
        catch (Exception e1)
        {
          CDadosCarregados.setPrintCommand(getErrorState(state),-705, "Error closing the socket connection!", "1.1653", state.pos);
          CDadosCarregados.udpSockets[handle] = null;
          return false;
        }
        CDadosCarregados.udpSockets[handle] = null;
      }
      else if (CDadosCarregados.portHandles[handle] == 3)
      {
        try
        {
          CDadosCarregados.bluetoothConnections[handle].close();
        }
        catch (Exception e1)
        {
          CDadosCarregados.setPrintCommand(getErrorState(state),-705, "Error closing Bluetooth port!\r\n" + e1.getMessage(), "1.1765", state.pos);
        }
        // The Bluetooth slot is cleared whether or not close succeeded.
        CDadosCarregados.bluetoothConnections[handle] = null;
      }
      CDadosCarregados.clearPrintCommand(getErrorState(state));
    }
    // ret is false only for a handle outside 1 to 10; the TCP and UDP close failures return false
    // directly.
    return ret;
  }

}
