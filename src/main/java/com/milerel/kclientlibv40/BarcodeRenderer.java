/*
 * Computes a barcode's pixel width from its text and bar sizes, then prepares a white bitmap, a
 * black fill paint and a canvas to draw on. layoutBarcode sets the shared fields text, narrowBar,
 * wideBar, barHeight, the margins, barWidth, bitmap, paint and canvas, and may rewrite text by
 * adding start/stop characters or a leading zero. Subclasses supply encode and draw, and getWidth
 * reports the width computed here.
 */
package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public abstract class BarcodeRenderer {
    String text;

    int barWidth; //total barcode width
    int barcodeType;
    /**
     * Narrow and wide bar widths in pixels; wideBar is derived from narrowBar and the ratio.
     */
    int narrowBar;
    int wideBar;
    int barHeight;
    int marginX;
    int marginY;

    Canvas canvas;
    Paint paint;
    Bitmap bitmap;

    /**
     * Fills every shared field in one pass; the width is needed first because it sizes a newly
     * created bitmap.
     */
    void layoutBarcode(String code, double moduleWidth, double barHeight,
                       BarcodeData barcode, BitmapHolder bitmapHolder,
                       int barcodeType,
                       int marginX, int marginY,
                       int cellWidth, int cellHeight,
                       int gridSize, double ratio)
    {
        text = code;
        this.marginX = marginX;
        this.marginY = marginY;

        // A negative gridSize falls back to the code length; only the type 4 width formula reads
        // it.
        if (gridSize < 0)
            gridSize = code.length();

        this.barHeight = (int)barHeight;
        // Casts truncate, so moduleWidth 3 with ratio 2.5 gives narrowBar 3 and wideBar (int)7.5 =
        // 7.
        narrowBar = (int)moduleWidth;
        wideBar = (int)(narrowBar * ratio);

        //1. calc barcode width
        switch (this.barcodeType)
        {
            case 0:
                barWidth = 0;

                //-------------------------------------------------------------------------
                //1 - check for start/stop chars A, B, C, D
                //-------------------------------------------------------------------------
                if (!CUtil.left(text, 1).equals("A") &&
                        !CUtil.left(text, 1).equals("B") &&
                        !CUtil.left(text, 1).equals("C") &&
                        !CUtil.left(text, 1).equals("D")) {
                    // Text gets start char A if it does not begin with A to D and stop char B if
                    // it does not end with one, so "123" becomes "A123B".
                    text = "A" + text;
                }
                if (!CUtil.right(text, 1).equals("A") &&
                        !CUtil.right(text, 1).equals("B") &&
                        !CUtil.right(text, 1).equals("C") &&
                        !CUtil.right(text, 1).equals("D")) {
                    text = text + "B";
                }

                //-------------------------------------------------------------------------
                //2 - compute barcode width
                //-------------------------------------------------------------------------
                for (int i = 0; i < text.length(); i++){
                    // Characters outside both groups add no width. With narrowBar 2 and wideBar 5,
                    // a digit adds 12+10=22 and A or B adds 10+15=25, so "A123B" is 3*22+2*25 =
                    // 116.
                    switch (text.charAt(i))
                    {
                        case '-':
                        case '$':
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            barWidth +=  (6 * narrowBar) + (2 * wideBar);
                            break;
                        case '.':
                        case '/':
                        case '+':
                        case ':':
                        case 'A':
                        case 'B':
                        case 'C':
                        case 'D':
                            barWidth +=  (5 * narrowBar) + (3 * wideBar);
                            break;
                    }
                }
                break;

            case 2:
                // Odd lengths get a leading "0"; "123" becomes "0123", and with narrowBar 1 and
                // wideBar 2 the width is 4 + 4*(3+4) + (2+2) = 36.
                if ((text.length() % 2) > 0)
                    text = "0" + text;
                barWidth = (narrowBar * 4);
                barWidth += ((narrowBar * 3) + (wideBar * 2)) * text.length();
                barWidth += (narrowBar * 2) + wideBar;
                break;

            case 3:
                barWidth = Code39Encoder.symbolCount(text) * ((narrowBar * 7)+(wideBar * 3));
                break;

            case 4:
                // With gridSize 5 and narrowBar 2: (5*11+35)*2 = 180.
                barWidth = ((gridSize * 11) + 35) * narrowBar;
                break;

            case 5:
                // Fixed at 95 modules whatever the text.
                barWidth = 95 * narrowBar;
                break;

            case 6:
                barWidth = (Code93Encoder.symbolCount(text) * 9 + 1) * narrowBar;
                break;
        }

        //2. prepare bitmap and paint
        if (barcode == null) {
            // Adds both margins to the bar width, e.g. 116 + 2*10 = 136, and then grows to
            // cellWidth or cellHeight when either is larger.
            int width = (2 * this.marginX) + barWidth;
            int height = (int) ((2 * this.marginY) + barHeight);
            if (cellWidth > width)
                width = cellWidth;
            if (cellHeight > height)
                height = cellHeight;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The new bitmap is handed back through bitmapHolder; with an existing barcode its
            // view's bitmap is reused instead.
            bitmapHolder.bitmap = bitmap;
        }
        else
            bitmap = barcode.view.bitmap;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.BEVEL);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        canvas = new Canvas(bitmap);
        // Clears the whole bitmap to white, which also wipes earlier drawing on a reused one.
        bitmap.eraseColor(Color.WHITE);
    }


    /**
     * Returns the bar width alone, without margins or cell padding.
     */
    int getWidth(){
        return barWidth;
    }


    /**
     * Subclasses implement encoding and drawing; canvas and paint set by layoutBarcode are fields
     * they can use.
     */
    abstract void encode(String data);
    abstract void draw();
}
