/*
 * Holds either one AMF packet with its type, codec, codec-config flag, timecodes and size, or a
 * group of child holders built up through addHolder. A group takes its packet, timecodes and
 * metadata packet from its first child, and it updates its duration, packet count and data length
 * as each child is added. getFirstPacket and getLastPacket descend into groups recursively.
 * Encryption info is collected in a DvrEncryptionInfoHolder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;

	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	/**
	 * The timecode fields hold -1 until they are set.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	
	/**
	 * Sum of sizes from getDataSize, counting only packets that are not codec config.
	 */
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		
	public DvrPacketHolder()
	{
		
	}
	
	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode=packetTimecode;
		this.packetTimecode90=packetTimecode90;
		
		// Codec-config packets add no data length and no duration; for any other packet, duration
		// starts as that packet's own timecode cast to int.
		if (packet != null && !codecConfig)
		{
			dataLen += getDataSize(packet);
			duration = (int)packet.getTimecode();
		}
	}
	
	private final int getDataSize(AMFPacket packet)
	{
		// For example, a 200-byte packet of type 8 whose audio codec is 10 counts as 205.
		int size = packet.getSize();
		// audio packets with codec 10 get 5 extra bytes
		if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
			size += 5;
		
		return size;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setPacketTimecode(long timecode)
	{
		this.packetTimecode=timecode;
	}
	
	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long timecode90)
	{
		this.packetTimecode90=timecode90;
	}
	
	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}
	
	public void setUtcTimecode(long timecode)
	{
		this.utcTimecode=timecode;
	}
	
	public long getUtcTimecode()
	{
		return utcTimecode;
	}
	
	public void addHolder(DvrPacketHolder holder)
	{
		// holders is created here just before its first add, so isGroup is true only for holders
		// that have received a child, and a group's list is never empty.
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();
		
		holders.add(holder);
		
		// packetCount and dataLen grow only for children that are not codec config.
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += getDataSize(holder.getPacket());
		}
		
		// The first child sets the group's packet, timecodes and metadata packet. Each later child
		// sets duration to the span from that first timecode to its own timecode, plus its own
		// duration. For example, a first child at 1000 and a child at 1040 with duration 40 give
		// 40 + 40 = 80.
		if (holders.size() == 1)
		{
			this.packet = holder.packet;
			this.packetTimecode = holder.packetTimecode;
			this.packetTimecode90 = holder.packetTimecode90;
			this.metaDataPacket = holder.metaDataPacket;
		}
		else if (holders.size() > 1)
		{
			duration = (int)((holder.packetTimecode - packetTimecode) + holder.duration);
		}
	}
	
	public boolean isGroup()
	{
		return holders != null;
	}
	
	public List<DvrPacketHolder> getHolders()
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
	
	public int getDuration()
	{
		return duration;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}
	
	public void setDataLen(int v)
	{
		dataLen=v;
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
	
	public void setMetaDataPacket(AMFPacket packet)
	{
		this.metaDataPacket=packet;
	}
	
	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		// Recurses through the last child at each level until it reaches a holder that is not a
		// group.
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holderList = holder.getHolders();
			return getLastPacket(holderList.get(holderList.size()-1));
		}
		
		return holder.getPacket();
	}

	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holderList = holder.getHolders();
			return getLastPacket(holderList.get(0));
		}
		
		return holder.getPacket();
	}
	
	public void addEncryption(IDvrEncryptionInfo encryption)
	{
		if(encryptions==null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(encryption);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encryption)
	{
		if(encryptions==null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryptions(encryption);
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	@Override
	public String toString()
	{
		// The key and codec-config parts of the summary are empty when those flags are false.
		String keyStr = String.format(FileChunk.toString(6 + 114, ""), key ? FileChunk.toString(625 / 142, "") : "", 
				codecConfig ? FileChunk.toString(-1 + 121, "") : ""); 	
		String packetTypeStr = "";
		if (type == 8)
			packetTypeStr = "";
		else if (type == 9)
			packetTypeStr = ""; 
			
		return String.format(FileChunk.toString(114 + 120, ""), 
				packetTypeStr, 
				packetTimecode, 
				utcTimecode,
				duration, 
				keyStr, 
				codec, 
				packetCount, 
				dataLen, 
				encryptions.size(),
				packet);
	}
}
