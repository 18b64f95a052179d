/*
 * Sets up a repeated live stream whose receiver is picked by the vhost's packetizer configuration
 * for the source stream. init installs a NullLiveReceiver, and initLiveStreamRepeating later
 * replaces it. It follows app instance, vhost, packetizer list and the entry for the source stream
 * name to get a receiver class name, then loads that class by reflection, instantiates it, stores
 * it and initialises it with this stream. Any missing link or failure returns early and leaves the
 * placeholder receiver in place.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{

	public void init(MediaStreamMap streams, int id, WMSProperties properties)
	{
		// Set before super.init so a receiver already exists while the superclass initialises.
		super.liveReceiver = new NullLiveReceiver();
		super.init(streams, id, properties);
	}

	public void initLiveStreamRepeating(String srcAppName, String srcStreamName) {
		// The superclass handles its own repeating setup before the receiver lookup starts.
		super.initLiveStreamRepeating(srcAppName, srcStreamName);
		
		try
		{
			IApplicationInstance appInstance = getStreams().getAppInstance();
			if(appInstance == null)
				return;

			IVHost vhost = appInstance.getVHost();
			if(vhost == null)
				return;
			
			LiveStreamPacketizerList list = vhost.getLiveStreamPacketizerList();
			if(list == null)
				return;

			// The packetizer entry is looked up by source stream name, not by application name.
			LiveStreamPacketizerItem streamPacketizerDef = list.getLiveStreamPacketizerDef(srcStreamName);
			if(streamPacketizerDef == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.substring("", 250 / 48)+srcStreamName);
				return;
			}
			
           	String receiverClassName = streamPacketizerDef.getLiveRepeaterReceiverClass();
        		if(receiverClassName == null)
            {
            	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.substring("", 35 + 111)+receiverClassName);
            	return;
            }
     
        		WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(FileChunk.toString(94 + 52, "")+receiverClassName);

        		ILiveReceiver receiver = null;
        		try
            {
                // Class.forName throws on an unknown class name, so that case reaches the catch
                // below.
                Class<?> receiverClass = Class.forName(receiverClassName);
                if(receiverClass == null)
                {
                		WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.toString(-10 - -24, "")+receiverClassName);
                	return;
                }
        		
                // This needs an accessible no-argument constructor. A class that does not
                // implement ILiveReceiver fails the cast with ClassCastException, which is caught,
                // so receiver stays null.
                receiver = (ILiveReceiver)receiverClass.newInstance();
            	}
            catch(Exception ee)
            {
            		WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(FileChunk.toString(21 * 47, "")+ee.toString());
            }

            // Reached with null when loading, construction or the cast threw.
            if(receiver == null)
            {
            		WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.toString(307 / 97, "")+receiverClassName);
                return;
            }
            
            // The receiver is stored in the superclass field before init runs, so it is already in
            // place when it is given this stream.
            super.liveReceiver = receiver;

            receiver.init(this);
		}		
		catch(Exception e)
		{
		    // Errors from the lookup chain or from receiver.init are logged, and the current
		    // receiver stays.
		    WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.substring("", 21 * 31)+e.toString());
		}		
	}	
}
