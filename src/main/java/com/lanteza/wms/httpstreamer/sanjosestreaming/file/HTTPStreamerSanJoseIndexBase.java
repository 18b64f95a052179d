/*
 * Holds the per-request state that San Jose index classes share: the application context and
 * instance, the session, the stream name and extension, and the play start and duration. The
 * seven-argument init stores the request values. The no-argument init then reads the chunk
 * duration target from application and streamer properties, and does so only once.
 * adjustStreamName maps a name through the application's play-alias resolver and reduces it to the
 * part before its extension; a subclass supplies the stream that getStream returns.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * True until the no-argument init has loaded properties; it is cleared there so later calls
	 * skip all four property lookups.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
    protected IApplicationInstance appInstance = null;
    protected String streamExt = null;
    protected String streamName = null;
    protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;

	/**
	 * Default target, kept when none of the four property lookups in init() finds its key.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * Default limit returned by getMaxSMILFileSize: 64*1024 + 1024 = 66560.
	 */
	protected long maxFileSize = 64*1024+1024;
	protected long playStart = 0;
	protected long playDuration = -1;

	/**
	 * Pairs a sequence number with its content string.
	 */
	class ABSTCacheItem
	{
		int sequence = 0;
		String content = null;
		public ABSTCacheItem(int sequence, String content)
		{
			this.sequence = sequence;
			this.content = content;
		}
	}

    /**
     * appContext must be non-null, since the application instance is taken from it here. No
     * properties are read; the no-argument init does that afterwards and needs appContext set.
     */
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String path, String streamExt, String streamName, long playStart, long playDuration)
    {
        this.appContext = appContext;
        this.appInstance = appContext.getAppInstance();
        this.streamExt = streamExt;
        this.streamName = streamName;
        this.httpStreamerSession = httpSession;
        this.playStart = playStart;
        this.playDuration = playDuration;
    }
    
    /**
     * Returns null when the alias resolver returns null, so getStreamNames in the live index skips
     * that entry and bitrateStrToStreamName returns null.
     */
    protected String adjustStreamName(String streamName)
    {
        String mediaName = null;
    	String strDefaultStorageDir = Base64.substring("", 245 / 53);
    	
        // resolve stream name alias
        String resolvedStr = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
        
        // strip off the stream extension
        if (resolvedStr != null)
        {
	    	// parts[0] is the name without its extension and becomes the returned value unless it
	    	// is cut below.
	    	String[] parts = ModuleUtils.decodeStreamExtension(resolvedStr,strDefaultStorageDir);
	    	mediaName = parts[0];
	    	String mediaExt = parts[1];
	
	    	boolean isReplacement = mediaName.indexOf(FileChunk.toString(-18 - -41, "")) >= 0;
	
	    	// cut the name at the separator unless it holds the marker
	    	int idx = mediaName.indexOf("");
	    	if(!isReplacement && idx >= 0)
	    	{
	    		String mediaNameParams = mediaName.substring(idx + 1);
	    		mediaName = mediaName.substring(0, idx);	
	    	}
        }

    	return mediaName;
    }
	
	public IHTTPStreamerApplicationContext getApplicationContext() {return appContext;}

	/**
	 * Each lookup passes the previous result as its default, so the last lookup that finds its key
	 * wins. The order is application, server, application, server; with no keys found the field
	 * keeps 10000.
	 */
	public void init()
	{
		if (init)
		{
	        WMSProperties appProperties = appContext.getProperties();
	        WMSProperties serverProperties = appContext.getAppInstance().getHTTPStreamerProperties();

	        chunkDurationTarget = appProperties.getPropertyInt(FileChunk.toString(66 - 6, ""), chunkDurationTarget);
	        chunkDurationTarget = serverProperties.getPropertyInt(Base64.substring("", 17 * 5), chunkDurationTarget);
	        chunkDurationTarget = appProperties.getPropertyInt(Base64.substring("", 31 * 29), chunkDurationTarget);
	        chunkDurationTarget = serverProperties.getPropertyInt(FileChunk.toString(30 + 122, ""), chunkDurationTarget);
	        
	    	init = false;
		}
	}
	
	public IHTTPStreamerSession getHttpStreamerSession() {return httpStreamerSession;}

	public String getStreamName() {
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}
	
	public IHTTPStreamerApplicationContext getAppContext() {
		return appContext;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public IMediaStream getStream() {
		return stream;
	}
	
	public String xmlCleanStr(String in)
	{
		return in;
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
