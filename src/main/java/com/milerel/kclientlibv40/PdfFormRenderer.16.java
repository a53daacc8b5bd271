package com.milerel.kclientlibv40;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;

import com.StarMicronics.jasura.JAPrinter;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

// Sends BMP and ESC-style bitmap output to the printer, in several encodings, and drives the
// printing passes for those formats.
public class PdfFormRenderer {
	boolean pageOpen;
	String sourceText;
	int byteCount;
	int leftMargin2;
	double fontSize;
	String bmpPath;
	RemoteSessionClient output;
	boolean drawn;
	String basePath;
	TextFileReader reader;
	PdfDocument.Page page;
	String numberText;
	CMyFormDlg formDialog;
	String serialNumber;
	int repeatCount;
	int pageCount;
	String imagePath;
	byte[] dataBuffer;
	boolean aborted;

	boolean printBmpRaster(String imagePath) {
		TextFileReader reader = new TextFileReader(1000);
		if (!reader.openRaw(imagePath)) {
			logError(849, "Error opening temporary image file for printing!");
			return false;
		}
		ByteHolder byteHolder = new ByteHolder((byte) 0);
		StringHolder stringHolder = new StringHolder("");
		StringHolder lengthHolder = new StringHolder("");
		StringHolder holder1 = new StringHolder("");
		StringHolder holder2 = new StringHolder("");
		StringHolder holder3 = new StringHolder("");
		if (reader.readString(2, stringHolder) != 2) {
			logError(850, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (!stringHolder.value.equals("BM")) {
			logError(851, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(8, stringHolder) != 8) {
			logError(852, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(4, lengthHolder) != 4) {
			logError(853, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(4, holder1) != 4) {
			logError(854, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(4, holder2) != 4) {
			logError(858, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(4, holder3) != 4) {
			logError(856, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(2, stringHolder) != 2) {
			logError(857, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(2, stringHolder) != 2
				|| !stringHolder.value.equals(String.valueOf('\u0001') + String.valueOf('\u0000'))) {
			logError(858, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		int headerLength = (int) readLittleEndian(holder1.value, 4);
		int bytesToRead = headerLength - 16;
		if (reader.readString(bytesToRead, stringHolder) != bytesToRead) {
			logError(859, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(1, stringHolder) != 1) {
			logError(860, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		boolean invertColor = stringHolder.value.charAt(0) == 0;
		int totalSize = (int) readLittleEndian(lengthHolder.value, 4);
		bytesToRead = totalSize - 14 - headerLength - 1;
		if (reader.readString(bytesToRead, stringHolder) != bytesToRead) {
			logError(861, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		int imageWidthPx = (int) readLittleEndian(holder2.value, 4);
		int imageHeightPx = (int) readLittleEndian(holder3.value, 4);
		double imageWidthBytes = Math.ceil((double) imageWidthPx / 8.0);
		double totalImageBytes = (double) imageHeightPx * imageWidthBytes;
		int imageWidthLineBytes = (int) (Math.ceil(imageWidthBytes / 4.0) * 4.0);
		byte[] lastByteMask = {(byte) 255, (byte) 254, (byte) 252, (byte) 248, (byte) 240, (byte) 224, (byte) 192,
				(byte) 128, 0};
		String escChar = String.valueOf('\u001b');
		int bufferSize = CDadosCarregados.bytesReceived;
		if (CDadosCarregados.errorCode == -29) {
			int linesPerBatch = 248;
			if (imageHeightPx > 248) {
				int remainingBytesToSend = imageHeightPx / 248;
				if (imageHeightPx % 248 > 0) {
					remainingBytesToSend++;
				}
			} else {
				linesPerBatch = imageHeightPx;
			}
			byte previousByte = 0;
			int totalLinesRemaining = 0;
			while (totalLinesRemaining < imageHeightPx) {
				int batchLine = Math.min(linesPerBatch, imageHeightPx - totalLinesRemaining);
				double batchBytes = (double) (batchLine) * imageWidthBytes;
				appendText(
						escChar + "X3" + String.valueOf((char) (int) imageWidthBytes) + String.valueOf((char) batchLine));
				String packBuffer = "";
				int prevColor = -1;
				int packedLineBytes = 0;
				int remainingWidthBytes = 0;
				int linesPerBatchRemaining = 0;
				while (true) {
					if (!reader.readByte(byteHolder)) {
						break;
					}
					if (remainingWidthBytes < imageWidthBytes - 1) {
						if (invertColor) {
							byteHolder.value = (byte) ~CUtil.byteToChar(byteHolder.value);
						}
					} else if (remainingWidthBytes == imageWidthBytes - 1) {
						if (invertColor) {
							byteHolder.value = (byte) ~CUtil.byteToChar(byteHolder.value);
						}
						byteHolder.value = (byte) (CUtil.byteToChar(byteHolder.value)
								& CUtil.byteToChar(lastByteMask[(int) imageWidthBytes * 8 - imageWidthPx]));
					}
					if (prevColor == -1) {
						packBuffer = String.valueOf((char) byteHolder.value);
						previousByte = byteHolder.value;
						prevColor = 0;
					} else {
						if (previousByte == byteHolder.value) {
							prevColor++;
							packBuffer = packBuffer + String.valueOf((char) byteHolder.value);
						} else if (prevColor < 2) {
							packBuffer = packBuffer + String.valueOf((char) byteHolder.value);
							previousByte = byteHolder.value;
							prevColor = 0;
						} else {
							if (packBuffer.length() > prevColor + 1) {
								appendText(String.valueOf((char) (128 + packBuffer.length() - (prevColor + 1)))
										+ CUtil.left(packBuffer, packBuffer.length() - (prevColor + 1)));
							}
							appendText(String.valueOf((char) (192 + prevColor + 1)) + CUtil.right(packBuffer, 1));
							packBuffer = String.valueOf((char) byteHolder.value);
							previousByte = byteHolder.value;
							prevColor = 0;
						}
						if (packBuffer.length() >= 62 && prevColor < 2 || prevColor + 1 >= 62) {
							if (prevColor < 2) {
								appendText(String.valueOf((char) (128 + packBuffer.length()))
										+ CUtil.left(packBuffer, packBuffer.length()));
							} else {
								if (packBuffer.length() > prevColor + 1) {
									appendText(String.valueOf((char) (128 + packBuffer.length() - (prevColor + 1)))
											+ CUtil.left(packBuffer, packBuffer.length() - (prevColor + 1)));
								}
								appendText(String.valueOf((char) (192 + prevColor + 1)) + CUtil.right(packBuffer, 1));
							}
							packBuffer = "";
							prevColor = -1;
						}
					}
					packedLineBytes++;
					remainingWidthBytes++;
					if (packedLineBytes >= imageWidthLineBytes) {
						if (packBuffer.length() > 0) {
							if (prevColor < 2) {
								appendText(String.valueOf((char) (128 + packBuffer.length()))
										+ CUtil.left(packBuffer, packBuffer.length()));
							} else {
								if (packBuffer.length() > prevColor + 1) {
									appendText(String.valueOf((char) (128 + packBuffer.length() - (prevColor + 1)))
											+ CUtil.left(packBuffer, packBuffer.length() - (prevColor + 1)));
								}
								appendText(String.valueOf((char) (192 + prevColor + 1)) + CUtil.right(packBuffer, 1));
							}
							packBuffer = "";
							prevColor = -1;
						}
						packedLineBytes = 0;
						remainingWidthBytes = 0;
						totalLinesRemaining++;
						linesPerBatchRemaining++;
					}
					if (linesPerBatchRemaining >= linesPerBatch) {
						break;
					}
				}
				appendText(escChar + "X2" + String.valueOf((char) batchLine));
			}
		} else {
			int linesPerBatch = 0;
			int printerCommandType;
			if (bufferSize > 0) {
				bufferSize -= 100;
				linesPerBatch = (bufferSize <= 0 ? 1028 : bufferSize) / imageWidthLineBytes;
				if (imageHeightPx > linesPerBatch) {
					printerCommandType = 1;
				} else {
					printerCommandType = 0;
				}
			} else {
				printerCommandType = 0;
			}
			int remainingBytesToSend;
			if (printerCommandType == 1) {
				remainingBytesToSend = imageHeightPx / linesPerBatch;
				if (imageHeightPx % linesPerBatch > 0) {
					remainingBytesToSend++;
				}
			} else {
				remainingBytesToSend = 1;
				linesPerBatch = imageHeightPx;
			}
			preallocBuffer((int) (totalImageBytes + (double) (remainingBytesToSend * 8)));
			int totalLinesRemaining = byteCount + (int) (totalImageBytes) + remainingBytesToSend * 8;
			int linesPerBatchRemaining = 0;
			// Batches are laid out from the end of the buffer backwards, since BMP rows are stored bottom-up
			int batchStart = totalLinesRemaining;
			while (linesPerBatchRemaining < imageHeightPx) {
				int linesThisBatch = Math.min(linesPerBatch, imageHeightPx - linesPerBatchRemaining);
				double batchBytes = imageWidthBytes * (double) linesThisBatch;
				byteCount = batchStart - ((int) (batchBytes) + 8);
				batchStart = byteCount;
				String headerCmd = String.valueOf('\u001d') + "v0" + String.valueOf('\u0000')
						+ String.valueOf((char) ((int) imageWidthBytes % 256))
						+ String.valueOf((char) ((int) imageWidthBytes / 256)) + String.valueOf((char) (linesThisBatch % 256))
						+ String.valueOf((char) (linesThisBatch / 256));
				appendText(headerCmd);
				int writePosition = byteCount + ((int) batchBytes) - (int) imageWidthBytes;
				byteCount = writePosition;
				int batchLine = 0;
				int bytesInLine = 0;
				int remainingWidthBytes = 0;
				for (; ; ) {
					if (!reader.readByte(byteHolder)) {
						break;
					}
					if (remainingWidthBytes < imageWidthBytes - 1) {
						if (invertColor) {
							byteHolder.value = (byte) ~CUtil.byteToChar(byteHolder.value);
						}
					} else if (remainingWidthBytes == imageWidthBytes - 1) {
						if (invertColor) {
							byteHolder.value = (byte) ~CUtil.byteToChar(byteHolder.value);
						}
						byteHolder.value = (byte) (CUtil.byteToChar(byteHolder.value)
								& CUtil.byteToChar(lastByteMask[(int) imageWidthBytes * 8 - imageWidthPx]));
					}
					appendByte(byteHolder.value);
					bytesInLine++;
					remainingWidthBytes++;
					if (bytesInLine >= imageWidthLineBytes) {
						bytesInLine = 0;
						remainingWidthBytes = 0;
						writePosition -= imageWidthBytes;
						byteCount = writePosition;
						linesPerBatchRemaining++;
						batchLine++;
					}
					if (batchLine >= linesPerBatch) {
						break;
					}
				}
			}
			byteCount = totalLinesRemaining;
		}
		appendText("\r");

		reader.close2();
		return true;
	}

	boolean printBitmapJAsura(String imagePath) {
		File dir = new File(CUtil.withPathSeparator(basePath, false) + "KPrinter_Temp");
		dir.mkdirs();
		this.imagePath = CUtil.normalizePath(CUtil.withPathSeparator(basePath, false) + "KPrinter_Temp\\KPrinter_ASURA.BMP");
		pageCount = 1;
		if (!printDocument(imagePath, false, true, false, 8.0, false, "")) {
			return false;
		}
		JAPrinter printer;
		int limit = 3000;
		try {
			printer = new JAPrinter();
			printer.a();
			printer.b(16);
		} catch (Exception e) {
			logError(863, "Error connecting to printer!\r\n" + e.getMessage());
			return false;
		} catch (Error er) {
			logError(866, "Error connecting to printer!\r\n" + er.getMessage());
			return false;
		}
		for (int i = 1; i < pageCount; i++) {
			String pageFilePath = CUtil.normalizePath(
					CUtil.withPathSeparator(basePath, false) + "KPrinter_Temp\\KPrinter_ASURA_" + CUtil.padInt(i, 3) + ".BMP");
			try {
				if (printer.c().o) {
					logError(867, "Error printing!\r\nNo paper detected!");
					try {
						printer.b();
					} catch (Exception ignored) {
						/* ignored */
					}
					return false;
				}
				if (printer.c().b) {
					logError(868, "Error printing!\r\nPrinter is offline!");
					try {
						printer.b();
					} catch (Exception ignored) {
						/* ignored */
					}
					return false;
				}
				Bitmap bitmap = BitmapFactory.decodeFile(pageFilePath);
				if (bitmap.getHeight() <= 3000) {
					printer.a(bitmap);
				} else {
					int remaining;
					for (int startingPos = 0; startingPos < bitmap.getHeight(); ) {
						remaining = Math.min(limit, bitmap.getHeight() - startingPos);
						int width = bitmap.getWidth();
						Bitmap subBmp = Bitmap.createBitmap(bitmap, 0, startingPos, width, remaining);
						printer.a(subBmp);
						startingPos += remaining;
					}
				}
				printer.a(true);
				CUtil.sleepMillis(250);
				if (printer.c().o) {
					logError(869, "Error printing!\r\nNo paper detected!");
					try {
						printer.b();
					} catch (Exception ignored) {
						/* ignored */
					}
					return false;
				}
			} catch (Exception ex) {
				logError(864, "Error sending data to printer!\r\n" + ex.getMessage());
				try {
					printer.b();
				} catch (Exception ignored) {
					/* ignored */
				}
				return false;
			}
		}
		try {
			printer.b();
		} catch (Exception ex) {
			logError(865, "Error disconnecting from printer!\r\n" + ex.getMessage());
			return false;
		}
		repeatCount--;
		if (repeatCount > 0) {
			return printBitmapJAsura(imagePath);
		}
		return true;
	}

	boolean printBitmapEsc(String imagePath) {
		File dir = new File(CUtil.withPathSeparator(basePath, false) + "KPrinter_Temp");
		dir.mkdirs();
		this.imagePath = CUtil.normalizePath(CUtil.withPathSeparator(basePath, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
		pageCount = 1;
		if (!printDocument(imagePath, false, true, true, 8.0, false, "")) {
			return false;
		}
		if (aborted) {
			return true;
		}
		String escChar = String.valueOf('\u001b');
		for (int i = 1; i < pageCount; i++) {
			byteCount = 0;
			String pageFilePath = CUtil.normalizePath(
					CUtil.withPathSeparator(basePath, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padInt(i, 3) + ".BMP");
			preallocBuffer(500);
			byte[] buffer = dataBuffer;
			Arrays.fill(buffer, 0, 350, (byte) 0);
			byteCount = 350;
			appendText(escChar + "@");
			appendText(escChar + "ia" + String.valueOf('\u0001'));
			appendText(escChar + "iUw" + String.valueOf('\u0001') + "?" + String.valueOf('\u0003') + "h"
					+ String.valueOf('\u0000') + String.valueOf('\u0000') + "f" + String.valueOf('\u0016')
					+ String.valueOf('\u0000') + "?" + String.valueOf('\u0003'));
			byte[] buffer2 = dataBuffer;
			Arrays.fill(buffer2, byteCount, byteCount + 117, (byte) 0);
			byteCount += 117;
			if (!sendCompressedBitmap(pageFilePath)) {
				return false;
			}
			appendText(String.valueOf('\u001a'));
			appendText(escChar + "@");
			if (!sendBuffered(512, CDadosCarregados.bytesSent)) {
				return false;
			}
		}
		repeatCount--;
		if (repeatCount > 0) {
			return printBitmapEsc(imagePath);
		}
		return true;
	}

	boolean sendCompressedBitmap(String imagePath) {
		TextFileReader reader = new TextFileReader(1000);
		if (!reader.openRaw(imagePath)) {
			logError(885, "Error opening temporary image file for printing!");
			return false;
		}
		ByteHolder byteHolder = new ByteHolder((byte) 0);
		StringHolder stringHolder = new StringHolder("");
		StringHolder lengthHolder = new StringHolder("");
		StringHolder holder1 = new StringHolder("");
		StringHolder holder2 = new StringHolder("");
		StringHolder holder3 = new StringHolder("");
		if (reader.readString(2, stringHolder) != 2) {
			logError(886, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (!stringHolder.value.equals("BM")) {
			logError(887, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(8, stringHolder) != 8) {
			logError(888, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(4, lengthHolder) != 4) {
			logError(889, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(4, holder1) != 4) {
			logError(890, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(4, holder2) != 4) {
			logError(891, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(4, holder3) != 4) {
			logError(892, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(2, stringHolder) != 2) {
			logError(893, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(2, stringHolder) != 2
				|| !stringHolder.value.equals(String.valueOf('\u0001') + String.valueOf('\u0000'))) {
			logError(894, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		int headerLength = (int) readLittleEndian(holder1.value, 4);
		int bytesToRead = headerLength - 16;
		if (reader.readString(bytesToRead, stringHolder) != bytesToRead) {
			logError(895, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		if (reader.readString(1, stringHolder) != 1) {
			logError(896, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		boolean invertColor = stringHolder.value.charAt(0) == 0;
		int totalSize = (int) readLittleEndian(lengthHolder.value, 4);
		bytesToRead = totalSize - 14 - headerLength - 1;
		if (reader.readString(bytesToRead, stringHolder) != bytesToRead) {
			logError(897, "Invalid BMP file format!");
			reader.close2();
			return false;
		}
		int imageWidthPx = (int) readLittleEndian(holder2.value, 4);
		int imageHeightPx = (int) readLittleEndian(holder3.value, 4);
		double imageWidthBytes = Math.ceil((double) imageWidthPx / 8.0);
		int imageWidthBytesInt = (int) imageWidthBytes;
		double totalImageBytes = (double) imageHeightPx * imageWidthBytes;
		int imageWidthLineBytes = (int) (Math.ceil(imageWidthBytes / 4.0) * 4);
		String escChar = String.valueOf('\u001b');
		appendText(escChar + "iz" + String.valueOf('\u0086') + String.valueOf('\n') + String.valueOf('f')
				+ String.valueOf('\u0000'));
		// Image height as a little-endian 32-bit value
		byte[] dwordResult = ByteBuffer.allocate(4).putInt(imageHeightPx).array();
		byte[] addBuffer = {dwordResult[3], dwordResult[2], dwordResult[1], dwordResult[0]};
		appendBytes(addBuffer, 4);
		appendText(String.valueOf('\u0000') + String.valueOf('\u0000'));
		appendText(escChar + "id" + String.valueOf('\u0000') + String.valueOf('\u0000'));
		appendText("M" + String.valueOf('\u0002'));
		byte[] buffer = new byte[imageWidthBytesInt * 2 + 3];
		buffer[0] = (byte) 103;
		buffer[1] = (byte) 0;
		buffer[2] = (byte) 0;
		byte previousByte = (byte) (0);
		int flagBytePosition = 0;
		boolean done = false;
		// Each line is sent as one run-length compressed raster row
		for (; ; ) {
			boolean isFirstInRun = true;
			byte numBytesSinceFlag = 0;
			int writeIndex = 3;
			int sameColorCount = 0;
			for (int i = 0; i < imageWidthBytesInt; i++) {
				if (!reader.readByte(byteHolder)) {
					done = true;
					break;
				}
				if (invertColor) {
					byteHolder.value = (byte) ~CUtil.byteToChar(byteHolder.value);
				}
				byte nextSameColorCount;
				if (isFirstInRun) {
					isFirstInRun = false;
					previousByte = byteHolder.value;
					nextSameColorCount = 0;
				} else if (byteHolder.value == previousByte) {
					sameColorCount++;
					nextSameColorCount = (byte) sameColorCount;
					if (numBytesSinceFlag > 0) {
						buffer[flagBytePosition] = (byte) (numBytesSinceFlag - 1);
						flagBytePosition = 0;
						numBytesSinceFlag = 0;
					}
				} else {
					if (sameColorCount == 0) {
						if (numBytesSinceFlag == 0) {
							flagBytePosition = writeIndex;
							writeIndex++;
							buffer[flagBytePosition] = (byte) (0);
						}
						buffer[writeIndex] = previousByte;
						numBytesSinceFlag++;
						writeIndex++;
					} else {
						buffer[writeIndex] = (byte) (sameColorCount * -1);
						writeIndex++;
						buffer[writeIndex] = previousByte;
						writeIndex++;
						numBytesSinceFlag = 0;
						flagBytePosition = 0;
					}
					previousByte = byteHolder.value;
					nextSameColorCount = 0;
				}
				sameColorCount = nextSameColorCount;
			}
			if (!isFirstInRun) {
				if (sameColorCount == 0) {
					if (numBytesSinceFlag == 0) {
						buffer[writeIndex] = (byte) (0);
						writeIndex++;
					} else {
						buffer[flagBytePosition] = numBytesSinceFlag;
					}
					buffer[writeIndex] = previousByte;
					writeIndex++;
				} else {
					buffer[writeIndex] = (byte) (sameColorCount * -1);
					writeIndex++;
					buffer[writeIndex] = previousByte;
					writeIndex++;
				}
				buffer[2] = (byte) (writeIndex - 3);
				appendBytes(buffer, writeIndex);
			}
			if (done)
				break;
		}
		reader.close2();
		return true;
	}

	boolean printEscBitmap(String imagePath) {
		File dir = new File(CUtil.withPathSeparator(basePath, false) + "KPrinter_Temp");
		dir.mkdirs();
		this.imagePath = CUtil.normalizePath(CUtil.withPathSeparator(basePath, false) + "KPrinter_Temp\\KPrinter_ESC.BMP");
		pageCount = 1;
		if (!printDocument(imagePath, false, true, true, 8.0, false, "")) {
			return false;
		}
		if (aborted) {
			return true;
		}
		for (int i = 1; i < pageCount; i++) {
			byteCount = 0;
			String pageFilePath = CUtil.normalizePath(
					CUtil.withPathSeparator(basePath, false) + "KPrinter_Temp\\KPrinter_ESC_" + CUtil.padInt(i, 3) + ".BMP");
			if (!printBmp(pageFilePath)) {
				return false;
			}
			if (!sendBuffered(512, CDadosCarregados.bytesSent)) {
				return false;
			}
		}
		repeatCount--;
		if (repeatCount > 0) {
			return printEscBitmap(imagePath);
		}
		return true;
	}

}
