package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;

/**
 * Writes a text form into outputBuffer, driven by the tag commands of the template. columnPosition
 * and pageHeight count lines, topMargin and bottomMargin are in lines, and leftMargin is an indent
 * of spaces.
 */
public class PdfFormRenderer
{
    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    CMyFormDlg formDialog;
    RemoteSessionClient output;
    PdfDocument pdfDocument;
    String sourceText;
    boolean drawn;
    String basePath;
    boolean debugMode;
    int fieldCount;
    String charSet;
    String dateFormat;
    String timeFormat;
    String lineEnding;
    boolean bold; // set between AP and /AP: text is collected in accumulatedText
    boolean inPlaceholder;
    boolean suppressed;
    double fixedLength;
    String tagStack;
    int passState;
    int rowIndex;
    int pageNumber;
    double baseY;
    boolean active;
    boolean autoFooter;
    int repeatCount; // set by CO
    int repeatIndex; // DN only prints when its argument matches this
    String outputBuffer;
    String accumulatedText;
    String fontName;
    double fontSize;
    double dotsPerUnit;
    double columnPosition; // current line on the page
    double pageHeight; // lines per page, set by PP
    double pageWidth;
    double leftMargin;
    double topMargin;
    double topMargin2;
    double bottomMargin;
    int pageTotal;
    int[] blockStates;
    String[] destNames;
    int[] backPositions;
    String[] backTexts;
    double[] sectionHeights;
    boolean[] listActive;
    boolean[] appendToText;
    CellState[] sections;
    StringHolder destRef; // stack of the open PD indices
    StringHolder detailHolder; // stack of the open LP indices

    //------------------------------------------------------------------------------------------------------------------
    // Drawing
    //------------------------------------------------------------------------------------------------------------------

    // Starts a page: leading lines, top margin and indent, then all commands and the pending blocks.

    boolean renderDocument()
    {
        int i;
        StringHolder text = new StringHolder("");
        String[] dependencies = new String[60];
        IntHolder cellType = new IntHolder(0);

        // passState is 0 while the template runs and -1 while deferred blocks are drawn.
        passState = 0;

        // Write CO leading line breaks

        for (i = 0; i < repeatCount; i++)
        {
            outputBuffer = outputBuffer + " " + lineEnding;
        }

        // Write top margin
        
        if (topMargin > 0)
        {
            // The loop compares an int to a double, so a fractional margin rounds up: topMargin
            // 2.5 writes 3 lines, whereas advanceLine truncates it to 2.
            for (i = 0; i < topMargin; i++)
            {
                outputBuffer = outputBuffer + " " + lineEnding;
            }
        }

        // Indented

        if (leftMargin > 0)
        {
            outputBuffer = outputBuffer + CUtil.padRight (" ", (int)leftMargin);
        }

        // Process each command in the forms text

        boolean rd = processCommand (text, dependencies, cellType);
        while (rd)
        {
            if (!active)
                rd = processCommand (text, dependencies, cellType);
            else
                rd = processCommand (text, dependencies, cellType);
        }

        // Draw deferred blocks

        passState = -1;

        // Only indices whose backPositions is 0 or above are drawn. renderQueuedRow sets -1 when
        // it finishes.
        for (i = 0; i < fieldCount; i++)
        {
            if (backPositions[i] >= 0)
            {
                if (!renderBlock (i))
                    return false;
            }
        }

        return true;
    }

    /**
     * Does work only with a fixed length. It runs the template once to draw the non-repeating
     * parts, then pads to the end of the page, and always returns true.
     */
    boolean finishPage()
    {
        // Finish off page, and re-emit data

        if (fixedLength != 0)
        {
            StringHolder text = new StringHolder("");
            String[] dependencies = new String[60];
            IntHolder cellType = new IntHolder(0);

            // With rowIndex at 0 during this pass, advanceLine uses the full body height and never
            // calls finishPage again. rowIndex is set back to -1 before padding.
            rowIndex = 0;

            baseY = 0;

            // Render non-repeating elements

            boolean rd = processCommand (text, dependencies, cellType);
            while (rd)
            {
                if (!active)
                    rd = processCommand (text, dependencies, cellType);
                else
                    rd = processCommand (text, dependencies, cellType);
            }

            // Skip to the end of the page

            rowIndex = -1;

            // Padding writes bare line endings with no indent and no page check, e.g. pageHeight
            // 66 and topMargin 3 fill up to line 63.
            while (columnPosition < pageHeight - topMargin)
            {
                outputBuffer = outputBuffer + lineEnding;
                columnPosition++;
            }
        }

        return true;
    }

