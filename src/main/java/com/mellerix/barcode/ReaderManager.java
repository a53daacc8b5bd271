package com.mellerix.barcode;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.mellerix.barcode.decoder.BcReaderType;
import com.mellerix.barcode.decoder.ClResult;
import com.mellerix.barcode.decoder.Decoders;
import com.mellerix.barcode.decoder.SymbologyType;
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
import com.mellerix.barcode.decoderparams.SymbologyInterface;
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

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.List;

/**
 * API for the barcode reader. Application developers can use this API for
 * performing certain activities associated with the barcode reader.
 *
 */
public class ReaderManager{

	/**
	 * Static, so every instance, across Release and InitInstance cycles, uses the one API object.
	 * The constructor replaces it each time an instance is made.
	 */
	private static ReaderManagerAPI mReaderManagerAPI;
	/**
	 * Static; holds the context from the most recent successful InitInstance call.
	 */
	private static Context mContext;
	/**
	 * Created per instance and used as the lock for the software trigger calls.
	 */
	Object mMyReaderManagerSemaphore;

	/**
	 * Protected so that instances come from InitInstance. Binding happens only when the service is
	 * running and GetInstance returned an object; otherwise the instance is created without a
	 * binding.
	 */
	protected ReaderManager() {
		mMyReaderManagerSemaphore = new Object();
		mReaderManagerAPI = ReaderManagerAPI.GetInstance(mContext);
		if (isReaderServiceRunning() && mReaderManagerAPI != null) {
			mReaderManagerAPI.bindBReaderService();
		}
	}

	/**
	 * The single shared instance; created by InitInstance and cleared by Release.
	 */
	private static ReaderManager _instance = null;

