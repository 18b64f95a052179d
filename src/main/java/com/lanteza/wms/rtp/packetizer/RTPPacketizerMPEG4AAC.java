/*
 * Packs AAC frames from AMF packets into RTP payloads made of a 16-bit header-length field, one
 * 16-bit size-in-bits entry per frame, then the frame bytes. Small frames collect in
 * pendingFragments until the group reaches maxAudioGroupSize or the next frame would exceed
 * maxPacketSize. writePendingFragments then builds one block and writePendingBlocks sends it. A
 * frame too large for one packet is sent after the open group is flushed, split across several
 * blocks. RTP timestamps run on the sample-rate clock and advance by one frame's samples while
 * that stays within 1 ms of the packet time.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Limit on bytes after the RTP header, used by both the grouping check and the split check.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * Frames waiting to share one payload; pendingCount, pendingSize and pendingTimecode describe
	 * them and are reset together after each flush.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * -1 means no group is open; the first frame of a group sets it, so a group's RTP timestamp is
	 * its first frame's.
	 */
	protected long pendingTimecode = -1;
	/**
	 * Sample rate from the codec config; -1 until read, and no frames are sent while it is not
	 * positive.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;

	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean inited = false;

	public RTPPacketizerMPEG4AAC()
	{
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long absTimecode)
	{
		int rc = 0;

		// The group-size property is read once, on the first packet, and only if the stream has
		// properties.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					maxAudioGroupSize = props.getPropertyInt(Base64.substring("", 0x139 / 0x50), maxAudioGroupSize);
			}
			inited = true;
		}

		// RTCP is sent first, and its bytes count toward the result even when the packet is then
		// skipped.
		rc += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, packet, absTimecode);

		try
		{
			// Packets under 4 bytes are ignored; the first 2 bytes are the audio tag header,
			// skipped via p = 2 below.
			if (packet.getSize() >= 4)
			{
				int headerByte = packet.getFirstByte();
				int packetType = packet.getSecondByte();
				int codecId = FLVUtils.getAudioCodec(headerByte);

				// Codec config packets carry no audio and produce no RTP data.
				if (FLVUtils.isAudioCodecConfig(packet))
					return rc;

				// Sample rate, channel count and samples per frame are learned once from the
				// stream's codec config, decoded from offset 2.
				if (timescale < 0)
				{
					AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(absTimecode);
					if (audioCodecConfigPacket != null && audioCodecConfigPacket.getSize() >= 4)
					{
						AACFrame frame = AACUtils.decodeAACCodecConfig(audioCodecConfigPacket.getData(), 2);
						if (frame != null)
						{
							timescale = frame.getSampleRate();
							channels = frame.getChannels();
							sampleCount = frame.getSampleCount();
						}
					}
				}
				if (timescale <= 0)
					return rc;

				long timecode = Math.round(absTimecode * timescale / 1000.0);

				// Keeps timestamps continuous. If last plus sampleCount maps back to within 1 ms
				// of absTimecode, it is used; otherwise the clock resyncs. At 44100 Hz with 1024
				// samples, last 44100 projects to 45124, about 1023 ms: absTimecode 1023 keeps
				// 45124, while 1030 resyncs to 45423.
				if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
				{
					long projTimecode = lastAACTimecode + sampleCount;
					int diff = (int) Math.abs(Math.round((double) (projTimecode) * 1000 / lastAACSampleRate) - absTimecode);
					if (diff <= 1)
					{
						lastAACTimecode = projTimecode;
						timecode = lastAACTimecode;
					}
					else
					{
						lastAACTimecode = Math.round(absTimecode * lastAACSampleRate / 1000.0);
						timecode = lastAACTimecode;
					}
				}
				else
				{
					lastAACSampleRate = timescale;
					lastAACTimecode = Math.round(absTimecode * lastAACSampleRate / 1000.0);
					timecode = lastAACTimecode;
				}

				byte[] buffer = packet.getData();
				int p = 2;
				int sz = packet.getSize() - p;
				// Whole frame size in bits, repeated in every fragment's header.
				int len = sz << 3;

				if (4 + sz > maxPacketSize)
				{
					// Flush pending fragments, then send this large frame split over several packets
					writePendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
					rc += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
					pendingCount = 0;
					pendingSize = 0;
					pendingTimecode = -1;

					// Each fragment spends 4 bytes on headers, so with 1360 each holds up to 1356.
					// A 3000-byte frame needs 3 fragments, evened out to 1000 bytes each.
					int rtpPayloadLen = maxPacketSize - 2 - 2;
					int fragCount = sz / rtpPayloadLen + (sz % rtpPayloadLen > 0 ? 1 : 0);
					int fragSize = sz / fragCount + (sz % fragCount > 0 ? 1 : 0);

					int off = 0;
					int frame = 0;

					do
					{
						int l = fragSize;
						// The last fragment takes only what remains once fragSize was rounded up.
						if (off + l > sz)
							l = sz - off;

						// Layout: 12 header bytes, then 2 bytes holding 16, then 2 bytes holding
						// the full frame bit length, then this fragment's bytes.
						int bufferSize = 16 + l;
						byte[] inBuffer = new byte[bufferSize];
						// Fragments use a truncated absTimecode-based timestamp, not the smoothed
						// timecode computed above.
						addPendingBlock(new PendingBlock(inBuffer, bufferSize, (absTimecode * timescale / 1000)));

						BufferUtils.intToByteArray(16, inBuffer, RTPPacketizerBase.RTPHEADERSIZE, 2);
						BufferUtils.intToByteArray(len, inBuffer, RTPPacketizerBase.RTPHEADERSIZE + 2, 2);

						System.arraycopy(buffer, p + off, inBuffer, 16, l);

						frame++;
						off += l;

					}
					while (off < sz);

					// All fragments go out in one call, so only the last carries the marker bit.
					rc += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
				}
				else
				{
					// Flush pending fragments when the group is full or this frame would not fit in maxPacketSize
					int size = 2 + 2 * (pendingCount + 1) + (pendingSize + sz);
					// size counts the 2-byte length field, one 2-byte entry per frame including
					// this one, and all frame bytes. For example, 3 pending frames totalling 900
					// bytes plus a 400-byte frame gives 2+8+1300 = 1310.
					if (pendingCount >= maxAudioGroupSize || size > maxPacketSize)
					{
						writePendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
						rc += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
						pendingCount = 0;
						pendingSize = 0;
						pendingTimecode = -1;
					}

					// The frame's bytes are copied into an outgoing buffer only when the group is
					// written.
					pendingFragments.add(new PacketFragment(buffer, p, sz));
					pendingCount++;
					pendingSize += sz;
					if (pendingTimecode < 0)
						pendingTimecode = timecode;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.toString(44 - 2, "") + e.toString());
			e.printStackTrace();
		}
		return rc;
	}

	private final void writePendingFragments(OutputStream outputStream, int count, int bufferSize, long timecode)
	{
		// Builds one block: 12 bytes of header space, a 16-bit header-section length, one 16-bit
		// size-in-bits per frame, then all frame bytes. For example, 2 frames of 300 and 400 bytes
		// give 14+4+700 = 718 bytes.
		int size = pendingFragments.size();

		if (size > 0)
		{
			int bsize = 14 + 2 * count + bufferSize;
			byte[] buffer = new byte[bsize];
			addPendingBlock(new PendingBlock(buffer, bsize, timecode));

			int p = 0;
			// Parses as (count*2)<<3, the header-section length in bits, 16 per frame.
			BufferUtils.intToByteArray(count * 2 << 3, buffer, RTPPacketizerBase.RTPHEADERSIZE + p, 2);
			p += 2;

			PacketFragment pf = null;
			int i = 0;

			for (i = 0; i < size; i++)
			{
				pf = pendingFragments.get(i);

				BufferUtils.intToByteArray(pf.getLen() << 3, buffer, RTPPacketizerBase.RTPHEADERSIZE + p, 2);
				p += 2;
			}
			for (i = 0; i < size; i++)
			{
				pf = pendingFragments.get(i);
				System.arraycopy(pf.getBuffer(), pf.getOffset(), buffer, RTPPacketizerBase.RTPHEADERSIZE + p, pf.getLen());
				p += pf.getLen();
			}
			pendingFragments.clear();
		}
	}

	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Sends any group still waiting and does nothing when pendingCount is 0.
		int rc = 0;

		if (pendingCount > 0)
		{
			writePendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
			rc += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}

		return rc;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket packet, AMFPacket audioCodecConfigPacket, int defaultId, int defaultTimescale)
	{
		StringBuffer sb = new StringBuffer();

		// Resets channels and takes defaultTimescale, overwriting the values handleAMFPacket
		// relies on; the config rate is used only if defaultTimescale is not positive.
		channels = 0;
		timescale = defaultTimescale;

		try
		{
			long absTimecode = packet == null ? 0 : packet.getAbsTimecode();
			// Without a usable config packet, a single zero byte is hex-encoded into the
			// description.
			byte[] audioSpecificConfig = new byte[1];

			if (audioCodecConfigPacket != null && audioCodecConfigPacket.getSize() >= 4)
			{
				audioSpecificConfig = new byte[audioCodecConfigPacket.getSize() - 2];
				System.arraycopy(audioCodecConfigPacket.getData(), 2, audioSpecificConfig, 0, audioSpecificConfig.length);
				AACFrame frame = AACUtils.decodeAACCodecConfig(audioSpecificConfig, 0);
				if (frame != null)
				{
					if (timescale <= 0)
						timescale = frame.getSampleRate();
					channels = frame.getChannels();
				}
			}

			// The SDP text is built from fixed strings around the type id, timescale and channel
			// count; the config bytes follow in hex.
			sb.append(FileChunk.toString(-9, "") + sdpTypeId + FileChunk.toString(6 + 23, "") + timescale + "" + channels + Base64.substring("", 0xf * 0x13));

			sb.append(Base64.substring("", 112 + 97) + sdpTypeId + Base64.substring("", 28 + 31) + BufferUtils.encodeHexString(audioSpecificConfig) + Base64.substring("", 41 * 17));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.substring("", -2 - 0x18) + e.toString());
		}

		// On failure the partly built string is still returned with whatever timescale and
		// channels were set.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}
}
