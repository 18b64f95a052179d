/*
 * Builds MPEG-2 transport stream bytes for one stream per instance. getTSHeader gives the PAT and
 * PMT. The video, audio and data methods wrap elementary bytes in a PES packet through pes(), then
 * pesToTS() cuts it into 188-byte packets. State is shared across calls: the per-PID continuity
 * counters, the SPS/PPS lists and NAL length size from the last video config, and the AAC config
 * from the last audio config. A config packet therefore has to be ingested before the frames that
 * rely on it. The raw AAC, MP3 and ID3 methods return elementary bytes with no TS framing.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

// turns the FLV packets of a live stream into MPEG-2 transport stream packets (ISO 13818-1): PAT and PMT, then
// PES packets of H.264 (Annex B), AAC (ADTS) or MP3 audio and ID3 timed metadata; also raw AAC/MP3 with an ID3 timestamp tag
public class CupertinoTSPacketizer
{
	public static final int TS_PACKETLEN = 188;
	public static final int PMT_PID = 0xFFF;
	public static final int VIDEO_PID = 0x100;
	public static final int AUDIO_PID = 0x101;
	public static final int DATA_PID = 0x102;
	public static final int VIDEO_STREAMID = 0xE0;
	public static final int AUDIO_STREAMID = 0xC0;
	public static final int DATA_STREAMID = 0xBD;

	private static final byte[] STARTCODE = {0, 0, 0, 1};
	/**
	 * A start code followed by an access unit delimiter NAL (type 9); it is written at the front
	 * of every access unit.
	 */
	private static final byte[] AUD = {0, 0, 0, 1, 0x09, (byte)0xF0};

	/**
	 * One 4-bit counter for each possible 13-bit PID (0x2000 of them). The counters live as long
	 * as the instance, so each PID keeps counting from chunk to chunk without a gap.
	 */
	private int[] continuityCounters = new int[0x2000];
	private boolean forceH264BaselineProfile = false;
	private int forceAACProfile = -1;
	private boolean enableDataEvents = true;
	private List<byte[]> spsList = new ArrayList<byte[]>();
	private List<byte[]> ppsList = new ArrayList<byte[]>();
	/**
	 * Stays 4 until a video config record gives another size.
	 */
	private int nalLengthSize = 4;
	/**
	 * Null until an AAC config or codec info is seen, then kept across calls.
	 */
	private int[] aacConfig = null;	// object type, sample rate index, channel config

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	// PAT and PMT packets that start each chunk
	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		byte[] header = new byte[TS_PACKETLEN * 2];
		// PID 0 carries the PAT; its counter advances once per header.
		int cc = nextCC(0);
		header[0] = 0x47;
		// 0x40 sets payload unit start with PID 0, and 0x10 in the next byte means payload only.
		header[1] = 0x40;
		header[2] = 0x00;
		header[3] = (byte)(0x10 | cc);
		// A pointer field of 0, then the PAT section: table id 0, section length 13, and program 1
		// mapped to PMT_PID with the reserved bits 0xE0 set.
		byte[] section = {0x00, 0x00, (byte)0xB0, 0x0D, 0x00, 0x01, (byte)0xC1, 0x00, 0x00, 0x00, 0x01, (byte)(0xE0 | (PMT_PID >> 8)), (byte)(PMT_PID & 0xFF)};
		System.arraycopy(section, 0, header, 4, section.length);
		// The CRC skips the pointer byte, so it covers the 12 section bytes from the table id
		// through the PMT PID. It is written at offset 17, right after the section.
		int crc = crc32(header, 5, section.length - 1);
		BufferUtils.intToByteArray(crc, header, 4 + section.length, 4);
		// Bytes from offset 21 to the packet end are stuffing.
		for (int i = 4 + section.length + 4; i < TS_PACKETLEN; i++)
			header[i] = (byte)0xFF;
		// The second 188 bytes hold the PMT. The data PID is passed as -1 when data events are
		// off.
		TransportStreamUtils.fillPMT(header, TS_PACKETLEN, nextCC(PMT_PID), VIDEO_PID, AUDIO_PID, enableDataEvents ? DATA_PID : -1, TransportStreamUtils.videoCodecToStreamType(videoCodec), TransportStreamUtils.audioCodecToStreamType(audioCodec));
		return header;
	}

	// MPEG-2 CRC32 (polynomial 0x04C11DB7, no reflection) of a PSI section
	public static int crc32(byte[] data, int offset, int len)
	{
		// The register starts at all ones and gets no final XOR, so the return value is what goes
		// into the section.
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (data[i] & 0xFF) << 24;
			// Bits are shifted in most significant first, feeding the polynomial whenever the top
			// bit falls out.
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	/**
	 * Reads an AVC decoder configuration record that follows the 5-byte FLV video header. It
	 * replaces the SPS and PPS lists and the NAL length size.
	 */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		byte[] data = packet.getData();
		int pos = 5;
		// Packets shorter than 11 bytes leave the previous SPS, PPS and length size untouched.
		if (packet.getSize() < pos + 6)
			return;
		// Uses the low two bits plus one: a byte of 0xFF gives 4 and 0xFD gives 2.
		nalLengthSize = (data[pos + 4] & 0x03) + 1;
		spsList.clear();
		ppsList.clear();
		pos += 5;
		for (int list = 0; list < 2; list++)
		{
			// The SPS count sits in the low 5 bits of its byte, and the PPS count takes a full
			// byte.
			int count = list == 0 ? data[pos++] & 0x1F : data[pos++] & 0xFF;
			for (int i = 0; i < count && pos + 2 <= packet.getSize(); i++)
			{
				int len = BufferUtils.byteArrayToInt(data, pos, 2);
				pos += 2;
				byte[] nal = new byte[len];
				System.arraycopy(data, pos, nal, 0, len);
				pos += len;
				// Byte 1 of an SPS is profile_idc, and 66 is the Baseline profile.
				if (list == 0 && forceH264BaselineProfile && len > 1)
					nal[1] = 66;
				(list == 0 ? spsList : ppsList).add(nal);
			}
		}
	}

	// one H.264 access unit: access unit delimiter, SPS/PPS before key frames, NAL units with start codes
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		byte[] data = packet.getData();
		int size = packet.getSize();
		// A packet needs more than the 5 header bytes to hold any NAL unit.
		if (size <= 5)
			return null;
		// The 24-bit signed composition offset in milliseconds. After sign extension, 0xFFFFD8
		// gives -40.
		int cts = ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
		if ((cts & 0x800000) != 0)
			cts -= 0x1000000;
		ByteArrayOutputStream es = new ByteArrayOutputStream(size + 64);
		es.write(AUD, 0, AUD.length);
		// Key frames get SPS and PPS in front, so decoding can start at them.
		if (holder.isKey())
		{
			for (byte[] nal : spsList)
				writeNal(es, nal, 0, nal.length);
			for (byte[] nal : ppsList)
				writeNal(es, nal, 0, nal.length);
		}
		int pos = 5;
		// Walks the length-prefixed NAL units and rewrites each one in start-code form.
		while (pos + nalLengthSize <= size)
		{
			int len = BufferUtils.byteArrayToInt(data, pos, nalLengthSize);
			pos += nalLengthSize;
			// A zero or overrunning length ends parsing, and the remaining bytes are dropped.
			if (len <= 0 || pos + len > size)
				break;
			int nalType = data[pos] & 0x1F;
			// Input delimiters are skipped because one is already at the front.
			if (nalType != 9)
				writeNal(es, data, pos, len);
			pos += len;
		}
		long dts = holder.getTimecode90();
		// Converts milliseconds to 90 kHz: a DTS of 900000 with a cts of 40 gives a PTS of 903600.
		long pts = dts + cts * 90L;
		// DTS is written only when it differs from PTS. The PCR is the DTS, key frames set random
		// access, and the video PES length is left 0.
		return pesToTS(VIDEO_PID, pes(VIDEO_STREAMID, es.toByteArray(), pts, pts != dts ? dts : -1, false), dts, holder.isKey());
	}

	private static void writeNal(ByteArrayOutputStream es, byte[] data, int offset, int len)
	{
		es.write(STARTCODE, 0, STARTCODE.length);
		es.write(data, offset, len);
	}

	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		byte[] es = audioFrames(holders);
		if (es == null)
			return null;
		// The PTS is taken from the first non-config holder, or is 0 if every holder is config.
		long pts = firstTimecode90(holders);
		// Audio carries the PCR only while no SPS has been ingested. Once a video config is in,
		// video packets carry the clock.
		return pesToTS(AUDIO_PID, pes(AUDIO_STREAMID, es, pts, -1, true), spsList.isEmpty() ? pts : -1, false);
	}

	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		return audioFrames(holders);
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioFrames(holders);
	}

	private long firstTimecode90(List<CupertinoPacketHolder> holders)
	{
		for (CupertinoPacketHolder holder : holders)
		{
			if (!holder.isCodecConfig())
				return holder.getTimecode90();
		}
		return 0;
	}

	// the elementary audio bytes of a group: ADTS framed AAC or MP3 frames
	private byte[] audioFrames(List<CupertinoPacketHolder> holders)
	{
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			// Holders with no packet or fewer than 2 bytes are skipped.
			if (packet == null || packet.getSize() < 2)
				continue;
			byte[] data = packet.getData();
			int size = packet.getSize();
			// Codec 10 is AAC in FLV. For any other codec, config holders are dropped and the rest
			// of each packet after its one header byte is copied.
			if (holder.getCodec() == 10)
			{
				if (data[1] == 0 && size >= 4)
				{
					// Reads the AudioSpecificConfig as a 5-bit object type, a 4-bit sample rate
					// index and a 4-bit channel configuration. Bytes 0x12 0x10 give {2, 4, 2}.
					aacConfig = new int[] {(data[2] & 0xF8) >> 3, ((data[2] & 0x07) << 1) | ((data[3] & 0x80) >> 7), (data[3] & 0x78) >> 3};
					continue;
				}
				if (holder.isCodecConfig())
					continue;
				// With no config seen yet, the header fields come from the holder's codec info.
				if (aacConfig == null)
					aacConfig = configFromCodecInfo(holder.getCodecInfo());
				// The ADTS header is sized for the payload after the 2-byte FLV AAC header.
				es.write(adtsHeader(size - 2), 0, 7);
				es.write(data, 2, size - 2);
			}
			else if (!holder.isCodecConfig())
				es.write(data, 1, size - 1);
		}
		// Returns null when nothing was written, and callers then add no block.
		return es.size() > 0 ? es.toByteArray() : null;
	}

	private static int[] configFromCodecInfo(IMediaCodecInfo codecInfo)
	{
		// Codec info that is not audio gives a fixed fallback triple.
		if (!(codecInfo instanceof MediaCodecInfoAudio))
			return new int[] {2, 0, 2};
		MediaCodecInfoAudio info = (MediaCodecInfoAudio)codecInfo;
		return new int[] {info.getAudioObjectType(), AACUtils.sampleRateToIndex(info.getAudioSampleFrequency()), AACUtils.channelCountToIndex(info.getAudioChannels())};
	}

	// 7 byte ADTS header (no CRC) of one raw AAC frame
	private byte[] adtsHeader(int payloadLen)
	{
		// ADTS stores the object type minus one. forceAACProfile overrides it when above 0.
		// aacConfig must already be set.
		int profile = (forceAACProfile > 0 ? forceAACProfile : aacConfig[0]) - 1;
		// The frame length includes the 7 header bytes and is split 2+8+3 bits. A payload of 300
		// gives 307, so h[3] gets 0, h[4] gets 0x26 and h[5] gets 0x7F.
		int frameLen = payloadLen + 7;
		byte[] h = new byte[7];
		h[0] = (byte)0xFF;
		// Sync bits, MPEG-4, and no CRC.
		h[1] = (byte)0xF1;
		h[2] = (byte)(((profile & 0x03) << 6) | ((aacConfig[1] & 0x0F) << 2) | ((aacConfig[2] >> 2) & 0x01));
		h[3] = (byte)(((aacConfig[2] & 0x03) << 6) | ((frameLen >> 11) & 0x03));
		h[4] = (byte)((frameLen >> 3) & 0xFF);
		// Buffer fullness is all ones across h[5] and h[6], and the low two bits of h[6] say one
		// raw block.
		h[5] = (byte)(((frameLen & 0x07) << 5) | 0x1F);
		h[6] = (byte)0xFC;
		return h;
	}

	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		byte[] tag = id3Frames.serialize(true, true, 0);
		if (tag == null)
			return null;
		// ID3 data PES packets carry no PCR and get an explicit length.
		return pesToTS(DATA_PID, pes(DATA_STREAMID, tag, timecode90, -1, true), -1, false);
	}

	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		// Gives the same tag bytes as dataPacketsToTS, without the PES and TS wrapping.
		return id3Frames.serialize(true, true, 0);
	}

	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return id3Frames.serialize(true, true, 0);
	}

	// ID3 tag with the PRIV frame that gives raw audio segments their 33 bit MPEG-2 timestamp
	public byte[] getAudioID3TagHeader(long timecode90)
	{
		byte[] owner = "com.apple.streaming.transportStreamTimestamp".getBytes();
		// The frame body is the owner string, a zero terminator (already zero from array creation)
		// and 8 timestamp bytes. With a 44-byte owner, frameSize is 53 and the tag is 73 bytes.
		int frameSize = owner.length + 1 + 8;
		byte[] tag = new byte[10 + 10 + frameSize];
		System.arraycopy("ID3".getBytes(), 0, tag, 0, 3);
		// Version byte 4; the revision and flags bytes stay 0.
		tag[3] = 4;
		// The tag size leaves out the tag's own 10-byte header.
		syncSafe(tag, 6, 10 + frameSize);
		System.arraycopy("PRIV".getBytes(), 0, tag, 10, 4);
		syncSafe(tag, 14, frameSize);
		System.arraycopy(owner, 0, tag, 20, owner.length);
		// The timestamp is masked to 33 bits and written most significant byte first into the last
		// 8 bytes.
		long ts = timecode90 & 0x1FFFFFFFFL;
		for (int i = 0; i < 8; i++)
			tag[tag.length - 1 - i] = (byte)(ts >> (8 * i));
		return tag;
	}

	private static void syncSafe(byte[] data, int offset, int value)
	{
		// Each byte takes 7 bits with the top bit clear, giving 28 bits in all. A value of 200
		// gives 0, 0, 1, 72.
		for (int i = 0; i < 4; i++)
			data[offset + i] = (byte)((value >> (7 * (3 - i))) & 0x7F);
	}

	// a PES packet: start code, stream id, length (0 for video), PTS and optionally DTS
	private static byte[] pes(int streamId, byte[] es, long pts, long dts, boolean setLength)
	{
		// The optional header is 5 bytes for PTS only, or 10 with DTS as well.
		int headerDataLen = dts >= 0 ? 10 : 5;
		byte[] pes = new byte[9 + headerDataLen + es.length];
		pes[2] = 1;
		pes[3] = (byte)streamId;
		// Counts the bytes after the length field. A 1000-byte payload with PTS only gives 1008 in
		// a 1014-byte array.
		int pesLen = 3 + headerDataLen + es.length;
		// The length stays 0 when not requested or when it does not fit in 16 bits.
		if (setLength && pesLen <= 0xFFFF)
			BufferUtils.intToByteArray(pesLen, pes, 4, 2);
		// Marker bits '10', then flags for PTS only (0x80) or PTS plus DTS (0xC0).
		pes[6] = (byte)0x80;
		pes[7] = (byte)(dts >= 0 ? 0xC0 : 0x80);
		pes[8] = (byte)headerDataLen;
		// Prefix 2 means PTS alone, 3 means a PTS followed by a DTS, and 1 means that DTS.
		writeTimestamp(pes, 9, dts >= 0 ? 3 : 2, pts);
		if (dts >= 0)
			writeTimestamp(pes, 14, 1, dts);
		System.arraycopy(es, 0, pes, 9 + headerDataLen, es.length);
		return pes;
	}

	private static void writeTimestamp(byte[] b, int offset, int prefix, long ts)
	{
		// The 33 bits are split 3+15+15, each group followed by a marker bit of 1.
		b[offset] = (byte)((prefix << 4) | ((ts >> 29) & 0x0E) | 1);
		b[offset + 1] = (byte)(ts >> 22);
		b[offset + 2] = (byte)(((ts >> 14) & 0xFE) | 1);
		b[offset + 3] = (byte)(ts >> 7);
		b[offset + 4] = (byte)(((ts << 1) & 0xFE) | 1);
	}

	private int nextCC(int pid)
	{
		// Returns the current value, then advances modulo 16, so after 15 comes 0.
		int cc = continuityCounters[pid];
		continuityCounters[pid] = (cc + 1) & 0x0F;
		return cc;
	}

	// splits a PES packet into 188 byte TS packets; the first carries the PCR (when pcr90 >= 0) and the random access flag
	private byte[] pesToTS(int pid, byte[] pes, long pcr90, boolean randomAccess)
	{
		// Only a capacity estimate; the output grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(((pes.length / 184) + 2) * TS_PACKETLEN);
		int pos = 0;
		boolean first = true;
		while (pos < pes.length)
		{
			byte[] p = new byte[TS_PACKETLEN];
			p[0] = 0x47;
			// Payload unit start is set on the first packet only, beside the top 5 PID bits.
			p[1] = (byte)((first ? 0x40 : 0) | ((pid >> 8) & 0x1F));
			p[2] = (byte)(pid & 0xFF);
			boolean withPCR = first && pcr90 >= 0;
			// In the first packet, the adaptation field takes 2 bytes (length and flags) for
			// random access alone, or 8 with a PCR.
			int adaptLen = (withPCR || (first && randomAccess)) ? 2 + (withPCR ? 6 : 0) : 0;
			int remaining = pes.length - pos;
			// A last piece shorter than the room left grows the adaptation field to pad the
			// packet. A 400-byte PES with a PCR goes out as 176, then 184, then 40 bytes with
			// adaptLen 144.
			if (remaining < 184 - adaptLen)
				adaptLen = 184 - remaining;
			int ofs = 4;
			// 0x30 means adaptation field plus payload, and 0x10 means payload only.
			p[3] = (byte)((adaptLen > 0 ? 0x30 : 0x10) | nextCC(pid));
			if (adaptLen > 0)
			{
				// The length byte counts the bytes after itself.
				p[4] = (byte)(adaptLen - 1);
				ofs = 5;
				// An adaptLen of 1 is a lone zero length byte with no flags.
				if (adaptLen > 1)
				{
					// 0x10 flags a PCR and 0x40 flags random access.
					p[5] = (byte)((withPCR ? 0x10 : 0) | (first && randomAccess ? 0x40 : 0));
					ofs = 6;
					if (withPCR)
					{
						// The 33-bit PCR base takes four bytes plus one bit. The extension is 0,
						// so p[11] stays 0.
						p[6] = (byte)(pcr90 >> 25);
						p[7] = (byte)(pcr90 >> 17);
						p[8] = (byte)(pcr90 >> 9);
						p[9] = (byte)(pcr90 >> 1);
						p[10] = (byte)(((pcr90 & 1) << 7) | 0x7E);
						ofs = 12;
					}
					// The rest of the adaptation field is filled with 0xFF.
					while (ofs < 4 + adaptLen)
						p[ofs++] = (byte)0xFF;
				}
			}
			// Whatever room is left in the packet is filled with PES bytes.
			int len = TS_PACKETLEN - ofs;
			System.arraycopy(pes, pos, p, ofs, len);
			pos += len;
			out.write(p, 0, TS_PACKETLEN);
			first = false;
		}
		return out.toByteArray();
	}
}
