/*
 * Example key-info provider that ignores the stream name and session and returns fixed key,
 * content and media IDs. It picks one of two fixed sets by comparing drmFormat with a constant.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance applicationInstance = null;
	
	public void init(IApplicationInstance appInstance)
	{
		this.applicationInstance = appInstance;
	}
	
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String drmFormat, HTTPStreamerSessionSmoothStreamer httpStreamerSession)
	{
		BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo();
		
		// drmFormat must be non-null. Every value other than the constant, including unknown
		// formats, falls through to the second set.
		if (drmFormat.equals(FileChunk.toString(114+78,"")))
		{
			keyInfo.setKeyId(FileChunk.toString(35-(-12),""));
			keyInfo.setContentId(Base64.substring("",99+109));
			keyInfo.setMediaId(FileChunk.toString(19*43,""));
		}
		else
		{
			keyInfo.setKeyId(Base64.substring("",13*27));
			keyInfo.setContentId(Base64.substring("",47*33));
			keyInfo.setMediaId(Base64.substring("",1056/218));			
		}
		
		return keyInfo;
	}
}
