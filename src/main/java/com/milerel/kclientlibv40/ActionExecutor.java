/*
 * Runs a form's scripted actions, which are rows of a MFACT table selected by page, control and
 * event name, mostly on CDadosCarregados.workerPool. The public entry points queue a worker task
 * that calls executeActionsForEvent or executeActions and brackets it with beginUpdateBlock(false)
 * on the caller, then beginUpdateBlock(true) and endUpdateBlock on the worker. Action parameters
 * are token strings split by the separators below; runPresetAction calls a named action set with
 * its own TempVars, and scheduleTimer/postTimerAction keep up to ten repeating timers in
 * form.actionQueue, posted on form.uiHandler. The pending flag keeps a nested executor running on
 * its current thread.
 */
package com.milerel.kclientlibv40;

import android.os.Handler;

public class ActionExecutor {
	static final String argSeparator = CDadosCarregados.startOfTextCharThree;
	static final String itemSeparator = CDadosCarregados.endOfTransmitCharThree;
	static final String fieldSeparator = CDadosCarregados.fieldSeparatorThree;

	CMyFormDlg form;
	Handler handler;
	boolean pending = false;
	boolean busy = false;

	/**
	 * The helper evaluator is bound to this form, so every evaluate method resolves against its
	 * state.
	 */
	public ActionExecutor(Handler handler, CMyFormDlg form) {
		this.handler = handler;
		this.form = form;
		pending = false;
		helper = new ExpressionEvaluator(form);
	}

	/**
	 * The result holder starts at 1, so the method returns true unless the holder already holds 0
	 * when the return is read.
	 */
	public boolean runAction(final int pageId, final int controlId, final String eventName) {
		final IntHolder result = new IntHolder(1);
		beginUpdateBlock(false);
		CDadosCarregados.workerPool.execute(new Runnable() {
			public void run() {
				beginUpdateBlock(true);
				result.value = executeActionsForEvent(pageId, controlId, eventName, false, (TempVars)null);
				endUpdateBlock();
			}
		});
		return result.value != 0;
	}

	boolean runActionWithCallback(final int pageId, final int controlId, final String eventName, final Refreshable callback) {
		final IntHolder result = new IntHolder(1);
		beginUpdateBlock(false);
		CDadosCarregados.workerPool.execute(new Runnable() {
			public void run() {
				beginUpdateBlock(true);
				result.value = executeActionsForEvent(pageId, controlId, eventName, false, (TempVars)null);
				if (callback != null) {
					callback.refresh();
				}
				endUpdateBlock();
			}
		});
		return result.value != 0;
	}

	/**
	 * Returns true at once, doing nothing, when the form is closing. vars must be non-null,
	 * because its subProjectPrefix is read when the timer is re-posted.
	 */
	boolean runIfSlotCurrent(final int pageId, final int controlId, final String eventName, final int slot, final long delayMs, final String actionName, final boolean persist, final TempVars vars) {
		if (form.closing) {
			return true;
		}
		// The Runnable in the slot now is captured so the worker can later tell whether the timer
		// was cancelled (slot set to null) or replaced while this run was in progress.
		final Runnable action = form.actionQueue[slot];
		beginUpdateBlock(false);
		CDadosCarregados.workerPool.execute(new Runnable() {
			public void run() {
				beginUpdateBlock(true);
				executeActionsForEvent(pageId, controlId, eventName, persist, vars);
				endUpdateBlock();
				if (form.actionQueue[slot] == action) {
					// Only the latest occurrence of a timer requests the scheduling of the next iteration.
					postTimerAction(slot, delayMs, actionName, persist, vars.subProjectPrefix);
				}
			}
		});
		return true;
	}

