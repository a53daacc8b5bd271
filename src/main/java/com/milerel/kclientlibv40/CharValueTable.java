package com.milerel.kclientlibv40;

/**
 * Symbology tables of the Honeywell readers. The script numbers a symbology with the code list
 * that every reader wrapper shares (1 EAN-13, 2 EAN-8, 3 UPC-A, 4 UPC-E, 13 Code 39, 23 Code 128,
 * ...). The readers report a scan with the one-character Honeywell code id ('d' EAN-13, 'j' Code
 * 128, ...), and the decode manager enables a symbology by its own symbology id.
 */
public class CharValueTable
{
	/**
	 * Script code of a Honeywell code id character, or 0 when the character is not in the table.
	 */
	static int codeValue(char c)
	{
		switch (c)
		{
			case 'd': return 1;   // EAN-13
			case 'D': return 2;   // EAN-8
			case 'c': return 3;   // UPC-A
			case 'E': return 4;   // UPC-E
			case 'b': return 13;  // Code 39
			case 'e': return 15;  // interleaved 2 of 5
			case 'm': return 17;  // matrix 2 of 5
			case 'a': return 19;  // Codabar
			case 'g': return 21;  // MSI
			case 'j': return 23;  // Code 128
			case 'i': return 25;  // Code 93
			case 'h': return 26;  // Code 11
			case 't': return 27;  // Telepen
			case 'V': return 30;  // Codablock A
			case 'q': return 31;  // Codablock F
			case 'r': return 33;  // PDF417
			case 'I': return 34;  // GS1-128
			case 'R': return 36;  // MicroPDF417
			case 'y': return 37;  // GS1 DataBar
			case 'w': return 40;  // Data Matrix
			case 's': return 41;  // QR Code
			case 'x': return 42;  // MaxiCode
			case 'P': return 61;  // Postnet
			case 'L': return 62;  // Planet
			case 'B': return 63;  // British Post
			case 'C': return 64;  // Canada Post
			case 'A': return 65;  // Australia Post
			case 'J': return 66;  // Japan Post
			case 'K': return 67;  // Dutch Post (KIX)
			case 'Q': return 68;  // China Post (Hong Kong 2 of 5)
			case '?': return 69;  // Korea Post
			case 'T': return 70;  // TLC39
			case '=': return 71;  // Trioptic
			case 'z': return 74;  // Aztec
			case ',': return 76;  // Infomail
			case 'f': return 101; // straight 2 of 5 (IATA)
			case '<': return 103; // Code 32
			default: return 0;
		}
	}

	/**
	 * Script code of the code id in a decode manager result.
	 */
	static int FromNativeSymbology(byte codeId)
	{
		return codeValue((char) (codeId & 0xff));
	}

	/**
	 * Decode manager symbology id of a script code, or -1 when the decode manager has none. The
	 * EAN/UPC add-on codes 5 to 12 have none: they are options of their base symbology.
	 */
	static int ToNativeSymbology(int code)
	{
		switch (code)
		{
			case 1: return 10;    // EAN-13
			case 2: return 9;     // EAN-8
			case 3: return 19;    // UPC-A
			case 4: return 20;    // UPC-E0
			case 13: return 4;    // Code 39
			case 15: return 11;   // interleaved 2 of 5
			case 17: return 36;   // matrix 2 of 5
			case 19: return 1;    // Codabar
			case 21: return 31;   // MSI
			case 23: return 3;    // Code 128
			case 25: return 6;    // Code 93
			case 26: return 2;    // Code 11
			case 27: return 40;   // Telepen
			case 30: case 31: return 27; // Codablock
			case 33: return 15;   // PDF417
			case 34: return 47;   // GS1-128
			case 35: return 22;   // ISBT 128
			case 36: return 13;   // MicroPDF417
			case 37: case 38: case 39: return 18; // GS1 DataBar
			case 40: return 8;    // Data Matrix
			case 41: return 17;   // QR Code
			case 42: return 12;   // MaxiCode
			case 61: return 16;   // Postnet
			case 62: return 29;   // Planet
			case 63: return 23;   // British Post
			case 64: return 24;   // Canada Post
			case 65: return 25;   // Australia Post
			case 66: return 28;   // Japan Post
			case 67: return 30;   // Dutch Post
			case 68: return 38;   // China Post
			case 69: return 39;   // Korea Post
			case 70: return 32;   // TLC39
			case 71: return 33;   // Trioptic
			case 74: return 0;    // Aztec
			case 101: return 26;  // IATA 2 of 5
			case 102: return 43;  // coupon code
			case 103: return 34;  // Code 32
			case 108: return 21;  // UPC-E1
			default: return -1;
		}
	}

	/**
	 * Whether value is among the first count entries of list.
	 */
	static boolean Contains(int[] list, int count, int value)
	{
		for (int i = 0; i < count; i++)
		{
			if (list[i] == value)
				return true;
		}
		return false;
	}
}
