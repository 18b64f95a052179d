/*
 * Holds either one AMF packet with its timing and codec flags, or a group of such holders built
 * through addHolder. The first holder added sets the group's packet and timecodes. Each later one
 * sets duration to its timecode minus that first timecode. dataLen and packetCount grow only for
 * holders that are not codec config, and dataLen uses measurePacket sizes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
    private List<CupertinoPacketHolder> holders = null;
    
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	public CupertinoPacketHolder()
	{		
	}

	/**
	 * A codec config packet adds nothing to dataLen.
	 */
	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{		
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		
		if (packet!=null && codecConfig==false)
		{
			dataLen += measurePacket(packet);
		}
	}
	
	/**
	 * codecConfig is false here, so any non-null packet is counted in dataLen.
	 */
	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		
		if (packet != null)
		{
			dataLen += measurePacket(packet);
		}
	}
    
    // audio packets (type 8) with codec id 10 count 5 extra bytes
    private final int measurePacket(AMFPacket packet) 
    {
    	int size = packet.getSize();
    	if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
    	{
    		// For example, a packet of 200 bytes that matches is measured as 205.
    		size+=5;
    	}
    	return size;
    }
	
	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	/**
	 * Codec config holders are stored in the list but add nothing to packetCount or dataLen.
	 */
	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders == null)
		{
			holders = new ArrayList<CupertinoPacketHolder>();
		}

		holders.add(holder);
		
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += measurePacket(holder.getPacket());
		}
		
		if (holders.size()==1)
		{
			packet = holder.packet;
			timecode = holder.timecode;
			timecode90 = holder.timecode90;
		}
		else if (holders.size() > 1)
		{
			// With members at timecodes 1000, 1033 and 1066, duration is 33 after the second and
			// 66 after the third.
			duration = (int)(holder.timecode - timecode);
		}
		
	}

	/**
	 * True once addHolder has been called at least once, even if every member was codec config.
	 */
	public boolean isGroup()
	{
		return (holders != null);
	}

	public int getDuration()
	{
		return duration;
	}

	public List<CupertinoPacketHolder> getHolders()
	{
		return holders;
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

	/**
	 * Replaces the sum built by the constructors and addHolder; later addHolder calls add to the
	 * new value.
	 */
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

	
	@Override
	public String toString()
	{
		// The fields are passed to the format string in this order, from type through dataLen.
		return String.format(FileChunk.toString(661/116,"")
				
				,type
				,codec
				,codecConfig
				,key
				,timecode
				,timecode90				
				,duration
				,packetCount
				,forceFlush
				,dataLen
			);
	}

}
