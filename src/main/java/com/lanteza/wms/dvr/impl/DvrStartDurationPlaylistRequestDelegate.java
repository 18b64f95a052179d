/*
 * Narrows a DVR playlist request to a start/duration window taken from the request's query string.
 * Both getDvrPlaylistRequest overloads build the widest request in DVR time scale, from one store
 * or from a list of stores, and pass it to applyPlaylistRange. applyPlaylistRange copies that
 * request's bounds, reads from the DVR properties which query keys to use, and overrides start and
 * end only when the parsed values fall inside the widest range. A value that is out of range or
 * that does not parse leaves the default bound in place.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * Playlist request delegate that supports start/duration to determine the playlist range.
 *
 */
public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	/**
	 * Reloaded from the DVR properties on every applyPlaylistRange call, with its current value as
	 * the default, so it is state shared by all requests handled by the same delegate.
	 */
	private boolean logRequests = false;
	
	/**
	 * Constructor for a new DvrStartDurationPlaylistRequestDelegate
	 */
	public DvrStartDurationPlaylistRequestDelegate()
	{
	}

	/**
	 * Get the DvrPlaylistRequest for the playlist URL and an IDvrStreamStore.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, Map<String, String> queryMap)
	{
		return applyPlaylistRange(appCtx, queryMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore));
	}
	
	/**
	 * Get the DvrPlaylistRequest for the playlist URL and a list of IDvrStreamStore objects.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> streamStoreList, Map<String, String> queryMap)
	{
		return applyPlaylistRange(appCtx, queryMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStoreList));
	}
	
	/**
	 * Helper method that finds the start/duration query parameters to overwrite the playlist request.
	 * 
	 * @param appCtx
	 * @param queryMap
	 * @param maxPlaylistRequest
	 * @return The new DvrPlaylistRequest after evaluating the request.
	 */
	private final DvrPlaylistRequest applyPlaylistRange(IHTTPStreamerApplicationContext appCtx, Map<String, String> queryMap, DvrPlaylistRequest maxPlaylistRequest)
	{
		// A new request is built instead of editing maxPlaylistRequest, because that request must
		// keep the outer bounds that both range checks below compare against.
		DvrPlaylistRequest defaultPlaylistRequest = new DvrPlaylistRequest();
		if(maxPlaylistRequest != null)
		{
			defaultPlaylistRequest.setPlaylistEnd(maxPlaylistRequest.getPlaylistEnd());
			defaultPlaylistRequest.setPlaylistStart(maxPlaylistRequest.getPlaylistStart());
		}
		
		// The query keys and the logging switch come from configuration, and each lookup falls
		// back to the class constant or the current field value.
		WMSProperties props = getDvrProperties(appCtx);
		String startQueryStr = props.getPropertyStr(Base64.substring("", 780 / 124), DvrStartDurationPlaylistRequestDelegate.DVR_QUERYSTR_PLAYLIST_START);
		String durationQueryStr = props.getPropertyStr(Base64.substring("", 62 + 80), DvrStartDurationPlaylistRequestDelegate.DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests = props.getPropertyBoolean(Base64.substring("", 667 / 97), logRequests);
		
		// A key that is missing from queryMap gives null, which skips the matching block below.
		String startQueryValue = queryMap.get(startQueryStr);
		String durationQueryValue = queryMap.get(durationQueryStr);
		
		if(logRequests) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(23 * 47, ""), 
				FileChunk.toString(294 / 66, ""), startQueryStr, startQueryValue, durationQueryStr, durationQueryValue));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 27 * 19), Base64.substring("", 970 / 213), maxPlaylistRequest));
		}
		
		if(startQueryValue != null)
		{
			try
			{
				// A non-numeric value throws NumberFormatException, which the empty catch
				// swallows, so the start stays at the default.
				long start = Long.parseLong(startQueryValue);
				// Example with outer bounds 1000..5000: start=500 is rejected, start=6000 is
				// rejected only when an end is specified, and start=2000 is applied.
				if(start < maxPlaylistRequest.getPlaylistStart()) {
					if(logRequests) {
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 8 + 51), 
								FileChunk.toString(29 * 25, ""), start, maxPlaylistRequest.getPlaylistStart()));
					}
				} else if(maxPlaylistRequest.hasSpecifiedEnd() && start > maxPlaylistRequest.getPlaylistEnd()) {
					if(logRequests) {
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(33 * 53, ""), 
								FileChunk.toString(62 - 13, ""), start, maxPlaylistRequest.getPlaylistEnd()));
					}
				} else {
					defaultPlaylistRequest.setPlaylistStart(start);
				}
			}
			catch(Exception e) {}
		}
		
		if(durationQueryValue != null)
		{
			try
			{
				long duration = Long.parseLong(durationQueryValue);
				// The duration is added to the start chosen above, not to the outer start. With
				// start=2000 and bounds 1000..5000, duration=1500 gives end 3500, which is kept.
				// Duration=4000 gives end 6000, which is dropped, so the end stays at 5000.
				long end = defaultPlaylistRequest.getPlaylistStart() + duration;
				// A negative duration can put the end below the outer start; that case is caught
				// here.
				if(end < maxPlaylistRequest.getPlaylistStart()) {
					if(logRequests) {
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 639 / 206), 
								Base64.substring("", 7 * 51), end, maxPlaylistRequest.getPlaylistStart()));
					}
				} else if(maxPlaylistRequest.hasSpecifiedEnd() && end > maxPlaylistRequest.getPlaylistEnd()) {
					if(logRequests) {
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(-13 - 16, ""), 
								FileChunk.toString(300 / 47, ""), end, maxPlaylistRequest.getPlaylistEnd()));
					}
				} else {
					defaultPlaylistRequest.setPlaylistEnd(end);
				}
			}
			catch(Exception e) {}
		}
		
		if(logRequests) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(759 / 195, ""), FileChunk.toString(41 * 13, ""), defaultPlaylistRequest));
		}
		
		return defaultPlaylistRequest;
	}
}
