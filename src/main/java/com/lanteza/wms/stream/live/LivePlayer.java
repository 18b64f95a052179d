/*
 * Feeds the packets of a live stream's cache to one playing client, one call at a time. Each play
 * call takes either the single key frame path (playLen of 0) or the continuous path, which resumes
 * from the last sequence number sent, rebases timecodes on the first packet sent, and adds
 * per-type byte and packet counts to the caller's totals array. Between calls the player keeps its
 * position, its start-up flags, and trackers that tie written bytes to timecodes, so it can
 * estimate client lag and drop video frame types or audio. A switch that switchName installs is
 * resolved over several calls and finished inside playAll. Once the key frame snapshot or the play
 * length is done, later calls write nothing until a reset.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Source of LiveTracker sequence numbers. Each tracker constructor pre-increments it, so the
	 * first tracker gets 1 and any tracker created later compares greater, which the
	 * trackerStartSeq check relies on.
	 */
	protected long trackerSeqSource = 0;
	protected IMediaStreamPlay stream = null;
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;
	/**
	 * Sequence number of the last cached packet consumed by the continuous path. -1 makes the next
	 * call start at the head of the cache, or at the instant-on position.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	/**
	 * Last rebased timecode sent, of any type. updateLoggingValues and the reset paths also report
	 * it as the total play time.
	 */
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent, subtracted from later timecodes so that output
	 * starts at 0. With sendOriginalTimecodes it is set to 0 instead, so later packets keep their
	 * absolute timecodes. It is -1 until something is sent.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * True until the start-up sequence (start metadata, first key frame, codec config) has been
	 * written. Several one-time steps key off it.
	 */
	protected boolean sendFirstKeyFrame = true;
	/**
	 * When true, the next continuous call re-reads the client's capabilities. It is cleared after
	 * one check and restored by a reset.
	 */
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	/**
	 * sentPlayStart marks that a live play start reached the client. sendPlayStop marks that a
	 * matching stop is owed before any later start.
	 */
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;	
	/**
	 * While true, video packets are skipped until a key frame arrives. It is raised after a
	 * sequence gap, after heavy frame dropping, or when video is turned back on.
	 */
	protected boolean waitForKeyFrame = true;
	protected long lastTCOffset = 0;
	/**
	 * Bit mask of the video frame types let through, indexed by frame type minus one: 7 passes
	 * every type, 3 the first two, 1 only the first, 0 none (see testVideoFrame).
	 */
	protected int lastTCFilter = 7;
	/**
	 * Tracker for the packets written by the previous continuous call. Its lastTC is the newest
	 * absolute timecode handed to the output.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Cache span that the instant-on start deliberately left unsent. It is subtracted from the lag
	 * estimate so that the intended buffer is not counted as lag.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * trackerSeq of the first tracker of the current play session. Acknowledgements for older
	 * trackers are ignored when measuring lag.
	 */
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	/**
	 * Buffer-fill wait settings. waitForBufferFillStarTime holds the time of the first waiting
	 * call, or -1 before any wait.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper bound in milliseconds on the buffer-fill wait, combined with the client's buffer time
	 * through Math.min.
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	/**
	 * Minimum span, measured back from the newest packet, that the enhanced-seek instant-on start
	 * wants before its chosen key frame. Zero or less takes the first qualifying key frame.
	 */
	protected int instantOnBufferTime = 0;
	
	/**
	 * Lag thresholds in milliseconds. Once the estimated lag exceeds one, the matching class of
	 * frames, or all audio, is dropped.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;

	/**
	 * Receive settings seen on the previous call. They are compared with the current ones to
	 * detect when audio or video is switched on or off.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	
	/**
	 * Play range from setName. A playLen of 0 selects the single key frame path, a positive value
	 * ends playback once the rebased timecode reaches it, and -1 plays without end.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;
	/**
	 * Set once the key frame snapshot or the play length is complete. Both play paths then return
	 * 0 until resetInternal clears it.
	 */
	protected boolean playlistEnd = false;
	/**
	 * Records that the cache was seen empty. After that the instant-on start runs only when
	 * waitForBufferFill is set.
	 */
	protected boolean bufferEmptyOnce = false;
	/**
	 * Monitor held by the play paths, close and resetInternal while they touch position and switch
	 * state.
	 */
	protected Object lock = new Object();
	
	/**
	 * Pending switch installed by switchName. It is cleared when playAll completes the switch or
	 * when the player is reset.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	
	protected boolean sendOriginalTimecodes = false;
	
	/**
	 * Running count of packets written through packetOutput. startPacketsSent snapshots it at the
	 * start of each play call, so a burst start precedes the first packet of a call and a burst
	 * end follows only when something was written.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	/**
	 * Passed through to StreamUtils.packetOutput. It is recomputed after each continuous call from
	 * the moving average packet size.
	 */
	protected boolean referenceWrite = true;
	/**
	 * Ring of the last eight nonzero packet sizes. The running total and the count of sizes ever
	 * recorded give a moving average without rescanning.
	 */
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;

	/**
	 * When false, isBurstCapable is never refreshed, so burst markers stay off.
	 */
	private boolean checkBurstCapable = true;

	/**
	 * Created in init only when timecode debugging is enabled. While it is null, no timing logs
	 * are produced.
	 */
	private PacketTimecodeDebug timecodeDebug = null;

	/**
	 * Keeps the play handle. Every client-facing write goes through its parent stream, while the
	 * stream passed to each play call supplies the packets.
	 */
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replacing the lock lets this player share a monitor with other objects. It should happen
	 * before play calls begin, because those calls synchronize on whichever object is current.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * True only when a client is attached and its version test against an empty version list
	 * returns zero or more. The result decides whether start-up frames are framed by enhanced-seek
	 * marker packets.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return (client.testFlashVersion(new int[] { }) >= 0);
		return false;
	}

	/**
	 * Same client version test as isEnhancedSeekCapable. Its result turns the burst start and end
	 * markers on or off.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return (client.testFlashVersion(new int[] { }) >= 0);
		return false;
	}

	/**
	 * Writes the stream's burst start bytes when bursts are enabled. Write exceptions are caught
	 * and dropped without any report.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstStartStop = stream.getBurstStartStop(true);
			try
			{
				out.write(burstStartStop);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Counterpart of sendBurstStart, writing the burst end bytes under the same condition and with
	 * the same error handling.
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstStartStop = stream.getBurstStartStop(false);
			try
			{
				out.write(burstStartStop);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Every packet write goes through here. When nothing has been written yet in the current play
	 * call (the count still equals the snapshot), the burst start goes out first. Returns the
	 * bytes reported by StreamUtils.packetOutput under the current referenceWrite setting.
	 */
	protected int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long timecode, AMFObj sendObj, byte[] buf, int chunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(out, stream);
		packetsSent++;
		return StreamUtils.packetOutput(out, stream, packet, timecode, sendObj, buf, chunkSize, referenceWrite);
	}
	
	/**
	 * Writes a switch sequence at one timecode: an empty audio packet, a five-byte video packet
	 * when firstByte names codec 7, play status and play start, the empty audio packet again, and
	 * then a seek sync message plus metaPacket when one is given. Finally packet goes out,
	 * preceded by its own five-byte header (when its codec is 7) and followed by trailerPacket.
	 * Returns the total bytes written.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[], long timecode, byte firstByte, AMFPacket metaPacket, AMFPacket trailerPacket, AMFPacket packet)
	{
		int written = 0;

		int chunkSize = ((Client)stream.getClient()).getSendChunkSize();
		checkWorkBuffer(chunkSize);
		
		AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
		if (audioPacket != null)
		{
			int size = 0;
			totals[0] += size;
			totals[1] += 1;
			written += packetOutput(out, stream, audioPacket, timecode, audioObj, workBuffer, chunkSize);
			audioObj.setNew(true);
		}

		AMFPacket videoPacket = null;
		// The low four bits of the first byte are the codec id. Only codec 7 gets the five-byte
		// packet, whose first byte is 16 plus the codec.
		int videoCodec = (firstByte & 0xf);
		if (videoCodec == 7)
		{
			videoPacket = new AMFPacket(9, stream.getSrc(), 5);
			if (videoPacket != null)
			{
				byte buf[] = new byte[5];
				buf[0] = (byte) (16 + (byte) videoCodec);
				buf[1] = 2;
				buf[2] = 0;
				buf[3] = 0;
				buf[4] = 0;
				videoPacket.addData(buf, 0, buf.length);
			}
		}
		
		if (videoPacket != null)
		{
			int size = videoPacket.getSize();
			totals[2] += size;
			totals[3] += 1;
			written += packetOutput(out, stream, videoPacket, timecode, videoObj, workBuffer, chunkSize);
			videoObj.setNew(true);
		}

		// play status
		written += stream.sendPlayStatus(out, timecode, 1, 0, 0);
		written += stream.sendPlayStart(out, stream.getName(), true, true, timecode, null);

		if (audioPacket != null)
		{
			int size = 0;
			totals[0] += size;
			totals[1] += 1;
			written += packetOutput(out, stream, audioPacket, timecode, audioObj, workBuffer, chunkSize);
			audioObj.setNew(true);
		}

		if (metaPacket != null)
		{
			// send seek time sync message
			ResponseFunction seekRespFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			// Data message of type 18 carrying the seek sync body. It precedes the metadata packet
			// on the data channel.
			seekRespFunc.createSeekMessage(Base64.substring("", 9 + 37));
			seekRespFunc.setSrc(stream.getSrc());
			seekRespFunc.setType(18);
			seekRespFunc.setTimecode(timecode);

			AMFDataObj params = new AMFDataObj();
			params.put(FileChunk.toString(37 - -46, ""), new AMFDataItem(Base64.substring("", -29 - 52)));
			seekRespFunc.addBody(params);
			written += seekRespFunc.write(out, true, chunkSize);
			written += packetOutput(out, stream, metaPacket, timecode, dataObj, workBuffer, chunkSize);
		}
		
		if (packet != null)
		{
			int originalFirstByte = packet.getFirstByte();
			// Narrowing to byte sign-extends first bytes above 127. The 0xf mask applied next
			// discards those extra bits.
			originalFirstByte = (byte)originalFirstByte;
			
			AMFPacket videoHeader = null;
			videoCodec = (originalFirstByte & 0xf);
			if (videoCodec == 7)
			{
				videoHeader = new AMFPacket(9, stream.getSrc(), 5);
				if (videoHeader != null)
				{
					byte buf[] = new byte[5];
					buf[0] = (byte) (16 + (byte) videoCodec);
					buf[1] = 2;
					buf[2] = 0;
					buf[3] = 0;
					buf[4] = 0;
					videoHeader.addData(buf, 0, buf.length);
				}
			}

			// With enhanced seek, start and end markers bracket the header and the packet, so the
			// pair arrives as one marked unit.
			if (isEnhancedSeekCapable && videoHeader != null)
			{
				AMFPacket seekStartPacket = getEnhanceSeekPacket(stream, originalFirstByte, true);
				written += packetOutput(out, stream, seekStartPacket, timecode, videoObj, workBuffer, chunkSize);
			}
			
			if (videoHeader != null)
			{
				int size = videoHeader.getSize();
				totals[2] += size;
				totals[3] += 1;
				written += packetOutput(out, stream, videoHeader, timecode, videoObj, workBuffer, chunkSize);
			}
			
			int size = packet.getSize();
			totals[2] += size;
			totals[3] += 1;
			written += packetOutput(out, stream, packet, timecode, videoObj, workBuffer, chunkSize);

			if (isEnhancedSeekCapable && videoHeader != null)
			{
				AMFPacket seekStopPacket = getEnhanceSeekPacket(stream, originalFirstByte, false);
				written += packetOutput(out, stream, seekStopPacket, timecode, videoObj, workBuffer, chunkSize);
			}

			if (trailerPacket != null)
			{
				written += packetOutput(out, stream, trailerPacket, timecode, videoObj, workBuffer, chunkSize);
			}
		}
		
		return written;
	}
	
	/**
	 * Reads tuning properties from the parent stream's property set. Each lookup falls back to the
	 * field's current value, so the declared defaults hold for absent properties, and nothing
	 * changes when the set is null.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		// get the properties from the playing stream
		WMSProperties props = this.stream.getParent().getProperties();
		
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();

		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.substring("", 13 * 41), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(FileChunk.toString(82 + 122, ""), instantOn);
			instantOnBufferTime = props.getPropertyInt(Base64.substring("", 23 + 57), instantOnBufferTime);

			waitForBufferFill = props.getPropertyBoolean(FileChunk.toString(-58 - -28, ""), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(Base64.substring("", 2 - 18), waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt(FileChunk.toString(214 / 36, ""), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(FileChunk.toString(35 - -15, ""), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(Base64.substring("", 1491 / 229), behindDropKFrames);
			// The audio lag threshold first takes the configured key-frame threshold. Only its own
			// property can override that value.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(FileChunk.toString(45 - 47, ""), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(Base64.substring("", 14 - 30), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(Base64.substring("", 1286 / 206), sendOriginalTimecodes);

			referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.substring("", 177 / 52), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(FileChunk.toString(78 - 53, ""), referenceWrite);
			checkBurstCapable = props.getPropertyBoolean(FileChunk.toString(-44 - -14, ""), checkBurstCapable);
			// Timecode debugging turns on through its own property, or whenever debug logging is
			// enabled for this class.
			if (props.getPropertyBoolean(FileChunk.toString(25 * 55, ""), false) || isDebugLog)
			{
				timecodeDebug = new PacketTimecodeDebug();
			}
		}
	}

	/**
	 * Bits 4 and 5 of the first byte give the frame type, and the filter bit at position frame
	 * type minus one decides. Example: first byte 0x27 gives frame type 2 and bit value 2, so
	 * filter 3 passes it and filter 1 drops it. Frame type 0 shifts by -1, which Java reads as 31,
	 * so filters below 7 drop it.
	 */
	protected boolean testVideoFrame(int lastTCFilter, int firstByte)
	{
		return ((lastTCFilter & (1<<((firstByte & 0x30)>>4)-1)) != 0);
	}

	/**
	 * Grows the shared work buffer to at least one send chunk and reuses it when it is already
	 * large enough. The buffer never shrinks.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean reset = false;
		if (workBuffer == null)
		{
			reset = true;
		}
		else if (workBuffer.length < chunkSize)
		{
			reset = true;
		}

		if (reset)
			workBuffer = new byte[chunkSize];
	}

	/**
	 * Builds a two-byte video marker: the first byte is 0x50 ORed with the source codec nibble,
	 * the second is 0 for a start marker and 1 for an end marker. Callers write a start marker
	 * before the frames they frame and an end marker after them.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int originalFirstByte, boolean isStart)
	{
		AMFPacket sPacket = new AMFPacket(9, stream.getSrc(), 2);
		byte buf2[] = new byte[2];

		buf2[0] = (byte) (0x50 | (byte) (originalFirstByte & 0xf));
		buf2[1] = (byte)(isStart ? 0 : 1);
		sPacket.addData(buf2, 0, buf2.length);
		
		return sPacket;
	}

	/**
	 * Single key frame path used when playLen is 0. It writes play start, any start metadata,
	 * codec config and the stream's last key frame, then play status and play stop, and sets
	 * playlistEnd. With no key frame cached it writes nothing and leaves playlistEnd clear, so a
	 * later call tries again.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[]) 
	{
		int written = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;
		
		// Snapshot of the packet count, so that packetOutput sends the burst start before this
		// call's first packet.
		startPacketsSent = this.packetsSent;
		
		synchronized (lock)
		{
			int chunkSize = ((Client)this.stream.getParent().getClient()).getSendChunkSize();
			checkWorkBuffer(chunkSize);

			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			if (checkBurstCapable)
				isBurstCapable = isBurstCapable(this.stream.getParent());
			
			// find and stream the key frame
			AMFPacket videoPacket = getLastKeyFrame(stream);
			int videoCodec = -1;
			// The loop body runs at most once. It ends with an unconditional break after one key
			// frame.
			while (videoPacket != null)
			{
				long timecode = 0;
				videoCodec = FLVUtils.getVideoCodec(videoPacket.getFirstByte());
				
				// Announces the start once per session, first sending any stop still owed from an
				// earlier session. The three channel objects are flagged new so that their next
				// packets start fresh.
				if (!sentPlayStart)
				{
					if (sendPlayStop)
					{
						written += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
						sendPlayStop = false;
					}
	
					written += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), timecode, firstPacketTC);
					
					sentPlayStart = true;
					sendPlayStop = true;
					this.stream.getParent().setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 545 / 142), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.toString(1113 / 209, ""), "", 200, this.stream.getParent().getName());
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
					
					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
				}
	
				// Start-up only: metadata from the provider goes out behind a seek sync data
				// message, all at timecode 0.
				if (sendFirstKeyFrame)
				{
					IMediaStreamMetaDataProvider metadataProvider = stream.getMetaDataProvider();
					if (metadataProvider != null)
					{
						List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
						metadataProvider.onStreamStart(metaDataPackets, 0);
						if (metaDataPackets.size() > 0)
						{
							// send seek time sync message
							ResponseFunction seekRespFunc = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							seekRespFunc.createSeekMessage(Base64.substring("", 29 * 61));
							seekRespFunc.setSrc(this.stream.getParent().getSrc());
							seekRespFunc.setType(18);
							seekRespFunc.setTimecode(timecode);
	
							AMFDataObj params = new AMFDataObj();
							params.put(Base64.substring("", 51 + 96), new AMFDataItem(Base64.substring("", -6 - 22)));
							seekRespFunc.addBody(params);
	
							written += seekRespFunc.write(out, true, chunkSize);
							
							for(AMFPacket metaPacket : metaDataPackets)
							{
								written += packetOutput(out, this.stream.getParent(), metaPacket, timecode, dataObj, workBuffer, chunkSize);
							}
						}
					}
					
					boolean isStartMarker = false;
					if (sendFirstVideoFrame)
					{
						// Codec config matched to the key frame's timecode precedes the frame.
						// Sending it also opens the enhanced-seek markers around the frame.
						AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(videoPacket.getAbsTimecode());
						if (videoConfigPacket != null)
						{
							written += packetOutput(out, this.stream.getParent(), videoConfigPacket, timecode, videoObj, workBuffer, chunkSize);
						}
						sendFirstVideoFrame = false;
						isStartMarker = true;
					}
	
					if (isStartMarker && isEnhancedSeekCapable)
					{
						AMFPacket seekStartPacket = getEnhanceSeekPacket(this.stream.getParent(), videoPacket.getFirstByte(), true);
						written += packetOutput(out, this.stream.getParent(), seekStartPacket, timecode, videoObj, workBuffer, chunkSize);
					}
					
					int size = videoPacket.getSize();
					totals[2] += size;
					totals[3] += 1;
					written += packetOutput(out, this.stream.getParent(), videoPacket, timecode, videoObj, workBuffer, chunkSize);
	
					if (isStartMarker && isEnhancedSeekCapable)
					{
						AMFPacket seekStopPacket = getEnhanceSeekPacket(this.stream.getParent(), videoPacket.getFirstByte(), false);
						written += packetOutput(out, this.stream.getParent(), seekStopPacket, timecode, videoObj, workBuffer, chunkSize);
					}
	
					// An empty audio packet follows the key frame. The audio counters gain zero
					// bytes and one packet.
					AMFPacket packet = new AMFPacket(8, stream.getSrc(), 0);
					if (packet != null)
					{
						size = 0;
						totals[0] += size;
						totals[1] += 1;
						written += packetOutput(out, this.stream.getParent(), packet, timecode, audioObj, workBuffer, chunkSize);
						audioObj.setNew(true);
					}
					
					// For codec 7 a five-byte video packet closes the snapshot, counted as five
					// video bytes.
					if (videoCodec == 7)
					{
						packet = new AMFPacket(9, stream.getSrc(), 5);
						if (packet != null)
						{
							totals[2] += 5;
							totals[3] += 1;
							byte buf[] = new byte[5];
							buf[0] = (byte) (16 + (byte) videoCodec);
							buf[1] = 2;
							buf[2] = 0;
							buf[3] = 0;
							buf[4] = 0;
							packet.addData(buf, 0, buf.length);
							written += packetOutput(out, this.stream.getParent(), packet, timecode, videoObj, workBuffer, chunkSize);
						}
					}
					
					// The stop is logged and notified only once, because the flag is cleared
					// first.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.substring("", 31 * 31), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}
					
					// Status code 2 and play stop end the snapshot at once. sendPlayStop is
					// cleared because the stop it tracks has just been written.
					written += this.stream.getParent().sendPlayStatus(out, timecode, 2, 0, 0);
					written += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
					sendPlayStop = false;
					
					sendFirstKeyFrame = false;
				}
				
				playlistEnd = true;
				break;
			}
		}

		// The burst end goes out only if this call wrote at least one packet.
		if (startPacketsSent != this.packetsSent)
			sendBurstEnd(out, this.stream.getParent());

		return written;
	}

	/**
	 * Overridable cache accessors. The continuous path reads its packet list and its fallback
	 * start-up key frame through them, and resetInternal reads the newest packet.
	 */
	protected List<AMFPacket> getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}
	
	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}

	/**
	 * Scans from the newest packet backward and returns {newest audio absolute timecode, newest
	 * video absolute timecode}, each -1 when that type is absent. It stops as soon as both are
	 * found. Example: a list ending with video 5000, audio 5030, video 5040 returns {5030, 5040}.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets)
	{
		long timecode[] = new long[2];
		timecode[0] = -1; // audio
		timecode[1] = -1; // video
		
		for(int i=playPackets.size()-1;i>=0;i--)
		{
			AMFPacket packet = playPackets.get(i);
			
			int type = packet.getType();
			long ts = packet.getAbsTimecode();
			
			if (type == 8)
			{
				if (timecode[0] == -1)
				{
					timecode[0] = ts;
				}
			}
			else if (type == 9)
			{
				if (timecode[1] == -1)
				{
					timecode[1] = ts;
				}
			}

			if (timecode[0] >= 0 && timecode[1] >= 0)
				break;
		}
		
		return timecode;
	}
	
	/**
	 * Runs the continuous path, then finishes a switch if that pass reached the switch point.
	 * Start-up flags are raised so the new stream gets codec config and a switch notice, the
	 * parent is renamed, and the new stream is played in the same call. A single burst end covers
	 * both passes.
	 */
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		int written = 0;

		startPacketsSent = this.packetsSent;
		
		written += playAllInternal(stream, out, audioObj, videoObj, dataObj, totals);
		
		// see if we need to switch
		IMediaStream newStream = null;
		LivePlayerSwitch liveSwitch = this.liveSwitch.get();
		
		if (liveSwitch != null && liveSwitch.switchTimecodeFound)
		{
			// flag to send up the new signals
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			
			// switchVideoKeyFrameSeq holds the key frame's sequence minus one. The next index
			// computed from lastSeq therefore lands on the key frame itself.
			lastSeq = liveSwitch.switchVideoKeyFrameSeq;
			((MediaStream)this.stream.getParent()).setJustName(liveSwitch.getName());
			
			// getting the new stream
			newStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			
			this.stream.getParent().getPlayer().switchPlay();
			this.liveSwitch.set(null);
		}
		
		// If the renamed stream cannot be found, nothing more is written now. The switch state is
		// already cleared, and later calls look up the new name.
		if (newStream != null)
		{
			written += playAllInternal(newStream, out, audioObj, videoObj, dataObj, totals);
		}
		
		if (startPacketsSent != this.packetsSent)
			sendBurstEnd(out, this.stream.getParent());

		return written;
	}
	
	/**
	 * Continuous path, run under the lock. It finds where the last call stopped, may wait for the
	 * buffer to fill or jump to an instant-on key frame, and estimates client lag from write
	 * acknowledgements to pick a frame filter. It then advances any pending switch and writes each
	 * eligible packet with a rebased timecode. Returns the bytes written and leaves a tracker of
	 * this call's packets for the next lag estimate.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		int written = 0;

		if (!this.stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;
		
		int checkAudio = 1;
		int checkVideo = 1;
		int checkVideoCodec = -1;
		
		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;
		
		// Receive settings are read under the parent stream's monitor, giving one consistent
		// snapshot for the whole call.
		synchronized (this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
		
		long startTime = System.currentTimeMillis();
		// With timecode debugging on, logs the milliseconds since the previous call. The first
		// call reports 0.
		if (timecodeDebug != null)
		{
			long delta = 0;
			if (timecodeDebug.lastCallTime >= 0)
			{
				delta = startTime - timecodeDebug.lastCallTime;
			}
			timecodeDebug.lastCallTime = startTime;
			
			String msg = FileChunk.toString(45 - 34, "")+this.stream.getParent().getContextStr()+FileChunk.toString(219 / 52, "")+delta;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(msg);
			else
				WMSLoggerFactory.getLogger(null).info(msg);
		}

		synchronized (lock)
		{
			LivePlayerSwitch liveSwitch = this.liveSwitch.get();
			
			// get the packets we are going to send
			List<AMFPacket> playPackets = getPlayPackets(stream);
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();
			
			// Client capabilities are checked once per session.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				if (checkBurstCapable)
					isBurstCapable = isBurstCapable(this.stream.getParent());
				
				IClient client = this.stream.getParent().getClient();
				if (client != null)
				{
					int capabilities = client.getLiveRepeaterCapabilities();
				
					// Any positive repeater capability forces original timecodes on, regardless of
					// the configured property.
					if (capabilities > 0)
					{
						sendOriginalTimecodes = true;
					}
				}
				
				checkStreamProperties = false;
			}
	
			Client client = (Client)this.stream.getParent().getClient();
			int chunkSize = client.getSendChunkSize();
			
			// This call's filter starts at 7 (all frames) and is narrowed only by the lag and
			// frame-rate checks below. The field copy is what getLastVideoFilter reports.
			int lastTCFilter = 7;
			boolean dropAudio = false;
			long tcOffset = 0;
			AMFPacket videoKeyFrame = null;
			LiveTracker newSentLiveTracker = null;
	
			// get the context write listener
			ClientWriteListener clientWriteListener = client.getWriteListener();
			// Key under which this call's tracker is stored with the write listener and read back
			// on the next call.
			String trackerId = FileChunk.toString(1628 / 238, "")+this.stream.getParent().getSrc();
	
			// some checks
			int playPacketsSize = playPackets.size();
			// A break out of checkPlay skips the send loop. The averaging, logging and tracker
			// steps after the block still run.
			checkPlay:
			if (playPacketsSize == 0)
			{
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket firstPacket = playPackets.get(0);
	
				// see if we have enough of a buffer to start the stream
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean waitForBuffer = true;
					// Example: a 3000 ms client buffer with the default 8000 ms limit waits for
					// 3000 ms of cache. A 10000 ms buffer is capped at 8000.
					long bufferTime = Math.min((long)this.stream.getParent().getBufferTime(), (long)maximumLiveLatency);
					
					// The first waiting call records its start time. Once more than bufferTime has
					// elapsed the wait ends even if the cache is short, unless
					// waitForBufferKeyFrame is set, in which case elapsed time never ends it.
					if (waitForBufferFillStarTime == -1)
					{
						waitForBufferFillStarTime = startTime;
					}
					else if (startTime - waitForBufferFillStarTime > bufferTime && !waitForBufferKeyFrame)
					{
						waitForBuffer = false;
					}
					
					// A buffer time of 0 sends at once.
					if (waitForBuffer && bufferTime > 0)
					{
						AMFPacket lastPacket = playPackets.get(playPacketsSize-1);
						// Example: a cache spanning 1000 to 3500 against a 3000 ms bufferTime
						// covers only 2500 ms, so nothing is sent this call.
						if (lastPacket.getAbsTimecode()-firstPacket.getAbsTimecode() < bufferTime)
							break checkPlay;
						else if (waitForBufferKeyFrame && lastKeyFrame == null)
						{
							// no key frame yet: hold off once more than two video packets are buffered
							int vidx = 0;
							for(int i=0;i<playPacketsSize;i++)
							{
								AMFPacket checkPacket = playPackets.get(i);
								if (checkPacket.getType() == 9)
								{
									vidx++;
									if (vidx > 2)
										break;
								}
							}
							if (vidx > 2)
								break checkPlay;
						}
					}
				}
	
				long firstSeq = firstPacket.getSeq();
				// Resumes right after the last packet sent. Example: firstSeq 100 and lastSeq 104
				// give index 5, the packet with sequence 105.
				int playIndex = lastSeq == -1 ? 0 : (int)((lastSeq-firstSeq)+1);
	
				// A negative index means lastSeq predates the oldest cached packet, so the packets
				// in between are gone.
				if (playIndex < 0)
				{
					// clamp the starting position to the first packet of the cache.
					// we could also check for dropped packets
					playIndex = 0;
				}
	
				// see if we should play
				if (playIndex < playPacketsSize)
				{
					// Instant-on applies only to the first key frame of a session, and only before
					// an empty cache was seen unless waitForBufferFill is on.
					if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
					{
						long lastTC = -1;
						// Walks backward from the newest packet. lastVideoKeyFrameIndex marks the
						// first audio or video packet lying more than the client buffer time
						// before the newest one.
						int bufferPlayIndex = playPacketsSize-1;
						int lastVideoKeyFrameIndex = -1;
						trackerBufferTime = 0;
						long maxBufferTime = this.stream.getParent().getBufferTime();
						
						while(bufferPlayIndex >= 0)
						{
							AMFPacket checkPacket = playPackets.get(bufferPlayIndex);
							
							int subType = checkPacket.getType();
							if (subType == 9 || subType == 8)
							{
								long ts = checkPacket.getAbsTimecode();
								if (lastTC == -1)
									lastTC = ts;
								else
								{
									// trackerBufferTime grows with the scanned span until that
									// mark is found. It then holds the span just past the buffer
									// time.
									if (lastVideoKeyFrameIndex == -1)
										trackerBufferTime = (lastTC - ts);
									// Example: newest 10000 and buffer 3000. A packet at 6900
									// spans 3100, so its index becomes the start point.
									if (lastVideoKeyFrameIndex == -1 && lastTC - ts > maxBufferTime)
										lastVideoKeyFrameIndex = bufferPlayIndex;
								}
								
								if (subType == 9)
								{
									boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(checkPacket);
									// With enhanced seek, the scan continues past the mark to the
									// next older key frame, and keeps going until that frame is at
									// least instantOnBufferTime behind the newest packet.
									if (isEnhancedSeekCapable)
									{
										if (lastVideoKeyFrameIndex != -1 && isVideoKeyFrame)
										{
											videoKeyFrame = checkPacket;
											if (instantOnBufferTime <= 0 || (((lastTC - ts) >= instantOnBufferTime)))
											{
												break;
											}
										}
									}
									else
									{
										// Without enhanced seek, each key frame met overwrites the
										// last, so the oldest key frame seen before the mark wins.
										if (isVideoKeyFrame)
											videoKeyFrame = checkPacket;
									}
								}
								
								if ((!isEnhancedSeekCapable) && lastVideoKeyFrameIndex != -1)
									break;
								
							}
							bufferPlayIndex--;
						}
						
						// If the cache never spans more than the buffer time, playback starts at
						// its head.
						if (lastVideoKeyFrameIndex < 0)
							lastVideoKeyFrameIndex = 0;

						playIndex = lastVideoKeyFrameIndex;
					}
	
	
					// see if we dropped packets
					if (playIndex == 0 && lastSeq != -1 && playPackets.get(playIndex).getSeq() != lastSeq + 1)
					{
						waitForKeyFrame = true;
					}
		
					// The tracker attached to the listener's last acknowledged write, if it
					// belongs to this player.
					ClientResponseTracker lastTracker = clientWriteListener.getLastTracker();
					LiveTracker t = lastTracker == null?null:(LiveTracker)lastTracker.getInfo(trackerId);
	
					if (t != null && lastSentLiveTracker != null)
					{
						// Trackers from before this session (lower trackerSeq) are ignored.
						if (t.trackerSeq >= trackerStartSeq)
						{
							long sent = lastTracker.getSent();
							long tSize = lastTracker.getSize();
							// Interpolates how far into that write the client has received.
							// Example: firstTC 1000, lastTC 2000, 3000 of 6000 bytes sent, giving
							// sentTC 1500.
							long sentTC = t.firstTC + (((t.lastTC - t.firstTC) * sent) / tSize);
			
							// Lag estimate. Example: last sent 4000, sentTC 1500 and
							// trackerBufferTime 500 give 2000 ms.
							tcOffset = (lastSentLiveTracker.lastTC - sentTC) - trackerBufferTime;
		
							// compute new filter
							if (!disableLowBandwidthThrottling)
							{
								// With defaults, 2000 ms of lag gives filter 1 and keeps audio.
								// Above 3000 ms, audio and every video frame are dropped.
								if (tcOffset > behindDropAudio)
									dropAudio = true;
		
								if (tcOffset > behindDropKFrames)
									lastTCFilter = 0;
								else if (tcOffset > behindDropPFrames)
									lastTCFilter = 1;
								else if (tcOffset > behindDropDFrames)
									lastTCFilter = 3;
							}
							
							if (this.lastTCFilter != lastTCFilter)
							{
								WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.substring("", 17 * 25) + trackerId + Base64.substring("", 38 + 108) + this.lastTCFilter + "" + lastTCFilter + FileChunk.toString(55 * 21, "") + tcOffset + Base64.substring("", 13 * 49) + lastSentLiveTracker.lastTC + FileChunk.toString(322 / 78, "") + t.lastTC + Base64.substring("", 55 * 7) + trackerBufferTime + Base64.substring("", 75 + 121) + lastTC);
							}
							this.lastTCFilter = lastTCFilter;
						}
					}
					// Stored on every pass that reaches here, as 0 when no usable tracker was
					// found.
					lastTCOffset = tcOffset;
	
					// Frame-rate settings of -2 and -3 narrow the filter further. -3 also waits
					// for a key frame, since dropped frames break the decode chain.
					if (receiveVideoFPS < -1)
					{
						if (receiveVideoFPS == -2)
						{
							if (lastTCFilter == 7)
								lastTCFilter = 3;
						}
						else if (receiveVideoFPS == -3)
						{
							if (lastTCFilter == 7
									|| lastTCFilter == 3)
							{
								lastTCFilter = 1;
								waitForKeyFrame = true;
							}
						}
					}
	
					// Advances a pending switch. Each stage below runs only until its result is
					// stored in liveSwitch, so the work spreads over calls as packets arrive.
					if (liveSwitch != null)
					{
						final long switchThreshold = 300;
						
						IMediaStream switchStream = this.stream.getParent().getStreams().getStream(liveSwitch.getName());
						List<AMFPacket> switchPackets = null;
						
						if (switchStream != null)
						{
							switchPackets = switchStream.getPlayPackets();
						}
						
						// no switch mode yet
						if (liveSwitch.switchMode == -1)
						{
							// Transition 12 forces mode 1 with an offset of 0, because the offset
							// is measured only while the mode is still -1.
							if (liveSwitch.getPlayerTransition() == 12)
							{
								liveSwitch.switchMode = 1;
							}
							
							long switchOffset = 0;
							if (liveSwitch.switchMode == -1)
							{
								// Mode 1 is the default. It becomes 0 only when the two caches are
								// found within 300 ms of each other.
								int returnMode = 1;
								if (switchPackets != null && switchPackets.size() > 0)
								{
									// get the last set of packets
									long oldPlayPacketsTCs[] = getLastPacketTimecodes(playPackets);
									long playPacketsTCs[] = getLastPacketTimecodes(switchPackets);
									
									boolean audioFound = false;
									boolean videoFound = false;
									long audioTC = -1;
									long videoTC = -1;
									
									if (oldPlayPacketsTCs[0] >= 0 && playPacketsTCs[0] >= 0)
									{
										audioFound = true;
										audioTC = playPacketsTCs[0] - oldPlayPacketsTCs[0];
									}
	
									if (oldPlayPacketsTCs[1] >= 0 && playPacketsTCs[1] >= 0)
									{
										videoFound = true;
										videoTC = playPacketsTCs[1] - oldPlayPacketsTCs[1];
									}
									
									// Uses the smaller of the audio and video differences.
									// Example: video new 10200 against old 10000 is 200, audio
									// 510, so 200 is used and mode 0 follows.
									if (audioFound && videoFound)
									{
										if (Math.abs(videoTC) < Math.abs(audioTC))
											switchOffset = videoTC;
										else
											switchOffset = audioTC;
									}
									else if (videoFound)
									{
										switchOffset = videoTC;
									}
									else
									{
										switchOffset = audioTC;
									}
									
									if (Math.abs(switchOffset) <= switchThreshold)
										returnMode = 0;
								}
								
								liveSwitch.switchMode = returnMode;
							}
							
							switch(liveSwitch.switchMode)
							{
								case 0:
									liveSwitch.switchTimecodeOffset = 0;
									break;
								case 1:
									liveSwitch.switchTimecodeOffset = switchOffset;
									break;
								default:
									break;
							}
						}
						
						// retrieve the last seq to map
						if (liveSwitch.lastSeq == -1 && switchPackets != null)
						{
							int switchPacketsSize = switchPackets.size();
							if (switchPacketsSize > 0)
							{
								long audioStart = -1;
								long audioEnd = -1;
								long videoStart = -1;
								long videoEnd = -1;
								
								// Measures the timecode span of the part of the old cache not yet
								// sent, separately for audio and video.
								for(int i=playIndex;i<playPacketsSize;i++)
								{
									AMFPacket checkPacket = playPackets.get(i);
		
									int subType = checkPacket.getType();
									long ts = checkPacket.getAbsTimecode();
									
									if (subType == 8)
									{
										if (audioStart == -1)
											audioStart = ts;
										audioEnd = ts;
									}
									else if (subType == 9)
									{
										if (videoStart == -1)
											videoStart = ts;
										videoEnd = ts;
									}
								}
								
								// The switch point in the new cache lies the same span back from
								// its newest packet. Example: 800 ms of unsent video means a
								// packet about 800 ms before the new cache's end of that type.
								long targetDelta = Math.max(videoEnd - videoStart, audioEnd - audioStart);
								long lastAudio = -1;
								long lastAudioTC = -1;
								long lastVideo = -1;
								long lastVideoTC = -1;
								int switchPlayIndex = -1;
								
								for(int i=switchPacketsSize-1;i>=0;i--)
								{
									AMFPacket checkPacket = switchPackets.get(i);
		
									int subType = checkPacket.getType();
									long ts = checkPacket.getAbsTimecode();
									
									if (subType == 8)
									{
										if (lastAudio == -1)
											lastAudio = ts;
										else if (lastAudio - ts >= targetDelta)
										{
											switchPlayIndex = i;
											break;
										}
									}
									else if (subType == 9)
									{
										if (lastVideo == -1)
											lastVideo = ts;
										else if (lastVideo - ts >= targetDelta)
										{
											switchPlayIndex = i;
											break;
										}
									}
								}
								
								// A new cache shorter than the span maps to its first packet.
								if (switchPlayIndex < 0)
									switchPlayIndex = 0;
								
								AMFPacket videoPacket = switchPackets.get(switchPlayIndex);
								liveSwitch.lastSeq = videoPacket.getSeq();
							}
						}
						
						// retrieve the video keyframe sequence
						if (liveSwitch.lastSeq >= 0 && liveSwitch.switchVideoKeyFrameSeq < 0 && switchPackets != null)
						{
							int switchPacketsSize = switchPackets.size();
							if (switchPacketsSize > 0)
							{
								long switchFirstSeq = switchPackets.get(0).getSeq();
								// Same resume-index formula as for the old stream, applied to the
								// new cache.
								int playIndex2 = liveSwitch.lastSeq == -1 ? 0 : (int)((liveSwitch.lastSeq - switchFirstSeq)+1);
								if (playIndex2 < 0)
								{
									playIndex2 = 0;
								}
								
								if (playIndex2 < switchPacketsSize)
								{
									// Each key frame found overwrites the previous one, so the
									// newest key frame beyond the mapped point is chosen.
									// liveSwitch.lastSeq ends at the last packet scanned, so a
									// pass without any key frame resumes from there next call.
									for(int j=playIndex2;j<switchPacketsSize;j++)
									{
										AMFPacket nextPacket = switchPackets.get(j);
										
										long seq = nextPacket.getSeq();
										int subType = nextPacket.getType();
										liveSwitch.lastSeq = seq;
										
										if ((subType == 9) && FLVUtils.isVideoKeyFrame(nextPacket))
										{
											int firstByte = nextPacket.getFirstByte();
											long ts = nextPacket.getAbsTimecode();
		
											// record the key frame seq and target timecode for the switch
											liveSwitch.switchVideoKeyFrameSeq = (seq - 1);
											// The old stream keeps playing until its video reaches
											// this timecode: the key frame's time shifted by the
											// measured offset.
											liveSwitch.switchTimecodeTarget = (ts + liveSwitch.switchTimecodeOffset);
										}
									}
								}
							}
						}
					}
					
					// if we stopped receiving video for the stream, flag a key frame wait
					if (!sendFirstKeyFrame && lastReceiveVideo != receiveVideo)
					{
						if (receiveVideo)
							waitForKeyFrame = true;
						lastReceiveVideo = receiveVideo;
					}
					
					checkWorkBuffer(chunkSize);
					long playSeq = -1;
					int i = playIndex;
					while (i < playPacketsSize)
					{
						AMFPacket playPacket = playPackets.get(i);
						AMFObj sendObj = null;
	
						long timecode = playPacket.getAbsTimecode();
						long sendTimecode = 0;
						int type = playPacket.getType();
						int packetSize = 0;
						
						if (liveSwitch != null)
						{
							// Once old-stream video reaches the target, this packet and the rest
							// are left unsent so that playAll can move to the new stream.
							if (type == 9 && (liveSwitch.switchVideoKeyFrameSeq >= 0 && timecode >= liveSwitch.switchTimecodeTarget) && !liveSwitch.switchTimecodeFound)
							{
								liveSwitch.switchTimecodeFound = true;
							}
							
							if (liveSwitch.switchTimecodeFound)
							{
								break;
							}
						}
						
						switch (type)
						{
						case 8:
							if (receiveAudio && !dropAudio)
							{
								if (firstPacketTC == -1)
								{
									sendTimecode = 0;
									firstPacketTC = timecode;
									if (sendOriginalTimecodes)
										firstPacketTC = 0;
								}
								else
								{
									sendTimecode = timecode - firstPacketTC;
								}
								// Audio older than the first packet sent is skipped, since sendObj
								// stays null.
								if (sendTimecode < 0)
									break;
								sendObj = audioObj;
								lastTC = sendTimecode;
								lastAudioTC = sendTimecode;
								packetSize = playPacket.getSize();
								totals[0] += packetSize;
								totals[1] += 1;
							}
							break;
						case 9:
							{
								int firstByte = playPacket.getFirstByte();
								int videoCodec = FLVUtils.getVideoCodec(firstByte);
								// Codec 7 video still goes through when video is off, reduced
								// below to at most five bytes.
								if (receiveVideo || videoCodec == 7)
								{
									boolean testVideoFrame = lastTCFilter == 7;
			
									if (!testVideoFrame)
									{
										testVideoFrame = testVideoFrame(lastTCFilter, firstByte);
									}
			
									if (testVideoFrame)
									{
										// Non-key frames are dropped while waiting. The first key
										// frame ends the wait.
										if (waitForKeyFrame)
										{
											if (!FLVUtils.isVideoKeyFrame(playPacket))
												break;
			
											WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.substring("", -29 - 58));
											waitForKeyFrame = false;
										}
	
										// see if this is first packet
										if (firstPacketTC == -1)
										{
											sendTimecode = 0;
											firstPacketTC = timecode;
											if (sendOriginalTimecodes)
												firstPacketTC = 0;
											
										}
										else
										{
											sendTimecode = timecode - firstPacketTC;
										}
			
										if (sendTimecode < 0)
										{
											break;
										}
			
										sendObj = videoObj;
										lastTC = sendTimecode;
										lastVideoTC = sendTimecode;
										
										// Truncates a clone of the packet rather than the packet
										// taken from the play list.
										if (!receiveVideo && videoCodec == 7)
										{
											int size = playPacket.getSize();
											int useSize = Math.min(size, 5);
											playPacket = playPacket.clone();
											playPacket.truncatePacket(useSize);
										}
			
										packetSize = playPacket.getSize();
										totals[2] += packetSize;
										totals[3] += 1;
									}
									else
									{
										// Filtered-out frames are counted in slots 6 and 7 but
										// never written, because sendObj stays null.
										packetSize = playPacket.getSize();
										totals[6] += packetSize;
										totals[7] += 1;
									}
								}
							}
							break;
						case 15:
						case 18:
							if (firstPacketTC == -1)
							{
								sendTimecode = 0;
								firstPacketTC = timecode;
								if (sendOriginalTimecodes)
									firstPacketTC = 0;
							}
							else
							{
								sendTimecode = timecode - firstPacketTC;
								// Data packets are never skipped. Negative timecodes are sent as
								// 0.
								if (sendTimecode < 0)
									sendTimecode = 0;
							}
							sendObj = dataObj;
							lastTC = sendTimecode;
							lastDataTC = sendTimecode;
							totals[4] += playPacket.getSize();
							totals[5] += 1;
							break;
						// Other packet types are logged and not sent.
						default:
							WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(FileChunk.toString(473 / 80, "") + playPacket.getType());
							break;
						}
						
						// The oldest slot's size is swapped for the new one. Example: count 9 uses
						// slot 1, so its old size leaves the total and the new size enters.
						if (packetSize > 0)
						{
							avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
							avgPacketSizeTotal += packetSize;
							avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = packetSize;
							avgPacketSizeCount++;
						}
	
						if (sendObj != null)
						{
							// see if we need to flag the stream as started
							if (!sentPlayStart)
							{
								if (sendPlayStop)
								{
									written += this.stream.getParent().sendPlayStop(out, sendTimecode, this.stream.getParent().getName());
									sendPlayStop = false;
								}
	
								written += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), sendTimecode, firstPacketTC);
								sentPlayStart = true;
								sendPlayStop = true;
								this.stream.getParent().setSendPlayStopLogEvent(true);
								WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 821 / 125), new Long(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.toString(19 * 33, ""), "", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
								
								dataObj.setNew(true);
								audioObj.setNew(true);
								videoObj.setNew(true);
							}
							
							// After a switch, the first packet sent from the new stream is
							// preceded by a switch notice and that stream's start metadata.
							if (sendPlaySwitch)
							{
								sendPlaySwitch = false;
								
								written += this.stream.getParent().sendLivePlaySwitch(out, stream.getName(), sendTimecode);
								
								IMediaStreamMetaDataProvider metadataProvider = stream.getMetaDataProvider();
								List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
								if (metadataProvider != null)
									metadataProvider.onStreamStart(metaDataPackets, playPacket.getAbsTimecode());
								
								if (metaDataPackets.size() > 0)
								{
									for(AMFPacket metaPacket : metaDataPackets)
									{
										written += packetOutput(out, this.stream.getParent(), metaPacket, sendTimecode, dataObj, workBuffer, chunkSize);
									}
								}
							}
							
							// The tracker spans the absolute timecodes of the first and last
							// packets sent this call. It is published after the loop for the next
							// lag estimate.
							if (newSentLiveTracker == null)
							{
								newSentLiveTracker = new LiveTracker();
								newSentLiveTracker.firstTC = timecode;
							}
							newSentLiveTracker.lastTC = timecode;
							
							boolean isStartMarker = false;
							
							if (sendFirstKeyFrame)
							{
								IMediaStreamMetaDataProvider metadataProvider = stream.getMetaDataProvider();
								if (metadataProvider != null)
								{
									List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
									metadataProvider.onStreamStart(metaDataPackets, playPacket.getAbsTimecode());
									if (metaDataPackets.size() > 0)
									{
										// send seek time sync message
										ResponseFunction seekRespFunc = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
										seekRespFunc.createSeekMessage(Base64.substring("", 13 * 59));
										seekRespFunc.setSrc(this.stream.getParent().getSrc());
										seekRespFunc.setType(18);
										seekRespFunc.setTimecode(sendTimecode);
			
										AMFDataObj params = new AMFDataObj();
										params.put(FileChunk.toString(77 + 106, ""), new AMFDataItem(FileChunk.toString(43 - 44, "")));
										seekRespFunc.addBody(params);
			
										written += seekRespFunc.write(out, true, chunkSize);
										
										for(AMFPacket metaPacket : metaDataPackets)
										{
											written += packetOutput(out, this.stream.getParent(), metaPacket, sendTimecode, dataObj, workBuffer, chunkSize);
										}
									}
								}
								// Prefers the instant-on key frame, falling back to the stream's
								// last key frame. videoKeyFramePlay records which one was used.
								boolean videoKeyFramePlay = true;
								if (videoKeyFrame == null)
								{
									videoKeyFramePlay = false;
									videoKeyFrame = getLastKeyFrame(stream);
								}
								
								// With video off, no start-up key frame is sent.
								if (!receiveVideo)
									videoKeyFrame = null;
								
								if (videoKeyFrame != null)
								{
									isStartMarker = false;
									if (sendFirstVideoFrame)
									{
										AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(videoKeyFrame.getAbsTimecode());
										if (videoConfigPacket != null)
										{
											written += packetOutput(out, this.stream.getParent(), videoConfigPacket, sendTimecode, sendObj, workBuffer, chunkSize);
										}
										sendFirstVideoFrame = false;
										isStartMarker = true;
									}
			
									if (isStartMarker && isEnhancedSeekCapable)
									{
										AMFPacket seekStartPacket = getEnhanceSeekPacket(this.stream.getParent(), videoKeyFrame.getFirstByte(), true);
										written += packetOutput(out, this.stream.getParent(), seekStartPacket, sendTimecode, sendObj, workBuffer, chunkSize);
									}
									
									int size = videoKeyFrame.getSize();
									totals[2] += size;
									totals[3] += 1;
									written += packetOutput(out, this.stream.getParent(), videoKeyFrame, sendTimecode, videoObj, workBuffer, chunkSize);
									videoObj.setNew(true);

									if (isEnhancedSeekCapable)
									{
										// Index just past the key frame. Example: firstSeq 100 and
										// key frame seq 110 give 11, the packet with sequence 111.
										int seq = (int) ((videoKeyFrame.getSeq() - firstSeq)+1);
										
										if (videoKeyFramePlay)
										{
											waitForKeyFrame = false;
										}
										
										// send intermediate video frames that were skipped
										if (videoKeyFramePlay && seq >= 0 && seq < playPacketsSize)
										{
											int sCount = 0;
											// Replays the video packets between the key frame and
											// the current one, skipping frame type 3. They were
											// passed over when playback jumped to the instant-on
											// position.
											for(int sindex = seq;sindex<i;sindex++)
											{
												AMFPacket sPlayPacket = playPackets.get(sindex);
												if ((sPlayPacket.getType() == 9)
														&& (FLVUtils.getFrameType(sPlayPacket.getFirstByte()) != 3))
												{
													size = sPlayPacket.getSize();
													totals[2] += size;
													totals[3] += 1;
													written += packetOutput(out, this.stream.getParent(), sPlayPacket, sendTimecode, videoObj, workBuffer, chunkSize);
													sCount++;
												}
											}
										}
									}
	
									if (isStartMarker && isEnhancedSeekCapable)
									{
										AMFPacket seekStopPacket = getEnhanceSeekPacket(this.stream.getParent(), videoKeyFrame.getFirstByte(), false);
										written += packetOutput(out, this.stream.getParent(), seekStopPacket, sendTimecode, sendObj, workBuffer, chunkSize);
									}
									
									isStartMarker = false;
								}
								
								// track last sent tracker for bandwidth switching
								trackerStartSeq = newSentLiveTracker.trackerSeq;
	
								sendFirstKeyFrame = false;
								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							}
							else
							{
								// After start-up, turning audio on sends a seek notice. Any audio
								// toggle also sends an empty audio packet.
								if (lastReceiveAudio != receiveAudio)
								{
									if (receiveAudio)
										written += this.stream.getParent().sendLivePlaySeek(out, this.stream.getParent().getName(), sendTimecode);
									AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
									if (audioPacket != null)
									{
										int size = 0;
										totals[0] += size;
										totals[1] += 1;
										written += packetOutput(out, this.stream.getParent(), audioPacket, sendTimecode, audioObj, workBuffer, chunkSize);
									}
									lastReceiveAudio = receiveAudio;
								}
							}
	
							// if we need to send the initial key frame
							if (sendFirstAudioFrame || sendFirstVideoFrame)
							{
								if (type == 8 && sendFirstAudioFrame)
								{
									AMFPacket packet = new AMFPacket(8, stream.getSrc(), 0);
									if (packet != null)
									{
										int size = 0;
										totals[0] += size;
										totals[1] += 1;
										written += packetOutput(out, this.stream.getParent(), packet, sendTimecode, audioObj, workBuffer, chunkSize);
										audioObj.setNew(true);
									}
									
									packet = stream.getAudioCodecConfigPacket(playPacket.getAbsTimecode());
									if (packet != null)
									{
										written += packetOutput(out, this.stream.getParent(), packet, sendTimecode, sendObj, workBuffer, chunkSize);
									}
									sendFirstAudioFrame = false;
								}
								else if (type == 9 && sendFirstVideoFrame)
								{
									AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(playPacket.getAbsTimecode());
									if (videoConfigPacket != null)
									{
										written += packetOutput(out, this.stream.getParent(), videoConfigPacket, sendTimecode, sendObj, workBuffer, chunkSize);
									}
									sendFirstVideoFrame = false;
									isStartMarker = true;
								}
							}

							if (timecodeDebug != null)
							{
								long now = System.currentTimeMillis();
								if (type == 8)
								{
									// The first 30 packets of each type only re-base the timing.
									// Later packets log how far the send time runs from wall
									// clock.
									if (timecodeDebug.audioCount < 30)
									{
										timecodeDebug.audioStartTime = now;
										timecodeDebug.audioBaseTC = sendTimecode;
										timecodeDebug.audioCount++;
										timecodeDebug.audioLastTC = sendTimecode;
									}
									else
									{
										String firstByteStr = StringUtils.intToHexStr(playPacket.getFirstByte() & 0xFF, 2);
										String sizeStr = StringUtils.intToStr(playPacket.getSize(), 5);
										// A positive offset means the packet is ahead of real time
										// relative to the base packet.
										long timeOffset = timecodeDebug.audioStartTime + (sendTimecode - timecodeDebug.audioBaseTC) - now;
										String timeOffsetStr = timeOffset+"";
										if (timeOffset > 0)
											timeOffsetStr = " "+timeOffset;
										long timeDelta = sendTimecode - timecodeDebug.audioLastTC;

										String msg = Base64.substring("", -21 - 53)+this.stream.getParent().getContextStr()+Base64.substring("", 2 + 36)+firstByteStr+FileChunk.toString(-24 - 4, "")+sizeStr+FileChunk.toString(61 + 87, "")+sendTimecode+""+timeDelta+""+now+""+timeOffsetStr;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(msg);
										else
											WMSLoggerFactory.getLogger(null).info(msg);
										
										timecodeDebug.audioLastTC = sendTimecode;
									}
								}
								else if (type == 9)
								{
									if (timecodeDebug.videoCount < 30)
									{
										timecodeDebug.videoStartTime = now;
										timecodeDebug.videoBaseTC = sendTimecode;
										timecodeDebug.videoLastTC = sendTimecode;
										timecodeDebug.videoCount++;
									}
									else
									{
										String firstByteStr = StringUtils.intToHexStr(playPacket.getFirstByte() & 0xFF, 2);
										String sizeStr = StringUtils.intToStr(playPacket.getSize(), 5);
										long timeOffset = timecodeDebug.videoStartTime + (sendTimecode - timecodeDebug.videoBaseTC) - now;
										String timeOffsetStr = timeOffset+"";
										if (timeOffset > 0)
											timeOffsetStr = " "+timeOffset;
										long timeDelta = sendTimecode - timecodeDebug.videoLastTC;
										
										String msg = FileChunk.toString(187 / 56, "")+this.stream.getParent().getContextStr()+Base64.substring("", 31 * 39)+firstByteStr+FileChunk.toString(15 * 23, "")+sizeStr+Base64.substring("", -49 + 63)+sendTimecode+""+timeDelta+""+now+""+timeOffsetStr;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(msg);
										else
											WMSLoggerFactory.getLogger(null).info(msg);
										timecodeDebug.videoLastTC = sendTimecode;
									}
								}
							}
							
							if (isStartMarker && isEnhancedSeekCapable)
							{
								AMFPacket seekStartPacket = getEnhanceSeekPacket(this.stream.getParent(), playPacket.getFirstByte(), true);
								written += packetOutput(out, this.stream.getParent(), seekStartPacket, sendTimecode, sendObj, workBuffer, chunkSize);
							}
							
							// write data
							written += packetOutput(out, this.stream.getParent(), playPacket, sendTimecode, sendObj, workBuffer, chunkSize);
							
							if (isStartMarker && isEnhancedSeekCapable)
							{
								AMFPacket seekStopPacket = getEnhanceSeekPacket(this.stream.getParent(), playPacket.getFirstByte(), false);
								written += packetOutput(out, this.stream.getParent(), seekStopPacket, sendTimecode, sendObj, workBuffer, chunkSize);
							}
							isStartMarker = false;
							
						}
						
						// The position advances for skipped packets too, so they are not
						// revisited.
						playSeq = playPacket.getSeq();
	
						// Playback ends once the rebased timecode reaches the requested length.
						// playlistEnd then stops further calls.
						if (playLen > 0 && sendTimecode >= Math.round(playLen))
						{
							if (this.stream.getParent().isSendPlayStopLogEvent())
							{
								this.stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.substring("", 743 / 190), "", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionStop();
							}
							
							written += this.stream.getParent().sendPlayStatus(out, sendTimecode, 2, 0, 0);
							written += this.stream.getParent().sendPlayStop(out, sendTimecode, this.stream.getParent().getName());
							playlistEnd = true;
							break;
						}
						
						i++;
					}
					
					// After dropping predicted or key frames, video must restart from a key frame
					// next call.
					if ((lastTCFilter == 0) || (lastTCFilter == 1))
					{
						waitForKeyFrame = true;
					}
		
					if (playSeq != -1)
					{
						lastSeq = playSeq;
					}
				}
			}
	
			long avgPacketSize = 0;
			// The average is used only after more than 16 sizes are recorded. It then drives
			// referenceWrite: an average of 600 against threshold 500 turns it on.
			if (avgPacketSizeCount > (avgPacketSizes.length<<1))
			{
				avgPacketSize = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = (avgPacketSize >= referenceWritePacketSizeThreshold);
			}
			
			if (isDebugLog)
			{
				long endTime = System.currentTimeMillis();
				long timeDelta = lastSendTime==-1?0:endTime - lastSendTime;
				lastSendTime = endTime;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.toString(37 - -50, "") + this.stream.getParent().getClientId() + Base64.substring("", 12 - -20) + written + "" + avgPacketSize + Base64.substring("", 707 / 121) + lastTCFilter + Base64.substring("", 55 + 91) + timeDelta + Base64.substring("", 66 + 86) + tcOffset + Base64.substring("", -56 - -25) + referenceWrite);
			}
	
			// Stores the tracker with the pending write, so its acknowledgement can be matched on
			// a later call.
			if (newSentLiveTracker != null)
			{
				newSentLiveTracker.totalLen = written;
				lastSentLiveTracker = newSentLiveTracker;
				clientWriteListener.getPendingTracker().putInfo(trackerId, newSentLiveTracker);
			}
		}
		
		return written;
	}
	
	/**
	 * Chooses the path from playLen.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		// play all or play just one key frame
		if (playLen == 0)
			return playKeyFrame(stream, out, audioObj, videoObj, dataObj, totals);
		else
			return playAll(stream, out, audioObj, videoObj, dataObj, totals);
	}
	
	/**
	 * Plays the stream currently registered under the parent's name. Nothing is written if the
	 * parent is closed or the name is not found.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		int written = 0;

		if (!this.stream.getParent().isOpen())
			return 0;
		
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
		{
			written += play(stream, out, audioObj, videoObj, dataObj, totals);
		}

		return written;
	}
	
	/**
	 * Reports only whether the parent stream is still open.
	 */
	public boolean play(IMediaStream stream)
	{
		// if the stream isn't open, close out
		if (!this.stream.getParent().isOpen())
			return false;
		
		return true;
	}
	
	/**
	 * Sends stream-not-found at most once until a reset restores the flag. Returns whether the
	 * stream exists.
	 */
	public boolean play()
	{
		// look for the stream
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null && sendStreamNotFound)
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		
		sendStreamNotFound = false;
			
		// don't break out in the stream isn't really available
		return stream != null;
	}
	
	/**
	 * Only clears the position, so the next continuous call starts from the cache head. Start-up
	 * flags are kept.
	 */
	public void close()
	{
		synchronized (lock)
		{
			lastSeq = -1;
		}
	}
	
	/**
	 * Returns every session flag to its start state and drops any pending switch. With clearCache,
	 * the position is set to the newest cached packet, so playback resumes only with packets
	 * arriving afterwards.
	 */
	protected void resetInternal(boolean fastPlay, boolean clearCache)
	{
		synchronized (lock)
		{
			// reset the stream
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
	
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			
			liveSwitch.set(null);
			sendPlaySwitch = false;
			
			if (clearCache)
			{
				IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null)
				{
					AMFPacket lastPacket = getLastPacket(stream);
					if (lastPacket != null)
						lastSeq = lastPacket.getSeq();
				}
			}
		}
	}

	/**
	 * Logs and notifies a stop if one is owed, then resets without moving the position to the
	 * cache end.
	 */
	public void resetNoLookup()
	{
		if (this.stream.getParent().isSendPlayStopLogEvent())
		{
			this.stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(27 * 59, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.toString(114 + 72, ""), "", 200, this.stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
		}

		resetInternal(true, false);
	}
	
	/**
	 * Like resetNoLookup, but skips the packets already cached.
	 */
	public void reset(boolean fastPlay)
	{
		if (this.stream.getParent().isSendPlayStopLogEvent())
		{
			this.stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 726 / 217), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.toString(17 * 31, ""), "", 200, this.stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
		}

		resetInternal(fastPlay, true);
	}
	
	/**
	 * Pausing, seeking, buffer time changes and shutdown have no effect on this player.
	 */
	public void pause(int pause, long timecode)
	{
	}

	public void pauseRaw(int pause, long timecode)
	{
	}

	public void seek(int mSecseek)
	{
	}

	public void setBufferTime(int mSecseek)
	{
	}

	public void shutdown()
	{
	}

	public void stopName(String streamName, String srcName, String entryName, String queryStr, double start, double len, int transition)
	{
	}
	
	/**
	 * Registers a switch to streamName. When the current stream type enables remapping, the name
	 * is first mapped through the media caster utilities. The switch itself is resolved in later
	 * play calls.
	 */
	public void switchName(String streamName, String srcName, String entryName, String queryStr, double start, double len, int transition)
	{
		// get the stream
		IMediaStream nowPlayingStream = stream.getParent();
		IApplicationInstance appInstance = nowPlayingStream.getStreams().getAppInstance();
		String streamType = stream.getParent().getStreamType();
		
		boolean remap = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
		{
			remap = streamDef.getProperties().getPropertyBoolean(Base64.substring("", 13 * 57), remap);
		}
		
		if (remap)
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, nowPlayingStream.getClient(), streamName);
		}
		
		// A new request replaces any pending one, discarding its progress.
		liveSwitch.set(new LivePlayerSwitch(streamName, srcName, transition));
	}

	/**
	 * Records the play range for the next play calls. The names are not used here.
	 */
	public void setName(String streamName, String srcName, String entryName, String queryStr, double start, double len, int transition)
	{
		this.playStart = start;
		this.playLen = len;
		this.playTransition = transition;
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	/**
	 * Publishes lastTC as play time, clamped to 0, unless a value is already set.
	 */
	public void updateLoggingValues()
	{
		long totalPlayTime = lastTC;
		if (totalPlayTime < 0)
			totalPlayTime = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.substring("", -25 - -53)))
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 61 * 9), new Long(totalPlayTime));
	}

	/**
	 * A live player reports no length or size.
	 */
	public double length()
	{
		return 0;
	}
	
	public long size()
	{
		return 0;
	}

	/**
	 * Lag estimate from the latest continuous call, in milliseconds.
	 */
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
	
	/**
	 * Timing state for debug logs. Each type keeps a wall-clock start and base timecode, refreshed
	 * over its first 30 packets.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartTime = -1;
		long videoBaseTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		long audioStartTime = -1;
		long audioBaseTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		long lastCallTime = -1;
	}
	
	/**
	 * Links one call's written bytes to its absolute timecode range. Construction draws the next
	 * trackerSeq from the owning player.
	 */
	protected class LiveTracker
	{
		/**
		 * Bytes written by the call that created the tracker.
		 */
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		
		public LiveTracker()
		{
			trackerSeq = ++trackerSeqSource;
		}
	}
}
