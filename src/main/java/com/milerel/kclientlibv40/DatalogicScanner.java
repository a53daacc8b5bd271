/*
 * Wraps a barcode decode library behind integer-status methods: connect builds the BarcodeManager,
 * registers this object as its read listener, writes the label format, and disables the scan keys.
 * disconnect stores the kept properties, re-enables the keys and releases the manager. While
 * connected, enableSymbologies, getEnabledSymbologies and the returned scan codes use the numeric
 * codes from toSymbologyCode and toBarcodeIdCode. readBarcode and onRead share scanLock,
 * scanReceived, lastResult and waitingForScan: a reader blocks on the lock until onRead hands it a
 * result. Any read that arrives while no reader waits is passed on to the current form instead.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.os.Handler;

import com.datalogic.decode.BarcodeID;
import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.DecodeResult;
import com.datalogic.decode.ReadListener;
import com.datalogic.decode.Symbology;
import com.datalogic.decode.configuration.ScannerProperties;
import com.datalogic.device.input.KeyboardManager;
import com.datalogic.device.input.VScanEntry;
import com.datalogic.softspot.SoftSpot;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class DatalogicScanner implements com.datalogic.decode.ReadListener {
//************************************************************************
// Declarations
//************************************************************************
BarcodeManager scannerManager=null;	// Will be null when off or error occurs turning on!
/**
 * UI handler used by connect and disconnect to run manager setup and release through
 * CUtil.runOnUiThread.
 */
Handler handler=null;
/**
 * Edit object kept from connect and stored back to the scanner in disconnect; null whenever the
 * manager is not set up.
 */
ScannerProperties properties=null;
KeyboardManager keyboardManager=null;
SoftSpot softSpot=null;
/**
 * True only while readBarcode is waiting for a label. It is volatile so that onRead sees the value
 * that readBarcode set.
 */
private volatile boolean waitingForScan=false;
/**
 * Replaced on each readBarcode call; onRead notifies whichever object is current.
 */
private Object scanLock=null;
private AtomicBoolean scanReceived=null;
/**
 * Written by onRead before scanReceived is set, so a reader that sees the flag true can read it.
 */
DecodeResult lastResult=null;
/**
 * errorMessage holds the text for the last negative status; dataName and dataTag go with each read
 * that arrives outside readBarcode.
 */
public String dataName="",dataTag="",errorMessage="";

//************************************************************************
//Connect
//************************************************************************
public int connect(final Context context,Handler handler) {
	this.handler=handler;

	// Releases any manager left from an earlier connect before a new one replaces the field.
	disconnect();

	// Error status set inside the UI-thread block: 0 on success, -908 if manager setup threw.
	final IntHolder status=new IntHolder(0);
	CUtil.runOnUiThread(true,this.handler,new Refreshable(){
		public void refresh() {
			try {
				scannerManager=new BarcodeManager();
				scannerManager.addReadListener(DatalogicScanner.this);
				// This edit is kept in the properties field; the separate edit below is the one
				// stored now.
				properties=ScannerProperties.edit(scannerManager);
				ScannerProperties properties2=ScannerProperties.edit(scannerManager);
				// Turns off the decode notification and clears the label prefix and suffix.
				// Non-printable characters are kept, so getText returns the label as decoded.
				properties2.displayNotification.enable.set(false);
				properties2.format.labelPrefix.set("");
				properties2.format.labelSuffix.set("");
				properties2.format.removeNonPrintableChars.set(false);
				properties2.store(scannerManager,false);

				keyboardManager=new KeyboardManager();
				// The scan keys stay disabled for as long as this connection lasts; disconnect
				// turns them back on.
				enableKeys(false);
			} catch(Exception e) {
				errorMessage="Error creating/initializing scanner manager!\r\n"
				 +CUtil.describeException(e);
				// Even after this failure, the SoftSpot setup below is still attempted. A partly
				// initialized scannerManager is released and left null.
				if(scannerManager!=null) {
					try {
						scannerManager.removeReadListener(DatalogicScanner.this);
						scannerManager.release();
					} catch(Exception e2) {
					}
					scannerManager=null;
				}
				properties=null;
				keyboardManager=null;
				status.value=-908;
			}

			try {
				softSpot=new SoftSpot(context);
				// A SoftSpot is kept only if it is already enabled; otherwise enableKeys leaves it
				// alone.
				if(!softSpot.isEnabled()) {
					softSpot=null;
				}
			} catch(Exception e) {
				softSpot=null;
			}
		}
	});
	// Clears any wait flag left from a reader on the previous connection.
	waitingForScan=false;

	return status.value;
}

