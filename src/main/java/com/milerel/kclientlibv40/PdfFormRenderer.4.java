package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;
import java.io.FileOutputStream;

/**
 * Renders a form file of <XX ...> commands into printer text, then sends it in chunks to a printer
 * or writes it to a file.
 */
public class PdfFormRenderer
{
	/**
	 * Also bounds the MMFields indices used in tag expansion.
	 */
	final static int PW_TOTAL_PAGES_MAX = 100;
	
	
	PdfDocument.PageInfo pdf_pageInfo;
	CMyFormDlg formDlg;
	PrintContext printContext;
	PdfDocument pdf_doc;
	boolean encryptedFiles;
	String basePath;
	TextFileReader reader;
	int repeats;
	String[] MMFields;
	String bmpPath;
	String sourceText;
	String serialNumber;
	String numberText;
	int currentColumn;
	String DataQ;
	String HoraQ;
	String NumDec;
	String NumMil;
	String TerminalLine;
	boolean SkipCurrChar;
	boolean inVarArea;
	boolean DontEdit;
	String NextCurString;
	String Bfr;
	int NextCurIt;
	int BfrIt;
	int pageNumber;
	double XO;
	double YO;
	boolean expandVariables;
	boolean ReplayNextCur;
	int extraLineFeeds;
	int copiesLeft;
	String outputText;
	double C0;
	double currentLine;
	double pageHeight;
	double initialPageHeight;
	double pageWidth;
	double leftMargin;
	double topMargin;
	double rightMargin;
	double bottomMargin;
	double cursorX;
	double cursorY;
	boolean aborted;
	boolean page1;
	int[] ItUp;
	String[] RegionTx;
	int[] ItTP;
	String[] NextBackCurString;
	boolean[] InRegion;
	boolean[] InRegionTx;
	int twb;
	int tel;
	char[] tez;
	int MaxRetry;
	String prefixo;

	
	/**
	 * Replaces [<...>] tags in the command in place. Returns true only when the command was
	 * rewritten.
	 */
	boolean CmME(StringHolder cmd)
	{
		boolean expanded = false;
		String value = "";
		String upper = cmd.value.toUpperCase();
	
		// only commands with a SELECT or a '{' get their [<...>] tags replaced
		if ((upper.indexOf("SELECT")>=0) || (upper.indexOf('{')>=0))
		{
			String Cd = "";
		
			for(int i=0; i<cmd.value.length(); i++)
			{
				char c = cmd.value.charAt(i);
				// Text outside [...] is copied as it is. The brackets are dropped together with
				// the tag.
				if (c!='[')
				{
					Cd+=String.valueOf(c);
					continue;
				}
				
		
				i++;
		
				String tag = "";
				for(; i<cmd.value.length(); i++)
				{
					c = cmd.value.charAt(i);
					if (c==']') 
						break;
		
					tag+=String.valueOf(c);
				}
				
				// A '[' with no closing ']' ends the scan with cmd unchanged, and false is
				// returned.
				if (c!=']')
					return expanded;
		
				if (tag.equalsIgnoreCase("<DA>"))
				{
					StringHolder dateStr = new StringHolder("");
					CUtil.fillNowDateTime(dateStr, new StringHolder(""));

					value = dateStr.value;
				}
				else
				if (tag.equalsIgnoreCase("<HA>"))
				{
					StringHolder dateStr = new StringHolder("");
					
					StringHolder timeStr = new StringHolder("");
					CUtil.fillNowDateTime(dateStr, timeStr);

					value = timeStr.value;
				}
				else
				if (tag.equalsIgnoreCase("<EXR>"))
				{	
					value = bmpPath;
				}
				else
				if (tag.equalsIgnoreCase("<TIP>"))
				{
					value = sourceText;
				}
				else
				if (tag.equalsIgnoreCase("<TPD>"))
				{
					value = sourceText;
				}
				else
				if (tag.equalsIgnoreCase("<SER>"))
				{
					value = serialNumber;
				}
				else
				if (tag.equalsIgnoreCase("<NUM>"))
				{
					value = numberText;
				}
				else
				if (tag.equalsIgnoreCase("<PRINTER_TYPE>"))
				{
					value = CUtil.intToString(CDadosCarregados.errorCode); 
				}
				else
				if ( (CUtil.left(tag, 3).equals("<MM")) && (CUtil.right(tag, 1).equals(">")) )
				{
					// <MMn>, <RVARn> and <RVAR(n)> index MMFields. An index outside 0..99 gives an
					// empty value.
					int idx = CUtil.StringToInt(CUtil.extractBetweenOptional("<MM", tag, ">", false));
					if ((idx>=0) && (idx<PW_TOTAL_PAGES_MAX))
						value = MMFields[idx];
					else
						value = "";
				}
				else
				if ( (CUtil.left(tag, 5).equalsIgnoreCase("<RVAR")) && (CUtil.right(tag, 1).equals(">")) )
				{
					int idx;
					
					if ((CUtil.left(tag, 6).equalsIgnoreCase("<RVAR(")) && (CUtil.right(tag, 2).equals(")>")))
						idx = CUtil.StringToInt(CUtil.extractBetweenOptional("<RVAR(", tag, ")>", false));
					else
						idx = CUtil.StringToInt(CUtil.extractBetweenOptional("<RVAR", tag, ">", false));
					
					if ((idx>=0) && (idx<PW_TOTAL_PAGES_MAX))
						value = MMFields[idx];
					else
						value = "";
				}
				
		
				Cd+=value;
			}
			
			cmd.value = Cd;
			expanded = true;
		}
		
		return expanded;
	}
	