    boolean renderBlock(int blockIndex)
    {
        StringHolder text = new StringHolder("");
        String[] dependencies = new String[60];
        IntHolder cellType = new IntHolder(0);

        // blockStates is 0 while the block's commands run and -1 afterwards. This method always
        // returns true.
        blockStates[blockIndex] = 0;

        // Process block lines

        boolean rd = processCommand (text, dependencies, cellType);
        while (rd)
        {
            if (!active)
                rd = processCommand (text, dependencies, cellType);
            else
                rd = processCommand (text, dependencies, cellType);
        }

        blockStates[blockIndex] = -1;

        return true;
    }

    /**
     * Runs the template once per record of sections[rowIndex] until eof. The parameter hides the
     * rowIndex field, so the field is left unchanged.
     */
    boolean renderQueuedRow(int rowIndex)
    {
        StringHolder text = new StringHolder("");
        String[] dependencies = new String[60];
        IntHolder cellType = new IntHolder(0);

        backPositions[rowIndex] = 0;

        // Process rows

        while (sections[rowIndex].eof == false)
        {
            boolean rd = processCommand (text, dependencies, cellType);
            while (rd)
            {
                if (!active)
                    rd = processCommand (text, dependencies, cellType);
                else
                    rd = processCommand (text, dependencies, cellType);
            }

            // Each record moves baseY down by the section height. After the loop one height is
            // taken back, so 3 rows of height 2 starting at 0 leave baseY at 4, the start of the
            // last row. With no rows, baseY ends one height below where it started.
            baseY = baseY + sectionHeights[rowIndex];

            // backPositions stays 0 for the whole loop and is set to -1 after it.
            backPositions[rowIndex] = 0;
            CUtil.moveNext(sections[rowIndex]);
        }

        baseY = baseY - sectionHeights[rowIndex];
        backPositions[rowIndex] = -1;

        return true;
    }

    /**
     * Moves to the next line, first breaking the page when the next line would not fit. With
     * pageHeight 0 there is never a break. It returns false only if finishPage or renderDocument
     * fails.
     */
    boolean advanceLine()
    {
        if (pageHeight > 0)
        {
            int thisPageHeight;

            if ((autoFooter) || (fixedLength == 0) || (rowIndex >= 0))
            {
                // Lines available for body text. With autoFooter, with no fixed length, or while
                // rowIndex is 0 or above, it is pageHeight less both margins, e.g. 66 - 3 - 3 =
                // 60. Otherwise fixedLength applies, so with fixedLength 55 the page breaks after
                // line 55 and finishPage prints the rest.
                thisPageHeight = (int)(pageHeight - topMargin - bottomMargin);
            }
            else
            {
                thisPageHeight = (int)fixedLength;
            }

            if (columnPosition + 1 > thisPageHeight)
            {
                // finishPage is skipped once an auto footer exists or while rowIndex is 0 or
                // above. This keeps finishPage's own command pass from re-entering it through
                // advanceLine.
                if (autoFooter || (rowIndex >= 0))
                {}
                else if (!finishPage())
                    return false;

                // The new page starts at line 1, and the shared increment below then counts the
                // line being advanced to as 2.
                columnPosition = 1;
                pageNumber++;

                outputBuffer = outputBuffer + lineEnding;

                // Top margin

                for (int i = 0; i < (int)topMargin; i++)
                {
                    outputBuffer = outputBuffer + " " + lineEnding;
                }

                // Indented

                if (leftMargin > 0)
                {
                    outputBuffer = outputBuffer + CUtil.padRight (" ", (int)leftMargin);
                }

                // renderDocument writes its own CO leading lines, top margin and indent after the
                // ones written here, then runs the template again.
                if (!renderDocument())
                    return false;
            }
        }

        columnPosition = columnPosition + 1;

        outputBuffer = outputBuffer + lineEnding;

        // Indented

        if (leftMargin > 0)
        {
            outputBuffer = outputBuffer + CUtil.padRight (" ", (int)leftMargin);
        }

        return true;
    }

