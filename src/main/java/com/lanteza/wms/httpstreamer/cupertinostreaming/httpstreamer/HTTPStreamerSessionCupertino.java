/*
 * A chunked-streaming session that caches one index per stream key, extension, name, play start
 * and duration, builds an index on first request, and closes them all at shutdown. createIndex
 * picks a playlist or file index from the reader's content type and calls init, open and indexFile
 * in that order; if any step throws, it closes the index and returns null. The log methods move
 * the session's stream position to the end of each chunk served, under the base class lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexBase;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	/**
	 * Guarded by synchronizing on the map itself, in getIndex and shutdown.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * -1 until the first VOD chunk is logged, which tells logVODChunk there is no previous chunk
	 * to compare with.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();

		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(25000);
	}

	@Override
	public void shutdown()
	{
		// The indexes are copied and the map cleared under its lock, and closed outside it, so
		// closing doesn't hold the lock that getIndex waits on.
		List<IHTTPStreamerCupertinoIndex> indexList = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized (indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}
		for (IHTTPStreamerCupertinoIndex index : indexList)
			((HTTPStreamerCupertinoIndexBase)index).close();

		super.shutdown();

		// The disconnect line is logged only for validated sessions, after the base shutdown has
		// run.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, "", "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	// opens and indexes a file, or the media list of a multi-bitrate stream (content type 2)
	private static HTTPStreamerCupertinoIndexBase createIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamKey, String streamExt, String streamName, long playStart, long playDuration)
	{
		// Declared outside the try so the catch can close an index that failed after being built.
		HTTPStreamerCupertinoIndexBase index = null;
		try
		{
			if (appContext.getAppInstance().getMediaReaderContentType(streamExt) == 2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();
			index.init(appContext, httpSession, streamKey, streamExt, streamName, playStart, playDuration);
			index.open();
			index.indexFile(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("HTTPStreamerSessionCupertino.createIndex: " + e.toString());
			if (index != null)
				index.close();
			index = null;
		}
		return index;
	}

	/**
	 * Builds a throwaway index with play start 0 and duration -1, reads what it needs and closes
	 * it; a failed build counts as not existing.
	 */
	public static boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String streamKey, String streamExt, String streamName, IHTTPStreamerSession httpSession)
	{
		HTTPStreamerCupertinoIndexBase index = createIndex(appContext, httpSession, streamKey, streamExt, streamName, 0, -1);
		if (index == null)
			return false;
		// Either at least one indexed item or more than one stream name counts, so a list with two
		// names and no items exists.
		boolean exists = index.getIndexCount() > 0 || index.getStreamNames().size() > 1;
		index.close();
		return exists;
	}

	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamKey, String streamExt, String streamName, long playStart, long playDuration)
	{
		// The five values joined by "|": key "a", ext "mp4", name "x", start 0, duration -1 give
		// "a|mp4|x|0|-1".
		String indexKey = streamKey + "|" + streamExt + "|" + streamName + "|" + playStart + "|" + playDuration;
		synchronized (indexes)
		{
			IHTTPStreamerCupertinoIndex index = indexes.get(indexKey);
			if (index == null)
			{
				// Built while the lock is held, so concurrent requests for one key build a single
				// index; a null result isn't cached, so a later call tries again.
				index = createIndex(appContext, httpSession, streamKey, streamExt, streamName, playStart, playDuration);
				if (index != null)
					indexes.put(indexKey, index);
			}
			return index;
		}
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue("", "http (cupertino)");
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				// Live chunks move the position straight to the chunk's end: start plus duration.
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				// When a chunk isn't the one after the last logged, the position first jumps to
				// its start: after chunk 4, chunk 7 sets its start, then its end. The first chunk
				// skips the jump because lastChunkIndex is -1.
				if (lastChunkIndex >= 0 && chunk.getChunkIndex() != lastChunkIndex + 1)
					setStreamPosition(chunk.getStartTimecode());
				lastChunkIndex = chunk.getChunkIndex();
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}
}
