package com.JOINRF.CODQTD;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerel.kclientlibv40.CDadosCarregados;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Builds MFACT rows for tests that drive the sample project's form (form 1) from the start, and
 * waits for what its scripts do on the worker threads.
 */
class Scripts {

	static final File SAMPLE = new File("src/test/resources/sample/SAMPLE.sql");

	// Separators of ACTPAR (arguments, list items, item fields) and the expression's "+" at depth 1
	static final String ARG = CDadosCarregados.STX, ITEM = CDadosCarregados.EOT, FIELD = CDadosCarregados.ENQ, PLUS = "\u0011101+\u0011101";

	static int order = 10;

	/** A row of form 1 for the event, after the rows written before it; ACTPAR goes in as hex. */
	static String row(String event, int code, String parameter) {
		order++;
		StringBuilder hex = new StringBuilder();
		for (byte b : parameter.getBytes(StandardCharsets.UTF_8))
			hex.append(String.format("%02X", b));
		return "INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES ('1', '-2', '" + event + "', '"
				+ code + "', CAST(X'" + hex + "' AS TEXT), '" + order + "', '" + order + "')";
	}

	/** A row of the form's start event X4. */
	static String x4(int code, String parameter) {
		return row("X4", code, parameter);
	}

	/** Action 300: sets the target (a variable or CTRL(n)) to the string expression. */
	static String set(String target, String expression) {
		return x4(300, target + ARG + "1" + ARG + expression);
	}

	/** Idles the main looper until the view shows the text (scripts run on worker threads). */
	static String waitForText(TextView view, String expected) throws InterruptedException {
		for (int i = 0; i < 1500 && !view.getText().toString().equals(expected); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return view.getText().toString();
	}

	/** The first view of the type in the view's tree (the view itself included), or null. */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}
}
