/*
 * Wraps an RFID reader from the com.zebra.rfid.api3 library behind package-level operations that
 * return an empty string on success and an error text otherwise. connect picks and opens a reader
 * and registers this object for the library's callbacks. During a continuous inventory begun by
 * startInventory, the read-event callback forwards each tag to the current form's S_(12) action.
 * Otherwise it only sets operationComplete, which runInventory and the tag lookups without an id
 * poll for about 3 seconds. connect and the start methods save state in previousMode and
 * savedConfig, restoreSettings or disconnect put it back, and the tag and settings methods refuse
 * to run while inventoryRunning is set. Status events run the form's S_(9), S_(10) or S_(11)
 * actions.
 */
package com.milerel.kclientlibv40;

import android.os.Build;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * connect registers this object through reader.j.a(this), which is how the two a(...) overloads
 * below come to be called.
 */
public class ZebraRfidReader implements com.zebra.rfid.api3.bq
{
	/**
	 * Null until connect succeeds and again after disconnect; readTagById relies on its callers
	 * having tested it.
	 */
	com.zebra.rfid.api3.bg reader = null;
	/**
	 * True only from a successful startInventory until the next restoreSettings, disconnect or
	 * connect; while true, read events go to the form, and runInventory and the tag methods return
	 * an error instead of running.
	 */
	boolean inventoryRunning = false;
	/**
	 * Column names for the rows sent to S_(12), set by startInventory; an empty name for column 2
	 * or 3 drops that column from the row.
	 */
	String column1Name = "";
	String column2Name = "";
	String column3Name = "";
	/**
	 * Cleared just before each timed operation and set by the read-event callback when no
	 * continuous inventory is running; the polling loops wait on it.
	 */
	AtomicBoolean operationComplete = new AtomicBoolean(false);
	boolean ready = false;
	/**
	 * Both lists are filled by status events of kind ca.a and emptied from the head by the S_(11)
	 * callback, always under the lock of pendingEvents; while they are null the event still runs
	 * but nothing is queued.
	 */
	ArrayList<IntHolder> pendingEvents = null;
	ArrayList<IntHolder> pendingEventTypes = null;

	/**
	 * Value of reader.h.c() captured by connect; restoreSettings writes it back whenever the
	 * current value differs, because the selection and tag methods may switch it to s.a.
	 */
	com.zebra.rfid.api3.s previousMode;
	/**
	 * Copy of entry 1 of reader.h.b.b taken before a selection changes it; when it is non-null,
	 * restoreSettings or runInventory still has to write it back to every index.
	 */
	com.zebra.rfid.api3.j.e savedConfig = null;

	/**
	 * Joins the two texts carried by ax and al with CRLF and uses whichever one is present. Falls
	 * back to CUtil.describeException when both are null.
	 */
	String errorMessage(Exception ex)
	{
		String tmpStr, message;

		if (ex instanceof com.zebra.rfid.api3.ax)
		{
			com.zebra.rfid.api3.ax ex1 = (com.zebra.rfid.api3.ax)ex;
			tmpStr = ex1.b();
			message = ex1.c();
			// Example: b() giving "X" and c() giving "Y" yields "X\r\nY".
			if (tmpStr == null && message == null) message = CUtil.describeException(ex);
			else if (tmpStr == null) message = message;
			else if (message == null) message = tmpStr;
			else message = tmpStr + "\r\n" + message;
		}
		else if (ex instanceof com.zebra.rfid.api3.al)
		{
			// al supplies its two texts through a() and b() rather than through b() and c().
			com.zebra.rfid.api3.al ex1 = (com.zebra.rfid.api3.al)ex;
			tmpStr = ex1.a();
			message = ex1.b();
			if (tmpStr == null && message == null) message = CUtil.describeException(ex);
			else if (tmpStr == null) message = message;
			else if (message == null) message = tmpStr;
			else message = tmpStr + "\r\n" + message;
		}
    		else message = CUtil.describeException(ex);

		return(message);
	}

	/**
	 * During startInventory's continuous inventory this forwards every tag to the current form.
	 * Otherwise it only sets operationComplete and leaves the tags for runInventory or the tag
	 * methods to collect after their wait.
	 */
	@Override
	public void a(com.zebra.rfid.api3.br readEvent)
	{
		if (inventoryRunning)
		{
			CMyFormDlg form = CDadosCarregados.currentForm;
			com.zebra.rfid.api3.cp tagsArr[] = reader.i.b(100);
			// Example: column2Name "Count" and an empty column3Name give 2 columns, so the arrays
			// hold the id and one value.
			int columns = 1 + (column2Name.equals("") ? 0 : 1) + (column3Name.equals("") ? 0 : 1);
			String names[] = new String[columns];
			String values[] = new String[columns];
			boolean isKey[] = new boolean[columns];

			// Asks for batches with argument 100 until it gets null or an empty array; with no
			// current form the batches are still taken, but they are dropped.
			for (; tagsArr != null && tagsArr.length != 0; tagsArr = reader.i.b(100))
			{
				if (form != null)
				{
					for (com.zebra.rfid.api3.cp tag : tagsArr)
					{
						names[0] = column1Name;
						values[0] = tag.a();
						isKey[0] = true;
						int iColumn = 1;
						// If only column 3 is named, iColumn stays 1 and its value lands at index
						// 1, matching the two-element arrays sized above.
						if (!column2Name.equals(""))
						{
							names[1] = column2Name;
							values[1] = CUtil.IntToString(tag.c());
							isKey[1] = false;
							iColumn = 2;
						}
						if (!column3Name.equals(""))
						{
							names[iColumn] = column3Name;
							values[iColumn] = CUtil.IntToString(tag.b());
							isKey[iColumn] = false;
						}
						// The same three arrays are refilled for each tag, and the action runs
						// only when the form declares it handles S_(12).
						if (form.handlesS12)
						{
							ActionExecutor runner = new ActionExecutor(form.uiHandler, form);
							runner.pending = false;
							runner.runActionWithTargets(form.formId, -2, "S_(12)", names, values, isKey, null);
						}
					}
				}
			}
		}
		else operationComplete.set(true);
	}

