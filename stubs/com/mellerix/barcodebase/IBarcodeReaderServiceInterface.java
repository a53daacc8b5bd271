// Stands in for the device's barcode reader service interface (com.mellerix.barcodebase, an AIDL
// interface that the reader service serves): the members ReaderManagerAPI calls. Its Stub is the
// service end in this process: it keeps the settings it is given, per settings class, and hands
// back what was set; nothing scans.
package com.mellerix.barcodebase;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.mellerix.barcode.decoder.ClResult;
import com.mellerix.barcode.decoder.Decoders;
import com.mellerix.barcode.decoderparams.AustralianPostal;
import com.mellerix.barcode.decoderparams.Aztec;
import com.mellerix.barcode.decoderparams.Chinese2Of5;
import com.mellerix.barcode.decoderparams.Codabar;
import com.mellerix.barcode.decoderparams.Code11;
import com.mellerix.barcode.decoderparams.Code128;
import com.mellerix.barcode.decoderparams.Code39;
import com.mellerix.barcode.decoderparams.Code93;
import com.mellerix.barcode.decoderparams.Composite;
import com.mellerix.barcode.decoderparams.DataMatrix;
import com.mellerix.barcode.decoderparams.DutchPostal;
import com.mellerix.barcode.decoderparams.Ean13;
import com.mellerix.barcode.decoderparams.Ean8;
import com.mellerix.barcode.decoderparams.GS1128;
import com.mellerix.barcode.decoderparams.GS1DataBar14;
import com.mellerix.barcode.decoderparams.GS1DataBarExpanded;
import com.mellerix.barcode.decoderparams.GS1DataBarLimited;
import com.mellerix.barcode.decoderparams.ISBT128;
import com.mellerix.barcode.decoderparams.Industrial2Of5;
import com.mellerix.barcode.decoderparams.Interleaved2Of5;
import com.mellerix.barcode.decoderparams.JapanPostal;
import com.mellerix.barcode.decoderparams.Korean3Of5;
import com.mellerix.barcode.decoderparams.Matrix2Of5;
import com.mellerix.barcode.decoderparams.MaxiCode;
import com.mellerix.barcode.decoderparams.MicroPDF417;
import com.mellerix.barcode.decoderparams.MicroQR;
import com.mellerix.barcode.decoderparams.Msi;
import com.mellerix.barcode.decoderparams.NotificationParams;
import com.mellerix.barcode.decoderparams.PDF417;
import com.mellerix.barcode.decoderparams.QRCode;
import com.mellerix.barcode.decoderparams.ReaderOutputConfiguration;
import com.mellerix.barcode.decoderparams.TriopticCode39;
import com.mellerix.barcode.decoderparams.UKPostal;
import com.mellerix.barcode.decoderparams.UPUFICSPostal;
import com.mellerix.barcode.decoderparams.USPSPostal;
import com.mellerix.barcode.decoderparams.USPostal;
import com.mellerix.barcode.decoderparams.UccCoupon;
import com.mellerix.barcode.decoderparams.UpcA;
import com.mellerix.barcode.decoderparams.UpcE;
import com.mellerix.barcode.decoderparams.UpcE1;
import com.mellerix.barcode.decoderparams.UserPreference;

import java.util.HashMap;
import java.util.Map;

/**
 * Mirrors the AIDL interface for the barcode reader service, but unlike an aidl-generated Stub,
 * which is abstract and leaves each call to the service, this Stub is concrete and answers every
 * call itself in memory. A Write parcels the settings object into a map keyed by its class, and a
 * Read fills the caller's object back from that parcel. Each settings call returns OK. The Stub
 * does not override onTransact, so only callers in the same process that go through asInterface
 * reach these methods.
 */
public interface IBarcodeReaderServiceInterface extends IInterface {

	int ReadAustralianPostal(AustralianPostal params) throws RemoteException;
	int WriteAustralianPostal(AustralianPostal params) throws RemoteException;

	int ReadAztec(Aztec params) throws RemoteException;
	int WriteAztec(Aztec params) throws RemoteException;

	int ReadChinese2Of5(Chinese2Of5 params) throws RemoteException;
	int WriteChinese2Of5(Chinese2Of5 params) throws RemoteException;

	int ReadCodabar(Codabar params) throws RemoteException;
	int WriteCodabar(Codabar params) throws RemoteException;

	int ReadCode11(Code11 params) throws RemoteException;
	int WriteCode11(Code11 params) throws RemoteException;

	int ReadCode128(Code128 params) throws RemoteException;
	int WriteCode128(Code128 params) throws RemoteException;

	int ReadCode39(Code39 params) throws RemoteException;
	int WriteCode39(Code39 params) throws RemoteException;

