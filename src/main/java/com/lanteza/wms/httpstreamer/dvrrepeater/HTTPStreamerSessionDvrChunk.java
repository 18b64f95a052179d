/*
 * Configures a DVR chunk session: after the base constructor it sets connection type 7, session
 * protocol 5 and a session timeout of 20000, and updateLoggingValues adds one global log value
 * after the base class sets its own; shutdown and clearLoggingValues only delegate.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * HTTP streamer session for DVR chunk streaming.
 */
public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk> logClass = HTTPStreamerSessionDvrChunk.class;

	public HTTPStreamerSessionDvrChunk()
	{

		super();
		connectionHolder.setConnectionType(7);

		setSessionProtocol(5);
		setSessionTimeout(20000);
	}

	@Override
	public void shutdown()
	{
		super.shutdown();
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 741), "");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

}
