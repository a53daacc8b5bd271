package com.milerel.kclientlibv40;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The connection to the PC server that SyncEngine and DatabaseSync use for file synchronization,
 * project download and update, remote files, remote records and the HTTP relay, configured from
 * one MFSYN row. Each operation is one session of the communicator as RemoteSessionClient opens
 * it (connect, identify 01, its frames, plain or encrypted as SYNENC says): the operation's
 * command, the server's answer (the next code: "OK" and the result, or "NOTOK" and the error),
 * then 16 and 90 to close. A payload's text fields are UTF-8, each one ended by BS; file and body
 * data follow the fields as they are. Every operation returns 0 on success or an error code with
 * errorMessage set, and the callers report errorMessage with that code.
 */
public class RemoteConnection
	{
	// The command of each operation (the README lists them too); the answer comes with the next code
	// records flag, sync parameter, then each ToPC file (name, size, data); answers this terminal's files the same way
	final static String SYNCHRONIZE="40";
	// server file, overwrite flag (1), then the data
	final static String SEND_FILE="42";
	// server file; answers the data
	final static String RECEIVE_FILE="44";
	// mask, list flag (1); answers the count and, when asked, the names joined with '*'
	final static String LIST_FILES="46";
	// program, parameters, seconds to wait for its end (0: none)
	final static String RUN_PROGRAM="48";
	// answers 1 when the server file that this terminal last sent or received is still there, else 0
	final static String CHECK_FILE="50";
	// answers that file's path, contents (lines ended by CR), size and time (seconds since 1970)
	final static String FILE_ATTRIBUTES="52";
	// table, column, key type (S text, T number), key; answers the count of the records with the key
	final static String COUNT_RECORDS="54";
	// method, URL, headers, timeout, then the body; answers the status, reason, headers, then the body
	final static String HTTP_REQUEST="56";
	// SQL; answers the count and the rows (STX between rows, ENQ between columns)
	final static String RUN_STATEMENT="58";
	// table, key (of its first column); answers the next 17 columns
	final static String READ_RECORD="60";
	// table, key, then for each of the next 17 columns whether it is given (1) and its value
	final static String WRITE_RECORD="64";

	String errorMessage;

	int connectionType,port,timeout,retries,waitTime,bridgeType,dataBits,stopBits,terminalCode;
	String server,telephone,parameter,toPdaPath,toPcPath,clientVersion,terminalName,installDate,password,syncParameter;
	boolean encrypted;

	// engine runs the session; the rest are the MFSYN settings (SYNTIP, SYNPRT, SYNSRV, SYNTEL,
	// SYNTMO, SYNTNT, SYNTMW, SYNBDR, SYNPAR, SYNDTB, SYNSTB), the "X" marker, the ToPDA and ToPC
	// folders, the client version ("KC40"), the terminal code and name, the MIS-CBD date, the sync mode,
	// whether progress is shown, the decoded SYNMPW, SYNENC and the sync parameter
	public RemoteConnection(SyncEngine engine,int connectionType,int port,String server,String telephone,int timeout,int retries,int waitTime,int bridgeType,String parameter,int dataBits,int stopBits,String marker,String toPdaPath,String toPcPath,String clientVersion,int terminalCode,String terminalName,String installDate,int syncMode,boolean showProgress,String password,boolean encrypted,String syncParameter)
		{
		errorMessage="";
		this.connectionType=connectionType;
		this.port=port;
		this.server=server;
		this.telephone=telephone;
		this.timeout=timeout;
		this.retries=retries;
		this.waitTime=waitTime;
		this.bridgeType=bridgeType;
		this.parameter=parameter;
		this.dataBits=dataBits;
		this.stopBits=stopBits;
		this.toPdaPath=toPdaPath;
		this.toPcPath=toPcPath;
		this.clientVersion=clientVersion;
		this.terminalCode=terminalCode;
		this.terminalName=terminalName;
		this.installDate=installDate;
		this.password=password;
		this.encrypted=encrypted;
		this.syncParameter=syncParameter;
		}

	// The text fields, each one ended by BS, then the data
	private static byte[] payload(byte[] data,String... fields)
		{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		for(String field : fields)
			{
			byte[] text=CUtil.toUtf8Bytes(field);
			out.write(text, 0, text.length);
			out.write(8);
			}
		out.write(data, 0, data.length);
		return(out.toByteArray());
		}

	// The answer's next field from at[0], up to its BS
	private static String field(byte[] answer,int[] at)
		{
		int end=at[0];
		while(end<answer.length && answer[end]!=8)
			end++;
		String text=CUtil.decodeUtf8(Arrays.copyOfRange(answer, at[0], end), end-at[0]);
		at[0]=Math.min(end+1, answer.length);
		return(text);
		}

	/**
	 * Opens the session, sends the command with its payload and reads the answer: what follows its
	 * "OK" goes into answer. The session is closed (16, 90) either way.
	 */
	private int request(String command,byte[] data,ByteArrayHolder answer)
		{
		RemoteSessionClient session=new RemoteSessionClient();
		StringHolder error=new StringHolder("");
		int result=session.startSessionLegacy(connectionType, port, server, telephone, timeout, retries, waitTime, password, encrypted, bridgeType, parameter, dataBits, stopBits, "", clientVersion, terminalCode, terminalName, installDate, error);
		if(result!=0)
			{
			errorMessage="Error connecting to the server!\r\n"+error.value;
			session.closeConnection();
			return(result);
			}
		session.sessionOpen=true;
		if(!session.sendPacket(command, data, data.length, retries))
			{
			errorMessage="Error sending the request to the server!\r\n"+session.lastError;
			result=51;
			}
		else if(!session.receiveAnswer())
			{
			errorMessage="Error receiving the server's answer or timeout occurred!";
			result=52;
			}
		else if(!session.lastCommand.equals(CUtil.padNumber(CUtil.StringToInt(command)+1, 2)))
			{
			errorMessage="Invalid answer received from the server!";
			result=53;
			}
		else
			{
			answer.value=Arrays.copyOf(session.receiveBuffer, session.bufferLength);
			if(CUtil.decodeUtf8(answer.value, Math.min(2, answer.value.length)).equals("OK"))
				answer.value=Arrays.copyOfRange(answer.value, 2, answer.value.length);
			else
				{
				errorMessage=CUtil.substringFrom(CUtil.decodeUtf8(answer.value, answer.value.length), 5);
				result=54;
				}
			}
		session.checkPendingReset();
		return(result);
		}

	// Writes a local file; false with errorMessage set when it can't
	private boolean writeFile(File file,byte[] data,int from,int length)
		{
		try
			{
			FileOutputStream out=new FileOutputStream(file);
			try
				{
				out.write(data, from, length);
				}
			finally
				{
				out.close();
				}
			return(true);
			}
		catch(Exception e)
			{
			errorMessage="Error writing the file "+file.getPath()+"!\r\n"+e.getMessage();
			return(false);
			}
		}

	// Sends the ToPC files (the records, .KDF, only with recordsFlag 1) and receives this
	// terminal's files into ToPDA; the files sent leave ToPC
	int synchronize(int recordsFlag)
		{
		ByteArrayOutputStream files=new ByteArrayOutputStream();
		File[] outgoing=new File(toPcPath).listFiles();
		List<File> sent=new ArrayList<File>();
		for(int i=0; outgoing!=null && i<outgoing.length; i++)
			{
			if(!outgoing[i].isFile() || recordsFlag!=1 && outgoing[i].getName().toUpperCase().endsWith(".KDF"))
				continue;
			IntHolder length=new IntHolder(0);
			byte[] data=CUtil.readFileBytes(outgoing[i].getPath(), length);
			if(data==null)
				{
				errorMessage="Error reading the file "+outgoing[i].getPath()+"!";
				return(55);
				}
			byte[] file=payload(data, outgoing[i].getName(), CUtil.IntToString(data.length));
			files.write(file, 0, file.length);
			sent.add(outgoing[i]);
			}
		ByteArrayHolder answer=new ByteArrayHolder(null);
		int result=request(SYNCHRONIZE, payload(files.toByteArray(), CUtil.IntToString(recordsFlag), syncParameter), answer);
		if(result!=0)
			return(result);
		for(File file : sent)
			file.delete();
		int[] at={0};
		while(at[0]<answer.value.length)
			{
			File file=new File(toPdaPath, new File(field(answer.value, at)).getName());
			int length=CUtil.StringToInt(field(answer.value, at));
			if(!writeFile(file, answer.value, at[0], Math.min(length, answer.value.length-at[0])))
				return(56);
			at[0]+=length;
			}
		return(0);
		}

	// Copies a local file to the server
	int sendFile(String localFile,String remoteFile,int overwrite,boolean logErrors)
		{
		IntHolder length=new IntHolder(0);
		byte[] data=CUtil.fileExists(localFile) ? CUtil.readFileBytes(localFile, length) : null;
		if(data==null)
			{
			errorMessage="Error reading the file "+localFile+"!";
			return(55);
			}
		return(request(SEND_FILE, payload(data, remoteFile, CUtil.IntToString(overwrite)), new ByteArrayHolder(null)));
		}

	// Copies a server file to a local file
	int receiveFile(String remoteFile,String localFile,int overwrite,boolean logErrors)
		{
		File file=new File(CUtil.toForwardSlashes(localFile));
		if(overwrite!=1 && file.exists())
			{
			errorMessage="The file "+localFile+" already exists!";
			return(56);
			}
		ByteArrayHolder answer=new ByteArrayHolder(null);
		int result=request(RECEIVE_FILE, payload(new byte[0], remoteFile), answer);
		if(result!=0)
			return(result);
		return(writeFile(file, answer.value, 0, answer.value.length) ? 0 : 56);
		}

	// Lists the server files matching mask, joined with '*', and their count
	int listFiles(String mask,boolean list,StringHolder fileNames,IntHolder fileCount)
		{
		ByteArrayHolder answer=new ByteArrayHolder(null);
		int result=request(LIST_FILES, payload(new byte[0], mask, list ? "1" : "0"), answer);
		if(result!=0)
			return(result);
		int[] at={0};
		fileCount.value=CUtil.StringToInt(field(answer.value, at));
		fileNames.value=field(answer.value, at);
		return(0);
		}

	// Runs a program on the server with its parameters, waiting for its end up to value seconds
	int runProgram(String first,String second,int value)
		{
		return(request(RUN_PROGRAM, payload(new byte[0], first, second, CUtil.IntToString(value)), new ByteArrayHolder(null)));
		}

	// Whether the server file that this terminal last sent or received is still there
	int checkFile(BoolResult result)
		{
		ByteArrayHolder answer=new ByteArrayHolder(null);
		int status=request(CHECK_FILE, new byte[0], answer);
		if(status==0)
			result.value=field(answer.value, new int[]{0}).equals("1");
		return(status);
		}

	// That file's full path, contents, size and time
	int readFileAttributes(StringHolder fullPath,StringHolder contents,StringHolder sizes,IntHolder timestamp)
		{
		ByteArrayHolder answer=new ByteArrayHolder(null);
		int result=request(FILE_ATTRIBUTES, new byte[0], answer);
		if(result!=0)
			return(result);
		int[] at={0};
		fullPath.value=field(answer.value, at);
		contents.value=field(answer.value, at);
		sizes.value=field(answer.value, at);
		timestamp.value=CUtil.StringToInt(field(answer.value, at));
		return(0);
		}

	// The count of the table's records whose column index holds the key, a text (S) or a number (T)
	int countRecords(String table,String index,String keyType,String key,IntHolder result)
		{
		ByteArrayHolder answer=new ByteArrayHolder(null);
		int status=request(COUNT_RECORDS, payload(new byte[0], table, index, keyType, key), answer);
		if(status==0)
			result.value=CUtil.StringToInt(field(answer.value, new int[]{0}));
		return(status);
		}

	// The HTTP relay: url, path, port, user, password, method, headers, body, body format, https,
	// timeout, then the response body, headers, status code and status text. The body goes and
	// comes in the format's encoding: 0 ISO-8859-1, 2 UTF-7, 3 ISO-8859-1 out and UTF-16LE back,
	// any other UTF-8.
	int httpRequest(String url,String path,int port,String user,String password,String method,String headers,String body,int bodyFormat,boolean https,int timeout,StringHolder responseBody,StringHolder responseHeaders,IntHolder status,StringHolder statusText)
		{
		String address=(https ? "https://" : "http://")+url+(port>0 ? ":"+CUtil.IntToString(port) : "")+"/"+(path.startsWith("/") ? CUtil.substringFrom(path, 1) : path);
		if(headers.toUpperCase().indexOf("ACCEPT:")<0)
			headers+=(headers.equals("") ? "" : "\r\n")+"Accept: */*";
		if(!user.equals("") || !password.equals(""))
			headers+="\r\nAuthorization: Basic "+android.util.Base64.encodeToString((user+":"+password).getBytes(), android.util.Base64.NO_WRAP);
		byte[] data=bodyFormat==0 || bodyFormat==3 ? CUtil.toLatin1Bytes(body) : bodyFormat==2 ? CUtil.toUtf7Bytes(body) : CUtil.toUtf8Bytes(body);
		ByteArrayHolder answer=new ByteArrayHolder(null);
		int result=request(HTTP_REQUEST, payload(data, method, address, headers, CUtil.IntToString(timeout)), answer);
		if(result!=0)
			return(result);
		int[] at={0};
		status.value=CUtil.StringToInt(field(answer.value, at));
		statusText.value=field(answer.value, at);
		responseHeaders.value=field(answer.value, at);
		data=Arrays.copyOfRange(answer.value, at[0], answer.value.length);
		responseBody.value=bodyFormat==0 ? CUtil.latin1BytesToString(data) : bodyFormat==2 ? CUtil.utf7BytesToString(data) : bodyFormat==3 ? CUtil.utf16LeToString(data, 0, data.length) : CUtil.utf8BytesToString(data);
		return(0);
		}

	// Runs the SQL on the server's database: its rows (STX between rows, ENQ between columns) and
	// their count, or the count of the records it changed
	int runStatement(String statement,StringHolder result,IntHolder count)
		{
		ByteArrayHolder answer=new ByteArrayHolder(null);
		int status=request(RUN_STATEMENT, payload(new byte[0], statement), answer);
		if(status!=0)
			return(status);
		int[] at={0};
		count.value=CUtil.StringToInt(field(answer.value, at));
		result.value=field(answer.value, at);
		return(0);
		}

	// Reads the table's record whose first column holds the key index: its next 17 columns
	int readRecord(String table,String index,StringHolder value1,StringHolder value2,StringHolder value3,StringHolder value4,StringHolder value5,StringHolder value6,StringHolder value7,StringHolder value8,StringHolder value9,StringHolder value10,StringHolder value11,StringHolder value12,StringHolder value13,StringHolder value14,StringHolder value15,StringHolder value16,StringHolder value17)
		{
		ByteArrayHolder answer=new ByteArrayHolder(null);
		int status=request(READ_RECORD, payload(new byte[0], table, index), answer);
		if(status!=0)
			return(status);
		int[] at={0};
		for(StringHolder value : new StringHolder[]{value1, value2, value3, value4, value5, value6, value7, value8, value9, value10, value11, value12, value13, value14, value15, value16, value17})
			value.value=field(answer.value, at);
		return(0);
		}

	// Writes the table's record whose first column holds the key index (made when missing): each
	// value given goes into its column of the next 17
	int writeRecord(String table,String index,boolean given1,String value1,boolean given2,String value2,boolean given3,String value3,boolean given4,String value4,boolean given5,String value5,boolean given6,String value6,boolean given7,String value7,boolean given8,String value8,boolean given9,String value9,boolean given10,String value10,boolean given11,String value11,boolean given12,String value12,boolean given13,String value13,boolean given14,String value14,boolean given15,String value15,boolean given16,String value16,boolean given17,String value17)
		{
		boolean[] given={given1, given2, given3, given4, given5, given6, given7, given8, given9, given10, given11, given12, given13, given14, given15, given16, given17};
		String[] values={value1, value2, value3, value4, value5, value6, value7, value8, value9, value10, value11, value12, value13, value14, value15, value16, value17};
		String[] fields=new String[36];
		fields[0]=table;
		fields[1]=index;
		for(int i=0; i<17; i++)
			{
			fields[2+2*i]=given[i] ? "1" : "0";
			fields[3+2*i]=values[i];
			}
		return(request(WRITE_RECORD, payload(new byte[0], fields), new ByteArrayHolder(null)));
		}
	}
