package com.milerel.kclientlibv40;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

public class CMyFormDlg extends Activity {
	public int formId;
	int coordIndex;		// index into the form size arrays for this form
	boolean active;		// true if vertical scrolling is used.
	boolean busy;		// true if horizontal scrolling is used.
	ExpressionEvaluator calculator;
	CMyFormDlg parentForm;
	final Handler uiHandler;

	static final String tokenDelimiter = CDadosCarregados.startOfTextChar;
	static final String argSeparator = CDadosCarregados.endOfTransmitChar;
	
	int[] widths;
	
	int[] heights;

	/* ======================================================================= */
	/** Pairs the bluetooth device whose address is given by the first token
	 *  of the instruction's arguments.
	 */

	
	public void pairBluetooth( StateSnapshot snapshot) {

		CMyToken st = new CMyToken( getFieldName( snapshot), tokenDelimiter);

		String macAddress = CalculaExpressaoStr( st.GetNextToken(), getVars( snapshot));
		
		// Stored in the shared static field, replacing any previous job, so its errorMessage can
		// be read below.
		CDadosCarregados.secondaryPrintJob = new BluetoothPairer();
		
		int pairingState = CDadosCarregados.secondaryPrintJob.pairDevice( macAddress);

		if ( pairingState != 0) {	// zero means success
			
			CDadosCarregados.setPrintCommand( getErrorState( snapshot), -1, 
					"Error pairing bluetooth device!\r\n" + CDadosCarregados.secondaryPrintJob.errorMessage,
					"1.2183", snapshot.index );
			
		} else CDadosCarregados.clearPrintCommand( getErrorState( snapshot));
	}

	/* ======================================================================= */
	/** Retrieves the pairing state of the bluetooth device whose address is
	 *  given by the first token, and stores it in the target named by the
	 *  second token: "1" if paired, "0" if not.
	 */

	
	public void checkBluetoothPairing( StateSnapshot snapshot) {

		CMyToken st = new CMyToken( getFieldName( snapshot), tokenDelimiter);

		String macAddress = CalculaExpressaoStr( st.GetNextToken(), getVars( snapshot));
		// Used as a name, not evaluated as an expression, because it identifies the target to set.
		String fieldName = st.GetNextToken();

		BluetoothPairer pairer = new BluetoothPairer();
		// Acts as an out parameter; its value is only read when checkPaired returns zero.
		BoolResult paired = new BoolResult( false);

		int error = pairer.checkPaired( macAddress, paired);

		if ( error != 0) {
			CDadosCarregados.setPrintCommand( getErrorState( snapshot), -1, 
					"Error determining pairing state!\r\n" + pairer.errorMessage,
					"1.2187", snapshot.index );
			CDadosCarregados.printJob = null;
		} else {
		
			SetTarget( fieldName, paired.value ? "1" : "0", true, false, getVars( snapshot) );
			CDadosCarregados.clearPrintCommand( getErrorState( snapshot));

		}
	}

	/* =============================================================================*/
	/**  Scrolls the form to a position. The first token selects the direction
	 *   (1 = vertical, anything else = horizontal), the second the position.
	 *   The scroll itself runs on the UI thread.
	 */
	
	public void scrollToPosition( StateSnapshot snapshot) {
		
		CMyToken st = new CMyToken( getFieldName( snapshot), tokenDelimiter);

		final int direction = CUtil.StringToInt( CalculaExpressaoNum( st.GetNextToken(), getVars( snapshot)));
		int position = CUtil.StringToInt( CalculaExpressaoNum( st.GetNextToken(), getVars( snapshot)));

		// The anonymous Refreshable can capture only final locals, so the position is copied into
		// a final variable.
		final int position2 = position;

		if ( direction == 1) {	// vertical scroll
			
			if ( ! active) {
				// Returns before scheduling anything, so the requested position is never applied.
				CDadosCarregados.setPrintCommand( getErrorState( snapshot), -311, 
						"Vertical scroll not active on this form!",
						"1.1120", snapshot.index );

				return;
			}
			
			CUtil.runOnUiThread( true, uiHandler, new Refreshable() {
				@Override public void refresh() {

					ScrollView sv;
					
					// Any failure while finding or casting the scroll view, including a wrong view
					// type, skips the scroll silently with no error code.
					try {
						ViewGroup vg = (ViewGroup) findViewById( android.R.id.content);
						sv = (ScrollView) vg.getChildAt(0);	// root view of the activity
						if ( sv == null) return;
					} catch ( Exception cx) { return; }

					// Largest valid offset is the form height minus the visible height. For
					// example, 2000 - 800 gives 1200, so a scaled position of 1500 scrolls to
					// 1200.
					int maxVal = heights[coordIndex] - sv.getHeight();
					// The clamp below applies to the scaled value, not the raw position token.
					int newPosition = scaleCoordinate( position2, 2);
					
					if ( newPosition < 0) newPosition = 0;
					else if ( newPosition > maxVal) newPosition = maxVal;
					
					sv.setScrollY( newPosition);
				}
			});

		} else { // horizontal scroll
			if ( ! busy) {
				CDadosCarregados.setPrintCommand( getErrorState( snapshot), -312, 
						"Horizontal scroll not active on this form!",
						"1.1121", snapshot.index );
				
				return;
			}
			
			CUtil.runOnUiThread( true, uiHandler, new Refreshable() {
				@Override public void refresh() {

					HorizontalScrollView sv = null;
					
					try {
						if ( active) { // the horizontal scroll view sits inside the vertical one
							ViewGroup vg = (ViewGroup) findViewById( android.R.id.content);
							sv = (HorizontalScrollView) ( (ScrollView) vg.getChildAt(0)).getChildAt(0);
							if ( sv == null) return;
						} else {
							ViewGroup vg = (ViewGroup) findViewById( android.R.id.content);
							sv = (HorizontalScrollView) vg.getChildAt(0);	// root view of the activity
							if ( sv == null) return;
						}
						
					} catch ( Exception cx) { return; }

					int maxVal = widths[coordIndex] - sv.getWidth();
					int newPosition = scaleCoordinate( position2, 1);
					
					if ( newPosition < 0) newPosition = 0;
					else if ( newPosition > maxVal) newPosition = maxVal;
					
					sv.setScrollX( newPosition);
				}
			});
			
		}
		
		// Runs right after scheduling the scroll, so failures inside the refresh are not reported
		// through the error state.
		CDadosCarregados.clearPrintCommand( getErrorState( snapshot));		

	}

}
