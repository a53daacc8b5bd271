/*
 * Runs two data-transfer commands for a form script: importing records from a delimited or
 * fixed-width text file into a database table, and writing the rows of a query to a text file; a
 * static helper also copies the entries of an existing zip archive into another zip stream. Each
 * command reads its arguments from the snapshot's label in a fixed order, splitting parameters on
 * STX, list entries on EOT and entry attributes on ENQ, and evaluates most of them with the form's
 * expression calculator and the snapshot's temporary variables. Outcomes go back through the
 * snapshot's error state: setPrintCommand with a code, message and reference on failure,
 * clearPrintCommand on success, while recordCount in the variables reports how many rows were
 * handled. Each command opens its own OdbcConnection, and every return after its configuration has
 * loaded disconnects it.
 */
package com.milerel.kclientlibv40;
import android.os.Handler;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Commands run against the form given at construction, which supplies the expression evaluators
 * and the sub-project prefix; each command method takes a snapshot of the command being run.
 */
public class CommandProcessor
{
	/**
	 * Three nesting levels of an argument string: STX separates a command's parameters, EOT
	 * separates the entries of a column list, and ENQ separates the attributes within one entry.
	 */
	static final String argSeparator = CDadosCarregados.STX;
	static final String itemSeparator = CDadosCarregados.EOT;
	static final String fieldSeparator = CDadosCarregados.ENQ;

	CMyFormDlg form;
	Handler handler;
	ExpressionEvaluator helper;
	boolean pending = false;

	/**
	 * The helper evaluator is bound to this form, so every evaluate method resolves against its
	 * state.
	 */
	public CommandProcessor(Handler handler, CMyFormDlg form)
	{
		this.handler = handler;
		this.form = form;
		pending = false;
		helper = new ExpressionEvaluator(form);
	}

	/**
	 * The command's whole argument string comes from the snapshot's label; each command splits it
	 * on argSeparator and reads its parameters positionally, so their order must match the
	 * caller's.
	 */
	String getParameter(StateSnapshot snapshot) { return CMyFormDlg.getLabel(snapshot); }

	TempVars getVars(StateSnapshot snapshot) { return CMyFormDlg.getVars(snapshot); }

	String getSubProjectPrefix(StateSnapshot snapshot) { return form.getSubProjectPrefix(snapshot); }

	TextOptions getErrorState(StateSnapshot snapshot) { return CMyFormDlg.getErrorState(snapshot); }

	String evaluateString(String expression, TempVars vars) { return form.CalculaExpressaoStr(expression, vars); }

	/**
	 * Despite its name this goes through the numeric evaluator; callers turn its string result
	 * into a number with StringToInt or StringToLong and treat flags as set only when the result
	 * is exactly 1.
	 */
	String evaluateText(String expression, TempVars vars) { return form.CalculaExpressaoNum(expression, vars); }

