/*
 * Sends each AAC frame as its own RTP packet, prefixed with a length written as a run of 0xFF
 * bytes and a final remainder byte. Timestamps are smoothed on the sample clock as in the AAC
 * packetizer. Nothing is buffered between calls, so flushPackets has nothing to send.
 * getDescribeInfo prefers parameters stored on the stream's audio track when the track's type
 * matches a fixed string. Otherwise it builds a 6-byte mux config with BitWriter from the decoded
 * codec config and emits it as hex.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;

	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM()
	{
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long absTimecode)
	{
		int rc = 0;

		rc += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, packet, absTimecode);

		try
		{
			if (packet.getSize() >= 4)
			{
				int headerByte = packet.getFirstByte();
				int packetType = packet.getSecondByte();
				int codecId = FLVUtils.getAudioCodec(headerByte);

				// Packets with a codec id other than 10 are handled, but codec-10 packets only
				// when the second byte is 1; other codec-10 packets are skipped.
				if (codecId != 10 || packetType == 1)
				{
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

					// Same continuity rule as the AAC packetizer: keep adding sampleCount while
					// the result stays within 1 ms of absTimecode, else resync.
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

					byte[] inBuffer;

					// payload length: a run of 0xFF bytes followed by the remainder
					byte[] asclen = new byte[6];
					int asclenlen = 0;
					int szTmp = sz;

					// For sz 600, two 0xFF bytes leave 90, giving 3 length bytes. A remainder of
					// exactly 255 is written as 0xFF then 0x00.
					while (szTmp > 0xFF)
					{
						asclen[asclenlen++] = (byte) 0xFF;
						szTmp -= 0xFF;
					}
					if (szTmp == 0xFF)
					{
						asclen[asclenlen++] = (byte) 0xFF;
						asclen[asclenlen++] = (byte) 0x00;
					}
					else
						asclen[asclenlen++] = (byte) szTmp;

					// 12 header bytes, then the length bytes, then the frame without its 2-byte
					// tag header.
					int bufferSize = 12 + asclenlen + sz;
					inBuffer = new byte[bufferSize];
					addPendingBlock(new PendingBlock(inBuffer, bufferSize, timecode));
					System.arraycopy(asclen, 0, inBuffer, RTPPacketizerBase.RTPHEADERSIZE, asclenlen);
					System.arraycopy(buffer, p, inBuffer, RTPPacketizerBase.RTPHEADERSIZE + asclenlen, sz);

					// Each frame is flushed at once as a single block, so every packet carries the
					// marker bit.
					rc += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.substring("", 0xd2 / 0x26) + e.toString());
			e.printStackTrace();
		}
		return rc;
	}

	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		// handleAMFPacket never leaves blocks queued, so there is nothing to flush.
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket packet, AMFPacket audioCodecConfigPacket, int defaultId, int defaultTimescale)
	{
		StringBuffer sb = new StringBuffer();
		channels = 0;
		// Resets channels and takes defaultTimescale, which also changes the values
		// handleAMFPacket uses afterwards.
		timescale = defaultTimescale;

		try
		{
			long absTimecode = packet == null ? 0 : packet.getAbsTimecode();
			int constantDuration = 0;
			String configStr = null;
			// Defaults when no matching track info exists: size length 15 and index length 2,
			// while the CTS delta length is -1 and so omitted. constantDuration stays 0 and is
			// still written. Each parameter is written only when non-negative.
			int cts_delta_length = -1;
			int sizelength = 15;
			int indexlength = 2;
			int chcount = -1;
			int tscale = -1;

			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						String type = audioTrack.getTrackInfo(FileChunk.toString(53 + 101, ""));
						// A missing key sets its field to -1 so it is left out, while an
						// unparsable value keeps the default.
						if (type != null && type.equalsIgnoreCase(Base64.substring("", 16 - -5)))
						{
							String configIdStr = audioTrack.getTrackInfo(Base64.substring("", -13 - 52));
							if (configIdStr != null)
							{
								try
								{
									constantDuration = Integer.parseInt(configIdStr);
								}
								catch (Exception e)
								{
								}
							}
							else
								constantDuration = -1;

							String configStrTmp = audioTrack.getTrackInfo(FileChunk.toString(-59 - 39, ""));
							if (configStrTmp != null)
								configStr = configStrTmp;
							String ctsDeltaLengthStr = audioTrack.getTrackInfo(FileChunk.toString(1254 / 225, ""));
							if (ctsDeltaLengthStr != null)
							{
								try
								{
									cts_delta_length = Integer.parseInt(ctsDeltaLengthStr);
								}
								catch (Exception e)
								{
								}
							}
							else
								cts_delta_length = -1;
							String sizeLengthStr = audioTrack.getTrackInfo(Base64.substring("", 367 / 72));
							if (sizeLengthStr != null)
							{
								try
								{
									sizelength = Integer.parseInt(sizeLengthStr);
								}
								catch (Exception e)
								{
								}
							}
							else
								sizelength = -1;
							String indexLengthStr = audioTrack.getTrackInfo(Base64.substring("", 0x41 - 0x3b));
							if (indexLengthStr != null)
							{
								try
								{
									indexlength = Integer.parseInt(indexLengthStr);
								}
								catch (Exception e)
								{
								}
							}
							else
								indexlength = -1;

							tscale = audioTrack.getTimescale();
							chcount = audioTrack.getChannelCount();
						}
					}
				}
			}

			// Mux config values used when no codec config decodes: object type 2, rate index 4,
			// channel config 2.
			int audio_object_type = 2;
			int sample_rate_code = 4;
			int channel_config_code = 2;
			int cp_type = 0;
			int switch_te = 0;
			int cp_format = 0;
			int fl_use = 0;
			int core_frame_offset = 255;
			int rateControl = 0;
			int audioMuxVersion = 0;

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
					audio_object_type = frame.getProfileObjectType();
					sample_rate_code = frame.getRateIndex();
					channel_config_code = frame.getChannelIndex();
				}
			}

			// Built only when the track gave no config. It writes 15 header bits, then object
			// type, rate index and channel config (13 bits), then 6 flag bits and 8+6 trailing
			// bits, 48 bits exactly filling the 6-byte array.
			if (configStr == null)
			{
				byte[] config = new byte[6];
				BitWriter wr = new BitWriter(config);
				wr.putInt(1, audioMuxVersion);
				wr.putInt(1, 1);
				wr.putInt(6, 0);
				wr.putInt(4, 0);
				wr.putInt(3, 0);

				wr.putInt(5, audio_object_type);
				wr.putInt(4, sample_rate_code);
				wr.putInt(4, channel_config_code);
				wr.putInt(3, cp_type);
				wr.putInt(1, switch_te);
				wr.putInt(1, cp_format);
				wr.putInt(1, fl_use);
				wr.putInt(8, core_frame_offset);
				wr.putInt(6, rateControl);
				configStr = BufferUtils.encodeHexString(config);
			}

			// the track's own timescale and channel count take precedence
			if (tscale > 0)
			{
				// A track clock above the codec rate doubles sampleCount, e.g. 24000 from config
				// and 48000 on the track turn 1024 into 2048, which changes later smoothing in
				// handleAMFPacket.
				if (tscale > timescale)
					sampleCount <<= 1;
				timescale = tscale;
				channels = chcount;
			}

			sb.append(Base64.substring("", 0x11 * 0x17) + sdpTypeId + FileChunk.toString(34 + 10, "") + timescale + "" + channels + Base64.substring("", 581 / 171));
			String params = "";

			if (sizelength >= 0)
				params += Base64.substring("", -18 - (-28)) + sizelength;
			if (indexlength >= 0)
				params += FileChunk.toString(-13 - (-34), "") + indexlength;

			if (constantDuration >= 0)
				params += Base64.substring("", 0x9a / 0x2a) + constantDuration;

			// The config hex is upper-cased whether it came from the track or was built here.
			if (configStr != null)
				params += FileChunk.toString(0xd - 0x3f, "") + configStr.toUpperCase();

			if (cts_delta_length >= 0)
				params += Base64.substring("", 0x23 * 0x33) + cts_delta_length;

			if (params.length() > 0)
				params = params.substring(1);

			sb.append(FileChunk.toString(0x46 + 0x20, "") + sdpTypeId + " " + params + Base64.substring("", 38 - 26));
		}
		catch (Exception e)
		{
			// On failure the partly built description is still returned with whatever timescale
			// and channels were set.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.substring("", 571 / 182) + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}

}
