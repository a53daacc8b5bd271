package com.milerel.kclientlibv40;
import android.os.Handler;

public class ActionExecutor {

    static final String argSeparator = CDadosCarregados.startOfTextChar;       /* Token separator. */
    static final String itemSeparator = CDadosCarregados.endOfTransmitChar;   /* Items-in-Token separator. */
    static final String fieldSeparator = CDadosCarregados.enquiryChar;    /* Fields-in-Item separator. */

	boolean pending = false;
	Handler handler;
	CMyFormDlg form;
	ExpressionEvaluator helper;

	/*
	 * Builds and runs an SQL statement from the action parameters.
	 * Operation: 1 = insert, 2 = update, 3 = select into targets, 4 = delete.
	 */
	boolean executeSql(StateSnapshot snap) {
		CMyToken tokens = new CMyToken(getParameters(snap), argSeparator);
		String sql = "";
		String version = tokens.GetNextToken();
		int operation = CUtil.StringToInt(tokens.GetNextToken());
		String table = tokens.GetNextToken();
		DbQuery query = new DbQuery();
		String tableRef;
		if (operation == 3) {
			tableRef = CUtil.extractBetween("TBL(", CUtil.substringBefore(table, fieldSeparator), ")");
		} else {
			tableRef = CUtil.extractBetween("TBL(", table, ")");
		}
		boolean ok;
		if (!query.open(getSubProjectPrefix(snap), "", tableRef, true)) {
			CDadosCarregados.setError(getActionResult(snap), query.errorCode, query.errorMessage, "1.125", snap.id);
			ok = false;
		} else {
			String selectList = "";
			String filter;
			int skipFormat;
			int setWhenEmpty;
			String columnFormats;
			String columnTypes;
			String targetNames;
			int escapeQuotes;
			String columns;
			String fromList;
			if (operation != 1 && operation != 2) {
				if (operation == 3) {
					filter = tokens.GetNextToken();
					skipFormat = CUtil.StringToInt(tokens.GetNextToken()) != 1 && !query.local ? 0 : 1;
					setWhenEmpty = CUtil.StringToInt(tokens.GetNextToken()) == 1 ? 1 : 0;
					CMyToken tableTokens = new CMyToken(table, itemSeparator);
					columnFormats = "";
					columnTypes = "";
					targetNames = "";
					columns = "";
					selectList = "";
					fromList = "";
					while (tableTokens.HasTokens()) {
						CMyToken fieldTokens = new CMyToken(tableTokens.GetNextToken(), fieldSeparator);
						table = CUtil.extractBetween("TBL(", fieldTokens.GetNextToken(), ")");
						columns = fieldTokens.GetNextToken();
						String types = fieldTokens.GetNextToken();
						String formats = fieldTokens.GetNextToken();
						String aggregates = fieldTokens.GetNextToken();
						String targets = fieldTokens.GetNextToken();
						if (targetNames.equals("")) {
							targetNames = targets;
						} else {
							targetNames = new StringBuilder().append(targetNames).append(",").append(targets).toString();
						}
						if (columnTypes.equals("")) {
							columnTypes = types;
						} else {
							columnTypes = columnTypes + "," + types;
						}
						if (columnFormats.equals("")) {
							columnFormats = formats;
						} else {
							columnFormats = columnFormats + "," + formats;
						}
						if (fromList.equals("")) {
							if (query.quoteNames) {
								if (query.useNoLock) {
									fromList = query.tablePrefix + "\"" + table + "\"(nolock)";
								} else {
									fromList = query.tablePrefix + "\"" + table + "\"";
								}
							} else if (query.useNoLock) {
								fromList = query.tablePrefix + table + "(nolock)";
							} else {
								fromList = query.tablePrefix + table;
							}
						} else if (query.quoteNames) {
							if (query.useNoLock) {
								fromList = fromList + ", " + query.tablePrefix + "\"" + table + "\"(nolock)";
							} else {
								fromList = fromList + ", " + query.tablePrefix + "\"" + table + "\"";
							}
						} else if (query.useNoLock) {
							fromList = fromList + ", " + query.tablePrefix + table + "(nolock)";
						} else {
							fromList = fromList + ", " + query.tablePrefix + table;
						}
						StringSplitter columnList = new StringSplitter(columns);
						columnList.setSeparator(",");
						StringSplitter aggregateList = new StringSplitter(aggregates);
						aggregateList.setSeparator(",");
						while (columnList.hasMore()) {
							String column = CUtil.extractBetween("COL(", columnList.next(), ")");
							String aggregate = aggregateList.next();
							if (selectList.equals("")) {
								String prefix = new StringBuilder().append(selectList).append("Select ").append(aggregate).toString();
								if (query.quoteNames) {
									String qualifiedTable = new StringBuilder().append(query.tablePrefix).append("\"").append(table).append("\"")
											.toString();
									if (!aggregate.equals("")) {
										selectList = new StringBuilder().append(prefix).append("(").append(qualifiedTable).append(".\"")
												.append(column).append("\")").toString();
										continue;
									}
									selectList = new StringBuilder().append(prefix).append(qualifiedTable).append(".\"").append(column)
											.append("\"").toString();
									continue;
								}
								String qualifiedTable = new StringBuilder().append(query.tablePrefix).append(table).toString();
								if (!aggregate.equals("")) {
									selectList = new StringBuilder().append(prefix).append("(").append(qualifiedTable).append(".").append(column)
											.append(")").toString();
									continue;
								}
								selectList = new StringBuilder().append(prefix).append(qualifiedTable).append(".").append(column).toString();
								continue;
							}
							String prefix = new StringBuilder().append(selectList).append(", ").append(aggregate).toString();
							if (query.quoteNames) {
								String qualifiedTable = new StringBuilder().append(query.tablePrefix).append("\"").append(table).append("\"")
										.toString();
								if (!aggregate.equals("")) {
									selectList = new StringBuilder().append(prefix).append("(").append(qualifiedTable).append(".\"")
											.append(column).append("\")").toString();
									continue;
								}
								selectList = new StringBuilder().append(prefix).append(qualifiedTable).append(".\"").append(column).append("\"")
										.toString();
								continue;
							}
							String qualifiedTable = new StringBuilder().append(query.tablePrefix).append(table).toString();
							if (!aggregate.equals("")) {
								selectList = new StringBuilder().append(prefix).append("(").append(qualifiedTable).append(".").append(column)
										.append(")").toString();
								continue;
							}
							selectList = new StringBuilder().append(prefix).append(qualifiedTable).append(".").append(column).toString();
						}
					}
					escapeQuotes = 1;
				} else if (operation == 4) {
					filter = tokens.GetNextToken();
					skipFormat = 0;
					setWhenEmpty = 1;
					columnFormats = "";
					columnTypes = "";
					targetNames = "";
					escapeQuotes = 1;
					columns = "";
					table = tableRef;
					fromList = "";
				} else {
					skipFormat = 0;
					setWhenEmpty = 1;
					fromList = "";
					columnFormats = "";
					columnTypes = "";
					targetNames = "";
					escapeQuotes = 1;
					filter = "";
					columns = "";
				}
			} else {
				columns = tokens.GetNextToken();
				if (operation == 2) {
					filter = tokens.GetNextToken();
				} else {
					filter = "";
				}
				skipFormat = CUtil.StringToInt(tokens.GetNextToken()) != 1 && !query.local ? 0 : 1;
				escapeQuotes = CUtil.StringToInt(tokens.GetNextToken()) == 1 ? 1 : 0;
				setWhenEmpty = 1;
				columnFormats = "";
				columnTypes = "";
				targetNames = "";
				table = tableRef;
				fromList = "";
			}
			if (operation == 1) {
				// Local databases other than SQLite keep a sync flag column.
				String insertHead = query.local && query.dbType != CDadosCarregados.DbType.SQLITE
						? "Insert Into " + query.tablePrefix + "\"" + table + "\" (M_SYN, "
						: query.quoteNames ? "Insert Into " + query.tablePrefix + "\"" + table + "\" (" : "Insert Into " + query.tablePrefix + table + " (";
				String columnNames = "";
				String values = query.local && query.dbType != CDadosCarregados.DbType.SQLITE
						? new StringBuilder().append(" Values(").append("'N', ").toString() : " Values(";
				CMyToken columnTokens = new CMyToken(columns, itemSeparator);
				int first = 1;
				while (columnTokens.HasTokens()) {
					String item = columnTokens.GetNextToken();
					if (item.equals("")) {
						break;
					}
					CMyToken fieldTokens = new CMyToken(item, fieldSeparator);
					String column = CUtil.extractBetween("COL(", fieldTokens.GetNextToken(), ")");
					String valueType = fieldTokens.GetNextToken();
					String format = fieldTokens.GetNextToken();
					String expression = fieldTokens.GetNextToken();
					if (first != 0) {
						first = 0;
					} else {
						columnNames = columnNames + ", ";
						values = values + ", ";
					}
					if (query.quoteNames) {
						columnNames = columnNames + "\"" + column + "\"";
					} else {
						columnNames = columnNames + column;
					}
					if (valueType.equals("2")) {
						values = values + evaluateValue(expression, getVars(snap));
						continue;
					}
					if (skipFormat == 0 && valueType.equals("3") && !format.equals("")) {
						String value = CUtil.formatDateForDb(evaluateString(expression, getVars(snap)), format);
						// A format with parentheses yields an SQL expression, not a literal.
						if (format.indexOf('(') >= 0 && format.indexOf(')') >= 0) {
							if (value.equals("")) {
								values = values + "null";
								continue;
							}
							values = values + value;
							continue;
						}
						if (escapeQuotes != 0) {
							value = value.replace("'", "''");
						}
						values = values + "'" + value + "'";
						continue;
					}
					if (skipFormat == 0 && valueType.equals("4") && !format.equals("")) {
						String value = CUtil.formatTimeForDb(evaluateString(expression, getVars(snap)), format);
						if (format.indexOf('(') >= 0 && format.indexOf(')') >= 0) {
							if (value.equals("")) {
								values = values + "null";
								continue;
							}
							values = values + value;
							continue;
						}
						if (escapeQuotes != 0) {
							value = value.replace("'", "''");
						}
						values = values + "'" + value + "'";
						continue;
					}
					if (skipFormat == 0 && valueType.equals("8") && !format.equals("")) {
						String value = CUtil.formatDateTimeForDb(evaluateString(expression, getVars(snap)), format);
						if (format.indexOf('(') >= 0 && format.indexOf(')') >= 0) {
							if (value.equals("")) {
								values = values + "null";
								continue;
							}
							values = values + value;
							continue;
						}
						if (escapeQuotes != 0) {
							value = value.replace("'", "''");
						}
						values = values + "'" + value + "'";
						continue;
					}
					String value = evaluateString(expression, getVars(snap));
					if (escapeQuotes != 0) {
						value = value.replace("'", "''");
					}
					values = values + "'" + value + "'";
				}
				String columnPart = columnNames + ")";
				String valuePart = values + ")";
				sql = insertHead + columnPart + valuePart;
			} else if (operation == 2) {
				String updateHead = query.quoteNames ? "Update  " + query.tablePrefix + "\"" + table + "\" " : "Update  " + query.tablePrefix + table + " ";
				String setList = query.local && query.dbType != CDadosCarregados.DbType.SQLITE
						? new StringBuilder().append(" Set ").append("M_SYN  = 'N', ").toString() : " Set ";
				CMyToken columnTokens = new CMyToken(columns, itemSeparator);
				int first = 1;
				while (columnTokens.HasTokens()) {
					String item = columnTokens.GetNextToken();
					if (item.equals("")) {
						break;
					}
					CMyToken fieldTokens = new CMyToken(item, fieldSeparator);
					String column = CUtil.extractBetween("COL(", fieldTokens.GetNextToken(), ")");
					String valueType = fieldTokens.GetNextToken();
					String format = fieldTokens.GetNextToken();
					String expression = fieldTokens.GetNextToken();
					if (first != 0) {
						first = 0;
					} else {
						setList = setList + ", ";
					}
					String assignment;
					if (query.quoteNames) {
						assignment = setList + "\"" + column + "\" = ";
					} else {
						assignment = setList + column + " = ";
					}
					if (valueType.equals("2")) {
						setList = assignment + evaluateValue(expression, getVars(snap));
						continue;
					}
					if (skipFormat == 0 && valueType.equals("3") && !format.equals("")) {
						String value = CUtil.formatDateForDb(evaluateString(expression, getVars(snap)), format);
						if (format.indexOf('(') >= 0 && format.indexOf(')') >= 0) {
							if (value.equals("")) {
								setList = assignment + "null";
								continue;
							}
							setList = assignment + value;
							continue;
						}
						if (escapeQuotes != 0) {
							value = value.replace("'", "''");
						}
						setList = assignment + "'" + value + "'";
						continue;
					}
					if (skipFormat == 0 && valueType.equals("4") && !format.equals("")) {
						String value = CUtil.formatTimeForDb(evaluateString(expression, getVars(snap)), format);
						if (format.indexOf('(') >= 0 && format.indexOf(')') >= 0) {
							if (value.equals("")) {
								setList = assignment + "null";
								continue;
							}
							setList = assignment + value;
							continue;
						}
						if (escapeQuotes != 0) {
							value = value.replace("'", "''");
						}
						setList = assignment + "'" + value + "'";
						continue;
					}
					if (skipFormat == 0 && valueType.equals("8") && !format.equals("")) {
						String value = CUtil.formatDateTimeForDb(evaluateString(expression, getVars(snap)), format);
						if (format.indexOf('(') >= 0 && format.indexOf(')') >= 0) {
							if (value.equals("")) {
								setList = assignment + "null";
								continue;
							}
							setList = assignment + value;
							continue;
						}
						if (escapeQuotes != 0) {
							value = value.replace("'", "''");
						}
						setList = assignment + "'" + value + "'";
						continue;
					}
					String value = evaluateString(expression, getVars(snap));
					if (escapeQuotes != 0) {
						value = value.replace("'", "''");
					}
					setList = assignment + "'" + value + "'";
				}
				sql = updateHead + setList;
				if (!filter.equals("")) {
					filter = CUtil.trim(version.equals("2.4") ? helper.buildWhereClause(filter, null, query.quoteNames, query.useNoLock, query.tablePrefix, getVars(snap))
							: helper.buildLegacyWhereClause(filter, getVars(snap), 1, 1, null, query.quoteNames, false, query.tablePrefix, null, 0, null, 0));
					if (!filter.equals("")) {
						sql = sql + " Where " + filter;
					}
				}
				// Optionally refuse updates without a filter.
				if (filter.equals("")) {
					if (query.local) {
						if (CDadosCarregados.blockOfflineUnfilteredWrites) {
							CDadosCarregados.setError(getActionResult(snap), -104,
									"Error executing an SQL query!\r\nThis is a safety feature from Kalipso to prevent an update statment offline without a filter!\r\nPlease contact your software vendor!",
									"1.129", snap.id);
							query.close();
							return false;
						}
					} else if (CDadosCarregados.blockOnlineUnfilteredWrites) {
						CDadosCarregados.setError(getActionResult(snap), -204,
								"Error executing an SQL query!\r\nThis is a safety feature from Kalipso to prevent an update statment online without a filter!\r\nPlease contact your software vendor!",
								"1.130", snap.id);
						query.close();
						return false;
					}
				}
			} else if (operation == 3) {
				if (!filter.equals("")) {
					if (version.equals("2.4")) {
						// Add the tables referenced by FIELD(table,column) in the filter to the From list.
						StringSplitter words = new StringSplitter(filter);
						words.setSeparator(" ");
						words.groupStart = "FIELD(";
						words.groupEnd = ")";
						while (words.hasMore()) {
							String word = words.next();
							if (CUtil.left(word, 5).compareToIgnoreCase("FIELD") == 0) {
								String fieldTable = CUtil.mid(word, 6, word.indexOf(',') - 6);
								String tableName;
								if (query.quoteNames) {
									if (query.useNoLock) {
										tableName = query.tablePrefix + "\"" + fieldTable + "\"(nolock)";
									} else {
										tableName = query.tablePrefix + "\"" + fieldTable + "\"";
									}
								} else if (query.useNoLock) {
									tableName = query.tablePrefix + fieldTable + "(nolock)";
								} else {
									tableName = query.tablePrefix + fieldTable;
								}
								if (fromList.indexOf(',') == -1) {
									if (fromList.compareToIgnoreCase(tableName) != 0) {
										fromList = fromList + ", " + tableName;
									}
									continue;
								}
								int missing = 1;
								StringSplitter fromItems = new StringSplitter(fromList);
								fromItems.setSeparator(",");
								while (fromItems.hasMore()) {
									if (CUtil.trimLeft(fromItems.next()).compareToIgnoreCase(tableName) == 0) {
										missing = 0;
									}
								}
								if (missing != 0) {
									fromList = fromList + ", " + tableName;
								}
							}
						}
						String baseSelect = selectList + " From " + fromList;
						if (!filter.equals("")) {
							String withWhere = baseSelect + " Where ";
							StringRef statement = new StringRef(withWhere);
							String condition = helper.buildWhereClause(filter, statement, query.quoteNames, query.useNoLock, query.tablePrefix, getVars(snap));
							sql = statement.value + condition;
							if (CUtil.right(CUtil.trim(sql), 6).equalsIgnoreCase(" Where")) {
								sql = baseSelect;
							}
						} else {
							sql = baseSelect;
						}
					} else {
						String baseSelect = selectList + " From " + fromList;
						StringRef statement = new StringRef(baseSelect);
						String condition = helper.buildLegacyWhereClause(filter, getVars(snap), 1, 1, statement, query.quoteNames, query.useNoLock, query.tablePrefix, null, 0, null, 0);
						sql = statement.value;
						if (!condition.equals("")) {
							sql = sql + " Where " + condition;
						}
					}
				} else {
					sql = selectList + " From " + fromList;
				}
			} else if (operation == 4) {
				if (query.quoteNames) {
					sql = "Delete From  " + query.tablePrefix + "\"" + table + "\" ";
				} else {
					sql = "Delete From  " + query.tablePrefix + table + " ";
				}
				if (!filter.equals("")) {
					if (version.equals("2.4")) {
						filter = CUtil.trim(helper.buildWhereClause(filter, null, query.quoteNames, query.useNoLock, query.tablePrefix, getVars(snap)));
						if (!filter.equals("")) {
							sql = sql + " Where " + filter;
						}
					} else {
						filter = CUtil.trim(helper.buildLegacyWhereClause(filter, getVars(snap), 1, 1, null, query.quoteNames, query.useNoLock, query.tablePrefix, null, 0, null, 0));
						if (!filter.equals("")) {
							sql = sql + " Where " + filter;
						}
					}
				}
				// Optionally refuse deletes without a filter.
				if (filter.equals("")) {
					if (query.local) {
						if (CDadosCarregados.blockOfflineUnfilteredWrites) {
							CDadosCarregados.setError(getActionResult(snap), -104,
									"Error executing an SQL query!\r\nThis is a safety feature from Kalipso to prevent a delete statment offline without a filter!\r\nPlease contact your software vendor!",
									"1.131", snap.id);
							query.close();
							return false;
						}
					} else if (CDadosCarregados.blockOnlineUnfilteredWrites) {
						CDadosCarregados.setError(getActionResult(snap), -204,
								"Error executing an SQL query!\r\nThis is a safety feature from Kalipso to prevent a delete statment online without a filter!\r\nPlease contact your software vendor!",
								"1.132", snap.id);
						query.close();
						return false;
					}
				}
			}
			ok = query.execute(sql);
			if (!ok) {
				CDadosCarregados.setError(getActionResult(snap), query.errorCode, "Error executing an SQL query!\r\n" + query.errorMessage, "1.133", snap.id);
				query.close();
				ok = false;
			} else {
				if (operation == 3) {
					getVars(snap).recordCount.value = query.getRowCount();
					query.moveFirst();
					// Copy the first row's columns into their targets.
					if (setWhenEmpty != 0 || !query.isEof()) {
						StringSplitter targetList = new StringSplitter(targetNames);
						targetList.setSeparator(",");
						StringSplitter typeList = new StringSplitter(columnTypes);
						typeList.setSeparator(",");
						StringSplitter formatList = new StringSplitter(columnFormats);
						formatList.setSeparator(",");
						int column = 0;
						while (targetList.hasMore()) {
							String target = targetList.next();
							String type = typeList.next();
							String format = formatList.next();
							String value = query.getString(column);
							if (skipFormat == 0 && type.equals("3") && !format.equals("")) {
								value = CUtil.parseDateFromDb(value, format);
							} else if (skipFormat == 0 && type.equals("4") && !format.equals("")) {
								value = CUtil.parseTimeFromDb(value, format);
							} else if (skipFormat == 0 && type.equals("8") && !format.equals("")) {
								value = CUtil.parseDateTimeFromDb(value, format);
							}
							form.SetTarget(target, value, !type.equals("0"), !type.equals("2"), getVars(snap));
							column++;
						}
					}
				}
				query.close();
				CDadosCarregados.setOk(getActionResult(snap));
			}
		}
		return ok;
	}

