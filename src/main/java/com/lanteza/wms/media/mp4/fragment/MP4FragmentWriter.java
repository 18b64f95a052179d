package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * All methods are static and the only fields are constants; position state lives in the caller's
 * offset and in the MP4FragmentWriterContext start-offset stack.
 */
public class MP4FragmentWriter
{
	/**
	 * Identifier bytes copied at the front of the PlayReady sample-data box body by
	 * writeAtomPlayReadyTrackUUID, decoded once at class load from a hex string.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.toString(50 + 95, ""));
	
	public static final String DURATION_GUID = ""; 
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(Base64.substring("", 23 - -45));
	/**
	 * Offsets into the body of the duration box as writeAtomUUIDDuration lays it out, counted from
	 * the end of the 8-byte header: GUIDESIZE 16 plus 4 version/flags bytes gives 20 for the
	 * 8-byte start timecode, and 20 + 8 gives 28 for the duration.
	 */
	public static final int DURATION_BUFFER_OFFSET_TO_START = 20;
	public static final int DURATION_BUFFER_OFFSET_TO_DURATION = 28;
	
	public static final String READ_AHEAD_GUID = ""; 
	/**
	 * Identifier copied at the front of the read-ahead box body by writeAtomUUIDReadAhead, decoded
	 * once at class load.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(Base64.substring("", 558 / 112));
	
	/**
	 * Each box header written here is a 4-byte size plus a 4-byte type; startAtom skips this many
	 * bytes and stopAtom later fills them in.
	 */
	public static final int ATOMHEADERSIZE = 4 + 4;
	/**
	 * Version byte plus 3 flag bytes that open each full box.
	 */
	public static final int VERSIONFLAGSSIZE = 4;
	/**
	 * Length of a 16-byte extended-type identifier as counted by the size methods.
	 */
	public static final int GUIDESIZE = 4 + 4 + 4 + 4;
	
