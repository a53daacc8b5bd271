/*
 * Checks that ReaderManager finds a reader service listed as running, binds to it and broadcasts
 * SERVICE_CONNECTED once the main looper runs, then that a symbology enabled through Set_Symbology
 * comes back enabled through Get_Symbology. The service must be listed and bindable before
 * InitInstance, and the looper must run before the broadcasts are checked.
 */
package com.mellerix.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mellerix.barcode.decoder.ClResult;
import com.mellerix.barcode.decoder.Enable_State;
import com.mellerix.barcode.decoderparams.Korean3Of5;
import com.mellerix.barcodebase.IBarcodeReaderServiceInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ReaderManagerTest {

	@Test
	public void enablesASymbologyAndReadsItBackFromTheService() {
		Application app = RuntimeEnvironment.getApplication();
		// The device's reader service, running and bindable (served by the stand-in).
		ComponentName service = new ComponentName("com.mellerix.clbarcodeservice",
				"com.mellerix.clbarcodeservice.MainService");
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = service;
		// The manager is shown this one-entry list of running services, so the reader's service
		// counts as running.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		// Any bind to this component is answered with the given Stub as its binder.
		shadowOf(app).setComponentNameAndServiceForBindService(service,
				new IBarcodeReaderServiceInterface.Stub());

		ReaderManager reader = ReaderManager.InitInstance(app);
		assertNotNull(reader);
		// Bind callbacks reach the main looper as posted work, so nothing is connected until it
		// runs.
		shadowOf(Looper.getMainLooper()).idle();
		boolean connected = false;
		// Folded with |=, any single SERVICE_CONNECTED among all the broadcasts sent is enough.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			connected |= "com.mellerix.barcodebaseapi.SERVICE_CONNECTED".equals(sent.getAction());
		}
		assertTrue(connected);

		Korean3Of5 korean = new Korean3Of5(); // starts disabled
		korean.enable = Enable_State.TRUE;
		assertEquals(ClResult.S_OK, reader.Set_Symbology(korean));

		// A fresh object starts disabled, so reading TRUE here can only come from the reader.
		Korean3Of5 read = new Korean3Of5();
		assertEquals(ClResult.S_OK, reader.Get_Symbology(read));
		assertEquals(Enable_State.TRUE, read.enable);

		reader.Release();
	}
}
