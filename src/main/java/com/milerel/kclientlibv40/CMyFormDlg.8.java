package com.milerel.kclientlibv40;

import android.app.Activity;

public class CMyFormDlg extends Activity
{

	static final String tokenDelimiter = CDadosCarregados.startOfTextChar;
    static final String argSeparator = CDadosCarregados.endOfTransmitChar;
	static final String cellDelimiter = CDadosCarregados.enquiryChar;

	boolean debugMode;
	
	boolean editing;
	
	boolean flagH;	
	boolean visible;
	
	String formText;
	
	int addedViewCount;
	
	ExpressionEvaluator calculator;
	CMyFormDlg parentForm;
	
	PageLayout controlList;
	
	Runnable pendingTask;
	
	boolean busy;
	boolean ready;
	boolean finished;
	
	ControlBlock[] bindings;
		
	int blockCount;
    
	void deleteRecord(StateSnapshot state)
    {
		String tableName = getFieldName(state);
		tableName = CUtil.extractBetween("TBL(",tableName,")");
		
    	IntHolder tableIndex = new IntHolder(0);
    	
		SqlResultSet sqlResultSet = new SqlResultSet(CDadosCarregados.mainDatabase);
		
		OdbcConnection odbcConnection = new OdbcConnection();
		StringHolder query = new StringHolder("");
		
    	IntHolder keyCount = new IntHolder(0);
		String queryPrefix;
		int i;
		
		if (!odbcConnection.loadOdbcConfig(getPrefix(state),"",tableName,true))
		{
	       	CDadosCarregados.setPrintCommand(getErrorState(state),odbcConnection.errorCode,odbcConnection.errorMessage, "1.39", state.index);				
			sqlResultSet.freeTable();
			return;
		}
		if (!buildSqlClauses(odbcConnection.tablePrefix,tableName,
				odbcConnection.isLocal,odbcConnection.connectionType,
				odbcConnection.useAutoQuery,null,null,null,query,tableIndex,keyCount,state))
		{
			sqlResultSet.freeTable();
			odbcConnection.disconnect();
			return;
		}
		
		//Verifica a quantidade de campos que representam a chave primária nesta tabela
		queryPrefix = OdbcConnection.findTablePrefix(tableName);

		if (!sqlResultSet.execute("Select Count(*) From " + queryPrefix + "MFTBC, " + queryPrefix + "MFTAB Where TABTAB = '" + tableName + "' And TBCIDO = TABIDO And TBCKEY = 1"))
		{
	       	CDadosCarregados.setPrintCommand(getErrorState(state),-408,"Error reading the fields from the table " + tableName, "1.521", state.index);
			sqlResultSet.freeTable();
			odbcConnection.disconnect();
			return;
		}

		//Confere se todos os campos chaves têm valores
		sqlResultSet.moveToFirst();
		if (!sqlResultSet.isAtEnd()) 
		{
			if (keyCount.value < CUtil.StringToInt(sqlResultSet.getString(0)))
			{
			 	CDadosCarregados.setPrintCommand(getErrorState(state),-7,"Primary key for table \"" + tableName + "\" not specified!", "1.522", state.index);
				sqlResultSet.freeTable();
				odbcConnection.disconnect();
				return;
		    }
		}
		
		if (keyCount.value == 0)
		{
		 	CDadosCarregados.setPrintCommand(getErrorState(state),-308,"Not possible to delete a record from table \"" + tableName + "\". Key not found or incomplete!", "1.54", state.index);
			sqlResultSet.freeTable();
			odbcConnection.disconnect();
			return;
		}
		
		query.value = (odbcConnection.useAutoQuery?"Delete From " + odbcConnection.tablePrefix + "\"" + tableName + "\" Where " + query.value:
						"Delete From " + odbcConnection.tablePrefix + tableName + " Where " + query.value);
	   	if (!odbcConnection.executeQuery(query.value))
	   	{
	       	CDadosCarregados.setPrintCommand(getErrorState(state),-307,"Error deleting a record from the table " + tableName + "\n" + odbcConnection.errorMessage, "1.53", state.index);				
			sqlResultSet.freeTable();
			odbcConnection.disconnect();
			return;
	   	}
	   	odbcConnection.disconnect();
	   	
	   	//Confere se a tabela deletada está aberta
		for (i=0; i<blockCount; i++)
		{
			if (bindings[i].name.equalsIgnoreCase(tableName))
			{
				int currentRecord = bindings[i].cellState.currentRow;
				
				//Executa uma nova consulta a tabela da página, para refletir a alteração feita nela
				if (!runTableQuery(i,state))
				{
					sqlResultSet.freeTable();
					return;
				}
				if (!CUtil.seekRecord(bindings[i].cellState,currentRecord))
				{
					CUtil.moveRecordFirst(bindings[i].cellState);
				}
				break;
			}
	    }
	   	CDadosCarregados.clearPrintCommand(getErrorState(state));
		sqlResultSet.freeTable();
	}
	
