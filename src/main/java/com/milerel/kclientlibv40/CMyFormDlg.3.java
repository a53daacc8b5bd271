package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import java.util.ArrayList;

public class CMyFormDlg extends Activity {

  final static String endOfTransmitChar = CDadosCarregados.endOfTransmitChar;
  final static String startOfTextChar = CDadosCarregados.startOfTextChar;
  boolean active;
  boolean busy;
  boolean debugMode;
  boolean editing;
  boolean adjustTop;
  boolean adjustBottom;
  volatile int pendingCode;
  volatile boolean layoutDone;
  public int formId;
  String title;
  int backgroundColor;
  String lastResult;
  int backgroundMode;
  int backgroundOffsetX;
  int backgroundOffsetY;
  volatile boolean resultDone;
  ExpressionEvaluator calculator;
  CMyFormDlg parentForm;
  PageLayout controlList;
  String dbPrefix;
  volatile boolean cancelRequested;
  Runnable pendingAction;
  double scaleFactor;
  double elapsedSeconds;
  volatile Object lock2;
  volatile TempVars tempVars;
  volatile TextOptions currentResult;
  boolean dialogShown;
  boolean aclSecondOption;
  int addedViewCount;
  boolean visible;
  boolean closing;
  ImageView backgroundView;
  Bitmap backgroundBitmap;
  Bitmap scratchBitmap;
  int[] positionsX;
  int[] positionsY;
  int[] widths;
  int[] heights;
  boolean fitToScreen;
  volatile Intent pendingIntent;
  Object waitLock;
  final Handler uiHandler;
  int coordIndex;
  boolean hasClickEvent;
  boolean hasLongClickEvent;
  boolean dataLoaded;
  boolean active2;

  public CMyFormDlg findRootDialog() {
    CMyFormDlg dlg = this;
    while(dlg!=null && !dlg.debugMode)  dlg = dlg.parentForm;
    return dlg;
  }

