package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Build;

/**
 * Renders form commands onto pages, either into a PdfDocument, into a bitmap saved as numbered
 * image files, or through a remote output client.
 */
public class PdfFormRenderer
{
    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    CMyFormDlg formDialog;
    RemoteSessionClient output;
    PdfDocument pdfDocument;
    boolean drawn;
    String basePath;
    int fieldCount;
    String sourceText;
    String imagePath;
    int pageCount;
    double fixedLength;
    int passState;
    int footerState;
    int pageNumber;
    double xPosition;
    double baseY;
    boolean active;
    boolean autoFooter;
    String fontName;
    double fontSize;
    double pageHeight;
    double pageWidth;
    double leftMargin;
    double topMargin;
    double topMargin2;
    double bottomMargin;
    double lineSpacing2;
    boolean underline;
    boolean bold2;
    boolean italic;
    boolean strikeThrough;
    int color;
    double scale;
    double cursorY;
    boolean aborted;
    int[] blockStates;
    int[] backPositions;
    double[] sectionHeights;
    CellState[] sections;
    String prefix;

    boolean renderSection(int nIdx, PageGraphics g, boolean enhanced, boolean maxDetail)
    {
        StringHolder cmdText = new StringHolder("");
        String[] cmdArgs = new String[60];
        IntHolder cmdCount = new IntHolder(0);

        // blockStates marks this section as rendering (0) and then as finished (-1).
        blockStates[nIdx] = 0;

        boolean more = fRenderCmd(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false);
        while (more) {
            more = !active ? fRenderCmd(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false)
                    : fRenderCmd(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false);
        }

        blockStates[nIdx] = -1;
        return true;
    }

    boolean renderAllSections(PageGraphics g, boolean enhanced, boolean maxDetail)
    {
        StringHolder cmdText = new StringHolder("");
        String[] cmdArgs = new String[60];
        IntHolder cmdCount = new IntHolder(0);

        passState = 0;

        boolean more = fRenderCmd(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false);
        while (more) {
            more = !active ? fRenderCmd(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false)
                    : fRenderCmd(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false);
        }

        passState = -1;

        // Render all named sections in order
        for (int idx = 0; idx < fieldCount; idx++) {
            // Only sections whose flow is in progress have backPositions at 0 or above.
            // renderSectionFlow sets it to 0 while looping and to -1 when done, so those sections
            // are drawn again on each new page.
            if (backPositions[idx] >= 0) {
                if (!renderSection(idx, g, enhanced, maxDetail)) return false;
            }
        }

        return true;
    }

    boolean renderRemaining(PageGraphics g, boolean enhanced, boolean maxDetail)
    {
        // This pass runs only when a fixed length is set. baseY restarts at 0 so its commands are
        // placed from the top of that area.
        if (fixedLength != 0.0) {
            StringHolder cmdText = new StringHolder("");
            String[] cmdArgs = new String[60];
            IntHolder cmdCount = new IntHolder(0);

            footerState = 0;
            baseY = 0;

            boolean more = fRenderCmd(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false);
            while (more) {
                more = !active ? fRenderCmd(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false)
                        : fRenderCmd(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false);
            }

            footerState = -1;
        }

        return true;
    }

    boolean renderSectionFlow(int nIdx, PageGraphics g, boolean enhanced, boolean maxDetail)
    {
        StringHolder cmdText = new StringHolder("");
        String[] cmdArgs = new String[60];
        IntHolder cmdCount = new IntHolder(0);

        backPositions[nIdx] = 0;

        while (true) {
            // Records are rendered until isValid is set on the section, so a section that is
            // already valid renders nothing.
            if (sections[nIdx].isValid) break;

            // Page-break guard: if section won't fit, advance to next page
            if (sectionHeights[nIdx] > 0) {
                ensureSpace(-2, sectionHeights[nIdx], g, enhanced, maxDetail);
            }

            boolean more = fRenderCmd(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false);
            while (more) {
                more = !active ? fRenderCmd(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false)
                        : fRenderCmd(cmdText, cmdArgs, cmdCount, g, enhanced, maxDetail, false);
            }

            baseY += sectionHeights[nIdx];
            backPositions[nIdx] = 0;
            CUtil.moveRecordNext(sections[nIdx]);
        }

        // The loop adds one section height per record, so one height is taken back once the loop
        // ends.
        baseY -= sectionHeights[nIdx];
        backPositions[nIdx] = -1;
        return true;
    }

