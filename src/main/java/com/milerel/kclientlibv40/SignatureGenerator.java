package com.milerel.kclientlibv40;

import android.content.Context;

/**
 * Stands in for the document signature generator that the ENCRYPT command reaches through the
 * reserved keys ending in .3 (generate) and .4 (getCountryCode). The callers show only a file path
 * and seven text fields, not which key or text is signed, so no signature is made here: generate
 * answers "" with the reason in its error holder, which the caller reports, and getCountryCode
 * answers "", for which the caller uses its default.
 */
public class SignatureGenerator
{
	public SignatureGenerator(Context context, String path, String field1, String field2)
	{
	}

	String generate(String field3, String field4, String field5, int field6, StringHolder errorMessage)
	{
		errorMessage.value = "Document signature generator not available!";
		return "";
	}

	String getCountryCode()
	{
		return "";
	}
}