	/**
	 * Bits of a track run's flags field; getTRUNSize and writeAtomTRUNDASH test each with a mask
	 * to decide which optional fields appear, so both must see the same media.trunFlags. For
	 * example 0x001 | 0x100 | 0x200 | 0x800 = 0xB01 gives a data offset plus duration, size and
	 * time offset per sample.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 0x01;
	public static final int MP4_TRUN_FIRST_FLAGS = 0x04;
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x100;
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x200;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x800;
	
	/**
	 * Sums packet sizes, which is the payload that follows an mdat header; an empty packet list
	 * gives 0.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int fragmentSize = 0;
		for (IMP4MediaPacket packet : media.packets)
		{
			fragmentSize += packet.getSize();
		}
		return fragmentSize;
	}
	
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media, true);
	}
	
	/**
	 * Totals a single-track moof plus mdat in the layout that writeAtomMFHD, writeAtomTFHD,
	 * writeAtomTRUN and writeAtomSDTP produce, with no decode-time box. With includeData false the
	 * packet payload is left out, so only the mdat header is counted. Example with packets of 100
	 * and 50 bytes, no UUID boxes and no PlayReady data: 8 + 16 + 8 + 16 + 40 (run) + 14
	 * (dependency) + 158 (mdat) = 260.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean includeData)
	{
		int fragmentSize = 0;
		
		int mp4SampleCount = media.packets.size();
		int mp4SampleSizeTotal = 0;
		if (includeData)
		{
			for (IMP4MediaPacket packet : media.packets)
			{
				mp4SampleSizeTotal += packet.getSize();
			}
		}
		
		int mdatFullSize = mp4SampleSizeTotal;
		
		fragmentSize += ATOMHEADERSIZE;		// moof AtomHeaderSize
		
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE;	// mfhd AtomHeaderSize + VersionFlagsSize
		fragmentSize += 4;									// mfhd sequence_number
		
		fragmentSize += ATOMHEADERSIZE;						// traf AtomHeaderSize
		
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE;	// tfhd AtomHeaderSize + VersionFlagsSize
		fragmentSize += 4;									// tfhd track_ID
		
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE;	// trun AtomHeaderSize + VersionFlagsSize
		fragmentSize += 4;									// trun sample_count
		// Matches writeAtomTRUN, which sets the duration, size and time-offset flags
		// unconditionally and writes three 4-byte fields per sample.
		fragmentSize += (12 * mp4SampleCount); 				// (trun sample_duration + sample_size + sample_composition_time_offset ) per sample
		
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE;	// sdtp AtomHeaderSize + VersionFlagsSize
		// One dependency byte per sample, as writeAtomSDTP writes.
		fragmentSize += mp4SampleCount; 					// ISO_read_track_fragment_sample_dependency_struct per sample
		
		
		if (media.writeUUID)
		{
			// Duration box: 8 header + 16 identifier + 4 version/flags + 8 start + 8 duration = 44
			// bytes, matching writeAtomUUIDDuration.
			fragmentSize += ATOMHEADERSIZE + (GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8); // uuid time duration AtomHeaderSize + Guide + versionflags + Timecode + duration
			// Read-ahead box: 8 + 16 + 4 + 1 = 29 fixed bytes including the 1-byte entry count,
			// then 16 bytes (shift by 4) per entry for an 8-byte start and an 8-byte duration; two
			// entries give 29 + 32 = 61. readAheadDurations must be non-null whenever writeUUID is
			// set.
			fragmentSize += ATOMHEADERSIZE + (GUIDESIZE + VERSIONFLAGSSIZE) + 1 + (media.readAheadDurations.length << 4); // uuid read ahead (guid) AtomHeaderSize + Guide + versionflags + Entry Count + 2 timecodes ( Timecode + duration ) per entry 
		}
		
		// Adds nothing when the media carries no PlayReady data.
		fragmentSize += getPlayReadySize(media.playReadySampleData);
		
		fragmentSize += ATOMHEADERSIZE + mdatFullSize; 	// mdat
		
		return fragmentSize;
	}

	/**
	 * Sizes the init segment: the type box, then a movie container holding the movie header, the
	 * descriptor box, an extends container with one trex per track, and one track container per
	 * track. Each bare ATOMHEADERSIZE term is a container header whose body is the sizes added
	 * after it.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int byteCount = 0;
		MP4FragmentWriterMedia qtMedia = null;
		
		// The type box, movie header and descriptor box are sized from the audio track when one is
		// given, else from the video track; at least one must be non-null or a
		// NullPointerException follows.
		qtMedia = audioMedia;
		if (qtMedia == null)
			qtMedia = videoMedia;
		
		// Tracks are counted audio first, then video, in both the trex loop and the per-track
		// loop.
		List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();

		if (audioMedia != null)
			mediaList.add(audioMedia);
		if (videoMedia != null)
			mediaList.add(videoMedia);

		
		byteCount += getFTYPSize(qtMedia);

		// moov
		byteCount += ATOMHEADERSIZE;
		
		byteCount += getMVHDSize(qtMedia);
		byteCount += getIODSSize(qtMedia);  
		
		// mvex
		byteCount += ATOMHEADERSIZE;

		for (MP4FragmentWriterMedia media : mediaList)
		{
			byteCount += getTREXSize(media);
		}

		// Per-track boxes in nesting order: track header, media header, handler, media-info
		// header, data reference, sample description and four empty sample tables, each container
		// header preceding its contents.
		for (MP4FragmentWriterMedia media : mediaList)
		{
			byteCount += ATOMHEADERSIZE;
			
			byteCount += getTKHDSize(media);
			byteCount += ATOMHEADERSIZE;

			byteCount += getMDHDSize(media);
			byteCount += getHDLRSize(media);

			byteCount += ATOMHEADERSIZE;
			byteCount += getVMHDSMHDSize(media);

			byteCount += ATOMHEADERSIZE;
			byteCount += getDREFSize(media);
			
			// stbl
			byteCount += ATOMHEADERSIZE;
			byteCount += getSTSDSize(media);

			byteCount += getSTTSEmpty(media);
			byteCount += getSTSCEmpty(media);
			byteCount += getSTSZEmpty(media);
			byteCount += getSTCOEmpty(media);
		}
		return byteCount;
	}
	
	/**
	 * Bytes written before the moof of a DASH segment: the type box (from video if present, else
	 * audio) and a single-reference index box of fixed 44 bytes.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int byteCount = 0;
		byteCount += getSTYPSize(videoMedia, audioMedia);
		byteCount += getSIDXSize(videoMedia, audioMedia);
		return byteCount;
	}
	
	/**
	 * Sizes a moof carrying one traf per present track, each with tfhd, a decode-time box, a run
	 * shaped by that track's trunFlags and optional UUID and PlayReady boxes, then only the 8-byte
	 * mdat header with no payload. Example with only video, trunFlags 0xB01 and 2 samples: 8 + 16
	 * + (8 + 16 + 16 + 44) + 8 = 116.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int fragmentSize = 0;

		fragmentSize += ATOMHEADERSIZE; // moof AtomHeaderSize

		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // mfhd AtomHeaderSize + VersionFlagsSize
		fragmentSize += 4; // mfhd sequence_number

		// Fixed two-pass loop so video's traf is counted before audio's; a null track is skipped.
		for (int i = 0; i < 2; i++)
		{

			MP4FragmentWriterMedia media = null;
			switch (i)
			{
				case 0:
					media = videoMedia;
					break;
				case 1:
					media = audioMedia;
					break;
			}
			if (media == null)
				continue;

			fragmentSize += ATOMHEADERSIZE; // traf AtomHeaderSize

			fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // tfhd AtomHeaderSize + VersionFlagsSize
			fragmentSize += 4; // tfhd track_ID

			fragmentSize += getTFDTSize(media);

			fragmentSize += getTRUNSize(media);

			if (media.writeUUID)
			{
				fragmentSize += ATOMHEADERSIZE + (GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8); // uuid time duration AtomHeaderSize + Guide + versionflags + Timecode + duration
				fragmentSize += ATOMHEADERSIZE + (GUIDESIZE + VERSIONFLAGSSIZE) + 1 + (media.readAheadDurations.length << 4); // uuid read ahead (guid) AtomHeaderSize + Guide + versionflags + Entry Count + 2 timecodes ( Timecode + duration ) per entry
			}
			
			fragmentSize += getPlayReadySize(media.playReadySampleData);
		}

		fragmentSize += ATOMHEADERSIZE; // mdat AtomHeaderSize

		return fragmentSize;
	}
	
	/**
	 * Single-track form of getDashFragmentMOOFHeaderSize: the same boxes for one media, again
	 * counting the mdat header but no sample data.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media) 
	{
		int fragmentSize = 0;

		fragmentSize += ATOMHEADERSIZE; // moof AtomHeaderSize

		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // mfhd AtomHeaderSize + VersionFlagsSize
		fragmentSize += 4; // mfhd sequence_number

		fragmentSize += ATOMHEADERSIZE; // traf AtomHeaderSize

		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // tfhd AtomHeaderSize + VersionFlagsSize
		fragmentSize += 4; // tfhd track_ID

		fragmentSize += getTFDTSize(media);

		fragmentSize += getTRUNSize(media);

		if (media.writeUUID)
		{
			fragmentSize += ATOMHEADERSIZE + (GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8); // uuid time duration AtomHeaderSize + Guide + versionflags + Timecode + duration
			fragmentSize += ATOMHEADERSIZE + (GUIDESIZE + VERSIONFLAGSSIZE) + 1 + (media.readAheadDurations.length << 4); // uuid read ahead (guid) AtomHeaderSize + Guide + versionflags + Entry Count + 2 timecodes ( Timecode + duration ) per entry
		}
		
		fragmentSize += getPlayReadySize(media.playReadySampleData);
		
		fragmentSize += ATOMHEADERSIZE; // mdat AtomHeaderSize

		return fragmentSize;
	}
	
	/**
	 * Sizes the box written by writeAtomPlayReadyTrackUUID: with a key id it is 8 + 16 + 4 + 20 +
	 * 4 + getSize() = 52 + data, without one 32 + data; null input adds 0.
	 */
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int fragmentSize = 0;
		if (playReadySampleData != null)
		{
			// The 20 bytes cover a 3-byte algorithm id, a 1-byte IV length and a 16-byte key id,
			// which the writer emits only when a key id exists.
			int keyIdSize = (playReadySampleData.getKeyId() != null) ? (1 + 3 + 16) : 0;
			
			fragmentSize += ATOMHEADERSIZE;					// uuid atom header
			fragmentSize += GUIDESIZE;						// encrypted uuid
			fragmentSize += VERSIONFLAGSSIZE;				// versionflags
			fragmentSize += keyIdSize;		    			// system ID + IV length + key id
			fragmentSize += 4;								// subsample count
			fragmentSize += playReadySampleData.getSize();	// subsample data
		}
		return fragmentSize;
	}
	
	
	
	/**
	 * Reserves the 8-byte header by returning loc + 8 without touching b; the body starts there
	 * and stopAtom fills the header in afterwards.
	 */
	public static int startAtom(byte b[], int loc, MP4FragmentWriterContext context)
	{
		return loc + ATOMHEADERSIZE;
	}

	/**
	 * Back-fills the header once the body is complete: atomSize = loc - startLoc and the header
	 * goes at startLoc - 8. Example: startAtom at 100 returns 108; after writing up to 120 the
	 * size field at 100 gets 12 + 8 = 20 and the type goes at 104. loc is not returned, so callers
	 * keep their own offset. getBytes uses the platform default charset and exactly 4 bytes are
	 * copied, so the type string must yield at least 4.
	 */
	public static void stopAtom(byte b[], int loc, MP4FragmentWriterContext context, String atomType, int startLoc)
	{
		int atomSize = loc - startLoc;
		loc = loc - atomSize - ATOMHEADERSIZE;

		BufferUtils.intToByteArray(atomSize + ATOMHEADERSIZE, b, loc, 4);
		System.arraycopy(atomType.getBytes(), 0, b, loc + 4, 4);
	}
	
	/**
	 * Variant that takes the body length directly and ignores startLoc: the header goes at loc -
	 * 8, so loc must be the offset right after the reserved header, and atomSize + 8 is recorded
	 * even if the body is not yet in b.
	 */
	public static void stopAtom(byte b[], int loc, MP4FragmentWriterContext context, String atomType, int startLoc, int atomSize)
	{
		loc = loc - ATOMHEADERSIZE;
		BufferUtils.intToByteArray(atomSize + ATOMHEADERSIZE, b, loc, 4);
		System.arraycopy(atomType.getBytes(), 0, b, loc + 4, 4);
	}
	
	/**
	 * Opens a container: reserves its header and pushes the body start for the matching writeStop
	 * call to pop.
	 */
	public static int writeStartMOOF(byte b[], int loc, MP4FragmentWriterContext context)
	{
		loc = startAtom(b, loc, context);
		context.pushStartLoc(loc);
		return loc;
	}
	
	/**
	 * Pops the most recent start offset, so it closes whichever container was opened last; the
	 * type written comes from the string computed here, not from which start method was called.
	 */
	public static int writeStopMOOF(byte b[], int loc, MP4FragmentWriterContext context)
	{
		String atomType = Base64.substring("", 834 / 205);
		int startLoc = context.popStartLoc();
		stopAtom(b,loc, context, atomType, startLoc);
		return loc;
	}
	
	public static int writeStartMOOV(byte b[], int loc, MP4FragmentWriterContext context)
	{
		loc = startAtom(b, loc, context);
		context.pushStartLoc(loc);
		return loc;
	}
	
	public static int writeStopMOOV(byte b[], int loc, MP4FragmentWriterContext context)
	{
		String atomType = FileChunk.toString(5 - 3, "");
		int startLoc = context.popStartLoc();
		stopAtom(b,loc, context, atomType, startLoc);
		return loc;
	}

	public static int writeStartTRAK(byte b[], int loc, MP4FragmentWriterContext context)
	{
		loc = startAtom(b, loc, context);
		context.pushStartLoc(loc);
		return loc;
	}

	public static int writeStopTRAK(byte b[], int loc, MP4FragmentWriterContext context)
	{
		String atomType = Base64.substring("", 31 * 63);
		int startLoc = context.popStartLoc();
		stopAtom(b,loc, context, atomType, startLoc);
		return loc;
	}
	
	/**
	 * Pushes like the other start methods; it can be closed by either writeStopMDAT overload.
	 */
	public static int writeStartMDAT(byte b[], int loc, MP4FragmentWriterContext context)
	{
		loc = startAtom(b, loc, context);
		context.pushStartLoc(loc);
		return loc;
	}
	
	public static int writeStopMDIA(byte b[], int loc, MP4FragmentWriterContext context)
	{
		String atomType = Base64.substring("", 39 * 31);
		int startLoc = context.popStartLoc();
		stopAtom(b,loc, context, atomType, startLoc);
		return loc;
	}
	
	public static int writeStartMDIA(byte b[], int loc, MP4FragmentWriterContext context)
	{
		loc = startAtom(b, loc, context);
		context.pushStartLoc(loc);
		return loc;
	}
	
	public static int writeStopMVEX(byte b[], int loc, MP4FragmentWriterContext context)
	{
		String atomType = Base64.substring("", 43 * 33);
		int startLoc = context.popStartLoc();
		stopAtom(b,loc, context, atomType, startLoc);
		return loc;
	}
	
	public static int writeStartMVEX(byte b[], int loc, MP4FragmentWriterContext context)
	{
		loc = startAtom(b, loc, context);
		context.pushStartLoc(loc);
		return loc;
	}
	
	public static int writeStopMINF(byte b[], int loc, MP4FragmentWriterContext context)
	{
		String atomType = Base64.substring("", 1181 / 175);
		int startLoc = context.popStartLoc();
		stopAtom(b,loc, context, atomType, startLoc);
		return loc;
	}
	
	public static int writeStartMINF(byte b[], int loc, MP4FragmentWriterContext context)
	{
		loc = startAtom(b, loc, context);
		context.pushStartLoc(loc);
		return loc;
	}
	
	public static int writeStopDINF(byte b[], int loc, MP4FragmentWriterContext context)
	{
		String atomType = Base64.substring("", 194 / 38);
		int startLoc = context.popStartLoc();
		stopAtom(b,loc, context, atomType, startLoc);
		return loc;
	}
	
	public static int writeStartSTBL(byte b[], int loc, MP4FragmentWriterContext context)
	{
		loc = startAtom(b, loc, context);
		context.pushStartLoc(loc);
		return loc;
	}
	
	public static int writeStopSTBL(byte b[], int loc, MP4FragmentWriterContext context)
	{
		String atomType = FileChunk.toString(12 - -8, "");
		int startLoc = context.popStartLoc();
		stopAtom(b,loc, context, atomType, startLoc);
		return loc;
	}
	
	public static int writeStartDINF(byte b[], int loc, MP4FragmentWriterContext context)
	{
		loc = startAtom(b, loc, context);
		context.pushStartLoc(loc);
		return loc;
	}
	
	/**
	 * Measures the body from the popped start to loc, so the payload must already be in b.
	 */
	public static int writeStopMDAT(byte b[], int loc, MP4FragmentWriterContext context)
	{
		String atomType = Base64.substring("", 31 * 55);
		int startLoc = context.popStartLoc();
		stopAtom(b,loc, context, atomType, startLoc);
		return loc;
	}
	
	/**
	 * Closes a data box whose payload need not be in b: the popped start is discarded and
	 * payloadLen + 8 is recorded at loc - 8, so loc must be the offset writeStartMDAT returned.
	 */
	public static int writeStopMDAT(byte b[], int loc, MP4FragmentWriterContext context, int payloadLen)
	{
		String atomType = FileChunk.toString(51 * 43, "");
		int startLoc = context.popStartLoc();
		stopAtom(b,loc, context, atomType, startLoc, payloadLen);
		return loc;
	}
	
	public static int writeStartTRAF(byte b[], int loc, MP4FragmentWriterContext context)
	{
		loc = startAtom(b, loc, context);
		context.pushStartLoc(loc);
		return loc;
	}
	

	public static int writeStopTRAF(byte b[], int loc, MP4FragmentWriterContext context)
	{
		String atomType = FileChunk.toString(29 * 63, "");
		int startLoc = context.popStartLoc();
		stopAtom(b,loc, context, atomType, startLoc);
		return loc;
	}
	
	/**
	 * Same count as getFTYPSize, taken from video if present, else audio: 8 + major brand bytes +
	 * 4 version bytes + each compatible brand's bytes. A 4-byte major brand and three 4-byte
	 * compatible brands give 8 + 4 + 4 + 12 = 28.
	 */
	public static int getSTYPSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int byteCount = ATOMHEADERSIZE;

		MP4FragmentWriterMedia media = videoMedia;
		if (media == null)
			media = audioMedia;
		
		byteCount += media.majorBrand.getBytes().length;
		byteCount += 4; // majorBrandVersion
		
		for (int i = 0; i < media.compatibleBrands.length; i++)
		{
			byteCount += media.compatibleBrands[i].getBytes().length;
		}

		return byteCount;
	}
	
	/**
	 * Writes the type box with the same track choice and field order that getSTYPSize counts. If
	 * writing fails, for example b too short or both media null, the exception is printed and the
	 * loc reached so far is returned with the header unfilled; the other writers handle failure
	 * the same way.
	 */
	public static int writeAtomSTYP(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			MP4FragmentWriterMedia media = videoMedia;
			if (media == null)
				media = audioMedia;
			
			byte[] majorBrandBytes = media.majorBrand.getBytes();
			System.arraycopy(majorBrandBytes, 0, b, loc, majorBrandBytes.length);
			loc += majorBrandBytes.length;

			BufferUtils.intToByteArray(media.majorBrandVersion, b, loc, 4);
			loc += 4;

			for (int i = 0; i < media.compatibleBrands.length; i++)
			{
				byte[] compatibleBrandsBytes = media.compatibleBrands[i].getBytes();
				System.arraycopy(compatibleBrandsBytes, 0, b, loc, compatibleBrandsBytes.length);
				loc += compatibleBrandsBytes.length;
			}

			stopAtom(b, loc, context, Base64.substring("", 31 * 29), startLoc);

		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(-6 - -50, "") + e.toString());
		}
		return loc;
	}
	
	public static int getFTYPSize(MP4FragmentWriterMedia media)
	{
		int byteCount = ATOMHEADERSIZE;
		byteCount += media.majorBrand.getBytes().length;
		byteCount += 4; // majorBrandVersion
		for (int i = 0; i < media.compatibleBrands.length; i++)
		{
			byteCount += media.compatibleBrands[i].getBytes().length;
		}

		return byteCount;
	}

	/**
	 * Brand strings are copied at their full byte length with no padding, so getFTYPSize must see
	 * the same strings for the sizes to agree.
	 */
	public static int writeAtomFTYP(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			byte[] majorBrandBytes = media.majorBrand.getBytes();
			System.arraycopy(majorBrandBytes, 0, b, loc, majorBrandBytes.length);
			loc += majorBrandBytes.length;

			BufferUtils.intToByteArray(media.majorBrandVersion, b, loc, 4);
			loc += 4;

			for (int i = 0; i < media.compatibleBrands.length; i++)
			{
				byte[] compatibleBrandsBytes = media.compatibleBrands[i].getBytes();
				System.arraycopy(compatibleBrandsBytes, 0, b, loc, compatibleBrandsBytes.length);
				loc += compatibleBrandsBytes.length;
			}

			stopAtom(b, loc, context, Base64.substring("", 97 + 29), startLoc);

		}
		catch (Exception e)
		{
			System.out.println(Base64.substring("", 71 - 26) + e.toString());
		}
		return loc;
	}
	
	/**
	 * Fixed at 44 bytes: header 8, version/flags 4, four 4-byte fields, 2 reserved + 2 count, and
	 * one 12-byte reference; the arguments do not change it.
	 */
	public static int getSIDXSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int byteCount = 0;
		byteCount += ATOMHEADERSIZE; //sidx atom header
		byteCount += VERSIONFLAGSSIZE; 
		byteCount += (4*4); // reference_id + timescale + earliest_presentation_time + first_offset
		byteCount += 2 + 2; // reserved + reference_count
		byteCount += (3*4); //12 byte base entry

		return byteCount;
	}
	
	/**
	 * Writes a one-reference index box with version 0, so times are 4 bytes; reference id,
	 * timescale, first offset and duration come from video if present, else audio.
	 */
	public static int writeAtomSIDX(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia, int totalFragmentSize)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;
			
			MP4FragmentWriterMedia media = videoMedia;
			if (media == null)
				media = audioMedia;
			
			// fullBox
			b[loc++] = 0; //version
			BufferUtils.intToByteArray(0, b, loc, 3); //flags
			loc += 3;
						
			BufferUtils.intToByteArray(media.sidxReferenceId, b, loc, 4); //reference_id
			loc += 4;
			BufferUtils.longToByteArray(media.timescale, b, loc, 4); //timescale
			loc += 4;
			// Starts at Long.MAX_VALUE so the smaller startTimecode of the present tracks wins;
			// video at 9000 and audio at 8000 give 8000.
			long earliestPresentationTime = 0x7fffffffffffffffL;
			if (videoMedia != null)
			{
				// The referenced size is the passed totalFragmentSize plus each present track's
				// mediaSize, e.g. 500 + 10000 + 2000 = 12500.
				totalFragmentSize += videoMedia.mediaSize;
				if (videoMedia.startTimecode < earliestPresentationTime)
					earliestPresentationTime = videoMedia.startTimecode;
			}
				
			if (audioMedia != null)
			{
				totalFragmentSize += audioMedia.mediaSize;
				if (audioMedia.startTimecode < earliestPresentationTime)
					earliestPresentationTime = audioMedia.startTimecode;
			}
			
			BufferUtils.longToByteArray(earliestPresentationTime, b, loc, 4); // earliest_presentation_time
			loc += 4;
			BufferUtils.longToByteArray(media.sidxFirstOffset, b, loc, 4); // first_offset
			loc += 4;
			
			BufferUtils.intToByteArray(0, b, loc, 2); //reserved
			loc += 2;
			BufferUtils.intToByteArray(1, b, loc, 2); //reference_count
			loc += 2;
			
			// base entry
			BufferUtils.intToByteArray(totalFragmentSize, b, loc, 4); //(reference_type(1) + referenced_size(31))
			loc += 4;
			BufferUtils.longToByteArray(media.duration, b, loc, 4); // subsegment_duration
			loc += 4;
			// The top bit is set only when audio is present; with video alone the field is 0.
			long flags = 0; // (starts_with_SAP(1) + SAP_type(3) + SAP_delta_time(28))
			if (audioMedia != null)
				flags = 0x80000000l;
			BufferUtils.longToByteArray(flags, b, loc, 4);
			loc += 4;

			stopAtom(b, loc, context, Base64.substring("", 62 + 2), startLoc);
		}
		catch (Exception e)
		{
			System.out.println(Base64.substring("", 19 * 17) + e.toString());
		}
		return loc;
	}
	
	/**
	 * Version/flags zero then the 4-byte sequence number, 16 bytes in all as the size methods
	 * count.
	 */
	public static int writeAtomMFHD(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			// fullBox
			b[loc++] = 0;
			BufferUtils.intToByteArray(0, b, loc, 3);
			loc += 3;
			BufferUtils.intToByteArray(media.sequenceNumber, b, loc, 4);
			loc += 4;

			stopAtom(b, loc, context, FileChunk.toString(126 - 103, ""), startLoc);

		}
		catch (Exception e)
		{
			System.out.println(Base64.substring("", 37 * 23) + e.toString());
		}
		return loc;
	}

	/**
	 * Flags are 0, so only the track id follows version/flags; 16 bytes in all.
	 */
	public static int writeAtomTFHD(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			// fullBox
			b[loc++] = 0;
			BufferUtils.intToByteArray(0, b, loc, 3);
			loc += 3;
			
			BufferUtils.intToByteArray(media.trackId, b, loc, 4);
			loc += 4;

			stopAtom(b, loc, context, Base64.substring("", 373 / 94), startLoc);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(1231 / 252, "") + e.toString());
		}
		return loc;
	}
	
	/**
	 * Empty tables take 16 bytes; the size table takes 20 because of its extra sample-size field.
	 */
	public static int getSTTSEmpty(MP4FragmentWriterMedia media)
	{
		int byteCount = ATOMHEADERSIZE;
		byteCount += VERSIONFLAGSSIZE;
		byteCount += 4; // entry count
		return byteCount;
	}
	
	/**
	 * Writes version/flags and a zero entry count; the same shape serves the other empty tables.
	 */
	public static int writeAtomSTTSEmpty(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			// fullBox
			b[loc++] = 0;
			BufferUtils.intToByteArray(0, b, loc, 3);
			loc += 3;
			// table size
			BufferUtils.intToByteArray(0, b, loc, 4);
			loc += 4;

			stopAtom(b, loc, context, FileChunk.toString(67 - 65, ""), startLoc);
		}
		catch (Exception e)
		{
			System.out.println(Base64.substring("", 31 * 49) + e.toString());
		}
		return loc;
	}
	
	public static int getSTSCEmpty(MP4FragmentWriterMedia media)
	{
		int byteCount = ATOMHEADERSIZE;
		byteCount += VERSIONFLAGSSIZE;
		byteCount += 4; // entry count
		return byteCount;
	}
	
	public static int writeAtomSTSCEmpty(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			// fullBox
			b[loc++] = 0;
			BufferUtils.intToByteArray(0, b, loc, 3);
			loc += 3;
			// table size
			BufferUtils.intToByteArray(0, b, loc, 4);
			loc += 4;

			stopAtom(b, loc, context, Base64.substring("", 89 + 33), startLoc);
		}
		catch (Exception e)
		{
			System.out.println(Base64.substring("", 52 - 59) + e.toString());
		}
		return loc;
	}
	
	public static int getSTSZEmpty(MP4FragmentWriterMedia media)
	{
		int byteCount = ATOMHEADERSIZE;
		byteCount += VERSIONFLAGSSIZE;
		byteCount += 4; // sample size
		byteCount += 4; // entry count
		return byteCount;
	}

	/**
	 * Writes a zero default sample size and a zero sample count.
	 */
	public static int writeAtomSTSZEmpty(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			// fullBox
			b[loc++] = 0;
			BufferUtils.intToByteArray(0, b, loc, 3);
			loc += 3;
			// sample_size
			BufferUtils.intToByteArray(0, b, loc, 4);
			loc += 4;
			// sample_count
			BufferUtils.intToByteArray(0, b, loc, 4);
			loc += 4;

			stopAtom(b, loc, context, FileChunk.toString(57 * 15, ""), startLoc);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(9 * 53, "") + e.toString());
		}
		return loc;
	}
	
	public static int getSTCOEmpty(MP4FragmentWriterMedia media)
	{
		int byteCount = ATOMHEADERSIZE;
		byteCount += VERSIONFLAGSSIZE;
		byteCount += 4; // entry count
		return byteCount;
	}
	
	public static int writeAtomSTCOEmpty(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			// fullBox
			b[loc++] = 0;
			BufferUtils.intToByteArray(0, b, loc, 3);
			loc += 3;
			// entry count
			BufferUtils.intToByteArray(0, b, loc, 4);
			loc += 4;

			stopAtom(b, loc, context, FileChunk.toString(5 * 53, ""), startLoc);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(995 / 164, "") + e.toString());
		}
		return loc;
	}
	
	/**
	 * 8 header + 4 version/flags + 2 descriptor tag/length bytes (length 7 fits one byte) + 7 body
	 * bytes = 21.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + 4 + getDescriptorLengthFieldSize(16, 7) + 7;
	}
	
	/**
	 * The body is one descriptor with tag 16 and length 7: the 2-byte value 0x4F, then five
	 * profile bytes, of which only the third and fourth depend on whether video and audio are
	 * present.
	 */
	public static int writeAtomIODS(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;
						
			// fullBox
			b[loc++] = 0;						// version
			BufferUtils.intToByteArray(0, b, loc, 3); //flags
			loc += 3;
			
			// 0x10 Iod_ESDescrTag 
			// 7 Descriptor Length
			// iod_scope_type 8 bits 	- 7 (ObjectDescriptor)
			// OD ID 10	bits			- 79
			// OD profile level 8 bits	- 255 (No audio required)
			// scene profile level 8 bits - 255 (No scene required)
			// audio profile level 8 bits - 254 OR 255 (254=audio required, 255=no audio required)
			// visual profile level 8 bits	- 254 OR 255 (254=video required, 255=no video required)
			// graphics profile level 8 bits - 255 (No scene required)  
			// iod_scope_value 0 bits length

			loc = writeDescriptorHeader(b, loc, 16, 7);
			
			BufferUtils.intToByteArray(0x4F, b, loc, 2);
			loc += 2;
			b[loc++] = (byte)0xFF; 
			b[loc++] = (byte)0xFF;
			b[loc++] = (byte)(videoMedia != null ? 0xFE : 0xFF);
			b[loc++] = (byte)(audioMedia != null ? 0xFE : 0xFF);
			b[loc++] = (byte)0xFF;


			stopAtom(b, loc, context, FileChunk.toString(92 + 125, ""), startLoc);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(28 - 20, "") + e.toString());
		}
		return loc;
	}


	
	/**
	 * Fixed 32 bytes: header, version/flags and five 4-byte fields.
	 */
	public static int getTREXSize(MP4FragmentWriterMedia media)
	{
		int byteCount = ATOMHEADERSIZE;
		byteCount += VERSIONFLAGSSIZE;
		byteCount += 4; // trackID
		byteCount += 4; // default_sample_description_index
		byteCount += 4; // default_sample_duration
		byteCount += 4; // default_sample_size
		byteCount += 4; // default_sample_flags
		return byteCount;
	}

	/**
	 * Writes the track id and defaults of 1 for description index, duration and size, with zero
	 * default flags.
	 */
	public static int writeAtomTREX(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			// fullBox v0
			b[loc++] = 0;
			BufferUtils.intToByteArray(0, b, loc, 3);
			loc += 3;
			// trackID
			BufferUtils.intToByteArray(media.trackId, b, loc, 4);
			loc += 4;
			// default_sample_description_index
			BufferUtils.intToByteArray(1, b, loc, 4);
			loc += 4;
			// default_sample_duration
			BufferUtils.intToByteArray(1, b, loc, 4);
			loc += 4;
			// default_sample_size
			BufferUtils.intToByteArray(1, b, loc, 4);
			loc += 4;
			// default_sample_flags: every sample a sync sample
			int defaultFlags = 0x00000;

			BufferUtils.intToByteArray(defaultFlags, b, loc, 4);
			loc += 4;
			stopAtom(b, loc, context, Base64.substring("", 89 + 9), startLoc);
		}
		catch (Exception e)
		{
			System.out.println(Base64.substring("", -26 - -51) + e.toString());
		}
		return loc;
	}
	
	/**
	 * Mirrors writeAtomTRUNDASH: 16 fixed bytes, 4 more for each of the data-offset and
	 * first-sample-flags bits, and 4 × sample count for each per-sample bit. Flags 0xB01 with 3
	 * samples give 16 + 4 + 3 × 12 = 56.
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia media)
	{
		
		int byteCount = ATOMHEADERSIZE;
		byteCount += VERSIONFLAGSSIZE;
		byteCount += 4; // sample_count
		
		int trunFlags = media.trunFlags;
		if ( (trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			byteCount += 4;
		if ( (trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			byteCount += 4;
		
		int sampleCount = media.packets.size();
		if ( (trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			byteCount += (4 * sampleCount);
		if ( (trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			byteCount += (4 * sampleCount);
		if ( (trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			byteCount += (4 * sampleCount);
		if ( (trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			byteCount += (4 * sampleCount);

		return byteCount;
	}
	
	/**
	 * Version 0 uses 32-bit times and duration, 108 bytes in all; any higher version uses 64-bit
	 * ones, 120 bytes.
	 */
	public static int getMVHDSize(MP4FragmentWriterMedia media)
	{
		int byteCount = ATOMHEADERSIZE;
		byteCount += VERSIONFLAGSSIZE;
		byteCount += (media.mvhdVersion > 0) ? 16 : 8; // create time, mod time
		byteCount += 4; // timescale
		byteCount += (media.mvhdVersion > 0) ? 8 : 4; // trackDuration
		byteCount += 4; // rate
		byteCount += 2; // volume
		byteCount += 2; // reserved word - ffw
		byteCount += 4; // reserved long -ffw
		byteCount += 4; // reserved long -ffw
		byteCount += 4 * 9; // matrix
		byteCount += 4 * 6; // pre defined
		byteCount += 4; // next track id
		return byteCount;
	}
	
	/**
	 * Field widths follow mvhdVersion so the result matches getMVHDSize; createTime fills both the
	 * creation and modification slots.
	 */
	public static int writeAtomMVHD(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media) 
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			// fullBox
			b[loc++] = (byte)media.mvhdVersion;
			BufferUtils.intToByteArray(0, b, loc, 3);
			loc += 3;

			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, b, loc, 8);
				loc += 8;
				BufferUtils.longToByteArray(media.createTime, b, loc, 8);
				loc += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, b, loc, 4);
				loc += 4;
				BufferUtils.longToByteArray(media.createTime, b, loc, 4);
				loc += 4;
			}

			// time scale
			BufferUtils.longToByteArray(media.timescale, b, loc, 4);
			loc += 4;
			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.duration, b, loc, 8);
				loc += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.duration, b, loc, 4);
				loc += 4;
			}

			// rate and volume
			BufferUtils.longToByteArray(0x00010000, b, loc, 4);
			loc += 4;

			BufferUtils.longToByteArray(0x0100, b, loc, 2);
			loc += 2;

			// reserved word
			BufferUtils.longToByteArray(0x0000, b, loc, 2);
			loc += 2;
			// reserved long
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			// reserved long
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			// matrix
			BufferUtils.longToByteArray(0x00010000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x00010000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x40000000, b, loc, 4);
			loc += 4;
			// pre defined
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			
			// The media's own trackId is written as the next track id.
			BufferUtils.longToByteArray(media.trackId, b, loc, 4); // next track id
			loc += 4;
			stopAtom(b, loc, context, FileChunk.toString(55 + 116, ""), startLoc);
		}
		catch (Exception e)
		{
			System.out.println(Base64.substring("", 713 / 160) + e.toString());
		}
		return loc;		
	}


	/**
	 * 92 bytes with 32-bit time fields, 104 with 64-bit ones.
	 */
	public static int getTKHDSize(MP4FragmentWriterMedia media)
	{
		int byteCount = ATOMHEADERSIZE;
		byteCount += VERSIONFLAGSSIZE;
		byteCount += (media.mvhdVersion > 0) ? 16 : 8; // create time, mod time
		byteCount += 4; // trackID
		byteCount += 4; // reserved
		byteCount += (media.mvhdVersion > 0) ? 8 : 4; // trackDuration
		byteCount += 4; // reserved long
		byteCount += 4; // reserved long
		byteCount += 4; // reserved long
		byteCount += 2; // layer
		byteCount += 2; // alternate group
		byteCount += 4 * 9; // matrix
		byteCount += 4; // width
		byteCount += 4; // height
		return byteCount;
	}
	
	public static int writeAtomTKHD(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			// fullBox
			b[loc++] = (byte) media.tkhdVersion;
			// Flag 1 is set for every track; types 9 and 8 also OR in 6, giving 7.
			int tkhdFlags = 1;
			// track types 9 (video) and 8 (audio)
			if (media.trackType == 9 || media.trackType == 8)
				tkhdFlags = tkhdFlags | 6;
			BufferUtils.intToByteArray(tkhdFlags/* flags */, b, loc, 3);
			loc += 3;
			if (media.tkhdVersion > 0)
			{
				// Create Time
				BufferUtils.longToByteArray(media.createTime, b, loc, 8);
				loc += 8;
				// mod time
				BufferUtils.longToByteArray(media.createTime, b, loc, 8);
				loc += 8;
			}
			else
			{
				// Create Time
				BufferUtils.longToByteArray(media.createTime, b, loc, 4);
				loc += 4;
				// mod time
				BufferUtils.longToByteArray(media.createTime, b, loc, 4);
				loc += 4;
			}
			// track ID
			BufferUtils.longToByteArray(media.trackId, b, loc, 4);
			loc += 4;
			// reserved
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			if (media.tkhdVersion > 0)
			{
				// trackDuration
				BufferUtils.longToByteArray(media.trackDuration, b, loc, 8);
				loc += 8;
			}
			else
			{
				// trackDuration
				BufferUtils.longToByteArray(media.trackDuration, b, loc, 4);
				loc += 4;
			}

			// reserved long
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			// reserved long
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			// reserved long
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;

			// layer
			BufferUtils.longToByteArray(0x0100, b, loc, 2);
			loc += 2;
			// alternate group
			BufferUtils.longToByteArray(0x0000, b, loc, 2);
			loc += 2;
			// matrix
			BufferUtils.longToByteArray(0x00010000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x00010000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x0000, b, loc, 4);
			loc += 4;
			BufferUtils.longToByteArray(0x40000000, b, loc, 4);
			loc += 4;
			int trackWidth = 0;
			int trackHeight = 0;
			// Only type 9 writes dimensions, as 16.16 fixed point: 1280 << 16 = 0x05000000. The
			// shift is done in int, so dimensions must stay below 32768 to remain positive.
			if (media.trackType == 9)
			{
				trackWidth = media.trackWidth;
				trackHeight = media.trackHeight;
				// width and height are fixed point 16.16 values.  Need to multiply values by 2^16
				trackWidth = trackWidth << 16;
				trackHeight = trackHeight << 16;
				BufferUtils.longToByteArray(trackWidth, b, loc, 4);
				loc += 4;
				BufferUtils.longToByteArray(trackHeight, b, loc, 4);
				loc += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0x0000, b, loc, 4);
				loc += 4;
				BufferUtils.longToByteArray(0x0000, b, loc, 4);
				loc += 4;
			}

			stopAtom(b, loc, context, FileChunk.toString(-34 - -37, ""), startLoc);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(59 - 24, "") + e.toString());
		}
		return loc;
	}
	
	/**
	 * 32 bytes with 32-bit time fields, 44 with 64-bit ones.
	 */
	public static int getMDHDSize(MP4FragmentWriterMedia media)
	{
		int byteCount = ATOMHEADERSIZE;
		byteCount += VERSIONFLAGSSIZE;
		byteCount += (media.mvhdVersion > 0) ? 16 : 8; // create time, mod time
		byteCount += 4; // timescale
		byteCount += (media.mvhdVersion > 0) ? 8 : 4; // trackDuration
		byteCount += 2; // language
		byteCount += 2; // reserved
		return byteCount;
	}
	
	/**
	 * The timescale and duration are the track's own trackTimescale and trackDuration, not the
	 * movie-level values written by writeAtomMVHD.
	 */
	public static int writeAtomMDHD(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			// fullBox
			b[loc++] = (byte) media.mdhdVersion;
			BufferUtils.intToByteArray(0, b, loc, 3);
			loc += 3;
			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, b, loc, 8);
				loc += 8;
				BufferUtils.longToByteArray(media.createTime, b, loc, 8);
				loc += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, b, loc, 4);
				loc += 4;
				BufferUtils.longToByteArray(media.createTime, b, loc, 4);
				loc += 4;
			}

			BufferUtils.longToByteArray(media.trackTimescale, b, loc, 4);
			loc += 4;
			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, b, loc, 8);
				loc += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, b, loc, 4);
				loc += 4;
			}
			// language
			BufferUtils.longToByteArray(0x15C7, b, loc, 2);
			loc += 2;
			// must be set to 0
			BufferUtils.longToByteArray(0x0000, b, loc, 2);
			loc += 2;

			stopAtom(b, loc, context, Base64.substring("", 863 / 189), startLoc);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(704 / 154, "") + e.toString());
		}
		return loc;
	}
	
	/**
	 * 32 fixed bytes plus the component name and its terminating zero, so a 12-byte name gives 45;
	 * the handler type written must be 4 bytes for this to match.
	 */
	public static int getHDLRSize(MP4FragmentWriterMedia media)
	{
		int byteCount = ATOMHEADERSIZE;
		byteCount += VERSIONFLAGSSIZE;
		byteCount += 4; // pre defined
		byteCount += 4; // type
		byteCount += 4; // reserved
		byteCount += 4; // reserved
		byteCount += 4; // reserved
		byteCount += (media.componentName.getBytes().length + 1);
		return byteCount;
	}

	public static int writeAtomHDLR(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;
			b[loc++] = (byte) 0;
			BufferUtils.intToByteArray(0, b, loc, 3);
			loc += 3;
			BufferUtils.intToByteArray(0, b, loc, 4);
			loc += 4;
			// trackType 9 and 8 each get their own handler type string and any other type gets a
			// third.
			byte[] typeBytes = null;
			switch (media.trackType)
			{
				case 9:
					{
						typeBytes = Base64.substring("", 31 - 9).getBytes();
						break;
					}
				case 8:
					{
						typeBytes = FileChunk.toString(77 + 56, "").getBytes();
						break;
					}
				default:
					{
						typeBytes = FileChunk.toString(197 / 31, "").getBytes();
						break;
					}
			}

			System.arraycopy(typeBytes, 0, b, loc, typeBytes.length);
			loc += typeBytes.length;
			BufferUtils.intToByteArray(0, b, loc, 4);
			loc += 4;
			BufferUtils.intToByteArray(0, b, loc, 4);
			loc += 4;
			BufferUtils.intToByteArray(0, b, loc, 4);
			loc += 4;
			byte[] nameBytes = media.componentName.getBytes();
			System.arraycopy(nameBytes, 0, b, loc, nameBytes.length);
			loc += nameBytes.length;
			// Null terminator for component name
			b[loc++] = 0;
			stopAtom(b, loc, context, FileChunk.toString(84 - 35, ""), startLoc);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(40 - 57, "") + e.toString());
		}
		return loc;
	}
	
	/**
	 * Video (type 9) adds 8 bytes and audio (type 8) adds 4 on top of 12.
	 */
	public static int getVMHDSMHDSize(MP4FragmentWriterMedia media)
	{
		int byteCount = ATOMHEADERSIZE;
		byteCount += VERSIONFLAGSSIZE;
		if (media.trackType == 9)
			byteCount += 8; // graphics mode + opColor
		else if (media.trackType == 8)
			byteCount += 4; // balance + reserved
		return byteCount;
	}

	/**
	 * Type 8 gets the 16-byte audio header with 4 zero bytes; any other type gets the 20-byte
	 * video header with graphics mode and three colour components all zero. Flags are 1 in both
	 * branches.
	 */
	public static int writeAtomVMHDSMHD(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			// fullBox
			b[loc++] = (byte) 0;
			BufferUtils.intToByteArray(1, b, loc, 3);
			loc += 3;

			if (media.trackType == 8)
			{
				BufferUtils.intToByteArray(0, b, loc, 2);
				loc += 2;
				BufferUtils.intToByteArray(0, b, loc, 2);
				loc += 2;
				stopAtom(b, loc, context, FileChunk.toString(252 / 49, ""), startLoc);
			}
			else
			{
				// graphics mode
				BufferUtils.intToByteArray(0, b, loc, 2);
				loc += 2;

				// opColorR, opColorG, opColorB
				BufferUtils.intToByteArray(0, b, loc, 2);
				loc += 2;
				BufferUtils.intToByteArray(0, b, loc, 2);
				loc += 2;
				BufferUtils.intToByteArray(0, b, loc, 2);
				loc += 2;

				stopAtom(b, loc, context, FileChunk.toString(55 * 59, ""), startLoc);
			}
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(105 + 92, "") + e.toString());
		}
		return loc;
	}
	
	/**
	 * Fixed 16 bytes, matching writeAtomSMHD.
	 */
	public static int getSMHDSize(MP4FragmentWriterMedia media)
	{
		int byteCount = ATOMHEADERSIZE;
		byteCount += VERSIONFLAGSSIZE;
		byteCount += 2; // balance
		byteCount += 2; // reserved
		return byteCount;
	}
	
	/**
	 * Standalone audio media header with flags 0; getDashInitFileSize counts the combined
	 * writeAtomVMHDSMHD form instead.
	 */
	public static int writeAtomSMHD(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			// fullBox v0
			b[loc++] = (byte) 0;
			BufferUtils.intToByteArray(0, b, loc, 3);
			loc += 3;
			// balance
			BufferUtils.intToByteArray(0, b, loc, 2);
			loc += 2;
			// reserved
			BufferUtils.intToByteArray(0, b, loc, 2);
			loc += 2;

			stopAtom(b, loc, context, FileChunk.toString(350 / 100, ""), startLoc);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(-29 - -35, "") + e.toString());
		}
		return loc;
	}
	
	/**
	 * 28 bytes: the reference box's 16 plus one 12-byte entry with no body.
	 */
	public static int getDREFSize(MP4FragmentWriterMedia media)
	{
		int byteCount = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		byteCount += 4; // table size
		byteCount += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // url atom header
		return byteCount;
	}
	
	/**
	 * Writes one entry, a nested box with flag 1 and no location string; the nested box is closed
	 * before the outer one so each header receives its own length.
	 */
	public static int writeAtomDREF(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			// fullBox v0
			b[loc++] = (byte) 0;
			BufferUtils.intToByteArray(0, b, loc, 3);
			loc += 3;
			// table size
			BufferUtils.intToByteArray(1, b, loc, 4);
			loc += 4;

			{
				// create the url atom
				{
					loc = startAtom(b, loc, context);
					int startLoc2 = loc;

					// fullBox v0 flags value of 1 = self contained
					b[loc++] = (byte) 0;
					BufferUtils.intToByteArray(1, b, loc, 3);
					loc += 3;
					stopAtom(b, loc, context, FileChunk.toString(75 - 67, ""), startLoc2);
				}
			}
			stopAtom(b, loc, context, Base64.substring("", 27 + 50), startLoc);
		}
		catch (Exception e)
		{
			System.out.println(Base64.substring("", 61 * 45) + e.toString());
		}
		return loc;
	}
	
	/**
	 * Returns len plus 1 tag byte plus the number of 7-bit length bytes needed; dsLen starts at 1
	 * and gains one for each further 7-bit group. len 7 gives 7 + 1 + 1 = 9, and len 200 (200 >> 7
	 * = 1) gives 200 + 1 + 2 = 203.
	 */
	static int getDescriptorSize(int len)
	{
		int dsLen = 1;
		for (int i = 1; (len >> (7 * i)) > 0; i++)
			dsLen++;

		return len + 1 + dsLen;
	}

	/**
	 * Tag byte plus length bytes: getDescriptorSize(len) - len - 2 counts the length bytes beyond
	 * the first, each added to the base of 2. len 7 gives 2 and len 200 gives 3; tag does not
	 * affect the result.
	 */
	static int getDescriptorLengthFieldSize(int tag, int len)
	{
		int lenFieldSize = 2;
		try
		{
			int len2 = getDescriptorSize(len) - len - 2;
			while (len2 > 0)
			{
				lenFieldSize++;
				len2--;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 27 * 13) + e.toString());
		}
		return lenFieldSize;
	}

	/**
	 * Writes the tag, then len2 continuation bytes with the high bit set carrying the upper 7-bit
	 * groups from most significant down, then the low 7 bits. Example len 200: tag, 0x81 (200 >> 7
	 * = 1 with 0x80), then 0x48 (200 & 0x7F = 72), since 1 × 128 + 72 = 200.
	 */
	static int writeDescriptorHeader(byte[] b, int loc, int tag, int len)
	{
		try
		{
			int len2 = getDescriptorSize(len) - len - 2;
			b[loc++] = (byte) tag;
			while (len2 > 0)
			{
				b[loc++] = (byte) ((len >> (7 * len2)) | 0x80);
				len2--;
			}
			b[loc++] = (byte) (len & 0x7F);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", -21 - 42) + e.toString());
		}
		return loc;
	}
	
	/**
	 * Mirrors writeAtomSTSD's branches: AVC video (type 9, codec 7) is 16 + 86 plus an 8-byte
	 * header and trackAVCCBytes when present, AAC audio (type 8, codec 10) is 16 + 36 plus the
	 * descriptor box, codec 2 audio is 16 + 36, and any other pairing is 16.
	 */
	public static int getSTSDSize(MP4FragmentWriterMedia media)
	{
		int byteCount = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		byteCount += 4; // number of sample description
		
		if (media.trackType == 9 && media.trackCodec == 7)
		{
			// avc video 
			byteCount += ATOMHEADERSIZE;
			byteCount += 6; //reserved
			byteCount += 2; //index
			byteCount += 16; //reserved
			byteCount += 2; //width
			byteCount += 2; //hight
			byteCount += 8; //reserved udflt
			byteCount += 4; //reserved
			byteCount += 2; //reserved
			byteCount += (1 + 31); // compressor name (length byte + 31 bytes)
			byteCount += 2; //reserved
			byteCount += 2; //reserved
			
			if (media.trackAVCCBytes != null)
			{
				byteCount += ATOMHEADERSIZE + media.trackAVCCBytes.length; // avcc
			}
			
		}
		else if (media.trackType == 8 && media.trackCodec == 10)
		{
			byteCount +=36;  // AudioSampleDesc
			byteCount += 12;  // BaseDesc
			
			// Descriptor sizes nest: the decoder-specific info sits inside the decoder config,
			// which sits with the SL config inside the ES descriptor. With a 2-byte AAC config,
			// aacConfigLen = 4 and len = 3 + getDescriptorSize(17) + getDescriptorSize(1) = 3 + 19
			// + 3 = 25, and the branch adds 36 + 12 + 2 + 3 + 2 + 13 + 2 + 2 + 2 + 1 = 75.
			int aacConfigLen = 0;
			if (media.trackAACConfigBytes != null)
				aacConfigLen = getDescriptorSize(media.trackAACConfigBytes.length);
			int len = 3 + getDescriptorSize(13 + aacConfigLen) + getDescriptorSize(1); 
			byteCount += getDescriptorLengthFieldSize(3, len);	//ES_Descriptor
			byteCount += 3;										//ES_Descriptor
			
			byteCount += getDescriptorLengthFieldSize(4, 13 + aacConfigLen); //DecoderConfigDescriptorTag 
			byteCount += 13;
			
			if (media.trackAACConfigBytes != null)
			{
				byteCount += getDescriptorLengthFieldSize(5, media.trackAACConfigBytes.length); //DecSpecificInfoTag
				byteCount += media.trackAACConfigBytes.length;
			}
			
			byteCount += getDescriptorLengthFieldSize(6, 1); //SLConfigDescriptorTag
			byteCount++;
		}
		else if (media.trackType == 8 && media.trackCodec == 2)
		{
			byteCount +=36;  // AudioSampleDesc			
		}
		
		return byteCount;
	}

	/**
	 * The sample description count is 1 for the three handled codec pairings and 0 otherwise, in
	 * which case no entry follows.
	 */
	public static int writeAtomSTSD(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			// fullBox v0
			b[loc++] = (byte) 0;
			BufferUtils.intToByteArray(0, b, loc, 3);
			loc += 3;
			// number of sample description
			if (media.trackType == 9 && media.trackCodec == 7)
			{
				// avc stsd
				BufferUtils.intToByteArray(1, b, loc, 4);
				loc += 4;

				String stsdType = FileChunk.toString(21 - 6, "");

				// visualSampleDesc
				{
					// create the entry
					loc = startAtom(b, loc, context);
					int tempLoc = loc;
					BufferUtils.intToByteArray(0, b, loc, 4);
					loc += 4;
					BufferUtils.intToByteArray(0, b, loc, 2);
					loc += 2;
					BufferUtils.intToByteArray(1, b, loc, 2);
					loc += 2;
					// reserved
					BufferUtils.intToByteArray(0, b, loc, 2);
					loc += 2;
					BufferUtils.intToByteArray(0, b, loc, 2);
					loc += 2;
					BufferUtils.intToByteArray(0, b, loc, 4);
					loc += 4;
					BufferUtils.intToByteArray(0, b, loc, 4);
					loc += 4;
					BufferUtils.intToByteArray(0, b, loc, 4);
					loc += 4;
					BufferUtils.intToByteArray(media.trackWidth, b, loc, 2);
					loc += 2;
					BufferUtils.intToByteArray(media.trackHeight, b, loc, 2);
					loc += 2;
					BufferUtils.intToByteArray(0x00480000, b, loc, 4);
					loc += 4;
					BufferUtils.intToByteArray(0x00480000, b, loc, 4);
					loc += 4;
					BufferUtils.intToByteArray(0, b, loc, 4);
					loc += 4;
					BufferUtils.intToByteArray(1, b, loc, 2);
					loc += 2;
					// compressor name
					byte[] nameBytes = media.componentName.getBytes();
					// The name field is a length byte followed by exactly 31 bytes; loc moves 31
					// whatever the name length, so the name must fit in 31 bytes.
					b[loc++] = (byte) ((nameBytes.length) & 0xFF);
					System.arraycopy(nameBytes, 0, b, loc, nameBytes.length);
					loc += 0x1F;
					BufferUtils.intToByteArray(24, b, loc, 2);
					loc += 2;
					BufferUtils.intToByteArray(65535, b, loc, 2);
					loc += 2;

					if (media.trackAVCCBytes != null)
					{
						// trackAVCCBytes is copied as-is as the body of a nested configuration
						// box; when it is null no box is written.
						loc = startAtom(b, loc, context);
						int startLoc2 = loc;
						System.arraycopy(media.trackAVCCBytes, 0, b, loc, media.trackAVCCBytes.length);
						loc += media.trackAVCCBytes.length;
						stopAtom(b, loc, context, Base64.substring("", 215 / 47), startLoc2);
					}

					stopAtom(b, loc, context, stsdType, tempLoc);
				}
			}
			else if (media.trackType == 8 && media.trackCodec == 10)
			{
				// aac stsd
				BufferUtils.intToByteArray(1, b, loc, 4);
				loc += 4;

				String stsdType = Base64.substring("", 33 + 52);

				// audioSampleDesc
				{
					// create the entry
					loc = startAtom(b, loc, context);
					int tempLoc = loc;
					BufferUtils.intToByteArray(0, b, loc, 4);
					loc += 4;
					BufferUtils.intToByteArray(0, b, loc, 2);
					loc += 2;
					BufferUtils.intToByteArray(1, b, loc, 2);
					loc += 2;
					// reserved
					BufferUtils.intToByteArray(0, b, loc, 2);
					loc += 2;
					BufferUtils.intToByteArray(0, b, loc, 2);
					loc += 2;
					BufferUtils.intToByteArray(0, b, loc, 4);
					loc += 4;

					BufferUtils.intToByteArray(media.trackAudioChannelCount, b, loc, 2);
					loc += 2;
					BufferUtils.intToByteArray(16, b, loc, 2);
					loc += 2;
					// The sample rate goes in 2 bytes, then 2 zero bytes, then trackTimescale in 2
					// bytes and 2 more zeros, ending the 28-byte body that getSTSDSize counts as
					// 36 with its header.
					BufferUtils.intToByteArray(media.trackAudioSampleRate, b, loc, 2);
					loc += 2;

					BufferUtils.intToByteArray(0, b, loc, 2);
					loc += 2;

					BufferUtils.longToByteArray(media.trackTimescale, b, loc, 2);
					loc += 2;

					BufferUtils.intToByteArray(0, b, loc, 2);
					loc += 2;

					loc = startAtom(b, loc, context);
					int startLoc2 = loc;

					// Zero version and flags of the descriptor box; with its header these are the
					// 12 bytes getSTSDSize counts as BaseDesc.
					BufferUtils.intToByteArray(0, b, loc, 4); // full box
					loc += 4;

					// esds descriptors
					int aacConfigLen = 0;
					if (media.trackAACConfigBytes != null)
						aacConfigLen = getDescriptorSize(media.trackAACConfigBytes.length);
					int len = 3 + getDescriptorSize(13 + aacConfigLen) + getDescriptorSize(1); // ES_DescrTag + (BaseDesc + DecSpecDesc) + (BaseDesc + SLDesc)

					loc = writeDescriptorHeader(b, loc, 3, len); // ES_DescrTag
					// ES id is trackId + 1 in 2 bytes, then a zero priority byte: the 3 bytes
					// added before the nested descriptors.
					BufferUtils.intToByteArray(media.trackId + 1, b, loc, 2);
					loc += 2;
					b[loc++] = (byte) 0x00; //stream priority

					// 13 body bytes: object type, stream type, a 3-byte buffer size and two 4-byte
					// bitrates, with buffer size and bitrates written as 0; aacConfigLen adds the
					// nested info descriptor when a config exists.
					loc = writeDescriptorHeader(b, loc, 4, 13 + aacConfigLen); // DecoderConfigDescrTab

					b[loc++] = (byte) 0x40; // object type
					b[loc++] = (byte) 0x15; // stream type
					int bufferSizeDB = 0;
					int maxBitrate = 0;
					int avgBitrate = 0;
					BufferUtils.intToByteArray(bufferSizeDB, b, loc, 3);
					loc += 3;
					BufferUtils.intToByteArray(maxBitrate, b, loc, 4);
					loc += 4;
					BufferUtils.intToByteArray(avgBitrate, b, loc, 4);
					loc += 4;

					if (media.trackAACConfigBytes != null)
					{
						loc = writeDescriptorHeader(b, loc, 5, media.trackAACConfigBytes.length); // DecoderSpecificInfoTab
						System.arraycopy(media.trackAACConfigBytes, 0, b, loc, media.trackAACConfigBytes.length);
						loc += media.trackAACConfigBytes.length;
					}

					loc = writeDescriptorHeader(b, loc, 6, 1); // SLConfigDescrTab
					b[loc++] = (byte) 0x02; // SL value
					// The descriptor box is closed before the sample entry so the outer size
					// includes the inner box.
					stopAtom(b, loc, context, Base64.substring("", 112 - 104), startLoc2);

					stopAtom(b, loc, context, stsdType, tempLoc);
				}
			}
			else if (media.trackType == 8 && media.trackCodec == 2)
			{
				BufferUtils.intToByteArray(1, b, loc, 4);
				loc += 4;

				String stsdType = FileChunk.toString(1195 / 179, "");

				// audioSampleDesc
				{
					// create the entry
					loc = startAtom(b, loc, context);
					int tempLoc = loc;
					BufferUtils.intToByteArray(0, b, loc, 4);
					loc += 4;
					BufferUtils.intToByteArray(0, b, loc, 2);
					loc += 2;
					BufferUtils.intToByteArray(1, b, loc, 2);
					loc += 2;
					// reserved
					BufferUtils.intToByteArray(0, b, loc, 2);
					loc += 2;
					BufferUtils.intToByteArray(0, b, loc, 2);
					loc += 2;
					BufferUtils.intToByteArray(0, b, loc, 4);
					loc += 4;

					BufferUtils.intToByteArray(media.trackAudioChannelCount, b, loc, 2);
					loc += 2;
					BufferUtils.intToByteArray(0, b, loc, 2);
					loc += 2;

					BufferUtils.intToByteArray(0, b, loc, 2);
					loc += 2;
					BufferUtils.intToByteArray(0, b, loc, 2);
					loc += 2;
					
					BufferUtils.intToByteArray(media.trackAudioSampleRate, b, loc, 2);
					loc += 2;
					BufferUtils.intToByteArray(0, b, loc, 2);
					loc += 2;					
					stopAtom(b, loc, context, stsdType, tempLoc);
				}
			}
			else
			{
				// no stsd
				BufferUtils.intToByteArray(0, b, loc, 4);
				loc += 4;
			}
			stopAtom(b, loc, context, FileChunk.toString(967 / 153, ""), startLoc);
		}
		catch (Exception e)
		{
			System.out.println(Base64.substring("", 1308 / 228) + e.toString());
		}
		return loc;
	}
	
	/**
	 * Writes a run whose optional fields follow media.trunFlags, as getTRUNSize counts them;
	 * dataTrunOffSet fills the data-offset field when that bit is set, and first-sample flags and
	 * per-sample flags are written as 0. Durations and offsets are unscaled, unlike writeAtomTRUN.
	 */
	public static int writeAtomTRUNDASH(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, long dataTrunOffSet)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			// fullBox not lock step
			b[loc++] = (byte) 0;
			
			int flags = media.trunFlags;
			BufferUtils.intToByteArray(flags, b, loc, 3);
			loc += 3;
			
			int sampleCount = media.packets.size();

			// sampleCount
			BufferUtils.intToByteArray(sampleCount, b, loc, 4);
			loc += 4;
			if ( (flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
				BufferUtils.longToByteArray(dataTrunOffSet, b, loc, 4);
				loc += 4;
			}
			if ( (flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{
				BufferUtils.intToByteArray(0, b, loc, 4);
				loc += 4;
			}
			
			int dataOffset = 0;
			long duration = 0;
			int sampleSize = 0;
			long cttsOffset = 0;
			int sampleFlags = 0;
			for (int i = 0; i < sampleCount; i++)
			{
				// Each duration is the next packet's timecode minus this one's, and the last
				// packet uses media.lastTimecode. Timecodes 0, 40, 80 with lastTimecode 120 give
				// 40, 40, 40; packets must be in timecode order for these to be non-negative.
				duration = 0;
				if (i == sampleCount - 1)
					duration = media.lastTimecode - media.packets.get(i).getTimecode();
				else
					duration = media.packets.get(i + 1).getTimecode() - media.packets.get(i).getTimecode();
				
				sampleSize = media.packets.get(i).getSize();
				cttsOffset = media.packets.get(i).getCTTS();
				sampleFlags = 0;
				
				dataOffset += duration;
				
				if ( (flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(duration, b, loc, 4);
					loc += 4;
				}
				if ( (flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(sampleSize, b, loc, 4);
					loc += 4;
				}
				if ( (flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(sampleFlags, b, loc, 4);
					loc += 4;
				}
				if ( (flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					BufferUtils.longToByteArray(cttsOffset, b, loc, 4);
					loc += 4;
				}
			}
			stopAtom(b, loc, context, FileChunk.toString(-59 - 1, ""), startLoc);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(79 - 9, "") + e.toString());
		}
		return loc;
	}

	/**
	 * Writes the run with fixed flags 0x100 + 0x200 + 0x800 = 0xB00, so each sample gets duration,
	 * size and composition offset, 12 bytes each; this matches the 12 × count in getFragmentSize
	 * rather than getTRUNSize.
	 */
	public static int writeAtomTRUN(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			// fullBox not lock step
			b[loc++] = (byte) 0;
			
			int flags = MP4_TRUN_SAMPLE_DURATION + MP4_TRUN_SAMPLE_SIZE + MP4_TRUN_SAMPLE_TIME_OFFSET;
			
			BufferUtils.intToByteArray(flags, b, loc, 3);
			loc += 3;
			
			int sampleCount = media.packets.size();

			// sampleCount
			BufferUtils.intToByteArray(sampleCount, b, loc, 4);
			loc += 4;
			
			int dataOffset = 0;
			long duration = 0;
			int sampleSize = 0;
			long cttsOffset = 0;
			for (int i = 0; i < sampleCount; i++)
			{
				duration = 0;
				if (i == sampleCount - 1)
					duration = media.lastTimecode - media.packets.get(i).getTimecode();
				else
					duration = media.packets.get(i + 1).getTimecode() - media.packets.get(i).getTimecode();
				
				// Both duration and composition offset are multiplied by timescaleAdjust: a
				// 40-tick gap with adjust 90 is written as 3600.
				duration *= media.timescaleAdjust;

				sampleSize = media.packets.get(i).getSize();
				cttsOffset = media.packets.get(i).getCTTS();
				
				cttsOffset *= media.timescaleAdjust;
				
				dataOffset += duration;
				
				BufferUtils.longToByteArray(duration, b, loc, 4);
				loc += 4;
				BufferUtils.intToByteArray(sampleSize, b, loc, 4);
				loc += 4;
				BufferUtils.longToByteArray(cttsOffset, b, loc, 4);
				loc += 4;
			}
			stopAtom(b, loc, context, FileChunk.toString(17 * 33, ""), startLoc);
		}
		catch (Exception e)
		{
			System.out.println(Base64.substring("", -39 - 56) + e.toString());
		}
		return loc;
	}

	/**
	 * One dependency byte per packet after version/flags, 12 + count bytes in all.
	 */
	public static int writeAtomSDTP(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			// fullBox v0
			b[loc++] = (byte) 0;
			BufferUtils.intToByteArray(0, b, loc, 3);
			loc += 3;
			int sampleCount = media.packets.size();
			for (int i = 0; i < sampleCount; i++)
			{
				BufferUtils.longToByteArray((media.packets.get(i).getFrameType() == 1 ? 0x24 : 0x14), b, loc, 1); // frame type 1 gets 0x24, others 0x14
				loc++;
			}
			stopAtom(b, loc, context, Base64.substring("", 37 * 39), startLoc);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(35 * 27, "") + e.toString());
		}
		return loc;
	}
	
	/**
	 * Version 0, so the decode time is 4 bytes and the box is 16 bytes.
	 */
	public static int getTFDTSize(MP4FragmentWriterMedia media)
	{
		int byteCount = ATOMHEADERSIZE;
		byteCount += VERSIONFLAGSSIZE;
		byteCount += 4; // baseMediaDecodeTime
		return byteCount;
	}

	public static int writeAtomTFDT(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			// fullBox v0
			b[loc++] = (byte) 0;
			BufferUtils.intToByteArray(0, b, loc, 3);
			loc += 3;

			// start time of the first sample in the fragment (baseMediaDecodeTime)
			BufferUtils.longToByteArray(media.startTimecode, b, loc, 4);
			loc += 4;

			stopAtom(b, loc, context, Base64.substring("", 109 + 84), startLoc);

		}
		catch (Exception e)
		{
			System.out.println(Base64.substring("", 81 - 27) + e.toString());
		}
		return loc;
	}
	
	/**
	 * Body: identifier bytes, a zero version, flags, optional key info, a 4-byte count and the raw
	 * fragment bytes, the fields getPlayReadySize counts.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			System.arraycopy(PLAYREADY_GUID_BYTES, 0, b, loc, PLAYREADY_GUID_BYTES.length);
			loc += PLAYREADY_GUID_BYTES.length;
			
			// fullBox
			b[loc++] = 0;
			
			byte[] keyIdBytes = media.playReadySampleData.getKeyId();
			// Flag value 1 marks key info present and 2 marks subsample data, so a key id with
			// subsamples gives 3.
			int wmFlag = keyIdBytes == null ? 0 : 1;
			wmFlag += media.playReadySampleData.isSubSamples() ? 2 : 0;
			
			BufferUtils.intToByteArray(wmFlag, b, loc, 3);
			loc += 3;

			if (keyIdBytes != null)
			{
				// Algorithm id in 3 bytes and IV length in 1 byte precede the key id bytes.
				int systemID = media.playReadySampleData.getAlgorithmId();
				int initVectorSize = media.playReadySampleData.getIvLen();
				
				BufferUtils.intToByteArray(systemID, b, loc, 3);
				loc += 3;
				BufferUtils.intToByteArray(initVectorSize, b, loc, 1);
				loc += 1;
				System.arraycopy(keyIdBytes, 0, b, loc, keyIdBytes.length);
				loc += keyIdBytes.length;
			}
			
			BufferUtils.intToByteArray(media.playReadySampleData.getCount(), b, loc, 4);
			loc += 4;
			
			// Fragments are copied in list order from each buffer's offset and length; their total
			// must equal getSize() for the precomputed size to hold.
			for(PacketFragment playReadyData : media.playReadySampleData.getFragments())
			{
				System.arraycopy(playReadyData.getBuffer(), playReadyData.getOffset(), b, loc, playReadyData.getLen());
				loc += playReadyData.getLen();
			}
			stopAtom(b, loc, context, FileChunk.toString(53 - -10, ""), startLoc);

		}
		catch (Exception e)
		{
			System.out.println(Base64.substring("", 23 * 61) + e.toString());
		}
		return loc;
	}

	/**
	 * Writes the duration box then the read-ahead box, the two boxes the size methods count when
	 * writeUUID is set.
	 */
	public static int writeAtomUUID(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{

			loc = writeAtomUUIDDuration(b, loc, context, media);

			loc = writeAtomUUIDReadAhead(b, loc, context, media);

		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(405 / 101, "") + e.toString());
		}
		return loc;
	}

	/**
	 * Version 1 selects 64-bit fields, so startTimecode and duration take 8 bytes each and the box
	 * is 44 bytes.
	 */
	public static int writeAtomUUIDDuration(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			byte[] bytes = BufferUtils.decodeHexString(Base64.substring("", 1076 / 191));
			System.arraycopy(bytes, 0, b, loc, bytes.length);
			loc += bytes.length;
			
			
			b[loc++] = 1;	// version
			BufferUtils.intToByteArray(0, b, loc, 3);
			loc += 3;
			
			BufferUtils.longToByteArray(media.startTimecode, b, loc, 8);
			loc += 8;

			BufferUtils.longToByteArray(media.duration, b, loc, 8);
			loc += 8;

			stopAtom(b, loc, context, FileChunk.toString(19 + 57, ""), startLoc);

		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(1546 / 236, "") + e.toString());
		}
		return loc;
	}

	/**
	 * Version 1 with a 1-byte entry count, then per entry an 8-byte start from readAheadStartTimes
	 * and an 8-byte duration; readAheadStartTimes must have at least as many entries as
	 * readAheadDurations. Two entries make the box 61 bytes.
	 */
	public static int writeAtomUUIDReadAhead(byte b[], int loc, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			loc = startAtom(b, loc, context);
			int startLoc = loc;

			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, b, loc, READ_AHEAD_GUID_BYTES.length);
			loc += READ_AHEAD_GUID_BYTES.length;
			
			b[loc++] = 1;	// version
			BufferUtils.intToByteArray(0, b, loc, 3);
			loc += 3;

			int entryCount = media.readAheadDurations.length;
			BufferUtils.intToByteArray(entryCount, b, loc, 1);
			loc += 1;
			
			for(int i = 0; i < entryCount; i++)
			{
				BufferUtils.longToByteArray(media.readAheadStartTimes[i], b, loc, 8);
				loc += 8;

				BufferUtils.longToByteArray(media.readAheadDurations[i], b, loc, 8);
				loc += 8;
			}

			stopAtom(b, loc, context, FileChunk.toString(77 + 46, ""), startLoc);

		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(31 - -12, "") + e.toString());
		}
		return loc;
	}
}
