/*
 * Carries one AMFPacket through the packetizer with its media type, codec, timecode and flags. An
 * optional metadata packet and codec info are attached afterwards through setters. dataLen starts
 * at the packet's size unless the packet is null or is a codec-config packet, and setDataLen can
 * replace it. toString prints type, codec, a marker chosen by codecConfig, timecode and dataLen.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class SanJosePacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private long timecode = 0;
	/**
	 * duration and packetCount have no setter in this class, so they keep their initial 0.
	 */
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	public SanJosePacketHolder()
	{
	}
	
	public SanJosePacketHolder(AMFPacket packet,int type,int codec, boolean codecConfig,long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;

		// Codec-config packets contribute no data bytes, so dataLen stays 0 for them.
		if(packet != null && !codecConfig)
			dataLen += packet.getSize();
		
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getDuration()
	{
		return duration;
	}
	
	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}
	
	@Override
	public String toString()
	{
		// Arguments are filled in this order: type, codec, the codecConfig marker, timecode,
		// dataLen.
		return String.format(FileChunk.toString(55 * 21, ""), 
				type,
				codec,
				codecConfig ? Base64.substring("", 0x35 - 0x14) : Base64.substring("", -0x23 - 0x6),
				timecode,
				dataLen);
	}

}
