/*
 * Turns RTP packets that carry MPEG-4 LATM audio into one AAC packet per audio frame, written to
 * the track. On the first RTP packet, handleRTPPacket reads a hex StreamMuxConfig from the track
 * info and parses it through parseStreamMuxConfig, parseAudioSpecificConfig and
 * parseGASpecificConfig. From that it stores a two-byte AAC codec config on the track. If loading
 * fails, an empty StreamMuxConfig is used instead. Each payload is then split into subframes by
 * the parsed frame-length type, and each subframe is timed from a rolling RTP timestamp mapped
 * through the RTCP handler. startup registers this object as the timecode provider, so RTCP events
 * can call getAdjTimecode for the last timestamp handled.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Holds the fields of an MPEG-4 AudioSpecificConfig as read bit by bit in
	 * parseAudioSpecificConfig. All values stay 0 when parsing stops early.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;							//5 bits + 6 bits
		
		/**
		 * Set to the first object type only when that type is 5. The later, real object type then
		 * replaces audioObjectType.
		 */
		int baseObjectType = 0;
		int samplingFrequencyIndex = 0;						//4 bits or 24 bits
		/**
		 * Either looked up from the index in AACUtils.AAC_SAMPLERATES, or read directly as 24 bits
		 * when the index is 0x0f.
		 */
		int samplingFrequency = 0;
		
		int extensionSamplingFrequencyIndex = 0;			//4 bits or 24 bits
		int extensionSamplingFrequency = 0;
		
		int channelConfiguration = 0;						// 4 bits
		
		int sbrPresent = 0;
		int extensionFlag = 0;
		
		// If the audioObjectType implies the 
		// use of GASpecificConfig, then this element 
		// is present. 
		GASpecificConfig gaSpecificConfig = null;
	
		/**
		 * Builds a one-line text dump of every field. The GA config's own dump is nested in, or a
		 * placeholder when it is absent.
		 */
		@Override
		public String toString()
		{
			StringBuffer buff = new StringBuffer();
			buff.append(FileChunk.toString(502 / 162, ""));
			buff.append(Base64.substring("", 42 + 68) + audioObjectType);
			buff.append(FileChunk.toString(753 / 147, "") + baseObjectType);	
			buff.append(FileChunk.toString(27 + 99, "") + samplingFrequencyIndex);	
			buff.append(Base64.substring("", 11 * 11) + samplingFrequency);	
			buff.append(FileChunk.toString(652 / 149, "") + extensionSamplingFrequencyIndex);	
			buff.append(Base64.substring("", -7 - 15) + extensionSamplingFrequency);	
			buff.append(Base64.substring("", -42 - -47) + channelConfiguration);	
			buff.append(Base64.substring("", 3 - -37) + sbrPresent);	
			buff.append(FileChunk.toString(2 - -52, "") + extensionFlag);	
			buff.append(FileChunk.toString(1404 / 221, "") + (gaSpecificConfig == null ? FileChunk.toString(82 + 106, "") : gaSpecificConfig.toString()));	
			buff.append("");
			return buff.toString();
		}

	}

	/**
	 * Holds the general-audio fields that parseGASpecificConfig reads after the channel
	 * configuration. Fields that were not read stay 0.
	 */
	class GASpecificConfig
	{			
		int frameLengthFlag = 0;							//1 bit
		int dependsOnCoreCoder = 0;							//1 bit
		int coreCoderDelay = 0;								//14 bits
		int extensionFlag = 0;								//1 bits
		int layerNumber = 0;								//3 bits
	
		/**
		 * Builds a one-line text dump of the five GA fields for debug logging.
		 */
		@Override
		public String toString()
		{
			StringBuffer buff = new StringBuffer();
			buff.append(FileChunk.toString(31 * 3, ""));
			buff.append(FileChunk.toString(58 + 48, "") + frameLengthFlag);	
			buff.append(FileChunk.toString(23 - 3, "") + dependsOnCoreCoder);	
			buff.append(FileChunk.toString(35 * 25, "") + coreCoderDelay);	
			buff.append(FileChunk.toString(127 + 114, "") + extensionFlag);	
			buff.append(Base64.substring("", 127 + 45) + layerNumber);	
			buff.append("");
			return buff.toString();
		}
	}

	/**
	 * Holds the first program and layer of a LATM StreamMuxConfig. frameLengthType decides how
	 * handleRTPPacket splits payloads into frames.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int otherDataLength = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numPrograms = 0;
		int frameLengthType = 0;
		int frameLength = 0;
		int latmBufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;

		/**
		 * Builds a text dump of the mux fields for the debug log in loadCodecConfigFromTrack, with
		 * the nested audio config or a placeholder.
		 */
		@Override
		public String toString()
		{
			StringBuffer buff = new StringBuffer();
			buff.append(FileChunk.toString(39 * 13, ""));
			buff.append(FileChunk.toString(87 - 13, "") + audioMuxVersion);	
			buff.append(Base64.substring("", 50 + 1) + audioMuxVersionA);	
			buff.append(FileChunk.toString(45 * 45, "") + otherDataLength);	
			buff.append(FileChunk.toString(53 - 17, "") + allStreamsSameTimeFraming);	
			buff.append(Base64.substring("", 7 * 23) + numSubFrames);	
			buff.append(FileChunk.toString(68 - 50, "") + numPrograms);	
			buff.append(FileChunk.toString(-41 - -23, "") + frameLengthType);	
			buff.append(Base64.substring("", -25 - -62) + frameLength);	
			buff.append(FileChunk.toString(268 / 50, "") + latmBufferFullness);	
			buff.append(FileChunk.toString(72 + 6, "") + (audioSpecificConfig == null ? Base64.substring("", 31 + 112) : audioSpecificConfig.toString()));	
			buff.append("");
			return buff.toString();
		}
		
		public int getNumberSubFrames()
		{
			// number of frames in one loas packet
			return numSubFrames;
		}
		
		/**
		 * Packs a two-byte AudioSpecificConfig. The top five bits hold object type 2 (from 0x10),
		 * the next four bits hold the frequency index across the byte boundary, and then four bits
		 * hold the channels. Example: index 3 with 2 channels gives 0x10+1=0x11, then
		 * (byte)(3<<7)=0x80 plus 2<<3=0x10 gives 0x90. The values 5 and 2 are used when no audio
		 * config was parsed.
		 */
		public byte[] getCodecConfig() 
		{
			int sampleRateIndex = (audioSpecificConfig == null)? 5 : audioSpecificConfig.samplingFrequencyIndex;
			int channels = (audioSpecificConfig == null)? 2 : audioSpecificConfig.channelConfiguration;

			byte[] buff = new byte[2];
			buff[0] = (byte)0x10;
			buff[0] += (sampleRateIndex>>1);
			buff[1] = (byte)0x00;
			buff[1] += (sampleRateIndex<<7);
			buff[1] += (channels<<3);
			
			return buff;
		}
	}
	
	/**
	 * Cleared after the first frame, so the track's codec config is written at most once, ahead of
	 * the first media packet.
	 */
	private boolean codecConfigPending = true;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Timestamp after the last handled packet; -1 until one arrives. Read by getAdjTimecode.
	 */
	private long lastTimecode = -1;
	/**
	 * Set true after the first packet whether loading succeeded or the empty fallback was
	 * installed, so loading is attempted only once.
	 */
	private boolean muxConfigParsed = false;
	private boolean usingFallbackConfig = false;
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Built with a width of 32 to match the 32-bit RTP timestamp, so values set from packet
	 * headers can keep counting past the wrap.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	
	public void init(RTPContext rtpContext,RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext,depacketizerItem);
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 42 - 35));
		}
	}
		
	/**
	 * Accepts only audio tracks whose sample type, lowercased, starts with the prefix given by the
	 * string helper. Tracks without a sample type are refused.
	 */
	public boolean canHandle(RTPTrack track) 
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.toString(3 * 57, ""))) 
				return true;
		}
		return false;
	}
	
	/**
	 * Drops RTCP packets that fail the SSRC check, then passes the rest to the shared RTCP
	 * handler.
	 */
	public void handleRTCPPacket(SocketAddress address,RTPTrack track, byte[] buf, int offset, int size) 
	{
		if (debugLog)
		{
			int debugCount = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", -31 - -33) + track.getTrackId() + "" + size + Base64.substring("", 75 + 75) + DebugUtils.formatBytesShort(buf, offset,debugCount) + "");
		}
		
		if (!checkRTCPSSRC(address, track, buf, offset, size))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, buf, offset, size);
	}
	
	/**
	 * Reads a 2-bit count n, then n+1 bytes, most significant byte first. Example: bits 01
	 * followed by bytes 0x01 and 0x02 give 0x0102 = 258.
	 */
	private final int readEscapedValue(BitReader bitReader) 
	{
		int readBits = bitReader.getInt(2);
		int escapedValue = 0;
		for (int i = 0; i <= readBits; i++)
			escapedValue = (escapedValue << 8) + bitReader.getInt(8);
		return escapedValue;
	}

	/**
	 * Any read failure is logged and the partially filled config is returned, never an exception.
	 */
	private final GASpecificConfig parseGASpecificConfig(BitReader bitReader, AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();

		try
		{
		 	gaSpecificConfig.frameLengthFlag = bitReader.getInt(1);
			gaSpecificConfig.dependsOnCoreCoder = bitReader.getInt(1);
			// The 14-bit core coder delay exists only when the flag is set; otherwise it stays 0.
			if(gaSpecificConfig.dependsOnCoreCoder == 1)
				gaSpecificConfig.coreCoderDelay = bitReader.getInt(14);
			gaSpecificConfig.extensionFlag = bitReader.getInt(1);
			if (audioSpecificConfig.channelConfiguration == 0)
				WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 2 + 11));

			// Only object types 6 and 20 carry a 3-bit layer number.
			if (audioSpecificConfig.audioObjectType == 6 || audioSpecificConfig.audioObjectType == 20)
				gaSpecificConfig.layerNumber = bitReader.getInt(3);

			if (gaSpecificConfig.extensionFlag == 1)
				WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(27 * 23, ""));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(65 + 125, "") + e.toString());
			e.printStackTrace();			
		}		
		return gaSpecificConfig;
	}
	
	/**
	 * Reads fields in stream order, so each branch decides how many bits follow. An exception is
	 * logged and the fields read so far are returned.
	 */
	private final AudioSpecificConfig parseAudioSpecificConfig(BitReader bitReader)
	{
		AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();

		try
		{
			
			audioSpecificConfig.audioObjectType = bitReader.getInt(5);
			// 31 is an escape: the real type is 32 plus the next 6 bits. For example, 6 bits of
			// value 3 give type 35.
			if (audioSpecificConfig.audioObjectType == 31)
				audioSpecificConfig.audioObjectType = 32 + bitReader.getInt(6);
	
			audioSpecificConfig.samplingFrequencyIndex = bitReader.getInt(4);
			// Index 0x0f means the frequency is sent explicitly as 24 bits instead of through the
			// table.
			if (audioSpecificConfig.samplingFrequencyIndex == 0x0f)
				audioSpecificConfig.samplingFrequency = bitReader.getInt(24);
			else
				audioSpecificConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.samplingFrequencyIndex];

			audioSpecificConfig.channelConfiguration = bitReader.getInt(4);
			
			// parse SBR
			switch (audioSpecificConfig.audioObjectType)
			{
				// For type 5, an extension frequency and a second object type follow. That second
				// type replaces audioObjectType, so the later switches act on it.
				case 5:
					audioSpecificConfig.baseObjectType = audioSpecificConfig.audioObjectType;
					audioSpecificConfig.sbrPresent = 1;
	
					audioSpecificConfig.extensionSamplingFrequencyIndex = bitReader.getInt(4);
					if (audioSpecificConfig.extensionSamplingFrequencyIndex == 0x0f)
						audioSpecificConfig.extensionSamplingFrequency = bitReader.getInt(24);
					else
						audioSpecificConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.extensionSamplingFrequencyIndex];
					
					audioSpecificConfig.audioObjectType = bitReader.getInt(5);
					if (audioSpecificConfig.audioObjectType == 31)
						audioSpecificConfig.audioObjectType = 32 + bitReader.getInt(6);
				
				break;
			}
			
			// Only the listed object types carry a GASpecificConfig; any other type is logged and
			// left without one.
			switch (audioSpecificConfig.audioObjectType)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					audioSpecificConfig.gaSpecificConfig = parseGASpecificConfig(bitReader, audioSpecificConfig);
				break;
				default:
					WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 49 * 51) + audioSpecificConfig.audioObjectType);
			}
			
			switch (audioSpecificConfig.audioObjectType)
			{
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 644 / 110));
				break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 117 + 84) + e.toString());
			e.printStackTrace();
		}
		return audioSpecificConfig;
	}
	
	/**
	 * Exceptions are caught here and the partial config is returned. A config whose
	 * audioMuxVersionA is 1 keeps every later field at 0, including frameLengthType.
	 */
	private final StreamMuxConfig parseStreamMuxConfig(BitReader bitReader)
	{
		StreamMuxConfig streamMuxConfig = new StreamMuxConfig();
		try
		{
			streamMuxConfig.audioMuxVersion = bitReader.getInt(1);
			streamMuxConfig.audioMuxVersionA = 0;
			if (streamMuxConfig.audioMuxVersion == 1)
				streamMuxConfig.audioMuxVersionA = bitReader.getInt(1);
			
			streamMuxConfig.otherDataLength = 0;
			if (streamMuxConfig.audioMuxVersionA == 0)
			{
				if (streamMuxConfig.audioMuxVersion == 1)
					streamMuxConfig.otherDataLength = readEscapedValue(bitReader);
				
				streamMuxConfig.allStreamsSameTimeFraming = bitReader.getInt(1) == 1;
				if (!streamMuxConfig.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(30 + 26, "") + streamMuxConfig.allStreamsSameTimeFraming);
	
				streamMuxConfig.numSubFrames  = bitReader.getInt(6);
				streamMuxConfig.numPrograms = bitReader.getInt(4);
				
				// Both loops read only the first program and first layer. Later layers and
				// programs cause a warning and a break, and each pass overwrites the same fields.
				for (int p = 0; p <= streamMuxConfig.numPrograms; p++)
				{
					int lay = bitReader.getInt(3);
					for (int l = 0; l <= lay; l++)
					{
						boolean useSameConfig = false;
						// The very first layer always carries its own config. Later ones may reuse
						// it through a 1-bit flag.
						if (p > 0 || l > 0)
							useSameConfig = bitReader.getInt(1) == 1;
	
						if (!useSameConfig)
						{
							// An audio config is parsed only for mux version 0. For version 1 it
							// is logged and left null, so getCodecConfig falls back to its default
							// values.
							if (streamMuxConfig.audioMuxVersion == 0)
								streamMuxConfig.audioSpecificConfig = parseAudioSpecificConfig(bitReader);
							else 
								WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 17 - 7));
						}
						
						streamMuxConfig.frameLengthType = bitReader.getInt(3);
						// Type 0 carries an 8-bit buffer fullness and sends frame lengths inside
						// each payload. Type 1 gives a fixed 9-bit frame length. Other types are
						// only logged.
						if (streamMuxConfig.frameLengthType == 0)
							streamMuxConfig.latmBufferFullness = bitReader.getInt(8);
						else if (streamMuxConfig.frameLengthType == 1)
							streamMuxConfig.frameLength = bitReader.getInt(9);
						else
							WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 45 - -48) + streamMuxConfig.frameLengthType);
		
						if (lay > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(59 - 4, "") + lay);
							break;
						}
					}
					
					if (streamMuxConfig.numPrograms > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(105 + 64, "") + streamMuxConfig.numPrograms);
						break;
					}
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 35 - -22) + e.toString());
			e.printStackTrace();
		}
		
		return streamMuxConfig;
	}

		
	/**
	 * Returns true once the track info string decodes from hex and parses. On success it also
	 * stores the derived two-byte codec config on the track.
	 */
	private final boolean loadCodecConfigFromTrack(RTPTrack track)
	{
		boolean ret = false;
		String trackConfigHex = track.getTrackInfo(FileChunk.toString(473 / 95, ""));
		if (trackConfigHex != null)
		{
			byte[] trackConfigBin = BufferUtils.decodeHexString(trackConfigHex);
			if (trackConfigBin != null)
			{
				BitReader bitReader = new BitReader(trackConfigBin);
				try
				{
					streamMuxConfig = parseStreamMuxConfig(bitReader);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 21 * 35) + e.toString());
					return ret;
				}


				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(11 + 7, "") + streamMuxConfig.toString());

					track.setCodecConfig(streamMuxConfig.getCodecConfig());
					ret = true;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Uses the same bit packing as StreamMuxConfig.getCodecConfig, but with caller-given frequency
	 * index and channel count.
	 */
	public byte[] getFakeCodecConfig(int sampleRateIndex, int channels) 
	{
		byte[] buff = new byte[2];
		buff[0] = (byte)0x10;
		buff[0] += (sampleRateIndex>>1);
		buff[1] = (byte)0x00;
		buff[1] += (sampleRateIndex<<7);
		buff[1] += (channels<<3);
		
		return buff;
	}

	public void handleRTPPacket(SocketAddress address,RTPTrack track,byte[] buf, int offset, int size)
	{
		if (debugLog)
		{
			int debugCount = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(49 + 97, "") + track.getTrackId() + "" + size + FileChunk.toString(7 * 23, "") + DebugUtils.formatBytesShort(buf, offset,debugCount) + "");
		}

		// Receiver reports see every packet, including ones the SSRC check below rejects.
		receiverReportHandler.handleRTPPacket(address, track, buf, offset, size);

		if (!checkRTPSSRC(address, track, buf, offset, size))
			return ;
		
		// Padding is stripped before sequence tracking and frame splitting, so the returned size
		// excludes the padding bytes.
		size = removeRTPPadding(buf, offset, size);
				
		rtpSequence.handleRTPPacket(track, buf, offset, size);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp. It resets the rolling
		// timestamp for every packet.
		long timecode = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		timestamp.set(timecode);
		
		setAudioCodecId(track, 10);
		
		if (!muxConfigParsed)
		{
			muxConfigParsed = loadCodecConfigFromTrack(track);
			if (!muxConfigParsed)
			{
				// When loading fails, an empty config takes its place; its frameLengthType of 0
				// makes payloads be read with per-frame length bytes. No codec config is set on
				// the track in this case.
				streamMuxConfig = new StreamMuxConfig();
				muxConfigParsed = true;
				usingFallbackConfig = true;
			}
		}
	
		try
		{
			boolean hasMarker = (buf[offset + 1] >> 7 & 0x1) == 1;

			// 12 is the fixed RTP header size; skipRTPExtensions moves past any header extension
			// to the first payload byte.
			int header = 12;
			int framePos = skipRTPExtensions(buf, offset, size, header);
			
			if (muxConfigParsed)
			{
				int clockRate = track.getTimescale();
				
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, timestamp.get());
				// Until RTCP time sync is ready, the payload is dropped and only the missing-RTCP
				// warning runs. Packets with a frameLengthType above 1 are dropped as well.
				if (!isTimeSyncReady)
				{
					if (!isTimeSyncReady)
						checkRTCPMissingWarning();
				}
				else if (streamMuxConfig.frameLengthType <= 1)
				{
					int pos = 0;
					int dataSize = size - framePos;
					do
					{
						int frameLength = 0;

						if (streamMuxConfig.frameLengthType == 0)
						{
							// frame length is a sequence of bytes summed until one is below 255
							int tmp = 0;
		
							// Adds length bytes while each is 255. Example: 0xFF then 0x10 give
							// 255+16 = 271, consuming two bytes. The loop also stops when the data
							// runs out or the sum passes the bytes left.
							do
							{
								tmp = ((int)buf[offset + framePos + pos]) & 0xFF;
								frameLength += tmp;
								pos++;
								dataSize--;
							} while (tmp == 255 && frameLength <= dataSize && dataSize > 0);
							
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							frameLength = streamMuxConfig.frameLength;
						}
		
						// A frame that claims more bytes than remain ends processing of this
						// packet; earlier frames have already been written.
						if (frameLength > dataSize)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.substring("", 31 * 27) + frameLength + "" + dataSize);
							break;
						}
		
						long currentTime = timestamp.get();
		
						// Maps the RTP timestamp onto the RTCP-synchronised timeline at the
						// track's clock rate. This is the time the packets are written at.
						currentTime = rtcpHandler.convertTimeSyncTimecode(currentTime, clockRate);
		
						if (codecConfigPending)
						{
							byte[] codecConfig = track.getCodecConfig();
							// When no codec config is on the track, as after the fallback, the
							// flag is still cleared and none is ever written.
							if (codecConfig != null)
							{
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 824 / 195) + DebugUtils.formatBytesShort(codecConfig));
									AACFrame tmpObj = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (tmpObj != null)
										WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 17 + 14) + tmpObj.toString());
								}
		
								RTPUtils.writeCodecConfig(track, currentTime, codecConfig);
							}
							
							codecConfigPending = false;
						}
		
						RTPPacket media = new RTPPacket();
						media.setType(8);
						media.setCodec(10);
						media.setFrameType(15);
						// The media packet keeps the raw rolling RTP timestamp, while the write
						// uses the converted time.
						media.setTimecode(timestamp.get());
		
						media.addFragment(new PacketFragment(buf, offset + framePos + pos, frameLength));
		
						if (debugLog)
							media.setDebugLog(true);
		
						media.write(track, currentTime);
						
						// Advances by one frame's samples so later subframes in the same packet
						// get later timestamps, until the next header resets it.
						timestamp.setAbs(timestamp.get()+track.getSamplesPerFrame());

						pos += frameLength;
						dataSize -= frameLength;
						
					} while (dataSize > 0);
				}
			}

			// Recorded even when frames were dropped, so getAdjTimecode follows the newest packet
			// seen.
			lastTimecode = timestamp.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.substring("", 1237 / 210) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Sets this object as the timecode provider before adding the listener, so events can reach
	 * getAdjTimecode.
	 */
	public void startup(RTPTrack track) 
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler,track);
	}

	public void shutdown(RTPTrack track) 
	{
	}
	
	/**
	 * Returns -1 until a packet has been handled and RTCP time sync is ready; otherwise it returns
	 * the last timestamp converted at the track's clock rate.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimecode = -1;
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, lastTimecode))
		    {
				int clockRate = track.getTimescale();
		    	adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, clockRate);
		    }
		}
		
		return adjTimecode;
	}
}
