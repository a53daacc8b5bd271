/*
 * Runs scripted form actions, each driven by one parameter string taken from a StateSnapshot and
 * split on argSeparator into positional tokens that are evaluated against the snapshot's
 * variables. Each action then does one of three things: calls a SyncEngine remote operation, opens
 * a RemoteSessionClient session configured from one MFSYN row, or launches an Android Intent.
 * Results are written back through form.SetTarget. Each method's normal paths end by either
 * recording an error with CDadosCarregados.setPrintCommand or resetting it with clearPrintCommand,
 * so the error state always reflects the most recent action. Every SYN-based action resolves its
 * table prefix from an optional PRJ(...) token in the same way.
 */
package com.milerel.kclientlibv40;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.MimeTypeMap;
import java.io.File;

public class ActionExecutor {
    /**
     * Delimiter between positional tokens in every parameter string; runSynWithTwoOutputs also
     * swaps it out of the remote response for the caller's own separator.
     */
    static final String argSeparator = CDadosCarregados.startOfTextChar;

    /**
     * Receives every SetTarget write; runShellCommand also starts activities through it.
     */
    CMyFormDlg form;
    /**
     * Handed to each new SyncEngine along with form.
     */
    Handler handler;
    boolean pending = false;
    ExpressionEvaluator helper;

    /**
     * Expects the tokens SYN(n), an encoded command, target1, target2, a separator and an optional
     * PRJ(...), in that order. Fetches remote data with the command and writes the response text
     * to target1 and the returned count to target2.
     */
    void runSynWithTwoOutputs(StateSnapshot snap)
    {
        CMyToken token = new CMyToken(getParameter(snap), argSeparator);
        // The text between "SYN(" and ")" becomes engine.syncNumber unchanged; a token shaped like
        // SYN(4) yields "4".
        String syncNum = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
        // The stored command is first run through additiveDecode keyed on userName and only then
        // evaluated, so variable substitution applies to the decoded text, not the stored form.
        String cmd = evaluateString(CUtil.additiveDecode(token.GetNextToken(), CDadosCarregados.userName, true), getVars(snap));
        String target1 = token.GetNextToken();
        String target2 = token.GetNextToken();
        // Control-character escapes are unescaped after evaluation; an empty result falls back to
        // a carriage return so the rows of the response stay separated.
        String sep = CUtil.unescapeControlChars(evaluateString(token.GetNextToken(), getVars(snap)));
        if (sep.equals(""))
            sep = "\r";
        // Table prefix: explicit project, none for the current one, else the default
        String source = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
    	String prefix;
        // A non-empty PRJ value equal to tempPath gives no prefix; any other value gets a trailing
        // dot, so PRJ(P2) yields "P2." in front of table names; with no PRJ token the snapshot's
        // project prefix is used.
        if (!source.equals(""))
            if (source.equals(CDadosCarregados.tempPath))
                prefix = "";
            else
        	    prefix = source + ".";
        else
            prefix = getProjectPrefix(snap);

        // A fresh engine is built per action; syncNumber and cancelled must be set before the
        // remote call, and every SYN method here sets cancelled to true first.
        SyncEngine engine = new SyncEngine(form, handler);
        engine.syncNumber = syncNum;
        engine.cancelled = true;

		// Output holders that fetchRemoteData fills with the response text and the count.
		StringHolder response = new StringHolder("");
		IntHolder cnt = new IntHolder(0);
		// On failure the engine's code and message are recorded against snap.index, with "1.1447;"
		// placed before the engine's code text; the early return leaves both targets untouched.
		if(!engine.fetchRemoteData(cmd, response, cnt, prefix)) {
			CDadosCarregados.setPrintCommand(getErrorState(snap), engine.errorCode, engine.errorMessage, "1.1447;" + engine.errorCodeText, snap.index);
			return;
        }

        // Replaces each argSeparator in the response with sep, so "A", separator, "B" becomes
        // "A\rB" when the separator token is empty.
        response.value = response.value.replace(String.valueOf(argSeparator), sep);
		// An empty target name skips that write, so either output can be left out; the count goes
		// out as text through intToString.
		if (!target1.equals(""))
			form.SetTarget(target1, response.value, true, true, getVars(snap));
		if (!target2.equals(""))
            form.SetTarget(target2, CUtil.intToString(cnt.value), true, false, getVars(snap));
        // Reached only after a successful fetch and any target writes.
        CDadosCarregados.clearPrintCommand(getErrorState(snap));
    }

