package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Builds a GS1 data string field by field as buildOutputString does (a separator only after a
 * field of no predefined length), then finds the fields again as parseDataRecords does.
 */
public class FrameDecoderTest {

	@Test
	public void fieldsOfPredefinedLengthNeedNoSeparator() {
		char gs = '\u001d';
		FrameDecoder decoder = new FrameDecoder(gs);
		BoolResult needsSeparator = new BoolResult(false);

		String gtin = decoder.encodeField("01", "1234567890128", 14, needsSeparator);
		assertEquals("0101234567890128", gtin);
		assertFalse(needsSeparator.value);
		String batch = decoder.encodeField("10", "ABC", 0, needsSeparator);
		assertEquals("10ABC", batch);
		assertTrue(needsSeparator.value);
		assertEquals("", decoder.encodeField("88", "X", 0, needsSeparator));
		String data = gtin + batch + gs + "17251231";

		// 01: 14 characters, no separator read.
		int id = decoder.findField(data.substring(0, 2));
		BoolResult fixed = new BoolResult(false);
		IntHolder length = new IntHolder(0);
		IntHolder maxLength = new IntHolder(0);
		decoder.getFieldFormat(id, fixed, length, maxLength);
		assertTrue(fixed.value);
		assertEquals("01234567890128", data.substring(2, 2 + length.value));
		data = data.substring(2 + length.value);

		// 10: up to 20 characters, ended by the separator.
		decoder.getFieldFormat(decoder.findField(data.substring(0, 2)), fixed, length, maxLength);
		assertFalse(fixed.value);
		assertEquals(20, maxLength.value);
		assertEquals("ABC", data.substring(2, data.indexOf(gs)));
		data = data.substring(data.indexOf(gs) + 1);

		// 17: a 6 digit date. A 3 digit id is only found from its third digit.
		decoder.getFieldFormat(decoder.findField(data.substring(0, 2)), fixed, length, maxLength);
		assertEquals("251231", data.substring(2, 2 + length.value));
		assertEquals(-1, decoder.findField("31"));
		assertTrue(decoder.findField("310") >= 0);
	}
}
