package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * Holds only static helpers; all state lives in the QTWriterContext, its QTWriterContextTrack
 * objects and the file pointers passed in, so each call continues from wherever the previous call
 * left the file pointer.
 */
public class QTWriterUtils
{
	/**
	 * Selects the first parse pass, which loadForAppend runs on the copied atom: it reads
	 * timescales, durations, track type and size, sample descriptions and the tables held by
	 * getSTTS and getSTSC.
	 */
	public static final int PARSETEMP_OPEN = 0;
	/**
	 * Selects the second parse pass, which flushForAppend runs per track: it registers the old
	 * entries of the tables held by getSTSS, getSTSZ, getCTTS and getSTCO.
	 */
	public static final int PARSETEMP_CLOSE = 1;
	/**
	 * Piece size of 49152 bytes used when loadForAppend copies the old atom into the temporary
	 * file.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 48 * 1024;
	
	// -- atom methods
	public static void stopAtom(RandomAccessFile file, QTWriterContext oc, String type, long offset)
	{
		try
		{
			// offset is the body start returned by startAtom, so atomSize counts body bytes only
			// and the header adds 8: a 100-byte body gets a stored size of 108.
			long atomSize = file.getFilePointer()-offset;
			// Scratch buffer shared through the context; this method fills at most its first 16
			// bytes and reuses it instead of allocating per atom.
			byte b[] = oc.getWorkBuffer();
			
			// A size that does not fit the 32-bit field needs a 16-byte extended header (size
			// field 1, type, 64-bit size). The 8-byte placeholder has no room for that, so the
			// code takes over the 8 bytes in front of it, which writeNewFileHeader fills with the
			// empty atom from writeAtomWIDE.
			if (atomSize+8 > 0xFFFFFFFFL)
			{
				// This lands at offset - 12, the type field of the 8-byte atom in front of the
				// placeholder; reading that field decides whether those 8 bytes may be
				// overwritten.
				file.seek(file.getFilePointer()-atomSize+4-16);
				byte[] raw_type = new byte[4];
				file.read(raw_type, 0, 4);

				// This default is kept when decoding the four type bytes with the named charset
				// throws, since the catch below is empty.
				String obj_type = FileChunk.toString(-57 - -15, "");
				try
				{
					obj_type = new String(raw_type,Base64.substring("", 5 + 64));
				}
				catch (Exception e){}

				// After the read the pointer is at offset - 8; stepping back 8 more puts it at
				// offset - 16, the start of the atom in front.
				file.seek(file.getFilePointer()-8);

				// Only when the atom in front has one of the two accepted types are both header
				// slots merged into one 16-byte header. The stored size is then atomSize + 16,
				// which counts both slots.
				if (obj_type.equals(FileChunk.toString(33 * 55, "")) || obj_type.equals(Base64.substring("", 340 / 75)))
				{
					BufferUtils.intToByteArray(1, b, 0, 4);
					System.arraycopy(type.getBytes(),0, b, 4, 4);
					BufferUtils.longToByteArray(atomSize+16, b, 8, 8);
					file.write(b, 0, 16);
					// Moves the pointer to the end of the body, so the next atom follows this one.
					file.seek(file.getFilePointer() + atomSize);
				}
				else
				{
					// When no atom in front can be overwritten, the placeholder stays zero and
					// only a warning is logged.
					file.seek(file.getFilePointer() + atomSize+16);				
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.substring("", 122 + 91) + oc.getOutPath() + Base64.substring("", 410 / 120) + obj_type);
				}				
			}
			else
			{
				// Normal case: back to offset - 8, the start of the zeroed placeholder, then write
				// the 32-bit size and four type bytes. The type must encode to at least 4 bytes,
				// otherwise arraycopy throws and the error is logged.
				file.seek(file.getFilePointer()-atomSize-8);
				BufferUtils.intToByteArray((int)(atomSize+8), b, 0, 4);
				System.arraycopy(type.getBytes(),0, b, 4, 4);
				file.write(b, 0, 8);
				// Puts the pointer back at the end of the body (offset - 8 + 8 + atomSize), so
				// writing continues after the finished atom.
				file.seek(file.getFilePointer() + atomSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(538 / 159, "") + oc.getOutPath() + Base64.substring("", 25 + 110) + e.toString());
			e.printStackTrace();
		}
	}
	
	
	public static long startAtom(RandomAccessFile file, QTWriterContext oc)
	{
		// Stays 0 if writing the placeholder fails; stopAtom would then measure the size from file
		// position 0.
		long offset = 0;
		try
		{
			// Eight zero bytes reserve the size and type fields. The value returned is the
			// position just after them, which stopAtom expects as its offset. Nothing is pushed
			// here; the writeStart* wrappers push this value onto the context stack.
			file.writeLong(0);
			offset = file.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 78 - 54) + oc.getOutPath() + Base64.substring("", 33 - -5) + e.toString());
			e.printStackTrace();
		}
		return offset;
	}

	// -- static atoms

	public static void writeAtomFTYP(RandomAccessFile file, QTWriterContext oc)
	{
		long offset = 0;
		
		try
		{
			// The body is the major brand characters, a 4-byte brand version, then each compatible
			// brand's characters, all from the context. The brand strings are written as their
			// default-charset bytes with no padding or length check.
			offset = startAtom(file,oc);

			// write body
			file.write(oc.getMajorBrand().getBytes());
			file.write(BufferUtils.intToByteArray(oc.getMajorBrandVersion()));
			String[] CompatibleBrands = oc.getCompatibleBrands();
			for(int i=0; i<CompatibleBrands.length; ++i)
				file.write(CompatibleBrands[i].getBytes());

			stopAtom(file,oc,FileChunk.toString(-50 - 59, ""),offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(49 - 7, "") + oc.getOutPath() + Base64.substring("", 63 * 7) + e.toString());
		}
	}

	public static void writeAtomWIDE(RandomAccessFile file, QTWriterContext oc)
	{
		long offset = 0;
		
		try
		{
			// Starting and stopping back to back gives a bodyless 8-byte atom. writeNewFileHeader
			// places it directly before the data placeholder, so stopAtom has 8 spare bytes if
			// that atom later needs a 16-byte header.
			offset = startAtom(file,oc);
			stopAtom(file,oc,Base64.substring("", 67 + 66),offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 11 * 19) + oc.getOutPath() + FileChunk.toString(320 / 60, "") + e.toString());
		}
	}

	public static void writeStartMDAT(RandomAccessFile file, QTWriterContext oc)
	{
		try
		{
			// Pushes the placeholder position for writeStopMDAT to pop. The data location recorded
			// next is the first media byte, 8 bytes past the placeholder start.
			oc.pushStartLoc(startAtom(file,oc));
			oc.setMdatLocation(file.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 849 / 193) + oc.getOutPath() + FileChunk.toString(757 / 188, "") + e.toString());
		}
	}
	
	public static void writeAppendMDAT(RandomAccessFile file, QTWriterContext oc)
	{
		try
		{
			// In append mode new media was written after the old data atom, so its stored size
			// must grow to reach the current end. cloc is that end, and the pointer is restored to
			// it at the bottom whatever branch ran.
			long cloc = file.getFilePointer();
			QTAtom mdatAppendAtom = oc.getMdatAppendAtom();
			if(mdatAppendAtom != null)
			{
				// Measured from the atom's own start, so the size includes its header: offset 1000
				// and end 5000 give 4000.
				long atomSize = cloc - mdatAppendAtom.getOffset();

				// A header longer than 8 bytes already holds a 64-bit size at offset + 8, so only
				// that field is rewritten.
				if( mdatAppendAtom.getHeaderSize() > 8 )
				{
					// atom already has a 64 bit size field
		            file.seek(mdatAppendAtom.getOffset() + 8L);
					byte b[] = new byte[8];
					BufferUtils.longToByteArray(atomSize, b, 0, 8);
		            file.write(b);					
				}
				else
				{
					// A 32-bit header cannot hold the new size. As in stopAtom, the code reads the
					// type of the 8-byte atom in front (at offset - 4) and, if it is accepted,
					// rewrites those 16 bytes as one extended header.
					if(atomSize > 0xFFFFFFFFL)
					{
						// Size exceeds 4GB need to patch atom
						
						file.seek(mdatAppendAtom.getOffset()-4);
						byte[] raw_type = new byte[4];
						file.read(raw_type, 0, 4);

						String obj_type = Base64.substring("", 7 * 13);
						try
						{
							obj_type = new String(raw_type,Base64.substring("", 84 + 26));
						}
						catch (Exception e){}

						byte b[] = new byte[16];
						// After the 4-byte read the pointer is at the atom offset, so this seeks
						// to offset - 8, the start of the atom in front.
						file.seek(file.getFilePointer()-8);

						if (obj_type.equals(FileChunk.toString(87 - 29, "")) || obj_type.equals(FileChunk.toString(51 * 3, "")))
						{
							BufferUtils.intToByteArray(1, b, 0, 4);
							System.arraycopy(Base64.substring("", 51 + 79).getBytes(),0, b, 4, 4);
							// The header now begins 8 bytes before the old atom offset, so 8 is
							// added to the size measured from that offset.
							BufferUtils.longToByteArray(atomSize+8, b, 8, 8);
							file.write(b, 0, 16);
						}
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(116 + 1, "") + oc.getOutPath() + FileChunk.toString(105 + 72, "") + obj_type);
					}
					else
					{
				        // The size fits in 32 bits: only the 4-byte size at the atom start is
				        // overwritten, and the type stays as it was.
				        file.seek(mdatAppendAtom.getOffset());
						byte b[] = new byte[4];
						BufferUtils.longToByteArray(atomSize, b, 0, 4);
				        file.write(b);
				    }
				}
			}
			
			file.seek(cloc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 36 - -6) + oc.getOutPath() + FileChunk.toString(13 * 11, "") + e.toString());
		}
	}
	
	public static void writeStopMDAT(RandomAccessFile file, QTWriterContext oc)
	{
		try
		{

			// Pops the position pushed by writeStartMDAT. Every start pushed after it must already
			// have been popped, or this atom is sized from the wrong offset.
			stopAtom(file,oc,FileChunk.toString(60 - 2, ""),oc.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(933 / 202, "") + oc.getOutPath() + FileChunk.toString(25 * 39, "") + e.toString());
			e.printStackTrace();
		}
		
	}

	public static void writeStartMOOV(RandomAccessFile file, QTWriterContext oc)
	{
		try
		{
			// Pushes the placeholder position; writeStopMOOV pops it after all track atoms have
			// been closed.
			oc.pushStartLoc(startAtom(file,oc));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 37 * 5) + oc.getOutPath() + Base64.substring("", 53 + 54) + e.toString());
		}
	}

	public static void writeStopMOOV(RandomAccessFile file, QTWriterContext oc)
	{
		try
		{

			// Pops the matching writeStartMOOV entry, so the atom covers the movie header and
			// every track written in between.
			stopAtom(file,oc,Base64.substring("", 19 - 3),oc.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(1 + 31, "") + oc.getOutPath() + Base64.substring("", -58 - 26) + e.toString());
		}
	}

	public static void writeAtomMVHD(RandomAccessFile file, QTWriterContext oc)
	{
		long offset = 0;
	
		try
		{
			offset = startAtom(file,oc);
			
			// get values
			long ts = oc.getTime();
			long duration = oc.getDuration();
			// Version 1 is used once the duration reaches 2^32 and no longer fits 4 bytes:
			// 0xFFFFFFFF stays version 0, while 0x100000000 switches to version 1 with 64-bit time
			// fields.
			int version = (duration >= 0x100000000L) ? 1 : 0;
			oc.updateHighestAtomVersion(version); // keep track of the highest atom version

			// write body 
			file.write(version);						// version
			file.write(BufferUtils.intToByteArray(0, 3));		// flags
																// creation_time
			if(version>0)
			{
				// Version 1 layout is two 8-byte times, a 4-byte timescale and an 8-byte duration.
				// The else branch writes 4-byte times and duration around the same 4-byte
				// timescale, which is cast to int.
				file.write(BufferUtils.longToByteArray(ts));	 	
																// modification_time
				file.write(BufferUtils.longToByteArray(ts));

				// timescale
				file.write(BufferUtils.intToByteArray((int)oc.getTimescale()));

				// duration													
				file.write(BufferUtils.longToByteArray(duration));				
			}
			else
			{
				file.write(BufferUtils.longToByteArray(ts,4));	 	
																// modification_time
				file.write(BufferUtils.longToByteArray(ts,4));

				// timescale
				file.write(BufferUtils.intToByteArray((int)oc.getTimescale()));

				// duration													
				file.write(BufferUtils.longToByteArray(duration,4));				
			}
			
			// 0x00010000 is 1.0 in 16.16 fixed point; the 0x0100 volume below is 1.0 in 8.8.
			file.write(BufferUtils.intToByteArray(0x00010000));			// preferred_rate

			file.write(BufferUtils.intToByteArray(0x0100, 2));			// preferred_volume
			file.write(BufferUtils.intToByteArray(0x0000, 2));			// reserved_0		
			file.write(BufferUtils.intToByteArray(0x00000000));			// reserved_1		
			file.write(BufferUtils.intToByteArray(0x00000000));			// reserved_2

			// The nine matrix values form the identity transform: 1.0 in 16.16 on the first two
			// diagonal entries and 0x40000000, which is 1.0 in 2.30, in the last.
			file.write(BufferUtils.intToByteArray(0x00010000));			// matrix

			file.write(BufferUtils.intToByteArray(0x00000000));
			file.write(BufferUtils.intToByteArray(0x00000000));

			file.write(BufferUtils.intToByteArray(0x00000000));
			file.write(BufferUtils.intToByteArray(0x00010000));
			file.write(BufferUtils.intToByteArray(0x00000000));

			file.write(BufferUtils.intToByteArray(0x00000000));
			file.write(BufferUtils.intToByteArray(0x00000000));
			file.write(BufferUtils.intToByteArray(0x40000000));

			file.write(BufferUtils.intToByteArray(0x00000000));			// preview_time
			file.write(BufferUtils.intToByteArray(0x00000000));			// preview_duration
			file.write(BufferUtils.intToByteArray(0x00000000));			// poster_time
			file.write(BufferUtils.intToByteArray(0x00000000));			// selection_time
			file.write(BufferUtils.intToByteArray(0x00000000));			// selection_duration
			file.write(BufferUtils.intToByteArray(0x00000000));			// current_time
			// The next free track ID comes from the context; writeMOOVAtom numbers the tracks it
			// writes from 1 upward.
			file.write(BufferUtils.intToByteArray(oc.getNextTrackId()));// next_track_ID
			
			stopAtom(file,oc,Base64.substring("", 285 / 90),offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(4 - -4, "") + oc.getOutPath() + Base64.substring("", 70 + 114) + e.toString());
		}
	}

	// -- moov atoms

	public static void writeStartTRAK(RandomAccessFile file, QTWriterContext oc, QTWriterContextTrack ocTrack)
	{
		try
		{
			// Only the context stack is used here; the track argument has no effect on this
			// start/stop pair.
			oc.pushStartLoc(startAtom(file,oc));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(53 + 17, "") + oc.getOutPath() + FileChunk.toString(155 / 51, "") + e.toString());

		}
	}
	
	public static void writeStopTRAK(RandomAccessFile file, QTWriterContext oc, QTWriterContextTrack ocTrack)
	{
		try
		{
			// Closes the atom opened by writeStartTRAK, once all of its children have been closed.
			stopAtom(file,oc,FileChunk.toString(354 / 78, ""),oc.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 623 / 206) + oc.getOutPath() + FileChunk.toString(43 * 7, "") + e.toString());
		}
	}
	
	public static void writeAtomTKHD(RandomAccessFile file, QTWriterContext oc, QTWriterContextTrack ocTrack, int trackIndex)
	{
		long offset = 0;
	
		try
		{
			offset = startAtom(file,oc);
			
			// get values
			long ts = oc.getTime();
			// The track duration is requested against the context's timescale, because this header
			// uses movie time; writeAtomMDHD instead uses the track's own timescale.
			long duration = ocTrack.getDuration(oc.getTimescale());
			int version = (duration >= 0x100000000L) ? 1 : 0;
			oc.updateHighestAtomVersion(version); // keep track of the highest atom version

			// write body
			file.write(version);							// version {byte}
				
			// Bit 0 enables the track. Video and audio also set bits 1 and 2, giving flags 7,
			// while other track types keep flags 1.
			int flags = 1;									// flags {byte}[3]
//			track enabled, 
//			Track in poster {optional}, 
//			Track in preview {optional}, 
//			Track in movie {optional}, 
//			Track in slideshow
			if(	ocTrack.getTrackType() == QTWriterContextTrack.TRACK_VIDEO ||
				ocTrack.getTrackType() == QTWriterContextTrack.TRACK_AUDIO)
				flags |= 6;
				
			file.write(BufferUtils.intToByteArray(flags, 3));

			// creation_time	
			if(version > 0)
				file.write(BufferUtils.longToByteArray(ts));						 	
			else
				file.write(BufferUtils.longToByteArray(ts,4));	


			// modification_time
			if(version > 0)
				file.write(BufferUtils.longToByteArray(ts));						 	
			else
				file.write(BufferUtils.longToByteArray(ts,4));	

			// trackIndex is 0-based, so the first track written gets ID 1.
			file.write(BufferUtils.intToByteArray(trackIndex+1));		// track_ID
			file.write(BufferUtils.intToByteArray(0x00000000));			// reserved_0

			// duration															
			if(version > 0)
				file.write(BufferUtils.longToByteArray(duration));
			else
				file.write(BufferUtils.longToByteArray(duration,4));		

			file.write(BufferUtils.intToByteArray(0x00000000));			// reserved_1
			file.write(BufferUtils.intToByteArray(0x00000000));			// reserved_2
			file.write(BufferUtils.intToByteArray(0x00000000));			// layer, alternate_group

			// Written as 1.0 in 8.8 fixed point for every track type.
			file.write(BufferUtils.intToByteArray(0x0100, 2));			// volume
			file.write(BufferUtils.intToByteArray(0x0000, 2));			// reserved

			file.write(BufferUtils.intToByteArray(0x00010000));			// matrix
			file.write(BufferUtils.intToByteArray(0x00000000));
			file.write(BufferUtils.intToByteArray(0x00000000));
	 		file.write(BufferUtils.intToByteArray(0x00000000));
			file.write(BufferUtils.intToByteArray(0x00010000));
			file.write(BufferUtils.intToByteArray(0x00000000));
			file.write(BufferUtils.intToByteArray(0x00000000));
			file.write(BufferUtils.intToByteArray(0x00000000));
			file.write(BufferUtils.intToByteArray(0x40000000));
	
			// Width and height are stored as 16.16 fixed point, so 1280 becomes 0x05000000;
			// loadForAppendParseTRAK shifts them right by 16 to read them back. Non-video tracks
			// write zeros.
			if(ocTrack.getTrackType() == QTWriterContextTrack.TRACK_VIDEO)
			{
				int width = ocTrack.getWidth();
				int height = ocTrack.getHeight();		

				file.write(BufferUtils.intToByteArray(width<<16));			// width
				file.write(BufferUtils.intToByteArray(height<<16));			// height
			}
			else
			{
				file.write(BufferUtils.intToByteArray(0x00000000));			
				file.write(BufferUtils.intToByteArray(0x00000000));			
			}
	
		stopAtom(file,oc,FileChunk.toString(387 / 90, ""),offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(-47 - -28, "") + oc.getOutPath() + FileChunk.toString(11 * 41, "") + e.toString());
		}
	} 

	public static void writeStartMDIA(RandomAccessFile file, QTWriterContext oc, QTWriterContextTrack ocTrack)
	{
		try
		{
			// Opens the media container; writeStopMDIA closes it.
			oc.pushStartLoc(startAtom(file,oc));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(47 * 3, "") + oc.getOutPath() + FileChunk.toString(121 + 63, "") + e.toString());
		}
	}

	public static void writeStopMDIA(RandomAccessFile file, QTWriterContext oc, QTWriterContextTrack ocTrack)
	{	
		try
		{
			// Pops the writeStartMDIA position; the media header, handler and information atoms
			// written in between must already be closed.
			stopAtom(file,oc,FileChunk.toString(152 / 32, ""),oc.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 470 / 91) + oc.getOutPath() + FileChunk.toString(56 - 17, "") + e.toString());
		}
	}

	public static void writeAtomMDHD(RandomAccessFile file, QTWriterContext oc, QTWriterContextTrack ocTrack)
	{
		long offset = 0;
		
		try
		{
			offset = startAtom(file,oc);

			long ts = oc.getTime();
			// This duration is in the track's own timescale, which is written next.
			// loadForAppendParseMDIA reads both values back from these positions.
			long duration = ocTrack.getDuration();
			// Same version rule as the movie header: a duration of 2^32 or more switches to 64-bit
			// time fields.
			int version = (duration >= 0x100000000L) ? 1 : 0;
			oc.updateHighestAtomVersion(version); // keep track of the highest atom version

			// write body
			file.write(version);							// version {byte}
			file.write(BufferUtils.intToByteArray(0, 3));		// flags {byte}[3]

			// creation_time
			if(version > 0)
				file.write(BufferUtils.longToByteArray(ts));						 	
			else
				file.write(BufferUtils.longToByteArray(ts,4));	

			// modification_time
			if(version > 0)
				file.write(BufferUtils.longToByteArray(ts));						 	
			else
				file.write(BufferUtils.longToByteArray(ts,4));	

			// Sits 12 bytes into the body for version 0 and 20 for version 1, which are the
			// positions loadForAppendParseMDIA seeks to.
			int timescale = (int)ocTrack.getTimescale();
			file.write(BufferUtils.intToByteArray(timescale));	

			// duration	
			if(version > 0)
				file.write(BufferUtils.longToByteArray(duration));
			else
				file.write(BufferUtils.longToByteArray(duration,4));		
			
			file.write(BufferUtils.intToByteArray(0x15C7,2));			// language{short}
			file.write(BufferUtils.intToByteArray(0x00,2));				// quality{short}
			
			stopAtom(file,oc,FileChunk.toString(571 / 181, ""),offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 37 * 5) + oc.getOutPath() + Base64.substring("", 5 * 7) + e.toString());
		}
	}
	
	public static void writeAtomMDIAHDLR(RandomAccessFile file, QTWriterContext oc, QTWriterContextTrack ocTrack)
	{
		long offset = 0;
		
		try
		{
			// The body is version/flags, a zero component type, a 4-character subtype chosen by
			// track type, three zero words, and a name string ended by a 0 byte.
			offset = startAtom(file,oc);

			file.write(0x00);								// version{byte}
			file.write(BufferUtils.intToByteArray(0, 3));		// flags {byte}[3]
			file.write(BufferUtils.intToByteArray(0x00000000));	// component_type 
				// The subtype sits 8 bytes into the body, where loadForAppendParseMDIA reads it to
				// restore the track type. Any type other than video or audio gets the third
				// subtype.
				switch(ocTrack.getTrackType())
				{
					case QTWriterContextTrack.TRACK_VIDEO:
						file.write(Base64.substring("", 67 + 102).getBytes());
						break;
					case QTWriterContextTrack.TRACK_AUDIO:
						file.write(FileChunk.toString(42 - 5, "").getBytes());
						break;
					default:
						file.write(FileChunk.toString(-40 - -32, "").getBytes());
						break;
				}
			file.write(BufferUtils.intToByteArray(0x00000000));		// component_manufacturer
			file.write(BufferUtils.intToByteArray(0x00000000));		// component_flags
			file.write(BufferUtils.intToByteArray(0x00000000));		// component_flags_mask
			// The name characters are written with no length prefix; the 0x00 after them ends the
			// string.
			file.write(Base64.substring("", -24 - 22).getBytes());
			file.write(0x00);

			stopAtom(file,oc,Base64.substring("", 43 * 51),offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 24 + 24) + oc.getOutPath() + FileChunk.toString(25 * 61, "") + e.toString());
		}
	}

	// --minf

	public static void writeStartMINF(RandomAccessFile file, QTWriterContext oc, QTWriterContextTrack ocTrack)
	{
		try
		{
			// Opens the media information container, which writeMOOVAtom fills with one media
			// header, the data information atom and the sample table.
			oc.pushStartLoc(startAtom(file,oc));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(353 / 83, "") + oc.getOutPath() + FileChunk.toString(47 + 66, "") + e.toString());
		}
	}
	
	public static void writeStopMINF(RandomAccessFile file, QTWriterContext oc, QTWriterContextTrack ocTrack)
	{
		try
		{
			stopAtom(file,oc,FileChunk.toString(-34 - -13, ""),oc.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 25 + 107) + oc.getOutPath() + Base64.substring("", 57 - 62) + e.toString());
		}
	}

	public static void writeAtomMINFSMHD(RandomAccessFile file, QTWriterContext oc, QTWriterContextTrack ocTrack)
	{
		long offset = 0;
		
		try
		{
			// The body is version/flags, a zero balance and a reserved short, 8 bytes in all.
			offset = startAtom(file,oc);

			file.write(0x00);								// version
			file.write(BufferUtils.intToByteArray(0, 3));	// flags
			file.write(BufferUtils.intToByteArray(0x0000,2));	// balance {short}
			file.write(BufferUtils.intToByteArray(0x0000,2));	// reserved

			stopAtom(file,oc,FileChunk.toString(1691 / 242, ""),offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 44 - -53) + oc.getOutPath() + Base64.substring("", 62 - -56) + e.toString());
		}
	}

	public static void writeAtomMINFVMHD(RandomAccessFile file, QTWriterContext oc, QTWriterContextTrack ocTrack)
	{
		long offset = 0;
		
		try
		{
			// The body is flags 1, then the graphics mode and three opcolor components, all zero,
			// 12 bytes in all.
			offset = startAtom(file,oc);

			file.write((byte)0x00);							// version
			file.write(BufferUtils.intToByteArray(1, 3));	// flags
			
			file.write(BufferUtils.intToByteArray(0x0000, 2));  // graphics_mode {short}
			file.write(BufferUtils.intToByteArray(0x0000, 2));  // opcolor {short}[3]
			file.write(BufferUtils.intToByteArray(0x0000, 2));	
			file.write(BufferUtils.intToByteArray(0x0000, 2));	
				
			stopAtom(file,oc,Base64.substring("", 602 / 167),offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(706 / 108, "") + oc.getOutPath() + Base64.substring("", 3 * 13) + e.toString());
		}
	}

	public static void writeAtomMINFNMHD(RandomAccessFile file, QTWriterContext oc, QTWriterContextTrack ocTrack)
	{
		long offset = 0;
		
		try
		{
			// The body is only the 4-byte version/flags field.
			offset = startAtom(file,oc);

			file.write((byte)0x00);							// version
			file.write(BufferUtils.intToByteArray(0, 3));	// flags

			stopAtom(file,oc,Base64.substring("", -7 - 17),offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 295 / 81) + oc.getOutPath() + Base64.substring("", -54 - 55) + e.toString());
		}
	}

	public static void writeAtomMINFDINF(RandomAccessFile file,  QTWriterContext oc, QTWriterContextTrack ocTrack)
	{
		long offset = 0;
		long offset2 = 0; // used in sub atom
		long offset3 = 0; // used in sub atom of the sub atom
		
		try
		{
			// Three nested atoms are opened before any is closed, so each placeholder lies inside
			// its parent.
			offset = startAtom(file,oc);
			offset2 = startAtom(file,oc);

			file.write((byte)0x00);							// version
			file.write(BufferUtils.intToByteArray(0, 3));	// flags
			// One entry follows, which is the inner atom opened next.
			file.write(BufferUtils.intToByteArray(1));		// entry_count
			
			offset3 = startAtom(file, oc);

			file.write((byte)0x00);							// version{byte}
			// The inner atom has flags 1 and no further body, making it 12 bytes long.
			file.write(BufferUtils.intToByteArray(0x01, 3));	// flags {byte}[3]

			// stopAtom measures from each offset to the current pointer and then returns to the
			// end, so all three atoms end at the same position and each parent's size includes its
			// children.
			stopAtom(file,oc,Base64.substring("", 63 * 27),offset3);
			stopAtom(file,oc,Base64.substring("", 716 / 189),offset2);
			stopAtom(file,oc,Base64.substring("", 52 + 4),offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 325 / 66) + oc.getOutPath() + Base64.substring("", 76 + 111) + e.toString());
		}
	}

	// -- stbl
	
	public static void writeStartSTBL(RandomAccessFile file, QTWriterContext oc, QTWriterContextTrack ocTrack)
	{
		try
		{
			// Opens the sample table container, which writeMOOVAtom fills with the description,
			// timing, chunk, size and offset tables.
			oc.pushStartLoc(startAtom(file,oc));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(53 * 27, "") + oc.getOutPath() + FileChunk.toString(61 + 119, "") + e.toString());
		}
	}
	
	public static void writeStopSTBL(RandomAccessFile file, QTWriterContext oc, QTWriterContextTrack ocTrack)
	{
		try
		{
			stopAtom(file,oc,FileChunk.toString(-30 - 21, ""),oc.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(21 * 45, "") + oc.getOutPath() + Base64.substring("", 35 * 9) + e.toString());
		}
	}

	public static void writeAtomSTSD(RandomAccessFile file, QTWriterContext oc, QTWriterContextTrack ocTrack, int trackIndex)
	{
		long offset = 0;
		
		try
		{
			// The body is version/flags and an entry count, then one sample entry per codec config
			// processed in the loop.
			offset = startAtom(file,oc);

			file.write(0x00);									// version
			file.write(BufferUtils.intToByteArray(0, 3));		// flags
			file.write(BufferUtils.intToByteArray(ocTrack.getCodecConfigCount()));		// entry_count
			
			// i supplies the 1-based data reference index i+1 in each entry built here.
			int i = 0;
			long offset2 = 0; // used in sample entry atom
			long offset3 = 0; // used in sub atom of the sample entry
	
			Iterator<QTWriterContextTrackCodecConfig> itConf = ocTrack.getCodecConfigs().iterator();
			
			QTWriterContextTrackCodecConfig atCfg;
			while (itConf.hasNext())
			{
				atCfg = itConf.next();
				
				if(atCfg == null)
					continue;
				
				// A pre-formatted config already holds its whole entry, header included, so it is
				// written back byte for byte without advancing i.
				if(atCfg.isPreFormatted())
				{
					file.write(atCfg.getBytes());
					continue;
				}
												
				switch(ocTrack.getSampleType())
				{
					case QTWriterContextTrack.SAMPLE_AMF0:
					case QTWriterContextTrack.SAMPLE_AMF3:
						// Each data type name becomes its own minimal entry of six reserved bytes
						// and the 2-byte index, 16 bytes with the header.
						for(String type: atCfg.getDataTypes())
						{
							offset2 = startAtom(file,oc);
		
							file.write(BufferUtils.intToByteArray(0x00000000));	// reserved_0
							file.write(BufferUtils.intToByteArray(0x0000,2));	// reserved_1
							file.write(BufferUtils.intToByteArray(i+1,2));		// reserved_2	{short}
		
							stopAtom(file,oc,type,offset2);
						}
						break;
					case QTWriterContextTrack.SAMPLE_H264:
					{
						// Visual sample entry: reserved fields and index, version/revision/vendor,
						// quality words, dimensions from the config, resolutions, frame count,
						// compressor name, depth and color table id, then a nested atom carrying
						// the codec config bytes.
						String type = Base64.substring("", 123 + 33);
						offset2 = startAtom(file,oc);

						file.write(BufferUtils.intToByteArray(0x00000000));	// reserved_0
						file.write(BufferUtils.intToByteArray(0x0000,2));	// reserved_1
						file.write(BufferUtils.intToByteArray(i+1,2));		// reserved_2	{short}
	
						file.write(BufferUtils.intToByteArray(0x0000,2));	// version {short} = 0
						file.write(BufferUtils.intToByteArray(0x0000,2));	// revision {short} = 0
						file.write(BufferUtils.intToByteArray(0x00000000));	// vendor
	
						file.write(BufferUtils.intToByteArray(0x00000000));	// temporal_quality
						file.write(BufferUtils.intToByteArray(0x00000000));	// spatial_quality
		
						file.write(BufferUtils.intToByteArray(atCfg.getVideoWidth(),2));	// width {short}
						file.write(BufferUtils.intToByteArray(atCfg.getVideoHeight(),2));	// height{short}
		 
						// 0x00480000 is 72.0 in 16.16 fixed point.
						file.write(BufferUtils.intToByteArray(0x00480000));	// horiz_resolution
						file.write(BufferUtils.intToByteArray(0x00480000));	// vert_resolution
						file.write(BufferUtils.intToByteArray(0x00000000));	// data_size
	
						file.write(BufferUtils.intToByteArray(0x0001,2));	// frame_count	{short}
	
						String compressorname = Base64.substring("", 1044 / 228);
						
						// A 32-byte field: the first byte is the name length, the name bytes
						// follow and the rest stays zero. A name longer than 31 bytes makes
						// arraycopy throw, and the whole STSD write is logged as failed.
						byte[] b = new byte[32];
						
						b[0] = (byte) (compressorname.length()&0xFF);
						System.arraycopy(compressorname.getBytes(),0, b, 1, compressorname.length());
						
						file.write(b);
			
						file.write(BufferUtils.intToByteArray(24,2));			// depth
						file.write(BufferUtils.intToByteArray(65535,2));			// colortable_id
		
						// The nested atom holds the bytes set by extractH264CodecInfoFromStream,
						// which is the video codec config packet minus its first 5 bytes.
						offset3 = startAtom(file,oc);
										
						file.write(atCfg.getH264CodecConfig());
		
						stopAtom(file,oc,Base64.substring("", 13 * 47),offset3);
		
						stopAtom(file,oc,type,offset2);
						break;
					}
					case QTWriterContextTrack.SAMPLE_AAC:
					{
						// Audio sample entry followed by a nested atom holding MPEG-4 descriptors:
						// the ES descriptor (tag 3) contains the decoder config (tag 4) with the
						// decoder-specific info (tag 5), then an SL config (tag 6).
						String type = FileChunk.toString(3 * 31, "");
						offset2 = startAtom(file,oc);
						
						file.write(BufferUtils.intToByteArray(0x00000000));	// reserved_0
						file.write(BufferUtils.intToByteArray(0x0000,2));	// reserved_1
						file.write(BufferUtils.intToByteArray(i+1,2));		// reserved_2	{short}
						
						file.write(BufferUtils.intToByteArray(0x0000,2));			// version*
						file.write(BufferUtils.intToByteArray(0x0000,2));			// revision_level*
						file.write(BufferUtils.intToByteArray(0x00000000));		// vendor*
						
						file.write(BufferUtils.intToByteArray(atCfg.getAudioChannelCount(),2));	// channel count	*
						file.write(BufferUtils.intToByteArray(16,2)); 			// sample size  (16)	*
						// The sample rate goes into a 2-byte field, and the timescale below into
						// another 2-byte field, so both keep only their low 16 bits.
						file.write(BufferUtils.intToByteArray(atCfg.getAudioSampleRate(),2));		// sample rate	*
						
						file.write(BufferUtils.intToByteArray(0x0000,2));			// compression id	*
						file.write(BufferUtils.intToByteArray((int)ocTrack.getTimescale(),2));		// timescale
						file.write(BufferUtils.intToByteArray(0x0000,2));			// reserved_3*

						// esds
						offset3 = startAtom(file,oc);
			
						file.write(BufferUtils.intToByteArray(0x00000000));		// esds version
						
						// configSize is the full encoded size of the decoder-specific descriptor,
						// counting tag, length bytes and payload. It is 0 when there is no AAC
						// config, and that descriptor is then left out.
						int configSize = 0;
						byte[] aacConfig = atCfg.getAACCodecConfig();
						if(aacConfig != null)
							configSize = getDescriptorSize(aacConfig.length);

						// Payload of the ES descriptor: 3 bytes of ID and flags, plus the full
						// decoder config descriptor and the 3-byte SL descriptor. For a 2-byte AAC
						// config, configSize is 4, getDescriptorSize(17) is 19 and the SL
						// descriptor is 3, so packetSize is 25.
						int packetSize = 3 +
							getDescriptorSize(13+configSize) + 
							getDescriptorSize(1);
						
						writeDescriptorHeader(file,0x03,packetSize);
			
						// The 2-byte ES ID is the 0-based track index plus 1, followed by a zero
						// flags byte.
						file.write(BufferUtils.intToByteArray(trackIndex+1,2));
						file.write(0);
						
						// The decoder config payload is 13 bytes (object type, stream type, 3-byte
						// buffer size, 4-byte max and average bit rates) plus the nested
						// decoder-specific descriptor.
						writeDescriptorHeader(file,0x04,13+configSize);
						// Object type 0x40 (MPEG-4 audio) and stream type byte 0x15, which is
						// audio stream type 5 shifted left by 2 plus the reserved bit.
						file.write(0x40);
						file.write(0x15);
						file.write(BufferUtils.intToByteArray((int)ocTrack.getAudESDSBufferSize(),3));
						file.write(BufferUtils.intToByteArray((int)ocTrack.getAudESDSMaxRate()));
						file.write(BufferUtils.intToByteArray((int)ocTrack.getAudESDSAvgRate()));

						if(aacConfig != null)
						{
							writeDescriptorHeader(file,0x05,aacConfig.length);
							file.write(aacConfig);
						}
						
						// SL config descriptor holding the single predefined value 2.
						writeDescriptorHeader(file,0x06,1);
						file.write(0x02);
			
						stopAtom(file,oc,Base64.substring("", 106 + 125),offset3);

						stopAtom(file,oc,type,offset2);
						break;
					}
					case QTWriterContextTrack.SAMPLE_MP3:
					{
						String type = FileChunk.toString(63 * 59, "");
						offset2 = startAtom(file,oc);

						file.write(BufferUtils.intToByteArray(0x00000000));	// reserved_0
						file.write(BufferUtils.intToByteArray(0x0000,2));	// reserved_1
						file.write(BufferUtils.intToByteArray(i+1,2));		// reserved_2	{short}
						
						file.write(BufferUtils.intToByteArray(0x0000,2));			// version*
						file.write(BufferUtils.intToByteArray(0x0000,2));			// revision_level*
						file.write(BufferUtils.intToByteArray(0x00000000));		// vendor*
						
						file.write(BufferUtils.intToByteArray(atCfg.getAudioChannelCount(),2));	// channel count	*
						file.write(BufferUtils.intToByteArray(0x0000,2)); 		// sample size	*
						file.write(BufferUtils.intToByteArray(0x0000,2));		// reserved
						file.write(BufferUtils.intToByteArray(0x0000,2));		// reserved
						file.write(BufferUtils.intToByteArray(atCfg.getAudioSampleRate(),2));		// sample rate	*
						
						file.write(BufferUtils.intToByteArray(0x0000,2));		// reserved
						
						stopAtom(file,oc,type,offset2);
						break;
					}
				}
				// Only configs built in the switch reach this line, so null and pre-formatted
				// entries do not advance the index.
				i++;
			}
			stopAtom(file,oc,FileChunk.toString(1040 / 159, ""),offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 23 + 27) + oc.getOutPath() + FileChunk.toString(15 * 47, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the encoded descriptor size: 1 tag byte, the number of 7-bit length bytes needed,
	 * and the payload. ret counts length bytes and grows while bits remain above 7*ret. Size 2
	 * gives 1+1+2 = 4; size 200 needs 2 length bytes and gives 203.
	 */
	static int getDescriptorSize(int size)
	{
		int ret = 1;
		while((size>>(7*ret))>0)
			ret++;
		return ret+1+size;
	}