	/**
	 * Parameters, in order: file name, TBL(table), left and right record markers, field separator,
	 * decimal character, print-error flag, trim flag, source column list, extra column list,
	 * replace flag and delete-after-import flag. Each record read from the file becomes one INSERT
	 * statement.
	 */
	void importFileToTable(StateSnapshot snapshot)
	{
		CMyToken tkParams = new CMyToken(getParameter(snapshot), argSeparator);

		String fileName = CUtil.toForwardSlashes(evaluateString(tkParams.GetNextToken(), getVars(snapshot)));

		String tablePart = tkParams.GetNextToken();
		String tableName = CUtil.extractEnclosed("TBL(",tablePart,")");

		// An empty result switches off the matching step: no left marker means no start search, no
		// right marker means fixed-width records, and no field separator means columns are cut by
		// length.
		String leftTxt = CUtil.unescapeControlChars(evaluateString(tkParams.GetNextToken(), getVars(snapshot)));
		String rightTxt = CUtil.unescapeControlChars(evaluateString(tkParams.GetNextToken(), getVars(snapshot)));
		String fldSep = CUtil.unescapeControlChars(evaluateString(tkParams.GetNextToken(), getVars(snapshot)));
		String decimalChar = CUtil.unescapeControlChars(evaluateString(tkParams.GetNextToken(), getVars(snapshot)));

		boolean printError = CUtil.StringToInt(evaluateText(tkParams.GetNextToken(), getVars(snapshot))) == 1;
		boolean trim = CUtil.StringToInt(evaluateText(tkParams.GetNextToken(), getVars(snapshot))) == 1;

		String srcColumns = tkParams.GetNextToken();

		String destColumns = tkParams.GetNextToken();

		boolean isReplace = CUtil.StringToInt(evaluateText(tkParams.GetNextToken(), getVars(snapshot))) == 1;

		boolean isDelete = CUtil.StringToInt(evaluateText(tkParams.GetNextToken(), getVars(snapshot))) == 1;

		int lLen = leftTxt.length();
		int rLen = rightTxt.length();

		int readChars = 0;

		// fixed-width records: add up the lengths of all source columns
		if( rightTxt.equals("") )
		{
			// Only the third attribute of each entry, the length, matters here; lengths 5 and 8
			// give readChars 13, the exact number of characters consumed for each fixed-width
			// record.
			CMyToken tk = new CMyToken(srcColumns,itemSeparator);
			while( tk.HasTokens() == true )
			{
				String col = tk.GetNextToken();
				CMyToken tk2 = new CMyToken(col,fieldSeparator);
				tk2.GetNextToken();
				tk2.GetNextToken();
				String columnName = tk2.GetNextToken();
				int columnLen = CUtil.StringToInt(columnName);
				readChars += columnLen;
			}
		}

		// begin transaction on local databases
		OdbcConnection odbcConn = new OdbcConnection();
		int errCode = 0;
		String errMsg = "";
		String errRef = "";

		if( odbcConn.loadOdbcConfig(getSubProjectPrefix(snapshot), "", tableName, true) == false )
		{
			CDadosCarregados.setPrintCommand(getErrorState(snapshot),odbcConn.errorCode,"Error reading ODBC configuration from " +
				"the database!\r\n" + odbcConn.errorMessage, "1.856", snapshot.index);
			return;
		}

		// Only local databases are wrapped in a transaction here; remote connections get no
		// transaction calls from this method.
		if( odbcConn.isLocal == true )
		{
			if( odbcConn.beginTransaction("K_INTERNAL_FileImportToTable") == false )
			{
				CDadosCarregados.setPrintCommand(getErrorState(snapshot), -105, "Error beggining transaction!\r\n" +
					odbcConn.errorMessage, "1.861", snapshot.index);

				odbcConn.disconnect();
				return;
			}
		}

		// open the file
		TextFileReader textFileReader = new TextFileReader(10000);
		if( textFileReader.openDetectBom(fileName) == true )
		{
			new CharHolder((char)0);
			CharHolder ch1 = new CharHolder((char)0);

			boolean hasBom = textFileReader.hasBom;

			String sql;
			// Local non-SQLite targets get the extra M_SYN column, whose value is the literal 'N'
			// added to every row; useAutoQuery puts double quotes around table and column names;
			// Or Replace appears only when the replace flag is set on a local connection, so
			// remote targets always get a plain Insert.
			if( odbcConn.isLocal == true && odbcConn.connectionType != CDadosCarregados.DbDriver.SQLITE )
			{
				if( odbcConn.useAutoQuery == true )
				{
					if( isReplace == true )
					{
						sql = "Insert Or Replace Into " + odbcConn.tablePrefix + "\"" + tableName + "\"(M_SYN,";
					}
					else
					{
						sql = "Insert Into " + odbcConn.tablePrefix + "\"" + tableName + "\"(M_SYN,";
					}
				}
				else
				{
					if( isReplace == true )
					{
						sql = "Insert Or Replace Into " + odbcConn.tablePrefix + tableName + "(M_SYN,";
					}
					else
					{
						sql = "Insert Into " + odbcConn.tablePrefix + tableName + "(M_SYN,";
					}
				}
			}
			else
			{
				if( odbcConn.useAutoQuery == true )
				{
					if( odbcConn.isLocal == true && isReplace == true )
					{
						sql = "Insert Or Replace Into " + odbcConn.tablePrefix + "\"" + tableName + "\"(";
					}
					else
					{
						sql = "Insert Into " + odbcConn.tablePrefix + "\"" + tableName + "\"(";
					}
				}
				else
				{
					if( odbcConn.isLocal == true && isReplace == true )
					{
						sql = "Insert Or Replace Into " + odbcConn.tablePrefix + tableName + "(";
					}
					else
					{
						sql = "Insert Into " + odbcConn.tablePrefix + tableName + "(";
					}
				}
			}

			// Arrays are sized to the separator count plus one, the most entries the list can
			// hold; an empty entry ends the list early, so srcColCount can be smaller than the
			// array length.
			int countCols = CUtil.countOccurrences(srcColumns,itemSeparator);
			String[] colNames = new String[countCols+1];
			int[] colTypes = new int[countCols+1];
			int[] colLengths = new int[countCols+1];
			boolean[] usesDecimalChar = new boolean[countCols+1];
			int[] decimals = new int[countCols+1];
			int[] quotes = new int[countCols+1];
			String[] dateTimeFmts = new String[countCols+1];

			// prepare the insert.
			int i = 0;
			CMyToken tk = new CMyToken(srcColumns, itemSeparator);
			while( tk.HasTokens() == true )
			{
				String col = tk.GetNextToken();
				if( col.equals("") )
				{
					break;
				}

				// Source entry attributes, in order: COL(name), type, length, decimal-character
				// flag, implied decimals, quote mode (parsed literally, not evaluated) and
				// date/time format.
				CMyToken tk2 = new CMyToken(col,fieldSeparator);
				colNames[i] = CUtil.extractEnclosed("COL(",tk2.GetNextToken(),")");
				colTypes[i] = CUtil.StringToInt(evaluateText(tk2.GetNextToken(), getVars(snapshot)));
				colLengths[i] = CUtil.StringToInt(evaluateText(tk2.GetNextToken(), getVars(snapshot)));
				usesDecimalChar[i] = CUtil.StringToInt(evaluateText(tk2.GetNextToken(), getVars(snapshot))) == 1;
				decimals[i] = CUtil.StringToInt(evaluateText(tk2.GetNextToken(), getVars(snapshot)));
				quotes[i] = CUtil.StringToInt(tk2.GetNextToken());
				dateTimeFmts[i] = evaluateString(tk2.GetNextToken(), getVars(snapshot));

				// A column with an empty name still takes its slot in the record, so the fields
				// after it line up, but it adds nothing to the statement.
				if( colNames[i].equals("") == false )
				{
					if( odbcConn.useAutoQuery == true )
					{
						sql += "\"" + colNames[i] + "\",";
					}
					else
					{
						sql += colNames[i] + ",";
					}
				}

				i++;
			}
			int srcColCount = i;

			// insert any other columns
			int countCols2 = CUtil.countOccurrences(destColumns,itemSeparator);
			String[] colNames2 = new String[countCols2+1];
			String[] colValues2 = new String[countCols2+1];
			int[] colQuotes = new int[countCols2+1];

			// prepare the insert.
			i = 0;
			tk = new CMyToken(destColumns, itemSeparator);
			while( tk.HasTokens() == true )
			{
				String col = tk.GetNextToken();
				if( col.equals("") )
				{
					break;
				}

				// Extra entry attributes are COL(name), a value expression and a quote mode; the
				// expression is kept unevaluated here and computed again for every record.
				CMyToken tk2 = new CMyToken(col,fieldSeparator);
				colNames2[i] = CUtil.extractEnclosed("COL(",tk2.GetNextToken(),")");
				colValues2[i] = tk2.GetNextToken();
				colQuotes[i] = CUtil.StringToInt(tk2.GetNextToken());

				if( odbcConn.useAutoQuery == true )
				{
					sql += "\"" + colNames2[i] + "\",";
				}
				else
				{
					sql += colNames2[i] + ",";
				}

				i++;
			}
			int destColCount = i;

			// Drops the trailing comma left by the last column name, or by M_SYN when nothing else
			// was appended.
			sql = CUtil.left(sql, sql.length() - 1);

			// buffer is reassigned from ensureCapacity at every write because that call may hand
			// back a different array; bufferLen travels with it as a holder.
			IntHolder bufferLen = new IntHolder(1024-1);
			char[] buffer = new char[bufferLen.value+1];

			getVars(snapshot).recordCount.value = 0;

			int commitCounter = 0;

			// One pass per record; the loop ends when the left marker is not found, when the
			// right-marker search runs out of input with nothing read, or when a fixed-width
			// record comes up short.
			while(true)
			{
				if( odbcConn.isLocal == true )
				{
					// The counter passes 10000 on the pass after the 10000th record, so each
					// commit saves exactly that batch. If a commit fails, only the current batch
					// is rolled back, because earlier batches are already committed.
					if( ++commitCounter > 10000 )
					{
						commitCounter = 0;

						if( odbcConn.commitTransaction("K_INTERNAL_FileImportToTable") == false )
						{
							CDadosCarregados.setPrintCommand(getErrorState(snapshot), -106, "Error commiting " +
								"transaction!\r\n" + odbcConn.errorMessage, "1.865", snapshot.index);
							textFileReader.close2();
							odbcConn.rollbackTransaction("K_INTERNAL_FileImportToTable");
							odbcConn.disconnect();
							return;
						}

						if( odbcConn.beginTransaction("K_INTERNAL_FileImportToTable") == false )
						{
							CDadosCarregados.setPrintCommand(getErrorState(snapshot), -105, "Error beggining transaction!\r\n" +
								odbcConn.errorMessage, "1.861", snapshot.index);
							textFileReader.close2();
							odbcConn.disconnect();
							return;
						}
					}
				}

				int bufferPtr = 0;

				//search for the left (start) text
				if( lLen > 0 )
				{
					// Everything read up to and including the left marker is thrown away by
					// resetting bufferPtr; with "<" on "xx<abc>", reading resumes at "a".
					boolean foundL = false;
					while( textFileReader.readChar(ch1) == true )
					{
						buffer = CUtil.ensureCapacity(buffer,bufferLen,bufferPtr+1);
						buffer[bufferPtr++] = ch1.value;

						if( bufferPtr >= lLen )
						{
							if( CUtil.regionEquals(buffer, bufferPtr-lLen, bufferPtr, leftTxt, 0, lLen) == true )
							{
								foundL = true;
								bufferPtr = 0;
								break;
							}
						}
					}

					if( foundL == false )
					{
						break;
					}
				}

				//search for the right (end) text
				if( rLen > 0 )
				{
					// The last rLen characters are compared after each read, and a match is cut
					// off the record, so "abc>" with ">" yields "abc". Text left at end of input
					// without the marker is still imported as a final record unless nothing was
					// read or the reader reports it is closed.
					boolean foundR = false;
					while( textFileReader.readChar(ch1) == true )
					{
						buffer = CUtil.ensureCapacity(buffer,bufferLen,bufferPtr+1);
						buffer[bufferPtr++] = ch1.value;

						if( bufferPtr >= rLen )
						{
							if( CUtil.regionEquals(buffer, bufferPtr-rLen, bufferPtr, rightTxt, 0, rLen) == true )
							{
								bufferPtr -= rLen;
								foundR = true;
								break;
							}
						}
					}

					if( foundR == false && ( textFileReader.isOpen() == false || bufferPtr == 0 ) )
					{
						break;
					}
				}
				else
				{
					// fixed-width record: read the total length of the columns
					boolean foundR = true;
					// A trailing record shorter than readChars is dropped and ends the import.
					for( i = 0; i < readChars; i++ )
					{
						if( textFileReader.readChar(ch1) == false )
						{
							foundR = false;
							break;
						}

						buffer = CUtil.ensureCapacity(buffer,bufferLen,bufferPtr+1);
						buffer[bufferPtr++] = ch1.value;
					}

					if( foundR == false )
					{
						break;
					}
				}

				// extract the data

				String data;

				// a local table takes the file's unquoted columns as values bound to their ?s
				java.util.ArrayList<String> args = new java.util.ArrayList<String>();
				// local non-SQLite tables get the M_SYN flag first
				StringBuilder valuesStm = new StringBuilder();
				if( odbcConn.isLocal == true && odbcConn.connectionType != CDadosCarregados.DbDriver.SQLITE )
				{
					valuesStm.append("Values('N',");
				}
				else
				{
					valuesStm.append("Values(");
				}


				// insert the columns
				buffer[bufferPtr] = 0;
				// recordLen marks the end of the record, and bufferPtr is reused from here on as
				// the read position for splitting it into fields.
				int recordLen = bufferPtr;
				bufferPtr = 0;
				for( i = 0; i < srcColCount; i++ )
				{
					// Each field runs up to the next separator; "a;b" split by ";" into three
					// columns gives "a", "b" and an empty third value.
					if( fldSep.equals("") == false )
					{
						int oldBufferPtr = bufferPtr;
						if( bufferPtr >= 0 )
						{
							bufferPtr = CUtil.indexOfInChars(buffer, bufferPtr, recordLen, fldSep, 0);
						}
						if( bufferPtr == -1 )
						{
							if( oldBufferPtr >= 0 && oldBufferPtr < recordLen )
							{
								data = new String(buffer, oldBufferPtr, recordLen-oldBufferPtr);
							}
							else
							{
								data = "";
							}

                            // A value of -1 marks the record as used up: later columns skip the
                            // search and, since their start is negative, all get empty strings.
                            bufferPtr = -1;
                        }
						else
						{
							if( oldBufferPtr >= 0 && oldBufferPtr < bufferPtr )
							{
								data = new String(buffer, oldBufferPtr, bufferPtr-oldBufferPtr);
							}
							else
							{
								data = "";
							}

                            bufferPtr += fldSep.length();
                        }
					}
					else
					{
						int oldBufferPtr = bufferPtr;

						// Each column takes its length or whatever remains, whichever is smaller;
						// a 10-character record with lengths 4 and 8 gives 4 characters and then
						// 6.
						int len = recordLen - bufferPtr;
						if( colLengths[i] <= len )
						{
							len = colLengths[i];
						}

						data = new String(buffer, oldBufferPtr, len);

                        bufferPtr += len;
                    }
					if( colNames[i].equals("") == false )
					{
						// Type 1 is trimmed if requested and cut to its length; types 3, 4 and 5
						// go through parseDate, parseTime and parseDateTime when a format is given
						// and are then cut; any other type passes the field through unchanged.
						if( colTypes[i] == 1 )
						{
							if( trim == true )
							{
								data = CUtil.trimBoth(data);
							}
							if( colLengths[i] >= 0 )
							{
								data = CUtil.left(data,colLengths[i]);
							}
						}
						else if( colTypes[i] == 2 )
						{
							// An empty number becomes "0". Otherwise either the decimal character
							// is replaced by a point, or implied decimals insert one: "12345" with
							// 2 decimals becomes "123.45".
							if( data.equals("") == true )
							{
								data = "0";
							}
							else
							{
								if( usesDecimalChar[i] == true )
								{
									data = data.replace(decimalChar, ".");
								}
								else
								{
									if( decimals[i] > 0 )
									{
										data = CUtil.left(data,data.length()-decimals[i]) + "."	+ CUtil.right(data,decimals[i]);
									}
								}
							}
						}
						else if( colTypes[i] == 3 )
						{
							if( dateTimeFmts[i].equals("") == false )
							{
								data = CUtil.parseDate(data, dateTimeFmts[i]);
							}
							if( colLengths[i] >= 0 )
							{
								data = CUtil.left(data,colLengths[i]);
							}
						}
						else if( colTypes[i] == 4 )
						{
							if( dateTimeFmts[i].equals("") == false )
							{
								data = CUtil.parseTime(data, dateTimeFmts[i]);
							}
							if( colLengths[i] >= 0 )
							{
								data = CUtil.left(data,colLengths[i]);
							}
						}
						else if( colTypes[i] == 5 )
						{
							if( dateTimeFmts[i].equals("") == false )
							{
								data = CUtil.parseDateTime(data, dateTimeFmts[i]);
							}
							if( colLengths[i] >= 0 )
							{
								data = CUtil.left(data,colLengths[i]);
							}
						}

						// Quote modes 2 and 3 are unquoted. On a local connection the value is
						// kept in args in column order and a ? goes into the statement instead;
						// args gets the value before quote doubling, so the bound text is not
						// altered. Other modes wrap the value in single quotes with each quote
						// doubled, e.g. O'Neil becomes 'O''Neil'.
						if( ( quotes[i] == 2 || quotes[i] == 3 ) && odbcConn.isLocal == true )
						{
							args.add(data);
							data = "?";
						}

						data = data.replace("'","''");

						if( quotes[i] == 2 || quotes[i] == 3 )
						{
							valuesStm.append(data).append(",");
						}
						else
						{
							valuesStm.append("'").append(data).append("',");
						}
					}
				}

				// insert the other columns
				for( i = 0; i < destColCount; i++ )
				{
					// The value expression is evaluated once per record and inlined, never bound
					// to a placeholder; modes 2 and 3 leave the result unquoted.
					data = evaluateString(colValues2[i], getVars(snapshot));
					if( colNames2[i].equals("") == false )
					{
						data = data.replace("'","''");

						if( colQuotes[i] == 2 || colQuotes[i] == 3 )
						{
							valuesStm.append(data).append(",");
						}
						else
						{
							valuesStm.append("'").append(data).append("',");
						}
					}
				}

				// Removes the comma left after the last value.
				valuesStm.deleteCharAt(valuesStm.length()-1);

				String sqlFull = sql + ") " + valuesStm + ")";

				// With printError set, the first failed insert stops the import and the rows
				// already inserted in the open local transaction are committed, not rolled back.
				// Otherwise each failure appends its message and SQL to errMsg and the loop goes
				// on; the collected messages are reported at the end with code -103.
				if( odbcConn.executeQuery(sqlFull, args) == false )
				{
					if( printError == true )
					{
						CDadosCarregados.setPrintCommand(getErrorState(snapshot),odbcConn.errorCode,"Error inserting record into " +
							"database!\r\n" + odbcConn.errorMessage + "\r\n" + sqlFull, "1.863", snapshot.index);
						textFileReader.close2();
						if( odbcConn.isLocal == true )
						{
							odbcConn.commitTransaction("K_INTERNAL_FileImportToTable");
						}
						odbcConn.disconnect();
						return;
					}
					else
					{
						errCode = -103;
						errMsg += "Error inserting record into database!\r\n" + odbcConn.errorMessage + "\r\n" + sqlFull + "\r\n\r\n";
						errRef = "1.866";
					}
				}

				// Counts every processed record, including those whose insert failed.
				getVars(snapshot).recordCount.value++;
			}

			textFileReader.close2();

			if( odbcConn.isLocal == true )
			{
				if( odbcConn.commitTransaction("K_INTERNAL_FileImportToTable") == false )
				{
					CDadosCarregados.setPrintCommand(getErrorState(snapshot), -106, "Error commiting transaction!\r\n" + odbcConn.errorMessage, "1.865", snapshot.index);
					odbcConn.disconnect();
					return;
				}
			}

			odbcConn.disconnect();

			// Requested deletion of the source file happens only when every insert succeeded.
			if( errCode != 0 )
			{
				CDadosCarregados.setPrintCommand(getErrorState(snapshot),errCode,errMsg, errRef, snapshot.index);
				return;
			}
			else
			{
				//delete the file if needed
				if( isDelete == true )
				{
					File file = new File(fileName);
					boolean delete = file.delete();
					if( delete == false )
					{
						CDadosCarregados.setPrintCommand(getErrorState(snapshot),-513,"Error deleting source file!", "1.1486", snapshot.index);
						return;
					}
				}

				CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
				return;
			}
		}
		else
		{
			// The transaction begun earlier on a local connection is rolled back, since nothing
			// was inserted.
			CDadosCarregados.setPrintCommand(getErrorState(snapshot), -503, "Error opening file!", "1.862", snapshot.index);

			if( odbcConn.isLocal == true )
			{
				odbcConn.rollbackTransaction("K_INTERNAL_FileImportToTable");
			}

			odbcConn.disconnect();
			return;
		}
	}

