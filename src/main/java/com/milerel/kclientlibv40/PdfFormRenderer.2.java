package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;

public class PdfFormRenderer {

    // ==========================================================================
    // Fields
    // ==========================================================================
    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    CMyFormDlg formDialog;
    ReportLayout layout;
    PdfDocument pdfDocument;
    String basePath;
    boolean drawn;
    boolean testMode;
    String charSet;
    boolean debugMode;
    TextFileReader reader;
    int fieldCount;
    String[] bookmarkNames;
    int columnIndex;
    int[][] charMap;
    String dateFormat, timeFormat, decimalSeparator, groupSeparator;
    boolean bold, inPlaceholder, suppressed;
    double fixedLength;
    String tagStack;
    String fontStyle;
    double fontSize;
    double dotsPerUnit;
    boolean hasPrintTag;
    int[] blockStates;
    String[] destNames;
    int[] backPositions;
    String[] backTexts;
    double[] sectionHeights;
    boolean[] listActive;
    boolean[] appendToText;
    CellState[] sections;

    String scaleAndFormat(String value) {
        return CUtil.DoubleToString(CUtil.StringToDouble(value) * dotsPerUnit, 12, 3);
    }


    boolean parseFormTags(String fileName) {
        TextFileReader file = new TextFileReader(500);
        file.keyed = testMode;
        if (file.keyed) {
            file.key = "xpto";
        }

        if (!file.openDetectBom(fileName)) {
            logError(697, CDadosCarregados.buildPrinterMessage(0, fileName, 1, ""));
            return false;
        } else {
            reader = file;

            bold = false;
            inPlaceholder = false;
            suppressed = false;
            fixedLength = 0.0;
            tagStack = "";
            fontStyle = "";

            String[] tokens = new String[60];
            StringHolder line = new StringHolder("");
            StringHolder tagText = new StringHolder("");
            IntHolder depth = new IntHolder(0);

            do {
                if (!parseTag(line, tokens, depth, tagText) || line.value.equalsIgnoreCase("EF")) {
                    file.close2();
                    return true;
                }

                if (line.value.equalsIgnoreCase("FC")) {
                    if (depth.value != 1) {
                        logError(787, CDadosCarregados.buildPrinterMessage(5, "FC", -1, ""));
                        file.close2();
                        return false;
                    }

                    if (CUtil.StringToInt(tokens[0]) != 0) {
                        drawn = true;
                    }
                }

                if (line.value.equalsIgnoreCase("PT")) {
                    hasPrintTag = true;
                }

                if (line.value.equalsIgnoreCase("PF")) {
                    if (depth.value != 1) {
                        logError(698, CDadosCarregados.buildPrinterMessage(5, "PF", -1, ""));
                        file.close2();
                        return false;
                    }

                    suppressed = true;
                    fixedLength = CUtil.StringToDouble(tokens[0]);
                }
            } while (!line.value.equalsIgnoreCase("/PF"));

            if (depth.value != 0) {
                logError(699, CDadosCarregados.buildPrinterMessage(5, "/PF", -1, ""));
                file.close2();
                return false;
            }

            suppressed = false;
            if (fontStyle.equals("")) {
                file.close2();
                return true;
            }

            while (!fontStyle.endsWith("<")) {
                fontStyle = CUtil.left(fontStyle, fontStyle.length() - 1);
            }

            fontStyle = CUtil.left(fontStyle, fontStyle.length() - 1);
            file.close2();
            return true;
        }
    }

