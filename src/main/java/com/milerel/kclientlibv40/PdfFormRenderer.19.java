package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;

/**
 * Builds a printer command stream using ESC/POS-style escape sequences. All positions are kept in
 * units and converted to printer dots through dotsPerUnit.
 */
public class PdfFormRenderer {

    String fontName;
    double fontSize;
    CMyFormDlg formDialog;
    String serialNumber;
    String basePath2;
    PdfDocument pdfDocument;
    RemoteSessionClient output;
    int columnIndex;

    double leftMargin;
    double baseY;
    double xPosition;
    double dotsPerUnit;

    /**
     * Returns the line height in units: a base dot height chosen by font, scaled by size,
     * converted to units, plus one. For example, font "1", size 4 and 8 dots per unit give
     * 17*3/8+1 = 7.375.
     */
    double getLineHeight() {
        // Get the height of a line (in units)

        double retval;

        if (fontName.startsWith("1") || fontName.startsWith("b") || fontName.startsWith("B")) {
            retval = 17;
        } else if (fontName.startsWith("2")) {
            retval = 24;
        } else if (fontName.startsWith("3")) {
            retval = 17;
        } else {
            retval = 24;
        }

        // This overwrites the fontSize field, so later measureText2 calls use the clamped and
        // floored size.
        if (fontSize < 1) {
            fontSize = 1;
        } else if (fontSize > 8) {
            fontSize = 1;
        }

        fontSize = Math.floor(fontSize);

        if (fontSize == 2) {
            retval = 2 * retval;
        } else if (fontSize == 3) {
            retval = 2 * retval;
        } else if (fontSize == 4) {
            retval = 3 * retval;
        } else if (fontSize == 5) {
            retval = 4 * retval;
        } else if (fontSize == 6) {
            retval = 5 * retval;
        } else if (fontSize == 7) {
            retval = 6 * retval;
        } else if (fontSize == 8) {
            retval = 7 * retval;
        }

        return retval / dotsPerUnit + 1;
    }

    /**
     * Fits, aligns and positions one cell, first feeding vertically when barCodeHeight asks for
     * it. Every argument arrives as a string and is parsed here. Always returns true.
     */
    boolean printCell(String cellText, String align, String left, String barCodeHeight, String cellWidth) {

        /* Fit the cell text to the cell width, align it (right, center or left) and print it at the
        cell's absolute horizontal position */

        String fittedText;
        double currentLineHeight;
        double newXPos;
        double newYPos;
        double myLeft = 0;

        // -------------------
        if (align.equalsIgnoreCase("R")) {

            fittedText = fitToWidth(cellText, CUtil.StringToInt(cellWidth));
            // myLeft is the spare width in dots. For a width of 40 units, text of 30 units and 8
            // dots per unit, it is 80.
            myLeft = (CUtil.StringToDouble(cellWidth) - measureText2(fittedText)) * dotsPerUnit;

            if (myLeft > 0) {
                if ((myLeft + (CUtil.StringToDouble(left) * dotsPerUnit)) < 0) {
                    myLeft = 0;
                }
            }

        } else if (align.equalsIgnoreCase("C")) {

            fittedText = centerToWidth(cellText, CUtil.StringToInt(cellWidth));
            myLeft = (CUtil.StringToDouble(cellWidth) - measureText2(fittedText)) * dotsPerUnit;

            if (myLeft > 0) {
                if ((myLeft + (CUtil.StringToDouble(left) * dotsPerUnit)) < 0) {
                    myLeft = 0;
                }
            }

            // Half of the spare width centres the text, so the example above gives 40 dots.
            myLeft = myLeft / 2;

        } else {
            fittedText = fitToWidthTrimmed(cellText, CUtil.StringToInt(cellWidth));
        }

        String escapeChar = String.valueOf((char)27);

        int barcodeHeight;

        barcodeHeight = CUtil.StringToInt(barCodeHeight);

        // Zero or more feeds down to that position, -1 stays on the current line, and any other
        // negative value starts a new line.
        if (barcodeHeight >= 0) {
            newYPos = Math.floor(CUtil.StringToDouble(barCodeHeight) + baseY - xPosition);

            if (newYPos < 0) {
                newYPos = 0;
            }
            if (newYPos > 0) {

                while (newYPos > 0) {
                    // ESC 3 takes a single byte, so each feed is capped at 255 dots. At 8 dots per
                    // unit that is 31 units per step, so 70 units are fed as 31, 31 and 8.
                    currentLineHeight = Math.floor(255 / dotsPerUnit);
                    currentLineHeight = Math.min(currentLineHeight, newYPos);
                    appendText(escapeChar + "3" + encodeShort((int)(currentLineHeight * dotsPerUnit)) + "\n"); // set the offset
                    newYPos = newYPos -currentLineHeight;
                    // xPosition tracks the vertical distance already fed, so later cells feed only
                    // the remainder.
                    xPosition = xPosition + currentLineHeight;
                }

                appendText(escapeChar + "2"); // return offset back to default
            }

        } else if (barcodeHeight != -1) { // any other negative value advances to the next line

            appendText("\n");
        }

        // Set the cell absolute position

        newXPos = myLeft + ((CUtil.StringToDouble(left) + leftMargin) * dotsPerUnit);


        // ESC $ sets the absolute horizontal position in dots, sent as two bytes.
        appendText(escapeChar + "$" + encodeShort((int) newXPos));

        appendText(fittedText);

        return true;
    }

