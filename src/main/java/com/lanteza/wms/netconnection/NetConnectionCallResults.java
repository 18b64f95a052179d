/*
 * Keeps callbacks waiting for replies to outgoing calls, each under an integer result index that
 * add hands out in rising order. handleResult reads the index from the reply, removes the entry
 * under this object's lock, and runs the callback only after the lock is released, so each index
 * is answered at most once.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults
{

	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448; 
	private Map pendingResults = new HashMap();
	/**
	 * The no-argument constructor starts at RESULTINDEX_SERVER2CLIENT, so the first add returns
	 * 120781448 and the second 120781449. Past Integer.MAX_VALUE the increment wraps to negative
	 * values.
	 */
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
		
	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);		
	}

	public NetConnectionCallResults(int resultIndex)
	{
		initResultIndex(resultIndex);		
	}
	
	private final void initResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
	
	public synchronized int add(INetConnectionCallResult res)
	{
		int r = resultIndex;
		pendingResults.put(new Integer(r), res);
		resultIndex++;
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.toString(31 - 21, "") + r);
		return r;
	}
	
	public void handleResult(INetConnection netConnection, RequestFunction function, AMFDataList arguments)
	{
		INetConnectionCallResult result = null;
		synchronized(this)
		{	
			// The reply must carry its index as a Double in argument 1, or the cast throws; a
			// fractional value is truncated by intValue.
			Integer r = new Integer(((Double)arguments.get(1).getValue()).intValue());	
			result = (INetConnectionCallResult)pendingResults.get(r);
			if (result != null)
			{
				pendingResults.remove(r);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.substring("", 637 / 142)+netConnection.getNetConnectionId()+FileChunk.toString(45 * 53, "")+r);
			}
			else
			{
				// An unknown or already answered index is only logged, and no callback runs.
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(Base64.substring("", 137 / 37)+netConnection.getNetConnectionId()+FileChunk.toString(69 + 11, "")+r);
			}
		}
		if (result != null)
			result.onResult(netConnection, function, arguments);
	}

	public int getResultIndex() {
		return resultIndex;
	}

	public void setResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}
		
}
