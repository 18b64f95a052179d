/*
 * Stores what init receives so subclasses can read it, and builds a single property set for the
 * transcoder from two sources.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

/**
 * What every live stream transcoder keeps: the stream it transcodes, its application instance, and its
 * properties (the definition's, over the application's transcoder properties).
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String streamNameAlias = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem streamingItem = null;
	/**
	 * Created with the object and filled by init. A second init call adds to this set rather than
	 * starting a fresh one.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, String streamNameAlias, IApplicationInstance appInstance, LiveStreamTranscoderItem streamingItem)
	{
		this.streamName = streamName;
		this.streamNameAlias = streamNameAlias;
		this.appInstance = appInstance;
		this.streamingItem = streamingItem;
		// The application's transcoder properties go in first and the definition's go in second,
		// so a key present in both ends up with the definition's value. With a null item, only the
		// application's properties are used.
		properties.putAll(appInstance.getTranscoderProperties());
		if (streamingItem != null)
			properties.putAll(streamingItem.getProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
