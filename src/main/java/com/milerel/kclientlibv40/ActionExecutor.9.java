/*
 * Carries out script actions for a form: zipping and unzipping files, listing archive entries,
 * reading and switching the database language, running utility commands, and reading or changing
 * mobile data, Bluetooth and Wifi state. Each action method takes a StateSnapshot, splits its
 * parameter string on argSeparator and evaluates each argument against the snapshot's variables.
 * Results go back to script variables through form.SetTarget. Every action ends by recording an
 * error code, message and pattern on the snapshot's error state with
 * CDadosCarregados.setPrintCommand and returning, or by clearing that state with clearPrintCommand
 * on success. State shared between actions lives in the form, the main database and static
 * CDadosCarregados fields such as tokenList, bluetoothAdapter, screenTitle and serverSettings.
 */
package com.milerel.kclientlibv40;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ActionExecutor {

	/**
	 * Character that separates the arguments packed into an action's parameter string; it is taken
	 * from CDadosCarregados so the code that builds parameter strings and this parser agree.
	 */
	static final String argSeparator = CDadosCarregados.startOfTextChar;

	/**
	 * Form the actions run for: it receives results through SetTarget and serves as the Android
	 * Context for system services.
	 */
	CMyFormDlg form;

    Handler handler;

	ExpressionEvaluator helper;

    /**
     * Zip files
     */
    void zipFiles(StateSnapshot ptr) {

        int error;
        String padrao;
        // Two arguments: the archive path and the list of files to add, separated by carriage
        // returns.
        CMyToken tk = new CMyToken(getParameter(ptr), argSeparator);
        String zipNameTemp = tk.GetNextToken();
        String fileList = tk.GetNextToken();

        zipNameTemp = evaluateString(zipNameTemp, getVars(ptr));
        fileList = evaluateString(fileList, getVars(ptr));

        // Backslashes become forward slashes, so a path written as "data\out.zip" is opened as
        // "data/out.zip".
        String zipName = zipNameTemp.replace('\\', '/').replace('/', '/');
        fileList = fileList.replace('\\', '/').replace('/', '/');
        // Zip Output
        ZipOutputStream zos;
        // Create new temp zip file
        try {
            // All writing goes to a sibling ".TMP" file, so the original archive stays untouched
            // until the new one is complete and renamed over it.
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipName + ".TMP")));
        } catch (Exception e) {
            error = -503;
            String errMsg = "Error creating zip file!\r\n" + e.getMessage();
            padrao = "1.1111";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
            return;
        }
        // Copy old files to temp zip file
        try {
            // Existing entries are copied before the new files, so each call adds to the archive
            // rather than replacing its contents.
            copyExistingZipEntries(zos, zipName);
        } catch (Exception e) {
            error = -514;
            String errMsg = "Error trasnfering old files to new zip file!\r\n" + e.getMessage();
            padrao = "1.1112";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
            // Close errors are ignored here because an error is already being reported and the
            // temp file is discarded anyway.
            try {
                zos.close();
            } catch (Exception e1) {
            }
            // Deleting the temp file leaves no half-built archive behind; the original archive is
            // unchanged.
            new File(zipName + ".TMP").delete();
            return;
        }
        // Add new files
        CMyToken fileNames = new CMyToken(fileList, "\r");
        String fullName;
        String entryName;
        while (fileNames.HasTokens()) {
            fullName = fileNames.GetNextToken();
            // Empty tokens, such as one left by a trailing "\r", are skipped rather than treated
            // as a file.
            if (fullName.equals("")) {
                continue;
            }
            // Only the last path component becomes the entry name, so "/sdcard/a/report.txt" is
            // stored as "report.txt"; two files with the same name from different folders give a
            // duplicate entry, which ZipOutputStream rejects with an exception, ending in error
            // -508.
            entryName = new File(fullName).getName();
            // Create File input stream.
            InputStream in = null;

            // Process new entry
            try {
                // open current file
                in = new FileInputStream(fullName);
                // entry
                ZipEntry entry = new ZipEntry(entryName);
                // deflate
                entry.setMethod(ZipEntry.DEFLATED);
                // new entry
                zos.putNextEntry(entry);
                // Transfer input bytes to the output file
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, so the loop stops there; 1024-byte chunks keep
                // memory use fixed whatever the file size.
                while ((len = in.read(buf)) > 0) {
                    zos.write(buf, 0, len);
                }
                zos.closeEntry();
                in.close();
            } catch (Exception e) {
                // One failing file aborts the whole call: no partial archive is kept, and the
                // original archive stays as it was.
                error = -508;
                String errMsg = "Error adding file to zip!\r\n" + e.getMessage();
                padrao = "1.1113";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                    }
                }
                try {
                    zos.close();
                } catch (Exception ex1) {
                }
                new File(zipName + ".TMP").delete();
                return;
            }
        }
        // Close the ZIP file
        try {
            // Closing writes the archive's central directory; without it the temp file is not a
            // readable zip, so a failure here discards it.
            zos.close();
        } catch (Exception e) {
            error = -504;
            String errMsg = "Error closing zip file!\r\n" + e.getMessage();
            padrao = "1.1114";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
            new File(zipName + ".TMP").delete();
            return;
        }
        // remove original file
        boolean moved;
        // The original is removed first so the rename has a free target name; the delete result is
        // ignored because on a first call no original exists.
        new File(zipName).delete();
        // rename zip temp file to original file name
        moved = new File(zipName + ".TMP").renameTo(new File(zipName));
        // On this path the original has already been deleted and the new archive stays under its
        // ".TMP" name.
        if (!moved) {
            error = -514;
            String errMsg = "Error renaming zip file!";
            padrao = "1.1115";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
            return;
        }
        // The error state is cleared only after the rename, so success means the archive is in
        // place under its final name.
        CDadosCarregados.clearPrintCommand(getErrorState(ptr));
    }

    /**
     * Unzip file
     */
    void unzipEntry(StateSnapshot ptr) {
        boolean entryFound;
        int error, currIndex;
        int durr;
        ZipInputStream in;
        ZipEntry currEntry;
        BufferedOutputStream bos;
        byte[] buf = new byte[1024];
        String padrao;
        // Four arguments: archive path, 1-based entry index, name to match and destination path.
        CMyToken tk = new CMyToken(getParameter(ptr), argSeparator);
        String zipNameT = tk.GetNextToken();
        String indexT = tk.GetNextToken();
        String fileName = tk.GetNextToken();
        String newName = tk.GetNextToken();

        zipNameT = evaluateString(zipNameT, getVars(ptr));
        // A positive index selects the entry by position; zero or a negative value switches to
        // matching by name.
        durr = CUtil.StringToInt(evaluateText(indexT, getVars(ptr)));
        fileName = evaluateString(fileName, getVars(ptr));
        newName = evaluateString(newName, getVars(ptr));

        String zipName = zipNameT.replace('\\', '/').replace('/', '/');
        newName = newName.replace('\\', '/').replace('/', '/');
        // open zip file for reading
        try {
            in = new ZipInputStream(new FileInputStream(zipName));
        } catch (Exception e) {
            error = -503;
            String errMsg = "Error opening zip file!\r\n" + e.getMessage();
            padrao = "1.1116";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
            return;
        }
        // try to find file
        entryFound = false;
        // Entries are counted from 1, so an index of 3 extracts the third entry in archive order.
        currIndex = 0;
        bos = null;
        try {
            currEntry = in.getNextEntry();
            while (currEntry != null) {
                // increment index
                currIndex++;
                // current entry name
                String entryName = currEntry.getName();
                // match by index, or by name when no index is given
                if (durr > 0) {
                    if (durr == currIndex) {
                        entryFound = true;
                    }
                } else {
                    // Case-insensitive suffix match: "a.txt" matches "docs/A.TXT" but also
                    // "data.txt"; the first matching entry in archive order wins.
                    if (entryName.toUpperCase().endsWith(fileName.toUpperCase())) {
                        entryFound = true;
                    }
                }
                if (entryFound) {
                    // The destination is created only after a match, so a not-found result leaves
                    // no empty output file.
                    bos = new BufferedOutputStream(new FileOutputStream(newName));
                    break;
                }
                // get next
                currEntry = in.getNextEntry();
            }
            // not found?
            if (!entryFound) {
                // Reached when the index is larger than the number of entries or no name matches.
                error = -509;
                String errMsg = "Error unzipping file! File not found!";
                padrao = "1.1117";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
                in.close();
                return;
            }
            // copy content to file
            int len;
            // After getNextEntry positions the stream, read returns only the current entry's bytes
            // and ends at that entry's boundary.
            while ((len = in.read(buf)) > 0) {
                bos.write(buf, 0, len);
            }
            bos.flush();
            bos.close();
            in.close();
            CDadosCarregados.clearPrintCommand(getErrorState(ptr));
        } catch (Exception e) {
            // Covers read errors and failure to create the destination file; both streams are
            // closed before returning.
            error = -507;
            String errMsg = "Error unzipping file!\r\n" + e.getMessage();
            padrao = "1.1118";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e1) {
                }
            }
            try {
                in.close();
            } catch (Exception e1) {
            }
            return;
        }
    }

    /**
     * Get Zip Files
     */
    void listZipEntries(StateSnapshot ptr) {

        ZipInputStream in;
        int error, count;
        ZipEntry currEntry;
        String padrao;
        // Four arguments: archive path, name of the variable for the list, name of the variable
        // for the count, and the separator.
        CMyToken tk = new CMyToken(getParameter(ptr), argSeparator);
        String zipNameT = tk.GetNextToken();
        String fileListVarName = tk.GetNextToken();
        String countVarName = tk.GetNextToken();
        String separator = tk.GetNextToken();

        zipNameT = evaluateString(zipNameT, getVars(ptr));
        // Escape sequences in the separator are converted by CUtil.convertEscapes; an empty result
        // falls back to "\r".
        separator = CUtil.convertEscapes(evaluateString(separator, getVars(ptr)));
        if (separator.equals("")) {
            separator = "\r";
        }

        String zipName = zipNameT.replace('\\', '/').replace('/', '/');
        // open zip file for reading
        try {
            in = new ZipInputStream(new FileInputStream(zipName));
        } catch (Exception e) {
            error = -503;
            String errMsg = "Error opening zip file!\r\n" + e.getMessage();
            padrao = "1.1119";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
            return;
        }
        // collect entry names
        String fileList = "";
        count = 0;
        try {
            // Names appear in archive order and include any folder path stored in the entry.
            for (currEntry = in.getNextEntry(); currEntry != null; currEntry = in.getNextEntry()) {
                count++;
                // The separator goes only between names: entries a, b, c give "a" + sep + "b" +
                // sep + "c" and a count of 3; an empty archive gives "" and 0.
                if (count == 1) {
                    fileList = currEntry.getName();
                } else {
                    fileList += separator + currEntry.getName();
                }
            }
            in.close();
            // finally, set vars
            form.SetTarget(fileListVarName, fileList, true, true, getVars(ptr));
            form.SetTarget(countVarName, CUtil.intToString(count), true, false, getVars(ptr));
            CDadosCarregados.clearPrintCommand(getErrorState(ptr));
        } catch (Exception e) {
            error = -507;
            String errMsg = "Error reading ZIP file!\r\n" + e.getMessage();
            padrao = "1.1725";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
            try {
                in.close();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Retrieve ID from the default language code
     */
    void loadDefaultLanguage(StateSnapshot ptr) {

        // One argument, used as is without evaluation: the name of the variable that receives the
        // language ID.
        CMyToken tk = new CMyToken(getParameter(ptr), argSeparator);
        String vr = tk.GetNextToken();
        DbCursor d = new DbCursor(CDadosCarregados.mainDatabase);
        String ln;

        // Execute query
        boolean query = (d.execute("Select TERVAL From MFTER Where TERPAR='DEF_LANG'"));
        if (!query) {
            int padrao1 = -103;
            String mens2 = "Error reading default language ID!\r\n" + d.lastError;
            String padrao = "1.927";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
            d.close();
            return;
        }

        d.moveFirst();
        if (!d.isEof()) {
            ln = d.getString(0);
        } else {
            // With no DEF_LANG row the result is "0"; passing that to setLanguage would select
            // language 1, because non-positive IDs fall back to 1 there.
            ln = "0";
        }
        form.SetTarget(vr, ln, true, false, getVars(ptr));
        CDadosCarregados.clearPrintCommand(getErrorState(ptr));
        d.close();
    }

    /**
     * Set current language in use
     */
    void setLanguage(StateSnapshot ptr) {

        DbCursor q, ref;
        String whereClause, sql, cod, vr, val;
        CMyToken tk = new CMyToken(getParameter(ptr), argSeparator);
        // One argument: the language ID, evaluated as text.
        String id = tk.GetNextToken();
        // Retrieve language ID
        id = evaluateText(id, getVars(ptr));
        // The ID is parsed and rebuilt from the number before it goes into SQL, so "007" becomes
        // "7"; zero or a negative value becomes "1".
        long languageId = CUtil.StringToLong(id);
        if (languageId <= 0) {
            id = "1"; // default
        } else {
            id = String.valueOf(languageId);
        }
        // Two cursors are needed: q walks the label rows and holds the transaction, while ref runs
        // the updates, because a statement run on q would replace the rows being iterated.
        q = new DbCursor(CDadosCarregados.mainDatabase);
        ref = new DbCursor(CDadosCarregados.mainDatabase);
        // set transaction 
        boolean query = (q.beginTransaction("_ZK_SetLanguage_KZ_"));
        if (!query) {
            int padrao1 = -105;
            String mens2 = "Error initializing transaction!\r\n" + q.lastError;
            String padrao = "1.918";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
            q.close();
            ref.close();
            return;
        }
        // Get list of table prefixes
        CMyToken refL = new CMyToken(CDadosCarregados.tokenList, ";");
        // Finally, do the deed!
        String prefix = "";
        while (true) {
            // Each loop pass runs five label queries; the LBLIDC, LBLPTD, LBLPGR and LBLPLN
            // conditions decide which target table a label row belongs to: forms (MFPAG), controls
            // (MFPGD), table columns (MFPTD), fixed values (MFPGR) and planes (MFPLN).
            whereClause = "Where LBLIDL=" + id + " And LBLIDJ>0 And LBLIDC<=0 And LBLPLN<0";
            sql = "Select LBLVAL, LBLFLD, LBLIDJ From " + prefix + "MFLBL " + whereClause;
            query = (q.execute(sql));
            if (!query) {
                int padrao1 = -415;
                String mens2 = "Error reading database language labels!\r\n" + q.lastError;
                String padrao = "1.919";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
                q.rollbackTransaction("_ZK_SetLanguage_KZ_");
                q.close();
                ref.close();
                return;
            }
            for (q.moveFirst(); !q.isEof(); q.moveNext()) {
                // Retrieve label
                val = q.getString(0).replace("'", "''");
                vr = q.getString(1);
                whereClause = "Where PAGIDJ=" + q.getString(2);
                // LBLFLD names the column to overwrite and LBLIDJ picks the form row by PAGIDJ.
                sql = "Update " + prefix + "MFPAG Set " + vr + "='" + val + "' " + whereClause;
                query = (ref.execute(sql));
                if (!query) {
                    int padrao1 = -103;
                    String mens2 = "Error updating form labels!\r\n" + ref.lastError;
                    String padrao = "1.920";
                    CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
                    // Every failure rolls back the named transaction, so the tables keep the
                    // labels of the previous language.
                    q.rollbackTransaction("_ZK_SetLanguage_KZ_");
                    q.close();
                    ref.close();
                    return;
                }
            }
            whereClause = "Where LBLIDL=" + id + " And LBLIDJ>0 And LBLIDC>0 And LBLPTD<=0 And LBLPGR<=0";
            query = (q.execute("Select LBLVAL, LBLFLD, LBLIDJ, LBLIDC From " + prefix + "MFLBL " + whereClause));
            if (!query) {
                int padrao1 = -415;
                String mens2 = "Error reading database language labels!\r\n" + q.lastError;
                String padrao = "1.921";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
                q.rollbackTransaction("_ZK_SetLanguage_KZ_");
                q.close();
                ref.close();
                return;
            }
            for (q.moveFirst(); !q.isEof(); q.moveNext()) {
                // Retrieve label
                vr = q.getString(0).replace("'", "''");
                val = q.getString(1);
                cod = q.getString(2);
                // Controls are keyed by form ID and control ID together, e.g. "12 And PGDIDC=4"
                // appended after PGDIDJ=.
                cod += " And PGDIDC=" + q.getString(3);
                sql = "Update " + prefix + "MFPGD Set " + val + "='" + vr + "' Where PGDIDJ=" + cod;
                query = (ref.execute(sql));
                if (!query) {
                    int padrao1 = -103;
                    String mens2 = "Error updating control labels!\r\n" + ref.lastError;
                    String padrao = "1.922";
                    CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
                    q.rollbackTransaction("_ZK_SetLanguage_KZ_");
                    q.close();
                    ref.close();
                    return;
                }
            }
            whereClause = "Where LBLIDL=" + id + " And LBLIDJ>0 And LBLIDC>0 And LBLPTD>0 And LBLPGR<=0";
            query = (q.execute("Select LBLVAL, LBLFLD, LBLIDJ, LBLIDC, LBLPTD From " + prefix + "MFLBL " + whereClause));
            if (!query) {
                int padrao1 = -415;
                String mens2 = "Error reading database language labels!\r\n" + q.lastError;
                String padrao = "1.923";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
                q.rollbackTransaction("_ZK_SetLanguage_KZ_");
                q.close();
                ref.close();
                return;
            }
            for (q.moveFirst(); !q.isEof(); q.moveNext()) {
                // Retrieve label
                vr = q.getString(0).replace("'", "''");
                val = q.getString(1);
                // Column labels are keyed by control ID (LBLIDC) and column order (LBLPTD); the
                // form ID is selected but not used in the update.
                cod = q.getString(3);
                cod += " And PTDORD=" + q.getString(4);
                sql = "Update " + prefix + "MFPTD Set " + val + "='" + vr + "' Where PTDIDC=" + cod;
                query = (ref.execute(sql));
                if (!query) {
                    int padrao1 = -103;
                    String mens2 = "Error updating table columns labels!\r\n" + ref.lastError;
                    String padrao = "1.924";
                    CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
                    q.rollbackTransaction("_ZK_SetLanguage_KZ_");
                    q.close();
                    ref.close();
                    return;
                }
            }
            whereClause = "Where LBLIDL=" + id + " And LBLIDJ>0 And LBLIDC>0 And LBLPTD<=0 And LBLPGR>0";
            query = (q.execute("Select LBLVAL, LBLFLD, LBLIDJ, LBLIDC, LBLPGR From " + prefix + "MFLBL " + whereClause));
            if (!query) {
                int padrao1 = -415;
                String mens2 = "Error reading database language labels!\r\n" + q.lastError;
                String padrao = "1.925";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
                q.rollbackTransaction("_ZK_SetLanguage_KZ_");
                q.close();
                ref.close();
                return;
            }
            for (q.moveFirst(); !q.isEof(); q.moveNext()) {
                // Retrieve label
                vr = q.getString(0).replace("'", "''");
                val = q.getString(1);
                cod = q.getString(2);
                // Fixed values need three key parts: form ID, control ID and position.
                cod += " And PGRIDC=" + q.getString(3);
                cod += " And PGRPOS=" + q.getString(4);
                sql = "Update " + prefix + "MFPGR Set " + val + "='" + vr + "' Where PGRIDJ=" + cod;
                query = (ref.execute(sql));
                if (!query) {
                    int padrao1 = -103;
                    String mens2 = "Error updating control fixed values labels!\r\n" + ref.lastError;
                    String padrao = "1.926";
                    CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
                    q.rollbackTransaction("_ZK_SetLanguage_KZ_");
                    q.close();
                    ref.close();
                    return;
                }
            }

            // Plane titles are chosen by LBLPLN>=0, which the first query excluded with LBLPLN<0,
            // so no label row updates both tables.
            whereClause = "Where LBLIDL=" + id + " And LBLIDJ>0 And LBLPLN>=0";
            query = (q.execute("Select LBLVAL, LBLFLD, LBLIDJ, LBLPLN From " + prefix + "MFLBL " + whereClause));
            if (!query) {
                int error = -415;
                String errMsg = "Error reading database language labels!\r\n" + q.lastError;
                String padrao = "1.2108";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
                q.rollbackTransaction("_ZK_SetLanguage_KZ_");
                q.close();
                ref.close();
                return;
            }
            for (q.moveFirst(); !q.isEof(); q.moveNext()) {
                vr = q.getString(0).replace("'", "''");
                val = q.getString(1);
                cod = q.getString(2);
                // Planes are keyed by form ID and plane ID taken from LBLPLN.
                cod += " And PLNIDV=" + q.getString(3);
                // Update title
                sql = "Update " + prefix + "MFPLN Set " + val + "='" + vr + "' Where PLNIDJ=" + cod;
                query = (ref.execute(sql));
                if (!query) {
                    int error = -103;
                    String errMsg = "Error updating planes titles!\r\n" + ref.lastError;
                    String padrao = "1.2109";
                    CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errMsg, padrao, ptr.index);
                    q.rollbackTransaction("_ZK_SetLanguage_KZ_");
                    q.close();
                    ref.close();
                    return;
                }
            }
            // An empty token ends the loop, which happens once every prefix in tokenList has been
            // used.
            prefix = refL.GetNextToken();
            if (prefix.length() == 0) {
                break;
            }
            // Add prefix
            prefix += ".";
        }
        // Finally, update default language value
        query = (CUtil.updateParameter(q, "DEF_LANG", id, false));
        if (!query) {
            int padrao1 = -103;
            String mens2 = "Error updating default language ID!\r\n" + q.lastError;
            String padrao = "1.927";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
            q.rollbackTransaction("_ZK_SetLanguage_KZ_");
            q.close();
            ref.close();
            return;
        }
        // Ending the named transaction and then committing the database are separate steps; both
        // must succeed for the labels to persist.
        query = (q.commitTransaction("_ZK_SetLanguage_KZ_"));
        if (!query) {
            int padrao1 = -106;
            String mens2 = "Error commiting transaction!\r\n" + q.lastError;
            String padrao = "1.928";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
            q.close();
            ref.close();
            return;
        }
        query = (q.commit());
        if (!query) {
            int padrao1 = -106;
            String mens2 = "Error commiting transaction!\r\n" + q.lastError;
            String padrao = "1.929";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
            q.close();
            ref.close();
            return;
        }
        // An exclusive transaction is started again after the commit; if that fails, the new
        // labels are already committed but the error is still reported.
        query = (q.beginExclusiveTransaction());
        if (!query) {
            int padrao1 = -105;
            String mens2 = "Error initializing exclusive transaction on project database!\r\n" + q.lastError;
            String padrao = "1.930";
            CDadosCarregados.setPrintCommand(getErrorState(ptr), padrao1, mens2, padrao, ptr.index);
            q.close();
            ref.close();
            return;
        }
        // screenTitle is set to the new language ID only after every database step has succeeded.
        CDadosCarregados.screenTitle = id;
        CDadosCarregados.clearPrintCommand(getErrorState(ptr));
        q.close();
        ref.close();
    }

    /**
     * Run utility command
     */
    void runUtilityAction(StateSnapshot ptr) {

        String ln = getParameter(ptr);
        ln = evaluateText(ln, getVars(ptr));
        // IDs 1 to 5 start the matching CUtil request; any other value does nothing, and this
        // action never sets or clears the error state.
        int c = CUtil.StringToInt(ln); // get command ID
        if (c == 1) {
            CUtil.requestGpsCoordinates(form);
        } else if (c == 2) {
            CUtil.requestCellCoordinates(form);
        } else if (c == 3) {
            CUtil.refreshWifiState(form);
        } else if (c == 4) {
            CUtil.startSyncPolling(form);
        } else if (c == 5) {
            CUtil.changeRingerMode(form);
        }
    }

    /**
     * Change network state
     */
    void setNetworkState(StateSnapshot ptr) {

        // Two arguments: network type and requested state.
        CMyToken tk = new CMyToken(getParameter(ptr), argSeparator);
        int type, state;
        Object obj;
        Method method;
        String netyp = tk.GetNextToken();
        String state1 = tk.GetNextToken();
        // Get data
        type = CUtil.StringToInt(evaluateText(netyp, getVars(ptr)));
        state = CUtil.StringToInt(evaluateText(state1, getVars(ptr)));
        int error;
        if (type == 1) {
            TelephonyManager tm = (TelephonyManager) form.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                error = -1;
                String errmsg = "Error retrieving Telephony service!";
                String padrao = "1.1063";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                return;
            }
            // Change mobile data state using reflection on the internal telephony interface
            try {
                // getITelephony is a declared, non-public TelephonyManager method reached through
                // reflection; any lookup, access or invocation failure lands in the catch below as
                // error -1.
                method = Class.forName(tm.getClass().getName()).getDeclaredMethod("getITelephony");
                method.setAccessible(true); // make it accessible to modify current value
                obj = method.invoke(tm);
                if (state == 1) {
                    method = Class.forName(obj.getClass().getName()).getDeclaredMethod("enableDataConnectivity");
                } else {
                    method = Class.forName(obj.getClass().getName()).getDeclaredMethod("disableDataConnectivity");
                }
                method.setAccessible(true); // make it accessible to modify current value
                method.invoke(obj);
            } catch (Exception e) {
                error = -1;
                String errmsg = "Error changing MobileData state!";
                String padrao = "1.1064";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                return;
            }
        } else if (type == 2) {
            // Enable or disable Bluetooth
            BluetoothAdapter ba = CDadosCarregados.bluetoothAdapter;
            if (ba == null) {
                error = -1;
                String errmsg = "Error retrieving Bluetooth Adapter instance!";
                String padrao = "1.1065";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                return;
            }
            if (state == 1) {
                // enable and disable return false when the request cannot start; true means the
                // change has started, which can finish later.
                if (!ba.enable()) {
                    error = -1;
                    String errmsg = "Error enabling Bluetooth!";
                    String padrao = "1.1066";
                    CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                    return;
                }
            } else {
                if (!ba.disable()) {
                    error = -1;
                    String errmsg = "Error disabling Bluetooth!";
                    String padrao = "1.1067";
                    CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                    return;
                }
            }
        } else {
            // The Wifi service is taken from the application context rather than the form.
            WifiManager wfm = (WifiManager) form.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wfm == null) {
                error = -1;
                String errmsg = "Error retrieving Wifi service!";
                String padrao = "1.1068";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                return;
            }
            // setWifiEnabled returns false when the request is refused, e.g. 1 turns Wifi on, any
            // other state value turns it off.
            if (!wfm.setWifiEnabled(state == 1)) { // request change
                error = -1;
                String errmsg = "Error changing Wifi state!";
                String padrao = "1.1726";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                return;
            }
        }
        CDadosCarregados.clearPrintCommand(getErrorState(ptr));
    }

    /**
     * Get network state
     */
    void getNetworkState(StateSnapshot ptr) {

        // Two arguments: network type, evaluated, and the target variable name, used as is.
        CMyToken tk = new CMyToken(getParameter(ptr), argSeparator);
        String vr;
        int type;
        String netyp = tk.GetNextToken();
        vr = tk.GetNextToken();
        // Get data
        type = CUtil.StringToInt(evaluateText(netyp, getVars(ptr)));
        int error;
        String ln;
        // Same type mapping as setNetworkState; the result is "1" when on or connected and "2"
        // otherwise.
        if (type == 1) {
            TelephonyManager tm = (TelephonyManager) form.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                error = -1;
                String errmsg = "Error retrieving Telephony service!";
                String padrao = "1.1069";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                return;
            }
            // Only DATA_CONNECTED counts as on; connecting, suspended or disconnected data all
            // give "2".
            if (tm.getDataState() == TelephonyManager.DATA_CONNECTED) {
                ln = "1";
            } else {
                ln = "2";
            }
        } else if (type == 2) {
            BluetoothAdapter ba = CDadosCarregados.bluetoothAdapter;
            if (ba == null) {
                error = -1;
                String errmsg = "Error retrieving Bluetooth Adapter instance!";
                String padrao = "1.1070";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                return;
            }
            if (ba.isEnabled()) {
                ln = "1";
            } else {
                ln = "2";
            }
        } else {
            WifiManager wfm = (WifiManager) form.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wfm == null) {
                error = -1;
                String errmsg = "Error retrieving Wifi service!";
                String padrao = "1.1071";
                CDadosCarregados.setPrintCommand(getErrorState(ptr), error, errmsg, padrao, ptr.index);
                return;
            }
            if (wfm.isWifiEnabled()) {
                ln = "1";
            } else {
                ln = "2";
            }
        }
        // The variable is written only when the service lookup succeeded; each early return leaves
        // it unchanged.
        form.SetTarget(vr, ln, true, false, getVars(ptr));
        CDadosCarregados.clearPrintCommand(getErrorState(ptr));
    }

    /**
     * Releases resources held by the server settings
     */
    void releaseResources(int index) {
        // Releases the shared serverSettings held in CDadosCarregados, so the release affects
        // every user of that static object.
        CDadosCarregados.serverSettings.release();
    }
}
