/*
 * Synchronized counter: incMediaCasterID returns the current id and then adds one.
 */
package com.lanteza.wms.mediacaster;

public class MediaCasterID
{
	private int mediaCasterId = 0;

	public MediaCasterID(int start)
	{
		this.mediaCasterId = start;
	}

	public synchronized int incMediaCasterID()
	{
		return mediaCasterId++;
	}
}
