package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;

/** Renders a PDF form. */
public class PdfFormRenderer
{
	CellState[] sections;
	String prefix;
	/**
	 * Rows 0 and 1 hold code pairs added by CR, and columnIndex is the next column to fill.
	 */
	int[][] charMap;
	int columnIndex;
	String dateFormat, timeFormat, decimalSeparator, groupSeparator;
	String lineEnding;
	/**
	 * Bookmark slots filled by MM and read by the [MM], [<MM] and [<RVAR] operands. The code
	 * indexes them 0 to 99.
	 */
	String[] bookmarkNames;
	
	double columnPosition, fontSize;
	
	/**
	 * Set by IF, IA, IO, EL and /IF.
	 */
	boolean active;
	RemoteSessionClient output;
	
	CMyFormDlg formDialog;
	PdfDocument pdfDocument;
	String basePath;
	String bmpPath;
	String workPath;

	/**Returns true if successful; false on error.*/
	boolean evaluateCondition(StringHolder command, String[] params, IntHolder paramCount)
	{
		// Handles IF, IA, IO, EL and /IF through the single active flag. There is no nesting: /IF
		// always sets active to true, and EL inverts whatever the last test left. Returns false
		// only on a wrong parameter count, and then active is not changed.
		boolean success = true;

		if (command.value.equalsIgnoreCase("IF"))
		{
			if (paramCount.value != 4)
			{
				logError(19, CDadosCarregados.buildPrinterMessage(5, "IF", -1, ""));
				success = false;
			}
			else
			{
				// The left operand is the formatted value of the field given by params[0] and
				// params[1]. params[2] is the operator and params[3] the right operand.
				String leftExpression = formatFieldValue(params[0], params[1], "N", "-1");
				String rightExpression = params[3];
				
				if (rightExpression.startsWith("'"))
				{
					// A right operand starting with a single quote loses its first and last
					// characters, so "'12'" is compared as "12". Only the leading quote is
					// checked, so "'12" also loses its last character.
					String r = CUtil.left(rightExpression, rightExpression.length() - 1);
					rightExpression = CUtil.right(r, r.length() - 1);
				}

				if (CUtil.left(rightExpression, 3).equalsIgnoreCase("[MM"))
				{
					String r = CUtil.left(rightExpression, rightExpression.length() - 1);
					// "[MM7]" loses its trailing character and its three-character prefix, leaving
					// 7, and is replaced by bookmarkNames[7]. An index outside 0 to 99 gives "".
					int bookmarkIndex = CUtil.StringToInt(CUtil.right(r, r.length() - 3));
					
					if (bookmarkIndex >= 0 && bookmarkIndex < 100)
						rightExpression = bookmarkNames[bookmarkIndex];
					else
						rightExpression = "";
				}

				// These checks run one after another on the updated value, so a slot whose text
				// itself starts with "[<MM" or "[<RVAR" is looked up again.
				if (CUtil.left(rightExpression, 4).equalsIgnoreCase("[<MM"))
				{
					// "[<MM7>]" loses two trailing characters and its four-character prefix.
					String r = CUtil.left(rightExpression, rightExpression.length() - 2);
					int bookmarkIndex = CUtil.StringToInt(CUtil.right(r, r.length() - 4));
					
					if (bookmarkIndex >= 0 && bookmarkIndex < 100)
						rightExpression = bookmarkNames[bookmarkIndex];
					else
						rightExpression = "";
				}

				if (CUtil.left(rightExpression, 6).equalsIgnoreCase("[<RVAR"))
				{
					int bookmarkIndex;
					
					// "[<RVAR(7)>]" loses three trailing and seven leading characters. Without the
					// parenthesis, "[<RVAR7>]" loses two and six. Both forms read the same slots
					// as MM.
					if (CUtil.left(rightExpression, 7).equalsIgnoreCase("[<RVAR("))
					{
						String r = CUtil.left(rightExpression, rightExpression.length() - 3);
						bookmarkIndex = CUtil.StringToInt(CUtil.right(r, r.length() - 7));
					}
					else
					{
						String r = CUtil.left(rightExpression, rightExpression.length() - 2);
						bookmarkIndex = CUtil.StringToInt(CUtil.right(r, r.length() - 6));
					}
					
					if (bookmarkIndex >= 0 && bookmarkIndex < 100)
						rightExpression = bookmarkNames[bookmarkIndex];
					else
						rightExpression = "";
				}

				// A to F compare both sides as numbers: greater, less, equal, greater or equal,
				// less or equal, not equal. G and H compare the text exactly. Any other code
				// leaves active as it was.
				if (params[2].equalsIgnoreCase("A"))
					active = (CUtil.StringToDouble(leftExpression) > CUtil.StringToDouble(rightExpression));
				else if (params[2].equalsIgnoreCase("B"))
					active = (CUtil.StringToDouble(leftExpression) < CUtil.StringToDouble(rightExpression));
				else if (params[2].equalsIgnoreCase("C"))
					active = (CUtil.StringToDouble(leftExpression) == CUtil.StringToDouble(rightExpression));
				else if (params[2].equalsIgnoreCase("D"))
					active = (CUtil.StringToDouble(leftExpression) >= CUtil.StringToDouble(rightExpression));
				else if (params[2].equalsIgnoreCase("E"))
					active = (CUtil.StringToDouble(leftExpression) <= CUtil.StringToDouble(rightExpression));
				else if (params[2].equalsIgnoreCase("F"))
					active = (CUtil.StringToDouble(leftExpression) != CUtil.StringToDouble(rightExpression));
				else if (params[2].equalsIgnoreCase("G"))
					active = leftExpression.equals(rightExpression);
				else if (params[2].equalsIgnoreCase("H"))
					active = leftExpression.equals(rightExpression) == false;
			}
		}

		else if (command.value.equalsIgnoreCase("IA"))
		{
			if (paramCount.value != 8)
			{
				logError(20, CDadosCarregados.buildPrinterMessage(5, "IA", -1, ""));
				success = false;
			}
			else
			{
				String l1 = formatFieldValue(params[0], params[1], "N", "-1");
				String r1 = params[3];

				if (r1.startsWith("'"))
				{
					String r = CUtil.left(r1, r1.length() - 1);
					r1 = CUtil.right(r, r.length() - 1);
				}

				if (CUtil.left(r1, 3).equalsIgnoreCase("[MM"))
				{
					String r = CUtil.left(r1, r1.length() - 1);
					int x = CUtil.StringToInt(CUtil.right(r, r.length() - 3));
					
					if (x >= 0 && x < 100)
						r1 = bookmarkNames[x];
					else 
						r1 = "";
				}

				if (CUtil.left(r1, 4).equals("[<MM"))
				{
					String r = CUtil.left(r1, r1.length() - 2);
					int x = CUtil.StringToInt(CUtil.right(r, r.length() - 4));
					
					if (x >= 0 && x < 100)
						r1 = bookmarkNames[x];
					else 
						r1 = "";
				}

				if (CUtil.left(r1, 6).equals("[<RVAR"))
				{
					int x;
					
					if (CUtil.left(r1, 7).equals("[<RVAR("))
					{
						String r = CUtil.left(r1, r1.length() - 3);
						x = CUtil.StringToInt(CUtil.right(r, r.length() - 7));
					}
					else
					{
						String r = CUtil.left(r1, r1.length() - 2);
						x = CUtil.StringToInt(CUtil.right(r, r.length() - 6));
					}
					
					if (x >= 0 && x < 100)
						r1 = bookmarkNames[x];
					else 
						r1 = "";
				}

				// An unknown operator code counts as true here. In IA the other test alone then
				// decides, and in IO the result is true.
				boolean a1 = true;

				if (params[2].equalsIgnoreCase("A"))
					a1 = (CUtil.StringToDouble(l1) > CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("B"))
					a1 = (CUtil.StringToDouble(l1) < CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("C"))
					a1 = (CUtil.StringToDouble(l1) == CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("D"))
					a1 = (CUtil.StringToDouble(l1) >= CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("E"))
					a1 = (CUtil.StringToDouble(l1) <= CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("F"))
					a1 = (CUtil.StringToDouble(l1) != CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("G"))
					a1 = l1.equals(r1);
				else if (params[2].equalsIgnoreCase("H"))
					a1 = l1.equals(r1) == false;

				String l2 = formatFieldValue(params[4], params[5], "N", "-1");
				String r2 = params[7];

				if (r2.startsWith("'"))
				{
					String r = CUtil.left(r2, r2.length() - 1);
					r2 = CUtil.right(r, r.length() - 1);
				}

				if (CUtil.left(r2, 3).equalsIgnoreCase("[MM"))
				{
					String r = CUtil.left(r2, r2.length() - 1);
					int x = CUtil.StringToInt(CUtil.right(r, r.length() - 3));
					
					if (x >= 0 && x < 100)
						r2 = bookmarkNames[x];
					else
						r2 = "";
				}

				if (CUtil.left(r2, 4).equalsIgnoreCase("[<MM"))
				{
					String r = CUtil.left(r2, r2.length() - 2);
					int x = CUtil.StringToInt(CUtil.right(r, r.length() - 4));
					
					if (x >= 0 && x < 100)
						r2 = bookmarkNames[x];
					else
						r2 = "";
				}

				if (CUtil.left(r2, 6).equalsIgnoreCase("[<RVAR"))
				{
					int x;
					
					if (CUtil.left(r2, 7).equalsIgnoreCase("[<RVAR("))
					{
						String r = CUtil.left(r2, r2.length() - 3);
						x = CUtil.StringToInt(CUtil.right(r, r.length() - 7));
					}
					else
					{
						String r = CUtil.left(r2, r2.length() - 2);
						x = CUtil.StringToInt(CUtil.right(r, r.length() - 6));
					}
					
					if (x >= 0 && x < 100)						
						r2 = bookmarkNames[x];
					else
						r2 = "";
				}

				boolean a2 = true;

				if (params[6].equalsIgnoreCase("A"))
					a2 = (CUtil.StringToDouble(l2) > CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("B"))
					a2 = (CUtil.StringToDouble(l2) < CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("C"))
					a2 = (CUtil.StringToDouble(l2) == CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("D"))
					a2 = (CUtil.StringToDouble(l2) >= CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("E"))
					a2 = (CUtil.StringToDouble(l2) <= CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("F"))
					a2 = (CUtil.StringToDouble(l2) != CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("G"))
					a2 = l2.equals(r2);
				else if (params[6].equalsIgnoreCase("H"))
					a2 = l2.equals(r2) == false;

				// IA is true only when both tests hold.
				active = (a1 && a2);
			}
		}

		else if (command.value.equalsIgnoreCase("IO"))
		{
			if (paramCount.value != 8)
			{
				logError(21, CDadosCarregados.buildPrinterMessage(5, "IO", -1, ""));
				success = false;
			}
			else
			{
				String l1 = formatFieldValue(params[0], params[1], "N", "-1");
				String r1 = params[3];
				
				if (r1.startsWith("'"))
				{
					String r = CUtil.left(r1, r1.length() - 1);
					r1 = CUtil.right(r, r.length() - 1);
				}

				if (CUtil.left(r1, 3).equalsIgnoreCase("[MM"))
				{
					String r = CUtil.left(r1, r1.length() - 1);
					int x = CUtil.StringToInt(CUtil.right(r, r.length() - 3));
					
					if (x >= 0 && x < 100)
						r1 = bookmarkNames[x];
					else
						r1 = "";
				}

				if (CUtil.left(r1, 4).equals("[<MM"))
				{
					String r = CUtil.left(r1, r1.length() - 2);
					int x = CUtil.StringToInt(CUtil.right(r, r.length() - 4));
					
					if (x >= 0 && x < 100)
						r1 = bookmarkNames[x];
					else
						r1 = "";
				}

				if (CUtil.left(r1, 6).equals("[<RVAR"))
				{
					int x;
					
					if (CUtil.left(r1, 7).equals("[<RVAR("))
					{
						String r = CUtil.left(r1, r1.length() - 3);
						x = CUtil.StringToInt(CUtil.right(r, r.length() - 7));
					}
					else
					{
						String r = CUtil.left(r1, r1.length() - 2);
						x = CUtil.StringToInt(CUtil.right(r, r.length() - 6));
					}
					
					if (x >= 0 && x < 100)
						r1 = bookmarkNames[x];
					else
						r1 = "";
				}

				boolean a1 = true;

				if (params[2].equalsIgnoreCase("A"))
					a1 = (CUtil.StringToDouble(l1) > CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("B"))
					a1 = (CUtil.StringToDouble(l1) < CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("C"))
					a1 = (CUtil.StringToDouble(l1) == CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("D"))
					a1 = (CUtil.StringToDouble(l1) >= CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("E"))
					a1 = (CUtil.StringToDouble(l1) <= CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("F"))
					a1 = (CUtil.StringToDouble(l1) != CUtil.StringToDouble(r1));
				else if (params[2].equalsIgnoreCase("G"))
					a1 = l1.equals(r1);
				else if (params[2].equalsIgnoreCase("H"))
					a1 = l1.equals(r1) == false;

				String l2 = formatFieldValue(params[4], params[5], "N", "-1");
				String r2 = params[7];
				
				if (r2.startsWith("'"))
				{
					String r = CUtil.left(r2, r2.length() - 1);
					r2 = CUtil.right(r, r.length() - 1);
				}

				if (CUtil.left(r2, 3).equalsIgnoreCase("[MM"))
				{
					String r = CUtil.left(r2, r2.length() - 1);
					int x = CUtil.StringToInt(CUtil.right(r, r.length() - 3));
					
					if (x >= 0 && x < 100)
						r2 = bookmarkNames[x];
					else 
						r2 = "";
				}

				if (CUtil.left(r2, 4).equalsIgnoreCase("[<MM"))
				{
					String r = CUtil.left(r2, r2.length() - 2);
					int x = CUtil.StringToInt(CUtil.right(r, r.length() - 4));
					
					if (x >= 0 && x < 100)
						r2 = bookmarkNames[x];
					else
						r2 = "";
				}

				if (CUtil.left(r2, 6).equalsIgnoreCase("[<RVAR"))
				{
					int x;
					
					if (CUtil.left(r2, 7).equalsIgnoreCase("[<RVAR("))
					{
						String r = CUtil.left(r2, r2.length() - 3);
						x = CUtil.StringToInt(CUtil.right(r, r.length() - 7));
					}
					else
					{
						String r = CUtil.left(r2, r2.length() - 2);
						x = CUtil.StringToInt(CUtil.right(r, r.length() - 6));
					}
					
					if (x >= 0 && x < 100)
						r2 = bookmarkNames[x];
					else
						r2 = "";
				}

				boolean a2 = true;

				if (params[6].equalsIgnoreCase("A"))
					a2 = (CUtil.StringToDouble(l2) > CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("B"))
					a2 = (CUtil.StringToDouble(l2) < CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("C"))
					a2 = (CUtil.StringToDouble(l2) == CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("D"))
					a2 = (CUtil.StringToDouble(l2) >= CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("E"))
					a2 = (CUtil.StringToDouble(l2) <= CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("F"))
					a2 = (CUtil.StringToDouble(l2) != CUtil.StringToDouble(r2));
				else if (params[6].equalsIgnoreCase("G"))
					a2 = l2.equals(r2);
				else if (params[6].equalsIgnoreCase("H"))
					a2 = l2.equals(r2) == false;
				
				// IO is true when either test holds.
				active = (a1 || a2);
			}
		}

		else if (command.value.equalsIgnoreCase("EL"))
		{
			if (paramCount.value != 0)
			{
				logError(1005, CDadosCarregados.buildPrinterMessage(5, "EL", -1, ""));
				success = false;
			}
			else
				active = (active == false);
		}

		else if (command.value.equalsIgnoreCase("/IF"))
		{
			if (paramCount.value != 0)
			{
				logError(22, CDadosCarregados.buildPrinterMessage(5, "/IF", -1, ""));
				success = false;
			}
			else
				active = true;
		}

		return success;
	}