  boolean loadFormParameters() {
    boolean retVal = false;
    String s = "Select PAGIDJ,     '', PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGXPS, PAGYPS, PAGBCR, PAGSQL, PAGIMG, PAGPTH, PAGBIX, PAGBIY, PAGBIW, PAGBIH, PAGHDD, PAGBIM, PAGEVN, PAGXP2, PAGYP2, PAGWD2, PAGHG2, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL " +
      "From " + dbPrefix+"MFPAG Where PAGIDJ = " + String.valueOf(formId);

    SqlResultSet rs = new SqlResultSet(CDadosCarregados.mainDatabase);

    if (!rs.executeQuery(s)) {
      CUtil.showMessage("Error reading the form parameters from database!\r\n" + rs.errorMessage,this);
      rs.close();
      return false;
    }
    else
      rs.moveFirst();

    if (rs.isEof()) {
      CUtil.showMessage("Error reading the form parameters from database!\r\nRecord not found!", this);
      CUtil.showMessage(s, this);
      rs.close();
      return false;
    }

    title = rs.getField(7);
    backgroundColor = CUtil.parseColor(rs.getField(11));
    lastResult = "";
    backgroundMode = CUtil.StringToInt(rs.getField(20));
    backgroundOffsetX = CUtil.StringToInt(rs.getField(15));
    backgroundOffsetY = CUtil.StringToInt(rs.getField(16));
    if (!rs.getField(13).equals(""))
      if (!rs.getField(14).equals("")) {
        lastResult = CUtil.normalizePath(rs.getField(14));
        lastResult = CUtil.withPathSeparator(lastResult,false) +  rs.getField(13);
      }
      else
        lastResult = CUtil.normalizePath(CDadosCarregados.logPath + "\\" + rs.getField(13));
    editing = CUtil.StringToInt(rs.getField(8)) == 1;
    debugMode = CUtil.StringToInt(rs.getField(2)) == 1;
    adjustTop = CUtil.StringToInt(rs.getField(28)) == 1;
    adjustBottom = CUtil.StringToInt(rs.getField(29)) == 1;
    visible = CUtil.StringToInt(rs.getField(19)) == 1;
    fitToScreen = CUtil.StringToInt(CUtil.nthFieldChar(rs.getField(30),0,'\u0002')) == 1;
    aclSecondOption  = CUtil.StringToInt(CUtil.nthFieldChar(rs.getField(30),1,'\u0002')) == 1;
    if (Build.VERSION.SDK_INT < 19)
      aclSecondOption = false;
    active = CUtil.StringToInt(rs.getField(26)) == 1;
    busy = CUtil.StringToInt(rs.getField(27)) == 1;
    positionsX[0] = CUtil.StringToInt(rs.getField(9));
    positionsY[0] = CUtil.StringToInt(rs.getField(10));
    widths[0] = CUtil.StringToInt(rs.getField(3));
    heights[0] = CUtil.StringToInt(rs.getField(4));
    if (CDadosCarregados.scaleFactor == 2) {
      positionsX[1] = (int)(CUtil.StringToInt(rs.getField(9)) * (CDadosCarregados.paddingLeft / (double)CDadosCarregados.paddingTop));
      positionsY[1] = (int)(CUtil.StringToInt(rs.getField(10)) * (CDadosCarregados.paddingTop / (double)CDadosCarregados.paddingLeft));
      if (debugMode) {
          heights[1] = CUtil.StringToInt(rs.getField(3));
          widths[1] = CUtil.StringToInt(rs.getField(4));
          if (adjustTop) {
              heights[1] -= CDadosCarregados.paddingBottom;
              widths[1] += CDadosCarregados.paddingBottom;
          }
          if (adjustBottom) {
              heights[1] -= CDadosCarregados.paddingRight;
              widths[1] += CDadosCarregados.paddingRight;
          }
      }
      else {
          heights[1] = (int)(CUtil.StringToInt(rs.getField(4)) * (CDadosCarregados.paddingLeft / (double)CDadosCarregados.paddingTop));
          widths[1] = (int)(CUtil.StringToInt(rs.getField(3)) * (CDadosCarregados.paddingTop / (double)CDadosCarregados.paddingLeft));
      }
    }
    else
    if (CDadosCarregados.scaleFactor == 3) {
      positionsX[1] = CUtil.StringToInt(rs.getField(22));
      positionsY[1] = CUtil.StringToInt(rs.getField(23));
      widths[1] = CUtil.StringToInt(rs.getField(24));
      heights[1] = CUtil.StringToInt(rs.getField(25));
    }
    scaleFactor = widths[1] / (double)widths[0];
    elapsedSeconds = heights[1] / (double)heights[0];
    if (debugMode)
      setTheme(android.R.style.Theme);
    else
    if (!editing)
      setTheme(com.JOINRF.CODQTD.R.style.Theme_KDialog);
    if (!visible)
      setVisible(false);
    this.setCaption(rs.getField(21));
    rs.close();
    retVal = true;

    return retVal;
  }