	int ReadCode93(Code93 params) throws RemoteException;
	int WriteCode93(Code93 params) throws RemoteException;

	int ReadComposite(Composite params) throws RemoteException;
	int WriteComposite(Composite params) throws RemoteException;

	int ReadDataMatrix(DataMatrix params) throws RemoteException;
	int WriteDataMatrix(DataMatrix params) throws RemoteException;

	int ReadDutchPostal(DutchPostal params) throws RemoteException;
	int WriteDutchPostal(DutchPostal params) throws RemoteException;

	int ReadEan13(Ean13 params) throws RemoteException;
	int WriteEan13(Ean13 params) throws RemoteException;

	int ReadEan8(Ean8 params) throws RemoteException;
	int WriteEan8(Ean8 params) throws RemoteException;

	int ReadGS1128(GS1128 params) throws RemoteException;
	int WriteGS1128(GS1128 params) throws RemoteException;

	int ReadGS1DataBar14(GS1DataBar14 params) throws RemoteException;
	int WriteGS1DataBar14(GS1DataBar14 params) throws RemoteException;

	int ReadGS1DataBarExpanded(GS1DataBarExpanded params) throws RemoteException;
	int WriteGS1DataBarExpanded(GS1DataBarExpanded params) throws RemoteException;

	int ReadGS1DataBarLimited(GS1DataBarLimited params) throws RemoteException;
	int WriteGS1DataBarLimited(GS1DataBarLimited params) throws RemoteException;

	int ReadISBT128(ISBT128 params) throws RemoteException;
	int WriteISBT128(ISBT128 params) throws RemoteException;

	int ReadIndustrial2Of5(Industrial2Of5 params) throws RemoteException;
	int WriteIndustrial2Of5(Industrial2Of5 params) throws RemoteException;

	int ReadInterleaved2Of5(Interleaved2Of5 params) throws RemoteException;
	int WriteInterleaved2Of5(Interleaved2Of5 params) throws RemoteException;

	int ReadJapanPostal(JapanPostal params) throws RemoteException;
	int WriteJapanPostal(JapanPostal params) throws RemoteException;

	int ReadKorean3Of5(Korean3Of5 params) throws RemoteException;
	int WriteKorean3Of5(Korean3Of5 params) throws RemoteException;

	int ReadMatrix2Of5(Matrix2Of5 params) throws RemoteException;
	int WriteMatrix2Of5(Matrix2Of5 params) throws RemoteException;

	int ReadMaxiCode(MaxiCode params) throws RemoteException;
	int WriteMaxiCode(MaxiCode params) throws RemoteException;

	int ReadMicroPDF417(MicroPDF417 params) throws RemoteException;
	int WriteMicroPDF417(MicroPDF417 params) throws RemoteException;

	int ReadMicroQR(MicroQR params) throws RemoteException;
	int WriteMicroQR(MicroQR params) throws RemoteException;

	int ReadMsi(Msi params) throws RemoteException;
	int WriteMsi(Msi params) throws RemoteException;

	int ReadPDF417(PDF417 params) throws RemoteException;
	int WritePDF417(PDF417 params) throws RemoteException;

	int ReadQRCode(QRCode params) throws RemoteException;
	int WriteQRCode(QRCode params) throws RemoteException;

	int ReadTriopticCode39(TriopticCode39 params) throws RemoteException;
	int WriteTriopticCode39(TriopticCode39 params) throws RemoteException;

	int ReadUKPostal(UKPostal params) throws RemoteException;
	int WriteUKPostal(UKPostal params) throws RemoteException;

	int ReadUPUFICSPostal(UPUFICSPostal params) throws RemoteException;
	int WriteUPUFICSPostal(UPUFICSPostal params) throws RemoteException;

	int ReadUSPSPostal(USPSPostal params) throws RemoteException;
	int WriteUSPSPostal(USPSPostal params) throws RemoteException;

	int ReadUSPostal(USPostal params) throws RemoteException;
	int WriteUSPostal(USPostal params) throws RemoteException;

	int ReadUccCoupon(UccCoupon params) throws RemoteException;
	int WriteUccCoupon(UccCoupon params) throws RemoteException;

	int ReadUpcA(UpcA params) throws RemoteException;
	int WriteUpcA(UpcA params) throws RemoteException;

	int ReadUpcE(UpcE params) throws RemoteException;
	int WriteUpcE(UpcE params) throws RemoteException;

	int ReadUpcE1(UpcE1 params) throws RemoteException;
	int WriteUpcE1(UpcE1 params) throws RemoteException;

	int ReadDecodersSettings(Decoders params) throws RemoteException;
	int WriteDecodersSettings(Decoders params) throws RemoteException;

