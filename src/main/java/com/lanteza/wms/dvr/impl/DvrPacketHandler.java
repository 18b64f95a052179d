/*
 * Records a live stream as DVR chunks. It takes FLV-typed packets: 8 for audio, 9 for video and 18
 * for data. handlePacket passes each packet to handlePacketSorted, either directly or through a
 * wall-clock sorting window. handlePacketSorted filters packets, pulls codec info from config
 * packets, drops out-of-order packets, smooths audio timecodes onto a 90 kHz base and groups
 * audio. It then wraps packets in DvrPacketHolder objects for handleHolder. handleHolderInternal
 * decides for each holder whether to write it to the open chunk, hold it in holderQueue, or start
 * or end a chunk, and handleHolder replays the queue when asked. All state lives in fields shared
 * across calls, and setChunkWriter must be called before packets arrive because metadata, chunk
 * start and writes all go to that writer.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

/**
 * Keeps per-stream state between packets, so one instance serves one published stream at a time.
 * Calls are expected from a single packet thread, because nothing here is synchronized.
 */
public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;
	/**
	 * A static switch shared by all instances that turns on the info logs for stream start and
	 * chunk start and end.
	 */
	private static boolean debugLogging = false;

	/**
	 * Set by resetStream and cleared by the next video key frame or data/audio packet that reaches
	 * the chunk-break logic, which then forces a chunk break.
	 */
	private boolean					resetPending				= false;
	/**
	 * While true, non-key video packets are dropped before a chunk is built. It starts true only
	 * when video can be recorded.
	 */
	private boolean					waitingForVideoKeyFrame		= true;

	/**
	 * The last accepted absolute timecode for each packet type. A packet older than this value is
	 * dropped, and -1 means nothing has been accepted yet.
	 */
	private long					lastAudioTimecode			= -1;
	private long					lastVideoTimecode			= -1;
	private long					lastDataTimecode			= -1;

	private long					lastAudioFrameTimecode		= -1;
	private long					lastVideoFrameTimecode		= -1;

	/**
	 * The AAC config decoded from the last AAC codec config packet. Its sample rate and samples
	 * per frame drive the AAC timecode smoothing.
	 */
	private AACFrame				aacFrame					= null;
	private int						audioSampleRate				= -1;
	/**
	 * A running AAC sample count, in ticks of audioSampleRate, that produces drift-free 90 kHz
	 * reference timecodes.
	 */
	private long					audioSampleTime				= -1;
	
	/**
	 * The same running-sample scheme as the AAC fields, kept separately for MP3 frames.
	 */
	private int						mp3Frequency				= -1;
	private long					mp3SampleTime				= -1;

	/**
	 * Collects consecutive non-config audio holders until audioGroupCount of them are present,
	 * then goes to handleHolder as a single holder.
	 */
	private DvrPacketHolder			pendingAudioHolder			= null;

	/**
	 * FLV codec ids taken from the published stream before the first chunk starts. -1 means the id
	 * is not known yet; 7 is H.264, 10 is AAC and 2 is MP3.
	 */
	private int						videoCodecId				= -1;
	private int						audioCodecId				= -1;

	/**
	 * Becomes true once the codec ids are known or the wait for them times out. Before that, every
	 * holder is queued.
	 */
	private boolean					chunkStarted				= false;
	/**
	 * The absolute timecode of the first non-data holder seen before the chunk starts, used to
	 * measure waitForCodecTime.
	 */
	private long					firstTimecode				= -1;

	/**
	 * The chunk kind passed to the writer: 1 by default, 2 for MP3 without recordable video, 3 for
	 * AAC without recordable video.
	 */
	private int						chunkType					= 1;

	/**
	 * Holders held back from the writer, replayed in order when handleHolderInternal asks for a
	 * flush.
	 */
	private List<DvrPacketHolder>	holderQueue					= new ArrayList<DvrPacketHolder>();
	/**
	 * Tuning values in milliseconds or counts. waitForCodecTime caps how long to queue while
	 * waiting for codec ids. chunkDurationMinimum and chunkTargetDuration set when a chunk may
	 * break. maxSaveHolderSize caps the queue. packetDurationMaximum rejects packets with
	 * oversized timecodes. maxChunkKeyCount limits key frames per chunk.
	 */
	private int						audioGroupCount				= 3;								// audio packets to group together
	private int						waitForCodecTime			= 8000;
	private int						chunkDurationMinimum		= 1500;
	private int						chunkTargetDuration			= 2000;
	private int						maxSaveHolderSize			= 500;
	private int						packetDurationMaximum		= 5000;
	private int						maxChunkKeyCount			= 50;
	/**
	 * When true, the video timecode offset read from each packet is added before chunk-duration
	 * checks, so breaks follow presentation time.
	 */
	private boolean					chunkBreakOnPTS				= true;

	private boolean					debugAACTimecodes			= false;
	private boolean					debugMP3Timecodes			= false;

	/**
	 * A reusable 4-byte buffer and header object for parsing each MP3 frame header, created lazily
	 * on the first MP3 packet.
	 */
	private byte[]					mp3HeaderBytes				= null;
	private MP3HeaderData			mp3HeaderData				= null;

	/**
	 * Codec info latched for the current chunk, with flags so each is sent to the writer only once
	 * per chunk. All four are cleared when the chunk ends.
	 */
	private MediaCodecInfoAudio		chunkAudioCodecInfo 		= null;
	private boolean					audioCodecInfoSent			= false;

	private MediaCodecInfoVideo		chunkVideoCodecInfo			= null;
	private boolean					videoCodecInfoSent			= false;

	/**
	 * Per-chunk break tracking. nextChunkTimecode is the key frame the next chunk should start on.
	 * chunkAudioEndTimecode is the end of the latest audio holder. chunkBreakPending means a break
	 * key frame has been found but audio up to it is still being written.
	 */
	private long					lastChunkAudioTimecode		= -1;
	private long					chunkAudioEndTimecode		= -1;
	private long					nextChunkTimecode			= -1;
	private boolean					chunkBreakPending			= false;
	private long					chunkStartTimecode			= -1;
	private long					chunkStartUtcTimecode		= -1;
	private long					chunkKeyCount				= 0;

	/**
	 * chunkOpened means startChunk has been called for the current chunk. chunkEndPending means
	 * endChunk must run before the next holder is written.
	 */
	private boolean					chunkOpened					= false;
	private boolean					chunkEndPending				= false;

	private IDvrPacketWriter		chunkWriter					= null;

	private String					streamName					= null;

	/**
	 * Counts of consecutive dropped out-of-order packets. Each log flag lets the warning through
	 * only for the first drop after a reset.
	 */
	private int						tossedAudioCount			= 0;
	private int						tossedVideoCount			= 0;
	private boolean					audioTossLogged				= true;
	private boolean					videoTossLogged				= true;

	/**
	 * The latest codec info built from config packets, attached to every following holder of that
	 * type.
	 */
	private MediaCodecInfoAudio		codecInfoAudio				= null;
	private MediaCodecInfoVideo		codecInfoVideo				= null;
	private AMFPacket				videoConfigPacket			= null;
	private boolean					metadataSent				= false;
	/**
	 * The last data packet whose AMF list names the expected metadata entry. It is preferred by
	 * sendInitialMetadata and is not cleared by resetState.
	 */
	private AMFPacket 				metadataPacket;

	/**
	 * Which packet types this handler accepts, set by initCapabilities.
	 */
	private boolean					audioCapable				= true;
	private boolean					videoCapable				= true;
	private boolean					dataCapable					= true;

	/**
	 * Raw packet logging, limited to debugRawPacketLimit packets. A limit of 0 means no limit.
	 */
	private boolean					debugRawPackets				= false;
	private int						debugRawPacketLimit			= 200;
	private int						debugRawPacketCount			= 0;

	private boolean					debugTossedHolders			= false;
	
	/**
	 * The sorting window in milliseconds. Zero or less bypasses packetSorter entirely.
	 */
	private int						packetSortTime				= 0;
	private LiveReceiverPacketSorter packetSorter				= new LiveReceiverPacketSorter();

	/**
	 * Sets which types may be recorded. A handler without video starts out not waiting for a key
	 * frame, because no video will ever arrive to end the wait.
	 */
	public void initCapabilities(boolean audio, boolean video, boolean data)
	{
		this.audioCapable = audio;
		this.videoCapable = video;
		this.dataCapable = data;
		
		waitingForVideoKeyFrame = canRecordVideo();
	}
	
	/**
	 * Resets per-stream state at publish start; the info log runs only when debugLogging is set.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(Base64.substring("", 53 * 21) + describeStream(stream));
	}

	/**
	 * Unlike startStream, this also sets resetPending so the next eligible key frame or holder
	 * breaks the chunk. handlePacketSorted calls it after too many out-of-order drops.
	 */
	public void resetStream(IMediaStream stream)
	{
		resetState();
		resetPending = true;
	}

	/**
	 * Clears the ordering, toss and metadata state but leaves codec ids, codec info, the queued
	 * audio group and chunk state untouched. The queue is emptied, and the sorter is replaced,
	 * which discards any packets it was still holding.
	 */
	private final void resetState()
	{
		tossedAudioCount = 0;
		tossedVideoCount = 0;
		audioTossLogged = true;
		videoTossLogged = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		
		lastAudioFrameTimecode = -1;
		lastVideoFrameTimecode = -1;

		// Waiting for a key frame again means video after a reset restarts on a key frame.
		waitingForVideoKeyFrame = canRecordVideo();
		metadataSent = false;

		holderQueue.clear();
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Logs one packet with type-specific detail: key-frame and codec-config flags plus codec id
	 * for video, config flag and codec id for audio, and the timecode for data and other types.
	 */
	private final void logPacket(IMediaStream stream, DvrAMFPacket packet)
	{
		String streamDescription = String.format(FileChunk.toString(27 * 57, "")
				, describeStream(stream));
		int packetType = packet.getType();
		if (packetType == 9)
		{
			boolean keyFrame = FLVUtils.isVideoKeyFrame(packet);
			boolean codecConfig = FLVUtils.isVideoCodecConfig(packet);
			int videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(48 - 24, "")
					, streamDescription, packet.getAbsTimecode()
					, keyFrame ? FileChunk.toString(1300 / 217, "") : Base64.substring("", 86 + 57)
					, codecConfig ? FileChunk.toString(23 - 31, "") : FileChunk.toString(105 + 63, "()*+,")
					, videoCodecId, packet)
					);
		}
		else if (packetType == 8)
		{
			boolean codecConfig = FLVUtils.isAudioCodecConfig(packet);
			int audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 25 * 63)
					, streamDescription, packet.getAbsTimecode()
					, codecConfig ? FileChunk.toString(17 - 22, "") : FileChunk.toString(808 / 220, "#$%&'")
					, audioCodecId, packet)
					);
		}
		else if (packetType == 18)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(95 - 12, "")
					, streamDescription, packet.getAbsTimecode(), packet)
					);
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", -53 - -36)
					, packet.getAbsTimecode(), streamDescription, packet.getAbsTimecode()
					, packet)
					);
		}
	}

	/**
	 * Joins the application name, application instance name and stream name to identify the stream
	 * in log lines.
	 */
	private final String describeStream(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + ""
			+ stream.getStreams().getAppInstance().getName() + ""
			+ stream.getName();
	}
	
	/**
	 * Entry point for each incoming packet.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (debugRawPackets)
		{
			// The counter keeps growing only while under the limit, so once it reaches a non-zero
			// limit raw logging stops for good.
			if (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit)
			{
				debugRawPacketCount++;
				logPacket(stream, packet);
			}
		}
		
		// With sorting off, packets are handled in arrival order and the sorter is never touched.
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
			return;
		}
		
		long now = System.currentTimeMillis();
		// The packet is stamped with wall-clock time. getPackets returns whatever the sorter
		// releases for the window, possibly none, and those are handled in the order returned.
		packetSorter.addPacket(packet, now);
		List<DvrAMFPacket> packets = packetSorter.getPackets(now, packetSortTime);
		if (packets.size() > 0)
		{
			for(DvrAMFPacket orderedPacket : packets)
			{
				handlePacketSorted(stream, orderedPacket);
			}
		}
	}
		
	/**
	 * Handles one packet in order. It filters and inspects the packet, then builds holders and
	 * passes them to handleHolder. Any exception is logged and swallowed so one bad packet does
	 * not stop the stream. The finally block checks the toss counters on every call, including
	 * early returns.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			int packetType = packet.getType();
			
			// filter out packets of types that can't be recorded
			if(shouldIgnorePacket(packet, packetType))
				return;
			
			long packetTimecode = packet.getAbsTimecode();
			// Converts milliseconds to 90 kHz ticks; for example 1500 ms becomes 135000. Audio
			// smoothing below may replace this value.
			long packetReferenceTimecode = packetTimecode * (long)90;
	
			int packetSize = packet.getSize();
	
			// toss empty packets
			if (packetSize <= 0)
				return;
	
			// packetSend decides whether the packet goes on to ordering and holder creation. The
			// codec fields stay -1 for data packets.
			boolean packetSend = true;
			boolean packetIsKey = false;
			boolean codecConfig = false;
			int videoCodec = -1;
			int audioCodec = -1;
	
			if (packetType == 18)
			{
				try
				{
					// save the last @setDataFrame onMetaData packet
					byte[] packetData = packet.getData();
					if (packetData != null && packetData.length > 0)
					{
						int startOfs = 0;
						// A leading zero byte is skipped before the AMF values are decoded, so
						// both prefixed and unprefixed data messages parse.
						if (packetData[startOfs] == 0x00) // skip a leading zero byte
							startOfs++;
	
						AMFDataList amfList = new AMFDataList(packetData, startOfs, packetData.length - startOfs);
						// The first AMF value must be a string (type 2). If it equals the wrapper
						// name it is removed, and the packet is kept only when the next string
						// matches the metadata name, ignoring case.
						if (amfList.size() > 1 
								&& amfList.get(0).getType() == 2)
						{
							if (amfList.getString(0).equals(FileChunk.toString(12 + 99, "")))
								amfList.remove(0);
							if (amfList.size() > 1 
									&& amfList.get(0).getType() == 2
									&& amfList.getString(0).equalsIgnoreCase(Base64.substring("", 635 / 94)))
							{ 
								metadataPacket = packet;
							}
						}
					}
					
				}
				catch (Exception e)
				{
					// A parse failure is logged, and the data packet still goes on to be recorded.
					WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 182 / 40) + e.toString());
				}
			}
	
			// Codec ids are read from the stream only until a chunk has started. Once found, an id
			// is never overwritten, even if the stream later reports a different one.
			if (!chunkStarted)
			{
				// get the codec ids from the published stream
				if (videoCodecId == -1 && canRecordVideo())
				{
					int codecId = stream.getPublishVideoCodecId();
					if (codecId != -1)
					{
						videoCodecId = codecId;
						WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(823 / 125, "") + describeStream(stream)
								+ FileChunk.toString(-53 - 4, "") + FLVUtils.videoCodecToString(codecId) + FileChunk.toString(27 * 19, "") + isValidVideoCodec(codecId));
					}
				}
	
				if (audioCodecId == -1 && canRecordAudio())
				{
					int codecId = stream.getPublishAudioCodecId();
					if (codecId != -1)
					{
						audioCodecId = codecId;
						WMSLoggerFactory.getLogger(logClass).info(Base64.substring("", 3 - 62) + describeStream(stream)
								+ Base64.substring("", 48 + 36) + FLVUtils.audioCodecToString(codecId) + Base64.substring("", 27 * 21) + isValidAudioCodec(codecId));
					}
				}
			}
	
			// handle specific packet data - pull codec info, flag codec configs, flag key frames, etc			
			if (packetType == 9)
			{
				// The video is inspected for config, key frame and codec id before the key-frame
				// wait, so a config packet can update codecInfoVideo even while waiting.
				codecConfig = FLVUtils.isVideoCodecConfig(packet);
				packetIsKey = FLVUtils.isVideoKeyFrame(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
	
				// merge in codec info from video packets
				if (codecConfig && videoCodec == 7)
				{
					// The AVC config starts after the 5-byte FLV video header, so shorter packets
					// are skipped. The copy keeps the bytes from offset 5 to the end as the stored
					// codec config.
					H264CodecConfigInfo avcConfig = packetSize > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
					if (avcConfig != null)
					{
						// save the codec config
						byte[] avcData = new byte[packetSize - 5];
						System.arraycopy(packet.getData(), 5, avcData, 0, avcData.length);
	
						codecInfoVideo = new MediaCodecInfoVideo();
						codecInfoVideo.setCodecId(7);
						codecInfoVideo.setVideoLevel(avcConfig.levelIDC);
						codecInfoVideo.setVideoProfile(avcConfig.profileIDC);
						codecInfoVideo.setVideoWidth(avcConfig.width);
						codecInfoVideo.setVideoHeight(avcConfig.height);
						codecInfoVideo.setDisplayWidth(avcConfig.displayWidth);
						codecInfoVideo.setDisplayHeight(avcConfig.displayHeight);
						codecInfoVideo.setFrameRate(avcConfig.frameRate);
						codecInfoVideo.setCodecConfig(avcData);
					}
				}
	
				// Until the first key frame, video is dropped, so a chunk never starts on a frame
				// that cannot be decoded alone.
				if (waitingForVideoKeyFrame)
				{
					if (packetIsKey)
						waitingForVideoKeyFrame = false;
					else
					{
						packetSend = false;
						if (codecConfig)
							videoConfigPacket = packet;
					}
				}
			}
			else if (packetType == 8)
			{
				codecConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
	
				if (codecConfig)
				{
					if (audioCodec == 10)
					{
						// The AAC config follows the 2-byte FLV audio header and needs at least 2
						// bytes, hence the minimum size of 4. A failed decode leaves aacFrame
						// null, which turns off AAC smoothing.
						aacFrame = packetSize >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (aacFrame != null)
						{
							// save the codec config
							byte[] aacData = new byte[packetSize - 2];
							System.arraycopy(packet.getData(), 2, aacData, 0, aacData.length);
	
							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(10);
							codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
							codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							codecInfoAudio.setAudioChannels(aacFrame.getChannels());
							codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
	
							codecInfoAudio.setCodecConfig(aacData);
						}
					}
				}
				else if (audioCodec == 2 && codecInfoAudio == null)
				{
					// MP3 codec info is built only once, from the first parsable frame, because
					// codecInfoAudio is then non-null. The 4 bytes after the FLV audio header byte
					// are the MP3 frame header.
					if (packetSize >= 5)
					{
						byte[] data = new byte[4];
	
						MP3HeaderData header = new MP3HeaderData();
	
						System.arraycopy(packet.getData(), 1, data, 0, 4);
	
						// sync on the mp3 frame header
						int headerType = MP3BufferedDecoder.syncHeader((byte) 0x00, data, header);
						// A header type of 0 means the 4 bytes did not sync as an MP3 header, and
						// codec info is left unset.
						if (headerType != 0)
						{
							MP3BufferedDecoder.decodeHeader(headerType, 0, header);
	
							// get mono or stereo from channel mode value
							int channels = 2;
							// Channel mode 3 is mono and every other mode counts as two channels.
							switch (header.h_mode)
							{
								case 0x00:
									channels = 2;
									break; // stereo
								case 0x01:
									channels = 2;
									break; // joint stereo
								case 0x02:
									channels = 2;
									break; // dual stereo
								case 0x03:
									channels = 1;
									break; // mono
								default:
									break;
							}
	
							// save the codec config
							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(2);
							codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
							codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
							codecInfoAudio.setAudioChannels(channels);
							codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
	
							// For MP3, the raw 4-byte frame header is stored as the codec config.
							codecInfoAudio.setCodecConfig(data);
						}
					}
				}
			}
			else if (packetType != 18)
			{
				// Packet types other than audio, video and data are dropped here.
				packetSend = false;
			}
	
			// if not sending the packets then bail now.
			if (!packetSend)
				return;
	
			// toss out of order packets and repair audio timecodes
			if (packetType == 9)
			{
				// A video packet older than the last accepted one is dropped and counted. Only the
				// first such drop after a reset logs a warning.
				if (lastVideoTimecode >= 0 && packetTimecode < lastVideoTimecode)
				{
					if (videoTossLogged)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(-44 - 45, "") + describeStream(stream)
								+ Base64.substring("", -46 + 65) + packetTimecode + "" + lastVideoTimecode);
						videoTossLogged = false;
					}
					packetSend = false;
					tossedVideoCount++;
					return;
				}
				else if (!codecConfig && packet.getTimecode() > packetDurationMaximum)
				{
					// Non-config packets whose getTimecode exceeds packetDurationMaximum (5000 ms
					// by default) are dropped with a warning but are not counted as tossed and do
					// not advance lastVideoTimecode.
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(29 * 19, "") + describeStream(stream)
							+ FileChunk.toString(11 + 69, "") + packet);
					return;
				}
	
				lastVideoTimecode = packetTimecode;
				if (!codecConfig)
					lastVideoFrameTimecode = packetTimecode;
				// An accepted packet resets the consecutive-toss count, so only an unbroken run of
				// more than 10 drops triggers a reset.
				tossedVideoCount = 0;
			}
			else if (packetType == 8)
			{
				// Audio follows the same ordering and oversized-timecode rules as video, with its
				// own counters.
				if (lastAudioTimecode >= 0 && packetTimecode < lastAudioTimecode)
				{
					if (audioTossLogged)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(3 + 101, "") + describeStream(stream)
								+ Base64.substring("", 21 * 39) + packetTimecode + Base64.substring("", 773 / 151) + lastAudioTimecode);
						audioTossLogged = false;
					}
					packetSend = false;
					tossedAudioCount++;
					return;
				}						
				else if (!codecConfig && packet.getTimecode() > packetDurationMaximum)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.substring("", 24 - 28) + describeStream(stream) 
							+ FileChunk.toString(-14 - 17, "") + packet);
					return;
				}
	
				lastAudioTimecode = packetTimecode;
				if (!codecConfig)
					lastAudioFrameTimecode = packetTimecode;
				tossedAudioCount = 0;
	
				// repair audio packet timecodes
				// mp3 codec
				if (packetSize >= 5 && audioCodec == 2)
				{
					// The header buffers are reused on every later MP3 packet instead of being
					// allocated per packet.
					if (mp3HeaderBytes == null)
					{
						mp3HeaderBytes = new byte[4];
						mp3HeaderData = new MP3HeaderData();
					}
					
					System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
					
					// sync on the mp3 frame header
					int headerType = MP3BufferedDecoder.syncHeader((byte) 0x00, mp3HeaderBytes,mp3HeaderData);
					if (headerType != 0)
					{
						MP3BufferedDecoder.decodeHeader(headerType, 0, mp3HeaderData);
						
						int mp3Samples = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
						int mp3Frequency = MP3BufferedDecoder.frequency(mp3HeaderData);
						
						// The first frame, or a change in frequency, rebases the sample count on
						// the packet timecode; for example 1000 ms at 44100 Hz gives 44100.
						if (this.mp3Frequency == -1 || this.mp3Frequency != mp3Frequency)
						{
							this.mp3Frequency = mp3Frequency;
							mp3SampleTime = Math.round((packetTimecode * this.mp3Frequency) / 1000.0);
						}
						else
						{
							// One frame later, the predicted timecode is the running sample count
							// plus this frame's samples, converted to milliseconds and compared
							// with the actual packet timecode.
							long nextSample = mp3SampleTime + mp3Samples;
							long adjustTimecode = Math.round(nextSample * 1000.0 / this.mp3Frequency);
							int adjustTimecodeDiff = (int)Math.abs(adjustTimecode - packetTimecode);
							if (debugMP3Timecodes)
								System.out.println(Base64.substring("", -51 - 6) + adjustTimecodeDiff + FileChunk.toString(57 * 51, "") + adjustTimecode + "" + packetTimecode
									+ "" + this.mp3Frequency);
							
							// Within 1 ms, the sample-exact 90 kHz timecode replaces
							// packetTimecode*90 and the count advances. Otherwise the count is
							// rebased and the default reference timecode stands.
							if (adjustTimecodeDiff <= 1)
							{
								packetReferenceTimecode = Math.round((double)(nextSample * 90000) / mp3Frequency);
								mp3SampleTime = nextSample;
							}
							else
							{
								// Rebasing stops the running count from being pulled away by a gap
								// or jump in the stream.
								mp3SampleTime = Math.round((packetTimecode * mp3Frequency) / 1000.0);
								if (debugMP3Timecodes)
									System.out.println(Base64.substring("", 64 + 66) + mp3SampleTime);
							}
						}
					}
				}
				else if (!codecConfig && audioCodec == 10 && aacFrame != null)
				{
					// aac codec
					// keep a running total of the samples and derive the timecode from it.
					// If the derived timecode is within one millisecond of the actual timecode
					// use it for the 90kHz reference timecode so the timecodes do not drift.
					// Otherwise rebase the sample count on the actual packet timecode.
					if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
					{
						// For example, at 44100 Hz a packet at 1000 ms sets audioSampleTime to
						// 44100.
						audioSampleRate = aacFrame.getSampleRate();
						// convert the actual timecode to ticks of the sample rate
						audioSampleTime = Math.round((packetTimecode * audioSampleRate) / 1000.0);
					}
					else
					{
						// Continuing the example with 1024 samples per frame, the next packet at
						// 1023 ms gives nextSample 45124. That predicts round(1023.2) = 1023 ms, a
						// difference of 0.
						long nextSample = audioSampleTime + aacFrame.getSampleCount();
						// get what this timecode would be in ms
						long adjustTimecode = Math.round(nextSample * 1000.0 / audioSampleRate);
						// see if the diff is greater than one time slot.
						int adjustTimecodeDiff = (int)Math.abs(adjustTimecode - packetTimecode);
						if (debugAACTimecodes)
							System.out.println(FileChunk.toString(-39 - 2, "") + adjustTimecodeDiff + FileChunk.toString(-47 + 116, "") + adjustTimecode + "" + packetTimecode
								+ "" + audioSampleRate);
						
						if (adjustTimecodeDiff <= 1)
						{
							// our adjusted timecode is in sync to one sample time division so use this new timecode.
							// convert the sample count to the 90kHz timebase
							packetReferenceTimecode = Math.round((double)(nextSample * 90000) / audioSampleRate);
							audioSampleTime = nextSample;
						}
						else
						{
							// out of sync so rebase the sample count on the packet timecode
							audioSampleTime = Math.round((packetTimecode * audioSampleRate) / 1000.0);
							if (debugAACTimecodes)
								System.out.println(Base64.substring("", 111 + 102) + audioSampleTime);
						}
					}
				}
			}
	
			// Video config packets get no holder of their own. Their codec info travels on later
			// video holders through setCodecInfo.
			if (packetType == 8 || packetType == 9 || packetType == 18)
			{
				// when we get the first audio or video packet send the metadata
				if (packetType != 18)
					sendInitialMetadata(stream, packetTimecode);
	
				if (packetType == 9 && !codecConfig)
				{
					// Each non-config video packet becomes its own holder, carrying the key flag
					// and the latest video codec info.
					DvrPacketHolder holder = new DvrPacketHolder(packet, 9, videoCodec, codecConfig, packetTimecode, packetReferenceTimecode);
					holder.setUtcTimecode(packet.getUtcTime());
					holder.setKey(packetIsKey);
					holder.setCodecInfo(codecInfoVideo);
					handleHolder(holder);
				}
				else if (packetType == 8)
				{
					// audio
					if (pendingAudioHolder == null)
					{
						// The group holder has no packet of its own. It takes its timecodes, codec
						// info and UTC time from the first audio packet of the group.
						pendingAudioHolder = new DvrPacketHolder(null, 8, audioCodec, false, packetTimecode, packetReferenceTimecode);
						pendingAudioHolder.setCodecInfo(codecInfoAudio);
						pendingAudioHolder.setUtcTimecode(packet.getUtcTime());
					}
	
					// Audio config packets are wrapped too but are left out of the group. Only
					// non-config holders are added.
					DvrPacketHolder holder = new DvrPacketHolder(packet, 8, audioCodec, codecConfig, packetTimecode, packetReferenceTimecode);
					holder.setCodecInfo(codecInfoAudio);
					holder.setUtcTimecode(packet.getUtcTime());
	
					if (!codecConfig)
					{
						// codec config packets are not grouped
						pendingAudioHolder.addHolder(holder);
					}
	
					// flush the group once it holds enough audio packets
					if (pendingAudioHolder.getPacketCount() >= audioGroupCount)
					{
						// With the default audioGroupCount of 3, every third accepted audio frame
						// sends one group holder to handleHolder.
						handleHolder(pendingAudioHolder);
						pendingAudioHolder = null;
					}
	
				}
				else if (packetType == 18)
				{
					// toss out of order data packets
					if (lastDataTimecode >= 0 && packetTimecode < lastDataTimecode)
					{
						// Data packets keep their own ordering check and are dropped silently,
						// without counting toward a reset.
						return;
					}
					lastDataTimecode = packetTimecode;
	
					// Data packets may also trigger the one-time metadata send, but they are not
					// considered as a metadata source for it themselves.
					sendInitialMetadata(stream, packetTimecode);
	
					if (packetSend && !codecConfig)
					{
						DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, codecConfig, packetTimecode, packetReferenceTimecode);
						holder.setKey(packetIsKey);
						holder.setUtcTimecode(packet.getUtcTime());
						handleHolder(holder);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 34 - 36) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			// Checked after every packet, including dropped ones. More than 10 drops in a row of
			// either type clears the counters and resets the stream, which empties the queue and
			// forces a chunk break.
			if (tossedAudioCount > 10 || tossedVideoCount > 10)
			{
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(-9 - 15, "") + describeStream(stream)
						+ Base64.substring("", 29 * 21) + tossedAudioCount + "" + tossedVideoCount + Base64.substring("", 7 - 37));
				tossedAudioCount = 0;
				tossedVideoCount = 0;
				resetStream(stream);
			}
		}
	}

	/**
	 * Drops packets whose type was disabled by initCapabilities. Other types pass through here and
	 * are handled later.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int packetType)
	{
		if(packetType ==  8 && !canRecordAudio())
			return true;
		if(packetType ==  9 && !canRecordVideo())
			return true;
		if(packetType ==  18 && !canRecordData())
			return true;

		return false;
	}
	
	/**
	 * Runs once per reset. It uses the captured metadata packet first, otherwise the stream's
	 * metadata provider. metadataSent is set even when nothing is found, so the search is never
	 * repeated before the next reset.
	 */
	private final void sendInitialMetadata(IMediaStream stream, long packetTimecode)
	{
		if (!metadataSent)
		{
			AMFPacket metadataPacketFound = null;
			if (metadataPacket != null)
				metadataPacketFound = metadataPacket;
			else
				metadataPacketFound = findMetadataPacket(stream, packetTimecode);
			if (metadataPacketFound != null)
				sendMetadata(packetTimecode, metadataPacketFound);
			metadataSent = true;
		}
	}

	/**
	 * Asks the provider which packets it would send at stream start for this timecode and returns
	 * the first one, or null when there is no stream, no provider or an empty result.
	 */
	private final AMFPacket findMetadataPacket(IMediaStream stream, long packetTimecode)
	{
		if (stream == null)
			return null;

		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;

		List<AMFPacket> result = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(result, packetTimecode);
		if (result.size() <= 0)
			return null;

		return result.get(0);
	}

	/**
	 * Runs one holder through the chunk logic with the current queue size. It queues the holder if
	 * told to, and on a flush replays the whole queue from the head. Exceptions are logged and
	 * swallowed.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			// add the packet
			HandlerHolderResult result = handleHolderInternal(holder, holderQueue.size());

			// The holder is appended before the flush, so a holder that caused the flush is
			// replayed along with the earlier ones.
			if (result.addToQueue)
				holderQueue.add(holder);

			if (result.flushQueue)
			{
				// replay the queued holders; a holder that is queued again twice in a row is tossed
				DvrPacketHolder lastHolder = null;
				// Replay passes a queue size of 0, so no size-based overflow condition can fire
				// during replay, and the flushQueue flag of each replayed result is ignored.
				while (!holderQueue.isEmpty())
				{
					// pop and add to the chunk
					DvrPacketHolder popHolder = holderQueue.remove(0);
					HandlerHolderResult flushResult = handleHolderInternal(popHolder, 0);

					if (flushResult.addToQueue)
					{
						// A holder that asks to be queued is put back at the head once. If the
						// very next replay of it asks again, it is dropped, which ensures the loop
						// ends.
						if (popHolder != lastHolder)
							holderQueue.add(0, popHolder);
						else
						{
							WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(72 + 52, "") + popHolder);

							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(logClass); 
								logger.warn(FileChunk.toString(39 * 49, ""));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", popHolder);
								logger.warn(Base64.substring("", 649 / 144));
								for (DvrPacketHolder tossHolder : holderQueue)
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", tossHolder);
							}
						}
					}

					lastHolder = popHolder;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 44 - 9) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only H.264 (FLV id 7) counts as recordable video.
	 */
	public boolean isValidVideoCodec(int codec)
	{
		if (codec == 7) return true;
		return false;
	}

	/**
	 * Only AAC (10) and MP3 (2) count as recordable audio.
	 */
	public boolean isValidAudioCodec(int codec)
	{
		if (codec == 10) return true;
		if (codec == 2) return true;
		return false;
	}

	/**
	 * Decides for one holder whether to queue it, write it to the open chunk, or end the chunk,
	 * and whether the queue should then be replayed. holderQueueSize is the live queue size on
	 * first handling and 0 during replay.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int holderQueueSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		long packetTimecode = holder.getPacketTimecode();
		long packetUtcTimecode = holder.getUtcTimecode();
		// The reference timecode here is in milliseconds, based on the packet timecode. With
		// chunkBreakOnPTS, the video timecode offset read from the packet is added.
		long packetReferenceTimecode = holder.getPacketTimecode();
		int packetType = holder.getType();
		int packetCodec = holder.getCodec();

		long packetReferenceTimecodeOffset = 0;
		if (packetType == 9 && holder.getPacket() != null)
			packetReferenceTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		
		if(chunkBreakOnPTS)
			packetReferenceTimecode += packetReferenceTimecodeOffset;
		
		// The holder's end time, used to judge whether audio has reached the next chunk's start.
		long packetEndTimecode = packetTimecode + holder.getDuration();

		// if the chunk has not started yet off we need to make sure we have seen codec meta data for both audio and video
		if (!chunkStarted)
		{
			// Before the chunk starts, every holder is queued and the method returns early. Only
			// the start decision sets flushQueue so the queue can replay.
			boolean chunkStartable = false;
			if (packetType == 18)
			{
				// queue data packets until the chunk starts
				result.addToQueue = true;
				chunkStartable = true;
			}
			else if (firstTimecode == -1)
				firstTimecode = packetTimecode;

			if (!chunkStartable)
			{
				// A chunk starts once the codec id of each recordable type is known. For example,
				// audio+video needs both ids, while audio-only needs just the audio id.
				if ((canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1)
						|| (canRecordAudio() && !canRecordVideo() && audioCodecId != -1)
						|| (!canRecordAudio() && canRecordVideo() && videoCodecId != -1))
				{
					chunkStarted = true;
					result.addToQueue = true;
					result.flushQueue = true;
					chunkStartable = true;
				}
				else if (holderQueueSize <= maxSaveHolderSize && packetTimecode - firstTimecode <= waitForCodecTime)
				{
					// Holders are kept while the queue holds at most maxSaveHolderSize entries and
					// less than waitForCodecTime has passed since firstTimecode. For example, with
					// the 8000 ms default, a holder at firstTimecode+8001 forces the start.
					result.addToQueue = true;
					chunkStartable = true;
				}
				else
				{
					// we have waited too long for a codec packet so force start
					chunkStarted = true;
					result.addToQueue = true;
					result.flushQueue = true;
					chunkStartable = true;
				}
			}

			if (chunkStartable)
			{
				// chunkWriter is read here only when a video codec id is known, because otherwise
				// the condition short-circuits on videoCodecId == -1.
				if (chunkStarted)
				{
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkType = 2;
						return result;
					}
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkType = 3;
						return result;
					}
				}
				return result;
			}
		}

		// toss invalid codecs
		if (packetType == 8)
		{
			// Holders with codecs outside the supported sets are dropped without being queued or
			// written.
			if (!isValidAudioCodec(packetCodec))
				return result;
		}
		else if (packetType == 9)
		{
			if (!isValidVideoCodec(packetCodec))
				return result;
		
			// A chunk type of 2 means the chunk was set up as MP3 audio only, so video is
			// rejected.
			if (chunkType == 2) // if it is an audio chunk & we receive video packet - toss it
			{
				logger.warn(FileChunk.toString(23 * 17, ""));
				return result;
			}		
		}

		// if the end chunk is pending we need to write out the end chunk info.
		if (chunkEndPending)
		{
			if (debugLogging)
				logger.info(String.format(FileChunk.toString(37 * 29, ""), packetTimecode, lastChunkAudioTimecode));

			// A pending end is closed before this holder, which is usually the queued break key
			// frame that starts the next chunk. All per-chunk state is then cleared.
			endChunk(packetTimecode, chunkAudioEndTimecode);

			lastChunkAudioTimecode = -1;
			chunkAudioEndTimecode = -1;
			nextChunkTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartUtcTimecode = -1;
			chunkBreakPending = false;

			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;

			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;

			// The key count restarts, so the next chunk's first key frame counts as 1 and cannot
			// break the chunk on its own.
			chunkKeyCount = 0;

			chunkEndPending = false;
		}

		// if the start chunk offset hasn't been set yet then set it
		if (chunkStartTimecode == -1)
			chunkStartTimecode = packetTimecode;
		if (chunkStartUtcTimecode == -1)
			chunkStartUtcTimecode = packetUtcTimecode;

		// The first holder written after an end sets the new chunk's start times.
		boolean chunkEnd = false;
		// The audio+video path. A qualifying key frame marks a pending break, and the chunk ends
		// only once audio has caught up to that key frame.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean chunkBreakFlush = false;
			if (packetType == 9)
			{
				// once we know the end of the chunk we can break
				if (chunkBreakPending)
				{
					// While a break is pending, all video is queued for the next chunk, and a
					// second key frame ends the current chunk immediately.
					result.addToQueue = true;
					// The break is only checked on key frames, so every chunk starts on a key
					// frame.
					chunkBreakFlush = holder.isKey();
				}
				else if (holder.isKey())
				{
					boolean chunkBreak = false;
					MediaCodecInfoVideo lastChunkVideoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (lastChunkVideoCodecInfo != null)
					{
						// when the video config changes start a new clip
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(lastChunkVideoCodecInfo))
							chunkBreak = true;

						// The first codec info seen in a chunk is latched, and a later key frame
						// with different info breaks the chunk.
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = lastChunkVideoCodecInfo;
					}

					// a stream reset forces a new chunk
					if (resetPending)
					{
						chunkBreak = true;
						resetPending = false;
					}

					// limit the number of key frames in a chunk
					chunkKeyCount++;
					// The first key frame of a chunk never breaks it. For example, with
					// chunkStartTimecode 10000 and a key frame at reference 11600, 1600 > 1500
					// gives a break.
					if (chunkKeyCount > 1)
					{
						if (chunkBreak						// codec change
								|| chunkKeyCount > maxChunkKeyCount // count reached
								|| packetTimecode < chunkStartTimecode 
								|| packetReferenceTimecode - chunkStartTimecode > chunkDurationMinimum)
						{
							// send to queue, but keep breaking until we have our audio set
							nextChunkTimecode = packetTimecode;
							// The break key frame is queued, not written, so it can open the next
							// chunk after the remaining audio is written.
							chunkBreakPending = true;
							result.addToQueue = true;
						}
					}
				}
			}
			else if (packetType == 8)
			{
				// Audio is not queued here, so it is still written to the current chunk while
				// tracking how far the audio reaches.
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				chunkAudioEndTimecode = packetEndTimecode;
				lastChunkAudioTimecode = packetTimecode;
			}

			// if we have video and have found a key frame to end on, make sure we have all the audio packets
			if (chunkBreakPending)
			{
				// The chunk ends once written audio runs past the break key frame, the queue
				// overflows, or another key frame arrives.
				if (chunkAudioEndTimecode > nextChunkTimecode || holderQueueSize > maxSaveHolderSize
					|| chunkBreakFlush)
				{
					chunkEnd = true;
					// The audio holder that crosses the break point is queued, so it goes into the
					// next chunk rather than this one.
					if (packetType == 8)
					{
						// this last audio frame - flush queue
						result.addToQueue = true;
					}
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// The video-only path. Non-key frames are always written, and a qualifying key frame
			// ends the chunk at once.
			if (holder.isKey())
			{
				boolean chunkBreak = false;
				MediaCodecInfoVideo lastChunkVideoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (lastChunkVideoCodecInfo != null)
				{
					// when the video config changes start a new clip
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(lastChunkVideoCodecInfo))
						chunkBreak = true;

					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = lastChunkVideoCodecInfo;
				}

				// a stream reset forces a new chunk
				if (resetPending)
				{
					chunkBreak = true;
					resetPending = false;
				}
				
				// limit the number of key frames in a chunk
				chunkKeyCount++;
				
				// Unlike the audio+video path, the first key frame is not exempt here, but a key
				// count of 1 only breaks when another condition also holds.
				if ( chunkBreak 
						|| holderQueueSize > maxSaveHolderSize 
						|| chunkKeyCount > maxChunkKeyCount 
						|| packetTimecode < chunkStartTimecode 
						|| isChunkDurationExceeded(packetReferenceTimecode))
				{
					nextChunkTimecode = packetTimecode;
					chunkBreakPending = true;
					chunkEnd = true;
					result.addToQueue = true;
				}
			}
		}
		else
		{
			// The path for chunks with only audio or only data, which breaks on timecode alone.
			// For example, with the default 2000 ms target and a start at 5000, a holder at 7001
			// ends the chunk.
			boolean chunkBreak = false;

			// a stream reset forces a new chunk
			if (resetPending)
			{
				chunkBreak = true;
				resetPending = false;
			}

			// The holder that triggers the end is queued, so it becomes the first holder of the
			// next chunk.
			if (chunkBreak || holderQueueSize > maxSaveHolderSize 
					|| packetTimecode < chunkStartTimecode
					|| isChunkTargetExceeded(packetTimecode))
			{
				chunkEnd = true;
				result.addToQueue = true;
			}
		}

		// Only holders not queued are written. The chunk is opened lazily on the first such
		// holder, using the start timecodes latched above.
		if (!result.addToQueue)
		{
			if (!chunkOpened)
			{
				if (debugLogging)
					logger.info(FileChunk.toString(-43 - 12, "") + streamName + Base64.substring("", 922 / 165)
							+ chunkStartTimecode + FileChunk.toString(11 * 11, "") + chunkStartUtcTimecode);
				startChunk(chunkStartTimecode, chunkStartUtcTimecode);
				chunkOpened = true;
			}

			if (holder.getType() == 8)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
			}

			// Codec info reaches the writer before the first written holder that follows it
			// becoming known, once per chunk.
			if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}

			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}

			// The writer's own capabilities can still filter a holder out, although it has already
			// counted toward the chunk logic.
			boolean writePacket = true;
			switch(holder.getType())
			{
				case 8:
					writePacket = chunkWriter.canRecordAudio();
					break;
				case 9:
					writePacket = chunkWriter.canRecordVideo();
					break;
				case 18:
					writePacket = chunkWriter.canRecordData();
					break;
			}
			if(writePacket)
				addHolderToChunk(holder);
		}

		// Ending only marks the chunk as pending. endChunk runs when the next holder is processed
		// during the flush this triggers.
		if (chunkEnd)
		{
			if (chunkOpened)
			{
				chunkEndPending = true;
				chunkOpened = false;
			}
			result.flushQueue = true;
		}

		return result;
	}

	/**
	 * Compares elapsed reference time against chunkDurationMinimum; the chunk is exceeded only
	 * when the difference is strictly greater.
	 */
	private final boolean isChunkDurationExceeded(long referenceTimecode)
	{
		return referenceTimecode - chunkStartTimecode > chunkDurationMinimum;
	}

	/**
	 * Compares elapsed plain timecode against chunkTargetDuration; the chunk is exceeded only when
	 * the difference is strictly greater.
	 */
	private final boolean isChunkTargetExceeded(long packetTimecode)
	{
		return packetTimecode - chunkStartTimecode > chunkTargetDuration;
	}

	/**
	 * Sets metadataSent as well, so a direct send also stops sendInitialMetadata from sending
	 * again.
	 */
	private final void sendMetadata(long packetTimecode, AMFPacket packet)
	{
		if (packet != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(packetTimecode, packet);
		}
	}

	/**
	 * Passes the latched chunk type and codec ids together with the start timecodes to the writer.
	 */
	private final void startChunk(long packetTimecode, long packetUtcTimecode)
	{
		chunkWriter.startChunk(chunkType, videoCodecId, audioCodecId, packetTimecode, packetUtcTimecode);
	}

	private final void endChunk(long packetTimecode, long packetUtcTimecode)
	{
		chunkWriter.endChunk(packetTimecode, packetUtcTimecode);
	}

	private final void addHolderToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	/**
	 * The decision returned by handleHolderInternal: whether the caller should append the holder
	 * to holderQueue, and whether it should replay the queue.
	 */
	class HandlerHolderResult
	{
		boolean addToQueue = false;
		boolean flushQueue = false;

		@Override
		public String toString()
		{
			return Base64.substring("", 53 * 61) + addToQueue 
					+ Base64.substring("", 843/233) + flushQueue;
		}
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Values below 2 make every accepted audio frame its own holder, because the group is flushed
	 * as soon as it reaches this count.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}
	
	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}
	
	/**
	 * This threshold sets when a key frame may break the chunk in the video paths, despite being
	 * named a minimum.
	 */
	public void setChunkDurationMinimum(int chunkDuration)
	{
		this.chunkDurationMinimum = chunkDuration;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}
	
	/**
	 * Must be set before any packet is handled, because metadata sends, chunk start and end, and
	 * writes all call this writer.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * Also sets the raw-log cap; 0 removes the cap.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int dbgRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = dbgRawPacketLimit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Caps how many holders may wait before a forced start or chunk end.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}
	
	
	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * The key-frame count above which a chunk is broken.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return audioCapable;
	}
	
	public boolean canRecordVideo()
	{
		return videoCapable;
	}
	
	public boolean canRecordData()
	{
		return dataCapable;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * The window passed to packetSorter in milliseconds. Zero or less turns sorting off.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Chooses whether the video timecode offset is added to the timecode used for the
	 * chunk-duration check on key frames.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

}
