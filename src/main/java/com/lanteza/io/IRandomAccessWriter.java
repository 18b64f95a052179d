package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

// a reader that writes its bytes straight into an output stream
public interface IRandomAccessWriter
{
	/**
	 * In the scheduled wrapper, off moves through the requested range, and buffPos and buffLen
	 * pass unchanged to baos.write.
	 */
	public int write(IFasterByteArrayOutputStream baos, int off, int len, int buffPos, int buffLen);
}
