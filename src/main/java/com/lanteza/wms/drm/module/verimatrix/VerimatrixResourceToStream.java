package com.lanteza.wms.drm.module.verimatrix;

/**
 * Fields start at -1, or 0 for the chunk counts, until assigned.
 */
public class VerimatrixResourceToStream
{
	public String streamName = null;
	public long resourceId = -1;
	public long positionCount = -1;
	public int positionInterval = -1;
	// key rotation interval (ms), and the live and on-demand chunk counts per key
	public long keyRotateInterval = -1;
	public long liveChunksPerKey = 0;
	public long vodChunksPerKey = 0;
}
