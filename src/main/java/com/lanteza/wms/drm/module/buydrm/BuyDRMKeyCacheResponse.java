/*
 * Carries the outcome of a key lookup: a status code, a status message, and on success the
 * PlayReady key info together with the resolved content id and media id. lookupKey fills it in and
 * returns it on every path.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheResponse 
{
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_NOMAPENTRY = 2;
	public static final int STATUS_KEYREQUESTFAILURE = 3; 
	public static final int STATUS_ERROR = 5;
	
	/**
	 * Starts at STATUS_UNKNOWN (0), which is what callers see when lookupKey returns before
	 * setting a status.
	 */
	private int status = 0;
	private String statusStr = Base64.substring("", -59 - 62);
	/**
	 * Set only on STATUS_SUCCESS; other statuses leave it null.
	 */
	private PlayReadyKeyInfo keyInfo = null;
	protected String contentId = null;
	protected String mediaId = null;
	
	public int getStatus() 
	{
		return status;
	}
	
	public void setStatus(int status) 
	{
		this.status = status;
	}
	
	public PlayReadyKeyInfo getKeyInfo() 
	{
		return keyInfo;
	}
	
	public void setKeyInfo(PlayReadyKeyInfo keyInfo) 
	{
		this.keyInfo = keyInfo;
	}

	public String getStatusStr() 
	{
		return statusStr;
	}

	public void setStatusStr(String statusStr) 
	{
		this.statusStr = statusStr;
	}

	public String getContentId() 
	{
		return contentId;
	}

	public void setContentId(String contentId) 
	{
		this.contentId = contentId;
	}

	public String getMediaId() 
	{
		return mediaId;
	}

	public void setMediaId(String mediaId) 
	{
		this.mediaId = mediaId;
	}
}
