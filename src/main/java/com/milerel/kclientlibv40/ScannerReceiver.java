/*
 * Wraps a scanner device through ScanManager. open initialises the decode API, saves the result
 * type, trigger mode and trigger enable settings, sets each to 0, and registers this receiver for
 * "device.common.USERMSG" broadcasts; close restores those settings and releases the API. The
 * trigger, symbol and wait methods return -912 while scanManager is null. On each broadcast,
 * onReceive fetches the decode result into the shared decodeResult. If waitForScan is blocked on
 * scanLock the result goes to it; otherwise it goes to the current form with tagName and tagType.
 */
package com.milerel.kclientlibv40;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import device.common.DecodeResult;
import device.sdk.ScanManager;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScannerReceiver extends BroadcastReceiver
    {
    private Context context = null;
    private ScanManager scanManager;
    private DecodeResult decodeResult;
    
    /**
     * These are the values close writes back. open overwrites each with the device's value before
     * setting it to 0, so they keep these initial values only when open fails before reading them.
     */
    private int savedResultType = 2;
    private int savedTriggerMode = 0;
    private int savedTriggerEnable = 1;
    
    /**
     * These are passed with each scan that arrives while no waitForScan call is waiting, as the
     * target name and type for the current form.
     */
    public String tagName = "";
    public String tagType = "";
    public String lastError = "";
    
    /**
     * waitForScan sets and clears this flag, and onReceive reads it on the broadcast thread; it is
     * volatile so the unlocked first check in onReceive sees the latest value.
     */
    private volatile boolean waitingForScan = false;
    /**
     * Each waitForScan call creates a fresh lock object and received flag. onReceive compares its
     * copy of scanLock with the current one, so a notify only reaches the wait that is still
     * current.
     */
    private Object scanLock = null;
    private AtomicBoolean scanReceived = null;
    
    public int open(Context c)
        {
        int result = 0;
        // Calling close first releases any earlier session, so open can be called repeatedly; the
        // old settings are restored before the new ones are saved.
        this.close();
        
        try
            {
            context = c;
        
            scanManager = new ScanManager();
            decodeResult = new DecodeResult();
            scanManager.aDecodeAPIInit();
        
            // Each setting is read before it is set to 0, so close can put the device back as it
            // was.
            savedResultType = scanManager.aDecodeGetResultType();
            scanManager.aDecodeSetResultType(0);
        
            savedTriggerMode = scanManager.aDecodeGetTriggerMode();
            scanManager.aDecodeSetTriggerMode(0);

            savedTriggerEnable = scanManager.aDecodeGetTriggerEnable();
            scanManager.aDecodeSetTriggerEnable(0);
        
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("device.common.USERMSG");
            c.registerReceiver(this, intentFilter);
            }
        catch (Exception ex)
            {
            lastError = "Error creating initializing scanner manager!\r\n" + CUtil.describeException(ex);
            // -908 signals that initialisation or registration failed. scanManager may already be
            // set at this point, in which case close still restores the settings and releases it.
            return -908;
            }
        
        waitingForScan = false;
        return result;
        }
    
    public int close()
        {
        int result = 0;
        
        // Did we successfully create the scanner manager?
        if ( scanManager != null )
            {
            try
                {
                try
                    {
                    context.unregisterReceiver(this);
                    }
                catch (IllegalArgumentException ex)
                    {
                    // open failed before registering, the settings and API are still released
                    }
                
                // Settings are restored in reverse order of the changes made in open, and the API
                // is deinitialised only after them. If any call throws, scanManager stays set and
                // -911 is returned.
                scanManager.aDecodeSetTriggerEnable(savedTriggerEnable);
                scanManager.aDecodeSetTriggerMode(savedTriggerMode);
                scanManager.aDecodeSetResultType(savedResultType);
                decodeResult = null;
                
                scanManager.aDecodeAPIDeinit();
                scanManager = null;
                }
            catch (Exception ex)
                {
                lastError = "Error releasing scanner manager API!\r\n" + CUtil.describeException(ex);
                result = -911;
                }
            }
        
        return result;
        }
    
    // --------------------------------------------------------------------------------
    // setTriggerEnabled
    // --------------------------------------------------------------------------------
    public int setTriggerEnabled(boolean enabled)
        {
        int result = 0;
        
        if ( scanManager == null )
            {
            lastError = "Not connected to scanner!";
            result = -912;
            }
        else
            {
            scanManager.aDecodeSetTriggerEnable(enabled ? 1 : 0);
            }
        
        return result;
        }
    
    // --------------------------------------------------------------------------------
    // setEnabledSymbols
    // --------------------------------------------------------------------------------
    int setEnabledSymbols(int[] tagTypes, int count)
        {
        // Sorts the caller's tagTypes array in place, then makes two passes over symbol IDs 0 to
        // 68: the first disables every mapped symbol whose tag code is absent, and the second
        // enables every one that is present. Symbols that map to 0 or a negative code are left
        // unchanged. For example, tagTypes {37} enables both symbol 27 and symbol 62, which share
        // code 37.
        int symbolID;
        int result = 0;
        int tagScanCode;
        
        if ( scanManager == null )
            {
            lastError = "Not connected to scanner!";
            result = -912;
            }
        else
            {
            // Sort the tag type codes so we can use binary search
            Arrays.sort(tagTypes);
            
            // First disable all of the symbols not in tagTypes
            for (symbolID=0; symbolID<69; ++symbolID)
                {
                tagScanCode = mapSymbolToScanCode(symbolID);
                
                // Found a match for symbolID?
                if ( tagScanCode > 0 )
                    {
                    // Was this GUI tag type code found in tagTypes?
                    if ( Arrays.binarySearch(tagTypes, tagScanCode) < 0 )
                        {
                        scanManager.aDecodeSymSetEnable(symbolID, 0);
                        }
                    }
                }

            // Now enable all of the symbols in tagTypes
            for (symbolID=0; symbolID<69; ++symbolID)
                {
                tagScanCode = mapSymbolToScanCode(symbolID);

                // Found a match for symbolID?
                if ( tagScanCode > 0 )
                    {
                    // Was this GUI tag type code found in tagTypes?
                    if ( Arrays.binarySearch(tagTypes, tagScanCode) >= 0 )
                        {
                        scanManager.aDecodeSymSetEnable(symbolID, 1);
                        }
                    }
                }
            }
        
        return result;
        }
    
    // --------------------------------------------------------------------------------
    // getEnabledSymbols
    // --------------------------------------------------------------------------------
    int getEnabledSymbols(IntArrayHolder tagTypesResult, IntHolder count)
        {
        int scanCode;
        int result;
        int symbolID;
        int countFound = 0;
        // The buffer holds 128 codes, but the loop records at most 69, one per symbol ID. Symbols
        // 27 and 62 both report code 37, so that code can appear twice.
        int[] tagTypesFound = new int[128];
        
        if ( scanManager == null )
            {
            lastError = "Not connected to scanner!";
            result = -912;
            }
        else
            {
            for (symbolID=0; symbolID<69; ++symbolID)
                {
                scanCode = mapSymbolToScanCode(symbolID);
                
                if ( scanCode > 0 )
                    {
                    if ( scanManager.aDecodeSymGetEnable(symbolID) != 0 )
                        {
                        tagTypesFound[countFound] = scanCode;
                        ++countFound;
                        }
                    }
                }
            
            tagTypesResult.values = tagTypesFound;
            count.value = countFound;
            result = 0;
            }
        
        return result;
        }
    
    // --------------------------------------------------------------------------------
    // waitForScan
    // --------------------------------------------------------------------------------
    int waitForScan(int milliseconds, boolean forceTriggerOn, StringHolder data, IntHolder tagTypeResult)
        {
        int result = 0;
        
        if ( scanManager == null )
            {
            lastError = "Not connected to scanner!";
            result = -912;
            }
        else
            {
            // Make sure trigger is on
            int originalScanEnable = scanManager.aDecodeGetTriggerEnable();
            // If the trigger is disabled and no forced trigger is requested, it is enabled only
            // for this wait; with forceTriggerOn, the trigger is switched on instead. Both changes
            // are undone on the timeout path and the success path alike.
            if ( (originalScanEnable == 0) && !forceTriggerOn )
                {
                scanManager.aDecodeSetTriggerEnable(1);
                }

            if ( forceTriggerOn )
                scanManager.aDecodeSetTriggerOn(1);

            scanLock = new Object();
            scanReceived = new AtomicBoolean(false);
            // waitingForScan is set while holding scanLock, and wait releases that lock. onReceive
            // needs the same lock to notify, so it cannot signal in the gap between setting the
            // flag and starting the wait.
            synchronized (scanLock)
                {
                waitingForScan = true;
                try
                    {
                    // With milliseconds of 0, the wait has no timeout. A negative value or an
                    // interruption throws, which is ignored, and scanReceived alone decides the
                    // outcome.
                    scanLock.wait(milliseconds);
                    }
                catch (Exception ex)
                    {
                    /* ignore */
                    }
                
                if ( !scanReceived.get() )
                    {
                    // Put the scanner back in the same state we received it
                    if ( (originalScanEnable == 0) && !forceTriggerOn )
                        {
                        scanManager.aDecodeSetTriggerEnable(0);
                        }
                    if ( forceTriggerOn )
                        scanManager.aDecodeSetTriggerOn(0);

                    // The flag is cleared while still holding the lock, so a later broadcast fails
                    // the recheck in onReceive and goes to the form instead of counting as this
                    // wait's result.
                    waitingForScan = false;
                    lastError = "Timeout waiting for scan!";
                    return -903;
                    }
                }

            // onReceive filled decodeResult before it notified. Its text becomes the returned
            // data, and its symbol type is mapped to a tag code.
            data.value = decodeResult.toString();
            tagTypeResult.value = mapSymbolToScanCode(decodeResult.symType);

            // Put the scanner back in the same state we found it
            if ( (originalScanEnable == 0) && !forceTriggerOn )
                {
                scanManager.aDecodeSetTriggerEnable(0);
                }
            if ( forceTriggerOn )
                scanManager.aDecodeSetTriggerOn(0);

            waitingForScan = false;
            }

        return result;
        }
    
    @Override
    public void onReceive(Context context, Intent intent)
        {
        // Runs on the broadcast thread for each registered intent. Nothing happens while
        // scanManager is null, and a result whose symbol type is 0 is dropped.
        if ( scanManager != null )
            {
            // Fill out the values in decodeResult object
            scanManager.aDecodeGetResult(decodeResult.recycle());

            // A non-zero symbol type means we have a valid scan, do we want the result?
            if ( decodeResult.symType != 0 )
                {
                boolean delivered = false;
                if ( waitingForScan )
                    {
                    // scanLock is copied to a local so the same object is locked and notified even
                    // if waitForScan replaces it in the meantime.
                    Object lock = scanLock;
                    synchronized (lock)
                        {
                        // Checked again under the lock, since a wait that timed out clears it there.
                        if ( waitingForScan && lock == scanLock )
                            {
                            scanReceived.set(true);
                            lock.notify();
                            delivered = true;
                            }
                        }
                    }        
                // A scan that was not handed to a waiting call goes to the current form as the
                // target name, the scan text, the target type and the mapped tag code as a string.
                if ( !delivered )
                    {
                    CDadosCarregados.currentForm.confirmAndSetTargets(
                            tagName, 
                            decodeResult.toString(),
                            tagType,
                            CUtil.IntToString(mapSymbolToScanCode(decodeResult.symType)));
                    }
                }
            }
        }    
    
    // Map scanner symbol IDs to tag type codes
    int mapSymbolToScanCode(int symType)
        {
        // Positive results are tag type codes. Symbol IDs without one return 0 or the negated ID,
        // as 9 gives -9 and as in the default case, and the symbol loops skip any value that is
        // not above 0. IDs 27 and 62 both map to 37.
        int result;
        
        switch (symType)
            {
            case 0 : result = 0; break;
            case 1 : result = -1; break;
            case 2 : result = -2; break;
            case 3 : result = 74; break;
            case 4 : result = 65; break;
            case 5 : result = 60; break;
            case 6 : result = 63; break;
            case 7 : result = 64; break;
            case 8 : result = 68; break;
            case 9 : result = -9; break;
            case 10 : result = 19; break;
            case 11 : result = 30; break;
            case 12 : result = 26; break;
            case 13 : result = 23; break;
            case 14 : result = 24; break;
            case 15 : result = 103; break;
            case 16 : result = 13; break;
            case 17 : result = 28; break;
            case 18 : result = 25; break;
            case 19 : result = -19; break;
            case 20 : result = 102; break;
            case 21 : result = 40; break;
            case 22 : result = 16; break;
            case 23 : result = 67; break;
            case 24 : result = 34; break;
            case 25 : result = 1; break;
            case 26 : result = 2; break;
            case 27 :
            case 62 : result = 37; break;
            case 28 : result = 39; break;
            case 29 : result = 38; break;
            case 30 : result = -30; break;
            case 31 : result = 101; break;
            case 32 : result = -32; break;
            case 33 : result = 15; break;
            case 34 : result = 35; break;
            case 35 : result = 66; break;
            case 36 : result = 69; break;
            case 37 : result = 17; break;
            case 38 : result = 42; break;
            case 39 : result = -39; break;
            case 40 : result = 36; break;
            case 41 : result = 107; break;
            case 42 : result = 21; break;
            case 43 : result = -43; break;
            case 44 : result = -44; break;
            case 45 : result = 33; break;
            case 46 : result = 22; break;
            case 47 : result = -47; break;
            case 48 : result = -48; break;
            case 49 : result = 41; break;
            case 50 : result = -50; break;
            case 51 : result = -51; break;
            case 52 : result = 27; break;
            case 53 : result = 70; break;
            case 54 : result = 71; break;
            case 55 : result = 106; break;
            case 56 : result = 3; break;
            case 57 : result = 4; break;
            case 58 : result = 108; break;
            case 59 : result = 62; break;
            case 60 : result = 61; break;
            case 61 : result = -61; break;
            case 63 : result = -63; break;
            case 64 : result = -64; break;
            case 65 : result = -65; break;
            case 66 : result = 76; break;
            case 67 : result = 79; break;
            case 68 : result = 75; break;
            case 69 : result = -69; break;
                
            // Shouldn't EVER get this... means we have a bad type value
            default : result = -symType; break;
            }
        
        return result;
        }
    }
