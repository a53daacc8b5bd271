package com.milerel.kclientlibv40;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CUtil {

  public static void showMessage(final String title, final String message, Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(message);
    builder.setTitle(title);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        
      }
    });
    builder.setCancelable(true);
    builder.show();
  }
  public static void askYesNo(final String title, final String message, final Context context, Handler handler, final IntHolder result) {
    
    result.value = -1;
    
    handler.post(new Runnable() {
    
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            
            result.value = 1;
          
          }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            
            result.value = 0;
          
          }
        });
        builder.setCancelable(false);
        builder.show();
      }
      
    });
    
    //Wait until one of the buttons has been pressed
    while (result.value < 0) {
      sleepMillis(250);
    }
    
  }
  public static void showMessageNoTitle(final String message, final Context context) {
    showMessage("", message, context);
  }
  
  public static void postMessage(final String title, final String message, final Context context, Handler handler) {
    
    handler.post(new Runnable() {
    
      public void run() {
        showMessage(title, message, context);
      }
      
    });
    
  }
  
  /////////////////////////  Config Functions  ///////////////////////////////////////////////////////////
  public static String getTerminalParameter(DbCursor rsQuery, String parameter, BoolResult found) {

    //Returns the value of parameter in Table MFTER
    //If none found it will return an empty string ("")

    String strRet = "";

    if (!rsQuery.execute("Select TERVAL From MFTER Where TERPAR='" + sqlText(parameter) + "'", true)) {
      if (found != null) {
        found.value = true;
      }
      strRet = "";
    }
    else {

      if (found != null) {
        found.value = false;
      }

      rsQuery.moveToFirst();
      strRet = ( !rsQuery.isAtEnd() ? rsQuery.getString(0) : "");
    }

    return strRet;

  }
  public static String getTerminalParameterFrom(DbCursor rsQuery, String parameter, String database, BoolResult found) {
    
    //Returns the value of parameter in Table MFTER
    //If none found it will return an empty string ("")
    
    String strRet = "";
    
    if (!rsQuery.execute("Select TERVAL From " + database + "MFTER Where TERPAR='" + sqlText(parameter) + "'", true)) {
      if (found != null) {
        found.value = true;
      }
      strRet = "";
    }
    else {
      
      if (found != null) {
        found.value = false;
      }
      
      rsQuery.moveToFirst();
      strRet = ( !rsQuery.isAtEnd() ? rsQuery.getString(0) : "");
    }
    
    return strRet;
    
  }
  static boolean setTerminalParameter(DbCursor rsQuery, String parameter, String value, boolean commit) {

    //Updates the value of parameter in Table MFTER
    boolean blnRet = false;

    if (!rsQuery.execute("Select TERVAL From MFTER Where TERPAR='" + sqlText(parameter) + "'")) {
      blnRet = false;
    }
    else {

      // An empty result set means that this parameter does not exist yet
      rsQuery.moveToFirst();
      blnRet = true;
      if (!rsQuery.execute((rsQuery.isAtEnd() ? 
              // Add a new entry for this parameter
             "Insert Into MFTER(TERPAR, TERVAL) " + 
             "Values('" + sqlText(parameter) + "', '" + sqlText(value) + "')" : 
              // Update the value of this parameter
             "Update MFTER Set TERVAL='" + sqlText(value) + "' Where TERPAR='" + sqlText(parameter) + "'"))) {
        blnRet = false;
      }
      else {

        if (commit) {
          if (!rsQuery.commitTransaction()) {
            return false;
          }
          if (!rsQuery.beginExclusiveTransaction()) {
            return false;
          }
        }

      }

    }

    return blnRet;

  }
  private static String sqlText(String value) {
    return (value == null ? null : value.replace("'", "''"));
  }

  public static double scale(double effect, double source, double target) {
    return (effect * source) / target;
  }
  public static int pointsToPixels(int effect, int resolution) {
    return (int) Math.round(scale(effect, (resolution == 0 ? 96 : resolution), 72));
  }
  public static double inchesToMm(double inches) {
    final double ONE_INCH_EQUATION = 25.4;
    return inches * ONE_INCH_EQUATION;
  }
  public static double mmToInches(double mm) {
    final double ONE_MM_EQUATION = 25.4;
    return mm / ONE_MM_EQUATION;
  }

  public static String padRight(String input, int len) {
    
    String strRet = "";

    if (input.length() > len) {
      strRet = CUtil.left(input, len);
    }
    else {
      strRet = input;
      for (int idx = input.length(); idx < len; idx++) {
        strRet += " ";
      }
    }

    return strRet;
  }
  public static String replicate(String input, int count) {
    
    String strRet = "";
    
    for (int idx = 0; idx < count; idx++) {
      strRet += input;
    }
    
    return strRet;
  }

  public static void appendItem(StringHolder target, String item) {
    appendItemWithSeparator(target, item, '\u0001');
  }
  public static void appendItemWithSeparator(StringHolder target, String item, char separator) {
    
    target.value += (item + String.valueOf(separator));
    
  }
  public static boolean popItem(StringHolder item, StringHolder value) {
    return popItemWithSeparator(item, value, '\u0001');
  }
  public static boolean popItemWithSeparator(StringHolder source, StringHolder item, char separator) {

    boolean blnRet = false;
    int idx = 0;

    if (source.value.endsWith(String.valueOf(separator))) {
      blnRet = true;

      //Remove the separator
      source.value = CUtil.left(source.value, source.value.length() - 1);

      idx = source.value.lastIndexOf(separator);
      if (idx < 0) {
        item.value = source.value;
        source.value = "";
      }
      else {
        item.value = CUtil.substringFrom(source.value, idx + 1);
        source.value = CUtil.left(source.value, idx + 1);
      }
    }

    return blnRet;

  }

  public static int indexOfBytes(byte[] data, int iLen, byte[] check, int iCheck) {

    int idx = -1;
    int rem = -1;

    rem = 0;
    if (iLen == 0) {
      rem = -1;
    }
    else if (iCheck == 0) {
      rem = -1;
    }
    else {
      idx = indexOfByte(data, 0, iLen, check[0]);
      if (idx < 0) {
        rem = -1;
      }
    }

    while (rem >= 0) {
      rem = 0;
      for (int rdx = 1; rdx < iCheck; rdx++) {
        if ((idx + rdx >= iLen) || (data[idx + rdx] != check[rdx])) {
          rem = -1;
          break;
        }
      }
      if (rem == -1) {
        idx = indexOfByte(data, idx + 1, iLen, check[0]);
        rem = (idx >= 0 ? 0 : -1);
      }
      else {
        break;
      }
    }

    return idx;

  }
  public static int indexOfByte(byte[] data, int start, int len, byte check) {

    int idx = -1;
    int pos = start;

    while (true) {
      if (pos >= len) {
        break;
      }

      if (data[pos] == check) {
        idx = pos;
        break;
      }

      pos++;
    }

    return idx;

  }

  public static byte[] charsToBytes(String string) {

    char[] data = string.toCharArray();
    byte[] mid = new byte[data.length * 2];
    int eur = 0;
    int off = 0;

    for (int mdx = 0; mdx < data.length; mdx++) {
      eur = mdx * 2;
      off = (data[mdx] & 255);
      mid[eur] = (byte)off;
      off = ((data[mdx] & 0xff00) >> 8);
      mid[eur + 1] = (byte)off;
    }

    return mid;

  }
  static String md5Hex(byte[] data, int len) {

    MessageDigest diver = null;
    byte[] digest = null;
    String strRet = "";

    try {

      diver = MessageDigest.getInstance("MD5");
      diver.update(data, 0, len);
      digest = diver.digest();

      strRet = bytesToHex(digest, "");
      strRet = strRet.toUpperCase();

    }
    catch(Exception exc) {

    }

    digest = null;
    diver = null;

    return strRet;

  }
  static String md5HexOfFile(String path) {

    int len = -1;
    InputStream stream = null;
    String strRet = "";
    
    try {
      
      MessageDigest coder = MessageDigest.getInstance("MD5");
      stream = new FileInputStream(path);

      byte[] data = new byte[1024];
      len = stream.read(data);

      do {

        if (len <= 0) {
          break;
        }
        coder.update(data, 0, len);
        len = stream.read(data);

      } while(true);
      
      strRet = bytesToHex(coder.digest(), "");
      strRet = strRet.toUpperCase();
      
    }
    catch(Exception exc) {
      
    }
    finally {
      if (stream != null) {
        try {
          stream.close();
        }
        catch(Exception exc) {
        }
      }
    }
    
    return strRet;

  }
  static String sha256Hex(byte[] data, int len) {
    
    String strRet = "";
    
    try {
      
      MessageDigest diver = MessageDigest.getInstance("SHA256");
      diver.update(data, 0, len);
      
      byte[] mml = diver.digest();
      
      strRet = bytesToHex(mml, "");
      strRet = strRet.toUpperCase();
      
    }
    catch(Exception exc) {
    
    }
    
    return strRet;
    
  }
  static String sha256HexOfFile(String path) {
    
    int len = -1;
    InputStream stream = null;
    String strRet = "";
    
    try {
      
      MessageDigest diver = MessageDigest.getInstance("SHA256");
      stream = new FileInputStream(path);
      
      byte[] data = new byte[1024];
      len = stream.read(data);
      
      do {
        
        if (len <= 0) {
          break;
        }
        diver.update(data, 0, len);
        len = stream.read(data);
        
      } while(true);
      
      String strDig = bytesToHex(diver.digest(), "");
      strRet = strDig.toUpperCase();
      
    }
    catch(Exception exc) {
      
    }
    finally {
      if (stream != null) {
        try {
          stream.close();
        }
        catch(Exception exc) {
        }
      }
    }
    
    return strRet;
    
  }
  
  static String hmacSha256Hex(byte[] data, int len, String password) {

    String strRet = "";

    try { 
      Mac sha_HMAC = Mac.getInstance("hmacSHA256");

      SecretKeySpec secret_key = new SecretKeySpec(stringToBytes(password), "hmacSHA256");
      sha_HMAC.init(secret_key);

      sha_HMAC.update(data, 0, len);

      strRet = bytesToHex(sha_HMAC.doFinal(), "");
      strRet = strRet.toUpperCase();

    }
    catch(Exception exc) {
      strRet = "";
    }

    return strRet;

  }
  static String hmacSha256HexOfFile(String path, String password) {
    
    int len = -1;
    InputStream stream = null;
    String strRet = "";
    
    try {
      Mac sha_HMAC = Mac.getInstance("hmacSHA256");
      SecretKeySpec secret_key = new SecretKeySpec(stringToBytes(password), "hmacSHA256");
      
      sha_HMAC.init(secret_key);
      stream = new FileInputStream(path);

      byte[] data = new byte[1024];
      len = stream.read(data);

      do {

        if (len <= 0) {
          break;
        }
        
        sha_HMAC.update(data, 0, len);
        len = stream.read(data);

      } while(true);
      
      strRet = bytesToHex(sha_HMAC.doFinal(), "");
      strRet = strRet.toUpperCase();
      
    }
    catch(Exception exc) {
      
      strRet = "";
      
    }
    finally {
      if (stream != null) {
        try {
          stream.close();
        }
        catch(Exception exc) {
        }
      }
    }
    
    return strRet;
    
  }
  static String pbkdf2Hex(byte[] data, int len, String password, int msgLen) {

    String strRet = "";
    
    try {
      
      Pbkdf2KeyGenerator objGenerator = new Pbkdf2KeyGenerator(Mac.getInstance("HmacSHA256"));
      byte[] objOutput = null;

      objGenerator.init(data, stringToBytes(password), msgLen);
      objOutput = objGenerator.generateDerivedKey(256);

      strRet = bytesToHex(objOutput, "");
      strRet = strRet.toUpperCase();

    }
    catch(Exception exc) {
      strRet = "";
    }

    return strRet;

  }
  static String pbkdf2HexOfFile(String path, String password, int msgLen) {
    
    long lngLen = 0;
    RandomAccessFile rafMsg = null;
    String strRet = "";
    
    try {
      
      lngLen = fileLength(path);

      rafMsg = new RandomAccessFile(path, "r");
      byte[] mndMsg = new byte[(int)lngLen];
      rafMsg.readFully(mndMsg, 0, (int)lngLen);
      rafMsg.close();

      Pbkdf2KeyGenerator objGenerator = new Pbkdf2KeyGenerator(Mac.getInstance("HmacSHA256"));
      byte[] objOutput = null;

      objGenerator.init(mndMsg, stringToBytes(password), msgLen);
      objOutput = objGenerator.generateDerivedKey(256);

      strRet = bytesToHex(objOutput, "");
      strRet = strRet.toUpperCase();

    }
    catch(Exception exc) {
      strRet = "";
    }
    
    return strRet;
    
  }
  static String crc32Hex(byte[] data, int len) {
    
    CRC32 objCrc = new CRC32();
    objCrc.update(data, 0, len);
    
    long lngDec = objCrc.getValue();
    String strRet = longToHex(lngDec);
    
    return strRet.toUpperCase();
    
  }
  static String crc32HexOfFile(String path) {

    int len = -1;
    InputStream stream = null;
    String strRet = "";
    
    try {
      
      CRC32 objCrc = new CRC32();
      stream = new FileInputStream(path);

      byte[] data = new byte[1024];
      len = stream.read(data);

      do {

        if (len <= 0) {
          break;
        }
        objCrc.update(data, 0, len);
        len = stream.read(data);

      } while(true);
      
      long lngCrc = objCrc.getValue();
      strRet = longToHex(lngCrc);
      strRet = strRet.toUpperCase();

    }
    catch(Exception exc) {
      
    }
    finally {
      if (stream != null) {
        try {
          stream.close();
        }
        catch(Exception exc) {
        }
      }
    }
    
    return strRet;

  }
  public static String getDeviceId(String version) {
    
    String strRet = "";
    String strES = Settings.System.getString(CDadosCarregados.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    
    strRet = ("03" + "-" + strES).toUpperCase();
    strRet = strRet + "-" + checksumHex(strRet);
    
    return strRet;
    
  }
  static String checksumHex(String data) {
    
    long[] imt = new long[256];
    long fig = -1L;

    long num = 0L;
    for (int mdx = 0; mdx <= 255; mdx++) {
      imt[mdx] = (long)reflectBits(mdx, (byte)8);
      imt[mdx] = (long)(((long)imt[mdx]) << 24);

      for (int idx = 0; idx < 8; idx++) {
        long shifted = imt[mdx] << 1;
        imt[mdx] = (((imt[mdx] & ~0x7fffffffL) != 0L) ? 79764919L : 0L) ^ shifted;
      }

      imt[mdx] = (long)reflectBits(((long)imt[mdx]), (byte)32);
    }

    byte[] arc = stringToBytes(data);

    int siz = data.length();
    int idx = 0;

    // Get the crc value
    while (true) {
      if (siz == 0) {
        break;
      }
      num = (long)(imt[(int)(((long)fig) & 0xff) ^ (arc[idx])] ^ (long)(fig >> 8));
      idx += 1;
      siz -= 1;
      fig = (long)num;
    }
    num = ~(((int)fig));
    
    return (longToHex(num)).toUpperCase();

  }
  static long reflectBits(long num, byte size) {
    
    long fig = 0L;

    for (int idx = 1; idx < size + 1; idx++) {
      if ((1L & num) != 0L) {
        fig |= (long)(1 << (size - idx));
      }
      num >>= 1;
    }

    return fig;

  }
  static long fileLength(String path) {
    
    long lngRet = (new File(path)).length();
    
    return lngRet;
    
  }
  static boolean hasUnicodeBom(String path) {
    
    boolean blnRet = false;
    RandomAccessFile file = null;
    
    try {
      file = new RandomAccessFile(path, "r");
    }
    catch (Exception exc) {
      return blnRet;
    }
    
    try {
      char cPrefix = file.readChar();
      cPrefix = (char)swapBytes((int)cPrefix);
      if (cPrefix == 65279) {
        blnRet = true;
      }
    }
    catch (Exception exc) {
      // Do nothing
    }
    
    try {
      file.close();
    }
    catch (Exception exc) {
      // Do nothing
    }
    
    return blnRet;
    
  }
  static boolean hasUtf8Bom(String path) {
    
    boolean blnRet = false;
    RandomAccessFile file = null;
    
    try {
      byte[] intro = new byte[3];
      file = new RandomAccessFile(path, "r");
      if ((file.read(intro) == 3) && (((int)intro[0] == -17) && ((int)intro[1] == -69) && ((int)intro[2] == -65))) {
        blnRet = true;
      }
      file.close();
    }
    catch (Exception ex) {
      // Do nothing
    }      
    
    return blnRet;
    
  }
  
  public static int StringToInt(String input) {
    
    int iRet = 0;
    
    try {
      iRet = Integer.parseInt(input);
    }
    catch (NumberFormatException ex) {
      iRet = (int)StringToDouble(input);
    }
    
    return iRet;
    
  }
  public static double StringToDouble(String input) {
    
    double iRet = 0;
    
    try {
      iRet = Double.parseDouble(input);
    }
    catch (NumberFormatException ex) { 
      iRet = 0;
    }
    
    return iRet;
    
  }
  public static float StringToFloat(String input) {
    
    float iRet = 0;
    
    try {
      iRet = Float.parseFloat(input);
    }
    catch (NumberFormatException ex) { 
      iRet = 0;
    }
    
    return iRet;
    
  }
  public static long StringToLong(String input) {
    
    long iRet = 0;
    
    try {
      iRet = Long.parseLong(input);
    }
    catch (NumberFormatException ex) { 
      iRet = 0;
    }
    
    return iRet;
    
  }
  
  public static String BoolToString(boolean input) {
  
    String strRet = "";
  
    strRet = (input ? "1" : "0");
  
    return strRet;
  
  }
  public static String IntToString(int input) {
    return String.valueOf(input);
  }
  static String LongToString(long num) {
    
    String strRet = "";
    
    strRet = String.valueOf(num);
    
    return strRet;
    
  }
  public static String DoubleToString(double input, int decimals, int decimalDigits) {

    DecimalFormat decff = null;
    String strNew = "";
    double value = 0;
    DecimalFormatSymbols symbols = null;

    value = roundTo(input, decimalDigits);

    decff = (DecimalFormat)NumberFormat.getInstance(Locale.US);
    decff.applyLocalizedPattern("#.#");
    decff.setMaximumFractionDigits(decimalDigits);
    decff.setGroupingUsed(false);

    symbols = DecimalFormatSymbols.getInstance(Locale.US);
    symbols.setDecimalSeparator('.');
    symbols.setMinusSign('-');
    decff.setDecimalFormatSymbols(symbols);
    strNew = decff.format(value);
    if (strNew.endsWith(".0")) {
      strNew = CUtil.left(strNew, strNew.length() - 2);
    }

    return strNew;

  }
  static double roundTo(double input, int decimalDigits) {

    final double VALUE_10 = 10;

    boolean blnNegative = false;
    double dblPlace = 1;
    double dblValue = input;

    blnNegative = (input < 0 ? true : false);

    if (decimalDigits >= 0) {

      //place contains the multiplier of 10^^places
      for (int idx = 0; idx < decimalDigits; idx++) {
        dblPlace = dblPlace * VALUE_10;
      }

      if (blnNegative) {
        input = input * -1;
      }
      //Return the rounded value of the input
      dblValue = (Math.floor((input * dblPlace) + 0.5 + 1e-09)) / dblPlace;
      //Restore the original sign
      if (blnNegative) {
        dblValue = dblValue * -1;
      }

    }

    return dblValue;

  }
  public static String DoubleToFixedString(double num, int iLen, int iDec, boolean blnFixed) {

    String strOut = "";
    int idx = 0;

    strOut = DoubleToString(num, iLen, iDec);
    if (blnFixed) {
      if (iDec > 0) {
        
        if (strOut.indexOf('.') < 0) {
          strOut += ".";
        }
        //Determine current number of decimal places
        idx = strOut.indexOf('.');
        while (((strOut.length() - 1) - idx) < iDec) {
          strOut += "0";
        }

      }
    }

    //Check if we have decimal places in the output string
    if (iDec == 0 || !blnFixed) {
      //Truncate the decimal section
      if (strOut.endsWith(".0")) {
        strOut = CUtil.left(strOut, strOut.length() - 2);
      }
    }

    return strOut;

  }
  static int countChar(String input, char separator) {

    int iRet = 0;
    int iPos = 0;

    iPos = input.indexOf(separator);
    if (iPos >= 0) {
      iRet = 1;
      while (true) {
        iPos = input.indexOf(separator, iPos + 1);
        if (iPos < 0) {
          break;
        }
        iRet++;
      }
    }

    return iRet;

  }
  static int countFirstChar(String input, String chars) {

    int iRet = 0;

    if (chars != null) {
      if (chars.length() > 0) {
        iRet = countChar(input, chars.charAt(0));
      }
    }

    return iRet;

  }

  static char[] ensureCapacity(char[] from, IntHolder len, int idx) {

    char[] out = null;

    if (idx < len.value) {
      out = from;
    }
    else {
      out = new char[(idx * 2) + 1];
      System.arraycopy(from, 0, out, 0, len.value);
      len.value = idx * 2;
    }

    return out;
  }
  static boolean regionEquals(char[] data, int iStart, int iLen, String term, int iTerm, int iLenTerm) {

    boolean blnRet = false;

    do {

      if ((iStart + iLenTerm) > iLen) {
        break;
      }
      if ((iTerm + iLenTerm) > term.length()) {
        break;
      }

      for (int idx = 0; idx < iLenTerm; idx++) {
        if (data[idx + iStart] != term.charAt(idx + iTerm)) {
          return blnRet;
        }
      }

      blnRet = true;

    } while (false);

    return blnRet;

  }
  static int indexOfInChars(char[] data, int iStart, int iLen, String term, int iTerm) {

    int idx = -1;
    String data2 = "";

    do {

      try {

        data2 = String.valueOf(data, iStart, iLen - iStart);
        idx = data2.indexOf((iTerm > 0 ? CUtil.substringFrom(term, iTerm) : term));
             
        if (idx > -1) {
          idx += iStart;
        }

      }
      catch (Exception exc) {

      }
      
    } while (false);

    return idx;

  }
  
  static byte[] readFileBytes(String path, IntHolder len) {

    long lngLen = 0;
    RandomAccessFile rafMsg = null;
    byte[] mndMsg = null;

    path = CUtil.toForwardSlashes(path);
    lngLen = fileLength(path);

    try {
      rafMsg = new RandomAccessFile(path, "r");
    }
    catch(Exception exc) {
      return null;
    }

    mndMsg = new byte[(int)lngLen];
    try {
      rafMsg.readFully(mndMsg, 0, (int)lngLen);
    }
    catch(Exception exc) {
      try {
        rafMsg.close();
      }
      catch(Exception exc2) {
      }
      return null;
    }

    try {
      rafMsg.close();
    }
    catch(Exception exc) {
    }

    len.value = (int)lngLen;

    return mndMsg;

  }
  
  static int parseColor(String value) {
    
    int color = Color.BLACK;
    
    do {
      
      if (CUtil.StringToInt(value) < 0) {
        color = Color.TRANSPARENT;
        break;
      }
      
      if (value.length() != 9) {
        color = Color.BLACK;
      }
      else {
        int red = CUtil.StringToInt(CUtil.left(value, 3));
        int green = CUtil.StringToInt(CUtil.mid(value, 3, 3));
        int blue = CUtil.StringToInt(CUtil.mid(value, 6, 3));
        color = Color.rgb(red, green, blue);
      }
      
    } while (false);
    
    return color;
    
  }
  static int parseBackgroundColor(String value) {
    
    int color = Color.BLACK;
    
    do {
      
      if (CUtil.StringToInt(value) < 0) {
        color = Color.TRANSPARENT;
        break;
      }
      
      if (value.length() != 9) {
        color = Color.WHITE;
      }
      else {
        int red = CUtil.StringToInt(CUtil.left(value, 3));
        int green = CUtil.StringToInt(CUtil.mid(value, 3, 3));
        int blue = CUtil.StringToInt(CUtil.mid(value, 6, 3));
        color = Color.rgb(red, green, blue);
      }
      
    } while (false);
    
    return color;
    
  }
  static String colorToString(int color) {
    
    String redValue = "";
    String greenValue = "";
    String blueValue = "";
    String value = "";
    
    do {
      
      if (color == Color.TRANSPARENT) {
        value = "000000000";
        break;
      }
      
      redValue = CUtil.padNumber(Color.red(color), 3);
      greenValue = CUtil.padNumber(Color.green(color), 3);
      blueValue = CUtil.padNumber(Color.blue(color), 3);
      
      value = redValue + greenValue + blueValue;
      
    } while (false);

    return value;

  }

  public static boolean startsWithIgnoreCase(String value, String cst) {

    boolean blnRet = false;
    final boolean blnIgnoreCase = true;

    blnRet = value.regionMatches(blnIgnoreCase, 0, cst, 0, cst.length());

    return blnRet;

  }
  public static String left(String input, int len) {

    String strRet = "";

    do {

      if (len <= 0) {
        strRet = "";
        break;
      }

      if (input.length() == 0) {
        strRet = "";
        break;
      }

      if (input.length() < len) {
        strRet = input;
        break;
      }

      strRet = input.substring(0, len);
      
    } while (false);

    return strRet;

  }
  public static String mid(String input, int start, int len) {

    String strRet = "";

    do {

      if (len <= 0) {
        strRet = "";
        break;
      }

      if (input.length() == 0) {
        strRet = "";
        break;
      }

      if (start < 0) {
        start = 0;
      }

      if (input.length() <= start) {
        strRet = "";
        break;
      }

      if (input.length() < (start + len)) {
        strRet = input.substring(start);
        break;
      }

      strRet = input.substring(start, start + len);
      
    } while (false);

    return strRet;

  }
  public static String substringFrom(String input, int start) {

    String strRet = "";

    do {

      if (input.length() == 0) {
        strRet = "";
        break;
      }

      if (start < 0) {
        start = 0;
      }

      if (input.length() <= start) {
        strRet = "";
        break;
      }

      strRet = input.substring(start);
      
    } while (false);

    return strRet;

  }
  public static String right(String input, int len) {

    String strRet = "";
    int idx = 0;

    do {

      if (len <= 0) {
        strRet = "";
        break;
      }

      if (input.length() == 0) {
        strRet = "";
        break;
      }

      if (input.length() < len) {
        strRet = input;
        break;
      }

      idx = input.length() - len;
      strRet = input.substring(idx, idx + len);
      
    } while (false);

    return strRet;

  }

  static String extractEnclosed(String prefix, String inputString, String suffix) {
    return extractBetween(prefix, inputString, suffix, true);
  }
  static String extractBetween(String prefix, String strInput, String suffix, boolean blnBoom) {

    String strRet = "";
    int preLen = prefix.length();
    int sufLen = suffix.length();

    do {

      if (blnBoom) {

        if ((CUtil.left(strInput, preLen).compareToIgnoreCase(prefix)) == 0) {
          if ((CUtil.right(strInput, sufLen).compareToIgnoreCase(suffix)) == 0) {
            strRet = CUtil.substringFrom(strInput, preLen);
            strRet = CUtil.left(strRet, strRet.length() - sufLen);
            break;
          }
        }

      }
      else {

        strRet = CUtil.substringFrom(strInput, preLen);
        if (strRet.indexOf(suffix) >= 0) {
          strRet = CUtil.left(strRet, strRet.indexOf(suffix));
          break;
        }
        strRet = "";

      }

    } while(false);

    return strRet;

  }
  static String substringBefore(String inputString, String term) {
    
    String strRet = inputString;
    int idx = inputString.indexOf(term);
    
    if (idx >= 0) {
      strRet = CUtil.left(inputString, idx);
    }
    
    return strRet;
  
  }
  static String substringAfter(String inputString, String term) {
  
    String strRet = inputString;
    int idx = inputString.indexOf(term);
  
    if (idx >= 0) {
      strRet = CUtil.substringFrom(strRet, idx + 1);
    }
  
    return strRet;
  
  }

  public static String getField(String input, int idx, char separator) {
  
    String strRet = "";
    int mdx = 0;
    int mre = 0;
    int tdx = 0;
    
    mdx = input.indexOf(separator);
    if (mdx < 0) {
      
      if (idx == 0) {
        strRet = input;
      }
      
    }
    else if (idx == 0) {
      
      strRet = CUtil.left(input, mdx);
      
    }
    else {
      
      tdx = 1;
      while (true) {

        mre = input.indexOf(separator, mdx + 1);
        if (mre < 0) {
          if (tdx == idx) {
            strRet = CUtil.substringFrom(input, mdx + 1);
          }
          break;
        }

        tdx++;
        if (tdx > idx) {
          
          if (mre < 0) {
            strRet = CUtil.substringFrom(input, mdx + 1);
          }
          else {
            strRet = CUtil.mid(input, mdx + 1, mre - mdx - 1);
          }
          
          break;
          
        }
        
        mdx = mre;
        
      }
      
    }
    
    return strRet;
  
  }
  static String getFieldBySeparator(String input, int idx, String separator) {

    String strRet = "";
    int mdx = 0;
    int mre = 0;
    int tdx = 0;
    int len = separator.length();

    mdx = input.indexOf(separator);
    if (mdx < 0) {

      if (idx == 0) {
        strRet = input;
      }

    }
    else if (idx == 0) {

      strRet = CUtil.left(input, mdx);

    }
    else {

      tdx = 1;
      while (true) {

        mre = input.indexOf(separator, mdx + len);
        if (mre < 0) {
          if (tdx == idx) {
            strRet = CUtil.substringFrom(input, mdx + len);
          }
          break;
        }

        tdx++;
        if (tdx > idx) {

          if (mre < 0) {
            strRet = CUtil.substringFrom(input, mdx + len);
          }
          else {
            strRet = CUtil.mid(input, mdx + len, mre - mdx - len);
          }

          break;

        }

        mdx = mre;

      }

    }

    return strRet;

  }
  static String setField(String input, int idx, String separator, String value) {

    String strRet = "";
    int mdx = 0;

    mdx = countOccurrences(input, separator);
    if (mdx >= idx) {
      
      for (int idx2 = 0; idx2 <= mdx ; idx2++) {
        
        if (idx2 > 0) {
          strRet += separator;
        }
        
        if (idx2 == idx) {
          strRet += value;
        }
        else {

          strRet += getFieldBySeparator(input, idx2, separator);

        }
        
      }
      
    }
    else {
      
      for (int idx2 = mdx; idx2 < idx; idx2++) {
        
        input += separator;
        
      }
      
      strRet = input + value;
      
    }

    return strRet;

  }
  static int countOccurrences(String input, String separator) {

    int iRet = 0;
    int idx = 0;

    if (!input.equals("") && !separator.equals("")) {

      idx = input.indexOf(separator);
      if (idx >= 0) {
        iRet = 1;
        while (true) {

          idx = input.indexOf(separator, idx + separator.length());
          if (idx < 0) {
            break;
          }

          iRet++;

        }

      }

    }

    return iRet;

  }

  public static String normalizeDirPath(String input, boolean blnTarget) {

    String strPath = "";

    if (blnTarget) {

      strPath = input.replace('/', '\\');
      if (!strPath.endsWith("\\")) {
        strPath += "\\";
      }

    }
    else {

      strPath = input.replace('\\', '/');
      if (!strPath.endsWith("/")) {
        strPath += "/";
      }

    }

    return strPath;

  }
  public static boolean fileExists(String path) {
    return (new File(path)).exists();
  }
  public static String getFolderPath(String path, boolean blnTarget) {

    //Returns the folder part of path with a trailing separator, or "" when path has no folder

    String strRet = "";
    int idx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));

    if (idx >= 0) {
      strRet = normalizeDirPath(CUtil.left(path, idx + 1), blnTarget);
    }

    return strRet;

  }

  public static String trimLeft(String strOptions) { 

    int len = strOptions.length();
    int idx = -1;
    
    if (len > 0) {
      
      idx = -1;
      for (int iLen = 0; iLen < len; iLen++) {
        if (strOptions.charAt(iLen) != ' ') {
          idx = iLen;
          break;
        }
      }

      if (idx < 0) {
        strOptions = "";
      }
      else {
        strOptions = CUtil.substringFrom(strOptions, idx);
      }
      
    }

    return strOptions;
    
  }
  public static String trimRight(String strOptions) {

    int len = strOptions.length();
    int idx = -1;

    if (len > 0) {
      
      idx = -1;
      for (int iLen = len - 1; iLen >= 0; iLen--) {
        if (strOptions.charAt(iLen) != ' ') {
          idx = iLen;
          break;
        }
      }

      if (idx < 0) {
        strOptions = "";
      }
      else if (idx >= 0) {
        strOptions = CUtil.left(strOptions, idx + 1);
      }
      
    }

    return strOptions;

  }
  public static String trimBoth(String input) {
    return trimLeft(trimRight(input));
  }
  static String emptyToNull(String input) {
    
    //An empty value is written as the SQL literal null
    
    String strRet = input;
    
    if (input.equals("")) {
      strRet = "null";
    }
    
    return strRet;
    
  }

  static String fixDate(String date) {

    //Return a valid date based on the given date parameter
    //A valid date is one which contains a numeric string of 8 digits in the form CCYYMMDD
    //This function will make an invalid date a valid one

    String strRet = date;
    final String INVALID_DATE = "20000101";

    do {

      if (date.length() == 8) {
        break;
      }

      int len = date.length();
      if (len > 8) {
        strRet = CUtil.left(date, 8);
      }
      else if (len == 7) {
        strRet = CUtil.left(date, 6) + "0" + CUtil.right(date, 1);
      }
      else if (len == 6) {
        strRet = date + "01";
      }
      else if (len == 5) {
        strRet = CUtil.left(date, 4) + "0" + CUtil.right(date, 1) + "01";
      }
      else if (len == 4) {
        strRet = date + "0101";
      }
      else if (len == 3) {
        strRet = date + "00101";
      }
      else if (len == 2) {
        strRet = date + "000101";
      }
      else if (len == 1) {
        strRet = date + "0000101";
      }
      else {
        strRet = "00000101";
      }

    } while(false);

    if (!isValidDate(strRet, "")) {
      strRet = INVALID_DATE;
    }

    return strRet;

  }
  static String fixTime(String time) {
    
    //Return a valid time based on the given time parameter
    //A valid time is either 6 or 9 characters in length
    //This function will make an invalid string into a valid time
    
    String strRet = time;
    
    int len = -1;
    
    do {
      
      len = time.length();
      if ((len == 6) || (len == 9)) {
        break;
      }
      
      if (len < 6) {
        strRet = CUtil.left(time + "000000", 6);
      }
      else {
        strRet = CUtil.left(time + "000000000", 9);
      }
      
    } while(false);
    
    if (!isValidTime(strRet, "")) {
      strRet = "000000";
    }
    
    return strRet;
    
  }
  
  static boolean isValidDateTime(String date, String dateFormat) {
    
    //Returns true if the date parameter is a true date-time (after validation) in the given dateFormat
    
    String strDateTime = "";
    String strDateExtract = "";
    String strTimeExtract = "";
    
    boolean blnRet = false;
    
    do {

      if (date.equals("")) {
        break;
      }
      
      //normalise the date-time in the format YYYYMMDDHHMISSCCC
      strDateTime = CUtil.parseDateTime(date, dateFormat);
      strDateExtract = CUtil.left(strDateTime, 8);
      strTimeExtract = CUtil.substringFrom(strDateTime, 8);
      
      if (!isValidDate(strDateExtract, "YYYYMMDD")) {
        break;
      }
      
      if (!isValidTime(strTimeExtract, "HHMMSSCCC")) {
        break;
      }
      
      blnRet = true;
          
    } while(false);
    
    return blnRet;
    
  }
  static boolean isValidDate(String date, String dateFormat) {
    
    //Returns true if the date parameter is a true date (after validation) in the given dateFormat
    //Expects parameter dateFormat to be a valid date format "DD/MM/YYYY"
    
    boolean blnRet = false;
    
    do {
      
      if (date.equals("")) {
        break;
      }
      
      date = parseDate(date, dateFormat);
      if (date.length() != 8) {
        break;
      }
      
      int iYear = CUtil.StringToInt(CUtil.left(date, 4));
      int iMonth = CUtil.StringToInt(CUtil.mid(date, 4, 2));
      int iDay = CUtil.StringToInt(CUtil.mid(date, 6, 2));
      
      Calendar calendar = Calendar.getInstance();
      calendar.set(iYear, iMonth - 1, iDay);
      
      if ((calendar.get(Calendar.YEAR) != iYear) || (calendar.get(Calendar.MONTH) + 1 != iMonth) || (calendar.get(Calendar.DAY_OF_MONTH) != iDay)) {
        break;
      }
      
      blnRet = true;

    } while(false);
    
    return blnRet;
    
  }
  static boolean isValidTime(String time, String timeFormat) {

    //Returns true if the time parameter is a true time (after validation) in the given timeFormat
    //Expects parameter timeFormat to be a valid time format "HHMMSSCCC"

    boolean blnRet = false;
    int iHour = 0;
    int iMinute = 0;
    int iSecond = 0;

    do {

      if (time.equals("")) {
        break;
      }

      time = parseTime(time, timeFormat);

      iHour = CUtil.StringToInt(CUtil.left(time, 2));
      iMinute = CUtil.StringToInt(CUtil.mid(time, 2, 2));
      iSecond = CUtil.StringToInt(CUtil.mid(time, 4, 2));

      if (iHour < 0 || iHour > 23) {
        break;
      }
      if (iMinute < 0 || iMinute > 59) {
        break;
      }
      if (iSecond < 0 || iSecond > 59) {
        break;
      }

      blnRet = true;

    } while(false);

    return blnRet;

  }
  
  static String formatDate(String date, String dateFormat) {
    
    //Normalises the given date parameter to a template specified above in dateFormat
    //Expects parameter dateFormat to be a valid date format "DD/MM/YYYY", where "DD" is the day of the month, "MM" is the month and "YYYY" is the year
    
    String strYear = "";
    String strMonth = "";
    String strDay = "";
    
    do {
      
      if (dateFormat.equals("")) {
        break;
      }
      
      //Expected date parameter in the form YYYYMMDD
      if (date.equals("")) {
      
        //Account for a date template
      
        if (dateFormat.indexOf('(') < 0) {
          break;
        }
      
        if (dateFormat.indexOf(')') < 0) {
          break;
        }
      
      }
      
      strYear = CUtil.left(date, 4);
      strMonth = CUtil.mid(date, 4, 2);
      strDay = CUtil.mid(date, 6, 2);
      
      if (strMonth.equals("") && !date.equals("")) {
        strMonth = "01";
      }
      else if (strMonth.length() == 1) {
        strMonth = "0" + strMonth;
      }
      if (strDay.equals("") && !date.equals("")) {
        strDay = "01";
      }
      else if (strDay.length() == 1) {
        strDay = "0" + strDay;
      }
      
      //Substitute the date components with the extracted values
      date = dateFormat.replace("YYYY", strYear);
      date = date.replace("YYY", CUtil.right(strYear, 3));
      date = date.replace("YY", CUtil.right(strYear, 2));
      date = date.replace("MM", strMonth);
      date = date.replace("DD", strDay);
      
    } while(false);
    
    return date;
    
  }
  static String parseDate(String date, String dateFormat) {
    
    //De-Normalises the given date parameter in dateFormat into the "YYYYMMDD" format
    //Expects parameter dateFormat to be a valid date format "DD/MM/YYYY", where "DD" is the day of the month, "MM" is the month and "YYYY" is the year
    
    int idx = 0;
    
    String strYear = "2000";
    String strMonth = "01";
    String strDay = "01";
    
    do {
      
      if (date.equals("")) {
        break;
      }
      
      if (dateFormat.equals("")) {
        break;
      }
      
      //Extract the year first
      if ((idx = dateFormat.indexOf("YYYY")) >= 0) {
      
        strYear = CUtil.mid(date, idx, 4);
        strYear = CUtil.padNumber(CUtil.StringToInt(strYear), 4);
      
      }
      else if ((idx = dateFormat.indexOf("YYY")) >= 0) {
      
        strYear = CUtil.mid(date, idx, 3);
        strYear = "2" + CUtil.padNumber(CUtil.StringToInt(strYear), 3);
        
      }
      else if ((idx = dateFormat.indexOf("YY")) >= 0) {
      
        strYear = CUtil.mid(date, idx, 2);
        strYear = "20" + CUtil.padNumber(CUtil.StringToInt(strYear), 2);
        
      }
      else if ((idx = dateFormat.indexOf('Y')) >= 0) {
      
        strYear = CUtil.mid(date, idx, 1);
        strYear = "200" + CUtil.IntToString(CUtil.StringToInt(strYear));
        
      }
      
      //Extract the Month component
      if ((idx = dateFormat.indexOf("MM")) >= 0) {
        
        strMonth = CUtil.mid(date, idx, 2);
        strMonth = CUtil.padNumber(CUtil.StringToInt(strMonth), 2);
        
      }
      else if ((idx = dateFormat.indexOf('M')) >= 0) {
        
        strMonth = CUtil.mid(date, idx, 1);
        strMonth = "0" + CUtil.IntToString(CUtil.StringToInt(strMonth));
        
      }
      
      //Extract the Day component
      if ((idx = dateFormat.indexOf("DD")) >= 0) {
        
        strDay = CUtil.mid(date, idx, 2);
        strDay = CUtil.padNumber(CUtil.StringToInt(strDay), 2);
      
      }
      else if ((idx = dateFormat.indexOf('D')) >= 0) {
        
        strDay = CUtil.mid(date, idx, 1);
        strDay = "0" + CUtil.IntToString(CUtil.StringToInt(strDay));
        
      }
      
      date = strYear + strMonth + strDay;
      
    } while(false);
    
    return date;
    
  }
  
  static String formatTime(String time, String format) {
    
    //Normalises the given time parameter to a template specified in the format parameter
    //Expects parameter format to be a valid time format "HH:MI:SS:CCC", where "HH" is the hour, "MI" is the minute, "SS" is the second and "CCC" is the millisecond
    //Where 12 hour values are used, the AM/PM string should be contained in format
    
    String strMinute = "00";
    String strMillisecond = "000";

    String strHour = "";
    String strSecond = "";

    String strTime = time;
    
    int iHour = 0;
    
    do {
      
      if (format.equals("")) {
        break;
      }
      //No time part, only a template with brackets is processed
      if (time.equals("")) {
      
        if (format.indexOf('(') < 0) {
          break;
        }
      
        if (format.indexOf(')') < 0) {
          break;
        }
      
      }
      
      //A time stamp in the form YYYYMMDDHHMISSCCC
      if (time.length() >= 14) {
        
        strHour = CUtil.mid(time, 8, 2);
        strMinute = CUtil.mid(time, 10, 2);
        strSecond = CUtil.mid(time, 12, 2);
        strMillisecond = CUtil.mid(time, 14, 3);
        
      }
      else {
        
        strHour = CUtil.left(time, 2);
        strMinute = CUtil.mid(time, 2, 2);
        strSecond = CUtil.mid(time, 4, 2);
        strMillisecond = CUtil.mid(time, 6, 3);
        
      }
      
      if (!time.equals("")) {
        
        strHour = CUtil.right("00" + strHour, 2);
        strMinute = CUtil.right("00" + strMinute, 2);
        strSecond = CUtil.right("00" + strSecond, 2);
        strMillisecond = CUtil.right("000" + strMillisecond, 3);
        
      }
      
      if (format.indexOf("AM/PM") > 0) {

        iHour = CUtil.StringToInt(strHour);
        if (iHour  == 0) {
          format = format.replace("AM/PM", "AM");
          strHour = "12";
        }
        else if (iHour  < 12) {
          format = format.replace("AM/PM", "AM");
        }
        else if (iHour  == 12) {
          format = format.replace("AM/PM", "PM");
        }
        else {
          format = format.replace("AM/PM", "PM");
          strHour = CUtil.padNumber(iHour - 12, 2);
        }
        
      }

      strTime = format.replace("HH", strHour);
      
      if (!time.equals("")) {
        strTime = strTime.replace("H", CUtil.IntToString(CUtil.StringToInt(strHour)));
      }
      else {
        strTime = strTime.replace("H", strHour);
      }

      strTime = strTime.replace("MM", strMinute);
      strTime = strTime.replace("MI", strMinute);
      strTime = strTime.replace("SS", strSecond);

      strTime = strTime.replace("CCC", strMillisecond);
      strTime = strTime.replace("CC", CUtil.left(strMillisecond, 2));
      strTime = strTime.replace("C", CUtil.left(strMillisecond, 1));
      
    } while(false);
    
    return strTime;
    
  }
  static String parseTime(String time, String timeFormat) {
    
    //De-Normalises the given time parameter in timeFormat into the HHMMSS format
    //Expects parameter timeFormat to be a valid time format "HH:MM:SS" or "HHMMSS", where "HH" is the hour, "MM" is the minute and "SS" is the second separated or not by one character
    //Where 12 hour values are used, the AM/PM string should be contained in timeFormat (but will be ignored as it is not part of the final format)
    
    String strHour = "00";
    String strMinute = "00";
    String strSecond = "00";
    
    do {
      
      if (time.equals("") || timeFormat.equals("")) {
        break;
      }
      
      //Extract the hours first
      int idx = timeFormat.indexOf("HH");
      if (idx >= 0) {
      
        strHour = CUtil.mid(time, idx, 2);
        strHour = CUtil.padNumber(CUtil.StringToInt(strHour), 2);
      
      }
      else {
      
        idx = timeFormat.indexOf('H');
        if (idx >= 0) {
          
          strHour = CUtil.mid(time, idx, 1);
          strHour = "0" + CUtil.IntToString(CUtil.StringToInt(strHour));
          
        }
        
      }
      
      //Extract the Minute component
      idx = timeFormat.indexOf("MM");
      if (idx >= 0) {
      
        strMinute = CUtil.mid(time, idx, 2);
        strMinute = CUtil.padNumber(CUtil.StringToInt(strMinute), 2);
      
      }
      else {
      
        idx = timeFormat.indexOf('M');
        if (idx >= 0) {
        
          strMinute = CUtil.mid(time, idx, 1);
          strMinute = "0" + CUtil.IntToString(CUtil.StringToInt(strMinute));
        
        }
      
      }
      
      //Extract the Second component
      idx = timeFormat.indexOf("SS");
      if (idx >= 0) {
        
        strSecond = CUtil.mid(time, idx, 2);
        strSecond = CUtil.padNumber(CUtil.StringToInt(strSecond), 2);
        
      }
      else {
        
        idx = timeFormat.indexOf('S');
        if (idx >= 0) {
          
          strSecond = CUtil.mid(time, idx, 1);
          strSecond = "0" + CUtil.IntToString(CUtil.StringToInt(strSecond));
          
        }
        
      }
      
      if (timeFormat.indexOf("AM/PM") > 0) {

        idx = time.indexOf("PM");
        if (idx > 0) {

          if (!strHour.equals("12")) {
            strHour = CUtil.padNumber(CUtil.StringToInt(strHour) + 12, 2);
          }

        }
        else {

          idx = time.indexOf("AM");
          if (idx > 0) {

            if (strHour.equals("12")) {
              strHour = "00";
            }

          }
          else if (strHour.equals("12")) {
            strHour = "00";
          }

        }

      }

      time = strHour + strMinute + strSecond;
      
    } while(false);
    
    return time;
    
  }
  static String formatDateTime(String date, String dateFormat) {
    
    String strMinute = "00";
    String strMillisecond = "000";

    String strYear = "";
    String strMonth = "";
    String strDay = "";

    String strHour = "";
    String strSecond = "";

    String strTime = date;
    
    int iHour = 0;
    
    do {
      
      if (dateFormat.equals("")) {
        break;
      }
      //No date part, only a template with brackets is processed
      if (date.equals("")) {
      
        if (dateFormat.indexOf('(') < 0) {
          break;
        }
      
        if (dateFormat.indexOf(')') < 0) {
          break;
        }
      
      }
      
      strYear = CUtil.left(date, 4);
      strMonth = CUtil.mid(date, 4, 2);
      strDay = CUtil.mid(date, 6, 2);
      strHour = CUtil.mid(date, 8, 2);
      strMinute = CUtil.mid(date, 10, 2);
      strSecond = CUtil.mid(date, 12, 2);
      strMillisecond = CUtil.mid(date, 14, 3);
      
      if (strMonth.equals("") && !date.equals("")) {
        strMonth = "01";
      }
      else if (strMonth.length() == 1) {
        strMonth = "0" + strMonth;
      }
      if (strDay.equals("") && !date.equals("")) {
        strDay = "01";
      }
      else if (strDay.length() == 1) {
        strDay = "0" + strDay;
      }
      
      if (!date.equals("")) {
        
        strHour = CUtil.right("00" + strHour, 2);
        strMinute = CUtil.right("00" + strMinute, 2);
        strSecond = CUtil.right("00" + strSecond, 2);
        strMillisecond = CUtil.right("000" + strMillisecond, 3);
        
      }
      
      if (dateFormat.indexOf("AM/PM") > 0) {

        iHour = CUtil.StringToInt(strHour);
        if (iHour  == 0) {
          dateFormat = dateFormat.replace("AM/PM", "AM");
          strHour = "12";
        }
        else if (iHour  < 12) {
          dateFormat = dateFormat.replace("AM/PM", "AM");
        }
        else if (iHour  == 12) {
          dateFormat = dateFormat.replace("AM/PM", "PM");
        }
        else {
          dateFormat = dateFormat.replace("AM/PM", "PM");
          strHour = CUtil.padNumber(iHour - 12, 2);
        }
        
      }

      //Substitute the date-time components with the extracted values
      strTime = dateFormat.replace("HH", strHour);
      
      if (!date.equals("")) {
        strTime = strTime.replace("H", CUtil.IntToString(CUtil.StringToInt(strHour)));
      }
      else {
        strTime = strTime.replace("H", strHour);
      }

      strTime = strTime.replace("MI", strMinute);
      strTime = strTime.replace("SS", strSecond);
      strTime = strTime.replace("CCC", CUtil.left(strMillisecond, 3));
      strTime = strTime.replace("CC", CUtil.left(strMillisecond, 2));
      strTime = strTime.replace("YYYY", strYear);
      strTime = strTime.replace("YYY", CUtil.right(strYear, 3));
      strTime = strTime.replace("YY", CUtil.right(strYear, 2));
      strTime = strTime.replace("MM", strMonth);
      strTime = strTime.replace("DD", strDay);
      
    } while(false);
    
    return strTime;
    
  }
  static String parseDateTime(String date, String dateFormat) {
    
    int idx = 0;
    
    String strMinute = "00";
    String strMillisecond = "000";
 
    String strYear = "2000";
    String strMonth = "01";
    String strDay = "01";
 
    String strHour = "00";
    String strSecond = "00";
    
    do {
      
      if (date.equals("")) {
        break;
      }
      
      if (dateFormat.equals("")) {
        break;
      }
      
      if ((idx = dateFormat.indexOf("HH")) >= 0) {
        strHour = CUtil.padNumber(CUtil.StringToInt(CUtil.mid(date, idx, 2)), 2);
      }
      else if ((idx = dateFormat.indexOf('H')) >= 0) {
        strHour = "0" + CUtil.IntToString(CUtil.StringToInt(CUtil.mid(date, idx, 1)));
      }
      
      if ((idx = dateFormat.indexOf("MI")) >= 0) {
        strMinute = CUtil.padNumber(CUtil.StringToInt(CUtil.mid(date, idx, 2)), 2);
      }

      if ((idx = dateFormat.indexOf("SS")) >= 0) {
        strSecond = CUtil.padNumber(CUtil.StringToInt(CUtil.mid(date, idx, 2)), 2);
      }
      else if ((idx = dateFormat.indexOf('S')) >= 0) {
        strSecond = "0" + CUtil.IntToString(CUtil.StringToInt(CUtil.mid(date, idx, 1)));
      }
      
      if ((idx = dateFormat.indexOf("CCC")) >= 0) {
        strMillisecond = CUtil.padNumber(CUtil.StringToInt(CUtil.mid(date, idx, 3)), 3);
      }
      else if ((idx = dateFormat.indexOf("CC")) >= 0) {
        strMillisecond = "0" + CUtil.padNumber(CUtil.StringToInt(CUtil.mid(date, idx, 2)), 2);
      }
      else if ((idx = dateFormat.indexOf('C')) >= 0) {
        strMillisecond = "00" + CUtil.IntToString(CUtil.StringToInt(CUtil.mid(date, idx, 1)));
      }
      
      if (dateFormat.indexOf("AM/PM") > 0) {

        idx = date.indexOf("PM");
        if (idx > 0) {

          if (!strHour.equals("12")) {
            strHour = CUtil.padNumber(CUtil.StringToInt(strHour) + 12, 2);
          }

        }
        else {

          idx = date.indexOf("AM");
          if (idx > 0) {

            if (strHour.equals("12")) {
              strHour = "00";
            }

          }
          else if (strHour.equals("12")) {
            strHour = "00";
          }

        }

      }
      
      if ((idx = dateFormat.indexOf("YYYY")) >= 0) {
        
        strYear = CUtil.padNumber(CUtil.StringToInt(CUtil.mid(date, idx, 4)), 4);
        
      }
      else if ((idx = dateFormat.indexOf("YYY")) >= 0) {
        
        strYear = CUtil.mid(date, idx, 3);
        strYear = "2" + CUtil.padNumber(CUtil.StringToInt(strYear), 3);
        
      }
      else if ((idx = dateFormat.indexOf("YY")) >= 0) {
        
        strYear = CUtil.mid(date, idx, 2);
        strYear = "20" + CUtil.padNumber(CUtil.StringToInt(strYear), 2);
        
      }
      else if ((idx = dateFormat.indexOf('Y')) >= 0) {
        
        strYear = CUtil.mid(date, idx, 1);
        strYear = "200" + CUtil.IntToString(CUtil.StringToInt(strYear));
        
      }
      
      if ((idx = dateFormat.indexOf("MM")) >= 0) {
        
        strMonth = CUtil.mid(date, idx, 2);
        strMonth = CUtil.padNumber(CUtil.StringToInt(strMonth), 2);
        
      }
      else if ((idx = dateFormat.indexOf('M')) >= 0) {
        
        strMonth = CUtil.mid(date, idx, 1);
        strMonth = "0" + CUtil.IntToString(CUtil.StringToInt(strMonth));
        
      }
      
      if ((idx = dateFormat.indexOf("DD")) >= 0) {
        
        strDay = CUtil.mid(date, idx, 2);
        strDay = CUtil.padNumber(CUtil.StringToInt(strDay), 2);
      
      }
      else if ((idx = dateFormat.indexOf('D')) >= 0) {
        
        strDay = CUtil.mid(date, idx, 1);
        strDay = "0" + CUtil.IntToString(CUtil.StringToInt(strDay));
        
      }
 
      date = strYear + strMonth + strDay + strHour + strMinute + strSecond + strMillisecond;
      
    } while(false);
    
    return date;
    
  }
  
  static String padNumberString(String number, int size) {
    
    String strRet = "";
    int negRet = 0;
    
    do {
      
      if (size > 9) {
        
        strRet += CUtil.right(number, size);
        int len = strRet.length();
        for (int idx = len; idx < size; idx++) {
          strRet = "0" + strRet;
        }

        if (strRet.indexOf('-') > 0) {
          strRet = "-" + strRet.replace("-", "");
        }

      }
      else {
        
        strRet += "000000000" + number;

        negRet = strRet.indexOf('-');
        if (negRet > 0) {
          strRet = "-" + strRet.replace("-", "");
        }

        strRet = CUtil.right(strRet, size);

      }
      
    } while(false);
    
    return strRet;
    
  }
  public static String padNumber(int number, int size) {
    
    String strRet = "";
    int negRet = 0;
    
    do {
      
      if (size > 9) {
        
        strRet += CUtil.right(IntToString(number), size);
        int len = strRet.length();
        for (int idx = len; idx < size; idx++) {
          strRet = "0" + strRet;
        }

        if (strRet.indexOf('-') > 0) {
          strRet = "-" + strRet.replace("-", "");
        }

      }
      else {
        
        strRet += "000000000" + IntToString(number);

        negRet = strRet.indexOf('-');
        if (negRet > 0) {
          strRet = "-" + strRet.replace("-", "");
        }

        strRet = CUtil.right(strRet, size);

      }
      
    } while(false);
    
    return strRet;
    
  }
  
  static int dayOfYear(String date) {
    
    int iRet = 0;
    
    String firstDay = "";
    
    firstDay = CUtil.left(date, 4);
    firstDay = firstDay + "0101";
    firstDay = CUtil.daysBetween(date, firstDay);
    
    iRet = CUtil.StringToInt(firstDay) + 1;
    
    return iRet;
    
  }
  static int weekOfYear(String date) {
    
    int iMainDayNo = 0;
    int iProcYear = 0;
    int iProcMonth = 0;
    int iProcDay = 0;
    
    int iRet = 0;
    int iStartDay = 0;
    int iTodayDay = 0;
    
    String strFirstDayYear = "";
    
    do {
      
      iProcYear = CUtil.StringToInt(CUtil.left(date, 4));
      iProcMonth = CUtil.StringToInt(CUtil.mid(date, 4, 2));
      iProcDay = CUtil.StringToInt(CUtil.mid(date, 6, 2));
      
      iMainDayNo = dayOfYear(date);
      
      iTodayDay = dayOfWeek(date);
      strFirstDayYear = LongToString(iProcYear) + "0101";
      iStartDay = dayOfWeek(strFirstDayYear);
      
      iRet = ((iMainDayNo + 6) / 7);
      
      if (iTodayDay < iStartDay) {
        iRet = iRet + 1;
      }
      
    } while(false);
    
    return iRet;
    
  }
  static int dayOfWeek(String date) {
  
    int iRet = 0;
    
    int iDay = 0;
    int iMonth = 0;
    int iYear = 0;
    
    iYear = CUtil.StringToInt(CUtil.left(date, 4));
    iMonth = CUtil.StringToInt(CUtil.mid(date, 4, 2));
    iDay = CUtil.StringToInt(CUtil.mid(date, 6, 2));
    
    Calendar calendar = Calendar.getInstance();
    calendar.set(iYear, iMonth - 1, iDay);
    
    iRet = calendar.get(Calendar.DAY_OF_WEEK);
    
    iRet = iRet - 1;
    
    return iRet;
  
  }
  static String addDays(String date, int days) {
    
    int iDay = 0;
    int iMonth = 0;
    int iYear = 0;
    
    iYear = CUtil.StringToInt(CUtil.left(date, 4));
    iMonth = CUtil.StringToInt(CUtil.mid(date, 4, 2));
    iDay = CUtil.StringToInt(CUtil.mid(date, 6, 2));
    
    Calendar calendar = Calendar.getInstance();
    calendar.set(iYear, iMonth - 1, iDay);
    
    calendar.add(Calendar.DAY_OF_MONTH, days);
    
    date = calendarToDate(calendar);
    
    return date;
    
  }
  
  static String calendarToDate(Calendar calendar) {
   
    String strDate = "";
    
    String strYear = "";
    String strMonth = "";
    String strDay = "";
    
    do {
      
      strYear = IntToString(calendar.get(Calendar.YEAR));
      while (strYear.length() < 4) {
        strYear = "0" + strYear;
      }
      strMonth = IntToString(calendar.get(Calendar.MONTH) + 1);
      while (strMonth.length() < 2) {
        strMonth = "0" + strMonth;
      }
      strDay = IntToString(calendar.get(Calendar.DAY_OF_MONTH));
      while (strDay.length() < 2) {
        strDay = "0" + strDay;
      }
      
      strDate = strYear + strMonth + strDay;
      
    } while(false);
    
    return strDate;
    
  }
  static String calendarToTime(Calendar calendar, boolean blnMs) {
    
    String strTime = "";
    
    String strHour = "";
    String strMinute = "";
    String strSecond = "";
    String strMillisecond = "";
    
    do {
      
      strHour = IntToString(calendar.get(Calendar.HOUR_OF_DAY));
      while (strHour.length() < 2) {
        strHour = "0" + strHour;
      }
      strMinute = IntToString(calendar.get(Calendar.MINUTE));
      while (strMinute.length() < 2) {
        strMinute = "0" + strMinute;
      }
      strSecond = IntToString(calendar.get(Calendar.SECOND));
      while (strSecond.length() < 2) {
        strSecond = "0" + strSecond;
      }
      
      if (!blnMs) {
        strTime = strHour + strMinute + strSecond;
        break;
      }
      
      strMillisecond = IntToString(calendar.get(Calendar.MILLISECOND));
      while (strMillisecond.length() < 3) {
        strMillisecond = "0" + strMillisecond;
      }
      strTime = strHour + strMinute + strSecond + strMillisecond;
      
    } while(false);
    
    return strTime;
    
  }
  static String calendarToTimestamp(Calendar calendar, boolean blnMs) {
  
    String strYear = "";
    String strMonth = "";
    String strDay = "";
    String strHour = "";
    String strMinute = "";
    String strSecond = "";
    String strMillisecond = "";
    String strTimeStamp = "";

    do {

      strYear = IntToString(calendar.get(Calendar.YEAR));
      while (strYear.length() < 4) {
        strYear = "0" + strYear;
      }
      strMonth = IntToString(calendar.get(Calendar.MONTH) + 1);
      while (strMonth.length() < 2) {
        strMonth = "0" + strMonth;
      }
      strDay = IntToString(calendar.get(Calendar.DAY_OF_MONTH));
      while (strDay.length() < 2) {
        strDay = "0" + strDay;
      }
      strHour = IntToString(calendar.get(Calendar.HOUR_OF_DAY));
      while (strHour.length() < 2) {
        strHour = "0" + strHour;
      }
      strMinute = IntToString(calendar.get(Calendar.MINUTE));
      while (strMinute.length() < 2) {
        strMinute = "0" + strMinute;
      }
      strSecond = IntToString(calendar.get(Calendar.SECOND));
      while (strSecond.length() < 2) {
        strSecond = "0" + strSecond;
      }

      if (!blnMs) {
        strTimeStamp = strYear + strMonth + strDay + strHour + strMinute + strSecond;
        break;
      }

      strMillisecond = IntToString(calendar.get(Calendar.MILLISECOND));
      while (strMillisecond.length() < 3) {
        strMillisecond = "0" + strMillisecond;
      }

      strTimeStamp = strYear + strMonth + strDay + strHour + strMinute + strSecond + strMillisecond;

    } while(false);

    return strTimeStamp;

  }

  static String daysBetween(String date, String date2) {
    
    int iYear = 0;
    int iMonth = 0;
    int iDay = 0;
    
    Calendar calendar;
    Calendar calendar2;

    String strRet = "";
    
    iYear = CUtil.StringToInt(CUtil.left(date, 4));
    iMonth = CUtil.StringToInt(CUtil.mid(date, 4, 2));
    iDay = CUtil.StringToInt(CUtil.mid(date, 6, 2));
    calendar = Calendar.getInstance();
    calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    calendar.set(iYear, iMonth - 1, iDay, 12, 0, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    
    iYear = CUtil.StringToInt(CUtil.left(date2, 4));
    iMonth = CUtil.StringToInt(CUtil.mid(date2, 4, 2));
    iDay = CUtil.StringToInt(CUtil.mid(date2, 6, 2));
    calendar2 = Calendar.getInstance();
    calendar2.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    calendar2.set(iYear, iMonth - 1, iDay, 12, 0, 0);
    calendar2.set(Calendar.MILLISECOND, 0);
    
    long days = 0;
    
    if (calendar.after(calendar2)) {
      days = (calendar.getTimeInMillis() - calendar2.getTimeInMillis()) / (86400000);
    }
    else {
      days = (calendar2.getTimeInMillis() - calendar.getTimeInMillis()) / (86400000);
    }
    
    if (days < 0) {
      days = days * -1;
    }
    
    strRet = LongToString(days);
    
    return strRet;
    
  }
  static String timeDifference(String time1, String time2) {
    
    String strDiff = "000000";
    
    int iHour = 0;
    int iMinute = 0;
    int iSecond = 0;
    
    long ms = 0;
    long ms2 = 0;
    
    long separator1 = 0;
    long separator2 = 0;
    
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    calendar.set(2000, 1, 1, CUtil.StringToInt(CUtil.left(time1, 2)), CUtil.StringToInt(CUtil.mid(time1, 2, 2)), CUtil.StringToInt(CUtil.mid(time1, 4, 2)));
    calendar.set(Calendar.MILLISECOND, 0);
    
    Calendar calendar2 = Calendar.getInstance();
    calendar2.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    calendar2.set(2000, 1, 1, CUtil.StringToInt(CUtil.left(time2, 2)), CUtil.StringToInt(CUtil.mid(time2, 2, 2)), CUtil.StringToInt(CUtil.mid(time2, 4, 2)));
    calendar2.set(Calendar.MILLISECOND, 0);
    
    ms = calendar.getTimeInMillis();
    ms2 = calendar2.getTimeInMillis();
    
    ms = ms - ms2;
    
    separator1 = ms / 3600000;
    ms = ms - (separator1 * 1000 * 60 * 60);
    
    separator2 = ms / 60000;
    ms = ms - (separator2 * 1000 * 60);
    
    iSecond = (int)(ms / 1000);
    
    iHour = (int)separator1;
    iMinute = (int)separator2;
    
    strDiff = CUtil.padNumber(iHour, 2) + CUtil.padNumber(iMinute, 2) + CUtil.padNumber(iSecond, 2);
    
    return strDiff;
    
  }
  
  static void getNow(StringHolder date, StringHolder time) {
    
    Calendar calendar = Calendar.getInstance();
    
    if (date != null) {
      date.value = calendarToDate(calendar);
    }
    if (time != null) {
      time.value = calendarToTime(calendar, false);
    }
    
  }
  static void getNowWithMillis(StringHolder date, StringHolder time) {
    
    Calendar calendar = Calendar.getInstance();
    
    if (date != null) {
      date.value = calendarToDate(calendar);
    }
    if (time != null) {
      time.value = calendarToTime(calendar, true);
    }
    
  }
  static String getTimestamp() {
    
    StringHolder strDate = new StringHolder("");
    StringHolder strTime = new StringHolder("");
    
    getNowWithMillis(strDate, strTime);
    
    String strRet = strDate.value + strTime.value;
    
    return strRet;
    
  }
  
  static boolean utcToLocal(String date, String time, StringHolder convertDate, StringHolder convertTime) {
  
    boolean blnRet = true;
    
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    calendar.set(CUtil.StringToInt(CUtil.left(date, 4)), CUtil.StringToInt(CUtil.mid(date, 4, 2)) - 1, CUtil.StringToInt(CUtil.mid(date, 6, 2)), CUtil.StringToInt(CUtil.left(time, 2)), CUtil.StringToInt(CUtil.mid(time, 2, 2)), CUtil.StringToInt(CUtil.mid(time, 4, 2)));
    calendar.set(Calendar.MILLISECOND, CUtil.StringToInt(CUtil.mid(time, 6, 3)));
    
    long milliseconds1 = calendar.getTimeInMillis();
    long milliseconds2 = milliseconds1 + TimeZone.getDefault().getOffset(milliseconds1);
    calendar.setTimeInMillis(milliseconds2);
    
    // Convert Date
    convertDate.value = calendarToDate(calendar);
    
    // Convert Time
    convertTime.value = calendarToTime(calendar, !mid(time, 6, 3).equals(""));
    
    return blnRet;
    
  }
  static boolean localToUtc(String date, String time, StringHolder convertDate, StringHolder convertTime) {
  
    boolean blnRet = true;
    
    Calendar calendar = Calendar.getInstance();
    calendar.set(CUtil.StringToInt(CUtil.left(date, 4)), CUtil.StringToInt(CUtil.mid(date, 4, 2)) - 1, CUtil.StringToInt(CUtil.mid(date, 6, 2)), CUtil.StringToInt(CUtil.left(time, 2)), CUtil.StringToInt(CUtil.mid(time, 2, 2)), CUtil.StringToInt(CUtil.mid(time, 4, 2)));
    calendar.set(Calendar.MILLISECOND, CUtil.StringToInt(CUtil.mid(time, 6, 3)));
    
    long milliseconds1 = calendar.getTimeInMillis();
    long milliseconds2 = milliseconds1 - TimeZone.getDefault().getOffset(milliseconds1);
    calendar.setTimeInMillis(milliseconds2);
    
    // Convert Date
    convertDate.value = calendarToDate(calendar);
    
    // Convert Time
    convertTime.value = calendarToTime(calendar, !mid(time, 6, 3).equals(""));
    
    return blnRet;
    
  }
  
  public static long uptimeMillis() {

    long lngRet = SystemClock.uptimeMillis();

    return lngRet;

  }
  static String newUuid() {
    
    UUID uID = UUID.randomUUID();
    
    String strRet = uID.toString();
    
    return strRet;
    
  }
  static double nthRoot(double input, int x) {
    
    double dblRet = 0;
    double dblOld = 1;
    double epsilon;
    
    for (epsilon = 1; (epsilon / 2) + 1 != 1; epsilon = epsilon / 2);
    
    do {
      
      if (input == 0) {
        dblRet = 0;
        break;
      }
      
      if (!((x < 1) || ((input < 0) && (((x & 1) == 0))))) {
        //Newton iteration starting from 1
        while (true) {

          dblRet = (((x - 1) * dblOld) + (input / Math.pow(dblOld, x - 1))) / x;
          if (!(Math.abs(dblOld - dblRet) >= (Math.abs(dblRet) * 10 * epsilon))) {
            break;
          }
          dblOld = dblRet;

        }
        break;
      }
      
      dblRet = 0.0 / 0.0;

    } while(false);
    
    return dblRet;
    
  }
  static long randomBetween(long min, long max) {

    long lngDif = 0;
    long lngRet = 0;
    long lngLng = 0;

    do {
      
      lngDif = max - min;
      if (lngDif > 0) {
        Random rand = new Random();
        lngLng = rand.nextLong();
        lngRet = min + (Math.abs(lngLng) % (lngDif + 1));
      }
      else {
        lngRet = min;
      }
      
    } while(false);
    
    return lngRet;
    
  }
  
  static String hexToString(String hex, boolean blnShowZeros) {
    
    String parseStr = "";
    String strChar = "";
    
    int i = 0;
    String strRet = "";
    
    do {
      
      if ((hex.length() % 2) == 1) {
        hex = "0" + hex;
      }
      i = 0;
      strChar = mid(hex, i, 2);
      
      while (!strChar.equals("")) {
        
        try {
          parseStr = Integer.parseInt(strChar, 16) + "";
        }
        catch (Exception ex) {
          break;
        }
        
        if (blnShowZeros) {
          if (CUtil.StringToInt(parseStr) == 0) {
            strRet += ("<0>");
          }
          else {
            strRet += (escapeControlChars(String.valueOf((char)CUtil.StringToInt(parseStr)), false));
          }
        }
        else {
          strRet += String.valueOf((char)CUtil.StringToInt(parseStr));
        }
        
        i += 2;
        strChar = mid(hex, i, 2);
      }
      
    } while(false);
    
    return strRet;
    
  }
  
  static String stringToHex(String input) {

    String strRet = "";
    int len = 0;

    do {

      len = input.length();

      for (int idx = 0; idx < len; idx++) {
        strRet +=  right("00" + Integer.toHexString(input.charAt(idx)), 2);
      }
      
    } while(false);
    
    strRet = strRet.toUpperCase();

    return strRet;

  }
  static byte[] hexToBytes(String input) {
    
    int idx = 0;
    byte[] msg = null;
    
    String strChar = "";
    
    do {
      
      strChar = mid(input, idx, 2);
      if ((input.length() % 2) == 1) {
        input = "0" + input;
        strChar = mid(input, idx, 2);
      }
      
      msg = new byte[input.length() / 2];
      
      idx = 0;
      int mdx = 0;
      while (!strChar.equals("")) {
        
        try {
          msg[mdx] = (byte)Integer.parseInt(strChar, 16);
        }
        catch (Exception ex) {
          break;
        }
        
        idx += 2;
        strChar = mid(input, idx, 2);
        mdx++;
      }
      
    } while(false);
    
    return msg;
    
  }
  static String bytesToHex(byte[] data, String separator) {
    
    String strRet = "";
    
    do {
      
      if (data == null) {
        strRet = "";
        break;
      }
      
      int len = data.length;
      
      for (int idx = 0; idx < len; idx++) {
        String strByte = "";
        
        strByte =  Integer.toHexString((int)data[idx]);
        
        if (idx > 0) {
          strRet += separator;
        }
        strRet =  strRet + right("00" + strByte, 2);
      }
      
    } while(false);
    
    strRet = strRet.toUpperCase();
    
    return strRet;
    
  }
  static long hexToLong(String hex) {
    
    long lngRet = 0;
    
    do {
      
      if (hex.equals("")) {
        lngRet = 0;
        break;
      }
      
      try {
        lngRet = Long.parseLong(hex, 16);
      }
      catch (Exception ex) {
        lngRet = 0;
      }
      
    } while(false);
    
    return lngRet;
    
  }
  static String longToHex(long decimal) {
    
    String strRet = Long.toHexString(decimal).toUpperCase();
    
    if (strRet.length() == 1) {
      strRet = "0" + strRet;
    }
    
    return strRet;
    
  }
  static String intToHex(int decimal) {
    
    String strRet = "";
    
    strRet = Integer.toHexString(decimal);
    
    if (strRet.length() == 1) {
      strRet = "0" + strRet;
    }
    
    return strRet;
    
  }
  static long binaryToLong(String binary) {
    
    long lngRet = 0;
    
    do {
      
      lngRet = Long.parseLong(binary, 2);
      
    } while(false);
    
    return lngRet;
    
  }
  static String longToBinary(long decimal) {
    
    String strRet = "";
    
    do {
      
      strRet = Long.toBinaryString(decimal);
      
    } while(false);
    
    return strRet;
    
  }
  static String hexToBinary(String hex) {
    
    String strRet = "";
    long lngDec = 0;
    
    do {
      
      int len = hex.length();
      if (len < 8) {
        
        lngDec = hexToLong(hex);
        strRet = longToBinary(lngDec);
        break;
        
      }
      
      do {
        
        String strCut = "";
        
        strCut = CUtil.right(hex, 2);
        hex = CUtil.left(hex, hex.length() - 2);
        
        lngDec = hexToLong(strCut);
        strCut = longToBinary(lngDec);
        strCut = CUtil.right("00000000" + strCut, 8);
        
        strRet = strCut + strRet;
        
      } while(hex.length() > 0);
      
    } while(false);
    
    return strRet;
    
  }
  static String binaryToHex(String binary) {
    
    String strRet = "";
    long lngDec = 0;
    
    do {
      
      int len = binary.length();
      if (len < 32) {
        
        lngDec = binaryToLong(binary);
        strRet = longToHex(lngDec);
        break;
        
      }
      
      do {
        
        String strCut = "";
        
        strCut = CUtil.right(binary, 8);
        binary = CUtil.left(binary, binary.length() - 8);
        
        lngDec = binaryToLong(strCut);
        strCut = longToHex(lngDec);
        
        strRet = strCut + strRet;
        
      } while(binary.length() > 0);
      
    } while(false);
    
    return strRet;
    
  }
  
  static int swapBytes(int input) {

    int iRet = 0;
    
    iRet = ((input & 0x00ff) << 8) + ((input & 0xff00) >> 8);

    return iRet;

  }
  static void swapCharBytes(char[] input) {

    int len = input.length;

    for (int idx = 0; idx < len; idx++) {
      input[idx] = (char)swapBytes((int)input[idx]);
    }

  }
  static String swapStringBytes(String arg) {

    int len = arg.length();

    char[] data = new char[len];

    arg.getChars(0, len, data, 0);

    swapCharBytes(data);

    return String.valueOf(data);

  }
  static String escapeControlChars(String input, boolean blnUni) {
    
    String strRet = "";
    char strChar = 0;
    
    int mdx = (blnUni ? 255 : 31);
    
    for (int idx = 0; idx < input.length(); idx++) {
      
      strChar = input.charAt(idx);
      if ((strChar > mdx) && (strChar != '<') && (strChar != '\"')) {
        strRet += String.valueOf(input.charAt(idx));
      }
      else {
        strRet += "<" + CUtil.IntToString((int)strChar) + ">";
      }
      
    }
    
    return strRet;
    
  }
  static String unescapeControlChars(String input) {
    
    String strRet = "";
    String strHex = "";
    
    int iDec = 0;
    
    do {
      
      strRet = input.replace("<10>", "\n");
      strRet = strRet.replace("<13>", "\r");
      
      if (!((strRet.indexOf('<') >= 0) && (strRet.indexOf('>') >= 0))) {
        break;
      }
      
      for (int idx = 1; idx <= 255; idx++) {
        
        strHex = CUtil.IntToString(idx);
        
        strRet = strRet.replace("<" + strHex + ">", String.valueOf((char)idx));
        
      }
      
    } while(false);
    
    iDec = 0;
    while (iDec != -1) {
      
      iDec = lastIndexOf(strRet, "<0>");
      
      if (iDec == -1) {
        break;
      }
      
      strRet = CUtil.left(strRet, iDec) + String.valueOf((char)0) + CUtil.substringFrom(strRet, iDec + 3);

    }
    
    return strRet;
    
  }
  static String escapeBytes(byte[] input, int len) {
    
    String strRet = "";
    
    for (int idx = 0; idx < len; idx++) {
      
      if (input[idx] >= 32) {
        if (input[idx] != '<') {
          if (input[idx] != '\"') {
            strRet += String.valueOf(CUtil.byteToChar(input[idx]));
            continue;
          }
        }
      }
      
      strRet += ("<" + CUtil.IntToString((int)input[idx]) + ">");
      
    }
    
    return strRet;
    
  }
  static int lastIndexOf(String input, String strSearch) {
    return input.lastIndexOf(strSearch);
  }
  
  static byte[] stringToBytes(String input) {
    
    int len = input.length();
    
    byte[] data = null;
    
    do {
      
      if (len == 0) {
        data = new byte[0];
        break;
      }
      
      data = new byte[len];
      
      for (int idx = 0; idx < len; idx++) {
        data[idx] = CUtil.charToByte(input.charAt(idx));
      }
      
    } while(false);
    
    return data;
    
  }
  static byte[] toUtf16LeBytes(String input) {

    byte[] data = null;

    try {
      data = input.getBytes("UTF-16LE");
    }
    catch(UnsupportedEncodingException exc) {

    }

    return data;

  }
  static void copyStringToBytes(String input, int len, byte[] mnd, int start) {
    
    for (int idx = 0; idx < len; idx++) {
      
      mnd[start + idx] = (byte)input.charAt(idx);
      
    }
    
  }
  
  public static String bytesToString(byte[] data, int len) {
    
    String strRet = "";
    
    char[] mnd = null;
    
    do {
      
      if (data == null) {
        strRet = "";
        break;
      }
      
      if (len == 0) {
        strRet = "";
        break;
      }

      mnd = new char[len];
      for (int idx = 0; idx < len; idx++) {
        mnd[idx] = CUtil.byteToChar(data[idx]);
      }
      
      strRet = String.valueOf(mnd);
      
    } while(false);
    
    return strRet;
    
  }

  public static String bytesToStringAll(byte[] data) {
    
    String strRet = "";
    
    do {
      
      if (data == null) {
        strRet = "";
        break;
      }
      
      strRet = bytesToString(data, data.length);
      
    } while(false);
    
    return strRet;
    
  }
  static char byteToChar(byte byt) {

    char chr = 0;
    int i = 0;

    do {

      if (byt < 0) {
        i = (int)byt + 256;
      }
      else {
        i = (int)byt;
      }

      chr = (char)i;

    } while(false);

    return chr;

  }
  static byte charToByte(char chr) {

    byte byt = 0;
    int i = 0;
    
    do {
      
      i = (int)chr;
      if (i > 127) {
        i = i - 256;
      }

      byt = (byte)i;
      
    } while(false);
    
    return byt;
    
  }
  static int toUnsigned(byte byt) {
    return (byt & 0xff);
  }
  static String utf16LeToString(byte[] data, int start, int len) {
    
    String strRet = "";
    
    do {
      
      if (data == null) {
        strRet = "";
        break;
      }

      try {
        strRet = new String(data, start, len, "UTF-16LE");
      }
      catch (UnsupportedEncodingException exc) {

      }

    } while(false);
    
    return strRet;
    
  }
  static String decodeBytes(byte[] data, String charSet) {
    
    String strRet = "";
    
    do {
      
      if (charSet.equals("")) {
        strRet = bytesToString(data, data.length);
        break;
      }
      
      try {
        strRet = new String(data, charSet);
      }
      catch (Exception ex) {
        strRet = bytesToString(data, data.length);
        break;
      }
      
    } while(false);
    
    return strRet;
    
  }
  
  static String utf8ToString(String input) {
  
    byte[] data = stringToBytes(input);
    String strRet = utf8BytesToString(data);
  
    return strRet;
  
  }
  static String utf8BytesToString(byte[] data) {
  
    String strRet = "";
  
    do {
  
      if (data == null) {
        strRet = "";
        break;
      }
  
      strRet = decodeUtf8(data, data.length);
  
    } while(false);

    return strRet;

  }
  
  static String decodeUtf8(byte[] data, int len) {
    
    String strRet = "";
    
    do {
      
      if (data == null) {
        strRet = "";
        break;
      }

      try {
        
        if (len < 3) {
          strRet = new String(data, 0, len, "UTF-8");
          break;
        }

        int intro = 0;

        //Skip the byte order mark
        if ((int)data[0] != -17) {
        }
        else if ((int)data[1] != -69) {
        }
        else if ((int)data[2] != -65) {
        }
        else {
          intro = 3;
        }

        strRet = new String(data, intro, len - intro, "UTF-8");

      }
      catch (UnsupportedEncodingException exc) {

      }
      
    } while(false);
    
    return strRet;
    
  }
  static int utf8Length(String input) {
  
    int iRet = -1;
  
    do {
  
      byte[] data = null;
  
      try {
  
        data = input.getBytes("UTF-8");
  
      }
      catch (UnsupportedEncodingException exc) {
  
        break;
  
      }
  
      if (data == null) {
        break;
      }
  
      iRet = data.length;
  
    } while(false);
  
    return iRet;
  
  }
  static String stringToUtf8(String input) {
  
    String strRet = "";
    byte[] data = null;
  
    do {
  
      try {
  
        data = input.getBytes("UTF-8");
  
      }
      catch (UnsupportedEncodingException exc) {
  
        break;
  
      }
  
      if (data == null) {
        break;
      }
  
      strRet = bytesToString(data, data.length);
  
    } while(false);
  
    return strRet;
  
  }
  static byte[] toUtf8Bytes(String input) {
  
    byte[] data = null;
  
    try {
  
      data = input.getBytes("UTF-8");
  
    }
    catch (Exception exc) {
      data = null;
    }
  
    return data;
  
  }
  static String utf7ToString(String input) {
    
    byte[] data = stringToBytes(input);
    String strRet = utf7BytesToString(data);
    
    return strRet;
    
  }
  static String utf7BytesToString(byte[] data) {
    
    String strRet = "";
    
    do {
      
      if (data == null) {
        strRet = "";
        break;
      }
      
      strRet = decodeUtf7(data, data.length);
      
    } while(false);
    
    return strRet;
    
  }
  
  static String decodeUtf7(byte[] data, int len) {
    
    String strRet = "";
    
    do {
      
      if (data == null) {
        strRet = "";
        break;
      }
      
      try {
        strRet = new String(data, 0, len, "UTF-7");
      }
      catch (UnsupportedEncodingException exc) {
        
      }
      
    } while(false);
    
    return strRet;
    
  }
  static String stringToUtf7(String input) {
    
    String strRet = "";
    byte[] data = null;
    
    do {
      
      try {
        data = input.getBytes("UTF-7");
      }
      catch (UnsupportedEncodingException exc) {
        break;
      }
      
      if (data == null) {
        break;
      }
      
      strRet = bytesToString(data, data.length);
      
    } while(false);
    
    return strRet;
    
  }
  static byte[] toUtf7Bytes(String input) {
    
    byte[] data = null;
    
    try {
      data = input.getBytes("UTF-7");
    }
    catch (UnsupportedEncodingException ex) {
      data = null;
    }
    
    return data;
    
  }
  static String latin1ToString(String input) {
  
    byte[] data = stringToBytes(input);
    String strRet = latin1BytesToString(data);
  
    return strRet;
  
  }
  static String latin1BytesToString(byte[] data) {
  
    String strRet = "";
  
    do {
  
      if (data == null) {
        strRet = "";
        break;
      }
  
      strRet = decodeLatin1(data, data.length);
  
    } while(false);
  
    return strRet;
  
  }
  
  static String decodeLatin1(byte[] data, int len) {
  
    String strRet = "";
  
    do {
  
      if (data == null) {
        strRet = "";
        break;
      }
  
      try {
        strRet = new String(data, 0, len, "ISO-8859-1");
      }
      catch (UnsupportedEncodingException exc) {
  
      }
  
    } while(false);
  
    return strRet;
  
  }
  static String stringToLatin1(String input) {
  
    String strRet = "";
    byte[] data = null;
  
    do {
  
      try {
        data = input.getBytes("ISO-8859-1");
      }
      catch (UnsupportedEncodingException exc) {
        break;
      }
  
      if (data == null) {
        break;
      }
  
      strRet = bytesToString(data, data.length);
  
    } while(false);
  
    return strRet;
  
  }
  static byte[] toLatin1Bytes(String input) {
  
    byte[] data = null;
  
    try {
      data = input.getBytes("ISO-8859-1");
    }
    catch (UnsupportedEncodingException ex) {
      data = null;
    }
  
    return data;
  
  }
  
  static String normalizeNumber(String text) {
    
    String strRet = "0";
    
    do {
      
      if (text == null) {
        strRet = "0";
        break;
      }
      
      if (text.equals("")) {
        strRet = "0";
        break;
      }
      
      try {
        strRet = Double.parseDouble(text) + "";
        if (strRet.endsWith(".0")) {
          strRet = CUtil.left(strRet, strRet.length() - 2);
        }
      }
      catch (Exception ex) {
        strRet = "0";
      }
      
    } while(false);
    
    return strRet;
    
  }
  static boolean isNumeric(String text, int len) {
    
    char car = 0;
    
    for (int idx = 0; idx < len; idx++) {
      
      car = text.charAt(idx);
      if (Character.isDigit(car) || (car == '.') || (car == '-') || (car == '+')) {
        continue;
      }
      
      return false;
      
    }
    
    return true;
    
  }
  static boolean isDigits(String text, int len) {
    
    for (int idx = 0; idx < len; idx++) {
      
      if (Character.isDigit(text.charAt(idx))) {
        continue;
      }
      
      return false;
      
    }
    
    return true;
    
  }
  
  static String encode(String input, String info, boolean blnStore) {

    String strRet = "";
    int len = input.length();
    int blk = info.length();
    char[] data = input.toCharArray();
    char[] desmemts = info.toCharArray();
    char[] ero = null;

    if (blnStore) {

      ero = new char[len * 5];

    }
    else {

      ero = new char[len];

    }

    encodeChars(data, len, ero, desmemts, blk, blnStore);
    strRet = String.valueOf(ero);

    return strRet;

  }
  public static String decode(String input, String info, boolean blnStore) {

    String strRet = "";
    int len = input.length();
    int blk = info.length();
    char[] data = input.toCharArray();
    char[] desmemts = info.toCharArray();
    char[] ero = null;

    if (blnStore) {

      ero = new char[len / 5];

    }
    else {

      ero = new char[len];

    }

    decodeChars(data, len, ero, desmemts, blk, blnStore);
    strRet =  String.valueOf(ero);

    return strRet;

  }

  static void encodeChars(char[] akt, int lon, char[] matrix, char[] key, int blk, boolean blnStore) {

    int mdx = -1;
    char[] ero = null;

    if (blnStore) {

      ero = new char[lon];

    }
    else {

      ero = matrix;

    }

    for (int idx = 0; idx < lon; idx++) {

      mdx++;
      if (mdx >= blk) {
        mdx = 0;
      }

      ero[idx] = (char)((akt[idx] + key[mdx]) % 65536);

    }

    if (blnStore) {

      charsToDigits(ero, lon, matrix);

    }

    return;

  }
  static void decodeChars(char[] data, int lon, char[] matrix, char[] key, int blk, boolean blnStore) {

    char[] mndAkt = null;

    int olm = lon / 5;
    int mdx = -1;
    int mba = 0;

    do {

      if (lon == 0) {
        break;
      }

      if (blnStore) {

        mndAkt = new char[olm];
        digitsToChars(data, lon, mndAkt);

        data = mndAkt;
        lon = olm;

      }

      for (int idx = 0; idx < lon; idx++) {

        mdx++;
        if (mdx >= blk) {
          mdx = 0;
        }

        mba = (((int)data[idx]) - key[mdx]);
        if (mba < 0) {
          mba = mba + 65536;
        }
        matrix[idx] = (char)mba;

      }

    } while(false);

    return;

  }
  static void charsToDigits(char[] data, int lon, char[] ero) {

    int idx = 0;
    String strAkt = "";

    for (int mdx = 0; mdx < lon; mdx++) {

      strAkt = padNumber((int)data[mdx], 5);

      for (int mba = 0; mba < 5; mba++) {

        idx = (mdx * 5) + mba;
        ero[idx] = strAkt.charAt(mba);

      }

    }

    return;

  }
  static void digitsToChars(char[] data, int lon, char[] number) {

    char[] matrix = null;

    int olm = lon / 5;
    int idx = 0;

    for (int mdx = 0; mdx < olm; mdx++) {

      idx = ((5 * mdx));
      matrix = new char[5];
      matrix[0] = data[idx];
      matrix[1] = data[idx + 1];
      matrix[2] = data[idx + 2];
      matrix[3] = data[idx + 3];
      matrix[4] = data[idx + 4];

      idx = CUtil.StringToInt(String.valueOf(matrix));
      number[mdx] = (char)idx;

    }

    return;

  }

  public static boolean copyFile(String source, String destination, boolean blnFailIfExists, StringHolder error, Context androidContext) {
    
    boolean blnError = false;
    
    FileChannel sourceCh = null;
    FileChannel destinationCh = null;
    InputStream stream = null;
    FileOutputStream destinationStream = null;
    
    File src = null;
    File dst = null;
    
    if (error != null) {
      error.value = "";
    }
    
    src = new File(source);
    
    //A source that is not a file may be a content uri
    if (!src.exists() && androidContext != null && source.contains("://")) {
      try {
        stream = androidContext.getContentResolver().openInputStream(Uri.parse(source));
      } catch (Exception ex) {
        
      }
    }
    
    if (destination.endsWith("/")) {
      dst = new File(destination + src.getName());
    }
    else {
      dst = new File(destination);
    }
    
    try {
      
      do {
        
        if(stream == null) {
          
          try {
            sourceCh = new FileInputStream(src).getChannel();
          }
          catch (IOException exc) {
            blnError = true;
            if (error != null) {
              error.value = exc.getMessage();
            }
            break;
          }
          
        }
        
        try {
          
          if(!dst.exists()) {
            try {
              dst.createNewFile();
            }
            catch (IOException ex) {
              blnError = true;
              if (error != null) {
                error.value = ex.getMessage();
              }
              break;
            }
          }
          else if(blnFailIfExists) {
            blnError = true;
            if (error != null) {
              error.value = "File \"" + destination + "\"already exists!";
            }
            break;
          }
          
          if (stream == null) {
            destinationCh = new FileOutputStream(dst).getChannel();
            destinationCh.transferFrom(sourceCh, 0, sourceCh.size());
          } else {
            destinationStream = new FileOutputStream(dst);
            int len;
            byte[] mndBuffer = new byte[256 * 512];
            
            while ((len = stream.read(mndBuffer)) > 0) {
              destinationStream.write(mndBuffer, 0, len);
            }
          }
        }
        catch(IOException ex) {
          blnError = true;
          if (error != null) {
            error.value = ex.getMessage();
          }
          break;
        }
        
        blnError = false;

      } while(false);
      
    }
    finally {
      
      if(sourceCh != null) {
        try {
          sourceCh.close();
        }
        catch (IOException exc) {
          blnError = true;
          if (error != null) {
            if (!error.value.equals("")) {
              error.value = exc.getMessage();
            }
          }
        }
      }
      
      if (stream != null) {
        try {
          stream.close();
        }
        catch (IOException exc) {
          blnError = true;
          if (error != null) {
            if (!error.value.equals("")) {
              error.value = exc.getMessage();
            }
          }
        }
      }
      
      if(destinationCh != null) {
        try {
          destinationCh.close();
        }
        catch (IOException exc) {
          blnError = true;
          if (error != null) {
            if (!error.value.equals("")) {
              error.value = exc.getMessage();
            }
          }
        }
      }
      
      if(destinationStream != null) {
        try {
          destinationStream.close();
        }
        catch (IOException exc) {
          blnError = true;
          if (error != null) {
            if (!error.value.equals("")) {
              error.value = exc.getMessage();
            }
          }
        }
      }
      
    }

    return !blnError;

  }
  public static boolean copyStream(InputStream in, OutputStream destinationStream, StringHolder error) {
    
    boolean blnError = false;
    
    if (error != null) {
      error.value = "";
    }
    
    try {
    
        try {
          int len;
          byte[] mndBuffer = new byte[256 * 32];
          
          while ((len = in.read(mndBuffer)) > 0) {
            destinationStream.write(mndBuffer, 0, len);
          }
        }
        catch(Exception ex) {
          blnError = true;
          if (error != null) {
            error.value = ex.getMessage();
          }
        }
    }
    finally {
      if(in != null) {
        try {
            in.close();
        }
        catch (IOException exc) {
            blnError = true;
            if (error != null) {
                if (!error.value.equals("")) {
                    error.value = exc.getMessage();
                }
            }
        }
      }
      if(destinationStream != null) {
        try {
            destinationStream.close();
        }
        catch (IOException exc) {
          blnError = true;
          if (error != null) {
            if (!error.value.equals("")) {
              error.value = exc.getMessage();
            }
          }
        }
      }
    }
    
    return !blnError;
    
  }
  
  static void sleepMillis(int millis) {
    
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ex) {
      // Do nothing
    }
    
  }
  public static void runOnUiThread(final boolean blnWait, Handler handler, final Refreshable refreshable) {

    do {
      
      if (CDadosCarregados.uiThreadId == android.os.Process.myTid()) {
        refreshable.refresh();
        break;
      }

      final Object lock = new Object();
      final AtomicBoolean completed = new AtomicBoolean(false);
      
      if (blnWait) {
        completed.set(false);
      }
      
      if (!handler.post(new Runnable() {

        public void run() {

          refreshable.refresh();

          if (blnWait) {
            completed.set(true);
            synchronized(lock) {
              lock.notify();
            }
          }

        }

      })) {
        throw new EmptyStackException();
      }
      
      if (blnWait) {
        
        while (!completed.get()) {
          synchronized (lock) {
            try {
              lock.wait(500);
            } catch (Exception e) {
              //do nothing
            }
          }
        }
        
      }
      
    } while(false);

    return;

  }
  static void keepScreenAwake(Context context) {

    PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    
    do {
      if (powerManager != null) {
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "IdleTimerReset");
        wakeLock.acquire();
        sleepMillis(1);
        wakeLock.release();
        break;
      }
    } while(false);
    
  }
  static void reboot(Context ctx) {

    PowerManager pwr = null;

    do {

      try {

        pwr = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
        if (pwr == null) {
          break;
        }  

        pwr.reboot(null);

      }
      catch (Exception ex) {
        break;
      }

    } while(false);

    return;

  }
  static void probePowerManager(Context ctx) {

    PowerManager pwr = null;

    do {

      pwr = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
      if (pwr == null) {
        break;
      }

    } while(false);

    return;

  }
  static void idle(Context ctx) {

  }
  static void pollPowerManager(Context ctx) {

    PowerManager pwr = null;

    do {

      pwr = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
      if (pwr == null) {
        break;
      }

    } while(false);

    return;

  }
  static void queryPowerManager(Context ctx) {

    PowerManager pwr = null;

    do {

      pwr = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
      if (pwr == null) {
        break;
      }

    } while(false);

    return;

  }
  
  static String compressFile(int mode, String strSource, String strTarget) {

    String strRet = "";
    byte[] mndData = null;

    File fleTracer = null;
    File fleSource = null;

    FileInputStream fleReader = null;

    ZipOutputStream objZipStream = null;
    ZipEntry objEntry = null;

    do {

      strSource = CUtil.toForwardSlashes(strSource);
      strTarget = CUtil.toForwardSlashes(strTarget);

      fleTracer = new File(strTarget);
      fleSource = new File(strSource);

      if (fileExists(strTarget)) {

        if (!fleTracer.delete()) {
          strRet = "Error deleting existing target file!";
          break;
        }

      }
      
      if (mode == 2) {
        
        try {
        
          LzmaUtil.compressFile(strSource, strTarget, 1);
          strRet = "";
        
        }
        catch(Exception exc) {
          strRet = "Error message:" + exc.getMessage();
        }
        break;
        
      }
      
      try {
        objZipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(strTarget)));
      }
      catch(Exception exc) {
        fleTracer.delete();
        fleTracer = null;
        objZipStream = null;
        strRet = "Error creating zip file!\r\n" + exc.getMessage();
        break;
      }

      try {

        fleReader = new FileInputStream(strSource);
        objEntry = new ZipEntry(fleSource.getName());

        objEntry.setMethod(ZipEntry.DEFLATED);
        objZipStream.putNextEntry(objEntry);

        mndData = new byte[1024];
        int intRead = 0;

        while (true) {
              
          intRead = fleReader.read(mndData);
          if (intRead <= 0) {
              break;
          }

          objZipStream.write(mndData, 0, intRead);
        }

        objZipStream.closeEntry();
        objEntry = null;
        
        fleReader.close();
        fleReader = null;

      }
      catch(Exception exc) {

        objEntry = null;

        if (fleReader != null) {
          try {
            fleReader.close();
          }
          catch(Exception exc2) {
          }
          fleReader = null;
        }

        try {
          objZipStream.close();
        }
        catch(Exception exc2) {
          objZipStream = null;
        }

        fleTracer.delete();

        strRet = "Error adding file to zip!\r\n" + exc.getMessage();
        break;

      }

      try {
        objZipStream.close();
        objZipStream = null;
      }
      catch(Exception exc) {

        fleTracer.delete();

        objZipStream = null;
        strRet = "Error closing zip file!\r\n" + exc.getMessage();
        break;

      }

      mndData = null;
      strRet = "";

    } while(false);

    return strRet;

  }
  
  public static String decompressFile(int mode, String strSource, String strTarget) {

    String strRet = "";
    File fleTracer = null;
    byte[] data;

    BufferedOutputStream rderFile = null;
    ZipInputStream zipStream = null;

    do {

      strSource = CUtil.toForwardSlashes(strSource);
      strTarget = CUtil.toForwardSlashes(strTarget);

      fleTracer = new File(strTarget);
      if (fileExists(strTarget)) {

        if (!fleTracer.delete()) {
          strRet = "Error deleting existing target file!";
          break;
        }

      }
      
      if (mode == 2) {
          
        try {
            
          LzmaUtil.decompressFile(strSource, strTarget);
          strRet = "";
            
        }
        catch(Exception exc) {
          strRet = "Error message:" + exc.getMessage();
        }
        break;
            
      }
      
      data = new byte[1024];

      try {
        zipStream = new ZipInputStream(new FileInputStream(strSource));
      }
      catch(Exception exc) {
        strRet = "Error opening zip file!\r\n" + exc.getMessage();
        break;
      }

      try {

        if (zipStream.getNextEntry() == null) {

          try {
            zipStream.close();
          }
          catch(Exception exc2) {
          }
          strRet = "Error unzipping file! File has no file compressed!";
          break;

        }

        rderFile = new BufferedOutputStream(new FileOutputStream(strTarget));

      }
      catch(Exception exc) {
        if (rderFile != null) {
          try {
            rderFile.close();
          }
          catch(Exception exc2) {
          }
          rderFile = null;
        }

        try {
          zipStream.close();
        }
        catch(Exception exc2) {
        }

        fleTracer.delete();

        strRet = "Error unzipping file!\r\n" + exc.getMessage();
        break;

      }

      try {

        int intRead = 0;
        while (true) {

          intRead = zipStream.read(data);
          if (intRead <= 0) {
              break;
          }

          rderFile.write(data, 0, intRead);
        }

        rderFile.flush();
        rderFile.close();

      }
      catch(Exception exc) {
        if (rderFile != null) {
          try {
            rderFile.close();
          }
          catch(Exception exc2) {
          }
          rderFile = null;
        }

        try {
          zipStream.close();
        }
        catch(Exception exc2) {
        }

        fleTracer.delete();

        strRet = "Error unzipping file!\r\n" + exc.getMessage();
        break;

      }

      try {
        zipStream.close();
      }
      catch(Exception exc) {

        try {
          zipStream.close();
        }
        catch(Exception exc2) {
        }

        fleTracer.delete();

        strRet = "Error unzipping file!\r\n" + exc.getMessage();
        break;

      }

      strRet = "";

    } while(false);

    return strRet;

  }

  public static String toForwardSlashes(String path) {

    String strRet = "";

    strRet = path.replace('\\', '/');

    return strRet;

  }
  
  static boolean deleteDirectory(String path, boolean blnNonEmpty) {

    File fleDir = null;
    File[] amtFiles = null;

    boolean blnRet = false;

    do {

      fleDir = new File(path);
      if (!fleDir.isDirectory() || !fleDir.exists()) {

        blnRet = false;
        break;
      }

      amtFiles = fleDir.listFiles();
      if (amtFiles != null) {

        for (int idx = 0; idx < amtFiles.length; idx++) {

          if ((!amtFiles[idx].getName().equals(".")) && (!amtFiles[idx].getName().equals(".."))) {

            if (amtFiles[idx].isDirectory()) {
            
              //Sub directories are only removed when deleting recursively
              if (!blnNonEmpty) {
                continue;
              }

              if (!deleteDirectory(amtFiles[idx].getAbsolutePath(), true)) {
                return false;
              }
            
              //The recursive call already removes the directory itself
              if (amtFiles[idx].exists() && !amtFiles[idx].delete()) {
                return false;
              }

            }
            else {

              if (!amtFiles[idx].delete()) {
                return false;
              }

            }

          }

        }

      }

      blnRet = fleDir.delete();

    } while(false);

    return blnRet;

  }
  
  static String wrapXmlRoot(String xml) {
    
    String strRet = "";
    
    int idx = -1;
    int rdx = -1;
    int end = -1;
    
    do {
      
      //Skip the leading xml instruction tags
      idx = xml.indexOf("<?");
      rdx = xml.indexOf('<');
      
      while ((idx >= 0) && (idx == rdx)) {
        
        idx += 2;
        int close = xml.indexOf("?>", idx);
        if (close <= 0) {
          break;
        }
        idx = xml.indexOf("<?", close);
        rdx = xml.indexOf('<', close);
        end = close;
        
      }
      
      if (end >= 0) {
        
        strRet = CUtil.left(xml, end + 2) + "<kalipso_root>" + CUtil.substringFrom(xml, end + 2) + "</kalipso_root>";
        
      }
      else {
        
        strRet = "<kalipso_root>" + xml + "</kalipso_root>";
        
      }
      
    } while(false);
    
    return strRet;
    
  }
  static String getElementName(Element element, boolean blnIgnoreNsPrefix) {
    
    String strRet = "";
    
    do {
      
      if (element == null) {
        strRet = "";
        break;
      }
      
      strRet = element.getTagName();
      
      if (blnIgnoreNsPrefix) {
        
        if (strRet.indexOf(':') >= 0) {
          strRet = CUtil.substringAfter(strRet, ":");
        }
        
      }
      
    } while(false);
    
    return strRet;
    
  }
  static String getNodeName(Node node, boolean blnIgnoreNsPrefix) {
    
    String strRet = "";
    
    do {
      
      if (node == null) {
        strRet = "";
        break;
      }
      
      strRet = node.getNodeName();
      
      if (blnIgnoreNsPrefix) {
        
        if (strRet.indexOf(':') >= 0) {
          strRet = CUtil.substringAfter(strRet, ":");
        }
        
      }
      
    } while(false);
    
    return strRet;
    
  }
  
  static Element findChildElement(Element elmRoot, int index, String name, boolean blnIgnoreNsPrefix, boolean blnRecursive) {
    
    int len = 0;
    int mdx = 0;
    
    Element found = null;
    
    do {
      
      if (elmRoot == null) {
        found = null;
        break;
      }
      
      len = elmRoot.getChildNodes().getLength();
      if (len == 0) {
        found = null;
        break;
      }
      
      NodeList children = elmRoot.getChildNodes();
      mdx = 0;
      
      for (int idx = 0; idx < len; idx++) {
        
        if (children.item(idx).getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }

        if (getNodeName(children.item(idx), blnIgnoreNsPrefix).equalsIgnoreCase(name)) {
        }
        else {
          continue;
        }
        
        mdx += 1;
        if (mdx <= index) {
          continue;
        }
        
        found = (Element)children.item(idx);
        break;
      }
      
      if (found != null) {
        break;
      }
      
      if (blnRecursive) {
        
        for (int idx = 0; idx < len; idx++) {
          
          if (children.item(idx).getNodeType() != Node.ELEMENT_NODE) {
            continue;
          }

          found = findChildElement((Element)children.item(idx), index, name, blnIgnoreNsPrefix, blnRecursive);
          if (found != null) {
            break;
          }
          
        }
        
      }
      
    } while(false);
    
    return found;
    
  }
  static Element findNextChildElement(Element elmRoot, int index, String name, boolean blnIgnoreNsPrefix, boolean blnRecursive, IntHolder start_index, IntHolder idx) {
    
    int len = 0;
    int mdx = 0;
    int hdx = 0;
    
    Element found = null;
    
    do {
      
      if (elmRoot == null) {
        found = null;
        break;
      }
      
      len = elmRoot.getChildNodes().getLength();
      if (len == 0) {
        found = null;
        break;
      }
      
      mdx = idx.value;
      hdx = start_index.value;
      NodeList children = elmRoot.getChildNodes();
      
      for (int rdx = hdx; rdx < len; rdx++) {
        
        if (children.item(rdx).getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }
        
        if (getNodeName(children.item(rdx), blnIgnoreNsPrefix).equalsIgnoreCase(name)) {
        }
        else {
          continue;
        }
        
        mdx += 1;
        if (mdx <= index) {
          continue;
        }
        
        idx.value = mdx;
        start_index.value = rdx + 1;
        
        found = (Element)children.item(rdx);
        break;
      }
      
      if (found != null) {
        break;
      }
      
      if (blnRecursive) {
        
        for (int rdx = 0; rdx < len; rdx++) {
          
          if (children.item(rdx).getNodeType() != Node.ELEMENT_NODE) {
            continue;
          }
          
          found = findNextChildElement((Element)children.item(rdx), index, name, blnIgnoreNsPrefix, blnRecursive, start_index, idx);
          if (found != null) {
            break;
          }
          
        }
        
      }
      
    } while(false);
    
    return found;
    
  }
  static int countChildElements(Element elmRoot) {
    
    int iRet = 0;
    
    do {
      
      int len = elmRoot.getChildNodes().getLength();
      if (len == 0) {
        
        iRet = 0;
        break;
        
      }
      
      iRet = 0;

      NodeList children = elmRoot.getChildNodes();
      for (int idx = 0; idx < len; idx++) {
        
        if (children.item(idx).getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }
        
        iRet += 1;
          
      }
      
    } while(false);
    
    return iRet;
    
  }
  static Element firstChildElement(Element elmRoot) {
    
    Element found = null;
    
    do {
      
      int len = elmRoot.getChildNodes().getLength();
      if (len == 0) {
        
        found = null;
        break;
        
      }
      
      NodeList children = elmRoot.getChildNodes();
      for (int idx = 0; idx < len; idx++) {
        
        if (children.item(idx).getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }
        //Return the first found
        found = (Element)children.item(idx);
        break;
          
      }
      
    } while(false);
    
    return found;

  }
  
  static Attr findAttribute(Element element, String name) {
    
    Attr found = null;
    
    do {
      
      if (element == null) {
        found = null;
        break;
      }
      
      int len = element.getAttributes().getLength();
      if (len == 0) {
        found = null;
        break;
      }
      
      NamedNodeMap attributes = element.getAttributes();
      for (int idx = 0; idx < len; idx++) {
        
        if (attributes.item(idx).getNodeName().equalsIgnoreCase(name)) {
        }
        else {
          continue;
        }
        
        found = (Attr)attributes.item(idx);
        break;
        
      }
      
    } while(false);
    
    return found;
    
  }
  static String attributeValue(Attr attribute) {
    
    String strRet = "";
    
    do {
      
      if (attribute == null) {
        strRet = "";
        break;
      }
      
      strRet = attribute.getValue();
      
    } while(false);
    
    return strRet;
    
  }
  
  static String innerXml(Element element) {
    
    String strRet = "";
    String strTmp = "";
    
    int idx = 0;
    int sdx = 0;
    
    do {
      
      if (element == null) {
        strRet = "";
        break;
      }
      
      NodeList children = element.getChildNodes();
      
      if ((children != null) && (children.getLength() == 1)) {
        short type = children.item(0).getNodeType();
        
        if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
          return children.item(0).getTextContent();
        }
      }
      
      strTmp = outerXml(element);
      
      idx = strTmp.indexOf('>');
      if (idx < 0) {
        strRet = "";
        break;
      }
      
      sdx = strTmp.indexOf("/>");
      if (sdx >= 0 && sdx == idx - 1) {
        strRet = "";
        break;
      }
      
      strRet = CUtil.substringFrom(strTmp, idx + 1);
      
      idx = strRet.lastIndexOf('<');
      if (idx >= 0) {
        
        strRet = CUtil.left(strRet, idx);
        
      }
      
    } while(false);
    
    return strRet;
    
  }
  static String outerXml(Element element) {
    
    String strRet = "";
    
    do {
      
      if (element == null) {
        strRet = "";
        break;
      }
      
      try {
        
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        transformer.transform(new DOMSource(element), result);
        strRet = writer.toString();
        
      }
      catch(Exception exc) {
        
      }
      
    } while(false);
    
    return strRet;
    
  }
  static String replaceInnerXml(Element element, String strInner) {
    
    String strRet = "";
    int idx = 0;
    
    do {
      
      if (element == null) {
        strRet = "";
        break;
      }
      
      if (strInner.equals("")) {
        strRet = outerXml(element);
        break;
      }
      
      strRet = outerXml(element);
      
      String strTagName = element.getTagName();
      if (strRet.endsWith("/>")) {
        //Remove the trailing "/>"
        strRet = CUtil.left(strRet, strRet.length() - 2);
        //Attach inner xml content
        strRet += ">" + strInner + "</" + strTagName + ">";
      }
      else {
        //Keep only the start of the element
        idx = strRet.indexOf('>') + 1;
        strRet = CUtil.left(strRet, idx);
        //Attach inner xml content
        strRet += strInner + "</" + strTagName + ">";
      }
      
    } while(false);
    
    return strRet;
    
  }

  static String attributeName(Attr attribute) {
    
    String strRet = "";
    
    do {
      
      if (attribute == null) {
        strRet = "";
        break;
      }
      
      strRet = attribute.getName();
      
    } while(false);
    
    return strRet;
    
  }
  
  static Document parseXml(String strinput, StringHolder error) {
    
    DocumentBuilderFactory builderFactory = null;
    DocumentBuilder builder = null;
    Document document = null;
    
    do {
      
      builderFactory = DocumentBuilderFactory.newInstance();
      builderFactory.setNamespaceAware(true);
      
      try {
        builder = builderFactory.newDocumentBuilder();
      }
      catch (ParserConfigurationException ex) {
        if (error != null) {
          error.value = "Error creating document builder!\r\n" + ex.getMessage();
        }
        break;
      }
      
      try {
        document = builder.parse(new InputSource(new StringReader(strinput)));
        break;
      }
      catch(Exception ex) {
        //Retry without namespace support
        try {
          builderFactory.setNamespaceAware(false);
          builder = builderFactory.newDocumentBuilder();
          document = builder.parse(new InputSource(new StringReader(strinput)));
        }
        catch(Exception exc) {
          if (error != null) {
            error.value = "Error parsing xml!\r\n" + exc.getMessage();
            break;
          }
        }
      }
      
    } while(false);
    
    return document;
    
  }
  static String openCells(CellState ce, int number, String sel_cells, String cs) {

    OdbcConnection rsCells = null;
    String strRet = "";

    do {
      
      if (ce.value != null) {

        if (ce.value instanceof DbCursor) {
          ((DbCursor)ce.value).freeTable();
        }
        ce.value = null;

      }
      
      rsCells = new OdbcConnection();
      if (!rsCells.loadOdbcConfig(cs, IntToString(number), "", true)) {
        strRet = rsCells.errorMessage;
        break;
      }

      if (!rsCells.executeQuery(sel_cells)) {
        rsCells.disconnect();
        strRet = rsCells.errorMessage;
        break;
      }

      ce.isSet = !rsCells.isLocal;

      if (rsCells.getRecordCount() > 0) {
        ce.value = rsCells.getCursor();
      }

      ce.left = rsCells.getRecordCount();
      ce.top = rsCells.getFieldCount();
      ce.width = -1;

      rsCells.localCursor = null;
      rsCells.disconnect();

      strRet = "";

    } while(false);

    return strRet;

  }
  
  static boolean moveFirst(CellState ce) {
    
    boolean blnRet = false;
    
    do {
      
      if (ce == null) {
        break;
      }
      
      ce.isValid = true;
      
      if (ce.left <= 0) {
        break;
      }
      
      ce.width = 0;
      ce.isValid = false;
      
      blnRet = true;
      
    } while(false);
    
    return blnRet;
    
  }
  static boolean moveNext(CellState ce) {
    
    boolean blnRet = false;
    
    do {
      
      if (ce == null) {
        break;
      }
      
      ce.isValid = true;
      
      if (ce.left <= 0) {
        break;
      }
      
      if (!(ce.width < (ce.left - 1))) {
        break;
      }
      
      if (ce.width < 0) {
        ce.width = 0;
      }
      else {
        ce.width += 1;
      }
      
      ce.isValid = false;
      
      blnRet = true;
      
    } while(false);
    
    return blnRet;
    
  }
  static boolean movePrevious(CellState ce) {
    
    boolean blnRet = false;
    
    do {
      
      if (ce == null) {
        break;
      }
      
      ce.isValid = true;
      
      if (ce.left <= 0) {
        break;
      }
      
      if (!(ce.width > 0)) {
        break;
      }
      
      ce.width -= 1;
      ce.isValid = false;
      
      blnRet = true;
      
    } while(false);
    
    return blnRet;
    
  }
  static boolean moveLast(CellState ce) {
    
    boolean blnRet = false;
    
    do {
      
      if (ce == null) {
        break;
      }
      
      ce.isValid = true;
      
      if (ce.left <= 0) {
        break;
      }
      
      ce.width = ce.left - 1;
      ce.isValid = false;
      
      blnRet = true;
      
    } while(false);
    
    return blnRet;
    
  }
  static boolean moveToRow(CellState ce, int row_number) {

    boolean blnRet = false;

    do {

      if (ce == null) {
        break;
      }

      ce.isValid = true;

      if (ce.left <= 0) {
        break;
      }

      if (row_number > (ce.left - 1)) {
        break;
      }

      if (row_number < 0) {
        break;
      }
      
      ce.width = row_number;
      ce.isValid = false;

      blnRet = true;

    } while(false);

    return blnRet;

  }
  static int rowCount(CellState ce) {

    int iRet = 0;

    do {

      if (ce == null) {
        break;
      }

      iRet = ce.left;

    } while(false);

    return iRet;

  }
  static String getCell(CellState ce, int column_number) {
    
    String strRet = "";
  
    do {
      
      strRet = getCellAt(ce, column_number, -1);
  
    } while(false);
    
    return strRet;
  }
  static String getCellAt(CellState ce, int column_number, int row_number) {
    
    final char ASEPS = '\u0005';
    
    String strRet = "";
    int idx = 0;
    
    String[] memoryRows;
    
    DbCursor rs = null;
    
    do {
      
      if (ce == null) {
        strRet = "";
        break;
      }
      
      if (ce.left <= 0) {
        strRet = "";
        break;
      }
      
      if (ce.isValid) {
        strRet = "";
        break;
      }
      
      if (column_number >= ce.top) {
        strRet = "";
        break;
      }
      
      idx = column_number;
      if (row_number < 0) {
        row_number = ce.width;
      }
      if (row_number < 0) {
        row_number = 0;
      }
      
      if (ce.isSet) {
        
        memoryRows = ((String[])(ce.value));

        strRet = CUtil.getField(memoryRows[row_number], column_number, ASEPS);
        
      }
      else {
        
        rs = (DbCursor)ce.value;
        if (rs == null) {
          strRet = "";
          break;
        }
        
        if (!rs.moveTo(row_number)) {
          strRet = "";
          break;
        }
        
        strRet = rs.getString(idx);
        
      }

    } while(false);
    
    return strRet;
    
  }
  
  static boolean encrypt(String strKey, byte[] data, int iLen, ByteArrayHolder cipherData, IntHolder cipherLen, boolean passphrase, boolean blnEncrypt) {
    
    boolean blnOk = false;
    
    int bufferSize = 0;
    
    byte[] mndBuffer = null;
    
    int[] outLen = null;
    
    if (passphrase) {
      
      bufferSize = (iLen + 50) * 3;

    }
    else {

      bufferSize = iLen + 50;

    }

    mndBuffer = new byte[bufferSize];
    outLen = new int[1];
    
    blnOk = NativeDCipher.Encrypt(strKey, data, iLen, mndBuffer, outLen, passphrase, blnEncrypt);

    if (blnOk) {
      cipherData.value = mndBuffer;
      cipherLen.value = outLen[0];
    }

    return blnOk;
    
  }

  static boolean decrypt(String strKey, byte[] data, int iLen, ByteArrayHolder cipherData, IntHolder cipherLen, boolean passphrase, boolean blnEncrypt) {
    
    boolean blnOk = false;
    
    int bufferSize = 0;
    
    byte[] mndBuffer = null;
    
    int[] outLen = null;
    
    if (passphrase) {
      
      bufferSize = (iLen + 50) * 3;

    }
    else {

      bufferSize = iLen + 50;

    }

    mndBuffer = new byte[bufferSize];
    outLen = new int[1];
    
    blnOk = NativeDCipher.Decrypt(strKey, data, iLen, mndBuffer, outLen, passphrase, blnEncrypt);

    if (blnOk) {
      cipherData.value = mndBuffer;
      cipherLen.value = outLen[0];
    }

    return blnOk;
    
  }
  
  static void applyFont(final CMyFormDlg dialog, TextView container, String fontName, int fontSize, int textStyle) {

    boolean italic = false;
    boolean bold = false;
    boolean underline = false;
    
    do {
      
      underline = (textStyle == 2 || textStyle == 5 || textStyle == 6 || textStyle == 7);
      bold = (textStyle == 1 || textStyle == 4 || textStyle == 5 || textStyle == 6);
      italic = (textStyle == 3 || textStyle == 4 || textStyle == 6 || textStyle == 7);
      
      container.setTypeface(createTypeface(fontName, textStyle), (bold ? Typeface.BOLD : Typeface.NORMAL) | (italic ? Typeface.ITALIC : Typeface.NORMAL));
      container.setTextSize(CDadosCarregados.printMode, dialog.scaleDimension(fontSize));
      
      if (underline) {
        container.setPaintFlags(container.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      } 
      else {
        container.setPaintFlags(container.getPaintFlags() & (~ Paint.UNDERLINE_TEXT_FLAG));
      }
      
    } while(false);
    
  }
  static Typeface createTypeface(String fontName, int textStyle) {

    boolean italic = false;
    boolean bold = false;
    Typeface typeface = null;
    
    do {
      
      bold = (textStyle == 1 || textStyle == 4 || textStyle == 5 || textStyle == 6);
      italic = (textStyle == 3 || textStyle == 4 || textStyle == 6 || textStyle == 7);
      
      if (fontName.equalsIgnoreCase("MONOSPACE")) {
        typeface = Typeface.create(Typeface.MONOSPACE, (bold ? Typeface.BOLD : Typeface.NORMAL) | (italic ? Typeface.ITALIC : Typeface.NORMAL));
      }
      else if (fontName.equalsIgnoreCase("SERIF")) {
        typeface = Typeface.create(Typeface.SERIF, (bold ? Typeface.BOLD : Typeface.NORMAL) | (italic ? Typeface.ITALIC : Typeface.NORMAL));
      }
      else if (fontName.equalsIgnoreCase("SANS_SERIF") || fontName.equalsIgnoreCase("SANS SERIF")) {
        typeface = Typeface.create(Typeface.SANS_SERIF, (bold ? Typeface.BOLD : Typeface.NORMAL) | (italic ? Typeface.ITALIC : Typeface.NORMAL));
      }
      else {
        
        try {
          
          File fleOTF = new File(CDadosCarregados.logPath + "/" + fontName + ".otf");
          File fleTTF = new File(CDadosCarregados.logPath + "/" + fontName + ".ttf");
          File fleOTFu = new File(CDadosCarregados.logPath + "/" + fontName + ".OTF");
          File fleTTFu = new File(CDadosCarregados.logPath + "/" + fontName + ".TTF");
          
          if (fleOTF.exists()) {
            typeface = Typeface.createFromFile(fleOTF);
          }
          else if (fleTTF.exists()) {
            typeface = Typeface.createFromFile(fleTTF);
          }
          else if (fleOTFu.exists()) {
            typeface = Typeface.createFromFile(fleOTFu);
          }
          else if (fleTTFu.exists()) {
            typeface = Typeface.createFromFile(fleTTFu);
          }
          else {
            if (fontName.equalsIgnoreCase("arial")) {
              typeface = Typeface.create(Typeface.SANS_SERIF, (bold ? Typeface.BOLD : Typeface.NORMAL) | (italic ? Typeface.ITALIC : Typeface.NORMAL));
            }
            else if (fontName.equalsIgnoreCase("courier new") || fontName.equalsIgnoreCase("couriernew")) {
              typeface = Typeface.create(Typeface.MONOSPACE, (bold ? Typeface.BOLD : Typeface.NORMAL) | (italic ? Typeface.ITALIC : Typeface.NORMAL));
            }
            else if (fontName.equalsIgnoreCase("times new roman") || fontName.equalsIgnoreCase("timesnewroman")) {
              typeface = Typeface.create(Typeface.SERIF, (bold ? Typeface.BOLD : Typeface.NORMAL) | (italic ? Typeface.ITALIC : Typeface.NORMAL));
            }
            else {
              typeface = Typeface.create(Typeface.DEFAULT, (bold ? Typeface.BOLD : Typeface.NORMAL) | (italic ? Typeface.ITALIC : Typeface.NORMAL));
            }
          }
        }
        catch (Exception ex) {
          
          if (fontName.equalsIgnoreCase("arial")) {
            typeface = Typeface.create(Typeface.SANS_SERIF, (bold ? Typeface.BOLD : Typeface.NORMAL) | (italic ? Typeface.ITALIC : Typeface.NORMAL));
          }
          else if (fontName.equalsIgnoreCase("courier new") || fontName.equalsIgnoreCase("couriernew")) {
            typeface = Typeface.create(Typeface.MONOSPACE, (bold ? Typeface.BOLD : Typeface.NORMAL) | (italic ? Typeface.ITALIC : Typeface.NORMAL));
          }
          else if (fontName.equalsIgnoreCase("times new roman") || fontName.equalsIgnoreCase("timesnewroman")) {
            typeface = Typeface.create(Typeface.SERIF, (bold ? Typeface.BOLD : Typeface.NORMAL) | (italic ? Typeface.ITALIC : Typeface.NORMAL));
          }
          else {
            typeface = Typeface.create(Typeface.DEFAULT, (bold ? Typeface.BOLD : Typeface.NORMAL) | (italic ? Typeface.ITALIC : Typeface.NORMAL));
          }
          
        }
        
      }
      
    } while(false);
    
    return typeface;
    
  }
  
  static void saveBitmap(Bitmap bitmap, int outputMode, boolean blnMono, String target, boolean blnSwapBytes) throws IOException {
    
    if (blnMono) {
      
      //Create a new destination bitmap and draw the source bitmap in grey scale into it
      Bitmap dstBm;
      dstBm = Bitmap.createBitmap(bitmap.getWidth(),
                                  bitmap.getHeight(),
                                  Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(dstBm);
      ColorMatrix colorMatrix = new ColorMatrix();
      colorMatrix.setSaturation(0);
      Paint paint = new Paint();
      paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
      canvas.drawBitmap(bitmap, 0, 0, paint);
      
      //This now refers to the monochrome bitmap
      bitmap = dstBm;
      
    }
    
    if (outputMode == CDadosCarregados.g_nImgFmtJpeg) {
      //Save bitmap as JPEG
      FileOutputStream out = new FileOutputStream(target, false);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
      out.close();
    }
    else if (outputMode == CDadosCarregados.g_nImgFmtGif) {
      //Nothing is written in this mode
    }
    else if (outputMode == CDadosCarregados.g_nImgFmtPcx) {
      savePcx(bitmap, target);
    }
    else if (outputMode == CDadosCarregados.g_nImgFmtPng) {
      //Save bitmap as PNG
      FileOutputStream out = new FileOutputStream(target, false);
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.close();
    }
    else {
      //BMP file
      saveBmp(bitmap, target, blnMono, blnSwapBytes);
    }
    
  }
  static void saveBmp(Bitmap bitmap, String target, boolean blnMono, boolean blnSwapBytes) throws IOException {
    
    if (blnMono) {
      saveMonoBmp(bitmap, target, blnSwapBytes);
    }
    else {
      
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      int bitCount = width * height * 4;
      int bitmapFileSize = bitCount + 54;
      
      ByteBuffer bb = ByteBuffer.allocate(bitmapFileSize);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      
      bb.put((byte) 'B'); // magic
      bb.put((byte) 'M'); // magic
      bb.putInt(bitmapFileSize); // file length
      bb.putInt(0); // PS_RESERVED1 & 2
      bb.putInt(54); // offset
      bb.putInt(40); // bcSize
      bb.putInt(width); // width
      bb.putInt(height); // height
      bb.putShort((short) 1); // biPlanes
      bb.putShort((short) 32); // biBitCount
      bb.putInt(0); // biCompression = BI_RGB
      bb.putInt(bitCount); // size of bitmap
      bb.putInt(0); // biXPelsPerMeter - not specified
      bb.putInt(0); // biYPelsPerMeter - not specified
      bb.putInt(0); // biClrUsed 2^n
      bb.putInt(0); // biClrImportant - all
      
      int[] pixels = new int[width * height];
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
      int pixel = 0;
      
      if (blnSwapBytes) {
        for (int y = 0; y < height; ++y) {
          for (int x = 0; x < width; ++x) {
            pixel = pixels[y * width + x];
            bb.putInt(pixel);
          }
        }
      }
      else {
        for (int y = height - 1; y >= 0; --y) {
          for (int x = 0; x < width; ++x) {
            pixel = pixels[y * width + x];
            bb.putInt(pixel);
          }
        }
      }
      
      //Save bitmap as BMP
      FileOutputStream out = new FileOutputStream(target, false);
      byte[] aBuffer = bb.array();
      out.write(aBuffer, 0, bitmapFileSize);
      out.close();
      
    }
    
  }
  
  static void saveMonoBmp(Bitmap bitmap, String target, boolean blnSwapBytes) throws IOException {
    
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int bitsPerPixel = 1;

    int lineSizeWords = ((width * bitsPerPixel + 31) & -32) / 8;
    int bitCount = lineSizeWords * height;

    int bitmapFileSize = bitCount + 62;

    ByteBuffer bb = ByteBuffer.allocate(bitmapFileSize);
    bb.order(ByteOrder.LITTLE_ENDIAN);

    //Hardcoded header for 2 color bitmap

    bb.put((byte) 'B'); // magic
    bb.put((byte) 'M'); // magic
    bb.putInt(bitmapFileSize); // file length
    bb.putInt(0); // PS_RESERVED12
    bb.putInt(0x3E); // offset
    bb.putInt(0x28); // bcSize
    bb.putInt(width); // width
    bb.putInt(height); // height
    bb.putShort((short) 1); // biPlanes
    bb.putShort((short) 1); // biBitCount
    bb.putInt(0); // biCompression = BI_RGB
    bb.putInt(bitCount); // size of bitmap
    bb.putInt(0); // biXPelsPerMeter
    bb.putInt(0); // biYPelsPerMeter
    bb.putInt(0); // biClrUsed 2^n
    bb.putInt(0); // biClrImportant - all
    bb.putInt(0xFF000000); // RGBQUAD1
    bb.putInt(0xFFFFFFFF); // RGBQUAD2

    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    int pixel = 0;
    int linePos = 0;
    
    //Bit value of each pixel inside a byte
    int[] linewidthpositions = { 128, 64, 32, 16, 8, 4, 2, 1 };
    
    if (blnSwapBytes) {
      for (int y = 0; y < height; ++y) {
        linePos = 0;
        //Current byte value
        int alphaVectorb = 0;
        int l = 0;
        for (int x = 0; x < width; ++x) {
          pixel = pixels[y * width + x];
          
          alphaVectorb += isDark(pixel) ? 0 : linewidthpositions[l];
          l += 1;
          
          if (l >= 8) {
            bb.put((byte)(alphaVectorb));
            alphaVectorb = 0;
            l = 0;
            linePos += 1;
          }
        }
        //Add remainder, if any
        if (l != 0) {
          bb.put((byte)(alphaVectorb));
          linePos += 1;
        }
        //Add any remaining byte alignment
        while (linePos < lineSizeWords) {
          bb.put((byte)(0));
          linePos += 1;
        }
      }
    }
    else {
      for (int y = height - 1; y >= 0; --y) {
        linePos = 0;
        //Current byte value
        int alphaVector = 0;
        int l = 0;
        for (int x = 0; x < width; ++x) {
          pixel = pixels[y * width + x];
          
          alphaVector += isDark(pixel) ? 0 : linewidthpositions[l];
          l += 1;
          
          if (l >= 8) {
            bb.put((byte)(alphaVector));
            alphaVector = 0;
            l = 0;
            linePos += 1;
          }
        }
        //Add remainder, if any
        if (l != 0) {
          bb.put((byte)(alphaVector));
          linePos += 1;
        }
        //Add any remaining byte alignment
        while (linePos < lineSizeWords) {
          bb.put((byte)(0));
          linePos += 1;
        }
      }
    }

    //Save bitmap as BMP
    FileOutputStream out = new FileOutputStream(target, false);
    byte[] aBuffer = bb.array();
    out.write(aBuffer, 0, bitmapFileSize);
    out.close();
    
  }
  
  static void savePcx(Bitmap bitmap, String target) throws IOException {
    
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    
    int lineSizeWords = (((width * 1 + 7) >> 3) + 1) & ~1;
    
    int pcxFileSize = width * height + 4 + 128;

    ByteBuffer bb = ByteBuffer.allocate(pcxFileSize);
    bb.order(ByteOrder.LITTLE_ENDIAN);

    //Bytes  Description
    
    //00h    Manufacturer (always 0Ah)
    //01h    Version (2.x=0,2.8=2,2.8c=3,3.0=4,3.0b=5)
    //02h    Encoding (always 1 = RLE)
    //03h    BitsPerPixel (1,2,4,8,24)
    //04-07h XMin,YMin (upper left)
    //08-0Bh XMax,YMax (lower right)
    //0C-0Dh HDPI (horizontal resolution)
    //0E-0Fh VDPI (vertical resolution)
    
    //10-2Fh Palette (palette size depends on bits per pixel)
    //30h    Reserved
    //31h    NumPlanes (4 bits per pixel=4, else 1)
    //32h    BytesPerLine (must be even)
    //34-37h PaletteType (1 or 2)
    //38-3Dh Filler
    
    bb.put((byte) 10); // Manufacturer
    bb.put((byte) 5); // Version
    bb.put((byte) 1); // Encoding
    bb.put((byte) 1); // BitsPerPixel;
    bb.putShort((short) 0); // XMin
    bb.putShort((short) 0); // YMin
    bb.putShort((short) (width - 1)); // XMax
    bb.putShort((short) (height - 1)); // YMax
    bb.putShort((short) 96); // HDPI
    bb.putShort((short) 96); // VDPI
    //Palette
    bb.put((byte) 0); //C0 Red
    bb.put((byte) 0); //C0 Green
    bb.put((byte) 0); //C0 Blue
    //Palette
    bb.put((byte) 255); //C1 Red
    bb.put((byte) 255); //C1 Green
    bb.put((byte) 255); //C1 Blue
    ((Buffer) bb).position(bb.position() + 42); // Skip almost all the palette
    bb.put((byte) 0); // Reserved
    bb.put((byte) 1); // NumPlanes
    bb.putShort((short) (lineSizeWords)); // BytesPerLine
    bb.putShort((short) 0); // PaletteType
    ((Buffer) bb).position(bb.position() + 58); //Skip the filler
    
    byte[] mndBuffer = new byte[lineSizeWords];
    byte[] line = new byte[width];
    
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    int pixel = 0;
    int line_offset = 0;
    
    //Convert pixels to byte array, then to RLE compressed byte array
    for (int y = 0; y < height; ++y) {
    
      line_offset = y * width;
      for (int x = 0; x < width; x++) {
        pixel = pixels[line_offset + x];
        if (isDark(pixel)) {
          line[x] = 0;
        }
        else {
          line[x] = 1;
        }
      }
      
      packBits(line, width, mndBuffer, 0);
      writeRle(mndBuffer, lineSizeWords, bb);
      
    }
    
    //Save bitmap as PCX
    FileOutputStream out = new FileOutputStream(target, false);
    out.write(bb.array(), 0, bb.position());
    out.close();
    
  }
  static void packBits(byte[] line, int width, byte[] mndBuffer, int start_line_offset) {
    //Place pixels into bits in the output byte array
    int line_offset = -1;
    int bit_offset = 1 << start_line_offset;
    for (int x = 0, bit = -1; x < width; ++x) {
      if (bit < 0) {
        bit = 7;
        line_offset += 1;
        mndBuffer[line_offset] = 0;
      }
      if ((line[x] & bit_offset) != 0) {
        mndBuffer[line_offset] |= (1 << bit);
      }
      bit -= 1;
    }
  }
  static void writeRle(byte[] line, int length, ByteBuffer bb) {
    
    byte last_byte = line[0];
    byte last_byte_count = 1;
    
    for (int i = 1; i < length; ++i) {
      byte byte_value = line[i];
      if (byte_value == last_byte && last_byte_count < 63) {
        ++last_byte_count;
        continue;
      }
      if (last_byte_count > 1 || (last_byte & 0xC0) == 0xC0) {
        bb.put((byte)(0xC0 | last_byte_count));
      }
      bb.put(last_byte);
      
      last_byte = byte_value;
      last_byte_count = 1;
    }
    if (last_byte_count > 1 || (last_byte & 0xC0) == 0xC0) {
      bb.put((byte)(0xC0 | last_byte_count));
    }
    bb.put(last_byte);
    
  }
  static boolean isDark(int color) {
    int rgb = Color.red(color) + Color.green(color) + Color.blue(color);
    return (rgb <= 550);
  }
  
  static boolean isIntentAvailable(Context context, String intent) {
	  PackageManager packageManager = context.getPackageManager();
	  Intent shareIntent = new Intent(intent);
	  
	  List<ResolveInfo> list = packageManager.queryIntentActivities(shareIntent,
			  PackageManager.MATCH_DEFAULT_ONLY);
	  return list.size() > 0;
  }
  
  static BluetoothSocket connectBluetooth(BluetoothAdapter mBluetoothAdapter, BluetoothDevice mBluetoothDevice, UUID deviceUUID, StringHolder error) {
	  
	  BluetoothSocket socket = null;
	  
	  error.value = "";
	  
	  try { 
	    socket = mBluetoothDevice.createRfcommSocketToServiceRecord(CDadosCarregados.SPP_UUID);
	    mBluetoothAdapter.cancelDiscovery();
	    socket.connect();
	  }
	  catch (Exception exc) {
		  
	    error.value = exc.getMessage();
	    
	    if (socket != null) {
	      try {
	        socket.close();
	      }
	      catch (Exception excClose) {
	      }
	    }
	    
	    try { 
	      socket = (BluetoothSocket) mBluetoothDevice.getClass().getMethod(
	              "createRfcommSocket", new Class[] { int.class } ).invoke(mBluetoothDevice, 1);
	      mBluetoothAdapter.cancelDiscovery();
	      socket.connect();
	    }
	    catch (Exception exc2) {
	    	
	      error.value = exc.getMessage();
	      
	      if (socket != null) {
	        try {
	          socket.close();
	        }
	        catch (Exception excClose) {
	        }
	      }
	      
	      try { 
	        socket = mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(CDadosCarregados.SPP_UUID);
	        mBluetoothAdapter.cancelDiscovery();
	        socket.connect();
	      }
	      catch (Exception exc3) {
	        error.value = error.value + "\r\n" + exc3.getMessage(); 
	        if (socket != null) {
	          try {
	            socket.close();
	          }
	          catch (Exception excClose) {
	          }
	        }
	        socket = null;
	      }
	      
	    }
	    
	  }
	  
	  return socket;
  }
  
  static String formatIsoDate(String date) {
    
    String strRet = date;
    
    do {
      
      if (date.equals("")) {
        break;
      }
      
      strRet = CUtil.left(date, 4) + "-" + CUtil.mid(date, 4, 2) + "-" + CUtil.mid(date, 6, 2);
      
    } while (false);
    
    return strRet;
    
  }
  static String formatIsoTime(String time) {
    
    String strRet = time;
    
    do {
      
      if (time.equals("")) {
        break;
      }
      
      strRet = CUtil.left(time, 2) + ":" + CUtil.mid(time, 2, 2) + ":" + CUtil.mid(time, 4, 2);
      
    } while (false);
    
    return strRet;
    
  }
  
  static String escapeXml(String xml) {

    xml = xml.replace("&", "&amp;");

    xml = xml.replace("\'", "&apos;");
    xml = xml.replace(">", "&gt;");
    xml = xml.replace("<", "&lt;");
    xml = xml.replace("\"", "&quot;");

    return xml;

  }
  static String unescapeXmlText(String xml) {

    //Reverses escapeXml

    xml = xml.replace("&quot;", "\"");
    xml = xml.replace("&lt;", "<");
    xml = xml.replace("&gt;", ">");
    xml = xml.replace("&apos;", "\'");

    xml = xml.replace("&amp;", "&");

    return xml;

  }
  static String decodeNumericEntities(String xml) {

    //update the html to replace any entity codes
    int iDec = -1;
    int rDec = -1;
    String strHex = "";

    do {
      
      iDec = xml.indexOf("&#x");
      if (iDec >= 0) {
        
        rDec = xml.indexOf(";", iDec);
        if (rDec >= 0) {
          strHex = CUtil.mid(xml, iDec + 3, (rDec - iDec) - 3);
          xml = xml.replace("&#x" + strHex + ";", (char)CUtil.hexToLong(strHex) + "");
          continue;
        }
        
      }
      
      iDec = xml.indexOf("&#");
      if (iDec < 0) {
        break;
      }
      
      rDec = xml.indexOf(';', iDec);
      if (rDec < 0) {
        break;
      }
      strHex = CUtil.mid(xml, iDec + 2, (rDec - iDec) - 2);
      xml = xml.replace("&#" + strHex + ";", (char)CUtil.StringToLong(strHex) + "");
      
    } while(true);

    return xml;

  }
  
  static String getTagContent(String xml, String tag) {

    String strRet = "";

    do {

      int iStart = 0;
      iStart = xml.indexOf("<" + tag + ">");
      if (iStart < 0) {
        strRet = "";
        break;
      }
      
      int iEnd = 0;
      iEnd = xml.indexOf("</" + tag + ">");
      if (iEnd < 0) {
        strRet = "";
        break;
      }

      strRet = CUtil.mid(xml, iStart + (tag.length() + 2), (iEnd - iStart - (tag.length() + 2)));

    } while (false);

    return strRet;

  }

  static int indexOfNth(String input, char c, int count) {
    
    int len = input.length();
    int found = -1;
    int idx = -1;

    do {

      for (int iLen = 0; iLen < len; iLen++) {
        
        if (input.charAt(iLen) == c) {
          found += 1;
        }
        else {
          continue;
        }
        
        if (found == count) {
          idx = iLen;
          break;
        }
        
      }
      
    } while(false);
    
    return idx;

  }

  static String describeException(Exception exc) {
	  
	String strRet = "";
	
	do {
		if (exc.getMessage() == null) {
			strRet = exc.toString();
		}
		else {
			strRet = exc.getMessage() + "\r\n" + exc.toString();
		}
	} while (false);
	
	return strRet;
	
  }
  
  static String describeError(Error exc) {
	  
		String strRet = "";
		
		do {
			if (exc.getMessage() == null) {
				strRet = exc.toString();
			}
			else {
				strRet = exc.getMessage() + "\r\n" + exc.toString();
			}
		} while (false);
		
		return strRet;
		
	  }

  static int pickColor(int iter, int lastChoosenColor) {
	  
	  int colors[] = new int[] {
			  Color.argb(255, 255, 0, 0),
			  Color.argb(255, 0, 255, 0),
			  Color.argb(255, 0, 0, 255),
			  Color.argb(255, 255, 128, 0),
			  Color.argb(255, 255, 0, 128),
			  Color.argb(255, 128, 255, 0),
			  Color.argb(255, 0, 255, 128),
			  Color.argb(255, 128, 0, 255),
			  Color.argb(255, 0, 128, 255),
			  Color.argb(255, 255, 255, 0),
			  Color.argb(255, 255, 0, 255),
			  Color.argb(255, 0, 255, 255),
			  Color.argb(255, 255, 64, 0),
			  Color.argb(255, 255, 0, 64),
			  Color.argb(255, 64, 255, 0),
			  Color.argb(255, 0, 255, 64),
			  Color.argb(255, 64, 0, 255),
			  Color.argb(255, 0, 64, 255),
			  Color.argb(255, 255, 192, 0),
			  Color.argb(255, 255, 0, 192),
			  Color.argb(255, 192, 255, 0),
			  Color.argb(255, 0, 255, 192),
			  Color.argb(255, 192, 0, 255),
			  Color.argb(255, 0, 192, 255)
	  };
	  
	  boolean found = false;
	  
	  //Remove the last chosen color from the list
	  for (int idx = 0; idx < 24; idx += 1) {
		  if (colors[idx] == lastChoosenColor) {
			  found = true;
		  }
		  if (found) {
			  if (idx == 24 - 1) {
				  break;
			  }
			  colors[idx] = colors[idx + 1];
		  }
	  }
	  
	  return colors[iter % (found ? 24 - 1 : 24)];
	  
  }
  
  static boolean readUtf8(RandomAccessFile inputStream, StringHolder data, int len) {
	  
	  byte[] mndBuffer = null;
	  int remaining = 0;
	  
	  if (len <= 0) {
		  data.value = ""; 
		  return true;
	  }
	  
	  mndBuffer = new byte[len + 4];
	  
	  data.value = "";
	  remaining = len;
	  while (remaining > 0) {
		  int read = 0;
		  
		  try {
			  read = inputStream.read(mndBuffer, 0, remaining);
			  
			  if (read < remaining) {
				  if (read > 0) {
					  data.value = data.value + new String(mndBuffer, 0, read, "UTF-8");
				  }
				  return true;
			  }
		  } catch (Exception exc) {
			  return false;
		  }
		  
		  if ((mndBuffer[read - 1] & 0x80) != 0) {
			  
			  //The last character may be cut; find its lead byte
			  int mdx = read - 1;
			  while ((mndBuffer[mdx] & 0x40) == 0) {
				  mdx -= 1;
			  }
			  
			  int iMissing = 0;
			  if ((mndBuffer[mdx] & 0xF0) == 0xF0) {
				  iMissing = 4;
			  }
			  else if ((mndBuffer[mdx] & 0xE0) == 0xE0) {
				  iMissing = 3;
			  }
			  else if ((mndBuffer[mdx] & 0x40) == 0) {
				  return false;
			  }
			  else {
				  iMissing = 2;
			  }
			  
			  iMissing = iMissing - (read - mdx);
			  
			  if (iMissing > 0) {
				  
				  int extra = 0;
				  
				  try {
					  extra = inputStream.read(mndBuffer, read, iMissing);
				  } catch (Exception exc) {
					  
				  }
				  
				  if (extra < iMissing) {
					  return false;
				  }
				  
				  read = extra + read;
			  }
			  
		  }
		
		  try {
			  data.value = data.value + new String(mndBuffer, 0, read, "UTF-8");
		  } catch (Exception exc) {
			  return false;
		  }
		  
		  remaining = len - data.value.length();
		  
	  }
	  
	  return true;
	  
  }
  
  static String resolveResourcePath(String output, String args) {

    String target = "";
    String strID = "RESOURCEID<";
    
    int idx = -1;
    
    do {
      
      idx = output.indexOf(strID);
      if (idx < 0) {
        break;
      }
      
      target = CUtil.extractEnclosed(strID, CUtil.substringFrom(output, idx), ">");
      
      if (args.length() == 0) {
        target = CUtil.toForwardSlashes(CDadosCarregados.logPath + "\\" + CDadosCarregados.tempPath + ".KIU\\" + target);
      }
      else {
        target = CUtil.toForwardSlashes(CDadosCarregados.logPath + "\\" + args + "KIU\\" + target);
      }
      
      output = target;
      
    } while (false);
    
    return output;
    
  }
  
  public static String getSerialPortPath(int usbNo) {
      
	  String[] amtPorts;
	    		  
	  String port = "";
	  
	try {
		  
		android_serialport_api.SerialPortFinder finder = new android_serialport_api.SerialPortFinder();
		
		amtPorts = finder.b();
		
		for (int i = 0; i < amtPorts.length; i++) {
			
			if (amtPorts[i].equalsIgnoreCase("/dev/ttyS" +  IntToString(usbNo))) {
  		  
	  			port = amtPorts[i];
	  			break;
	  			
			}
    		
    	}
    
		if (port.equals("")) {
			
			for (int i = 0; i < amtPorts.length; i++) {
    			
    			if (left(amtPorts[i], 9).equalsIgnoreCase("/dev/ttyS")) {
    			
    				if (trailingDigits(amtPorts[i]).equals(IntToString(usbNo))) {
    					
	    	  			port = amtPorts[i];
	    	  			break;
	    	  			
    				}
    			
    			}
    			
    		}
    		
		}
		
		if (port.equals("")) {
			
			for (int i = 0; i < amtPorts.length; i++) {
    			
    			if (left(amtPorts[i], 8).equalsIgnoreCase("/dev/tty")) {
    			
	    			if (trailingDigits(amtPorts[i]).equals(IntToString(usbNo))) {
	  		  
		  	  			port = amtPorts[i];
		  	  			break;
		  	  			
	    			}
    			}
    			
    		}
    		
		}
		
		if (port.equals("")) {
			
			for (int i = 0; i < amtPorts.length; i++) {
    			
    			if (left(amtPorts[i], 5).equalsIgnoreCase("/dev/")) {
    			
	    			if (trailingDigits(amtPorts[i]).equals(IntToString(usbNo))) {
	  		  
		  	  			port = amtPorts[i];
		  	  			break;
		  	  			
	    			}
    			
    			}
    			
    		}
    		
		}
  
	} catch (Exception exc) {
		
	}
  
  		//Fall back to the default port name when none is found
  		if (port.equals("")){
  			
  			port = ("/dev/ttyS" + IntToString(usbNo));
        
  		}
  	  
  	  return port;

  }
  
  public static String trailingDigits(String path) {
  	  
  	  String port = "";
  	  
  	  for (int y = path.length() - 1; y >= 0; y--) {
	  	  if (!Character.isDigit(path.charAt(y))) {
	  		  break;
	  	  }
	  	  port = path.charAt(y) + port;  
  	  }
  	  
  	  return port;

    }
  
  public static String jsonValueToString(Object input, IntHolder flagType) {
  
    String strRet = "";
  
    do {
  
      if (input instanceof JSONArray) {
        flagType.value = 4;
        strRet = ((JSONArray)input).toString();
        break;
      }
  
      if (input instanceof JSONObject) {
        flagType.value = 3;
        strRet = ((JSONObject)input).toString();
        break;
      }
  
      if (input instanceof Boolean) {
        flagType.value = 5;
        strRet = (((Boolean)input).booleanValue() ? "1" : "0");
        break;
      }
  
      if (input == JSONObject.NULL) {
        flagType.value = 6;
        strRet = "";
        break;
      }
  
      if (input instanceof Integer) {
        flagType.value = 2;
        strRet = CUtil.IntToString(((Integer)input).intValue());
        break;
      }
  
      if (input instanceof Long) {
        flagType.value = 2;
        strRet = CUtil.LongToString(((Long)input).longValue());
        break;
      }
  
      if (input instanceof Double) {
        flagType.value = 2;
        strRet = CUtil.DoubleToString(((Double)input).doubleValue(), 15, 5);
        break;
      }
  
      if (input instanceof Float) {
        flagType.value = 2;
        strRet = CUtil.DoubleToString(((Float)input).floatValue(), 15, 5);
        break;
      }
  
      if (input instanceof String) {
        flagType.value = 1;
        strRet = (String)input;
        break;
      }
  
      flagType.value = 0;
      strRet = "";
  
    } while(false);
  
    return strRet;
  
  }
  
  public static Object jsonFind(JSONObject strinput, String key, boolean recurse) {
    
    Object objTag = null;
    
    do {

      try {
        objTag = strinput.get(key);
        break;
      }
      catch (Exception ex) {
        
      }

      if (!recurse) {
        objTag = null;
        break;
      }
      
      Iterator<String> keys = strinput.keys();
      while (keys.hasNext()) {

        JSONObject objAuxObject = null;

        String key2 = keys.next();

        try {
          objAuxObject = strinput.getJSONObject(key2);
        }
        catch (Exception exc) {
          objAuxObject = null;
        }

        if (objAuxObject != null) {
          objTag = jsonFind(objAuxObject, key, true);
          if (objTag != null) {
            break;
          }
        }

      }

    } while(false);

    return objTag;

  }

  public static Object jsonFindIn(Object _preOut, String key, boolean recurse) {

    Object _out = null;

    do {

      if (_preOut == JSONObject.NULL) {
        _out = null;
        break;
      }
      
      if (_preOut instanceof JSONObject) {

        _out = jsonFind(( JSONObject)_preOut, key, recurse);
        break;
        
      }
      
      _out = null;
      break;
      
    } while(false);
    
    return _out;
    
  }

  public static Object jsonFindAt(Object strinput, int index, String key, boolean recurse) {

    Object objTag = null;

    do {
      
      if (strinput == JSONObject.NULL) {
        objTag = null;
        break;
      }
      
      if (strinput instanceof JSONObject) {

        if (index > 0) {
          objTag = null;
          break;
        }

        objTag = jsonFind(( JSONObject)strinput, key, recurse);

        break;

      }

      if (strinput instanceof JSONArray) {

        try {
          objTag = jsonFind(( JSONObject)(( JSONArray)strinput).get(index), key, recurse);
        }
        catch (Exception ex) {
          objTag = null;
        }

        break;

      }

    } while(false);

      return objTag;

  }
  
  public static String jsonEscape(String input) {
    
    String strRet = "";
    
    strRet = JSONObject.quote(input);
    
    if (strRet.startsWith("\"") && strRet.endsWith("\"")) {
    	strRet = CUtil.mid(strRet, 1, strRet.length() - 2);
    }

    return strRet;
    
  }
  public static String jsonUnescape(String input) {
	
	String strRet = "";
	  
	do {
		  
		try {
			  
		  Object jsonInput = new JSONTokener("\"" + input + "\"").nextValue();
		  strRet = (String)jsonInput;
		  
		} catch (JSONException exc) {
			strRet = input;
		}
		  
  	} while (false);	
	
    return strRet;
    
  }
  
}