	/**
	 * Each keys[i] is assigned values[i] with numeric flag nums[i] before the event runs, so
	 * values and nums must be at least as long as keys.
	 */
	boolean runActionWithTargets(final int pageId, final int controlId, final String eventName, final String[] keys, final String[] values, final boolean[] nums, final TempVars vars) {
		final IntHolder result = new IntHolder(1);
		beginUpdateBlock(false);
		CDadosCarregados.workerPool.execute(new Runnable() {
			public void run() {
				beginUpdateBlock(true);
				if (keys != null) {
					for (int i = 0; i < keys.length; i++) {
						form.SetTarget(keys[i], values[i], true, nums[i], vars);
					}
				}
				result.value = executeActionsForEvent(pageId, controlId, eventName, false, (TempVars)null);
				endUpdateBlock();
			}
		});
		return result.value != 0;
	}

	boolean runActionWithFallback(final int pageId, final int controlId, final String eventName, final String fallbackEventName) {
		beginUpdateBlock(false);
		CDadosCarregados.workerPool.execute(new Runnable() {
			public void run() {
				beginUpdateBlock(true);
				executeActionsForEvent(pageId, controlId, eventName, false, (TempVars)null);
				// The fallback event runs only if the first event left the keyboard inactive.
				if (!form.keyboardActive) {
					executeActionsForEvent(pageId, controlId, fallbackEventName, false, (TempVars)null);
				}
				endUpdateBlock();
			}
		});
		return true;
	}

	boolean processPendingActions() {
		beginUpdateBlock(false);
		CDadosCarregados.workerPool.execute(new Runnable() {
			public void run() {
				beginUpdateBlock(true);
				boolean restoreValues = false;
				// The page is recorded before the media event so that the title is refreshed only
				// when that event did not switch pages.
				int oldPage = form.activePage;
				if (form.captureMedia) {
					executeActionsForEvent(form.formId, -2, "X4", false, (TempVars)null);
				}
				if (form.cellSelectionMode) {
					if (oldPage == form.activePage && !form.keyboardActive) {
						// Page 0 refreshes the title without restoring values; any other page
						// restores them.
						if (oldPage == 0) {
							restoreValues = false;
						} else {
							restoreValues = true;
						}
						refreshTitle(restoreValues);
					}
				}
				// keyboardActive is read again here, after the earlier events may have changed it.
				if (!form.keyboardActive && form.flagY) {
					executeActionsForEvent(form.formId, -2, "X13", false, (TempVars)null);
				}
				endUpdateBlock();
			}
		});
		return true;
	}

	String evaluateString(String expression, TempVars vars) {
		return helper.evaluateString(expression, vars, 1, 1, null, true, false, "", null, 0, null, 0);
	}

	String evaluateText(String expression, TempVars vars) {
		return helper.evaluateArithmetic(expression, vars, 1, 2, null, 0, null, 0);
	}

	boolean checkCondition(String expression, TempVars vars) {
		return helper.evaluateLogical(expression, vars, 1, null, 0, null, 0);
	}

	/**
	 * The first token is either a control reference in the form "CTRL(id)" or any other text, and
	 * the second token is the event to run. forcedExecution is not read.
	 */
	int runControlAction(StateSnapshot target, boolean forcedExecution) {
		int mResult = 0;
		boolean invokeControlAction = false;
		String arg1 = "";
		int controlId = 0;
		String sProc = "";

		CMyToken myToken = new CMyToken(getParameter(target),  argSeparator);
		arg1 = myToken.GetNextToken();  // Control reference (CTRL(<controlId>))
		sProc = myToken.GetNextToken(); // Action procedure (event)

		invokeControlAction = CUtil.left(arg1, 4).equalsIgnoreCase("CTRL");

		if (invokeControlAction) {
			// Invoking a control's action (CTRL(<controlId>))
			arg1 = CUtil.mid(arg1, 5, arg1.length() - 6); // arg1 should be: <controlId>
			controlId = CUtil.StringToInt(arg1); // controlId (an Integer)
			mResult = executeActionsForEvent(form.formId, controlId, sProc, false, (TempVars)null);
		} else {
			// Invoking a form's action
			mResult = executeActionsForEvent(form.formId, -2, sProc, false, (TempVars)null); // forms (current form)
		}
		return mResult;
	}

