package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CMyFormDlg extends Activity {
	static final String tokenDelimiter=CDadosCarregados.startOfTextChar;
	static final String argSeparator=CDadosCarregados.endOfTransmitChar;
	static final String cellDelimiter=CDadosCarregados.enquiryChar;

	final Handler uiHandler;

	ExpressionEvaluator calculator;
	
	int backgroundColor, backgroundMode;
	double elapsedSeconds;
	int[]bufferQ;
    String lastResult;

	CMyFormDlg parentForm;
	boolean captureFlag;

	Runnable pendingAction;

	boolean flagV;
	
	/**
	 * The field holds tokens split by tokenDelimiter: four skipped, then action, data, mime type,
	 * extras, launch mode (3 broadcast, 1 wait for result, else start), result target and result
	 * extras.
	 */
	void launchIntent (final StateSnapshot b) 
	{
		CMyToken mt=new CMyToken (getFieldName(b), tokenDelimiter);
		mt.GetNextToken();
		mt.GetNextToken();
		mt.GetNextToken();
		mt.GetNextToken();
		final String action=CalculaExpressaoStr(mt.GetNextToken(), getVars(b));
		final Intent intent=new Intent(action);
		final String dataText=CalculaExpressaoStr(mt.GetNextToken(), getVars(b));
		final String mimeType=CalculaExpressaoStr(mt.GetNextToken(), getVars(b));
		String s, s2;
		Uri uri;
		if(dataText.length()>0)
		{
			// An existing local path becomes a file Uri. Any other text is parsed as a Uri string.
			File file=new File(CUtil.normalizePath(dataText)); 
			if(file.exists()) { // then it is a file; must construct a Uri!
				uri=Uri.fromFile(file); 
				if(mimeType.length()==0)
				{
					// The mime type is guessed from the extension only when none was given. It is
					// looked up as written, then lowercased. If nothing is found, only the data is
					// set.
					s2=CUtil.nthFieldChar(dataText, 1, '.');
					if(!s2.equals(""))
					{
						s=MimeTypeMap.getSingleton().getMimeTypeFromExtension(s2);
						if(s==null) {
							s=MimeTypeMap.getSingleton().getMimeTypeFromExtension(s2.toLowerCase());
							if(s==null) s="";
						}
					}
					else s=mimeType;
				}
				else s=mimeType;
			}
			else {
				uri=Uri.parse(dataText);
				s=mimeType;
			}
			// setType alone would clear the data, so both are set together
			if(s.length() > 0)
				intent.setDataAndType(uri, s);
			else
				intent.setData(uri);
		}
		else
		{
			if(mimeType.length() > 0)
				intent.setType(mimeType);
		}
		String name, value;
		s=mt.GetNextToken();
		final String extrasSpec=s;
		// Each extra is a name, a type code and a value, split by cellDelimiter. Unknown type
		// codes are skipped.
		for(CMyToken mt2=new CMyToken(s, argSeparator); mt2.HasTokens(); )
		{
			CMyToken mt3=new CMyToken(mt2.GetNextToken(), cellDelimiter);
			name=CalculaExpressaoStr(mt3.GetNextToken(), getVars(b));
			switch (CUtil.StringToInt(CalculaExpressaoNum(mt3.GetNextToken(), getVars(b))))
			{
			case 1: // int
				intent.putExtra(name, CUtil.StringToInt(CalculaExpressaoNum(mt3.GetNextToken(), getVars(b)))); 
				break;
			case 2: // long
				intent.putExtra(name, CUtil.StringToLong(CalculaExpressaoNum(mt3.GetNextToken(), getVars(b)))); 
				break;
			case 3: // short
				// The value is cut to 16 bits without a range check, so 70000 arrives as 4464
				// (70000 - 65536) and 40000 arrives as -25536.
				intent.putExtra(name, (short)CUtil.StringToInt(CalculaExpressaoNum(mt3.GetNextToken(), getVars(b)))); 
				break;
			case 4: // boolean
				intent.putExtra(name, (CUtil.StringToInt(CalculaExpressaoNum(mt3.GetNextToken(), getVars(b)))!=0)); 
				break;
			case 5: // float
				intent.putExtra(name, (float)CUtil.StringToDouble(CalculaExpressaoNum(mt3.GetNextToken(), getVars(b)))); 
				break;
			case 6: // double
				intent.putExtra(name, CUtil.StringToDouble(CalculaExpressaoNum(mt3.GetNextToken(), getVars(b)))); 
				break;
			case 100: // string as uri
				value=CalculaExpressaoStr(mt3.GetNextToken(), getVars(b));
				File file=new File(CUtil.normalizePath(value));
				if(file.exists())
					intent.putExtra(name, Uri.fromFile(file)); 
				else
					intent.putExtra(name, Uri.parse(value)); 
				break;
			case 101: // string
				intent.putExtra(name, CalculaExpressaoStr(mt3.GetNextToken(), getVars(b))); 
				break;
			case 102: // charsequence
				intent.putExtra(name, (CharSequence)CalculaExpressaoStr(mt3.GetNextToken(), getVars(b))); 
				break;
			case 103: // char
				// The appended '\0' lets an empty result give '\0' instead of throwing. "abc"
				// sends 'a'.
				intent.putExtra(name, (CalculaExpressaoStr(mt3.GetNextToken(), getVars(b))+'\0').charAt(0)); 
				break;
			case 104: // byte
				intent.putExtra(name, CUtil.charToByte((CalculaExpressaoStr(mt3.GetNextToken(), getVars(b))+'\0').charAt(0))); 
				break;
			}
		}
		final int launchMode=CUtil.StringToInt(CalculaExpressaoNum(mt.GetNextToken(), getVars(b)));
		// Both shared flags are reset before launching. The wait loop below ends only when
		// stopRequested turns true again, and a null pendingIntent means no result extras are
		// read.
		CDadosCarregados.pendingIntent=null;
		CDadosCarregados.stopRequested=false;
		final BoolResult br=new BoolResult(false);
		CUtil.runOnUiThread(true, uiHandler, new Refreshable(){@Override public void refresh() {
			boolean worked=false;
			try{
				if(launchMode==3) // background broadcast
					sendBroadcast(intent);
				else if(launchMode==1) // needs to expect a result...
					startActivityForResult(intent, 10);
				else
					startActivity(intent);
			}
			catch(Exception e){
				// with only an action given, try it as the package name of an app to launch
				if(dataText.equals("")&&mimeType.equals("") && extrasSpec.equals(""))
				{
					try{
						// This is null when no launchable package has that name. Then worked stays
						// false and the original exception is reported.
						Intent i=getPackageManager().getLaunchIntentForPackage(action);
						if(i!=null){
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							if(launchMode==3) { // background broadcast
								sendBroadcast(i);
								worked=true;
							}
							else if(launchMode==1) { // needs to expect a result...
								startActivityForResult(i, 10);
								worked=true;
							}
							else {
								startActivity(i); 
								worked=true;
							}
						}
					}
					catch(Exception e2){}
				}
				// Reached only when the direct launch and any package fallback both failed.
				// br.value stays true, so no result values are written.
				if(!worked){
					CDadosCarregados.setPrintCommand(getErrorState(b), -4, e.toString(), "1.147", b.index);
					br.value=true;
					CDadosCarregados.stopRequested=true; // releases the waiting loop below
				}
			} }});
		// Only mode 1 blocks this thread, polling every 250 ms until stopRequested is set. A
		// failed launch also sets it, so the loop ends in that case as well.
		if(launchMode==1) {
			while(!CDadosCarregados.stopRequested)
				CUtil.sleepMillis(250);
			if(!br.value) {
				// The first result token receives the current sequenceCounter value. The next
				// token lists the extras to read back, in the same name/type/target cell layout as
				// the outgoing extras.
				SetTarget(mt.GetNextToken(), CUtil.intToString(CDadosCarregados.sequenceCounter.get()), true, false, getVars(b));
				name=mt.GetNextToken();
				if(CDadosCarregados.pendingIntent!=null){
					for(CMyToken mt2=new CMyToken(name, argSeparator); mt2.HasTokens(); )
					{
						CMyToken mt3=new CMyToken(mt2.GetNextToken(), cellDelimiter);
						name=CalculaExpressaoStr(mt3.GetNextToken(), getVars(b));
						switch (CUtil.StringToInt(CalculaExpressaoNum(mt3.GetNextToken(), getVars(b))))
						{
						case 1: // int
							SetTarget(mt3.GetNextToken(), CUtil.intToString(CDadosCarregados.pendingIntent.getIntExtra(name, 0)), true, false, getVars(b));
							break;
						case 2: // long
							SetTarget(mt3.GetNextToken(), CUtil.LongToString(CDadosCarregados.pendingIntent.getLongExtra(name, 0)), true, false, getVars(b));
							break;
						case 3: // short
							SetTarget(mt3.GetNextToken(), CUtil.intToString(CDadosCarregados.pendingIntent.getShortExtra(name, (short)0)), true, false, getVars(b));
							break;
						case 4: // boolean
							SetTarget(mt3.GetNextToken(), 
									CUtil.intToString(CDadosCarregados.pendingIntent.getBooleanExtra(name, false)?1:0), 
									true, false, getVars(b));
							break;
						case 5: // float
							SetTarget(mt3.GetNextToken(), CUtil.DoubleToString(CDadosCarregados.pendingIntent.getFloatExtra(name, 0), 15, 6), true, false, getVars(b)); 
							break;
						case 6: // double
							SetTarget(mt3.GetNextToken(), CUtil.DoubleToString(CDadosCarregados.pendingIntent.getDoubleExtra(name, 0), 15, 6), true, false, getVars(b)); 
							break;
						case 100: // string as uri
							s=CDadosCarregados.pendingIntent.getStringExtra(name);
							if(s==null) {
								// With no string extra under this name, the names "data" and
								// "datastring" (any case) fall back to the result's data Uri text.
								// Any other miss yields "".
								if(name.equalsIgnoreCase("data")||name.equalsIgnoreCase("datastring"))
									s=CDadosCarregados.pendingIntent.getDataString();
								if(s==null)s="";
							}
							SetTarget(mt3.GetNextToken(), s, true, true, getVars(b)); 
							break;
						case 101: // string
							s=CDadosCarregados.pendingIntent.getStringExtra(name);
							if(s==null) {
								if(name.equalsIgnoreCase("data")||name.equalsIgnoreCase("datastring"))
									s=CDadosCarregados.pendingIntent.getDataString();
								if(s==null)s="";
							}
							SetTarget(mt3.GetNextToken(), s, true, true, getVars(b)); 
							break;
						case 102: // charsequence
							s=(String)CDadosCarregados.pendingIntent.getCharSequenceExtra(name);
							if(s==null)s="";
							SetTarget(mt3.GetNextToken(), s, true, true, getVars(b)); 
							break;
						case 103: // char
							SetTarget(mt3.GetNextToken(), String.valueOf(CDadosCarregados.pendingIntent.getCharExtra(name, '\0')), true, true, getVars(b)); 
							break;
						case 104: // byte
							SetTarget(mt3.GetNextToken(), String.valueOf(CDadosCarregados.pendingIntent.getByteExtra(name, (byte)0)), true, true, getVars(b)); 
							break;
						}
					}
				}
				// The error state is cleared only on success. A failed launch keeps the -4 error
				// set in the callback.
				CDadosCarregados.clearPrintCommand(getErrorState(b));
			}
		}
		else
			CDadosCarregados.clearPrintCommand(getErrorState(b));
	}
	
	/**
	 * Tokens are: kind (2 or 3 video, else photo), unused, video quality, max seconds, two unused,
	 * folder, file name, unused, target variable. Unused tokens are still evaluated so later ones
	 * keep their positions.
	 */
	void captureMedia (final StateSnapshot b) 
	{
		CMyToken mt=new CMyToken(getFieldName(b), tokenDelimiter);
		String quality=CalculaExpressaoNum(mt.GetNextToken(), getVars(b)); // 2 or 3=video, otherwise photo
		CalculaExpressaoNum(mt.GetNextToken(), getVars(b));
		String quality2=CalculaExpressaoNum(mt.GetNextToken(), getVars(b)); // 3=low video quality, otherwise high
		final String maxSeconds=CalculaExpressaoNum(mt.GetNextToken(), getVars(b));
		CalculaExpressaoNum(mt.GetNextToken(), getVars(b));
		CalculaExpressaoNum(mt.GetNextToken(), getVars(b));
		final String finalPathParent=CUtil.normalizePath(
				CalculaExpressaoStr(mt.GetNextToken(), getVars(b)));
		String s=CUtil.normalizePath(CalculaExpressaoStr(mt.GetNextToken(), getVars(b)));
		CalculaExpressaoStr(mt.GetNextToken(), getVars(b));
		final String targetMedia=mt.GetNextToken();
		final String finalPath=CUtil.withPathSeparator(finalPathParent, false)+s;
		File file=new File(finalPath);
		// An existing file is never overwritten. The capture is not started at all.
		if(file.exists())
			CDadosCarregados.setPrintCommand(getErrorState(b), -1, "Target file already exists!", "1.1753", b.index);
		else
		{
			// The wait loops below end when connectionCounter leaves 0, and -1 means the user
			// canceled. It must be reset before each capture.
			CDadosCarregados.connectionCounter.set(0);
			if(CUtil.StringToInt(quality)!=2 && CUtil.StringToInt(quality)!=3) // not video
			{
				if(!CUtil.hasActivityForAction(this, MediaStore.ACTION_IMAGE_CAPTURE))
					CDadosCarregados.setPrintCommand(getErrorState(b), -1, "No application found for taking photos!", "1.1583", b.index);
				else
				{
					final File tempImage=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Ktmp_imageK");
					// Removing the old temp file keeps a previous capture from being copied.
					tempImage.delete();
					// The data store is paused during capture and restarted only if it was running
					// before.
					final boolean wasActive=CDadosCarregados.dataStore.isActive();
					if(wasActive)
						CDadosCarregados.dataStore.stop();
					CUtil.runOnUiThread(true, uiHandler, new Refreshable(){@Override public void refresh() {
						Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImage));
						startActivityForResult(intent, 8); } });
					while(CDadosCarregados.connectionCounter.get()==0)
						CUtil.sleepMillis(250);
					if(wasActive)
						CDadosCarregados.dataStore.start(this);
					if(CDadosCarregados.connectionCounter.get()==-1)
						CDadosCarregados.setPrintCommand(getErrorState(b), -1, "User canceled photo!", "1.728", b.index);
					else
					{
						try
						{
							FileInputStream fis=new FileInputStream(tempImage);
							FileOutputStream fos=new FileOutputStream(file);
							byte[] buffer=new byte[1024];
							int length;
							// The temp file is copied in 1 KB chunks. A read returning 0 or -1
							// ends the copy.
							while((length=fis.read(buffer))>0)
								fos.write(buffer, 0, length);
							fis.close();
							fos.close();
							tempImage.delete();
						}
						catch (Exception e) 
						{
							CDadosCarregados.setPrintCommand(getErrorState(b), -1, "Error copying image to final destination!\r\n"+e.getMessage(), "1.1750", b.index);
							// Returning here leaves the error set and the target variable
							// unchanged.
							return;
						}
						SetTarget(targetMedia, finalPath, true, true, getVars(b));
						CDadosCarregados.clearPrintCommand(getErrorState(b));
					}
				}
			}
			else // videos
			{
				if(!CUtil.hasActivityForAction(this, MediaStore.ACTION_VIDEO_CAPTURE))
					CDadosCarregados.setPrintCommand(getErrorState(b), -1, "No application found for taking videos!", "1.1751", b.index);
				else
				{
					final File tempVideo=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Ktmp_videoK");
					tempVideo.delete();
					final boolean wasActive=CDadosCarregados.dataStore.isActive();
					if(wasActive)
						CDadosCarregados.dataStore.stop();
					CUtil.runOnUiThread(true, uiHandler, new Refreshable(){@Override public void refresh() {
						Intent intent=new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
						// Quality code 3 asks for low quality (0), and anything else asks for high
						// (1).
						if(CUtil.StringToInt(quality2)==3)
							intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
						else
							intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
						// The limit is in seconds.
						intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, CUtil.StringToInt(maxSeconds));
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempVideo));
						startActivityForResult(intent, 8); }});
					while(CDadosCarregados.connectionCounter.get()==0)
						CUtil.sleepMillis(250);
					if(wasActive)
						CDadosCarregados.dataStore.start(this);
					if(CDadosCarregados.connectionCounter.get()==-1)
						CDadosCarregados.setPrintCommand(getErrorState(b), -1, "User canceled video!", "1.729", b.index);
					else
					{
						try
						{
							FileInputStream fis=new FileInputStream(tempVideo);
							FileOutputStream fos=new FileOutputStream(file);
							byte[] buffer=new byte[1024];
							int length;
							while((length=fis.read(buffer))>0)
								fos.write(buffer, 0, length);
							fis.close();
							fos.close();
						}
						catch (Exception e) 
						{
							CDadosCarregados.setPrintCommand(getErrorState(b), -1, "Error copying video to final destination!\r\n"+e.getMessage(), "1.1752", b.index);
							return;
						}
						SetTarget(targetMedia, finalPath, true, true, getVars(b));
						CDadosCarregados.clearPrintCommand(getErrorState(b));
					}
				}
			}
		}
	}
}
