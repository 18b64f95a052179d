/*
 * Callback that takes each MINA ByteBuffer of data handed to it.
 */
package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;

public interface IMediaCasterDataReceiver
{
	public void onData(ByteBuffer data);
}