	boolean runActions(int numbers, StateSnapshot[] params, int[] indexes, int controlId, int stateCounter, int[] stateFields, TempVars vars) {
		final IntHolder result = new IntHolder(1);
		beginUpdateBlock(false);
		final TempVars finalVars = vars;
		final int numbersF = numbers;
		final int stateCounterF = stateCounter;
		final int controlIdF = controlId;
		final int[] stateFieldsF = stateFields;
		final StateSnapshot[] actions = params;
		final int[] locs = indexes;
		CDadosCarregados.workerPool.execute(new Runnable() {
			public void run() {
				beginUpdateBlock(true);
				result.value = executeActions(numbersF, actions, locs, controlIdF, stateCounterF, stateFieldsF, false, finalVars, null);
				endUpdateBlock();
			}
		});
		return result.value != 0;
	}

	/**
	 * Calls an action set in a new variable context. Tokens: set reference, background flag, ARS
	 * inputs, XRS outputs, PRJ project. sPreset is passed on as the page id of the set ("-1"
	 * selects GASET, the global sets), and aNumber as the control id. Returns 0 for background
	 * calls.
	 */
	int runPresetAction(StateSnapshot pAction, String sPreset, int aIndex, int aNumber) {
		int mResult = 0;
		String sTmpArg = "";
		int iIndex = 0;
		boolean aPersistent = false;

		CMyToken myToken = new CMyToken(getParameter(pAction),  argSeparator);
		sTmpArg = myToken.GetNextToken(); // Action set reference
		// Obtain the action name
		if (sPreset.equals("-1")) {
			sTmpArg = CUtil.extractBetween("GASET(", sTmpArg, ")"); // Action set name
		} else {
			sTmpArg = CUtil.extractBetween("ASET(", sTmpArg, ")"); // Action set name
		}
		// Procedure rows are stored under "P_" plus the upper-cased set name, so "ASET(save)"
		// becomes "P_SAVE".
		sTmpArg = "P_" + sTmpArg;
		sTmpArg = sTmpArg.toUpperCase();
		final String actionName = sTmpArg;

		// Background execution flag (1 - run in the background)
		sTmpArg = myToken.GetNextToken();
		iIndex = CUtil.StringToInt(evaluateText(sTmpArg, getVars(pAction)));
		aPersistent = iIndex == 1;
		final boolean persist = aPersistent;

		// Tag that maps form values to the action set variables (ARS)
		sTmpArg = myToken.GetNextToken();
		final String arsTargets_local = sTmpArg;

		// Tag that sets the returning action parameters into form variables (XRS)
		sTmpArg = myToken.GetNextToken();
		final String xrsTargets_local = sTmpArg;

		// Target project ID
		sTmpArg = myToken.GetNextToken();
		sTmpArg = CUtil.extractBetween("PRJ(", sTmpArg, ")");
		// With no PRJ the caller's prefix is reused; PRJ equal to tempPath maps to the empty
		// prefix, and any other name gets a dot, so "PRJ(sales)" makes the query read
		// "sales.MFACT".
		if (sTmpArg.equals(""))
			// No project defined - assume the same project running the action
			sTmpArg = getSubProjectPrefix(pAction);
		else {
			// Compute a sub-project prefix
			if (sTmpArg.equals(CDadosCarregados.tempPath)) sTmpArg = "";
			else sTmpArg = sTmpArg + ".";
		}
		final String prefix = sTmpArg;

		// Initialize a control record for this operation
		final TempVars vars = new TempVars();
		vars.errorState = null;
		vars.recordCount = null;
		vars.popup = null;
		vars.subProjectPrefix = prefix;

		// Locate the variable values for the project
		VariableList variaveis_local = new VariableList(null);
		BarCanvas variaveisString_local = new BarCanvas(null);
		CDadosCarregados.lookupVariableArrays(prefix, variaveis_local, variaveisString_local);
		vars.variaveisProject = variaveis_local.value;
		vars.variaveisStringProject = variaveisString_local.value;

		// Initialize the local variables of the action set
		for (int iTmpArg = 0; iTmpArg < 100; iTmpArg++) {
			vars.m_variaveis[iTmpArg] = "";
			vars.m_variaveisString[iTmpArg] = true;
		}

		// Now, handle the variables passed as parameters in ARS($...)
		if (!arsTargets_local.equals("")) {
			CMyToken myTargets = new CMyToken(arsTargets_local, itemSeparator);
			sTmpArg = myTargets.GetNextToken();
			// Each ARS item is "name", "type flag", "expression" split by fieldSeparator. Flag "1"
			// evaluates the expression as a string and marks the target as a string; any other
			// flag evaluates it arithmetically. The expression is evaluated in the caller's
			// variables, and the result is stored in the new context.
			while (!sTmpArg.equals("")) {
				// Obtain the parcels of an argument of the call statement (ARS)
				CMyToken myTargetArgument = new CMyToken(sTmpArg, fieldSeparator);
				String swName = myTargetArgument.GetNextToken(); // Variable name

				// Retrieve the data type flag ("1" - string, otherwise arithmetic/text)
				int iTmpArgument = myTargetArgument.GetNextToken().equals("1") ? 1 : 0;
				if (iTmpArgument != 0) {
					// The variable receives a string value
					form.SetTarget(swName, evaluateString(myTargetArgument.GetNextToken(), getVars(pAction)), true, iTmpArgument == 1, vars);
				} else {
					// The variable receives an arithmetic/text value - evaluate before transfer
					form.SetTarget(swName, evaluateText(myTargetArgument.GetNextToken(), getVars(pAction)), true, iTmpArgument == 1, vars);
				}
				sTmpArg = myTargets.GetNextToken();
			}
		}

		// Now the call will be executed either in the current context, or in a background task.
		if (aPersistent) {
			// Launch into the background - must not wait for thread exit.
			CDadosCarregados.workerPool.execute(new Runnable() {
				public void run() {
					// Dispatch the procedure
					ActionExecutor executor = new ActionExecutor(handler, form);
					executor.pending = true;
					executor.executeActionSet(actionName, sPreset, aNumber, persist, vars, null);
				}
			});
			mResult = 0;
		} else {
			// Launch a new action set in a new context - retrieve the returned values
			ArrayBundle stateReturn = new ArrayBundle();
			stateReturn.values = null;
			stateReturn.flags = null;
			stateReturn.count = 0;
			mResult = executeActionSet(actionName, sPreset, aNumber, aPersistent, vars, stateReturn);

			// Finally, handle the variables passed as parameters in XRS($...)
			if (!xrsTargets_local.equals("")) {
				CMyToken myTargets = new CMyToken(xrsTargets_local, itemSeparator);
				sTmpArg = myTargets.GetNextToken();
				iIndex = 0;
				// Outputs are matched to XRS names by position; names past stateReturn.count
				// receive an empty string with a different flag, so surplus names are still
				// written.
				while (!sTmpArg.equals("")) {
					if (iIndex >= stateReturn.count)
						form.SetTarget(sTmpArg, "", false, true, getVars(pAction));
					else
						form.SetTarget(sTmpArg, stateReturn.values[iIndex], true,
								stateReturn.flags[iIndex], getVars(pAction));
					sTmpArg = myTargets.GetNextToken();
					iIndex++;
				}
			}
		}
		return mResult;
	}

