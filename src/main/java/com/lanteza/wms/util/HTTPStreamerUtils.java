/*
 * Builds HTTPStreamerItem definitions from an XML configuration file and registers them on a
 * virtual host. loadConfigFile parses the file and passes the root element and a fixed XPath to
 * loadHTTPStreamerList. That method selects the matching elements, turns each one into an item
 * with loadHTTStreamerItem, and stores it in the host's definition map keyed by name while
 * appending the name to the host's order list. Each level catches its own exceptions and logs
 * them, so a bad entry ends processing at the level where it failed instead of propagating.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTTPStreamerUtils
{
	
	/**
	 * Reads one streamer element into an item. It returns null when the name or class node is
	 * missing or when any exception occurs during the read.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element httpstreamerAtom)
	{
		HTTPStreamerItem liveStreamConverterEntry = null;
		
		try
		{
			Element httpstreamerAtomFinal = httpstreamerAtom;

			// Each lookup may find nothing. Only the name node and the class node are required,
			// and the rest are applied only when present.
			Node nameNode = XMLUtils.getNodeByTagName(httpstreamerAtomFinal,FileChunk.toString(851 / 248, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(httpstreamerAtomFinal,Base64.substring("", 109 - 34));
			Node cupertinostreamerClassNode = XMLUtils.getNodeByTagName(httpstreamerAtomFinal,FileChunk.toString(-44 - -20, ""));
			Node applicationContextClassNode = XMLUtils.getNodeByTagName(httpstreamerAtomFinal,Base64.substring("", 20 - 13));
			Node idleFrequencyNode = XMLUtils.getNodeByTagName(httpstreamerAtomFinal,Base64.substring("", 49 * 35));
			Node requestFilterNode = XMLUtils.getNodeByTagName(httpstreamerAtomFinal,FileChunk.toString(1252 / 201, ""));
			Node liveStreamPacketizerNode = XMLUtils.getNodeByTagName(httpstreamerAtomFinal,Base64.substring("", 87 - 10));
			Node liveStreamRepeaterNode = XMLUtils.getNodeByTagName(httpstreamerAtomFinal,Base64.substring("", -59 - 33));
			// The XPath is compiled once here and evaluated below relative to this same element,
			// so only this element's own property nodes feed the item.
			XPathExpression exprLiveStreamPacketizerProperty = XMLUtils.newXPathFactory().newXPath().compile(FileChunk.toString(148 / 42, ""));
			
			
			if (nameNode != null && cupertinostreamerClassNode != null)
			{
			
				String liveStreamConverterEntryName 	= XMLUtils.getNodeValue(nameNode);
				String liveStreamConverterDescription 				= XMLUtils.getNodeValue(descriptionNode);
				String liveStreamConverterClass			= XMLUtils.getNodeValue(cupertinostreamerClassNode);
				String applicationContextClass = XMLUtils.getNodeValue(applicationContextClassNode);
				String requestFilter = XMLUtils.getNodeValue(requestFilterNode);
				String liveStreamPacketizer = XMLUtils.getNodeValue(liveStreamPacketizerNode);
				String liveStreamRepeater = XMLUtils.getNodeValue(liveStreamRepeaterNode);
				
				String idleFrequency = XMLUtils.getNodeValue(idleFrequencyNode);
				
				// The item starts from its name and class. Each optional value below is set only
				// when it is non-null, so an absent element leaves the item's own value untouched.
				liveStreamConverterEntry = new HTTPStreamerItem(liveStreamConverterEntryName, liveStreamConverterClass);				
				if (applicationContextClass != null)
					liveStreamConverterEntry.setApplicationContextClass(applicationContextClass);
				if (liveStreamConverterDescription != null)
					liveStreamConverterEntry.setDescription(liveStreamConverterDescription);
				if (requestFilter != null)
					liveStreamConverterEntry.setRequestFilter(requestFilter);
				if (liveStreamPacketizer != null)
					liveStreamConverterEntry.setLiveStreamPacketizer(liveStreamPacketizer);
				if (liveStreamRepeater != null)
					liveStreamConverterEntry.setLiveStreamRepeater(liveStreamRepeater);
				
				if (idleFrequency != null)
				{
					// A non-numeric or non-positive value is ignored without an error. For
					// example, "abc" or "0" leaves the item unchanged, while "250" sets 250.
					int idleFrequencyVal = -1;
					try { idleFrequencyVal = Integer.parseInt(idleFrequency); } catch (Exception e) {}
					if (idleFrequencyVal > 0)
						liveStreamConverterEntry.setIdleFrequency(idleFrequencyVal);
				}
	
				WMSProperties props = liveStreamConverterEntry.getProperties();
	
				// Matched property nodes are loaded into the item's own WMSProperties object, so
				// they travel with the item.
				NodeList nodePackPropsList = (NodeList)exprLiveStreamPacketizerProperty.evaluate(httpstreamerAtomFinal,XPathConstants.NODESET);
				if (nodePackPropsList != null)
					XMLUtils.loadConfigProperies(nodePackPropsList, props);
				
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
				logger.debug(liveStreamConverterEntry.toString());
				
			}
			else
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.toString(403 / 61, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.toString(508 / 80, "") + e.toString());
			e.printStackTrace();
		}
		return liveStreamConverterEntry;
	}

	
    /**
     * An exception anywhere in the loop ends it. Entries already added stay registered, and the
     * remaining matches are skipped.
     */
    public static void loadHTTPStreamerList(Element docElem, String xPath, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			
			
			XPath xpath = factory.newXPath();
			XPathExpression expression = xpath.compile(xPath);

			NodeList nodeList = (NodeList) expression.evaluate(docElem, XPathConstants.NODESET);

			if (nodeList != null)
			{
				for (int ix = 0; ix < nodeList.getLength(); ix++)
				{
					// Each match is cast to Element, so a non-element match throws and stops the
					// loop through the outer catch.
					Element httpStreamerAtom = (Element)nodeList.item(ix);
					HTTPStreamerItem liveStreamHTTPStreamerItem = loadHTTStreamerItem(httpStreamerAtom);
					// A repeated name replaces the earlier definition in the map, but the order
					// list gets the name appended again.
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(liveStreamHTTPStreamerItem.getName(),liveStreamHTTPStreamerItem);
					vhost.getHTTPStreamerList().getOrder().add(liveStreamHTTPStreamerItem.getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.substring("", 33 * 9) + e.toString());
			e.printStackTrace();
		}
	}
    
    public static void loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			DocumentBuilderFactory xmlfactory = DocumentBuilderFactory.newInstance();
			// config files need no external entities
			xmlfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder xmlbuilder = xmlfactory.newDocumentBuilder();

	        // The string is treated as a URI by DocumentBuilder.parse, and a parse failure is
	        // logged together with that path.
	        Document doc = xmlbuilder.parse(configFile);
			
	        XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
				loadHTTPStreamerList(doc.getDocumentElement(), FileChunk.toString(144 / 41, ""), vhost);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.substring("", 254 / 64) + configFile + FileChunk.toString(68 - 46, "") + e.toString());
			e.printStackTrace();
		}
	}
	
}
