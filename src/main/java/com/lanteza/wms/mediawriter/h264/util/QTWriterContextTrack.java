/*
 * Builds the sample tables for one track of the movie being written. addPacket buffers each
 * packet's bytes and records its sync flag, size, composition offset and duration in the STSS,
 * STSZ, CTTS and STTS builders. It then reports the packet's time to the context, which may call
 * flush. flush writes the buffered packets as one chunk at the output's current position and logs
 * that chunk in the STCO and STSC builders. With finish set, flush also closes the last sample
 * duration and flushes all six builders. Sample and chunk counts from an appended file are added
 * so that new entries continue their numbering.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack {
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;
	
	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;
	
	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";
	
	private int width = -1;
	private int height = -1;
	
	private int trackType = TRACK_UNKNOWN;
	/**
	 * The constructor changes this default only for the video, audio and data types, so any other
	 * type keeps SAMPLE_H264.
	 */
	private int sampleType = SAMPLE_H264;
	
	private QTWriterContext context = null;
	
	/**
	 * Ticks per second of this track; the timecodes passed to addPacket are in this unit.
	 */
	private long timescale = 90000;

	private long chunkCount = 0;
	
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;

	private long sampleCount = 0;
	/**
	 * Stays -1 until the first packet, which tells addPacket that no duration can be computed yet.
	 */
	private long lastPacketTime = -1;
	private long lastTimestamp = 0;
	
	/**
	 * Stays -1 until a third packet arrives; flush with finish reuses it as the last sample's
	 * duration.
	 */
	private long lastSampleDelta = -1;
	
	/**
	 * Packets waiting for the next chunk write; each one refers to the caller's array.
	 */
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	
	// general props for appending data
	private QTWriterTmpItem trakAtomTmpItem = null;
	private long appendDuration = -1;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;

	// CTTS
	private QTWriterContextTrackCTTS cttsAtom = null;
	
	// STCO
	private QTWriterContextTrackSTCO stcoAtom = null;
	
	// STSC
	private QTWriterContextTrackSTSC stscAtom = null;
	
	// STSS
	private QTWriterContextTrackSTSS stssAtom = null;
	
	// STSZ
	private QTWriterContextTrackSTSZ stszAtom = null;
	
	// STTS
	private QTWriterContextTrackSTTS sttsAtom = null;

	// codecConfigs
	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();
	
	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		switch(this.trackType)
		{
			case TRACK_VIDEO:
				this.sampleType = SAMPLE_H264;
				break;
			case TRACK_AUDIO:
				this.sampleType = SAMPLE_AAC;
				break;
			case TRACK_DATA:
				this.sampleType = SAMPLE_AMF0;
				break;
		}

		// Each table builder keeps a reference back to this track so that it can reach the
		// context's temporary file.
		cttsAtom = new QTWriterContextTrackCTTS(this);
		stcoAtom = new QTWriterContextTrackSTCO(this);
		stscAtom = new QTWriterContextTrackSTSC(this);
		stssAtom = new QTWriterContextTrackSTSS(this);
		stszAtom = new QTWriterContextTrackSTSZ(this);
		sttsAtom = new QTWriterContextTrackSTTS(this);
	}
	
	public int getCodecConfigCount()
	{
		int count = 0;
		// Sums the item counts of all configs, which can differ from the list size that flush
		// passes to STSC.
		for(QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
			count += codecConfig.getItemCount();
		return count;
	}
	
	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		List<QTWriterContextTrackCodecConfig> list = new ArrayList<QTWriterContextTrackCodecConfig>();
		list.addAll(codecConfigs);
		return list;
	}
	
	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		codecConfigs.add(codecConfig);
	}
	
	public QTWriterContextTrackCTTS getCTTS()
	{
		return cttsAtom;
	}
	
	public QTWriterContextTrackSTCO getSTCO()
	{
		return stcoAtom;
	}
	
	public QTWriterContextTrackSTSC getSTSC()
	{
		return stscAtom;
	}
	
	public QTWriterContextTrackSTSS getSTSS()
	{
		return stssAtom;
	}
	
	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stszAtom;
	}
	
	public QTWriterContextTrackSTTS getSTTS()
	{
		return sttsAtom;
	}
	
	public boolean isVideo()
	{
		return this.trackType == TRACK_VIDEO;
	}

	public boolean isAudio()
	{
		return this.trackType == TRACK_AUDIO;
	}

	public boolean isData()
	{
		return this.trackType == TRACK_DATA;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}
	
	public QTWriterContext getContext()
	{
		return context;
	}

	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}
	
	public byte[] getOnTimeCoordInfoPacket(double elapsedTime)
	{
		byte[] dataBuf = null;
		try
		{
			AMFDataObj params = new AMFDataObj();
			// Builds an AMF list of a name string followed by an object that holds the elapsed
			// time. On any exception the error is logged with the output path and null is
			// returned.
			params.put(Base64.substring("", 19 + 84), new AMFDataItem(elapsedTime));
			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(FileChunk.toString(1075 / 235, "")));
			list.add(params);
			dataBuf = list.serialize(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.toString(422 / 84, "") + this.context.getOutPath() + Base64.substring("", 58 - 25) + e.toString());
		}
		return dataBuf;
	}
	
	public void addPacket(RandomAccessFile out, byte[] buffer, int offset, int size, boolean isKeyFrame, long timecode)
	{
		addPacket(out, buffer, offset, size, isKeyFrame, timecode, 0);
	}

	public void addPacket(RandomAccessFile out, byte[] buffer, int offset, int size, boolean isKeyFrame, long timecode, long compositionOffset)
	{
		// Only the reference, offset and size are stored, so the caller must leave these bytes
		// unchanged until flush writes them.
		PacketHolder packetHolder = new PacketHolder(buffer, offset, size);
		packets.add(packetHolder);
		
		// Converts the timecode to the context timescale for the flush timer; e.g. timecode 48000
		// at track timescale 48000 and context timescale 90000 gives 90000.
		long contextTimecode = (timecode * context.getTimescale()) / this.timescale;
		context.addPacket(out, size, contextTimecode);

		if (isKeyFrame)
			stssAtom.addSyncSample( (appendSampleCount + sampleCount) + 1);
		stszAtom.addSize(size);
		cttsAtom.addOffset(compositionOffset);
		
		// No duration is recorded for the first packet. On the second packet the first sample's
		// duration is that packet's timecode itself, measured from zero, and from then on each
		// entry is the gap to the previous packet. Example: timecodes 0, 3000 and 6000 add 3000
		// and then 3000, and lastSampleDelta becomes 3000.
		if (lastPacketTime != -1)
		{
			if (sampleCount == 1)
				sttsAtom.addDuration(timecode);
			else {
				lastSampleDelta = timecode - lastPacketTime;
				sttsAtom.addDuration(lastSampleDelta);
			}
		}
		
		lastPacketTime = timecode;
		// Tracks the latest timecode; flush with finish extends it by the last delta, so
		// getDuration includes the final sample.
		lastTimestamp = lastPacketTime;
		sampleCount++;
	}	

	public void flush(RandomAccessFile out, boolean finish)
	{
		if (packets.size() > 0)
		{
			// put chunk offset for next chunk
			long startLoc = 0;
			try
			{
				// If the position cannot be read, the error is logged and the chunk offset falls
				// back to 0.
				startLoc = out.getFilePointer();
			}
			catch(Exception e) { 
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.substring("", 37 * 63) + this.context.getOutPath() + FileChunk.toString(113 + 52, "") + e.toString());
			}
			stcoAtom.addOffset(startLoc);
			
			// add sample-to-chunk entry
			stscAtom.addChunk( (appendChunkCount + chunkCount) + 1, packets.size(), codecConfigs.size());
			
			// write each of the packets in the buffer out to disk
			for(PacketHolder packetHolder : packets)
			{
				try
				{
					// A failed write is logged and the loop moves on to the next packet.
					out.write(packetHolder.buffer, packetHolder.offset, packetHolder.size);
				}
				catch(Exception e) { 
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.substring("", -11 - -49) + this.context.getOutPath() + FileChunk.toString(22 - -58, "") + e.toString());
				}
			}
			chunkCount++;
			// Clearing after the write keeps each packet in exactly one chunk.
			packets.clear();
		}
			
		if (finish)
		{
			// set the sample duration
			if (lastSampleDelta != -1)
			{
				sttsAtom.addDuration(lastSampleDelta);
				lastTimestamp = lastTimestamp + lastSampleDelta;
			}
			else
			{
				sttsAtom.addDuration(0);
			}
			// Each builder writes its pending partial state here, after the last chunk has been
			// recorded.
			cttsAtom.flush();
			stcoAtom.flush();
			stscAtom.flush();
			stssAtom.flush();
			stszAtom.flush();
			sttsAtom.flush();
		}
	}

	public long getDuration()
	{
		// The appended duration is kept in context ticks, so it is rescaled to track ticks before
		// this session's last timestamp is added; e.g. 90000 ticks at context timescale 90000 with
		// track timescale 48000 gives 48000.
		long duration = context.getAppendDuration() * timescale / context.getTimescale();
		return duration + lastTimestamp;
	}
	
	public long getDuration(long contextTimescale)
	{
		long duration = getDuration();
		// Example: 96000 track ticks at 48000 converted to timescale 90000 gives 180000.
		return (duration * contextTimescale ) / timescale;
	}
	
	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	public long millisToTimecode(long millis)
	{
		// Example: 1500 ms at timescale 90000 gives 135000.
		return (millis * timescale ) / 1000;
	}
	
	public long getTotalSampleCount()
	{
		return this.appendSampleCount + this.sampleCount;
	}
	
	public long getSampleCount()
	{
		return sampleCount;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}

	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}

	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}

	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}

	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}

	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public int getWidth()
	{
		// An explicit width of 0 or more wins; otherwise the first codec config that reports a
		// non-negative video width supplies it, and 0 is returned when none does.
		if (width >= 0)
			return width;
		
		int tmpWidth = 0;
		for(QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
		{
			if (codecConfig.getVideoWidth() >= 0)
			{
				tmpWidth = codecConfig.getVideoWidth();
				break;
			}
		}
		return tmpWidth;
	}
	
	public int getHeight()
	{
		// An explicit height wins; otherwise the value comes from the first codec config that
		// qualifies, else 0.
		if (height >= 0)
			return height;
		
		int tmpHeight = 0;
		for(QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
		{
			if (codecConfig.getVideoWidth() >= 0)
			{
				tmpHeight = codecConfig.getVideoHeight();
				break;
			}
		}
		return tmpHeight;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}
	
	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	/**
	 * Holds a reference to the caller's array, plus an offset and size, until flush writes that
	 * slice.
	 */
	class PacketHolder {
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;
		
		public PacketHolder(byte[] buffer, int offset, int size)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size = size;
		}
	}
}
