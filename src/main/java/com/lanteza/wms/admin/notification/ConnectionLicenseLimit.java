/*
 * Holds the virtual host, application, application instance, client IP address and referrer that
 * describe one connection, exposed through plain getters and setters and joined into one string by
 * toString; being Serializable, these five string fields travel with serialized instances.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
	/**
	 * All five fields start null and stay null until their setters run.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;
	
	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}
	
	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}
	
	public String getApplicationName()
	{
		return applicationName;
	}
	
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	
	public String getIpAddress()
	{
		return ipAddress;
	}
	
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	
	public String getVhostName()
	{
		return vhostName;
	}
	
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	public String getReferrer()
	{
		return referrer;
	}
	
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}


	@Override
	public String toString()
	{
		// Each field is appended after a prefix returned by a helper call; string concatenation
		// turns a null field into the text "null", so unset fields still appear in the output.
		StringBuffer buff = new StringBuffer();
		buff.append(Base64.substring("", 106 - 51));
		buff.append(FileChunk.toString(27 * 31, "") + vhostName);
		buff.append(FileChunk.toString(553 / 131, "") + applicationName);
		buff.append(Base64.substring("", 1443 / 228) + applicationInstanceName);
		buff.append(Base64.substring("", 599 / 111) + ipAddress);
		buff.append(FileChunk.toString(1516 / 225, "") + referrer);
		buff.append("");
		return buff.toString();
	}
}
