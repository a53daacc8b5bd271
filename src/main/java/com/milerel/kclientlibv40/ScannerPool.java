package com.milerel.kclientlibv40;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A fixed pool of POOL_MAXSLOT+1 slots (indexes 0..7), each holding at most one
 * RemoteSessionClient. slotInUse marks claimed slots, and poolLock guards it during acquire and
 * release.
 */
public class ScannerPool
	{
	// Constantes
	private final static int POOL_MAXSLOT=7;

	// Variaveis da classe
	RemoteSessionClient[] slots=new RemoteSessionClient[POOL_MAXSLOT+1];
	/**
	 * The int getters return -100 for an index outside 0..POOL_MAXSLOT and -200 for an empty slot.
	 * The boolean getters return false in both cases.
	 */
	boolean[] slotInUse=new boolean[POOL_MAXSLOT+1];
	String appCode="9263";
	String version;
	ReentrantLock poolLock;

	// Inicializa o pool de slots
	public ScannerPool()
		{
		int i;
		for (i=0; i<=POOL_MAXSLOT; i++)
			{
			slotInUse[i]=false;
			slots[i]=null;
			}
		// Retries up to 99 times, 100 ms apart (about 9.9 s), until getDeviceId returns a
		// non-empty value. After that, version may still be empty.
		for (i=1; i<100; i++)
			{
			version=CUtil.getDeviceId("3.0.0");
			if (!version.equals(""))
				break;
			CUtil.sleepMillis(100);
			}
		poolLock=new ReentrantLock();
		}

	// Fecha o slot
	int closeSlot(int slot)
		{
		int result;

		if ( (slot<0) || (slot>POOL_MAXSLOT) )
		{		
			return -100;
		}

		if (slots[slot]==null)
		{		
			result=0;
		}
		else
		{
			// Returns whatever checkPendingReset returns. An empty slot closes with 0.
			result=slots[slot].checkPendingReset();
			slots[slot]=null;
			markSlotFree(slot);
		}
		
		return result;
		}

	// Recupera o numero de colunas da ultima consulta
	int getSlotState(int slot)
		{
		return (slot<0 || slot>POOL_MAXSLOT) ? -100 : ((slots[slot]==null) ? -200 : slots[slot].getRecordNumber());
		}

	int getSlotFlags(int slot)
		{
		return (slot<0 || slot>POOL_MAXSLOT) ? -100 : ((slots[slot]==null) ? -200 : slots[slot].getRowCount());
		}

	boolean isSlotReady(int slot)
		{
		return (slot<0 || slot>POOL_MAXSLOT || slots[slot]==null) ? false : slots[slot].isEndOfRows();
		}

	boolean isSlotConnected(int slot)
		{
		// This calls moveFirstRow on the client, so it changes that client's row position.
		return (slot<0 || slot>POOL_MAXSLOT || slots[slot]==null) ? false : slots[slot].moveFirstRow();
		}

	boolean isSlotOpen(int slot)
		{
		// This calls moveNextRow on the client, so each call advances its row position.
		return (slot<0 || slot>POOL_MAXSLOT || slots[slot]==null) ? false : slots[slot].moveNextRow();
		}

	// Envia uma solicitacao
	int sendRequest(int slot,String serviceId)
		{
		StringHolder session;


		// Verifica se o argumento eh valido
		if (slot<0 || slot>POOL_MAXSLOT)
		{			
			return -100;
		}

		// Verifica se o slot estah fechado
		if (slots[slot]==null)
		{			
			return -200;
		}

		// Verifica se a session estah fechada. Se estiver, abre.
		if (!slots[slot].isPendingReset())
			{
			// A session is opened only when isPendingReset is false. If opening fails, its code is
			// returned and the query is not executed.
			session=new StringHolder("");
			int result=slots[slot].openSession(session);
			if (result!=0)
				return result;
			}
			
		// Executa o comando
		return slots[slot].executeQuery(serviceId);
		}

	// Copia o buffer de texto para uma string
	void readSlotText(int slot, StringHolder text)
		{
		// For an invalid or empty slot, text is left unchanged.
		if (slot<0 || slot>POOL_MAXSLOT || slots[slot]==null)
		{
		return;
		}

		// Recupera a ultima mensagem de erro
		text.value=slots[slot].getLastError();
		}
		
	// Copia o conteudo de buffer de dados para uma string
	void readSlotData(int slot,int blockId,StringHolder data)
		{
		if (slot<0 || slot>POOL_MAXSLOT || slots[slot]==null)
			return;
			
		// Recupera o conteudo do buffer de dados
		data.value=slots[slot].getColumnValue(blockId);
		}
		
	void markSlotFree(int slot)
		{
		if (slot<0 || slot>POOL_MAXSLOT)
			return;
		poolLock.lock();
		slotInUse[slot]=false;
		poolLock.unlock();
		}

	// Adquire um slot
	int acquireSlot(int connectMode,int mode,String host,String ownerName,int port,int bufferSize,int messageSize,String messageBase,int watchdogInterval,String watchdogData,int pingInterval,int pingAttemps,String userName,CDadosCarregados.DbDriver databaseType,String databaseName,String datasourceName,String schemaName,String connectString,int additionalFlags,String gadUserName,int gadPort,String gadHost)
		{
		// Preference order: a matching client with isPendingReset true is returned at once and
		// kept. Next comes the first other matching slot, then the first empty or non-pending
		// slot, then a pending slot opened with other parameters. Every path except the first
		// clears the slot, so the caller must build a new client. Returns -1 when all slots are in
		// use.
		int availableSlot=-1;
		int resetPendingSlot=-1;
		int openSessionSlot=-1;
		int slot;

		// Verifica a disponibilidade de um slot que corresponda aos parametros
		poolLock.lock();
		for (slot=0; slot<=POOL_MAXSLOT; slot++)
			if (!slotInUse[slot])
				if (slots[slot]==null)
					{
					// Marca um slot nao utilizado
					if (resetPendingSlot<0)
						resetPendingSlot=slot;
					}
				else
					if (slots[slot].sessionMatches(connectMode,mode,host,ownerName,port,bufferSize,messageSize,messageBase,watchdogInterval,watchdogData,pingInterval,pingAttemps,userName,databaseType,databaseName,datasourceName,schemaName,connectString,additionalFlags,gadUserName,gadPort,gadHost))
						{
						if (slots[slot].isPendingReset())
							{
							slotInUse[slot]=true;
							poolLock.unlock();
							return slot;
							}
						if (availableSlot<0)
							availableSlot=slot;
						}
					else
						if (slots[slot].isPendingReset())
							{
							// Marca um slot com sessao aberta para outros parametros
							if (openSessionSlot<0)
								openSessionSlot=slot;
							}
						else
							{
							// Marca um slot sem sessao aberta
							if (resetPendingSlot<0)
								resetPendingSlot=slot;
							}
		if (availableSlot>=0)
			{
			// Reutiliza o slot e retorna o numero dele
			slot=availableSlot;
			slotInUse[slot]=true;
			slots[slot]=null;
			poolLock.unlock();
			return slot;
			}
		else
			if (resetPendingSlot>=0)
				{
				// Reutiliza o slot e retorna o numero dele
				slot=resetPendingSlot;
				slotInUse[slot]=true;
				slots[slot]=null;
				poolLock.unlock();
				return slot;
				}
			else
				if (openSessionSlot>=0)
					{
					// Retorna o slot em uso para o pool
					slot=openSessionSlot;
					// The pending client of the other parameters is checked for reset before it is
					// dropped.
					slots[slot].checkPendingReset();
					slotInUse[slot]=true;
					slots[slot]=null;
					poolLock.unlock();
					return slot;
					}

		// Nenhum slot disponivel
		poolLock.unlock();
		return -1;
		}
		
	public void releaseAll()
		{
		int i;	
		for (i=0; i<=POOL_MAXSLOT; i++)
			if (slots[i]!=null)
			{				
				closeSlot(i);
			}
		}

	// Abre uma conexao com a base de dados
	int openSlot(IntHolder slot,int mode,String host,int port,int bufferSize,int messageSize,String messageBase,boolean binaryConnection,String userName,int clientNumber,String clientName,CDadosCarregados.DbDriver databaseType,String databaseName,String datasourceName,String schemaName,String connectString,int additionalFlags,String gadUserName,int gadPort,String gadHost,boolean multipleConnectionInstances,boolean debugPrint,StringHolder lastErrorMessage,boolean sqlInjectionCheck)
		{
		// Adquire um novo slot, ou reutiliza um slot existente
		int result;
		// These fixed values (connectMode 3, empty owner, zero watchdog and ping) match those
		// passed to startSession below, so matchesParameters compares like with like.
		int slotIndex=acquireSlot(3,mode,host,"",port,bufferSize,messageSize,messageBase,0,"",0,0,userName,databaseType,databaseName,datasourceName,schemaName,connectString,additionalFlags,gadUserName,gadPort,gadHost);
		if (slotIndex<0)
		{		
			return -300;
		}

		// Reutiliza a conexao existente
		if (slots[slotIndex]!=null)
		{		
			// A non-null slot means acquireSlot kept an existing client, which is reused without a
			// new session.
			slot.value=slotIndex;
			return 0;
		}

		// Cria uma nova conexao
		slots[slotIndex]=new RemoteSessionClient();
		slots[slotIndex].sql_injection_check=sqlInjectionCheck;
		// version is prefixed with 14 zeros and cut to 14 characters by CUtil.right. For example
		// "123" becomes "00000000000123".
		result=slots[slotIndex].startSession(3,mode,host.trim(),"",port,bufferSize,messageSize,messageBase.trim(),binaryConnection,0,"",0,0,userName.trim(),appCode,clientNumber,clientName.trim(),CUtil.right(("00000000000000"+version).trim(),14),databaseType,databaseName.trim(),datasourceName.trim(),schemaName.trim(),connectString.trim(),additionalFlags,gadUserName.trim(),gadPort,gadHost.trim(),multipleConnectionInstances,debugPrint,lastErrorMessage);			
		if (result!=0)
			{
			// On failure the claim is released and the slot emptied, so the next acquire can reuse
			// it.
			slot.value=-1;
			slots[slotIndex]=null;
			markSlotFree(slotIndex);
			return result;
			}

		// Retorna sucesso
		slot.value=slotIndex;
		return 0;
		}

	// Retorna as linhas do slot
	String[] getSlotLines(int slot)
		{
		// There is no range or null check here; slot must name an open slot.
		return slots[slot].getColumnValues();
		}

	// Testa a conexao com o servidor e retorna a mensagem de erro correspondente
	String getErrorMessage(int connectMode,int port,String host,String ownerName,int retryCount,int pingInterval,int messageSize,String messageBase,boolean enableWatchdog,int watchdogInterval,String watchdogData,int connectModeParameterA,int connectModeParameterB,String connectModeParameterC,int connectModeParameterD,String connectModeParameterE,StringHolder pingResponse)
		{
		RemoteSessionClient session;


		// Envia uma mensagem simples para o servidor
		session=new RemoteSessionClient();
		// Uses a one-off client that is not placed in the pool. Result 0 maps to "", codes 1..6
		// map to the messages below, and anything else gives "Unknown error!".
		int result=session.startSessionSimple(connectMode,port,host.trim(),ownerName.trim(),retryCount,pingInterval,messageSize,messageBase,enableWatchdog,watchdogInterval,watchdogData.trim(),connectModeParameterA,connectModeParameterB,connectModeParameterC.trim(),connectModeParameterD,connectModeParameterE.trim(),pingResponse);

		// Decodifica o resultado
		switch (result)
			{
			case 0:
				return "";
				
			case 1:
				return "Invalid parameter!";
				
			case 2:
				return "Unable to connect!";
				
			case 3:
				return "Unable to establish GSM connection!";
				
			case 4:
				return "Error sending request!";
				
			case 5:
				return "Error receiving answer!";
				
			case 6:
				return "Invalid answer!";
			}
			
		// Nao eh possivel decodificar
		return "Unknown error!";
		}
	}
