package com.milerel.kclientlibv40;

/**
 * Stands in for the wrapper of the Adlink scanner service (package com.adlink.IMXUtil) that the
 * scripts connect as scanner kind 11. The service is not part of this build, so open throws (the
 * caller reports -910) and the scanner calls answer -912 (not connected) with the reason in
 * errorMessage.
 */
public class DeviceSettings
{
	/**
	 * Key code of the scan key; its presses reach onKeyPressed/onKeyReleased while enabled.
	 */
	static int keyCode = 0;
	static boolean enabled = false;

	public String errorMessage = "";

	void open(CMyFormDlg form) throws Exception
	{
		throw new Exception("Adlink scanner service not available.");
	}

	void close()
	{
	}

	void enable(CMyFormDlg form) throws Exception
	{
		throw new Exception("Not connected to scanner!");
	}

	void disable(CMyFormDlg form) throws Exception
	{
		throw new Exception("Not connected to scanner!");
	}

	int scan(int timeout, boolean continuous, StringHolder data, IntHolder symbology, CMyFormDlg form)
	{
		errorMessage = "Not connected to scanner!";
		return -912;
	}

	int setSymbologies(int[] symbologies, int count, CMyFormDlg form)
	{
		errorMessage = "Not connected to scanner!";
		return -912;
	}

	int readBarcodes(IntArrayHolder symbologies, IntHolder count, CMyFormDlg form)
	{
		errorMessage = "Not connected to scanner!";
		return -912;
	}

	void onKeyPressed(CMyFormDlg form)
	{
	}

	void onKeyReleased(CMyFormDlg form)
	{
	}
}
