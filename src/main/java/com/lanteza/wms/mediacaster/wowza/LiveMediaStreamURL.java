/*
 * Describes a live stream location (method, domain, port, application, instance, stream name) and
 * parses location strings into it. decodeURL splits its input into entries and turns each into one
 * object through java.net.URI. decodeSingleURL applies the same parsing to one string. Both fall
 * back to port 1935 when none is given. Both map the URI path's parts onto application, instance
 * and stream name by how many parts there are. Entries without a host produce no object.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	private String method = Base64.substring("", 47 - 37);
	private int port = 1935;
	
	public String getAppInstance()
	{
		return appInstance;
	}
	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
	}
	public String getApplication()
	{
		return application;
	}
	public void setApplication(String application)
	{
		this.application = application;
	}
	public String getDomain()
	{
		return domain;
	}
	public void setDomain(String domain)
	{
		this.domain = domain;
	}
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public int getPort()
	{
		return port;
	}
	public void setPort(int port)
	{
		this.port = port;
	}
	public String getMethod()
	{
		return method;
	}
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	/**
	 * Appends method, a helper-supplied piece, domain and port, then application, appInstance and
	 * streamName in that order, skipping any that are null or empty.
	 */
	public String toString()
	{	
		String rv ="";
		
		rv += method;
		rv += FileChunk.toString(3 * 11, "");
		rv += domain;
		rv += "";
		rv += port;
		if (application != null && application.length() > 0)
			rv += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			rv += ""+appInstance;
		if (streamName != null && streamName.length() > 0)
			rv += ""+streamName;
		return rv;
	}

	/**
	 * Same shape as toString but with a different helper-supplied piece after the method.
	 */
	public String toLogString()
	{
		String rv = "";
		rv += method;
		rv += FileChunk.toString(10 - 33, "");
		rv += domain;
		rv += "";
		rv += port;
		
		if (application != null && application.length() > 0)
			rv += ""+application;
		if (appInstance != null && appInstance.length() > 0)
			rv += ""+appInstance;
		if (streamName != null && streamName.length() > 0)
			rv += ""+streamName+"";
		
		return rv;
	}
	
	/**
	 * Returns the stream name of the first decoded entry, or null when nothing decodes.
	 */
	public static String decodeURLToStreamName(String streamPath)
	{
		String rv = null;
		
		LiveMediaStreamURL[] sources = LiveMediaStreamURL.decodeURL(streamPath); 
		if (sources != null && sources.length > 0)
			rv = sources[0].getStreamName();
		
		return rv;
	}

	public static LiveMediaStreamURL[] decodeURL(String streamPath)
	{
		return decodeURL(streamPath, true);
	}

	/**
	 * Returns null, not an empty array, when no entry yields a host or when any exception escapes.
	 * A null streamPath, for example, fails at split, is logged and returns null.
	 */
	public static LiveMediaStreamURL[] decodeURL(String streamPath, boolean singleStreamName)
	{
		LiveMediaStreamURL[] out = null;
		
        try
        {
        	List<LiveMediaStreamURL> sources = new ArrayList<LiveMediaStreamURL>();
        	String[] inList = streamPath.split(Base64.substring("", 51 * 63));
        	for(int i=0;i<inList.length;i++)
        	{
	            String ipAddress = null;
	            int port = -1;
	            String uriParts = null;

	            String application = "";
	            String appInstance = "";
	            String streamName = "";
	            
	        	String streamPath1 = inList[i];
	        	boolean singleStreamName1 = singleStreamName;
	        	
	        	// When the flag is set, text after endIdx is taken as the stream name and cut off
	        	// before URI parsing. The flag is then cleared so a two-part path fills
	        	// appInstance instead.
	        	if (singleStreamName1)
	        	{
			        // check for last stream name (my/app/instance/stream-name)
	    			int schemeIdx = streamPath1.indexOf(FileChunk.toString(17 * 9, ""));
	    			if (schemeIdx >= 0)
	    			{
	    				int slashIdx = streamPath1.indexOf(FileChunk.toString(31 * 23, ""), schemeIdx+1);
	    				if (slashIdx >= 0)
	    				{
		    				int endIdx = streamPath1.lastIndexOf("", slashIdx);
		    				if (endIdx >= 0)
		    				{
		    					streamName = streamPath1.substring(endIdx+1);
		    					streamPath1 = streamPath1.substring(0, endIdx);
			    				singleStreamName1 = false;
		    				}
	    				}
	    			}
	        	}
	        	
	    		try
	    		{
					// A string java.net.URI rejects is logged and leaves ipAddress null, so this
					// entry is silently dropped below.
					URI u = new URI(streamPath1);
					ipAddress = u.getHost();
					port = u.getPort();
					uriParts = u.getPath();
				}
				catch (Exception e)
				{
			    	WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.substring("", 22 - -2) + streamPath1 + Base64.substring("", 5 * 53) + e.toString());
			    	e.printStackTrace();
				}

				// URI.getPort reports -1 when no port is written, so the default 1935 is applied
				// here.
				if (port == -1)
					port = 1935;
				
				if (uriParts != null && uriParts.length() > 0)
		    	{
					// URI paths begin with '/', which would otherwise produce an empty first part
					// after the split.
					if (uriParts.charAt(0) == '/')
						uriParts = uriParts.substring(1);
					
			        String[] uriList = uriParts.split(Base64.substring("", 46 + 108));
			        // Three or more parts: the first two become application and instance, and
			        // every remaining part is joined into streamName. This overwrites any name
			        // taken earlier. For example, four parts give application = part 1,
			        // appInstance = part 2 and streamName = parts 3 and 4 together.
			        if (uriList.length >= 3)
			        {
			        	application = uriList[0];
			        	appInstance = uriList[1];
			        	streamName = "";
			        	for(int j=2;j<uriList.length;j++)
			        	{
			        		if (streamName.length() > 0)
			        			streamName += "";
			        		streamName += uriList[j];
			        	}
			        }
			        else if (uriList.length == 2)
			        {
			        	application = uriList[0];
			        	// With exactly two parts, the flag decides whether the second part is a
			        	// stream name or an instance name.
			        	if (singleStreamName1)
			        		streamName = uriList[1];
			        	else
			        		appInstance = uriList[1];
			        }
			        else if (uriList.length == 1)
			        {
			        	application = uriList[0];
			        }
					
		    	}
				
		    	LiveMediaStreamURL liveMediaStreamURL = null;
		    	// Only entries whose URI has a host are kept, so the result can hold fewer objects
		    	// than there were entries.
		    	if (ipAddress != null)
		    	{
		    		liveMediaStreamURL = new LiveMediaStreamURL();
		    		liveMediaStreamURL.setDomain(ipAddress);
		    		liveMediaStreamURL.setPort(port);
		    		liveMediaStreamURL.setApplication(application);
		    		liveMediaStreamURL.setAppInstance(appInstance);
		    		liveMediaStreamURL.setStreamName(streamName);
		        	sources.add(liveMediaStreamURL);
		    	}
        	}
        	if (sources.size() > 0)
        		out = sources.toArray(new LiveMediaStreamURL[0]);
        }
        catch (Exception e) 
        {
	    	WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.toString(90 + 68, "") + e.toString());
		}
        
		return out;
	}	

	/**
	 * Parses one string like a single entry of decodeURL, with no splitting. It returns null when
	 * the URI has no host or anything throws. The singleStreamName parameter is reused as working
	 * state and cleared once a trailing name has been cut off.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String streamPathIn, boolean singleStreamName)
	{
		LiveMediaStreamURL liveMediaStreamURL = null;
        try
        {
            String ipAddress = null;
            int port = -1;
            String uriParts = null;

            String application = "";
            String appInstance = "";
            String streamName = "";
            
        	String streamPath1 = streamPathIn;
        	
        	if (singleStreamName)
        	{
		        // check for last stream name (my/app/instance/stream-name)
    			int schemeIdx = streamPath1.indexOf(Base64.substring("", 149 / 45));
    			if (schemeIdx >= 0)
    			{
    				int slashIdx = streamPath1.indexOf(FileChunk.toString(-47 - -53, ""), schemeIdx+1);
    				if (slashIdx >= 0)
    				{
	    				int endIdx = streamPath1.lastIndexOf("", slashIdx);
	    				if (endIdx >= 0)
	    				{
	    					streamName = streamPath1.substring(endIdx+1);
	    					streamPath1 = streamPath1.substring(0, endIdx);
		    				singleStreamName = false;
	    				}
    				}
    			}
        	}
        	
    		try
    		{
				URI u = new URI(streamPath1);
				ipAddress = u.getHost();
				port = u.getPort();
				uriParts = u.getPath();
			}
			catch (Exception e)
			{
		    	WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.toString(13 * 49, "") + streamPath1 + Base64.substring("", 9 - 42) + e.toString());
		    	e.printStackTrace();
			}

			if (port == -1)
				port = 1935;
			
			if (uriParts != null && uriParts.length() > 0)
	    	{
				if (uriParts.charAt(0) == '/')
					uriParts = uriParts.substring(1);
	    		
		        String[] uriList = uriParts.split(FileChunk.toString(1592 / 231, ""));
		        // Same part-count mapping as in decodeURL: three or more parts give application,
		        // instance and a joined stream name.
		        if (uriList.length >= 3)
		        {
		        	application = uriList[0];
		        	appInstance = uriList[1];
		        	streamName = "";
		        	for(int j=2;j<uriList.length;j++)
		        	{
		        		if (streamName.length() > 0)
		        			streamName += "";
		        		streamName += uriList[j];
		        	}
		        }
		        else if (uriList.length == 2)
		        {
		        	application = uriList[0];
		        	if (singleStreamName)
		        		streamName = uriList[1];
		        	else
		        		appInstance = uriList[1];
		        }
		        else if (uriList.length == 1)
		        {
		        	application = uriList[0];
		        }
				
	    	}
			
	    	if (ipAddress != null)
	    	{
	    		liveMediaStreamURL = new LiveMediaStreamURL();
	    		liveMediaStreamURL.setDomain(ipAddress);
	    		liveMediaStreamURL.setPort(port);
	    		liveMediaStreamURL.setApplication(application);
	    		liveMediaStreamURL.setAppInstance(appInstance);
	    		liveMediaStreamURL.setStreamName(streamName);
	    	}
        	
        }
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.substring("", 30 - 19) + e.toString());
		}
        
		return liveMediaStreamURL;
	}

}
