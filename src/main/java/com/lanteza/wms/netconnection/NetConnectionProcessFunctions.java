/*
 * Routes each completed request function on a connection to a handler chosen by its numeric type.
 * Types 18 and 15 go to the stream named by the call's source id. Types 20 and 17 are first
 * checked by their leading AMF string: two specific values go to the connection's pending call
 * results, and anything else goes to a stream or to the connection itself. Every other type is
 * only logged.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	/**
	 * callList must hold only RequestFunction objects, because each element is cast without a
	 * check.
	 */
	public static void processFunctions(INetConnection netConnection, List callList)
	{
    	MediaStreamMap streamMap = netConnection.getStreams();

    	int netConnectionId = netConnection.getNetConnectionId();
		int clientId = netConnection.getClientId();
		
		int i = 0;
    	Iterator li= callList.iterator();
    	while (li.hasNext())
    	{
    		i++;
	        RequestFunction call = (RequestFunction)li.next();

	        // Calls that are still partial are skipped in this pass.
	        if (call.isPartial())
	        	continue;
	    	
	    	if (call.getType() == 18 || 
	    			call.getType() == 15)
	        {
	    		int streamId = call.getSrc();
	    		// Only positive source ids address a stream. A call of type 18 or 15 with id 0 or
	    		// below is dropped with no fallback.
	    		if (streamId > 0)
	    		{
	    			IMediaStream stream = streamMap.getStream(netConnection, streamId);
	    			if (stream != null)
	    			    stream.handleCallback(call);
	    		}
	        }
	        else if (call.getType() == 20 || call.getType() == 17)
	        {
	        	AMFDataList message = call.getMessage(); 
		        if (message != null)
		        {
			        // Only the first element of the message decides the routing. If it is not a
			        // string, the call is dropped silently.
			        AMFData data = message.get(0);	            
			        if (data.getType() == AMFData.DATA_TYPE_STRING)
			        {
			            String value = (String)data.getValue();
			            // call results are routed to the pending result handlers
			            if (value.equals(FileChunk.toString(377/113, "")) || value.equals(FileChunk.toString(25*11, "")))
			            	netConnection.getCallResults().handleResult(netConnection, call, message);
			            else
			            {
				    		int streamId = call.getSrc();
				    		// This branch differs from the type 18/15 branch: a non-positive
				    		// source id here falls back to the connection-level callback.
				    		if (streamId > 0)
				    		{
				    			IMediaStream stream = streamMap.getStream(netConnection, streamId);
				    			if (stream != null)
				    			    stream.handleCallback(call);
				    		}
				    		else
				    			netConnection.handleCallback(call);
			            }
			        }
		        }
	        }
			else
			{
				// The log line joins the connection id and client id with no separator between
				// them, then adds a byte dump of the raw call data.
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.substring("",4-30)+netConnectionId+""+clientId+Base64.substring("",37*51)+DebugUtils.formatBytes(call.getData())+"\n");				
			}
		}
	}    		
}
