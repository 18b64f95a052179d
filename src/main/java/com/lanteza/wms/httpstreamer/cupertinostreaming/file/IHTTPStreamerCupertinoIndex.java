/*
 * Contract for the index of one file or media list served in chunks. indexFile builds the index
 * for a session; getChunk then returns the chunk for a chunk URL and getPlaylistStr the playlist
 * text, each with an audio-only variant, and addIndexItem adds items and returns an int. The index
 * also carries raw and plain stream names, stream bit rates, audio, video and ID3 bit rates, an
 * audio codec setter, encryption info, codec info with codec and resolution strings, the ID3
 * header frames, a stream mode setter, a duration setter, properties, and the play start and
 * duration.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	public void indexFile(IHTTPStreamerSession httpSession);
	public IHTTPStreamerApplicationContext getApplicationContext();
	public List<String> getStreamNamesRaw();
	public List<String> getStreamNames();
	public List<Long> getStreamBitrates();
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkUrl, boolean audioOnly);
	public String getPlaylistStr(boolean audioOnly);
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item);
	public CupertinoEncInfo getEncInfo();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public void setStreamMode(int streamMode);
	public int getAudioBitrate();
	public int getID3Bitrate(boolean audioOnly);
	public void setAudioBitrate(int audioBitrate);
	public int getVideoBitrate();
	public void setVideoBitrate(int videoBitrate);
	public void setAudioCodec(int audioCodec);
	public ID3Frames getID3FramesHeader();
	public MediaCodecInfoVideo getCodecInfoVideo();
	public MediaCodecInfoAudio getCodecInfoAudio();
	public String getCodecsStr();
	public String getCodecsAudioStr();
	public String getResolutionStr();
	public void setDuration(double duration);
	public WMSProperties getProperties();
	public long getPlayStart();
	public long getPlayDuration();
}
