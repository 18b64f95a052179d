/*
 * Registers the decoder and the encoder with MINA's demuxing codec factory, logging once on
 * construction.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory {

	public MediaCasterCodecFactory() {
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.substring("", 805 / 157));
		
		super.register(MediaCasterDecoder.class);
		super.register(MediaCasterEncoder.class);
		
	}

}
