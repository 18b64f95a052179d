/*
 * Adapts DVR stream stores to an HTTP player: it picks a stream version for a name, builds a
 * DvrPlaylistRequest from request parameters, tells whether a playlist can be served, computes a
 * bitrate for one track from a start time and gives the playlist alignment for a streaming
 * session. The readiness check and the request builder each come in two forms, one taking a single
 * store and one taking a list of stores.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, String streamName);
	public boolean isPlaylistReady(IDvrStreamStore streamStore, DvrPlaylistRequest request);
	public boolean isPlaylistReady(List<IDvrStreamStore> streamStores, DvrPlaylistRequest request);
	public int calcBitrate(IDvrStreamStore streamStore, int trackType, long startTime);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore, Map<String, String> requestParams);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, List<IDvrStreamStore> streamStores, Map<String, String> requestParams);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession streamingSession);
}
