/*
 * Drives a single EMDK barcode scanner for the rest of the program and turns its decoder settings
 * and scan results into the program's numeric symbology codes. Setup is asynchronous. initScanner
 * or initEmdk asks for the EMDK manager and then polls the static emdkReady flag, which onOpened
 * sets. initScanner then picks a device, registers this object as the data and status listener,
 * enables the device and applies fixed decoder settings. onData sends each decoded item to one of
 * two places. When softScan is blocked on scanLock, the first item goes to it; otherwise items go
 * to CDadosCarregados.currentForm. Continuous reading is kept alive by onStatus, which restarts a
 * read whenever the device goes IDLE while continuousRead is set.
 */
package com.milerel.kclientlibv40;

import android.content.Context;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerInfo;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives one EMDK barcode scanner. Scans arrive either through softScan, which blocks until a scan
 * or a timeout, or through CDadosCarregados.currentForm for every other scan.
 */
public class EmdkScanner implements EMDKManager.EMDKListener, Scanner.DataListener, Scanner.StatusListener {
    // ********************************************************************************************************************
    // Class constants.
    private final int eERROR_SOFTSCAN = -903;
    /**
     * Error codes returned to callers. Each failing path also writes a message to lastError. -903
     * comes from softScan when a read cannot start or the wait times out. -905 comes from the
     * decoder-configuration methods, -910 from connecting or switching read mode, -908 from the
     * EMDK and device-open paths, and -912 whenever no scanner is attached.
     */
    private final int eERROR_DECODERPARAMS = -905;
    private final int eERROR_SCANNER = -910;
    private final int eERROR_DEVICEOPEN = -908;
    private final int eERROR_NODEVICE = -912;

    /**
     * Values of emdkReady. initScanner and initEmdk reset the flag to eREADY_FALSE before
     * requesting the manager, and the onOpened callback raises it to eREADY_TRUE.
     */
    private final static int eREADY_FALSE = 0;
    private final static int eREADY_TRUE = 1;

    // Class members.
    public static volatile int emdkReady = eREADY_FALSE;

    /**
     * Set only by onOpened and cleared by onClosed and disposeScanner. Every manager call assumes
     * it is non-null.
     */
    private EMDKManager emdkManager = null;

    /**
     * Obtained from emdkManager after the ready wait. It supplies both the device list and the
     * Scanner instance.
     */
    private BarcodeManager barcodeManager = null;
    /**
     * Non-null only between a successful connectScanner and the next detachScanner. Most public
     * methods return eERROR_NODEVICE while it is null.
     */
    private Scanner scanner = null;

    /**
     * The device picked by initScanner. connectScanner passes it to barcodeManager.getDevice.
     */
    private ScannerInfo scannerInfo = null;

    /**
     * True only while a softScan call waits. onData reads it to decide whether an item goes to the
     * waiting caller or to currentForm.
     */
    private boolean waitingForScan = false;
    /**
     * A new lock object is created on each softScan call, before waitingForScan is raised. onData
     * therefore only touches it while it is non-null.
     */
    private Object scanLock = null;
    /**
     * Set by onData before it notifies. softScan checks it both before waiting and after waking,
     * so a scan that arrives before the wait starts is not lost.
     */
    private AtomicBoolean scanReceived = null;
    /**
     * Holds the message of the most recent failure. It is not cleared on success, so it is only
     * meaningful right after a non-zero return.
     */
    public String lastError = "";

    /**
     * An empty name means use the device that reports itself as default. Otherwise the name is
     * matched against friendly names without regard to case.
     */
    String scannerName = "";
    /**
     * When true, the code keeps a HARD-trigger read armed. applyDecoderConfig, enableSymbologies,
     * enableScanner and onStatus restart reads based on it.
     */
    boolean continuousRead = false;

    /**
     * Passed unchanged, together with scanSource, to currentForm.confirmAndSetTargets for every
     * scan that arrives outside a softScan wait.
     */
    public String scanTag = "";
    public String scanSource = "";

    /**
     * Handoff slots written by onData and copied out by softScan once scanReceived is true.
     */
    private String lastScanData = "";
    private int lastLabelCode = 0;

    public EmdkScanner() {
    }

    /**
     * EMDK callback. It stores the manager before it raises emdkReady, so a thread polling the
     * flag finds emdkManager already set.
     */
    public void onOpened(EMDKManager emdk) {
        this.emdkManager = emdk;
        emdkReady = eREADY_TRUE;
    }

    /**
     * EMDK callback for when the manager goes away. It releases the manager and clears the
     * reference, so later null checks on emdkManager treat the EMDK as gone.
     */
    public void onClosed() {
        emdkManager.release();
        emdkManager = null;
    }