//************************************************************************
//Disconnect
//************************************************************************
public int disconnect() {
	// Stays 0 when nothing is connected, so disconnecting twice is not an error.
	final IntHolder status=new IntHolder(0);

	if(scannerManager!=null) {
		CUtil.runOnUiThread(true,handler,new Refreshable(){
			public void refresh() {
				try {
					// Keys are re-enabled before release; enableKeys returns -912 without acting
					// once scannerManager is null.
					enableKeys(true);
					try {
						// Store changes to properties when done...
						properties.store(scannerManager,false);
					} catch(Exception e) {
					}
					// The fields are cleared only after release succeeds. On an exception they
					// keep their values and -911 is returned.
					properties=null;
					scannerManager.removeReadListener(DatalogicScanner.this);
					scannerManager.release();
					scannerManager=null;
					keyboardManager=null;
					softSpot=null;
				} catch(Exception e) {
					errorMessage="Error releasing scanner manager API!\r\n"
					 +CUtil.describeException(e);
					status.value=-911;
				}
			}
		});
	}

	return status.value;
}

//************************************************************************
//EnableKeys
//************************************************************************
// Enables or disables the physical scan buttons, and the SoftSpot if present.
public int enableKeys(boolean enable) {
	int status=0;

	if(scannerManager==null) {
		errorMessage="Not connected to scanner!";
		status=-912;
	} else {
		// Each VScanEntry is disabled when enable is false and re-enabled when it is true. A
		// present SoftSpot follows the same flag.
		keyboardManager.disableKey(new VScanEntry(288),!enable);
		keyboardManager.disableKey(new VScanEntry(315),!enable);
		keyboardManager.disableKey(new VScanEntry(310),!enable);
		keyboardManager.disableKey(new VScanEntry(314),!enable);
		keyboardManager.disableKey(new VScanEntry(311),enable?false:true);
		if(softSpot!=null) {
			softSpot.setEnabled(enable);
		}
	}

	return status;
}

//************************************************************************
//EnableSymbologies
//************************************************************************
int enableSymbologies(int symbologies[],int count) {
	int result=0;

	if(scannerManager==null) {
		errorMessage="Not connected to scanner!";
		result=-912;
	} else {
		Arrays.sort(symbologies);
		Symbology symbology[]=Symbology.values();
		for(Symbology symbology0:symbology) {
			int sc=toSymbologyCode(symbology0);
			// Unmapped symbologies give a code of zero or less and are left unchanged.
			if(sc>0) {
				scannerManager.enableSymbology(symbology0,(Arrays.binarySearch(symbologies,sc)>=0));
			}
		}
	}

	return result;
}

//************************************************************************
//GetEnabledSymbologies
//************************************************************************
int getEnabledSymbologies(IntArrayHolder symbologies,IntHolder count) {
	int result;

	if(scannerManager==null) {
		errorMessage="Not connected to scanner!";
		result=-912;
	} else {
		// Holds up to 128 codes; only the first count entries are meaningful.
		int symbologies2[]=new int[128];
		int count2=0;
		Symbology symbology[]=Symbology.values();
		for(Symbology symbology0:symbology) {
			int sc=toSymbologyCode(symbology0);
			if(sc>0) {
				if(scannerManager.isSymbologyEnabled(symbology0)) {
					symbologies2[count2]=sc;
					count2++;
				}
			}
		}
		symbologies.values=symbologies2;
		count.value=count2;
		result=0;
	}

	return result;
}

//************************************************************************
//ReadBarcode
//************************************************************************
int readBarcode(int timeout,boolean startScan,StringHolder barcode,IntHolder actualFlag) {
	int result=0;

	if(scannerManager==null) {
		errorMessage="Not connected to scanner!";
		result=-912;
	} else {
		if(startScan) {
			scannerManager.pressTrigger();
		}
		// A fresh lock and flag are created for each call, so a notify meant for an earlier call
		// cannot end this wait.
		scanLock=new Object();
		scanReceived=new AtomicBoolean(false);
		// waitingForScan is set while the lock is held, and onRead must take the same lock to
		// notify. A read that arrives now is therefore delivered only after wait has released the
		// lock.
		synchronized(scanLock) {
			waitingForScan=true;
			try {
				scanLock.wait(timeout);		// Times out if no label is read
			} catch(Exception e) {
			}
			// The flag, not the return from wait, tells a real read apart from a timeout or an
			// interrupt.
			if(!scanReceived.get()) {
				if(startScan) {
					scannerManager.releaseTrigger();
				}
				waitingForScan=false;
				errorMessage="Timeout waiting for scan!";
				return -903;
			}
		}
		// The text and symbology code come from the result that onRead stored.
		barcode.value=lastResult.getText();
		actualFlag.value=toBarcodeIdCode(lastResult.getBarcodeID());
		if(startScan) {
			scannerManager.releaseTrigger();
		}
		waitingForScan=false;
	}

	return result;
}

/**
 * Maps a symbology to its numeric code. Any symbology without a positive code, including the two
 * set explicitly here, gets minus its ordinal. Callers that test sc>0 therefore skip those
 * symbologies.
 */