	/**
	 * Tokens: "TIMER(n)", delay expression in milliseconds, action reference, background flag, PRJ
	 * project. The project prefix is resolved the same way as in runPresetAction.
	 */
	boolean scheduleTimer(StateSnapshot pAction) {
		CMyToken myToken = new CMyToken(getParameter(pAction),  argSeparator);
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Timer ID
		String sTmpArg = myToken.GetNextToken();
		sTmpArg = CUtil.extractBetween("TIMER(", sTmpArg, ")");
		// Timers are numbered from 1 in the parameter, so "TIMER(3)" uses slot 2.
		final int slot = CUtil.StringToInt(sTmpArg) - 1;

		// Timer idle time (milliseconds)
		sTmpArg = myToken.GetNextToken();
		final long delayMs = CUtil.StringToLong(evaluateText(sTmpArg, getVars(pAction)));

		// Action name associated with this timer control
		sTmpArg = myToken.GetNextToken();
		final String actionName = sTmpArg;

		// Background execution flag (1 - run in the background)
		sTmpArg = myToken.GetNextToken();
		int iTmpArg = CUtil.StringToInt(evaluateText(sTmpArg, getVars(pAction)));
		final boolean persist = iTmpArg == 1;

		// Asynchronous task target project ID
		sTmpArg = myToken.GetNextToken();
		sTmpArg = CUtil.extractBetween("PRJ(", sTmpArg, ")");
		if (sTmpArg.equals("")) {
			// No project defined - assume the same project running the action
			sTmpArg = getSubProjectPrefix(pAction);
		} else {
			// Compute a sub-project prefix
			if (sTmpArg.equals(CDadosCarregados.tempPath)) {
				sTmpArg = "";
			} else {
				sTmpArg = sTmpArg + ".";
			}
		}
		final String prefix = sTmpArg;

		// Verify the timer index for validity
		if (slot > 9) {
			return false;
		}

		return postTimerAction(slot, delayMs, actionName, persist, prefix);
	}

