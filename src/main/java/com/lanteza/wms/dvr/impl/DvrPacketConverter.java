/*
 * Converts packet holders into stored DVR chunks: createChunk flattens a holder group, strips each
 * frame's tag header into a DvrMediaPacket, writes the moof and mdat into a buffer sized
 * beforehand and wraps the bytes in a DvrChunk with the outer holder's times and encryptions.
 * onMetadata packets take a separate path through DvrOnMetadataChunkWriter and carry only start
 * times. Both paths log and return null when building fails, so callers must check the result.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the DVR chunks of the store from recorded packets: one MP4 fragment (moof with the DVR header and codec
 * info, then mdat) per chunk, the layout DvrChunkToAMFPacketParser reads back. Times are milliseconds, 100ns in the fragment.
 */
public class DvrPacketConverter implements IDvrPacketConverter
{
	// one recorded frame: its media data without the FLV tag header
	static class DvrMediaPacket implements IMP4MediaPacket
	{
		/**
		 * Packet time in milliseconds, copied from the holder's packet timecode.
		 */
		long timecode;
		/**
		 * Composition offset read from the video tag header; it stays 0 for audio and data.
		 */
		int ctts;
		/**
		 * Set to 1 for key frames and 0 otherwise.
		 */
		int frameType;
		/**
		 * createChunk adds a single fragment that covers the bytes after the tag header.
		 */
		PacketFragmentList fragments = new PacketFragmentList();

		public long getTimecode()
		{
			return timecode;
		}

		public int getCTTS()
		{
			return ctts;
		}

		public int getFrameType()
		{
			return frameType;
		}

		public PacketFragmentList getFragmentList()
		{
			return fragments;
		}

		public int getSize()
		{
			// Sums the fragment lengths; with the one fragment createChunk adds, this is the
			// packet length minus its header.
			int size = 0;
			for (IPacketFragment fragment : fragments.getFragments())
				size += fragment.getLen();
			return size;
		}
	}

	/**
	 * Audio, video and data all go through createChunk; the track type and codec written come from
	 * the holder, not from which of these methods is called.
	 */
	public DvrChunk createDvrAudioChunk(long dvrTime, int chunkIndex, int duration, DvrPacketHolder packets)
	{
		return createChunk(dvrTime, duration, packets);
	}

	public DvrChunk createDvrVideoChunk(long dvrTime, int chunkIndex, int duration, DvrPacketHolder packets)
	{
		return createChunk(dvrTime, duration, packets);
	}

	public DvrChunk createDvrDataChunk(long dvrTime, int chunkIndex, int duration, DvrPacketHolder packets)
	{
		return createChunk(dvrTime, duration, packets);
	}

