/*
 * Builds a media stream for a named stream type. It looks up the type's definition on the
 * application instance's virtual host, instantiates the definition's class by reflection, gives it
 * the application's packetizer, transcoder and DVR recorder lists, and then calls init. When the
 * definition names a play class, that class is also instantiated, initialised against the stream
 * and attached as its player. Failures are logged rather than thrown.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap streamMap, int streamId)
	{
		IMediaStream stream = null;
		IApplicationInstance appInstance = streamMap.getAppInstance();
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		// A null definition means the type is not configured. That case is logged and null is
		// returned.
		if(streamDef != null)
		{
			try
			{
				Class<?> streamClass = Class.forName(streamDef.getBaseClass());
				if(streamClass == null)
		    	{
					WMSLoggerFactory.getLogger(MediaStream.class).error(com.lanteza.util.Base64.substring("", 0x124 / 0x56)+streamDef.getBaseClass());
		    	}
		    	else
		    	{
					stream = (IMediaStream)streamClass.newInstance();
					if(stream == null)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.toString(75 + 56, "")+streamDef.getBaseClass());
					}
					else
					{
						// These setters run before init, and the player is created only after
						// init, so the player's init receives a stream that has already been
						// initialised.
						stream.setStreamType(streamType);
						stream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						stream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
						stream.setDvrRecorderList(appInstance.getDvrRecorderList());
						stream.init(streamMap, streamId, streamDef.getProperties());
						
						String playClassStr = streamDef.getPlayClass();
						// A null or empty play class name means no player is attached.
						if(playClassStr != null && playClassStr.length() != 0)
						{
							Class<?> playClass = Class.forName(playClassStr);
					    	if(playClass == null)
					    	{
					    		WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.substring("", 0xd9 / 0x30) + playClassStr);
					    	}
					    	else
					    	{
					    		IMediaStreamPlay player = (IMediaStreamPlay) playClass.newInstance();
					    		if(player == null)
					    		{
					    			WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.toString(3 * 0x0d, "") + playClassStr);
					    		}
					    		else
					    		{
					    			player.init(stream, streamMap);
					    			stream.setPlayer(player);
					    		}
					    	}
						}
					}
				}
			} 
			catch (Exception exc)
			{
				// If the play-class step fails, the stream that was already initialised is still
				// returned, with no player. A failure before instantiation leaves the result null.
				WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.toString(29 * 3, "") + streamType + Base64.substring("", 78 - 15) + exc.toString());
				exc.printStackTrace();
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.substring("", 21 * 29) + streamType);
		}
		return stream;
		
	}
}