    /**
     * Emits the horizontal position immediately but returns the height, width and barcode commands
     * for the caller to send. Unsupported label types still emit the position.
     */
    String formatLabel(String labelText, int label, int xPos, int width, int yPos, int height, boolean readable, int correction, float magW, int magH, boolean shift, int boost) {

        String escapeChar = String.valueOf((char)27);
        String charGS = String.valueOf((char)29);

        // Set bar code height
        int barHeight = (int)(height * dotsPerUnit);

        // Each parameter is sent as a single char byte, so it is held within 255.
        if (barHeight < 0) {
            barHeight = 1;
        } else if (barHeight > 255) {
            barHeight = 255;
        }

        // Set bar code width
        if (correction < 1) {
            correction = 1;
        } else if (correction > 255) {
            correction = 255;
        }

        appendText(escapeChar + "$" + encodeShort((int)((xPos + leftMargin) * dotsPerUnit)));

        String headerString = charGS + "h" +  String.valueOf((char)barHeight);

        headerString = headerString + charGS + "w" + String.valueOf((char)correction);

        // The data length goes out as one byte, which limits the data to 255 characters.
        if (labelText.length() > 255) {
            labelText = CUtil.left(labelText, 255);
        }

        // GS k barcode command; types without a command print nothing
        switch (label) {

            case 1:
                return headerString + charGS + "k" + String.valueOf('I') + String.valueOf((char) labelText.length()) + labelText;

            case 2:
                return headerString + charGS + "k" + String.valueOf('E') + String.valueOf((char) labelText.length()) + labelText;

            case 3:
                return headerString + charGS + "k" + String.valueOf('H') + String.valueOf((char) labelText.length()) + labelText;

            case 4:
                return headerString + charGS + "k" + String.valueOf('F') + String.valueOf((char) labelText.length()) + labelText;

            case 5:
                return headerString + charGS + "k" + String.valueOf('G') + String.valueOf((char) labelText.length()) + labelText;

            case 9:
                return headerString + charGS + "k" + String.valueOf('C') + String.valueOf((char) labelText.length()) + labelText;

            default:
                return "";
        }
    }

    /**
     * Estimates text width in units as 9 or 12 dots per character times fontSize. "ABCD" in font B
     * at 8 dots per unit and size 2 gives 4*9/8*2 = 9.
     */
    double measureText2(String measureString) {

        double retval;

        if (this.fontName.startsWith("1") || this.fontName.startsWith("b") || this.fontName.startsWith("B")) {
            retval = 9;
        } else {
            retval = 12;
        }

        double retval2 = (measureString.length() * retval / this.dotsPerUnit) * this.fontSize;

        return retval2;
    }

    /**
     * Only values 0 to 65535 round-trip; 300 becomes bytes 44 and 1.
     */
    String encodeShort(int intVar) {
        // Low byte first, then high byte
        return String.valueOf((char)(intVar % 256)) + String.valueOf((char)(intVar / 256));
    }

    /**
     * Removes and returns from sText one line no wider than pageWidth units. A carriage return is
     * preferred when the text before it fits. Empty input returns "".
     */
    String nextLine(StringHolder sText, int pageWidth) {

        String reply;

        int nextMarker;
        int nextCR;
        int nextSpace;

        boolean crBreak;

        if (sText.value.equals("")) {
            reply = "";
        } else {

            nextCR = sText.value.indexOf(13);

            if ((nextCR >= 0) && (measureText2(CUtil.left(sText.value, nextCR)) <= pageWidth)) {

                reply = CUtil.left(sText.value, nextCR);
                sText.value = CUtil.substringFrom(sText.value, nextCR+1);

            } else {

                // The word wrap below keeps any carriage return inside the text still waiting to
                // be split.
                nextSpace = sText.value.indexOf(' ');

                if (nextSpace < 0) {

                    // No more spaces

                    reply = fitToWidthTrimmed(sText.value, pageWidth);
                    sText.value = "";

                } else {

                    reply = CUtil.left(sText.value, nextSpace);
                    sText.value = CUtil.substringFrom(sText.value, nextSpace+1);

                    if (measureText2(reply) > pageWidth) {

                        // A single word is wider than the page: cut it to fit

                        reply = fitToWidthTrimmed(reply, pageWidth);

                    } else {

                        // ------------------------------------
                        while (true) {

                            // Get next marker

                            nextMarker = sText.value.indexOf(' ');

                            // Greedily appends whole words until the next one would exceed
                            // pageWidth.
                            if (nextMarker < 0) {
                                crBreak = (measureText2(reply + " " + sText.value) > pageWidth);
                            } else {
                                crBreak = (measureText2(reply + " " + CUtil.left(sText.value, nextMarker)) > pageWidth);
                            }

                            if (crBreak) {

                                // CR break
                                break;
                                
                            } else {
                                
                                if (nextMarker < 0) {
                                    reply = reply + " " + sText.value;  // whole rest of string
                                    sText.value = "";
                                    break;
                                } else {
                                    reply = reply + " " + CUtil.left(sText.value, nextMarker);
                                    sText.value = CUtil.substringFrom(sText.value, nextMarker+1);
                                }
                            }
                        }
                    }
                }
            }
        }

        return reply;
    }

}
