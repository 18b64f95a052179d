/*
 * Represents one audio or video rendition of a Smooth Streaming index: its stream name and
 * extension, its bitrate labels and per-track bitrates, its play window, its media info and the
 * reader that serves its fragments. The owner fills in the fields, then calls open. Open builds a
 * disconnected stream, gets a reader from the media reader factory and hands this entry to that
 * reader through indexEntry. Fragments are then fetched by timecode until close releases the
 * reader, and isOpen tracks whether a reader is held.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;

	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	
	/**
	 * Holds the rendition type copied in by the playlist index, where 9 is the type its video loop
	 * accepts and 8 the type its audio loop accepts.
	 */
	protected int entryType = 9;
	
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();

	protected List<SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected List<SmoothStreamerIndexBaseFrag> audioFrags = null;

	protected IMediaReader baseReader = null;
	protected IMediaStream stream = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	protected int index = 0;

	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	/**
	 * Returns false whenever this entry's name or extension is null. Otherwise it compares both
	 * fields with equals, so a null argument throws NullPointerException.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if (streamName == null)
			return false;
		if (streamExt == null)
			return false;
		return streamName.equals(entry.streamName) && streamExt.equals(entry.streamExt);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public IMediaReaderSmoothStreamer getMediaReader()
	{
		return mediaReader;
	}

	public void setMediaReader(IMediaReaderSmoothStreamer mediaReader)
	{
		this.mediaReader = mediaReader;
	}

	public List<SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(List<SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public List<SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(List<SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}

	/**
	 * Errors from closing the base reader are swallowed so that both references are still cleared.
	 * Clearing mediaReader is what makes isOpen return false afterwards.
	 */
	public void close()
	{
		try
		{
			if (baseReader != null)
			{
				try
				{
					baseReader.close();
				}
				catch (Exception e)
				{
				}
			}
			baseReader = null;
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.substring("", 19 * 15) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isOpen()
	{
		return mediaReader != null;
	}

	/**
	 * The disconnected stream only carries the name, extension and session for the factory lookup.
	 * The reader's flags, versions and session are set before init and open, and init and open
	 * both receive the same storage directory and stream name. Any exception is logged and close()
	 * drops the readers, so a failed open leaves the entry not open.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int majorVersion, int minorVersion)
	{
		try
		{
			String clientId = null;
			String streamName = getStreamName();
			String streamExt = getStreamExt();

			MediaStreamMap streams = appInstance.getStreams();

			stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(streamName, clientId, streamExt, null, 0.0, -1.0, 1);
			stream.setHTTPStreamerSession(httpSession);

			// The lookup path is built from the extension field with a fixed suffix appended, not
			// from the stream name.
			String filePath = this.streamExt + FileChunk.toString(22 + 7, "");

			//reader
			baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), filePath);

			// Only a reader that implements IMediaReaderSmoothStreamer is kept. Any other result,
			// including null, leaves mediaReader null.
			if (baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer)
			{
				String storageDir = appInstance.getStreamStoragePath();

				mediaReader = (IMediaReaderSmoothStreamer) baseReader;
				mediaReader.setSmoothVideo(isVideo);
				mediaReader.setSmoothAudio(isAudio);
				mediaReader.setSmoothStreamingMediaMajorVersion(majorVersion);
				mediaReader.setSmoothStreamingMediaMinorVersion(minorVersion);
				mediaReader.setHttpStreamerSession(httpSession);
				mediaReader.init(appInstance, stream, filePath, storageDir, streamName);
				mediaReader.open(storageDir, streamName);
				
				mediaReader.indexEntry(this);
			}

			// This covers both a null factory result and a reader of the wrong type, so an entry
			// without a reader reports neither audio nor video.
			if (mediaReader == null)
			{
				setVideo(false);
				setAudio(false);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.toString(31 * 31, "") + e.toString());
			e.printStackTrace();
			close();
		}
	}

	private final PacketFragmentList trimFirstFragment(PacketFragmentList pf)
	{
		// keep only the first fragment, without its last 8 bytes
		PacketFragmentList newpl = new PacketFragmentList();
		List<IPacketFragment> plfList = pf.getFragments();
		if (plfList.size() > 0)
		{
			IPacketFragment plf = plfList.get(0);
			if (plf.getLen() > 8)
			{
				PacketFragment newpf = new PacketFragment(plf.getBuffer(), plf.getOffset(), plf.getLen() - 8);
				newpl.addPacketFragment(newpf);
			}
		}
		return newpl;
	}
	
	/**
	 * Returns null when the entry has no reader. With useNamedPipes set, only the trimmed first
	 * fragment of the reader's result is returned.
	 */
	public PacketFragmentList getAudioFragment(long timecode, boolean useNamedPipes)
	{
		PacketFragmentList pf = null;
		if (mediaReader != null)
		{
			pf = mediaReader.getAudioFragment(this, timecode);
			if (useNamedPipes)
			{
				pf = trimFirstFragment(pf);
			}
		}
		
		return pf;
	}

	/**
	 * Works like getAudioFragment but asks the reader for video. It is null when not open and
	 * trimmed to the first fragment when useNamedPipes is set.
	 */
	public PacketFragmentList getVideoFragment(long timecode, boolean useNamedPipes)
	{
		PacketFragmentList pf = null;
		if (mediaReader != null)
		{
			pf = mediaReader.getVideoFragment(this, timecode);
			if (useNamedPipes)
			{
				pf = trimFirstFragment(pf);
			}
		}
		
		return pf;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so the getter returns null for both "" and null input.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}
	
	public int getEntryType()
	{
		return entryType;
	}
	
	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
	
	public long getPlayStart()
    {
    	return playStart;
    }

	public void setPlayStart(long playStart)
    {
    	this.playStart = playStart;
    }

	public long getPlayDuration()
    {
    	return playDuration;
    }

	public void setPlayDuration(long playDuration)
    {
    	this.playDuration = playDuration;
    }

}
