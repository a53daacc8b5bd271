package com.milerel.kclientlibv40;

/**
 * Splits a text on a separator string, one token per GetNextToken call, in order.
 * Every occurrence of the separator ends a token, so "A;;B" gives "A", "" and "B", and a trailing
 * separator leaves one last empty token. Past the end GetNextToken returns "".
 */
public class CMyToken {
  String rest;
  String separator;
  // True while a token, possibly empty, is left; an empty text has none.
  boolean more;

  public CMyToken(String text, String sep) {
    rest = text;
    separator = sep;
    more = !text.equals("");
  }

  boolean HasTokens() { return more; }

  String GetNextToken() {
    if (!more)
      return "";
    int pos = rest.indexOf(separator);
    String token;
    if (pos < 0) {
      token = rest;
      rest = "";
      more = false;
    } else {
      token = rest.substring(0, pos);
      rest = rest.substring(pos + separator.length());
    }
    return token;
  }
}
