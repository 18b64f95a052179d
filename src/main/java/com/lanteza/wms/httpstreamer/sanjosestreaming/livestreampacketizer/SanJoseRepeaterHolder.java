/*
 * Turns stream events into length-prefixed binary records and reads them back. serialize writes a
 * 2-byte length, a version byte, the type byte, timecode, sequence and chunkId, then fields that
 * depend on the type. For TS and metadata records, the media payload is not copied into that
 * header. It is handed back by reference, and deserialize expects it to follow the record
 * directly. Each constructor fixes one repeaterType, and the type alone decides which fields
 * serialize writes and deserialize reads, so both switches must stay in step.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * Type codes travel as one signed byte, so every code has to stay within -128..127.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;

	/**
	 * Filled from the nextChunkId constructor argument.
	 */
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	public SanJoseRepeaterHolder()
	{

	}

	/**
	 * Builds a START record, the only type that carries stream mode, codecs, encUrl and
	 * encRepeaterBytes.
	 */
	public SanJoseRepeaterHolder(long sequence, int nextChunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = nextChunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		repeaterType = REPEATER_START;
	}

	/**
	 * Builds an END record, which has only the fields common to every record.
	 */
	public SanJoseRepeaterHolder(long sequence, int nextChunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = nextChunkId;
		this.timecode = timecode;
		repeaterType = REPEATER_END;
	}

	/**
	 * holder must not be null, since its timecode is read here.
	 */
	public SanJoseRepeaterHolder(long sequence, int nextChunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = nextChunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		repeaterType = REPEATER_TS;
	}

	/**
	 * Builds a RESET record; chunkId and timecode stay 0, and serialize adds nothing after the
	 * common fields.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		repeaterType = REPEATER_RESET;
	}

	/**
	 * A type without a case, such as 0, keeps the default label.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String ret = Base64.substring("", 0x356 / 189);
		switch (repeaterType)
		{
			case REPEATER_START:
				ret = FileChunk.toString(0xF5 / 50, "");
				break;
			case REPEATER_END:
				ret = FileChunk.toString(57 * 45, "");
				break;
			case REPEATER_TS:
				ret = FileChunk.toString(0x38, "");
				break;
			case REPEATER_RESET:
				ret = Base64.substring("", 47 * 37);
				break;
			case REPEATER_SETCODECINFOVIDEO:
				ret = FileChunk.toString(105 / 31, "");
				break;
			case REPEATER_SETCODECINFOAUDIO:
				ret = FileChunk.toString(63 - -31, "");
				break;
			case REPEATER_METADATA:
				ret = Base64.substring("", 0x3CC / 146);

				break;
			case REPEATER_MSG:
				ret = FileChunk.toString(34 - -5, "");
				break;
		}
		return ret;
	}

	/**
	 * There are three outcomes. A range shorter than 4 bytes, or one whose length prefix exceeds
	 * the bytes after it, returns a holder left at its defaults. Any exception, including
	 * EOFException from a truncated record, returns null. Otherwise the holder is filled.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] block,int offset,int len)
	{		
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder();
		int layer = -1;
		try
		{
			if(len >= 4)
			{
				int pos = 0;
				// recLen counts only the bytes after this 2-byte prefix.
				int recLen = BufferUtils.byteArrayToInt(block, offset+pos, 2);
				pos += 2;
				// With len 24 and recLen 22 the record fits; recLen 30 is only logged, and the
				// default holder is returned.
				if(recLen > (len - pos))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.substring("", 36 + 23) + recLen + "" + len);		
				}
				else
				{	
					// The stream is capped at recLen, so reading past the record throws
					// EOFException, and the result is null.
					ByteArrayInputStream bis = new ByteArrayInputStream(block, offset+pos, recLen);
					DataInputStream input = new DataInputStream(bis);
					// payload data follows the record
					int dataPos = pos + recLen;
					
					// The version byte is read only to skip it.
					input.readByte();		// version
					holder.repeaterType = input.readByte();
					holder.timecode = input.readLong();
					holder.sequence = input.readLong();
					holder.chunkId = input.readInt();
					
					switch(holder.repeaterType)
					{
						case SanJoseRepeaterHolder.REPEATER_START:
						{
							holder.streamMode = input.readInt();
							holder.videoCodec = input.readInt();
							holder.audioCodec = input.readInt();
							holder.encUrl = input.readUTF();
							short encRepeaterBytesLen = input.readShort();
							// A length of zero or less leaves encRepeaterBytes null.
							if(encRepeaterBytesLen > 0)
							{
								holder.encRepeaterBytes = new byte[encRepeaterBytesLen];
								input.read(holder.encRepeaterBytes);
							}
							break;
						}
						case SanJoseRepeaterHolder.REPEATER_TS:
						case SanJoseRepeaterHolder.REPEATER_METADATA:
						{
							byte type = input.readByte();
							int duration = input.readInt();
							byte codec = input.readByte();
							boolean key = (input.readByte() != 0)?true:false;
							// The payload is the rest of the given range after the record, passed
							// to SanJoseTSHolder as the caller's block with that offset and
							// length.
							holder.holder = new SanJoseTSHolder(type, codec, block, offset+dataPos, len-dataPos, holder.timecode);
							holder.holder.setKey(key);
							holder.holder.setDuration(duration);
							break;
						}
						case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
						{
							holder.codecInfoVideo = new MediaCodecInfoVideo();
							int extraBytesLen = input.readInt();
							// A declared length longer than what is left of the record throws
							// EOFException, which makes the result null.
							if(extraBytesLen > input.available())
								throw new EOFException();
							if(extraBytesLen > 0)
							{
								byte[] extraBytes = new byte[extraBytesLen];
								input.read(extraBytes);
								holder.codecInfoVideo.deserialize(extraBytes, 0, extraBytesLen);
							}
							break;
						}
						case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
						{
							holder.codecInfoAudio = new MediaCodecInfoAudio();
							int extraBytesLen = input.readInt();
							if(extraBytesLen > input.available())
								throw new EOFException();
							if(extraBytesLen > 0)
							{
								byte[] extraBytes = new byte[extraBytesLen];
								input.read(extraBytes);
								holder.codecInfoAudio.deserialize(extraBytes, 0, extraBytesLen);
							}
							break;
						}
						case SanJoseRepeaterHolder.REPEATER_MSG:
						{
							holder.repeaterMessage = input.readUTF();
							break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(27 - -28, "") + e.toString());
			holder = null;
		}
		return holder;
	}
	
	/**
	 * sequence, chunkId and timecode stay 0 in a message record.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(repeaterMessage);
		return repeaterHolder;
	}

	/**
	 * Returns a SanJoseRepeaterHolderSerialized whose header is the record and, for TS and
	 * metadata, whose data range is the payload to send right after it.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized ret = new SanJoseRepeaterHolderSerialized();
		ret.timecode = this.timecode;
		ret.type = this.repeaterType;
		
		try
		{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream outputStream = new DataOutputStream(byteStream);
			// Holds two bytes for the length, filled in once the full record size is known.
			outputStream.writeShort(0);
			outputStream.writeByte((byte) 1);	// version
			outputStream.writeByte((byte) this.repeaterType);
			outputStream.writeLong(this.timecode);
			outputStream.writeLong(this.sequence);
			outputStream.writeInt(this.chunkId);
			switch(this.repeaterType)
			{
				case SanJoseRepeaterHolder.REPEATER_START:
				{
					// ret.type is set to 9 for START, END, TS, METADATA and both codec-info types.
					// RESET keeps 4 and MSG keeps 100.
					ret.type = 9;
					outputStream.writeInt(this.streamMode);
					outputStream.writeInt(this.videoCodec);
					outputStream.writeInt(this.audioCodec);					
					outputStream.writeUTF(this.encUrl);
					if(encRepeaterBytes != null)
					{
						// The length goes out as a signed short; deserialize reads the bytes only
						// when that value is positive.
						outputStream.writeShort((short) encRepeaterBytes.length);
						outputStream.write(encRepeaterBytes);
					}
					else
					{
						outputStream.writeShort((short) 0);
					}
					break;
				}
				case SanJoseRepeaterHolder.REPEATER_END:
				{
					ret.type = 9;
					break;
				}
				case SanJoseRepeaterHolder.REPEATER_TS:
				case SanJoseRepeaterHolder.REPEATER_METADATA:
				{
					ret.type = 9;
					outputStream.writeByte(this.holder.getType());
					outputStream.writeInt(this.holder.getDuration());
					outputStream.writeByte(this.holder.getCodec());
					outputStream.writeByte(this.holder.isKey() ? 1 : 0);
					// The payload is referenced, not written into the header, so holder's block
					// must stay unchanged until both parts are sent.
					ret.data = this.holder.getBlock();
					ret.doffset = this.holder.getOffset();
					ret.dlen = this.holder.getLen();
					break;
				}
				case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
				{
					ret.type = 9;
					// Null codec info is written as length 0; deserialize still creates an empty
					// MediaCodecInfoVideo for it.
					if(codecInfoVideo != null)
					{
						int size = codecInfoVideo.getSerializeSize();
						outputStream.writeInt(size);
						byte[] extraBytes = new byte[size];
						codecInfoVideo.serialize(extraBytes, 0);
						outputStream.write(extraBytes);
					}
					else
					{
						outputStream.writeInt(0);
					}
					break;
				}
				case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
				{
					ret.type = 9;
					if(codecInfoAudio != null)
					{
						int size = codecInfoAudio.getSerializeSize();
						outputStream.writeInt(size);
						byte[] extraBytes = new byte[size];
						codecInfoAudio.serialize(extraBytes, 0);
						outputStream.write(extraBytes);
					}
					else
					{
						outputStream.writeInt(0);
					}
					break;
				}
				case SanJoseRepeaterHolder.REPEATER_MSG:
				{
					// A null message makes writeUTF throw NullPointerException; the catch logs it,
					// and ret comes back without a header.
					outputStream.writeUTF(this.repeaterMessage);
					break;
				}
			}
			byte[] repeaterHeader = byteStream.toByteArray();
			int size = repeaterHeader.length;
			// The prefix is the total minus its own two bytes: an END record is 24 bytes with
			// prefix 22, and a TS header is 31 with prefix 29.
			BufferUtils.intToByteArray(size-2,repeaterHeader,0,2);
			ret.header = repeaterHeader;
			ret.hoffset = 0;
			ret.hlen = size;
		}
		catch (Exception e)
		{
			// After a failure, ret still holds timecode and type, but no header range is assigned.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(0x1B9 / 89, "") + e.toString());
		}
		return ret;
	}


	// Getters & Setters 
	
	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * Changing the type after construction changes which fields serialize writes.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

}
