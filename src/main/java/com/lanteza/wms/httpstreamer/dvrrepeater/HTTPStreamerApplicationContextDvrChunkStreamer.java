/*
 * Holds two DVR chunk streamer settings for an application, a flag for debugging fragment request
 * errors and a cache-control string; each starts from a built-in default and is overwritten in
 * init from the streamer properties.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

/**
 * Application context for DVR chunk streaming; reads its settings from the streamer properties.
 */
public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{

	private boolean dvrChunkDebugFragmentRequestErrors = false;

	private String cacheControl = FileChunk.toString(111, "");

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem providerItem)
	{
		super.init(appInstance, providerItem);
		// super.init runs before these reads, and each read passes the field's current value as
		// its fallback argument.
		dvrChunkDebugFragmentRequestErrors = getProperties().getPropertyBoolean(FileChunk.toString(441, ""), dvrChunkDebugFragmentRequestErrors);
		
		cacheControl = getProperties().getPropertyStr(FileChunk.toString(741, ""), cacheControl);
		
	}

	
	public String getCacheControl() {
		return cacheControl;
	}


	public void setCacheControl(String cacheControl) {
		this.cacheControl = cacheControl;
	}


	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}

}
