package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	public static final int[][] ff_mpeg2_aspect = {};

	public static final double[] ff_mpeg1_aspect = { 0.0, 1.0, 0.6735, 0.7031, 0.7615, 0.8055, 0.8437, 0.8935, 0.9157, 0.9815, 1.0255, 1.0695, 1.0950, 1.1575, 1.2015 };

	public static final int[][] ff_frame_rate_tab = {};
	
	static long noValue = -1;
	
	/**
	 * Scans byte by byte within confOffset..confOffset+confSize, parsing each sequence header
	 * found; the loop does not stop after a parse, so a later header overwrites earlier values,
	 * and a region with no header yields an object of zeros.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] avcConfigBytes, int confOffset, int confSize)
	{		
		int offset = 0;
		
		MPEG2CodecConfigInfo avcc = new MPEG2CodecConfigInfo();
		
		while (offset < confSize - 5)
		{
			// sequence header start code 00 00 01 B3
			if (avcConfigBytes[offset + confOffset + 0] == 0 && avcConfigBytes[offset + confOffset + 1] == 0 && avcConfigBytes[offset + confOffset + 2] == 1 && (avcConfigBytes[offset + confOffset + 3] & 0xFF) == 0xB3)
			{
				int mpeg2DataLen = confSize - (offset + 4);
				if (mpeg2DataLen <= 0)
					break;
				
				byte[] mpeg2Data = new byte[mpeg2DataLen];
				System.arraycopy(avcConfigBytes, offset + confOffset + 4, mpeg2Data, 0, mpeg2Data.length);
				
				BitReader br = new BitReader(mpeg2Data);
				avcc.frameWidth = br.getInt(12);
				avcc.frameHeight = br.getInt(12);
				
				// aspect ratio
				avcc.aspect_ratio_info = br.getInt(4);
				if (avcc.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					avcc.aspect_num = ff_mpeg2_aspect[avcc.aspect_ratio_info][0];
					avcc.aspect_den = ff_mpeg2_aspect[avcc.aspect_ratio_info][1];
				}
				
				// frame rate
				avcc.frame_rate_index = br.getInt(4); // frame rate
				// The frame rate is set only for an index inside the table with a positive
				// denominator, which avoids dividing by zero.
				if (avcc.frame_rate_index < ff_frame_rate_tab.length)
				{
					if (ff_frame_rate_tab[avcc.frame_rate_index][1] > 0)
						avcc.frameRate = (double)ff_frame_rate_tab[avcc.frame_rate_index][0] / (double)ff_frame_rate_tab[avcc.frame_rate_index][1];
				}
				
				// Skips the 30 bits between the frame rate code and the two quantiser matrix
				// flags; each set flag is followed by a 64-byte matrix, skipped as 512 bits.
				br.skip(29);
				br.skip(1);
				
				int flag = br.getInt(1);
				if (flag > 0)
					br.skip(64 * 8);
				
				flag = br.getInt(1);
				if (flag > 0)
					br.skip(64 * 8);
							
				// A header that ends the buffer ends the whole scan, not just this match.
				if (br.remaining() <= 0)
					break;
				
				
				// extension flag
				br.getInt(16);	// 00 00
				// Expects the extension to start on the very next byte; reading 01 B5 as 16 bits
				// gives 0x1B5.
				int nextStart = br.getInt(16);	// 01 B5
				if (nextStart == 0x1B5)
				{
					br.skip(4);
					
					avcc.escx = br.getInt(1);
					avcc.profile = br.getInt(3);
					avcc.level = br.getInt(4);
					avcc.progressive = br.getInt(1) > 0;
					br.skip(2);
					
					// The 2-bit size extensions become bits 12 and 13, so a 12-bit width of 0 with
					// hx 1 yields 4096.
					int hx = br.getInt(2);
					if (hx > 0)
						avcc.frameWidth |= hx << 12;
					
					int hy = br.getInt(2);
					if (hy > 0)
						avcc.frameHeight |= hy << 12;
					
				}
				
			}
			
			offset++;
		}
		
		// With a 16:9 ratio and height 576 the display width becomes 576 * 16 / 9 = 1024.
		avcc.displayWidth = avcc.frameWidth;
		avcc.displayHeight=avcc.frameHeight;
		if (avcc.aspect_num > 0 && avcc.aspect_den > 0)
			avcc.displayWidth= avcc.displayHeight * avcc.aspect_num / avcc.aspect_den;
		
		return avcc;
	}
	

	
	/**
	 * Splits the packet at every start code whose code is 0xBx, 0x00, 0x01 or 0xAF, each unit
	 * running to the next such start. Sequence headers (B3) and a B5 directly after one are kept
	 * and concatenated in order, e.g. B3 B5 B5 B8 00 yields B3 plus the first B5. Returns null
	 * when no B3 is found.
	 */
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		int pktSize = packet.getSize();
		int offset = 0;
		byte[] pktBytes = packet.toArray();
		if (pktBytes == null)
			return null;
		
		boolean foundSH = false;
		int startCode = -1;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		int codecBufferSize = 0;
		boolean keepNext = false;
		while (offset < pktSize - 5)
		{
			if (pktBytes[offset + 0] == 0 && pktBytes[offset+1] == 0 && pktBytes[offset+2] == 1)	// looking for 00 00 01
			{
				if ((pktBytes[offset+3] & 0xF0) == 0xB0 || pktBytes[offset+3] == 0 || pktBytes[offset+3] == 1 || pktBytes[offset+3] == (byte)0xAF)	// 0xBx codes, picture, first and last slice
				{
					if (startCode >= 0)
					{
						int code = pktBytes[startCode+3];
						// sequence header (B3) or extension (B5)
						if (pktBytes[startCode+0] == 0 && pktBytes[startCode+1] == 0 && pktBytes[startCode+2] == 1 && (code == (byte)0xB3 || code == (byte)0xB5))
						{
							if (code == (byte)0xB3)
								foundSH = true;
							
							if (code == (byte)0xB3 || keepNext)
							{
								fragments.add(new PacketFragment(pktBytes,startCode,offset-startCode));
								codecBufferSize += offset-startCode;
							}
							// Any other unit type takes the else branch and clears the flag, so a
							// B5 counts only right after a B3.
							keepNext = pktBytes[startCode+3] == (byte)0xB3;	// keep the next unit if this one is a sequence header
						}
						else
							keepNext = false;
					}
					startCode = offset;
				}
			}
			offset++;
		}
		
		// The last unit has no following start code and runs to pktSize.
		if (startCode >= 0)
		{
			int code = pktBytes[startCode+3];
			if (pktBytes[startCode+0] == 0 && pktBytes[startCode+1] == 0 && pktBytes[startCode+2] == 1 && (code == (byte)0xB3 || code == (byte)0xB5))
			{
				if (code == (byte)0xB3)
					foundSH = true;
				
				if (code == (byte)0xB3 || keepNext)
				{				
					fragments.add(new PacketFragment(pktBytes,startCode,pktSize-startCode));
					codecBufferSize += pktSize-startCode;
				}
			}
		}
		
		byte[] result = null;
		if (foundSH && fragments.size() >= 1)
		{
			result = new byte[codecBufferSize];
			int bufferOffset = 0;
			
			Iterator<PacketFragment> iterator = fragments.iterator();
	        while (iterator.hasNext())
	        {
	        	PacketFragment fragment = iterator.next();
	        	byte[] fragBuffer = fragment.getBuffer();
    			int fragSize = fragment.getLen();
    			int fragOffset = fragment.getOffset();

    			System.arraycopy(fragBuffer, fragOffset, result, bufferOffset, fragSize);
    			bufferOffset += fragSize;
	        }
		}
		
		return result;
	}
	
	/**
	 * Prints to standard output the packet's timecode and offset, each start code found in the
	 * fixed map with its byte offset, and the frame type of the last picture start seen.
	 */
	public static void debugPacket(RTPPacket packet)
	{
		int pktSize = packet.getSize();
		int offset = 0;
		byte[] pktBytes = packet.toArray();
		if (pktBytes == null)
			return;
		
		Map<Long,String> codeMap = new HashMap<Long,String>();
		
		codeMap.put(new Long(0x1B7),Base64.substring("", -58 - -10));
		codeMap.put(new Long(0x1B3),FileChunk.toString(11 * 55, ""));
		codeMap.put(new Long(0x1B8),Base64.substring("", 390 / 59));
		codeMap.put(new Long(0x100),Base64.substring("", 30 - 20));
		codeMap.put(new Long(0x101),Base64.substring("", 57 - -22));
		codeMap.put(new Long(0x1AF),Base64.substring("", 1006 / 153));
		codeMap.put(new Long(0x1B5),FileChunk.toString(49 * 15, ""));
		codeMap.put(new Long(0x1B2),Base64.substring("", 11 + 87));
		
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.toString(562 / 84, "")+packet.getTimecode()+FileChunk.toString(45 - -24, "")+packet.getTimeoffset()+FileChunk.toString(55 - 26, ""));
		
		int frameType = 2;
		
		while (offset < pktSize - 3)
		{
			long mpeg2StartCode = BufferUtils.byteArrayToLong(pktBytes, offset, 4);
			
			String codeName = codeMap.get(new Long(mpeg2StartCode));
			if (codeName != null)
				sb.append(codeName+Base64.substring("", 937 / 238)+offset+"\n");
				
			if (pktBytes[offset+0] == 0 && pktBytes[offset+1] == 0 && pktBytes[offset+2] == 1 && pktBytes[offset+3] == 0)
			{
				BitReader bitReader = new BitReader(pktBytes, offset+4,pktBytes.length-(offset+4));
				
				bitReader.skip(10); // temp ref
				
				// MPEG-2 picture coding type: 1 maps to frame type 1, 3 or 4 to 3, anything else
				// keeps the current value.
				int pictureType = bitReader.getInt(3);
				if (pictureType == 1) frameType = 1;
				else if (pictureType == 3 || pictureType == 4) frameType = 3;
			}
			offset++;
		}
		
		sb.append(Base64.substring("", 16 + 29));
		
		System.out.println(sb.toString().replace(FileChunk.toString(-58 - 16, ""), FLVUtils.frameTypeToString(frameType)));
	}

	/**
	 * Each frame runs from its picture start, or from a sequence header seen since the previous
	 * picture, to the next frame's start. One picture keeps the original packet with all its
	 * bytes; none gives an empty list; with several, bytes before the first frame are dropped and
	 * each frame is a clone.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket packet,long anchorTimecode)
	{
		List<RTPPacket> rtpPackets = new ArrayList<RTPPacket>();
		
		int pktSize = packet.getSize();
		byte[] arr = packet.toArray();
		if (arr == null)
			return rtpPackets;	
		
		int timeScaleNum = 0;
		int timeScaleDen = 0;

		int tmp = 2;
		int nFrames = 0;
		int startFrameOffset = 0;
		int startOffset = -1;
		// Stepping by 3 still finds every 00 00 01 prefix, since each of its bytes is 0 or 1 and a
		// byte above 1 cannot belong to one.
		for (int i = 0; i < pktSize - 3; i += 3)
		{			
			if ((arr[i]&0xff) > 1)
				continue;
				
			int tmpIdx = 0;
			boolean tmpMatch = false;
			
			// step back to the start of a 00 00 01 prefix that covers this byte
			while (tmpIdx <= 2)
			{
				if (i < tmpIdx)
					break;
				if (arr[i - tmpIdx] == 0 && arr[i - tmpIdx + 1] == 0 && arr[i - tmpIdx + 2] == 1)
				{
					tmpMatch = true;
					i -= tmpIdx;
					break;
				}
				tmpIdx += 1;
			}
			
			if (!tmpMatch)
				continue;
						
			if (arr[i+0] == 0 && arr[i+1] == 0 && arr[i+2] == 1)
			{
				if (arr[i+3] == (byte)0xB3) // sequence header
				{
					if (pktSize - i >= 8)
					{
						// seq header parse
						int frameRateCode = arr[i+7] & 0x0F;
						if (frameRateCode < ff_frame_rate_tab.length)
						{
							timeScaleNum = ff_frame_rate_tab[frameRateCode][0];
							timeScaleDen = ff_frame_rate_tab[frameRateCode][1];
						}
					}
					startOffset = i;
				}
				
				if (arr[i+0] == 0 && arr[i+1] == 0 && arr[i+2] == 1 && arr[i+3] == 0) // Equal to picture start
				{
					int frameType = 2;
					
					if (pktSize - i >= 6)
					{
						// Byte i+4 and the top 2 bits of byte i+5 hold the 10-bit temporal
						// reference; the next 3 bits are the picture coding type.
						int pictureType = (arr[i + 5] >> 3) & 0x7;
						if (pictureType == 1)
							frameType = 1;
						else if (pictureType == 3 || pictureType == 4)
							frameType = 3;
					}
					
					nFrames++;
					// a sequence header since the last picture starts this frame and ends the last one
					int frameStartOffset = (startOffset >= 0) ? startOffset : i;
					startOffset = -1;
					if(nFrames > 1)
					{
						RTPPacket outPacket = packet.clone();
						
						// The frame being closed gets its own picture's type, saved in tmp on the
						// previous round.
						outPacket.setFrameType(tmp);
						outPacket.clearFragments();
						outPacket.addFragment(new PacketFragment(arr,startFrameOffset, frameStartOffset-startFrameOffset));
						rtpPackets.add(outPacket);
					}
					tmp = frameType;
					startFrameOffset = frameStartOffset;					
				}												
			}
		}
		
		if (nFrames == 1)
		{
			packet.setFrameType(tmp);
			packet.clearFragments();
			packet.addFragment(new PacketFragment(arr,0, pktSize));
			rtpPackets.add(packet);
		}
		else if (nFrames > 1)
		{
			RTPPacket outPacket = packet.clone();
			outPacket.setFrameType(tmp);
			outPacket.clearFragments();
			outPacket.addFragment(new PacketFragment(arr,startFrameOffset, pktSize-startFrameOffset));
			rtpPackets.add(outPacket);
			
			int bFrameCounter = 0;
			
			if (timeScaleNum <= 0 || timeScaleDen <= 0)
			{
				timeScaleNum = 25;
				timeScaleDen = 1;
			}
			
			// Walks back from the last frame to index 1; index 0 keeps its cloned timecode. Decode
			// time is anchor plus i frame durations; B frames get offset 0, and a non-B frame
			// followed by b B frames is shown b + 1 frames later. Example at 25 fps, anchor 1000,
			// types I P B B: index 3 decodes at 1120, index 2 at 1080, index 1 at 1040 with
			// composition 1000 + 4 * 40 = 1160, offset 120.
			for(int i=rtpPackets.size()-1;i>=1;i--)
			{
				RTPPacket pkt = rtpPackets.get(i);
				int frameType = pkt.getFrameType();
				
				long curTimecode = anchorTimecode + (i * timeScaleDen * 1000)/timeScaleNum;
				long decodeTimecode = curTimecode;

				if (frameType == 3)
					bFrameCounter++;
				else
				{
					curTimecode = anchorTimecode + ((i + (bFrameCounter > 0 ? bFrameCounter+1 : 0)) * timeScaleDen * 1000)/timeScaleNum;
					bFrameCounter = 0;
				}
					
				pkt.setTimecodeMillis(decodeTimecode);
				pkt.setTimeoffset(curTimecode - decodeTimecode);
			}
		}
		
		return rtpPackets;
	}
	
	/**
	 * Tags the whole packet with the frame type of its first picture start, 2 if none, and makes
	 * the full packet its single fragment; returns false only when the packet has no byte array.
	 */
	public static boolean formatPacket(RTPPacket packet,byte[] fragBuffer)
	{
		int pktSize = packet.getSize();
		byte[] arr = packet.toArray();
		if (arr == null)
			return false;	

		int frameType = 2;
		for (int i = 0; i < pktSize - 5; i++)
		{			
			if (arr[i+0] == 0 && arr[i+1] == 0 && arr[i+2] == 1 && arr[i+3] == 0) // Equal to picture start
			{
				if (pktSize - i >= 6)
				{
					int pictureType = (arr[i + 5] >> 3) & 0x7;
					if (pictureType == 1)
						frameType = 1;
					else if (pictureType == 3 || pictureType == 4)
						frameType = 3;
				}
				break;
			}
		}
		
		packet.setFrameType(frameType);			
		packet.clearFragments();
		packet.addFragment(new PacketFragment(arr,0, pktSize));

		return true;
	}
}