	/**
	 * Replaces whatever timer sits in the slot and posts the new one on form.uiHandler. When it
	 * fires, it builds fresh variables and hands off to runIfSlotCurrent, which runs the set on a
	 * worker and then calls this method again, so the timer repeats every delayMs until cancelled
	 * or replaced. Returns the result of postDelayed.
	 */
	boolean postTimerAction(final int slot, final long delayMs, final String actionName, final boolean persist, final String prefix) {
		// Verify if there is an action for the scheduled execution, and abort any pending one
		if (form.actionQueue[slot] != null) {
			// Removing the old callback first keeps two runnables from firing for one slot.
			form.uiHandler.removeCallbacks(form.actionQueue[slot]);
		}

		// Prepare the delayed action
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		form.actionQueue[slot] = new Runnable() {
			@Override
			public void run() {
				// Compose the procedure name
				int pageId;
				String procName;
				// A GASET reference runs in the global context, page -1; anything else runs in
				// this form's page. The name is not upper-cased, which the NOCASE match in the
				// query tolerates.
				if (CUtil.left(actionName, 5).equalsIgnoreCase("GASET")) {
					pageId = -1; // global context
					procName = "P_" + CUtil.extractBetween("GASET(", actionName, ")"); // Action set name
				} else {
					pageId = form.formId; // local context
					procName = "P_" + CUtil.extractBetween("ASET(", actionName, ")"); // Action set name
				}

				// Create a temporary set of variables to support the event (procedure)
				TempVars vars = new TempVars();
				vars.errorState = null;
				vars.recordCount = null;
				vars.popup = null;
				vars.subProjectPrefix = prefix;

				// Locate the variable values for the project
				VariableList variaveis_local = new VariableList(null);
				BarCanvas variaveisString_local = new BarCanvas(null);
				CDadosCarregados.lookupVariableArrays(prefix, variaveis_local, variaveisString_local);
				vars.variaveisProject = variaveis_local.value;
				vars.variaveisStringProject = variaveisString_local.value;

				// Initialize this memory block(s)
				for (int kk = 0; kk < 100; kk++) {
					vars.m_variaveis[kk] = "";
					vars.m_variaveisString[kk] = true;
				}

				// Schedule the action for execution in a new task
				ActionExecutor executor = new ActionExecutor(handler, form);
				// The timer's background flag becomes pending, so a background timer runs its
				// actions on the worker thread that runIfSlotCurrent already uses.
				executor.pending = persist;
				executor.runIfSlotCurrent(pageId, 0, procName, slot, delayMs, actionName, persist, vars);
			}
		};
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

		return form.uiHandler.postDelayed(form.actionQueue[slot], delayMs);
	}