    String fitToWidth(String text, double width) {
        if (width < 0.0) {
            width = 0.0;
        }

        double len;
        if (CDadosCarregados.errorCode == -1 || CDadosCarregados.errorCode == -2 || CDadosCarregados.errorCode == -6 || CDadosCarregados.errorCode == -22 || CDadosCarregados.errorCode == -9 || CDadosCarregados.errorCode == -1) {
            len = text.length();
        } else if (CDadosCarregados.errorCode == -3) {
            text = fitToWidthTrimmed(text, width);
            return text;
        } else if (CDadosCarregados.errorCode == -4) {
            return text;
        } else {
            if (CDadosCarregados.errorCode == -30) {
                text = fitToWidthTrimmed(text, width);
                return text;
            }
            len = 0.0;
        }

        if (len > width) {
            while (len > width) {
                text = CUtil.left(text, text.length() - 1);
                if (CDadosCarregados.errorCode == -1 || CDadosCarregados.errorCode == -2 || CDadosCarregados.errorCode == -6 || CDadosCarregados.errorCode == -22 || CDadosCarregados.errorCode == -9 || CDadosCarregados.errorCode == -1) {
                    len = text.length();
                }
            }
        } else if (len < width) {
            // Right-align by padding on the left
            while (len < width) {
                text = " " + text;
                if (CDadosCarregados.errorCode == -1 || CDadosCarregados.errorCode == -2 || CDadosCarregados.errorCode == -6 || CDadosCarregados.errorCode == -22 || CDadosCarregados.errorCode == -9 || CDadosCarregados.errorCode == -1) {
                    len = text.length();
                }
            }
            if (!(CDadosCarregados.errorCode == -1 || CDadosCarregados.errorCode == -2 || CDadosCarregados.errorCode == -6 || CDadosCarregados.errorCode == -22 || CDadosCarregados.errorCode == -9 || CDadosCarregados.errorCode == -1)) {
                text = CUtil.right(text, text.length() - 1);
            }
        }

        return text;
    }

    String fitToWidthTrimmed(String text, double width) {
        if (width < 0.0) {
            width = 0.0;
        }

        double len;
        if (CDadosCarregados.errorCode == -1 || CDadosCarregados.errorCode == -2 || CDadosCarregados.errorCode == -6 || CDadosCarregados.errorCode == -22 || CDadosCarregados.errorCode == -9 || CDadosCarregados.errorCode == -1) {
            len = text.length();
        } else if (CDadosCarregados.errorCode == -3) {
            len = measureText(text);
        } else if (CDadosCarregados.errorCode == -4) {
            return text;
        } else {
            len = CDadosCarregados.errorCode == -30 ? measureText2(text) : 0.0;
        }

        if (len > width) {
            while (len > width) {
                text = CUtil.left(text, text.length() - 1);
                if (CDadosCarregados.errorCode == -1 || CDadosCarregados.errorCode == -2 || CDadosCarregados.errorCode == -6 || CDadosCarregados.errorCode == -22 || CDadosCarregados.errorCode == -9 || CDadosCarregados.errorCode == -1) {
                    len = text.length();
                } else if (CDadosCarregados.errorCode == -3) {
                    len = measureText(text);
                } else if (CDadosCarregados.errorCode == -30) {
                    len = measureText2(text);
                }
            }
        } else if (len < width && (CDadosCarregados.errorCode == -1 || CDadosCarregados.errorCode == -2)) {
            while (len < width) {
                text = text + " ";
                len = text.length();
            }
        }

        return text;
    }

    String centerToWidth(String text, double width) {
        if (width < 0.0) {
            width = 0.0;
        }

        double len;
        if (CDadosCarregados.errorCode == -1 || CDadosCarregados.errorCode == -2 || CDadosCarregados.errorCode == -6 || CDadosCarregados.errorCode == -22 || CDadosCarregados.errorCode == -9 || CDadosCarregados.errorCode == -1) {
            len = text.length();
        } else if (CDadosCarregados.errorCode == -3) {
            text = fitToWidthTrimmed(text, width);
            return text;
        } else if (CDadosCarregados.errorCode == -4) {
            return text;
        } else {
            if (CDadosCarregados.errorCode == -30) {
                text = fitToWidthTrimmed(text, width);
                return text;
            }
            len = 0.0;
        }

        if (len > width) {
            while (len > width) {
                text = CUtil.left(text, text.length() - 1);
                if (CDadosCarregados.errorCode == -1 || CDadosCarregados.errorCode == -2 || CDadosCarregados.errorCode == -6 || CDadosCarregados.errorCode == -22 || CDadosCarregados.errorCode == -9 || CDadosCarregados.errorCode == -1) {
                    len = text.length();
                }
            }
        } else if (len < width) {
            while (len < width) {
                text = " " + text + " ";
                if (CDadosCarregados.errorCode == -1 || CDadosCarregados.errorCode == -2 || CDadosCarregados.errorCode == -6 || CDadosCarregados.errorCode == -22 || CDadosCarregados.errorCode == -9 || CDadosCarregados.errorCode == -1) {
                    len = text.length();
                }
            }
            if (len > width) {
                text = CUtil.left(text, text.length() - 1);
                if ((CDadosCarregados.errorCode == -1 || CDadosCarregados.errorCode == -2 || CDadosCarregados.errorCode == -6 || CDadosCarregados.errorCode == -22 || CDadosCarregados.errorCode == -9 || CDadosCarregados.errorCode == -1 ? text.length() : len) > width) {
                    text = CUtil.substringFrom(text, 1);
                }
            }
        }

        return text;
    }

