/*
 * Sets up a live play stream whose player is picked by the vhost's packetizer configuration for
 * the source stream. init installs a NullLivePlayer, and initLiveStreamRepeating later replaces
 * it. It follows app instance, vhost, packetizer list and the entry for the source stream name to
 * get the repeater player class name, then loads that class by reflection, instantiates it as an
 * ILivePlayer, stores it and initialises it with the parent stream and stream map. Any missing
 * link or failure returns early and leaves the placeholder player in place.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		// Set before super.init so a player already exists while the superclass initialises.
		super.player = new NullLivePlayer();
		super.init(stream, streams);
	}

	public void initLiveStreamRepeating(String srcAppName, String srcStreamName) {
		super.initLiveStreamRepeating(srcAppName, srcStreamName);

		try
		{
			// The app instance is reached through the parent stream's map.
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			if(appInstance == null)
				return;

			IVHost vhost = appInstance.getVHost();
			if(vhost == null)
				return;
			
			LiveStreamPacketizerList list = vhost.getLiveStreamPacketizerList();
			if(list == null)
				return;

			LiveStreamPacketizerItem streamPacketizerDef = list.getLiveStreamPacketizerDef(srcStreamName);
			if(streamPacketizerDef == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.substring("", 9 * 45)+srcStreamName);
				return;
			}
			
           	// This reads the player class setting, not the receiver class used by the buffer
           	// variant.
           	String receiverClassName = streamPacketizerDef.getLiveRepeaterPlayerClass();
        		if(receiverClassName == null)
            {
            	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.toString(14 + 39, "")+receiverClassName);
            	return;
            }
     
        		WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(Base64.substring("", 519 / 90)+receiverClassName);

        		ILivePlayer receiver = null;
        		try
            {
                // An unknown class name throws here, so that case reaches the catch below.
                Class<?> receiverClass = Class.forName(receiverClassName);
                if(receiverClass == null)
                {
                		WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.toString(418 / 95, "")+receiverClassName);
                	return;
                }
        		
                // This needs an accessible no-argument constructor. A class that is not an
                // ILivePlayer fails the cast, which is caught, so receiver stays null.
                receiver = (ILivePlayer)receiverClass.newInstance();
            	}
            catch(Exception ee)
            {
            		WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.toString(107 - 70, "")+ee.toString());
            }

            // Reached with null when loading, construction or the cast threw.
            if(receiver == null)
            {
            		WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.substring("", 90 + 32)+receiverClassName);
                return;
            }
            
            // The player is stored before its init call, and init receives the parent stream and
            // this play's stream map.
            super.player = receiver;

            receiver.init(this.parent, this.streams);
		}		
		catch(Exception e)
		{
			// Errors from the lookup chain or from player init are logged, and the current player
			// stays.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.substring("", 100 - 23)+e.toString());
		}		
	}	
}