	/**
	 * Parameters, in order: file name, encoding mode, SELECT query, DBPRF(database prefix), left
	 * tag, right tag, field separator, decimal separator, column list, overwrite flag and
	 * PRJ(project prefix). Each result row becomes lTag, the column values joined by fldSep when
	 * one is given, then rTag; no line break is added beyond what the tags contain.
	 */
	void exportTableToFile(StateSnapshot snapshot)
	{
		CMyToken tkParams = new CMyToken(getParameter(snapshot), argSeparator);

		String fileName = CUtil.toForwardSlashes(evaluateString(tkParams.GetNextToken(), getVars(snapshot)));

		int utf = CUtil.StringToInt(evaluateText(tkParams.GetNextToken(), getVars(snapshot)));

		String selectQuery = evaluateString(tkParams.GetNextToken(), getVars(snapshot));

		String databasePrefix = CUtil.extractEnclosed("DBPRF(",tkParams.GetNextToken(),")");

		String lTag = CUtil.unescapeControlChars( evaluateString(tkParams.GetNextToken(), getVars(snapshot)) );

		String rTag = CUtil.unescapeControlChars( evaluateString(tkParams.GetNextToken(), getVars(snapshot)) );

		String fldSep = CUtil.unescapeControlChars( evaluateString(tkParams.GetNextToken(), getVars(snapshot)) );

		String decimalSep = CUtil.unescapeControlChars( evaluateString(tkParams.GetNextToken(), getVars(snapshot)) );

		String cmdFields = tkParams.GetNextToken();

		boolean overwrite = CUtil.StringToLong(evaluateText(tkParams.GetNextToken(), getVars(snapshot))) == 1;

		String projectPrefix = CUtil.extractEnclosed("PRJ(",tkParams.GetNextToken(),")");
		String prefix;
		// A PRJ prefix equal to tempPath means no prefix, any other gets a trailing point, and an
		// empty one falls back to the current sub-project prefix.
		if( projectPrefix.equals("") == false )
		{
			if( projectPrefix.equals(CDadosCarregados.tempPath) == true )
			{
				prefix = "";
			}
			else
			{
				prefix = projectPrefix + ".";
			}
		}
		else
		{
			prefix = getSubProjectPrefix(snapshot);
		}

		int rTagLen = rTag.length();
		int fldSepLen = fldSep.length();

		// Any mode other than 1 or 3 becomes 2. Mode 1 writes UTF-16 through writeChars after
		// swapStringBytes, mode 3 writes the bytes from toUtf8Bytes, and mode 2 uses writeBytes,
		// which keeps only the low byte of each char.
		if( utf != 1 && utf != 3 )
		{
			utf = 2;
		}

		// connect to the database
		OdbcConnection odbcConn = new OdbcConnection();
		if( odbcConn.loadOdbcConfig(prefix, databasePrefix, "", true) == false )
		{
			CDadosCarregados.setPrintCommand(getErrorState(snapshot),odbcConn.errorCode,odbcConn.errorMessage,"1.868", snapshot.index);
			return;
		}

		// execute query
		if( odbcConn.executeQuery(selectQuery) == false )
		{
			CDadosCarregados.setPrintCommand(getErrorState(snapshot),odbcConn.errorCode,"Error executing query!\r\n" + odbcConn.errorMessage + "\r\n" + selectQuery,"1.874", snapshot.index);
			odbcConn.disconnect();
			return;
		}


		boolean exists = CUtil.fileExists(fileName);
		// Overwriting deletes the old file first; exists is then cleared so the new file is
		// treated as fresh and gets the marker in mode 1.
		if( exists == true && overwrite == true )
		{
			File file = new File(fileName);
			boolean delete = file.delete();
			if( delete == false )
			{
				CDadosCarregados.setPrintCommand(getErrorState(snapshot),-513,"Error deleting old file!","1.1485", snapshot.index);
				odbcConn.disconnect();
				return;
			}
			else
			{
				exists = false;
			}
		}

		java.io.RandomAccessFile raf;
		try
		{
			// Mode "rws" creates the file if it is missing and writes each change, content and
			// metadata, synchronously to storage.
			raf = new RandomAccessFile(fileName,"rws");
		}
		catch (Exception e)
		{
			CDadosCarregados.setPrintCommand(getErrorState(snapshot),-503,"Error opening file!\r\n" + e.getMessage(),"1.875", snapshot.index);
			odbcConn.disconnect();
			return;
		}


		// The marker is written only for mode 1 and only into a new file, so appending never
		// repeats it.
		if( utf == 1 && exists == false)
		{
			try
			{
				raf.writeChar( CUtil.swapBytes(0xFEFF) );
			}
			catch (Exception e)
			{
				try
				{
					raf.close();
				}
				catch (Exception e1)
				{
					//
				}
				CDadosCarregados.setPrintCommand(getErrorState(snapshot), -508, "Error writing unicode marker in file!\r\n" + e.getMessage(),"1.876", snapshot.index);
				odbcConn.disconnect();
				return;
			}
		}

		try
		{
			// An existing non-empty file kept without overwrite is appended to; otherwise writing
			// continues from the current position, just after any marker written above.
			if( exists == false || overwrite == true || raf.length() <= 0 )
			{
				// nothing
			}
			else
			{
				raf.seek(raf.length());
			}
		}
		catch (Exception e)
		{
			try
			{
				raf.close();
			}
			catch (Exception e1)
			{
				//
			}
			CDadosCarregados.setPrintCommand(getErrorState(snapshot), -508, "Error positioning at the end of the file!\r\n" + e.getMessage(),"1.1635", snapshot.index);
			odbcConn.disconnect();
			return;
		}

		new StringHolder("");

		// recordCount is set from the query result before any line is written.
		getVars(snapshot).recordCount.value = odbcConn.getRecordCount();

		boolean eof = odbcConn.isEmpty();
		// The loop runs while the cursor call returns true: isEmpty() decides the first pass and
		// isBeginning() each later one.
		while( eof == true )
		{
			// The column list is parsed again for every row, so its attribute expressions are
			// evaluated per row. Attributes are name (ignored), type, length, sign flag, decimals
			// and date/time format, and an entry's position in the list gives its result column
			// index.
			CMyToken tk = new CMyToken(cmdFields, itemSeparator);
			int colNumber = -1;

			String entireLine = lTag;
			while( tk.HasTokens() == true )
			{
				String col = tk.GetNextToken();

				CMyToken tk2 = new CMyToken(col,fieldSeparator);
				colNumber++;
				// column name, not needed here
				tk2.GetNextToken();
				int colType = CUtil.StringToInt(evaluateText(tk2.GetNextToken(), getVars(snapshot)));
				int colLength = CUtil.StringToInt(evaluateText(tk2.GetNextToken(), getVars(snapshot)));
				boolean colLeadingSign = CUtil.StringToInt(evaluateText(tk2.GetNextToken(), getVars(snapshot))) == 1;
				int colDecimals = CUtil.StringToInt(evaluateText(tk2.GetNextToken(), getVars(snapshot)));
				String colDateTimeFmt = evaluateString(tk2.GetNextToken(), getVars(snapshot));

				String value = odbcConn.getColumnValue(colNumber);

				// Types 3, 4 and 5 are reformatted with formatDate, formatTime and formatDateTime
				// only when a format is given.
				if( colType == 3 )
				{
					if( colDateTimeFmt.equals("") == false )
					{
						value = CUtil.formatDate(value, colDateTimeFmt);
					}
				}
				else if( colType == 4 )
				{
					if( colDateTimeFmt.equals("") == false )
					{
						value = CUtil.formatTime(value, colDateTimeFmt);
					}
				}
				else if( colType == 5 )
				{
					if( colDateTimeFmt.equals("") == false )
					{
						value = CUtil.formatDateTime(value, colDateTimeFmt);
					}
				}

				if( colType == 2 )
				{
					// A number is first set to the given decimals at its column width, or at width
					// 20 when no positive length is set.
					if( colDecimals >= 0 )
					{
						if( colLength <= 0 )
						{
							value = CUtil.DoubleToFixedString(CUtil.StringToDouble(value), 20, colDecimals, true);
						}
						else
						{
							value = CUtil.DoubleToFixedString(CUtil.StringToDouble(value), colLength, colDecimals, true);
						}
					}

					// In fixed-width output the value is cut to its length and padded; without the
					// sign flag a value containing a point gets one extra character of room,
					// because the step below removes the point and the field then keeps its
					// length.
					if( fldSepLen <= 0 )
					{
						if( colLength >= 0 )
						{
							String rightPart = CUtil.right(value, colLength);

							if( colLeadingSign == true )
							{
								value = CUtil.padNumberString(rightPart, colLength);
							}
							else
							{
								if( rightPart.indexOf('.') >= 0 )
								{
									value = CUtil.padNumberString(rightPart, colLength+1);
								}
								else
								{
									value = CUtil.padNumberString(rightPart, colLength);
								}
							}
						}
					}

					// With the sign flag the point is replaced by the decimal separator when one
					// is given; without it the point is dropped, so "12.50" is written as "1250"
					// with implied decimals.
					if( colLeadingSign == true )
					{
						if( decimalSep.equals("") == false )
						{
							value = value.replace(".", decimalSep);
						}
					} else {
						value = value.replace(".", "");
					}
				}
				else
				{
					// Text in fixed-width output is cut and space-padded to exactly its length,
					// e.g. "ab" at length 5 becomes "ab   "; with a separator it is only cut, and
					// a negative length leaves it unchanged.
					if( fldSepLen == 0 )
					{
						if( colLength >= 0 )
						{
							value = CUtil.left(value, colLength);

							while( value.length() < colLength )
							{
								value = value + " ";
							}
						}
					}
					else
					{
						if( colLength >= 0 )
						{
							value = CUtil.left(value, colLength);
						}
					}
				}

				// The separator goes before every column except the first.
				if( fldSepLen > 0 && colNumber > 0 )
				{
					entireLine += fldSep;
				}

				entireLine += value;
			}

			if( rTagLen > 0 )
			{
				entireLine += rTag;
			}

			entireLine.length();

			// Any write failure reports the line that failed, closes the file and disconnects
			// before returning.
			if( utf == 1 )
			{
				try
				{
					raf.writeChars(CUtil.swapStringBytes(entireLine));
				}
				catch (Exception e)
				{
					CDadosCarregados.setPrintCommand(getErrorState(snapshot), -508, "Error writing to file!\r\n" + entireLine + "\r\n" + e.getMessage(),"1.877", snapshot.index);
					try
					{
						raf.close();
					}
					catch (Exception e1)
					{
						//
					}
					odbcConn.disconnect();
					return;
				}
			}
			else if( utf == 3 )
			{
				try
				{
					raf.write(CUtil.toUtf8Bytes(entireLine));
				}
				catch (Exception e)
				{
					CDadosCarregados.setPrintCommand(getErrorState(snapshot), -508, "Error writing to file!\r\n" + entireLine + "\r\n" + e.getMessage(),"1.1976", snapshot.index);
					try
					{
						raf.close();
					}
					catch (Exception e1)
					{
						//
					}
					odbcConn.disconnect();
					return;
				}
			}
			else
			{
				try
				{
					raf.writeBytes(entireLine);
				}
				catch (Exception e)
				{
					CDadosCarregados.setPrintCommand(getErrorState(snapshot), -508, "Error writing to file!\r\n" + entireLine + "\r\n" + e.getMessage(),"1.878", snapshot.index);
					try
					{
						raf.close();
					}
					catch (Exception e1)
					{
						//
					}
					odbcConn.disconnect();
					return;
				}
			}

			eof = odbcConn.isBeginning();
		}

		odbcConn.disconnect();

		try
		{
			raf.close();
		}
		catch (Exception e1)
		{
			//
		}

		CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
		return;
	}

