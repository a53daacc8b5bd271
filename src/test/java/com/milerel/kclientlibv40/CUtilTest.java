package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CUtilTest {

  // Dates and times are held as YYYYMMDD and HHMMSS[CCC]; a pattern names the parts by
  // letters (YYYY, MM, DD, HH, MI, SS, CCC) and "AM/PM" switches to a 12 hour clock.
  @Test
  public void datePatternsFormatAndParse() {
    assertEquals("15/03/2024", CUtil.formatDate("20240315", "DD/MM/YYYY"));
    assertEquals("20240315", CUtil.parseDate("15/03/2024", "DD/MM/YYYY"));
    assertEquals("20240315", CUtil.parseDate("15.03.24", "DD.MM.YY"));
    assertEquals("13:45:01", CUtil.formatTime("134501", "HH:MI:SS"));
    assertEquals("01:45 PM", CUtil.formatTime("134501", "HH:MI AM/PM"));
    assertEquals("134500", CUtil.parseTime("01:45 PM", "HH:MM AM/PM"));
    assertEquals("20240315134501000", CUtil.parseDateTime("15/03/2024 13:45:01", "DD/MM/YYYY HH:MI:SS"));
    assertEquals("2024-03-15 13:45", CUtil.formatDateTime("20240315134501000", "YYYY-MM-DD HH:MI"));
  }

  // Fields are counted from 0; a missing field is "", and setting a field past the end adds
  // the separators needed. Numbers are padded with zeros on the left and cut to the size.
  @Test
  public void fieldsEnclosingAndPadding() {
    assertEquals("b", CUtil.getField("a.b.c", 1, '.'));
    assertEquals("", CUtil.getField("a.b.c", 3, '.'));
    assertEquals("y", CUtil.getFieldBySeparator("x<>z<>y", 2, "<>"));
    assertEquals("a;b;;z", CUtil.setField("a;b", 3, ";", "z"));
    assertEquals("12", CUtil.extractEnclosed("CTRL(", "ctrl(12)", ")"));
    assertEquals("", CUtil.extractEnclosed("CTRL(", "VAR(12)", ")"));
    assertEquals("3", CUtil.extractBetween("<MM", "<MM3>rest", ">", false));
    assertEquals("007", CUtil.padNumber(7, 3));
    assertEquals("34", CUtil.padNumber(1234, 2));
    assertEquals("0000000042", CUtil.padNumberString("42", 10));
  }

  // Stored passwords are encoded additively with a key (the user name): each character plus
  // the key character, written as five digits; decoding with the same key gives the text back.
  @Test
  public void additiveEncodeDecodeRoundTrip() {
    assertEquals("00131", CUtil.encode("A", "B", true));

    String stored = CUtil.encode("p\u00e4ss word", "operator", true);
    assertEquals(45, stored.length());
    assertTrue(stored.matches("[0-9]+"));
    assertEquals("p\u00e4ss word", CUtil.decode(stored, "operator", true));

    String plain = CUtil.encode("xyz", "k", false);
    assertEquals(3, plain.length());
    assertEquals("xyz", CUtil.decode(plain, "k", false));
  }

}