    /**
     * Full setup sequence. It disposes any previous scanner and manager, waits for onOpened, picks
     * a device, then connects and applies decoder settings through connectScanner. It returns 0 on
     * success. Exceptions are caught, resources are disposed and eERROR_DEVICEOPEN is returned, so
     * no exception reaches the caller.
     */
    public int initScanner(Context context, String scannerName) {
        try {
            // If there is any active scanner, dispose it.
            disposeScanner();

            EmdkScanner.emdkReady = eREADY_FALSE;
            this.scannerName = scannerName;
            EMDKResults results = EMDKManager.getEMDKManager(context, this);
            if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
                this.lastError = "Error initializing EMDKManager!";
                return eERROR_DEVICEOPEN;
            }

            // Busy-waits in 250 ms steps for onOpened on another callback. The caller's thread is
            // blocked until the flag changes.
            while (EmdkScanner.emdkReady == eREADY_FALSE)
                CUtil.sleepMillis(250); // Wait until emdkManager is available.

            // Guards against the manager having been cleared after the flag was raised, which is
            // what onClosed does.
            if (this.emdkManager == null) {
                this.lastError = "Error initializing EMDKManager!";
                return eERROR_DEVICEOPEN;
            }

            barcodeManager = (BarcodeManager) this.emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
            scannerInfo = null;

            List<ScannerInfo> deviceList = barcodeManager.getSupportedDevicesInfo();
            // The first device in list order that matches wins. With an empty scannerName, the
            // first device reporting isDefaultScanner is picked. With a name such as "serial", the
            // first friendly name equal to it ignoring case is picked. If neither is found,
            // element 0 is used, so any non-empty list yields a device.
            if (deviceList.size() != 0) {
                for (ScannerInfo sInfo : deviceList) {
                    if (sInfo.isDefaultScanner() && this.scannerName.equals("")) {
                        scannerInfo = sInfo;
                        break;
                    } else if (sInfo.getFriendlyName().equalsIgnoreCase(this.scannerName)) {
                        scannerInfo = sInfo;
                        break;
                    }
                }

                // Fall back to the first supported scanner.
                if (scannerInfo == null) {
                    scannerInfo = deviceList.get(0);
                }
            } else {
                // With no devices there is nothing to connect, so the freshly obtained manager is
                // released before returning.
                disposeScanner();
                // Android system returned no scanners.
                this.lastError = "Failed to get the list of supported scanner devices! Please close and restart the application!";
                return eERROR_DEVICEOPEN;
            }

            // Cleared before connecting so that applyDecoderConfig does not start a HARD read on a
            // newly opened device.
            continuousRead = false;
            return connectScanner();
        } catch (Exception ex) {
            this.lastError = "Failed to initialize scanner device!\r\n" + CUtil.describeException(ex);
            try {
                disposeScanner();
            } catch (Exception e) {
            }
            return eERROR_DEVICEOPEN;
        }
    }

    /**
     * Tears down in dependency order: the scanner is detached first, then the barcode manager
     * reference is dropped, then the EMDK manager is released. Errors from release are swallowed,
     * and the method returns 0 in every case.
     */
    public int disposeScanner() {
        continuousRead = false;
        detachScanner();
        barcodeManager = null;
        try {
            if (emdkManager != null) emdkManager.release();
        } catch (Exception ex) {
        }
        emdkManager = null;

        return 0;
    }


    /**
     * Obtains and enables the device only when no scanner is attached yet. If one is already
     * attached, it just reapplies the decoder settings, so calling it twice does not add the
     * listeners a second time.
     */
    private int connectScanner() {
        if (this.scanner == null) {
            if (scannerInfo == null) {
                this.lastError = "Failed to get the scanner device! No scanner selected!";
                return eERROR_SCANNER;
            }

            scanner = barcodeManager.getDevice(scannerInfo);
            if (this.scanner == null) {
                this.lastError = "Failed to get the scanner device! No scanner selected!";
                return eERROR_SCANNER;
            }

            // Listeners are registered before enable() so that status and data events from the
            // newly enabled device reach onStatus and onData.
            this.scanner.addDataListener(this);
            this.scanner.addStatusListener(this);

            try {
                this.scanner.enable();
            } catch (Exception ex) {
                this.lastError = "Error enabling scanner!\r\n" + CUtil.describeException(ex);
                return eERROR_SCANNER;
            }
        }

        return applyDecoderConfig();
    }

    /**
     * Applies the fixed decoder settings on top of whatever the device reports. It reads the
     * config, changes four fields and writes it back, leaving every other setting as the device
     * had it. A read is restarted only in continuous mode.
     */
    private int applyDecoderConfig() {
        if (this.scanner == null) {
            this.lastError = "Not connected to scanner!";
            return eERROR_NODEVICE;
        }

        try {
            // Cancel scanner, set params and re-enable scanner.
            this.scanner.cancelRead();

            ScannerConfig s = this.scanner.getConfig();

            // Clear the i2of5 length settings.
            s.decoderParams.i2of5.length1 = 0;
            s.decoderParams.i2of5.length2 = 0;

            // Report the UPC-E check digit.
            s.decoderParams.upce0.reportCheckDigit = true;
            s.decoderParams.upce1.reportCheckDigit = true;

            this.scanner.setConfig(s);
            if (continuousRead) {
                this.scanner.triggerType = Scanner.TriggerType.HARD;
                this.scanner.read();
            }
        } catch (Exception ex) {
            this.lastError = "Error enabling symbologies!\r\n" + CUtil.describeException(ex);
            return eERROR_DECODERPARAMS;
        }

        return 0;
    }

    /**
     * Undoes connectScanner in reverse order: the read is cancelled, both listeners are removed,
     * then the device is disabled. The scanner reference is dropped whether or not a step throws,
     * so connectScanner will get a fresh device on the next call.
     */
    private int detachScanner() {
        if (scanner != null) {
            // Start by resetting scanner.
            try {
                scanner.cancelRead();
                scanner.removeDataListener(this);
                scanner.removeStatusListener(this);
                scanner.disable();
            } catch (Exception ex) {
                this.lastError = CUtil.describeException(ex);
                // If any step throws, scanner still drops its reference and -911 is returned.
                // disposeScanner ignores this result.
                scanner = null;
                return -911;
            }
            scanner = null;
        }
        return 0;
    }

    /**
     * Stops reading and disables the device but keeps it attached and keeps continuousRead, so
     * enableScanner can resume the same mode. It returns -1 if cancelRead fails, in which case
     * disable is not tried. It returns -2 if only disable fails, and 0 when no scanner is
     * attached.
     */
    public int disableScanner() {
        int ret = 0;

        if (this.scanner != null) {
            try {
                this.scanner.cancelRead();
            } catch (Exception ex) {
                return -1;
            }

            try {
                this.scanner.disable();
            } catch (Exception ex) {
                ret = -2;
            }
        }

        return ret;
    }

    /**
     * Counterpart of disableScanner. It returns -1 if enable fails, -2 if the continuous read
     * cannot be rearmed, and 0 otherwise, including when no scanner is attached.
     */
    public int enableScanner() {
        int ret = 0;
        if (this.scanner != null) {
            try {
                this.scanner.enable();
            } catch (Exception ex) {
                return -1;
            }

            try {
                // Re-do read if it is set to continuous.
                if (continuousRead) {
                    this.scanner.triggerType = Scanner.TriggerType.HARD;
                    this.scanner.read();
                }
            } catch (Exception ex) {
                ret = -2;
            }
        }

        return ret;
    }

    /**
     * Switches between continuous HARD-trigger reading and no reading. The flag is stored before
     * the device call so that onStatus starts honouring it immediately.
     */
    public int setContinuousRead(boolean continuous) {
        if (this.scanner == null) {
            this.lastError = "Not connected to scanner!";
            return eERROR_NODEVICE;
        }

        try {
            continuousRead = continuous;
            if (continuous) {
                this.scanner.triggerType = Scanner.TriggerType.HARD;
                this.scanner.read();
            } else
                this.scanner.cancelRead();
        } catch (Exception ex) {
            this.lastError = "Error enabling scanner!\r\n" + CUtil.describeException(ex);
            return eERROR_SCANNER;
        }

        return 0;
    }

    /**
     * Keeps continuous reading alive. When the device reports IDLE and continuousRead is set, it
     * waits 100 ms and issues a new read. Every other state is ignored.
     */
    public void onStatus(StatusData statusData) {
        StatusData.ScannerStates state = statusData.getState();
        switch (state) {
            case IDLE:
                if (continuousRead) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }

                    try {
                        // continuousRead is checked again because setContinuousRead or softScan
                        // may have cleared it during the 100 ms pause. Failures are dropped, and
                        // the next IDLE event tries again.
                        if (continuousRead) scanner.read();
                    } catch (Exception ex) {
                    }
                }

                break;
            case WAITING:
            case SCANNING:
            case DISABLED:
            case ERROR:
                break;
        }
    }

    /**
     * Runs on the scanner's data callback. Each item's label type is translated with
     * labelTypeToCode, so receivers get the program's numeric codes and not EMDK enum values.
     */
    public void onData(ScanDataCollection scanDataCollection) {
        String dataStr = "";

        // Failed or null collections are ignored. Outside a softScan wait, every item goes to
        // currentForm with its label code as a string.
        if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS)) {
            ArrayList<ScanDataCollection.ScanData> scanData = scanDataCollection.getScanData();
            for (ScanDataCollection.ScanData data : scanData) {
                dataStr = data.getData();

                // In the softScan handoff only the first item of the collection is stored. The
                // return also drops any later items, so none of them reach currentForm.
                if (waitingForScan) {
                    this.lastScanData = dataStr;
                    this.lastLabelCode = labelTypeToCode(data.getLabelType());

                    // The flag is set before the notify. If softScan has not yet reached its wait,
                    // it finds the flag already true and skips waiting, so the notify is not lost.
                    scanReceived.set(true);
                    synchronized (scanLock) {
                        scanLock.notify();
                        return;
                    }
                } else {
                    // The label code is passed as a string. For example, a CODE128 item becomes
                    // "23", the same number enableSymbologies uses for Code 128.
                    CDadosCarregados.currentForm.confirmAndSetTargets(this.scanTag, dataStr, this.scanSource, CUtil.IntToString(labelTypeToCode(data.getLabelType())));
                }
            }
        }
    }


    /**
     * Writes decoded data into the indicated variables. Waits up to the timeout for a scan
     * and returns a SOFTSCAN error at timeout.
     *
     * @param timeout   Time to wait.
     * @param trigger   True for a single soft-triggered scan, false for a hardware-triggered scan.
     * @param scanData  Where to store the scanned data found.
     * @param labelCode Where to store the label code.
     * @return 0 on success, otherwise an error code.
     */
    int softScan(int timeout, boolean trigger, StringHolder scanData, IntHolder labelCode) {
        // A scanner must be attached. Without one, nothing is read and eERROR_NODEVICE is
        // returned.
        if (this.scanner == null) {
            this.lastError = "Not connected to scanner!";
            return eERROR_NODEVICE;
        }

        // The caller's read mode is saved so that every exit path (start failure, timeout or
        // success) can restore it.
        boolean oldContinuousRead = this.continuousRead;
        try {
            // Cancels any continuous read already armed, so the read issued below starts with the
            // trigger type chosen here.
            this.scanner.cancelRead();
        } catch (Exception ex) {
        }

        // Wait for scan, which will be specific softscan.
        this.scanLock = new Object();
        this.scanReceived = new AtomicBoolean(false);
        // Raised after scanLock and scanReceived exist and before read() is issued, so the first
        // result from this read is routed to softScan and not to currentForm.
        this.waitingForScan = true;
        try {
            // With trigger, the read fires once by software. Without it, the read waits for the
            // hardware trigger, and continuousRead is turned on so onStatus rearms the read if the
            // device goes IDLE before a barcode is read.
            if (trigger)
                this.scanner.triggerType = Scanner.TriggerType.SOFT_ONCE;
            else {
                this.scanner.triggerType = Scanner.TriggerType.HARD;
                this.continuousRead = true;
            }
            this.scanner.read();
        } catch (Exception ex) {
            this.lastError = "Error starting softscan!\r\n" + CUtil.describeException(ex);

            this.waitingForScan = false;
            // Restore scanner.
            try {
                this.continuousRead = oldContinuousRead;
                if (oldContinuousRead) {
                    this.scanner.triggerType = Scanner.TriggerType.HARD;
                    this.scanner.read();
                }
            } catch (Exception e) {
            }
            return eERROR_SOFTSCAN;
        }

        // onData takes the same lock to notify, so the flag check and the wait cannot be split by
        // a notify.
        synchronized (scanLock) {
            try {
                // The timeout is in milliseconds as Object.wait defines it. For example, 5000
                // gives up after about five seconds. A timeout of 0 waits with no limit until
                // onData notifies. An interruption is swallowed and treated like any other
                // wake-up.
                if (!scanReceived.get()) scanLock.wait(timeout);
            } catch (Exception ex) {
            }

            // The flag, not the wake-up, decides the outcome, so a spurious wake-up or an
            // interruption without a scan is reported as a timeout.
            if (scanReceived.get() == false) {
                // Wait timed out.
                this.continuousRead = oldContinuousRead;
                try {
                    this.scanner.cancelRead();
                } catch (Exception ex) {
                }

                if (oldContinuousRead) {
                    try {
                        this.scanner.triggerType = Scanner.TriggerType.HARD;
                        this.scanner.read();
                    } catch (Exception ex) {
                    }
                }

                // The mode is restored before waitingForScan is cleared, so a late scan in between
                // is still taken as a softScan result and not passed to currentForm.
                this.waitingForScan = false;

                this.lastError = "Timeout waiting for scan!";
                return eERROR_SOFTSCAN;
            }
        } // End synchronized.


        // Copied outside the lock. onData wrote both fields before setting scanReceived, so they
        // hold this scan's values.
        scanData.value = this.lastScanData;
        labelCode.value = this.lastLabelCode;


        // Same restoration as on timeout. The read started for softScan is cancelled, and a HARD
        // read is rearmed only if the caller was in continuous mode.
        this.continuousRead = oldContinuousRead;
        try {
            this.scanner.cancelRead();
        } catch (Exception ex) {
        }

        if (oldContinuousRead) {
            try {
                this.scanner.triggerType = Scanner.TriggerType.HARD;
                this.scanner.read();
            } catch (Exception ex) {
            }
        }

        // Lowered only after the mode is restored. From here on, scans go to currentForm again.
        this.waitingForScan = false;
        return 0;
    }


    /**
     * Translates an EMDK label type into the program's numeric code, using the same numbers as the
     * enableSymbologies table where a type appears there. For example, UPCA gives 3, UPCE1 gives
     * 108 and EAN128 gives 34. Both coupon types give 102. COMPOSITE_C and ISBT128 keep the
     * starting value 59, and any type not listed falls to the default and gives 0.
     */
    private int labelTypeToCode(ScanDataCollection.LabelType labelType) {
        int c = 59;
        switch (labelType) {
            case UPCA:
                c = 3;
                break;
            case UPCE0:
                c = 4;
                break;
            case UPCE1:
                c = 108;
                break;
            case EAN13:
                c = 1;
                break;
            case EAN8:
                c = 2;
                break;
            case CODE39:
                c = 13;
                break;
            case TRIOPTIC39:
                c = 71;
                break;
            case CODABAR:
                c = 19;
                break;
            case D2OF5:
                c = 16;
                break;
            case MATRIX_2OF5:
                c = 17;
                break;
            case IATA2OF5:
                c = 101;
                break;
            case I2OF5:
                c = 15;
                break;
            case CODE11:
                c = 26;
                break;
            case CODE93:
                c = 25;
                break;
            case CODE128:
                c = 23;
                break;
            case MSI:
                c = 21;
                break;
            case GS1_DATABAR:
                c = 37;
                break;
            case GS1_DATABAR_LIM:
                c = 38;
                break;
            case GS1_DATABAR_EXP:
                c = 39;
                break;
            case CHINESE_2OF5:
                c = 68;
                break;
            case COMPOSITE_AB:
                c = 46;
                break;
            case COMPOSITE_C:
                // Keeps the generic code.
                break;
            case US4STATE:
                c = -3;
                break;
            case US4STATE_FICS:
                c = -4;
                break;
            case USPOSTNET:
                c = 61;
                break;
            case USPLANET:
                c = 62;
                break;
            case AUSPOSTAL:
                c = 65;
                break;
            case UKPOSTAL:
                c = 106;
                break;
            case JAPPOSTAL:
                c = 66;
                break;
            case DUTCHPOSTAL:
                c = 67;
                break;
            case CANPOSTAL:
                c = 64;
                break;
            case DATAMATRIX:
                c = 40;
                break;
            case MAXICODE:
                c = 42;
                break;
            case PDF417:
                c = 33;
                break;
            case MICROPDF:
                c = 36;
                break;
            case QRCODE:
                c = 41;
                break;
            case MICROQR:
                c = 107;
                break;
            case AZTEC:
                c = 74;
                break;
            case WEBCODE:
                c = -5;
                break;
            case BOOKLAND:
                c = 60;
                break;
            case CODE32:
                c = 103;
                break;
            case ISBT128:
                // Keeps the generic code.
                break;
            case KOREAN_3OF5:
                c = 69;
                break;
            case TLC39:
                c = 70;
                break;
            case OCR:
                c = -1;
                break;
            case SIGNATURE:
                c = -2;
                break;
            case DATABAR_COUPON:
                c = 102;
                break;
            case COUPON:
                c = 102;
                break;
            case EAN128:
                c = 34;
                break;
            default:
                c = 0;
        }
        return c;
    }


    /**
     * <pre>
     *
     * Enables the indicated symbologies.
     * The ones just listed will be enabled. All others are disabled.
     *
     * 01		EAN13
     * 02		EAN8
     * 03		UPCA
     * 04		UPCE0
     * 05		EAN13+E2
     * 06		EAN8+E2
     * 07		UPCA+E2
     * 08		UPCE0+E2
     * 09		EAN13+E5
     * 10		EAN8+E5
     * 11		UPCA+E5
     * 12		UPCE0+E5
     * 13 		Code 39 all ASCII
     * 15		i2of5
     * 16		d2of5
     * 17		matrix 2of5
     * 19		codabar
     * 21		MSI
     * 23		Code 128
     * 25		Code 93
     * 26       Code 11
     * 29		Code 39
     * 33		PDF417
     * 35		ISBT128
     * 34		EAN128
     * 36		MicroPDF
     * 37		GS1-Databar (RSS)
     * 38		GS1_DATABAR_LIM
     * 39		GS1_DATABAR_EXP
     * 40		DataMatrix
     * 41		QRCodes
     * 42		MaxiCode
     * 60		EAN13+Bookland
     * 61		US PostNet
     * 62		US Planet
     * 64		CP Canada/post
     * 65		CP Aus/post
     * 66		CP Japo/post
     * 67		CP Dutch/post
     * 68		Chinese2of5
     * 69		Korean3of5
     * 70		TLC39
     * 71		TriOptic39
     * 74		Aztec
     * 102		Coupon Code
     * 107		Micro QR
     * 108		UPCE1
     * 109		UPCE1+E2
     * 110		UPCE1+E5
     *
     * </pre>
     *
     * @param symbologies  Codes of the symbologies to enable.
     * @param nSymbologies Number of codes to read from symbologies.
     * @return 0 on success, otherwise an error code.
     */
    int enableSymbologies(int[] symbologies, int nSymbologies) {
        if (this.scanner == null) {
            this.lastError = "Not connected to scanner!";
            return eERROR_NODEVICE;
        }

        try {
            // Cancel scanner, set params and re-enable scanner.
            this.scanner.cancelRead();

            ScannerConfig s = this.scanner.getConfig();

            // Every decoder this method manages is switched off first, so the result depends only
            // on the codes passed in. Passing nSymbologies 0 leaves all of them disabled.
            s.decoderParams.ean13.enabled = false;
            s.decoderParams.ean8.enabled = false;
            s.decoderParams.upca.enabled = false;
            s.decoderParams.upce0.enabled = false;

            s.decoderParams.upcEanParams.supplemental2 = false;
            s.decoderParams.upcEanParams.supplemental5 = false;

            s.decoderParams.code39.enabled = false;
            s.decoderParams.code39.fullAscii = false;
            s.decoderParams.i2of5.enabled = false;
            s.decoderParams.d2of5.enabled = false;
            s.decoderParams.matrix2of5.enabled = false;
            s.decoderParams.codaBar.enabled = false;
            s.decoderParams.msi.enabled = false;
            s.decoderParams.code128.enabled = false;
            s.decoderParams.code93.enabled = false;
            s.decoderParams.code11.enabled = false;
            s.decoderParams.pdf417.enabled = false;
            s.decoderParams.code128.enableEan128 = false;
            s.decoderParams.code128.enableIsbt128 = false;
            s.decoderParams.microPDF.enabled = false;
            s.decoderParams.gs1Databar.enabled = false;
            s.decoderParams.gs1DatabarLim.enabled = false;
            s.decoderParams.gs1DatabarExp.enabled = false;
            s.decoderParams.dataMatrix.enabled = false;
            s.decoderParams.qrCode.enabled = false;
            s.decoderParams.maxiCode.enabled = false;
            s.decoderParams.upcEanParams.booklandCode = false;
            s.decoderParams.usPostNet.enabled = false;
            s.decoderParams.usPlanet.enabled = false;

            s.decoderParams.canadianPostal.enabled = false;
            s.decoderParams.australianPostal.enabled = false;
            s.decoderParams.japanesePostal.enabled = false;
            s.decoderParams.dutchPostal.enabled = false;

            s.decoderParams.chinese2of5.enabled = false;
            s.decoderParams.korean3of5.enabled = false;

            s.decoderParams.tlc39.enabled = false;
            s.decoderParams.triOptic39.enabled = false;
            s.decoderParams.aztec.enabled = false;

            s.decoderParams.upcEanParams.couponCode = false;

            s.decoderParams.microQR.enabled = false;
            s.decoderParams.upce1.enabled = false;

            // Only the first nSymbologies entries are read. Codes the switch does not list are
            // ignored, and repeated codes have no further effect. If nSymbologies exceeds the
            // array length, the index exception is caught below and eERROR_DECODERPARAMS is
            // returned.
            for (int ix1 = 0; ix1 < nSymbologies; ix1++)
                switch (symbologies[ix1]) {
                    case 1:
                        s.decoderParams.ean13.enabled = true;
                        break;
                    case 2:
                        s.decoderParams.ean8.enabled = true;
                        break;
                    case 3:
                        s.decoderParams.upca.enabled = true;
                        break;
                    case 4:
                        s.decoderParams.upce0.enabled = true;
                        break;
                    // The supplemental flags live in upcEanParams and are shared by all UPC/EAN
                    // types. Passing {5, 11}, for example, enables EAN-13 and UPC-A with both
                    // supplemental2 and supplemental5 on, and getEnabledSymbologies then reports
                    // 1, 5, 9, 3, 7, 11.
                    case 5:
                        s.decoderParams.ean13.enabled = true;
                        s.decoderParams.upcEanParams.supplemental2 = true;
                        break;
                    case 6:
                        s.decoderParams.ean8.enabled = true;
                        s.decoderParams.upcEanParams.supplemental2 = true;
                        break;
                    case 7:
                        s.decoderParams.upca.enabled = true;
                        s.decoderParams.upcEanParams.supplemental2 = true;
                        break;
                    case 8:
                        s.decoderParams.upce0.enabled = true;
                        s.decoderParams.upcEanParams.supplemental2 = true;
                        break;
                    case 9:
                        s.decoderParams.ean13.enabled = true;
                        s.decoderParams.upcEanParams.supplemental5 = true;
                        break;
                    case 10:
                        s.decoderParams.ean8.enabled = true;
                        s.decoderParams.upcEanParams.supplemental5 = true;
                        break;
                    case 11:
                        s.decoderParams.upca.enabled = true;
                        s.decoderParams.upcEanParams.supplemental5 = true;
                        break;
                    case 12:
                        s.decoderParams.upce0.enabled = true;
                        s.decoderParams.upcEanParams.supplemental5 = true;
                        break;

                    case 13:
                        s.decoderParams.code39.enabled = true;
                        s.decoderParams.code39.fullAscii = true;
                        break;

                    case 15:
                        s.decoderParams.i2of5.enabled = true;
                        break;

                    case 16:
                        s.decoderParams.d2of5.enabled = true;
                        break;

                    case 17:
                        s.decoderParams.matrix2of5.enabled = true;
                        break;
                    case 19:
                        s.decoderParams.codaBar.enabled = true;
                        break;
                    case 21:
                        s.decoderParams.msi.enabled = true;
                        break;

                    case 23:
                        s.decoderParams.code128.enabled = true;
                        break;

                    case 25:
                        s.decoderParams.code93.enabled = true;
                        break;

                    case 26:
                        s.decoderParams.code11.enabled = true;
                        break;

                    // Code 29 enables Code 39 with fullAscii left off, unless code 13 is also
                    // listed.
                    case 29:
                        s.decoderParams.code39.enabled = true;
                        break;

                    case 33:
                        s.decoderParams.pdf417.enabled = true;
                        break;

                    // EAN-128 and ISBT-128 are sub-flags of the Code 128 decoder. Codes 34 and 35
                    // set only those flags and leave code128.enabled as the loop left it.
                    case 34:
                        s.decoderParams.code128.enableEan128 = true;
                        break;

                    case 35:
                        s.decoderParams.code128.enableIsbt128 = true;
                        break;

                    case 36:
                        s.decoderParams.microPDF.enabled = true;
                        break;
                    case 37:
                        s.decoderParams.gs1Databar.enabled = true;
                        break;

                    case 38:
                        s.decoderParams.gs1DatabarLim.enabled = true;
                        break;
                    case 39:
                        s.decoderParams.gs1DatabarExp.enabled = true;
                        break;
                    case 40:
                        s.decoderParams.dataMatrix.enabled = true;
                        break;
                    case 41:
                        s.decoderParams.qrCode.enabled = true;
                        break;
                    case 42:
                        s.decoderParams.maxiCode.enabled = true;
                        break;
                    // Bookland rides on the EAN-13 decoder, so code 60 turns EAN-13 on as well.
                    case 60:
                        s.decoderParams.ean13.enabled = true;
                        s.decoderParams.upcEanParams.booklandCode = true;
                        break;
                    case 61:
                        s.decoderParams.usPostNet.enabled = true;
                        break;
                    case 62:
                        s.decoderParams.usPlanet.enabled = true;
                        break;
                    case 64:
                        s.decoderParams.canadianPostal.enabled = true;
                        break;
                    case 65:
                        s.decoderParams.australianPostal.enabled = true;
                        break;
                    case 66:
                        s.decoderParams.japanesePostal.enabled = true;
                        break;
                    case 67:
                        s.decoderParams.dutchPostal.enabled = true;
                        break;
                    case 68:
                        s.decoderParams.chinese2of5.enabled = true;
                        break;
                    case 69:
                        s.decoderParams.korean3of5.enabled = true;
                        break;
                    case 70:
                        s.decoderParams.tlc39.enabled = true;
                        break;
                    case 71:
                        s.decoderParams.triOptic39.enabled = true;
                        break;
                    case 74:
                        s.decoderParams.aztec.enabled = true;
                        break;

                    // Coupon support is a single upcEanParams flag and is not tied to any one
                    // UPC/EAN decoder.
                    case 102:
                        s.decoderParams.upcEanParams.couponCode = true;
                        break;

                    case 107:
                        s.decoderParams.microQR.enabled = true;
                        break;

                    case 108:
                        s.decoderParams.upce1.enabled = true;
                        break;

                    case 109:
                        s.decoderParams.upce1.enabled = true;
                        s.decoderParams.upcEanParams.supplemental2 = true;
                        break;

                    case 110:
                        s.decoderParams.upce1.enabled = true;
                        s.decoderParams.upcEanParams.supplemental5 = true;
                        break;
                }

            // The new config is written while no read is pending. A read is rearmed afterwards
            // only in continuous mode, the same as applyDecoderConfig.
            this.scanner.setConfig(s);
            if (continuousRead) {
                this.scanner.triggerType = Scanner.TriggerType.HARD;
                this.scanner.read();
            }
        } catch (Exception ex) {
            this.lastError = "Error enabling symbologies!\r\n" + CUtil.describeException(ex);
            return eERROR_DECODERPARAMS;
        }

        return 0;
    }

    /**
     * <pre>
     * Returns actual enabled symbologies.
     *
     * 01			EAN13
     * 02			EAN8
     * 03			UPCA
     * 04			UPCE0
     * 05			EAN13+E2
     * 06			EAN8+E2
     * 07			UPCA+E2
     * 08			UPCE0+E2
     * 09			EAN13+E5
     * 10			EAN8+E5
     * 11			UPCA+E5
     * 12			UPCE0+E5
     * 13 			Code 39 all ASCII
     * 15			i2of5
     * 16			d2of5
     * 17			matrix 2of5
     * 19			codabar
     * 21			MSI
     * 23			Code 128
     * 25			Code 93
     * 26           Code 11
     * 33			PDF417
     * 35			ISBT128
     * 34			EAN128
     * 36			MicroPDF
     * 37			GS1-Databar (RSS)
     * 38			GS1_DATABAR_LIM
     * 39			GS1_DATABAR_EXP
     * 40			DataMatrix
     * 41			QRCodes
     * 42			MaxiCode
     * 60			EAN13+Bookland
     * 61			us... PosNet
     * 62			us... Planet
     * 64			CP Canada/post
     * 65			CP Aus/post
     * 66			CP Japo/post
     * 67			CP Dutch/post
     * 68			Chinese2of5
     * 69			Korean3of5
     * 70			TLC39
     * 71			TriOptic39
     * 74			Aztec
     * 102			Coupon Code
     * 107			Micro QR
     * 108			UPCE1
     * 109			UPCE1+E2
     * 110			UPCE1+E5
     *
     *
     * </pre>
     *
     * @param symbologies  Receives the codes of the enabled symbologies.
     * @param nSymbologies Receives the number of codes stored.
     * @return 0 on success, otherwise an error code.
     */
    int getEnabledSymbologies(IntArrayHolder symbologies, IntHolder nSymbologies) {
        if (this.scanner == null) {
            this.lastError = "Not connected to scanner!";
            return eERROR_NODEVICE;
        }

        try {
            // Codes are appended in the fixed order of the checks below, not in the order
            // enableSymbologies received them. The 128-slot buffer is more than the number of
            // checks, so count cannot run past it.
            int[] s = new int[128];
            int count = 0;
            ScannerConfig config = this.scanner.getConfig();

            // Because the supplemental flags are shared, each enabled UPC/EAN type repeats them.
            // For example, EAN-13 and UPC-A enabled with supplemental2 on yields 1, 5, 3, 7.
            if (config.decoderParams.ean13.enabled) {
                s[count] = 1;
                count++;
                if (config.decoderParams.upcEanParams.supplemental2) {
                    s[count] = 5;
                    count++;
                }
                if (config.decoderParams.upcEanParams.supplemental5) {
                    s[count] = 9;
                    count++;
                }
            }
            if (config.decoderParams.ean8.enabled) {
                s[count] = 2;
                count++;
                if (config.decoderParams.upcEanParams.supplemental2) {
                    s[count] = 6;
                    count++;
                }
                if (config.decoderParams.upcEanParams.supplemental5) {
                    s[count] = 10;
                    count++;
                }
            }
            if (config.decoderParams.upca.enabled) {
                s[count] = 3;
                count++;
                if (config.decoderParams.upcEanParams.supplemental2) {
                    s[count] = 7;
                    count++;
                }
                if (config.decoderParams.upcEanParams.supplemental5) {
                    s[count] = 11;
                    count++;
                }
            }
            if (config.decoderParams.upce0.enabled) {
                s[count] = 4;
                count++;
                if (config.decoderParams.upcEanParams.supplemental2) {
                    s[count] = 8;
                    count++;
                }
                if (config.decoderParams.upcEanParams.supplemental5) {
                    s[count] = 12;
                    count++;
                }
            }
            // Code 39 is reported as 13 whatever fullAscii holds, so a configuration made with
            // code 29 reads back as 13.
            if (config.decoderParams.code39.enabled) {
                s[count] = 13;
                count++;
            }
            if (config.decoderParams.i2of5.enabled) {
                s[count] = 15;
                count++;
            }
            if (config.decoderParams.d2of5.enabled) {
                s[count] = 16;
                count++;
            }
            if (config.decoderParams.matrix2of5.enabled) {
                s[count] = 17;
                count++;
            }
            if (config.decoderParams.codaBar.enabled) {
                s[count] = 19;
                count++;
            }
            if (config.decoderParams.msi.enabled) {
                s[count] = 21;
                count++;
            }
            if (config.decoderParams.code128.enabled) {
                s[count] = 23;
                count++;
            }
            if (config.decoderParams.code93.enabled) {
                s[count] = 25;
                count++;
            }
            if (config.decoderParams.code11.enabled) {
                s[count] = 26;
                count++;
            }
            if (config.decoderParams.pdf417.enabled) {
                s[count] = 33;
                count++;
            }
            if (config.decoderParams.code128.enableEan128) {
                s[count] = 34;
                count++;
            }
            if (config.decoderParams.code128.enableIsbt128) {
                s[count] = 35;
                count++;
            }
            if (config.decoderParams.microPDF.enabled) {
                s[count] = 36;
                count++;
            }
            if (config.decoderParams.gs1Databar.enabled) {
                s[count] = 37;
                count++;
            }
            if (config.decoderParams.gs1DatabarLim.enabled) {
                s[count] = 38;
                count++;
            }
            if (config.decoderParams.gs1DatabarExp.enabled) {
                s[count] = 39;
                count++;
            }
            if (config.decoderParams.dataMatrix.enabled) {
                s[count] = 40;
                count++;
            }
            if (config.decoderParams.qrCode.enabled) {
                s[count] = 41;
                count++;
            }
            if (config.decoderParams.maxiCode.enabled) {
                s[count] = 42;
                count++;
            }
            // Reported from the Bookland flag alone, independent of whether EAN-13 is enabled.
            if (config.decoderParams.upcEanParams.booklandCode) {
                s[count] = 60;
                count++;
            }
            if (config.decoderParams.usPostNet.enabled) {
                s[count] = 61;
                count++;
            }
            if (config.decoderParams.usPlanet.enabled) {
                s[count] = 62;
                count++;
            }
            if (config.decoderParams.canadianPostal.enabled) {
                s[count] = 64;
                count++;
            }
            if (config.decoderParams.australianPostal.enabled) {
                s[count] = 65;
                count++;
            }
            if (config.decoderParams.japanesePostal.enabled) {
                s[count] = 66;
                count++;
            }
            if (config.decoderParams.dutchPostal.enabled) {
                s[count] = 67;
                count++;
            }
            if (config.decoderParams.chinese2of5.enabled) {
                s[count] = 68;
                count++;
            }
            if (config.decoderParams.korean3of5.enabled) {
                s[count] = 69;
                count++;
            }
            if (config.decoderParams.tlc39.enabled) {
                s[count] = 70;
                count++;
            }
            if (config.decoderParams.triOptic39.enabled) {
                s[count] = 71;
                count++;
            }
            if (config.decoderParams.aztec.enabled) {
                s[count] = 74;
                count++;
            }
            if (config.decoderParams.upcEanParams.couponCode) {
                s[count] = 102;
                count++;
            }
            if (config.decoderParams.microQR.enabled) {
                s[count] = 107;
                count++;
            }
            if (config.decoderParams.upce1.enabled) {
                s[count] = 108;
                count++;
                if (config.decoderParams.upcEanParams.supplemental2) {
                    s[count] = 109;
                    count++;
                }
                if (config.decoderParams.upcEanParams.supplemental5) {
                    s[count] = 110;
                    count++;
                }
            }

            // The whole 128-slot array is handed back. Only the first nSymbologies.value entries
            // are set, and the rest stay 0.
            symbologies.values = s;
            nSymbologies.value = count;
        } catch (Exception ex) {
            this.lastError = "Error enabling symbologies!\r\n" + CUtil.describeException(ex);
            return eERROR_DECODERPARAMS;
        }

        return 0;
    }


    /**
     * The manager-acquisition half of initScanner without disposing state or choosing a device. It
     * leaves barcodeManager set for collectScannerNames and returns 0 or eERROR_DEVICEOPEN.
     */
    private int initEmdk(Context context) {
        // Reset the ready flag; onOpened sets it once the EMDK is available.
        EmdkScanner.emdkReady = eREADY_FALSE;

        EMDKResults results = EMDKManager.getEMDKManager(context, this);
        if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
            this.lastError = "Error initializing EMDKManager!";
            return eERROR_DEVICEOPEN;
        }

        // Polls in 250 ms steps until onOpened raises the flag, in the same way as initScanner.
        while (EmdkScanner.emdkReady == eREADY_FALSE)
            CUtil.sleepMillis(250); // Wait until emdkManager is available.

        if (this.emdkManager == null) {
            this.lastError = "Error initializing EMDKManager!";
            return eERROR_DEVICEOPEN;
        }

        barcodeManager = (BarcodeManager) this.emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);

        return 0;
    }


    /**
     * Requires barcodeManager to be set, either by initEmdk or by an earlier initScanner on the
     * shared instance. It returns 0 on every path shown, and an empty device list gives two empty
     * strings and a count of 0.
     */
    private int collectScannerNames(StringHolder scannerNames, StringHolder scannerModels, IntHolder nScanners, String separatorChar, StringHolder error) {
        List<ScannerInfo> deviceList = barcodeManager.getSupportedDevicesInfo();

        scannerNames.value = "";
        scannerModels.value = "";
        nScanners.value = 0;
        if (deviceList.size() != 0) {
            for (ScannerInfo scnInfo : deviceList) {
                // The separator goes only between entries. For example, devices "A" and "B" with
                // ";" give "A;B" and nScanners 2.
                if (nScanners.value > 0) {
                    scannerNames.value += separatorChar;
                    scannerModels.value += separatorChar;
                }

                // Both output strings receive the same friendly name for each device.
                scannerNames.value += scnInfo.getFriendlyName();
                scannerModels.value += scnInfo.getFriendlyName();
                nScanners.value++;
            }
        }

        return 0;
    }


    /**
     * Lists devices without disturbing an existing connection. It reuses the shared
     * CDadosCarregados.emdkScanner when one exists; otherwise it builds a temporary instance whose
     * only setup is initEmdk. On a non-zero return, error holds the message from lastError.
     */
    public static int listScanners(Context context, StringHolder scannerNames, StringHolder scannerModels, IntHolder nScanners, String separatorChar, StringHolder error) {
        int ret = 0;
        int d = 0;

        // The shared instance is used as it stands, so its barcodeManager must already have been
        // set by initScanner.
        EmdkScanner scn = CDadosCarregados.emdkScanner;
        if (scn == null) {
            scn = new EmdkScanner();
            // If the temporary instance cannot open the EMDK manager, its error is returned and
            // nothing is listed.
            d = scn.initEmdk(context);
            if (d != 0) {
                error.value = scn.lastError;
                return d;
            }
        }

        ret = scn.collectScannerNames(scannerNames, scannerModels, nScanners, separatorChar, error);
        if (ret != 0) error.value = scn.lastError;

        // Only dispose the instance created here.
        if (CDadosCarregados.emdkScanner == null)
            scn.disposeScanner();


        return ret;
    }


}
