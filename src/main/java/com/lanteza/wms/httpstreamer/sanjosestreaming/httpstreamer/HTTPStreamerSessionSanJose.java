/*
 * Per-client HTTP session for San Jose streaming. It caches opened index objects by index id,
 * tracks playback position from served chunks, and records the file names that have had a first
 * ABST request. On a miss, index lookups create and open the index while holding the map lock, so
 * concurrent requests for the same id share one index. shutdown closes all cached indexes before
 * the base shutdown and, for validated sessions, writes a disconnect log entry.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase
{
	/**
	 * Every access below synchronizes on this map's own monitor.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * Index of the last VOD chunk logged, or -1 before the first one; used to detect
	 * non-sequential chunk requests.
	 */
	private long lastChunkIndex = -1;
	/**
	 * File names passed to addFirstABSTRequest; every access synchronizes on this set.
	 */
	private Set<String> firstAbstRequests = new HashSet<String>();

	public HTTPStreamerSessionSanJose()
	{
		super();
		
		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);			// 20 seconds
	}
	
	/**
	 * Copies and clears the map under the lock, then closes each index outside it, so slow close
	 * calls don't hold the lock and later lookups see an empty cache.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSanJoseIndex> indexesListCopy = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized (indexes)
		{
			indexesListCopy.addAll(indexes.values());
			indexes.clear();
		}
		
		for (IHTTPStreamerSanJoseIndex index : indexesListCopy)
		{
			index.close();
		}
	}
	
	@Override
	public void shutdown()
	{
		// shutdown indexes
		closeIndexes();
		
		super.shutdown();
		
		// The global log values are set just for this disconnect entry and cleared right after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, FileChunk.toString(24 - 47, ""), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
    /// <summary>
    /// True if the specified index exists in the cache
    /// </summary>
    /// <param name="indexId">unique index Id</param>
    /// <returns>true if the index exists in the cache</returns>	
	public boolean containsIndex(String indexId)
	{
		synchronized (indexes)
		{
			return indexes.containsKey(indexId);
		}
	}
	
	
    /// <summary>
    /// Create and open a new Index object
    /// </summary>
    /// <returns>a live index object, or null if it could not be opened</returns>
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String url, String streamName, String indexId)
	{
		// Uses no cache. The live index is initialized with start 0 and duration -1, then opened
		// and indexed. Any exception is logged, the partly opened index is closed with close
		// errors ignored, and null is returned.
		IHTTPStreamerSanJoseIndex index = null;
		boolean opened = false;
		try
		{					
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(appContext, httpSession, url, streamName, indexId, 0, -1);
			index.open();
			index.indexFile(httpSession);
			opened = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.toString(38 - 19, "")+e.toString());
		}
		
		if (!opened)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e)
			{
			}
			index = null;
		}
		
		return index;
	}

	/**
	 * On a miss the live index is created while the map lock is held, so a second request for the
	 * same id waits and then reuses it. A failed creation is not cached, so the next call tries
	 * again.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String url, String streamName, String indexId)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		synchronized (indexes)
		{
			index = indexes.get(indexId);
			if (index == null)
			{
				index = createIndexLive(appContext, httpSession, url, streamName, indexId);
				if (index != null)
					indexes.put(indexId, index);
			}
		}
		
		return index;
	}
	
	/// <summary>
    /// Load a new Index object based on a file and start time
    /// </summary>
    /// <param name="streamName">name or path and file on disk</param>
    /// <param name="start">start time in Ms</param>
    /// <param name="duration">duration to be played in Ms</param>
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String url, String streamName, String indexId, long start, long duration)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		appContext.getAppInstance();
		
		synchronized (indexes)
		{
			index = indexes.get(indexId);
			if (index == null)
			{
				boolean opened = false;
				try
				{										
					index = new HTTPStreamerSanJoseIndex();
					index.init(appContext, httpSession, url, streamName, indexId, start, duration);
					index.open();
					index.indexFile(httpSession);
					// The index is added only after open and indexFile succeed, so a file index
					// that fails is never cached.
					indexes.put(indexId, index);
					opened = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.substring("", 19 * 51)+e.toString());
				}
			
				if (!opened)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
					}
					index = null;
				}
			}
		}
		
		return index;
	}

	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 759 / 127), "http (sanjose)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	/**
	 * A live chunk just moves the stream position to its end timecode, with no seek detection.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
			}
		}
	}
	
	/**
	 * A chunk that does not follow the last one logged counts as a jump: the position is first set
	 * to its start and a seek is logged. For example, after chunk 4, chunk 5 is sequential but
	 * chunk 9 logs a seek. The first chunk never counts as a seek because lastChunkIndex starts at
	 * -1. The position always ends at the chunk's end timecode.
	 */
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode(); 
				long duration = chunk.getDuration();
				
				if (lastChunkIndex >= 0 && chunkIndex != (lastChunkIndex + 1)) 
				{
                    setStreamPosition(startTimecode);
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, super.stream, Base64.substring("", 472 / 81), "seek", 200, super.stream.getName());
                }			
				lastChunkIndex = chunkIndex;
				setStreamPosition(startTimecode+duration);
			}
		}
	}
	
	/**
	 * Returns true until addFirstABSTRequest has recorded this file name.
	 */
	public boolean isFirstABSTRequest(String fileName)
	{
		synchronized (firstAbstRequests)
		{
			return !firstAbstRequests.contains(fileName);
		}
	}
	
	public void addFirstABSTRequest(String fileName)
	{
		synchronized (firstAbstRequests)
		{
			firstAbstRequests.add(fileName);
		}
	}
	
}