	/**
	 * Skips text up to the next '<', reads one command with its parameters and body, and passes it
	 * to applyCommand2. Returns false on malformed or truncated input.
	 */
	boolean ldCmd(StringHolder cmd, String[] tokens, IntHolder nt, StringHolder BfrTemp)
	{
		boolean ok = false;
		
		CharHolder hldCh = new CharHolder('\0');
		if (!ReadChr(hldCh))
			return ok;
		
		do
		{
			if (hldCh.value!='<')
				continue;
			
			// A command name is exactly two characters, optionally after '/', such as "CT" or
			// "/CT". A '>' or a space in these positions fails the read.
			cmd.value = "";
			if (!ReadChr(hldCh) || (hldCh.value=='>') || (hldCh.value==' '))
				return ok;
			
			cmd.value = String.valueOf(hldCh.value);
			if (hldCh.value=='/')
			{
				if (!ReadChr(hldCh) || (hldCh.value=='>') || (hldCh.value==' '))
					return ok;
				cmd.value += String.valueOf(hldCh.value);
			}
			
			if (!ReadChr(hldCh) || (hldCh.value=='>') || (hldCh.value==' '))
				return ok;
			
			cmd.value += String.valueOf(hldCh.value);
		
			nt.value = 0;
			
			if (!ReadChr(hldCh))
				return ok;
			
			// A command without parameters goes straight to applyCommand2 with nt 0.
			if (hldCh.value=='>')
			{
				applyCommand2(cmd, tokens, nt, BfrTemp);	
				return true;
			}
			
			if (hldCh.value!=' ')
				return ok;
			
			// read the space separated parameters up to the closing '>'
			while (hldCh.value!='>')
			{
				if (!ReadChr(hldCh))
					return ok;
				
				twb = 0;
				boolean fItemQuoted;
				
				readItem:
				for(;;)
				{
					if ((hldCh.value=='>') || (hldCh.value==' ')) 
					{
						fItemQuoted = false;
						break;
					}

					// The quotes are removed, and spaces and '>' inside them do not end the item.
					// Input that ends before the closing quote fails the command.
					if (hldCh.value=='"')
					{
						if (ReadChr(hldCh))
						{
							do
							{
								if (hldCh.value=='"')
								{
									fItemQuoted = true;
									break readItem;
								}
								TxtEz(1);
								tez[twb] = hldCh.value;
								twb++;
							}
							while (ReadChr(hldCh));
						}
						return ok;
					}
					
					if (hldCh.value=='\'')  
					{
						if (ReadChr(hldCh))
						{
							do
							{
								if (hldCh.value=='\'')
								{
									fItemQuoted = true;
									break readItem;
								}
								TxtEz(1);
								tez[twb] = hldCh.value;
								twb++;
							}
							while (ReadChr(hldCh));
						}
						return ok;
					}
					
					// a nested <...> is copied whole into the parameter
					innerTag:
					{
						if (hldCh.value=='<')
						{
							TxtEz(1);
							tez[twb] = hldCh.value;
							twb++;
							if (ReadChr(hldCh))
							{
								do
								{
									// Breaking here leaves hldCh at '>', and the code below
									// appends it, so the whole nested tag, both brackets included,
									// goes into the parameter.
									if (hldCh.value=='>')
										break innerTag;
									TxtEz(1);
									tez[twb] = hldCh.value;
									twb++;
								}
								while (ReadChr(hldCh));
							}
							return ok;
						}
					}
					
					TxtEz(1);
					tez[twb] = hldCh.value;
					twb++;
					if (!ReadChr(hldCh))
						return ok;
				}
				
				tokens[nt.value] = String.valueOf(tez, 0, twb);
				// Runs of spaces give empty unquoted items, which are dropped. A quoted "" is kept
				// as an empty parameter.
				if (!fItemQuoted && tokens[nt.value].equals(""))
					continue;
				
				nt.value++;
			}
		
		
			// CT and DN take the text up to the next '<' as their body. That '<' must start the
			// closing tag in exact upper case, for example "</CT>".
			if (cmd.value.equalsIgnoreCase("CT"))
			{
				twb = 0;
		
				while (hldCh.value!='<')
				{
					if (!ReadChr(hldCh))
						return ok;
					
					if (hldCh.value!='<')
					{
						TxtEz(1);
						tez[twb] = hldCh.value;
						twb++;
					}
				}

				BfrTemp.value = String.valueOf(tez, 0, twb);
		
				if (!ReadChr(hldCh) || (hldCh.value!='/') || !ReadChr(hldCh) || (hldCh.value!='C') || !ReadChr(hldCh)
						|| (hldCh.value!='T') || !ReadChr(hldCh) || (hldCh.value!='>'))
					return ok;
			}
		
			
			if (cmd.value.equalsIgnoreCase("DN"))
			{
				twb = 0;
		
				while (hldCh.value!='<')
				{
					if (!ReadChr(hldCh))
						return ok;
					
					if (hldCh.value!='<')
					{
						TxtEz(1);
						tez[twb] = hldCh.value;
						twb++;
					}
				}
		
				BfrTemp.value = String.valueOf(tez, 0, twb);

				if (!ReadChr(hldCh) || (hldCh.value!='/') || !ReadChr(hldCh) || (hldCh.value!='D') || !ReadChr(hldCh)
						|| (hldCh.value!='N') || !ReadChr(hldCh) || (hldCh.value!='>'))
					return ok;
			}
		
			
			// The body runs up to </SQ> and keeps its quotes. Variables in it are expanded only
			// while expandVariables is set.
			if (cmd.value.equalsIgnoreCase("SQ"))
			{
				twb = 0;
				boolean fOtk = false;
		
				// a '<' inside double quotes does not end the text
				while ((hldCh.value!='<') || (fOtk))
				{
					if (!ReadChr(hldCh))
						return ok;
					
					if ((hldCh.value!='<') || (fOtk))
					{
						TxtEz(1);
						tez[twb] = hldCh.value;
						twb++;
					}
		
					if (hldCh.value=='"')
					{
						if (!fOtk)
						{
							fOtk=true;
							continue;
						}
						fOtk=false;
					}
				}
				
				BfrTemp.value = String.valueOf(tez, 0, twb);
				
				if (!ReadChr(hldCh) || (hldCh.value!='/') || !ReadChr(hldCh) || (hldCh.value!='S') || !ReadChr(hldCh)
						|| (hldCh.value!='Q') || !ReadChr(hldCh) || (hldCh.value!='>'))
					return ok;
				
				if (expandVariables)
					BfrTemp.value = expandVars(BfrTemp.value);
			}
		
			
			if (cmd.value.equalsIgnoreCase("IM"))
			{
				// With six parameters the first one is the image text and is always expanded. The
				// rest move down one slot, so both forms leave five parameters.
				if (nt.value==6)
				{
					BfrTemp.value = expandVars(tokens[0]);
				
					tokens[0] = tokens[1];
					tokens[1] = tokens[2];
					tokens[2] = tokens[3];
					tokens[3] = tokens[4];
					tokens[4] = tokens[5];
					
					nt.value = 5;
				} 
				else
				if (nt.value==5)
				{
					twb = 0;
					boolean fOtk = false;
			
					while ((hldCh.value!='<') || (fOtk))
					{
						if (!ReadChr(hldCh))
							return ok;
						
						if ((hldCh.value!='<') || (fOtk))
						{
							TxtEz(1);
							tez[twb] = hldCh.value;
							twb++;
						}
			
						if (hldCh.value=='"')
						{
							if (!fOtk)
							{
								fOtk=true;
								continue;
							}
							
							fOtk=false;
						}
					}
					
					BfrTemp.value = String.valueOf(tez, 0, twb);
					
					if (!ReadChr(hldCh) || (hldCh.value!='/') || !ReadChr(hldCh) || (hldCh.value!='I') || !ReadChr(hldCh)
							|| (hldCh.value!='M') || !ReadChr(hldCh) || (hldCh.value!='>'))
						return ok;
					
					if (expandVariables)
						BfrTemp.value = expandVars(BfrTemp.value);
				}
			}

			
			applyCommand2(cmd, tokens, nt, BfrTemp);
			
			return true;
		}
		while (ReadChr(hldCh));
		
		return ok;
	}

