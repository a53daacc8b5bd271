package com.milerel.kclientlibv40;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;

import com.honeywell.decodemanager.DecodeManager;
import com.honeywell.decodemanager.SymbologyConfigs;
import com.honeywell.decodemanager.barcode.DecodeResult;
import com.honeywell.decodemanager.barcode.SymbologyConfig;
import com.honeywell.decodemanager.symbologyconfig.SymbologyConfigCodeEan13;
import com.honeywell.decodemanager.symbologyconfig.SymbologyConfigCodeEan8;
import com.honeywell.decodemanager.symbologyconfig.SymbologyConfigCodeUPCA;
import com.honeywell.decodemanager.symbologyconfig.SymbologyConfigCodeUPCE;

import java.util.concurrent.atomic.AtomicBoolean;

public class BarcodeScanner
{
	private DecodeManager m_decodeManager = null; // scanner decode manager
	private String m_lastError = ""; // last error reported by scanner code.
	private AtomicBoolean m_continuous = new AtomicBoolean(false); // True if trigger not required (i.e. use in continuous mode)
	private String m_dataKey = ""; // object key to receive returned data
	private String m_dataField = ""; // field to receive returned data
	private AtomicBoolean m_decoding = new AtomicBoolean(false); // True if scanner is actively scanning
    private ToneGenerator m_beeper = null; // tone generator for beeper tones
    private final Object m_waitLock = new Object(); // for waiting for open to initialize scanner
    private final AtomicBoolean m_initDone = new AtomicBoolean(false); // Set true when scanner is initialized
    private volatile boolean m_scanPending = false; // True if one-shot scan was triggered
    private Object m_scanLock = null; // For waiting for a one-shot scan
    private AtomicBoolean m_scanResultReceived = null; // Set true if result received
    private DecodeResult m_lastResult = null; // Result of scan
    private HoneywellScanner m_delegate = null; // Fallback scanner used when the decode manager can't be opened

    /**
	 * Gets the last error reported by the scanner interface code.
	 * @return the last error reported by the scanner interface code.
	 */
	public String GetLastError()
	{
		// Once a fallback scanner is active, its error replaces this object's own.
		if(m_delegate != null)
			return m_delegate.getStatusMessage();
		return m_lastError;
	}

    /**
	 * Determines wether the scanner is in a scannning state or not.
	 * @return true if scanner is in a scannning state, false if not.
	 */
	public boolean IsScanning()
	{
		// Reads only this object's flags, even when the fallback scanner is in use.
		return m_continuous.get() || m_decoding.get();
	}

    /**
	 * Determines wether or not we are connected to a Barcode scanner
	 * @return true if we are connected to a Barcode scanner, false if not.
	 */
	public boolean IsConnected()
	{
		// True when either the decode manager or the fallback scanner is open.
		return m_decodeManager != null || m_delegate != null;
	}

