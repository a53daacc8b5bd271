/*
 * Runs file-transfer actions described by a StateSnapshot against a single connection held in
 * static fields of CDadosCarregados. The actions are connect, disconnect, change directory,
 * download, upload, existence check, create directory, delete and rename. connect stores either an
 * SSHFTPClient in sshftpClient (sslMode 4, 5 or 6) or an org.apache.a.b.a.n or org.apache.a.b.a.c
 * in sshSession, and records a path style in sshPort. Every other action reads its parameter,
 * evaluates it against the snapshot's variables, and rewrites remote separators to match sshPort.
 * It then goes to SSHFTPClient when sshftpClient is set, and to sshSession otherwise. Each action
 * ends with either setPrintCommand carrying a code and message or clearPrintCommand, so connect
 * must run first and disconnect releases both fields.
 */
package com.milerel.kclientlibv40;
import android.os.Handler;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * form must be set before connect or fileExists run, because both write their results through
 * form.SetTarget.
 */
public class ActionExecutor {
    CallbackIFc callbackTarget;
    Handler handler;
    CMyFormDlg form;
    /**
     * CMyToken splits each action's parameter on this separator, and each action reads the pieces
     * in a fixed order.
     */
    static final String argSeparator = CDadosCarregados.startOfTextChar;
    static final String itemSeparator = CDadosCarregados.endOfTransmitChar;

