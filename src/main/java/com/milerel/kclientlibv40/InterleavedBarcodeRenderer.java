/*
 * Draws a barcode of digit pairs onto the canvas, paint and dimensions inherited from
 * BarcodeRenderer. draw emits a start pattern, one ten-element pattern from patternFor for each
 * pair of digits in text, and a stop pattern. encode paints each pattern element as a rectangle
 * and advances marginX as a cursor, so successive patterns sit side by side. Element colours
 * alternate within a pattern, starting with black.
 */
package com.milerel.kclientlibv40;

import android.graphics.Color;
import android.graphics.Rect;

public class InterleavedBarcodeRenderer extends BarcodeRenderer {

	public InterleavedBarcodeRenderer() {
		super();
		barcodeType = 2;
	}

	@Override
	void draw() {
		// Four narrow elements (black, white, black, white), so the first pair pattern starts on
		// black.
		encode( "nnnn" );
		// Steps two characters at a time, so text must have even length; with odd length charAt(i
		// + 1) throws StringIndexOutOfBoundsException. Empty text draws only the start and stop
		// patterns.
		for ( int i = 0; i < text.length(); i += 2 ) {
			// Turns the two digits into one value: "47" gives 4 * 10 + 7 = 47, which selects
			// "nnnnwnnwww".
			String patt = patternFor( ( text.charAt( i ) - '0' ) * 10 + text.charAt( i + 1 ) - '0' );
			encode( patt );
		}
		// Stop pattern: wide black, narrow white, narrow black.
		encode( "wnn" );
	}

	/**
	 * Draws one pattern left to right. 'n' elements are narrowBar wide, all others wideBar wide, and
	 * every element is barHeight tall.
	 */
	@Override
	void encode( String pattern ) {
		int x = marginX;
		for ( int i = 0; i < pattern.length(); i++ ) {
			int size = pattern.charAt( i ) == 'n' ? narrowBar : wideBar;
			// Colour depends on the index within this pattern, not on the whole barcode; table
			// entries have ten letters and the start pattern has four, so each pattern begins on
			// black.
			int color = i % 2 == 0 ? Color.BLACK : Color.WHITE;
			paint.setColor( color );
			canvas.drawRect( new Rect( marginX, this.marginY, marginX + size, this.marginY + barHeight ), paint );
			// marginX is the drawing cursor; after draw it points just past the stop pattern, so
			// drawing again without resetting it continues further right.
			marginX += size;
		}
	}

