/*
 * Turns stored DVR recordings into the pieces an HTTP player fetches: manifest text for one stream
 * or for several bitrates, an ABST bootstrap box that describes the fragments, and media chunks
 * built from stored audio and video. The manifest methods select entries with getEntries, look up
 * the codec and metadata entries in effect at the playlist start to fill in dimensions and
 * embedded metadata, and then assemble text from the settings of a player context made by
 * createPlayerContext. The ABST path converts the request into the store's time scale, shifts the
 * entries with dvrEntriesToShiftedEntries, and writes a pre-sized box whose fragment table comes
 * from buildFragmentEntries. convertDvrChunks parses stored chunks into AMF packets and puts codec
 * config first. It wraps each packet as an RTMP block, optionally encrypts it, and appends it to a
 * chunk whose leading header receives the final size. The sequenceNumber and encryptor fields are
 * instance state that every call on this adapter shares.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;

	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";
	
	/**
	 * When non-null, encryptAndAppendTSHolder passes every holder's bytes through it before they
	 * reach a chunk; null leaves the bytes as they are.
	 */
	private SanJoseEncryptor 		encryptor=null;
	/**
	 * Written into each ABST header and advanced once per box built, so successive bootstraps from
	 * this instance carry increasing numbers.
	 */
	private int	sequenceNumber = 0;

	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpStreamerAdapterContext)
	{
		if (super.isDebug(httpStreamerAdapterContext))
			return true;

		// Falls back to a boolean application property whose key comes from the looked-up string,
		// with the inherited debug field passed as the default value.
		return httpStreamerAdapterContext.getProperties().getPropertyBoolean(Base64.substring("", 23 + 109), debug);
	}
	
	/**
	 * Wraps a packet holder as an RTMP block and hands it to encryptAndAppendTSHolder. For FLV
	 * audio (8) and video (9) tags, holders flagged as codec config are dropped. The config
	 * holders built by generateVideoConfigHolder and generateAudioConfigHolder are constructed
	 * with that flag false, so they get through. Any other tag type is always wrapped. A null
	 * block from holderToRTMPBlock means nothing is appended.
	 */
	private final void appendPacketHolder(LiveStreamPacketizerSanJoseChunk tsChunk, SanJosePacketHolder packetHolder)
	{
		SanJoseTSHolder tsHolder = null;
		if (packetHolder.getType() == 8)
		{
			if (!packetHolder.isCodecConfig())
			{
				byte packet[] = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (packet != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), packet, 0, packet.length, packetHolder.getTimecode());
					// The data length records the media payload size, which the chunk sums
					// separately from the length of the wrapped block.
					tsHolder.setDataLen(packetHolder.getDataLen());
					encryptAndAppendTSHolder(tsChunk, tsHolder);
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (!packetHolder.isCodecConfig())
			{
				byte packet[] = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (packet != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), packet, 0, packet.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					
					// Carries the key-frame flag over so that addTSHolderToChunk can count key
					// frames for this chunk.
					if (packetHolder.getType() == 9)
						tsHolder.setKey(packetHolder.isKey());
					
					encryptAndAppendTSHolder(tsChunk, tsHolder);
				}
			}
		}
		else
		{
			byte packet[] = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (packet != null)
			{
				tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), packet, 0, packet.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				encryptAndAppendTSHolder(tsChunk, tsHolder);
			}
		}
	}

	/**
	 * Replaces the holder's block with the encrypted bytes and resets the offset to zero and the
	 * length to the encrypted size before appending. If encryptChunk returns null, the original
	 * bytes are appended unchanged. A null holder is ignored.
	 */
	private final void encryptAndAppendTSHolder(LiveStreamPacketizerSanJoseChunk tsChunk, SanJoseTSHolder tsHolder)
	{
		if (tsHolder == null)
			return;
		
		// encrypt on the output
		if (encryptor != null)
		{
			byte block[] = tsHolder.getBlock();
			int offset = tsHolder.getOffset();
			int len = tsHolder.getLen();

			byte[] emdata = encryptor.encryptChunk(block,offset,len,true);
			if (emdata != null)
			{
				tsHolder.setBlock(emdata);
				tsHolder.setOffset(0);
				tsHolder.setLen(emdata.length);
			}
		}
		addTSHolderToChunk(tsChunk, tsHolder);
	}
		
	/**
	 * Updates the chunk's counters by tag type and then appends the holder's bytes. Video (9)
	 * counts toward the video total and, when flagged key, the key-frame total. Audio (8) counts
	 * toward audio. Anything else, such as the type 18 header from convertDvrChunks, only adds
	 * bytes. A null chunk discards the holder.
	 */
	private final void addTSHolderToChunk(LiveStreamPacketizerSanJoseChunk tsChunk,SanJoseTSHolder tsHolder)
	{
		if (tsChunk == null)
			return;

		byte[] block = tsHolder.getBlock();

		switch (tsHolder.getType())
		{
			case 9:
				tsChunk.incVideoCount();
				if(tsHolder.isKey())
					tsChunk.incVideoKeyCount();
				break;
			case 8:
				tsChunk.incAudioCount();
				break;
		}
		
		tsChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
		// Data size sums payload lengths rather than the block lengths just added, so it can
		// differ from the number of bytes appended.
		tsChunk.incDataSize(tsHolder.getDataLen());
	}

	/**
	 * Generates an ABST box.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		// Looks up this stream's alignment entry by stream name when an alignment is supplied,
		// converts the request, and builds the box from the entries that getEntries returns with
		// false as its flag. getPlaylistAbst passes true instead and no alignment. No entries, or
		// any exception, gives null.
		try
		{
			DvrPlaylistAlignmentEntry mbrPlaylistAlignmentEntry = null;
			
			if (mbrPlaylistAlignment != null)
				mbrPlaylistAlignmentEntry = mbrPlaylistAlignment.get(dvrStreamStore.getStreamName());
	
			// The conversion runs before getEntries so that entry selection and the shifted times
			// both use the store's own time scale.
			playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);

			List<DvrManifestEntry> dvrManfiestAudioEntries = getEntries(dvrStreamStore, playlistRequest, false);
			if (dvrManfiestAudioEntries == null || dvrManfiestAudioEntries.isEmpty())
				return null;
			
			return buildAbstBytes(httpContext, dvrStreamStore, dvrManfiestAudioEntries, dvrStreamStore.getStreamName(), playlistRequest, mbrPlaylistAlignmentEntry);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 21 * 35), FileChunk.toString(45 + 26, ""), dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}
		/**
		 * Generates an ABST box.
		 */
		public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
		{
			try
			{
				// Single-bitrate variant: it passes a null alignment entry to buildAbstBytes, and
				// an exception is logged and turned into null.
				playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);
				List<DvrManifestEntry> dvrManfiestVideoEntries = getEntries(dvrStreamStore, playlistRequest, true);
				if (dvrManfiestVideoEntries == null || dvrManfiestVideoEntries.isEmpty())
					return null;

				return buildAbstBytes(httpContext, dvrStreamStore, dvrManfiestVideoEntries, dvrStreamStore.getStreamName(), playlistRequest, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 895 / 155), Base64.substring("", 55 * 59), dvrStreamStore.getContextStr()), e);
				e.printStackTrace();
			}

			return null;
		}
		
		/**
		 * Mutable width and height pair; note that the constructor takes height first. Zero in
		 * either field means unknown, and callers emit dimensions only when both are positive.
		 */
		class DimensionHolder
		{
			public int height;
			public int width;
			
			DimensionHolder(int height, int width)
			{
				this.height = height;
				this.width = width;
			}
		}

	/**
	 * Returns the serialized box, or null when the entries are empty, the store is null, there are
	 * no shifted entries, or writing throws.
	 */
	private final byte[] buildAbstBytes(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> dvrEntries, String streamName, DvrPlaylistRequest playlistRequest, DvrPlaylistAlignmentEntry mbrPlaylistAlignmentEntry)
	{
		boolean debug = isDebug(httpContext);

		if (CollectionUtils.isEmpty(dvrEntries) || dvrStreamStore == null)
			return null;

		DvrPlayerAdapterContextSanJose playerContext = createPlayerContext(httpContext);
		// Times are scaled from entry units into the box's time scale of maxCacheSize ticks per
		// thousand entry units. With maxCacheSize 1000 the factor is 1.0; with 90000 it is 90, so
		// a stop of 12,345 becomes 1,111,050.
		double timeScaleFactor = (1.0 * playerContext.maxCacheSize / 1000.0);

		/**
		 * Get a list of shifted entries
		 */
		
		List<DvrMbrShiftedEntry> mbrShiftedEntries = dvrEntriesToShiftedEntries(httpContext, dvrStreamStore, dvrEntries, playlistRequest, mbrPlaylistAlignmentEntry);
		
		// Each shifted entry becomes one segment; with none, there is nothing to describe.
		int segmentCount = mbrShiftedEntries.size();
		if (segmentCount <= 0)
			return null;
		
		// The box is flagged live only when both the request and the store are live.
		boolean isLive = playlistRequest.isLiveRequest();
		if (dvrStreamStore != null)
		{
			isLive = isLive && dvrStreamStore.isLive();
		}

		long firstDvrTimeCode = -1;
		long lastDvrTimeCode = -1;

		SanJoseRandomAccessBuffer outBuffer = null;
		try
		{
			long t = 0;
			
			// Audio tracks
			int	audioTrackCount = 1;
			
			// These strings are written null-terminated in the header and the segment run table;
			// cMax below counts each of them with getABSTStringLength.
			String qualityEntry = FileChunk.toString(1222 / 191, "");
			String drmData = "";
			String metaData = "";
			String qualitySegmentURLModifier = "";
			String fragmentURLModifier = "";
			
			DvrMbrShiftedEntry firstMbrShiftedEntry = mbrShiftedEntries.get(0);
			DvrMbrShiftedEntry lastMbrShiftedEntry = mbrShiftedEntries.get(segmentCount-1);

			if (debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 38 + 8), firstMbrShiftedEntry));
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(-48 - -59, ""), lastMbrShiftedEntry));
			}

			// cMax is the initial buffer capacity, summed field by field in the order the box is
			// written: header fields, name and strings, segment run table, then fragment run
			// table. The last term reserves 16 bytes per segment. buildFragmentEntries emits at
			// most one entry per shifted entry, so this term covers every fragment row actually
			// written.
			int	cMax = 0;

			cMax += 8;		// atom size and code
			cMax += 4;		// version and flags
			cMax += 4;		// sequence number
			cMax ++;		// header flags
			cMax += 4;		// timescale
			cMax += 8;		// current media time
			cMax += 8;		// zero timecode

			// name, followed by 3 single bytes
			cMax += SanJoseUtilities.getABSTStringLength(streamName);
			cMax ++;
			cMax ++;
			cMax ++;

			cMax += SanJoseUtilities.getABSTStringLength(qualityEntry) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaData);
			cMax ++;

			cMax += 8; // asrt atom size and code
			cMax += 4; // version and flags
			cMax += 1;

			cMax += SanJoseUtilities.getABSTStringLength(qualitySegmentURLModifier);
			cMax += 4;
			// Each profile row in the segment run table is two 4-byte values, written in the loop
			// further down.
			cMax += ( 2 * 4 ) * audioTrackCount;
			
			cMax += 1;

			cMax += 8; // afrt atom size and code
			cMax += 4; // version and flags
			cMax += 4; // timescale

			cMax ++;

			cMax += SanJoseUtilities.getABSTStringLength(fragmentURLModifier);
			cMax += 4;
			cMax += ( 16 * segmentCount); // length prefixed list of media fragments

			outBuffer = new SanJoseRandomAccessBuffer(cMax);

			byte[] tmp32 = new byte[4];
			byte[] tmp64 = new byte[8];

			long atomSizeOffset;

			// Records where the 4-byte size placeholder sits, so that writeAtomSize can fill in
			// the real box size after everything behind it has been written.
			atomSizeOffset = outBuffer.getFilePointer();

			// Atom length, to patch up at the end
			outBuffer.write(tmp32);

			// Atom code
			outBuffer.write(Base64.substring("", 63 + 4).getBytes());

			// Version
			t = 1;
			// Version is one byte and flags are three bytes; both are taken from the leading bytes
			// of tmp32 after the conversion fills the requested width.
			BufferUtils.longToByteArray(t, tmp32, 0, 1);
			outBuffer.write(tmp32, 0, 1);

			// Flags
			t = 0;
			int	flags = (int) t;

			BufferUtils.longToByteArray(t, tmp32, 0, 3);
			outBuffer.write(tmp32, 0, 3);

			// Sequence number
			BufferUtils.intToByteArray(sequenceNumber++, tmp32, 0, 4);
			// Writes the counter value from before the post-increment, leaving the advanced value
			// for the next box.
			outBuffer.write(tmp32);

			int	headerType = 0;
			boolean	isStreamUpdate = true;
			
		    int	byte_header;
		    // Packs the header flag byte: header type in the top two bits, live as 0x20, update as
		    // 0x01. With type 0 and both flags set this gives 0x21 (33); a non-live update gives
		    // 0x01.
		    byte_header = headerType << 6;
		    byte_header += isLive ? 0x20 : 0x00;
		    byte_header += isStreamUpdate ? 0x01 : 0x00;
		    flags = byte_header;
		    
		    if (debug)
		    	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 1124 / 189), headerType, isLive, isStreamUpdate, flags));
			
			BufferUtils.intToByteArray(flags, tmp32, 0, 1);
			outBuffer.write(tmp32, 0, 1);
			
			// Time scale
			BufferUtils.longToByteArray(playerContext.maxCacheSize, tmp64, 0, 4);
			// Four bytes of maxCacheSize become the time scale. The fragment run table repeats the
			// same value and timeScaleFactor derives from it, so all three stay consistent.
			outBuffer.write(tmp64, 0, 4);
			
			// Current media time is the last shifted entry's stop converted with timeScaleFactor,
			// so it marks the end of the described window.
			long adjustedTimeCode = Math.round(timeScaleFactor * lastMbrShiftedEntry.stop);
			
			// Current media time
			BufferUtils.longToByteArray(adjustedTimeCode, tmp64, 0, 8);
			outBuffer.write(tmp64);
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 104 - 70), adjustedTimeCode));

			// Eight zero bytes fill the zero-timecode slot counted in cMax.
			t = 0;
			BufferUtils.longToByteArray(t, tmp64, 0, 8);
			outBuffer.write(tmp64);

			// Profile name
			outBuffer.write(streamName.getBytes());
			// String terminator
			outBuffer.write(0);

			// These three single bytes match the three cMax increments that follow the name.
			outBuffer.write(1);
			outBuffer.write(0);
			outBuffer.write(1);

			outBuffer.write(qualityEntry.getBytes());
			// String terminator
			outBuffer.write(0);
			outBuffer.write(drmData.getBytes());
			// String terminator
			outBuffer.write(0);
			outBuffer.write(metaData.getBytes());
			// String terminator
			outBuffer.write(0);
			// Matches the single byte that cMax counts after the three strings.
			outBuffer.write(1);

			// Measure the length, so we can patch in the actual value here
			long segmentRunTableOffset = outBuffer.getFilePointer();
			// Placeholder for the segment run table's size, patched by
			// writeAtomSize(segmentRunTableOffset) once its rows are in.
			outBuffer.write(tmp32);
			// Atom code
			outBuffer.write(FileChunk.toString(23 * 35, "").getBytes());

			// Version
			t = 1;
			BufferUtils.longToByteArray(t, tmp32, 0, 1);
			outBuffer.write(tmp32, 0, 1);

			// Flags
			t = isStreamUpdate ? 1 : 0;
			BufferUtils.longToByteArray(t, tmp32, 0, 3);
			outBuffer.write(tmp32, 0, 3);

			outBuffer.write(1);

			outBuffer.write(qualitySegmentURLModifier.getBytes());
			outBuffer.write(0);

			// Number of profiles
			BufferUtils.longToByteArray(audioTrackCount, tmp32, 0, 4);
			outBuffer.write(tmp32);
			
			// Profile ids start at 1. With one track the table holds a single row: for example, id
			// 1 and a count of 30 for thirty shifted entries.
			int trackID = 1;
			for(int i=0;i<audioTrackCount;i++)
			{
				if(debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 11 + 26), i, trackID, segmentCount));
				// Profile ID
				BufferUtils.longToByteArray(trackID, tmp32, 0, 4);
				outBuffer.write(tmp32);
				// Number of segments
				BufferUtils.longToByteArray(segmentCount, tmp32, 0, 4);
				outBuffer.write(tmp32);

				trackID++;
			}
			
			// Closes the segment run table so that its size covers only its own content, before
			// the fragment run table starts.
			outBuffer.writeAtomSize(segmentRunTableOffset);

			outBuffer.write(1);

			// Measure the length, so we can patch in the actual value here
			long fragmentRunTableOffset = outBuffer.getFilePointer();
			outBuffer.write(tmp32);
			// Atom code
			outBuffer.write(Base64.substring("", -57 + 70).getBytes());

			// Version
			t = 1;
			BufferUtils.longToByteArray(t, tmp32, 0, 1);
			outBuffer.write(tmp32, 0, 1);

			// Flags
			t = isStreamUpdate ? 1 : 0;
			BufferUtils.longToByteArray(t, tmp32, 0, 3);
			outBuffer.write(tmp32, 0, 3);
			// Time scale
			BufferUtils.intToByteArray(playerContext.maxCacheSize, tmp32, 0, 4);
			// The fragment table's time scale repeats maxCacheSize, matching the header and the
			// factor applied to each start and duration below.
			outBuffer.write(tmp32);

			outBuffer.write(1);
			outBuffer.write(fragmentURLModifier.getBytes());
			outBuffer.write(0);

			// The player context's segmentCount serves as the duration tolerance: consecutive
			// entries whose durations stay within it share one fragment row.
			FragmentEntries fragmentEntries = buildFragmentEntries(mbrShiftedEntries, playerContext.segmentCount);
			
			// Number of entries
			BufferUtils.longToByteArray(fragmentEntries.entries.size(), tmp32, 0, 4);
			outBuffer.write(tmp32);

			// Each row is a 4-byte id, an 8-byte scaled start and a 4-byte scaled duration, which
			// are the 16 bytes per fragment that cMax reserves.
			for(FragmentEntry fragmentEntry : fragmentEntries.entries)
			{
				BufferUtils.longToByteArray(fragmentEntry.id, tmp32, 0, 4);
				outBuffer.write(tmp32);

				long ilongtime = Math.round(timeScaleFactor * fragmentEntry.startTime);
				// Duration is rounded after scaling and narrowed to int to fit its 4-byte field;
				// with factor 90, a duration of 2,000 becomes 180,000.
				int idur =(int)Math.round(timeScaleFactor *fragmentEntry.duration);
				if (debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 751 / 117)
						, fragmentEntry.id
						, fragmentEntry.startTime
						, ilongtime
						, fragmentEntry.duration
						, idur
					));
				}
				BufferUtils.longToByteArray(ilongtime, tmp64, 0, 8);
				outBuffer.write(tmp64);

				BufferUtils.intToByteArray(idur, tmp32, 0, 4);
				outBuffer.write(tmp32);
			}
			
			if(debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(276 / 68, ""), fragmentEntries.totalDuration));
			
			// The inner table is sized before the outer box, so the outer size, taken last from
			// atomSizeOffset, spans everything written.
			outBuffer.writeAtomSize(fragmentRunTableOffset);
			outBuffer.writeAtomSize(atomSizeOffset);
			
			outBuffer.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(101 + 16, ""), Base64.substring("", 273 / 63), streamName), e);
			e.printStackTrace();
			return null;
		}
		
		if(outBuffer!=null)
		{
			ABSTData abstData = new ABSTData();
			abstData.data = outBuffer.toArray();
			abstData.firstTimecode = firstDvrTimeCode;
			abstData.lastTimecode = lastDvrTimeCode;
		}
			
		// This is the buffer content after close; on any exception above, the method has already
		// returned null.
		return outBuffer.toArray();
	}

	/**
	 * Holds the box bytes together with first and last timecodes, where -1 means not set.
	 */
	class ABSTData
	{
		ABSTData(){
		}
		byte data[] = null;
		long firstTimecode = -1;
		long lastTimecode = -1;
	}
	
	/**
	 * Runs through the shifted entries and starts a new fragment entry whenever the
	 * segment duration changes.
	 * 
	 * @param mbrShiftedEntryList List of shifted entries to process
	 * @param maxZeroDiffDur Duration differences up to this value are ignored
	 * @return The list of fragment entries, ready for generating the required box 
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> mbrShiftedEntryList, int maxZeroDiffDur)
	{
		FragmentEntries fragmentEntries = new FragmentEntries();
		long fragmentId = 0;
		long totalDuration = 0;
		// -1 marks that no row exists yet, so the first shifted entry always opens a fragment row.
		long currentDuration = -1;
		// Example with tolerance 20 and durations 2000, 2000, 2010, 4000: the first opens a row,
		// the next two are within 20 of 2000 and are skipped, and 4000 opens a second row.
		// totalDuration is 10010. Each comparison is against the duration of the run's first
		// entry, because currentDuration changes only when a row is added.
		for (DvrMbrShiftedEntry shiftedEntry : mbrShiftedEntryList)
		{
			long duration = (shiftedEntry.stop - shiftedEntry.start);

			// Every entry counts toward the total, including those skipped as having the same
			// duration.
			totalDuration += duration;

			// skip fragments whose duration does not differ from the current one
			if (currentDuration != -1 && Math.abs(duration - currentDuration) <= maxZeroDiffDur)
				continue;

			// Start a new fragment when a change in duration occurs
			fragmentId = shiftedEntry.index;
			long segmentStartTime = shiftedEntry.start;
			// The row id is the shifted entry's own index rather than a running count, so ids jump
			// over merged entries.
			fragmentEntries.entries.add(new FragmentEntry(fragmentId, segmentStartTime, duration));

			currentDuration = duration;
		}
		fragmentEntries.totalDuration = totalDuration;
		
		return fragmentEntries;
	}
	
	/**
	 * Result of buildFragmentEntries: the rows to write plus the unscaled sum of all entry
	 * durations.
	 */
	protected class FragmentEntries
	{
		public long		totalDuration;
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();

		@Override
		public String toString()
		{
			return String.format(FileChunk.toString(56 - -57, ""), entries.size(), totalDuration);
		}
	}
		
	/**
	 * One fragment run row in entry units; buildAbstBytes scales start and duration on output but
	 * writes the id as is.
	 */
	protected class FragmentEntry
	{
		public long		id;
		public long 	startTime;
		public long 	duration;

		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id=id;
			this.startTime=startTime;
			this.duration=duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(Base64.substring("", 37 * 49), id, startTime, duration);
		}
	}	
	
	/**
	 * Builds one media chunk from a video and/or audio DVR chunk. A side counts as present only
	 * when both its entry and its chunk are non-null; with neither present, or a null store, the
	 * result is null. Otherwise a LiveStreamPacketizerSanJoseChunk is returned.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, int quality, DvrManifestEntry dvrVideoEntry, DvrChunk dvrVideoChunk, DvrManifestEntry dvrAudioEntry, DvrChunk dvrAudioChunk, long timecodeOffset)
	{
		if (dvrStreamStore == null)
			return null;
		
		boolean debug = isDebug(httpContext);
		
		if (debug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 35 * 5), FileChunk.toString(64 + 115, ""), dvrStreamStore.getContextStr(), quality, dvrVideoEntry, dvrAudioEntry, timecodeOffset));
		}

		boolean hasAudio = (dvrAudioEntry!=null && dvrAudioChunk!=null);
		boolean hasVideo = (dvrVideoEntry!=null && dvrVideoChunk!=null);
		
		if (!hasAudio && !hasVideo)
			return null;
		
		int streamMode = 1;
		
		long startTimecode=0;
		long endTimecode=0;
		
		// Video timing wins when both sides are present, so only an audio-only chunk takes its
		// bounds from the audio entry.
		if (hasVideo)
		{
			startTimecode = dvrVideoEntry.getStartTimecode();
			endTimecode = dvrVideoEntry.getStopTimecode();
		}
		else if (hasAudio)
		{
			startTimecode = dvrAudioEntry.getStartTimecode();
			endTimecode = dvrAudioEntry.getStopTimecode();
		}

		LiveStreamPacketizerSanJoseChunk tsChunk = new LiveStreamPacketizerSanJoseChunk(quality);
		// Only the start is shifted by timecodeOffset, while the duration is the entry's stop
		// minus its start. For example, an entry from 10,000 to 14,000 with offset 500 gives start
		// 10,500 and duration 4,000.
		tsChunk.setStartTimecode(startTimecode+timecodeOffset);
		// Chunks built from DVR data are marked not cacheable and carry no encryption URL or
		// repeater bytes.
		tsChunk.setCacheable(false);
		tsChunk.setEncUrl(null);
		tsChunk.setEncRepeaterBytes(null);
		tsChunk.setStreamMode(streamMode);
		tsChunk.setDuration(endTimecode - startTimecode);
		
		if (dvrAudioChunk!=null)
			tsChunk.setCodecInfoAudio(dvrAudioChunk.getMediaInfoAudio());
		if (dvrVideoChunk!=null)
			tsChunk.setCodecInfoVideo(dvrVideoChunk.getMediaInfoVideo());

		byte size[] = new byte[8];
		// An 8-byte header block. Bytes 4–7 take the first four bytes of the looked-up string;
		// bytes 0–3 stay zero until they are overwritten with the whole chunk's size after all
		// media is appended. Type 18 keeps it out of the audio and video counts.
		System.arraycopy(Base64.substring("", 800 / 202).getBytes(), 0, size, 4, 4);
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(18, -1, size, 0, size.length,startTimecode+timecodeOffset);

		encryptAndAppendTSHolder(tsChunk, tsHolder);
		
		// The parser applies timecodeOffset to each packet, which is why createPacketHolder is
		// later called with an offset of 0.
		DvrChunkToAMFPacketParser dvrChunk2AMFPacketParser = new DvrChunkToAMFPacketParser();
		List<AMFPacket> amfPacketVideoList = new ArrayList<AMFPacket>();
		if (dvrVideoChunk != null)
			amfPacketVideoList = dvrChunk2AMFPacketParser.createAMFPacketsFromAVChunk(dvrVideoChunk,timecodeOffset);
		
		List<AMFPacket> amfPacketAudioList = new ArrayList<AMFPacket>();
		if (dvrAudioChunk != null)
			amfPacketAudioList = dvrChunk2AMFPacketParser.createAMFPacketsFromAVChunk(dvrAudioChunk,timecodeOffset);

		// The first packet of each list is only inspected to build a codec config holder and is
		// not appended itself. Config goes in video first, then audio, ahead of any media.
		if(amfPacketVideoList!=null && !amfPacketVideoList.isEmpty())
		{
			SanJosePacketHolder mediaHolder = generateVideoConfigHolder(startTimecode+timecodeOffset,amfPacketVideoList.get(0));
			if (mediaHolder != null)
				appendPacketHolder(tsChunk, mediaHolder);
		}
		
		if(amfPacketAudioList!=null && !amfPacketAudioList.isEmpty())
		{
			SanJosePacketHolder mediaHolder = generateAudioConfigHolder(startTimecode+timecodeOffset,amfPacketAudioList.get(0));
			if (mediaHolder != null)
				appendPacketHolder(tsChunk, mediaHolder);
		}

		// Media is appended as all video from index 1, then all audio from index 1; packets are
		// not interleaved by timecode.
		if(amfPacketVideoList!=null && !amfPacketVideoList.isEmpty())
		{
			for(int i=1;i<amfPacketVideoList.size();i++)
			{
				SanJosePacketHolder mediaHolder = createPacketHolder(amfPacketVideoList.get(i),0);
				appendPacketHolder(tsChunk, mediaHolder);
			}
		}
		
		if(amfPacketAudioList!=null && !amfPacketAudioList.isEmpty())
		{
			for(int i=1;i<amfPacketAudioList.size();i++)
			{
				SanJosePacketHolder mediaHolder = createPacketHolder(amfPacketAudioList.get(i),0);
				appendPacketHolder(tsChunk, mediaHolder);
			}
		}
		
		// Patches the header block's first four bytes with the total chunk size now that every
		// block is in; this relies on the header being the first block added.
		LiveStreamingSanJoseBlock tsBlock0 = tsChunk.getBlockList().get(0);
		BufferUtils.longToByteArray(tsChunk.getSize(), tsBlock0.getBuffer(), tsBlock0.getOffset(), 4);

		if (debug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(-39 - -10, ""), FileChunk.toString(48 + 107, ""), dvrStreamStore.getContextStr(), tsChunk.getAudioCount(), tsChunk.getVideoCount(), tsChunk.getBlockCount(), tsChunk.getDataSize()));
		}
		
		return tsChunk;
	}
	
	/**
	 * Returns a synthetic config holder only when the packet is an H.264 (codec 7) config packet
	 * whose AVCC decoded, because that is the case in which createPacketHolder attaches video
	 * codec info; otherwise it returns null.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long startTimecode, AMFPacket amfPacket)
	{
		SanJosePacketHolder mediaHolder = null;

		SanJosePacketHolder packetHolder = createPacketHolder(amfPacket, 0);
		if(packetHolder.getCodec()==7)
		{
			MediaCodecInfoVideo mediaCodecInfo = (MediaCodecInfoVideo) packetHolder.getCodecInfo();
			if(mediaCodecInfo!=null)
			{
				byte[] videoCodecConfig = mediaCodecInfo.getCodecConfig();
				if(videoCodecConfig!=null)
				{
					// FLV video tag header: 0x17 is key frame plus codec 7, byte 1 = 0 marks a
					// sequence header, and bytes 2–4 stay zero as composition time. The AVCC
					// follows at offset 5, so a 40-byte config yields a 45-byte packet.
					byte[] videoConfigBytes = new byte[5 + videoCodecConfig.length];
					videoConfigBytes[0] = 0x17;
					videoConfigBytes[1] = 0x00;
					System.arraycopy(videoCodecConfig, 0, videoConfigBytes, 5, videoCodecConfig.length);
					
					AMFPacket videoConfigPacket = new AMFPacket(9, 0, videoConfigBytes.length);
					videoConfigPacket.setAbsTimecode(startTimecode);
					videoConfigPacket.addData(videoConfigBytes, 0, videoConfigBytes.length);
					// Constructed with the config flag false so that appendPacketHolder keeps it,
					// and timed at the chunk start.
					mediaHolder = new SanJosePacketHolder(videoConfigPacket, 9, 7, false, startTimecode);
				}
			}
		}
		
		return mediaHolder;
	}

	/**
	 * AAC counterpart of generateVideoConfigHolder: a holder is built only when the packet is a
	 * codec 10 config whose AudioSpecificConfig decoded; otherwise it returns null.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long startTimecode, AMFPacket amfPacket)
	{
		SanJosePacketHolder mediaHolder = null;

		SanJosePacketHolder packetHolder = createPacketHolder(amfPacket, 0);
		if(packetHolder.getCodec()==10)
		{
			MediaCodecInfoAudio mediaCodecInfo = (MediaCodecInfoAudio) packetHolder.getCodecInfo();
			if(mediaCodecInfo!=null)
			{
				byte[] audioCodecConfig = mediaCodecInfo.getCodecConfig();
				if(audioCodecConfig!=null)
				{
					// FLV audio tag header: 0xAF carries codec 10 with the 44 kHz, 16-bit, stereo
					// bits the format sets for AAC, and 0 marks the sequence header. A 2-byte
					// config therefore makes a 4-byte packet.
					byte[] audioConfigBytes = new byte[2 + audioCodecConfig.length];
					audioConfigBytes[0] = (byte)0xAF;
					audioConfigBytes[1] = 0x00;
					System.arraycopy(audioCodecConfig, 0, audioConfigBytes, 2, audioCodecConfig.length);
					
					AMFPacket audioConfigPacket = new AMFPacket(8, 0, audioConfigBytes.length);
					audioConfigPacket.setAbsTimecode(startTimecode);
					audioConfigPacket.addData(audioConfigBytes, 0, audioConfigBytes.length);
					mediaHolder = new SanJosePacketHolder(audioConfigPacket, 8, 10, false, startTimecode);
				}
			}
		}
		
		return mediaHolder;
	}

	/**
	 * Classifies an FLV packet by type, codec from the tag header, config and key-frame flags, and
	 * timecode plus offset. For config packets it also decodes codec details: an H.264 AVCC from
	 * offset 5, an AAC config from offset 2, or an MP3 frame header from offset 1.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket amfPacket, long timecodeOffset)
	{
		long timecode = amfPacket.getAbsTimecode();
		boolean isConfig = FLVUtils.isAudioCodecConfig(amfPacket) || FLVUtils.isVideoCodecConfig(amfPacket);
		boolean isKey = FLVUtils.isVideoKeyFrame(amfPacket);

		int type = amfPacket.getType();
		int codec = 0;
		if(type==8)
			codec = FLVUtils.getAudioCodec(amfPacket);
		else if(type==9)
			codec = FLVUtils.getVideoCodec(amfPacket);
		
		SanJosePacketHolder packetHolder = new SanJosePacketHolder(amfPacket, type, codec, isConfig, timecode+timecodeOffset);
		packetHolder.setKey(isKey);
		
		if(isConfig)
		{
			if(type==9 && codec==7)
			{
				H264CodecConfigInfo configInfo = null;
				// More than the 5-byte tag header is needed before an AVCC can be decoded; a
				// failed decode leaves codec info unset.
				if(amfPacket.getSize()>5)
					configInfo = H264Utils.decodeAVCC(amfPacket.getData(),5);
				if(configInfo!=null)
				{
					// The stored config is the data after the 5-byte header; for example, a
					// 45-byte packet gives a 40-byte config, which generateVideoConfigHolder later
					// wraps again.
					byte codecConfig[] = new byte[amfPacket.getSize()-5];
					System.arraycopy(amfPacket.getData(), 5, codecConfig, 0, codecConfig.length);

					MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
					videoInfo.setCodecId(7);
					videoInfo.setVideoLevel(configInfo.levelIDC);
					videoInfo.setVideoProfile(configInfo.profileIDC);
					videoInfo.setVideoWidth(configInfo.width);
					videoInfo.setVideoHeight(configInfo.height);
					videoInfo.setDisplayWidth(configInfo.displayWidth);
					videoInfo.setDisplayHeight(configInfo.displayHeight);
					videoInfo.setFrameRate(configInfo.frameRate);
					videoInfo.setCodecConfig(codecConfig);
					
					packetHolder.setCodecInfo(videoInfo);
				}
			}
			else if(type==8)
			{
				if(codec==10)
				{
					AACFrame aacFrame = null;
					// At least 4 bytes ensures there are two bytes of config after the 2-byte
					// audio header.
					if(amfPacket.getSize()>=4)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
					}
					if(aacFrame!=null)
					{
						byte codecConfig[] = new byte[amfPacket.getSize()-2];
						System.arraycopy(amfPacket.getData(), 2, codecConfig, 0, codecConfig.length);

						MediaCodecInfoAudio aacAudioInfo = new MediaCodecInfoAudio();
						aacAudioInfo.setCodecId(10);
						aacAudioInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						aacAudioInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						aacAudioInfo.setAudioChannels(aacFrame.getChannels());
						aacAudioInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						aacAudioInfo.setCodecConfig(codecConfig);
						
						packetHolder.setCodecInfo(aacAudioInfo);
					}
				}
				else if(codec==2)
				{
					// Needs the one FLV audio header byte plus the 4-byte MP3 frame header that is
					// copied next.
					if(amfPacket.getSize()>=5)
					{
						byte mp3Buf[] = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();

						System.arraycopy(amfPacket.getData(), 1, mp3Buf, 0, 4);
						int mp3HeaderParsed = MP3BufferedDecoder.syncHeader((byte)0,mp3Buf,mp3HeaderData);
						// A zero result is treated as no header found, and nothing further is
						// derived.
						if(mp3HeaderParsed!=0)
						{
							// Parse header data for audio description
							MP3BufferedDecoder.decodeHeader(mp3HeaderParsed, 0, mp3HeaderData);
							
							int channels = 2;
							// Mode 3 is the single-channel mode of the MPEG audio header; the
							// other modes map to two channels, which is also the default.
							switch(mp3HeaderData.h_mode)
							{
								case 0:
									channels=2;
									break;
								case 1:
									channels=2;
									break;
								case 2:
									channels=2;
									break;
								case 3:
									channels=1;
									break;
							}

							MediaCodecInfoAudio mp3AudioInfo = new MediaCodecInfoAudio();
							mp3AudioInfo.setCodecId(2);
							mp3AudioInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							mp3AudioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							mp3AudioInfo.setAudioChannels(channels);
							mp3AudioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
						}
					}
				}
			}
		}
		
		return packetHolder;
	}
	
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		// Single-stream manifest entry point: it selects entries, uses the first entry's start to
		// pick the codec and metadata entries in effect, and delegates to the full overload. No
		// entries is logged as a warning, and an exception is logged; both give null.
		if (dvrStreamStore == null)
			return null;

		boolean debug = isDebug(httpContext);
		String playlistF4M = null;

		try
		{

			List<DvrManifestEntry> dvrEntryList = getEntries(dvrStreamStore, playlistRequest, true);
			if(dvrEntryList==null || dvrEntryList.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(109 + 123, ""), FileChunk.toString(-2 - 11, ""), dvrStreamStore.getContextStr()));
				return null;
			}
			// Codec and metadata lookups use the first selected entry's start, so they reflect the
			// stream's setup at the start of the playlist.
			long timecode = dvrEntryList.get(0).getStartTimecode();

			DvrManifestCodecEntry videoCodecEntry = null;
			IDvrManifest manifest = dvrStreamStore.getManifest();

			DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(timecode);
			if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
			{
				videoCodecEntry = codecEntry;
			}
			
			DvrManifestOnMetadataEntry hlsOnMetadataEntry = null;

			DvrManifestOnMetadataEntry metadataEntry = manifest.getMetadataEntryForTime(timecode);
			if (metadataEntry != null && metadataEntry instanceof DvrManifestOnMetadataEntry)
			{
				hlsOnMetadataEntry = metadataEntry;
			}
			playlistF4M = getPlaylistF4M(httpContext, dvrStreamStore, dvrStreamStore.getStreamName(), dvrEntryList, videoCodecEntry, hlsOnMetadataEntry, playlistRequest);
			if (debug)
				System.out.println(Base64.substring("", 25 * 7) + playlistF4M);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", -8 - 18), FileChunk.toString(-58 - 41, ""), dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}

		return playlistF4M;
	}
	
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry dvrMetadataEntry)
	{
		// Always returns a packet. The record's data is copied into a fresh array, and null or
		// empty data leaves the packet without a buffer. The record itself must be non-null.
		AMFPacket amfPacket = null;
	
		amfPacket = new AMFPacket();

		byte onMetadataBuffer[] = dvrMetadataEntry.getData();
		if (onMetadataBuffer != null)
		{
			int onMetadataSize = onMetadataBuffer.length;
			if (onMetadataSize > 0)
			{
				byte onMetadataBuffer2[] = new byte[onMetadataSize];
				System.arraycopy(onMetadataBuffer, 0, onMetadataBuffer2, 0, onMetadataBuffer2.length);
				
				amfPacket.setDataBuffer(onMetadataBuffer2);
			}
		}

		return amfPacket;
	}

	/**
	 * A metadata holder with all the fixings.
	 */
	class MetaBlockHolder
	{
		/**
		 * block is the whole RTMP block, and boffset and bsize select the payload inside it;
		 * hasMetaBlock treats a null block or a non-positive size as absent.
		 */
		public byte[]		block;
		public int		boffset;
		public int		bsize;
	}

	/**
	 * Take the metadata from an on metadata record and create all the fixings required to make a meta data block.
	 * 
	 * @param metaPacket The metadata record
	 * @param timecode The timecode of the metadata block
	 * @return The metadata block holder
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry metaPacket, long timecode)
	{
		// A null record gives null. Otherwise the record is wrapped as a type 18 data holder timed
		// at the given timecode and serialized through holderToRTMPBlock.
		MetaBlockHolder metaBlockHolder = new MetaBlockHolder();

		if(metaPacket==null)
			return null;
		
		AMFPacket hlspacket = createAMFPacketFromMetadataRecord(metaPacket);
		if(hlspacket==null)
			return null;
		
		// Genreate the rtmpblock for the metadata
		metaBlockHolder.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(hlspacket, 18, -1, false, timecode));
		// For a 100-byte block, the payload runs from offset 11 for 85 bytes.
		metaBlockHolder.boffset = 11;

		// Skip the 11 byte tag header and leave out the 4 byte trailing tag size
		metaBlockHolder.bsize = metaBlockHolder.block.length - 15;

		// Check for a leading zero byte
		int boffset = metaBlockHolder.boffset + 0;
		if (metaBlockHolder.block[boffset] == 0)
		{
			boffset += 1;
		}
		
		return metaBlockHolder;
	}

	private final DimensionHolder parseDimensions(MetaBlockHolder metaBlockHolder)
	{
		// Reads width and height from the metadata payload as AMF data, where element 1 must be an
		// AMF0 object (3) or an ECMA array (8). A parse failure, fewer than two elements, or
		// another type leaves both values at 0.
		DimensionHolder metaDimensions = new DimensionHolder(0, 0);
		
		if (metaBlockHolder != null && metaBlockHolder.block != null)
		{
			AMFDataList amfDataList = null;
			
			try
			{
				amfDataList = new AMFDataList(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize);
			}
			catch (Exception e)
			{
				amfDataList = null;
			}
			
			// Only the value at index 1 is read; element 0 is not examined.
			if (amfDataList != null && amfDataList.size() >= 2)
			{
				int bytetype = amfDataList.getType(1);

				if (bytetype == 3)
				{
					AMFDataObj oonmetadata = (AMFDataObj) amfDataList.get(1);
					
					metaDimensions.width = oonmetadata.getInt(FileChunk.toString(15 * 11, ""));
					metaDimensions.height = oonmetadata.getInt(FileChunk.toString(-16 - -34, ""));
				}
				else if (bytetype == 8)
				{
					AMFDataMixedArray oonmetadata = (AMFDataMixedArray) amfDataList.get(1);
					
					metaDimensions.width = oonmetadata.getInt(Base64.substring("", 649 / 176));
					metaDimensions.height = oonmetadata.getInt(FileChunk.toString(28 - 59, ""));
				}
			}
		}

		return metaDimensions;
	}

	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, String manifestStreamName, List<DvrManifestEntry> dvrVideoEntryList, DvrManifestCodecEntry dvrManifestCodecEntry, DvrManifestOnMetadataEntry dvrManifestOnMetadataEntry, DvrPlaylistRequest playlistRequest)
	{
		// Builds the single-bitrate manifest text. It writes header lines from the index name,
		// stream name, dimensions, chunk suffix, URL prefix and time format, then DVR info when
		// live or a length otherwise, one media entry, the optional encoded metadata, and a
		// bootstrap entry. An empty list or any exception gives null.
		if (CollectionUtils.isEmpty(dvrVideoEntryList))
			return null;

		boolean debug = isDebug(httpContext);

		DvrPlayerAdapterContextSanJose playerContext = createPlayerContext(httpContext);

		try
		{
			long playlistStart = 0;

			// Live requires both the store and the request to be live; it chooses the playlist
			// prefix for chunk URLs, and otherwise the directory path is used.
			boolean isLive = dvrStreamStore.isLive() && playlistRequest.isLiveRequest();
			if (playlistRequest != null)
				playlistStart = playlistRequest.getPlaylistStart();

			String chunkURLPrefix = isLive ? playerContext.playlistPrefix : playerContext.directoryPath;

			long firstStartSec = 0;
			long lastStopSec = 0;
			int lengthSec = 0;
			int videoSize = dvrVideoEntryList.size();
			// Length is in whole seconds from the first start to the last stop, using integer
			// division: 10,500 and 70,900 give 10 and 70, so lengthSec is 60. With a single entry
			// it stays 0.
			if(videoSize>1)
			{
				DvrManifestEntry dvrVideoEntry = dvrVideoEntryList.get(0);
				firstStartSec = (dvrVideoEntry.getStartTimecode() / 1000);
				dvrVideoEntry = dvrVideoEntryList.get(videoSize -1);
				lastStopSec = (dvrVideoEntry.getStopTimecode() / 1000);

				lengthSec = (int) (lastStopSec - firstStartSec);
				
				if(debug)
				{
					dvrVideoEntry = dvrVideoEntryList.get(0);
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(1187 / 239, ""), dvrVideoEntry));
					dvrVideoEntry = dvrVideoEntryList.get(videoSize -1);
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(33 * 19, ""), dvrVideoEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(13 * 55, ""), firstStartSec, lastStopSec, lengthSec));
				}
			}

			StringBuffer playlistBuffer = new StringBuffer();
			DimensionHolder metaDimensions = new DimensionHolder(0, 0);
			String idString = FileChunk.toString(-7 - -19, "");
			

			/**
			 * Calc the dimensions
			 */
			if (dvrManifestCodecEntry != null)
			{
				MediaCodecInfoVideo mediaCodecInfo = dvrManifestCodecEntry.getVideoCodec();
				if (mediaCodecInfo != null && mediaCodecInfo.isVideo())
				{
					metaDimensions.width = mediaCodecInfo.getVideoWidth();
					metaDimensions.height = mediaCodecInfo.getVideoHeight();
				}
			}

			// The metadata block is timed at the playlist start converted to the store's time
			// scale, keeping the unconverted start when conversion returns null.
			if (playlistRequest != null)
			{
				DvrPlaylistRequest tempPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, playlistRequest);
				if (tempPlaylistRequest != null)
					playlistStart = tempPlaylistRequest.getPlaylistStart();
			}
			
			MetaBlockHolder metaBlockHolder = createMetaBlockHolder(dvrManifestOnMetadataEntry, playlistStart);
			// Metadata dimensions are used only when the codec entry gave no positive width and
			// height, and they then replace both values.
			if ((metaDimensions.height <= 0 || metaDimensions.width <= 0) && hasMetaBlock(metaBlockHolder))
			{
				metaDimensions = parseDimensions(metaBlockHolder);
			}
			
			String metadatastr = null;
			if(hasMetaBlock(metaBlockHolder))
			{
				metadatastr = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
			}
			
			// Start of the manifest, this part goes once
			playlistBuffer.append(FileChunk.toString(-27 - -40, ""));
			playlistBuffer.append(Base64.substring("", -45 + 122) + playerContext.indexName + FileChunk.toString(-30 - -27, "") + "\n");
			if(manifestStreamName!=null)
				playlistBuffer.append(Base64.substring("", 147 / 34) + unchanged(manifestStreamName) + Base64.substring("", -46 - -20) + "\n");

			// Width and height lines appear only when both values are positive.
			if (metaDimensions.width > 0 && metaDimensions.height > 0)
			{
				playlistBuffer.append(FileChunk.toString(26 - 51, "") + metaDimensions.width + FileChunk.toString(1169 / 221, "") + "\n");
				playlistBuffer.append(FileChunk.toString(53 * 5, "") + metaDimensions.height + FileChunk.toString(88 + 69, "") + "\n");
			}

			playlistBuffer.append(FileChunk.toString(28 - -4, "") + playerContext.chunkSuffix + Base64.substring("", 95 - 4) + "\n");
			playlistBuffer.append(FileChunk.toString(43 * 63, "") + chunkURLPrefix + Base64.substring("", 19 * 5) + "\n");
			playlistBuffer.append(FileChunk.toString(840 / 151, "") + playerContext.timeFormat + Base64.substring("", 502 / 82) + "\n");
			
			String dvrInfoString = Base64.substring("", 92 + 87);
			// The DVR info stays at its default when the context's index name equals the compared
			// string. Otherwise it carries the store's storage window in seconds, with a
			// non-positive window written as -1.
			if(!FileChunk.toString(1253 / 202, "").equals(playerContext.indexName))
			{
				int dvrWindow = 0;
				int dvrWindowLength = dvrStreamStore.getDvrStorageWindowSeconds();
				if (dvrWindowLength <= 0)
					dvrWindowLength = -1;
				dvrInfoString = String.format(FileChunk.toString(-26 - -22, ""), dvrWindowLength);
			}
			
			// Live manifests carry the DVR info line; others carry the length in seconds computed
			// above.
			if (isLive)
			{
				playlistBuffer.append("\t" + dvrInfoString + "\n");
			}
			else
			{
				playlistBuffer.append(Base64.substring("", 287 / 88) + lengthSec + Base64.substring("", 15 + 61) + "\n");
			}
			
			/**
			 * Generate some parameters for the bitrate entry
			 */
			int bitrate = 125000;
			String bitrateString = "";
			String dimensionString = "";

			if (metaDimensions.width > 0 && metaDimensions.height > 0)
			{
				dimensionString = Base64.substring("", 1077 / 223) + metaDimensions.width + FileChunk.toString(737 / 171, "") + metaDimensions.height + FileChunk.toString(92 + 66, "");
			}

			// The fixed 125000 replaces one token in the media entry's template and a second token
			// is removed; bitrateString stays empty.
			playlistBuffer.append(FileChunk.toString(-23 - 43, "") + dimensionString + bitrateString + FileChunk.toString(194 / 32, "") + replaceOffsetTokens(FileChunk.toString(9 - 60, ""), bitrate) + FileChunk.toString(39 * 5, "") + "\n");
			
			if (metadatastr != null)
			{
				playlistBuffer.append(FileChunk.toString(39 * 15, "") + metadatastr + FileChunk.toString(105 + 55, "") + "\n");
			}
			playlistBuffer.append(FileChunk.toString(60 - 50, ""));
			
			// Bootstrap info
			playlistBuffer.append(Base64.substring("", 3 - -62) + idString + FileChunk.toString(9 - -30, "") + replaceTimeTokens(Base64.substring("", 13 * 33), firstStartSec, bitrate) + FileChunk.toString(108 + 43, "") + "\n");
			playlistBuffer.append(Base64.substring("", 55 + 16));

			if (debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(30 + 36, ""), playlistBuffer.toString()));
			}

			return playlistBuffer.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 17 * 11), FileChunk.toString(-9 - 7, ""), manifestStreamName), e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A new context is built from the DVR properties on every call, so nothing is cached between
	 * manifests or boxes.
	 */
	private final DvrPlayerAdapterContextSanJose createPlayerContext(IHTTPStreamerApplicationContext httpContext)
	{
		DvrPlayerAdapterContextSanJose playerContext = null;
		
		WMSProperties requestProperties = getDvrProperties(httpContext);
		playerContext = new DvrPlayerAdapterContextSanJose(requestProperties, httpContext);
		
		return playerContext;
	}
	
	private final String replaceTimeTokens(String s, long startSec, long offsetBytes)
	{
		// Substitutes the decimal text of offsetBytes for every occurrence of one token in s.
		return s.replace(FileChunk.toString(45 * 43, ""), "" + offsetBytes);
	}

	private final String replaceOffsetTokens(String s, long offsetBytes)
	{
		// Substitutes offsetBytes for every occurrence of one token, then deletes every occurrence
		// of a second token.
		String r = s.replace(Base64.substring("", 1147 / 177), "" + offsetBytes);
		return r.replace(FileChunk.toString(34 + 90, ""), "");
	}
	
	private final String unchanged(String unchangedValue)
	{
		return unchangedValue;
	}

	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpContext, String applicationMame, IApplicationInstance appInstance, DvrSessionInfo dvrSession, String manifestStreamName, IHTTPStreamerSanJoseIndex index, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		// Defaults to live when no request is given; each stream's store can then only clear the
		// flag.
		boolean isLive = true;
		if(playlistRequest!=null)
			isLive = playlistRequest.isLiveRequest();
		
		boolean debug = isDebug(httpContext);
		DvrPlayerAdapterContextSanJose playerContext = createPlayerContext(httpContext);
		
		StringBuffer playlistBuffer = new StringBuffer();

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 70 - 31), FileChunk.toString(-27 - 48, ""), playlistRequest, appInstance.getName(), dvrSession, manifestStreamName));
		
		long lengthSec = -1;
		try
		{			
			DimensionHolder metaDimensions = new DimensionHolder(0, 0);
			
			// The bitrate list needs at least as many elements as the stream names; a shorter list
			// throws inside the try, and the method returns null.
			List<Long> bitrateList = index.getBitrates();
			List<String> streamNameList = index.getStreamNames();

			// Zero means no positive storage window has been seen yet.
			int dvrWindowLength = 0;
			
			StringBuffer idstrings = new StringBuffer();
			for(int i=0;i<streamNameList.size();i++)
			{
				/**
				 * Calc the dimensions
				 */
				DimensionHolder streamDimensions = new DimensionHolder(0, 0);
				
				String streamName = streamNameList.get(i);
				String streamVersionName = dvrSession.getStreamVersionName(streamName, true);
				
				// The store is looked up by the session's version name for the stream, so each
				// bitrate reads the recording tied to this DVR session. Any stream without a
				// store, entries or shifted entries makes the whole manifest null.
				IDvrStreamStore dvrStreamStore = DvrStreamManagerUtils.getDvrStore(appInstance, dvrSession.getDvrManagerId(), streamVersionName);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(597 / 104, ""), Base64.substring("", 28 - 63), streamName));
					return null;
				}
				
				isLive = isLive && dvrStreamStore.isLive();
				
				DvrPlaylistAlignmentEntry mbrPlaylistAlignmentEntry = null;
				if (mbrPlaylistAlignment != null)
					mbrPlaylistAlignmentEntry = mbrPlaylistAlignment.get(dvrStreamStore.getStreamName());
				
				IDvrManifest manifest = dvrStreamStore.getManifest();
				// convert the playlist start and end to the timescale of the DVR store
				DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
	
				List<DvrManifestEntry> dvrVideoEntryList = getEntries(dvrStreamStore, dvrPlaylistRequest, true);
				if(dvrVideoEntryList==null || dvrVideoEntryList.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 196 / 38), Base64.substring("", 119 - 99), dvrStreamStore.getContextStr()));
					return null;
				}
				
				// Shifted entries get the caller's unconverted request, while getEntries and the
				// codec and metadata lookups use the converted one.
				List<DvrMbrShiftedEntry> mbrShiftedEntries = dvrEntriesToShiftedEntries(httpContext, dvrStreamStore, dvrVideoEntryList, playlistRequest, mbrPlaylistAlignmentEntry);
				if (CollectionUtils.isEmpty(mbrShiftedEntries))
					return null;
				
				DvrManifestCodecEntry dvrManifestCodecEntry = null;
				DvrManifestOnMetadataEntry dvrManifestOnMetadataEntry = null;
				
				DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(dvrPlaylistRequest.getPlaylistStart());
				if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				{
					dvrManifestCodecEntry = codecEntry;
				}
				
				DvrManifestOnMetadataEntry metadataEntry = manifest.getMetadataEntryForTime(dvrPlaylistRequest.getPlaylistStart());
				if (metadataEntry != null && metadataEntry instanceof DvrManifestOnMetadataEntry)
				{
					dvrManifestOnMetadataEntry = metadataEntry;
				}

				String idString = FileChunk.toString(123 + 84, "");
	
				if (dvrStreamStore.hasVideo() && dvrManifestCodecEntry != null)
				{
					MediaCodecInfoVideo mediaCodecInfo = dvrManifestCodecEntry.getVideoCodec();
					if (mediaCodecInfo != null && mediaCodecInfo.isVideo())
					{
						streamDimensions.width = mediaCodecInfo.getVideoWidth();
						streamDimensions.height = mediaCodecInfo.getVideoHeight();
					}
				}
	
				MetaBlockHolder metaBlockHolder = createMetaBlockHolder(dvrManifestOnMetadataEntry, dvrPlaylistRequest.getPlaylistStart());
				// For video streams, metadata dimensions replace the codec ones only when they are
				// wider; for example, codec 0x0 and metadata 1280x720 gives 1280x720.
				if (dvrStreamStore.hasVideo() && (streamDimensions.width <= 0 || streamDimensions.height <= 0) && hasMetaBlock(metaBlockHolder))
				{
					DimensionHolder metaStreamDimensions = parseDimensions(metaBlockHolder);
					if (metaStreamDimensions.width > streamDimensions.width)
					{
						streamDimensions.width = metaStreamDimensions.width;
						streamDimensions.height = metaStreamDimensions.height;
					}
				} 
				
				String metadatastr = null;
				if(hasMetaBlock(metaBlockHolder))
				{
					metadatastr = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
				}
				
				long startSec = 0;
				int streamLengthSec = 0;
				int indexClipSize = mbrShiftedEntries.size();
				// Start and length are whole seconds from the first shifted start to the last
				// stop: 5,000 and 125,400 give startSec 5 and a length of 120. With fewer than two
				// shifted entries, both stay 0.
				if(indexClipSize>1)
				{
					long startTime = mbrShiftedEntries.get(0).start;
					long endTime = mbrShiftedEntries.get(indexClipSize-1).stop;
	
					startSec = (Math.round(startTime)/1000);
					streamLengthSec = Math.round((endTime - startTime) / 1000);
				}
				
				// The first stream sets lengthSec and later streams can only lower it, keeping the
				// shortest; for example, 120, 90 and 100 give 90. A first length of 0 stays 0.
				if(lengthSec==-1)
					lengthSec = streamLengthSec;
	
				// reset the length to the smallest
				if(lengthSec>0)
					lengthSec = Math.min(lengthSec, streamLengthSec);
				
				long quality = bitrateList.get(i);
				// kbps divides by 1024 and is held at a minimum of 1: 800,000 gives 781, and 500
				// gives 1.
				long kbps = quality / 1024;
				if(kbps<=0)
					kbps = 1;
				
				String qualityStr = quality + "";
				String kbpsStr = kbps + "";
				String dimensionsStr = "";
	
				if (streamDimensions.width > 0 
						&& streamDimensions.height > 0)
				{
					dimensionsStr = Base64.substring("", 4 + 25) + streamDimensions.width + Base64.substring("", 36 + 101) + streamDimensions.height + Base64.substring("", -62 - 24);
					// Header dimensions keep the largest width and the largest height
					// independently, so the two can come from different streams.
					if(streamDimensions.width > metaDimensions.width)
						metaDimensions.width = streamDimensions.width;
					if(streamDimensions.height > metaDimensions.height)
						metaDimensions.height = streamDimensions.height;
				}

				int dvrStorageWindowSeconds = dvrStreamStore.getDvrStorageWindowSeconds();
				// Keeps the smallest positive storage window across streams; streams without a
				// positive window do not affect it.
				if(dvrStorageWindowSeconds>0)
				{
					if(dvrWindowLength==0)
						dvrWindowLength =  dvrStorageWindowSeconds;
					else
						dvrWindowLength = Math.min(dvrWindowLength, dvrStorageWindowSeconds);
				}
				
				// Each stream's entries are keyed by quality, so the bootstrap and media entries
				// for one bitrate share the same key.
				String qualityKey = Base64.substring("", 1003 / 192) + qualityStr; 
				idstrings.append(Base64.substring("", 1262 / 249) + qualityKey + FileChunk.toString(9 - -58, "") + idString + Base64.substring("", 1399 / 234) + replaceTimeTokens(Base64.substring("", -14 - -30), startSec, quality) + FileChunk.toString(1397 / 204, "") + "\n");
				// The media entry's template receives this stream's quality through
				// replaceOffsetTokens, alongside its dimensions and kbps.
				idstrings.append(String.format(FileChunk.toString(495 / 148, ""), qualityKey, dimensionsStr, kbpsStr, replaceOffsetTokens(FileChunk.toString(96 - 95, ""), quality)) + "\n");
				
				if (metadatastr != null) 
				{
					idstrings.append(Base64.substring("", 25 * 23) + metadatastr + Base64.substring("", 47 * 11) + "\n");
				}
				
				idstrings.append(Base64.substring("", 15 * 21));
			}
			
			// Start of the manifest, this part goes once
			playlistBuffer.append(FileChunk.toString(-46 - 60, ""));
			playlistBuffer.append(Base64.substring("", 63 * 35) + playerContext.indexName + Base64.substring("", 440 / 124) + "\n");
			if(manifestStreamName!=null)
				playlistBuffer.append(Base64.substring("", 67 - 6) + unchanged(manifestStreamName) + Base64.substring("", -34 - -44) + "\n");	
			
			if (metaDimensions.width > 0 && metaDimensions.height > 0)
			{
				playlistBuffer.append(Base64.substring("", 11 * 49) + metaDimensions.width + FileChunk.toString(802 / 171, "") + "\n");
				playlistBuffer.append(FileChunk.toString(3 * 43, "") + metaDimensions.height + Base64.substring("", 28 - -41) + "\n");
			}
			
			playlistBuffer.append(FileChunk.toString(69 - 46, "") + playerContext.chunkSuffix + FileChunk.toString(11 * 63, "") + "\n");
			String chunkURLPrefix = isLive ? playerContext.playlistPrefix : playerContext.directoryPath;
			playlistBuffer.append(Base64.substring("", 1122 / 173) + chunkURLPrefix + FileChunk.toString(21 - 54, "") + "\n");
			playlistBuffer.append(Base64.substring("", 941 / 199) + playerContext.timeFormat + Base64.substring("", 77 - 15) + "\n");
			
			String dvrInfoString = Base64.substring("", 58 + 109);
			if(!FileChunk.toString(82 + 51, "").equals(playerContext.indexName))
			{
				// No positive window from any stream is written as -1.
				if (dvrWindowLength <= 0)
					dvrWindowLength = -1;
			
				dvrInfoString = String.format(Base64.substring("", 561 / 170), dvrWindowLength);
			}
			
			if(isLive) 
			{
				playlistBuffer.append("\t" + dvrInfoString + "\n");
			}
			else
				playlistBuffer.append(Base64.substring("", 247 / 40) + lengthSec + Base64.substring("", 86 - 27) + "\n");
				
			// The header is written after the loop because it needs the combined live flag,
			// largest dimensions, smallest window and shortest length; the per-stream entries then
			// follow in index order.
			playlistBuffer.append(idstrings);
			
			playlistBuffer.append(Base64.substring("", -24 - -12));
	
			if (debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(23 * 39, ""), playlistBuffer.toString()));
			}
	
			return playlistBuffer.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 41 * 15), FileChunk.toString(74 + 71, ""), applicationMame), e);
			e.printStackTrace();
		}
		return null;
	}
	
	private final boolean hasMetaBlock(MetaBlockHolder metaBlockHolder)
	{
		// True only for a holder that has a block and a positive payload size; callers check this
		// before parsing dimensions or encoding the metadata.
		if(metaBlockHolder!=null && metaBlockHolder.block!=null && metaBlockHolder.bsize>0)
			return true;
		return false;
	}
}
