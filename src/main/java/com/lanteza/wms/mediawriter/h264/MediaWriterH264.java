/*
 * Records a media stream's FLV-style audio, video and data packets into a QuickTime-style file
 * with a moov atom, using QTWriterContext tracks and QTWriterUtils. writePackets hands each batch
 * to writePacketsInternal and then empties the caller's lists. On a header call the output file is
 * prepared: a leftover temp file is removed, and the existing file is either loaded for append,
 * versioned or deleted. Codec config is read once from the first audio and video packets. Packets
 * are then interleaved, stripped of their FLV tag headers and added to their tracks with timecodes
 * relative to a shared base. A flush call writes the moov atom, deletes the temp file and notifies
 * the application. Fields persist across calls, so the first batch should carry writeHeader and
 * setParent must come before it.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	private IMediaStream stream = null;
	private MediaWriterItem mediaWriterItem = null;
	/**
	 * Filled by putMetaData and exposed through getExtraMetadata; writePacketsInternal never reads
	 * it.
	 */
	private Map extraMetadata = new HashMap();
	/**
	 * When true and no append happens, an existing output file is renamed through
	 * FileUtils.versionFile instead of being deleted.
	 */
	private boolean versionFile = false;

	/**
	 * Each awaiting flag clears once the first non-empty packet of its kind has been examined, so
	 * codec config is read at most once per writer.
	 */
	private boolean awaitingAudioConfig = true;
	private boolean awaitingVideoConfig = true;
	private boolean awaitingDataConfig = true;
	private boolean firstAudioFrame = true;
	private boolean firstVideoFrame = true;
	/**
	 * A time-coordinate sample at time 0 is written ahead of the first data sample, then this flag
	 * stays false.
	 */
	private boolean pendingTimeCoordInfo = true;
	private int audioCodecType = -1;
	private int videoCodecType = -1;
	// bytes of the FLV video tag header skipped before the payload
	private int videoHeaderLength = 1;
	// bytes of the FLV audio tag header skipped before the payload
	private int audioHeaderLength = 1;
	private int cycleCount = 1;
	
	private QTWriterContext context = new QTWriterContext();
    private QTWriterContextTrack audioTrack = null;
    private QTWriterContextTrack videoTrack = null;
    private QTWriterContextTrack dataTrack = null;
    /**
     * Passed to FLVUtils.interleavePackets on every call and kept between calls, so interleaving
     * state carries over from batch to batch.
     */
    private long[] interleaveOffsets = new long[3];

    /**
     * True means the warning is still owed; it is cleared after the first warning, so each kind of
     * unsupported codec is logged once per writer.
     */
    private boolean warnedAudioCodec = true;
	private boolean warnedVideoCodec = true;
	private boolean waitForVideoKeyFrame = false;
	private boolean skipUntilKeyFrame = false;
	private boolean keyFrameSeen = false;
	/**
	 * Absolute timecode of the first written sample; it is subtracted from every later packet so
	 * output starts near 0.
	 */
	private long timecodeBase = 0;
	private boolean timecodeBaseSet = false;
	private double pendingOffset = 0;
	/**
	 * Largest relative timecode added to any track, returned by getDuration.
	 */
	private long durationMillis = 0;

	private boolean debugLogging = false;
	/**
	 * Duration of the existing file when appending; it is added to cue point timecodes so they
	 * land after the old content.
	 */
	private long appendDurationMillis = 0;
	
	private boolean recordData = true;
	private boolean recordOnMetaData = false;
	
	/**
	 * Re-armed on every header call and cleared after the application is notified, so notification
	 * happens once per header/flush cycle.
	 */
	protected  boolean notifyWriteComplete = true;
	
	/**
	 * True until the first write reads recordData and recordOnMetaData from the stream properties,
	 * with the current field values as defaults.
	 */
	private boolean initialized = true;
    
	public MediaWriterH264()
	{
        if(debugLogging)
    		WMSLoggerFactory.getLogger(null).info(FileChunk.toString(830 / 191, ""));
	}
	
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(629 / 109, "") + getClientDescription() + FileChunk.toString(1315 / 210, "") + mediaWriterItem);
		this.mediaWriterItem = mediaWriterItem;
	}

	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(-9 - 53, "") + getClientDescription() + FileChunk.toString(489 / 117, "") + stream);
	}

	/**
	 * The six packet and timecode lists are cleared after writing and must not be null;
	 * extraPackets may be null.
	 */
	public void writePackets(final List audioPackets, final List videoPackets, final List dataPackets, final List audioTimecodes, final List videoTimecodes, final List dataTimecodes, final List extraPackets, boolean writeHeader, boolean flushFile)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(74 + 52, "") + getClientDescription() + FileChunk.toString(21 + 30, "") + writeHeader + FileChunk.toString(30 + 82, "") + writeHeader);
		
		writePacketsInternal(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, extraPackets, writeHeader, flushFile);

		audioPackets.clear();
		videoPackets.clear();
		dataPackets.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		if (extraPackets != null)
			extraPackets.clear();
	}

	/**
	 * Falls back to a fixed string when either the stream or its client is null, so logging works
	 * before setParent.
	 */
	private final String getClientDescription() {
		String clientStrDesc = Base64.substring("", -53 - 35);
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				clientStrDesc = client.getClientId()+"";
			}
		}
		return clientStrDesc;
	}

	@SuppressWarnings("unchecked")
	public void writePacketsInternal(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List extraPackets, boolean writeHeader, boolean flushFile)
    {
    	if (debugLogging)
    	{
    		WMSLoggerFactory.getLogger(null).info(Base64.substring("", 3 * 31) + getClientDescription() + Base64.substring("", -37 - 50) + writeHeader + Base64.substring("", 59 * 37) + writeHeader + Base64.substring("", 863 / 159) + stream.isAppend());
    	}

    	WMSLogger logger = WMSLoggerFactory.getLogger(MediaWriterH264.class);
    	
    	logger.debug(FileChunk.toString(39 + 33, "") + writeHeader + Base64.substring("", 564 / 174) + flushFile + Base64.substring("", 21 * 61) + audioPackets.size() + Base64.substring("", 969 / 176) + videoPackets.size() + FileChunk.toString(8 + 4, "") + dataPackets.size());

    	// stream is used here without a null check, so setParent must have been called before the
    	// first write.
    	File filePathFull = stream.getStreamFileForWrite();
    	File streamFileTmp = new File(filePathFull.getAbsolutePath() + FileChunk.toString(16 + 29, ""));
    	
		if (initialized)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				
				recordData = props.getPropertyBoolean(Base64.substring("", 59 + 105), recordData);
				recordOnMetaData = props.getPropertyBoolean(Base64.substring("", 57 * 13), recordOnMetaData);
			}
			
			initialized = false;
		}
    	
		boolean append = false;
		
    	if (writeHeader)
    	{
        	logger.debug(Base64.substring("", 637 / 109)+filePathFull.getAbsolutePath()+FileChunk.toString(5 * 31, "")+streamFileTmp.getAbsolutePath());
        	
    		// A local copy, so a failed append load can force versioning for this call without
    		// changing the field.
    		boolean versionFile = this.versionFile;
    		append = stream.isAppend();
    		notifyWriteComplete = true;
    		
			context.setOutPath(filePathFull.getAbsolutePath());

			// A temp file left by an earlier session would corrupt the new one, so it is removed
			// first.
			if (streamFileTmp.exists())
			{
				if(debugLogging)
					WMSLoggerFactory.getLogger(null).info(FileChunk.toString(-31 - 7, "") + getClientDescription() + Base64.substring("", 65 + 117));
				try { streamFileTmp.delete(); } catch(Exception e) {};
			}
			
			if (filePathFull.exists())
			{
				// Both files must open; loadForAppend reads the existing file into the context and
				// returns false when it cannot, which turns the call into a versioned fresh write.
				if (append)
				{
					RandomAccessFile mediaFile = null;
					RandomAccessFile tmpFile = null;
					try { mediaFile = new RandomAccessFile(filePathFull, FileChunk.toString(1034 / 198, "")); } catch(Exception e) {}
					if (mediaFile != null)
					{
						try { tmpFile = new RandomAccessFile(streamFileTmp, Base64.substring("", 669 / 180)); } catch(Exception e) {}
						if (tmpFile != null)
						{
							append = QTWriterUtils.loadForAppend(mediaFile, tmpFile, context);
							if (!append) {
								versionFile = true;
							}
							appendDurationMillis = context.getAppendDurationMillis();
						}
					}
					if (tmpFile != null) {
						try { tmpFile.close(); } catch(Exception e) {}
						tmpFile = null;
					}
					if (mediaFile != null) {
						try { mediaFile.close(); } catch(Exception e) {}
						mediaFile = null;
					}
				}
				
				// Not appending: the old file is versioned or deleted so writing starts from an
				// empty file.
				if (!append)
				{
					if (versionFile)
					{
						FileUtils.versionFile(filePathFull);
					}
					else
					{
						try { filePathFull.delete(); } catch(Exception e) {}
					}
				}
			}
			else
			{
				append = false;
			}
    	}
    	
		if (awaitingAudioConfig && audioPackets.size() > 0)
		{
			long timecode = audioTimecodes.get(0).longValue();
			ByteBuffer chunk = audioPackets.get(0);
			if (chunk.limit() > 0)
			{
				// The upper four bits of an FLV audio tag's first byte are the codec id; e.g. 0xAF
				// gives (0xAF>>4)&0x0F = 10. The mask removes the sign extension of the byte.
				audioCodecType = (chunk.get(0) >> 4) & 0x0F;
				String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodecType);
				
				logger.debug(FileChunk.toString(55 * 7, "")+timecode+Base64.substring("", 19 * 39)+Integer.toHexString(audioCodecType)+FileChunk.toString(563 / 138, "")+audioCodecName+Base64.substring("", 78 - 43)+audioHeaderLength);
			
				// Codec 10 is AAC, with a two-byte header (format byte plus AAC packet type) and
				// config taken from the stream; codec 2 is MP3, with config parsed from the packet
				// bytes.
				if (audioCodecType == 10) {
					
					audioHeaderLength = 2;
					
					if (audioTrack == null) {
						audioTrack = context.getAudioTrack();
					}

					QTWriterUtils.extractAACCodecInfoFromStream(stream,audioTrack, timecode);
				
				} else if (audioCodecType == 2) {

					byte[] packetData = audioPackets.get(0).array();

					if (audioTrack == null) {
						audioTrack = context.getAudioTrack();
					}
					
					QTWriterUtils.extractMP3CodecInfoFromPacket(packetData,audioTrack);

				} else {
					logger.warn(FileChunk.toString(61 * 21, "")+audioCodecName);
				}
				// Cleared even for an unsupported codec, so only the first non-empty audio packet
				// decides the config.
				awaitingAudioConfig = false;
			}
		}
		if (awaitingVideoConfig && videoPackets.size() > 0)
		{
			long timecode = videoTimecodes.get(0).longValue();
			ByteBuffer chunk = videoPackets.get(0);
			if (chunk.limit() > 0)
			{
				// The lower four bits hold the codec id; e.g. 0x17 gives 7 (AVC), whose header is
				// five bytes: format byte, AVC packet type and a three-byte composition offset.
				videoCodecType = chunk.get(0) & 0x0F;
				String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodecType);
				
				logger.debug(Base64.substring("", 1262 / 224)+timecode+Base64.substring("", 102 + 112)+Integer.toHexString(videoCodecType)+FileChunk.toString(4 - 13, "")+videoCodecName+Base64.substring("", 310 / 47)+videoHeaderLength);

				if (videoCodecType == 7) {
					
					videoHeaderLength = 5;
					
					if (videoTrack == null) {
						videoTrack = context.getVideoTrack();
					}

					QTWriterUtils.extractH264CodecInfoFromStream(stream,videoTrack, timecode);
					
				} else {
					logger.warn(Base64.substring("", 26 - 27)+videoCodecName);
				}
				awaitingVideoConfig = false;
				
			}
		}
		if (awaitingDataConfig && dataPackets.size() > 0) 
		{
			
			if (dataTrack == null) {
				dataTrack = context.getDataTrack();
			}
			
			if (dataTrack != null) {
				// The data track is configured once, with AMF0 samples and a millisecond timescale
				// of 1000.
				QTWriterContextTrackCodecConfig sampleConfig = new QTWriterContextTrackCodecConfig();
				sampleConfig.addDataType(FileChunk.toString(-31 - 59, ""));
				sampleConfig.addDataType(FileChunk.toString(36 + 37, ""));
				dataTrack.addCodecConfig(sampleConfig);
				dataTrack.setSampleType(QTWriterContextTrack.SAMPLE_AMF0);
				dataTrack.setTimescale(1000);
				awaitingDataConfig = false;
			}
		
		}
		
		if (writeHeader && waitForVideoKeyFrame)
		{
			// With more than two video packets queued at header time, audio is held back until the
			// first video key frame arrives.
			skipUntilKeyFrame = videoPackets.size() > 2;
		}
		
		RandomAccessFile mediaFile = null;
		RandomAccessFile tmpFile = null;
		try {
			// Both files are positioned at their ends, so each batch appends; the context writes
			// its temporary data through tmpFile.
			mediaFile = new RandomAccessFile(filePathFull, Base64.substring("", -47 - -21));
			mediaFile.seek(mediaFile.length());
            
			tmpFile = new RandomAccessFile(streamFileTmp, FileChunk.toString(108 - 67, ""));
			tmpFile.seek(tmpFile.length());
			
			context.setTmpOut(tmpFile);
			
            // An append reuses the header state loaded earlier, so a new header is only written
            // for a fresh file.
            if (writeHeader && !append) {
            	QTWriterUtils.writeNewFileHeader(mediaFile,context);
            }
		
			// Merges the three packet kinds into one list ordered by timecode, which gives the
			// order samples are added to their tracks.
			List<AMFPacket> packets = FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, extraPackets, interleaveOffsets);
			for(AMFPacket packet : packets)
			{
				// set relative timecode
				long absTimecode = packet.getAbsTimecode();
				// Until the base is set, the base is 0 and this is the absolute time; e.g. base
				// 5000 and absolute 4990 give -10, which is clamped to 0.
				long timecode = absTimecode - timecodeBase;
				if (timecode < 0)
					timecode = 0;
				
				int packetType = packet.getType();
				
				// data packets only when data recording is on; onMetaData only when requested
				if ( (packetType != 18 && packetType != 15) 
						|| (recordData && (recordOnMetaData || !FLVUtils.isOnMetadataPacket(packet)) ) )
				{

					byte[] b = packet.getData();
					int dataSize = packet.getSize();
					if (dataSize <= 0)
						continue;
					
					int firstByte = packet.getFirstByte();
					if (packetType == 18 || packetType == 15)
					{
						
						if (timecodeBaseSet == false)
						{
							timecodeBase = timecode;
							timecode = 0;
							timecodeBaseSet = true;
						}
						
						if (pendingTimeCoordInfo)
						{
							byte[] timeCoordInfoPacketData = dataTrack.getOnTimeCoordInfoPacket(0.0);
							if (timeCoordInfoPacketData != null)
								dataTrack.addPacket(mediaFile, timeCoordInfoPacketData, 0, timeCoordInfoPacketData.length, false, dataTrack.millisToTimecode(0));
							pendingTimeCoordInfo = false;
						}
						// If no cue point update applies (null result), the original bytes are
						// written unchanged.
						AMFPacket amfpacket = FLVUtils.updateOnCuePointTimecode(packet, timecode+appendDurationMillis);
						if (amfpacket != null)
						{
							b = amfpacket.getData();
							dataSize = amfpacket.getSize();
						}
						dataTrack.addPacket(mediaFile, b, 0, dataSize, false, dataTrack.millisToTimecode(timecode));
						
						if (timecode > durationMillis)
							durationMillis = timecode;
					}
					else if (packetType == 8)
					{
						int audioCodecId = FLVUtils.getAudioCodec(firstByte);
						if (audioCodecId == 10 || audioCodecId == 2)
						{
							// For AAC the second byte is the AAC packet type; only raw frames (1)
							// are written because the sequence header was already used for config.
							if(dataSize >= 2)
							{
								int pktType = packet.getSecondByte();
								// header data
								if(audioCodecId == 10 && pktType != 1)
									continue;
							}
							
							if (skipUntilKeyFrame)
								continue;
							
							if (timecodeBaseSet == false)
							{
								timecodeBase = timecode;
								timecode = 0;
								timecodeBaseSet = true;
							}
							
							// The first audio frame is forced to 0 whatever its relative time, so
							// the audio track starts at zero.
							if (firstAudioFrame)
							{
								timecode = 0;
								firstAudioFrame = false;
							}
							
		    				// The payload starts after the tag header; e.g. a 200-byte AAC tag
		    				// adds 198 bytes from offset 2.
		    				audioTrack.addPacket(mediaFile,b,audioHeaderLength,dataSize-audioHeaderLength,false, audioTrack.millisToTimecode(timecode));
							if (timecode > durationMillis)
								durationMillis = timecode;
						}
						else
						{
							if (warnedAudioCodec)
							{
								String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodecId);
								logger.warn(FileChunk.toString(61 + 57, "")+audioCodecName);
								warnedAudioCodec = false;
							}
						}
					}
					else if (packetType == 9)
					{
						int videoCodecId = FLVUtils.getVideoCodec(firstByte);
						if (videoCodecId == 7)
						{
							if(dataSize >= 2)
							{
								int pktType = packet.getSecondByte();
								// Only AVC packet type 1 (NAL units) passes; sequence headers and
								// end-of-sequence packets are dropped.
								if((dataSize==2 && (firstByte&0x50) == 0x50 && (pktType==0 || pktType==1)) || 
										(videoCodecId == 7 && pktType != 1))
									continue;
							}
							
							// Frame type is the upper four bits of the first byte, and 1 marks a
							// key frame.
							boolean isKeyFrame = (FLVUtils.getFrameType(firstByte) == 1);
							// Until the first key frame, non-key frames are dropped; the key frame
							// also releases audio held by skipUntilKeyFrame.
							if (waitForVideoKeyFrame && !keyFrameSeen)
							{
								if (isKeyFrame)
								{
									keyFrameSeen = true;
									skipUntilKeyFrame = false;
								}
								else
								{
									continue;
								}
							}

							if (timecodeBaseSet == false)
							{
								timecodeBase = timecode;
								timecode = 0;
								timecodeBaseSet = true;
							}
							
							if (firstVideoFrame)
							{
								timecode = 0;
								firstVideoFrame = false;
							}
							
							// dts carries the composition offset in track units, taken as the
							// difference of the two converted timecodes; it stays 0 when the
							// offset is 0 or the packet has no room for one.
							long dts = 0;
							if(videoCodecId == 7 && dataSize > 5)
							{
								long cto = FLVUtils.getVideoTimecodeOffset(b);
								if(cto != 0)
								{
									// composition offset in track timescale units
									cto = timecode + cto;
									dts = videoTrack.millisToTimecode(cto) - videoTrack.millisToTimecode(timecode);
								}
							}
							
		    				videoTrack.addPacket(mediaFile,b,videoHeaderLength,dataSize-videoHeaderLength,isKeyFrame, videoTrack.millisToTimecode(timecode), dts);
							if (timecode > durationMillis)
								durationMillis = timecode;
						}
						else
						{
							if (warnedVideoCodec)
							{
								String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodecId);
								logger.warn(FileChunk.toString(-63 - 24, "")+videoCodecName);		
								warnedVideoCodec = false;
							}
						}
					}
				}
			}
			
			// Pending samples are flushed from the temp file into the media file first, and the
			// moov atom is written after them so it describes all samples.
			if (flushFile)
			{
				
            	QTWriterUtils.flush(mediaFile,tmpFile,context);
    			
            	QTWriterUtils.writeMOOVAtom(mediaFile, context);

			}
		

		} catch (Exception e) {
			logger.error(Base64.substring("", 1188 / 240)+filePathFull.getPath()+Base64.substring("", 132 / 37)+e.toString());
			e.printStackTrace();
		}

		if (mediaFile != null) 
		{
			try { mediaFile.close(); } catch(Exception e) {}
			mediaFile = null;
		}
		
		if (tmpFile != null) {
			try { tmpFile.close(); } catch(Exception e) {}
			tmpFile = null;
		}
		
		// The temp file is only needed between flushes; notification goes to the application
		// instance once until the next header call re-arms it.
		if (flushFile)
		{
			try { if (streamFileTmp.exists()) streamFileTmp.delete(); } catch(Exception e) {}
			if (stream != null)
			{
				if (notifyWriteComplete)
				{
					stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, filePathFull);
					notifyWriteComplete = false;
				}
			}
		}

    }
    
	public Map getExtraMetadata() {
		return extraMetadata;
	}

	/**
	 * Replaces the map reference itself, so putMetaData then writes into the caller's map.
	 */
	public void setExtraMetadata(Map extraMetadata) {
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile() {
		if (debugLogging)  {
			WMSLoggerFactory.getLogger(null).info(Base64.substring("", 1023 / 162) + getClientDescription() + "");
		}
		return versionFile;
	}

	public void setVersionFile(boolean versionFile) {
		if (debugLogging)  {
			WMSLoggerFactory.getLogger(null).info(Base64.substring("", 23 * 5) + getClientDescription() + Base64.substring("", 524 / 144) + versionFile);
		}
		this.versionFile = versionFile;
	}

	/**
	 * A repeated name replaces the earlier value in the same map getExtraMetadata returns.
	 */
	public void putMetaData(String name, AMFData data)
	{
		extraMetadata.put(name, data);
	}
    
    public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	/**
	 * Takes effect for the next header call and for filtering video frames until the first key
	 * frame is seen.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
    /**
     * Returns the highest relative timecode written so far, in milliseconds.
     * @return long
     */
    public long getDuration()
    {
    	return durationMillis;
    }

	public boolean isRecordData() {
		return recordData;
	}

	/**
	 * A value set before the first write becomes the default for the stream property read then,
	 * which may override it.
	 */
	public void setRecordData(boolean recordData) {
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData() {
		return recordOnMetaData;
	}

	/**
	 * Like recordData, this is overridden by the stream property on the first write; when false,
	 * onMetaData packets are dropped even while data recording is on.
	 */
	public void setRecordOnMetaData(boolean recordOnMetaData) {
		this.recordOnMetaData = recordOnMetaData;
	}
	
}
