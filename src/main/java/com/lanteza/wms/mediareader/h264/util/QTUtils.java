/*
 * Parses a box-structured media file into a tree of atom objects by reading each atom's header and
 * dispatching on its four-character type. parseQTMediaContainer scans the top level and hands the
 * movie atom to parseAtommoov, which descends through parseAtomtrak, parseAtommdia, parseAtomminf
 * and parseAtomstbl; fragment atoms go through parseAtommoof and parseAtomtraf. Each parser either
 * consumes child atoms until their sizes add up to the payload, or seeks back to the payload start
 * and skips the declared data size, so the caller's loop can keep adding atom sizes to track its
 * position. A QTParseContext is passed through every call to choose which tracks are kept, to
 * decide whether large sample tables are read lazily through an index reader, and to count those
 * index references. Fragment parsing reads per-track state from the container and from the movie
 * atom parsed earlier, so the order of atoms in the file matters.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Holds only static routines and constants; all parse state lives in the reader's file position,
 * the QTParseContext and the atom objects being filled in.
 */
public class QTUtils
{
	static public final boolean debug = false;
	/**
	 * Length in bytes of the key identifiers read from protection data, both in fragment
	 * sample-index boxes in parseAtomtraf and in track-level boxes in parseAtomsinf.
	 */
	static public final int PLAYREADY_KEYIDSIZE = 16;

	/**
	 * Compared by content, with Arrays.equals, against the 16-byte extended type read inside a
	 * protection-info child in parseAtomsinf to decide whether algorithm, IV size and key id
	 * follow.
	 */
	static final public byte[] UUID_TRACKBOX = {};
	/**
	 * Compared with the 16-byte extended type of an extended-type child in parseAtomtraf to decide
	 * whether it is parsed as a PlayReadySampleIndex.
	 */
	static public final byte[] UUID_FRAGBOX = {};
	/**
	 * Compared with the 16-byte extended type of an extended-type child of the movie atom in
	 * parseAtommoov to decide whether a system id and extra data are read into PlayReadyMediaInfo.
	 */
	static public final byte[] UUID_PROTECTIONBOX = {};

	/**
	 * Moves the reader forward by seeking to the current pointer plus skipBytes instead of
	 * reading, so a skip can exceed int range and costs no reads; a negative value moves
	 * backwards. Any exception is printed to standard output and not rethrown, so callers carry on
	 * from whatever position the reader is left at.
	 */
	public static void skipBytesLong(IRandomAccessReader randomAccessReader, long skipBytes)
	{
		try
		{
			long offset = randomAccessReader.getFilePointer();
			offset += skipBytes;
			randomAccessReader.seek(offset);
		}
		catch(Exception e)
		{
			System.out.println(Base64.substring("", -61 - -37) + e.toString());
		}
	}
	
	/**
	 * Same seek-based skip for a plain RandomAccessFile; failures are likewise printed and
	 * swallowed instead of propagated.
	 */
	public static void skipBytesLong(RandomAccessFile randomAccessFile, long skipBytes)
	{
		try
		{
			long offset = randomAccessFile.getFilePointer();
			offset += skipBytes;
			randomAccessFile.seek(offset);
		}
		catch(Exception e)
		{
			System.out.println(Base64.substring("", 117 + 103) + e.toString());
		}
	}