    String normalizeNewlines(String text) {
        return text.replace("\r\n", "\r").replace('\n', '\r');
    }

    String wrapLine(StringHolder text, int width) {
        String result;
        if (text.value.equals("")) {
            result = "";
        } else {
            int crPos = text.value.indexOf('\r');
            if (crPos >= 0 && CUtil.left(text.value, crPos).length() <= width) {
                result = CUtil.left(text.value, crPos);
                text.value = CUtil.substringFrom(text.value, crPos + 1);
            } else {
                int brkPos = text.value.indexOf(32);
                if (brkPos < 0) {
                    result = CUtil.left(text.value, width);
                    text.value = "";
                } else {
                    result = CUtil.left(text.value, brkPos);
                    text.value = CUtil.substringFrom(text.value, brkPos + 1);
                    if ((double) result.length() > width) {
                        result = CUtil.left(result, width);
                    } else {
                        do {
                            brkPos = text.value.indexOf(32);
                            double len;
                            if (brkPos < 0) {
                                len = (result + " " + text.value).length();
                            } else {
                                len = (result + " " + CUtil.left(text.value, brkPos)).length();
                            }
                            if (len > width) {
                                break;
                            }
                            if (brkPos < 0) {
                                result = result + " " + text.value;
                                text.value = "";
                                return result;
                            }

                            result = result + " " + CUtil.left(text.value, brkPos);
                            text.value = CUtil.substringFrom(text.value, brkPos + 1);
                        } while (!((double) result.length() > width));
                    }
                }
            }
        }

        return result;
    }

    String applyCharMap(String text) {
        for (int i = 0; i < columnIndex; ++i) {
            text = text.replace((char) this.charMap[0][i], (char) this.charMap[1][i]);
        }

        return text;
    }

    boolean anyFieldSelected() {
        boolean found = false;
        for (int i = 0; i < fieldCount; ++i) {
            if (listActive[i]) {
                found = true;
                break;
            }
        }
        return found;
    }