	public DvrChunk createDvrOnMetadataChunk(long dvrTime, long packetTime, AMFPacket packet)
	{
		try
		{
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			// The buffer is exactly the size DvrOnMetadataChunkWriter reports for this packet and
			// is written from offset 0.
			byte[] buffer = new byte[DvrOnMetadataChunkWriter.getFragmentSize(packet)];
			DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(buffer, 0, context, packet);
			DvrChunk chunk = new DvrChunk();
			chunk.setBytes(buffer);
			// Only the DVR and packet start times are set here; no duration, UTC time or
			// encryption is given to the chunk.
			chunk.setDvrStart(dvrTime);
			chunk.setPacketStart(packetTime);
			return chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketConverter.class).error("DvrPacketConverter.createDvrOnMetadataChunk: " + e.toString());
		}
		return null;
	}

	// FLV tag header bytes in front of the media data: video 5 (with the composition offset), AAC 2, others 1
	static int headerSize(int type, int codec)
	{
		// Types 9 and 8 are the FLV video and audio tag types and codec 10 is AAC; any other type,
		// such as data, keeps its whole payload. Example: a 100-byte AAC packet gives a 98-byte
		// frame.
		if (type == 9)
			return 5;
		if (type == 8)
			return codec == 10 ? 2 : 1;
		return 0;
	}

	private final DvrChunk createChunk(long dvrTime, int duration, DvrPacketHolder packets)
	{
		try
		{
			// A group is replaced by its sub-holders, so the loop below sees single packets either
			// way; the outer holder still supplies type, codec, codec info and chunk times.
			List<DvrPacketHolder> holders = new ArrayList<DvrPacketHolder>();
			if (packets.isGroup())
				holders.addAll(packets.getHolders());
			else
				holders.add(packets);

			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = new ArrayList<IMP4MediaPacket>();
			// A factor of 10000 turns milliseconds into 100ns units: a dvrTime of 2000 ms starts
			// the fragment at 20,000,000.
			media.timescaleAdjust = 10000;
			media.startTimecode = dvrTime * 10000;
			// The 10000L literal makes the multiply long; done in int, a duration above 214,748 ms
			// would overflow.
			media.duration = duration * 10000L;
			media.trackType = packets.getType();
			media.trackCodec = packets.getCodec();
			// -1 means no frame has been kept yet; the first kept frame's timecode replaces it.
			long firstTimecode = -1;
			for (DvrPacketHolder holder : holders)
			{
				AMFPacket packet = holder.getPacket();
				// Codec configuration holders contribute no frame; codec details are written
				// separately by writeAtomUUIDCodecInfo from the outer holder.
				if (packet == null || holder.isCodecConfig())
					continue;
				byte[] data = packet.getData();
				int hdr = headerSize(holder.getType(), holder.getCodec());
				// A packet too short to hold its tag header is dropped, so the fragment length
				// below is never negative.
				if (data == null || data.length < hdr)
					continue;
				DvrMediaPacket mediaPacket = new DvrMediaPacket();
				mediaPacket.timecode = holder.getPacketTimecode();
				mediaPacket.frameType = holder.isKey() ? 1 : 0;
				// Bytes 2 to 4 form a signed 24-bit composition offset: byte 2 is not masked, so
				// its sign extends. Example: FF FF F6 gives -10.
				if (holder.getType() == 9)
					mediaPacket.ctts = ((data[2] << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff));
				// Example: a 50-byte video packet yields a fragment at offset 5 with length 45.
				mediaPacket.fragments.addPacketFragment(new PacketFragment(data, hdr, data.length - hdr));
				media.packets.add(mediaPacket);
				if (firstTimecode < 0)
					firstTimecode = mediaPacket.timecode;
			}
			// The first kept frame's millisecond timecode plus the chunk duration, e.g. 4000 +
			// 2000 = 6000.
			media.lastTimecode = firstTimecode + duration;

			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			int mdatSize = MP4FragmentWriter.getMediaSize(media);
			// The buffer holds the atoms DvrChunkCreator sizes for this media and holder plus the
			// media bytes getMediaSize reports.
			byte[] buffer = new byte[DvrChunkCreator.getFragmentSize(media, packets, false) + mdatSize];
			// Each writer returns the next free position, so this call order is the byte order:
			// traf atoms, then the DVR chunk header and codec info atoms, all inside moof, then
			// mdat. If these writes exceed the estimate, the copy throws and the method returns
			// null.
			int pos = MP4FragmentWriter.writeStartMOOF(buffer, 0, context);
			pos = MP4FragmentWriter.writeAtomMFHD(buffer, pos, context, media);
			pos = MP4FragmentWriter.writeStartTRAF(buffer, pos, context);
			pos = MP4FragmentWriter.writeAtomTFHD(buffer, pos, context, media);
			pos = MP4FragmentWriter.writeAtomTRUN(buffer, pos, context, media);
			pos = MP4FragmentWriter.writeAtomSDTP(buffer, pos, context, media);
			pos = MP4FragmentWriter.writeAtomUUID(buffer, pos, context, media);
			pos = MP4FragmentWriter.writeStopTRAF(buffer, pos, context);
			pos = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(buffer, pos, context, packets, dvrTime, duration, 0);
			pos = DvrChunkCreator.writeAtomUUIDCodecInfo(buffer, pos, context, packets.getCodecInfo(), packets.getCodec(), packets.getType());
			pos = MP4FragmentWriter.writeStopMOOF(buffer, pos, context);
			pos = MP4FragmentWriter.writeStartMDAT(buffer, pos, context);
			// Payload is copied in media.packets order, the same list writeAtomTRUN was given, so
			// the sample sizes there match the mdat bytes.
			for (IMP4MediaPacket mediaPacket : media.packets)
			{
				byte[] data = mediaPacket.getFragmentList().toByteArray();
				System.arraycopy(data, 0, buffer, pos, data.length);
				pos += data.length;
			}
			MP4FragmentWriter.writeStopMDAT(buffer, pos, context, mdatSize);

			DvrChunk chunk = new DvrChunk();
			// The estimate may be larger than what was written, so the bytes are trimmed to pos;
			// an exact fit keeps the buffer without a copy.
			chunk.setBytes(pos == buffer.length ? buffer : Arrays.copyOf(buffer, pos));
			chunk.setDvrStart(dvrTime);
			// UTC and packet start times come from the outer holder, not from the first kept
			// frame.
			chunk.setUtcStart(packets.getUtcTimecode());
			chunk.setPacketStart(packets.getPacketTimecode());
			chunk.setPacketStart90(packets.getPacketTimecode90());
			chunk.setDuration(duration);
			chunk.setEncrypts(packets.getEncryptions());
			return chunk;
		}
		catch (Exception e)
		{
			// Any failure, such as a buffer overrun from a low size estimate, is logged with the
			// track type and yields null.
			WMSLoggerFactory.getLogger(DvrPacketConverter.class).error("DvrPacketConverter.createChunk[" + packets.getType() + "]: " + e.toString());
		}
		return null;
	}
}
