package com.lanteza.wms.request;

/**
 * An RTMPT request that arrived out of sequence, held until the requests before it arrive.
 */
public class RequestRTMPTHolder
{
	/**
	 * -1 is the value before a sequence number is set.
	 */
	public long sequence = -1;
	public int reqType = 0;
	public byte[] buffer = null;
}
