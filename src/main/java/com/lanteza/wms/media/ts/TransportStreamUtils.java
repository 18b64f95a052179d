/*
 * Builds 188-byte MPEG transport stream packets in place, inside a byte array supplied by the
 * caller. The PAT builders copy packet images decoded from hex strings through BufferUtils. The
 * PMT builders assemble the header, entries, section length and CRC byte by byte, and fillPCR
 * writes a timestamp packet. The codecToStreamType methods turn codec numbers into stream-type
 * constants for fillPMT, which omits any stream whose type is 0. Every builder puts the low four
 * bits of cc into the packet and pads the remainder through fillBlock, so the array needs 188
 * bytes from bufOffset.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

public class TransportStreamUtils
{
	/**
	 * Every builder pads its packet up to this length, so the space a packet takes in the caller's
	 * array is always exactly this many bytes.
	 */
	public static final int TS_PACKETLEN = 188;

	/**
	 * The video and audio unknown values are both 0, the same value fillPMT tests to decide
	 * whether to leave out a stream entry.
	 */
	public static final int STREAM_TYPE_VIDEO_UNKNOWN = 0;
	public static final int STREAM_TYPE_AUDIO_UNKNOWN = 0;
	public static final int STREAM_TYPE_VIDEO_MPEG1 = 0x01 ;
	public static final int STREAM_TYPE_VIDEO_MPEG2 = 0x02 ;
	public static final int STREAM_TYPE_AUDIO_MPEG1 = 0x03 ;
	public static final int STREAM_TYPE_AUDIO_MPEG2 = 0x04 ;
	public static final int STREAM_TYPE_PRIVATE_SECTION = 0x05 ;
	public static final int STREAM_TYPE_PRIVATE_DATA = 0x06 ;
	public static final int STREAM_TYPE_AUDIO_AAC = 0x0F;
	public static final int STREAM_TYPE_AUDIO_HEAAC = 0x11;
	public static final int STREAM_TYPE_VIDEO_MPEG4 = 0x10;
	public static final int STREAM_TYPE_VIDEO_H264 = 0x1B;
	public static final int STREAM_TYPE_AUDIO_AC3 = 0x81;
	public static final int STREAM_TYPE_AUDIO_DTS = 0x8A;
	
	/**
	 * Only codec 7 maps to the H.264 type 0x1B; every other codec maps to 0, which makes fillPMT
	 * leave the video entry out.
	 */
	public static int videoCodecToStreamType(int vcodec)
	{
		int streamType = 0;
		switch(vcodec)
		{
			case 7:
				streamType = STREAM_TYPE_VIDEO_H264;
				break;
			default:
				streamType =  STREAM_TYPE_VIDEO_UNKNOWN;
				break;
		}
		return streamType;
	}
	
	
	public static int audioCodecToStreamType(int acodec)
	{
		return audioCodecToStreamType(acodec, -1);
	}

	
	/**
	 * Codec 10 maps to 0x0F and codec 2 maps to 0x04; any other codec gives 0, which makes fillPMT
	 * leave the audio entry out.
	 */
	public static int audioCodecToStreamType(int acodec, int asampleRate)
	{
		int streamType=STREAM_TYPE_AUDIO_UNKNOWN;
		switch(acodec)
		{
			case 10:
				streamType = STREAM_TYPE_AUDIO_AAC;
				break;
			case 2:
				streamType = STREAM_TYPE_AUDIO_MPEG2;
				break;
			default:
				streamType =  STREAM_TYPE_AUDIO_UNKNOWN;
				break;
		}
		return streamType;
	}
	
	/**
	 * System.arraycopy throws IndexOutOfBoundsException if len exceeds the FILL array or the room
	 * left in bytes after bufOffset.
	 */
	public static void fillBlock(byte[] bytes, int bufOffset, int len)
	{
    	System.arraycopy(RTPMPEGTSFill.FILL,0,bytes,bufOffset,len);
	}
	
	// TS packet ... MPEG2 Systems, 2.4.3.3, Table 2-3
	public static void fillPCR(byte[] bytes, int bufOffset, long cc, boolean discontinuity, long pcr)
	{
		byte[] pcr_buf = new byte[0];
		int pidOffset = 0;

		System.arraycopy(pcr_buf, 0, bytes, bufOffset+pidOffset, pcr_buf.length);
		// Clears the low nibble of header byte 3, then ORs in cc masked to 4 bits, so cc 17 stores
		// 1 and the counter wraps every 16 packets.
		bytes[bufOffset+pidOffset+3] &= ~0x0F;
		bytes[bufOffset+pidOffset+3] |= cc & 0x0F;
		
		// Bit 0x80 of byte 5 is the discontinuity indicator in the adaptation field flags.
		if (discontinuity)
			bytes[bufOffset+pidOffset+5] |= 0x80;
		
		// set PCR ... MPEG2 Systems, 2.4.3.5, Table 2-6
		long p = pcr * 90; // goofiness to get ms to 90khz
		// Worked example: pcr 1000 gives 90000 ticks, and shifting left 7 gives 11520000, placing
		// the tick count above 7 low bits that the byte copy below then trims.
		p <<= 7;          // goofiness to put PCR data at the right place inside the input long value
		byte[] b = BufferUtils.longToByteArray(p);

		// PCR bytes start at offset 6
		int i = 6;
		// Takes five bytes b[3]..b[7] of the 8-byte array; of b[7] only the top bit is kept, and
		// 0x7E sets the six bits below it.
		bytes[bufOffset+i+4] = (byte)(((b[7] & 0x80) + 0x7E) & 0xFF);
		bytes[bufOffset+i+3] = (byte)(b[6] & 0xFF);
		bytes[bufOffset+i+2] = (byte)(b[5] & 0xFF);
		bytes[bufOffset+i+1] = (byte)(b[4] & 0xFF);
		bytes[bufOffset+i+0] = (byte)(b[3] & 0xFF);

		// fill the rest of the TS packet
		int fillLen = TS_PACKETLEN - pcr_buf.length;
		fillBlock(bytes, bufOffset+pcr_buf.length,fillLen); // fill the rest of data packet
	}
	
	/**
	 * Chooses one of two hex-decoded images depending on whether streamType1 is 0, copies it from
	 * bufOffset over the 0x47 just written, stamps cc into the low nibble of byte bufOffset+4 and
	 * pads to 188 bytes.
	 */
	public static void fillPATWrong(byte[] bytes, int bufOffset, long cc, int streamType1, int streamType2)
	{
		int pidOffset = 0;
		bytes[bufOffset+pidOffset] = 0x47;
		pidOffset++;
		
		byte[] pat_buf;
	    if(0 == streamType1)
	    {
	        pat_buf = BufferUtils.decodeHexString(Base64.substring("", 5 * 17)); 
	    }
	    else
	    {
	        pat_buf = BufferUtils.decodeHexString(Base64.substring("", 212 / 44)); 
	    }
        System.arraycopy(pat_buf, 0, bytes, bufOffset, pat_buf.length);
	    bytes[bufOffset+pidOffset+3] &= ~0x0F;
	    bytes[bufOffset+pidOffset+3] |= cc & 0x0F;
		
		int fillLen = TS_PACKETLEN - pat_buf.length;
		fillBlock(bytes,bufOffset+pat_buf.length, fillLen);
	}

	
	/**
	 * Copies one hex-decoded image to bufOffset, stamps cc into the low nibble of byte 3, then
	 * pads from the image end to 188 bytes; the image must not exceed 188 bytes.
	 */
	public static void fillPAT(byte[] bytes, int bufOffset, long cc)
	{
		int pidOffset = 0;
		byte[] pat_buf = BufferUtils.decodeHexString(Base64.substring("", 47 * 61)); 
        System.arraycopy(pat_buf, 0, bytes, bufOffset, pat_buf.length);
		bytes[bufOffset+pidOffset+3] &= ~0x0F;
		bytes[bufOffset+pidOffset+3] |= cc & 0x0F;
		
		int fillLen = TS_PACKETLEN - pat_buf.length;
		fillBlock(bytes,bufOffset+pat_buf.length, fillLen);
	}
	
	/**
	 * Passes ppid -1, which skips the ID3 descriptors and writes a program_info length of 0.
	 */
	public static void fillPMT(byte[] buf, int bufOffset, long cc, int vpid, int apid, int vstreamType, int astreamType)
	{
		fillPMT(buf, bufOffset, cc, vpid, apid, -1, vstreamType, astreamType);
	}
	
	/**
	 * Writes the packet header and then the table fields, tracking the write position in ofs. The
	 * section length is patched in afterwards, and the CRC and padding follow. All optional parts
	 * are chosen by the arguments: ppid above 0 adds ID3 descriptors, and a stream type of 0 drops
	 * that entry.
	 */
	public static void fillPMT(byte[] buf, int bufOffset, long cc, int vpid, int apid, int ppid, int vstreamType, int astreamType)
	{
	    int ofs = 0;
	    
	    final int PMT_PID = 0x00FFF;
	    final int SYNCBYTE = 0x47;
	    final int PAYLOADFIELD = 0x40;
	    final int PAYLOADONLY = 0x10;
	    
	    buf[bufOffset+ofs] = SYNCBYTE; ofs++; 
	    // Because >> binds tighter than &, this is 0x1F & (0xFFF >> 8) = 0x0F, so the bytes are
	    // 0x4F and 0xFF: PID 0xFFF with the 0x40 bit set.
	    buf[bufOffset+ofs] = (byte)(PAYLOADFIELD | (0x1F & PMT_PID >> 8)); ofs++; 
	    buf[bufOffset+ofs] = (byte)(PMT_PID & 0xFF); ofs++;	    
	    buf[bufOffset+ofs] = (byte)(PAYLOADONLY | (cc & 0x0F)); ofs++;
	    
	    // start pmt
	    buf[bufOffset+ofs] = 0x00; ofs++; // (8) pointer field
	    buf[bufOffset+ofs] = 0x02; ofs++; // (8) map id
	    // 0xB0 holds the flag bits and a length high part of 0; the 0x00 low byte gets len added
	    // at the end.
	    buf[bufOffset+ofs] = (byte)0xB0; ofs++; // (16) section length
	    buf[bufOffset+ofs] = 0x00; ofs++; // (16) section length
	    int syntaxOfs = ofs;

	    // pmt	    
	    buf[bufOffset+ofs] = 0x00; ofs++; // (16) program number
	    buf[bufOffset+ofs] = 0x01; ofs++; // (16) program number

	    buf[bufOffset+ofs] = (byte)0xc1; ofs++; // (8)
	    buf[bufOffset+ofs] = 0x00; ofs++; // (8) section number
	    buf[bufOffset+ofs] = 0x00; ofs++; // (8) last section 

	    // PCR pid
	    int localVPid = vpid;
	    
	    // With no video stream the PCR PID falls back to the audio PID, so the packet still names
	    // a PID that is present.
	    if(0 == vstreamType)
	        localVPid = apid;
		
	    // Adds 0xE0 to the top five bits of the 13-bit PID, so vpid 0x100 gives 0xE1 0x00; PIDs
	    // must stay below 0x2000 for the sum to fit in one byte.
	    buf[bufOffset+ofs] = (byte)(0xe0 + (localVPid >> 8)); ofs++;	
	    buf[bufOffset+ofs] = (byte)(localVPid & 0xff); ofs++;
	    	
	    // program_info
	    buf[bufOffset+ofs] = (byte)0xf0; ofs++; // (8)
	    // The 17 counts the bytes from the 0x25 tag through the 0x01 byte. What follows is laid
	    // out as a stream entry: 0x15 in the type position, then ppid, then an ES info length of
	    // 15 that covers the 0x26 descriptor.
	    buf[bufOffset+ofs] = (byte)(ppid > 0 ? 17 : 0); ofs++; //(8)
	    
	    if(ppid>0)
	    {
		    // ID3 start - ID3v2 - program_info
		    buf[bufOffset+ofs] = 0x25; ofs++; // tag id
		    buf[bufOffset+ofs] = 0x0f; ofs++; // tag length
		    buf[bufOffset+ofs] = (byte)0xFF; ofs++; // padding
		    buf[bufOffset+ofs] = (byte)0xFF; ofs++; // padding
		    buf[bufOffset+ofs] = 'I'; ofs++;
		    buf[bufOffset+ofs] = 'D'; ofs++;
		    buf[bufOffset+ofs] = '3'; ofs++;
		    buf[bufOffset+ofs] = ' '; ofs++;
		    buf[bufOffset+ofs] = (byte)0xFF; ofs++; // padding
		    buf[bufOffset+ofs] = 'I'; ofs++;
		    buf[bufOffset+ofs] = 'D'; ofs++;
		    buf[bufOffset+ofs] = '3'; ofs++;
		    buf[bufOffset+ofs] = ' '; ofs++;		    
		    buf[bufOffset+ofs] = 0x00; ofs++;
		    buf[bufOffset+ofs] = 0x1f; ofs++;
		    buf[bufOffset+ofs] = 0x00; ofs++;	
		    buf[bufOffset+ofs] = 0x01; ofs++; // type
		    buf[bufOffset+ofs] = 0x15; ofs++; // format
		    buf[bufOffset+ofs] = (byte)(0xe0 + (ppid >> 8)); ofs++; // id3 id 
		    buf[bufOffset+ofs] = (byte)(ppid & 0xff); ofs++;
		    buf[bufOffset+ofs] = (byte)0xf0; ofs++; // ES info length
		    buf[bufOffset+ofs] = 0x0f; ofs++; // ES info length

		    // ID3 stream descriptor
		    buf[bufOffset+ofs] = 0x26; ofs++; // tag id
		    buf[bufOffset+ofs] = 0x0d; ofs++; // tag length
		    buf[bufOffset+ofs] = (byte)0xFF; ofs++; // padding
		    buf[bufOffset+ofs] = (byte)0xFF; ofs++; // padding
		    buf[bufOffset+ofs] = 'I'; ofs++;
		    buf[bufOffset+ofs] = 'D'; ofs++;
		    buf[bufOffset+ofs] = '3'; ofs++;
		    buf[bufOffset+ofs] = ' '; ofs++;
		    buf[bufOffset+ofs] = (byte)0xFF; ofs++; // padding
		    buf[bufOffset+ofs] = 'I'; ofs++;
		    buf[bufOffset+ofs] = 'D'; ofs++;
		    buf[bufOffset+ofs] = '3'; ofs++;
		    buf[bufOffset+ofs] = ' '; ofs++;
		    buf[bufOffset+ofs] = 0x00; ofs++;
		    buf[bufOffset+ofs] = 0x0f; ofs++;
	    }
	    
	   
	    // Each entry written here is 5 bytes: type, two PID bytes and two ES info length bytes of
	    // 0xF000.
	    if (vstreamType != 0)
	    {
		    // video pmt
		    buf[bufOffset+ofs] = (byte)vstreamType; ofs++;
		    buf[bufOffset+ofs] = (byte)(0xe0 + (vpid >> 8)); ofs++; // id 
		    buf[bufOffset+ofs] = (byte)(vpid & 0xff); ofs++;
		    buf[bufOffset+ofs] = (byte)0xf0; ofs++; // ES info length
		    buf[bufOffset+ofs] = 0x00; ofs++; // ES info length
	    }

	    if (astreamType != 0)
	    {
		    // audio pmt
		    buf[bufOffset+ofs] = (byte)astreamType; ofs++;
		    buf[bufOffset+ofs] = (byte)(0xe0 + (apid >> 8)); ofs++; // id 
		    buf[bufOffset+ofs] = (byte)(apid & 0xff); ofs++;
		    buf[bufOffset+ofs] = (byte)0xf0; ofs++; // ES info length
		    buf[bufOffset+ofs] = 0x00; ofs++; // ES info length
	    }

	    // section length includes the 4 CRC bytes
	    int len = ofs - syntaxOfs + 4;
	    // Example with video and audio and no ppid: syntaxOfs is 8 and ofs reaches 27, so len = 27
	    // - 8 + 4 = 23. Adding to the 0x00 byte only works while len stays at or below 255.
	    buf[bufOffset+syntaxOfs-1] += len; // (12) section length
	    
	    // crc
	    int crc = BufferUtils.doCRC32(-1, buf, bufOffset+5, len-1); // (32)

    	// The CRC covers len-1 bytes from offset 5, the 0x02 table byte, up to the last entry
    	// byte, so bytes 5..26 in the example. It is then written low byte first into the next
    	// four bytes.
    	for(int j=0;j<4;j++)
    	{
    	    buf[bufOffset+ofs] = (byte)(crc & 0xFF); ofs++;
    	    crc >>= 8;
    	}
    	
    	// fill the rest of the TS packet
		int fillLen = TS_PACKETLEN - ofs;
		// In the example ofs ends at 31, so 157 fill bytes complete the packet.
		fillBlock(buf, bufOffset+ofs,fillLen); // fill the rest of data packet
	}	
	
	/**
	 * Writes the same bytes as fillPMT does when ppid is 0 or below: no ID3 descriptors and a
	 * program_info length of 0.
	 */
	public static void fillPMT2(byte[] buf, int bufOffset, long cc, int vpid, int apid, int vstreamType, int astreamType)
	{
	    int ofs = 0;
	    
	    final int PMT_PID = 0x00FFF;
	    final int SYNCBYTE = 0x47;
	    final int PAYLOADFIELD = 0x40;
	    final int PAYLOADONLY = 0x10;
	    
	    buf[bufOffset+ofs] = SYNCBYTE; ofs++; 
	    buf[bufOffset+ofs] = (byte)(PAYLOADFIELD | (0x1F & PMT_PID >> 8)); ofs++; 
	    buf[bufOffset+ofs] = (byte)(PMT_PID & 0xFF); ofs++;	    
	    buf[bufOffset+ofs] = (byte)(PAYLOADONLY | (cc & 0x0F)); ofs++;
	    
	    // start pmt
	    buf[bufOffset+ofs] = 0x00; ofs++; // (8) pointer field
	    buf[bufOffset+ofs] = 0x02; ofs++; // (8) map id
	    buf[bufOffset+ofs] = (byte)0xB0; ofs++; // (16) section length
	    buf[bufOffset+ofs] = 0x00; ofs++; // (16) section length
	    int syntaxOfs = ofs;

	    // pmt	    
	    buf[bufOffset+ofs] = 0x00; ofs++; // (16) program number
	    buf[bufOffset+ofs] = 0x01; ofs++; // (16) program number

	    buf[bufOffset+ofs] = (byte)0xc1; ofs++; // (8)
	    buf[bufOffset+ofs] = 0x00; ofs++; // (8) section number
	    buf[bufOffset+ofs] = 0x00; ofs++; // (8) last section 

	    // PCR pid
	    int localVPid = vpid;
	    
	    if(0 == vstreamType)
	    localVPid = apid;
	    	
	    buf[bufOffset+ofs] = (byte)(0xe0 + (localVPid >> 8)); ofs++;	
	    buf[bufOffset+ofs] = (byte)(localVPid & 0xff); ofs++;
	    	
	    // program_info
	    buf[bufOffset+ofs] = (byte)0xf0; ofs++; // (8)
	    buf[bufOffset+ofs] = 0x00; ofs++; //(8)

	    if (vstreamType != 0)
	    {
		    // video pmt
		    buf[bufOffset+ofs] = (byte)vstreamType; ofs++;
		    buf[bufOffset+ofs] = (byte)(0xe0 + (vpid >> 8)); ofs++; // id 
		    buf[bufOffset+ofs] = (byte)(vpid & 0xff); ofs++;
		    buf[bufOffset+ofs] = (byte)0xf0; ofs++; // ES info length
		    buf[bufOffset+ofs] = 0x00; ofs++; // ES info length
	    }

	    if (astreamType != 0)
	    {
		    // audio pmt
		    buf[bufOffset+ofs] = (byte)astreamType; ofs++;
		    buf[bufOffset+ofs] = (byte)(0xe0 + (apid >> 8)); ofs++; // id 
		    buf[bufOffset+ofs] = (byte)(apid & 0xff); ofs++;
		    buf[bufOffset+ofs] = (byte)0xf0; ofs++; // ES info length
		    buf[bufOffset+ofs] = 0x00; ofs++; // ES info length
	    }

	    // section length includes the 4 CRC bytes
	    int len = ofs - syntaxOfs + 4;
	    buf[bufOffset+syntaxOfs-1] += len; // (12) section length
	    
	    // crc
	    int crc = BufferUtils.doCRC32(-1, buf, bufOffset+5, len-1); // (32)

    	for(int j=0;j<4;j++)
    	{
    	    buf[bufOffset+ofs] = (byte)(crc & 0xFF); ofs++;
    	    crc >>= 8;
    	}
    	
    	// fill the rest of the TS packet
		int fillLen = TS_PACKETLEN - ofs;
		fillBlock(buf, bufOffset+ofs,fillLen); // fill the rest of data packet
	}	


}