	int ReadUserPreferenceSettings(UserPreference params) throws RemoteException;
	int WriteUserPreferenceSettings(UserPreference params) throws RemoteException;

	int ReadNotificationSettings(NotificationParams params) throws RemoteException;
	int WriteNotificationSettings(NotificationParams params) throws RemoteException;

	int ReadOutputSettings(ReaderOutputConfiguration params) throws RemoteException;
	int WriteOutputSettings(ReaderOutputConfiguration params) throws RemoteException;

	int ResetToDefault() throws RemoteException;

	void SetReaderActive(boolean enable) throws RemoteException;

	boolean GetReaderActive() throws RemoteException;

	void SetSoftwareTriggerBool(boolean enable) throws RemoteException;

	int GetScannerType() throws RemoteException;

	String GetServiceVersion() throws RemoteException;

	/**
	 * The service end. A service's onBind returns an instance; the binding client turns the
	 * binder it is handed back into the interface with asInterface.
	 */
	public static class Stub extends Binder implements IBarcodeReaderServiceInterface {

		private static final String DESCRIPTOR = "com.mellerix.barcodebase.IBarcodeReaderServiceInterface";

		/** Status code the service returns for a call that went through (ClResult ordinal). */
		private static final int OK = ClResult.S_OK.ordinal();

		/** The last settings written, parcelled, by settings class. */
		private final Map<Class<?>, Parcel> settings = new HashMap<>();

		private boolean readerActive;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The interface of a binder from this process; null for a null binder or one of another
		 * process, which this stand-in cannot call.
		 */
		public static IBarcodeReaderServiceInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IBarcodeReaderServiceInterface) {
				return (IBarcodeReaderServiceInterface) iin;
			}
			// A generated asInterface would wrap a binder from another process in a Proxy that
			// calls across processes; this stub has no Proxy and returns null instead.
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * A second write for the same class replaces the first, and the old parcel is recycled.
		 * Nothing checks the values, so any settings are accepted and OK is returned.
		 */
		private int store(Parcelable params) {
			Parcel parcel = Parcel.obtain();
			params.writeToParcel(parcel, 0);
			Parcel old = settings.put(params.getClass(), parcel);
			if (old != null) {
				old.recycle();
			}
			return OK;
		}

		/** The settings last written for the class of params, ready to read; null if none. */
		private Parcel stored(Parcelable params) {
			Parcel parcel = settings.get(params.getClass());
			if (parcel != null) {
				// The stored parcel is kept, not consumed, so rewinding it here lets the same
				// settings be read back any number of times.
				parcel.setDataPosition(0);
			}
			return parcel;
		}