    /**
     * Expects SYN(n), an encoded table name, an index name, seventeen target names and an optional
     * PRJ(...), making PRJ the twenty-first token. Reads one remote record into seventeen values
     * and copies them in order to the targets.
     */
    void runSynWithSeventeenOutputs(StateSnapshot snap)
    {
        CMyToken token = new CMyToken(getParameter(snap), argSeparator);
        String syncNum = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
        // Same order as the command in runSynWithTwoOutputs: decode with userName, then evaluate.
        String table = evaluateString(CUtil.additiveDecode(token.GetNextToken(), CDadosCarregados.userName, true), getVars(snap));
        String indexName = evaluateString(token.GetNextToken(), getVars(snap));
        String trg1 = token.GetNextToken();
        String trg2 = token.GetNextToken();
        String trg3 = token.GetNextToken();
        String trg4 = token.GetNextToken();
        String trg5 = token.GetNextToken();
        String trg6 = token.GetNextToken();
        String trg7 = token.GetNextToken();
        String trg8 = token.GetNextToken();
        String trg9 = token.GetNextToken();
        String trg10 = token.GetNextToken();
        String trg11 = token.GetNextToken();
        String trg12 = token.GetNextToken();
        String trg13 = token.GetNextToken();
        String trg14 = token.GetNextToken();
        String trg15 = token.GetNextToken();
        String trg16 = token.GetNextToken();
        String trg17 = token.GetNextToken();
        // Prefix rule matches the other actions: tempPath means no prefix, another name gets a
        // dot, and no token means the project prefix.
        String source = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
    	String prefix;
        if (!source.equals(""))
            if (source.equals(CDadosCarregados.tempPath))
            	prefix = "";
            else
        	    prefix = source + ".";
        else
            prefix = getProjectPrefix(snap);

        SyncEngine engine = new SyncEngine(form, handler);
        engine.syncNumber = syncNum;
        engine.cancelled = true;

		// Start empty; runRemoteRead fills them positionally, key1 to key17.
		StringHolder key1 = new StringHolder("");
		StringHolder key2 = new StringHolder("");
		StringHolder key3 = new StringHolder("");
		StringHolder key4 = new StringHolder("");
		StringHolder key5 = new StringHolder("");
		StringHolder key6 = new StringHolder("");
		StringHolder key7 = new StringHolder("");
		StringHolder key8 = new StringHolder("");
		StringHolder key9 = new StringHolder("");
		StringHolder key10 = new StringHolder("");
		StringHolder key11 = new StringHolder("");
		StringHolder key12 = new StringHolder("");
		StringHolder key13 = new StringHolder("");
		StringHolder key14 = new StringHolder("");
		StringHolder key15 = new StringHolder("");
		StringHolder key16 = new StringHolder("");
		StringHolder key17 = new StringHolder("");
		// Failure records code text "1.1448;" plus the engine's code and returns before any target
		// is written, so a failed read never partly updates the form.
		if(!engine.runRemoteRead(table, indexName, key1, key2, key3, key4, key5, key6, key7, key8, key9,
		        key10, key11, key12, key13, key14, key15, key16, key17, prefix)) {
			CDadosCarregados.setPrintCommand(getErrorState(snap), engine.errorCode, engine.errorMessage, "1.1448;" + engine.errorCodeText, snap.index);
			return;
        }

		// Unlike the two-output action, empty target names are not filtered here, so all seventeen
		// writes always happen. The fourth flag is false for positions 6, 7, 11, 12, 16 and 17,
		// the same positions that runSynWithInputFlags evaluates with evaluateText.
		form.SetTarget(trg1, key1.value, true, true, getVars(snap));
		form.SetTarget(trg2, key2.value, true, true, getVars(snap));
		form.SetTarget(trg3, key3.value, true, true, getVars(snap));
		form.SetTarget(trg4, key4.value, true, true, getVars(snap));
		form.SetTarget(trg5, key5.value, true, true, getVars(snap));
		form.SetTarget(trg6, key6.value, true, false, getVars(snap));
		form.SetTarget(trg7, key7.value, true, false, getVars(snap));
		form.SetTarget(trg8, key8.value, true, true, getVars(snap));
		form.SetTarget(trg9, key9.value, true, true, getVars(snap));
		form.SetTarget(trg10, key10.value, true, true, getVars(snap));
		form.SetTarget(trg11, key11.value, true, false, getVars(snap));
		form.SetTarget(trg12, key12.value, true, false, getVars(snap));
		form.SetTarget(trg13, key13.value, true, true, getVars(snap));
		form.SetTarget(trg14, key14.value, true, true, getVars(snap));
		form.SetTarget(trg15, key15.value, true, true, getVars(snap));
		form.SetTarget(trg16, key16.value, true, false, getVars(snap));
		form.SetTarget(trg17, key17.value, true, false, getVars(snap));
        // Error state is reset only after all seventeen writes.
        CDadosCarregados.clearPrintCommand(getErrorState(snap));
    }

