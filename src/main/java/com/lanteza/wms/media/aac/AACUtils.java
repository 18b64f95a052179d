/*
 * Reads and writes the AAC bitstream headers used in this package: the 7-byte ADTS frame header
 * and the 2-byte AudioSpecificConfig. Header fields are stored in an AACFrame, whose profile is
 * always the object type, so the ADTS code adds one on read and subtracts one on write. The two
 * lookup tables turn header indexes into sample rates and channel counts, and the two index
 * helpers turn those values back into indexes. decodeFrame feeds both decodeFirstChunkAACP and
 * callers that walk a stream frame by frame.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class AACUtils
{
	/**
	 * Length of an ADTS header with no CRC; a protected header has two more bytes that nothing
	 * here reads.
	 */
	public static final int AAC_HEADER_SIZE = 7;

    /**
     * Indexed by the 4-bit sampling frequency index of both header formats; index 4 is 44100.
     */
    public static final int AAC_SAMPLERATES[] = new int[]
    {
		96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
	};

    /**
     * Indexed by the channel configuration; configuration 7 means 8 channels, so index and count
     * differ from 7 up.
     */
    public static final int AAC_CHANNELS[] = new int[]
    {
		0, 1, 2, 3, 4, 5, 6, 8
	};
    
	/**
	 * A rate not in the table returns 0, the same as 96000, so callers can't tell a miss from a
	 * real match.
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		int index = 0;
		for (int i = 0; i < AAC_SAMPLERATES.length; i++)
		{			
			if (sampleRate == AAC_SAMPLERATES[i])
			{
				index = i;
				break;
			}
		}
	
		return index;
	}

	/**
	 * A count not in the table (e.g. 7) returns 0, as configuration 0 does.
	 */
	public static int channelCountToIndex(int channels)
	{
		int index = 0;
		for (int i = 0; i < AAC_CHANNELS.length; i++)
		{			
			if (channels == AAC_CHANNELS[i])
			{
				index = i;
				break;
			}
		}
		
		return index;
	}

	// Returns the offset of the first frame that is directly followed by another valid frame
	public static int decodeFirstChunkAACP(byte[] aacdata, int offset, long dataSize)
	{
		AACFrame frame;
		int firstFrame = offset;

		// Each start position counts as a candidate only when the next header, at candidate plus
		// frame size, also parses; this rejects stray 0xFF bytes inside audio data. If no pair is
		// found the caller's offset comes back unchanged.
		for (int i = 0; i < dataSize - AACUtils.AAC_HEADER_SIZE; i++)
		{
			frame = decodeFrame(aacdata, (offset + i));
			if (frame != null)
			{
				if ((offset + i + frame.getSize() + AACUtils.AAC_HEADER_SIZE) < dataSize)
				{
					if (decodeFrame(aacdata, (offset + i + frame.getSize())) != null)
					{
						firstFrame = offset + i;
						break;
					}
				}
			}
		}
		
		return firstFrame;		
	}
	
	/**
	 * Checks the 12-bit sync word and then matches the rate and channel indexes, read from the
	 * same bits that decodeFrame uses, without building a frame.
	 */
	public static boolean compareFrameParams(byte[] aacdata, long offset, int rateIndex, int channelIndex)
	{
    	int offsetLocal = (int)offset;
    	boolean match = false;
		int syncword = 0;
		syncword = (aacdata[offsetLocal+0] & 0xff) & 0xff;
		if (syncword == 0xff)
		{
			syncword = (syncword << 4) + (((aacdata[offsetLocal+1] & 0xf0) >> 4) & 0xff);
			if (syncword == 0xfff)
			{
	    		int packetRateIndex = ((aacdata[offsetLocal + 2] & ((byte)0x3c)) >> 2) & 0xf;
	    		int packetChannelIndex = ((aacdata[offsetLocal + 2] & 1) << 2) + ((aacdata[offsetLocal + 3] >> 6) & 3);
	    		if (rateIndex == packetRateIndex && channelIndex == packetChannelIndex)
	    			match = true;
	    	}
		}
		
		return match;
	}

	public static void frameToDTSBuffer(AACFrame aacFrame, byte[] data, int offset)
	{
		int rateIndex = aacFrame.getRateIndex();
		int profile = aacFrame.getProfileObjectType();
		int channelIndex = aacFrame.getChannelIndex();
		int size = aacFrame.getSize();
		boolean noCRC = aacFrame.isErrorBitsAbsent();

		data[offset + 0] = (byte)0xff;
		// Byte 1 is 0xF0 or 0xF1; only the protection-absent bit changes.
		data[offset + 1] = (byte)(0xf0 + (noCRC ? 1:0)); //syncword, id=0, layer=0, protection absent
		// ADTS stores object type minus one in two bits, so type 2 is written as 1.
		data[offset + 2] = (byte)(((profile-1) & 3) << 6); //profile            
		data[offset + 2] += (byte)((rateIndex << 2) & 0x3c); //sr index
		data[offset + 2] += (byte)((channelIndex >> 2) & 1); //channel count p1
		data[offset + 3] = (byte)((channelIndex & 3) << 6); //channel count p2
		// The 13-bit frame length is split across three bytes: bits 11-12 go to byte 3, bits 3-10
		// to byte 4 and bits 0-2 to the top of byte 5. For a size of 1000, bytes 3, 4 and 5 get 0,
		// 125 and 0. The += steps that follow fill bits that don't overlap, so adding works like
		// OR.
		data[offset + 5] = (byte)((size & 7) << 5);
		data[offset + 4] = (byte)((size >> 3) & 0xff);
		data[offset + 3] += (byte)((size >> 11) & 3);
		// buffer fullness 0x7ff
		data[offset + 5] += (byte)(0x7ff >> 6);
		data[offset + 6] = (byte)((0x7ff << 2) & 0xff);
		data[offset + 6] += (byte)(aacFrame.getRdb() & 3);        
	}


    // Parses an ADTS header; returns null if the sync word, rate, channels or size are invalid
    public static AACFrame decodeFrame(byte[] aacdata, long dataOffset)
    {
    	// At least 7 bytes must exist from the offset, or the array reads fail.
    	int offset = (int)dataOffset;
        AACFrame aacFrame = null;
        if ((aacdata[offset+0] & 0xff) == 0xff && (aacdata[offset + 1] & 0xf0) == 0xf0)
        {
			boolean noCRC = (aacdata[offset + 1] & 1) == 1;
	        int profile = (((aacdata[offset + 2] & 0xc0) >> 6) & 3) + 1;
	        int rateIndex = ((aacdata[offset + 2] & 0x3c) >> 2) & 0xf;
	        // Four bits allow indexes 0-15, but only 0-12 are in the table, so 13-15 give null.
	        if (rateIndex >= 0 && rateIndex < AACUtils.AAC_SAMPLERATES.length)
	        {
	        	int rate = AACUtils.AAC_SAMPLERATES[rateIndex];
		        int channelIndex = ((aacdata[offset + 2] & 1) << 2) + ((aacdata[offset + 3] >> 6) & 3);
		        if (channelIndex >= 0 && channelIndex < AACUtils.AAC_CHANNELS.length)
		        {
		        	int channels = AACUtils.AAC_CHANNELS[channelIndex];
			        // Rebuilds the 13-bit length that frameToDTSBuffer writes; it includes the
			        // header itself, so adding it to the offset reaches the next frame.
			        int size = (aacdata[offset + 5] >> 5) & 7;
			        size = size + (((aacdata[offset + 4] & 0xff) ) << 3);
			        size = size + (((aacdata[offset + 3] & 3) << 11));

			        if (size > 0)
			        {
			        	int rdb = aacdata[offset + 6] & 3;
			            aacFrame = new AACFrame();
			            aacFrame.setChannelIndex(channelIndex);
			            aacFrame.setChannels(channels);
			            aacFrame.setRdb(rdb);
			            aacFrame.setRateIndex(rateIndex);
			            aacFrame.setSampleRate(rate);
			            aacFrame.setSize(size);
			            aacFrame.setErrorBitsAbsent(noCRC);
			            aacFrame.setProfileObjectType(profile);
			        }
		        }
	        }
        }

        return aacFrame;
    }
    
    /**
     * Writes 5 bits of object type, 4 bits of rate index and 4 bits of channel configuration. For
     * type 2, index 4 and configuration 2: byte 0 is 0x10 + 2 = 0x12, and byte 1 is 0x00 (the
     * casted 0x200) + 0x10 = 0x10.
     */
    public static void encodeAACCodecConfig(AACFrame aacFrame, byte[] data, int offset)
    {
		int profile = aacFrame.getProfileObjectType();
		int rateIndex = aacFrame.getRateIndex();
		int channelIndex = aacFrame.getChannelIndex();
		
		data[offset + 0] = (byte)(profile << 3);
		data[offset + 0] += (byte)(rateIndex >> 1);

		data[offset + 1] = (byte)(rateIndex << 7);
		data[offset + 1] += (byte)(channelIndex << 3);			
    }

    // Maps an MPEG-4 audio object type to a display name
    public static String profileObjectTypeToString(int p)
    {
    	// Values 0 through 34 each replace this default with their own string; any other value
    	// keeps it, with p appended.
    	String s = Base64.substring("", 47 * 59) + p + "";
    	
    	switch(p)
    	{
    		case 0:  s = Base64.substring("", 5 * 9); break;
    		case 1:  s = FileChunk.toString(795 / 116, ""); break;
    		case 2:  s = Base64.substring("", 47 + 12); break;
    		case 3:  s = Base64.substring("", -43 - -21); break;
    		case 4:  s = FileChunk.toString(21 * 17, ""); break;
    		case 5:  s = FileChunk.toString(78 - 32, ""); break;
    		case 6:  s = Base64.substring("", 40 + 55); break;
    		case 7:  s = Base64.substring("", 30 + 39); break;
    		case 8:  s = FileChunk.toString(945 / 166, ""); break;
    		case 9:  s = Base64.substring("", 5 * 55); break;
     		case 10: s = FileChunk.toString(37 * 13, ""); break;
    		case 11: s = FileChunk.toString(5 * 51, ""); break;
    		case 12: s = Base64.substring("", 67 + 43); break;
    		case 13: s = FileChunk.toString(42 - 53, ""); break;
    		case 14: s = FileChunk.toString(39 * 39, ""); break;
    		case 15: s = FileChunk.toString(7 - 3, ""); break;
    		case 16: s = Base64.substring("", 37 + 98); break;
    		case 17: s = FileChunk.toString(-43 - 40, ""); break;
    		case 18: s = Base64.substring("", -54 - -51); break;
    		case 19: s = Base64.substring("", 14 - 56); break;
    		case 20: s = Base64.substring("", 48 - 31); break;
    		case 21: s = FileChunk.toString(45 * 7, ""); break;
    		case 22: s = Base64.substring("", 53 - 4); break;
    		case 23: s = FileChunk.toString(36 - -21, ""); break;
    		case 24: s = FileChunk.toString(-42 - -56, ""); break;
    		case 25: s = FileChunk.toString(19 * 19, ""); break;
    		case 26: s = Base64.substring("", 1077 / 195); break;
    		case 27: s = FileChunk.toString(2 + 21, ""); break;
    		case 28: s = Base64.substring("", 960 / 146); break;
    		case 29: s = Base64.substring("", 45 * 9); break;
    		case 30: s = Base64.substring("", 810 / 163); break;
    		case 31: s = Base64.substring("", 28 - 6); break;
    		case 32: s = Base64.substring("", 168 / 38); break;
    		case 33: s = FileChunk.toString(-61 - 55, ""); break;
     		case 34: s = FileChunk.toString(976 / 254, ""); break;
    	}
    
    	return s;
    }
    
    /**
     * Reverses encodeAACCodecConfig: 0x12 0x10 gives type 2, rate index (2 << 1) + 0 = 4 and
     * channel index 0x10 >> 3 = 2. Frame size and CRC flag are never set.
     */
    public static AACFrame decodeAACCodecConfig(byte[] data, int offset)
    {
		int profile = (data[offset] & 0xf8) >> 3;
		int rateIndex = (data[offset] & 7) << 1;
		rateIndex += ((data[offset+1] & 0x80) >> 7) & 1;
		int channelIndex = (data[offset+1] & 0x7f) >> 3;

		int sampleRate=0;
		int channels=0;
		// An out-of-range index leaves the rate or channel count at 0 instead of returning null,
		// so the result is never null.
		if (rateIndex >= 0 && rateIndex < AACUtils.AAC_SAMPLERATES.length)
			sampleRate = AACUtils.AAC_SAMPLERATES[rateIndex];
		if (channelIndex >= 0 && channelIndex < AACUtils.AAC_CHANNELS.length)
			channels = AACUtils.AAC_CHANNELS[channelIndex];
		
		AACFrame aacFrame = null;
		
		aacFrame = new AACFrame();
		aacFrame.setProfileObjectType(profile);
        aacFrame.setChannelIndex(channelIndex);
        aacFrame.setChannels(channels);
        aacFrame.setRateIndex(rateIndex);
        aacFrame.setSampleRate(sampleRate);
        
        return aacFrame;
    }
    
    public static byte[] codecConfigToWaveFormatEX(byte[] aacdata, int offset, int length)
    {
    	AACUtils.decodeAACCodecConfig(aacdata, offset);
    	// The returned array is a plain copy of length bytes from the offset, and that range must
    	// lie inside aacdata.
    	byte waveFormatEX[] = new byte[length];
    	System.arraycopy(aacdata, offset, waveFormatEX, 0, length);
    	return waveFormatEX;
    }
}
