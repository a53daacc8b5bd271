package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A PDF document drawn through android.graphics.pdf.PdfDocument. Callers give positions in PDF
 * page units with the origin at the lower left corner, so every y is turned over against the page
 * height before it reaches the page canvas. A page is started when it is first drawn on or when
 * the document moves past it, so a SetPageSize right after CreateFirstPage still sizes that page.
 */
public class HPDFDOC {
    PdfDocument document;
    PdfDocument.Page page;
    int pageNumber;
    boolean pagePending;
    /**
     * A4 in points until SetPageSize or NewPDFPage gives another size.
     */
    double pageWidth = 595.3;
    double pageHeight = 841.9;
    Paint textPaint;
    Paint linePaint;

    boolean Init() {
        document = new PdfDocument();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        return true;
    }

    void Free() {
        // PdfDocument refuses to close with a page still open.
        if (page != null) document.finishPage(page);
        page = null;
        document.close();
    }

    boolean CreateFirstPage() {
        pagePending = true;
        return true;
    }

    void SetPageSize(double width, double height) {
        pageWidth = width;
        pageHeight = height;
    }

    /**
     * Ends the current page and opens one of the given size; fontSize becomes the text size.
     */
    boolean NewPDFPage(double width, double height, double fontSize) {
        finishPage();
        pageWidth = width;
        pageHeight = height;
        textPaint.setTextSize((float) fontSize);
        pagePending = true;
        return true;
    }

    /**
     * fontName is a standard PDF base font such as "Helvetica-BoldOblique": its family picks
     * Android's sans serif, serif or monospace face and its Bold, Italic or Oblique part the style.
     * The standard fonts need no font file, so fontPath is not read.
     */
    void SetPDFFont(String fontPath, String fontName, double size) {
        Typeface family = Typeface.DEFAULT;
        if (fontName.startsWith("Courier")) family = Typeface.MONOSPACE;
        else if (fontName.startsWith("Helvetica")) family = Typeface.SANS_SERIF;
        else if (fontName.startsWith("Times")) family = Typeface.SERIF;
        int style = Typeface.NORMAL;
        if (fontName.contains("Bold")) style |= Typeface.BOLD;
        if (fontName.contains("Italic") || fontName.contains("Oblique")) style |= Typeface.ITALIC;
        textPaint.setTypeface(Typeface.create(family, style));
        textPaint.setTextSize((float) size);
    }

    void SetForeColor(int red, int green, int blue) {
        textPaint.setColor(Color.rgb(red, green, blue));
        linePaint.setColor(Color.rgb(red, green, blue));
    }

    double GetTextWidth(String text) {
        return textPaint.measureText(text);
    }

    /**
     * Draws text with its baseline at y. buf holds the same text as zero-terminated bytes, which
     * the page canvas does not need.
     */
    void DrawText(String text, byte[] buf, double x, double y) {
        canvas().drawText(text, (float) x, (float) (pageHeight - y), textPaint);
    }

    /**
     * Draws text inside the box from its top down, wrapped at spaces to the box width, each line
     * aligned right for "R", centred for "C" and left otherwise. Lines are 1.15 text sizes apart and
     * a line that would pass the bottom is not drawn.
     */
    void DrawTextInBox(String text, byte[] buf, double left, double top, double right, double bottom, String align) {
        float width = (float) (right - left);
        float lineHeight = textPaint.getTextSize() * 1.15f;
        float baseline = (float) (pageHeight - top) + textPaint.getTextSize();
        String rest = text;
        while (!rest.equals("") && baseline <= pageHeight - bottom) {
            int count = textPaint.breakText(rest, true, width, null);
            // A word cut by the box edge moves to the next line, unless it is the only word.
            if (count < rest.length() && rest.lastIndexOf(' ', count) > 0) count = rest.lastIndexOf(' ', count);
            if (count == 0) count = 1;
            String line = rest.substring(0, count);
            float lineWidth = textPaint.measureText(line);
            float x = (float) left;
            if (align.equalsIgnoreCase("R")) x = (float) right - lineWidth;
            else if (align.equalsIgnoreCase("C")) x = (float) left + (width - lineWidth) / 2;
            canvas().drawText(line, x, baseline, textPaint);
            rest = rest.substring(count).replaceFirst("^ ", "");
            baseline += lineHeight;
        }
    }

    /**
     * Draws the image file stretched over the box whose lower left corner is (x, y).
     */
    void DrawImage(String path, double x, double y, double width, double height) {
        Bitmap image = BitmapFactory.decodeFile(path);
        if (image == null) return;
        canvas().drawBitmap(image, null, new RectF((float) x, (float) (pageHeight - y - height), (float) (x + width), (float) (pageHeight - y)), null);
    }

    /**
     * Outlines the box whose lower left corner is (x, y); a line width of 0 draws a hairline.
     */
    void DrawRectangle(double lineWidth, double x, double y, double width, double height) {
        linePaint.setStrokeWidth((float) lineWidth);
        canvas().drawRect((float) x, (float) (pageHeight - y - height), (float) (x + width), (float) (pageHeight - y), linePaint);
    }

    void DrawCircle(double lineWidth, double x, double y, double radius) {
        linePaint.setStrokeWidth((float) lineWidth);
        canvas().drawCircle((float) x, (float) (pageHeight - y), (float) radius, linePaint);
    }

    void DrawLine(double lineWidth, double x1, double y1, double x2, double y2) {
        linePaint.setStrokeWidth((float) lineWidth);
        canvas().drawLine((float) x1, (float) (pageHeight - y1), (float) x2, (float) (pageHeight - y2), linePaint);
    }

    /**
     * Ends the last page and writes the document to path; false when the file cannot be written.
     */
    boolean Save(String path) {
        finishPage();
        try (FileOutputStream out = new FileOutputStream(path)) {
            document.writeTo(out);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    Canvas canvas() {
        if (page == null) {
            pageNumber++;
            page = document.startPage(new PdfDocument.PageInfo.Builder((int) Math.round(pageWidth), (int) Math.round(pageHeight), pageNumber).create());
            pagePending = false;
        }
        return page.getCanvas();
    }

    // A page that was asked for but never drawn on is still added, empty.
    void finishPage() {
        if (pagePending) canvas();
        if (page != null) document.finishPage(page);
        page = null;
    }
}
