/*
 * One repeater item held as typed fields. The constructors build chunk start (type 1), chunk end
 * (2) and chunk data (3) items, the sequence-only constructor leaves type 4, and deserialize
 * rebuilds any type from bytes. Fields a type doesn't use keep their defaults of -1, 0 or null.
 * deserialize reads big-endian integers through readInt and length-prefixed blocks through
 * readBytes, both advancing a shared one-element position array.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

// one item a repeater origin sends to its edges. Repeater types: 1 chunk start, 2 chunk end, 3 chunk data, 4 stream reset,
// 5 video codec info, 6 audio codec info, 11/12/13 the same as 1/2/3 for the audio-only chunk, 100 message
public class CupertinoRepeaterHolder
{
	/**
	 * Type 4 is what the sequence-only constructor leaves; the other constructors and deserialize
	 * overwrite it.
	 */
	private int repeaterType = 4;
	private long sequence = 0;
	private int chunkId = -1;
	private int streamMode = -1;
	private int videoCodec = -1;
	private int audioCodec = -1;
	private String encUrl = null;
	private long timecode = 0;
	private byte[] encRepeaterBytes = null;
	private CupertinoTSHolder holder = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private String repeaterMessage = null;

	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this(sequence);
		this.repeaterType = 1;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this(sequence);
		this.repeaterType = 2;
		this.chunkId = chunkId;
		this.timecode = timecode;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this(sequence);
		this.repeaterType = 3;
		this.chunkId = chunkId;
		this.holder = holder;
		// The timecode is taken from the holder, so a null holder throws NullPointerException
		// here.
		this.timecode = holder.getTimecode();
	}

	// an item as an origin sends it: type(1) sequence(8) chunkId(4) timecode(8) then per type: 1/11 streamMode(1) videoCodec(1) audioCodec(1)
	// encUrl(2+n) key(2+n); 3/13 holder type(1) codec(1) key(1) timecode90(8) dataLen(4) data(4+n); 5/6 codec info; 100 message(2+n)
	public static CupertinoRepeaterHolder deserialize(byte[] data, int offset, int len)
	{
		// Any exception, such as data ending early or a bad length, makes the result null instead
		// of throwing.
		try
		{
			// A one-element array so readInt and readBytes can advance the cursor the caller sees.
			int[] pos = {offset};
			int type = (int)readInt(data, pos, 1);
			CupertinoRepeaterHolder h = new CupertinoRepeaterHolder(readInt(data, pos, 8));
			h.repeaterType = type;
			h.chunkId = (int)readInt(data, pos, 4);
			h.timecode = readInt(data, pos, 8);
			switch (type)
			{
				case 1:
				case 11:
					// readInt doesn't sign-extend one-byte reads, so the byte cast does: 0xFF
					// reads as -1, which restores the unset value.
					h.streamMode = (byte)readInt(data, pos, 1);
					h.videoCodec = (byte)readInt(data, pos, 1);
					h.audioCodec = (byte)readInt(data, pos, 1);
					byte[] url = readBytes(data, pos, 2);
					// A negative length gives a null URL; the text is decoded with the platform
					// default charset.
					h.encUrl = url == null ? null : new String(url);
					h.encRepeaterBytes = readBytes(data, pos, 2);
					break;
				case 3:
				case 13:
					// Not cast to byte, so the holder type stays in 0 to 255.
					int holderType = (int)readInt(data, pos, 1);
					int codec = (byte)readInt(data, pos, 1);
					// Only the value 1 counts as a key frame; any other byte is false.
					boolean key = readInt(data, pos, 1) == 1;
					long timecode90 = readInt(data, pos, 8);
					int dataLen = (int)readInt(data, pos, 4);
					// The block has a 4-byte length of its own, separate from dataLen. A negative
					// length gives null, block.length then throws, and the catch returns null.
					byte[] block = readBytes(data, pos, 4);
					h.holder = new CupertinoTSHolder(holderType, codec, block, 0, block.length, h.timecode, timecode90);
					h.holder.setKey(key);
					h.holder.setDataLen(dataLen);
					break;
				case 5:
					byte[] video = readBytes(data, pos, 2);
					h.codecInfoVideo = new MediaCodecInfoVideo();
					h.codecInfoVideo.deserialize(video, 0, video.length);
					break;
				case 6:
					byte[] audio = readBytes(data, pos, 2);
					h.codecInfoAudio = new MediaCodecInfoAudio();
					h.codecInfoAudio.deserialize(audio, 0, audio.length);
					break;
				case 100:
					h.repeaterMessage = new String(readBytes(data, pos, 2));
					break;
			}
			// Reading past the array throws and is caught above; this check rejects a read that
			// stayed inside the array but ran beyond offset + len. Types 2, 4, 12 and any unlisted
			// type carry only the header fields.
			return pos[0] <= offset + len ? h : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Reads len bytes big-endian. Only lengths 2 to 7 are sign-extended: 1-byte reads stay
	 * unsigned, and 8-byte reads already fill the long. FF FE with len 2 is 65534, whose top bit
	 * is set, so it becomes 65534 - 65536 = -2.
	 */
	private static long readInt(byte[] data, int[] pos, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[pos[0]++] & 0xFF);
		if (len < 8 && (value & (1L << (8 * len - 1))) != 0 && len > 1)
			value -= 1L << (8 * len);
		return value;
	}

	/**
	 * The length prefix is signed, so a 2-byte prefix FF FF means -1 and gives null with the
	 * cursor just past the prefix. A length beyond the array's end makes arraycopy throw.
	 */
	private static byte[] readBytes(byte[] data, int[] pos, int lenSize)
	{
		int len = (int)readInt(data, pos, lenSize);
		if (len < 0)
			return null;
		byte[] bytes = new byte[len];
		System.arraycopy(data, pos[0], bytes, 0, len);
		pos[0] += len;
		return bytes;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