	public static ReaderManager InitInstance(Context context) {
		boolean isStarted = false;
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Integer.MAX_VALUE asks for every running service, so the match is not cut off by a size
		// limit.
		List<ActivityManager.RunningServiceInfo> mServiceList = manager
				.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo aService : mServiceList) {
			// Exact match on the class name. It must stay equal to the name in
			// isReaderServiceRunning: this check decides whether an instance exists, and the other
			// decides whether binding and release happen.
			if ("com.mellerix.clbarcodeservice.MainService"
					.equals(aService.service.getClassName())) {
				isStarted = true;
			}
		}
		// When the service is not running, no instance is created or reused and callers get null,
		// so the result must be checked before any other call.
		if (isStarted == false) {
			return null;
		}
		// The constructor reads this static field through ReaderManagerAPI.GetInstance, so it has
		// to be set before the instance is created below. Every call also replaces the context
		// used by later service checks, even when the existing instance is reused.
		mContext = context;
		if (_instance == null) {
			_instance = new ReaderManager();
		}
		// Logging the hash code shows whether repeated calls return the same instance.
		Log.i("ReaderManager",
				"_instance(ReaderManager) hashcode is " + _instance.hashCode());
		return _instance;
	}

	/**
	 * Get reader type.
	 *
	 * @return {@link BcReaderType}
	 */
	public BcReaderType GetReaderType() {
		BcReaderType mReaderType = BcReaderType.None;
		// The None default is always replaced, so the result is whatever the service call returns.
		mReaderType = mReaderManagerAPI.GetReaderTypeFromService();
		return mReaderType;
	}

	/**
	 * Trigger API to start the scan.
	 */
	public void SoftScanTrigger() {
		// Within this class only the two software trigger methods take this lock, so their calls
		// cannot overlap on the same instance.
		synchronized (mMyReaderManagerSemaphore) {
			mReaderManagerAPI.SetSoftwareTriggerBool(true);
		}
	}

	/**
	 * De-initialize the session, close connection with system resources.
	 *
	 */
	public void Release() {
		// Unbinding is attempted whenever an API object exists; deinit only while the service is
		// running.
		if (mReaderManagerAPI != null) {
			mReaderManagerAPI.unbindBReaderService();
		}
		if (isReaderServiceRunning()) {
			if (mReaderManagerAPI != null) {

				// Failures from deinit are only printed, so Release never passes
				// InvalidParameterException, SecurityException or IOException on to the caller.
				try {
					mReaderManagerAPI.deinit();
				} catch (InvalidParameterException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Clearing the reference lets the next InitInstance build a fresh instance, with a new
		// lock and a new GetInstance call. This part runs even when the service was not running
		// and nothing was deinitialized.
		if (_instance != null) {
			// Any Throwable from finalize is caught and printed, so the reference below is always
			// cleared.
			try {
				_instance.finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			_instance = null;
		}

	}

	/**
	 * Gets the scanner service version.
	 *
	 * @return {@link String}
	 */
	public String Get_BarcodeServiceVer() {
		return mReaderManagerAPI.GetBarcodeServiceVer();
	}

	/**
	 * Public entry for per-symbology settings. The private Set_ methods below are reached from
	 * this class only through this switch.
	 */
	public ClResult Set_Symbology(SymbologyInterface param) {
		ClResult mRvalue = ClResult.Err_NotSupport;

		// Each cast relies on the object's runtime class matching the type it reports; a mismatch
		// throws ClassCastException. A type with no case here leaves the result at Err_NotSupport.
		// A null param, or a null type in the switch, throws NullPointerException.
		switch (param.GetSymbologyType()) {

			case Codabar:
				mRvalue = Set_Codabar((Codabar) param);
				break;
			case Code11:
				mRvalue = Set_Code11((Code11) param);
				break;
			case Code39:
				mRvalue = Set_Code39((Code39)param);
				break;
			case TriopticCode39:
				mRvalue = Set_TriopticCode39((TriopticCode39) param);
				break;
			case Code93:
				mRvalue = Set_Code93((Code93)param);
				break;
			case Code128:
				mRvalue = Set_Code128((Code128) param);
				break;
			case GS1128:
				mRvalue = Set_GS1128((GS1128) param);
				break;
			case ISBT128:
				mRvalue = Set_ISBT128((ISBT128) param);
				break;
			case Chinese2Of5:
				mRvalue = Set_Chinese2Of5((Chinese2Of5) param);
				break;
			case Industrial2Of5:
				mRvalue = Set_Industrial2Of5((Industrial2Of5) param);
				break;
			case Interleaved2Of5:
				mRvalue = Set_Interleaved2Of5((Interleaved2Of5)param);
				break;
			case Matrix2Of5:
				mRvalue = Set_Matrix2Of5((Matrix2Of5)param);
				break;
			case GS1DataBar14:
				mRvalue = Set_GS1DataBar14((GS1DataBar14) param);
				break;
			case GS1DataBarExpanded:
				mRvalue = Set_GS1DataBarExpanded((GS1DataBarExpanded) param);
				break;
			case GS1DataBarLimited:
				mRvalue = Set_GS1DataBarLimited((GS1DataBarLimited) param);
				break;
			case Msi:
				mRvalue = Set_Msi((Msi) param);
				break;
			case Ean8:
				mRvalue = Set_Ean8((Ean8)param);
				break;
			case Ean13:
				mRvalue = Set_Ean13((Ean13)param);
				break;
			case UccCoupon:
				mRvalue = Set_UccCoupon((UccCoupon)param);
				break;
			case UpcA:
				mRvalue = Set_UpcA((UpcA)param);
				break;
			case UpcE:
				mRvalue = Set_UpcE((UpcE)param);
				break;
			case UpcE1:
				mRvalue = Set_UpcE1((UpcE1)param);
				break;
			case Composite:
				mRvalue = Set_Composite((Composite) param);
				break;
			case USPostal:
				mRvalue = Set_USPostal((USPostal) param);
				break;
			case UKPostal:
				mRvalue = Set_UKPostal((UKPostal) param);
				break;
			case JapanPostal:
				mRvalue = Set_JapanPostal((JapanPostal) param);
				break;
			case AustralianPostal:
				mRvalue = Set_AustralianPostal((AustralianPostal) param);
				break;
			case DutchPostal:
				mRvalue = Set_DutchPostal((DutchPostal) param);
				break;
			case USPSPostal:
				mRvalue = Set_USPSPostal((USPSPostal) param);
				break;
			case UPUFICSPostal:
				mRvalue = Set_UPUFICSPostal((UPUFICSPostal) param);
				break;
			case PDF417:
				mRvalue = Set_PDF417((PDF417) param);
				break;
			case MicroPDF417:
				mRvalue = Set_MicroPDF417((MicroPDF417) param);
				break;
			case DataMatrix:
				mRvalue = Set_DataMatrix((DataMatrix) param);
				break;
			case MaxiCode:
				mRvalue = Set_MaxiCode((MaxiCode) param);
				break;
			case QRCode:
				mRvalue = Set_QRCode((QRCode) param);
				break;
			case MicroQR:
				mRvalue = Set_MicroQR((MicroQR) param);
				break;
			case Aztec:
				mRvalue = Set_Aztec((Aztec)param);
				break;
			case Korean3Of5:
				mRvalue = Set_Korean3Of5((Korean3Of5) param);
				break;
		}
		return mRvalue;
	}

	/**
	 * Public entry for reading per-symbology settings. The private Get_ methods below are reached
	 * from this class only through this switch.
	 */
	public ClResult Get_Symbology(SymbologyInterface param) {
		ClResult mRvalue = ClResult.Err_NotSupport;

		// Same dispatch and the same rules as Set_Symbology: the runtime class must match the
		// reported type, and unlisted types return Err_NotSupport. The object passed in is handed
		// to the service call for its type.
		switch (param.GetSymbologyType()) {

			case Codabar:
				mRvalue = Get_Codabar((Codabar) param);
				break;
			case Code11:
				mRvalue = Get_Code11((Code11) param);
				break;
			case Code39:
				mRvalue = Get_Code39((Code39) param);
				break;
			case TriopticCode39:
				mRvalue = Get_TriopticCode39((TriopticCode39) param);
				break;
			case Code93:
				mRvalue = Get_Code93((Code93)param);
				break;
			case Code128:
				mRvalue = Get_Code128((Code128) param);
				break;
			case GS1128:
				mRvalue = Get_GS1128((GS1128) param);
				break;
			case ISBT128:
				mRvalue = Get_ISBT128((ISBT128) param);
				break;
			case Chinese2Of5:
				mRvalue = Get_Chinese2Of5((Chinese2Of5) param);
				break;
			case Industrial2Of5:
				mRvalue = Get_Industrial2Of5((Industrial2Of5) param);
				break;
			case Interleaved2Of5:
				mRvalue = Get_Interleaved2Of5((Interleaved2Of5)param);
				break;
			case Matrix2Of5:
				mRvalue = Get_Matrix2Of5((Matrix2Of5)param);
				break;
			case GS1DataBar14:
				mRvalue = Get_GS1DataBar14((GS1DataBar14) param);
				break;
			case GS1DataBarExpanded:
				mRvalue = Get_GS1DataBarExpanded((GS1DataBarExpanded) param);
				break;
			case GS1DataBarLimited:
				mRvalue = Get_GS1DataBarLimited((GS1DataBarLimited) param);
				break;
			case Msi:
				mRvalue = Get_Msi((Msi) param);
				break;
			case Ean8:
				mRvalue = Get_Ean8((Ean8)param);
				break;
			case Ean13:
				mRvalue = Get_Ean13((Ean13)param);
				break;
			case UccCoupon:
				mRvalue = Get_UccCoupon((UccCoupon)param);
				break;
			case UpcA:
				mRvalue = Get_UpcA((UpcA)param);
				break;
			case UpcE:
				mRvalue = Get_UpcE((UpcE)param);
				break;
			case UpcE1:
				mRvalue = Get_UpcE1((UpcE1)param);
				break;
			case Composite:
				mRvalue = Get_Composite((Composite) param);
				break;
			case USPostal:
				mRvalue = Get_USPostal((USPostal) param);
				break;
			case UKPostal:
				mRvalue = Get_UKPostal((UKPostal) param);
				break;
			case JapanPostal:
				mRvalue = Get_JapanPostal((JapanPostal) param);
				break;
			case AustralianPostal:
				mRvalue = Get_AustralianPostal((AustralianPostal) param);
				break;
			case DutchPostal:
				mRvalue = Get_DutchPostal((DutchPostal) param);
				break;
			case USPSPostal:
				mRvalue = Get_USPSPostal((USPSPostal) param);
				break;
			case UPUFICSPostal:
				mRvalue = Get_UPUFICSPostal((UPUFICSPostal) param);
				break;
			case PDF417:
				mRvalue = Get_PDF417((PDF417) param);
				break;
			case MicroPDF417:
				mRvalue = Get_MicroPDF417((MicroPDF417) param);
				break;
			case DataMatrix:
				mRvalue = Get_DataMatrix((DataMatrix) param);
				break;
			case MaxiCode:
				mRvalue = Get_MaxiCode((MaxiCode) param);
				break;
			case QRCode:
				mRvalue = Get_QRCode((QRCode) param);
				break;
			case MicroQR:
				mRvalue = Get_MicroQR((MicroQR) param);
				break;
			case Aztec:
				mRvalue = Get_Aztec((Aztec)param);
				break;
			case Korean3Of5:
				mRvalue = Get_Korean3Of5((Korean3Of5) param);
				break;
		}
		return mRvalue;
	}

	private ClResult Set_Code39(Code39 param) {
		return mReaderManagerAPI.SetCode39(param);
	}

	private ClResult Get_Code39(Code39 param) {
		return mReaderManagerAPI.GetCode39(param);
	}

	private ClResult Set_TriopticCode39(TriopticCode39 param) {
		return mReaderManagerAPI.SetTriopticCode39(param);
	}

	private ClResult Get_TriopticCode39(TriopticCode39 param) {
		return mReaderManagerAPI.GetTriopticCode39(param);
	}

	private ClResult Set_Korean3Of5(Korean3Of5 param)
	{
		return mReaderManagerAPI.SetKorean3Of5(param);
	}

	private ClResult Get_Korean3Of5(Korean3Of5 param)
	{
		return mReaderManagerAPI.GetKorean3Of5(param);
	}

	private ClResult Set_Code93(Code93 param) {
		return mReaderManagerAPI.SetCode93(param);
	}

	private ClResult Get_Code93(Code93 param) {
	   return mReaderManagerAPI.GetCode93(param);
	}

	private ClResult Set_Code11(Code11 param) {
		return mReaderManagerAPI.SetCode11(param);
	}

	private ClResult Get_Code11(Code11 param) {
		return mReaderManagerAPI.GetCode11(param);
	}

	private ClResult Set_Codabar(Codabar param) {
		return mReaderManagerAPI.SetCodabar(param);
	}

	private ClResult Get_Codabar(Codabar param) {
		return mReaderManagerAPI.GetCodabar(param);
	}

	private ClResult Set_Code128(Code128 param) {
		return mReaderManagerAPI.SetCode128(param);
	}

	private ClResult Get_Code128(Code128 param) {
		return mReaderManagerAPI.GetCode128(param);
	}

	private ClResult Set_GS1128(GS1128 param) {
		return mReaderManagerAPI.SetGS1128(param);
	}

	private ClResult Get_GS1128(GS1128 param) {
		return mReaderManagerAPI.GetGS1128(param);
	}

	private ClResult Set_ISBT128(ISBT128 param) {
		return mReaderManagerAPI.SetISBT128(param);
	}

	private ClResult Get_ISBT128(ISBT128 param) {
		return mReaderManagerAPI.GetISBT128(param);
	}

	private ClResult Set_Chinese2Of5(Chinese2Of5 param) {
		return mReaderManagerAPI.SetChinese2Of5(param);
	}

	private ClResult Get_Chinese2Of5(Chinese2Of5 param) {
		return mReaderManagerAPI.GetChinese2Of5(param);
	}

	private ClResult Set_Industrial2Of5(Industrial2Of5 param) {
		return mReaderManagerAPI.SetIndustrial2Of5(param);
	}

	private ClResult Get_Industrial2Of5(Industrial2Of5 param) {
		return mReaderManagerAPI.GetIndustrial2Of5(param);
	}

	private ClResult Set_Interleaved2Of5(Interleaved2Of5 param) {
		return mReaderManagerAPI.SetInterleaved2Of5(param);
	}

	private ClResult Get_Interleaved2Of5(Interleaved2Of5 param) {
		return mReaderManagerAPI.GetInterleaved2Of5(param);
	}

	private ClResult Set_GS1DataBar14(GS1DataBar14 param) {
		return mReaderManagerAPI.SetGS1DataBar14(param);
	}

	private ClResult Get_GS1DataBar14(GS1DataBar14 param) {
		return mReaderManagerAPI.GetGS1DataBar14(param);
	}

	private ClResult Set_GS1DataBarExpanded(GS1DataBarExpanded param) {
		return mReaderManagerAPI.SetGS1DataBarExpanded(param);
	}

	private ClResult Get_GS1DataBarExpanded(GS1DataBarExpanded param) {
		return mReaderManagerAPI.GetGS1DataBarExpanded(param);
	}

	private ClResult Set_GS1DataBarLimited(GS1DataBarLimited param) {
		return mReaderManagerAPI.SetGS1DataBarLimited(param);
	}

	private ClResult Get_GS1DataBarLimited(GS1DataBarLimited param) {
		return mReaderManagerAPI.GetGS1DataBarLimited(param);
	}

	private ClResult Set_Msi(Msi param) {
		return mReaderManagerAPI.SetMsi(param);
	}

	private ClResult Get_Msi(Msi param) {
		return mReaderManagerAPI.GetMsi(param);
	}

	private ClResult Set_Ean8(Ean8 param) {
		return mReaderManagerAPI.SetEan8(param);
	}

	private ClResult Get_Ean8(Ean8 param) {
		return mReaderManagerAPI.GetEan8(param);
	}

	private ClResult Set_Ean13(Ean13 param) {
		return mReaderManagerAPI.SetEan13(param);
	}

	private ClResult Get_Ean13(Ean13 param) {
		return mReaderManagerAPI.GetEan13(param);
	}

	private ClResult Set_UpcA(UpcA param) {
		return mReaderManagerAPI.SetUpcA(param);
	}

	private ClResult Get_UpcA(UpcA param) {
		return mReaderManagerAPI.GetUpcA(param);
	}

	private ClResult Set_UpcE(UpcE param) {
		return mReaderManagerAPI.SetUpcE(param);
	}

	private ClResult Get_UpcE(UpcE param) {
		return mReaderManagerAPI.GetUpcE(param);
	}

	private ClResult Set_UpcE1(UpcE1 param) {
		return mReaderManagerAPI.SetUpcE1(param);
	}

	private ClResult Get_UpcE1(UpcE1 param) {
	 	return mReaderManagerAPI.GetUpcE1(param);
	}

	private ClResult Set_Matrix2Of5(Matrix2Of5 param) {
		return mReaderManagerAPI.SetMatrix2Of5(param);
	}

	private ClResult Get_Matrix2Of5(Matrix2Of5 param) {
		return mReaderManagerAPI.GetMatrix2Of5(param);
	}

	/**
	 * Enables or disables decoders through the service's symbology switch call.
	 */
	public ClResult Set_Decoders_Status(Decoders param) {
		return mReaderManagerAPI.SetSymbologySwitch(param);
	}

	/**
	 * Reads decoder states through the service's symbology switch call.
	 */
	public ClResult Get_Decoders_Status(Decoders param) {
		return mReaderManagerAPI.GetSymbologySwitch(param);
	}

	/**
	 * Set user preferences.
	 *
	 * @param param
	 *            of {@link UserPreference} instance
	 * @return {@link ClResult}
	 */
	public ClResult Set_UserPreferences(UserPreference param) {
		return mReaderManagerAPI.SetUserPreferences(param);
	}

	/**
	 * Get the user preferences.
	 *
	 * @param param
	 *            of {@link UserPreference}
	 * @return {@link ClResult}
	 */
	public ClResult Get_UserPreferences(UserPreference param) {

		return mReaderManagerAPI.GetUserPreferences(param);
	}

	/**
	 * Set the Reader notification parameters.
	 *
	 * @param param
	 * @return {@link ClResult}
	 */
	public ClResult Set_NotificationParams(NotificationParams param) {

		return mReaderManagerAPI.SetNotificationParams(param);
	}

	/**
	 * Get Reader notification parameters.
	 *
	 * @param param
	 * @return {@link ClResult}
	 */
	public ClResult Get_NotificationParams(NotificationParams param) {

		return mReaderManagerAPI.GetNotificationParams(param);
	}

    /**
     * Set data output settings for barcode decoded data.
     * @param param
     * @return the status code of the method
     */
    public ClResult Set_ReaderOutputConfiguration(ReaderOutputConfiguration param){

        // Maps to the service's data output settings call.
        return mReaderManagerAPI.SetDataOutputSettings(param);
    }

    /**
     * Get properties for data output of decoded data.
     * @param param
     * @return the status code of the method
     */
    public ClResult Get_ReaderOutputConfiguration(ReaderOutputConfiguration param){

        return mReaderManagerAPI.GetDataOutputSettings(param);
    }

	/**
	 * Reads the static context stored by InitInstance, so it must not run before InitInstance has
	 * stored one. Returns true if any running service has the expected class name.
	 */
	private boolean isReaderServiceRunning() {
		Boolean isRunning = false;
		ActivityManager manager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> mServiceList = manager
				.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo aService : mServiceList) {
			if ("com.mellerix.clbarcodeservice.MainService"
					.equals(aService.service.getClassName())) {
				isRunning = true;
			}
		}
		return isRunning;
	}

	/**
	 * Reset the reader to its default state
	 *
	 * @return the status code of the method
	 */
	public ClResult ResetReaderToDefault() {
		return mReaderManagerAPI.Reset_Reader_To_Default();
	}

	/**
	 * Set the ReaderManager to be active to perform scanning.
	 *
	 * @param param
	 *            boolean to set
	 * @return the status code of the method
	 */
	public ClResult SetActive(boolean param) {
		return mReaderManagerAPI.SetActive(param);
	}

	/**
	 * get the ReaderManager's active status
	 *
	 */
	public boolean GetActive() {
		return mReaderManagerAPI.GetActive();
	}

	private ClResult Get_Composite(Composite param) {
		return mReaderManagerAPI.GetComposite(param);
	}

	private ClResult Set_Composite(Composite param) {
		return mReaderManagerAPI.SetComposite(param);
	}

	private ClResult Get_USPostal(USPostal param) {
		return mReaderManagerAPI.GetUSPostal(param);
	}

	private ClResult Set_USPostal(USPostal param) {
		return mReaderManagerAPI.SetUSPostal(param);
	}

	private ClResult Get_UKPostal(UKPostal param) {
		return mReaderManagerAPI.GetUKPostal(param);
	}

	private ClResult Set_UKPostal(UKPostal param) {
		return mReaderManagerAPI.SetUKPostal(param);
	}

	private ClResult Get_JapanPostal(JapanPostal param) {
		return mReaderManagerAPI.GetJapanPostal(param);
	}

	private ClResult Set_JapanPostal(JapanPostal param) {
		return mReaderManagerAPI.SetJapanPostal(param);
	}

	private ClResult Get_AustralianPostal(AustralianPostal param) {
		return mReaderManagerAPI.GetAustralianPostal(param);
	}

	private ClResult Set_AustralianPostal(AustralianPostal param) {
		return mReaderManagerAPI.SetAustralianPostal(param);
	}

	private ClResult Get_DutchPostal(DutchPostal param) {
		return mReaderManagerAPI.GetDutchPostal(param);
	}

	private ClResult Set_DutchPostal(DutchPostal param) {
		return mReaderManagerAPI.SetDutchPostal(param);
	}

	private ClResult Get_USPSPostal(USPSPostal param) {
		return mReaderManagerAPI.GetUSPSPostal(param);
	}

	private ClResult Set_USPSPostal(USPSPostal param) {
		return mReaderManagerAPI.SetUSPSPostal(param);
	}

	private ClResult Get_UPUFICSPostal(UPUFICSPostal param) {
		return mReaderManagerAPI.GetUPUFICSPostal(param);
	}

	private ClResult Set_UPUFICSPostal(UPUFICSPostal param) {
		return mReaderManagerAPI.SetUPUFICSPostal(param);
	}

	private ClResult Get_PDF417(PDF417 param) {
		return mReaderManagerAPI.GetPDF417(param);
	}

	private ClResult Set_PDF417(PDF417 param) {
		return mReaderManagerAPI.SetPDF417(param);
	}

	private ClResult Get_MicroPDF417(MicroPDF417 param) {
		return mReaderManagerAPI.GetMicroPDF417(param);
	}

	private ClResult Set_MicroPDF417(MicroPDF417 param) {
		return mReaderManagerAPI.SetMicroPDF417(param);
	}

	private ClResult Get_DataMatrix(DataMatrix param) {
		return mReaderManagerAPI.GetDataMatrix(param);
	}

	private ClResult Set_DataMatrix(DataMatrix param) {
		return mReaderManagerAPI.SetDataMatrix(param);
	}

	private ClResult Get_MaxiCode(MaxiCode param) {
		return mReaderManagerAPI.GetMaxiCode(param);
	}

	private ClResult Set_MaxiCode(MaxiCode param) {
		return mReaderManagerAPI.SetMaxiCode(param);
	}

	private ClResult Get_QRCode(QRCode param) {
		return mReaderManagerAPI.GetQRCode(param);
	}

	private ClResult Set_QRCode(QRCode param) {
		return mReaderManagerAPI.SetQRCode(param);
	}

	private ClResult Get_MicroQR(MicroQR param) {
		return mReaderManagerAPI.GetMicroQR(param);
	}

	private ClResult Set_MicroQR(MicroQR param) {
		return mReaderManagerAPI.SetMicroQR(param);
	}

	private ClResult Get_Aztec(Aztec param) {
		return mReaderManagerAPI.GetAztec(param);
	}

	private ClResult Set_Aztec(Aztec param) {
		return mReaderManagerAPI.SetAztec(param);
	}

	private ClResult Get_UccCoupon(UccCoupon param) {
		return mReaderManagerAPI.GetUccCoupon(param);
	}

	private ClResult Set_UccCoupon(UccCoupon param) {
		return mReaderManagerAPI.SetUccCoupon(param);
	}

    /**
     * to perform a scan
     */
    public void SoftwareTriggerAndGetDataFromKeyboardEmulation() {
        // Passes false where SoftScanTrigger passes true. Both hold the same lock, so the flag is
        // set by one call at a time.
        synchronized (mMyReaderManagerSemaphore) {
                mReaderManagerAPI.SetSoftwareTriggerBool(false);
        }
    }

	/**
	 * Retrieves current api version.
	 *
	 */
	public String GetBarcodeAPIVersion() {
		// A fixed string for this API layer that does not come from the service. The service's own
		// version comes from Get_BarcodeServiceVer.
		return "1.1.5-mellerix";
	}
}