	/**
	 * Uses the same token layout as runSynWithSeventeenOutputs, but the seventeen tokens are input
	 * values sent to runRemoteSelect instead of targets. It writes no target, and only the error
	 * state changes.
	 */
	void runSynWithInputFlags(StateSnapshot snap)
	{
		CMyToken token = new CMyToken(getParameter(snap), argSeparator);
		String syncNum = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
		String table = evaluateString(CUtil.additiveDecode(token.GetNextToken(), CDadosCarregados.userName, true), getVars(snap));
		String indexName = evaluateString(token.GetNextToken(), getVars(snap));
		
		String fld1 = token.GetNextToken();
		String fld2 = token.GetNextToken();
		String fld3 = token.GetNextToken();
		String fld4 = token.GetNextToken();
		String fld5 = token.GetNextToken();
		String fld6 = token.GetNextToken();
		String fld7 = token.GetNextToken();
		String fld8 = token.GetNextToken();
		String fld9 = token.GetNextToken();
		String fld10 = token.GetNextToken();
		String fld11 = token.GetNextToken();
		String fld12 = token.GetNextToken();
		String fld13 = token.GetNextToken();
		String fld14 = token.GetNextToken();
		String fld15 = token.GetNextToken();
		String fld16 = token.GetNextToken();
		String fld17 = token.GetNextToken();

		String source = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
    	String prefix;
		if (!source.equals(""))
			if (source.equals(CDadosCarregados.tempPath))
				prefix = "";
			else
				prefix = source + ".";
		else
			prefix = getProjectPrefix(snap);

		SyncEngine engine = new SyncEngine(form, handler);
		engine.syncNumber = syncNum;
		engine.cancelled = true;

		// each field: whether it is given, then its evaluated value
		if(!engine.runRemoteSelect(table, indexName, !fld1.equals(""), evaluateString(fld1, getVars(snap)),
			     !fld2.equals(""), evaluateString(fld2, getVars(snap)),
			     !fld3.equals(""), evaluateString(fld3, getVars(snap)),
			     !fld4.equals(""), evaluateString(fld4, getVars(snap)),
			     !fld5.equals(""), evaluateString(fld5, getVars(snap)),
			     !fld6.equals(""), evaluateText(fld6, getVars(snap)),
			     !fld7.equals(""), evaluateText(fld7, getVars(snap)),
			     !fld8.equals(""), evaluateString(fld8, getVars(snap)),
			     !fld9.equals(""), evaluateString(fld9, getVars(snap)),
			     !fld10.equals(""), evaluateString(fld10, getVars(snap)),
			     !fld11.equals(""), evaluateText(fld11, getVars(snap)),
			     !fld12.equals(""), evaluateText(fld12, getVars(snap)),
			     !fld13.equals(""), evaluateString(fld13, getVars(snap)),
			     !fld14.equals(""), evaluateString(fld14, getVars(snap)),
			     !fld15.equals(""), evaluateString(fld15, getVars(snap)),
			     !fld16.equals(""), evaluateText(fld16, getVars(snap)),
			     !fld17.equals(""), evaluateText(fld17, getVars(snap)),
			     prefix))
		{
			// Failure is recorded with code text "1.1449;" plus the engine's code text.
			CDadosCarregados.setPrintCommand(getErrorState(snap), engine.errorCode, engine.errorMessage, "1.1449;" + engine.errorCodeText, snap.index);
		}
		else
		{
			CDadosCarregados.clearPrintCommand(getErrorState(snap));
		}
	}

