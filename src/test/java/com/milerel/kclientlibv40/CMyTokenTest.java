package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CMyTokenTest {

	// Every separator ends a token: empty pieces come back as "", a trailing separator leaves
	// one empty token (so a text gives separators + 1 tokens), and past the end "" is returned.
	@Test
	public void splitsOnEverySeparator() {
		CMyToken t = new CMyToken("A;;B;", ";");
		assertEquals("A", t.GetNextToken());
		assertEquals("", t.GetNextToken());
		assertEquals("B", t.GetNextToken());
		assertTrue(t.HasTokens());
		assertEquals("", t.GetNextToken());
		assertFalse(t.HasTokens());
		assertEquals("", t.GetNextToken());

		assertFalse(new CMyToken("", ";").HasTokens());
		assertEquals("", new CMyToken("", ";").GetNextToken());
	}

	// A separator of several characters splits only where the whole string occurs, as the
	// expression markers of one depth ("\u0002101") must not split those of another ("\u0002102").
	@Test
	public void multiCharacterSeparatorSplitsOnlyWhole() {
		String sep = "\u0002101";
		CMyToken t = new CMyToken("x\u0002102y" + sep + "+" + sep + "z", sep);
		assertEquals("x\u0002102y", t.GetNextToken());
		assertTrue(t.HasTokens());
		assertEquals("+", t.GetNextToken());
		assertEquals("z", t.GetNextToken());
		assertFalse(t.HasTokens());
	}
}