	/**
	 * The whole parameter is searched for "TIMER(n)". Clearing the slot both removes a queued run
	 * and makes a run already in progress skip re-posting, because its identity check then fails.
	 */
	boolean cancelTimer(StateSnapshot pAction) {
		// Timer ID
		String sTmpArg = CUtil.extractBetween("TIMER(", getParameter(pAction), ")");
		int slot = CUtil.StringToInt(sTmpArg) - 1;

		// Verify the timer index for validity
		if (slot > 9) {
			return false;
		}

		// Verify if there is an action for the scheduled execution, and abort any pending one
		if (form.actionQueue[slot] != null) {
			form.uiHandler.removeCallbacks(form.actionQueue[slot]);
		}

		// Cancel the timer
		form.actionQueue[slot] = null;

		return true;
	}

	/**
	 * Loads the actions for one page, control and event, ordered by ACTORD, and runs them. Returns
	 * 0 when the dialog is not locked, the query fails (an alert is posted) or no rows match. The
	 * table prefix comes from vars or, if vars is null, from the form.
	 */
	int executeActionsForEvent(int pageId, int controlId, String eventName, boolean persist, TempVars vars) {
		int count;
		if (!form.dialogLocked) {
			return 0;
		}
		final String sql = "Select ACTACT, ACTPAR, ACTORD, ACTIDA From " + (vars == null ? form.dbPrefix : vars.subProjectPrefix) + "MFACT Where ACTIDJ = " + String.valueOf(pageId) + " And ACTIDC = " + String.valueOf(controlId) + " And ACTEVN = '" + eventName + "' COLLATE NOCASE Order By ACTORD Asc";
		DbCursor CActions = new DbCursor(CDadosCarregados.mainDatabase);
		if (!CActions.execute(sql)) {
			CUtil.postAlert("", "Error reading the actions of the page!\r\n" + CActions.errorMessage, form, form.uiHandler);
			CActions.freeTable();
			return 0;
		}
		count = CActions.getRowCount();
		if (count == 0) {
			CActions.freeTable();
			return 0;
		}
		StateSnapshot[] actions = new StateSnapshot[count];
		int[] locs = new int[count];
		CActions.moveToFirst();
		int i = 0;
		// Column 0 (ACTACT) fills locs, column 1 (ACTPAR) becomes the parameter string and column
		// 3 (ACTIDA) the index; ACTORD is used only for ordering.
		while (!CActions.isAtEnd()) {
			actions[i] = new StateSnapshot();
			actions[i].label = CActions.getString(1);
			actions[i].index = CUtil.StringToInt(CActions.getString(3));
			actions[i].vars = null;
			locs[i] = CUtil.StringToInt(CActions.getString(0));
			CActions.moveNext();
			i++;
		}
		int numbers = count;
		int result = executeActions(numbers, actions, locs, controlId, 0, null, persist, vars, null);
		// The cursor is freed only after the actions have run, unlike in executeActionSet, which
		// frees it first.
		CActions.freeTable();
		return result;
	}

	/**
	 * Idle timeout is cancelled while the actions run and rescheduled afterwards, even when the
	 * dispatcher returns 0.
	 */
	int executeActions(int numbers, StateSnapshot[] actions, int[] locs, int controlId, int stateCounter, int[] stateFields, boolean persist, TempVars vars, ArrayBundle stateReturn) {
		if (!form.dialogLocked) {
			return 0;
		}
		if (numbers == 0) {
			return 0;
		}
		form.cancelIdleTimeout();
		ActionSetExecutor dispatcher = new ActionSetExecutor(this, form, handler, numbers, actions, locs, controlId, stateCounter, stateFields, vars, stateReturn);
		// A new thread is requested only when commState is not 2 and neither this call nor the
		// executor is marked persistent/pending.
		boolean aNewThread = CDadosCarregados.commState != 2 && !persist && !pending;
		int result = dispatcher.execute(aNewThread);
		form.scheduleIdleTimeout();
		return result;
	}