	boolean ReadChr(CharHolder sOt)
	{
		boolean ok = false;
		
		// Sources are tried in a fixed order: the NextCurString replay, then the region buffers,
		// then the Bfr replay, and the file only when nothing is replaying. A replay that runs out
		// returns false instead of falling through to the file.
		if (NextCurIt>=0)
		{
			// replaying NextCurString
			if (NextCurIt<NextCurString.length())
			{
				sOt.value = NextCurString.charAt(NextCurIt);
				NextCurIt++;
				ok = true;
			}
			return ok;
		}
		
		if (BfrIt<0)
		{
			// Only the lowest level with an active cursor is replayed.
			for(int i=0; i<repeats; i++)
			{
				if (ItUp[i]>=0)
				{
					if (ItUp[i]<RegionTx[i].length())
					{
						sOt.value = RegionTx[i].charAt(ItUp[i]);
						ItUp[i]++;
						ok = true;
					}
					return ok;
				}
			}
			
			// Back buffers are searched from the deepest level down.
			for(int i=repeats-1; i>=0; i--)
			{
				if (ItTP[i]>=0)
				{
					if (ItTP[i]<NextBackCurString[i].length())
					{
						sOt.value = NextBackCurString[i].charAt(ItTP[i]);
						ItTP[i]++;
						
						// deeper levels keep recording the replayed characters
						i++;
						for(; i<repeats; i++)
						{
							if (InRegion[i])  
								NextBackCurString[i] += String.valueOf(sOt.value);
							if (InRegionTx[i])  
								RegionTx[i] += String.valueOf(sOt.value);
						}
						ok = true;
					}
					return ok;
				}	
			}


			// A character read from the file is appended to every buffer that is recording, so it
			// can be replayed later.
			boolean read = reader.ReadChr(sOt);
			if (read)
			{
				if (DontEdit)
					Bfr += String.valueOf(sOt.value);

				if (inVarArea)
					NextCurString += String.valueOf(sOt.value);

				for(int i=0; i<repeats; i++)
				{
					if (InRegion[i])  
						NextBackCurString[i] += String.valueOf(sOt.value);

					if (InRegionTx[i])  
						RegionTx[i] += String.valueOf(sOt.value);
				}
			}
			return read;
		}
		
		// replaying Bfr
		if (BfrIt<Bfr.length())
		{
			sOt.value = Bfr.charAt(BfrIt);
			BfrIt++;
			ok = true;
		}
		
		return ok;
	}

