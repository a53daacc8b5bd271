/*
 * Runs script commands that list remote files, open and close SMTP and POP3 sessions, and send
 * mail, and reports each outcome through the print-command error state that CDadosCarregados keeps
 * for the command. Each command method splits its parameter string on ARG_SEPARATOR and evaluates
 * the tokens against the command's variables. It then works on static connection fields shared in
 * CDadosCarregados: sshSession or sshftpClient for listings, sshChannel for the SMTP client and
 * sshKeyStore for the POP3 client. connectSmtp must store a client in sshChannel before sendMail
 * can use it, and disconnectSmtp clears it; connectPop3 and disconnectPop3 manage sshKeyStore the
 * same way. Listing results go back to the script through m_form targets.
 */
package com.milerel.kclientlibv40;

import android.os.Handler;
import java.io.Writer;

public class ActionExecutor
{
ConnectionState m_helper;
Handler m_handler;
/**
 * Receives the joined file list and the file count produced by listSftpFiles.
 */
CMyFormDlg m_form;

/**
 * ARG_SEPARATOR splits a command's top-level arguments, ITEM_SEPARATOR splits the recipient and
 * attachment lists in sendMail, and FIELD_SEPARATOR splits each recipient item into type, names
 * and addresses.
 */
static final String ARG_SEPARATOR = CDadosCarregados.startOfTextChar;
static final String ITEM_SEPARATOR = CDadosCarregados.listSeparatorChar;
static final String FIELD_SEPARATOR = CDadosCarregados.enquiryChar;

/**
 * Reads five arguments in order: directory mask, recursion flag, target for the joined names,
 * target for the count, and the text placed between names (held in sFilesToIgnore). Only the
 * targets and the count are left unevaluated, because SetTarget resolves them itself. If
 * collectFiles fails it has already recorded the error, so neither target is written.
 */
void listSftpFiles(ScriptCommand command)
{
   CMyToken args;
   String sDirectory, sTargetFile, sTargetCount, sFilesToIgnore;
   StringHolder sCommand;
   IntHolder nFileCount;
   boolean bSubdirs;
   
   // Either connection kind is enough here; collectFiles prefers sshftpClient when both are set.
   if (CDadosCarregados.sshSession == null && CDadosCarregados.sshftpClient == null) {
      CDadosCarregados.setPrintCommand(getErrorState(command),-1303,"No active connection!","1.774",command.index);
   } else {
      args = new CMyToken(getParameter(command),ARG_SEPARATOR);
      sDirectory = evaluateString(args.GetNextToken(),getVars(command));
      // Recursion is enabled only when the flag evaluates to exactly 1.
      bSubdirs = (CUtil.StringToLong(evaluateText(args.GetNextToken(),getVars(command))) == 1);
      sTargetFile = args.GetNextToken();
      sTargetCount = args.GetNextToken();
      sFilesToIgnore = CUtil.unescapeControlChars(evaluateString(args.GetNextToken(),getVars(command)));
      // An empty separator becomes a carriage return, so that names stay apart: files a and b then
      // join as "a\rb".
      if (sFilesToIgnore.equals("")) {
         sFilesToIgnore = "\r";
      }
      sCommand = new StringHolder("");
      nFileCount = new IntHolder(0);
      // sshPort picks the path style: 1 turns forward slashes into backslashes, 2 turns
      // backslashes into forward slashes, and any other value leaves the directory as typed.
      if (CDadosCarregados.sshPort == 1) {
         sDirectory = sDirectory.replace('/', '\\');
      } else if (CDadosCarregados.sshPort == 2) {
         sDirectory = sDirectory.replace('\\', '/');
      }
      // The holders start at 0 and empty because every recursive level of collectFiles adds to the
      // same two objects.
      if (collectFiles(nFileCount, sCommand, sDirectory, "", bSubdirs, sFilesToIgnore, command)) {
         m_form.SetTarget(sTargetFile,sCommand.value,true,true,getVars(command));
         m_form.SetTarget(sTargetCount,CUtil.intToString(nFileCount.value),true,false,getVars(command));
         CDadosCarregados.clearPrintCommand(getErrorState(command));
      }
   }
}

/**
 * Appends each matching file name, prefixed with sPrefix (the relative path of the current
 * subdirectory), to sCommand and bumps nFileCount, then recurses into subdirectories when bSubdirs
 * is set. The first listing failure records error -1304 and returns false, which makes every
 * enclosing level return false too. Names gathered before the failure stay in the holders.
 */
boolean collectFiles(IntHolder nFileCount, StringHolder sCommand, String sDirectory, String sPrefix, 
      boolean bSubdirs, String sFilesToIgnore, ScriptCommand command)
{
  if (CDadosCarregados.sshftpClient != null) {
     // ListFiles reports through one-element arrays; the loop below reads sFiles[0] as a
     // '*'-separated list holding nFiles[0] names.
     int[] nFiles = new int[1];
     nFiles[0] = 0;
     String[] sFiles = new String[1];
     sFiles[0] = "";
     int[] nSubdirs = new int[1];
     nSubdirs[0] = 0;
     String[] sSubdirs = new String[1];
     sSubdirs[0] = "";
     if (!SSHFTPClient.ListFiles(sDirectory,sFiles,nFiles,sSubdirs,nSubdirs,"*")) {
        CDadosCarregados.setPrintCommand(getErrorState(command), -1304,"Error listing files!\r\n" + SSHFTPClient.GetLastErrorMsg(), "1.2242",getOrder(command));
        return false;
     }
     for (int i = 0; i < nFiles[0]; i++) {
        nFileCount.value += 1;
        // The first name is stored with no leading separator and later ones follow sFilesToIgnore.
        // With prefix "sub/", files x and y and separator \r, the text becomes "sub/x" and then
        // "sub/x\rsub/y".
        if (nFileCount.value == 1) {
           sCommand.value = (sPrefix + CUtil.nthFieldChar(sFiles[0], i, '*'));
        } else {
           sCommand.value = (sCommand.value + sFilesToIgnore + sPrefix + CUtil.nthFieldChar(sFiles[0], i, '*'));
        }
     }
     if (bSubdirs) {
        sFiles = new String[1];
        sFiles[0] = "";
        nFiles = new int[1];
        nFiles[0] = 0;
        // sFiles and nFiles are reset and passed in the positions that took subdirectory data in
        // the first call; the loop below treats what they return as subdirectory names.
        if (!SSHFTPClient.ListFiles(sPrefix,sSubdirs,nSubdirs,sFiles,nFiles,"*")) {
           CDadosCarregados.setPrintCommand(getErrorState(command), -1304,"Error listing files!\r\n" + SSHFTPClient.GetLastErrorMsg(), "1.2243",getOrder(command));
           return false;
        }
        for (int k = 0; k < nFiles[0]; k++) {
           String sSubdir = CUtil.nthFieldChar(sFiles[0], k, '*');
           String sSubPrefix;
           if (sSubdir != "") {
              int nSeparator;
              if (CDadosCarregados.sshPort == 2) {
                 nSeparator = sDirectory.lastIndexOf('/');
              } else {
                 nSeparator = sDirectory.lastIndexOf('\\');
              }
              // When the mask contains a path separator, the subdirectory name is spliced in after
              // it. The result is CUtil.left up to and including that separator, then the name,
              // then the rest from nSeparator on.
              if (nSeparator >= 0) {
                 if (CDadosCarregados.sshPort == 2) {
                    sSubPrefix = (sPrefix + sSubdir + "/");
                 } else {
                    sSubPrefix = (sPrefix + sSubdir + "\\");
                 }
                 if (!collectFiles(nFileCount,sCommand, CUtil.left(sDirectory,nSeparator + 1) + sSubdir + CUtil.substringFrom(sDirectory,nSeparator), sSubPrefix, bSubdirs, sFilesToIgnore, command)) {
                    return false;
                 }
              } else {
                 String sSubDirectory;
                 if (CDadosCarregados.sshPort == 2) {
                    sSubDirectory = (sSubdir + "/" + sDirectory);
                    sSubPrefix = (sPrefix + sSubdir + "/");
                 } else {
                    sSubDirectory = (sSubdir + "\\" + sDirectory);
                    sSubPrefix = (sPrefix + sSubdir + "\\");
                 }
                 if (!collectFiles(nFileCount,sCommand, sSubDirectory, sSubPrefix, bSubdirs, sFilesToIgnore, command)) {
                    return false;
                 }
              }
           }
        }
     }
  } else {
    // Taken only when sshftpClient is null; this branch lists the path in sPrefix and uses
    // sDirectory purely as the name mask.
    org.apache.commons.net.ftp.FTPFile[] files;
     try {
        files = CDadosCarregados.sshSession.s(sPrefix);
     } catch (Exception ex) {
        CDadosCarregados.setPrintCommand(getErrorState(command), -1304,"Error listing files!\r\n" + ex.getMessage(), "1.772",getOrder(command));
        return false;
     }
     // Turn the wildcard mask into a regular expression
     String sPattern = sDirectory.replace("?",".?");
     // '?' must be replaced before '*', because the '*' replacement adds a '?' that would
     // otherwise be rewritten again. For example, "*.t?t" becomes "*.t.?t" and then ".*?.t.?t".
     // String.matches must match the whole name.
     sPattern = sPattern.replace("*",".*?");
     if (files != null) {
        for (int i = 0; i < files.length; i++) {
           // The "." and ".." entries never count, even when the mask would match them.
           if ((files[i].c()) && (!files[i].d().equals("."))) {
              if (!files[i].d().equals("..")) {
                 try {
                    // If the mask holds characters that make the pattern invalid, matches throws,
                    // and the empty catch leaves that name uncounted.
                    if (files[i].d().matches(sPattern)) {
                       nFileCount.value += 1;
                       if (nFileCount.value == 1) {
                          sCommand.value = (sPrefix + files[i].d());
                       } else {
                          sCommand.value = (sCommand.value + sFilesToIgnore + sPrefix + files[i].d());
                       }
                    }
                 } catch (Exception localException1) {}
              }
           }
        }
     }
     // Recursion keeps the same sDirectory mask and only extends sPrefix, so the mask is tested
     // against plain names at every depth. For example, subdir "a" under prefix "" with sshPort 2
     // recurses with prefix "a/".
     if (bSubdirs) {
       org.apache.commons.net.ftp.FTPFile[] subdirs;
        try {
           subdirs = CDadosCarregados.sshSession.t(sPrefix);
        } catch (Exception ex) {
           CDadosCarregados.setPrintCommand(getErrorState(command), -1304,"Error listing directories!\r\n" + ex.getMessage(), "1.773",getOrder(command));
           return false;
        }
        if (subdirs != null) {
           for (int i = 0; i < subdirs.length; i++) {
              // Skipping "." and ".." keeps the recursion from revisiting the current or parent
              // directory without end.
              if ((subdirs[i].b()) && (!subdirs[i].d().equals(".")) && (!subdirs[i].d().equals(".."))) {
                 String sSubPrefix;
                 if (CDadosCarregados.sshPort == 2) {
                    sSubPrefix = (sPrefix + subdirs[i].d() + "/");
                 } else {
                    sSubPrefix = (sPrefix + subdirs[i].d() + "\\");
                 }
                 if (!collectFiles(nFileCount,sCommand, sDirectory, sSubPrefix, bSubdirs, sFilesToIgnore, command)) {
                    return false;
                 }
              }
           }
        }
     }
  }
  return true;
}

/**
 * Opens an SMTP session from six arguments: host, port, user name, encoded password, a TLS flag
 * and bTlsStart. Each flag is true only for the text "1". On success the client is stored in
 * sshChannel and the error state is cleared; every failure reports -1401 with the server reply or
 * the exception message.
 */
void connectSmtp(ScriptCommand command)
{
   String sHost, sUsername, sPassword;
   CMyToken args;
   int nCode, order, nPort;
   org.apache.commons.net.smtp.AuthenticatingSMTPClient sslSmtp;
   
   org.apache.commons.net.smtp.SMTPClient smtp;
   boolean bTls;
   if (CDadosCarregados.sshChannel != null) {
      try {
         CDadosCarregados.sshChannel.r();
      } catch (Exception localException) {}
      try {
         CDadosCarregados.sshChannel.b();
      } catch (Exception localException1) {}
      // sshChannel is cleared before connecting and assigned only on success, so a failed connect
      // always leaves it null.
      CDadosCarregados.sshChannel = null;
   }
   smtp = null;
   order = command.index;
   args = new CMyToken(getParameter(command),ARG_SEPARATOR);
   sHost = evaluateString(args.GetNextToken(),getVars(command));
   nPort = CUtil.StringToInt(evaluateText(args.GetNextToken(),getVars(command)));
   sUsername = evaluateString(args.GetNextToken(),getVars(command));
   // The raw password token goes through CUtil.additiveDecode with the current userName before it
   // is evaluated.
   sPassword = evaluateString(CUtil.additiveDecode(args.GetNextToken(), CDadosCarregados.userName, true),getVars(command));
   bTls = (evaluateText(args.GetNextToken(),getVars(command)).equals("1"));
   boolean bTlsStart = (evaluateText(args.GetNextToken(),getVars(command)).equals("1"));
   // A port of 0 falls back to 25 in every mode, unlike connectPop3, which picks its default by
   // TLS flag.
   if (nPort == 0) {
      nPort = 25;
   }
   if (bTls) {
      // With TLS but no credentials a plain SMTPSClient is used and no login is made; with any
      // credential the AuthenticatingSMTPClient branch logs in with LOGIN.
      if ((sUsername.equals("")) && (sPassword.equals(""))) {
         org.apache.commons.net.smtp.SMTPSClient plainChannel = new org.apache.commons.net.smtp.SMTPSClient();
         try {
            plainChannel.d(10000);
            plainChannel.connect(sHost,nPort);
            nCode = plainChannel.j();
            if (!org.apache.commons.net.smtp.SMTPReply.a(nCode)) {
               plainChannel.b();
               CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nSMTP server refused connection.\r\n" + plainChannel.l(),"1.1682",order);
               return;
            }
            if (!plainChannel.f("localhost")) {
               plainChannel.b();
               CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nError sending hello.\r\n" + plainChannel.l(),"1.1683",order);
               return;
            }
            // u() is called only when bTlsStart is set, and a false result closes the client and
            // reports a TLS error.
            if ((bTlsStart) && (!plainChannel.u())) {
               plainChannel.b();
               CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nError in TLS.\r\n" + plainChannel.l(),"1.1684",order);
               return;
            }
         } catch (Exception ex) {
            try {
               plainChannel.b();
            } catch (Exception localException2) {}
            CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\n" + ex.getMessage(),"1.1685",order);
            return;
         }
         CDadosCarregados.sshChannel = plainChannel;
      }
      else {
         try {
            // With bTlsStart the client is built without implicit TLS and later runs u();
            // otherwise the ("TLS", true) constructor makes it implicit, so TLS starts during
            // connect.
            if (bTlsStart) {
               sslSmtp = new org.apache.commons.net.smtp.AuthenticatingSMTPClient();
            } else {
               sslSmtp = new org.apache.commons.net.smtp.AuthenticatingSMTPClient("TLS",true);
            }
         } catch (Exception ex) {
            CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\n" + ex.getMessage(),"1.1677",order);
            return;
         }
         try {
            sslSmtp.b(15000);
            sslSmtp.d(15000);
            sslSmtp.connect(sHost,nPort);
            nCode = sslSmtp.j();
            if (!org.apache.commons.net.smtp.SMTPReply.a(nCode)) {
               CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nSMTP server refused connection.\r\n" + sslSmtp.l(),"1.1678",order);
               sslSmtp.b();
               return;
            }
            nCode = sslSmtp.a("localhost");
            // Hello must return exactly 250. In the bTlsStart path it is sent a second time after
            // u() succeeds, before auth.
            if (nCode != 250) {
               CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nError sending hello.\r\n" + sslSmtp.l(),"1.1679",order);
               sslSmtp.b();
               return;
            }
            if (bTlsStart) {
               if (!sslSmtp.u()) {
                  CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nError in TLS.\r\n" + sslSmtp.l(),"1.1681",order);
                  sslSmtp.b();
                  return;
               }

               nCode = sslSmtp.a("localhost");
               if (nCode != 250) {
                  CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nError sending hello.\r\n" + sslSmtp.l(),"1.1923",order);
                  sslSmtp.b();
                  return;
               }
            }
            if (!sslSmtp.auth(org.apache.commons.net.smtp.AuthenticatingSMTPClient.AUTH_METHOD.LOGIN,sUsername,sPassword)) {
               CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nLogin error.\r\n" + sslSmtp.l(),"1.1680",order);
               sslSmtp.b();
               return;
            }
         } catch (Exception ex) {
            try {
               sslSmtp.b();
            } catch (Exception localException3) {}
            CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\n" + ex.getMessage(),"1.535",order);
            return;
         }
         CDadosCarregados.sshChannel = sslSmtp;
      }
   } else {
      // Without TLS, an empty user name and password give a plain SMTPClient and no login.
      // Otherwise smtp and sslSmtp refer to the same AuthenticatingSMTPClient, so the shared
      // connect code serves both cases and only the login branch uses sslSmtp.
      try {
         boolean bLogin;
         if ((sUsername.equals("")) && (sPassword.equals(""))) {
            bLogin = false;
            smtp = new org.apache.commons.net.smtp.SMTPClient();
            sslSmtp = null;
         } else {
            bLogin = true;
            sslSmtp = new org.apache.commons.net.smtp.AuthenticatingSMTPClient();
            smtp = sslSmtp;
         }
         smtp.d(10000);
         smtp.connect(sHost,nPort);
         nCode = smtp.j();
         if (!org.apache.commons.net.smtp.SMTPReply.a(nCode)) {
            CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nSMTP server refused connection.\r\n" + smtp.l(),"1.1686",order);
            smtp.b();
            return;
         }
         if (!bLogin) {
            if (!smtp.f("localhost")) {
               CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nError sending hello.\r\n" + smtp.l(),"1.1687",order);
               smtp.b();
               return;
            }
         } else {
            nCode = sslSmtp.a("localhost");
            if (nCode != 250) {
               CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nError sending hello.\r\n" + sslSmtp.l(),"1.1919",order);
               sslSmtp.b();
               return;
            }
            if (!sslSmtp.auth(org.apache.commons.net.smtp.AuthenticatingSMTPClient.AUTH_METHOD.LOGIN,sUsername,sPassword)) {
               CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nLogin error.\r\n" + sslSmtp.l(),"1.1920",order);
               sslSmtp.b();
               return;
            }
         }
      } catch (Exception ex) {
         // smtp is still null if building the client threw, hence the check before closing it.
         if (smtp != null) {
            try {
               smtp.b();
            } catch (Exception localException5) {}
         }
         CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\n" + ex.getMessage(),"1.1688",order);
         return;
      }
      CDadosCarregados.sshChannel = smtp;
  }
   CDadosCarregados.clearPrintCommand(getErrorState(command));
}

/**
 * Sends one message over sshChannel, reading sender name, sender address, recipient list,
 * attachment list (held in sCcList), subject and body. Each recipient address is given to the
 * channel through h() and also added to a MailMessage2. The attachments are added, the message is
 * written through the writer from q(), and p() must return true at the end. Error codes: -1402 for
 * not connected or a rejected address, -1404 for no recipients or an exception, -1403 for writer
 * and final-step errors.
 */
void sendMail(ScriptCommand command)
{
  int nRecipients;
   String sSender;
   String sSenderAddress;
   String sToList;
   String sCcList;
   String sSubject;
   String sBody;
   CMyToken args;
   Writer writer;
   writer = null;
   
   args = new CMyToken(getParameter(command),ARG_SEPARATOR);
   sSender = evaluateString(args.GetNextToken(),getVars(command));
   sSenderAddress = evaluateString(args.GetNextToken(),getVars(command));
   // The recipient and attachment lists are not evaluated as a whole, because their parts are
   // evaluated one by one below.
   sToList = args.GetNextToken();
   sCcList = args.GetNextToken();
    sSubject = evaluateString(args.GetNextToken(),getVars(command));
   sBody = evaluateString(args.GetNextToken(),getVars(command));
   char c1 = '\004';
   char c2 = '\005';
   sToList.replace(c1,',').replace(c2,':');
   sCcList.replace(c1,',');
   if (CDadosCarregados.sshChannel == null) {
      CDadosCarregados.setPrintCommand(getErrorState(command), -1402,"Not connected!","1.536",command.index);
   } else {
      MailMessage2 msg = new MailMessage2();
      try
      {
         if (!CDadosCarregados.sshChannel.g(sSenderAddress)) {
            CDadosCarregados.setPrintCommand(getErrorState(command), -1402,"Error sending e-mail!\r\nError setting sender address!\r\n" + CDadosCarregados.sshChannel.l(),"1.1689",command.index);
            return;
         }
         msg.setFrom(sSender, sSenderAddress);
         nRecipients = 0;
         
         // Each recipient item holds a type, names and addresses split by FIELD_SEPARATOR. Type 2
         // makes the addresses Cc and any other value makes them To. Names and addresses are
         // parallel '\r'-separated lists, so names "N1\rN2" with addresses "A1\rA2" pair N1 with
         // A1.
         CMyToken args1 = new CMyToken(sToList,ITEM_SEPARATOR);
         while (args1.HasTokens())
         {
            String sRecipient = args1.GetNextToken();
            if (sRecipient.equals(""))
            {
               // An empty item ends the whole recipient list; later items are never read.
               break;
            }
            CMyToken args2 = new CMyToken(sRecipient,FIELD_SEPARATOR);
            
            int nType = CUtil.StringToInt(evaluateText(args2.GetNextToken(),getVars(command)));
            String sNames = evaluateString(args2.GetNextToken(),getVars(command));
            String sAddresses = evaluateString(args2.GetNextToken(),getVars(command));
            if (!sAddresses.equals(""))
            {
               // Runs until the i-th address field is empty, so an empty entry in the middle also
               // drops every address after it.
               for (int i = 0;; i++)
               {
                  String sAddress = CUtil.nthFieldChar(sAddresses, i, '\r');
                  if (sAddress.equals(""))
                  {
                     break;
                  }
                  // The first address the channel rejects aborts the send before the message is
                  // written.
                  if (!CDadosCarregados.sshChannel.h(sAddress))
                  {
                     CDadosCarregados.setPrintCommand(getErrorState(command),-1402,"Error sending e-mail!\r\nError setting recipient address!\r\n" + CDadosCarregados.sshChannel.l(),"1.1690",command.index);
                     return;
                  }
                  if (nType == 2)
                  {
                     msg.addCc(CUtil.nthFieldChar(sNames, i, '\r'), sAddress);
                  }
                  else {
                     msg.addTo(CUtil.nthFieldChar(sNames, i, '\r'), sAddress);
                  }
                  nRecipients++;
               }
            }
         }
         // Items whose address string is empty add no recipients, so a list made only of those
         // stops here with -1404.
         if (nRecipients == 0)
         {
            CDadosCarregados.setPrintCommand(getErrorState(command),-1404,"No message recipients found!","1.537",command.index);
            return;
         }
         msg.setSubject(sSubject);
         msg.setBody(sBody);
         
         // Each attachment item is evaluated, split on '\r', and each part is passed through
         // CUtil.normalizePath before being attached; an empty item or part ends that loop.
         args1 = new CMyToken(sCcList,ITEM_SEPARATOR);
         while (args1.HasTokens())
         {
            String sNames = evaluateString(args1.GetNextToken(),getVars(command));
            if (sNames.equals("")) {
               break;
            }
            for (int i = 0;; i++)
            {
               String sName = CUtil.normalizePath(CUtil.nthFieldChar(sNames, i, '\r'));
               if (sName.equals("")) {
                  break;
               }
               msg.addAttachment(sName);
            }
         }
         writer = CDadosCarregados.sshChannel.q();
         // A null writer is reported as a DATA command error and nothing of the message is
         // written.
         if (writer == null)
         {
            CDadosCarregados.setPrintCommand(getErrorState(command),-1403,"Error sending e-mail!\r\nError executing DATA command.\r\n" + CDadosCarregados.sshChannel.l(),"1.1691",command.index);
            return;
         }
         // writeMessage returns an empty string on success and error text otherwise; on error the
         // writer is closed and s() is called on the channel before returning.
         String sResponse = msg.writeMessage(writer);
         if (!sResponse.equals(""))
         {
            writer.close();
            // writer is set to null after each close so that the exception handler below never
            // closes it a second time.
            writer = null;
            CDadosCarregados.setPrintCommand(getErrorState(command),-1403,"Error sending e-mail!\r\nError executing DATA command.\r\n" + sResponse,"1.1692",command.index);
            CDadosCarregados.sshChannel.s();
            return;
         }
         writer.close();
         writer = null;
         if (!CDadosCarregados.sshChannel.p())
         {
            CDadosCarregados.setPrintCommand(getErrorState(command),-1403,"Error sending e-mail!\r\n" + CDadosCarregados.sshChannel.l(),"1.538",command.index);
            return;
         }
      }
      catch (Exception ex)
      {
         // Any exception, including one from writer.close, reports -1404, and any writer still
         // open is then closed with its own errors ignored.
         CDadosCarregados.setPrintCommand(getErrorState(command), -1404,"Error sending e-mail!\r\n" + ex.getMessage(),"1.1693",command.index);
         if (writer != null)
         {
            try
            {
               writer.close();
            }
            catch (Exception localException4) {}
         }
         return;
      }
      CDadosCarregados.clearPrintCommand(getErrorState(command));
   }
}

/**
 * Calls r() and then b() on sshChannel, each in its own try so that a failure in the first does
 * not skip the second, and always clears the field. The error state is not touched.
 */
void disconnectSmtp(int order)
{
   if (CDadosCarregados.sshChannel != null) {
      try {
         CDadosCarregados.sshChannel.r();
      } catch (Exception localException) {}
      try {
         CDadosCarregados.sshChannel.b();
      } catch (Exception localException1) {}
      CDadosCarregados.sshChannel = null;
   }
}

/**
 * Opens a POP3 session from the same six arguments as connectSmtp and stores the client in
 * sshKeyStore, closing any earlier client first with its errors ignored. As in connectSmtp,
 * sshKeyStore stays null after any failure.
 */
void connectPop3(ScriptCommand command)
{
   String sHost, sUsername, sPassword;
   CMyToken args;
   int order, nPort;
   org.apache.commons.net.pop3.POP3SClient sslPop3;
   
   org.apache.commons.net.pop3.POP3Client pop3;
   
   if (CDadosCarregados.sshKeyStore != null) {
      try {
         CDadosCarregados.sshKeyStore.m();
      } catch (Exception localException) {}
      try {
         CDadosCarregados.sshKeyStore.b();
      } catch (Exception localException1) {}
      CDadosCarregados.sshKeyStore = null;
   }
   order = command.index;
   args = new CMyToken(getParameter(command),ARG_SEPARATOR);
   sHost = evaluateString(args.GetNextToken(),getVars(command));
   nPort = CUtil.StringToInt(evaluateText(args.GetNextToken(),getVars(command)));
   sUsername = evaluateString(args.GetNextToken(),getVars(command));
   sPassword = evaluateString(CUtil.additiveDecode(args.GetNextToken(), CDadosCarregados.userName, true),getVars(command));
   boolean bTls = (evaluateText(args.GetNextToken(),getVars(command)).equals("1"));
   boolean bTlsStart = (evaluateText(args.GetNextToken(),getVars(command)).equals("1"));
   // A port of 0 defaults to 995 with the TLS flag and 110 without it.
   if (nPort == 0) {
      if (bTls) {
         nPort = 995;
      } else {
         nPort = 110;
      }
   }
   if (bTls) {
      // With true the client uses implicit TLS, so the handshake belongs to connect and its
      // failures land in the first catch.
      sslPop3 = new org.apache.commons.net.pop3.POP3SClient(true);
      try {
         sslPop3.d(10000);
         sslPop3.connect(sHost,nPort);
      } catch (Exception ex) {
         try {
            sslPop3.b();
         } catch (Exception localException2) {}
         CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\n" + ex.getMessage(),"1.539",order);
         return;
      }
      // Connect and login sit in separate try blocks so each failure gets its own location code,
      // but both close the client before reporting.
      try {
         if (!sslPop3.login(sUsername,sPassword))
         {
            CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nLogin error.\r\n" + sslPop3.l(),"1.1695",order);
            sslPop3.b();
            return;
         }
      } catch (Exception ex) {
         try {
            sslPop3.b();
         } catch (Exception localException3) {}
         CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\n" + ex.getMessage(),"1.1696",order);
         return;
      }
      CDadosCarregados.sshKeyStore = sslPop3;
   }
   else
   {
      pop3 = new org.apache.commons.net.pop3.POP3Client();
      
      try
      {
         pop3.d(10000);
         pop3.connect(sHost,nPort);
      }
      catch (Exception ex) {
         try {
            pop3.b();
         } catch (Exception localException4) {}
         CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\n" + ex.getMessage(),"1.1697",order);
         return;
      }
      try
      {
         if (!pop3.login(sUsername,sPassword))
         {
            CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\nLogin error.\r\n" + pop3.l(),"1.1698",order);
            pop3.b();
            return;
         }
      } catch (Exception ex) {
         try {
            pop3.b();
         } catch (Exception localException5) {}
         CDadosCarregados.setPrintCommand(getErrorState(command), -1401,"Error connecting to the SMTP server!\r\n" + ex.getMessage(),"1.1699",order);
         return;
      }
      CDadosCarregados.sshKeyStore = pop3;
   }
   CDadosCarregados.clearPrintCommand(getErrorState(command));
}

/**
 * Calls m() and then b() on sshKeyStore, each in its own try so that a failure in the first does
 * not skip the second, and always sets the field to null; the error state is left as it is.
 */
void disconnectPop3(int order)
{
   if (CDadosCarregados.sshKeyStore != null) {
      try {
         CDadosCarregados.sshKeyStore.m();
      } catch (Exception localException) {}
      try {
         CDadosCarregados.sshKeyStore.b();
      } catch (Exception localException1) {}
      CDadosCarregados.sshKeyStore = null;
   }
}
}