    //
    // Barcode decoded/scan event handler
    //
    private Handler handler = new Handler()
    {
        // This handler binds to the looper of the thread that constructs the scanner and runs
        // there. Open and Scan block on waits that only this handler ends, so they must be called
        // from another thread or they always run to their timeouts.
        @Override
        public void handleMessage( Message msg )
        {
            switch(msg.what)
            {
                // A barcode was read; the obj field of the message holds a DecodeResult with
                // the scanned data and the type of barcode.
                case 4096:
                {
                    // Beep for the scan
                    try
                    {
                        // m_beeper is only created once Open has seen the scanner initialize, so
                        // it can still be null here. The catch also swallows that case.
                        m_beeper.startTone(24);
                    }
                    catch(Exception ex)
                    {
                    }

                    // Stored before the notify below so that a waiting Scan reads this result, not
                    // an older one, once it wakes.
                    m_lastResult = (DecodeResult) msg.obj;

                    // While a one-shot Scan is pending, results go only to it and never to the
                    // active dialog.
                    if(m_scanPending)
                    {
                        m_scanResultReceived.set(true);
                        synchronized(m_scanLock)
                        {
                            m_scanLock.notify();
                        }
                    }
                    else
                    {
                        // return the scanned data, the
                        // barcodeData field in the DecodeResult class contains the barcode data string.
                        // The codeId field in the DecodeResult class identifies the symbology the data
                        // was scanned from.
                        CDadosCarregados.currentForm.confirmAndSetTargets(m_dataKey, m_lastResult.barcodeData, m_dataField, CUtil.IntToString(CharValueTable.FromNativeSymbology(m_lastResult.codeId)));
                    }
                }
                break;

                case 4097:
                    break;

                // The scanner finished initializing. Open() waits for this
                // before we consider ourselves configured.
                case 4098:
                {
                    // Only the first init message notifies. Later ones are ignored until Open
                    // clears the flag again.
                    if(!m_initDone.get())
                    {
                        m_initDone.set(true);
                        synchronized(m_waitLock)
                        {
                            m_waitLock.notify();
                        }
                    }
                }
                break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Opens the Barcode interface
     * @param ctx Context in which to open the device.
     * @return 0 if OK, or an error code if not.
     */
    @SuppressWarnings("deprecation")
    public int Open(Context ctx)
    {
    	// Releases any earlier decode manager or fallback scanner so that repeated Open calls
    	// don't leave one behind.
    	Close();
    	
        int rc = 0;

        try
        {
            // Create the decodeManager object
            m_initDone.set(false);
            m_decodeManager = new DecodeManager(ctx,handler);

            synchronized(m_waitLock)
            {
                try
                {
                    // The init flag is read after the wait rather than trusted from the wakeup. An
                    // init message that arrives before the wait begins therefore only costs the
                    // full 1500 ms instead of failing the open.
                    m_waitLock.wait(1500);
                }
                catch(Exception ex)
                {
                    // wait error...
                }

                if(!m_initDone.get())
                {
                    Close();
                    m_decodeManager = null;
                    m_lastError = "Error initializing sanner!";
                    // If the fallback also fails, m_delegate stays null and GetLastError reports
                    // this message rather than the fallback's.
                    return OpenFallback(ctx);
                }
            }

            // The beeper is only created on this path. When the fallback is used there is none,
            // since Close released any earlier one.
            m_beeper = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
        }
        catch(Exception e)
        {
            m_lastError = "Error creating decodeManager object!\r\n" + CUtil.describeException(e);
            rc = OpenFallback(ctx);
        }

        return rc;
    }

    public int OpenFallback(Context ctx)
    {
    	HoneywellScanner scnr = new HoneywellScanner();
    	int rc = scnr.connect(ctx);
    	// The delegate is kept only when it opened. While it is null, every other method falls
    	// through to the decode manager path.
    	if(rc == 0)
    		m_delegate = scnr;
    	return rc;
    }
    
    /**
     * Closes the Barcode interface
     * @return 0 if OK, or an error code if not.
     */
    public int Close()
    {
        int rc = 0;

        if(m_beeper != null)
        {
            m_beeper.release();
            m_beeper = null;
        }

        if(m_decodeManager != null)
        {
            try
            {
                m_decodeManager.release();
                m_decodeManager = null;
            }
            catch(Exception ex)
            {
                m_lastError = "Error releasing decodeManager resources!\r\n" + CUtil.describeException(ex);
                // Returns without closing the delegate and leaves m_decodeManager set, so a later
                // Close tries the release again.
                return -911;
            }
        }

        if(m_delegate != null)
        {
        	rc = m_delegate.release();
        	// Replaces any earlier error with the delegate's last error.
        	m_lastError = m_delegate.getStatusMessage();
        	m_delegate = null;
        }
        
        return rc;
    }

    /**
     * Sets the scan parameters
     *
     * @param continuous true for continuous mode, false for trigger
     * @param dataKey    The object key to return scan results to.
     * @param dataField  The field to return scan results to.
     * @return 0 if OK, or an error code if not.
     */
    public int ConfigureScan(boolean continuous, String dataKey, String dataField)
    {
    	if(m_delegate != null)
    		return m_delegate.configureScan(continuous, dataKey, dataField);

    	if(m_decodeManager == null)
        {
            m_lastError = "Not connected to scanner!";
            return -912;
        }

        m_dataKey = dataKey;
        m_dataField = dataField;

        // Stop any current decode that might be in progress if we're switching from continuous
        // to manual mode...
        if(m_continuous.get() && !continuous)
            StopDecode();

        m_continuous.set(continuous);

        return 0;
    }

    /**
     * Triggers the scanner to start a decode operation.
     * If the scanner is currently decoding, this call does nothing. We always use 30 second
     * timeout.
     */
    public void StartDecode()
    {
        // m_decodeManager is not checked here. If it is null the call throws inside the try and
        // nothing happens.
        if(!m_decoding.get())
        {
            try
            {
                m_decodeManager.doDecode(30000);
                // Set only after doDecode returns, so a failed start leaves the scanner marked
                // idle.
                m_decoding.set(true);
            }
            catch (Exception e)
            {
                // Error starting decode...
            }
        }
    }

    /**
     * For trigger mode, cancels a decode operation that is in progress.
     * For continuous mode, stops continuous decoding.
     */
    public void StopDecode()
    {
        if(m_decoding.get())
        {
            try
            {
                m_decodeManager.cancelDecode();
            }
            catch(Exception e)
            {
                // Error cancelling...
            }

            // Cleared even if cancelDecode threw.
            m_decoding.set(false);
        }
    }

    //
    // Sets the symbology to use on the scanner and any options.
    // All symbologies are disabled first, then each requested symbology is
    // enabled, then the EAN/UPC options are applied using the config API.
    //
    @SuppressWarnings("unused")
	int SetSymbologies(int[] symbologies, int count)
    {
    	if(m_delegate != null)
    		return m_delegate.applyCodeSelection(symbologies, count);
    	
        if(m_decodeManager == null)
        {
            m_lastError = "Not connected to scanner!";
            return -912;
        }

        // First validate the list of symbologies we're being asked for...
        int[] enableList = new int[count];
        int n = 0;
        // enableList has count slots, and n only grows for a new native id, so it never exceeds
        // count. For example, two equal ids plus one with no native mapping give n = 1.
        for(int i = 0; i < count; ++i)
        {
            int sym = CharValueTable.ToNativeSymbology(symbologies[i]);
            if(sym < 0 || CharValueTable.Contains(enableList,n,sym)) // should not be -1 and should not dupe...
                continue;
            enableList[n] = sym;
            ++n;
        }

        int rc;

        // Disable all symbologies first.
        try
        {
            rc = m_decodeManager.disableSymbology(100);
            if(rc != 0)
            {
                m_lastError = "Error disabling all symbologies(" + CUtil.IntToString(rc) + ")!";
                return -905;
            }
        }
        catch(Exception ex)
        {
            m_lastError = "Error disabling all symbologies!\r\n" + ex.getMessage();
            return -905;
        }

        // Now enable each symbology the user is asking for using the non-config API.
        m_lastError = "";
        for(int i = 0; i < n; ++i)
        {
            try
            {
                rc = m_decodeManager.enableSymbology(enableList[i]);
                if(rc != 0)
                    m_lastError += "Error enabling symbology (" + CUtil.IntToString(rc) + ")!\r\nNative Symbology ID " + CUtil.IntToString(enableList[i]) + "\r\n";
            }
            catch(Exception e)
            {
                m_lastError += "Error enabling symbology!\r\n" + CUtil.describeException(e) + "\r\nNative Symbology ID " + CUtil.IntToString(enableList[i]) + "\r\n";
            }
        }

        // Now setup options using the config API...
        SymbologyConfigs symbConfigs = new SymbologyConfigs();
        SymbologyConfigCodeEan13 scEan13 = new SymbologyConfigCodeEan13();
        SymbologyConfigCodeEan8 scEan8 = new SymbologyConfigCodeEan8();
        SymbologyConfigCodeUPCA scUpca = new SymbologyConfigCodeUPCA();
        SymbologyConfigCodeUPCE scUpce = new SymbologyConfigCodeUPCE();
        boolean processed = false;
        // This pass uses the caller's ids, not the native ones, so ids 1 to 12 are configured even
        // if their native mapping was skipped above. Only ids 1 to 4 turn on check digit transmit.
        // Each config object keeps the options from every id: for ids 1 and 5 the EAN-13 config
        // gets both check transmit and 2-digit addenda, and is added once per id.
        for(int i = 0; i < count; ++i)
        {
            try
            {
                if(symbologies[i] == 1)
                {
                    // Enable check digit transmit
                    scEan13.enableSymbology(true);
                    scEan13.enableCheckTransmit(true);
                    symbConfigs.addSymbologyConfig(scEan13);
                    processed = true;
                }
                else if(symbologies[i] == 2)
                {
                    // Enable check digit transmit
                    scEan8.enableSymbology(true);
                    scEan8.enableCheckTransmit(true);
                    symbConfigs.addSymbologyConfig(scEan8);
                    processed = true;
                }
                else if(symbologies[i] == 3)
                {
                    // Enable check digit transmit
                    scUpca.enableSymbology(true);
                    scUpca.enableCheckTransmit(true);
                    symbConfigs.addSymbologyConfig(scUpca);
                    processed = true;
                }
                else if(symbologies[i] == 4)
                {
                    // Enable check digit transmit
                    scUpce.enableSymbology(true);
                    scUpce.enableCheckTransmit(true);
                    symbConfigs.addSymbologyConfig(scUpce);
                    processed = true;
                }
                else if(symbologies[i] == 5)
                {
                    scEan13.enableAddenda2Digit(true);
                    scEan13.enableSymbology(true);
                    symbConfigs.addSymbologyConfig(scEan13);
                    processed = true;
                }
                else if(symbologies[i] == 6)
                {
                    scEan8.enableAddenda2Digit(true);
                    scEan8.enableSymbology(true);
                    symbConfigs.addSymbologyConfig(scEan8);
                    processed = true;
                }
                else if(symbologies[i] == 7)
                {
                    scUpca.enableAddenda2Digit(true);
                    scUpca.enableSymbology(true);
                    symbConfigs.addSymbologyConfig(scUpca);
                    processed = true;
                }
                else if(symbologies[i] == 8)
                {
                    scUpce.enableAddenda2Digit(true);
                    scUpce.enableSymbology(true);
                    symbConfigs.addSymbologyConfig(scUpce);
                    processed = true;
                }
                else if(symbologies[i] == 9)
                {
                    scEan13.enableAddenda5Digit(true);
                    scEan13.enableSymbology(true);
                    symbConfigs.addSymbologyConfig(scEan13);
                    processed = true;
                }
                else if(symbologies[i] == 10)
                {
                    scEan8.enableAddenda5Digit(true);
                    scEan8.enableSymbology(true);
                    symbConfigs.addSymbologyConfig(scEan8);
                    processed = true;
                }
                else if(symbologies[i] == 11)
                {
                    scUpca.enableAddenda5Digit(true);
                    scUpca.enableSymbology(true);
                    symbConfigs.addSymbologyConfig(scUpca);
                    processed = true;
                }
                else if(symbologies[i] == 12)
                {
                    scUpce.enableAddenda5Digit(true);
                    scUpce.enableSymbology(true);
                    symbConfigs.addSymbologyConfig(scUpce);
                    processed = true;
                }
            }
            catch(Exception e)
            {
                m_lastError += "Error enabling symbology!\r\n" + CUtil.describeException(e) + "\r\nSymbology ID " + CUtil.IntToString(symbologies[i]) + "\r\n";
            }
        } // for each symbology to enable the config for

        // setSymbologyConfigs is only called when at least one id from 1 to 12 was seen.
        if(processed)
        {
            try
            {
                rc = m_decodeManager.setSymbologyConfigs(symbConfigs);
                if(rc != 0)
                    m_lastError += "Error enabling symbology (" + CUtil.IntToString(rc) + ")!\r\n";
            }
            catch(Exception e)
            {
                m_lastError += "Error enabling symbology!\r\n" + CUtil.describeException(e) + "\r\n";
            }
        }

        if(!m_lastError.equals(""))
            return -905;

        return 0;
    }

    //
    // Reads the symbologies currently enabled on the scanner.
    //

    int ReadSymbologies(IntArrayHolder symbologies, IntHolder count)
    {
    	if(m_delegate != null)
    		return m_delegate.readEnabledCodes(symbologies, count);

    	if(m_decodeManager == null)
        {
            m_lastError = "Not connected to scanner!";
            return -912;
        }

        int[] symb = new int[128];
        int n = 0;

        // Walks every caller-side id from 1 to 128 and returns those ids, not native ones. symb
        // has 128 slots, so n cannot overflow.
        for(int i = 1; i <= 128; ++i)
        {
            int nSymbID = CharValueTable.ToNativeSymbology(i);
            if(nSymbID < 0)
                continue;

            SymbologyConfig config = new SymbologyConfig(nSymbID);
            config.Mask = 1;

            try
            {
                int rc = m_decodeManager.getSymbologyConfig(config, true);
                // A return code of 10 skips this id without failing the read.
                if(rc == 10)
                    continue;
                if(rc != 0)
                {
                    m_lastError = "Error reading symbology configuration(" + CUtil.IntToString(rc) + ")!";
                    // On any error the holders are left unchanged.
                    return -905;
                }

                // Bit 1 of the Flags field tells whether the symbology is enabled.
                if(((config.Flags & 1) == 1))
                    symb[n++] = i;
            }
            catch(Exception ex)
            {
                m_lastError = "Error reading symbology configuration!\r\n" + CUtil.describeException(ex);
                return -905;
            }
        }

        symbologies.values = symb;
        count.value = n;

        return 0;
    }


    /**
     * Performs a one-shot scan with either automatic or manual trigger
     * @param timeout Msec time-out for the scan
     * @param autoTrigger True if autoTrigger is used
     * @param barcodeData Returns the scanned barcode data.
     * @param barcodeType Returns the type of barcode scanned.
     */
    int Scan(int timeout, boolean autoTrigger, StringHolder barcodeData, IntHolder barcodeType)
    {
    	int rc = 0;

    	if(m_delegate != null)
    		return m_delegate.awaitScan(timeout, autoTrigger, barcodeData, barcodeType);

    	if(m_decodeManager == null)
        {
            m_lastError = "Not connected to scanner!";
            return -912;
        }

        // Every exit from here restores the previous continuous setting and clears the pending
        // flag.
        boolean wasContinuous = m_continuous.get();
        m_continuous.set(!autoTrigger); // if autotrigger scan, continuous mode should be off while waiting for a result

        // A fresh lock and flag are made for each call, before the pending flag is set and before
        // any decode is started, so a result from this scan wakes this call.
        m_scanLock = new Object();
        m_scanResultReceived = new AtomicBoolean(false);
        m_scanPending = true;

        if(autoTrigger)
        {
            // Stop any current decode that might be in progress
            StopDecode();
            // This pause comes before the timeout starts counting, so an auto-trigger scan can
            // take at least timeout + 100 ms.
            CUtil.sleepMillis(100); // give it a moment to clear...


            try
            {
                m_decodeManager.doDecode(timeout);
            }
            catch (Exception e)
            {
                // Error starting decode...
                m_continuous.set(wasContinuous);
                m_scanPending = false;
                m_lastError = "Error triggering scan!";
                return -903;
            }
        }

        synchronized(m_scanLock)
        {
            try
            {
                // A single wait is enough because the flag is checked afterwards. A result that
                // arrives before the wait starts is not lost, and an early wakeup without a result
                // is reported as a timeout. A timeout of 0 waits with no limit, and a negative one
                // makes wait throw, which goes straight to the timeout path.
                m_scanLock.wait(timeout);
            }
            catch(Exception ex)
            {
                // wait error
            }

            if(!m_scanResultReceived.get())
            {
                // Timed out or error occurred waiting for scanned data
                try
                {
                    m_decodeManager.cancelDecode();
                }
                catch(Exception e)
                {
                    // don't care about erors, might have timed out already
                }

                m_continuous.set(wasContinuous);
                m_scanPending = false;
                m_lastError = "Timeout waiting for scan!";
                return -903;
            }
        }

        barcodeData.value = m_lastResult.barcodeData;
        barcodeType.value = CharValueTable.FromNativeSymbology(m_lastResult.codeId);

        m_continuous.set(wasContinuous);
        m_scanPending = false;

        // rc is never changed, so a scan that reaches here returns 0.
        return rc;
    }
}
