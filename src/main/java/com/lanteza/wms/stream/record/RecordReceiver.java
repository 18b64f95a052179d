/*
 * Collects the audio, video and data packets of one media stream and hands them in time-sliced
 * batches to a MediaStreamRecordWriter, which runs on a single-thread executor. Each packet is
 * rebuilt from fragments in a per-type ByteBuffer. When it is complete, a flush method stores its
 * timestamp as a delta from the previous packet of that type. flushPackets then decides whether a
 * chunk's worth of time has built up and, if so, passes everything pending to the writer. publish
 * sends what is left, waits for the writer, stops the executor and resets all state. Only the
 * codec ids are guarded by lock.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Minimum batch length in milliseconds; flushPackets uses the stream's buffer time instead
	 * when that is larger.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	
	IMediaStream mediaStream = null;
	
	/**
	 * Packets still being assembled, one per type; null between packets and allocated at the
	 * packet's final size on its first fragment.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	/**
	 * Pending packets of the current chunk. Each chunk list lines up index for index with its
	 * timestamp list, and dataTypes lines up with dataChunks.
	 */
	private List audioChunks = new ArrayList();
	private List videoChunks = new ArrayList();
	private List dataChunks = new ArrayList();
	private List audioTimestamps = new ArrayList();
	private List videoTimestamps = new ArrayList();
	private List dataTimestamps = new ArrayList();
	private List dataTypes = new ArrayList();
	/**
	 * Absolute timestamp of the last flushed packet of each type, or -1 before the first; used to
	 * turn timestamps into deltas.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;
	/**
	 * The first* fields hold the first delta of a type, which is that packet's absolute timestamp.
	 * The *EndTime fields add up later deltas, so they track the time of the latest packet. All
	 * are -1 until that type arrives.
	 */
	private long audioEndTime = -1;
	private long firstAudioTime = -1;
	private long videoEndTime = -1;
	private long dataEndTime = -1;
	private long firstVideoTime = -1;
	private long firstDataTime = -1;
	private int audioCount = 0;
	private int videoCount = 0;
	private int dataCount = 0;
	
	/**
	 * Start of the current chunk window, -1 until flushPackets picks it; it moves forward one
	 * chunk length after each batch.
	 */
	private long syncTime = -1;
	private long firstTimestamp = -1;
	/**
	 * True until the first batch is handed to the writer; the *TsAdjusted flags record whether
	 * timeOffset has been taken off the head timestamp of each type.
	 */
	private boolean firstFlush = true;
	private boolean audioTsAdjusted = false, videoTsAdjusted = false, dataTsAdjusted = false;
	private long timeOffset = 0;
	private long duration = 0;
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;
	
	/**
	 * flushPackets hands nothing to the writer until publishing is true; publish clears both
	 * flags.
	 */
	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	/**
	 * Guards only the codec ids, which the getters may read from other threads.
	 */
	private Object lock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	public RecordReceiver(IMediaStream stream)
	{
		this.mediaStream = stream;
	}
	
	/**
	 * Lazily builds a pool with one worker and an unbounded queue, so submitted writer runs
	 * execute one at a time, in order.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		return executor;
	}
    
	/**
	 * shutdown lets queued work finish; the field is nulled even if it throws, so the next
	 * getExecutor builds a fresh pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception ex)
			{
		    	WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamRecord.class);
		    	logger.error(Base64.substring("", 5 * 45)+ex.toString());
			}
		}
		executor = null;
	}
	
	/**
	 * Looks up a writer in the virtual host's registry by lower-cased stream extension and copies
	 * versionFile and waitForVideoKeyFrame into it, so those settings must be set before the first
	 * packet of a recording.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		String ext = stream.getExt().toLowerCase();
		IMediaWriter recordWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
		recordWriter.setVersionFile(versionFile);
		recordWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return recordWriter;
	}
	
	public void init()
	{
		this.recording = true;
	}
	
	/**
	 * After publish has ended a recording, recording is false, so the old state is cleared before
	 * a new one starts.
	 */
	public void startPublishing()
	{
		if (!this.recording)
			resetRecord();

		this.recording = true;
		this.publishing = true;
	}
	
	public void stopPublishing()
	{
	}
	
	/**
	 * Assigns new lists instead of clearing the old ones, so lists already passed to
	 * recordWriter.add are left untouched. Partial buffers, codec ids, duration and the executor
	 * are kept.
	 */
	public void resetRecord()
	{
		audioChunks = new ArrayList();
		videoChunks = new ArrayList();
		dataChunks = new ArrayList();
		audioTimestamps = new ArrayList();
		videoTimestamps = new ArrayList();
		dataTimestamps = new ArrayList();
		dataTypes = new ArrayList();
		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;
		audioEndTime = -1;
		firstAudioTime = -1;
		videoEndTime = -1;
		dataEndTime = -1;
		firstVideoTime = -1;
		firstDataTime = -1;
		audioCount = 0;
		videoCount = 0;
		dataCount = 0;
		syncTime = -1;
		firstTimestamp = -1;
		firstFlush = true;
		audioTsAdjusted = false;
		videoTsAdjusted = false;
		dataTsAdjusted = false;
		timeOffset = 0;
   		mediaWriter = null;
		recordWriter = null;
	}
	
	/**
	 * Builds the writer at most once per recording. On failure it logs, leaves mediaWriter null
	 * and retries on the next call; meanwhile flushPackets skips handing over batches because
	 * recordWriter is null.
	 */
	private final void openRecordWriter()
	{
		if (mediaWriter != null)
			return;
		
		try
		{
			mediaWriter = createMediaWriter(mediaStream);
			recordWriter = new MediaStreamRecordWriter(mediaStream, mediaWriter);
			duration = 0;
		}
		catch (Exception ex)
		{
	    	WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamRecord.class);
	    	logger.error(FileChunk.toString(39 * 47, "")+ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Drops an unfinished video packet with a warning, so the next addVideoData starts a new
	 * buffer.
	 */
	public void startVideoPacket()
	{
		if (this.videoBuffer != null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
		    logger.warn(FileChunk.toString(63 * 7, ""));
			this.videoBuffer = null;
		}
	}
	
	/**
	 * Appends fragments until the buffer holds finalSize bytes. For example, 300 bytes sent as
	 * 128, 128 and 44 complete on the third call. Only the dts of the completing call is used. A
	 * fragment that overruns finalSize makes put throw, and the exception is logged.
	 */
	public void addVideoData(byte[] buf, int offset, int size, int finalSize, long dts)
	{
		openRecordWriter();
		
		try
		{
			if (this.videoBuffer == null)
				this.videoBuffer = ByteBuffer.allocate(finalSize);

			this.videoBuffer.put(buf, offset, size);
			if (this.videoBuffer.position() == finalSize)
			{
				if (finalSize > 0)
				{
					// In an FLV video tag header the low four bits of the first byte are the codec
					// id; an empty packet leaves the stored id unchanged.
					int codec = (int)this.videoBuffer.get(0) & 0x0F;
					synchronized(lock)
					{
						videoCodecId = codec;
					}
				}
				flushVideoPacket(dts);
			}
		}
		catch (Exception ex)
		{
	    	WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamRecord.class);
	    	logger.error(Base64.substring("", 63 * 33)+ex.toString());
			ex.printStackTrace();
		}
	}
	
	public void startDataPacket()
	{
		if (this.dataBuffer != null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
		    logger.warn(FileChunk.toString(-7 - 19, ""));
			this.dataBuffer = null;
		}
	}
	
	/**
	 * Completes a data packet the same way, then checks whether it is a metadata message. If so,
	 * its properties go to mediaWriter.putMetaData instead of being recorded. Otherwise the packet
	 * is queued with the stream's data type.
	 */
	public void addDataData(byte[] buf, int offset, int size, int finalSize, long dts)
	{
		openRecordWriter();
		
		try
		{
			if (this.dataBuffer == null)
				this.dataBuffer = ByteBuffer.allocate(finalSize);

			this.dataBuffer.put(buf, offset, size);
			if (this.dataBuffer.position() == finalSize)
        	{
           		// Stays true when parsing throws or the names do not match, so such messages are
           		// still recorded as data.
           		boolean sendAsData = true;
           		
           		try
           		{
           			// array() returns the whole backing array regardless of position and limit; it
           			// is exactly finalSize long because the buffer was allocated at that size.
           			this.dataBuffer.flip();
        			byte[] data = this.dataBuffer.array();
        			if (data != null && data.length > 0)
        			{
        				int amfOffset = 0;
        				// Skip a leading zero byte before the AMF data
        				if (data[0] == 0)
        					amfOffset++;
        				
        				AMFDataList dataList = new AMFDataList(data, amfOffset, data.length-amfOffset);
	
						// 2, 3 and 8 are the AMF0 type markers for string, object and ECMA array.
						// The message needs two leading strings equal to two fixed names, followed
						// by a third value.
						if (dataList.size() >= 3 && dataList.get(0).getType() == 2 && dataList.get(1).getType() == 2)
						{
							String dataType = dataList.getString(0);
							String dataType2 = dataList.getString(1);
							if (dataType.equals(FileChunk.toString(5 * 35, "")) && dataType2.equals(Base64.substring("", 34 - 24)))
							{
								sendAsData = false;
								if (dataList.get(2).getType() == 3)
								{
									AMFDataObj obj = (AMFDataObj)dataList.get(2);
									for(String propName : obj.getKeys())
									{
										AMFData objData = obj.get(propName);
										if (mediaWriter != null)
											mediaWriter.putMetaData(propName, objData);
									}
								}
								else if (dataList.get(2).getType() == 8)
								{
									AMFDataMixedArray objList = (AMFDataMixedArray)dataList.get(2);
									for(String propName : objList.getKeys())
									{
										AMFData objData = objList.get(propName);
										if (mediaWriter != null)
											mediaWriter.putMetaData(propName, objData);
									}
								}
							}
						}
	        		}
        		}
        		catch (Exception ex)
        		{
        	    	WMSLogger logger = WMSLoggerFactory.getLogger(LiveReceiver.class);
        	    	logger.warn(FileChunk.toString(39 * 9, "")+ex.toString());
        		}
   						
        		if (sendAsData)
        			flushDataPacket(dts, this.mediaStream.getDataType());
        		else
        			this.dataBuffer = null;
   			}
		}
		catch (Exception ex)
		{
	    	WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamRecord.class);
	    	logger.error(Base64.substring("", 13 * 39)+ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Drops an unfinished audio packet with a warning, so the next addAudioData starts a new
	 * buffer.
	 */
	public void startAudioPacket()
	{
		if (this.audioBuffer != null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
		    logger.warn(Base64.substring("", 4 - 19));
			this.audioBuffer = null;
		}
	}
	
   	/**
   	 * Same assembly as video, except that an empty fragment skips put, so a zero-length packet
   	 * completes at once.
   	 */
   	public void addAudioData(byte[] buf, int offset, int size, int finalSize, long dts)
	{
   		openRecordWriter();

   		try
		{
			if (this.audioBuffer == null)
				this.audioBuffer = ByteBuffer.allocate(finalSize);
			
			if (size > 0)
				this.audioBuffer.put(buf, offset, size);

			if (this.audioBuffer.position() == finalSize)
			{
				if (finalSize > 0)
				{
					// The sound format is the high four bits of an FLV audio tag's first byte. The
					// mask removes sign extension: byte 0xAF shifts to -6, and -6 & 0x0F gives 10.
					int codec = (this.audioBuffer.get(0)>>4) & 0x0F;
					synchronized(lock)
					{
						audioCodecId = codec;
					}
				}
				flushAudioPacket(dts);
			}
		}
		catch (Exception ex)
		{
	    	WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamRecord.class);
	    	logger.error(FileChunk.toString(36 - -56, "")+ex.toString());
			ex.printStackTrace();
		}
	}

   	/**
   	 * Stores the timestamp as a delta from the previous video packet; the first packet keeps its
   	 * absolute time. For example, 1000, 1033 and 1066 are stored as 1000, 33 and 33. lastVideoTime
   	 * advances even when not recording, and the buffer is rewound so the writer reads it from the
   	 * start.
   	 */
   	private final void flushVideoPacket(long timeStamp)
	{
		boolean firstPacket = (lastVideoTime == -1);
		long timeDelta = (lastVideoTime == -1) ? 0 : (timeStamp - lastVideoTime);
		if (firstPacket)
			timeDelta = timeStamp;
		lastVideoTime = timeStamp;

		if (this.recording)
		{
			this.videoBuffer.rewind();
			videoChunks.add(this.videoBuffer);
			videoTimestamps.add(new Long(timeDelta));
	        flushPackets(-1, timeDelta, -1);
		}
		this.videoBuffer = null;
	}
	
   	/**
   	 * Same delta scheme as video; the data type is queued alongside in dataTypes.
   	 */
   	private final void flushDataPacket(long timeStamp, int dataType)
	{
		boolean firstPacket = (lastDataTime == -1);
		long timeDelta = (lastDataTime == -1) ? 0 : (timeStamp - lastDataTime);
		if (firstPacket)
			timeDelta = timeStamp;
		lastDataTime = timeStamp;

		if (this.recording)
		{
			this.dataBuffer.rewind();
			dataChunks.add(this.dataBuffer);
			dataTimestamps.add(new Long(timeDelta));
			dataTypes.add(new Integer(dataType));
	        flushPackets(-1, -1, timeDelta);
		}
		this.dataBuffer = null;
	}
	
   	/**
   	 * Same delta scheme as video, for audio packets.
   	 */
   	private final void flushAudioPacket(long timeStamp)
	{
		boolean firstPacket = (lastAudioTime == -1);
		long timeDelta = (lastAudioTime == -1) ? 0 : (timeStamp - lastAudioTime);
		if (firstPacket)
			timeDelta = timeStamp;
		lastAudioTime = timeStamp;

		if (this.recording)
		{
			this.audioBuffer.rewind();
			audioChunks.add(this.audioBuffer);
			audioTimestamps.add(new Long(timeDelta));
	        flushPackets(timeDelta, -1, -1);
		}
		this.audioBuffer = null;
	}
	
	/**
	 * Exactly one delta argument is non-negative and marks the packet's type. A negative delta,
	 * from a timestamp below the previous one of its type, updates no counter or end time.
	 */
	private final void flushPackets(long audioDelta, long videoDelta, long dataDelta)
	{
		openRecordWriter();
		
        // For example, a buffer time of 8000 makes each chunk 8000 ms; a buffer time of 3000
        // leaves it at 5000.
        int recordChunkLenMS = RECORD_CHUNKTIME;
        int bufferTimeMS = mediaStream.getBufferTime();
        if (bufferTimeMS > RECORD_CHUNKTIME)
        	recordChunkLenMS = bufferTimeMS;
        
        if (audioDelta >= 0)
        {
        	audioCount++;
        	if (firstAudioTime == -1)
        	{
        		firstAudioTime = audioDelta;
        		audioEndTime = audioDelta;
        	}
        	else
        		audioEndTime += audioDelta;
        }
        else if (videoDelta >= 0)
        {
        	videoCount++;
        	if (firstVideoTime == -1)
        	{
        		firstVideoTime = videoDelta;
        		videoEndTime = videoDelta;
        	}
        	else
        		videoEndTime += videoDelta;
        }
        else if (dataDelta >= 0)
        {
        	dataCount++;
        	if (firstDataTime == -1)
        	{
        		firstDataTime = dataDelta;
        		dataEndTime = dataDelta;
        	}
        	else
        		dataEndTime += dataDelta;
        }
        
   		// Once all three types have arrived, the window starts at the earliest first time among
   		// them.
   		if (syncTime == -1 && audioCount > 0 && videoCount > 0 && dataCount > 0)
   			syncTime = Math.min(Math.min(firstAudioTime, firstVideoTime), firstDataTime);
   		
   		// Until then, audio decides if present, else video, else data. The window starts once that
   		// type spans more than one chunk; with a first audio time of 1000 and 5000-ms chunks, that
   		// happens when audioEndTime passes 6000.
   		if (syncTime == -1)
   		{
   			if (audioCount > 0)
   			{
   				if (audioEndTime > firstAudioTime + recordChunkLenMS)
   					syncTime = firstAudioTime;
   			}
   			else if (videoCount > 0)
   			{
   				if (videoEndTime > firstVideoTime + recordChunkLenMS)
   					syncTime = firstVideoTime;
   			}
   			else if (dataCount > 0)
   			{
   				if (dataEndTime > firstDataTime + recordChunkLenMS)
   					syncTime = firstDataTime;
   			}
    	}

   		// Until publishing starts and a window exists, packets just accumulate.
   		if (!publishing || syncTime < 0)
   			return;
   		
   		long minEndTS = 0;
   		long audioEndTS = Long.MAX_VALUE;
   		long videoEndTS = Long.MAX_VALUE;
   		long dataEndTS = Long.MAX_VALUE;
   		if (audioCount > 0)
   			audioEndTS = audioEndTime;
   		if (videoCount > 0)
   			videoEndTS = videoEndTime;
   		if (dataCount > 0)
   			dataEndTS = dataEndTime;
   		// Only audio and video end times decide the cut, and types with no packets count as
   		// Long.MAX_VALUE. With syncTime 1000 and 5000-ms chunks, a batch goes once both reach
   		// 6000.
   		minEndTS = Math.min(audioEndTS, videoEndTS);
   			
   		if (minEndTS < syncTime + recordChunkLenMS)
   			return;
   		
		int audioSize = audioTimestamps.size();
		int videoSize = videoTimestamps.size();
		int dataSize = dataTimestamps.size();
		
		// On the first batch, firstTimestamp becomes the earliest first time of the types present,
		// and adjustFirstPacketTCs's result is kept as timeOffset. Types with packets in this
		// batch count as adjusted.
		if (firstFlush)
		{
			long minFirstTS = Long.MAX_VALUE;
			long audioFirstTS = Long.MAX_VALUE;
			long videoFirstTS = Long.MAX_VALUE;
			long dataFirstTS = Long.MAX_VALUE;
			if (audioCount > 0)
				audioFirstTS = firstAudioTime;
			if (videoCount > 0)
				videoFirstTS = firstVideoTime;
			if (dataCount > 0)
				dataFirstTS = firstDataTime;
			
			minFirstTS = Math.min(audioFirstTS, Math.min(videoFirstTS, dataFirstTS));
			
			firstTimestamp = minFirstTS;
			this.timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
			
			audioTsAdjusted = audioSize > 0;
			videoTsAdjusted = videoSize > 0;
			dataTsAdjusted = dataSize > 0;
		}
		
		// A type absent from the first batch has timeOffset taken off its head timestamp when it
		// first appears, once per recording. With timeOffset 1000, a first video value of 1200
		// becomes 200.
		if (!audioTsAdjusted && audioSize > 0)
		{
			long ts = ((Long)audioTimestamps.get(0)).longValue() - this.timeOffset;
			audioTimestamps.set(0, new Long(ts));
			audioTsAdjusted = true;
		}
		if (!videoTsAdjusted && videoSize > 0)
		{
			long ts = ((Long)videoTimestamps.get(0)).longValue() - this.timeOffset;
			videoTimestamps.set(0, new Long(ts));
			videoTsAdjusted = true;
		}
		if (!dataTsAdjusted && dataSize > 0)
		{
			long ts = ((Long)dataTimestamps.get(0)).longValue() - this.timeOffset;
			dataTimestamps.set(0, new Long(ts));
			dataTsAdjusted = true;
		}

		// The pending lists become this batch, and fresh lists collect the packets that follow.
		List writeAudioChunks = this.audioChunks;
		List writeVideoChunks = this.videoChunks;
		List writeDataChunks = this.dataChunks;
		List writeAudioTimestamps = this.audioTimestamps;
		List writeVideoTimestamps = this.videoTimestamps;
		List writeDataTimestamps = this.dataTimestamps;
		List writeDataTypes = this.dataTypes;

		audioChunks = new ArrayList();
		videoChunks = new ArrayList();
		dataChunks = new ArrayList();
		audioTimestamps = new ArrayList();
		videoTimestamps = new ArrayList();
		dataTimestamps = new ArrayList();
		dataTypes = new ArrayList();

		// Packets past the end of this chunk are moved back into the pending lists
		ListIterator<Long> atsi = writeAudioTimestamps.listIterator(writeAudioTimestamps.size());
		ListIterator<ByteBuffer> acci = writeAudioChunks.listIterator(writeAudioChunks.size());
		// Walks backward and stops at the first packet whose firstTimestamp plus stored value
		// falls before the boundary. Inserting at index 0 keeps moved packets in order. With
		// firstTimestamp 1000, tail value 33 and boundary 6000, 1033 is below 6000, so nothing
		// moves.
		while (atsi.hasPrevious() && acci.hasPrevious())
		{
			Object atsObj = atsi.previous();
			Object accObj = acci.previous();
			long ats = ((Long)atsObj).longValue();
			if (firstTimestamp+ats < (syncTime + recordChunkLenMS))
				break;
			
			audioTimestamps.add(0, atsObj);
			audioChunks.add(0, accObj);
			atsi.remove();
			acci.remove();
		}

		ListIterator<Long> vtsi = writeVideoTimestamps.listIterator(writeVideoTimestamps.size());
		ListIterator<ByteBuffer> vcci = writeVideoChunks.listIterator(writeVideoChunks.size());
		while (vtsi.hasPrevious() && vcci.hasPrevious())
		{
			Object vtsObj = vtsi.previous();
			Object vccObj = vcci.previous();
			long vts = ((Long)vtsObj).longValue();
			if (firstTimestamp+vts < (syncTime + recordChunkLenMS))
				break;
			
			videoTimestamps.add(0, vtsObj);
			videoChunks.add(0, vccObj);
			vtsi.remove();
			vcci.remove();
		}
		
		ListIterator<Long> dtsi = writeDataTimestamps.listIterator(writeDataTimestamps.size());
		ListIterator<Integer> dtysi = writeDataTypes.listIterator(writeDataTypes.size());
		ListIterator<ByteBuffer> dcci = writeDataChunks.listIterator(writeDataChunks.size());
		while (dtsi.hasPrevious() && dcci.hasPrevious() && dtysi.hasPrevious())
		{
			Object dtsiObj = dtsi.previous();
			Object dtysiObj = dtysi.previous();
			Object dccObj = dcci.previous();
			long dts = ((Long)dtsiObj).longValue();
			if (firstTimestamp+dts < (syncTime + recordChunkLenMS))
				break;
			
			dataTimestamps.add(0, dtsiObj);
			dataTypes.add(0, dtysiObj);
			dataChunks.add(0, dccObj);
			dtsi.remove();
			dcci.remove();
		}
		
		// The batch is added and the running flag tested and set under the writer's own monitor,
		// so the writer is submitted only while it is not already marked running. false marks this
		// as a non-final batch.
		if (recordWriter != null)
		{
			synchronized (recordWriter)
			{
				recordWriter.add(writeAudioChunks, writeVideoChunks, writeDataChunks, writeAudioTimestamps, writeVideoTimestamps, writeDataTimestamps, writeDataTypes, firstFlush, false);
				if (!recordWriter.isRunning())
				{
					recordWriter.setRunning(true);
					getExecutor().execute(recordWriter);
				}
			}
		}
		
		// The window moves forward one chunk, from 1000 to 6000 to 11000 with 5000-ms chunks.
		firstFlush = false;
   		syncTime += recordChunkLenMS;
	}
	
	/**
	 * Bytes still needed to finish an audio packet of the given size, or the whole size if none is
	 * in progress; size 300 with 128 buffered gives 172.
	 */
	public int getAudioMissing(int size)
    {
    	int missing = size;
    	if (this.audioBuffer != null)
    		missing = size - this.audioBuffer.position();
    	return missing;
    }

	public int getVideoMissing(int size)
    {
    	int missing = size;
    	if (this.videoBuffer != null)
    		missing = size - this.videoBuffer.position();
    	return missing;
    }

	public int getDataMissing(int size)
    {
    	int missing = size;
    	if (this.dataBuffer != null)
    		missing = size - this.dataBuffer.position();
    	return missing;
    }

	/**
	 * Sends all pending packets as one final batch flagged true, without splitting at a chunk
	 * boundary, and applies the same first-batch and offset rules. It then waits on the writer's
	 * monitor while the writer reports running, shuts down the executor and copies the writer's
	 * duration.
	 */
	public void publish()
    {
		try
		{
			if (this.recording && (audioCount+videoCount+dataCount) > 0)
			{
				openRecordWriter();
				
	   			if (recordWriter != null)
	   			{
					synchronized (recordWriter)
					{
						int audioSize = audioTimestamps.size();
						int videoSize = videoTimestamps.size();
						int dataSize = dataTimestamps.size();

						// Only runs when something is pending, unlike the matching step in
						// flushPackets.
						if (firstFlush && (audioSize + videoSize + dataSize) > 0)
						{
							long minFirstTS = Long.MAX_VALUE;
							long audioFirstTS = Long.MAX_VALUE;
							long videoFirstTS = Long.MAX_VALUE;
							long dataFirstTS = Long.MAX_VALUE;
							if (audioCount > 0)
								audioFirstTS = firstAudioTime;
							if (videoCount > 0)
								videoFirstTS = firstVideoTime;
							if (dataCount > 0)
								dataFirstTS = firstDataTime;
							
							minFirstTS = Math.min(audioFirstTS, Math.min(videoFirstTS, dataFirstTS));
							
							firstTimestamp = minFirstTS;
							this.timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);

							audioTsAdjusted = audioSize > 0;
							videoTsAdjusted = videoSize > 0;
							dataTsAdjusted = dataSize > 0;
						}
						
						if (!audioTsAdjusted && audioSize > 0)
						{
							long ts = ((Long)audioTimestamps.get(0)).longValue() - this.timeOffset;
							audioTimestamps.set(0, new Long(ts));
							audioTsAdjusted = true;
						}
						if (!videoTsAdjusted && videoSize > 0)
						{
							long ts = ((Long)videoTimestamps.get(0)).longValue() - this.timeOffset;
							videoTimestamps.set(0, new Long(ts));
							videoTsAdjusted = true;
						}
						if (!dataTsAdjusted && dataSize > 0)
						{
							long ts = ((Long)dataTimestamps.get(0)).longValue() - this.timeOffset;
							dataTimestamps.set(0, new Long(ts));
							dataTsAdjusted = true;
						}
						
						recordWriter.add(this.audioChunks, this.videoChunks, this.dataChunks, this.audioTimestamps, this.videoTimestamps, this.dataTimestamps, this.dataTypes, this.firstFlush, true);
	
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}
					}
					
					// wait releases the monitor and returns after a notify on recordWriter; the
					// running check is made once, not in a loop.
					synchronized(recordWriter)
					{
						if (recordWriter.isRunning())
							recordWriter.wait();
					}
					
	   	    		shutdownExecutor();

	   	    		this.duration = recordWriter.getDuration();
	   			}
			}
		}
		catch (Exception ex)
		{
	    	WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamRecord.class);
	    	logger.error(FileChunk.toString(11 * 51, "")+ex.toString());
			ex.printStackTrace();
		}
		finally
		{
			// Runs even after an exception; with recording false, the next startPublishing resets
			// again.
			this.recording = false;
			this.publishing = false;
			resetRecord();
		}
    }

	/**
	 * Milliseconds, taken from the writer at the end of publish; length turns 12345 into 12.345
	 * seconds.
	 */
	public long getDuration()
    {
    	return this.duration;
    }

	public void setDuration(long duration)
    {
    	this.duration = duration;
    }
	
	/**
	 * Reads a global log value. If it equals one fixed mode, this publishes the stream file's
	 * path, last path segment, size (0 if absent) and duration in seconds; any other mode
	 * publishes zero size and duration.
	 */
	public void updateLoggingValues()
	{
		String modeObj = (String)WMSLoggerFactory.getGlobalLogValue(Base64.substring("", 51 - -42));
		if (modeObj != null)
		{
			if (modeObj.equals(FileChunk.toString(21 - -14, "")))
			{
				File streamFile = mediaStream.getStreamFileForRead();
				String fileStr = streamFile.getPath();
				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 35 * 27), fileStr);
				// The last piece after splitting on a fixed separator is used as the title, and is
				// stored only if non-empty.
				String[] fileDirs = fileStr.split(Base64.substring("", 55 * 57));
				String fileTitle = "";
				if (fileDirs.length > 0)
					fileTitle = fileDirs[fileDirs.length-1];
				if (fileTitle.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 28 + 53), fileTitle);
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-7 - -4, ""), new Long(streamFile.exists() ? streamFile.length() : 0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(46 - -59, ""), new Double(((double)this.duration)/1000.0));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(87 + 92, ""), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(23 * 3, ""), new Double(0.0));
			}
		}
	}
	
	public double length()
	{
		return ((double)this.duration)/1000.0;
	}
	
	/**
	 * 0 when there is no stream file or it does not exist yet.
	 */
	public long size()
	{
		long size = 0;
		File streamFile = mediaStream.getStreamFileForRead();
		if (streamFile != null)
			size = streamFile.exists() ? streamFile.length() : 0;
		return size;
	}
	
	public boolean isVersionFile()
	{
		return versionFile;
	}

	/**
	 * Read only by createMediaWriter, so a change applies from the next writer created.
	 */
	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * -1 until a complete non-empty packet of that type arrives; a later packet overwrites any
	 * value set through the setters.
	 */
	public int getVideoCodecId()
	{
	    synchronized(lock)
	    {
	    	return videoCodecId;
	    }
	}
	
	public int getAudioCodecId()
	{
	    synchronized(lock)
	    {
	    	return audioCodecId;
	    }
	}
	
	public void setVideoCodecId(int videoCodecId)
	{
	    synchronized(lock)
	    {
	    	this.videoCodecId = videoCodecId;
	    }
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
	    synchronized(lock)
	    {
	    	this.audioCodecId = audioCodecId;
	    }
	}

}
