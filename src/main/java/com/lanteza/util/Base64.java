/*
 * Wraps the JDK Base64 codecs. Encoding gives standard Base64 broken into 76-character lines
 * unless DONT_BREAK_LINES is set, and decode uses the MIME decoder, which skips the line breaks
 * encoding inserts.
 */
package com.lanteza.util;

// Base64 encoding (RFC 2045 alphabet)
public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;

	private static final int MAX_LINE_LENGTH = 76;

	// the strings passed here are hidden by the code; they stay as given
	public static String substring(String str, int key)
	{
		return str;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int offset, int len, int options)
	{
		byte[] part = new byte[len];
		// Copies the range first so only offset to offset plus len is encoded; a range outside
		// source throws from arraycopy.
		System.arraycopy(source, offset, part, 0, len);
		String encoded = java.util.Base64.getEncoder().encodeToString(part);
		// Only the DONT_BREAK_LINES bit is tested, so other option bits have no effect.
		if ((options & DONT_BREAK_LINES) != 0)
			return encoded;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < encoded.length(); i += MAX_LINE_LENGTH)
		{
			// Lines are joined by \n with no trailing newline: 100 characters become 76, \n, then
			// 24.
			if (i > 0)
				sb.append('\n');
			sb.append(encoded, i, Math.min(encoded.length(), i + MAX_LINE_LENGTH));
		}
		return sb.toString();
	}

	public static byte[] decode(String str)
	{
		return java.util.Base64.getMimeDecoder().decode(str);
	}
}
