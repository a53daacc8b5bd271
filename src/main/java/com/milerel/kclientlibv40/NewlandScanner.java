package com.milerel.kclientlibv40;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives the scanner through broadcast intents. While readBarcode is waiting, a result is handed
 * to it through scanLock; at any other time it is posted to the active dialog as a barcode event.
 */
public class NewlandScanner extends BroadcastReceiver
{
	// Variaveis do sistema
	private Context context=null;

	// Variaveis do programa
	private boolean scanPowerOn=false;
	public String sourceName="";
	public String targetName="";
	public String errorMessage="";

	// Variaveis da API sincrona
	private boolean waitingForScan=false;
	private Object scanLock=null;
	private AtomicBoolean scanDone=null;
	private String scanResult="";

	// Funcoes de acesso ao scanner
	public int connect(Context context)
		{
		// Le o fabricante para verificar se eh Newland
		if (!Build.MANUFACTURER.toUpperCase().startsWith("NEWLAND"))
			{
			// The manufacturer check runs before disconnect, so a failed check leaves any existing
			// connection as it was.
			errorMessage="This is not a Newland device!\r\nDetected Device:"+Build.MANUFACTURER;
			return -908;
			}

		// Desconecta do scanner
		disconnect();

		// Gerencia todas as excecoes, regisrando o receptor de eventos do scanner
		try
			{
			// The disconnect call above unregisters any earlier registration, so calling connect
			// repeatedly leaves a single receiver registered.
			this.context=context;
			IntentFilter scanResReceiver=new IntentFilter();
			scanResReceiver.addAction("nlscan.action.SCANNER_RESULT");
			context.registerReceiver(this,scanResReceiver);

			// Configura o modo do scanner
			Intent scanCfgIntent=new Intent("ACTION_BAR_SCANCFG");
			// After connect the scanner is left with power 0. readBarcode and setScanPower turn it
			// on when needed, and disconnect sends mode 1 and power 1.
			scanCfgIntent.putExtra("EXTRA_SCAN_MODE",3);
			scanCfgIntent.putExtra("EXTRA_SCAN_POWER",0);
			context.sendBroadcast(scanCfgIntent);
			}
		catch (Exception e)
			{
			errorMessage="Error initializing scanner!\r\n"+CUtil.describeException(e);
			return -908;
			}

		// Retorna sucesso
		waitingForScan=false;
		return 0;
		}

	public int disconnect()
		{
		// Does nothing and returns 0 when not connected. If unregistering throws, context stays
		// set and -911 is returned.
		if (context!=null)
			{
			try
				{
				// Remove o receptor de eventos
				context.unregisterReceiver(this);

				// Restaura a configuracao do scanner
				Intent scanCfgIntent=new Intent("ACTION_BAR_SCANCFG");
				scanCfgIntent.putExtra("EXTRA_SCAN_MODE",1);
				scanCfgIntent.putExtra("EXTRA_SCAN_POWER",1);
				context.sendBroadcast(scanCfgIntent);

				// Desconecta do scanner
				context=null;
				}
			catch (Exception e)
				{
				errorMessage="Error releasing scanner manager API!\r\n"+CUtil.describeException(e);
				return -911;
				}
			}
		return 0;
		}

	public int setScanPower(boolean power)
		{
		// Verifica se o scanner estah conectado
		if (context==null)
			{
			errorMessage="Not connected to scanner!";
			return -912;
			}

		// Ajusta o estado do scanner
		Intent scanCfgIntent=new Intent("ACTION_BAR_SCANCFG");
		scanCfgIntent.putExtra("EXTRA_SCAN_POWER",power?1:0);
		scanCfgIntent.putExtra("EXTRA_SCAN_MODE",3);
		scanCfgIntent.putExtra("EXTRA_TRIG_MODE",0);
		context.sendBroadcast(scanCfgIntent);
		// Keeps the last requested power state. readBarcode reads it to decide whether to power
		// the scanner back down afterwards.
		scanPowerOn=power;

		// Retorna sucesso
		return 0;
		}