	void moveNext(StateSnapshot state)
    {
		String tableName = getFieldName(state);
		tableName = CUtil.extractBetween("TBL(",tableName,")");
		
		int i, tableIndex;
		
		tableIndex = -1;
		for (i=0; i<blockCount; i++)
		{
			if (bindings[i].name.equalsIgnoreCase(tableName))
			{
				tableIndex = i;
				break;
			}
		}
		
		if (tableIndex == -1)
		{
			return;
		}
		if (bindings[i].isVisible || runTableQuery(i,state))
		{
			if (!CUtil.moveRecordNext(bindings[i].cellState))
			{
				CUtil.moveRecordLast(bindings[i].cellState);
				CDadosCarregados.setPrintCommand(getErrorState(state),-301,"Record not found or reached end of records!", "1.3", state.index);
			}
			else
			{		 	
			    CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		}
    }    
	
	void movePrevious(StateSnapshot state)
    {
		String tableName = getFieldName(state);
		tableName = CUtil.extractBetween("TBL(",tableName,")");
		
		int i, tableIndex;
		
		tableIndex = -1;
		for (i=0; i<blockCount; i++)
		{
			if (bindings[i].name.equalsIgnoreCase(tableName))
			{
				tableIndex = i;
				break;
			}
		}
		
		if (tableIndex == -1)
		{
			CDadosCarregados.clearPrintCommand(getErrorState(state));
			return;
		}
		if (bindings[i].isVisible || runTableQuery(i,state))
		{
			if (!CUtil.moveRecordPrevious(bindings[i].cellState))
			{
				CUtil.moveRecordFirst(bindings[i].cellState);
				CDadosCarregados.setPrintCommand(getErrorState(state),-301,"Record not found or was already on first record!", "1.5", state.index);
			}
			else
			{		    	
				CDadosCarregados.clearPrintCommand(getErrorState(state));		    	
			}
		}
    }    
	
	void findFirst(StateSnapshot state)
    {
		String tableName = getFieldName(state);
		tableName = CUtil.extractBetween("TBL(",tableName,")");
		
		int i, tableIndex;
		
		tableIndex = -1;
		for (i=0; i<blockCount; i++)
		{
			if (bindings[i].name.equalsIgnoreCase(tableName))
			{
				tableIndex = i;
				break;
			}
		}
		
		if (tableIndex == -1)
		{
			CDadosCarregados.clearPrintCommand(getErrorState(state));
			return;
		}
		if (bindings[i].isVisible || runTableQuery(i,state))
		{
			if (!CUtil.moveRecordFirst(bindings[i].cellState))
			{
				CDadosCarregados.setPrintCommand(getErrorState(state),-301,"Record not found!", "1.7", state.index);
			}
			else
			{
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		}
    }    
	
	void moveLast(StateSnapshot state)
    {
		String tableName = getFieldName(state);
		tableName = CUtil.extractBetween("TBL(",tableName,")");
		
		int i, tableIndex;
		
		tableIndex = -1;
		for (i=0; i<blockCount; i++)
		{
			if (bindings[i].name.equalsIgnoreCase(tableName))
			{
				tableIndex = i;
				break;
			}
		}
		
		if (tableIndex == -1)
		{
			CDadosCarregados.clearPrintCommand(getErrorState(state));
			return;
		}
		if (bindings[i].isVisible || runTableQuery(i,state))
		{
			if (!CUtil.moveRecordLast(bindings[i].cellState))
			{
				CDadosCarregados.setPrintCommand(getErrorState(state),-301,"Record not found!", "1.9", state.index);
			}
			else
			{
				CDadosCarregados.clearPrintCommand(getErrorState(state));
			}
		}
    }

	//Formato do parâmetro: nome da tabela, seguido da lista de campos chave (nome do campo, indicador de texto "1" e expressão do valor)
	void findByKey(StateSnapshot StateSnapshot)
    {
		CMyToken tokenTable;
		CMyToken tokenFields;
		CMyToken tokenValues;
		
		String tableName, within, fieldName;
		
		int i,j;
		int fieldCount, recordCount, recordPos;
		
		int[] fieldIndex;
		String[] fieldValue;
		boolean[] fieldFlag;
		
		int tableIndex;
		boolean found;
		
		tableName = getFieldName(StateSnapshot);
		tokenTable = new CMyToken(tableName,tokenDelimiter);
		tableName = tokenTable.GetNextToken();
		tableName = CUtil.extractBetween("TBL(",tableName,")");
		within = tokenTable.GetNextToken();
		
		tableIndex = -1;
		for (i=0; i<blockCount; i++)
		{
			if (bindings[i].name.equalsIgnoreCase(tableName))
			{
				tableIndex = i;
				break;
			}
		}
		
		if (tableIndex == -1)
		{
			CDadosCarregados.clearPrintCommand(getErrorState(StateSnapshot));
			return;
		}
		if (bindings[i].isVisible || runTableQuery(i,StateSnapshot))
		{
			found = true;
			if (!within.equals(""))
			{
				//Recupera o número de campos que compõe a chave dessa tabela, recebido no parâmetro
				fieldCount = CUtil.countChar(within,'\u0004')+1;
				fieldIndex = new int[fieldCount];
				fieldValue = new String[fieldCount];
				fieldFlag = new boolean[fieldCount];
				
				//Carrega os valores dos campos, armazenando os índices dos campos em fieldIndex
				i=0;
				tokenFields = new CMyToken(within,argSeparator);
				while (tokenFields.HasTokens())
				{
					within = tokenFields.GetNextToken();
					if (within.equals(""))
					{
						break;
					}
					tokenValues = new CMyToken(within,cellDelimiter);
					fieldName = tokenValues.GetNextToken();
					fieldFlag[i] = tokenValues.GetNextToken().equals("1");
					if (fieldFlag[i])
					{
						fieldValue[i] = CalculaExpressaoStr(tokenValues.GetNextToken(),getVars(StateSnapshot));
					}
					else
					{
						fieldValue[i] = CalculaExpressaoNum(tokenValues.GetNextToken(),getVars(StateSnapshot));
					}
					fieldIndex[i] = findFieldIndex(tableName,fieldName);
					i++;
				}
				
				//Percorre todos registros
				recordCount = CUtil.recordCount(bindings[tableIndex].cellState);
				found = false;
				for (recordPos=0; recordPos<recordCount; recordPos++)
				{
				    //Compara todos os campos
					found = true;
					for(j=0; j<fieldCount; j++)
					{
						if (fieldFlag[j])
						{
							if (!fieldValue[j].equals(CUtil.recordFieldValueAt(bindings[tableIndex].cellState,fieldIndex[j],recordPos)))
							{
								found = false;
								break;
							}
						}
						else
						{ 
							if (CUtil.StringToDouble(fieldValue[j]) != CUtil.StringToDouble(CUtil.recordFieldValueAt(bindings[tableIndex].cellState,fieldIndex[j],recordPos)))
							{
								found = false;
								break;
							}
						}
					}
					//Check se um registro coincidente com a chave foi encontrado
					if (found)
					{
						break;
					}
				}			
			}
			else
			{
				recordPos = 0;
				found = true;
			}
			if (!found)
			{
			 	CDadosCarregados.setPrintCommand(getErrorState(StateSnapshot),-301,"Record not found!", "1.1493", StateSnapshot.index);
			}
			else if (!CUtil.seekRecord(bindings[tableIndex].cellState,recordPos))
			{
				CDadosCarregados.setPrintCommand(getErrorState(StateSnapshot),-301,"Record not found!", "1.1494", StateSnapshot.index);
			}
			else
			{
				//Registro encontrado
			    CDadosCarregados.clearPrintCommand(getErrorState(StateSnapshot));		    	
			}
		}
    } 
	
	void reopenTable(StateSnapshot state)
    {
		String tableName = getFieldName(state);
		tableName = CUtil.extractBetween("TBL(",tableName,")");
		
		int i,currentRecord;
		
		for (i=0; i<blockCount; i++)
	    {
			if (bindings[i].name.equalsIgnoreCase(tableName))
			{
				currentRecord = bindings[i].cellState.currentRow;
				
				//Executa uma nova consulta a tabela da página, para refletir a alteração feita nela
				if (!runTableQuery(i,state))
				{
					return;
				}
				if (!CUtil.seekRecord(bindings[i].cellState,currentRecord))
				{
					CUtil.moveRecordFirst(bindings[i].cellState);
				}
				break;
			}
	    }
	   	CDadosCarregados.clearPrintCommand(getErrorState(state));
	}
	
	//Parâmetros: modo da consulta, tabela, expressão, filtro (where), expressão, ordenação (order by)
	void setTableSettings (StateSnapshot StateSnapshot)
	{
		CMyToken tokenTable;
		String tableName;
		
		String city;
		
		String zipCode;
		String phone;
		
		int i;
		
		tableName = getFieldName(StateSnapshot);
		tokenTable = new CMyToken(tableName,tokenDelimiter);
		 
		city = tokenTable.GetNextToken();

		tableName = tokenTable.GetNextToken();
		tableName = CUtil.extractBetween("TBL(",tableName,")");
		
		//O resultado desta expressão não é utilizado
		if (CUtil.StringToInt(CalculaExpressaoNum(tokenTable.GetNextToken(),getVars(StateSnapshot))) == 1)
		{
		}
		
		zipCode = tokenTable.GetNextToken();

		//O resultado desta expressão não é utilizado
		if (CUtil.StringToInt(CalculaExpressaoNum(tokenTable.GetNextToken(),getVars(StateSnapshot))) == 1)
		{
		}

		phone = tokenTable.GetNextToken();

		for (i=0; i<blockCount; i++)
		{
			if (bindings[i].name.equalsIgnoreCase(tableName))
			{
	    	   	bindings[i].city = city;
				if (city.equals("2.4"))
				{
			    	   	bindings[i].zipCode = zipCode;
				    	bindings[i].phone = phone;
				    	bindings[i].email = "";
						bindings[i].website = "";
				}
				else
				{
		    	   	bindings[i].zipCode = zipCode;
					bindings[i].phone = phone;
			    	bindings[i].email = "";
					bindings[i].website = "";
				}
				break;
			}
		}
	}

	//Executa a consulta da tabela na base local ou remota e atualiza o estado dos registros
	boolean runTableQuery(int tableIndex,StateSnapshot StateSnapshot)
	{
		String query;
		
		String address;
		String clause1;
		
		SqlResultSet sqlResultSet;
		
		//Recupera a consulta base da tabela
		address = bindings[tableIndex].address;

		if (bindings[tableIndex].city.equals("2.4"))
    	{
    	   	StringHolder addressHolder = new StringHolder(address);
			bindings[tableIndex].email = calculator.buildSqlExpression(bindings[tableIndex].zipCode,addressHolder,bindings[tableIndex].isLoaded,bindings[tableIndex].isDirty,bindings[tableIndex].title,getVars(StateSnapshot));
    	   bindings[tableIndex].website = calculator.buildSqlExpression(bindings[tableIndex].phone,addressHolder,bindings[tableIndex].isLoaded,bindings[tableIndex].isDirty,bindings[tableIndex].title,getVars(StateSnapshot));
    		query = addressHolder.value;
			
			//Avalia o primeiro where
    		clause1 = CUtil.trimLeadingSpaces(bindings[tableIndex].email);
			if (CUtil.left(clause1, 8).equalsIgnoreCase("ORDER BY"))
			{
				bindings[tableIndex].email  = " 1=1 " + bindings[tableIndex].email;
			}
			else if (CUtil.left(clause1, 8).equalsIgnoreCase("GROUP BY"))
			{
				bindings[tableIndex].email  = " 1=1 " + bindings[tableIndex].email;
			}
			else if (CUtil.left(clause1, 9).equalsIgnoreCase("ORDER  BY"))
			{
				bindings[tableIndex].email  = " 1=1 " + bindings[tableIndex].email;
			}
			else if (CUtil.left(clause1, 9).equalsIgnoreCase("GROUP  BY"))
			{
				bindings[tableIndex].email  = " 1=1 " + bindings[tableIndex].email;
			}
    	}
    	else
    	{
    	   	StringHolder addressHolder = new StringHolder(address);
			bindings[tableIndex].email = calculator.evaluateString(bindings[tableIndex].zipCode,null,1,1,addressHolder,bindings[tableIndex].isLoaded,bindings[tableIndex].isDirty,"",null,0,null,0);
			bindings[tableIndex].website = CalculaExpressaoStr(bindings[tableIndex].phone,null);
	    	query = addressHolder.value;
    	}
    	
    	//Constrói a cláusula SQL para consulta
    	if (!bindings[tableIndex].email.equals(""))
    	{
    		query += " Where " + bindings[tableIndex].email;
    	}
		if (!bindings[tableIndex].website.equals(""))
		{
			query += " Order By " + bindings[tableIndex].website;
		}
		
		//Consulta na base de dados local
    	if (!bindings[tableIndex].isActive)
    	{
    		//SQLite: ATTACH o database
    		if (bindings[tableIndex].loadedData == CDadosCarregados.DbDriver.SQLITE && !CDadosCarregados.isDatabaseAttached(bindings[tableIndex].label))
            {
    			address = CDadosCarregados.attachDatabase(bindings[tableIndex].label,bindings[tableIndex].subtitle,bindings[tableIndex].unit);
    			if (!address.equals(""))
    			{
    				CDadosCarregados.setPrintCommand(getErrorState(StateSnapshot),-101,"Error executing query on table! Unable to connect to SQLite database!\r\n" + address, "1.1177", getIndex(StateSnapshot));
        			return false;
    			}
            }
    		if (bindings[tableIndex].cellState.data!=null)
    		{
    			((SqlResultSet)bindings[tableIndex].cellState.data).freeTable();
    			bindings[tableIndex].cellState.data=null;
    		}
			bindings[tableIndex].isVisible = false;
			//Cria o result set na base de dados local
			sqlResultSet = new SqlResultSet(CDadosCarregados.attachmentDatabase);
			//Executa a query especificada no sqlResultSet
	    	if (!sqlResultSet.execute(query))
			{
	    		CDadosCarregados.setPrintCommand(getErrorState(StateSnapshot),-103,"Error executing query on table!\r\n" + sqlResultSet.errorMessage + "\r\n" + query, "1.1178", getIndex(StateSnapshot));
				sqlResultSet.freeTable();
	    		return false;
			}
			getVars(StateSnapshot).recordCount.value = sqlResultSet.getRowCount();

			//Define parâmetros do bindings[tableIndex].cellState
	    	bindings[tableIndex].cellState.remote = bindings[tableIndex].isActive;
	    	if (sqlResultSet.getRowCount() > 0)
	    	{
	    		bindings[tableIndex].cellState.data = sqlResultSet;
	    	}
	    	bindings[tableIndex].cellState.rowCount = sqlResultSet.getRowCount();
	    	bindings[tableIndex].cellState.columnCount = sqlResultSet.getColumnCount();
	    	bindings[tableIndex].cellState.currentRow = -1;
			bindings[tableIndex].isVisible = true;
	    	return true;
    	}
    	//Base de dados remota
    	else
    	{
        	IntHolder connection = new IntHolder(0);
        	int connectionId;
        	
        	int queryResult,status;
    		StringHolder errorHolder;
        	
			//Descarta os dados da consulta anterior
    		if (bindings[tableIndex].cellState.data!=null)
    		{
    		   	bindings[tableIndex].cellState.data = null;
    		}
			bindings[tableIndex].isVisible = false;
        	
        	//Conecta a base de dados
        	errorHolder = new StringHolder("");
        	status = CDadosCarregados.remoteDatabase.connect(connection,CUtil.StringToInt(bindings[tableIndex].serial),
				bindings[tableIndex].model,
				CUtil.StringToInt(bindings[tableIndex].firmware),
				CUtil.StringToInt(bindings[tableIndex].location),
				CUtil.StringToInt(bindings[tableIndex].owner),
				bindings[tableIndex].notes,
				bindings[tableIndex].isLocked,
				"",
				CUtil.StringToInt(CDadosCarregados.terminalCode),
				CDadosCarregados.terminalDescription,
				bindings[tableIndex].loadedData, 
				bindings[tableIndex].code, 
				bindings[tableIndex].label,
				bindings[tableIndex].format,
				bindings[tableIndex].unit,
				bindings[tableIndex].copies,
				bindings[tableIndex].comment,
				bindings[tableIndex].pages,
				bindings[tableIndex].status,
				bindings[tableIndex].isOnline,
				bindings[tableIndex].isPrinting,
				errorHolder,CDadosCarregados.bluetoothEnabled);
			connectionId = connection.value;
        	
			//Check se houve erro na conexão
	    	if (status!=0)
	    	{
				CDadosCarregados.setPrintCommand(getErrorState(StateSnapshot),-201,"Error executing query on table! Unable to connect to remote database!\r\n" + errorHolder.value, "1.1179", getIndex(StateSnapshot));
	    		return false;
	    	}
	    	
    		//Executa a consulta na tabela remota
	    	queryResult = CDadosCarregados.remoteDatabase.executeQuery(connectionId,query);
		    
			//Verifica se houve falha na consulta
	    	if (queryResult < 0)
	    	{
	    		errorHolder = new StringHolder("");
	    		CDadosCarregados.remoteDatabase.getLastError(connectionId, errorHolder);
				CDadosCarregados.remoteDatabase.disconnect(connectionId);
				CDadosCarregados.setPrintCommand(getErrorState(StateSnapshot),-201,"Error connecting to remote database!\r\n" + errorHolder.value + "\r\n" + query, "1.1587", getIndex(StateSnapshot));
	    		return false;
	    	}
	    	if (queryResult > 0)
	    	{
	    		errorHolder = new StringHolder("");
	    		CDadosCarregados.remoteDatabase.getLastError(connectionId, errorHolder);
				CDadosCarregados.remoteDatabase.disconnect(connectionId);
				CDadosCarregados.setPrintCommand(getErrorState(StateSnapshot),-202,"Error executing query on table! Error executing an SQL query in a remote database!\r\n" + errorHolder.value + "\r\n" +query, "1.1180", getIndex(StateSnapshot));
	    		return false;
	    	}
	    	getVars(StateSnapshot).recordCount.value = CDadosCarregados.remoteDatabase.getRowCount(connectionId);
			
			//Define parâmetros do bindings[tableIndex].cellState
	    	bindings[tableIndex].cellState.remote = bindings[tableIndex].isActive;
	    	if (CDadosCarregados.remoteDatabase.getRowCount(connectionId) > 0)
	    	{
	    		bindings[tableIndex].cellState.data = CDadosCarregados.remoteDatabase.getData(connectionId);
	    	}
	    	bindings[tableIndex].cellState.rowCount = CDadosCarregados.remoteDatabase.getRowCount(connectionId);
	    	bindings[tableIndex].cellState.columnCount = CDadosCarregados.remoteDatabase.getColumnCount(connectionId);
	    	bindings[tableIndex].cellState.currentRow = -1;
			bindings[tableIndex].isVisible = true;
	    	
			//Desconecta a base de dados remota
	    	CDadosCarregados.remoteDatabase.disconnect(connectionId);
	    	return true;
    	}
    }

	//Recupera o índice de um campo da tabela, contando apenas os campos da tabela sem fórmula da lista de controles
	int findFieldIndex(String tableName,String fieldName)
	{
		int i;
		int controlCount;
		FormControl[] controls;

		i=0;
		controlCount = this.controlList.controlCount;
		controls = this.controlList.controls;
		for (int j=0; j<controlCount; j++)
		{
			//Considera apenas controles desta tabela que não fazem uso de uma fórmula
			if (controls[j].dataField.equals(""))
			{
				continue;
			}
			else if (!controls[j].dataField.equalsIgnoreCase(tableName))
			{
				continue;
			}
			else if (!controls[j].formula.equals(""))
			{
				continue;
			}
			
			//Check se este é o field procurado
			if (controls[j].unit.equalsIgnoreCase(fieldName))
			{
				return i;
			}
			i++;
		}
		return -1;
	}
	
}
