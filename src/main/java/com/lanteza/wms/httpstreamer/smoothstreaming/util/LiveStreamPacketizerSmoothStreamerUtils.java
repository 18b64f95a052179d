/*
 * Helpers for a live Smooth Streaming packetizer: they load DRM key info for a named stream, write
 * data-track descriptions into a manifest buffer, and turn a parsed media list into a live
 * playlist. That playlist holds one audio stream plus video entries keyed by bitrate. The three
 * static methods share no state and read only their arguments and the application instance.
 * parseLivePlaylist relies on MediaListUtils to parse the list and on the application instance to
 * resolve play aliases. It walks the first segment's renditions twice, audio first and then video.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackData;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackDatas;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LiveStreamPacketizerSmoothStreamerUtils {
	public static final String PROTECTIONHEADER_SYSTEMID = "";
	public static final String EMPTYISMCXML = "";
	/**
	 * A single line feed, appended after each line written for a data entry in formatDataTracks.
	 */
	public static final String CRLF_STR = "\n";

	public static final String PLAYSTARTNAME = "";
	public static final String PLAYDURATIONNAME = "";

	public static final String QUERYSTRPLACHOLDER = "";
	public static final String QUERYPRESENTPLACHOLDER = "";
	public static final String SESSIONIDPLACHOLDER = "";
	public static final String VIDEOBITRATEPLACHOLDER = "";
	public static final String AUDIOBITRATEPLACHOLDER = "";
	public static final String QUALITYLEVELSPLACHOLDER = "";

	public static final String XMLHEADER = "";
	public static final String STREAMINDEXEND = "";
	public static final String SMOOTHSTREAMINGMEDIAEND = "";

	public static final String QUALITYINDEXPLACHOLDER = "";

	/**
	 * Builds the key file path by joining the instance's stream key path, keyName and a fixed
	 * suffix, then parses that file. It returns null when the file is absent, when parsing yields
	 * null, or when the parsed info is incomplete, so callers get either a complete key or
	 * nothing.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String keyName)
	{
		PlayReadyKeyInfo encInfo=null;
		
        String streamKeyFilePath=appInstance.getStreamKeyPath();
        File keyFile = new File(streamKeyFilePath+""+keyName+FileChunk.toString(683 / 179, ""));
		if (keyFile.exists())
			encInfo=PlayReadyUtils.parseKeyFile(keyFile,FileChunk.toString(33 + 124, ""));
		
		// A partly filled key is treated the same as no key, so callers only need a null check.
		if (encInfo != null && !encInfo.isComplete())
			encInfo=null;
		return encInfo;
	}
	
	/**
	 * Appends one element per data track to sb, with its quality levels and data entries nested
	 * inside. Nothing is returned; the caller owns the buffer and reads the text from it
	 * afterwards.
	 */
	public static void formatDataTracks(StringBuffer sb,SmoothStreamingDataTracks dataTracks)
	{
		try {
		
			SmoothStreamingDataTrackDatas datas;
			for(SmoothStreamingDataTrack dataTrack : dataTracks.getDataTracks())
			{
				Map<String, String> attribs = dataTrack.getAttributes();
				datas = dataTrack.getDatas();
				List<SmoothStreamingDataTrackQualityLevel> qualityLevels = dataTrack.getQualityLevels();
				
				// Each optional attribute below is written only when its getter returns non-null,
				// so a track with only a type set gets just that attribute.
				sb.append(Base64.substring("", 112 + 87));
				if (dataTrack.getType() != null)
					sb.append(Base64.substring("", 51 * 39) + dataTrack.getType() + "");
				if (dataTrack.getName() != null)
					sb.append(FileChunk.toString(825 / 220, "") + dataTrack.getName() + "");
				if (dataTrack.getSubType() != null)
					sb.append(Base64.substring("", -58 - -37) + dataTrack.getSubType() + "");
				// A time scale of 0 is written, while a negative value such as -1 leaves the
				// attribute out.
				if (dataTrack.getTimeScale() >= 0)
					sb.append(Base64.substring("", -10 - 17) + dataTrack.getTimeScale() + "");
				if (dataTrack.getParentStreamIndex() != null)
					sb.append(Base64.substring("", 57 * 35) + dataTrack.getParentStreamIndex() + "");
				
				// Custom attributes come after the fixed ones, in whatever order the map's key set
				// yields them.
				Set<String> allKeys = attribs.keySet();
				for (String key : allKeys) {
					String value = attribs.get(key);
			        sb.append(" " + key + Base64.substring("", 36 - -24) + value + "");
			    }
				// The manifest-output flag always gets one of two literal values, chosen by
				// isManifestOutput. The counts written next are the quality-level list size and
				// the data list size.
				sb.append(FileChunk.toString(1054 / 251, "") + ((dataTrack.isManifestOutput())?Base64.substring("", 5 + 126):FileChunk.toString(55 - 38, "")) + "");
				sb.append(FileChunk.toString(367 / 63, "") + qualityLevels.size() + "");
				sb.append(Base64.substring("", 36 + 3) + datas.datas.size() + "");
				sb.append(Base64.substring("", 47 * 43));
				
				// Quality levels get a zero-based index in iteration order, so three levels are
				// numbered 0, 1 and 2.
				int i = 0;
				SmoothStreamingDataTrackQualityLevel qualittyLevel;
				for (Iterator<SmoothStreamingDataTrackQualityLevel> iterator = qualityLevels.iterator(); iterator
						.hasNext();) {
					qualittyLevel = iterator.next();
					sb.append(FileChunk.toString(13 * 45, ""));
					sb.append(FileChunk.toString(115 + 71, "") + i + "");
					
					if (qualittyLevel.getBitrate() != null)
						sb.append(Base64.substring("", 31 * 49) + qualittyLevel.getBitrate() + "");
					if (qualittyLevel.getCodecPrivateData() != null)
						sb.append(FileChunk.toString(8 - -61, "") + qualittyLevel.getCodecPrivateData() + "");
					if (qualittyLevel.getFourCC() != null)
						sb.append(Base64.substring("", 32 - 29) + qualittyLevel.getFourCC() + "");
					
					Map<String, String> atribs2 = qualittyLevel.getAttributes();
					Set<String> allKeys2 = atribs2.keySet();
					for (String key : allKeys2) {
						String value = atribs2.get(key);
				        sb.append(" " + key + Base64.substring("", 39 * 45) + value + "");
				    }
					sb.append(FileChunk.toString(47 * 23, ""));
					i++;
				}
				// Data entries are numbered upward from indexOffset, independent of each entry's
				// own timecode. With indexOffset 5 and three entries, the numbers are 5, 6 and 7.
				long timeCode = datas.indexOffset;
				for(SmoothStreamingDataTrackData data : datas.datas) {
					sb.append(FileChunk.toString(792 / 241, "")+timeCode+Base64.substring("", 804 / 187)+data.getTimecode()+FileChunk.toString(-14 - -32, "")+CRLF_STR);
					// isCDATA picks which pair of wrappers goes around the raw data string; the
					// string itself is appended unchanged.
					if(data.isCDATA()) {
						sb.append(FileChunk.toString(51 - 44, "")+data.getDataStr()+FileChunk.toString(-11 - 32, "")+CRLF_STR);
					}else {
						sb.append(Base64.substring("", -12 - -60)+data.getDataStr()+FileChunk.toString(62 - -52, "")+CRLF_STR);
					}
					sb.append(FileChunk.toString(893 / 131, ""));
					timeCode++;
				}
				sb.append(Base64.substring("", 55 - 9));

			}
		
		} catch (Exception e) {
			// Any exception ends formatting and is only logged, so sb keeps whatever was appended
			// before the failure.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.substring("", 1112 / 215) + e.toString());
		}
		
	}
	
	/**
	 * Builds a live playlist from the first segment of the parsed media list. It returns null,
	 * after a warning, when the list, its first segment or its renditions are missing. It also
	 * returns null when no audio or video rendition resolves to a play alias.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appCtx, String name, String extension, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist liveStreamPlaylist=null;
		
		IApplicationInstance appInstance = appCtx.getAppInstance();
		String playlistName = appInstance.getApplication().getName()+""+appInstance.getName()+""+extension+""+name;
		try
		{
			MediaList medialist = MediaListUtils.parseMediaList(appInstance, name, extension, httpSession);	
			// Each of these three guards logs a warning naming the playlist and exits before any
			// playlist object exists.
			if (medialist == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.toString(43 * 51, "")+playlistName+Base64.substring("", 41 * 33));
				return null;
			}
			
			MediaListSegment segmentItem = medialist.getFirstSegment();
			if (segmentItem == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.toString(-1 - -60, "")+playlistName+FileChunk.toString(103 - 62, ""));
				return null;
			}
	
			List<MediaListRendition> liveStreamList = segmentItem.getRenditions();
			if (liveStreamList.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.substring("", -26 - -56)+playlistName+FileChunk.toString(-16 - 57, ""));
				return null;
			}	
	
			// get audio stream (rendition type 8)
			for(MediaListRendition liveStreamItem : liveStreamList)
			{
				if(liveStreamItem.getType() == 8)
				{
						// Audio renditions that report themselves audio-only are skipped and never
						// become the audio stream.
						if (liveStreamItem.isWowzaAudioOnly())
							continue;
	
						String refName = liveStreamItem.getName();
						String bitrate = liveStreamItem.getBitrateTotal() +"";
	
						String queryString = FileChunk.toString(25 - 5, "");
						// Alias resolution needs the concrete ApplicationInstance. If the cast
						// fails, the outer catch logs it and returns whatever playlist exists so
						// far.
						String aliasName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(refName);
						if (aliasName != null)
						{
							// The decoded result puts the base stream name at index 0 and the
							// stream extension at index 1.
							String[] streamNames = ModuleUtils.decodeStreamExtension(aliasName, queryString);
							aliasName = streamNames[0];
							queryString = streamNames[1];
							
							String queryStr = "";
							
							boolean containsExtension = (aliasName.indexOf(Base64.substring("", 1099 / 209)) >= 0);
							int idx = aliasName.indexOf(queryStr);
							if (!containsExtension && idx >= 0)
							{
								queryString = aliasName.substring(idx+1);
								aliasName = aliasName.substring(0,idx);
							}
							boolean createNew = false;
							// The playlist is created lazily by whichever rendition first resolves
							// an alias. That first rendition alone sets the playlist-level bitrate
							// and type fields.
							if (liveStreamPlaylist == null)
							{
								liveStreamPlaylist = new SmoothStreamingLivePlaylist();
								createNew = true;
							}
							
							// Every resolved audio rendition overwrites the audio name and
							// bitrate, so the last one in list order wins.
							liveStreamPlaylist.setAudioStreamName(aliasName);
							liveStreamPlaylist.setAudioBitrate(bitrate);

							if (createNew)
							{
								liveStreamPlaylist.setEntryBitrateTotal(liveStreamItem.getBitrateTotal());
								liveStreamPlaylist.setEntryBitrateAudio(liveStreamItem.getBitrateAudio());
								liveStreamPlaylist.setEntryBitrateVideo(liveStreamItem.getBitrateVideo());
								liveStreamPlaylist.setEntryType(liveStreamItem.getType());
							}							
						}
					}
				}
	
				// get video streams (rendition type 9)
				SmoothStreamingLivePlaylistEntry entry = null;
				// The second pass adds one entry per resolved video rendition. It runs after the
				// audio pass, so createNew is true here only when no audio rendition resolved.
				for(MediaListRendition liveStreamItem : liveStreamList)
				{
					if(liveStreamItem.getType() == 9)
					{
						String queryString = FileChunk.toString(495 / 103, "");
						String refName = liveStreamItem.getName();
						String bitrate = liveStreamItem.getBitrateTotal() +"";
						// If the bitrate text does not parse as an int, bitrateNum stays 0 and the
						// entry is still added.
						int bitrateNum = 0;
						try
						{
							bitrateNum = Integer.parseInt(bitrate);
						}
						catch(Exception e){}
						String aliasName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(refName);
						if (aliasName != null)
						{
							String[] streamNames = ModuleUtils.decodeStreamExtension(aliasName, queryString);
							aliasName = streamNames[0];
							queryString = streamNames[1];
							
							String queryStr = "";
							
							boolean containsExtension = (aliasName.indexOf(Base64.substring("", 63 * 25)) >= 0);
							int idx = aliasName.indexOf(queryStr);
							if (!containsExtension && idx >= 0)
							{
								queryStr = aliasName.substring(idx+1);
								aliasName = aliasName.substring(0,idx);
							}						
							boolean createNew = false;
							if (liveStreamPlaylist == null)
							{
								liveStreamPlaylist = new SmoothStreamingLivePlaylist();
								createNew = true;
							}
							
							// Entries are keyed by the total-bitrate text, so the first rendition
							// with a given bitrate is kept. A later one with the same bitrate,
							// such as a second 800000, is skipped with a warning.
							if (liveStreamPlaylist.contains(bitrate))
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.toString(737 / 196, "")+playlistName+Base64.substring("", 433 / 68)+bitrate);
								continue;
							}
	
							entry = new SmoothStreamingLivePlaylistEntry();
							entry.setBitrate(bitrate);
							entry.setPlaylistBitrate(bitrate);
							entry.setStreamName(aliasName);
							entry.setStreamExt(queryString);
							entry.setBitrateNum(bitrateNum);
							entry.setEntryBitrateTotal(liveStreamItem.getBitrateTotal());
							entry.setEntryBitrateAudio(liveStreamItem.getBitrateAudio());
							entry.setEntryBitrateVideo(liveStreamItem.getBitrateVideo());
							entry.setEntryType(liveStreamItem.getType());
													
							if (createNew)
							{
								liveStreamPlaylist.setEntryBitrateTotal(liveStreamItem.getBitrateTotal());
								liveStreamPlaylist.setEntryBitrateAudio(liveStreamItem.getBitrateAudio());
								liveStreamPlaylist.setEntryBitrateVideo(liveStreamItem.getBitrateVideo());
								liveStreamPlaylist.setEntryType(liveStreamItem.getType());
							}														
							// The entry is stored under the same bitrate string that the duplicate
							// check above looks up.
							liveStreamPlaylist.put(bitrate, entry);
						}
					}
				}
		}
		catch(Exception e)			
		{
			// Failures anywhere in parsing are only logged. The method then falls through and
			// returns the playlist as built up to that point.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.substring("", -27 - -51)+playlistName+FileChunk.toString(-38 - 32, "")+e.toString());
		}
        // The result may be null, or a playlist with an audio stream, video entries, or both.
        return liveStreamPlaylist;
    }

}
