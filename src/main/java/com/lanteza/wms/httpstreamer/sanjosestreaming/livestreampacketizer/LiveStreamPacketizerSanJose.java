/*
 * Turns a live stream's packets into numbered chunks for HTTP delivery. SanJosePacketHandler
 * receives each AMF packet and calls back into startChunk, addToChunk, setMetaData, the codec
 * setters and endChunk; these turn holders into byte blocks, interleave audio and video by
 * timecode in sortTS, pass each block through encryptTS and store it in the current chunk. Every
 * event is also appended to a repeater list with a rising sequence number, so the stream can be
 * read back item by item. Finished chunks go into chunkMap under lock; each insertion trims old
 * chunks and repeater items and rebuilds the playlist strings and both bootstrap boxes, which
 * readers fetch under the same lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	/**
	 * Number of completed chunks kept in chunkMap; trimChunks drops the lowest indices beyond it.
	 */
	private int maxCachedChunks = 10;
	/**
	 * isPlaylistReady reports true once chunkMap holds at least this many chunks.
	 */
	private int playlistMinChunks = 1;
	/**
	 * Per-chunk info is logged only for chunk indices up to this value; 0 logs every chunk.
	 */
	private int logChunkLimit = 10;
	/**
	 * Number of chunks listed in the start bootstrap; the full bootstrap lists one more.
	 */
	private int playlistWindowSize = 4;
	/**
	 * Repeater items whose chunk id is more than this many below the newest stored chunk index are
	 * trimmed from the head of the list.
	 */
	private int repeaterWindow = 4;
	/**
	 * Handed to the packet handler by configurePacketHandler together with the tolerance, codec
	 * wait and sort settings below.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8 * 1000;
	private boolean debugLogging = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private String encryptionKeyBase = null;
	private String repeaterKey = null;
	
	private boolean encryptionEnabled = true;
	private boolean debugLogOverhead = false;
	
	private String title = null;

	private boolean cacheable = false;

	//chunk tracking
	private Object lock = new Object();
	/**
	 * Keyed by chunk index and sorted, so firstKey is the oldest cached chunk and lastKey the
	 * newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented before use in startChunk, so the first chunk gets index 1.
	 */
	private int chunkCounter = 0;
	
	private String playlistStr = "";
	private String playlistFragmentStr = "";
	/**
	 * Rebuilt on each updatePlaylists; the full box lists one chunk more than the start box.
	 */
	private ABSTData abstFull = new ABSTData();
	private ABSTData abstStart = new ABSTData();
	/**
	 * When true, getABSTStartData returns the full box instead of the start box.
	 */
	private boolean startUsesFullAbst = true;
	/**
	 * Stays -1 until the first updatePlaylists with a non-empty chunk map.
	 */
	private int abstBootstrapVersion = -1;
	
	private SanJoseEncInfo encInfo = null;
	private boolean repeaterKeyResolved = false;

	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	
	/**
	 * Next repeater sequence number; each added item takes the current value and the counter then
	 * rises, so the sequences in repeaterItems are consecutive.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();

	/**
	 * A track id of -1 marks that track as absent; sortTS then passes blocks through without
	 * interleaving.
	 */
	private int currentStreamMode = -1;
	private int currentAudioTrackId = -1;
	private int currentVideoTrackId = -1;
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * One block held back so the encryptor can be told which block is the last of a chunk.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	
	private SanJoseEncryptor encryptor = null;
	/**
	 * Audio and video blocks waiting to be merged by timecode; only used while both tracks are
	 * present.
	 */
	private List<SanJoseTSHolder> audioQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoQueue = new ArrayList<SanJoseTSHolder>();

	private String streamName = null;
	private int abstSequence = 0;

	/**
	 * Largest repeaterItems size seen after any trim.
	 */
	private int peakRepeaterSize = 0;
	/**
	 * Bits per second measured once from the first cached chunk; 0 until a chunk with data and
	 * duration is stored.
	 */
	private int measuredBitrate = 0;

	@Override
	public void init(String streamName, String packetizer, IApplicationInstance appInstance, LiveStreamPacketizerItem streamPacketizerItem)
	{
		// The base init must run first so getProperties returns this packetizer's settings.
		super.init(streamName, packetizer, appInstance, streamPacketizerItem);
		
		WMSProperties props = getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();
		
		this.streamName = streamName;
		
		// The title falls back to the stream name when no property sets it; it is used as the
		// movie identifier in the bootstrap box.
		title = props.getPropertyStr(Base64.substring("", 37 * 37), title);
		if (title == null)
			title = streamName;
		
		// Each setting is read from two keys in turn, so the second key overrides the first when
		// present; the encryption flag is then also read from the application instance properties,
		// which take precedence.
		encryptionEnabled = props.getPropertyBoolean(FileChunk.toString(21 * 9, ""), encryptionEnabled);
		encryptionEnabled = props.getPropertyBoolean(Base64.substring("", -34 - 39), encryptionEnabled);
		encryptionEnabled = appInstanceProps.getPropertyBoolean(Base64.substring("", -9 - 50), encryptionEnabled);
		encryptionEnabled = appInstanceProps.getPropertyBoolean(Base64.substring("", 17 + 26), encryptionEnabled);
		startUsesFullAbst = appInstanceProps.getPropertyBoolean(FileChunk.toString(39 + 77, ""), startUsesFullAbst);

		maxCachedChunks = props.getPropertyInt(FileChunk.toString(55 - 16, ""), maxCachedChunks);
		maxCachedChunks = props.getPropertyInt(Base64.substring("", 45 * 37), maxCachedChunks);
		playlistMinChunks = props.getPropertyInt(Base64.substring("", 60 - -30), playlistMinChunks);
		playlistMinChunks = props.getPropertyInt(Base64.substring("", 997 / 179), playlistMinChunks);
		logChunkLimit = props.getPropertyInt(Base64.substring("", 76 + 21), logChunkLimit);
		logChunkLimit = props.getPropertyInt(Base64.substring("", 9 * 25), logChunkLimit);
		
		playlistWindowSize = props.getPropertyInt(Base64.substring("", -8 + 89), playlistWindowSize);
		playlistWindowSize = props.getPropertyInt(Base64.substring("", 23 * 35), playlistWindowSize);
		repeaterWindow = props.getPropertyInt(Base64.substring("", 47 * 57), repeaterWindow);
		repeaterWindow = props.getPropertyInt(Base64.substring("", 75 + 118), repeaterWindow);
		
		chunkDurationTarget = props.getPropertyInt(FileChunk.toString(75 + 36, ""), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(FileChunk.toString(34 + 15, ""), chunkDurationTarget);
		
		chunkDurationTolerance = props.getPropertyInt(FileChunk.toString(127 + 27, ""), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(FileChunk.toString(59 * 3, ""), chunkDurationTolerance);
		waitForCodecTime = props.getPropertyInt(FileChunk.toString(27 * 29, ""), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(FileChunk.toString(50 - 12, ""), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.toString(968 / 149, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.substring("", 51 * 59), maxSaveHolderSize);

		maxChunkKeyCount = props.getPropertyInt(FileChunk.toString(2 + 91, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.substring("", 21 - 9), maxChunkKeyCount);
		
		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.toString(15 * 39, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.substring("", 61 + 17), chunkBreakOnPTS);
		
		packetSortTime = props.getPropertyInt(FileChunk.toString(40 + 12, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.toString(-50 - -3, ""), packetSortTime);

		debugLogging = props.getPropertyBoolean(Base64.substring("", 298 / 72), debugLogging);
		debugLogging = props.getPropertyBoolean(Base64.substring("", 31 * 55), debugLogging);
		
		debugAACTimecodes = props.getPropertyBoolean(FileChunk.toString(107 + 50, ""), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(FileChunk.toString(827 / 141, ""), debugAACTimecodes);
		
		debugLogOverhead = props.getPropertyBoolean(FileChunk.toString(1153 / 175, ""), debugLogOverhead);
		cacheable = props.getPropertyBoolean(Base64.substring("", -60 - 31), cacheable); 
		cacheable = props.getPropertyBoolean(FileChunk.toString(476 / 132, ""), cacheable); 
		
		encryptionKeyBase = props.getPropertyStr(FileChunk.toString(323 / 90, ""), encryptionKeyBase);
		encryptionKeyBase = appInstanceProps.getPropertyStr(Base64.substring("", -47 - 2), encryptionKeyBase);
		
		repeaterKey = props.getPropertyStr(Base64.substring("", 9 * 5), repeaterKey);
		repeaterKey = appInstanceProps.getPropertyStr(FileChunk.toString(-42 - 60, ""), repeaterKey);
		
		// Runs after all settings are read so the handler receives the configured values.
		configurePacketHandler();

		String logStr = getContextStr();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(58 - 59, "")+logStr+FileChunk.toString(727 / 237, "")+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(5 * 19, "")+logStr+FileChunk.toString(9 - -7, "")+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(15 - -7, "")+logStr+FileChunk.toString(125 - 82, "")+playlistWindowSize);

		if(debugLogging)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.substring("", 51 * 57)+logStr+FileChunk.toString(23 * 17, ""));
		
		// With a key base configured, the key comes from the HTTP streamer context and the module
		// functions are told about it; otherwise the key info is looked up by the utilities class,
		// and may be null.
		if (encryptionKeyBase != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKey);

				String encFullName = encryptionKeyBase;
				if (!encFullName.endsWith(""))
					encFullName+="";
				encFullName+=appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+Base64.substring("", 434 / 75);

				// The key is stored both as a hex string and as raw bytes, along with the built
				// URL name.
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, encFullName);
				encInfo.setInternal(true);
			}
		}
		else
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		
		// When a repeater key is set, the encryption key is converted with it and the result is
		// stored on the key info for repeater items.
		if (encInfo != null)
		{
			byte[] repeaterBytes = null;
			if (repeaterKey != null)
				repeaterBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);
			if (repeaterBytes != null)
				encInfo.setEncRepeaterBytes(repeaterBytes);
			
			// Only the characters from index 28 onward of the hex key are logged.
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.substring("", 63 * 3)+logStr+Base64.substring("", 81 + 98)+encInfo.getEncKey().substring(28));
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.substring("", -58 - -53)+logStr+FileChunk.toString(87 + 22, "")+encInfo.getEncUrl());
		}
	}
	
	/**
	 * Copies the settings into packetHandler and registers this object as its chunk writer; it is
	 * called from init and again after internalResetStream replaces the handler, since a new
	 * handler starts unconfigured.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	
	}
	
	public byte[] getEncryptionKeyBytes()
	{
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}
	
	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}


	/**
	 * Drops the old handler with any state it buffered, configures a fresh one, then clears this
	 * packetizer's chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.substring("", 647 / 108)+stream.getContextStr()+"");
		packetHandler = new SanJosePacketHandler();
		configurePacketHandler();
		resetStream();
	}
	
	public void resetStream()
	{
		// Clears all per-chunk state; any held-back block is discarded rather than written.
		currentChunk = null;
		pendingTSHolder = null;
		audioQueue.clear();
		videoQueue.clear();
		
		if (encryptor != null)
			encryptor.close();
		encryptor = null;

		synchronized(lock)
		{
			// updatePlaylists does nothing on an empty map, so the previous playlist strings and
			// bootstrap bytes stay in place until a new chunk is stored.
			chunkMap.clear();
			updatePlaylists();
		}
		
		// Records a reset in the repeater list; the sequence only advances when the item is
		// actually added.
		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence);
		//ensures we only add a reset if we haven't already added one
		synchronized(lock)
		{
			boolean bAdd = true;
			int size = repeaterItems.size();
			if (size > 0)
			{
				// If the last item already has the same type, no second reset is added, so
				// repeated resets leave one marker.
				if (repeaterItems.get(size-1).getRepeaterType() == rh.getRepeaterType())
					bAdd = false;
			}
			if (bAdd)
			{
				repeaterSequence++;
				repeaterItems.add(rh);
			}
		}
	}
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// touch records the time of activity before the handler processes the packet.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}
	
	//callback from SanJosePacketHandler
	public void setMetaData(SanJosePacketHolder ph)
	{
		// A null block from the conversion means no metadata is recorded.
		byte packet[] = SanJoseUtilities.holderToRTMPBlock(ph);
		if (packet != null)
			setMetaData(new SanJoseTSHolder(ph.getType(), ph.getCodec(), packet, 0, packet.length, ph.getTimecode()));
	}
	
	public void setMetaData(SanJoseTSHolder tsHolder)
	{
		// Metadata is attached to the current chunk only when a chunk is open, but it is always
		// appended to the repeater list.
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
			currentChunk.setMetaDataHolder(tsHolder);
		
		SanJoseRepeaterHolder rh;
		// The item carries chunk id 0, so once it reaches the head of the list trimChunks removes
		// it as soon as the newest chunk index exceeds repeaterWindow.
		rh = new SanJoseRepeaterHolder(repeaterSequence, 0, tsHolder);
		rh.setRepeaterType(SanJoseRepeaterHolder.REPEATER_METADATA);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterItems.add(rh);
		}
	}


	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		// Codec info is attached to the open chunk, if any, and always recorded as a repeater item
		// so it can be replayed.
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfoAudio);

		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence);
		rh.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		rh.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaterItems.add(rh);
		}
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfoVideo);
		
		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence);
		rh.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		rh.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;

		synchronized(lock)
		{
			repeaterItems.add(rh);
		}
	}

	/**
	 * Prints the repeater item types, printing each run of identical consecutive types once; it
	 * reads the list without taking the lock.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(FileChunk.toString(103 - 102, ""));
		int lastType = -1;
		{
			Iterator<SanJoseRepeaterHolder> iter = repeaterItems.iterator();
			while(iter.hasNext())
			{
				SanJoseRepeaterHolder rh = iter.next();
				if (rh.getRepeaterType() == lastType)
					continue;
				lastType = rh.getRepeaterType();
				System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastType));
			}
		}
		
	}
	
	//callback from SanJosePacketHandler
	public void startChunk(int streamMode, int audioTrackId, int videoTrackId, long timecode)
	{
		// Bumped before use, so chunk indices start at 1 and rise by one per chunk.
		chunkCounter++;
		currentStreamMode = streamMode;
		currentAudioTrackId = audioTrackId;
		currentVideoTrackId = videoTrackId;
		// Without key info the chunk carries an empty URL and no repeater bytes.
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
		}
		
		// Passes isFinal false, so the repeater key resolution in startChunkTS is not triggered
		// from here.
		startChunkTS(chunkCounter, false, streamMode, audioTrackId, videoTrackId, timecode, encUrl, encRepeaterBytes);

		// An 8-byte marker block: bytes 4 to 7 receive a four-byte tag and bytes 0 to 3 stay zero
		// until endChunk writes the chunk size there; type 18 is not queued by sortTS, so it goes
		// straight to encryptTS.
		byte[] packet = new byte[8];
		System.arraycopy(FileChunk.toString(932 / 138, "").getBytes(), 0, packet, 4, 4);
		sortTS(new SanJoseTSHolder(18, -1, packet, 0, packet.length, timecode), false);
	}

	//callback from SanJosePacketHandler
	public void endChunk(long timecode)
	{
		// Flushing first drains both queues and the held-back block into the chunk, so the size
		// written below includes every block.
		sortTS(null, true);

		//write the chunk size into the first block
		if (currentChunk.getBlockList().size() > 0)
		{
			// The first block is the marker from startChunk, since the previous chunk's flush
			// emptied the pending slot; its first four bytes receive the chunk's total size.
			LiveStreamingSanJoseBlock metaDataBlock = currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray(currentChunk.getSize(), metaDataBlock.getBuffer(), metaDataBlock.getOffset(), 4);
		}
		
		// The chunk is stored before the encryptor is closed and cleared for the next chunk.
		endChunkTS(timecode);

		if (encryptor != null)
			encryptor.close();
		encryptor = null;
		
	}
	
	//interleaves audio and video by timecode when both tracks are present
	public void sortTS(SanJoseTSHolder tsHolder, boolean isFlush)
	{
		// With either track absent there is nothing to interleave, so each block goes straight to
		// encryptTS.
		if (currentAudioTrackId == -1 || currentVideoTrackId == -1)
		{
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		else
		{
			if (tsHolder != null)
			{
				// Types 8 and 9 wait in their queues; any other type, such as the chunk marker, is
				// passed on at once.
				switch(tsHolder.getType())
				{
					case 8:
					{
						audioQueue.add(tsHolder);
						break;
					}
					
					case 9:
					{
						videoQueue.add(tsHolder);
						break;
					}
					
					default:
					{
						encryptTS(tsHolder);
						break;
					}
				}
			}

			// Normally blocks are released only while both queues are non-empty, so a later block
			// from the other track can still be placed ahead of them; a flush drains until both
			// are empty.
			boolean bFlush = true;
			if (isFlush)
			{
				if (audioQueue.size() > 0 || videoQueue.size() > 0)
					bFlush = true;
				else
					bFlush = false;
			}
			else
			{
				if (audioQueue.size() > 0 && videoQueue.size() > 0)
					bFlush = true;
				else
					bFlush = false;
			}
			
			while(bFlush)
			{
				// An empty queue reads as Long.MAX_VALUE so the other queue wins; ties go to
				// audio. Example: audio at 100 and 120 with video at 110 releases audio 100, then
				// video 110, then stops with audio 120 held.
				long aTimecode = (audioQueue.size() > 0 ? audioQueue.get(0).getTimecode() : Long.MAX_VALUE);
				long vTimecode = (videoQueue.size() > 0 ? videoQueue.get(0).getTimecode() : Long.MAX_VALUE);

				if (vTimecode < aTimecode)
					encryptTS(videoQueue.remove(0));
				else
					encryptTS(audioQueue.remove(0));

				if (isFlush)
				{
					if (audioQueue.size() <= 0 && videoQueue.size() <= 0)
						bFlush = false;
				}
				else
				{
					if (audioQueue.size() <= 0 || videoQueue.size() <= 0)
						bFlush = false;
				}
			}
		}

		// The final null pushes out the held-back block and marks it as the last of the chunk for
		// the encryptor.
		if (isFlush)
			encryptTS(null);
	}


	//encrypt pending ts
	public void encryptTS(SanJoseTSHolder tsHolder)
	{
		// Each call emits the previously held block and holds the new one, so every block is
		// written one call late; a null argument emits the held block with no replacement.
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				byte[] block = pendingTSHolder.getBlock();
				int offset = pendingTSHolder.getOffset();
				int len = pendingTSHolder.getLen();

				// The last flag is true only when no further block follows, which happens on the
				// flush from sortTS.
				byte[] ret = encryptor.encryptChunk(block, offset, len, tsHolder == null);
				// A null result keeps the original bytes; otherwise the holder is pointed at the
				// whole returned array.
				if (ret != null)
				{
					pendingTSHolder.setBlock(ret);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(ret.length);
				}
			}

			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}
		pendingTSHolder = tsHolder;
	}
	

	//callback from SanJosePacketHandler
	public void addToChunk(SanJosePacketHolder ph)
	{
		// Audio and video codec configuration packets are dropped here; every other packet becomes
		// a block holder carrying the payload length separately from the block length, which the
		// overhead log compares.
		SanJoseTSHolder tsHolder = null;
		byte packet[] = null;

		
		if(ph.getType() == 8)
		{
			if (!ph.isCodecConfig())
			{
				packet = SanJoseUtilities.holderToRTMPBlock(ph);
				if (packet != null)
				{
					tsHolder = new SanJoseTSHolder(ph.getType(), ph.getCodec(), packet, 0, packet.length, ph.getTimecode());
					tsHolder.setDataLen(ph.getDataLen());
					sortTS(tsHolder, false);
				}
			}
		}
		else if(ph.getType() == 9)
		{
			if (!ph.isCodecConfig())
			{
				packet = SanJoseUtilities.holderToRTMPBlock(ph);
				if (packet != null)
				{
					tsHolder = new SanJoseTSHolder(ph.getType(), ph.getCodec(), packet, 0, packet.length, ph.getTimecode());
					tsHolder.setDataLen(ph.getDataLen());
					if (ph.getType() == 9)
						tsHolder.setKey(ph.isKey());
					sortTS(tsHolder, false);
				}
			}
		}
		else
		{
			packet = SanJoseUtilities.holderToRTMPBlock(ph);
			if (packet != null)
			{
				tsHolder = new SanJoseTSHolder(ph.getType(), ph.getCodec(), packet, 0, packet.length, ph.getTimecode());
				tsHolder.setDataLen(ph.getDataLen());
				sortTS(tsHolder, false);
			}
		}
	}
	
	/**
	 * The repeaterKey parameter shadows the field of the same name; the field is this server's key
	 * and the parameter holds the chunk's repeater bytes.
	 */
	public void startChunkTS(int chunkIndex, boolean isFinal, int streamMode, int audioTrackId, int videoTrackId, long timecode, String encUrl, byte[] repeaterKey) 
	{
		touch(System.currentTimeMillis());
		
		// Runs at most once: with a final chunk, both keys and key info present, the encryption
		// key is recovered from the repeater bytes and stored on the key info in raw and hex form.
		if (isFinal && !repeaterKeyResolved)
		{
			if (repeaterKey != null && this.repeaterKey != null && encInfo != null)
			{
				byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(repeaterKey, this.repeaterKey);
				if (encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(repeaterKey);
				}
			}
			
			repeaterKeyResolved = true;
		}
		

		// A new chunk object replaces any open one; it takes its cache flag, key URL, repeater
		// bytes and stream mode from the arguments.
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(repeaterKey);
		currentChunk.setStreamMode(streamMode);

		// The chunk start is recorded as a repeater item so a reader can rebuild chunk boundaries.
		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, streamMode, audioTrackId, videoTrackId, encUrl, timecode, repeaterKey);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterItems.add(rh);
		}

	}
	
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
		{
			// Records the chunk end in the repeater list; any exception is logged so the chunk is
			// still stored below.
			try 
			{
				//add chunk end entry
				SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
				repeaterSequence++;
				synchronized(lock)
				{
					repeaterItems.add(rh);
				}
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.substring("", 13 * 21)+getContextStr()+Base64.substring("", 177 / 36)+e.toString());
			}
		}
		
		long duration = 0;
		if (currentChunk != null)
		{
			try 
			{
				//log ts chunk info
				duration = (timecode - currentChunk.getStartTimecode());
				// Duration is the end timecode minus the start timecode, in the same units as the
				// packet timecodes.
				currentChunk.setDuration(duration);
				// Example: with the default limit of 10, chunks 1 to 10 are logged and later
				// chunks are not.
				if (logChunkLimit == 0 || currentChunk.getChunkIndex() <= logChunkLimit)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.substring("", -21 - -56)+getContextStr()+FileChunk.toString(42 - -33, "")+currentChunk.getChunkIndex()+Base64.substring("", 36 + 118)+currentChunk.getAudioCount()+""+currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+FileChunk.toString(645 / 100, "")+duration);
				}

				//log overhead
				if (debugLogOverhead)
				{
					// Overhead is the percentage of block bytes above payload bytes, kept to two
					// decimals by integer math first. Example: 1,050,000 block bytes over
					// 1,000,000 data bytes gives 50,000 times 10000 divided by 1,000,000, which is
					// 500, divided by 100 giving 5.0.
					long totalBytes = 0;
					long dataBytes = currentChunk.getDataSize();
					
					Iterator<LiveStreamingSanJoseBlock> iter = currentChunk.getBlockList().iterator();
					while(iter.hasNext())
					{
						LiveStreamingSanJoseBlock block = iter.next();
						totalBytes += block.getLen();
					}
					

					//overhead is + overhead/- underhead
					double overhead = ((double)((totalBytes - dataBytes) * 10000 / dataBytes)/100.0);

					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.substring("", 19 * 59)+getContextStr()+Base64.substring("", -56 - -31)+currentChunk.getChunkIndex()+Base64.substring("", 37 * 39)+totalBytes+""+dataBytes+FileChunk.toString(-29 - 24, "")+overhead+"");
				}
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.substring("", -62 - 34)+getContextStr()+FileChunk.toString(895 / 199, "")+e.toString());
			}
		}
		
		try 
		{
			// Falls back to chunkCounter when no chunk is open, so trimming still uses the latest
			// index.
			int tempChunkIndex = chunkCounter;
			synchronized(lock)
			{
				//add chunk to map and updated playlist strings
				if (currentChunk != null)
				{
					// Storing, trimming and rebuilding happen under one lock hold, so readers
					// never see a map that is out of step with the playlists or bootstrap.
					chunkMap.put(currentChunk.getChunkIndex(), currentChunk);
					tempChunkIndex = currentChunk.getChunkIndex();
				}
				
				//trim
				trimChunks(tempChunkIndex);
				updatePlaylists();
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.substring("", 990 / 241)+getContextStr()+FileChunk.toString(22 + 10, "")+e.toString());
		}
		
		// Clearing the open chunk makes later codec and metadata calls skip the per-chunk
		// attachment until the next startChunk.
		currentChunk = null;
	}
	
	public void addToChunkTS(SanJoseTSHolder tsHolder)  
	{
		touch(System.currentTimeMillis());

		// Every emitted block becomes a repeater item tagged with the open chunk's index.
		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterItems.add(rh);
		}
		
		if (currentChunk != null)
		{
			// Audio and video blocks are counted, with video key frames counted separately; other
			// types only add bytes.
			byte[] packet = tsHolder.getBlock();
			switch(tsHolder.getType()) 
			{
				case 8:
				{
					currentChunk.incAudioCount();
					break;
				}
				case 9:
				{
					currentChunk.incVideoCount();
				    if (tsHolder.isKey())
				    	currentChunk.incVideoKeyCount();
					break;
				}
				default:
				{
					break;
				}
			}
			
			// The block bytes and the payload length are tallied separately; endChunk and the
			// overhead log rely on both.
			currentChunk.addBlock(packet, tsHolder.getOffset(), tsHolder.getLen()); 
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	/**
	 * Returns -1 when the repeater list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long sequence = -1;
		synchronized(lock)
		{
			int size = repeaterItems.size();
			if (size > 0)
			{
				SanJoseRepeaterHolder rh = repeaterItems.get(size-1);
				sequence = rh.getSequence();
			}
		}
		return sequence;
	}
	
	/**
	 * A negative sequence copies the whole list; otherwise items from that sequence onward are
	 * copied. Because sequences are consecutive, the position is the difference from the head's
	 * sequence: head 100 and request 105 start at index 5. A request older than the head copies
	 * nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> dst, long sequence)
	{
		synchronized(lock)
		{
			if (sequence < 0)
				dst.addAll(repeaterItems);
			else
			{
				int size = repeaterItems.size();
				if (size > 0)
				{
					int startPos = (int)(sequence - repeaterItems.get(0).getSequence());
					if (startPos >= 0)
					{
						for(int i = startPos; i < size; i++)
							dst.add(repeaterItems.get(i));
					}
				}
			}
		}
	}

	/**
	 * Called with the lock held from endChunkTS; the map keeps the newest maxCachedChunks indices.
	 */
	private final void trimChunks(int chunkIndex)  
	{
		//trim chunks
		while(chunkMap.size() > maxCachedChunks)
			chunkMap.remove(chunkMap.firstKey());
		
		//trim repeater items
		int size = repeaterItems.size();
		// Removal stops at the first item still inside the window, so it only trims from the head.
		// Example: newest chunk 20 with a window of 4 removes head items whose chunk id is below
		// 16.
		while (size > 0)
		{
			SanJoseRepeaterHolder rh = repeaterItems.get(0);
			if (rh.getChunkId() >= (chunkIndex - repeaterWindow))
				break;
			repeaterItems.remove(0);
			size--;
		}

		if (repeaterItems.size() > peakRepeaterSize)
			peakRepeaterSize = repeaterItems.size();
	}
	
	/**
	 * Returns null when the file name yields a negative index, when no chunk has that index, or
	 * when the lookup throws.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String chunkFilename) 
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try 
		{
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(chunkFilename);
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunkMap.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.substring("", 13 - -19)+e.toString());
		}
		
		return chunk;
	}

	/**
	 * On an empty map firstKey throws; the exception is logged and the range stays at 0 and 0.
	 */
	public long[] getChunkRange()
	{
		long[] range = new long[2];

		try 
		{
			synchronized(lock)
			{
				range[0] = chunkMap.firstKey();
				range[1] = chunkMap.lastKey();
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(14 - 54, "")+e.toString());
		}
		
		return range;
	}
	
	/**
	 * The index is narrowed to int before lookup; negative indices return null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex) 
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try 
		{
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunkMap.get(new Integer((int) chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.substring("", -25 - -56)+e.toString());
		}
		
		return chunk;
	}
	
	public boolean isPlaylistReady()
	{
		boolean ready = false;
		
		synchronized(lock)
		{
			if (chunkMap.size() >= playlistMinChunks)
				ready = true;
		}
		
		return ready;
	}
	

	/**
	 * The strings are replaced whole on each rebuild, so the lock only ensures the latest
	 * reference is read.
	 */
	public String getPlaylistStr()
	{
		String str = null;
		synchronized(lock)
		{
			str = playlistStr;
		}
		return str;
	}
	
	public String getPlaylistFragmentStr()
	{
		String str = null;
		synchronized(lock)
		{
			str = playlistFragmentStr;
		}
		return str;
	}
	
	public byte[] getABSTFullData()
	{
		byte[] dat = null;
		synchronized(lock)
		{
			dat = abstFull.bytes;
		}
		return dat;
	}

	/**
	 * With startUsesFullAbst at its default true, this returns the same bytes as getABSTFullData.
	 */
	public byte[] getABSTStartData()
	{
		byte[] dat = null;
		synchronized(lock)
		{
			if (startUsesFullAbst)
				dat = abstFull.bytes;
			else
				dat = abstStart.bytes;
		}
		return dat;
	}
	
	public int getABSTBoostrapVersion()
	{
		int version = 0;
		synchronized(lock)
		{
			version = abstBootstrapVersion;
		}
		return version;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public String getTitleStr()
	{
		return title;
	}
	
	public void setTitleStr(String title)
	{
		this.title = title;
	}
	
	/**
	 * Called with the lock held; with an empty map nothing is rebuilt and the previous outputs
	 * remain.
	 */
	private final void updatePlaylists()
	{
		try
		{
			//update playlist strings
			if (chunkMap.size() > 0)
			{
				//measure bandwidth
				if (measuredBitrate <= 0)
				{
					// Measured once from the oldest cached chunk. Example: 1,250,000 data bytes
					// over 10,000 ms gives 1,250,000 times 8 times 1000 divided by 10,000, which
					// is 1,000,000 bits per second.
					LiveStreamPacketizerSanJoseChunk fc = chunkMap.get(chunkMap.firstKey());
					long dataSize = fc.getDataSize();
					long duration = fc.getDuration();
					if (dataSize > 0 && duration > 0)
						measuredBitrate = (int)(((dataSize*8)*1000) / duration);
				}
				
				buildPlaylistStrings();
				
				// Both boxes share one bootstrap version, and getABSTBoostrapVersion reports that
				// same value.
				abstSequence++;
				abstBootstrapVersion = abstSequence;
				abstFull = buildABSTData(true, abstSequence);
				abstStart = buildABSTData(false, abstSequence);

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.substring("", 65 + 14)+e.toString());
			e.printStackTrace();
		}
	}

	public static String xmlCleanStr(String str)
	{
		// Returns its argument unchanged.
		return str;
	}
	
	/**
	 * Builds a combined manifest from each stream's playlist fragment, substituting per-stream
	 * bitrates; any exception is logged and the text built so far is returned.
	 */
	public static String getMultibitratePlaylistF4M(String desc, IHTTPStreamerSanJoseIndex clientStreamIndex, List<String> streamNames, Map<String, LiveStreamPacketizerSanJose> packetizers)
	{
		StringBuffer outputStr = new StringBuffer();
		try
		{
			int maxWidth=0;
			int maxHeight=0;
			
			// The bitrate list is read in parallel with streamNames, by position.
			List<Long> bitrateList = clientStreamIndex.getBitrates();
			
			for(Iterator<String> iter = packetizers.keySet().iterator(); iter.hasNext();)
			{
				String streamName = iter.next();
				LiveStreamPacketizerSanJose streamPacketizer = packetizers.get(streamName);
				MediaCodecInfoVideo codecInfo;
				// Holds the other packetizer's lock while reading the newest chunk's video codec
				// info; streams without a chunk or video info are skipped.
				synchronized (streamPacketizer.lock)
				{
					SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = streamPacketizer.chunkMap;
					LiveStreamPacketizerSanJoseChunk chunkInfo = chunkMap.get(chunkMap.lastKey());
					if (chunkInfo == null)
						continue;

					codecInfo = chunkInfo.getCodecInfoVideo();
					if (codecInfo == null)
						continue;
				}
				int width = 0;
				int height = 0;
				int displayWidth = codecInfo.getDisplayWidth();
				int displayHeight = codecInfo.getDisplayHeight();
				// The widest display wins, and its height is taken from the same stream rather
				// than the tallest.
				if (displayWidth > maxWidth)
				{
					maxWidth = displayWidth;
					maxHeight = displayHeight;
				}
			}
		
			outputStr.append(FileChunk.toString(28 + 98, ""));
			outputStr.append(FileChunk.toString(39 * 13, ""));
			if (desc != null)
				outputStr.append(Base64.substring("", 462 / 114)+xmlCleanStr(desc)+Base64.substring("", 126 + 82)+"\n");
			if (maxWidth > 0 && maxHeight > 0)
			{
				outputStr.append(Base64.substring("", 13 * 9) + maxWidth + FileChunk.toString(25 * 59, "") + "\n");
				outputStr.append(Base64.substring("", 784 / 150) + maxHeight + Base64.substring("", 54 + 120) + "\n");
			}
			
			outputStr.append(Base64.substring("", 132 / 38));
			outputStr.append(FileChunk.toString(60 - 19, ""));
			outputStr.append(Base64.substring("", 33 * 41));

			Iterator<String> iter = streamNames.iterator();
			int nameCount = 0;
			while (iter.hasNext())
			{
				LiveStreamPacketizerSanJose streamPacketizer = packetizers.get(iter.next());
				long bitrate = bitrateList.get(nameCount);
				// Kilobits use 1024 as the divisor and never drop below 1. Example: 800,000 gives
				// 781.
				long bitrateKb = bitrate / 1024;
				if (bitrateKb <= 0)
					bitrateKb = 1;
				
				String bitrateStr = bitrate+"";
				String bitrateKbStr = bitrateKb+"";
				
				// Each fragment holds tokens that are replaced with this stream's bitrate in bits
				// and kilobits.
				String playlistFrag = streamPacketizer.getPlaylistFragmentStr();
				playlistFrag = playlistFrag.replace(FileChunk.toString(35 * 47, ""), bitrateStr);
				playlistFrag = playlistFrag.replace(Base64.substring("", 1357 / 228), bitrateKbStr);
				playlistFrag = playlistFrag.replace(FileChunk.toString(17 - 23, ""), bitrateStr);
				
				outputStr.append(playlistFrag);

				nameCount++;
			}

			outputStr.append(FileChunk.toString(35 * 23, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.substring("", 1239 / 232) + e.toString());
			e.printStackTrace();
		}
		return outputStr.toString();
	}
	
	/**
	 * Builds the single-stream playlist and the fragment used by getMultibitratePlaylistF4M; it
	 * reads chunkMap without locking itself, so callers must hold the lock.
	 */
	private final void buildPlaylistStrings()
	{
		byte[] metaDataBlock = null;
		int metaDataOffset = 0;
		int metaDataLen = 0;
		int offset = 0;

		StringBuffer localPlaylistStr = new StringBuffer();
		StringBuffer remotePlaylistStr = new StringBuffer();
		
		try
		{
			int width = 0;
			int height = 0;
			// Metadata comes from the oldest cached chunk, and dimensions come from the newest.
			SanJoseTSHolder metaDataHolder = getMetaDataChunk();
			if (metaDataHolder != null)
			{
				metaDataBlock = metaDataHolder.getBlock();
				// The encoded metadata skips the first 11 bytes and the last 4 bytes of the block.
				metaDataOffset = metaDataHolder.getOffset()+11;
				metaDataLen = metaDataHolder.getLen()-15;
				if (metaDataBlock[metaDataOffset+offset] == 0)
					offset++;
			}
			
			String playlistEntryStr = FileChunk.toString(-60 - 39, "");
			LiveStreamPacketizerSanJoseChunk fc = chunkMap.get(chunkMap.lastKey());
			if (fc != null)
			{
				MediaCodecInfoVideo videoCodecInfo = fc.getCodecInfoVideo();
				if (videoCodecInfo != null)
				{
					width = videoCodecInfo.getDisplayWidth();
					height = videoCodecInfo.getDisplayHeight();
				}
			}
			
			String spropStr = null;
			// Without metadata no encoded metadata line is written to either playlist.
			if (metaDataBlock != null)
				spropStr = Base64.encodeBytes(metaDataBlock, metaDataOffset, metaDataLen , 0x08);
			
			//single stream playlist
			localPlaylistStr.append(Base64.substring("", 84 + 59));
			localPlaylistStr.append(FileChunk.toString(-13 - 16, ""));
			if (streamName!=null)
				localPlaylistStr.append(Base64.substring("", 85 + 15)+xmlCleanStr(streamName)+FileChunk.toString(62 - 14, "")+"\n");
			if (width > 0 && height > 0)
			{
				localPlaylistStr.append(FileChunk.toString(-37 - 3, "") + width + FileChunk.toString(788 / 137, "") + "\n");
				localPlaylistStr.append(Base64.substring("", 29 * 53) + height + FileChunk.toString(874 / 160, "") + "\n");
			}

			localPlaylistStr.append(FileChunk.toString(39 * 51, ""));
			localPlaylistStr.append(Base64.substring("", 5 * 11));
			localPlaylistStr.append(Base64.substring("", 498 / 131));

			// 125000 is used until a measured bitrate exists.
			int bitrate = 125000;
			if (measuredBitrate > 0)
				bitrate = measuredBitrate;

			// Resolution text appears only when both dimensions are known.
			String resolution = "";
			if (width > 0 && height > 0)
				resolution = FileChunk.toString(735 / 125, "") + width + FileChunk.toString(707 / 117, "") + height + Base64.substring("", -21 - 16);

			String bitsPerSec = "";
			// Shown in kilobits: 1,000,000 measured bits per second prints as 976.
			if (measuredBitrate > 0)
				bitsPerSec = Base64.substring("", 1144 / 244) + measuredBitrate / 1024 + Base64.substring("", 195 / 52);

			localPlaylistStr.append(Base64.substring("", 29 * 23) + resolution + bitsPerSec + FileChunk.toString(1066 / 231, "") + Base64.substring("", 686 / 122).replace("", bitrate + "") + Base64.substring("", 542 / 136) + "\n");
			if (spropStr != null)
				localPlaylistStr.append(Base64.substring("", -36 - -54) + spropStr + FileChunk.toString(8 - 41, "") + "\n");
			localPlaylistStr.append(FileChunk.toString(4 - 8, ""));
			localPlaylistStr.append(Base64.substring("", 7 * 21) + playlistEntryStr + FileChunk.toString(59 * 51, "") + Base64.substring("", 41 * 37).replace("", bitrate + "") + Base64.substring("", 552 / 155) + "\n");
			localPlaylistStr.append(Base64.substring("", 45 - 50));

			//playlist fragment for the multibitrate manifest
			remotePlaylistStr.append(Base64.substring("", -34 - 50) + playlistEntryStr + Base64.substring("", 10 + 7) + FileChunk.toString(17 * 5, "").replace("", "") + FileChunk.toString(797 / 253, "") + "\n");
			// The fragment's bitrate tokens are left for getMultibitratePlaylistF4M to replace per
			// stream.
			remotePlaylistStr.append(FileChunk.toString(23 * 31, "") + resolution + FileChunk.toString(1464 / 232, "") + FileChunk.toString(19 * 59, "") + Base64.substring("", 114 + 33) + FileChunk.toString(3 - 25, "").replace("", "") + Base64.substring("", 111 - 4) + "\n");
			if (spropStr != null)
				remotePlaylistStr.append(Base64.substring("", 1179 / 169) + spropStr + Base64.substring("", 232 / 66) + "\n");
			remotePlaylistStr.append(FileChunk.toString(320 / 99, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(65 + 2, "")+e.toString());
			e.printStackTrace();
		}

		//update strings
		synchronized(lock)
		{
			// Published under the lock even after an exception, in which case the partly built
			// text is stored.
			playlistStr = localPlaylistStr.toString();
			playlistFragmentStr = remotePlaylistStr.toString();
		}
	}



	// bootstrap media index data
	class ABSTData
	{
		/**
		 * Bootstrap bytes plus the first and last chunk indices they list; the indices stay -1
		 * when the bytes were not built.
		 */
		byte[] bytes = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}
	
	class FlushResults
	{
	}
	
	/**
	 * Writes a bootstrap box listing the newest cached chunks, sized up front from the box layout;
	 * it returns null when the map is empty and needs the lock held by its caller.
	 */
	private final ABSTData buildABSTData(boolean includeCurrentChunk, int sequence)
	{
		ABSTData abst = null;
		SanJoseRandomAccessBuffer buffer = null;
		int bufferSize=0;
		long firstChunk = -1;
		long lastChunk = -1;
		try
		{
			int chunkMapSize = chunkMap.size();
			if (chunkMapSize > 0)
			{
				int streamCount = 1;
				String serverStr = title;
				String serverDefined = Base64.substring("", 25 * 27);
				String allowedDrmKey = "";
				String allowedDrmInfo = "";
				String segmentQuality = "";
				String fragmentQuality = "";
				
				// Example: 10 cached chunks with a window of 4 skip 5 and list 5 in the full box,
				// or skip 6 and list 4 in the start box; fewer chunks than the window lists them
				// all.
				int removeCount = (includeCurrentChunk ? chunkMapSize-(playlistWindowSize+1) : chunkMapSize-playlistWindowSize);
				if (removeCount < 0)
					removeCount = 0;
				
				//first cached chunk
				LiveStreamPacketizerSanJoseChunk fc = chunkMap.get(chunkMap.firstKey());
				
				int chunkCount = chunkMapSize-removeCount;
				// This local shadows the field; it is the oldest cached index, and later lookups
				// add offsets to it, so cached indices must be consecutive.
				int chunkCounter = fc.getChunkIndex();
				
				//estimate the buffer size from the box layout
				int offset = 0;
				// Fixed header bytes: 8, 4, 4, 1, 4, 8 and 8 make 37 before the variable strings
				// and single-byte counts.
				offset+=8;
				offset+=4;
				offset+=4;
				offset+=1;
				offset+=4;
				offset+=8;
				offset+=8;
				
				offset+=SanJoseUtilities.getABSTStringLength(serverStr);
				offset+=1;
				offset+=1;
				offset+=1;
				offset+=SanJoseUtilities.getABSTStringLength(serverDefined);
				offset+=SanJoseUtilities.getABSTStringLength(allowedDrmKey);
				offset+=SanJoseUtilities.getABSTStringLength(allowedDrmInfo);
				offset+=1;


				int abstSegmentSize = 0;
				abstSegmentSize+=8;
				abstSegmentSize+=4;
				abstSegmentSize+=1;
				abstSegmentSize+=SanJoseUtilities.getABSTStringLength(segmentQuality);
				abstSegmentSize+=4;
				abstSegmentSize+=8*streamCount;

				offset+=abstSegmentSize;	
				
				int abstFragmentSize = 0;
				abstFragmentSize+=1;
				abstFragmentSize+=8;
				abstFragmentSize+=4;
				abstFragmentSize+=4;
				abstFragmentSize+=1;
				abstFragmentSize+=SanJoseUtilities.getABSTStringLength(fragmentQuality);
				abstFragmentSize+=4;
				abstFragmentSize+=16*chunkCount;
				
				
				// Each listed chunk adds 16 bytes to the fragment table: a 4-byte index, an 8-byte
				// start time and a 4-byte duration.
				bufferSize = offset+abstFragmentSize;

				//allocate buffer
				buffer = new SanJoseRandomAccessBuffer(bufferSize);
				
				//write box
				byte[] tempBuffer = new byte[4];
				byte[] tempBuffer8 = new byte[8];

				// Four placeholder bytes are written here and their position is handed to
				// writeAtomSize once the box is complete.
				long boxPos = buffer.getFilePointer();
				buffer.write(tempBuffer);
				buffer.write(Base64.substring("", 41 * 15).getBytes());
				
				BufferUtils.longToByteArray((long)1, tempBuffer, 0, 1);
				buffer.write(tempBuffer, 0, 1);
				
				BufferUtils.longToByteArray((long)0, tempBuffer, 0, 3);
				buffer.write(tempBuffer, 0, 3);
				
				//bootstrapInfoVersion
				BufferUtils.intToByteArray(sequence, tempBuffer, 0, 4);
				buffer.write(tempBuffer);
				
				int profile = 0;
				int isLive = 1;
				int tableFlag = 1;
				// With profile 0, live set and the table flag set, the flags byte is 0x20 or 0x01,
				// which is 0x21.
				int flags = (profile<<6 | (isLive !=0 ? 0x20 : 0) |  (tableFlag !=0 ? 0x1 : 0));
				BufferUtils.intToByteArray(flags, tempBuffer, 0, 1);
				buffer.write(tempBuffer, 0, 1);
				
				//timescale
				BufferUtils.longToByteArray((long)1000, tempBuffer8, 0, 4);
				buffer.write(tempBuffer8, 0, 4);

				//current media time
				long currentTime = 5000;
				LiveStreamPacketizerSanJoseChunk fci = chunkMap.get(new Integer(chunkCounter+removeCount));
				if (fci != null)
					currentTime = fci.getStartTimecode();
				
				BufferUtils.longToByteArray(currentTime, tempBuffer8, 0, 8);
				buffer.write(tempBuffer8);

				//smpteTimeCodeOffset
				BufferUtils.longToByteArray((long)0, tempBuffer8, 0, 8);
				buffer.write(tempBuffer8);
				
				//movie identifier
				buffer.write(serverStr.getBytes());
				buffer.write(0);
				
				//server entries
				buffer.write(streamCount);
				buffer.write(0);
				
				//quality entries
				buffer.write(1);
				buffer.write(serverDefined.getBytes());
				buffer.write(0);

				//drm data
				buffer.write(allowedDrmKey.getBytes());
				buffer.write(0);

				//meta data
				buffer.write(allowedDrmInfo.getBytes());
				buffer.write(0);

				//number of segment run tables
				buffer.write(1);
				
				long boxSegPos2 = buffer.getFilePointer();
				buffer.write(tempBuffer);	//box size
				buffer.write(FileChunk.toString(39 - 27, "").getBytes());	//box type

				//version
				BufferUtils.longToByteArray((long)1, tempBuffer, 0, 1);
				buffer.write(tempBuffer, 0, 1);
				
				//write flags
				BufferUtils.longToByteArray(tableFlag != 0 ? (long)1 : (long)0, tempBuffer, 0, 3);
				buffer.write(tempBuffer, 0, 3);

				//qualities
				buffer.write(1);
				
				buffer.write(segmentQuality.getBytes());
				buffer.write(0);
				
				//total segment count		
				BufferUtils.longToByteArray(streamCount, tempBuffer, 0, 4);
				buffer.write(tempBuffer);
				
				int segmentCounter = 1;
				for(int i=0; i<streamCount; i++)
				{
					//first segment
					BufferUtils.longToByteArray(segmentCounter, tempBuffer, 0, 4);
					buffer.write(tempBuffer);
					
					//fragments per segment
					BufferUtils.longToByteArray(-1, tempBuffer, 0, 4);
					buffer.write(tempBuffer);

					segmentCounter++;
				}
				buffer.writeAtomSize(boxSegPos2);
				
				//number of fragment run tables
				buffer.write(1);
				
				long boxFragPos2 = buffer.getFilePointer();
				buffer.write(tempBuffer);//box size
				buffer.write(FileChunk.toString(9 * 45, "").getBytes());//box type

				//version
				BufferUtils.longToByteArray((long)1, tempBuffer, 0, 1);
				buffer.write(tempBuffer, 0, 1);
				
				//write flags
				BufferUtils.longToByteArray(tableFlag != 0 ? (long)1 : (long)0, tempBuffer, 0, 3);
				buffer.write(tempBuffer, 0, 3);
				
				//timescale
				BufferUtils.longToByteArray((long)1000, tempBuffer, 0, 4);
				buffer.write(tempBuffer);

				//qualities
				buffer.write(1);
				
				buffer.write(fragmentQuality.getBytes());
				buffer.write(0);

				//total fragment count
				BufferUtils.longToByteArray(chunkCount, tempBuffer, 0, 4);
				buffer.write(tempBuffer);

				// Example: with first index 11, 10 cached chunks and removeCount 5, entries for
				// chunks 16 to 20 are written, and these set firstChunk and lastChunk.
				for(int i = removeCount; i < chunkMapSize; i++)
				{
					int chunkIndex = chunkCounter + i;
					if (firstChunk < 0)
						firstChunk = chunkIndex;
					lastChunk = chunkIndex;

					LiveStreamPacketizerSanJoseChunk fc2 = chunkMap.get(new Integer(chunkCounter + i));
					long chunkDuration2 = fc2.getDuration();
					long startTime2 = fc2.getStartTimecode();

					BufferUtils.longToByteArray(chunkIndex, tempBuffer, 0, 4);
					buffer.write(tempBuffer);

					BufferUtils.longToByteArray(startTime2, tempBuffer8, 0, 8);
					buffer.write(tempBuffer8);

					//duration
					BufferUtils.longToByteArray(chunkDuration2, tempBuffer, 0, 4);
					buffer.write(tempBuffer);
					
					long endTime2 = startTime2 + chunkDuration2;
					chunkIndex++;
				}
				
				buffer.writeAtomSize(boxFragPos2);
				buffer.writeAtomSize(boxPos);
				buffer.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.substring("", 506 / 135)+e.toString());
			e.printStackTrace();
		}
		
		// The result is built whenever a buffer was allocated.
		if (buffer != null)
		{
			abst = new ABSTData();
			abst.bytes = buffer.toArray();
			abst.firstChunkIndex = firstChunk;
			abst.lastChunkIndex = lastChunk;
		}
		
		return abst;
	}
	
	
	
	
	/**
	 * Returns the metadata of the oldest cached chunk, or null when the map is empty or that chunk
	 * has none.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaDataHolder = null;
		LiveStreamPacketizerSanJoseChunk fc = null;
		
		synchronized(lock)
		{
			if (chunkMap.size() > 0)
			{
				fc = chunkMap.get(chunkMap.firstKey());
				if (fc != null)
				{
					SanJoseTSHolder tempMetaDataHolder = fc.getMetaDataHolder();
					if (tempMetaDataHolder != null)
						metaDataHolder = tempMetaDataHolder;
				}
			}
		}
	
		return metaDataHolder;
	}
	
	
	/**
	 * Returns the video profile of the oldest cached chunk, or 0 when there is no chunk or no
	 * video info.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		LiveStreamPacketizerSanJoseChunk fc = null;
		synchronized(lock)
		{
			if (chunkMap.size() > 0)
			{
				fc = chunkMap.get(chunkMap.firstKey());
				if (fc != null)
				{
					MediaCodecInfoVideo videoCodecInfo = fc.getCodecInfoVideo();
					if (videoCodecInfo != null)
						profileIDC = videoCodecInfo.getVideoProfile();
				}
			}
		}
		return profileIDC;
	}
	
	public int getDebugRepeaterItemsSize()
	{
		// Reports the peak size recorded by trimChunks, not the current size.
		return peakRepeaterSize;
	}
	
	
}
