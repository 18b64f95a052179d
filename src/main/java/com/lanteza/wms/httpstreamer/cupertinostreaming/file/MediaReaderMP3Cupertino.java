/*
 * Turns an MP3 file into an audio-only segment index and then fills each segment's chunk with
 * audio frames for segmented HTTP streaming. indexFile must run first: it loads settings once,
 * copies an embedded picture into the index's ID3 header, records bitrate, duration and codec
 * details, and cuts the playback window into items of chunkDuration milliseconds. fillChunk later
 * takes one of those items, seeks the inherited MP3 bitstream when needed, wraps every frame in a
 * packet stamped with its timecode, and hands the list to a chunker that is created on first use.
 * Both methods hold the inherited lock, because they move the same read position.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	/**
	 * Default of 500, replaced by loadSettings when matching properties exist.
	 */
	private int pollIntervalMs = 500;
	/**
	 * Target segment length in milliseconds. A 25,000 ms file gives items 0–10,000, 10,000–20,000
	 * and 20,000–25,000.
	 */
	private int chunkDuration = 10000;
	/**
	 * Passed to the chunker when it is created, so it must be loaded before the first fillChunk.
	 */
	private int audioGroupCount = 3;
	private LiveStreamPacketizerCupertinoChunker chunker = null;

	/**
	 * True means settings are still pending; loadSettings sets it false, so properties are read
	 * only once per reader.
	 */
	private boolean settingsLoaded = true;
	/**
	 * True until the first frame has passed through fillChunk, so that step runs only once.
	 */
	private boolean layerLogged = true;
	/**
	 * Replaced from the application context only when that context is a
	 * HTTPStreamerApplicationContextCupertinoStreamer.
	 */
	private boolean enableDataEvents = true;

	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		// Runs outside the lock and does nothing after its first call.
		loadSettings(index);

		synchronized (lock)
		{
			try
			{
				index.setStreamMode(LiveStreamPacketizerCupertino.STREAMMODE_MP3);
				index.setAudioCodec(2);

				// The picture is chosen in this order: the only picture if there is one, then key
				// 16, then key 3, then the first value the map iterates.
				if (attachedPictures.size() > 0)
				{
					// get the attached picture
					ID3V2FrameAttachedPicture frame = null;

					if (attachedPictures.size() == 1 && frame == null)
					{
						Iterator<ID3V2FrameAttachedPicture> items = attachedPictures.values().iterator();
						if (items.hasNext())
							frame = items.next();
					}

					if (frame == null)
						frame = attachedPictures.get(new Integer(16));

					if (frame == null)
						frame = attachedPictures.get(new Integer(3));

					if (frame == null)
					{
						Iterator<ID3V2FrameAttachedPicture> items = attachedPictures.values().iterator();
						if (items.hasNext())
							frame = items.next();
					}
					
					if (frame != null)
					{
						ID3Frames id3Header = index.getID3FramesHeader();
						if (id3Header != null)
						{
							// Pictures of 262,144 bytes or more are left out of the ID3 header and
							// only logged with their size.
							int frameSize = frame.getSize();
							if (frameSize < 256 * 1024)
								id3Header.putFrame(frame);
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.substring("", 7 * 3) + stream.getContextStr() + FileChunk.toString(37 * 45, "") + frameSize);
						}
					}
				}

				// this.duration is in milliseconds. Dividing gives seconds for the index and the
				// bitrate.
				double duration = (double)this.duration/1000.0;

				if (duration > 0 && streamSize > 0)
				{
					// Bytes × 8 ÷ seconds. For example, 1,000,000 bytes over 62.5 s gives 128,000
					// bits per second. The guard avoids dividing by a zero duration.
					index.setAudioBitrate((int)Math.round((double)(streamSize*8)/duration));
				}

				index.setDuration(duration);

				// set the audio codec configuration
				MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();

				codecInfoAudio.setAudioChannels(channels);
				codecInfoAudio.setAudioSampleFrequency(this.frequency);
				codecInfoAudio.setAudioSamplesPerFrame(this.samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));

				if (codecInfoAudio.getAudioObjectType() != 34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.substring("", 480 / 152) + stream.getContextStr() + Base64.substring("", 88 + 65) + codecInfoAudio.toCodecsStr() + Base64.substring("", 1079 / 168) + codecInfoAudio.toString());
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 35 * 59) + stream.getContextStr() + Base64.substring("\f\t", 55 * 55) + codecInfoAudio.toCodecsStr() + Base64.substring("", 59 + 71) + codecInfoAudio.toString());

				// set the playback start and end points
				long playbackStart = index.getPlayStart();
				// The window starts at playStart when it is positive. It ends at the file end, or
				// at start plus playDuration if that comes earlier.
				long playbackDuration = index.getPlayDuration();
				long segPlayTime = 0;
				if (playbackStart > 0)
					segPlayTime = playbackStart;
				long playbackEnd = this.duration;
				if (playbackDuration > 0)
					playbackEnd = Math.min(this.duration, playbackStart + playbackDuration);

				// divide the file into chunks and add the items to the index
				int itemCount = 0;
				// The loop body runs at least once, so the break on a non-positive length is what
				// leaves an empty index when the start is at or past the end.
				do
				{
					long itemDuration = chunkDuration;
					// check if this is the last item and if it needs to be shorter than target duration
					if ((segPlayTime + itemDuration) > playbackEnd)
						itemDuration = playbackEnd - segPlayTime;
					if (itemDuration <= 0)
						break;
					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					indexItem.setIndex(++itemCount);
					indexItem.setStartTimecode(segPlayTime);
					indexItem.setStopTimecode(segPlayTime + itemDuration);
					// -1 marks the item as having no video samples.
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);
					index.addIndexItem(indexItem);

					segPlayTime = segPlayTime + itemDuration;

				} while (segPlayTime < playbackEnd);

				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					// Stores the file length and duration in seconds under the stream name for the
					// session.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, (double)this.duration / 1000.0);
					httpSession.putFileInfo(index.getStreamName(), fileInfo);
				}

			}
			catch (Exception e)
			{
				// A failure is only logged, so the index can be left with only some of its items.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.substring("", 27 * 41) + e.toString());
			}
		}
	}

	/**
	 * Each value is read from the application properties and then from the HTTP streamer
	 * properties, so the latter wins. Each setting is looked up under two key pairs in turn, and a
	 * later pair overrides an earlier one.
	 */
	private final void loadSettings(IHTTPStreamerCupertinoIndex index)
	{
		if (settingsLoaded)
		{
			IHTTPStreamerApplicationContext appCtx = index.getApplicationContext();
			if (appCtx != null)
			{
				if (appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isEnableDataEvents();
				}

				WMSProperties props = appCtx.getProperties();
				WMSProperties hsProps = appCtx.getAppInstance().getHTTPStreamerProperties();

				pollIntervalMs = props.getPropertyInt(Base64.substring("", -40 - 15), pollIntervalMs);
				pollIntervalMs = hsProps.getPropertyInt(FileChunk.toString(809 / 194, ""), pollIntervalMs);

				pollIntervalMs = props.getPropertyInt(Base64.substring("", 53 - 32), pollIntervalMs);
				pollIntervalMs = hsProps.getPropertyInt(FileChunk.toString(92 - 40, ""), pollIntervalMs);

				chunkDuration = props.getPropertyInt(FileChunk.toString(-6 - -41, ""), chunkDuration);
				chunkDuration = hsProps.getPropertyInt(FileChunk.toString(113 - 70, ""), chunkDuration);

				chunkDuration = props.getPropertyInt(FileChunk.toString(55 * 63, ""), chunkDuration);
				chunkDuration = hsProps.getPropertyInt(FileChunk.toString(33 * 3, ""), chunkDuration);

				audioGroupCount = props.getPropertyInt(Base64.substring("", -30 - -2), audioGroupCount);
				audioGroupCount = hsProps.getPropertyInt(Base64.substring("", 32 + 38), audioGroupCount);

				audioGroupCount = props.getPropertyInt(FileChunk.toString(47 - -25, ""), audioGroupCount);
				audioGroupCount = hsProps.getPropertyInt(FileChunk.toString(718 / 184, ""), audioGroupCount);
			}

			settingsLoaded = false;
		}
	}

	/**
	 * Created lazily, so audioGroupCount and enableDataEvents are fixed at the first call and
	 * later changes are not applied.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
		}
		return chunker;
	}

	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk outChunk, boolean outputToRas,
			ID3Frames audioID3Frames, ID3Frames videoID3Frames)
	{
		synchronized (lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();

				long indexItemStartTimecode = indexItem.getStartTimecode();
				long indexItemStopTimecode = indexItem.getStopTimecode();

				outChunk.setStartTimecode(indexItemStartTimecode);
				outChunk.setDuration(indexItemStopTimecode - indexItemStartTimecode);
				outChunk.setStreamMode(LiveStreamPacketizerCupertino.STREAMMODE_MP3);

				// Millisecond timecode × 90 gives 90 kHz ticks, so 1,000 ms becomes 90,000.
				long timecode = sample2TC(currentSample);
				long timecode90khz = timecode * 90;

				// Without a seek, reading continues only if the position is within the first half
				// chunk of the item. With start 20,000 and chunkDuration 10,000, that is [20,000,
				// 25,000).
				if (timecode < indexItemStartTimecode || timecode >= indexItemStartTimecode + chunkDuration / 2)
				{
					// seek when the current position is outside the start of the index item
					PlaylistSeekResult seekResult = seek(indexItemStartTimecode, 3);
					// If the seek returns null, frames are read from wherever the stream already
					// is.
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						timecode = sample2TC(currentSample);
						timecode90khz = timecode * 90;
					}

				}

				// FILL CHUNK WITH PACKETS NEEDED FOR THIS CHUNK
				List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
				while ((h = bitstream.readFrame()) != null)
				{
					// A non-positive frame size ends this chunk. The error is logged once per
					// reader through bitrateErrorSent.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(71 + 29, "") + bitstream.framesize + Base64.substring("", 31 * 7));
							bitrateErrorSent = true;
						}
						break;
					}

					// Room for one header byte, four sync-header bytes and the frame payload.
					int packetSize = 1 + 4 + bitstream.framesize;
					if (packetSize > 0)
					{
						AMFPacket amfPacket = null;

						if (layerLogged)
						{
							int layers = MP3Utils.layerToObjectType(h.layer());
							String msg = FileChunk.toString(1037 / 177, "") + layers;

							layerLogged = false;
						}

						amfPacket = new AMFPacket(8, 0, packetSize);
						// Stamped with the frame's start time, taken before currentSample
						// advances.
						amfPacket.setAbsTimecode(timecode);

						packets.add(new CupertinoPacketHolder(amfPacket, timecode90khz));

						byte[] data = amfPacket.getData();
						int offset = 0;

						h.getSyncHeader(syncHeader);
						// Layout: the packet header byte, then the sync header, then the raw frame
						// bytes.
						data[offset++] = packetHeader[0]; // packet header
						System.arraycopy(syncHeader, 0, data, offset, syncHeader.length); // sync header
						offset += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, data, offset, bitstream.framesize); // frame data
						offset += bitstream.framesize;
					}
					// The frame is closed only after its bytes are copied, before the next
					// readFrame.
					bitstream.closeFrame();

					// The check uses the next frame's start, so a frame that begins before the
					// stop timecode is included even if it ends after it.
					currentSample += samplesPerFrame;
					timecode = sample2TC(currentSample);
					timecode90khz = timecode * 90;
					if (timecode >= indexItemStopTimecode)
						break;
				}

				// The collected packets are passed to the chunker, which builds the chunk
				// contents.
				chunker.fillChunk(appCtx, index, indexItem, outputToRas, outChunk, packets, -1, 2, audioID3Frames, videoID3Frames);

			}
			catch (Exception e)
			{
				// A failure leaves outChunk with its timing set but possibly without packets.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.toString(25 - -27, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