  void applyLayout() {
    ViewGroup.LayoutParams lParams;
    if (active || busy)
      if (!dialogShown) {
        if (active && busy) {
          dialogShown = true;
          ScrollView sv = new ScrollView(this);
          this.setContentView(sv);
          HorizontalScrollView hs = new HorizontalScrollView(this);
          sv.addView(hs);
          // set the size of the layout
          hs.addView(controlList.layout, 0,
                  new AbsoluteLayout.LayoutParams(widths[coordIndex], heights[coordIndex], 0, 0));
        }
        else
          if (active) {
              dialogShown = true;
              ScrollView sv = new ScrollView(this);
              this.setContentView(sv);
              // set the size of the layout
              sv.addView(controlList.layout,0,new AbsoluteLayout.LayoutParams(widths[coordIndex],heights[coordIndex],0,0));
          }
          else if (busy) {
              dialogShown = true;
              HorizontalScrollView hs = new HorizontalScrollView(this);
              this.setContentView(hs);
              // set the size of the layout
              hs.addView(controlList.layout,0,new AbsoluteLayout.LayoutParams(widths[coordIndex],heights[coordIndex],0,0));
          }
      }
      else {
          lParams = controlList.layout.getLayoutParams();
          lParams.width = widths[coordIndex];
          lParams.height = heights[coordIndex];
          controlList.layout.setLayoutParams(lParams);
      }
    else
      if (!debugMode)
        // set the size of the layout
        this.setContentView(controlList.layout,new AbsoluteLayout.LayoutParams(widths[coordIndex],heights[coordIndex],0,0));
    int width = widths[coordIndex];
    int height = heights[coordIndex];

    if (width == 0 || height == 0) {
      return; // not a visible view
    }

    // build the background
    if (lastResult.equals("")) {
      if (backgroundView == null) {
        backgroundView = new ImageView(this);
        backgroundView.setBackgroundColor(backgroundColor);
        controlList.layout.addView(backgroundView,0,
                new AbsoluteLayout.LayoutParams(width,height,0,0));
        ++controlList.addedViewCount;
      }
      else {
        backgroundView.setBackgroundColor(backgroundColor);
        backgroundView.setLayoutParams(new AbsoluteLayout.LayoutParams(width,height,0,0));
      }
    }
    else {
      try {
        int destX = 0;
        int destY = 0;
        int destW = 0;
        int destH = 0;

        // create the background bitmap
        if (backgroundBitmap == null)
          backgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        else
        if (width != backgroundBitmap.getWidth() || height != backgroundBitmap.getHeight())
          backgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // fill it with the background color
        backgroundBitmap.eraseColor(backgroundColor);

        // Create the canvas
        Canvas canvas = new Canvas(backgroundBitmap);

        // draw the image into the bitmap
        String imgPath;

        imgPath = lastResult;
        imgPath = CUtil.resolveResourcePath(imgPath,dbPrefix);

        if (backgroundMode == 2) {
          // stretch to fill whole form
          if (scratchBitmap == null)
            // get image from file
            scratchBitmap = BitmapFactory.decodeFile(imgPath);
          if (scratchBitmap == null)
            throw new Exception("Error loading background image file!");
          destX = 0;
          destY = 0;
          destW = width;
          destH = height;
          Rect r = new Rect(destX, destY, destX + destW, destY + destH);
          canvas.drawBitmap(scratchBitmap, null, r,CDadosCarregados.drawPaint);
        }
        else
        if (backgroundMode == 3) {
          // scale to fit, keeping proportions, and center
          if (scratchBitmap == null)
            // get image from file
            scratchBitmap = BitmapFactory.decodeFile(imgPath);
          if (scratchBitmap == null)
            throw new Exception("Error loading background image file!");
          double mult = Math.min((double)width / (double)scratchBitmap.getWidth(), (double)height / (double)scratchBitmap.getHeight());
          int scaledWidth = (int)(scratchBitmap.getWidth() * mult);
          int scaledHeight = (int)(mult * scratchBitmap.getHeight());
          destX = (width - scaledWidth) / 2;
          destY = (height - scaledHeight) / 2;
          destW = scaledWidth;
          destH = scaledHeight;
          Rect r = new Rect(destX, destY, destX + destW, destY + destH);
          canvas.drawBitmap(scratchBitmap, null, r,CDadosCarregados.drawPaint);
        }
        else
        if (backgroundMode == 4) {
          // center
          if (scratchBitmap == null)
            // get image from file
            scratchBitmap = BitmapFactory.decodeFile(imgPath);
          if (scratchBitmap == null)
            throw new Exception("Error loading background image file!");
          destX = (width - scratchBitmap.getWidth()) / 2;
          destY = (height - scratchBitmap.getHeight()) / 2;
          destW = scratchBitmap.getWidth();
          destH = scratchBitmap.getHeight();
          Rect r = new Rect(destX, destY, destX + destW, destY + destH);
          canvas.drawBitmap(scratchBitmap, null, r,CDadosCarregados.drawPaint);
        }
        else {
          // place at the configured offset
          if (scratchBitmap == null)
            // get image from file
             scratchBitmap = BitmapFactory.decodeFile(imgPath);
          if (scratchBitmap == null)
            throw new Exception("Error loading background image file!");
          destX = computeOffset(backgroundOffsetX, 1);
          destY = computeOffset(backgroundOffsetY, 2);
          destW = scratchBitmap.getWidth();
          destH = scratchBitmap.getHeight();
          Rect r = new Rect(destX, destY, destX + destW, destY + destH);
          canvas.drawBitmap(scratchBitmap, null, r,CDadosCarregados.drawPaint);
        }
      } catch (Exception ex) {
        CUtil.showMessage("Error applying background!\r\n" + ex.getMessage(),this);
        backgroundBitmap = null;
      }
      catch (Error err) {
        CUtil.showMessage("Error applying background!\r\n" + err.toString(),this);
        backgroundBitmap = null;
      }

      // add the new view
      if (backgroundBitmap == null) {
        if (backgroundView == null) {
          backgroundView = new ImageView(this);
          backgroundView.setBackgroundColor(backgroundColor);
          controlList.layout.addView(backgroundView,0,
                  new AbsoluteLayout.LayoutParams(width,height,0,0));
          ++controlList.addedViewCount;
        }
        else {
          backgroundView.setBackgroundColor(backgroundColor);
          backgroundView.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, 0, 0));
        }
      }
      else {
        if (backgroundView == null) {
          backgroundView = new ImageView(this);
          backgroundView.setImageBitmap(backgroundBitmap);
          controlList.layout.addView(backgroundView,0,
                  new AbsoluteLayout.LayoutParams(width,height,0,0));
          ++controlList.addedViewCount;
        }
        else {
          backgroundView.setImageBitmap(backgroundBitmap);
          backgroundView.setLayoutParams(new AbsoluteLayout.LayoutParams(width,height,0,0));
        }
      }
      backgroundBitmap = null;
      scratchBitmap = null;
    }

    if (hasClickEvent)
      backgroundView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          new ViewUpdater(new Handler(),CMyFormDlg.this).runAction(formId, -2, "X1");
        }
      });

    if (hasLongClickEvent)
      backgroundView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          new ViewUpdater(new Handler(),CMyFormDlg.this).runAction(formId, -2, "X18");
          return true;
        }
      });

    if (!debugMode && !editing) {
      // positioning the dialog
      Window win = getWindow();
      View decorView = win.getDecorView();
      WindowManager.LayoutParams wmlp = (WindowManager.LayoutParams) decorView.getLayoutParams();
      wmlp.gravity = Gravity.TOP | Gravity.LEFT;
      wmlp.horizontalMargin = 0;
      wmlp.verticalMargin = 0;
      wmlp.x = positionsX[coordIndex];
      wmlp.y = positionsY[coordIndex];
      getWindowManager().updateViewLayout(decorView, wmlp);
     }
  }

  boolean loadFormSection() {
    boolean retVal = false;
    String err;

    controlList = new PageLayout();

    err = controlList.loadPage(this,0,true,null,null);
    if (!err.equals(""))
      CUtil.showMessage(err,this);
    else
      retVal = true;

    return retVal;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Intent intent = getIntent();
    if (CDadosCarregados.lastTimestamp!=intent.getLongExtra("m_lauchTimeStamp",0L)) {
      // reset - this form should be closed
        closing = true;
        this.cancelIdleTimeout();
        CMyFormDlg.this.finish();
    }
    else
    if (requestCode == 2)  {
      pendingCode = resultCode;
      pendingIntent = data;
      layoutDone = true;
      synchronized(waitLock) {
        waitLock.notify();
      }

      CDadosCarregados.activeDialog = this;
    }
    else
    if (requestCode == 5 || requestCode == 6 || requestCode == 7) {
      String str = "";
      if (resultCode == RESULT_OK) {
        if (requestCode == 6) {
          str = data.getStringExtra("m_valor");
          if (!data.getStringExtra("m_minVal").equals(""))
            if (CUtil.StringToDouble(str)<CUtil.StringToDouble(data.getStringExtra("m_minVal")))
              str = data.getStringExtra("m_minVal");
          if (!data.getStringExtra("m_maxVal").equals(""))
            if (CUtil.StringToDouble(str)>CUtil.StringToDouble(data.getStringExtra("m_maxVal")))
              str = data.getStringExtra("m_maxVal");
        }
        else
        if (requestCode == 7) {
          int type = data.getIntExtra("m_type",0);
          String mask;
          mask = data.getStringExtra("m_mask");
          if (type == 3)  {// date
            str = data.getStringExtra("m_dateVal");
            if (!mask.equals(""))
              if (!str.equals(""))
                str = CUtil.formatDateByPattern(str,mask);
          }
          else
            if (type == 4) {// time
              str = data.getStringExtra("m_timeVal");
              if (!mask.equals(""))
                if (!str.equals(""))
                  str = CUtil.formatTimeByPattern(str,mask);
            }
          else {// date and time
            str = data.getStringExtra("m_dateVal");
            str += data.getStringExtra("m_timeVal");
            str += "000";
            if (!mask.equals(""))
              if (!str.equals(""))
                str = CUtil.formatDateTimeByPattern(str,mask);
          }
        }
        else
          str = data.getStringExtra("m_texto");
      }
      else {
        int kbActionID = 0;
        if (data != null)
          kbActionID = data.getIntExtra("actionID", 0);
        CDadosCarregados.setPrintCommand(currentResult,-8,"User canceled!","1.534", kbActionID);
      }
      if (resultCode == RESULT_OK) {
        String st = data.getStringExtra("destination");
        int changeFocus = data.getIntExtra("setFocus",0);
        boolean changeFocusFlag = changeFocus == 1;
        int destVar = -1;
        TextControl destControl = null;
        int ix = 0;
        if (CUtil.left(st, 4).equalsIgnoreCase("CTRL")) {
          // the value goes to a control
          ix = CUtil.StringToInt(CUtil.mid(st, 5, st.length() - 6));
          FormControl fc = findControlById(ix);
          if (fc!=null)
           if (fc.alignment == 2)
             destControl = (TextControl)fc;
        }
        else
        if (CUtil.left(st, 3).equalsIgnoreCase("VAR")) {
          // the value goes to a variable
          ix = CUtil.StringToInt(CUtil.mid(st, 4, st.length() - 5));
          if (ix >= 0 && ix < 1000)
            destVar = ix;
        }
        else
        if (CUtil.left(st, 4).equalsIgnoreCase("LVAR")) {
          // the value goes to a local variable
          ix = CUtil.StringToInt(CUtil.mid(st, 5, st.length() - 6));
          if (ix >= 0 && ix < 100)
            destVar = ix;
        }
        else
        if (CUtil.left(st, 4).equalsIgnoreCase("TVAR")) {
          // the value goes to a temporary variable
          ix = CUtil.StringToInt(CUtil.mid(st, 5, st.length() - 6));
          if (ix >= 0 && ix < 100)
            destVar = ix;
        }

        CDadosCarregados.clearPrintCommand(currentResult);
        if (destControl != null) {
          destControl.setDataValue(str);
          if (changeFocusFlag) {
            destControl.editText.requestFocus();
            destControl.editText.setSelection(destControl.editText.getText().length());
          }
        }
        if (destVar>-1) {
          if (CUtil.left(st,3).equalsIgnoreCase("VAR"))
            CDadosCarregados.setVariableValue(null, null, destVar, str, false, true, data.getStringExtra("subProjectPrefix"));
          else
          if (CUtil.left(st,4).equalsIgnoreCase("LVAR"))
            CDadosCarregados.setVariableValue(CMyFormDlg.this, null, destVar, str, false, true, data.getStringExtra("subProjectPrefix"));
          else
          if (CUtil.left(st,4).equalsIgnoreCase("TVAR"))
            CDadosCarregados.setVariableValue(null, tempVars, destVar, str, false, true, data.getStringExtra("subProjectPrefix"));
        }
      }
      resultDone = true;
      synchronized (lock2) {
        lock2.notify();
      }
    }
    else if (requestCode == 8) {
      if (resultCode == RESULT_OK)
        CDadosCarregados.confirmationResult.set(1);
      else
        CDadosCarregados.confirmationResult.set(-1);
    }
    else if (requestCode == 10) {
      CDadosCarregados.sequenceCounter.set(resultCode);
      CDadosCarregados.pendingIntent = data;
      CDadosCarregados.stopRequested = true;
    }
    else if (requestCode == 11) {
      if (resultCode == RESULT_OK) {
        CDadosCarregados.detailMessage = data.getStringExtra("SCAN_RESULT");
        CDadosCarregados.statusMessage = data.getStringExtra("SCAN_RESULT_FORMAT"); // Format name of the scanned code
        CDadosCarregados.progressPercent = 1;
      } else if (resultCode == RESULT_CANCELED) {
        CDadosCarregados.progressPercent = -1;
      }
    }
    else if (requestCode == 12){
      CDadosCarregados.busy = true;
    }
    else if (requestCode == 14) {
      if (CDadosCarregados.serialHandler!=null) {
        if (resultCode == RESULT_OK) {
          ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
          float[] confidences = data.getFloatArrayExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES);
          CDadosCarregados.serialHandler.onSpeechResults(matches, confidences);
        }
        else
        CDadosCarregados.serialHandler.onSpeechResults((ArrayList<String>)null, (float[])null);
      }
    }
  }

  void startPhoneCall(final StateSnapshot snapshot) {
    CMyToken tok = new CMyToken(getFieldName(snapshot),endOfTransmitChar);
    String src = tok.GetNextToken();
    final String telNumber = CalculaExpressaoStr(src,getVars(snapshot));
    src = tok.GetNextToken();
    CalculaExpressaoStr(src,getVars(snapshot));
    src = tok.GetNextToken();
    final int dialMode = CUtil.StringToInt(CalculaExpressaoNum(src,getVars(snapshot)));
    src = tok.GetNextToken();
    final int waitForResult = CUtil.StringToInt(CalculaExpressaoNum(src,getVars(snapshot)));
    CDadosCarregados.busy = false;
    CUtil.runOnUiThread(true,uiHandler,new Refreshable() {
      @Override
      public void refresh() {
        try {
          Intent phoneIntent;
          if (dialMode == 1)
            phoneIntent = new Intent(Intent.ACTION_DIAL);
          else
            phoneIntent = new Intent(Intent.ACTION_CALL);
          phoneIntent.setData(Uri.parse("tel:" + telNumber));
          if (waitForResult == 1)
            CMyFormDlg.this.startActivityForResult(phoneIntent, 12);
          else
            CMyFormDlg.this.startActivity(phoneIntent);
        } catch (Exception ex) {
          CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1, "Error starting activity for intent!\r\n" + ex.getMessage(), "1.547", snapshot.index);
          CDadosCarregados.busy = true;
          return;
        }
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
      }
    });
    if (waitForResult == 1)
      while (!CDadosCarregados.busy)
        CUtil.sleepMillis(250);
  }

  double sumColumnValues(String columnNumber,int colIndexWhere) {
    double retVal = 0;
    int col = CUtil.StringToInt(columnNumber);
    for (int i = 0; i < controlList.spinCount; ++i)
      if (controlList.spinControls[i].tabOrder == col) {
        for (int j = 0; j<controlList.spinControls[i].rowCount();++j)
          retVal += CUtil.StringToDouble(controlList.spinControls[i].cellText(j,colIndexWhere - 1));
      }
    return retVal;
  }

  boolean checkValueExists(String table, int tagCount, String[] colNames, String[] comparisons, boolean[] isInteger, String[] valuesToCheck, String odbcFilePath) {
    boolean retVal = false;
    String s = "", s2 = "";
    boolean first = true;

    OdbcConnection dbConnection = new OdbcConnection();
    // get the ODBC connection for this user
    if (!dbConnection.loadOdbcConfig(odbcFilePath, "", table, true))
      CUtil.postAlert("",dbConnection.errorMessage,this,uiHandler);
    else {
      s = " Where ";

      for (int i = 0; i < tagCount; ++i) {
        s2 = valuesToCheck[i];

        if (!isInteger[i]) {
          // double single quotes so the value cannot end the SQL string literal
          if (s2 != null)
            s2 = s2.replace("'", "''");

          if (first)
            if (dbConnection.useAutoQuery)
              s += " \"" + colNames[i] + "\" " + comparisons[i] + " " + "'" + s2 + "'" + " ";
            else {
              s += " " + colNames[i] + " " + comparisons[i] + " " + "'" + s2 + "'" + " ";
            }
          else if (dbConnection.useAutoQuery)
            s += " And " + "\"" + colNames[i] + "\" " + comparisons[i] + " " + "'" + s2 + "'" + " ";
          else {
            s += " And " + colNames[i] + " " + comparisons[i] + " " + "'" + s2 + "'" + " ";
          }

          first = false;
        } else {
          if (s2.equals("")) {
            // assume that it is zero
            s2 = "0";
          }
          else if (!isNumericLiteral(s2)) {
            // not a plain number: pass it as a string literal
            s2 = "'" + s2.replace("'", "''") + "'";
          }

          if (first)
            if (dbConnection.useAutoQuery)
              s += " \"" + colNames[i] + "\" " + comparisons[i] + " " + s2 + " ";
            else
              s += " " + colNames[i] + " " + comparisons[i] + " " + s2 + " ";
          else if (dbConnection.useAutoQuery)
            s += " And " + "\"" + colNames[i] + "\" " + comparisons[i] + " " + s2 + " ";
          else {
            s += " And " + colNames[i] + " " + comparisons[i] + " " + s2 + " ";
          }

          first = false;
        }
      }

      // generate the query to check if a record exists
      if (dbConnection.useAutoQuery)
        if (dbConnection.noLock)
          s = "Select " + "\"" + colNames[0] + "\"" + " From " + dbConnection.tablePrefix + "\"" + table + "\"(nolock) " + s;
        else
          s = "Select " + "\"" + colNames[0] + "\"" + " From " + dbConnection.tablePrefix + "\"" + table + "\" " + s;
      else if (dbConnection.noLock)
        s = "Select " + colNames[0] + " From " + dbConnection.tablePrefix + table + "(nolock) " + s;
      else
        s = "Select " + colNames[0] + " From " + dbConnection.tablePrefix + table + " " + s;
      // check if that record exists
      if (!dbConnection.executeQuery(s))
        CUtil.postAlert("","Error verifying if the value exists on a table!\r\n" + dbConnection.errorMessage,this,uiHandler);
      else {
        dbConnection.isEmpty();
        if (dbConnection.isEnd()) {
          dbConnection.disconnect();
        }
        else {
          retVal = true;
          dbConnection.disconnect();
        }
      }
    }
    return retVal;
  }

  private static boolean isNumericLiteral(String value) {
    return value.trim().matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
  }

}
