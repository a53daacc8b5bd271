package com.milerel.kclientlibv40;

import java.io.EOFException;
import java.io.RandomAccessFile;

/**
 * Reads a text file through a buffer of bufferSize bytes or chars, optionally decoding each unit
 * by subtracting a repeating key. bufferPos -1 means nothing is loaded yet. Once a fill returns 0,
 * bufferLength stays 0 and every later read returns false until an open method resets bufferPos and
 * bufferLength.
 */
public class TextFileReader
{
    char []charBuffer = null;
    byte []byteBuffer;
    int bufferSize;
    int bufferPos;
    int bufferLength;

    Object stream = null;
    boolean opened;

    //setup
    boolean keyed; //each byte/char read is decoded by subtracting the key chars
    String key;
    int keyIndex;

    //other status
    boolean endOfFile = false;


    //encoding detection
    static final int ENCODING_UNICODE = 1;
    static final int ENCODING_ANSI = 2;
    static final int ENCODING_UTF8 = 3;

    boolean hasBom;
    int encodingMode;


    public TextFileReader(int bufferSize) {
        this.bufferSize = bufferSize;
        byteBuffer = new byte[this.bufferSize];
        charBuffer = new char[this.bufferSize];
        bufferPos = -1;
        bufferLength = -1;
        opened = false;
        keyed = false;
        key = "";
        keyIndex = 0;
        endOfFile = false;
    }


    boolean isOpen(){
        if (!opened) {
            return false;
        }
        return endOfFile;
    }

    /**
     * Detection order is UTF-16 LE BOM, then UTF-8 BOM, else ANSI. The stream is left just past a
     * found BOM; otherwise the file is reopened at offset 0 so no bytes are skipped. Returns false
     * if the file cannot be opened or has fewer than two bytes.
     */
    boolean openDetectBom(String fileName){
        if (opened){
            //close before
            close2();
        }

        boolean ret = false;
        bufferPos = -1;
        bufferLength = -1;
        hasBom = false;
        encodingMode = ENCODING_ANSI;
        endOfFile = false;

        RandomAccessFile raf;
        try {
            raf = new RandomAccessFile(fileName, "r");
        }
        catch (Exception ex){
            opened = false;
            return ret;
        }

        try {
            //check if unicode (UTF-16 little-endian BOM)
            if (CUtil.swapBytes(raf.readChar()) == 0xFEFF){
                hasBom = true;
                encodingMode = ENCODING_UNICODE;
            }
        }
        catch (Exception ex){
            try {
                raf.close();
            }
            catch (Exception ex2){
            }
            opened = false;
            return ret;
        }

        if (hasBom){
            stream = raf;            
        }
        else {
            //check if utf8
            try {
                // Reopened because the UTF-16 check already consumed the first two bytes.
                raf.close();
            }
            catch (Exception ex){
            }
            
            try{
                //---------------------------------------------------------
                raf = new RandomAccessFile(fileName,"r");
                byte raw[] = new byte[3];
                int rd = raf.read(raw);
                // Only an exact EF BB BF prefix counts; shorter files fall through to ANSI.
                if (rd == 3 && raw[0] == (byte)0xEF && raw[1] == (byte)0xBB && raw[2] == (byte)0xBF){
                    hasBom = true;
                    encodingMode = ENCODING_UTF8;
                }
                //---------------------------------------------------------
                if (encodingMode != ENCODING_UTF8){
                    try{
                        raf.close();
                    }
                    catch (Exception ex){
                    }
                    raf = new RandomAccessFile(fileName,"r");
                }
                stream = raf;
            }
            catch (Exception ex){
                opened = false;
                return ret;
            }
        }

        opened = true;
        return true;
    }

    /**
     * No BOM detection: always ANSI, reading from offset 0.
     */
    boolean openRaw(String fileName){
        boolean ret = true;

        if (opened){
            //close before
            close2();
        }

        hasBom = false;
        encodingMode = ENCODING_ANSI;
        endOfFile = false;
        bufferPos = -1;
        bufferLength = -1;
        try {
            stream = new RandomAccessFile(fileName,"r");
        }
        catch (Exception ex){
            opened = false;
            return false;
        }

        opened = true;
        return ret;
    }