	/** Returns true to continue; False if unsuccessful.*/
	boolean applyCommand(StringHolder command, String[] params, IntHolder paramCount, StringHolder cellContent) 
	{
		// Starts false, so every parameter-count or load error returns false. Unrecognised
		// commands reach the last branch and return true.
		boolean success = false;

		if (command.value.equalsIgnoreCase("SQ"))
		{
			StringHolder query = new StringHolder("");

			if (paramCount.value != 1 && paramCount.value != 2)
				logError(43, CDadosCarregados.buildPrinterMessage(5, "SQ", -1, ""));
			else
			{
				// The cell number in the script is 1-based. An optional second parameter picks the
				// connection and defaults to 0.
				int cell = CUtil.StringToInt(params[0]) - 1;
				cell = ensureFieldCapacity(cell);
				
				// Merge tags are expanded in query, and the expanded text is what gets run and
				// shown in the error message.
				query.value = cellContent.value;
				int connectionIndex = (paramCount.value == 2) ? CUtil.StringToInt(params[1]) : 0;

				if (expandMergeTags(query) == false)
					logError(44, CDadosCarregados.getPrinterMessage(7));
				else
				{
					String errorMessage = loadSegment(sections[cell], connectionIndex, query.value);
					
					if (errorMessage.equals("") == false)
						logError(46, CDadosCarregados.getPrinterMessage(8) + "\r\n" + query.value + "\r\n" + errorMessage);
					else
					{
						// After a successful load, the result is positioned on its first record.
						CUtil.moveRecordFirst(sections[cell]);
						success = true;
					}
				}
			}
		}

		else if (command.value.equalsIgnoreCase("DM"))
		{
			if (paramCount.value != 1)
				logError(35, CDadosCarregados.buildPrinterMessage(5, "DM", -1, ""));
			else
			{
				dateFormat = params[0];
				success = true;
			}
		}

		else if (command.value.equalsIgnoreCase("HM"))
		{
			if (paramCount.value != 1)
				logError(36, CDadosCarregados.buildPrinterMessage(5, "HM", -1, ""));
			else
			{
				timeFormat = params[0];
				success = true;
			}
		}

		else if (command.value.equalsIgnoreCase("DS"))
		{
			if (paramCount.value != 1)
				logError(37, CDadosCarregados.buildPrinterMessage(5, "DS", -1, ""));
			else
			{
				decimalSeparator = params[0];
				success = true;
			}
		}

		else if (command.value.equalsIgnoreCase("TS"))
		{
			if (paramCount.value != 1)
				logError(37, CDadosCarregados.buildPrinterMessage(5, "TS", -1, ""));
			else
			{
				groupSeparator = params[0];
				success = true;
			}
		}

		else if (command.value.equalsIgnoreCase("NL"))
		{
			if (paramCount.value != 2)
				logError(37, CDadosCarregados.buildPrinterMessage(5, "NL", -1, ""));
			else
			{
				// The parameters are character codes, so "13" and "10" give "\r\n". A code of 0
				// leaves that character out, so 0 and 0 clear the line ending.
				char c1 = (char)CUtil.StringToInt(params[0]);
				char c2 = (char)CUtil.StringToInt(params[1]);
				
				if (c1 > 0)
				{
					if (c2 > 0)
						lineEnding = String.valueOf(c1) + String.valueOf(c2);
					else
						lineEnding = String.valueOf(c1);
				}
				else
				{
					if (c2 > 0)
						lineEnding = String.valueOf(c2);
					else
						lineEnding = "";
				}
				
				success = true;
			}
		}

		else if (command.value.equalsIgnoreCase("MM"))
		{
			if (paramCount.value != 3 && paramCount.value != 5)
				logError(42, CDadosCarregados.buildPrinterMessage(5, "MM", -1, ""));
			else
			{
				int slotNumber = CUtil.StringToInt(params[0]);
				if (slotNumber >= 0 && slotNumber < 100)
				{
					// The slot is cleared first, so a lookup that finds nothing leaves it empty. A
					// slot number outside 0 to 99 is ignored but still returns success.
					bookmarkNames[slotNumber] = "";
					
					int cell = CUtil.StringToInt(params[1]);
					int fieldIndex = CUtil.StringToInt(params[2]);

					// Cell 0 copies another bookmark slot, numbered 0 to 99. Any other value is a
					// 1-based cell whose record field is read.
					if (cell == 0)
					{
						if (fieldIndex >= 0 && fieldIndex < 100)
							bookmarkNames[slotNumber] = bookmarkNames[fieldIndex];
					}
					else
					{
						cell--;
						cell = ensureFieldCapacity(cell);
						bookmarkNames[slotNumber] = CUtil.recordFieldValue(sections[cell], fieldIndex);
					}

					if (paramCount.value == 5)
					{
						// With five parameters, only element params[3] is kept. The split uses the
						// character whose code is params[4].
						int elementNumber = CUtil.StringToInt(params[3]);
						char separatorChar = (char)CUtil.StringToInt(params[4]);

						bookmarkNames[slotNumber] = CUtil.nthFieldString(bookmarkNames[slotNumber], elementNumber, String.valueOf(separatorChar));
					}
				}

				success = true;
			}
		}

		else if (command.value.equalsIgnoreCase("SP"))
		{
			if (paramCount.value != 1)
				logError(61, CDadosCarregados.buildPrinterMessage(5, "SP", -1, ""));
			else
			{
				int sleepPeriod = CUtil.StringToInt(params[0]);
				// Blocks the calling thread for the given number of milliseconds.
				CUtil.sleepMillis(sleepPeriod);
				success = true;
			}
		}
		
		else if (command.value.equalsIgnoreCase("CR"))
		{
			if (paramCount.value != 2)
				logError(34, CDadosCarregados.buildPrinterMessage(5, "CR", -1, ""));
			else
			{
				// Each CR adds one pair in the next column: row 0 takes the first code and row 1
				// the second.
				charMap[0][columnIndex] = CUtil.StringToInt(params[0]);
				charMap[1][columnIndex] = CUtil.StringToInt(params[1]);
				columnIndex++;
				success = true;
			}
		}
		
		else if (command.value.equalsIgnoreCase("PI"))
		{
			if (paramCount.value != 1)
				logError(936, CDadosCarregados.buildPrinterMessage(5, "PI", -1, ""));
			else
			{
				prefix = params[0];
				// A non-empty prefix gets a dot appended, so "DB" becomes "DB.". A prefix equal to
				// CDadosCarregados.tempPath is cleared instead. loadSegment passes this prefix to
				// loadOdbcConfig.
				if (prefix.equals("") == false)
					if (prefix.equals(CDadosCarregados.tempPath))
						prefix = "";
					else
						prefix += ".";
				success = true;
			}
		}
		else
			success = true;
		
		return success;
	}

