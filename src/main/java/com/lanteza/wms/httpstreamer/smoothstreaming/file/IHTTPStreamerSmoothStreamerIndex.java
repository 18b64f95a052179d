/*
 * Sets out the contract of a Smooth Streaming index. Init gives it the session, the application
 * context, the stream name and extension and a play window, and indexFile builds its entries. It
 * then serves fragments chosen by video index, audio index and timecode. Besides fragments, it
 * exposes the playlist, the title, the stream names, the PlayReady key and encryptors and a video
 * start timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamName, String streamExt, long playStart, long playDuration);
	
	public PacketFragmentList getFragment(int videoIndex, int audioIndex, long timeCode, boolean useNamedPipes);
	
	public void indexFile();
	
	public String getPlaylistStr();
	
	public void close();
	
	public String getTitleStr();
	public void setTitleStr(String title);

	public void open();
	
	public List<String> getStreamNames();
	
	public String getStreamName();
	
	public IHTTPStreamerSession getHttpStreamerSession();
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo();

	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();

	long getIndexVideoStartTimecode();

	void setIndexVideoStartTimecode(long startTimecode);
}
