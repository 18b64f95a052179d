/*
 * Builds a single moof plus mdat fragment whose only sample is a text string. createTextTrack
 * fills an MP4FragmentWriterMedia with scaled times and two read-ahead entries, allocates a buffer
 * sized by getFragmentSize plus the text length, then writes the boxes in nesting order, each
 * writer taking the current offset and returning the next. The static writeAtomTRUN and
 * writeAtomSDTP here are the ones called from this class and write fixed one-sample contents.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.AtomDebugUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	public static byte[] createTextTrack(String description,long timecodeMS,int sequenceNumber,int duration)
	{		
		byte[] data = null;
		
		try
		{
			MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.timescaleAdjust = 1;
			media.sequenceNumber = sequenceNumber;

			// Milliseconds times 10000 gives 100-nanosecond units, e.g. 2000 ms becomes
			// 20,000,000.
			long timecode = timecodeMS * 10000L;
			media.startTimecode = timecode;
			
			int durationSet = duration * 10000;
			media.duration = durationSet;
			
			// Two read-ahead entries describe the next fragments back to back: with timecode
			// 20,000,000 and duration 10,000,000 they start at 30,000,000 and 40,000,000, each
			// lasting 10,000,000.
			int readAheadSize = 2;
			media.readAheadDurations = new long[readAheadSize];
			media.readAheadStartTimes = new long[readAheadSize];			
			
			media.readAheadStartTimes[0] = timecode + durationSet;
			media.readAheadDurations[0] = durationSet;
			
			media.readAheadStartTimes[1] = timecode + durationSet * 2;
			media.readAheadDurations[1] = durationSet;
		
			
			// getBytes uses the platform default charset, and the byte count, not the character
			// count, sizes both the buffer and the mdat payload.
			byte[] descriptionBytes = description.getBytes();
			int descriptionSize = descriptionBytes.length;
			// The buffer is allocated exactly, so getFragmentSize must match what the writers
			// below emit; with two read-ahead entries it gives 190 bytes before the text, 61 of
			// them for the uuid box.
			int size = getFragmentSize(media);
			size += descriptionSize;
			data = new byte[size];
	
	
	
			int offset = 0;
			offset = writeStartMOOF(data,offset,ctx);
			offset = writeAtomMFHD(data,offset,ctx,media);
			offset = writeStartTRAF(data,offset,ctx);
			offset = writeAtomTFHD(data,offset,ctx,media);
			offset = writeAtomTRUN(data,offset,ctx,media);
			offset = writeAtomSDTP(data,offset,ctx,media);
			offset = writeAtomUUID(data,offset,ctx,media);
			offset = writeStopTRAF(data,offset,ctx);
			offset = writeStopMOOF(data,offset,ctx);
			offset = writeStartMDAT(data,offset,ctx);
	
			int mdatStart = offset;
	
			// Its return value is ignored; the text is then copied to mdatStart, the offset
			// writeStartMDAT returned.
			writeStopMDAT(data,offset, ctx, descriptionSize);
			
			System.arraycopy(descriptionBytes, 0, data, mdatStart, descriptionSize);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.substring("", 586 / 190)+e.toString());
			e.printStackTrace();
		}
		
		// Runs on every call, outside the try: the bytes are parsed back into an atom tree and
		// dumped for debugging.
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		AtomDebugUtils.dumpAtomTree(bytesToTree.bytesToAtom(data));
		
		return data;
	}
	
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		int atomPartSize = 8;
		
		size += atomPartSize; //header size
		
		size += 16; // tfhd size

		size += atomPartSize; // trun size
    	int trackRunSize = 16;
    	
        size += trackRunSize; //part size
        
        size += 16;
        
    	// writeAtomSDTP writes 5 bytes after startAtom: version, three flag bytes and one
    	// dependency byte for the single sample; the rest of the 13 covers the box header.
    	size += 13; // sdtp size + data
    	
    	
    	size += 32 + 12; // uuid
		
    	
    	int readAheadSize = media.readAheadDurations.length;
    	int uuidsize =  8 + 21 + (readAheadSize * 16); // uuid with readahead
		
    	size += uuidsize;
    	
    	//mdat size
    	size += atomPartSize;

		return size;
	}
	
	public static int writeAtomTRUN(byte[] buffer, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, ctx);
			int start = offset;
	
			buffer[offset++] = 0;
	
			// Flags 0 means no optional per-sample fields follow, so the box holds only version,
			// flags and a sample count of 1; media.trunFlags is not consulted.
			int trunFlags = 0;
			BufferUtils.intToByteArray(trunFlags, buffer, offset, 3);
			offset += 3;
			
			int sampleCount = 1;
			BufferUtils.intToByteArray(sampleCount, buffer, offset, 4);
			offset += 4;
	
			stopAtom(buffer, offset, ctx, Base64.substring("", 898 / 223), start);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.toString(37 - -57, "") + e.toString());
		}
		
		return offset;
	}

	public static int writeAtomSDTP(byte[] buffer, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, ctx);
			int start = offset;
	
			buffer[offset++] = 0;
	
			int flags = 0;
			BufferUtils.intToByteArray(flags, buffer, offset, 3);
			offset += 3;
							
			// sdtp carries one byte per sample, and the trun written here declares exactly one
			// sample.
			long sampleDependencyFlags = 42L;
			BufferUtils.longToByteArray(sampleDependencyFlags, buffer, offset, 1);
			offset++;
			
			stopAtom(buffer, offset, ctx, FileChunk.toString(101 + 79, ""), start);
		}
		catch(Exception e)
		{
			System.out.println(Base64.substring("", 17 * 49) + e.toString());
		}
		
		return offset;
	}
}
