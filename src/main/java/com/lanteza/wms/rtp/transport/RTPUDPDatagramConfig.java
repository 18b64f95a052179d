/*
 * Extends the MINA datagram session config with multicast settings: a receive timeout, a
 * bind-to-address flag, a maximum datagram size and an interface address. configureSessionConfig
 * copies the reuse-address, buffer size and traffic class values from this object onto another
 * MINA session config. It logs each old and new value at debug level.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.support.DatagramSessionConfigImpl;

public class RTPUDPDatagramConfig extends DatagramSessionConfigImpl
{
	/**
	 * In milliseconds. RTPUDPListener uses it as its socket receive timeout, so that loop wakes at
	 * least this often (250 ms by default) to send queued writes and check for quit.
	 */
	private int multicastTimeout = 250;
	private boolean multicastBindToAddress = true;
	/**
	 * RTPUDPListener allocates a buffer of this size for each datagram; DatagramSocket truncates
	 * longer datagrams to this length.
	 */
	private int datagramMaximumPacketSize = 8192;		// max size of a received udp datagram
	private String multicastInterfaceAddress = null;

	@Override
	public RTPUDPDatagramConfig clone()
	{
		// The cast relies on the superclass clone returning an object of this class.
		return (RTPUDPDatagramConfig)super.clone();
	}
	
	public void configureSessionConfig(DatagramSessionConfig config)
	{
	    WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
	    // With debug off the logger becomes null, so the string building in the debug messages
	    // below is skipped entirely.
	    if(!logger.isDebugEnabled())
	    	logger = null;
	    
	    try
	    {
	    	if(logger != null)
	    		logger.debug(Base64.substring("", 19 * 59)+config.isReuseAddress()+FileChunk.toString(55 * 59, "")+isReuseAddress());
	    	// Each setting is logged with the target's current value and the new value before it
	    	// is copied.
	    	config.setReuseAddress(isReuseAddress());
	
	    	if(logger != null)
	    		logger.debug(FileChunk.toString(17 * 37, "")+config.getReceiveBufferSize()+FileChunk.toString(61 * 55, "")+getReceiveBufferSize());
	    	config.setReceiveBufferSize(getReceiveBufferSize());
	    	
	    	if(logger != null)
	    		logger.debug(FileChunk.toString(-18 - 44, "")+config.getSendBufferSize()+Base64.substring("", 59 - 9)+getSendBufferSize());
	    	config.setSendBufferSize(getSendBufferSize());
	
	    	if(logger != null)
	    		logger.debug(Base64.substring("", 55 * 27)+config.getTrafficClass()+Base64.substring("", -36 - 34)+getTrafficClass());
	    	config.setTrafficClass(getTrafficClass());
	
	    }
	    catch(Exception err)
	    {
	    	// An exception stops the copying, so settings after the failing one keep their
	    	// previous values; the error is logged, not rethrown.
	    	WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.substring("", -66 - -17)+err.toString());
	    }
	}

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}
}
