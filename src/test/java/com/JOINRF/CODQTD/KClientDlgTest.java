package com.JOINRF.CODQTD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.milerel.kclientlibv40.CMyFormDlg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class KClientDlgTest extends Scripts {

	@Test
	public void startShowsTheFirstFormWithItsControlsAndRunsItsStartActions() throws Exception {
		Activity form = StartDriver.startProject(SAMPLE);

		assertTrue(form instanceof CMyFormDlg);
		assertEquals("Type here", ((TextView) form.findViewById(1)).getText().toString());
		assertEquals("OK", ((TextView) form.findViewById(2)).getText().toString());
		// The form's X4 action writes "Hello " + PRJ_NAME into the label.
		assertEquals("Hello SAMPLE", waitForText((TextView) form.findViewById(0), "Hello SAMPLE"));
	}
}
