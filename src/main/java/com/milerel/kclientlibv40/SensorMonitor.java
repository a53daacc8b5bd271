/*
 * Connects Android hardware sensors and activity recognition to forms. Each start method looks up
 * a device sensor through one shared SensorManager, records the form target names that will
 * receive its readings, and registers this object as a listener with the requested interval
 * converted to microseconds. onSensorChanged routes each event by comparing its Sensor object with
 * the stored fields, optionally throttles or averages it, writes formatted values into the dialog
 * found by the flag "A_(n)" and runs that dialog's action for the same flag. Activity updates
 * arrive through a broadcast receiver that follows the same write-then-run-action path. Each start
 * calls its stop first, and every start and stop returns an empty string on success or a message
 * on failure.
 */
package com.milerel.kclientlibv40;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * One instance is the listener for every sensor kind and keeps per-sensor state in parallel field
 * groups; a Sensor field being non-null means that sensor is currently registered with the
 * manager.
 */
public class SensorMonitor implements SensorEventListener
{
	/**
	 * Codes 1 to 11 give the constant whose ordinal equals the code, and anything else, including
	 * 0 and negatives, gives UNDEFINED. The same numbers appear in the flags "A_(1)" to "A_(11)"
	 * that onSensorChanged and the activity receiver use to find their dialogs.
	 */
	public static SensorType toSensorType(int sensorType)
	{
		if (sensorType == 1) return SensorType.Accelerometer; 
		else if (sensorType == 2) return SensorType.Gyroscope;
		else if (sensorType == 3) return SensorType.Magnetic;
		else if (sensorType == 4) return SensorType.Orientation; 
		else if (sensorType == 5) return SensorType.Proximity; 
		else if (sensorType == 6) return SensorType.AmbientTemperature;
		else if (sensorType == 7) return SensorType.Light; 
		else if (sensorType == 8) return SensorType.AtmosphericPressure; 
		else if (sensorType == 9) return SensorType.RelativeHumidity; 
		else if (sensorType == 10) return SensorType.Activity;
		else if (sensorType == 11) return SensorType.Pedometer; 
		else return SensorType.UNDEFINED;
	}
	/**
	 * Fetched lazily by whichever start method runs first and then shared by all of them; every
	 * stop method returns without doing anything while it is still null.
	 */
	private SensorManager sensorManager = null;
	private Sensor accelerometer = null;
	/**
	 * Holds microseconds once startAccelerometer runs (timeInterval times 1000), matching both the
	 * registerListener rate argument and eventTime in onSensorChanged; it is set before
	 * registration, so no event ever sees the initial value.
	 */
	private int accelDelay = SensorManager.SENSOR_DELAY_NORMAL;
	private String accelXName = null;
	private String accelYName = null;
	private String accelZName = null;
	private String accelDeltaXName = null;
	private String accelDeltaYName = null;
	private String accelDeltaZName = null;
	/**
	 * Running low-pass estimate per axis, allocated and zeroed by startAccelerometer, so the first
	 * deltas after a start are close to the whole reading until the filter settles.
	 */
	private double[] lowPassValues = null;
	/**
	 * Weight kept from the previous filtered value; with 0.8 each new reading contributes 20
	 * percent, so a constant reading of 10 gives filter values of 2, 3.6, 4.88 and so on.
	 */
	private double filterAlpha = 0.8;
	private boolean accelAveraging = false;
	/**
	 * The value -1 marks that no event has arrived since startAccelerometer, which selects the
	 * first-event branch of the throttle.
	 */
	private long lastAccelTime;	//time of last interval
	/**
	 * Reset to 0 by each start, so the first event after a start emits whenever its eventTime is
	 * at least half the delay.
	 */
	private long lastAccelEmit = 0;	//time of last update emitted
	private double sumAccelX = 0;
	private double sumAccelY = 0;
	private double sumAccelZ = 0;
	private double sumDeltaX = 0;
	private double sumDeltaY = 0;
	private double sumDeltaZ = 0;
	/**
	 * Number of samples in the current averaging block; 0 means the next sample overwrites the
	 * sums instead of adding to them, which is how a block restarts after each emit or a missing
	 * dialog.
	 */
	private double accelSampleCount = 0;

