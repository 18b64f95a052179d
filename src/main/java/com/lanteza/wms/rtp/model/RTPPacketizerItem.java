/*
 * Holds a packetizer class name and builds a fresh packetizer from it by reflection on each
 * getInstance call, initializing it with the application instance and RTP session.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	
	public RTPPacketizerItem(String className)
	{
		this.className = className;
	}
	
	/**
	 * Returns null if the class cannot be loaded or constructed (a public no-argument constructor
	 * is needed) or is not an IRTPPacketizer; if init throws, the created object is still
	 * returned. Errors are logged without a stack trace.
	 */
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer instance = null;
		
		try
		{
			Class cls = Class.forName(this.className);
			if (cls != null)
			{
				instance = (IRTPPacketizer)cls.newInstance();
				instance.init(appInstance, rtpSession);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(FileChunk.toString(104 + 92, "") + e.toString());
		}
		
		return instance;
	}
}
