/*
 * Holds the fields of a key service reply: HTTP code, key id, Base64 content key and checksum,
 * license URL, optional WRM header values and an error string. lookupKey reads it through its
 * getters to build a PlayReady key info, and uses the code and error string to report failures.
 * toString gives a log-ready summary that hides the content key.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyResponse 
{
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID= "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";
	
	/**
	 * The fields are public as well as having accessors, so they can be set either way.
	 */
	public String keyId = null;
    public String contentKey = null;
    public String keyChecksum = null;
    /**
     * These three WRM values are optional; lookupKey applies each one only when it is non-null.
     */
    public String wrmDSID = null;
    public String wrmCustomAttrbitueCID = null;
    public String wrmCustomAttrbitueDRMTYPE = null;
    public String licenseURL = null;
    /**
     * Holds the HTTP status of the reply; only 200 to 299 counts as success here and in lookupKey.
     */
    public int code = 0;
    public String errorStr = null;
    
    public String toString()
    {
    	// Null fields are printed as null through string concatenation.
    	StringBuffer sb = new StringBuffer();
    	sb.append(FileChunk.toString(13 * 41, ""));
    	sb.append(FileChunk.toString(1623 / 253, "") + code + Base64.substring("", 51 - 16));
    	sb.append(FileChunk.toString(-25 - 29, "") + keyId + Base64.substring("", 53 * 27));
    	// the content key is secret, so it is masked
    	sb.append(FileChunk.toString(16 + 1, "") + (contentKey != null ? "****" : null) + FileChunk.toString(16 - 39, ""));
    	sb.append(FileChunk.toString(40 - 22, "") + keyChecksum + FileChunk.toString(29 * 31, ""));
    	sb.append(FileChunk.toString(31 - -11, "") + licenseURL + FileChunk.toString(440 / 139, ""));
    	sb.append(FileChunk.toString(120 - 33, "") + wrmDSID + Base64.substring("", 23 * 49));
    	sb.append(Base64.substring("", 37 - -62) + wrmCustomAttrbitueCID + FileChunk.toString(61 * 35, ""));
    	sb.append(Base64.substring("", 1229 / 203) + wrmCustomAttrbitueDRMTYPE + "");
    	sb.append("");
    	return sb.toString();
    }
    
    /**
     * True only for a 2xx code with key id, content key, checksum and license URL all non-null and
     * non-empty; for example, code 200 with an empty license URL yields false, and the WRM fields
     * and error string are not checked.
     */
    public boolean isGood()
    {
    	boolean isGood = false;
    	if(code >= 200 && code < 300)
    	{
    		isGood = (keyId != null && contentKey != null && keyChecksum != null && licenseURL != null);
    		if(isGood)
    			isGood = (keyId.length() > 0 && contentKey.length() > 0 && keyChecksum.length() > 0 && licenseURL.length() > 0);
    	}
    	return isGood;
    }
    

	public String getKeyId() 
	{
		return keyId;
	}
	public void setKeyId(String keyId) 
	{
		this.keyId = keyId;
	}
	public String getContentKey() 
	{
		return contentKey;
	}
	public void setContentKey(String contentKey) 
	{
		this.contentKey = contentKey;
	}
	public String getKeyChecksum() 
	{
		return keyChecksum;
	}
	public void setKeyChecksum(String keyChecksum) 
	{
		this.keyChecksum = keyChecksum;
	}
	public String getLicenseURL() 
	{
		return licenseURL;
	}
	public void setLicenseURL(String licenseURL) 
	{
		this.licenseURL = licenseURL;
	}
	public int getCode() 
	{
		return code;
	}
	public void setCode(int code) 
	{
		this.code = code;
	}
	public String getErrorStr() 
	{
		return errorStr;
	}
	public void setErrorStr(String errorStr) 
	{
		this.errorStr = errorStr;
	}

	public String getWRMDSID() 
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID) 
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMCustomAttrbitueCID() 
	{
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID) 
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}

	public String getWRMCustomAttrbitueDRMTYPE() 
	{
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE) {
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}
}
