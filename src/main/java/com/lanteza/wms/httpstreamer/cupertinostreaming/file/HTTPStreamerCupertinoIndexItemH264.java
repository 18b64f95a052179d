package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndexItemH264;

// one chunk of a file (its time range and the video samples it spans), with the chunk's encryption
public class HTTPStreamerCupertinoIndexItemH264 extends HTTPStreamerSanJoseIndexItemH264 implements IHTTPStreamerCupertinoIndexItem
{
	/**
	 * Stays null until setEncInfo is called; getEncInfo returns whatever was last set, including
	 * null.
	 */
	private CupertinoEncInfo encInfo = null;

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public void setEncInfo(CupertinoEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}
}
