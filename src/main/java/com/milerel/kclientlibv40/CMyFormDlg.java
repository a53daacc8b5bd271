package com.milerel.kclientlibv40;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsoluteLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.JOINRF.CODQTD.KClientDlg;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.milerel.kclientlibv40.SensorMonitor.SensorType;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

public class CMyFormDlg extends Activity  {

	/**
	 * Separates the tokens inside an instruction's field name.
	 *
	 * Tokens in a command are split on this character.
	 *
	 * delimiter for command arguments
	 *
	 * Separates the arguments packed into a command's field name; every handler below splits on
	 * it.
	 *
	 * Command fields use tokenDelimiter between arguments, argSeparator between entries of a list
	 * argument, and cellDelimiter between the parts of one entry.
	 *
	 * Command parameter delimiter
	 */
	static final String tokenDelimiter = CDadosCarregados.STX;
	static final String argSeparator = CDadosCarregados.EOT;
	static final String cellDelimiter = CDadosCarregados.ENQ;

	/**
	 * true if horizontal scrolling is used.
	 */
	boolean busy;
	boolean debugMode;
	boolean fullScreen;
	boolean fixedLayout;
	boolean adjustTop;
	boolean adjustBottom;
	/**
	 * Parallel arrays indexed by action row. Each is dialogId long once loadPageActions finds
	 * rows.
	 */
	StateSnapshot[] blocks;
	int[] blockStarts;
	int[] blockEnds;
	volatile int busyCount;
	volatile int pendingCount;
	volatile boolean waitSignaled;
	int storedIndex;
	int storedCount;
	boolean cursorMode;
	public int formId;
	String title;
	int formMode;
	int initialFocus;
	String formName;
	int originX;
	int originY;
	int frameStyle;
	volatile boolean resultDone;

	ExpressionEvaluator calculator = new ExpressionEvaluator(this);

	CMyFormDlg parentForm;
	PageLayout controlList;
	String dbPrefix;
	volatile boolean cancelRequested;
	Runnable pendingAction;
	double scaleX;
	double scaleY;
	/**
	 * This is the monitor the input wait loop sleeps on between checks of resultDone.
	 */
	volatile Object resultLock;
	volatile TempVars currentVars;
	/**
	 * Volatile so a value written on one thread is seen by reads on another.
	 */
	volatile TextOptions currentResult;
	boolean dialogShown;
	boolean immersiveMode;
	int addedViewCount;
	boolean visible;
	/**
	 * Set by runRepeatedCommand while its loop runs; stopRepeatedCommand polls it and returns only
	 * after the worker clears it.
	 */
	boolean blinking;
	boolean closing;
	ImageView backgroundView;
	Bitmap backgroundBitmap;
	Bitmap scratchBitmap;
	int[] xPositions;
	int[] yPositions;
	/**
	 * Width
	 */
	int[] widths;
	/**
	 * Height
	 */
	int[] heights;
	double[] scalesX;
	double[] scalesY;
	/**
	 * Milliseconds the repeat worker sleeps between color switches.
	 */
	int pendingIndex;
	KeyEvent lastKeyEvent;
	Runnable[] actionQueue;
	public final TurnGate clientControl;
	ProgressDialog progressDialog;
	ReentrantLock lock;
	Runnable finishAction;
	boolean layoutStarted;
	String[] fieldValues;
	boolean[] enabledFlags;
	boolean busy2;
	boolean fitToScreen;
	int blockCount;
	BoundTable[] bindings;
	volatile Intent pendingIntent;
	boolean firstForm;
	Object waitLock;
	/**
	 * This posts work to the UI thread, as connectNfc and disconnectNfc do through
	 * CUtil.runOnUiThread.
	 */
	final Handler uiHandler;
	/**
	 * Set by configureScanSlot. While it is false, stopRepeatedCommand does nothing.
	 */
	boolean cancelled;
	/**
	 * runRepeatedCommand alternates between entries 0 and 1, so this array needs at least two
	 * entries.
	 */
	int[] counters;
	boolean released;
	BroadcastReceiver scanReceiver;

	/**
	 * Scans the ten connection slots and closes every type-3 connection whose remote address
	 * matches the disconnected device. The device extra is read once, on the first matching slot,
	 * and a failure in one slot is ignored so the remaining slots are still checked.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
				BluetoothDevice device = null;
				for (int i = 0; i < 10; i++) {
					if (CDadosCarregados.socketTypes[i] == 3 && CDadosCarregados.bluetoothSockets[i] != null) {
						if (device == null) {
							device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
						}
						try {
							String deviceAddress = CDadosCarregados.bluetoothSockets[i].getRemoteDevice().getAddress();
							if (deviceAddress.equalsIgnoreCase(device.getAddress())) {
								CDadosCarregados.bluetoothSockets[i].close();
							}
						} catch (Exception e) {
						}
					}
				}
			} else if ("android.bluetooth.device.action.FOUND".equals(action)) {
				if (CDadosCarregados.bluetoothScanner != null) {
					BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
					if (device != null) {
						CDadosCarregados.bluetoothScanner.onDeviceFound(device);
					}
				}
			} else if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
				if (CDadosCarregados.bluetoothScanner != null) {
					CDadosCarregados.bluetoothScanner.notifyScanEnd();
				}
			} else if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action)) {
				if (CDadosCarregados.secondBluetoothScanner != null && CDadosCarregados.secondBluetoothScanner.bondState != null) {
					// BONDED sets bondState to 1 and BONDING leaves it unchanged. Any other bond
					// state, including a missing extra (which defaults to BOND_NONE), sets it to
					// -1.
					if (intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED) {
						CDadosCarregados.secondBluetoothScanner.bondState.set(1);
					} else if (intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", BluetoothDevice.BOND_NONE) != BluetoothDevice.BOND_BONDING) {
						CDadosCarregados.secondBluetoothScanner.bondState.set(-1);
					}
				}
			}
		}
	};

	private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Falls back to this form when the active dialog has push events disabled. If neither
			// form takes the event, the message may be stored and is then only shown as a
			// notification.
			CMyFormDlg dialog = CDadosCarregados.currentForm;
			if (!dialog.handlesS13) {
				dialog = CMyFormDlg.this;
			}
			if (dialog.handlesS13) {
				ActionExecutor exec = new ActionExecutor(dialog.uiHandler, dialog);
				exec.pending = false;
				exec.runActionWithCallback(dialog.formId, -2, "S_(13)", new Refreshable() {
					@Override
					public void refresh() {
						if (CDadosCarregados.ready) {
							MyGcmListenerService.showNotification(CMyFormDlg.this, CDadosCarregados.lastError, CDadosCarregados.savedState);
						}
						// Both paths clear savedState and lastError after use, so the next push
						// message starts from null values.
						CDadosCarregados.savedState = null;
						CDadosCarregados.lastError = null;
					}
				});
			} else {
				SqlResultSet resultSet = new SqlResultSet(CDadosCarregados.mainDatabase);
				if (CUtil.StringToInt(CUtil.getTerminalParameter(resultSet, "PUSH_NOTIFICATION_SAVE_LOST_MESSAGES", null)) == 1) {
					MyGcmListenerService.storeLostMessage(context, CDadosCarregados.lastError, CDadosCarregados.savedState);
				}
				if (CDadosCarregados.ready) {
					MyGcmListenerService.showNotification(CMyFormDlg.this, CDadosCarregados.lastError, CDadosCarregados.savedState);
				}
				CDadosCarregados.savedState = null;
				CDadosCarregados.lastError = null;
			}
		}
	};

	int activePage;
	/**
	 * Orientation slot, 0 or 1, used by the scaling methods ending in At and Current.
	 *
	 * index into the form size arrays for this form
	 */
	int coordIndex;
	boolean dialogLocked;

	// Event enable flags; every event starts enabled.
	boolean alfaEventEnabled;
	boolean handlesX4;
	boolean bravoEventEnabled;
	boolean autoStartEnabled;
	boolean orientationEventEnabled;
	boolean charlieEventEnabled;
	boolean deltaEventEnabled;
	boolean tapOutsideEventEnabled;
	public boolean echoEventEnabled;
	boolean foxtrotEventEnabled;
	boolean golfEventEnabled;
	boolean hotelEventEnabled;
	boolean indiaEventEnabled;
	boolean juliettEventEnabled;
	boolean kiloEventEnabled;
	boolean limaEventEnabled;
	boolean idleTimeoutEnabled;
	boolean mikeEventEnabled;
	boolean novemberEventEnabled;
	boolean oscarEventEnabled;
	boolean papaEventEnabled;
	boolean pushMessageEventEnabled;
	boolean cellSelectionMode;
	boolean quebecEventEnabled;
	boolean romeoEventEnabled;
	boolean sierraEventEnabled;
	boolean tangoEventEnabled;
	boolean uniformEventEnabled;
	boolean victorEventEnabled;
	boolean whiskeyEventEnabled;
	boolean xrayEventEnabled;
	boolean yankeeEventEnabled;
	boolean zuluEventEnabled;
	boolean gammaEventEnabled;
	boolean epsilonEventEnabled;
	boolean thetaEventEnabled;
	boolean kappaEventEnabled;
	boolean lambdaEventEnabled;
	boolean sigmaEventEnabled;
	boolean omegaEventEnabled;
	boolean zetaEventEnabled;

	public CMyFormDlg() {
		parentForm = null;
		controlList = null;
		dbPrefix = "";
		cancelRequested = false;
		pendingAction = null;
		scaleX = 1.0;
		scaleY = 1.0;
		resultLock = new Object();
		currentVars = null;
		currentResult = null;
		dialogShown = false;
		immersiveMode = false;
		addedViewCount = 0;
		visible = true;
		blinking = false;
		closing = false;
		backgroundView = null;
		backgroundBitmap = null;
		scratchBitmap = null;
		xPositions = new int[2];
		yPositions = new int[2];
		widths = new int[2];
		heights = new int[2];
		scalesX = new double[2];
		scalesY = new double[2];
		pendingIndex = 0;
		lastKeyEvent = null;
		actionQueue = new Runnable[10];
		clientControl = new TurnGate();
		progressDialog = null;
		lock = new ReentrantLock();
		finishAction = null;
		layoutStarted = false;
		fieldValues = new String[100];
		enabledFlags = new boolean[100];
		busy2 = false;
		fitToScreen = false;
		blockCount = 0;
		bindings = null;
		pendingIntent = null;
		firstForm = false;
		waitLock = new Object();
		uiHandler = new Handler();
		handler = uiHandler;
		handy = uiHandler;
		cancelled = false;
		counters = new int[2];
		released = false;
		scanReceiver = null;
		activePage = 0;
		coordIndex = 0;
		dialogLocked = false;
		blinking = false;
		closing = false;
		scalesX[0] = 1.0;
		scalesX[1] = 1.0;
		scalesY[0] = 1.0;
		scalesY[1] = 1.0;
		alfaEventEnabled = true;
		handlesX4 = true;
		bravoEventEnabled = true;
		autoStartEnabled = true;
		orientationEventEnabled = true;
		charlieEventEnabled = true;
		deltaEventEnabled = true;
		tapOutsideEventEnabled = true;
		echoEventEnabled = true;
		foxtrotEventEnabled = true;
		golfEventEnabled = true;
		hotelEventEnabled = true;
		indiaEventEnabled = true;
		juliettEventEnabled = true;
		kiloEventEnabled = true;
		limaEventEnabled = true;
		idleTimeoutEnabled = true;
		mikeEventEnabled = true;
		novemberEventEnabled = true;
		oscarEventEnabled = true;
		papaEventEnabled = true;
		pushMessageEventEnabled = true;
		cellSelectionMode = true;
		quebecEventEnabled = true;
		romeoEventEnabled = true;
		sierraEventEnabled = true;
		tangoEventEnabled = true;
		uniformEventEnabled = true;
		victorEventEnabled = true;
		whiskeyEventEnabled = true;
		xrayEventEnabled = true;
		yankeeEventEnabled = true;
		zuluEventEnabled = true;
		gammaEventEnabled = true;
		epsilonEventEnabled = true;
		thetaEventEnabled = true;
		kappaEventEnabled = true;
		lambdaEventEnabled = true;
		sigmaEventEnabled = true;
		omegaEventEnabled = true;
		zetaEventEnabled = true;
		for (int i = 0; i < 100; i++) {
			fieldValues[i] = "";
			enabledFlags[i] = true;
		}
		for (int i = 0; i < 10; i++) {
			actionQueue[i] = null;
		}
	}

	/**
	 * Decrements busyCount under the lock, without checking for idle or clamping at zero.
	 */
	public void decrementBusyCount() {
		lock.lock();
		busyCount--;
		lock.unlock();
	}

	// Once no operation is in progress, schedules the idle-timeout event.
	public void endBusy() {
		// busyCount counts operations in progress, guarded by lock together with finishAction.
		// Both this and beginBusy do nothing unless idleTimeoutEnabled and projectIdleTime > 0, so their
		// counts stay balanced only while those values do not change between calls.
		if (handlesS8 && CDadosCarregados.projectIdleTime > 0) {
			lock.lock();
			busyCount--;
			if (busyCount == 0) {
				finishAction = new Runnable() {
					@Override
					public void run() {
						lock.lock();
						finishAction = null;
						lock.unlock();
						CMyFormDlg.this.decrementBusyCount();
						ActionExecutor exec = new ActionExecutor(uiHandler, CMyFormDlg.this);
						exec.pending = false;
						exec.runAction(formId, -2, "S_(8)");
					}
				};
				// projectIdleTime is used as the delay in milliseconds before the idle event S_(8) runs.
				uiHandler.postDelayed(finishAction, CDadosCarregados.projectIdleTime);
			}
			else if (busyCount < 0) {
				// An extra endBusy leaves the count at 0 instead of going negative.
				busyCount = 0;
			}
			lock.unlock();
		}
	}

	// Cancels a pending idle-timeout event and marks an operation as in progress.
	public void beginBusy() {
		if (handlesS8 && CDadosCarregados.projectIdleTime > 0) {
			lock.lock();
			// A scheduled idle event is removed before the count rises, so it cannot fire while an
			// operation is running.
			if (finishAction != null) {
				uiHandler.removeCallbacks(finishAction);
				finishAction = null;
			}
			busyCount++;
			lock.unlock();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		// While cancelRequested is set, every touch is consumed and nothing reaches the views.
		if (!cancelRequested) {
			if (!fullScreen && handlesX19 && CDadosCarregados.tempPath.equalsIgnoreCase("MSSSmartPhoneV450")) {
				Rect rectangle = new Rect();
				getWindow().getDecorView().getHitRect(rectangle);
				// An ACTION_DOWN outside the window's hit rectangle runs event X19 and is
				// consumed. Other actions outside the window fall through to the default handling.
				if (!rectangle.contains((int) event.getX(), (int) event.getY())) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						new ActionExecutor(new Handler(), this).runAction(formId, -2, "X19");
						return result;
					}
				}
			}
			result = super.onTouchEvent(event);
		}
		return result;
	}

	String CalculaExpressaoStr(String str, TempVars vars) {
		return calculator.evaluateString(str, vars, 1, 1, null, true, false, "", null, 0, null, 0);
	}

	String CalculaExpressaoNum(String expr, TempVars vars) {
		return calculator.evaluateArithmetic(expr, vars, 1, 2, null, 0, null, 0);
	}

	static String getLabel(StateSnapshot stateSnapshot) {
		return stateSnapshot.label;
	}

	static int getIndex(StateSnapshot stateSnapshot) {
		return stateSnapshot.index;
	}

	static TempVars getVars(StateSnapshot stateSnapshot) {
		return stateSnapshot.vars;
	}

	String getSubProjectPrefix(StateSnapshot stateSnapshot) {
		// With no vars, the prefix is the form's own dbPrefix.
		return stateSnapshot.vars == null ? dbPrefix : stateSnapshot.vars.subProjectPrefix;
	}

	static TextOptions getErrorState(StateSnapshot stateSnapshot) {
		return stateSnapshot.vars == null ? null : stateSnapshot.vars.errorState;
	}

	@Override
	public void onNewIntent(Intent intent) {
		String action = intent.getAction();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			if (CDadosCarregados.nfcManager != null) {
				CDadosCarregados.nfcManager.handleIntent(intent);
			}
		} else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			if (CDadosCarregados.nfcManager != null) {
				CDadosCarregados.nfcManager.handleIntent(intent);
			}
		} else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			if (CDadosCarregados.nfcManager != null) {
				CDadosCarregados.nfcManager.handleIntent(intent);
			}
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Only the active dialog, and only while its background is not blinking, pauses or resumes the comm
		// handler, so stopping a covered form leaves communication running.
		if (CDadosCarregados.currentForm == this && !blinking) {
			CDadosCarregados.resumeCommHandler();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (CDadosCarregados.currentForm == this && !blinking) {
			CDadosCarregados.stopCommHandler();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (CDadosCarregados.nfcManager != null) {
			CDadosCarregados.nfcManager.pauseNfc(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (immersiveMode) {
			getWindow().getDecorView().setSystemUiVisibility(5894);
		}
		if (CDadosCarregados.nfcManager != null) {
			CDadosCarregados.nfcManager.resumeNfc(this);
		}
		// Demo projects are closed 10 minutes after they were started.
		if (CDadosCarregados.offlineMode || CDadosCarregados.demoMode) {
			// lastHandle holds the demo start time. initLayout sets it to -1 while the start
			// message is shown, and while it is not positive this block is skipped.
			if (CDadosCarregados.lastHandle > 0L) {
				long time = Calendar.getInstance().getTimeInMillis();
				if (pendingAction != null) {
					try {
						// The pending expiry is removed first so that it is posted again only
						// once, with the remaining time.
						uiHandler.removeCallbacks(pendingAction);
					} catch (Exception e2) {
					}
				}
				long elapsed = time - CDadosCarregados.lastHandle;
				if (elapsed > 600000L) {
					if (CDadosCarregados.currentForm != null) {
						CUtil.showMessageNoTitle("The demo time has expired and the project was closed!", CDadosCarregados.m_androidMainActivity);
						Intent intent2 = new Intent();
						intent2.putExtra("RESULT_COUNT", 0);
						CDadosCarregados.currentForm.setResult(5, intent2);
						CDadosCarregados.currentForm.closing = true;
						CDadosCarregados.currentForm.beginBusy();
						CDadosCarregados.currentForm.finish();
					}
				} else if (pendingAction != null) {
					try {
						// Example: a demo started 240000 ms ago is rescheduled to expire in 600000
						// - 240000 = 360000 ms.
						uiHandler.postDelayed(pendingAction, 600000L - elapsed);
					} catch (Exception e2) {
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		closing = true;
		// The receivers are only registered by the first form, so only that form unregisters them.
		// Failures are ignored because onDestroy must still reach super.onDestroy.
		if (firstForm) {
			try {
				unregisterReceiver(bluetoothReceiver);
			} catch (Exception e) {
			}
			try {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
			} catch (Exception e2) {
			}
		}
		if (scanReceiver != null) {
			try {
				unregisterReceiver(scanReceiver);
				scanReceiver = null;
			} catch (Exception e3) {
			}
		}
		super.onDestroy();
	}

	public void registerPushReceiver() {
		try {
			// Unregistering first keeps repeated calls from registering dataReceiver twice.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
		} catch (Exception e) {
		}
		SqlResultSet resultSet = new SqlResultSet(CDadosCarregados.mainDatabase);
		if (CUtil.StringToInt(CUtil.getTerminalParameter(resultSet, "PUSH_NOTIFICATION_ENABLED", null)) == 1) {
			try {
				LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver, new IntentFilter("GCM_Message_Received"));
			} catch (Exception e2) {
			}
			// Unless saving lost messages is enabled, any messages stored earlier are discarded.
			if (CUtil.StringToInt(CUtil.getTerminalParameter(resultSet, "PUSH_NOTIFICATION_SAVE_LOST_MESSAGES", null)) != 1) {
				MyGcmListenerService.clearLostMessages();
			}
			if (checkPlayServices()) {
				startService(new Intent(this, RegistrationIntentService.class));
			}
		}
	}

	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, 9000).show();
			} else {
				// When Play Services cannot be resolved by the user, the error and a registered
				// state of -1 are recorded in the KClient preferences.
				SharedPreferences sharedPreferences = getSharedPreferences("KClient", 0);
				sharedPreferences.edit().putString("GMC_REGISTER_TOKEN_ERROR", "Google Play Services are not available on this device!").apply();
				sharedPreferences.edit().putInt("GMC_REGISTERED", -1).apply();
			}

			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A form recreated from saved state is not restored; it finishes and the process exits.
		if (savedInstanceState != null) {
			super.onCreate(savedInstanceState);
			closing = true;
			beginBusy();
			finish();
			System.exit(0);
			return;
		}
		Intent intent = getIntent();
		// A launch timestamp that differs from the current one means the intent belongs to an
		// earlier launch, so the form closes without building its layout.
		if (CDadosCarregados.launchTimeStamp != intent.getLongExtra("m_lauchTimeStamp", 0L)) {
			super.onCreate(savedInstanceState);
			closing = true;
			beginBusy();
			finish();
		} else if (CDadosCarregados.mainDatabase == null) {
			super.onCreate(savedInstanceState);
			closing = true;
			beginBusy();
			finish();
		} else {
			dbPrefix = intent.getStringExtra("SUB_PROJECT");
			if (dbPrefix == null) {
				dbPrefix = "";
			}
			formId = intent.getIntExtra("PAGIDJ", -1);
			if (formId == -1) {
				CUtil.showMessageNoTitle("Error loading form! No form identifier received in intent!", this);
				super.onCreate(savedInstanceState);
			} else {
				firstForm = intent.getBooleanExtra("FIRST_FORM", false);
				if (firstForm) {
					CDadosCarregados.previousForm = this;
					IntentFilter filter = new IntentFilter();
					filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
					filter.addAction("android.bluetooth.device.action.FOUND");
					filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
					filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
					registerReceiver(bluetoothReceiver, filter);
					registerPushReceiver();
				}
				activePage = intent.getIntExtra("START_PLANE", 0);
				String[] varsValues = getIntent().getStringArrayExtra("VARS_VALUES");
				if (varsValues != null) {
					boolean[] varsIsString = getIntent().getBooleanArrayExtra("VARS_IS_STRING");
					// VARS_VALUES must hold at least 100 entries, with VARS_IS_STRING as a
					// parallel array of the same length. Null entries leave the variable
					// unchanged.
					for (int i = 0; i < 100; i++) {
						if (varsValues[i] != null) {
							CDadosCarregados.setVariableValue(this, null, i, varsValues[i], true, varsIsString[i], "");
						}
					}
				}
				if (loadFormParameters()) {
					// A zero design width or height gives the form a no-display theme. It is set
					// before super.onCreate so that it takes effect.
					if (widths[0] == 0 || heights[0] == 0) {
						setTheme(android.R.style.Theme_NoDisplay);
					}
					super.onCreate(savedInstanceState);
					setFinishOnTouchOutside(false);
					// Set when the requested orientation will recreate the layout first.
					boolean deferLayout = false;
					if (CDadosCarregados.zoomLevel == 1) {
						if (CDadosCarregados.marginLeft > CDadosCarregados.marginTop) {
							if (getResources().getConfiguration().orientation != 2) {
								setRequestedOrientation(6);
								deferLayout = true;
							} else {
								setRequestedOrientation(6);
							}
						} else if (CDadosCarregados.marginLeft < CDadosCarregados.marginTop) {
							if (getResources().getConfiguration().orientation != 1) {
								setRequestedOrientation(7);
								deferLayout = true;
							} else {
								setRequestedOrientation(7);
							}
						}
					} else {
						setRequestedOrientation(2);
					}
					if (!adjustTop) {
						requestWindowFeature(1);
					}
					if (!adjustBottom || immersiveMode) {
						getWindow().setFlags(1024, 1024);
					}
					if (immersiveMode) {
						final View decorView = getWindow().getDecorView();
						decorView.setSystemUiVisibility(5894);

						decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
							@Override
							public void onSystemUiVisibilityChange(int visibility) {
								decorView.setSystemUiVisibility(5894);
							}
						});
					}
					// coordIndex selects which of the two entries in xPositions, yPositions,
					// widths, heights, scalesX and scalesY is used. It is always 0 when
					// zoomLevel is 1. Otherwise it is 0 when the current orientation is the one
					// matching marginLeft against marginTop, and 1 when it is not.
					if (CDadosCarregados.zoomLevel == 1) {
						coordIndex = 0;
					} else if (CDadosCarregados.marginLeft > CDadosCarregados.marginTop) {
						if (getResources().getConfiguration().orientation == 2) {
							coordIndex = 0;
						} else {
							coordIndex = 1;
						}
					} else if (CDadosCarregados.marginLeft < CDadosCarregados.marginTop) {
						if (getResources().getConfiguration().orientation == 1) {
							coordIndex = 0;
						} else {
							coordIndex = 1;
						}
					}
					// selectedIndex stays negative until it is first measured, so a form that
					// needs it must wait for a layout pass.
					if ((adjustTop && CDadosCarregados.selectedIndex < 0) || deferLayout) {
						deferLayout = true;
					}
					if (deferLayout || (!fullScreen && !editing) || (!fullScreen && adjustTop)) {
						getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								// The listener removes itself, and layoutStarted guards against a
								// second call, so initLayout runs only once.
								getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
								if (!layoutStarted) {
									initLayout();
								}
							}
						});

					} else {
						initLayout();
					}
				} else {
					super.onCreate(savedInstanceState);
				}
			}
		}
	}

	private void initLayout() {
		layoutStarted = true;
		if (adjustTop && CDadosCarregados.selectedIndex < 0) {
			// Measured once and shared by later forms: the content top, minus the status bar
			// height when adjustBottom is set and immersive mode is off.
			CDadosCarregados.selectedIndex = getWindow().findViewById(android.R.id.content).getTop() - (adjustBottom && !immersiveMode ? CDadosCarregados.statusBarHeight : 0);
		}
		if (adjustTop && !fullScreen) {
			addedViewCount = getWindow().getDecorView().getHeight();
		}
		// The previously active form becomes the parent before this form replaces it as the active
		// one. Later lookups through currentForm depend on this order.
		parentForm = CDadosCarregados.currentForm;
		CDadosCarregados.currentForm = this;
		computeScaleFactors();
		setCoordIndex(getResources().getConfiguration().orientation);
		setTitle(title);
		if (loadFormSection()) {
			loadPageTables();
			if (fullScreen) {
				setContentView(controlList.layout);
			} else {
				if (CDadosCarregados.configLoaded) {
					setTheme(com.JOINRF.CODQTD.R.style.myThemes_Dialog);
					TextView titleView = (TextView) getWindow().findViewById(android.R.id.title);
					titleView.setPadding(10, 9, 10, 9);
					titleView.setMinimumHeight(50);
					titleView.setTextSize(16);
				}
				setContentView(controlList.layout, new AbsoluteLayout.LayoutParams(widths[coordIndex], heights[coordIndex], 0, 0));
			}
			applyLayout();
			setVisible(visible);

			loadPageActions();

			if (fitToScreen) {
				getWindow().setSoftInputMode(35);
			} else {
				getWindow().setSoftInputMode(32);
			}
			if (CDadosCarregados.printing) {
				refreshScreen(null, 1, 0, controlList);
			}
			if (CDadosCarregados.zoomLevel != 1 && coordIndex != 0) {
				setScreenIndex(getResources().getConfiguration().orientation);
			}
			// lastHandle stays at -1 while the start message is shown. The real start time is
			// stored only after the expiry has been posted.
			dialogLocked = true;
			if (firstForm && (CDadosCarregados.offlineMode || CDadosCarregados.demoMode)) {
				CDadosCarregados.lastHandle = -1;
				CUtil.showMessageNoTitle("You are running a demonstration project! This project will be closed in 10 minutes!", this);
				pendingAction = new Runnable() {
					@Override
					public void run() {
						if (CDadosCarregados.currentForm != null) {
							CUtil.showMessageNoTitle("The demo time has expired and the project was closed!", CDadosCarregados.m_androidMainActivity);
							Intent intent2 = new Intent();
							intent2.putExtra("RESULT_COUNT", 0);
							CDadosCarregados.currentForm.setResult(5, intent2);
							CDadosCarregados.currentForm.closing = true;
							CDadosCarregados.currentForm.beginBusy();
							CDadosCarregados.currentForm.finish();
						}
					}
				};
				uiHandler.postDelayed(pendingAction, 600000L);
				CDadosCarregados.lastHandle = Calendar.getInstance().getTimeInMillis();
			}
			finishAction = null;
			// Starting at 1 and calling endBusy brings the count to 0, which schedules the first
			// idle event.
			busyCount = 1;
			endBusy();
			if (handlesX4 || handlesX13 || cellSelectionMode) {
				new ActionExecutor(new Handler(), this).processPendingActions();
			}
			if (immersiveMode) {
				getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The system UI flags are reapplied after every layout pass for as long as
						// immersiveMode stays set.
						if (immersiveMode) {
							getWindow().getDecorView().setSystemUiVisibility(5894);
						}
					}
				});
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (immersiveMode && hasFocus) {
			getWindow().getDecorView().setSystemUiVisibility(5894);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// With zoomLevel 1 the orientation is fixed at creation, so only scaled forms re-layout
		// and raise event X14.
		if (CDadosCarregados.zoomLevel != 1) {
			setScreenIndex(newConfig.orientation);
			if (handlesX14) {
				new ActionExecutor(new Handler(), this).runAction(formId, -2, "X14");
			}
		}
	}

    int[] blockX;
    int[] blockY;
    boolean handlesS5;
    boolean handlesS6;
    boolean handlesA1;
    boolean handlesA3;
    boolean handlesX1;
    boolean handlesX5;
    boolean handlesX13;
    boolean handlesX14;
    boolean handlesX15;
    boolean handlesX18;
    boolean handlesX19;
    boolean handlesS9;
    boolean handlesS11;
    boolean handlesS15;
    boolean handlesS16;
    boolean handlesS7;
    boolean handlesS8;
    boolean handlesS10;
    boolean handlesS12;
    boolean handlesS13;
    boolean handlesA4;
    boolean handlesA5;
    boolean handlesA6;
    boolean handlesA7;
    boolean handlesA8;
    boolean handlesA9;
    boolean handlesA10;
    boolean handlesA11;
    boolean handlesN1;
    boolean handlesN2;
    boolean handlesN3;
    boolean handlesV2;
    boolean handlesS1;
    boolean handlesS2;
    boolean handlesS3;
    boolean handlesS4;
    boolean handlesA2;
    boolean handlesN4;
    String lastResult;
    public boolean handlesX24;
    /**
     * Größenänderungsfaktoren (Breite bzw. Höhe) in Bezug auf die erstellte Fenstergröße
     */
    double scaleFactor;
    double elapsedSeconds;
    int backgroundOffsetY;
    int dialogId;
    /**
     * Per-orientation geometry. Slot 0 is the design's orientation and slot 1 the other.
     */
    int[] lefts;
    int[] tops;
    /**
     * Ratios of usable area to design size for each slot, filled by computeScaleFactors.
     */
    double[] widthRatios;
    double[] heightRatios;

    ViewGroup GetContainerViewGroup() {
        return this.controlList == null ? null : this.controlList.layout;
    }

    /**
     * Takes the number between "HCTRL(" and ")", so "HCTRL(12)" looks up control 12. Returns null
     * when there is no control list or no control has that id.
     */
    View GetHCTRLView(String string) {
        View view = null;
        if (this.controlList != null) {
            String string2 = CUtil.extractEnclosed("HCTRL(", string, ")");
            FormControl formControl = this.controlList.findControlById(CUtil.StringToInt(string2));
            if (formControl != null) {
                view = formControl.createView();
            }
        }
        return view;
    }

    /**
     * coordIndex changes before the controls are refreshed and laid out.
     */
    void setScreenIndex(int n) {
        this.setCoordIndex(n);
        this.controlList.updateControls();
        this.applyLayout();
    }

    /**
     * Axis n2: 1 uses the width ratio, 2 the height ratio, and 3 whichever ratio is smaller so the
     * result fits both ways. n3 is the orientation slot, 0 or 1. With printerRetries 2 the value
     * comes back unchanged, and any value other than 2 or 3 applies fontScale instead. With ratios
     * 1.5 wide and 2.0 high, 100 on axis 3 becomes 150.
     */
    public int scaleValue(int n, int n2, int n3) {
        if (CDadosCarregados.printerRetries == 3) {
            if (n2 == 3) {
                n2 = this.scalesY[n3] > this.scalesX[n3] ? 1 : 2;
            }
            n = n2 == 2 ? (int)Math.round((double)n * this.scalesY[n3]) : (int)Math.round((double)n * this.scalesX[n3]);
        } else if (CDadosCarregados.printerRetries != 2) {
            n = Math.round((float)n * CDadosCarregados.fontScale);
        }
        return n;
    }

    public int scaleValueAt(int n, int n2) {
        return this.scaleValue(n, n2, this.coordIndex);
    }

    /**
     * Multiplies by the smaller ratio of the current slot, so with ratios 1.5 and 2.0, 40 becomes
     * 60.
     */
    public int inverseScaleCurrent(int n) {
        int n2 = this.coordIndex;
        if (CDadosCarregados.printerRetries == 3) {
            n = this.scalesY[n2] < this.scalesX[n2] ? (int)Math.round(this.scalesY[n2] * (double)n) : (int)Math.round(this.scalesX[n2] * (double)n);
        } else if (CDadosCarregados.printerRetries != 2) {
            n = Math.round((float)n * CDadosCarregados.fontScale);
        }
        return n;
    }

    /**
     * Divides instead of multiplying. Axis 3 gets no special case and divides by the width ratio
     * like axis 1. For example, 150 on axis 1 with a width ratio of 1.5 gives 100.
     */
    public int inverseScaleValue(int n, int n2, int n3) {
        if (CDadosCarregados.printerRetries == 3) {
            n = n2 == 2 ? (int)Math.round((double)n / this.scalesY[n3]) : (int)Math.round((double)n / this.scalesX[n3]);
        } else if (CDadosCarregados.printerRetries != 2) {
            n = Math.round((float)n / CDadosCarregados.fontScale);
        }
        return n;
    }

    public int inverseScaleValueAt(int n, int n2) {
        return this.inverseScaleValue(n, n2, this.coordIndex);
    }

    /**
     * fontSizeOffset picks the mode. -1 first converts n with CUtil.pointsToPixels at 96 and then scales along
     * axis lineSpacing. -36 multiplies by zoomFactor and truncates rather than rounds. Every other
     * value, -2 included, scales n directly along lineSpacing.
     */
    public int scaleDimension(int n) {
        return CDadosCarregados.fontSizeOffset == -1 ? this.scaleValueAt(CUtil.pointsToPixels(n, 96), CDadosCarregados.lineSpacing) : (CDadosCarregados.fontSizeOffset == -2 ? this.scaleValueAt(n, CDadosCarregados.lineSpacing) : (CDadosCarregados.fontSizeOffset == -36 ? (int)((float)n * CDadosCarregados.zoomFactor) : this.scaleValueAt(n, CDadosCarregados.lineSpacing)));
    }

    // Computes, for both orientations, the ratios between the usable screen area and the design size.
    void computeScaleFactors() {
        // Slot 0 always ends up in the design's orientation and slot 1 in the other. marginLeft
        // and marginTop serve as design width and height, and equal sides count as taller than
        // wide. The status-bar and marginRight reductions follow the root dialog's adjustBottom,
        // while the top reduction follows this dialog's adjustTop.
        CMyFormDlg formDialog = this.findRootDialog();
        if (formDialog == null) {
            formDialog = this;
        }
        // Top reduction taken from the height when adjustTop is set. addedViewCount replaces
        // selectedIndex outside full screen.
        int n = CDadosCarregados.selectedIndex;
        if (this.adjustTop && !this.fullScreen) {
            n = this.addedViewCount;
        }
        for (int n3 = 0; n3 < 2; ++n3) {
            if (!this.fullScreen) {
            }
            double d1;
            double d2;
            if (n3 == 0) {
                d2 = CDadosCarregados.screenWidth;
                d1 = CDadosCarregados.screenHeight;
                if (this.immersiveMode) {
                    if (d2 > d1) {
                        d1 += (double)CDadosCarregados.navBarLandscapeHeight;
                        d2 += (double)CDadosCarregados.navBarLandscapeWidth;
                    } else {
                        d1 += (double)CDadosCarregados.navBarPortraitHeight;
                        d2 += (double)CDadosCarregados.navBarPortraitWidth;
                    }
                }
                // If the screen and the design disagree in orientation, height and width are
                // rebuilt transposed. They are widened by the other orientation's bar and, unless
                // full screen, reduced by this one's.
                if (d2 > d1 && CDadosCarregados.marginLeft <= CDadosCarregados.marginTop) {
                    d1 = CDadosCarregados.screenWidth + CDadosCarregados.navBarLandscapeWidth;
                    if (!this.immersiveMode) {
                        d1 -= (double)CDadosCarregados.navBarPortraitHeight;
                    }
                    d2 = CDadosCarregados.screenHeight + CDadosCarregados.navBarLandscapeHeight;
                    if (!this.immersiveMode) {
                        d2 -= (double)CDadosCarregados.navBarPortraitWidth;
                    }
                } else if (d2 <= d1 && CDadosCarregados.marginLeft > CDadosCarregados.marginTop) {
                    d1 = CDadosCarregados.screenWidth + CDadosCarregados.navBarPortraitWidth;
                    if (!this.immersiveMode) {
                        d1 -= (double)CDadosCarregados.navBarLandscapeHeight;
                    }
                    d2 = CDadosCarregados.screenHeight + CDadosCarregados.navBarPortraitHeight;
                    if (!this.immersiveMode) {
                        d2 -= (double)CDadosCarregados.navBarLandscapeWidth;
                    }
                }
            } else {
                double d5 = CDadosCarregados.screenWidth;
                double d6 = CDadosCarregados.screenHeight;
                if (CDadosCarregados.screenWidth > CDadosCarregados.screenHeight) {
                    d1 = d5 + CDadosCarregados.navBarLandscapeWidth;
                    if (!this.immersiveMode) {
                        d1 -= (double)CDadosCarregados.navBarPortraitHeight;
                    }
                    d2 = d6 + CDadosCarregados.navBarLandscapeHeight;
                    if (!this.immersiveMode) {
                        d2 -= (double)CDadosCarregados.navBarPortraitWidth;
                    }
                } else {
                    d1 = d5 + CDadosCarregados.navBarPortraitWidth;
                    if (!this.immersiveMode) {
                        d1 -= (double)CDadosCarregados.navBarLandscapeHeight;
                    }
                    d2 = d6 + CDadosCarregados.navBarPortraitHeight;
                    if (!this.immersiveMode) {
                        d2 -= (double)CDadosCarregados.navBarLandscapeWidth;
                    }
                }
                // Slot 1 starts transposed. If that already matches the design, it falls back to
                // the reported size so this slot stays opposite to the design.
                if (d2 > d1 && CDadosCarregados.marginLeft > CDadosCarregados.marginTop) {
                    d1 = CDadosCarregados.screenHeight;
                    d2 = CDadosCarregados.screenWidth;
                    if (this.immersiveMode) {
                        d1 += (double)CDadosCarregados.navBarPortraitHeight;
                        d2 += (double)CDadosCarregados.navBarPortraitWidth;
                    }
                } else if (d2 <= d1 && CDadosCarregados.marginLeft <= CDadosCarregados.marginTop) {
                    d1 = CDadosCarregados.screenHeight;
                    d2 = CDadosCarregados.screenWidth;
                    if (this.immersiveMode) {
                        d1 += (double)CDadosCarregados.navBarLandscapeHeight;
                        d2 += (double)CDadosCarregados.navBarLandscapeWidth;
                    }
                }
            }
            double d3;
            double d4;
            // The design's longer side is paired with the longer side of the usable area, so d3 is
            // the design width and d4 the design height for this slot.
            if (d2 > d1) {
                if (CDadosCarregados.marginLeft > CDadosCarregados.marginTop) {
                    d3 = CDadosCarregados.marginLeft;
                    d4 = CDadosCarregados.marginTop;
                } else {
                    d3 = CDadosCarregados.marginTop;
                    d4 = CDadosCarregados.marginLeft;
                }
            } else if (CDadosCarregados.marginLeft > CDadosCarregados.marginTop) {
                d3 = CDadosCarregados.marginTop;
                d4 = CDadosCarregados.marginLeft;
            } else {
                d3 = CDadosCarregados.marginLeft;
                d4 = CDadosCarregados.marginTop;
            }
            if (this.adjustTop) {
                d1 -= (double)n;
            }
            if (formDialog.adjustBottom && !this.immersiveMode) {
                d1 -= (double)CDadosCarregados.statusBarHeight;
            }
            if (this.adjustTop) {
                d4 -= (double)CDadosCarregados.marginBottom;
            }
            if (formDialog.adjustBottom) {
                d4 -= (double)CDadosCarregados.marginRight;
            }
            // Example: a 1080x1920 area, a 360x640 design and a top reduction of 120 with
            // marginBottom 0 give 1080/360 = 3.0 and 1800/640 = 2.8125.
            this.scalesX[n3] = d2 / d3;
            this.scalesY[n3] = d1 / d4;
            // Geometry is overwritten in place, so it must hold design units before this runs, and
            // a second call scales it again. The new ratios only take part when printerRetries is
            // 3.
            this.xPositions[n3] = this.scaleValue(this.xPositions[n3], 1, n3);
            this.yPositions[n3] = this.scaleValue(this.yPositions[n3], 2, n3);
            this.widths[n3] = this.scaleValue(this.widths[n3], 1, n3);
            this.heights[n3] = this.scaleValue(this.heights[n3], 2, n3);
        }
        if (!this.fullScreen) {
        }
        // scaleFactor uses the raw design sides. elapsedSeconds uses the sides after the same
        // reductions are taken from both. For a 360x640 design with no reductions, scaleFactor is
        // 640/360 ≈ 1.78 and elapsedSeconds is 360/640 = 0.5625.
        double d1 = CDadosCarregados.marginLeft;
        double d2 = CDadosCarregados.marginTop;
        double d3 = CDadosCarregados.marginTop;
        double d4 = CDadosCarregados.marginLeft;
        if (this.adjustTop) {
            d3 -= (double)CDadosCarregados.marginBottom;
            d4 -= (double)CDadosCarregados.marginBottom;
        }
        if (this.adjustBottom) {
            d3 -= (double)CDadosCarregados.marginRight;
            d4 -= (double)CDadosCarregados.marginRight;
        }
        this.scaleFactor = d2 / d1;
        this.elapsedSeconds = d4 / d3;
    }

    /**
     * Slot 0 is the design's orientation. For a wider-than-tall design, n of 2 selects it; for any
     * other design, n of 1 does. Every other n selects slot 1.
     */
    void setCoordIndex(int n) {
        if (CDadosCarregados.marginLeft > CDadosCarregados.marginTop) {
            this.coordIndex = n == 2 ? 0 : 1;
        } else if (CDadosCarregados.marginLeft <= CDadosCarregados.marginTop) {
            this.coordIndex = n == 1 ? 0 : 1;
        }
    }

    /**
     * Truncates toward zero and applies the reduced design width-to-height ratio (elapsedSeconds),
     * the height ratio of the second orientation.
     */
    int scaleY(int n) {
        return (int)((double)n * this.elapsedSeconds);
    }

    double getScaleX() {
        return this.elapsedSeconds;
    }

    /**
     * Truncates toward zero and applies the design's height-to-width ratio (scaleFactor), the
     * width ratio of the second orientation.
     */
    int scaleX(int n) {
        return (int)((double)n * this.scaleFactor);
    }

    /**
     * A key event that is the same object as lastKeyEvent skips all form handling. displayMode 1
     * or 3 reacts on key down and 2 or 3 on key up, so 3 reacts twice per press. The event always
     * goes on to the default handling and is never consumed here.
     */
    @Override
    public boolean onKeyDown(int n, KeyEvent keyEvent) {
        if (keyEvent == this.lastKeyEvent) {
            return super.onKeyDown(n, keyEvent);
        }
        if (CDadosCarregados.displayMode == 1 || CDadosCarregados.displayMode == 3) {
            this.handleKey(KeyCodeTable.mapKey(n));
        }
        // Trigger keys without a key code are recognised by their scan codes.
        if (n == 0 && CDadosCarregados.barcodeScanner.IsScanning() && (keyEvent.getScanCode() == 148 || keyEvent.getScanCode() == 87 || keyEvent.getScanCode() == 88)) {
            CDadosCarregados.barcodeScanner.StartDecode();
        }
        if (CDadosCarregados.deviceSettings != null && n == DeviceSettings.keyCode && DeviceSettings.enabled) {
            CDadosCarregados.deviceSettings.onKeyPressed(this);
        }
        return super.onKeyDown(n, keyEvent);
    }

    @Override
    public boolean onKeyUp(int n, KeyEvent keyEvent) {
        if (keyEvent == this.lastKeyEvent) {
            return super.onKeyUp(n, keyEvent);
        }
        if (CDadosCarregados.displayMode == 2 || CDadosCarregados.displayMode == 3) {
            this.handleKey(KeyCodeTable.mapKey(n));
        }
        // Same scan codes as on key down, here reporting the release.
        if (n == 0 && CDadosCarregados.barcodeScanner.IsScanning() && (keyEvent.getScanCode() == 148 || keyEvent.getScanCode() == 87 || keyEvent.getScanCode() == 88)) {
            CDadosCarregados.barcodeScanner.StopDecode();
        }
        if (CDadosCarregados.deviceSettings != null && n == DeviceSettings.keyCode && DeviceSettings.enabled) {
            CDadosCarregados.deviceSettings.onKeyReleased(this);
        }
        return super.onKeyUp(n, keyEvent);
    }

    /**
     * Loads page-level actions (ACTIDC -2), leaving out X, V and S events in any letter case,
     * ordered by ACTORD. ACTEVN goes to blockY, ACTACT to blockX, ACTPAR to label and ACTIDA to
     * index. ACTORD only sets the order.
     */
    void loadPageActions() {
        String string = "Select ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA From " + this.dbPrefix + "MFACT Where ACTIDJ = " + this.formId + " And ACTIDC = " + -2 + " And ACTEVN Not Like 'X%' COLLATE NOCASE And ACTEVN Not Like 'V%' COLLATE NOCASE And ACTEVN Not Like 'S%' COLLATE NOCASE Order By ACTORD Asc";
        SqlResultSet sqlResultSet = new SqlResultSet(CDadosCarregados.mainDatabase);
        // On a failed query, dialogId and the arrays keep their previous values.
        if (!sqlResultSet.execute(string)) {
            CUtil.postMessage("Error", "Error reading the actions of the page!", this, this.uiHandler);
            sqlResultSet.freeTable();
        } else {
            this.dialogId = sqlResultSet.getRowCount();
            // With no rows, dialogId is 0 and the arrays are not reallocated, so handleKey runs no
            // table actions.
            if (this.dialogId == 0) {
                sqlResultSet.freeTable();
            } else {
                this.blocks = new StateSnapshot[this.dialogId];
                this.blockX = new int[this.dialogId];
                this.blockY = new int[this.dialogId];
                sqlResultSet.moveToFirst();
                int dialogId = 0;
                while (!sqlResultSet.isAtEnd()) {
                    this.blocks[dialogId] = new StateSnapshot();
                    this.blocks[dialogId].label = sqlResultSet.getString(2);
                    this.blocks[dialogId].index = CUtil.StringToInt(sqlResultSet.getString(4));
                    this.blocks[dialogId].vars = null;
                    this.blockX[dialogId] = CUtil.StringToInt(sqlResultSet.getString(1));
                    this.blockY[dialogId] = CUtil.StringToInt(sqlResultSet.getString(0));
                    sqlResultSet.moveNext();
                    ++dialogId;
                }
                sqlResultSet.freeTable();
            }
        }
    }

    /**
     * Records the key in CDadosCarregados.totalPages before anything else. X15 runs on every key,
     * before the table actions. new Handler() binds to the calling thread's looper, so this must
     * be called from a looper thread.
     */
    boolean handleKey(int n) {
        int n2 = 0;
        CDadosCarregados.totalPages = n;
        if (this.handlesX15) {
            ActionExecutor actionExecutor = new ActionExecutor(new Handler(), this);
            actionExecutor.runAction(this.formId, -2, "X15");
        }
        if (this.dialogId > 0) {
            for (int i = 0; i < this.dialogId; ++i) {
                if (this.blockY[i] != n) continue;
                n2 = 1;
                break;
            }
            // runActions receives the whole table and the key. It is called only when at least one
            // row's event equals the key, and true is returned whether or not anything ran.
            if (n2 != 0) {
                ActionExecutor actionExecutor = new ActionExecutor(new Handler(), this);
                actionExecutor.runActions(this.dialogId, this.blocks, this.blockX, -2, n, this.blockY, null);
            }
            return true;
        }
        return true;
    }

    /**
     * The default back handling is never invoked, so back does not close this activity by itself.
     * It only runs X19 when that flag is set and no cancel was requested.
     */
    @Override
    public void onBackPressed() {
        if (!this.cancelRequested && this.handlesX19) {
            ActionExecutor actionExecutor = new ActionExecutor(new Handler(), this);
            actionExecutor.runAction(this.formId, -2, "X19");
        }
    }

    /**
     * Every flag is cleared first, so only tokens in this string stay set, and an empty string
     * clears all of them. Tokens are split on startOfTextChar and matched ignoring case. Unknown
     * tokens are skipped and repeats are harmless. The mapping from token to field must match
     * findDialogByFlag.
     */
    void applyFlags(String string) {
        this.handlesX1 = false;
        this.handlesX4 = false;
        this.handlesX5 = false;
        this.handlesX13 = false;
        this.handlesX14 = false;
        this.handlesX15 = false;
        this.handlesX18 = false;
        this.handlesX19 = false;
        this.handlesX24 = false;
        this.handlesS1 = false;
        this.handlesS2 = false;
        this.handlesS3 = false;
        this.handlesS4 = false;
        this.handlesS5 = false;
        this.handlesS6 = false;
        this.handlesS7 = false;
        this.handlesS8 = false;
        this.handlesS9 = false;
        this.handlesS10 = false;
        this.handlesS11 = false;
        this.handlesS12 = false;
        this.handlesS13 = false;
        this.cellSelectionMode = false;
        this.handlesS15 = false;
        this.handlesS16 = false;
        this.handlesA1 = false;
        this.handlesA2 = false;
        this.handlesA3 = false;
        this.handlesA4 = false;
        this.handlesA5 = false;
        this.handlesA6 = false;
        this.handlesA7 = false;
        this.handlesA8 = false;
        this.handlesA9 = false;
        this.handlesA10 = false;
        this.handlesA11 = false;
        this.handlesN1 = false;
        this.handlesN2 = false;
        this.handlesN3 = false;
        this.handlesN4 = false;
        this.handlesV2 = false;
        if (!string.equals("")) {
            CMyToken cMyToken = new CMyToken(string, CDadosCarregados.STX);
            while (cMyToken.HasTokens()) {
                String string2 = cMyToken.GetNextToken();
                if (string2.compareToIgnoreCase("X1") == 0) {
                    this.handlesX1 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("X4") == 0) {
                    this.handlesX4 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("X5") == 0) {
                    this.handlesX5 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("X13") == 0) {
                    this.handlesX13 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("X14") == 0) {
                    this.handlesX14 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("X15") == 0) {
                    this.handlesX15 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("X18") == 0) {
                    this.handlesX18 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("X19") == 0) {
                    this.handlesX19 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("X24") == 0) {
                    this.handlesX24 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(1)") == 0) {
                    this.handlesS1 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(2)") == 0) {
                    this.handlesS2 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(3)") == 0) {
                    this.handlesS3 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(4)") == 0) {
                    this.handlesS4 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(5)") == 0) {
                    this.handlesS5 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(6)") == 0) {
                    this.handlesS6 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(7)") == 0) {
                    this.handlesS7 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(8)") == 0) {
                    this.handlesS8 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(9)") == 0) {
                    this.handlesS9 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(10)") == 0) {
                    this.handlesS10 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(11)") == 0) {
                    this.handlesS11 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(12)") == 0) {
                    this.handlesS12 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(13)") == 0) {
                    this.handlesS13 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(14)") == 0) {
                    this.cellSelectionMode = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(15)") == 0) {
                    this.handlesS15 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("S_(16)") == 0) {
                    this.handlesS16 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(1)") == 0) {
                    this.handlesA1 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(2)") == 0) {
                    this.handlesA2 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(3)") == 0) {
                    this.handlesA3 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(4)") == 0) {
                    this.handlesA4 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(5)") == 0) {
                    this.handlesA5 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(6)") == 0) {
                    this.handlesA6 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(7)") == 0) {
                    this.handlesA7 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(8)") == 0) {
                    this.handlesA8 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(9)") == 0) {
                    this.handlesA9 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(10)") == 0) {
                    this.handlesA10 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("A_(11)") == 0) {
                    this.handlesA11 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("N_(1)") == 0) {
                    this.handlesN1 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("N_(2)") == 0) {
                    this.handlesN2 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("N_(3)") == 0) {
                    this.handlesN3 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("N_(4)") == 0) {
                    this.handlesN4 = true;
                    continue;
                }
                if (string2.compareToIgnoreCase("V_(2)") != 0) continue;
                this.handlesV2 = true;
            }
        }
    }

    /**
     * Matching here is case-sensitive, unlike applyFlags, so "x1" returns null. A non-null active
     * dialog is required except for A_ tokens. Those walk up parentForm and return the nearest
     * dialog with the flag, while all other tokens check only the active dialog. Unknown tokens
     * return null.
     */
    public static CMyFormDlg findDialogByFlag(String string) {
        CMyFormDlg formDialog = CDadosCarregados.currentForm;
        if (string.equals("X1")) {
            if (!formDialog.handlesX1) {
                formDialog = null;
            }
        } else if (string.equals("X4")) {
            if (!formDialog.handlesX4) {
                formDialog = null;
            }
        } else if (string.equals("X5")) {
            if (!formDialog.handlesX5) {
                formDialog = null;
            }
        } else if (string.equals("X13")) {
            if (!formDialog.handlesX13) {
                formDialog = null;
            }
        } else if (string.equals("X14")) {
            if (!formDialog.handlesX14) {
                formDialog = null;
            }
        } else if (string.equals("X15")) {
            if (!formDialog.handlesX15) {
                formDialog = null;
            }
        } else if (string.equals("X18")) {
            if (!formDialog.handlesX18) {
                formDialog = null;
            }
        } else if (string.equals("X19")) {
            if (!formDialog.handlesX19) {
                formDialog = null;
            }
        } else if (string.equals("X24")) {
            if (!formDialog.handlesX24) {
                formDialog = null;
            }
        } else if (string.equals("S_(1)")) {
            if (!formDialog.handlesS1) {
                formDialog = null;
            }
        } else if (string.equals("S_(2)")) {
            if (!formDialog.handlesS2) {
                formDialog = null;
            }
        } else if (string.equals("S_(3)")) {
            if (!formDialog.handlesS3) {
                formDialog = null;
            }
        } else if (string.equals("S_(4)")) {
            if (!formDialog.handlesS4) {
                formDialog = null;
            }
        } else if (string.equals("S_(5)")) {
            if (!formDialog.handlesS5) {
                formDialog = null;
            }
        } else if (string.equals("S_(6)")) {
            if (!formDialog.handlesS6) {
                formDialog = null;
            }
        } else if (string.equals("S_(7)")) {
            if (!formDialog.handlesS7) {
                formDialog = null;
            }
        } else if (string.equals("S_(8)")) {
            if (!formDialog.handlesS8) {
                formDialog = null;
            }
        } else if (string.equals("S_(9)")) {
            if (!formDialog.handlesS9) {
                formDialog = null;
            }
        } else if (string.equals("S_(10)")) {
            if (!formDialog.handlesS10) {
                formDialog = null;
            }
        } else if (string.equals("S_(11)")) {
            if (!formDialog.handlesS11) {
                formDialog = null;
            }
        } else if (string.equals("S_(12)")) {
            if (!formDialog.handlesS12) {
                formDialog = null;
            }
        } else if (string.equals("S_(13)")) {
            if (!formDialog.handlesS13) {
                formDialog = null;
            }
        } else if (string.equals("S_(14)")) {
            if (!formDialog.cellSelectionMode) {
                formDialog = null;
            }
        } else if (string.equals("S_(15)")) {
            if (!formDialog.handlesS15) {
                formDialog = null;
            }
        } else if (string.equals("S_(16)")) {
            if (!formDialog.handlesS16) {
                formDialog = null;
            }
        } else if (string.equals("A_(1)")) {
            while (formDialog != null) {
                if (formDialog.handlesA1) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(2)")) {
            while (formDialog != null) {
                if (formDialog.handlesA2) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(3)")) {
            while (formDialog != null) {
                if (formDialog.handlesA3) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(4)")) {
            while (formDialog != null) {
                if (formDialog.handlesA4) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(5)")) {
            while (formDialog != null) {
                if (formDialog.handlesA5) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(6)")) {
            while (formDialog != null) {
                if (formDialog.handlesA6) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(7)")) {
            while (formDialog != null) {
                if (formDialog.handlesA7) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(8)")) {
            while (formDialog != null) {
                if (formDialog.handlesA8) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(9)")) {
            while (formDialog != null) {
                if (formDialog.handlesA9) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(10)")) {
            while (formDialog != null) {
                if (formDialog.handlesA10) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("A_(11)")) {
            while (formDialog != null) {
                if (formDialog.handlesA11) {
                    return formDialog;
                }
                formDialog = formDialog.parentForm;
            }
            formDialog = null;
        } else if (string.equals("N_(1)")) {
            if (!formDialog.handlesN1) {
                formDialog = null;
            }
        } else if (string.equals("N_(2)")) {
            if (!formDialog.handlesN2) {
                formDialog = null;
            }
        } else if (string.equals("N_(3)")) {
            if (!formDialog.handlesN3) {
                formDialog = null;
            }
        } else if (string.equals("N_(4)")) {
            if (!formDialog.handlesN4) {
                formDialog = null;
            }
        } else if (string.equals("V_(2)")) {
            if (!formDialog.handlesV2) {
                formDialog = null;
            }
        } else {
            formDialog = null;
        }
        return formDialog;
    }

  final static String endOfTransmitChar = CDadosCarregados.EOT;
  final static String startOfTextChar = CDadosCarregados.STX;
  /**
   * true if vertical scrolling is used.
   */
  boolean active;
  boolean editing;
  volatile int pendingCode;
  volatile boolean layoutDone;
  int backgroundColor;
  int backgroundMode;
  int backgroundOffsetX;
  volatile TempVars tempVars;
  boolean aclSecondOption;
  int[] positionsX;
  int[] positionsY;
  boolean hasClickEvent;
  boolean hasLongClickEvent;

  public CMyFormDlg findRootDialog() {
    CMyFormDlg dlg = this;
    while(dlg!=null && !dlg.fullScreen)  dlg = dlg.parentForm;
    return dlg;
  }

  boolean loadFormParameters() {
    boolean retVal = false;
    String s = "Select PAGIDJ,     '', PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGXPS, PAGYPS, PAGBCR, PAGSQL, PAGIMG, PAGPTH, PAGBIX, PAGBIY, PAGBIW, PAGBIH, PAGHDD, PAGBIM, PAGEVN, PAGXP2, PAGYP2, PAGWD2, PAGHG2, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL " +
      "From " + dbPrefix+"MFPAG Where PAGIDJ = " + String.valueOf(formId);

    SqlResultSet rs = new SqlResultSet(CDadosCarregados.mainDatabase);

    if (!rs.execute(s)) {
      CUtil.showMessageNoTitle("Error reading the form parameters from database!\r\n" + rs.errorMessage,this);
      rs.freeTable();
      return false;
    }
    else
      rs.moveToFirst();

    if (rs.isAtEnd()) {
      CUtil.showMessageNoTitle("Error reading the form parameters from database!\r\nRecord not found!", this);
      CUtil.showMessageNoTitle(s, this);
      rs.freeTable();
      return false;
    }

    title = rs.getString(7);
    backgroundColor = CUtil.parseColor(rs.getString(11));
    lastResult = "";
    backgroundMode = CUtil.StringToInt(rs.getString(20));
    backgroundOffsetX = CUtil.StringToInt(rs.getString(15));
    backgroundOffsetY = CUtil.StringToInt(rs.getString(16));
    if (!rs.getString(13).equals(""))
      if (!rs.getString(14).equals("")) {
        lastResult = CUtil.toForwardSlashes(rs.getString(14));
        lastResult = CUtil.normalizeDirPath(lastResult,false) +  rs.getString(13);
      }
      else
        lastResult = CUtil.toForwardSlashes(CDadosCarregados.logPath + "\\" + rs.getString(13));
    editing = CUtil.StringToInt(rs.getString(8)) == 1;
    fullScreen = CUtil.StringToInt(rs.getString(2)) == 1;
    adjustTop = CUtil.StringToInt(rs.getString(28)) == 1;
    adjustBottom = CUtil.StringToInt(rs.getString(29)) == 1;
    visible = CUtil.StringToInt(rs.getString(19)) == 1;
    fitToScreen = CUtil.StringToInt(CUtil.getField(rs.getString(30),0,'\u0002')) == 1;
    immersiveMode  = CUtil.StringToInt(CUtil.getField(rs.getString(30),1,'\u0002')) == 1;
    if (Build.VERSION.SDK_INT < 19)
      immersiveMode = false;
    active = CUtil.StringToInt(rs.getString(26)) == 1;
    busy = CUtil.StringToInt(rs.getString(27)) == 1;
    xPositions[0] = CUtil.StringToInt(rs.getString(9));
    yPositions[0] = CUtil.StringToInt(rs.getString(10));
    widths[0] = CUtil.StringToInt(rs.getString(3));
    heights[0] = CUtil.StringToInt(rs.getString(4));
    if (CDadosCarregados.zoomLevel == 2) {
      xPositions[1] = (int)(CUtil.StringToInt(rs.getString(9)) * (CDadosCarregados.marginLeft / (double)CDadosCarregados.marginTop));
      yPositions[1] = (int)(CUtil.StringToInt(rs.getString(10)) * (CDadosCarregados.marginTop / (double)CDadosCarregados.marginLeft));
      if (fullScreen) {
          heights[1] = CUtil.StringToInt(rs.getString(3));
          widths[1] = CUtil.StringToInt(rs.getString(4));
          if (adjustTop) {
              heights[1] -= CDadosCarregados.marginBottom;
              widths[1] += CDadosCarregados.marginBottom;
          }
          if (adjustBottom) {
              heights[1] -= CDadosCarregados.marginRight;
              widths[1] += CDadosCarregados.marginRight;
          }
      }
      else {
          heights[1] = (int)(CUtil.StringToInt(rs.getString(4)) * (CDadosCarregados.marginLeft / (double)CDadosCarregados.marginTop));
          widths[1] = (int)(CUtil.StringToInt(rs.getString(3)) * (CDadosCarregados.marginTop / (double)CDadosCarregados.marginLeft));
      }
    }
    else
    if (CDadosCarregados.zoomLevel == 3) {
      xPositions[1] = CUtil.StringToInt(rs.getString(22));
      yPositions[1] = CUtil.StringToInt(rs.getString(23));
      widths[1] = CUtil.StringToInt(rs.getString(24));
      heights[1] = CUtil.StringToInt(rs.getString(25));
    }
    scaleFactor = widths[1] / (double)widths[0];
    elapsedSeconds = heights[1] / (double)heights[0];
    if (fullScreen)
      setTheme(android.R.style.Theme);
    else
    if (!editing)
      setTheme(com.JOINRF.CODQTD.R.style.Theme_KDialog);
    if (!visible)
      setVisible(false);
    this.applyFlags(rs.getString(21));
    rs.freeTable();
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
      if (!fullScreen)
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
          canvas.drawBitmap(scratchBitmap, null, r,CDadosCarregados.antiAliasPaint);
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
          canvas.drawBitmap(scratchBitmap, null, r,CDadosCarregados.antiAliasPaint);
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
          canvas.drawBitmap(scratchBitmap, null, r,CDadosCarregados.antiAliasPaint);
        }
        else {
          // place at the configured offset
          if (scratchBitmap == null)
            // get image from file
             scratchBitmap = BitmapFactory.decodeFile(imgPath);
          if (scratchBitmap == null)
            throw new Exception("Error loading background image file!");
          destX = scaleValueAt(backgroundOffsetX, 1);
          destY = scaleValueAt(backgroundOffsetY, 2);
          destW = scratchBitmap.getWidth();
          destH = scratchBitmap.getHeight();
          Rect r = new Rect(destX, destY, destX + destW, destY + destH);
          canvas.drawBitmap(scratchBitmap, null, r,CDadosCarregados.antiAliasPaint);
        }
      } catch (Exception ex) {
        CUtil.showMessageNoTitle("Error applying background!\r\n" + ex.getMessage(),this);
        backgroundBitmap = null;
      }
      catch (Error err) {
        CUtil.showMessageNoTitle("Error applying background!\r\n" + err.toString(),this);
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

    if (handlesX1)
      backgroundView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          new ActionExecutor(new Handler(),CMyFormDlg.this).runAction(formId, -2, "X1");
        }
      });

    if (handlesX18)
      backgroundView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          new ActionExecutor(new Handler(),CMyFormDlg.this).runAction(formId, -2, "X18");
          return true;
        }
      });

    if (!fullScreen && !editing) {
      // positioning the dialog
      Window win = getWindow();
      View decorView = win.getDecorView();
      WindowManager.LayoutParams wmlp = (WindowManager.LayoutParams) decorView.getLayoutParams();
      wmlp.gravity = Gravity.TOP | Gravity.LEFT;
      wmlp.horizontalMargin = 0;
      wmlp.verticalMargin = 0;
      wmlp.x = xPositions[coordIndex];
      wmlp.y = yPositions[coordIndex];
      getWindowManager().updateViewLayout(decorView, wmlp);
     }
  }

  boolean loadFormSection() {
    boolean retVal = false;
    String err;

    controlList = new PageLayout();

    err = controlList.loadPage(this,0,true,null,null);
    if (!err.equals(""))
      CUtil.showMessageNoTitle(err,this);
    else
      retVal = true;

    return retVal;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Intent intent = getIntent();
    if (CDadosCarregados.launchTimeStamp!=intent.getLongExtra("m_lauchTimeStamp",0L)) {
      // reset - this form should be closed
        closing = true;
        this.beginBusy();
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

      CDadosCarregados.currentForm = this;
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
                str = CUtil.formatDate(str,mask);
          }
          else
            if (type == 4) {// time
              str = data.getStringExtra("m_timeVal");
              if (!mask.equals(""))
                if (!str.equals(""))
                  str = CUtil.formatTime(str,mask);
            }
          else {// date and time
            str = data.getStringExtra("m_dateVal");
            str += data.getStringExtra("m_timeVal");
            str += "000";
            if (!mask.equals(""))
              if (!str.equals(""))
                str = CUtil.formatDateTime(str,mask);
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
      synchronized (resultLock) {
        resultLock.notify();
      }
    }
    else if (requestCode == 8) {
      if (resultCode == RESULT_OK)
        CDadosCarregados.connectionCounter.set(1);
      else
        CDadosCarregados.connectionCounter.set(-1);
    }
    else if (requestCode == 10) {
      CDadosCarregados.sequenceCounter.set(resultCode);
      CDadosCarregados.resultIntent = data;
      CDadosCarregados.resultReady = true;
    }
    else if (requestCode == 11) {
      if (resultCode == RESULT_OK) {
        CDadosCarregados.dialogText = data.getStringExtra("SCAN_RESULT");
        CDadosCarregados.dialogInput = data.getStringExtra("SCAN_RESULT_FORMAT"); // Format name of the scanned code
        CDadosCarregados.dialogResult = 1;
      } else if (resultCode == RESULT_CANCELED) {
        CDadosCarregados.dialogResult = -1;
      }
    }
    else if (requestCode == 12){
      CDadosCarregados.waitingResult = true;
    }
    else if (requestCode == 14) {
      if (CDadosCarregados.speechInput!=null) {
        if (resultCode == RESULT_OK) {
          ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
          float[] confidences = data.getFloatArrayExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES);
          CDadosCarregados.speechInput.handleResults(matches, confidences);
        }
        else
        CDadosCarregados.speechInput.handleResults((ArrayList<String>)null, (float[])null);
      }
    }
  }

  void startPhoneCall(final StateSnapshot snapshot) {
    CMyToken tok = new CMyToken(getLabel(snapshot),endOfTransmitChar);
    String src = tok.GetNextToken();
    final String telNumber = CalculaExpressaoStr(src,getVars(snapshot));
    src = tok.GetNextToken();
    CalculaExpressaoStr(src,getVars(snapshot));
    src = tok.GetNextToken();
    final int dialMode = CUtil.StringToInt(CalculaExpressaoNum(src,getVars(snapshot)));
    src = tok.GetNextToken();
    final int waitForResult = CUtil.StringToInt(CalculaExpressaoNum(src,getVars(snapshot)));
    CDadosCarregados.waitingResult = false;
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
          CDadosCarregados.waitingResult = true;
          return;
        }
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
      }
    });
    if (waitForResult == 1)
      while (!CDadosCarregados.waitingResult)
        CUtil.sleepMillis(250);
  }

  double sumColumnValues(String columnNumber,int colIndexWhere) {
    double retVal = 0;
    int col = CUtil.StringToInt(columnNumber);
    for (int i = 0; i < controlList.spinCount; ++i)
      if (controlList.spinControls[i].tabOrder == col) {
        for (int j = 0; j<controlList.spinControls[i].rowCount.get();++j)
          retVal += CUtil.StringToDouble(controlList.spinControls[i].cellText[colIndexWhere - 1][j]);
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
      CUtil.postMessage("",dbConnection.errorMessage,this,uiHandler);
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
        CUtil.postMessage("","Error verifying if the value exists on a table!\r\n" + dbConnection.errorMessage,this,uiHandler);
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

	/*
	 * Form activity that hosts a script-driven screen: it moves and resizes the window or its
	 * controls, writes values into variables and controls by target name, moves focus, and refills
	 * controls from data and expressions.
	 */
	int lastPlane;

	int[] bufferP;        // Pos x
	int[] bufferQ;        // Pos y
	public double[] doubleBufferT;
	boolean menuEnabled;
	boolean finishing;

	//Position bzw. Größe des Dialogs oder eines Controls ändern (7 = X, 8 = Y, 9 = Breite, 10 = Höhe)
	void setLayoutParam(View control, int attr, int val, boolean isDialog, int type)
	{
		if (control != null)
		{
			if (isDialog)
			{
				View view2 = getWindow().getDecorView();    //Rahmen vom Dialog (inkl. TitleBar)
				WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) view2.getLayoutParams();
				if (!(fullScreen) && handlesA10)
				{
					view2.setPadding(0, 0, 0, 0);
				}

				if (attr == 7)
				{
					wlp.x = scaleValueAt(val, 1);
					// Both slots of the position buffer get the same new value.
					xPositions[0] = xPositions[1] = wlp.x;
					getWindowManager().updateViewLayout(view2, wlp);
				}
				else if (attr == 8)
				{
					wlp.y = scaleValueAt(val, 2);
					yPositions[0] = yPositions[1] = wlp.y;
					getWindowManager().updateViewLayout(view2, wlp);
				}
				else if (attr == 9)
				{
					wlp.width = scaleValueAt(val, 1);
					widths[coordIndex] = wlp.width;
					int other = (coordIndex == 0 ? 1 : 0);
					if (fullScreen)
					{
						heights[other] = widths[coordIndex];
					}
					else
					{
						controlList.layout.getLayoutParams().width = widths[coordIndex];
					}
					// Each ratio is the current size over the created size, e.g. 480 / 320 = 1.5.
					// The cast to double keeps the fraction; integer division would give 1.
					scaleFactor = widths[1] / ((double) widths[0]);
					elapsedSeconds = heights[1] / ((double) heights[0]);
					getWindowManager().updateViewLayout(view2, wlp);
					applyLayout();
				}
				else if (attr == 10)
				{
					wlp.height = scaleValueAt(val, 2);
					// Width and height share one pattern: store the size at coordIndex, recompute
					// both scale ratios, update the window, then lay out again.
					heights[coordIndex] = wlp.height;
					int other = (coordIndex == 0 ? 1 : 0);
					if (fullScreen)
					{
						widths[other] = heights[coordIndex];
					}
					else
					{
						controlList.layout.getLayoutParams().height = heights[coordIndex];
					}
					scaleFactor = widths[1] / ((double) widths[0]);
					elapsedSeconds = heights[1] / ((double) heights[0]);
					getWindowManager().updateViewLayout(view2, wlp);
					applyLayout();
				}
			}
			else
			{
				//Control
				AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) control.getLayoutParams();
				if (attr == 7)
				{
					alp.x = scaleValueAt(val, 1);
				}
				else if (attr == 8)
				{
					alp.y = scaleValueAt(val, 2);
				}
				else if (attr == 9)
				{
					alp.width = scaleValueAt(val, 1);
				}
				else if (attr == 10)
				{
					alp.height = scaleValueAt(val, 2);
				}
				control.setLayoutParams(alp);
			}
		}
	}

	//Legt einen Wert bei einer Variable, einem Control bzw. einer lokalen Variable fest
	boolean SetTarget(final String target, String val, final boolean refresh,
					  final boolean noConvertCheckbox,
					  TempVars tempVars)
	{
		// The method returns true only when a target was recognised and a value was written.
		boolean r = false;
		// An empty target writes nothing and returns false.
		if (!target.equals(""))
		{
			if (val == null)
			{
				// A null value is written as an empty string.
				val = "";
			}

			//Wahrheitswerte in 1 bzw. 0 umwandeln
			if (!(noConvertCheckbox))
			{
				if (val.equalsIgnoreCase("true"))
				{
					val = "1";
				}
				else if (val.equalsIgnoreCase("false"))
				{
					val = "0";
				}
				else if (val.equalsIgnoreCase("yes"))
				{
					val = "1";
				}
				else if (val.equalsIgnoreCase("no"))
				{
					val = "0";
				}
			}

			//Temp-Variable:
			if (CUtil.startsWithIgnoreCase(target, "TVAR"))
			{
				// A TVAR target with no temp variables returns false.
				if (tempVars != null)
				{
					// The bracket content is cut out of the target, e.g. "TVAR(12)" has length 8,
					// so mid(target, 5, 2) gives "12". The VAR and DYN_ branches use offsets
					// matching the length of their own prefix plus "(".
					int index = CUtil.StringToInt(CUtil.mid(target, 5, target.length() - 6));
					// Temp and local variable indexes must be 0..99, and global ones 0..999.
					// Indexes outside the range are ignored and return false.
					if ((index >= 0) && (index < 100))
					{
						CDadosCarregados.setVariableValue(null, tempVars, index, val, refresh, noConvertCheckbox,
								(tempVars != null ? tempVars.subProjectPrefix : dbPrefix));
						r = true;
					}
				}
			}
			//Control:
			else if (CUtil.startsWithIgnoreCase(target, "CTRL"))
			{
				int index = CUtil.StringToInt(CUtil.mid(target, 5, target.length() - 6));
				// CTRL indexes are not range-checked here; the result depends on getControl
				// returning null.
				FormControl control = controlList.findControlById(index);
				if (control != null)
				{
					control.setDataValue(val);
					r = true;
				}
			}
			//Variable:
			else if (CUtil.startsWithIgnoreCase(target, "VAR"))
			{
				int index = CUtil.StringToInt(CUtil.mid(target, 4, target.length() - 5));
				if ((index >= 0) && (index < 1000))
				{
					CDadosCarregados.setVariableValue(null, null, index, val, refresh, noConvertCheckbox,
							(tempVars != null ? tempVars.subProjectPrefix : dbPrefix));
					r = true;
				}
			}
			//Lokale Variable:
			else if (CUtil.startsWithIgnoreCase(target, "LVAR"))
			{
				int index = CUtil.StringToInt(CUtil.mid(target, 5, target.length() - 6));
				if ((index >= 0) && (index < 100))
				{
					CDadosCarregados.setVariableValue(this, null, index, val, refresh, noConvertCheckbox,
							(tempVars != null ? tempVars.subProjectPrefix : dbPrefix));
					r = true;
				}
			}
			//Dynamischer Control: DYN_CTRL(Ausdruck)
			else if (CUtil.startsWithIgnoreCase(target, "DYN_CTRL"))
			{
				// The bracket holds an expression. Its string result is the control name that gets
				// looked up.
				String s = CalculaExpressaoStr(CUtil.mid(target, 9, target.length() - 10), tempVars);

				int index = controlList.getControlIdByName(s);
				if (index >= 0)
				{
					FormControl control = controlList.findControlById(index);
					if (control != null)
					{
						control.setDataValue(val);
						r = true;
					}
				}
			}
			//Dynamische Variable: DYN_VAR(Ausdruck)
			else if (CUtil.startsWithIgnoreCase(target, "DYN_VAR"))
			{
				String s = CalculaExpressaoStr(CUtil.mid(target, 8, target.length() - 9), tempVars);

				// A dynamic variable's name is resolved to its id through the database, using the
				// sub-project prefix when temp variables are given.
				int index = findVarId(s, false, (tempVars != null ? tempVars.subProjectPrefix : dbPrefix));
				if ((index >= 0) && (index < 1000))
				{
					CDadosCarregados.setVariableValue(null, null, index, val, refresh, noConvertCheckbox,
							(tempVars != null ? tempVars.subProjectPrefix : dbPrefix));
					r = true;
				}
			}
			//Dynamische Lokale Variable: DYN_LVAR(Ausdruck)
			else if (CUtil.startsWithIgnoreCase(target, "DYN_LVAR"))
			{
				String s = CalculaExpressaoStr(CUtil.mid(target, 9, target.length() - 10), tempVars);

				int index = findVarId(s, true, (tempVars != null ? tempVars.subProjectPrefix : dbPrefix));
				if ((index >= 0) && (index < 100))
				{
					CDadosCarregados.setVariableValue(this, null, index, val, refresh, noConvertCheckbox,
							(tempVars != null ? tempVars.subProjectPrefix : dbPrefix));
					r = true;
				}
			}
		}

		return r;
	}

	//Variable-Id über den Namen suchen (-1 wenn nicht gefunden)
	int findVarId(String varName, boolean isLocalVar, String prefix)
	{
		int r = -1;
		// Single quotes are doubled so the name can sit inside a SQL string literal, e.g. it's
		// becomes it''s. A null name is concatenated as the text null.
		String escapedName = (varName == null ? null : varName.replace("'", "''"));

		if (isLocalVar)    //lokale Variable
		{
			DbCursor cursor = new DbCursor(CDadosCarregados.mainDatabase);
			// Local variables are scoped to this form by formId.
			if (cursor.execute("Select LVRIDV From " + prefix + "MFLVR Where LVRIDJ=" + formId + " And LVRNOM='" + escapedName + "'"))
			{
				cursor.moveToFirst();
				if (!(cursor.isAtEnd()))
				{
					r = CUtil.StringToInt(cursor.getString(0));
					cursor.freeTable();
					return r;
				}
			}
			cursor.freeTable();
		}
		else
		{
			DbCursor cursor = new DbCursor(CDadosCarregados.mainDatabase);
			if (cursor.execute("Select VARIDV From " + prefix + "MFVAR Where VARNOM='" + escapedName + "'"))
			{
				cursor.moveToFirst();
				if (!(cursor.isAtEnd()))
				{
					r = CUtil.StringToInt(cursor.getString(0));
					cursor.freeTable();
					return r;
				}
			}
			cursor.freeTable();
		}

		return r;
	}

	//Wert eines Feldes bzw. einer Variable unter dem 'Index' holen (Strings in Hochkommas)
	String getVarValue(String index, boolean isField, boolean isTempVar, TempVars tempVars)
	{
		String r;
		int idx = CUtil.StringToInt(index);

		String[] vars = null;
		boolean[] varsString = null;

		if (isTempVar)    //Temp-Variablen
		{
			if (tempVars == null)
			{
				// With no temp variables, an empty string is returned.
				r = "";
			}
			else
			{
				vars = tempVars.m_variaveis;
				varsString = tempVars.m_variaveisString;

				// Values flagged as strings are returned quoted, e.g. abc becomes 'abc'. Other
				// values are returned as they are.
				if (varsString[idx])
				{
					r = "'" + vars[idx] + "'";
				}
				else
				{
					r = vars[idx];
				}
			}
		}
		else
		{
			//Fields und Variablen
			if (isField)
			{
				vars = fieldValues;
				varsString = enabledFlags;
			}
			else
			{
				// Temp variables given here switch the lookup from the global arrays to the
				// project's arrays.
				vars = (tempVars == null ? CDadosCarregados.variableValues : tempVars.variaveisProject);
				varsString = (tempVars == null ? CDadosCarregados.variableFlags : tempVars.variaveisStringProject);
			}

			if (varsString[idx])
			{
				r = "'" + vars[idx] + "'";
			}
			else
			{
				r = vars[idx];
			}
		}

		return r;
	}

	//Control fokussieren / Fokus ändern (1 = nächstes, 2 = vorheriges Feld)
	void focusControl(final int attr, final int index)
	{
		// Modes 1 and 2 cycle through focusable views with wrap-around. With 5 views, "next" from
		// index 4 goes to 0 and "previous" from 0 goes to 4. Nothing happens if no view has focus.
		if ((attr == 1) || (attr == 2))
		{
			final CMyFormDlg form = this;
			CUtil.runOnUiThread(true, uiHandler, new Refreshable()
			{
				@Override
				public void refresh()
				{
					View v = form.getCurrentFocus();
					if (v != null)
					{
						for (int i = 0; i < controlList.viewCount; i++)
						{
							if (v == controlList.controlViews[i])
							{
								if (attr == 1)
								{
									if (i == (controlList.viewCount - 1))
									{
										controlList.controlViews[0].requestFocus();
									}
									else
									{
										controlList.controlViews[i + 1].requestFocus();
									}
								}
								else
								{
									if (i == 0)
									{
										controlList.controlViews[controlList.viewCount - 1].requestFocus();
									}
									else
									{
										controlList.controlViews[i - 1].requestFocus();
									}
								}
							}
						}
					}
				}
			});
		}
		else
		{
			// Any other mode treats index as a control id. Control kinds are searched in a fixed
			// order, only the first match gets focus, and the request runs on the UI thread.
			for (int i = 0; i < controlList.textCount; i++)
			{
				if (controlList.textControls[i].tabOrder == index)
				{
					final int index2 = i;
					CUtil.runOnUiThread(true, uiHandler, new Refreshable()
					{
						@Override
						public void refresh()
						{
							controlList.textControls[index2].createView().requestFocus();
						}
					});
					return;
				}
			}
			for (int i = 0; i < controlList.labelCount; i++)
			{
				if (controlList.labels[i].tabOrder == index)
				{
					final int index2 = i;
					CUtil.runOnUiThread(true, uiHandler, new Refreshable()
					{
						@Override
						public void refresh()
						{
							controlList.labels[index2].createView().requestFocus();
						}
					});
					return;
				}
			}
			for (int i = 0; i < controlList.checkCount; i++)
			{
				if (controlList.checkControls[i].tabOrder == index)
				{
					final int index2 = i;
					CUtil.runOnUiThread(true, uiHandler, new Refreshable()
					{
						@Override
						public void refresh()
						{
							controlList.checkControls[index2].createView().requestFocus();
						}
					});
					return;
				}
			}
			//ComboBox
			for (int i = 0; i < controlList.dateCount; i++)
			{
				if (controlList.dateControls[i].tabOrder == index)
				{
					final int index2 = i;
					CUtil.runOnUiThread(true, uiHandler, new Refreshable()
					{
						@Override
						public void refresh()
						{
							controlList.dateControls[index2].createView().requestFocus();
						}
					});
					return;
				}
			}
			//ListBox
			for (int i = 0; i < controlList.buttonCount; i++)
			{
				if (controlList.buttonControls[i].tabOrder == index)
				{
					final int index2 = i;
					CUtil.runOnUiThread(true, uiHandler, new Refreshable()
					{
						@Override
						public void refresh()
						{
							controlList.buttonControls[index2].createView().requestFocus();
						}
					});
					return;
				}
			}
			//Table
			for (int i = 0; i < controlList.spinCount; i++)
			{
				if (controlList.spinControls[i].tabOrder == index)
				{
					final int index2 = i;
					CUtil.runOnUiThread(true, uiHandler, new Refreshable()
					{
						@Override
						public void refresh()
						{
							controlList.spinControls[index2].createView().requestFocus();
						}
					});
					return;
				}
			}
			//RadioGroup
			for (int i = 0; i < controlList.imageCount; i++)
			{
				if (controlList.imageControls[i].tabOrder == index)
				{
					final int index2 = i;
					CUtil.runOnUiThread(true, uiHandler, new Refreshable()
					{
						@Override
						public void refresh()
						{
							controlList.imageControls[index2].createView().requestFocus();
						}
					});
					return;
				}
			}
			//Chart
			for (int i = 0; i < controlList.chartCount; i++)
			{
				if (controlList.chartControls[i].tabOrder == index)
				{
					final int index2 = i;
					CUtil.runOnUiThread(true, uiHandler, new Refreshable()
					{
						@Override
						public void refresh()
						{
							controlList.chartControls[index2].createView().requestFocus();
						}
					});
					return;
				}
			}
			for (int i = 0; i < controlList.frameCount; i++)
			{
				if (controlList.frameControls[i].tabOrder == index)
				{
					final int index2 = i;
					CUtil.runOnUiThread(true, uiHandler, new Refreshable()
					{
						@Override
						public void refresh()
						{
							controlList.frameControls[index2].createView().requestFocus();
						}
					});
					return;
				}
			}
		}
	}

	//Versteckt alle Controls mit einer bestimmten Gruppe
	void hideControlsByGroup(int group)
	{
		final int groupId = group;
		CUtil.runOnUiThread(true, uiHandler, new Refreshable()
		{
			@Override
			public void refresh()
			{
				int count = controlList.controlCount;
				FormControl[] controlDefs = controlList.controls;

				for (int i = 0; i < count; i++)
				{
					// Group 0 means no group, so hiding group 0 affects nothing.
					if ((controlDefs[i].pageIndex != 0) && (controlDefs[i].pageIndex == groupId))
					{
						controlDefs[i].setActive(false);
					}
				}

				// Tab order is rebuilt after visibility changes so hidden controls drop out of
				// focus traversal.
				controlList.linkFocusOrder();
			}
		});
	}

	//Zeigt alle Controls mit einer bestimmten Gruppe
	void showControlsByGroup(int group)
	{
		final int groupId = group;
		CUtil.runOnUiThread(true, uiHandler, new Refreshable()
		{
			@Override
			public void refresh()
			{
				int count = controlList.controlCount;
				FormControl[] controlDefs = controlList.controls;

				for (int i = 0; i < count; i++)
				{
					// Only controls that are visible by default are shown again. Controls hidden
					// from the start stay hidden.
					if ((controlDefs[i].pageIndex != 0) && (controlDefs[i].pageIndex == groupId) &&
							(controlDefs[i].defaultVisible))
					{
						controlDefs[i].setActive(true);
					}
				}

				controlList.linkFocusOrder();
			}
		});
	}

	//Sucht ein Control nach der ID
	FormControl findControlById(int controlId)
	{
		// Searches this screen first, then one level of sub-screens only; returns null if not
		// found.
		int count = controlList.controlCount;
		FormControl[] controlDefs = controlList.controls;

		//Suche über Controls des aktuellen Screens
		for (int i = 0; i < count; i++)
		{
			if (controlDefs[i].tabOrder == controlId)
			{
				return controlDefs[i];
			}
		}

		//Suche über Controls aller Sub-Screens
		int sectionCount = controlList.sectionCount;
		LooperControl[] btn = controlList.sections;

		for (int i = 0; i < sectionCount; i++)
		{
			PageLayout screenList = btn[i].getSelectedRecord();
			if (screenList != null)
			{
				int subCount = screenList.controlCount;
				FormControl[] subDefs = screenList.controls;

				for (int j = 0; j < subCount; j++)
				{
					if (subDefs[j].tabOrder == controlId)
					{
						return subDefs[j];
					}
				}
			}
		}

		return null;
	}

	//Control nach der ID ändern, anschließend den ganzen Screen refreshen
	void updateControl(int controlId, int valType, boolean isHtml, int sourceId, int fontIndex, int color, StateSnapshot command)
	{
		FormControl control = findControlById(controlId);
		if (control != null)
		{
			control.applyState(isHtml, valType, fontIndex, color);
		}
		// The screen is refreshed even when no control has the id.
		refreshScreen(getErrorState(command), sourceId, getIndex(command), controlList);
	}

	//Alle Controls auf dem Screen ändern
	void updateScreenControls(boolean isHtml, int valType, int fontIndex, int color, PageLayout controlList)
	{
		int count = controlList.controlCount;
		FormControl[] controldefs = controlList.controls;

		for (int i = 0; i < count; i++)
		{
			controldefs[i].applyState(isHtml, valType, fontIndex, color);
		}

		//Alle Controls von Sub-Screens ändern
		int sectionCount = controlList.sectionCount;
		LooperControl[] btn = controlList.sections;

		for (int i = 0; i < sectionCount; i++)
		{
			PageLayout btnScreen = btn[i].getSelectedRecord();
			if (btnScreen != null)
			{
				// Recurses through every level of nested sub-screens.
				updateScreenControls(isHtml, valType, fontIndex, color, btnScreen);
			}
		}
	}

	//Controls auf dem Screen mit einer bestimmten Gruppen-Nummer (oder ohne Gruppe) ändern
	void updateControlsByGroup(int groupNo, boolean isHtml, int valType, int fontIndex, int color, PageLayout controlList)
	{
		int count = controlList.controlCount;
		FormControl[] controlDefs = controlList.controls;

		for (int i = 0; i < count; i++)
		{
			// Controls without a group (0) are always included. A sub-screen is entered only if
			// its own group matches or is 0.
			if ((controlDefs[i].pageIndex == groupNo) || (controlDefs[i].pageIndex == 0))
			{
				controlDefs[i].applyState(isHtml, valType, fontIndex, color);
			}
		}

		//Controls von Sub-Screens der Gruppe ändern
		int sectionCount = controlList.sectionCount;
		LooperControl[] btns = controlList.sections;

		for (int i = 0; i < sectionCount; i++)
		{
			if ((btns[i].pageIndex == groupNo) || (btns[i].pageIndex == 0))
			{
				PageLayout screenList = btns[i].getSelectedRecord();
				if (screenList != null)
				{
					updateControlsByGroup(groupNo, isHtml, valType, fontIndex, color, screenList);
				}
			}
		}
	}

	//Noch nicht aktualisierte Controls des Screens (und der Sub-Screens) neu befüllen, Fehler sammeln
	void refreshScreen(TextOptions errorState, int sourceId, int umbrellaIndex, PageLayout controlList)
	{
		// Refills only controls whose refreshed/filled flag is not yet set. Errors from all
		// controls are collected into one message, each indented after its line breaks, e.g.
		// "a\r\nb" becomes "a\r\n\tb".
		String errMsg = "";

		DbCursor dataCursor = new DbCursor(CDadosCarregados.mainDatabase);
		DbCursor dataSelect = new DbCursor(CDadosCarregados.mainDatabase);
		DbCursor keyCursor = new DbCursor(CDadosCarregados.attachmentDatabase);

		int ctrlCount = controlList.controlCount;
		FormControl[] ctrls = controlList.controls;
		int comboCount = controlList.dateCount;
		ComboField[] combos = controlList.dateControls;
		int listBoxCount = controlList.buttonCount;
		AnswerListField[] listBoxes = controlList.buttonControls;
		int radioCount = controlList.imageCount;
		RadioButtonGroup[] radios = controlList.imageControls;
		int tableCount = controlList.spinCount;
		ChartControl[] tables = controlList.spinControls;
		int chartCount = controlList.chartCount;
		ChartPanel[] charts = controlList.chartControls;
		int sectionCount = controlList.sectionCount;
		LooperControl[] subSections = controlList.sections;
		int textBoxCount = controlList.textCount;
		FormControl[] textboxes = controlList.textControls;

		for (int i = 0; i < comboCount; i++)
		{
			if (!combos[i].focusable)
			{
				String msg = combos[i].loadAnswers();
				if (!msg.equals(""))
				{
					// The \r\n\t replacement makes multi-line errors line up under their header.
					msg = msg.replace("\r\n", "\r\n\t");
					errMsg = errMsg + "\r\nError refreshing ComboBox(" + combos[i].name + ")!\r\n\t" + msg;
				}
				combos[i].focusable = true;
			}
		}

		for (int i = 0; i < listBoxCount; i++)
		{
			if (!listBoxes[i].focusable)
			{
				String s = listBoxes[i].loadOptions();
				if (!s.equals(""))
				{
					s = s.replace("\r\n", "\r\n\t");
					errMsg = errMsg + "\r\nError refreshing ListBox(" + listBoxes[i].name + ")!\r\n\t" + s;
				}
				listBoxes[i].focusable = true;
			}
		}

		for (int i = 0; i < radioCount; i++)
		{
			if (!radios[i].focusable)
			{
				String s = radios[i].queryOptions();
				if (!s.equals(""))
				{
					s = s.replace("\r\n", "\r\n\t");
					errMsg = errMsg + "\r\nError refreshing RadioGroup(" + radios[i].name + ")!\r\n\t" + s;
				}
				radios[i].focusable = true;
			}
		}

		for (int i = 0; i < tableCount; i++)
		{
			if (!tables[i].focusable)
			{
				String msg = tables[i].refreshRows(sourceId);
				if (!msg.equals(""))
				{
					msg = msg.replace("\r\n", "\r\n\t");
					errMsg = errMsg + "\r\nError refreshing Table(" + tables[i].name + ")!\r\n\t" + msg;
				}
				tables[i].focusable = true;
			}
		}

		for (int i = 0; i < chartCount; i++)
		{
			if (!charts[i].focusable)
			{
				String s = charts[i].loadData();
				if (!s.equals(""))
				{
					s = s.replace("\r\n", "\r\n\t");
					errMsg = errMsg + "\r\nError refreshing Chart(" + charts[i].name + ")!\r\n\t" + s;
				}
				charts[i].focusable = true;
			}
		}

		for (int i = 0; i < sectionCount; i++)
		{
			PageLayout btnScreen = subSections[i].getSelectedRecord();
			if (btnScreen != null)
			{
				// Sub-screens are refreshed recursively before their own section data is loaded.
				refreshScreen(errorState, sourceId, umbrellaIndex, btnScreen);
			}

			if (!subSections[i].focusable)
			{
				// The flag is set before refreshData runs, so the section is marked even if the
				// call throws.
				subSections[i].focusable = true;
				String msg = subSections[i].reloadRecords(sourceId);
				if (msg.length() != 0)
				{
					msg = msg.replace("\r\n", "\r\n\t");
					errMsg = errMsg + "\r\nError refreshing Looper(" + subSections[i].name + ")!\r\n\t" + msg;
				}
			}
		}

		//Gebundene Controls ohne Formel spaltenweise aus den Datenblöcken befüllen
		if (blockCount > 0)
		{
			int block, column, c;
			String s1;

			for (block = 0; block < blockCount; block++)
			{
				// The column counter starts again for each block. It counts every matching
				// control, even ones already filled, so each later control still lines up with its
				// own cell.
				column = 0;

				for (c = 0; c < ctrlCount; c++)
				{
					if ((!ctrls[c].dataField.equals("")) &&
							(ctrls[c].dataField.equalsIgnoreCase(bindings[block].name)) &&
							(ctrls[c].formula.equals("")))
					{
						if (ctrls[c].resizable)
						{
							column++;
						}
						else
						{
							if (bindings[block].isVisible)
							{
								s1 = CUtil.getCell(bindings[block].cellState, column);
								// Precision 4, 5 and 6 parse the cell as a date, a time or a
								// date-time, using the control's pattern.
								if (ctrls[c].precision == 4)
								{
									s1 = CUtil.parseDate(s1, ctrls[c].expression);
								}
								else if (ctrls[c].precision == 5)
								{
									s1 = CUtil.parseTime(s1, ctrls[c].expression);
								}
								else if (ctrls[c].precision == 6)
								{
									s1 = CUtil.parseDateTime(s1, ctrls[c].expression);
								}
								ctrls[c].setDataValue(s1);
							}
							else
							{
								ctrls[c].setDataValue("");
							}
							column++;
							// Here resizable marks a control as filled. The formula and expression
							// passes below skip controls with this flag, so each control gets its
							// value from one pass only.
							ctrls[c].resizable = true;
						}
					}
				}
			}
		}

		// Bound controls with a formula that were not filled by the block pass take their value
		// from a variable.
		for (int c = 0; c < ctrlCount; c++)
		{
			//Gebundene Controls mit Formel über den Variablenwert befüllen
			if ((!ctrls[c].resizable) && (!ctrls[c].dataField.equals("")) && (!ctrls[c].formula.equals("")))
			{
				String s2 = readInputValue(ctrls[c].dataField, ctrls[c].unit,
						ctrls[c].formula, ctrls[c].format);
				if (ctrls[c].precision == 4)
				{
					s2 = CUtil.parseDate(s2, ctrls[c].expression);
				}
				else if (ctrls[c].precision == 5)
				{
					s2 = CUtil.parseTime(s2, ctrls[c].expression);
				}
				else if (ctrls[c].precision == 6)
				{
					s2 = CUtil.parseDateTime(s2, ctrls[c].expression);
				}
				ctrls[c].setDataValue(s2);
				ctrls[c].resizable = true;
			}
		}

		for (int i = 0; i < textBoxCount; i++)
		{
			if (!textboxes[i].focusable)
			{
				// Types 3, 4 and 8 are refreshed only when enabled, and type 5 is always reset.
				// Other types stay not done.
				if ((textboxes[i].enabled) &&
						((textboxes[i].type == 3) || (textboxes[i].type == 4) || (textboxes[i].type == 8)))
				{
					textboxes[i].refresh();
					textboxes[i].focusable = true;
				}
				else if (textboxes[i].type == 5)
				{
					textboxes[i].reset();
					textboxes[i].focusable = true;
				}
			}
		}

		//Nicht gebundene Controls über ihren Ausdruck befüllen (Typ 2 numerisch)
		for (int c = 0; c < ctrlCount; c++)
		{
			// Only unbound controls with an expression are filled here; type 2 is evaluated as a
			// number.
			if ((!ctrls[c].resizable) && (!ctrls[c].format.equals("")) && (ctrls[c].dataField.equals("")))
			{
				if (ctrls[c].type == 2)
				{
					ctrls[c].setDataValue(CalculaExpressaoNum(ctrls[c].format, null));
				}
				else
				{
					ctrls[c].setDataValue(CalculaExpressaoStr(ctrls[c].format, null));
				}
				ctrls[c].resizable = true;
			}
		}

		// Any collected error sets one print command with code -2; otherwise the error state is
		// cleared.
		if (!errMsg.equals(""))
		{
			CDadosCarregados.setPrintCommand(errorState, -2, "Error refreshing controls!" + errMsg, "1.1", umbrellaIndex);
		}
		else
		{
			CDadosCarregados.clearPrintCommand(errorState);
		}

		dataCursor.freeTable();
		dataSelect.freeTable();
		keyCursor.freeTable();
	}

	//Markiert die Tabelle bzw. den Sub-Screen mit der Control-ID aus dem Befehl (Syntax: CTRL(id))
	void markControl(final StateSnapshot command)
	{
		// The command's field name is split on tokenDelimiter, and the id is read from "CTRL(id)"
		// in the first token, e.g. "CTRL(15)" gives 15. Tables are searched before sub-sections,
		// and only the first match is marked.
		int controlId = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", new CMyToken(getLabel(command), tokenDelimiter).GetNextToken(), ")"));
		int count = controlList.spinCount;
		ChartControl[] tables = controlList.spinControls;
		int i = 0;

		for (i = 0; i < count; i++)
		{
			if (tables[i].tabOrder == controlId)
			{
				tables[i].hidden = true;
				return;
			}
		}

		count = controlList.sectionCount;
		LooperControl[] subSections = controlList.sections;

		for (i = 0; i < count; i++)
		{
			if (subSections[i].tabOrder == controlId)
			{
				subSections[i].cancelLoad = true;
				return;
			}
		}
	}

    /*
     * Form dialog activity. Loads the SQL columns of a page's tables, reads the values of
     * controls and applies expressions to controls and table cells.
     */
    volatile int resultCode;
    int errorState;
    ExpressionEvaluator connectionState;
    volatile Intent resultIntent;
    int currentPage;
    boolean locked;
    boolean initialized;
    boolean paused;
    boolean modal;

    void loadPageTables() {
        // Grouping by PGDSID gives one row per table, and the row count sizes bindings.
        String query = "Select PGDSID, Count(*) From " + dbPrefix + "MFPGD, " + dbPrefix + "MFTAB Where PGDIDJ = " + CUtil.IntToString(formId) + " And (PGDTIP = 2 OR PGDTIP = 3 OR PGDTIP = 12) And PGDSFD = '' And PGDSID <> '' And TABTAB = PGDSID Group By PGDSID";
        SqlResultSet cursor = new SqlResultSet(CDadosCarregados.mainDatabase);
        if (cursor.execute(query)) {
            int rows = cursor.getRowCount();
            if (rows > 0) {
                blockCount = rows;
                bindings = new BoundTable[rows];
                cursor.moveToFirst();
                OdbcConnection db = new OdbcConnection();
                int i = 0;
                while (!cursor.isAtEnd()) {
                    // The same connection object is reused for every table. It is disconnected at
                    // the end of each pass. If this fails, the method returns at once, and
                    // blockCount keeps only the i tables already loaded.
                    if (!db.loadOdbcConfig(dbPrefix, "", cursor.getString(0), false)) {
                        CUtil.showMessageNoTitle("Error reading ODBC configuration from the database!\r\n" + db.errorMessage, this);
                        blockCount = i;
                        return;
                    }
                    bindings[i] = new BoundTable();
                    bindings[i].loadedData = CDadosCarregados.DbDriver.ODBC;
                    bindings[i].name = cursor.getString(0);
                    bindings[i].isActive = false;
                    bindings[i].isVisible = false;
                    bindings[i].isLoaded = true;
                    bindings[i].isDirty = false;
                    bindings[i].caption = "";
                    bindings[i].description = "";
                    bindings[i].cellState = new CellState();
                    bindings[i].cellState.width = -1;
                    bindings[i].cellState.value = null;
                    bindings[i].cellState.top = 0;
                    bindings[i].cellState.left = 0;
                    bindings[i].cellState.isSet = false;
                    if (!db.isLocal) {
                        bindings[i].isActive = true;
                        bindings[i].cellState.isSet = true;
                        bindings[i].loadedData = db.connectionType;
                        bindings[i].code = db.odbcDsn;
                        bindings[i].label = db.databaseName;
                        bindings[i].format = db.userName;
                        bindings[i].unit = db.dbPassword;
                        bindings[i].copies = db.oledbLevel;
                        bindings[i].comment = db.oledbProvider;
                        bindings[i].pages = db.pageType;
                        bindings[i].status = db.oledbPassword;
                        bindings[i].isOnline = db.localTimeMode;
                        bindings[i].isPrinting = db.remoteTimeMode;
                        bindings[i].isLoaded = db.useAutoQuery;
                        bindings[i].isDirty = db.noLock;
                        bindings[i].caption = db.tablePrefix;
                        bindings[i].model = db.server;
                        bindings[i].serial = db.port;
                        bindings[i].firmware = db.timeout;
                        bindings[i].location = db.tentatives;
                        bindings[i].owner = db.waitTime;
                        bindings[i].notes = db.syncPassword;
                        bindings[i].isLocked = db.encrypted;
                        // The remote settings must all be copied before this line, because
                        // isLoaded decides whether names are quoted and title is the table prefix
                        // for both the columns and the FROM clause.
                        String tableQuery = "Select " + buildSelectColumns(bindings[i].name, bindings[i].isLoaded, bindings[i].caption);
                        if (bindings[i].isLoaded) {
                            tableQuery = tableQuery + " From " + bindings[i].caption + "\"" + cursor.getString(0) + "\"";
                        } else {
                            tableQuery = tableQuery + " From " + bindings[i].caption + cursor.getString(0);
                        }
                        if (bindings[i].isDirty) {
                            // A leading space separates the hint from the table name.
                            tableQuery = tableQuery + " (nolock)";
                        }
                        bindings[i].address = tableQuery;
                    } else {
                        bindings[i].unit = db.dbPassword;
                        bindings[i].loadedData = db.connectionType;
                        // Only SQLite qualifies names with the database name plus a dot. Other
                        // local drivers keep the empty title set above, so the names carry no
                        // prefix.
                        if (bindings[i].loadedData == CDadosCarregados.DbDriver.SQLITE) {
                            bindings[i].label = db.databaseName;
                            bindings[i].description = db.sqliteKey;
                            bindings[i].caption = bindings[i].label + ".";
                        }
                        // Local tables are always quoted, unlike remote ones, which follow
                        // useAutoQuery.
                        String columns = "Select " + buildSelectColumns(bindings[i].name, true, bindings[i].caption);
                        String tableQuery = columns + " From " + bindings[i].caption + "\"" + cursor.getString(0) + "\"";
                        bindings[i].address = tableQuery;
                    }
                    // These fields are set the same way for remote and local tables.
                    bindings[i].city = "3.0";
                    bindings[i].zipCode = "";
                    bindings[i].phone = "";
                    bindings[i].email = "";
                    bindings[i].website = "";
                    i++;
                    cursor.moveNext();
                    db.disconnect();
                }
                cursor.freeTable();
            } else {
                cursor.freeTable();
            }
        } else {
            CUtil.showMessageNoTitle("Error reading the controls of the page!\r\n" + cursor.errorMessage, this);
            cursor.freeTable();
        }
    }

    /**
     * Builds the select list from every control bound to tableName (case-insensitive) that has no
     * formula. Each control contributes its unit as a column. Returns an empty string when nothing
     * matches. For example, with prefix "db.", table T and units A and B quoted, the result is
     * db."T"."A", db."T"."B".
     */
    String buildSelectColumns(String tableName, boolean useAutoQuote, String colPrefix) {
        int count = controlList.controlCount;
        FormControl[] controls = controlList.controls;
        String result = "";
        for (int i = 0; i < count; i++) {
            // The empty-dataField test keeps unbound controls out when tableName is itself empty.
            if (!controls[i].dataField.equals("") && controls[i].dataField.equalsIgnoreCase(tableName) && controls[i].formula.equals("")) {
                if (useAutoQuote) {
                    if (result.equals("")) {
                        result = colPrefix + "\"" + tableName + "\".\"" + controls[i].unit + "\"";
                    } else {
                        result = result + ", " + colPrefix + "\"" + tableName + "\".\"" + controls[i].unit + "\"";
                    }
                } else if (result.equals("")) {
                    result = colPrefix + tableName + "." + controls[i].unit;
                } else {
                    result = result + ", " + colPrefix + tableName + "." + controls[i].unit;
                }
            }
        }
        return result;
    }

    /**
     * Returns the column type and mask through the holders. Type 1 with an empty mask is the
     * fallback for empty names, a failed query or a missing row. Only the first row is used.
     */
    void readColumnType(String tableName, String colName, IntHolder colType, StringHolder format) {
        if (tableName.equals("") || colName.equals("")) {
            colType.value = 1;
            format.value = "";
            return;
        }
        String dbPrefix2 = OdbcConnection.findTablePrefix(tableName);
        String query = "Select TBCTYP, TBCMSK From " + dbPrefix2 + "MFTBC, " + dbPrefix2 + "MFTAB Where TABTAB = '" + tableName + "' And TBCIDO = TABIDO And TBCCOL = '" + colName + "'";
        SqlResultSet cursor = new SqlResultSet(CDadosCarregados.mainDatabase);
        if (!cursor.execute(query)) {
            colType.value = 1;
            format.value = "";
        } else {
            cursor.moveToFirst();
            if (cursor.isAtEnd()) {
                colType.value = 1;
                format.value = "";
            } else {
                colType.value = CUtil.StringToInt(cursor.getString(0));
                format.value = cursor.getString(1);
            }
        }
        cursor.freeTable();
    }

    /**
     * Reads one column of a parent table's record whose key column equals the evaluated formula.
     * Returns the first column of the first row, or an empty string on a config error, a query
     * error or no row.
     */
    String readInputValue(String parentTableName, String formControl, String recordNumStr, String formula) {
        String result;
        OdbcConnection db2 = new OdbcConnection();
        String dbPrefix2 = OdbcConnection.findTablePrefix(parentTableName);
        if (!db2.loadOdbcConfig(dbPrefix2, "", parentTableName, true)) {
            CUtil.showMessageNoTitle(db2.errorMessage, this);
            return "";
        }
        String query;
        if (db2.useAutoQuery) {
            query = "Select \"" + formControl + "\" From " + db2.tablePrefix + "\"" + parentTableName + "\"";
        } else {
            query = "Select " + formControl + " From " + db2.tablePrefix + parentTableName;
        }
        if (db2.noLock) {
            query = query + "(nolock)";
        }
        if (db2.useAutoQuery) {
            query = query + " Where \"" + recordNumStr + "\" = ";
        } else {
            query = query + " Where " + recordNumStr + " = ";
        }
        // The key column's type decides quoting. Codes 2 and 3 use the numeric expression
        // unquoted. Every other code, including -1 when the lookup fails, is quoted as a string.
        int ch = readColumnTypeCode(parentTableName, recordNumStr, dbPrefix2);
        if (ch == 2 || ch == 3) {
            query = query + CalculaExpressaoNum(formula, null);
        } else {
            String keyValue = CalculaExpressaoStr(formula, null);
            // Doubles single quotes so the value stays inside the SQL string literal
            if (keyValue != null) {
                keyValue = keyValue.replace("'", "''");
            }
            query = query + "'" + keyValue + "'";
        }
        if (!db2.executeQuery(query)) {
            CUtil.showMessageNoTitle("Error filling an input box!\r\n" + db2.errorMessage, this);
            db2.disconnect();
            result = "";
        } else {
            db2.isEmpty();
            if (!db2.isEnd()) {
                result = db2.getColumnValue(0);
                db2.disconnect();
            } else {
                db2.disconnect();
                result = "";
            }
        }
        return result;
    }

    /**
     * Returns -1 when the query fails or the column is not found, and shows a message in both
     * cases.
     */
    int readColumnTypeCode(String tableName, String colName, String dbPrefix2) {
        int result = -1;
        String query = "Select TBCTYP From " + dbPrefix2 + "MFTBC, " + dbPrefix2 + "MFTAB Where TABTAB = '" + tableName + "' And TABIDO = TBCIDO And TBCCOL = '" + colName + "'";
        SqlResultSet cursor = new SqlResultSet(CDadosCarregados.mainDatabase);
        if (!cursor.execute(query)) {
            CUtil.showMessageNoTitle("Error reading the tables from the Data Base!\r\n" + cursor.errorMessage, this);
            cursor.freeTable();
        } else {
            cursor.moveToFirst();
            if (!cursor.isAtEnd()) {
                result = CUtil.StringToInt(cursor.getString(0));
                cursor.freeTable();
            } else {
                CUtil.showMessageNoTitle("The table doesn’t exist in the Data Base!", this);
                cursor.freeTable();
            }
        }
        return result;
    }

    /**
     * Returns the selected position of the control with this tab order as a 1-based number, or 0
     * when nothing is selected. For example, index 2 gives 3 and -1 gives 0. Every control kind is
     * scanned, so the last match wins, and -1 is returned when none matches.
     */
    int nextControlOrder(int controlNum) {
        // A holder is used because the anonymous Runnable cannot assign a captured local.
        final IntHolder result = new IntHolder(-1);
        int j = 0;
        while (j < controlList.buttonCount) {
            if (controlList.buttonControls[j].tabOrder == controlNum) {
                final int autoKey = j;
                CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
                    @Override
                    public void refresh() {
                        result.value = controlList.buttonControls[autoKey].getSelectedIndex();
                    }
                });
                if (result.value < 0) {
                    result.value = 0;
                } else {
                    result.value++;
                }
            }
            j++;
        }
        int j2 = 0;
        while (j2 < controlList.dateCount) {
            if (controlList.dateControls[j2].tabOrder == controlNum) {
                result.value = controlList.dateControls[j2].getSelectedPosition();
                if (result.value < 0) {
                    result.value = 0;
                } else {
                    result.value++;
                }
            }
            j2++;
        }
        int j3 = 0;
        while (j3 < controlList.imageCount) {
            if (controlList.imageControls[j3].tabOrder == controlNum) {
                result.value = controlList.imageControls[j3].selectedIndex;
                if (result.value < 0) {
                    result.value = 0;
                } else {
                    result.value++;
                }
            }
            j3++;
        }
        int j4 = 0;
        while (j4 < controlList.spinCount) {
            if (controlList.spinControls[j4].tabOrder == controlNum) {
                result.value = controlList.spinControls[j4].getSelectedRow();
                if (result.value < 0) {
                    result.value = 0;
                } else {
                    result.value++;
                }
            }
            j4++;
        }
        int j5 = 0;
        while (j5 < controlList.sectionCount) {
            if (controlList.sections[j5].tabOrder == controlNum) {
                result.value = controlList.sections[j5].getSelectedIndex();
                if (result.value < 0) {
                    result.value = 0;
                } else {
                    result.value++;
                }
            }
            j5++;
        }
        return result.value;
    }

    /**
     * The field name holds "CTRL(n)" and a target variable, separated by tokenDelimiter. The count
     * from the last matching control is written to the target, or -1 when none matches.
     */
    int readRowCount(StateSnapshot instr, boolean getActualValue) {
        CMyToken parser = new CMyToken(getLabel(instr), tokenDelimiter);
        int ctrlNum = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", parser.GetNextToken(), ")"));
        String targetField = parser.GetNextToken();
        int ctrlValue = -1;
        int j = 0;
        while (j < controlList.buttonCount) {
            if (controlList.buttonControls[j].tabOrder == ctrlNum) {
                ctrlValue = controlList.buttonControls[j].getRepeatCount();
            }
            j++;
        }
        int j2 = 0;
        while (j2 < controlList.dateCount) {
            if (controlList.dateControls[j2].tabOrder == ctrlNum) {
                ctrlValue = controlList.dateControls[j2].getRepeatCount();
            }
            j2++;
        }
        int j3 = 0;
        while (j3 < controlList.imageCount) {
            if (controlList.imageControls[j3].tabOrder == ctrlNum) {
                ctrlValue = controlList.imageControls[j3].getRepeatCount();
            }
            j3++;
        }
        int j4 = 0;
        while (j4 < controlList.spinCount) {
            if (controlList.spinControls[j4].tabOrder == ctrlNum) {
                // A read-only spin control returns 1 without writing the target when the actual
                // value is asked for. Every other path returns 0.
                if (getActualValue && controlList.spinControls[j4].readOnly) {
                    return 1;
                }
                ctrlValue = controlList.spinControls[j4].getRepeatCount();
            }
            j4++;
        }
        int j5 = 0;
        while (j5 < controlList.sectionCount) {
            if (controlList.sections[j5].tabOrder == ctrlNum) {
                ctrlValue = controlList.sections[j5].runPolling();
            }
            j5++;
        }
        SetTarget(targetField, CUtil.IntToString(ctrlValue), true, false, getVars(instr));
        return 0;
    }

    /**
     * Text controls follow their own rule. Locked ones are reset. Type 5 is left as it is. Type 6
     * gets the terminal code, and the rest get their default value. The other kinds go back to
     * their first or empty selection.
     */
    void resetAllControls(int mode) {
        CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                for (int j = 0; j < controlList.textCount; j++) {
                    if (controlList.textControls[j].locked) {
                        controlList.textControls[j].resetValue();
                    } else if (controlList.textControls[j].type != 5) {
                        if (controlList.textControls[j].type == 6) {
                            controlList.textControls[j].setDataValue(CDadosCarregados.terminalCode);
                        } else {
                            controlList.textControls[j].setDataValue(controlList.textControls[j].initialValue);
                        }
                    }
                }
                for (int j2 = 0; j2 < controlList.dateCount; j2++) {
                    controlList.dateControls[j2].selectIndex(0);
                }
                for (int j3 = 0; j3 < controlList.buttonCount; j3++) {
                    controlList.buttonControls[j3].selectOneBased(0);
                }
                for (int j4 = 0; j4 < controlList.spinCount; j4++) {
                    // The selection is cleared before the rows are refreshed, so the refresh draws
                    // no selected row.
                    controlList.spinControls[j4].setSelectedRow(-1);
                    controlList.spinControls[j4].refreshRows();
                }
                for (int j5 = 0; j5 < controlList.sectionCount; j5++) {
                    controlList.sections[j5].removeRecord(-1);
                }
                for (int j6 = 0; j6 < controlList.checkCount; j6++) {
                    controlList.checkControls[j6].setChecked(0);
                }
                for (int j7 = 0; j7 < controlList.imageCount; j7++) {
                    controlList.imageControls[j7].selectIndex(0);
                }
            }
        });
    }

    /**
     * Same reset as resetAllControls, limited to controls on pageNum. Controls with pageIndex 0
     * are reset for every page.
     */
    void resetControlsById(int pageNum) {
        CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                int j = controlList.textCount;
                TextControl[] controlArray = controlList.textControls;
                for (int j2 = 0; j2 < j; j2++) {
                    if (controlArray[j2].pageIndex == pageNum || controlArray[j2].pageIndex == 0) {
                        if (controlArray[j2].locked) {
                            controlArray[j2].resetValue();
                        } else if (controlArray[j2].type != 5) {
                            if (controlArray[j2].type == 6) {
                                controlArray[j2].setDataValue(CDadosCarregados.terminalCode);
                            } else {
                                controlArray[j2].setDataValue(controlArray[j2].initialValue);
                            }
                        }
                    }
                }
                int j3 = controlList.dateCount;
                ComboField[] controlArray2 = controlList.dateControls;
                for (int j4 = 0; j4 < j3; j4++) {
                    if (controlArray2[j4].pageIndex == pageNum || controlArray2[j4].pageIndex == 0) {
                        controlArray2[j4].selectIndex(0);
                    }
                }
                int j5 = controlList.buttonCount;
                AnswerListField[] controlArray3 = controlList.buttonControls;
                for (int j6 = 0; j6 < j5; j6++) {
                    if (controlArray3[j6].pageIndex == pageNum || controlArray3[j6].pageIndex == 0) {
                        controlArray3[j6].selectOneBased(0);
                    }
                }
                int j7 = controlList.spinCount;
                ChartControl[] controlArray4 = controlList.spinControls;
                for (int j8 = 0; j8 < j7; j8++) {
                    if (controlArray4[j8].pageIndex == pageNum || controlArray4[j8].pageIndex == 0) {
                        controlArray4[j8].setSelectedRow(-1);
                        controlArray4[j8].refreshRows();
                    }
                }
                int j9 = controlList.sectionCount;
                LooperControl[] controlArray5 = controlList.sections;
                for (int j10 = 0; j10 < j9; j10++) {
                    if (controlArray5[j10].pageIndex == pageNum || controlArray5[j10].pageIndex == 0) {
                        controlArray5[j10].removeRecord(-1);
                    }
                }
                int j11 = controlList.checkCount;
                AbsoluteLayoutControl[] controlArray6 = controlList.checkControls;
                for (int j12 = 0; j12 < j11; j12++) {
                    if (controlArray6[j12].pageIndex == pageNum || controlArray6[j12].pageIndex == 0) {
                        controlArray6[j12].setChecked(0);
                    }
                }
                int j13 = controlList.imageCount;
                RadioButtonGroup[] controlArray7 = controlList.imageControls;
                for (int j14 = 0; j14 < j13; j14++) {
                    if (controlArray7[j14].pageIndex == pageNum || controlArray7[j14].pageIndex == 0) {
                        controlArray7[j14].selectIndex(0);
                    }
                }
            }
        });
    }

    /**
     * Data type "1" applies a string expression, and "2" applies a numeric index. An empty string
     * resets the control to its first entry, and a negative index is ignored. Only the first
     * control kind with this id is changed in the UI block.
     */
    boolean applyControlExpression(String targetField, String dataType, String dataValue, TempVars vars) {
        boolean success = false;
        final int controlId = CUtil.StringToInt(targetField);
        final String str = dataType;
        final String str2 = dataValue;
        final TempVars tempVars = vars;
        CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                int j = 0;
                while (j < controlList.buttonCount) {
                    if (controlList.buttonControls[j].tabOrder != controlId) {
                        j++;
                        continue;
                    }
                    if (str.equals("1")) {
                        String result = CalculaExpressaoStr(str2, tempVars);
                        if (result.equals("")) {
                            controlList.buttonControls[j].selectOneBased(0);
                        } else {
                            controlList.buttonControls[j].setDataValue(result);
                        }
                    } else if (str.equals("2")) {
                        int autoKey = CUtil.StringToInt(CalculaExpressaoNum(str2, tempVars));
                        if (autoKey >= 0) {
                            controlList.buttonControls[j].selectOneBased(autoKey);
                        }
                    }
                    return;
                }
                for (int j2 = 0; j2 < controlList.dateCount; j2++) {
                    if (controlList.dateControls[j2].tabOrder == controlId) {
                        if (str.equals("1")) {
                            String result2 = CalculaExpressaoStr(str2, tempVars);
                            if (result2.equals("")) {
                                controlList.dateControls[j2].selectIndex(0);
                            } else {
                                controlList.dateControls[j2].setDataValue(result2);
                            }
                        } else if (str.equals("2")) {
                            int autoKey2 = CUtil.StringToInt(CalculaExpressaoNum(str2, tempVars));
                            if (autoKey2 >= 0) {
                                controlList.dateControls[j2].selectIndex(autoKey2);
                            }
                        }
                        return;
                    }
                }
                for (int j3 = 0; j3 < controlList.checkCount; j3++) {
                    if (controlList.checkControls[j3].tabOrder == controlId) {
                        if (str.equals("1")) {
                            String result3 = CalculaExpressaoStr(str2, tempVars);
                            if (result3.equals("")) {
                                controlList.checkControls[j3].setChecked(0);
                            } else {
                                controlList.checkControls[j3].setDataValue(result3);
                            }
                        } else if (str.equals("2")) {
                            int autoKey3 = CUtil.StringToInt(CalculaExpressaoNum(str2, tempVars));
                            if (autoKey3 >= 0) {
                                controlList.checkControls[j3].setChecked(autoKey3);
                            }
                        }
                        return;
                    }
                }
                for (int j4 = 0; j4 < controlList.imageCount; j4++) {
                    if (controlList.imageControls[j4].tabOrder == controlId) {
                        if (str.equals("1")) {
                            String result4 = CalculaExpressaoStr(str2, tempVars);
                            if (result4.equals("")) {
                                controlList.imageControls[j4].selectIndex(0);
                            } else {
                                controlList.imageControls[j4].setDataValue(result4);
                            }
                        } else if (str.equals("2")) {
                            int autoKey4 = CUtil.StringToInt(CalculaExpressaoNum(str2, tempVars));
                            if (autoKey4 >= 0) {
                                controlList.imageControls[j4].selectIndex(autoKey4);
                            }
                        }
                        return;
                    }
                }
            }
        });
        // Spin and section controls return false when the data type is "1", because strings are
        // not applied to them. Any other type returns true, even one that is neither "1" nor "2".
        for (int j = 0; j < controlList.spinCount; j++) {
            if (controlList.spinControls[j].tabOrder == controlId) {
                if (!dataType.equals("1")) {
                    if (dataType.equals("2")) {
                        // The expression gives a 1-based row, so 1 selects row 0. A result of 0
                        // becomes -1 and is still passed on; anything below 0 is ignored. For
                        // example, 3 gives row 2.
                        final int rowNum = CUtil.StringToInt(CalculaExpressaoNum(dataValue, vars)) - 1;
                        if (rowNum >= -1) {
                            // The row is set on the calling thread first, and only the visible
                            // selection is posted to the UI thread.
                            controlList.spinControls[j].setSelectedRow(rowNum);
                            final int autoKey = j;
                            CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
                                @Override
                                public void refresh() {
                                    controlList.spinControls[autoKey].selectRow(rowNum, true, true);
                                }
                            });
                        }
                    }
                    success = true;
                }
                return success;
            }
        }
        for (int j2 = 0; j2 < controlList.sectionCount; j2++) {
            if (controlList.sections[j2].tabOrder == controlId) {
                if (!dataType.equals("1")) {
                    if (dataType.equals("2")) {
                        // This is the same 1-based conversion as for spin controls. A result of 0
                        // becomes -1, and values below 0 are not applied.
                        final int rowNum2 = CUtil.StringToInt(CalculaExpressaoNum(dataValue, vars)) - 1;
                        if (rowNum2 >= -1) {
                            controlList.sections[j2].waitForRows(rowNum2);
                            final int autoKey2 = j2;
                            CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
                                @Override
                                public void refresh() {
                                    controlList.sections[autoKey2].selectIndex(rowNum2, true);
                                }
                            });
                        }
                    }
                    success = true;
                }
                return success;
            }
        }
        // The UI block above returns only from its own Runnable. A button, date, check or image
        // match still reaches this line, so the method returns true unless a spin or section
        // control has the same id.
        return true;
    }

    /**
     * The column is 1-based and checked against columnCount. Out-of-range columns and unmatched
     * ids change nothing, and only the first control with the id is used. The text is evaluated
     * before the lookup.
     */
    void setCellText(StateSnapshot instr) {
        CMyToken parser = new CMyToken(getLabel(instr), tokenDelimiter);
        int ctrlNum = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", parser.GetNextToken(), ")"));
        int columnIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractEnclosed("COL_IND(", parser.GetNextToken(), ")"), getVars(instr)));
        String newText = CalculaExpressaoStr(parser.GetNextToken(), getVars(instr));
        int j = 0;
        while (true) {
            if (j >= controlList.spinCount) {
                return;
            }
            if (controlList.spinControls[j].tabOrder != ctrlNum) {
                j++;
            } else if (columnIndex > 0 && columnIndex <= controlList.spinControls[j].columnCount) {
                // The text is stored even when the control has no views, and the view is updated
                // only when it has them.
                controlList.spinControls[j].cellTexts[columnIndex - 1] = newText;
                if (controlList.spinControls[j].hasViews) {
                    final int columnNum = columnIndex;
                    final int autoKey = j;
                    CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
                        @Override
                        public void refresh() {
                            controlList.spinControls[autoKey].cellViews[columnNum - 1].setText(newText);
                        }
                    });
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Writes the selected cell as 1-based row and column numbers, so no selection gives 0. Without
     * cell selection mode it raises error -1704 and returns before the error is cleared. Otherwise
     * the error is cleared, even when no control matches.
     */
    void assignCellCoordinates(StateSnapshot instr) {
        CMyToken parser = new CMyToken(getLabel(instr), tokenDelimiter);
        int ctrlNum = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", parser.GetNextToken(), ")"));
        String rowVar = parser.GetNextToken();
        String colVar = parser.GetNextToken();
        int j = 0;
        while (j < controlList.spinCount) {
            if (controlList.spinControls[j].tabOrder != ctrlNum) {
                j++;
                continue;
            }
            if (controlList.spinControls[j].selectionType != ChartControl.SELECTION_CELL) {
                CDadosCarregados.setPrintCommand(getErrorState(instr), -1704, "This table control does not have cell selection mode activated!", "1.784", instr.index);
                return;
            }
            SetTarget(rowVar, CUtil.IntToString(controlList.spinControls[j].getSelectedRow() + 1), true, false, getVars(instr));
            SetTarget(colVar, CUtil.IntToString(controlList.spinControls[j].selectedColumn + 1), true, false, getVars(instr));
            break;
        }
        CDadosCarregados.clearPrintCommand(getErrorState(instr));
    }

    /**
     * The second token is a 1-based column, bounded by columnCount. Nothing happens unless the
     * third value evaluates to 1.
     */
    void selectCellRow(StateSnapshot instr) {
        CMyToken parser = new CMyToken(getLabel(instr), tokenDelimiter);
        int ctrlNum = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", parser.GetNextToken(), ")"));
        int rowIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractEnclosed("COL_IND(", parser.GetNextToken(), ")"), getVars(instr)));
        int keepVisible = CUtil.StringToInt(CalculaExpressaoNum(parser.GetNextToken(), getVars(instr)));
        // This token is parsed directly, not evaluated as an expression.
        String isSelected = parser.GetNextToken();
        // True only when both the third value and this token equal 1.
        boolean autoKey = keepVisible == 1 && CUtil.StringToInt(isSelected) == 1;
        int j = 0;
        while (true) {
            if (j >= controlList.spinCount) {
                return;
            }
            if (controlList.spinControls[j].tabOrder != ctrlNum) {
                j++;
            } else if (rowIndex > 0 && rowIndex <= controlList.spinControls[j].columnCount && keepVisible == 1) {
                controlList.spinControls[j].selectColumn(rowIndex - 1, autoKey);
                return;
            } else {
                return;
            }
        }
    }

    /*
     * Activity for a script-driven form. Each command here reads positional parameters from the
     * command's field name, split by PARAM_SEPARATOR. Script rows and columns are 1-based and are
     * turned into 0-based indexes before calling a table or list.
     */
    /**
     * These alias the CDadosCarregados separators, so commands built there split the same way
     * here.
     */
    static final String PARAM_SEPARATOR = CDadosCarregados.STX;
    static final String LIST_SEPARATOR = CDadosCarregados.EOT;
    static final String PAIR_SEPARATOR = CDadosCarregados.ENQ;
    boolean isLoaded;
    boolean isVisible;
    int[] controlIds;
    String resultText;
    int posX;
    int posY;
    int zOrder;
    volatile boolean stopRequested;
    ExpressionEvaluator connection;
    Runnable pendingTask;
    BoundTable[] controlBlocks;
    final Handler handler;
    int subLevel;
    boolean isBusy;
    boolean isPaused;
    boolean isRunning;
    boolean isModal;
    boolean focused;

    /**
     * Sets the width of one column, or of every column when the column is 0. It can first wait for
     * a loading table to fill.
     */
    void setTableColumnWidth(StateSnapshot command) {

        int ctrlId;
        int colIndex;
        int select;
        String expr;
        int timeout;
        int i;
        boolean updated;

        CMyToken valueToken = new CMyToken(getLabel(command), PARAM_SEPARATOR);

        updated = true;
        // The control token is taken from inside CTRL(...) and converted directly. The column
        // token is taken from inside COL_IND(...) and evaluated through CalculaExpressaoNum.
        ctrlId = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", valueToken.GetNextToken(), ")"));
        colIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractEnclosed("COL_IND(", valueToken.GetNextToken(), ")"), getVars(command)));
        select = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        expr = valueToken.GetNextToken();
        timeout = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));

        if (expr.equals("")) {

            // With no width expression, the sentinel -1 (select 1) or -2 (any other select) goes
            // to setColumnWidth instead of a number.
            if (select == 1) {
                i = -1;
            } else {
                i = -2;
            }

        } else {

            i = CUtil.StringToInt(CalculaExpressaoNum(expr, getVars(command)));
        }

        // Only the first table whose id matches ctrlId is changed; the loop breaks after it.
        for (int index = 0; index < controlList.spinCount; index++) {

            if (controlList.spinControls[index].tabOrder != ctrlId) {
                continue;
            }

            // Waiting happens only when no width expression was given.
            if (expr.equals("")) {

                // wait while the table is still loading its rows
                if (timeout == -1) {

                    while (controlList.spinControls[index].loading) {
                        CUtil.sleepMillis(250);
                    }

                } else if (timeout > 0) {

                    // Here timeout is compared to loadedRows, so it is a row count rather than a
                    // duration. The wait stops when loading ends or that many rows have arrived,
                    // polling every 250 ms. Timeout 0 and negatives other than -1 skip the wait.
                    while (controlList.spinControls[index].loading && controlList.spinControls[index].rowCount.get() < timeout) {
                        CUtil.sleepMillis(250);
                    }
                }
            }

            if (colIndex != 0) {

                if (colIndex > 0 && colIndex <= controlList.spinControls[index].columnCount) {

                    controlList.spinControls[index].setColumnWidth(colIndex - 1, i);
                }

            } else {

                // With column 0 every column is set, and widths are applied only if the table has
                // at least one column. An out-of-range column number leaves updated true, so
                // applyColumnWidths still runs with nothing changed.
                updated = false;

                for (int col = 0; col < controlList.spinControls[index].columnCount; col += 1) {

                    controlList.spinControls[index].setColumnWidth(col, i);

                    updated = true;
                }
            }

            if (updated) {
                controlList.spinControls[index].applyColumnWidths();
            }

            break;
        }
    }

    /**
     * Writes the width of one table column into the target variable.
     */
    void getTableColumnWidth(StateSnapshot command) {

        int ctrlId;
        int colIndex;
        int intValue;
        String value;
        String target;

        CMyToken valueToken = new CMyToken(getLabel(command), PARAM_SEPARATOR);

        value = "0";
        ctrlId = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", valueToken.GetNextToken(), ")"));
        colIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractEnclosed("COL_IND(", valueToken.GetNextToken(), ")"), getVars(command)));
        target = valueToken.GetNextToken();

        for (int index = 0; index < controlList.spinCount; index += 1) {

            if (controlList.spinControls[index].tabOrder != ctrlId) {
                continue;
            }

            if (colIndex > 0 && colIndex <= controlList.spinControls[index].columnCount) {

                // The width is passed through inverseScaleValueAt before it is formatted. If no table
                // matches or the column is out of range, "0" is written.
                intValue = inverseScaleValueAt(controlList.spinControls[index].columnWidth[colIndex - 1], 1);

                value = CUtil.IntToString(intValue);
            }

            break;
        }

        // The target is written even when no table has ctrlId.
        SetTarget(target, value, true, false, getVars(command));
    }

    /**
     * Reorders a table's columns from a list of 1-based column numbers.
     */
    void setColumnIndexes(StateSnapshot command) {

        CMyToken valueToken, colIndexToken;
        int ctrlId;
        int index;
        String colIndexes;

        valueToken = new CMyToken(getLabel(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", valueToken.GetNextToken(), ")"));
        colIndexes = valueToken.GetNextToken();

        for (index = 0; index < controlList.spinCount; index += 1) {

            if (controlList.spinControls[index].tabOrder != ctrlId) {
                continue;
            }

            if (controlList.spinControls[index].columnCount > 0) {

                colIndexToken = new CMyToken(colIndexes, LIST_SEPARATOR);

                for (int col = 0; col < controlList.spinControls[index].columnCount; col++) {

                    if (colIndexToken.HasTokens()) {
                        // Script columns are 1-based and stored 0-based. With entries 3 and 1 on a
                        // three-column table, the order becomes {2, 0, 0}, because columns without
                        // an entry get 0.
                        controlList.spinControls[index].columnIndexes[col] = CUtil.StringToInt(CUtil.extractEnclosed("COL_IND(", colIndexToken.GetNextToken(), ")")) - 1;
                    } else {
                        controlList.spinControls[index].columnIndexes[col] = 0;
                    }
                }

                controlList.spinControls[index].applyColumnOrder();
            }

            break;
        }
    }

    /**
     * Inserts a row into a table and fills the listed columns.
     */
    void insertRowWithValues(StateSnapshot command) {

        int index;
        CMyToken valueToken, colSep;
        int offset, ctrlId;
        IntHolder io;
        String msg, colValues;
        int colIndex;
        String colValue;

        valueToken = new CMyToken(getLabel(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", valueToken.GetNextToken(), ")"));
        offset = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        colValues = valueToken.GetNextToken();

        // Negative positions are treated like 0, which appends.
        if (offset < 0) {
            offset = 0;
        }

        for (index = 0; index < controlList.spinCount; index += 1) {

            if (controlList.spinControls[index].tabOrder != ctrlId) {
                continue;
            }

            if (controlList.spinControls[index].columnCount > 0) {

                // 0 appends after the last row
                if (offset == 0) {
                    // Other positions are 1-based; position 1 inserts at index 0.
                    offset = controlList.spinControls[index].getRepeatCount();
                } else {
                    offset -= 1;
                }

                colSep = new CMyToken(colValues, LIST_SEPARATOR);

                // insertRow reports the row it actually used through io. Cells must be written at
                // io.value, not at offset.
                io = new IntHolder(offset);

                msg = controlList.spinControls[index].insertRow(offset, false, io);

                // A non-empty message means the insert failed. It is shown to the user, and no
                // cells are written or refreshed.
                if (!msg.equals("")) {
                    CUtil.showMessageNoTitle(msg, this);
                } else {

                    while (colSep.HasTokens()) {

                        // Each list entry is a column/value pair split by PAIR_SEPARATOR. The
                        // column number is 1-based, and the value is evaluated as a string
                        // expression.
                        valueToken = new CMyToken(colSep.GetNextToken(), PAIR_SEPARATOR);

                        colIndex = CUtil.StringToInt(CUtil.extractEnclosed("COL_IND(", valueToken.GetNextToken(), ")"));
                        colValue = CalculaExpressaoStr(valueToken.GetNextToken(), getVars(command));

                        controlList.spinControls[index].setCell(io.value, colIndex - 1, colValue, false, false);
                    }

                    // The loop index is not final, so a final copy is captured by the anonymous
                    // Action.
                    final int ctrlIdx = index;

                    // The adapter is told the data changed, and the current selection is reapplied
                    // so it matches the new rows.
                    CUtil.runOnUiThread(true, this.handler, new Refreshable() {
                        @Override
                        public void refresh() {

                            if (controlList.spinControls[ctrlIdx].listView != null) {
                                ResultGridAdapter adapt = (ResultGridAdapter) controlList.spinControls[ctrlIdx].listView.getAdapter();
                                if (adapt != null) {
                                    adapt.notifyDataSetChanged();
                                }
                            }

                            controlList.spinControls[ctrlIdx].selectRow(controlList.spinControls[ctrlIdx].getSelectedRow(), true, false);
                        }
                    });
                }
            }

            break;
        }
    }

    /**
     * Deletes a table row chosen by 1-based position, by 0 for the selected row, or by -1.
     */
    void deleteLine(StateSnapshot command) {

        int index, selected;
        CMyToken valueToken;
        int offset, ctrlId;

        valueToken = new CMyToken(getLabel(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", valueToken.GetNextToken(), ")"));
        offset = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));

        for (index = 0; index < controlList.spinCount; index += 1) {

            if (controlList.spinControls[index].tabOrder != ctrlId) {
                continue;
            }

            // -1 is passed to deleteRow unchanged and skips the selected-row and bounds checks
            // below.
            if (offset == -1) {
                controlList.spinControls[index].deleteRow(-1);
            } else {

                // 0 means the selected line
                if (offset == 0) {

                    selected = controlList.spinControls[index].getSelectedRow();
                    if (selected >= 0) {
                        offset = selected + 1;
                    }

                    if (offset == 0) {

                        CDadosCarregados.setPrintCommand(getErrorState(command), -1701, "Trying to delete selected line, but there is no selected line!", "1.778", command.index);
                        return;
                    }
                }

                offset -= 1;

                if (offset >= controlList.spinControls[index].getRepeatCount()) {

                    CDadosCarregados.setPrintCommand(getErrorState(command), -1702, "Trying to delete line " + CUtil.LongToString(offset + 1) + ", but this line does not exist!", "1.779", command.index);
                    return;
                }

                controlList.spinControls[index].deleteRow(offset);
            }

            break;
        }

        // Error paths return before this line, so the error state stays set for the script. It is
        // also cleared when no table has ctrlId.
        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    /**
     * Reads one cell into a target variable.
     */
    void getCellValue(StateSnapshot command) {

        int index;
        CMyToken valueToken;
        int offset, ctrlId, colIndex;
        String targ;

        valueToken = new CMyToken(getLabel(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", valueToken.GetNextToken(), ")"));
        offset = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        colIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractEnclosed("COL_IND(", valueToken.GetNextToken(), ")"), getVars(command)));
        targ = valueToken.GetNextToken();

        for (index = 0; index < controlList.spinCount; index += 1) {

            if (controlList.spinControls[index].tabOrder != ctrlId) {
                continue;
            }

            if (offset == 0) {

                offset = controlList.spinControls[index].getSelectedRow();
                if (offset < 0) {
                    offset = 0;
                } else {
                    offset += 1;
                }

                if (offset == 0) {

                    CDadosCarregados.setPrintCommand(getErrorState(command), -1701, "Trying to get value from selected line, but there is no selected line!", "1.786", command.index);
                    return;
                }
            }

            offset -= 1;

            // A row is rejected only when the index is outside both the loaded rows and
            // getRowCount(). With 5 rows counted and 8 loaded, script row 8 (index 7) is still
            // read.
            if ((offset >= controlList.spinControls[index].rowCount.get() || offset < 0) && (offset >= controlList.spinControls[index].getRepeatCount() || offset < 0)) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1702, "Trying to get value from line " + CUtil.LongToString(offset + 1) + ", but this line does not exist!", "1.787", command.index);
                return;
            }

            colIndex -= 1;

            if (colIndex >= controlList.spinControls[index].columnCount) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1703, "Trying to get value from column " + CUtil.LongToString(colIndex + 1) + ", but this column does not exist!", "1.788", command.index);
                return;
            }

            // The flag passed to SetTarget is false only for columns whose type is 2.
            SetTarget(targ, controlList.spinControls[index].getCell(offset, colIndex), true, controlList.spinControls[index].columnTypes[colIndex] != 2, getVars(command));

            break;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    /**
     * Writes one cell.
     */
    void setCellValue(StateSnapshot command) {

        int index, selected;
        CMyToken valueToken;
        int offset, ctrlId, colIndex;
        String targ;

        valueToken = new CMyToken(getLabel(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", valueToken.GetNextToken(), ")"));
        offset = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        colIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractEnclosed("COL_IND(", valueToken.GetNextToken(), ")"), getVars(command)));
        // The new cell value is evaluated as a string expression before the table is looked up.
        targ = CalculaExpressaoStr(valueToken.GetNextToken(), getVars(command));

        for (index = 0; index < controlList.spinCount; index += 1) {

            if (controlList.spinControls[index].tabOrder != ctrlId) {
                continue;
            }

            if (offset == 0) {

                selected = controlList.spinControls[index].getSelectedRow();
                if (selected >= 0) {
                    offset = selected + 1;
                }
                if (offset == 0) {

                    CDadosCarregados.setPrintCommand(getErrorState(command), -1701, "Trying to set value in selected line, but there is no selected line!", "1.789", command.index);
                    return;
                }
            }

            offset -= 1;

            // A row passes unless it lies outside both the loaded rows and getRowCount(). With 5
            // rows counted and 8 loaded, script row 8 (index 7) is accepted.
            if ((offset >= controlList.spinControls[index].rowCount.get() || offset < 0) && (offset >= controlList.spinControls[index].getRepeatCount() || offset < 0)) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1702, "Trying to set value in line " + CUtil.LongToString(offset + 1) + ", but this line does not exist!", "1.790", command.index);
                return;
            }

            colIndex -= 1;

            if (colIndex >= controlList.spinControls[index].columnCount) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1703, "Trying to set value in column " + CUtil.LongToString(colIndex + 1) + ", but this column does not exist!", "1.791", command.index);
                return;
            }

            controlList.spinControls[index].setCell(offset, colIndex, targ, true, true);

            break;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    /**
     * Only evaluates the three parameters and clears the error state. No table is read or changed.
     */
    void validateCell(StateSnapshot command) {

        CMyToken valueToken = new CMyToken(getLabel(command), PARAM_SEPARATOR);

        CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", valueToken.GetNextToken(), ")"));
        CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractEnclosed("COL_IND(", valueToken.GetNextToken(), ")"), getVars(command)));

        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    /**
     * Searches a column for a value and writes the 1-based row found.
     */
    void findRowIndex(StateSnapshot command) {

        int index;
        CMyToken valueToken;
        int ctrlId, colIndex, searchType;
        int startOffset;
        String targ;
        int offset;
        String value;

        valueToken = new CMyToken(getLabel(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", valueToken.GetNextToken(), ")"));
        colIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractEnclosed("COL_IND(", valueToken.GetNextToken(), ")"), getVars(command)));
        searchType = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));

        // search type 3 compares numerically
        if (searchType != 3) {
            // The value is evaluated as a string for text searches. For type 3 it is evaluated as
            // a number and parsed to double for findRowByNumber.
            value = CalculaExpressaoStr(valueToken.GetNextToken(), getVars(command));
        } else {
            value = CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command));
        }

        startOffset = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        targ = valueToken.GetNextToken();

        // The start row is 1-based. Values below 1 start the search at the first row.
        if (startOffset < 1) {
            startOffset = 1;
        }

        offset = -1;

        for (index = 0; index < controlList.spinCount; index += 1) {

            if (controlList.spinControls[index].tabOrder != ctrlId) {
                continue;
            }

            if (searchType != 3) {

                // Search type 2 is the only one that passes true to findRowByText.
                offset = controlList.spinControls[index].findRowByText(startOffset - 1, colIndex - 1, searchType == 2, value);

            } else {

                offset = controlList.spinControls[index].findRowByNumber(startOffset - 1, colIndex - 1, CUtil.StringToDouble(value));
            }
        }

        // A found 0-based row is returned 1-based, e.g. index 4 becomes "5". Negative results are
        // written unchanged, and -1 is written when no table has ctrlId.
        SetTarget(targ, CUtil.LongToString(offset >= 0 ? offset + 1 : offset), true, false, getVars(command));
    }

    /**
     * Selects a row and column in a table in cell selection mode.
     */
    void selectRow(final StateSnapshot command) {

        CMyToken valueToken;
        final int ctrlId, rowIndex, colIndex;

        valueToken = new CMyToken(getLabel(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", valueToken.GetNextToken(), ")"));
        rowIndex = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        colIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractEnclosed("COL_IND(", valueToken.GetNextToken(), ")"), getVars(command)));

        // The lookup, the selection and the error-state update all happen inside the posted
        // Action, so the parameters are captured as finals.
        CUtil.runOnUiThread(true, this.handler, new Refreshable() {
            @Override
            public void refresh() {

                int index;

                for (index = 0; index < controlList.spinCount; index += 1) {

                    if (controlList.spinControls[index].tabOrder != ctrlId) {
                        continue;
                    }

                    // Only tables in cell selection mode accept this command, otherwise error
                    // -1704 is set.
                    if (controlList.spinControls[index].selectionType != ChartControl.SELECTION_CELL) {

                        CDadosCarregados.setPrintCommand(getErrorState(command), -1704, "This table control does not have cell selection mode activated!", "1.785", command.index);
                        return;
                    }

                    // Row 0 leaves the row selection as it is and only moves the column.
                    if (rowIndex != 0) {
                        controlList.spinControls[index].selectRow(rowIndex - 1, true, true);
                    }

                    int col;

                    // 0 keeps the currently selected column
                    if (colIndex == 0) {
                        col = controlList.spinControls[index].selectedColumn;
                    } else {
                        col = colIndex - 1;
                    }

                    controlList.spinControls[index].selectColumn(col, true);

                    break;
                }

                CDadosCarregados.clearPrintCommand(getErrorState(command));
            }
        });
    }

    /**
     * Sets the background and text colors of one cell.
     */
    void setCellColor(StateSnapshot command) {

        int index;
        int rowIndex;
        CMyToken valueToken;
        int ctrlId, colIndex;
        String bgColor, txColor;

        valueToken = new CMyToken(getLabel(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", valueToken.GetNextToken(), ")"));
        rowIndex = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        colIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractEnclosed("COL_IND(", valueToken.GetNextToken(), ")"), getVars(command)));
        bgColor = CalculaExpressaoStr(valueToken.GetNextToken(), getVars(command));
        txColor = CalculaExpressaoStr(valueToken.GetNextToken(), getVars(command));

        for (index = 0; index < controlList.spinCount; index += 1) {

            if (controlList.spinControls[index].tabOrder != ctrlId) {
                continue;
            }

            // Colors need the table's advanced style, otherwise error -1706 is set.
            if (!controlList.spinControls[index].alternateRows) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1706, "Trying to set color in table control, but the advanced style is not active!", "1.1365", command.index);
                return;
            }

            if (rowIndex == 0) {

                // Row 0 means the selected row, reported as error -1701 when nothing is selected.
                rowIndex = controlList.spinControls[index].getSelectedRow();
                if (rowIndex < 0) {
                    rowIndex = 0;
                } else {
                    rowIndex += 1;
                }
                if (rowIndex == 0) {

                    CDadosCarregados.setPrintCommand(getErrorState(command), -1701, "Trying to set color in selected line, but there is no selected line!", "1.1366", command.index);
                    return;
                }
            }

            rowIndex -= 1;

            // This check only rejects rows past both the loaded rows and getRowCount().
            if (rowIndex >= controlList.spinControls[index].rowCount.get() && rowIndex >= controlList.spinControls[index].getRepeatCount()) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1702, "Trying to set color in line " + CUtil.LongToString(rowIndex + 1) + ", but this line does not exist!", "1.1367", command.index);
                return;
            }

            colIndex -= 1;

            if (colIndex >= controlList.spinControls[index].columnCount) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1703, "Trying to set color in column " + CUtil.LongToString(colIndex + 1) + ", but this column does not exist!", "1.1369", command.index);
                return;
            }

            // An empty color string sends false for that flag, together with black, to
            // setCellColors.
            controlList.spinControls[index].setCellColors(rowIndex, colIndex, !bgColor.equals("") ? true : false, !bgColor.equals("") ? CUtil.parseColor(bgColor) : Color.rgb(0, 0, 0), !txColor.equals("") ? true : false, !txColor.equals("") ? CUtil.parseColor(txColor) : Color.rgb(0, 0, 0), true);

            break;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(command));

    }

    /**
     * Reads the background and text colors of one cell into variables.
     */
    void getCellColor(StateSnapshot command) {

        int index;
        int rowIndex;
        CMyToken valueToken;
        int ctrlId, colIndex;
        String bgVar, txVar;

        valueToken = new CMyToken(getLabel(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", valueToken.GetNextToken(), ")"));
        rowIndex = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        colIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractEnclosed("COL_IND(", valueToken.GetNextToken(), ")"), getVars(command)));
        bgVar = valueToken.GetNextToken();
        txVar = valueToken.GetNextToken();

        for (index = 0; index < controlList.spinCount; index += 1) {

            if (controlList.spinControls[index].tabOrder != ctrlId) {
                continue;
            }

            if (!controlList.spinControls[index].alternateRows) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1706, "Trying to get color in table control, but the advanced style is not active!", "1.1370", command.index);
                return;
            }

            if (rowIndex == 0) {

                rowIndex = controlList.spinControls[index].getSelectedRow();
                if (rowIndex < 0) {
                    rowIndex = 0;
                } else {
                    rowIndex += 1;
                }
                if (rowIndex == 0) {

                    CDadosCarregados.setPrintCommand(getErrorState(command), -1701, "Trying to get color in selected line, but there is no selected line!", "1.1371", command.index);
                    return;
                }
            }

            rowIndex -= 1;

            if (rowIndex >= controlList.spinControls[index].rowCount.get() && rowIndex >= controlList.spinControls[index].getRepeatCount()) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1702, "Trying to get color in line " + CUtil.LongToString(rowIndex + 1) + ", but this line does not exist!", "1.1373", command.index);
                return;
            }

            colIndex -= 1;

            if (colIndex >= controlList.spinControls[index].columnCount) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1703, "Trying to get color in column " + CUtil.LongToString(colIndex + 1) + ", but this column does not exist!", "1.1376", command.index);
                return;
            }

            IntHolder bgColorHolder = new IntHolder(0);
            IntHolder txColorHolder = new IntHolder(0);

            // A failed read sets error -1 and leaves both variables untouched.
            if (!controlList.spinControls[index].getCellColors(rowIndex, colIndex, bgColorHolder, txColorHolder)) {

                CDadosCarregados.setPrintCommand(getErrorState(command), -1, "Error retrieving color!", "1.1377", command.index);
                return;
            }

            // An empty variable name skips writing that color, so a script can ask for only one of
            // the two.
            if (!bgVar.equals("")) {
                SetTarget(bgVar, CUtil.colorToString(bgColorHolder.value), true, true, getVars(command));
            }

            if (!txVar.equals("")) {
                SetTarget(txVar, CUtil.colorToString(txColorHolder.value), true, true, getVars(command));
            }

            break;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    /**
     * Inserts a row into a list control and fills the listed columns.
     */
    void insertListRow(StateSnapshot command) {

        int index;
        CMyToken valueToken, colSep;
        int offset, ctrlId;
        IntHolder io;
        String msg;
        int colIndex;
        String colValue;
        String colValues;

        valueToken = new CMyToken(getLabel(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", valueToken.GetNextToken(), ")"));
        offset = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));
        colValues = valueToken.GetNextToken();

        if (offset < 0) {
            offset = 0;
        }

        for (index = 0; index < controlList.buttonCount; index += 1) {

            if (controlList.buttonControls[index].tabOrder != ctrlId) {
                continue;
            }

            // 0 appends after the last row
            if (offset == 0) {
                offset = controlList.buttonControls[index].getRepeatCount();
            } else {
                offset -= 1;
            }

            colSep = new CMyToken(colValues, LIST_SEPARATOR);

            io = new IntHolder(offset);

            // Unlike tables, lists have no column-count check before inserting.
            msg = controlList.buttonControls[index].insertRow(offset, io);

            if (!msg.equals("")) {
                CUtil.showMessageNoTitle(msg, this);
            } else {

                while (colSep.HasTokens()) {

                    valueToken = new CMyToken(colSep.GetNextToken(), PAIR_SEPARATOR);

                    colIndex = CUtil.StringToInt(CUtil.extractEnclosed("COL_IND(", valueToken.GetNextToken(), ")"));
                    colValue = CalculaExpressaoStr(valueToken.GetNextToken(), getVars(command));

                    controlList.buttonControls[index].setCell(io.value, colIndex - 1, colValue);
                }

                final int ctrlIdx = index;

                // The list adapter reloads its data after the cells are set.
                CUtil.runOnUiThread(true, this.handler, new Refreshable() {
                    @Override
                    public void refresh() {

                        if (controlList.buttonControls[ctrlIdx].listView != null) {

                            AnswerListAdapter adapt = (AnswerListAdapter) controlList.buttonControls[ctrlIdx].listView.getAdapter();
                            if (adapt != null) {
                                adapt.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }

            break;
        }
    }

    /**
     * Deletes a list row. It follows the same rules as deleteLine.
     */
    void deleteListLine(StateSnapshot command) {

        int index, selected;
        CMyToken valueToken;
        int offset, ctrlId;

        valueToken = new CMyToken(getLabel(command), PARAM_SEPARATOR);

        ctrlId = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", valueToken.GetNextToken(), ")"));
        offset = CUtil.StringToInt(CalculaExpressaoNum(valueToken.GetNextToken(), getVars(command)));

        for (index = 0; index < controlList.buttonCount; index += 1) {

            if (controlList.buttonControls[index].tabOrder != ctrlId) {
                continue;
            }

            // As with tables, -1 goes straight to deleteRow. Other positions are 1-based, and 0
            // means the selected line.
            if (offset == -1) {

                controlList.buttonControls[index].deleteRow(-1);

            } else {

                // 0 means the selected line
                if (offset == 0) {

                    selected = controlList.buttonControls[index].getSelectedIndex();
                    if (selected >= 0) {
                        offset = selected + 1;
                    }

                    if (offset == 0) {

                        CDadosCarregados.setPrintCommand(getErrorState(command), -1701, "Trying to delete selected line, but there is no selected line!", "1.778", command.index);
                        return;
                    }
                }

                offset -= 1;

                if (offset >= controlList.buttonControls[index].getRepeatCount()) {

                    CDadosCarregados.setPrintCommand(getErrorState(command), -1702, "Trying to delete line " + CUtil.LongToString(offset + 1) + ", but this line does not exist!", "1.779", command.index);
                    return;
                }

                controlList.buttonControls[index].deleteRow(offset);
            }

            break;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

	void focusControl(final StateSnapshot snapshot) {
		final CMyToken myToken = new CMyToken(getLabel(snapshot), tokenDelimiter);
		final String strArg = CUtil.extractEnclosed("CTRL(", myToken.GetNextToken(), ")");
		final int formIdValue = CUtil.StringToInt(strArg);
		final int selStart = CUtil.StringToInt(CalculaExpressaoNum(myToken.GetNextToken(), getVars(snapshot)));
		final int selEnd = CUtil.StringToInt(CalculaExpressaoNum(myToken.GetNextToken(), getVars(snapshot)));
		for (int i=0; i<controlList.textCount; i++) {
			if (controlList.textControls[i].tabOrder == formIdValue) {
				final int index = i;
				CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
					@Override
					public void refresh() {
						controlList.textControls[index].editText.requestFocus();
						if (selStart==0 && selEnd==-1) { // default
							controlList.textControls[index].editText.selectAll();
						} else if (selStart==-1) {			// home
							controlList.textControls[index].editText.setSelection(0);
						} else {
							String control_caption = controlList.textControls[index].getDisplayText();
							int s = selStart;
							if (s<0) s = 0; else if (s>control_caption.length()) s = control_caption.length();
							int e = selEnd;
							if (e<0) e = 0; else if (e>control_caption.length()) e = control_caption.length();
							if (e<s) e = s;
							controlList.textControls[index].editText.setSelection(s, e);
						}
					}
				});
				break;
			}
		}
	}

	void readControlCaption(final StateSnapshot snapshot, final int currentControlId) {
		final CMyToken myToken = new CMyToken(getLabel(snapshot), tokenDelimiter);
		String control = myToken.GetNextToken();
		String value = myToken.GetNextToken();
		if (control.equalsIgnoreCase("CURRENTCTRL")) {
			control = "CTRL("+ CUtil.LongToString(currentControlId) +")";
		} else if (CUtil.left(control, 8).equalsIgnoreCase("DYN_CTRL")) {
			int pos = 9;
			String controlName = CUtil.mid(control, pos, (control.length()-9)-1);
			controlName = CalculaExpressaoStr(controlName, getVars(snapshot));
			int id = controlList.getControlIdByName(controlName);
			if (id < 0)	{
				CDadosCarregados.setPrintCommand (getErrorState(snapshot), -17, "Control \""+ controlName +"\"not found!", "1.1885", snapshot.index);
				return;
			} else {
				control = "CTRL("+ CUtil.IntToString(id) +")";
			}
		}
		final String strArg = CUtil.extractEnclosed("CTRL(", control, ")");
		final int formIdValue = CUtil.StringToInt(strArg);
		int controlCount = controlList.controlCount;
		final FormControl[] controls = controlList.controls;
		for (int i=0; i<controlCount; i++) {
			if (controls[i].tabOrder == formIdValue) {
				SetTarget(value, controls[i].caption, true, true, getVars(snapshot));
				CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
				return;
			}
		}
		CDadosCarregados.setPrintCommand (getErrorState(snapshot), -17, "Control \""+control+"\"not found!", "1.1446", snapshot.index);
	}

	void setControlCaption(final StateSnapshot snapshot, final int currentControlId) {
		final CMyToken myToken = new CMyToken(getLabel(snapshot), tokenDelimiter);
		String control = myToken.GetNextToken();
		String value = myToken.GetNextToken();
		if (control.equalsIgnoreCase("CURRENTCTRL")) {
			control = "CTRL("+ CUtil.IntToString(currentControlId) +")";
		} else if (CUtil.left(control, 8).equalsIgnoreCase("DYN_CTRL")) {
			int pos = 9;
			String controlName = CUtil.mid(control, pos, (control.length()-9)-1);
			controlName = CalculaExpressaoStr(controlName, getVars(snapshot));
			int id = controlList.getControlIdByName(controlName);
			if (id < 0)	{
				CDadosCarregados.setPrintCommand (getErrorState(snapshot), -17, "Control \""+ controlName +"\"not found!", "1.1884", snapshot.index);
				return;
			} else {
				control = "CTRL("+ CUtil.IntToString(id) +")";
			}
		}
		final String strArg = CUtil.extractEnclosed("CTRL(", control, ")");
		final int formIdValue = CUtil.StringToInt(strArg);
		value = CalculaExpressaoStr(value, getVars(snapshot));
		int controlCount = controlList.controlCount;
		final FormControl[] controls = controlList.controls;
		for (int i=0; i<controlCount; i++) {
			if (controls[i].tabOrder == formIdValue) {
				controls[i].caption = value;
				CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
				return;
			}
		}
		CDadosCarregados.setPrintCommand (getErrorState(snapshot), -17, "Control \""+control+"\"not found!", "1.1446", snapshot.index);
	}

	// Builds the insert, update and where SQL fragments from the controls linked to the table's fields.
	// On a local table a number field's text is a ? of the fragments, bound to its value in valueArgs
	// (insert and set values) and whereArgs (key values) in turn.
	boolean buildSqlClauses(String myTablePrefix, String myTableId, boolean myLocal, CDadosCarregados.DbDriver connectionType, boolean useAutoQuery, StringHolder InsertFieldList, StringHolder InsertValueList, StringHolder UpdateSetList, StringHolder WhereClause, IntHolder count, IntHolder keyFieldCount, StateSnapshot snapshot, List<String> valueArgs, List<String> whereArgs)  {
		DbCursor myTable = new DbCursor(CDadosCarregados.mainDatabase);
		count.value = 0;
		keyFieldCount.value = 0;
		if (InsertFieldList != null) InsertFieldList.value = "";
		if (InsertValueList != null) InsertValueList.value = "";
		if (UpdateSetList != null) UpdateSetList.value = "";
		if (WhereClause != null) WhereClause.value = "";

		if (myLocal && connectionType != CDadosCarregados.DbDriver.SQLITE) {
				if (InsertFieldList != null) InsertFieldList.value = "Insert Into "+ myTablePrefix +"\""+ myTableId +"\" (M_SYN";
				if (InsertValueList != null) InsertValueList.value = " Values('N'";
				if (UpdateSetList != null) UpdateSetList.value = "Update "+ myTablePrefix +"\""+ myTableId +"\" Set M_SYN = 'N'";
		} else {
				if (InsertFieldList != null) {
					if (useAutoQuery)
						InsertFieldList.value = "Insert Into "+ myTablePrefix +"\""+ myTableId +"\" (";
					else
						InsertFieldList.value = "Insert Into "+ myTablePrefix + myTableId +" (";
				}
				if (InsertValueList != null) InsertValueList.value = " Values(";
				if (UpdateSetList != null) {
					if (useAutoQuery)
						UpdateSetList.value = "Update "+ myTablePrefix +"\""+ myTableId +"\" Set ";
					else
						UpdateSetList.value = "Update "+ myTablePrefix + myTableId +" Set ";
				}
		}
		String myTabidoTemp = OdbcConnection.findTablePrefix(myTableId);
		int controlCount = controlList.controlCount;
		final FormControl[] controls = controlList.controls;
		String myFormat = "";
		for (int i=0; i<controlCount; i++) {
			if (controls[i].script.equalsIgnoreCase(myTableId)) {
				if (!controls[i].link.equals("")) {
					if (!myTable.execute("Select TBCTYP, TBCKEY, TBCIMK From "+ myTabidoTemp +"MFTBC, "+ myTabidoTemp +"MFTAB Where TABTAB = '"+ myTableId +"' And TBCIDO = TABIDO And TBCCOL = '"+ controls[i].link +"'")) {
						CDadosCarregados.setPrintCommand (getErrorState(snapshot), -408, "Error reading the fields from the table "+ myTableId, "1.14", getIndex(snapshot));
						myTable.freeTable();
						return false;
					}
					myTable.moveToFirst();
					if (myTable.isAtEnd()) {
						CDadosCarregados.setPrintCommand (getErrorState(snapshot), -409, "There is no field "+ controls[i].link +" on the table "+ myTableId, "1.16", getIndex(snapshot));
						myTable.freeTable();
						return false;
					}
					if (myLocal && connectionType != CDadosCarregados.DbDriver.SQLITE) {
						if (InsertFieldList != null) InsertFieldList.value += ", ";
						if (InsertValueList != null) InsertValueList.value += ", ";
						if (UpdateSetList != null) UpdateSetList.value += ", ";
					} else {
						if (count.value != 0) {
							if (InsertFieldList != null) InsertFieldList.value += ", ";
							if (InsertValueList != null) InsertValueList.value += ", ";
							if (UpdateSetList != null) UpdateSetList.value += ", ";
						}
					}
					if (useAutoQuery) {
						if (InsertFieldList != null) InsertFieldList.value += "\""+ controls[i].link +"\"";
						if (UpdateSetList != null) UpdateSetList.value += "\""+ controls[i].link +"\" = ";
					} else {
						if (InsertFieldList != null) InsertFieldList.value += controls[i].link;
						if (UpdateSetList != null) UpdateSetList.value += controls[i].link +" = ";
					}
					int fieldType = CUtil.StringToInt(myTable.getString(0));
					String valueText;
					if (fieldType == 1 || fieldType == 4 || fieldType == 5 || fieldType == 6) {
						valueText = controls[i].formatText(false);
						if (valueText.equals("") && controls[i].readOnly) {
							CDadosCarregados.setPrintCommand (getErrorState(snapshot), -302, "It is necessary to fill the control linked to the field "+
							controls[i].link +" of the table "+ controls[i].script, "1.15", getIndex(snapshot));
							myTable.freeTable();
							return false;
						}
						if (!myLocal) {
							myFormat = myTable.getString(2);
							if (fieldType == 4) {
								valueText = CUtil.formatDate(valueText, myFormat);
							} else if (fieldType == 5) {
								valueText = CUtil.formatTime(valueText, myFormat);
							} else if (fieldType == 6) {
								valueText = CUtil.formatDateTime(valueText, myFormat);
							}
						}
						if (fieldType == 1 || ((fieldType == 4 || fieldType == 5 || fieldType == 6) && (myLocal || (myFormat.indexOf('(') < 0 || myFormat.indexOf(')') < 0)))) {
							if (InsertValueList != null) InsertValueList.value += "'"+ valueText.replace("'", "''") +"'";
							if (UpdateSetList != null) UpdateSetList.value += "'"+ valueText.replace("'", "''") +"'";
						} else {
							if (InsertValueList != null) InsertValueList.value += valueText;
							if (UpdateSetList != null) UpdateSetList.value += valueText;
						}
						if (myTable.getString(1).equals("1")) {
							if (WhereClause != null) {
								if (keyFieldCount.value != 0) WhereClause.value += " And ";
								if (fieldType == 1 || ((fieldType == 4 || fieldType == 5 || fieldType == 6) && (myLocal || (myFormat.indexOf('(') < 0 || myFormat.indexOf(')') < 0)))) {
									if (useAutoQuery) {
										WhereClause.value += " \""+ controls[i].link +"\" = '"+ valueText.replace("'", "''") +"'";
									} else {
										WhereClause.value += " "+ controls[i].link +" = '"+ valueText.replace("'", "''") +"'";
									}
								} else {
									if (useAutoQuery) {
										WhereClause.value += " \""+ controls[i].link +"\" = "+ valueText;
									} else {
										WhereClause.value += " "+ controls[i].link +" = "+ valueText;
									}
								}
							}
							keyFieldCount.value++;
						}
					} else {
						valueText = controls[i].getText();
						if (valueText.equals("")) {
							valueText = "0";
						} else if (valueText.startsWith(".")) {
							valueText = "0"+ valueText;
						}
						if (myLocal) {
							if (valueArgs != null) valueArgs.add(valueText);
							if (whereArgs != null && myTable.getString(1).equals("1")) whereArgs.add(valueText);
							valueText = "?";
						}
						if (InsertValueList != null) InsertValueList.value += valueText;
						if (UpdateSetList != null) UpdateSetList.value += valueText;
						if (myTable.getString(1).equals("1")) {
							if (WhereClause != null) {
								if (keyFieldCount.value != 0) WhereClause.value += " And ";
								if (useAutoQuery) {
									WhereClause.value += " \""+ controls[i].link +"\" = "+ valueText;
								} else {
									WhereClause.value += " "+ controls[i].link +" = "+ valueText;
								}
							}
							keyFieldCount.value++;
						}
					}
					count.value++;
				}
			}
		}
		myTable.freeTable();
		return true;
	}

	void insertRecord(StateSnapshot snapshot) {
		String myTableId = CUtil.extractEnclosed("TBL(", getLabel(snapshot), ")");
		IntHolder count = new IntHolder(0);
		DbCursor myTable = new DbCursor(CDadosCarregados.mainDatabase);
		OdbcConnection odbcConnection = new OdbcConnection();
		StringHolder insertFieldList = new StringHolder("");
		StringHolder InsertValueList = new StringHolder("");
		StringHolder WhereClause = new StringHolder("");
		StringHolder UpdateSetList = new StringHolder("");
		IntHolder keyFieldCount = new IntHolder(0);
		List<String> valueArgs = new ArrayList<String>();
		List<String> whereArgs = new ArrayList<String>();

		if (!odbcConnection.loadOdbcConfig(getSubProjectPrefix(snapshot), "", myTableId, true)) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), odbcConnection.errorCode, odbcConnection.errorMessage, "1.84", snapshot.index);
			myTable.freeTable();
			return;
		}
		if (!buildSqlClauses(odbcConnection.tablePrefix, myTableId, odbcConnection.isLocal, odbcConnection.connectionType, odbcConnection.useAutoQuery, insertFieldList, InsertValueList, UpdateSetList, WhereClause, count, keyFieldCount, snapshot, valueArgs, whereArgs)) {
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}
		if (count.value == 0) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), -303, "There are no fields to insert on the table "+ myTableId, "1.102", snapshot.index);
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}

		String myTabidoTemp = OdbcConnection.findTablePrefix(myTableId);
		if (!myTable.execute("Select Count(*) From "+ myTabidoTemp +"MFTBC, "+ myTabidoTemp +"MFTAB Where TABTAB = '"+ myTableId +"' And TBCIDO = TABIDO And TBCKEY = 1")) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), -408, "Error reading the fields from the table "+ myTableId, "1.517", snapshot.index);
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}
		myTable.moveToFirst();
		if (!myTable.isAtEnd() && keyFieldCount.value<CUtil.StringToInt(myTable.getString(0))) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), -7, "Primary key for table \""+ myTableId +"\" not specified!", "1.518", snapshot.index);
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}

		String selectClause;
		if (keyFieldCount.value != 0) {
			if (odbcConnection.useAutoQuery) {
				if (odbcConnection.noLock) {
					selectClause = "Select * From "+ odbcConnection.tablePrefix +"\""+ myTableId +"\"(nolock)";
				} else {
					selectClause = "Select * From "+ odbcConnection.tablePrefix +"\""+ myTableId +"\"";
				}
			} else {
				if (odbcConnection.noLock) {
					selectClause = "Select * From "+ odbcConnection.tablePrefix + myTableId +"(nolock)";
				} else {
					selectClause = "Select * From "+ odbcConnection.tablePrefix + myTableId;
				}
			}
			selectClause += " Where "+ WhereClause.value;
			if (!odbcConnection.executeQuery(selectClause, whereArgs)) {
				CDadosCarregados.setPrintCommand (getErrorState(snapshot), -304, "Error reading the records from the table "+ myTableId +"\n"+ odbcConnection.errorMessage, "1.103", snapshot.index);
				myTable.freeTable();
				odbcConnection.disconnect();
				return;
			}
			odbcConnection.isEmpty();
			if (odbcConnection.isEnd()) {
				InsertValueList.value += ")";
				insertFieldList.value += ")";
				if (!odbcConnection.executeQuery(insertFieldList.value + InsertValueList.value, valueArgs)) {
					CDadosCarregados.setPrintCommand (getErrorState(snapshot), -305, "Error inserting a record on the table "+ myTableId +"\n"+ odbcConnection.errorMessage, "1.104", snapshot.index);
					myTable.freeTable();
					odbcConnection.disconnect();
					return;
				}
			} else {
				valueArgs.addAll(whereArgs);
				if (!odbcConnection.executeQuery(UpdateSetList.value + " Where "+ WhereClause.value, valueArgs)) {
					CDadosCarregados.setPrintCommand (getErrorState(snapshot), -309, "Error updating a record from the table "+ myTableId +"\n"+ odbcConnection.errorMessage, "1.105", snapshot.index);
					myTable.freeTable();
					odbcConnection.disconnect();
					return;
				}
			}
		} else {
			InsertValueList.value += ")";
			insertFieldList.value += ")";
			if (!odbcConnection.executeQuery(insertFieldList.value + InsertValueList.value, valueArgs)) {
				CDadosCarregados.setPrintCommand (getErrorState(snapshot), -305, "Error inserting a record on the table "+ myTableId +"\n"+ odbcConnection.errorMessage, "1.106", snapshot.index);
				myTable.freeTable();
				odbcConnection.disconnect();
				return;
			}
		}
		odbcConnection.disconnect();

		for (int i=0; i<blockCount; i++) {
			if (bindings[i].name.equalsIgnoreCase(myTableId)) {
				int currentPosition = bindings[i].cellState.width;
				if (!runTableQuery(i, snapshot)) {
					myTable.freeTable();
					return;
				}
				if (!CUtil.moveToRow(bindings[i].cellState, currentPosition)) {
					CUtil.moveFirst(bindings[i].cellState);
				}
				break;
			}
		}
		CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
		myTable.freeTable();
	}



	void insertUniqueRecord(StateSnapshot snapshot) {
		String myTableId = CUtil.extractEnclosed("TBL(", getLabel(snapshot), ")");
		IntHolder count = new IntHolder(0);
		DbCursor myTable = new DbCursor(CDadosCarregados.mainDatabase);
		OdbcConnection odbcConnection = new OdbcConnection();
		StringHolder insertFieldList = new StringHolder("");
		StringHolder InsertValueList = new StringHolder("");
		StringHolder WhereClause = new StringHolder("");
		IntHolder keyFieldCount = new IntHolder(0);
		List<String> valueArgs = new ArrayList<String>();
		List<String> whereArgs = new ArrayList<String>();
		if (!odbcConnection.loadOdbcConfig(getSubProjectPrefix(snapshot), "", myTableId, true)) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), odbcConnection.errorCode, odbcConnection.errorMessage, "1.10", snapshot.index);
			myTable.freeTable();
			return;
		}
		if (!buildSqlClauses(odbcConnection.tablePrefix, myTableId, odbcConnection.isLocal, odbcConnection.connectionType, odbcConnection.useAutoQuery, insertFieldList, InsertValueList, null, WhereClause, count, keyFieldCount, snapshot, valueArgs, whereArgs)) {
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}
		if (count.value == 0) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), -303, "There are no fields to insert on the table "+ myTableId, "1.28", snapshot.index);
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}

		String myTabidoTemp = OdbcConnection.findTablePrefix(myTableId);
		if (!myTable.execute("Select Count(*) From "+ myTabidoTemp +"MFTBC, "+ myTabidoTemp +"MFTAB Where TABTAB = '"+ myTableId +"' And TBCIDO = TABIDO And TBCKEY = 1")) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), -408, "Error reading the fields from the table "+ myTableId, "1.523", snapshot.index);
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}
		myTable.moveToFirst();
		// An incomplete key is not checked for duplicates: the record is simply inserted
		if (!myTable.isAtEnd() && keyFieldCount.value<CUtil.StringToInt(myTable.getString(0))) {
			keyFieldCount.value = 0;
		}
		String selectClause;
		if (keyFieldCount.value != 0) {
			if (odbcConnection.useAutoQuery) {
				if (odbcConnection.noLock) {
					selectClause = "Select * From "+ odbcConnection.tablePrefix +"\""+ myTableId +"\"(nolock)";
				} else {
					selectClause = "Select * From "+ odbcConnection.tablePrefix +"\""+ myTableId +"\"";
				}
			} else {
				if (odbcConnection.noLock) {
					selectClause = "Select * From "+ odbcConnection.tablePrefix + myTableId +"(nolock)";
				} else {
					selectClause = "Select * From "+ odbcConnection.tablePrefix + myTableId;
				}
			}
			selectClause += " Where "+ WhereClause.value;
			if (!odbcConnection.executeQuery(selectClause, whereArgs)) {
				CDadosCarregados.setPrintCommand (getErrorState(snapshot), -304, "Error reading the records from the table "+ myTableId +"\n"+ odbcConnection.errorMessage, "1.29", snapshot.index);
				myTable.freeTable();
				odbcConnection.disconnect();
				return;
			}
			odbcConnection.isEmpty();
			if (!odbcConnection.isEnd()) {
				CDadosCarregados.setPrintCommand (getErrorState(snapshot), -306, "It's not possible to insert a record in the table \""+ myTableId +"\". It would create duplicate records on primary key!", "1.31", snapshot.index);
				myTable.freeTable();
				odbcConnection.disconnect();
				return;
			}
			InsertValueList.value += ")";
			insertFieldList.value += ")";
			if (!odbcConnection.executeQuery(insertFieldList.value + InsertValueList.value, valueArgs)) {
				CDadosCarregados.setPrintCommand (getErrorState(snapshot), -305, "Error inserting a record on the table "+ myTableId +"\n"+ odbcConnection.errorMessage, "1.30", snapshot.index);
				myTable.freeTable();
				odbcConnection.disconnect();
				return;
			}
		} else {
			InsertValueList.value += ")";
			insertFieldList.value += ")";
			if (!odbcConnection.executeQuery(insertFieldList.value + InsertValueList.value, valueArgs)) {
				CDadosCarregados.setPrintCommand (getErrorState(snapshot), -305, "Error inserting a record on the table "+ myTableId +"\n"+ odbcConnection.errorMessage, "1.32", snapshot.index);
				myTable.freeTable();
				odbcConnection.disconnect();
				return;
			}
		}
		odbcConnection.disconnect();

		for (int i=0; i<blockCount; i++) {
			if (bindings[i].name.equalsIgnoreCase(myTableId)) {
				int currentPosition = bindings[i].cellState.width;
				if (!runTableQuery(i, snapshot)) {
					myTable.freeTable();
					return;
				}
				if (!CUtil.moveToRow(bindings[i].cellState, currentPosition)) {
					CUtil.moveFirst(bindings[i].cellState);
				}
				break;
			}
		}
		CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
		myTable.freeTable();
	}

	void updateRecord(StateSnapshot snapshot) {
		String myTableId = CUtil.extractEnclosed("TBL(", getLabel(snapshot), ")");
		IntHolder count = new IntHolder(0);
		DbCursor myTable = new DbCursor(CDadosCarregados.mainDatabase);
		OdbcConnection odbcConnection = new OdbcConnection();
		StringHolder UpdateSetList = new StringHolder("");
		StringHolder WhereClause = new StringHolder("");
		IntHolder keyFieldCount = new IntHolder(0);
		List<String> valueArgs = new ArrayList<String>();
		List<String> whereArgs = new ArrayList<String>();
		if (!odbcConnection.loadOdbcConfig(getSubProjectPrefix(snapshot), "", myTableId, true)) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), odbcConnection.errorCode, odbcConnection.errorMessage, "1.59", snapshot.index);
			myTable.freeTable();
			return;
		}
		if (!buildSqlClauses(odbcConnection.tablePrefix, myTableId, odbcConnection.isLocal, odbcConnection.connectionType, odbcConnection.useAutoQuery, null, null, UpdateSetList, WhereClause, count, keyFieldCount, snapshot, valueArgs, whereArgs)) {
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}
		if (count.value == 0) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), -303, "There are no fields to update on the table "+ myTableId, "1.77", snapshot.index);
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}

		String myTabidoTemp = OdbcConnection.findTablePrefix(myTableId);
		if (!myTable.execute("Select Count(*) From "+ myTabidoTemp +"MFTBC, "+ myTabidoTemp +"MFTAB Where TABTAB = '"+ myTableId +"' And TBCIDO = TABIDO And TBCKEY = 1")) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), -408, "Error reading the fields from the table "+ myTableId, "1.519", snapshot.index);
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}
		myTable.moveToFirst();
		if (!myTable.isAtEnd() && keyFieldCount.value<CUtil.StringToInt(myTable.getString(0))) {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), -7, "Primary key for table \""+ myTableId +"\" not specified!", "1.520", snapshot.index);
			myTable.freeTable();
			odbcConnection.disconnect();
			return;
		}

		if (keyFieldCount.value != 0) {
			valueArgs.addAll(whereArgs);
			if (!odbcConnection.executeQuery(UpdateSetList.value + " Where "+ WhereClause.value, valueArgs)) {
				CDadosCarregados.setPrintCommand (getErrorState(snapshot), -309, "Error updating a record from the table "+ myTableId +"\n"+ odbcConnection.errorMessage, "1.78", snapshot.index);
				myTable.freeTable();
				odbcConnection.disconnect();
				return;
			}
			odbcConnection.disconnect();
			for (int i=0; i<blockCount; i++) {
				if (bindings[i].name.equalsIgnoreCase(myTableId)) {
					int currentPosition = bindings[i].cellState.width;
					if (!runTableQuery(i, snapshot)) {
						myTable.freeTable();
						return;
					}
					if (!CUtil.moveToRow(bindings[i].cellState, currentPosition)) {
						CUtil.moveFirst(bindings[i].cellState);
					}
					break;
				}
			}
			CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
			myTable.freeTable();
		} else {
			CDadosCarregados.setPrintCommand (getErrorState(snapshot), -308, "Not possible to update a record from the table \""+ myTableId +"\". No key found or incomplete key!", "1.79", snapshot.index);
			myTable.freeTable();
			odbcConnection.disconnect();
		}
	}

	boolean flagH;	
	
	String formText;
	
	boolean ready;
	boolean finished;
	
	void deleteRecord(StateSnapshot state)
    {
		String tableName = getLabel(state);
		tableName = CUtil.extractEnclosed("TBL(",tableName,")");
		
    	IntHolder tableIndex = new IntHolder(0);
    	
		SqlResultSet sqlResultSet = new SqlResultSet(CDadosCarregados.mainDatabase);
		
		OdbcConnection odbcConnection = new OdbcConnection();
		StringHolder query = new StringHolder("");
		
    	IntHolder keyCount = new IntHolder(0);
		List<String> whereArgs = new ArrayList<String>();
		String queryPrefix;
		int i;
		
		if (!odbcConnection.loadOdbcConfig(getSubProjectPrefix(state),"",tableName,true))
		{
	       	CDadosCarregados.setPrintCommand(getErrorState(state),odbcConnection.errorCode,odbcConnection.errorMessage, "1.39", state.index);				
			sqlResultSet.freeTable();
			return;
		}
		if (!buildSqlClauses(odbcConnection.tablePrefix,tableName,
				odbcConnection.isLocal,odbcConnection.connectionType,
				odbcConnection.useAutoQuery,null,null,null,query,tableIndex,keyCount,state,null,whereArgs))
		{
			sqlResultSet.freeTable();
			odbcConnection.disconnect();
			return;
		}
		
		//Verifica a quantidade de campos que representam a chave primária nesta tabela
		queryPrefix = OdbcConnection.findTablePrefix(tableName);

		if (!sqlResultSet.execute("Select Count(*) From " + queryPrefix + "MFTBC, " + queryPrefix + "MFTAB Where TABTAB = '" + tableName + "' And TBCIDO = TABIDO And TBCKEY = 1"))
		{
	       	CDadosCarregados.setPrintCommand(getErrorState(state),-408,"Error reading the fields from the table " + tableName, "1.521", state.index);
			sqlResultSet.freeTable();
			odbcConnection.disconnect();
			return;
		}

		//Confere se todos os campos chaves têm valores
		sqlResultSet.moveToFirst();
		if (!sqlResultSet.isAtEnd()) 
		{
			if (keyCount.value < CUtil.StringToInt(sqlResultSet.getString(0)))
			{
			 	CDadosCarregados.setPrintCommand(getErrorState(state),-7,"Primary key for table \"" + tableName + "\" not specified!", "1.522", state.index);
				sqlResultSet.freeTable();
				odbcConnection.disconnect();
				return;
		    }
		}
		
		if (keyCount.value == 0)
		{
		 	CDadosCarregados.setPrintCommand(getErrorState(state),-308,"Not possible to delete a record from table \"" + tableName + "\". Key not found or incomplete!", "1.54", state.index);
			sqlResultSet.freeTable();
			odbcConnection.disconnect();
			return;
		}
		
		query.value = (odbcConnection.useAutoQuery?"Delete From " + odbcConnection.tablePrefix + "\"" + tableName + "\" Where " + query.value:
						"Delete From " + odbcConnection.tablePrefix + tableName + " Where " + query.value);
	   	if (!odbcConnection.executeQuery(query.value, whereArgs))
	   	{
	       	CDadosCarregados.setPrintCommand(getErrorState(state),-307,"Error deleting a record from the table " + tableName + "\n" + odbcConnection.errorMessage, "1.53", state.index);				
			sqlResultSet.freeTable();
			odbcConnection.disconnect();
			return;
	   	}
	   	odbcConnection.disconnect();
	   	
	   	//Confere se a tabela deletada está aberta
		for (i=0; i<blockCount; i++)
		{
			if (bindings[i].name.equalsIgnoreCase(tableName))
			{
				int currentRecord = bindings[i].cellState.width;
				
				//Executa uma nova consulta a tabela da página, para refletir a alteração feita nela
				if (!runTableQuery(i,state))
				{
					sqlResultSet.freeTable();
					return;
				}
				if (!CUtil.moveToRow(bindings[i].cellState,currentRecord))
				{
					CUtil.moveFirst(bindings[i].cellState);
				}
				break;
			}
	    }
	   	CDadosCarregados.clearPrintCommand(getErrorState(state));
		sqlResultSet.freeTable();
	}
	
	void moveNext(StateSnapshot state)
    {
		String tableName = getLabel(state);
		tableName = CUtil.extractEnclosed("TBL(",tableName,")");
		
		int i, tableIndex;
		
		tableIndex = -1;
		for (i=0; i<blockCount; i++)
		{
			if (bindings[i].name.equalsIgnoreCase(tableName))
			{
				tableIndex = i;
				break;
			}
		}
		
		if (tableIndex == -1)
		{
			return;
		}
		if (bindings[i].isVisible || runTableQuery(i,state))
		{
			if (!CUtil.moveNext(bindings[i].cellState))
			{
				CUtil.moveLast(bindings[i].cellState);
				CDadosCarregados.setPrintCommand(getErrorState(state),-301,"Record not found or reached end of records!", "1.3", state.index);
			}
			else
			{		 	
			    CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		}
    }    
	
	void movePrevious(StateSnapshot state)
    {
		String tableName = getLabel(state);
		tableName = CUtil.extractEnclosed("TBL(",tableName,")");
		
		int i, tableIndex;
		
		tableIndex = -1;
		for (i=0; i<blockCount; i++)
		{
			if (bindings[i].name.equalsIgnoreCase(tableName))
			{
				tableIndex = i;
				break;
			}
		}
		
		if (tableIndex == -1)
		{
			CDadosCarregados.clearPrintCommand(getErrorState(state));
			return;
		}
		if (bindings[i].isVisible || runTableQuery(i,state))
		{
			if (!CUtil.movePrevious(bindings[i].cellState))
			{
				CUtil.moveFirst(bindings[i].cellState);
				CDadosCarregados.setPrintCommand(getErrorState(state),-301,"Record not found or was already on first record!", "1.5", state.index);
			}
			else
			{		    	
				CDadosCarregados.clearPrintCommand(getErrorState(state));		    	
			}
		}
    }    
	
	void findFirst(StateSnapshot state)
    {
		String tableName = getLabel(state);
		tableName = CUtil.extractEnclosed("TBL(",tableName,")");
		
		int i, tableIndex;
		
		tableIndex = -1;
		for (i=0; i<blockCount; i++)
		{
			if (bindings[i].name.equalsIgnoreCase(tableName))
			{
				tableIndex = i;
				break;
			}
		}
		
		if (tableIndex == -1)
		{
			CDadosCarregados.clearPrintCommand(getErrorState(state));
			return;
		}
		if (bindings[i].isVisible || runTableQuery(i,state))
		{
			if (!CUtil.moveFirst(bindings[i].cellState))
			{
				CDadosCarregados.setPrintCommand(getErrorState(state),-301,"Record not found!", "1.7", state.index);
			}
			else
			{
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		}
    }    
	
	void moveLast(StateSnapshot state)
    {
		String tableName = getLabel(state);
		tableName = CUtil.extractEnclosed("TBL(",tableName,")");
		
		int i, tableIndex;
		
		tableIndex = -1;
		for (i=0; i<blockCount; i++)
		{
			if (bindings[i].name.equalsIgnoreCase(tableName))
			{
				tableIndex = i;
				break;
			}
		}
		
		if (tableIndex == -1)
		{
			CDadosCarregados.clearPrintCommand(getErrorState(state));
			return;
		}
		if (bindings[i].isVisible || runTableQuery(i,state))
		{
			if (!CUtil.moveLast(bindings[i].cellState))
			{
				CDadosCarregados.setPrintCommand(getErrorState(state),-301,"Record not found!", "1.9", state.index);
			}
			else
			{
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		}
    }

	//Formato do parâmetro: nome da tabela, seguido da lista de campos chave (nome do campo, indicador de texto "1" e expressão do valor)
	void findByKey(StateSnapshot StateSnapshot)
    {
		CMyToken tokenTable;
		CMyToken tokenFields;
		CMyToken tokenValues;
		
		String tableName, within, fieldName;
		
		int i,j;
		int fieldCount, recordCount, recordPos;
		
		int[] fieldIndex;
		String[] fieldValue;
		boolean[] fieldFlag;
		
		int tableIndex;
		boolean found;
		
		tableName = getLabel(StateSnapshot);
		tokenTable = new CMyToken(tableName,tokenDelimiter);
		tableName = tokenTable.GetNextToken();
		tableName = CUtil.extractEnclosed("TBL(",tableName,")");
		within = tokenTable.GetNextToken();
		
		tableIndex = -1;
		for (i=0; i<blockCount; i++)
		{
			if (bindings[i].name.equalsIgnoreCase(tableName))
			{
				tableIndex = i;
				break;
			}
		}
		
		if (tableIndex == -1)
		{
			CDadosCarregados.clearPrintCommand(getErrorState(StateSnapshot));
			return;
		}
		if (bindings[i].isVisible || runTableQuery(i,StateSnapshot))
		{
			found = true;
			if (!within.equals(""))
			{
				//Recupera o número de campos que compõe a chave dessa tabela, recebido no parâmetro
				fieldCount = CUtil.countChar(within,'\u0004')+1;
				fieldIndex = new int[fieldCount];
				fieldValue = new String[fieldCount];
				fieldFlag = new boolean[fieldCount];
				
				//Carrega os valores dos campos, armazenando os índices dos campos em fieldIndex
				i=0;
				tokenFields = new CMyToken(within,argSeparator);
				while (tokenFields.HasTokens())
				{
					within = tokenFields.GetNextToken();
					if (within.equals(""))
					{
						break;
					}
					tokenValues = new CMyToken(within,cellDelimiter);
					fieldName = tokenValues.GetNextToken();
					fieldFlag[i] = tokenValues.GetNextToken().equals("1");
					if (fieldFlag[i])
					{
						fieldValue[i] = CalculaExpressaoStr(tokenValues.GetNextToken(),getVars(StateSnapshot));
					}
					else
					{
						fieldValue[i] = CalculaExpressaoNum(tokenValues.GetNextToken(),getVars(StateSnapshot));
					}
					fieldIndex[i] = findFieldIndex(tableName,fieldName);
					i++;
				}
				
				//Percorre todos registros
				recordCount = CUtil.rowCount(bindings[tableIndex].cellState);
				found = false;
				for (recordPos=0; recordPos<recordCount; recordPos++)
				{
				    //Compara todos os campos
					found = true;
					for(j=0; j<fieldCount; j++)
					{
						if (fieldFlag[j])
						{
							if (!fieldValue[j].equals(CUtil.getCellAt(bindings[tableIndex].cellState,fieldIndex[j],recordPos)))
							{
								found = false;
								break;
							}
						}
						else
						{ 
							if (CUtil.StringToDouble(fieldValue[j]) != CUtil.StringToDouble(CUtil.getCellAt(bindings[tableIndex].cellState,fieldIndex[j],recordPos)))
							{
								found = false;
								break;
							}
						}
					}
					//Check se um registro coincidente com a chave foi encontrado
					if (found)
					{
						break;
					}
				}			
			}
			else
			{
				recordPos = 0;
				found = true;
			}
			if (!found)
			{
			 	CDadosCarregados.setPrintCommand(getErrorState(StateSnapshot),-301,"Record not found!", "1.1493", StateSnapshot.index);
			}
			else if (!CUtil.moveToRow(bindings[tableIndex].cellState,recordPos))
			{
				CDadosCarregados.setPrintCommand(getErrorState(StateSnapshot),-301,"Record not found!", "1.1494", StateSnapshot.index);
			}
			else
			{
				//Registro encontrado
			    CDadosCarregados.clearPrintCommand(getErrorState(StateSnapshot));		    	
			}
		}
    } 
	
	void reopenTable(StateSnapshot state)
    {
		String tableName = getLabel(state);
		tableName = CUtil.extractEnclosed("TBL(",tableName,")");
		
		int i,currentRecord;
		
		for (i=0; i<blockCount; i++)
	    {
			if (bindings[i].name.equalsIgnoreCase(tableName))
			{
				currentRecord = bindings[i].cellState.width;
				
				//Executa uma nova consulta a tabela da página, para refletir a alteração feita nela
				if (!runTableQuery(i,state))
				{
					return;
				}
				if (!CUtil.moveToRow(bindings[i].cellState,currentRecord))
				{
					CUtil.moveFirst(bindings[i].cellState);
				}
				break;
			}
	    }
	   	CDadosCarregados.clearPrintCommand(getErrorState(state));
	}
	
	//Parâmetros: modo da consulta, tabela, expressão, filtro (where), expressão, ordenação (order by)
	void setTableSettings (StateSnapshot StateSnapshot)
	{
		CMyToken tokenTable;
		String tableName;
		
		String city;
		
		String zipCode;
		String phone;
		
		int i;
		
		tableName = getLabel(StateSnapshot);
		tokenTable = new CMyToken(tableName,tokenDelimiter);
		 
		city = tokenTable.GetNextToken();

		tableName = tokenTable.GetNextToken();
		tableName = CUtil.extractEnclosed("TBL(",tableName,")");
		
		//O resultado desta expressão não é utilizado
		if (CUtil.StringToInt(CalculaExpressaoNum(tokenTable.GetNextToken(),getVars(StateSnapshot))) == 1)
		{
		}
		
		zipCode = tokenTable.GetNextToken();

		//O resultado desta expressão não é utilizado
		if (CUtil.StringToInt(CalculaExpressaoNum(tokenTable.GetNextToken(),getVars(StateSnapshot))) == 1)
		{
		}

		phone = tokenTable.GetNextToken();

		for (i=0; i<blockCount; i++)
		{
			if (bindings[i].name.equalsIgnoreCase(tableName))
			{
	    	   	bindings[i].city = city;
				if (city.equals("2.4"))
				{
			    	   	bindings[i].zipCode = zipCode;
				    	bindings[i].phone = phone;
				    	bindings[i].email = "";
						bindings[i].website = "";
				}
				else
				{
		    	   	bindings[i].zipCode = zipCode;
					bindings[i].phone = phone;
			    	bindings[i].email = "";
					bindings[i].website = "";
				}
				break;
			}
		}
	}

	//Executa a consulta da tabela na base local ou remota e atualiza o estado dos registros
	boolean runTableQuery(int tableIndex,StateSnapshot StateSnapshot)
	{
		String query;
		
		String address;
		String clause1;
		
		SqlResultSet sqlResultSet;
		
		//Recupera a consulta base da tabela
		address = bindings[tableIndex].address;

		if (bindings[tableIndex].city.equals("2.4"))
    	{
    	   	StringHolder addressHolder = new StringHolder(address);
			bindings[tableIndex].email = calculator.buildSqlExpression(bindings[tableIndex].zipCode,addressHolder,bindings[tableIndex].isLoaded,bindings[tableIndex].isDirty,bindings[tableIndex].caption,getVars(StateSnapshot));
    	   bindings[tableIndex].website = calculator.buildSqlExpression(bindings[tableIndex].phone,addressHolder,bindings[tableIndex].isLoaded,bindings[tableIndex].isDirty,bindings[tableIndex].caption,getVars(StateSnapshot));
    		query = addressHolder.value;
			
			//Avalia o primeiro where
    		clause1 = CUtil.trimLeft(bindings[tableIndex].email);
			if (CUtil.left(clause1, 8).equalsIgnoreCase("ORDER BY"))
			{
				bindings[tableIndex].email  = " 1=1 " + bindings[tableIndex].email;
			}
			else if (CUtil.left(clause1, 8).equalsIgnoreCase("GROUP BY"))
			{
				bindings[tableIndex].email  = " 1=1 " + bindings[tableIndex].email;
			}
			else if (CUtil.left(clause1, 9).equalsIgnoreCase("ORDER  BY"))
			{
				bindings[tableIndex].email  = " 1=1 " + bindings[tableIndex].email;
			}
			else if (CUtil.left(clause1, 9).equalsIgnoreCase("GROUP  BY"))
			{
				bindings[tableIndex].email  = " 1=1 " + bindings[tableIndex].email;
			}
    	}
    	else
    	{
    	   	StringHolder addressHolder = new StringHolder(address);
			bindings[tableIndex].email = calculator.evaluateString(bindings[tableIndex].zipCode,null,1,1,addressHolder,bindings[tableIndex].isLoaded,bindings[tableIndex].isDirty,"",null,0,null,0);
			bindings[tableIndex].website = CalculaExpressaoStr(bindings[tableIndex].phone,null);
	    	query = addressHolder.value;
    	}
    	
    	//Constrói a cláusula SQL para consulta
    	if (!bindings[tableIndex].email.equals(""))
    	{
    		query += " Where " + bindings[tableIndex].email;
    	}
		if (!bindings[tableIndex].website.equals(""))
		{
			query += " Order By " + bindings[tableIndex].website;
		}
		
		//Consulta na base de dados local
    	if (!bindings[tableIndex].isActive)
    	{
    		//SQLite: ATTACH o database
    		if (bindings[tableIndex].loadedData == CDadosCarregados.DbDriver.SQLITE && !CDadosCarregados.isDatabaseAttached(bindings[tableIndex].label))
            {
    			address = CDadosCarregados.attachDatabase(bindings[tableIndex].label,bindings[tableIndex].description,bindings[tableIndex].unit);
    			if (!address.equals(""))
    			{
    				CDadosCarregados.setPrintCommand(getErrorState(StateSnapshot),-101,"Error executing query on table! Unable to connect to SQLite database!\r\n" + address, "1.1177", getIndex(StateSnapshot));
        			return false;
    			}
            }
    		if (bindings[tableIndex].cellState.value!=null)
    		{
    			((SqlResultSet)bindings[tableIndex].cellState.value).freeTable();
    			bindings[tableIndex].cellState.value=null;
    		}
			bindings[tableIndex].isVisible = false;
			//Cria o result set na base de dados local
			sqlResultSet = new SqlResultSet(CDadosCarregados.attachmentDatabase);
			//Executa a query especificada no sqlResultSet
	    	if (!sqlResultSet.execute(query))
			{
	    		CDadosCarregados.setPrintCommand(getErrorState(StateSnapshot),-103,"Error executing query on table!\r\n" + sqlResultSet.errorMessage + "\r\n" + query, "1.1178", getIndex(StateSnapshot));
				sqlResultSet.freeTable();
	    		return false;
			}
			getVars(StateSnapshot).recordCount.value = sqlResultSet.getRowCount();

			//Define parâmetros do bindings[tableIndex].cellState
	    	bindings[tableIndex].cellState.isSet = bindings[tableIndex].isActive;
	    	if (sqlResultSet.getRowCount() > 0)
	    	{
	    		bindings[tableIndex].cellState.value = sqlResultSet;
	    	}
	    	bindings[tableIndex].cellState.left = sqlResultSet.getRowCount();
	    	bindings[tableIndex].cellState.top = sqlResultSet.getColumnCount();
	    	bindings[tableIndex].cellState.width = -1;
			bindings[tableIndex].isVisible = true;
	    	return true;
    	}
    	//Base de dados remota
    	else
    	{
        	IntHolder connection = new IntHolder(0);
        	int connectionId;
        	
        	int queryResult,status;
    		StringHolder errorHolder;
        	
			//Descarta os dados da consulta anterior
    		if (bindings[tableIndex].cellState.value!=null)
    		{
    		   	bindings[tableIndex].cellState.value = null;
    		}
			bindings[tableIndex].isVisible = false;
        	
        	//Conecta a base de dados
        	errorHolder = new StringHolder("");
        	status = CDadosCarregados.serverSettings.openSlot(connection,CUtil.StringToInt(bindings[tableIndex].serial),
				bindings[tableIndex].model,
				CUtil.StringToInt(bindings[tableIndex].firmware),
				CUtil.StringToInt(bindings[tableIndex].location),
				CUtil.StringToInt(bindings[tableIndex].owner),
				bindings[tableIndex].notes,
				bindings[tableIndex].isLocked,
				"",
				CUtil.StringToInt(CDadosCarregados.terminalCode),
				CDadosCarregados.terminalDescription,
				bindings[tableIndex].loadedData, 
				bindings[tableIndex].code, 
				bindings[tableIndex].label,
				bindings[tableIndex].format,
				bindings[tableIndex].unit,
				bindings[tableIndex].copies,
				bindings[tableIndex].comment,
				bindings[tableIndex].pages,
				bindings[tableIndex].status,
				bindings[tableIndex].isOnline,
				bindings[tableIndex].isPrinting,
				errorHolder,CDadosCarregados.bluetoothEnabled);
			connectionId = connection.value;
        	
			//Check se houve erro na conexão
	    	if (status!=0)
	    	{
				CDadosCarregados.setPrintCommand(getErrorState(StateSnapshot),-201,"Error executing query on table! Unable to connect to remote database!\r\n" + errorHolder.value, "1.1179", getIndex(StateSnapshot));
	    		return false;
	    	}
	    	
    		//Executa a consulta na tabela remota
	    	queryResult = CDadosCarregados.serverSettings.sendRequest(connectionId,query);
		    
			//Verifica se houve falha na consulta
	    	if (queryResult < 0)
	    	{
	    		errorHolder = new StringHolder("");
	    		CDadosCarregados.serverSettings.readSlotText(connectionId, errorHolder);
				CDadosCarregados.serverSettings.closeSlot(connectionId);
				CDadosCarregados.setPrintCommand(getErrorState(StateSnapshot),-201,"Error connecting to remote database!\r\n" + errorHolder.value + "\r\n" + query, "1.1587", getIndex(StateSnapshot));
	    		return false;
	    	}
	    	if (queryResult > 0)
	    	{
	    		errorHolder = new StringHolder("");
	    		CDadosCarregados.serverSettings.readSlotText(connectionId, errorHolder);
				CDadosCarregados.serverSettings.closeSlot(connectionId);
				CDadosCarregados.setPrintCommand(getErrorState(StateSnapshot),-202,"Error executing query on table! Error executing an SQL query in a remote database!\r\n" + errorHolder.value + "\r\n" +query, "1.1180", getIndex(StateSnapshot));
	    		return false;
	    	}
	    	getVars(StateSnapshot).recordCount.value = CDadosCarregados.serverSettings.getSlotFlags(connectionId);
			
			//Define parâmetros do bindings[tableIndex].cellState
	    	bindings[tableIndex].cellState.isSet = bindings[tableIndex].isActive;
	    	if (CDadosCarregados.serverSettings.getSlotFlags(connectionId) > 0)
	    	{
	    		bindings[tableIndex].cellState.value = CDadosCarregados.serverSettings.getSlotLines(connectionId);
	    	}
	    	bindings[tableIndex].cellState.left = CDadosCarregados.serverSettings.getSlotFlags(connectionId);
	    	bindings[tableIndex].cellState.top = CDadosCarregados.serverSettings.getSlotState(connectionId);
	    	bindings[tableIndex].cellState.width = -1;
			bindings[tableIndex].isVisible = true;
	    	
			//Desconecta a base de dados remota
	    	CDadosCarregados.serverSettings.closeSlot(connectionId);
	    	return true;
    	}
    }

	//Recupera o índice de um campo da tabela, contando apenas os campos da tabela sem fórmula da lista de controles
	int findFieldIndex(String tableName,String fieldName)
	{
		int i;
		int controlCount;
		FormControl[] controls;

		i=0;
		controlCount = this.controlList.controlCount;
		controls = this.controlList.controls;
		for (int j=0; j<controlCount; j++)
		{
			//Considera apenas controles desta tabela que não fazem uso de uma fórmula
			if (controls[j].dataField.equals(""))
			{
				continue;
			}
			else if (!controls[j].dataField.equalsIgnoreCase(tableName))
			{
				continue;
			}
			else if (!controls[j].formula.equals(""))
			{
				continue;
			}
			
			//Check se este é o field procurado
			if (controls[j].unit.equalsIgnoreCase(fieldName))
			{
				return i;
			}
			i++;
		}
		return -1;
	}

	boolean logging;
	boolean refreshing;
	public boolean keyboardVisible;
	boolean scrolling;
	boolean waiting;
	boolean loading;
	boolean textEditing;

	/**
	 * Runs a set command. The field name holds, split by tokenDelimiter: the targets (split by
	 * argSeparator), the operation, the value expression, the control index (optionally as
	 * PLANE(...)) and the section. The value is evaluated here, then applied to each target on the
	 * UI thread.
	 */
	void executeSetCommand(final StateSnapshot command, final int currentIndex)
	{	String s;
        final CMyToken tokenTargets = new CMyToken(getLabel(command), tokenDelimiter);
        final String targetList = tokenTargets.GetNextToken();
        final String operation = tokenTargets.GetNextToken();
        s = tokenTargets.GetNextToken();
        String controlIndexStr = tokenTargets.GetNextToken();
        int controlIndex;
        if (CUtil.left(controlIndexStr, 6).equalsIgnoreCase("PLANE("))
        	controlIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractEnclosed("PLANE(", controlIndexStr, ")"), getVars(command)));
        else
        	controlIndex = CUtil.StringToInt(CalculaExpressaoNum(controlIndexStr, getVars(command)));
        int section = CUtil.StringToInt(CalculaExpressaoNum(tokenTargets.GetNextToken(), getVars(command)));

        // Evaluate operation to determine how to handle the set value
        switch (CUtil.StringToInt(operation)) {
	        // Operations not listed here (such as 21 to 48) keep the raw token text unevaluated.
	        case 0:
	        case 5:
	        	s = CalculaExpressaoStr(s, getVars(command));
	        	break;
	        case 1:
	        case 2:
	        case 3:
	        	s = CalculaExpressaoNum(s, getVars(command));
	        	break;
	        case 4:
	        case 6:
	        	s = CalculaExpressaoStr(s, getVars(command));
	        	break;
	        case 7:
	        case 8:
	        case 9:
	        case 10:
	        case 11:
	        case 12:
	        case 13:
	        	s = CalculaExpressaoNum(s, getVars(command));
	        	break;
	        case 14:
	        case 15:
	        	s = CalculaExpressaoStr(s, getVars(command));
	        	break;
	        case 16:
	        case 17:
	        	s = CalculaExpressaoNum(s, getVars(command));
	        	break;
	        case 20:
	        	s = CalculaExpressaoNum(s, getVars(command));
	        	break;
	        case 18:
	        	s = CalculaExpressaoStr(s, getVars(command));
	        	break;
	        case 19:
	        	s = CalculaExpressaoStr(s, getVars(command));
	        	break;
	        case 49:
	        case 50:
	        case 51:
	        case 52:
	        	// An empty value is kept empty rather than evaluated, so the apply step below
	        	// clears the limit for operations 49 to 52.
	        	if (!s.equals(""))
	        		s = CalculaExpressaoNum(s, getVars(command));
	        	break;
        }
        
    	final CMyToken targetTokens = new CMyToken(targetList, argSeparator);
    	final BoolResult found = new BoolResult(false);
    	final int controlId = controlIndex;
    	// The value and index are copied into finals so the UI-thread callback can capture them.
    	final String newValue = s;
    	CUtil.runOnUiThread(true, uiHandler, new Refreshable() {	@Override
    	public void refresh()
    	{	while (targetTokens.HasTokens())
    		{	found.value = false;
    			String currentTarget = targetTokens.GetNextToken();
    			if (currentTarget.equalsIgnoreCase("CURRENTCTRL"))
    			{	currentTarget = "CTRL(" + CUtil.LongToString(currentIndex) + ")";
    			}
    			else if (CUtil.left(currentTarget, 8).equalsIgnoreCase("DYN_CTRL"))
    			{	String s = currentTarget = CUtil.mid(currentTarget, 9, currentTarget.length() - 10);
    				s = CalculaExpressaoStr(s, getVars(command));
    				int id = controlList.getControlIdByName(s);
    				if (id < 0)
    					continue;
    				else
    					currentTarget = "CTRL(" + CUtil.IntToString(id) + ")";
    			}

    			// page filter only applies to control-type targets
    			int formPageId = controlId;
    			// Only CTRL_TYP targets use the control index as a page filter. Every other
    			// target, and any negative index, gets -2, so the page check further down passes
    			// for every control.
    			if (!CUtil.left(currentTarget, 8).equalsIgnoreCase("CTRL_TYP"))
    				formPageId = -2;
    			if (formPageId < 0)
    				formPageId = -2;
    			
    			// FORM targets change the form itself and never reach the control search.
    			// Operations other than 1, 4, 6 and 7 to 10 are ignored for the form.
    			if (CUtil.left(currentTarget, 4).equalsIgnoreCase("FORM"))
    			{	if (operation.equals("1"))
    				{	if (newValue.equals("1"))
    					{	visible = true;
    						setVisible(visible);
    					}
    					else
    					{	visible = false;
    						setVisible(visible);
    					}
    				}
    				
    				else if (operation.equals("4"))
    				{	CMyFormDlg.this.title = newValue;
    					CMyFormDlg.this.setTitle(title);
    				}
    				
    				else if (operation.equals("6"))
    				{	backgroundColor = CUtil.parseColor(newValue);
    					applyLayout();
    				}
    				
    				else if (operation.equals("7"))
    				{	setLayoutParam(controlList.layout, 7, CUtil.StringToInt(newValue), true, 0);
    				}
    				
    				else if (operation.equals("8"))
    				{	setLayoutParam(controlList.layout, 8, CUtil.StringToInt(newValue), true, 0);
    				}
    				
    				else if (operation.equals("9"))
    				{	setLayoutParam(controlList.layout, 9, CUtil.StringToInt(newValue), true, 0);
    				}
    				
    				else if (operation.equals("10"))
    				{	setLayoutParam(controlList.layout, 10, CUtil.StringToInt(newValue), true, 0);
    				}
    				else if (operation.equals("12"))
    				{
    				}
    				
    				continue;
    			}

    			int targetId_;
    			int targetTypeId_;
    			// CTRL_TYP matches on the control's alignment and CTRL matches on tabOrder. The
    			// unused key is set to -1.
    			if (CUtil.left(currentTarget, 8).equalsIgnoreCase("CTRL_TYP"))
    			{	currentTarget = CUtil.extractEnclosed("CTRL_TYP(", currentTarget, ")");
    				targetTypeId_ = CUtil.StringToInt(currentTarget);
    				targetId_ = -1;
    			}
    			else
    			{	targetId_ = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", currentTarget, ")"));
    				targetTypeId_ = -1;
    			}

    			PageLayout currentLayout = controlList;
    			int sectionIndex = -1;
    			boolean newSection = true;
    			int rowIndex = 0;
    			while (currentLayout != null)
    			{	int controlCount = currentLayout.controlCount;
    				FormControl[] controls = currentLayout.controls;
    				for (int idx = 0; idx < controlCount; idx++)
    				{	if (controls[idx].alignment == 10 &&
    						((ShapeElement)controls[idx]).locked)
    						continue;
    					if (controls[idx].tabOrder == targetId_ || (controls[idx].alignment == targetTypeId_ && (formPageId < 0 || formPageId == controls[idx].pageIndex)))
    					{	if (operation.equals("0"))
    							controls[idx].setDataValue(newValue);
    						else if (operation.equals("1"))
    						{	controls[idx].setActive(newValue.equals("1"));
    							if (controls[idx].border != null)
									if (controls[idx].borderStyle == FormControl.BorderStyle.CUSTOM)
										controls[idx].border.setActive(newValue.equals("1"));
    						}
    						else if (operation.equals("2"))
    						{	if (newValue.equals("1") || newValue.equals("3"))
    								controls[idx].setVisibleFlag(true);
    							else
    								controls[idx].setVisibleFlag(false);
    							// For text controls (alignment 2), value "3" also makes the
    							// field read-only. Both "1" and "3" make the control visible.
    							if (controls[idx].alignment == 2)
    								((TextControl)controls[idx]).setReadOnlyFlag(newValue.equals("3"));
    						}
    						else if (operation.equals("3"))
    						{	if (newValue.equals("1"))
    								controls[idx].readOnly = true;
    							else
    								controls[idx].readOnly = false;
    						}
    						else if (operation.equals("4"))
    						{	controls[idx].setFormat(newValue);
    						}
    						else if (operation.equals("5"))
    						{	controls[idx].setCaption(newValue);
    						}
    						else if (operation.equals("6"))
    						{	if (controls[idx].border != null)
    								controls[idx].border.setDisplayValue(newValue);
    							else
    								controls[idx].setDisplayValue(newValue);
    						}
    						else if (operation.equals("7"))
    						{	controls[idx].setZOrder(CUtil.StringToInt(newValue));
    							if (controls[idx].border != null)
    								controls[idx].border.setZOrder(CUtil.StringToInt(newValue));
    						}
    						else if (operation.equals("8"))
    						{	controls[idx].setAlignment(CUtil.StringToInt(newValue));
    							if (controls[idx].border != null)
    								controls[idx].border.setAlignment(CUtil.StringToInt(newValue));
    						}
    						else if (operation.equals("9"))
    						{	controls[idx].setMaxLength(CUtil.StringToInt(newValue));
    							if (controls[idx].border != null)
    								controls[idx].border.setMaxLength(CUtil.StringToInt(newValue));
    						}
    						else if (operation.equals("10"))
    						{	controls[idx].setRowHeight(CUtil.StringToInt(newValue));
    							if (controls[idx].border != null)
    								controls[idx].border.setRowHeight(CUtil.StringToInt(newValue));
    						}
    						else if (operation.equals("11"))
    						{	if (newValue.equals("1"))
    							{	if (controls[idx].border != null)
    								{	if (controls[idx].enabled)
    										controls[idx].border.setActive(true);
    									// Switching the border on uses the custom style only when
    									// a border object exists, and enables it only for an
    									// enabled control. The display value is then reset to
    									// "-1".
    									controls[idx].setBorderStyle(FormControl.BorderStyle.CUSTOM);
    									controls[idx].setDisplayValue("-1");
    								}
    								else
    									controls[idx].setBorderStyle(FormControl.BorderStyle.STANDARD);
    							}
    							else
    							{	controls[idx].setBorderStyle(FormControl.BorderStyle.NONE);
    								if (controls[idx].border != null)
    								{	controls[idx].border.setActive(false);
    									// Turning the border off moves the border's fill colour
    									// onto the control itself.
    									controls[idx].setDisplayValue(controls[idx].border.fillColor);
    								}
    							}
    						}
    						else if (operation.equals("13"))
    						{	controls[idx].pageIndex = CUtil.StringToInt(newValue);
    							// Page numbers are clamped to 0..99. For example, 150 becomes 99
    							// and -3 becomes 0.
    							if (controls[idx].pageIndex < 0)
    								controls[idx].pageIndex = 0;
    							else if (controls[idx].pageIndex > 99)
    								controls[idx].pageIndex = 99;
    							if (controls[idx].border != null)
    								controls[idx].border.pageIndex = controls[idx].pageIndex;
    							// A control stays enabled only if it was enabled and sits on the
    							// active page or on page 0, which is shown on every page. Its
    							// border follows the same flag.
    							if ((controls[idx].pageIndex != activePage && controls[idx].pageIndex != 0) || !controls[idx].enabled)
    							{	controls[idx].setEnabledFlag(false);
    								if (controls[idx].border != null)
    									controls[idx].border.setEnabledFlag(false);
    							}
    							else
    							{	controls[idx].setEnabledFlag(true);
    								if (controls[idx].border != null)
    									controls[idx].border.setEnabledFlag(true);
    							}
    						}
    						else if (operation.equals("14"))
    						{	if (controls[idx].alignment == 2)
    							{	TextControl d = (TextControl)controls[idx];
    								d.setInputMask(newValue);
    							}
    						}
    						else if (operation.equals("15"))
    						{	controls[idx].setCaptionBounds(newValue, controls[idx].margins[0], controls[idx].margins[1], controls[idx].fontSize);
    						}
    						else if (operation.equals("16"))
    						{	int temp[] = {controls[idx].margins[0], controls[idx].margins[1]};
    							// coordIndex chooses which of the two margins the new value
    							// replaces. The other margin is kept.
    							temp[coordIndex] = CUtil.StringToInt(newValue);
    							controls[idx].setCaptionBounds(controls[idx].value, temp[0], temp[1], controls[idx].fontSize);
    						}
    						else if (operation.equals("17"))
    						{	controls[idx].setCaptionBounds(controls[idx].value, controls[idx].margins[0], controls[idx].margins[1], CUtil.StringToInt(newValue));
    						}
    						else if (operation.equals("18"))
    						{	if (controls[idx].alignment == 11)
    							{	ActionItem ai = (ActionItem)controls[idx];
    								ai.setPressedImagePath(newValue);
    							}
    						}
    						else if (operation.equals("19"))
    						{	controls[idx].caption = newValue;
    						}
    						else if (operation.equals("20"))
    						{	controls[idx].setFontSize(CUtil.StringToInt(newValue));
    						}
    						else if (operation.equals("49"))
    						{	if (controls[idx].alignment == 2)
    							{	TextControl t = (TextControl)controls[idx];
    								// The length limit applies only to dataType 1. Any other type,
    								// or an empty value, removes the limit and every input filter.
    								if (!newValue.equals("") && t.type == 1)
    								{	t.hasMaxLength = true;
    									t.maxInputLength = CUtil.StringToInt(newValue);
    									if (t.editText != null)
    									{	InputFilter.LengthFilter filter = new InputFilter.LengthFilter(t.maxInputLength);
    										t.editText.setFilters(new InputFilter[] { filter });
    									}
    								}
    								else
    								{	t.hasMaxLength = false;
    									if (t.editText != null)
    										t.editText.setFilters(new InputFilter[0]);
    								}
    								t.refreshInputFilter();
    							}
    						}
    						else if (operation.equals("50"))
    						{	if (controls[idx].alignment == 2)
    							{	TextControl t = (TextControl)controls[idx];
    								if (!newValue.equals("") && t.type == 2)
    								{	t.hasMinValue = true;
    									t.minValue = CUtil.StringToDouble(newValue);
    								}
    								else
    									t.hasMinValue = false;
    								t.refreshInputFilter();
    							}
    						}
    						else if (operation.equals("51"))
    						{	if (controls[idx].alignment == 2)
    							{	TextControl t = (TextControl)controls[idx];
    								if (!newValue.equals("") && t.type == 2)
    								{	t.hasMaxValue = true;
    									t.maxValue = CUtil.StringToDouble(newValue);
    								}
    								else
    									t.hasMaxValue = false;
    								t.refreshInputFilter();
    							}
    						}
    						else if (operation.equals("52"))
    						{	if (controls[idx].alignment == 2)
    							{	TextControl t = (TextControl)controls[idx];
    								if (!newValue.equals("") && t.type == 2)
    								{	t.hasDecimalPlaces = true;
    									t.decimalPlaces = CUtil.StringToInt(newValue);
    								}
    								else
    									t.hasDecimalPlaces = false;
    								// Decimal places are applied before the mask so the mask sees
    								// the new precision.
    								t.applyDecimalPlaces();
    								t.refreshInputFilter();
    							}
    						}
    						// A CTRL target stops scanning the current layout after its first
    						// match. The walk over later layouts still runs. CTRL_TYP targets keep
    						// going so every control of that type is updated.
    						if (controls[idx].tabOrder == targetId_)
    						{	found.value = true;
    							break;
    						}
    					}
    				}
    				
    				// move on to the next sub-layout: all rows of every section, or only the requested one
    				if (section < 0)
    				{	while (sectionIndex < controlList.sectionCount)
    				{	if (newSection)
    				{	sectionIndex++;
    				currentLayout = null;
    				rowIndex = -1;
    				newSection = false;
    				}
    				else
    				{	rowIndex++;
    					currentLayout = controlList.sections[sectionIndex].getRecord(rowIndex);
    					if (currentLayout != null)
    						break;
    					else
    						newSection = true;
    				}
    				}
    				}
    				else
    				{	for (sectionIndex++,currentLayout=null;
    				sectionIndex < controlList.sectionCount;
    				sectionIndex++)
    				{	if (section > 0)
    					currentLayout = controlList.sections[sectionIndex].getRecord(section-1);
    				else
    					currentLayout = controlList.sections[sectionIndex].getSelectedRecord();
    				if (currentLayout != null)
    					break;
    				}
    				}
    			}
    		}
    	}}
    	);
	}

	/**
	 * Runs a get command. The tokens give the target, the operation, the field that receives the
	 * result and the row. The value is read on the UI thread and written with SetTarget.
	 */
	void executeGetCommand(final StateSnapshot command, final int currentIndex)
	{	String s;
		final CMyToken tokenTargets = new CMyToken(getLabel(command), tokenDelimiter);
		final String target = tokenTargets.GetNextToken();
		final String operation = tokenTargets.GetNextToken();
		final String targetField = tokenTargets.GetNextToken();
		final String targetName;
		if (target.equalsIgnoreCase("CURRENTCTRL"))
			targetName = "CTRL(" + CUtil.LongToString(currentIndex) + ")";
		else if (CUtil.left(target, 8).equalsIgnoreCase("DYN_CTRL"))
		{	s = CUtil.mid(target, 9, target.length() - 10);
			s = CalculaExpressaoStr(s, getVars(command));
			int cid = controlList.getControlIdByName(s);
			// An unknown dynamic control name returns without writing the target field.
			if (cid < 0)
				return;
			else
				targetName = "CTRL(" + CUtil.IntToString(cid) + ")";
		}
		else
			targetName = target;	// CTRL ou FORM
		String targetSection = tokenTargets.GetNextToken();
		final int rowNo = CUtil.StringToInt(CalculaExpressaoNum(targetSection, getVars(command)));
		// isText tells SetTarget whether the result is stored as text or as a number. Unknown
		// operations default to text.
		final boolean isText;
		switch (CUtil.StringToInt(operation)) {
			case 0:
				isText = true;
				break;
			case 1:
			case 2:
			case 3:
				isText = false;
				break;
			case 4:
				isText = true;
				break;
			case 5:
				isText = true;
				break;
			case 6:
				isText = true;
				break;
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
				isText = false;
				break;
			case 14:
				isText = true;
				break;
			case 15:
				isText = true;
				break;
			case 16:
			case 17:
				isText = false;
				break;
			case 18:
				isText = true;
				break;
			case 19:
				isText = true;
				break;
			case 20:
               isText = false;
               break;
			case 49:
			case 50:
			case 51:
			case 52:
				isText = true;
				break;
			default:
				isText = true;
		}
		
		CUtil.runOnUiThread(true, uiHandler, new Refreshable() {	@Override
		public void refresh()
		{	String s = "";
			if (CUtil.left(targetName, 4).equalsIgnoreCase("FORM"))
			{	if (operation.equals("1"))
			{	if (visible)
			s = "1";
			else
				s = "2";
			}
			else if (operation.equals("6"))
				s = CUtil.colorToString(backgroundColor);
			else if (operation.equals("7"))
				{	WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getWindow().getDecorView().getLayoutParams();
				int l = inverseScaleValueAt(lp.x, 1);
				s = CUtil.IntToString(l);
				}
			else if (operation.equals("8"))
				{	WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getWindow().getDecorView().getLayoutParams();
				int l = inverseScaleValueAt(lp.y, 2);
				s = CUtil.IntToString(l);
				}
			else if (operation.equals("9"))
				{	WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getWindow().getDecorView().getLayoutParams();
				int l = inverseScaleValueAt(lp.width, 1);
				s = CUtil.IntToString(l);
				}
			else if (operation.equals("10"))
				{	WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getWindow().getDecorView().getLayoutParams();
				int l = inverseScaleValueAt(lp.height, 2);
				s = CUtil.IntToString(l);
				}
			// FORM operations not handled above write an empty string.
			SetTarget(targetField, s, true, isText, getVars(command));
			return;
			}
			
			int controlIndex = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", targetName, ")"));
			// Row numbers are passed one lower, so row 1 maps to index 0, mirroring the set
			// command's section n to sub-layout n-1.
			FormControl c = controlList.findControlInSection(controlIndex, rowNo-1);
			// If no control is found, the target field is left unchanged.
			if (c == null)
				return;
			
			if (operation.equals("0"))
			{	s = c.getText();
			}
			else if (operation.equals("1"))
			{	if (c.enabled)
				s = "1";
			else
				s = "2";
			}
			else if (operation.equals("2"))
			{	if (c.visible)
			{	s = "1";
				// A visible read-only text control reports "3", matching the value the set command
				// accepts.
				if (c.alignment == 2 && ((TextControl)c).readOnlyFlag)
					s = "3";
			}
			else
				s = "2";
			}
			else if (operation.equals("3"))
			{	if (c.readOnly)
				s = "1";
			else
				s = "2";
			}
			else if (operation.equals("4"))
			{	s = c.getDisplayText();
			}
			else if (operation.equals("5"))
			{	s = c.borderColor;
			}
			else if (operation.equals("6"))
			{	if (c.border != null)
				s = c.border.fillColor;
			else
				s = c.fillColor;
			}
			else if (operation.equals("7"))
			{	s = CUtil.IntToString(c.getSelectionStart());
			}
			else if (operation.equals("8"))
			{	s = CUtil.IntToString(c.getSelectionEnd());
			}
			else if (operation.equals("9"))
			{
				s = CUtil.IntToString(c.getMaxLength());
			}
			else if (operation.equals("10"))
			{	s = CUtil.IntToString(c.getRowHeight());
			}
			else if (operation.equals("11"))
			{	if (c.borderStyle == FormControl.BorderStyle.STANDARD || c.borderStyle == FormControl.BorderStyle.CUSTOM)
				s = "1";
			else
				s = "2";
			}
			else if (operation.equals("13"))
			{	s = CUtil.IntToString(c.pageIndex);
			}
			else if (operation.equals("14"))
			{	if (c.alignment == 2)
			s = ((TextControl)c).getInputMask();
			else
				s = "";
			}
			else if (operation.equals("15"))
			{	s = c.value;
			}
			else if (operation.equals("16"))
			{	s = CUtil.IntToString(c.margins[coordIndex]);
			}
			else if (operation.equals("17"))
			{	s = CUtil.IntToString(c.fontSize);
			}
			else if (operation.equals("18"))
			{	if (c.alignment == 11)
				s = ((ActionItem)c).pressedImagePath;
			else
				s = "";
			}
			else if (operation.equals("19"))
			{	s = c.caption;
			}
			else if (operation.equals("20"))
				s = CUtil.IntToString(c.colIndex);
			else if (operation.equals("49"))
			{	if (c.alignment == 2)
				{	TextControl t = (TextControl)c;
					if (t.hasMaxLength)
						s = CUtil.IntToString(t.maxInputLength);
					else
						s = "";
				}
			else
				s = "";
			}
			else if (operation.equals("50"))
			{	if (c.alignment == 2)
				{	TextControl t = (TextControl)c;
					if (t.hasMinValue)
						s = CUtil.DoubleToString(t.minValue, 30, 10);
					else
						s = "";
				}
			else
				s = "";
			}
			else if (operation.equals("51"))
			{	if (c.alignment == 2)
				{	TextControl t = (TextControl)c;
					if (t.hasMaxValue)
						s = CUtil.DoubleToString(t.maxValue, 30, 10);
					else
						s = "";
				}
			else
				s = "";
			}
			else if (operation.equals("52"))
			{	if (c.alignment == 2)
				{	TextControl t = (TextControl)c;
					if (t.hasDecimalPlaces)
						s = CUtil.IntToString(t.decimalPlaces);
					else
						s = "";
				}
			else
				s = "";
			}
			SetTarget(targetField, s, true, isText, getVars(command));
		}}
		);
	}

	/*
	 * A form screen that runs script commands against its controls. Drawing and saving are sent to the
	 * UI thread through uiHandler, and keyboard input is collected from child activities while the
	 * calling thread waits.
	 */
	double[] doubleBufferU;
	int[] bufferR;

	boolean keyboardActive;
	
	boolean saveDraw(StateSnapshot command)
	{
		boolean saveOk=true;
		int fileType;
		CMyToken token=new CMyToken(getLabel(command), tokenDelimiter);
		
		String baseStr=token.GetNextToken();
		String idStr=CUtil.extractEnclosed("CTRL(",baseStr,")");
		String fileName=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
		int fileTypeStr=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		
		// an explicit type 1-5 wins, otherwise the type comes from the file extension
		if (fileTypeStr==1 || 
				fileTypeStr==2 ||
				fileTypeStr==3 ||
				fileTypeStr==4 ||
				fileTypeStr==5)
			fileType=fileTypeStr;
		else if (CUtil.right(fileName,3).equalsIgnoreCase("JPG")
				|| CUtil.right(fileName,4).equalsIgnoreCase("JPEG"))
			fileType=2;
		else if (CUtil.right(fileName,3).equalsIgnoreCase("GIF"))
			fileType=3;
		else if (CUtil.right(fileName,3).equalsIgnoreCase("PCX"))
			fileType=4;
		else if (CUtil.right(fileName,3).equalsIgnoreCase("PNG"))
			fileType=5;
		else
			fileType=1;
		
		int controlID=CUtil.StringToInt(idStr);
		// The first chart with a matching id is saved and the method returns, so duplicate ids
		// after it are never reached.
		for (int i = 0; i < controlList.chartCount; i++) {
			if (controlList.chartControls[i].tabOrder == controlID) {
				TextOptions result=new TextOptions();
				if (!writeImageFile(fileName,fileType,controlList.chartControls[i],result))
				{
					// The reported code joins "1.2024;" with the suffix from the save, giving
					// "1.2024;1.2025".
					CDadosCarregados.setPrintCommand(getErrorState(command),result.align,result.prefix,"1.2024;"+result.suffix,command.index);
					saveOk=false;
				}
				else
					CDadosCarregados.clearPrintCommand(getErrorState(command));
				return saveOk;
			}
		}
		// This is reached only when no chart has the id. Its error code differs from the one
		// reported when the save itself fails.
		CDadosCarregados.setPrintCommand(getErrorState(command),-310,"Error saving draw!\r\nControl not found","1.2029",command.index);
		return false;	
	}

	boolean writeImageFile(final String fileName,final int fileType,final ChartPanel control,final TextOptions result) {
	  final BoolResult ok = new BoolResult(true);
	  // ok.value is read as soon as this call returns, so the save must have run by then. That
	  // holds only while the first argument keeps the call waiting for refresh.
	  CUtil.runOnUiThread(true,uiHandler,new Refreshable() {
	    
	    @Override
	    public void refresh() {
	      try {
          control.saveImage(CUtil.toForwardSlashes(fileName), fileType);
        } catch (Exception e) {
          // A failed save fills in the caller's error text and its code suffix. The caller adds
          // its own prefix before reporting.
          result.align=-1;
          result.prefix="Error saving file!\r\n"+e.getMessage();
          result.suffix="1.2025";
          ok.value=false;
        }
	      
	    }
	  });
	  return ok.value;
	   
	}
	
	boolean saveDrawToControl(StateSnapshot command)
	{
		boolean saveOk=true;
		int fileType,controlID;
		CMyToken token=new CMyToken(getLabel(command), tokenDelimiter);
		
		String baseStr=token.GetNextToken();
		String idStr=CUtil.extractEnclosed("CTRL(",baseStr,")");
		String fileName=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
		int fileTypeStr=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
	
		// an explicit type 1-5 wins, otherwise the type comes from the file extension
		if (fileTypeStr==1 || 
				fileTypeStr==2 ||
				fileTypeStr==3 ||
				fileTypeStr==4 ||
				fileTypeStr==5)
			fileType=fileTypeStr;
		else if (CUtil.right(fileName,3).equalsIgnoreCase("JPG") || 
				CUtil.right(fileName,4).equalsIgnoreCase("JPEG"))
			fileType=2;
		else if (CUtil.right(fileName,3).equalsIgnoreCase("GIF"))
			fileType=3;
		else if (CUtil.right(fileName,3).equalsIgnoreCase("PCX"))
			fileType=4;
		else if (CUtil.right(fileName,3).equalsIgnoreCase("PNG"))
			fileType=5;
		else
			fileType=1;
		
		controlID=CUtil.StringToInt(idStr);
		BarcodeData graphControl=controlList.findGroupById(controlID);
		
		if (graphControl!=null)
		{
			TextOptions result=new TextOptions();
			if (!writeControlImage(fileName,fileType,graphControl,result))
			{
				// The error code joins "1.136;" with the suffix "1.138" set by writeControlImage.
				CDadosCarregados.setPrintCommand(getErrorState(command),result.align,result.prefix,"1.136;"+result.suffix,command.index);
				saveOk=false;
			}
			else
				CDadosCarregados.clearPrintCommand(getErrorState(command));
		}
		else
		{
			CDadosCarregados.setPrintCommand(getErrorState(command),-310,"Error saving draw!\r\nControl not found","1.137",command.index);
			saveOk=false;
		}
		return saveOk;
		
	}

boolean writeControlImage(final String fileName,final int fileType,final BarcodeData control,final TextOptions result) {
      final BoolResult ok = new BoolResult(true);
      // As in writeImageFile, ok.value is read right after the call, so the save must have run
      // before it returns.
      CUtil.runOnUiThread(true,uiHandler,new Refreshable() {
        
        @Override
        public void refresh() {
          try {
  	        control.saveImage(CUtil.toForwardSlashes(fileName), fileType);
          } catch (Exception e) {
            result.align=-1;
            result.prefix="Error saving file!\r\n"+e.getMessage();
            result.suffix="1.138";
            ok.value=false;
          }       
        }
      });
      return ok.value;
  	}
	
	boolean drawRectangle(StateSnapshot command)
	{
		CMyToken token=new CMyToken(getLabel(command), tokenDelimiter);
		String baseStr=token.GetNextToken();		
		String idStr=CUtil.extractEnclosed("CTRL(",baseStr,")");

		final int x1=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
		final int y1=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);	
	  final int x2=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
		final int y2=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);

		
		int controlID=CUtil.StringToInt(idStr);
		final BarcodeData graphControl=controlList.findGroupById(controlID);
		if (graphControl!=null)
		{
	    CUtil.runOnUiThread(true,uiHandler,new Refreshable() {

        @Override
        public void refresh() {
          
          graphControl.drawRectangle(x1, y1, x2, y2);
        }
      });
			// A missing control returns false without touching the error state.
			return true;
		}
		return false;	
	}
	
  void drawFormattedText(StateSnapshot command)
  {
    CMyToken token=new CMyToken(getLabel(command), tokenDelimiter);
    String baseStr=token.GetNextToken();
    
    String idStr=CUtil.extractEnclosed("CTRL(",baseStr,")");

    final int x1=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
    final int y1=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);   
    final int x2=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
    final int y2=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);
    final String text=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
    final String fontColorStr = CalculaExpressaoNum(token.GetNextToken(),getVars(command));
    // bold is true only when the value is exactly 1.
    final boolean bold = CUtil.StringToLong(CalculaExpressaoNum(token.GetNextToken(),getVars(command)))==1;
    final String bgColorStr = CalculaExpressaoStr(token.GetNextToken(),getVars(command));
    
    int controlID=CUtil.StringToInt(idStr);
    final BarcodeData graphControl=controlList.findGroupById(controlID);
    if (graphControl!=null)
    {
    CUtil.runOnUiThread(true,uiHandler,new Refreshable() {

  @Override
  public void refresh() {
  
	  graphControl.drawFormattedText(x1, y1, x2, y2,text,CUtil.StringToInt(fontColorStr),bold,CUtil.parseColor(bgColorStr));
 
			
		}
	});
    }
 
  }

  void drawStyledText(StateSnapshot command)
  {
    CMyToken token=new CMyToken(getLabel(command), tokenDelimiter);
    String baseStr=token.GetNextToken();
    
    String idStr=CUtil.extractEnclosed("CTRL(",baseStr,")");

    final int x1=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
    final int y1=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);   
    final int x2=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
    final int y2=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);
    final String text=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
    final String fontColorStr = CalculaExpressaoNum(token.GetNextToken(),getVars(command));
    final boolean bold = CUtil.StringToLong(CalculaExpressaoNum(token.GetNextToken(),getVars(command)))==1;
    final String bgColorStr = CalculaExpressaoStr(token.GetNextToken(),getVars(command));
    
    int controlID=CUtil.StringToInt(idStr);
    final BarcodeData graphControl=controlList.findGroupById(controlID);
    if (graphControl!=null)
    {
      CUtil.runOnUiThread(true,uiHandler,new Refreshable() {

        @Override
        public void refresh() {
        
          graphControl.drawStyledText(x1, y1, x2, y2,text,CUtil.StringToInt(fontColorStr),bold,CUtil.parseColor(bgColorStr));
       
            
          }
        });
    }
 
  }
	
	void drawTextLine(StateSnapshot command)
	{
		CMyToken token=new CMyToken(getLabel(command), tokenDelimiter);
		String baseStr=token.GetNextToken();
		
		String idStr=CUtil.extractEnclosed("CTRL(",baseStr,")");
    final int x1=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
    final int y1=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);   
    final int x2=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
    final int y2=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);
		final String text=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
		final int fontColor = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		final int transparentText = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));				
		int controlID=CUtil.StringToInt(idStr);
		final BarcodeData graphControl=controlList.findGroupById(controlID);
		if (graphControl!=null)
		{
		  CUtil.runOnUiThread(true,uiHandler,new Refreshable() {
        
        @Override
        public void refresh() {
          
          graphControl.drawTextLine(x1, y1, x2, y2,text,fontColor,transparentText);
          
        }
      });
			
		}
	}
	
		
	void drawLabel(StateSnapshot command)
	{
		
		CMyToken token=new CMyToken(getLabel(command), tokenDelimiter);
		String baseStr=token.GetNextToken();
		String idStr=CUtil.extractEnclosed("CTRL(",baseStr,")");
		final int x1=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
		final int y1=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);
    final int x2=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
    final int y2=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);
    final String text=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
		int controlID=CUtil.StringToInt(idStr);
		final BarcodeData graphControl=controlList.findGroupById(controlID);
		if (graphControl!=null)
		{
		  CUtil.runOnUiThread(true,uiHandler,new Refreshable() {
        
        @Override
        public void refresh() {
          graphControl.drawLabel(text, x1, y1, x2, y2);
          
        }
      });
			
		}
	}
	
	void setControlContent(StateSnapshot command)
	{
		String idStr;
		CMyToken token=new CMyToken(getLabel(command), tokenDelimiter);
		String baseStr=token.GetNextToken();		
		idStr=CUtil.extractEnclosed("CTRL(",baseStr,")");
		
		int action=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		final String text;
		final String fontColor;
		final int fontSize;
		final int fontFormat;
		final String backColor;
		final int printImage;
		
		// action 2 sets formatted text, action 3 an image, anything else the content alone
		if (action==2)
		{
			text=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
			fontColor = CalculaExpressaoNum(token.GetNextToken(),getVars(command));
			fontSize = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
			fontFormat = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
			backColor = CalculaExpressaoStr(token.GetNextToken(),getVars(command));
			printImage=1;
		}
		else if (action==3)
		{
		  text="";
			fontColor = "";
			fontSize=0;
			fontFormat=0;
			backColor="";
			// Action 3 leaves the text fields empty and reads only the image index.
			printImage=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));

		}
		else
		{
			text=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
			fontColor = "";
			fontSize=0;
			fontFormat=0;
			backColor="";
      printImage=1;

		}
		
		int controlID=CUtil.StringToInt(idStr);
		final BarcodeData graphControl=controlList.findGroupById(controlID);
		if (graphControl!=null)
		{
			if (action==2)
				graphControl.setText(text, CUtil.StringToInt(fontColor), fontSize, fontFormat, CUtil.parseColor(backColor));
			else if (action==3)
				graphControl.setImageIndex(printImage);
			else
				graphControl.setBackground(CUtil.parseColor(text));
		}
	}
	
	void executeControlCommand(StateSnapshot command)
	{
		CMyToken token=new CMyToken(getLabel(command), tokenDelimiter);
		String baseStr=token.GetNextToken();
		
		String idStr=CUtil.extractEnclosed("CTRL(",baseStr,")");
		
		// Coordinates go through scaleValueAt with 1 for x values and 2 for y values.
		final int x1=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),1);
		final int y1=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command))),2);	
      final int x2=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(command))), 1);
      final int y2=scaleValueAt(CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(command))), 2);	
		
		// The tokens are read in a fixed order. Each GetNextToken consumes one position, so
		// reordering these reads shifts every later argument.
		final String text=CalculaExpressaoNum(token.GetNextToken(),getVars(command));
		final int imageNumber=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		final String primaryFile=CUtil.toForwardSlashes(CalculaExpressaoStr(token.GetNextToken(),getVars(command)));
		final int animationControl=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		final String backColor = CalculaExpressaoStr(token.GetNextToken(),getVars(command));
		
		int controlID=CUtil.StringToInt(idStr);
		final BarcodeData graphControl=controlList.findGroupById(controlID);
		if (graphControl!=null)
		{
		  final StringHolder result=new StringHolder("");
		  CUtil.runOnUiThread(true,uiHandler,new Refreshable() {
	      
	      @Override
	      public void refresh() {
	        result.value=graphControl.drawImage(x1, y1, x2, y2,
	            CUtil.StringToInt(text), 
	            primaryFile, imageNumber, animationControl, CUtil.parseColor(backColor));
	        
	      }
	    });
			// An empty string from drawImage means success. Any other text is the error message
			// reported under code -14.
			if (!result.value.equals(""))
			{
				CDadosCarregados.setPrintCommand(getErrorState(command),-14,result.value,"1.601",command.index);
				return;
			}
		}
		// This also runs when no control has the id, so a missing control clears the error state
		// rather than setting one.
		CDadosCarregados.clearPrintCommand(getErrorState(command));
		
	}

	void setTargetEnabled(StateSnapshot command) {
		CMyToken token=new CMyToken(getLabel(command),tokenDelimiter);
		String baseStr=token.GetNextToken();
		String idStr=CUtil.extractEnclosed("CTRL(",baseStr,")");
		String r=token.GetNextToken();
		
		int controlId=CUtil.StringToInt(idStr);
		
		BarcodeData control=controlList.findGroupById(controlId);
    if (control!=null)
    {
      // The target token is passed unevaluated and receives "1" or "0" from the control's enabled
      // flag.
      SetTarget(r, (control.enabled ? "1" : "0"),false,false,getVars(command));
    }
  
	}

	// input types: 2 numeric, 3 date, 4 time, 5 date and time, anything else text
	void openInputScreen(final StateSnapshot command)
	{
		CMyToken token=new CMyToken(getLabel(command),tokenDelimiter);
		int inputType=CUtil.StringToInt(token.GetNextToken());
		String minLength=token.GetNextToken();
		String maxLength=token.GetNextToken();
		String decimals=token.GetNextToken();
		String destination=token.GetNextToken();
		// inputType, the length limits, decimals and destination stay raw tokens here. The length
		// limits and decimals are evaluated later, and only when not empty.
		int password=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		int upperCase=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		int setFocus=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		int xPercent=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		int yPercent=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		int allowNegative=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));

		String mask=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
		String title=CalculaExpressaoStr(token.GetNextToken(),getVars(command));
		int multiLine=CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(command)));
		
		Intent intent;
		String currentText="";
		if (CUtil.left(destination,4).equalsIgnoreCase("CTRL"))
		{
			// This takes length-6 characters, the digits between "CTRL(" and ")". For "CTRL(12)"
			// that is 8-6=2.
			int controlId=CUtil.StringToInt(CUtil.mid(destination,5,destination.length()-6));
			
			FormControl control=findControlById(controlId);
			// Only a control with alignment 2 is cast to TextControl. Any other control leaves
			// currentText empty and the screen still opens.
			if (control!=null && control.alignment==2)
			{
				TextControl textControl=(TextControl)control;
				currentText=textControl.getText();
				if (textControl.readOnly)
					return;
			}
		}
		else if (CUtil.left(destination,3).equalsIgnoreCase("VAR"))
		{
			// The count is length-5 for the shorter "VAR(" prefix, so "VAR(7)" gives 6-5=1.
			// Indexes outside 0..999 give empty text instead of an array error.
			int varNumber=CUtil.StringToInt(CUtil.mid(destination,4,destination.length()-5));
			
			if (varNumber<0 || varNumber>=1000)
				currentText="";
			else
				currentText=getVars(command).variaveisProject[varNumber];
		}
		else if (CUtil.left(destination,4).equalsIgnoreCase("LVAR"))
		{
			// Local and temporary variables allow only indexes 0..99. Anything else starts the
			// screen with empty text.
			int varNumber=CUtil.StringToInt(CUtil.mid(destination,5,destination.length()-6));
			
			if (varNumber<0 || varNumber>=100)
				currentText="";
			else
				currentText=fieldValues[varNumber];
		}
		else if (CUtil.left(destination,4).equalsIgnoreCase("TVAR"))
		{
			int varNumber=CUtil.StringToInt(CUtil.mid(destination,5,destination.length()-6));
			
			if (varNumber<0 || varNumber>=100)
				currentText="";
			else
				currentText=command.vars.m_variaveis[varNumber];
		}
		switch(inputType)
		{
			case 2:
				intent=new Intent(this,CTeclNum.class);
				break;

			case 3:
			case 4:
			case 5:
				intent=new Intent(this,CTeclDateTime.class);
				break;

			default:
				intent=new Intent(this,CTeclAlNum.class);
				break;
		}
		intent.putExtra("m_kbTranslationOk",CalculaExpressaoStr(CDadosCarregados.okText,getVars(command)));
		intent.putExtra("m_kbTranslationCancel",CalculaExpressaoStr(CDadosCarregados.cancelText,getVars(command)));
		intent.putExtra("m_kbTranslationSpace",CalculaExpressaoStr(CDadosCarregados.spaceText,getVars(command)));
		intent.putExtra("m_kbTranslationCapsLock",CalculaExpressaoStr(CDadosCarregados.capsLockText,getVars(command)));
		intent.putExtra("m_kbTranslationShift",CalculaExpressaoStr(CDadosCarregados.shiftText,getVars(command)));
		intent.putExtra("m_kbTranslationClear",CalculaExpressaoStr(CDadosCarregados.clearText,getVars(command)));
		intent.putExtra("m_kbTranslationEnter",CalculaExpressaoStr(CDadosCarregados.enterText,getVars(command)));
		
		intent.putExtra("m_title",title);
		intent.putExtra("m_type",inputType);
		intent.putExtra("subProjectPrefix", getSubProjectPrefix(command));
		// resultDone, tempVars and currentResult must be set before startActivityForResult, so the
		// result handler finds the variables and error state of this command. They are volatile so
		// the waiting loop sees the handler's change.
		resultDone=false;
		tempVars=getVars(command);
		currentResult=getErrorState(command);

		
		if (inputType==2)
		{
			intent.putExtra("m_password",password==1);
			// With no decimals token the number may hold up to 6 decimals. A value of 0 means an
			// integer, and any other value is the decimal limit.
			if (decimals.equals(""))
			{
				intent.putExtra("m_inteiro", false);
				intent.putExtra("m_maxDecimais", 6);
			}
			else
			{
				int m=CUtil.StringToInt(CalculaExpressaoNum(decimals,getVars(command)));
				intent.putExtra("m_inteiro", m==0);
				intent.putExtra("m_maxDecimais", m);
			}	
			intent.putExtra("m_valor",currentText);
			// The percentages become ratios, so 50 gives 0.5.
			intent.putExtra("m_xRatio", xPercent/100.0);
			intent.putExtra("m_yRatio", yPercent/100.0);
			intent.putExtra("m_allowNegative", allowNegative==1);
			if (!minLength.equals(""))
				intent.putExtra("m_minVal", CalculaExpressaoNum(minLength,getVars(command)));
			else
				intent.putExtra("m_minVal", "");

			if (!maxLength.equals(""))
				intent.putExtra("m_maxVal", CalculaExpressaoNum(maxLength,getVars(command)));
			else
				intent.putExtra("m_maxVal", "");				
			intent.putExtra("destination", destination);
			intent.putExtra("setFocus", setFocus);
			intent.putExtra("actionID", command.index);
			 // Request codes 5, 6 and 7 tell the result handler which screen answered: text,
			 // numeric, or date/time.
			 startActivityForResult(intent, 6);
		}
		else if (inputType==3 || inputType==5 || 
			inputType==4)
		{
			intent.putExtra("m_xRatio", xPercent/100.0);
			intent.putExtra("m_yRatio", yPercent/100.0);
			intent.putExtra("m_useDate", inputType==3 || inputType==5);
			intent.putExtra("m_useTime", inputType==4|| inputType==5);
			if (inputType==3)
				intent.putExtra("m_dateVal",CUtil.parseDate(currentText,mask));
			else if (inputType==4)
				intent.putExtra("m_timeVal",CUtil.parseTime(currentText,mask));
			else
			{
				// For a combined date and time, the first 8 characters of the parsed value go in
				// as the date and the 6 from offset 8 as the time.
				intent.putExtra("m_dateVal", CUtil.left(CUtil.parseDateTime(currentText,mask),8));
				intent.putExtra("m_timeVal", CUtil.mid(CUtil.parseDateTime(currentText,mask),8,6));
			}
			intent.putExtra("m_mask", mask);
			intent.putExtra("destination", destination);
			intent.putExtra("setFocus", setFocus);
			intent.putExtra("actionID", command.index);
 	    	startActivityForResult(intent, 7);
		}
		else
		{
			
			intent.putExtra("m_password",password==1);
			intent.putExtra("m_multiLine",multiLine==1);
			// With no length token the text limit is 10000 characters.
			if (maxLength.equals(""))
				intent.putExtra("m_maxCar", 10000);
			else
				intent.putExtra("m_maxCar", CUtil.StringToInt(CalculaExpressaoNum(maxLength,getVars(command))));
			intent.putExtra("m_texto", currentText);
			// upperCase 1 sets caps, 3 sets shift, and 4 sets both.
			intent.putExtra("m_checkCaps", upperCase==1 || upperCase==4);
			intent.putExtra("m_checkShift", upperCase==3 || upperCase==4);
			intent.putExtra("m_xRatio", xPercent/100.0);
			intent.putExtra("m_yRatio", yPercent/100.0);
			intent.putExtra("destination", destination);
			intent.putExtra("setFocus", setFocus);
			intent.putExtra("actionID", command.index);
			 startActivityForResult(intent, 5);
		}
		// block until the keyboard activity reports its result
		while (!resultDone)
		{
			
			synchronized(resultLock)
			{	    
	    	try {
	    		resultLock.wait(1000L);
	    	}
	    	catch (InterruptedException ex)
	    	{}
			}
		}
		// These are cleared only after a result arrives. A read-only control returns earlier
		// without touching them or starting any screen.
		tempVars=null;
		currentResult=null;
	}

	boolean captureFlag;

	boolean flagV;
	
	/**
	 * The field holds tokens split by tokenDelimiter: four skipped, then action, data, mime type,
	 * extras, launch mode (3 broadcast, 1 wait for result, else start), result target and result
	 * extras.
	 */
	void launchIntent (final StateSnapshot b) 
	{
		CMyToken mt=new CMyToken (getLabel(b), tokenDelimiter);
		mt.GetNextToken();
		mt.GetNextToken();
		mt.GetNextToken();
		mt.GetNextToken();
		final String action=CalculaExpressaoStr(mt.GetNextToken(), getVars(b));
		final Intent intent=new Intent(action);
		final String dataText=CalculaExpressaoStr(mt.GetNextToken(), getVars(b));
		final String mimeType=CalculaExpressaoStr(mt.GetNextToken(), getVars(b));
		String s, s2;
		Uri uri;
		if(dataText.length()>0)
		{
			// An existing local path becomes a file Uri. Any other text is parsed as a Uri string.
			File file=new File(CUtil.toForwardSlashes(dataText)); 
			if(file.exists()) { // then it is a file; must construct a Uri!
				uri=Uri.fromFile(file); 
				if(mimeType.length()==0)
				{
					// The mime type is guessed from the extension only when none was given. It is
					// looked up as written, then lowercased. If nothing is found, only the data is
					// set.
					s2=CUtil.getField(dataText, 1, '.');
					if(!s2.equals(""))
					{
						s=MimeTypeMap.getSingleton().getMimeTypeFromExtension(s2);
						if(s==null) {
							s=MimeTypeMap.getSingleton().getMimeTypeFromExtension(s2.toLowerCase());
							if(s==null) s="";
						}
					}
					else s=mimeType;
				}
				else s=mimeType;
			}
			else {
				uri=Uri.parse(dataText);
				s=mimeType;
			}
			// setType alone would clear the data, so both are set together
			if(s.length() > 0)
				intent.setDataAndType(uri, s);
			else
				intent.setData(uri);
		}
		else
		{
			if(mimeType.length() > 0)
				intent.setType(mimeType);
		}
		String name, value;
		s=mt.GetNextToken();
		final String extrasSpec=s;
		// Each extra is a name, a type code and a value, split by cellDelimiter. Unknown type
		// codes are skipped.
		for(CMyToken mt2=new CMyToken(s, argSeparator); mt2.HasTokens(); )
		{
			CMyToken mt3=new CMyToken(mt2.GetNextToken(), cellDelimiter);
			name=CalculaExpressaoStr(mt3.GetNextToken(), getVars(b));
			switch (CUtil.StringToInt(CalculaExpressaoNum(mt3.GetNextToken(), getVars(b))))
			{
			case 1: // int
				intent.putExtra(name, CUtil.StringToInt(CalculaExpressaoNum(mt3.GetNextToken(), getVars(b)))); 
				break;
			case 2: // long
				intent.putExtra(name, CUtil.StringToLong(CalculaExpressaoNum(mt3.GetNextToken(), getVars(b)))); 
				break;
			case 3: // short
				// The value is cut to 16 bits without a range check, so 70000 arrives as 4464
				// (70000 - 65536) and 40000 arrives as -25536.
				intent.putExtra(name, (short)CUtil.StringToInt(CalculaExpressaoNum(mt3.GetNextToken(), getVars(b)))); 
				break;
			case 4: // boolean
				intent.putExtra(name, (CUtil.StringToInt(CalculaExpressaoNum(mt3.GetNextToken(), getVars(b)))!=0)); 
				break;
			case 5: // float
				intent.putExtra(name, (float)CUtil.StringToDouble(CalculaExpressaoNum(mt3.GetNextToken(), getVars(b)))); 
				break;
			case 6: // double
				intent.putExtra(name, CUtil.StringToDouble(CalculaExpressaoNum(mt3.GetNextToken(), getVars(b)))); 
				break;
			case 100: // string as uri
				value=CalculaExpressaoStr(mt3.GetNextToken(), getVars(b));
				File file=new File(CUtil.toForwardSlashes(value));
				if(file.exists())
					intent.putExtra(name, Uri.fromFile(file)); 
				else
					intent.putExtra(name, Uri.parse(value)); 
				break;
			case 101: // string
				intent.putExtra(name, CalculaExpressaoStr(mt3.GetNextToken(), getVars(b))); 
				break;
			case 102: // charsequence
				intent.putExtra(name, (CharSequence)CalculaExpressaoStr(mt3.GetNextToken(), getVars(b))); 
				break;
			case 103: // char
				// The appended '\0' lets an empty result give '\0' instead of throwing. "abc"
				// sends 'a'.
				intent.putExtra(name, (CalculaExpressaoStr(mt3.GetNextToken(), getVars(b))+'\0').charAt(0)); 
				break;
			case 104: // byte
				intent.putExtra(name, CUtil.charToByte((CalculaExpressaoStr(mt3.GetNextToken(), getVars(b))+'\0').charAt(0))); 
				break;
			}
		}
		final int launchMode=CUtil.StringToInt(CalculaExpressaoNum(mt.GetNextToken(), getVars(b)));
		// Both shared flags are reset before launching. The wait loop below ends only when
		// stopRequested turns true again, and a null pendingIntent means no result extras are
		// read.
		CDadosCarregados.resultIntent=null;
		CDadosCarregados.resultReady=false;
		final BoolResult br=new BoolResult(false);
		CUtil.runOnUiThread(true, uiHandler, new Refreshable(){@Override public void refresh() {
			boolean worked=false;
			try{
				if(launchMode==3) // background broadcast
					sendBroadcast(intent);
				else if(launchMode==1) // needs to expect a result...
					startActivityForResult(intent, 10);
				else
					startActivity(intent);
			}
			catch(Exception e){
				// with only an action given, try it as the package name of an app to launch
				if(dataText.equals("")&&mimeType.equals("") && extrasSpec.equals(""))
				{
					try{
						// This is null when no launchable package has that name. Then worked stays
						// false and the original exception is reported.
						Intent i=getPackageManager().getLaunchIntentForPackage(action);
						if(i!=null){
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							if(launchMode==3) { // background broadcast
								sendBroadcast(i);
								worked=true;
							}
							else if(launchMode==1) { // needs to expect a result...
								startActivityForResult(i, 10);
								worked=true;
							}
							else {
								startActivity(i); 
								worked=true;
							}
						}
					}
					catch(Exception e2){}
				}
				// Reached only when the direct launch and any package fallback both failed.
				// br.value stays true, so no result values are written.
				if(!worked){
					CDadosCarregados.setPrintCommand(getErrorState(b), -4, e.toString(), "1.147", b.index);
					br.value=true;
					CDadosCarregados.resultReady=true; // releases the waiting loop below
				}
			} }});
		// Only mode 1 blocks this thread, polling every 250 ms until stopRequested is set. A
		// failed launch also sets it, so the loop ends in that case as well.
		if(launchMode==1) {
			while(!CDadosCarregados.resultReady)
				CUtil.sleepMillis(250);
			if(!br.value) {
				// The first result token receives the current sequenceCounter value. The next
				// token lists the extras to read back, in the same name/type/target cell layout as
				// the outgoing extras.
				SetTarget(mt.GetNextToken(), CUtil.IntToString(CDadosCarregados.sequenceCounter.get()), true, false, getVars(b));
				name=mt.GetNextToken();
				if(CDadosCarregados.resultIntent!=null){
					for(CMyToken mt2=new CMyToken(name, argSeparator); mt2.HasTokens(); )
					{
						CMyToken mt3=new CMyToken(mt2.GetNextToken(), cellDelimiter);
						name=CalculaExpressaoStr(mt3.GetNextToken(), getVars(b));
						switch (CUtil.StringToInt(CalculaExpressaoNum(mt3.GetNextToken(), getVars(b))))
						{
						case 1: // int
							SetTarget(mt3.GetNextToken(), CUtil.IntToString(CDadosCarregados.resultIntent.getIntExtra(name, 0)), true, false, getVars(b));
							break;
						case 2: // long
							SetTarget(mt3.GetNextToken(), CUtil.LongToString(CDadosCarregados.resultIntent.getLongExtra(name, 0)), true, false, getVars(b));
							break;
						case 3: // short
							SetTarget(mt3.GetNextToken(), CUtil.IntToString(CDadosCarregados.resultIntent.getShortExtra(name, (short)0)), true, false, getVars(b));
							break;
						case 4: // boolean
							SetTarget(mt3.GetNextToken(), 
									CUtil.IntToString(CDadosCarregados.resultIntent.getBooleanExtra(name, false)?1:0), 
									true, false, getVars(b));
							break;
						case 5: // float
							SetTarget(mt3.GetNextToken(), CUtil.DoubleToString(CDadosCarregados.resultIntent.getFloatExtra(name, 0), 15, 6), true, false, getVars(b)); 
							break;
						case 6: // double
							SetTarget(mt3.GetNextToken(), CUtil.DoubleToString(CDadosCarregados.resultIntent.getDoubleExtra(name, 0), 15, 6), true, false, getVars(b)); 
							break;
						case 100: // string as uri
							s=CDadosCarregados.resultIntent.getStringExtra(name);
							if(s==null) {
								// With no string extra under this name, the names "data" and
								// "datastring" (any case) fall back to the result's data Uri text.
								// Any other miss yields "".
								if(name.equalsIgnoreCase("data")||name.equalsIgnoreCase("datastring"))
									s=CDadosCarregados.resultIntent.getDataString();
								if(s==null)s="";
							}
							SetTarget(mt3.GetNextToken(), s, true, true, getVars(b)); 
							break;
						case 101: // string
							s=CDadosCarregados.resultIntent.getStringExtra(name);
							if(s==null) {
								if(name.equalsIgnoreCase("data")||name.equalsIgnoreCase("datastring"))
									s=CDadosCarregados.resultIntent.getDataString();
								if(s==null)s="";
							}
							SetTarget(mt3.GetNextToken(), s, true, true, getVars(b)); 
							break;
						case 102: // charsequence
							s=(String)CDadosCarregados.resultIntent.getCharSequenceExtra(name);
							if(s==null)s="";
							SetTarget(mt3.GetNextToken(), s, true, true, getVars(b)); 
							break;
						case 103: // char
							SetTarget(mt3.GetNextToken(), String.valueOf(CDadosCarregados.resultIntent.getCharExtra(name, '\0')), true, true, getVars(b)); 
							break;
						case 104: // byte
							SetTarget(mt3.GetNextToken(), String.valueOf(CDadosCarregados.resultIntent.getByteExtra(name, (byte)0)), true, true, getVars(b)); 
							break;
						}
					}
				}
				// The error state is cleared only on success. A failed launch keeps the -4 error
				// set in the callback.
				CDadosCarregados.clearPrintCommand(getErrorState(b));
			}
		}
		else
			CDadosCarregados.clearPrintCommand(getErrorState(b));
	}
	
	/**
	 * Tokens are: kind (2 or 3 video, else photo), unused, video quality, max seconds, two unused,
	 * folder, file name, unused, target variable. Unused tokens are still evaluated so later ones
	 * keep their positions.
	 */
	void captureMedia (final StateSnapshot b) 
	{
		CMyToken mt=new CMyToken(getLabel(b), tokenDelimiter);
		String quality=CalculaExpressaoNum(mt.GetNextToken(), getVars(b)); // 2 or 3=video, otherwise photo
		CalculaExpressaoNum(mt.GetNextToken(), getVars(b));
		String quality2=CalculaExpressaoNum(mt.GetNextToken(), getVars(b)); // 3=low video quality, otherwise high
		final String maxSeconds=CalculaExpressaoNum(mt.GetNextToken(), getVars(b));
		CalculaExpressaoNum(mt.GetNextToken(), getVars(b));
		CalculaExpressaoNum(mt.GetNextToken(), getVars(b));
		final String finalPathParent=CUtil.toForwardSlashes(
				CalculaExpressaoStr(mt.GetNextToken(), getVars(b)));
		String s=CUtil.toForwardSlashes(CalculaExpressaoStr(mt.GetNextToken(), getVars(b)));
		CalculaExpressaoStr(mt.GetNextToken(), getVars(b));
		final String targetMedia=mt.GetNextToken();
		final String finalPath=CUtil.normalizeDirPath(finalPathParent, false)+s;
		File file=new File(finalPath);
		// An existing file is never overwritten. The capture is not started at all.
		if(file.exists())
			CDadosCarregados.setPrintCommand(getErrorState(b), -1, "Target file already exists!", "1.1753", b.index);
		else
		{
			// The wait loops below end when connectionCounter leaves 0, and -1 means the user
			// canceled. It must be reset before each capture.
			CDadosCarregados.connectionCounter.set(0);
			if(CUtil.StringToInt(quality)!=2 && CUtil.StringToInt(quality)!=3) // not video
			{
				if(!CUtil.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE))
					CDadosCarregados.setPrintCommand(getErrorState(b), -1, "No application found for taking photos!", "1.1583", b.index);
				else
				{
					final File tempImage=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Ktmp_imageK");
					// Removing the old temp file keeps a previous capture from being copied.
					tempImage.delete();
					// The barcode scanner is closed during capture and reopened only if it was
					// connected before.
					final boolean wasActive=CDadosCarregados.barcodeScanner.IsConnected();
					if(wasActive)
						CDadosCarregados.barcodeScanner.Close();
					CUtil.runOnUiThread(true, uiHandler, new Refreshable(){@Override public void refresh() {
						Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImage));
						startActivityForResult(intent, 8); } });
					while(CDadosCarregados.connectionCounter.get()==0)
						CUtil.sleepMillis(250);
					if(wasActive)
						CDadosCarregados.barcodeScanner.Open(this);
					if(CDadosCarregados.connectionCounter.get()==-1)
						CDadosCarregados.setPrintCommand(getErrorState(b), -1, "User canceled photo!", "1.728", b.index);
					else
					{
						try
						{
							FileInputStream fis=new FileInputStream(tempImage);
							FileOutputStream fos=new FileOutputStream(file);
							byte[] buffer=new byte[1024];
							int length;
							// The temp file is copied in 1 KB chunks. A read returning 0 or -1
							// ends the copy.
							while((length=fis.read(buffer))>0)
								fos.write(buffer, 0, length);
							fis.close();
							fos.close();
							tempImage.delete();
						}
						catch (Exception e) 
						{
							CDadosCarregados.setPrintCommand(getErrorState(b), -1, "Error copying image to final destination!\r\n"+e.getMessage(), "1.1750", b.index);
							// Returning here leaves the error set and the target variable
							// unchanged.
							return;
						}
						SetTarget(targetMedia, finalPath, true, true, getVars(b));
						CDadosCarregados.clearPrintCommand(getErrorState(b));
					}
				}
			}
			else // videos
			{
				if(!CUtil.isIntentAvailable(this, MediaStore.ACTION_VIDEO_CAPTURE))
					CDadosCarregados.setPrintCommand(getErrorState(b), -1, "No application found for taking videos!", "1.1751", b.index);
				else
				{
					final File tempVideo=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Ktmp_videoK");
					tempVideo.delete();
					final boolean wasActive=CDadosCarregados.barcodeScanner.IsConnected();
					if(wasActive)
						CDadosCarregados.barcodeScanner.Close();
					CUtil.runOnUiThread(true, uiHandler, new Refreshable(){@Override public void refresh() {
						Intent intent=new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
						// Quality code 3 asks for low quality (0), and anything else asks for high
						// (1).
						if(CUtil.StringToInt(quality2)==3)
							intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
						else
							intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
						// The limit is in seconds.
						intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, CUtil.StringToInt(maxSeconds));
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempVideo));
						startActivityForResult(intent, 8); }});
					while(CDadosCarregados.connectionCounter.get()==0)
						CUtil.sleepMillis(250);
					if(wasActive)
						CDadosCarregados.barcodeScanner.Open(this);
					if(CDadosCarregados.connectionCounter.get()==-1)
						CDadosCarregados.setPrintCommand(getErrorState(b), -1, "User canceled video!", "1.729", b.index);
					else
					{
						try
						{
							FileInputStream fis=new FileInputStream(tempVideo);
							FileOutputStream fos=new FileOutputStream(file);
							byte[] buffer=new byte[1024];
							int length;
							while((length=fis.read(buffer))>0)
								fos.write(buffer, 0, length);
							fis.close();
							fos.close();
						}
						catch (Exception e) 
						{
							CDadosCarregados.setPrintCommand(getErrorState(b), -1, "Error copying video to final destination!\r\n"+e.getMessage(), "1.1752", b.index);
							return;
						}
						SetTarget(targetMedia, finalPath, true, true, getVars(b));
						CDadosCarregados.clearPrintCommand(getErrorState(b));
					}
				}
			}
		}
	}

  int calcInstruction;
  String controlClickRecord;

  int executingQueue;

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
  boolean flagX;
  boolean flagY;
  boolean flagZ;

  /**
   * Parameters are read from the state's field text, split on tokenDelimiter, in a fixed order:
   * text, symbology, module, height, left, top, ratio, control id, path, file type, default width,
   * default height, result variable. Adding or reordering a token shifts every later one. The
   * control id and result tokens are used raw, not evaluated.
   */
  void drawBarcode(final StateSnapshot state)
	{
	CMyToken token = new CMyToken(getLabel(state), tokenDelimiter);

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
	path = CUtil.toForwardSlashes(path);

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
	  int controlIndex = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", controlId, ")"));
	  data = controlList.findGroupById(controlIndex);

	  if (data == null)
		{
		CDadosCarregados.setPrintCommand(getErrorState(state), -416, "Draw not found!", "1.1099", state.index);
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
	  Code39Encoder encoder = new Code39Encoder();
	  encoder.layoutBarcode(text, module, ratio, data, bitmap, 0, left, top, defaultWidth, defaultHeight, -1, height);

	  retval = encoder.getWidth();

	  // draw() runs only when there is a target: either a control canvas or a file path to save
	  // to.
	  if ((data != null) || (!path.equals("")))
		encoder.draw();
      }
    else if (symbology == 3)
      {
	  Code93Encoder encoder = new Code93Encoder();
	  encoder.layoutBarcode(text, module, ratio, data, bitmap, 0, left, top, defaultWidth, defaultHeight, -1, 3.0);

	  retval = encoder.getWidth();

	  if ((data != null) || (!path.equals("")))
		encoder.draw();
      }
    else if (symbology == 4)
      {
	  InterleavedBarcodeRenderer encoder = new InterleavedBarcodeRenderer();
	  encoder.layoutBarcode(text, module, ratio, data, bitmap, 0, left, top, defaultWidth, defaultHeight, -1, height);

	  retval = encoder.getWidth();

	  if ((data != null) || (!path.equals("")))
		encoder.draw();
      }
    else if (symbology == 5)
      {
      CodabarBarRenderer encoder = new CodabarBarRenderer();
      encoder.layoutBarcode(text, module, ratio, data, bitmap, 0, left, top, defaultWidth, defaultHeight, -1, height);

      retval = encoder.getWidth();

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
	  encoder.configure(text, module, ratio, 0, data, bitmap, 0, left, top, defaultWidth, defaultHeight, -1, height);

	  retval = encoder.getWidth();

	  if ((data != null) || (!path.equals("")))
		encoder.drawBarcode();
      }
    else
      {
      // Every symbology code not matched above, including 0 and 1, falls through to Code128.
      Code128Renderer encoder = new Code128Renderer();
      encoder.layoutBarcode(text, module, ratio, data, bitmap, 0, left, top, defaultWidth, defaultHeight, false, (char)29);

      retval = encoder.getWidth();

      if ((data != null) || (!path.equals("")))
        encoder.draw();
      }

    // The result variable is set before saving, so it holds retval even when the save below fails.
    SetTarget(result, CUtil.IntToString(retval), true, false, getVars(state));

    if ((!path.equals("")) && (bitmap.bitmap != null))
	  {
	  try
	    {
		CUtil.saveBmp(bitmap.bitmap, path, true, false);
      	}
	  catch (Exception e)
        {
        CDadosCarregados.setPrintCommand(getErrorState(state), -15, "Error saving image to file!\r\n" + e.getMessage(), "1.1100", state.index);
  	    return;
        }
      catch (OutOfMemoryError e)
		{
		CDadosCarregados.setPrintCommand(getErrorState(state), -15, "Error saving image to file!\r\n" + e.getMessage(), "1.1826", state.index);
	    return;
		}
	  }

	if (data != null)
	  {
	  final BarcodeData finalData = data;

	  // The control's canvas was drawn off the UI thread, so the invalidate is posted to uiHandler
	  // to make the change visible.
	  CUtil.runOnUiThread(true, uiHandler, new Refreshable()
		{
		@Override
		public void refresh()
		  {
		  finalData.view.invalidate();
		  }
		});
	  }

	// Reached only when nothing above returned early.
	CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

  /**
   * The read routine is chosen by the value of CDadosCarregados.scannerKind. Any value not listed
   * launches a scan activity and blocks until it reports back.
   */
  void dispatchScan(final StateSnapshot state)
    {
    if (CDadosCarregados.scannerKind == 1)
      readEmdkValues(state);
    else if (CDadosCarregados.scannerKind == 2)
      readPeripheralValues(state);
    else if (CDadosCarregados.scannerKind == 4)
      readChannelBarcode(state);
    else if (CDadosCarregados.scannerKind == 6)
      readNetworkText(state);
    else if (CDadosCarregados.scannerKind == 7)
      readDatalogicValues(state);
    else if (CDadosCarregados.scannerKind == 8)
      readBarcodeWithTimeout(state);
    else if (CDadosCarregados.scannerKind == 10)
      readSerialText(state);
    else if (CDadosCarregados.scannerKind == 11)
      readScanner(state);
    else if (CDadosCarregados.scannerKind == 12)
      readScannerText(state);
    else if (CDadosCarregados.scannerKind == 14)
      rejectSerialScan(state);
    else if (CDadosCarregados.scannerKind == 15)
      readTcpText(state);
    else if (CDadosCarregados.scannerKind == 16)
      runReadAndCount(state);
    else
	{
	CMyToken token = new CMyToken(getLabel(state), tokenDelimiter);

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
	CDadosCarregados.dialogResult = 0;
	final BoolResult result = new BoolResult(false);

		CUtil.runOnUiThread(true, uiHandler, new Refreshable()
		  {
		  @Override
		  public void refresh()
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
			  CDadosCarregados.setPrintCommand(getErrorState(state), -915, "Error starting intent!\r\n" + e.toString(), "1.1828", state.index);
			  // Marks that the launch error has already been reported, so the code after the wait
			  // adds no second report.
			  result.value = true;
			  CDadosCarregados.dialogResult = -1;
              }
	        }
        });

	// wait until the scan activity has delivered its result
	while (CDadosCarregados.dialogResult == 0)
      {
      CUtil.sleepMillis(250);
      }

	if (!result.value)
	  {
	  // With no launch failure, -1 can only mean the scan was cancelled.
	  if (CDadosCarregados.dialogResult == -1)
        {
        CDadosCarregados.setPrintCommand(getErrorState(state), -1, "User canceled!", "1.1829", state.index);
        }
	  else
		{
		String barcodeType = "";

		// statusMessage holds the scanned format name, which is mapped to a numeric type code. A
		// format not listed leaves the type empty.
		if (CDadosCarregados.dialogInput.equalsIgnoreCase(BarcodeFormat.AZTEC.toString())) barcodeType = "74";
		else if (CDadosCarregados.dialogInput.equalsIgnoreCase(BarcodeFormat.CODABAR.toString())) barcodeType = "19";
		else if (CDadosCarregados.dialogInput.equalsIgnoreCase(BarcodeFormat.CODE_128.toString()))
			{
			barcodeType = "23";
			// The three-character "]C1" prefix is removed so only the data is stored. The type is
			// 23 with or without it.
			if (CDadosCarregados.dialogText.startsWith("]C1"))
				{
				CDadosCarregados.dialogText = CUtil.mid(CDadosCarregados.dialogText, 3, CDadosCarregados.dialogText.length() - 3);
				barcodeType = "23";
				}
			}
		else if (CDadosCarregados.dialogInput.equalsIgnoreCase(BarcodeFormat.CODE_39.toString())) barcodeType = "13";
		else if (CDadosCarregados.dialogInput.equalsIgnoreCase(BarcodeFormat.CODE_93.toString())) barcodeType = "25";
		else if (CDadosCarregados.dialogInput.equalsIgnoreCase(BarcodeFormat.DATA_MATRIX.toString())) barcodeType = "40";
		else if (CDadosCarregados.dialogInput.equalsIgnoreCase(BarcodeFormat.EAN_13.toString())) barcodeType = "1";
		else if (CDadosCarregados.dialogInput.equalsIgnoreCase(BarcodeFormat.EAN_8.toString())) barcodeType = "2";
		else if (CDadosCarregados.dialogInput.equalsIgnoreCase(BarcodeFormat.ITF.toString())) barcodeType = "15";
		else if (CDadosCarregados.dialogInput.equalsIgnoreCase(BarcodeFormat.MAXICODE.toString())) barcodeType = "42";
		else if (CDadosCarregados.dialogInput.equalsIgnoreCase(BarcodeFormat.PDF_417.toString())) barcodeType = "33";
		else if (CDadosCarregados.dialogInput.equalsIgnoreCase(BarcodeFormat.QR_CODE.toString())) barcodeType = "41";
		else if (CDadosCarregados.dialogInput.equalsIgnoreCase(BarcodeFormat.RSS_14.toString())) barcodeType = "37";
		else if (CDadosCarregados.dialogInput.equalsIgnoreCase(BarcodeFormat.RSS_EXPANDED.toString())) barcodeType = "39";
		else if (CDadosCarregados.dialogInput.equalsIgnoreCase(BarcodeFormat.UPC_A.toString())) barcodeType = "3";
		else if (CDadosCarregados.dialogInput.equalsIgnoreCase(BarcodeFormat.UPC_E.toString())) barcodeType = "4";
		else if (CDadosCarregados.dialogInput.equalsIgnoreCase(BarcodeFormat.UPC_EAN_EXTENSION.toString())) barcodeType = "11";

		// The scanned text is stored first, then the type.
		SetTarget(text, CDadosCarregados.dialogText, true, true, getVars(state));
		SetTarget(type, barcodeType, true, false, getVars(state));

		CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
	  }
	}
	}

  /**
   * The scanner helper package must be installed before opening. The opened settings are kept in
   * the shared static deviceSettings, which every later scanner call checks.
   */
  void connectAdlinkScanner(final StateSnapshot state)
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
		  CDadosCarregados.setPrintCommand(getErrorState(state), -910, "Error connecting to scanner!\r\ncom.adlink.IMXUtil not found.", "1.1926", state.index);
		  return;
		  }

      CDadosCarregados.deviceSettings = new DeviceSettings();
	    CDadosCarregados.deviceSettings.open(this);
	    CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
	  catch (Exception e)
		{
		CDadosCarregados.setPrintCommand(getErrorState(state), -910, "Error connecting to scanner!\r\n" + e.getMessage(), "1.1927", state.index);
        }
  	}

	/**
	 * deviceSettings is cleared even when close throws, so a later connect starts from scratch and
	 * later calls report "Not connected!".
	 */
	static void disconnectAdlinkScanner(final StateSnapshot state)
	  {
	  if (CDadosCarregados.deviceSettings == null)
		{
		CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Not connected!", "1.1928", state.index);
        return;
		}

	  try
		{
		CDadosCarregados.deviceSettings.close();
		CDadosCarregados.deviceSettings = null;
		}
	  catch (Exception e)
		{
		CDadosCarregados.deviceSettings = null;
		CDadosCarregados.setPrintCommand(getErrorState(state), -911, "Error disconnecting from scanner!\r\n" + e.getMessage(), "1.1929", state.index);
        return;
		}

	  CDadosCarregados.clearPrintCommand(getErrorState(state));
	  }

	void enableAdlinkScanner(final StateSnapshot state)
	  {
	  if (CDadosCarregados.deviceSettings == null)
		{
		CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Not connected!", "1.1930", state.index);
        return;
		}

	  // The first two tokens are stored as given, not evaluated, before the scanner is enabled.
	  CMyToken token = new CMyToken(getLabel(state), tokenDelimiter);

		CDadosCarregados.serverHost = token.GetNextToken();
		CDadosCarregados.serverPath = token.GetNextToken();

	  try
        {
	    CDadosCarregados.deviceSettings.enable(this);
		}
	  catch (Exception e)
		{
		CDadosCarregados.setPrintCommand(getErrorState(state), -905, "Error enabling scanner!\r\n" + e.getMessage(), "1.1931", state.index);
        return;
        }

	  CDadosCarregados.clearPrintCommand(getErrorState(state));
	  }

	void disableAdlinkScanner(final StateSnapshot state)
	  {
	  if (CDadosCarregados.deviceSettings == null)
		{
		CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Not connected!", "1.1932", state.index);
        return;
		}

	  try
        {
	    CDadosCarregados.deviceSettings.disable(this);
		}
	  catch (Exception e)
		{
		CDadosCarregados.setPrintCommand(getErrorState(state), -905, "Error disabling scanner!\r\n" + e.getMessage(), "1.1933", state.index);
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
	  CMyToken token = new CMyToken(getLabel(state), tokenDelimiter);

	  String tk = token.GetNextToken();
	  final String text = tk;

	  tk = token.GetNextToken();
	  String type = tk;

	  tk = token.GetNextToken();
	  int timeout = CUtil.StringToInt(CalculaExpressaoNum(tk, getVars(state)));

	  tk = token.GetNextToken();
	  // Continuous reading is on only when the value is exactly 1.
	  boolean isContinuousRead = CUtil.StringToInt(CalculaExpressaoNum(tk, getVars(state))) == 1;

	  if (CDadosCarregados.deviceSettings == null)
		{
		CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Not connected!", "1.1934", state.index);
		return;
		}

	  StringHolder rdata = new StringHolder("");
	  IntHolder symIndex = new IntHolder(0);
	  int err = CDadosCarregados.deviceSettings.scan(timeout, isContinuousRead, rdata, symIndex, this);
	  // A non-zero result is reported with that same code and the scanner's own message, and no
	  // variable is set.
	  if (err != 0)
	    {
	    CDadosCarregados.setPrintCommand(getErrorState(state), err, CDadosCarregados.deviceSettings.errorMessage, "1.1935", state.index);
	    return;
	    }

	  // The scanned data is stored first, then the symbology index as text.
	  SetTarget(text, rdata.value, true, true, getVars(state));
	  SetTarget(type, CUtil.IntToString(symIndex.value), true, false, getVars(state));

	  CDadosCarregados.clearPrintCommand(getErrorState(state));
	  }

	void sendScanBuffer(final StateSnapshot state)
      {
      CMyToken token = new CMyToken(getLabel(state), tokenDelimiter);

      // The first parameter is skipped; the second is a \r-separated list of symbology numbers.
      token.GetNextToken();

      String tk = token.GetNextToken();
      String symbolies = CalculaExpressaoStr(tk, getVars(state));

      if (CDadosCarregados.deviceSettings == null)
        {
        CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Not connected!", "1.1936", state.index);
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
      int err = CDadosCarregados.deviceSettings.setSymbologies(values, qt, this);

	  if (err != 0)
	    {
	    CDadosCarregados.setPrintCommand(getErrorState(state), err, CDadosCarregados.deviceSettings.errorMessage, "1.1937", state.index);
	    return;
	    }

      CDadosCarregados.clearPrintCommand(getErrorState(state));
      }

	/*
	 * Script-driven form activity. Each scanner command below either records a failure with
	 * setPrintCommand or clears the error state with clearPrintCommand on success. The connected
	 * scanner kind is kept in CDadosCarregados.scannerKind and is shared by all forms.
	 */
	StateSnapshot[] commands;
	int[] commandLines;
	int[] jumpTargets;
	volatile int runState;
	int currentLine;
	boolean running;
	StateSnapshot formState;
	CMyFormDlg dialog;
	int commandCount;
	public final ExpressionEvaluator formHelper = null;
	ReentrantLock executionLock;
	Runnable refreshAction;
	boolean[] controlFlags;
	boolean destroyed;
	FormControl[] controls;
	boolean receiverRegistered;
	BroadcastReceiver broadcastReceiver;
	private final BroadcastReceiver localReceiver = null;
	boolean showTitle;
	boolean showMenu;
	boolean keepScreenOn;
	boolean allowBack;
	boolean allowRotation;
	boolean soundEnabled;
	boolean vibrationEnabled;
	boolean autoSubmit;
	boolean readOnly;
	boolean modified;
	boolean loaded;
	boolean firstShow;
	boolean canceled;
	boolean dragging;

	// Reads all stored barcodes into the first target and their count into the second.
	void readAllCodes(StateSnapshot command)
	{
		CMyToken btok = new CMyToken(getLabel(command), tokenDelimiter);
		String optTargetStr = btok.GetNextToken();
		String optTargetNum = btok.GetNextToken();
		String optIdSeparator = CalculaExpressaoStr(btok.GetNextToken(), getVars(command));
		optIdSeparator = CUtil.unescapeControlChars(optIdSeparator); // unescape any control characters
		// An empty separator falls back to a carriage return, so the joined list is never glued
		// together.
		if (optIdSeparator.equals("")) optIdSeparator = "\r";

		if (CDadosCarregados.deviceSettings == null)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected!", "1.1938", command.index);
		}
		else
		{
			IntArrayHolder scanBuff = new IntArrayHolder(null);
			IntHolder count = new IntHolder(0);
			String barcodesStr;
			int err = CDadosCarregados.deviceSettings.readBarcodes(scanBuff, count, this);

			// A nonzero result from readBarcodes is reported as it is, and neither target is
			// written.
			if (err != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(command), err, CDadosCarregados.deviceSettings.errorMessage, "1.1939", command.index);
			}
			else
			{
				barcodesStr = "";
				int numBar = 0;
				// Get barcodes
				for (int i = 0; i < count.value; i++)
				{
					// Zero entries are dropped, so the count target holds the number of codes
					// written, not count.value. For example, codes 12, 0, 34 with count 3 give
					// "12\r34" and a count of 2.
					if (scanBuff.values[i] == 0) continue; // skip empty entries
					if (numBar > 0) barcodesStr += optIdSeparator;
					barcodesStr += CUtil.IntToString(scanBuff.values[i]);
					numBar++;
				}
				SetTarget(optTargetStr, barcodesStr, true, true, getVars(command));
				SetTarget(optTargetNum, CUtil.IntToString(numBar), true, false, getVars(command));
				CDadosCarregados.clearPrintCommand(getErrorState(command));
			}
		}
	}

	// Connect to the Star Micronics scanner.
	void connectStarScanner(StateSnapshot command)
	{
		// Connect
		try
		{
			// The driver is stored before the calls below, so the catch blocks must reset it to
			// null. Otherwise a half-opened driver would pass the "not connected" checks.
			CDadosCarregados.starScanner = new com.StarMicronics.jasura.b();

			CDadosCarregados.starScanner.a();

			// An existing listener is reused across reconnects rather than replaced.
			if (CDadosCarregados.starScanListener == null) CDadosCarregados.starScanListener = new ScanListener();
			CDadosCarregados.starScanner.a(CDadosCarregados.starScanListener);

		}
		catch (Exception ex)
		{
			CDadosCarregados.starScanner = null;
			CDadosCarregados.setPrintCommand(getErrorState(command), -910, "Error connecting to scanner!\r\n" + ex.getMessage(), "1.1893", command.index);
			return;
		}
		catch (Error e)
		{
			CDadosCarregados.starScanner = null;
			CDadosCarregados.setPrintCommand(getErrorState(command), -910, "Error connecting to scanner!\r\n" + e.getMessage(), "1.1894", command.index);
			return;
		}
		CDadosCarregados.clearPrintCommand(getErrorState(command));
	}

	// Disconnect from the scanner device.
	static void disconnectStarScanner(StateSnapshot command)
	{
		// If not connected then report an error
		if (CDadosCarregados.starScanner == null)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected!", "1.1895", command.index);
			return;
		}

		// Disconnect
		try
		{
			// The driver reference is dropped even when the disconnect call throws, so later
			// commands report -912 instead of reusing it.
			CDadosCarregados.starScanner.b();
			CDadosCarregados.starScanner = null;
			CDadosCarregados.starScanListener = null;
		}
		catch (Exception ex)
		{
			CDadosCarregados.starScanner = null;
			CDadosCarregados.setPrintCommand(getErrorState(command), -911, "Error disconnecting from scanner!\r\n" + ex.getMessage(), "1.1896", command.index);
			return;
		}
		CDadosCarregados.clearPrintCommand(getErrorState(command));
	}

	// Switch the scanner to automatic barcode mode.
	void enableStarScanner(StateSnapshot command)
	{
		// If not connected then report an error
		if (CDadosCarregados.starScanner == null)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected!", "1.1897", command.index);
			return;
		}

		CMyToken token = new CMyToken(getLabel(command), tokenDelimiter);
		// These two tokens are stored before the mode switch, so they keep their new values even
		// if enabling fails.
		CDadosCarregados.serverHost = token.GetNextToken();
		CDadosCarregados.serverPath = token.GetNextToken();

		// Start scanning
		try
		{
			CDadosCarregados.starScanner.a(com.StarMicronics.jasura.b.a_2.JABARCODE_MODE_AUTO);
		}
		catch (Exception ex)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -905, "Error enabling scanner!\r\n" + ex.getMessage(), "1.1898", command.index);
			return;
		}
		CDadosCarregados.clearPrintCommand(getErrorState(command));
		return;
	}

	// Switch scanner off.
	void disableStarScanner(StateSnapshot command)
	{
		// If not connected then report an error
		if (CDadosCarregados.starScanner == null)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected!", "1.1899", command.index);
			return;
		}

		// Stop scanning
		try
		{
			CDadosCarregados.starScanner.a(com.StarMicronics.jasura.b.a_2.JABARCODE_MODE_OFF);
		}
		catch (Exception ex)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -905, "Error disabling scanner!\r\n" + ex.getMessage(), "1.1900", command.index);
			return;
		}
		CDadosCarregados.clearPrintCommand(getErrorState(command));
		return;
	}

	// Read one barcode from the scanner, waiting at most the given timeout.
	void readBarcodeWithTimeout(StateSnapshot command)
	{
		CMyToken token = new CMyToken(getLabel(command), tokenDelimiter);
		String optTargetStr = token.GetNextToken();
		String optTargetNum = token.GetNextToken();
		// A negative timeout makes Object.wait throw IllegalArgumentException once the 100 ms
		// margin is added. That lands in the -903 branch. A zero timeout still waits up to 100 ms.
		String optTimeoutMillis = CalculaExpressaoNum(token.GetNextToken(), getVars(command));
		int timeoutMillis = CUtil.StringToInt(optTimeoutMillis);
		boolean alignScreen = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(command))) == 1;
		if (alignScreen) { }

		// If not connected then report an error
		if (CDadosCarregados.starScanner == null)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected!", "1.1901", command.index);
			return;
		}

		// Config timeout
		try
		{
			CDadosCarregados.starScanner.a(timeoutMillis);
		}
		catch (Exception ex)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Error configuring timeout!\r\n" + ex.getMessage(), "1.1902", command.index);
			return;
		}

		// Read barcode
		CDadosCarregados.starScanListener.barcodeRead = false;
		// Both flags are set before the mode switch, so a read arriving right after it is already
		// expected. Every exit below clears them again, so the next read starts fresh.
		CDadosCarregados.starScanListener.waiting = true;
		try
		{
			// The current mode is captured first so that it can be restored on both the timeout
			// path and the success path.
			com.StarMicronics.jasura.b.a_2 prevMode = CDadosCarregados.starScanner.d();
			CDadosCarregados.starScanner.a(com.StarMicronics.jasura.b.a_2.JABARCODE_MODE_SCAN_ONCE);

			// Wait for the scanner to read the barcode
			synchronized (CDadosCarregados.starScanListener.lock)
			{
				// The extra 100 ms gives the device its own timeout before this wait gives up. For
				// example, 3000 gives a wait of up to 3100 ms. The wait can also end early, so
				// barcodeRead, not the wait, decides the outcome.
				CDadosCarregados.starScanListener.lock.wait(timeoutMillis + 100);
			}

			// On timeout report an error
			if (!CDadosCarregados.starScanListener.barcodeRead)
			{
				CDadosCarregados.starScanner.a(prevMode);

				CDadosCarregados.setPrintCommand(getErrorState(command), -916, "Timeout reading the barcode!", "1.1903", command.index);

				CDadosCarregados.starScanListener.barcodeRead = false;
				CDadosCarregados.starScanListener.waiting = false;
				return;
			}

			// Read barcode
			String barcode = CDadosCarregados.starScanner.c();
			if (barcode == null) barcode = "";
			CDadosCarregados.starScanListener.barcodeRead = false;
			CDadosCarregados.starScanListener.waiting = false;
			CDadosCarregados.starScanner.a(prevMode);
			SetTarget(optTargetStr, barcode, true, true, getVars(command));
			// This command has no count to report, so the second target is set to an empty string.
			SetTarget(optTargetNum, "", true, false, getVars(command));
			CDadosCarregados.clearPrintCommand(getErrorState(command));
		}
		catch (Exception ex)
		{
			CDadosCarregados.setPrintCommand(getErrorState(command), -903, "Error reading the barcode!\r\n" + ex.getMessage(), "1.1904", command.index);
			CDadosCarregados.starScanListener.barcodeRead = false;
			CDadosCarregados.starScanListener.waiting = false;
			return;
		}
	}

	// Connects to the requested device, or to the first supported scanner that answers.
	void connectDevice(StateSnapshot command)
	{
		int i;
		// Any scanner already marked active is closed first. runDisconnectStep always leaves
		// scannerKind at 0.
		if (CDadosCarregados.scannerKind > 0) runDisconnectStep(command);

		CMyToken btok = new CMyToken(getLabel(command), tokenDelimiter);
		int optMode = CUtil.StringToInt(CalculaExpressaoNum(btok.GetNextToken(), getVars(command)));
		// Any mode outside 1 to 3, including negatives, falls through to auto-detection.
		if (optMode > 3) optMode = 0;

		//  Connect to specific device
		if (optMode > 0)
		{
			DeviceConnection.ConnectionType type = DeviceConnection.ConnectionType.UNDEFINED;
			if (optMode == 1) type = DeviceConnection.ConnectionType.SERIAL;
			else if (optMode == 2) type = DeviceConnection.ConnectionType.BLUETOOTH;
			else if (optMode == 3) type = DeviceConnection.ConnectionType.SOCKET;

			// The connection fields are read in a fixed token order, so the script must supply
			// them in this order.
			String optAddress = CalculaExpressaoStr(btok.GetNextToken(), getVars(command));
			boolean optSecured = CUtil.StringToInt(CalculaExpressaoNum(btok.GetNextToken(), getVars(command))) == 1;
			String optPortOrPath = CalculaExpressaoStr(btok.GetNextToken(), getVars(command));
			i = CUtil.StringToInt(CalculaExpressaoNum(btok.GetNextToken(), getVars(command)));
			int optDataSize = CUtil.StringToInt(CalculaExpressaoNum(btok.GetNextToken(), getVars(command)));
			String optSeparator = CalculaExpressaoNum(btok.GetNextToken(), getVars(command));
			int optParity = CUtil.StringToInt(CalculaExpressaoNum(btok.GetNextToken(), getVars(command)));
			String optBaudRatePath = CalculaExpressaoNum(btok.GetNextToken(), getVars(command));

			if (connectDevice(command, optAddress, type, optPortOrPath, i, optDataSize, optSeparator, optParity, optBaudRatePath, optSecured))
			{
				// 14 marks the direct connection. runDisconnectStep, runEnableStep, runDisableStep
				// and setBarcodeTypes all dispatch on the same numbers, so a value changed here
				// must change in all of them. A failed direct connection does not update
				// scannerKind.
				CDadosCarregados.scannerKind = 14;
				return;
			}
			return;
		}

		// Try each supported scanner until one connects
		StateSnapshot connectCommand = command.copy();
		connectCommand.label = "";
		initEmdkApi(connectCommand);
		// An align of 0 after a probe is taken as a successful connection. The first success wins,
		// so the probe order decides which scanner is used when several are present.
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.scannerKind = 1;
			return;
		}
		connectPeripheral(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.scannerKind = 2;
			return;
		}
		connectChannel(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.scannerKind = 4;
			return;
		}
		connectNetworkReader(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.scannerKind = 6;
			return;
		}
		initDatalogicApi(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.scannerKind = 7;
			return;
		}
		connectStarScanner(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.scannerKind = 8;
			return;
		}
		connectSerialReader(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.scannerKind = 10;
			return;
		}
		connectAdlinkScanner(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.scannerKind = 11;
			return;
		}
		connectScanner(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.scannerKind = 12;
			return;
		}
		connectTcpReader(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.scannerKind = 15;
			return;
		}
		connectUsbReader(connectCommand);
		if (getErrorState(connectCommand).align == 0)
		{
			CDadosCarregados.scannerKind = 16;
			return;
		}
		CDadosCarregados.setPrintCommand(getErrorState(command), -910, "No supported scanner found or error connecting to scanner!", "1.1452", command.index);
	}

	// Disconnect from scanner device.
	static void runDisconnectStep(StateSnapshot command)
	{
		// Each known code closes its own scanner. Every branch resets scannerKind to 0, even when
		// that disconnect reports an error.
		if (CDadosCarregados.scannerKind == 1) { closeEmdkApi(command); CDadosCarregados.scannerKind = 0; }
		else if (CDadosCarregados.scannerKind == 2) { disconnectPeripheral(command); CDadosCarregados.scannerKind = 0; }
		else if (CDadosCarregados.scannerKind == 4) { disconnectChannel(command); CDadosCarregados.scannerKind = 0; }
		else if (CDadosCarregados.scannerKind == 6) { disconnectNetworkReader(command); CDadosCarregados.scannerKind = 0; }
		else if (CDadosCarregados.scannerKind == 7) { closeDatalogicApi(command); CDadosCarregados.scannerKind = 0; }
		else if (CDadosCarregados.scannerKind == 8) { disconnectStarScanner(command); CDadosCarregados.scannerKind = 0; }
		else if (CDadosCarregados.scannerKind == 10) { disconnectSerialReader(command); CDadosCarregados.scannerKind = 0; }
		else if (CDadosCarregados.scannerKind == 11) { disconnectAdlinkScanner(command); CDadosCarregados.scannerKind = 0; }
		else if (CDadosCarregados.scannerKind == 12) { disconnectScanner(command); CDadosCarregados.scannerKind = 0; }
		else if (CDadosCarregados.scannerKind == 14) { disconnectDirect(command); CDadosCarregados.scannerKind = 0; }
		else if (CDadosCarregados.scannerKind == 15) { disconnectTcpReader(command); CDadosCarregados.scannerKind = 0; }
		else if (CDadosCarregados.scannerKind == 16) { disconnectUsbReader(command); CDadosCarregados.scannerKind = 0; }
		else
		{
			// An unrecognised code, including 0, is reported as not connected.
			CDadosCarregados.scannerKind = 0;
			CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected!", "1.1453", command.index);
		}
	}

	// Start scanning by the active scanner.
	void runEnableStep(StateSnapshot command)
	{
		if (CDadosCarregados.scannerKind == 1) startEmdkScan(command);
		else if (CDadosCarregados.scannerKind == 2) enablePeripheral(command);
		else if (CDadosCarregados.scannerKind == 4) setChannelValues(command);
		else if (CDadosCarregados.scannerKind == 6) configureNetworkReader(command);
		else if (CDadosCarregados.scannerKind == 7) startDatalogicScan(command);
		else if (CDadosCarregados.scannerKind == 8) enableStarScanner(command);
		else if (CDadosCarregados.scannerKind == 10) configureSerialReader(command);
		else if (CDadosCarregados.scannerKind == 11) enableAdlinkScanner(command);
		else if (CDadosCarregados.scannerKind == 12) setScannerParams(command);
		else if (CDadosCarregados.scannerKind == 14) enableDirect(command);
		else if (CDadosCarregados.scannerKind == 15) configureTcpReader(command);
		else if (CDadosCarregados.scannerKind == 16) configureUsbReader(command);
		else CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected!", "1.1454", command.index);
	}

	// Stops scanning by the active scanner.
	void runDisableStep(StateSnapshot command)
	{
		if (CDadosCarregados.scannerKind == 1) stopEmdkScan(command);
		else if (CDadosCarregados.scannerKind == 2) disablePeripheral(command);
		else if (CDadosCarregados.scannerKind == 4) setChannelMode(command);
		else if (CDadosCarregados.scannerKind == 6) resetNetworkReader(command);
		else if (CDadosCarregados.scannerKind == 7) stopDatalogicScan(command);
		else if (CDadosCarregados.scannerKind == 8) disableStarScanner(command);
		else if (CDadosCarregados.scannerKind == 10) resetSerialReader(command);
		else if (CDadosCarregados.scannerKind == 11) disableAdlinkScanner(command);
		else if (CDadosCarregados.scannerKind == 12) stopScanning(command);
		else if (CDadosCarregados.scannerKind == 14) stopScannerSending(command);
		else if (CDadosCarregados.scannerKind == 15) resetTcpReader(command);
		else if (CDadosCarregados.scannerKind == 16) resetUsbReader(command);
		else CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected!", "1.1460", command.index);
	}

	// Sets the barcode types on the active scanner; otherwise stores the matching ZXing format list.
	void setBarcodeTypes(StateSnapshot command)
	{
		// Every scannerKind value without a branch here, including 0 and 8, ends in the else block.
		// There the selection is turned into a comma-separated format-name list and stored in
		// CDadosCarregados.currentMenu.
		if (CDadosCarregados.scannerKind == 1) setEmdkIntArray(command);
		else if (CDadosCarregados.scannerKind == 2) setPeripheralIntArray(command);
		else if (CDadosCarregados.scannerKind == 4) sendNumbers(command);
		else if (CDadosCarregados.scannerKind == 6) sendNetworkNumbers(command);
		else if (CDadosCarregados.scannerKind == 7) setDatalogicIntArray(command);
		else if (CDadosCarregados.scannerKind == 10) sendSerialNumbers(command);
		else if (CDadosCarregados.scannerKind == 11) sendScanBuffer(command);
		else if (CDadosCarregados.scannerKind == 12) sendScannerData(command);
		else if (CDadosCarregados.scannerKind == 14) rejectSerialSetBarcodeTypes(command);
		else if (CDadosCarregados.scannerKind == 15) sendTcpNumbers(command);
		else if (CDadosCarregados.scannerKind == 16) runSetIntArray(command);
		else
		{
			int j;
			String scanOptions = "";
			CMyToken btok = new CMyToken(getLabel(command), tokenDelimiter);
			// The first token is skipped. The second holds the selected type numbers, separated by
			// carriage returns.
			btok.GetNextToken();
			String optSelect = CalculaExpressaoStr(btok.GetNextToken(), getVars(command));
			int n = CUtil.countChar(optSelect, '\r');
			// n carriage returns give at most n + 1 entries, so this array cannot overflow.
			int[] selectArray = new int[n + 1];
			int lastSelect = 0;

			CMyToken stok = new CMyToken(optSelect, "\r");
			while (stok.HasTokens())
			{
				optSelect = stok.GetNextToken();
				optSelect = optSelect.trim();
				// Blank entries are skipped, so lastSelect may end below the array length.
				if (optSelect.equals("")) continue;

				selectArray[lastSelect] = CUtil.StringToInt(optSelect);
				lastSelect++;
			}

			String setOn = "";
			String extOn = "";
			for (j = 0; j < lastSelect; j++)
			{
				setOn = "";
				extOn = "";

				// Several numbers map to the same format, and numbers not listed add nothing. For
				// example, selection "1\r5\r23" yields "EAN_13,UPC_EAN_EXTENSION,CODE_128": EAN_13
				// appears once, and 5 adds only the extension.
				if (selectArray[j] == 1) setOn = com.google.zxing.BarcodeFormat.EAN_13.toString();
				else if (selectArray[j] == 2) setOn = com.google.zxing.BarcodeFormat.EAN_8.toString();
				else if (selectArray[j] == 3) setOn = com.google.zxing.BarcodeFormat.UPC_A.toString();
				else if (selectArray[j] == 4) setOn = com.google.zxing.BarcodeFormat.UPC_E.toString();
				else if (selectArray[j] == 5) { setOn = com.google.zxing.BarcodeFormat.EAN_13.toString(); extOn = com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString(); }
				else if (selectArray[j] == 6) { setOn = com.google.zxing.BarcodeFormat.EAN_8.toString(); extOn = com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString(); }
				else if (selectArray[j] == 7) { setOn = com.google.zxing.BarcodeFormat.UPC_A.toString(); extOn = com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString(); }
				else if (selectArray[j] == 8) { setOn = com.google.zxing.BarcodeFormat.UPC_E.toString(); extOn = com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString(); }
				else if (selectArray[j] == 9) { setOn = com.google.zxing.BarcodeFormat.EAN_13.toString(); extOn = com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString(); }
				else if (selectArray[j] == 10) { setOn = com.google.zxing.BarcodeFormat.EAN_8.toString(); extOn = com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString(); }
				else if (selectArray[j] == 11) { setOn = com.google.zxing.BarcodeFormat.UPC_A.toString(); extOn = com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString(); }
				else if (selectArray[j] == 12) { setOn = com.google.zxing.BarcodeFormat.UPC_E.toString(); extOn = com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString(); }
				else if (selectArray[j] == 13) setOn = com.google.zxing.BarcodeFormat.CODE_39.toString();
				else if (selectArray[j] == 15) setOn = com.google.zxing.BarcodeFormat.ITF.toString();
				else if (selectArray[j] == 19) setOn = com.google.zxing.BarcodeFormat.CODABAR.toString();
				else if (selectArray[j] == 23) setOn = com.google.zxing.BarcodeFormat.CODE_128.toString();
				else if (selectArray[j] == 25) setOn = com.google.zxing.BarcodeFormat.CODE_93.toString();
				else if (selectArray[j] == 29) setOn = com.google.zxing.BarcodeFormat.CODE_39.toString();
				else if (selectArray[j] == 33) setOn = com.google.zxing.BarcodeFormat.PDF_417.toString();
				else if (selectArray[j] == 34) setOn = com.google.zxing.BarcodeFormat.CODE_128.toString();
				else if (selectArray[j] == 35) setOn = com.google.zxing.BarcodeFormat.CODE_128.toString();
				else if (selectArray[j] == 37) setOn = com.google.zxing.BarcodeFormat.RSS_14.toString();
				else if (selectArray[j] == 39) setOn = com.google.zxing.BarcodeFormat.RSS_EXPANDED.toString();
				else if (selectArray[j] == 40) setOn = com.google.zxing.BarcodeFormat.DATA_MATRIX.toString();
				else if (selectArray[j] == 41) setOn = com.google.zxing.BarcodeFormat.QR_CODE.toString();
				else if (selectArray[j] == 42) setOn = com.google.zxing.BarcodeFormat.MAXICODE.toString();
				else if (selectArray[j] == 74) setOn = com.google.zxing.BarcodeFormat.AZTEC.toString();

				if (!setOn.equals(""))
				{
					if (scanOptions.equals("") == false)
					{
						// Compare whole list entries so that e.g. UPC_E is not matched inside UPC_EAN_EXTENSION
						if (("," + scanOptions + ",").indexOf("," + setOn + ",") < 0) scanOptions += "," + setOn;
					}
					else
					{
						scanOptions = setOn;
					}
				}
				if (!extOn.equals(""))
				{
					// The extension is added at most once, however many selections ask for it.
					if (scanOptions.equals("")) scanOptions = extOn;
					else if (scanOptions.indexOf(extOn) < 0) scanOptions += "," + extOn;
				}
			}

			// An empty selection stores an empty list and still clears the error state.
			CDadosCarregados.currentMenu = scanOptions;
			CDadosCarregados.clearPrintCommand(getErrorState(command));
		}
	}

    /**
     * Number of color switches runRepeatedCommand performs. Any value of zero or less is stored as
     * -1, which repeats until stopped.
     */
    int lastError;
    /**
     * Stop flag for runRepeatedCommand, checked once per step. It must be false before the worker
     * starts, or the loop exits at once.
     */
    boolean blinkStopRequested;
    boolean started;
    boolean restarted;
    boolean launchPending;
    boolean pendingReset;
    boolean resumed;

    void getBarcodeTypes(StateSnapshot command) {
        // Dispatches on the stored numeric mode. Any value not listed takes the symbology-listing
        // branch.
        if (CDadosCarregados.scannerKind == 1) {
            readEmdkStrings(command);
        } else if (CDadosCarregados.scannerKind == 2) {
            readPeripheralStrings(command);
        } else if (CDadosCarregados.scannerKind == 4) {
            collectValues(command);
        } else if (CDadosCarregados.scannerKind == 6) {
            readNetworkValues(command);
        } else if (CDadosCarregados.scannerKind == 7) {
            readDatalogicStrings(command);
        } else if (CDadosCarregados.scannerKind == 10) {
            readSerialValues(command);
        } else if (CDadosCarregados.scannerKind == 11) {
            readAllCodes(command);
        } else if (CDadosCarregados.scannerKind == 12) {
            readScannerValues(command);
        } else if (CDadosCarregados.scannerKind == 14) {
            rejectSerialGetBarcodeTypes(command);
        } else if (CDadosCarregados.scannerKind == 15) {
            readTcpValues(command);
        } else if (CDadosCarregados.scannerKind == 16) {
            runGetStrings(command);
        } else {
            // Lists the codes of the enabled barcode symbologies
            CMyToken st = new CMyToken(getLabel(command), tokenDelimiter);
            String n = st.GetNextToken();
            String num = st.GetNextToken();
            String sepStr = CalculaExpressaoStr(st.GetNextToken(), getVars(command));
            sepStr = CUtil.unescapeControlChars(sepStr);
            // An empty separator expression falls back to a carriage return.
            if (sepStr.equals(""))
                sepStr = "\r";

            // Formats are matched as substrings of this string.
            String symbs = CDadosCarregados.currentMenu;
            int ordem = 0;
            String ret = "";

            // The order of these checks fixes the order of codes in the result, and ordem counts
            // the codes written. For example, EAN_13 with UPC_EAN_EXTENSION plus QR_CODE gives
            // "1\r5\r9\r41" and a count of 4.
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.EAN_13.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "1";
                ordem++;
                // The extension codes are added only together with their base format, so the
                // extension on its own lists nothing.
                if (symbs.indexOf(com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString()) >= 0) {
                    ret += sepStr;
                    ret += "5";
                    ordem++;
                    ret += sepStr;
                    ret += "9";
                    ordem++;
                }
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.EAN_8.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "2";
                ordem++;
                if (symbs.indexOf(com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString()) >= 0) {
                    ret += sepStr;
                    ret += "6";
                    ordem++;
                    ret += sepStr;
                    ret += "10";
                    ordem++;
                }
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.UPC_A.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "3";
                ordem++;
                if (symbs.indexOf(com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString()) >= 0) {
                    ret += sepStr;
                    ret += "7";
                    ordem++;
                    ret += sepStr;
                    ret += "11";
                    ordem++;
                }
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.UPC_E.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "4";
                ordem++;
                if (symbs.indexOf(com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION.toString()) >= 0) {
                    ret += sepStr;
                    ret += "8";
                    ordem++;
                    ret += sepStr;
                    ret += "12";
                    ordem++;
                }
            }
            // CODE_39 contributes two codes and CODE_128 three. The separator comes before each
            // code except the very first.
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.CODE_39.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "13";
                ordem++;
                ret += sepStr;
                ret += "29";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.ITF.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "15";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.CODABAR.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "19";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.CODE_128.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "23";
                ordem++;
                ret += sepStr;
                ret += "34";
                ordem++;
                ret += sepStr;
                ret += "35";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.CODE_93.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "25";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.PDF_417.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "33";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.RSS_14.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "37";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.RSS_EXPANDED.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "39";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.DATA_MATRIX.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "40";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.QR_CODE.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "41";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.MAXICODE.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "42";
                ordem++;
            }
            if (symbs.indexOf(com.google.zxing.BarcodeFormat.AZTEC.toString()) >= 0) {
                if (ordem > 0)
                    ret += sepStr;
                ret += "74";
                ordem++;
            }

            SetTarget(n, ret, true, true, getVars(command));
            SetTarget(num, CUtil.IntToString(ordem), true, false, getVars(command));
            CDadosCarregados.clearPrintCommand(getErrorState(command));
        }
    }

    boolean connectDevice(StateSnapshot command, String ipAddress, DeviceConnection.ConnectionType TypeConn,
            String CodePage,
            int port, int AbscissaControl, String OrdinateControl, int baudRate, String method, boolean keyAmbiguous) {
        int dataRate = 0;
        int dataBits = 0;
        String parity = "";
        boolean rawMode = false;
        int ret = 0;

        // If already connected, disconnect first
        if (CDadosCarregados.deviceConnection != null) {
            CDadosCarregados.deviceConnection.close();
            CDadosCarregados.deviceConnection = null;
        }

        DeviceConnection scanner = new DeviceConnection();

        if (TypeConn == DeviceConnection.ConnectionType.BLUETOOTH)
            ret = scanner.openBluetooth(CodePage, ipAddress, keyAmbiguous, 3);
        else if (TypeConn == DeviceConnection.ConnectionType.SOCKET)
            ret = scanner.openSocket(CodePage, port, ipAddress, keyAmbiguous);
        else {
            // A negative port selects raw mode and the absolute value is used as the port. In raw
            // mode, baud, data bits and parity are not validated and are passed as 0, 0 and "".
            if (port < 0) {
                rawMode = true;
                port *= -1;
            }

            if (!rawMode) {
                // AbscissaControl is a 1-based index into the baud rate table. For example, 7
                // gives 9600 and 13 gives 115200. Any value outside 1..15 fails with -601 before a
                // connection is tried.
                if (AbscissaControl == 1)
                    dataRate = 110;
                else if (AbscissaControl == 2)
                    dataRate = 300;
                else if (AbscissaControl == 3)
                    dataRate = 600;
                else if (AbscissaControl == 4)
                    dataRate = 1200;
                else if (AbscissaControl == 5)
                    dataRate = 2400;
                else if (AbscissaControl == 6)
                    dataRate = 4800;
                else if (AbscissaControl == 7)
                    dataRate = 9600;
                else if (AbscissaControl == 8)
                    dataRate = 14400;
                else if (AbscissaControl == 9)
                    dataRate = 19200;
                else if (AbscissaControl == 10)
                    dataRate = 38400;
                else if (AbscissaControl == 11)
                    dataRate = 56000;
                else if (AbscissaControl == 12)
                    dataRate = 57600;
                else if (AbscissaControl == 13)
                    dataRate = 115200;
                else if (AbscissaControl == 14)
                    dataRate = 128000;
                else if (AbscissaControl == 15)
                    dataRate = 256000;
                else {
                    CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid baud rate specified!", "1.2169",
                            command.index);
                    return false;
                }

                // Only "1" (7 bits) and "2" (8 bits) are accepted.
                if (OrdinateControl.equals("1"))
                    dataBits = 7;
                else if (OrdinateControl.equals("2"))
                    dataBits = 8;
                else {
                    CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid data bits specified!", "1.2170",
                            command.index);
                    return false;
                }

                if (method.equals("1"))
                    parity = "NONE";
                else if (method.equals("2"))
                    parity = "EVEN";
                else if (method.equals("3"))
                    parity = "ODD";
                else {
                    CDadosCarregados.setPrintCommand(getErrorState(command), -601, "Invalid parity specified!", "1.2171",
                            command.index);
                    return false;
                }
            }

            // An empty CodePage means the port name is built from the port number. Otherwise
            // CodePage is used as the port name.
            ret = scanner.openSerial(CodePage.equals("") ? CUtil.getSerialPortPath(port) : CodePage,
                    dataRate, dataBits, baudRate, parity, rawMode, ipAddress, keyAmbiguous, 3);
        }

        // The connection's own return code is reported, with its message appended.
        if (ret != 0) {
            CDadosCarregados.setPrintCommand(getErrorState(command), ret,
                    "Error connecting to scanner!\r\n" + scanner.lastError, "1.2172", command.index);
            return false;
        }

        // The connection is registered only after it succeeds.
        CDadosCarregados.deviceConnection = scanner;

        CDadosCarregados.clearPrintCommand(getErrorState(command));
        return true;
    }

    static void disconnectDirect(StateSnapshot command) {
        if (CDadosCarregados.deviceConnection != null) {
            int ret = CDadosCarregados.deviceConnection.close();
            // If the disconnect fails, the connection stays registered so the call can be retried.
            // With no connection at all, the call reports success.
            if (ret != 0) {
                CDadosCarregados.setPrintCommand(getErrorState(command), ret,
                        CDadosCarregados.deviceConnection.lastError, "1.2173", command.index);
                return;
            }

            CDadosCarregados.deviceConnection = null;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    void enableDirect(StateSnapshot command) {
        CMyToken st = new CMyToken(getLabel(command), tokenDelimiter);
        String data = st.GetNextToken();
        // The second token is read and discarded. The data token is sent as written, without
        // expression evaluation.
        st.GetNextToken();

        if (CDadosCarregados.deviceConnection == null) {
            CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected!", "1.2174", command.index);
            return;
        }

        // Tokens are parsed before the connection check, but nothing is sent unless a connection
        // exists.
        int ret = CDadosCarregados.deviceConnection.send(data);

        if (ret != 0) {
            CDadosCarregados.setPrintCommand(getErrorState(command), ret, CDadosCarregados.deviceConnection.lastError,
                    "1.2175", command.index);
            return;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    void stopScannerSending(StateSnapshot command) {
        if (CDadosCarregados.deviceConnection == null) {
            CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected!", "1.2176", command.index);
            return;
        }

        int ret = CDadosCarregados.deviceConnection.stopSending();
        if (ret != 0) {
            CDadosCarregados.setPrintCommand(getErrorState(command), ret, CDadosCarregados.deviceConnection.lastError,
                    "1.2177", command.index);
            return;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    void rejectSerialScan(StateSnapshot command) {
        // The three variants differ only in the location code reported with the -917 error.
        CDadosCarregados.setPrintCommand(getErrorState(command), -917, "This function is not supported in Serial Barcode!",
                "1.2178", command.index);
    }

    void rejectSerialSetBarcodeTypes(StateSnapshot command) {
        CDadosCarregados.setPrintCommand(getErrorState(command), -917, "This function is not supported in Serial Barcode!",
                "1.2179", command.index);
    }

    void rejectSerialGetBarcodeTypes(StateSnapshot command) {
        CDadosCarregados.setPrintCommand(getErrorState(command), -917, "This function is not supported in Serial Barcode!",
                "1.2180", command.index);
    }

    void configureScanSlot(StateSnapshot command) {
        CMyToken st = new CMyToken(getLabel(command), tokenDelimiter);
        String name = st.GetNextToken();
        String s = st.GetNextToken();
        boolean ativo = false;
        s = CalculaExpressaoNum(s, getVars(command));
        // Only an expression that evaluates to exactly "1" activates. Any other value stops a
        // running form loop.
        if (s.equals("1"))
            ativo = true;
        String cor1 = st.GetNextToken();
        String cor2 = st.GetNextToken();
        cor1 = CalculaExpressaoStr(cor1, getVars(command));
        cor2 = CalculaExpressaoStr(cor2, getVars(command));
        String sim = st.GetNextToken();
        sim = CalculaExpressaoNum(sim, getVars(command));
        String qtd = st.GetNextToken();
        qtd = CalculaExpressaoNum(qtd, getVars(command));
        int tempo = CUtil.StringToInt(sim);
        int times = CUtil.StringToInt(qtd);

        // Arms stopRepeatedCommand for every call, whether it targets the form or a control.
        cancelled = true;
        // A name starting with FORM, in any case, drives the form's own background. Any other name
        // is read as CTRL(id) and passed to that control. An unknown id is ignored.
        if (CUtil.left(name, 4).equalsIgnoreCase("FORM")) {
            if (ativo == true) {
                counters[0] = CUtil.parseBackgroundColor(cor1);
                counters[1] = CUtil.parseBackgroundColor(cor2);
                pendingIndex = tempo;
                lastError = times;
                // A count of zero or less becomes -1, meaning repeat until stopped.
                if (lastError <= 0)
                    lastError = -1;
                // Cleared before the worker is queued. Otherwise a stop left over from an earlier
                // call would end the new loop on its first check.
                blinkStopRequested = false;
                // Runs on the worker pool, so this command returns without waiting for the
                // blinking to finish.
                CDadosCarregados.threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        runRepeatedCommand();
                    }
                });
            } else
                blinkStopRequested = true;
        } else {
            int id = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", name, ")"));
            FormControl ctrl = controlList.findControlById(id);
            if (ctrl != null) {
                ctrl.startPolling(ativo, cor1, cor2, tempo, times);
            }
        }
    }

    // Executed on a background worker
    void runRepeatedCommand() {
        blinking = true;
        int cor = backgroundColor;
        int qtd = 0;
        int ix = 0;
        while (true) {
            if (blinkStopRequested)
                break;

            backgroundColor = counters[ix];

            qtd++;

            CUtil.runOnUiThread(false, uiHandler, new Refreshable() {
                @Override
                public void refresh() {
                    applyLayout();
                }
            });

            CUtil.sleepMillis(pendingIndex);

            // A positive count bounds the loop. With a count of 3 the colors shown are
            // counters[0], counters[1], counters[0], and then the original color is restored.
            if (lastError > 0) {
                if (qtd >= lastError)
                    break;
            }

            ix++;
            if (ix > 1)
                ix = 0;
        }

        // Restores the color saved before the loop, whether the count ran out or a stop was
        // requested.
        backgroundColor = cor;

        CUtil.runOnUiThread(false, uiHandler, new Refreshable() {
            @Override
            public void refresh() {
                applyLayout();
            }
        });

        // Cleared last, after the restore has been posted, so a waiting stopRepeatedCommand
        // returns only once the loop has ended.
        blinking = false;
    }

    void stopRepeatedCommand() {
        if (cancelled) {
            blinkStopRequested = true;

            // Requests the stop before waiting. The loop sees blinkStopRequested at the top of its next pass,
            // so the wait lasts about one sleep interval.
            controlList.resetControls();
            // Blocks the calling thread, polling every 100 ms, until the worker has finished.
            while (blinking)
                CUtil.sleepMillis(100);
        }
    }

    // Hands the two values to the event of the focused text control, or to the
    // form's event, or else stores them in the default target variables.
    void confirmAndSetTargets(final String value1, final String name1, final String value2, final String name2) {
        // Runs on the UI thread because it reads view focus.
        CUtil.runOnUiThread(true, uiHandler,
                new Refreshable() {
                    @Override
                    public void refresh() {
                        String[] values = new String[2];
                        String[] varnames = new String[2];
                        boolean[] isVar = new boolean[2];

                        values[0] = value1;
                        varnames[0] = name1;
                        // The first value is passed as a variable and the second is not.
                        isVar[0] = true;
                        values[1] = value2;
                        varnames[1] = name2;
                        isVar[1] = false;

                        boolean onEvent = false;
                        int eventIndex = 0;

                        // Find the focused text control and check whether it has an event
                        int qtdText = controlList.textCount;
                        TextControl[] ctrls = controlList.textControls;
                        for (int i = 0; i < qtdText; i++) {
                            TextControl txtControl = ctrls[i];
                            // Only the first focused control is considered. If that control has no
                            // change event, the form event or the default targets are used, never
                            // another control.
                            if (txtControl.editText.hasFocus()) {
                                if (txtControl.changeEnabled) {
                                    onEvent = true;
                                    eventIndex = i;
                                }
                                break;
                            }
                        }

                        if (onEvent) {
                            ActionExecutor th = new ActionExecutor(uiHandler, CMyFormDlg.this);
                            th.pending = false;
                            th.runActionWithTargets(formId, ctrls[eventIndex].tabOrder, "S_(6)",
                                    values, varnames, isVar, null);
                            return;
                        }

                        if (handlesS6) {
                            ActionExecutor th = new ActionExecutor(uiHandler, CMyFormDlg.this);
                            th.pending = false;
                            // When the form has S_(6) rows, the form-level event receives the values,
                            // using control id -2.
                            th.runActionWithTargets(formId, -2, "S_(6)",
                                    values, varnames, isVar, null);
                            return;
                        }

                        // Fallback when no event handles them: name1 is stored in the target named
                        // by serverHost and name2 in the one named by serverPath, with no variable
                        // context.
                        SetTarget(CDadosCarregados.serverHost, name1, true, true, null);
                        SetTarget(CDadosCarregados.serverPath, name2, true, false, null);
                    }
                });
    }

    void connectChannel(StateSnapshot command) {
        // The handler is created lazily and reused. A failed connect leaves it in place for the
        // next attempt.
        if (CDadosCarregados.channelHandler == null)
            CDadosCarregados.channelHandler = new ChannelHandler();

        int ret = CDadosCarregados.channelHandler.connect(this);
        if (ret != 0)
            CDadosCarregados.setPrintCommand(getErrorState(command), ret, CDadosCarregados.channelHandler.errorMessage,
                    "1.1277", command.index);
        else
            CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    static void disconnectChannel(StateSnapshot command) {
        if (CDadosCarregados.channelHandler == null) {
            CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Scanner not connected!", "1.1833",
                    command.index);
            return;
        }

        int ret = CDadosCarregados.channelHandler.disconnect();
        if (ret != 0) {
            CDadosCarregados.setPrintCommand(getErrorState(command), ret, CDadosCarregados.channelHandler.errorMessage,
                    "1.1552", command.index);
            // The handler is released even when the disconnect fails, so the next connectChannel
            // creates a new one.
            CDadosCarregados.channelHandler = null;
        } else {
            CDadosCarregados.channelHandler = null;
            CDadosCarregados.clearPrintCommand(getErrorState(command));
        }
    }

    void setChannelValues(StateSnapshot command) {
        if (CDadosCarregados.channelHandler == null) {
            CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Scanner not connected!", "1.1727",
                    command.index);
            return;
        }

        CMyToken st = new CMyToken(getLabel(command), tokenDelimiter);
        // Both values are stored raw, without expression evaluation, before the channel is
        // activated.
        CDadosCarregados.channelHandler.primaryValue = st.GetNextToken();
        CDadosCarregados.channelHandler.secondaryValue = st.GetNextToken();

        int ret = CDadosCarregados.channelHandler.setActive(true);
        if (ret != 0)
            CDadosCarregados.setPrintCommand(getErrorState(command), ret, CDadosCarregados.channelHandler.errorMessage,
                    "1.1728", command.index);
        else
            CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    void setChannelMode(StateSnapshot command) {
        if (CDadosCarregados.channelHandler == null) {
            CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Scanner not connected!", "1.1734",
                    command.index);
            return;
        }

        // Deactivates the channel, the counterpart of setChannelValues.
        int ret = CDadosCarregados.channelHandler.setActive(false);
        if (ret != 0)
            CDadosCarregados.setPrintCommand(getErrorState(command), ret, CDadosCarregados.channelHandler.errorMessage,
                    "1.1735", command.index);
        else
            CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    void readChannelBarcode(StateSnapshot command) {
        if (CDadosCarregados.channelHandler == null) {
            CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Scanner not connected!", "1.1297",
                    command.index);
            return;
        }

        CMyToken st = new CMyToken(getLabel(command), tokenDelimiter);
        String buffer = st.GetNextToken();
        String tamanho = st.GetNextToken();

        String s = st.GetNextToken();
        s = CalculaExpressaoNum(s, getVars(command));

        int timeout = CUtil.StringToInt(s);
        // A timeout that evaluates to 0 becomes 5000.
        if (timeout == 0)
            timeout = 5000;

        s = st.GetNextToken();
        // An absent or empty fourth token clears the code. When it is present, only the value 1
        // clears it.
        boolean clearCode = s.length() > 0
                ? CUtil.StringToInt(CalculaExpressaoNum(s, getVars(command))) == 1
                : true;

        StringHolder code = new StringHolder("");
        IntHolder codeSize = new IntHolder(0);

        int ret = CDadosCarregados.channelHandler.readBarcode(timeout, clearCode, code, codeSize, uiHandler);
        // On failure the buffer and size targets are left unchanged.
        if (ret != 0) {
            CDadosCarregados.setPrintCommand(getErrorState(command), ret, CDadosCarregados.channelHandler.errorMessage,
                    "1.1300", command.index);
        } else {
            SetTarget(buffer, code.value, true, true, getVars(command));
            SetTarget(tamanho, CUtil.IntToString(codeSize.value), true, false, getVars(command));

            CDadosCarregados.clearPrintCommand(getErrorState(command));
        }
    }

    void fetchChannelData(StateSnapshot command) {
        CMyToken st = new CMyToken(getLabel(command), tokenDelimiter);

        String buffer = st.GetNextToken();

        if (CDadosCarregados.channelHandler == null) {
            CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected to scanner!", "1.1290",
                    command.index);
            return;
        }

        // The status number is written as a string.
        SetTarget(buffer, CUtil.IntToString(CDadosCarregados.channelHandler.getStatus()), true, false,
                getVars(command));
        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    void closeChannelSession(StateSnapshot command) {
        if (CDadosCarregados.channelHandler == null) {
            CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected to scanner!", "1.1292",
                    command.index);
            return;
        }

        CDadosCarregados.channelHandler.clear();

        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    void configureChannelOptions(StateSnapshot command) {
        CMyToken st = new CMyToken(getLabel(command), tokenDelimiter);

        String decoderName = st.GetNextToken();
        String s = st.GetNextToken();
        String valor = st.GetNextToken();
        String modo = st.GetNextToken();
        String vibrar = st.GetNextToken();
        String beep = st.GetNextToken();
        String led = st.GetNextToken();

        if (CDadosCarregados.channelHandler == null) {
            CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected to scanner!", "1.1301",
                    command.index);
            return;
        }

        // An empty argument leaves that option unchanged (-1)
        int h = -1;
        int tempoLed = -1;
        int sinal = -1;
        int qtdSinal = -1;
        int tempoSinal = -1;
        int mode = -1;
        int quiet = -1;
        if (decoderName.length() > 0) {
            decoderName = CalculaExpressaoNum(decoderName, getVars(command));
            h = CUtil.StringToInt(decoderName);
        }
        if (s.length() > 0) {
            s = CalculaExpressaoNum(s, getVars(command));
            tempoLed = CUtil.StringToInt(s);
        }
        if (valor.length() > 0) {
            valor = CalculaExpressaoNum(valor, getVars(command));
            sinal = CUtil.StringToInt(valor);
        }
        if (modo.length() > 0) {
            String local = CalculaExpressaoNum(modo, getVars(command));
            qtdSinal = CUtil.StringToInt(local);
        }
        if (vibrar.length() > 0) {
            vibrar = CalculaExpressaoNum(vibrar, getVars(command));
            tempoSinal = CUtil.StringToInt(vibrar);
        }
        if (beep.length() > 0) {
            s = CalculaExpressaoNum(beep, getVars(command));
            mode = CUtil.StringToInt(s);
        }
        if (led.length() > 0) {
            led = CalculaExpressaoNum(led, getVars(command));
            quiet = CUtil.StringToInt(led);
        }

        // Tokens map to the arguments by position: the first to h, then tempoLed, sinal, qtdSinal,
        // tempoSinal, mode and quiet. The handler's own code is replaced by -905.
        if (CDadosCarregados.channelHandler.configure(h, tempoLed, sinal, qtdSinal, tempoSinal, mode, quiet) != 0) {
            CDadosCarregados.setPrintCommand(getErrorState(command), -905, "Error configuring scanner!\r\n" +
                    CDadosCarregados.channelHandler.errorMessage, "1.1302", command.index);
            return;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

    void setupChannel(StateSnapshot command) {
        CMyToken st = new CMyToken(getLabel(command), tokenDelimiter);

        String parId = st.GetNextToken();
        // The id is evaluated before the connection check, but it is used only when a handler
        // exists.
        parId = CalculaExpressaoNum(parId, getVars(command));
        int paramId = CUtil.StringToInt(parId);

        if (CDadosCarregados.channelHandler == null) {
            CDadosCarregados.setPrintCommand(getErrorState(command), -912, "Not connected to scanner!", "1.1323",
                    command.index);
            return;
        }

        // Only the parameter id is evaluated here. The tokenizer is passed on so setParameter can
        // read the remaining arguments itself.
        if (CDadosCarregados.channelHandler.setParameter(paramId, st, getVars(command), this) != 0) {
            CDadosCarregados.setPrintCommand(getErrorState(command), -905, "Error configuring scanner!\r\n" +
                    CDadosCarregados.channelHandler.errorMessage, "1.1325", command.index);
            return;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(command));
    }

  /*
   * An Activity whose methods each run one script command against a reader held in a static field of
   * CDadosCarregados, so a reader connected from one form is the same one every form and every
   * static method sees. Each command ends the same way: a non-zero result is recorded with
   * setPrintCommand together with the reader's message, a fixed location string and comm.index, and
   * a zero result clears the error state with clearPrintCommand.
   */
  static final String TOKEN_SEPARATOR = CDadosCarregados.STX; // separator between the fields of a command
  static final String AUX_TEXT = CDadosCarregados.EOT;
  int[] indexTable;
  int[] valueTable;
  volatile int asyncStatus;
  volatile int asyncResult;
  int currentIndex;
  int currentCount;
  int mode;
  CMyFormDlg thisForm;
  Runnable pendingRunnable;
  volatile TextOptions textOptions;
  int lastKeyCode;
  Runnable[] runnables;
  public final JsEvaluator bridge = null;
  Runnable delayedRunnable;
  String[] textValues;
  boolean[] flags;
  int savedCount;
  FormControl[] entries;
  /**
   * This Handler is passed to receiverHandler.waitForScan by readScannerText.
   */
  final Handler handy;
  int[] extraValues;

  //-------------
  void sendNumbers(StateSnapshot comm)
  // Send symbology numbers.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getLabel(comm), TOKEN_SEPARATOR);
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
  void collectValues(StateSnapshot comm)
  // Collect symbology numbers currently enabled.
  // Store text list of these, and also store the count.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getLabel(comm), TOKEN_SEPARATOR);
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
          symbols += CUtil.IntToString(nums.values[i]);
          count++;
        }
      }
      SetTarget(listOfNumbers, symbols, true, true , getVars(comm));
      // The count written here is the number of non-zero entries in the list, which can be smaller
      // than countEnabled.value.
      SetTarget(countStored, CUtil.IntToString(count), true, false, getVars(comm));
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void connectScanner(StateSnapshot comm)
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
  static void disconnectScanner(StateSnapshot comm)
  // Disconnect the currently connected scanner.
  {
    // With no handler there is nothing to close, so the command fails with -912 and the static
    // field stays null.
    if (null == CDadosCarregados.receiverHandler) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), -912, "Scanner not connected!", "1.2000", comm.index);
    }
    else {
      // The handler is set to null whether close succeeds or fails, so the next connectScanner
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
  void setScannerParams(StateSnapshot comm)
  // Set the parameters of a connected scanner and enable it.
  {
    // Without a handler the command fails with -912 before any field is read, so tagName and
    // tagType are left as they were.
    if (null == CDadosCarregados.receiverHandler) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), -912, "Scanner not connected!", "1.2002", comm.index);
    }
    else {
      // Interpret the command fields
      CMyToken fields = new CMyToken(getLabel(comm), TOKEN_SEPARATOR);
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
  void stopScanning(StateSnapshot comm)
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
  void sendScannerData(StateSnapshot comm)
  // Set the symbology numbers for a connected scanner.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getLabel(comm), TOKEN_SEPARATOR);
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
  void readScannerValues(StateSnapshot comm)
  // Get the symbology numbers enabled for a connected scanner.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getLabel(comm), TOKEN_SEPARATOR);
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
          symbols += CUtil.IntToString(nums.values[i]);
          count++;
        }
      }
      SetTarget(listOfNumbers, symbols, true, true , getVars(comm));
      SetTarget(countReceived, CUtil.IntToString(count), true, false, getVars(comm));
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void readScannerText(StateSnapshot comm)
  // Read scanned data from a connected scanner.
  {
    // Without a handler the command fails with -912 before any field is evaluated, so neither
    // target is written.
    if (null == CDadosCarregados.receiverHandler) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), -912, "Scanner not connected!", "1.2004", comm.index);
    }
    else {
      // Interpret the command fields
      CMyToken fields = new CMyToken(getLabel(comm), TOKEN_SEPARATOR);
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
        SetTarget(symbologyNum, CUtil.IntToString(resultcode.value), true, false, getVars(comm));
        CDadosCarregados.clearPrintCommand(getErrorState(comm));
      }
    }
  }

  //-------------
  void connectNetworkReader(StateSnapshot comm)
  // Connect the reader, creating it first if needed.
  {
    // The reader is created only when none exists. No method here sets barcodeScanner back to null, so
    // later connects reopen the same object.
    if (null == CDadosCarregados.barcodeScanner) {
      CDadosCarregados.barcodeScanner = new BarcodeScanner();
    }
    int result = CDadosCarregados.barcodeScanner.Open(this);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.barcodeScanner.GetLastError(), "1.1475", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  static void disconnectNetworkReader(StateSnapshot comm)
  // Disconnect the reader.
  {
    // This method is static and uses only the reader stored in CDadosCarregados, so it needs no
    // form instance.
    int result = CDadosCarregados.barcodeScanner.Close();
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.barcodeScanner.GetLastError(), "1.1478", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void configureNetworkReader(StateSnapshot comm)
  // Set the configuration of the connected reader and enable it.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getLabel(comm), TOKEN_SEPARATOR);
    // The user name and password are passed exactly as written in the command, without expression
    // evaluation.
    String userName = fields.GetNextToken();
    String password = fields.GetNextToken();
    int result = CDadosCarregados.barcodeScanner.ConfigureScan(true, userName, password);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.barcodeScanner.GetLastError(), "1.1479", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void resetNetworkReader(StateSnapshot comm)
  // Disable the connected reader.
  {
    // Disabling passes false with empty credentials; only the enabling call in
    // configureNetworkReader carries a user name and password.
    int result = CDadosCarregados.barcodeScanner.ConfigureScan(false, "", "");
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.barcodeScanner.GetLastError(), "1.1480", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void sendNetworkNumbers(StateSnapshot comm)
  // Set the symbology numbers for the connected reader.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getLabel(comm), TOKEN_SEPARATOR);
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
    int result = CDadosCarregados.barcodeScanner.SetSymbologies(nums, numIndex);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.barcodeScanner.GetLastError(), "1.1482", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void readNetworkValues(StateSnapshot comm)
  // Collect symbology numbers currently enabled for the connected reader.
  // Store text list of these, and also store the count.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getLabel(comm), TOKEN_SEPARATOR);
    String listOfNumbers = fields.GetNextToken();                              // (out) target for the collected numbers as a text list
    String countStored = fields.GetNextToken();                              // (out) target for the count of numbers
    String separator = CUtil.unescapeControlChars(CalculaExpressaoStr(fields.GetNextToken(), getVars(comm))); // separator between the numbers in the text list
    if (separator.equals("")) { // allow separator to be empty; if so, use the default
      separator = "\r";
    }

    IntArrayHolder nums = new IntArrayHolder(null);
    IntHolder countEnabled = new IntHolder(0);
    int result = CDadosCarregados.barcodeScanner.ReadSymbologies(nums, countEnabled);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.barcodeScanner.GetLastError(), "1.1483", comm.index);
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
          symbols += CUtil.IntToString(nums.values[i]);
          count++;
        }
      }
      SetTarget(listOfNumbers, symbols, true, true , getVars(comm));
      SetTarget(countStored, CUtil.IntToString(count), true, false, getVars(comm));
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void readNetworkText(StateSnapshot comm)
  // Perform a scan via the connected reader and store the scanned data.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getLabel(comm), TOKEN_SEPARATOR);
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
    int result = CDadosCarregados.barcodeScanner.Scan(timeoutValue, waitForExit, retstring, resultcode);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.barcodeScanner.GetLastError(), "1.1481", comm.index);
    }
    else {
      // store the received data
      SetTarget(receivedData, retstring.value, true, true , getVars(comm));
      SetTarget(symbologyNum, CUtil.IntToString(resultcode.value), true, false, getVars(comm));
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void connectTcpReader(StateSnapshot comm)
  // Replace the current reader with a new one and connect it.
  {
    // close the current reader
    CDadosCarregados.scannerReceiver.close();

    // construct a new reader
    CDadosCarregados.scannerReceiver = new ScannerReceiver();
    // connect the reader
    int result = CDadosCarregados.scannerReceiver.open(this);
    // The old reader's close result is not checked, and the new reader replaces it in scannerReceiver
    // regardless. If open then fails, the new, unopened reader stays in scannerReceiver.
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.scannerReceiver.lastError, "1.2188", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  static void disconnectTcpReader(StateSnapshot comm)
  // Disconnect the reader.
  {
    // This method is static and uses only the reader stored in CDadosCarregados, so it needs no
    // form instance.
    int result = CDadosCarregados.scannerReceiver.close();
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.scannerReceiver.lastError, "1.2190", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void configureTcpReader(StateSnapshot comm)
  // Set the configuration of the currently connected reader and enable it.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getLabel(comm), TOKEN_SEPARATOR);
    // The two fields are stored literally before the trigger is enabled, and they remain on the
    // reader even if setTriggerEnabled fails.
    CDadosCarregados.scannerReceiver.tagName = fields.GetNextToken();
    CDadosCarregados.scannerReceiver.tagType = fields.GetNextToken();
    int result = CDadosCarregados.scannerReceiver.setTriggerEnabled(true);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.scannerReceiver.lastError, "1.2192", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void resetTcpReader(StateSnapshot comm)
  // Disable the connected reader.
  {
    int result = CDadosCarregados.scannerReceiver.setTriggerEnabled(false);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.scannerReceiver.lastError, "1.2193", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void sendTcpNumbers(StateSnapshot comm)
  // Set the symbology numbers for the connected reader.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getLabel(comm), TOKEN_SEPARATOR);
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
    int result = CDadosCarregados.scannerReceiver.setEnabledSymbols(nums, numIndex);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.scannerReceiver.lastError, "1.2195", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void readTcpValues(StateSnapshot comm)
  // Collect symbology numbers currently enabled for the connected reader.
  // Store text list of these, and also store the count.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getLabel(comm), TOKEN_SEPARATOR);
    String listOfNumbers = fields.GetNextToken();                              // (out) target for the collected numbers as a text list
    String countStored = fields.GetNextToken();                              // (out) target for the count of numbers
    String separator = CUtil.unescapeControlChars(CalculaExpressaoStr(fields.GetNextToken(), getVars(comm))); // separator between the numbers in the text list
    if (separator.equals("")) { // allow separator to be empty; if so, use the default
      separator = "\r";
    }

    IntArrayHolder nums = new IntArrayHolder(null);
    IntHolder countEnabled = new IntHolder(0);
    int result = CDadosCarregados.scannerReceiver.getEnabledSymbols(nums, countEnabled);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.scannerReceiver.lastError, "1.2196", comm.index);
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
          symbols += CUtil.IntToString(nums.values[i]);
          count++;
        }
      }
      SetTarget(listOfNumbers, symbols, true, true , getVars(comm));
      SetTarget(countStored, CUtil.IntToString(count), true, false, getVars(comm));
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void readTcpText(StateSnapshot comm)
  // Perform a scan via the connected reader and store the scanned data.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getLabel(comm), TOKEN_SEPARATOR);
    String receivedData = fields.GetNextToken();         // (out) target for the scanned data
    String symbologyNum = fields.GetNextToken();         // (out) target for the returned code
    // As in readNetworkText, the timeout is passed on as evaluated, with no substitute for zero,
    // and waitForExit is true only when the field evaluates to 1.
    int timeoutValue = CUtil.StringToInt(CalculaExpressaoNum(fields.GetNextToken(), getVars(comm)));
    boolean waitForExit = (CUtil.StringToInt(CalculaExpressaoNum(fields.GetNextToken(), getVars(comm))) == 1);

    // invoke the reading method
    StringHolder retstring = new StringHolder("");
    IntHolder resultcode = new IntHolder(0);
    int result = CDadosCarregados.scannerReceiver.waitForScan(timeoutValue, waitForExit, retstring, resultcode);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.scannerReceiver.lastError, "1.2194", comm.index);
    }
    else {
      // store the received data
      SetTarget(receivedData, retstring.value, true, true , getVars(comm));
      SetTarget(symbologyNum, CUtil.IntToString(resultcode.value), true, false, getVars(comm));
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void connectSerialReader(StateSnapshot comm)
  // Replace the current reader with a new one and connect it.
  {
    // disconnect the current reader
    CDadosCarregados.scannerManager.disconnect();

    // construct a new reader
    CDadosCarregados.scannerManager = new ScannerManager();
    // The old reader's disconnect result is not checked, and the new reader is kept in scannerManager
    // whether or not connect succeeds.
    int result = CDadosCarregados.scannerManager.connect(this);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.scannerManager.errorMessage, "1.1909", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  static void disconnectSerialReader(StateSnapshot comm)
  // Disconnect the reader.
  {
    // This method is static and uses only the reader stored in CDadosCarregados, so it needs no
    // form instance.
    int result = CDadosCarregados.scannerManager.disconnect();
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.scannerManager.errorMessage, "1.1910", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void configureSerialReader(StateSnapshot comm)
  // Store the configuration to the reader and power it on.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getLabel(comm), TOKEN_SEPARATOR);
    // The prefix and suffix are stored literally before the reader is powered on, and they remain
    // set even if powering on fails.
    CDadosCarregados.scannerManager.prefix = fields.GetNextToken();
    CDadosCarregados.scannerManager.suffix = fields.GetNextToken();

    // Power-on is the only step here that can fail; the stored prefix and suffix are not checked.
    int result = CDadosCarregados.scannerManager.setScannerPower(true);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.scannerManager.errorMessage, "1.1912", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void resetSerialReader(StateSnapshot comm)
  // Power off the connected reader.
  {
    int result = CDadosCarregados.scannerManager.setScannerPower(false);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.scannerManager.errorMessage, "1.1913", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void sendSerialNumbers(StateSnapshot comm)
  // Set the symbology numbers for the connected reader.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getLabel(comm), TOKEN_SEPARATOR);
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
    int result = CDadosCarregados.scannerManager.setEnabledSymbologies(nums, numIndex);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.scannerManager.errorMessage, "1.1915", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void readSerialValues(StateSnapshot comm)
  // Collect symbology numbers currently enabled for the connected reader.
  // Store text list of these, and also store the count.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getLabel(comm), TOKEN_SEPARATOR);
    String listOfNumbers = fields.GetNextToken();                              // (out) target for the collected numbers as a text list
    String countStored = fields.GetNextToken();                              // (out) target for the count of numbers
    String separator = CUtil.unescapeControlChars(CalculaExpressaoStr(fields.GetNextToken(), getVars(comm))); // separator between the numbers in the text list
    if (separator.equals("")) { // allow separator to be empty; if so, use the default
      separator = "\r";
    }

    IntArrayHolder nums = new IntArrayHolder(null);
    IntHolder countEnabled = new IntHolder(0);
    int result = CDadosCarregados.scannerManager.queryEnabledSymbologies(nums, countEnabled);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.scannerManager.errorMessage, "1.1916", comm.index);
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
          symbols += CUtil.IntToString(nums.values[i]);
          count++;
        }
      }
      SetTarget(listOfNumbers, symbols, true, true , getVars(comm));
      SetTarget(countStored, CUtil.IntToString(count), true, false, getVars(comm));
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void readSerialText(StateSnapshot comm)
  // Perform a scan via the connected reader and store the scanned data.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getLabel(comm), TOKEN_SEPARATOR);
    String receivedData = fields.GetNextToken();         // (out) target for the scanned data
    String symbologyNum = fields.GetNextToken();         // (out) target for the returned code
    // As in readNetworkText, the timeout is passed on as evaluated, with no substitute for zero,
    // and waitForExit is true only when the field evaluates to 1.
    int timeoutValue = CUtil.StringToInt(CalculaExpressaoNum(fields.GetNextToken(), getVars(comm)));
    boolean waitForExit = (CUtil.StringToInt(CalculaExpressaoNum(fields.GetNextToken(), getVars(comm))) == 1);

    // invoke the reading method
    StringHolder retstring = new StringHolder("");
    IntHolder resultcode = new IntHolder(0);
    int result = CDadosCarregados.scannerManager.readScan(timeoutValue, waitForExit, retstring, resultcode);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.scannerManager.errorMessage, "1.1914", comm.index);
    }
    else {
      // store the received data
      SetTarget(receivedData, retstring.value, true, true , getVars(comm));
      SetTarget(symbologyNum, CUtil.IntToString(resultcode.value), true, false, getVars(comm));
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void connectUsbReader(StateSnapshot comm)
  // Replace the current reader with a new one and connect it.
  {
    // disconnect the current reader
    CDadosCarregados.newlandScanner.disconnect();

    // construct a new reader
    CDadosCarregados.newlandScanner = new NewlandScanner();
    // The old reader's disconnect result is not checked, and the new reader is kept in
    // newlandScanner whether or not connect succeeds.
    int result = CDadosCarregados.newlandScanner.connect(this);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.newlandScanner.errorMessage, "1.2223", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  static void disconnectUsbReader(StateSnapshot comm)
  // Disconnect the reader.
  {
    // This method is static and uses only the reader stored in CDadosCarregados, so it needs no
    // form instance.
    int result = CDadosCarregados.newlandScanner.disconnect();
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.newlandScanner.errorMessage, "1.2225", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void configureUsbReader(StateSnapshot comm)
  // Store the configuration to the reader and power it on.
  {
    // Interpret the command fields
    CMyToken fields = new CMyToken(getLabel(comm), TOKEN_SEPARATOR);
    // The two names are stored literally before the reader is powered on, and they remain set even
    // if powering on fails.
    CDadosCarregados.newlandScanner.sourceName = fields.GetNextToken();
    CDadosCarregados.newlandScanner.targetName = fields.GetNextToken();

    // Power-on is the only step here that can fail; the stored names are not checked.
    int result = CDadosCarregados.newlandScanner.setScanPower(true);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.newlandScanner.errorMessage, "1.2227", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

  //-------------
  void resetUsbReader(StateSnapshot comm)
  // Power off the connected reader.
  {
    int result = CDadosCarregados.newlandScanner.setScanPower(false);
    if (0 != result) {
      CDadosCarregados.setPrintCommand(getErrorState(comm), result, CDadosCarregados.newlandScanner.errorMessage, "1.2228", comm.index);
    }
    else {
      CDadosCarregados.clearPrintCommand(getErrorState(comm));
    }
  }

	/*
	 * Form activity whose command handlers each unpack their arguments from the field name (split on
	 * tokenDelimiter). Each one ends by clearing the error state on success, or by setting it with a
	 * code, a message and a location tag on failure. Scanner handlers report -912 when their session
	 * is null.
	 */
	/**
	 * Reads a line-separated list of integers from the second argument and enables those ids on
	 * newlandScanner.
	 */
	void runSetIntArray(StateSnapshot state)
	{
		String arrayValue;
		CMyToken token;
		int i;
		int count;
		int errorId;
		int[] availableItems;

		token = new CMyToken(getLabel(state), tokenDelimiter);
		// The first argument is skipped; only the second is evaluated.
		token.GetNextToken();
		arrayValue = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
		// The list holds one integer per line
		count = CUtil.countChar(arrayValue, '\r') + 1;
		// One slot per line is an upper bound. Blank lines are skipped, so i can end below count.
		// For "3\r\r7", count is 3, the array holds 3 and 7, and i ends at 2.
		availableItems = new int[count];

		token = new CMyToken(arrayValue, "\r");
		i = 0;
		// The i < count guard keeps the loop inside the array even if the tokenizer yields more
		// non-empty pieces than there are line breaks plus one.
		while (token.HasTokens() && i < count)
		{
			arrayValue = token.GetNextToken();
			if (!arrayValue.equals(""))
			{
				availableItems[i] = CUtil.StringToInt(arrayValue);
				i++;
			}
		}

		// Only the first i entries are meant; an empty or all-blank list passes 0.
		errorId = CDadosCarregados.newlandScanner.unsupportedWithIntArray(availableItems, i);
		if (errorId != 0)
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.newlandScanner.errorMessage,
					"1.2230", state.index);
		else
			CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Writes the enabled ids, joined by a separator, to the first variable, and their number to
	 * the second.
	 */
	void runGetStrings(StateSnapshot state)
	{
		CMyToken token;
		String symbolName;
		String varCount;
		String varArray;
		String separator;
		IntArrayHolder availableItems;
		IntHolder itemCount;
		int errorId;
		int i;
		int index;

		token = new CMyToken(getLabel(state), tokenDelimiter);
		varArray = token.GetNextToken();
		varCount = token.GetNextToken();
		separator = CUtil.unescapeControlChars(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
		// An empty separator falls back to "\r", the break runSetIntArray splits on, so the joined
		// text can be fed back to it unchanged.
		if (separator.equals(""))
			separator = "\r";

		availableItems = new IntArrayHolder(null);
		itemCount = new IntHolder(0);
		errorId = CDadosCarregados.newlandScanner.unsupportedWithArrayHolder(availableItems, itemCount);
		if (errorId != 0)
		{
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.newlandScanner.errorMessage,
					"1.2231", state.index);
		}
		else
		{
			symbolName = "";
			index = 0;

			// Join the non-zero entries with the separator
			for (i = 0; i < itemCount.value; i++)
			{
				// Zero entries are dropped, so index counts only written ids, not itemCount. For
				// [5, 0, 9] with ";", the text is "5;9" and the count is 2.
				if (availableItems.values[i] != 0)
				{
					if (index > 0)
						symbolName += separator;
					symbolName += CUtil.IntToString(availableItems.values[i]);
					index++;
				}
			}

			SetTarget(varArray, symbolName, true, true, getVars(state));
			SetTarget(varCount, CUtil.IntToString(index), true, false, getVars(state));
			CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
	}

	/**
	 * Reads barcodes through newlandScanner; the third and fourth arguments are evaluated as
	 * numbers.
	 */
	void runReadAndCount(StateSnapshot state)
	{
		CMyToken token;
		String varValue;
		String varCount;
		String arg1;
		String arg2;
		int arg1Value;
		boolean arg2Value;
		StringHolder barcodes;
		IntHolder count;
		int errorId;

		token = new CMyToken(getLabel(state), tokenDelimiter);
		varValue = token.GetNextToken();
		varCount = token.GetNextToken();
		arg1 = CalculaExpressaoNum(token.GetNextToken(), getVars(state));
		arg2 = CalculaExpressaoNum(token.GetNextToken(), getVars(state));
		arg1Value = CUtil.StringToInt(arg1);
		// Only a value of exactly 1 gives true; any other number, including 2, gives false.
		arg2Value = (CUtil.StringToInt(arg2) == 1);

		barcodes = new StringHolder("");
		count = new IntHolder(0);
		errorId = CDadosCarregados.newlandScanner.readBarcode(arg1Value, arg2Value, barcodes, count);
		if (errorId != 0)
		{
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.newlandScanner.errorMessage,
					"1.2229", state.index);
			return;
		}

		SetTarget(varValue, barcodes.value, true, true, getVars(state));
		SetTarget(varCount, CUtil.IntToString(count.value), true, false, getVars(state));
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Replaces the shared printer session with a new scanner session and connects it on this
	 * activity's handler.
	 */
	void initDatalogicApi(StateSnapshot state)
	{
		int errorId;

		// The old session is disconnected before replacement, and its result is ignored. If
		// construction then fails, the field still refers to that disconnected session.
		if (CDadosCarregados.datalogicScanner != null)
			CDadosCarregados.datalogicScanner.disconnect();

		try
		{
			CDadosCarregados.datalogicScanner = new DatalogicScanner();
		}
		catch (Exception e)
		{
			CDadosCarregados.setPrintCommand(getErrorState(state), -908,
					"Error initializing Datalogic API!\r\n" + CUtil.describeException(e), "1.1404", state.index);
			return;
		}
		catch (Error e)
		{
			CDadosCarregados.setPrintCommand(getErrorState(state), -908,
					"Error initializing Datalogic API!\r\n" + CUtil.describeError(e), "1.2229", state.index);
			return;
		}

		errorId = CDadosCarregados.datalogicScanner.connect(this, uiHandler);
		if (errorId != 0)
		{
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId,
					CDadosCarregados.datalogicScanner.errorMessage, "1.1403", state.index);
		}
		else
		{
			CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
	}

	/**
	 * The session is cleared only when disconnect succeeds; on failure it stays set, so a later
	 * close can retry.
	 */
	static void closeDatalogicApi(StateSnapshot state)
	{
		int errorId;

		if (CDadosCarregados.datalogicScanner != null)
		{
			errorId = CDadosCarregados.datalogicScanner.disconnect();
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId,
						CDadosCarregados.datalogicScanner.errorMessage, "1.1405", state.index);
			}
			else
			{
				CDadosCarregados.datalogicScanner = null;
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.1406", state.index);
	}

	void startDatalogicScan(StateSnapshot state)
	{
		CMyToken token;
		int errorId;

		token = new CMyToken(getLabel(state), tokenDelimiter);

		if (CDadosCarregados.datalogicScanner != null)
		{
			// Both names are stored as written, not evaluated. They are set before keys are
			// enabled, so the session already has them when enabling runs.
			CDadosCarregados.datalogicScanner.dataName = token.GetNextToken();
			CDadosCarregados.datalogicScanner.dataTag = token.GetNextToken();
			errorId = CDadosCarregados.datalogicScanner.enableKeys(true);
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId,
						CDadosCarregados.datalogicScanner.errorMessage, "1.1407", state.index);
			}
			else
				CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.2230", state.index);
	}

	void stopDatalogicScan(StateSnapshot state)
	{
		int errorId;

		if (CDadosCarregados.datalogicScanner != null)
		{
			errorId = CDadosCarregados.datalogicScanner.enableKeys(false);
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId,
						CDadosCarregados.datalogicScanner.errorMessage, "1.1408", state.index);
			}
			else
				CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.2231", state.index);
	}

	void setDatalogicIntArray(StateSnapshot state)
	{
		CMyToken token;
		String arrayValue;
		int i;
		int count;
		int errorId;
		int[] availableItems;

		token = new CMyToken(getLabel(state), tokenDelimiter);
		token.GetNextToken();
		// The expression is evaluated before the session check, so it runs even when the scanner
		// is not connected.
		arrayValue = CalculaExpressaoStr(token.GetNextToken(), getVars(state));

		if (CDadosCarregados.datalogicScanner != null)
		{
			count = CUtil.countChar(arrayValue, '\r') + 1;
			availableItems = new int[count];

			token = new CMyToken(arrayValue, "\r");
			i = 0;
			while (token.HasTokens() && i < count)
			{
				arrayValue = token.GetNextToken();
				if (!arrayValue.equals(""))
				{
					availableItems[i] = CUtil.StringToInt(arrayValue);
					i++;
				}
			}

			errorId = CDadosCarregados.datalogicScanner.enableSymbologies(availableItems, i);
			if (errorId != 0)
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId,
						CDadosCarregados.datalogicScanner.errorMessage, "1.1410", state.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.2232", state.index);
	}

	void readDatalogicStrings(StateSnapshot state)
	{
		CMyToken token;
		String symbolName;
		String varCount;
		String varArray;
		String separator;
		IntArrayHolder availableItems;
		IntHolder itemCount;
		int errorId;
		int i;
		int index;

		token = new CMyToken(getLabel(state), tokenDelimiter);
		varArray = token.GetNextToken();
		varCount = token.GetNextToken();
		separator = CUtil.unescapeControlChars(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
		if (separator.equals(""))
			separator = "\r";

		if (CDadosCarregados.datalogicScanner != null)
		{
			availableItems = new IntArrayHolder(null);
			itemCount = new IntHolder(0);
			errorId = CDadosCarregados.datalogicScanner.getEnabledSymbologies(availableItems, itemCount);
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId,
						CDadosCarregados.datalogicScanner.errorMessage, "1.1411", state.index);
			}
			else
			{
				symbolName = "";
				index = 0;

				for (i = 0; i < itemCount.value; i++)
				{
					if (availableItems.values[i] != 0)
					{
						if (index > 0)
							symbolName += separator;
						symbolName += CUtil.IntToString(availableItems.values[i]);
						index++;
					}
				}

				SetTarget(varArray, symbolName, true, true, getVars(state));
				SetTarget(varCount, CUtil.IntToString(index), true, false, getVars(state));
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.2233", state.index);
	}

	void readDatalogicValues(StateSnapshot state)
	{
		CMyToken token;
		String varValue;
		String varCount;
		String arg1;
		String arg2;
		int arg1Value;
		boolean arg2Value;
		StringHolder barcodes;
		IntHolder count;
		int errorId;

		token = new CMyToken(getLabel(state), tokenDelimiter);
		varValue = token.GetNextToken();
		varCount = token.GetNextToken();
		arg1 = CalculaExpressaoNum(token.GetNextToken(), getVars(state));
		arg2 = CalculaExpressaoNum(token.GetNextToken(), getVars(state));
		arg1Value = CUtil.StringToInt(arg1);
		arg2Value = (CUtil.StringToInt(arg2) == 1);

		if (CDadosCarregados.datalogicScanner != null)
		{
			barcodes = new StringHolder("");
			count = new IntHolder(0);
			errorId = CDadosCarregados.datalogicScanner.readBarcode(arg1Value, arg2Value, barcodes, count);
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId,
						CDadosCarregados.datalogicScanner.errorMessage, "1.1409", state.index);
			}
			else
			{
				SetTarget(varValue, barcodes.value, true, true, getVars(state));
				SetTarget(varCount, CUtil.IntToString(count.value), true, false, getVars(state));
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.2234", state.index);
	}

	/**
	 * Lists the available scanners, with names and class names joined by the separator, plus their
	 * count. It uses a static call, so it works without an open EMDK session.
	 */
	void listEmdkScanners(StateSnapshot state)
	{
		CMyToken token;
		String nomeCampo;
		String campoComandos;
		String fieldContents;
		String separador;
		StringHolder scanners;
		StringHolder classNames;
		IntHolder count;
		StringHolder outError;
		int errorId;

		token = new CMyToken(getLabel(state), tokenDelimiter);
		nomeCampo = token.GetNextToken();
		campoComandos = token.GetNextToken();
		fieldContents = token.GetNextToken();
		separador = CUtil.unescapeControlChars(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
		// An empty separator falls back to "\r".
		if (separador.length() == 0)
			separador = "\r";

		scanners = new StringHolder("");
		classNames = new StringHolder("");
		count = new IntHolder(0);
		outError = new StringHolder("");
		errorId = EmdkScanner.listScanners(this, scanners, classNames, count, separador, outError);

		if (errorId != 0)
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, outError.value, "1.1402", state.index);
		else
		{
			SetTarget(nomeCampo, scanners.value, true, true, getVars(state));
			SetTarget(campoComandos, classNames.value, true, true, getVars(state));
			SetTarget(fieldContents, CUtil.IntToString(count.value), true, false, getVars(state));
			CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
	}

	void initEmdkApi(StateSnapshot state)
	{
		CMyToken token;
		String nomeLeitor;
		int errorId;

		token = new CMyToken(getLabel(state), tokenDelimiter);
		nomeLeitor = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
		// Any existing handler is disposed before a new one is created; its result is ignored.
		if (CDadosCarregados.emdkScanner != null)
			CDadosCarregados.emdkScanner.disposeScanner();

		try
		{
			CDadosCarregados.emdkScanner = new EmdkScanner();
		}
		catch (Exception e)
		{
			CDadosCarregados.setPrintCommand(getErrorState(state), -908,
					"Error initializing EMDK API!\r\n" + CUtil.describeException(e), "1.1958", state.index);
			return;
		}
		catch (Error e)
		{
			CDadosCarregados.setPrintCommand(getErrorState(state), -908,
					"Error initializing EMDK API!\r\n" + CUtil.describeError(e), "1.1403", state.index);
			return;
		}

		errorId = CDadosCarregados.emdkScanner.initScanner(this, nomeLeitor);
		if (errorId != 0)
		{
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.emdkScanner.lastError,
					"1.1404", state.index);
			// A handler that did not start has no BarcodeManager: it is not kept for listScanners
			CDadosCarregados.emdkScanner = null;
		}
		else
			CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Unlike closeDatalogicApi, the handler is dropped whether or not disposal succeeds, so the
	 * next init always starts from null.
	 */
	static void closeEmdkApi(StateSnapshot state)
	{
		int errorId;

		if (CDadosCarregados.emdkScanner != null)
		{
			errorId = CDadosCarregados.emdkScanner.disposeScanner();
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.emdkScanner.lastError,
						"1.1405", state.index);
				CDadosCarregados.emdkScanner = null;
			}
			else
			{
				CDadosCarregados.emdkScanner = null;
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.1406", state.index);
	}

	void startEmdkScan(StateSnapshot state)
	{
		CMyToken token;
		int errorId;

		token = new CMyToken(getLabel(state), tokenDelimiter);

		if (CDadosCarregados.emdkScanner != null)
		{
			// Both names are stored as written and set before continuous reading is turned on.
			CDadosCarregados.emdkScanner.scanTag = token.GetNextToken();
			CDadosCarregados.emdkScanner.scanSource = token.GetNextToken();
			errorId = CDadosCarregados.emdkScanner.setContinuousRead(true);
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId,
						CDadosCarregados.emdkScanner.lastError, "1.1407", state.index);
			}
			else
				CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.1959", state.index);
	}

	void stopEmdkScan(StateSnapshot state)
	{
		int errorId;

		if (CDadosCarregados.emdkScanner != null)
		{
			errorId = CDadosCarregados.emdkScanner.setContinuousRead(false);
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId,
						CDadosCarregados.emdkScanner.lastError, "1.1408", state.index);
			}
			else
				CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.1960", state.index);
	}

	void setEmdkIntArray(StateSnapshot state)
	{
		CMyToken token;
		String arrayValue;
		int i;
		int count;
		int errorId;
		int[] availableItems;

		// Here the argument is evaluated only when a session exists, unlike setDatalogicIntArray.
		if (CDadosCarregados.emdkScanner != null)
		{
			token = new CMyToken(getLabel(state), tokenDelimiter);
			token.GetNextToken();
			arrayValue = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
			count = CUtil.countChar(arrayValue, '\r') + 1;
			availableItems = new int[count];

			token = new CMyToken(arrayValue, "\r");
			i = 0;
			while (token.HasTokens() && i < count)
			{
				arrayValue = token.GetNextToken();
				if (!arrayValue.equals(""))
				{
					availableItems[i] = CUtil.StringToInt(arrayValue);
					i++;
				}
			}

			errorId = CDadosCarregados.emdkScanner.enableSymbologies(availableItems, i);
			if (errorId != 0)
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.emdkScanner.lastError,
						"1.1410", state.index);
			else
				CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.1961", state.index);
	}

	void readEmdkStrings(StateSnapshot state)
	{
		CMyToken token;
		String symbolName;
		String varCount;
		String varArray;
		String separator;
		IntArrayHolder availableItems;
		IntHolder itemCount;
		int errorId;
		int i;
		int index;

		if (CDadosCarregados.emdkScanner != null)
		{
			token = new CMyToken(getLabel(state), tokenDelimiter);
			varArray = token.GetNextToken();
			varCount = token.GetNextToken();
			separator = CUtil.unescapeControlChars(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
			if (separator.equals(""))
				separator = "\r";

			availableItems = new IntArrayHolder(null);
			itemCount = new IntHolder(0);
			errorId = CDadosCarregados.emdkScanner.getEnabledSymbologies(availableItems, itemCount);
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.emdkScanner.lastError,
						"1.1411", state.index);
			}
			else
			{
				symbolName = "";
				index = 0;

				for (i = 0; i < itemCount.value; i++)
				{
					if (availableItems.values[i] != 0)
					{
						if (index > 0)
							symbolName += separator;
						symbolName += CUtil.IntToString(availableItems.values[i]);
						index++;
					}
				}

				SetTarget(varArray, symbolName, true, true, getVars(state));
				SetTarget(varCount, CUtil.IntToString(index), true, false, getVars(state));
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.1962", state.index);
	}

	void readEmdkValues(StateSnapshot state)
	{
		CMyToken token;
		String varValue;
		String varCount;
		String arg1;
		String arg2;
		int arg1Value;
		boolean arg2Value;
		StringHolder barcodes;
		IntHolder count;
		int errorId;

		if (CDadosCarregados.emdkScanner != null)
		{
			token = new CMyToken(getLabel(state), tokenDelimiter);
			varValue = token.GetNextToken();
			varCount = token.GetNextToken();
			arg1 = CalculaExpressaoNum(token.GetNextToken(), getVars(state));
			arg2 = CalculaExpressaoNum(token.GetNextToken(), getVars(state));
			arg1Value = CUtil.StringToInt(arg1);
			arg2Value = (CUtil.StringToInt(arg2) == 1);

			barcodes = new StringHolder("");
			count = new IntHolder(0);
			// Same argument rules as readEmdkValues' peers: only 1 in the second number gives
			// true.
			errorId = CDadosCarregados.emdkScanner.softScan(arg1Value, arg2Value, barcodes, count);
			if (errorId != 0)
			{
				CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.emdkScanner.lastError,
						"1.1409", state.index);
			}
			else
			{
				SetTarget(varValue, barcodes.value, true, true, getVars(state));
				SetTarget(varCount, CUtil.IntToString(count.value), true, false, getVars(state));
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		}
		else
			CDadosCarregados.setPrintCommand(getErrorState(state), -912, "Scanner not connected!", "1.1963", state.index);
	}

	void connectPeripheral(StateSnapshot state)
	{
		CMyToken token;
		int errorId;

		token = new CMyToken(getLabel(state), tokenDelimiter);
		// The argument is evaluated, but its value is not used
		CalculaExpressaoStr(token.GetNextToken(), getVars(state));

		errorId = CDadosCarregados.portMonitor.connect(this);
		if (errorId != 0)
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.portMonitor.errorMessage,
					"1.1421", state.index);
		else
			CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	static void disconnectPeripheral(StateSnapshot state)
	{
		int errorId;

		errorId = CDadosCarregados.portMonitor.disconnect();
		if (errorId != 0)
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.portMonitor.errorMessage,
					"1.1424", state.index);
		else
			CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Sets the address and name filters, then enables the peripheral.
	 */
	void enablePeripheral(StateSnapshot state)
	{
		CMyToken token;
		String address;
		String filter;
		int errorId;

		token = new CMyToken(getLabel(state), tokenDelimiter);
		address = token.GetNextToken();
		filter = token.GetNextToken();

		// Filters are assigned before enabling, so they are in place when setEnabled(true) runs.
		// They are stored as raw tokens, not evaluated.
		CDadosCarregados.portMonitor.filterAddress = address;
		CDadosCarregados.portMonitor.filterName = filter;
		errorId = CDadosCarregados.portMonitor.setEnabled(true);
		if (errorId != 0)
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.portMonitor.errorMessage,
					"1.1425", state.index);
		else
			CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	void disablePeripheral(StateSnapshot state)
	{
		int errorId;

		errorId = CDadosCarregados.portMonitor.setEnabled(false);
		if (errorId != 0)
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.portMonitor.errorMessage,
					"1.1426", state.index);
		else
			CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	void setPeripheralIntArray(StateSnapshot state)
	{
		CMyToken token;
		String arrayValue;
		int i;
		int count;
		int errorId;
		int[] availableItems;

		token = new CMyToken(getLabel(state), tokenDelimiter);
		token.GetNextToken();
		arrayValue = CalculaExpressaoStr(token.GetNextToken(), getVars(state));

		// Same parsing as runSetIntArray: count is an upper bound, and i is the number of
		// non-blank lines.
		count = CUtil.countChar(arrayValue, '\r') + 1;
		availableItems = new int[count];

		token = new CMyToken(arrayValue, "\r");
		i = 0;
		while (token.HasTokens() && i < count)
		{
			arrayValue = token.GetNextToken();
			if (!arrayValue.equals(""))
			{
				availableItems[i] = CUtil.StringToInt(arrayValue);
				i++;
			}
		}

		errorId = CDadosCarregados.portMonitor.enableSymbologies(availableItems, i);
		if (errorId != 0)
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.portMonitor.errorMessage,
					"1.1428", state.index);
		else
			CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	void readPeripheralStrings(StateSnapshot state)
	{
		CMyToken token;
		String symbolName;
		String varCount;
		String varArray;
		String separator;
		IntArrayHolder availableItems;
		IntHolder itemCount;
		int errorId;
		int i;
		int index;

		token = new CMyToken(getLabel(state), tokenDelimiter);
		varArray = token.GetNextToken();
		varCount = token.GetNextToken();
		separator = CUtil.unescapeControlChars(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
		if (separator.equals(""))
			separator = "\r";

		availableItems = new IntArrayHolder(null);
		itemCount = new IntHolder(0);
		errorId = CDadosCarregados.portMonitor.readStrings(availableItems, itemCount);
		if (errorId != 0)
		{
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.portMonitor.errorMessage,
					"1.1429", state.index);
		}
		else
		{
			symbolName = "";
			index = 0;

			// Zero entries are dropped, and index counts what was written.
			for (i = 0; i < itemCount.value; i++)
			{
				if (availableItems.values[i] != 0)
				{
					if (index > 0)
						symbolName += separator;
					symbolName += CUtil.IntToString(availableItems.values[i]);
					index++;
				}
			}

			SetTarget(varArray, symbolName, true, true, getVars(state));
			SetTarget(varCount, CUtil.IntToString(index), true, false, getVars(state));
			CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
	}

	void readPeripheralValues(StateSnapshot state)
	{
		CMyToken token;
		String varValue;
		String varCount;
		String arg1;
		String arg2;
		int arg1Value;
		boolean arg2Value;
		StringHolder barcodes;
		IntHolder count;
		int errorId;

		token = new CMyToken(getLabel(state), tokenDelimiter);
		varValue = token.GetNextToken();
		varCount = token.GetNextToken();
		arg1 = CalculaExpressaoNum(token.GetNextToken(), getVars(state));
		arg2 = CalculaExpressaoNum(token.GetNextToken(), getVars(state));
		arg1Value = CUtil.StringToInt(arg1);
		arg2Value = (CUtil.StringToInt(arg2) == 1);

		barcodes = new StringHolder("");
		count = new IntHolder(0);
		errorId = CDadosCarregados.portMonitor.readValues(arg1Value, arg2Value, barcodes, count);
		if (errorId != 0)
		{
			CDadosCarregados.setPrintCommand(getErrorState(state), errorId, CDadosCarregados.portMonitor.errorMessage,
					"1.1427", state.index);
		}
		else
		{
			SetTarget(varValue, barcodes.value, true, true, getVars(state));
			SetTarget(varCount, CUtil.IntToString(count.value), true, false, getVars(state));
			CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
	}

	/**
	 * Queues applyLayout on the UI thread through uiHandler, then clears busy2 on the calling
	 * thread.
	 */
	void postAndResetBusy(StateSnapshot state)
	{
		CUtil.runOnUiThread(true, uiHandler, new Refreshable()
		{
			@Override
			public void refresh()
			{
				CMyFormDlg.this.applyLayout();
			}
		});
		busy2 = false;
	}

	/**
	 * Loads a native library into one of ten shared slots, chosen by the DLL(n) prefix of the
	 * first argument.
	 */
	void loadDllCmd(StateSnapshot state)
	{
		CMyToken token;
		String internalId;
		String dllPath;
		int intId;
		String errorMsg;

		token = new CMyToken(getLabel(state), tokenDelimiter);
		// Takes the text between "DLL(" and ")" and evaluates it as a number, so the id may be an
		// expression.
		internalId = CUtil.extractEnclosed("DLL(", token.GetNextToken(), ")");
		intId = CUtil.StringToInt(CalculaExpressaoNum(internalId, getVars(state)));
		// The path is evaluated as a string expression, then normalized.
		dllPath = CUtil.toForwardSlashes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));

		// Library slots are numbered 1 to 10
		if (intId < 1 || intId > 10)
			CDadosCarregados.setPrintCommand(getErrorState(state), -6, "Invalid DLL ID!\r\nID: " + CUtil.IntToString(intId),
					"1.798", state.index);
		else
		{
			// Converts the 1-based id to an array index: DLL(1) uses slot 0, and DLL(10) uses slot
			// 9.
			intId--;

			// The slot is written before the check, so a failed load leaves it at 0. A handle of 0
			// marks failure.
			CDadosCarregados.nativeLibraries[intId] = NativeDll.LoadLibrary(dllPath);
			if (CDadosCarregados.nativeLibraries[intId] == 0L)
			{
				errorMsg = NativeDll.GetLastError();
				CDadosCarregados.setPrintCommand(getErrorState(state), -801, "Error Loading DLL!\r\n" + errorMsg, "1.799",
						state.index);
			}
			else
				CDadosCarregados.clearPrintCommand(getErrorState(state));
		}
	}

	/**
	 * Frees the library in the slot named by DLL(n). Here the whole field name holds the id, with
	 * no token split.
	 */
	void unloadDllCmd(StateSnapshot state)
	{
		String arg0;
		String errorMsg;
		int intId;

		arg0 = CUtil.extractEnclosed("DLL(", getLabel(state), ")");
		intId = CUtil.StringToInt(CalculaExpressaoNum(arg0, getVars(state)));

		if (intId < 1 || intId > 10)
			CDadosCarregados.setPrintCommand(getErrorState(state), -6, "Invalid DLL ID!\r\nID: " + CUtil.IntToString(intId),
					"1.800", state.index);
		else
		{
			intId--;

			if (!NativeDll.FreeLibrary(CDadosCarregados.nativeLibraries[intId]))
			{
				errorMsg = NativeDll.GetLastError();
				CDadosCarregados.setPrintCommand(getErrorState(state), -802, "Error Unloading DLL!\r\n" + errorMsg, "1.801",
						state.index);
			}
			else
				CDadosCarregados.clearPrintCommand(getErrorState(state));

			// The slot is reset to 0 whether or not FreeLibrary succeeded.
			CDadosCarregados.nativeLibraries[intId] = 0;
		}
	}

	/*
	 * Each command handler splits the state's field name on tokenDelimiter and reads the tokens in a
	 * fixed order, so the order of GetNextToken calls must match the layout of the command. Success is
	 * reported with clearPrintCommand and failure with setPrintCommand, except where a handler returns
	 * early without either.
	 */
	/**
	 * Token order is: DLL id, library name, function name, an ignored number, offsetArgs, runInfo,
	 * target variable name, function arguments, an ignored number, flags. The target name and the
	 * argument text are passed through as written, not evaluated.
	 */
	void runDllCommand(final StateSnapshot state) {
		final String dllName;
		String strME;
		final String functionName, functionArgs, targetVar;
		final int offsetArgs, runInfo, flags;

		String dllId;
		final long handle;

		String dllName1;
		boolean selfUnload;
		final StringHolder ret;

		CMyToken f1 = new CMyToken(CMyFormDlg.getLabel(state),
				CMyFormDlg.tokenDelimiter);

		dllId = f1.GetNextToken();
		strME = f1.GetNextToken();
		dllName = CalculaExpressaoStr(strME, CMyFormDlg.getVars(state));

		strME = f1.GetNextToken();
		functionName = CalculaExpressaoStr(strME, CMyFormDlg.getVars(state));

		// evaluated, but the value is not used
		strME = f1.GetNextToken();
		CUtil.StringToInt(CalculaExpressaoNum(strME,
				CMyFormDlg.getVars(state)));

		strME = f1.GetNextToken();
		offsetArgs = CUtil.StringToInt(CalculaExpressaoNum(strME,
				CMyFormDlg.getVars(state)));

		strME = f1.GetNextToken();
		runInfo = CUtil.StringToInt(CalculaExpressaoNum(strME,
				CMyFormDlg.getVars(state)));

		targetVar = f1.GetNextToken();
		functionArgs = f1.GetNextToken();

		// evaluated, but the value is not used
		strME = f1.GetNextToken();
		CUtil.StringToInt(CalculaExpressaoNum(strME,
				CMyFormDlg.getVars(state)));

		strME = f1.GetNextToken();
		flags = CUtil.StringToInt(CalculaExpressaoNum(strME,
				CMyFormDlg.getVars(state)));

		dllName1 = CUtil.toForwardSlashes(dllName);

		// Stays -1 when no DLL id is given, which later selects the load-call-free path.
		int asmSlotIndex = -1;
		if (!dllId.equals("")) {
			strME = CUtil.extractEnclosed("DLL(", dllId, ")");
			asmSlotIndex = CUtil.StringToInt(CalculaExpressaoNum(strME,
					CMyFormDlg.getVars(state)));
			// IDs run from 1 to 10 and map to nativeLibraries slots 0 to 9, so "DLL(3)" uses slot
			// 2.
			if (asmSlotIndex < 1 || asmSlotIndex > 10) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -6,
						"Invalid DLL ID!\r\nID: "
								+ CUtil.IntToString(asmSlotIndex), "1.802",
						state.index);
				return;
			}
			asmSlotIndex = asmSlotIndex - 1;
			if (CDadosCarregados.nativeLibraries[asmSlotIndex] == 0) {
				CDadosCarregados
						.setPrintCommand(
								CMyFormDlg.getErrorState(state),
								-803,
								"DLL not loaded!\r\nID: "
										+ CUtil.IntToString((asmSlotIndex + 1)),
								"1.803", state.index);
				return;
			}
		}

		// without a DLL id the library is loaded here and freed after the call
		if (asmSlotIndex >= 0) {
			handle = CDadosCarregados.nativeLibraries[asmSlotIndex];
		} else {
			handle = NativeDll.LoadLibrary(dllName1);
			if (handle == 0) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -801,
						"Error Loading DLL!\r\n" + NativeDll.GetLastError(),
						"1.804", state.index);
				return;
			}
		}
		ret = new StringHolder("");
		// ret and handle2 are final so the anonymous Refreshable can capture them.
		final long handle2 = handle;
		CUtil.runOnUiThread(true, uiHandler, new Refreshable() {

			@Override
			public void refresh() {
				ret.value = NativeDll.DllRun(CMyFormDlg.this,
						CMyFormDlg.getVars(state), handle2, functionName,
						functionArgs, flags, offsetArgs, runInfo, targetVar);
			}
		});
		// The library is freed before the result is examined, so it is unloaded even when the
		// function call reports an error.
		if (asmSlotIndex < 0) {
			if (!NativeDll.FreeLibrary(handle)) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -802,
						"Error Unlading DLL!\r\n" + NativeDll.GetLastError(),
						"1.801", state.index);
				// When the free fails, the -802 error is kept unless the result check below
				// replaces it, because clearPrintCommand is then skipped.
				selfUnload = true;
			} else {
				selfUnload = false;
			}
		} else {
			selfUnload = false;
		}

		// "0:" must be tested before the bare "0" prefix, since "0:" also starts with "0". For
		// "0:not found", the message gets "not found", the text after the first two characters.
		if (ret.value.startsWith("0:")) {
			CDadosCarregados.setPrintCommand(CMyFormDlg.getErrorState(state),
					-804,
					"Error loading function from dll!\r\n"
							+ CUtil.substringFrom(ret.value, 2), "1.805",
					state.index);
			return;
		}
		// A result that starts with "0" but has no colon carries no text, so the native last-error
		// string is reported instead.
		if (ret.value.startsWith("0") ) {
			CDadosCarregados.setPrintCommand(CMyFormDlg.getErrorState(state),
					-804,
					"Error loading function from dll!\r\n"
							+ NativeDll.GetLastError(), "1.806", state.index);
			return;
		}
		if (!selfUnload) {
			CDadosCarregados.clearPrintCommand(CMyFormDlg.getErrorState(state));
			return;
		}
	}

	/**
	 * Tokens are CTRL(id), the script expression and a target variable name. An unknown control id
	 * returns without touching the error state.
	 */
	void runScriptCommand(StateSnapshot state) {
		String strME;
		int controlId;
		HtmlViewControl ctl;
		String output, targetVar;
		StringHolder result;

		CMyToken f1 = new CMyToken(CMyFormDlg.getLabel(state),
				CMyFormDlg.tokenDelimiter);

		strME = f1.GetNextToken();
		controlId = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", strME, ")"));
		strME = f1.GetNextToken();
		output = CalculaExpressaoStr(strME, CMyFormDlg.getVars(state));

		strME = f1.GetNextToken();
		targetVar = strME;

		ctl = null;
		// Takes the first control whose viewId matches. The same search is used by
		// fetchControlValue and navigateControl.
		for (int iControl = 0; iControl < controlList.frameCount; ++iControl) {
			if (controlList.frameControls[iControl].tabOrder == controlId) {
				ctl = controlList.frameControls[iControl];
				break;
			}
		}
		if (ctl == null) {
			return;
		}
		// With no target name the script's result is discarded and only its error text is used.
		if (targetVar.equals("")) {
			strME = ctl.runScript(output, null);
		} else {
			result = new StringHolder("");
			strME = ctl.runScript(output, result);
			// An empty string from runScript means success, so the target is written only then.
			// Any other text is the error message.
			if (strME.equals("")) {
				SetTarget(targetVar, result.value, true, true,
						CMyFormDlg.getVars(state));
			}
		}
		if (!strME.equals("")) {
			CDadosCarregados.setPrintCommand(CMyFormDlg.getErrorState(state),
					-1, "Script execution error!\r\n" + strME, "1.2119",
					state.index);
			return;
		}
		CDadosCarregados.clearPrintCommand(CMyFormDlg.getErrorState(state));
		return;
	}

	/**
	 * Tokens are CTRL(id) and a target variable name. An unknown id returns silently, and this
	 * handler never sets or clears the error state.
	 */
	void fetchControlValue(StateSnapshot state) {
		String strME;
		int controlId;
		HtmlViewControl ctl;
		String targetVar;
		final StringHolder result;
		final HtmlViewControl ctl1;

		CMyToken f1 = new CMyToken(CMyFormDlg.getLabel(state),
				CMyFormDlg.tokenDelimiter);

		strME = f1.GetNextToken();
		controlId = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", strME, ")"));

		strME = f1.GetNextToken();
		targetVar = strME;

		ctl = null;
		for (int iControl = 0; iControl < controlList.frameCount; ++iControl) {
			if (controlList.frameControls[iControl].tabOrder == controlId) {
				ctl = controlList.frameControls[iControl];
				break;
			}
		}
		if (ctl == null) {
			return;
		}
		result = new StringHolder("");
		ctl1 = ctl;
		// The HTML is read through uiHandler, like the DLL call, and result.value is copied to the
		// target right after this call.
		CUtil.runOnUiThread(true, uiHandler, new Refreshable() {

			@Override
			public void refresh() {
				result.value = ctl1.getHtml();
			}
		});

		SetTarget(targetVar, result.value, true, true, CMyFormDlg.getVars(state));
		return;
	}

	/**
	 * Option 1 loads an address and is the only option that reads further tokens. Options 2 to 5
	 * are back, forward, stop and reload. Any other value leaves strME empty and is reported as
	 * success.
	 */
	void navigateControl(StateSnapshot state) {
		String strME;
		int controlId;
		HtmlViewControl ctl;

		CMyToken f1;
		int option, method;
		String address, verifyString;

		HttpEntity requestBody2;

		f1 = new CMyToken(CMyFormDlg.getLabel(state),
				CMyFormDlg.tokenDelimiter);
		strME = f1.GetNextToken();
		controlId = CUtil.StringToInt(CUtil.extractEnclosed("CTRL(", strME, ")"));

		strME = f1.GetNextToken();
		option = CUtil.StringToInt(CalculaExpressaoNum(strME,
				CMyFormDlg.getVars(state)));

		ctl = null;
		for (int iControl = 0; iControl < controlList.frameCount; ++iControl) {
			if (controlList.frameControls[iControl].tabOrder == controlId) {
				ctl = controlList.frameControls[iControl];
				break;
			}
		}
		if (ctl == null) {
			return;
		}
		strME = "";
		if (option == 1) {
			strME = f1.GetNextToken();
			method = CUtil.StringToInt(CalculaExpressaoNum(strME,
					CMyFormDlg.getVars(state)));

			strME = f1.GetNextToken();
			address = CalculaExpressaoStr(strME, CMyFormDlg.getVars(state));

			strME = f1.GetNextToken();
			verifyString = CalculaExpressaoStr(strME,
					CMyFormDlg.getVars(state));

			// from here on, option holds the request body encoding
			strME = f1.GetNextToken();
			option = CUtil.StringToInt(CalculaExpressaoNum(strME,
					CMyFormDlg.getVars(state)));

			strME = f1.GetNextToken(); // requestBody
			strME = CalculaExpressaoStr(strME, CMyFormDlg.getVars(state));

			// Only method 2 sends a body. Encodings are 2 UTF-7, 3 ISO-8859, 4 StringEntity's own
			// default, 5 8-bit, and anything else UTF-8.
			if (method == 2) {
				if (option == 2) {
					requestBody2 = new ByteArrayEntity(
							CUtil.toUtf7Bytes(strME));
				} else if (option == 3) {
					requestBody2 = new ByteArrayEntity(
							CUtil.toLatin1Bytes(strME));
				} else if (option == 4) {
					try {
						requestBody2 = new StringEntity(strME);
					} catch (UnsupportedEncodingException e) {
						// Returns without setting or clearing the error state.
						return;
					}
				} else if (option == 5) {
					requestBody2 = new ByteArrayEntity(
							CUtil.stringToBytes(strME));
				} else {
					requestBody2 = new ByteArrayEntity(
							CUtil.toUtf8Bytes(strME));
				}
				strME = ctl.loadAddress(2, address, verifyString, requestBody2);
			} else {
				strME = ctl.loadAddress(1, address, verifyString, null);
			}
		} else {
			if (option == 2) {
				strME = ctl.goBack();
			} else if (option == 3) {
				strME = ctl.goForward();
			} else if (option == 4) {
				strME = ctl.stopPageLoad();
			} else if (option == 5) {
				strME = ctl.reloadPage();
			}
		}
		if (!strME.equals("")) {
			CDadosCarregados.setPrintCommand(CMyFormDlg.getErrorState(state),
					-1, "Navigation error!\r\n" + strME, "1.2056", state.index);
			return;
		}
		CDadosCarregados.clearPrintCommand(CMyFormDlg.getErrorState(state));
		return;
	}

	/**
	 * The only token is the name of the variable that receives the token ID. The parameter
	 * PUSH_NOTIFICATION_ENABLED must be exactly 1.
	 */
	void registerPushToken(StateSnapshot state) {
		String strME;
		String result;
		int flags;

		CMyToken f1 = new CMyToken(CMyFormDlg.getLabel(state),
				CMyFormDlg.tokenDelimiter);
		strME = f1.GetNextToken();
		result = strME;
		strME = CUtil.getTerminalParameter(new SqlResultSet(
				CDadosCarregados.mainDatabase),
				"PUSH_NOTIFICATION_ENABLED", null);
		flags = CUtil.StringToInt(strME);
		if (flags != 1) {
			CDadosCarregados.setPrintCommand(CMyFormDlg.getErrorState(state),
					-1, "Push Notifications are not active!", "1.2050",
					state.index);
			return;
		}
		CDadosCarregados.previousForm.registerPushReceiver();
		// wait until the registration has finished or failed
		for (;;) {
			SharedPreferences prefs1 = this.getSharedPreferences("KClient",
					MODE_PRIVATE);
			// GMC_REGISTERED is 0 while pending, -1 on failure with text in
			// GMC_REGISTER_TOKEN_ERROR, and any other value on success. This thread blocks,
			// polling every 250 ms, until it becomes non-zero.
			flags = prefs1.getInt("GMC_REGISTERED", 0);
			if (flags != 0) {
				SharedPreferences prefs2 = this.getSharedPreferences("KClient",
						MODE_PRIVATE);
				if (flags == -1) {
					strME = prefs2.getString("GMC_REGISTER_TOKEN_ERROR", "");
					CDadosCarregados.setPrintCommand(
							CMyFormDlg.getErrorState(state),
							-1,
							"Error retrieving token ID!\r\n"
									+ strME, "1.2051",
							state.index);
					return;
				}
				SetTarget(result, prefs2.getString("GMC_REGISTER_TOKEN", ""),
						true, true, CMyFormDlg.getVars(state));

				CDadosCarregados.clearPrintCommand(CMyFormDlg
						.getErrorState(state));
				return;
			}
			CUtil.sleepMillis(250);
		}
	}

	/**
	 * Tokens are the result variable name, the bundle mapping list, two skipped tokens, and the
	 * operation. Only operation 1 sets ready to true.
	 */
	void loadNotificationMessage(StateSnapshot state) {
		String strME;
		String result, extraInfo;
		int operation;
		boolean isReady;

		CMyToken f1 = new CMyToken(CMyFormDlg.getLabel(state),
				CMyFormDlg.tokenDelimiter);
		strME = f1.GetNextToken();
		result = strME;
		strME = f1.GetNextToken();
		extraInfo = strME;
		strME = f1.GetNextToken();
		strME = f1.GetNextToken();

		strME = f1.GetNextToken();
		operation = CUtil.StringToInt(CalculaExpressaoNum(strME,
				CMyFormDlg.getVars(state)));

		isReady = (operation == 1);
		if (CDadosCarregados.lastError == null) {
			CDadosCarregados.setPrintCommand(
					CMyFormDlg.getErrorState(state),
					-1,
					"Error retrieving notification message!\r\nNo message found!",
					"1.2052", state.index);
		} else {
			SetTarget(result, CDadosCarregados.lastError, true, true,
					CMyFormDlg.getVars(state));
			// The bundle mapping is applied only when a saved bundle exists. The message itself is
			// set either way.
			if (CDadosCarregados.savedState != null) {
				applyBundleToTargets(CDadosCarregados.savedState, extraInfo,
						state);
			}
			CDadosCarregados.ready = isReady;
			CDadosCarregados.clearPrintCommand(CMyFormDlg
					.getErrorState(state));
		}

	}
	
	/**
	 * Each entry of operationInfo is "key expression, type code, variable name", split by
	 * cellDelimiter. A missing key yields 0, false or an empty string, and unknown type codes are
	 * skipped.
	 */
	void applyBundleToTargets(Bundle bundle, String operationInfo, StateSnapshot state) {
		CMyToken f1, f2;

		String strVar, varName, keyName;

		String strME;
		int flags1;

		f1 = new CMyToken(operationInfo, CMyFormDlg.argSeparator);
		while (f1.HasTokens()) {
			strVar = f1.GetNextToken();
			f2 = new CMyToken(strVar, CMyFormDlg.cellDelimiter);
			strME = f2.GetNextToken();
			keyName = CalculaExpressaoStr(strME, CMyFormDlg.getVars(state));

			strME = f2.GetNextToken();
			strME = CalculaExpressaoNum(strME, CMyFormDlg.getVars(state));
			flags1 = CUtil.StringToInt(strME);

			strME = f2.GetNextToken();
			varName = strME;

			// Numeric codes 1 to 6 call SetTarget with false as the fourth argument, while the
			// text codes 100 to 104 and 10 pass true.
			if (flags1 == 1) {
				SetTarget(varName,
						CUtil.IntToString(bundle.getInt(keyName, 0)), true,
						false, CMyFormDlg.getVars(state));
			} else if (flags1 == 2) {
				SetTarget(varName,
						CUtil.LongToString(bundle.getLong(keyName, 0)), true,
						false, CMyFormDlg.getVars(state));
			} else if (flags1 == 3) {
				SetTarget(varName,
						CUtil.IntToString(bundle.getShort(keyName, (short) 0)),
						true, false, CMyFormDlg.getVars(state));
			} else if (flags1 == 4) {
				// Booleans become "1" or "0".
				SetTarget(varName, CUtil.IntToString(
						bundle.getBoolean(keyName, false) ? 1 : 0), true, false,
						CMyFormDlg.getVars(state));
			} else if (flags1 == 5) {
				// Floats and doubles are both formatted with the arguments 15 and 6.
				SetTarget(varName,
						CUtil.DoubleToString(bundle.getFloat(keyName, 0), 15, 6),
						true, false, CMyFormDlg.getVars(state));
			} else if (flags1 == 6) {
				SetTarget(varName,
						CUtil.DoubleToString(bundle.getDouble(keyName, 0), 15, 6),
						true, false, CMyFormDlg.getVars(state));
			} else if (flags1 == 100) {
				// Codes 100 and 101 behave the same way.
				strME = bundle.getString(keyName);
				if (strME == null) {
					strME = "";
				}
				SetTarget(varName, strME, true, true, CMyFormDlg.getVars(state));
			} else if (flags1 == 101) {
				strME = bundle.getString(keyName);
				if (strME == null) {
					strME = "";
				}
				SetTarget(varName, strME, true, true, CMyFormDlg.getVars(state));
			} else if (flags1 == 102) {
				strME = (String) bundle.getCharSequence(keyName);
				if (strME == null) {
					strME = "";
				}
				SetTarget(varName, strME, true, true, CMyFormDlg.getVars(state));
			} else if (flags1 == 103) {
				// A missing key gives a one-character string holding char 0, not an empty string.
				strME = String.valueOf(bundle.getChar(keyName, (char) 0));
				SetTarget(varName, strME, true, true, CMyFormDlg.getVars(state));
			} else if (flags1 == 104) {
				// String.valueOf(byte) prints the signed decimal value, so a byte 0xFF becomes
				// "-1".
				strME = String.valueOf(bundle.getByte(keyName, (byte) 0));
				SetTarget(varName, strME, true, true, CMyFormDlg.getVars(state));
			} else if (flags1 == 10) {
				Bundle bundle1 = bundle.getBundle(keyName);
				strME = "";
				if (bundle1 != null) {
					// A nested bundle is stored as its toString() text.
					strME = bundle1.toString();
				}
				SetTarget(varName, strME, true, true, CMyFormDlg.getVars(state));
			}
		}
	}

	/**
	 * Only the first token, the message, is evaluated. Title, ticker and details are variable
	 * names, and tokens four and five are skipped.
	 */
	void readGcmNotification(StateSnapshot state) {
		String strME;
		String extraInfo;
		String message, title, ticker, details;
		Bundle bundle;

		CMyToken f1 = new CMyToken(CMyFormDlg.getLabel(state),
				CMyFormDlg.tokenDelimiter);
		strME = f1.GetNextToken();
		strME = CalculaExpressaoStr(strME, CMyFormDlg.getVars(state));
		message = strME;

		strME = f1.GetNextToken();
		title = strME;
		strME = f1.GetNextToken();
		extraInfo = strME;
		strME = f1.GetNextToken();
		strME = f1.GetNextToken();
		strME = f1.GetNextToken();
		ticker = strME;
		strME = f1.GetNextToken();
		details = strME;

		StringHolder outTitle = new StringHolder("");
		StringHolder outTicker = new StringHolder("");
		StringHolder outText = new StringHolder("");
		bundle = MyGcmListenerService.loadLostMessage(message, outTitle, outTicker,
				outText);

		if (bundle == null) {
			CDadosCarregados.setPrintCommand(CMyFormDlg.getErrorState(state),
					-1, "Error retrieving notification message!\r\nNo message found!",
					"1.2053", state.index);
		} else {
			SetTarget(title, outTitle.value, true, true, CMyFormDlg.getVars(state));
			SetTarget(ticker, outTicker.value, true, true, CMyFormDlg.getVars(state));
			SetTarget(details, outText.value, true, true, CMyFormDlg.getVars(state));
			applyBundleToTargets(bundle, extraInfo, state);

			CDadosCarregados.clearPrintCommand(CMyFormDlg
					.getErrorState(state));
		}
	}

	/**
	 * Command 2 deletes the named message, command 3 clears all of them, and any other value
	 * deletes with an empty name, ignoring the evaluated argument. It always reports success.
	 */
	void deletePushMessages(StateSnapshot state) {
		String strME;
		int cmd;

		CMyToken f1 = new CMyToken(CMyFormDlg.getLabel(state),
				CMyFormDlg.tokenDelimiter);
		strME = f1.GetNextToken();
		cmd = CUtil.StringToInt(CalculaExpressaoNum(strME,
				CMyFormDlg.getVars(state)));

		strME = f1.GetNextToken();
		strME = CalculaExpressaoStr(strME, CMyFormDlg.getVars(state));
		if (cmd == 2) {
			MyGcmListenerService.deleteLostMessage(strME);
		} else if (cmd == 3) {
			MyGcmListenerService.clearLostMessages();
		} else {
			MyGcmListenerService.deleteLostMessage("");
		}

		CDadosCarregados.clearPrintCommand(CMyFormDlg.getErrorState(state));
	}

	/**
	 * Tokens are the result variable name, the count variable name and a delimiter expression.
	 * This handler never touches the error state.
	 */
	void listPushMessages(StateSnapshot state) {
		String strME;
		String result, buf;
		String delimiter;
		StringHolder msg;
		int flags;

		CMyToken f1 = new CMyToken(CMyFormDlg.getLabel(state),
				CMyFormDlg.tokenDelimiter);
		strME = f1.GetNextToken();
		result = strME;
		strME = f1.GetNextToken();
		buf = strME;
		strME = f1.GetNextToken();
		strME = CalculaExpressaoStr(strME, CMyFormDlg.getVars(state));
		delimiter = strME;
		// An empty delimiter defaults to a carriage return.
		if (delimiter.length() == 0) {
			delimiter = "\r";
		}

		msg = new StringHolder("");
		flags = MyGcmListenerService.listLostMessageIds(msg, delimiter);

		SetTarget(result, msg.value, true, true, CMyFormDlg.getVars(state));
		SetTarget(buf, CUtil.IntToString(flags), true, false, CMyFormDlg.getVars(state));
	}

	/**
	 * Posts a notification in the notification tray, optionally with the
	 * default notification sound.
	 */
	void showNotification(StateSnapshot state) {
		CMyToken f1;
		String notificationId;
		String message, title;
		String eventInfo;
		NotificationCompat.Builder builder;
		NotificationManager lm;

		f1 = new CMyToken(CMyFormDlg.getLabel(state), CMyFormDlg.tokenDelimiter);

		eventInfo = f1.GetNextToken();
		notificationId = CalculaExpressaoStr(eventInfo, CMyFormDlg.getVars(state));

		eventInfo = f1.GetNextToken();
		title = CalculaExpressaoStr(eventInfo, CMyFormDlg.getVars(state));

		eventInfo = f1.GetNextToken();
		message = CalculaExpressaoStr(eventInfo, CMyFormDlg.getVars(state));

		eventInfo = f1.GetNextToken();
		eventInfo = CalculaExpressaoNum(eventInfo, CMyFormDlg.getVars(state));
		// Sound plays only for exactly 1.
		boolean playSound = (CUtil.StringToInt(eventInfo) == 1);

		Uri uri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		builder = new NotificationCompat.Builder(
				this);
		builder.setSmallIcon(com.JOINRF.CODQTD.R.drawable.ic_launcher_k);
		builder.setContentTitle(title);
		builder.setContentText(message);
		if (playSound) {
			builder.setSound(uri);
		}
		builder.setAutoCancel(true);

		Intent i = new Intent(this, KClientDlg.class);
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
		builder.setContentIntent(pi);

		lm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// notify replaces an existing notification with the same tag and id 0, so an empty id gets
		// an uptime-based tag that makes each such notification separate.
		if (notificationId.equals("")) {
			notificationId = CUtil.LongToString(CUtil.uptimeMillis());
		}

		lm.notify(notificationId, 0, builder.build());
	}

	/**
	 * Tokens are the sensor type, the placement and the alert flag, which counts only when it is
	 * exactly 1, followed by tokens specific to the sensor type.
	 */
	public void startSensor(StateSnapshot state) {
		final CMyToken f1;
		SensorMonitor.SensorType sensorType;

		String strME;

		double sensorInterval;
		boolean emitAlerts;

		f1 = new CMyToken(CMyFormDlg.getLabel(state), CMyFormDlg.tokenDelimiter);

		strME = f1.GetNextToken();
		strME = CalculaExpressaoNum(strME, CMyFormDlg.getVars(state));
		final int recordType = CUtil.StringToInt(strME);
		sensorType = SensorMonitor.toSensorType(recordType);

		strME = f1.GetNextToken();
		strME = CalculaExpressaoNum(strME, CMyFormDlg.getVars(state));
		final int sensorPlacement = CUtil.StringToInt(strME);

		strME = f1.GetNextToken();
		strME = CalculaExpressaoNum(strME, CMyFormDlg.getVars(state));
		strME = (CUtil.StringToInt(strME) == 1) ? "1" : "";
		emitAlerts = "1".equals(strME);

		// The controller is created before the type is validated, so it exists even after an
		// "Unrecognized" error.
		if (CDadosCarregados.sensorMonitor == null) {
			CDadosCarregados.sensorMonitor = new SensorMonitor();
		}

		if (sensorType == SensorMonitor.SensorType.UNDEFINED) {
			CDadosCarregados.setPrintCommand(CMyFormDlg
					.getErrorState(state), -1,
					"Unrecognized Sensor Type parameter!", "1.2057",
					state.index);
			return;
		}

		if (sensorType == SensorMonitor.SensorType.Accelerometer) {
			strME = f1.GetNextToken();
			strME = CalculaExpressaoNum(strME, CMyFormDlg.getVars(state));
			// Only the accelerometer reads a numeric interval before its six name tokens.
			sensorInterval = CUtil.StringToDouble(strME);

			// Java evaluates arguments left to right, so the GetNextToken calls consume tokens in
			// parameter order.
			String tempResult = CDadosCarregados.sensorMonitor
					.startAccelerometer(this, sensorPlacement, emitAlerts,
							sensorInterval, f1.GetNextToken(),
							f1.GetNextToken(), f1.GetNextToken(),
							f1.GetNextToken(), f1.GetNextToken(),
							f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2058", state.index);
				return;
			}
		} else if (sensorType == SensorMonitor.SensorType.Gyroscope) {
			String tempResult = CDadosCarregados.sensorMonitor
					.startGyroscope(this, sensorPlacement, emitAlerts,
							f1.GetNextToken(), f1.GetNextToken(),
							f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2059", state.index);
				return;
			}
		} else if (sensorType == SensorMonitor.SensorType.Magnetic) {
			String tempResult = CDadosCarregados.sensorMonitor
					.startMagnetometer(this, sensorPlacement, emitAlerts,
							f1.GetNextToken(), f1.GetNextToken(),
							f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2060", state.index);
				return;
			}
		} else if (sensorType == SensorMonitor.SensorType.Orientation) {

			String tempResult = CDadosCarregados.sensorMonitor.startOrientation(
					this, sensorPlacement, emitAlerts,
					f1.GetNextToken(), f1.GetNextToken(), f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2061", state.index);
				return;
			}
		} else if (sensorType == SensorMonitor.SensorType.Proximity) {
			String tempResult = CDadosCarregados.sensorMonitor.startProximity(this,
					sensorPlacement, f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2062", state.index);
				return;
			}
		} else if (sensorType == SensorMonitor.SensorType.AmbientTemperature) {
			String tempResult = CDadosCarregados.sensorMonitor
					.startAmbientTemperature(this, sensorPlacement,
							f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2063", state.index);
				return;
			}
		} else if (sensorType == SensorMonitor.SensorType.Light) {
			String tempResult = CDadosCarregados.sensorMonitor.startLight(this,
					sensorPlacement, f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2064", state.index);
				return;
			}
		} else if (sensorType == SensorMonitor.SensorType.AtmosphericPressure) {
			String tempResult = CDadosCarregados.sensorMonitor.startPressure(this,
					sensorPlacement, f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2065", state.index);
				return;
			}
		} else if (sensorType == SensorMonitor.SensorType.RelativeHumidity) {
			String tempResult = CDadosCarregados.sensorMonitor.startHumidity(this,
					sensorPlacement, f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2066", state.index);
				return;
			}
		} else if (sensorType == SensorMonitor.SensorType.Activity) {
			String tempResult = CDadosCarregados.sensorMonitor
					.startActivityRecognition(this, sensorPlacement,
							f1.GetNextToken(), f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2067", state.index);
				return;
			}
		} else if (sensorType == SensorMonitor.SensorType.Pedometer) {
			String tempResult = CDadosCarregados.sensorMonitor.startPedometer(this,
					sensorPlacement, f1.GetNextToken());

			if (!tempResult.equals("")) {
				CDadosCarregados.setPrintCommand(
						CMyFormDlg.getErrorState(state), -1,
						tempResult, "1.2068", state.index);
				return;
			}
		}

		CDadosCarregados.clearPrintCommand(CMyFormDlg.getErrorState(state));
	}

	// Form dialog activity: sensor, NFC and Bluetooth command handlers.
	/**
	 * This parses the sensor type and stops that sensor through sensorMonitor. Each exit calls
	 * exactly one of setPrintCommand, on error, or clearPrintCommand, on success. The other
	 * commands in this class follow the same rule.
	 */
	public void stopSensor(final StateSnapshot state) {
		// The first token names the sensor type and is evaluated as a numeric expression before it
		// is mapped to a SensorType.
		CMyToken token = new CMyToken(getLabel(state), CMyFormDlg.tokenDelimiter);
		String sensorType = token.GetNextToken();

		//Starts checks
		SensorType sType = SensorMonitor.toSensorType(CUtil.StringToInt(CalculaExpressaoNum(sensorType, getVars(state))));
		// Without a controller nothing is stopped, not even an UNDEFINED type is checked, and the
		// command still finishes as successful.
		if (CDadosCarregados.sensorMonitor != null) {
			String result = "";
			//Switch by sensor type
			if (sType == SensorType.UNDEFINED) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Unrecognized Sensor Type parameter!", "1.2069", state.index);
				return;
			}
			if (sType == SensorType.Accelerometer) {
				if (!(result = CDadosCarregados.sensorMonitor.stopAccelerometer()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2070", state.index);
					return;
				}
			}
			else if (sType == SensorType.Gyroscope) {
				if (!(result = CDadosCarregados.sensorMonitor.stopGyroscope()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2071", state.index);
					return;
				}
			}
			else if (sType == SensorType.Magnetic) {
				if (!(result = CDadosCarregados.sensorMonitor.stopMagnetometer()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2072", state.index);
					return;
				}
			}
			else if (sType == SensorType.Orientation) {
				if (!(result = CDadosCarregados.sensorMonitor.stopOrientation()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2073", state.index);
					return;
				}
			}
			else if (sType == SensorType.Proximity) {
				if (!(result = CDadosCarregados.sensorMonitor.stopProximity()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2074", state.index);
					return;
				}
			}
			else if (sType == SensorType.AmbientTemperature) {
				if (!(result = CDadosCarregados.sensorMonitor.stopAmbientTemperature()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2075", state.index);
					return;
				}
			}
			else if (sType == SensorType.Light) {
				if (!(result = CDadosCarregados.sensorMonitor.stopLight()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2076", state.index);
					return;
				}
			}
			else if (sType == SensorType.AtmosphericPressure) {
				if (!(result = CDadosCarregados.sensorMonitor.stopPressure()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2077", state.index);
					return;
				}
			}
			else if (sType == SensorType.RelativeHumidity) {
				if (!(result = CDadosCarregados.sensorMonitor.stopHumidity()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2078", state.index);
					return;
				}
			}
			else if (sType == SensorType.Activity) {
				if (!(result = CDadosCarregados.sensorMonitor.stopActivityRecognition()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2079", state.index);
					return;
				}
			}
			else if (sType == SensorType.Pedometer) {
				if (!(result = CDadosCarregados.sensorMonitor.stopPedometer()).equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, result, "1.2080", state.index);
					return;
				}
			}
		}


		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}
	
	
	//Connects Nfc
	public void connectNfc(final StateSnapshot state) {
		// NFC start and stop run through uiHandler, unlike the other NFC commands, which run on
		// the calling thread.
		CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
			@Override
			public void refresh() {
				CMyToken token = new CMyToken(getLabel(state), CMyFormDlg.tokenDelimiter);
				String action = token.GetNextToken();

				//Disconnects if previous connection exists
				if (CDadosCarregados.nfcManager != null) CDadosCarregados.nfcManager.stopNfc();

				//Creates connection object
				CDadosCarregados.nfcManager = new NfcTagManager();
				//Starts detection
				String error = CDadosCarregados.nfcManager.startNfc(CMyFormDlg.this, action);
				if (!error.equals("")) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error connecting to NFC device!\r\n"+error, "1.2080", state.index);
					return;
				}


				//Finishes command execution
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		});
	}
	
	
	//Disconnects Nfc
	public void disconnectNfc(final StateSnapshot state) {
		CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
			@Override
			public void refresh() {
				String error = "";
				//Disconnects if previous connection exists
				if (CDadosCarregados.nfcManager != null) {
					// nfcManager is cleared only when stopNfc succeeds. After a failure the
					// manager stays set, so a later disconnect can try again. With no manager the
					// command simply succeeds.
					error = CDadosCarregados.nfcManager.stopNfc();
					if (!error.equals("")) {
						CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error disconnecting from NFC device!\r\n"+error, "1.2081", state.index);
						return;
					}
					CDadosCarregados.nfcManager = null;
				}


				//Finishes command execution
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		});
	}
	
	
	//Publishes Nfc enabled device Ndef message
	public void publishNfcMessage(StateSnapshot state) {
		String error = "";

		CMyToken token = new CMyToken(getLabel(state), CMyFormDlg.tokenDelimiter);
		// All arguments are evaluated before the connection check, so expression side effects
		// happen even when not connected.
		int action = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		int messageType = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		String message = CalculaExpressaoStr(token.GetNextToken(), getVars(state));

		//Checks connection state
		if (CDadosCarregados.nfcManager == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Not connected to NFC device!", "1.2083", state.index);
			return;
		}


		
		//Starts command execution
		//Stop publish
		if (action == 2) {
			if (!(error = CDadosCarregados.nfcManager.resetPushState()).equals("")) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error stoping message publishing!\r\n"+error, "1.2084", state.index);
				return;
			}
		}
		//Start publish
		else {
			if (messageType == 2) error = CDadosCarregados.nfcManager.setWriteMessage(message);
			else error = CDadosCarregados.nfcManager.pushMessage(message);
			if (!error.equals("")) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error publishing message!\r\n"+error, "1.2085", state.index);
				return;
			}
		}


		//Finishes command execution
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}
	
	
	//Create Ndef message
	public void createNdefMessage(StateSnapshot state) {
		CMyToken token = new CMyToken(getLabel(state), CMyFormDlg.tokenDelimiter);
		int sourceType = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		String sourceMessage = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
		// This is the name of the destination, so it is taken as a raw token and not evaluated as
		// an expression.
		String messageHolder = token.GetNextToken();
		int recordType = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
				
		//Creates previous Ndef message if required
		NdefMessage msg = null;
		// With sourceType 2 the new record is appended to a message decoded from 8-bit characters.
		// Any other value starts a new one-record message.
		if (sourceType == 2) try {msg = new NdefMessage(CUtil.stringToBytes(sourceMessage));} catch (Exception e) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error loading source message!\r\n"+CUtil.describeException(e), "1.2086", state.index);
			return;
		}
		
		
		//Creates Ndef record type
		NdefRecord rec = null;
		try {
			//General type
			if (recordType == 1) {
				int tnf = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
				// TNF is a 3-bit field in NDEF, so only 0 to 7 can be encoded.
				if ((tnf < 0)||(tnf > 7)) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Invalid TNF type specifyed!", "1.2087", state.index);
					return;
				}
				final byte[] type = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				final byte[] id = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				final byte[] payload = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));

				rec = new NdefRecord((short)tnf, type, id, payload);
			}
			//Url
			else if (recordType == 2) {
				String url = CalculaExpressaoStr(token.GetNextToken(), getVars(state));

				rec = NdefRecord.createUri(url);

				final byte[] id = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));

				//Adds Id if required
				if (id != null) {
					NdefRecord tmp = rec;
					rec = new NdefRecord(tmp.getTnf(), tmp.getType(), id, tmp.getPayload());
				}
			}
			//Simple text
			else if (recordType == 3) {
				String langCode = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				String text = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				byte[] type;
				type = CUtil.stringToBytes("T");
				final byte[] id = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));

				// lang
				byte[] textBytes;
				byte[] langBytes;
				langBytes = CUtil.toUtf8Bytes(langCode);
				textBytes = CUtil.toUtf8Bytes(text);

				// create payload
				byte[] payload = new byte[langBytes.length + 1 + textBytes.length];

				// first byte of payload 6 bits indicate the length of the lang code
				// the 7th bit (even in little endian escription) indicates if lang is
				// in UTF-8 (set 0)
				// invert the 7th bit to indicate UTF-16 (set 1)
				payload[0] = 0; // don't need to clear
				payload[0] &= (0x7F); // clear bit 7 to indicate UTF-8
				// Only the low 6 bits of the language length are stored. For langCode "en" and
				// text "Hi" the payload is [0x02,'e','n','H','i'], which is 5 bytes: 2 + 1 + 2.
				payload[0] |= (byte) ((byte) langBytes.length & 0x3F);

				// copy lang
				System.arraycopy(langBytes, 0, payload, 1, langBytes.length);
				// copy text
				System.arraycopy(textBytes, 0, payload, 1 + langBytes.length, textBytes.length);

				rec = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, type, id, payload);
			}
			//Mime
			else if (recordType == 4) {
				String mime = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				final byte[] payload = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));

				rec = NdefRecord.createMime(mime, payload);

				final byte[] id = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));


				//Adds Id if required
				if (id != null) {
					NdefRecord tmp = rec;
					rec = new NdefRecord(tmp.getTnf(), tmp.getType(), id, tmp.getPayload());
				}
			}
			//Smart Poster
			else if (recordType == 5) {
				final byte[] type = CUtil.stringToBytes("Sp");
				final byte[] id = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				final byte[] payload = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));

				rec = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, type, id, payload);
			}
			//External
			else if (recordType == 6) {
				String externalDomain = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				String externalTag = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				final byte[] payload = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));

				//Assembles Ndef record
				rec = NdefRecord.createExternal(externalDomain, externalTag, payload);

				final byte[] id = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));

				//Adds Id if required
				if (id != null) {
					NdefRecord tmp = rec;
					rec = new NdefRecord(tmp.getTnf(), tmp.getType(), id, tmp.getPayload());
				}
			}
			//Does not recognize message type
			else {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Invalid message type parameter!", "1.2088", state.index);
				return;
			}
		}
		catch (Exception e) {
			// Exceptions from building any record type, such as an invalid MIME type, URI or
			// external domain, are reported as 1.2089.
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error creating Ndef record!\r\n"+CUtil.describeException(e), "1.2089", state.index);
			return;
		}
		try {
			// Records are only ever appended, never inserted. A new array is built because the
			// record list is copied out and a fresh message is made from it. The result always
			// holds at least one record.
			if (msg == null) msg = new NdefMessage(new NdefRecord[] {rec});
			else {
				NdefRecord[] lst = msg.getRecords();
				NdefRecord[] tmp = new NdefRecord[lst.length + 1];
				//Copies original records
				System.arraycopy(lst, 0, tmp, 0, lst.length);
				//Adds current record
				tmp[lst.length] = rec;
				//Creates complete message
				msg = new NdefMessage(tmp);
			}
		}
		catch (Exception ee) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error adding Ndef record to Ndef message!\r\n"+CUtil.describeException(ee), "1.2092", state.index);
			return;
		}
		
		
		
		//Sets target with new Ndef Message
		SetTarget(messageHolder, CUtil.bytesToStringAll(msg.toByteArray()), true, true, getVars(state));


		//Finishes command execution
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	
	//Read Ndef message info
	public void readNdefMessage(StateSnapshot state) {
		CMyToken token = new CMyToken(getLabel(state), CMyFormDlg.tokenDelimiter);
		String sourceMessage = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
		int action = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));

		//Creates NdefMessage instance
		NdefMessage msg = null;
		try {msg = new NdefMessage(CUtil.stringToBytes(sourceMessage));}
		catch (Exception e) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error loading message!\r\n"+CUtil.describeException(e), "1.2093", state.index);
			return;
		}

		
		//Gets message record count
		if (action == 0) {
			// Action 0 only needs the destination for the record count. No record number is read.
			String dest = token.GetNextToken();
			SetTarget(dest, CUtil.IntToString(msg.getRecords().length), true, false, getVars(state));
		}
		//Reads message records
		else {
			//Gets current record, validates record index
			int index = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state))) - 1;
			NdefRecord[] records = msg.getRecords();
			if ((index < 0)||(index >= records.length)) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Invalid record index!", "1.2094", state.index);
				return;
			}
			NdefRecord msgRec = records[index];
						
			
			
			//Read record root info
			if (action == 1) {
				//Reads all 4 destinations from command call
				String tnf = token.GetNextToken();
				String type = token.GetNextToken();
				String payload = token.GetNextToken();
				String id = token.GetNextToken();

				SetTarget(tnf, CUtil.IntToString(msgRec.getTnf()), true, false, getVars(state));
				SetTarget(type, CUtil.bytesToStringAll(msgRec.getType()), true, true, getVars(state));
				SetTarget(payload, CUtil.bytesToStringAll(msgRec.getPayload()), true, true, getVars(state));
				SetTarget(id, CUtil.bytesToStringAll(msgRec.getId()), true, true, getVars(state));
			}
			//Reads Uri from record
			else if (action == 2) {
				//Reads both destinations from command call
				String uri = token.GetNextToken();
				String id = token.GetNextToken();
				
				
				//Reads contents
				try {
					Uri tmp = msgRec.toUri();
					// toUri returns null for records it does not recognise as URIs. That case is
					// turned into an exception so it shares the 1.2095 error path.
					if (tmp == null) throw new Exception("Message does not contain recognized Uri record type!");
					
					//Updates caller destinations
					SetTarget(uri, tmp.toString(), true, true, getVars(state));
					SetTarget(id, CUtil.bytesToStringAll(msgRec.getId()), true, true, getVars(state));
				}
				catch (Exception e) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error parsing record for Uri or it is not an URI record!\r\n"+CUtil.describeException(e), "1.2095", state.index);
					return;
				}
			}
			//Reads Text record contents
			else if (action == 3) {
				//Reads all 3 destinations from command call
				String locale = token.GetNextToken();
				String text = token.GetNextToken();
				String id = token.GetNextToken();
				
				
				//Reads contents
				try {
					//Message does not correspond to a Text type
					if (msgRec.getTnf() != NdefRecord.TNF_WELL_KNOWN) throw new Exception("Message is not TNF Well known type");
					//Message does not correspond to a Text type
					if (!CUtil.bytesToStringAll(msgRec.getType()).equalsIgnoreCase("T")) throw new Exception("Message RTD type is not \"T\"!");
					
					//First byte is status byte
					byte status = msgRec.getPayload()[0];

					//Status byte bit 7 is encoding (0x0 or 0x1)
					String textEncoding = ((status & 0x80) == 0) ? "UTF-8" : "UTF-16";

					//Lower 6 bits are the language code length
					int languageCodeLength = status & 0x3F;
					String languageCode = new String(msgRec.getPayload(), 1, languageCodeLength, "UTF-8");
					
					
					//Reads text
					String tmpText = new String(msgRec.getPayload(), languageCodeLength + 1, msgRec.getPayload().length - languageCodeLength - 1, textEncoding);


					//Updates caller destinations
					SetTarget(locale, languageCode, true, true, getVars(state));
					SetTarget(text, tmpText, true, true, getVars(state));
					SetTarget(id, CUtil.bytesToStringAll(msgRec.getId()), true, true, getVars(state));
				}
				catch (Exception e) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error parsing record for Text or it is not a Text record!\r\n"+CUtil.describeException(e), "1.2096", state.index);
					return;
				}
			}
			//Reads Mime record type and contents
			else if (action == 4) {
				//Reads all 3 destinations from command call
				String mime = token.GetNextToken();
				String payload = token.GetNextToken();
				String id = token.GetNextToken();
				
				
				//Reads contents
				try {
					String tmp = msgRec.toMimeType();
					// A null from toMimeType is routed to the same error path as a parse
					// exception.
					if (tmp == null) throw new Exception("Message cannot be parsed to a mime type!");
					
					//Updates caller destinations
					SetTarget(mime, tmp, true, true, getVars(state));
					SetTarget(payload, CUtil.bytesToStringAll(msgRec.getPayload()), true, true, getVars(state));
					SetTarget(id, CUtil.bytesToStringAll(msgRec.getId()), true, true, getVars(state));
				}
				catch (Exception e) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error parsing record for Mime!\r\n"+CUtil.describeException(e), "1.2097", state.index);
					return;
				}
			}
			//Reads Smart Poster record contents
			else if (action == 5) {
				//Reads all 2 destinations from command call
				String payload = token.GetNextToken();
				String id = token.GetNextToken();
				
				
				//Reads contents
				try {
					//Message is not a well known type
					if (msgRec.getTnf() != NdefRecord.TNF_WELL_KNOWN) throw new Exception("Message is not TNF Well known type");
					//Message does not correspond to a Smart Poster type
					if (!CUtil.bytesToStringAll(msgRec.getType()).equalsIgnoreCase("Sp")) throw new Exception("Message RTD type is not \"Sp\"!");
					
					
					//Updates caller destinations
					SetTarget(payload, CUtil.bytesToStringAll(msgRec.getPayload()), true, true, getVars(state));
					SetTarget(id, CUtil.bytesToStringAll(msgRec.getId()), true, true, getVars(state));
				}
				catch (Exception e) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error parsing record for Smart Poster or it is not a Smart Poster record!\r\n"+CUtil.describeException(e), "1.2098", state.index);
					return;
				}
			}
			//Reads External Type record type and contents
			else if (action == 6) {
				//Reads all 4 destinations from command call
				String domain = token.GetNextToken();
				String type = token.GetNextToken();
				String payload = token.GetNextToken();
				String id = token.GetNextToken();
				
				
				//Reads contents
				try {
					//Message does not correspond to an External type
					if (msgRec.getTnf() != NdefRecord.TNF_EXTERNAL_TYPE) throw new Exception("Message is not TNF External type");
					//Splits domain and type
					String msgType = CUtil.bytesToStringAll(msgRec.getType());
					// The external type is split around ':'. For "example.com:mytype" the domain
					// is "example.com" and the type is "mytype". A type with only a '.' goes
					// wholly to domain, and anything else goes wholly to type. The unused target
					// is still set to "".
					if (msgType.indexOf(':') >= 0) {
						SetTarget(domain, CUtil.substringBefore(msgType, ":"), true, true, getVars(state));
						SetTarget(type, CUtil.substringAfter(msgType, ":"), true, true, getVars(state));
					}
					//Message has a domain? treats as domain
					else if (msgType.indexOf('.') >= 0) {
						SetTarget(domain, msgType, true, true, getVars(state));
						SetTarget(type, "", true, true, getVars(state));
					}
					//Message does not have a domain, treats as type alone
					else {
						SetTarget(domain, "", true, true, getVars(state));
						SetTarget(type, msgType, true, true, getVars(state));
					}
					
					//Updates caller destinations
					SetTarget(payload, CUtil.bytesToStringAll(msgRec.getPayload()), true, true, getVars(state));
					SetTarget(id, CUtil.bytesToStringAll(msgRec.getId()), true, true, getVars(state));
				}
				catch (Exception e) {
					CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error parsing record for External Type!\r\n"+CUtil.describeException(e), "1.2099", state.index);
					return;
				}
			}
			else {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Invalid option parameter!", "1.2100", state.index);
				return;
			}
		}

		
				
		
		//Finishes command execution
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}


	//Detects NFC Tag compatibility
	public void getNfcTagType(StateSnapshot state) {
		CMyToken token = new CMyToken(getLabel(state), CMyFormDlg.tokenDelimiter);
		String tagType = token.GetNextToken();
		
		//Checks connection state
		if (CDadosCarregados.nfcManager == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Not connected to NFC device!", "1.2101", state.index);
			return;
		}


		//Starts command execution
		IntHolder recognizedType = new IntHolder(0);
		String error = "";
		if (!(error = CDadosCarregados.nfcManager.detectTagType(recognizedType)).equals("")) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error retrieving tag type!\r\n"+error, "1.2102", state.index);
			return;
		}
		else SetTarget(tagType, CUtil.IntToString(recognizedType.value), true, false, getVars(state));
		
		
		//Finishes command execution
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}


	//Reads data from an NFC tag, using proper tag API
	public void readNfcTag(StateSnapshot state) {
		String error = "";

		CMyToken token = new CMyToken(getLabel(state), CMyFormDlg.tokenDelimiter);
		int tagType = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		int mode = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		int parameter1 = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		int parameter2 = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		String dest = token.GetNextToken();
		// process is true only when the evaluated value is exactly 1.
		boolean process = CUtil.StringToLong(CalculaExpressaoNum(token.GetNextToken(), getVars(state))) == 1;

		//Checks connection state
		if (CDadosCarregados.nfcManager == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Not connected to NFC device!", "1.2103", state.index);
			return;
		}


		//Reads tag, starts data read
		StringHolder data = new StringHolder("");
		//Data read
		if (mode == 2) {
			error = CDadosCarregados.nfcManager.readTagData(tagType, parameter1, parameter2, data);
			if (!error.equals("")) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error reading tag data!\r\n"+error, "1.2104", state.index);
				return;
			}
			
			//Unescapes data, if escaped data on tag
			if (process) data.value = CUtil.escapeControlChars(data.value, false);
		}
		//Read serial Ids
		else {
			error = CDadosCarregados.nfcManager.readTagId(tagType, data);
			if (!error.equals("")) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error reading tag ID!\r\n"+error, "1.2105", state.index);
				return;
			}
		}


		//Sends results to caller destination
		SetTarget(dest, data.value, true, true, getVars(state));


		//Finishes command execution
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}
	
	
	//Writes data to an NFC tag, using proper tag API
	public void writeNfcTag(StateSnapshot state) {
		String error = "";

		CMyToken token = new CMyToken(getLabel(state), CMyFormDlg.tokenDelimiter);
		int tagType = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		int mode = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		String dataToWrite = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
		boolean process = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state))) == 1;
		
		//Checks connection state
		if (CDadosCarregados.nfcManager == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Not connected to NFC device!", "1.2106", state.index);
			return;
		}


		//Starts data write
		if (process) dataToWrite = CUtil.unescapeControlChars(dataToWrite);
		if (!(error = CDadosCarregados.nfcManager.writeTagData(tagType, mode, dataToWrite)).equals("")) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error writing tag data!\r\n"+error, "1.2107", state.index);
			return;
		}


		//Finishes command execution
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}
	
	
	//Starts scanning process of available paired Bluetooth devices
	public void startBluetoothDiscovery(StateSnapshot state) {
		CMyToken token = new CMyToken(getLabel(state), CMyFormDlg.tokenDelimiter);
		// The filters and connections are passed as raw tokens and are not evaluated as
		// expressions.
		String filter1 = token.GetNextToken();
		String filter2 = token.GetNextToken();
		String connections = token.GetNextToken();

		// Any running scan is cancelled and dropped first, so only one BluetoothScanner is held at
		// a time. The cancel result is ignored here.
		if (CDadosCarregados.bluetoothScanner != null) {
			CDadosCarregados.bluetoothScanner.cancelScan();
			CDadosCarregados.bluetoothScanner = null;
		}

		//Bluetooth discovery, start
		CDadosCarregados.bluetoothScanner = new BluetoothScanner();
		if (CDadosCarregados.bluetoothScanner.startScan(filter1, filter2, connections) != 0) {
			// errorMessage is read before printJob is cleared. Swapping the two lines would
			// dereference null.
			CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error starting bluetooth device disconvery!\r\n"+CDadosCarregados.bluetoothScanner.errorMessage, "1.2181", state.index);
			CDadosCarregados.bluetoothScanner = null;
			return;
		}


		//Ends scan process
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}
	
	
	//Stops scanning process of available paired Bluetooth devices
	public void stopBluetoothDiscovery(StateSnapshot state) {
		//Bluetooth discovery, cancels
		if (CDadosCarregados.bluetoothScanner != null) {
			if (CDadosCarregados.bluetoothScanner.cancelScan() != 0) {
				// printJob is dropped even when cancelling fails, after its errorMessage has been
				// copied into the error. With no scan running the command succeeds.
				CDadosCarregados.setPrintCommand(getErrorState(state), -1, "Error stoping bluetooth device disconvery!\r\n"+CDadosCarregados.bluetoothScanner.errorMessage, "1.2182", state.index);
				CDadosCarregados.bluetoothScanner = null;
				return;
			}

			CDadosCarregados.bluetoothScanner = null;
		}


		//Ends scan process
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}
	
	
	/**
	 * This is volatile so that writes are visible to other threads without locking.
	 */
	volatile int executionState;
	public int formIndex;
	TempVars dialogData;
	CMyFormDlg parentDialog;

	/* ======================================================================= */
	/** Pairs the bluetooth device whose address is given by the first token
	 *  of the instruction's arguments.
	 */

	
	public void pairBluetooth( StateSnapshot snapshot) {

		CMyToken st = new CMyToken( getLabel( snapshot), tokenDelimiter);

		String macAddress = CalculaExpressaoStr( st.GetNextToken(), getVars( snapshot));
		
		// Stored in the shared static field, replacing any previous job, so its errorMessage can
		// be read below.
		CDadosCarregados.secondBluetoothScanner = new BluetoothScanner();
		
		int pairingState = CDadosCarregados.secondBluetoothScanner.pairDevice( macAddress);

		if ( pairingState != 0) {	// zero means success
			
			CDadosCarregados.setPrintCommand( getErrorState( snapshot), -1, 
					"Error pairing bluetooth device!\r\n" + CDadosCarregados.secondBluetoothScanner.errorMessage,
					"1.2183", snapshot.index );
			
		} else CDadosCarregados.clearPrintCommand( getErrorState( snapshot));
	}

	/* ======================================================================= */
	/** Retrieves the pairing state of the bluetooth device whose address is
	 *  given by the first token, and stores it in the target named by the
	 *  second token: "1" if paired, "0" if not.
	 */

	
	public void checkBluetoothPairing( StateSnapshot snapshot) {

		CMyToken st = new CMyToken( getLabel( snapshot), tokenDelimiter);

		String macAddress = CalculaExpressaoStr( st.GetNextToken(), getVars( snapshot));
		// Used as a name, not evaluated as an expression, because it identifies the target to set.
		String fieldName = st.GetNextToken();

		BluetoothScanner pairer = new BluetoothScanner();
		// Acts as an out parameter; its value is only read when checkPaired returns zero.
		BoolResult paired = new BoolResult( false);

		int error = pairer.checkPaired( macAddress, paired);

		if ( error != 0) {
			CDadosCarregados.setPrintCommand( getErrorState( snapshot), -1, 
					"Error determining pairing state!\r\n" + pairer.errorMessage,
					"1.2187", snapshot.index );
			CDadosCarregados.bluetoothScanner = null;
		} else {
		
			SetTarget( fieldName, paired.value ? "1" : "0", true, false, getVars( snapshot) );
			CDadosCarregados.clearPrintCommand( getErrorState( snapshot));

		}
	}

	/* =============================================================================*/
	/**  Scrolls the form to a position. The first token selects the direction
	 *   (1 = vertical, anything else = horizontal), the second the position.
	 *   The scroll itself runs on the UI thread.
	 */
	
	public void scrollToPosition( StateSnapshot snapshot) {
		
		CMyToken st = new CMyToken( getLabel( snapshot), tokenDelimiter);

		final int direction = CUtil.StringToInt( CalculaExpressaoNum( st.GetNextToken(), getVars( snapshot)));
		int position = CUtil.StringToInt( CalculaExpressaoNum( st.GetNextToken(), getVars( snapshot)));

		// The anonymous Refreshable can capture only final locals, so the position is copied into
		// a final variable.
		final int position2 = position;

		if ( direction == 1) {	// vertical scroll
			
			if ( ! active) {
				// Returns before scheduling anything, so the requested position is never applied.
				CDadosCarregados.setPrintCommand( getErrorState( snapshot), -311, 
						"Vertical scroll not active on this form!",
						"1.1120", snapshot.index );

				return;
			}
			
			CUtil.runOnUiThread( true, uiHandler, new Refreshable() {
				@Override public void refresh() {

					ScrollView sv;
					
					// Any failure while finding or casting the scroll view, including a wrong view
					// type, skips the scroll silently with no error code.
					try {
						ViewGroup vg = (ViewGroup) findViewById( android.R.id.content);
						sv = (ScrollView) vg.getChildAt(0);	// root view of the activity
						if ( sv == null) return;
					} catch ( Exception cx) { return; }

					// Largest valid offset is the form height minus the visible height. For
					// example, 2000 - 800 gives 1200, so a scaled position of 1500 scrolls to
					// 1200.
					int maxVal = heights[coordIndex] - sv.getHeight();
					// The clamp below applies to the scaled value, not the raw position token.
					int newPosition = scaleValueAt( position2, 2);
					
					if ( newPosition < 0) newPosition = 0;
					else if ( newPosition > maxVal) newPosition = maxVal;
					
					sv.setScrollY( newPosition);
				}
			});

		} else { // horizontal scroll
			if ( ! busy) {
				CDadosCarregados.setPrintCommand( getErrorState( snapshot), -312, 
						"Horizontal scroll not active on this form!",
						"1.1121", snapshot.index );
				
				return;
			}
			
			CUtil.runOnUiThread( true, uiHandler, new Refreshable() {
				@Override public void refresh() {

					HorizontalScrollView sv = null;
					
					try {
						if ( active) { // the horizontal scroll view sits inside the vertical one
							ViewGroup vg = (ViewGroup) findViewById( android.R.id.content);
							sv = (HorizontalScrollView) ( (ScrollView) vg.getChildAt(0)).getChildAt(0);
							if ( sv == null) return;
						} else {
							ViewGroup vg = (ViewGroup) findViewById( android.R.id.content);
							sv = (HorizontalScrollView) vg.getChildAt(0);	// root view of the activity
							if ( sv == null) return;
						}
						
					} catch ( Exception cx) { return; }

					int maxVal = widths[coordIndex] - sv.getWidth();
					int newPosition = scaleValueAt( position2, 1);
					
					if ( newPosition < 0) newPosition = 0;
					else if ( newPosition > maxVal) newPosition = maxVal;
					
					sv.setScrollX( newPosition);
				}
			});
			
		}
		
		// Runs right after scheduling the scroll, so failures inside the refresh are not reported
		// through the error state.
		CDadosCarregados.clearPrintCommand( getErrorState( snapshot));		

	}

}