	private Sensor gyroscope = null;
	private int gyroDelay = SensorManager.SENSOR_DELAY_NORMAL;
	private String gyroXName = null;
	private String gyroYName = null;
	private String gyroZName = null;
	private boolean gyroAveraging = false;
	/**
	 * Uses the same -1 first-event marker and microsecond timing as the accelerometer group.
	 */
	private long lastGyroTime;	//time of last interval
	private long lastGyroEmit = 0;	//time of last update emitted
	private double sumGyroX = 0;
	private double sumGyroY = 0;
	private double sumGyroZ = 0;
	private double gyroSampleCount = 0;

	private Sensor magnetometer = null;
	private int magneticDelay = SensorManager.SENSOR_DELAY_NORMAL;
	private String magneticXName = null;
	private String magneticYName = null;
	private String magneticZName = null;
	/**
	 * For the magnetometer this flag only throttles updates; no sums are kept, so each emitted
	 * value is the latest reading.
	 */
	private boolean magneticAveraging = false;
	private long lastMagneticTime;	//time of last interval
	private long lastMagneticEmit = 0;	//time of last update emitted
	
	private Sensor orientationSensor = null;
	private int orientationDelay = SensorManager.SENSOR_DELAY_NORMAL;
	private String orientationYName = null;
	private String orientationZName = null;
	private String orientationXName = null;
	/**
	 * As with the magnetometer, this flag throttles orientation updates without averaging them.
	 */
	private boolean orientationAveraging = false;
	private long lastOrientationTime;	//time of last interval
	private long lastOrientationEmit = 0;	//time of last update emitted
	
	private Sensor proximitySensor = null;
	private int proximityDelay = SensorManager.SENSOR_DELAY_NORMAL;
	private String proximityName = null;
	
	private Sensor ambientTemperatureSensor = null;
	private int ambientTemperatureDelay = SensorManager.SENSOR_DELAY_NORMAL;
	private String ambientTemperatureName = null;
	
	private Sensor lightSensor = null;
	private int lightDelay = SensorManager.SENSOR_DELAY_NORMAL;
	private String lightName = null;

	private Sensor pressureSensor = null;
	private int pressureDelay = SensorManager.SENSOR_DELAY_NORMAL;
	private String pressureName = null;

	private Sensor humiditySensor = null;
	private int humidityDelay = SensorManager.SENSOR_DELAY_NORMAL;
	private String humidityName = null;
	
	@SuppressWarnings("unused")
	private Sensor reservedSensor = null;
	/**
	 * Detection interval in milliseconds, passed to requestActivityUpdates without scaling, unlike
	 * the sensor delays.
	 */
	private int activityInterval = 1 * 1000;
	private String activityTypeName = null;
	private String activityConfidenceName = null;
	/**
	 * True only between a successful receiver registration and its unregistration, so
	 * stopActivityRecognition never unregisters a receiver that this object did not register.
	 */
	private boolean activityRegistered = false;
	/**
	 * Kept so removeActivityUpdates can cancel the same request; stopActivityRecognition clears
	 * it.
	 */
	PendingIntent activityIntent = null;

