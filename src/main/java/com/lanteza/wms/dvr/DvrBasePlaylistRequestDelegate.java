/*
 * Default delegate that ignores the request parameters and the application context and returns a
 * DVR-time request for one store or for a list of stores. Subclasses can override
 * getDefaultPlaylistRequest, and getDvrProperties gives them the application's DVR settings.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

/**
 * Turns a playlist request into a DvrPlaylistRequest: by default the whole recording, open at its live end.
 */
public class DvrBasePlaylistRequestDelegate
{
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, Map<String, String> requestParams)
	{
		// The request parameters are not read here, so every playlist request gets the same
		// default range.
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streamStores, Map<String, String> requestParams)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStores);
	}

	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		return new DvrPlaylistRequest(timeScale);
	}

	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		return new DvrPlaylistRequest(timeScale);
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		IApplicationInstance appInstance = appContext == null ? null : appContext.getAppInstance();
		WMSProperties props = appInstance == null ? null : appInstance.getDvrProperties();
		// Never returns null: a missing context, instance or property set gives an empty
		// WMSProperties, so callers can read settings without null checks.
		return props == null ? new WMSProperties() : props;
	}
}
