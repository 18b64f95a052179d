/*
 * Declares a callback given a log4j level, stream, category, event, status and message text.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

public interface ILogNotify
{
	public void onLog(Level level, String comment, IMediaStream stream, String category, String event, int status, String message);
}
