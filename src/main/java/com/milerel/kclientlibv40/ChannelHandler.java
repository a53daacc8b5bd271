package com.milerel.kclientlibv40;

import android.os.Handler;

/**
 * Stands in for the wrapper of the scanner the scripts connect as scanner kind 4. Its device and
 * SDK are not part of this build, so connect answers -910 (no scanner) and every other call -912
 * (not connected), each with the reason in errorMessage.
 */
public class ChannelHandler
{
	public String errorMessage = "";
	/**
	 * The two values the script sets before activating the scanner.
	 */
	public String primaryValue = "";
	public String secondaryValue = "";

	public int connect(CMyFormDlg form)
	{
		errorMessage = "Error connecting to scanner!\r\nNo scanner of this kind found.";
		return -910;
	}

	public int disconnect()
	{
		return 0;
	}

	public int setActive(boolean active)
	{
		errorMessage = "Not connected to scanner!";
		return -912;
	}

	int readBarcode(int timeout, boolean clearCode, StringHolder code, IntHolder codeSize, Handler handler)
	{
		errorMessage = "Not connected to scanner!";
		return -912;
	}

	int getStatus()
	{
		return 0;
	}

	void clear()
	{
	}

	/**
	 * A value of -1 leaves that option unchanged.
	 */
	int configure(int decoder, int ledTime, int signal, int signalCount, int signalTime, int mode, int quiet)
	{
		errorMessage = "Not connected to scanner!";
		return -912;
	}

	/**
	 * Reads the parameter's remaining arguments from tokens.
	 */
	int setParameter(int parameterId, CMyToken tokens, TempVars vars, CMyFormDlg form)
	{
		errorMessage = "Not connected to scanner!";
		return -912;
	}

	int setSymbologies(int[] symbologies, int count)
	{
		errorMessage = "Not connected to scanner!";
		return -912;
	}

	int readSymbologies(IntArrayHolder symbologies, IntHolder count)
	{
		errorMessage = "Not connected to scanner!";
		return -912;
	}
}
