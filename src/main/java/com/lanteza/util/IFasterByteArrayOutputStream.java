package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// the output stream type the response code writes into (its callers hand it on as an OutputStream)
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	/**
	 * Gives the written bytes as one MINA ByteBuffer, while getBuffers gives them as a list.
	 */
	public abstract ByteBuffer toByteBuffer();

	public abstract List<ByteBuffer> getBuffers();

	public abstract void encrypt(IRTMPEncrypt encrypt, boolean doEncrypt);

	// writes len bytes as RTMP chunks: pos is the position in the message, a header byte starts each new chunk
	public abstract int write(byte[] src, int offset, int len, int pos, int headerByte, int chunkSize);
}
