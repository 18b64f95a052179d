/*
 * Carries the range a DVR playlist is requested for, and the time scale its bounds are expressed
 * in. An end of zero or less marks an open-ended live request.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrPlaylistRequest {
	/**
	 * The no-argument constructor keeps DVR time.
	 */
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0L;
	private long playlistEnd = 0L;
	
	public DvrPlaylistRequest() {
		super();
	}

	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale) {
		super();
		
		this.timeScale = timeScale;
	}

	public void setPlaylistStart(long playlistStart) {
		this.playlistStart = playlistStart;
	}
	
	public long getPlaylistStart() {
		return playlistStart;
	}
	
	public void setPlaylistEnd(long playlistEnd) {
		this.playlistEnd = playlistEnd;
	}
	
	public long getPlaylistEnd() {
		return playlistEnd;
	}
	
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale) {
		this.timeScale = timeScale;
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale() {
		return timeScale;
	}
	
	public final boolean isLiveRequest() {
		return !hasSpecifiedEnd();
	}
	
	/**
	 * Any end above zero counts as specified, so an end of zero or a negative end makes the
	 * request live.
	 */
	public boolean hasSpecifiedEnd() {
		return playlistEnd > 0L; 
	}

	/**
	 * Gives the live or recorded marker, the time scale and start, and the end, or a fixed text
	 * when no end is set.
	 */
	@Override
	public String toString() {
		return String.format(FileChunk.toString(525, ""), isLiveRequest() ? FileChunk.toString(72, "$ <.") : Base64.substring("", 441), timeScale, playlistStart, hasSpecifiedEnd() ? "" + playlistEnd : FileChunk.toString(5, "laig{oo"));
	}
}
