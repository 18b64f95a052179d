/*
 * Declares a multi-bitrate index that is set up through init with an application context, session,
 * path, extension, stream name and a play start and duration, then opened, indexed and closed. It
 * can be asked for stream names, bitrates, playlist text, ABST data and chunks.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String path, String streamExt, String streamName, long playStart, long playDuration);
	public void open();
	public void close();
	public void indexFile(IHTTPStreamerSession httpSession);
	public List<String> getStreamNames();
	public List<Long> getBitrates();
	public String bitrateStrToStreamName(String bitrateStr);
	public String getPlaylistStr();
	public byte[] getABSTData(String bitrateStr);
	/**
	 * Chunks are looked up by an int bitrate and a fragment number, while the ABST and stream name
	 * lookups take the bitrate as a string.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long fragnum);
}
