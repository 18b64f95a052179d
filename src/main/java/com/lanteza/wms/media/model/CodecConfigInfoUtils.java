package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	/**
	 * Reads the codec config of a video codec (FLV codec id 7 H.264, 10 MPEG-4, 11 MPEG-2);
	 * null for other codecs.
	 */
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] codecConfig)
	{
		// A null config yields null for every codec id, so no decoder is ever handed null.
		if (codecConfig == null)
			return null;
		switch (codecId)
		{
			case 7:
				// AVCC is read from offset 0; the MPEG-4 and MPEG-2 decoders are given the whole
				// array.
				return H264Utils.decodeAVCC(codecConfig, 0);
			case 10:
				return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			case 11:
				return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			default:
				return null;
		}
	}
}
