/*
 * Runs two script commands that read XML: one lists the element names under the root into form
 * targets, the other imports XML records into database tables. runScriptCommand splits its
 * parameter on character 1 into a numbered list of action snapshots and starts importXmlNode on
 * the first. importXmlNode parses its own fields, loads the XML, and walks the matching records,
 * building one INSERT per record. Nested actions are reached by recursion: each level stores its
 * current record in the shared xmlNode array so deeper levels can read ancestor values. A level
 * without a table passes its columns up into its parent's statement through StringHolder
 * arguments.
 */
package com.milerel.kclientlibv40;
import android.os.Handler;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ViewUpdater
{
	/**
	 * Separates the fields of one command parameter. Every field is read positionally with
	 * GetNextToken, so the order of reads in each method must match the order the parameter was
	 * written in.
	 */
	static final String argSeparator=CDadosCarregados.startOfTextChar;

	boolean pending=false;

	/**
	 * Receives the results of runDllCommand through SetTarget.
	 */
	CMyFormDlg form;
	Handler handler;
	ConnectionState helper;

	/**
	 * Reads five fields in order: the XML text, an attribute flag, two target names and an output
	 * separator. The flag value 1 makes CUtil.elementTagName name elements by attribute. The
	 * separator defaults to a carriage return when it evaluates to empty. A parse failure or a
	 * missing root reports an error and leaves both targets untouched.
	 */
	void runDllCommand(StateSnapshot argPtr)
	{
		CMyToken argToken=new CMyToken(getParameter(argPtr), argSeparator);
		String code=evaluateString(argToken.GetNextToken(), getVars(argPtr));
		String attrFlag=evaluateText(argToken.GetNextToken(), getVars(argPtr));
		boolean attribute;
		if(CUtil.StringToInt(attrFlag)==1)
		{
			attribute=true;
		}
		else
		{
			attribute=false;
		}
		
		String xPath=argToken.GetNextToken();
		String prefix=argToken.GetNextToken();
		String separator=CUtil.prepareSeparator(evaluateString(argToken.GetNextToken(), getVars(argPtr)));
		if(separator.equals(""))
		{
			separator="\r";
		}
		
		// parseXml returns null and fills errmsg when the prepared text cannot be parsed, which is
		// reported as -1001.
		String lXMLString=CUtil.prepareXml(code);
		
		StringHolder errmsg=new StringHolder("");
		Document xmlDocument=CUtil.parseXml(lXMLString, errmsg);
		if(xmlDocument==null)
		{
			CDadosCarregados.setPrintCommand(getErrorState(argPtr), -1001, errmsg.value, "1.910", argPtr.index);
		}
		else
		{
			Element parentXmlNode=xmlDocument.getDocumentElement(); //Root
			if(parentXmlNode==null)
			{
				CDadosCarregados.setPrintCommand(getErrorState(argPtr), -1002, "Error loading root element from XML structure!", "1.911", argPtr.index);
			}
			else
			{
				// info is the number of element children and also the count written to the second
				// target. With no element children the loop is skipped, the names target gets an
				// empty string and the count target gets 0.
				int info=CUtil.countChildElements(parentXmlNode);
				String result="";
				if(info>0)
				{
					NodeList childNodes=parentXmlNode.getChildNodes();
					for(int i=0;i<info;i++)
					{
						// The type check skips text, comment and other non-element children that
						// getChildNodes returns.
						if(childNodes.item(i).getNodeType()==Node.ELEMENT_NODE)
						{
							// The separator goes only between names, so children a, b and c with
							// separator ',' give a,b,c.
							if(result.equals(""))
							{
								result=CUtil.elementTagName((Element)childNodes.item(i), attribute);
							}
							else
							{
								result=result+separator+CUtil.elementTagName((Element)childNodes.item(i), attribute);
							}
						}
					}
				}
				
				// Names go to the first target, their count to the second
				form.SetTarget(xPath, result, true, true, getVars(argPtr));
				form.SetTarget(prefix, CUtil.intToString(info), true, false, getVars(argPtr));
				// A successful listing clears any error state left by an earlier run of the
				// command.
				CDadosCarregados.clearPrintCommand(getErrorState(argPtr));
			}
		}
	}

	/**
	 * Each character-1-separated piece becomes one action snapshot. All of them share the caller's
	 * order value and variables. Their position in args is the action number that type 3 and 4 row
	 * columns refer to. Import always starts at action 0 on level 0, with no statement holders and
	 * argCount set to the last valid index.
	 */
	void runScriptCommand(StateSnapshot argPtr)
	{
		// Sized as separator count plus one: a parameter with two character-1 separators yields
		// three actions.
		StateSnapshot[] args = new StateSnapshot[CUtil.countChar(getParameter(argPtr), (char)1)+1];

		int count=0;
		CMyToken scriptToken=new CMyToken(getParameter(argPtr), String.valueOf((char)1));
		while(scriptToken.HasTokens())
		{
			args[count]=new StateSnapshot();
			args[count].index=getOrder(argPtr);
			args[count].label=scriptToken.GetNextToken();
			args[count].vars=getVars(argPtr);
			count++;
		}
		
		// One slot per nesting level. Slot n holds the record currently processed at level n, and
		// importXmlNode refuses levels of 10 or more.
		Element[] xmlNode=new Element[10];
		importXmlNode(args, 0, args.length-1, xmlNode, 0, false, null, null);
	}

	/**
	 * Imports one action at nesting level nLevel and returns true only when all its rows and
	 * sub-levels succeed. xmlNode carries the current record of every enclosing level. bAutoQuery
	 * is the caller's quoting mode and is replaced by the connection setting when this action has
	 * its own table. insStatement and insValues, when not null, receive the column and value text
	 * built by a level without a table.
	 */
	boolean importXmlNode(StateSnapshot[] args, int index, int argCount, Element[] xmlNode, int nLevel, boolean bAutoQuery, StringHolder insStatement, StringHolder insValues)
	{
		// The thirteen fields are consumed in this fixed order: source, XML, TBL(table), attribute
		// flag, parent path, row element, header columns, decimal separator, abort flag, trim
		// flag, replace flag, row columns, default columns.
		CMyToken argToken=new CMyToken(getParameter(args[index]), argSeparator);

		int source=CUtil.StringToInt(evaluateText(argToken.GetNextToken(), getVars(args[index])));
		String xml=evaluateString(argToken.GetNextToken(), getVars(args[index]));
		// An empty table name means this level builds no INSERT of its own and hands its columns
		// to the caller instead.
		String headerTableName=CUtil.extractBetween("TBL(", argToken.GetNextToken(), ")");
		boolean attribute;
		if(CUtil.StringToInt(evaluateText(argToken.GetNextToken(), getVars(args[index])))==1)
		{
			attribute=true;
		}
		else
		{
			attribute=false;
		}
		
		String parentList=argToken.GetNextToken();
		String rowList=evaluateString(argToken.GetNextToken(), getVars(args[index]));
		String headerColList=argToken.GetNextToken();
		
		// When not empty, this separator is replaced by '.' in numeric values before they go into
		// SQL.
		String decimalSeparator=CUtil.prepareSeparator(evaluateString(argToken.GetNextToken(), getVars(args[index])));
		
		boolean abortOnError=false;
		if(CUtil.StringToInt(evaluateText(argToken.GetNextToken(), getVars(args[index])))==1)
		{
			abortOnError=true;
		}
		
		boolean trim=false;
		if(CUtil.StringToInt(evaluateText(argToken.GetNextToken(), getVars(args[index])))==1)
		{
			trim=true;
		}
		
		boolean replace=false;
		if(CUtil.StringToInt(evaluateText(argToken.GetNextToken(), getVars(args[index])))==1)
		{
			replace=true;
		}
		
		String rowColList=argToken.GetNextToken();
		String colList=argToken.GetNextToken();
		
		boolean result=false;
		
		// The limit matches the ten slots of xmlNode created in runScriptCommand. Deeper nesting
		// is reported and returns false without opening a connection.
		if(nLevel>=10)
		{
			CDadosCarregados.setPrintCommand(getErrorState(args[index]), -1, "Too many sublevels in export structure!\r\n", "1.1498", args[index].index);
		}
		else
		{
			if(nLevel>0)
			{
				// A nested level ignores its own source and XML fields and parses the text of the
				// record its parent stored in xmlNode[nLevel].
				xml=CUtil.elementText(xmlNode[nLevel]);
			}
			else if(source==1)
			{
				// Read the XML from a file
				String normalizedPath=CUtil.normalizePath(xml);
				int nBytesRead = (int)CUtil.fileLength(normalizedPath);
				// The encoding is chosen from the byte order mark: 1 for UTF-16, 3 for UTF-8, and
				// 2 when neither is found. With no mark, the whole file is read without skipping
				// anything.
				int fileType=2;
				if(CUtil.hasUtf16Bom(normalizedPath))
				{
					fileType=1;
				}
				else if(CUtil.hasUtf8Bom(normalizedPath))
				{
					fileType=3;
				}

				if(fileType==1)
				{
					// One char per two bytes, minus one for the mark: a 10-byte file gives
					// (10/2)-1 = 4 characters, read after skipping 2 bytes.
					char[] szBuffer=new char[(nBytesRead/2)-1];
					nBytesRead=(nBytesRead/2)-1;
					if(nBytesRead>0)
					{
						try
						{
							RandomAccessFile fRA=new RandomAccessFile(normalizedPath, "r");
							fRA.skipBytes(2); //Skip Unicode header		
							for(int byteCount=0;byteCount<nBytesRead;byteCount++)
							{
								// readChar reads big-endian pairs, so each value is passed through
								// swapBytes16 to reverse its two bytes before it is stored.
								szBuffer[byteCount]=(char)CUtil.swapBytes16(fRA.readChar());
							}
							
							fRA.close();
						}
						catch(Exception ex)
						{
							CDadosCarregados.setPrintCommand(getErrorState(args[index]), -507, "Error reading source file!\r\n"+ex.getMessage(), "1.1500", args[index].index);
							return false;
						}
			
						xml=String.valueOf(szBuffer);
					}
					else
					{
						xml="";
					}
				}
				else if(fileType==3)
				{
					// The three mark bytes are skipped and left out of the buffer, so a 103-byte
					// file yields 100 bytes of UTF-8 text.
					byte[] bBuffer=new byte[nBytesRead-3];
					nBytesRead-=3;
					try
					{
						RandomAccessFile fRA=new RandomAccessFile(normalizedPath, "r");
						fRA.skipBytes(3); //Skip UTF8 BOM
						fRA.read(bBuffer, 0, nBytesRead);
						fRA.close();
					}
					catch(Exception ex)
					{
						CDadosCarregados.setPrintCommand(getErrorState(args[index]), -507, "Error reading source file!\r\n"+ex.getMessage(), "1.1980", args[index].index);
						return false;
					}
					
					String utf8Xml=CUtil.utf8BytesToString(bBuffer);
					xml=utf8Xml;
				}
				else
				{
					// The full file length is the byte count handed to bytesToString.
					byte[] bBuffer=new byte[nBytesRead];
					try
					{
						FileInputStream fis=new FileInputStream(normalizedPath);
						fis.read(bBuffer, 0, nBytesRead);
						fis.close();
					}
					catch(Exception ex)
					{
						CDadosCarregados.setPrintCommand(getErrorState(args[index]), -507, "Error reading source file!\r\n"+ex.getMessage(), "1.1501", args[index].index);
						return false;
					}
					
					String utf8Xml=CUtil.bytesToString(bBuffer, nBytesRead);
					xml=utf8Xml;
				}
			}
			else
			{
				// At level 0 with a source other than 1, the XML field itself is evaluated as the
				// XML text.
				xml=evaluateString(xml, getVars(args[index]));
			}

            String sqlQuery="";

            // A new connection is made on every call, so each nesting level loads the
            // configuration for its own table. It is disconnected on every return path once
            // loaded.
            OdbcConnection m_ODBC=new OdbcConnection();
			if(!m_ODBC.loadOdbcConfig(getSubProjectPrefix(args[index]), "", headerTableName, true))
			{
				CDadosCarregados.setPrintCommand(getErrorState(args[index]), m_ODBC.errorCode, m_ODBC.errorMessage, "1.1502", args[index].index);
			}
			else
			{
				if(!headerTableName.equals(""))
				{
					// Only the top level opens the local transaction and nested levels run inside
					// it. Every later exit at level 0 ends it through commitTransaction before
					// disconnecting, error exits included.
					if(m_ODBC.isLocal && nLevel==0)
					{
						boolean success=false;
						success=m_ODBC.beginTransaction("K_INTERNAL_XMLImportToTable");	
						if(!success)
						{
							CDadosCarregados.setPrintCommand(getErrorState(args[index]), -105, "Error begining transaction!\r\n"+m_ODBC.errorMessage, "1.1507", args[index].index);
							m_ODBC.disconnect();
							return false;
						}
					}
					// A level with a table takes its quoting mode from the connection and passes
					// it to its sub-levels. A level without one keeps the caller's mode, so the
					// text it hands upward matches the parent's statement.
					bAutoQuery=m_ODBC.useAutoQuery;
				}
				
				String lXMLString=CUtil.prepareXml(xml);
					
				StringHolder errmsg=new StringHolder("");
				Document xmlDocument=CUtil.parseXml(lXMLString, errmsg);
				
				if(xmlDocument==null)
				{
					CDadosCarregados.setPrintCommand(getErrorState(args[index]), -1001, errmsg.value, "1.1508", args[index].index);
					if(m_ODBC.isLocal && nLevel==0)
					{
						m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
					}
					m_ODBC.disconnect();
					return false;
				}
				else
				{
					Element nodeRoot=xmlDocument.getDocumentElement();
					if(nodeRoot==null)
					{
						CDadosCarregados.setPrintCommand(getErrorState(args[index]), -1002, "Error loading root element from XML structure!", "1.1509", args[index].index);
						if(m_ODBC.isLocal && nLevel==0)
						{
							m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
						}
						m_ODBC.disconnect();
						return false;
					}
					
					Element nodePlaceholder=null;
					
					// Separators for the column lists: character 4 between entries, 5 between the
					// parts of one entry, and 7 between the steps of a default column's path.
					String colSeparator=String.valueOf((char)4);
					String colItemSeparator=String.valueOf((char)5);
					String defaultSeparator=String.valueOf((char)7);
					CMyToken tokenParent=null;
					CMyToken tokenHeaderCol=null;
					CMyToken tokenRowCol=null; 
					CMyToken tokenDefCol=null;
					CMyToken tokenCol=null;  
					
					// Load top node if there is any
					if(!parentList.equals(""))
					{
						tokenParent=new CMyToken(parentList, colSeparator);
						
						// Each non-empty name moves the root one level down to its matching child.
						// A list a, b therefore makes the b child of a the new root, and a missing
						// name aborts with -1003.
						while(tokenParent.HasTokens())
						{	
							String parentName=evaluateString(tokenParent.GetNextToken(), getVars(args[index]));
							if(!parentName.equals(""))
							{
								nodePlaceholder=CUtil.findChildElement(nodeRoot, 0, parentName, attribute, false);
								if(nodePlaceholder==null)
								{
									CDadosCarregados.setPrintCommand(getErrorState(args[index]), -1003, "Parent element \""+parentName+"\"not found!", "1.1510", args[index].index);
									if(m_ODBC.isLocal && nLevel==0)
									{
										m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
									}
									m_ODBC.disconnect();
									return false;
								}
								nodeRoot=nodePlaceholder;
								nodePlaceholder=null;
							}
						}
					}
					nodePlaceholder=null;
					// Create a list of elements found at the root node
					int headerColsCount=CUtil.countOccurrences(headerColList, colSeparator)+1;
					String[] headerColsRootNode=new String[headerColsCount];  
					int[] headerType=new int[headerColsCount];
					int[] headerQuotes=new int[headerColsCount];
					String[] headerFields=new String[headerColsCount];
					int[] headerDecimals=new int[headerColsCount];
					String[] headerDateFormat= new String[headerColsCount];
					
					tokenHeaderCol=new CMyToken(headerColList, colSeparator);
					int nHeaderCols=0;
					String headerElement="";
					while(tokenHeaderCol.HasTokens())
					{
						headerElement=tokenHeaderCol.GetNextToken();
						if(!headerElement.equals(""))
						{
							// Each header entry has six parts: the attribute read from the record,
							// data type, quote mode, COL(...) target, maximum length and date
							// format.
							tokenCol=new CMyToken(headerElement, colItemSeparator);
							headerColsRootNode[nHeaderCols]=evaluateString(tokenCol.GetNextToken(), getVars(args[index]));
							headerType[nHeaderCols]=CUtil.StringToInt(tokenCol.GetNextToken());
							headerQuotes[nHeaderCols]=CUtil.StringToInt(tokenCol.GetNextToken());
							headerFields[nHeaderCols]=tokenCol.GetNextToken();
							headerDecimals[nHeaderCols]=CUtil.StringToInt(evaluateText(tokenCol.GetNextToken(), getVars(args[index])));
							headerDateFormat[nHeaderCols]=evaluateString(tokenCol.GetNextToken(), getVars(args[index]));
							nHeaderCols++;
						}
					}
					
					// Create the list of columns contained within ROW(...) elements
					int rowColsCount=CUtil.countOccurrences(rowColList, colSeparator)+1;
					
					int[] rowType=new int[rowColsCount];
					String[] rowElement=new String[rowColsCount];
					int[] rowLevel=new int[rowColsCount];
					int[] rowDataType=new int[rowColsCount];
					int[] rowQuotes=new int[rowColsCount];
					String[] rowFields=new String[rowColsCount];
					int[] rowDecimals=new int[rowColsCount];
					String[] rowDateFormat=new String[rowColsCount];
					
					tokenRowCol=new CMyToken(rowColList, colSeparator);
					String rowColumnDefinitions="";
					int nRowCols=0;
					while(tokenRowCol.HasTokens())
					{
						rowColumnDefinitions=tokenRowCol.GetNextToken();
						if(!rowColumnDefinitions.equals(""))
						{
							// Row entries have eight parts: kind, element name, level, data type,
							// quote mode, COL(...) target or action number, maximum length and
							// date format.
							tokenCol=new CMyToken(rowColumnDefinitions, colItemSeparator);
							rowType[nRowCols]=CUtil.StringToInt(tokenCol.GetNextToken());
							rowElement[nRowCols]=evaluateString(tokenCol.GetNextToken(), getVars(args[index]));
							rowLevel[nRowCols]=CUtil.StringToInt(evaluateText(tokenCol.GetNextToken(), getVars(args[index])));
							rowDataType[nRowCols]=CUtil.StringToInt(tokenCol.GetNextToken());
							rowQuotes[nRowCols]=CUtil.StringToInt(tokenCol.GetNextToken());
							rowFields[nRowCols]=tokenCol.GetNextToken();
							rowDecimals[nRowCols]=CUtil.StringToInt(evaluateText(tokenCol.GetNextToken(), getVars(args[index])));
							rowDateFormat[nRowCols]=evaluateString(tokenCol.GetNextToken(), getVars(args[index]));
							// Levels are written from 1 and stored from 0; a written 0 stays 0.
							if(rowLevel[nRowCols]>0)
							{
								rowLevel[nRowCols]--;
							}
							nRowCols++;
						}
					}
					
					// Create the list of columns contained within DEF(...) elements
					int defaultColsCount=CUtil.countOccurrences(colList, colSeparator)+1;
					
					int[] defColType=new int[defaultColsCount]; 
					int[] defColLevel=new int[defaultColsCount]; 
					String[] defColPath=new String[defaultColsCount]; 
					int[] defColOffset=new int[defaultColsCount]; 
					int[] defColDataType=new int[defaultColsCount]; 
					int[] defColQuotes=new int[defaultColsCount]; 
					String[] defColFields=new String[defaultColsCount]; 
					int[] defColDecimals=new int[defaultColsCount];
					String[] defColDateFormat=new String[defaultColsCount];
					
					tokenDefCol=new CMyToken(colList, colSeparator);
					String colParts="";
					int nDefCols=0;
					while(tokenDefCol.HasTokens())
					{
						colParts=tokenDefCol.GetNextToken();
						if(!colParts.equals(""))
						{
							// Default entries have nine parts: kind, table level, value or path,
							// offset, data type, quote mode, COL(...) target, maximum length and
							// date format.
							tokenCol=new CMyToken(colParts, colItemSeparator);
							defColType[nDefCols]=CUtil.StringToInt(tokenCol.GetNextToken());
							// Table levels are 1-based in the text, so 1 refers to xmlNode[0], the
							// top-level record. A written 0 becomes -1 and is rejected when the
							// column is a path column.
							defColLevel[nDefCols]=CUtil.StringToInt(tokenCol.GetNextToken())-1;
							defColPath[nDefCols]=tokenCol.GetNextToken();
							defColOffset[nDefCols]=CUtil.StringToInt(evaluateText(tokenCol.GetNextToken(), getVars(args[index])));
							defColDataType[nDefCols]=CUtil.StringToInt(tokenCol.GetNextToken());
							defColQuotes[nDefCols]=CUtil.StringToInt(tokenCol.GetNextToken());
							defColFields[nDefCols]=tokenCol.GetNextToken();
							defColDecimals[nDefCols]=CUtil.StringToInt(evaluateText(tokenCol.GetNextToken(), getVars(args[index])));
							defColDateFormat[nDefCols]=evaluateString(tokenCol.GetNextToken(), getVars(args[index]));
							// The offset is 1-based like row levels and is applied only to the
							// first step of the path.
							if(defColOffset[nDefCols]>0)
							{
								defColOffset[nDefCols]--;
							}
							nDefCols++;
						}
					}
					
					int errorCode=0;
					String currentElement="";
					String elementName="";
					// Both holders are passed to every findChildElementWithCursor call of the
					// record loop, so the search for record n shares them with the search for
					// record n-1.
					IntHolder index1=new IntHolder(0);
					IntHolder index2=new IntHolder(0);
					String errorSection="";
					String errorMessage="";
					
					// Loop through each record in the xml (based on the HEADER area)
					if(rowList.equals(""))
					{
						nodePlaceholder=nodeRoot;
					}
					else
					{	// Get the first node within the root
						nodePlaceholder=CUtil.findChildElementWithCursor(nodeRoot, 0, rowList, attribute, false, index1, index2);
					}
					
					int index2ForSpaces=0;
					boolean toCommit=true;
					// Record n is the n-th match of rowList under the root. The loop ends when no
					// further match is found, so no matching rows means no INSERT.
					for(int headerRow=0;nodePlaceholder!=null;headerRow++, nodePlaceholder=CUtil.findChildElementWithCursor(nodeRoot, headerRow, rowList, attribute, false, index1, index2))
					{
						// Stored before any column is read, so sub-levels and default path columns
						// naming this level see the current record.
						xmlNode[nLevel]=nodePlaceholder;
						String sqlStatement;
						String sqlValueSection;
						// Build the INSERT INTO statement for the header table
						if(!headerTableName.equals(""))
						{
							// Local connections other than SQLite also set M_SYN to 'N' on every
							// inserted row. Auto-query mode puts table and column names in double
							// quotes. Or Replace is used only on local connections with the
							// replace flag.
							if(m_ODBC.isLocal && m_ODBC.connectionType!=CDadosCarregados.DbDriver.SQLITE)
							{
								if(bAutoQuery)
								{
									if(replace)
									{
										sqlStatement="Insert Or Replace Into "+m_ODBC.tablePrefix+"\""+headerTableName+"\"(M_SYN,";
									}
									else
									{
										sqlStatement="Insert Into "+m_ODBC.tablePrefix+"\""+headerTableName+"\"(M_SYN,";
									}  
								}
								else
								{
									if(replace)
									{
										sqlStatement="Insert Or Replace Into "+m_ODBC.tablePrefix+headerTableName+"(M_SYN,";
									}
									else
									{
										sqlStatement="Insert Into "+m_ODBC.tablePrefix+headerTableName+"(M_SYN,";
									}  
								}
								sqlValueSection="Values('N',";
							}
							else
							{
								if(bAutoQuery)
								{
									if(m_ODBC.isLocal && replace)
									{
										sqlStatement="Insert Or Replace Into "+m_ODBC.tablePrefix+"\""+headerTableName+"\"(";
									}
									else
									{
										sqlStatement="Insert Into "+m_ODBC.tablePrefix+"\""+headerTableName+"\"(";
									}  
								}
								else
								{
									if(m_ODBC.isLocal && replace)
									{
										sqlStatement="Insert Or Replace Into "+m_ODBC.tablePrefix+headerTableName+"(";
									}
									else
									{
										sqlStatement="Insert Into "+m_ODBC.tablePrefix+headerTableName+"(";
									}  
								}
								sqlValueSection="Values(";
							}
						}
						else
						{
							sqlStatement="";
							sqlValueSection="";
						}
						
						// Loop through the root columns
						for(int i=0;i<nHeaderCols;i++)
						{
							String headerValue="";
							if(!headerColsRootNode[i].equals(""))
							{
								elementName=CUtil.extractBetween("COL(", headerFields[i], ")");
								if(!elementName.equals(""))
								{
									Attr aux=CUtil.getAttributeNode(nodePlaceholder, headerColsRootNode[i]);
									if(aux!=null)
									{
										headerValue=CUtil.attributeValue(aux);
									}
									
									// Type 1 is text: optionally trimmed, then cut to its first
									// headerDecimals characters when that number is positive.
									if(headerType[i]==1)
									{
										if(trim)
										{
											headerValue=CUtil.trimValue(headerValue);
										}
										if(headerDecimals[i]>0)
										{
											headerValue=CUtil.left(headerValue, headerDecimals[i]);
										}
									}
									else if(headerType[i]==2)  // Number
									{
										// Type 2 is numeric: an absent or empty attribute becomes
										// 0, and with decimal separator ',' the value 3,5 becomes
										// 3.5.
										if(headerValue.equals(""))
										{
											headerValue="0";
										}
										else if(!decimalSeparator.equals(""))
										{
											headerValue=headerValue.replace(decimalSeparator, ".");
										}
									}
									else if(headerType[i]==3)
									{
										// Types 3, 4 and 5 reformat a date, time or date-time with
										// the given format when one is set, then cut it to the
										// maximum length.
										if(!headerDateFormat[i].equals(""))
										{
											headerValue=CUtil.formatDate(headerValue, headerDateFormat[i]);
										}
										if(headerDecimals[i]>0)
										{
											headerValue=CUtil.left(headerValue, headerDecimals[i]);
										}
									}
									else if(headerType[i]==4)
									{
										if(!headerDateFormat[i].equals(""))
										{
											headerValue=CUtil.formatTime(headerValue, headerDateFormat[i]);
										}
										if(headerDecimals[i]>0)
										{
											headerValue=CUtil.left(headerValue, headerDecimals[i]);
										}
									}
									else if(headerType[i]==5)
									{
										if(!headerDateFormat[i].equals(""))
										{
											headerValue=CUtil.formatDateTime(headerValue, headerDateFormat[i]);
										}
										if(headerDecimals[i]>0)
										{
											headerValue=CUtil.left(headerValue, headerDecimals[i]);
										}
									}
									
									currentElement=headerValue.replace("'","''");
									if(bAutoQuery)
									{
										sqlStatement=sqlStatement+"\""+elementName+"\",";
									}
									else
									{
										sqlStatement=sqlStatement+elementName+",";
									}
									
									// Quote modes 2 and 3 leave numeric literals and NULL bare;
									// any other mode always wraps the value in quotes.
									if(headerQuotes[i]==2 || headerQuotes[i]==3)
									{
										sqlValueSection=sqlValueSection+unquotedSqlValue(currentElement)+",";
									}
									else
									{
										sqlValueSection=sqlValueSection+"'"+currentElement+"',";
									}  
									continue;
								}
							}
							currentElement="";
						}
						
						// Loop through the row columns
						Element childNode=null;
						for(int j=0;j<nRowCols;j++)
						{
							// Type 1 takes the text of the child that findChildElement finds with
							// this entry's level and name; a missing child gives an empty value.
							if(rowType[j]==1)
							{
								childNode=CUtil.findChildElement(nodePlaceholder, rowLevel[j], rowElement[j], attribute, false);
								currentElement="";
								if(childNode!=null)
								{
									elementName=CUtil.extractBetween("COL(", rowFields[j], ")");
									if(!elementName.equals(""))
									{
										currentElement=CUtil.elementText(childNode);
									}
								}
							}          
							else if(rowType[j]==2)
							{
								currentElement="";
								if(childNode!=null)
								{
									elementName=CUtil.extractBetween("COL(", rowFields[j], ")");
									
									if(!elementName.equals(""))
									{
										Attr aux=CUtil.getAttributeNode(childNode, rowElement[j]);
										
										if(aux!=null)
										{
											currentElement=CUtil.attributeValue(aux);
										}
									}
									else
									{
										currentElement="";
									}
								}
								else
								{
									currentElement="";
								}
							}
							else if(rowType[j]==3)
							{
								// Type 3 runs the action numbered in the fields part as a separate
								// nested import with its own table. An empty element name hands it
								// the current record itself.
								if(rowElement[j].equals(""))
								{
									childNode=nodePlaceholder;
								}
								else
								{
									childNode=CUtil.findChildElement(nodePlaceholder, rowLevel[j], rowElement[j], attribute, false);
								}
								
								if(childNode!=null)
								{
									xmlNode[nLevel+1]=childNode;
									// Action numbers are 1-based: a fields part of 3 runs args[2],
									// and the number must lie between 1 and argCount+1.
									index2ForSpaces=CUtil.StringToInt(rowFields[j])-1;
									if(index2ForSpaces<0 || index2ForSpaces>argCount)
									{
										CDadosCarregados.setPrintCommand(getErrorState(args[index]), -1, "Error parsing action!\r\nAction index "+currentElement+" out of bounds."+errorMessage, "1.1511", args[index].index);
										if(m_ODBC.isLocal && nLevel==0)
										{
											m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
										}
										m_ODBC.disconnect();
										return false;
									}
									// No holders are passed, so this sub-level's columns never
									// join the current statement. Its failure still ends this
									// level.
									if(!importXmlNode(args, index2ForSpaces, argCount, xmlNode, nLevel+1, bAutoQuery, null, null))
									{
										if(m_ODBC.isLocal && nLevel==0)
										{
											m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
										}
										m_ODBC.disconnect();
										return false;
									}
								}
							}
							else if(rowType[j]==4)
							{
								// Type 4 also recurses, but it passes copies of the statement
								// built so far. A sub-level without a table appends its columns
								// and values to them, and the extended text then replaces this
								// record's statement.
								childNode=CUtil.findChildElement(nodePlaceholder, rowLevel[j], rowElement[j], attribute, false);
								
								if(childNode!=null)
								{
									xmlNode[nLevel+1]=childNode;
									index2ForSpaces=CUtil.StringToInt(rowFields[j])-1;
									if(index2ForSpaces<0 || index2ForSpaces>argCount)
									{
										CDadosCarregados.setPrintCommand(getErrorState(args[index]), -1, "Error parsing action!\r\nAction index "+currentElement+" out of bounds."+errorMessage, "1.1516", args[index].index);
										if(m_ODBC.isLocal && nLevel==0)
										{
											m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
										}
										m_ODBC.disconnect();
										return false;
									}
									// The sub-level appends its columns and values to this statement
									StringHolder locStatement=new StringHolder(sqlStatement);
									StringHolder locValues=new StringHolder(sqlValueSection);
									if(!importXmlNode(args, index2ForSpaces, argCount, xmlNode, nLevel+1, bAutoQuery, locStatement, locValues))
									{
										if(m_ODBC.isLocal && nLevel==0)
										{
											m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
										}
										m_ODBC.disconnect();
										return false;
									}
									sqlStatement=locStatement.value;
									sqlValueSection=locValues.value;
								}        
							}
							else if(rowType[j]==5)
							{
								// Type 5 takes the text of the record node itself.
								currentElement="";
								elementName=CUtil.extractBetween("COL(", rowFields[j], ")");
								
								if(nodePlaceholder!=null)
								{
									currentElement=CUtil.elementText(nodePlaceholder);
								}
							}
							
							// Types 3 and 4 never add a column here. The other kinds are converted
							// by data type just as header columns are, then appended.
							if((rowType[j]==1 || rowType[j]==2 || rowType[j]==5) && !elementName.equals(""))
							{
								if(rowDataType[j]==1)
								{
									if(trim)
									{
										currentElement=CUtil.trimValue(currentElement);
									}
									if(rowDecimals[j]>0)
									{
										currentElement=CUtil.left(currentElement, rowDecimals[j]);
									}
								}
								else if(rowDataType[j]==2)  // Number
								{
									// An empty numeric value becomes 0 so the statement still
									// carries a literal for the column.
									if(currentElement.equals(""))
									{
										currentElement="0";
									}
									else if(!decimalSeparator.equals(""))
									{
										currentElement=currentElement.replace(decimalSeparator, ".");
									}
								}
								else if(rowDataType[j]==3)
								{
									if(!rowDateFormat[j].equals(""))
									{
										currentElement=CUtil.formatDate(currentElement, rowDateFormat[j]);
									}
									if(rowDecimals[j]>0)
									{
										currentElement=CUtil.left(currentElement, rowDecimals[j]);
									}
								}
								else if(rowDataType[j]==4)
								{
									if(!rowDateFormat[j].equals(""))
									{
										currentElement=CUtil.formatTime(currentElement, rowDateFormat[j]);
									}
									if(rowDecimals[j]>0)
									{
										currentElement=CUtil.left(currentElement, rowDecimals[j]);
									}
								}
								else if(rowDataType[j]==5)
								{
									if(!rowDateFormat[j].equals(""))
									{
										currentElement=CUtil.formatDateTime(currentElement, rowDateFormat[j]);
									}
									if(rowDecimals[j]>0)
									{
										currentElement=CUtil.left(currentElement, rowDecimals[j]);
									}
								}
								currentElement=currentElement.replace("'", "''");
								
								if(bAutoQuery)
								{
									sqlStatement=sqlStatement+"\""+elementName+"\",";
								}
								else
								{
									sqlStatement=sqlStatement+elementName+",";
								}  
								
								if(rowQuotes[j]==2 || rowQuotes[j]==3)
								{
									sqlValueSection=sqlValueSection+unquotedSqlValue(currentElement)+",";
								}
								else
								{
									sqlValueSection=sqlValueSection+"'"+currentElement+"',";
								}  
							}
						}
						
						// Loop through default columns list
						for(int k=0;k<nDefCols;k++)
						{
							// Default columns add values that do not come from this record's own
							// elements. Type 1 evaluates its expression; type 2 follows a path
							// from the record of this or an enclosing level.
							if(defColType[k]==1)  // Default value
							{
								if(defColDataType[k]==2)  // Number
								{
									currentElement=evaluateText(defColPath[k], getVars(args[index]));
								}
								else
								{
									currentElement=evaluateString(defColPath[k], getVars(args[index]));
								}
							}
							else if(defColType[k]==2)  // xpath
							{
								// The level must name this level or an enclosing one, since only
								// xmlNode[0] to xmlNode[nLevel] hold records of the current
								// branch.
								if(defColLevel[k]<0 || defColLevel[k]>nLevel)
								{
									CDadosCarregados.setPrintCommand(getErrorState(args[index]), -1, "Error parsing default element!\r\nTable index "+CUtil.intToString(defColLevel[k])+" out of bounds."+errorMessage, "1.1517", args[index].index);
									if(m_ODBC.isLocal && nLevel==0)
									{
										m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
									}
									m_ODBC.disconnect();
									return false;
								}
								
								Element defNode=xmlNode[defColLevel[k]];
								int offset=defColOffset[k]; 
								// Each step, separated by character 7, descends one child. A
								// missing step ends the walk and gives an empty value, and only
								// the first step uses the stored offset.
								CMyToken tokenPath=new CMyToken(defColPath[k], defaultSeparator);
								
								while(tokenPath.HasTokens())
								{	
									String pathElement=evaluateString(tokenPath.GetNextToken(), getVars(args[index]));
									if(!pathElement.equals(""))
									{
										defNode=CUtil.findChildElement(defNode, offset, pathElement, attribute, false);
										if(defNode==null)
										{
											break;
										}
									}
									offset=0; 
								}
								
								if(defNode!=null)
								{
									currentElement=CUtil.elementText(defNode);
								}
								else
								{
									currentElement="";
								}
							}
							
							elementName=CUtil.extractBetween("COL(", defColFields[k], ")");
								
							if(!elementName.equals(""))
							{
								if(defColDataType[k]==1)
								{
									if(trim)
									{
										currentElement=CUtil.trimValue(currentElement);
									}
									if(defColDecimals[k]>0)
									{
										currentElement=CUtil.left(currentElement, defColDecimals[k]);
									}
								}
								else if(defColDataType[k]==2)  // Number
								{
									if(currentElement.equals(""))
									{
										currentElement="0";
									}
									else if(!decimalSeparator.equals(""))
									{
										currentElement=currentElement.replace(decimalSeparator, ".");
									}
								}
								else if(defColDataType[k]==3)
								{
									if(!defColDateFormat[k].equals(""))
									{
										currentElement=CUtil.formatDate(currentElement, defColDateFormat[k]);
									}
									if(defColDecimals[k]>0)
									{
										currentElement=CUtil.left(currentElement, defColDecimals[k]);
									}
								}
								else if(defColDataType[k]==4)
								{
									if(!defColDateFormat[k].equals(""))
									{
										currentElement=CUtil.formatTime(currentElement, defColDateFormat[k]);
									}
									if(defColDecimals[k]>0)
									{
										currentElement=CUtil.left(currentElement, defColDecimals[k]);
									}
								}
								else if(defColDataType[k]==5)
								{
									if(!defColDateFormat[k].equals(""))
									{
										currentElement=CUtil.formatDateTime(currentElement, defColDateFormat[k]);
									}
									if(defColDecimals[k]>0)
									{
										currentElement=CUtil.left(currentElement, defColDecimals[k]);
									}
								}
								currentElement=currentElement.replace("'", "''");
								
								if(bAutoQuery)
								{
									sqlStatement=sqlStatement+"\""+elementName+"\",";
								}
								else
								{
									sqlStatement=sqlStatement+elementName+",";
								}
								
								// Under quote modes 2 and 3, type 1 expression results go in bare
								// exactly as evaluated, while path values pass through
								// unquotedSqlValue first.
								if(defColQuotes[k]==2 || defColQuotes[k]==3)
								{
									if(defColType[k]==2)
									{
										sqlValueSection=sqlValueSection+unquotedSqlValue(currentElement)+",";
									}
									else
									{
										sqlValueSection=sqlValueSection+currentElement+",";
									}
								}
								else
								{
									sqlValueSection=sqlValueSection+"'"+currentElement+"',";
								}  
							}
						}
						
						// Now add the record to the table (or insert statement depending on importSource)
						if(!headerTableName.equals(""))
						{
							// Both parts end with a comma, which is dropped before the closing
							// parenthesis: Insert Into T(A,B, and Values('x',1, give Insert Into
							// T(A,B) Values('x',1).
							sqlQuery=CUtil.left(sqlStatement, sqlStatement.length()-1)+") "+CUtil.left(sqlValueSection, sqlValueSection.length()-1)+")";
							toCommit=m_ODBC.executeQuery(sqlQuery);
	
							if(!toCommit)
							{
								// With abortOnError the first failed row ends the import.
								// Otherwise the failure is recorded and the remaining rows are
								// still inserted; the last error code and all collected messages
								// are reported at the end.
								if(abortOnError)
								{
									CDadosCarregados.setPrintCommand(getErrorState(args[index]), m_ODBC.errorCode, "Error inserting record into database!\r\n"+m_ODBC.errorMessage+"\r\n"+sqlQuery, "1.1518", args[index].index);
									if(m_ODBC.isLocal && nLevel==0)
									{
										m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
									}
									m_ODBC.disconnect();
									return false;
								}
								else
								{
									errorCode=m_ODBC.errorCode;
									errorMessage=errorMessage+"Error inserting record into database!\r\n"+m_ODBC.errorMessage+"\r\n"+sqlQuery+"\r\n\r\n";
									errorSection="1.1519";
								}
							}  
						}
						else
						{
							// Without a table, this level's column and value text is appended to
							// the caller's holders, once per record.
							if(insStatement!=null)
							{
								insStatement.value=insStatement.value+sqlStatement;
							}
							if(insValues!=null)
							{
								insValues.value=insValues.value+sqlValueSection;
							}
						}
						
						if(rowList.equals(""))
						{
							break;
						}
					}
					
					// Commits the transaction opened at the top level; a failed commit is reported
					// as -106.
					if(m_ODBC.isLocal && nLevel==0)
					{
						boolean success=false;
						success=m_ODBC.commitTransaction("K_INTERNAL_XMLImportToTable");
						if(!success)
						{
							CDadosCarregados.setPrintCommand(getErrorState(args[index]), -106, "Error commiting transaction!\r\n"+m_ODBC.errorMessage+"\r\n"+sqlQuery, "1.1522", args[index].index);
							m_ODBC.disconnect();
							return false;
						}
					}
					
					m_ODBC.disconnect();
					
					// Row errors collected without abortOnError make the call return false even
					// though the commit succeeded.
					if(errorCode==0)
					{
						CDadosCarregados.clearPrintCommand(getErrorState(args[index]));
						return true;
					}
					
					CDadosCarregados.setPrintCommand(getErrorState(args[index]), errorCode, errorMessage, errorSection, args[index].index);
					return false;
				}
			}
		}
		
		// Reached only when the level limit is hit or the configuration fails to load, so the
		// value returned here is always false.
		return result;
	}

	// Values read from the XML are written without quotes only when they are numeric literals or NULL
	private static String unquotedSqlValue(String value)
	{
		String v=value.trim();
		// Matches an optional sign, digits with an optional fraction or a fraction with a leading
		// dot, and an optional exponent. So 12, -3.5, .5, 7. and 1e-3 stay bare, while 12a is
		// quoted.
		if(v.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?") || v.equalsIgnoreCase("null"))
		{
			// The untrimmed value is returned, so surrounding spaces reach the SQL text unchanged.
			return value;
		}
		return "'"+value+"'";
	}
}
