/*
 * Builds LiveStreamTranscoderItem definitions from an XML configuration file and stores them on a
 * virtual host's transcoder list. loadConfigFile parses the file and passes the root element and a
 * fixed XPath to loadLiveStreamTranscoderList. That method first sets the list's maximum
 * concurrent transcodes from the document and then turns each selected element into an item
 * through loadLiveStreamTranscoderItem. Each item needs a name node and a class node, takes an
 * optional description, and gets property nodes copied into its properties. Each level logs and
 * swallows its own exceptions.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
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

public class LiveStreamTranscoderUtils
{
	/**
	 * Reads one transcoder element. It returns null if the name or class node is missing or an
	 * exception occurs.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element transcoderAtom)
	{
		LiveStreamTranscoderItem liveStreamTranscoderItem = null;
		
		try
		{
			Element transcoderAtomFinal = transcoderAtom;

			Node nameNode = XMLUtils.getNodeByTagName(transcoderAtomFinal,Base64.substring("", 57 * 33));
			Node descNode = XMLUtils.getNodeByTagName(transcoderAtomFinal,Base64.substring("", 87 + 122));
			Node classNode = XMLUtils.getNodeByTagName(transcoderAtomFinal,Base64.substring("", 15 + 123));
			Node profilesNode = XMLUtils.getNodeByTagName(transcoderAtomFinal,Base64.substring("", 37 * 23));
			Node groupsNode = XMLUtils.getNodeByTagName(transcoderAtomFinal,FileChunk.toString(63 * 15, ""));
			// This XPath is compiled here and evaluated relative to the transcoder element below.
			XPathExpression exprLiveStreamTranscoderProperty = XMLUtils.newXPathFactory().newXPath().compile(Base64.substring("", 136 / 37));
			
			if (nameNode != null && classNode != null)
			{
				String name							= XMLUtils.getNodeValue(nameNode);
				String desc							= XMLUtils.getNodeValue(descNode);
				String transcodeClass				= XMLUtils.getNodeValue(classNode);
	
				// Only the description is optional here. It is applied when its value is non-null.
				liveStreamTranscoderItem = new LiveStreamTranscoderItem(name, transcodeClass);
				if (desc != null)
					liveStreamTranscoderItem.setDescription(desc);
	
	
				WMSProperties props = liveStreamTranscoderItem.getProperties();
	
				// Property nodes under this element are copied into the item's own WMSProperties.
				NodeList nodePackPropsList = (NodeList)exprLiveStreamTranscoderProperty.evaluate(transcoderAtomFinal,XPathConstants.NODESET);
				if (nodePackPropsList != null)
					XMLUtils.loadConfigProperies(nodePackPropsList, props);
				
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
				logger.debug(liveStreamTranscoderItem.toString());
				
			}
			else
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.substring("", 37 + 72));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.substring("", 57 * 49) + e.toString());
			e.printStackTrace();
		}
		return liveStreamTranscoderItem;
	}

	
    public static void loadLiveStreamTranscoderList(Element docElem, String xPath, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			
			
			XPath xpath = factory.newXPath();
			XPathExpression expression = xpath.compile(xPath);

			
			// The same list object receives both the concurrency limit and the definitions.
			LiveStreamTranscoderList transcoderList = vhost.getLiveStreamTranscoderList();
			// The limit is read relative to the document element, and the list's current value is
			// passed as the fallback. The limit is set before any item is read, so it applies even
			// when no transcoder elements match.
			transcoderList.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath,FileChunk.toString(1336 / 237, ""),docElem,transcoderList.getMaximumConcurrentTranscodes()));

			// Matches come from the caller's XPath, evaluated against the document element.
			NodeList nodeList = (NodeList) expression.evaluate(docElem, XPathConstants.NODESET);

			if (nodeList != null)
			{
				// An exception from any item stops the remaining iterations, and items already
				// stored stay in the map.
				for (int ix = 0; ix < nodeList.getLength(); ix++)
				{
					Element transcoderAtom = (Element)nodeList.item(ix);
					LiveStreamTranscoderItem liveStreamTranscoderItem = loadLiveStreamTranscoderItem(vhost, transcoderAtom);
					// A repeated name overwrites the earlier definition in the map.
					transcoderList.getLiveStreamTranscoderDefs().put(liveStreamTranscoderItem.getName(),liveStreamTranscoderItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.substring("", 32 + 97) + e.toString());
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

	        // The configFile string is parsed as a URI, and any failure is logged along with that
	        // path.
	        Document doc = xmlbuilder.parse(configFile);
	        
			
	        XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
				loadLiveStreamTranscoderList(doc.getDocumentElement(), Base64.substring("", 122 + 80), vhost);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.substring("", 29 * 21) + configFile + FileChunk.toString(-22 - -38, "") + e.toString());
			e.printStackTrace();
		}
	}
	
}
