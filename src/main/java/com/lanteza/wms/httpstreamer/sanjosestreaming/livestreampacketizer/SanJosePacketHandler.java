/*
 * Turns a live stream's FLV-style AMF packets into chunks handed to an ISanJoseChunkWriter,
 * deciding where each chunk starts and ends. handlePacket can reorder packets through a
 * LiveReceiverPacketSorter; handlePacketSorted then extracts metadata and codec configuration,
 * drops video before the first key frame and any packet whose timecode runs backward, and wraps
 * the rest in SanJosePacketHolder objects. handleHolder runs each holder through
 * handleHolderInternal, which either writes it into the open chunk or holds it back in
 * pendingHolders; when a chunk break or the end of the codec wait is reached, all held holders are
 * replayed in order. These methods share per-stream state in instance fields and are not
 * synchronized.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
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
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler {
	/**
	 * Set by resetStream; the next key frame (or, without video, the next holder) forces a chunk
	 * break and clears it.
	 */
	private boolean waitingForAudioConfig = false;
	/**
	 * Cleared by the first video key frame; until then non-key video is discarded so output begins
	 * on a key frame.
	 */
	private boolean waitingForVideoKey = true;

	/**
	 * Last accepted timecode per packet type; a later packet with a smaller timecode is dropped,
	 * and -1 means nothing accepted yet.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;


	private boolean awaitingVideoConfig = true;
	private boolean awaitingAudioConfig = true;
	
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	private long audioPtsSamples = -1;

	private SanJosePacketHolder lastHolder = null;

	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Becomes true once both publish codec ids are known or the wait limits in
	 * handleHolderInternal run out; until then every holder is held back.
	 */
	private boolean codecWaitDone = false;
	private long firstTimecode = -1;

	private int chunkSequence = 1;

	/**
	 * Holders held back by handleHolderInternal, in arrival order, waiting to be replayed on the
	 * next flush.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();

	/**
	 * Timecode span in milliseconds, measured from the first holder, after which the codec wait
	 * ends even if a codec id is still unknown.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Chunk length in milliseconds; key-frame chunk ends are aligned to multiples of it.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Pending-list size beyond which a codec wait or a pending chunk break is forced to flush.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	/**
	 * When true, video break decisions use the presentation time, the decode timecode plus the
	 * composition offset.
	 */
	private boolean chunkBreakOnPTS = true;

	/**
	 * Milliseconds of reordering in the packet sorter; zero or less passes packets straight
	 * through.
	 */
	private int packetSortTime = 0;

	private boolean debugAACTimecodes = false;

	private long audioEndTimecode = -1;
	/**
	 * Decode timecode of the key frame that triggered the pending break; audio reaching it ends
	 * the chunk.
	 */
	private long keyBreakTimecode = -1;		
	private boolean chunkBreakPending = false;

	/**
	 * Per-chunk bounds: start decode timecode, first key-frame PTS, and the PTS at or after which
	 * a key frame breaks; all are -1 between chunks.
	 */
	private long chunkStartTimecode = -1;			
	private long chunkStartPts = -1;						
	private long chunkEndPts = -1;		

	private long chunkKeyCount = 0;
	
	private boolean chunkOpen = false;
	/**
	 * Set when a chunk must close; the close happens when the next holder arrives, using that
	 * holder's timecode as the end.
	 */
	private boolean chunkEndPending = false;

	private ISanJoseChunkWriter chunkWriter = null;
	private int chunkAudioCount = 0;
	private int chunkVideoCount = 0;
	private int chunkDataCount = 0;
	
	private boolean sequenceStarted = true;
	
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	
	/**
	 * Codec info and metadata given to the writer for the current chunk; each is sent at most once
	 * per chunk and cleared when the chunk ends.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecSent = false;
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;
	
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	/**
	 * True means the next out-of-order drop may still log a warning; cleared after one warning and
	 * set again by resetStreamState.
	 */
	private boolean audioOrderWarned = true;
	private boolean videoOrderWarned = true;
	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * accepted means the holder is kept in the pending list instead of being written now;
	 * flushRequired means the pending list must be replayed.
	 */
	class HandlerHolderResult
	{
		boolean accepted = false;
		boolean flushRequired = false;
	}

	/**
	 * Clears ordering and drop state before the first packet and logs the stream path.
	 */
	public void startStream(IMediaStream stream)
	{
		resetStreamState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.toString(29 * 27, "") + getStreamPath(stream) + "");
	}
	
	/**
	 * Unlike startStream, also arms waitingForAudioConfig so the chunk in progress is broken at
	 * the next opportunity; codec ids and the open chunk are left as they are.
	 */
	public void resetStream(IMediaStream stream)
	{
		resetStreamState();
		waitingForAudioConfig = true;
	}
	
	/**
	 * Replacing the sorter discards any packets it still held; chunk and codec state are not
	 * touched here.
	 */
	private final void resetStreamState()
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		audioOrderWarned = true;
		videoOrderWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		
		waitingForVideoKey = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Builds a label from the application, instance and stream names, used only in log messages.
	 */
	private final String getStreamPath(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		handlePacket(stream, packet, false);
	}

	/**
	 * With sorting on, each call adds the packet with the wall-clock time and processes whatever
	 * the sorter releases for that time and window, which may be none or several packets.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isOriginStream) {
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet, isOriginStream);
			return;
		}
		
		long currentTime=System.currentTimeMillis();
		packetSorter.addPacket(packet, currentTime);
		
		List<AMFPacket> holders=packetSorter.getPackets(currentTime, packetSortTime);
		if (holders.size()<=0)
			return;
		
		for(AMFPacket sortedPacket : holders)
			handlePacketSorted(stream, sortedPacket, isOriginStream);
}
	
	/**
	 * Each packet of type 9, 8 or 18 that passes the key-frame and timecode-order checks becomes
	 * one holder passed to handleHolder, carrying the codec info and metadata packet known at that
	 * moment.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet, boolean isOriginStream) {

		try
		{

			long packetTimecode = packet.getAbsTimecode();
			int packetType = packet.getType();
					
			boolean isDataPacket = false;
			boolean isConfigData = false;
			boolean isKey = false;

			int videoCodec = -1;
			int audioCodec = -1;

			boolean sendPacket = true;
			
			// Empty packets are ignored before any state changes.
			if (packet.getSize() <= 0)
				return;
			
			// data packet
			if (packetType == 18) {
				try
				{
					byte[] data = packet.getData();
					if (data != null && data.length > 0)
					{
						int start = 0;
						// A leading zero byte is skipped so AMF parsing starts at the first value.
						if (data[0] == 0)
						{
							start += 1;
						}
						
						AMFDataList list = new AMFDataList(data, start, data.length-start);
						// first item must be an AMF string
						if (list.size() > 1 && list.get(0).getType() == 2)
						{
							// A matching leading string is removed so the check below looks at the
							// next item.
							if (list.getString(0).equals(Base64.substring("", 5 * 21)))
								list.remove(0);
							// Each later matching data packet replaces the stored one, and the
							// stored packet is attached to every holder created afterward.
							if (list.size() > 1 && list.get(0).getType() == 2 && list.getString(0).equalsIgnoreCase(FileChunk.toString(43 - -39, "")))
								metaDataPacket = packet;
						}

					}
				}
				catch(Exception e)
				{
					// Parse failures are logged and the packet still goes on as an ordinary data
					// packet.
					WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.substring("", 47 * 31)+e.toString());
				}
				
			}
			
			// The stream's metadata provider is asked only while no metadata packet is stored; the
			// first packet it returns is kept.
			if (metaDataPacket==null)
			{
				IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
				if (metaDataProvider != null)
				{
					List<AMFPacket> metaData = new ArrayList<AMFPacket>();
					metaDataProvider.onStreamStart(metaData, packetTimecode);
					if (metaData.size() > 0)
					{
						AMFPacket sdp = metaData.get(0);
						if (sdp != null)
							metaDataPacket = sdp;
					}
				}
			}
			
			// get incoming codecs
			if (!codecWaitDone)
			{
				// -1 means unknown; each call retries until the codec wait ends, so ids that
				// become known only after that are not picked up.
				if (videoCodecId == -1)
				{
					// set the video codec
					int sVideoCodecId = stream.getPublishVideoCodecId();
					if (sVideoCodecId != -1)
					{
						videoCodecId = sVideoCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.substring("", 875 / 186) + getStreamPath(stream) + Base64.substring("", 21 * 19) + FLVUtils.videoCodecToString(sVideoCodecId));
					}
				}

				if (audioCodecId == -1)
				{
					// set the audio codec
					int sAudioCodecId = stream.getPublishAudioCodecId();
					if (sAudioCodecId != -1)
					{
						audioCodecId = sAudioCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(1195 / 216, "") + getStreamPath(stream) + FileChunk.toString(-43 - -50, "") + FLVUtils.audioCodecToString(sAudioCodecId));
					}
				}
			}
			
			// video packet
			if (packetType == 9) {

				isConfigData = FLVUtils.isVideoCodecConfig(packet);
				isKey = FLVUtils.isVideoKeyFrame(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

				if (isConfigData)
				{
					// Only H.264 (codec id 7, taken from the publish id rather than this packet)
					// yields codec info; other codecs leave videoCodecInfo as it was.
					switch (videoCodecId)
					{
						// H.264
						case 7:
							// get the codec config
							H264CodecConfigInfo h264CodecConfig = null;
							// The first 5 bytes are the FLV video tag header (frame and codec
							// byte, packet type, composition time), so the AVC configuration
							// starts at offset 5.
							if (packet.getSize() > 5)
								h264CodecConfig = H264Utils.decodeAVCC(packet.getData(), 5);
							if (h264CodecConfig != null)
							{
								// The raw configuration is kept so addHolderToChunk can rebuild a
								// sequence header at the start of each chunk.
								byte[] codecConfigData = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(), 5, codecConfigData, 0, codecConfigData.length);

								videoCodecInfo = new MediaCodecInfoVideo();
								videoCodecInfo.setCodecId(videoCodecId);
								videoCodecInfo.setVideoLevel(h264CodecConfig.levelIDC);
								videoCodecInfo.setVideoProfile(h264CodecConfig.profileIDC);
								videoCodecInfo.setVideoWidth(h264CodecConfig.width);
								videoCodecInfo.setVideoHeight(h264CodecConfig.height);
								videoCodecInfo.setDisplayWidth(h264CodecConfig.displayWidth);
								videoCodecInfo.setDisplayHeight(h264CodecConfig.displayHeight);
								videoCodecInfo.setFrameRate(h264CodecConfig.frameRate);
								videoCodecInfo.setCodecConfig(codecConfigData);

								if (awaitingVideoConfig)
								{
									awaitingVideoConfig = false;
								}
							}
							break;
					}
				}

				// The first key frame clears the wait and is itself sent; non-key frames before it
				// are not sent and update no timecode.
				if (waitingForVideoKey)
				{
					if (isKey)
						waitingForVideoKey = false;
					else
						sendPacket = false;
				}
			}
			// audio packet
			else if (packetType == 8) {

				isConfigData = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
				// AAC
				if (isConfigData && audioCodec == 10)
				{
					// get the codec config
					aacFrame = (packet.getSize() >= 4)?AACUtils.decodeAACCodecConfig(packet.getData(), 2):null;
					// The AAC configuration follows the 2-byte FLV audio header (format byte and
					// packet type); packets shorter than 4 bytes yield no frame.
					if (aacFrame != null)
					{
						byte[] codecConfigData = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, codecConfigData, 0, codecConfigData.length);

						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						audioCodecInfo.setAudioChannels(aacFrame.getChannels());
						audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						audioCodecInfo.setCodecConfig(codecConfigData);

						if (awaitingAudioConfig)
						{
							awaitingAudioConfig = false;
						}
					}
				}
				
				// MP3
				if (audioCodec == 2 && audioCodecInfo == null)
				{
					// MP3 codec info is derived only while audioCodecInfo is null; the 4-byte
					// frame header follows the 1-byte FLV audio header.
					if (packet.getSize() >= 5)
					{
						// get the codec config
						byte[] headerBuffer = new byte[4];
						MP3HeaderData header = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, headerBuffer, 0, headerBuffer.length);
						
						int result = MP3BufferedDecoder.syncHeader((byte)0, headerBuffer, header);
						// A nonzero sync result is treated as a found header and decoded further.
						if (result != 0)
						{
							MP3BufferedDecoder.decodeHeader(result, 0, header);
							int channels = 2;
							// Mode 3 gives one channel; modes 0 to 2 and any other value give two.
							switch (header.h_mode)
							{
							case 0:
								channels = 2;
								break;
							case 1:
								channels = 2;
								break;
							case 2:
								channels = 2;
								break;
							case 3:
								channels = 1;
								break;
							}
							
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
							audioCodecInfo.setAudioChannels(channels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));

							if (awaitingAudioConfig)
							{
								String codecStr = audioCodecInfo.toCodecsStr();
								if (audioCodecInfo.getAudioObjectType() != 34)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.toString(35 + 15, "") + getStreamPath(stream) + FileChunk.toString(-51 - -12, "")+codecStr + Base64.substring("", 57 * 35));
								awaitingAudioConfig = false;
							}
							
						}
					}
				}
				
			}
			// data packet
			else if (packetType == 18) {
				
			}
			else
			{
				// Packet types other than 8, 9 and 18 are discarded.
				sendPacket = false;
			}

			if (sendPacket)
			{
				// drop timecode out of order packets
				if (packetType == 9)
				{
					// Dropped packets do not move lastVideoTimecode, and an accepted one zeroes
					// the drop count, so droppedVideoCount counts consecutive drops only; equal
					// timecodes are accepted.
					if (lastVideoTimecode >= 0 && packetTimecode < lastVideoTimecode)
					{
						if (videoOrderWarned)
						{
							WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.substring("", 1373 / 238) + getStreamPath(stream) + FileChunk.toString(15 - -37, "") + packetTimecode + "" + lastVideoTimecode);
							videoOrderWarned = false;
						}
						
						droppedVideoCount++;
					}
					else
					{
						lastVideoTimecode = packetTimecode;
						droppedVideoCount = 0;
						
						if (sendPacket)
						{
							SanJosePacketHolder holder = new SanJosePacketHolder(packet, 9, videoCodec, isConfigData, packetTimecode);
							holder.setKey(isKey);
							holder.setCodecInfo(videoCodecInfo);
							holder.setMetaDataPacket(metaDataPacket);
							handleHolder(holder);
						}

					}
				}
				else if (packetType == 8)
				{
					// Same consecutive-drop rule as for video.
					if (lastAudioTimecode >= 0 && packetTimecode < lastAudioTimecode)
					{
						if (audioOrderWarned)
						{
							WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.substring("", 41 * 31) + getStreamPath(stream) + Base64.substring("", 76 - 33) + packetTimecode + "" + lastAudioTimecode);
							audioOrderWarned = false;
						}
						
						droppedAudioCount++;
					}
					else						
					{
						lastAudioTimecode = packetTimecode;
						droppedAudioCount = 0;
						long ptsTimecode = packetTimecode * 90L;
						
						// adjust the PTS timecode using the AAC frame sample rate and number of samples per frame
						if (!isConfigData && audioCodec == 10 && aacFrame != null)
						{
							if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
							{
								audioSampleRate = aacFrame.getSampleRate();
								audioPtsSamples = Math.round((packetTimecode * audioSampleRate) / 1000.0);
							}
							else
							{
								// add samples
								audioPtsSamples+=aacFrame.getSampleCount();
								long calculatedTimecode = Math.round((audioPtsSamples*1000.0)/audioSampleRate);
								// get the timecode difference
								int tcTolerance = 1;
								int tdiff = (int)Math.abs(calculatedTimecode-packetTimecode);
								if (debugAACTimecodes)
									System.out.println(Base64.substring("", 398 / 77)+tdiff+FileChunk.toString(855 / 153, "")+ calculatedTimecode+""+packetTimecode+""+audioSampleRate);
								
								if (tdiff <= tcTolerance)
								{
									long ptsDts = Math.round((double)(audioPtsSamples * 90000L) / audioSampleRate);
									ptsTimecode = ptsDts;									
								}
								else
								{
									// reset due to discontinuity or startup
									audioPtsSamples = Math.round((packetTimecode * audioSampleRate) / 1000.0);
									if (debugAACTimecodes)
										System.out.println(FileChunk.toString(27 * 35, "")+audioPtsSamples);
								}
							}
						}
						
						if (sendPacket)
						{
							SanJosePacketHolder holder = new SanJosePacketHolder(packet, 8, audioCodec, isConfigData, packetTimecode);
							holder.setCodecInfo(audioCodecInfo);
							holder.setMetaDataPacket(metaDataPacket);
							handleHolder(holder);
						}
					}
				}
				else if (packetType == 18)
				{
					// Out-of-order data packets are dropped silently and do not count toward a
					// reset.
					if (lastDataTimecode >= 0 && packetTimecode < lastDataTimecode)
					{
					}
					else						
					{
						lastDataTimecode = packetTimecode;
						if (sendPacket)
						{
							SanJosePacketHolder holder = new SanJosePacketHolder(packet, 18, -1, false, packetTimecode);
							holder.setMetaDataPacket(metaDataPacket);
							handleHolder(holder);
						}
					}
				}
				
			}

		}
		catch (Exception e) {
			// Exceptions are logged here so the drop-count check below still runs for this packet.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.substring("", 53 * 9)+e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive drops of either type is treated as a restart: resetStream
		// clears the last timecodes so the next packets are accepted, waits for a new key frame
		// and forces a chunk break.
		if (droppedAudioCount > 10 || droppedVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.toString(33 - -61, "") + getStreamPath(stream) + Base64.substring("", 666 / 158)+droppedAudioCount+""+droppedVideoCount+Base64.substring("", 47 * 17));
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			resetStream(stream);
		}
		
				
	}

	/**
	 * Two passes: the new holder is judged against the current pending count and, if held back,
	 * appended; when a flush is needed every pending holder, including the new one, is replayed in
	 * order, and only those held back again form the new pending list. Example: a key frame that
	 * starts a chunk break is held; once audio reaches its timecode the flush replays it, the old
	 * chunk ends and the key frame opens the next one.
	 */
	public void handleHolder(SanJosePacketHolder holder) {
		try 
		{ 
			
			// first pass
			HandlerHolderResult holderResult = handleHolderInternal(holder, false, pendingHolders.size());
			if (holderResult.accepted)
				pendingHolders.add(holder);
			
			if (holderResult.flushRequired)
			{
				// second pass for batch processing 
				List<SanJosePacketHolder> rejectedHolders = new ArrayList<SanJosePacketHolder>();
				Iterator<SanJosePacketHolder> i = pendingHolders.iterator();
				while(i.hasNext())
				{
					SanJosePacketHolder h = i.next();
					// Passing 0 keeps the size limits from firing again during the replay.
					holderResult = handleHolderInternal(h, true, 0);
					if (holderResult.accepted)
						rejectedHolders.add(h);
				}
				
				pendingHolders.clear();
				pendingHolders = rejectedHolders;
			}
		} 
		catch (Exception e) { WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(59 + 18, "")+e.toString());e.printStackTrace(); }
	}

	/**
	 * Decides for one holder whether to write it into the current chunk now or hold it back, and
	 * whether the pending list must be flushed. During the codec wait everything is held. With
	 * both codecs, a key frame can start a pending break; later video is held and audio is written
	 * until its end timecode reaches the break key frame, then the chunk closes. Video-only closes
	 * at the breaking key frame, audio-only on duration.
	 */
	public SanJosePacketHandler.HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean isFlush, int pendingHolderSize) {
		
		HandlerHolderResult holderResult = new HandlerHolderResult();

		long holderTimecode = holder.getTimecode() ;
		long holderEndTimecode = holderTimecode + holder.getDuration();
		int holderType = holder.getType();
		int holderCodec = holder.getCodec();

		// packetTimecode becomes the presentation time when chunkBreakOnPTS is set and is used
		// only for the chunk PTS window; holderTimecode stays the decode time for everything else.
		long packetTimecode = holder.getTimecode(); 
		long videoTimecodeOffset = 0L;
		if (holderType == 9 && holder.getPacket() != null)
		{
			videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}

		if (chunkBreakOnPTS)
		{
			packetTimecode += videoTimecodeOffset;
		}
		
		if (!codecWaitDone)
		{
			// The first holder seen fixes the start of the codec wait span.
			if (firstTimecode == -1)
				firstTimecode = holderTimecode;
			
			boolean waitDone = false;
			// Every branch holds the holder back; the first two also end the wait and ask for a
			// flush, which replays the held holders with codecWaitDone now true. Example: with the
			// default 9000 ms, a holder 9001 ms after the first ends the wait even if no audio
			// codec id appeared.
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				codecWaitDone = true;
				holderResult.accepted = true;
				holderResult.flushRequired = true;
				waitDone = true;
			}
			else if (pendingHolderSize > maxSaveHolderSize|| (holderTimecode-firstTimecode) > waitForCodecTime)
			{
				codecWaitDone = true;
				holderResult.accepted = true;
				holderResult.flushRequired = true;
				waitDone = true;
			}
			else
			{
				holderResult.accepted = true;
				waitDone = true;
			}
			
			if (waitDone)
				return holderResult;
		}

		// The close deferred by the previous sendChunk happens here, ending the chunk at this
		// holder's timecode, then all per-chunk state is cleared.
		if (chunkEndPending)
		{
			endChunk(holderTimecode);
			audioEndTimecode = -1;
			keyBreakTimecode = -1;		

			chunkStartTimecode = -1;			
			chunkStartPts = -1;						
			chunkEndPts = -1;		
			chunkBreakPending = false;

			chunkAudioCodecInfo = null;
			audioCodecSent = false;
			chunkVideoCodecInfo = null;
			videoCodecSent = false;
			metaDataSent = false;
			chunkKeyCount = 0;
			
			chunkEndPending = false;
		}

		// The first holder after a close sets the new chunk's start timecode.
		if (chunkStartTimecode == -1)
			chunkStartTimecode = holderTimecode;
		
		boolean sendChunk = false;
		
		if (videoCodecId != -1 && audioCodecId != -1)
		{

			// if there is audio
			//  * break on video key frame and audio timecode > video key frame timecode

			boolean keyBreak = false;
			if (holderType == 9)
			{
				// While a break is pending all video is held so it lands in the next chunk; a
				// second key frame forces the chunk out at once.
				if (chunkBreakPending)
				{
					holderResult.accepted = true;
					if (holder.isKey())
						keyBreak = true;
				}
				else if (holder.isKey())
				{
					boolean breakVideo = false;
					MediaCodecInfoVideo vi = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (vi != null)
					{
						// A change in video codec info at a key frame forces a break; the first
						// info seen in a chunk becomes its reference.
						if (chunkVideoCodecInfo != null)
						{
							if (!chunkVideoCodecInfo.equals(vi))
								breakVideo = true;						
						}
						
						if (chunkVideoCodecInfo == null)
						{
							chunkVideoCodecInfo = vi;
						}
					}
					
					// The first key frame after resetStream always breaks.
					if (waitingForAudioConfig)
					{
						breakVideo = true;
						waitingForAudioConfig = false;
					}
					
					chunkKeyCount++;
					// The first key frame in a chunk fixes the PTS window. Example: with a 10000
					// ms target, a key frame at PTS 23400 gives chunkEndPts (23400/10000+1)*10000
					// = 30000, so the first later key frame at PTS 30000 or more breaks.
					if (chunkStartPts < 0)
					{
						chunkStartPts = packetTimecode;
						chunkEndPts = (packetTimecode/chunkDurationTarget+1)*chunkDurationTarget;
					}

					// break if there are too many key frames, the timecode went backwards or the PTS reached the chunk end
					if (!breakVideo)
					{
						if (chunkKeyCount > maxChunkKeyCount)
							breakVideo = true;
						else if (holderTimecode < chunkStartTimecode)
							breakVideo = true;
						else if (packetTimecode >= chunkEndPts)
							breakVideo = true;
					}
					
					if (breakVideo)
					{
						// The breaking key frame is held, and its decode timecode becomes the
						// point audio must reach before the chunk is sent.
						keyBreakTimecode = holderTimecode;
						chunkBreakPending = true;
						
						// hold back the key frame so it starts the next chunk
						holderResult.accepted = true;
					}
				}
			}
			else if (holderType == 8)
			{
				// The first audio codec info in a chunk is kept for it.
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();		
				
				// Tracks where the latest audio ends, for the break test below.
				audioEndTimecode = holderEndTimecode;
			}
			
			if (chunkBreakPending)
			{
				// send chunk if max pending holder size, key break or audio reached the key break
				if (pendingHolderSize > maxSaveHolderSize || keyBreak || audioEndTimecode >= keyBreakTimecode)
				{
					sendChunk = true;
					// Audio that reaches the key break is held so it starts the next chunk with
					// the key frame; earlier audio stays in the closing chunk.
					if (holderType == 8)
						holderResult.accepted = true;
				}
			}
		}
		else if (videoCodecId != -1)
		{
			// video only: break on key frame
			if (holder.isKey())
			{
				boolean breakVideo = false;
				MediaCodecInfoVideo vi = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (vi != null)
				{
					if (chunkVideoCodecInfo != null)
					{
						if (!chunkVideoCodecInfo.equals(vi))
							breakVideo = true;						
					}
					
					if (chunkVideoCodecInfo == null)
					{
						chunkVideoCodecInfo = vi;
					}
				}
				
				if (waitingForAudioConfig)
				{
					breakVideo = true;
					waitingForAudioConfig = false;
				}
				
				chunkKeyCount++;
				if (chunkStartPts < 0)
				{
					chunkStartPts = packetTimecode;
					chunkEndPts = (packetTimecode/chunkDurationTarget+1)*chunkDurationTarget;
				}

				// break if there are too many key frames, the timecode went backwards or the PTS reached the chunk end
				if (!breakVideo)
				{
					if (chunkKeyCount > maxChunkKeyCount)
						breakVideo = true;
					else if (holderTimecode < chunkStartTimecode)
						breakVideo = true;
					else if (packetTimecode >= chunkEndPts)
						breakVideo = true;
				}
				
				if (breakVideo)
				{
					keyBreakTimecode = holderTimecode;
					chunkBreakPending = true;
					// Without audio to wait for, the chunk is sent at the breaking key frame
					// itself.
					sendChunk = true;
					
					// hold back the key frame so it starts the next chunk
					holderResult.accepted = true;
				}
			}
		}
		else
		{
			// no video: break on duration only
				boolean breakMedia = false;
				if (waitingForAudioConfig)
				{
					breakMedia = true;
					waitingForAudioConfig = false;
				}

				// The holder is still written to the current chunk and the chunk closes on the
				// next holder. Example: chunk start 0, target 10000: a holder ending at 10000 is
				// the last one written; a holder ending before the chunk start also breaks.
				if (breakMedia || pendingHolderSize > maxSaveHolderSize || (holderEndTimecode < chunkStartTimecode || holderEndTimecode - chunkStartTimecode >= chunkDurationTarget))
					sendChunk = true;				
		}

		// Holders not held back are written now; the chunk is opened lazily at chunkStartTimecode,
		// so chunkWriter must already be set.
		if (!holderResult.accepted)
		{
			if (!chunkOpen)
			{
				startChunk(chunkStartTimecode);
				chunkOpen = true;

			}
			
			// Metadata, then audio and video codec info are handed to the writer once per chunk,
			// before the first holder is added.
			if (!metaDataSent)
			{
				AMFPacket sdp = holder.getMetaDataPacket();
				if (sdp != null)
				{
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(sdp, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaDataHolder);
					metaDataSent = true;
				}
			}

			// Covers the video-only and audio-only paths, which do not record audio codec info
			// above.
			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();		
			
			if (chunkAudioCodecInfo != null)
			{
				if (!audioCodecSent)
				{
					chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
					audioCodecSent = true;
				}
			}

			if (chunkVideoCodecInfo != null)
			{
				if (!videoCodecSent)
				{
					chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
					videoCodecSent = true;
				}
			}

			// The writer can turn off each media type; disabled holders are not added and do not
			// change the per-chunk counts.
			boolean typeEnabled = true;
			switch(holder.getType())
			{
				case 9:
					typeEnabled = chunkWriter.isPacketizeVideo();
					break;
				case 8:
					typeEnabled = chunkWriter.isPacketizeAudio();
					break;
				case 18:
					typeEnabled = chunkWriter.isPacketizeData();
					break;
			}
			
			if (typeEnabled)
				addHolderToChunk(holder);
		}
		
		// The chunk is only marked for closing here; the next holder, normally the first one
		// replayed by the flush, ends it.
		if (sendChunk)
		{
			if (!chunkOpen)
				System.out.println(FileChunk.toString(101 + 1, ""));

			if (chunkOpen)
			{
				chunkEndPending = true;
				chunkOpen = false;
			}

			holderResult.flushRequired = true;
		}
		
		return holderResult;
	}


	/**
	 * Resets the per-chunk counts that addHolderToChunk uses to spot the first audio and video of
	 * a chunk.
	 */
	private final void startChunk(long packetTimecode)
	{
		chunkWriter.startChunk(chunkSequence, videoCodecId, audioCodecId, packetTimecode);
		
		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;
	}

	private final void endChunk(long endTimecode)
	{
		chunkWriter.endChunk(endTimecode);
		
		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;

	}
	
	
	/**
	 * Before the first H.264 video and the first AAC audio of each chunk, a sequence-header packet
	 * is rebuilt from the stored codec configuration and written ahead of the holder, so each
	 * chunk carries its own decoder configuration.
	 */
	private final void addHolderToChunk(SanJosePacketHolder holder) {
		int packetType = holder.getType();

		if (chunkWriter != null) {
			long packetTimecode = holder.getTimecode();
			
			// if video
			if (packetType == 9) {

				// add codec/decoder config if first video
				if (chunkVideoCount == 0)
				{
					// H.264
					if (holder.getCodec() == 7)
					{
						MediaCodecInfoVideo vi = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (vi != null)
						{
							byte[] codecConfigData = vi.getCodecConfig();
							if (codecConfigData != null)
							{
								// The 5-byte FLV video header is rebuilt; bytes 2 to 4, the
								// composition time, stay zero.
								byte[] pdata = new byte[codecConfigData.length + 5];
								pdata[0] = 23; // key frame, AVC
								pdata[1] = 0; // AVC sequence header

								System.arraycopy(codecConfigData, 0, pdata, 5, codecConfigData.length);

								// The synthetic packet shares the holder's timecode.
								AMFPacket cp = new AMFPacket(packetType, 0, pdata.length);
								cp.setAbsTimecode(packetTimecode);
								cp.addData(pdata, 0, pdata.length);
								SanJosePacketHolder h = new SanJosePacketHolder(cp, packetType, 7, false, packetTimecode);
								chunkWriter.addToChunk(h);

							}							
						}
					}
				}
			}
			// if audio
			else if (packetType == 8) {

				// add codec/decoder config if first audio
				if (chunkAudioCount == 0)
				{
					// AAC
					if (holder.getCodec() == 10)
					{
						MediaCodecInfoAudio ai = (MediaCodecInfoAudio)holder.getCodecInfo();
						if (ai != null)
						{
							byte[] codecConfigData = ai.getCodecConfig();
							if (codecConfigData != null)
							{
								// The 2-byte FLV audio header precedes the AAC configuration.
								byte[] pdata = new byte[codecConfigData.length + 2];
								pdata[0] = -81; // AAC, 44 kHz, 16 bit, stereo
								pdata[1] = 0; // AAC sequence header
	
								System.arraycopy(codecConfigData, 0, pdata, 2, codecConfigData.length);
									
								AMFPacket cp = new AMFPacket(packetType, 0, pdata.length);
								cp.setAbsTimecode(packetTimecode);
								cp.addData(pdata, 0, pdata.length);
								SanJosePacketHolder h = new SanJosePacketHolder(cp, packetType, 10, false, packetTimecode);
								chunkWriter.addToChunk(h);

							}
						}
					
					}
				}

			}

			chunkWriter.addToChunk(holder);
		}

		// The counts grow even when no writer is set.
		if (packetType == 9)
			chunkVideoCount++;
		else if (packetType == 8)
			chunkAudioCount++;
		else
			chunkDataCount++;
	}

	
	public int getWaitForCodecTime() {
		return waitForCodecTime;
	}

	/**
	 * Compared with holder timecodes, not wall-clock time.
	 */
	public void setWaitForCodecTime(int milliseconds) {
		this.waitForCodecTime = milliseconds;
	}

	public int getChunkDurationTarget() {
		return chunkDurationTarget;
	}

	/**
	 * Used as a divisor for the key-frame PTS window, so zero would throw on the first key frame.
	 */
	public void setChunkDurationTarget(int milliseconds) {
		this.chunkDurationTarget = milliseconds;
	}

	public int getChunkDurationTolerance() {
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int milliseconds) {
		this.chunkDurationTolerance = milliseconds;
	}

	/**
	 * Must be set before the first holder is written; handleHolderInternal calls it without a null
	 * check.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes() {
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes) {
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

	/**
	 * Compared with a strict greater-than against the pending list size.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize) {
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}

	/**
	 * A chunk breaks at the key frame that makes the count exceed this value; with 50, the 51st
	 * key frame starts a new chunk.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount) {
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime() {
		return packetSortTime;
	}

	/**
	 * Milliseconds; zero or less makes handlePacket skip the sorter.
	 */
	public void setPacketSortTime(int packetSortTime) {
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	/**
	 * Changes only whether video composition offsets are added before comparing against
	 * chunkEndPts.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

}
