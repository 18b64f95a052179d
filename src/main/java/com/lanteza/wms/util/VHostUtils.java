/*
 * Reads a virtual host's XML configuration into runtime objects: listening host ports with their
 * socket, SSL and HTTP provider settings, UDP datagram settings, HTTP streamer adapters, startup
 * streams, pool sizes and timeouts, plus a separate tag map. The methods that take a file path
 * parse it with the entity-restricted builder from newDocumentBuilderFactory and hand elements
 * down to element-level loaders. loadConfigFile drives the main chain: loadHostPortList and
 * loadHostPort build HostPorts, which call loadHostPortSSLConfig, loadHostPortConfig and
 * loadHTTPProvider. It then loads adapters and datagram configs and reads scalar settings into the
 * vhost. Each load method catches Exception and logs it, so a bad section gives null, a partly
 * filled object or skipped entries instead of an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers only; the class keeps no state, and each method builds its own XPath instance, so
 * calls do not share parser or XPath objects.
 */
public class VHostUtils
{
	/**
	 * Clears out the logging context if executed via a VHost thread 
	 */
	public static void clearLoggingContext()
	{
		// Only a VHostWorkerThread has a context to clear; on any other thread the method returns
		// without doing anything, so callers need not know which thread they run on.
		Thread t = Thread.currentThread();
		if (t == null || !(t instanceof VHostWorkerThread))
			return;

		((VHostWorkerThread) Thread.currentThread()).clear();
	}

	// Document builder factory that does not resolve external entities
	private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException
	{
		// Every method here that parses a file path gets its builder from this factory. setFeature
		// throws ParserConfigurationException if the JAXP implementation does not support a
		// feature; that exception reaches the caller's catch block and the whole file load is
		// abandoned.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		return factory;
	}

	/**
	 * Builds one HTTP provider from a provider element. It reads a class name from a child tag,
	 * instantiates it reflectively and passes it the element's property block. For IHTTPProvider2
	 * it also sets request filters and the authentication method. It then registers the provider
	 * on the host port, runs init and finally onBind. Any reflection failure lands in the outer
	 * catch before addHttpProvider, so a failed provider is never registered.
	 */
	public static void loadHTTPProvider(Element rootElement, IVHost vhost, HostPort hostPort)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			Node node = null;
			// When the class-name tag is absent the method returns without logging and nothing is
			// added to the host port.
			node = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", 198 / 34));

