/*
 * Matches call results coming back from a client to the callbacks registered when the calls were
 * sent. add stores a callback under the next integer id, and handleResult looks that id up,
 * removes it and invokes the callback.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 0x00000001;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	
	private Map results = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	
	public ClientCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public ClientCallResults(int minIndex)
	{
		initResultIndex(minIndex);
	}

	private final void initResultIndex(int minIndex)
	{
		resultIndex = minIndex;
	}
	
	public synchronized int add(IModuleCallResult aResult)
	{
		// Ids are consecutive from the starting index; e.g. constructed with 5, two adds return 5
		// and 6 and leave the counter at 7. Past Integer.MAX_VALUE it wraps to negative values.
		int index = resultIndex;
		results.put(new Integer(index), aResult);
		resultIndex++;
		return index;
	}

	public void handleResult(IClient aClient, RequestFunction aRequestResultListener, AMFDataList aDataList)
	{
		IModuleCallResult result = null;
		synchronized(this)
		{
			// Element 1 must hold a Double, which is truncated to int; e.g. 7.0 becomes id 7.
			Integer resultId = new Integer(((Double)aDataList.get(1).getValue()).intValue());
			result = (IModuleCallResult) results.get(resultId);
			if (result != null)
			{
				results.remove(resultId);		
			}
			else
			{
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(Base64.substring("", 88 - 21)+resultId);
			}
		}
		// Runs after the lock is released, so onResult does not hold this object's monitor.
		if (result != null)
		{
			result.onResult(aClient, aRequestResultListener, aDataList);
		}
	}

	public int getResultIndex()
	{
		return resultIndex;
	}
	
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
