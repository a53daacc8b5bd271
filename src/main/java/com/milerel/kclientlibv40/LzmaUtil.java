/*
 * Compresses and decompresses whole files with the LZMA encoder and decoder in the .lzma layout: 5
 * property bytes, then an 8-byte little-endian uncompressed size, then the stream. compressFile
 * writes that header, and decompressFile reads it back in the same order before decoding.
 */
package com.milerel.kclientlibv40;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class LzmaUtil {
	
	static void compressFile(String inputOsFilePath, String outputOsFilePath, int level)
	throws Exception {
		File inStream = new File(inputOsFilePath);
		File outStream = new File(outputOsFilePath);
	  
		// The nested try/finally blocks close the output before the input, and still close the
		// input when opening the output fails.
		BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(inStream));
		try {
		BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outStream));
		try {
	  
		SevenZip.Compression.LZMA.Encoder encoder = new SevenZip.Compression.LZMA.Encoder();
		if (!encoder.SetAlgorithm(level < 5 ? 0 : 1))
			throw (new Exception("Incorrect compression mode"));
		
		int dictionary;
		// Level 0 gives 1<<14 = 16 KiB and level 5 gives 1<<24 = 16 MiB; level 6 uses 32 MiB, and
		// 7 or more uses 64 MiB.
		if(level <= 5) {
			dictionary = 1 << (level * 2 + 14);
		}
		else if(level == 6) {
			dictionary = 1 << 25;
		}
		else {
			dictionary = 1 << 26;
		}
		if (!encoder.SetDictionarySize(dictionary))
			throw (new Exception("Incorrect dictionary size"));
	  
		int fb = 32;
		if(level >= 7) {
			fb = 64;
		}
		if (!encoder.SetNumFastBytes(fb))
			throw (new Exception("Incorrect -fb value"));
	  
		if (!encoder.SetLcLpPb(3, 0, 2))
			throw (new Exception("Incorrect -lc or -lp or -pb value"));
	  
		// No end marker is written, so decompressFile stops by the size in the header alone.
		encoder.SetEndMarkerMode(false);
	  
		encoder.WriteCoderProperties(outputStream);
	  
		long fileSize = inStream.length();
	  
		// The size goes lowest byte first: a 1000-byte file is written as E8 03 00 00 00 00 00 00.
		for (int i = 0; i < 8; i++)
			outputStream.write((int)(fileSize >>> (8 * i)) & 0xFF);

		encoder.Code(inputStream, outputStream, -1, -1, null);
		
		outputStream.flush();
		} finally {
		outputStream.close();
		}
		} finally {
		inputStream.close();
		}
	}

	static void decompressFile(String inputOsFilePath, String outputOsFilePath)
	throws Exception {
		File inStream = new File(inputOsFilePath);
		File outStream = new File(outputOsFilePath);
	  
		BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(inStream));
		try {
		BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outStream));
		try {
	  
		byte[] properties = new byte[5];
		if (inputStream.read(properties, 0, 5) != 5)
			throw (new Exception("input .lzma file is too short"));
		SevenZip.Compression.LZMA.Decoder decoder = new SevenZip.Compression.LZMA.Decoder();
		if (!decoder.SetDecoderProperties(properties))
			throw (new Exception("Incorrect stream properties"));
		long outSize = 0;
		// Rebuilds the size from eight bytes, lowest first, and fails if the file ends early.
		for (int i = 0; i < 8; i++) {
			int v = inputStream.read();
			if (v < 0)
				throw (new Exception("Can't read stream size"));
			outSize |= ((long)v) << (8 * i);
		}
	  
		if (!decoder.Code(inputStream, outputStream, outSize))
			throw (new Exception("Error in data stream"));
		  
		outputStream.flush();
		} finally {
		outputStream.close();
		}
		} finally {
		inputStream.close();
		}
	}
}