	/**
	 * Returns a ten-letter pattern for values 0 to 99 and an empty string for any other value, in
	 * which case encode draws nothing for that pair.
	 */
	String patternFor( int value ) {
		String patt = "";
		switch ( value ) {
			case 0:
				patt = "nnnnwwwwnn";
				break;
			case 1:
				patt = "nwnnwnwnnw";
				break;
			case 2:
				patt = "nnnwwnwnnw";
				break;
			case 3:
				patt = "nwnwwnwnnn";
				break;
			case 4:
				patt = "nnnnwwwnnw";
				break;
			case 5:
				patt = "nwnnwwwnnn";
				break;
			case 6:
				patt = "nnnwwwwnnn";
				break;
			case 7:
				patt = "nnnnwnwwnw";
				break;
			case 8:
				patt = "nwnnwnwwnn";
				break;
			case 9:
				patt = "nnnwwnwwnn";
				break;
			case 10:
				patt = "wnnnnwnwwn";
				break;
			case 11:
				patt = "wwnnnnnnww";
				break;
			case 12:
				patt = "wnnwnnnnww";
				break;
			case 13:
				patt = "wwnwnnnnwn";
				break;
			case 14:
				patt = "wnnnnwnnww";
				break;
			case 15:
				patt = "wwnnnwnnwn";
				break;
			case 16:
				patt = "wnnwnwnnwn";
				break;
			case 17:
				patt = "wnnnnnnwww";
				break;
			case 18:
				patt = "wwnnnnnwwn";
				break;
			case 19:
				patt = "wnnwnnnwwn";
				break;
			case 20:
				patt = "nnwnnwnwwn";
				break;
			case 21:
				patt = "nwwnnnnnww";
				break;
			case 22:
				patt = "nnwwnnnnww";
				break;
			case 23:
				patt = "nwwwnnnnwn";
				break;
			case 24:
				patt = "nnwnnwnnww";
				break;
			case 25:
				patt = "nwwnnwnnwn";
				break;
			case 26:
				patt = "nnwwnwnnwn";
				break;
			case 27:
				patt = "nnwnnnnwww";
				break;
			case 28:
				patt = "nwwnnnnwwn";
				break;
			case 29:
				patt = "nnwwnnnwwn";
				break;
			case 30:
				patt = "wnwnnwnwnn";
				break;
			case 31:
				patt = "wwwnnnnnnw";
				break;
			case 32:
				patt = "wnwwnnnnnw";
				break;
			case 33:
				patt = "wwwwnnnnnn";
				break;
			case 34:
				patt = "wnwnnwnnnw";
				break;
			case 35:
				patt = "wwwnnwnnnn";
				break;
			case 36:
				patt = "wnwwnwnnnn";
				break;
			case 37:
				patt = "wnwnnnnwnw";
				break;
			case 38:
				patt = "wwwnnnnwnn";
				break;
			case 39:
				patt = "wnwwnnnwnn";
				break;
			case 40:
				patt = "nnnnwwnwwn";
				break;
			case 41:
				patt = "nwnnwnnnww";
				break;
			case 42:
				patt = "nnnwwnnnww";
				break;
			case 43:
				patt = "nwnwwnnnwn";
				break;
			case 44:
				patt = "nnnnwwnnww";
				break;
			case 45:
				patt = "nwnnwwnnwn";
				break;
			case 46:
				patt = "nnnwwwnnwn";
				break;
			case 47:
				patt = "nnnnwnnwww";
				break;
			case 48:
				patt = "nwnnwnnwwn";
				break;
			case 49:
				patt = "nnnwwnnwwn";
				break;
			case 50:
				patt = "wnnnwwnwnn";
				break;
			case 51:
				patt = "wwnnwnnnnw";
				break;
			case 52:
				patt = "wnnwwnnnnw";
				break;
			case 53:
				patt = "wwnwwnnnnn";
				break;
			case 54:
				patt = "wnnnwwnnnw";
				break;
			case 55:
				patt = "wwnnwwnnnn";
				break;
			case 56:
				patt = "wnnwwwnnnn";
				break;
			case 57:
				patt = "wnnnwnnwnw";
				break;
			case 58:
				patt = "wwnnwnnwnn";
				break;
			case 59:
				patt = "wnnwwnnwnn";
				break;
			case 60:
				patt = "nnwnwwnwnn";
				break;
			case 61:
				patt = "nwwnwnnnnw";
				break;
			case 62:
				patt = "nnwwwnnnnw";
				break;
			case 63:
				patt = "nwwwwnnnnn";
				break;
			case 64:
				patt = "nnwnwwnnnw";
				break;
			case 65:
				patt = "nwwnwwnnnn";
				break;
			case 66:
				patt = "nnwwwwnnnn";
				break;
			case 67:
				patt = "nnwnwnnwnw";
				break;
			case 68:
				patt = "nwwnwnnwnn";
				break;
			case 69:
				patt = "nnwwwnnwnn";
				break;
			case 70:
				patt = "nnnnnwwwwn";
				break;
			case 71:
				patt = "nwnnnnwnww";
				break;
			case 72:
				patt = "nnnwnnwnww";
				break;
			case 73:
				patt = "nwnwnnwnwn";
				break;
			case 74:
				patt = "nnnnnwwnww";
				break;
			case 75:
				patt = "nwnnnwwnwn";
				break;
			case 76:
				patt = "nnnwnwwnwn";
				break;
			case 77:
				patt = "nnnnnnwwww";
				break;
			case 78:
				patt = "nwnnnnwwwn";
				break;
			case 79:
				patt = "nnnwnnwwwn";
				break;
			case 80:
				patt = "wnnnnwwwnn";
				break;
			case 81:
				patt = "wwnnnnwnnw";
				break;
			case 82:
				patt = "wnnwnnwnnw";
				break;
			case 83:
				patt = "wwnwnnwnnn";
				break;
			case 84:
				patt = "wnnnnwwnnw";
				break;
			case 85:
				patt = "wwnnnwwnnn";
				break;
			case 86:
				patt = "wnnwnwwnnn";
				break;
			case 87:
				patt = "wnnnnnwwnw";
				break;
			case 88:
				patt = "wwnnnnwwnn";
				break;
			case 89:
				patt = "wnnwnnwwnn";
				break;
			case 90:
				patt = "nnwnnwwwnn";
				break;
			case 91:
				patt = "nwwnnnwnnw";
				break;
			case 92:
				patt = "nnwwnnwnnw";
				break;
			case 93:
				patt = "nwwwnnwnnn";
				break;
			case 94:
				patt = "nnwnnwwnnw";
				break;
			case 95:
				patt = "nwwnnwwnnn";
				break;
			case 96:
				patt = "nnwwnwwnnn";
				break;
			case 97:
				patt = "nnwnnnwwnw";
				break;
			case 98:
				patt = "nwwnnnwwnn";
				break;
			case 99:
				patt = "nnwwnnwwnn";
				break;

		}
		return patt;
	}


}
