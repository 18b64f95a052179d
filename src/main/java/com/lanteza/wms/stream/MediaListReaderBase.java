/*
 * Base class for media list readers that holds the application instance, stream, reader type, base
 * path, media name and HTTP streamer session given to init. setMediaReaderItem must be called
 * before init, because init reads the item's file extension. The lock field is the stream when one
 * is provided and a private object otherwise, so subclasses can synchronize on it.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public abstract class MediaListReaderBase implements IMediaListReader
{

	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	protected Object lock = new Object();
	protected String mediaReaderType = FileChunk.toString(1052 / 237, "whok");
	protected String mediaReaderExt = FileChunk.toString(19 * 53, "<=8>");
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName, IHTTPStreamerSession httpStreamerSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// Using the stream as the lock lets reader code share locking with other code that
		// synchronizes on the same stream.
		if (this.stream != null)
			lock = this.stream;
		// mediaReaderType must be non-null here. The lowercased value is also copied into
		// mediaReaderExt, replacing the initial default.
		this.mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = this.mediaReaderItem.getFileExtension();
		this.httpStreamerSession = httpStreamerSession;
	}
	
	public void setMediaReaderItem(MediaReaderItem item)
	{
		this.mediaReaderItem = item;
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
}