    // Processes the next command of the template; returns false when processing stops.

    boolean processCommand(StringHolder text, String[] dependencies, IntHolder cellType)
    {
        String tag;

        StringHolder lastTag = new StringHolder("");

        // False from parseTag ends the template. Callers loop until false, so to them an error and
        // the normal end look the same.
        if (!parseTag(text, dependencies, cellType, lastTag))
        {
            return false;
        }
        else
        {
            tag = text.value;

            // /IF and EL are evaluated even when active is false, so an inactive branch can still
            // be closed or switched. Every other tag is ignored while inactive.
            if ((tag.equalsIgnoreCase("/IF")) || (tag.equalsIgnoreCase("EL")))
            {
                if (!evaluateCondition(text, dependencies, cellType))
                    return false;
            }
            else if (!active)
            {}
            else
            {
                // Output commands run only when not suppressed and no field is selected. The
                // structural tags further down (PH, PD, LP, PF) are handled whenever active is
                // true.
                if ((!suppressed) && (!anyFieldSelected()))
                {
                    if ((tag.equalsIgnoreCase("IF")) || (tag.equalsIgnoreCase("IA")) || (tag.equalsIgnoreCase("IO")))
                    {
                        if (!evaluateCondition(text, dependencies, cellType))
                            return false;
                    }
                    else if ((tag.equalsIgnoreCase("SQ")) || (tag.equalsIgnoreCase("DM")) || (tag.equalsIgnoreCase("HM")) ||
                             (tag.equalsIgnoreCase("DS")) || (tag.equalsIgnoreCase("TS")) ||
                             (tag.equalsIgnoreCase("NL")) || (tag.equalsIgnoreCase("MM")) || (tag.equalsIgnoreCase("SP")) ||
                             (tag.equalsIgnoreCase("CR")) || (tag.equalsIgnoreCase("PI")))
                    {
                        if (!applyCommand(text, dependencies, cellType, lastTag))
                            return false;
                    }
                    else if (tag.equalsIgnoreCase("PP"))
                    {
                        // PP takes six numbers in this order. They take effect at the next
                        // advanceLine or page start.
                        pageWidth = CUtil.StringToDouble(dependencies[0]);
                        pageHeight = CUtil.StringToDouble(dependencies[1]);
                        leftMargin = CUtil.StringToDouble(dependencies[2]);
                        topMargin = CUtil.StringToDouble(dependencies[3]);
                        topMargin2 = CUtil.StringToDouble(dependencies[4]);
                        bottomMargin = CUtil.StringToDouble(dependencies[5]);
                    }
                    else if (tag.equalsIgnoreCase("EP"))
                    {
                        if (cellType.value != 0)
                        {
                            logError(668, CDadosCarregados.buildPrinterMessage(5, "EP", -1, ""));

                            return false;
                        }

                        if (!autoFooter && (rowIndex < 0))
                        {
                            if (!finishPage())
                                return false;
                        }

                        // With pageHeight 0 there is no paging, so EP only finishes the page.
                        if (pageHeight == 0)
                            return true;

                        // EP pads up to pageHeight itself and bypasses advanceLine, so no page
                        // break or template rerun happens.
                        while (columnPosition < pageHeight - 0)
                        {
                            columnPosition = columnPosition + 1;
                            outputBuffer = outputBuffer + lineEnding;

                            if (leftMargin > 0)
                            {
                                outputBuffer = outputBuffer + CUtil.padRight (" ", (int)leftMargin);
                            }
                        }
                    }
                    else if (tag.equalsIgnoreCase("CT"))
                    {
                        if (cellType.value != 4)
                        {
                            logError(226, CDadosCarregados.buildPrinterMessage(5, "CT", -1, ""));
                            return false;
                        }

                        lastTag.value = applyCharMap(lastTag.value);

                        // Between AP and /AP the mapped text is collected unaligned. Alignment and
                        // width are applied once to the whole text at /AP.
                        if (bold)
                        {
                            accumulatedText = accumulatedText + lastTag.value;
                            return true;
                        }

                        // R uses fitToWidth, C uses centerToWidth, and anything else uses
                        // fitToWidthTrimmed, with the width from dependencies[3]. The tags below
                        // repeat this pattern with their own argument positions.
                        if (dependencies[0].equalsIgnoreCase("R"))
                        {
                            lastTag.value = fitToWidth (lastTag.value, CUtil.StringToDouble(dependencies[3]));
                        }
                        else if (dependencies[0].equalsIgnoreCase("C"))
                        {
                            lastTag.value = centerToWidth (lastTag.value, CUtil.StringToDouble(dependencies[3]));
                        }
                        else
                        {
                            lastTag.value = fitToWidthTrimmed (lastTag.value, CUtil.StringToDouble(dependencies[3]));
                        }

                        // A spacing argument of -2 starts a new line before the text is written.
                        // Any other value writes on the current line.
                        if (CUtil.StringToDouble(dependencies[2]) == -2)
                        {
                            if (!advanceLine())
                                return false;
                        }

                        outputBuffer = outputBuffer + lastTag.value;
                    }
                    else if (tag.equalsIgnoreCase("CA"))
                    {
                        if (cellType.value != 8)
                        {
                            logError(227, CDadosCarregados.buildPrinterMessage(5, "CA", -1, ""));
                            return false;
                        }

                        lastTag.value = formatFieldValue(dependencies[0], dependencies[1], dependencies[2],
                                                         dependencies[7]);

                        lastTag.value = applyCharMap(lastTag.value);

                        if (bold)
                        {
                            accumulatedText = accumulatedText + lastTag.value;
                            return true;
                        }

                        if (dependencies[3].equalsIgnoreCase("R"))
                        {
                            lastTag.value = fitToWidth (lastTag.value, CUtil.StringToDouble(dependencies[6]));
                        }
                        else if (dependencies[3].equalsIgnoreCase("C"))
                        {
                            lastTag.value = centerToWidth (lastTag.value, CUtil.StringToDouble(dependencies[6]));
                        }
                        else
                        {
                            lastTag.value = fitToWidthTrimmed (lastTag.value, CUtil.StringToDouble(dependencies[6]));
                        }

                        if (CUtil.StringToDouble(dependencies[5]) == -2)
                        {
                            if (!advanceLine())
                                return false;
                        }

                        outputBuffer = outputBuffer + lastTag.value;
                    }
                    else if (tag.equalsIgnoreCase("CM"))
                    {
                        if (cellType.value != 9)
                        {
                            logError(228, CDadosCarregados.buildPrinterMessage(5, "CM", -1, ""));
                            return false;
                        }

                        lastTag.value = formatFieldValue(dependencies[0], dependencies[1], dependencies[2],
                                                         dependencies[7]);

                        int maximumLines = CUtil.StringToInt(dependencies[8]);
                        double lineSpacing = CUtil.StringToDouble(dependencies[5]);

                        lastTag.value = applyCharMap(lastTag.value);

                        if (bold)
                        {
                            accumulatedText = accumulatedText + lastTag.value;
                            return true;
                        }

                        // A negative maximum means no limit. With a limit, text beyond that many
                        // wrapped lines is dropped, and a limit of 0 prints nothing.
                        if (maximumLines >= 0)
                        {
                            // Up to n lines

                            lastTag.value = normalizeNewlines(lastTag.value);

                            String s = wrapLine (lastTag, CUtil.StringToInt(dependencies[6]));

                            int count = 0, first = 1;

                            // The first line goes on the current line unless spacing is -2, and
                            // each later line advances first. These lines are written as wrapLine
                            // returns them, without alignment.
                            while (!s.equals("") && (count < maximumLines))
                            {
                                if ((lineSpacing == -2) || (first == 0))
                                {
                                    if (!advanceLine())
                                        return false;
                                }

                                outputBuffer = outputBuffer + s;

                                first = 0;

                                s = wrapLine (lastTag, CUtil.StringToInt(dependencies[6]));

                                count++;
                            }
                        }
                        else
                        {
                            // Unlimited lines

                            lastTag.value = normalizeNewlines (lastTag.value);

                            String head = wrapLine (lastTag, CUtil.StringToInt(dependencies[6]));

                            boolean first = true;

                            // In unlimited mode every wrapped line is aligned with the same width
                            // used for wrapping.
                            while ((head != "") || (lastTag.value != ""))
                            {
                                String out;

                                if (dependencies[3].equalsIgnoreCase("R"))
                                {
                                    out = fitToWidth (head, CUtil.StringToDouble(dependencies[6]));
                                }
                                else if (dependencies[3].equalsIgnoreCase("C"))
                                {
                                    out = centerToWidth (head, CUtil.StringToDouble(dependencies[6]));
                                }
                                else
                                {
                                    out = fitToWidthTrimmed (head, CUtil.StringToDouble(dependencies[6]));
                                }

                                if ((CUtil.StringToDouble(dependencies[5]) == -2) || (!first))
                                {
                                    if (!advanceLine())
                                        return false;
                                }

                                outputBuffer = outputBuffer + out;

                                head = wrapLine(lastTag, CUtil.StringToInt(dependencies[6]));

                                if (first)
                                    first = false;
                            }
                        }
                    }
                    else if (tag.equalsIgnoreCase("DN"))
                    {
                        if (cellType.value != 5)
                        {
                            logError(229, CDadosCarregados.buildPrinterMessage(5, "DN", -1, ""));
                            return false;
                        }

                        // DN prints only when its first argument equals repeatIndex. Other values
                        // are skipped without an error.
                        if (repeatIndex != CUtil.StringToInt(dependencies[0]))
                            return true;

                        lastTag.value = applyCharMap(lastTag.value);

                        if (bold)
                        {
                            accumulatedText = accumulatedText + lastTag.value;
                            return true;
                        }

                        if (dependencies[1].equalsIgnoreCase("R"))
                        {
                            lastTag.value = fitToWidth (lastTag.value, CUtil.StringToDouble(dependencies[4]));
                        }
                        else if (dependencies[1].equalsIgnoreCase("C"))
                        {
                            lastTag.value = centerToWidth (lastTag.value, CUtil.StringToDouble(dependencies[4]));
                        }
                        else
                        {
                            lastTag.value = fitToWidthTrimmed (lastTag.value, CUtil.StringToDouble(dependencies[4]));
                        }

                        if (CUtil.StringToDouble(dependencies[3]) == -2)
                        {
                            if (!advanceLine())
                                return false;
                        }

                        outputBuffer = outputBuffer + lastTag.value;
                    }
                    else if (tag.equalsIgnoreCase("AP"))
                    {
                        if (cellType.value != 0)
                        {
                            logError(243, CDadosCarregados.buildPrinterMessage(5, "AP", -1, ""));
                            return false;
                        }

                        accumulatedText = "";

                        bold = true;
                    }
                    else if (tag.equalsIgnoreCase("/AP"))
                    {
                        if (cellType.value != 4)
                        {
                            logError(244, CDadosCarregados.buildPrinterMessage(5, "/AP", -1, ""));
                            return false;
                        }

                        bold = false;

                        if (dependencies[0].equalsIgnoreCase("R"))
                        {
                            accumulatedText = fitToWidth (accumulatedText, CUtil.StringToDouble(dependencies[3]));
                        }
                        else if (dependencies[0].equalsIgnoreCase("C"))
                        {
                            accumulatedText = centerToWidth (accumulatedText, CUtil.StringToDouble(dependencies[3]));
                        }
                        else
                        {
                            accumulatedText = fitToWidthTrimmed (accumulatedText, CUtil.StringToDouble(dependencies[3]));
                        }

                        String line = accumulatedText;

                        if (CUtil.StringToDouble(dependencies[2]) == -2)
                        {
                            if (!advanceLine())
                                return false;
                        }

                        outputBuffer = outputBuffer + line;
                    }
                    else if (tag.equalsIgnoreCase("BR"))
                    {
                        if ((cellType.value != 0) && (cellType.value != 1))
                        {
                            logError(245, CDadosCarregados.buildPrinterMessage(5, "BR", -1, ""));
                            return false;
                        }

                        int blanks = 1;

                        // The count is truncated from a double, and a count of 0 or below writes
                        // no line.
                        if (cellType.value == 1)
                            blanks = (int)CUtil.StringToDouble(dependencies[0]);

                        // Inside AP the breaks go into the collected text instead of advancing, so
                        // columnPosition does not move.
                        if (bold)
                        {
                            for (int i = 0; i < blanks; i++)
                            {
                                accumulatedText = accumulatedText + lineEnding;
                            }

                            return true;
                        }

                        for (int i = 0; i < blanks; i++)
                        {
                            if (!advanceLine())
                                return false;
                        }
                    }
                    else if (tag.equalsIgnoreCase("DA"))
                    {
                        if (cellType.value != 4)
                        {
                            logError(246, CDadosCarregados.buildPrinterMessage(5, "DA", -1, ""));
                            return false;
                        }

                        StringHolder date = new StringHolder("");
                        StringHolder time = new StringHolder("");

                        CUtil.getDateTime(date, time);
                        // DA, HA, PN and PT values are not passed through applyCharMap.
                        date.value = CUtil.formatDate(date.value, dateFormat);

                        if (bold)
                        {
                            accumulatedText = accumulatedText + date.value;
                            return true;
                        }

                        if (dependencies[0].equalsIgnoreCase("R"))
                        {
                            date.value = fitToWidth(date.value, CUtil.StringToDouble(dependencies[3]));
                        }
                        else if (dependencies[0].equalsIgnoreCase("C"))
                        {
                            date.value = centerToWidth(date.value, CUtil.StringToDouble(dependencies[3]));
                        }
                        else
                        {
                            date.value = fitToWidthTrimmed(date.value, CUtil.StringToDouble(dependencies[3]));
                        }

                        if (CUtil.StringToDouble(dependencies[2]) == -2)
                        {
                            if (!advanceLine())
                                return false;
                        }

                        outputBuffer = outputBuffer + date.value;
                    }
                    else if (tag.equalsIgnoreCase("HA"))
                    {
                        if (cellType.value != 4)
                        {
                            logError(247, CDadosCarregados.buildPrinterMessage(5, "HA", -1, ""));
                            return false;
                        }

                        StringHolder date = new StringHolder("");
                        StringHolder time = new StringHolder("");

                        CUtil.getDateTime(date, time);
                        time.value = CUtil.formatTime(time.value, timeFormat);

                        if (bold)
                        {
                            accumulatedText = accumulatedText + time.value;
                            return true;
                        }

                        if (dependencies[0].equalsIgnoreCase("R"))
                        {
                            time.value = fitToWidth(time.value, CUtil.StringToDouble(dependencies[3]));
                        }
                        else if (dependencies[0].equalsIgnoreCase("C"))
                        {
                            time.value = centerToWidth(time.value, CUtil.StringToDouble(dependencies[3]));
                        }
                        else
                        {
                            time.value = fitToWidthTrimmed(time.value, CUtil.StringToDouble(dependencies[3]));
                        }

                        if (CUtil.StringToDouble(dependencies[2]) == -2)
                        {
                            if (!advanceLine())
                                return false;
                        }

                        outputBuffer = outputBuffer + time.value;
                    }
                    else if (tag.equalsIgnoreCase("PN"))
                    {
                        if (cellType.value != 4)
                        {
                            logError(248, CDadosCarregados.buildPrinterMessage(5, "PN", -1, ""));
                            return false;
                        }

                        String line = CUtil.intToString (pageNumber);

                        if (bold)
                        {
                            accumulatedText = accumulatedText + line;
                            return true;
                        }

                        if (dependencies[0].equalsIgnoreCase("R"))
                        {
                            line = fitToWidth (line, CUtil.StringToDouble(dependencies[3]));
                        }
                        else if (dependencies[0].equalsIgnoreCase("C"))
                        {
                            line = centerToWidth (line, CUtil.StringToDouble(dependencies[3]));
                        }
                        else
                        {
                            line = fitToWidthTrimmed (line, CUtil.StringToDouble(dependencies[3]));
                        }

                        if (CUtil.StringToDouble(dependencies[2]) == -2)
                        {
                            if (!advanceLine())
                                return false;
                        }

                        outputBuffer = outputBuffer + line;
                    }
                    else if (tag.equalsIgnoreCase("PT"))
                    {
                        if (cellType.value != 4)
                        {
                            logError(881, CDadosCarregados.buildPrinterMessage(5, "PT", -1, ""));
                            return false;
                        }

                        String line = CUtil.intToString (pageTotal);

                        if (bold)
                        {
                            accumulatedText = accumulatedText + line;
                            return true;
                        }

                        if (dependencies[0].equalsIgnoreCase("R"))
                        {
                            line = fitToWidth (line, CUtil.StringToDouble(dependencies[3]));
                        }
                        else if (dependencies[0].equalsIgnoreCase("C"))
                        {
                            line = centerToWidth (line, CUtil.StringToDouble(dependencies[3]));
                        }
                        else
                        {
                            line = fitToWidthTrimmed (line, CUtil.StringToDouble(dependencies[3]));
                        }

                        if (CUtil.StringToDouble(dependencies[2]) == -2)
                        {
                            if (!advanceLine())
                                return false;
                        }

                        outputBuffer = outputBuffer + line;
                    }
                    else if (tag.equalsIgnoreCase("CO"))
                    {
                        if (cellType.value != 1)
                        {
                            logError(250, CDadosCarregados.buildPrinterMessage(5, "CO", -1, ""));
                            return false;
                        }

                        // repeatCount becomes the number of blank lines renderDocument writes at
                        // the start of each page.
                        repeatCount = CUtil.StringToInt(dependencies[0]);
                    }
                    else if (tag.equalsIgnoreCase("TP"))
                    {
                        int position;

                        if ((cellType.value != 0) && (cellType.value != 1))
                        {
                            logError(251, CDadosCarregados.buildPrinterMessage(5, "TP", -1, ""));

                            return false;
                        }

                        if (cellType.value == 0)
                        {
                            position = 0;
                        }
                        else
                        {
                            position = CUtil.StringToInt(dependencies[0]);
                        }

                        if (pageHeight == 0)
                            return true;

                        // With no argument TP pads to the end of the page directly. It writes line
                        // endings and indents without page checks, so no new page is started.
                        if (position == 0) // pad to the end of the page
                        {
                            while (columnPosition < pageHeight - position)
                            {
                                columnPosition = columnPosition + 1;
                                outputBuffer = outputBuffer + lineEnding;

                                if (leftMargin > 0)
                                {
                                    outputBuffer = outputBuffer + CUtil.padRight (" ", (int)leftMargin);
                                }
                            }
                        }
                        else
                        {
                            // With an argument n, lines advance through advanceLine, which may
                            // break pages, until columnPosition equals pageHeight - n exactly. For
                            // example, pageHeight 66 and TP 3 stop at line 63.
                            while (columnPosition != pageHeight - position)
                            {
                                advanceLine();
                            }
                        }
                    }
                }

                if (tag.equalsIgnoreCase("PH"))
                {
                    inPlaceholder = true;
                }
                else if (tag.equalsIgnoreCase("/PH"))
                {
                    inPlaceholder = false;

                    // With an empty tagStack, /PH changes nothing. Otherwise it removes everything
                    // back to and including the last "<".
                    if (tagStack.equals(""))
                        return true;

                    while (tagStack.endsWith("<") == false)
                    {
                        tagStack = CUtil.left(tagStack, tagStack.length() - 1);
                    }

                    tagStack = CUtil.left(tagStack, tagStack.length() - 1); // delete "<"
                }
                else if (tag.equalsIgnoreCase("PD"))
                {
                    if (cellType.value != 1)
                    {
                        logError(721, CDadosCarregados.buildPrinterMessage(5, "PD", -1, ""));
                        return false;
                    }

                    // The tag's index is 1-based. ensureFieldCapacity takes the 0-based index and
                    // returns the slot that is used.
                    int fieldIndex = ensureFieldCapacity(CUtil.StringToInt(dependencies[0]) - 1);

                    appendToText[fieldIndex] = true;
                    destNames[fieldIndex] = "";

                    // PD indices nest, and /PD pops the most recent one, so PD and /PD must pair
                    // in last-in, first-out order.
                    CUtil.pushToken(destRef, CUtil.intToString(fieldIndex));
                }
                else if (tag.equalsIgnoreCase("/PD"))
                {
                    StringHolder dummy = new StringHolder("0");
                    CUtil.popToken(destRef, dummy);
                    int fieldIndex = (int)CUtil.StringToInt(dummy.value);

                    appendToText[fieldIndex] = false;

                    if (destNames[fieldIndex].equals(""))
                        return true;

                    // Trims destNames back to and including the last "<".
                    while (destNames[fieldIndex].endsWith("<") == false)
                    {
                        destNames[fieldIndex] = CUtil.left(destNames[fieldIndex], destNames[
                                fieldIndex].length() - 1);
                    }

                    destNames[fieldIndex] = CUtil.left(destNames[fieldIndex], destNames[fieldIndex].length() - 1);
                }
                else if (tag.equalsIgnoreCase("PF"))
                {
                    // Advances until the current line reaches fixedLength; from line 40 with
                    // fixedLength 55 this adds 15 lines. After that, auto footer mode makes
                    // advanceLine use the full body height and stop calling finishPage.
                    while (true)
                    {
                        if (columnPosition < fixedLength)
                        {}
                        else
                        {
                            break;
                        }

                        if (!advanceLine())
                            return false;
                    }

                    autoFooter = true;

                    baseY = 0;
                }
                else if (tag.equalsIgnoreCase("/PF"))
                {}
                else if (tag.equalsIgnoreCase("LP"))
                {
                    if (cellType.value != 2)
                    {
                        logError(252, CDadosCarregados.buildPrinterMessage(5, "LP", -1, ""));
                        return false;
                    }

                    // The section index is 1-based, as with PD. dependencies[1] is the height
                    // added to baseY for each row.
                    int sectionIndex = ensureFieldCapacity(CUtil.StringToInt(dependencies[0]) - 1);
                    sectionHeights[sectionIndex] = CUtil.StringToDouble(dependencies[1]);

                    listActive[sectionIndex] = true;

                    backTexts[sectionIndex] = "";

                    CUtil.pushToken(detailHolder, CUtil.intToString(sectionIndex));
                }
                else if (tag.equalsIgnoreCase("/LP"))
                {
                    StringHolder dummy = new StringHolder("0");

                    CUtil.popToken(detailHolder, dummy);

                    int sectionIndex = (int)CUtil.StringToInt(dummy.value);

                    listActive[sectionIndex] = false;

                    if (backTexts[sectionIndex].equals(""))
                        return true;

                    // Trimming stops early if backTexts becomes empty before a "<" is found.
                    while (backTexts[sectionIndex].endsWith("<") == false)
                    {
                        if (backTexts[sectionIndex].equals(""))
                            break;
                        backTexts[sectionIndex] = CUtil.left(backTexts[sectionIndex],
                                                             backTexts[sectionIndex].length() - 1);
                    }

                    backTexts[sectionIndex] = CUtil.left(backTexts[sectionIndex],
                                                         backTexts[sectionIndex].length() - 1);

                    // Rows are rendered at /LP only when no field is selected.
                    if (!anyFieldSelected())
                    {
                        if (!renderQueuedRow(sectionIndex)) return false;
                    }
                }
            }
        }

        return true;
    }

    // Width of the given text in the current font

    double measureText(String text)
    {
        double width;

        if (fontName.equals("0"))
        {
            // Fonts 0, 2, 6 and 7 are measured as monospaced, as length times the space width. For
            // example, 10 characters with space width 12 and dotsPerUnit 8 give 15. Other fonts
            // sum the width of each character.
            width = ((double) text.length() * getCharWidth(' ')) / dotsPerUnit;
        }
        else if (fontName.equals("2"))
        {
            width = ((double) text.length() * getCharWidth(' ')) / dotsPerUnit;
        }
        else if (fontName.equals("6"))
        {
            width = ((double) text.length() * getCharWidth(' ')) / dotsPerUnit;
        }
        else if (fontName.equals("7"))
        {
            width = ((double) text.length() * getCharWidth(' ')) / dotsPerUnit;
        }
        else
        {
            width = 0;
            for (int i = 0; i < text.length(); i++)
            {
                width = width + getCharWidth(text.charAt(i));
            }

            // The division is done in double, so dotsPerUnit 0 yields Infinity or NaN rather than
            // an exception.
            width = width / dotsPerUnit;
        }

        return width;
    }

}
