/*
 * Holds one depacketized RTP media frame as an ordered list of byte fragments and writes it to an
 * IMediaStream as a tagged video, audio or data packet. For H.264 video, write() loads per-stream
 * settings once, can rewrite oddly wrapped framing, then walks the 4-byte length-prefixed NAL
 * units to choose the frame type, optionally drop NAL unit types, and collect SPS/PPS into the
 * track's codec config. The size field is shared by every method and must stay equal to the summed
 * fragment lengths, because the readers, toArray() and the stream sizes all trust it. Fragments
 * are added first, and write() is called last.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTPPacket
{
	/**
	 * Payload pieces in stream order; addFragment and clearFragments keep size in step with them,
	 * but setSize and incSize do not.
	 */
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	protected long seq = 0;
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	protected long timeoffset = 0;
	protected int size = 0;
	/**
	 * write() branches on 9 (video), 8 (audio) and 18 or 15 (data); any other type gets no tag
	 * header and no stream calls.
	 */
	protected int type = 9;		// video packet
	/**
	 * Only codec 7 with type 9 triggers the NAL unit scan in write(); the value also fills a
	 * nibble of the tag header byte.
	 */
	protected int codec = 7;	// H.264
	/**
	 * Packed beside the codec in the tag header byte; the video scan sets 1 for key frames, 2 as
	 * its default and 3 for B slices.
	 */
	protected int frameType = 0;
	protected boolean debugLog = false;
	protected boolean isRTPPacketDebug = false;
	
	/**
	 * When above 0, write() keeps only NAL units whose type is below this value;
	 * loadStreamProperties replaces -1 with a property that defaults to 0, which turns filtering
	 * off.
	 */
	protected int nalUnitFilter = -1;
	protected boolean isISliceKey = true;
	/**
	 * Forces frame type 1 for every non-IDR slice unit parsed in write(), whatever its slice type.
	 */
	protected boolean isAllISliceKey = false;
	/**
	 * Starts true so loadStreamProperties reads the stream properties on the first write() only,
	 * then clears it.
	 */
	protected boolean getProperties = true;
	/**
	 * Lets write() and getH264CodecConfigInfo call repairWrappedNalUnits before scanning NAL
	 * units.
	 */
	protected boolean fixH264WrappingProblems = true;
	/**
	 * When false, a changed SPS/PPS is still stored on the track but not written to the stream.
	 */
	protected boolean sendCodecConfigChanges = false;
	
	public RTPPacket(){}
	
	/**
	 * The new packet gets its own list holding the same fragment objects, so changes to a shared
	 * fragment's buffer show in both; size is copied as is, not recomputed from the list.
	 */
	@Override
	public RTPPacket clone()
	{
		RTPPacket clone = new RTPPacket();
		clone.seq = this.seq;
		clone.timecode = this.timecode;
		clone.timecodeMillis = this.timecodeMillis;
		clone.timeoffset = this.timeoffset;
		clone.size = this.size;
		clone.type = this.type;
		clone.codec = this.codec;
		clone.frameType = this.frameType;
		clone.debugLog = this.debugLog;
		clone.isRTPPacketDebug = this.isRTPPacketDebug;
		clone.nalUnitFilter = this.nalUnitFilter;
		clone.isISliceKey = this.isISliceKey;
		clone.isAllISliceKey = this.isAllISliceKey;
		clone.getProperties = this.getProperties;
		clone.fixH264WrappingProblems = this.fixH264WrappingProblems;
		clone.fragments.addAll(this.fragments);
		return clone;
		
	}
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public RTPPacket(long seq, long timecode)
	{
		super();
		this.seq = seq;
		this.timecode = timecode;
	}
	
	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * Returns null instead of throwing when the packet has no fragments; getLastFragment does the
	 * same.
	 */
	public IPacketFragment getFirstFragment()
	{
		if (fragments.size() > 0)
			return fragments.get(0);
		return null;
	}
	
	public IPacketFragment getLastFragment()
	{
		int cnt = fragments.size();
		if (cnt > 0)
			return fragments.get(cnt - 1);
		return null;
	}
	
	public long getSeq()
	{
		return seq;
	}
	
	public void setSeq(long seq)
	{
		this.seq = seq;
	}
	
	public long getTimecode()
	{
		return timecode;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public int getSize()
	{
		return this.size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
	
	/**
	 * Changes the total without adding a fragment, so the caller must keep size equal to the
	 * fragment lengths it adds by other means.
	 */
	public void incSize(int size)
	{
		this.size += size;
	}
	
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}
	
	public int getCodec()
	{
		return codec;
	}
	
	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	
	public int getFrameType()
	{
		return frameType;
	}
	
	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public void addFragment(PacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}
	
	/**
	 * Inserts at a list position, for example before existing data, and still adds the fragment
	 * length to size.
	 */
	public void addFragment(int index, PacketFragment fragment)
	{
		fragments.add(index, fragment);
		size += fragment.getLen();
	}
	
	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}
	
	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	/**
	 * Never drops; write() stamps the stream with this timecode argument, and the timecode field
	 * appears only in debug logging.
	 */
	public void write(RTPTrack track, long timecode)
	{
		write(track, timecode, false);
	}
	
	/**
	 * Flattens the fragments into one array of size bytes, or returns null when there are none.
	 */
	public byte[] toArray()
	{
		int nfragments = fragments.size();
		if (nfragments <= 0)
			return null;
		
		byte[] fullBuffer = null;
		// A single fragment starting at offset 0 is returned as its own backing array without
		// copying, so writing into the result also changes the fragment.
		if (nfragments == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			if (fragment.getOffset() == 0)
				fullBuffer= fragment.getBuffer();
		}

		if (fullBuffer == null)
		{
			fullBuffer = new byte[size];
			int fbos = 0;
			for(IPacketFragment fragment : fragments)
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), fullBuffer, fbos, fragment.getLen());				
				fbos += fragment.getLen();
			}
		}
		
		return fullBuffer;
	}
		
	/**
	 * Detects H.264 data that carries start codes inside length prefixes and rewrites those start
	 * codes as 4-byte lengths, replacing the fragments with one rebuilt buffer. The reader passed
	 * in is advanced by 8 bytes, so callers build a new reader and re-read size afterwards and
	 * ignore the boolean result.
	 */
	private final boolean repairWrappedNalUnits(RTPTrack track, PacketFragmentListReader reader)
	{
		boolean isWrappedH264 = false;
		byte[] headerBuffer = new byte[5];
		int packetSize = getSize();
		// The first 4 bytes are read as a length and the next 4 as a possible start code, so at
		// least 9 bytes are needed.
		if (reader.remaining() > 8)
		{
			try
			{
				// check for a length prefix followed by a start code
				reader.get(headerBuffer, 0, 4);
				int nalLen = BufferUtils.byteArrayToInt(headerBuffer, 0, 4);
				reader.get(headerBuffer, 0, 4);
				// Matches one outer prefix that covers the whole rest of the packet, followed by a
				// 00 00 00 01 start code.
				if (nalLen == packetSize - 4 && headerBuffer[0] == 0 && headerBuffer[1] == 0 && headerBuffer[2] == 0 && headerBuffer[3] == 1)
				{
					// Packet data is wrapped in a single length prefix but uses start codes inside.

					// get the packet data
					byte[] h264Packet = toArray();
					
					// change start codes to lengths					
					// loop through data and count start codes
					int startCodePos = -1;
					// Each start code is overwritten with the length of the unit before the next
					// one. Example: 28 bytes = prefix 24, start code, 10 bytes, start code, 6
					// bytes; the codes at 4 and 18 become 10 and 6.
					for (int i = 4; i < h264Packet.length - 4; i++)
					{
						if (h264Packet[i + 0] == 0 && h264Packet[i + 1] == 0 && h264Packet[i + 2] == 0 && h264Packet[i + 3] == 1)
						{
							if (startCodePos >= 0)
							{
								int len = i - startCodePos - 4;
								BufferUtils.intToByteArray(len, h264Packet, startCodePos, 4);
							}
							startCodePos = i;
						}
					}
					if (startCodePos >= 0)
					{
						int len = h264Packet.length - startCodePos - 4;
						BufferUtils.intToByteArray(len, h264Packet, startCodePos, 4);
					}

					// reset fragments to the data
					fragments.clear();
					// Offset 4 drops the outer prefix, leaving a buffer of 24 in the example that
					// is fully length-prefixed.
					fragments.add(new PacketFragment(h264Packet, 4, h264Packet.length - 4));
					this.size = (h264Packet.length - 4);
					isWrappedH264 = true;
				}

				// headerBuffer now holds bytes 4 to 7 of the original data, so byte 0 is treated
				// as the NAL header after the outer length prefix.
				int nalHeader = headerBuffer[0];
				int nalType = nalHeader & 0x1F;
				// The second rewrite runs only when the track has no stored info under this key,
				// so tracks that have it keep their data unchanged here.
				String trackInfo = track.getTrackInfo(Base64.substring("", 48 - -23));
				if (trackInfo == null)
					trackInfo = "";
				
				// nalLen and packetSize are the values read before any rewrite above; units of
				// types 1 and 5 (slices) are excluded from this branch.
				if (trackInfo.equals("") && nalLen == packetSize - 4 && nalType != 1 && nalType != 5)
				{
					// get the packet data
					byte[] h264Packet = toArray();

					// change start codes to lengths
					// loop through data and count start codes
					int startCodePos = 0;
					// Starting at position 0 means the outer prefix itself is rewritten to the
					// length of the unit before the first inner start code, and the buffer keeps
					// all its bytes.
					for (int i = 4; i < h264Packet.length - 4; i++)
					{
						if (h264Packet[i + 0] == 0 && h264Packet[i + 1] == 0 && h264Packet[i + 2] == 0 && h264Packet[i + 3] == 1)
						{
							if (startCodePos >= 0)
							{
								int len = i - startCodePos - 4;
								BufferUtils.intToByteArray(len, h264Packet, startCodePos, 4);
							}
							startCodePos = i;
						}
					}
					if (startCodePos >= 0)
					{
						int len = h264Packet.length - startCodePos - 4;							
						BufferUtils.intToByteArray(len, h264Packet, startCodePos, 4);
					}

					// reset fragments to the data
					fragments.clear();
					fragments.add(new PacketFragment(h264Packet, 0, h264Packet.length));
					this.size = h264Packet.length;
					isWrappedH264 = true;
				}
			}
			catch(Exception e)
			{
			}
		}
		return isWrappedH264;
	}
	
	/**
	 * Result holder for decodeAud: a key-frame flag and any SPS/PPS found inside an access unit
	 * delimiter's payload.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}
	
	/**
	 * Scans the length-prefixed NAL units for SPS (7) and PPS (8), including those embedded in
	 * access unit delimiters (9), without writing anything. It may rewrite fragments through the
	 * repair step, and it sets frameType to 1 when an embedded unit shows a key frame.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack track)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;

		// allocations for the loop
		byte[] headerBuffer = new byte[5];		// 4 byte length + type
		
		int packetSize = getSize();
		PacketFragmentListReader reader = new PacketFragmentListReader(fragments, packetSize);
		
		if (this.fixH264WrappingProblems)
		{
			repairWrappedNalUnits(track, reader);
			packetSize = getSize();
			reader = new PacketFragmentListReader(fragments, packetSize);
		}
		
		// loop through NAL Units
		while(reader.remaining() >= 5)
		{
			// read the NAL unit length header
			reader.get(headerBuffer);
			
			int len = BufferUtils.byteArrayToInt(headerBuffer, 0, 4);

			// The 5-byte header already took the NAL header byte, so len - 1 bytes remain for the
			// unit; a zero, negative or too-long length ends the scan.
			if (len < 1 || len - 1 > reader.remaining())
				break;

			int bytesRead = 0;
			int nalType = headerBuffer[4] & 0x1F;
			// len > 1 makes sure the unit has a body after the header byte before it is copied.
			if (len > 1 && (nalType == 7 || nalType == 8))
			{
				if (reader.remaining() >= len - 1 - bytesRead)
				{
					// Get the type and data
					byte[] nalUnitBuffer = new byte[len];
					nalUnitBuffer[0] = headerBuffer[4];
					bytesRead += len - 1;
					reader.get(nalUnitBuffer, 1, bytesRead);

					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();
					
					if (nalType == 7)
					{
						codecConfigInfo.sps = nalUnitBuffer;
					}
					else if (nalType == 8)
					{
						if (codecConfigInfo.ppss == null)
							codecConfigInfo.ppss = new ArrayList<byte[]>();
						codecConfigInfo.ppss.add(nalUnitBuffer);
					}				
				}
				
			}
			else if (len > 1 && nalType == 9)
			{
				if (reader.remaining() >= len - 1 - bytesRead)
				{
					// Get the type and data
					byte[] nalUnitBuffer = new byte[len];
					nalUnitBuffer[0] = headerBuffer[4];
					bytesRead += len - 1;
					reader.get(nalUnitBuffer, 1, bytesRead);

					// Starts 3 bytes into the copied unit (the header byte plus the next two) and
					// scans the rest for start-code-framed units.
					AudDecode decodeResult = decodeAud(nalUnitBuffer, 3, nalUnitBuffer.length-3);
					if (decodeResult.isKeyFrame)
						this.frameType = 1;
					if (decodeResult.codecConfigInfo != null)
						codecConfigInfo = decodeResult.codecConfigInfo;
				}
			}
			
			// bytesRead counts body bytes already copied, so only the rest of the unit is skipped;
			// a truncated unit ends the scan.
			if (reader.remaining() < len - 1 - bytesRead)
				break;
			reader.skip(len - 1 - bytesRead);
			if (reader.remaining() == 0)
				break;
		}
		
		// Missing parts are filled from the track's stored SPS/PPS; the result is null unless both
		// an SPS and a PPS list are present.
		if (codecConfigInfo != null)
		{
			if (codecConfigInfo.sps == null && track != null)
				codecConfigInfo.sps = track.getSPS();
			
			if (codecConfigInfo.ppss == null && track != null)
				codecConfigInfo.ppss = track.getPPS();
			
			if (codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
				codecConfigInfo = null;
		}
		return codecConfigInfo;
	}
	
	/**
	 * Classifies one unit taken from an access unit delimiter payload: IDR (5) marks a key frame,
	 * SPS/PPS are copied into the result, and a non-IDR slice (1) has its slice header parsed.
	 * Unlike write(), isISliceKey is not checked here.
	 */
	public void decodeAudNALUnit(AudDecode decodeResult,byte[] nalUnitBuffer, int offset, int length)
	{
		if (length >= 1)
		{
			int nalType = nalUnitBuffer[offset] & 0x1F;
			if (nalType == 5)
			{
				decodeResult.isKeyFrame = true;
			}
			else if (nalType == 7 || nalType == 8)
			{
				if (decodeResult.codecConfigInfo == null)
					decodeResult.codecConfigInfo = new RTPPacketCodecConfigInfo();
				byte[] nalUnitBufferCC = new byte[length];
				System.arraycopy(nalUnitBuffer, offset, nalUnitBufferCC, 0, length);
				if (nalType == 7)
				{
					decodeResult.codecConfigInfo.sps = nalUnitBufferCC;
				}
				else if (nalType == 8)
				{
					if (decodeResult.codecConfigInfo.ppss == null)
						decodeResult.codecConfigInfo.ppss = new ArrayList<byte[]>();
					decodeResult.codecConfigInfo.ppss.add(nalUnitBufferCC);
				}				
			}
			else if (nalType == 1)
			{
				byte[] rbspBuffer = new byte[20];

				// remove start code emulation bytes
				int i2 = 0;
				// Copies up to 20 bytes after the NAL header and drops each 0x03 that follows two
				// zero bytes; for example 00 00 03 01 becomes 00 00 01. The i1 < 2 test keeps the
				// look-back inside the unit.
				for (int i1 = 1; i1 < rbspBuffer.length + 1 && i1 < length; i1++)
				{
					int pos = offset + i1;
					if (i1 < 2 || nalUnitBuffer[pos] != 3 || nalUnitBuffer[pos-1] != 0 || nalUnitBuffer[pos-2] != 0)
					{
						rbspBuffer[i2] = nalUnitBuffer[pos];
						i2++;
					}
				}
				
				BitReader bitReader = new BitReader(rbspBuffer, i2);
				bitReader.readExpGolomb();	// skip
				int sliceType = bitReader.readExpGolomb();
				if (sliceType == 2 || sliceType == 7)
				{
					decodeResult.isKeyFrame = true; // I Frame
				}				
			}
		}
	}
	
	/**
	 * Splits a buffer on 3-byte 00 00 01 start codes and passes each unit to decodeAudNALUnit. A
	 * 4-byte code matches at its last three bytes, so its leading zero stays at the end of the
	 * previous unit.
	 */
	public AudDecode decodeAud(byte[] nalUnitBuffer, int offset, int length)
	{		
		AudDecode decodeResult = new AudDecode();

		int nalCount = 0;
		int nalStart = -1;
		// The loop stops 3 bytes before the end, so a start code in the final 3 bytes is not
		// found. Example: 00 00 01 67 .. 00 00 01 68 ..: the match at 0 sets nalStart 3, the next
		// match ends the SPS unit, and the PPS unit runs to the end.
		for (int i = 0; i < length - 3;i++)
		{
			if (nalUnitBuffer[offset + i] == 0 && nalUnitBuffer[offset + i + 1] == 0 && nalUnitBuffer[offset + i + 2] == 1)
			{
				if (nalStart >= 0)
				{
					nalCount++;
					decodeAudNALUnit(decodeResult, nalUnitBuffer, offset+nalStart, i-nalStart);
				}
				nalStart = i + 3;
			}
		}
		
		// The last unit runs from the last start code to the end of the buffer; nalStart is at
		// least 3 once any code was found.
		if (nalStart > 0)
		{
			nalCount++;
			decodeAudNALUnit(decodeResult, nalUnitBuffer, offset+nalStart, length-nalStart);
		}

		return decodeResult;
		
	}
	
	private final void loadStreamProperties(IMediaStream stream)
	{
		// Runs only once per packet instance and only with a stream; each property falls back to
		// the current field value, except the filter, which falls back to 0. The debug property
		// also turns on debugLog.
		if (getProperties && stream != null)
		{
			// properties
			nalUnitFilter = stream.getProperties().getPropertyInt(Base64.substring("", -63 - -10), 0);
			isISliceKey = stream.getProperties().getPropertyBoolean(Base64.substring("", -14 - -16), isISliceKey);
			isAllISliceKey = stream.getProperties().getPropertyBoolean(Base64.substring("", 49 * 25), isAllISliceKey);
			sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(Base64.substring("", 15 * 17), sendCodecConfigChanges);
			isRTPPacketDebug = stream.getProperties().getPropertyBoolean(FileChunk.toString(15 + 10, ""), isRTPPacketDebug);
			if (isRTPPacketDebug)
				debugLog = true;
			
			getProperties = false;
		}		
	}
	
	public void h264StartCodesToLengths()
	{
		// The fragments are flattened before the size check, and data shorter than 4 bytes is left
		// unchanged.
		int fullBufferSize = getSize();
		// copy the fragments into a single byte buffer
		byte[] fullBuffer = new byte[fullBufferSize];
		int fbos = 0;
		for(IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), fullBuffer, fbos, fragment.getLen());				
			fbos += fragment.getLen();
		}

		if (fullBufferSize < 4)
			return;
		
		// A 4-byte start code is as wide as a length prefix, so each one is overwritten in place
		// and the buffer becomes one fragment.
		if (fullBuffer[0] == 0 && fullBuffer[1] == 0 && fullBuffer[2] == 0 && fullBuffer[3] == 1)
		{
			// loop through data and count start codes
			int startCodePos = 0;
			
			for (int i = 4; i < fullBuffer.length - 4; i++)
			{
				if (fullBuffer[i + 0] == 0 && fullBuffer[i + 1] == 0 && fullBuffer[i + 2] == 0 && fullBuffer[i + 3] == 1)
				{
					if (startCodePos >= 0)
					{
						int len = i - startCodePos - 4;
						BufferUtils.intToByteArray(len, fullBuffer, startCodePos, 4);
					}
					startCodePos = i;
				}
			}
			if (startCodePos >= 0)
			{
				int len = fullBuffer.length - startCodePos - 4;
				BufferUtils.intToByteArray(len, fullBuffer, startCodePos, 4);
			}
			
			// reset the fragments
			fragments.clear();
			fragments.add(new PacketFragment(fullBuffer, 0, fullBuffer.length));
			this.size = fullBuffer.length;			
		}
		else if (fullBuffer[0] == 0 && fullBuffer[1] == 0 && fullBuffer[2] == 1)
		{
			// reset the fragments
			this.fragments.clear();
			this.size = 0;

			// loop through data and count start codes
			int startCodePos = 0;
			
			// A 3-byte start code is too narrow for a 4-byte prefix, so the list is rebuilt as
			// pairs of a new length array and a slice of the buffer. Example: 00 00 01, 5 bytes,
			// 00 00 01, 3 bytes (14 in total) gives lengths 5 and 3 and size 4+5+4+3 = 16.
			for (int i = 3; i < fullBuffer.length - 3; i++)
			{
				if (fullBuffer[i + 0] == 0 && fullBuffer[i + 1] == 0 && fullBuffer[i + 2] == 1)
				{
					if (startCodePos >= 0)
					{
						int len = i - startCodePos - 3;
						byte[] lenBuf = BufferUtils.intToByteArray(len, 4);
						fragments.add(new PacketFragment(lenBuf, 0, lenBuf.length));
						fragments.add(new PacketFragment(fullBuffer, startCodePos + 3, len));
						this.size += lenBuf.length + len;
					}
					startCodePos = i;
				}
			}
			// Data starting with neither start code leaves the fragments and size unchanged.
			if (startCodePos >= 0)
			{
				int len = fullBuffer.length - startCodePos - 3;
				byte[] lenBuf = BufferUtils.intToByteArray(len, 4);
				fragments.add(new PacketFragment(lenBuf, 0, lenBuf.length));
				fragments.add(new PacketFragment(fullBuffer, startCodePos + 3, len));
				this.size += lenBuf.length + len;
			}			
		}
	}

	/**
	 * Builds the tag header for the packet type and pushes header plus fragments into the track's
	 * stream; for H.264 it first rewrites, filters and classifies the NAL units and updates the
	 * codec config. Any exception is logged, so a failure leaves a partly written or unwritten
	 * packet instead of propagating.
	 */
	public void write(RTPTrack track, long timecode, boolean dropPacket)
	{
		if (dropPacket)
			return;
		
		try
		{
			byte[] codecFragment = null;
			IMediaStream stream = track.getRTPStream().getStream();
			boolean writePacket = true;
			
			loadStreamProperties(stream);
			
			// For H.264 the frame type starts as 2, and nothing is written unless a NAL unit type
			// below makes the packet writable; other types and codecs keep writePacket true.
			if (type == 9)
			{
				if (codec == 7)
				{
					frameType = 2;
					byte[] headerBuffer = new byte[5];		// 4 byte length + type
					byte[] decodeBuffer = new byte[20];		// start of the slice header
					byte[] rbspBuffer = new byte[20];		// slice header without emulation prevention bytes
					int fullBufferSize = getSize();
					PacketFragmentListReader reader = new PacketFragmentListReader(fragments, fullBufferSize);
					
					// A fresh reader is needed because the repair step advanced the old one and
					// may have replaced the fragment list.
					if (fixH264WrappingProblems)
					{
						repairWrappedNalUnits(track, reader);
						fullBufferSize = getSize();
						reader = new PacketFragmentListReader(fragments, fullBufferSize);
					}
					
					RTPPacketCodecConfigInfo codecConfigInfo = null;
					
					boolean isCodecConfig = false;
					boolean isSliceDecode = true;
					
					int nalCount = 0;					
					boolean outputFiltered = false;
					// Allocated only when filtering is on; it collects the offset and length of
					// each kept unit.
					List<IPacketFragment> filteredFragments = nalUnitFilter > 0 ? new ArrayList<IPacketFragment>() : null;
					writePacket = false;
					
					// loop through NAL Units
					while(true)
					{
						// When 1 to 4 bytes are left over, or the packet was shorter than 5 bytes,
						// the consumed count goes to trim and becomes the new size, and a warning
						// is logged.
						if (reader.remaining() < 5)
						{
							int trimCount = reader.count();
							if (trimCount < 0)
								trimCount = 0;
							if (trimCount > 0)
								PacketFragmentListReader.trim(fragments, trimCount);
							this.size = trimCount;
							
							if (!dropPacket)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.substring("", 858 / 163));
							break;
						}
						
						// The byte offset of this unit's length prefix, so a kept unit can later
						// be cut, prefix included, from the flattened data.
						int outputFiltered_Offset = reader.count();
						
						// read the NAL unit length header
						reader.get(headerBuffer);
						
						int len = BufferUtils.byteArrayToInt(headerBuffer, 0, 4);

						byte nalHeader = headerBuffer[4];
						int nalType = nalHeader & 0x1F;

						// An impossible length ends the scan without trimming; the packet is still
						// written if an earlier unit made it writable.
						if (len < 1 || len - 1 > reader.remaining())
							break;
						
						int bytesRead = 0;

						if (this.debugLog)
						{
							String logStr = Base64.substring("", 43 * 17) + Integer.toHexString(nalHeader & 0xFF) +FileChunk.toString(738 / 210, "")+len+""+fullBufferSize+FileChunk.toString(-23 - 43, "")+H264Utils.nalUnitTypeToStr(nalType);
							if (this.isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(logStr);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(logStr);
						}

						// Filler (12) and types above 9 other than 12 leave writePacket unchanged,
						// and SPS/PPS (7, 8) only feed the codec config, so a packet holding only
						// those is not written as a frame.
						if (nalType == 12)
						{
							// filler data, nothing to do
						}
						else if (nalType == 5)
						{
							// Each classified unit overwrites frameType, so with several slices
							// the last classified unit decides; for example an IDR followed by a B
							// slice ends as 3.
							this.frameType = 1;
							writePacket = true;
						}
						else if (nalType == 9)
						{
							writePacket = true;
							if (reader.remaining() >= len - 1 - bytesRead)
							{
								// Get the type and data
								byte[] nalUnitBuffer = new byte[len];
								nalUnitBuffer[0] = headerBuffer[4];
								bytesRead += len - 1;
								reader.get(nalUnitBuffer, 1, bytesRead);
								
								// Same embedded-unit decode as getH264CodecConfigInfo; a key frame
								// or SPS/PPS found inside the delimiter updates this packet.
								AudDecode decode = decodeAud(nalUnitBuffer, 3, nalUnitBuffer.length - 3);
								if (decode.isKeyFrame)
									this.frameType = 1;
								if (decode.codecConfigInfo != null)
									codecConfigInfo = decode.codecConfigInfo;
							}
						}
						else if (nalType == 7 || nalType == 8)
						{
							if (reader.remaining() >= len - 1 - bytesRead)
							{
								// Get the type and data
								byte[] nalUnitBuffer = new byte[len];
								nalUnitBuffer[0] = headerBuffer[4];
								bytesRead += len - 1;
								reader.get(nalUnitBuffer, 1, bytesRead);
								
								if (codecConfigInfo == null)
									codecConfigInfo = new RTPPacketCodecConfigInfo();
								
								if (nalType == 7)
								{
									codecConfigInfo.sps = nalUnitBuffer;
									isCodecConfig = true;
								}
								else if (nalType == 8)
								{
									if (codecConfigInfo.ppss == null)
										codecConfigInfo.ppss = new ArrayList<byte[]>();
									codecConfigInfo.ppss.add(nalUnitBuffer);
									isCodecConfig = true;
								}
							}
						}
						else if (nalType == 1)
						{
							writePacket = true;
							// Reads at most 20 bytes of the slice header, limited by the bytes
							// remaining and by the unit body length len - 1.
							bytesRead = decodeBuffer.length;
							if (bytesRead > reader.remaining())
								bytesRead = reader.remaining();
							if (bytesRead > len - 1)
								bytesRead = len - 1;
							reader.get(decodeBuffer, 0, bytesRead);

							// remove start code emulation bytes
							int i1 = 0, i2 = 0;
							// The header byte was already consumed with the length, so
							// decodeBuffer begins at the slice header; each 0x03 after two zeros
							// is dropped before bit parsing.
							for (i1 = 0; i1 < bytesRead; i1++)
							{
								if (i1 < 2 || decodeBuffer[i1] != 3 || decodeBuffer[i1-1] != 0 || decodeBuffer[i1-2] != 0)
								{
									rbspBuffer[i2] = decodeBuffer[i1];
									i2++;
								}
							}
							
							BitReader bitReader = new BitReader(rbspBuffer, i2);
							bitReader.readExpGolomb();	// skip first mb in slice								
							int sliceType = bitReader.readExpGolomb();

							// Only I (2, 7) and B (1, 6) change the frame type here; P, SP and SI
							// slices keep the current value.
							if (sliceType == 2 || sliceType == 7)
							{
								this.frameType = this.isISliceKey ? 1 : 2; // I Slice
							}
							else if (sliceType == 1 || sliceType == 6)
							{
								this.frameType = 3; // B Slice
							}
							
							if (this.isAllISliceKey)
								this.frameType = 1;
							
							if (this.debugLog && isSliceDecode)
							{
								String logStr = FileChunk.toString(1127 / 174, "")+sliceType+Base64.substring("", 6 + 34) + this.frameType +""+FLVUtils.frameTypeToString(this.frameType)+ FileChunk.toString(-11 - 5, "")+this.isISliceKey+FileChunk.toString(827 / 152, "")+this.isAllISliceKey;
								if (this.isRTPPacketDebug)
									WMSLoggerFactory.getLogger(RTPPacket.class).info(logStr);
								else
									WMSLoggerFactory.getLogger(RTPPacket.class).debug(logStr);
							}							
						}
						else if (nalType <= 6)
						{
							writePacket = true;
						}
						
						// Units at or above the filter type are left out and flag that something
						// was dropped; for example filter 6 keeps types 1 to 5 and drops SEI, SPS,
						// PPS and delimiters.
						if (filteredFragments != null)
						{
							if (nalType >= nalUnitFilter)
								outputFiltered = true;
							else
								filteredFragments.add(new PacketFragment(null, outputFiltered_Offset, len + 4));
						}
						
						// On a truncated unit, the 5 header bytes and any body bytes already read
						// are subtracted to cut the packet back to where the unit began. Example:
						// count 120 after 5 + 20 bytes trims to 95.
						if (reader.remaining() < len - 1 - bytesRead)
						{
							int trimCount = reader.count();
							trimCount = trimCount - 5 - bytesRead;
							
							if (trimCount < 0)
								trimCount = 0;
							if (trimCount > 0)
								PacketFragmentListReader.trim(fragments, trimCount);
							this.size = trimCount;
														
							if (!dropPacket)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.substring("", 17 * 41));
							break;
						}
						// Skips whatever part of the body was not copied or decoded, so the reader
						// lands on the next length prefix.
						reader.skip(len - 1 - bytesRead);
						if (reader.remaining() == 0)
							break;
					}
					
					// Applied only if a unit was actually dropped: the current fragments are
					// flattened once, and each kept offset and length pair is pointed at that
					// copy, with size recomputed from them.
					if (filteredFragments != null && outputFiltered && this.getSize() >= 0)
					{
						byte[] packetData = new byte[this.getSize()];
						
						// copy fragments
						int packetDataPos = 0;
						for(IPacketFragment fragment : fragments)
						{
							int len = fragment.getLen();
							System.arraycopy(fragment.getBuffer(), fragment.getOffset(), packetData, packetDataPos, len);				
							packetDataPos += len;
						}
						
						// setup filtered fragments
						this.size = 0;
						for(IPacketFragment fragment : filteredFragments)
						{
							fragment.setBuffer(packetData);
							this.size += fragment.getLen();
						}						
						fragments = filteredFragments;
					}
					
					// The first config seen for a track is stored and written; after that a
					// differing config replaces the stored one and is written only when
					// sendCodecConfigChanges is set.
					if (codecConfigInfo != null)
					{
						boolean isCodecUpdated = false;
						boolean isCodecConfigChanged = false;
						if (codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
						{
							// The track's profile-level-id bytes are passed along with the SPS and
							// PPS list when the config record is built.
							byte[] profileLevelIdBytes = track.getProfileLevelIdBytes();
							codecFragment = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes);
							if (codecFragment != null)
							{
								byte[] trackCodecFragment = track.getCodecConfig();
								if (trackCodecFragment == null)
								{
									isCodecConfigChanged = true;
									isCodecUpdated = true;
								}
								else
								{
									if (isRTPPacketDebug)
									{
										H264CodecConfigInfo in = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(codecConfigInfo));
										H264CodecConfigParts newCodecParts = H264Utils.breakApartAVCC(codecFragment, 0, codecFragment.length);
										String spsDebug = "";
										if (newCodecParts != null)
										{
											String profileLevelIdStr = newCodecParts.getProfileLevelIdStr();
											if (profileLevelIdStr.length() > 0)
												spsDebug += Base64.substring("", 1395 / 253)+profileLevelIdStr.toUpperCase();
											String spropParameterSetsStr = newCodecParts.getSpropParameterSetsStr();
											if (spropParameterSetsStr.length() > 0)
												spsDebug += Base64.substring("", 127 + 2)+spropParameterSetsStr;
										}
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.substring("", 219 / 48)+spsDebug);
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.substring("", 305 / 58)+BufferUtils.encodeHexString(codecConfigInfo.sps));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(FileChunk.toString(19 - -13, "")+BufferUtils.encodeHexString(codecConfigInfo.ppss.get(0)));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.substring("", 25 * 15)+in.toString());
									}
									
									// Byte-for-byte comparison against the stored config decides
									// whether anything changed.
									if (!Arrays.equals(trackCodecFragment, codecFragment))
										isCodecConfigChanged = true;
									
									// codec config changes are only written when enabled
									if (this.sendCodecConfigChanges)
										isCodecUpdated = isCodecConfigChanged;
								}
							}
						}
						
						if (isCodecConfigChanged)
							track.setCodecConfig(codecFragment);
						
						if (isCodecUpdated)
							RTPUtils.writeCodecConfig(track, timecode, codecFragment);
					}
					
				}
				
				// The codec config array is replaced here by the frame's tag header; any config
				// was already written above.
				switch (codec)
				{
					case 7:
					case 8:
					case 10:
					case 11:
						codecFragment = new byte[5];
						// Codec in the low nibble, frame type in the high one; codec 7 with frame
						// type 1 gives 0x17.
						codecFragment[0] = (byte) (codec + (frameType << 4));
						codecFragment[1] = (byte) 1;	// video data
						// The time offset goes out as 24 bits, big-endian; 0x012345 becomes 01 23
						// 45, and bits above 24 are dropped.
						codecFragment[2] = (byte) ((this.timeoffset >> 16) & 0xFF);
						codecFragment[3] = (byte) ((this.timeoffset >> 8) & 0xFF);
						codecFragment[4] = (byte) (this.timeoffset & 0xFF);
						break;
					default:
						codecFragment = new byte[1];
						codecFragment[0] = (byte) (codec + (frameType << 4));
						break;
				}
			}
			else if (type == 8)
			{
				// For audio the nibbles are swapped: codec high, frameType low; codec 10 with 15
				// gives 0xAF followed by 1. Data types get no header.
				switch(this.codec)
				{
					case 10:
						codecFragment = new byte[2];
						codecFragment[0] = (byte) ((this.codec << 4) + frameType);
						codecFragment[1] = (byte)1;
						break;
					default:
						codecFragment = new byte[1];
						codecFragment[0] = (byte) ((this.codec << 4) + frameType);
						break;
				}
			}
			
			// Only the type 9 path can clear writePacket; an empty packet is never written.
			if (writePacket && getSize() > 0)
			{
				// The total includes the header, because the header is added to the stream as data
				// before the fragments.
				int totalLen = getSize() + (codecFragment == null ? 0 : codecFragment.length);
				
				if (stream != null)
				{
					// Gives the track a chance to send metadata before the packet at this
					// timecode.
					track.checkSendMetadata(timecode);

					if (this.debugLog)
					{
						String typeStr = type == 9 ? FileChunk.toString(89 + 83, "") : Base64.substring("", -14 - -1);
						String logStr = Base64.substring("", 23 * 15)+typeStr+ FileChunk.toString(64 - 2, "")+totalLen+FileChunk.toString(37 * 31, "")+timecode+""+this.timecode+""+System.currentTimeMillis()+""+this.timeoffset+(type == 9 ? Base64.substring("", 212 / 32)+(this.frameType==1) : "");
						if (this.isRTPPacketDebug)
							WMSLoggerFactory.getLogger(RTPPacket.class).info(logStr);
						else
							WMSLoggerFactory.getLogger(RTPPacket.class).debug(logStr);
					}
					
					// buffer for scanning the NAL unit headers of the written video data
					byte[] fcsProcessingBuffer = null;
					int fcsProcessingBufferOffset = 0;
					
					// Each type sets timecode and total size, starts the packet, adds the header,
					// then the fragment loop adds the payload in list order.
					if (type == 9)
					{
						int videoPacketLen = codecFragment.length;
						for (IPacketFragment fragment : fragments)
							videoPacketLen += fragment.getLen();
						
						stream.setVideoTC(timecode, true);
						stream.setVideoSize(totalLen);
						stream.startVideoPacket();
						stream.addVideoData(codecFragment, 0, codecFragment.length);
					}
					else if (type == 8)
					{
						stream.setAudioTC(timecode, true);
						stream.setAudioSize(totalLen);
						stream.startAudioPacket();
						stream.addAudioData(codecFragment, 0, codecFragment.length);
					}
					else if (type == 18 || type == 15)
					{
						stream.setDataType(type);
						stream.setDataTC(timecode, true);
						stream.setDataSize(totalLen);
						stream.startDataPacket();
						if (codecFragment != null)
							stream.addDataData(codecFragment, 0, codecFragment.length);
					}
					
					for (IPacketFragment fragment : fragments)
					{
						// Zero-length fragments, for example from trimming, are skipped.
						if (fragment.getLen() > 0)
						{
							if (type == 9)
							{
								if (fcsProcessingBuffer != null)
								{
									System.arraycopy(fragment.getBuffer(), fragment.getOffset(), fcsProcessingBuffer, fcsProcessingBufferOffset, fragment.getLen());
									fcsProcessingBufferOffset += fragment.getLen();
								}
								stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}
							else if (type == 8)
							{
								stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}
							else if (type == 18 || type == 15)
							{
								stream.addDataData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}
						}
					}
					
					if (fcsProcessingBuffer != null)
					{
						int minNALIU_Type = 0;

						int pos = 0;
						int nalCount = 0;
						while (fcsProcessingBuffer.length - pos >= 5)
						{
							int len = BufferUtils.byteArrayToInt(fcsProcessingBuffer, pos, 4);
							int headerByte = fcsProcessingBuffer[pos + 4];
							int nalType = headerByte & 0x1F;
							int nalRefIdc = (headerByte >> 5) & 0x07;
							
							if (nalRefIdc > minNALIU_Type)
								minNALIU_Type = nalRefIdc;
							
							pos += len + 4;
							nalCount++;
							
							if (pos >= fcsProcessingBuffer.length)
								break;
						}
						
						if (pos != fcsProcessingBuffer.length)
							return;
						return;
					}
					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacket.class).error(Base64.substring("", 5 * 33)+e.toString());
			e.printStackTrace();
		}
	}

	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	/**
	 * Stored and copied by clone only; write() does not read it.
	 */
	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}
	
}
