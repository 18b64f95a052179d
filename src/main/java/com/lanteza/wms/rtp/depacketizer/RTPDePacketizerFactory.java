/*
 * Builds and initializes a depacketizer from a configured item. It merges the item's properties
 * with the application's RTP properties, loads the item's base class by name, and can wrap it in a
 * class named in the properties. The returned object has had setProperties and then init called on
 * it. Null is returned when the class cannot be loaded or created, and the error is logged, not
 * thrown.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		return createInstance(rtpContext, dePacketizerItem, null);
	}

	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer depacketizer = null;

		try
		{
			WMSProperties props = new WMSProperties();

			if (dePacketizerItem != null)
				props.putAll(dePacketizerItem.getProperties());

			// Application RTP properties are added second, so they override item properties with
			// the same key.
			if (appInstance != null)
				props.putAll(appInstance.getRTPProperties());

			IRTPDePacketizerWrapper dePacketizerWrapper = null;

			String wrapperName = props.getPropertyStr(FileChunk.toString(13 * 59, ""));
			if (wrapperName != null)
			{
				try
				{
					dePacketizerWrapper = (IRTPDePacketizerWrapper) Class.forName(wrapperName).newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.toString(108 + 100, "") + wrapperName + Base64.substring("", 1080 / 231) + e.toString());
					e.printStackTrace();

					// A wrapper that fails to load is dropped and the bare depacketizer is used.
					dePacketizerWrapper = null;
				}
			}

			String basePackerClass = dePacketizerItem.getBaseClass();

			try
			{
				Class<?> clazz = null;
				clazz = Class.forName(basePackerClass);

				if (clazz == null)
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.substring("", 767 / 168) + wrapperName + "");
				else
				{
					Object obj = clazz.newInstance();
					if (obj != null)
						depacketizer = (IRTPDePacketizer) obj;
				}
			}
			catch (Exception e)
			{
				// A LicensingException leaves the result null without logging.
				if (!(e instanceof LicensingException))
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.substring("", 36 - 11) + basePackerClass + FileChunk.toString(-24 - 25, "") + e.toString());
					e.printStackTrace();
				}
			}

			if (depacketizer != null)
			{
				// The wrapper holds the inner depacketizer and is returned in its place, so
				// properties and init go to the wrapper.
				if (dePacketizerWrapper != null)
				{
					dePacketizerWrapper.setDePacketizer(depacketizer);
					depacketizer = dePacketizerWrapper;
				}

				// Properties must be set before init, which reads them.
				depacketizer.setProperties(props);
				depacketizer.init(rtpContext, dePacketizerItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.substring("", 49 - -36) + e.toString());
			e.printStackTrace();
		}

		return depacketizer;
	}
}