    //returns the number of bytes/chars read into the buffer
    private int fillBuffer(){
        int numBytesRead = 0;

        if (encodingMode == ENCODING_UNICODE) {
            int s = 0;

            //read a buffer of chars
            RandomAccessFile raf = (RandomAccessFile) stream;
            int c = 0;

            for (c = 0; c < bufferSize; c++) {
                try {
                    s = CUtil.swapBytes(raf.readChar());
                    charBuffer[c] = (char) s;
                } 
                catch (EOFException ex) {
                    //we hit end of file
                    endOfFile = true;
                    // Returns the partial count; a zero here leaves the reader permanently empty.
                    return c;
                } 
                catch (Exception ex) {
                    return numBytesRead;
                }
            }
            return bufferSize;
        }
        else if (encodingMode == ENCODING_UTF8) {
            IntHolder ih = new IntHolder(0);
            if (!readCharsUtf8(charBuffer,bufferSize, ih)) {
                ih.value = 0;
            }
            numBytesRead = ih.value;
        }
        else{
            RandomAccessFile raf = (RandomAccessFile) stream;
            try {
                int rd = raf.read(byteBuffer, 0, bufferSize);
                if (rd < 0){
                    endOfFile = true;
                }
                else
                    numBytesRead = rd;
            } catch (Exception e) {
            }
        }

        return numBytesRead;
    }

    /**
     * Reads numChars bytes, extends the read to finish a split multi-byte sequence (a four-byte one
     * starting at the last byte is left for the next read), then decodes.
     * buffer must hold numChars chars; the decoded count never exceeds the bytes read. Returns
     * false on an IO error or an incomplete trailing sequence.
     */
    boolean readCharsUtf8(char buffer[], int numChars, IntHolder numCharsRead){
        if (numChars <= 0){
            numCharsRead.value = 0;
            return true;
        }

        boolean ret = false;
        RandomAccessFile raf = (RandomAccessFile)stream;
        String s = "";

        //we allocate 4 extra bytes (utf8 bytes can be up to 4 bytes long)
        byte rawBuffer[] = new byte[numChars + 4];
        int numBytesRead = 0;
        numCharsRead.value = 0;


        try {
            //we never read a bigger part of the string than
            //numChars is because each character uses at least one byte
            //so if we have a BUFF_SIZE of 1024 we cannot read more than 1024 chars from buffer
            //unless one of these chars use 3 or 4 bytes in utf8 format (which is why we allocate 4 extra bytes...)
            numBytesRead = raf.read(rawBuffer,0,numChars);
        }
        catch (Exception ex){
            return false;
        }

        // A short read is treated as end of file, so no sequence completion is attempted.
        if (numBytesRead < numChars){
            //we read less bytes than requested, ie, we reached EOF !!!
            if (numBytesRead > 0){
                try {
                    s = new String(rawBuffer,0,numBytesRead, "UTF-8");
                    if (s.length() == 0){
                        //EOF
                        return true;
                    }
                    s.getChars(0,s.length(),buffer, 0);
                    numCharsRead.value = s.length();
                }
                catch (Exception ex){
                    return false;
                }
            }
            return true;
        }
        else {
            //we readed requested number of bytes
            //which might or might not represent the same number of utf8 chars
            int numRemainingBytesToRead = 0;
            int i;

            //ultima posicao do array de bytes...
            i = numBytesRead - 1;

            if ((rawBuffer[i] & 0x80) != 0) {
                //(x & 1000 0000) != 0: => 1xxx xxxx = upper bit set
                //we walk back to the lead byte of the multibyte sequence (11xx xxxx)
                while ((rawBuffer[i] & 0x40) == 0) {
                    i--;
                }

                if ((rawBuffer[i] & 0xF0) == 0xF0) {
                    //1111 xxxx
                    numRemainingBytesToRead = 4;
                } else if ((rawBuffer[i] & 0xE0) == 0xE0) {
                    //1110 xxxx
                    numRemainingBytesToRead = 3;
                } else if ((rawBuffer[i] & 0x40) != 0) {
                    //11xx xxxx
                    numRemainingBytesToRead = 2;
                } else {
                    //we have detected an invalid utf8 char
                    return false;
                }

                if (numRemainingBytesToRead == 4 && i == numBytesRead - 1 && i > 0) {
                    //its surrogate pair would not fit in buffer, leave this sequence for the next read
                    try {
                        raf.seek(raf.getFilePointer() - 1);
                    }
                    catch (Exception ex){
                        return false;
                    }
                    numBytesRead = i;
                    numRemainingBytesToRead = 0;
                }

                //bytes still missing from the last multibyte sequence
                i = numRemainingBytesToRead - (numBytesRead - i);
                if (i > 0) {
                    int extra = 0;
                    try {
                        extra = raf.read(rawBuffer, numBytesRead, i);
                    }
                    catch (Exception ex){
                        //we just keep number of bytes we readed before !!!
                    }

                    if (extra < i){
                        //remaining part of the multibyte utf8 char could not be read
                        return false;
                    }
                    else {
                        numRemainingBytesToRead = extra; //get number of readed extra bytes
                        numBytesRead += numRemainingBytesToRead;
                    }
                }
            }

            try {
                s = new String(rawBuffer,0, numBytesRead, "UTF-8");
                if (s.length() == 0){
                    return true;
                }
                s.getChars(0,s.length(),buffer, 0);
                numCharsRead.value = s.length();
                ret = true;
            }
            catch (Exception ex){
            }
        }

        return ret;
    }

