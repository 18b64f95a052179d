/*
 * Stores one chunk's bytes with its timing, bitrate, encryption and codec info, and turns the
 * timing, encryption and bytes into a flat byte array and back. serialize and deserialize must
 * keep the same field order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One stored DVR chunk: its bytes (as written by DvrChunkCreator) and the fields of its DVR header.
 */
public class DvrChunk
{
	/**
	 * Starts as an empty array rather than null, although deepCopy and serialize both handle null.
	 */
	private byte[] bytes = new byte[0];
	private long dvrStart = 0;
	private long utcStart = 0;
	private long packetStart = 0;
	private long packetStart90 = 0;
	private int duration = 0;
	private int bitrate = 0;
	private DvrEncryptionInfoHolder encrypts = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	private MediaCodecInfoVideo mediaInfoVideo = null;

	public void deepCopy(DvrChunk src)
	{
		this.bytes = src.bytes == null ? null : src.bytes.clone();
		this.dvrStart = src.dvrStart;
		this.utcStart = src.utcStart;
		this.packetStart = src.packetStart;
		this.packetStart90 = src.packetStart90;
		this.duration = src.duration;
		this.bitrate = src.bitrate;
		// The encryption holder and both codec infos are shared, not copied, so a change to them
		// shows in both chunks.
		this.encrypts = src.encrypts;
		this.mediaInfoAudio = src.mediaInfoAudio;
		this.mediaInfoVideo = src.mediaInfoVideo;
	}

	// header fields, then the encryptions and the bytes unless skipBytes
	public byte[] serialize(boolean skipBytes)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			// A leading format byte of 1, which deserialize skips without checking.
			dos.writeByte(1);
			dos.writeLong(dvrStart);
			dos.writeLong(utcStart);
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);
			// Four 8-byte longs and then two 4-byte ints follow the first byte, so the header is 1
			// + 32 + 8 = 41 bytes before the encryption length.
			dos.writeInt(duration);
			dos.writeInt(bitrate);
			// Encryption and data are each written as a 4-byte length followed by the bytes, and
			// no encryption writes length 0; e.g. no encryption and 100 data bytes give 41 + 4 + 4
			// + 100 = 149 bytes.
			byte[] encBytes = encrypts == null ? new byte[0] : encrypts.serialize();
			dos.writeInt(encBytes.length);
			dos.write(encBytes);
			// With skipBytes the data length is written as 0, so a chunk deserialized from that
			// output gets an empty byte array.
			byte[] data = skipBytes || bytes == null ? new byte[0] : bytes;
			dos.writeInt(data.length);
			dos.write(data);
		}
		catch (IOException e)
		{
		}
		// Codec infos are not part of the output, so deserialize keeps whatever this object
		// already held.
		return baos.toByteArray();
	}

	public void deserialize(byte[] serialized)
	{
		// ByteBuffer reads big-endian, which matches DataOutputStream; short or damaged input
		// throws BufferUnderflowException.
		ByteBuffer in = ByteBuffer.wrap(serialized);
		in.get();
		dvrStart = in.getLong();
		utcStart = in.getLong();
		packetStart = in.getLong();
		packetStart90 = in.getLong();
		duration = in.getInt();
		bitrate = in.getInt();
		byte[] encBytes = new byte[in.getInt()];
		in.get(encBytes);
		// A zero length leaves encrypts null, which is what serialize writes for a null holder.
		encrypts = null;
		if (encBytes.length > 0)
		{
			encrypts = new DvrEncryptionInfoHolder();
			encrypts.deserialize(encBytes);
		}
		bytes = new byte[in.getInt()];
		in.get(bytes);
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encrypts = encrypts;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
}
