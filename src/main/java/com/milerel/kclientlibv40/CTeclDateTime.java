package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.JOINRF.CODQTD.R;

import java.util.Calendar;

/**
 * Picks a date ("m_useDate") and/or a time ("m_useTime"). The values come in and go back in the
 * launching intent as "m_dateVal" (yyyyMMdd) and "m_timeVal" (HHmmss); an empty value starts the
 * picker at the current date or time.
 */
public class CTeclDateTime extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ctecldatetime);
		final Intent intent = getIntent();

		this.datePicker = (DatePicker)findViewById(R.id.CTeclDateTime_Date);
		this.timePicker = (TimePicker)findViewById(R.id.CTeclDateTime_Time);
		this.timePicker.setIs24HourView(true);

		final boolean useDate = intent.getBooleanExtra("m_useDate", false);
		final boolean useTime = intent.getBooleanExtra("m_useTime", false);
		if (!useDate)
			this.datePicker.setVisibility(View.GONE);
		if (!useTime)
			this.timePicker.setVisibility(View.GONE);

		Calendar now = Calendar.getInstance();
		String dateVal = intent.getStringExtra("m_dateVal");
		if (dateVal != null && dateVal.length() >= 8)
			this.datePicker.updateDate(CUtil.StringToInt(dateVal.substring(0, 4)), CUtil.StringToInt(dateVal.substring(4, 6)) - 1,
					CUtil.StringToInt(dateVal.substring(6, 8)));
		else
			this.datePicker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

		// The picker has no seconds: those of the value passed in are kept.
		String timeVal = intent.getStringExtra("m_timeVal");
		if (timeVal != null && timeVal.length() >= 4) {
			this.timePicker.setCurrentHour(CUtil.StringToInt(timeVal.substring(0, 2)));
			this.timePicker.setCurrentMinute(CUtil.StringToInt(timeVal.substring(2, 4)));
			if (timeVal.length() >= 6)
				this.seconds = timeVal.substring(4, 6);
		}
		else {
			this.timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
			this.timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
		}

		Button btnOk = (Button)findViewById(R.id.CTeclDateTime_btnOK);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = getIntent();
				CTeclDateTime.this.datePicker.clearFocus();
				CTeclDateTime.this.timePicker.clearFocus();
				// Both values go back in the launching intent, so every other extra also returns
				// to the caller.
				if (useDate)
					intent.putExtra("m_dateVal", String.format("%04d%02d%02d", CTeclDateTime.this.datePicker.getYear(),
							CTeclDateTime.this.datePicker.getMonth() + 1, CTeclDateTime.this.datePicker.getDayOfMonth()));
				if (useTime)
					intent.putExtra("m_timeVal", String.format("%02d%02d", CTeclDateTime.this.timePicker.getCurrentHour(),
							CTeclDateTime.this.timePicker.getCurrentMinute()) + CTeclDateTime.this.seconds);
				CTeclDateTime.this.setResult(RESULT_OK, intent);
				CTeclDateTime.this.finish();
			}
		});

		String translatedOk = intent.getStringExtra("m_kbTranslationOk");
		if (!(translatedOk.equals(""))) {
			btnOk.setText(translatedOk);
		}

		Button btnCancel = (Button)findViewById(R.id.CTeclDateTime_btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				CTeclDateTime.this.setResult(RESULT_CANCELED, getIntent());
				CTeclDateTime.this.finish();
			}
		});

		String translatedCancel = intent.getStringExtra("m_kbTranslationCancel");
		if (!(translatedCancel.equals(""))) {
			btnCancel.setText(translatedCancel);
		}

		this.setTitle(intent.getStringExtra("m_title"));

		// Cancelled is the default result. Leaving by any route other than OK returns
		// RESULT_CANCELED with the original intent.
		this.setResult(RESULT_CANCELED, intent);
	}

	/**
	 * Set in onCreate and read by the listeners above.
	 */
	DatePicker datePicker = null;
	TimePicker timePicker = null;
	String seconds = "00";
}
