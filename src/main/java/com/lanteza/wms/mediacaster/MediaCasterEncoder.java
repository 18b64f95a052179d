/*
 * Encoder that passes outgoing ByteBuffer messages to the output unchanged, logging on every call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder {

	/**
	 * Built once and unmodifiable. It names only ByteBuffer, so the demuxer routes only ByteBuffer
	 * messages here, which keeps the cast in encode valid.
	 */
	private static final Set messageTypes;
	
    static {
        Set types = new HashSet();
        types.add(ByteBuffer.class);
        messageTypes = Collections.unmodifiableSet(types);
    }	

	public MediaCasterEncoder() {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.substring("", 80 - 6));
	}
	
	/**
	 * Writes the same buffer object onward without copying or framing it.
	 */
	@Override
	public void encode(IoSession sess, Object message, ProtocolEncoderOutput output) throws Exception {
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.toString(122 + 60, ""));
		
        output.write((ByteBuffer) message);		
	}

	@Override
	public Set getMessageTypes() {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.substring("", 49 * 55));
		return messageTypes;
	}

}
