/*
 * Hosts an Android WebView as a form control. attachView builds or reuses the view, wires page
 * start, error and finish events to form actions, and places the view using the bounds kept for
 * the dialog's current coordinate set. Setters store state in inherited fields and push it to the
 * view only when one exists, so attachView replays them afterwards. Navigation, script and HTML
 * requests run on the UI thread through CUtil.runOnUiThread and report failures as exception text,
 * while script results and page HTML come back through a JavaScript bridge or callback that the
 * caller polls or awaits. setFormat shows raw HTML by writing it to a cached temp file and loading
 * that file as a URL.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class HtmlViewControl extends FormControl {
	public LockableWebView webView = null;
	String  currentUrl = "";
	/**
	 * Each flag gates the action code of one page event (start X21, error X22, finish X23);
	 * setPattern rewrites all three.
	 */
	boolean notifyOnStart = true;
	boolean notifyOnError = true;
	boolean notifyOnFinish = true;
	/**
	 * The bridge sets this to 1 after htmlContent is written; getHtml clears and polls it, so a
	 * reader that sees 1 also sees the new content.
	 */
	private AtomicInteger htmlReady = new AtomicInteger(0);
    private String htmlContent = "";
	/**
	 * Same handshake as htmlReady, for returnedString and the runScript path used below API 19.
	 */
	private AtomicInteger stringReady = new AtomicInteger(0);
	private String returnedString = "";
	/**
	 * When true, onReceivedSslError proceeds past certificate errors instead of taking the default
	 * handling.
	 */
	boolean acceptSslErrors = false;
	/**
	 * Empty until runPolling first builds the temp file path, then reused for every later write
	 * and delete.
	 */
	String tempFilePath = "";
	/**
	 * Timed work of the frame, cancelled when the form closes; no code here starts any, so both
	 * stay null.
	 */
	java.util.TimerTask primaryTask = null, secondaryTask = null;
	
	/**
	 * Registered as "K__HtmlViewer__K" only on views that attachView creates. JavaScript calls its
	 * methods, which store a string and then raise the matching ready flag that a Java thread is
	 * polling.
	 */
	class JsBridge {
		private Context context;

		private JsBridge(Context c) {
			this.context = c;
		}

		@JavascriptInterface
		public void showHTML(String html) {
			htmlContent = html;
			htmlReady.set(1);
		}

		@JavascriptInterface
		public void returnString(String str) {
			returnedString = str;
			stringReady.set(1);
		}
	}

	public HtmlViewControl() {
		alignment = 14;
		pageIndex = 0;
		// One rectangle per coordinate set; every layout method indexes this array with
		// dialog.coordIndex.
		bounds    = new IntRect[2];
		bounds[0] = new IntRect();
		bounds[1] = new IntRect();
		name = "";
	}

	@Override
	public boolean attachView(final AbsoluteLayout screenLayout, final int viewId, final Context context, final View view) {
		// A passed-in view is reused as is, so it gets no new bridge or chrome client; only a view
		// created here gets them.
		if(view == null) {
			webView = new LockableWebView(context);
			webView.addJavascriptInterface(new JsBridge(context) , "K__HtmlViewer__K");
			webView.setWebChromeClient(new WebChromeClient());
			if(Build.VERSION.SDK_INT >= 17) {
				webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
			}
		} else {
			webView = (LockableWebView)view;
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView webView, String url, Bitmap favicon){
				// currentUrl follows each page event, so getText reports the page actually shown
				// or the one that failed, not only the address last set.
				currentUrl = url;
				if(notifyOnStart) {
					(new ActionExecutor(new Handler(), dialog)).runAction(dialog.formId, tabOrder, "X21");
				}
			}

			@Override
			public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl){
				currentUrl = failingUrl;
				if(notifyOnError) {
					(new ActionExecutor(new Handler(), dialog)).runAction(dialog.formId, tabOrder, "X22");
				}
			}

			@Override
			public void onPageFinished(WebView webView, String url) {
				currentUrl = url;
				if(notifyOnFinish) {
					(new ActionExecutor(new Handler(), dialog)).runAction(dialog.formId, tabOrder, "X23");
				}
			}

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                // Proceeding continues this load despite the certificate error; otherwise the base
                // class handling applies.
                if(acceptSslErrors) {
                    handler.proceed();
                } else {
                    super.onReceivedSslError(webView, handler, error);
                }
            }
		});

		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);

		// Replaying stored state here lets setters that ran before a view existed take effect now
		// that webView is assigned.
		setActive(enabled);
		setVisibleFlag(visible);
		setCaption(borderColor);
		setDisplayValue(fillColor);
		refresh();
		setBorderStyle(borderStyle);

		// A URL set through setDataValue while no view existed is loaded here.
		if(currentUrl.length() != 0) {
			webView.loadUrl(currentUrl);
		}
		
		if(view == null) {
			// setViewId needs webView already assigned, and createView returns that same view for
			// the layout.
			setViewId(viewId);
			// Layout params take width, height, x, y in that order; scaleValueAt gets 1 for
			// horizontal and 2 for vertical values.
			screenLayout.addView(createView(), viewId, new AbsoluteLayout.LayoutParams(
					dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth()  ,1),
					dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight() ,2),
					dialog.scaleValueAt(bounds[dialog.coordIndex].getX()      ,1),
					dialog.scaleValueAt(bounds[dialog.coordIndex].getY()      ,2)));
		} else {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)webView.getLayoutParams();
			params.x      = dialog.scaleValueAt(bounds[dialog.coordIndex].getX(),     1);
			params.y      = dialog.scaleValueAt(bounds[dialog.coordIndex].getY(),     2);
			params.width  = dialog.scaleValueAt(bounds[dialog.coordIndex].getWidth(), 1);
			params.height = dialog.scaleValueAt(bounds[dialog.coordIndex].getHeight(),2);
			webView.setLayoutParams(params);
		}
		return true;
	}
	
	@Override
	public boolean isAvailable() {
		// Stopping the load and removing the client first keeps late page events from reaching the
		// form. After this webView is null, and the request methods return "".
		webView.stopLoading();
		webView.setWebViewClient(null);
		webView = null;
		return true;
	}
	
	@Override
	public void setEnabledFlag(boolean f) {
		if(webView != null) {
			// This flag drives visibility, while setVisibleFlag drives input and clickability.
			webView.setVisibility(f ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	@Override
	public void refresh() {
		// Nothing!
	}
	
	@Override
	public void setCaption(String value) {
		borderColor = value;
	}

	@Override
	public void setFontSize(int value) {
		colIndex = value;
	}

	@Override
	public void setDisplayValue(String value) {
		fillColor = value;
		if(webView != null) {
			webView.setBackgroundColor(CUtil.parseBackgroundColor(value));
		}
	}

	@Override
	public void setBorderStyle(BorderStyle value) {
		borderStyle = value;
		if(webView != null) {
			webView.drawBorder = (borderStyle == BorderStyle.STANDARD);
			webView.invalidate();
		}
	}

	@Override
	public void setVisibleFlag(boolean value) {
		visible = value;
		if(webView != null) {
			webView.setEnabled(value);
			webView.setClickable(value);
			webView.setLongClickable(value);
			webView.touchEnabled = visible;
		}
	}

	@Override
	public void setPattern(String value) {
		// All three events are cleared first, so an empty pattern silences them and only listed
		// codes come back on. Example: "X21", STX, "x23" enables start and finish, since case is
		// ignored, and leaves errors off; unknown tokens are skipped.
		notifyOnStart = false;
		notifyOnError = false;
		notifyOnFinish = false;
		if(!value.equals("")) {
			CMyToken token = new CMyToken(value, CDadosCarregados.STX);
			String event;
			while(token.HasTokens()) {
				event = token.GetNextToken();
				if(event.equalsIgnoreCase("X21")) {
					notifyOnStart = true;
				} else if(event.equalsIgnoreCase("X22")) {
					notifyOnError = true;
				} else if(event.equalsIgnoreCase("X23")) {
					notifyOnFinish = true;
				}
			}
		}
	}

	@Override
	public View createView() {
		return webView;
	}
	
	@Override
	public void reset() {
		if(webView != null) {
			refresh();
			int scrType = dialog.coordIndex;
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
					dialog.scaleValueAt(bounds[scrType].getWidth(), 1),
					dialog.scaleValueAt(bounds[scrType].getHeight(),2),
					dialog.scaleValueAt(bounds[scrType].getLeft(),  1),
					dialog.scaleValueAt(bounds[scrType].getTop(),   2));
			webView.setLayoutParams(params);
		}
	}

	@Override
	public void setDataValue(final String value) {
		label = value;
		// Also kept in currentUrl, so a value set before attachView is loaded there; an empty
		// value changes currentUrl but loads nothing.
		currentUrl = label;
		if(webView != null) {
			CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() {
				@Override
				public void refresh() {
					if(value.length() != 0) {
						webView.loadUrl(value);
					}
				}
			});
		}
	}

	@Override
	public String getText() {
		return currentUrl;
	}

	@Override
	public void setFormat(String value) {
		RandomAccessFile arq = null;
		hint = value;
		// Deleting first matters because RandomAccessFile does not truncate, so a shorter page
		// written over the old file would leave its tail behind.
		deleteTempFile();
		if(!hint.equals("")) {
			String tmpFileTxt = runPolling();
			try {
				// A failure here skips loading the file, and the exception is dropped; the close
				// below covers a failure that happens after the file was opened.
				arq = new RandomAccessFile(tmpFileTxt, "rws");
				arq.write(CUtil.toUtf8Bytes(value));
				arq.close();
				setDataValue("file://"+tmpFileTxt);
			} catch(Exception e) {
				// Nothing!
			}
			if(arq != null) {
				try { arq.close(); } catch(Exception e) {}
			}
		}
	}

	@Override
	public String getDisplayText() {
		return hint;
	}

	String runPolling() {
		// The path is built once under logPath from the dialog id and tab order. With a parent
		// section an uptime stamp is added, and the 1 ms sleep keeps a later build from getting
		// the same stamp.
		if(tempFilePath.equals("")) {
			if(page.parentSection == null) {
				tempFilePath = CUtil.normalizeDirPath(CDadosCarregados.logPath, false) + "K_WEB_K_" + dialog.dialogId + "_" + CUtil.IntToString(tabOrder) + "_TMP.html";
			} else {
				tempFilePath = CUtil.normalizeDirPath(CDadosCarregados.logPath, false) + "K_WEB_K_" + dialog.dialogId + "_" + CUtil.IntToString(tabOrder) + "_" + CUtil.LongToString(CUtil.uptimeMillis()) + "_TMP.html";
				CUtil.sleepMillis(1);
			}
		}
		return tempFilePath;
	}

	void deleteTempFile() {
		// Uses the cached path, so it removes the file written by the last setFormat; on the first
		// call it only fixes the path, and deleting a missing file just returns false.
		File f = new File(runPolling());
		f.delete();
	}

	@Override
	public void setZOrder(int x) {
		int    scrType;

		scrType = dialog.coordIndex;
		// In coordinate set 1 at zoom level 2 the value is scaled before it is stored, so bounds
		// hold scaled values in that mode; scaleValueAt is then applied on top. The next three
		// setters follow the same rule for top, width and height.
		if(scrType == 1
		&& CDadosCarregados.zoomLevel == 2) {
			x = dialog.scaleX(x);
		}
		
		bounds[scrType].setLeft(x);

		if(webView != null) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)webView.getLayoutParams();
			params.x  = dialog.scaleValueAt(x,1);
			webView.setLayoutParams(params);
		}
	}

	@Override
	public void setAlignment(int y) {
		int    scrType;

		scrType = dialog.coordIndex;
		if(scrType == 1
		&& CDadosCarregados.zoomLevel == 2) {
			y = dialog.scaleY(y);
		}
		
		bounds[scrType].setTop(y);

		if(webView != null) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)webView.getLayoutParams();
			params.y  = dialog.scaleValueAt(y,2);
			webView.setLayoutParams(params);
		}
	}

	@Override
	public void setMaxLength(int x) {
		int    scrType;

		scrType = dialog.coordIndex;
		if(scrType == 1
		&& CDadosCarregados.zoomLevel == 2) {
			x = dialog.scaleX(x);
		}
		
		bounds[scrType].setWidth(x);

		if(webView != null) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)webView.getLayoutParams();
			params.width  = dialog.scaleValueAt(x,1);
			webView.setLayoutParams(params);
		}
	}

	@Override
	public void setRowHeight(int y) {
		int    scrType;

		scrType = dialog.coordIndex;
		if(scrType == 1
		&& CDadosCarregados.zoomLevel == 2) {
			y = dialog.scaleY(y);
		}
		
		bounds[scrType].setHeight(y);

		if(webView != null) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)webView.getLayoutParams();
			params.height = dialog.scaleValueAt(y,2);
			webView.setLayoutParams(params);
		}
	}

	@Override
	public int getMaxLength() {
		// Returns the left edge of the current coordinate set; the next three getters return top,
		// width and height in the same way.
		return bounds[dialog.coordIndex].getLeft();
	}


	@Override
	public int getRowHeight() {
		return bounds[dialog.coordIndex].getTop();
	}

	@Override
	public int getSelectionStart() {
		return bounds[dialog.coordIndex].getWidth();
	}

	@Override
	public int getSelectionEnd() {
		return bounds[dialog.coordIndex].getHeight();
	}

	@Override
	public int getRepeatCount() {
		 return 0;
	}

	public void setViewId(int id) {
		// Requires a non-null webView; the id is also kept in maxLength.
		maxLength = id;
		webView.setId(id);
	}
	
	String loadAddress(final int method, final String URL, final String headers, final HttpEntity entity) {
		String result;
		if(webView == null) {
			result = "";
			return result;
		}
		if(URL.length() == 0) {
			result = "No address specifyed!";
			return result;
		}
		final String target;
		if(!URL.contains("://")) {
			target = "http://" + URL;
		} else {
			target = URL;
		}

		final StringHolder holder = new StringHolder("");
		final String[] postData = new String[1];

		// Method 2 posts the entity on the calling thread; the response is shown below
		if(method == 2) {
			// This request runs on the calling thread, before anything is queued to the UI thread.
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost httpRequest = new HttpPost(new URI(target));
				httpRequest.setEntity(entity);

				// Headers are CRLF-separated "Name: value" lines; a line whose first colon is
				// missing or at index 0 is skipped, and both sides are trimmed.
				CMyToken token = new CMyToken(headers, "\r\n");
				String header;
				String key, value;
				int    p;
				while(token.HasTokens()) {
					header = token.GetNextToken();
					p = header.indexOf(':');
					if(p > 0) {
						key = CUtil.left(header, p).trim();
						value = CUtil.substringFrom(header, p+1).trim();
						httpRequest.addHeader(key, value);
					}
				}
				HttpResponse response = httpClient.execute(httpRequest);
				BasicResponseHandler handler = new BasicResponseHandler();
				// BasicResponseHandler throws for statuses of 300 and above, so such responses end
				// up in holder.value and postData stays null.
				postData[0] = handler.handleResponse(response);
			} catch(Exception e) {
				holder.value = CUtil.describeException(e);
			} finally {
				// Runs on success and on failure, releasing the client's connections.
				httpClient.getConnectionManager().shutdown();
			}
		}
		
		CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() {
			@Override
			public void refresh() {

				// Method 2 shows the posted response; anything else loads the address
				if(method == 2) {
					// A failed POST leaves postData null, so the view keeps its page and only the
					// error text is returned.
					if(postData[0] != null) {
						webView.loadDataWithBaseURL(target, postData[0], "text/html", "utf-8", null);
					}
				} else {
					if(headers.length() == 0) {
						webView.loadUrl(target);
					} else {
						// Same header parsing as for the POST, but the headers are passed to
						// loadUrl as extra request headers.
						HashMap<String, String> additionalHttpHeaders = new HashMap<>();
						CMyToken token = new CMyToken(headers, "\r\n");
						String header;
						String key, value;
						int    p;
						while(token.HasTokens()) {
							header = token.GetNextToken();
							p = header.indexOf(':');
							if(p > 0) {
								key = CUtil.left(header, p).trim();
								value = CUtil.substringFrom(header, p+1).trim();
								additionalHttpHeaders.put(key, value);
							}
						}
						try {
							webView.loadUrl(target, additionalHttpHeaders);
						} catch(Exception e) {
							holder.value = CUtil.describeException(e);
						}
					}
				}
			};
		});

		// Holds "" unless a step above stored a described exception.
		result = holder.value;
		return result;
	}

	String goBack() {
		String result;
		if(webView == null) {
			result = "";
			return result;
		}
		
		final StringHolder holder = new StringHolder("");

		// goBack, goForward, stopPageLoad and reloadPage share this shape: a guard on webView, one
		// call on the UI thread, and a return of "" or the exception text.
		CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() {
			@Override
			public void refresh() {
				try {
					webView.goBack();
				} catch(Exception e) {
					holder.value = CUtil.describeException(e);
				}
			};
		});

		result = holder.value;
		return result;
	}

	String goForward() {
		String result;
		if(webView == null) {
			result = "";
			return result;
		}

		final StringHolder holder = new StringHolder("");
		
		CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() {
			@Override
			public void refresh() {
				try {
					webView.goForward();
				} catch(Exception e) {
					holder.value = CUtil.describeException(e);
				}
			};
		});

		result = holder.value;
		return result;
	}

	String stopPageLoad() {
		String result;
		if(webView == null) {
			result = "";
			return result;
		}

		final StringHolder holder = new StringHolder("");
		
		CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() {
			@Override
			public void refresh() {
				try {
					webView.stopLoading();
				} catch(Exception e) {
					holder.value = CUtil.describeException(e);
				}
			};
		});

		result = holder.value;
		return result;
	}

	String reloadPage() {
		String result;
		if(webView == null) {
			result = "";
			return result;
		}
		
		final StringHolder holder = new StringHolder("");
		
		CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() {
			@Override
			public void refresh() {
				try {
					webView.reload();
				} catch(Exception e) {
					holder.value = CUtil.describeException(e);
				}
			};
		});

		result = holder.value;
		return result;
	}

	String runScript(final String script, final StringHolder result) {
		String ret;
		if(webView == null) {
			ret = "";
			return ret;
		}
		final StringHolder holder = new StringHolder("");
        final Object lock = new Object();
        final AtomicBoolean waitForCallback = new AtomicBoolean(false);

        // Clearing result first means a failed or timed-out evaluation yields "" rather than a
        // stale value; with a null result the script runs and nothing is waited for or returned.
        if(result != null) {
			result.value = "";
            waitForCallback.set(false);
		}

		CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() {
			@Override
			public void refresh() {
				try {
					if(Build.VERSION.SDK_INT >= 19) {
                        if(result == null) {
                            webView.evaluateJavascript(script, null);
                        } else {
                            webView.evaluateJavascript(script, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    handleResult(value);
                                }

                                public void handleResult(String value) {
                                    if(value != null) {
                                        // evaluateJavascript hands back a JSON value, so a string
                                        // result arrives quoted. Only the outer quotes are removed
                                        // and inner escapes stay, e.g. "\"ok\"" becomes ok.
                                        if(value.startsWith("\"")
                                        && value.endsWith("\"")) {
                                            result.value = CUtil.mid(value, 1, value.length()-2);
                                        } else {
                                            result.value = value;
                                        }
                                    }
                                    // The flag is set before notify, and the waiting loop rechecks
                                    // it every 500 ms, so that loop ends even when the notify
                                    // comes before it starts waiting.
                                    waitForCallback.set(true);
                                    synchronized(lock) {
                                        lock.notify();
                                    }
                                }
                            });
                        }
					} else {
						if(result == null) {
							webView.loadUrl("javascript:" + script);
						} else {
                            // Cleared before loading so a value left by an earlier call is not
                            // taken as this call's answer.
                            stringReady.set(0);
							String quote = "\"";
							if(script.indexOf('"') >= 0) {
								quote = "'";
							}
							// The script becomes a JavaScript string literal passed to eval.
							// Backslashes are escaped first, then both quote kinds, CR, LF and the
							// U+2028/U+2029 line separators, so the literal stays intact; e.g. a"b
							// yields 'a\"b'.
							String escaped = script.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
							webView.loadUrl("javascript:window.K__HtmlViewer__K.returnString(eval("+quote+escaped+quote+"));");
                            // Polls at most 10 times 250 ms, about 2.5 s; if no answer arrives,
                            // result keeps "".
                            for(int i = 0; i < 10; i++) {
                                if(stringReady.get() != 0) break;
                                CUtil.sleepMillis(250);
                            }
                            if(stringReady.get() != 0) {
                                result.value = returnedString;
                            }
						}
					}
				} catch(Exception e) {
					holder.value = CUtil.describeException(e);
                    if(result != null) {
                        // An exception also releases the waiting thread, with the error text left
                        // in holder.
                        waitForCallback.set(true);
                        synchronized(lock) {
                            lock.notify();
                        }
                    }
				}
			};
		});

        if(Build.VERSION.SDK_INT >= 19
        && result != null) {
            // Only the API 19 path with a result waits here. It blocks the caller until the
            // callback or an exception sets the flag, with no overall time limit.
            while(!waitForCallback.get()) {
                synchronized(lock) {
                    try {
                        lock.wait(500);
                    } catch(Exception e) {}
                }
            }
        }

		ret = holder.value;
		return ret;
	}
	
	String getHtml() {
		String ret;
		if(webView == null) {
			ret = "";
			return ret;
		}

		htmlReady.set(0);
		// The runnable uses this local copy, so it still reaches the view captured at this point.
		final LockableWebView view = webView;
		CUtil.runOnUiThread(true, dialog.uiHandler, new Refreshable() {
			@Override
			public void refresh() {
				// The page's html element is rebuilt from its inner HTML wrapped in bare html
				// tags, so any attributes on that element are not included; the bridge then fills
				// htmlContent.
				view.loadUrl("javascript:window.K__HtmlViewer__K.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
			}
		});
		// Waits up to 10 times 250 ms, about 2.5 s, on the calling thread; a page that does not
		// answer in time yields "".
		for(int i = 0; i < 10 && htmlReady.get() == 0; i++) {
			CUtil.sleepMillis(250);
		}
		if(htmlReady.get() == 0) {
			ret = "";
			return ret;
		}
		ret = htmlContent;

		return ret;
	}

}
