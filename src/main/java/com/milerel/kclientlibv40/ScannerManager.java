/*
 * Controls a barcode scanner only through broadcast intents and receives its results as a
 * BroadcastReceiver. connect checks the manufacturer, registers this receiver, remembers the power
 * setting, powers the scanner off and changes its output mode and end character; disconnect sends
 * back restoring values and unregisters. The other calls need a connection and return -912 without
 * one. readScan and queryEnabledSymbologies block their thread on a lock that onReceive notifies,
 * while scans that arrive with no readScan waiting go straight to the current form.
 * registerReceiver without a handler delivers onReceive on the main thread, so the blocking calls
 * can only get replies when run on another thread.
 */
package com.milerel.kclientlibv40;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

// Manages the M3 scanner through its broadcast API.

public class ScannerManager extends BroadcastReceiver
{
  private Context context = null;

  private boolean powerOnAtStart = true;
  /**
   * Codes sent as the symbology extra by the set and query loops; each is used only when
   * toScannerCode maps it to a positive code.
   */
  private int[] symbologyCodes = { 1, 2, 12, 4, 3, 7, 0, 8, 9, 10, 11, 6, 5, 408, 0x152, 0x154, 0x153 };
  private boolean scannerOn = false;

  /**
   * Volatile because onReceive reads it on the receiver thread to decide whether a scan goes to
   * readScan or to the form.
   */
  private volatile boolean awaitingScan = false;
  private Object scanLock = null;
  /**
   * Set before the notify, so a result that lands before readScan starts waiting is still seen by
   * its check.
   */
  private AtomicBoolean scanDone = null;
  private String scanData = "";
  private int scanType = 0;

  /**
   * Non-null only while queryEnabledSymbologies waits for one reply; onReceive ignores parameter
   * replies while it is null.
   */
  private Object paramLock = null;
  private int paramValue = -1;

	public String prefix = "";
	public String suffix = "";

	public String errorMessage = "";

	public int connect(Context inContext)
	{
		if (!Build.MANUFACTURER.toUpperCase().startsWith("M3"))
		{
			errorMessage = "This is not an M3 device!\r\nDetected Device:" + Build.MANUFACTURER;
			return -908;
		}

		// Disconnecting first means a repeated connect does not register the receiver twice, and
		// the earlier settings are restored before being changed again.
		disconnect();

		try
		{
			context = inContext;

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.android.server.scannerservice.broadcast");
			context.registerReceiver(this, intentFilter);

			// Defaults to on when the setting is missing; disconnect uses this to put the power
			// back.
			powerOnAtStart = (Settings.System.getInt(context.getContentResolver(), "M3SCANNER_POWER_ON", 1) == 1);

			Intent powerOffIntent = new Intent("com.android.server.scannerservice.m3onoff");
			powerOffIntent.putExtra("scanneronoff", 0);		// 0 = off, 1 = on
			context.sendOrderedBroadcast(powerOffIntent, null);

			Intent outputModeIntent = new Intent("com.android.server.scannerservice.settingchange");
			outputModeIntent.putExtra("setting", "output_mode");
			outputModeIntent.putExtra("output_mode_value", 2);
			context.sendOrderedBroadcast(outputModeIntent, null);

			Intent endCharIntent = new Intent("com.android.server.scannerservice.settingchange");
			endCharIntent.putExtra("setting", "end_char");
			endCharIntent.putExtra("end_char_value", 6);
			context.sendOrderedBroadcast(endCharIntent, null);

			// Matches the power-off just sent, so readScan powers the scanner on for its scan and
			// off again afterwards.
			scannerOn = false;
		}
		catch (Exception ex)
		{
			errorMessage = "Error creating initializing scanner manager!\r\n" + CUtil.describeException(ex);
			return -908;
		}

		awaitingScan = false;

		return 0;
	}

	public int disconnect()
	{
		try
		{
			// Restore the scanner settings changed by connect.
			if (context != null)
			{
				Intent outputModeIntent = new Intent("com.android.server.scannerservice.settingchange");
				outputModeIntent.putExtra("setting", "output_mode");
				outputModeIntent.putExtra("output_mode_value", 1);
				context.sendOrderedBroadcast(outputModeIntent, null);

				Intent endCharIntent = new Intent("com.android.server.scannerservice.settingchange");
				endCharIntent.putExtra("setting", "end_char");
				endCharIntent.putExtra("end_char_value", 0);
				context.sendOrderedBroadcast(endCharIntent, null);

				Intent scannerOnOffIntent = new Intent("com.android.server.scannerservice.m3onoff");
				scannerOnOffIntent.putExtra("scanneronoff", (powerOnAtStart) ? 1 : 0);		// 0 = off, 1 = on
				context.sendOrderedBroadcast(scannerOnOffIntent, null);

				try
				{
					context.unregisterReceiver(this);
				}
				catch (IllegalArgumentException ex)
				{}		// the form that connected has closed, which took its receiver with it
				context = null;
			}

		}
		catch (Exception ex)
		{
			errorMessage = "Error releasing scanner manager API!\r\n" + CUtil.describeException(ex);
			return -911;
		}

		return 0;
	}