    String evaluateFormula(CellState cell, String formula) {
        double result = 0.0;
        String pendingOp = "";
        double prevResult = 0.0;
        boolean firstTerm = true;
        int searchStart = 0;

        while (searchStart != -1) {
            if (searchStart == 0) {
                searchStart = -1;
            }

            int tokenStart = searchStart + 1;
            String currentOp;
            String termStr;
            double nextResult;

            int plusPos = formula.indexOf('+', searchStart + 1);
            int minusPos = formula.indexOf('-', searchStart + 1);
            int starPos = formula.indexOf('*', searchStart + 1);
            int slashPos = formula.indexOf('/', searchStart + 1);

            if (plusPos == -1) {
                plusPos = 100000;
            }

            if (minusPos == -1) {
                minusPos = 100000;
            }

            if (starPos == -1) {
                starPos = 100000;
            }

            if (slashPos == -1) {
                slashPos = 100000;
            }

            if (plusPos < minusPos && plusPos < starPos && plusPos < slashPos) {
                currentOp = "+";
            } else if (minusPos < starPos && minusPos < slashPos) {
                currentOp = "-";
                plusPos = minusPos;
            } else if (starPos < slashPos) {
                currentOp = "*";
                plusPos = starPos;
            } else {
                currentOp = "/";
                plusPos = slashPos;
            }

            if (plusPos == 100000) {
                searchStart = -1;
            } else {
                searchStart = plusPos;
            }

            if (searchStart != -1) {
                termStr = CUtil.mid(formula, tokenStart, searchStart - tokenStart);
            } else {
                termStr = CUtil.mid(formula, tokenStart, formula.length());
            }

            String fieldIndexStr;
            String fieldText;
            if (firstTerm) {
                fieldIndexStr = "";
                if (CUtil.left(termStr, 4).equalsIgnoreCase("[RC]")) {
                    nextResult = cell.left;
                } else if (termStr.startsWith("[")) {
                    fieldIndexStr = CUtil.left(termStr, termStr.length() - 1);
                    fieldIndexStr = CUtil.right(fieldIndexStr, fieldIndexStr.length() - 1);
                    if (CUtil.left(fieldIndexStr, 2).equalsIgnoreCase("MM")) {
                        int mmIdx = CUtil.StringToInt(CUtil.substringFrom(fieldIndexStr, 2));
                        nextResult = mmIdx >= 0 && mmIdx < 100 ? CUtil.StringToDouble(bookmarkNames[mmIdx]) : 1.0;
                    } else if (CUtil.left(fieldIndexStr, 3).equalsIgnoreCase("<MM")) {
                        String mmRef = CUtil.extractBetweenOptional("<MM", fieldIndexStr, ">", false);
                        int mmIdx = CUtil.StringToInt(mmRef);
                        nextResult = mmIdx >= 0 && mmIdx < 100 ? CUtil.StringToDouble(bookmarkNames[mmIdx]) : 1.0;
                    } else if (CUtil.left(fieldIndexStr, 5).equalsIgnoreCase("<RVAR")) {
                        int idxVal;
                        if (CUtil.left(fieldIndexStr, 6).equalsIgnoreCase("<RVAR(")) {
                            String idxStr = CUtil.extractBetweenOptional("<RVAR(", fieldIndexStr, ")>", false);
                            idxVal = CUtil.StringToInt(idxStr);
                        } else {
                            String idxStr = CUtil.extractBetweenOptional("<RVAR", fieldIndexStr, ">", false);
                            idxVal = CUtil.StringToInt(idxStr);
                        }
                        nextResult = idxVal >= 0 && idxVal < 100 ? CUtil.StringToDouble(bookmarkNames[idxVal]) : 1.0;
                    } else {
                        nextResult = CUtil.StringToDouble(fieldIndexStr);
                    }
                } else {
                    int dotPos = termStr.indexOf('.');
                    if (dotPos > 0) {
                        fieldIndexStr = CUtil.nthFieldChar(termStr, 1, '.');
                        termStr = CUtil.nthFieldChar(termStr, 0, '.');
                    }

                    if (cell != null) {
                        int fieldIdx = CUtil.StringToInt(termStr);
                        fieldText = CUtil.recordFieldValue(cell, fieldIdx);
                    } else {
                        int underlineIdx = CUtil.StringToInt(termStr);
                        fieldText = underlineIdx >= 0 && CUtil.StringToInt(termStr) <= 9 ? bookmarkNames[CUtil.StringToInt(termStr)] : "1";
                    }

                    if (!fieldIndexStr.equals("")) {
                        int subIdx = CUtil.StringToInt(fieldIndexStr);
                        fieldText = CUtil.nthFieldChar(fieldText, subIdx, (char) 7);
                    }

                    nextResult = CUtil.StringToDouble(fieldText);
                }

                firstTerm = false;
                pendingOp = currentOp;
                prevResult = nextResult;
                result = nextResult;
            } else {
                fieldIndexStr = "";
                if (CUtil.left(termStr, 4).equalsIgnoreCase("[RC]")) {
                    nextResult = cell.left;
                } else if (termStr.startsWith("[")) {
                    fieldIndexStr = CUtil.left(termStr, termStr.length() - 1);
                    fieldIndexStr = CUtil.right(fieldIndexStr, fieldIndexStr.length() - 1);
                    if (CUtil.left(fieldIndexStr, 2).equalsIgnoreCase("MM")) {
                        int mmIdx = CUtil.StringToInt(CUtil.substringFrom(fieldIndexStr, 2));
                        nextResult = mmIdx >= 0 && mmIdx < 100 ? CUtil.StringToDouble(bookmarkNames[mmIdx]) : 1.0;
                    } else if (CUtil.left(fieldIndexStr, 3).equalsIgnoreCase("<MM")) {
                        String mmRef = CUtil.extractBetweenOptional("<MM", fieldIndexStr, ">", false);
                        int mmIdx = CUtil.StringToInt(mmRef);
                        nextResult = mmIdx >= 0 && mmIdx < 100 ? CUtil.StringToDouble(bookmarkNames[mmIdx]) : 1.0;
                    } else if (CUtil.left(fieldIndexStr, 5).equalsIgnoreCase("<RVAR")) {
                        int idxVal;
                        if (CUtil.left(fieldIndexStr, 6).equalsIgnoreCase("<RVAR(")) {
                            String idxStr = CUtil.extractBetweenOptional("<RVAR(", fieldIndexStr, ")>", false);
                            idxVal = CUtil.StringToInt(idxStr);
                        } else {
                            String idxStr = CUtil.extractBetweenOptional("<RVAR", fieldIndexStr, ">", false);
                            idxVal = CUtil.StringToInt(idxStr);
                        }
                        nextResult = idxVal >= 0 && idxVal < 100 ? CUtil.StringToDouble(bookmarkNames[idxVal]) : 1.0;
                    } else {
                        nextResult = CUtil.StringToDouble(fieldIndexStr);
                    }
                } else {
                    int dotPos = termStr.indexOf('.');
                    if (dotPos > 0) {
                        fieldIndexStr = CUtil.nthFieldChar(termStr, 1, '.');
                        termStr = CUtil.nthFieldChar(termStr, 0, '.');
                    }

                    if (cell != null) {
                        int fieldIdx = CUtil.StringToInt(termStr);
                        fieldText = CUtil.recordFieldValue(cell, fieldIdx);
                    } else {
                        int underlineIdx = CUtil.StringToInt(termStr);
                        fieldText = underlineIdx >= 0 && CUtil.StringToInt(termStr) <= 9 ? bookmarkNames[CUtil.StringToInt(termStr)] : "1";
                    }

                    if (!fieldIndexStr.equals("")) {
                        int subIdx = CUtil.StringToInt(fieldIndexStr);
                        fieldText = CUtil.nthFieldChar(fieldText, subIdx, (char) 7);
                    }

                    nextResult = CUtil.StringToDouble(fieldText);
                }

                if (pendingOp.equals("+")) {
                    result = nextResult + prevResult;
                } else if (pendingOp.equals("-")) {
                    result = prevResult - nextResult;
                } else if (pendingOp.equals("*")) {
                    result = nextResult * prevResult;
                } else if (pendingOp.equals("/")) {
                    result = prevResult / nextResult;
                }

                pendingOp = currentOp;
                prevResult = result;
            }
        }

        return CUtil.DoubleToString(result, 12, 5);
    }

