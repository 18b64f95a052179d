package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

/**
 * Stand-in (stubs/): the write listener interface of the MINA build the program was written
 * against; mina-core 1.0.10 does not hold it. Written from its callers: it is told when a write
 * request is queued, as bytes of it are written, and when it is complete.
 */
public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest request);

	public void onWriteWriteRequest(IoFilter.WriteRequest request, long bytesWritten);

	public void onCompleteWriteRequest(IoFilter.WriteRequest request);
}