	public int setScannerPower(boolean enablePower)
	{
		if (context == null)
		{
			errorMessage = "Not connected to scanner!";
			return -912;
		}

		Intent intent = new Intent("com.android.server.scannerservice.m3onoff");
		intent.putExtra("scanneronoff", (enablePower) ? 1 : 0);
		context.sendOrderedBroadcast(intent, null);

		scannerOn = enablePower;
		return 0;
	}

	int setEnabledSymbologies(int [] symbologies, int symCount)
	{
		if (context == null)
		{
			errorMessage = "Not connected to scanner!";
			return -912;
		}

		// binarySearch below needs a sorted array, and this sorts the caller's array in place.
		Arrays.sort(symbologies);

		for (int symbology : symbologyCodes)
		{
			int scannerCode = toScannerCode(symbology);
			if (scannerCode > 0)
			{
				Intent intent = new Intent("android.intent.action.SCANNER_PARAMETER");
				intent.putExtra("symbology", symbology);
				// Example: symbology 3 maps to scanner code 1, so it is sent as enabled only if 1
				// is in the list.
				intent.putExtra("value", (Arrays.binarySearch(symbologies, scannerCode) >= 0) ? 1 : 0);

				context.sendOrderedBroadcast(intent, null);
			}
		}

		return 0;
	}

	int queryEnabledSymbologies(IntArrayHolder enabledHolder, IntHolder countHolder)
	{
		if (context == null)
		{
			errorMessage = "Not connected to scanner!";
			return -912;
		}

		// Room for 128 entries; the count holder tells the caller how many are filled.
		int [] outList = new int[128];
		int outCount = 0;

		for (int symbology : symbologyCodes)
		{
			int scannerCode = toScannerCode(symbology);
			if (scannerCode <= 0) continue;

			// Check if this symbol is enabled
			paramLock = new Object();
			paramValue = -1;
			Intent intent = new Intent("android.intent.action.SCANNER_PARAMETER");
			intent.putExtra("symbology", symbology);
			intent.putExtra("value", -1);
			context.sendOrderedBroadcast(intent, null);

			synchronized (paramLock)
			{
				try
				{
					// Waits up to one second per symbology, so a scanner that never replies makes
					// the query take about one second for each mapped code.
					paramLock.wait(1000);
				}
				catch (Exception ex)
				{}

				// Clearing the lock makes onReceive ignore any reply that arrives after the
				// timeout.
				paramLock = null;

				if (paramValue == 1)
				{
					outList[outCount++] = scannerCode;
				}
			}
		}

		enabledHolder.values = outList;
		countHolder.value = outCount;

		return 0;
	}

	int readScan(int timeout, boolean startTrigger, StringHolder data, IntHolder symbologyHolder)
	{
		if (context == null)
		{
			errorMessage = "Not connected to scanner!";
			return -912;
		}

		// Remembers the power state so the scanner is switched off afterwards only if this call
		// switched it on.
		boolean savedPower = scannerOn;

		// Power on scanner
		if (!scannerOn)
		{
			Intent powerOnIntent = new Intent("com.android.server.scannerservice.m3onoff");
			powerOnIntent.putExtra("scanneronoff", 1);		// 0 = off, 1 = on
			context.sendOrderedBroadcast(powerOnIntent, null);
		}

		// Prepare to receive the scan result
	  scanLock = new Object();
		scanDone = new AtomicBoolean (false);
		awaitingScan = true;

		// Send a button down event to start the scan
		if (startTrigger)
		{
			Intent triggerStartIntent = new Intent("android.intent.action.M3SCANNER_BUTTON_DOWN", null);
			context.sendOrderedBroadcast(triggerStartIntent, null);
		}

		// Wait for a scan result
		synchronized (scanLock)
	  {
	  	try
	  	{
	  		// The flag check covers a result that arrived before the wait; a timeout of 0 waits
	  		// with no limit, and an interrupt or a negative timeout ends up on the timeout path.
	  		if (!scanDone.get())
	  			scanLock.wait(timeout);
	  	}
	    catch (Exception ex)
	    {}

	    // On timeout the same power and trigger cleanup runs as on success, then -903 is returned
	    // with the holders left unchanged.
	    if (!scanDone.get())
	    {
	    	// Power off scanner
	  		if (!savedPower)
	  		{
	  			Intent powerOffIntent = new Intent("com.android.server.scannerservice.m3onoff");
	  			powerOffIntent.putExtra("scanneronoff", 0);		// 0 = off, 1 = on
	  			context.sendOrderedBroadcast(powerOffIntent, null);
	  		}

	  		if (startTrigger)
	  		{
	  			Intent triggerStopIntent = new Intent("android.intent.action.M3SCANNER_BUTTON_UP", null);
	  			context.sendOrderedBroadcast(triggerStopIntent, null);
	  		}

	  		awaitingScan = false;

	  		errorMessage = "Timeout waiting for scan!";
	  		return -903;
	    }
  	}

	  // onReceive wrote these fields before it set scanDone.
	  data.value = scanData;
	  symbologyHolder.value = scanType;

		// Power off scanner
		if (!savedPower)
		{
			Intent powerOffIntent = new Intent("com.android.server.scannerservice.m3onoff");
			powerOffIntent.putExtra("scanneronoff", 0);		// 0 = off, 1 = on
			context.sendOrderedBroadcast(powerOffIntent, null);
		}

		if (startTrigger)
		{
			Intent triggerStopIntent = new Intent("android.intent.action.M3SCANNER_BUTTON_UP", null);
			context.sendOrderedBroadcast(triggerStopIntent, null);
		}

		awaitingScan = false;

		return 0;
	}