	void applyCommand2(StringHolder cmd, String[] tokens, IntHolder nt, StringHolder BfrTemp)
	{
		if (cmd.value.equalsIgnoreCase("S1"))
		{
			// The level number goes in front as tokens[0] and the last original parameter becomes
			// the SQL text, so nt ends where it began. For example <S1 a b> becomes SQ with tokens
			// "1","a", nt 1 and BfrTemp "b". tokens must hold one more entry than nt.
			for(int i=nt.value; i>0; i--)
				tokens[i] = tokens[i-1];
			
			tokens[0] = "1";
			cmd.value = "SQ";
			nt.value = nt.value + 1;
		
			BfrTemp.value = tokens[(nt.value-1)];
			
			nt.value = nt.value - 1;
		}	
		else
		if (cmd.value.equalsIgnoreCase("S2"))
		{
	
			for(int i=nt.value; i>0; i--)
				tokens[i] = tokens[i-1];
			
			tokens[0] = "2";
			cmd.value = "SQ";
			nt.value = nt.value + 1;
	
			BfrTemp.value = tokens[(nt.value-1)];
			
			nt.value = nt.value - 1;
		}
		else
		if (cmd.value.equalsIgnoreCase("S3"))
		{
	
			for(int i=nt.value; i>0; i--)
				tokens[i] = tokens[i-1];
			
			tokens[0] = "3";
			cmd.value = "SQ";
			nt.value = nt.value + 1;
		
			BfrTemp.value = tokens[(nt.value-1)];  
			
			nt.value = nt.value - 1;
		}	
		else
		if (cmd.value.equalsIgnoreCase("PD"))
		{
	
			// PD with no parameters gets the default parameter "2".
			if (nt.value==0)
			{
				tokens[0] = "2";
				nt.value = nt.value + 1;
			}
		}
		else
		if (cmd.value.equalsIgnoreCase("DT"))
		{
		
			// DT and D2 become LP with "2" or "3" put in front. Their closing tags map to /LP.
			tokens[1] = tokens[0];
			tokens[0] = "2";
			cmd.value = "LP";
			nt.value = nt.value + 1;
		}
	
		else
		if (cmd.value.equalsIgnoreCase("/DT"))
		{
			cmd.value = "/LP";
		}
	
		else
		if (cmd.value.equalsIgnoreCase("D2"))
		{

			tokens[1] = tokens[0];
			tokens[0] = "3";
			cmd.value = "LP";
			nt.value = nt.value + 1;
		}
	
		else
		if (cmd.value.equalsIgnoreCase("/D2"))
		{
			cmd.value = "/LP";
		}
	}