	/**
	 * Copies every entry of an existing zip file into zos under the same name; when the file does
	 * not exist nothing is written and no error is raised.
	 */
	static void copyExistingZipEntries(ZipOutputStream zos, String tempZipFileName) throws IOException
	{
		File file = new File(tempZipFileName);
		if( file.exists() == false )
		{
			return;
		}

		final byte [] buffer = new byte [1024];
		FileInputStream fis = new FileInputStream(tempZipFileName);
		ZipInputStream zis = new ZipInputStream(fis);
		try
		{
			ZipEntry entry = zis.getNextEntry();

			while(entry != null)
			{
				String entryStr = entry.getName();
				// Only the name is carried over: the data is read decompressed and compressed
				// again by zos with its own settings.
				ZipEntry newEntry = new ZipEntry(entryStr);
				// putNextEntry closes any entry still open in zos, which finishes the previous
				// copy; the last copied entry stays open for the caller.
				zos.putNextEntry(newEntry);
				int count;
				// read returns -1 at the end of the current entry, which moves the copy on to the
				// next one.
				while ((count = (zis.read(buffer))) > 0)
				{
					zos.write(buffer, 0, count);
				}
				entry = zis.getNextEntry();
			}
		}
		finally
		{
			// Closing the zip stream also closes the underlying file stream.
			zis.close();
		}
	}

}