    // Finishes the current page: closes the PDF page, or saves the page bitmap as a numbered image
    boolean emitPage(PageGraphics g, boolean enhanced, boolean maxDetail, boolean fBeforeStart)
    {
        // Enhanced rendering and aborted jobs produce no page here.
        if (enhanced) return true;
        if (aborted) return true;
        if (pdfDocument != null) {
            // PDF output: close current page, start the next one
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                pdfDocument.finishPage(page);
                if (fBeforeStart) {
                    page = pdfDocument.startPage(pageInfo);
                    g.canvas = page.getCanvas();
                    // A new page canvas starts untransformed, so the margin offset has to be
                    // applied again on every page.
                    g.canvas.translate((float)(leftMargin * scale), (float)(topMargin2 * scale));
                }
            }
            return true;
        }

        // Image format for the selected printer type
        int nStatFmt;
        if (CDadosCarregados.g_nStatPrinter == -11) {
            nStatFmt = CDadosCarregados.g_nImgFmtDefault;
        } else if (CDadosCarregados.g_nStatPrinter == -12) {
            nStatFmt = CDadosCarregados.g_nImgFmtSecondary;
        } else if (CDadosCarregados.g_nStatPrinter == -13) {
            nStatFmt = CDadosCarregados.g_nImgFmtTertiary;
        } else if (CDadosCarregados.g_nStatPrinter == -14) {
            nStatFmt = CDadosCarregados.g_nImgFmtCommon;
        } else if (CDadosCarregados.g_nStatPrinter == -6) {
            nStatFmt = CDadosCarregados.g_nImgFmtDefault;
        } else if (CDadosCarregados.g_nStatPrinter == -7) {
            nStatFmt = CDadosCarregados.g_nImgFmtSpecial;
        } else if (CDadosCarregados.g_nStatPrinter == -3 || CDadosCarregados.g_nStatPrinter == -15) {
            nStatFmt = CDadosCarregados.g_nImgFmtCommon;
        } else if (CDadosCarregados.g_nStatPrinter == -4 || CDadosCarregados.g_nStatPrinter == -17) {
            nStatFmt = CDadosCarregados.g_nImgFmtDefault;
        } else if (CDadosCarregados.g_nStatPrinter == -5 || CDadosCarregados.g_nStatPrinter == -17) {
            nStatFmt = CDadosCarregados.g_nImgFmtCommon;
        } else if (CDadosCarregados.g_nStatPrinter == -1) {
            nStatFmt = CDadosCarregados.g_nImgFmtDefault;
        } else if (CDadosCarregados.g_nStatPrinter == -20) {
            nStatFmt = CDadosCarregados.g_nImgFmtCommon;
        } else if (CDadosCarregados.g_nStatPrinter == -22) {
            nStatFmt = CDadosCarregados.g_nImgFmtDefault;
        } else if (CDadosCarregados.g_nStatPrinter == -23) {
            nStatFmt = CDadosCarregados.g_nImgFmtCommon;
        } else if (CDadosCarregados.g_nStatPrinter == -24) {
            nStatFmt = CDadosCarregados.g_nImgFmtDefault;
        } else if (CDadosCarregados.g_nStatPrinter == -25) {
            nStatFmt = CDadosCarregados.g_nImgFmtDefault;
        } else if (CDadosCarregados.g_nStatPrinter == -26) {
            nStatFmt = CDadosCarregados.g_nImgFmtDefault;
        } else if (CDadosCarregados.g_nStatPrinter == -27) {
            nStatFmt = CDadosCarregados.g_nImgFmtDefault;
        } else if (CDadosCarregados.g_nStatPrinter == -29) {
            nStatFmt = CDadosCarregados.g_nImgFmtDefault;
        } else if (CDadosCarregados.g_nStatPrinter == -31) {
            nStatFmt = CDadosCarregados.g_nImgFmtDefault;
        } else {
            nStatFmt = CDadosCarregados.g_nImgFmtDefault;
        }

