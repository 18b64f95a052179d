/*
 * Holds the listening endpoint of one host port: bind address, port number, processor count, SSL
 * settings, socket tuning through a HostPortConfig, attached HTTP providers and a suspended flag.
 * The bind address is resolved when setDomainName or setIpAddress is called, and an empty string
 * clears it. The last of the two setters called decides the address. The string forms prefer the
 * domain name over the IP address and fall back to a fixed text when no address is resolved.
 * configureSocketAcceptor passes acceptor settings through to the held HostPortConfig.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	
	/**
	 * Null means no specific address; only the two address setters below change it.
	 */
	private InetAddress address = null;
	private int processorCount = 1;
	
	private String domainName = null;
	private String ipAddress = null;
	private HostPortConfig configuration = new HostPortConfig();
	
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	/**
	 * Stays null until the first adapter ID is added, so getHTTPStreamerAdapterIDs can return
	 * null.
	 */
	private List<String> httpStreamerAdapterIDs = null;
	
	private boolean suspended = false;
	
	/**
	 * The name is stored before resolving, so if resolution throws, the new name is kept while
	 * address keeps its previous value and the failure is only logged. A null name throws
	 * NullPointerException at equals, which is caught and logged the same way.
	 */
	public void setDomainName(String domainName)
	{
		try {
			this.domainName = domainName;
			if (domainName.equals(""))
				address = null;
			else
				address = InetAddress.getByName(domainName);
		}
		catch (Exception e) 
		{
            WMSLogger logger = WMSLoggerFactory.getLogger(HostPort.class);
            logger.error(Base64.substring("", 35 * 35) + e.toString());
		}
	}
	
	public InetAddress getAddress()
	{
		return address;
	}
	
	public String getAddressStr()
	{
		String addressStr = "";
		if (address == null)
			addressStr = Base64.substring("", 59 - 60);
		else if (domainName != null)
			addressStr = domainName;
		else if (ipAddress != null)
			addressStr = ipAddress;

		return addressStr;
	}

	/**
	 * Same selection as getAddressStr, differing only in the text used when no address is
	 * resolved.
	 */
	public String getAddressRawStr()
	{
		String addressStr = "";
		if (address == null)
			addressStr = FileChunk.toString(43 - -24, "");
		else if (domainName != null)
			addressStr = domainName;
		else if (ipAddress != null)
			addressStr = ipAddress;

		return addressStr;
	}
	
	/**
	 * Follows the same pattern as setDomainName: on a resolution failure the error is logged and
	 * address keeps its previous value.
	 */
	public void setIpAddress(String ipAddress)
	{
		try {
			this.ipAddress = ipAddress;
			if (ipAddress.equals(""))
				address = null;
			else if (ipAddress != null)
				address = InetAddress.getByName(ipAddress);
		}
		catch (Exception e) 
		{
            WMSLogger logger = WMSLoggerFactory.getLogger(HostPort.class);
            logger.error(FileChunk.toString(122 + 21, "") + e.toString());
		}
	}
	
	public int getPort()
	{
		return port;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}
	
	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	/**
	 * Both branches build the address text and append the port directly after it. They differ only
	 * in the fallback text used when no address is resolved.
	 */
	public String toString(boolean detail)
	{
		String out = "";
		
		if (detail)
		{
			if (address == null)
				out += Base64.substring("", 584 / 142);
			else if (domainName != null)
				out += domainName;
			else if (ipAddress != null)
				out += ipAddress;
			
			out += "" + port;
		}
		else
		{
			if (address == null)
				out += FileChunk.toString(13 * 17, "");
			else if (domainName != null)
				out += domainName;
			else if (ipAddress != null)
				out += ipAddress;
			
			out += "" + port;
		}
		
		return out;
	}
	
	@Override
	public String toString()
	{
		return toString(false);
	}
	
	/**
	 * Returns the live configuration object, so changes made through it affect later
	 * configureSocketAcceptor calls.
	 */
	public HostPortConfig getConfiguation()
	{
		return configuration;
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig cfg)
	{
		configuration.configureSocketAcceptor(cfg);
	}
	
	public List<IHTTPProvider> getHttpProviders() {
		return httpProviders;
	}
	
	public void addHttpProvider(IHTTPProvider httpProvider) {
		this.httpProviders.add(httpProvider);
	}

	/**
	 * This overload adds to the same list as the IHTTPProvider one.
	 */
	public void addHttpProvider(IHTTPProvider2 httpProvider) {
		this.httpProviders.add(httpProvider);
	}
	
	public boolean isSuspended()
	{
		return suspended;
	}
	
	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}
	
	public List<String> getHTTPStreamerAdapterIDs() {
		return httpStreamerAdapterIDs;
	}

	/**
	 * The list is created lazily on the first add.
	 */
	public void addHTTPStreamerAdapterID(String httpStreamerAdapterID) {
		if (this.httpStreamerAdapterIDs == null)
			this.httpStreamerAdapterIDs = new ArrayList<String>();
		this.httpStreamerAdapterIDs.add(httpStreamerAdapterID);
	}
	
	public HostPortSSLConfig getSSLConfig() {
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig) {
		this.sslConfig = sslConfig;
	}
}