	/**
	 * Dispatches status events to the current form's S_(9), S_(10) or S_(11) action, each only
	 * when the form handles that action; with no current form nothing runs.
	 */
	@Override
	public void a(com.zebra.rfid.api3.bs statusEvent)
	{
		// Events of kind ca.l run S_(9) when statusEvent.a.k.a() equals ag.b and S_(10) for any
		// other value.
		if (statusEvent.a.a() == com.zebra.rfid.api3.ca.l)
		{
			if (statusEvent.a.k.a() == com.zebra.rfid.api3.ag.b)
			{
				CMyFormDlg form = CDadosCarregados.currentForm;
				if (form != null && form.handlesS9)
				{
					ActionExecutor runner = new ActionExecutor(form.uiHandler, form);
					runner.pending = false;
					runner.runAction(form.formId, -2, "S_(9)");
				}
			}
			else
			{
				CMyFormDlg form = CDadosCarregados.currentForm;
				if (form != null && form.handlesS10)
				{
					ActionExecutor runner = new ActionExecutor(form.uiHandler, form);
					runner.pending = false;
					runner.runAction(form.formId, -2, "S_(10)");
				}
			}
		}

		// For events of kind ca.a, each run of S_(11) adds one entry to each list beforehand, and
		// its callback later removes one entry from the head of each.
		if (statusEvent.a.a() == com.zebra.rfid.api3.ca.a)
		{
			CMyFormDlg form = CDadosCarregados.currentForm;
			if (form != null && form.handlesS11)
			{
				if (pendingEvents != null)
				{
					synchronized (pendingEvents)
					{
						if (pendingEvents != null) pendingEvents.add(new IntHolder(statusEvent.a.a.a()));
						if (pendingEventTypes != null)
						{
							// The second list stores 1 when statusEvent.a.a.b() is true and 0
							// otherwise, at the same position as the value in the first list.
							if (statusEvent.a.a.b()) pendingEventTypes.add(new IntHolder(1));
							else pendingEventTypes.add(new IntHolder(0));
						}
					}
				}

				ActionExecutor runner = new ActionExecutor(form.uiHandler, form);
				runner.pending = false;
				runner.runActionWithCallback(form.formId, -2, "S_(11)", new Refreshable()
				{
					@Override
					public void refresh()
					{
						// drop the oldest queued status once the event has run
						if (ZebraRfidReader.this.pendingEvents != null)
						{
							synchronized (ZebraRfidReader.this.pendingEvents)
							{
								if (ZebraRfidReader.this.pendingEvents != null && !ZebraRfidReader.this.pendingEvents.isEmpty()) ZebraRfidReader.this.pendingEvents.remove(0);
								if (ZebraRfidReader.this.pendingEventTypes != null && !ZebraRfidReader.this.pendingEventTypes.isEmpty()) ZebraRfidReader.this.pendingEventTypes.remove(0);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Replaces any existing connection with a reader picked from the library's list. On any
	 * library exception the partial connection is torn down through disconnect, and then the error
	 * text is returned.
	 */
	String connect(String address, int antennaPower)
	{
		String message;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) message = "Motorola RFID SDK only support Android API level 19 or higher!";
		else
		{
			// Called first so a previous reader is released, and its inventory settings restored,
			// before the reader field is overwritten.
			disconnect();

			try
			{
				com.zebra.rfid.api3.Readers readers = new com.zebra.rfid.api3.Readers();
				ArrayList<com.zebra.rfid.api3.bn> availableReaders = null;

				availableReaders = readers.a();

				if (availableReaders == null)
					return("No device found!");

				// Separators are stripped on both sides: "00:1A-2B" becomes "001A2B", which
				// equalsIgnoreCase then matches against a listed "00-1a-2b".
				address = address.replace(":", "").replace("-", "");

				com.zebra.rfid.api3.bn device = null;
				for (com.zebra.rfid.api3.bn devElem : availableReaders)
				{
					String m = devElem.b();
					m = m.replace(":", "").replace("-", "");
					// An empty address takes the first reader in the list.
					if (address.equals("") || address.equalsIgnoreCase(m))
					{
						device = devElem;
						break;
					}
				}

				if (device == null)
					return(address.equals("") ? "No rfid device found!" : "Specified rfid device not found!");

				reader = device.c();
				// An antennaPower of 0 skips reader.a, so the reader keeps its own value;
				// reader.c() below runs only when reader.b() is false.
				if (antennaPower != 0) reader.a(antennaPower);
				if (!reader.b()) reader.c();
				reader.j.a(this);
				reader.j.a(true);
				reader.j.b(true);

				// Captured after connecting so that restoreSettings has a value to return to.
				previousMode = reader.h.c();
			}
			catch (Exception ex)
			{
				disconnect();
				return(errorMessage(ex));
			}

			inventoryRunning = false;
			ready = false;
			message = "";
		}

		return(message);
	}

	/**
	 * Runs restoreSettings if an inventory is running, then releases the reader and clears both
	 * flags. An exception leaves the reader and the flags as they were and returns the exception's
	 * description.
	 */
	String disconnect()
	{
		String message;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) message = "Motorola RFID SDK only support Android API level 19 or higher!";
		else
		{
			try
			{
				if (reader != null)
				{
					// Done while reader is still set, because restoreSettings returns early when
					// it is null.
					if (inventoryRunning) restoreSettings();
					// reader.e() is skipped when reader.b() is false, but the field is cleared
					// either way.
					if (reader.b()) reader.e();
					reader = null;
				}
			}
			catch (Exception ex) { return(CUtil.describeException(ex)); }

			inventoryRunning = false;
			ready = false;
			message = "";
		}

		return(message);
	}

	/**
	 * Begins a continuous inventory whose tags reach the form through the read-event callback.
	 * Settings from any earlier run are restored first, and an optional selection is built from
	 * the hex mask; inventoryRunning is set only after reader.i.a.a() succeeds.
	 */
	String startInventory(String kindOfIds, boolean useSelection, String selectionValue, int selectionMemBank, int selectionOffsetBits, boolean useInventorySettings, String searchColumnName, String pendingColumnName)
	{
		String message;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) message = "Motorola RFID SDK only support Android API level 19 or higher!";
		else if (reader == null) message = "Not connected to a reader!";
		else
		{
			// When reader.b() is false, reader.d() gets one try; only an exception from that call
			// ends the method here, and otherwise it carries on. The tag and settings methods
			// below repeat this step.
			if (!reader.b())
			{
				message = "Not connected to a reader!";
				try { reader.d(); } catch (Exception ex) { return(message); }
			}

			// Puts back any earlier selection and mode and clears inventoryRunning before new
			// settings are applied; its result is ignored.
			restoreSettings();

			try
			{
				reader.i.b();
			}
			catch (Exception ex) { return(errorMessage(ex)); }

			// Stored before the start, so the first read events already use the new columns.
			column1Name = kindOfIds;
			column2Name = searchColumnName;
			column3Name = pendingColumnName;

			try
			{
				// reader.h.a is called only when reader.h.e() reports the other value: true when
				// it reports cy.a and settings are wanted, false when it reports cy.b and they are
				// not.
				if (useInventorySettings)
				{
					if (reader.h.e() == com.zebra.rfid.api3.cy.a) reader.h.a(true);
				}
				else
				{
					if (reader.h.e() == com.zebra.rfid.api3.cy.b) reader.h.a(false);
				}

				reader.i.c.b();

				if (useSelection)
				{
					// Switched to s.a only when the current value is s.b; restoreSettings switches
					// back to previousMode.
					if (reader.h.c() == com.zebra.rfid.api3.s.b) reader.h.a(com.zebra.rfid.api3.s.a);
					byte[] mask = CUtil.hexToBytes(selectionValue);
					// The offset is capped at the mask's bit length: a 4-hex-digit mask is 2
					// bytes, so an offset of 24 becomes 16.
					if (selectionOffsetBits > mask.length * 8) selectionOffsetBits = mask.length * 8;

					com.zebra.rfid.api3.bc.a_2 sl = reader.i.c.new a_2();

					// The fields of entry 1 are copied one by one into savedConfig before
					// savedAction is modified and written back, so that restoreSettings has the
					// old values.
					com.zebra.rfid.api3.j.e savedAction = reader.h.b.b(1);
					savedConfig = reader.h.b.new e();
					savedConfig.a(savedAction.a());
					savedConfig.a(savedAction.b());
					savedConfig.b(savedAction.c());
					savedConfig.a.a(savedAction.a.a());
					savedConfig.a.a(savedAction.a.b());
					savedConfig.a.a(savedAction.a.c());

					savedAction.a.a(com.zebra.rfid.api3.ai.b);
					savedAction.a.a(com.zebra.rfid.api3.bv.b);
					savedAction.a.a(true);
					// The modified entry is written to every index from 1 to reader.h.b.a().
					for (int session = 1; session <= reader.h.b.a(); session++) reader.h.b.a(session, savedAction);
					sl.a(com.zebra.rfid.api3.u.b);
					sl.a.a(com.zebra.rfid.api3.by.m);
					// The ck value follows savedAction.a(): bu.a through bu.d map to ck.b through
					// ck.e, and any other value maps to ck.c.
					if (savedAction.a() == com.zebra.rfid.api3.bu.a) sl.a.a(com.zebra.rfid.api3.ck.b);
					else if (savedAction.a() == com.zebra.rfid.api3.bu.b) sl.a.a(com.zebra.rfid.api3.ck.c);
					else if (savedAction.a() == com.zebra.rfid.api3.bu.c) sl.a.a(com.zebra.rfid.api3.ck.d);
					else if (savedAction.a() == com.zebra.rfid.api3.bu.d) sl.a.a(com.zebra.rfid.api3.ck.e);
					else sl.a.a(com.zebra.rfid.api3.ck.c);
					sl.a(com.zebra.rfid.api3.ar.b);
					// The bank number is offset by 32, so a selectionMemBank of 1 gives 33.
					sl.c(32 + selectionMemBank);
					sl.b(selectionOffsetBits);
					sl.a(mask);
					reader.i.c.a(sl);
				}
				else
				{
					// No copy is taken in this branch, so savedConfig stays null and
					// restoreSettings leaves these values in place.
					com.zebra.rfid.api3.j.e savedAction = reader.h.b.b(1);
					savedAction.a.a(com.zebra.rfid.api3.ai.a);
					savedAction.a.a(com.zebra.rfid.api3.bv.c);
					savedAction.a.a(false);
					for (int session = 1; session <= reader.h.b.a(); session++) reader.h.b.a(session, savedAction);
				}

				// Started last; if any step above throws, the error text is returned and
				// inventoryRunning stays false.
				reader.i.a.a();
			}
			catch (Exception ex) { return(errorMessage(ex)); }

			inventoryRunning = true;
			message = "";
		}

		return(message);
	}

	/**
	 * Stops an inventory and puts back what the start methods changed: savedConfig is written to
	 * every index once, then reader.h.c() returns to previousMode. Errors while stopping are
	 * reported only when an inventory was running; otherwise they are dropped, and the mode is
	 * still restored.
	 */
	String restoreSettings()
	{
		String message;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) message = "Motorola RFID SDK only support Android API level 19 or higher!";
		else if (reader == null) message = "Not connected to a reader!";
		else
		{
			if (!reader.b())
			{
				message = "Not connected to a reader!";
				try { reader.d(); } catch (Exception ex) { return(message); }
			}

			try
			{
				reader.i.a.b();
				if (savedConfig != null)
				{
					// Cleared after writing, so a later call does not apply the same copy twice.
					for (int session = 1; session <= reader.h.b.a(); session++) reader.h.b.a(session, savedConfig);
					savedConfig = null;
				}
			}
			catch (Exception ex)
			{
				// The mode is restored even on failure, and any error from that restore is
				// ignored.
				try {if (reader.h.c() != previousMode) reader.h.a(previousMode); } catch (Exception ex1) {}
				if (inventoryRunning) return(errorMessage(ex));
			}

			// The current value is compared first, so when the catch block has already restored
			// the mode this writes nothing.
			try { if (reader.h.c() != previousMode) reader.h.a(previousMode); } catch (Exception ex) {}

			inventoryRunning = false;
			message = "";
		}

		return(message);
	}

	/**
	 * Runs one timed inventory and returns its tags through the holders instead of the form.
	 * Because inventoryRunning stays false, the read-event callback only sets operationComplete
	 * and leaves the tags to be collected here.
	 */
	String runInventory(final StringHolder tagIds, String separator, final IntHolder iTags, boolean useSelection, String selectionValue, int selectionMemBank, int selectionOffsetBits, final StringHolder columnNameOrValues, final StringHolder pendingColumnValues)
	{
		String message;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) message = "Motorola RFID SDK only support Android API level 19 or higher!";
		else if (inventoryRunning) message = "Inventory is running!\r\nStop inventory first.";
		else if (reader == null) message = "Not connected to a reader!";
		else
		{
			if (!reader.b())
			{
				message = "Not connected to a reader!";
				try { reader.d(); } catch (Exception ex) { return(message); }
			}

			restoreSettings();

			try
			{
				reader.i.b();

				// Unlike startInventory, only the switch to true is made; a reported cy.b is left
				// alone.
				if (reader.h.e() == com.zebra.rfid.api3.cy.a) reader.h.a(true);

				reader.i.c.b();

				if (useSelection)
				{
					if (reader.h.c() == com.zebra.rfid.api3.s.b) reader.h.a(com.zebra.rfid.api3.s.a);
					byte[] mask = CUtil.hexToBytes(selectionValue);
					if (selectionOffsetBits > mask.length * 8) selectionOffsetBits = mask.length * 8;

					com.zebra.rfid.api3.bc.a_2 sl = reader.i.c.new a_2();

					com.zebra.rfid.api3.j.e savedAction = reader.h.b.b(1);
					savedConfig = reader.h.b.new e();
					savedConfig.a(savedAction.a());
					savedConfig.a(savedAction.b());
					savedConfig.b(savedAction.c());
					savedConfig.a.a(savedAction.a.a());
					savedConfig.a.a(savedAction.a.b());
					savedConfig.a.a(savedAction.a.c());

					savedAction.a.a(com.zebra.rfid.api3.ai.b);
					savedAction.a.a(com.zebra.rfid.api3.bv.b);
					savedAction.a.a(true);
					for (int session = 1; session <= reader.h.b.a(); session++) reader.h.b.a(session, savedAction);
					sl.a(com.zebra.rfid.api3.u.b);
					sl.a.a(com.zebra.rfid.api3.by.m);
					if (savedAction.a() == com.zebra.rfid.api3.bu.a) sl.a.a(com.zebra.rfid.api3.ck.b);
					else if (savedAction.a() == com.zebra.rfid.api3.bu.b) sl.a.a(com.zebra.rfid.api3.ck.c);
					else if (savedAction.a() == com.zebra.rfid.api3.bu.c) sl.a.a(com.zebra.rfid.api3.ck.d);
					else if (savedAction.a() == com.zebra.rfid.api3.bu.d) sl.a.a(com.zebra.rfid.api3.ck.e);
					else sl.a.a(com.zebra.rfid.api3.ck.c);
					sl.a(com.zebra.rfid.api3.ar.b);
					sl.c(32 + selectionMemBank);
					sl.b(selectionOffsetBits);
					sl.a(mask);

					reader.i.c.a(sl);
				}
				else
				{
					com.zebra.rfid.api3.j.e savedAction = reader.h.b.b(1);
					savedAction.a.a(com.zebra.rfid.api3.ai.a);
					savedAction.a.a(com.zebra.rfid.api3.bv.c);
					savedAction.a.a(false);
					for (int session = 1; session <= reader.h.b.a(); session++) reader.h.b.a(session, savedAction);
				}

				// Cleared right before the start so that a flag left over from an earlier
				// operation cannot end the wait.
				operationComplete.set(false);
				reader.i.a.a();

				//wait till operation complete
				for (int iInterval = 0; iInterval < 12; iInterval++)
				{
					// Polls at most 12 times 250 ms, about 3 s, and the first read event ends the
					// wait early; if none arrives, the method still goes on and collects whatever
					// is returned.
					if (operationComplete.get()) break;
					CUtil.sleepMillis(250);
				}

				// A further 100 ms pause follows in every case before the stop.
				CUtil.sleepMillis(100);

				reader.i.a.b();

				// Settings are written back right after stopping; the mode is not returned to
				// previousMode here, which happens at the next restoreSettings.
				if (savedConfig != null)
				{
					for (int session = 1; session <= reader.h.b.a(); session++) reader.h.b.a(session, savedConfig);
					savedConfig = null;
				}

				// Only the count is reset, and results are appended to whatever the holders
				// already contain. Example with separator "," and tags A and B: tagIds gains
				// "A,B", iTags becomes 2, and each non-null holder gains its two values with the
				// same separator.
				iTags.value = 0;
				for (com.zebra.rfid.api3.cp[] tagsArr = reader.i.b(100); tagsArr != null && tagsArr.length != 0; tagsArr = reader.i.b(100))
				{
					for (com.zebra.rfid.api3.cp tag : tagsArr)
					{
						iTags.value++;
						if (iTags.value > 1)
						{
							tagIds.value += separator;
							if (columnNameOrValues != null) columnNameOrValues.value += separator;
							if (pendingColumnValues != null) pendingColumnValues.value += separator;
						}

						tagIds.value += tag.a();

						// The two optional holders take tag.c() and tag.b(), the same values
						// startInventory sends as columns 2 and 3.
						if (columnNameOrValues != null) columnNameOrValues.value += CUtil.IntToString(tag.c());
						if (pendingColumnValues != null) pendingColumnValues.value += CUtil.IntToString(tag.b());
					}
				}
			}
			catch (Exception ex) { return(errorMessage(ex)); }

			message = "";
		}

		return(message);
	}

	/**
	 * Reads memory from one tag, chosen by its id or, when tagId is empty, the first tag that
	 * answers within the wait. Offset and count arrive in bytes and are passed on halved, and the
	 * data comes back in data as hex text.
	 */
	String readTagData(String tagId, int memoryBank, int offset, int count, StringHolder data, String accessPassword)
	{
		String message;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) message = "Motorola RFID SDK only support Android API level 19 or higher!";
		else if (inventoryRunning) message = "Inventory is running!\r\nStop inventory first.";
		else if (reader == null) message = "Not connected to a reader!";
		else
		{
			if (!reader.b())
			{
				message = "Not connected to a reader!";
				try { reader.d(); } catch (Exception ex) { return(message); }
			}

			// Checked after the connection step but before any reader call; an odd value such as 3
			// is refused.
			if (count % 2 != 0) return("Byte count must be multiple of 2!");
			if (offset % 2 != 0) return("Byte offset must be multiple of 2!");

			com.zebra.rfid.api3.cp tag = null;
			com.zebra.rfid.api3.co.e tp = reader.i.b.new e();
			// Bank numbers 0 and 1 select ar.a and ar.b, 2 or 10 select ar.c, and every other
			// number falls to ar.d.
			if (memoryBank == 0) tp.a(com.zebra.rfid.api3.ar.a);
			else if (memoryBank == 1) tp.a(com.zebra.rfid.api3.ar.b);
			else if (memoryBank == 2 || memoryBank == 10) tp.a(com.zebra.rfid.api3.ar.c);
			else tp.a(com.zebra.rfid.api3.ar.d);
			// Example: count 8 and offset 4 bytes pass 4 and 2.
			tp.a(count / 2);
			tp.b(offset / 2);
			tp.a(CUtil.StringToLong(accessPassword));

			try
			{
				if (reader.h.c() == com.zebra.rfid.api3.s.b) reader.h.a(com.zebra.rfid.api3.s.a);
				reader.i.b();

				// With no id, the operation starts without a target and the result is the first
				// entry of reader.i.b(1) after the same 3 s poll as runInventory. A timeout only
				// shows up as "Tag not found!" when no entry comes back.
				if (tagId.equals(""))
				{
					operationComplete.set(false);
					reader.i.b.a(tp, null, null);

					//wait till operation complete
					for (int iInterval = 0; iInterval < 12; iInterval++)
					{
						if (operationComplete.get()) break;
						CUtil.sleepMillis(250);
					}

					// Errors from reader.i.b.b() are ignored so the result can still be fetched.
					try { reader.i.b.b(); } catch (Exception ex) { }
					com.zebra.rfid.api3.cp tags1[] = reader.i.b(1);
					if (tags1 != null && tags1.length > 0) tag = tags1[0];
				}
				else tag = reader.i.b.a(tagId, tp, null);

				// These messages start with the texts that isReadError matches.
				if (tag == null) message = "Tag not found!";
				else if (tag.d() != com.zebra.rfid.api3.b.a) message = "Error reading data from tag!\r\n" + tag.d().toString();
				else if (tag.e() == null) message = "Error reading data from tag!";
				else
				{
					data.value = CUtil.hexToString(tag.e(), false);
					message = "";
			        }
			}
			catch (Exception ex) { message = errorMessage(ex); }
		}

		return(message);
	}

	/**
	 * Writes hex text data to a tag found as in readTagData. The string length must be even; half
	 * of it and half the byte offset are passed on, so "11223344" at offset 2 gives 4 and 1.
	 */
	String writeTagData(String tagId, int memoryBank, int offset, String data, String accessPassword)
	{
		String message;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) message = "Motorola RFID SDK only support Android API level 19 or higher!";
		else if (inventoryRunning) message = "Inventory is running!\r\nStop inventory first.";
		else if (reader == null) message = "Not connected to a reader!";
		else
		{
			if (!reader.b())
			{
				message = "Not connected to a reader!";
				try { reader.d(); } catch (Exception ex) { return(message); }
			}

			if (data.length() % 2 != 0) return("Byte count must be multiple of 2!");
			if (offset % 2 != 0) return("Byte offset must be multiple of 2!");

			com.zebra.rfid.api3.cp tag = null;
			com.zebra.rfid.api3.co.h tp = reader.i.b.new h();
			if (memoryBank == 0) tp.a(com.zebra.rfid.api3.ar.a);
			else if (memoryBank == 1) tp.a(com.zebra.rfid.api3.ar.b);
			else if (memoryBank == 2 || memoryBank == 10) tp.a(com.zebra.rfid.api3.ar.c);
			else tp.a(com.zebra.rfid.api3.ar.d);
			tp.b(data.length() / 2);
			tp.a(offset / 2);
			tp.a(CUtil.stringToHex(data));
			tp.a(CUtil.StringToLong(accessPassword));

			try
			{
				if (reader.h.c() == com.zebra.rfid.api3.s.b) reader.h.a(com.zebra.rfid.api3.s.a);
				reader.i.b();

				if (tagId.equals(""))
				{
					operationComplete.set(false);
					reader.i.b.a(tp, null, null);

					//wait till operation complete
					for (int iInterval = 0; iInterval < 12; iInterval++)
					{
						if (operationComplete.get()) break;
						CUtil.sleepMillis(250);
					}

					try { reader.i.b.b(); } catch (Exception ex) { }
					// Unlike readTagData, a wait that ends without a read event returns "Tag not
					// found!" before anything is written.
					if (!operationComplete.get()) return("Tag not found!");
					com.zebra.rfid.api3.cp tags1[] = reader.i.b(1);
					if (tags1 != null && tags1.length > 0) tag = tags1[0];
					if (tag == null) return("Tag not found!");
					// The write then targets the id of the tag found, through the same call used
					// when an id is given.
					reader.i.b.a(tag.a(), tp, null, null);
				}
				else reader.i.b.a(tagId, tp, null, null);

				message = "";
			}
			catch (Exception ex) { message = errorMessage(ex); }
		}

		return(message);
	}

	/**
	 * Writes the kill password and then the access password, each only when its text is non-empty;
	 * if the kill write throws, the access write is not attempted. An empty tagId is resolved
	 * first through readTagById using tagNumber.
	 */
	String writeTagPasswords(String tagId, String tagNumber, String killPassword, String accessPassword)
	{
		String message;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) message = "Motorola RFID SDK only support Android API level 19 or higher!";
		else if (inventoryRunning) message = "Inventory is running!\r\nStop inventory first.";
		else if (reader == null) message = "Not connected to a reader!";
		else
		{
			if (!reader.b())
			{
				message = "Not connected to a reader!";
				try { reader.d(); } catch (Exception ex) { return(message); }
			}

			try
			{
				if (reader.h.c() == com.zebra.rfid.api3.s.b) reader.h.a(com.zebra.rfid.api3.s.a);
				if (tagId.equals(""))
				{
					tagId = readTagById(CUtil.StringToLong(tagNumber));
					// When readTagById reports no tag or a failed read, that text is returned
					// unchanged; otherwise its result is used as the id.
					if (isReadError(tagId)) return(tagId);
				}
				reader.i.b();

				if (!killPassword.equals(""))
				{
					com.zebra.rfid.api3.co.i tp = reader.i.b.new i();
					tp.a(CUtil.StringToLong(tagNumber));
					// Each password becomes four bytes through longToBytes, and that length, 4, is
					// passed along with them.
					byte pBytes[] = longToBytes(CUtil.StringToLong(killPassword));
					tp.a(pBytes);
					tp.a(pBytes.length);
					reader.i.b.b(tagId, tp, null);
				}
				if (!accessPassword.equals(""))
				{
					com.zebra.rfid.api3.co.i tp = reader.i.b.new i();
					tp.a(CUtil.StringToLong(tagNumber));
					byte pBytes[] = longToBytes(CUtil.StringToLong(accessPassword));
					tp.a(pBytes);
					tp.a(pBytes.length);
					reader.i.b.a(tagId, tp, null);
				}

				message = "";
			}
			catch (Exception ex) { message = errorMessage(ex); }
		}

		return(message);
	}