    /**
     * Expects SYN(n), an encoded table, an index name, two alternative key tokens, one target and
     * an optional PRJ(...). Sends one key to runRemoteInsert and writes the integer result to the
     * target.
     */
    void runSynWithOneOutput(StateSnapshot snap)
    {
        CMyToken token = new CMyToken(getParameter(snap), argSeparator);
        String syncNum = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
        String table = evaluateString(CUtil.additiveDecode(token.GetNextToken(), CDadosCarregados.userName, true), getVars(snap));
        String indexName = evaluateString(token.GetNextToken(), getVars(snap));
        String keyvarT = token.GetNextToken();
        String keyvarS = token.GetNextToken();
        String target = token.GetNextToken();
        String source = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
    	String prefix;
        if (!source.equals(""))
            if (source.equals(CDadosCarregados.tempPath))
                prefix = "";
            else
                prefix = source + ".";
        else
            prefix = getProjectPrefix(snap);

        // The key type follows whichever key token is filled: an empty keyvarT gives type "S" with
        // evaluateString of keyvarS, and otherwise type "T" with evaluateText of keyvarT. If both
        // are given, keyvarT wins and keyvarS is ignored; with tokens "" and "ABC" the type is
        // "S".
        String xtype, key = "";
        if (keyvarT.equals("")) {
            xtype = "S";
            key = evaluateString(keyvarS, getVars(snap));
        } else {
            xtype = "T";
            key = evaluateText(keyvarT, getVars(snap));
        }

        SyncEngine engine = new SyncEngine(form, handler);
        engine.syncNumber = syncNum;
        engine.cancelled = true;

        // Filled by runRemoteInsert; it reaches the target only when the insert succeeds.
        IntHolder result = new IntHolder(0);
        if (!engine.runRemoteInsert(table, indexName, xtype, key, result, prefix)) {
            // Failure records "1.1450;" with the engine's code text, and the target keeps its old
            // value.
            CDadosCarregados.setPrintCommand(getErrorState(snap), engine.errorCode, engine.errorMessage, "1.1450;" + engine.errorCodeText, snap.index);
        }
        else
        {
            form.SetTarget(target, CUtil.intToString(result.value), true, false, getVars(snap));
            CDadosCarregados.clearPrintCommand(getErrorState(snap));
        }
    }

