package com.milerel.kclientlibv40;

/**
 * Stands in for the wrapper of the Bluetooth scanner peripheral the scripts connect as scanner
 * kind 2, chosen by address and name filters. Its device and SDK are not part of this build, so
 * connect answers -910 (no scanner) and every other call -912 (not connected), each with the
 * reason in errorMessage.
 */
public class PortMonitor
{
	public String errorMessage = "";
	public String filterAddress = "";
	public String filterName = "";

	public int connect(CMyFormDlg form)
	{
		errorMessage = "Error connecting to scanner!\r\nNo scanner of this kind found.";
		return -910;
	}

	public int disconnect()
	{
		return 0;
	}

	public int setEnabled(boolean enabled)
	{
		errorMessage = "Not connected to scanner!";
		return -912;
	}

	int enableSymbologies(int[] symbologies, int count)
	{
		errorMessage = "Not connected to scanner!";
		return -912;
	}

	int readStrings(IntArrayHolder symbologies, IntHolder count)
	{
		errorMessage = "Not connected to scanner!";
		return -912;
	}

	int readValues(int timeout, boolean trigger, StringHolder barcodes, IntHolder count)
	{
		errorMessage = "Not connected to scanner!";
		return -912;
	}
}
