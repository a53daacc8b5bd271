/*
 * Runs a JavaScript snippet in an off-screen WebView and waits for its value. evaluate builds a
 * page whose onload passes the snippet's return value to the object exposed as KJavaCallbackK,
 * then polls result.m_done. The WebView callbacks share that object: they set m_done to -2 on a
 * load error, or when the page finishes with no value, and attach the console messages they
 * gathered.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class JsEvaluator {

	WebView webView = null;
	
	/**
	 * m_done is 0 while pending, -1 when building the page failed, and -2 on a reported error.
	 * evaluate resets it and the console text before each run.
	 */
	JSReturn result = new JSReturn();
	
	public JsEvaluator(Context context) {
		webView = new WebView(context);
		
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			 public void onReceivedError(WebView view, int errorCode, String m_errorMsg, String failingUrl) {
				result.m_errorMsg = m_errorMsg;
				if(result.m_consoleOutput.length() > 0) {
					result.m_errorMsg += "\r\n" + result.m_consoleOutput;	
				}
				result.m_done = -2;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				if(result.m_done ==0) {
					result.m_errorMsg = "Execution finished without any result!\r\n" + result.m_consoleOutput;
					result.m_done = -2;
				}
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				if(result.m_consoleOutput.length() > 0) {
					result.m_consoleOutput += "\r\n";
				}
				result.m_consoleOutput += consoleMessage.message();
				return true;
			}
		});
		
		webView.addJavascriptInterface(result, "KJavaCallbackK");
	}
	

	
	public boolean evaluate(final String script, final Handler uiHandler, final StringHolder resultHolder, final StringHolder errorHolder) {
		boolean success = false;
		
		result.m_done = 0;
		result.m_consoleOutput = "";
		
		CUtil.runOnUiThread(true, uiHandler, new Refreshable() {
			@Override
			public void refresh() {
				try {
					StringBuilder sb = new StringBuilder();
					sb.append("<html>");
					sb.append("<head>");
					sb.append("<script>");
					// The script becomes the body of an immediately called function, so it must
					// use return; for example, "return 1+2;" passes 3 to returnResult.
					sb.append("function load(){KJavaCallbackK.returnResult((function () {");
					sb.append(script);
					sb.append("})());}");
					sb.append("</script>");
					sb.append("</head>");
					sb.append("<body onload=\"load()\">");
					sb.append("</body>");
					sb.append("</html>");

					byte[] data = sb.toString().getBytes("UTF-8");
					// Base64 keeps characters such as '#' or '%' in the script from being read as
					// URL syntax by loadData.
					String strHTML = Base64.encodeToString(data, Base64.DEFAULT);
					
					webView.loadData(strHTML, "text/html; charset=utf-8", "base64");
				}
				catch (Exception e) {
					errorHolder.value = e.getMessage();
					result.m_done = -1;
				}
			}
		});

		int count = 0;
		while (result.m_done == 0) {
			// 1000 rounds of 50 ms sleeps give a timeout of at least 50 seconds.
			if (++count > 1000) {
				errorHolder.value = "Timeout waiting for javascript to execute!";
				return success;
			}

			CUtil.sleepMillis(50);
		}
		
		if(result.m_done == -2) {
			errorHolder.value = result.m_errorMsg;
		}

		if(result.m_done >= 0){
			resultHolder.value = result.m_result;
			success = true;
		}
		
		return success;
	}
}