	int toScannerCode(int symCode)
	{
		int scannerCode;

		// Maps a code from symbologyCodes to a scanner code, for example 408 to 68; any unlisted
		// positive code comes back negated, and the callers' greater-than-zero checks skip it.
		switch (symCode)
		{
			case 0x000:
				scannerCode = 13;
				break;
			case 0x001:
				scannerCode = 3;
				break;
			case 0x002:
				scannerCode = 4;
				break;
			case 0x003:
				scannerCode = 1;
				break;
			case 0x004:
				scannerCode = 2;
				break;
			case 0x005:
				scannerCode = 16;
				break;
			case 0x006:
				scannerCode = 15;
				break;
			case 0x007:
				scannerCode = 19;
				break;
			case 0x008:
				scannerCode = 23;
				break;
			case 0x009:
				scannerCode = 25;
				break;
			case 0x00A:
				scannerCode = 26;
				break;
			case 0x00B:
				scannerCode = 21;
				break;
			case 0x00C:
				scannerCode = 108;
				break;

			case 0x152:
				scannerCode = 37;
				break;
			case 0x153:
				scannerCode = 38;
				break;
			case 0x154:
				scannerCode = 39;
				break;

			case 408:
				scannerCode = 68;		// Chinese 2of5
				break;

			default:
				scannerCode = -symCode;
		}

		return scannerCode;
	}

	int nameToCode(String symbolName)
	{
		// Maps the type name in a scan, ignoring case, to the numbers toScannerCode returns, for
		// example CODE39 to 13, the value toScannerCode gives for 0; GS1-128 gives 34, which
		// toScannerCode never returns, and an unknown name gives 0.
		return (symbolName.equalsIgnoreCase("EAN-13")) ? 1 :
				(symbolName.equalsIgnoreCase("EAN-8")) ? 2 :
				(symbolName.equalsIgnoreCase("UPC-A")) ? 3 :
				(symbolName.equalsIgnoreCase("UPC-E")) ? 4 :
				(symbolName.equalsIgnoreCase("CODE39")) ? 13 :
				(symbolName.equalsIgnoreCase("Interleaved 2of5")) ? 15 :
				(symbolName.equalsIgnoreCase("Discrete 2of5")) ? 16 :
				(symbolName.equalsIgnoreCase("CODABAR")) ? 19 :
				(symbolName.equalsIgnoreCase("MSI")) ? 21 :
				(symbolName.equalsIgnoreCase("CODE128")) ? 23 :
				(symbolName.equalsIgnoreCase("CODE93")) ? 25 :
				(symbolName.equalsIgnoreCase("CODE11")) ? 26 :
				(symbolName.equalsIgnoreCase("GS1-128")) ? 34 :
				(symbolName.equalsIgnoreCase("Chinese 2of5")) ? 68 :
				(symbolName.equalsIgnoreCase("UPC-E1")) ? 108 : 0;
	}

	@Override
	public void onReceive (Context context, Intent intent)
	{
		// Ignores broadcasts that arrive after disconnect, when context is null, as well as any
		// other action.
		if (this.context == null || !intent.getAction().equals("com.android.server.scannerservice.broadcast"))
			return;

		String data = intent.getExtras().getString("m3scannerdata");

		// Broadcasts that carry scanner data are scan results; those without it are taken as
		// replies to a parameter query.
		if (data != null)
		{
			String type = intent.getExtras().getString("m3scanner_code_type");

			if (awaitingScan)
			{
				scanData = data;
				scanType = nameToCode(type);
				scanDone.set(true);

				synchronized (scanLock)
				{
					scanLock.notify();
				}
			}
			else
			{
				// With no readScan waiting, the scan goes to the current form with the stored
				// prefix and suffix and the type code as a string.
				CDadosCarregados.currentForm.confirmAndSetTargets(prefix, data, suffix, CUtil.IntToString(nameToCode(type)));
			}
		}
		else
		{
			// Copied to a local because queryEnabledSymbologies may set the field to null while
			// this runs.
			Object lock = paramLock;
			if (lock != null)
			{
				synchronized (lock)
				{
					paramValue = intent.getExtras().getInt("value", -1);
					lock.notify();
				}
			}
		}
	}

}
