/*
 * Reads a WAV file through a RandomAccessFile. readWAVHeader parses the RIFF header and the first
 * chunk and leaves the file pointer where sample data should begin. readSamples then reads raw
 * bytes from that position in blocks sized by the header's blockAlign. Both catch every exception,
 * log it at debug level and return what they have, so callers must handle a partly filled header
 * or a null sample array.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile raf)
	{
		WAVHeaderInfo waveHeader = new WAVHeaderInfo();
		
		try
		{
			byte[] buf = new byte[8];

			// Advances past the leading 4-byte id and 4-byte size; only the third 4-byte field,
			// the form type, is kept.
			raf.readFully(buf, 0, 4);
			BufferUtils.byteArrayToString(buf, 0, 4);

			raf.readFully(buf, 0, 4);
			BufferUtils.byteArrayToLong(buf, 0, 4, true);

			raf.readFully(buf, 0, 4);
			waveHeader.riffType = BufferUtils.byteArrayToString(buf, 0, 4);

			long chunkPositon = raf.getFilePointer();
			
			raf.readFully(buf, 0, 4);
			String subId = BufferUtils.byteArrayToString(buf, 0, 4);
			
			if(subId.equals(Base64.substring("", 118)))
			{
				// The format fields take 2+2+4+4+2+2 = 16 bytes from pos. The later seek to
				// pos+subChunkSize+8 also skips any extra format bytes and the next chunk's 8-byte
				// id and size, so subChunkSize 16 with pos 20 lands on 44.
				raf.readFully(buf, 0, 4);
				long subChunkSize = BufferUtils.byteArrayToLong(buf, 0, 4, true);
				
				long pos = raf.getFilePointer();
				
				// read format fields
				raf.readFully(buf, 0, 2);
				waveHeader.compressionCode = BufferUtils.byteArrayToInt(buf, 0, 2, true);
	
				raf.readFully(buf, 0, 2);
				waveHeader.channelCount = BufferUtils.byteArrayToInt(buf, 0, 2, true);
	
				raf.readFully(buf, 0, 4);
				waveHeader.sampleRate = BufferUtils.byteArrayToLong(buf, 0, 4, true);
	
				raf.readFully(buf, 0, 4);
				waveHeader.byteRate = BufferUtils.byteArrayToLong(buf, 0, 4, true);
	
				raf.readFully(buf, 0, 2);
				waveHeader.blockAlign = BufferUtils.byteArrayToInt(buf, 0, 2, true);
	
				raf.readFully(buf, 0, 2);
				waveHeader.bitsPerSample = BufferUtils.byteArrayToInt(buf, 0, 2, true);
	
				// move past this chunk and the following chunk header
				raf.seek(pos+subChunkSize+8);
			}
			else if(subId.equals(FileChunk.toString(203, "")))
			{
				// skip the chunk id and size
				raf.seek(chunkPositon+8);
			}
			else
			{
				System.out.println(Base64.substring("", 4)+subId);
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(11, "")+e.toString());
		}
		
		return waveHeader;
	}
	
	public static byte[] readSamples(RandomAccessFile stream, WAVHeaderInfo waveHeader, int playbackTime)
	{
		byte[] chunkData = null;

		try
		{
			// Asks for blockAlign*playbackTime bytes but clips to what remains: blockAlign 4,
			// playbackTime 100 and 300 bytes left reads 300, and 0 bytes left returns null.
			int buffSize = waveHeader.blockAlign*playbackTime;
			if(stream.getFilePointer()+buffSize > stream.length())
				buffSize = (int)(stream.length()-stream.getFilePointer());
			if(buffSize > 0)
			{
				chunkData = new byte[buffSize];
				stream.readFully(chunkData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 375)+e.toString());
		}

		return chunkData;
	}
	
}