    /**
     * Chosen by hasBom, so any BOM file, UTF-16 or UTF-8, reads decoded chars from charBuffer,
     * while files without a BOM read one byte per char.
     */
    boolean readChar(CharHolder charRead){
        if (hasBom){
            return readUnicodeChar(charRead);
        }
        else {
            //we just read one byte and convert it to char
            return readAnsiChar(charRead);
        }
    }

    boolean readAnsiChar(CharHolder charRead){
        ByteHolder bh = new ByteHolder((byte)0);
        boolean ret = readByte(bh);

        //we just put byte into character
        charRead.value = CUtil.byteToChar(bh.value);

        return ret;
    }


    /**
     * Serves bytes from byteBuffer, refilling it when exhausted.
     */
    boolean readByte(ByteHolder byteRead){
        if (!opened){
            return false;
        }

        if (bufferLength == 0){
            //nothing was read on the last fill
            return false;
        }


        if (bufferPos == -1 || bufferPos == bufferLength){
            bufferLength = fillBuffer();
            if (bufferLength == 0){
                //buffer is empty
                return false;
            }
            bufferPos = 0;
        }

        byte s = byteBuffer[bufferPos];
        if (keyed){
            //decode byte by subtracting the key char
            int ss = s - key.charAt(keyIndex);
            if (ss < 0){
                //wrap around
                ss = 256 + ss;
            }
            s = (byte)ss;

            //jump to next char in key
            keyIndex++;
            // The key cycles, and it must be non-empty whenever keyed is true or charAt throws.
            if (keyIndex == key.length()){
                keyIndex = 0;
            }
        }

        byteRead.value = s;
        bufferPos++;
        return true;
    }

    boolean readUnicodeChar(CharHolder charRead){
        if (!opened){
            return false;
        }

        if (bufferLength == 0){
            //nothing was read on the last fill
            return false;
        }

        if (bufferPos == -1 || bufferPos == bufferLength){
            bufferLength = fillBuffer();
            if (bufferLength == 0){
                //buffer is empty
                return false;
            }
            bufferPos = 0;
        }

        char s = charBuffer[bufferPos];
        if (keyed){
            //decode char by subtracting the key char
            int ss = s - key.charAt(keyIndex);
            if (ss < 0){
                //wrap around
                ss = 65536 + ss;
            }
            s = (char)ss;

            //jump to next char in key
            keyIndex++;
            if (keyIndex == key.length()){
                keyIndex = 0;
            }
        }


        charRead.value = s;
        bufferPos++;
        return true;
    }
    
    /**
     * Returns false if already closed or if close throws; opened is not cleared here.
     */
    boolean close2(){
        if (stream == null){
            //already closed!
            return false;
        }
        if (hasBom){
            try {
                RandomAccessFile raf = (RandomAccessFile) stream;
                raf.close();
                stream = null;
            }
            catch (Exception ex){
                return false;
            }
        }
        else {
            try{
                RandomAccessFile raf = (RandomAccessFile)stream;
                raf.close();
                stream = null;
            }
            catch (Exception ex){
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at numChars or the first failed read and returns the count read, which may be less
     * than numChars.
     */
    int readString(int numChars, StringHolder stringRead){
        int numCharsRead = 0;
        CharHolder ch = new CharHolder((char)0);
        stringRead.value = "";

        int i = 0;
        while (i < numChars && readChar(ch)){
            stringRead.value = stringRead.value + ch.value;
            i++;
            numCharsRead++;
        }
        return numCharsRead;
    }
    
	
}
