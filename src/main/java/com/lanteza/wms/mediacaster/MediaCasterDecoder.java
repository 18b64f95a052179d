/*
 * Decoder that accepts any incoming bytes and emits each buffer as one MediaCasterMessage holding
 * a raw byte array, logging on every call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter {

	public MediaCasterDecoder() {
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.toString(59 * 55, ""));
		
	}

	/**
	 * Always OK, so the demuxer picks this decoder for any data, whatever its content or length.
	 */
	@Override
	public MessageDecoderResult decodable(IoSession sess, ByteBuffer buffer) {
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.toString(682 / 151, ""));
		
		return MessageDecoderResult.OK;
	}

	/**
	 * Allocates buffer.limit() bytes and reads that many from the current position, then writes
	 * exactly one message per call, with no framing.
	 */
	@Override
	public MessageDecoderResult decode(IoSession sess, ByteBuffer buffer, ProtocolDecoderOutput output) throws Exception {

		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.toString(10 + 88, ""));
		
		MediaCasterMessage message = new MediaCasterMessage();
		
		int limit = buffer.limit();
		
		byte b[] = new byte[limit];
		buffer.get(b);
				
		message.setMessage(b);
		output.write(message);
		
		return MessageDecoderResult.OK;		
	}
}
