/*
 * Queues outgoing ResponseFunction objects and writes them to a stream in arrival order. Every
 * access to the queue is synchronized on the Vector itself. The output method takes entries from
 * the queue while holding the lock, then writes them after the lock is released, so the lock is
 * not held during stream I/O.
 */
package com.lanteza.wms.response;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ResponseFunctions
{
	private Vector<ResponseFunction> functions = new Vector<ResponseFunction>();
	
	public ResponseFunctions()
	{

	}
	
	public void add(ResponseFunction responseFunction)
	{
		synchronized(functions)
		{
			functions.add(responseFunction);
		}
	}
	
	public void clear()
	{
		synchronized(functions)
		{
			functions.clear();
		}
	}
	
	public boolean isPending()
	{
		synchronized(functions)
		{
			if (functions.size()>0)
				return true;
		}
		
		return false;
	}
	
	public int output(OutputStream output, int outputChunkSize)
	{
		List<ResponseFunction> pendingFunctions = new ArrayList<ResponseFunction>();
		
		synchronized(functions)
		{
			while (functions.size()>0)
			{
				ResponseFunction function = functions.remove(0);
				pendingFunctions.add(function);

				// A function with doBreak set is still written, but it stops the drain, leaving
				// later entries queued for the next output call.
				if (function.doBreak)
					break;
			}
		}
		
		int rc=0;
		try
		{
			if (pendingFunctions.size() > 0)
			{
				for(ResponseFunction function:pendingFunctions)
				{
					// The return value is the total of the byte counts that each write reports.
					rc += function.write(output,outputChunkSize);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ResponseFunctions.class).error(FileChunk.toString(15 * 35, "b{{`df)4")+ex.toString());
		}
		
		return rc;
	}
}