	/**
	 * Unlike executeActionsForEvent, the query does not filter by control, so every matching row
	 * of the page runs. pageId is spliced in as text, and vars must be non-null because its prefix
	 * names the table.
	 */
	int executeActionSet(String eventName, String pageId, int controlId, boolean persist, TempVars vars, ArrayBundle stateReturn) {
		int i = 0;
		String sql = "Select ACTACT, ACTPAR, ACTORD, ACTIDA From " + vars.subProjectPrefix + "MFACT Where ACTIDJ = " + pageId
				+ " And ACTEVN = '" + eventName + "' COLLATE NOCASE Order By ACTORD Asc";
		DbCursor CActions = new DbCursor(CDadosCarregados.mainDatabase);
		if (!CActions.execute(sql)) {
			CUtil.postAlert("", "Error reading the actions of the actionset!\r\n" + CActions.errorMessage, form, form.uiHandler);
			CActions.freeTable();
			return 0;
		}
		CActions.moveToFirst();
		int count = CActions.getRowCount();
		if (count == 0) {
			CActions.freeTable();
			return 0;
		}
		StateSnapshot[] actions = new StateSnapshot[count];
		int[] locs = new int[count];
		while (!CActions.isAtEnd()) {
			actions[i] = new StateSnapshot();
			actions[i].label = CActions.getString(1);
			actions[i].index = CUtil.StringToInt(CActions.getString(3));
			actions[i].vars = null;
			locs[i] = CUtil.StringToInt(CActions.getString(0));
			CActions.moveNext();
			i++;
		}
		CActions.freeTable();
		return executeActions(count, actions, locs, controlId, 0, null, persist, vars, stateReturn);
	}

	/**
	 * Only endIndex 3 or 4 with required set treats the payload as a DbCursor and frees its table;
	 * every other case just drops the reference. Always clears payload and returns true.
	 */
	boolean releaseHolder(DataRecord holder) {
		if (holder.endIndex == 2) {
			if (holder.payload != null) {
				holder.payload = null;
			}
		} else if (holder.endIndex == 3 || holder.endIndex == 4) {
		    if (holder.required) {
		        if (holder.payload != null) {
                    ((DbCursor)holder.payload).freeTable();
                    holder.payload = null;
                }
            } else {
                if (holder.payload != null) {
                    holder.payload = null;
                }
            }
		} else if (holder.endIndex == 5) {
		    // nothing to release
        } else if (holder.endIndex == 6) {
		    // nothing to release
        } else if (holder.endIndex == 7) {
		    // nothing to release
        } else if (holder.endIndex == 8) {
		    // nothing to release
        }
		holder.payload = null;
		return true;
	}

	String getParameter(StateSnapshot pAction) {
		return pAction.label;
	}

	int getOrder(StateSnapshot pAction) {
		return pAction.index;
	}

	TempVars getVars(StateSnapshot pAction) {
		return pAction.vars;
	}

	/**
	 * Actions loaded from the database carry null vars, so they fall back to the form's own
	 * prefix.
	 */
	String getSubProjectPrefix(StateSnapshot pAction) {
		return pAction.vars == null ? form.dbPrefix : pAction.vars.subProjectPrefix;
	}

	TextOptions getErrorState(StateSnapshot pAction) {
		return pAction.vars == null ? null : pAction.vars.errorState;
	}

	/**
	 * Built once in the constructor and used by the three evaluate wrappers.
	 */
	ExpressionEvaluator helper;
} // class ActionExecutor
