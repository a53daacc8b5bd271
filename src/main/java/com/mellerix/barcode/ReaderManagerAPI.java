/*
 * Forwards barcode-reader configuration and control calls from an app to a separate barcode
 * service over a bound Binder interface. One shared instance lives in a static field and is handed
 * out by GetInstance, which also records the caller's context. bindBReaderService looks for the
 * running service and binds to it asynchronously; onServiceConnected then stores the remote
 * interface in mService and broadcasts that the link is ready. Most setters and getters call the
 * matching Write or Read method on mService and turn the returned int into a ClResult, falling
 * back to S_ERR when the remote call throws, and some setters first range-check fields and reject
 * bad values locally. The settings calls depend on the connection having been made first, and
 * unbindBReaderService ends it.
 */
package com.mellerix.barcode;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.mellerix.barcode.decoder.BcReaderType;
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
import com.mellerix.barcodebase.IBarcodeReaderServiceInterface;
import com.mellerix.barcodebase.ReaderDataStruct;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

/**
 * GetInstance creates this object with new, so lookups and binding go through the static context
 * field rather than through an Application context of its own.
 */
public class ReaderManagerAPI extends Application implements Serializable {
    /**
     * Static and replaced on every GetInstance call, so binding and the connected broadcast
     * always use the context passed most recently. Unbinding uses the context that bound.
     */
    private static Context context; // Context
    private Context boundContext = null; // Context that issued the current bindService
    /**
     * Set to true only in onServiceConnected and back to false only in unbindBReaderService.
     * bindBReaderService skips the search while it is true, and unbindBReaderService does nothing
     * while it is false.
     */
    private boolean bindServiceFlag = false; //If binding to barcode service is completed or not
    protected ReaderDataStruct[] m_rds;

    // Interface for barcode service
    IBarcodeReaderServiceInterface mService=null;

