package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CMyFormDlg extends Activity
  {
  static final String argSeparator = CDadosCarregados.endOfTransmitChar;

  int calcInstruction;
  ConnectionState calculator;
  CMyFormDlg parentForm;
  String controlClickRecord;

  int executingQueue;

  static final String tokenDelimiter = CDadosCarregados.startOfTextChar;

  String[] fieldValues;

  boolean flagA;
  boolean flagAa;
  boolean flagAb;
  boolean flagAc;
  public boolean flagAd;
  boolean flagAe;
  boolean flagAC;
  boolean flagAk;
  boolean flagAu;
  boolean flagB;
  boolean flagC;
  boolean flagD;
  boolean flagV;
  boolean flagX;
  boolean flagY;
  boolean flagZ;

  double scaleFactor;

  BroadcastReceiver scanReceiver;
  int coordIndex;

  ControlList controlList;

  final Handler uiHandler;

  volatile Intent pendingIntent;
  Runnable pendingAction;

  int[] bufferQ;
  Runnable[] actionQueue;

  /**
   * Parameters are read from the state's field text, split on tokenDelimiter, in a fixed order:
   * text, symbology, module, height, left, top, ratio, control id, path, file type, default width,
   * default height, result variable. Adding or reordering a token shifts every later one. The
   * control id and result tokens are used raw, not evaluated.
   */
  void drawBarcode(final StateSnapshot state)
	{
	CMyToken token = new CMyToken(getFieldName(state), tokenDelimiter);

	String tk = token.GetNextToken();
	String text = CalculaExpressaoStr(tk, getVars(state));

	tk = token.GetNextToken();
	int symbology = CUtil.StringToInt(CalculaExpressaoNum(tk, getVars(state)));

	tk = token.GetNextToken();
	double module = CUtil.StringToDouble(CalculaExpressaoNum(tk, getVars(state)));

	tk = token.GetNextToken();
	double height = CUtil.StringToDouble(CalculaExpressaoNum(tk, getVars(state)));

    tk = token.GetNextToken();
    int left = CUtil.StringToInt(CalculaExpressaoNum(tk, getVars(state)));

    tk = token.GetNextToken();
    int top = CUtil.StringToInt(CalculaExpressaoNum(tk, getVars(state)));

    tk = token.GetNextToken();
	final double ratio = CUtil.StringToDouble(CalculaExpressaoNum(tk, getVars(state)));

	tk = token.GetNextToken();
	String controlId = tk;

    tk = token.GetNextToken();
	String path = CalculaExpressaoStr(tk, getVars(state));
	path = CUtil.normalizePath(path);

	tk = token.GetNextToken();
	final int fileType = CUtil.StringToInt(CalculaExpressaoNum(tk, getVars(state)));

    tk = token.GetNextToken();
    final int defaultWidth = CUtil.StringToInt(CalculaExpressaoNum(tk, getVars(state)));

	tk = token.GetNextToken();
	final int defaultHeight = CUtil.StringToInt(CalculaExpressaoNum(tk, getVars(state)));

	tk = token.GetNextToken();
	String result = tk;

	// A zero module or height would make an invisible symbol, so 1 and 3 are used instead.
	if (module == 0) module = 1;
	if (height == 0) height = 3;

	final BitmapHolder bitmap = new BitmapHolder(null);

	BarcodeData data = null;

	// A non-empty control id has the form CTRL(n). The symbol is then drawn on that control's
	// canvas instead of an off-screen bitmap, and an unknown n aborts before any drawing.
	if (!controlId.equals(""))
	  {
	  int controlIndex = CUtil.StringToInt(CUtil.extractBetween("CTRL(", controlId, ")"));
	  data = controlList.findControlById(controlIndex);

	  if (data == null)
		{
		CDadosCarregados.reportError(getErrorState(state), -416, "Draw not found!", "1.1099", state.index);
		return;
		}
	  }
    else if ((fileType == 1) || (fileType == 2) || (fileType == 3) || (fileType == 4)) {}
    else if (CUtil.right(path, 3).equalsIgnoreCase("JPG")) {}
    else if (CUtil.right(path, 4).equalsIgnoreCase("JPEG")) {}
    else if (CUtil.right(path, 3).equalsIgnoreCase("GIF")) {}
    else if (CUtil.right(path, 3).equalsIgnoreCase("PCX")) {}
    else if (CUtil.right(path, 3).equalsIgnoreCase("BMP")) {}

	int retval = 0;

    if (symbology == 2)
      {
	  Code93Encoder encoder = new Code93Encoder();
	  encoder.setup(text, module, ratio, data, bitmap, 0, left, top, defaultWidth, defaultHeight, -1, height);

	  retval = encoder.encode();

	  // draw() runs only when there is a target: either a control canvas or a file path to save
	  // to.
	  if ((data != null) || (!path.equals("")))
		encoder.draw();
      }
    else if (symbology == 3)
      {
	  Code11Encoder encoder = new Code11Encoder();
	  encoder.setup(text, module, ratio, data, bitmap, 0, left, top, defaultWidth, defaultHeight, -1, 3.0);

	  retval = encoder.encode();

	  if ((data != null) || (!path.equals("")))
		encoder.draw();
      }
    else if (symbology == 4)
      {
	  InterleavedBarcodeRenderer encoder = new InterleavedBarcodeRenderer();
	  encoder.setup(text, module, ratio, data, bitmap, 0, left, top, defaultWidth, defaultHeight, -1, height);

	  retval = encoder.encode();

	  if ((data != null) || (!path.equals("")))
		encoder.draw();
      }
    else if (symbology == 5)
      {
      CodabarBarRenderer encoder = new CodabarBarRenderer();
      encoder.setup(text, module, ratio, data, bitmap, 0, left, top, defaultWidth, defaultHeight, -1, height);

      retval = encoder.encode();

      if ((data != null) || (!path.equals("")))
        encoder.draw();
      }
    else if (symbology == 6)
      {
      BarcodeFormat format = BarcodeFormat.PDF_417;
      PDF417Writer writer = new PDF417Writer();

		BitMatrix preview;

		try
		  {
		  preview = writer.encode(text, format, 0, 0, null);

  	    // The first encode at 0 x 0 gives the code's natural size. The second encode asks for that
  	    // size times module, so each module scales by `module`. For example, a 25-wide preview
  	    // with module 3 requests 75; with module 1.5 the cast truncates 37.5 to 37.
  	    BitMatrix matrix = writer.encode(
		    text,
			format,
            (int)(preview.getWidth() * module),
            (int)(module * preview.getHeight()),
            null);

		  int matrixWidth = matrix.getWidth();
		  int matrixHeight = matrix.getHeight();

          int[] pixels = new int[matrixWidth * matrixHeight];
          for (int y = 0; y < matrixHeight; ++y)
              {
              int offset = y * matrixWidth;
              for (int x = 0; x < matrixWidth; x++)
              	{
		        pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
	            }
              }

	      Bitmap tmp = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
		  tmp.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);

		  if (data != null)
			{
			data.view.canvas.drawBitmap(
						tmp,
						new Rect(0, 0, matrixWidth, matrixHeight),
						new Rect(left, top, left + matrixWidth, top + matrixHeight),
						null);
			}
		  else
			{
			// left and top are margins on both sides, and the bitmap is never smaller than the
			// default size. For example, a 100-wide matrix with left 10 needs 120; a defaultWidth
			// of 200 makes it 200.
			int bitmapWidth = left * 2 + matrixWidth;
			int bitmapHeight = top * 2 + matrixHeight;

			bitmap.bitmap = Bitmap.createBitmap(
					    (defaultWidth <= bitmapWidth) ? bitmapWidth : defaultWidth,
					    (defaultHeight <= bitmapHeight) ? bitmapHeight : defaultHeight,
					    Bitmap.Config.ARGB_8888);
			bitmap.bitmap.eraseColor(Color.WHITE);

			Canvas canvas = new Canvas(bitmap.bitmap);
			canvas.drawBitmap(
					    tmp,
					    new Rect(0, 0, matrixWidth, matrixHeight),
					    new Rect(left, top, left + matrixWidth, top + matrixHeight),
					    null);
			}
		  }
		catch (Exception e)
		  {
		  }
      }
    else if (symbology == 7)
      {
      BarcodeFormat format = BarcodeFormat.DATA_MATRIX;

      DataMatrixWriter writer = new DataMatrixWriter();
		BitMatrix matrix;

		try
		  {
		  Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		  hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);

		  // Data Matrix is encoded at its natural size, forced square. Scaling by module happens
		  // only in the destination Rect below, not in the encoder.
		  matrix = writer.encode(
		    text,
		    format,
            0,
            0,
            hints);

		  int matrixWidth = matrix.getWidth();
		  int matrixHeight = matrix.getHeight();

          int[] pixels = new int[matrixWidth * matrixHeight];
          for (int y = 0; y < matrixHeight; ++y)
              {
              int offset = y * matrixWidth;
              for (int x = 0; x < matrixWidth; x++)
              	{
		        pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
	            }
              }

	      Bitmap tmp = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);

		  tmp.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);

		  if (data != null)
			{
			// The source is stretched by module into the destination. For example, a 16x16 matrix
			// with module 4 and left 10 covers x 10..74.
			data.view.canvas.drawBitmap(
						tmp,
						new Rect(0, 0, matrixWidth, matrixHeight),
						new Rect(left, top, (int)(matrixWidth * module) + left, (int)(module * matrixHeight) + top),
						null);
			}
		  else
			{
			// left and top act as margins on both sides. For example, a 16-wide matrix with module
			// 4 and left 10 needs 64 + 20 = 84.
			int bitmapWidth = (int)(matrixWidth * module) + left * 2;
			int bitmapHeight = (int)(matrixHeight * module) + top * 2;

			bitmap.bitmap = Bitmap.createBitmap(
					    (defaultWidth <= bitmapWidth) ? bitmapWidth : defaultWidth,
					    (defaultHeight <= bitmapHeight) ? bitmapHeight : defaultHeight,
					    Bitmap.Config.ARGB_8888);
			bitmap.bitmap.eraseColor(Color.WHITE);

			Canvas canvas = new Canvas(bitmap.bitmap);
			canvas.drawBitmap(
					    tmp,
					    new Rect(0, 0, matrixWidth, matrixHeight),
					    new Rect(left, top, (int)(matrixWidth * module) + left, (int)(module * matrixHeight) + top),
					    null);
			}
		  }
		catch (Exception e)
		  {
		  }
      }
    else if (symbology == 8)
      {
      BarcodeFormat format = BarcodeFormat.QR_CODE;
      QRCodeWriter encoder = new QRCodeWriter();
		BitMatrix preview;

		try
		  {
		  preview = encoder.encode(text, format, 0, 0, null);

  	    // Same two-pass sizing as PDF417: the natural QR size is found first, then scaled by
  	    // module, with the int cast truncating.
  	    BitMatrix matrix = encoder.encode(
		    text,
			format,
            (int)(preview.getWidth() * module),
            (int)(module * preview.getHeight()),
            null);

		  int matrixWidth = matrix.getWidth();
		  int matrixHeight = matrix.getHeight();

          int[] pixels = new int[matrixWidth * matrixHeight];
          for (int y = 0; y < matrixHeight; ++y)
              {
              int offset = y * matrixWidth;
              for (int x = 0; x < matrixWidth; x++)
              	{
		        pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
	            }
              }

	      Bitmap tmp = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
		  tmp.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);

		  if (data != null)
			{
			data.view.canvas.drawBitmap(
						tmp,
						new Rect(0, 0, matrixWidth, matrixHeight),
						new Rect(left, top, left + matrixWidth, top + matrixHeight),
						null);
			}
		  else
			{
			int bitmapWidth = left * 2 + matrixWidth;
			int bitmapHeight = top * 2 + matrixHeight;

			bitmap.bitmap = Bitmap.createBitmap(
					    (defaultWidth <= bitmapWidth) ? bitmapWidth : defaultWidth,
					    (defaultHeight <= bitmapHeight) ? bitmapHeight : defaultHeight,
					    Bitmap.Config.ARGB_8888);
			bitmap.bitmap.eraseColor(Color.WHITE);

			Canvas canvas = new Canvas(bitmap.bitmap);
			canvas.drawBitmap(
					    tmp,
					    new Rect(0, 0, matrixWidth, matrixHeight),
					    new Rect(left, top, left + matrixWidth, top + matrixHeight),
					    null);
			}
		  }
		catch (Exception e)
		  {
		  }
      }
    else if (symbology == 9)
      {
	  // The text is cut to its first 12 characters, then left-padded with zeros to exactly 12. For
	  // example, "123" becomes "000000000123".
	  text = "000000000000" + CUtil.left(text, 12);
	  text = CUtil.right(text, 12);

	  EanBarcodeRenderer encoder = new EanBarcodeRenderer();
	  encoder.setup(text, module, ratio, 0, data, bitmap, 0, left, top, defaultWidth, defaultHeight, -1, height);

	  retval = encoder.encode();

	  if ((data != null) || (!path.equals("")))
		encoder.draw();
      }
    else
      {
      // Every symbology code not matched above, including 0 and 1, falls through to Code128.
      Code128Renderer encoder = new Code128Renderer();
      encoder.setup(text, module, ratio, data, bitmap, 0, left, top, defaultWidth, defaultHeight, false, (char)29);

      retval = encoder.encode();

      if ((data != null) || (!path.equals("")))
        encoder.draw();
      }

    // The result variable is set before saving, so it holds retval even when the save below fails.
    SetTarget(result, CUtil.intToString(retval), true, false, getVars(state));

    if ((!path.equals("")) && (bitmap.bitmap != null))
	  {
	  try
	    {
		CUtil.saveBitmap(bitmap.bitmap, path, true, false);
      	}
	  catch (Exception e)
        {
        CDadosCarregados.reportError(getErrorState(state), -15, "Error saving image to file!\r\n" + e.getMessage(), "1.1100", state.index);
  	    return;
        }
      catch (OutOfMemoryError e)
		{
		CDadosCarregados.reportError(getErrorState(state), -15, "Error saving image to file!\r\n" + e.getMessage(), "1.1826", state.index);
	    return;
		}
	  }

	if (data != null)
	  {
	  final BarcodeData finalData = data;

	  // The control's canvas was drawn off the UI thread, so the invalidate is posted to uiHandler
	  // to make the change visible.
	  CUtil.runOnUiThread(true, uiHandler, new Action()
		{
		@Override
		public void run()
		  {
		  finalData.view.invalidate();
		  }
		});
	  }

	// Reached only when nothing above returned early.
	CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

  /**
   * The read routine is chosen by the value of CDadosCarregados.errorCount. Any value not listed
   * launches a scan activity and blocks until it reports back.
   */
  void dispatchScan(final StateSnapshot state)
    {
    if (CDadosCarregados.errorCount == 1)
      readEmdkValues(state);
    else if (CDadosCarregados.errorCount == 2)
      readPeripheralValues(state);
    else if (CDadosCarregados.errorCount == 4)
      readSocketValues(state);
    else if (CDadosCarregados.errorCount == 6)
      readNetworkText(state);
    else if (CDadosCarregados.errorCount == 7)
      readDatalogicValues(state);
    else if (CDadosCarregados.errorCount == 8)
      readBarcodeWithTimeout(state);
    else if (CDadosCarregados.errorCount == 10)
      readSerialText(state);
    else if (CDadosCarregados.errorCount == 11)
      readScanner(state);
    else if (CDadosCarregados.errorCount == 12)
      readScannerText(state);
    else if (CDadosCarregados.errorCount == 14)
      readFileValues(state);
    else if (CDadosCarregados.errorCount == 15)
      readTcpText(state);
    else if (CDadosCarregados.errorCount == 16)
      runReadAndCount(state);
    else
	{
	CMyToken token = new CMyToken(getFieldName(state), tokenDelimiter);

	String tk = token.GetNextToken();
	String text = tk;

	tk = token.GetNextToken();
	String type = tk;

	tk = token.GetNextToken();
	CUtil.StringToInt(CalculaExpressaoNum(tk, getVars(state)));

	tk = token.GetNextToken();
	CUtil.StringToInt(CalculaExpressaoNum(tk, getVars(state)));

	// This must be reset before the UI post. A value left over from an earlier scan would end the
	// wait loop below at once. Anything other than 0 ends the wait, and -1 means a failed launch
	// or a cancel.
	CDadosCarregados.progressPercent = 0;
	final BoolResult result = new BoolResult(false);

		CUtil.runOnUiThread(true, uiHandler, new Action()
		  {
		  @Override
		  public void run()
		    {
			try
			  {
			  Intent intent;

			  // printerIndex 2 always uses the external SCAN intent. 3 uses it only when that
			  // package is installed and otherwise the built-in CaptureActivity. Any other value
			  // always uses the built-in one.
			  if (CDadosCarregados.printerIndex == 2)
			  intent = new Intent("com.google.zxing.client.android.SCAN");
		    else if (CDadosCarregados.printerIndex == 3)
				{
		      try
					{
	          // This call throws when the package is missing, which selects the built-in
	          // CaptureActivity.
	          CMyFormDlg.this.getPackageManager().getApplicationInfo("com.google.zxing.client.android", 0);
		      intent = new Intent("com.google.zxing.client.android.SCAN");
				  }
				catch (Exception e)
				  {
	          intent = new Intent("com.google.zxing.client.android.KSCAN");
	    	    intent.setClass(CMyFormDlg.this, CaptureActivity.class);
				}
		  }
		    else
	    	  {
	          intent = new Intent("com.google.zxing.client.android.KSCAN");
	    	    intent.setClass(CMyFormDlg.this, CaptureActivity.class);
	    	  }

			  intent.putExtra("SCAN_FORMATS", CDadosCarregados.currentMenu);
			  intent.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);
			  intent.putExtra("ASSUME_GS1", true);
			  // Request code 11 identifies this scan when its result comes back.
			  CMyFormDlg.this.startActivityForResult(intent, 11);
			  }
		    catch (Exception e)
              {
			  CDadosCarregados.reportError(getErrorState(state), -915, "Error starting intent!\r\n" + e.toString(), "1.1828", state.index);
			  // Marks that the launch error has already been reported, so the code after the wait
			  // adds no second report.
			  result.value = true;
			  CDadosCarregados.progressPercent = -1;
              }
	        }
        });

	// wait until the scan activity has delivered its result
	while (CDadosCarregados.progressPercent == 0)
      {
      CUtil.sleepMillis(250);
      }

	if (!result.value)
	  {
	  // With no launch failure, -1 can only mean the scan was cancelled.
	  if (CDadosCarregados.progressPercent == -1)
        {
        CDadosCarregados.reportError(getErrorState(state), -1, "User canceled!", "1.1829", state.index);
        }
	  else
		{
		String barcodeType = "";

		// statusMessage holds the scanned format name, which is mapped to a numeric type code. A
		// format not listed leaves the type empty.
		if (CDadosCarregados.statusMessage.equalsIgnoreCase(BarcodeFormat.AZTEC.toString())) barcodeType = "74";
		else if (CDadosCarregados.statusMessage.equalsIgnoreCase(BarcodeFormat.CODABAR.toString())) barcodeType = "19";
		else if (CDadosCarregados.statusMessage.equalsIgnoreCase(BarcodeFormat.CODE_128.toString()))
			{
			barcodeType = "23";
			// The three-character "]C1" prefix is removed so only the data is stored. The type is
			// 23 with or without it.
			if (CDadosCarregados.detailMessage.startsWith("]C1"))
				{
				CDadosCarregados.detailMessage = CUtil.mid(CDadosCarregados.detailMessage, 3, CDadosCarregados.detailMessage.length() - 3);
				barcodeType = "23";
				}
			}
		else if (CDadosCarregados.statusMessage.equalsIgnoreCase(BarcodeFormat.CODE_39.toString())) barcodeType = "13";
		else if (CDadosCarregados.statusMessage.equalsIgnoreCase(BarcodeFormat.CODE_93.toString())) barcodeType = "25";
		else if (CDadosCarregados.statusMessage.equalsIgnoreCase(BarcodeFormat.DATA_MATRIX.toString())) barcodeType = "40";
		else if (CDadosCarregados.statusMessage.equalsIgnoreCase(BarcodeFormat.EAN_13.toString())) barcodeType = "1";
		else if (CDadosCarregados.statusMessage.equalsIgnoreCase(BarcodeFormat.EAN_8.toString())) barcodeType = "2";
		else if (CDadosCarregados.statusMessage.equalsIgnoreCase(BarcodeFormat.ITF.toString())) barcodeType = "15";
		else if (CDadosCarregados.statusMessage.equalsIgnoreCase(BarcodeFormat.MAXICODE.toString())) barcodeType = "42";
		else if (CDadosCarregados.statusMessage.equalsIgnoreCase(BarcodeFormat.PDF_417.toString())) barcodeType = "33";
		else if (CDadosCarregados.statusMessage.equalsIgnoreCase(BarcodeFormat.QR_CODE.toString())) barcodeType = "41";
		else if (CDadosCarregados.statusMessage.equalsIgnoreCase(BarcodeFormat.RSS_14.toString())) barcodeType = "37";
		else if (CDadosCarregados.statusMessage.equalsIgnoreCase(BarcodeFormat.RSS_EXPANDED.toString())) barcodeType = "39";
		else if (CDadosCarregados.statusMessage.equalsIgnoreCase(BarcodeFormat.UPC_A.toString())) barcodeType = "3";
		else if (CDadosCarregados.statusMessage.equalsIgnoreCase(BarcodeFormat.UPC_E.toString())) barcodeType = "4";
		else if (CDadosCarregados.statusMessage.equalsIgnoreCase(BarcodeFormat.UPC_EAN_EXTENSION.toString())) barcodeType = "11";

		// The scanned text is stored first, then the type.
		SetTarget(text, CDadosCarregados.detailMessage, true, true, getVars(state));
		SetTarget(type, barcodeType, true, false, getVars(state));

		CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
	  }
	}
	}

  /**
   * The scanner helper package must be installed before opening. The opened settings are kept in
   * the shared static syncSettings, which every later scanner call checks.
   */
  void connectScanner(final StateSnapshot state)
    {
	try
        {
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        boolean isPresent = false;
        for (int i = 0; i < packages.size(); i++)
            {
            if (packages.get(i).packageName.equalsIgnoreCase("com.adlink.IMXUtil")) { isPresent = true; break; }
            }
		if (!isPresent)
		  {
		  CDadosCarregados.reportError(getErrorState(state), -910, "Error connecting to scanner!\r\ncom.adlink.IMXUtil not found.", "1.1926", state.index);
		  return;
		  }

      CDadosCarregados.syncSettings = new DeviceSettings();
	    CDadosCarregados.syncSettings.open(this);
	    CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
	  catch (Exception e)
		{
		CDadosCarregados.reportError(getErrorState(state), -910, "Error connecting to scanner!\r\n" + e.getMessage(), "1.1927", state.index);
        }
  	}

	/**
	 * syncSettings is cleared even when close throws, so a later connect starts from scratch and
	 * later calls report "Not connected!".
	 */
	static void disconnectScanner2(final StateSnapshot state)
	  {
	  if (CDadosCarregados.syncSettings == null)
		{
		CDadosCarregados.reportError(getErrorState(state), -912, "Not connected!", "1.1928", state.index);
        return;
		}

	  try
		{
		CDadosCarregados.syncSettings.close();
		CDadosCarregados.syncSettings = null;
		}
	  catch (Exception e)
		{
		CDadosCarregados.syncSettings = null;
		CDadosCarregados.reportError(getErrorState(state), -911, "Error disconnecting from scanner!\r\n" + e.getMessage(), "1.1929", state.index);
        return;
		}

	  CDadosCarregados.clearPrintCommand(getErrorState(state));
	  }

	void enableScanner(final StateSnapshot state)
	  {
	  if (CDadosCarregados.syncSettings == null)
		{
		CDadosCarregados.reportError(getErrorState(state), -912, "Not connected!", "1.1930", state.index);
        return;
		}

	  // The first two tokens are stored as given, not evaluated, before the scanner is enabled.
	  CMyToken token = new CMyToken(getFieldName(state), tokenDelimiter);

		CDadosCarregados.serverHost = token.GetNextToken();
		CDadosCarregados.serverPath = token.GetNextToken();

	  try
        {
	    CDadosCarregados.syncSettings.enable(this);
		}
	  catch (Exception e)
		{
		CDadosCarregados.reportError(getErrorState(state), -905, "Error enabling scanner!\r\n" + e.getMessage(), "1.1931", state.index);
        return;
        }

	  CDadosCarregados.clearPrintCommand(getErrorState(state));
	  }

	void disableScanner(final StateSnapshot state)
	  {
	  if (CDadosCarregados.syncSettings == null)
		{
		CDadosCarregados.reportError(getErrorState(state), -912, "Not connected!", "1.1932", state.index);
        return;
		}

	  try
        {
	    CDadosCarregados.syncSettings.disable(this);
		}
	  catch (Exception e)
		{
		CDadosCarregados.reportError(getErrorState(state), -905, "Error disabling scanner!\r\n" + e.getMessage(), "1.1933", state.index);
        return;
        }

	  CDadosCarregados.clearPrintCommand(getErrorState(state));
	  }

	/**
	 * Tokens are read in order: text variable, type variable, timeout, continuous flag. The tokens
	 * are parsed before the connection check.
	 */
	void readScanner(final StateSnapshot state)
	  {
	  CMyToken token = new CMyToken(getFieldName(state), tokenDelimiter);

	  String tk = token.GetNextToken();
	  final String text = tk;

	  tk = token.GetNextToken();
	  String type = tk;

	  tk = token.GetNextToken();
	  int timeout = CUtil.StringToInt(CalculaExpressaoNum(tk, getVars(state)));

	  tk = token.GetNextToken();
	  // Continuous reading is on only when the value is exactly 1.
	  boolean isContinuousRead = CUtil.StringToInt(CalculaExpressaoNum(tk, getVars(state))) == 1;

	  if (CDadosCarregados.syncSettings == null)
		{
		CDadosCarregados.reportError(getErrorState(state), -912, "Not connected!", "1.1934", state.index);
		return;
		}

	  StringHolder rdata = new StringHolder("");
	  IntHolder symIndex = new IntHolder(0);
	  int err = CDadosCarregados.syncSettings.scan(timeout, isContinuousRead, rdata, symIndex, this);
	  // A non-zero result is reported with that same code and the scanner's own message, and no
	  // variable is set.
	  if (err != 0)
	    {
	    CDadosCarregados.reportError(getErrorState(state), err, CDadosCarregados.syncSettings.errorMessage, "1.1935", state.index);
	    return;
	    }

	  // The scanned data is stored first, then the symbology index as text.
	  SetTarget(text, rdata.value, true, true, getVars(state));
	  SetTarget(type, CUtil.intToString(symIndex.value), true, false, getVars(state));

	  CDadosCarregados.clearPrintCommand(getErrorState(state));
	  }

	void sendScanBuffer(final StateSnapshot state)
      {
      CMyToken token = new CMyToken(getFieldName(state), tokenDelimiter);

      // The first parameter is skipped; the second is a \r-separated list of symbology numbers.
      token.GetNextToken();

      String tk = token.GetNextToken();
      String symbolies = CalculaExpressaoStr(tk, getVars(state));

      if (CDadosCarregados.syncSettings == null)
        {
        CDadosCarregados.reportError(getErrorState(state), -912, "Not connected!", "1.1936", state.index);
        return;
        }

      int qt = 0;
      // The array holds one slot per separator plus one, and empty entries are skipped, so qt can
      // be less than the length. For example, "3\r\r8" gives length 3, values {3, 8} and qt 2.
      int[] values = new int[CUtil.countChar(symbolies, '\r') + 1];
      token = new CMyToken(symbolies, "\r");
      while (token.HasTokens() && (qt < values.length))
        {
        tk = token.GetNextToken();

        if (!tk.equals(""))
		    {
		    values[qt] = CUtil.StringToInt(tk);
		    ++qt;
		    }
		  }

      // Only the first qt entries are meaningful, which is why qt is passed along with the array.
      int err = CDadosCarregados.syncSettings.setSymbologies(values, qt, this);

	  if (err != 0)
	    {
	    CDadosCarregados.reportError(getErrorState(state), err, CDadosCarregados.syncSettings.errorMessage, "1.1937", state.index);
	    return;
	    }

      CDadosCarregados.clearPrintCommand(getErrorState(state));
      }
  }
