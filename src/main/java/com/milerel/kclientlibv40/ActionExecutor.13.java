/*
 * Runs scripted form actions: one sends an HTTP request and stores its results, and the others
 * parse an XML string and copy one piece of it into target variables. Each method reads positional
 * arguments from getParameter(state), split on argSeparator, and evaluates most of them against
 * getVars(state). Every result goes to the shared form through SetTarget. On failure a method
 * calls CDadosCarregados.setPrintCommand with a negative code and returns at once, so targets
 * already written stay written. On success it ends with clearPrintCommand on the same error state.
 */
package com.milerel.kclientlibv40;
import android.os.Handler;
import android.util.Base64;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BufferedHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.NodeList;

/**
 * Each method handles one action for the current state and reads everything it needs from that
 * StateSnapshot, so calls to different methods do not depend on each other.
 */
public class ActionExecutor {
	ConnectionState helper;
	/**
	 * Receives every result through SetTarget. It is also passed to CustomHttpClient and
	 * SyncEngine.
	 */
	CMyFormDlg form;
	/**
	 * Passed to each SyncEngine built for a remote request.
	 */
	Handler handler;
	boolean pending;

	/**
	 * Separates the positional arguments inside the action's parameter string.
	 */
	static final String argSeparator = CDadosCarregados.startOfTextChar;
	/**
	 * Separates the entries of the response map in sendHttpRequest2.
	 */
	static final String itemSeparator = CDadosCarregados.endOfTransmitChar;
	/**
	 * Separates the path, target variable and string flag within one response-map entry.
	 */
	static final String fieldSeparator = CDadosCarregados.enquiryChar;

