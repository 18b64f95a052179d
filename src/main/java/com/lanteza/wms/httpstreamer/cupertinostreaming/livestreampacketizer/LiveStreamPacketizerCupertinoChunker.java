/*
 * Fills one on-demand chunk from packets already read. It adds a header block and an optional ID3
 * header, then audio, video and data packets in read order, any leftover audio, and an optional
 * ID3 footer. Each byte array produced becomes one block of the chunk. One CupertinoTSPacketizer
 * is kept per chunker, so continuity counters, SPS/PPS and the AAC config carry over between
 * fillChunk calls.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

// fills a chunk of a file (video on demand) from the packets a media reader read: the same transport stream, or raw
// AAC/MP3 for audio-only chunks, that the live packetizer makes
public class LiveStreamPacketizerCupertinoChunker
{
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * The number of audio packets gathered into one PES or raw block.
	 */
	private int audioGroupCount = LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT;
	private boolean enableDataEvents = true;

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
		tsPacketizer.setEnableDataEvents(enableDataEvents);
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean audioOnly, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3Header, ID3Frames id3Footer)
	{
		// Picks a mode only when none is set. Audio-only with audio codec 2 gets MP3 mode, other
		// audio-only gets AAC, and everything else gets TS.
		if (chunk.getStreamMode() < 0)
			chunk.setStreamMode(audioOnly ? (audioCodec == 2 ? LiveStreamPacketizerCupertino.STREAMMODE_MP3 : LiveStreamPacketizerCupertino.STREAMMODE_AAC) : LiveStreamPacketizerCupertino.STREAMMODE_TS);
		boolean isTS = chunk.getStreamMode() == LiveStreamPacketizerCupertino.STREAMMODE_TS;
		// Comes from the first packet, or else the index item's start times 90. It stamps the ID3
		// header, the footer and the raw-audio timestamp tag.
		long startTimecode90 = packets.size() > 0 ? packets.get(0).getTimecode90() : indexItem.getStartTimecode() * 90;
		// An audio-only TS chunk passes -1 as the video codec for the PMT.
		add(chunk, isTS ? tsPacketizer.getTSHeader(audioOnly ? -1 : videoCodec, audioCodec) : tsPacketizer.getAudioID3TagHeader(startTimecode90));
		if (enableDataEvents && id3Header != null && !id3Header.isEmpty())
			add(chunk, isTS ? tsPacketizer.dataPacketsToTS(id3Header, startTimecode90) : id3Header.serialize(true, true, 0));

		List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
		for (CupertinoPacketHolder holder : packets)
		{
			AMFPacket packet = holder.getPacket();
			int type = packet.getType();
			byte[] data = packet.getData();
			if (type == 8 && packet.getSize() > 1)
			{
				holder.setType(8);
				// The audio codec is the FLV byte's top nibble. AAC (10) with a second byte of 0
				// is config, which goes into the group but is not counted.
				holder.setCodec((data[0] >> 4) & 0x0F);
				holder.setCodecConfig(holder.getCodec() == 10 && data[1] == 0);
				audioGroup.add(holder);
				if (!holder.isCodecConfig())
					chunk.incAudioCount();
				// A full group is written as a single block.
				if (audioGroup.size() >= audioGroupCount)
					flushAudio(chunk, audioGroup, isTS);
			}
			else if (type == 9 && !audioOnly && isTS && packet.getSize() > 1)
			{
				// Video is handled only in TS mode and only when the chunk is not audio-only.
				holder.setType(9);
				holder.setCodec(data[0] & 0x0F);
				// A frame type nibble of 1 marks a key frame.
				holder.setKey(((data[0] >> 4) & 0x0F) == 1);
				// A sequence header only updates SPS/PPS and adds no block. It has to come before
				// the key frames that should carry it.
				if (data[1] == 0)
					tsPacketizer.videoCodecConfigIngest(packet);
				else
				{
					chunk.incVideoCount();
					if (holder.isKey())
						chunk.incVideoKeyCount();
					add(chunk, tsPacketizer.videoPacketToTS(holder));
				}
			}
			else if (type == 18 && enableDataEvents && appContext != null)
			{
				// The listener fills a fresh ID3Frames, and nothing is added if it stays empty.
				ID3Frames id3Frames = new ID3Frames();
				appContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, audioOnly, packet, id3Frames);
				if (id3Frames.getSize() > 0)
					add(chunk, isTS ? tsPacketizer.dataPacketsToTS(id3Frames, holder.getTimecode90()) : id3Frames.serialize(true, true, 0));
			}
		}
		// Writes out a partial group left after the loop.
		flushAudio(chunk, audioGroup, isTS);
		if (enableDataEvents && id3Footer != null && !id3Footer.isEmpty())
			add(chunk, isTS ? tsPacketizer.dataPacketsToTS(id3Footer, startTimecode90) : id3Footer.serialize(true, true, 0));
		// Timing comes from the index item, not from the packets.
		chunk.setStartTimecode(indexItem.getStartTimecode());
		chunk.setDuration(indexItem.getStopTimecode() - indexItem.getStartTimecode());
	}

	private void flushAudio(LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> audioGroup, boolean isTS)
	{
		if (audioGroup.size() == 0)
			return;
		// Raw mode uses the AAC path for MP3 too; both return the same audioFrames bytes.
		add(chunk, isTS ? tsPacketizer.audioPacketsToTS(audioGroup) : tsPacketizer.audioPacketsToAAC(audioGroup));
		audioGroup.clear();
	}

	private static void add(LiveStreamPacketizerCupertinoChunk chunk, byte[] block)
	{
		// Null results such as an empty audio group or a too-short video packet are skipped.
		if (block != null)
			chunk.addBlock(block, 0, block.length);
	}
}
