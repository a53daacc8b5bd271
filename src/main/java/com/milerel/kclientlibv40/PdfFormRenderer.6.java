package com.milerel.kclientlibv40;

/**
 * Holds the font state that getCharWidth reads. The result depends only on m_fontName, m_fontSize
 * and, for names without a branch, m_dotsPerUnit.
 */
public class PdfFormRenderer
{

    RemoteSessionClient m_pdfOut;

    /**
     * Compared with equals against the single-digit names "0", "1", "2", "4", "5", "6" and "7". It
     * must not be null, or getCharWidth throws a NullPointerException at its first test.
     */
    String m_fontName;

    /**
     * Matched with exact == tests against whole values, so a fractional size such as 2.5 matches
     * none of the size tests.
     */
    double m_fontSize;

    // width used for fonts without a table of their own
    double m_dotsPerUnit;

    /**
     * Returns the width of c for the current font and size. Each branch first sets a default and
     * then overrides it for the characters it lists. The tests are independent ifs, so their order
     * does not matter as long as each character appears once per table. Characters a table does
     * not list keep that table's default.
     */
    double getCharWidth(char c)
    {
        // This starting value survives only for font "0" at size 5, because every other branch
        // assigns ret.
        double ret = 16;

        if (m_fontName.equals("0"))
        {
            // this font has one width for all characters, chosen by the size
            double sizeWidth = 8;
            // Font "0" ignores c. Sizes 0 and 2 give 8, 1 and 3 give 16, and 4 gives 32. Any other
            // size keeps 8 here.
            if (m_fontSize == 0) sizeWidth = 8;
            if (m_fontSize == 1) sizeWidth = 16;
            if (m_fontSize == 2) sizeWidth = 8;
            if (m_fontSize == 3) sizeWidth = 16;
            if (m_fontSize == 4) sizeWidth = 32;
            // Size 5 skips this assignment, so it returns the initial 16 from above.
            if (m_fontSize != 5) ret = sizeWidth;
            // Size 6 first gets 8 from the line above and is then overridden to 32, so this line
            // must stay after it.
            if (m_fontSize == 6) ret = 32;
        } // end if font "0"
        else if (m_fontName.equals("1"))
        {
            // Every printable ASCII character from space to '~' has an entry below, so 24 applies
            // only to characters outside that range other than (char) 155.
            ret = 24;
            if (c == ' ') ret = 15;
            if (c == '!') ret = 17;
            if (c == '\"') ret = 19;
            if (c == '#') ret = 21;
            if (c == '$') ret = 21;
            if (c == '%') ret = 23;
            if (c == '&') ret = 23;
            if (c == '\'') ret = 10;
            if (c == '(') ret = 14;
            if (c == ')') ret = 19;
            if (c == '*') ret = 17;
            if (c == '+') ret = 18;
            if (c == ',') ret = 10;
            if (c == '-') ret = 20;
            if (c == '.') ret = 10;
            if (c == '/') ret = 17;
            if (c == '0') ret = 19;
            if (c == '1') ret = 16;
            if (c == '2') ret = 23;
            if (c == '3') ret = 20;
            if (c == '4') ret = 20;
            if (c == '5') ret = 23;
            if (c == '6') ret = 21;
            if (c == '7') ret = 22;
            if (c == '8') ret = 21;
            if (c == '9') ret = 19;
            if (c == ':') ret = 8;
            if (c == ';') ret = 13;
            if (c == '<') ret = 19;
            if (c == '=') ret = 21;
            if (c == '>') ret = 18;
            if (c == '?') ret = 19;
            if (c == '@') ret = 22;
            if (c == 'A') ret = 26;
            if (c == 'B') ret = 26;
            if (c == 'C') ret = 20;
            if (c == 'D') ret = 25;
            if (c == 'E') ret = 22;
            if (c == 'F') ret = 20;
            if (c == 'G') ret = 18;
            if (c == 'H') ret = 23;
            if (c == 'I') ret = 16;
            if (c == 'J') ret = 21;
            if (c == 'K') ret = 24;
            if (c == 'L') ret = 17;
            if (c == 'M') ret = 28;
            if (c == 'N') ret = 26;
            if (c == 'O') ret = 23;
            if (c == 'P') ret = 26;
            if (c == 'Q') ret = 26;
            if (c == 'R') ret = 26;
            if (c == 'S') ret = 23;
            if (c == 'T') ret = 28;
            if (c == 'U') ret = 25;
            if (c == 'V') ret = 23;
            if (c == 'W') ret = 28;
            if (c == 'X') ret = 25;
            if (c == 'Y') ret = 20;
            if (c == 'Z') ret = 25;
            if (c == '[') ret = 16;
            if (c == '\\') ret = 26;
            if (c == ']') ret = 12;
            if (c == '^') ret = 27;
            if (c == '_') ret = 24;
            if (c == '`') ret = 29;
            if (c == 'a') ret = 17;
            if (c == 'b') ret = 16;
            if (c == 'c') ret = 15;
            if (c == 'd') ret = 19;
            if (c == 'e') ret = 14;
            if (c == 'f') ret = 12;
            if (c == 'g') ret = 17;
            if (c == 'h') ret = 16;
            if (c == 'i') ret = 9;
            if (c == 'j') ret = 8;
            if (c == 'k') ret = 16;
            if (c == 'l') ret = 11;
            if (c == 'm') ret = 26;
            if (c == 'n') ret = 17;
            if (c == 'o') ret = 15;
            if (c == 'p') ret = 15;
            if (c == 'q') ret = 15;
            if (c == 'r') ret = 11;
            if (c == 's') ret = 16;
            if (c == 't') ret = 12;
            if (c == 'u') ret = 18;
            if (c == 'v') ret = 16;
            if (c == 'w') ret = 23;
            if (c == 'x') ret = 16;
            if (c == 'y') ret = 18;
            if (c == 'z') ret = 17;
            if (c == '{') ret = 13;
            if (c == '|') ret = 14;
            if (c == '}') ret = 13;
            if (c == '~') ret = 13;
            if (c == (char) 155) ret = 14;
        } // end if font "1"
        else if (m_fontName.equals("2"))
        {
            // Font "2" uses one width for every character and every size.
            ret = 20;
        } // end if font "2"
        else if (m_fontName.equals("4"))
        {
            // Sizes 0 and 1 use the narrower table in the else branch. Every other size, including
            // negative or fractional ones, uses the wider table below.
            if (m_fontSize != 0 && m_fontSize != 1)
            {
                // The wide table lists only punctuation, so all letters and digits measure 51. For
                // example, 'A' and 'm' both give 51 at size 2.
                ret = 51;
                if (c == ' ') ret = 26;
                if (c == '!') ret = 31;
                if (c == '\"') ret = 44;
                if (c == '$') ret = 40;
                if (c == '%') ret = 82;
                if (c == '\'') ret = 22;
                if (c == '(') ret = 31;
                if (c == ')') ret = 31;
                if (c == '*') ret = 36;
                if (c == '+') ret = 54;
                if (c == ',') ret = 26;
                if (c == '-') ret = 31;
                if (c == '.') ret = 26;
                if (c == '/') ret = 26;
                if (c == ':') ret = 31;
                if (c == ';') ret = 31;
                if (c == '<') ret = 54;
                if (c == '=') ret = 54;
                if (c == '>') ret = 54;
                if (c == '?') ret = 56;
                if (c == '`') ret = 31;
                if (c == '|') ret = 26;
                if (c == (char) 155) ret = 40;
            }
            else
            {
                // Digits, '#', '$', '_' and the letters not listed here, such as 'L', 'e', 'h',
                // 'n' and 'u', fall back to 23.
                ret = 23;
                if (c == ' ') ret = 12;
                if (c == '!') ret = 13;
                if (c == '\"') ret = 15;
                if (c == '%') ret = 37;
                if (c == '&') ret = 28;
                if (c == '\'') ret = 8;
                if (c == '(') ret = 14;
                if (c == ')') ret = 14;
                if (c == '*') ret = 17;
                if (c == '+') ret = 25;
                if (c == ',') ret = 11;
                if (c == '-') ret = 14;
                if (c == '.') ret = 11;
                if (c == '/') ret = 12;
                if (c == ':') ret = 11;
                if (c == ';') ret = 11;
                if (c == '<') ret = 25;
                if (c == '=') ret = 25;
                if (c == '>') ret = 25;
                if (c == '?') ret = 24;
                if (c == '@') ret = 43;
                if (c == 'A') ret = 28;
                if (c == 'B') ret = 29;
                if (c == 'C') ret = 30;
                if (c == 'D') ret = 30;
                if (c == 'E') ret = 28;
                if (c == 'F') ret = 26;
                if (c == 'G') ret = 32;
                if (c == 'H') ret = 30;
                if (c == 'I') ret = 12;
                if (c == 'J') ret = 21;
                if (c == 'K') ret = 28;
                if (c == 'M') ret = 35;
                if (c == 'N') ret = 31;
                if (c == 'O') ret = 32;
                if (c == 'P') ret = 28;
                if (c == 'Q') ret = 32;
                if (c == 'R') ret = 30;
                if (c == 'S') ret = 27;
                if (c == 'T') ret = 26;
                if (c == 'U') ret = 29;
                if (c == 'V') ret = 27;
                if (c == 'W') ret = 39;
                if (c == 'X') ret = 27;
                if (c == 'Y') ret = 28;
                if (c == 'Z') ret = 25;
                if (c == '[') ret = 12;
                if (c == '\\') ret = 12;
                if (c == ']') ret = 12;
                if (c == '^') ret = 21;
                if (c == '`') ret = 14;
                if (c == 'a') ret = 24;
                if (c == 'b') ret = 24;
                if (c == 'c') ret = 22;
                if (c == 'd') ret = 21;
                if (c == 'f') ret = 13;
                if (c == 'g') ret = 24;
                if (c == 'i') ret = 10;
                if (c == 'j') ret = 10;
                if (c == 'k') ret = 22;
                if (c == 'l') ret = 10;
                if (c == 'm') ret = 35;
                if (c == 'o') ret = 24;
                if (c == 'p') ret = 24;
                if (c == 'q') ret = 24;
                if (c == 'r') ret = 15;
                if (c == 's') ret = 21;
                if (c == 't') ret = 13;
                if (c == 'v') ret = 21;
                if (c == 'w') ret = 30;
                if (c == 'x') ret = 21;
                if (c == 'y') ret = 21;
                if (c == 'z') ret = 20;
                if (c == '{') ret = 14;
                if (c == '|') ret = 12;
                if (c == '}') ret = 14;
                if (c == '~') ret = 25;
            }
        } // end if font "4"
        else if (m_fontName.equals("5"))
        {
            // Same size split as font "4": sizes 0 and 1 take the narrow table, all others the
            // wide one.
            if (m_fontSize != 0 && m_fontSize != 1)
            {
                // Digits, '#', '$', '*', '_' and the lowercase letters 'k', 'o', 'v', 'x' and 'y'
                // are not listed and measure 21.
                ret = 21;
                if (c == ' ') ret = 12;
                if (c == '!') ret = 14;
                if (c == '\"') ret = 17;
                if (c == '%') ret = 35;
                if (c == '&') ret = 33;
                if (c == '\'') ret = 10;
                if (c == '(') ret = 14;
                if (c == ')') ret = 14;
                if (c == '+') ret = 24;
                if (c == ',') ret = 11;
                if (c == '-') ret = 14;
                if (c == '.') ret = 11;
                if (c == '/') ret = 12;
                if (c == ':') ret = 12;
                if (c == ';') ret = 12;
                if (c == '<') ret = 24;
                if (c == '=') ret = 24;
                if (c == '>') ret = 24;
                if (c == '?') ret = 19;
                if (c == '@') ret = 39;
                if (c == 'A') ret = 30;
                if (c == 'B') ret = 28;
                if (c == 'C') ret = 28;
                if (c == 'D') ret = 30;
                if (c == 'E') ret = 26;
                if (c == 'F') ret = 23;
                if (c == 'G') ret = 30;
                if (c == 'H') ret = 31;
                if (c == 'I') ret = 15;
                if (c == 'J') ret = 17;
                if (c == 'K') ret = 30;
                if (c == 'L') ret = 26;
                if (c == 'M') ret = 37;
                if (c == 'N') ret = 30;
                if (c == 'O') ret = 30;
                if (c == 'P') ret = 23;
                if (c == 'Q') ret = 30;
                if (c == 'R') ret = 28;
                if (c == 'S') ret = 23;
                if (c == 'T') ret = 25;
                if (c == 'U') ret = 30;
                if (c == 'V') ret = 30;
                if (c == 'W') ret = 40;
                if (c == 'X') ret = 30;
                if (c == 'Y') ret = 30;
                if (c == 'Z') ret = 26;
                if (c == '[') ret = 14;
                if (c == '\\') ret = 12;
                if (c == ']') ret = 14;
                if (c == '^') ret = 20;
                if (c == '`') ret = 14;
                if (c == 'a') ret = 20;
                if (c == 'b') ret = 22;
                if (c == 'c') ret = 18;
                if (c == 'd') ret = 22;
                if (c == 'e') ret = 19;
                if (c == 'f') ret = 14;
                if (c == 'g') ret = 20;
                if (c == 'h') ret = 22;
                if (c == 'i') ret = 12;
                if (c == 'j') ret = 12;
                if (c == 'l') ret = 11;
                if (c == 'm') ret = 33;
                if (c == 'n') ret = 22;
                if (c == 'p') ret = 22;
                if (c == 'q') ret = 22;
                if (c == 'r') ret = 15;
                if (c == 's') ret = 16;
                if (c == 't') ret = 13;
                if (c == 'u') ret = 22;
                if (c == 'w') ret = 30;
                if (c == 'z') ret = 18;
                if (c == '{') ret = 20;
                if (c == '|') ret = 8;
                if (c == '}') ret = 20;
                if (c == '~') ret = 22;
            }
            else
            {
                // This table lists every printable ASCII character from space to '~', so the
                // default 16 applies only to characters outside that range.
                ret = 16;
                if (c == ' ') ret = 6;
                if (c == '!') ret = 8;
                if (c == '\"') ret = 12;
                if (c == '#') ret = 13;
                if (c == '$') ret = 12;
                if (c == '%') ret = 19;
                if (c == '&') ret = 21;
                if (c == '\'') ret = 7;
                if (c == '(') ret = 8;
                if (c == ')') ret = 8;
                if (c == '*') ret = 13;
                if (c == '+') ret = 14;
                if (c == ',') ret = 10;
                if (c == '-') ret = 16;
                if (c == '.') ret = 10;
                if (c == '/') ret = 7;
                if (c == '0') ret = 12;
                if (c == '1') ret = 12;
                if (c == '2') ret = 12;
                if (c == '3') ret = 12;
                if (c == '4') ret = 12;
                if (c == '5') ret = 12;
                if (c == '6') ret = 12;
                if (c == '7') ret = 12;
                if (c == '8') ret = 12;
                if (c == '9') ret = 12;
                if (c == ':') ret = 8;
                if (c == ';') ret = 8;
                if (c == '<') ret = 14;
                if (c == '=') ret = 14;
                if (c == '>') ret = 14;
                if (c == '?') ret = 12;
                if (c == '@') ret = 23;
                if (c == 'A') ret = 18;
                if (c == 'B') ret = 16;
                if (c == 'C') ret = 18;
                if (c == 'D') ret = 18;
                if (c == 'E') ret = 17;
                if (c == 'F') ret = 15;
                if (c == 'G') ret = 19;
                if (c == 'H') ret = 19;
                if (c == 'I') ret = 10;
                if (c == 'J') ret = 12;
                if (c == 'K') ret = 19;
                if (c == 'L') ret = 16;
                if (c == 'M') ret = 24;
                if (c == 'N') ret = 18;
                if (c == 'O') ret = 19;
                if (c == 'P') ret = 15;
                if (c == 'Q') ret = 19;
                if (c == 'R') ret = 18;
                if (c == 'S') ret = 14;
                if (c == 'T') ret = 16;
                if (c == 'U') ret = 18;
                if (c == 'V') ret = 18;
                if (c == 'W') ret = 24;
                if (c == 'X') ret = 18;
                if (c == 'Y') ret = 18;
                if (c == 'Z') ret = 17;
                if (c == '[') ret = 8;
                if (c == '\\') ret = 7;
                if (c == ']') ret = 8;
                if (c == '^') ret = 10;
                if (c == '_') ret = 12;
                if (c == '`') ret = 8;
                if (c == 'a') ret = 12;
                if (c == 'b') ret = 13;
                if (c == 'c') ret = 11;
                if (c == 'd') ret = 14;
                if (c == 'e') ret = 11;
                if (c == 'f') ret = 8;
                if (c == 'g') ret = 12;
                if (c == 'h') ret = 14;
                if (c == 'i') ret = 7;
                if (c == 'j') ret = 7;
                if (c == 'k') ret = 15;
                if (c == 'l') ret = 7;
                if (c == 'm') ret = 21;
                if (c == 'n') ret = 14;
                if (c == 'o') ret = 13;
                if (c == 'p') ret = 14;
                if (c == 'q') ret = 14;
                if (c == 'r') ret = 11;
                if (c == 's') ret = 10;
                if (c == 't') ret = 8;
                if (c == 'u') ret = 14;
                if (c == 'v') ret = 12;
                if (c == 'w') ret = 18;
                if (c == 'x') ret = 12;
                if (c == 'y') ret = 12;
                if (c == 'z') ret = 11;
                if (c == '{') ret = 10;
                if (c == '|') ret = 5;
                if (c == '}') ret = 10;
                if (c == '~') ret = 20;
                if (c == (char) 155) ret = 14;
            }
        } // end if font "5"
        else
        {
            // Name "6" gives 28 and "7" gives 12 for every character and size. "3" and any other
            // unmatched name fall through to m_dotsPerUnit.
            ret = m_fontName.equals("6") ? 28 : m_fontName.equals("7") ? 12 : m_dotsPerUnit;
        }

        return ret;

    } // end getCharWidth

}
