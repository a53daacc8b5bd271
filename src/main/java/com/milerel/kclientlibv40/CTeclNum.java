/*
 * Shows a numeric entry screen that is set up entirely from the launching Intent's extras, and
 * returns the typed value to the caller. onCreate wires the OK, Clear and Cancel buttons and
 * applies optional label overrides. It builds the keyboard input type from the password, negative
 * and integer flags, and preloads the field with the incoming "m_valor". Both OK and the
 * keyboard's Done action write the text back into "m_valor" on the same Intent and finish with
 * RESULT_OK, while Cancel finishes with RESULT_CANCELED. onResume then focuses the field and
 * raises the soft keyboard.
 */
package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class CTeclNum extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cteclnum);
		final Intent intent = getIntent();

		// Kept in a field because the listeners and the delayed runnable in onResume read it after
		// onCreate returns.
		this.editText = (EditText)findViewById(R.id.CTeclNum_Edit);

		Button btnOk = (Button)findViewById(R.id.CTeclNum_btnOK);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// getIntent returns the launching Intent, so the result carries every incoming
				// extra, with "m_valor" overwritten.
				Intent intent = getIntent();
				// When "m_inteiro" is false, the text is parsed and run through CUtil.DoubleToFixedString
				// with width 19 and "m_maxDecimais" decimals before it is returned, so the caller
				// gets the reformatted text.
				if(!intent.getBooleanExtra("m_inteiro", false)){ //formato double
					CTeclNum.this.editText.setText(CUtil.DoubleToFixedString(CUtil.StringToDouble(CTeclNum.this.editText.getText().toString()), 19, intent.getIntExtra("m_maxDecimais", 0), false));
				}
				intent.putExtra("m_valor", CTeclNum.this.editText.getText().toString());
				CTeclNum.this.setResult(RESULT_OK, intent);
				CTeclNum.this.finish();
			}
		});

		String translatedOk = intent.getStringExtra("m_kbTranslationOk");
		// A non-empty extra replaces the layout's label, and an empty string keeps it.
		if (!(translatedOk.equals(""))) {
			btnOk.setText(translatedOk);
		}

		Button btnClear = (Button)findViewById(R.id.CTeclNum_btnClear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				CTeclNum.this.editText.setText("");
				CTeclNum.this.editText.requestFocus();
			}
		});

		String translatedClear = intent.getStringExtra("m_kbTranslationClear");
		if (!(translatedClear.equals(""))) {
			btnClear.setText(translatedClear);
		}

		Button btnCancel = (Button)findViewById(R.id.CTeclNum_btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				CTeclNum.this.setResult(RESULT_CANCELED, getIntent());
				CTeclNum.this.finish();
			}
		});

		String translatedCancel = intent.getStringExtra("m_kbTranslationCancel");
		if (!(translatedCancel.equals(""))) {
			btnCancel.setText(translatedCancel);
		}

		this.setTitle(intent.getStringExtra("m_title"));

		// Flags are combined with OR. For example, password, negative allowed and non-integer
		// together give the number class with the password variation plus the signed and decimal
		// flags. The password branch assigns instead of ORing, which works because it runs before
		// any other flag is added.
		int idenx = InputType.TYPE_CLASS_NUMBER;

		if (intent.getBooleanExtra("m_password", false))
			idenx = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;

		if (intent.getBooleanExtra("m_allowNegative", false))
			idenx = idenx | InputType.TYPE_NUMBER_FLAG_SIGNED;

		if (!(intent.getBooleanExtra("m_inteiro", false)))
			idenx = idenx | InputType.TYPE_NUMBER_FLAG_DECIMAL;

		this.editText.setInputType(idenx);
		this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView TextView, int actionId, KeyEvent keyEvent) {
					boolean handled = false;
					// Only the Done action is consumed, and returning false for other actions
					// leaves them to default handling. This path mirrors the OK button, including
					// the decimal reformatting.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						Intent intent = getIntent();
						if (!(intent.getBooleanExtra("m_inteiro", false))) {
							//format double
							CTeclNum.this.editText.setText(CUtil.DoubleToFixedString(CUtil.StringToDouble(CTeclNum.this.editText.getText().toString ()), 19, intent.getIntExtra("m_maxDecimais", 0), false));
						}
						intent.putExtra("m_valor", CTeclNum.this.editText.getText().toString());
						CTeclNum.this.setResult(RESULT_OK, intent);
						CTeclNum.this.finish();
						handled = true;
					}
					return handled;
				}
			});

		// Preset as the default result, so leaving the screen any other way, such as with the back
		// key, reports RESULT_CANCELED together with the incoming Intent.
		this.setResult(RESULT_CANCELED, intent);

		this.editText.setText(getIntent().getStringExtra("m_valor"));
		// Puts the cursor after the preloaded text.
		this.editText.setSelection(this.editText.getText().length());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Focus the edit field and show the soft keyboard after a short delay
		Handler handler = new Handler();
		// The runnable reads editText, which is already set because onCreate runs before onResume.
		handler.postDelayed(new Runnable() {
			public void run() {
				CTeclNum.this.editText.requestFocus();
				InputMethodManager inputMethodManager = (InputMethodManager)CTeclNum.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(CTeclNum.this.editText, 0);
			}
		}, 200);
	}

	EditText editText = null;
}
