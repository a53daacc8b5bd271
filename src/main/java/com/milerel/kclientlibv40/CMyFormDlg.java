package com.milerel.kclientlibv40;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import java.util.Calendar;
import java.util.concurrent.locks.ReentrantLock;

public class CMyFormDlg extends Activity  {

	static final String tokenDelimiter = CDadosCarregados.startOfTextChar;
	static final String argSeparator = CDadosCarregados.endOfTransmitChar;
	static final String cellDelimiter = CDadosCarregados.enquiryChar;

	boolean busy;
	boolean debugMode;
	boolean fullScreen;
	boolean fixedLayout;
	boolean adjustTop;
	boolean adjustBottom;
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
	volatile Object lock2;
	volatile TempVars currentVars;
	volatile TextOptions currentResult;
	boolean dialogShown;
	boolean immersiveMode;
	int addedViewCount;
	boolean visible;
	boolean closing2;
	boolean closing;
	ImageView backgroundView;
	Bitmap backgroundBitmap;
	Bitmap scratchBitmap;
	int[] xPositions;
	int[] yPositions;
	int[] widths;
	int[] heights;
	double[] scalesX;
	double[] scalesY;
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
	DeviceSettings2[] bindings;
	volatile Intent pendingIntent;
	boolean active3;
	Object waitLock;
	final Handler uiHandler;
	boolean cancelled;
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
					if (CDadosCarregados.connectionTypes[i] == 3 && CDadosCarregados.bluetoothConnections[i] != null) {
						if (device == null) {
							device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
						}
						try {
							String deviceAddress = CDadosCarregados.bluetoothConnections[i].getRemoteDevice().getAddress();
							if (deviceAddress.equalsIgnoreCase(device.getAddress())) {
								CDadosCarregados.bluetoothConnections[i].close();
							}
						} catch (Exception e) {
						}
					}
				}
			} else if ("android.bluetooth.device.action.FOUND".equals(action)) {
				if (CDadosCarregados.printJob != null) {
					BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
					if (device != null) {
						CDadosCarregados.printJob.onDeviceFound(device);
					}
				}
			} else if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
				if (CDadosCarregados.printJob != null) {
					CDadosCarregados.printJob.notifyScanEnd();
				}
			} else if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action)) {
				if (CDadosCarregados.secondaryPrintJob != null && CDadosCarregados.secondaryPrintJob.bondState != null) {
					// BONDED sets bondState to 1 and BONDING leaves it unchanged. Any other bond
					// state, including a missing extra (which defaults to BOND_NONE), sets it to
					// -1.
					if (intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED) {
						CDadosCarregados.secondaryPrintJob.bondState.set(1);
					} else if (intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", BluetoothDevice.BOND_NONE) != BluetoothDevice.BOND_BONDING) {
						CDadosCarregados.secondaryPrintJob.bondState.set(-1);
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
			CMyFormDlg dialog = CDadosCarregados.activeDialog;
			if (!dialog.pushMessageEventEnabled) {
				dialog = CMyFormDlg.this;
			}
			if (dialog.pushMessageEventEnabled) {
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
				if (CUtil.StringToInt(CUtil.loadParameter(resultSet, "PUSH_NOTIFICATION_SAVE_LOST_MESSAGES", null)) == 1) {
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
	int coordIndex;
	boolean dialogLocked;

	// Event enable flags; every event starts enabled.
	boolean alfaEventEnabled;
	boolean captureMedia;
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
		lock2 = new Object();
		currentVars = null;
		currentResult = null;
		dialogShown = false;
		immersiveMode = false;
		addedViewCount = 0;
		visible = true;
		closing2 = false;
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
		active3 = false;
		waitLock = new Object();
		uiHandler = new Handler();
		cancelled = false;
		counters = new int[2];
		released = false;
		scanReceiver = null;
		activePage = 0;
		coordIndex = 0;
		dialogLocked = false;
		closing2 = false;
		closing = false;
		scalesX[0] = 1.0;
		scalesX[1] = 1.0;
		scalesY[0] = 1.0;
		scalesY[1] = 1.0;
		alfaEventEnabled = true;
		captureMedia = true;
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
		// Both this and beginBusy do nothing unless idleTimeoutEnabled and openPorts > 0, so their
		// counts stay balanced only while those values do not change between calls.
		if (idleTimeoutEnabled && CDadosCarregados.openPorts > 0) {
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
				// openPorts is used as the delay in milliseconds before the idle event S_(8) runs.
				uiHandler.postDelayed(finishAction, CDadosCarregados.openPorts);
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
		if (idleTimeoutEnabled && CDadosCarregados.openPorts > 0) {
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
			if (!fullScreen && tapOutsideEventEnabled && CDadosCarregados.tempPath.equalsIgnoreCase("MSSSmartPhoneV450")) {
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
			if (CDadosCarregados.printEngine != null) {
				CDadosCarregados.printEngine.handleIntent(intent);
			}
		} else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			if (CDadosCarregados.printEngine != null) {
				CDadosCarregados.printEngine.handleIntent(intent);
			}
		} else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			if (CDadosCarregados.printEngine != null) {
				CDadosCarregados.printEngine.handleIntent(intent);
			}
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Only the active dialog, and only while it is not closing, pauses or resumes the comm
		// handler, so stopping a covered form leaves communication running.
		if (CDadosCarregados.activeDialog == this && !closing2) {
			CDadosCarregados.resumeCommHandler();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (CDadosCarregados.activeDialog == this && !closing2) {
			CDadosCarregados.stopCommHandler();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (CDadosCarregados.printEngine != null) {
			CDadosCarregados.printEngine.pauseNfc(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (immersiveMode) {
			getWindow().getDecorView().setSystemUiVisibility(5894);
		}
		if (CDadosCarregados.printEngine != null) {
			CDadosCarregados.printEngine.resumeNfc(this);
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
					if (CDadosCarregados.activeDialog != null) {
						CUtil.showMessage("The demo time has expired and the project was closed!", CDadosCarregados.m_androidMainActivity);
						Intent intent2 = new Intent();
						intent2.putExtra("RESULT_COUNT", 0);
						CDadosCarregados.activeDialog.setResult(5, intent2);
						CDadosCarregados.activeDialog.closing = true;
						CDadosCarregados.activeDialog.beginBusy();
						CDadosCarregados.activeDialog.finish();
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
		if (active3) {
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
		if (CUtil.StringToInt(CUtil.loadParameter(resultSet, "PUSH_NOTIFICATION_ENABLED", null)) == 1) {
			try {
				LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver, new IntentFilter("GCM_Message_Received"));
			} catch (Exception e2) {
			}
			// Unless saving lost messages is enabled, any messages stored earlier are discarded.
			if (CUtil.StringToInt(CUtil.loadParameter(resultSet, "PUSH_NOTIFICATION_SAVE_LOST_MESSAGES", null)) != 1) {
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
			System.runFinalizersOnExit(true);
			System.exit(0);
			return;
		}
		Intent intent = getIntent();
		// A launch timestamp that differs from the current one means the intent belongs to an
		// earlier launch, so the form closes without building its layout.
		if (CDadosCarregados.lastTimestamp != intent.getLongExtra("m_lauchTimeStamp", 0L)) {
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
				CUtil.showMessage("Error loading form! No form identifier received in intent!", this);
				super.onCreate(savedInstanceState);
			} else {
				active3 = intent.getBooleanExtra("FIRST_FORM", false);
				if (active3) {
					CDadosCarregados.previousDialog = this;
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
				if (loadFormDefinition()) {
					// A zero design width or height gives the form a no-display theme. It is set
					// before super.onCreate so that it takes effect.
					if (widths[0] == 0 || heights[0] == 0) {
						setTheme(android.R.style.Theme_NoDisplay);
					}
					super.onCreate(savedInstanceState);
					setFinishOnTouchOutside(false);
					// Set when the requested orientation will recreate the layout first.
					boolean deferLayout = false;
					if (CDadosCarregados.scaleFactor == 1) {
						if (CDadosCarregados.paddingLeft > CDadosCarregados.paddingTop) {
							if (getResources().getConfiguration().orientation != 2) {
								setRequestedOrientation(6);
								deferLayout = true;
							} else {
								setRequestedOrientation(6);
							}
						} else if (CDadosCarregados.paddingLeft < CDadosCarregados.paddingTop) {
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
					// scaleFactor is 1. Otherwise it is 0 when the current orientation is the one
					// matching paddingLeft against paddingTop, and 1 when it is not.
					if (CDadosCarregados.scaleFactor == 1) {
						coordIndex = 0;
					} else if (CDadosCarregados.paddingLeft > CDadosCarregados.paddingTop) {
						if (getResources().getConfiguration().orientation == 2) {
							coordIndex = 0;
						} else {
							coordIndex = 1;
						}
					} else if (CDadosCarregados.paddingLeft < CDadosCarregados.paddingTop) {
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
					if (deferLayout || (!fullScreen && !fixedLayout) || (!fullScreen && adjustTop)) {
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
		// one. Later lookups through activeDialog depend on this order.
		parentForm = CDadosCarregados.activeDialog;
		CDadosCarregados.activeDialog = this;
		updateParentLink();
		applyOrientation(getResources().getConfiguration().orientation);
		setTitle(title);
		if (loadFormSection()) {
			prepareLayout();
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

			buildControls();

			if (fitToScreen) {
				getWindow().setSoftInputMode(35);
			} else {
				getWindow().setSoftInputMode(32);
			}
			if (CDadosCarregados.printing) {
				refreshScreen(null, 1, 0, controlList);
			}
			if (CDadosCarregados.scaleFactor != 1 && coordIndex != 0) {
				handleOrientation(getResources().getConfiguration().orientation);
			}
			// lastHandle stays at -1 while the start message is shown. The real start time is
			// stored only after the expiry has been posted.
			dialogLocked = true;
			if (active3 && (CDadosCarregados.offlineMode || CDadosCarregados.demoMode)) {
				CDadosCarregados.lastHandle = -1;
				CUtil.showMessage("You are running a demonstration project! This project will be closed in 10 minutes!", this);
				pendingAction = new Runnable() {
					@Override
					public void run() {
						if (CDadosCarregados.activeDialog != null) {
							CUtil.showMessage("The demo time has expired and the project was closed!", CDadosCarregados.m_androidMainActivity);
							Intent intent2 = new Intent();
							intent2.putExtra("RESULT_COUNT", 0);
							CDadosCarregados.activeDialog.setResult(5, intent2);
							CDadosCarregados.activeDialog.closing = true;
							CDadosCarregados.activeDialog.beginBusy();
							CDadosCarregados.activeDialog.finish();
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
			if (captureMedia || autoStartEnabled || cellSelectionMode) {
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
		// With scaleFactor 1 the orientation is fixed at creation, so only scaled forms re-layout
		// and raise event X14.
		if (CDadosCarregados.scaleFactor != 1) {
			handleOrientation(newConfig.orientation);
			if (orientationEventEnabled) {
				new ActionExecutor(new Handler(), this).runAction(formId, -2, "X14");
			}
		}
	}
}
