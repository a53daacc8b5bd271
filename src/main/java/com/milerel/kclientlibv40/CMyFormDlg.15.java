package com.milerel.kclientlibv40;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An Activity whose methods each run one script command against a reader held in a static field of
 * CDadosCarregados, so a reader connected from one form is the same one every form and every
 * static method sees. Each command ends the same way: a non-zero result is recorded with
 * setPrintCommand together with the reader's message, a fixed location string and comm.index, and
 * a zero result clears the error state with clearPrintCommand.
 */
public class CMyFormDlg extends Activity {

  static final String TOKEN_SEPARATOR = CDadosCarregados.startOfTextChar; // separator between the fields of a command
  static final String AUX_TEXT = CDadosCarregados.auxText;
  ScriptCommand[] commands;
  int[] indexTable;
  int[] valueTable;
  volatile int asyncStatus;
  volatile int asyncResult;
  volatile boolean dataReady = false;
  int currentIndex;
  int currentCount;
  boolean busy;
  int mode;
  FormState formState;
  CMyFormDlg thisForm;
  Runnable pendingRunnable;
  volatile TextOptions textOptions;
  int lastKeyCode;
  KeyEvent lastKeyEvent;
  Runnable[] runnables;
  public final FormBridge bridge;
  ProgressDialog progressDialog;
  ReentrantLock lock;
  Runnable delayedRunnable;
  boolean closing;
  String[] textValues;
  boolean[] flags;
  boolean paused;
  boolean initialized;
  int savedCount;
  FormEntry[] entries;
  volatile Intent resultIntent;
  boolean visible;
  /**
   * This Handler is passed to receiverHandler.waitForScan by readScannerText.
   */
  final Handler handy;
  boolean started;
  int[] extraValues;
  boolean resumed;
  BroadcastReceiver scanReceiver;
  boolean finishing;
  boolean waiting;
  boolean locked;
  boolean dirty;
  boolean active;

  //-------------
  void sendNumbers(ScriptCommand comm)
  // Send symbology numbers.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getFieldName(comm), TOKEN_SEPARATOR);
    fields.GetNextToken(); // first field is skipped
    String ints = CalculaExpressaoStr(fields.GetNextToken(), getVars(comm)); // "\r"-separated list of integers

    // compose array of numbers from the text list
    int numIndex = 0;
    // The array is sized to the most pieces the text can split into, which is one more than the
    // number of "\r" characters. Empty pieces are skipped, so numIndex can end lower than the
    // size. For example, "3\r\r7" gets three slots but stores only 3 and 7, leaving numIndex at 2.
    int numsNeeded = CUtil.countChar(ints, '\r') + 1;
    int[] nums = new int[numsNeeded];
    CMyToken lineTok = new CMyToken(ints, "\r");
    String line = "";
    // The size check keeps the loop from writing past the array even if the tokenizer yields more
    // pieces than were counted.
    while (lineTok.HasTokens() && numIndex < numsNeeded) {
      line = lineTok.GetNextToken();
      if (!line.equals("")) {
        nums[numIndex] = CUtil.StringToInt(line);
        numIndex++;
      }
    }

    // Only the first numIndex entries hold parsed numbers. Passing numIndex instead of nums.length
    // keeps the unused zero slots at the end out of the request.
    int result = CDadosCarregados.channelHandler.setSymbologies(nums, numIndex);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.channelHandler.errorMessage, "1.2226", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void collectValues(ScriptCommand comm)
  // Collect symbology numbers currently enabled.
  // Store text list of these, and also store the count.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getFieldName(comm), TOKEN_SEPARATOR);
    // The two target fields are used as names exactly as given. Only the separator field is
    // evaluated as an expression and then has its control-character escapes unescaped.
    String listOfNumbers = fields.GetNextToken();                              // (out) target for the collected numbers as a text list
    String countStored = fields.GetNextToken();                              // (out) target for the count of numbers
    String separator = CUtil.unescapeControlChars(CalculaExpressaoStr(fields.GetNextToken(), getVars(comm))); // separator between the numbers in the text list
    // The "\r" default is the same separator the send commands split on, so a list read with the
    // default can be handed back to them unchanged.
    if (separator.equals("")) { // allow separator to be empty; if so, use the default
      separator = "\r";
    }