    /**
     * Expects SYN(n), two string parameters, two integer tokens and an optional PRJ(...). Only the
     * first integer reaches runRemoteCommand.
     */
    void runSynWithIntParams(StateSnapshot snap)
    {
        CMyToken token = new CMyToken(getParameter(snap), argSeparator);
        String syncNum = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
        String param1 = evaluateString(token.GetNextToken(), getVars(snap));
        String param2 = evaluateString(token.GetNextToken(), getVars(snap));
        // The integer token is evaluated as text and then converted with StringToInt, so an
        // expression such as a variable holding "12" yields 12.
        String intOne = evaluateText(token.GetNextToken(), getVars(snap));
        int intParam1 = CUtil.StringToInt(intOne);
        // the second integer parameter is evaluated but not passed on
        CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(snap)));
        String source = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
    	String prefix;
        if (!source.equals(""))
            if (source.equals(CDadosCarregados.tempPath))
                prefix = "";
            else
                prefix = source + ".";
        else
            prefix = getProjectPrefix(snap);

        SyncEngine engine = new SyncEngine(form, handler);
        engine.syncNumber = syncNum;
        engine.cancelled = true;

        if (!engine.runRemoteCommand(param1, param2, intParam1, prefix)) {
            // Failure is recorded with code text "1.600;" plus the engine's code text.
            CDadosCarregados.setPrintCommand(getErrorState(snap), engine.errorCode, engine.errorMessage, "1.600;" + engine.errorCodeText, snap.index);
        }
        else
        {
            CDadosCarregados.clearPrintCommand(getErrorState(snap));
        }
    }

    /**
     * Expects SYN(n), a command, its parameters, a start flag, an error value, a target and an
     * optional PRJ(...). Loads the MFSYN row for that number, opens a session with those settings
     * to run the command, and writes the session response to the target.
     */
    void startSynApplication(StateSnapshot snap)
    {
        CMyToken token = new CMyToken(getParameter(snap), argSeparator);
        String syncNum = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
        String command = evaluateString(token.GetNextToken(), getVars(snap));
        String params = evaluateString(token.GetNextToken(), getVars(snap));
        // xpcStart is later sent as true only when it equals 1; xpcErr is passed on as an integer.
        int xpcStart = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(snap)));
        int xpcErr = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(snap)));
        String target = token.GetNextToken();
        String source = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
    	String prefix;
        if (!source.equals(""))
            if (source.equals(CDadosCarregados.tempPath))
                prefix = "";
            else
                prefix = source + ".";
        else
            prefix = getProjectPrefix(snap);

        SqlResultSet rs = new SqlResultSet(CDadosCarregados.mainDatabase);
        // The getString indexes below follow this select list from SYNTIP as 0 to SYNENC as 13, so
        // reordering or inserting a column shifts every index in this method and in the three
        // sibling methods.
        String sql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From " +
                prefix + "MFSYN Where SYNNUM = " + syncNum;
        // A failed query gives -403 and a missing row gives -404. Every branch calls freeTable,
        // including both error branches.
        if (!rs.execute(sql))
        {
            CDadosCarregados.setPrintCommand(getErrorState(snap), -403, "Error reading synchronization configuration!", "1.590", snap.index);
            rs.freeTable();
        }
        else if (!rs.moveToFirst())
        {
            CDadosCarregados.setPrintCommand(getErrorState(snap), -404, "Synchronization configuration not found on the data base!", "1.591", snap.index);
            rs.freeTable();
        }
        else {
            // Column 3 maps 2 to "EVEN", 3 to "ODD" and any other value to "NONE"; a row holding
            // "3" gives "ODD".
            String parity = (CUtil.StringToLong(rs.getString(3)) == 2) ? "EVEN" : (CUtil.StringToLong(rs.getString(3)) == 3) ? "ODD" : "NONE";
            // Column 12 is stored encoded and is decoded with the same userName key used for
            // encoded tokens.
            String wpassA = CUtil.additiveDecode(rs.getString(12), CDadosCarregados.userName, true);
            // Encryption is on only when column 13 equals 1.
            boolean encr = (CUtil.StringToInt(rs.getString(13)) == 1);
            RemoteSessionClient session = new RemoteSessionClient();
            StringHolder response = new StringHolder("");
            // Arguments are taken from columns 0, 1, 10, 11, 7, 8 and 9, then the decoded column
            // 12 and the encryption flag, then column 2, the parity, and data bits (7 when column
            // 4 equals 1, else 8). Column 5, an empty string, the terminal code as an integer and
            // the terminal description follow. Command and parameters are joined with one space,
            // so an empty parameter string leaves a trailing space.
            int res = session.startSessionCrypt(CUtil.StringToInt(rs.getString(0)),
                    CUtil.StringToInt(rs.getString(1)),
                    rs.getString(10),
                    rs.getString(11),
                    CUtil.StringToInt(rs.getString(7)),
                    CUtil.StringToInt(rs.getString(8)),
                    CUtil.StringToInt(rs.getString(9)),
                    wpassA,
                    encr,
                    CUtil.StringToInt(rs.getString(2)),
                    parity,
                    (CUtil.StringToInt(rs.getString(4)) == 1) ? 7 : 8,
                    CUtil.StringToInt(rs.getString(5)),
                    "",
                    CUtil.StringToInt(CDadosCarregados.terminalCode),
                    CDadosCarregados.terminalDescription,
                    (xpcStart == 1), xpcErr, command + " " + params, response);
            // A zero result means success and the response goes to the target; any other result is
            // placed in front of the error message with the response text appended.
            if (res == 0)
            {
                form.SetTarget(target, response.value, true, false, getVars(snap));
                CDadosCarregados.clearPrintCommand(getErrorState(snap));
                rs.freeTable();
            }
            else
            {
                CDadosCarregados.setPrintCommand(getErrorState(snap), -206,
                        CUtil.intToString(res) + ":Error executing application!\r\n" + response.value, "1.592", snap.index);
                rs.freeTable();
            }
        }
    }

	/**
	 * Reads the same MFSYN row as startSynApplication, calls startSessionAlt with the evaluated
	 * filter, and writes the response to the target on success. Its error code texts are "1.596"
	 * to "1.598".
	 */
	void listRunningApplications(StateSnapshot snap)
	{
		CMyToken token = new CMyToken(getParameter(snap), argSeparator);
		String syncNum = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
		String filterApplications = evaluateString(token.GetNextToken(), getVars(snap));
		String target = token.GetNextToken();
		String source = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
		String prefix;
		if (!source.equals(""))
			if (source.equals(CDadosCarregados.tempPath))
				prefix = "";
			else
				prefix = source + ".";
		else
			prefix = getProjectPrefix(snap);

		SqlResultSet rs = new SqlResultSet(CDadosCarregados.mainDatabase);
		String sql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From " +
				prefix + "MFSYN Where SYNNUM = " + syncNum;
		if (!rs.execute(sql))
		{
			CDadosCarregados.setPrintCommand(getErrorState(snap), -403, "Error reading synchronization configuration!", "1.596", snap.index);
			rs.freeTable();
		}
		else if (!rs.moveToFirst())
		{
			CDadosCarregados.setPrintCommand(getErrorState(snap), -404, "Synchronization configuration not found on the data base!", "1.597", snap.index);
			rs.freeTable();
		}
		else {
			// Same parity mapping as startSynApplication, parsed here with StringToInt rather than
			// StringToLong.
			String parity = (CUtil.StringToInt(rs.getString(3)) == 2) ? "EVEN" : (CUtil.StringToInt(rs.getString(3)) == 3) ? "ODD" : "NONE";
			String wpassA = CUtil.additiveDecode(rs.getString(12), CDadosCarregados.userName, true);
			boolean encr = (CUtil.StringToInt(rs.getString(13)) == 1);
			RemoteSessionClient session = new RemoteSessionClient();
			StringHolder response = new StringHolder("");
			int res = session.startSessionAlt(CUtil.StringToInt(rs.getString(0)),
					CUtil.StringToInt(rs.getString(1)),
					rs.getString(10),
					rs.getString(11),
					CUtil.StringToInt(rs.getString(7)),
					CUtil.StringToInt(rs.getString(8)),
					CUtil.StringToInt(rs.getString(9)),
					wpassA,
					encr,
					CUtil.StringToInt(rs.getString(2)),
					parity,
					(CUtil.StringToInt(rs.getString(4)) == 1) ? 7 : 8,
					CUtil.StringToInt(rs.getString(5)),
					"",
					CUtil.StringToInt(CDadosCarregados.terminalCode),
					CDadosCarregados.terminalDescription,
					filterApplications,  response);
			// Only a zero result writes the target; otherwise the numeric result and the response
			// text form the error message.
			if (res == 0)
			{
				form.SetTarget(target, response.value, true, false, getVars(snap));
				CDadosCarregados.clearPrintCommand(getErrorState(snap));
				rs.freeTable();
			}
			else
			{
				CDadosCarregados.setPrintCommand(getErrorState(snap), -206,
						CUtil.intToString(res) + ":Error listing running applications!\r\n" + response.value, "1.598", snap.index);
				rs.freeTable();
			}
		}
	}

    /**
     * Expects SYN(n), a command, an id token and an optional PRJ(...). Opens a session from the
     * MFSYN row with startSessionWithQuery, passing only the command. It writes no target.
     */
    void terminateSynApplication(StateSnapshot snap)
    {
        CMyToken token = new CMyToken(getParameter(snap), argSeparator);
        String syncNum = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
        String command = evaluateString(token.GetNextToken(), getVars(snap));
        long xpcID = CUtil.StringToLong(evaluateText(token.GetNextToken(), getVars(snap)));
        String source = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
    	String prefix;
        if (!source.equals(""))
            if (source.equals(CDadosCarregados.tempPath))
                prefix = "";
            else
                prefix = source + ".";
        else
            prefix = getProjectPrefix(snap);

        SqlResultSet rs = new SqlResultSet(CDadosCarregados.mainDatabase);
        String sql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From " +
                prefix + "MFSYN Where SYNNUM = " + syncNum;
        if (!rs.execute(sql))
        {
            CDadosCarregados.setPrintCommand(getErrorState(snap), -403, "Error reading synchronization configuration!", "1.593", snap.index);
            rs.freeTable();
        }
        else if (!rs.moveToFirst())
        {
            CDadosCarregados.setPrintCommand(getErrorState(snap), -404, "Synchronization configuration not found on the data base!", "1.594", snap.index);
            rs.freeTable();
        }
        else {
            // Same column-to-argument mapping as the other session actions, so changes to the
            // select list must be made in all four.
            String parity = (CUtil.StringToInt(rs.getString(3)) == 2) ? "EVEN" : (CUtil.StringToInt(rs.getString(3)) == 3) ? "ODD" : "NONE";
            String wpass = CUtil.additiveDecode(rs.getString(12), CDadosCarregados.userName, true);
            boolean encr = (CUtil.StringToInt(rs.getString(13)) == 1);
            RemoteSessionClient session = new RemoteSessionClient();
            StringHolder response = new StringHolder("");
            int res = session.startSessionWithQuery(CUtil.StringToInt(rs.getString(0)),
                    CUtil.StringToInt(rs.getString(1)),
                    rs.getString(10),
                    rs.getString(11),
                    CUtil.StringToInt(rs.getString(7)),
                    CUtil.StringToInt(rs.getString(8)),
                    CUtil.StringToInt(rs.getString(9)),
                    wpass,
                    encr,
                    CUtil.StringToInt(rs.getString(2)),
                    parity,
                    (CUtil.StringToInt(rs.getString(4)) == 1) ? 7 : 8,
                    CUtil.StringToInt(rs.getString(5)),
                    "",
                    CUtil.StringToInt(CDadosCarregados.terminalCode),
                    CDadosCarregados.terminalDescription,
                    command, response);
            // The int result is widened for LongToString in the error message; zero clears the
            // error state.
            if (res != 0)
            {
                CDadosCarregados.setPrintCommand(getErrorState(snap), -206,
                        CUtil.LongToString(res) + ":Error terminating application!\r\n" + response.value, "1.595", snap.index);
                rs.freeTable();
            }
            else
            {
                CDadosCarregados.clearPrintCommand(getErrorState(snap));
                rs.freeTable();
            }
        }
    }

    /**
     * Expects a file name or URI string, an optional MIME type, an optional action and one more
     * token. Builds an Intent from them and starts it on the form, recording any exception as an
     * error.
     */
    void runShellCommand(StateSnapshot snap)
    {
        CMyToken token = new CMyToken(getParameter(snap), argSeparator);
        String filename = CUtil.normalizePath(evaluateString(token.GetNextToken(), getVars(snap)));
        String mimetyp = evaluateString(token.GetNextToken(), getVars(snap));
        String action = evaluateString(token.GetNextToken(), getVars(snap));
        String targetName = evaluateString(token.GetNextToken(), getVars(snap));

        // Matching is case-insensitive: empty or OPEN gives ACTION_VIEW, EDIT gives ACTION_EDIT
        // and FIND gives ACTION_SEARCH. Any other text is used verbatim as the intent action
        // string.
        action = action.equals("")
                ? Intent.ACTION_VIEW
                : action.equalsIgnoreCase("EDIT")
                    ? Intent.ACTION_EDIT
                    : action.equalsIgnoreCase("FIND")
                        ? Intent.ACTION_SEARCH
                        : action.equalsIgnoreCase("OPEN")
                            ? Intent.ACTION_VIEW
                            : action;
        try
        {
            File f = new File(filename);
            Intent intent = new Intent(action);

            // no MIME type given: derive it from the file extension
            if (mimetyp.equals(""))
            {
                // Field 1 of the file name split on '.' is taken as the extension, and a name with
                // no such field gives an empty extension and no MIME type.
                String ext = CUtil.nthFieldChar(filename, 1, '.');
                if (!ext.equals(""))
                {
                    mimetyp = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    // The exact-case lookup is tried first and retried in lower case only when it
                    // returns null, so "PDF" still resolves when only "pdf" is known.
                    if (mimetyp == null)
                    {
                        String lowerExt = ext.toLowerCase();
                        mimetyp = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerExt);
                    }
                }
                else
                {
                    mimetyp = "";
                }
            }

            // Both lookups can return null; normalising to "" lets the equals test below run
            // without a null check.
            if (mimetyp == null)
                mimetyp = "";

            // An existing path becomes a file URI; anything else is parsed as a URI string as
            // given.
            Uri uri = f.exists()
                    ? Uri.fromFile(f)
                    : Uri.parse(filename);

            // With Android Intents, setData clears any type and setType clears any data, so the
            // combined call is needed whenever a type is known.
            if (!mimetyp.equals(""))
            {
                intent.setDataAndType(uri, mimetyp);
            }
            else
            {
                intent.setData(uri);
            }

            // setFlags replaces all flags; NO_HISTORY keeps the launched activity out of the back
            // stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            form.startActivity(intent);
        }
        catch (Exception ex)
        {
            CDadosCarregados.setPrintCommand(getErrorState(snap), -4, "Error executing shell command!\r\n" + ex.toString(), "1.1442", snap.index);
            return;
        }

        CDadosCarregados.clearPrintCommand(getErrorState(snap));
    }

	/**
	 * Expects SYN(n), four input tokens and an optional PRJ(...). Opens a session from the MFSYN
	 * row with startSessionWithCredentials, passing the four evaluated inputs. No target is
	 * written, and the response appears only in the error message.
	 */
	void executeShellCommand(StateSnapshot snap)
	{
		CMyToken token = new CMyToken(getParameter(snap), argSeparator);
		String syncNum = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
		String inputOne = evaluateString(token.GetNextToken(), getVars(snap));
		String inputTwo = evaluateString(token.GetNextToken(), getVars(snap));
		String inputThree = evaluateString(token.GetNextToken(), getVars(snap));
		String inputFour = evaluateString(token.GetNextToken(), getVars(snap));
		String source = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
		String prefix;
		if (!source.equals(""))
			if (source.equals(CDadosCarregados.tempPath))
				prefix = "";
			else
				prefix = source + ".";
		else
			prefix = getProjectPrefix(snap);

		SqlResultSet rs = new SqlResultSet(CDadosCarregados.mainDatabase);
		String sql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From " +
				prefix + "MFSYN Where SYNNUM = " + syncNum;
		if (!rs.execute(sql))
		{
			CDadosCarregados.setPrintCommand(getErrorState(snap), -403, "Error reading synchronization configuration!", "1.1443", snap.index);
			rs.freeTable();
		}
		else if (!rs.moveToFirst())
		{
			CDadosCarregados.setPrintCommand(getErrorState(snap), -404, "Synchronization configuration not found on the data base!", "1.1444", snap.index);
			rs.freeTable();
		}
		else {
			String parity = (CUtil.StringToInt(rs.getString(3)) == 2) ? "EVEN" : (CUtil.StringToInt(rs.getString(3)) == 3) ? "ODD" : "NONE";
			String wpassA = CUtil.additiveDecode(rs.getString(12), CDadosCarregados.userName, true);
			boolean encr = (CUtil.StringToInt(rs.getString(13)) == 1);
			RemoteSessionClient session = new RemoteSessionClient();
			StringHolder response = new StringHolder("");
			// The settings from the row are mapped exactly as in startSynApplication, with the
			// four inputs appended in token order before the response holder.
			int res = session.startSessionWithCredentials(CUtil.StringToInt(rs.getString(0)),
					CUtil.StringToInt(rs.getString(1)),
					rs.getString(10),
					rs.getString(11),
					CUtil.StringToInt(rs.getString(7)),
					CUtil.StringToInt(rs.getString(8)),
					CUtil.StringToInt(rs.getString(9)),
					wpassA,
					encr,
					CUtil.StringToInt(rs.getString(2)),
					parity,
					(CUtil.StringToInt(rs.getString(4)) == 1) ? 7 : 8,
					CUtil.StringToInt(rs.getString(5)),
					"",
					CUtil.StringToInt(CDadosCarregados.terminalCode),
					CDadosCarregados.terminalDescription,
					inputOne, inputTwo, inputThree, inputFour, response);
			// Zero clears the error state; otherwise the result code and response text are
			// recorded with -206 and "1.1445".
			if (res == 0)
			{
				CDadosCarregados.clearPrintCommand(getErrorState(snap));
				rs.freeTable();
			}
			else
			{
				CDadosCarregados.setPrintCommand(getErrorState(snap), -206,
						CUtil.intToString(res) + ":Error executing shell command!\r\n" + response.value, "1.1445", snap.index);
				rs.freeTable();
			}
		}
	}
}
