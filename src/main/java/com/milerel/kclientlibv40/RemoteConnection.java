package com.milerel.kclientlibv40;

/**
 * The connection to the PC synchronization server that SyncEngine and DatabaseSync use for file
 * synchronization, project download and update, remote files, remote records and the HTTP relay,
 * configured from one MFSYN row. Every operation returns 0 on success or an error code with
 * errorMessage set, and the callers report errorMessage with that code.
 *
 * The server's protocol for these operations is not known to this client: the communicator that
 * RemoteSessionClient speaks has no command for any of them. So each operation fails at once
 * with its error code and message, and nothing is sent.
 */
public class RemoteConnection
	{
	// Returned by every operation: the server protocol for it is not available
	private final static int NOT_AVAILABLE=-1;

	String errorMessage;

	// engine runs the session; the rest are the MFSYN settings (SYNTIP, SYNPRT, SYNSRV, SYNTEL,
	// SYNTMO, SYNTNT, SYNTMW, SYNBDR, SYNPAR, SYNDTB, SYNSTB), the "X" marker, the ToPDA and ToPC
	// folders, the client version ("KC40"), the terminal code and name, the MIS-CBD date, the sync mode,
	// whether progress is shown, the decoded SYNMPW, SYNENC and the sync parameter
	public RemoteConnection(SyncEngine engine,int connectionType,int port,String server,String telephone,int timeout,int retries,int waitTime,int bridgeType,String parameter,int dataBits,int stopBits,String marker,String toPdaPath,String toPcPath,String clientVersion,int terminalCode,String terminalName,String installDate,int syncMode,boolean showProgress,String password,boolean encrypted,String syncParameter)
		{
		errorMessage="";
		}

	private int notAvailable(String operation)
		{
		errorMessage=operation+": the synchronization server protocol is not available in this client!";
		return NOT_AVAILABLE;
		}

	// Sends the ToPC files and receives the ToPDA files; recordsFlag is 1 to send the records
	int synchronize(int recordsFlag)
		{
		return notAvailable("Synchronization");
		}

	// Copies a local file to the server
	int sendRecords(String localFile,String remoteFile,int overwrite,boolean logErrors)
		{
		return notAvailable("Sending file");
		}

	// Copies a server file to a local file
	int sendRecordsAlt(String remoteFile,String localFile,int overwrite,boolean logErrors)
		{
		return notAvailable("Receiving file");
		}

	// Lists the server files matching mask, joined with '*', and their count
	int fetchRecords(String mask,boolean list,StringHolder fileNames,IntHolder fileCount)
		{
		return notAvailable("Listing files");
		}

	int runCommand(String first,String second,int value)
		{
		return notAvailable("Remote command");
		}

	int runCommandRaw(BoolResult result)
		{
		return notAvailable("Remote command");
		}

	int runQuery(StringHolder fullPath,StringHolder contents,StringHolder sizes,IntHolder timestamp)
		{
		return notAvailable("Remote query");
		}

	int runInsert(String table,String index,String keyType,String key,IntHolder result)
		{
		return notAvailable("Remote insert");
		}

	// The HTTP relay: url, path, port, user, password, method, headers, body, body format, https,
	// timeout, then the response body, headers, status code and status text
	int runUpdate(String url,String path,int port,String user,String password,String method,String headers,String body,int bodyFormat,boolean https,int timeout,StringHolder responseBody,StringHolder responseHeaders,IntHolder status,StringHolder statusText)
		{
		return notAvailable("HTTP relay");
		}

	int runStatement(String statement,StringHolder result,IntHolder count)
		{
		return notAvailable("Remote statement");
		}

	int runSelectAll(String table,String index,StringHolder value1,StringHolder value2,StringHolder value3,StringHolder value4,StringHolder value5,StringHolder value6,StringHolder value7,StringHolder value8,StringHolder value9,StringHolder value10,StringHolder value11,StringHolder value12,StringHolder value13,StringHolder value14,StringHolder value15,StringHolder value16,StringHolder value17)
		{
		return notAvailable("Remote read");
		}

	// Each value comes with whether it is given
	int runSelect(String table,String index,boolean given1,String value1,boolean given2,String value2,boolean given3,String value3,boolean given4,String value4,boolean given5,String value5,boolean given6,String value6,boolean given7,String value7,boolean given8,String value8,boolean given9,String value9,boolean given10,String value10,boolean given11,String value11,boolean given12,String value12,boolean given13,String value13,boolean given14,String value14,boolean given15,String value15,boolean given16,String value16,boolean given17,String value17)
		{
		return notAvailable("Remote write");
		}
	}
