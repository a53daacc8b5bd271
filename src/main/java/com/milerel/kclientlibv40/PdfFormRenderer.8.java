package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;

/// PdfFormRenderer
///
/// Lays out form text fields and emits them as printer text commands.
/// Positions are given in form units and scaled by dotsPerUnit.
///
public class PdfFormRenderer
{	
	PdfDocument.PageInfo	pageInfo;
	CMyFormDlg		formDialog;
	PrintTarget		printTarget;
	PdfDocument 	pdfDocument;
	boolean			active;
	
	String		carriageReturn;
	String		commandEnd;
	
	double		xPosition;
	double		baseY;
	
	String		fontName;
	double		fontSize;
	double		lineHeight;
	double		dotsPerUnit;
	double		leftMargin;
	double		lineSpacing2;

	/// fitText
	/// Truncates the text so that it fits the given width, using the
	/// character width of the current font.
	/// @param text		The text to fit.
	/// @param width	The available width.
	/// @return The text, truncated if needed.
	///
	String fitText( String text, double width )
	{
		// A font name not listed below keeps a width of 1.0 per character, so the width is taken
		// as a character count.
		double charWidth = 1.0;

		if ( fontName.equalsIgnoreCase("A") ) {
			charWidth = fontSize == 0.0 ? 6.0 / (float) dotsPerUnit : (1.0 + fontSize * dotsPerUnit) / (float) dotsPerUnit;
		}
		else if ( fontName.equalsIgnoreCase("B") ) {
			charWidth = fontSize == 0.0 ? 9.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 2.0) / (float) dotsPerUnit;
		}
		else if ( fontName.equalsIgnoreCase("C") ) {
			charWidth = fontSize == 0.0 ? 12.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 2.0) / (float) dotsPerUnit;
		}
		else if ( fontName.equalsIgnoreCase("D") ) {
			charWidth = fontSize == 0.0 ? 12.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 2.0) / (float) dotsPerUnit;
		}
		else if ( fontName.equalsIgnoreCase("E") ) {
			charWidth = fontSize == 0.0 ? 20.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 5.0) / (float) dotsPerUnit;
		}
		else if ( fontName.equalsIgnoreCase("F") ) {
			charWidth = fontSize == 0.0 ? 16.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 3.0) / (float) dotsPerUnit;
		}
		else if ( fontName.equalsIgnoreCase("G") ) {
			charWidth = fontSize == 0.0 ? 48.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 8.0) / (float) dotsPerUnit;
		}
		else if ( fontName.equalsIgnoreCase("H") ) {
			charWidth = fontSize == 0.0 ? 19.0 / (float) dotsPerUnit : (fontSize * dotsPerUnit + 6.0) / (float) dotsPerUnit;
		}

		// One character is kept back as a margin. For example, width 100 and charWidth 12 give
		// floor(8.33) - 1 = 7 characters.
		int maxChars = (int) Math.floor( width / charWidth ) - 1;
		return text.length() > maxChars ? CUtil.left( text, maxChars ) : text;
	}

	/// writeTextField
	/// Emits the printer commands for the specified text field.
	/// @param text				The text to print.
	/// @param align			The requested alignment ("R", "C" or other for left).
	/// @param printerXPos		The X coordinate.
	/// @param printerYPos		A Y coordinate; -1 keeps the current line, other negative values move to the next line.
	/// @param widthOrOptions	The field width.
	/// @return true
	///
	boolean writeTextField( String text, String align, String printerXPos, String printerYPos, String widthOrOptions)
	{
        boolean retVal = false;
        int yPos;
        String formatString;

        // When errorCode is -4, fields are written as ZPL, and the text is cut by font width
        // rather than aligned by padding.
        if ( CDadosCarregados.errorCode == -4 ) {
            formatString = fitText( text, CUtil.StringToDouble( widthOrOptions ) );
        }
        else if (align.equalsIgnoreCase("R")) 
            formatString = fitToWidth(text, (double) CUtil.StringToInt(widthOrOptions)); 
        else 	
            if (align.equalsIgnoreCase("C")) 
                formatString = centerToWidth(text, (double) CUtil.StringToInt(widthOrOptions)); 
            else 
                formatString = fitToWidthTrimmed(text, (double) CUtil.StringToInt(widthOrOptions)); 

        yPos = CUtil.StringToInt(printerYPos);

        ensureSpace( CUtil.StringToDouble( printerYPos ), lineHeight + 1.0 );

        if ( CDadosCarregados.errorCode == -3 ) {

            if (align.equalsIgnoreCase("C")) {
                // The position is sent in printer dots: (x + width + leftMargin) * dotsPerUnit.
                double cX = (CUtil.StringToDouble( printerXPos ) + CUtil.StringToDouble( widthOrOptions ) + leftMargin)*dotsPerUnit;

                appendText( "CENTER " + CUtil.DoubleToString(cX, 12, 0) + carriageReturn + commandEnd );
            }
            else
            {
                if (align.equalsIgnoreCase("R")) {
                    double cX = (CUtil.StringToDouble( printerXPos ) + CUtil.StringToDouble( widthOrOptions ) + leftMargin)*dotsPerUnit;

                    appendText( "RIGHT " + CUtil.DoubleToString(cX, 12, 0) + carriageReturn + commandEnd );
                }
        	}
        }

        if (yPos >= 0) {
            if ( CDadosCarregados.errorCode == -4 ) { 
                //ZPL field commands
                appendText( "^FO" + scaleAndFormat( printerXPos ) + "," + CUtil.DoubleToString( (yPos + baseY ) * dotsPerUnit, 12, 0 ) + 
                "^FB" + scaleAndFormat( widthOrOptions ) + ",1,0," + align + "^FD" + formatString + "^FS");
            }
            else { 
                //TEXT commands
                appendText( "TEXT " + fontName + " " + CUtil.DoubleToString( fontSize, 12, 0 ) + " " + scaleAndFormat( printerXPos ) + 
                " " + scaleAndFormat( CUtil.DoubleToString( yPos + baseY, 12, 3 ) ) + " " + formatString + carriageReturn + commandEnd );
            }
            // xPosition holds the Y of the last written line in form units, including baseY, so
            // that later fields with a Y of -1 or below can follow it.
            xPosition = yPos + baseY;
        }
        else {
            if (yPos == -1) {
                if ( CDadosCarregados.errorCode == -4 ) { 
                    //ZPL field commands
                    appendText( "^FO" + scaleAndFormat( printerXPos ) + "," + CUtil.DoubleToString( xPosition * dotsPerUnit, 12, 0 ) + 
                    "^FB" + scaleAndFormat( widthOrOptions ) + ",1,0," + align + "^FD" + formatString + "^FS");
                }
                else {
                    //TEXT commands
                    appendText( "TEXT " + fontName + " " + CUtil.DoubleToString( fontSize, 12, 0 ) + " " + scaleAndFormat( printerXPos ) + 
                    " " + scaleAndFormat( CUtil.DoubleToString( xPosition, 12, 3 ) ) + " " + formatString + carriageReturn + commandEnd );
                }
            }
            else {
                // Any negative Y other than -1 moves down by lineSpacing2 before writing. The
                // reset at the end of this method makes that step equal to lineHeight from the
                // second field on.
                xPosition += lineSpacing2;
                if ( CDadosCarregados.errorCode == -4 ) { 
                    //ZPL field commands
                    appendText( "^FO" + scaleAndFormat( printerXPos ) + "," + CUtil.DoubleToString( xPosition * dotsPerUnit, 12, 0 ) + 
                    "^FB" + scaleAndFormat( widthOrOptions ) + ",1,0," + align + "^FD" + formatString + "^FS");
                }
                else {
                    //TEXT commands
                    appendText( "TEXT " + fontName + " " + CUtil.DoubleToString( fontSize, 12, 0 ) + " " + scaleAndFormat( printerXPos ) + 
                    " " + scaleAndFormat( CUtil.DoubleToString( xPosition, 12, 3 ) ) + " " + formatString + carriageReturn + commandEnd );
                }
            }
        }

        // CENTER and RIGHT stay in force on the printer, so LEFT is sent after each centered or
        // right-aligned field so that later fields are left-aligned again.
        if ( ( CDadosCarregados.errorCode == -3 ) && ( ( align.equalsIgnoreCase("C") ) || ( align.equalsIgnoreCase("R") ) ) ) {
            appendText( "LEFT" + carriageReturn + commandEnd );
        }

        retVal = true;

        // The next "next line" move uses the current lineHeight, whatever lineSpacing2 was before.
        lineSpacing2 = lineHeight;
		return retVal;
	}

	/// wrapText
	/// Takes from the buffer the next line of text that fits within the specified width.
	/// @param buffer	The text to render; the returned line is removed from it.
	/// @param width	The width to fit the text within.
	/// @return The text fitted
	///
	String wrapText( StringHolder buffer, int width )
	{
		String	retVal;
		int		t = 0;
		int		t1 = 0;
		
		int cr = 13;

        double len;

        // An empty buffer gives an empty line and is left unchanged.
        if ( buffer.value.equals("")) 
            retVal = "";
        else {

		t = buffer.value.indexOf(cr);

        // A carriage return (13) ends the line only if the text before it fits. Otherwise the text
        // is split at spaces, and the carriage return stays inside a word.
        if ( ( t >= 0 ) && ( ( CDadosCarregados.errorCode == -3 ? measureText( CUtil.left( buffer.value, t ) ) : CUtil.left( buffer.value, t ).length() ) <= width ) ) {
            retVal = CUtil.left(buffer.value,t);
            buffer.value = CUtil.substringFrom( buffer.value, t+1 );
        }
        else {

   			t1 = buffer.value.indexOf( ' ' ); 
				
			// With no space left, the whole rest of the buffer becomes the last line, cut to fit,
			// and the buffer is emptied.
			if ( t1 < 0 ) {
                retVal = fitToWidthTrimmed( buffer.value, (double) width );
                buffer.value = "";
            } 
            else {

                retVal = CUtil.left( buffer.value, t1 );
                buffer.value = CUtil.substringFrom( buffer.value, t1+1 );

                // The word has already been removed from buffer, so when a single word is too
                // long, the part cut off here is not kept.
                if ( ( (CDadosCarregados.errorCode==-3)?measureText( retVal ):retVal.length() ) > width) {
                    retVal = fitToWidthTrimmed( retVal, (double) width );
                } 
                else {

                    // add words while the line still fits
                    while ( true ) {

                        t = buffer.value.indexOf( ' ' );

                        len = ( t < 0 ) ? 
                              ( ( CDadosCarregados.errorCode == -3 ? measureText( retVal+" "+buffer.value ) :
                                  ( retVal+" "+buffer.value ).length()) ) :
                              ( ( CDadosCarregados.errorCode == -3 ? measureText( retVal+" "+CUtil.left( buffer.value, t ) ) : (retVal+" "+CUtil.left( buffer.value, t ) ).length()) );

                        // The word that would overflow stays in buffer for the next call. For
                        // example, with width 10, "ab cd efgh" gives "ab", then "ab cd" (5), then
                        // "ab cd efgh" (10 <= 10), and returns the whole text.
                        if ( len > width ) {
                            return retVal;
                        }
                        if ( t < 0 ) {
                            retVal = retVal + " " + buffer.value;
                            buffer.value = "";
                            return retVal;
                        }
                        retVal = retVal + " " + CUtil.left( buffer.value, t );
                        buffer.value = CUtil.substringFrom( buffer.value, t+1 );
                    }
                }  
            }
        }
		
			
		}
		
		return retVal;
	}

}
