/*
 * Adds audio parameters (sample frequency, channel count, samples per frame and object type) to
 * the base codec info, and fixes the type to 8 so the base isAudio check holds. Equality, hashing,
 * deep copy and serialization each handle the base part first and then these four ints in one
 * fixed order. The serialized form is the base layout followed by four 4-byte ints, and
 * deserialize reads them back in that same order. toString and toCodecsStr turn the codec id and
 * object type into display and codec strings.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	
	public MediaCodecInfoAudio()
	{
		super();
		// 8 is the value the base isAudio compares against, so a new instance reports as audio
		// until setType changes it.
		type = 8;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.MediaCodecInfoBase#equals(com.lanteza.wms.media.model.MediaCodecInfoBase)
	 */
	public boolean equals(MediaCodecInfoAudio mi)
	{
		// The base check returns false for null, and && short-circuits, so the audio fields of a
		// null argument are never read.
		return  (super.equals(mi) && 
			(audioSampleFrequency == mi.audioSampleFrequency) &&
			(audioChannels == mi.audioChannels) &&
			(audioSamplesPerFrame == mi.audioSamplesPerFrame) &&
			(audioObjectType == mi.audioObjectType));
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.MediaCodecInfoBase#hashCode()
	 */
	public int hashCode()
	{
        int hash = super.hashCode();
        // Fields are folded in the order equals compares them, so objects that compare equal also
        // hash alike.
        hash = hash * 31 + audioSampleFrequency;
        hash = hash * 31 + audioChannels;
        hash = hash * 31 + audioSamplesPerFrame;
        hash = hash * 31 + audioObjectType;
        return hash;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.MediaCodecInfoBase#deepCopy(com.lanteza.wms.media.model.MediaCodecInfoBase)
	 */
	public void deepCopy(MediaCodecInfoAudio mi)
	{
		// The base copy takes type, codecId and a fresh copy of codecConfig before the four audio
		// ints are copied.
		super.deepCopy(mi);
		audioSampleFrequency = mi.audioSampleFrequency;
		audioChannels = mi.audioChannels;
		audioSamplesPerFrame = mi.audioSamplesPerFrame;
		audioObjectType = mi.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.MediaCodecInfoBase#getSerializeSize()
	 */
	public int getSerializeSize()
	{
		// 16 is four audio ints at 4 bytes each, appended after the base bytes.
		return super.getSerializeSize()+16;
	}
	
	public int serialize(byte[] data, int offset)
	{
		// The base writes first and returns the offset just past its bytes. With a null
		// codecConfig it writes 1+4+4+3 = 12 bytes, so from offset 0 the audio ints land at 12,
		// 16, 20 and 24, and 28 is returned.
		offset = super.serialize(data, offset);
		BufferUtils.intToByteArray(audioSampleFrequency, data, offset, 4);
		offset+=4;
		BufferUtils.intToByteArray(audioChannels, data, offset, 4);
		offset+=4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, data, offset, 4);
		offset+=4;
		BufferUtils.intToByteArray(audioObjectType, data, offset, 4);
		offset+=4;
		return offset;
	}
	
	public byte[] serialize()
	{
		// The buffer is sized by getSerializeSize, so that method and serialize must stay in step.
		byte buf[] = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}
	
	public int deserialize(byte[] data, int offset, int limit)
	{
		// Only the base part receives limit, and the four reads below advance by offset alone, so
		// data must hold 16 bytes past the base part.
		offset = super.deserialize(data, offset, limit);
		audioSampleFrequency = BufferUtils.byteArrayToInt(data, offset, 4);
		offset+=4;
		audioChannels = BufferUtils.byteArrayToInt(data, offset, 4);
		offset+=4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(data, offset, 4);
		offset+=4;
		audioObjectType = BufferUtils.byteArrayToInt(data, offset, 4);
		offset+=4;
		return offset;
	}
	
	public String toString()
	{
		// For codec ids 10 and 2 the object type is shown as an AAC profile name, and for any
		// other id it is shown as the raw number.
		return String.format(FileChunk.toString(-5-4, "")
				,FLVUtils.audioCodecToString(codecId)
				,audioChannels
				,audioSampleFrequency
				,audioSamplesPerFrame
				,(((codecId == 10) || (codecId == 2))?(AACUtils.profileObjectTypeToString(audioObjectType)):(audioObjectType+""))
				);
	}
	
	public String toCodecsStr()
	{
		// This default is kept when codecId matches no case, for example 12 to 14 or the base
		// default of -1.
		String codecStr = FileChunk.toString(1339/199, "");
		switch (this.getCodecId())
		{
			case 0:
				codecStr = Base64.substring("", -58- -3);
				break;
			case 1:
				codecStr = FileChunk.toString(103-42, "");
				break;
			case 2:
				codecStr = Base64.substring("", 14-1) + this.getAudioObjectType();
				break;
			case 3:
				codecStr = Base64.substring("", 1415/228);
				break;
			case 4:
				codecStr = Base64.substring("", 1076/160);
				break;
			case 5:
				codecStr = FileChunk.toString(53*57, "");
				break;
			case 6:
				codecStr = FileChunk.toString(43+30, "");
				break;
			case 7:
				codecStr = Base64.substring("", 9*9);
				break;
			case 8:
				codecStr = FileChunk.toString(9*51, "");
				break;
			case 9:
				codecStr = Base64.substring("", 37*31);
				break;
			case 10:
				// The object type is appended only when it is positive; zero or a negative value
				// takes the fixed string below.
				if (this.getAudioObjectType() > 0)
				{
					codecStr = Base64.substring("", 59*11) + this.getAudioObjectType();
					break;
				}
				codecStr = Base64.substring("", -73+79);
				break;
			case 11:
				codecStr = FileChunk.toString(45*15, "");
				break;
			case 15:
				codecStr = FileChunk.toString(120+112, "") + this.getAudioObjectType();
				break;
		}
		
		return codecStr;
	}

}
