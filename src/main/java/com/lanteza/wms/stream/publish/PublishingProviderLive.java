/*
 * Replays a live stream's in-memory packet list to a Publisher across repeated play calls, and
 * remembers the last sequence number it sent so that each call forwards only packets added since
 * the previous call. The constructor sets a baseline, and the first play call resets it.
 * sendPacket then makes every outgoing timecode relative to that baseline and shifts it by
 * startOffset. When startOnPreviousKeyFrame is set, the first play walks back to an earlier video
 * keyframe and sets keyFrameOffset. Later calls then hold back the newest packets so the output
 * lags by about that span. Metadata and codec config packets are sent once, just before the first
 * media packet that passes the baseline check.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every outgoing timecode after it has been made relative to lastTimecode.
	 */
	private long startOffset = 0;
	private String streamName = null;
	private boolean firstPlay = true;
	/**
	 * Sequence number of the last packet passed on; play compares it with the newest packet's
	 * sequence to find what is new.
	 */
	private long lastSeq = -1;
	/**
	 * Baseline that sendPacket subtracts from every packet timecode; packets older than it are
	 * dropped there.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * While true, video packets are skipped until a video keyframe arrives; audio and data packets
	 * pass regardless.
	 */
	private boolean needKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;
	/**
	 * Milliseconds of wall-clock play after which play returns false; zero or less means no limit.
	 */
	private long duration = 0;
	private boolean playing = true;
	private long playStartTime = -1;
	private boolean metadataPending = true;
	
	private boolean startOnPreviousKeyFrame = false;
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Milliseconds the output is held behind the newest video, set on the first play when starting
	 * on an earlier keyframe.
	 */
	private long keyFrameOffset = 0;

	public PublishingProviderLive(Publisher publisher, long startOffset, String streamName)
	{
		super();
		this.startOffset = startOffset;
		this.streamName = streamName;
		
		// Seeds lastSeq and lastTimecode from the newest buffered packet; if the stream or its
		// packets are missing, both stay -1 until the first play sets them.
		IMediaStream mediaStream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (mediaStream == null)
			return;
		
		List<AMFPacket> playPackets = mediaStream.getPlayPackets();
		if (playPackets.size() == 0)
			return;
		
		AMFPacket lastPacket = playPackets.get(playPackets.size() - 1);
		lastSeq = lastPacket.getSeq();
		lastTimecode = lastPacket.getAbsTimecode();

		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	public void close()
	{
	}

	public boolean play(Publisher publisher)
	{
		MediaStreamMap streamMap = publisher.getAppInstance().getStreams();

		long now = System.currentTimeMillis();
		// The duration limit is measured from the first call's wall-clock time.
		if (playStartTime < 0)
			playStartTime = now;

		if (duration > 0 && (now - playStartTime) >= duration)
		{
			playing = false;
			return playing;
		}

		IMediaStream mediaStream = streamMap.getStream(this.streamName);
		if (mediaStream == null)
			return playing;

		List<AMFPacket> playPackets = mediaStream.getPlayPackets();
		if (playPackets.size() <= 0)
			return playing;

		if (realTimeStart < 0)
			realTimeStart = now;

		// On the first call only: choose the starting packet and the baseline, then send the
		// current keyframe.
		if (firstPlay)
		{
			AMFPacket lastPacket = playPackets.get(playPackets.size() - 1);
			AMFPacket lastKeyFrame = mediaStream.getLastKeyFrame();
			
			if (startOnPreviousKeyFrame)
			{
				// This local shadows the field, so the walk leaves the real baseline alone until
				// the assignment after this block.
				long lastTimecode = -1;
				long bufferDuration = 0;
				long timecodeDiff = 0;
				// Walks back over video (type 9) packets and sums the gaps between them; at 33 ms
				// per frame about 125 gaps fill the 4100 ms default, after which the walk stops
				// without a keyframe.
				for(int n=playPackets.size()-1;n>=0;n--)
				{
					AMFPacket playPacket = playPackets.get(n);
					if (playPacket == null)
						continue;
					
					if (playPacket.getType() != 9)
						continue;

					long absTimecode = playPacket.getAbsTimecode();
					if (lastTimecode >= 0)
					{
						timecodeDiff = lastTimecode - absTimecode;
						
						// stream could have restarted or jumped at some point
						if (timecodeDiff < 0)
							timecodeDiff = 0;
						if (timecodeDiff > 1500) // treat a large gap as a single frame
							timecodeDiff = 33;
						
						bufferDuration += timecodeDiff;
						
						// Is the buffer duration long enough?
						if (bufferDuration >= startOnPreviousBufferTime)
							break;
					}
					
					lastTimecode = absTimecode;
					
					// We've found a keyframe
					if (FLVUtils.isVideoKeyFrame(playPacket))
					{
						// The keyframe becomes the starting packet; lastKeyFrame is cleared
						// because the main send loop will begin at this packet itself.
						lastPacket = playPacket;
						lastKeyFrame = null;
			
						// Calculate after lastKeyFrame
						long len = playPacket.getAbsTimecode();	
						long tc = len;						
						for(int j=n+1;j<playPackets.size();j++)
						{
							playPacket = playPackets.get(j);
							if (playPacket == null)
								continue;
							
							if (playPacket.getType() != 9)
								continue;

							absTimecode = playPacket.getAbsTimecode();
								
							timecodeDiff = absTimecode - tc;
							
							// stream could have restarted or jumped at some point
							if (timecodeDiff < 0)
								timecodeDiff = 0;
							if (timecodeDiff > 1500) // treat a large gap as a single frame
								timecodeDiff = 33;
							
							len += timecodeDiff;
							
							tc = absTimecode;
						}

						// Work out how long we should delay the timecodes for. This accounts for the time from the previous key frame to now.
						keyFrameOffset = (len - lastTimecode);

						break;
					}
				}
			}
			
			// The seqId is set to one less than the current so the new sequence will be seen as updated on the next pass
			if (lastPacket != null)
			{
				// One below the starting packet's sequence, so the send loop below includes that
				// packet.
				lastSeq = lastPacket.getSeq()-1;
				lastTimecode = lastPacket.getAbsTimecode();
			}
			
			// Send the keyframes
			if (lastKeyFrame != null)
			{
				// Both go out at relative timecode 0 plus startOffset: first an empty audio
				// packet, then the keyframe.
				this.sendPacket(mediaStream, publisher, null, lastTimecode);
				this.sendPacket(mediaStream, publisher, lastKeyFrame, lastTimecode);
			}
			firstPlay = false;
		}

		AMFPacket lastPacket = playPackets.get(playPackets.size() - 1);

		if (lastPacket.getSeq() != lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.toString(45 + 120, "") + playPackets.size() +""+ lastPacket.getSeq() + ""+ lastSeq);

			// Index of the first unsent packet, assuming sequence numbers rise by one per list
			// entry. Example: 10 packets, newest seq 109, lastSeq 104 gives i = 5, so seqs 105 to
			// 109 are sent.
			int i = (int) (playPackets.size() - (lastPacket.getSeq() - lastSeq));
			// More new packets than the list holds means some were missed, so sending starts at
			// the oldest entry and video waits for a keyframe.
			if (i < 0)
			{
				i = 0;
				needKeyFrame = true;
			}
			
			int lastSendIndex = playPackets.size();

			// Walks back from the newest video and holds back the packets after the point where
			// the summed span reaches keyFrameOffset. Held packets keep sequence numbers above
			// lastSeq, so a later call picks them up.
			if(keyFrameOffset > 0)
			{
				long lastTimecode = -1;
				long bufferDuration = 0;
				long timecodeDiff = 0;

				// Hold back the newest packets that cover keyFrameOffset
				for(int n=playPackets.size()-1;n>=0;n--)
				{
					AMFPacket playPacket = playPackets.get(n);
					if (playPacket == null)
						continue;
					
					if (playPacket.getType() != 9)
						continue;
	
					long absTimecode = playPacket.getAbsTimecode();
					if (lastTimecode >= 0)
					{
						timecodeDiff = lastTimecode - absTimecode;
						
						// stream could have restarted or jumped at some point
						if (timecodeDiff < 0)
							timecodeDiff = 0;
						if (timecodeDiff > 1500) // treat a large gap as a single frame
							timecodeDiff = 33;
						
						bufferDuration += timecodeDiff;

						if(bufferDuration >= keyFrameOffset-1)
							break;
						else
							lastSendIndex = n+1;
					}
					
					lastTimecode = absTimecode;
				}		
			}

			// Send it
			for (; i < lastSendIndex; i++)
			{
				AMFPacket packet = playPackets.get(i);
				// Video that is still waiting for a keyframe is skipped without advancing lastSeq.
				if(!needKeyFrame || packet.getType() != 9)
				{
					this.sendPacket(mediaStream, publisher, packet, -1);
					lastSeq = packet.getSeq();
				}
				else if(FLVUtils.isVideoKeyFrame(packet))
				{
					needKeyFrame = false;
					this.sendPacket(mediaStream, publisher, packet, -1);
					lastSeq = packet.getSeq();
				}
			}
		}

		return playing;
	}

	/**
	 * A non-negative lastKeyFrameTimecode replaces the packet's own timecode. The result is
	 * relative to the baseline plus startOffset: baseline 10000, packet 10500 and offset 0 give
	 * 500.
	 */
	private final void sendPacket(IMediaStream mediaStream, Publisher publisher, AMFPacket packet, long lastKeyFrameTimecode)
	{
		long pktAdjustedTimecode = 0;
		if (lastKeyFrameTimecode < 0)
			pktAdjustedTimecode = packet.getAbsTimecode();
		else
			pktAdjustedTimecode = lastKeyFrameTimecode;

		long pktTimecode = pktAdjustedTimecode - lastTimecode;
		// A packet before the baseline returns here, before the metadata step, so metadata waits
		// for the first packet at or after the baseline.
		if (pktTimecode < 0)
			return;

		pktTimecode += startOffset;

		// Metadata is tried once; the flag clears even when sendOnMetadata is off or the provider
		// throws.
		if (this.metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = mediaStream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> packetList = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(packetList,lastKeyFrameTimecode);
						if (packetList != null && packetList.size() > 0)
						{
							for (int i = 0; i < packetList.size(); i++)
							{
								AMFPacket metaPacket = packetList.get(i);
								if (metaPacket != null && metaPacket.getSize() > 0)
								{
									byte[] data = metaPacket.getData();
									if (data == null)
										continue;
									
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.substring("", 10 - -4) + pktTimecode);
									publisher.addDataData(data, data.length, pktTimecode);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(FileChunk.toString(95, "") + e.toString());
					e.printStackTrace();
				}
			}
			
			this.metadataPending = false;
		}

		// A null packet sends an empty audio packet at pktTimecode.
		if (packet == null)
		{
			// No packet: send an empty audio packet at the given timecode
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.substring("", 7 + 97) + pktTimecode + FileChunk.toString(25 * 9, ""));
			publisher.addAudioData(new byte[0], 0, pktTimecode);
		}
		else 
		{
			switch (packet.getType())
			{
				case 18: // data
				case 15: // tagdata

					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.substring("", 61*7) + pktTimecode + "" + packet.getSeq());
					publisher.addDataData(packet.getData(), packet.getSize(), pktTimecode);
					break;

				case 8:
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.substring("", 51 - 40) + pktTimecode + "" + packet.getSeq());

					// The audio codec config for this packet's timecode goes out once, just before
					// the first audio; the flag clears even if none is found, so it is never
					// retried.
					if (this.sendAudioConfig)
					{
						AMFPacket audioPacket = mediaStream.getAudioCodecConfigPacket(packet.getAbsTimecode());	
						if (audioPacket != null)
							publisher.addAudioData(audioPacket.getData(), audioPacket.getSize(), pktTimecode);
						this.sendAudioConfig = false;
					}

					publisher.addAudioData(packet.getData(), packet.getSize(), pktTimecode);					
					break;

				case 9:
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.toString(1035 / 213, "") + (FLVUtils.isVideoKeyFrame(packet) ? "" : "") + "" + pktTimecode + "" + packet.getSeq());

					// Same one-time step for the video codec config, ahead of the first video
					// packet.
					if (this.sendVideoConfig)
					{
						AMFPacket videoPacket = mediaStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
						if (videoPacket != null)
							publisher.addVideoData(videoPacket.getData(), videoPacket.getSize(), pktTimecode);
						this.sendVideoConfig = false;
					}
												
					publisher.addVideoData(packet.getData(), packet.getSize(), pktTimecode);
					break;
			}
		}
	}

	/**
	 * Live playback has no seek; both overloads report false.
	 */
	public boolean seek(long timecode)
	{
		return false;
	}

	public boolean seek(long timecode, int flags)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart = realTimeStart;
	}

	public boolean isStartOnPreviousKeyFrame() {
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame) {
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime() {
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime) {
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}
}