	// makes room in tez for "extra" more characters
	void TxtEz(int extra)
	{
		// Keeps at least 10 spare slots past twb+extra by doubling. With tel 16, twb 6 and extra
		// 1, 17 > 16, so tez grows to 32 and its first 6 chars are copied. The doubling loop ends
		// only when tel is positive.
		if (twb+extra+10>tel)
		{
			int newLength = tel*2;
			while(twb+extra+10>newLength)
				newLength = newLength*2;

			char[] newArray = new char[newLength];
			System.arraycopy(tez,0, newArray,0, twb);
			tez = newArray;
			tel = newLength;
		}
	}

	String expandVars(String value)
	{
		String result;
		
		// Without a form dialog the only change is removing double quotes. Predefined tags are
		// replaced in both cases.
		if (formDlg==null)
		{			
			result = value.replace("\"", "");
		}
		else
		{
			TempVars tempVars = new TempVars();
				
			tempVars.errorState = new TextOptions();
			tempVars.errorState.tamanhoMax = 0;
			tempVars.errorState.alin = 0;
			tempVars.errorState.prefixo = "";
			tempVars.errorState.sufixo = "";
			
			tempVars.recordCount = new IntHolder(0);
			tempVars.popup = new IntHolder(0);
			
			tempVars.subProjectPrefix = prefixo;
			
			VariableList varDouble = new VariableList(null);
			BarCanvas rStrVars = new BarCanvas(null);
			
			CDadosCarregados.lookupVariableArrays(prefixo, varDouble, rStrVars);
			
			tempVars.variaveisProject = varDouble.values;
			tempVars.variaveisStringProject = rStrVars.texts;
						
			result = formDlg.proj.formatRemoteVariables(value, tempVars, 1, 1, null, true, false, "", null, 0, MMFields, PW_TOTAL_PAGES_MAX);
		}
		
		return expandPredefinedVars(result);
	}
	
	String expandPredefinedVars(String s)
	{
		String value = s.replace("[<EXR>]", bmpPath);
		value = value.replace("[<TIP>]", sourceText);
		value = value.replace("[<TPD>]", sourceText);		
		value = value.replace("[<SER>]", serialNumber);
		value = value.replace("[<NUM>]", numberText);

		value = value.replace("[<PRINTER_TYPE>]", CUtil.intToString(CDadosCarregados.errorCode));
	
		for(int i=0; i<PW_TOTAL_PAGES_MAX; i++)
		{
			// Stops once no "[<" remains, so most strings skip the 100 index passes. Tags must
			// match exactly, for example "[<MM5>]".
			if (value.indexOf("[<")<0)
				break;

			value = value.replace("[<MM"+CUtil.intToString(i)+">]", MMFields[i]);
		
			value = value.replace("[<RVAR"+CUtil.intToString(i)+">]", MMFields[i]);
			value = value.replace("[<RVAR("+CUtil.intToString(i)+")>]", MMFields[i]);
		}
		
		return value;
	}
	