	/**
	 * Keeps the low 32 bits of l in reversed byte order. ByteBuffer writes big-endian, so
	 * 0x11223344 fills the buffer as 00 00 00 00 11 22 33 44 and yields 44 33 22 11; any higher
	 * bits are dropped.
	 */
	byte[] longToBytes(long l)
	{
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
		buffer.putLong(l);
		byte[] bFull = buffer.array();
		byte[] bPart = { bFull[7], bFull[6], bFull[5], bFull[4] };
		return(bPart);
	}

	/**
	 * Matches the failure texts built by readTagById and readTagData, which tells those outcomes
	 * apart from a tag id.
	 */
	private boolean isReadError(String result)
	{
		return(result.equals("Tag not found!") || result.startsWith("Error reading data from tag!"));
	}

	/**
	 * Returns tag.a() of the first tag that answers a read of bank ar.c with 1 and 0, passing
	 * tagNumber where readTagData passes the access password; otherwise it returns one of the
	 * texts isReadError recognizes. It tests neither reader nor inventoryRunning, and library
	 * exceptions other than those from reader.i.b.b() pass to the caller, which handles both.
	 */
	String readTagById(long tagNumber) throws com.zebra.rfid.api3.al, com.zebra.rfid.api3.ax
	{
		String message;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) message = "Motorola RFID SDK only support Android API level 19 or higher!";
		else
		{
			com.zebra.rfid.api3.cp tag = null;
			com.zebra.rfid.api3.co.e tp = reader.i.b.new e();
			tp.a(com.zebra.rfid.api3.ar.c);
			tp.a(1);
			tp.b(0);
			tp.a(tagNumber);

			if (reader.h.c() == com.zebra.rfid.api3.s.b) reader.h.a(com.zebra.rfid.api3.s.a);
			reader.i.b();

			operationComplete.set(false);
			reader.i.b.a(tp, null, null);

			//wait till operation complete
			for (int iInterval = 0; iInterval < 12; iInterval++)
			{
				if (operationComplete.get()) break;
				CUtil.sleepMillis(250);
			}

			try { reader.i.b.b(); } catch (Exception ex) { }
			com.zebra.rfid.api3.cp tags1[] = reader.i.b(1);
			if (tags1 != null && tags1.length > 0) tag = tags1[0];

			if (tag == null) message = "Tag not found!";
			else if (tag.d() != com.zebra.rfid.api3.b.a) message = "Error reading data from tag!\r\n" + tag.d().toString();
			else message = tag.a();
		}

