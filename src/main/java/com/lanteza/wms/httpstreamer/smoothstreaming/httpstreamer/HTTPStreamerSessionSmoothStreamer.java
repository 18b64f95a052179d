/*
 * Represents one smooth-streaming HTTP client session that caches the stream indexes it has
 * opened, keyed by an index key string. getIndex builds an index on first request, choosing a
 * playlist-backed or file-backed index, and runs it through init, open and indexFile before
 * caching it. Later calls with the same key reuse the cached index. shutdown closes and drops
 * every cached index before the base shutdown, then writes a disconnect log entry for validated
 * sessions. The session also keeps a live playlist reference that is only stored and returned
 * here.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase
{
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;
	
	public HTTPStreamerSessionSmoothStreamer()
	{
		super();

		// Connection type, session protocol and session timeout are fixed at construction for
		// every session of this kind.
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}

	private final void closeIndexes()
	{
		// The indexes are copied and the map is cleared under the lock, but closed outside it, so
		// a slow close does not hold up other threads waiting on the map.
		List<IHTTPStreamerSmoothStreamerIndex> indexList = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
	    synchronized(indexes)
	    {
	    	indexList.addAll(indexes.values());
	    	indexes.clear();
	    }
	    
	    for (IHTTPStreamerSmoothStreamerIndex index : indexList)
			index.close();
	}
		
	@Override
	public void shutdown()
	{
		// Indexes are released before the base shutdown runs.
		closeIndexes();

		super.shutdown();
		
		// The disconnect entry is logged only for validated sessions. Logging values are filled in
		// just for this one entry and cleared right after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.substring("", 61 * 7), "disconnect", 200, getSessionId());
			clearLoggingValues();			
		}
	}

	public boolean containsIndex(String indexKey)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(indexKey);
		}
	}

	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext httpContext, String streamName, String indexKey,long timeSeekBackMS, long onDemandTimeMS)
	{
		IHTTPStreamerSmoothStreamerIndex index = null;
		IApplicationInstance appInstance = httpContext.getAppInstance();

		boolean success = false;
		
		// Lookup, creation and caching all happen under one lock. Concurrent callers for the same
		// key wait and then get the same index, but a slow indexFile also blocks lookups for every
		// other key.
		synchronized(indexes)
		{
			index = indexes.get(indexKey);
			if(index == null)
			{
				try
				{
					// A content type of 2 selects the playlist-backed index; every other value
					// gets the file-backed one.
					int mediaReaderType = appInstance.getMediaReaderContentType(streamName);
					if(mediaReaderType == 2)
					{
						index = new HTTPStreamerSmoothStreamerIndexPlaylist();
					}
					else
					{
						index = new HTTPStreamerSmoothStreamerIndexFile();
					}
					// An index is cached only after init, open and indexFile all succeed in this
					// order; any exception skips the put.
					index.init(httpStreamerSession, httpContext, streamName, indexKey,timeSeekBackMS,onDemandTimeMS);
					index.open();
					index.indexFile();
								
					indexes.put(indexKey, index);
					success = true;
				}
				catch (Exception e)		
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(FileChunk.toString(41 + 24, "") + e.toString());
					e.printStackTrace();
				}

				// On failure a partly built index is closed, errors from close are swallowed, and
				// the caller receives null. Nothing is cached, so a later call retries from
				// scratch.
				if (!success)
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
        // Adds a protocol label to the global log values after the base class has set its own.
        WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(37 * 49, ""), "http (smooth)");
    }

    @Override
    public void clearLoggingValues()
    {
        super.clearLoggingValues();
    }

	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragmentList)
	{
	}

	public void logVODFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragmentList)
	{
	}
	
	public SmoothStreamingLivePlaylist getLivePlaylist() 
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist) 
	{
		this.livePlaylist = livePlaylist;
	}	
}
