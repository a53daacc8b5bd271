package com.milerel.kclientlibv40;
import android.os.Handler;
import android.util.Base64;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BufferedHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;

public class ActionExecutor {

	static final String argSeparator = CDadosCarregados.startOfTextChar;

	Handler handler;

	CMyFormDlg form; // context

	boolean pending = false;
	
	ExpressionEvaluator helper;
	
	void sendHttpRequest(StateSnapshot state)
	{
		CMyToken tk = new CMyToken(getParameter(state), argSeparator);
		String url = evaluateString(tk.GetNextToken(), getVars(state));
		String servletPath = evaluateString(tk.GetNextToken(), getVars(state));
		int port = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		boolean https = false;
		if (CUtil.left(url, 8).equalsIgnoreCase("https://")) 
		{
			https = true;
			if (port==0) port = 443;
		} else // default to http
		{
			if (port==0) port = 80;
		}
		int bodyFmt = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		String user = evaluateString(tk.GetNextToken(), getVars(state));
		String pwd = evaluateString(CUtil.additiveDecode(tk.GetNextToken(), CDadosCarregados.userName, true), getVars(state));  // decode password
		int method = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		String headers = evaluateString(tk.GetNextToken(), getVars(state));
		String body = evaluateString(tk.GetNextToken(), getVars(state));
		if (headers.endsWith("\r\n"))
		{   // remove trailing cr/lf
			headers = CUtil.left(headers, headers.length()-2);
		}

		String httpResponseVar = tk.GetNextToken();
		int syncNumber = CUtil.StringToInt(CUtil.removeWrapper("SYN(", tk.GetNextToken(), ")"));
		int cancel = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));
		String headerVar = tk.GetNextToken();
		String statusCodeVar = tk.GetNextToken();
		String statusTextVar = tk.GetNextToken();
		boolean errorWhenHTTPStatusNotOK = CUtil.StringToLong(evaluateText(tk.GetNextToken(), getVars(state)))==1;		
		int timeoutSeconds = CUtil.StringToInt(evaluateText(tk.GetNextToken(), getVars(state)));		
		boolean ignoreSSLErrors = CUtil.StringToLong(evaluateText(tk.GetNextToken(), getVars(state)))==1;
		String prjOfSDT = CUtil.removeWrapper("PRJ(", tk.GetNextToken(), ")");
		String delim = "";
        if (prjOfSDT.equals("") == false) {
            if (prjOfSDT.equals(CDadosCarregados.tempPath)) 
            	delim = "";
            else 
            	delim = prjOfSDT + ".";
        } else {
            delim = getSubProjectPrefix(state);
        }		
		String httpMethod = "GET";
		if (method == 2) httpMethod = "POST";
		else if (method == 3) httpMethod = "PUT";
		else if (method == 4)	httpMethod = "DELETE";
		else if (method == 5)	httpMethod = "PATCH";
		else if (method == 6)	httpMethod = "HEAD";
		else if (method == 7)	httpMethod = "CONNECT";
		else if (method == 8)	httpMethod = "OPTIONS";
		else if (method == 9)	httpMethod = "TRACE";
		else if (method == -2) {
			// Clear
			CDadosCarregados.clearPrintCommand(this.getErrorState(state));
			return;
		}
		
		String responseBody = "";
		String responseHeaders = "";
		int responseCode = 0;
		String responseMessage = "";
		
		if (method==7) {
			CDadosCarregados.setPrintCommand(this.getErrorState(state), -10, "HTTP CONNECT request is not support in this Kalipso client!", "1.2129", state.index);
			return;			
		}
		
		// fix URL if it is not correct
		if (CUtil.left(url, 7).equalsIgnoreCase("http://")) 
		{
			url = CUtil.substringFrom(url, 7);
		} else
		if (CUtil.left(url, 8).equalsIgnoreCase("https://")) 
		{
			url = CUtil.substringFrom(url, 8);
		}
		// remove end / on url and beg of / on servlet path 
		if (CUtil.right(url, 1).equals("/")) url = CUtil.left(url, url.length()-1);
		if (CUtil.left(servletPath, 1).equals("/")) servletPath = CUtil.substringFrom(servletPath, 1);
		String fullUrl;
		if(port==80) {
			fullUrl = url+"/"+servletPath;
		}else {
			fullUrl = url+":"+CUtil.intToString(port)+"/"+servletPath;
		}
		if (syncNumber>0) // through the sync engine
		{
			if (CUtil.left(url,7).equalsIgnoreCase("http://")) {
				url = CUtil.substringFrom(url, 7); // remove leading http, SyncEngine
			} else if (CUtil.left(url,8).equalsIgnoreCase("https://")) {
				url = CUtil.substringFrom(url, 8); // remove leading https, SyncEngine
			}
			SyncEngine engine = new SyncEngine(this.form, this.handler);
			engine.syncNumber = CUtil.intToString(syncNumber);
			engine.cancelled = cancel==1;
			int actionBodyFmt;
			if (bodyFmt==2) {
				actionBodyFmt = 2;
			} else if (bodyFmt==3) {
				actionBodyFmt = 0;
			} else if (bodyFmt==4) {
				actionBodyFmt = 3;
			} else {
				actionBodyFmt = 1;
			}
			StringHolder respBodyHolder = new StringHolder("");
			StringHolder respHeadersHolder = new StringHolder("");
			IntHolder respCodeHolder = new IntHolder(0);
			StringHolder respMsgHolder = new StringHolder("");
			boolean success = engine.runRemoteUpdate(url, servletPath, port, user, pwd, httpMethod, headers, body, actionBodyFmt, https, timeoutSeconds, 
					respBodyHolder,
					respHeadersHolder, respCodeHolder, respMsgHolder,delim);

			if (success==false)
			{
				CDadosCarregados.setPrintCommand(this.getErrorState(state), engine.errorCode, engine.errorMessage, "1.917;"+engine.errorCodeText, state.index);
				return;
			}

			responseBody = respBodyHolder.value;
			responseHeaders = respHeadersHolder.value;
			responseCode = respCodeHolder.value;
			responseMessage = respMsgHolder.value;
		} else
		{
			if (CUtil.left(fullUrl, 7).equalsIgnoreCase("http://")==false && CUtil.left(fullUrl, 8).equalsIgnoreCase("https://")==false) 
			{
				if (https==true)
				{
					fullUrl = "https://"+fullUrl;
				} else 
				{
					fullUrl = "http://"+fullUrl;
				}
			}
			
			// create http client
	        HttpClient client;
	        if (ignoreSSLErrors)
	        {
	        	if (timeoutSeconds==0)
	        	{
	        		client = new CustomHttpClient(form);	
	        	} else
	        	{
	        		HttpParams httpParameters = new BasicHttpParams();
	        		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSeconds);	    	        		
	        		client = new CustomHttpClient(form,httpParameters);	
	        	}	        	
	        } else
	        {
	        	if (timeoutSeconds==0)
	        	{
	        		client = new DefaultHttpClient();
	        	} else
	        	{
	    	        HttpParams httpParameters = new BasicHttpParams();
	    	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSeconds);	    	        
	        		client = new DefaultHttpClient(httpParameters);
	        	}
	        }	     	        
	        String urlCorrected = fullUrl.replace("|", "%7C");
	        
	        // create request with correct method
	        HttpUriRequest httpRequest;
	        try
	        {
		        if (method==2)
		        {
		        	httpRequest = new HttpPost(urlCorrected);
		        } else
		    	if (method==3)
		        {
		        	httpRequest = new HttpPut(urlCorrected);
		        } else
		    	if (method==4)
		        {
		        	if (body.length()>0)
		        	{   // use custom
		        		httpRequest = new HttpDeleteWithBody(urlCorrected);
		        	} else
		        	{   // no body, plain delete
		        		httpRequest = new HttpDelete(urlCorrected);
		        	}
		        } else
		    	if (method==5)
		        {
		        	httpRequest = new org.apache.http.client.methods.c(urlCorrected);
		        } else
		    	if (method==6)
		        {
		        	httpRequest = new HttpHead(urlCorrected);
		        } else
		    	if (method==7)
		        {
		        	httpRequest = new HttpPost(urlCorrected);
		        } else
		    	if (method==8)
		        {
		        	httpRequest = new HttpOptions(urlCorrected);
		        } else
		    	if (method==9)
		        {
		        	httpRequest = new HttpTrace(urlCorrected);
		        } else // default to get
		        {
		        	httpRequest = new HttpGet(urlCorrected);
		        }
	        } catch (Exception e)
	        {
				CDadosCarregados.setPrintCommand(this.getErrorState(state), -1901, "Error creating request!\r\n"+e.getMessage(), "1.912", state.index);
				return;        	
	        }
	        
	        // add headers - add Accept if it is missing
	        if (headers.equals(""))
	        {
	        	headers = "Accept: */*";
	        } else
	        if (headers.toUpperCase().indexOf("ACCEPT:")<0)
	        {
	        	headers += "\r\nAccept: */*";
	        }
	        if (headers.equals("") == false) 
	        {
	    		CharArrayBuffer buf = new CharArrayBuffer(headers.length());
	    		buf.append(headers);	    		

	    		httpRequest.setHeader(new BufferedHeader(buf));
	        }
	        // optionally add basic auth
	        if (user.equals("")==false || pwd.equals("")==false) 
	        {
	        	String usrPass = user+":"+pwd;
	        	String authorization = "Basic "+Base64.encodeToString(usrPass.getBytes(), Base64.NO_WRAP);
	        	httpRequest.addHeader("Authorization",authorization);
	        }
	        if (method==2 || method==3 || (method==4 && body.length()>0) || method==5 || method==7)
	        {	        	
	        	HttpEntity httpEntity = null;
	        	
	        	if (bodyFmt==2)
	        	{	        		
	        		httpEntity = new ByteArrayEntity(CUtil.stringToUtf7Bytes(body));
	        	} else
	        	if (bodyFmt==3)
	        	{
	        		httpEntity = new ByteArrayEntity(CUtil.stringToIso8859Bytes(body));
	        	} else
	        	if (bodyFmt==4)
	        	{	        		
	        		try
	        		{
	        			httpEntity = new StringEntity(body);	        			
	        		} catch (UnsupportedEncodingException e)
	        		{
	    				CDadosCarregados.setPrintCommand(this.getErrorState(state), -1901, "Error creating request entity!\r\n"+e.getMessage(), "1.913", state.index);
	    				return;        		        			
	        		}        		
	        	} else
	        	if (bodyFmt==5)
	        	{	        		
	        		httpEntity = new ByteArrayEntity(CUtil.stringToBytes8Bit(body));	        		
	        	} else
	        	{
	        		httpEntity = new ByteArrayEntity(CUtil.stringToUtf8Bytes(body));
	        	}
	        	if (httpEntity!=null)
	        	{
	        		if (method==2)
	        		{
	        			((HttpPost)httpRequest).setEntity(httpEntity);	        			
	        		} else
	        		if (method==3)
	        		{
	        			((HttpPut)httpRequest).setEntity(httpEntity);	        			
	        		} else
	        		if (method==4)
	        		{
	        			((HttpDeleteWithBody)httpRequest).setEntity(httpEntity);	        			
	        		} else
	        		if (method==5)
	        		{
	        			((org.apache.http.client.methods.c)httpRequest).setEntity(httpEntity);	        			
	        		} else
	        		if (method==7)
	        		{
	        			((HttpPost)httpRequest).setEntity(httpEntity);	        			
	        		}
	        	}
	        }
	        HttpResponse response;
	        try 
	        {
	        	// send and get response
	        	response = client.execute(httpRequest);
	        	// decode response 
				HttpEntity entity = response.getEntity();
				if (entity==null)
				{
					responseBody = "";					
				}
				else
				if (bodyFmt==2)
				{
					responseBody = CUtil.utf7BytesToString(EntityUtils.toByteArray(entity));
				} else
				if (bodyFmt==3)
				{
					responseBody = CUtil.isoBytesToString(EntityUtils.toByteArray(entity));
				} else
				if (bodyFmt==4)
				{	
					byte[] bts = EntityUtils.toByteArray(entity);
					responseBody = CUtil.utf16LeBytesToString(bts, 0, bts.length);
				} else
				if (bodyFmt==5)
				{
					byte[] bts = EntityUtils.toByteArray(entity);
					responseBody = CUtil.bytesToString(bts, bts.length);
				} else
				{
					responseBody = CUtil.utf8BytesToString(EntityUtils.toByteArray(entity));
				}
				Header[] headers2 = response.getAllHeaders();
	        	responseHeaders = response.getStatusLine().toString();
	        	for (int i=0;i<headers2.length;i++) responseHeaders+="\r\n"+headers2[i].toString();
	        	responseCode = response.getStatusLine().getStatusCode();
	        	responseMessage = response.getStatusLine().getReasonPhrase();
			} catch (Exception e)
			{
				CDadosCarregados.setPrintCommand(this.getErrorState(state), -1903, "Error executing request!\r\n"+e.getMessage(), "1.914", state.index);
				return;        								
			}
		}

		// save response 
		form.SetTarget(
				httpResponseVar,
				responseBody, 
				true, true, getVars(state));

		form.SetTarget(
				headerVar,
				responseHeaders,
				true, true, getVars(state));
		
		form.SetTarget(
				statusCodeVar,
				CUtil.intToString(responseCode),
				true, false, getVars(state));

		form.SetTarget(
				statusTextVar,
				responseMessage,
				true, true, getVars(state));

		if (errorWhenHTTPStatusNotOK && (responseCode<200 || responseCode>299))
		{
			CDadosCarregados.setPrintCommand(this.getErrorState(state), -1904, "Server answered with an error!\r\n"+CUtil.intToString(responseCode)+": "+responseMessage, "1.1746", state.index);
			return;
		} else
		{
			// clear error state
			CDadosCarregados.clearPrintCommand(this.getErrorState(state));
		}				
	}
}