		return(message);
	}

	/**
	 * Resolves the tag the same way writeTagPasswords does, then sends the operation with
	 * tagNumber given to tp.a(long).
	 */
	String killTag(String tagId, String tagNumber)
	{
		String message;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) message = "Motorola RFID SDK only support Android API level 19 or higher!";
		else if (inventoryRunning) message = "Inventory is running!\r\nStop inventory first.";
		else if (reader == null) message = "Not connected to a reader!";
		else
		{
			if (!reader.b())
			{
				message = "Not connected to a reader!";
				try { reader.d(); } catch (Exception ex) { return(message); }
			}

			try
			{
				if (reader.h.c() == com.zebra.rfid.api3.s.b) reader.h.a(com.zebra.rfid.api3.s.a);
				if (tagId.equals(""))
				{
					tagId = readTagById(CUtil.StringToLong(tagNumber));
					if (isReadError(tagId)) return(tagId);
				}
				com.zebra.rfid.api3.co.c tp = reader.i.b.new c();
				tp.a(CUtil.StringToLong(tagNumber));
				reader.i.b.a(tagId, tp, null);
				reader.i.b();

				message = "";
			}
			catch (Exception ex) { message = errorMessage(ex); }
		}

		return(message);
	}

	/**
	 * Maps lockTarget and the lockType and lockAction pair onto library values and locks one tag.
	 * lockTarget must be -2, -1, 1, 2 or 3; any other value, 0 included, returns an error before
	 * anything is sent.
	 */
	String lockTag(String tagId, String tagNumber, int lockTarget, int lockType, int lockAction)
	{
		String message;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) message = "Motorola RFID SDK only support Android API level 19 or higher!";
		else if (inventoryRunning) message = "Inventory is running!\r\nStop inventory first.";
		else if (reader == null) message = "Not connected to a reader!";
		else
		{
			if (!reader.b())
			{
				message = "Not connected to a reader!";
				try { reader.d(); } catch (Exception ex) { return(message); }
			}

			try
			{
				if (reader.h.c() == com.zebra.rfid.api3.s.b) reader.h.a(com.zebra.rfid.api3.s.a);
				if (tagId.equals(""))
				{
					tagId = readTagById(CUtil.StringToLong(tagNumber));
					if (isReadError(tagId)) return(tagId);
				}

				com.zebra.rfid.api3.co.d tp = reader.i.b.new d();
				tp.a(CUtil.StringToLong(tagNumber));

				com.zebra.rfid.api3.an mask = com.zebra.rfid.api3.an.a;
				if (lockTarget == -2) mask = com.zebra.rfid.api3.an.b;
				else if (lockTarget == -1) mask = com.zebra.rfid.api3.an.a;
				else if (lockTarget == 1) mask = com.zebra.rfid.api3.an.c;
				else if (lockTarget == 2) mask = com.zebra.rfid.api3.an.d;
				else if (lockTarget == 3) mask = com.zebra.rfid.api3.an.e;
				else return("Specifyed memory bank can't be locked or is invalid!");

				// The action stays ao.a unless lockType and lockAction are both 1 or 2. Example:
				// lockType 2 with lockAction 1 gives ao.b, while lockType 1 with lockAction 3
				// keeps ao.a.
				com.zebra.rfid.api3.ao action = com.zebra.rfid.api3.ao.a;
				if (lockType == 1)
				{
					if (lockAction == 1) action = com.zebra.rfid.api3.ao.e;
					else if (lockAction == 2) action = com.zebra.rfid.api3.ao.d;
				}
				else if (lockType == 2)
				{
					if (lockAction == 1) action = com.zebra.rfid.api3.ao.b;
					else if (lockAction == 2) action = com.zebra.rfid.api3.ao.c;
				}

				tp.a(mask, action);
				reader.i.b.a(tagId, tp, null);
				reader.i.b();

				message = "";
			}
			catch (Exception ex) { message = errorMessage(ex); }
		}

		return(message);
	}

	/**
	 * Fills only the non-null holders. The three lists come back as text with one value per line,
	 * separated by "\r"; the indexes, tag population and session are read from entry 1 alone.
	 */
	String getReaderSettings(StringHolder powerLevels, IntHolder powerIndex, StringHolder sensitivityLevels, IntHolder sensitivityIndex, StringHolder frequencies, IntHolder frequencyIndex, IntHolder tagPopulation, IntHolder session)
	{
		String message;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) message = "Motorola RFID SDK only support Android API level 19 or higher!";
		else if (inventoryRunning) message = "Inventory is running!\r\nStop inventory first.";
		else if (reader == null) message = "Not connected to a reader!";
		else
		{
			if (!reader.b())
			{
				message = "Not connected to a reader!";
				try { reader.d(); } catch (Exception ex) { return(message); }
			}

			try
			{
				if (powerLevels != null || sensitivityLevels != null || frequencies != null)
				{
					if (powerLevels != null)
					{
						int values[] = reader.k.d();
						powerLevels.value = "";
						if (values != null && values.length > 0)
						{
							powerLevels.value = CUtil.IntToString(values[0]);
							// Example: values 10, 20 and 30 give "10\r20\r30"; a null or empty
							// array leaves an empty string.
							for (int iValue = 1; iValue < values.length; iValue++) powerLevels.value += "\r" + CUtil.IntToString(values[iValue]);
						}
					}
					if (sensitivityLevels != null)
					{
						int values[] = reader.k.e();
						sensitivityLevels.value = "";
						if (values != null && values.length > 0)
						{
							sensitivityLevels.value = CUtil.IntToString(values[0]);
							for (int iValue = 1; iValue < values.length; iValue++) sensitivityLevels.value += "\r" + CUtil.IntToString(values[iValue]);
						}
					}
					if (frequencies != null)
					{
						frequencies.value = "";
						// When reader.k.f() is true the values come per table from reader.k.c, so
						// tables [1,2] and [3] give "1;2\r3"; otherwise they come as one flat list
						// from reader.k.c().
						if (reader.k.f())
						{
							// one line per table, its values separated by ';'
							for (int iTable = 0; iTable < reader.k.c.a(); iTable++)
							{
								int values[] = reader.k.c.a(iTable).a();
								String table = "";
								if (values != null && values.length > 0)
								{
									table = CUtil.IntToString(values[0]);
									for (int iValue = 1; iValue < values.length; iValue++) table += ";" + CUtil.IntToString(values[iValue]);
								}
								if (iTable > 0) frequencies.value += "\r";
								frequencies.value += table;
							}
						}
						else
						{
							int values[] = reader.k.c();
							if (values != null && values.length > 0)
							{
								frequencies.value = CUtil.IntToString(values[0]);
								for (int iValue = 1; iValue < values.length; iValue++) frequencies.value += "\r" + CUtil.IntToString(values[iValue]);
							}
						}
					}
				}

				if (powerIndex != null || sensitivityIndex != null || frequencyIndex != null)
				{
					com.zebra.rfid.api3.j.b antennaConfig = reader.h.b.a(1);
					if (powerIndex != null) powerIndex.value = antennaConfig.b();
					if (sensitivityIndex != null) sensitivityIndex.value = antennaConfig.c();
					if (frequencyIndex != null) frequencyIndex.value = antennaConfig.d();
				}

				if (tagPopulation != null || session != null)
				{
					if (tagPopulation != null) tagPopulation.value = reader.h.b.b(1).b();
					if (session != null) session.value = reader.h.b.b(1).a().e;
				}

				message = "";
			}
			catch (Exception ex) { message = errorMessage(ex); }
		}

		return(message);
	}

	/**
	 * Applies only the non-null holders. Entry 1 is read, changed and written to every index from
	 * 1 to reader.h.b.a(), so every entry ends up as a copy of entry 1 plus the changes;
	 * reader.h.d() runs last, even when no holder is given.
	 */
	String setReaderSettings(IntHolder powerIndex, IntHolder sensitivityIndex, IntHolder frequencyIndex, IntHolder tagPopulation, IntHolder session)
	{
		String message;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) message = "Motorola RFID SDK only support Android API level 19 or higher!";
		else if (inventoryRunning) message = "Inventory is running!\r\nStop inventory first.";
		else if (reader == null) message = "Not connected to a reader!";
		else
		{
			if (!reader.b())
			{
				message = "Not connected to a reader!";
				try { reader.d(); } catch (Exception ex) { return(message); }
			}

			try
			{
				if (powerIndex != null || sensitivityIndex != null || frequencyIndex != null)
				{
					com.zebra.rfid.api3.j.b antennaConfig = reader.h.b.a(1);
					if (powerIndex != null) antennaConfig.a(powerIndex.value);
					if (sensitivityIndex != null) antennaConfig.b(sensitivityIndex.value);
					if (frequencyIndex != null) antennaConfig.c(frequencyIndex.value);
					for (int antenna = 1; antenna <= reader.h.b.a(); antenna++) reader.h.b.a(antenna, antennaConfig);
				}

				if (tagPopulation != null || session != null)
				{
					com.zebra.rfid.api3.j.e singulation = reader.h.b.b(1);
					// Narrowed to short, so 40000 becomes -25536.
					if (tagPopulation != null) singulation.a((short)tagPopulation.value);
					if (session != null) singulation.a(com.zebra.rfid.api3.bu.a(session.value));
					for (int antenna = 1; antenna <= reader.h.b.a(); antenna++) reader.h.b.a(antenna, singulation);
				}

				reader.h.d();
				message = "";
			}
			catch (Exception ex) { message = errorMessage(ex); }
		}

		return(message);
	}

	/**
	 * Never touches a port and only returns one of two fixed messages, as do the four GPI/GPO
	 * methods below.
	 */
	String setGpo(int port, boolean value)
	{
		return(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? "Motorola RFID SDK only support Android API level 19 or higher!" : "GPI/GPO are not supported by Zebra Android SDK!");
	}

	/**
	 * Neither value nor errState is ever written.
	 */
	String getGpi(int port, BoolResult value, IntHolder errState)
	{
		return(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? "Motorola RFID SDK only support Android API level 19 or higher!" : "GPI/GPO are not supported by Zebra Android SDK!");
	}

	String getGpiState(IntHolder numPorts, IntHolder errState)
	{
		return(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? "Motorola RFID SDK only support Android API level 19 or higher!" : "GPI/GPO are not supported by Zebra Android SDK!");
	}

	String setGpoState(int port, boolean value)
	{
		return(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? "Motorola RFID SDK only support Android API level 19 or higher!" : "GPI/GPO are not supported by Zebra Android SDK!");
	}

	String getGpiStatus(int port, BoolResult value)
	{
		return(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? "Motorola RFID SDK only support Android API level 19 or higher!" : "GPI/GPO are not supported by Zebra Android SDK!");
	}
}
