package com.milerel.kclientlibv40;

import android.webkit.JavascriptInterface;

/**
 * The object JsEvaluator hands to its WebView as KJavaCallbackK. The page's script calls
 * returnResult with its value; the evaluator polls m_done from another thread.
 * m_done: 0 pending, -1 page build failed, -2 error, 1 result ready in m_result.
 */
public class JSReturn {

	volatile int m_done = 0;
	String m_result = "";
	String m_errorMsg = "";
	String m_consoleOutput = "";

	@JavascriptInterface
	public void returnResult(String value) {
		m_result = (value == null) ? "" : value;
		m_done = 1;
	}
}