	void executeSyn(StateSnapshot snap) {
		CMyToken tokens = new CMyToken(getParameters(snap), argSeparator);
		int type = CUtil.StringToInt(tokens.GetNextToken());
		String synName = CUtil.extractBetween("SYN(", tokens.GetNextToken(), ")");
		boolean enabled = CUtil.StringToInt(evaluateValue(tokens.GetNextToken(), getVars(snap))) == 1;
		String firstParam = tokens.GetNextToken();
		String secondParam = tokens.GetNextToken();
		String project = CUtil.extractBetween("PRJ(", tokens.GetNextToken(), ")");
		// The current project needs no prefix; no project means the action's own prefix.
		String projectPrefix = !project.equals("") ? project.equals(CDadosCarregados.currentProject) ? "" : project + "." : getSubProjectPrefix(snap);
		String value = evaluateString(tokens.GetNextToken(), getVars(snap));
		SynCommand command = new SynCommand(form, handler);
		command.synName = synName;
		command.type = type;
		command.firstParam = firstParam;
		command.secondParam = secondParam;
		command.enabled = enabled;
		command.run(projectPrefix, value);
		if (command.errorCode != 0) {
			CDadosCarregados.setError(getActionResult(snap), command.errorCode, command.errorMessage, "1.117;" + command.errorLocation, snap.id);
		} else {
			CDadosCarregados.setOk(getActionResult(snap));
		}
	}
}