    //Called when the connection with the service is established.
    public ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name){
        }

        // Android calls this after bindService succeeds. Stub.asInterface wraps the binder in a
        // proxy so the Write/Read calls below cross into the service process, and from this point
        // mService is non-null.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service){
            //The service can be operated by converting IBarcodeReaderServiceInterface.
            mService=IBarcodeReaderServiceInterface.Stub.asInterface(service);
            //Binding is done.
            bindServiceFlag = true;
            // bindService returns before the connection exists, so this broadcast is the signal
            // that mService can now be used.
            Intent intentBC = new Intent("com.mellerix.barcodebaseapi.SERVICE_CONNECTED");
            intentBC.setFlags(Intent.FLAG_FROM_BACKGROUND);
            context.sendBroadcast(intentBC);
            Log.d("ReaderManager","onServiceConnected()");
        }
    };

    /**
     * Null until the first GetInstance and null again after deinit. Both GetInstance and
     * GetExistInstance read it.
     */
    private static ReaderManagerAPI _instance = null;

    /**
     * Creates the instance on the first call and returns the same object on later calls. Each call
     * still swaps the static context, as described on that field.
     */
    public static ReaderManagerAPI GetInstance(Context cnt)
    {
        // The context is assigned before the null check, so a call that finds an existing instance
        // still replaces the context used by later binds and broadcasts.
        context = cnt;
        if(_instance == null)
        {
            _instance = new ReaderManagerAPI();
        }
        // Logging the hash code lets you check in the log that repeated calls return the same
        // object.
        Log.i("ReaderManager", "_instance(ReaderManagerAPI) hashcode is "+ _instance.hashCode());
        return _instance;
    }
    /**
     * Unlike GetInstance, this creates nothing and leaves the context alone. It returns null
     * before the first GetInstance or after deinit.
     */
    public static ReaderManagerAPI GetExistInstance()
    {
        return _instance;
    }
    /**
     * Only drops the static reference; it neither unbinds nor clears mService. The next
     * GetInstance builds a fresh object with no binding, while holders of the old object keep
     * using it. IOException is declared for ReaderManager.Release, which catches it; none is
     * thrown here.
     */
    public void deinit() throws IOException
    {
        _instance = null;
    }

    /**
     * Writes the Code 39 settings. Both length fields must lie in 0..55 inclusive: with length1 =
     * 56 the first check returns Err_InvalidParameter and the service is never called, while 55
     * passes.
     */
    public ClResult SetCode39(Code39 params)
    {
        // The length checks come before the remote call, so a rejected object never reaches the
        // service and nothing changes on the reader.
        if (params.length1 < 0 || params.length1 > 55)
        {
            return ClResult.Err_InvalidParameter;
        }
        if (params.length2 < 0 || params.length2 > 55)
        {
            return ClResult.Err_InvalidParameter;
        }

        // ret is preset to the S_ERR ordinal, so if the remote call throws, the mapping at the end
        // still gives S_ERR.
        int ret = ClResult.S_ERR.ordinal();
        // The assert is evaluated only when assertions are enabled. In any case these calls depend
        // on onServiceConnected having already set mService.
        assert mService != null : "Can't bind reader service";
        try {
            // The service's int result is taken as a ClResult ordinal. For example, if the service
            // returns the ordinal of S_OK, the method returns S_OK.
            ret = mService.WriteCode39( params);

        }catch (RemoteException e) {
            e.printStackTrace();
        }
        // Indexes ClResult.values() with the ordinal, so the int from the service must fall within
        // ClResult's range.
        return ClResult.values()[ret];
    }

    /**
     * Passes the caller's Code39 object to ReadCode39 and returns only the status. No length
     * checks are made on reads.
     */
    public ClResult GetCode39(Code39 params) {
        int ret = ClResult.S_ERR.ordinal();
        assert mService != null : "Can't bind reader service";
        try {
            ret = mService.ReadCode39( params);
        }catch (RemoteException e) {
            e.printStackTrace();
        }

        return ClResult.values()[ret];
    }
	
	/**
	 * Sends the Korean 3 of 5 object with no local range checks, so every field goes to the
	 * service as given.
	 */
	public ClResult SetKorean3Of5(Korean3Of5 params)
	{
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteKorean3Of5(params);
		
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	/**
	 * Same read pattern: S_ERR on RemoteException, otherwise the service's status mapped to
	 * ClResult.
	 */
	public ClResult GetKorean3Of5(Korean3Of5 params) {
		
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadKorean3Of5(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Tri-Optic Code 39 writes skip local validation, unlike SetCode39.
	 */
	public ClResult SetTriopticCode39(TriopticCode39 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteTriopticCode39(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Reads the Tri-Optic Code 39 settings through the service and maps the status.
	 */
	public ClResult GetTriopticCode39(TriopticCode39 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadTriopticCode39(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	/**
	 * Applies the same inclusive 0..55 bounds to length1 and length2 as SetCode39 before calling
	 * WriteCode93.
	 */
	public ClResult SetCode93(Code93 params){
        if (params.length1 < 0 || params.length1 > 55) {
            return ClResult.Err_InvalidParameter;
        }
        if (params.length2 < 0 || params.length2 > 55) {
            return ClResult.Err_InvalidParameter;
        }
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteCode93(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * The Code 93 read has no bounds checks. Only writes are validated.
	 */
	public ClResult GetCode93(Code93 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadCode93(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Code 11 lengths are checked against 0..55. For example, length2 = -1 returns
	 * Err_InvalidParameter.
	 */
	public ClResult SetCode11(Code11 params){
        if (params.length1 < 0 || params.length1 > 55) {
            return ClResult.Err_InvalidParameter;
        }
        if (params.length2 < 0 || params.length2 > 55) {
            return ClResult.Err_InvalidParameter;
        }

		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteCode11(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	/**
	 * Reads the Code 11 settings and maps the status as the other getters do.
	 */
	public ClResult GetCode11(Code11 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadCode11(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Codabar uses the same two length checks before the write.
	 */
	public ClResult SetCodabar(Codabar params){
        if (params.length1 < 0 || params.length1 > 55) {
            return ClResult.Err_InvalidParameter;
        }
        if (params.length2 < 0 || params.length2 > 55) {
            return ClResult.Err_InvalidParameter;
        }

		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteCodabar(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Reads the Codabar settings through ReadCodabar.
	 */
	public ClResult GetCodabar(Codabar params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadCodabar(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Code 128 is written without local checks. Any rejection comes from the status code the
	 * service returns.
	 */
	public ClResult SetCode128(Code128 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteCode128(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Reads the Code 128 settings.
	 */
	public ClResult GetCode128(Code128 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadCode128(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Chinese 2 of 5 is written with no local validation.
	 */
	public ClResult SetChinese2Of5(Chinese2Of5 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteChinese2Of5(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Reads the Chinese 2 of 5 settings.
	 */
	public ClResult GetChinese2Of5(Chinese2Of5 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadChinese2Of5(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	/**
	 * Matrix 2 of 5 lengths are bounded to 0..55 on write, like the other length-based symbologies
	 * here.
	 */
	public ClResult SetMatrix2Of5(Matrix2Of5 params){
        if (params.length1 < 0 || params.length1 > 55) {
            return ClResult.Err_InvalidParameter;
        }
        if (params.length2 < 0 || params.length2 > 55) {
            return ClResult.Err_InvalidParameter;
        }

		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteMatrix2Of5(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Reads the Matrix 2 of 5 settings.
	 */
	public ClResult GetMatrix2Of5(Matrix2Of5 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadMatrix2Of5(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	/**
	 * Industrial 2 of 5 writes check both length fields against 0..55 first.
	 */
	public ClResult SetIndustrial2Of5(Industrial2Of5 params){
        if (params.length1 < 0 || params.length1 > 55) {
            return ClResult.Err_InvalidParameter;
        }
        if (params.length2 < 0 || params.length2 > 55) {
            return ClResult.Err_InvalidParameter;
        }
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteIndustrial2Of5(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Reads the Industrial 2 of 5 settings.
	 */
	public ClResult GetIndustrial2Of5(Industrial2Of5 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadIndustrial2Of5(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Interleaved 2 of 5 writes check both length fields against 0..55 first.
	 */
	public ClResult SetInterleaved2Of5(Interleaved2Of5 params){
        if (params.length1 < 0 || params.length1 > 55) {
            return ClResult.Err_InvalidParameter;
        }
        if (params.length2 < 0 || params.length2 > 55) {
            return ClResult.Err_InvalidParameter;
        }

		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteInterleaved2Of5(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Reads the Interleaved 2 of 5 settings.
	 */
	public ClResult GetInterleaved2Of5(Interleaved2Of5 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadInterleaved2Of5(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	/**
	 * The three GS1 DataBar variants each have their own Write/Read pair and no local checks.
	 */
	public ClResult SetGS1DataBar14(GS1DataBar14 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteGS1DataBar14(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	public ClResult GetGS1DataBar14(GS1DataBar14 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadGS1DataBar14(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Writes the GS1 DataBar Expanded settings.
	 */
	public ClResult SetGS1DataBarExpanded(GS1DataBarExpanded params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteGS1DataBarExpanded(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	public ClResult GetGS1DataBarExpanded(GS1DataBarExpanded params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadGS1DataBarExpanded(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	
	/**
	 * Writes the GS1 DataBar Limited settings.
	 */
	public ClResult SetGS1DataBarLimited(GS1DataBarLimited params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteGS1DataBarLimited(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	public ClResult GetGS1DataBarLimited(GS1DataBarLimited params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadGS1DataBarLimited(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * GS1-128 settings go straight to the service.
	 */
	public ClResult SetGS1128(GS1128 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteGS1128(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	public ClResult GetGS1128(GS1128 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadGS1128(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * ISBT 128 settings go straight to the service.
	 */
	public ClResult SetISBT128(ISBT128 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteISBT128(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	public ClResult GetISBT128(ISBT128 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadISBT128(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * MSI writes use the same 0..55 bounds on length1 and length2.
	 */
	public ClResult SetMsi(Msi params)
	{
        if (params.length1 < 0 || params.length1 > 55) {
            return ClResult.Err_InvalidParameter;
        }
        if (params.length2 < 0 || params.length2 > 55) {
            return ClResult.Err_InvalidParameter;
        }

		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteMsi(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	 
	/**
	 * Reads the MSI settings with no checks.
	 */
	public ClResult GetMsi(Msi params) {
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadMsi(params);

		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ClResult.values()[ret];
	}
	
	/**
	 * EAN-8 is written without local checks.
	 */
	public ClResult SetEan8(Ean8 params) {
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteEan8(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	public ClResult GetEan8(Ean8 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadEan8(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	/**
	 * EAN-13 is written without local checks.
	 */
	public ClResult SetEan13(Ean13 params) {
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteEan13(params);

		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	public ClResult GetEan13(Ean13 params) {
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadEan13(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	 
	/**
	 * UPC-A is written without local checks.
	 */
	public ClResult SetUpcA(UpcA params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteUpcA(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	public ClResult GetUpcA(UpcA params)
	{
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadUpcA(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	
	
	/**
	 * UPC-E is written without local checks.
	 */
	public ClResult SetUpcE(UpcE params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteUpcE(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	public ClResult GetUpcE(UpcE params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadUpcE(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	
	/**
	 * UPC-E1 is written without local checks.
	 */
	public ClResult SetUpcE1(UpcE1 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteUpcE1(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	public ClResult GetUpcE1(UpcE1 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadUpcE1(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	
	/**
	 * Sends the Decoders object through WriteDecodersSettings. Note that the method name differs
	 * from the service call it makes.
	 */
	public ClResult SetSymbologySwitch(Decoders params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteDecodersSettings(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Reads back the decoder switch settings through ReadDecodersSettings.
	 */
	public ClResult GetSymbologySwitch(Decoders params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadDecodersSettings(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	
	/**
	 * Checks three preference fields before writing, and the first one out of range returns
	 * Err_InvalidParameter.
	 */
	public ClResult SetUserPreferences(UserPreference params) {
		// Both bounds are inclusive: addonSecurityLevel 2 and 30 pass, while 1 or 31 are rejected.
		if (params.addonSecurityLevel < 2 || params.addonSecurityLevel > 30) {
			return ClResult.Err_InvalidParameter;
		}
		// laserOnTime must be 500..9900 inclusive. For example, 400 is rejected and 500 passes.
		if (params.laserOnTime < 500 || params.laserOnTime > 9900) {
			return ClResult.Err_InvalidParameter;
		}
		// timeoutBetweenSameSymbol allows 0 and runs up to 9900 inclusive.
		if (params.timeoutBetweenSameSymbol < 0 || params.timeoutBetweenSameSymbol > 9900) {
			return ClResult.Err_InvalidParameter;
		}
		int ret = ClResult.S_ERR.ordinal();
		try {
			// This method has no assert before the remote call, so it depends on mService being
			// set.
			ret = mService.WriteUserPreferenceSettings(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	/**
	 * Reads the user preferences. The limits above apply only when writing.
	 */
	public ClResult GetUserPreferences(UserPreference params) {
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadUserPreferenceSettings(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	/**
	 * This getter comes before its setter here, and the same order holds for the Composite and
	 * postal pairs below.
	 */
	public ClResult GetUccCoupon(UccCoupon params) {
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadUccCoupon(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	/**
	 * Writes the UCC coupon settings without local checks.
	 */
	public ClResult SetUccCoupon(UccCoupon params) {
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteUccCoupon(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	/**
	 * Reads the Composite settings through ReadComposite.
	 */
	public ClResult GetComposite(Composite params) {
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadComposite(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	/**
	 * Writes the Composite settings without local checks.
	 */
	public ClResult SetComposite(Composite params) {
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteComposite(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	
	/**
	 * The postal symbologies that follow (US, UK, Japan, Australian, Dutch, USPS, UPU FICS) each
	 * forward a Read/Write with no local validation.
	 */
	public ClResult GetUSPostal(USPostal params) {
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadUSPostal(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	
	/**
	 * Writes the US postal settings.
	 */
	public ClResult SetUSPostal(USPostal params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteUSPostal(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	public ClResult GetUKPostal(UKPostal params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadUKPostal(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Writes the UK postal settings.
	 */
	public ClResult SetUKPostal(UKPostal params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteUKPostal(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	public ClResult GetJapanPostal(JapanPostal params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadJapanPostal(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Writes the Japan postal settings.
	 */
	public ClResult SetJapanPostal(JapanPostal params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteJapanPostal(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	public ClResult GetAustralianPostal(AustralianPostal params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadAustralianPostal(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Writes the Australian postal settings.
	 */
	public ClResult SetAustralianPostal(AustralianPostal params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteAustralianPostal(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	public ClResult GetDutchPostal(DutchPostal params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadDutchPostal(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Writes the Dutch postal settings.
	 */
	public ClResult SetDutchPostal(DutchPostal params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteDutchPostal(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	public ClResult GetUSPSPostal(USPSPostal params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadUSPSPostal(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Writes the USPS postal settings.
	 */
	public ClResult SetUSPSPostal(USPSPostal params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteUSPSPostal(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	public ClResult GetUPUFICSPostal(UPUFICSPostal params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadUPUFICSPostal(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Writes the UPU FICS postal settings.
	 */
	public ClResult SetUPUFICSPostal(UPUFICSPostal params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteUPUFICSPostal(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	/**
	 * Reads the PDF417 settings. The 2D symbologies below use the same unchecked pattern.
	 */
	public ClResult GetPDF417(PDF417 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadPDF417(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	public ClResult SetPDF417(PDF417 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WritePDF417(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	public ClResult GetMicroPDF417(MicroPDF417 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadMicroPDF417(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	
	/**
	 * Writes the MicroPDF417 settings.
	 */
	public ClResult SetMicroPDF417(MicroPDF417 params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteMicroPDF417(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	public ClResult GetDataMatrix(DataMatrix params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadDataMatrix(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	
	/**
	 * Writes the DataMatrix settings.
	 */
	public ClResult SetDataMatrix(DataMatrix params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteDataMatrix(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	
	public ClResult GetMaxiCode(MaxiCode params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadMaxiCode(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Writes the MaxiCode settings.
	 */
	public ClResult SetMaxiCode(MaxiCode params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteMaxiCode(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	public ClResult GetQRCode(QRCode params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadQRCode(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Writes the QR Code settings.
	 */
	public ClResult SetQRCode(QRCode params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteQRCode(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	public ClResult GetMicroQR(MicroQR params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadMicroQR(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Writes the Micro QR settings.
	 */
	public ClResult SetMicroQR(MicroQR params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteMicroQR(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	public ClResult GetAztec(Aztec params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadAztec(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Writes the Aztec settings.
	 */
	public ClResult SetAztec(Aztec params){
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteAztec(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}


    /**
     * Asks the service to restore its defaults and maps the returned status, or gives S_ERR if the
     * call throws.
     */
    public ClResult Reset_Reader_To_Default() {
        int ret = ClResult.S_ERR.ordinal();
        assert mService != null : "Can't bind reader service";
        try {
            ret = mService.ResetToDefault();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ClResult.values()[ret];
    }

	/**
	 * Range-checks two notification fields before WriteNotificationSettings and rejects the object
	 * with Err_InvalidParameter if either fails.
	 */
	public ClResult SetNotificationParams(NotificationParams params)
	{
		// ledDuration must be 0..5000 inclusive. For example, 5001 is rejected.
		if (params.ledDuration < 0 || params.ledDuration > 5000)
		{
			return ClResult.Err_InvalidParameter;
		}
		// vibrationCounter must be 0..10 inclusive.
		if (params.vibrationCounter < 0 || params.vibrationCounter > 10)
		{
			return ClResult.Err_InvalidParameter;
		}
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteNotificationSettings(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	/**
	 * Reads the notification settings with no range checks.
	 */
	public ClResult GetNotificationParams(NotificationParams params) {
        int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadNotificationSettings(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	/**
	 * A RemoteException is logged and S_ERR is returned; otherwise S_OK is returned.
	 */
	public ClResult SetActive(boolean enable) {
		assert mService != null : "Can't bind reader service";
		Log.d("ReaderManager","SetActive()");

		try {
			mService.SetReaderActive(enable);

		} catch (RemoteException e) {
			e.printStackTrace();
			return ClResult.S_ERR;
		}
		return ClResult.S_OK;
	}
	
	/**
	 * Returns the service's active flag. A RemoteException also yields false, so a failed call
	 * looks the same as an inactive reader.
	 */
	public boolean GetActive() {
		boolean enable = false;
		assert mService != null : "Can't bind reader service";
		try {
			enable = mService.GetReaderActive();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return enable;
	}
	
	
	/**
	 * useDelim must be 0..127 inclusive. For example, 128 or -1 returns Err_InvalidParameter
	 * before the service is called.
	 */
	public ClResult SetDataOutputSettings(ReaderOutputConfiguration params) {
        if (params.useDelim > 127 || params.useDelim < 0) {
            return ClResult.Err_InvalidParameter;
        }
		int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.WriteOutputSettings(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}

	/**
	 * Reads the output settings. The useDelim bound applies only when writing.
	 */
	public ClResult GetDataOutputSettings(ReaderOutputConfiguration params) {
        int ret = ClResult.S_ERR.ordinal();
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.ReadOutputSettings(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ClResult.values()[ret];
	}
	
	/**
	 * Returns nothing. A RemoteException is printed and the caller gets no indication that it
	 * happened.
	 */
	public void SetSoftwareTriggerBool(boolean enable){
		assert mService != null : "Can't bind reader service";
		try {
			mService.SetSoftwareTriggerBool(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * ret starts at 0, so when the remote call throws, 0 is what gets passed to
	 * BcReaderType.valueOf.
	 */
	public BcReaderType GetReaderTypeFromService() {
		int ret = 0;
		assert mService != null : "Can't bind reader service";
		try {
			ret = mService.GetScannerType();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return BcReaderType.valueOf(ret);
	}
	
	/**
	 * If GetServiceVersion throws, the initial value of ver is returned unchanged.
	 */
	public String GetBarcodeServiceVer(){
		assert mService != null : "Can't bind reader service";
		String ver = "";
		try {
			ver = mService.GetServiceVersion();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ver;
	}
	
	/*
	 * Bind barcode Service
	 * If it's bound to service, it won't be bound again.
	 * Binding happens only when the service is already running.
	 */
	public void bindBReaderService(){
        // Searches only while not yet connected. If the service is not running, the loop ends
        // without binding and without any error.
        if (!bindServiceFlag){
        	//Looks for the running barcode service.
            ActivityManager am = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
            // Only the first 100 entries from getRunningServices are searched.
            Iterator<ActivityManager.RunningServiceInfo> iterator = am.getRunningServices(100).iterator();
            while (iterator.hasNext()) {
                ActivityManager.RunningServiceInfo service = iterator.next();
                // Picks the service by package name alone, and the first match wins.
                if (service.service.getPackageName().equals("com.mellerix.clbarcodeservice")) {
                    Intent BIService = new Intent();
                    BIService.setComponent(service.service);
                    // bindService is asynchronous. mService stays null until onServiceConnected
                    // runs, and bindServiceFlag is not set here.
                    context.bindService(BIService, conn, BIND_AUTO_CREATE);
                    // Recording the context used for binding lets unbindBReaderService release it
                    // through the same context, even if GetInstance has swapped the static one
                    // since.
                    boundContext = context;
                    return;
                }
            }
        }
	}
	
	/**
	 * Does nothing unless onServiceConnected has run since the last unbind.
	 */
	public void unbindBReaderService()
    {
        if (bindServiceFlag)
        {
            boundContext.unbindService(conn);
            // Clearing the flag lets a later bindBReaderService search and bind again.
            bindServiceFlag = false;
            Log.i("ReaderManager", "unbindBReaderService()");
        }
    }


}
