package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.print.PrintManager;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Turns a form print job into printer output: raw label data for Zebra printers, an Android print
 * job, a PDF file, or a barcode image file. Rendering itself is done by printDocument; the scale
 * passed to it sets the output unit per millimetre.
 */
public class PdfFormRenderer {
	CMyFormDlg formDialog;
	RemoteSessionClient output;
	TextFileReader reader;
	byte []dataBuffer;
	int byteCount;
	String bookmarkNames[];
	int fieldCount;
	String commandEnd;
	String basePath;
	String carriageReturn;
	String cellTexts[];
	boolean pageOpen;
	double scale;
	double pageHeight;
	double pageWidth;
	String charSet;
	String serialNumber;
	String numberText;
	boolean aborted;
	String imagePath;
	int pageCount;
	int repeatCount;
	double fontSize;
	String bmpPath;
	String sourceText;
	String jobName;
	double leftMargin;
	boolean drawn;
	PdfDocument.Page page;
	
	PdfDocument pdfDocument;

	boolean printZebraPages(String _KPrinter_FileName){
		int pageIndex;
		String filePathName;
		boolean result;
		FileInputStream fileStream;
		int readBytes;
		String imagePathName;
		
		result = false;
		// make sure the temporary folder exists
		imagePathName = CUtil.withPathSeparator(basePath, false) + "KPrinter_Temp";
		(new File(imagePathName)).mkdirs();
		// Printer types -3, -15, -5 and -17 take monochrome PCX page images. All other types take
		// BMP images sent as inline graphics.
		if(CDadosCarregados.errorCode == -3 || CDadosCarregados.errorCode == -15 ||
			CDadosCarregados.errorCode == -5 || CDadosCarregados.errorCode == -17) imagePath = CUtil.normalizePath(CUtil.withPathSeparator(basePath, false)
			+ "KPrinter_Temp\\KPrinter_ZEBRA.PCX"); else imagePath = CUtil.normalizePath(CUtil.withPathSeparator(basePath, false)
			+ "KPrinter_Temp\\KPrinter_ZEBRA.BMP");

		// printDocument numbers the page images from 1 and leaves pageCount one past the last
		// page, so the loop below runs from 1 to pageCount - 1.
		pageCount = 1;
		// A scale of 8 gives dot units (about 8 dots per millimetre), which is what the pageWidth
		// * scale and pageHeight * scale values in the label commands expect.
		if(!printDocument(_KPrinter_FileName, false, true, true, 8, false, "")) return result;
		// An aborted job counts as success even though nothing is sent.
		if(aborted) return true;
		
		// each page was rendered into its own numbered image file
		for(pageIndex = 1; pageIndex < pageCount; pageIndex++){
			byteCount = 0;
			if(CDadosCarregados.errorCode == -3 || CDadosCarregados.errorCode == -15 ||
				CDadosCarregados.errorCode == -5 || CDadosCarregados.errorCode == -17){
				// Page files use a three-digit number, so page 7 reads KPrinter_ZEBRA_007.PCX.
				filePathName = CUtil.normalizePath(CUtil.withPathSeparator(basePath, false)
					+ "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.padInt(pageIndex, 3) + ".PCX");
				// Types -5 and -17 upload the image into printer memory and then recall it. Types
				// -3 and -15 send it inline after a label header.
				if(CDadosCarregados.errorCode != -3 && CDadosCarregados.errorCode != -15){
					// store the PCX image in printer memory
					appendText(commandEnd + "N" + commandEnd);
					appendText("GK\"MIS_TEMP\"" + commandEnd);
					appendText("GK\"MIS_TEMP\"" + commandEnd);
					// The length sent with GM must be the exact size of the PCX file, because the
					// raw file bytes follow straight after this command.
					appendText("GM\"MIS_TEMP\"" + CUtil.LongToString(CUtil.fileLength(filePathName)) + commandEnd);
				}else{
					// label header followed by the PCX image
					appendText("! " + CUtil.DoubleToString(leftMargin * scale, 12, 0) + " 200 200 "
						+ CUtil.DoubleToString(pageHeight * scale, 12, 0) + " 1" + carriageReturn + commandEnd);
					appendText("PCX 0 0" + carriageReturn + commandEnd);
				}
				// stream image contents from file into byte buffer
				dataBuffer[byteCount] = (byte)0;
				try{
					fileStream = new FileInputStream(filePathName);
				}catch(Exception ex){
					logError(259, "Error opening image file for printing!" + ex.getMessage());
					return result;
				}
				while(true){
					// Room for a full 8192-byte read at byteCount must exist before every read.
					ensureBufferCapacity(8192);
					try{
						readBytes = fileStream.read(dataBuffer, byteCount, 8192);
					}catch(Exception ex){
						logError(811, "Error reading image file for printing!");
						try{
							fileStream.close();
						}catch(Exception ex_){
						}
						return result;
					}
					if(readBytes <= 0) break;
					byteCount = readBytes + byteCount;
				}
				try{
					fileStream.close();
				}catch(Exception ex){
				}

				// The commands that place and print the stored image must come after the image
				// bytes. The GK pair then deletes the stored image again.
				if(CDadosCarregados.errorCode != -3 && CDadosCarregados.errorCode != -15){
					appendText("q" + CUtil.DoubleToString(pageWidth * scale, 12, 0) + commandEnd); // width of label
					appendText("Q1,0" + commandEnd);
					appendText("R0,0" + commandEnd); // offset from left 0 and top 0
					appendText("GG0,0,\"MIS_TEMP\"" + commandEnd); // reference to the image stored in memory
					appendText("P1" + commandEnd); // print one copy
					appendText("GK\"MIS_TEMP\"" + commandEnd);
					appendText("GK\"MIS_TEMP\"" + commandEnd);
				}else appendText("PRINT" + carriageReturn + commandEnd);
			}else{
				filePathName = CUtil.normalizePath(CUtil.withPathSeparator(basePath, false)
					+ "KPrinter_Temp\\KPrinter_ZEBRA_" + CUtil.padInt(pageIndex, 3) + ".BMP");
				appendText("^XA^MNN^MUD^PON^LL" + CUtil.DoubleToString(pageHeight * scale, 12, 0));
				// The graphic is written between ^XA and ^XZ, so a failure here leaves an
				// unterminated label in the buffer and aborts the job.
				if(!sendBmpGraphic(filePathName)) return result;
				appendText("^XZ");
			}
			// The buffer is flushed once per page, so only one page image is held in memory at a
			// time.
			if(!sendBuffered(512, CDadosCarregados.bytesSent)) return result;
		}

		// Each extra copy re-renders and re-sends the whole job through recursion. A repeatCount
		// of 1 or less still prints once.
		repeatCount--;

		return ((repeatCount > 0) ? printZebraPages(_KPrinter_FileName) : true);
	}

	/**
	 * Converts a 1-bit BMP file into a binary ^GF graphic appended to dataBuffer. Returns false
	 * after logging if the header does not match.
	 */
	boolean sendBmpGraphic(String currentBmpImagePath){
		boolean result;
		TextFileReader stream;
		ByteHolder ch;
		StringHolder stringBuf, imgOffsetBuf, imgHeaderLenBuf, imgWidthBuf, imgHeightBuf;
		int readLen;
		int compressedMode;
		byte[]maskingBytes;
		int imgHeaderLen, infoLen, paletteLen, imgWidth, imgHeight;
		double bytesPerLine, imgDataLen;
		int lineStride, endPosition, linePosition, raster, lineByte;
		
		result = false;
		stream = new TextFileReader(1000);
		if(!stream.openRaw(currentBmpImagePath)){
			logError(819, "Error opening temporary image file for printing!");
			return result;
		}
		ch = new ByteHolder((byte)0);
		stringBuf = new StringHolder("");
		imgOffsetBuf = new StringHolder("");
		imgHeaderLenBuf = new StringHolder("");
		imgWidthBuf = new StringHolder("");
		imgHeightBuf = new StringHolder("");
		
		while(true){
			// read bitmap Id
			readLen = stream.readString(2, stringBuf);
			if(readLen != 2){
				logError(135, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			if(!stringBuf.value.equals("BM")){
				logError(136, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// read size of bitmap and reserved bytes
			readLen = stream.readString(8, stringBuf);
			if(readLen != 8){
				logError(137, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// read offset of image data
			readLen = stream.readString(4, imgOffsetBuf);
			if(readLen != 4){
				logError(138, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// read length of image header
			readLen = stream.readString(4, imgHeaderLenBuf);
			if(readLen != 4){
				logError(139, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// read width of image
			readLen = stream.readString(4, imgWidthBuf);
			if(readLen != 4){
				logError(140, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// read height of image
			readLen = stream.readString(4, imgHeightBuf);
			if(readLen != 4){
				logError(141, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// read number of planes
			readLen = stream.readString(2, stringBuf);
			if(readLen != 2){
				logError(142, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// read bits per pixel, only monochrome images are accepted
			readLen = stream.readString(2, stringBuf);
			if((readLen != 2) || !stringBuf.value.equals("" + (char)1 + (char)0)){
				logError(143, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// skip the rest of the image header
			imgHeaderLen = (int)readLittleEndian(imgHeaderLenBuf.value, 4);
			infoLen = imgHeaderLen - 16;
			readLen = stream.readString(infoLen, stringBuf);
			if(readLen != infoLen){
				logError(144, "Invalid BMP file format!");
				stream.close2();
				break;
			}

			// first palette byte tells whether the bits must be inverted
			readLen = stream.readString(1, stringBuf);
			if(readLen != 1){
				logError(143, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// A zero first palette byte means colour 0 is dark, and then every data byte is
			// inverted before sending.
			compressedMode = (stringBuf.value.charAt(0) == (char)0) ? 1 : 0;
			// skip the rest of the palette up to the image data
			paletteLen = (int)readLittleEndian(imgOffsetBuf.value, 4) - 14 - imgHeaderLen - 1;
			readLen = stream.readString(paletteLen, stringBuf);
			if(readLen != paletteLen){
				logError(144, "Invalid BMP file format!");
				stream.close2();
				break;
			}
			// send bitmap graphics information
			imgWidth = (int)readLittleEndian(imgWidthBuf.value, 4);
			imgHeight = (int)readLittleEndian(imgHeightBuf.value, 4);
			// A width of 203 pixels gives 26 bytes per line and a file stride of 28 bytes. The
			// last byte keeps 203 - 25 * 8 = 3 pixels, so the mask index is 26 * 8 - 203 = 5,
			// which selects 0xE0.
			bytesPerLine = Math.ceil(imgWidth / 8.0);
			imgDataLen = imgHeight * bytesPerLine;
			// lines of a BMP file are padded to a multiple of 4 bytes
			lineStride = (int)Math.ceil(bytesPerLine / 4.0) * 4;
			maskingBytes = new byte[] {(byte)0xFF, (byte)0xFE, (byte)0xFC, (byte)0xF8, (byte)0xF0, (byte)0xE0, (byte)0xC0, (byte)0x80, (byte)0x00};
			appendText("^GFB," + CUtil.DoubleToString(imgDataLen, 12, 0) + "," + CUtil.DoubleToString(imgDataLen, 12, 0) + "," + CUtil.DoubleToString(bytesPerLine, 12, 0) + ",");
			// This must run before byteCount is moved ahead into the image area.
			ensureBufferCapacity((int)(imgDataLen));
			// BMP lines are stored bottom up, so the buffer is filled from its last line
			endPosition = (int)(imgDataLen + byteCount);
			linePosition = (int)(endPosition - bytesPerLine);
			byteCount = linePosition;
			raster = 0;
			lineByte = 0;
			while(stream.readByte(ch)){
				// File bytes past bytesPerLine on a line are the BMP padding. They are read but
				// never appended.
				if(lineByte < bytesPerLine - 1.0){
					if(compressedMode != 0) ch.value = (byte)~CUtil.byteToChar(ch.value);
					appendByte(ch.value);
				}else if(lineByte == bytesPerLine - 1.0){
					if(compressedMode != 0) ch.value = (byte)~CUtil.byteToChar(ch.value);
					// clear the padding bits after the last pixel of the line
					ch.value = (byte)(CUtil.byteToChar(ch.value) & CUtil.byteToChar(maskingBytes[(int)bytesPerLine * 8 - imgWidth]));
					appendByte(ch.value);
				}
				raster = raster + 1;
				lineByte = lineByte + 1;
				if(raster < lineStride) continue;
				raster = 0;
				lineByte = 0;
				linePosition = (int)(linePosition - bytesPerLine);
				byteCount = linePosition;
			}
			// restore buffer position
			byteCount = endPosition;
			stream.close2();
			result = true;
			break;
		}
		return result;
	}

	/**
	 * Each char is taken as one byte value, and char K is weighted by 256^K. For example,
	 * "(\0\0\0" (0x28 first) gives 40. The result is held in a long so that four bytes never
	 * overflow.
	 */
	long readLittleEndian(String readLittleEndian_StringBuf, int readLittleEndian_IntLow){
		int K;
		long DoubleWord;
		long Result;
		long n_;

		K = 0;
		Result = 0;
		while(K < readLittleEndian_IntLow){
			DoubleWord = ((int)readLittleEndian_StringBuf.charAt(K));
			n_ = 0;
			while(n_ < K){
				DoubleWord = DoubleWord * (long)256;
				n_ = n_ + 1;
			}
			K = K + 1;
			Result = Result + DoubleWord;
		}
		return Result;
	}
	
	/**
	 * Returns "" on success and an error message otherwise. BarcodeType selects the symbology, and
	 * ImageFormatAs selects the file format written.
	 */
	String renderBarcode(String filePathName, String BarcodeText, int BarcodeType, int BarcodeWidth, int BarcodeHeight, boolean proportionalWidth, int PrintGap, double Ratio, int rotation, int INVERTED, boolean TextAtBottom, int ImageFormatAs){
		int K;
		String s;
		Bitmap barcodeImage;
		int imageWidth;
		int imageHeight;
		boolean linearBarcode;
		boolean fitProportionally;
		EanBarcodeRenderer ean;
		
		// Width and height are swapped here so that, after the final rotation, the image fits the
		// requested box.
		if((rotation == 90) || (rotation == 270)){
			K = BarcodeWidth;
			BarcodeWidth = BarcodeHeight;
			BarcodeHeight = K;
		}
		barcodeImage = null;
		BitmapHolder barcodeImageHolder = new BitmapHolder(barcodeImage);
		
		if(BarcodeType == 1){
			Code39Encoder code39 = new Code39Encoder();
			code39.layoutBarcode(BarcodeText, PrintGap, BarcodeHeight, null, barcodeImageHolder, ImageFormatAs, 0, 0, 0, BarcodeHeight, false, '\u001d');
			imageWidth = code39.getWidth();
			code39.draw();
			imageHeight = BarcodeHeight;
			linearBarcode = true;
			fitProportionally = false;
		}else if(BarcodeType == 2){
			Code93Encoder code93Encoder = new Code93Encoder();
			code93Encoder.layoutBarcode(BarcodeText, PrintGap, BarcodeHeight, null, barcodeImageHolder, ImageFormatAs, 0, 0, 0, BarcodeHeight, -1, Ratio);
			imageWidth = code93Encoder.getWidth();
			code93Encoder.draw();
			imageHeight = BarcodeHeight;
			linearBarcode = true;
			fitProportionally = false;
		}else if(BarcodeType == 3){
			Code11Encoder code11Encoder = new Code11Encoder();
			code11Encoder.layoutBarcode(BarcodeText, PrintGap, BarcodeHeight, null, barcodeImageHolder, ImageFormatAs, 0, 0, 0, BarcodeHeight, -1, 3.0);
			imageWidth = code11Encoder.getWidth();
			code11Encoder.draw();
			imageHeight = BarcodeHeight;
			linearBarcode = true;
			fitProportionally = false;
		}else if(BarcodeType == 4){
			InterleavedBarcodeRenderer interleaved = new InterleavedBarcodeRenderer();
			interleaved.layoutBarcode(BarcodeText, PrintGap, BarcodeHeight, null, barcodeImageHolder, ImageFormatAs, 0, 0, 0, BarcodeHeight, -1, Ratio);
			imageWidth = interleaved.getWidth();
			interleaved.draw();
			imageHeight = BarcodeHeight;
			linearBarcode = true;
			fitProportionally = false;
		}else if(BarcodeType == 5){
			CodabarBarRenderer codabar = new CodabarBarRenderer();
			codabar.layoutBarcode(BarcodeText, PrintGap, BarcodeHeight, null, barcodeImageHolder, ImageFormatAs, 0, 0, 0, BarcodeHeight, -1, Ratio);
			imageWidth = codabar.getWidth();
			codabar.draw();
			imageHeight = BarcodeHeight;
			linearBarcode = true;
			fitProportionally = false;
		}else if(BarcodeType == 6){
			imageHeight = 0;
			try{
				com.google.zxing.BarcodeFormat barcodeFormat = com.google.zxing.BarcodeFormat.PDF_417;
				com.google.zxing.pdf417.PDF417Writer barcodeWriter = new com.google.zxing.pdf417.PDF417Writer();
				// The first encode at size 0 gives the natural module count. The second encode
				// asks for PrintGap times that size, so the writer itself scales each module.
				BitMatrix bitMatrix = barcodeWriter.encode(BarcodeText, barcodeFormat, 0, 0, null);
				bitMatrix = barcodeWriter.encode(BarcodeText, barcodeFormat, bitMatrix.getWidth() * PrintGap, bitMatrix.getHeight() * PrintGap, null);
				int WIDTH = bitMatrix.getWidth();
				int HEIGHT = bitMatrix.getHeight();
				int[] pixels = new int[WIDTH * HEIGHT];
				for(int y = 0; y < HEIGHT; y++){
					int offset = y * WIDTH;
					for(int x = 0; x < WIDTH; x++) pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
				Bitmap image = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
				image.setPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
				imageWidth = WIDTH;
				imageHeight = HEIGHT;
				// start creating bitmap
				try{
					barcodeImageHolder.bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
					barcodeImageHolder.bitmap.eraseColor(Color.WHITE); // initialize as white
					Canvas barcodeCanvas = new Canvas(barcodeImageHolder.bitmap);
					barcodeCanvas.drawBitmap(image, new Rect(0, 0, WIDTH, HEIGHT), new Rect(0, 0, 0 + WIDTH, 0 + HEIGHT), null);
				}catch(Exception ex){
				}
			}catch(Exception e){
				// If encoding throws, the bitmap stays null and the call returns "Image was not
				// generated!".
				imageWidth = 0;
			}
			linearBarcode = false;
			fitProportionally = false;
		}else if(BarcodeType == 7){
			imageHeight = 0;
			try{
				com.google.zxing.BarcodeFormat barcodeFormat = com.google.zxing.BarcodeFormat.DATA_MATRIX;
				com.google.zxing.datamatrix.DataMatrixWriter barcodeWriter = new com.google.zxing.datamatrix.DataMatrixWriter();
				BitMatrix bitMatrix = barcodeWriter.encode(BarcodeText, barcodeFormat, 0, 0, null);
				int WIDTH = bitMatrix.getWidth();
				int HEIGHT = bitMatrix.getHeight();
				int[] pixels = new int[WIDTH * HEIGHT];
				for(int y = 0; y < HEIGHT; y++){
					int offset = y * WIDTH;
					for(int x = 0; x < WIDTH; x++) pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
				Bitmap image = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
				image.setPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
				// Data Matrix is encoded only once. It is enlarged by drawing the natural bitmap
				// into a bitmap PrintGap times larger.
				imageWidth = WIDTH * PrintGap;
				imageHeight = HEIGHT * PrintGap;
				// start creating bitmap
				try{
					barcodeImageHolder.bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
					barcodeImageHolder.bitmap.eraseColor(Color.WHITE); // initialize as white
					Canvas barcodeCanvas = new Canvas(barcodeImageHolder.bitmap);
					barcodeCanvas.drawBitmap(image, new Rect(0, 0, WIDTH, HEIGHT), new Rect(0, 0, 0 + (WIDTH * PrintGap), 0 + (HEIGHT * PrintGap)), null);
				}catch(Exception ex){
				}
			}catch(Exception e){
				imageWidth = 0;
			}
			linearBarcode = false;
			fitProportionally = true;
		}else if(BarcodeType == 8){
			imageHeight = 0;
			try{
				com.google.zxing.BarcodeFormat barcodeFormat = com.google.zxing.BarcodeFormat.QR_CODE;
				com.google.zxing.qrcode.QRCodeWriter barcodeWriter = new com.google.zxing.qrcode.QRCodeWriter();
				BitMatrix bitMatrix = barcodeWriter.encode(BarcodeText, barcodeFormat, 0, 0, null);
				bitMatrix = barcodeWriter.encode(BarcodeText, barcodeFormat, bitMatrix.getWidth() * PrintGap, bitMatrix.getHeight() * PrintGap, null);
				int WIDTH = bitMatrix.getWidth();
				int HEIGHT = bitMatrix.getHeight();
				int[] Pixels = new int[WIDTH * HEIGHT];
				for(int y = 0; y < HEIGHT; y++){
					int offset = y * WIDTH;
					for(int x = 0; x < WIDTH; x++) Pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
				Bitmap image = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
				image.setPixels(Pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
				imageWidth = WIDTH;
				imageHeight = HEIGHT;
				// start creating bitmap
				try{
					barcodeImageHolder.bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
					barcodeImageHolder.bitmap.eraseColor(Color.WHITE); // initialize as white
					Canvas barcodeCanvas = new Canvas(barcodeImageHolder.bitmap);
					barcodeCanvas.drawBitmap(image, new Rect(0, 0, WIDTH, HEIGHT), new Rect(0, 0, 0 + WIDTH, 0 + HEIGHT), null);
				}catch(Exception ex){
				}
			}catch(Exception e){
				imageWidth = 0;
			}
			linearBarcode = false;
			fitProportionally = true;
		}else if(BarcodeType == 9){
			// Only the first 12 characters are passed to the EAN renderer.
			s = CUtil.left(BarcodeText, 12);
			ean = new EanBarcodeRenderer();
			ean.configure(s, PrintGap, BarcodeHeight, 0, null, barcodeImageHolder, ImageFormatAs, 0, 0, 0, BarcodeHeight, -1, Ratio);
			imageWidth = ean.getWidth();
			ean.drawBarcode();
			imageHeight = BarcodeHeight;
			linearBarcode = true;
			fitProportionally = false;
		}else
			return "Invalid barcode type or barcode type not supported in current printer engine!";
		barcodeImage = barcodeImageHolder.bitmap;
		if(barcodeImage == null) return "Image was not generated!";
		if(linearBarcode){
			// Linear barcodes keep their natural width unless proportionalWidth is set and a
			// positive width is given.
			if(proportionalWidth && (BarcodeWidth > 0))
				barcodeImage = Bitmap.createScaledBitmap(barcodeImage, BarcodeWidth, BarcodeHeight, true);
		}else if(fitProportionally){
			if((BarcodeWidth > 0) && (BarcodeHeight > 0)){
				// fit image into specified width and height maintaining proportion
				double DimensionFactor = (double)BarcodeWidth / imageWidth;
				double KF = (double)BarcodeHeight / imageHeight;
				if(!(DimensionFactor < KF)) DimensionFactor = KF;
				barcodeImage = Bitmap.createScaledBitmap(barcodeImage, (int)(imageWidth * DimensionFactor), (int)(DimensionFactor * imageHeight), true);
			}
		}else{
			// PDF417 is always stretched to BarcodeHeight, and its width comes from BarcodeWidth
			// only when proportionalWidth is set.
			int scaledWidth = !proportionalWidth ? imageWidth : BarcodeWidth;
			barcodeImage = Bitmap.createScaledBitmap(barcodeImage, scaledWidth, BarcodeHeight, true);
		}
		if(rotation != 0){
			Matrix rotationMatrix = new Matrix();
			rotationMatrix.postRotate(rotation);
			barcodeImage = Bitmap.createBitmap(barcodeImage, 0, 0, barcodeImage.getWidth(), barcodeImage.getHeight(), rotationMatrix, true);
		}
		// write output according to the indicated graphic format
		switch(ImageFormatAs){
			case 1:
				// Save as BMP
				try{
					CUtil.saveBmpFile(barcodeImage, filePathName, false, false);
				}catch(Exception ex){
					return "Unable to save destination file image or conversion error!\r\n" + ex.getMessage();
				}catch(OutOfMemoryError ex){
					return "Unable to save destination file image or conversion error!\r\nOut of memory!\r\n" + ex.getMessage();
				}
				break;
			case 2:
				// save as JPEG
				try{
					File file = new File(filePathName);
					file.createNewFile();
					FileOutputStream outputStream = new FileOutputStream(file);
					barcodeImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
					outputStream.flush();
					outputStream.close();
				}catch(Exception ex){
					return "Unable to save destination file image or conversion error!\r\n" + ex.getMessage();
				}catch(OutOfMemoryError ex){
					return "Unable to save destination file image or conversion error!\r\nOut of memory!\r\n" + ex.getMessage();
				}
				break;
			case 5:
				// save as PNG
				try{
					File file = new File(filePathName);
					file.createNewFile();

					FileOutputStream outputStream = new FileOutputStream(file);
					barcodeImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					outputStream.flush();
					outputStream.close();
				}catch(Exception ex){
					return "Unable to save destination file image or conversion error!\r\n" + ex.getMessage();
				}catch(OutOfMemoryError ex){
					return "Unable to save destination file image or conversion error!\r\nOut of memory!\r\n" + ex.getMessage();
				}
				break;
			case 4:
				// save as PCX
				try{
					CUtil.savePcxFile(barcodeImage, filePathName);
				}catch(Exception ex){
					return "Unable to save destination file image or conversion error!\r\n" + ex.getMessage();
				}catch(OutOfMemoryError ex){
					return "Unable to save destination file image or conversion error!\r\nOut of memory!\r\n" + ex.getMessage();
				}
				break;
			// Formats without a case write no file and still return "".
			case 3:
				// save as GIF
				return "Unable to save destination file image or conversion error!\r\nUnsupported file format GIF on Android!";
		}

		return "";
	}
	
	boolean printNative(String KPrinter_FileName, String PaperSize){
		boolean success = false;
		// PrintManager and PdfDocument need API level 19.
		if(android.os.Build.VERSION.SDK_INT >= 19){ // api level 19: 4.4 kitkat
			try{
				PrintManager printManager = (PrintManager)formDialog.getSystemService(Context.PRINT_SERVICE);
				if(printManager == null){
			 		logError(985, "Error accessing PrintManager service!");
			 		return false;
				}
				
				pdfDocument = new PdfDocument();
				// scale in points per millimetre
				if(!printDocument(KPrinter_FileName, false, false, false, 2.834645669291339, false, "")){
					pdfDocument = null;
					return false;
				}
				if(!aborted){
					KPrinter_FileName = CUtil.normalizePath(KPrinter_FileName);
					int lastSlashPosition = KPrinter_FileName.lastIndexOf('/');
					if(lastSlashPosition >= 0) KPrinter_FileName = CUtil.substringFrom(KPrinter_FileName, lastSlashPosition + 1);
					// The job name is the file name without its folder and extension, so
					// ".../invoice.frm" becomes "invoice Document".
					String jobName = CUtil.substringBefore(KPrinter_FileName, ".") + " Document";
					printManager.print(jobName, new PdfPrintAdapter(formDialog, pdfDocument, jobName), null);
				}
				// Only this field is cleared here. The document itself is still used by the print
				// adapter.
				pdfDocument = null;
				success = true;
			}catch(Exception ex){
		 		logError(986, "Error executing print job!\r\n" + CUtil.exceptionMessage(ex));
		 		pdfDocument = null;
		 		return false;
			}
		}else{
	 		logError(987, "Native printing not supported on this Android version!");
		}

		return success;
	}

	boolean saveAsPdf(String KPrinter_FileName, StringHolder ResultantPathName, boolean PreserveDocument, boolean PDFquality){
		boolean success = false;
		if(android.os.Build.VERSION.SDK_INT >= 19){ // api level 19: 4.4 kitkat
			try{
				pdfDocument = new PdfDocument();
				// scale in points per millimetre
	 		 	if(!printDocument(KPrinter_FileName, false, false, false, 2.834645669291339, false, "")){
	 		 		pdfDocument = null;
	 		 		return false;
	 		 	}
	 		 	// On abort, the open page is finished and the document is closed without writing a
	 		 	// file. The call still reports success.
	 		 	if(aborted){
	 		 		try{
	 		 			pdfDocument.finishPage(page);
		 		 	}catch(Exception ex){
		 		 	}
	 		 	}else{
	 		 		StringHolder CurrentTime = new StringHolder("");
	 		 		StringHolder CurrentDate = new StringHolder("");
					CUtil.fillNowDateTime(CurrentDate, CurrentTime);
					// With no ResultantPathName, the file is written to the literal path
					// "UNDEFINED".
					String PDFsaveAsPathName = (ResultantPathName == null) ? "UNDEFINED" : ResultantPathName.value;
					PDFsaveAsPathName = PDFsaveAsPathName.replace("[<DATE>]", CurrentDate.value);
					PDFsaveAsPathName = PDFsaveAsPathName.replace("[<TIME>]", CurrentTime.value);
					PDFsaveAsPathName = PDFsaveAsPathName.replace("[<EXR>]", bmpPath);			
					PDFsaveAsPathName = PDFsaveAsPathName.replace("[<TIP>]", sourceText);
					PDFsaveAsPathName = PDFsaveAsPathName.replace("[<TPD>]", sourceText);
					PDFsaveAsPathName = PDFsaveAsPathName.replace("[<SER>]", serialNumber);
					PDFsaveAsPathName = PDFsaveAsPathName.replace("[<NUM>]", numberText);
					PDFsaveAsPathName = PDFsaveAsPathName.replace("[<PRINTER_TYPE>]", CUtil.intToString(CDadosCarregados.errorCode));
					PDFsaveAsPathName = CUtil.normalizePath(PDFsaveAsPathName);
					// The expanded path is handed back so the caller knows where the file was
					// written.
					if(ResultantPathName != null) ResultantPathName.value = PDFsaveAsPathName;
	 				// Passing false overwrites any existing file at that path.
	 				FileOutputStream fileOutputStream = new FileOutputStream(PDFsaveAsPathName, false);
					pdfDocument.writeTo(fileOutputStream);
					fileOutputStream.close();
				}

	 		 	pdfDocument.close();
	 		 	pdfDocument = null;
				success = true;
			}catch(Exception ex){
		 		logError(983, "Error creating PDF file!\r\n" + CUtil.exceptionMessage(ex));
			 	pdfDocument = null;
			}
		}else{
	 		logError(984, "Native PDF not supported on this Android version!");
		}

		return success;
	}
}