		@Override
		public int ReadAustralianPostal(AustralianPostal params) {
			// If nothing was written for this class, params is left as the caller filled it, and
			// OK is still returned. Each other Read method below works the same way.
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteAustralianPostal(AustralianPostal params) {
			return store(params);
		}

		@Override
		public int ReadAztec(Aztec params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteAztec(Aztec params) {
			return store(params);
		}

		@Override
		public int ReadChinese2Of5(Chinese2Of5 params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteChinese2Of5(Chinese2Of5 params) {
			return store(params);
		}

		@Override
		public int ReadCodabar(Codabar params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteCodabar(Codabar params) {
			return store(params);
		}

		@Override
		public int ReadCode11(Code11 params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteCode11(Code11 params) {
			return store(params);
		}

		@Override
		public int ReadCode128(Code128 params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteCode128(Code128 params) {
			return store(params);
		}

		@Override
		public int ReadCode39(Code39 params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteCode39(Code39 params) {
			return store(params);
		}

		@Override
		public int ReadCode93(Code93 params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteCode93(Code93 params) {
			return store(params);
		}

		@Override
		public int ReadComposite(Composite params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteComposite(Composite params) {
			return store(params);
		}

		@Override
		public int ReadDataMatrix(DataMatrix params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteDataMatrix(DataMatrix params) {
			return store(params);
		}

		@Override
		public int ReadDutchPostal(DutchPostal params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteDutchPostal(DutchPostal params) {
			return store(params);
		}

		@Override
		public int ReadEan13(Ean13 params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteEan13(Ean13 params) {
			return store(params);
		}

		@Override
		public int ReadEan8(Ean8 params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteEan8(Ean8 params) {
			return store(params);
		}

		@Override
		public int ReadGS1128(GS1128 params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteGS1128(GS1128 params) {
			return store(params);
		}

		@Override
		public int ReadGS1DataBar14(GS1DataBar14 params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteGS1DataBar14(GS1DataBar14 params) {
			return store(params);
		}

		@Override
		public int ReadGS1DataBarExpanded(GS1DataBarExpanded params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteGS1DataBarExpanded(GS1DataBarExpanded params) {
			return store(params);
		}

		@Override
		public int ReadGS1DataBarLimited(GS1DataBarLimited params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteGS1DataBarLimited(GS1DataBarLimited params) {
			return store(params);
		}

		@Override
		public int ReadISBT128(ISBT128 params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteISBT128(ISBT128 params) {
			return store(params);
		}

		@Override
		public int ReadIndustrial2Of5(Industrial2Of5 params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteIndustrial2Of5(Industrial2Of5 params) {
			return store(params);
		}

		@Override
		public int ReadInterleaved2Of5(Interleaved2Of5 params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteInterleaved2Of5(Interleaved2Of5 params) {
			return store(params);
		}

		@Override
		public int ReadJapanPostal(JapanPostal params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteJapanPostal(JapanPostal params) {
			return store(params);
		}

		@Override
		public int ReadKorean3Of5(Korean3Of5 params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteKorean3Of5(Korean3Of5 params) {
			return store(params);
		}

		@Override
		public int ReadMatrix2Of5(Matrix2Of5 params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteMatrix2Of5(Matrix2Of5 params) {
			return store(params);
		}

		@Override
		public int ReadMaxiCode(MaxiCode params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteMaxiCode(MaxiCode params) {
			return store(params);
		}

		@Override
		public int ReadMicroPDF417(MicroPDF417 params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteMicroPDF417(MicroPDF417 params) {
			return store(params);
		}

		@Override
		public int ReadMicroQR(MicroQR params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteMicroQR(MicroQR params) {
			return store(params);
		}

		@Override
		public int ReadMsi(Msi params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteMsi(Msi params) {
			return store(params);
		}

		@Override
		public int ReadPDF417(PDF417 params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WritePDF417(PDF417 params) {
			return store(params);
		}

		@Override
		public int ReadQRCode(QRCode params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteQRCode(QRCode params) {
			return store(params);
		}

		@Override
		public int ReadTriopticCode39(TriopticCode39 params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteTriopticCode39(TriopticCode39 params) {
			return store(params);
		}

		@Override
		public int ReadUKPostal(UKPostal params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteUKPostal(UKPostal params) {
			return store(params);
		}

		@Override
		public int ReadUPUFICSPostal(UPUFICSPostal params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteUPUFICSPostal(UPUFICSPostal params) {
			return store(params);
		}

		@Override
		public int ReadUSPSPostal(USPSPostal params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteUSPSPostal(USPSPostal params) {
			return store(params);
		}

		@Override
		public int ReadUSPostal(USPostal params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteUSPostal(USPostal params) {
			return store(params);
		}

		@Override
		public int ReadUccCoupon(UccCoupon params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteUccCoupon(UccCoupon params) {
			return store(params);
		}

		@Override
		public int ReadUpcA(UpcA params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteUpcA(UpcA params) {
			return store(params);
		}

		@Override
		public int ReadUpcE(UpcE params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteUpcE(UpcE params) {
			return store(params);
		}

		@Override
		public int ReadUpcE1(UpcE1 params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteUpcE1(UpcE1 params) {
			return store(params);
		}

		@Override
		public int ReadDecodersSettings(Decoders params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteDecodersSettings(Decoders params) {
			return store(params);
		}

		@Override
		public int ReadUserPreferenceSettings(UserPreference params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteUserPreferenceSettings(UserPreference params) {
			return store(params);
		}

		@Override
		public int ReadNotificationSettings(NotificationParams params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteNotificationSettings(NotificationParams params) {
			return store(params);
		}

		@Override
		public int ReadOutputSettings(ReaderOutputConfiguration params) {
			Parcel stored = stored(params);
			if (stored != null) {
				params.readFromParcel(stored);
			}
			return OK;
		}

		@Override
		public int WriteOutputSettings(ReaderOutputConfiguration params) {
			return store(params);
		}

		/** Drops every setting written, so reads leave the caller's defaults in place. */
		@Override
		public int ResetToDefault() {
			for (Parcel parcel : settings.values()) {
				parcel.recycle();
			}
			settings.clear();
			return OK;
		}

		@Override
		public void SetReaderActive(boolean enable) {
			// Only the field changes, and GetReaderActive reports it back; nothing else reacts to
			// it.
			readerActive = enable;
		}

		@Override
		public boolean GetReaderActive() {
			return readerActive;
		}

		/** No scan engine here: the trigger starts nothing. */
		@Override
		public void SetSoftwareTriggerBool(boolean enable) {
		}

		/** 0, which BcReaderType reads as None. */
		@Override
		public int GetScannerType() {
			return 0;
		}

		@Override
		public String GetServiceVersion() {
			// A fixed string, not the version reported by a real service.
			return "stand-in";
		}
	}
}