	// Sends an HTTP request (locally or through a sync) and maps the response to variables.
	void sendHttpRequest2(StateSnapshot state) {
		String p;
		int method, bodyType;
		String url, urlUsername, urlPassword;
		String headers, requestBody, resultBody, resultHeaders;
		String resultStatus, resultStatusMessage;
		String resultMap, defaultValue;
		int port;
		boolean ssl;
		int syncNumber;
		boolean cancelSync;
		int receiveTimeout;
		int errorOnStatus;
		String projectPrefix;
		String fullUrl;

		// Arguments are read strictly by position, so every GetNextToken below consumes one slot,
		// including the skipped ones. Removing or reordering a read shifts every later argument.
		p = getParameter(state);
		CMyToken token = new CMyToken(p, argSeparator);

		// First parameter is not used.
		token.GetNextToken();

		// Obtain method.
		method = CUtil.StringToInt(token.GetNextToken());

		// Unused parameter.
		token.GetNextToken();

		// Obtain URL.
		url = evaluateString(token.GetNextToken(), getVars(state));

		// Obtain port.
		port = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state)));
		ssl = false;
		if (CUtil.left(url, 8).equalsIgnoreCase("https://")) {
			ssl = true;
			if (port == 0)
				port = 443;
		}
		else {
			if (port == 0)
				port = 80;
		}

		// Obtain request body type.
		bodyType = CUtil.StringToInt(token.GetNextToken());

		// Obtain URL authorization data.
		urlUsername = evaluateString(token.GetNextToken(), getVars(state));
		// The password token passes through CUtil.additiveDecode, keyed by
		// CDadosCarregados.userName, before it is evaluated. The username token is only evaluated.
		urlPassword= evaluateString(CUtil.additiveDecode(token.GetNextToken(), CDadosCarregados.userName, true), getVars(state));

		// Obtain and evaluate headers.
		headers = evaluateString(token.GetNextToken(), getVars(state));

		// Obtain and evaluate request body.
		requestBody = evaluateString(token.GetNextToken(), getVars(state));

		// Obtain map between XML response and output variables.
		resultMap = token.GetNextToken();

		// Obtain result body variable.
		resultBody = token.GetNextToken();

		// Obtain and evaluate the value set when a mapped entry is not found.
		defaultValue = evaluateString(token.GetNextToken(), getVars(state));

		// Unused parameters.
		token.GetNextToken();
		// These three reads only advance the tokenizer so that the sync token lands in the right
		// slot.
		token.GetNextToken();
		token.GetNextToken();

		// Obtain sync number.
		syncNumber = CUtil.StringToInt(CUtil.extractBetween("SYN(", token.GetNextToken(), ")"));

		// Obtain cancel flag.
		cancelSync = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1;

		// Obtain result headers variable.
		resultHeaders = token.GetNextToken();

		// Obtain receive status target.
		resultStatus = token.GetNextToken();

		// Obtain receive status message target.
		resultStatusMessage = token.GetNextToken();

		// Obtain error if status not 2xx.
		errorOnStatus = CUtil.StringToLong(evaluateText(token.GetNextToken(), getVars(state))) == 1 ? 1 : 0;

		// Obtain receive timeout.
		receiveTimeout = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state)));

		// Obtain custom HTTP client
		int customHttpClient = CUtil.StringToLong(evaluateText(token.GetNextToken(), getVars(state))) == 1 ? 1 : 0;

		// Obtain SOAP project.
		String projectOverride = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");

		// A token of the form "PRJ(name)" picks the project. An empty name falls back to
		// getSubProjectPrefix, a name equal to CDadosCarregados.tempPath gives no prefix, and any
		// other name becomes "name.", so "PRJ(Sales)" yields "Sales.".
		if (projectOverride.equals(""))
			projectPrefix = getSubProjectPrefix(state);
		else
			projectPrefix = projectOverride.equals(CDadosCarregados.tempPath) ? "" : projectOverride + ".";

		// The next parameter holds a project too; its prefix replaces the one above.
		projectOverride = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");

		// projectPrefix is read only by runRemoteUpdate, so it affects only requests sent through
		// a sync.
		if (projectOverride.equals(""))
			projectPrefix = getSubProjectPrefix(state);
		else
			projectPrefix = projectOverride.equals(CDadosCarregados.tempPath) ? "" : projectOverride + ".";

		// ------------------------------------------------------------------------------------------------
		// Param finished - build request

		// Define HTTP method.
		final String httpMethod;
		// Method 2 is the only value that gives GET; every other value, including 3 and 4, gives
		// POST. This string only reaches the remote path, because the local path checks method ==
		// 2 again by itself.
		if (method == 2)
			httpMethod = "GET";
		else if (method == 3 || method == 4)
			httpMethod = "POST";
		else
			httpMethod = "POST";

		// Strip the protocol and split the URL into host and path.
		if (CUtil.left(url, 7).equalsIgnoreCase("http://"))
			url = CUtil.substringFrom(url, 7);
		else if (CUtil.left(url, 8).equalsIgnoreCase("https://"))
			url = CUtil.substringFrom(url, 8);

		int p1 = url.indexOf('/');

		String host, path;
		if (p1 < 0) {
			host = url;
			path = "";
		}
		else {
			host = CUtil.left(url, p1);
			path = CUtil.substringFrom(url, p1);
		}

		if (CUtil.right(host, 1).equals("/"))
			host = CUtil.left(host, host.length() - 1);
		// The leading slash is dropped because fullUrl always joins host and path with its own
		// "/".
		if (CUtil.left(path, 1).equals("/"))
			path = CUtil.substringFrom(path, 1);

		// Only port 80 is left out of the URL. An https URL with port 0 therefore becomes
		// "srv:443/api/items".
		if (port == 80)
			fullUrl = host + "/" + path;
		else
			fullUrl = host + ":" + CUtil.intToString(port) + "/" + path;

		// Execute request(either locally or remotely) and obtain results.
		String resultBodyValue;
		String resultHeadersValue;
		int responseStatus;
		String responseStatusMessage;

		// The sync number comes from a "SYN(n)" token. A missing or non-positive number sends the
		// request from this device instead of through SyncEngine.
		if (syncNumber <= 0) { // Local request
			// If still not containing protocol(http:// or https://), add it based on condition "ssl".
			if (!CUtil.left(fullUrl, 7).equalsIgnoreCase("http://") && !CUtil.left(fullUrl, 8).equalsIgnoreCase("https://")) {
				if (ssl)
					fullUrl = "https://" + fullUrl;
				else
					fullUrl = "http://" + fullUrl;
			}

			org.apache.http.client.HttpClient httpClient;
			// The flag chooses CustomHttpClient (built with form) or DefaultHttpClient. A
			// receiveTimeout of 0 keeps the client's default parameters; any other value sets the
			// socket read timeout, which HttpConnectionParams treats as milliseconds.
			if (customHttpClient != 0) {
				if (receiveTimeout == 0) {
					httpClient = new CustomHttpClient(form);
				}
				else {
					BasicHttpParams httpParameters = new BasicHttpParams();

					// Set the receive timeout.
					HttpConnectionParams.setSoTimeout(httpParameters, receiveTimeout);

					httpClient = new CustomHttpClient(form, httpParameters);
				}
			}
			else {
				if (receiveTimeout == 0) {
					httpClient = new DefaultHttpClient();
				}
				else {
					BasicHttpParams httpParameters = new BasicHttpParams();

					// Set the receive timeout.
					HttpConnectionParams.setSoTimeout(httpParameters, receiveTimeout);

					httpClient = new DefaultHttpClient(httpParameters);
				}
			}

			// Setup the request
			fullUrl = fullUrl.replace("|", "%7C");
			// HttpGet and HttpPost parse the string into a URI, which would reject a raw "|";
			// hence the escape just above. Any remaining parse failure is reported as -1901.
			org.apache.http.client.methods.HttpRequestBase requestBase;
			try {
				if (method == 2)
					requestBase = new org.apache.http.client.methods.HttpGet(fullUrl);
				else
					requestBase = new org.apache.http.client.methods.HttpPost(fullUrl);
			}
			catch (Exception e) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1901, "Error creating request!\r\n" + e.getMessage(), "1.887", state.index);
				return;
			}

			// Headers.
			if (!headers.equals("")) {
				// Parse headers.
				CharArrayBuffer cab = new CharArrayBuffer(headers.length());
				// BufferedHeader parses the whole headers string as one "Name: value" line, so it
				// sets a single header.
				cab.append(headers);
				requestBase.setHeader(new BufferedHeader(cab));
			}

			// URL authorization(if both user and password are empty, ignore authorization).
			if (urlUsername.equals("") == false || urlPassword.equals("") == false)
				requestBase.addHeader("Authorization", "Basic " + Base64.encodeToString((urlUsername + ":" + urlPassword).getBytes(), Base64.NO_WRAP));

			// Request body(only if not a GET method).
			if (method != 2) {
				// Encode request body according to its type.
				HttpEntity httpEntity = null;
				// Body encodings by bodyType: 2 UTF-7, 3 ISO-8859-1, 4 a StringEntity with
				// HttpCore's default charset, 5 CUtil.stringToBytes8Bit, and any other value
				// UTF-8.
				if (bodyType == 2)
					httpEntity = new ByteArrayEntity(CUtil.stringToUtf7Bytes(requestBody));
				else if (bodyType == 3)
					httpEntity = new ByteArrayEntity(CUtil.stringToIso8859Bytes(requestBody));
				else if (bodyType == 4) {
					try {
						httpEntity = new StringEntity(requestBody);
					}
					catch (UnsupportedEncodingException e) {
						CDadosCarregados.setPrintCommand(getErrorState(state), -1901, "Error creating request entity!\r\n" + e.getMessage(), "1.888", state.index);
						return;
					}
				}
				else if (bodyType == 5)
					httpEntity = new ByteArrayEntity(CUtil.stringToBytes8Bit(requestBody));
				else
					httpEntity = new ByteArrayEntity(CUtil.stringToUtf8Bytes(requestBody));

				// The cast holds because every method other than 2 built an HttpPost above.
				if (httpEntity != null)
					((org.apache.http.client.methods.HttpPost)requestBase).setEntity(httpEntity);

			}

			// A failure while connecting, executing or reading the body is reported as -1903, and
			// no target is written.
			try {
				// Execute request.
				HttpResponse httpResponse = httpClient.execute(requestBase);

				// The body bytes are always decoded as UTF-8, whatever charset the response
				// declares.
				resultBodyValue = CUtil.utf8BytesToString(EntityUtils.toByteArray(httpResponse.getEntity()));

				// Calculate response headers to a string.
				Header[] headersArray = httpResponse.getAllHeaders();
				// The headers text starts with the status line, followed by each header on its own
				// CRLF-separated line, for example "HTTP/1.1 200 OK\r\nContent-Type: text/xml".
				resultHeadersValue = httpResponse.getStatusLine().toString();
				for (int cnt = 0; cnt < headersArray.length; cnt++)
					resultHeadersValue += "\r\n" + headersArray[cnt].toString();

				responseStatus = httpResponse.getStatusLine().getStatusCode();
				responseStatusMessage = httpResponse.getStatusLine().getReasonPhrase();
			}
			catch (Exception e) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1903, "Error executing request!\r\n" + CUtil.exceptionMessage(e), "1.889", state.index);
				return;
			}
		}
		else { // Remote request
			// usHost is host with any leading scheme removed; the scheme travels separately as
			// sslSync.
			String usHost = (CUtil.left(host, 7).equalsIgnoreCase("http://")) ? CUtil.substringFrom(host, 7) :
					(CUtil.left(host, 8).equalsIgnoreCase("https://") ? CUtil.substringFrom(host, 8) : host);
			// Run the request through the sync engine.
			SyncEngine se = new SyncEngine(form, handler);
			se.syncNumber = CUtil.intToString(syncNumber);
			// The cancel flag is copied onto the engine before runRemoteUpdate starts.
			se.cancelled = (cancelSync == true ? true : false);
			StringHolder bh = new StringHolder("");
			StringHolder hh = new StringHolder("");
			IntHolder sh = new IntHolder(0);
			StringHolder smh = new StringHolder("");

			boolean sslSync = (ssl == true ? true : false);
			// runRemoteUpdate fills the four holders with body, headers, status and status
			// message. On false, the engine's errorCode, errorMessage and errorCodeText are passed
			// on unchanged.
			if (!se.runRemoteUpdate(usHost, path, port, urlUsername, urlPassword, httpMethod, headers, requestBody, 1, sslSync, receiveTimeout, bh, hh, sh, smh, projectPrefix)) {
				CDadosCarregados.setPrintCommand(getErrorState(state), se.errorCode, se.errorMessage, "1.892;" + se.errorCodeText, state.index);
				return;
			}

			resultBodyValue = bh.value;
			resultHeadersValue = hh.value;
			responseStatus = sh.value;
			responseStatusMessage = smh.value;
		}

		// The four targets are written before the status check, so a script still sees the body,
		// headers and status when the request then fails with -1904. The status is the only one
		// written with the fourth flag false, the same position that mapped values fill from
		// stringTarget.
		form.SetTarget(resultBody, resultBodyValue, true, true, getVars(state));
		form.SetTarget(resultHeaders, resultHeadersValue, true, true, getVars(state));
		form.SetTarget(resultStatus, CUtil.intToString(responseStatus), true, false, getVars(state));
		form.SetTarget(resultStatusMessage, responseStatusMessage, true, true, getVars(state));

		// Only applies when the flag is set. For example a 404 with "Not Found" gives -1904 and
		// "404: Not Found", while 204 passes and mapping continues.
		if (errorOnStatus != 0 && (responseStatus < 200 || responseStatus > 299)) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1904, "Server answered with an error!\r\n" + CUtil.intToString(responseStatus) + ": " + responseStatusMessage, "1.1747", state.index);
			return;
		}

		// At this point, a request was made and result is on "resultBodyValue" and "resultHeadersValue".
		// Now apply the map between the XML response and the output variables.
		if (!resultMap.equals("")) {
			StringHolder error = new StringHolder("");
			// The map runs only when resultMap is not empty, and then the body must parse as XML,
			// or the action fails with -1001.
			org.w3c.dom.Document doc = CUtil.parseXml(resultBodyValue, error);
			if (doc == null) {
				CDadosCarregados.setPrintCommand(getErrorState(state), -1001, error.value, "1.1742", state.index);
				return;
			}
			org.w3c.dom.Element element = doc.getDocumentElement();

			int targetElements;
			// For methods other than 2 and 3, the walk descends through first child elements until
			// it meets an element named Envelope or one with no child elements. A root
			// <a><b><c/></b></a> ends at c, while <Envelope> stays put.
			if (method != 2 && method != 3) {
				// Descend to the "Envelope" element, or to the first element without children.
				String startingTarget = CUtil.elementTagName(element, true);
				while (!startingTarget.equalsIgnoreCase("Envelope") && CUtil.countChildElements(element) != 0) {
					element = CUtil.firstChildElement(element);
					startingTarget = CUtil.elementTagName(element, true);
				}

				// getChildNodes counts text nodes too. When the count is 0, no map entry is
				// applied, and the targets keep their previous values instead of taking
				// defaultValue.
				targetElements = element.getChildNodes().getLength();
			}
			else
				targetElements = 1;

			if (targetElements > 0) {
				String entry = "";

				// Each entry is "path, fieldSeparator, target, fieldSeparator, flag". The path is
				// a comma list of "WS_PARN(name);n" or "WS_PARNC(name);n" steps, optionally ending
				// in "WS_ATTN(attr)". For example "WS_PARN(Body);1,WS_PARNC(Price);2" finds the
				// first Body child, then its second Price child, and stores that element's text.
				CMyToken dest = new CMyToken(resultMap, itemSeparator);
				while (dest.HasTokens()) {
					// Each map holds the element path, the target variable and the target flag.
					CMyToken tk = new CMyToken(dest.GetNextToken(), fieldSeparator);
					String pa = tk.GetNextToken();
					String targetEntry = tk.GetNextToken();
					boolean stringTarget = CUtil.StringToInt(tk.GetNextToken()) == 1;

					// Walk the path, one element per parameter.
					CMyToken te = new CMyToken(pa, String.valueOf(','));
					org.w3c.dom.Element elementContext = element;
					boolean firstEntry = true;
					while (te.HasTokens()) {
						String parameter = te.GetNextToken();
						entry = CUtil.substringBefore(parameter, ";");
						// The one-based number after ";" is turned into the zero-based precedence
						// that findChildElement takes, so ";2" passes 1.
						int parameterPrecedence = CUtil.StringToInt(CUtil.substringAfter(parameter, ";")) - 1;

						// Attributes are read from the element found so far.
						if (CUtil.left(entry, 7).equalsIgnoreCase("WS_ATTN"))
							break;

						String parameterName;
						// WS_PARNC must be tested before WS_PARN, because "WS_PARN" is a prefix of
						// "WS_PARNC" and would otherwise match it.
						if (CUtil.left(entry, 8).equalsIgnoreCase("WS_PARNC")) {
							parameterName = CUtil.extractBetween("WS_PARNC(", entry, ")");
						}
						else {
							// Any other step stops the walk. The last step read then reaches the
							// final else below and takes defaultValue.
							if (!CUtil.left(entry, 7).equalsIgnoreCase("WS_PARN"))
								break;
							parameterName = CUtil.extractBetween("WS_PARN(", entry, ")");
						}

						// For GET and POST the first entry may name the root element itself.
						if (firstEntry && (method == 2 || method == 3)) {
							if (!parameterName.equals(CUtil.elementTagName(elementContext, true)))
								elementContext = CUtil.findChildElement(elementContext, parameterPrecedence, parameterName, true, false);
						}
						else
							elementContext = CUtil.findChildElement(elementContext, parameterPrecedence, parameterName, true, false);

						// Breaking with a null context makes the entry take defaultValue below.
						if (elementContext == null)
							break;

						firstEntry = false;
					}

					// The kind of the last step read decides the output: an attribute value, the
					// element's text for WS_PARNC, or the element serialized as XML for WS_PARN.
					if (elementContext == null) {
						form.SetTarget(targetEntry, defaultValue, true, stringTarget, getVars(state));
					}
					else if (CUtil.left(entry, 7).equalsIgnoreCase("WS_ATTN")) {
						// The attribute is looked up on the element reached by the steps before
						// the WS_ATTN step.
						org.w3c.dom.Attr attr = CUtil.getAttributeNode(elementContext, CUtil.extractBetween("WS_ATTN(", entry, ")"));
						if (attr == null)
							form.SetTarget(targetEntry, defaultValue, true, stringTarget, getVars(state));
						else
							form.SetTarget(targetEntry, CUtil.attributeValue(attr), true, stringTarget, getVars(state));
					}
					else if (CUtil.left(entry, 8).equalsIgnoreCase("WS_PARNC")) {
						form.SetTarget(targetEntry, CUtil.elementText(elementContext), true, stringTarget, getVars(state));
					}
					else if (CUtil.left(entry, 7).equalsIgnoreCase("WS_PARN")) {
						form.SetTarget(targetEntry, CUtil.elementToXmlString(elementContext), true, stringTarget, getVars(state));
					}
					else {
						form.SetTarget(targetEntry, defaultValue, true, stringTarget, getVars(state));
					}
				}
			}
		}

		// Clear error message on success.
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Finds one element below the root of an XML string and stores either its text (result type 2)
	 * or its XML. Precedence is one-based and passed minus one. The subtree and trim flags go
	 * straight to findChildElement. Failures are -1001 for a parse error, -1002 for no root and
	 * -1003 for no match.
	 */
	void readXmlElement(StateSnapshot state) {
		String elementName, targetVar;
		int elementType;
		boolean useSubTree;
		int precedence;
		boolean trim;
		String resultVar;

		// Obtain parameters XML data, node name, target variable and return data type.
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		resultVar = evaluateString(token.GetNextToken(), getVars(state)); // XML
		elementName = evaluateString(token.GetNextToken(), getVars(state)); // Element name
		precedence = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))); // Precedence
		useSubTree = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1; // Additional children
		// Each flag is true only for the value 1; any other number counts as false.
		trim = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1; // Trim
		targetVar = token.GetNextToken(); // Target variable

		// Result type.
		elementType = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 2 ? 1 : 0;

		// Load XML block and check for error.
		StringHolder error = new StringHolder("");
		org.w3c.dom.Document doc = CUtil.parseXml(resultVar, error);
		if (doc == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1001, error.value, "1.893", state.index);
			return;
		}

		// Load root element.
		org.w3c.dom.Element element = doc.getDocumentElement();
		if (element == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1002, "Error loading root element from XML structure!", "1.894", state.index);
			return;
		}

		// Find required element.
		element = CUtil.findChildElement(element, precedence - 1, elementName, useSubTree, trim);
		if (element == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1003, "Element not found!", "1.895", state.index);
			return;
		}

		// Get result.
		if (elementType == 1)
			resultVar = CUtil.elementText(element);
		else
			resultVar = CUtil.elementToXmlString(element);

		// Set result target.
		form.SetTarget(targetVar, resultVar, true, true, getVars(state));

		// Clear error message on success.
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Lists the tag names of the root's child elements, joined by a separator, and stores how many
	 * there are. For example, with separator "," and root <r><a/><b/></r>, the target gets "a,b"
	 * and the count target gets "2".
	 */
	void readXmlChildElements(StateSnapshot state) {
		String resultVar;
		String targetVar, targetSubElements;
		boolean wrap;
		String separator;

		// Obtain parameters XML data, flag, target variable, count target and separator.
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		resultVar = evaluateString(token.GetNextToken(), getVars(state)); // XML
		// The flag is passed to elementTagName for each child.
		wrap = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1; // With text
		targetVar = token.GetNextToken(); // Target variable
		targetSubElements = token.GetNextToken(); // Target sub-elements
		// The separator passes through unescapeControlChars, and an empty separator becomes "\r"
		// just below.
		separator = CUtil.unescapeControlChars(evaluateString(token.GetNextToken(), getVars(state))); // Separator

		// Turn blank separator into carriage return.
		if (separator.equals(""))
			separator = "\r";

		// Load XML block and check for error.
		StringHolder error = new StringHolder("");
		org.w3c.dom.Document doc = CUtil.parseXml(resultVar, error);
		if (doc == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1001, error.value, "1.896", state.index);
			return;
		}
		// Load root element.
		org.w3c.dom.Element element = doc.getDocumentElement();
		if (element == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1002, "Error loading root element from XML structure!", "1.897", state.index);
			return;
		}

		// Get list of children.
		int numChildren = CUtil.countChildElements(element);

		// String holding result.
		resultVar = "";

		// Exit if nothing to do.
		if (numChildren > 0) {
			// Get node list.
			NodeList nl = element.getChildNodes();
			int cnt;

			// Get child nodes.
			for (cnt = 0; cnt < numChildren; cnt++) {
				// Only element nodes add a name; text and other nodes are skipped.
				if (nl.item(cnt).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) { // Must be an element but not a text.
					// The first name is stored without a leading separator, so the separator only
					// ever sits between names.
					if (resultVar.equals(""))
						resultVar = CUtil.elementTagName((org.w3c.dom.Element) nl.item(cnt), wrap);
					else
						resultVar += separator + CUtil.elementTagName((org.w3c.dom.Element) nl.item(cnt), wrap);
				}
			}
		}

		// Set result target.
		form.SetTarget(targetVar, resultVar, true, true, getVars(state));

		// Set sub-elements number.
		form.SetTarget(targetSubElements, CUtil.intToString(numChildren), true, false, getVars(state));

		// Clear error message on success.
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Reads one attribute of the root element and stores its value. A missing attribute fails with
	 * -1004, and nested elements are never searched.
	 */
	void readXmlAttribute(StateSnapshot state) {
		String resultVar;
		String resultAttr, targetSubElements;
		org.w3c.dom.Attr attr;

		// Obtain parameters XML data, attribute name and target variable.
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		resultVar = evaluateString(token.GetNextToken(), getVars(state)); // XML
		resultAttr = evaluateString(token.GetNextToken(), getVars(state)); // Name
		targetSubElements = token.GetNextToken(); // Target variable

		// Load XML block and check for error.
		StringHolder error = new StringHolder("");
		org.w3c.dom.Document doc = CUtil.parseXml(resultVar, error);
		if (doc == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1001, error.value, "1.898", state.index);
			return;
		}
		// Load root element.
		org.w3c.dom.Element element = doc.getDocumentElement();
		if (element == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1002, "Error loading root element from XML structure!", "1.899", state.index);
			return;
		}

		attr = CUtil.getAttributeNode(element, resultAttr);
		if (attr == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1004, "Attribute not found!", "1.900", state.index);
			return;
		}

		resultAttr = CUtil.attributeValue(attr);

		// Set result target.
		form.SetTarget(targetSubElements, resultAttr, true, true, getVars(state));

		// Clear error message on success.
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Stores the text of the root element as given by CUtil.elementText, with no element lookup.
	 */
	void readXmlRootValue(StateSnapshot state) {
		String resultVar;
		String targetSubElements;

		// Obtain parameters XML data and target variable.
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		resultVar = evaluateString(token.GetNextToken(), getVars(state)); // XML
		targetSubElements = token.GetNextToken(); // Target variable

		// Load XML block and check for error.
		StringHolder error = new StringHolder("");
		org.w3c.dom.Document doc = CUtil.parseXml(resultVar, error);
		if (doc == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1001, error.value, "1.901", state.index);
			return;
		}
		// Load root element.
		org.w3c.dom.Element element = doc.getDocumentElement();
		if (element == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1002, "Error loading root element from XML structure!", "1.902", state.index);
			return;
		}

		// Get element text.
		resultVar = CUtil.elementText(element);

		// Set result target.
		form.SetTarget(targetSubElements, resultVar, true, true, getVars(state));

		// Clear error message on success.
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Joins the root element's attribute names with the separator and stores their count. A DOM
	 * NamedNodeMap keeps its items in no particular order, so the order of the names is not
	 * guaranteed.
	 */
	void readXmlAttributes(StateSnapshot state) {
		String resultVar;
		String targetSubElements, targetSubElementsNumber;
		String separator;

		// Obtain parameters XML data, target variable, count target and separator.
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		resultVar = evaluateString(token.GetNextToken(), getVars(state)); // XML
		targetSubElements = token.GetNextToken(); // Target variable
		targetSubElementsNumber = token.GetNextToken(); // Target number of attributes
		separator = CUtil.unescapeControlChars(evaluateString(token.GetNextToken(), getVars(state))); // Separator

		// Turn blank separator into carriage return.
		if (separator.equals(""))
			separator = "\r";

		// Load XML block and check for error.
		StringHolder error = new StringHolder("");
		org.w3c.dom.Document doc = CUtil.parseXml(resultVar, error);
		if (doc == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1001, error.value, "1.903", state.index);
			return;
		}

		// Load root element.
		org.w3c.dom.Element element = doc.getDocumentElement();
		if (element == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1002, "Error loading root element from XML structure!", "1.904", state.index);
			return;
		}

		// Get number of attributes.
		int numChildren = element.getAttributes().getLength();

		// String holding result.
		resultVar = "";

		// Exit if nothing to do.
		if (numChildren > 0) {
			// Get node attributes list.
			org.w3c.dom.NamedNodeMap nl = element.getAttributes();
			int cnt;

			// Get attribute names.
			for (cnt = 0; cnt < numChildren; cnt++) {
				if (resultVar.equals(""))
					resultVar = CUtil.attributeName((org.w3c.dom.Attr) nl.item(cnt));
				else
					resultVar += separator + CUtil.attributeName((org.w3c.dom.Attr) nl.item(cnt));
			}
		}

		// Set result target.
		form.SetTarget(targetSubElements, resultVar, true, true, getVars(state));

		// Set sub-attribute number.
		form.SetTarget(targetSubElementsNumber, CUtil.intToString(numChildren), true, false, getVars(state));

		// Clear error message on success.
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

	/**
	 * Stores what CUtil.elementTagName returns for the root element, with the evaluated flag
	 * passed through as its second argument.
	 */
	void readXmlRootContent(StateSnapshot state) {
		String resultVar;
		boolean wrap;
		String targetSubElements;

		// Obtain parameters XML data, flag and target variable.
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		resultVar = evaluateString(token.GetNextToken(), getVars(state)); // XML
		wrap = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1; // With text
		targetSubElements = token.GetNextToken(); // Target variable

		// Load XML block and check for error.
		StringHolder error = new StringHolder("");
		org.w3c.dom.Document doc = CUtil.parseXml(resultVar, error);
		if (doc == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1001, error.value, "1.905", state.index);
			return;
		}

		// Load root element.
		org.w3c.dom.Element element = doc.getDocumentElement();
		if (element == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1002, "Error loading root element from XML structure!", "1.906", state.index);
			return;
		}

		// Get result.
		resultVar = CUtil.elementTagName(element, wrap);

		// Set result target.
		form.SetTarget(targetSubElements, resultVar, true, true, getVars(state));

		// Clear error message on success.
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}



	/**
	 * Works like readXmlElement, with the same arguments and the codes -1001 to -1003. The only
	 * difference is that the XML text first passes through CUtil.unescapeXmlText before it is
	 * parsed.
	 */
	void readXmlElementFromText(StateSnapshot state) {
		String elementName, targetVar;
		int elementType;
		boolean useSubTree;
		int precedence;
		boolean trim;
		String resultVar;

		// Obtain parameters XML data, node name, target variable and return data type.
		CMyToken token = new CMyToken(getParameter(state), argSeparator);
		resultVar = evaluateString(token.GetNextToken(), getVars(state)); // XML
		elementName = evaluateString(token.GetNextToken(), getVars(state)); // Element name
		precedence = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))); // Precedence
		useSubTree = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1; // Additional children
		trim = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 1; // Trim
		targetVar = token.GetNextToken(); // Target variable

		// Result type.
		elementType = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(state))) == 2 ? 1 : 0;

		// The text is unescaped before parseXml sees it, so a parse error here reflects the
		// converted text and not the raw argument.
		resultVar = CUtil.unescapeXmlText(resultVar);

		// Load XML block and check for error.
		StringHolder error = new StringHolder("");
		org.w3c.dom.Document doc = CUtil.parseXml(resultVar, error);
		if (doc == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1001, error.value, "1.907", state.index);
			return;
		}

		// Load root element.
		org.w3c.dom.Element element = doc.getDocumentElement();
		if (element == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1002, "Error loading root element from XML structure!", "1.908", state.index);
			return;
		}

		// Find required element.
		element = CUtil.findChildElement(element, precedence - 1, elementName, useSubTree, trim);
		if (element == null) {
			CDadosCarregados.setPrintCommand(getErrorState(state), -1003, "Element not found!", "1.909", state.index);
			return;
		}

		// Get result.
		if (elementType == 1)
			resultVar = CUtil.elementText(element);
		else
			resultVar = CUtil.elementToXmlString(element);

		// Set result target.
		form.SetTarget(targetVar, resultVar, true, true, getVars(state));

		// Clear error message on success.
		CDadosCarregados.clearPrintCommand(getErrorState(state));
	}

}
