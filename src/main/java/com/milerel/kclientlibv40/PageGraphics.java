package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * What the layout tags draw with during one print pass: the canvas of the page bitmap or of the
 * current PDF page, and the paint the tags share. bitmap is null when the canvas is a PDF page's.
 */
public class PageGraphics {
    Bitmap bitmap;
    Canvas canvas;
    Paint paint;
}