        boolean fFirst = maxDetail || !drawn;
        if (nStatFmt != CDadosCarregados.g_nImgFmtSecondary && nStatFmt != CDadosCarregados.g_nImgFmtTertiary
                && nStatFmt != CDadosCarregados.g_nImgFmtCommon && nStatFmt != CDadosCarregados.g_nImgFmtSpecial) {
        }

        // Page file name: base name + "_NNN" before the extension
        String sBasePath = imagePath;
        // For example, imagePath "out.png" with pageCount 7 gives "out_007.png", and "out" without
        // a dot gives "out_007".
        int nDot = sBasePath.lastIndexOf('.');
        String sFileName;
        if (nDot < 0) {
            sFileName = sBasePath + "_" + CUtil.padInt(pageCount, 3);
        } else {
            sFileName = CUtil.left(sBasePath, nDot) + "_" + CUtil.padInt(pageCount, 3) + CUtil.substringFrom(sBasePath, nDot);
        }
        sFileName = CUtil.normalizePath(sFileName);

        // This writes the field, so the narrower width stays in effect for later pages too.
        if (CDadosCarregados.g_nStatPrinter == -6 && pageWidth > 72 * scale) {
            pageWidth = 72 * scale;
        }
        int croppedWidth  = (int)((pageWidth  - leftMargin - topMargin2)  * scale);
        int croppedHeight = (int)(((pageHeight > 0 ? pageHeight : cursorY) - topMargin - bottomMargin) * scale);

        int nStatPrinter = CDadosCarregados.g_nStatPrinter;
        try {
            Bitmap cropped = g.bitmap;
            // When any margin is set, the page bitmap is copied onto a white bitmap of the full
            // page width, offset by the left and top margins.
            if (leftMargin > 0 || topMargin > 0 || topMargin2 > 0 || bottomMargin > 0) {
                int newW = (int)(pageWidth * scale);
                int newH = (int)(croppedHeight + topMargin * scale + bottomMargin * scale);
                cropped = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
                // -1 is 0xFFFFFFFF, which is opaque white.
                cropped.eraseColor(-1);
                int[] pixels = new int[g.bitmap.getWidth() * g.bitmap.getHeight()];
                g.bitmap.getPixels(pixels, 0, g.bitmap.getWidth(), 0, 0, g.bitmap.getWidth(), g.bitmap.getHeight());
                cropped.setPixels(pixels, 0, g.bitmap.getWidth(), (int)(leftMargin * scale), (int)(topMargin * scale), g.bitmap.getWidth(), g.bitmap.getHeight());
            }
            // Landscape pages are rotated 90 degrees for this printer type
            if (CDadosCarregados.g_nStatPrinter == -23
                    && pageWidth > 0 && pageHeight > 0 && pageWidth > pageHeight) {
                String errBmp;
                try {
                    Matrix mRotate = new Matrix();
                    mRotate.postRotate(90.0F);
                    cropped = Bitmap.createBitmap(cropped, 0, 0, cropped.getWidth(), cropped.getHeight(), mRotate, true);
                    errBmp = "";
                } catch (Exception ex) {
                    errBmp = ex.getMessage();
                } catch (OutOfMemoryError ex2) {
                    errBmp = ex2.getMessage();
                }
                // An empty message marks success, and any other value stops the page save.
                if (!errBmp.equals("")) {
                    logError(862, "Error rotating image to landscape!\r\n" + errBmp);
                    return false;
                }
            }
            CUtil.saveBitmap(cropped, nStatFmt, fFirst, sFileName,
                    CDadosCarregados.g_nStatPrinter == -29 || CDadosCarregados.g_nStatPrinter == -31);
        } catch (Exception ex) {
            logError(696, "Error creating image from memory!\r\n" + ex.getMessage());
            return false;
        } catch (OutOfMemoryError oom) {
            logError(846, "Error creating image from memory!\r\nOut of memory!\r\n" + oom.getMessage());
        }

