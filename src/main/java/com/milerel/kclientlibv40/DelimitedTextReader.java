/*
 * Splits a string into items one call at a time. nextItem cuts the next piece off the front of the
 * remaining text at the delimiter, and hasNext reports whether another call should be made. An
 * atEnd flag is raised when the rest holds no more delimiters, so the final piece comes out on the
 * next call. An item that opens with a single quote, or with quotePrefix when both prefix and
 * suffix are set, is joined back together across delimiters until its closing mark.
 */
package com.milerel.kclientlibv40;

public class DelimitedTextReader {
	String  source;
	String  remaining;
	String  delimiter;
	boolean hadDelimiter;
	boolean atEnd;
	String  quotePrefix;
	String  quoteSuffix;


	public DelimitedTextReader(String str) {
		source      = str;
		remaining   = str;
		delimiter   = " ";
		hadDelimiter = false;
		atEnd       = false;
		quotePrefix = "";
		quoteSuffix = "";
	}

	boolean hasNext() {
		// Reduces to: the rest still holds a delimiter, or atEnd says one last item is waiting.
		if (((remaining.indexOf(delimiter, 0)==-1) && atEnd)
		||   (remaining.indexOf(delimiter, 0)!=-1)
		||   atEnd) {
			return true;
		} else {
			return false;
		}
	}
	
	void setDelimiter(String str) {
		delimiter = str;
		// A non-empty remainder without the new delimiter is one last item, so atEnd is raised for
		// nextItem to hand it back whole.
		if (remaining.indexOf(delimiter, 0)==-1) {
			if (!remaining.equals("")) {
				atEnd = true;
			}
		}
	}
	
	String nextItem() {
		int    delimPos, remainingLen;
		String result, result2;
		
		// Set by the previous cut, this branch returns the rest as the last item and clears the
		// flag; remaining itself is not emptied.
		if (atEnd) {
			atEnd     = false;
			result    = remaining;
		} else {
			result       = remaining;
			remainingLen = result.length();
			delimPos     = result.indexOf(delimiter, 0);
			if (delimPos==-1) {
				atEnd     = true;
			} else {
				hadDelimiter = true;
				result          = CUtil.left(result, delimPos);
				remaining       = CUtil.right(remaining, remainingLen-(delimPos+delimiter.length()));
				if (remaining.indexOf(delimiter, 0)==-1) {
					atEnd = true;
				}
				result2      = result.trim();
				// An item opened by a single quote runs up to its closing quote; doubled quotes are skipped
				if(CUtil.left(result2, 1).equals("'")) {
					// Example with delimiter ",": "'a,b',c" first cuts "'a" and leaves "b',c"; the
					// quote at index 1 is not doubled, so the item grows to "'a,b'", the comma
					// after it is dropped, and atEnd is set for "c".
					if (CUtil.right(result2, 1).equals("'")==false
					||  result2.length()==1) {
						delimPos  = remaining.indexOf('\'', 0);
						while (delimPos >= 0) {
							if (CUtil.mid(remaining, delimPos+1, 1).equals("'")) {
								delimPos  = remaining.indexOf('\'', delimPos+1);
							} else {
								result    = result+delimiter+CUtil.left(remaining, delimPos+1);
								remaining = CUtil.substringFrom(remaining, delimPos+1);
								if (CUtil.left(remaining, delimiter.length()).equals(delimiter)) {
									remaining = CUtil.substringFrom(remaining, delimiter.length());
									atEnd     = remaining.indexOf(delimiter, 0)==-1;
								} else {
									atEnd     = !remaining.equals("") && remaining.indexOf(delimiter, 0)==-1;
								}
								break;
							}
						}
					}
				}
				if (!quotePrefix.equals("")
				&&  !quoteSuffix.equals("")) {
					if(CUtil.left(result2, quotePrefix.length()).equals(quotePrefix)) {
						if (CUtil.right(result2, quoteSuffix.length()).equals(quoteSuffix)==false
						||  result2.length()==quotePrefix.length()) {
							// Recursion pulls following items and joins them with the delimiter
							// until the trimmed result ends with quoteSuffix or hasNext turns
							// false.
							do {
								result = result+delimiter+nextItem();
							} while (!CUtil.right(result.trim(), quoteSuffix.length()).equals(quoteSuffix)
							&&       hasNext());
						}
					}
				}
			}
		}
		return result;
	}
	
}