    /**
     * Builds a factory for the default algorithm, initialises it with a null KeyStore (which by
     * the JSSE contract means the platform's default trusted certificates) and returns its first
     * trust manager for the sslMode 2 and 3 connection.
     */
    private static TrustManager defaultTrustManager() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        return tmf.getTrustManagers()[0];
    }

    /**
     * Reads ten tokens in fixed order: host, port, user, encoded password, transfer mode, sslMode,
     * key file or passphrase, host key check, result variable name and expected host key. Moving
     * or dropping one shifts every later field. On any failure the field for the chosen branch is
     * left null and code -1301 is recorded.
     */
    void connect(StateSnapshot snapshot) {
        // if we have already an open session then close it
        if (CDadosCarregados.sshSession != null) {
            try {
                // Close errors are ignored so that a broken earlier session cannot block the new
                // one, and the field is cleared either way.
                CDadosCarregados.sshSession.b();
            } catch (Exception e) {}
            CDadosCarregados.sshSession = null;
        }
        if (CDadosCarregados.sshftpClient != null) {
            // The previous secure session is released through static calls, Disconnect then Free,
            // before the field is reset.
            SSHFTPClient.Disconnect();
            SSHFTPClient.Free();
            CDadosCarregados.sshftpClient = null;
        }
        String parameter = getParameter(snapshot);
        CMyToken tk = new CMyToken(parameter, argSeparator);
        String hostName = evaluateString(tk.GetNextToken(), getVars(snapshot));
        String strPort = evaluateText(tk.GetNextToken(), getVars(snapshot));
        // The port and the other numeric fields are read with evaluateText and converted with
        // CUtil.StringToInt.
        int port = CUtil.StringToInt(strPort);
        String userName = evaluateString(tk.GetNextToken(), getVars(snapshot));
        // The password token passes through CUtil.decodeString with the current user name before
        // variable evaluation, so evaluation runs on the decoded text.
        String pw = CUtil.decodeString(tk.GetNextToken(), CDadosCarregados.userName, true);
        pw = evaluateString(pw, getVars(snapshot));
        String strTransfMode = evaluateText(tk.GetNextToken(), getVars(snapshot));
        // Only the value 2 changes behaviour later: it selects z() instead of y() once login and
        // the type check have passed.
        int transferType = CUtil.StringToInt(strTransfMode);
        String strSslMode = evaluateText(tk.GetNextToken(), getVars(snapshot));
        // sslMode 2 and 3 select org.apache.a.b.a.n, with 3 passing true to its constructor. 4, 5
        // and 6 select SSHFTPClient, and any other value falls through to org.apache.a.b.a.c.
        int sslMode = CUtil.StringToInt(strSslMode);
        // SSH key file (mode 5) or SSH key passphrase (mode 6)
        String strSshKey = evaluateString(tk.GetNextToken(), getVars(snapshot));
        String strSshHostKeyCheck = evaluateText(tk.GetNextToken(), getVars(snapshot));
        // Only 1 reaches SSHFTPClient.Connect as 1; any other value, for example 0 or 3, is passed
        // as 2.
        int nSshHostKeyCheck = CUtil.StringToInt(strSshHostKeyCheck);
        // The result variable name is taken as written, without evaluation. It is written only on
        // the SSHFTPClient path, with whatever Connect leaves in errorBuffer.
        String resultVarName = tk.GetNextToken();
        String strSshHostKey = evaluateString(tk.GetNextToken(), getVars(snapshot));

        try {
            if ((sslMode == 2) || (sslMode == 3)) {
                // Use SSL / TLS
                org.apache.a.b.a.n ftps;

                ftps = new org.apache.a.b.a.n("SSL", sslMode == 3);
                // The object goes into sshSession before any call on it, so the catch block below
                // can release it if a later call throws.
                CDadosCarregados.sshSession = ftps;
                ftps.a(defaultTrustManager());
                ftps.d(20000);
                ftps.a(hostName, port);
            }
            else if ((sslMode == 4) || (sslMode == 5) || (sslMode == 6)) {
             // Using Secure FileTransferProtocol
             CDadosCarregados.sshftpClient = new SSHFTPClient();
             // Init runs before Connect. On failure, Free is called and sshftpClient is reset so
             // that the other actions still report no active connection.
             SSHFTPClient.Init();
             String useCerts = "";
             String passPhrase = "";
             // Mode 5 turns the token into a local key path, mode 6 keeps it as the passphrase
             // given to CUtil.decodePassphrase, and mode 4 passes both as empty strings.
             if (sslMode == 5) {
                      useCerts = CUtil.toLocalPath(strSshKey);
                  }
             else if (sslMode == 6) {
                      passPhrase = strSshKey;
                  }

             // The one-element array lets Connect hand back a message; it starts empty so that the
             // result variable gets an empty string if nothing is written.
             String errorBuffer[] = new String[1];
             errorBuffer[0] = "";
             boolean bConnect = SSHFTPClient.Connect(
                 hostName,port,userName,pw,useCerts,CUtil.decodePassphrase(passPhrase),
                     nSshHostKeyCheck == 1 ? 1 : 2,errorBuffer,strSshHostKey);
             if (!bConnect) {
                      // The result variable gets errorBuffer[0], while the recorded -1301 error
                      // carries GetLastErrorMsg instead.
                      form.SetTarget(resultVarName, errorBuffer[0], true, true, getVars(snapshot));
                      CDadosCarregados.setPrintCommand(getErrorState(snapshot),-1301,SSHFTPClient.GetLastErrorMsg(),"1.2235",snapshot.index);
                      SSHFTPClient.Free();
                      CDadosCarregados.sshftpClient = null;
                      return;
                  }
              // On success sshPort is fixed at 2, so later remote paths always use forward
              // slashes. The return skips every step below, since they act only on sshSession.
              form.SetTarget(resultVarName, errorBuffer[0], true, true, getVars(snapshot));
              CDadosCarregados.sshPort = 2;
              CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
              return;
            }
            // else use plain FTP
            else {
              // The value 20000 is passed to f both before and after a(hostName, port), so the
              // call is repeated once the connection exists.
              CDadosCarregados.sshSession = new org.apache.a.b.a.c();
              org.apache.a.b.a.c client = CDadosCarregados.sshSession;
              client.d(20000);
              client.b(20000);
              client.f(20000);
              client.a(hostName, port);
              client.f(20000);
            }
            // From here both sshSession branches share the same sequence of checks. Each failing
            // step closes the session, clears the field and records -1301 with its own message.
            int reply = CDadosCarregados.sshSession.m();
            if(!org.apache.a.b.a.m.b(reply)) {
                try {CDadosCarregados.sshSession.b();} catch (Exception e) {}
                CDadosCarregados.sshSession = null;
                CDadosCarregados.setPrintCommand(getErrorState(snapshot),-1301,"Error connecting to FTP server!\r\nFTP server refused connection.","1.422",snapshot.index);
                return;
            }
            if (!CDadosCarregados.sshSession.d(userName, pw))  {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1301,"Error connecting to FTP server!\r\nLogin error.\r\n" + CDadosCarregados.sshSession.p(), "1.1663", snapshot.index);
                try {CDadosCarregados.sshSession.b();} catch (Exception e) {}
                CDadosCarregados.sshSession = null;
                return;
            }
            // For sslMode 2 and 3, two more replies must pass the same m.b test as the first
            // reply, after b(0L) and after v("P"). The error messages name these steps PBSZ 0 and
            // PROT P.
            if ((sslMode == 2) || (sslMode == 3)){
                org.apache.a.b.a.n ftps = (org.apache.a.b.a.n) CDadosCarregados.sshSession;
                ftps.b(0L);
                reply = ftps.m();
                if (!org.apache.a.b.a.m.b(reply)) {
                    try {ftps.b();} catch (Exception e) {}
                    CDadosCarregados.sshSession = null;
                    CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1301,"Error connecting to FTP server!\r\nFTP server refused PBSZ 0 command.","1.1940",snapshot.index);
                    return;
                }
                ftps.v("P");
                reply = ftps.m();
                if (!org.apache.a.b.a.m.b(reply)) {
                    try {ftps.b();} catch (Exception e) {}
                    CDadosCarregados.sshSession = null;
                    CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1301,"Error connecting to FTP server!\r\nFTP server refused PROT P command.","1.1941",snapshot.index);
                    return;
                }
            }
            // A false result from g(2) is reported as the binary transfer type error, and the
            // session is dropped.
            if (!CDadosCarregados.sshSession.g(2)) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1301,"Error connecting to FTP server!\r\nError setting transfer type to binary.\r\n" + CDadosCarregados.sshSession.p(), "1.1664", snapshot.index);
                try {CDadosCarregados.sshSession.b();} catch (Exception e) {}
                CDadosCarregados.sshSession = null;
                return;
            }
            if (transferType == 2) {
                CDadosCarregados.sshSession.z();
            }
            else
               CDadosCarregados.sshSession.y();
        } catch (Exception e) {
            // Any exception thrown in the try block, from any branch, lands here. b() is wrapped
            // in its own try so that a null sshSession does not throw again.
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1301,"Error connecting to FTP server!\r\n" +
                e.getMessage(), "1.421", snapshot.index);
            try {CDadosCarregados.sshSession.b();} catch (Exception e2) {}
            CDadosCarregados.sshSession = null;
            return;
        }
        String systStr = "";
        try {
            // B() can throw after a successful login; in that case the session is still discarded
            // so no half-ready connection remains.
            systStr = CDadosCarregados.sshSession.B();
        } catch (Exception e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1301,"Error connecting to FTP server!\r\n" + e.getMessage(), "1.1191", snapshot.index);
            try {CDadosCarregados.sshSession.b();} catch (Exception e2) {}
            CDadosCarregados.sshSession = null;
            return;
        }
        if (systStr == null) {
            CDadosCarregados.sshPort = 0;   // unknown FTP server type
        } else {
            // The backslash test runs first, so a string holding both characters gives sshPort 1.
            // One holding only a slash gives 2, and neither character or null gives 0, which
            // leaves later paths unchanged.
            if (systStr.indexOf('\\') >= 0) {
                CDadosCarregados.sshPort = 1;
            } else if (systStr.indexOf('/') >= 0) {
                CDadosCarregados.sshPort = 2;
            }
            else
                CDadosCarregados.sshPort = 0;   // unknown FTP server type
        }
        // The error state is cleared only after sshPort is known, so a reported success always
        // comes with a path style.
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
    }

    /**
     * x() is tried before b(), each in its own try so that a failure of the first still lets the
     * second run. Both connection fields end null, and calling this with no connection does
     * nothing.
     */
    void disconnect(int exitReason) {
        if (CDadosCarregados.sshSession != null) {
            try {
                CDadosCarregados.sshSession.x();
            } catch (Exception e) {}
            try {
                CDadosCarregados.sshSession.b();
            } catch (Exception e) {}
            CDadosCarregados.sshSession = null;
        }
        if (CDadosCarregados.sshftpClient != null) {
            // force disconnection
            SSHFTPClient.Disconnect();
            SSHFTPClient.Free();
            CDadosCarregados.sshftpClient = null;
        }
    }

    /**
     * The whole parameter is one evaluated path, not tokens. With sshPort 1, "a/b" becomes "a\b";
     * with 2, "a\b" becomes "a/b"; with 0 it stays as given.
     */
    void changeDirectory(StateSnapshot snapshot) {
        if ((CDadosCarregados.sshSession == null) && (CDadosCarregados.sshftpClient==null)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1303, "No active connection!", "1.423", snapshot.index);
            return;
        }
        String parameter = getParameter(snapshot);
        parameter = evaluateString(parameter, getVars(snapshot));
        if (CDadosCarregados.sshPort == 1) {
            parameter = parameter.replace('/','\\');
        } else if (CDadosCarregados.sshPort == 2) {
            parameter = parameter.replace('\\','/');
        }
        if (CDadosCarregados.sshftpClient != null) {
           // On the SSHFTPClient path, failures record -1304 with GetLastErrorMsg and the
           // sshSession code below is never reached.
           if (!SSHFTPClient.ChangeDirectory(parameter)) {
                  String errmsg = SSHFTPClient.GetLastErrorMsg();
                  CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, errmsg, "1.2236", snapshot.index);
                  return;
              }
          CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
          return;
        }
        // else it is using plain FTP
        try {
            // A false result records -1304 with the text from p(), and an IOException records the
            // same code with its own message.
            if (!CDadosCarregados.sshSession.n(parameter)) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error defining current working directory!\r\n" + CDadosCarregados.sshSession.p(), "1.424", snapshot.index);
                return;
            }
        } catch (IOException e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error defining current working directory!\r\n" + e.getMessage(), "1.1665", snapshot.index);
            return;
        }
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
    }

    /**
     * Tokens are remote source, local destination and overwrite mode. Only the source gets the
     * separator rewrite; the destination goes through CUtil.toLocalPath.
     */
    void downloadFile(StateSnapshot snapshot) {
        if ((CDadosCarregados.sshSession == null) && (CDadosCarregados.sshftpClient==null)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1303, "No active connection!", "1.425", snapshot.index);
            return;
        }
        String parameter = getParameter(snapshot);
        CMyToken tk = new CMyToken(parameter, argSeparator);
        String sourceFileName = evaluateString(tk.GetNextToken(), getVars(snapshot));
        String destinationFileName = evaluateString(tk.GetNextToken(), getVars(snapshot));
        String overwriteMode = evaluateText(tk.GetNextToken(), getVars(snapshot));
        if (CDadosCarregados.sshPort == 1) {
            sourceFileName = sourceFileName.replace('/','\\');
        } else if (CDadosCarregados.sshPort == 2) {
            sourceFileName = sourceFileName.replace('\\','/');
        }
        destinationFileName = CUtil.toLocalPath(destinationFileName);
        // Only the exact text "1" means overwrite, so values such as "true" keep this check. The
        // check runs for both connection types before any transfer starts.
        if (!overwriteMode.equals("1")) { // if don't force even if file exists
            if (new File(destinationFileName).exists()) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Destination file already exists!", "1.1666", snapshot.index);
                return;
            }
        }
        if (CDadosCarregados.sshftpClient != null) {
              // SSHFTPClient also receives the overwrite flag, although an existing local file has
              // already stopped the call unless the mode is "1".
              if (!SSHFTPClient.GetFile(sourceFileName,destinationFileName,overwriteMode.equals("1"))) {
                  String errmsg = SSHFTPClient.GetLastErrorMsg();
                  CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, errmsg, "1.2237", snapshot.index);
                  return;
              }
           CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
           return;
        }
        FileOutputStream fout = null;
        try {
            // FileOutputStream truncates an existing file, so when the mode is "1" the old
            // contents are gone before the transfer starts.
            fout = new FileOutputStream(destinationFileName);
        } catch (FileNotFoundException e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error opening destiation file!\r\n" + e.getMessage(), "1.1667", snapshot.index);
            return;
        }
       // defines 1 mb of buffer
        try {
          // A failure here is ignored and the transfer goes ahead.
          CDadosCarregados.sshSession.h(1024*1024);
        } catch (Exception e) {}
        try {
            // On a false result or an exception the stream is closed and the destination deleted,
            // so a failed download leaves no file, even one that existed before with overwrite
            // set.
            if (!CDadosCarregados.sshSession.a(sourceFileName, fout)) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error retrieving file from FTP server!\r\n" + CDadosCarregados.sshSession.p(), "1.426", snapshot.index);
                try {fout.close();} catch (Exception e) {}
                (new File(destinationFileName)).delete();
                return;
            }
        } catch (Exception e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error retrieving file from FTP server!\r\n" + e.getMessage(), "1.1668", snapshot.index);
            try {fout.close();} catch (Exception e2) {}
            (new File(destinationFileName)).delete();
            return;
        }
        try {
            // A failure while flushing or closing is reported with -1304, but the downloaded file
            // is kept.
            fout.flush();
            fout.close();
        } catch (Exception e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error closing destination file!\r\n" + e.getMessage(), "1.1669", snapshot.index);
            return;
        }
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
    }

    /**
     * Mirrors downloadFile with the roles swapped: the remote destination gets the separator
     * rewrite, and the local source goes through CUtil.toLocalPath.
     */
    void uploadFile(StateSnapshot snapshot) {
        if ((CDadosCarregados.sshSession == null) && (CDadosCarregados.sshftpClient == null)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1303, "No active connection!", "1.427", snapshot.index);
            return;
        }
        String parameter = getParameter(snapshot);
        CMyToken tk = new CMyToken(parameter, argSeparator);
        String sourceFileName = evaluateString(tk.GetNextToken(), getVars(snapshot));
        String destinationFileName = evaluateString(tk.GetNextToken(), getVars(snapshot));
        String overwriteMode = evaluateText(tk.GetNextToken(), getVars(snapshot));
        if (CDadosCarregados.sshPort == 1) {
            destinationFileName = destinationFileName.replace('/','\\');
        } else if (CDadosCarregados.sshPort == 2) {
            destinationFileName = destinationFileName.replace('\\','/');
        }
        sourceFileName = CUtil.toLocalPath(sourceFileName);
        if (CDadosCarregados.sshftpClient != null) {
              if (!SSHFTPClient.PutFile(sourceFileName,destinationFileName,overwriteMode.equals("1"))) {
                  String errmsg = SSHFTPClient.GetLastErrorMsg();
                  CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, errmsg, "1.2238", snapshot.index);
                  return;
              }
         CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
         return;
        }
        // control star for sending only if file not exists
        if (!overwriteMode.equals("1")) {
            CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
            org.apache.a.b.a.g[] existingFiles = null;
            try {
                // If listing the destination throws, the upload is abandoned with -1304 before the
                // local file is opened.
                existingFiles = CDadosCarregados.sshSession.s(destinationFileName);
            } catch (Exception e) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error checking if destination file already exists!\r\n" + e.getMessage(), "1.1670", snapshot.index);
                return;
            }
            // A non-empty array from s() counts as an existing file and blocks the upload. A null
            // or empty array lets it proceed.
            if ((existingFiles != null) && (existingFiles.length > 0)) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "File already exists!", "1.428", snapshot.index);
                return;
            }
        }
        FileInputStream fin = null;
        try {
            // Failing to open the local source is reported before any remote change, so nothing is
            // sent.
            fin = new FileInputStream(sourceFileName);
        } catch (Exception e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error opening source file!\r\n" + e.getMessage(), "1.1671", snapshot.index);
            return;
        }
        try {
          CDadosCarregados.sshSession.h(1024*1024);
        } catch (Exception e) {}
        try {
            // On failure only the local stream is closed; nothing on the server is removed.
            if (!CDadosCarregados.sshSession.a(destinationFileName, fin)) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error sending file to server!\r\n" + CDadosCarregados.sshSession.p(), "1.429", snapshot.index);
                try {fin.close();} catch (Exception e) {}
                return;
            }
        } catch (Exception e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error sending file to server!\r\n" + e.getMessage(), "1.1672", snapshot.index);
            try {fin.close();} catch (Exception e2) {}
            return;
        }
        try {
            // Close errors after a successful send are ignored, and success is still recorded.
            fin.close();
        } catch (Exception e) {}
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
    }

    /**
     * Returns true when the check itself ran, whatever the answer, after writing "1" or "0" to the
     * variable named by the second token. That name is used without evaluation. Returns false when
     * an error was recorded, leaving the variable untouched.
     */
    boolean fileExists(StateSnapshot snapshot) {
        if ((CDadosCarregados.sshSession == null) && (CDadosCarregados.sshftpClient==null)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1303, "No active connection!", "1.430", snapshot.index);
            return false;
        }
        String parameter = getParameter(snapshot);
        CMyToken tk = new CMyToken(parameter, argSeparator);
        String remoteFileName = evaluateString(tk.GetNextToken(), getVars(snapshot));
        String varName = tk.GetNextToken();
        if (CDadosCarregados.sshPort == 1) {
            remoteFileName = remoteFileName.replace('/','\\');
        } else if (CDadosCarregados.sshPort == 2) {
            remoteFileName = remoteFileName.replace('\\','/');
        }
        if (CDadosCarregados.sshftpClient != null) {
           // FileExists reports the answer through bEx[0]; its return value only tells whether the
           // check ran.
           boolean bEx[] = new boolean[1];
           if (!SSHFTPClient.FileExists(remoteFileName,bEx)) {
                  String errmsg = SSHFTPClient.GetLastErrorMsg();
                  CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, errmsg, "1.1945", snapshot.index);
                  return false;
              }
              String fileExists = "0";
              if (bEx[0]) {
                  fileExists = "1";
              }
              form.SetTarget(varName, fileExists, false, false, getVars(snapshot));
              CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
              return true;
          }
       // otherwise it is using plain FTP connection
        org.apache.a.b.a.g[] existingFiles;
        try {
            existingFiles = CDadosCarregados.sshSession.s(remoteFileName);
        } catch (Exception e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error checking if file exists!\r\n" + e.getMessage(), "1.432", snapshot.index);
            return false;
        }
        String fileExists = "0";
        // As in uploadFile, a non-empty listing means the file exists, and a null or empty one
        // gives "0".
        if ((existingFiles != null) && (existingFiles.length > 0)) {
            fileExists = "1";
        }
        form.SetTarget(varName, fileExists, false, false, getVars(snapshot));
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
        return true;
    }

    /**
     * Takes one evaluated path like changeDirectory, with the same separator rewrite, then calls
     * MyCreateDirectory on SSHFTPClient or r() on sshSession.
     */
    void createDirectory2(StateSnapshot snapshot) {
        if ((CDadosCarregados.sshSession == null) && (CDadosCarregados.sshftpClient==null)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1303, "No active connection!", "1.447", snapshot.index);
            return;
        }
        String parameter = getParameter(snapshot);
        parameter = evaluateString(parameter, getVars(snapshot));
        if (CDadosCarregados.sshPort == 1) {
            parameter = parameter.replace('/','\\');
        } else if (CDadosCarregados.sshPort == 2) {
            parameter = parameter.replace('\\','/');
        }
        if (CDadosCarregados.sshftpClient != null) {
           if (!SSHFTPClient.MyCreateDirectory(parameter)) {
                  String errmsg = SSHFTPClient.GetLastErrorMsg();
                  CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, errmsg, "1.2239", snapshot.index);
                  return;
              }
          CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
          return;
        }
        // else it is using plain FTP
        try {
            if (!CDadosCarregados.sshSession.r(parameter)) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error creating directory in FTP server!\r\n" + CDadosCarregados.sshSession.p(), "1.448", snapshot.index);
                return;
            }
        } catch (Exception e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error creating directory in FTP server!\r\n" + e.getMessage(), "1.1673", snapshot.index);
            return;
        }
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
    }

    /**
     * The path goes through CUtil.normalizePath before the separator rewrite. On SSHFTPClient,
     * files and directories share one call; on sshSession, a trailing separator picks directory
     * removal.
     */
    void deleteFile2(StateSnapshot snapshot) {
        if ((CDadosCarregados.sshSession == null) && (CDadosCarregados.sshftpClient == null)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1303, "No active connection!", "1.449", snapshot.index);
            return;
        }
        String parameter = getParameter(snapshot);
        parameter = evaluateString(parameter, getVars(snapshot));
        parameter = CUtil.normalizePath(parameter);
        if (CDadosCarregados.sshPort == 1) {
            parameter = parameter.replace('/','\\');
        } else if (CDadosCarregados.sshPort == 2) {
            parameter = parameter.replace('\\','/');
        }
        if (CDadosCarregados.sshftpClient != null) {
           if (!SSHFTPClient.DeleteFileDirectory(parameter)) {
                  String errmsg = SSHFTPClient.GetLastErrorMsg();
                  CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, errmsg, "1.2240", snapshot.index);
                  return;
              }
          CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
            return;
        }
        // else it is using plain FTP; a trailing separator means a directory
        if (((CDadosCarregados.sshPort == 2) && parameter.endsWith("/")) ||
            ((CDadosCarregados.sshPort != 2) && parameter.endsWith("\\"))) {
            // The trailing-separator test depends on sshPort. For example, with sshPort 2, "docs/"
            // takes the directory branch; with sshPort 0, "docs/" is not rewritten and does not
            // end in a backslash, so it takes the file branch.
            try {
                if (!CDadosCarregados.sshSession.q(parameter)) {
                    CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error removing directory in FTP server!\r\n" + CDadosCarregados.sshSession.p(), "1.450", snapshot.index);
                    return;
                }
            } catch (Exception e) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error removing directory in FTP server!\r\n" + e.getMessage(), "1.1674", snapshot.index);
                return;
            }
        } else {
            try {
                // This branch handles every path without a trailing separator, and its errors use
                // the file-removal message.
                if (!CDadosCarregados.sshSession.p(parameter)) {
                    CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error removing file in FTP server!\r\n" + CDadosCarregados.sshSession.p(), "1.451", snapshot.index);
                    return;
                }
            } catch (Exception e) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error removing file in FTP server!\r\n" + e.getMessage(), "1.1675", snapshot.index);
                return;
            }
        }
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
    }

    /**
     * Tokens are the old and new paths. Both get the same separator rewrite so they share one
     * style, then RenameFile or e(from, to) performs the rename.
     */
    void renameFile2(StateSnapshot snapshot) {
        if ((CDadosCarregados.sshSession == null) && (CDadosCarregados.sshftpClient == null)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1303, "No active connection!", "1.452", snapshot.index);
            return;
        }
        String parameter = getParameter(snapshot);
        CMyToken tk = new CMyToken(parameter, argSeparator);
        String from = evaluateString(tk.GetNextToken(), getVars(snapshot));
        String to = evaluateString(tk.GetNextToken(), getVars(snapshot));
        if (CDadosCarregados.sshPort == 1) {
            from = from.replace('/','\\');
            to = to.replace('/','\\');
        } else if (CDadosCarregados.sshPort == 2) {
            from = from.replace('\\','/');
            to = to.replace('\\','/');
        }
        if (CDadosCarregados.sshftpClient != null) {
           if (!SSHFTPClient.RenameFile(from,to)) {
                  String errmsg = SSHFTPClient.GetLastErrorMsg();
                  CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, errmsg, "1.2241", snapshot.index);
                  return;
              }
           CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
           return;
        }
        // else it is using plain FTP
        try {
            // A false result records -1304 with p() text, and an exception records the same code
            // with its message. Success clears the error state.
            if (!CDadosCarregados.sshSession.e(from, to)) {
                CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error renaming file in FTP server!\r\n" + CDadosCarregados.sshSession.p(), "1.453", snapshot.index);
                return;
            }
        } catch (Exception e) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -1304, "Error renaming file in FTP server!\r\n" + e.getMessage(), "1.1676", snapshot.index);
            return;
        }
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
    }
}
