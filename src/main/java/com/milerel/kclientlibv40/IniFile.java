package com.milerel.kclientlibv40;

import java.io.File;
import java.io.RandomAccessFile;

public class IniFile {
    String filePath;
    RandomAccessFile reader = null;
    RandomAccessFile writer = null;

    boolean unicode;
    boolean endOfFile = false;
    boolean writeUnicode = false;

    String lineEnd;

    public IniFile() {

    }

    public void setFilePath(String aFilePath) {
        filePath = aFilePath;
    }

    /**
     * Section names and keys match case-insensitively; keys and values are trimmed. A header must
     * start with '[' and end with ']'. Every section with the given name is searched and the first
     * matching key wins. Returns defaultValue when the file cannot be opened or the key is absent;
     * a key with nothing after '=' returns "".
     */
    public String getValue(String section, String key, String defaultValue) {

        if (!openReader(filePath)) {
            return defaultValue;
        }

        String fullLine;
        boolean found = false;
        boolean inSection = false;

        int p1, p2;
        String value = "";

        while (true) {
            // endOfFile is set by the call that returns the last line, so that line is still
            // checked before this exit.
            if (endOfFile) {
                found = false;
                break;
            }
            fullLine = readLine();

            if (CUtil.left(fullLine, 1).equals("[") && CUtil.right(fullLine, 1).equals("]")) {
                p1 = fullLine.indexOf(']');
                if (p1 != -1) {
                    inSection = CUtil.mid(fullLine, 1, p1 - 1).equalsIgnoreCase(section) ? true : false;
                }
            } else {
                if (inSection) {
                    p2 = fullLine.indexOf('=');
                    if (p2 != -1) {
                        if (key.equalsIgnoreCase(CUtil.left(fullLine, p2).trim())) {
                            found = true;
                            value = CUtil.substringFrom(fullLine, p2 + 1).trim();
                            break;
                        }
                    }
                }
            }
        }
        closeReader();

        if (found)
            return value;
        else
            return defaultValue;
    }

