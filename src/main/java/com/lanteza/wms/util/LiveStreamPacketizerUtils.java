/*
 * Builds LiveStreamPacketizerItem definitions from an XML configuration file and stores them in a
 * virtual host's packetizer map. loadConfigFile parses the file and hands the root element and a
 * fixed XPath to loadLiveStreamPacketizerList. That method runs each selected element through
 * loadLiveStreamPacketizerItem and keys the result by name. The item loader requires a name node
 * and a class node, applies the optional repeater, player-class, receiver-class and description
 * values, and copies property nodes into the item's properties. Exceptions are caught and logged
 * at each level.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{
	/**
	 * Converts one packetizer element into an item. It returns null if the name or class node is
	 * absent or if reading throws.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element packetizerAtom)
	{
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;
		
		try
		{
			Element packetizerAtomFinal = packetizerAtom;

			// These lookups return per-element nodes. Missing optional ones are skipped later
			// through null checks on their values.
			Node nameNode = XMLUtils.getNodeByTagName(packetizerAtomFinal,Base64.substring("", 26 - 11));
			Node descNode = XMLUtils.getNodeByTagName(packetizerAtomFinal,Base64.substring("", 45 - 10));
			Node classNode = XMLUtils.getNodeByTagName(packetizerAtomFinal,Base64.substring("", 305 / 94));
			Node repeaterNode = XMLUtils.getNodeByTagName(packetizerAtomFinal,Base64.substring("", 553 / 81));
			Node liveRepeaterPlayerClassNode = XMLUtils.getNodeByTagName(packetizerAtomFinal,FileChunk.toString(83 + 42, ""));
			Node liveRepeaterReceiverClassNode = XMLUtils.getNodeByTagName(packetizerAtomFinal,FileChunk.toString(-34 - -29, ""));
			// The property XPath is evaluated below against this element only.
			XPathExpression exprLiveStreamPacketizerProperty = XMLUtils.newXPathFactory().newXPath().compile(Base64.substring("", 847 / 219));
			
			if (nameNode != null && classNode != null)
			{
				String name							= XMLUtils.getNodeValue(nameNode);
				String desc							= XMLUtils.getNodeValue(descNode);
				String packetizerClass				= XMLUtils.getNodeValue(classNode);
				String liveRepeaterNodeClass			= XMLUtils.getNodeValue(repeaterNode);
				String liveRepeaterPlayerClass			= XMLUtils.getNodeValue(liveRepeaterPlayerClassNode);
				String liveRepeaterReceiverClass		= XMLUtils.getNodeValue(liveRepeaterReceiverClassNode);
				
				// The item is created from name and class first, and the optional setters then
				// adjust it.
				liveStreamPacketizerItem = new LiveStreamPacketizerItem(name, packetizerClass);
				if (liveRepeaterPlayerClass != null)
					liveStreamPacketizerItem.setLiveRepeaterPlayerClass(liveRepeaterPlayerClass);
				if (liveRepeaterReceiverClass != null)
					liveStreamPacketizerItem.setLiveRepeaterReceiverClass(liveRepeaterReceiverClass);
				if (liveRepeaterNodeClass != null)
				{
					boolean isNodePublisher =  false;
					if (liveRepeaterNodeClass.toLowerCase().startsWith("") || liveRepeaterNodeClass.toLowerCase().startsWith(""))
						isNodePublisher = true;
					liveStreamPacketizerItem.setRepeater(isNodePublisher);
				}
				if (desc != null)
					liveStreamPacketizerItem.setDescription(desc);
				
				WMSProperties props = liveStreamPacketizerItem.getProperties();
	
				// Property nodes found under this element are merged into the item's
				// WMSProperties.
				NodeList nodePackPropsList = (NodeList)exprLiveStreamPacketizerProperty.evaluate(packetizerAtomFinal,XPathConstants.NODESET);
				if (nodePackPropsList != null)
					XMLUtils.loadConfigProperies(nodePackPropsList, props);
				
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
				logger.debug(liveStreamPacketizerItem.toString());
				
			}
			else
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.substring("", 17 * 17));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.substring("", 81 + 12) + e.toString());
			e.printStackTrace();
		}
		return liveStreamPacketizerItem;
	}

	
    /**
     * An exception while building or storing any item ends the loop, and the earlier items stay in
     * the map.
     */
    public static void loadLiveStreamPacketizerList(Element docElem, String xPath, IVHost vhost)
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
					Element packetizerAtom = (Element)nodeList.item(ix);
					LiveStreamPacketizerItem liveStreamPacketizerItem = loadLiveStreamPacketizerItem(packetizerAtom);
					// Only the definition map is updated, so a later element with the same name
					// replaces the earlier item.
					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(liveStreamPacketizerItem.getName(),liveStreamPacketizerItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.substring("", 57 * 27) + e.toString());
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

	        // The configFile string is parsed as a URI, and a failure is logged with that path.
	        Document doc = xmlbuilder.parse(configFile);
	        
			
	        XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
				loadLiveStreamPacketizerList(doc.getDocumentElement(), FileChunk.toString(907 / 161, ""), vhost);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.toString(279 / 75, "") + configFile + FileChunk.toString(43 * 39, "") + e.toString());
			e.printStackTrace();
		}
	}
	
}
