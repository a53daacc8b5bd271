package com.milerel.kclientlibv40;

/**
 * Stands in for the bridge that loads a native library (the DLL(n) slots of the scripts) and calls
 * a function in it. Calling an arbitrary function of a .so needs the bridge's own native half,
 * which this build does not have, so no library ever loads: LoadLibrary answers the null handle 0
 * and the callers report "Error Loading DLL!" with GetLastError.
 */
public class NativeDll
{
	private static String lastError = "";

	/**
	 * Returns the library handle, or 0 when the library could not be loaded.
	 */
	static long LoadLibrary(String path)
	{
		lastError = "Native libraries are not supported!\r\n" + path;
		return 0;
	}

	/**
	 * Returns false when the handle is not that of a loaded library.
	 */
	static boolean FreeLibrary(long handle)
	{
		lastError = "Invalid library handle!";
		return false;
	}

	static String GetLastError()
	{
		return lastError;
	}

	/**
	 * Calls a function of a loaded library. The result starts with "0" when the function could not
	 * be called, followed by ":" and the reason.
	 */
	static String DllRun(CMyFormDlg form, TempVars vars, long handle, String functionName, String functionArgs,
			int flags, int offsetArgs, int runInfo, String targetVar)
	{
		lastError = "Invalid library handle!";
		return "0:" + lastError;
	}
}
