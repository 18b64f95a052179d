/*
 * Creates the RTCP sender for a packetizer. A class named in the application's RTP properties is
 * loaded and instantiated by reflection; if none is named, RTPPacketizerRTCPSender is used. The
 * sender is initialized with the application instance, session and packetizer before it is
 * returned.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory 
{
	/**
	 * Returns null with a warning when the named class can't be loaded, instantiated or cast, and
	 * null with an error log if the property lookup or init throws.
	 */
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		
		try
		{
			String rtcpClassStr = appInstance.getRTPProperties().getPropertyStr(FileChunk.toString(19*37,""), null);
			if (rtcpClassStr!=null)
			{
				try
				{
					// The named class must have a no-argument constructor and implement
					// IRTPPacketizerRTCPSender.
					Class<?> rtcpClass = Class.forName(rtcpClassStr);
					if (rtcpClass!=null)
						rtcpSender = (IRTPPacketizerRTCPSender)rtcpClass.newInstance();
				}
				catch(Exception e)
				{}
			}
			else
			{
				rtcpSender = new RTPPacketizerRTCPSender();
			}
			
			
			if (rtcpSender!=null)
				rtcpSender.init(appInstance, rtpSession, packetizer);
			else
			{
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(FileChunk.toString(43+78,"")+rtcpClassStr);
			}
		}
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(new StringBuilder(Base64.substring("",32+57)).append(e.toString()).toString());
        }

		return rtcpSender;
	}
	
}
