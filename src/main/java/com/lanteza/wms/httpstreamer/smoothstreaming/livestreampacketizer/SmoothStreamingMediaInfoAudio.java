/*
 * Holds one audio track's parameters and converts them to and from a fixed big-endian layout. The
 * layout is one leading byte, then the bitrate (int), duration (long), and sampling rate,
 * channels, bits per sample and packet size (ints). Two modified UTF-8 strings, the tag and the
 * FourCC, follow, then a 16-bit length and that many format bytes. deserialize and serialize must
 * keep this field order in step. Both log and swallow errors: deserialize returns the fields read
 * so far, and serialize returns null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio 
{
	/**
	 * Defaults used until a setter or deserialize overwrites them.
	 */
	private int audioBitrate = -1;
	private long audioTrackDuration = 0;
	private byte[] audioWaveFormatEx = null;
	private int audioSamplingRate = -1;
	private int audioChannels = -1;
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 4;
	private String audioTag = Base64.substring("",662/99);
	private String audioFourCC = FileChunk.toString(90+122,"");

	public SmoothStreamingMediaInfoAudio()
	{
	}
	
	public static SmoothStreamingMediaInfoAudio deserialize(byte[] buffer, int offset, int length)
	{
		SmoothStreamingMediaInfoAudio mediaInfo = new SmoothStreamingMediaInfoAudio();
		
		try
		{
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer, offset, length);
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
		
			// The leading byte is read and ignored; serialize always writes 1 there.
			dataInputStream.readByte();
			mediaInfo.audioBitrate = dataInputStream.readInt();
			mediaInfo.audioTrackDuration = dataInputStream.readLong();
			mediaInfo.audioSamplingRate = dataInputStream.readInt();
			mediaInfo.audioChannels = dataInputStream.readInt();
			mediaInfo.audioBitsPerSample = dataInputStream.readInt();
			mediaInfo.audioPacketSize = dataInputStream.readInt();
			mediaInfo.audioTag = dataInputStream.readUTF();
			mediaInfo.audioFourCC = dataInputStream.readUTF();
			
			// The length is a signed 16-bit value. Zero or negative leaves audioWaveFormatEx null,
			// and a short buffer leaves the unread tail of the array as zeros.
			int wavlen = dataInputStream.readShort();
			if (wavlen > 0)
			{
				mediaInfo.audioWaveFormatEx = new byte[wavlen];
				dataInputStream.read(mediaInfo.audioWaveFormatEx);
			}
		}
		catch (Exception e) {

			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.substring("",21*61)+e.toString());
		}
		
		return mediaInfo;
	}
	
	public byte[] serialize()
	{
		byte[] mediaInfoPacket = null;
		
		try 
		{
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream smoothDataOutputStream = new DataOutputStream(byteArrayOutputStream);
			
			smoothDataOutputStream.writeByte(1);
			smoothDataOutputStream.writeInt(audioBitrate);
			smoothDataOutputStream.writeLong(audioTrackDuration);
			smoothDataOutputStream.writeInt(audioSamplingRate);
			smoothDataOutputStream.writeInt(audioChannels);
			smoothDataOutputStream.writeInt(audioBitsPerSample);
			smoothDataOutputStream.writeInt(audioPacketSize);
			smoothDataOutputStream.writeUTF(audioTag);
			smoothDataOutputStream.writeUTF(audioFourCC);
			if (audioWaveFormatEx != null)
			{
				// Written as 16 bits, so deserialize reads back a positive length only for arrays
				// of up to 32767 bytes.
				smoothDataOutputStream.writeShort((short)audioWaveFormatEx.length);
				smoothDataOutputStream.write(audioWaveFormatEx);
			}
			else
			{
				// Both a null array and an empty one come back as null after deserialize.
				smoothDataOutputStream.writeShort((short)0);
			}
			
			mediaInfoPacket = byteArrayOutputStream.toByteArray();
		}
		catch (Exception e) {

			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(FileChunk.toString(657/218,"")+e.toString());
		}
		
		return mediaInfoPacket;		
	}
	
	
	public int getAudioBitrate()
	{
		return audioBitrate;
	}
	
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}
	
	public String getAudioFourCC()
	{
		return audioFourCC;
	}
	
	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}
	
	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}
	
	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}
	
	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}
	
	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}
	
	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}
	
	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}
	
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	
	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}
	
	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}
	
	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}
	
	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}
	
	public String getAudioTag()
	{
		return audioTag;
	}
	
	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}
}
