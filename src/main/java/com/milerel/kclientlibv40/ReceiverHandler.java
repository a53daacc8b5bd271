package com.milerel.kclientlibv40;

import android.os.Handler;

/**
 * Stands in for the wrapper of the scanner the scripts connect as scanner kind 12. Its device
 * and SDK are not part of this build, so open answers -910 (no scanner) and every other call -912
 * (not connected), each with the reason in errorMessage.
 */
public class ReceiverHandler
{
	public String errorMessage = "";
	/**
	 * Target name and type for the scans, set by the script before the trigger is enabled.
	 */
	public String tagName = "";
	public String tagType = "";

	public int open(CMyFormDlg form)
	{
		errorMessage = "Error connecting to scanner!\r\nNo scanner of this kind found.";
		return -910;
	}

	public int close()
	{
		return 0;
	}

	public int setTriggerEnabled(boolean enabled)
	{
		errorMessage = "Not connected to scanner!";
		return -912;
	}

	int setEnabledSymbols(int[] symbols, int count)
	{
		errorMessage = "Not connected to scanner!";
		return -912;
	}

	int getEnabledSymbols(IntArrayHolder symbols, IntHolder count)
	{
		errorMessage = "Not connected to scanner!";
		return -912;
	}

	int waitForScan(int timeout, boolean triggerOn, StringHolder data, IntHolder symbol, Handler handler)
	{
		errorMessage = "Not connected to scanner!";
		return -912;
	}
}
