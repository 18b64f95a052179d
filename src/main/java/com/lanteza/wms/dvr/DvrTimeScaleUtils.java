/*
 * Converts playlist requests into DVR time, either from a time map directly or from a store's
 * manifest.
 */
package com.lanteza.wms.dvr;

public class DvrTimeScaleUtils
{
	// a playlist request in packet or UTC time becomes one in DVR time through the store's time map
	public static DvrPlaylistRequest convertToDvrTimeScale(DvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		// Null input, or a request already in DVR time, is returned unchanged instead of copied.
		if (request == null || timeMap == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		// The start is clamped at 0, e.g. a time that maps to -500 starts at 0; the end is
		// converted only when one was given, and without a clamp.
		dvrRequest.setPlaylistStart(Math.max(0L, timeMap.toDvr(request.getPlaylistStart(), request.getTimeScale())));
		if (request.hasSpecifiedEnd())
			dvrRequest.setPlaylistEnd(timeMap.toDvr(request.getPlaylistEnd(), request.getTimeScale()));
		return dvrRequest;
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		if (store == null || store.getManifest() == null)
			return request;
		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}
}
