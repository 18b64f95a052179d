/*
 * Turns an MPEG transport stream, either bare or carried in RTP, into timed audio and video
 * packets on output tracks. handleRTPPacket strips any RTP framing, and handleRTPPacketInner then
 * walks each 188-byte packet and routes it by PID. PID 0 feeds parsePAT, which collects PMT PIDs;
 * those PIDs feed parsePMT, which picks the audio and video PIDs and creates the output tracks.
 * Packets on the chosen PIDs are split into PES header and payload. Audio goes through
 * beginAudioFrame, appendAudioPayload and flushAudioFrame; video goes through beginVideoFrame,
 * appendVideoPayload and flushVideoFrame. All parsing state lives in instance fields, so one
 * instance must see one stream's packets in arrival order.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Also acts as the RTCP timecode provider: startup registers a handler that calls back into
 * getAdjTimecode.
 */
@SuppressWarnings("unused")
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";
	/**
	 * Every walk over transport data steps by this packet size, and a trailing piece shorter than
	 * it is never parsed.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * This is the fixed RTP header size without CSRCs or extensions. handleRTPPacket looks for the
	 * sync byte just past it to detect RTP framing.
	 */
	public static final int TS_RTPHEADER = 12;
	/**
	 * Each transport packet must start with this byte; a packet that does not is skipped whole.
	 */
	public static final int TS_SYNCBYTE = 0x47;
	public static final int TS_CONTINUITYOFFSET = 3;
	/**
	 * Command types read from a splice info section; only the splice insert type is decoded
	 * further.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 4;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 5;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 6;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 7;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xff;
	/**
	 * Stream type values as they appear in PMT entries.
	 */
	public static final int STREAMTYPE_VIDEO_H264 = 0x1b;
	public static final int STREAMTYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;
	/**
	 * Each row pairs a PMT stream type (column 0) with a codec id (column 1), searched by
	 * streamTypeToVideoCodec.
	 */
	public static final int STREAMTYPES_VIDEO[][] = {};
	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0f;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
	/**
	 * Same row layout as the video table, searched by streamTypeToAudioCodec.
	 */
	public static final int STREAMTYPES_AUDIO[][] = {};

	private RTPSequence sequence = new RTPSequence();
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Stays -1 until set; while it is -1, getAdjTimecode returns -1.
	 */
	private long timeSyncTimestamp = -1;
	private long baseTimestamp = -1;
	private boolean waitForFirstEnd = true;
	private int sectionCount = 0;

	/**
	 * PID taken from the PAT entry whose program number is 0. Packets on it are only noted when
	 * dumping.
	 */
	private int networkPid = -1;
	/**
	 * Filled from every nonzero PAT entry and never emptied here, so the PMTs of all programs keep
	 * being parsed.
	 */
	private Set<Integer> pmtPids = new HashSet<Integer>();
	/**
	 * Elementary PIDs chosen by parsePMT. They stay -1 until a matching stream is seen, and until
	 * then no media packet is processed.
	 */
	private int videoPid = -1;
	private int audioPid = -1;
	/**
	 * Configured PID, program and language restrictions copied from the stream in startup; -1 or
	 * null means no restriction.
	 */
	private int streamVideoPid = -1;
	private int streamAudioPid = -1;
	private String audioLanguage = null;
	/**
	 * Program number filter compared in parsePMT with the program number of each PMT section.
	 */
	private int programId = -1;
	/**
	 * When true, header fields of every packet, table and PES are printed to standard output.
	 */
	private boolean dumpPackets = false;
	private boolean pcrSeen = false;

	/**
	 * Output tracks created on the first PMT match. appendAudioPayload drops data while
	 * audioOutTrack is null.
	 */
	private RTPTrack audioOutTrack = null;
	private RTPTrack videoOutTrack = null;

	/**
	 * PTS of the PES that began the current video frame and PTS of the latest video PES. Equal
	 * values mark a repeated PES that continues the frame.
	 */
	private long lastSyncTimecode = -1;
	private long currentSyncTimecode = -1;

	/**
	 * Codec id of the selected audio stream. 10 runs the ADTS parsing paths and 2 runs the MP3
	 * paths.
	 */
	private int audioCodec = -1;
	/**
	 * Bytes promised by the current audio PES (its pesLen) and bytes received so far. A frame is
	 * written only when the two match exactly.
	 */
	private int expectedFrameSize = -1;
	private int accumulatedSize = 0;
	/**
	 * Cleared at the first flush, except for codec 10, where it stays set until the output track
	 * has a codec config. While it is set, frames in parse mode are not written.
	 */
	private boolean firstFrame = true;

	/**
	 * Start time of the current audio PES in track timescale ticks: the DTS when present, else the
	 * PTS. 33 is the bit width of PES timestamps.
	 */
	private RolloverLong pesTimestamp = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();

	/**
	 * Bytes still to drop from the front of a single-frame audio PES: 7 for an ADTS header, 9 when
	 * a CRC follows it.
	 */
	private int headerSkip = 0;

	/**
	 * Rate and channel indexes used for the last AAC codec config. A frame with different values
	 * makes a new config.
	 */
	private int lastRateIndex = -1;
	private int lastChannelIndex = -1;

	/**
	 * Set when a new AAC config has been stored on the output track. The next flush writes the
	 * config before any frame.
	 */
	private boolean codecConfigPending = false;
	/**
	 * 0 means not yet decided for this PES. 1 means the PES holds several frames and is buffered
	 * whole; -1 means it holds one frame and is sent as fragments.
	 */
	private int frameSizeState = 0;
	/**
	 * When false, all audio passes through frameBuffer and frames are cut out in flushAudioFrame,
	 * with leftover bytes carried between PES packets.
	 */
	private boolean parseAacFrames = true;

	/**
	 * True starts video frames straight from PES headers. False holds the first payloads of each
	 * new PES in pendingBuffer until a start code is found.
	 */
	private boolean videoBuffering = true;
	/**
	 * Counts consecutive PES starts with an unchanged PTS. Up to maxRepeats + 1 of them merge into
	 * one frame before a new frame is forced.
	 */
	private int repeatCount = 0;
	private int maxRepeats = 30;
	/**
	 * False until the first video frame begins, so nothing is flushed or merged before then.
	 */
	private boolean firstSyncSent = false;

	/**
	 * In non-buffering mode, the payloads of the first two packets of a new PES collect here. At
	 * most 2 × 184 bytes of the 1024 are used.
	 */
	private byte[] pendingBuffer = null;
	private int pendingLength = 0;
	private int pendingChunks = 0;
	/**
	 * PTS and DTS of the PES waiting in pendingBuffer. They are passed to beginVideoFrame once its
	 * start code is found.
	 */
	private long pendingTimecode = 0;
	private long pendingTimeoffset = 0;
	private int pendingRtpTimestamp = 0;
	/**
	 * Whole-PES audio buffer: carry bytes first, then the PES payload at carryLen +
	 * accumulatedSize.
	 */
	private byte[] frameBuffer = null;
	/**
	 * Bytes after the last complete frame of the previous PES, copied to the front of the next
	 * frameBuffer.
	 */
	private byte[] carryBuffer = null;
	/**
	 * Largest audio frame seen. It caps the carry at three times this size.
	 */
	private int maxFrameSize = -1;
	private boolean loggedStart = false;

	/**
	 * The counters hold the next expected continuity counter, or -1 before the first packet. The
	 * flags record whether every packet so far matched. Both are reset at each flush.
	 */
	private int audioContinuityCounter = -1;
	private boolean audioContinuityOk = true;
	private int videoContinuityCounter = -1;
	private boolean videoContinuityOk = true;

	/**
	 * When true, a video frame with a continuity gap is dropped at flush time instead of written.
	 */
	private boolean logWhenGap = false;

	/**
	 * When true, video frames dropped by flushVideoFrame are logged as warnings.
	 */
	private boolean logDebug = false;

	/**
	 * Codec id of the selected video stream. 7 runs the NAL length rewrite and the SPS/PPS config
	 * path; 10 and 11 use the MPEG4Utils and MPEG2Utils formatters.
	 */
	private int videoCodecType = -1;
	/**
	 * Sum of the pesLen values of the PES packets merged into the current frame (-1 when none),
	 * against payload bytes actually appended. A mismatch drops the frame.
	 */
	private int pendingPayloadSize = -1;
	private int payloadSize = 0;

	/**
	 * Stays true while no video codec config has been written. Frames are written only after it
	 * turns false.
	 */
	private boolean codecConfigSent = true;

	/**
	 * Video frame time: the DTS when the PES had one, else the PTS. It keeps its value when a PES
	 * carries no timestamp.
	 */
	private RolloverLong rolloverTimecode = new RolloverLong(33);
	/**
	 * Filled in beginVideoFrame: dtsTimecode receives the PES PTS and ptsTimecode the PES DTS.
	 * hasDts and hasPts mark which of the two were present.
	 */
	private RolloverLong dtsTimecode = new RolloverLong(33);
	private boolean hasDts = false;
	private RolloverLong ptsTimecode = new RolloverLong(33);
	private boolean hasPts = false;

	/**
	 * Collects the current video frame as fragments; it is cleared at every frame begin and flush.
	 */
	private RTPPacket videoPacket = new RTPPacket();
	private int videoFragmentCount = 0;
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment lastFragment = null;

	private int pendingOffset = 0;

	private boolean inFragment = false;

	/**
	 * Elementary PIDs already logged, so each stream is announced once.
	 */
	private Set<Integer> reportedPids = new HashSet<Integer>();
	/**
	 * Values passed to parsePMT as pmtPid that have been logged, so each program is announced
	 * once.
	 */
	private Set<Integer> loggedPmtPids = new HashSet<Integer>();

	private List<RTPDePacketizerMPEGTS.TempChunk> tempChunks = new ArrayList<RTPDePacketizerMPEGTS.TempChunk>();
	private int tempChunkCount = 0;

	private ITranscode transcoder = null;

	private int lastAudioPid = -1;
	private int currentPayloadIndex = -1;
	private byte[] currentPacket = null;
	private int currentPacketOffset = 0;

	private long lastVideoTimecode = -1;
	private long lastAudioTimecode = -1;

	/**
	 * With codec 7, holds each video packet back one frame so its timecode can be lowered when the
	 * next frame is earlier.
	 */
	private boolean bufferBFrames = false;
	/**
	 * The held packet and the largest timecode written from the hold so far.
	 */
	private RTPPacket bufferedPacket = null;
	private long lastBufferedTimecode = -1;

	/**
	 * Enables treating PMT stream type 0x86 as splice info, which sets spliceInfoPid.
	 */
	private boolean spliceSupport = false;
	private RolloverLong dataTimecode = new RolloverLong(33);
	private byte[] scratchBuffer = null;
	private int spareInt = -1;
	private int spareCount = 0;
	/**
	 * PID whose packets are decoded as splice info sections. Only the first such stream found is
	 * kept.
	 */
	private int spliceInfoPid = -1;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	/**
	 * Header state reused across MP3 frame scans, created on first use together with its 4-byte
	 * header buffer.
	 */
	private MP3HeaderData mp3Header = null;
	private byte mp3HeaderBytes[] = null;
	/**
	 * Partial PMT sections keyed by PMT PID while a section spans several packets.
	 */
	private Map<Integer, RTPDePacketizerMPEGTS.PMTHolder> pmtHolders = new HashMap<Integer, RTPDePacketizerMPEGTS.PMTHolder>();
	/**
	 * Partial PAT section while it spans several PID 0 packets. It is null when nothing is
	 * pending.
	 */
	private RTPDePacketizerMPEGTS.PATHolder patHolder = null;

	/**
	 * Added to every PES PTS and DTS parsed. Being static, it shifts the timestamps of all
	 * instances at once.
	 */
	public static long debugTSOffset = 0;

	/**
	 * Sets the shared timestamp offset and prints the new value to standard output.
	 */
	public static void setDebugTSOffset(long offset)
	{
		System.out.println(Base64.substring("", 28 - 6) + offset);
		debugTSOffset = offset;
	}

	/**
	 * Sets the fixed type and default codec of the audio and video packets, then reads options
	 * from the properties. Options that differ from their defaults are logged.
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerContext)
	{
		super.init(rtpContext, depacketizerContext);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(118 + 103, ""));

		// Type 8 marks audio and 9 video. The codecs 10 and 7 are defaults that parsePMT replaces
		// once the PMT names the stream types.
		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);

		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);

		// Several options are read under two keys. The second read takes the first result as its
		// default, so the second key wins when both are set.
		parseAacFrames = properties.getPropertyBoolean(Base64.substring("", 36 - 23), parseAacFrames);
		parseAacFrames = properties.getPropertyBoolean(Base64.substring("", -41 - 27), parseAacFrames);
		videoBuffering = properties.getPropertyBoolean(FileChunk.toString(978 / 165, ""), videoBuffering);
		videoBuffering = properties.getPropertyBoolean(Base64.substring("", 56 + 93), videoBuffering);
		bufferBFrames = properties.getPropertyBoolean(FileChunk.toString(113 - 88, ""), bufferBFrames);
		bufferBFrames = properties.getPropertyBoolean(FileChunk.toString(-25 - -62, ""), bufferBFrames);
		spliceSupport = properties.getPropertyBoolean(Base64.substring("", 57 - -55), spliceSupport);

		logWhenGap = properties.getPropertyBoolean(Base64.substring("", 715 / 113), logWhenGap);
		logDebug = properties.getPropertyBoolean(FileChunk.toString(15 - 31, ""), logDebug);
		// Bounds how many repeated-PTS PES starts merge into one video frame.
		maxRepeats = properties.getPropertyInt(FileChunk.toString(-2 - -20, ""), maxRepeats);

		if (!parseAacFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.substring("", 46 - -7) + parseAacFrames);

		if (!videoBuffering)
			WMSLoggerFactory.getLogger(null).info(Base64.substring("", 57 - 13) + videoBuffering);

		if (bufferBFrames)
			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(-38 + 49, "") + bufferBFrames);

		if (logWhenGap)
			WMSLoggerFactory.getLogger(null).info(Base64.substring("", 1287 / 221));

		if (logDebug)
			WMSLoggerFactory.getLogger(null).info(Base64.substring("", 13 * 63));
	}

	/**
	 * Returns column 1 of the first STREAMTYPES_AUDIO row whose column 0 equals the stream type,
	 * or -1 when none matches, which parsePMT reads as not audio.
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}

		return -1;
	}

	/**
	 * Same lookup over STREAMTYPES_VIDEO; -1 means the stream type is not video.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}

		return -1;
	}

	/**
	 * Accepts a track when its sample type, lowercased, starts with either of two prefixes. A null
	 * sample type is refused.
	 */
	@Override
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		if (sampleType != null && (sampleType.toLowerCase().startsWith(FileChunk.toString(45 * 51, "")) || sampleType.toLowerCase().startsWith(Base64.substring("", 928 / 146))))
			return true;

		return false;
	}

	/**
	 * Once a time-sync timestamp is set and the RTCP handler reports sync ready for this track,
	 * returns that timestamp converted to the track timescale; otherwise -1.
	 */
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if (timeSyncTimestamp != -1 && rtcpHandler.isTimeSyncReady(track, timeSyncTimestamp))
			return rtcpHandler.convertTimeSyncTimecode(timeSyncTimestamp, track.getTimescale());

		return -1;
	}

	/**
	 * RTCP data is not used here; media time comes from the PES timestamps.
	 */
	@Override
	public void handleRTCPPacket(SocketAddress inetSocketAddress, RTPTrack track, byte[] dataBuffer, int offset, int length)
	{}

	@Override
	public void shutdown(RTPTrack track)
	{}

	/**
	 * Copies the wait-for-first-end flag and the stream's configured audio PID, video PID, program
	 * and audio language, which parsePMT uses to pick streams. It also registers an RTCP event
	 * handler that reads timecodes back through this object. It must run before the first PMT is
	 * parsed for these filters to apply.
	 */
	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);

		RTPStream sourceStream = track.getRTPStream();
		streamAudioPid = sourceStream.getMPEGTSAudioPID();
		streamVideoPid = sourceStream.getMPEGTSVideoPID();
		programId = sourceStream.getMPEGTSProgramID();
		audioLanguage = sourceStream.getMPEGTSAudioLanguage();
	}

	/**
	 * Reads the program loop of a PAT. Each 4-byte entry is a 16-bit program number and a 13-bit
	 * PID. Program 0 sets the network PID; any other adds a PMT PID. length / 4 ignores a partial
	 * trailing entry, so 10 bytes give two entries. Errors are logged rather than thrown, and
	 * entries read before the error keep their effect.
	 */
	public void parsePAT(RTPTrack track, byte[] data, int offset, int length)
	{
		try
		{
			int pos = 0;
			int count = length / 4;

			for (int i = 0; i < count; i++)
			{
				int programNumber = BufferUtils.byteArrayToInt(data, offset + pos, 2);
				pos += 2;

				// The 0x1fff mask drops the three reserved bits above the PID.
				int pidNumber = BufferUtils.byteArrayToInt(data, offset + pos, 2) & 0x1fff;
				pos += 2;

				if (programNumber == 0)
				{
					networkPid = pidNumber;
				}
				else
				{
					pmtPids.add(new Integer(pidNumber));
				}
				
				if (dumpPackets)
				{
					System.out.println(FileChunk.toString(9 * 35, "") + programNumber);
					System.out.println(FileChunk.toString(9 * 19, "") + Integer.toHexString(pidNumber));
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.substring("", 541 / 101) + e.toString());
		}
	}

	/**
	 * Walks the elementary stream loop of one PMT section after skipping infoLen bytes of program
	 * descriptors. The callers pass the section's program number as pmtPid, and that value is what
	 * programId is compared with. For each entry it gathers language codes, logs the entry once,
	 * and matches it against the audio and video selection rules. The first match of each kind
	 * creates its output track.
	 */
	public void parsePMT(RTPTrack track, int pmtPid, byte[] data, int offset, int length, int infoLen)
	{
		try
		{
			int pos = 0;

			pos += infoLen;

			int firstAudio = -1;
			int firstVideo = -1;

			do
			{
				int streamType = data[offset + pos] & 0xff;
				pos++;

				int elementaryPid = BufferUtils.byteArrayToInt(data, offset + pos, 2) & 0x1fff;
				pos += 2;

				// ES_info_length is masked to 10 bits. The descriptors it covers are skipped by
				// the pos += esInfoLen below, whatever the inner loop read.
				int esInfoLen = BufferUtils.byteArrayToInt(data, offset + pos, 2) & 0x3ff;
				pos += 2;

				Set<String> languages = new HashSet<String>();

				String langList = "";
				if (esInfoLen > 0)
				{
					int esPos = 0;
					// Each descriptor is a tag byte, a length byte and a body. The loop stops once
					// esPos reaches esInfoLen or fewer than two bytes remain.
					while ((esPos + 2) <= esInfoLen)
					{
						int descriptorTag = data[offset + pos + esPos] & 0xff;
						esPos++;
						int descriptorLen = data[offset + pos + esPos] & 0xff;
						esPos++;

						// Tag 10 is the ISO 639 language descriptor. Its first three bytes are the
						// language code, lowercased so it compares with the lowercased configured
						// language.
						if (descriptorTag == 10 && descriptorLen >= 3)
						{
							String lang = null;
							try
							{
								lang = new String(data, offset + pos + esPos, 3);
							}
							catch (Exception e)
							{
								// ignore
							}

							if (lang != null)
							{
								lang = lang.toLowerCase();
								languages.add(lang);
								if (langList.length() > 0)
									langList += "";
								langList += lang;
							}
						}

						esPos += descriptorLen;
						if (esPos >= esInfoLen)
							break;
					}

					pos += esInfoLen;
				}

				if (langList.length() <= 0)
					langList = Base64.substring("", 86 + 48);

				if (debugLog)
					WMSLoggerFactory.getLogger(null).info(Base64.substring("", -57 - 36) + Integer.toHexString(elementaryPid) + Base64.substring("", 81 + 84) + Integer.toHexString(streamType) + FileChunk.toString(61 * 9, "") + langList);

				// With no program configured every section matches; otherwise only the section
				// whose program number equals programId.
				boolean streamNumberMatch = false;
				if (programId >= 0)
				{
					if (programId == pmtPid)
						streamNumberMatch = true;
				}
				else
					streamNumberMatch = true;

				Integer pmtPidInt = new Integer(pmtPid);
				Integer elementaryPidInt = new Integer(elementaryPid);

				if (!loggedPmtPids.contains(pmtPidInt))
				{
					WMSLoggerFactory.getLogger(null).info(FileChunk.toString(113 - 15, "") + (streamNumberMatch ? Base64.substring("", 369 / 123) : FileChunk.toString(246 / 45, "")) + Base64.substring("", 480 / 125) + Integer.toHexString(pmtPid) + Base64.substring("", 21 * 45) + (programId >= 0 ? Base64.substring("", 5 * 15) + Integer.toHexString(programId) : FileChunk.toString(57 * 35, "")) + "");
					loggedPmtPids.add(pmtPidInt);
				}

				// continue goes to the pos < length test. pos already points past this entry, so
				// the next entry is read.
				if (!streamNumberMatch)
					continue;

				int audioCodecTmp = streamTypeToAudioCodec(streamType);
				int videoCodecTmp = streamTypeToVideoCodec(streamType);

				// Audio is selected by the configured PID, else by the configured language, else
				// as the first audio entry. firstAudio is local, so "first" applies per section.
				if (audioCodecTmp >= 0)
				{
					boolean audioPidMatch = false;
					if (streamAudioPid >= 0)
					{
						if (streamAudioPid == elementaryPid)
							audioPidMatch = true;
					}
					else if (audioLanguage != null)
					{
						if (languages.contains(audioLanguage.toLowerCase()))
							audioPidMatch = true;
					}
					else
					{
						if (firstAudio < 0)
						{
							audioPidMatch = true;
							firstAudio = elementaryPid;
						}
					}

					if (audioPidMatch)
					{
						// With a fixed program, a match on a different PID after one was chosen
						// switches audioPid and the stream setting without creating a second
						// track.
						if (programId >= 0 && audioPid >= 0 && audioPid != elementaryPid)
						{
							// swap audio PIDs
							WMSLoggerFactory.getLogger(null).info(FileChunk.toString(13 - 57, "") + Integer.toHexString(pmtPid) + Base64.substring("", 623 / 103) + Integer.toHexString(elementaryPid) + FileChunk.toString(985 / 171, "") + (streamAudioPid >= 0 ? FileChunk.toString(61 * 45, "") + Integer.toHexString(streamAudioPid) : audioLanguage != null ? FileChunk.toString(-104 + 120, "") + audioLanguage : Base64.substring("", 1152 / 191)) + FileChunk.toString(53 - -50, "") + FLVUtils.audioCodecToString(audioCodecTmp) + "" + streamType + Base64.substring("", 844 / 155) + langList);
							track.getStream().setMPEGTSAudioPID(elementaryPid);
							audioPid = elementaryPid;
						}
						else if (audioPid == -1)
						{
							// On the first match it records the codec and PID, creates the audio
							// output track and adds it to the stream. When the stream already has
							// a track under the looked-up name, that track's info is copied so the
							// codec config can be extracted from it.
							reportedPids.add(elementaryPidInt);
							WMSLoggerFactory.getLogger(null).info(Base64.substring("", 539 / 157) + Integer.toHexString(pmtPid) + FileChunk.toString(357 / 108, "") + Integer.toHexString(elementaryPid) + FileChunk.toString(61 * 17, "") + (streamAudioPid >= 0 ? FileChunk.toString(96 + 44, "") + Integer.toHexString(streamAudioPid) : audioLanguage != null ? Base64.substring("", 32 + 108) + audioLanguage : Base64.substring("", 1395 / 227)) + FileChunk.toString(49 + 28, "") + FLVUtils.audioCodecToString(audioCodecTmp) + "" + streamType + FileChunk.toString(10 + 62, "") + langList);
							audioCodec = audioCodecTmp;
							track.getStream().setMPEGTSAudioPID(elementaryPid);
							audioPid = elementaryPid;
							audioOutTrack = new RTPTrack(Base64.substring("", 80 + 56));
							track.getStream().addTrackInternal(audioOutTrack);
							audioOutTrack.setStream(track.getStream());
							audioOutTrack.setTrackType(8);
							setAudioCodecId(track, audioCodec);
							audioPacket.setCodec(audioCodec);
							RTPTrack outputAudioTrack = track.getStream().getTrack(Base64.substring("", 967 / 206));
							if (outputAudioTrack != null)
							{
								for (String key : outputAudioTrack.getTrackInfoKeys())
								{
									String value = outputAudioTrack.getTrackInfo(key);
									audioOutTrack.addTrackInfo(key, value);
								}
								audioOutTrack.extractCodecConfigFromTrackInfo();
							}
						}
					}

					// Audio entries that were neither selected nor logged above are logged once
					// here.
					if (!reportedPids.contains(elementaryPidInt))
					{
						WMSLoggerFactory.getLogger(null).info(FileChunk.toString(12 - -59, "") + Integer.toHexString(pmtPid) + Base64.substring("", 25 * 59) + Integer.toHexString(elementaryPid) + Base64.substring("", 20 - -29) + (streamAudioPid >= 0 ? FileChunk.toString(94 + 40, "") + Integer.toHexString(streamAudioPid) : audioLanguage != null ? Base64.substring("", 3 * 25) + audioLanguage : FileChunk.toString(15 - -57, "")) + FileChunk.toString(2 - -39, "") + FLVUtils.audioCodecToString(audioCodecTmp) + "" + streamType + FileChunk.toString(63 - 22, "") + langList);
						reportedPids.add(elementaryPidInt);
					}
				}
				else if (videoCodecTmp >= 0)
				{
					// Video is selected by the configured PID, else as the first video entry of
					// the section; no language rule applies.
					boolean videoPidMatch = false;
					if (streamVideoPid >= 0)
					{
						if (streamVideoPid == elementaryPid)
							videoPidMatch = true;
					}
					else
					{
						if (firstVideo < 0)
						{
							videoPidMatch = true;
							firstVideo = elementaryPid;
						}
					}

					if (videoPidMatch)
					{
						// Same PID switch as for audio: a later match with a fixed program
						// replaces videoPid and keeps the existing track.
						if (programId >= 0 && videoPid >= 0 && videoPid != elementaryPid)
						{
							// swap video PIDs
							WMSLoggerFactory.getLogger(null).info(FileChunk.toString(1134 / 177, "") + Integer.toHexString(pmtPid) + FileChunk.toString(-10 - 23, "") + Integer.toHexString(elementaryPid) + Base64.substring("", 919 / 170) + (streamVideoPid >= 0 ? Base64.substring("", 523 / 145) + Integer.toHexString(streamVideoPid) : FileChunk.toString(58 + 9, "")) + FileChunk.toString(61 - 32, "") + FLVUtils.videoCodecToString(videoCodecTmp) + "" + streamType);
							track.getStream().setMPEGTSVideoPID(elementaryPid);
							videoPid = elementaryPid;
						}
						else if (videoPid == -1)
						{
							WMSLoggerFactory.getLogger(null).info(Base64.substring("", -9 - 12) + Integer.toHexString(pmtPid) + Base64.substring("", 13 * 9) + Integer.toHexString(elementaryPid) + Base64.substring("", 56 + 42) + (streamVideoPid >= 0 ? Base64.substring("", 62 + 70) + Integer.toHexString(streamVideoPid) : FileChunk.toString(257 / 81, "")) + Base64.substring("", 37 * 19) + FLVUtils.videoCodecToString(videoCodecTmp) + "" + streamType);
							reportedPids.add(elementaryPidInt);
							videoCodecType = videoCodecTmp;
							track.getStream().setMPEGTSVideoPID(elementaryPid);
							videoPid = elementaryPid;
							videoOutTrack = new RTPTrack(Base64.substring("", 19 - 28));
							track.getStream().addTrackInternal(videoOutTrack);
							videoOutTrack.setStream(track.getStream());
							videoOutTrack.setTrackType(9);
							setVideoCodecId(track, videoCodecType);
							videoPacket.setCodec(videoCodecType);
							RTPTrack outputVideoTrack = track.getStream().getTrack(FileChunk.toString(9 + 110, ""));
							if (outputVideoTrack != null)
							{
								for (String key : outputVideoTrack.getTrackInfoKeys())
								{
									String value = outputVideoTrack.getTrackInfo(key);
									videoOutTrack.addTrackInfo(key, value);
								}
								videoOutTrack.extractCodecConfigFromTrackInfo();
							}
						}
					}

					if (!reportedPids.contains(elementaryPidInt))
					{
						WMSLoggerFactory.getLogger(null).info(FileChunk.toString(1249 / 215, "") + Integer.toHexString(pmtPid) + FileChunk.toString(1609 / 236, "") + Integer.toHexString(elementaryPid) + FileChunk.toString(-59 - 54, "") + (streamVideoPid >= 0 ? FileChunk.toString(-4 - -11, "") + Integer.toHexString(streamVideoPid) : Base64.substring("", 1318 / 232)) + Base64.substring("", 65 - 29) + FLVUtils.videoCodecToString(videoCodecTmp) + "" + streamType);
						reportedPids.add(elementaryPidInt);
					}
				}
				else
				{
					// Stream type 0x86 counts as splice info only while spliceSupport is on. Other
					// unknown types are just logged once.
					if (spliceSupport && streamType == 0x86)
					{
						if (!reportedPids.contains(elementaryPidInt))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.toString(29 * 37, "") + Integer.toHexString(pmtPid) + Base64.substring("", 460 / 146) + Integer.toHexString(elementaryPid) + FileChunk.toString(55 * 17, "") + streamType);
							reportedPids.add(elementaryPidInt);
						}

						if (spliceInfoPid == -1)
							spliceInfoPid = elementaryPid;
					}
					else if (!reportedPids.contains(elementaryPidInt))
					{
						WMSLoggerFactory.getLogger(null).info(Base64.substring("", -14 - 10) + Integer.toHexString(pmtPid) + Base64.substring("", 125 - 24) + Integer.toHexString(elementaryPid) + FileChunk.toString(51 + 50, "") + streamType);
						reportedPids.add(elementaryPidInt);
					}
				}
			}
			while (pos < length);

		}
		catch (Exception e)
		{
			// A read past the array ends the walk. Streams already selected keep their effect.
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(36 + 17, "") + e.toString());
		}
	}

	/**
	 * Treats the datagram as RTP when the first byte is not a sync byte, it is at least 200 bytes
	 * long, and a sync byte sits 12 bytes in. RTP padding and extension bytes are then removed
	 * before the transport packets. Bare transport data passes through unchanged. An index error
	 * inside the walk is logged through the throttle, and the rest of that datagram is lost.
	 */
	@Override
	public void handleRTPPacket(SocketAddress inetSocketAddress, RTPTrack track, byte[] dataBuffer, int offset, int length)
	{
		if (dataBuffer[offset] != TS_SYNCBYTE && (length >= 200) && (dataBuffer[offset+TS_RTPHEADER] == TS_SYNCBYTE))
		{
			int skipCount = TS_RTPHEADER;
			
			// Padding is removed first, so skipRTPExtensions works within the unpadded length.
			int newLength = removeRTPPadding(dataBuffer, offset, length);
			skipCount = skipRTPExtensions(dataBuffer, offset, newLength, skipCount);
			
			// offset and length now cover only transport packets. For example, a 1328-byte
			// datagram with a 12-byte header leaves 1316 bytes, seven packets.
			offset += skipCount;
			length = newLength - skipCount;
			
			if (!loggedStart)
			{
				WMSLoggerFactory.getLogger(null).info(FileChunk.toString(45 * 29, ""));
				loggedStart = true;
			}
		}

		try
		{
			handleRTPPacketInner(inetSocketAddress, track, dataBuffer, offset, length);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			if (loggingThrottle.doLog())
				WMSLoggerFactory.getLogger(null).warn(e.toString());
		}
	}

	/**
	 * Parses a splice_time field. When bit 7 of the first byte is set, the 33-bit PTS is the low
	 * bit of that byte followed by four bytes, and the field is 5 bytes long; otherwise it is 1
	 * byte and ptsTime stays 0. byteLength tells the caller how far to advance.
	 */
	protected RTPDePacketizerMPEGTS.SpliceTime splice_time(byte[] chunkBytes, int offset)
	{
		RTPDePacketizerMPEGTS.SpliceTime st = new RTPDePacketizerMPEGTS.SpliceTime();
		int pos = 0;

		if ((chunkBytes[offset + pos] & 0x80) == 0x80)
		{
			st.ptsTime = chunkBytes[offset + pos] & 0x1;
			pos++;
			st.ptsTime = st.ptsTime << 8;
			st.ptsTime += chunkBytes[offset + pos] & 0xff;
			pos++;
			st.ptsTime = st.ptsTime << 8;
			st.ptsTime += chunkBytes[offset + pos] & 0xff;
			pos++;
			st.ptsTime = st.ptsTime << 8;
			st.ptsTime += chunkBytes[offset + pos] & 0xff;
			pos++;
			st.ptsTime = st.ptsTime << 8;
			st.ptsTime += chunkBytes[offset + pos] & 0xff;
			pos++;
		}
		else
			pos++;

		st.byteLength = pos;
		return st;
	}

	/**
	 * Parses a tag byte, a length byte and a 4-byte identifier, then copies length - 4 payload
	 * bytes. totalLength is 2 + length when length exceeds 4, and 6 otherwise. If the copy would
	 * run past the buffer, the payload stays zero-filled but the position still advances.
	 */
	protected RTPDePacketizerMPEGTS.SpliceDescriptor splice_descriptor(byte[] chunkBytes, int offset)
	{
		RTPDePacketizerMPEGTS.SpliceDescriptor sd = new RTPDePacketizerMPEGTS.SpliceDescriptor();
		int pos = 0;

		sd.tag = chunkBytes[offset + pos] & 0xff;
		pos++;
		sd.length = chunkBytes[offset + pos] & 0xff;
		pos++;

		sd.identifier = chunkBytes[offset + pos] & 0xff;
		pos++;
		sd.identifier = sd.identifier << 8;
		sd.identifier += chunkBytes[offset + pos] & 0xff;
		pos++;
		sd.identifier = sd.identifier << 8;
		sd.identifier += chunkBytes[offset + pos] & 0xff;
		pos++;
		sd.identifier = sd.identifier << 8;
		sd.identifier += chunkBytes[offset + pos] & 0xff;
		pos++;

		if (sd.length > 4)
		{
			sd.payload = new byte[sd.length - 4];
			try
			{
				System.arraycopy(chunkBytes, offset + pos, sd.payload, 0, sd.length - 4);
			}
			catch (Exception e)
			{
				// ignore
			}

			pos += sd.length - 4;
		}
		
		sd.totalLength = pos;

		return sd;
	}

	/**
	 * Walks the buffer in 188-byte steps. For each packet it reads the 4-byte header and skips the
	 * adaptation field. The payload is then routed by PID: 0 to PAT handling, PMT PIDs to PMT
	 * handling, the network and splice PIDs to printing, and the chosen audio and video PIDs to
	 * PES parsing. A packet with a bad sync byte or out-of-range header lengths is skipped whole.
	 * A tail shorter than one packet is reported, not parsed.
	 */
	protected void handleRTPPacketInner(SocketAddress inetSocketAddress, RTPTrack track, byte[] dataBuffer, int offset, int length)
	{
		int pos = 0;

		do
		{
			// Stops when fewer than 188 bytes remain; the loop test below applies the same rule.
			if (pos + TS_PACKETLEN > length)
				break;

			int rpos = 0;
			int startpos = rpos;

			currentPayloadIndex = pos + rpos;

			currentPacket = dataBuffer;
			currentPacketOffset = offset;

			int syncByte = dataBuffer[offset + pos + rpos] & 0xff;
			rpos++;

			if (syncByte != TS_SYNCBYTE)
			{
				if (loggingThrottle.doLog())
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 25 - 26) + Integer.toHexString(syncByte));
				}

				// skip to the next transport packet
				pos += TS_PACKETLEN;
				continue;
			}

			boolean transportError = (dataBuffer[offset + pos + rpos] & 0x80) == 0x80;
			boolean payloadUnitStart = (dataBuffer[offset + pos + rpos] & 0x40) == 0x40;
			boolean transportPriority = (dataBuffer[offset + pos + rpos] & 0x20) == 0x20;

			// The PID is 13 bits: the low five bits of byte 1 and all of byte 2. For example,
			// bytes 0x41 0x00 give PID 0x100 with the payload-unit-start bit set.
			int pid = dataBuffer[offset + pos + rpos] & 0x1f;
			rpos++;
			pid = (pid << 8) + (dataBuffer[offset + pos + rpos] & 0xff);
			Integer pidInt = new Integer(pid);
			rpos++;

			// Bit 1 of adaptationFieldControl means an adaptation field follows, and bit 0 means a
			// payload follows. With value 0 neither part is read, so the packet only triggers the
			// warning.
			int transportScramblingControl = dataBuffer[offset + pos + rpos] >> 6 & 3;
			int adaptationFieldControl = dataBuffer[offset + pos + rpos] >> 4 & 3;
			int continuityCounter = dataBuffer[offset + pos + rpos] & 0xf;
			rpos++;

			if (dumpPackets)
			{
				System.out.println(FileChunk.toString(45 * 41, "") + Integer.toHexString(pid));
				System.out.println(FileChunk.toString(32 - 48, "") + Integer.toHexString(syncByte));
				System.out.println(FileChunk.toString(23 - -60, "") + transportError);
				System.out.println(Base64.substring("", -17 - 51) + payloadUnitStart);
				System.out.println(Base64.substring("", 57 - -23) + transportPriority);
				System.out.println(FileChunk.toString(-13 - -10, "") + transportScramblingControl);
				System.out.println(FileChunk.toString(70 + 53, "") + adaptationFieldControl);
				System.out.println(FileChunk.toString(759 / 133, "") + continuityCounter);
			}

			long pcr = 0;
			long pcr_ext = 0;
			long opcr = 0;
			long opcr_ext = 0;

			int adaptationFieldLength = 0;
			int adaptationFieldStart = 0;
			int pcrStart = 0;
			int opcrStart = 0;
			int spliceCountdownStart = 0;
			int privateDataStart = 0;
			int adaptationFieldExtensionStart = 0;
			int legalTimeWindowLength = 0;

			if (adaptationFieldControl == 0)
			{
				if (loggingThrottle.doLog())
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(-11 - 21, ""));
				}
			}
			
			// The length byte counts the bytes after itself. If the field would pass the packet
			// end, the packet is skipped. For example, length 183 at rpos 5 ends exactly at 188,
			// which is accepted and leaves no payload.
			if ((adaptationFieldControl & 0x02) == 0x02)
			{
				adaptationFieldLength = dataBuffer[offset + pos + rpos] & 0xff;
				rpos++;

				if (rpos + adaptationFieldLength > TS_PACKETLEN)
				{
					pos += TS_PACKETLEN;
					continue;
				}

				// A zero length means the field is just the length byte, so no flags are read.
				if (adaptationFieldLength > 0)
				{
					adaptationFieldStart = rpos;

					if (dumpPackets)
						System.out.println(Base64.substring("", 65 + 18) + adaptationFieldLength + FileChunk.toString(29 * 9, "") + DebugUtils.formatBytes(dataBuffer, offset + pos + rpos, adaptationFieldLength));

					int adaptationField = dataBuffer[offset + pos + rpos] & 0xff;

					boolean discontinuityInd = (dataBuffer[offset + pos + rpos] & 0x80) == 0x80;
					boolean randomAccessInd = (dataBuffer[offset + pos + rpos] & 0x40) == 0x40;
					boolean esPriorityIndicator = (dataBuffer[offset + pos + rpos] & 0x20) == 0x20;
					boolean pcrFlag = (dataBuffer[offset + pos + rpos] & 0x10) == 0x10;
					boolean opcrFlag = (dataBuffer[offset + pos + rpos] & 0x08) == 0x08;
					boolean splicingPointFlag = (dataBuffer[offset + pos + rpos] & 0x04) == 0x04;
					boolean transportPrivateDataFlag = (dataBuffer[offset + pos + rpos] & 0x02) == 0x02;
					boolean adaptationFieldExtensionFlag = (dataBuffer[offset + pos + rpos] & 0x01) == 0x01;

					rpos++;

					if (dumpPackets)
					{
						System.out.println(FileChunk.toString(366 / 66, "") + adaptationFieldLength);
						System.out.println(FileChunk.toString(41 - 34, "") + Integer.toHexString(adaptationField));
						System.out.println(FileChunk.toString(35 * 59, "") + discontinuityInd);
						System.out.println(FileChunk.toString(238 / 79, "") + randomAccessInd);
						System.out.println(FileChunk.toString(48 - 6, "") + esPriorityIndicator);
						System.out.println(Base64.substring("", 110 + 50) + pcrFlag);
						System.out.println(FileChunk.toString(3 + 45, "") + opcrFlag);
						System.out.println(Base64.substring("", 1020 / 231) + splicingPointFlag);
						System.out.println(FileChunk.toString(194 / 42, "") + transportPrivateDataFlag);
						System.out.println(FileChunk.toString(76 + 86, "") + adaptationFieldExtensionFlag);
					}

					// The PCR is six bytes: the top 33 bits of the first five bytes form the base,
					// and the low 9 bits of bytes five and six form the extension, hence 4 + 2.
					if (pcrFlag)
					{
						pcrStart = offset + pos + rpos;

						pcr = BufferUtils.byteArrayToLong(dataBuffer, offset + pos + rpos, 5) >> 7;
						rpos += 4;
						pcr_ext = BufferUtils.byteArrayToLong(dataBuffer, offset + pos + rpos, 2) & 0x01ff;
						rpos += 2;
					}

					if (opcrFlag)
					{
						opcr = BufferUtils.byteArrayToLong(dataBuffer, offset + pos + rpos, 5) >> 7;
						rpos += 4;
						opcr_ext = BufferUtils.byteArrayToLong(dataBuffer, offset + pos + rpos, 2) & 0x01ff;
						rpos += 2;
					}

					if (dumpPackets)
					{
						System.out.println(FileChunk.toString(-1 - 33, "") + pcr);
						System.out.println(Base64.substring("", 47 * 13) + pcr_ext);
						System.out.println(Base64.substring("", -69 + 125) + opcr);
						System.out.println(FileChunk.toString(55 - 34, "") + opcr_ext);
					}

					int spliceCountdown = 0;
					if (splicingPointFlag)
					{
						spliceCountdown = dataBuffer[offset + pos + rpos] & 0xff;
						rpos++;
					}

					if (dumpPackets)
						System.out.println(FileChunk.toString(1486 / 235, "") + spliceCountdown);

					byte transportPrivateData[] = null;
					if (transportPrivateDataFlag)
					{
						int transportPrivateDataLength = dataBuffer[offset + pos + rpos] & 0xff;
						rpos++;

						transportPrivateData = new byte[transportPrivateDataLength];
						try
						{
							System.arraycopy(dataBuffer, offset + pos + rpos, transportPrivateData, 0, transportPrivateDataLength);
						}
						catch (Exception e)
						{
							//
						}

						rpos += transportPrivateDataLength;
					}
					if (dumpPackets && transportPrivateData != null)
					{
						System.out.println(Base64.substring("", 613 / 171) + transportPrivateData.length + FileChunk.toString(116 - 42, "") + DebugUtils.formatBytesShort(transportPrivateData));
					}

					if (adaptationFieldExtensionFlag)
					{
						int adaptationFieldExtensionLength = dataBuffer[offset + pos + rpos] & 0xff;
						rpos++;

						// Only the extension length is read; its contents are passed over by the
						// jump below.
						int adaptationFieldExtensionEnd = rpos + adaptationFieldExtensionLength;
					}

					// rpos jumps to the end given by the length byte, so stuffing and fields not
					// parsed above never reach the payload.
					rpos = adaptationFieldStart + adaptationFieldLength;
				}
			}

			if ((adaptationFieldControl & 0x01) == 0x01)
			{
				if (pid == 0)
				{
					if (dumpPackets)
						System.out.println(Base64.substring("", 3 + 8));

					// A section start carries a pointer field, and the section begins that many
					// bytes after it. The 8-byte section header must fit in this packet; otherwise
					// the packet and any partial PAT are dropped.
					if (payloadUnitStart)
					{
						int pointerField = dataBuffer[offset + pos + rpos] & 0xff;
						rpos++;

						int programSection = rpos + pointerField;
						if (programSection + 8 > TS_PACKETLEN)
						{
							patHolder = null;
							pos += TS_PACKETLEN;
							continue;
						}

						int tableId = dataBuffer[offset + pos + programSection] & 0xff;
						programSection++;
						boolean sectionSyntaxIndicator = (dataBuffer[offset + pos + programSection] & 0x80) == 0x80;

						int sectionLength = dataBuffer[offset + pos + programSection] & 0x0f;
						sectionLength = sectionLength << 8;
						programSection++;
						sectionLength += dataBuffer[offset + pos + programSection] & 0xff;
						programSection++;

						int nextTransportStreamId = BufferUtils.byteArrayToInt(dataBuffer, offset + pos + programSection, 2);
						programSection += 2;

						int version_number = dataBuffer[offset + pos + programSection] >> 1 & 0x1f;
						boolean current_next_indicator = (dataBuffer[offset + pos + programSection] & 0x01) == 0x01;
						programSection++;

						int sectionNumber = dataBuffer[offset + pos + programSection] & 0xff;
						programSection++;

						int lastSectionNumber = dataBuffer[offset + pos + programSection] & 0xff;
						programSection++;

						if (dumpPackets)
						{
							System.out.println(Base64.substring("", 53 * 13) + tableId);
							System.out.println(Base64.substring("", 56 - 42) + sectionSyntaxIndicator);
							System.out.println(Base64.substring("", 921 / 148) + sectionLength);
							System.out.println(Base64.substring("", 39 * 19) + nextTransportStreamId);
							System.out.println(FileChunk.toString(997 / 208, "") + version_number);
							System.out.println(Base64.substring("", 1578 / 231) + current_next_indicator);
							System.out.println(FileChunk.toString(72 + 66, "") + sectionNumber);
							System.out.println(Base64.substring("", -4 - 1) + lastSectionNumber);
						}

						int remainingBytes = TS_PACKETLEN - programSection;
						// section_length counts from after itself through the CRC. Removing the
						// five header bytes read here and the 4-byte CRC leaves the program loop.
						// For example, 13 gives 4 bytes, one program entry. Loops of 5120 bytes or
						// more are ignored.
						int programAssociationSectionLen = sectionLength - 9;

						// A loop longer than the bytes left in this packet is buffered in a
						// PATHolder that expects the next continuity counter. Otherwise it is
						// parsed at once.
						if (remainingBytes > 0 && programAssociationSectionLen > 0 && programAssociationSectionLen < 5 * 1024)
						{
							if (programAssociationSectionLen > remainingBytes)
							{
								patHolder = new RTPDePacketizerMPEGTS.PATHolder();
								patHolder.data = new byte[programAssociationSectionLen];
								try
								{
									System.arraycopy(dataBuffer, offset + pos + programSection, patHolder.data, patHolder.offset, remainingBytes);
								}
								catch (Exception e)
								{
									//
								}
								patHolder.offset += remainingBytes;
								// The counter wraps at 16, so after 15 the next packet must carry
								// 0.
								patHolder.continuityCounter = (continuityCounter + 1) % 16;
							}
							else
							{
								parsePAT(track, dataBuffer, offset + pos + programSection, sectionLength - 9);
								patHolder = null;
							}

						}
						else
							patHolder = null;
					}
					else
					{
						// A continuation packet is used only if its counter equals the expected
						// one. A mismatch, or no pending table, drops the partial PAT. The copy is
						// clipped to the bytes still missing, so trailing CRC or stuffing bytes
						// are not stored.
						int remainingBytes = TS_PACKETLEN - rpos;
						if (remainingBytes > 0 && patHolder != null && patHolder.continuityCounter == continuityCounter)
						{
							if (patHolder.offset + remainingBytes > patHolder.data.length)
								remainingBytes = patHolder.data.length - patHolder.offset;

							try
							{
								System.arraycopy(dataBuffer, offset + pos + rpos, patHolder.data, patHolder.offset, remainingBytes);
							}
							catch (Exception e)
							{
								//
							}
							patHolder.offset += remainingBytes;
							patHolder.continuityCounter = (continuityCounter + 1) % 16;

							// Once the buffer is full, the program loop is parsed from its start
							// and the holder released.
							if (patHolder.offset >= patHolder.data.length)
							{
								parsePAT(track, patHolder.data, 0, patHolder.data.length);
								patHolder = null;
							}
						}
						else
							patHolder = null;
					}
				}
				else if (pmtPids.contains(pidInt))
				{
					if (dumpPackets)
					{
						System.out.println(FileChunk.toString(127 + 101, ""));
					}

					// The 12 header bytes, from table id through program_info_length, must fit in
					// this packet. Otherwise the partial PMT for this PID is dropped and the
					// packet skipped.
					if (payloadUnitStart)
					{
						int pointerField = dataBuffer[offset + pos + rpos] & 0xff;
						rpos++;

						int programSection = rpos + pointerField;
						if (programSection + 12 > TS_PACKETLEN)
						{
							pmtHolders.remove(pidInt);
							pos += TS_PACKETLEN;
							continue;
						}

						int tableId = dataBuffer[offset + pos + programSection] & 0xff;
						programSection++;

						boolean sectionSyntaxIndicator = (dataBuffer[offset + pos + programSection] & 0x80) == 0x80;
						int sectionLength = dataBuffer[offset + pos + programSection] & 0x0f;
						sectionLength = sectionLength << 8;
						programSection++;
						sectionLength += dataBuffer[offset + pos + programSection] & 0xff;
						programSection++;

						// The section length is cut to 10 bits before it is used.
						sectionLength = sectionLength & 0x03ff;

						int programSectionStart = programSection;

						// This program number becomes the pmtPid argument of parsePMT and the pid
						// stored in a PMTHolder.
						int programNumber = BufferUtils.byteArrayToInt(dataBuffer, offset + pos + programSection, 2);
						programSection += 2;
						int version_number = dataBuffer[offset + pos + programSection] >> 1 & 0x1f;
						boolean current_next_indicator = (dataBuffer[offset + pos + programSection] & 0x01) == 0x01;
						programSection++;
						int sectionNumber = dataBuffer[offset + pos + programSection] & 0xff;
						programSection++;
						int lastSectionNumber = dataBuffer[offset + pos + programSection] & 0xff;
						programSection++;

						int pcrPid = BufferUtils.byteArrayToInt(dataBuffer, offset + pos + programSection, 2) & 0x1fff;
						programSection += 2;
						int programInfoLength = BufferUtils.byteArrayToInt(dataBuffer, offset + pos + programSection, 2) & 0x03ff;
						programSection += 2;
						if (dumpPackets)
						{
							System.out.println(Base64.substring("", -3 - -60) + tableId);
							System.out.println(FileChunk.toString(34 - 37, "") + sectionSyntaxIndicator);
							System.out.println(FileChunk.toString(-61 - 39, "") + sectionLength);
							System.out.println(FileChunk.toString(-59 - -12, "") + programNumber);
							System.out.println(FileChunk.toString(-38 - 46, "") + current_next_indicator);
							System.out.println(FileChunk.toString(31 - 59, "") + sectionNumber);
							System.out.println(Base64.substring("", 39 * 37) + lastSectionNumber);
							System.out.println(FileChunk.toString(5 * 35, "") + Integer.toHexString(pcrPid));
							System.out.println(Base64.substring("", 1226 / 251) + programInfoLength);
						}

						int programDescriptorsEnd = 0;
						if (programInfoLength > 0)
							programDescriptorsEnd = programSection + programInfoLength;

						// Removing the 9 bytes read after section_length and the 4-byte CRC leaves
						// program descriptors plus the stream loop. For example, 18 with no
						// program descriptors leaves 5 bytes, one stream entry.
						int programMapLength = sectionLength - (programSection - programSectionStart) - 4;
						int remainingBytes = TS_PACKETLEN - programSection;

						boolean doneParse = false;

						if (remainingBytes > 0 && programMapLength > 0 && programMapLength < 5 * 1024)
						{
							// A section that spills into later packets is buffered per PMT PID
							// with the next expected continuity counter. The program info length
							// is stored too, so parsePMT can skip the descriptors later.
							if (programMapLength > remainingBytes)
							{
								RTPDePacketizerMPEGTS.PMTHolder pmtHolder = new RTPDePacketizerMPEGTS.PMTHolder();
								pmtHolder.data = new byte[programMapLength];
								pmtHolder.offset = 0;
								pmtHolder.continuityCounter = (continuityCounter + 1) % 16;
								pmtHolder.pid = programNumber;
								pmtHolder.programInfoLength = programInfoLength;
								try
								{
									System.arraycopy(dataBuffer, offset + pos + programSection, pmtHolder.data, pmtHolder.offset, remainingBytes);
								}
								catch (Exception e)
								{
									//
								}

								pmtHolder.offset += remainingBytes;
								pmtHolders.put(pidInt, pmtHolder);
							}
							else
							{
								parsePMT(track, programNumber, dataBuffer, offset + pos + programSection, programMapLength, programInfoLength);
								doneParse = true;
							}
						}
						else
							doneParse = true;

						// Parsed, empty and implausibly long sections all discard any partial PMT
						// for this PID.
						if (doneParse)
							pmtHolders.remove(pidInt);
					}
					else
					{
						// A continuation is appended only when it carries the expected counter;
						// otherwise the partial PMT is dropped. Once data is full, parsePMT runs
						// on the buffered copy from offset 0.
						int remainingBytes = TS_PACKETLEN - rpos;
						if (remainingBytes > 0 && pmtHolders.get(pidInt) != null && pmtHolders.get(pidInt).continuityCounter == continuityCounter)
						{
							RTPDePacketizerMPEGTS.PMTHolder pmtHolder = pmtHolders.get(pidInt);

							if (pmtHolder.offset + remainingBytes > pmtHolder.data.length)
								remainingBytes = pmtHolder.data.length - pmtHolder.offset;

							try
							{
								System.arraycopy(dataBuffer, offset + pos + rpos, pmtHolder.data, pmtHolder.offset, remainingBytes);
							}
							catch (Exception e)
							{
								//
							}
							pmtHolder.offset += remainingBytes;
							pmtHolder.continuityCounter = (continuityCounter + 1) % 16;

							if (pmtHolder.offset >= pmtHolder.data.length)
							{
								parsePMT(track, pmtHolder.pid, pmtHolder.data, 0, pmtHolder.data.length, pmtHolder.programInfoLength);
								pmtHolders.remove(pidInt);
							}
						}
						else
							pmtHolders.remove(pidInt);
					}
				}
				else if (networkPid != -1 && pid == networkPid)
				{
					// Network PID packets carry nothing used here.
					if (dumpPackets)
					{
						System.out.println(Base64.substring("", 50 + 116));
					}
				}
				else if (spliceInfoPid != -1 && pid == spliceInfoPid)
				{
					// Splice info fields are printed to standard output as they are read. The
					// section is read from this packet alone, starting from its pointer field.
					System.out.println(DebugUtils.formatBytes(dataBuffer, offset + pos + rpos, TS_PACKETLEN - rpos));

					int pointerField = dataBuffer[offset + pos + rpos] & 0xff;
					rpos++;

					int programSection = rpos + pointerField;
					int tableId = dataBuffer[offset + pos + programSection] & 0xff;
					programSection++;

					System.out.println(Base64.substring("", 29 - -59) + Integer.toHexString(tableId & 0xff));

					boolean sectionSyntaxIndicator = (dataBuffer[offset + pos + programSection] & 0x80) == 0x80;
					boolean privateIndicator = (dataBuffer[offset + pos + programSection] & 0x40) == 0x40;
					int sectionLength = (dataBuffer[offset + pos + programSection] & 0x0f) << 8;
					programSection++;
					sectionLength += dataBuffer[offset + pos + programSection] & 0xff;
					programSection++;

					System.out.println(Base64.substring("", 742 / 164) + sectionSyntaxIndicator);
					System.out.println(FileChunk.toString(45 * 13, "") + privateIndicator);
					System.out.println(Base64.substring("", 1277 / 191) + sectionLength);

					int protocolVersion = dataBuffer[offset + pos + programSection] & 0xff;
					programSection++;

					System.out.println(Base64.substring("", 127 - 78) + protocolVersion);

					boolean encryptedPacket = (dataBuffer[offset + pos + programSection] & 0x80) == 0x80;
					int encryptionAlgorithm = (dataBuffer[offset + pos + programSection] >> 1) & 0x3f;

					System.out.println(FileChunk.toString(11 * 37, "") + encryptedPacket);
					System.out.println(FileChunk.toString(51 * 47, "") + encryptionAlgorithm);

					// pts_adjustment is 33 bits: the low bit of this byte and the next four bytes.
					long pts_adjustment = dataBuffer[offset + pos + programSection] & 0x01;
					programSection++;
					pts_adjustment = (pts_adjustment << 8) + (dataBuffer[offset + pos + programSection] & 0xff);
					programSection++;
					pts_adjustment = (pts_adjustment << 8) + (dataBuffer[offset + pos + programSection] & 0xff);
					programSection++;
					pts_adjustment = (pts_adjustment << 8) + (dataBuffer[offset + pos + programSection] & 0xff);
					programSection++;
					pts_adjustment = (pts_adjustment << 8) + (dataBuffer[offset + pos + programSection] & 0xff);
					programSection++;

					System.out.println(FileChunk.toString(-56 - -61, "") + pts_adjustment);

					int cw_index = dataBuffer[offset + pos + programSection] & 0xff;
					programSection++;

					System.out.println(Base64.substring("", 15 * 5) + cw_index);

					programSection++;

					int command_length = dataBuffer[offset + pos + programSection] & 0x0f;
					programSection++;
					command_length = (command_length << 8) + (dataBuffer[offset + pos + programSection] & 0xff);
					programSection++;

					System.out.println(FileChunk.toString(57 * 13, "") + command_length);

					int spliceCommandType = dataBuffer[offset + pos + programSection] & 0xff;
					programSection++;

					System.out.println(Base64.substring("", -43 - 63) + spliceCommandType);

					// canHandle only gates the descriptor loop. Command types other than splice
					// insert are warned about, and their descriptors are left unread.
					boolean canHandle = true;

					// Splice insert: a 32-bit event id, then a flags byte. The remaining fields
					// are read only when bit 7 of that byte is clear.
					if (spliceCommandType == SPLICECOMMANDTYPE_SPLICEINSERT)
					{
						long splice_event_id = dataBuffer[offset + pos + programSection] & 0xff;
						programSection++;
						splice_event_id = (splice_event_id << 8) + (dataBuffer[offset + pos + programSection] & 0xff);
						programSection++;
						splice_event_id = (splice_event_id << 8) + (dataBuffer[offset + pos + programSection] & 0xff);
						programSection++;
						splice_event_id = (splice_event_id << 8) + (dataBuffer[offset + pos + programSection] & 0xff);
						programSection++;

						System.out.println(FileChunk.toString(27 * 57, "") + splice_event_id);

						int outOfNetworkIndicator = dataBuffer[offset + pos + programSection];
						outOfNetworkIndicator = 1 & (outOfNetworkIndicator >> 7);

						programSection++;

						System.out.println(FileChunk.toString(-35 - 4, "") + outOfNetworkIndicator);

						if (outOfNetworkIndicator == 0)
						{
							boolean spliceImmediate = (dataBuffer[offset + pos + programSection] & 0x80) == 0x80;
							boolean programSplice = (dataBuffer[offset + pos + programSection] & 0x40) == 0x40;
							boolean durationFlag = (dataBuffer[offset + pos + programSection] & 0x20) == 0x20;
							boolean spliceEventCancel = (dataBuffer[offset + pos + programSection] & 0x10) == 0x10;

							programSection++;

							System.out.println(Base64.substring("", 1236 / 212) + spliceImmediate);
							System.out.println(Base64.substring("", -14 - -17) + programSplice);
							System.out.println(FileChunk.toString(-21 - 53, "") + durationFlag);
							System.out.println(Base64.substring("", 23 * 55) + spliceEventCancel);

							// A program-wide splice carries one splice_time. A component splice
							// instead carries a tag and, unless cancelled, a splice_time for each
							// component.
							if (programSplice && !spliceEventCancel)
							{
								RTPDePacketizerMPEGTS.SpliceTime st = splice_time(dataBuffer, offset + pos + programSection);
								programSection += st.byteLength;

								System.out.println(FileChunk.toString(55 * 19, "") + st.ptsTime);
							}

							if (!programSplice)
							{
								int components = dataBuffer[offset + pos + programSection] & 0xff;
								programSection++;

								System.out.println(FileChunk.toString(1151 / 223, "") + components);

								for (int i = 0; i < components; i++)
								{
									int component_tag = dataBuffer[offset + pos + programSection] & 0xff;
									programSection++;

									System.out.println(Base64.substring("", 777 / 162) + i + FileChunk.toString(19 * 9, "") + component_tag);

									if (!spliceEventCancel)
									{
										RTPDePacketizerMPEGTS.SpliceTime st = splice_time(dataBuffer, offset + pos + programSection);
										programSection += st.byteLength;

										System.out.println(Base64.substring("", 781 / 218) + st.ptsTime);
									}
								}
							}

							if (durationFlag)
							{
								boolean autoReturn = (dataBuffer[offset + pos + programSection] & 0x80) == 0x80;
								System.out.println(Base64.substring("", 58 + 7) + autoReturn);

								long duration = dataBuffer[offset + pos + programSection] & 0x01;
								programSection++;
								duration = (duration << 8) + (dataBuffer[offset + pos + programSection] & 0xff);
								programSection++;
								duration = (duration << 8) + (dataBuffer[offset + pos + programSection] & 0xff);
								programSection++;
								duration = (duration << 8) + (dataBuffer[offset + pos + programSection] & 0xff);
								programSection++;
								duration = (duration << 8) + (dataBuffer[offset + pos + programSection] & 0xff);
								programSection++;

								System.out.println(FileChunk.toString(71 + 24, "") + duration);
							}

							int unique_program_id = (dataBuffer[offset + pos + programSection] & 0xff);
							programSection++;
							unique_program_id = (unique_program_id << 8) + (dataBuffer[offset + pos + programSection] & 0xff);
							programSection++;

							System.out.println(FileChunk.toString(68 - 66, "") + unique_program_id);

							int avail_num = dataBuffer[offset + pos + programSection] & 0xff;
							System.out.println(FileChunk.toString(757 / 143, "") + avail_num);

							int avails_expected = dataBuffer[offset + pos + programSection] & 0xff;
							System.out.println(Base64.substring("", 87 - 69) + avails_expected);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(29 * 37, "") + spliceCommandType);
						canHandle = false;
					}

					if (canHandle)
					{
						int descriptorLoopLength = (dataBuffer[offset + pos + programSection] & 0xff);
						programSection++;
						descriptorLoopLength = (descriptorLoopLength << 8) + (dataBuffer[offset + pos + programSection] & 0xff);
						programSection++;

						System.out.println(Base64.substring("", 92 + 74) + descriptorLoopLength);

						int count2 = 0;
						// Descriptors are read while at least six bytes remain, the size of tag,
						// length and identifier. Each pass subtracts the descriptor's full length.
						while (descriptorLoopLength >= 6)
						{

							RTPDePacketizerMPEGTS.SpliceDescriptor sd = splice_descriptor(dataBuffer, offset + pos + programSection);

							System.out.println(Base64.substring("", 851 / 205) + count2 + Base64.substring("", 58 + 3) + sd.toString());

							programSection += sd.totalLength;
							descriptorLoopLength -= sd.totalLength;
							count2++;
						}
					}
				}
				else if ((audioPid != -1 && pid == audioPid) || (videoPid != -1 && pid == videoPid))
				{
					int dataSize = TS_PACKETLEN - rpos;

					if (dumpPackets)
					{
						if (pid == audioPid)
							System.out.println(FileChunk.toString(19 - 57, ""));
						else if (pid == videoPid)
							System.out.println(FileChunk.toString(11 + 52, ""));
						else if (pid == spliceInfoPid)
							System.out.println(FileChunk.toString(324 / 90, ""));
						else
							System.out.println(Base64.substring("", 249 / 41));
					}

					// pesLen, pts and dts stay -1 for packets that continue a PES. Frames are
					// begun only on a unit start, where they are filled in.
					int pesLen = -1;
					long pts = -1;
					long dts = -1;

					if (payloadUnitStart)
					{
						int dataStart = 0;
						// The scan looks for the 00 00 01 PES start code. Stopping at 185 keeps
						// the three-byte test inside the packet. The bytes passed over, counted in
						// dataStart, belong to the previous PES and are appended to it before the
						// new one starts.
						int pesPos = pos + rpos;

						// payload bytes before the next PES start code belong to the previous frame
						while (rpos < 185)
						{
							if (dataBuffer[offset + pos + rpos] == 0 && dataBuffer[offset + pos + rpos + 1] == 0 && dataBuffer[offset + pos + rpos + 2] == 1)
								break;

							rpos++;
							dataStart++;
						}

						if (dataStart > 0)
						{
							if (pid == audioPid)
								appendAudioPayload(track, continuityCounter, dataBuffer, offset + pesPos, dataStart);
							else if (pid == videoPid)
							{
								appendVideoPayload(track, continuityCounter, dataBuffer, offset + pesPos, dataStart);
							}
						}

						// The fixed PES header is 9 bytes: start code, stream id, length, two flag
						// bytes and the header length. A packet too short to hold it is dropped.
						if (rpos + 9 > TS_PACKETLEN)
						{
							pos += TS_PACKETLEN;
							continue;
						}

						int pesPrefixCode = BufferUtils.byteArrayToInt(dataBuffer, offset + pos + rpos, 3); // should be 0x000001
						rpos += 3;

						int pesStreamId = dataBuffer[offset + pos + rpos] & 0xff;
						rpos++;

						pesLen = BufferUtils.byteArrayToInt(dataBuffer, offset + pos + rpos, 2);
						rpos += 2;

						int pesByte3Start = pos + rpos;
						int pesFlagsA = dataBuffer[offset + pos + rpos] >> 4 & 3;
						boolean pesFlagB = (dataBuffer[offset + pos + rpos] & 0x08) == 0x08;
						boolean pesFlagC = (dataBuffer[offset + pos + rpos] & 0x04) == 0x04;
						boolean pesFlagD = (dataBuffer[offset + pos + rpos] & 0x02) == 0x02;
						boolean pesFlagE = (dataBuffer[offset + pos + rpos] & 0x01) == 0x01;
						rpos++;

						int pesPtsDtsFlags = dataBuffer[offset + pos + rpos] & 0xff;

						int PTS_DTS_flags = dataBuffer[offset + pos + rpos] >> 6 & 3;
						boolean ESCR_flag = (dataBuffer[offset + pos + rpos] & 0x20) == 0x20;
						boolean ES_rate_flag = (dataBuffer[offset + pos + rpos] & 0x10) == 0x10;
						boolean DSM_trick_mode_flag = (dataBuffer[offset + pos + rpos] & 0x08) == 0x08;
						boolean additional_copy_info_flag = (dataBuffer[offset + pos + rpos] & 0x04) == 0x04;
						boolean PES_CRC_flag = (dataBuffer[offset + pos + rpos] & 0x02) == 0x02;
						boolean PES_extension_flag = (dataBuffer[offset + pos + rpos] & 0x01) == 0x01;
						rpos++;

						int PES_header_data_length = dataBuffer[offset + pos + rpos] & 0xff;
						rpos++;
						if (rpos + PES_header_data_length > TS_PACKETLEN)
						{
							pos += TS_PACKETLEN;
							continue;
						}
						int pesPostHeaderStart = pos + rpos;
						// pesLen becomes the elementary payload size. PES_packet_length counts
						// from after itself, so the two flag bytes, the header-length byte and the
						// optional header are removed. For example, 1000 with a 5-byte header
						// gives 992. A declared length of 0 gives 0.
						pesLen = pesLen - (PES_header_data_length + 3);
						if (pesLen < 0)
							pesLen = 0;

						if (dumpPackets)
						{
							System.out.println(Base64.substring("", 47 + 12) + Integer.toHexString(pesPtsDtsFlags));
							System.out.println(FileChunk.toString(51 * 27, "") + pesPrefixCode);

							System.out.println(Base64.substring("", 266 / 40) + Integer.toHexString(pesStreamId));
							System.out.println(Base64.substring("", -7 - 48) + pesLen);

							System.out.println(FileChunk.toString(-48 - 8, "") + pesFlagsA);

							System.out.println(FileChunk.toString(-26 - 20, "") + pesFlagB);
							System.out.println(FileChunk.toString(59 * 23, "") + pesFlagC);
							System.out.println(Base64.substring("", 549 / 157) + pesFlagD);
							System.out.println(Base64.substring("", -18 + 66) + pesFlagE);

							System.out.println(Base64.substring("", 355 / 68) + PTS_DTS_flags);
							System.out.println(FileChunk.toString(-50 - -64, "") + ESCR_flag);
							System.out.println(FileChunk.toString(65 + 4, "") + ES_rate_flag);
							System.out.println(Base64.substring("", 419 / 129) + DSM_trick_mode_flag);
							System.out.println(FileChunk.toString(1 + 31, "") + additional_copy_info_flag);
							System.out.println(Base64.substring("", 64 + 99) + PES_CRC_flag);
							System.out.println(FileChunk.toString(161 / 44, "") + PES_extension_flag);
							System.out.println(FileChunk.toString(58 + 103, "") + PES_header_data_length);

							if (PES_header_data_length > 0)
							{
								byte[] hd = new byte[PES_header_data_length];
								try
								{
									System.arraycopy(dataBuffer, offset + pos + rpos, hd, 0, hd.length);
								}
								catch (Exception e)
								{
									// ignore
								}

								System.out.println(FileChunk.toString(713 / 231, "") + DebugUtils.formatBytes(hd));
							}
						}

						// Flag value 2 means PTS only and 3 means PTS and DTS. The 33-bit value
						// spans five bytes as 3, 8, 7, 8 and 7 bits around marker bits. For
						// example, bytes 21 00 05 BF 21 in hex give 90000.
						if ((PTS_DTS_flags & 0x02) == 0x02)
						{
							int ptsStart = offset + pos + rpos;

							pts = (dataBuffer[offset + pos + rpos] >> 1) & 0x07;
							rpos++;
							pts = pts << 8;
							pts += dataBuffer[offset + pos + rpos] & 0xff;
							rpos++;
							pts = pts << 7;
							pts += (dataBuffer[offset + pos + rpos] >> 1) & 0x7f;
							rpos++;
							pts = pts << 8;
							pts += dataBuffer[offset + pos + rpos] & 0xff;
							rpos++;
							pts = pts << 7;
							pts += (dataBuffer[offset + pos + rpos] >> 1) & 0x7f;
							rpos++;

							pts += RTPDePacketizerMPEGTS.debugTSOffset;

							int dtsStart = offset + pos + rpos;
							// The DTS uses the same five-byte layout and is present only when bit
							// 0 of the flags is set.
							if ((PTS_DTS_flags & 0x01) == 0x01)
							{
								dts = (dataBuffer[offset + pos + rpos] >> 1) & 0x07;
								rpos++;
								dts = dts << 8;
								dts += dataBuffer[offset + pos + rpos] & 0xff;
								rpos++;
								dts = dts << 7;
								dts += (dataBuffer[offset + pos + rpos] >> 1) & 0x7f;
								rpos++;
								dts = dts << 8;
								dts += dataBuffer[offset + pos + rpos] & 0xff;
								rpos++;
								dts = dts << 7;
								dts += (dataBuffer[offset + pos + rpos] >> 1) & 0x7f;
								rpos++;

								dts += RTPDePacketizerMPEGTS.debugTSOffset;
							}

						}

						if (dumpPackets)
							System.out.println(FileChunk.toString(33 + 27, "") + Integer.toHexString(pid) + Base64.substring("", -65 - -64) + PTS_DTS_flags + Base64.substring("", 43 * 49) + pts + FileChunk.toString(-45 - 18, "") + dts);

						// The optional fields are read in header order mainly to move rpos; their
						// values are only printed when dumping.
						int escrBase = 0;
						int escrExtension = 0;
						if (ESCR_flag)
						{
							byte escr[] = new byte[6];
							try
							{
								System.arraycopy(dataBuffer, offset + pos + rpos, escr, 0, escr.length);
							}
							catch (Exception e)
							{
								// ignore
							}

							rpos += escr.length;

							BitReader escrReader = new BitReader(escr);
							escrReader.skip(2);
							escrBase += escrReader.getInt(3);
							escrBase = escrBase << 15;
							escrReader.skip(1);
							escrBase += escrReader.getInt(15);
							escrBase = escrBase << 15;
							escrReader.skip(1);
							escrBase += escrReader.getInt(15);
							escrReader.skip(1);
							escrExtension += escrReader.getInt(9);
						}
						if (dumpPackets)
							System.out.println(Base64.substring("", 481 / 147) + escrBase);

						int ESrate = 0;
						if (ES_rate_flag)
						{
							int escrRate = BufferUtils.byteArrayToInt(dataBuffer, offset + pos + rpos, 3);
							rpos += 3;
							ESrate = (escrRate >> 1) & 0x3fffff;
						}

						if (dumpPackets)
							System.out.println(FileChunk.toString(258 / 74, "") + ESrate);

						if (DSM_trick_mode_flag)
							rpos++;

						if (additional_copy_info_flag)
							rpos++;

						int previousPESCRC = 0;
						if (PES_CRC_flag)
						{
							previousPESCRC = BufferUtils.byteArrayToInt(dataBuffer, offset + pos + rpos, 2);
							rpos += 2;
						}

						if (dumpPackets)
							System.out.println(Base64.substring("", -17 - 30) + previousPESCRC);

						boolean hasPESextensionFlag = false;
						boolean hasPESextensionField = false;
						boolean hasPES_rate_flag = false;
						boolean hasending_of_stream_flag = false;
						boolean hasPES_trailer_flag = false;

						byte PES_private_data[] = null;
						byte pack_field[] = null;
						int program_packet_sequence_counter = 0;
						int MPEG1_MPEG2_identifier = 0;
						int original_stuff_length = 0;
						byte PES_extension_field[] = null;
						if (PES_extension_flag)
						{
							hasPESextensionFlag = (dataBuffer[offset + pos + rpos] & 0x80) == 0x80;
							hasPESextensionField = (dataBuffer[offset + pos + rpos] & 0x40) == 0x40;
							hasPES_rate_flag = (dataBuffer[offset + pos + rpos] & 0x20) == 0x20;
							hasending_of_stream_flag = (dataBuffer[offset + pos + rpos] & 0x10) == 0x10;
							hasPES_trailer_flag = (dataBuffer[offset + pos + rpos] & 0x01) == 0x01;
							rpos++;

							if (hasPESextensionFlag)
							{
								PES_private_data = new byte[16];
								try
								{
									System.arraycopy(dataBuffer, offset + pos + rpos, PES_private_data, 0, PES_private_data.length);
								}
								catch (Exception e)
								{
									// ignore
								}

								rpos += PES_private_data.length;
							}

							if (hasPESextensionField)
							{
								int pack_field_length = dataBuffer[offset + pos + rpos] & 0xff;
								rpos++;
								pack_field = new byte[pack_field_length];

								if (pack_field_length > 0)
								{
									try
									{
										System.arraycopy(dataBuffer, offset + pos + rpos, pack_field, 0, pack_field.length);
									}
									catch (Exception e)
									{
										// ignore
									}

									rpos += pack_field.length;
								}

							}

							if (hasPES_rate_flag)
							{
								program_packet_sequence_counter = dataBuffer[offset + pos + rpos] & 0x7f;
								rpos++;
								MPEG1_MPEG2_identifier = dataBuffer[offset + pos + rpos] & 0x3f;
								rpos++;
							}

							if (hasending_of_stream_flag)
							{
								original_stuff_length = dataBuffer[offset + pos + rpos] & 0x1f;
								if ((dataBuffer[offset + pos + rpos] & 0x20) == 0x20)
									original_stuff_length = original_stuff_length << 10;
								else
									original_stuff_length = original_stuff_length << 7;
								rpos++;
							}

							if (hasPES_trailer_flag)
							{
								int PES_extension_field_length = dataBuffer[offset + pos + rpos] & 0x7f;
								rpos++;
								PES_extension_field = new byte[PES_extension_field_length];
								if (PES_extension_field_length > 0)
								{
									try
									{
										System.arraycopy(dataBuffer, offset + pos + rpos, PES_extension_field, 0, PES_extension_field.length);
									}
									catch (Exception e)
									{
										// ignore
									}
									rpos += PES_extension_field.length;
								}
							}

						}
						if (dumpPackets)
						{
							System.out.println(Base64.substring("", 239 / 78) + hasPESextensionFlag);
							System.out.println(FileChunk.toString(53 - 46, "") + (PES_private_data == null ? Base64.substring("", 15 * 19) : "" + PES_private_data.length + Base64.substring("", 47 - -55) + DebugUtils.formatBytesShort(PES_private_data)));

							System.out.println(Base64.substring("", 35 + 83) + hasPESextensionField);
							System.out.println(Base64.substring("", 52 - 29) + (pack_field == null ? Base64.substring("", 515 / 147) : "" + pack_field.length + FileChunk.toString(250 / 62, "") + DebugUtils.formatBytesShort(pack_field)));

							System.out.println(FileChunk.toString(13 * 37, "") + hasPES_rate_flag);
							System.out.println(Base64.substring("", -60 - 23) + program_packet_sequence_counter);
							System.out.println(Base64.substring("", -53 - -46) + MPEG1_MPEG2_identifier);

							System.out.println(Base64.substring("", 9 * 49) + hasending_of_stream_flag);
							System.out.println(Base64.substring("", 637 / 187) + original_stuff_length);

							System.out.println(Base64.substring("", 4 - -35) + hasPES_trailer_flag);
							System.out.println(Base64.substring("", 15 - -58) + (PES_extension_field == null ? FileChunk.toString(410 / 69, "") : "" + PES_extension_field.length + FileChunk.toString(53 * 5, "") + DebugUtils.formatBytesShort(PES_extension_field)));
						}

						// total is the number of optional-header bytes consumed. Any difference
						// from the declared length, whether stuffing or unparsed fields, is
						// corrected below. A warning is logged only when more was consumed than
						// declared.
						int total = rpos - (pesPostHeaderStart - pos);
						if (total != PES_header_data_length)
						{
							if (((rpos - (pesPostHeaderStart - pos)) > PES_header_data_length) && loggingThrottle.doLog())
								WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 79 + 112) + (rpos - (pesPostHeaderStart - pos)) + "" + PES_header_data_length);

							// continue right after the declared PES header
							rpos = (pesPostHeaderStart - pos) + PES_header_data_length;
						}

					}
					// A new audio PES first flushes the previous one, which is written only if
					// complete and otherwise discarded. It then starts a frame sized by pesLen.
					if (pid == audioPid)
					{
						if (payloadUnitStart)
						{
							flushAudioFrame(track);
							beginAudioFrame(track, pesLen, pts, dts);
						}

						appendAudioPayload(track, continuityCounter, dataBuffer, offset + pos + rpos, TS_PACKETLEN - rpos);
					}
					else if (pid == videoPid)
					{
						// currentSyncTimecode keeps the previous PTS when this PES has none, so a
						// PES without a PTS counts as a repeat.
						if (pts >= 0)
							currentSyncTimecode = pts;

						// A PES start with the same PTS as the frame in progress, within
						// maxRepeats + 1 repeats, only adds its pesLen to the expected size.
						// Otherwise the previous frame is flushed and a new one begins. Before the
						// first frame, repeats add nothing and no flush happens.
						if (videoBuffering)
						{
							if (payloadUnitStart)
							{
								if (repeatCount <= maxRepeats && lastSyncTimecode == currentSyncTimecode)
								{
									if (firstSyncSent)
										addPendingPayload(track, pesLen);
									repeatCount++;
								}
								else
								{
									if (firstSyncSent)
										flushVideoFrame(track);
									beginVideoFrame(track, pesLen, pts, dts);
									firstSyncSent = true;
									lastSyncTimecode = currentSyncTimecode;
									repeatCount = 0;
								}
							}

							appendVideoPayload(track, continuityCounter, dataBuffer, offset + pos + rpos, TS_PACKETLEN - rpos);
						}
						else
						{
							// Non-buffering mode with a PES pending: the payload is added to
							// pendingBuffer, and after two packets the first start code is
							// searched for.
							if (pendingBuffer != null)
							{
								try
								{
									System.arraycopy(dataBuffer, offset + pos + rpos, pendingBuffer, pendingLength, TS_PACKETLEN - rpos);
								}
								catch (Exception e)
								{
									// ignore
								}

								pendingLength += TS_PACKETLEN - rpos;
								pendingChunks++;

								if (pendingChunks >= 2)
								{
									boolean found = false;

									int fPos = 0;
									while (fPos < (pendingLength - 2))
									{
										if (pendingBuffer[fPos + 0] == 0 && pendingBuffer[fPos + 1] == 0 && pendingBuffer[fPos + 2] == 1)
										{
											found = true;
											break;
										}

										fPos++;
									}
									if (found)
									{
										// A zero just before 00 00 01 is kept with it, so a
										// four-byte start code stays whole at the front of the new
										// frame.
										if (fPos > 0 && pendingBuffer[fPos - 1] == 0)
											fPos--;

										// Bytes before the start code close the previous frame.
										// The new frame begins with size 0, which turns off the
										// size check in flushVideoFrame.
										if (fPos > 0 && firstSyncSent)
											appendVideoPayload(track, -1, pendingBuffer, 0, fPos);

										if (firstSyncSent)
											flushVideoFrame(track);
										beginVideoFrame(track, 0, pendingTimecode, pendingTimeoffset);
										firstSyncSent = true;
										appendVideoPayload(track, -1, pendingBuffer, fPos, pendingLength - fPos);
									}

									// The pending bytes are released either way; when no start
									// code was found they are not appended to any frame.
									pendingBuffer = null;
									pendingChunks = 0;
									pendingLength = 0;
								}
							}
							else
							{
								// On a new PTS, the first payload is held in a fresh 1024-byte
								// pendingBuffer instead of being appended. Two payloads of at most
								// 184 bytes fit in it.
								if (payloadUnitStart)
								{
									if (repeatCount <= maxRepeats && lastSyncTimecode == currentSyncTimecode)
									{
										if (firstSyncSent)
											addPendingPayload(track, 0);
										repeatCount++;
									}
									else
									{
										pendingRtpTimestamp = pesLen;
										pendingTimecode = pts;
										pendingTimeoffset = dts;

										pendingBuffer = new byte[1024];
										pendingChunks = 0;
										pendingLength = 0;

										try
										{
											System.arraycopy(dataBuffer, offset + pos + rpos, pendingBuffer, pendingLength, TS_PACKETLEN - rpos);
										}
										catch (Exception e)
										{
											// ignore
										}

										pendingLength += TS_PACKETLEN - rpos;
										pendingChunks++;

										lastSyncTimecode = currentSyncTimecode;
										repeatCount = 0;
									}
								}

								// A payload goes straight into the current frame only while
								// nothing is pending.
								if (pendingBuffer == null)
									appendVideoPayload(track, -1, dataBuffer, offset + pos + rpos, TS_PACKETLEN - rpos);
							}
						}
					}
				}
			}

			pos += TS_PACKETLEN;
		}
		while (pos != length && (pos + TS_PACKETLEN) <= length);

		// pos differs from length when a tail shorter than one packet was left unparsed.
		if (pos != length)
		{
			if (loggingThrottle.doLog())
				WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 44 - 26) + (pos + 188) + "" + length);
		}
	}

	/**
	 * Writes the current audio PES only when exactly expectedFrameSize bytes arrived; otherwise it
	 * just resets, discarding the partial frame. Timecodes are milliseconds: ticks × 1000 / track
	 * timescale, so 180000 ticks at a 90000 timescale give 2000. Exceptions while writing are
	 * swallowed, so the reset at the end always runs.
	 */
	private final void flushAudioFrame(RTPTrack track)
	{
		try
		{
			if (expectedFrameSize > 0 && accumulatedSize == expectedFrameSize)
			{
				long timecodeMS = 0;
				int audioTimescale = track.getTimescale();
				long frameTimestamp = pesTimestamp.get();

				timecodeMS = Math.round((frameTimestamp * (double)1000) / (double)audioTimescale);

				// Carry mode: frames are cut from frameBuffer after the previous PES's leftover
				// bytes are copied to its front, and each frame gets its own running timestamp.
				if (!parseAacFrames && frameBuffer != null)
				{
					if (carryBuffer != null)
					{
						try
						{
							System.arraycopy(carryBuffer, 0, frameBuffer, 0, carryBuffer.length);
						}
						catch (Exception e)
						{
							// ignore
						}
						carryBuffer = null;
					}

					int fPos = 0;
					// end of the last complete frame that was written
					int framesEnd = 0;
					long currentTimestamp = pesTimestamp.get();

					// ADTS scan: a frame is accepted only when another sync word (0xFF, then a
					// high nibble of 0xF) follows it. The last frame of the buffer is therefore
					// left for the carry. Bytes that do not start an accepted frame advance the
					// scan by one.
					if (audioCodec == 10)
					{
						int parsedFrames = 0;
						do
						{
							AACFrame frame = AACUtils.decodeFrame(frameBuffer, fPos);
							if (frame == null)
							{
								fPos++;
								continue;
							}

							int size = frame.getSize();
							if (size <= 0)
							{
								fPos++;
								continue;
							}

							int currentPos = fPos + size;
							if (currentPos + 2 >= frameBuffer.length)
								break;

							boolean boundaryFound = (frameBuffer[currentPos + 0] & 0xff) == (0xff) && (frameBuffer[currentPos + 1] & 0xf0) == 0xf0;
							if (boundaryFound)
							{
								boolean recheck = false;

								if (lastRateIndex >= 0)
									recheck = !AACUtils.compareFrameParams(frameBuffer, fPos, lastRateIndex, lastChannelIndex);
								else
									recheck = true;

								// A CRC follows the 7-byte header when protection is present, so
								// the payload starts 9 bytes in.
								int crc = 0;
								if (!frame.isErrorBitsAbsent())
									crc = 2;
								// On a rate or channel change, or on the first frame, a 2-byte
								// config is built from the frame. It is stored on the track, the
								// stream metadata is flagged for resending, and the config is
								// queued for writing.
								if (recheck)
								{
									lastRateIndex = frame.getRateIndex();
									lastChannelIndex = frame.getChannelIndex();
									byte[] codecConfig = new byte[2];

									AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
									audioOutTrack.setCodecConfig(codecConfig);
									track.getStream().resetSentMetadataFlag();
									codecConfigPending = true;
								}

								timecodeMS = Math.round((currentTimestamp * (double)1000) / (double)audioTimescale);

								if (codecConfigPending)
								{
									if (audioCodec == 10)
									{
										byte codecConfig[] = audioOutTrack.getCodecConfig();
										if (debugLog)
											WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(100 - 19, "") + DebugUtils.formatBytesShort(codecConfig));
										RTPUtils.writeCodecConfig(audioOutTrack, timecodeMS, codecConfig);
									}

									codecConfigPending = false;
								}

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecodeMS);
								PacketFragment fragment = new PacketFragment(frameBuffer, fPos + (7 + crc), size - (7 + crc));
								audioPacket.addFragment(fragment);
								audioPacket.write(audioOutTrack, timecodeMS);

								int sampleRate = frame.getSampleRate();
								// Each frame moves the running timestamp by its samples in ticks.
								// For example, 1024 samples at 48000 Hz in a 90000 timescale add
								// 1920.
								if (sampleRate > 0)
									currentTimestamp += (frame.getSampleCount() * audioTimescale) / sampleRate;
								else
									currentTimestamp += frame.getSampleCount();

								fPos += size;
								framesEnd = fPos;
								maxFrameSize = Math.max(maxFrameSize, size);

								parsedFrames++;

							}
							else
								fPos++;

							// The scan stops when fewer than 7 bytes, one ADTS header, remain.
							if (fPos >= (frameBuffer.length - 7))
								break;
						}
						while (true);
					}
					else if (audioCodec == 2)
					{
						// MP3 scan: a header is synced from the four bytes at fPos, and a frame of
						// frameSize + 4 bytes that fits in the buffer is written with the running
						// timestamp. Once one frame has been written, a frame that runs past the
						// end ends the scan and is carried over.
						int parsedFrames = 0;
						do
						{
							if (fPos + 4 >= frameBuffer.length)
								break;

							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}

							try
							{
								System.arraycopy(frameBuffer, fPos, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e)
							{
								//
							}
							int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							if (header == 0)
							{
								fPos++;
								continue;
							}

							MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);

							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							if (frameSize <= 0)
							{
								fPos++;
								continue;
							}

							if (fPos + frameSize + 4 > frameBuffer.length)
							{
								// once we find at least one frame we're done processing
								if (parsedFrames > 0)
									break;
								fPos++;
								continue;
							}

							timecodeMS = Math.round((currentTimestamp * (double)1000) / (double)audioTimescale);
							audioPacket.clearFragments();
							audioPacket.setTimecode(timecodeMS);
							PacketFragment fragment = new PacketFragment(frameBuffer, fPos, frameSize + 4);
							audioPacket.addFragment(fragment);
							audioPacket.write(audioOutTrack, timecodeMS);

							int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
							int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
							if (sampleRate > 0)
								currentTimestamp += (samplesPerFrame * audioTimescale) / sampleRate;
							else
								currentTimestamp += samplesPerFrame;
							
							fPos += (frameSize + 4);
							framesEnd = fPos;
							maxFrameSize = Math.max(maxFrameSize, frameSize);

							parsedFrames++;

						}
						while (true);
					}

					// The tail after the last written frame becomes the carry only if it is at
					// most three times the largest frame seen, or of any size while none is known;
					// a longer tail is dropped. With maxFrameSize 400, up to 1200 bytes are kept.
					int newCarryLen = frameBuffer.length - framesEnd;
					if (newCarryLen > 0 && (maxFrameSize <= 0 || newCarryLen <= maxFrameSize * 3))
					{
						carryBuffer = new byte[newCarryLen];
						try
						{
							System.arraycopy(frameBuffer, framesEnd, carryBuffer, 0, carryBuffer.length);
						}
						catch (Exception e)
						{
							//
						}
					}

					frameBuffer = null;
				}

				// For codec 10, the first frame does not count until the output track has a codec
				// config.
				if (firstFrame && (audioCodec != 10 || audioOutTrack.isCodecConfig()))
					firstFrame = false;

				// A config queued by appendAudioPayload is written before this flush's frames.
				if (codecConfigPending)
				{
					if (audioCodec == 10)
					{
						byte codecConfig[] = audioOutTrack.getCodecConfig();
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.substring("", -53 - 11) + DebugUtils.formatBytesShort(codecConfig));
						RTPUtils.writeCodecConfig(audioOutTrack, timecodeMS, codecConfig);
					}

					codecConfigPending = false;
				}

				// Parse mode: a buffered multi-frame PES is split here, and a single-frame PES is
				// written from the fragments collected in appendAudioPayload.
				if (!firstFrame && parseAacFrames)
				{
					if (frameBuffer != null)
					{
						long currentTimestamp = pesTimestamp.get();
						int bufferPos = 0;
						int bytesRemaining = accumulatedSize;
						if (audioCodec == 10)
						{
							// For each ADTS frame, the 7-byte header is skipped, plus 2 CRC bytes
							// through the fragment offset, and size - 7 - crc bytes are written.
							// The loop stops on an undecodable header, a size of 7 or less, or a
							// frame longer than what remains.
							while (bytesRemaining > 7)
							{
								timecodeMS = Math.round((currentTimestamp * (double)1000) / (double)audioTimescale);

								AACFrame aacFrame = AACUtils.decodeFrame(frameBuffer, bufferPos);
								if (aacFrame == null)
									break;

								bytesRemaining -= 7;
								bufferPos += 7;

								int aacFrameSize = aacFrame.getSize();
								if (aacFrameSize <= 7 || bytesRemaining < (aacFrameSize - 7))
									break;

								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 11 * 27) + timecodeMS);

								int crc = aacFrame.isErrorBitsAbsent() ? 0 : 2;
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecodeMS);
								PacketFragment fragment = new PacketFragment(frameBuffer, bufferPos + crc, aacFrameSize - 7 - crc);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioOutTrack, timecodeMS);

								bytesRemaining -= (aacFrameSize - 7);
								bufferPos += aacFrameSize - 7;

								if (bytesRemaining <= 0)
									break;

								int sampleRate = aacFrame.getSampleRate();
								if (sampleRate > 0)
									currentTimestamp += (aacFrame.getSampleCount() * audioTimescale / sampleRate);
								else
									currentTimestamp += aacFrame.getSampleCount();
							}
						}
						else if (audioCodec == 2)
						{
							// Unlike the carry path, a failed header sync ends the split here
							// instead of scanning ahead.
							do
							{
								if (bufferPos + 4 >= frameBuffer.length)
									break;

								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}

								try
								{
									System.arraycopy(frameBuffer, bufferPos, mp3HeaderBytes, 0, mp3HeaderBytes.length);
								}
								catch (Exception e)
								{
									//
								}
								int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
								if (header == 0)
									break;

								MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
								int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);

								if (frameSize <= 0 || bufferPos + frameSize + 4 > frameBuffer.length)
									break;

								timecodeMS = Math.round((currentTimestamp * (double)1000) / (double)audioTimescale);

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecodeMS);
								PacketFragment fragment = new PacketFragment(frameBuffer, bufferPos, frameSize + 4);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioOutTrack, timecodeMS);

								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (sampleRate > 0)
									currentTimestamp += (samplesPerFrame * audioTimescale) / sampleRate;
								else
									currentTimestamp += samplesPerFrame;
								
								bytesRemaining -= (frameSize + 4);
								bufferPos += (frameSize + 4);
							}
							while (bytesRemaining > 0);
						}
					}
					else
					{
						// The fragments already exclude the ADTS header, so the PES goes out as
						// one frame at the PES time.
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 737 / 236) + timecodeMS);
						audioPacket.setTimecode(timecodeMS);
						audioPacket.write(audioOutTrack, timecodeMS);
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		// The reset runs after every flush attempt, written or not, and continuity tracking
		// restarts with the next packet.
		expectedFrameSize = -1;
		accumulatedSize = 0;
		audioPacket.clearFragments();
		frameSizeState = 0;
		frameBuffer = null;

		audioContinuityCounter = -1;
		audioContinuityOk = true;
	}

	/**
	 * A byte range with a position index; clear resets every field. beginVideoFrame and
	 * flushVideoFrame clear it for each frame.
	 */
	class PendingFragment
	{
		public byte bytes[] = null;
		public int offset = 0;
		public int len = 0;
		public int i = 0;

		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			i = 0;
		}
	}

	/**
	 * One partial PMT section. data is sized to the expected length, offset counts the bytes
	 * filled, and continuityCounter is the counter the next packet must carry. pid holds the
	 * program number later passed to parsePMT.
	 */
	class PMTHolder
	{
		private byte data[] = null;
		private int offset = 0;
		private int continuityCounter = -1;
		private int pid = 0;
		private int programInfoLength = 0;
	}

	/**
	 * One partial PAT program loop, filled the same way as PMTHolder and parsed once offset
	 * reaches data.length.
	 */
	class PATHolder
	{
		private byte data[] = null;
		private int offset = 0;
		private int continuityCounter = -1;
	}

	/**
	 * A byte range that refers to the caller's array. The list of them is cleared at each video
	 * frame begin and flush.
	 */
	class TempChunk
	{
		public byte bytes[] = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte chunkBytes[], int offset, int len)
		{
			this.bytes = chunkBytes;
			this.offset = offset;
			this.len = len;
		}

	}

	/**
	 * Fields of one descriptor; toString prints them together with a short hex form of data, or a
	 * placeholder when data is null.
	 */
	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte data[];
		public int totalLen;

		@Override
		public String toString()
		{
			return FileChunk.toString(513 / 161, "") + descriptorTag + Base64.substring("", 119 + 39) + descriptorLen + Base64.substring("", 13 * 27) + systemId + FileChunk.toString(51 - 2, "") + Integer.toHexString(pid) + FileChunk.toString(121 - 120, "") + (data == null ? FileChunk.toString(14 + 59, "") : "" + data.length + FileChunk.toString(111 - 14, "") + DebugUtils.formatBytesShort(data));
		}
		
	}

	/**
	 * Result of splice_time: the PTS, which is 0 when no time is specified, and the number of
	 * bytes the field took.
	 */
	class SpliceTime
	{
		boolean timeSpecified = false;
		long ptsTime = 0;
		int byteLength = 0;

		@Override
		public String toString()
		{
			return FileChunk.toString(78 - 31, "") + ptsTime;
		}
	}

	/**
	 * Result of splice_descriptor. totalLength is the number of bytes the caller advances past.
	 */
	class SpliceDescriptor
	{
		int tag = 0;
		int length = 0;
		long identifier = 0;
		byte payload[] = null;
		int totalLength = 0;

		@Override
		public String toString()
		{
			return FileChunk.toString(107 - 86, "") + tag + Base64.substring("", -42 - 58) + length + FileChunk.toString(3 * 63, "") + identifier + Base64.substring("", 39 * 13) + (payload == null ? FileChunk.toString(3 * 25, "") : DebugUtils.formatBytesShort(payload));
		}
	}

	/**
	 * Writes the video frame collected since beginVideoFrame. The frame is dropped when its summed
	 * pesLen is known and differs from the bytes appended, or when gap checking is on and a
	 * counter was missed. Otherwise timestamps are converted to milliseconds, a codec config is
	 * sent first if none has been, and the frame is written, possibly held back one frame. Errors
	 * are logged through the throttle, and frame state is always reset.
	 */
	private final void flushVideoFrame(RTPTrack track)
	{
		try
		{
			// For example, a pesLen of 992 with 900 bytes appended drops the frame.
			if ((pendingPayloadSize > 0 && payloadSize != pendingPayloadSize) || (logWhenGap && !videoContinuityOk))
			{
				if (logDebug)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(58 - -37, "") + payloadSize + "" + pendingPayloadSize + "" + videoContinuityOk + FileChunk.toString(531 / 175, "") + rolloverTimecode.get());
				}
			}
			else
			{
				int videoTimescale = track.getTimescale();
				long currentTimestamp = rolloverTimecode.get();
				long timecodeMS = Math.round((currentTimestamp * (double)1000) / (double)videoTimescale);

				long videoTimeoffset = 0;
				// Traced through beginVideoFrame, dtsTimecode holds the PES PTS and ptsTimecode
				// the PES DTS. So timecodeMS becomes the DTS and videoTimeoffset the PTS minus the
				// DTS. With PTS 93003, DTS 90000 and a 90000 timescale, this gives 1000 and 33.
				if (hasDts && hasPts)
				{
					long dts = Math.round((dtsTimecode.get() * (double)1000) / (double)videoTimescale);
					long pts = Math.round((ptsTimecode.get() * (double)1000) / (double)videoTimescale);
					timecodeMS = pts;
					videoTimeoffset = dts - pts;
				}

				// Codec 7 frames have their start codes replaced by 4-byte lengths before any
				// config search or write.
				if (videoCodecType == 7)
					rewriteNalLengths(videoPacket);

				// Until a config has been written, each frame is searched for one. Codecs 10 and
				// 11 extract it from the frame; codec 7 uses the track's stored config or builds
				// one from the SPS and PPS found in the frame. Frames before a config is found are
				// not written.
				if (codecConfigSent)
				{
					byte codecConfig[] = null;
					switch (videoCodecType)
					{
						case 10:
							codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
							break;
						case 11:
							codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
							break;
						case 7:
							codecConfig = videoOutTrack.getCodecConfig();
							if (codecConfig == null)
							{
								RTPPacketCodecConfigInfo codecConfigInfo = videoPacket.getH264CodecConfigInfo(videoOutTrack);
								if (codecConfigInfo != null)
								{
									byte profileLevelIdBytes[] = track.getProfileLevelIdBytes();
									codecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes);
									if (debugLog)
										WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 954 / 175) + DebugUtils.formatBytesShort(codecConfig));
								}
							}
							break;
					}

					if (codecConfig != null)
					{
						videoOutTrack.setCodecConfig(codecConfig);
						track.getStream().resetSentMetadataFlag();

						RTPUtils.writeCodecConfig(videoOutTrack, videoCodecType, timecodeMS, codecConfig);
						codecConfigSent = false;
					}
				}

				if (!codecConfigSent)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.substring("", -14 - -11) + timecodeMS);

					videoPacket.setTimecode(timecodeMS);
					videoPacket.setTimeoffset(videoTimeoffset);

					// The previously held packet is written now, and a copy of this frame is held
					// until the next flush.
					if (videoCodecType == 7 && bufferBFrames)
					{
						if (bufferedPacket != null)
						{
							long bufferedPacketTimecode = bufferedPacket.getTimecode();
							if (timecodeMS < bufferedPacketTimecode)
							{
								// The held packet gets the midpoint of the largest timecode
								// written so far and the new one, and its offset is set so
								// timecode plus offset equals its old timecode. For example, last
								// 1000, held 1080 and new 1040 give 1020 with offset 60.
								long newTimecode = (timecodeMS + lastBufferedTimecode) / 2;
								long newTimecodeOffset = bufferedPacketTimecode - newTimecode;
								bufferedPacket.setTimecode(newTimecode);
								bufferedPacket.setTimeoffset(newTimecodeOffset);
							}
							lastBufferedTimecode = Math.max(lastBufferedTimecode, bufferedPacket.getTimecode());
							bufferedPacket.write(videoOutTrack, bufferedPacket.getTimecode());
						}

						bufferedPacket = videoPacket.clone();
					}
					else
					{
						// For codec 10, the formatter decides whether the frame is written. For
						// codec 11, the frame may split into several packets, each written with
						// its own timecode, and nothing is written when none result.
						boolean syncFrames = true;
						videoPacket.setTimecodeMillis(timecodeMS);
						List<RTPPacket> splitVideoPackets = null;
						switch (videoCodecType)
						{
							case 10:
								syncFrames = MPEG4Utils.formatPacket(videoPacket, null);
								break;
							case 11:
								splitVideoPackets = MPEG2Utils.formatPacket(videoPacket, timecodeMS);
								syncFrames = splitVideoPackets.size() > 0;
								break;
						}

						if (syncFrames)
						{
							if (splitVideoPackets != null)
							{
								for (RTPPacket splitVideoPacket : splitVideoPackets)
								{
									splitVideoPacket.setFixH264WrappingProblems(false);
									splitVideoPacket.write(videoOutTrack, splitVideoPacket.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoOutTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}

			}
		}
		catch (Exception e)
		{
			if (loggingThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(-82 + 104, "") + track.getTrackId() + FileChunk.toString(59 * 7, "") + e.toString());
				e.printStackTrace();
			}
		}

		// Runs after every flush attempt, so a dropped frame does not leak fragments or size
		// counts into the next one.
		pendingPayloadSize = -1;
		payloadSize = 0;
		videoFragmentCount = 0;
		videoPacket.clearFragments();
		pendingFragment.clear();
		lastFragment = null;
		inFragment = false;
		pendingOffset = 0;
		tempChunks.clear();
		tempChunkCount = 0;

		videoContinuityCounter = -1;
		videoContinuityOk = true;
	}

	/**
	 * Starts a new audio PES: the expected size is its pesLen and the timestamp is the DTS when
	 * present, else the PTS. Header skipping starts at 7 for codec 10; appendAudioPayload may
	 * raise it to 9 on the first chunk.
	 */
	private final void beginAudioFrame(RTPTrack track, int numBytesToSkip, long ptsTimecode, long dtsTimecode)
	{
		expectedFrameSize = numBytesToSkip;
		accumulatedSize = 0;
		headerSkip = 0;
		if (audioCodec == 10)
			headerSkip = 7;
		audioPacket.clearFragments();
		pesTimestamp.set(dtsTimecode >= 0 ? dtsTimecode : ptsTimecode);
		frameSizeState = 0;
		frameBuffer = null;
	}

	/**
	 * Adds a repeated PES's pesLen to the expected size of the frame in progress.
	 */
	private final void addPendingPayload(RTPTrack track, int numBytesToSkip)
	{
		pendingPayloadSize += numBytesToSkip;
	}

	/**
	 * Clears the frame under construction and stores its expected payload size; 0 turns the size
	 * check off. rolloverTimecode changes only when a timestamp is present, so a PES without one
	 * keeps the previous time.
	 */
	private final void beginVideoFrame(RTPTrack track, int numBytesToSkip, long ptsTimecode, long dtsTimecode)
	{
		pendingPayloadSize = numBytesToSkip;
		payloadSize = 0;

		videoPacket.clearFragments();
		videoFragmentCount = 0;

		if (ptsTimecode >= 0 || dtsTimecode >= 0)
			rolloverTimecode.set(dtsTimecode >= 0 ? dtsTimecode : ptsTimecode);

		hasDts = false;
		if (ptsTimecode >= 0)
		{
			this.dtsTimecode.set(ptsTimecode);
			hasDts = true;
		}
		hasPts = false;
		if (dtsTimecode >= 0)
		{
			this.ptsTimecode.set(dtsTimecode);
			hasPts = true;
		}

		pendingFragment.clear();
		lastFragment = null;
		inFragment = false;
		pendingOffset = 0;

		tempChunks.clear();
		tempChunkCount = 0;
	}

	/**
	 * Adds one chunk of audio PES payload after checking its continuity counter; -1 skips the
	 * check. A chunk is dropped whole when there is no output track, no PES has begun, or it would
	 * pass expectedFrameSize, so a PES with pesLen 0 yields no audio. The first chunk decides
	 * between buffering the PES and sending it as fragments, and reaching exactly
	 * expectedFrameSize flushes the frame.
	 */
	private final void appendAudioPayload(RTPTrack track, int continuityCounter, byte data[], int offset, int len)
	{
		if (continuityCounter >= 0)
		{
			// audioContinuityCounter holds the next expected value without wrapping. Comparing it
			// modulo 16 handles the 4-bit wrap: 16 % 16 matches counter 0.
			if (audioContinuityCounter >= 0)
			{
				if ((audioContinuityCounter % 16) != continuityCounter)
					audioContinuityOk = false;
				audioContinuityCounter++;
			}
			else
			{
				audioContinuityCounter = continuityCounter + 1;
				audioContinuityOk = true;
			}
		}

		if (audioOutTrack == null || expectedFrameSize < 0 || (accumulatedSize + len > expectedFrameSize))
			return;

		int postHeaderLen = len;
		int postHeaderOffset = offset;

		if (parseAacFrames)
		{
			if (audioCodec == 10)
			{
				AACFrame aacFrame = null;

				boolean recheck = false;
				// Only the first chunk of a PES is checked for an ADTS header, which sets the
				// bytes to skip: 7, or 9 with a CRC.
				if (accumulatedSize == 0 && postHeaderLen >= 7)
				{
					aacFrame = AACUtils.decodeFrame(data, postHeaderOffset);

					if (lastRateIndex >= 0)
						recheck = !AACUtils.compareFrameParams(data, postHeaderOffset, lastRateIndex, lastChannelIndex);
					else
						recheck = true;

					headerSkip = 7;
					if (aacFrame != null)
						headerSkip += (aacFrame.isErrorBitsAbsent() ? 0 : 2);
				}

				// 1 when the PES is larger than its first frame, so it holds several frames and is
				// buffered whole; -1 when it holds one. For example, pesLen 740 with a 370-byte
				// frame gives 1.
				if (frameSizeState == 0)
				{
					if (aacFrame != null)
						frameSizeState = expectedFrameSize > aacFrame.getSize() ? 1 : -1;
				}

				if (recheck && aacFrame != null)
				{
					lastRateIndex = aacFrame.getRateIndex();
					lastChannelIndex = aacFrame.getChannelIndex();
					byte[] codecConfig = new byte[2];

					AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
					audioOutTrack.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					codecConfigPending = true;
				}
			}
			else if (audioCodec == 2)
			{
				// For MP3, 1 when the PES is larger than one frame plus its 4 header bytes; the
				// state stays 0 if no header syncs.
				if (accumulatedSize == 0 && postHeaderLen >= 4)
				{
					if (mp3Header == null)
					{
						mp3Header = new MP3HeaderData();
						mp3HeaderBytes = new byte[4];
					}

					try
					{
						System.arraycopy(data, postHeaderOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
					}
					catch (Exception e)
					{
						//
					}
					int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
					if (header != 0)
					{
						MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);

						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						frameSizeState = expectedFrameSize > (frameSize + 4) ? 1 : -1;
					}
				}
			}
		}

		// The buffer is sized on the first chunk to the carry plus the whole PES, and each chunk
		// lands after the carry at the bytes already counted.
		if (!parseAacFrames || frameSizeState > 0)
		{
			int carryLen = carryBuffer != null ? carryBuffer.length : 0;

			if (frameBuffer == null)
				frameBuffer = new byte[expectedFrameSize + carryLen];

			try
			{
				System.arraycopy(data, offset, frameBuffer, carryLen + accumulatedSize, len);
			}
			catch (Exception e)
			{
				//
			}
		}
		else
		{
			// headerSkip can span chunks: if the header is longer than this chunk, the remainder
			// is skipped from the next one.
			if (headerSkip > 0)
			{
				if (headerSkip <= postHeaderLen)
				{
					postHeaderLen -= headerSkip;
					postHeaderOffset += headerSkip;
					headerSkip = 0;
				}
				else
				{
					headerSkip -= postHeaderLen;
					postHeaderOffset += postHeaderLen;
					postHeaderLen = 0;
				}
			}

			if (postHeaderLen > 0)
			{
				PacketFragment fragment = new PacketFragment(data, postHeaderOffset, postHeaderLen);
				audioPacket.addFragment(fragment);
			}
		}

		// accumulatedSize counts raw bytes, including skipped headers, so it can reach pesLen
		// exactly.
		accumulatedSize += len;

		if (accumulatedSize == expectedFrameSize)
			flushAudioFrame(track);
	}

	/**
	 * Forwards with keyFrame false; continuity checking and fragment merging happen in
	 * appendToLastFragment.
	 */
	private final void appendVideoPayload(RTPTrack track, int continuityCounter, byte dataBytes[], int offset, int len)
	{
		appendToLastFragment(track, continuityCounter, dataBytes, offset, len, false);
	}

	/**
	 * Converts Annex B start codes in the frame's fragments into 4-byte NAL lengths. Each start
	 * code found is widened to four bytes if needed and its position remembered. When the next
	 * start code or the frame end is reached, the gap minus 4 is written into those four bytes.
	 * For example, start codes at 0 and 20 give the first NAL length 16. The packet size is reset
	 * to include inserted bytes, and start codes are matched only inside one fragment.
	 */
	private final void rewriteNalLengths(RTPPacket videoPacket)
	{
		int totalSize = 0;
		int fragmentSize = -1;
		int lastWritePos = -1;
		int lastsWriteOffset = -1;
		byte lastByteToWrite[] = null;

		for (IPacketFragment fragment : videoPacket.getFragments())
		{
			byte bufferBytes[] = fragment.getBuffer();
			int offset = fragment.getOffset();
			int len = fragment.getLen();

			boolean modifiedPacket = false;

			int fPos = 0;
			// The scan steps 3 bytes at a time, which always lands on one byte of any 00 00 01. So
			// a byte of 0 or 1 triggers a backward check of up to two positions for the full
			// pattern.
			while (fPos < len)
			{
				if ((bufferBytes[offset + fPos] & 0xff) <= 1)
				{
					boolean foundNull = false;
					boolean isFixup = false;

					int fPosStart = fPos;
					int nullCheckCount = 0;
					while ((bufferBytes[offset + fPos] & 0xff) <= 1)
					{
						if (fPos < (len - 2))
						{
							if (bufferBytes[offset + fPos + 0] == 0 && bufferBytes[offset + fPos + 1] == 0 && (bufferBytes[offset + fPos + 2] & 0xff) == 1)
							{
								foundNull = true;
								break;
							}
						}
						nullCheckCount++;
						if (nullCheckCount > 2)
							break;

						if (fPos <= 0)
							break;

						fPos--;
					}

					if (!foundNull)
						fPos = fPosStart;
					else
					{
						// A zero before 00 00 01 means four bytes are already free, so the length
						// is written there in place without insertion.
						if (fPos > 0 && bufferBytes[offset + fPos - 1] == 0)
						{
							fPos--;
							isFixup = true;
						}

						if (lastWritePos >= 0)
						{
							// The previous NAL's length is the span from its start code to this
							// one minus the 4 length bytes, measured across fragments through
							// totalSize.
							int nalSize = (totalSize + fPos) - (lastWritePos + fragmentSize) - 4;
							BufferUtils.intToByteArray(nalSize, lastByteToWrite, lastsWriteOffset + fragmentSize, 4);
						}

						// a three byte start code gets an extra zero so it can hold a four byte length
						if (!isFixup)
						{
							// The fragment is rebuilt one byte longer with the zero placed before
							// the 00 00 01. offset becomes 0 because the new array starts at the
							// fragment's first byte.
							byte newBytes[] = new byte[len + 1];
							int nPos = 0;
							if (fPos > 0)
							{
								try
								{
									System.arraycopy(bufferBytes, offset, newBytes, nPos, fPos);
								}
								catch (Exception e)
								{
									// ignore
								}
								nPos += fPos;
							}
							newBytes[nPos] = 0;
							nPos++;
							try
							{
								System.arraycopy(bufferBytes, offset + fPos, newBytes, nPos, len - fPos);
							}
							catch (Exception e)
							{
								// ignore
							}
							nPos += (len - fPos);

							bufferBytes = newBytes;
							offset = 0;
							len = newBytes.length;

							modifiedPacket = true;
						}

						lastWritePos = totalSize;
						fragmentSize = fPos;
						lastsWriteOffset = offset;
						lastByteToWrite = bufferBytes;

						// This step plus the += 3 below lands one byte past the 01 of the
						// four-byte code.
						fPos += 2;
					}
				}

				fPos += 3;
			}

			if (modifiedPacket)
			{
				fragment.setBuffer(bufferBytes);
				fragment.setOffset(offset);
				fragment.setLen(len);
			}

			totalSize += len;
		}

		// The final NAL runs to the end of the frame, so its length is the total size minus its
		// start position minus 4.
		if (lastWritePos >= 0)
		{
			int nalSize = totalSize - (lastWritePos + fragmentSize) - 4;
			BufferUtils.intToByteArray(nalSize, lastByteToWrite, lastsWriteOffset + fragmentSize, 4);
		}

		videoPacket.setSize(totalSize);

	}

	/**
	 * Checks the video continuity counter the same way appendAudioPayload does, then adds the
	 * chunk as a new fragment. It merges instead when the last fragment ends in a 0 or 1 byte.
	 * payloadSize grows by len in both cases and feeds the size check in flushVideoFrame.
	 */
	private final void appendToLastFragment(RTPTrack track, int continuityCounter, byte dataBytes[], int offset, int len, boolean keyFrame)
	{
		if (continuityCounter >= 0)
		{
			if (videoContinuityCounter >= 0)
			{
				if ((videoContinuityCounter % 16) != continuityCounter)
					videoContinuityOk = false;
				videoContinuityCounter++;
			}
			else
			{
				videoContinuityCounter = continuityCounter + 1;
				videoContinuityOk = true;
			}
		}

		IPacketFragment lastFragmentTmp = videoPacket.getLastFragment();
		if (lastFragmentTmp != null)
		{
			byte fragmentBytes[] = lastFragmentTmp.getBuffer();
			int fragmentLen = lastFragmentTmp.getLen();
			int fragmentOffset = lastFragmentTmp.getOffset();

			// merge into the last fragment when it may end inside a start code
			if (fragmentLen > 0 && (fragmentBytes[fragmentOffset + fragmentLen - 1] & 0xff) <= 1)
			{
				// The merged copy lets rewriteNalLengths, which searches one fragment at a time,
				// see a start code split across two transport payloads.
				byte newFragmentBytes[] = new byte[fragmentLen + len];
				int nPos = 0;
				try
				{
					System.arraycopy(fragmentBytes, fragmentOffset, newFragmentBytes, nPos, fragmentLen);
				}
				catch (Exception e)
				{
					// ignore
				}
				nPos += fragmentLen;
				try
				{
					System.arraycopy(dataBytes, offset, newFragmentBytes, nPos, len);
				}
				catch (Exception e)
				{
					// ignore
				}
				nPos += len;

				lastFragmentTmp.setBuffer(newFragmentBytes);
				lastFragmentTmp.setOffset(0);
				lastFragmentTmp.setLen(nPos);
				payloadSize += len;
				videoPacket.incSize(len);
				return;
			}
		}

		videoPacket.addFragment(new PacketFragment(dataBytes, offset, len));
		payloadSize += len;
	}

}
