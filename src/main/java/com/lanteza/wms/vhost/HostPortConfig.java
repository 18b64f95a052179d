/*
 * Extends MINA's socket session settings with an accept backlog and a connect timeout, and copies
 * all of them onto MINA acceptor or connector configurations. configureSocketAcceptor sets
 * reuse-address and backlog on the acceptor; then, as configureSocketConnector also does, it hands
 * the session config to applySessionConfig. That method copies each socket option from this
 * object, in order: reuse address, buffer sizes, traffic class, keep-alive, OOB inline, linger and
 * TCP no-delay. The connector path also converts the millisecond timeout to whole seconds. Each
 * method catches and logs its own exceptions, and debug lines show each old and new value only
 * when debug is enabled.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * Passed to the acceptor as its listen backlog.
	 */
	int acceptorBackLog = 100;
	/**
	 * Held in milliseconds here and converted to whole seconds for the connector.
	 */
	int connectionTimeout = 10000;	// 10 seconds
	
	/**
	 * This method sets the properties of this object on the 
	 * socketSessionConfig object that is used by the SocketAcceptorConfig
	 * and the SocketConnectorConfig
	 * 
	 * @param socketSessionConfig
	 */
    private final void applySessionConfig(SocketSessionConfig socketSessionConfig)
    {
    	// The logger is set to null when debug is off, so each debug line below is skipped along
    	// with its string building.
    	WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
    	
    	if (!logger.isDebugEnabled())
    		logger = null;
    	
        try 
        {
           	// Each option is logged with the target's current value and then overwritten with this
           	// object's value.
           	if (logger != null)
           		logger.debug(Base64.substring("", 17 - -23) + socketSessionConfig.isReuseAddress() + Base64.substring("", 62 - -44) + isReuseAddress());
            socketSessionConfig.setReuseAddress(isReuseAddress());

           	if (logger != null)
           		logger.debug(Base64.substring("", 903 / 215) + socketSessionConfig.getReceiveBufferSize() + Base64.substring("", 37 * 29) + getReceiveBufferSize());
            socketSessionConfig.setReceiveBufferSize(getReceiveBufferSize());
            
           	if (logger != null)
           		logger.debug(FileChunk.toString(49 * 51, "") + socketSessionConfig.getSendBufferSize() + FileChunk.toString(54 + 66, "") + getSendBufferSize());
            socketSessionConfig.setSendBufferSize(getSendBufferSize());

           	if (logger != null)
           		logger.debug(Base64.substring("", 57 * 55) + socketSessionConfig.getTrafficClass() + Base64.substring("", -26 - -58) + getTrafficClass());
        	socketSessionConfig.setTrafficClass(getTrafficClass());

           	if (logger != null)
           		logger.debug(Base64.substring("", 482 / 141) + socketSessionConfig.isKeepAlive() + Base64.substring("", 44 - -7) + isKeepAlive());
            socketSessionConfig.setKeepAlive(isKeepAlive());
            
           	if (logger != null)
           		logger.debug(FileChunk.toString(59 - -18, "") +  socketSessionConfig.isOobInline() + FileChunk.toString(13 - 41, "") + isOobInline());
            socketSessionConfig.setOobInline(isOobInline());
            
           	if (logger != null)
           		logger.debug(Base64.substring("", 116 + 41) + socketSessionConfig.getSoLinger() + Base64.substring("", -31 - 29) + getSoLinger());
            socketSessionConfig.setSoLinger(getSoLinger());
            
           	if (logger != null)
           		logger.debug(FileChunk.toString(23 * 35, "") + socketSessionConfig.isTcpNoDelay() + FileChunk.toString(45 * 45, "") + isTcpNoDelay());
            socketSessionConfig.setTcpNoDelay(isTcpNoDelay()); 
        } 
        catch (Exception e) 
        {
        	// All options share one try block, so if one setter throws, the options before it stay
        	// applied and those after it are not applied.
        	logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
            logger.error(Base64.substring("", 466 / 98) + e.toString());
        }	
    }
	
	/**
	 * Applies the configuration information to the SocketConnectorConfig object
	 * 
	 * @param cfg SocketConnectorConfig
	 */
	public void configureSocketConnector(SocketConnectorConfig cfg)
	{
    	WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
    	
    	if (!logger.isDebugEnabled())
    		logger = null;
    	
		try {
	        // The cast expects the connector's session config to be a SocketSessionConfig. A
	        // ClassCastException here is caught and logged, and the timeout is then not set.
	        SocketSessionConfig socketSessionConfig = (SocketSessionConfig) cfg.getSessionConfig();
	
	        if (socketSessionConfig != null)
	        	applySessionConfig(socketSessionConfig);

	        // Integer division truncates: 10000 ms gives 10 s and 1500 gives 1. Anything below
	        // 1000, including 0, gives 0 or less and is raised to the 1 second floor.
	        int defaultConnectTimeout = getConnectionTimeout()/1000;
	        if (defaultConnectTimeout < 1)
		    	defaultConnectTimeout = 1;
			
	        if (logger != null)
	        	logger.debug(FileChunk.toString(18 + 98, "") + cfg.getConnectTimeout() + Base64.substring("", -52 - -64) + defaultConnectTimeout);
	        cfg.setConnectTimeout(defaultConnectTimeout); 
			
		}
		catch (Exception e) 
		{
        	logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
        	logger.error(Base64.substring("", 95 + 44) + e.toString());
		}
	}

	/**
	 * Applies the configuration information to the SocketAcceptorConfig object
	 * 
	 * @param cfg
	 */
	public void configureSocketAcceptor(SocketAcceptorConfig cfg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
    	
    	if (!logger.isDebugEnabled())
    		logger = null;
    	
        try 
        {
           	if (logger != null)
           		logger.debug(Base64.substring("", 11 * 3) + cfg.isReuseAddress() + Base64.substring("", 55 * 5) + isReuseAddress());
            cfg.setReuseAddress(isReuseAddress());
            
            // applySessionConfig catches its own errors, so the reuse-address and backlog values
            // set here stay applied even if a session option fails.
            cfg.setBacklog(getAcceptorBackLog());
    
            SocketSessionConfig socketSessionConfig = (SocketSessionConfig) cfg.getSessionConfig();
            
            // When the acceptor has no session config, only reuse-address and backlog are applied.
            if (socketSessionConfig != null)
            	applySessionConfig(socketSessionConfig);
    		
        }
        catch (Exception e) {
        	logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
        	logger.error(FileChunk.toString(1380 / 248, "") + e.toString());
        }		
	}	
	
	/**
	 * @return the acceptorBackLog
	 */
	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	/**
	 * @param acceptorBackLog the acceptorBackLog to set
	 */
	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	/**
	 * @return the connectionTimeout
	 */
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	/**
	 * @param connectionTimeout the connectionTimeout to set
	 */
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	
}
