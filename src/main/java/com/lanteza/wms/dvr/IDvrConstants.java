/*
 * Names the three time scales that IDvrTimeMap accepts when converting a time to DVR time.
 */
package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	public enum DvrTimeScale
	{
		DVR_TIME, PACKET_TIME, UTC_TIME
	}
}