	/**
	 * Blocks for up to timeout milliseconds. With powerOn a scan is triggered; otherwise it only
	 * waits for a scan started on the device. Returns 0, -912 when not connected, or -903 on
	 * timeout.
	 */
	int readBarcode(int timeout,boolean powerOn,StringHolder result,IntHolder encoding)
		{
		// Verifica se o scanner estah conectado
		if (context==null)
			{
			errorMessage="Not connected to scanner!";
			return -912;
			}

		// Guarda o estado de energia do scanner no inicio da leitura
		boolean wasPoweredOn=scanPowerOn;

		// Ajusta o estado do scanner
		if (!wasPoweredOn)
			{
			Intent scanCfgIntent=new Intent("ACTION_BAR_SCANCFG");
			scanCfgIntent.putExtra("EXTRA_SCAN_POWER",1);
			scanCfgIntent.putExtra("EXTRA_SCAN_MODE",3);
			scanCfgIntent.putExtra("EXTRA_TRIG_MODE",0);
			context.sendBroadcast(scanCfgIntent);
			}

		// Dispara a leitura do codigo de barras
		if (powerOn)
			{
			if (!wasPoweredOn)
				CUtil.sleepMillis(200);
			Intent scanIntent=new Intent("nlscan.action.SCANNER_TRIG");
			// The trigger timeout is in whole seconds, clamped to 1..9. For example 3500 ms gives
			// 3, 500 gives 1 and 20000 gives 9. The wait below still uses the full millisecond
			// value.
			int timeout2=timeout/1000;
			if (timeout2<1)
				timeout2=1;
			else
				if (timeout2>9)
					timeout2=9;
			scanIntent.putExtra("SCAN_TIMEOUT",timeout2);
			context.sendBroadcast(scanIntent);
			}

		// Aguarda o resultado da leitura do codigo de barras
		// Each read gets a fresh lock and flag. Success is decided by scanDone, not by how wait
		// returned. By the Java wait contract, a timeout of 0 waits until notified.
		scanLock=new Object();
		scanDone=new AtomicBoolean(false);
		waitingForScan=true;
		synchronized (scanLock)
			{
			try
				{
				// An interrupt is swallowed here; the outcome depends only on scanDone.
				if (!scanDone.get())
					scanLock.wait(timeout);
				}
			catch (Exception e)
				{
				}

			// Verifica se ocorreu time-out
			if (!scanDone.get())
				{
				// Power is turned off only when this call was the one that turned it on.
				if (!wasPoweredOn)
					{
					Intent scanCfgIntent=new Intent("ACTION_BAR_SCANCFG");
					scanCfgIntent.putExtra("EXTRA_SCAN_POWER",0);
					scanCfgIntent.putExtra("EXTRA_SCAN_MODE",3);
					context.sendBroadcast(scanCfgIntent);
					}
				waitingForScan=false;
				errorMessage="Timeout waiting for scan!";
				return -903;
				}
			}

		// Salva o codigo de barras na saida
		result.value=scanResult;
		encoding.value=0;

		// Desliga o scanner
		if (!wasPoweredOn)
			{
			Intent scanCfgIntent=new Intent("ACTION_BAR_SCANCFG");
			scanCfgIntent.putExtra("EXTRA_SCAN_POWER",0);
			scanCfgIntent.putExtra("EXTRA_SCAN_MODE",3);
			context.sendBroadcast(scanCfgIntent);
			}

		// Retorna sucesso
		waitingForScan=false;
		return 0;
		}

	// Funcoes de suporte
	@Override
	public void onReceive(Context localContext,Intent intent)
		{
		// Broadcasts that arrive after disconnect are ignored. Results with a state other than
		// "ok", or with a missing or empty barcode, are dropped.
		if (context==null)
			return;
		String state=intent.getStringExtra("SCAN_STATE");
		if (state!=null)
			if (state.equals("ok"))
				{
				String scanResults;
				scanResults=intent.getStringExtra("SCAN_BARCODE1");
				if (scanResults!=null)
					if (scanResults.length()>0)
						{
						if (waitingForScan)
							{
							// Entrega o resultado para a leitura sincrona em espera
							scanResult=scanResults;
							// The flag is set before notify so the woken reader sees a delivered
							// result.
							scanDone.set(true);
							synchronized (scanLock)
								{
								scanLock.notify();
								}
							}
						else
							CDadosCarregados.currentForm.confirmAndSetTargets(sourceName,scanResults,targetName,"0");
						}
				return;
				}
		}
	/**
	 * The arguments are ignored. Returns -912 when not connected, otherwise -917.
	 */
	int unsupportedWithIntArray(int[] count0,int rowCharCount)
		{
		if (context==null)
			{
			errorMessage="Not connected to scanner!";
			return -912;
			}
		errorMessage="Function not supported by this API!";
		return -917;
		}

	/**
	 * Same contract as unsupportedWithIntArray: -912 when not connected, else -917.
	 */
	int unsupportedWithArrayHolder(IntArrayHolder symbologies,IntHolder monoBrightnessThreshold)
		{
		if (context==null)
			{
			errorMessage="Not connected to scanner!";
			return -912;
			}
		errorMessage="Function not supported by this API!";
		return -917;
		}
	}
