package com.milerel.kclientlibv40;

import android.graphics.Color;
import android.graphics.Rect;

/**
 * Draws a Code 39 symbol: the start character "*", one character per symbol of the text and the
 * stop character "*". Each character is 5 bars and 4 spaces, 3 of the 9 wide, and is followed by
 * a narrow gap, so it is 7 narrow and 3 wide elements across. Text made only of the 43 Code 39
 * characters is drawn as it is; other text is drawn in Full ASCII Code 39, where every other ASCII
 * character takes two symbols. No check character is added.
 */
public class Code39Encoder extends BarcodeRenderer {

	static final String CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%*";

	/**
	 * Bars and spaces of each character of CHARACTERS, in the same order, starting with a bar;
	 * n = narrow, w = wide.
	 */
	static final String[] PATTERNS = {
		"nnnwwnwnn", "wnnwnnnnw", "nnwwnnnnw", "wnwwnnnnn", "nnnwwnnnw", // 0-4
		"wnnwwnnnn", "nnwwwnnnn", "nnnwnnwnw", "wnnwnnwnn", "nnwwnnwnn", // 5-9
		"wnnnnwnnw", "nnwnnwnnw", "wnwnnwnnn", "nnnnwwnnw", "wnnnwwnnn", // A-E
		"nnwnwwnnn", "nnnnnwwnw", "wnnnnwwnn", "nnwnnwwnn", "nnnnwwwnn", // F-J
		"wnnnnnnww", "nnwnnnnww", "wnwnnnnwn", "nnnnwnnww", "wnnnwnnwn", // K-O
		"nnwnwnnwn", "nnnnnnwww", "wnnnnnwwn", "nnwnnnwwn", "nnnnwnwwn", // P-T
		"wwnnnnnnw", "nwwnnnnnw", "wwwnnnnnn", "nwnnwnnnw", "wwnnwnnnn", // U-Y
		"nwwnwnnnn", "nwnnnnwnw", "wwnnnnwnn", "nwwnnnwnn", "nwnwnwnnn", // Z - . space $
		"nwnwnnnwn", "nwnnnwnwn", "nnnwnwnwn", "nwnnwnwnn"               // / + % *
	};

	public Code39Encoder() {
		super();
		barcodeType = 3;
	}

	/**
	 * Number of characters drawn for text, start and stop included.
	 */
	static int symbolCount( String text ) {
		return symbols( text ).length() + 2;
	}

	/**
	 * The text as Code 39 characters: itself when all of it is in the 43, else its Full ASCII
	 * form. Characters beyond ASCII have no form and are left out.
	 */
	static String symbols( String text ) {
		boolean basic = true;
		for ( int i = 0; i < text.length(); i++ ) {
			if ( CHARACTERS.indexOf( text.charAt( i ) ) < 0 || text.charAt( i ) == '*' ) basic = false;
		}
		if ( basic ) return text;

		StringBuilder s = new StringBuilder();
		for ( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt( i );
			if ( c == 0 ) s.append( "%U" );
			else if ( c == ' ' || c == '-' || c == '.' || ( c >= '0' && c <= '9' ) || ( c >= 'A' && c <= 'Z' ) ) s.append( c );
			else if ( c == '@' ) s.append( "%V" );
			else if ( c == '`' ) s.append( "%W" );
			else if ( c <= 26 ) s.append( '$' ).append( (char) ( 'A' + c - 1 ) );
			else if ( c < ' ' ) s.append( '%' ).append( (char) ( 'A' + c - 27 ) );
			// ! to , then / and : take /A to /L, /O and /Z
			else if ( c <= ',' || c == '/' || c == ':' ) s.append( '/' ).append( (char) ( 'A' + c - '!' ) );
			else if ( c <= '?' ) s.append( '%' ).append( (char) ( 'F' + c - ';' ) );
			else if ( c <= '_' ) s.append( '%' ).append( (char) ( 'K' + c - '[' ) );
			else if ( c <= 'z' ) s.append( '+' ).append( (char) ( 'A' + c - 'a' ) );
			else if ( c <= 127 ) s.append( '%' ).append( (char) ( 'P' + c - '{' ) );
		}
		return s.toString();
	}

	@Override
	void draw() {
		String s = "*" + symbols( text ) + "*";
		for ( int i = 0; i < s.length(); i++ ) {
			// The narrow gap after each character is a space, at an odd position.
			encode( patternFor( s.charAt( i ) ) + "n" );
		}
	}

	/**
	 * Draws one pattern left to right from marginX, bars at even positions and spaces at odd ones;
	 * 'n' elements are narrowBar wide, the others wideBar, and every element is barHeight tall.
	 */
	@Override
	void encode( String pattern ) {
		for ( int i = 0; i < pattern.length(); i++ ) {
			int size = pattern.charAt( i ) == 'n' ? narrowBar : wideBar;
			paint.setColor( i % 2 == 0 ? Color.BLACK : Color.WHITE );
			canvas.drawRect( new Rect( marginX, marginY, marginX + size, marginY + barHeight ), paint );
			marginX += size;
		}
	}

	String patternFor( char c ) {
		return PATTERNS[ CHARACTERS.indexOf( c ) ];
	}
}
