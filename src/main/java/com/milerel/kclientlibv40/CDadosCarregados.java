package com.milerel.kclientlibv40;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import android_serialport_api.SerialPort;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class CDadosCarregados extends MultiDexApplication
{
   @Override
   protected void attachBaseContext(Context base)
   {
      super.attachBaseContext(base);
      MultiDex.install(this);
   }

   public static final String K_VERSION       = "V4.0.0 2018-01-18";

   public static int            printerModel;
   public static Activity       mainActivity;
   public static String         lastSyncVersion;
   public static String         terminalDescription;
   public static ScannerPool    serverSettings;
   public static String         certifiedDocConfig;
   public static boolean        printerEnabled;
   public static boolean        barcodeEnabled;
   public static boolean        demoMode;
   public static boolean        offlineMode;
   public static boolean        bluetoothEnabled;
   public static boolean        gpsEnabled;
   public static String         appDataPath;
   public static String         tempPath;
   public static String         logPath;
   public static String         mainProjectName  = "";
   public static String         tempDir          = "";
   public static String         backupPath       = "";
   public static String         pdaOutboxPath    = "";
   public static String         pcInboxPath      = "";
   public static boolean        needsRestart;
   public static int            printerRetries;
   public static float          fontScale;
   public static String         launchParameter  = null;
   public static Bundle         activityExtras   = null;
   public static boolean        m_restarting     = true;
   public static Context        appContext       = null;
   // Thread id of the UI thread (android.os.Process.myTid()), set by the starter
   public static int            uiThreadId       = 0;
   // Sent to every form as "m_lauchTimeStamp"; a form whose extra differs closes at once
   public static long           launchTimeStamp  = 0;
   // Start time of the demonstration period
   public static long           lastHandle       = 0;
   public static int            commState        = 0;
   public static boolean        configLoaded     = false;

   public static final String   STX              = String.valueOf('\u0002');

   public static final String   EOT              = String.valueOf('\u0004');

   public static final String   ENQ              = String.valueOf('\u0005');

   public static String         databaseFile     = "";
   public static String         databaseKey      = "";
   public static String         userName         = "";
   public static String         userPassword     = "";
   public static String         userLanguage     = "";
   public static String         lastErrorMessage = "";
   public static final UUID     SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
   public static final BluetoothSocket[] bluetoothPortSockets   = new BluetoothSocket[40];
   public static final SerialPort[] serialPorts    = new SerialPort[40];
   public static AtomicInteger activeThreadCount    = new AtomicInteger(0);
   public static AtomicInteger pendingEventCount    = new AtomicInteger(0);
   
   public static volatile Intent resultIntent            = null;
   public static volatile boolean resultReady             = false;
   public static volatile boolean waitingResult            = false;
   public static AtomicInteger sequenceCounter     = new AtomicInteger(0);
   public static AtomicInteger confirmationResult  = new AtomicInteger(0);
   public static AtomicInteger connectionCounter   = new AtomicInteger(0);
   // Last push message received (sender and data), waiting to be read by a form
   public static volatile String lastError               = null;
   public static volatile Bundle savedState              = null;
   public static volatile boolean ready                  = false;
   public static volatile CMyFormDlg currentForm         = null;
   public static volatile CMyFormDlg previousForm    = null;
   public static Activity m_androidMainActivity    = null;
   public static long lastTouchTime           = 0;
   public static int touchState         = 0;
   public static int dragThreshold        = 2;
   public static MotionEvent lastMotionEvent    = null;
   public static String lastKeyText = "";
   public static int totalPages           = 0;
   public static int currentPage          = 0;
   public static volatile int dialogResult             = 0;
   public static volatile String dialogText               = "";
   public static volatile String dialogInput              = "";
   public static volatile JsEvaluator activityHelper          = null;
   public static int assignListCount               = 0;
   public static String tokenList              = "";
   public static final double PI               = Math.atan2(0, -1);
   public static ExecutorService threadPool = Executors.newCachedThreadPool();
   public static volatile IntHolder taskCounter          = new IntHolder(0);
   public static int offsetX               = 0;
   public static int offsetY          = 0;
   public static String lastFileName      = "";
   public static String lastFolder       = "";
   public static String lastFilter          = "";
   public static boolean keyboardVisible      = false;
   public static String lastKeyPressed       = "";
   public static int screenWidth         = 0;
   public static int screenHeight          = 0;
   public static int selectedIndex           = -1;
   public static int statusBarHeight            = 25;
   public static int navBarPortraitHeight           = 0;
   public static int navBarLandscapeHeight          = 0;
   public static int navBarPortraitWidth         = 0;
   public static int navBarLandscapeWidth          = 0;
   public static int marginLeft            = 0;
   public static int marginTop             = 0;
   public static int marginRight           = 0;
   public static int marginBottom      = 0;
   public static int zoomLevel      = 1;
   public static double[] designScale      = new double[2];
   public static double[] screenScale         = new double[2];
   public static int fontSizeOffset          = -2;
   public static int lineSpacing    = 2;
   public static double zoomFactor          = 1.0;
   public static int rotation = 0;
   // Unit of the text sizes computed for the controls
   public static int printMode = TypedValue.COMPLEX_UNIT_PX;
   public static int displayMode = 0;
   public static Paint antiAliasPaint        = new Paint();

   static
   {
      designScale[0] = 1.0;
      designScale[1] = 1.0;
      screenScale[0] = 1.0;
      screenScale[1] = 1.0;

      antiAliasPaint.setAntiAlias(true);
      antiAliasPaint.setFilterBitmap(true);
      antiAliasPaint.setDither(true);
   }

   public static boolean drawEnabled    = true;

   public static long lastSyncTime    = -1;
   public static String lastSyncDate    = "";
   public static String lastSyncResult     = "";
   // Date and time of the last change of the data-source (MFODB) or synchronization (MFSYN) configuration
   public static String dbConfigTimestamp   = "";
   public static String syncConfigTimestamp = "";
   public static SqlDatabase mainDatabase      = null;
   public static SqlDatabase attachmentDatabase     = null;
   public static SqlDatabase terminalDatabase        = null;

   public static String terminalCode   = "1";

   public static int syncMode            = 2;

   public static String appPrefix         = "KC40";
   public static String licenseKey   = "";
   public static String licenseName   = "";
   public static String licenseSerial  = "";
   public static String sessionKey       = "";
   public static String sessionLabels    = "";
   public static String targetForm       = "";
   public static String targetSubProject = "";
   public static boolean blockOfflineUnfilteredWrites = false;
   public static boolean blockOnlineUnfilteredWrites  = false;
   public static boolean restrictQueryFocus   = false;
   public static String specialInitialValue   = "";
   public static boolean testModeEnabled      = false;
   public static boolean designModeEnabled    = false;
   public static boolean renderEnabled        = true;
   // Keys of the document signature; their values are not in this code
   public static String reservedKeyPrefix;
   public static String deviceId;
   public static String password;
   public static String syncLogPath = "";
   public static int historySize             = 10;
   public static int historyCount       = 0;
   public static String[] historyForms           = new String[historySize];
   public static String[] historyParams       = new String[historySize];

   // Attached database names, each stored as STX + name + ETX
   public static String attachedDbList        = "";
   public static String[] variableValues             = new String[1000];
   public static boolean[] variableFlags             = new boolean[1000];
   public static String[][] assignListValues   = null;
   public static boolean[][] assignListFlags = null;
   public static Socket[] tcpSockets               = new Socket[10];
   public static DatagramSocket[] udpSockets           = new DatagramSocket[10];
   public static BluetoothSocket[] bluetoothSockets               = new BluetoothSocket[10];
   public static int[] socketTypes      = new int[10];
   public static long[] nativeLibraries     = new long[10];
   public static RandomAccessFile[] openFiles    = new RandomAccessFile[10];
   public static int[] fileModes        = new int[10];
   public static String[] connectionMessages             = new String[60];
   public static String[] printerMessages             = new String[50];
   public static String demoBuffAlocator = "HFGNFHHGGFFIGIKM";
   public static ReentrantLock[] resourceLocks          = new ReentrantLock[10];
   public static int lockCount              = 0;
   public static TextOptions currentPrintCommand        = new TextOptions();
   public static volatile IntHolder countHolder            = new IntHolder(0);
   public static boolean printing             = false;
   public static int printedPages             = 0;
   public static String printerName             = "";
   public static String printerAddress             = "";
   public static DeviceSettings deviceSettings      = null;
   public static com.StarMicronics.jasura.b starScanner          = null;
   public static ScanListener starScanListener        = null;
   public static BarcodeScanner barcodeScanner      = new BarcodeScanner();
   public static ScannerReceiver scannerReceiver         = new ScannerReceiver();
   public static ScannerManager scannerManager         = new ScannerManager();
   public static ValueBroadcastReceiver valueReceiver   = new ValueBroadcastReceiver();
   public static NewlandScanner newlandScanner         = new NewlandScanner();
   public static DatalogicScanner datalogicScanner        = null;
   public static EmdkScanner emdkScanner             = null;
   public static ChannelHandler channelHandler         = null;
   public static ReceiverHandler receiverHandler    = null;
   public static PortMonitor portMonitor   = new PortMonitor();
   public static int printCopies       = 1;
   public static com.obsatro.navapi.NavAppClient navAppClient            = null;
   public static DeviceConnection deviceConnection   = null;
   public static BluetoothScanner bluetoothScanner = null;
   public static BluetoothScanner secondBluetoothScanner = null;
   public static ZebraRfidReader rfidReader              = null;
   // Kind of the barcode reader connected by a script (0 = none)
   public static int scannerKind              = 0;
   public static int printerIndex            = 0;
   public static String currentMenu          = "";
   public static String serverHost           = "";
   public static String serverPath           = "";
   public static int printFontSmall         = 1;
   public static int printFontNormal   = 2;
   public static int printFontMedium      = 3;
   public static int printFontLarge      = 4;
   public static int printFontHuge        = 5;
   public static int pageWidth          = 0;
   public static int pageHeight           = 0;
   public static int pageLeft = 0;
   public static int pageTop             = 0;
   public static int pageLine           = 0;
   public static int pageColumn       = 0;
   public static String printBuffer = "";
   public static int printBufferSize         = 0;
   public static String printerCodePage = "0";
   public static String printerInit        = "";
   public static String lineEnding     = "\r\n";
   public static int currentLine        = 0;
   public static int currentColumn          = 0;
   // Printer configuration (MFPRT) of the current print job; printerModel holds PRTPRT
   public static int printerConnectionType = 0;
   public static String printerPort        = "";
   public static int processedCount        = 0;
   public static int baudRateIndex         = 0;
   public static int receivedCount         = 0;
   public static int sentCount             = 0;
   public static int statusCode            = 0;
   public static int bytesSent             = 0;
   public static int bytesReceived         = 0;
   public static String lastReceived       = "";
   public static String serialPortName     = "";
   public static int printDelay            = 0;
   public static int postSendDelay         = 0;
   public static String printEndSequence   = "";
   // Image file formats of CUtil.saveBitmap
   public static final int g_nImgFmtBmp  = 1;
   public static final int g_nImgFmtJpeg = 2;
   public static final int g_nImgFmtGif  = 3; // not written
   public static final int g_nImgFmtPcx  = 4;
   public static final int g_nImgFmtPng  = 5;
   public static String decimalSeparator  = ".";
   public static String thousandsSeparator      = "";
   public static String currencySymbol    = "";
   public static int currencyDecimalPlaces = 0;
   // Idle time in milliseconds before a form raises its idle event (0 = none)
   public static int projectIdleTime       = 0;
   public static int bluetoothDeviceIndex        = -1;
   public static BluetoothAdapter bluetoothAdapter = null;
   public static org.apache.commons.net.ftp.FTPClient ftpClient = null;
   public static SSHFTPClient sshFtpClient        = null;
   public static int ftpMode            = 0;
   public static org.apache.commons.net.smtp.SMTPClient smtpClient           = null;
   public static org.apache.commons.net.pop3.POP3Client pop3Client   = null;
   public static LocationManager locationManager         = null;
   public static GpsLocationListener gpsListener   = null;
   public static GpsLocationListener networkLocationListener   = null;
   public static int gpsInterval                = 1;
   public static GpsNmeaListener nmeaListener       = null;
   public static double gpsAccuracy         = 1.0;
   public static String lastNmea               = "";
   public static SensorMonitor sensorMonitor         = null;
   public static NfcTagManager nfcManager         = null;
   public static GoogleApiClient googleApiClient = null;
   public static SpeechOutput speechOutput      = null;
   public static SpeechInput speechInput       = null;
   public static String okText      = "OK";
   public static String cancelText         = "Cancel";
   public static String spaceText          = "Space";
   public static String capsLockText     = "Caps Lock";
   public static String shiftText           = "Shift";
   public static String clearText          = "Clear";
   public static String enterText          = "Enter";
    
   public static void setUpActivity(Activity theActivity)
   {
      openTerminalDatabase();

      for (int i = 0; i < 10; ++i)
      {
         tcpSockets[i] = null;
         udpSockets[i] = null;
         bluetoothSockets[i] = null;
      }

      
      for(int i = 0; i < 10; ++i)
         openFiles[i] = null;

      
      for(int i = 0; i < 10; ++i)
         resourceLocks[i] = new ReentrantLock();

      for (int i = 0; i < 40; ++i)
      {
         serialPorts[i] = null;
         bluetoothPortSockets[i] = null;
      }

      for (int i = 0; i < 10; ++i)
         nativeLibraries[i] = 0;

      bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

      loadConnectionMessages();

      loadPrinterMessages();

      activityHelper = new JsEvaluator(theActivity);

      Point size = new Point();

      theActivity.getWindowManager().getDefaultDisplay().getSize(size);

      screenWidth = size.x;

      screenHeight = size.y;

      navBarLandscapeHeight = getNavigationBarHeight(theActivity, Configuration.ORIENTATION_LANDSCAPE);
      navBarPortraitHeight = getNavigationBarHeight(theActivity, Configuration.ORIENTATION_PORTRAIT);
      navBarLandscapeWidth = getNavigationBarWidth(theActivity, Configuration.ORIENTATION_LANDSCAPE);
      navBarPortraitWidth = getNavigationBarWidth(theActivity, Configuration.ORIENTATION_PORTRAIT);

      statusBarHeight = 25;

      int statusHeightId = theActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");

      if (statusHeightId > 0)
         statusBarHeight = theActivity.getResources().getDimensionPixelSize(statusHeightId);

   }
   public static boolean hasNavigationBar(Activity theActivity)
   {
      boolean hasSoftwareKeys = false;

      if (Build.VERSION.SDK_INT >= 17)
      {
         Display display = theActivity.getWindowManager().getDefaultDisplay();

         DisplayMetrics dm = new DisplayMetrics();

         display.getRealMetrics(dm);

         int realHeight = dm.heightPixels;
         int realWidth = dm.widthPixels;

         DisplayMetrics dm2 = new DisplayMetrics();

         display.getMetrics(dm2);

         int displayHeight = dm2.heightPixels;
         int displayWidth = dm2.widthPixels;

         if (realWidth > displayWidth || realHeight > displayHeight)
         {
            hasSoftwareKeys = true;
         }
      }
      else
      {
         boolean hasMenuKey = ViewConfiguration.get(theActivity).hasPermanentMenuKey();

         boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

         if (!hasMenuKey && !hasBackKey)
            hasSoftwareKeys = true;
      }

      return hasSoftwareKeys;
   }

   public static int getNavigationBarHeight(Activity theActivity, int orientation)
   {
      int result = 0;

      if (hasNavigationBar(theActivity))
      {
         Resources resources = theActivity.getResources();

         if (isTabletLayout(theActivity, orientation))
         {
            result = 0;
         }
         else
         {
            int resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");

            if (resourceId > 0)
               result = theActivity.getResources().getDimensionPixelSize(resourceId);
         }
      }

      return result;
   }

   public static int getNavigationBarWidth(Activity theActivity, int orientation)
   {
      int result = 0;

      if (hasNavigationBar(theActivity))
      {
         Resources resources = theActivity.getResources();

         if (isTabletLayout(theActivity, orientation))
         {
            int resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");

            if (resourceId > 0)
               result = theActivity.getResources().getDimensionPixelSize(resourceId);
         }
      }

      return result;
   }

   // True for a small screen in landscape, where the navigation bar sits at the side
   public static boolean isTabletLayout(Context context, int orientation)
   {
      boolean result = false;

      if (orientation == Configuration.ORIENTATION_LANDSCAPE)
      {
         int smallWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;

         if (smallWidthDp < 600 && smallWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED)
         {
            result = true;
         }
      }

      return result;
   }

   static boolean openTerminalDatabase()
   {
      SqlResultSet testTable;
      File filePath;
      boolean status, createTables;
      String dbPath;

      status = false;

      if(terminalDatabase != null)
         {
         terminalDatabase.close();
         terminalDatabase = null;
         java.lang.System.gc();
         }

      dbPath = CUtil.toForwardSlashes(appDataPath + "\\Kalipso.KDB");

      createTables = !CUtil.fileExists(dbPath);

      terminalDatabase = new SqlDatabase();

      if (terminalDatabase.open(dbPath, "", 1000, true, false) == false)
      {
         CUtil.showMessageNoTitle("Error. Unable to connect to the terminal configuration Data Base.", mainActivity);
      }
      else
      {
         testTable = new SqlResultSet(terminalDatabase);

         if (createTables)
         {
            status = false;
         }
         else
         {
            status = false;

            if (testTable.execute("select * from sqlite_master where tbl_name='MFTER'") == false)
            {
               CUtil.showMessageNoTitle("Error. Unable to read the terminal configuration Data Base.", mainActivity);
               testTable.freeTable();
               return status;
            }

            if(testTable.getRowCount() == 0)
               createTables = true;
         }

         if (createTables || status)
         {
            status = false;

            if (testTable.execute("CREATE TABLE MFSYN (SYNNUM INT, SYNDSC NTEXT, SYNTIP SMALLINT, SYNPRT INT, SYNBDR SMALLINT, SYNPAR SMALLINT, SYNDTB SMALLINT, SYNSTB SMALLINT, SYNFLX SMALLINT, SYNTMO INT, SYNTNT INT, SYNTMW INT, SYNREC NTEXT, SYNALT NTEXT, SYNNOM NTEXT, SYNSRV NTEXT, SYNTEL NTEXT, SYNUSR NTEXT, SYNPWD NTEXT, SYNMPW NTEXT, SYNCMG INT, SYNENC INT, SYNACL NTEXT, SYNSYN NTEXT, Primary Key(SYNNUM))") == false)
            {
               CUtil.showMessageNoTitle("Error. Unable to create the terminal configuration Data Base.", mainActivity);
               testTable.freeTable();
               return status;
            }

            if (testTable.execute("CREATE TABLE MFTER (TERPAR NTEXT, TERDSC NTEXT, TERVAL NTEXT, TERACL NTEXT, TERSYN NTEXT, Primary Key(TERPAR))") == false)
            {
               CUtil.showMessageNoTitle("Error. Unable to create the terminal configuration Data Base.", mainActivity);
               testTable.freeTable();
               return status;
            }

            if (testTable.execute("Insert Into MFTER(TERPAR, TERVAL, TERDSC) Values('COD','1','Codigo do terminal')") == false)
            {
               CUtil.showMessageNoTitle("Error. Unable to create the terminal configuration Data Base.", mainActivity);
               testTable.freeTable();
               return status;
            }
         }

         terminalCode = CUtil.getTerminalParameter(testTable, "COD", null);

         if (CUtil.StringToInt(terminalCode) == 0) terminalCode = "1";

         int [] pChkdgt = new int[] { 8, 2, 4, 7, 5, 4, 3, 8, 5, 3, 2, 7, 6, 5, 0, 8, 3, 2, 7};

         if (loadConfiguration() == false)
         {
            testTable.freeTable();
         }
         else
         {
            filePath = new File(CUtil.toForwardSlashes(appDataPath + "\\ToPDA"));

            filePath.mkdirs();

            filePath.mkdir();

            filePath = new File(CUtil.toForwardSlashes(appDataPath + "\\ToPC"));

            filePath.mkdirs();

            filePath.mkdir();

            syncLogPath = CUtil.toForwardSlashes(appDataPath + "\\LogSinc.txt");

            testTable.freeTable();

            status = true;
         }
      }
      return status;
   }

   static boolean loadConfiguration()
   {
      SqlResultSet terminalTable;
      IniFile ini;
      String demoValue;

      terminalTable = new SqlResultSet(terminalDatabase);

      ini = new IniFile();

      ini.setFilePath(CUtil.toForwardSlashes(appDataPath + "\\KClient.ini"));

      syncMode = 2;

      if (CUtil.getTerminalParameter(terminalTable, "MIS-SNT", null).equals(lastSyncVersion) == false)
      {
         ensureConfigRecords(terminalTable);
      }

      certifiedDocConfig = CUtil.getTerminalParameter(terminalTable, "MIS-CBD", null);

      demoValue = ini.getValue("KConfig", "DemoMode", CUtil.getTerminalParameter(terminalTable, "DEM", null));

      demoMode = demoValue.equalsIgnoreCase("Y") || demoValue.equalsIgnoreCase("YES");

      if (demoMode) serverSettings.appCode = "3385";

      terminalTable.freeTable();

      return true;
   }


   public static void releaseResources()
   {
      if(sensorMonitor != null)
      {
         sensorMonitor.stopAccelerometer();
         sensorMonitor.stopGyroscope();
         sensorMonitor.stopMagnetometer();
         sensorMonitor.stopOrientation();
         sensorMonitor.stopProximity();
         sensorMonitor.stopAmbientTemperature();
         sensorMonitor.stopLight();
         sensorMonitor.stopPressure();
         sensorMonitor.stopHumidity();
         sensorMonitor.stopActivityRecognition();
         sensorMonitor = null;
      }

      if(navAppClient != null)
      {
         navAppClient.disconnect();

         navAppClient = null;
      }

      if(speechOutput != null)
      {
         speechOutput.shutdown();

         speechOutput = null;
      }

      if(speechInput != null)
      {
         speechInput.releaseRecognizer();

         speechInput = null;
      }

      StateSnapshot oldState = new StateSnapshot();

      oldState.index = 0;
      oldState.label = "";
      oldState.vars = null;
   
      CMyFormDlg.runDisconnectStep(oldState);

      if(bluetoothScanner != null)
      {
         bluetoothScanner.cancelScan();

         bluetoothScanner = null;
      }

      if(secondBluetoothScanner != null)
      {
         secondBluetoothScanner = null;
      }

      for(int i = 0; i < 10; i++)
      {
         if(nativeLibraries[i] != 0)
         {
            NativeDll.FreeLibrary(nativeLibraries[i]);

            nativeLibraries[i] = 0;
         }
      }

      if(sshFtpClient != null)
      {
         SSHFTPClient.Free();

         sshFtpClient = null;
      }

      if(rfidReader != null)
      {
         rfidReader.disconnect();

         rfidReader = null;
      }

      mainDatabase.close();
      attachmentDatabase.close();

      mainDatabase = null;
      attachmentDatabase = null;
      appPrefix = "KC40";

      currentForm = null;
      previousForm = null;
   }
   
   public static void stopCommHandler()
   {
      if(emdkScanner != null)
         emdkScanner.disableScanner();
   }

   public static void resumeCommHandler()
   {
      if(emdkScanner != null)
         emdkScanner.enableScanner();
   }

   public static void connectLocationServices(Context context)
   {
      if(googleApiClient == null)
      {
         googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();

         if ((googleApiClient.blockingConnect(10, TimeUnit.SECONDS)).isSuccess() == false)
            googleApiClient = null;
      }
   }

   static boolean ensureConfigRecords(SqlResultSet terminalTable)
   {
      StringHolder dateString, timeString;

      dateString = new StringHolder("");
      timeString = new StringHolder("");

      CUtil.getNow(dateString, timeString);

      if (terminalTable.execute("Select TERVAL From MFTER Where TERPAR='MIS-CBD'") == false)
      {
         CUtil.showMessageNoTitle("Error reading the configuration from the Data Base terminal!", mainActivity);
         return false;
      }

      terminalTable.moveToFirst();

      if (terminalTable.isAtEnd())
         if (terminalTable.execute("Insert Into MFTER(TERPAR, TERVAL, TERSYN) Values('MIS-CBD','" + dateString.value + timeString.value + "','N')") == false)
         {
            CUtil.showMessageNoTitle("Error reading the configuration from the Data Base terminal!", mainActivity);
            return false;
         }

      if (terminalTable.execute("Select TERVAL From MFTER Where TERPAR='MIS-SNT'") == false)
      {
         CUtil.showMessageNoTitle("Error reading the configuration from the Data Base terminal!", mainActivity);
         return false;
      }

      terminalTable.moveToFirst();

      if (terminalTable.isAtEnd())
      {
         if (terminalTable.execute("Insert Into MFTER(TERPAR, TERVAL, TERSYN) Values('MIS-SNT','" + CUtil.getDeviceId("3.0.0") + "','N')") == false)
         {
            CUtil.showMessageNoTitle("Error reading the configuration from the Data Base terminal!", mainActivity);
            return false;
         }

         if (terminalTable.execute("Update MFTER Set TERVAL='" + dateString.value + timeString.value + "' Where TERPAR='MIS-CBD'") == false)
         {
            CUtil.showMessageNoTitle("Error reading the configuration from the Data Base terminal!", mainActivity);
            return false;
         }
      }
      else
         if (terminalTable.getString(0).equals(CUtil.getDeviceId("3.0.0")) == false)
         {
            if (terminalTable.execute("Update MFTER Set TERVAL='" + dateString.value + timeString.value + "' Where TERPAR='MIS-CBD'") == false)
            {
               CUtil.showMessageNoTitle("Error reading the configuration from the Data Base terminal!", mainActivity);
               return false;
            }

            if (terminalTable.execute("Update MFTER Set TERVAL='" + CUtil.getDeviceId("3.0.0") + "' Where TERPAR='MIS-SNT'") == false)
            {
               CUtil.showMessageNoTitle("Error reading the configuration from the Data Base terminal!", mainActivity);
               return false;
            }
         }

      return true;
   }

   static void loadConnectionMessages()
   {
      connectionMessages[0] = "Establishing local connection...";
      connectionMessages[1] = "Opening COM port ";
      connectionMessages[2] = "Opened COM port ";
      connectionMessages[3] = "Unable to send identification!";
      connectionMessages[4] = "Didn't received confirmation!";
      connectionMessages[5] = "Invalid confirmation!";
      connectionMessages[6] = "Authorized!";
      connectionMessages[7] = "Not authorized!";
      connectionMessages[8] = "Failed to establish local connection...";
      connectionMessages[9] = "Unable to open COM port ";
      connectionMessages[10] = "Establishing GSM connection...";
      connectionMessages[11] = "Calling ";
      connectionMessages[12] = "Call Established!";
      connectionMessages[13] = "Failed to establish GSM connection...";
      connectionMessages[14] = "Invalid phone number!";
      connectionMessages[15] = "Phone busy!";
      connectionMessages[16] = "TimeOut calling ";
      connectionMessages[17] = "Error writing to port ";
      connectionMessages[18] = "Establishing TCP/IP connection...";
      connectionMessages[19] = "Opening port ";
      connectionMessages[20] = "Opened port ";
      connectionMessages[21] = "Failed to establish TCP/IP connection...";
      connectionMessages[22] = "Unable to connect to ";
      connectionMessages[23] = "Sending files!";
      connectionMessages[24] = "Sent all files!";
      connectionMessages[25] = "Error in communication!";
      connectionMessages[26] = "Error compressing file ";
      connectionMessages[27] = "Error sending file ";
      connectionMessages[28] = "Receiving files!";
      connectionMessages[29] = "Error receiving files!";
      connectionMessages[30] = "Received all files!";
      connectionMessages[31] = "Error receiving files!";
      connectionMessages[32] = "Unable to send end of communication!";
      connectionMessages[33] = "Didn't receive end of communication!";
      connectionMessages[34] = "End of communication!";
      connectionMessages[35] = "Processing files!";
      connectionMessages[36] = "Online Request!";
      connectionMessages[37] = "Sending request!";
      connectionMessages[38] = "Error sending request!";
      connectionMessages[39] = "Waiting for answer!";
      connectionMessages[40] = "Error receiving answer!";
      connectionMessages[41] = "Received answer!";
      connectionMessages[42] = "Error! Invalid answer!";
      connectionMessages[43] = "Error copying file!";
      connectionMessages[44] = "Receiving answer...";
      connectionMessages[45] = "Processing files on server!";
      connectionMessages[46] = "Please wait...";
      connectionMessages[47] = "Establishing Bluetooth connection...";
      connectionMessages[48] = "Ok";
      connectionMessages[49] = "Abort";
      connectionMessages[50] = "Cancel";
      connectionMessages[51] = "Ignore";
      connectionMessages[52] = "No";
      connectionMessages[53] = "Retry";
      connectionMessages[54] = "Yes";
   }
   
   static void setConnectionMessage(int index, String message)
   {
      if(index >= connectionMessages.length || index < 0)
         return;

      connectionMessages[index] = message;
   }

   public static void lookupVariableArrays(String tableName, VariableList varValues, BarCanvas varFlags)
   {
      String tableCode;
      String currentTable;
      CMyToken varTokens;
      int tableIndex;

      if(tableName.equals(""))
      {
         varValues.value = variableValues;
         varFlags.value = variableFlags;

      }
      else
      {
         tableCode = CUtil.substringBefore(tableName, ".");

         varTokens = new CMyToken(tokenList, ";");

         tableIndex = 0;

         while(varTokens.HasTokens() == true)
         {
            currentTable = varTokens.GetNextToken();

            if(currentTable.length() > 0)
            {
               if(tableCode.equals(currentTable) == true)
               {
                  varValues.value = assignListValues[tableIndex];
                  varFlags.value = assignListFlags[tableIndex];

                  return;
               }
   
               tableIndex += 1;
            }
         }

         varValues.value = variableValues;
         varFlags.value = variableFlags;
      }
   }

   public static void setVariableValue(CMyFormDlg targetForm, TempVars targetLocal, int varIndex, String varText, boolean changeFlag, boolean newFlag, String assignListName)
   {
      VariableList tempVarValues;
      BarCanvas tempVarFlags;

      if (targetForm == null && targetLocal == null)
      {
         if (varIndex >= 0 && varIndex < 1000)
         {
            tempVarValues = new VariableList(null);
            tempVarFlags = new BarCanvas(null);

            lookupVariableArrays(assignListName, tempVarValues, tempVarFlags);

            if (changeFlag == true)
               tempVarFlags.value[varIndex] = newFlag;
            tempVarValues.value[varIndex] = varText;
         }
      }
      else
      {
         if (targetForm != null)
         {
            if (varIndex >= 0 && varIndex < 100)
            {
               if (changeFlag == true)
                  targetForm.enabledFlags[varIndex] = newFlag;
               targetForm.fieldValues[varIndex] = varText;
            }
         }
         else
         {
            if (targetLocal != null)
            {
               if (varIndex >= 0 && varIndex < 100)
               {
                  if (changeFlag == true)
                     targetLocal.m_variaveisString[varIndex] = newFlag;
                  targetLocal.m_variaveis[varIndex] = varText;
               }
            }
         }
      }
   }

   public static void clearPrintCommand(TextOptions currentPrintCommand)
   {
      if (currentPrintCommand != null)
      {
         currentPrintCommand.align = 0;
         currentPrintCommand.prefix = "";
         currentPrintCommand.suffix = "";
         currentPrintCommand.maxLength = 0;
      }
   }

   static void setPrintCommand(TextOptions currentPrintCommand, int align, String prefix, String suffix, int maxLength)
   {
      if (currentPrintCommand != null)
      {
         currentPrintCommand.align = align;
         currentPrintCommand.prefix = prefix;
         currentPrintCommand.suffix = suffix;
         currentPrintCommand.maxLength = maxLength;
      }
   }

   static boolean isDatabaseAttached(String dbName)
   {
      int index;

      index = attachedDbList.indexOf(String.valueOf('\u0002')+dbName+String.valueOf('\u0003'));

      return (index >= 0);
   }

   static String attachDatabase(String dbName, String dbPath, String dbKey)
   {
      SqlResultSet attachmentTable;
      String errorMessage, filePath, sqlStatement;

      errorMessage = "";

      if(dbName.equals(""))
         errorMessage = "No database name specified!";
      else
      {
         if(dbPath.equals(""))
            errorMessage = "No file name specified for database \""+dbName+"\"!";
         else
         {
            filePath = CUtil.toForwardSlashes(dbPath);

            if(isDatabaseAttached(dbName) == true)
               errorMessage = "A DataBase named \""+dbName+"\" is already connected!";
            else
            {
               if(CUtil.left(dbKey, 4).equals("MSS:"))
               {
                  errorMessage = testMssConnection(filePath, CUtil.substringFrom(dbKey, 4));

                  if(errorMessage.equals("") == false)
                     return errorMessage;

                  dbKey = databaseKey;
               }

               attachmentTable = new SqlResultSet(attachmentDatabase);

               if(dbKey.equals(""))
                  sqlStatement = "Attach Database \""+filePath+"\" As "+dbName;
               else
                  sqlStatement = "Attach Database \""+filePath+"\" As "+dbName+" KEY '"+dbKey+"'";

               if(attachmentTable.execute(sqlStatement) == false)
               {
                  attachmentTable.freeTable();

                  errorMessage = "Error attaching database \""+dbName+"\" with file \""+filePath+"\"!\r\n"+attachmentTable.errorMessage;
               }
               else
               {
                  attachedDbList += String.valueOf('\u0002')+dbName+String.valueOf('\u0003');

                  attachmentTable.freeTable();
               }
            }
         }
      }

      return errorMessage;
   }

   static String detachDatabase(String dbName)
   {
      SqlResultSet attachmentTable;
      String errorMessage;

      errorMessage = "";

      if(dbName.equals(""))
         errorMessage = "No database name specified!";
      else
      {
         if(isDatabaseAttached(dbName) == false)
            errorMessage = "A DataBase named \""+dbName+"\" is not connected!";
         else
         {
            attachmentTable = new SqlResultSet(attachmentDatabase);

            if(attachmentTable.execute("Detach Database "+dbName) == false)
            {
               attachmentTable.freeTable();

               errorMessage = "Error detaching database \""+dbName+"\"!\r\n"+attachmentTable.errorMessage;
            }
            else
            {
               attachedDbList = attachedDbList.replace(String.valueOf('\u0002')+dbName+String.valueOf('\u0003'), "");

               attachmentTable.freeTable();
            }
         }
      }

      return errorMessage;
   }

   static String testMssConnection(String filePath, String password)
   {
      SqlDatabase db;
      SqlResultSet mssTable;
      StringHolder mssPassword;
      String errorMessage;

      errorMessage = "";

      db = new SqlDatabase();

      if(db.open(filePath, databaseKey, 1000, false, false) == false)
         errorMessage = "Error connecting to MSS database with file \""+filePath+"\"!\r\n";
      else
      {
         mssPassword = new StringHolder("");

         mssTable = new SqlResultSet(db);

         errorMessage = readMssParameter(mssTable, "PWA", mssPassword);

         if(errorMessage.equals("") == false)
         {
            db.close();

            mssTable.freeTable();

            errorMessage = "Error connecting to MSS database with file \""+filePath+"\"!\r\n"+mssTable.errorMessage;
         }
         else
         {
            db.close();

            mssTable.freeTable();

            if(mssPassword.value.equals(password) == false)
               errorMessage = "Error connecting to MSS database! Invalid administrator password!";
         }
      }

      return errorMessage;
   }

   static String readMssParameter(SqlResultSet mssTable, String paramCode, StringHolder paramValue)
   {
      String errorMessage;

      if(paramValue == null)
         errorMessage = "";
      else
      {
         if(mssTable.execute("Select TERVAL From MSTER Where TERPAR='"+paramCode+"'") == false)
            errorMessage = "Error reading parameter from MSS Database!\r\n"+mssTable.errorMessage;
         else
         {
            mssTable.moveToFirst();

            if(mssTable.isAtEnd() == false)
               paramValue.value = mssTable.getString(0);
            else
               paramValue.value = "";

            errorMessage = "";
         }
      }

      return errorMessage;
   }

   static String getPrinterMessage(int index)
   {
      String message;

      message = "";

      if(index >= 0 && index < 26)
         message = printerMessages[index];

      return message;
   }

   static String buildPrinterMessage(int msg1, String middleString, int msg2, String endString)
   {
      String message;

      message = "";

      if(msg1 < 0 && msg2 < 0)
         return message;

      if(msg1 >= 25)
         return message;

      if(msg2 >= 25)
         return message;

      if(msg1 < 0)
         message = middleString + printerMessages[msg2] + endString;
      else
         if(msg2 < 0)
            message = printerMessages[msg1] + middleString + endString;
         else
            message = printerMessages[msg1] + middleString + printerMessages[msg2] + endString;

      return message;
   }

   static void loadPrinterMessages()
   {
      printerMessages[0] = "Can't open file\"";
      printerMessages[1] = "\"";
      printerMessages[2] = "Error reading the Document from Database!";
      printerMessages[3] = "Error selecting printer.";
      printerMessages[4] = "Error reading printer layout.";
      printerMessages[5] = "Wrong Number of arguments for the function:";
      printerMessages[6] = "Error executing printer instruction.";
      printerMessages[7] = "Invalid SQL Function!";
      printerMessages[8] = "Error executing N1 SQL function!";
      printerMessages[9] = "Error executing N2 SQL function!";
      printerMessages[10] = "Error reading printer layout or end of layout not found!";
      printerMessages[11] = "Error registering Printer CE or invalid license!";
      printerMessages[12] = "Error executing N3 SQL function!";
      printerMessages[13] = "Continue Printing?";
      printerMessages[14] = "Click ok to continue printing...";
      printerMessages[15] = "Can't open port.";
      printerMessages[16] = "Error initializing printer!";
      printerMessages[17] = "Can't configure Serial Port!";
      printerMessages[18] = "Error reading the tables from the Data Base!";
      printerMessages[19] = "Error reading synchronization configuration!";
      printerMessages[20] = "Error executing an SQL query in a remote database!";
      printerMessages[21] = "Error writing to printer port!";
      printerMessages[22] = "Error validating certified documents requirements!";
      printerMessages[23] = "Error generating barcode image!";
      printerMessages[24] = "Error starting/finishing page or document in printer";
      printerMessages[25] = "Error creating file!";
   }

   public enum DbDriver
    {
        UNDEFINED,
        ODBC,
        OLEDB,
        SQLITE
    }
}
