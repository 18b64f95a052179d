/*
 * Collects the pieces of one output chunk as an ordered list of byte blocks and keeps counters
 * beside them. addBlock and insertBlock both wrap a byte range in a LiveStreamingSanJoseBlock and
 * grow size by its length. dataSize and the audio, video and key-frame counts change only through
 * their own increment and setter methods. addRTMPHeader and addRTMPFooter append the framing
 * around a payload that the caller adds between the two calls. addMDATHeader puts an 8-byte header
 * in front, sized from the blocks already present, so it must run after the payload is complete.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	/**
	 * Set only by the constructor; there is no setter.
	 */
	private int chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Running byte total of every block added through addBlock or insertBlock.
	 */
	private int size = 0;
	/**
	 * Kept apart from size; only incDataSize and setDataSize change it.
	 */
	private int dataSize = 0;
	/**
	 * Stays -1 until setStartTimecode is called.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;

	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void addBlock(byte[] block,int offset,int len)
	{
		LiveStreamingSanJoseBlock b = new LiveStreamingSanJoseBlock(block,offset,len);
		blockList.add(b);
		size += len;
	}

	/**
	 * Index i must lie in 0..getBlockCount(), or List.add throws IndexOutOfBoundsException; later
	 * blocks shift right, and size grows by len as in addBlock.
	 */
	public void insertBlock(int i,byte[] block,int offset,int len)
	{
		LiveStreamingSanJoseBlock b = new LiveStreamingSanJoseBlock(block,offset,len);
		blockList.add(i,b);
		size += len;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Overrides the running total, so size may no longer match the sum of the block lengths.
	 */
	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	/**
	 * Replaces the list without recomputing size.
	 */
	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}
	
	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}
	
	public void incDataSize(int len)
	{
		dataSize += len;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}
	
	public void incAudioCount()
	{
		audioCount++;
	}
	
	public void incVideoCount()
	{
		videoCount++;
	}
	
	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamType)
	{
		this.streamMode = streamType;
	}
	
	/**
	 * Appends an 11-byte big-endian tag header. For example, type 9, dataLen 0x000200 and timecode
	 * 0x12345678 give 09 00 02 00 34 56 78 12 00 00 00. A dataLen above 24 bits loses its top
	 * byte.
	 */
	public void addRTMPHeader(int type,int dataLen,long timecode)
	{
		// tag header
		byte[] rtmpHeader = new byte[11];
		int offset = 0;
		rtmpHeader[offset + 0] = (byte)type;
		offset++;
		rtmpHeader[offset + 0] = (byte)(0xFF & (dataLen >> 16));
		rtmpHeader[offset + 1] = (byte)(0xFF & (dataLen >> 8));
		rtmpHeader[offset + 2] = (byte)(0xFF & dataLen);
		offset += 3;
		rtmpHeader[offset + 0] = (byte)(0xFF & (timecode >> 16));
		rtmpHeader[offset + 1] = (byte)(0xFF &(timecode >> 8));
		rtmpHeader[offset + 2] = (byte)(0xFF & timecode);
		// Bits 24 to 31 of the timecode go after its low 24 bits.
		rtmpHeader[offset + 3] = (byte)(0xFF & (timecode >> 24));
		offset += 4;
		rtmpHeader[offset + 0] = 0; // timecode extended
		rtmpHeader[offset + 1] = 0;
		rtmpHeader[offset + 2] = 0;
		offset += 3;
		this.addBlock(rtmpHeader, 0, rtmpHeader.length);
	}

	/**
	 * Appends dataLength + 11, the payload plus the 11-byte header from addRTMPHeader, as four
	 * big-endian bytes, so pass the same length used there; 500 gives 511, written 00 00 01 FF.
	 */
	public void addRTMPFooter(int dataLength)
	{
		byte[] rtmpFooter = new byte[4];
		int offset = 0;
		int tagSize = dataLength + 11;
		rtmpFooter[offset + 0] = (byte)(0xFF & (tagSize >> 24));
		rtmpFooter[offset + 1] = (byte)(0xFF & (tagSize >> 16));
		rtmpFooter[offset + 2] = (byte)(0xFF & (tagSize >> 8));
		rtmpFooter[offset + 3] = (byte)(0xFF & tagSize);
		this.addBlock(rtmpFooter, 0, rtmpFooter.length);
	}
	
	public void addMDATHeader()
	{
		byte[] mdatHeader = new byte[8];
		// size + 8 counts this header too: 1000 payload bytes give 1008, and insertBlock then
		// raises size itself to 1008.
		BufferUtils.intToByteArray(this.size+8, mdatHeader, 0, 4);
		byte[] boxType = FileChunk.toString(-60 - -32,")!'3").getBytes();
        System.arraycopy(boxType, 0, mdatHeader, 4, 4);
        // Index 0 puts the header ahead of every block already in the list.
        this.insertBlock(0, mdatHeader, 0, mdatHeader.length);
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}
}
