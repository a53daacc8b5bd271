package com.milerel.kclientlibv40;

import android.graphics.Rect;

/**
 * Renderer that draws codabar linear barcodes onto the canvas, one bar or space per pattern character.
 */
public class CodabarBarRenderer extends BarcodeRenderer
{
    public CodabarBarRenderer()
        {
        barcodeType = 0;
        }
    
    @Override
    void draw()
        {
        // Characters are drawn left to right, and each continues from where encode left marginX.
        for (int x=0; x<text.length(); ++x)
            {
            encode(patternFor(text.charAt(x)));
            }
        }
    
    @Override
    void encode(String pattern)
        {
        int barX = marginX;

        for (int x=0; x<pattern.length(); ++x)
            {
            // The current bar width - check to see if the character in the array is an "n"
            int w = (pattern.charAt(x) == 'n') ? narrowBar : wideBar;
            // Even positions are black bars and odd ones white spaces, so position 7 is always a
            // space that separates characters.
            int color = ((x % 2) == 0) ? 0xFF000000 : 0xFFFFFFFF;

            // Create a rectangle of the correct width and fill it... don't outline it
            paint.setColor(color);
            // Any character other than 'n' gets width wideBar. Every element is barHeight tall.
            canvas.drawRect(new Rect(barX, marginY, barX+w, marginY+barHeight), paint);

            // Update our position
            barX += w;
            }
        
        // marginX is advanced permanently, so drawing again starts to the right of the previous
        // output.
        marginX = barX;
        }
    
    // patterns are "nnnnnwwn", etc.; w=wide, n=narrow
    String patternFor(char c)
        {
        // Characters not listed, lowercase letters included, return "" and so draw nothing.
        String result = "";
        
        if ( c == '0' ) result = "nnnnnwwn"; else
        if ( c == '1' ) result = "nnnnwwnn"; else
        if ( c == '2' ) result = "nnnwnnwn"; else
        if ( c == '3' ) result = "wwnnnnnn"; else
        if ( c == '4' ) result = "nnwnnwnn"; else
        if ( c == '5' ) result = "wnnnnwnn"; else
        if ( c == '6' ) result = "nwnnnnwn"; else
        if ( c == '7' ) result = "nwnnwnnn"; else
        if ( c == '8' ) result = "nwwnnnnn"; else
        if ( c == '9' ) result = "wnnwnnnn"; else
        if ( c == '-' ) result = "nnnwwnnn"; else
        if ( c == '$' ) result = "nnwwnnnn"; else
        if ( c == ':' ) result = "wnnnwnwn"; else
        if ( c == '/' ) result = "wnwnnnwn"; else
        if ( c == '.' ) result = "wnwnwnnn"; else
        if ( c == '+' ) result = "nnwnwnwn"; else
        if ( c == 'A' ) result = "nnwwnwnn"; else
        if ( c == 'B' ) result = "nwnwnnwn"; else
        if ( c == 'C' ) result = "nnnwnwwn"; else
        if ( c == 'D' ) result = "nnnwwwnn";
        
        return result;
        }
    }