	/** Runs the query and loads its result into the given cell.
	 * Returns "" on success, otherwise the error message.
	 */
	String loadSegment(CellState cell, int cellIndex, String query)
	{
		String errorMessage;

		// Any earlier result in the cell is dropped first. Only a result from a local connection
		// (isSet false) holds a cursor that is freed here.
		if (cell.value != null)
		{
			if (cell.isSet == false)
				//libera o cursor anterior
				((SqlResultSet)cell.value).freeTable();
			
			cell.value = null;
		}
		
		OdbcConnection connection = new OdbcConnection();
		// cellIndex carries the connection number chosen by SQ and is passed to the configuration
		// lookup as text.
		if (connection.loadOdbcConfig(prefix, CUtil.intToString(cellIndex), "", true) == false)
		{
			errorMessage = CDadosCarregados.getPrinterMessage(18);
		}
		else
		{
			if (connection.executeQuery(query) == false)
			{
				errorMessage = connection.errorMessage;
			}
			else
			{
				cell.isSet = connection.isLocal == false;
				// With no records, value stays null, and readers must allow for that. left and top
				// hold the record and field counts, and width is reset to -1.
				if (connection.getRecordCount() > 0)
					cell.value = connection.getCursor();
				
				cell.left = connection.getRecordCount();
				cell.top = connection.getFieldCount();
				cell.width = -1;

				// The cursor now belongs to the cell, so the connection's own reference is cleared
				// before it disconnects.
				connection.localCursor = null;
				connection.disconnect();
				errorMessage = "";
			}
		}
		
		return errorMessage;
	}
}