    String formatFieldValue(String fieldNumberStr, String fieldSpec, String mode, String decimalsStr) {
        String formatCode = CUtil.left(fieldSpec, 1);
        if (formatCode.equalsIgnoreCase("D") || formatCode.equalsIgnoreCase("H") || formatCode.equalsIgnoreCase("M") || formatCode.equalsIgnoreCase("Y") || formatCode.equalsIgnoreCase("A")) {
            fieldSpec = CUtil.substringFrom(fieldSpec, 1);
        }

        int fieldNumber = CUtil.StringToInt(fieldNumberStr);
        String subIndex = "";

        if (!mode.equalsIgnoreCase("C")) {
            int dotPos = fieldSpec.indexOf('.');
            if (dotPos > 0) {
                subIndex = CUtil.nthFieldChar(fieldSpec, 1, '.');
                fieldSpec = CUtil.nthFieldChar(fieldSpec, 0, '.');
            }
        }

        int fieldIdx = CUtil.StringToInt(fieldSpec);
        String result = "";
        if (fieldNumber == 0) {
            if (fieldIdx >= 0 && fieldIdx < 100) {
                result = bookmarkNames[fieldIdx];
            }
        } else {
            int sectionIdx = ensureFieldCapacity(fieldNumber - 1);
            CellState cell = sections[sectionIdx];
            if (mode.equalsIgnoreCase("C")) {
                result = evaluateFormula(cell, fieldSpec);
            } else {
                result = CUtil.recordFieldValue(cell, fieldIdx);
            }
        }

        if (!subIndex.equals("")) {
            int subIdx = CUtil.StringToInt(subIndex);
            result = CUtil.nthFieldChar(result, subIdx, '\u0007');
        }

        int decimals = CUtil.StringToInt(decimalsStr);
        if (decimals >= 0) {
            double numVal = CUtil.StringToDouble(result);
            double rounded = CUtil.roundTo(numVal, decimals);
            result = CUtil.DoubleToString(rounded, 12, decimals);
            result = padDecimals(result, decimals);
            result = result.replace(".", decimalSeparator);
            result = addThousandsSeparators(result);
        }

        if (formatCode.equalsIgnoreCase("D")) {
            if (!result.equals("")) {
                result = CUtil.formatDateByPattern(result, dateFormat);
            }
        } else if (formatCode.equalsIgnoreCase("H")) {
            if (!result.equals("")) {
                result = CUtil.formatTimeByPattern(result, timeFormat);
            }
        } else if (formatCode.equalsIgnoreCase("M")) {
            result = CUtil.left(result, 4) + "-" + CUtil.mid(result, 4, 2);
        } else if (formatCode.equalsIgnoreCase("Y")) {
            result = CUtil.left(result, 4);
        } else if (formatCode.equalsIgnoreCase("A")) {
            result = CUtil.mid(result, 0, 1) + CUtil.mid(result, 10, 1) + CUtil.mid(result, 20, 1) + CUtil.mid(result, 30, 1);
        }

        return result;
    }