    IntArrayHolder nums = new IntArrayHolder(null);
    IntHolder countEnabled = new IntHolder(0);
    int result = CDadosCarregados.channelHandler.readSymbologies(nums, countEnabled);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.channelHandler.errorMessage, "1.2227", comm.index);
    }
    else {
      // generate list of the non-zero numbers
      String symbols = "";
      int count = 0; // count of non-zero numbers
      // Zero entries are dropped and the separator goes only between kept numbers. With values {5,
      // 0, 9} and separator ",", the list is "5,9" and the stored count is 2, not
      // countEnabled.value.
      for (int i = 0; i < countEnabled.value; i++) {
        if (nums.values[i] != 0) {
          if (count > 0) {
            symbols += separator;
          }
          symbols += CUtil.intToString(nums.values[i]);
          count++;
        }
      }
      SetTarget(listOfNumbers, symbols, true, true , getVars(comm));
      // The count written here is the number of non-zero entries in the list, which can be smaller
      // than countEnabled.value.
      SetTarget(countStored, CUtil.intToString(count), true, false, getVars(comm));
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void connectScanner2(ScriptCommand comm)
  // Connect to a scanner.
  {
    // The handler is created only when none exists. A later connect reuses the existing one and
    // calls open on it again.
    if (null == CDadosCarregados.receiverHandler) {
      CDadosCarregados.receiverHandler = new ReceiverHandler();
    }
    // Only the result of open decides the outcome of the command; creating the handler cannot fail
    // here.
    int result = CDadosCarregados.receiverHandler.open(this);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.receiverHandler.errorMessage, "1.1998", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  static void disconnectScanner(ScriptCommand comm)
  // Disconnect the currently connected scanner.
  {
    // With no handler there is nothing to close, so the command fails with -912 and the static
    // field stays null.
    if (null == CDadosCarregados.receiverHandler) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), -912, "Scanner not connected!", "1.2000", comm.index);
    }
    else {
      // The handler is set to null whether close succeeds or fails, so the next connectScanner2
      // always starts from a new handler.
      int result = CDadosCarregados.receiverHandler.close();
      if (0 != result) {
        CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.receiverHandler.errorMessage, "1.2001", comm.index);
        CDadosCarregados.receiverHandler = null; // the reference is dropped even when closing failed
      }
      else {
        CDadosCarregados.receiverHandler = null;
        CDadosCarregados.clearPrintCommand(getErrorState(comm));
      }
    }
  }
  //-------------
  void setScannerParams(ScriptCommand comm)
  // Set the parameters of a connected scanner and enable it.
  {
    // Without a handler the command fails with -912 before any field is read, so tagName and
    // tagType are left as they were.
    if (null == CDadosCarregados.receiverHandler) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), -912, "Scanner not connected!", "1.2002", comm.index);
    }
    else {
      // Interpret the command fields
      CMyToken fields = new CMyToken(getFieldName(comm), TOKEN_SEPARATOR);
      // The two fields are stored literally, without expression evaluation, before the trigger is
      // enabled. They stay set even if enabling fails.
      CDadosCarregados.receiverHandler.tagName = fields.GetNextToken();
      CDadosCarregados.receiverHandler.tagType = fields.GetNextToken();

      // apply parameters
      int result = CDadosCarregados.receiverHandler.setTriggerEnabled(true);
      if (0 != result) {
        CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.receiverHandler.errorMessage, "1.2223", comm.index);
      }
      else {
        CDadosCarregados.clearPrintCommand(getErrorState(comm));
      }
    }
  }

  //-------------
  void stopScanning(ScriptCommand comm)
  // Disable a connected scanner.
  {
    // Without a handler the command fails with -912, and nothing else is attempted.
    if (null == CDadosCarregados.receiverHandler) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), -912, "Scanner not connected!", "1.2003", comm.index);
    }
    else {
      // apply parameters
      int result = CDadosCarregados.receiverHandler.setTriggerEnabled(false);
      if (0 != result) {
        CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.receiverHandler.errorMessage, "1.2224", comm.index);
      }
      else {
        CDadosCarregados.clearPrintCommand(getErrorState(comm));
      }
    }
  }

  //-------------
  void sendScannerData(ScriptCommand comm)
  // Set the symbology numbers for a connected scanner.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getFieldName(comm), TOKEN_SEPARATOR);
    fields.GetNextToken(); // first field is skipped
    String ints = CalculaExpressaoStr(fields.GetNextToken(), getVars(comm)); // "\r"-separated list of integers

    // compose array of numbers from the text list
    int numIndex = 0;
    int numsNeeded = CUtil.countChar(ints, '\r') + 1;
    int[] nums = new int[numsNeeded];
    CMyToken lineTok = new CMyToken(ints, "\r");
    String line = "";
    while (lineTok.HasTokens() && numIndex < numsNeeded) {
      line = lineTok.GetNextToken();
      if (!line.equals("")) {
        nums[numIndex] = CUtil.StringToInt(line);
        numIndex++;
      }
    }

    // The list is parsed by the same rules as in sendNumbers, and only the first numIndex entries
    // are meaningful.
    int result = CDadosCarregados.receiverHandler.setEnabledSymbols(nums, numIndex);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.receiverHandler.errorMessage, "1.2005", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void readScannerValues(ScriptCommand comm)
  // Get the symbology numbers enabled for a connected scanner.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getFieldName(comm), TOKEN_SEPARATOR);
    String listOfNumbers = fields.GetNextToken();                              // (out) target for the collected numbers as a text list
    String countReceived = fields.GetNextToken();                              // (out) target for the count of numbers
    String separator = CUtil.unescapeControlChars(CalculaExpressaoStr(fields.GetNextToken(), getVars(comm))); // separator between the numbers in the text list
    if (separator.equals("")) { // allow separator to be empty; if so, use the default
      separator = "\r";
    }

    IntArrayHolder nums = new IntArrayHolder(null);
    IntHolder countEnabled = new IntHolder(0);
    int result = CDadosCarregados.receiverHandler.getEnabledSymbols(nums, countEnabled);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.receiverHandler.errorMessage, "1.2006", comm.index);
    }
    else {
      // generate list of the non-zero numbers
      String symbols = "";
      int count = 0; // count of non-zero numbers
      // The list and count follow the same rules as in collectValues: zeros are dropped and the
      // count covers only the numbers kept.
      for (int i = 0; i < countEnabled.value; i++) {
        if (nums.values[i] != 0) {
          if (count > 0) {
            symbols += separator;
          }
          symbols += CUtil.intToString(nums.values[i]);
          count++;
        }
      }
      SetTarget(listOfNumbers, symbols, true, true , getVars(comm));
      SetTarget(countReceived, CUtil.intToString(count), true, false, getVars(comm));
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void readScannerText(ScriptCommand comm)
  // Read scanned data from a connected scanner.
  {
    // Without a handler the command fails with -912 before any field is evaluated, so neither
    // target is written.
    if (null == CDadosCarregados.receiverHandler) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), -912, "Scanner not connected!", "1.2004", comm.index);
    }
    else {
      // Interpret the command fields
      CMyToken fields = new CMyToken(getFieldName(comm), TOKEN_SEPARATOR);
      String receivedData = fields.GetNextToken();              // (out) target for the scanned data
      String symbologyNum = fields.GetNextToken();              // (out) target for the returned code
      int timeoutValue = CUtil.StringToInt(CalculaExpressaoNum(fields.GetNextToken(), getVars(comm)));     // zero means the default of 5000
      if (timeoutValue == 0) {
        timeoutValue = 5000;
      }
      String waitTemp = fields.GetNextToken();         // empty means true; otherwise true only if it evaluates to 1
      boolean waitForExit = true;
      if (waitTemp.length() > 0) {
        waitForExit = (CUtil.StringToInt(CalculaExpressaoNum(waitTemp, getVars(comm))) == 1);
      }

      // invoke the reading method
      StringHolder retstring = new StringHolder("");
      IntHolder resultcode = new IntHolder(0);
      // The two targets are written only when the wait returns zero. On a non-zero result both
      // keep whatever values they held before.
      int result = CDadosCarregados.receiverHandler.waitForScan(timeoutValue, waitForExit, retstring, resultcode, handy);
      if (0 != result) {
        CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.receiverHandler.errorMessage, "1.2225", comm.index);
      }
      else {
        // store the received data
        SetTarget(receivedData, retstring.value, true, true , getVars(comm));
        SetTarget(symbologyNum, CUtil.intToString(resultcode.value), true, false, getVars(comm));
        CDadosCarregados.clearPrintCommand(getErrorState(comm));
      }
    }
  }

  //-------------
  void connectNetworkReader(ScriptCommand comm)
  // Connect the reader, creating it first if needed.
  {
    // The reader is created only when none exists. No method here sets dataStore back to null, so
    // later connects reopen the same object.
    if (null == CDadosCarregados.dataStore) {
      CDadosCarregados.dataStore = new BarcodeScanner();
    }
    int result = CDadosCarregados.dataStore.open(this);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.dataStore.getLastError(), "1.1475", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  static void disconnectNetworkReader(ScriptCommand comm)
  // Disconnect the reader.
  {
    // This method is static and uses only the reader stored in CDadosCarregados, so it needs no
    // form instance.
    int result = CDadosCarregados.dataStore.close();
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.dataStore.getLastError(), "1.1478", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void configureNetworkReader(ScriptCommand comm)
  // Set the configuration of the connected reader and enable it.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getFieldName(comm), TOKEN_SEPARATOR);
    // The user name and password are passed exactly as written in the command, without expression
    // evaluation.
    String userName = fields.GetNextToken();
    String password = fields.GetNextToken();
    int result = CDadosCarregados.dataStore.configureScan(true, userName, password);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.dataStore.getLastError(), "1.1479", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void resetNetworkReader(ScriptCommand comm)
  // Disable the connected reader.
  {
    // Disabling passes false with empty credentials; only the enabling call in
    // configureNetworkReader carries a user name and password.
    int result = CDadosCarregados.dataStore.configureScan(false, "", "");
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.dataStore.getLastError(), "1.1480", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void sendNetworkNumbers(ScriptCommand comm)
  // Set the symbology numbers for the connected reader.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getFieldName(comm), TOKEN_SEPARATOR);
    fields.GetNextToken(); // first field is skipped
    String ints = CalculaExpressaoStr(fields.GetNextToken(), getVars(comm)); // "\r"-separated list of integers

    // compose array of numbers from the text list
    int numIndex = 0;
    int numsNeeded = CUtil.countChar(ints, '\r') + 1;
    int[] nums = new int[numsNeeded];
    CMyToken lineTok = new CMyToken(ints, "\r");
    String line = "";
    while (lineTok.HasTokens() && numIndex < numsNeeded) {
      line = lineTok.GetNextToken();
      if (!line.equals("")) {
        nums[numIndex] = CUtil.StringToInt(line);
        numIndex++;
      }
    }

    // The list is parsed by the same rules as in sendNumbers, and only the first numIndex entries
    // are meaningful.
    int result = CDadosCarregados.dataStore.setSymbologies(nums, numIndex);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.dataStore.getLastError(), "1.1482", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void readNetworkValues(ScriptCommand comm)
  // Collect symbology numbers currently enabled for the connected reader.
  // Store text list of these, and also store the count.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getFieldName(comm), TOKEN_SEPARATOR);
    String listOfNumbers = fields.GetNextToken();                              // (out) target for the collected numbers as a text list
    String countStored = fields.GetNextToken();                              // (out) target for the count of numbers
    String separator = CUtil.unescapeControlChars(CalculaExpressaoStr(fields.GetNextToken(), getVars(comm))); // separator between the numbers in the text list
    if (separator.equals("")) { // allow separator to be empty; if so, use the default
      separator = "\r";
    }

    IntArrayHolder nums = new IntArrayHolder(null);
    IntHolder countEnabled = new IntHolder(0);
    int result = CDadosCarregados.dataStore.readSymbologies(nums, countEnabled);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.dataStore.getLastError(), "1.1483", comm.index);
    }
    else {
      // generate list of the non-zero numbers
      String symbols = "";
      int count = 0; // count of non-zero numbers
      // The list and count follow the same rules as in collectValues: zeros are dropped and the
      // count covers only the numbers kept.
      for (int i = 0; i < countEnabled.value; i++) {
        if (nums.values[i] != 0) {
          if (count > 0) {
            symbols += separator;
          }
          symbols += CUtil.intToString(nums.values[i]);
          count++;
        }
      }
      SetTarget(listOfNumbers, symbols, true, true , getVars(comm));
      SetTarget(countStored, CUtil.intToString(count), true, false, getVars(comm));
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void readNetworkText(ScriptCommand comm)
  // Perform a scan via the connected reader and store the scanned data.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getFieldName(comm), TOKEN_SEPARATOR);
    String receivedData = fields.GetNextToken();         // (out) target for the scanned data
    String symbologyNum = fields.GetNextToken();         // (out) target for the returned code
    // No defaults are applied here. The evaluated timeout is passed to scan as it is, including
    // zero, and waitForExit is true only when the fourth field evaluates to 1.
    int timeoutValue = CUtil.StringToInt(CalculaExpressaoNum(fields.GetNextToken(), getVars(comm)));
    boolean waitForExit = (CUtil.StringToInt(CalculaExpressaoNum(fields.GetNextToken(), getVars(comm))) == 1);

    // invoke the reading method
    StringHolder retstring = new StringHolder("");
    IntHolder resultcode = new IntHolder(0);
    // The two targets are written only when scan returns zero. On a non-zero result both keep
    // whatever values they held before.
    int result = CDadosCarregados.dataStore.scan(timeoutValue, waitForExit, retstring, resultcode);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.dataStore.getLastError(), "1.1481", comm.index);
    }
    else {
      // store the received data
      SetTarget(receivedData, retstring.value, true, true , getVars(comm));
      SetTarget(symbologyNum, CUtil.intToString(resultcode.value), true, false, getVars(comm));
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void connectTcpReader(ScriptCommand comm)
  // Replace the current reader with a new one and connect it.
  {
    // close the current reader
    CDadosCarregados.deviceLink.close();

    // construct a new reader
    CDadosCarregados.deviceLink = new ScannerReceiver();
    // connect the reader
    int result = CDadosCarregados.deviceLink.open(this);
    // The old reader's close result is not checked, and the new reader replaces it in deviceLink
    // regardless. If open then fails, the new, unopened reader stays in deviceLink.
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.deviceLink.lastError, "1.2188", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  static void disconnectTcpReader(ScriptCommand comm)
  // Disconnect the reader.
  {
    // This method is static and uses only the reader stored in CDadosCarregados, so it needs no
    // form instance.
    int result = CDadosCarregados.deviceLink.close();
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.deviceLink.lastError, "1.2190", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void configureTcpReader(ScriptCommand comm)
  // Set the configuration of the currently connected reader and enable it.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getFieldName(comm), TOKEN_SEPARATOR);
    // The two fields are stored literally before the trigger is enabled, and they remain on the
    // reader even if setTriggerEnabled fails.
    CDadosCarregados.deviceLink.tagName = fields.GetNextToken();
    CDadosCarregados.deviceLink.tagType = fields.GetNextToken();
    int result = CDadosCarregados.deviceLink.setTriggerEnabled(true);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.deviceLink.lastError, "1.2192", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void resetTcpReader(ScriptCommand comm)
  // Disable the connected reader.
  {
    int result = CDadosCarregados.deviceLink.setTriggerEnabled(false);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.deviceLink.lastError, "1.2193", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void sendTcpNumbers(ScriptCommand comm)
  // Set the symbology numbers for the connected reader.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getFieldName(comm), TOKEN_SEPARATOR);
    fields.GetNextToken(); // first field is skipped
    String ints = CalculaExpressaoStr(fields.GetNextToken(), getVars(comm)); // "\r"-separated list of integers

    // compose array of numbers from the text list
    int numIndex = 0;
    int numsNeeded = CUtil.countChar(ints, '\r') + 1;
    int[] nums = new int[numsNeeded];
    CMyToken lineTok = new CMyToken(ints, "\r");
    String line = "";
    while (lineTok.HasTokens() && numIndex < numsNeeded) {
      line = lineTok.GetNextToken();
      if (!line.equals("")) {
        nums[numIndex] = CUtil.StringToInt(line);
        numIndex++;
      }
    }

    // The list is parsed by the same rules as in sendNumbers, and only the first numIndex entries
    // are meaningful.
    int result = CDadosCarregados.deviceLink.setEnabledSymbols(nums, numIndex);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.deviceLink.lastError, "1.2195", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void readTcpValues(ScriptCommand comm)
  // Collect symbology numbers currently enabled for the connected reader.
  // Store text list of these, and also store the count.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getFieldName(comm), TOKEN_SEPARATOR);
    String listOfNumbers = fields.GetNextToken();                              // (out) target for the collected numbers as a text list
    String countStored = fields.GetNextToken();                              // (out) target for the count of numbers
    String separator = CUtil.unescapeControlChars(CalculaExpressaoStr(fields.GetNextToken(), getVars(comm))); // separator between the numbers in the text list
    if (separator.equals("")) { // allow separator to be empty; if so, use the default
      separator = "\r";
    }

    IntArrayHolder nums = new IntArrayHolder(null);
    IntHolder countEnabled = new IntHolder(0);
    int result = CDadosCarregados.deviceLink.getEnabledSymbols(nums, countEnabled);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.deviceLink.lastError, "1.2196", comm.index);
    }
    else {
      // generate list of the non-zero numbers
      String symbols = "";
      int count = 0; // count of non-zero numbers
      // The list and count follow the same rules as in collectValues: zeros are dropped and the
      // count covers only the numbers kept.
      for (int i = 0; i < countEnabled.value; i++) {
        if (nums.values[i] != 0) {
          if (count > 0) {
            symbols += separator;
          }
          symbols += CUtil.intToString(nums.values[i]);
          count++;
        }
      }
      SetTarget(listOfNumbers, symbols, true, true , getVars(comm));
      SetTarget(countStored, CUtil.intToString(count), true, false, getVars(comm));
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void readTcpText(ScriptCommand comm)
  // Perform a scan via the connected reader and store the scanned data.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getFieldName(comm), TOKEN_SEPARATOR);
    String receivedData = fields.GetNextToken();         // (out) target for the scanned data
    String symbologyNum = fields.GetNextToken();         // (out) target for the returned code
    // As in readNetworkText, the timeout is passed on as evaluated, with no substitute for zero,
    // and waitForExit is true only when the field evaluates to 1.
    int timeoutValue = CUtil.StringToInt(CalculaExpressaoNum(fields.GetNextToken(), getVars(comm)));
    boolean waitForExit = (CUtil.StringToInt(CalculaExpressaoNum(fields.GetNextToken(), getVars(comm))) == 1);

    // invoke the reading method
    StringHolder retstring = new StringHolder("");
    IntHolder resultcode = new IntHolder(0);
    int result = CDadosCarregados.deviceLink.waitForScan(timeoutValue, waitForExit, retstring, resultcode);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.deviceLink.lastError, "1.2194", comm.index);
    }
    else {
      // store the received data
      SetTarget(receivedData, retstring.value, true, true , getVars(comm));
      SetTarget(symbologyNum, CUtil.intToString(resultcode.value), true, false, getVars(comm));
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void connectSerialReader(ScriptCommand comm)
  // Replace the current reader with a new one and connect it.
  {
    // disconnect the current reader
    CDadosCarregados.fileManager.disconnect();

    // construct a new reader
    CDadosCarregados.fileManager = new ScannerManager();
    // The old reader's disconnect result is not checked, and the new reader is kept in fileManager
    // whether or not connect succeeds.
    int result = CDadosCarregados.fileManager.connect(this);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.fileManager.errorMessage, "1.1909", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  static void disconnectSerialReader(ScriptCommand comm)
  // Disconnect the reader.
  {
    // This method is static and uses only the reader stored in CDadosCarregados, so it needs no
    // form instance.
    int result = CDadosCarregados.fileManager.disconnect();
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.fileManager.errorMessage, "1.1910", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void configureSerialReader(ScriptCommand comm)
  // Store the configuration to the reader and power it on.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getFieldName(comm), TOKEN_SEPARATOR);
    // The prefix and suffix are stored literally before the reader is powered on, and they remain
    // set even if powering on fails.
    CDadosCarregados.fileManager.prefix = fields.GetNextToken();
    CDadosCarregados.fileManager.suffix = fields.GetNextToken();

    // Power-on is the only step here that can fail; the stored prefix and suffix are not checked.
    int result = CDadosCarregados.fileManager.setScannerPower(true);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.fileManager.errorMessage, "1.1912", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void resetSerialReader(ScriptCommand comm)
  // Power off the connected reader.
  {
    int result = CDadosCarregados.fileManager.setScannerPower(false);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.fileManager.errorMessage, "1.1913", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void sendSerialNumbers(ScriptCommand comm)
  // Set the symbology numbers for the connected reader.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getFieldName(comm), TOKEN_SEPARATOR);
    fields.GetNextToken(); // first field is skipped
    String ints = CalculaExpressaoStr(fields.GetNextToken(), getVars(comm)); // "\r"-separated list of integers

    // compose array of numbers from the text list
    int numIndex = 0;
    int numsNeeded = CUtil.countChar(ints, '\r') + 1;
    int[] nums = new int[numsNeeded];
    CMyToken lineTok = new CMyToken(ints, "\r");
    String line = "";
    while (lineTok.HasTokens() && numIndex < numsNeeded) {
      line = lineTok.GetNextToken();
      if (!line.equals("")) {
        nums[numIndex] = CUtil.StringToInt(line);
        numIndex++;
      }
    }

    // The list is parsed by the same rules as in sendNumbers, and only the first numIndex entries
    // are meaningful.
    int result = CDadosCarregados.fileManager.setEnabledSymbologies(nums, numIndex);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.fileManager.errorMessage, "1.1915", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void readSerialValues(ScriptCommand comm)
  // Collect symbology numbers currently enabled for the connected reader.
  // Store text list of these, and also store the count.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getFieldName(comm), TOKEN_SEPARATOR);
    String listOfNumbers = fields.GetNextToken();                              // (out) target for the collected numbers as a text list
    String countStored = fields.GetNextToken();                              // (out) target for the count of numbers
    String separator = CUtil.unescapeControlChars(CalculaExpressaoStr(fields.GetNextToken(), getVars(comm))); // separator between the numbers in the text list
    if (separator.equals("")) { // allow separator to be empty; if so, use the default
      separator = "\r";
    }

    IntArrayHolder nums = new IntArrayHolder(null);
    IntHolder countEnabled = new IntHolder(0);
    int result = CDadosCarregados.fileManager.queryEnabledSymbologies(nums, countEnabled);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.fileManager.errorMessage, "1.1916", comm.index);
    }
    else {
      // generate list of the non-zero numbers
      String symbols = "";
      int count = 0; // count of non-zero numbers
      // The list and count follow the same rules as in collectValues: zeros are dropped and the
      // count covers only the numbers kept.
      for (int i = 0; i < countEnabled.value; i++) {
        if (nums.values[i] != 0) {
          if (count > 0) {
            symbols += separator;
          }
          symbols += CUtil.intToString(nums.values[i]);
          count++;
        }
      }
      SetTarget(listOfNumbers, symbols, true, true , getVars(comm));
      SetTarget(countStored, CUtil.intToString(count), true, false, getVars(comm));
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void readSerialText(ScriptCommand comm)
  // Perform a scan via the connected reader and store the scanned data.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getFieldName(comm), TOKEN_SEPARATOR);
    String receivedData = fields.GetNextToken();         // (out) target for the scanned data
    String symbologyNum = fields.GetNextToken();         // (out) target for the returned code
    // As in readNetworkText, the timeout is passed on as evaluated, with no substitute for zero,
    // and waitForExit is true only when the field evaluates to 1.
    int timeoutValue = CUtil.StringToInt(CalculaExpressaoNum(fields.GetNextToken(), getVars(comm)));
    boolean waitForExit = (CUtil.StringToInt(CalculaExpressaoNum(fields.GetNextToken(), getVars(comm))) == 1);

    // invoke the reading method
    StringHolder retstring = new StringHolder("");
    IntHolder resultcode = new IntHolder(0);
    int result = CDadosCarregados.fileManager.readScan(timeoutValue, waitForExit, retstring, resultcode);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.fileManager.errorMessage, "1.1914", comm.index);
    }
    else {
      // store the received data
      SetTarget(receivedData, retstring.value, true, true , getVars(comm));
      SetTarget(symbologyNum, CUtil.intToString(resultcode.value), true, false, getVars(comm));
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void connectUsbReader(ScriptCommand comm)
  // Replace the current reader with a new one and connect it.
  {
    // disconnect the current reader
    CDadosCarregados.configHolder.disconnect();

    // construct a new reader
    CDadosCarregados.configHolder = new NewlandScanner();
    // The old reader's disconnect result is not checked, and the new reader is kept in
    // configHolder whether or not connect succeeds.
    int result = CDadosCarregados.configHolder.connect(this);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.configHolder.errorMessage, "1.2223", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  static void disconnectUsbReader(ScriptCommand comm)
  // Disconnect the reader.
  {
    // This method is static and uses only the reader stored in CDadosCarregados, so it needs no
    // form instance.
    int result = CDadosCarregados.configHolder.disconnect();
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.configHolder.errorMessage, "1.2225", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void configureUsbReader(ScriptCommand comm)
  // Store the configuration to the reader and power it on.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getFieldName(comm), TOKEN_SEPARATOR);
    // The two names are stored literally before the reader is powered on, and they remain set even
    // if powering on fails.
    CDadosCarregados.configHolder.sourceName = fields.GetNextToken();
    CDadosCarregados.configHolder.targetName = fields.GetNextToken();

    // Power-on is the only step here that can fail; the stored names are not checked.
    int result = CDadosCarregados.configHolder.setScanPower(true);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.configHolder.errorMessage, "1.2227", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void resetUsbReader(ScriptCommand comm)
  // Power off the connected reader.
  {
    int result = CDadosCarregados.configHolder.setScanPower(false);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.configHolder.errorMessage, "1.2228", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

} // end of class CMyFormDlg
