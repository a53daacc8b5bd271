package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.DecodeHintType;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.Code93Reader;
import com.google.zxing.oned.ITFReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

/**
 * Draws symbols as the form and print code do (layoutBarcode, then draw) and reads the drawn bars
 * back with zxing's readers, which check the start, stop and check characters.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeEncodersTest {

	@Test
	public void symbolsReadBackWithTheirCheckCharacters() throws Exception {
		// Code 39, wide = 3 narrow: every character is 7 narrow + 3 wide = 16 pixels.
		Code39Encoder code39 = new Code39Encoder();
		BitArray row = drawn(code39, "CODE-39 $1", 3.0);
		assertEquals(12 * 16, code39.getWidth());
		assertEquals("CODE-39 $1", new Code39Reader().decodeRow(0, row, null).getText());
		// Lower case needs Full ASCII: "a" is drawn as "+A".
		assertEquals("Ab", new Code39Reader(false, true).decodeRow(0, drawn(new Code39Encoder(), "Ab", 2.0), null).getText());

		// Code 93 "TEST93": the check characters are C = "+" and K = "6".
		Code93Encoder code93 = new Code93Encoder();
		row = drawn(code93, "TEST93", 3.0);
		assertEquals(10 * 9 + 1, code93.getWidth());
		assertEquals("TEST93", new Code93Reader().decodeRow(0, row, null).getText());
		assertEquals("101110110" + "100100010", modules(row, 10 + 7 * 9, 18));

		// Code 128 "1234" in code set C: start C (105), 12, 34, check (105 + 12 + 2 * 34) % 103
		// = 82, stop. GS stands for FNC1, which a GS1 reader gives back as GS.
		Code128Renderer code128 = new Code128Renderer();
		BitmapHolder image = new BitmapHolder(null);
		code128.layoutBarcode("1234", 1, 20, null, image, 0, 10, 0, 0, 0, false, (char) 29);
		code128.draw();
		assertEquals(57, code128.getWidth());
		row = row(image.bitmap);
		assertEquals("1234", new Code128Reader().decodeRow(0, row, null).getText());
		assertEquals("10010011110", modules(row, 10 + 33, 11));
		code128 = new Code128Renderer();
		code128.layoutBarcode("12\u001d34", 1, 20, null, image, 0, 10, 0, 0, 0, false, (char) 29);
		code128.draw();
		assertEquals("12\u001d34", new Code128Reader().decodeRow(0, row(image.bitmap),
				Collections.singletonMap(DecodeHintType.ASSUME_GS1, true)).getText());

		// Interleaved 2 of 5 draws its wide elements wideBar wide and its bars barHeight tall.
		assertEquals("123456", new ITFReader().decodeRow(0, drawn(new InterleavedBarcodeRenderer(), "123456", 3.0), null).getText());
	}

	/**
	 * Lays the text out with 1-pixel modules, bars 20 pixels tall and a 10-pixel quiet zone on the
	 * left (the bitmap is 20 pixels wider than the symbol), draws it and returns its middle row.
	 */
	static BitArray drawn(BarcodeRenderer renderer, String text, double ratio) {
		BitmapHolder image = new BitmapHolder(null);
		renderer.layoutBarcode(text, 1, 20, null, image, 0, 10, 0, 0, 0, -1, ratio);
		renderer.draw();
		return row(image.bitmap);
	}

	static BitArray row(Bitmap bitmap) {
		BitArray row = new BitArray(bitmap.getWidth());
		for (int x = 0; x < bitmap.getWidth(); x++) {
			if (bitmap.getPixel(x, 10) == Color.BLACK) row.set(x);
		}
		return row;
	}

	static String modules(BitArray row, int from, int count) {
		StringBuilder s = new StringBuilder();
		for (int x = from; x < from + count; x++) s.append(row.get(x) ? '1' : '0');
		return s.toString();
	}
}
