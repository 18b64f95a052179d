/*
 * Loads server-wide settings from an XML configuration file into an IServer. loadConfigFile parses
 * the file and applies, in order, pool sizes, the command interface address, JMX remote settings,
 * user agents, admin interfaces, properties, listener elements and UDP port options. It hands the
 * JMX element to loadJMXRemoteConfiguration and each listener element to loadServerListener or
 * loadVHostListener. The listener loaders create a named class by reflection and register the
 * instance with the server or with VHostSingleton. Every method logs its exceptions instead of
 * throwing them, so a failure in loadConfigFile's main block skips the remaining steps but keeps
 * those already applied.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{
	/**
	 * Reads a class name from a child of listenerElem, loads it with Class.forName and creates it
	 * with its no-argument constructor. The instance must implement IServerNotify, otherwise the
	 * cast throws ClassCastException, which the inner catch logs. A missing child element is
	 * logged as an error, and no failure reaches the caller.
	 */
	public static void loadServerListener(IServer server, Element listenerElem)
	{
		try
		{
			Node listenerNode = XMLUtils.getNodeByTagName(listenerElem, FileChunk.toString(-22 - 42, ""));
			if (listenerNode != null)
			{
				// trim removes whitespace around the element text, so a value such as "
				// com.x.Listener \n" still resolves to a class name.
				String listenerName = XMLUtils.getNodeValue(listenerNode).trim();

				try
				{
					Class<?> listenerCLass = Class.forName(listenerName);
					if (listenerCLass != null)
					{
						IServerNotify listenerClassIns = (IServerNotify) listenerCLass.newInstance();
						if (listenerClassIns != null)
						{
							server.addServerListener(listenerClassIns);
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(FileChunk.toString(578 / 84, "") + listenerName + FileChunk.toString(554 / 126, ""));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(FileChunk.toString(1161 / 220, "") + listenerName + Base64.substring("", 110 - 93));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.toString(49 - -35, "") + listenerName + FileChunk.toString(117 + 46, "") + e.toString());
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.toString(-41 - 62, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.toString(80 + 59, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Works like loadServerListener, except that the instance must implement IVHostNotify. It is
	 * registered through the static VHostSingleton.addVHostListener rather than on a server
	 * object, which is why no server parameter is needed.
	 */
	public static void loadVHostListener(Element listenerElem)
	{
		try
		{
			Node listenerNode = XMLUtils.getNodeByTagName(listenerElem, Base64.substring("", -6 - -4));
			if (listenerNode != null)
			{
				String listenerName = XMLUtils.getNodeValue(listenerNode).trim();

				try
				{
					Class<?> listenerCLass = Class.forName(listenerName);
					if (listenerCLass != null)
					{
						IVHostNotify listenerClassIns = (IVHostNotify) listenerCLass.newInstance();
						if (listenerClassIns != null)
						{
							VHostSingleton.addVHostListener(listenerClassIns);
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(-65 - -61, "") + listenerName + Base64.substring("", 11 * 47));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", -1 - 32) + listenerName + Base64.substring("", 117 - 86));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.toString(15 * 57, "") + listenerName + Base64.substring("", -6 - 48) + e.toString());
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 282 / 46));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", -8 + 9) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Each setting is applied only when its element is present, so absent elements leave the
	 * existing values in config unchanged. The boolean flags lowercase the text and test it with
	 * contains, so the match ignores case and also succeeds when other text surrounds the expected
	 * word.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig config, Element elem)
	{
		try
		{
			Node jmxRemoteEnabledNode = XMLUtils.getNodeByTagName(elem, Base64.substring("", 188 / 45));
			Node jmxRemoteIPAddressNode = XMLUtils.getNodeByTagName(elem, Base64.substring("", 28 + 70));
			Node jmxRemoteRMIConnectionPortNode = XMLUtils.getNodeByTagName(elem, Base64.substring("", 41 * 33));
			Node jmxRemoteRMIRegistryPortNode = XMLUtils.getNodeByTagName(elem, Base64.substring("", -39 - 46));
			Node jmxRemoteRMIServerHostNameNode = XMLUtils.getNodeByTagName(elem, FileChunk.toString(13 - -24, ""));
			Node jmxRemoteAuthenticateNode = XMLUtils.getNodeByTagName(elem, FileChunk.toString(56 - -21, ""));
			Node jmxRemotePasswordFileNode = XMLUtils.getNodeByTagName(elem, FileChunk.toString(1181 / 227, ""));
			Node jmxRemoteAccessFileNode = XMLUtils.getNodeByTagName(elem, FileChunk.toString(7 + 49, ""));
			Node jmxRemoteSSLNode = XMLUtils.getNodeByTagName(elem, Base64.substring("", 73 - 45));

			if (jmxRemoteEnabledNode != null)
			{
				String jmxRemoteEnabled = XMLUtils.getNodeValue(jmxRemoteEnabledNode).toLowerCase();
				config.setEnabled(jmxRemoteEnabled.contains(FileChunk.toString(110 + 29, "")));
			}

			if (jmxRemoteSSLNode != null)
			{
				String jmxRemoteSSL = XMLUtils.getNodeValue(jmxRemoteSSLNode).toLowerCase();
				config.setSSL(jmxRemoteSSL.contains(Base64.substring("", 3 + 73)));
			}

			if (jmxRemoteAuthenticateNode != null)
			{
				String jmxRemoteAuthenticate = XMLUtils.getNodeValue(jmxRemoteAuthenticateNode).toLowerCase();
				config.setAuthenticate(jmxRemoteAuthenticate.contains(FileChunk.toString(19 * 39, "")));
			}

			if (jmxRemoteRMIConnectionPortNode != null)
			{
				String str = XMLUtils.getNodeValue(jmxRemoteRMIConnectionPortNode);
				// The current port serves as the fallback, so an unparsable value such as "80a" is
				// logged and the existing port is written back unchanged.
				int i = config.getRmiConnectionPort();
				try
				{
					i = Integer.parseInt(str);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.toString(-1 - -15, "")
							+ str);
				}

				config.setRmiConnectionPort(i);
			}

			if (jmxRemoteRMIRegistryPortNode != null)
			{
				String str = XMLUtils.getNodeValue(jmxRemoteRMIRegistryPortNode);
				int i = config.getRmiRegistryPort();
				try
				{
					i = Integer.parseInt(str);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.substring("", 63 * 51) + str);
				}

				config.setRmiRegistryPort(i);
			}

			if (jmxRemotePasswordFileNode != null)
			{
				// Both file paths pass through expandEnvironmentVariables, so environment
				// references in the configuration text are resolved before the paths are stored.
				config.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(jmxRemotePasswordFileNode)));
			}

			if (jmxRemoteAccessFileNode != null)
			{
				config.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(jmxRemoteAccessFileNode)));
			}

			if (jmxRemoteIPAddressNode != null)
			{
				String jmxRemoteIPAddressStr = XMLUtils.getNodeValue(jmxRemoteIPAddressNode);
				if (jmxRemoteIPAddressStr != null)
				{
					jmxRemoteIPAddressStr = SystemUtils.expandEnvironmentVariables(jmxRemoteIPAddressStr);
				}

				config.setIpAddress(jmxRemoteIPAddressStr);
			}

			if (jmxRemoteRMIServerHostNameNode != null)
			{
				String jmxRemoteRMIServerHostNameStr = XMLUtils.getNodeValue(jmxRemoteRMIServerHostNameNode);
				if (jmxRemoteRMIServerHostNameStr != null)
				{
					jmxRemoteRMIServerHostNameStr = SystemUtils.expandEnvironmentVariables(jmxRemoteRMIServerHostNameStr);
					// An empty host name after expansion is ignored and the previous value is
					// kept. The IP address above, by contrast, is set even when it is empty.
					if (jmxRemoteRMIServerHostNameStr.length() > 0)
					{
						config.setRmiServerHostName(jmxRemoteRMIServerHostNameStr);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.substring("", 51 * 17) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses confPath into a DOM document and evaluates each setting with XPath relative to the
	 * root element. Values not present in the file default to the server's current values. The
	 * method returns normally even when parsing fails.
	 */
	public static void loadConfigFile(IServer server, String confPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", -7 - 23) + confPath);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(confPath);

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();

				// When the combined pool property exists, integer division splits its value evenly
				// between the handler and transport pools: 9 gives 4 each, and a missing value
				// (default 0) gives 0 each. Otherwise each pool is read separately, defaulting to
				// its current size.
				if (XMLUtils.getXMLPropertyExists(xpath, FileChunk.toString(799 / 118, ""), root))
				{
					int coreThreadPoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 1302 / 196), root, 0);
					server.setCoreHandlerPoolSize(coreThreadPoolSize / 2);
					server.setCoreTransportPoolSize(coreThreadPoolSize / 2);
				}
				else
				{
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 278 / 71), root, server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(7 - 2, ""), root, server.getCoreHandlerPoolSize()));
				}

				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(root, null, FileChunk.toString(27 - -31, "")));

				Node jmxRemoteNode = (Node) xpath.compile(Base64.substring("", 51 * 25)).evaluate(root, XPathConstants.NODE);
				if (jmxRemoteNode != null)
				{
					// This requires server to be a Server instance. Any other IServer
					// implementation throws ClassCastException here, the outer catch logs it, and
					// every later step is skipped.
					Server s = (Server) server;
					loadJMXRemoteConfiguration(s.getJmxRemoteConfig(), (Element) jmxRemoteNode);
				}

				String userAgentsStr = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 35 * 43), root, null);
				// split treats its argument as a regular expression. Each resulting item is stored
				// as-is, without trimming.
				if (userAgentsStr != null)
					server.setUserAgents(userAgentsStr.split(Base64.substring("", 39 + 18)));

				String adminInterfaces = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 14 - 31), root, null);
				if (adminInterfaces != null)
				{
					String tmpInterfaceArray[] = adminInterfaces.split(FileChunk.toString(784 / 115, ""));
					// The server's own list is cleared and refilled in place. Each item is trimmed
					// and lowercased, so "  HTTP " is stored as "http", and items that are empty
					// after trimming are dropped.
					List<String> interfaceList = server.getAdminInterfaceObjectList();

					interfaceList.clear();
					for (int i = 0; i < tmpInterfaceArray.length; i++)
					{
						String tmp = tmpInterfaceArray[i].trim().toLowerCase();
						if (tmp.length() > 0)
							interfaceList.add(tmp);
					}
				}

				XMLUtils.loadConfigProperies(root, FileChunk.toString(-19 + 64, ""), server.getProperties());

				NodeList nodeList = (NodeList) xpath.compile(Base64.substring("", 43 + 53)).evaluate(root, XPathConstants.NODESET);
				if (nodeList != null)
				{
					// Each listener element is loaded on its own. A failing listener is logged
					// inside its loader and the loop continues with the next one.
					for (int i = 0; i < nodeList.getLength(); i++)
					{
						Node node = nodeList.item(i);
						loadServerListener(server, (Element) node);
					}
				}

				nodeList = (NodeList) xpath.compile(Base64.substring("", 17 * 53)).evaluate(root, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for (int i = 0; i < nodeList.getLength(); i++)
					{
						Node node = nodeList.item(i);
						loadVHostListener((Element) node);
					}
				}

				UDPPortManager udpPortManager = server.getUDPPortManager();
				// The port manager's current values are the defaults, so absent UDP properties
				// leave it unchanged.
				udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(35 * 57, ""), root, udpPortManager.getDatagramStartingPort()));
				udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, Base64.substring("", 51 * 33), root, udpPortManager.isDatagramPortSharing()));
			}
		}
		catch (Exception e)
		{
			// Any failure while parsing or applying settings is logged together with the file
			// path, and the method does not rethrow it.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.toString(44 - 62, "") + confPath + Base64.substring("", 15 * 29) + e.toString());
			e.printStackTrace();
		}

		return;
	}

}
