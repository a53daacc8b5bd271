package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.JOINRF.CODQTD.R;

/**
 * Edits one text passed in "m_texto" and returns it under the same key in the launching intent.
 * "m_maxCar" limits its length; "m_checkCaps" starts the keyboard in capitals and "m_checkShift"
 * with a capital first letter.
 */
public class CTeclAlNum extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cteclalnum);
		final Intent intent = getIntent();

		this.editText = (EditText)findViewById(R.id.CTeclAlNum_Edit);

		Button btnOk = (Button)findViewById(R.id.CTeclAlNum_btnOK);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The value goes back in the launching intent itself, so every other extra also
				// returns to the caller.
				Intent intent = getIntent();
				intent.putExtra("m_texto", CTeclAlNum.this.editText.getText().toString());
				CTeclAlNum.this.setResult(RESULT_OK, intent);
				CTeclAlNum.this.finish();
			}
		});

		String translatedOk = intent.getStringExtra("m_kbTranslationOk");
		if (!(translatedOk.equals(""))) {
			btnOk.setText(translatedOk);
		}

		Button btnClear = (Button)findViewById(R.id.CTeclAlNum_btnClear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				CTeclAlNum.this.editText.setText("");
				CTeclAlNum.this.editText.requestFocus();
			}
		});

		String translatedClear = intent.getStringExtra("m_kbTranslationClear");
		if (!(translatedClear.equals(""))) {
			btnClear.setText(translatedClear);
		}

		Button btnCancel = (Button)findViewById(R.id.CTeclAlNum_btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				CTeclAlNum.this.setResult(RESULT_CANCELED, getIntent());
				CTeclAlNum.this.finish();
			}
		});

		String translatedCancel = intent.getStringExtra("m_kbTranslationCancel");
		if (!(translatedCancel.equals(""))) {
			btnCancel.setText(translatedCancel);
		}

		this.setTitle(intent.getStringExtra("m_title"));

		int inputType = InputType.TYPE_CLASS_TEXT;
		if (intent.getBooleanExtra("m_password", false))
			inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
		if (intent.getBooleanExtra("m_multiLine", false))
			inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		if (intent.getBooleanExtra("m_checkCaps", false))
			inputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
		if (intent.getBooleanExtra("m_checkShift", false))
			inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		this.editText.setInputType(inputType);
		this.editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(intent.getIntExtra("m_maxCar", 10000)) });

		this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView TextView, int actionId, KeyEvent keyEvent) {
					boolean handled = false;
					// The keyboard's Done action confirms exactly like the OK button.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						Intent intent = getIntent();
						intent.putExtra("m_texto", CTeclAlNum.this.editText.getText().toString());
						CTeclAlNum.this.setResult(RESULT_OK, intent);
						CTeclAlNum.this.finish();
						handled = true;
					}
					return handled;
				}
			});

		// Cancelled is the default result. Leaving by any route other than OK or Done returns
		// RESULT_CANCELED with the original intent.
		this.setResult(RESULT_CANCELED, intent);

		this.editText.setText(intent.getStringExtra("m_texto"));
		// Places the caret after the prefilled text.
		this.editText.setSelection(this.editText.getText().length());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Focus the edit field and show the soft keyboard once the window has focus.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				CTeclAlNum.this.editText.requestFocus();
				InputMethodManager inputMethodManager = (InputMethodManager)CTeclAlNum.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(CTeclAlNum.this.editText, 0);
			}
		}, 200);
	}

	/**
	 * Set in onCreate and read by every listener above.
	 */
	EditText editText = null;
}