	/**
	 * Receives the activity broadcast, picks the most confident activity, and writes its code and
	 * confidence into the dialog flagged "A_(10)".
	 */
	private final BroadcastReceiver activityReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			intent.getAction();
			CMyFormDlg dlg = CMyFormDlg.findDialogByFlag("A_(10)");
			// Starts below any real confidence so the first eligible activity always wins; if the
			// list is empty or holds only ON_FOOT entries, the outputs stay UNKNOWN and -1.
			int maxConfidence = -1;
			int maxActivity = DetectedActivity.UNKNOWN;
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			for (DetectedActivity activity : result.getProbableActivities()) {
				// The strict comparison keeps the earlier entry on ties: with STILL at 40 followed
				// by TILTING at 40, STILL is selected.
				if (activity.getConfidence() > maxConfidence) {
					// Skipping ON_FOOT leaves the maximum untouched, so with ON_FOOT 70, WALKING
					// 60 and STILL 20 the result is WALKING with 60, which is mapped to "4" below.
					if (activity.getType() != DetectedActivity.ON_FOOT) {	//Ignore on-foot activity!
						maxConfidence = activity.getConfidence();
						maxActivity = activity.getType();
					}
				}
			}
			// Detection keeps running when no dialog carries the flag; that result is dropped.
			if (dlg != null) {
				// Translates the Play services activity constant to this program's string code;
				// any type not listed keeps "0", the same code as UNKNOWN.
				String mapType = "0";
				if (maxActivity == DetectedActivity.IN_VEHICLE) mapType = "6";
				else if (maxActivity == DetectedActivity.ON_BICYCLE) mapType = "7";
				else if (maxActivity == DetectedActivity.RUNNING) mapType = "5";
				else if (maxActivity == DetectedActivity.STILL) mapType = "1";
				else if (maxActivity == DetectedActivity.TILTING) mapType = "3";
				else if (maxActivity == DetectedActivity.UNKNOWN) mapType = "0";
				else if (maxActivity == DetectedActivity.WALKING) mapType = "4";
				// Both targets are written before the action runs, so the action sees the new type
				// and confidence together.
				dlg.SetTarget(activityTypeName, mapType, true, false, null);
				dlg.SetTarget(activityConfidenceName, CUtil.IntToString(maxConfidence), true, false, null);
				(new ActionExecutor(new Handler(), dlg)).runAction(dlg.formId, -2, "A_(10)");
			}
		}
	};

	private Sensor pedometerSensor = null;
	private int pedometerDelay = SensorManager.SENSOR_DELAY_NORMAL;
	private String pedometerName = null;

	public SensorMonitor()
	{
		
	}
	/**
	 * Accuracy changes are ignored; only readings are forwarded to forms.
	 */
	@Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy)
	{
    }
	/**
	 * Single entry point for every registered sensor. The branch is chosen by identity comparison
	 * with the Sensor objects stored at start, and a stopped sensor's field is null, so late
	 * events from it match no branch.
	 */
	@Override
    public final void onSensorChanged(SensorEvent event)
	{
		// SensorEvent timestamps are in nanoseconds, so dividing by 1000 gives microseconds, the
		// unit of the stored delays.
		long eventTime = event.timestamp / 1000;
		if (event.sensor == accelerometer) {
			// Low-pass filter; the delta outputs are the remainder above it
	        lowPassValues[0] = filterAlpha * lowPassValues[0] + (1 - filterAlpha) * event.values[0];
	        lowPassValues[1] = filterAlpha * lowPassValues[1] + (1 - filterAlpha) * event.values[1];
	        lowPassValues[2] = filterAlpha * lowPassValues[2] + (1 - filterAlpha) * event.values[2];
			//Accumulate data if using averaging
			if (accelAveraging) {
				// A zero count means the previous block was emitted or discarded, so this sample
				// starts a new block.
				if (accelSampleCount == 0) {
					sumAccelX = event.values[0];
					sumAccelY = event.values[1];
					sumAccelZ = event.values[2];
					// Each delta is the reading minus the filter value just updated above, so the
					// current sample already counts toward the filter it is compared with.
					sumDeltaX = event.values[0] - lowPassValues[0];
					sumDeltaY = event.values[1] - lowPassValues[1];
					sumDeltaZ = event.values[2] - lowPassValues[2];
					accelSampleCount = 1;
				} else {
					sumAccelX += event.values[0];
					sumAccelY += event.values[1];
					sumAccelZ += event.values[2];
					sumDeltaX += event.values[0] - lowPassValues[0];
					sumDeltaY += event.values[1] - lowPassValues[1];
					sumDeltaZ += event.values[2] - lowPassValues[2];
					accelSampleCount++;
				}
				// The first event after a start is measured against lastAccelEmit, which that
				// start reset to 0.
				if (lastAccelTime == -1) {	//First event!
					lastAccelTime = eventTime;
					if ((eventTime - lastAccelEmit) < (this.accelDelay / 2)) return;
				} else {
					// blockSize estimates the gap to the next event, so an update is emitted once
					// one more gap would reach the delay. With a delay of 1,000,000 and events
					// every 200,000 after an emit, the totals are 400,000, 600,000 and 800,000,
					// which are skipped, then 1,000,000 at the fourth event, which emits the
					// average of those four samples.
					long blockSize = eventTime - lastAccelTime;
					lastAccelTime = eventTime;
					if (blockSize + (eventTime - lastAccelEmit) < this.accelDelay) return;
				}
				//Save time of last update
				lastAccelEmit = eventTime;
			}
			// The dialog is looked up on every event, so readings reach whichever form currently
			// carries the flag "A_(1)" and are dropped when none does.
			CMyFormDlg dlg = CMyFormDlg.findDialogByFlag("A_(1)");
			if (dlg == null) {
				// Resetting the count discards the accumulated block, but lastAccelEmit has
				// already advanced, so the next block still waits a full delay.
				accelSampleCount = 0;
				return;
			} else {
				if (accelAveraging) {
					// Each output divides its sum by the samples in the block; the count is zeroed
					// after all six targets are set so that the next event starts a new block.
					dlg.SetTarget(accelXName, CUtil.DoubleToString(sumAccelX / accelSampleCount, 12, 3), true, false, null);
					dlg.SetTarget(accelYName, CUtil.DoubleToString(sumAccelY / accelSampleCount, 12, 3), true, false, null);
					dlg.SetTarget(accelZName, CUtil.DoubleToString(sumAccelZ / accelSampleCount, 12, 3), true, false, null);
					dlg.SetTarget(accelDeltaXName, CUtil.DoubleToString(sumDeltaX / accelSampleCount, 12, 3), true, false, null);
					dlg.SetTarget(accelDeltaYName, CUtil.DoubleToString(sumDeltaY / accelSampleCount, 12, 3), true, false, null);
					dlg.SetTarget(accelDeltaZName, CUtil.DoubleToString(sumDeltaZ / accelSampleCount, 12, 3), true, false, null);
					accelSampleCount = 0;
				} else {
					// Without averaging, every event is written, so the form updates at whatever
					// rate the system delivers events.
					dlg.SetTarget(accelXName, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
					dlg.SetTarget(accelYName, CUtil.DoubleToString(event.values[1], 12, 3), true, false, null);
					dlg.SetTarget(accelZName, CUtil.DoubleToString(event.values[2], 12, 3), true, false, null);
					dlg.SetTarget(accelDeltaXName, CUtil.DoubleToString(event.values[0] - lowPassValues[0], 12, 3), true, false, null);
					dlg.SetTarget(accelDeltaYName, CUtil.DoubleToString(event.values[1] - lowPassValues[1], 12, 3), true, false, null);
					dlg.SetTarget(accelDeltaZName, CUtil.DoubleToString(event.values[2] - lowPassValues[2], 12, 3), true, false, null);
				}
			}
			(new ActionExecutor(new Handler(), dlg)).runAction(dlg.formId, -2, "A_(1)");
		} else if (event.sensor == gyroscope) {
			//Accumulate data if using averaging
			if (gyroAveraging) {
				// Follows the same block restart and throttle rules as the accelerometer branch,
				// without the filter or deltas.
				if (gyroSampleCount == 0) {
					sumGyroX = event.values[0];
					sumGyroY = event.values[1];
					sumGyroZ = event.values[2];
					gyroSampleCount = 1;
				} else {
					sumGyroX += event.values[0];
					sumGyroY += event.values[1];
					sumGyroZ += event.values[2];
					gyroSampleCount++;
				}
				if (lastGyroTime == -1) {	//First event!
					lastGyroTime = eventTime;
					if ((eventTime - lastGyroEmit) < (this.gyroDelay / 2)) return;
				} else {
					long blockSize = eventTime - lastGyroTime;
					lastGyroTime = eventTime;
					if (blockSize + (eventTime - lastGyroEmit) < this.gyroDelay) return;
				}
				//Save time of last update
				lastGyroEmit = eventTime;
			}
			CMyFormDlg dlg = CMyFormDlg.findDialogByFlag("A_(2)");
			if (dlg == null) {
				// Discards the gyroscope block when no dialog carries "A_(2)".
				gyroSampleCount = 0;
				return;
			} else {
				if (gyroAveraging) {
					dlg.SetTarget(gyroXName, CUtil.DoubleToString(sumGyroX / gyroSampleCount, 12, 3), true, false, null);
					dlg.SetTarget(gyroYName, CUtil.DoubleToString(sumGyroY / gyroSampleCount, 12, 3), true, false, null);
					dlg.SetTarget(gyroZName, CUtil.DoubleToString(sumGyroZ / gyroSampleCount, 12, 3), true, false, null);
					gyroSampleCount = 0;
				} else {
					dlg.SetTarget(gyroXName, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
					dlg.SetTarget(gyroYName, CUtil.DoubleToString(event.values[1], 12, 3), true, false, null);
					dlg.SetTarget(gyroZName, CUtil.DoubleToString(event.values[2], 12, 3), true, false, null);
				}
			}
			(new ActionExecutor(new Handler(), dlg)).runAction(dlg.formId, -2, "A_(2)");
		} else if (event.sensor == magnetometer) {
			//Limit update rate if using averaging
			if (magneticAveraging) {
				// Only throttling applies here: skipped events are lost, and the emitted values
				// come from the event that passes the check.
				if (lastMagneticTime == -1) {	//First event!
					lastMagneticTime = eventTime;
					if ((eventTime - lastMagneticEmit) < (this.magneticDelay / 2)) return;
				} else {
					long blockSize = eventTime - lastMagneticTime;
					lastMagneticTime = eventTime;
					if (blockSize + (eventTime - lastMagneticEmit) < this.magneticDelay) return;
				}
				//Save time of last update
				lastMagneticEmit = eventTime;
			}
			CMyFormDlg dlg = CMyFormDlg.findDialogByFlag("A_(3)");
			if (dlg == null) {
				return;
			} else {
				dlg.SetTarget(magneticXName, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
				dlg.SetTarget(magneticYName, CUtil.DoubleToString(event.values[1], 12, 3), true, false, null);
				dlg.SetTarget(magneticZName, CUtil.DoubleToString(event.values[2], 12, 3), true, false, null);
			}
			(new ActionExecutor(new Handler(), dlg)).runAction(dlg.formId, -2, "A_(3)");
		} else if (event.sensor == orientationSensor) {
			//Limit update rate if using averaging
			if (orientationAveraging) {
				// Uses the same throttle as the magnetometer branch, driven by the orientation
				// timestamps.
				if (lastOrientationTime == -1) {	//First event!
					lastOrientationTime = eventTime;
					if ((eventTime - lastOrientationEmit) < (this.orientationDelay / 2)) return;
				} else {
					long blockSize = eventTime - lastOrientationTime;
					lastOrientationTime = eventTime;
					if (blockSize + (eventTime - lastOrientationEmit) < this.orientationDelay) return;
				}
				//Save time of last update
				lastOrientationEmit = eventTime;
			}
			CMyFormDlg dlg = CMyFormDlg.findDialogByFlag("A_(4)");
			if (dlg == null) {
				return;
			} else {
				// values[1] goes to the Y target, values[2] to Z and values[0] to X, matching the
				// y, z, x parameter order of startOrientation.
				dlg.SetTarget(orientationYName, CUtil.DoubleToString(event.values[1], 12, 3), true, false, null);
				dlg.SetTarget(orientationZName, CUtil.DoubleToString(event.values[2], 12, 3), true, false, null);
				dlg.SetTarget(orientationXName, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
			}
			(new ActionExecutor(new Handler(), dlg)).runAction(dlg.formId, -2, "A_(4)");
		} else if (event.sensor == proximitySensor) {
			CMyFormDlg dlg = CMyFormDlg.findDialogByFlag("A_(5)");
			if (dlg == null) return;
			else {
				// For example, a reading of 5.0 is written as 5000.0 before formatting.
				dlg.SetTarget(proximityName, CUtil.DoubleToString(event.values[0] * 1000.0, 12, 3), true, false, null);	//Reported value scaled by 1000
			}
			(new ActionExecutor(new Handler(), dlg)).runAction(dlg.formId, -2, "A_(5)");
		} else if (event.sensor == ambientTemperatureSensor) {
			CMyFormDlg dlg = CMyFormDlg.findDialogByFlag("A_(6)");
			if (dlg == null) return;
			else {
				dlg.SetTarget(ambientTemperatureName, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
			}
			(new ActionExecutor(new Handler(), dlg)).runAction(dlg.formId, -2, "A_(6)");
		} else if (event.sensor == lightSensor) {
			CMyFormDlg dlg = CMyFormDlg.findDialogByFlag("A_(7)");
			if (dlg == null) return;
			else {
				dlg.SetTarget(lightName, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
			}
			(new ActionExecutor(new Handler(), dlg)).runAction(dlg.formId, -2, "A_(7)");
		} else if (event.sensor == pressureSensor) {
			CMyFormDlg dlg = CMyFormDlg.findDialogByFlag("A_(8)");
			if (dlg == null) return;
			else {
				dlg.SetTarget(pressureName, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
			}
			(new ActionExecutor(new Handler(), dlg)).runAction(dlg.formId, -2, "A_(8)");
		} else if (event.sensor == humiditySensor) {
			CMyFormDlg dlg = CMyFormDlg.findDialogByFlag("A_(9)");
			if (dlg == null) return;
			else {
				dlg.SetTarget(humidityName, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
			}
			(new ActionExecutor(new Handler(), dlg)).runAction(dlg.formId, -2, "A_(9)");
		} else if (event.sensor == pedometerSensor) {
			CMyFormDlg dlg = CMyFormDlg.findDialogByFlag("A_(11)");
			if (dlg == null) return;
			else {
				// TYPE_STEP_COUNTER reports a running total in values[0], so the target receives a
				// cumulative count rather than steps per interval.
				dlg.SetTarget(pedometerName, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
			}
			(new ActionExecutor(new Handler(), dlg)).runAction(dlg.formId, -2, "A_(11)");
		}
    }
	/**
	 * The arguments are assigned before any checks, so the target names and alpha change even when
	 * the method later returns an error message. timeInterval is in milliseconds and becomes
	 * microseconds; it must stay below 2,147,484 for the product to fit in an int.
	 */
	public String startAccelerometer(Context context, int timeInterval, boolean useAverage, double alpha, String xName, String yName, String zName, String dXName, String dYName, String dZName)
	{
		// Stopping first removes any earlier accelerometer registration, so this listener is never
		// attached twice for it.
		stopAccelerometer();
		String result = "";
		accelXName = xName;
		accelYName = yName;
		accelZName = zName;
		accelDeltaXName = dXName;
		accelDeltaYName = dYName;
		accelDeltaZName = dZName;
		filterAlpha = alpha;
		try {
			if (sensorManager == null) sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		    if (sensorManager == null) return "Unable to access sensor manager!";
	        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	        if (accelerometer == null) return "Unable to access accelerometer sensor or no accelerometer sensor present!";
	        accelDelay = timeInterval * 1000;
	        accelAveraging = useAverage;
	        // Resetting timing, count and filter here means a restart never mixes data from an
	        // earlier run.
	        lastAccelEmit = 0;
	        lastAccelTime = -1;
	        accelSampleCount = 0;
	        lowPassValues = new double[3];
	        lowPassValues[0] = 0;
	        lowPassValues[1] = 0;
	        lowPassValues[2] = 0;
	        // Registration comes last, after everything the listener reads is set, because events
	        // may start arriving at once.
	        sensorManager.registerListener(this, accelerometer, accelDelay);
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	/**
	 * Returns an empty string and does nothing when no manager or no accelerometer is held;
	 * clearing the field afterwards makes the listener ignore any late accelerometer events.
	 */
	public String stopAccelerometer()
	{
		String result = "";
		try {
			if (sensorManager == null) return result;
		    if (accelerometer == null) return result;
		    sensorManager.unregisterListener(this, accelerometer);
		    accelerometer = null;
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	/**
	 * Runs the same sequence as startAccelerometer without the filter: stop, store names, resolve
	 * the sensor, reset block state, then register.
	 */
	public String startGyroscope(Context context, int timeInterval, boolean useAverage, String xName, String yName, String zName)
	{
		stopGyroscope();
		String result = "";
		gyroXName = xName;
		gyroYName = yName;
		gyroZName = zName;
		try {
			if (sensorManager == null) sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		    if (sensorManager == null) return "Unable to access sensor manager!";
	        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
	        if (gyroscope == null) return "Unable to access gyroscope sensor or no gyroscope sensor present!";
	        gyroDelay = timeInterval * 1000;
	        gyroAveraging = useAverage;
	        lastGyroEmit = 0;
	        lastGyroTime = -1;
	        gyroSampleCount = 0;
	        sensorManager.registerListener(this, gyroscope, gyroDelay);
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	public String stopGyroscope()
	{
		String result = "";
		try {
			if (sensorManager == null) return result;
		    if (gyroscope == null) return result;
		    sensorManager.unregisterListener(this, gyroscope);
		    gyroscope = null;
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	/**
	 * Resets only the throttle timestamps, since magnetometer averaging keeps no sums.
	 */
	public String startMagnetometer(Context context, int timeInterval, boolean useAverage, String xName, String yName, String zName)
	{
		stopMagnetometer();
		String result = "";
		magneticXName = xName;
		magneticYName = yName;
		magneticZName = zName;
		try {
			if (sensorManager == null) sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		    if (sensorManager == null) return "Unable to access sensor manager!";
	        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	        if (magnetometer == null) return "Unable to access magnetic field sensor or no magnetic field sensor present!";
	        magneticDelay = timeInterval * 1000;
	        magneticAveraging = useAverage;
	        lastMagneticEmit = 0;
	        lastMagneticTime = -1;
	        sensorManager.registerListener(this, magnetometer, magneticDelay);
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	public String stopMagnetometer()
	{
		String result = "";
		try {
			if (sensorManager == null) return result;
		    if (magnetometer == null) return result;
		    sensorManager.unregisterListener(this, magnetometer);
		    magnetometer = null;
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	/**
	 * Returns the not-present message whenever getDefaultSensor yields no TYPE_ORIENTATION sensor
	 * on the device.
	 */
	public String startOrientation(Context context, int timeInterval, boolean useAverage, String yName, String zName, String xName)
	{
		stopOrientation();
		String result = "";
		orientationYName = yName;
		orientationZName = zName;
		orientationXName = xName;
		try {
			if (sensorManager == null) sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		    if (sensorManager == null) return "Unable to access sensor manager!";
		    orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	        if (orientationSensor == null) return "Unable to access orientation field sensor or no orientation field sensor present!";
	        orientationDelay = timeInterval * 1000;
	        orientationAveraging = useAverage;
	        lastOrientationEmit = 0;
	        lastOrientationTime = -1;
	        sensorManager.registerListener(this, orientationSensor, orientationDelay);
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	public String stopOrientation()
	{
		String result = "";
		try {
			if (sensorManager == null) return result;
		    if (orientationSensor == null) return result;
		    sensorManager.unregisterListener(this, orientationSensor);
		    orientationSensor = null;
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	/**
	 * The single-value sensors have no averaging or throttling; the interval only sets the
	 * requested rate, which the system may not follow exactly.
	 */
	public String startProximity(Context context, int timeInterval, String targetName)
	{
		stopProximity();
		String result = "";
		proximityName = targetName;
		try {
			if (sensorManager == null) sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		    if (sensorManager == null) return "Unable to access sensor manager!";
	        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	        if (proximitySensor == null) return "Unable to access proximity sensor or no proximity sensor present!";
	        proximityDelay = timeInterval * 1000;
	        sensorManager.registerListener(this, proximitySensor, proximityDelay);
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	public String stopProximity()
	{
		String result = "";
		try {
			if (sensorManager == null) return result;
		    if (proximitySensor == null) return result;
		    sensorManager.unregisterListener(this, proximitySensor);
		    proximitySensor = null;
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	public String startAmbientTemperature(Context context, int timeInterval, String targetName)
	{
		stopAmbientTemperature();
		String result = "";
		ambientTemperatureName = targetName;
		try {
			if (sensorManager == null) sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		    if (sensorManager == null) return "Unable to access sensor manager!";
		    ambientTemperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
	        if (ambientTemperatureSensor == null) return "Unable to access ambient temperature sensor or no ambient temperature sensor present!";
	        ambientTemperatureDelay = timeInterval * 1000;
	        sensorManager.registerListener(this, ambientTemperatureSensor, ambientTemperatureDelay);
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	public String stopAmbientTemperature()
	{
		String result = "";
		try {
			if (sensorManager == null) return result;
		    if (ambientTemperatureSensor == null) return result;
		    sensorManager.unregisterListener(this, ambientTemperatureSensor);
		    ambientTemperatureSensor = null;
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	public String startLight(Context context, int timeInterval, String targetName)
	{
		stopLight();
		String result = "";
		lightName = targetName;
		try {
			if (sensorManager == null) sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		    if (sensorManager == null) return "Unable to access sensor manager!";
		    lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
	        if (lightSensor == null) return "Unable to access light sensor or no light sensor present!";
	        lightDelay = timeInterval * 1000;
	        sensorManager.registerListener(this, lightSensor, lightDelay);
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	public String stopLight()
	{
		String result = "";
		try {
			if (sensorManager == null) return result;
		    if (lightSensor == null) return result;
		    sensorManager.unregisterListener(this, lightSensor);
		    lightSensor = null;
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	public String startPressure(Context context, int timeInterval, String targetName)
	{
		stopPressure();
		String result = "";
		pressureName = targetName;
		try {
			if (sensorManager == null) sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		    if (sensorManager == null) return "Unable to access sensor manager!";
		    pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
	        if (pressureSensor == null) return "Unable to access atmospheric pressure sensor or no atmospheric pressure sensor present!";
	        pressureDelay = timeInterval * 1000;
	        sensorManager.registerListener(this, pressureSensor, pressureDelay);
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	public String stopPressure()
	{
		String result = "";
		try {
			if (sensorManager == null) return result;
		    if (pressureSensor == null) return result;
		    sensorManager.unregisterListener(this, pressureSensor);
		    pressureSensor = null;
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	public String startHumidity(Context context, int timeInterval, String targetName)
	{
		stopHumidity();
		String result = "";
		humidityName = targetName;
		try {
			if (sensorManager == null) sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		    if (sensorManager == null) return "Unable to access sensor manager!";
		    humiditySensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
	        if (humiditySensor == null) return "Unable to access relative humidity sensor or no relative humidity sensor present!";
	        humidityDelay = timeInterval * 1000;
	        sensorManager.registerListener(this, humiditySensor, humidityDelay);
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	public String stopHumidity()
	{
		String result = "";
		try {
			if (sensorManager == null) return result;
		    if (humiditySensor == null) return result;
		    sensorManager.unregisterListener(this, humiditySensor);
		    humiditySensor = null;
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	/**
	 * timeInterval is passed in milliseconds. The PendingIntent broadcasts an action built from
	 * the package name, and the receiver filters on exactly that action, so the two strings must
	 * stay identical.
	 */
	public String startActivityRecognition(Context context, int timeInterval, String typeName, String confidenceName)
	{
		stopActivityRecognition();	//Stop current activity monitoring... if any!
		String result = "";
		activityTypeName = typeName;
		activityConfidenceName = confidenceName;
		try {
			// Update requests go through the shared client in CDadosCarregados; if the client is
			// still null after connecting, the method returns a message before any intent or
			// receiver exists.
			CDadosCarregados.connectLocationServices(context);
			if (CDadosCarregados.googleApiClient == null) return "Unable to access activity API!";
			String activityName = context.getPackageName() + ".ACTIVITY_RECOGNITION";
			// removeActivityUpdates later needs this same PendingIntent object, which is why it is
			// kept in a field.
			activityIntent = PendingIntent.getBroadcast(context, 13, new Intent(activityName), 0);
			this.activityInterval = timeInterval;
			ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(CDadosCarregados.googleApiClient, this.activityInterval, activityIntent);
			IntentFilter mIntentFilter = new IntentFilter();
			mIntentFilter.addAction(activityName);
			// The receiver is registered on the form held in CDadosCarregados.currentForm now, and
			// stopActivityRecognition unregisters through that same field, so both calls depend on
			// it referring to the same form.
			CDadosCarregados.currentForm.registerReceiver(activityReceiver, mIntentFilter);
			// Set last, so a failure anywhere above leaves the flag false and the stop method will
			// not try to unregister.
			activityRegistered = true;
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	/**
	 * Unregisters the receiver before removing updates; updates are removed only when both the
	 * intent and the client exist, and the intent is cleared either way.
	 */
	public String stopActivityRecognition()
	{
		String result = "";
		try {
			if (activityRegistered) {
				CDadosCarregados.currentForm.unregisterReceiver(activityReceiver);
				activityRegistered = false;
			}
			if (activityIntent != null) if (CDadosCarregados.googleApiClient != null) ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(CDadosCarregados.googleApiClient, activityIntent);
			activityIntent = null;
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	public String startPedometer(Context context, int timeInterval, String targetName)
	{
		String result = "";
		// Step counter sensors exist only from KitKat on, so older systems get the not-present
		// message before any state changes, including the stop call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return "Unable to access pedometer sensor or no pedometer sensor present!";
		stopPedometer();
		pedometerName = targetName;
		try {
			if (sensorManager == null) sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		    if (sensorManager == null) return "Unable to access sensor manager!";
		    pedometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
	        if (pedometerSensor == null) return "Unable to access pedometer sensor or no pedometer sensor present!";
	        pedometerDelay = timeInterval * 1000;
	        sensorManager.registerListener(this, pedometerSensor, pedometerDelay);
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	public String stopPedometer()
	{
		String result = "";
		try {
			if (sensorManager == null) return result;
		    if (pedometerSensor == null) return result;
		    sensorManager.unregisterListener(this, pedometerSensor);
		    pedometerSensor = null;
		} catch (Exception ex) {
			result = CUtil.describeException(ex);
		}
		return result;
	}
	/**
	 * Declaration order matters: ordinals 0 to 11 equal the numeric codes accepted by
	 * toSensorType, with UNDEFINED at 0.
	 */
	public enum SensorType
	{
		UNDEFINED,
		Accelerometer,
		Gyroscope,
		Magnetic,
		Orientation,
		Proximity,
		AmbientTemperature,
		Light,
		AtmosphericPressure,
		RelativeHumidity,
		Activity,
		Pedometer
	};
}
