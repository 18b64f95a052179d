/*
 * Represents one media file for San Jose file delivery: rendition metadata such as size, display
 * size, bitrate, AVC profile and level and MIME type, plus a list of child index items. open()
 * resolves the stream name, asks the media reader factory for a reader keyed by the extension and
 * keeps it only if it implements IMediaReaderSanJose. indexFile passes this item to that reader,
 * and getChunk asks the reader to fill one chunk from a child item. Call open before indexFile or
 * getChunk; without a reader both do nothing, and close releases it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
    protected String metaData = null;
    protected int width = -1;
    protected int height = -1;
    protected int displayWidth = -1;
    protected int displayHeight = -1;
    protected long duration = -1;
    protected long bitrate = 0;
    protected long calculatedBitrate = 0;

    protected int avcLevel = 0;
    protected int avcProfile = 0;
    
    protected String streamName = null;
    protected String mimeType = FileChunk.toString(-7 + 76, "");

    /**
     * Child entries in append order; addIndexItem returns each one's position and getChunk looks
     * entries up by that position.
     */
    protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
    /**
     * Null until open succeeds and again after a normal close; every reader-backed method checks
     * it first.
     */
    protected IMediaReaderSanJose mediaReader = null;
    protected HTTPStreamerSanJoseIndex index = null;
    
	/**
	 * When true, open first maps streamName through the application's play-alias resolver.
	 */
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;

	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
    {
        this.index = index;
    }
    
    public HTTPStreamerSanJoseIndex getIndex() {return index;}

    /**
     * Returns the zero-based position of the new item, e.g. 0 for the first one added.
     */
    public int addIndexItem(IHTTPStreamerSanJoseIndexItem indexItem)
    {
        items.add(indexItem);
        return items.size()-1;
    }
    
    public int getIndexCount()
    {
        return items.size();
    }

    /**
     * Returns null when idx is at or past the end of the list.
     */
    public IHTTPStreamerSanJoseIndexItem getIndexItem(int idx)
    {
        if (idx < items.size())
            return items.get(idx);
        return null;
    }
    
    public String getMetaData()
    {
        return metaData;
    }
    
    public void setMetaData(String metaData)
    {
        this.metaData = metaData;
    }
    
    public int getWidth()
    {
    	return width;
    }
    
    public void setWidth(int width)
    {
    	this.width = width;
    }

	public int getHeight()
    {
    	return height;
    }

	public void setHeight(int height)
    {
    	this.height = height;
    }
	
	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * With child items, returns the span from the first item's start timecode to the last item's
	 * stop timecode, e.g. start 0 and stop 9000 give 9000. With no items it returns the stored
	 * duration.
	 */
	public long getTrimmedDuration()
	{
		long trimmedDuration = duration;
		if (this.items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem firstItem = this.items.get(0);
			IHTTPStreamerSanJoseIndexItem lastItem = this.items.get(this.items.size()-1);
			trimmedDuration = lastItem.getStopTimecode()-firstItem.getStartTimecode();
		}
		return trimmedDuration;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

    public void indexFile(IHTTPStreamerSession httpSession)
    {
    	if (mediaReader != null)
    		mediaReader.indexFile(this);
    }

	/**
	 * Reader exceptions are logged, not thrown; mediaReader is cleared only when the reader's
	 * close returns normally.
	 */
	public void close()
	{
		try
		{
			if(mediaReader!=null)
			{
				mediaReader.close();
			}
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.substring("", 396 / 118)+e.toString());
		}
	}

	/**
	 * Any earlier reader is closed first, so one item never holds two readers.
	 */
	public void open()
	{
		if (mediaReader != null)
		{
			close();
		}
    	
		mediaReader = null;
		
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
        	String strDefaultStorageDir = Base64.substring("", 25 * 21);

	        String streamName = this.streamName;
	        
	        // A null result from the resolver skips opening entirely and leaves mediaReader null.
	        if (resolvePlayAlias)
	        {
	            // resolve stream name alias
	        	streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
	        }
	        
	        if (streamName != null)
	        {
		    	// The extension in parts[1] picks the reader below; parts[0] is the name that gets
		    	// opened.
		    	String[] parts = ModuleUtils.decodeStreamExtension(streamName,strDefaultStorageDir);
		    	String streamNameMinusExt = parts[0];
		    	String streamExt = parts[1];
		
		    	// strip off the stream extension
		    	streamName = streamNameMinusExt;
		
		    	boolean isReplacement = streamName.indexOf(FileChunk.toString(-4 - 4, "")) >= 0;
			
		    	// cut the name at the separator unless it holds the marker
		    	int idx = streamName.indexOf("");
		    	if(!isReplacement && idx >= 0)
		    	{
		    		String streamNameParams = streamName.substring(idx + 1);
		    		streamName = streamName.substring(0, idx);	
		    	}
		        
		        // The factory lookup key is built from the extension, not from the stream name.
		        String fullStreamName = streamExt + FileChunk.toString(24 + 30, "");

				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), fullStreamName);
				
				if(mediaReader != null)
				{
					// The application's storage path replaces the earlier default before the
					// reader's init and open use it.
					strDefaultStorageDir = appInstance.getStreamStoragePath();
					mediaReader.init(appInstance, index.getStream(), fullStreamName, strDefaultStorageDir, streamName);
                	
                    mediaReader.open(strDefaultStorageDir, streamName);
                    // A reader of any other type is closed and an error is logged, leaving
                    // mediaReader null so later getChunk and indexFile calls do nothing.
                    if (!(mediaReader instanceof IMediaReaderSanJose))
                    {
                    	mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.toString(-26 - -46, "")+index.getStreamExt()+""+this.streamName);
                    }
                    else
                    	this.mediaReader = (IMediaReaderSanJose)mediaReader;
				}	
	        }
		}
		catch (Exception e)
		{
			// Any failure while opening is logged and leaves mediaReader null.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.toString(-4 - 41, "")+e.toString());
		}
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkStartTimecode)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (mediaReader != null)
			{
				// The timecode is used as a one-based position: 1 selects items[0] and 5 selects
				// items[4]. A value past items.size() returns null.
				int idx = (int) (chunkStartTimecode-1);
				if (idx < items.size())
				{
					IHTTPStreamerSanJoseIndexItem indexItem = items.get(idx);
					chunk = new LiveStreamPacketizerSanJoseChunk(idx);
					mediaReader.fillChunk(indexItem, chunk);
					
					// The header is added only after the reader has filled the chunk.
					chunk.addMDATHeader();
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and null is returned, the same result as having no reader.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.toString(581 / 158, "")+e.toString());
		}
		return chunk;
	}
	
    public int getAvcLevel()
    {
    	return avcLevel;
    }
    
    public void setAvcLevel(int avcLevel)
    {
    	this.avcLevel = avcLevel;
    }
    
    public int getAvcProfile()
    {
    	return avcProfile;
    }

    public void setAvcProfile(int avcProfile)
    {
    	this.avcProfile = avcProfile;
    }

	public String getMimeType()
	{
		return mimeType;
	}
	
	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}
	
	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}
	
	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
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
