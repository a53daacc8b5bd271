/*
 * Drives a Honeywell AIDC barcode reader and reports failures as negative return codes, with the
 * text left in statusMessage. connect must succeed first: it creates the AidcManager
 * asynchronously, waits on initLock for the callback to build and register the reader, claims it
 * and loads a profile. After that, trigger events start or stop decoding while triggerScanEnabled
 * is set. Each decoded barcode either wakes a caller blocked in awaitScan, through scanLock and
 * scanReceived, or goes to the current form with the barcodeId and action last given to
 * configureScan. applyCodeSelection and readEnabledCodes turn numeric symbology ids into reader
 * properties through propertyNamesFor.
 */
package com.milerel.kclientlibv40;

import android.content.Context;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class HoneywellScanner implements BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {
    // Handle to the aidc manager
    private AidcManager aidcManager;
    private BarcodeReader barcodeReader;
    /**
     * Set by each failing method and read through getStatusMessage; connect clears it, but a later
     * successful call does not.
     */
    private String statusMessage = "";
    /**
     * Gates onTriggerEvent; configureScan sets it, and awaitScan forces it on for the wait and
     * restores the earlier value on every exit.
     */
    private AtomicBoolean triggerScanEnabled = new AtomicBoolean( false );
    /**
     * Handshake between connect and the creation callback: the callback installs the manager only
     * while initAbandoned is false, and connect sets initAbandoned under initLock after a timeout,
     * so a late callback closes its manager instead of installing it.
     */
    private final Object initLock = new Object();
    private final AtomicBoolean managerCreated = new AtomicBoolean( false );
    private final AtomicBoolean initAbandoned = new AtomicBoolean( false );
    /**
     * Routes onBarcodeEvent either to a waiting awaitScan or to the current form.
     */
    private volatile boolean waitingForScan = false;
    /**
     * A fresh lock and flag are made for each awaitScan call.
     */
    private volatile Object scanLock = null;
    private volatile AtomicBoolean scanReceived = null;
    /**
     * Passed to the current form with every scan that arrives while no awaitScan is waiting.
     */
    private String barcodeId = "";
    private String action = "";
    /**
     * Written by onBarcodeEvent before scanReceived is set, and read by awaitScan only after it
     * sees that flag.
     */
    private String scannedData = "";
    private String scannedCodeId = "";

    public String getStatusMessage() {
        return statusMessage;
    }

    public HoneywellScanner() {
    }

    public int connect( Context context ) {
        // Closes any reader and manager from an earlier connect, so reconnecting does not leave
        // them open; the result is ignored.
        release();
        try {
            statusMessage = "";
            // Resets the handshake flags so an abandoned earlier attempt cannot make this one fail
            // or succeed.
            managerCreated.set( false );
            initAbandoned.set( false );
            triggerScanEnabled.set( false );
            // create returns at once; the reader exists only after onCreated has run.
            AidcManager.create( context, new AidcManager.CreatedCallback() {

                @Override
                public void onCreated( AidcManager manager ) {
                    // initAbandoned is tested inside the lock, so it cannot change between the
                    // test and installing the manager.
                    if ( !managerCreated.get() ) {
                        synchronized ( initLock ) {
                            if ( !initAbandoned.get() ) {
                                aidcManager = manager;
                                barcodeReader = aidcManager.createBarcodeReader();
                                try {
                                    // Trigger control mode is set here and again after a profile
                                    // is loaded at the end of connect; an unsupported property is
                                    // ignored here.
                                    barcodeReader.setProperty( "TRIG_CONTROL_MODE", "clientControl" );
                                } catch ( UnsupportedPropertyException ignored ) {

                                }
                                barcodeReader.addBarcodeListener( HoneywellScanner.this );
                                barcodeReader.addTriggerListener( HoneywellScanner.this );
                                // The flag is set before notify, and connect tests the flag after
                                // waiting, so a callback that finishes before connect starts
                                // waiting still counts as success.
                                managerCreated.set( true );
                                initLock.notify();
                            } else {
                                // Nobody will own a manager created after connect gave up, so it
                                // is closed here.
                                try {
                                    manager.close();
                                } catch ( Exception ignored ) {

                                }
                            }
                        }
                    }
                }
            } );
            synchronized ( initLock ) {
                try {
                    // Waits at most 1500 ms; an interrupt or early wakeup falls through to the
                    // flag check.
                    initLock.wait( 1500 );
                } catch ( Exception ignored ) {

                }
                if ( !managerCreated.get() ) {
                    // Set while holding initLock, so a callback that has not yet installed its
                    // manager will close it instead.
                    initAbandoned.set( true );
                    release();
                    aidcManager = null;
                    barcodeReader = null;
                    statusMessage = "Error initializing sanner!";
                    return -908;
                }
            }
            // The reader must be claimed before decoding is switched on; any exception from
            // creation or claiming makes connect return -908.
            barcodeReader.claim();
        } catch ( Exception e ) {
            statusMessage = "Error creating decodeManager object!\r\n" + CUtil.describeException( e );
            return -908;
        }
        try {
            // Tries four rules in order: a name equal to CDadosCarregados.tempPath ignoring case,
            // then exactly "default", then any name containing "default", then the first name
            // listed. For names ["Main", "MyDefault"] with no tempPath match, the third rule loads
            // "MyDefault". An empty list loads nothing.
            List<String> profileNames = barcodeReader.getProfileNames();
            boolean loaded = false;
            for ( String profileName : profileNames ) {
                if ( profileName.equalsIgnoreCase( CDadosCarregados.tempPath ) ) {
                    barcodeReader.loadProfile( profileName );
                    loaded = true;
                    break;
                }
            }
            if ( !loaded ) {
                for ( String profileName : profileNames ) {
                    if ( profileName.equalsIgnoreCase( "default" ) ) {
                        barcodeReader.loadProfile( profileName );
                        loaded = true;
                        break;
                    }
                }
            }
            if ( !loaded ) {
                for ( String profileName : profileNames ) {
                    if ( profileName.toLowerCase().indexOf( "default" ) >= 0 ) {
                        barcodeReader.loadProfile( profileName );
                        loaded = true;
                        break;
                    }
                }
            }
            if ( !loaded ) {
                Iterator<String> it = profileNames.iterator();
                if ( it.hasNext() ) {
                    String profileName = it.next();
                    barcodeReader.loadProfile( profileName );
                }
            }
            barcodeReader.setProperty( "TRIG_CONTROL_MODE", "clientControl" );
            barcodeReader.setProperty( "DPR_WEDGE", false );
        } catch ( Exception ignored ) {

        }
        return 0;
    }

    public int release() {
        try {
            // The reader is released, unregistered and closed in that order; if any step throws,
            // -911 is returned before the manager is closed and barcodeReader stays set.
            if ( barcodeReader != null ) {
                barcodeReader.release();
                barcodeReader.removeBarcodeListener( this );
                barcodeReader.close();
                barcodeReader = null;
            }
        } catch ( Exception e ) {
            statusMessage = "Error releasing decodeManager resources!\r\n" + CUtil.describeException( e );
            return -911;
        }
        try {
            if ( aidcManager != null ) {
                aidcManager.close();
                aidcManager = null;
            }
        } catch ( Exception e ) {
            statusMessage = "Error releasing decodeManager resources!\r\n" + CUtil.describeException( e );
            return -911;
        }
        // Returns 0 when nothing was connected.
        return 0;
    }

    /**
     * barcodeId and action are stored even when scanning is turned off; switching from on to off
     * also stops any decoding in progress.
     */
    public int configureScan( boolean turnOnOff, String barcodeId, String action ) {
        if ( aidcManager == null ) {
            statusMessage = "Not connected to scanner!";
            return -912;
        }
        this.barcodeId = barcodeId;
        this.action = action;
        if ( triggerScanEnabled.get() && !turnOnOff ) {
            stopDecoding();
        }
        triggerScanEnabled.set( turnOnOff );
        return 0;
    }

    int applyCodeSelection( int[] codes, int unused ) {
        if ( aidcManager == null ) {
            statusMessage = "Not connected to scanner!";
            return -912;
        }
        // Sorts the caller's array in place, which the binary search below needs; a null array
        // throws here.
        Arrays.sort( codes );
        // Every mapped id from 1 to 128 is written, so ids missing from codes are turned off. For
        // codes {13, 1}: id 1 enables DEC_EAN13_ENABLED, id 13 enables both Code 39 properties,
        // and id 2 disables DEC_EAN8_ENABLED. Each property that fails is skipped.
        for ( int codeId = 1; codeId <= 128; ++codeId ) {
            String[] propNames = propertyNamesFor( codeId );
            if ( propNames == null ) continue;
            boolean enabled = Arrays.binarySearch( codes, codeId ) >= 0;
            for ( String propName : propNames ) {
                try {
                    barcodeReader.setProperty( propName, enabled );
                } catch ( Exception ignored ) {

                }
            }
        }
        return 0;
    }

    int readEnabledCodes( IntArrayHolder codes, IntHolder count ) {
        if ( aidcManager == null ) {
            statusMessage = "Not connected to scanner!";
            return -912;
        }
        // Fills an ascending list of ids that are on; count gives how many of the 128 slots are
        // valid. Only the first property of an id is read, and a failed read counts as off.
        int[] enabledCodes = new int[128];
        int enabledCount = 0;
        for ( int codeId = 1; codeId <= 128; ++codeId ) {
            String[] propNames = propertyNamesFor( codeId );
            if ( propNames == null ) continue;
            boolean enabled = false;
            try {
                enabled = barcodeReader.getBooleanProperty( propNames[0] );
            } catch ( Exception ignored ) {

            }
            if ( !enabled ) continue;
            enabledCodes[enabledCount++] = codeId;
        }
        codes.values = enabledCodes;
        count.value = enabledCount;
        return 0;
    }

    int awaitScan( int waitTime, boolean triggerScan, StringHolder data, IntHolder codeIdHolder ) {
        if ( aidcManager == null ) {
            statusMessage = "Not connected to scanner!";
            return -912;
        }
        // Remembered so every return path can restore it.
        boolean wasEnabled = triggerScanEnabled.get();
        triggerScanEnabled.set( true );
        // The lock and flag are assigned before waitingForScan becomes true, so onBarcodeEvent
        // never sees waiting set with a null scanLock.
        scanLock = new Object();
        scanReceived = new AtomicBoolean( false );
        waitingForScan = true;
        // When triggerScan is true, any decoding is stopped, 100 ms pass, and decoding is started
        // in software; if that fails, the flag is restored and -903 is returned.
        if ( triggerScan ) {
            stopDecoding();
            CUtil.sleepMillis( 100 );
            try {
                barcodeReader.aim( true );
                barcodeReader.light( true );
                barcodeReader.decode( true );
            } catch ( Exception e ) {
                triggerScanEnabled.set( wasEnabled );
                waitingForScan = false;
                statusMessage = "Error triggering scan!";
                return -903;
            }
        }
        synchronized ( scanLock ) {
            try {
                if ( !scanReceived.get() ) {
                    // waitTime is in milliseconds; 0 waits until notified, and a negative value
                    // throws, is caught, and ends as a timeout.
                    scanLock.wait( waitTime );
                }
            } catch ( Exception ignored ) {

            }
            // The flag is checked rather than how wait returned. A scan arriving before the wait
            // begins has already set the flag, so the wait is skipped and the scan still counts
            // here.
            if ( !scanReceived.get() ) {
                // Software decoding is stopped only if this call started it.
                if ( triggerScan ) {
                    try {
                        stopDecoding();
                    } catch ( Exception ignored ) {

                    }
                }
                triggerScanEnabled.set( wasEnabled );
                waitingForScan = false;
                statusMessage = "Timeout waiting for scan!";
                return -903;
            }
        }
        try {
            if ( triggerScan ) {
                stopDecoding();
            }
        } catch ( Exception ignored ) {

        }
        // Returns the stored text and the code id converted by charToCodeValue, then restores
        // trigger scanning.
        data.value = scannedData;
        codeIdHolder.value = charToCodeValue( scannedCodeId );
        triggerScanEnabled.set( wasEnabled );
        waitingForScan = false;
        return 0;
    }

    // Maps a symbology id to the scanner properties that enable it
    private String[] propertyNamesFor( int codeId ) {
        switch ( codeId ) {
            case 1:
                return new String[]{"DEC_EAN13_ENABLED"};
            case 2:
                return new String[]{"DEC_EAN8_ENABLED"};
            case 3:
                return new String[]{"DEC_UPCA_ENABLE"};
            case 4:
                return new String[]{"DEC_UPCE0_ENABLED"};
            case 5:
                return new String[]{"DEC_EAN13_2CHAR_ADDENDA_ENABLED"};
            case 6:
                return new String[]{"DEC_EAN8_2CHAR_ADDENDA_ENABLED"};
            case 7:
                return new String[]{"DEC_UPCA_2CHAR_ADDENDA_ENABLED"};
            case 8:
                return new String[]{"DEC_UPCE_2CHAR_ADDENDA_ENABLED"};
            case 9:
                return new String[]{"DEC_EAN13_5CHAR_ADDENDA_ENABLED"};
            case 10:
                return new String[]{"DEC_EAN8_5CHAR_ADDENDA_ENABLED"};
            case 11:
                return new String[]{"DEC_UPCA_5CHAR_ADDENDA_ENABLED"};
            case 12:
                return new String[]{"DEC_UPCE_5CHAR_ADDENDA_ENABLED"};
            case 13:
                return new String[]{"DEC_CODE39_ENABLED", "DEC_CODE39_FULL_ASCII_ENABLED"};
            case 15:
                return new String[]{"DEC_I25_ENABLED"};
            case 17:
                return new String[]{"DEC_M25_ENABLED"};
            case 19:
                return new String[]{"DEC_CODABAR_ENABLED"};
            case 21:
                return new String[]{"DEC_MSI_ENABLED"};
            case 23:
                return new String[]{"DEC_CODE128_ENABLED"};
            case 25:
                return new String[]{"DEC_CODE93_ENABLED"};
            case 26:
                return new String[]{"DEC_CODE11_ENABLED"};
            case 27:
                return new String[]{"DEC_TELEPEN_ENABLED"};
            case 30:
                return new String[]{"DEC_CODABLOCK_A_ENABLED"};
            case 31:
                return new String[]{"DEC_CODABLOCK_F_ENABLED"};
            case 33:
                return new String[]{"DEC_PDF417_ENABLED"};
            case 34:
                return new String[]{"DEC_GS1_128_ENABLED"};
            case 35:
                return new String[]{"DEC_C128_ISBT_ENABLED"};
            case 36:
                return new String[]{"DEC_MICROPDF_ENABLED"};
            case 37:
                return new String[]{"DEC_RSS_14_ENABLED"};
            case 38:
                return new String[]{"DEC_RSS_LIMITED_ENABLED"};
            case 39:
                return new String[]{"DEC_RSS_EXPANDED_ENABLED"};
            case 40:
                return new String[]{"DEC_DATAMATRIX_ENABLED"};
            case 41:
                return new String[]{"DEC_QR_ENABLED"};
            case 42:
                return new String[]{"DEC_MAXICODE_ENABLED"};
            case 61:
                return new String[]{"postnet"};
            case 62:
                return new String[]{"planet"};
            case 63:
                return new String[]{"bpo"};
            case 64:
                return new String[]{"canada"};
            case 65:
                return new String[]{"australia"};
            case 66:
                return new String[]{"japan"};
            case 67:
                return new String[]{"dutch"};
            case 68:
                return new String[]{"DEC_HK25_ENABLED"};
            case 69:
                return new String[]{"DEC_KOREA_POST_ENABLED"};
            case 70:
                return new String[]{"DEC_TLC39_ENABLED"};
            case 71:
                return new String[]{"DEC_TRIOPTIC_ENABLED"};
            case 74:
                return new String[]{"DEC_AZTEC_ENABLED"};
            case 76:
                return new String[]{"infomail"};
            case 101:
                return new String[]{"DEC_IATA25_ENABLED"};
            case 102:
                return new String[]{"DEC_COUPON_CODE_MODE"};
            case 103:
                return new String[]{"DEC_CODE39_BASE32_ENABLED"};
            case 108:
                return new String[]{"DEC_UPCE1_ENABLED"};
            default:
                return null;
        }
    }

    /**
     * Only a one-character code id is looked up in CharValueTable; any other length, including
     * empty, gives 0.
     */
    private int charToCodeValue( String s ) {
        return s.length() == 1 ? CharValueTable.codeValue( s.charAt( 0 ) ) : 0;
    }

    /**
     * Does nothing before connect; exceptions for an unclaimed or unavailable reader are
     * swallowed, so callers cannot tell whether decoding started.
     */
    private void startDecoding() {
        if ( barcodeReader == null ) return;
        try {
            barcodeReader.aim( true );
            barcodeReader.light( true );
            barcodeReader.decode( true );
        } catch ( ScannerNotClaimedException e ) {

        } catch ( ScannerUnavailableException e ) {

        }
    }

    private void stopDecoding() {
        if ( barcodeReader == null ) return;
        try {
            barcodeReader.aim( false );
            barcodeReader.light( false );
            barcodeReader.decode( false );
        } catch ( ScannerNotClaimedException e ) {

        } catch ( ScannerUnavailableException e ) {

        }
    }

    @Override
    public void onBarcodeEvent( BarcodeReadEvent event ) {
        // Stores the scan, sets the flag and only then notifies, so awaitScan sees the data once
        // the flag is true, even if it had not begun waiting.
        if ( waitingForScan ) {
            scannedData = event.getBarcodeData();
            scannedCodeId = event.getCodeId();
            scanReceived.set( true );
            synchronized ( scanLock ) {
                scanLock.notify();
            }
        } else {
            // Outside awaitScan, each scan goes to the current form with the stored barcodeId and
            // action and the code value as text.
            CDadosCarregados.currentForm.confirmAndSetTargets( barcodeId, event.getBarcodeData(), action, CUtil.IntToString( charToCodeValue( event.getCodeId() ) ) );
        }
    }

    @Override
    public void onFailureEvent( BarcodeFailureEvent event ) {

    }

    @Override
    public void onTriggerEvent( TriggerStateChangeEvent event ) {
        // Decodes only while the trigger is pressed and trigger scanning is on; a release, or any
        // event while it is off, stops decoding.
        if ( triggerScanEnabled.get() && event.getState() )
            startDecoding();
        else
            stopDecoding();
    }
}
