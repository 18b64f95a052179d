package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResourceToStream
{
	public String streamName = null;
	public long resourceId = -1;
	public long positionCount = -1;
	public int positionInterval = -1;
	// key rotation interval (ms), and the live and on-demand chunk counts per key
	public long a = -1;
	public long b = 0;
	public long c = 0;
}