        // Clear canvas for the next page
        if (fBeforeStart) {
            g.canvas.drawColor((Color.WHITE));
        }

        // The numbered file name comes from pageCount, so it advances once per emitted page.
        pageCount++;
        return true;
    }

    boolean ensureSpace(double ytop, double height, PageGraphics g, boolean enhanced, boolean maxDetail)
    {
        if (pageHeight <= 0) return true; // no page height — no auto page-break

        // Usable height: the fixed length while the footer is pending, else the page minus margins.
        // +0.1 is a small tolerance for floating-point error.
        double maxY = (!autoFooter && fixedLength != 0.0 && footerState < 0) ? fixedLength : (pageHeight - topMargin - bottomMargin);
        maxY += 0.1;

        // A ytop of -1 measures from xPosition, and -2 does the same but also reserves
        // lineSpacing2. Any other value is an offset from baseY.
        if (ytop == -1) {
            if (maxY >= xPosition + height) return true;
        } else if (ytop == -2) {
            if (maxY >= xPosition + height + lineSpacing2) return true;
        } else {
            if (maxY >= baseY + ytop + height) return true;
        }

        // Save font/color state so it can be restored after the page break
        boolean savedBold = bold2, savedItalic = italic, savedUnderline = underline, savedStrikeThrough = strikeThrough;
        String savedFontName = fontName;
        double savedFontSize = fontSize;
        int savedColor = color;

        // Render the remaining footer before breaking the page
        if (!autoFooter && footerState < 0) {
            if (!renderRemaining(g, enhanced, maxDetail)) return false;
        }

        int fFinalTypeDummy = 0;
        // When aborted, no page is emitted, but the position reset and the section rendering below
        // still run.
        boolean fFinalType = output != null; // remote output client present
        if (aborted) fFinalType = false;

        StringHolder err = new StringHolder("");
        if (!aborted) {
            if (fFinalType) {
                // new page command via output client
                if (output.hdcNewPage(err) != 0) {
                    logError(728, err.value);
                    return false;
                }
            } else {
                if (!emitPage(g, enhanced, maxDetail, true)) {
                    return false;
                }
            }
        }

        // Both vertical positions restart at the top of the new page.
        baseY = 0;
        xPosition = 0;

        pageNumber++;

        if (!renderAllSections(g, enhanced, maxDetail)) return false;

        // Restore saved font/color state so the overflowing content renders on the new page with the correct values
        if (bold2 != savedBold || italic != savedItalic || underline != savedUnderline || strikeThrough != savedStrikeThrough || !fontName.equals(savedFontName) || fontSize != savedFontSize) {
            bold2 = savedBold; italic = savedItalic; underline = savedUnderline; strikeThrough = savedStrikeThrough;
            fontName = savedFontName; fontSize = savedFontSize;
            if (fFinalType) {
                if (output.hdcSetFont(fontSize, bold2, italic, underline, fontName, err) != 0) {
                    logError(788, err.value);
                    return false;
                }
            } else {
                g.paint.setFakeBoldText(bold2);
                g.paint.setUnderlineText(underline);
                g.paint.setStrikeThruText(strikeThrough);
                Typeface tf = CUtil.createTypeface(fontName, Typeface.NORMAL);
                g.paint.setTypeface(tf);
            }
        }
        if (color != savedColor) {
            color = savedColor;
            if (fFinalType) {
                // font color as RRRGGGBBB
                String sClr2 = CUtil.padInt(Color.red(color), 3)
                        + CUtil.padInt(Color.green(color), 3)
                        + CUtil.padInt(Color.blue(color), 3);
                if (output.hdcSetFontName(sClr2, err) != 0) {
                    logError(789, err.value);
                    return false;
                }
            } else {
                g.paint.setColor(color);
            }
        }
        return true;
    }

    double measureWidth(boolean enhanced, PageGraphics g, String sText)
    {
        if (enhanced) {
            IntHolder retW = new IntHolder(0);
            StringHolder err = new StringHolder("");
            if (output.hdcGetTextWidth(sText, 1056, retW, err) == 0) {
                // The width comes back in device units, and dividing by scale gives layout units,
                // so 100 with a scale of 2 is 50.
                return retW.value / scale;
            }
            // A failed measurement counts as zero width.
            return 0;
        } else {
            // Paint measures in pixels, so the result is scaled back to layout units the same way.
            double txtWidth = g.paint.measureText(sText) / scale;
            return txtWidth;
        }
    }

    /**
     * Takes the next line that fits in width2 from the front of txtPos and removes it, along with
     * the '\r' or space that ends it.
     */
    String wrapLine(boolean enhanced, PageGraphics g, StringHolder txtPos, double width2)
    {
        String sLine;

        // Empty input returns an empty line and leaves txtPos unchanged.
        if (txtPos.value.equals("")) { return ""; }

        // Check for explicit line break
        int pos = txtPos.value.indexOf(13); // '\r'
        // The '\r' break is used only when the text before it fits. Otherwise the line is
        // word-wrapped and the '\r' stays in the remaining text.
        if (pos >= 0 && measureWidth(enhanced, g, CUtil.left(txtPos.value, pos)) <= width2) {
            sLine = CUtil.left(txtPos.value, pos);
            txtPos.value = CUtil.substringFrom(txtPos.value, pos + 1);
            return sLine;
        }

        // No space left: the rest of the text is one line
        pos = txtPos.value.indexOf(32); // first space
        if (pos < 0) {
            sLine = txtPos.value;
            txtPos.value = "";
            return sLine;
        }

        // Always take the first word (at least 1 word per line)
        sLine = CUtil.left(txtPos.value, pos);
        txtPos.value = CUtil.substringFrom(txtPos.value, pos + 1);

        double lineWidth = measureWidth(enhanced, g, sLine);
        if (lineWidth > width2) {
            // First word alone exceeds width — return it anyway (overflow)
            return sLine;
        }

        // Words are appended greedily while the line with the next word still fits, and the space
        // before each taken word is consumed.
        while (true) {
            int nextPos = txtPos.value.indexOf(32);
            String sTest;
            if (nextPos < 0) {
                sTest = sLine + " " + txtPos.value;
            } else {
                sTest = sLine + " " + CUtil.left(txtPos.value, nextPos);
            }
            lineWidth = measureWidth(enhanced, g, sTest);
            if (lineWidth > width2) { break; }
            if (nextPos < 0) {
                sLine += (" " + txtPos.value);
                txtPos.value = "";
                break;
            } else {
                sLine += (" " + CUtil.left(txtPos.value, nextPos));
                txtPos.value = CUtil.substringFrom(txtPos.value, nextPos + 1);
            }
        }
        return sLine;
    }

    double measureLineHeight(PageGraphics g, String sCode)
    {
        // Height of a sample text with tall and descending glyphs
        Rect bounds = new Rect();
        // The sample mixes capitals, a digit and a bar, so the height depends only on the current
        // paint settings.
        g.paint.getTextBounds("XI1|", 0, "XI1|".length(), bounds);
        double based = bounds.height();
        return based;
    }

}
