package com.lanteza.io;

// the raw bytes of one HTTP response: headerLength bytes of header, then contentLength bytes of body
public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	/**
	 * Announced body size. It can exceed what buffer holds after headerLength, so callers clamp to
	 * the bytes actually present.
	 */
	public long contentLength = 0;
	public long headerLength = 0;
}