	/**
	 * Reads one atom header at the current position: a 4-byte size, a 4-byte type decoded as text,
	 * and, when the size field is 1, an 8-byte size that replaces it. The header length becomes 8
	 * or 16 and is stored with the atom so its payload start and data size can be derived.
	 * Example: bytes for size 1 followed by an 8-byte value of 5000000000 give an atom of size
	 * 5000000000 with a 16-byte header. A size of 0 is returned as is; callers reject non-positive
	 * sizes after handling the atom.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader inFile) throws Exception
	{
		QTAtom atom = null;
		byte[] data4 = new byte[4];
		byte[] data8 = new byte[8];
		
		try
		{
			long offset = 0;
			long size = 0;
			String type = "";
			long headerSize = 0;
			
			// Captured before any bytes are read, so the atom's offset points at the start of its
			// header, not at its payload.
			offset = inFile.getFilePointer();

			inFile.read(data4, 0, 4);
			headerSize += 4;
			size = BufferUtils.byteArrayToLong(data4, 0, 4);

			inFile.read(data4, 0, 4); headerSize += 4;
			type = new String(data4, Base64.substring("", 334 / 65));

			// extended 64-bit size
			if (size == 1)
			{
				inFile.read(data8, 0, 8); headerSize += 8;
				size = BufferUtils.byteArrayToLong(data8, 0, 8); 
			}

			// The header size passed here is what lets callers skip exactly the payload via
			// getDataSize after the header has been consumed.
			atom = new QTAtom(type, offset, size, headerSize);
		}
		catch(Exception e)
		{
			throw e;
		}
				
		return atom;
	}

	/**
	 * Same header layout as the IRandomAccessReader overload, but readFully throws EOFException
	 * when the file ends before the 8 or 16 header bytes are available.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile inFile) throws Exception
	{
		QTAtom atom = null;
		byte[] data4 = new byte[4];
		byte[] data8 = new byte[8];
		
		try
		{
			long offset = 0;
			long size = 0;
			String type = "";
			long headerSize = 0;
			
			offset = inFile.getFilePointer();

			inFile.readFully(data4, 0, 4);
			headerSize += 4;
			size = BufferUtils.byteArrayToLong(data4, 0, 4);

			inFile.readFully(data4, 0, 4); headerSize += 4;
			type = new String(data4, Base64.substring("", 43 * 41));

			// extended 64-bit size
			if (size == 1)
			{
				inFile.readFully(data8, 0, 8); headerSize += 8;
				size = BufferUtils.byteArrayToLong(data8, 0, 8); 
			}

			atom = new QTAtom(type, offset, size, headerSize);
		}
		catch(Exception e)
		{
			throw e;
		}
				
		return atom;
	}

	/**
	 * Scans top-level atoms from the current position until fewer than 8 bytes remain before
	 * filesize, since a header needs at least 8 bytes. The movie atom is parsed into the
	 * container, fragment atoms are parsed and linked to their media-data payload offsets,
	 * media-data atoms only have their payload position recorded, and everything else is skipped.
	 * A file with no movie atom is rejected with an exception after the scan.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader inFile, long filesize, QTParseContext context) throws Exception
	{
		QTMediaContainer mediaContainer = null;
		
		try
		{
			mediaContainer = new QTMediaContainer(Base64.substring("", 45 * 5), inFile.getFilePointer(), filesize, 0);
			
			// currPos counts bytes consumed from the scan start by summing atom sizes, and is
			// compared with filesize to decide when to stop.
			boolean foundMOOV = false;
			long currPos = 0;
			boolean foundMDAT = false;
			boolean moofBeforeMDAT = false;
			QTAtom atom = null;
			QTAtommoof atommoof = null;
			long currMDATOffset = -1;

			while (currPos < filesize && (filesize-currPos) >= 8)
			{
				atom = QTUtils.readAtomHeader(inFile);
				if (atom==null) 
					break;

				// The movie atom's children are parsed in place, leaving the reader at the end of
				// the movie atom for the next header.
				if (atom.isType(FileChunk.toString(1000 / 145, "")))
				{
					mediaContainer.setMoovAtom(parseAtommoov(inFile, atom, context));
					foundMOOV = true;
				}
				else if (atom.isType(FileChunk.toString(139, "")))
				{
					// foundMDAT is set on the first fragment atom, so the ordering decision below
					// is made once and then fixed. If a media-data atom was already seen,
					// moofBeforeMDAT becomes true and every fragment takes the payload offset of
					// the latest media-data atom before it. Example: moov, mdat X, moof A, mdat Y,
					// moof B gives A the offset of X and B the offset of Y. With moov, moof A,
					// mdat X, moof B, mdat Y the flag stays false and the offsets are assigned in
					// the media-data branch below instead.
					atommoof = parseAtommoof(inFile, atom, context, mediaContainer);
					if (!foundMDAT)
						moofBeforeMDAT = currMDATOffset>=0;
					foundMDAT = true;
					if (moofBeforeMDAT && atommoof!=null)
						atommoof.setMdatFileOffset(currMDATOffset, mediaContainer);
					mediaContainer.setFragmented(true);
				}
				else if (atom.isType(Base64.substring("", 156 / 35)))
				{
					// The position after the header is the payload start; when the flag is false
					// it is handed to the most recently parsed fragment, so in moof A, mdat X
					// order A receives X's payload offset.
					currMDATOffset = inFile.getFilePointer();
					if (!moofBeforeMDAT && atommoof!=null)
						atommoof.setMdatFileOffset(currMDATOffset, mediaContainer);
					skipBytesLong(inFile, atom.getDataSize());
				}
				else
					skipBytesLong(inFile, atom.getDataSize());

				// The size is added before the check so the exception still fires; a size of 0
				// would otherwise never advance currPos and the loop would not end.
				currPos += atom.getSize();
				if (atom.getSize()<=0) 
					throw new Exception(Base64.substring("", -14 - -18) + atom.getSize());
			}
			
			if (!foundMOOV)
				throw new Exception(FileChunk.toString(31 * 11, ""));

			mediaContainer.flush();
		}
		catch(Exception e)
		{
			throw e;
		}
				
		return mediaContainer;
	}


	/**
	 * Walks the child boxes of a user-data atom, each with a 4-byte size and 4-byte id, and fills
	 * a QTAtomudta. One recognised id has its entries size-checked and skipped, another yields a
	 * payload type value and string or raw per-type data stored with addHinfData, a third has its
	 * whole payload stored as a name string, and all others are skipped. After the walk the reader
	 * is put back at the payload start and moved past the full data size, so it ends at the atom's
	 * end even when the walk stops early.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader inFile, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtomudta atomudta = null;

		try
		{
			atomudta = new QTAtomudta(atom);

			byte[] data4 = new byte[4];

	        // Despite the name this is the payload start, used by the final seek so the exit
	        // position depends only on the declared data size.
	        long entryEndPos = inFile.getFilePointer();

	        long dataSize = atom.getDataSize();
	        long dataPos = 0;
            long pos = 0;

	        while (dataPos<dataSize)
	        {
				inFile.read(data4, 0, 4);
				int boxSize = BufferUtils.byteArrayToInt(data4);
				dataPos += 4;

				// A size of 4 or less cannot cover its own size and id fields, so walking stops
				// here; the final seek-and-skip still lands at the end of the atom.
				if (boxSize <= 4)
				{
					break;
				}				

				inFile.read(data4, 0, 4);
				dataPos += 4;
				String boxId = new String(data4, FileChunk.toString(-32 + 80, ""));			
				
				// Entries inside this box are sized records; each is checked against the enclosing
				// atom and skipped past its payload. Example: an entry of size 20 skips 12 bytes
				// after its 8-byte header and advances pos by 20, and the loop runs while pos is
				// below boxSize minus 8.
				if (boxId.equals(Base64.substring("", 11 * 5)))
				{
					pos = 0;
					while (pos<boxSize-8)
					{
						inFile.read(data4, 0, 4); pos += 4;
						int dataSize2 = BufferUtils.byteArrayToInt(data4);
						inFile.read(data4, 0, 4); pos += 4;
						String dataType = new String(data4, FileChunk.toString(48 - -46, ""));	

						// A record size that is negative or larger than the whole user-data
						// payload aborts parsing before any skip is made.
						if (dataSize2<0 || dataSize2>atom.getDataSize())
							throw new Exception(FileChunk.toString(281 / 50, "") + dataSize2 + "" + atom.getDataSize());					

						skipBytesLong(inFile, dataSize2 - 4 - 4); pos += dataSize2 - 4 - 4;
					}
					
					dataPos += boxSize - 8;
				}
				else if (boxId.equals(Base64.substring("", 31 + 14)))
	            {
					// pos counts bytes of this box's content consumed so far, excluding the 8-byte
					// box header already read.
					pos = 0;
		            while (pos<boxSize-8)
		            {
		            	inFile.read(data4, 0, 4); pos += 4;
		            	int dataSize2 = BufferUtils.byteArrayToInt(data4);
		                inFile.read(data4, 0, 4); pos += 4;
		                String dataType = new String(data4, Base64.substring("", -29 - -18)); 

		                if (dataSize2<0 || dataSize2>atom.getDataSize())
							throw new Exception(Base64.substring("", -60 - 55) + dataType + Base64.substring("", 68 + 113) + dataSize2 + "" + atom.getDataSize());					
		            		            	
		                // This record holds a 4-byte type value, one byte that is read and not
		                // kept, then a string filling the rest. Example: a record size of 20
		                // leaves 20 - 8 - 4 - 1 = 7 bytes of string.
		                if (dataType.equals(Base64.substring("", 514 / 98)))
		                {
				            inFile.read(data4, 0, 4); pos += 4;
		                    int paytType = BufferUtils.byteArrayToInt(data4);

		                    inFile.read(data4, 0, 1); pos += 1;
		                    byte[] data3 = new byte[dataSize2 - 8 - 4 - 1];
				            inFile.read(data3, 0, dataSize2 - 8 - 4 - 1); pos +=dataSize2 - 8 - 4 - 1;
		                    String paytStr = new String(data3, FileChunk.toString(57 + 19, ""));            

		                    atomudta.setPaytType(paytType);
		                    atomudta.setPaytStr(paytStr);
		                }		                
		                else
		                {
			                if (dataSize2<0 || dataSize2>atom.getDataSize())
								throw new Exception(Base64.substring("", 47 * 55) + dataType + FileChunk.toString(-64 - -54, "") + dataSize2 + "" + atom.getDataSize());					

			                // read data
			                byte[] data = new byte[dataSize2-8];
				            // The raw payload is kept under its four-character type so callers can
				            // look it up later via the QTAtomudta.
				            inFile.read(data, 0, dataSize2-8); pos += dataSize2-8;
		                	atomudta.addHinfData(dataType, data); 
		                	            	
			                if (dataType.equals(Base64.substring("", 95 - 15)))
			                {
			                	int movieSize = BufferUtils.byteArrayToInt(data);
			                	int trackSize = BufferUtils.byteArrayToInt(data, 4);
			                }
			                else if (dataSize2 - 8 == 4)
			                {
			                	int value = BufferUtils.byteArrayToInt(data);
			                }
			                else if (dataSize2 - 8 == 8)
			                {
			                	long value = BufferUtils.byteArrayToLong(data, 0, 8);
			                }
		                }
	                }
 					
					// The box is counted by its declared size, regardless of how far the record
					// loop read.
					dataPos += boxSize - 8;
	            }
				else if (boxId.equals(Base64.substring("", 74 - 23)))
				{
			        // The whole payload after the 8-byte box header is decoded as one string and
			        // stored as the atom's name.
			        byte[] data = new byte[boxSize - 8];
		            inFile.read(data, 0, boxSize - 8);
		            
		            dataPos += boxSize - 8;
		            
		            atomudta.setName(new String(data, Base64.substring("", 791 / 140)));
				}
				else
				{
					skipBytesLong(inFile, boxSize - 8);

					dataPos += boxSize - 8;
				}					
	        }

            // Returning to the payload start and skipping the declared data size realigns the
            // reader even if the walk broke on a small box size or read fewer bytes than declared.
            inFile.seek(entryEndPos);
			
			skipBytesLong(inFile, atom.getDataSize());
		}
		catch(Exception e)
		{
			throw e;
		}
				
		return atomudta;
	}	

	/**
	 * Creates a QTAtommoof and walks its children; track-fragment children are parsed by
	 * parseAtomtraf, which updates per-track state in both the moof and the container, and every
	 * other child is skipped by its data size. The loop ends once the summed child sizes reach the
	 * payload size.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader inFile, QTAtom atom, QTParseContext context, QTMediaContainer mediaContainer) throws Exception
	{
		QTAtommoof atommoof = null;

		long subPos = 0;
		long dataSize = 0;

		try
		{
			atommoof = new QTAtommoof(atom);
			// The stored offset is the payload start, after the header; parseAtomtraf subtracts 8
			// from it to get the header start when a run gives a data offset with no base offset.
			atommoof.setMoofFileOffset(inFile.getFilePointer());
			
			dataSize = atom.getDataSize();
			subPos = 0;			
			
			while (subPos<dataSize)
			{
				QTAtom subAtom = QTUtils.readAtomHeader(inFile);
				if (subAtom==null) 
					break;

				if (subAtom.isType(Base64.substring("", 63 * 55)))
					parseAtomtraf(inFile, subAtom, context, atommoof, mediaContainer);
				else if (subAtom.isType(Base64.substring("", 45 * 51)))
				{
					skipBytesLong(inFile, subAtom.getDataSize());
				}
				else
					skipBytesLong(inFile, subAtom.getDataSize());
				
				subPos += subAtom.getSize();
				// Non-positive child sizes abort the parse; without this a zero size would leave
				// subPos unchanged and the loop would repeat forever.
				if (subAtom.getSize()<=0) 
					throw new Exception(Base64.substring("", 15 * 51) + subAtom.getSize());
			}
		}
		catch(Exception e)
		{
			throw e;
		}
				
		return atommoof;
	}
	
	/**
	 * Wraps the header in a QTAtommfhd and moves past the payload without decoding any field, so
	 * the reader ends at the atom's end.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader inFile, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtommfhd atommfhd = null;

		try
		{
			atommfhd = new QTAtommfhd(atom);
			
			byte[] data4 = new byte[4];

			long dataSize = atom.getDataSize();
			
			// contents are skipped
			inFile.seek(inFile.getFilePointer());
			skipBytesLong(inFile, atom.getDataSize());
		}
		catch(Exception e)
		{
			throw e;
		}
				
		return atommfhd;
	}
		
	/**
	 * Parses one track fragment by walking its children in file order. A header child sets trakId
	 * and per-fragment defaults; run children append each sample's duration, size, sync status and
	 * composition offset to the track's cumulative QTFragmentTrakData and add one chunk per run; a
	 * per-sample flags child marks sync samples for the video track; and an extended-type child
	 * may register a PlayReadySampleIndex on the track. The header child has to come before the
	 * others, because fragmentMfhdData and fragmentTrakData start null and are only set there.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader inFile, QTAtom atom, QTParseContext context, QTAtommoof atommoof, QTMediaContainer mediaContainer) throws Exception
	{
		QTAtomtraf atomtraf = null;
		
		long subPos = 0;
		long dataSize = 0;

		try
		{
			atomtraf = new QTAtomtraf(atom);
	
			byte[] data4 = new byte[4];
	
			dataSize = atom.getDataSize();
			subPos = 0;			

			// Per-fragment state kept in the QTAtommoof for this track: defaults from the header
			// child and running sample offsets within this fragment.
			QTFragmentMfhdData fragmentMfhdData = null;
			
			// Per-track state kept in the container across all fragments, holding the growing
			// sample tables and the running sample count.
			QTFragmentTrakData fragmentTrakData = null;
			QTAtomtrak trakAtom = null;
			QTAtomstbl stblAtom = null;

			int trakId = 0;
			
			while (subPos<dataSize)
			{
				QTAtom subAtom = QTUtils.readAtomHeader(inFile);
				if (subAtom==null) 
					break;
				
				// Payload start of this child; branches that read only part of the payload seek
				// back here and skip the declared data size, so unread optional fields cannot
				// misalign the next header.
				long entryStartPos = inFile.getFilePointer();				
				
				if (subAtom.isType(FileChunk.toString(39 * 15, "")))
				{
					long base_data_offset = 0;
					long sample_description_index = 0;
					
					inFile.read(data4, 0, 4);
					// The first byte of the first word is a version and is ignored; the flags are
					// the low three bytes.
					int tf_flags = BufferUtils.byteArrayToInt(data4, 1, 3); 
					
					inFile.read(data4, 0, 4);						
					trakId = BufferUtils.byteArrayToInt(data4, 0, 4);

					fragmentMfhdData = atommoof.getFragmentTrakData(trakId);
					fragmentTrakData = mediaContainer.getFragmentTrakData(trakId);
					
					// The track's running sample count before this fragment, so sample numbers in
					// this fragment are global. Example: if earlier fragments added 300 samples,
					// the first sample here is number 300.
					fragmentMfhdData.startSampleOffset = fragmentTrakData.getCurrentSample();

					// The track and its sample table are looked up so that default protection info
					// can later be copied into a PlayReadySampleIndex.
					QTAtommoov moovAtom = mediaContainer.getMoovAtom();
					if (moovAtom!=null)
					{
						trakAtom = moovAtom.getTrackById(trakId);
						if (trakAtom!=null)
							stblAtom = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					}

					// Optional fields appear only when their flag bit is set and are read in bit
					// order: 0x1 an 8-byte base offset, 0x2 a description index, 0x8 default
					// duration, 0x10 default size, 0x20 default flags. Example: flags 0x18 read
					// duration then size. Changing the order of these checks would read the wrong
					// bytes into each field.
					if ((tf_flags & 1) == 1)
					{
						byte[] data8 = new byte[8];
						inFile.read(data8, 0, 8); 
						base_data_offset = BufferUtils.byteArrayToLong(data8);
						fragmentMfhdData.base_data_offset = base_data_offset;
					}
					if ((tf_flags & 2) == 2)
					{
						inFile.read(data4, 0, 4); 
						sample_description_index = BufferUtils.byteArrayToInt(data4, 0, 4);
						fragmentMfhdData.sample_description_index = (int)sample_description_index;
					}
					if ((tf_flags & 8) == 8)
					{
						inFile.read(data4, 0, 4);
						fragmentMfhdData.default_sample_duration = BufferUtils.byteArrayToInt(data4, 0, 4);
					}
					if ((tf_flags & 16) == 16)
					{
						inFile.read(data4, 0, 4);
						fragmentMfhdData.default_sample_size = BufferUtils.byteArrayToInt(data4, 0, 4);
					}
					if ((tf_flags & 32) == 32)
					{
						inFile.read(data4, 0, 4);
						fragmentMfhdData.default_sample_flags = BufferUtils.byteArrayToInt(data4, 0, 4);
					}
					
					// Only known fields were read, so the reader returns to the payload start and
					// skips the full data size.
					inFile.seek(entryStartPos);
					skipBytesLong(inFile, subAtom.getDataSize());
				}
				else if (subAtom.isType(Base64.substring("", 68 + 43)))
				{
					long sample_flags ;
					int first_sample_flags = 0;
					long data_offset = 0;
					long sample_size = 0;
					int sample_duration = 0;
					long cts = 0;
					
					// Run flags come from the low three bytes after the version byte, as in the
					// header child.
					inFile.read(data4, 0, 4); 
					int tr_flags = BufferUtils.byteArrayToInt(data4, 1, 3);

					int i;
					inFile.read(data4, 0, 4); 
					// The running count grows before the per-sample records are read, so the next
					// fragment's start offset already includes this run.
					int sample_count = BufferUtils.byteArrayToInt(data4, 0, 4);
					fragmentTrakData.incCurrentSample(sample_count);
					
					// The optional data offset (0x1) and first-sample flags (0x4) come before the
					// per-sample records and must be read first.
					if ((tr_flags & 1) == 1)
					{
						inFile.read(data4, 0, 4);
						data_offset = BufferUtils.byteArrayToInt(data4, 0, 4);
					}
					if ((tr_flags & 4) == 4)
					{
						inFile.read(data4, 0, 4);
						first_sample_flags = BufferUtils.byteArrayToInt(data4, 0, 4);
					}
					
					// Each sample record holds only the fields whose bits are set: 0x100 duration,
					// 0x200 size, 0x400 flags, 0x800 composition offset. Missing fields take the
					// header defaults, with composition offset 0, so every sample still adds one
					// entry to each table.
					for (i=0; i<sample_count; i++)						
					{
						sample_duration = fragmentMfhdData.default_sample_duration;
						if ((tr_flags & 256) == 256)
						{
							inFile.read(data4, 0, 4);
							sample_duration = BufferUtils.byteArrayToInt(data4, 0, 4);
						}
						fragmentTrakData.addTimeToSample(sample_duration);

						sample_size = fragmentMfhdData.default_sample_size;
						if ((tr_flags & 512) == 512)
						{
							inFile.read(data4, 0, 4);
							sample_size = BufferUtils.byteArrayToInt(data4, 0, 4);
						}
						fragmentTrakData.addSampleSize((int)sample_size);
						
						sample_flags = fragmentMfhdData.default_sample_flags;
						// The first-sample flags replace the default only for the first sample of
						// the run; an explicit per-sample flags field read next still takes
						// priority.
						if (i==0 && (tr_flags & 4) == 4)
							sample_flags = first_sample_flags;
						if ((tr_flags & 1024) == 1024)
						{
							inFile.read(data4, 0, 4);
							sample_flags = BufferUtils.byteArrayToInt(data4, 0, 4);
						}
					
						// Shift binds tighter than the mask, so bits 24 and 25 are taken; value 2
						// marks a sync sample. Example: flags 0x02000000 give 2 and are recorded,
						// 0x01010000 give 1 and are not. The recorded number is global: start 300,
						// 50 samples in earlier runs of this fragment and i = 3 give 353.
						int dep_flags = (int)sample_flags >> 24 & 3;
						if (dep_flags==2)
						{
							fragmentTrakData.addSyncSample(fragmentMfhdData.startSampleOffset + fragmentMfhdData.trunSampleOffset + i);
						}
						
						cts = 0;
						if ((tr_flags & 2048) == 2048)
						{
							inFile.read(data4, 0, 4);
							cts = BufferUtils.byteArrayToInt(data4, 0, 4);
						}						
						
						fragmentTrakData.addCTTS((int)cts);
					}
					
					// Later runs in the same fragment continue the numbering after this run's
					// samples.
					fragmentMfhdData.trunSampleOffset += sample_count;
					// Each run becomes exactly one chunk holding all of its samples, tagged with
					// the fragment's description index.
					fragmentTrakData.addChunk(sample_count, fragmentMfhdData.sample_description_index);

					// The chunk offset is base offset plus data offset; when only a positive data
					// offset is given, the base is the fragment atom's header start, its payload
					// offset minus the 8-byte short header. Example: payload at 1008 and data
					// offset 120 give 1120. If the sum is not positive, no offset is added and
					// doFileoffset is set on the per-fragment data instead.
					long moofFileOffset = fragmentMfhdData.base_data_offset;
					if (data_offset>0 && moofFileOffset<=0)
						moofFileOffset = atommoof.getMoofFileOffset()-8;
					if (moofFileOffset + data_offset>0)
						fragmentTrakData.addChunkFileOffset(moofFileOffset + data_offset);
					else
						fragmentMfhdData.doFileoffset = true;

					inFile.seek(entryStartPos);
					skipBytesLong(inFile, subAtom.getDataSize());
				}
				else if (subAtom.isType(Base64.substring("", 8 + 79)))
				{
					// Each byte after the version-and-flags word describes one sample, so the
					// payload size minus 4 gives the sample count.
					inFile.read(data4, 0, 4);	// version and flags

					// The track at position trakId - 1 of the movie's track list is compared with
					// its first video track; if either lookup is unavailable the child is treated
					// as belonging to the video track.
					boolean isVideoTrack = true;
					QTAtommoov moovAtom = mediaContainer.getMoovAtom();
					if (moovAtom!=null)
					{
						QTAtomtrak trakAtom2 = moovAtom.getTrak(fragmentMfhdData.trakId-1);
						if (trakAtom2!=null)
							isVideoTrack = trakAtom2.equals(moovAtom.getVideoTrack(0));
					}
					
					if (isVideoTrack)
					{
						int sample_count = (int)subAtom.getDataSize() - 4;
						byte[] data = new byte[sample_count];
						inFile.read(data, 0, sample_count);
						for (int j=0; j<sample_count;j++)
						{
							// Bits 4 and 5 of each byte are tested. Example: byte 0x20 gives (0x20
							// >> 4) & 3 = 2, so sample startSampleOffset + j is added as a sync
							// sample.
							int sampleFlags = data[j];

							// sample_depends_on == 2: sample does not depend on others
							if ((sampleFlags >> 4 & 3)==2)
								fragmentTrakData.addSyncSample(fragmentMfhdData.startSampleOffset + j);
						}
					}

					inFile.seek(entryStartPos);
					skipBytesLong(inFile, subAtom.getDataSize());
				}
				else if (subAtom.isType(FileChunk.toString(83 - 72, "")))
				{
					// The first 16 payload bytes are the extended type compared with UUID_FRAGBOX;
					// the version byte that follows is read and not kept.
					byte[] externalUUID = new byte[16];
					inFile.read(externalUUID, 0, 16);

					inFile.read(data4, 0, 1);	// version
					inFile.read(data4, 0, 3);
					int flags = BufferUtils.byteArrayToInt(data4, 0, 3);

					if (Arrays.equals(QTUtils.UUID_FRAGBOX, externalUUID))
					{
						PlayReadySampleIndex playreadysamplebox = new PlayReadySampleIndex();
						playreadysamplebox.setFlags(flags);
						// With flag 0x1 the box carries its own algorithm id (3 bytes), IV size (1
						// byte) and 16-byte key id; otherwise these are copied from the track's
						// sample table protection info, when the track and its info were found.
						if ((flags & 1) == 1)
						{
							inFile.read(data4, 0, 3);
							int algorithmID = BufferUtils.byteArrayToInt(data4, 0, 3);
							inFile.read(data4, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(data4, 0, 1);
							byte[] keyID = new byte[QTUtils.PLAYREADY_KEYIDSIZE];
							inFile.read(keyID, 0, keyID.length);
							
							playreadysamplebox.setAlgorithmID(algorithmID);
							playreadysamplebox.setIvSize(ivSize);
							playreadysamplebox.setKeyID(keyID);
							// key info is carried in the fragment itself
							playreadysamplebox.setLocalKeyId(true);
						}
						else 
						{
							if (stblAtom!=null)
							{
								PlayReadyTrackInfo trackInfo = stblAtom.getPlayReadyTrackInfo();
								if (trackInfo!=null)
								{
									playreadysamplebox.setAlgorithmID(trackInfo.getAlgorithmID());
									playreadysamplebox.setIvSize(trackInfo.getIvSize());
									playreadysamplebox.setKeyID(trackInfo.getKeyID());
								}
							}
						}
						// A 4-byte field is read and not kept; the reader position after it is
						// where the remaining payload starts.
						inFile.read(data4, 0, 4);						

						long u8startFilePos = inFile.getFilePointer();
						// The rest of the payload is recorded by position and length instead of
						// being read. Example: without flag 0x1 the branch has consumed 16 + 4 + 4
						// = 24 bytes, so a data size of 1000 leaves 976; with the flag 16 + 4 + 4
						// + 16 + 4 = 44 bytes are consumed, leaving 956.
						int length = (int) (subAtom.getDataSize() - (u8startFilePos - entryStartPos));

						playreadysamplebox.setFilePos(u8startFilePos);
						playreadysamplebox.setSize(length);
						
						if (trakAtom!=null)
						{
							// The index is keyed by the fragment's first global sample number and
							// counted in the context's index references; with no matching track
							// nothing is registered.
							trakAtom.addPlayReadyIndex(fragmentMfhdData.startSampleOffset, playreadysamplebox);
							context.incIndexRefCount();
						}
					}					
					
					inFile.seek(entryStartPos);
					skipBytesLong(inFile, subAtom.getDataSize());
				}									
				else
					skipBytesLong(inFile, subAtom.getDataSize());
				
				subPos += subAtom.getSize();
				// Same guard as the other parsers: a non-positive child size would stall subPos.
				if (subAtom.getSize()<=0) 
					throw new Exception(FileChunk.toString(783 / 182, "") + subAtom.getSize());
			}
		}
		catch(Exception e)
		{
			throw e;
		}
				
		return atomtraf;
	}
	
	/**
	 * Builds a QTAtommoov from the movie atom's children: tracks through parseAtomtrak, user data
	 * through parseAtomudta, and one extended-type box with a matching UUID as PlayReadyMediaInfo;
	 * other children are skipped. The loop ends once child sizes reach the payload size.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader inFile, QTAtom moovAtom, QTParseContext context) throws Exception
	{
		QTAtommoov atommoov = null;

		long subPos = 0;
		long dataSize = 0;

		try
		{
			atommoov = new QTAtommoov(moovAtom);
		
			dataSize = moovAtom.getDataSize();
			subPos = 0;			
			
			while (subPos<dataSize)
			{
				QTAtom subAtom = QTUtils.readAtomHeader(inFile);
				if (subAtom==null) 
					break;

				long entryStartPos = inFile.getFilePointer();
				
				if (subAtom.isType(Base64.substring("", -52 - -5)))
				{
					// Every track is parsed so its bytes are consumed, but audio and video tracks
					// excluded by the context are stored as null, so positions in the track list
					// still follow file order. parseAtomtrak has already registered the track by
					// id through putTrack, so getTrackById can still return a track stored here as
					// null.
					QTAtomtrak trakAtom = parseAtomtrak(inFile, atommoov, subAtom, context);
					if (trakAtom.isAudio())
					{
						if (context.isParseAudioTrack())
							atommoov.addTrak(trakAtom);
						else
							atommoov.addTrak(null);
					}
					else if (trakAtom.isVideo())
					{
						if (context.isParseVideoTrack())
							atommoov.addTrak(trakAtom);
						else
							atommoov.addTrak(null);
					}
					else
						atommoov.addTrak(trakAtom);	//everything else except audio and video
				}
				else if (subAtom.isType(FileChunk.toString(81 - 65, "")))
				{
					QTAtomudta udtaAtom = QTUtils.parseAtomudta(inFile, subAtom, context);
					atommoov.setUdtaAtom(udtaAtom);
				}
				else if (subAtom.isType(FileChunk.toString(25 + 86, "")))
				{
					byte[] data4 = new byte[4];

					byte[] uuid = new byte[16];
					// The 16-byte extended type is followed by a 4-byte word that is read and not
					// kept.
					inFile.read(uuid, 0, uuid.length);
					
					inFile.read(data4, 0, 4);

					if (Arrays.equals(uuid, UUID_PROTECTIONBOX))	//PLAYREADY
					{
						byte[] systemID = new byte[16];
						inFile.read(systemID, 0, systemID.length);
						
						inFile.read(data4, 0, 4);
						// A 16-byte system id is followed by a 4-byte length and that many bytes
						// of extra data; a length of 0 stores null extra data.
						int dataSize2 = BufferUtils.byteArrayToInt(data4, 0, 4);

						// The length is checked against the extended-type box's payload before the
						// array is allocated.
						if (dataSize2<0 || dataSize2>subAtom.getDataSize())
							throw new Exception("parseAtommoov: invalid uuid data size: " + dataSize2 + " > " + subAtom.getDataSize());

						byte[] data = null;
						if (dataSize2>0)
						{
							data = new byte[dataSize2];
							inFile.read(data, 0, dataSize2);
						}

						PlayReadyMediaInfo mediaInfo = new PlayReadyMediaInfo();
						mediaInfo.setSystemId(systemID);
						mediaInfo.setExtraData(data);
						
						atommoov.setPlayReadyInfo(mediaInfo);
					}
					
					// Returning to the payload start and skipping its data size leaves the reader
					// at the box end whether or not the UUID matched.
					inFile.seek(entryStartPos);
					skipBytesLong(inFile, subAtom.getDataSize());
				}
				else
					skipBytesLong(inFile, subAtom.getDataSize());
				
				subPos += subAtom.getSize();
				if (subAtom.getSize()<=0) 
					throw new Exception(FileChunk.toString(37 * 3, "") + subAtom.getSize());
			}
		}
		catch(Exception e)
		{
			throw e;
		}
				
		return atommoov;
	}
	
	/**
	 * Builds a QTAtomtrak from its children: media via parseAtommdia, user data via parseAtomudta,
	 * track header via parseAtomtkhd and the edit list container via parseAtomedts; others are
	 * skipped. Tracks without a header child never receive a track id or index.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader inFile, QTAtommoov moovAtom, QTAtom trakAtom, QTParseContext context) throws Exception
	{
		QTAtomtrak atomtrak = null;
	
		long subPos = 0;
		long dataSize = 0;

		byte[] data4 = new byte[4];
		
		try
		{
			atomtrak = new QTAtomtrak(trakAtom);

			dataSize = trakAtom.getDataSize();
			subPos = 0;			

			while (subPos<dataSize)
			{
				QTAtom subAtom = QTUtils.readAtomHeader(inFile);
				if (subAtom==null) 
					break;

				if (subAtom.isType(FileChunk.toString(8 + 71, "")))
				{
					QTAtommdia mdiaAtom = QTUtils.parseAtommdia(inFile, subAtom, context);
					atomtrak.setMdiaAtom(mdiaAtom);
				}
				else if (subAtom.isType(FileChunk.toString(-16 - 12, "")))
				{
					QTAtomudta udtaAtom = QTUtils.parseAtomudta(inFile, subAtom, context);
					atomtrak.setUdtaAtom(udtaAtom);
				}
				else if (subAtom.isType(Base64.substring("", 28 - -35)))
				{
					QTAtomtkhd tkhdAtom = QTUtils.parseAtomtkhd(inFile, subAtom, context);
					atomtrak.setTkhdAtom(tkhdAtom);

					// The track id from the header is stored on the track and used as the key when
					// the track is registered with the movie atom.
					int trakId = (int)tkhdAtom.getTrackId();
					atomtrak.setTrackId(trakId);
					// The index comes from a counter shared in the context and increases by one
					// per track header, so indices follow file order across the whole movie,
					// including tracks parseAtommoov later stores as null.
					atomtrak.setTrackIndex(context.getAndIncTrackIndex());
					moovAtom.putTrack(trakId, atomtrak);
				}
				else if (subAtom.isType(FileChunk.toString(25 * 5, "")))
					QTUtils.parseAtomedts(inFile, subAtom, atomtrak, context);
				else
					skipBytesLong(inFile, subAtom.getDataSize());

				subPos += subAtom.getSize();
				if (subAtom.getSize()<=0) 
					throw new Exception(FileChunk.toString(613 / 192, "") + subAtom.getSize());
			}
		}
		catch(Exception e)
		{
			throw e;
		}
				
		return atomtrak;
	}

	/**
	 * Reads edit list entries from the first matching child and appends them to the track, not to
	 * the returned QTAtomedts. The list starts with a version byte, 3 flag bytes and a 4-byte
	 * count, then 12 bytes per entry: duration, signed media time and a 16.16 fixed-point rate.
	 * The finally block seeks back to the payload start and skips the data size, so the reader
	 * ends at the atom's end even when an exception is being thrown.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader inFile, QTAtom atom, QTAtomtrak atomtrak, QTParseContext context) throws Exception
	{
		QTAtomedts atomedts = null;
		
		long dataSize = 0;
		long subPos = 0;

		byte[] data4 = new byte[4];
		
		// Despite its name this is the payload start, captured before the try so the finally block
		// can use it on any exit.
		long entryEndPos = inFile.getFilePointer();
		
		try
		{
			atomedts = new QTAtomedts(atom);

			dataSize = atom.getDataSize();
			subPos = 0;			

			while (subPos<dataSize)
			{
				QTAtom subAtom = QTUtils.readAtomHeader(inFile);
				if (subAtom==null) 
					break;

				if (subAtom.isType(Base64.substring("", -43 - 32)))
				{
					inFile.read(data4, 0, 1);
					int version = data4[0] & 0xff;

					inFile.read(data4, 0, 3);
					int flags = BufferUtils.byteArrayToInt(data4, 0, 3);

					inFile.read(data4, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(data4, 0, 4) ;
								
					for (int i = 0; i<entryCount; i++)
					{
						QTEditListEntry e = new QTEditListEntry();
						
						inFile.read(data4, 0, 4);
						e.trackDuration = BufferUtils.byteArrayToLong(data4, 0, 4);
						
            			inFile.read(data4, 0, 4); 	// signed int
						e.mediaTime = BufferUtils.byteArrayToInt(data4, 0, 4);
						
						inFile.read(data4, 0, 4); 	// 16.16 signed fixed point
						int rate = BufferUtils.byteArrayToInt(data4, 0, 4);
						// Dividing by 65536 turns 16.16 fixed point into a double. Example:
						// 0x00010000 gives 1.0 and 0x00008000 gives 0.5.
						e.mediaRate = rate / 65536.0;
						
						atomtrak.addEditListEntry(e);
					}
				}
				else
					skipBytesLong(inFile, subAtom.getDataSize());

				subPos += subAtom.getSize();
				if (subAtom.getSize()<=0) 
					throw new Exception(FileChunk.toString(106 + 58, "") + subAtom.getSize());
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
            inFile.seek(entryEndPos);
			skipBytesLong(inFile, atom.getDataSize());
		}
		
		return atomedts;		
	}
	
	/**
	 * Reads the track header fields into a QTAtomtkhd: version and flags, then creation time,
	 * modification time, track id, 4 reserved bytes and duration, using 8-byte times and duration
	 * when the version is above 0 and 4-byte ones otherwise. Then come 8 reserved bytes, layer,
	 * alternate group and volume (2 bytes each), 2 reserved bytes, a 36-byte matrix that is
	 * skipped, and 16.16 width and height. An empty payload leaves every field unset, and the
	 * finally block restores the position to the atom's end.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader inFile, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtomtkhd atomtkhd = null;

		long dataSize = 0;
		long subPos = 0;

		byte[] data4 = new byte[4];
		byte[] data8 = new byte[8];
		
		long entryEndPos = inFile.getFilePointer();
		
		try
		{
			atomtkhd = new QTAtomtkhd(atom);

			dataSize = atom.getDataSize();
			subPos = 0;			

			if (dataSize>0)
			{
				inFile.read(data4, 0, 1); subPos += 1;
				int version = data4[0] & 0xff;
				
				inFile.read(data4, 0, 3); subPos += 3;
				int flags = BufferUtils.byteArrayToInt(data4, 0, 3);

				atomtkhd.setFlags(flags);
				
				// Version decides field widths: above 0 uses 8-byte times and duration, 0 uses
				// 4-byte ones, so the remaining fields start at different offsets.
				if (version>0)
				{
		        	inFile.read(data8, 0, 8); subPos += 8;
					long creationTime = BufferUtils.byteArrayToLong(data8, 0, 8);
					atomtkhd.setCreationTime(creationTime);
					
		        	inFile.read(data8, 0, 8); subPos += 8;
					long modificationTime = BufferUtils.byteArrayToLong(data8, 0, 8);
					atomtkhd.setModificationTime(modificationTime);
					
		        	inFile.read(data4, 0, 4); subPos += 4;
					long trackId = BufferUtils.byteArrayToLong(data4, 0, 4);
					atomtkhd.setTrackId(trackId);
					
					inFile.seek(inFile.getFilePointer()+4); subPos += 4;	// reserved
		        	inFile.read(data8, 0, 8); subPos += 8;
					long duration = BufferUtils.byteArrayToLong(data8, 0, 8);
					atomtkhd.setDuration(duration);
				}
				else
				{
		        	inFile.read(data4, 0, 4); subPos += 4;
					long creationTime = BufferUtils.byteArrayToLong(data4, 0, 4);
					atomtkhd.setCreationTime(creationTime);
					
		        	inFile.read(data4, 0, 4); subPos += 4;
					long modificationTime = BufferUtils.byteArrayToLong(data4, 0, 4);
					atomtkhd.setModificationTime(modificationTime);
					
		        	inFile.read(data4, 0, 4); subPos += 4;
					long trackId = BufferUtils.byteArrayToLong(data4, 0, 4);
					atomtkhd.setTrackId(trackId);
					
					inFile.seek(inFile.getFilePointer()+4); subPos += 4;	// reserved
		        	inFile.read(data4, 0, 4); subPos += 4;
					long duration = BufferUtils.byteArrayToLong(data4, 0, 4);
					atomtkhd.setDuration(duration);
				}
				inFile.seek(inFile.getFilePointer()+8); subPos += 8;	// reserved
				
				// track layer
	        	inFile.read(data4, 0, 2); subPos += 2;
	        	int layer = BufferUtils.byteArrayToInt(data4, 0, 2);
				atomtkhd.setLayer(layer);
				
				// alternate group
	        	inFile.read(data4, 0, 2); subPos += 2;
	        	int alternateGroup = BufferUtils.byteArrayToInt(data4, 0, 2);
				atomtkhd.setAlternateGroup(alternateGroup);

				// track volume
				inFile.read(data4, 0, 2); subPos += 2;
				int volume = BufferUtils.byteArrayToInt(data4, 0, 2);
				atomtkhd.setVolume(volume);
				
				// reserved (int16) 
				inFile.seek(inFile.getFilePointer()+2); subPos += 2;		
				
	        	inFile.seek(inFile.getFilePointer() + 36);		// skip matrix
	        	subPos += 36;
				
				// width and height
				inFile.read(data4, 0, 4);
				// Shifting right by 16 keeps only the integer part of the 16.16 value. Example:
				// 0x01400000 gives 320.
				long width = BufferUtils.byteArrayToLong(data4, 0, 4) >> 16;
				atomtkhd.setTrackWidth(width);
				
				inFile.read(data4, 0, 4);
				long height = BufferUtils.byteArrayToLong(data4, 0, 4) >> 16;
				atomtkhd.setTrackHeight(height);			
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
            // Runs on success and failure, so the parent loop always finds the next header at the
            // atom's end.
            inFile.seek(entryEndPos);
			skipBytesLong(inFile, atom.getDataSize());
		}
		
		return atomtkhd;		
	}
	
	/**
	 * Fills a QTAtommdia from three kinds of children: a header giving timescale, duration and
	 * language, a child whose 4-byte subtype is stored, and the information container passed to
	 * parseAtomminf; other children are skipped.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader inFile, QTAtom mdiaAtom, QTParseContext context) throws Exception
	{
		QTAtommdia atommdia = null;
	
		long subPos = 0;
		long dataSize = 0;
		
		byte[] data4 = new byte[4];
		
		try
		{
			atommdia = new QTAtommdia(mdiaAtom);
			
			dataSize = mdiaAtom.getDataSize();
			subPos = 0;			
			
			while (subPos<dataSize)
			{
				QTAtom subAtom = QTUtils.readAtomHeader(inFile);
				if (subAtom==null) 
					break;
	
				if (subAtom.isType(Base64.substring("", 7 * 19)))
				{
					long entryStartPos = inFile.getFilePointer();
		
					inFile.read(data4, 0, 1);
					int version = data4[0] & 0xff;
					
					inFile.seek(inFile.getFilePointer() + 3);	// skip flags
							
					// Version 1 has 8-byte creation and modification times (16 bytes to skip),
					// other versions 4-byte ones (8 bytes). Example for version 0: timescale at
					// payload bytes 12 to 15, duration at 16 to 19, language at 20 and 21.
					if (version == 1)
						inFile.seek( inFile.getFilePointer() + 16);
					else
						inFile.seek( inFile.getFilePointer() + 8);
				
					inFile.read(data4, 0, 4); 
					long timescale = BufferUtils.byteArrayToLong(data4, 0, 4);
					long duration = 0;
					
					if (version == 1)
					{
						byte[] data = new byte[8];
						inFile.read(data, 0, 8); 
						duration = BufferUtils.byteArrayToLong(data, 0, 8);
					}
					else 
					{
						inFile.read(data4, 0, 4);
						duration = BufferUtils.byteArrayToLong(data4, 0, 4);
					}

					atommdia.setTimescale(timescale);
					atommdia.setDuration(duration);
	
					// read language
					inFile.read(data4, 0, 2);
					// The two language bytes are stored as one raw integer without unpacking.
					int language = BufferUtils.byteArrayToInt(data4, 0, 2);
					atommdia.setLanguage(language);
					
					inFile.seek(entryStartPos);
					skipBytesLong(inFile, subAtom.getDataSize());
				}
				else if (subAtom.isType(Base64.substring("", 1057 / 203)))
				{				
					long entryStartPos = inFile.getFilePointer();
		
					// The first 8 payload bytes are skipped and the next 4 are read as the subtype
					// text.
					inFile.seek( inFile.getFilePointer() + 8);
					inFile.read(data4, 0, 4);
					String subType = new String(data4, FileChunk.toString(55 - -60, ""));
					atommdia.setSubType(subType);
					inFile.seek(entryStartPos);
					skipBytesLong(inFile, subAtom.getDataSize());				
				}
				else if (subAtom.isType(FileChunk.toString(434 / 79, "")))
				{
					QTAtomminf minfAtom = QTUtils.parseAtomminf(inFile, subAtom, context);
					atommdia.setMinfAtom(minfAtom);
				}
				else
					skipBytesLong(inFile, subAtom.getDataSize());
				
				subPos += subAtom.getSize();
				if (subAtom.getSize()<=0) 
					throw new Exception(FileChunk.toString(392 / 100, "") + subAtom.getSize());
			}
		}
		catch(Exception e)
		{
			throw e;
		}
				
		return atommdia;
	}

	/**
	 * Builds a QTAtomminf in two passes over the same children. The first pass sets the media type
	 * string from whichever recognised header kind is present; the second seeks back to the
	 * payload start and parses the sample table with that type. Two passes let parseAtomstbl
	 * receive the type whatever the order of the children.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader inFile, QTAtom minfAtom, QTParseContext context) throws Exception
	{
		QTAtomminf atomminf = null;
	
		long subPos = 0;
		long dataSize = 0;
		
		try
		{
			atomminf = new QTAtomminf(minfAtom);
			
	        // Despite its name this is the payload start, used to rewind for the second pass.
	        long entryEndPos = inFile.getFilePointer();

			dataSize = minfAtom.getDataSize();
			subPos = 0;			

			// first pass: determine the media information type
			while (subPos<dataSize)
	        {
	            QTAtom subAtom = QTUtils.readAtomHeader(inFile);

	            // Each recognised header kind sets the type; if several are present the last one
	            // read wins, and with none the type keeps QTAtomminf's initial value.
	            if (subAtom.isType(FileChunk.toString(126 + 78, "")))
	            	atomminf.setMinfType(FileChunk.toString(27 * 35, ""));
				else if (subAtom.isType(FileChunk.toString(381 / 97, "")))
					atomminf.setMinfType(FileChunk.toString(-38 - -28, ""));
				else if (subAtom.isType(FileChunk.toString(57 * 51, "")))
					atomminf.setMinfType(FileChunk.toString(19 * 13, ""));
				else if (subAtom.isType(Base64.substring("", 872 / 149)))
					atomminf.setMinfType(Base64.substring("", -56 - -7));
				else if (subAtom.isType(FileChunk.toString(39 - 48, "")))
					atomminf.setMinfType(FileChunk.toString(986 / 246, ""));
				
                skipBytesLong(inFile, subAtom.getDataSize());

                subPos += subAtom.getSize();
                if (subAtom.getSize()<=0)
                	throw new Exception(FileChunk.toString(1146 / 212, "") + subAtom.getSize());
	            }

			// second pass: parse the sample table using that type
			inFile.seek(entryEndPos);
	        subPos = 0;

			while (subPos<dataSize)
	        {
	            QTAtom subAtom = QTUtils.readAtomHeader(inFile);
	            if (subAtom!=null)
	        	{
		            // The type found in the first pass decides how sample descriptions inside the
		            // table are parsed.
		            if (subAtom.isType(FileChunk.toString(27 - -62, "")))
		           	{
		        		QTAtomstbl stblAtom = QTUtils.parseAtomstbl(inFile, subAtom, atomminf.getMinfType(), context);
		        		atomminf.setStblAtom(stblAtom);
		        	}
					else
						skipBytesLong(inFile, subAtom.getDataSize());
	            }
	            else
	            	break;
	            
	            subPos += subAtom.getSize();
                if (subAtom.getSize()<=0)
                	throw new Exception(FileChunk.toString(5 * 31, "") + subAtom.getSize());
	        }
		}
		catch(Exception e)
		{
			throw e;
		}
				
		return atomminf;
	}

	/**
	 * Reads a sample table's children into a QTAtomstbl: tables stored through setTimeToSample,
	 * setSyncSamples, setSampleToChunk, setSampleSizes or a single size, setChunkOffsets, sample
	 * descriptions and setCttsValues. Large tables become buffered objects that read lazily
	 * through the context's index reader; smaller ones, or any table when no index reader is set,
	 * are read fully into memory. Each table branch ends by seeking back to the payload start and
	 * skipping the data size, which is needed because the buffered path does not consume the table
	 * bytes.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader inFile, QTAtom stblAtom, String type, QTParseContext context) throws Exception
	{
		QTAtomstbl atomstbl = null;
		
		long subPos = 0;
		long dataSize = 0;
		
        byte[] data4 = new byte[4];
        byte[] data8 = new byte[8];
		
		try
		{
			atomstbl = new QTAtomstbl(stblAtom);
			
			dataSize = stblAtom.getDataSize();
			subPos = 0;			

			while (subPos<dataSize)
			{
				QTAtom subAtom = QTUtils.readAtomHeader(inFile);
				if (subAtom==null) 
					break;

				if (subAtom.isType(FileChunk.toString(773 / 166, "")))
				{
					long entryStartPos = inFile.getFilePointer();
					
					// The first payload word (version and flags) is skipped; the entry count
					// follows.
					inFile.seek( inFile.getFilePointer() + 4);	// skip version
					inFile.read(data4, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(data4);
					
					if (entryCount>0)
					{
	            		IFastIntBuffer data = null;
						int wordsPerEntry = 2;
						// Two 4-byte words per entry, so 3 entries take 24 bytes. The byte count
						// must be non-negative and no larger than the whole sample table's payload
						// before anything is allocated.
						int dataSize2 = entryCount * 4 * wordsPerEntry;
	            		
	            		if (dataSize2<0 || dataSize2>stblAtom.getDataSize())
	        				throw new Exception(Base64.substring("", 11 - 61) + subAtom + Base64.substring("", 502 / 73) + dataSize2 + "" + stblAtom.getDataSize());					
	            		
						IRandomAccessReader randomAccessReader = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
	            		// A table larger than the index buffer is read lazily. Example: 10000
	            		// entries of 8 bytes are 80000 bytes, so with a 65536-byte buffer and an
	            		// index reader it becomes a FastIntBuffer; without a reader it is read
	            		// whole into a FastIntDirect.
	            		if (randomAccessReader!=null && dataSize2>indexBufferSize)
	            		{
	            			data = new FastIntBuffer();
	            			data.setName(type + Base64.substring("", 29 * 63));
	            			data.setEntrySize(wordsPerEntry * 4);
	            			data.setDataSize(4);
	            			data.setBufferSize(indexBufferSize);
	            			data.setRandomAccessReader(randomAccessReader);
	            			// The table starts at the current position, right after the entry
	            			// count, and the buffered table reads from there later through the
	            			// shared reader.
	            			data.setRandomAccessReaderStartPos(inFile.getFilePointer());
	            			data.setTotalSize(dataSize2);
	            			data.allocateBuffer();
	            			
	    					// Each buffered table adds one reference to the shared index reader
	    					// held by the context.
	    					context.incIndexRefCount();
	            		}
	            		else
	            		{
	            			data = new FastIntDirect();
		            		data.setName(type + Base64.substring("", 15 - -10));
		            		data.setEntrySize(wordsPerEntry * 4);
		            		data.setDataSize(4);
	
		            		byte[] buffer = new byte[dataSize2];
	
		            		inFile.read(buffer, 0, buffer.length);
		            		data.setData(buffer);
		            	}
	    	    		
						atomstbl.setTimeToSample(data);
					}

					inFile.seek(entryStartPos);
					skipBytesLong(inFile, subAtom.getDataSize());
				}
				else if (subAtom.isType(FileChunk.toString(59 - 50, "")))
				{
					long entryStartPos = inFile.getFilePointer();
					
					inFile.seek( inFile.getFilePointer() + 4);
					inFile.read(data4, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(data4);
					
					// Example: a data size of 48 gives (48 - 8) / 4 = 10 entries, the 8 being the
					// skipped first word and the zero count.
					if (entryCount==0)	// count missing: derive it from the atom size
						entryCount = (int)((subAtom.getDataSize() - 8) / 4);
					
					if (entryCount>0)
					{
	            		IFastLongBuffer data = null;
						int wordsPerEntry = 1;
						int dataSize2 = entryCount * wordsPerEntry*4;
	            		
	            		IRandomAccessReader randomAccessReader = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
	            		
	            		if (dataSize2<0 || dataSize2>stblAtom.getDataSize())
	        				throw new Exception(FileChunk.toString(104 + 42, "") + subAtom + FileChunk.toString(-33 - 60, "") + dataSize2 + "" + stblAtom.getDataSize());					
	            		
	            		if (randomAccessReader!=null && dataSize2>indexBufferSize)
	            		{
	            			data = new FastLongBuffer();
	            			data.setName(type + Base64.substring("", 1024 / 221));
	            			data.setEntrySize(wordsPerEntry * 4);
	            			data.setDataSize(wordsPerEntry * 4);
	            			data.setBufferSize(indexBufferSize);
	            			data.setRandomAccessReader(randomAccessReader);
	            			data.setRandomAccessReaderStartPos(inFile.getFilePointer());
	            			data.setTotalSize(dataSize2);
	            			data.allocateBuffer();
	            			// Only this buffered table also calls generateIndex after allocating
	            			// its buffer.
	            			data.generateIndex();

	            			context.incIndexRefCount();
	            		}
	            		else
	            		{
	            			data = new FastLongDirect();
		            		data.setName(type + FileChunk.toString(117 + 96, ""));
		            		data.setEntrySize(wordsPerEntry * 4);
		            		data.setDataSize(wordsPerEntry * 4);

		            		byte[] buffer = new byte[dataSize2];

		            		inFile.read(buffer, 0, buffer.length);
		            		data.setData(buffer);
		            	}
	    	    		
						atomstbl.setSyncSamples(data);
					}
					
					inFile.seek(entryStartPos);
					skipBytesLong(inFile, subAtom.getDataSize());
				}
				else if (subAtom.isType(FileChunk.toString(-43 - 28, "")))
				{
					long entryStartPos = inFile.getFilePointer();

					inFile.seek( inFile.getFilePointer() + 4);
					inFile.read(data4, 0, 4);

					int entryCount = BufferUtils.byteArrayToInt(data4);
					if (entryCount > 0)
					{
	            		IFastIntBuffer data = null;
						// Three 4-byte words per entry, so 5 entries take 60 bytes.
						int wordsPerEntry = 3;
						int dataSize2 = entryCount * 4 * wordsPerEntry;
	            		
						IRandomAccessReader randomAccessReader = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
						
	            		if (dataSize2<0 || dataSize2>stblAtom.getDataSize())
	        				throw new Exception(Base64.substring("", 298 / 62) + subAtom + Base64.substring("", 112 + 82) + dataSize2 + "" + stblAtom.getDataSize());					

	            		if (randomAccessReader!=null && dataSize2>indexBufferSize)
	            		{
	            			data = new FastIntBuffer();
	            			data.setName(type + Base64.substring("", 119 + 74));
	            			data.setEntrySize(wordsPerEntry * 4);
	            			data.setDataSize(4);
	            			data.setBufferSize(indexBufferSize);
	            			data.setRandomAccessReader(randomAccessReader);
	            			data.setRandomAccessReaderStartPos(inFile.getFilePointer());
	            			data.setTotalSize(dataSize2);
	            			data.allocateBuffer();

	            			context.incIndexRefCount();
	            		}
	            		else
	            		{
	            			data = new FastIntDirect();
		            		data.setName(type + FileChunk.toString(81 + 118, ""));
		            		data.setEntrySize(wordsPerEntry * 4);
		            		data.setDataSize(4);

		            		byte[] buffer = new byte[dataSize2];

		            		inFile.read(buffer, 0, buffer.length);
		            		data.setData(buffer);
		            	}
	    	    		
						atomstbl.setSampleToChunk(data);
					}
					
					inFile.seek(entryStartPos);
					skipBytesLong(inFile, subAtom.getDataSize());
				}
				else if (subAtom.isType(Base64.substring("", 47 - -41)))
				{
					long entryStartPos = inFile.getFilePointer();
					
					inFile.seek( inFile.getFilePointer() + 4);
					inFile.read(data4, 0, 4);
					int sampleSize = BufferUtils.byteArrayToInt(data4);
					
					// A nonzero value is stored as the single size and no per-sample table is
					// read; only a zero value is followed by an entry count and one 4-byte size
					// per entry.
					if (sampleSize!=0)
						atomstbl.setSampleSize(sampleSize);
					else
					{
						inFile.read(data4, 0, 4);
						int entryCount = BufferUtils.byteArrayToInt(data4);
						int wordsPerEntry = 1;
						int dataSize2 = entryCount * 4 * wordsPerEntry;
	            		
	            		if (dataSize2<0 || dataSize2>stblAtom.getDataSize())
	        				throw new Exception(Base64.substring("", 17 - 56) + subAtom + Base64.substring("", 3 * 9) + dataSize2 + "" + stblAtom.getDataSize());					
	            		
	            		if (entryCount>0)
	            		{
		            		IFastIntBuffer data = null;
							
							IRandomAccessReader randomAccessReader = context.getIndexFilePtr();
							int indexBufferSize = context.getIndexBufferSize();
		            		
		            		if (randomAccessReader!=null && dataSize2>indexBufferSize)
		            		{
		            			data = new FastIntBuffer();
		            			data.setName(type + Base64.substring("", 28 - -30));
		            			data.setEntrySize(wordsPerEntry * 4);
		            			data.setDataSize(wordsPerEntry * 4);
		            			data.setBufferSize(indexBufferSize);
		            			data.setRandomAccessReader(randomAccessReader);
		            			data.setRandomAccessReaderStartPos(inFile.getFilePointer());
		            			data.setTotalSize(dataSize2);
		            			data.allocateBuffer();

		            			context.incIndexRefCount();
		            		}
		            		else
		            		{
		        	    		data = new FastIntDirect();
				        		data.setName(type + Base64.substring("", 104 + 1));
				        		data.setEntrySize(wordsPerEntry * 4);
				        		data.setDataSize(wordsPerEntry * 4);

			            		byte[] buffer = new byte[dataSize2];

			            		inFile.read(buffer, 0, buffer.length);
			            		data.setData(buffer);
			            	}
		
		    	    		atomstbl.setSampleSizes(data);
	            		}
					}
					
					inFile.seek(entryStartPos);
					skipBytesLong(inFile, subAtom.getDataSize());
				}																	
				else if (subAtom.isType(FileChunk.toString(1082 / 164, "")) || subAtom.isType(Base64.substring("", 50 - 20)))
				{
					long entryStartPos = inFile.getFilePointer();

					inFile.seek( inFile.getFilePointer() + 4);
					inFile.read(data4, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(data4);

					// 64-bit offsets take two words per entry
					int wordsPerEntry = 1;
					// The 64-bit variant uses two words per entry, so its entry size is 8 bytes
					// against 4; both variants are stored through setChunkOffsets.
					if (subAtom.isType(Base64.substring("", 122 - 67)))
						wordsPerEntry = 2;
					
					if (entryCount>0)
					{
	            		IFastLongBuffer data = null;
						int dataSize2 = entryCount * 4 * wordsPerEntry;
	            		
						IRandomAccessReader randomAccessReader = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
						
	            		if (dataSize2<0 || dataSize2>stblAtom.getDataSize())
	        				throw new Exception(Base64.substring("", 7 * 21) + subAtom + Base64.substring("", 333 / 74) + dataSize2 + "" + stblAtom.getDataSize());					

	            		if (randomAccessReader!=null && dataSize2>indexBufferSize)
	            		{
	            			data = new FastLongBuffer();
	            			data.setName(type + Base64.substring("", 115 - 91));
	            			data.setEntrySize(wordsPerEntry * 4);
	            			data.setDataSize(wordsPerEntry * 4);
	            			data.setBufferSize(indexBufferSize);
	            			data.setRandomAccessReader(randomAccessReader);
	            			data.setRandomAccessReaderStartPos(inFile.getFilePointer());
	            			data.setTotalSize(dataSize2);
	            			data.allocateBuffer();

	            			context.incIndexRefCount();
	            		}
	            		else
	            		{
	            			data = new FastLongDirect();
		            		data.setName(type + FileChunk.toString(273 / 48, ""));
		            		data.setEntrySize(wordsPerEntry * 4);
		            		data.setDataSize(wordsPerEntry * 4);

		            		byte[] buffer = new byte[dataSize2];

		            		inFile.read(buffer, 0, buffer.length);
		            		data.setData(buffer);
		            	}
		    	    		
		        		atomstbl.setChunkOffsets(data);
					}
					
					inFile.seek(entryStartPos);
					skipBytesLong(inFile, subAtom.getDataSize());
				}
				else if (subAtom.isType(FileChunk.toString(35 * 29, "")))
				{
					// Reads each sample description entry: a 4-byte length and a 4-byte format
					// name added via addDataType, then fields chosen by format and by the media
					// type passed in. pos counts bytes consumed from the entry's start, header
					// included, so extLen - pos is what remains. Every entry ends with a seek to
					// its declared end, so fields or children that were not parsed do not misalign
					// the next entry.
					long entryStartPos = inFile.getFilePointer();
					
					inFile.seek( inFile.getFilePointer() + 4);

					inFile.read(data4, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(data4);
					for (int i = 0; i<entryCount; i++)
					{	        		
						int pos = 0;
						inFile.read(data4, 0, 4); pos += 4;
						int extLen = BufferUtils.byteArrayToInt(data4);
						inFile.read(data4, 0, 4); pos += 4;
						String extName = new String(data4, FileChunk.toString(47 + 107, ""));
						atomstbl.addDataType(extName);
	
	                    // Position after the entry's 8-byte header; adding extLen - 8 to it gives
	                    // the entry's end.
	                    long extMOVPos = inFile.getFilePointer();						
						
						AVCCData avccData = null;
						ESDSData esdsData = null;
						if (extName.equals(Base64.substring("", 510 / 116)))
						{
							QTTX3GData tx3gData = new QTTX3GData();
							inFile.read(data4, 0, 4); pos += 4;
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(data4, 0, 4);
							inFile.read(data4, 0, 2); pos += 2;
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(data4, 0, 2);

							inFile.read(data4, 0, 2); pos += 2;
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(data4, 0, 2);
							
							inFile.read(data4, 0, 4); pos += 4;
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(data4, 0, 4);

							inFile.read(data4, 0, 1); pos += 1;
							tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(data4, 0, 1);
							inFile.read(data4, 0, 1); pos += 1;
							tx3gData.justificationVert = BufferUtils.byteArrayToInt(data4, 0, 1);

							inFile.read(data4, 0, 4); pos += 4;
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(data4, 0, 4);

							// Each text box coordinate is a 2-byte value, one per element of the
							// preallocated textBox array.
							for (int j=0; j<tx3gData.textBox.length; j++)
							{
								inFile.read(data4, 0, 2); pos += 2;
								tx3gData.textBox[j] = BufferUtils.byteArrayToInt(data4, 0, 2);
							}
							
							inFile.read(data4, 0, 2); pos += 2;
							tx3gData.startChar = BufferUtils.byteArrayToInt(data4, 0, 2);
							inFile.read(data4, 0, 2); pos += 2;
							tx3gData.endChar = BufferUtils.byteArrayToInt(data4, 0, 2);
							inFile.read(data4, 0, 2); pos += 2;
							tx3gData.fontId = BufferUtils.byteArrayToInt(data4, 0, 2);
							inFile.read(data4, 0, 1); pos += 1;
							tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(data4, 0, 1);
							inFile.read(data4, 0, 1); pos += 1;
							tx3gData.fontSize = BufferUtils.byteArrayToInt(data4, 0, 1);
							inFile.read(data4, 0, 4); pos += 4;
							tx3gData.textColor = BufferUtils.byteArrayToLong(data4, 0, 4);

							// At least 8 bytes left mean a nested font table follows: 4-byte
							// length, 4-byte name, 2-byte count, then per font a 2-byte id, a
							// 1-byte name length and the name bytes.
							if (extLen-pos>=8)
							{
								// font table atom
								inFile.read(data4, 0, 4); pos += 4;
								int len = BufferUtils.byteArrayToInt(data4);
								inFile.read(data4, 0, 4); pos += 4;
								String name = new String(data4, FileChunk.toString(737 / 231, ""));
								
								inFile.read(data4, 0, 2); pos += 2; 
								int entries = BufferUtils.byteArrayToInt(data4, 0, 2);
								
								for (int j=0; j<entries; j++)
								{
									// A failure on one font is logged with the client id and the
									// loop moves on to the next font instead of abandoning the
									// entry.
									try
									{
										QTTX3GFont font = new QTTX3GFont();
										inFile.read(data4, 0, 2); pos += 2;
										font.fontId = BufferUtils.byteArrayToInt(data4, 0, 2);
										
										inFile.read(data4, 0, 1); pos += 1;
										int fontDataLen = BufferUtils.byteArrayToInt(data4, 0, 1);											
										byte[] fontNameBytes = new byte[fontDataLen];
										inFile.read(fontNameBytes, 0, fontDataLen);
										font.fontName = new String(fontNameBytes, Base64.substring("", 21 * 51));
										
										tx3gData.fonts.put(new Integer(font.fontId), font);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(Base64.substring("", 96 + 76) + (context.getClientId()) + FileChunk.toString(68 + 112, "") + e.toString());
									}
								}							
							}
							
							atomstbl.setTX3GData(tx3gData);
						}
						
						// break parseEntry leaves either media branch as soon as fewer than 8
						// bytes remain for a child header, which also skips the warning logged
						// after that branch's child loop; that warning is reached only when a
						// child length of 8 or less ends the loop.
						parseEntry:
						{
							if (type.equals(FileChunk.toString(-53 - 41, "")))
							{
								// Fixed visual fields come first. Example of pos: 8 + 24 = 32,
								// width and height bring it to 36, resolutions to 44, the 4
								// skipped bytes to 48, the frames-per-sample value to 50, then 32
								// and 4 skipped bytes to 86, where child boxes start.
								inFile.seek( inFile.getFilePointer() + 24); pos += 24;

								inFile.read(data4, 0, 2); pos += 2;
								int frameWidth = BufferUtils.byteArrayToInt(data4, 0, 2);
								inFile.read(data4, 0, 2); pos += 2;
								int frameHeight = BufferUtils.byteArrayToInt(data4, 0, 2);
								
								inFile.read(data4, 0, 4); pos += 4;
								// Resolutions are 16.16 values; shifting by 16 keeps the integer
								// part.
								int hres = BufferUtils.byteArrayToInt(data4, 0, 4) >> 16;
								inFile.read(data4, 0, 4); pos += 4;
								int vres = BufferUtils.byteArrayToInt(data4, 0, 4) >> 16;

								inFile.seek( inFile.getFilePointer() + 4); pos += 4;

								inFile.read(data4, 0, 2); pos += 2;
								int interpolation = BufferUtils.byteArrayToInt(data4, 0, 2);

								atomstbl.setFrameWidth(frameWidth);
								atomstbl.setFrameHeight(frameHeight);
								// Display size starts equal to the frame size and is replaced only
								// when a decoded configuration reports positive dimensions.
								atomstbl.setDisplayWidth(frameWidth);
								atomstbl.setDisplayHeight(frameHeight);

								atomstbl.setHorizontalResolution(hres);
								atomstbl.setVerticalResolution(vres);
								atomstbl.setFramesPerSample(interpolation);
								
								inFile.seek( inFile.getFilePointer() + 32); pos += 32;
								
								inFile.seek( inFile.getFilePointer() + 4); pos += 4;

								int childCount = 0;
								int childLen;
								String childName;
								do
								{
									if (extLen-pos<8)
										break parseEntry;

									inFile.read(data4, 0, 4); pos += 4;
									childLen = BufferUtils.byteArrayToInt(data4);
									inFile.read(data4, 0, 4); pos += 4;
									childName = new String(data4, Base64.substring("", 77 + 122));

									long childMOVPos = inFile.getFilePointer();
									
									childCount++;
									
									// The check uses equality, so the warning is logged once at
									// the hundredth child and parsing continues.
									if (childCount==100)
										WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.toString(515 / 95, "") + inFile.getPath() + Base64.substring("", 3 - -54) + childName + "" + childCount + FileChunk.toString(67 + 104, "") + type);							
									
									if (childName.equals(Base64.substring("", -4 - 12)))
									{
										long startAtPos = inFile.getFilePointer();
										
										if (childLen<0 || childLen>stblAtom.getDataSize())
					        				throw new Exception(FileChunk.toString(12 + 18, "") + childName + Base64.substring("", 28 - -8) + childLen + "" + stblAtom.getDataSize());					

										// The whole child payload, childLen minus the 8-byte
										// header, is copied before the reader rewinds to read
										// profile, compatibility and level from its second, third
										// and fourth bytes.
										byte[] avccData1 = new byte[childLen-8];
										inFile.read(avccData1, 0, childLen-8);
										
										// re-read the profile fields, skipping the first byte
										inFile.seek(startAtPos+1);
										inFile.read(data8, 0, 1);
										int avcProfile = BufferUtils.byteArrayToInt(data8, 0, 1);
										inFile.read(data8, 0, 1);
										int avcProfileCompat = BufferUtils.byteArrayToInt(data8, 0, 1);
										inFile.read(data8, 0, 1);
										int avcLevel = BufferUtils.byteArrayToInt(data8, 0, 1);

										avccData = new AVCCData();
										avccData.setAvccBytes(avccData1);
										avccData.setAvcLevel(avcLevel);
										avccData.setAvcProfile(avcProfile);
										avccData.setAvcProfileCompat(avcProfileCompat);
										
										try
										{
											if (avccData1!=null)
											{
												// Decoding failures are caught and ignored, so the
												// stored bytes and profile fields remain while frame
												// rate and display size keep their previous values.
												H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(avccData1, 0);
												if (codecConfigInfo!=null)
												{
													if (codecConfigInfo.frameRate>0.0)
														atomstbl.setFrameRate(codecConfigInfo.frameRate);
													if (codecConfigInfo.displayWidth>0 && codecConfigInfo.displayHeight>0)
													{
														atomstbl.setDisplayWidth(codecConfigInfo.displayWidth);
														atomstbl.setDisplayHeight(codecConfigInfo.displayHeight);
													}
												}
											}
										}
										catch(Exception e2) {}
									}
									else if (childName.equals(Base64.substring("", 25 * 27)))
									{
										// A QTAtom is built for this child with its header start
										// and an 8-byte header so parseAtomsinf can walk its
										// payload.
										QTAtom childAtom = new QTAtom(childName, inFile.getFilePointer()-8, childLen, 8);
										QTAtomsinf sinfAtom = QTUtils.parseAtomsinf(inFile, childAtom, type, context);
										atomstbl.setSinfAtom(sinfAtom);
									}
									
									// The reader always moves to the child's declared end, and the
									// loop continues while the child length exceeds its 8-byte
									// header.
									inFile.seek(childMOVPos + childLen-8); pos += childLen-8;
								} while (childLen-8>0);
															
								WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.toString(49 * 63, "") + inFile.getPath() + FileChunk.toString(70 + 12, "") + type + "" + childName);							
							}
							else if (type.equals(Base64.substring("", -29 - 7)))
							{
								int descriptionVersion = 0;
								
								// Fixed sound fields come first. Example of pos: 8 + 8 + 2 + 6 + 2
								// + 2 + 2 + 2 + 4 = 36, then version 1 skips 16 more (52) and
								// version 2 consumes 36 more (72).
								inFile.seek( inFile.getFilePointer() + 8); pos += 8;
								inFile.read(data4, 0, 2); pos += 2;

								descriptionVersion = BufferUtils.byteArrayToInt(data4, 0, 2);
								
								inFile.seek( inFile.getFilePointer() + 6); pos += 6;
								inFile.read(data4, 0, 2); pos += 2;
								int channels = BufferUtils.byteArrayToInt(data4, 0, 2);

								inFile.read(data4, 0, 2); pos += 2;
								int bitsPerSample = BufferUtils.byteArrayToInt(data4, 0, 2);
								
								inFile.read(data4, 0, 2); pos += 2;
								int compressionId = BufferUtils.byteArrayToInt(data4, 0, 2);
								
								inFile.read(data4, 0, 2); pos += 2;
								int packetSize = BufferUtils.byteArrayToInt(data4, 0, 2);

								inFile.read(data4, 0, 4); pos += 4;
								int sampleRate = BufferUtils.byteArrayToInt(data4, 0, 4);
		
								if (descriptionVersion==1)
								{
									inFile.seek( inFile.getFilePointer() + 16); pos += 16;
								}
								else if (descriptionVersion==2)
								{
									// Version 2 adds 36 bytes: 4 skipped, an 8-byte sample rate as
									// a double and 4-byte channels replacing the earlier 2-byte
									// value, then 36 - 16 = 20 bytes skipped to reach the
									// children.
									int total = 0;
									int dataSize2 = 36;

									inFile.seek( inFile.getFilePointer() + 4); pos += 4; total += 4; 

									inFile.read(data8, 0, 8); pos += 8; total += 8;

									double sampleRate2 = Double.longBitsToDouble(BufferUtils.byteArrayToLong(data8, 0, 8));

									// channels
									inFile.read(data4, 0, 4); pos += 4; total += 4;
									channels = BufferUtils.byteArrayToInt(data4, 0, 4);
									
									inFile.seek( inFile.getFilePointer() + (dataSize2 - total)); pos += (dataSize2 - total);
								}
								
								atomstbl.setAudioChannels(channels);

								int childCount = 0;
								int childLen;
								String childName;
								do
								{
									if (extLen-pos<8)
										break parseEntry;

									inFile.read(data4, 0, 4); pos += 4;
									childLen = BufferUtils.byteArrayToInt(data4);
									inFile.read(data4, 0, 4); pos += 4;
									childName = new String(data4, FileChunk.toString(79 - 58, ""));

									long childMOVPos = inFile.getFilePointer();
									childCount++;
									
									if (childCount==100)
										WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.toString(340 / 108, "") + inFile.getPath() + FileChunk.toString(339 / 86, "") + childName + "" + childCount + Base64.substring("", 1061 / 242) + type);							
									
									if (childName.equals(Base64.substring("", 33 * 57)))
									{
										esdsData = MP4Utils.readEsdsData(inFile);
									}
									else if (childName.equals(Base64.substring("", 50 - 29)))
									{
										// This child is a wrapper whose inner boxes are scanned
										// for the same type handled just above; childPos counts
										// bytes consumed inside it and stops the scan when fewer
										// than 8 remain.
										int childPos = 0;
										int innerLen;
										do
										{
											if (childLen-childPos<8)
												break;

											inFile.read(data4, 0, 4); childPos += 4;
											innerLen = BufferUtils.byteArrayToInt(data4);
											inFile.read(data4, 0, 4); childPos += 4;
											String innerName = new String(data4, Base64.substring("", 14 + 46));

											long innerMOVPos = inFile.getFilePointer();
	
											if (innerName.equals(Base64.substring("", 45 * 45)))
											{
												esdsData = MP4Utils.readEsdsData(inFile);
											}
											
											inFile.seek(innerMOVPos + innerLen-8); childPos += innerLen-8;
										} while (innerLen-8>0);
									}
									else if (childName.equals(FileChunk.toString(15 * 45, "")))
									{
										QTAtom childAtom = new QTAtom(childName, inFile.getFilePointer()-8, childLen, 8);
										QTAtomsinf sinfAtom = QTUtils.parseAtomsinf(inFile, childAtom, type, context);
										atomstbl.setSinfAtom(sinfAtom);
									}
									
									inFile.seek(childMOVPos + childLen-8); pos += childLen-8;
								} while (childLen-8>0);
														
								WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.toString(35 * 15, "") + inFile.getPath() + FileChunk.toString(16 + 29, "") + type + "" + childName);							
							}
						}
						
						// Exactly one AVCC or ESDS value is added per entry for the matching media
						// type, null when no such child was found.
						if (type.equals(FileChunk.toString(122 + 95, "")))
							atomstbl.addAVCCData(avccData);
						
						if (type.equals(FileChunk.toString(899 / 163, "")))
							atomstbl.addESDSData(esdsData);						
													
						inFile.seek(extMOVPos + extLen - 8);
						
						// An entry length of 8 or less would not move the reader forward, so
						// remaining entries are abandoned with a warning.
						if (extLen-8>0)
						{
							pos += extLen - 8;
						}
						else
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.toString(11 * 13, "") + inFile.getPath() + FileChunk.toString(13 + 28, ""));							
							break;
						}
					}
					
					inFile.seek(entryStartPos);
					skipBytesLong(inFile, subAtom.getDataSize());
				}
				else if (subAtom.isType(FileChunk.toString(-62 - -61, "")))
				{
					long entryStartPos = inFile.getFilePointer();
					// Composition offsets are read whole into memory as 8-byte pairs of 4-byte
					// words after an 8-byte prefix, without an index reader. Example: a data size
					// of 88 leaves 80 bytes, or 10 pairs.
					int dataSize2 = (int)subAtom.getDataSize()-8;
	            		
					if (dataSize2<0 || dataSize2>stblAtom.getDataSize())
						throw new Exception(FileChunk.toString(944 / 185, "") + subAtom + FileChunk.toString(61 - 54, "") + dataSize2 + "" + stblAtom.getDataSize());					
	            		
					byte[] buffer = new byte[dataSize2];
					inFile.seek( inFile.getFilePointer() + 8);	// skip version and entry count
					inFile.read(buffer, 0, buffer.length);
					IFastIntBuffer data = new FastIntDirect();
					data.setData(buffer);
					data.setEntrySize(8);
					data.setDataSize(4);
					atomstbl.setCttsValues(data);
					inFile.seek(entryStartPos);
					skipBytesLong(inFile, subAtom.getDataSize());
				}
				else
					skipBytesLong(inFile, subAtom.getDataSize());
				
				subPos += subAtom.getSize();
				if (subAtom.getSize()<=0) 
					throw new Exception(FileChunk.toString(51 * 51, "") + subAtom.getSize());
			}
		}
		catch(Exception e)
		{
			throw e;
		}
				
		return atomstbl;
	}
	
	/**
	 * Reads protection info children into a PlayReadyTrackInfo created only when needed: one child
	 * with a payload of at most 4 bytes gives a data type string, and another whose nested
	 * extended-type box matches UUID_TRACKBOX gives algorithm id, IV size and 16-byte key id. The
	 * info is attached to the QTAtomsinf only when at least one of them was found; parseAtomtraf
	 * later copies these values as defaults for fragment sample indexes.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader inFile, QTAtom sinfAtom, String type, QTParseContext context) throws Exception
	{
		QTAtomsinf atomsinf = null;
		
		try
		{
			atomsinf = new QTAtomsinf(sinfAtom);			

			long entryStartPos = inFile.getFilePointer();

			long dataSize = sinfAtom.getDataSize();
			long dataPos = 0;
			byte[] data4 = new byte[4];
			
			PlayReadyTrackInfo trackInfo = null;

			while (dataPos<dataSize)
			{
				// Position before the child's header, so the later skip uses the full size, header
				// included.
				long boxStartPos = inFile.getFilePointer();
				QTAtom subAtom = QTUtils.readAtomHeader(inFile);
				if (subAtom==null) 
					break;

				// Sizes are summed before the guard, so a non-positive size raises an exception
				// instead of repeating the loop forever.
				dataPos += subAtom.getSize();
				if (subAtom.getSize()<=0)
					throw new Exception(Base64.substring("", 27 * 47) + subAtom.getSize());
				
				if (subAtom.isType(FileChunk.toString(104 + 80, "")))
				{
					if (subAtom.getDataSize()<=4)
					{
						inFile.read(data4, 0, (int)subAtom.getDataSize());
						String dataType = null;
						try
						{
							// Only the bytes actually read are decoded, with the platform default
							// charset; a 3-byte payload gives a 3-character string.
							dataType = new String(data4, 0, (int)subAtom.getDataSize());
						}
						catch(Exception e) {}
						if (dataType!=null)
						{
							if (trackInfo==null)
								trackInfo = new PlayReadyTrackInfo();								
							trackInfo.setDataType(dataType);
						}
					}
				}
				else if (!subAtom.isType(Base64.substring("", -24 - 4)) && subAtom.isType(Base64.substring("", 1239 / 250)))
				{
					QTAtom subAtom2 = QTUtils.readAtomHeader(inFile);
					if (subAtom2==null) 
						break;
					
					if (subAtom2.isType(FileChunk.toString(5 * 23, "")))
					{
						byte[] trackId = new byte[16];
						inFile.read(trackId, 0, 16);
	
						// After the 16-byte extended type a 4-byte word is read and not kept,
						// before the algorithm id, IV size and key id.
						inFile.read(data4, 0, 4);
	
						if (Arrays.equals(UUID_TRACKBOX, trackId))
						{
							if (trackInfo==null)
								trackInfo = new PlayReadyTrackInfo();								

							inFile.read(data4, 0, 3);
							int algoId = BufferUtils.byteArrayToInt(data4, 0, 3);
							inFile.read(data4, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(data4, 0, 1);
							byte[] keyId = new byte[PLAYREADY_KEYIDSIZE];
							inFile.read(keyId, 0, keyId.length);

							trackInfo.setAlgorithmID(algoId);
							trackInfo.setIvSize(ivSize);
							trackInfo.setKeyID(keyId);
						}
					}
				}         
				
				inFile.seek(boxStartPos);
				// The whole atom size is skipped because the reader returned to before the child's
				// header, so the next child starts exactly where this one ends.
				skipBytesLong(inFile, subAtom.getSize());
			}
			
			if (trackInfo!=null)
				atomsinf.setPlayReadyTrackInfo(trackInfo);
		}
		catch(Exception e)
		{
			throw e;
		}

		return atomsinf;
	}

}