	/**
	 * Returns true when finished or aborted. On failure it calls setError and returns false.
	 */
	boolean printForm(int mode, String fileName, String outputFile)
	{
		pageNumber = 1;
		XO = 0.0;
		expandVariables = true;
		SkipCurrChar = false;
		inVarArea = false;
		DontEdit = false;
		ReplayNextCur = false;
		NextCurString = "";
		YO = 0.0;
		page1 = false;
		NextCurIt = -1;
		BfrIt = -1;
		currentColumn = 0;
		DataQ = "YYYY-MM-DD";
		HoraQ = "HH:MM:SS";
		NumDec = ".";
		NumMil = "";
		extraLineFeeds = 0;
		outputText = "";
		String[] tokens = new String[60];
		StringHolder cmd = new StringHolder("");
		new StringHolder("");
		IntHolder nt = new IntHolder(0);
		currentLine = 1.0;
		pageHeight = 0.0;
		
		TextFileReader fileReader = new TextFileReader(500);
		fileReader.encrypted = encryptedFiles;
		if (fileReader.encrypted)
			fileReader.password = "xpto";
		
		if (!fileReader.open(fileName))
		{
			setError(199, CDadosCarregados.getMessage(0, fileName, 1, ""));
			return false;
		}
		
		reader = fileReader;
		// The header is an optional NI (copies), then an optional PR, then an optional PP (page
		// size and margins), in that order. Commands are then read up to EF.
		if (!readCommand(cmd, tokens, nt))
		{
			setError(200, CDadosCarregados.getMessage(4));
			return false;
		}
		
		if (cmd.value.equalsIgnoreCase("NI"))
		{
			if (nt.value!=1)
			{
				setError(201, CDadosCarregados.getMessage(5, "NI", -1, ""));
				return false;
			}
			
			// Only the first pass takes the copy count from NI. Later recursive passes find
			// copiesLeft already set and keep counting it down.
			if (copiesLeft<0)
				copiesLeft = CUtil.StringToInt(tokens[0]);
			
			if (!readCommand(cmd, tokens, nt))
			{
				setError(202, CDadosCarregados.getMessage(4));
				return false;
			}
		}
		
		if (cmd.value.equalsIgnoreCase("PR") && !readCommand(cmd, tokens, nt))
		{
			setError(203, CDadosCarregados.getMessage(4));
			return false;
		}
		
		initPage();
		cursorX = 0.0;
		cursorY = 0.0;
		
		if (cmd.value.equalsIgnoreCase("PP"))
		{
			pageWidth = CUtil.StringToDouble(tokens[0]);
			pageHeight = CUtil.StringToDouble(tokens[1]);
			leftMargin = CUtil.StringToDouble(tokens[2]);
			topMargin = CUtil.StringToDouble(tokens[3]);
			rightMargin = CUtil.StringToDouble(tokens[4]);
			bottomMargin = CUtil.StringToDouble(tokens[5]);
			initialPageHeight = pageHeight;
			
			// Each top margin line is a space plus a line end. The left margin adds one space per
			// whole unit.
			if (topMargin>0.0)
			{
				for(int l=0; l<topMargin; l++)
					outputText = outputText + " " + TerminalLine;
			}
			
			if (leftMargin>0.0)
				outputText = outputText + CUtil.replicate(" ", (int) leftMargin);
			
			if (!readCommand(cmd, tokens, nt))
			{
				setError(204, CDadosCarregados.getMessage(4));
				return false;
			}
		}
		
		while (!cmd.value.equalsIgnoreCase("EF"))
		{
			if (!expandVariables)
			{
				if (!readCommand(cmd, tokens, nt))
				{
					setError(209, CDadosCarregados.getMessage(10));
					return false;
				}
			}
			else
			if (!readCommand(cmd, tokens, nt))
			{
				setError(211, CDadosCarregados.getMessage(10));
				return false;
			}
		}
		
		// fill the rest of the page with empty lines
		if (pageHeight>0.0)
		{
			// Pads with line ends up to the page height less the top margin. With pageHeight 60,
			// topMargin 3 and currentLine 1, 56 line ends are added.
			while (currentLine<pageHeight-topMargin)
			{
				outputText = outputText + TerminalLine;
				currentLine += 1.0;
			}
		}
		
		for(int l=0; l<extraLineFeeds; l++)
			outputText = outputText + TerminalLine;
		
		outputText = outputText + CDadosCarregados.printEndSequence;
		
		// An aborted form sends nothing and returns true without counting a copy.
		if (aborted)
		{
			fileReader.close();
			return true;
		}
		
		if (outputFile.equals(""))
		{
			int retries = 0;
			while (true)
			{
				// Connection types 4 and 5 use the text printer. Other types use the byte printer,
				// and only in mode 0.
				if ((CDadosCarregados.printerConnectionType!=4) && (CDadosCarregados.printerConnectionType!=5))
				{
					if (mode==0)
					{
						StringHolder err = new StringHolder("");
						if (!openBytePrinter(err))
						{
							// Opening is retried every 3 seconds, so up to MaxRetry+1 attempts are
							// made before failing.
							if (retries>=MaxRetry)
							{
								setError(214, CDadosCarregados.getMessage(15) + "\r\n" + err.value);
								fileReader.close();
								return false;
							}
							CUtil.sleep(3000);
							retries++;
							continue;
						}
					}
				}
				else
				{
					StringHolder err = new StringHolder("");
					if (!openTextPrinter(err))
					{
						if (retries>=MaxRetry)
						{
							setError(212, CDadosCarregados.getMessage(15) + "\r\n" + err.value);
							fileReader.close();
							return false;
						}
						CUtil.sleep(3000);
						retries++;
						continue;
					}
				}
				
				// send the output in blocks of 100 characters
				int chunk = 0;
				int passes = 0;
				while (true)
				{
					passes++;
					// For example 250 characters go out as 100, 100 and 50. The empty part after
					// them closes the printer.
					String part = CUtil.mid(outputText, chunk*100, 100);
					if (part.equals(""))
					{
						if ((CDadosCarregados.printerConnectionType!=4) && (CDadosCarregados.printerConnectionType!=5))
						{
							if (mode==0)
							{
								// Each send and the close wait printDelay milliseconds, or 250
								// when printDelay is not positive.
								if (CDadosCarregados.printDelay<=0)
									CUtil.sleep(250);
								else
									CUtil.sleep(CDadosCarregados.printDelay);
								closeBytePrinter();
							}
							break;
						}
						
						if (CDadosCarregados.printDelay<=0)
							CUtil.sleep(250);
						else
							CUtil.sleep(CDadosCarregados.printDelay);
						closeTextPrinter();
						break;
					}
					
					if ((CDadosCarregados.printerConnectionType!=4) && (CDadosCarregados.printerConnectionType!=5))
					{
						if (mode==0)
						{
							StringHolder err = new StringHolder("");
							if (!sendBytes(CUtil.toBytes(part), 0, part.length(), err))
							{
								setError(603, CDadosCarregados.getMessage(21) + "\r\n" + err);
								fileReader.close();
								closeBytePrinter();
								return false;
							}
							
							if (CDadosCarregados.printDelay<=0)
								CUtil.sleep(250);
							else
								CUtil.sleep(CDadosCarregados.printDelay);
						}
					}
					else
					{
						if (!sendText(part))
						{
							setError(213, CDadosCarregados.getMessage(21));
							closeTextPrinter();
							fileReader.close();
							return false;
						}
						
						if (CDadosCarregados.printDelay<=0)
							CUtil.sleep(250);
						else
							CUtil.sleep(CDadosCarregados.printDelay);
					}
					chunk++;
				}
				break;
			}
		}
		else
		{
			FileOutputStream stream;
			try
			{
				stream = new FileOutputStream(outputFile);
			}
			catch (Exception e)
			{
				setError(717, "Unable to open output file!");
				fileReader.close();
				return false;
			}
			
			// File output gets the whole text in one write, with no chunks or delays.
			byte[] data = CUtil.toBytes(outputText);
			try
			{
				stream.write(data);
			}
			catch (Exception e)
			{
				setError(718, "Unable to write to output file!");
				try
				{
					stream.close();
				}
				catch (Exception e1) {}
				fileReader.close();
				return false;
			}
			
			try
			{
				stream.close();
			}
			catch (Exception e) {}
		}
		
		fileReader.close();
		copiesLeft--;
		// Each remaining copy re-opens and re-renders the whole form file through a recursive
		// call, so N copies nest N calls.
		return copiesLeft>0 ? printForm(mode, fileName, outputFile) : true;
	}
	
}