			if (node != null)
			{
				String className = XMLUtils.getNodeValue(node);
				if (className != null)
				{
					// A name that is empty after trimming is skipped silently, the same as a
					// missing tag.
					className = className.trim();
					if (className.length() > 0)
					{
						// Class.forName throws ClassNotFoundException for an unknown name; the
						// outer catch logs it and the host port gets no provider from this
						// element.
						Class<?> providerClass = Class.forName(className);
						if (providerClass != null)
						{
							// newInstance needs an accessible no-argument constructor. A loaded
							// class that does not implement IHTTPProvider fails the cast with
							// ClassCastException, which also goes to the outer catch.
							IHTTPProvider httpProvider = (IHTTPProvider)providerClass.newInstance();
							if (httpProvider != null)
							{
								// Property loading has its own catch, so a bad property block is
								// logged but the provider is still registered and bound.
								try
								{
									String prefix = Base64.substring("", 116 + 108);
									WMSProperties props = new WMSProperties();
									XMLUtils.loadConfigProperies(rootElement, prefix, props);
									httpProvider.setProperties(props);
								}
								catch (Exception exc)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(746 / 213, "") + exc.toString());
									exc.printStackTrace();
								}

								if (httpProvider instanceof IHTTPProvider2)
								{
									// The provider's current value is passed as the fallback, so
									// when the tag is missing the provider keeps its own default
									// filters; the authentication method below works the same way.
									String xpathProperty = Base64.substring("", 20 - -2);
									((IHTTPProvider2) httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, xpathProperty, rootElement, ((IHTTPProvider2) httpProvider).getRequestFilters()));

									xpathProperty = FileChunk.toString(71 + 27, "");
									((IHTTPProvider2) httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, xpathProperty, rootElement, ((IHTTPProvider2) httpProvider).getAuthenticationMethod()));
								}

								// The provider is added before init and onBind run, so both run
								// with the provider already in the host port's list.
								hostPort.addHttpProvider(httpProvider);

								if (httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2) httpProvider).init();
								}
								// Receives the vhost given to loadHostPort; when the host port
								// comes through loadHostPortList or loadHostPort(String), that
								// argument is null.
								httpProvider.onBind(vhost, hostPort);
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.substring("", -27 - 59) + className + Base64.substring("", -27 - -29));
							}

						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.substring("", 1038 / 209) + className + FileChunk.toString(56 - -40, ""));
						}

					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 47 * 27) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies up to eight optional UDP socket settings from child tags into the given datagram
	 * config. Each tag is handled on its own: a missing tag leaves that field unchanged, and a
	 * value that fails to parse is logged with the tag's text, after which the remaining tags are
	 * still read.
	 */
	public static void loadDatagramConfig(Element rootElement, RTPUDPDatagramConfig datagramConfig)
	{
		try
		{
			String value = null;
			Node node = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", 852 / 224));
			Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", -8 - 47));
			Node multicastInterfaceAddressNode = XMLUtils.getNodeByTagName(rootElement, FileChunk.toString(1234 / 212, ""));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(rootElement, FileChunk.toString(25 * 9, ""));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(rootElement, FileChunk.toString(25 * 13, ""));
			Node trafficClassNode = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", -58 - 16));
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", 54 - -58));
			Node datagramMaximumPacketSizeNode = XMLUtils.getNodeByTagName(rootElement, FileChunk.toString(39 * 7, ""));

			// Boolean.parseBoolean does not throw: it returns true only for "true" in any letter
			// case. So a value of "yes" or "1" sets reuse-address to false instead of being logged
			// as an error.
			if (node != null)
			{
				value = XMLUtils.getNodeValue(node);
				try
				{
					datagramConfig.setReuseAddress(Boolean.parseBoolean(value));
				}
				catch (Exception exc)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 82 - 29) + value + Base64.substring("", 27 - 12) + exc.toString());
				}

			}

			if (multicastBindToAddressNode != null)
			{
				value = XMLUtils.getNodeValue(multicastBindToAddressNode);
				try
				{
					datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(value));
				}
				catch (Exception exc)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(29 - 50, "") + value + Base64.substring("", -38 - 1) + exc.toString());
				}

			}

			// Plain string setting, so no parsing and no try block. Whitespace is trimmed, and a
			// blank value leaves the current interface address in place.
			if (multicastInterfaceAddressNode != null)
			{
				value = XMLUtils.getNodeValue(multicastInterfaceAddressNode);
				if (value != null && value.trim().length() > 0)
				{
					datagramConfig.setMulticastInterfaceAddress(value.trim());
				}
			}

			// Integer.parseInt does not trim and throws NumberFormatException on anything but an
			// optional sign and digits. A value such as "64k" is logged and the previous buffer
			// size stays; the other integer tags below work the same way.
			if (receiveBufferSizeNode != null)
			{
				value = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					datagramConfig.setReceiveBufferSize(Integer.parseInt(value));
				}
				catch (Exception exc)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(19 * 45, "") + value + Base64.substring("", -26 - 40) + exc.toString());
				}

			}

			if (sendBufferSizeNode != null)
			{
				value = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					datagramConfig.setSendBufferSize(Integer.parseInt(value));
				}
				catch (Exception exc)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(51 * 61, "") + value + Base64.substring("", 61 * 5) + exc.toString());
				}

			}

			if (trafficClassNode != null)
			{
				value = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					datagramConfig.setTrafficClass(Integer.parseInt(value));
				}
				catch (Exception exc)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(43 * 7, "") + value + FileChunk.toString(47 * 9, "") + exc.toString());
				}

			}

			if (multicastTimeoutNode != null)
			{
				value = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					datagramConfig.setMulticastTimeout(Integer.parseInt(value));
				}
				catch (Exception exc)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 23 * 11) + value + Base64.substring("", 90 - 24) + exc.toString());
				}

			}

			if (datagramMaximumPacketSizeNode != null)
			{
				value = XMLUtils.getNodeValue(datagramMaximumPacketSizeNode);
				try
				{
					datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(value));
				}
				catch (Exception exc)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(45 * 41, "") + value + FileChunk.toString(47 * 11, "") + exc.toString());
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 9 - 3) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies optional TCP socket settings from child tags into a HostPortConfig, using the same
	 * per-tag pattern as loadDatagramConfig. Each setting is parsed and set independently, so the
	 * order of the blocks below does not change the result. The vhost parameter is not read here.
	 */
	public static void loadHostPortConfig(Element rootElement, IVHost vhost, HostPortConfig hostPortConfig)
	{
		try
		{
			String value = null;
			Node node = XMLUtils.getNodeByTagName(rootElement, FileChunk.toString(723 / 169, ""));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", -30 - -52));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(rootElement, FileChunk.toString(-11 - -26, ""));
			Node trafficClassNode = XMLUtils.getNodeByTagName(rootElement, FileChunk.toString(21 * 53, ""));
			Node keepAliveNode = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", -58 - 20));
			Node oobInlineNode = XMLUtils.getNodeByTagName(rootElement, FileChunk.toString(302 / 50, ""));
			Node soLingerNode = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", 48 + 38));
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(rootElement, FileChunk.toString(31 - -43, ""));
			Node acceptorBackLogNode = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", 34 + 74));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", 35 + 56));

			// The backlog is read first but depends on no other setting; a bad value is logged and
			// the config keeps its previous backlog.
			if (acceptorBackLogNode != null)
			{
				value = XMLUtils.getNodeValue(acceptorBackLogNode);
				try
				{
					hostPortConfig.setAcceptorBackLog(Integer.parseInt(value));
				}
				catch (Exception exc)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(-64 - -3, "") + value + Base64.substring("", 92 + 97) + exc.toString());
				}

			}

			if (node != null)
			{
				value = XMLUtils.getNodeValue(node);
				try
				{
					hostPortConfig.setReuseAddress(Boolean.parseBoolean(value));
				}
				catch (Exception exc)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 19 * 43) + value + FileChunk.toString(33 * 43, "") + exc.toString());
				}

			}

			if (receiveBufferSizeNode != null)
			{
				value = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					hostPortConfig.setReceiveBufferSize(Integer.parseInt(value));
				}
				catch (Exception exc)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 37 * 9) + value + FileChunk.toString(45 * 13, "") + exc.toString());
				}

			}

			if (sendBufferSizeNode != null)
			{
				value = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					hostPortConfig.setSendBufferSize(Integer.parseInt(value));
				}
				catch (Exception exc)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 1613 / 253) + value + Base64.substring("", 8 - -60) + exc.toString());
				}

			}

			if (trafficClassNode != null)
			{
				value = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					hostPortConfig.setTrafficClass(Integer.parseInt(value));
				}
				catch (Exception exc)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 41 * 21) + value + FileChunk.toString(57 * 13, "") + exc.toString());
				}

			}

			// As with the other boolean tags, any text other than "true" in any case sets
			// keep-alive to false without an error being logged.
			if (keepAliveNode != null)
			{
				value = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					hostPortConfig.setKeepAlive(Boolean.parseBoolean(value));
				}
				catch (Exception exc)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 117 - 71) + value + FileChunk.toString(31 - 50, "") + exc.toString());
				}

			}

			if (oobInlineNode != null)
			{
				value = XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					hostPortConfig.setOobInline(Boolean.parseBoolean(value));
				}
				catch (Exception exc)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(57 - -4, "") + value + FileChunk.toString(232 / 41, "") + exc.toString());
				}

			}

			// Linger is read as an integer, unlike the boolean options around it; non-numeric text
			// is logged and ignored.
			if (soLingerNode != null)
			{
				value = XMLUtils.getNodeValue(soLingerNode);
				try
				{
					hostPortConfig.setSoLinger(Integer.parseInt(value));
				}
				catch (Exception exc)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 15 + 54) + value + Base64.substring("", 1247 / 220) + exc.toString());
				}

			}

			if (tcpNoDelayNode != null)
			{
				value = XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					hostPortConfig.setTcpNoDelay(Boolean.parseBoolean(value));
				}
				catch (Exception exc)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 965 / 138) + value + Base64.substring("", 939 / 180) + exc.toString());
				}

			}

			// Read last; a bad timeout value is logged and leaves the earlier settings from this
			// method in place.
			if (connectionTimeoutNode != null)
			{
				value = XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					hostPortConfig.setConnectionTimeout(Integer.parseInt(value));
				}
				catch (Exception exc)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(43 * 27, "") + value + FileChunk.toString(699 / 114, "") + exc.toString());
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(45 * 9, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns null unless both the keystore path tag and the keystore password tag are present.
	 * Once both exist, the optional keystore type, SSL protocol and algorithm values are copied
	 * exactly as read.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static HostPortSSLConfig loadHostPortSSLConfig(Element rootElement, IVHost vhost)
	{
		HostPortSSLConfig hostPortSSLConfig = null;

		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			Node keyStorePathNode = XMLUtils.getNodeByTagName(rootElement, FileChunk.toString(61 * 33, ""));
			Node keyStorePassNode = XMLUtils.getNodeByTagName(rootElement, FileChunk.toString(189 / 49, ""));
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(rootElement, FileChunk.toString(5 * 57, ""));
			Node sslProtocolNode = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", 20 - 59));
			Node algorithmNode = XMLUtils.getNodeByTagName(rootElement, FileChunk.toString(741 / 241, ""));
			Node cipherSuitesNode = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", 220 / 32));
			Node protocolsNode = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", 13 - -12));

			String value = null;

			if (keyStorePathNode != null && keyStorePassNode != null)
			{
				hostPortSSLConfig = new HostPortSSLConfig();

				String keyStorePath = XMLUtils.getNodeValue(keyStorePathNode);
				String keyStorePass = XMLUtils.getNodeValue(keyStorePassNode);
				hostPortSSLConfig.setKeyStorePath(keyStorePath);
				hostPortSSLConfig.setKeyStorePass(keyStorePass);

				if (keyStoreTypeNode != null)
				{
					String keyStoreType = XMLUtils.getNodeValue(keyStoreTypeNode);
					hostPortSSLConfig.setKeyStoreType(keyStoreType);
				}
				
				if (sslProtocolNode != null)
				{
					value = XMLUtils.getNodeValue(sslProtocolNode);
					hostPortSSLConfig.setSSLProtocol(value);
				}

				if (algorithmNode != null)
				{
					value = XMLUtils.getNodeValue(algorithmNode);
					hostPortSSLConfig.setAlgorithm(value);
				}

				// The cipher suite list is kept only if at least one entry is non-empty after
				// trimming. Otherwise setCipherSuites is never called and the config keeps its
				// default suites; the protocols block below follows the same rule.
				if (cipherSuitesNode != null)
				{
					value = XMLUtils.getNodeValue(cipherSuitesNode);
					if (value.length() > 0)
					{
						String[] valueList = value.split("");
						List list = new ArrayList();
						for (int ii = 0; ii < valueList.length; ii++)
						{
							value = valueList[ii].trim();
							if (value.length() > 0)
								list.add(value);
						}

						if (list.size() > 0)
						{
							String[] cipherSuites = (String[]) list.toArray(new String[list.size()]);
							hostPortSSLConfig.setCipherSuites(cipherSuites);
						}
					}
				}

				if (protocolsNode != null)
				{
					value = XMLUtils.getNodeValue(protocolsNode);
					if (value.length() > 0)
					{
						String[] valueList = value.split("");
						List list = new ArrayList();
						for (int ii = 0; ii < valueList.length; ii++)
						{
							value = valueList[ii].trim();
							if (value.length() > 0)
								list.add(value);
						}

						if (list.size() > 0)
						{
							String[] protocols = (String[]) list.toArray(new String[list.size()]);
							hostPortSSLConfig.setProtocols(protocols);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 127 - 55) + e.toString());
			e.printStackTrace();
		}

		// The config object is assigned before its optional fields are read. If an exception
		// happens midway, the catch logs it and this returns the partly filled config, not null.
		return hostPortSSLConfig;
	}

	/**
	 * Builds one HostPort from a host port element. It needs a port tag plus a name or IP tag;
	 * otherwise it logs an error and returns null. A port of zero or more overrides the port tag,
	 * which lets loadHostPortList create several HostPorts from one element.
	 */
	@SuppressWarnings("unchecked")
	public static HostPort loadHostPort(Element rootElement, IVHost vhost, int port)
	{
		HostPort hostPort = null;
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			Node nameNode = XMLUtils.getNodeByTagName(rootElement, FileChunk.toString(662 / 150, ""));
			Node ipNode = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", 591 / 156));
			Node portNode = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", -56 + 91));
			Node sslFactoryClassNode = XMLUtils.getNodeByTagName(rootElement, FileChunk.toString(9 * 47, ""));
			Node sslNode = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", 19 * 7));
			Node processNode = XMLUtils.getNodeByTagName(rootElement, FileChunk.toString(51 * 21, ""));
			Node httpStreamerAdapterNode = XMLUtils.getNodeByTagName(rootElement, FileChunk.toString(190 / 55, ""));

			// When both the IP and name tags exist, only the IP branch below runs, so the domain
			// name is not set.
			if ((nameNode != null || ipNode != null) && portNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String ip = XMLUtils.getNodeValue(ipNode);
				String portString = XMLUtils.getNodeValue(portNode);
				String transportClassName = XMLUtils.getNodeValue(sslFactoryClassNode);
				String processors = XMLUtils.getNodeValue(processNode);
				String httpStreamerAdapters = XMLUtils.getNodeValue(httpStreamerAdapterNode);

				hostPort = new HostPort();
				if (ipNode != null)
				{
					// Environment variables are expanded in the address before it is stored; a
					// null value is stored without expansion.
					if (ip != null)
						ip = SystemUtils.expandEnvironmentVariables(ip);
					hostPort.setIpAddress(ip);
				}
				else if (nameNode != null)
				{
					if (name != null)
						name = SystemUtils.expandEnvironmentVariables(name);
					hostPort.setDomainName(name);
				}

				if (httpStreamerAdapters != null)
				{
					String[] valueList = httpStreamerAdapters.replace("", "").replace("", "").split(FileChunk.toString(47 * 3, ""));
					for (int ii = 0; ii < valueList.length; ii++)
					{
						String id = valueList[ii].trim();
						if (id.length() > 0)
							hostPort.addHTTPStreamerAdapterID(id);
					}
				}

				// Passing -1 means "use the element's port tag". For example, loadHostPort(String)
				// passes -1, so a tag text of "443" is parsed. loadHostPortList passes the number
				// it already parsed, so the tag text is ignored.
				if (port >= 0)
					hostPort.setPort(port);
				else
					hostPort.setPort(Integer.parseInt(portString));
				hostPort.setSslFactoryClass(transportClassName);

				// The SSL child element is passed on as its own root, so its lookups find tags
				// inside the SSL section; a null result leaves the host port without SSL
				// configuration.
				if (sslNode != null)
				{
					HostPortSSLConfig hostPortSSLConfig = loadHostPortSSLConfig((Element) sslNode, vhost);
					if (hostPortSSLConfig != null)
						hostPort.setSSLConfig(hostPortSSLConfig);
				}

				// The processor count is set only for a non-empty value; a non-numeric value
				// throws to the outer catch and cuts off the config and provider loading below.
				if (processors != null && processors.length() > 0)
					hostPort.setProcessorCount(Integer.parseInt(processors));

				Element configNode = (Element) XMLUtils.getNodeByTagName(rootElement, Base64.substring("", 2 + 69));
				HostPortConfig hostPortConfig = hostPort.getConfiguation();
				// Socket settings are written into the host port's existing config object, so tags
				// missing from the element keep that object's defaults.
				if (configNode != null && hostPortConfig != null)
				{
					loadHostPortConfig(configNode, vhost, hostPortConfig);
				}

				// Each node the expression matches, in document order, is loaded as a separate
				// provider. loadHTTPProvider catches its own failures, so one bad provider does
				// not stop the others.
				NodeList nodes = (NodeList) xpath.compile(Base64.substring("", 9 * 27)).evaluate(rootElement, XPathConstants.NODESET);
				if (nodes != null)
				{
					for (int ii = 0; ii < nodes.getLength(); ii++)
					{
						loadHTTPProvider((Element) nodes.item(ii), vhost, hostPort);
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 834 / 242));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", -58 - 14) + e.toString());
			e.printStackTrace();
		}
		return hostPort;
	}

	/**
	 * The name is an XPath expression, not a tag name. Only the first matching node is used, and
	 * no match returns null. It calls the port-based overload with a null vhost and -1, so the
	 * port comes from the element's port tag.
	 */
	public static HostPort loadHostPort(Element rootElement, IVHost vhost, String name)
	{
		HostPort hostPort = null;
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			Node hostPortNode = (Node) xpath.compile(name).evaluate(rootElement, XPathConstants.NODE);
			if (hostPortNode != null)
			{
				hostPort = loadHostPort((Element) hostPortNode, null, -1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(99 + 41, "") + e.toString());
			e.printStackTrace();
		}
		return hostPort;
	}

	/**
	 * For each element the expression matches, reads a list of ports from a child tag. It builds
	 * one HostPort per port from that same element and appends each to the vhost's host port list,
	 * so one element can produce several HostPorts that differ only in port number.
	 */
	@SuppressWarnings("unchecked")
	public static void loadHostPortList(Element rootElement, String name, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			NodeList nodes = (NodeList) xpath.compile(name).evaluate(rootElement, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int ii = 0; ii < nodes.getLength(); ii++)
				{
					Element hostPortNode = (Element) nodes.item(ii);
					Node portsNode = XMLUtils.getNodeByTagName(hostPortNode, Base64.substring("", 766 / 243));
					if (portsNode != null)
					{
						String value = XMLUtils.getNodeValue(portsNode);
						String[] ports = value.split("");
						for (int jj = 0; jj < ports.length; jj++)
						{
							String portString = ports[jj].trim();
							if (portString.length() > 0)
							{
								// The port starts at -1 and the empty catch leaves it unchanged,
								// so an entry that does not parse is dropped without a log
								// message.
								int port = -1;
								try
								{
									port = Integer.parseInt(portString);
								}
								catch (Exception exc)
								{
								}
								if (port >= 0)
								{
									// The element is parsed again for every port, so each HostPort
									// gets its own SSL config, socket config and provider
									// instances, and none are shared between ports.
									HostPort hostPort = loadHostPort(hostPortNode, null, port);
									vhost.getHostPortsList().add(hostPort);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(7 * 3, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads a boolean setting from the application config file
	 * @param path the full path to the application config file
	 */
	public static boolean doesApplicationExist(String path)
	{
		// Parses the file and returns one boolean property from it, defaulting to false. A missing
		// file, parse error or absent property all return false; the exception cases are also
		// logged with the path.
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(31 * 45, "") + path);
		boolean loadOK = false;
		try
		{
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(path);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				loadOK = XMLUtils.getXMLPropertyBool(xpath, Base64.substring("", -23 - -50), root, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(241 / 51, "") + path + Base64.substring("", 39 * 49) + e.toString());
			e.printStackTrace();
		}
		return loadOK;
	}

	/**
	 * Returns a List of folders from the passed in application config file
	 * @param path the full path to the application config file
	 * @return List of folders from the application config
	 */
	@SuppressWarnings("unchecked")
	public static List getApplicationFolders(String path)
	{
		// The returned list is created before parsing, so on any failure the caller gets an empty
		// list, not null. Folder values are added in document order exactly as getNodeValue
		// returns them.
		List pathList = new ArrayList();
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(-25 - 57, "") + path);
		try
		{
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(path);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				NodeList nl = (NodeList) xpath.compile(Base64.substring("", 11 * 53)).evaluate(root, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); i++)
						pathList.add(XMLUtils.getNodeValue(nl.item(i)));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 21 * 45) + path + FileChunk.toString(782 / 161, "") + e.toString());
			e.printStackTrace();
		}
		return pathList;
	}

	/**
	 * Creates one HTTP streamer adapter from an element with two required tags. The first tag's
	 * value becomes the adapter ID, and the second names a streamer definition that is looked up
	 * on the vhost. The adapter class is that definition's base class, and the element's property
	 * block is layered over the definition's defaults. It returns null when either tag is missing,
	 * the definition is unknown or instantiation fails.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element rootElement, IVHost vhost)
	{
		IHTTPStreamerAdapter adapter = null;
		try
		{
			Node classNode = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", 5 * 5));
			Node defNode = null;
			String adapterName = null;
			String defName = null;
			defNode = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", 13 * 37));
			if (classNode != null && defNode != null)
			{
				adapterName = XMLUtils.getNodeValue(classNode);
				defName = XMLUtils.getNodeValue(defNode);

				HTTPStreamerItem httpStreamerItem = vhost.getHTTPStreamerList().getHTTPStreamerDef(defName);
				if (httpStreamerItem != null)
				{
					String className = httpStreamerItem.getBaseClass();
					try
					{
						// Instantiation errors are caught here, not in the outer catch, so they
						// are logged with the class name and the method returns null.
						Class adapterClass = Class.forName(className);
						if (adapterClass != null)
						{
							adapter = (IHTTPStreamerAdapter) adapterClass.newInstance();
						}
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(-51 - -16, "") + className);
					}
					catch (Exception exc)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 7 * 23) + className + FileChunk.toString(-21 - -19, "") + exc.toString());
					}

					if (adapter != null)
					{
						String prefix = FileChunk.toString(116 + 70, "");
						WMSProperties props = new WMSProperties();
						XMLUtils.loadConfigProperies(rootElement, prefix, props);
						
						adapter.setID(adapterName);
						adapter.setHTTPStreamerItem(httpStreamerItem);
						adapter.setVHost(vhost);
						// The order matters: the definition's properties are applied first and the
						// element's own properties second, so a key present in both ends up with
						// the element's value.
						adapter.setProperties(httpStreamerItem.getProperties());	// set the default properties
						adapter.setProperties(props);	// over-set the config base properties
					}
				}
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 46 - 22) + defName);
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(806 / 122, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(9 + 18, "") + e.toString());
			e.printStackTrace();
		}
		return adapter;
	}

	/**
	 * Evaluates the expression and loads each matching element as an adapter. Each non-null
	 * adapter is stored on the vhost under its ID, and elements that fail to load are skipped.
	 */
	@SuppressWarnings("unchecked")
	public static void loadHTTPStreamerAdapters(Element root, String xpathStr, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			NodeList nl = (NodeList) xpath.compile(xpathStr).evaluate(root, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					IHTTPStreamerAdapter adapter = loadHTTPStreamerAdapter((Element) nl.item(i), vhost);
					if (adapter != null)
					{
						vhost.putHTTPStreamerAdapter(adapter.getID(), adapter);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(-53 - -42, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * All three tags are required; their values become the application name, media caster type and
	 * stream name in that order. If any tag is missing, an error is logged and null is returned,
	 * so the caller skips that entry.
	 */
	public static StartupStream loadStartupStream(Element rootElement, IVHost vhost)
	{
		StartupStream startupStream = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", 17 * 57));
			Node transportNode = XMLUtils.getNodeByTagName(rootElement, Base64.substring("", 104 - 5));
			Node streamNode = XMLUtils.getNodeByTagName(rootElement, FileChunk.toString(91 - 8, ""));
			if (nameNode != null && transportNode != null && streamNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String transport = XMLUtils.getNodeValue(transportNode);
				String stream = XMLUtils.getNodeValue(streamNode);
				startupStream = new StartupStream();
				startupStream.setApplicationName(name);
				startupStream.setMediaCasterType(transport);
				startupStream.setStreamName(stream);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 6 + 83));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(49 - -16, "") + e.toString());
			e.printStackTrace();
		}
		return startupStream;
	}

	/**
	 * Parses the file and adds a StartupStream to the vhost for each matching element that has all
	 * three required tags. Incomplete elements are skipped, and a parse failure adds nothing.
	 */
	@SuppressWarnings("unchecked")
	public static void loadStartupStreams(IVHost vhost, String path)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(45 + 41, "") + path);
		try
		{
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(path);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				NodeList nl = (NodeList) xpath.compile(Base64.substring("", 55 * 49)).evaluate(root, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); i++)
					{
						StartupStream startupStream = loadStartupStream((Element) nl.item(i), vhost);
						if (startupStream != null)
							vhost.addStartupStream(startupStream);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(33 * 41, "") + path + Base64.substring("", 61 * 31) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Loads the settings from the config file into the given vhost
	 * @param path the full path to the config file 
	 */
	public static void loadConfigFile(IVHost vhost, String path)
	{
		// The steps run in a fixed order: vhost properties first, then host ports, the admin
		// interface port, HTTP streamer adapters, incoming and outgoing datagram configs, net
		// connection settings and finally scalar tuning values. An exception at any step is caught
		// once at the end, so the settings applied before it remain and all later steps are
		// skipped.
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(27 * 13, "") + path);
		try
		{
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(path);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				XMLUtils.loadConfigProperies(root, Base64.substring("", 5 * 27), vhost.getProperties());

				loadHostPortList(root, FileChunk.toString(91 + 48, ""), vhost);

				// The admin host port is looked up with the String overload, which returns null
				// when no node matches; that null is passed to setAdminInterfaceHostPort
				// unchanged.
				vhost.setAdminInterfaceHostPort(loadHostPort(root, vhost, FileChunk.toString(46 + 12, "")));

				loadHTTPStreamerAdapters(root, Base64.substring("", -41 - 2), vhost);

				vhost.getRTPContext();
				String streamS = null;
				String datagramS = null;

				Node configNode = (Node) xpath.compile(Base64.substring("", 27 - -41)).evaluate(root, XPathConstants.NODE);
				if (configNode != null)
				{
					// Incoming and outgoing datagram settings come from two different sections of
					// the file; if a section is missing, that direction keeps its current
					// configuration.
					loadDatagramConfig((Element) configNode, vhost.getRTPDatagramConfigIncoming());
				}

				configNode = (Node) xpath.compile(Base64.substring("", 43 - 26)).evaluate(root, XPathConstants.NODE);
				if (configNode != null)
				{
					loadDatagramConfig((Element) configNode, vhost.getRTPDatagramConfigOutgoing());
				}

				// Each numeric setting passes the vhost's current value as its fallback, so a
				// missing tag leaves the value as it was. The same pattern repeats for the timeout
				// and pool settings below.
				vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(942 / 205, ""), root, vhost.getNetConnectionProcessorCount()));
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(23 - 9, ""), root, vhost.getNetConnectionIdleFrequency()));

				configNode = (Node) xpath.compile(FileChunk.toString(33 - -44, "")).evaluate(root, XPathConstants.NODE);
				if (configNode != null)
				{
					loadHostPortConfig((Element) configNode, vhost, vhost.getNetConnectionHostPortConfig());
				}

				String str = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(-3 - -28, ""), root);
				// The cast requires the concrete VHost class. Any other IVHost implementation
				// throws ClassCastException here, and the outer catch then skips every setting
				// after this one.
				if (str != null)
					((VHost) vhost).setByteArrayOutputStreamBaseClassPath(str);

				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 55 * 25), root, vhost.getKeepAliveTimeout()));

				// A combined pool-size tag takes precedence over the two separate tags and is
				// split in half with integer division. For example, 9 gives 4 handler and 4
				// transport threads, and a present but unparsable value falls back to 0, giving 0
				// and 0.
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.substring("", 53 * 41), root))
				{
					int corePoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", -60 - 18), root, 0);
					vhost.setCoreHandlerPoolSize(corePoolSize / 2);
					vhost.setCoreTransportPoolSize(corePoolSize / 2);
				}
				else
				{
					// Without the combined tag, the transport and handler pool sizes are read
					// separately, and each keeps its current value when its tag is absent.
					vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(44 - -54, ""), root, vhost.getCoreTransportPoolSize()));
					vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 122 - 3), root, vhost.getCoreHandlerPoolSize()));
				}
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", -4 + 20), root, vhost.getFileIOPoolSize()));

				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(318 / 46, ""), root, vhost.getIdleCheckFrequency()));
				vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(10 - 3, ""), root, vhost.getIdleWorkerCount()));

				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 159 / 44), root, vhost.getIdleMinimumWaitTime()));
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(59 * 25, ""), root, vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(39 * 39, ""), root, vhost.getClientIdleFrequency()));
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(86 + 41, ""), root, vhost.getRTPIdleFrequency()));
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 17 * 45), root, vhost.getApplicationTimeout()));
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(534 / 101, ""), root, vhost.getPingTimeout()));
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(45 * 9, ""), root, vhost.getValidationFrequency()));
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 46 - 14), root, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(47 + 59, ""), root, vhost.getMaximumPendingReadBytes()));
				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 57 * 57), root, vhost.getMaximumSetBufferTime()));

				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, Base64.substring("", -50 - 10), root, vhost.isStartStarupStreams()));

				// The four UDP processor counts are set on the vhost's transport manager, each
				// defaulting to the manager's current count.
				UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
				udpTransportManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(186 / 40, ""), root, udpTransportManager.getUnicastIncomingProcessorCount()));
				udpTransportManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(27 * 25, ""), root, udpTransportManager.getUnicastOutgoingProcessorCount()));
				udpTransportManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 47 + 114), root, udpTransportManager.getMulticastIncomingProcessorCount()));
				udpTransportManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(564 / 107, ""), root, udpTransportManager.getMulticastOutgoingProcessorCount()));

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(41 * 29, "") + path + Base64.substring("", -16 - -8) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Fills the given map from the file, keyed by each entry's genre value. Each value is a
	 * two-entry map holding that entry's title and genre. An element lacking either tag is
	 * skipped, and the caller's map is changed in place, not replaced.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void loadMP3TagMap(Map mp3TagMap, String path)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", 282 / 92) + path);
		try
		{
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(path);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			String xpathStr = FileChunk.toString(48 + 124, "");

			if (doc != null)
			{
				Element root = doc.getDocumentElement();

				NodeList nl = (NodeList) xpath.compile(xpathStr).evaluate(root, XPathConstants.NODESET);
				if (nl != null)
				{

					for (int i = 0; i < nl.getLength(); i++)
					{
						Element elem = (Element) nl.item(i);
						Node nodeTitle = XMLUtils.getNodeByTagName(elem, FileChunk.toString(-61 - 1, ""));
						Node nodeGenre = XMLUtils.getNodeByTagName(elem, Base64.substring("", 106 + 114));

						if (nodeTitle != null && nodeGenre != null)
						{
							String title = XMLUtils.getNodeValue(nodeTitle);
							String genre = XMLUtils.getNodeValue(nodeGenre);
							Map tagValues = new HashMap();
							tagValues.put(FileChunk.toString(-56 - -31, ""), title);
							tagValues.put(FileChunk.toString(-33 - 50, ""), genre);
							// The first entry for a genre wins: later entries with the same genre,
							// and genres the caller already put in the map, are left unchanged
							// without a log.
							if (!mp3TagMap.containsKey(genre))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.substring("", 14 - 20) + title + "" + genre);
								mp3TagMap.put(genre, tagValues);
							}
						}
					}
				}
				else
				{
					// A null node list is logged together with the path and the expression used,
					// so that case can be told apart from a file that has no matching entries.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.substring("", 13 + 95) + path + Base64.substring("", 59 * 29) + xpathStr + FileChunk.toString(34 + 53, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.substring("", 286 / 62) + path + Base64.substring("", 5 + 90) + e.toString());
			e.printStackTrace();
		}
	}
}