    boolean openReader(String fname) {
        fname = fname.replace('\\', '/');
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
            }
            reader = null;
        }
        RandomAccessFile is;
        try {
            is = new RandomAccessFile(fname, "r");
        } catch (Exception e) {
            return false;
        }
        // Determine whether this is a UNICODE file.
        char c;

        try {
            // readChar reads the first two bytes big-endian, so the value is passed through
            // swapBytes before comparing with the byte-order mark 0xfeff; a match sets unicode,
            // which makes readLine and writeText swap every char the same way.
            c = (char) CUtil.swapBytes(is.readChar());
            if ((int) c == 0xfeff)
                unicode = true;
            else
                unicode = false;
            is.close();
        } catch (Exception e) {
            // If there is an error reading from the file, assume it is not unicode.
            unicode = false;
            try {
                is.close();
            } catch (Exception ex) {
            }
        }

        // Now open it for real.
        try {
            reader = new RandomAccessFile(fname, "r");
            if (unicode) {
                // Skip the two-byte mark so it does not end up at the start of the first line.
                c = reader.readChar();
            }
        } catch (Exception e) {
            return false;
        }
        // Reset so readLine works again after an earlier pass reached the end.
        endOfFile = false;
        return true;
    }

    String readLine() {

        if (reader == null)
            return "";

        if (endOfFile)
            return "";

        int c;
        // lineEnd keeps the exact terminator read ("\n", "\r\n", "\r", or "" at the end of the
        // file) so setValue can copy unchanged lines with their own endings.
        lineEnd = "";
        StringBuilder sb;

        boolean foundCr = false;
        if (unicode) {
            sb = new StringBuilder("");
            while (true) {
                try {
                    c = CUtil.swapBytes(reader.readChar());
                } catch (Exception ex) {
                    // if there is an exception it means we are at EOF or an error occurred.
                    break; // Break out of the while loop. We have the last line
                }
                if (c == '\n') {
                    lineEnd += String.valueOf((char) c);
                    return sb.toString();
                }
                if (c == '\r') {
                    if (foundCr) {
                        try {
                            // "\r\r": step back over the second CR (two bytes per char here) so it
                            // starts the next call, which returns an empty line.
                            reader.seek(reader.getFilePointer() - 2);
                        } catch (Exception e) {
                        }
                        return sb.toString();
                    }
                    foundCr = true;
                    lineEnd += String.valueOf((char) c);
                } else {
                    if (foundCr) {
                        // Push back the character we just read.
                        try {
                            // A CR followed by anything but LF ends the line on its own; the char
                            // just read is pushed back two bytes for the next call.
                            reader.seek(reader.getFilePointer() - 2);
                        } catch (Exception e) {
                        }
                        return sb.toString();
                    }
                    sb.append(String.valueOf((char) c));
                }
            }
        } else {
            sb = new StringBuilder("");
            while (true) {
                try {
                    // Each byte becomes one char from 0 to 255, and writeBytes keeps only the low
                    // 8 bits, so lines copied by setValue come out byte for byte.
                    c = reader.readUnsignedByte();
                } catch (Exception ex) {
                    // if there is an exception it means we are at EOF or an error occurred.
                    break; // Break out of the while loop. We have the last line
                }
                if (c == '\n') {
                    lineEnd += String.valueOf((char) c);
                    return sb.toString();
                }
                if (c == '\r') {
                    if (foundCr) {
                        // Push back the character we just read.
                        try {
                            reader.seek(reader.getFilePointer() - 1);
                        } catch (Exception e) {
                        }
                        return sb.toString();
                    }
                    foundCr = true;
                    lineEnd += String.valueOf((char) c);
                } else {
                    if (foundCr) {
                        // Push back the character we just read.
                        try {
                            reader.seek(reader.getFilePointer() - 1);
                        } catch (Exception e) {
                        }
                        return sb.toString();
                    }
                    sb.append(String.valueOf((char) c));
                }
            }
        }
        // Reached only when a read throws. The text gathered so far is the last line and has no
        // terminator. For a file ending in "\n", one more call returns "" and sets endOfFile.
        endOfFile = true;
        return sb.toString();
    }

    boolean closeReader() {
        try {
            // With no reader open the call fails on null, returns false and leaves reader null.
            reader.close();
        } catch (Exception e) {
            reader = null;
            return false;
        }
        reader = null;
        return true;
    }

    // setValue. This method adds a new key and value or sets the value of an
    // existing key.
    boolean setValue(String section, String key, String value) {

        boolean blnFound, keyFound, inSection;
        int p1, p2;
        // The whole file is rewritten into this temporary file, which is then copied over filePath
        // and deleted whether or not the copy succeeded.
        String newFname = CDadosCarregados.appDataPath + "//temp.ini";

        if (!openReader(filePath)) {

            // The file could not be opened. Create a new one.
            if (openWriter(filePath)) {
                // Only when the file cannot be opened for reading: a new file is written holding
                // just this section and key.
                if (!writeText("[" + section + "]\r\n")) {
                    closeWriter();
                    return false;
                }
                if (!writeText(key + "=" + value + "\r\n")) {
                    closeWriter();
                    return false;
                }
                closeWriter();
                return true;
            }
            return false;
        }
        // The output keeps the input's encoding, including the byte-order mark written by
        // openWriter.
        writeUnicode = unicode;
        // We have opened the input file. Now open a writer to a temporary output file.
        if (openWriter(newFname)) {
            String fullLine = "";
            blnFound = false;
            keyFound = false;
            inSection = false;

            while (!endOfFile) {
                fullLine = readLine();
                if (inSection == false) {

                    // We are not currently looking under an existing similar section to the one we need.
                    // keep writing to the output file until the start of the correct section.
                    if (!writeText(fullLine + lineEnd)) {
                        closeReader();
                        closeWriter();
                        return false;
                    }
                    if (blnFound == false) {
                        // Unlike getValue, a header here only has to start with '[' and contain
                        // ']'. Only the first matching section is edited; later sections with the
                        // same name are copied as they are.
                        if (CUtil.left(fullLine, 1).equals("[")) {
                            p1 = fullLine.indexOf(']');
                            if (p1 != -1) {
                                if (CUtil.mid(fullLine, 1, p1 - 1).equalsIgnoreCase(section)) {
                                    blnFound = true;
                                    inSection = true;
                                }
                            }
                        }
                    }
                } else {
                    // We are inside the section. Watch for similar named sections following.
                    if (CUtil.left(fullLine, 1).equals("[")) {
                        p1 = fullLine.indexOf(']');
                        if (p1 != -1) {
                            if (keyFound == false) {
                                // The key was not in the section, so it goes just before the next
                                // header, after any blank or comment lines that close the section.
                                if (!writeText(key + "=" + value + "\r\n")) {
                                    closeReader();
                                    closeWriter();
                                    return false;
                                }
                                keyFound = true;
                            }
                            // We have found another section.
                            inSection = false;
                            if (!writeText(fullLine + lineEnd)) {
                                closeReader();
                                closeWriter();
                                return false;
                            }
                        } else {
                            if (!writeText(fullLine + lineEnd)) {
                                closeReader();
                                closeWriter();
                                return false;
                            }
                        }
                    } else {
                        // Look for keys
                        p2 = fullLine.indexOf('=');
                        if (p2 == -1) {
                            if (!writeText(fullLine + lineEnd)) {
                                closeReader();
                                closeWriter();
                                return false;
                            }
                        } else {
                            // Every line in the section with this key is replaced, not just the
                            // first, always with the caller's key spelling and a CRLF ending.
                            if (key.equalsIgnoreCase(CUtil.left(fullLine, p2).trim())) {
                                if (!writeText(key + "=" + value + "\r\n")) {
                                    closeReader();
                                    closeWriter();
                                    return false;
                                }
                                keyFound = true;
                            } else {
                                if (!writeText(fullLine + lineEnd)) {
                                    closeReader();
                                    closeWriter();
                                    return false;
                                }
                            }
                        }
                    }
                }
            }

            // At this point we have scanned through the whole file, but not found a subsequent section header.
            if (inSection) {
                if (!keyFound) {
                    // The key was not found
                    if (!writeText((fullLine.isEmpty() ? "" : "\r\n") + key + "=" + value + "\r\n")) {
                        closeWriter();
                        closeReader();
                        return false;
                    }
                }
            }

            if (!blnFound) {
                // Section not found so write it out at the end of the file
                if (!writeText("\r\n[" + section + "]\r\n")) {
                    closeWriter();
                    closeReader();
                    return false;
                }

                if (!writeText(key + "=" + value + "\r\n")) {
                    closeWriter();
                    closeReader();
                    return false;
                }

                closeWriter();
                closeReader();

            } else {
                // The section was found and already written out. Close both files.
                closeWriter();
                closeReader();
            }
            // We have created the new file. Now copy it over the old one and delete the temporary one.
            if (!CUtil.copyFile(newFname, filePath, false, null, null)) {

                new File(newFname).delete();
                return false;
            }
            new File(newFname).delete();
            return true;
        } else {
            closeReader();
            return false;
        }
    }

    boolean openWriter(String fname) {
        fname = fname.replace('\\', '/');
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception e) {
            }
            writer = null;
        }
        try {
            writer = new RandomAccessFile(fname, "rw");
            writer.setLength(0);
        } catch (Exception e) {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ex) {
                }
            }
            writer = null;
            return false;
        }
        if (writeUnicode) {
            try {
                // Swapped the same way as the text in writeText, so openReader reads it back as
                // 0xfeff.
                writer.writeChar(CUtil.swapBytes((char) 0xfeff));
            } catch (Exception ex) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
                writer = null;
                return false;
            }
        }
        return true;
    }

    boolean writeText(String text) {
        if (writeUnicode) {
            try {
                writer.writeChars(CUtil.swapStringBytes(text));
            } catch (Exception ex) {
                return false;
            }
            return true;
        } else {
            try {
                writer.writeBytes(text);
            } catch (Exception ex) {
                return false;
            }
            return true;
        }
    }

    boolean closeWriter() {
        try {
            writer.close();
        } catch (Exception e) {
            writer = null;
            return false;
        }
        writer = null;
        return true;
    }
}