int toSymbologyCode(Symbology symbology) {
	int sc;

	switch(symbology) {
		case CODE39: sc=13; break;
		case DISCRETE25: sc=16; break;
		case MATRIX25: sc=17; break;
		case INTERLEAVED25: sc=15; break;
		case CODABAR: sc=19; break;
		case CODE93: sc=25; break;
		case CODE128: sc=23; break;
		case UPCA: sc=3; break;
		case UPCE: sc=4; break;
		case EAN13: sc=1; break;
		case EAN8: sc=2; break;
		case MSI: sc=21; break;
		case GS1_14: sc=37; break;
		case GS1_LIMIT: sc=38; break;
		case GS1_EXP: sc=39; break;
		case PDF417: sc=33; break;
		case DATAMATRIX: sc=40; break;
		case MAXICODE: sc=42; break;
		case MICROPDF417: sc=36; break;
		case QRCODE: sc=41; break;
		case AZTEC: sc=74; break;
		case POSTAL_PLANET: sc=62; break;
		case POSTAL_POSTNET: sc=61; break;
		case POSTAL_4STATE: sc=-Symbology.POSTAL_4STATE.ordinal(); break;
		case POSTAL_ROYALMAIL: sc=106; break;
		case POSTAL_AUSTRALIAN: sc=65; break;
		case POSTAL_KIX: sc=-Symbology.POSTAL_KIX.ordinal(); break;
		case POSTAL_JAPAN: sc=66; break;
		case CODE32: sc=103; break;
		case TRIOPTIC: sc=71; break;
		case GS1_128: sc=34; break;
		case MICRO_QR: sc=107; break;
		case EAN_EXT_2_DIGIT: sc=5; break;
		case EAN_EXT_5_DIGIT: sc=9; break;
		default: sc=-symbology.ordinal(); break;
	}

	return sc;
}

/**
 * Maps a decoded barcode id to its numeric code. Base and add-on forms get separate codes: UPCA
 * gives 3, UPCA_ADDON2 gives 7 and UPCA_ADDON5 gives 11. CODE39_FULLASCII shares 13 with CODE39,
 * and NOT_DEFINED gives 0.
 */
int toBarcodeIdCode(BarcodeID bid) {
	int bc;

	switch(bid) {
		case NOT_DEFINED: bc=0; break;
		case CODE39: bc=13; break;
		case CODE39_FULLASCII: bc=13; break;
		case DISCRETE25: bc=16; break;
		case MATRIX25: bc=17; break;
		case INTERLEAVED25: bc=15; break;
		case CODABAR: bc=19; break;
		case CODE93: bc=25; break;
		case CODE128: bc=23; break;
		case UPCA: bc=3; break;
		case UPCA_ADDON2: bc=7; break;
		case UPCA_ADDON5: bc=11; break;
		case UPCE: bc=4; break;
		case UPCE_ADDON2: bc=8; break;
		case UPCE_ADDON5: bc=12; break;
		case EAN13: bc=1; break;
		case EAN13_ADDON2: bc=5; break;
		case EAN13_ADDON5: bc=9; break;
		case EAN8: bc=2; break;
		case EAN8_ADDON2: bc=6; break;
		case EAN8_ADDON5: bc=10; break;
		case MSI: bc=21; break;
		case GS1_14: bc=37; break;
		case GS1_LIMIT: bc=38; break;
		case GS1_EXP: bc=39; break;
		case PDF417: bc=33; break;
		case DATAMATRIX: bc=40; break;
		case MAXICODE: bc=42; break;
		case TRIOPTIC: bc=71; break;
		case CODE32: bc=103; break;
		case MICROPDF417: bc=36; break;
		case QRCODE: bc=41; break;
		case AZTEC: bc=74; break;
		case POSTAL_PLANET: bc=62; break;
		case POSTAL_POSTNET: bc=61; break;
		case POSTAL_4STATE: bc=-BarcodeID.POSTAL_4STATE.ordinal(); break;
		case POSTAL_ROYALMAIL: bc=106; break;
		case POSTAL_AUSTRALIAN: bc=65; break;
		case POSTAL_KIX: bc=-BarcodeID.POSTAL_KIX.ordinal(); break;
		case POSTAL_JAPAN: bc=66; break;
		case GS1_128: bc=34; break;
		case EAN13_ISBN: bc=60; break;
		case EAN13_ISSN: bc=73; break;
		case MICRO_QR: bc=107; break;
		default: bc=-bid.ordinal(); break;
	}

	return bc;
}

public void onRead(DecodeResult result) {
	// Outside readBarcode(), each read is passed to CDadosCarregados.currentForm together with
	// dataName and dataTag.
	if(waitingForScan) {
		// The result is stored and the flag set before notify, so the woken reader always finds
		// both.
		lastResult=result;
		scanReceived.set(true);
		synchronized(scanLock) {
			scanLock.notify();
		}
	} else {
		CDadosCarregados.currentForm.confirmAndSetTargets(
		 dataName,result.getText(),dataTag,CUtil.IntToString(toBarcodeIdCode(result.getBarcodeID())));
	}
}
}
