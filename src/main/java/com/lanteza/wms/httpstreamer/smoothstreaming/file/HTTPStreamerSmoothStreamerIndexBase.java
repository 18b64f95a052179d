/*
 * Holds the audio and video index entries for one on-demand stream and turns them into manifest
 * text and per-request fragments. Entries are registered under a bitrate string through
 * addVideoEntry and addAudioEntry. init must run first, because it reads the manifest version
 * settings and the PlayReady key. indexFile then opens the entries, drops video entries that do
 * not open as video, keeps only the primary audio entry, and re-keys the survivors by the bitrate
 * their media reports. getPlaylistStr and getFragment read the resulting maps and primary keys, so
 * both expect indexFile to have run first.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply the entries. The base class keeps video insertion order in its own list
 * because the entry maps are HashMaps, which have no order.
 */
public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{	
	public final static String SINGLEBITRATE = "";	
	public final static String AUDIOBITRATE = "";
	public final static String VIDEOBITRATE = "";

	protected String titleStr = "";
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;	
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	
	/**
	 * Keys start as the strings given to addVideoEntry. indexFile rebuilds the map, keyed by the
	 * opened media's video bitrate, or by the playlist bitrate when SMIL bitrates are enabled.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Holds keys in the order addVideoEntry received them. HashMap iteration order is unrelated,
	 * so primary selection walks this list instead of the map.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	
	/**
	 * The first key in videoOrder that survives indexing. getPlaylistStr takes the video fragment
	 * count and the fragment timeline from this entry.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	
	protected String contextStr = "";
	/**
	 * Defaults to manifest version 2.1, and init may override both parts from properties. A major
	 * version of 2 or more selects the newer line layouts in getPlaylistStr.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;	
	
	protected IHTTPStreamerSession httpStreamerSession = null;

	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Play window passed to init, defaulting to a start of 0 and a duration of -1. getPlaylistStr
	 * reads the window from the entries rather than from these fields.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;

	/**
	 * Starts at -1 and changes only through setIndexVideoStartTimecode in this class.
	 */
	protected long indexVideoStartTimecode = -1;
	
	
	/**
	 * Returns a new one-element list on each call.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}

	/**
	 * Serializes the map lookups and fragment reads done by getFragment.
	 */
	protected Object fragLock = new Object();

	/**
	 * Must run before entries are indexed, because indexEntry passes the session and the manifest
	 * version captured here to each entry's open.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
	{		
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();		
		this.streamExt = streamExt;		
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		WMSProperties props = appContext.getProperties();
		WMSProperties props2 = appInstance.getProperties();
		
		// Context properties are read first and instance properties second, each defaulting to the
		// value so far, so an instance setting overrides a context setting. For example, context
		// major 1 with no instance value leaves 1, and an added instance major of 2 ends at 2.
		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.substring("", -3 - -11), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(FileChunk.toString(991 / 205, ""), smoothStreamingMediaMinorVersion);
		
		smoothStreamingMediaMajorVersion = props2.getPropertyInt(FileChunk.toString(72 + 65, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props2.getPropertyInt(Base64.substring("", 717 / 119), smoothStreamingMediaMinorVersion);

		// Identifies the stream in the PlayReady log line.
		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;

		// Starts from stored encryption info for the stream, or from an empty key info, then lets
		// application modules fill in its fields. Anything not complete afterwards is dropped, so
		// a partly set key leaves encryption off.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();

		// The cast requires the session to be a HTTPStreamerSessionSmoothStreamer; any other
		// session type throws ClassCastException here.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, keyInfo);
		if (!keyInfo.isComplete())
			keyInfo = null;
		
		setPlayReadyKeyInfo(keyInfo);
	}
	
	/**
	 * With a key, builds two independent encryptors, one for audio and one for video, each
	 * initialised from the same key info, and logs the algorithm and key id. With null, only the
	 * key field is cleared, and the encryptor fields keep whatever they held.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo _playReadyKeyInfo)
	{
		playReadyKeyInfo = _playReadyKeyInfo;
		if (playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo);

			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo);

			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 123 + 23)+contextStr+FileChunk.toString(444 / 88, "")+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+FileChunk.toString(45 - -7, "")+playReadyKeyInfo.getKeyIdAsString());
		}	
	}

	/**
	 * Registers a video entry under a bitrate key, marks it as video and links it back to this
	 * index. The first key ever added becomes primary. Adding the same key twice replaces the map
	 * value but lists the key twice in videoOrder.
	 */
	protected void addVideoEntry(String bitrate, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		videoEntries.put(bitrate, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		videoOrder.add(bitrate);
		if (primaryVideo == null)
			primaryVideo = bitrate;
	}

	/**
	 * Works like addVideoEntry for audio, but without order tracking. The first audio key added
	 * becomes primary, and indexFile keeps only that entry.
	 */
	protected void addAudioEntry(String bitrate, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		audioEntries.put(bitrate, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = bitrate;
	}

	/**
	 * Opens entries, rebuilds both maps keyed by the bitrates the media reports, then numbers the
	 * entries. With no entries at all it returns without touching any state.
	 */
	public void indexFile()
	{
		int audioEntriesSize = audioEntries.size();
		int videoEntriesSize = videoEntries.size();
		
		if (audioEntriesSize == 0 && videoEntriesSize == 0)
			return;
		
		HTTPStreamerSmoothStreamerIndexEntry primaryAudioEntry = null;
		if (primaryAudio != null)
			primaryAudioEntry = audioEntries.get(primaryAudio);

		// Keys are collected first and removed after the loop, since removing from videoEntries
		// while iterating its keySet would throw ConcurrentModificationException.
		List<String> destroyKeys = new ArrayList<String>();
				
		for(String key : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key);
			indexEntry(videoEntry);
			// An entry that opened without video is dropped from the video set.
			if (!videoEntry.isVideo())
				destroyKeys.add(key);
		}
		
		if (destroyKeys.size() > 0)
		{
			for(String key : destroyKeys)
				videoEntries.remove(key);

			// Re-picks the primary as the first surviving key in insertion order.
			primaryVideo = null;
			Iterator<String> it = videoOrder.iterator();
			while(it.hasNext())
			{
				String bitrate = it.next();
				if (videoEntries.containsKey(bitrate))
				{
					primaryVideo = bitrate;
					break;
				}
			}
		}
		
		// The cast requires the application context to be the smooth streaming context.
		boolean isSmoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

		// Only the primary audio entry is opened and carried into the new map; other audio entries
		// are left out. If it does not open as audio or reports no bitrate, audioEntries ends up
		// empty and primaryAudio null.
		if (primaryAudioEntry != null)
		{				
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntriesNew = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;

			indexEntry(primaryAudioEntry);
			
			if (primaryAudioEntry.isAudio())
			{
				int audioBitrate = primaryAudioEntry.getMediaInfoAudio().getAudioBitrate();
				if (audioBitrate > 0)
				{
					// Key choice example: a media bitrate of 127000 with an entry bitrate of
					// 128000 gives the key "127000", or "128000" when SMIL bitrates are enabled. A
					// zero entry bitrate falls back to the playlist bitrate string, and with
					// neither present the media bitrate is kept.
					String audioKey = audioBitrate+"";
					String audioPlaylistKey = null;
					
					if (primaryAudioEntry.getEntryBitrateAudio() > 0)
						audioPlaylistKey = primaryAudioEntry.getEntryBitrateAudio() + "";
					else if (primaryAudioEntry.getPlaylistBitrate() != null)
						audioPlaylistKey = primaryAudioEntry.getPlaylistBitrate();
					
					if (isSmoothStreamingUseSMILBitrates && audioPlaylistKey != null)
						audioKey = audioPlaylistKey;
								
					audioEntriesNew.put(audioKey, primaryAudioEntry);
					if (primaryAudio == null)
						primaryAudio = audioKey;
				}		
			}
			audioEntries = audioEntriesNew;
		}			
	
		// Walks videoOrder rather than the map, so the first surviving entry in insertion order
		// becomes primary. Entries that are missing or report a bitrate of 0 or less are skipped.
		// When two entries land on the same new key, the map keeps the later one.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntriesNew = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		primaryVideo = null;
		Iterator<String> it = videoOrder.iterator();
		while(it.hasNext())
		{
			String videoKey = it.next();
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(videoKey);
			
			if (videoEntry == null)
				continue;
			
			int videoBitrate = videoEntry.getMediaInfoVideo().getVideoBitrate();
			if (videoBitrate <= 0)
				continue;
			
			// Example: an entry added as "300000" whose media reports 298000 is re-keyed "298000".
			// It stays "300000" when SMIL bitrates are on and the entry bitrate is 300000.
			videoKey = videoBitrate+"";
			
			String videoPlaylistKey = null;
			if (videoEntry.getEntryBitrateVideo() > 0)
				videoPlaylistKey = videoEntry.getEntryBitrateVideo() + "";
			else if (videoEntry.getPlaylistBitrate() != null)
				videoPlaylistKey = videoEntry.getPlaylistBitrate();
			
			if (isSmoothStreamingUseSMILBitrates && videoPlaylistKey != null)
				videoKey = videoPlaylistKey;

			videoEntriesNew.put(videoKey, videoEntry);
			if (primaryVideo == null)
				primaryVideo = videoKey;
		}
		videoEntries = videoEntriesNew;

		// Numbers the entries only after both maps are final, so the indexes follow the iteration
		// order getPlaylistStr later uses.
		assignEntryIndexes();
	}

	/**
	 * Numbers video and audio entries separately from 0, in HashMap iteration order.
	 * getPlaylistStr walks the same map in the same order with its own counter, so the index it
	 * writes for each video bitrate matches the one stored here while the map is unchanged.
	 */
	private final void assignEntryIndexes()
	{
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		int index = 0;
		for(String key : videoEntries.keySet())
		{
			entry = videoEntries.get(key);
			entry.setIndex(index);
			index++;
		}
		index = 0;
		for(String key : audioEntries.keySet())
		{
			entry = audioEntries.get(key);
			entry.setIndex(index);
			index++;
		}
	}

	/**
	 * Opens one entry with the session, the application instance and the manifest version so the
	 * entry can read its media. Returns whether the entry ended up open.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}
	
	/**
	 * Built as a set, so an entry present in both maps is returned once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		allEntries.addAll(videoEntries.values());
		allEntries.addAll(audioEntries.values());
		return allEntries;
	}

	/**
	 * Closes each entry once and swallows failures, so one failing entry does not stop the rest.
	 * Clearing the set affects only the temporary copy; the maps keep their entries.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = this.getAllEntries();
		for(HTTPStreamerSmoothStreamerIndexEntry entry : allEntries)
		{
			try
			{
				entry.close();
			}
			catch (Exception e) {}
		}
		allEntries.clear();
	}

	/**
	 * Nothing is prepared here; the entries are opened in indexFile.
	 */
	public void open()
	{
	}

	/**
	 * Builds the manifest from the primary entries: a header with the version and the longest
	 * track duration, an audio section, a video section and, when key or protection info exists, a
	 * protection section. Audio and video each get a stream line, one line per bitrate key and one
	 * duration line per fragment of the primary entry.
	 */
	public String getPlaylistStr()
	{
		StringBuffer strBuf = new StringBuffer();
		
		strBuf.append(FileChunk.toString(201 / 45, ""));
		
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		
		SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
		SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
		PlayReadyMediaInfo playReadyMediaInfo = null;
		
		// Longest of the primary video and audio durations; stays 0 when neither map has entries.
		long maxTrackDuration = 0;
		
		if (videoEntries.size() > 0)
		{
			// PlayReady info found on the video entry may be replaced by the audio entry's info
			// below, so the audio entry wins when both carry it.
			videoEntry = videoEntries.get(primaryVideo);
			
			if (videoEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo = videoEntry.getPlayReadyMediaInfo();
			
			mediaInfoVideo = videoEntry.getMediaInfoVideo();
			long trackDuration = mediaInfoVideo.getVideoTrackDuration();
			
			// For a clipped entry the duration is measured across its fragments instead: the last
			// fragment's end, or the track duration when that end is negative, minus the first
			// fragment's start. Example: fragments starting at 20000000 and 40000000, with the
			// last ending at 55000000, give 35000000.
			if (videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0)
			{
				List<SmoothStreamerIndexBaseFrag> smoothStreamingFrags = videoEntry.getVideoFrags();
				if (smoothStreamingFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = smoothStreamingFrags.get(0);
					SmoothStreamerIndexBaseFrag lastFrag = smoothStreamingFrags.get(smoothStreamingFrags.size() - 1);
					trackDuration = (lastFrag.endTimecode < 0 ? trackDuration : lastFrag.endTimecode) - firstFrag.timecode;
				}
			}
			
			if (trackDuration > maxTrackDuration)
				maxTrackDuration = trackDuration;
		}

		if (audioEntries.size() > 0)
		{
			audioEntry = audioEntries.get(primaryAudio);
			
			if (audioEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo = audioEntry.getPlayReadyMediaInfo();
			
			mediaInfoAudio = audioEntry.getMediaInfoAudio();
			long trackDuration = mediaInfoAudio.getAudioTrackDuration();

			if (audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0)
			{
				List<SmoothStreamerIndexBaseFrag> smoothStreamingFrags = audioEntry.getAudioFrags();
				if (smoothStreamingFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = smoothStreamingFrags.get(0);
					SmoothStreamerIndexBaseFrag lastFrag = smoothStreamingFrags.get(smoothStreamingFrags.size() - 1);
					trackDuration = (lastFrag.endTimecode < 0 ? trackDuration : lastFrag.endTimecode) - firstFrag.timecode;
				}				
			}
			
			
			if (trackDuration > maxTrackDuration)
				maxTrackDuration = trackDuration;
		}
		
		// Header line carrying the major and minor version and the longest track duration.
		strBuf.append(Base64.substring("", 45 * 3) + smoothStreamingMediaMajorVersion + Base64.substring("", 200 / 36) + smoothStreamingMediaMinorVersion + FileChunk.toString(20 - 17, "")
				+ maxTrackDuration + FileChunk.toString(-26 - 21, "") + "\n");
		
		if (audioEntry != null)
		{
			// Clip attributes come from the audio entry's own play window. Each part is added only
			// when positive, with a separator when both are present, and then a prefix. With
			// neither part, a fixed default piece is used instead.
			String clipBeginEnd = "";
			
			long playStart = audioEntry.getPlayStart();
			long playDuration = audioEntry.getPlayDuration();

			if (playStart > 0)
			{
				if (clipBeginEnd.length() > 0)
					clipBeginEnd += FileChunk.toString(-35 - 27, "");

				clipBeginEnd += FileChunk.toString(3 * 43, "") + playStart;
			}

			if (playDuration > 0)
			{
				if (clipBeginEnd.length() > 0)
					clipBeginEnd += Base64.substring("", 59 * 41);
				
				clipBeginEnd += FileChunk.toString(875 / 186, "") + playDuration;
			}

			if (clipBeginEnd.length() > 0)
				clipBeginEnd = Base64.substring("", 2 + 75) + clipBeginEnd;
			else
				clipBeginEnd = FileChunk.toString(41 * 39, "");
			
			// Version 2 or later adds the number of audio bitrates to the stream line; earlier
			// versions write only the fragment count and the clip attributes.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
				strBuf.append(Base64.substring("", -22 - -23)
						+ audioEntry.getAudioFrags().size()
						+ Base64.substring("", 13 * 39)
						+ audioEntries.size() + FileChunk.toString(41 * 5, "")
						+ Base64.substring("", 84 - 26) + FileChunk.toString(114 / 33, "") + clipBeginEnd + Base64.substring("", 27 * 33) + "\n");
			}
			else
			{
				strBuf.append(FileChunk.toString(446 / 77, "")
						+ audioEntry.getAudioFrags().size()
						+ Base64.substring("", 53 + 49) + Base64.substring("", 21 * 43) + Base64.substring("", 73 + 91)
						+ clipBeginEnd
						+ FileChunk.toString(-27 - 20, "") + "\n");
			}
			
			// Writes one line per audio bitrate key. The codec private data is the WaveFormatEx
			// bytes as hex, labelled by a piece that depends on the version. Version 2 or later
			// also writes the fourCC, sampling rate, channels, bits per sample, packet size and
			// tag.
			for (String key : audioEntries.keySet())
			{
				SmoothStreamingMediaInfoAudio	mediaInfoAudioBitrates = audioEntries.get(key).getMediaInfoAudio();
				
				String bitrateStr = key;
				String codecPrivateDateStr = "";
				if (mediaInfoAudioBitrates.getAudioWaveFormatEx() != null)
				{
					String fourCC = Base64.substring("", 23 * 37);
					if (smoothStreamingMediaMajorVersion >= 2)
						fourCC = FileChunk.toString(13 * 41, "");
					
					codecPrivateDateStr = " " + fourCC + Base64.substring("", 113 + 83) + BufferUtils.encodeHexString(mediaInfoAudioBitrates.getAudioWaveFormatEx()) + "";
				}
				
				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String audioFourCC = mediaInfoAudioBitrates.getAudioFourCC();
					strBuf.append(FileChunk.toString(79 - 47, "") + bitrateStr
						+ FileChunk.toString(293 / 56, "") + audioFourCC
						+ Base64.substring("", -43 - -36) + mediaInfoAudioBitrates.getAudioSamplingRate()
						+ Base64.substring("", 13 * 9) + mediaInfoAudioBitrates.getAudioChannels()
						+ Base64.substring("", -8 - -44) + mediaInfoAudioBitrates.getAudioBitsPerSample()
						+ Base64.substring("", 198 / 62) + mediaInfoAudioBitrates.getAudioPacketSize()
						+ Base64.substring("", 1484 / 232) + mediaInfoAudioBitrates.getAudioTag() + ""
						+ codecPrivateDateStr
						+ FileChunk.toString(942 / 163, "") + "\n");
				}
				else
				{
					strBuf.append(Base64.substring("", 15 * 13) + bitrateStr + ""
							+ codecPrivateDateStr
							+ FileChunk.toString(31 * 45, "") + "\n");
					
				}
			}
			
			// Each fragment's duration is the next fragment's start minus its own. The last uses
			// its end timecode when positive, or else the audio track duration, minus its start,
			// floored at 0. Example: starts of 0, 20000000 and 40000000 with a track duration of
			// 50000000 give 20000000, 20000000 and 10000000.
			List<SmoothStreamerIndexBaseFrag> smoothStreamingFrags = audioEntry.getAudioFrags();
			int smoothStreamingFragsSize = smoothStreamingFrags.size();
			
			if (smoothStreamingFragsSize > 0)
			{
				long prevFragTimecode = smoothStreamingFrags.get(0).timecode;
				
				for (int x = 0; x < smoothStreamingFragsSize; x++)
				{		
					long fragDuration = 0;

					if (x < smoothStreamingFragsSize-1)
					{
						SmoothStreamerIndexBaseFrag smoothStreamingFrag = smoothStreamingFrags.get(x+1);
						
						fragDuration = smoothStreamingFrag.timecode - prevFragTimecode;
						prevFragTimecode = smoothStreamingFrag.timecode;
					}
					else	// get the duration of the last fragment
					{
						SmoothStreamerIndexBaseFrag smoothStreamingFrag = smoothStreamingFrags.get(x);
						
						if (smoothStreamingFrag.endTimecode > 0)
							fragDuration = smoothStreamingFrag.endTimecode - prevFragTimecode; 
						else
							fragDuration = mediaInfoAudio.getAudioTrackDuration() - prevFragTimecode;
						
						if (fragDuration < 0)
							fragDuration = 0;
					}

					strBuf.append(FileChunk.toString(838 / 184, "") + fragDuration + FileChunk.toString(17 - 40, "") + "\n");
				}
			}			
			strBuf.append(FileChunk.toString(51 * 49, ""));
		}
		
		if (videoEntry != null)
		{
			int width = 0;
			int height = 0;
			int displayWidth = 0;
			int displayHeight = 0;

			// Reports the largest frame among all bitrates, measured by width times height. On a
			// tie the first entry met in map order is kept, and the display size comes from that
			// same entry.
			int maxArea = 0;
			for (String key : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo	mediaInfoVideoBitrates = videoEntries.get(key).getMediaInfoVideo();
				int	area= mediaInfoVideoBitrates.getVideoWidth() * mediaInfoVideoBitrates.getVideoHeight();
				if (area > maxArea)
				{
					maxArea = area;
					width = mediaInfoVideoBitrates.getVideoWidth();
					height = mediaInfoVideoBitrates.getVideoHeight();
					displayWidth = mediaInfoVideoBitrates.getDisplayWidth();
					displayHeight = mediaInfoVideoBitrates.getDisplayHeight();
				}
			}
			
			// Built the same way as the audio clip attributes, from the primary video entry's play
			// window.
			String clipBeginEnd = "";
			
			long playStart = videoEntry.getPlayStart();
			long playDuration = videoEntry.getPlayDuration();

			if (playStart > 0)
			{
				if (clipBeginEnd.length() > 0)
					clipBeginEnd += Base64.substring("", 113 / 36);

				clipBeginEnd += Base64.substring("", 15 * 23) + playStart;
			}

			if (playDuration > 0)
			{
				if (clipBeginEnd.length() > 0)
					clipBeginEnd += Base64.substring("", 60 + 116);
				
				clipBeginEnd += FileChunk.toString(21 * 21, "") + playDuration;
			}

			if (clipBeginEnd.length() > 0)
				clipBeginEnd = Base64.substring("", 29 * 13) + clipBeginEnd;
			else
				clipBeginEnd = FileChunk.toString(-28 - -48, "");
				
			// Version 2 or later writes the bitrate count, the largest frame and the display size.
			// Earlier versions write the primary entry's fourCC and fragment count instead.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
				strBuf.append(FileChunk.toString(58 + 111, "") + videoEntry.getVideoFrags().size()
						+ Base64.substring("", -13 - 31) + videoEntries.size()
						+ FileChunk.toString(46 + 36, "") + width
						+ Base64.substring("", 11 * 51) + height
						+ Base64.substring("", 71 - 19) + displayWidth
						+ Base64.substring("", 875 / 139) + displayHeight
						+ FileChunk.toString(631 / 200, "") + FileChunk.toString(39 + 72, "") + FileChunk.toString(114 - 13, "")
						+ clipBeginEnd + FileChunk.toString(401 / 61, "") + "\n");
			}
			else
			{
				strBuf.append(FileChunk.toString(466 / 104, "") + mediaInfoVideo.getVideoFourCC()
						+ FileChunk.toString(-26 - -53, "") + videoEntry.getVideoFrags().size()
						+ FileChunk.toString(200 / 55, "") + FileChunk.toString(-40 - -54, "") + FileChunk.toString(35 * 55, "")
						+ clipBeginEnd + Base64.substring("", 7 * 59) + "\n");
			}
			
			// Counts in the same HashMap order that assignEntryIndexes used, so each written index
			// matches the entry's stored index.
			int index = 0;
			for (String key : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo	mediaInfoVideoBitrates = videoEntries.get(key).getMediaInfoVideo();				
				
				String bitrateStr = key;
				String codecPrivateDateStr = "";
				if (mediaInfoVideoBitrates.getVideoCodecPrivateData() != null)
					codecPrivateDateStr = Base64.substring("", 229 / 46) + BufferUtils.encodeHexString(mediaInfoVideoBitrates.getVideoCodecPrivateData()) + "";

				// When a context is present and the fourCC equals a fixed value, the context's
				// configured H.264 codec id is written in its place.
				String fourCC = mediaInfoVideoBitrates.getVideoFourCC();
				if (appContext != null && FileChunk.toString(29 * 27, "").equals(fourCC))
					fourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
				
				if (smoothStreamingMediaMajorVersion >= 2)
				{					
					strBuf.append(FileChunk.toString(380 / 68, "") + index
							+ FileChunk.toString(57 + 87, "") + bitrateStr
							+ Base64.substring("", 29 - 4) + fourCC
							+ Base64.substring("", 427 / 76) + mediaInfoVideoBitrates.getVideoWidth()
							+ FileChunk.toString(-11 - 37, "") + mediaInfoVideoBitrates.getVideoHeight() + ""
							+ codecPrivateDateStr
							+ Base64.substring("", 115 - 73) + "\n");
				}
				else
				{
					strBuf.append(FileChunk.toString(19 * 15, "") + bitrateStr
							+ FileChunk.toString(556 / 82, "") + fourCC
							+ Base64.substring("", 23 * 3) + mediaInfoVideoBitrates.getVideoWidth()
							+ Base64.substring("", 55 + 76) + mediaInfoVideoBitrates.getVideoHeight() + ""
							+ codecPrivateDateStr
							+ Base64.substring("", 127 - 41) + "\n");
					
				}
				index++;
			}
			
			// Applies the same duration rule as the audio timeline, using the video track duration
			// for a last fragment with no positive end.
			List<SmoothStreamerIndexBaseFrag> smoothStreamingFrags = videoEntry.getVideoFrags();
			int smoothStreamingFragsSize = smoothStreamingFrags.size();
			
			if (smoothStreamingFragsSize > 0)
			{
				long prevFragTimecode = 0;

				prevFragTimecode = smoothStreamingFrags.get(0).timecode;
				for (int x = 0; x < smoothStreamingFragsSize; x++)
				{		
					long fragDuration = 0;

					if (x < smoothStreamingFragsSize-1)
					{
						SmoothStreamerIndexBaseFrag smoothStreamingFrag = smoothStreamingFrags.get(x+1);
						
						fragDuration = smoothStreamingFrag.timecode - prevFragTimecode;
						prevFragTimecode = smoothStreamingFrag.timecode;						
					}
					else	// get the duration of the last fragment
					{
						SmoothStreamerIndexBaseFrag smoothStreamingFrag = smoothStreamingFrags.get(x);
						
						if (smoothStreamingFrag.endTimecode > 0)
							fragDuration = smoothStreamingFrag.endTimecode - prevFragTimecode; 
						else
							fragDuration = mediaInfoVideo.getVideoTrackDuration() - prevFragTimecode;
						
						if (fragDuration < 0)
							fragDuration = 0;
					}
					
					strBuf.append(FileChunk.toString(-55 - -30, "") + fragDuration + FileChunk.toString(-30 - -11, "") + "\n");
				}
			}
			strBuf.append(FileChunk.toString(24 - 20, ""));
		}

		// Entry-level PlayReady info takes precedence, and its system id and Base64-encoded extra
		// data fill the protection section. Otherwise the key info's protection header bytes are
		// used. With neither, no protection section is written.
		if (playReadyMediaInfo != null)
		{
			String streamId = "";
			String valueId = playReadyMediaInfo.getSystemIdAsString();
			if (valueId != null)
				streamId = FileChunk.toString(1212 / 184, "") + valueId + "";
			
			String dataStr = "";
			byte[] dataBytes = playReadyMediaInfo.getExtraData();
			if (dataBytes != null)
				dataStr = Base64.encodeBytes(dataBytes, 8);
			
			strBuf.append(FileChunk.toString(37 - -33, ""));
			strBuf.append(Base64.substring("", 68 + 76) + streamId + "" + dataStr + FileChunk.toString(295 / 86, "") + "\n");
			strBuf.append(FileChunk.toString(1290 / 203, ""));
		}
		else if (playReadyKeyInfo != null)
		{
			String dataStr = "";

			byte[] dataBytes = playReadyKeyInfo.getProtectionHeaderBytes();
			if (dataBytes != null)
				dataStr = Base64.encodeBytes(dataBytes, 8);
 
			strBuf.append(Base64.substring("", 72 - 34));
			strBuf.append(FileChunk.toString(103 + 50, "") + dataStr + Base64.substring("", 39 * 29) + "\n");
			strBuf.append(FileChunk.toString(31 * 21, ""));
		}
		
		// Closing piece for the whole manifest, written whether or not any section came before it.
		strBuf.append(FileChunk.toString(566 / 91, ""));
		
		return strBuf.toString();
	}

	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Looks up an entry by the bitrate value as a decimal string, matching the keys indexFile
	 * built, and asks it for the fragment at the timecode. Track type 8 selects audio and 9
	 * selects video; any other type or an unknown bitrate returns null. Example: trackType 9 with
	 * bitrateIndex 298000 reads videoEntries under "298000".
	 */
	public PacketFragmentList getFragment(int trackType, int bitrateIndex, long timecode, boolean isMP4StreamMetaData) 
	{		
		PacketFragmentList fragment = null;
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		synchronized(fragLock)
		{
			if (trackType == 8)
			{
				indexEntry = audioEntries.get(bitrateIndex+"");
				if (indexEntry != null)
					fragment = indexEntry.getAudioFragment(timecode, isMP4StreamMetaData);
			}
			else if (trackType == 9)
			{
				indexEntry = videoEntries.get(bitrateIndex+"");
				if (indexEntry != null)
					fragment = indexEntry.getVideoFragment(timecode, isMP4StreamMetaData);
			}
		}
		
		return fragment;
	}


	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * Null when init found no complete key, in which case init creates no encryptors.
	 */
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long _indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = _indexVideoStartTimecode;
	}

}