    String addThousandsSeparators(String number) {
        if (!groupSeparator.equals("")) {
            String fraction = "";
            int dotPos = number.indexOf(decimalSeparator);
            if (dotPos >= 0) {
                String intPart = CUtil.left(number, dotPos);
                fraction = CUtil.substringFrom(number, dotPos);
                number = intPart;
            }

            String intResult = "";
            while (!number.equals("")) {
                if (number.length() > 3) {
                    intResult = groupSeparator + CUtil.right(number, 3) + intResult;
                    number = CUtil.left(number, number.length() - 3);
                } else {
                    intResult = number + intResult;
                    number = "";
                }
            }

            if (CUtil.left(intResult, groupSeparator.length() + 1).equals("-" + groupSeparator)) {
                intResult = intResult.replace("-" + groupSeparator, "-");
            }

            number = intResult + fraction;
        }

        return number;
    }

    String padDecimals(String numberStr, int decimals) {
        if (decimals != 0) {
            int dotPos = numberStr.indexOf('.');
            if (dotPos < 0) {
                numberStr = numberStr + ".";
            } else {
                decimals -= numberStr.length() - dotPos - 1;
            }

            for (int i = 0; i < decimals; ++i) {
                numberStr = numberStr + "0";
            }
        }

        return numberStr;
    }

    int ensureFieldCapacity(int index) {
        int indexIdx;
        if (index < 0) {
            indexIdx = 0;
        } else {
            if (index > 99) {
                index = 99;
            }

            indexIdx = index;
            if (index >= fieldCount) {
                int newCount = index + 1;
                CellState[] newSections = new CellState[newCount];
                int[] newBackPositions = new int[newCount];
                double[] newSectionHeights = new double[newCount];
                boolean[] newListActive = new boolean[newCount];
                String[] newBackTexts = new String[newCount];
                int[] newBlockStates = new int[newCount];
                boolean[] newAppendToText = new boolean[newCount];
                String[] newDestNames = new String[newCount];

                for (int i = 0; i < fieldCount; ++i) {
                    newSections[i] = new CellState();
                    newSections[i].left = sections[i].left;
                    newSections[i].top = sections[i].top;
                    newSections[i].width = sections[i].width;
                    newSections[i].value = sections[i].value;
                    newSections[i].isSet = sections[i].isSet;
                    newSections[i].isValid = sections[i].isValid;
                    newBackPositions[i] = backPositions[i];
                    newSectionHeights[i] = sectionHeights[i];
                    newListActive[i] = listActive[i];
                    newBackTexts[i] = backTexts[i];
                    newBlockStates[i] = blockStates[i];
                    newAppendToText[i] = appendToText[i];
                    newDestNames[i] = destNames[i];
                }

                for (int i = fieldCount; i < newCount; ++i) {
                    newSections[i] = new CellState();
                    newSections[i].value = null;
                    newBackPositions[i] = -1;
                    newSectionHeights[i] = 0.0;
                    newListActive[i] = false;
                    newBackTexts[i] = "";
                    newBlockStates[i] = -1;
                    newAppendToText[i] = false;
                    newDestNames[i] = "";
                }

                sections = newSections;
                backPositions = newBackPositions;
                sectionHeights = newSectionHeights;
                listActive = newListActive;
                backTexts = newBackTexts;
                blockStates = newBlockStates;
                appendToText = newAppendToText;
                destNames = newDestNames;
                fieldCount = newCount;
                System.gc();
            }
        }

        return indexIdx;
    }
}
