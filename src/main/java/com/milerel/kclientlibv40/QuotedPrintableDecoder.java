package com.milerel.kclientlibv40;

import java.util.Arrays;

/**
 * Decodes the quoted-printable mail bodies and the "Q" encoded words of mail headers that
 * MailMessage reads.
 */
final class QuotedPrintableDecoder
	{
	// Q encoded word: "=XX" is the byte XX and "_" a space. Decodes data in place and returns the
	// decoded length.
	static int decodeInPlace(byte[] data)
		{
		int n=0;
		for (int i=0; i<data.length; i++)
			{
			int hex=(data[i]=='=' && i+2<data.length) ? hexValue(data[i+1],data[i+2]) : -1;
			if (hex>=0)
				{
				data[n++]=(byte)hex;
				i+=2;
				}
			else
				data[n++]=(data[i]=='_') ? (byte)' ' : data[i];
			}
		return n;
		}

	// Quoted-printable body: "=XX" is the byte XX and a "=" at the end of a line joins it to the
	// next. The decoded bytes are read in charset.
	static String decode(byte[] data,String charset)
		{
		byte[] decoded=new byte[data.length];
		int n=0;
		for (int i=0; i<data.length; i++)
			{
			if (data[i]=='=')
				{
				int hex=(i+2<data.length) ? hexValue(data[i+1],data[i+2]) : -1;
				if (hex>=0)
					{
					decoded[n++]=(byte)hex;
					i+=2;
					continue;
					}
				// Soft line break: "=" then CRLF or LF
				if (i+1<data.length && data[i+1]=='\n')
					{
					i++;
					continue;
					}
				if (i+2<data.length && data[i+1]=='\r' && data[i+2]=='\n')
					{
					i+=2;
					continue;
					}
				}
			decoded[n++]=data[i];
			}
		return CUtil.decodeBytes(Arrays.copyOf(decoded,n),charset);
		}

	// The byte of two hex digits, or -1
	private static int hexValue(byte high,byte low)
		{
		int h=Character.digit(high,16);
		int l=Character.digit(low,16);
		return (h<0 || l<0) ? -1 : h*16+l;
		}
	}