	/**
	 * Writes the tag and then the variable-length size. cnt is the number of length bytes minus
	 * one; each leading byte has 0x80 set as a continuation mark, and the last byte holds the low
	 * 7 bits. For 200: cnt is 1, so the bytes are 0x81 then 0x48, i.e. 1*128 + 72.
	 */
	static void writeDescriptorHeader(RandomAccessFile file, int type, int size)
	{
		try
		{
			int cnt = getDescriptorSize(size)-size-2;
			file.write(type);
			while(cnt>0)
			{
				// write keeps only the low 8 bits, and bit 7 is forced to 1, so each byte carries
				// exactly one 7-bit group of the size.
				file.write(0x80|(size>>(7*cnt)));
				cnt--;
			}
			file.write(size&0x7F);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(-49 - 43, "") + e.toString());
		}
	}


	public static void writeAtomSTTS(RandomAccessFile file,  QTWriterContext oc, QTWriterContextTrack ocTrack)
	{
		long offset = 0;
		
		try
		{
			offset = startAtom(file,oc);

			file.write(0x00);							// version
			file.write(BufferUtils.intToByteArray(0, 3));		// flags
/*
This is the "time to sample" information, used to map timestamps from the media format to the "sample number" used elsewhere in this scheme.
*/

			QTWriterContextTrackSTTS stts = ocTrack.getSTTS();
			
			long sttsAppendLastSkippedSampleCount = 0; 
			byte[] sttsAppendLastBlock = null;
			int sttsAppendExtra = 0;
			
			// The last old sample is only extended in append mode, when the previous file had
			// samples and its time-to-sample entries were loaded as blocks.
			if(oc.isAppend() && ocTrack.getAppendSampleCount()>0 && stts.getAppendBlockCount()>0)	// append mode
			{				
				long trakDuration = ocTrack.getAppendDuration();
				// The old movie duration converted to the track timescale; the gap to the track's
				// own old duration is added to the last old sample. Example: 10000 at timescale
				// 1000 into a 44100 track gives 441000; with a track duration of 440000 the
				// remainder is 1000.
				long trakDurationRescaled = oc.getAppendDuration()*ocTrack.getTimescale()/oc.getTimescale();
				long trakDurationRescaledRemain = trakDurationRescaled - trakDuration;
				if (trakDurationRescaledRemain < 0)
					trakDurationRescaledRemain = 0;
				
				if(trakDurationRescaledRemain > 0)
				{
					// Only the last loaded block is patched. Entries are 8 bytes (count, delta),
					// so items is the number of entries in that block.
					sttsAppendLastBlock = stts.getBlock(stts.getAppendBlockCount()-1);
					
					int items = sttsAppendLastBlock.length/8;
					long lastItemCount = BufferUtils.byteArrayToLong(sttsAppendLastBlock, (items-1)<<3, 4);
					long lastItemLength = BufferUtils.byteArrayToLong(sttsAppendLastBlock, ((items-1)<<3)+4, 4);
					// A run of several samples is split: count-1 samples keep the old delta and a
					// new single-sample entry gets delta plus remainder, adding one entry. So (50,
					// 1024) with remainder 1000 becomes (49, 1024), (1, 2024). A single-sample run
					// just has its delta increased.
					if(lastItemCount > 1)
					{
						sttsAppendExtra++;

						byte[] btmp = new byte[sttsAppendLastBlock.length+8];
						System.arraycopy(sttsAppendLastBlock,0, btmp, 0, sttsAppendLastBlock.length);
						
						sttsAppendLastBlock = btmp;
						
						BufferUtils.longToByteArray(lastItemCount-1, sttsAppendLastBlock, ((items-1)<<3)+0, 4); // change count for last item-1
						BufferUtils.longToByteArray(1, sttsAppendLastBlock, ((items)<<3)+0, 4); // add new element
						BufferUtils.longToByteArray(lastItemLength + trakDurationRescaledRemain, sttsAppendLastBlock, ((items)<<3)+4, 4); // new element gets the extended sample duration
					}
					else
						BufferUtils.longToByteArray(lastItemLength+ trakDurationRescaledRemain, sttsAppendLastBlock, ((items-1)<<3)+4, 4); // change next  sampe size
				}

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(918 / 172, "") + oc.getOutPath() + Base64.substring("", 53 * 3) + trakDuration+ "" + trakDurationRescaled+ "" + trakDurationRescaledRemain+ "" + ocTrack.getTrackType());
			}
				
			
			// The total is the new entries, the loaded old entries and the split entry if one was
			// added.
			int itemCount = stts.getItemCount() + stts.getAppendCount() + sttsAppendExtra;
			if(itemCount > 0)
			{
				file.write(BufferUtils.intToByteArray(itemCount));
				int blockCount = stts.getBlockCount();
				int blockAppendCount = stts.getAppendBlockCount();
				for(int i=0; i<blockCount; ++i)
				{
					byte[] b = stts.getBlock(i);
					if(b == null)
						continue;
					
					// The patched copy replaces block getAppendBlockCount()-1, the last old block,
					// because loadForAppendParseSTBL inserts the old blocks from index 0 upward.
					if(sttsAppendLastBlock != null && i == blockAppendCount-1)
					{
						file.write(sttsAppendLastBlock);
					}
					else
						file.write(b);
				}
			}
			else
				file.write(BufferUtils.intToByteArray(0));
				
			stopAtom(file,oc,FileChunk.toString(1774 / 254, ""),offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(402 / 95, "") + oc.getOutPath() + Base64.substring("", 1135 / 228) + e.toString());
		}
	}

	public static void writeAtomSTSC(RandomAccessFile file,  QTWriterContext oc, QTWriterContextTrack ocTrack)
	{
		long offset = 0;
		
		try
		{
			offset = startAtom(file,oc);

			file.write(0x00);							// version
			file.write(BufferUtils.intToByteArray(0, 3));		// flags

			QTWriterContextTrackSTSC stsc = ocTrack.getSTSC();

			// entry_count
			int itemCount = stsc.getItemCount() + stsc.getAppendCount();
			// The count covers the new entries and the old ones registered in the OPEN pass;
			// blocks hold 12-byte entries, and null blocks are skipped.
			file.write(BufferUtils.intToByteArray(itemCount));

/*
This is the "sample-to-chunk" information, used to map chunks to samples. Each entry maps consecutive chunks that each contain the same number of samples, all described by the same description entry.
	first_chunk : the number of the first chunk using the run profile described in this record
	samples_per_chunk : the number of samples in each chunk (except possibly the last, as below)
	sample_description_ID : the sample description to be used by these chunks; see below.
*/

			if(itemCount > 0)
			{
				int blockCount = stsc.getBlockCount();

				for(int i=0; i<blockCount; ++i)
				{
					byte[] b = stsc.getBlock(i);
					if(b == null)
						continue;
					
					file.write(b);
				}
			}
			stopAtom(file,oc,Base64.substring("", -25 - 48),offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 90 - 24) + oc.getOutPath() + FileChunk.toString(-45 - 2, "") + e.toString());
		}
	}

	public static void writeAtomSTSZ(RandomAccessFile file,  QTWriterContext oc, QTWriterContextTrack ocTrack)
	{
		final int BLOCK_SIZE = 16*1024;

		long offset = 0;
		
		try
		{
			offset = startAtom(file,oc);

			file.write(0x00);							// version
			file.write(BufferUtils.intToByteArray(0, 3));		// flags

			QTWriterContextTrackSTSZ stsz = ocTrack.getSTSZ();
			
			// Set in the CLOSE pass when the old file stored one fixed sample size that cannot be
			// kept, so its samples are written out as individual entries ahead of the new ones.
			if(stsz.isAppendNeedToExpand())
			{
				QTWriterContextTrackSTTS stts = ocTrack.getSTTS();
				
				// allSameSize is false here, so the fixed-size field is written as 0 and the count
				// covers every sample.
				boolean allSameSize = false;
				
				// The old sample count is the sum of the time-to-sample counts taken in the OPEN
				// pass.
				int itemCount = (int)(stsz.getItemCount()+ocTrack.getAppendSampleCount());
				long fixedSize = 0;
				if(allSameSize)
					fixedSize = stsz.getFixedSize();
				
				file.write(BufferUtils.intToByteArray((int)fixedSize));
				file.write(BufferUtils.intToByteArray(itemCount));
				
				long appendCount = ocTrack.getAppendSampleCount();
				if(!allSameSize)
				{
					// appendSize is the old fixed size, copied into every expanded entry.
					long appendSize = stsz.getAppendSampleSize();
					byte b[] = new byte[BLOCK_SIZE];
					long rCnt = 0;
				
					// The 16 KiB buffer is filled once with 4096 copies of the old size, then
					// written in slices: 10000 old samples become writes of 4096, 4096 and 1808
					// entries.
					for(int i=0; i<BLOCK_SIZE/4; i++)
						BufferUtils.longToByteArray(appendSize, b, i<<2, 4);
					
					do
					{
						long ben = appendCount;
						if(ben > 4*1024)
							ben = 4*1024;

						// Writes ben 4-byte entries; because this is a do-while, a count of zero
						// still runs once and writes zero bytes.
						file.write(b,0,(int)(ben*4));
						appendCount-= ben;
						rCnt+= ben;
					}
					while (appendCount > 0);
				}
				
				// New per-sample entries follow the expanded old ones. In this case no old blocks
				// were registered, so these blocks hold only new samples.
				int blockCount = stsz.getBlockCount();
				for(int i=0; i<blockCount; ++i)
				{
					byte[] b = stsz.getBlock(i);
					if(b == null)
						continue;
					
					file.write(b);
				}
			}
			else
			{
				boolean allSameSize = false;
				// Old per-sample entries, if any, were inserted as blocks ahead of the new ones in
				// the CLOSE pass, so writing all blocks in order keeps the sample order.
				int itemCount = stsz.getItemCount() + stsz.getAppendCount();
				long fixedSize = 0;
				if(allSameSize)
				{
					fixedSize = stsz.getFixedSize();
					itemCount = 0;
				}
				
				file.write(BufferUtils.intToByteArray((int)fixedSize));
				file.write(BufferUtils.intToByteArray(itemCount));
				
				if(itemCount > 0)
				{
					int blockCount = stsz.getBlockCount();
					for(int i=0; i<blockCount; ++i)
					{
						byte[] b = stsz.getBlock(i);
						if(b == null)
							continue;
						
						file.write(b);
					}
				}
			}

			stopAtom(file,oc,FileChunk.toString(-29 + 109, ""),offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(38 - 55, "") + oc.getOutPath() + Base64.substring("", 11 + 51) + e.toString());
		}
	}

	public static void writeAtomSTCO(RandomAccessFile file,  QTWriterContext oc, QTWriterContextTrack ocTrack)
	{
		long offset = 0;
		// stco64 is set true and never changed here, so entries are always written as 8-byte
		// offsets and the atom takes the first type name.
		boolean stco64 = true;	// use 64 bit chunk offsets

		try
		{
			offset = startAtom(file,oc);
	
			file.write(0x00);							// version
			file.write(BufferUtils.intToByteArray(0, 3));		// flags
		 
			QTWriterContextTrackSTCO stco = ocTrack.getSTCO();

			// offsets loaded from a 32 bit table of the previous file must be widened
			boolean init64 = oc.isAppend() && ! stco.isAppend64Bit();
			
			// entry_count
			int itemCount = stco.getItemCount() + stco.getAppendCount();
			file.write(BufferUtils.intToByteArray(itemCount));

/*
chunk_offset
*/

			if(itemCount > 0)
			{
				int blockCount = stco.getBlockCount();

				for(int i=0; i<blockCount; ++i)
				{
					byte[] b = stco.getBlock(i);
					if(b == null)
						continue;
					
					// The first getAppendBlockCount() blocks are the old file's table. When it
					// used 4-byte offsets, each value is widened to 8 bytes so the whole table has
					// one entry width; a full 4096-entry block grows from 16384 to 32768 bytes.
					if(init64 && i < stco.getAppendBlockCount() )
					{
						// convert 32 bit offsets to 64 bit

						int l = b.length/4;
						byte[] b64;
						// l counts the 4-byte values in the old block; each is read as an unsigned
						// 32-bit number and written back as 8 bytes.
						b64 = new byte[l*8];
						for(int j=0; j<l; ++j)
							BufferUtils.longToByteArray(BufferUtils.byteArrayToLong(b, j<<2, 4), b64, j<<3, 8);
							
						file.write(b64);
						
					}
					else
						file.write(b);
					
				}
			}
			stopAtom(file,oc,stco64 ? FileChunk.toString(11 * 15, "") : FileChunk.toString(1596 / 233, ""),offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 54 - 31) + oc.getOutPath() + FileChunk.toString(104 - 59, "") + e.toString());
		}
	}
	
	public static void writeAtomSTSS(RandomAccessFile file,  QTWriterContext oc, QTWriterContextTrack ocTrack)
	{
		long offset = 0;
		
		try
		{
			offset = startAtom(file,oc);

			file.write(0x00);							// version
			file.write(BufferUtils.intToByteArray(0, 3));		// flags

			QTWriterContextTrackSTSS stss = ocTrack.getSTSS();
			// Counts sample numbers from both the old and the new parts; writeMOOVAtom calls this
			// method only for video tracks.
			int itemCount = stss.getItemCount() + stss.getAppendCount();
			file.write(BufferUtils.intToByteArray(itemCount));

			/*
				This is the "sync sample table" for the track. If this table is not present, all the samples are sync samples.
				Sample number : the integer sample number of each sync sample, in increasing order.
					The sample numbers are defined by simple counting over the samples as defined in Time-To-Sample and 
					Sample-To-Chunk atoms; there is one entry in the Sample Table for every sample in the Sample Size table. 
					The first sample has number 1.
			*/

			if(itemCount > 0)
			{
				int blockCount = stss.getBlockCount();

				for(int i=0; i<blockCount; ++i)
				{
					byte[] b = stss.getBlock(i);
					if(b == null)
						continue;
					
					file.write(b);
				}
			}

			stopAtom(file,oc,FileChunk.toString(-65 - -22, ""),offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(1038 / 187, "") + oc.getOutPath() + Base64.substring("", 37 * 51) + e.toString());
		}
	}
	
	public static void writeAtomCTTS(RandomAccessFile file,  QTWriterContext oc, QTWriterContextTrack ocTrack)
	{
		long offset = 0;
		
		try
		{
			// The table is examined before the atom is started, so nothing at all is written when
			// it is skipped.
			QTWriterContextTrackCTTS ctts = ocTrack.getCTTS();
			// The atom is left out when the old file had no entries and every new offset is zero.
			if(ctts.getAppendCount() != 0 || !ctts.isAllZero())
			{
				offset = startAtom(file,oc);
	
				// entry_count
				int itemCount = ctts.getItemCount() + ctts.getAppendCount();

				// adapt for appending mode
				QTWriterContextTrackSTTS stts = ocTrack.getSTTS(); 
				// When the old file had samples but no table of its own, one leading entry
				// covering all old samples is needed so that the new entries apply to the new
				// samples.
				boolean sttsAppendPatch = oc.isAppend() && ctts.getAppendCount() == 0 && ocTrack.getAppendSampleCount() > 0;
				if(sttsAppendPatch)
					itemCount++;	// add item to CTTS for last non-patched item in STTS of previous file

				// 8 bytes: zero version/flags followed by entry_count
				file.write(BufferUtils.longToByteArray(itemCount));
				
				if(itemCount > 0)
				{
					if(sttsAppendPatch)
					{
						// add item to CTTS for last non-patched item in STTS of previous file
						byte[] bbb = new byte[8];
						// The count is the old sample count; the offset half of the 8-byte entry
						// stays 0.
						BufferUtils.longToByteArray(ocTrack.getAppendSampleCount(), bbb, 0, 4);
						file.write(bbb);
					}
					
					int blockCount = ctts.getBlockCount();
	
					for(int i=0; i<blockCount; ++i)
					{
						byte[] b = ctts.getBlock(i);
						if(b == null)
							continue;
						
						file.write(b);
					}
				}
				stopAtom(file,oc,FileChunk.toString(832 / 212, ""),offset);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(117 - 69, "") + oc.getOutPath() + FileChunk.toString(63 * 27, "") + e.toString());
		}
	}

	// -- load and flush for append
	
	public static boolean loadForAppendParseSTBL(int action, RandomAccessFile file, long objectSize, QTWriterContextTrack ocTrack)
	{
		// ret stays true unless an exception is caught; a missing header ends the walk early but
		// still returns true.
		boolean ret = true;
		
		try
		{
			QTAtom obj = null;
			long readCount = 0;

			// Walks the child atoms of one container whose data is objectSize bytes. Each branch
			// seeks back to the child's data start afterwards, so the shared skip at the bottom
			// moves past exactly one child.
			do
			{
				obj = QTUtils.readAtomHeader(file);
				if(obj == null)
					return ret;

				readCount += obj.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("", 559 / 111) + ocTrack.getContext().getOutPath() + FileChunk.toString(37 * 37, "") + obj.toString());

				// Table kept by getSTTS, loaded only in the OPEN pass.
				if(obj.getType().equals(FileChunk.toString(41 * 53, "")))
				{
					if(action == PARSETEMP_OPEN)
					{
						long objOffsetSave = file.getFilePointer();
						
						file.seek(objOffsetSave + 4); // skip version/flags
						byte[] b = new byte[4];
						file.readFully(b);
						long sampleCount = BufferUtils.byteArrayToLong(b, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("", 24 - -51) + ocTrack.getContext().getOutPath() + FileChunk.toString(-52 - 61, "") + sampleCount);

						QTWriterContextTrackSTTS stts = ocTrack.getSTTS();
						int bn = 0;
						long done = 0;
						long rem = sampleCount;
						// Entries are not read into blocks here; each block is registered by its
						// file offset and byte length, at most 4096 entries (32768 bytes) each.
						// 10000 entries give blocks of 4096, 4096 and 1808, and bn ends at 3.
						long offset = file.getFilePointer();
						b = new byte[4096*8];
						long countGets = 0;

						// Because this is a do-while, an empty table still registers one
						// zero-length block and sets the block count to 1.
						do
						{				
							long ben = rem;
							if(ben > 4096)
								ben = 4096;
							stts.insertBlock(bn, FileChunk.toString(105 + 93, ""), offset + done*8, (int)(ben*8));
							file.readFully(b, 0, (int)(ben*8));
							// Sums the count field of each 8-byte entry to get the old file's
							// total sample count, used later by the STTS, STSZ and CTTS writers
							// and by the chunk-count calculation.
							for(int i=0; i<ben; i++)
								countGets +=  BufferUtils.byteArrayToLong(b, i<<3, 4);
							done+= ben;
							rem-= ben;
							bn++;
						}
						while (rem > 0);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(84 - 64, "") + ocTrack.getContext().getOutPath() + Base64.substring("", 90 + 122) + countGets);
						ocTrack.setAppendSampleCount(countGets);
						stts.setAppendCount((int)done);
						stts.setAppendBlockCount(bn);
							
						// Returns to the data start so the common skip below moves past this
						// child.
						file.seek(objOffsetSave);
					}
				}
				else if(obj.getType().equals(Base64.substring("", 1568 / 253)))
				{
					// Table kept by getSTSS, loaded only in the CLOSE pass, with 4-byte entries.
					if(action == PARSETEMP_CLOSE)
					{
						long objOffsetSave = file.getFilePointer();

						file.seek(objOffsetSave + 4); // skip version/flags
						byte[] b = new byte[4];
						file.readFully(b);
						long sampleCount = BufferUtils.byteArrayToLong(b, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(11 * 7, "") + ocTrack.getContext().getOutPath() + Base64.substring("", 488 / 73) + sampleCount);
						
						QTWriterContextTrackSTSS stss = ocTrack.getSTSS();
						int bn = 0;
						long done = 0;
						long rem = sampleCount;
						long offset = file.getFilePointer();

						do
						{				
							long ben = rem;
							if(ben > 4096)
								ben = 4096;

							stss.insertBlock(bn, FileChunk.toString(-31 - 31, ""), offset + done*4, (int)(ben*4));
							done+= ben;
							rem-= ben;
							bn++;
						}
						while (rem > 0);
						stss.setAppendCount((int)done);
						stss.setAppendBlockCount(bn);
						
						file.seek(objOffsetSave);
					}
				}
				else if(obj.getType().equals(Base64.substring("", 63 * 57)))
				{
					// Sample descriptions, OPEN pass: each entry is read into memory with a
					// rebuilt 8-byte header and added to the track as a codec config.
					if(action == PARSETEMP_OPEN)
					{
						long objOffsetSave = file.getFilePointer();
						long offset = 0;

						file.seek(objOffsetSave + 4); // skip version/flags
						offset += 4;

						byte[] b = new byte[4];
						file.readFully(b);
						offset += 4;

						int descCount = BufferUtils.byteArrayToInt(b);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(33 * 41, "") + ocTrack.getContext().getOutPath() + Base64.substring("", 49 * 53) + descCount);

						for(int i=0; i<descCount; i++)
						{
							QTAtom descObj = QTUtils.readAtomHeader(file);
							if(descObj == null)
								break;
							
							offset += descObj.getHeaderSize();

							// Only the first entry decides the sample type; an unrecognised type
							// leaves it unchanged and logs a warning.
							if(i==0)
							{
								String type = descObj.getType();
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(49 * 47, "") + ocTrack.getContext().getOutPath() + Base64.substring("", 461 / 136) + type);

								if(type.equals(FileChunk.toString(37 - 55, "")))
									ocTrack.setSampleType(QTWriterContextTrack.SAMPLE_H264);
								else if(type.equals(Base64.substring("", 23 * 35)))
									ocTrack.setSampleType(QTWriterContextTrack.SAMPLE_AAC);
								else if(type.equals(FileChunk.toString(40 - 2, "")))
									ocTrack.setSampleType(QTWriterContextTrack.SAMPLE_MP3);
								else if(type.equals(FileChunk.toString(31 * 31, "")))
									ocTrack.setSampleType(QTWriterContextTrack.SAMPLE_AMF0);
								else if(type.equals(Base64.substring("", 15 * 57)))
									ocTrack.setSampleType(QTWriterContextTrack.SAMPLE_AMF3);
								else
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(41 - 48, "") + ocTrack.getContext().getOutPath() + FileChunk.toString(45 - -64, "") + type);
							}
							
							// len excludes the header; an entry claiming more bytes than the whole
							// parent ends the loop.
							int len = (int)descObj.getDataSize();
							
							if(len > obj.getDataSize())
								break;
							
							b = new byte[8+len];
							// The rebuilt header always uses a 32-bit size of len + 8, even if the
							// entry was read with a longer header.
							BufferUtils.longToByteArray(len+8, b, 0, 4);
							System.arraycopy(descObj.getType().getBytes(),0, b, 4, 4);
							
							file.readFully(b,8,len);
							
							offset += b.length;
							
							QTWriterContextTrackCodecConfig cfg = new QTWriterContextTrackCodecConfig();
							cfg.setBytes(b);
							ocTrack.addCodecConfig(cfg);
							// offset tracks the bytes consumed inside the parent, and reading
							// stops once it reaches the parent's data size.
							if(offset >= obj.getDataSize())
								break;
						}
						
						file.seek(objOffsetSave);
					}
				}
				else if(obj.getType().equals(FileChunk.toString(80 + 23, "")))
				{
					// Table kept by getSTSZ, CLOSE pass. The entry count is read only when the
					// fixed-size field is 0.
					if(action == PARSETEMP_CLOSE)
					{
						long objOffsetSave = file.getFilePointer();
						
						file.seek(objOffsetSave + 4); // skip version/flags
						byte[] b = new byte[4];
						file.readFully(b);
						long sampleSize = BufferUtils.byteArrayToLong(b, 0, 4);
						long sampleCount = 0;
						if(sampleSize==0)
						{
							file.readFully(b);
							sampleCount = BufferUtils.byteArrayToLong(b, 0, 4);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("", 47 - 12) + ocTrack.getContext().getOutPath() + Base64.substring("", 41 * 57) + sampleCount + "" + sampleSize);
						
						QTWriterContextTrackSTSZ stsz = ocTrack.getSTSZ();
						// The old file used one fixed size. If the track is still all one size and
						// that size is equal, nothing changes. A different fixed size, or new
						// samples of differing sizes, make the writer expand the old samples into
						// per-sample entries.
						if(sampleSize!=0)
						{
							if(stsz.isAllSameSize())
							{
								if(stsz.getFixedSize() != sampleSize)
								{
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else							
								stsz.setAppendNeedToExpand(true);
						}				
						else
						{
							// The old table has per-sample sizes, so its 4-byte entries are
							// registered as blocks ahead of the new ones.
							stsz.setIsAllSameSize(false);
							
							int bn = 0;
							long done = 0;
							long rem = sampleCount;
							long offset = file.getFilePointer();
							do
							{				
								long ben = rem;
								if(ben > 4096)
									ben = 4096;
	
								stsz.insertBlock(bn, Base64.substring("", 38 - 42), offset + done*4, (int)(ben*4));
								done+= ben;
								rem-= ben;
								bn++;
							}
							while (rem > 0);
							stsz.setAppendCount((int)done);
							stsz.setAppendBlockCount(bn);
						}
						
						file.seek(objOffsetSave);
					}
				}
				else if(obj.getType().equals(FileChunk.toString(15 * 7, "")))
				{
					// Table kept by getCTTS, CLOSE pass, with 8-byte entries.
					if(action == PARSETEMP_CLOSE)
					{
						long objOffsetSave = file.getFilePointer();
						
						file.seek(objOffsetSave + 4); // skip version/flags
						byte[] b = new byte[4];
						file.readFully(b);
						long sampleCount = BufferUtils.byteArrayToLong(b, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("", 763 / 189) + ocTrack.getContext().getOutPath() + FileChunk.toString(57 * 31, "") + sampleCount);
						
						QTWriterContextTrackCTTS ctts = ocTrack.getCTTS();
						int bn = 0;
						long done = 0;
						long rem = sampleCount;
						long offset = file.getFilePointer();

						do
						{				
							long ben = rem;
							if(ben > 4096)
								ben = 4096;

							ctts.insertBlock(bn, Base64.substring("", -32 - 49), offset + done*8, (int)(ben*8));
							done+= ben;
							rem-= ben;
							bn++;
						}
						while (rem > 0);
						ctts.setAppendCount((int)done);
						ctts.setAppendBlockCount(bn);
						
						file.seek(objOffsetSave);
					}
				}
				else if(obj.getType().equals(Base64.substring("", 61 + 85)))
				{
					// Table kept by getSTSC, OPEN pass, with 12-byte entries. The entries are also
					// read to work out how many samples all runs except the last cover.
					if(action == PARSETEMP_OPEN)
					{
						long objOffsetSave = file.getFilePointer();
						
						file.seek(objOffsetSave + 4); // skip version/flags
						byte[] b = new byte[4];
						file.readFully(b);
						long sampleCount = BufferUtils.byteArrayToLong(b, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(224 / 48, "") + ocTrack.getContext().getOutPath() + Base64.substring("", 92 + 25) + sampleCount);
						
						QTWriterContextTrackSTSC stsc = ocTrack.getSTSC();
						int bn = 0;
						long done = 0;
						long rem = sampleCount;
						long offset = file.getFilePointer();
						b = new byte[4096*12];
						long doneSamples = 0;
						long prevFirstChunk = -1;
						long prevSTSCSampleCount = -1;
		
						do
						{				
							long ben = rem;
							if(ben > 4096)
								ben = 4096;

							stsc.insertBlock(bn, FileChunk.toString(1255 / 227, ""), offset + done*12, (int)(ben*12));
							file.readFully(b, 0, (int)(ben*12));
							
							for(int i=0; i<ben; i++)
							{
								long curFirstChunk = BufferUtils.byteArrayToLong(b, i*12, 4);
								long curSTSCSampleCount = BufferUtils.byteArrayToLong(b, i*12+4, 4);
								
								// Each run lasts until the next run's first chunk, so the previous
								// run covers (cur - prev) chunks times its samples per chunk. With
								// entries (1, 10) and (5, 3), 40 samples are accounted for, the
								// last first chunk is 5 and the last samples per chunk is 3.
								if(prevFirstChunk != -1)
									doneSamples +=  (curFirstChunk - prevFirstChunk)*prevSTSCSampleCount;

								prevFirstChunk = curFirstChunk;
								prevSTSCSampleCount = curSTSCSampleCount;
							}

							done+= ben;
							rem-= ben;
							bn++;
						}
						while (rem > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("", 35 - 32) + ocTrack.getContext().getOutPath() + FileChunk.toString(59 - -40, "") + doneSamples);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("", 1351 / 232) + ocTrack.getContext().getOutPath() + FileChunk.toString(43 + 33, "") + prevSTSCSampleCount);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(66 - 28, "") + ocTrack.getContext().getOutPath() + FileChunk.toString(46 - -42, "") + prevFirstChunk);
						
						stsc.setAppendCount((int)done);
						stsc.setAppendBlockCount(bn);
						stsc.setAppendSamplesAccountedFor(doneSamples);
						stsc.setAppendLastSamplesPerChunk(prevSTSCSampleCount);
						stsc.setAppendLastFirstChunk(prevFirstChunk);

						file.seek(objOffsetSave);
					}
				}
				else if(obj.getType().equals(FileChunk.toString(6 - -19, "")) ||
						obj.getType().equals(FileChunk.toString(12 + 119, "")))
				{
					// Entry width depends on the child's type: 8 bytes when it matches the string
					// tested here, otherwise 4. The flag is stored so writeAtomSTCO can widen
					// 4-byte entries.
					boolean stco64 = obj.getType().equals(FileChunk.toString(63 + 36, ""));
					
					if(action == PARSETEMP_CLOSE)
					{
						long objOffsetSave = file.getFilePointer();
						
						file.seek(objOffsetSave + 4); // skip version/flags
						byte[] b = new byte[4];
						file.readFully(b);
						long sampleCount = BufferUtils.byteArrayToLong(b, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("", 644 / 194) + ocTrack.getContext().getOutPath() + FileChunk.toString(104 - 29, "") + sampleCount);
						
						QTWriterContextTrackSTCO stco = ocTrack.getSTCO();
						int bn = 0;
						long done = 0;
						long rem = sampleCount;
						long offset = file.getFilePointer();
						do
						{				
							long ben = rem;
							if(ben > 4096)
								ben = 4096;

							stco.insertBlock(bn, Base64.substring("", -6 - 13), offset + done*(stco64 ? 8 : 4), (int)(ben*(stco64 ? 8 : 4)));
							done+= ben;
							rem-= ben;
							bn++;
						}
						while (rem > 0);
						
						stco.setAppendCount((int)done);
						stco.setAppendBlockCount(bn);
						stco.setAppend64Bit(stco64);
						
						
						file.seek(objOffsetSave);
					}
				}
				
				// Skips the child's data; readCount adds both header and data, so the loop stops
				// at the parent's end.
				QTUtils.skipBytesLong(file, obj.getDataSize());
				readCount+=obj.getDataSize();
			}
			while(readCount < objectSize);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(615 / 125, "") + ocTrack.getContext().getOutPath() + FileChunk.toString(85 + 88, "") + e.toString());
			ret = false;
		}
		
		return ret;
	}

	public static boolean loadForAppendParseMINF(int action, RandomAccessFile file, long objectSize, QTWriterContextTrack ocTrack)
	{
		boolean ret = true;
		
		try
		{
			QTAtom obj = null;
			long readCount = 0;
			
			do
			{
				obj = QTUtils.readAtomHeader(file);
				if(obj == null)
					return ret;

				readCount += obj.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(30 - -3, "") + ocTrack.getContext().getOutPath() + Base64.substring("", 170 / 42) + obj.toString());

				// Four child types are recognised but left alone; only the child handed to
				// loadForAppendParseSTBL is parsed.
				if(obj.getType().equals(Base64.substring("", 5 * 19)))
				{
				}
				else if(obj.getType().equals(Base64.substring("", 451 / 133)))
				{
				}
				else if(obj.getType().equals(Base64.substring("", 869 / 131)))
				{
				}
				else if(obj.getType().equals(Base64.substring("", 101 + 108)))
				{
				}
				else if(obj.getType().equals(Base64.substring("", 9 * 29)))
				{
					// Saving and restoring the position keeps the nested parse from disturbing
					// this walk; the skip below then moves past the child.
					long objOffsetSave = file.getFilePointer();
					
					loadForAppendParseSTBL(action,file,obj.getDataSize(),ocTrack);
					
					file.seek(objOffsetSave);
				}
				QTUtils.skipBytesLong(file, obj.getDataSize());
				readCount+=obj.getDataSize();
			}
			while(readCount < objectSize);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(14 + 45, "") + ocTrack.getContext().getOutPath() + FileChunk.toString(121 + 111, "") + e.toString());
			ret = false;
		}
		
		return ret;
	}

	public static boolean loadForAppendParseMDIA(int action, RandomAccessFile file, long objectSize, QTWriterContextTrack ocTrack)
	{
		boolean ret = true;
		
		try
		{
			QTAtom obj = null;
			long readCount = 0;
			
			do
			{
				obj = QTUtils.readAtomHeader(file);
				if(obj == null)
					return ret;

				readCount += obj.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(-54 - -8, "") + ocTrack.getContext().getOutPath() + FileChunk.toString(109 + 61, "") + obj.toString());

				if(obj.getType().equals(FileChunk.toString(11 + 55, "")))
				{
					// Version 0 puts the timescale after 4 bytes of version/flags and two 4-byte
					// times; version 1 puts it after two 8-byte times, and the duration follows in
					// 4 or 8 bytes. The values restore the track timescale and the old track
					// duration that writeAtomSTTS uses.
					if(action == PARSETEMP_OPEN)
					{
						long objOffsetSave = file.getFilePointer();
						
						byte[] b = new byte[8];
						long timeScale = 0;
						long duration = 0;
						
						int version = file.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(1319 / 229, "") + ocTrack.getContext().getOutPath() + FileChunk.toString(60 - 4, "") + version);
						if(version==0)
						{
							file.seek(objOffsetSave + 4 + 8);
							file.readFully(b,0,4);
							timeScale = BufferUtils.byteArrayToLong(b, 0, 4);
							file.readFully(b,0,4);
							duration = BufferUtils.byteArrayToLong(b, 0, 4);
						}
						else
						{
							file.seek(objOffsetSave + 4 + 16);
							file.readFully(b,0,4);
							timeScale = BufferUtils.byteArrayToLong(b, 0, 4);
							file.readFully(b,0,8);
							duration = BufferUtils.byteArrayToLong(b, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(17 + 121, "") + ocTrack.getContext().getOutPath() + Base64.substring("", -66 - -33) + timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(39 - -31, "") + ocTrack.getContext().getOutPath() + FileChunk.toString(15 * 37, "") + duration);

						ocTrack.setTimescale(timeScale);
						ocTrack.setAppendDuration(duration);
						
						file.seek(objOffsetSave);
					}		
				}
				else if(obj.getType().equals(FileChunk.toString(11 * 25, "")))
				{
					if(action == PARSETEMP_OPEN)
					{
						// The handler subtype sits 8 bytes into the body, after version/flags and
						// the component type, where writeAtomMDIAHDLR puts it. An unknown subtype
						// leaves the track type as it was.
						long objOffsetSave = file.getFilePointer();
						file.seek(objOffsetSave + 8);

						byte[] b = new byte[4];
						file.readFully(b);
						
						String type = BufferUtils.byteArrayToString(b);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("", 572 / 99) + ocTrack.getContext().getOutPath() + Base64.substring("", 279 / 71) + type);
						
						if(type.equals(Base64.substring("", 87 - 44)))
							ocTrack.setTrackType(QTWriterContextTrack.TRACK_AUDIO);
						else if(type.equals(Base64.substring("", -6 - 18)))
							ocTrack.setTrackType(QTWriterContextTrack.TRACK_VIDEO);
						else if(type.equals(FileChunk.toString(1046 / 205, "")))
							ocTrack.setTrackType(QTWriterContextTrack.TRACK_DATA);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(51 * 17, "") + ocTrack.getContext().getOutPath() + Base64.substring("", 357 / 54) + type);

						file.seek(objOffsetSave);
					}
				}
				else if(obj.getType().equals(FileChunk.toString(37 * 39, "")))
				{
				}
				else if(obj.getType().equals(Base64.substring("", 1191 / 215)))
				{
					long objOffsetSave = file.getFilePointer();
					
					loadForAppendParseMINF(action,file,obj.getDataSize(),ocTrack);
					
					file.seek(objOffsetSave);
				}
				QTUtils.skipBytesLong(file, obj.getDataSize());
				readCount+=obj.getDataSize();
			}
			while(readCount < objectSize);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(295 / 69, "") + ocTrack.getContext().getOutPath() + FileChunk.toString(135 / 32, "") + e.toString());
			ret = false;
		}
		return ret;
	}

	public static boolean loadForAppendParseTRAK(int action,RandomAccessFile file, long objectSize, QTWriterContextTrack ocTrack)
	{
		boolean ret = true;
		
		try
		{
			QTAtom obj = null;
			long readCount = 0;
			
			do
			{
				obj = QTUtils.readAtomHeader(file);
				if(obj == null)
					return ret;

				readCount += obj.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("", -21 - 61) + ocTrack.getContext().getOutPath() + FileChunk.toString(43 * 31, "") + obj.toString());

				if(obj.getType().equals(FileChunk.toString(63 * 15, "")))
				{
					if(action==PARSETEMP_OPEN)
					{
						// Skips to the width field: 4+8+8+4+8+8+36 = 76 bytes for version 0 and
						// 4+16+8+8+8+8+36 = 88 for version 1, matching the layout that
						// writeAtomTKHD writes.
						long objOffsetSave = file.getFilePointer();
						
						int version = file.read() & 0xff;
						if(version==0)
							file.seek(objOffsetSave + 4 + 8 + 8 + 4 + 8 + 8 + 36);
						else
							file.seek(objOffsetSave + 4 + 16 + 8 + 8 + 8 + 8 + 36);
						
						byte[] b = new byte[4];
						file.readFully(b);
						
						long width = BufferUtils.byteArrayToLong(b, 0, 4)>>16;
						
						file.readFully(b);
						
						long height = BufferUtils.byteArrayToLong(b, 0, 4)>>16;
						
						// Only positive values are applied, so tracks stored with zero size keep
						// their current width and height.
						if(width > 0 && height > 0)
						{
							ocTrack.setWidth((int)width);
							ocTrack.setHeight((int)height);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("", -56 - -54) + ocTrack.getContext().getOutPath() + FileChunk.toString(106 - 45, "") + width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("", 114 - 20) + ocTrack.getContext().getOutPath() + Base64.substring("", 63 * 3) + height);

						file.seek(objOffsetSave);
					}
				}
				else if(obj.getType().equals(Base64.substring("", -16 - -58)))
				{
					long objOffsetSave = file.getFilePointer();

					loadForAppendParseMDIA(action,file,obj.getDataSize(),ocTrack);

					file.seek(objOffsetSave);
				}
				QTUtils.skipBytesLong(file, obj.getDataSize());
				readCount+=obj.getDataSize();
			}
			while(readCount < objectSize);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 383 / 86) + ocTrack.getContext().getOutPath() + Base64.substring("", 21 - 29) + e.toString());
			ret = false;
		}
		return ret;
	}

	public static boolean loadForAppendParseMOOV(int action,RandomAccessFile file, long objectSize, QTWriterContext oc)
	{
		boolean ret = true;
		
		try
		{
			QTAtom obj = null;
			long readCount = 0;
			
			do
			{
				// The position before the header is kept, so a track's recorded item starts at its
				// header.
				long objOffset = file.getFilePointer();
				obj = QTUtils.readAtomHeader(file);
				if(obj == null)
					return ret;

				long objOffsetSave;
				readCount += obj.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("", 11 * 5) + oc.getOutPath() + FileChunk.toString(40 + 59, "") + obj.toString());

				// Same layout as the media header, read in the OPEN pass into the context
				// timescale and the old movie duration that writeAtomSTTS uses.
				if(obj.getType().equals(FileChunk.toString(59 * 9, "")))
				{
					if(action==PARSETEMP_OPEN)
					{
						objOffsetSave = file.getFilePointer();
						
						byte[] b = new byte[8];
						long timeScale = 0;
						long duration = 0;
						
						int version = file.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("", 30 - -38) + oc.getOutPath() + FileChunk.toString(23 - -50, "") + version);
						if(version==0)
						{
							file.seek(objOffsetSave + 4 + 8);
							file.readFully(b,0,4);
							timeScale = BufferUtils.byteArrayToLong(b, 0, 4);
							file.readFully(b,0,4);
							duration = BufferUtils.byteArrayToLong(b, 0, 4);
						}
						else
						{
							file.seek(objOffsetSave + 4 + 16);
							file.readFully(b,0,4);
							timeScale = BufferUtils.byteArrayToLong(b, 0, 4);
							file.readFully(b,0,8);
							duration = BufferUtils.byteArrayToLong(b, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(59 * 53, "") + oc.getOutPath() + FileChunk.toString(-50 - 31, "") + timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("", 94 / 31) + oc.getOutPath() + Base64.substring("", -7 - -47) + duration);

						oc.setTimescale(timeScale);
						oc.setAppendDuration(duration);
						
						file.seek(objOffsetSave);
					}
				}
				else if(obj.getType().equals(Base64.substring("", 34 - 36)))
				{
					if(action==PARSETEMP_OPEN)
					{
						// Each track atom gets a new track of unknown type that records where the
						// atom lies in this file, so flushForAppend can parse it again with
						// PARSETEMP_CLOSE. The atom size is cast to int.
						QTWriterContextTrack ocTrack = new QTWriterContextTrack(oc,QTWriterContextTrack.TRACK_UNKNOWN);
						QTWriterTmpItem atomItem = new QTWriterTmpItem(Base64.substring("", 35 + 23),objOffset,(int)obj.getSize());

						atomItem.setHeaderSize((int)obj.getHeaderSize());
						
						ocTrack.setTrakAtomTmpItem(atomItem);

						objOffsetSave = file.getFilePointer();
						
						loadForAppendParseTRAK(action,file,obj.getDataSize(),ocTrack);
	
						file.seek(objOffsetSave);
	
						// Only tracks whose handler subtype was recognised are added; the rest are
						// dropped, and their tables are not written again.
						if(ocTrack.getTrackType()!=QTWriterContextTrack.TRACK_UNKNOWN)
						{
							// derive the chunk count of the previous file
							QTWriterContextTrackSTSC stsc = ocTrack.getSTSC();
							// The last run covers the samples that earlier runs do not. With 55
							// samples, 40 accounted for and 3 per chunk, that is 5 more chunks, so
							// the chunk count is 5 + 5 - 1 = 9. A remainder that does not divide
							// evenly is logged as a warning.
							long remSampleCount = ocTrack.getAppendSampleCount()-stsc.getAppendSamplesAccountedFor();
							long remChunkCount = remSampleCount/stsc.getAppendLastSamplesPerChunk();
							if(remSampleCount != remChunkCount*stsc.getAppendLastSamplesPerChunk())
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.substring("", 26 + 24) + oc.getOutPath() + FileChunk.toString(102 - 76, "") + remSampleCount + FileChunk.toString(14 + 51, "") + remChunkCount + Base64.substring("", 53 * 55) + stsc.getAppendLastSamplesPerChunk() + Base64.substring("", 24 - 36) + ocTrack.getAppendSampleCount() + Base64.substring("", 548 / 111) + stsc.getAppendSamplesAccountedFor());
	
							long chunkCount = stsc.getAppendLastFirstChunk() + remChunkCount - 1;
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("", 56 - -12) + oc.getOutPath() + Base64.substring("", 25 * 7) + chunkCount);
							ocTrack.setAppendChunkCount(chunkCount);
	
							oc.addTrack(ocTrack);
						}
					}
				}
				QTUtils.skipBytesLong(file, obj.getDataSize());
				readCount+=obj.getDataSize();
			}
			while(readCount < objectSize);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(674 / 109, "") + oc.getOutPath() + Base64.substring("", 4 + 68) + e.toString());
			ret = false;
		}
		
		return ret;
	}

	public static boolean flush(RandomAccessFile file, RandomAccessFile fileIn, QTWriterContext oc)
	{
		// Append mode patches the old data atom and reads the remaining old tables; a new file
		// only closes its data atom.
		if(oc.isAppend())
			return flushForAppend(file,fileIn,oc);
		else
			return flushForNew(file,fileIn,oc);
	}

	public static boolean flushForNew(RandomAccessFile file, RandomAccessFile fileIn, QTWriterContext oc)
	{
		// The context's own flush runs first, so anything it writes lands inside the data atom
		// before writeStopMDAT pops the start pushed by writeNewFileHeader and measures it.
		oc.flush(file);

		writeStopMDAT(file,oc);
		return true;
	}

	public static boolean flushForAppend(RandomAccessFile file, RandomAccessFile fileIn, QTWriterContext oc)
	{		
		oc.flush(file);

		// The data atom began in the old file, so its size is patched at its recorded offset
		// instead of being popped from the stack.
		writeAppendMDAT(file,oc);

		Iterator<QTWriterContextTrack> itq = oc.getTracks().iterator();
		QTWriterContextTrack ocTrack;
		QTWriterTmpItem atomItem;
		while (itq.hasNext())
		{
			ocTrack = itq.next();
				
			atomItem = ocTrack.getTrakAtomTmpItem();
			if(atomItem != null)
			{
				
				try
				{
					// fileIn must be the file the offsets were recorded against, which is the
					// temporary copy that loadForAppend parsed. Parsing starts after the track
					// header and covers size minus header bytes.
					fileIn.seek(atomItem.getOffset() + atomItem.getHeaderSize());
					
					loadForAppendParseTRAK(PARSETEMP_CLOSE,fileIn,atomItem.getSize() - atomItem.getHeaderSize(),ocTrack);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(60 + 88, "") + oc.getOutPath() + Base64.substring("", -58 - 36) + e.toString());
				}
			}
		}
		

		// Returns true even if a track parse failed; such failures are only logged.
		return true;
	}

	public static boolean loadForAppend(RandomAccessFile file,RandomAccessFile fileTmp, QTWriterContext oc)
	{
		boolean ret = false;
		QTAtom objMdat = null;
		QTAtom objMoov = null;

		try
		{
			QTAtom obj = null;
			long fileLength = file.length();

			// An empty file cannot be appended to, so ret stays false.
			if(fileLength == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(483 / 90, "") + oc.getOutPath() + Base64.substring("", 103 + 6));
				return ret;
			}
			
			file.seek(0);
			int heurCount = 0;
			// Scans the top-level atoms from the start, remembering the last atom of each of two
			// types: the data atom, kept in the context for writeAppendMDAT, and the one whose
			// offset goes to setMoovAppendOffset.
			do
			{
				obj = QTUtils.readAtomHeader(file);
				if(obj == null)
					break;

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("", 469 / 104) + oc.getOutPath() + FileChunk.toString(330 / 105, "") + obj.toString());
				if(obj.getType().equals(FileChunk.toString(517 / 144, "")))
				{
					oc.setMdatAppendOffset(obj.getOffset());
					oc.setMdatAppendAtom(obj);
					objMdat = obj;
				}
				else if(obj.getType().equals(Base64.substring("", 36 + 24)))
				{
					oc.setMoovAppendOffset(obj.getOffset());
					objMoov = obj;
				}

				// A negative data size, or more than 100 top-level atoms, ends the scan instead of
				// skipping by a bogus amount.
				if(obj.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 41 * 31) + oc.getOutPath() + FileChunk.toString(50 - 3, "") + obj.getDataSize());
					break;
				}
				
				if(++heurCount>100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 23 + 79) + oc.getOutPath() + FileChunk.toString(14 - 2, "") + heurCount);
					break;
				}
				
				QTUtils.skipBytesLong(file, obj.getDataSize());
					
			}
			while(file.getFilePointer() < fileLength);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(-45 - -8, "") + oc.getOutPath() + Base64.substring("", 1245 / 204) + e.toString());
		}
		
		if(objMdat == null)
		{
			// Without both atoms the file cannot be continued, so ret is false.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.substring("", 625 / 204) + oc.getOutPath() + Base64.substring("", 890 / 184));
			return ret;
		}
		
		if(objMoov == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(1584 / 229, "") + oc.getOutPath() + Base64.substring("", 1444 / 227));
			return ret;			
		}
		
		// The context decides whether that atom lies before the data atom; if it does, appending
		// is refused.
		if(oc.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(41 * 19, "") + oc.getOutPath() + Base64.substring("", 902 / 201));
			return ret;			
		}

		// The full atom length, header included, to be copied byte for byte.
		long writeObjectSize = objMoov.getHeaderSize()+ objMoov.getDataSize() ;
		
		try
		{
			file.seek(objMoov.getOffset());
			
			// The copy goes at the end of the temporary file, after an 8-byte record of four type
			// characters followed by a 32-bit length. The length is cast to int, so only its low
			// 32 bits are stored.
			fileTmp.seek(fileTmp.length());
			
			byte[] b = new byte[8];
			System.arraycopy(Base64.substring("", 10 - 5).getBytes(),0, b, 0, 4);
			BufferUtils.intToByteArray((int)writeObjectSize, b, 4, 4);
			
			fileTmp.write(b);
			
			long objOffset = fileTmp.getFilePointer();
			int tsgRead = 0;

			b = new byte[MOOVCOPYBUFFERSIZE];

			// Copies in 49152-byte pieces, so a 100000-byte atom moves as 49152, 49152 and 1696
			// bytes. readFully throws if the old file ends early, which leaves writeObjectSize
			// above zero.
			do
			{
				int len = (int)writeObjectSize;
				if(len > b.length)
					len = b.length;
				file.readFully(b, 0, len);
				fileTmp.write(b, 0, len);
				writeObjectSize-= len;
				tsgRead += len;
			}
			while (writeObjectSize > 0);
			
			
			// objOffset points just past the 8-byte record, at the copied atom's own header; the
			// item lets later parsing find the copy.
			QTWriterTmpItem atomItem = new QTWriterTmpItem(FileChunk.toString(43 * 3, ""),objOffset,tsgRead);
			atomItem.setHeaderSize((int)objMoov.getHeaderSize());

			oc.setMoovAtomTmpItem(atomItem);

			fileTmp.seek(atomItem.getOffset() + atomItem.getHeaderSize());

			// The OPEN pass runs over the copy, starting after its header, so tracks record
			// offsets in fileTmp.
			loadForAppendParseMOOV(PARSETEMP_OPEN,fileTmp,objMoov.getDataSize(),oc);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(69 + 21, "") + oc.getOutPath() + Base64.substring("", 78 - 10) + e.toString());
		}
		
		try
		{
			// Leaves the temporary file positioned at its end.
			fileTmp.seek(fileTmp.length());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", -64 - 54) + oc.getOutPath() + FileChunk.toString(66 + 117, "") + e.toString());
		}
		
		// A non-zero value means the copy stopped part way.
		if(writeObjectSize != 0)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.substring("", 43 * 25) + oc.getOutPath() + Base64.substring("", 236 / 34));
			return ret; // false, moov atom not correct
		}
		
		// End of the data atom: offset plus header plus data. Truncating there drops the copied
		// atom and everything after it, so new media follows the old media directly. Offset 40, a
		// 16-byte header and 1000000 data bytes give a length of 1000056.
		writeObjectSize = objMdat.getOffset() + objMdat.getHeaderSize() + objMdat.getDataSize();
		long newLength = 0;
		try
		{
			file.seek(writeObjectSize);
			file.setLength(writeObjectSize);
			newLength = file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(-63 - 16, "") + oc.getOutPath() + Base64.substring("", 934 / 182) + e.toString());
		}
		
		// If setting the length failed, newLength stays 0 or differs, and append mode is not
		// switched on.
		if(newLength != writeObjectSize)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(42 - 47, "") + oc.getOutPath() + FileChunk.toString(23 - 10, ""));
			return ret; // false, file error
		}
		
		// Only once every check passes does the context enter append mode, which flush,
		// writeAtomSTTS, writeAtomCTTS and writeAtomSTCO check.
		oc.setIsAppend(true);

		return true;
	}

	public static void writeNewFileHeader(RandomAccessFile file,QTWriterContext oc)
	{
		try
		{
			// In this order, the 8-byte atom from writeAtomWIDE sits right before the data
			// placeholder, where stopAtom's extended-header path looks. The data atom stays open
			// on the context stack until flushForNew closes it.
			writeAtomFTYP(file,oc);
			writeAtomWIDE(file,oc);
			writeStartMDAT(file,oc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 44 - -51) + oc.getOutPath() + FileChunk.toString(-30 - -25, "") + e.toString());
		}
	}

	public static void writeMOOVAtom(RandomAccessFile file,QTWriterContext oc)
	{
		try
		{
			// Opens the container and writes the movie header before any track.
			writeStartMOOV(file,oc);
			writeAtomMVHD(file,oc);

			Iterator<QTWriterContextTrack> itq = oc.getTracks().iterator();
			QTWriterContextTrack ocTrack;
			int id = 0;
			while (itq.hasNext())
			{
				ocTrack = itq.next();
				// Tracks with no samples are skipped and use no ID, so the written track IDs stay
				// contiguous from 1.
				if(ocTrack.getTotalSampleCount()<=0)
					continue;

				writeStartTRAK(file,oc,ocTrack);
				writeAtomTKHD(file,oc,ocTrack,id);
				writeStartMDIA(file,oc,ocTrack);
				writeAtomMDHD(file,oc,ocTrack);
				writeAtomMDIAHDLR(file,oc,ocTrack);
				writeStartMINF(file,oc,ocTrack);

				// Video, audio and data tracks each get their own media header; any other type
				// gets none.
				switch(ocTrack.getTrackType())
				{
					case QTWriterContextTrack.TRACK_VIDEO:
						writeAtomMINFVMHD(file,oc,ocTrack);
						break;
					case QTWriterContextTrack.TRACK_AUDIO:
						writeAtomMINFSMHD(file,oc,ocTrack);
						break;
					case QTWriterContextTrack.TRACK_DATA:
						writeAtomMINFNMHD(file,oc,ocTrack);
						break;
				}

				writeAtomMINFDINF(file,oc,ocTrack);
				writeStartSTBL(file,oc,ocTrack);
				// id also becomes the ES ID, id + 1, inside an audio descriptor.
				writeAtomSTSD(file,oc,ocTrack,id);
				writeAtomSTTS(file,oc,ocTrack);
				writeAtomCTTS(file,oc,ocTrack);
				writeAtomSTSC(file,oc,ocTrack);
				writeAtomSTSZ(file,oc,ocTrack);
				writeAtomSTCO(file,oc,ocTrack);

				if(ocTrack.isVideo())
					writeAtomSTSS(file,oc,ocTrack);

				// Closing in the reverse order of opening keeps the start stack balanced.
				writeStopSTBL(file,oc,ocTrack);
				writeStopMINF(file,oc,ocTrack);
				writeStopMDIA(file,oc,ocTrack);
				writeStopTRAK(file,oc,ocTrack);
				id++;
			}

			writeStopMOOV(file,oc);

			// A version 1 header is written only when a duration reached 2^32; this is logged as a
			// warning once the container is done.
			if(oc.getHighestAtomVersion() >= 1)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(3 - -63, "") + oc.getOutPath() + Base64.substring("", -31 + 101));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(53 + 19, "") + oc.getOutPath() + FileChunk.toString(-46 - 57, "") + e.toString());
		}
	}

	// -- sample extraction utilities

	public static void extractMP3CodecInfoFromPacket(byte[] data, QTWriterContextTrack track)
	{
		try
		{
			// The first byte is a codec header, and the rest is parsed as an MP3 frame for sample
			// rate and channel count. An empty array makes the length negative, and the exception
			// is logged.
			int skipSize = 1; // codec header byte
			byte[] b = new byte[data.length - skipSize];
			System.arraycopy(data, skipSize, b, 0, b.length);
			
			QTWriterContextTrackCodecConfig cfg = new QTWriterContextTrackCodecConfig();
			
 			cfg.extractAudioDataFromMP3Frame(b);
			
 			track.addCodecConfig(cfg);
 			
 			track.setSampleType(QTWriterContextTrack.SAMPLE_MP3);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("", 669 / 122) + cfg.getAudioSampleRate() + Base64.substring("", 1 - 13) + cfg.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(1216 / 227, "") + track.getContext().getOutPath() + Base64.substring("", -60 - 7) + e.toString());
		}
	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		try
		{
			// Packets under 4 bytes are ignored. The first 2 bytes are dropped, and the rest
			// becomes the decoder config that writeAtomSTSD wraps in descriptor tag 5.
			int skipSize = 2; // bytes
			byte[] b;
			AMFPacket pkt = stream.getAudioCodecConfigPacket(timecode);
			if(pkt == null || pkt.getSize()<4)
				return;
			
			byte[] data = pkt.getData();
			b = new byte[data.length - skipSize];
			System.arraycopy(data, skipSize, b, 0, b.length);
			QTWriterContextTrackCodecConfig cfg = new QTWriterContextTrackCodecConfig();
			
			cfg.setAACCodecConfig(b);
			track.addCodecConfig(cfg);
			track.setSampleType(QTWriterContextTrack.SAMPLE_AAC);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(55 * 27, "") + cfg.getAudioSampleRate() + FileChunk.toString(406 / 71, "") + cfg.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 60 + 5) + track.getContext().getOutPath() + FileChunk.toString(33 * 19, "") + e.toString());
			e.printStackTrace();
		}

	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		try
		{
			// Packets under 5 bytes are ignored. The first 5 bytes are dropped, and the rest
			// becomes the bytes written into the nested atom of the visual sample entry.
			int skipSize = 5; // bytes
			byte[] b;
			AMFPacket pkt = stream.getVideoCodecConfigPacket(timecode);
			if(pkt == null || pkt.getSize()<5)
				return;
			
			byte[] data = pkt.getData();
			b = new byte[data.length - skipSize];
			System.arraycopy(data, skipSize, b, 0, b.length);
			QTWriterContextTrackCodecConfig cfg = new QTWriterContextTrackCodecConfig();
			
			cfg.setH264CodecConfig(b);
			track.addCodecConfig(cfg);
				track.setSampleType(QTWriterContextTrack.SAMPLE_H264);
				// The parsed info is used only for the debug log.
				H264CodecConfigInfo cfgInfo = cfg.getH264CodecConfigInfo();
			if(cfgInfo != null)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("", 9 * 31) + cfgInfo.toString());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(994 / 184, "") + track.getContext().getOutPath() + FileChunk.toString(-5 - 28, "") + e.toString());
		}
	}
}
