package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	/**
	 * Creates the definition's transcoder class for the stream and initialises it; returns null where the
	 * class cannot be created (its constructor refuses without a licence).
	 */
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem item)
	{
		// Any Throwable is logged with the definition's name and turned into a null return. This
		// covers class-loading and linkage errors as well as a failure inside init.
		try
		{
			ILiveStreamTranscoder transcoder = (ILiveStreamTranscoder)Class.forName(item.getTranscoderClass()).getDeclaredConstructor().newInstance();
			// The stream's name is passed as both name and alias.
			transcoder.init(stream.getName(), stream.getName(), stream.getStreams().getAppInstance(), item);
			return transcoder;
		}
		catch (Throwable e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).warn("LiveStreamTranscoderFactory.createInstance[" + item.getName() + "]: " + e.toString());
		}
		return null;
	}
}
