/*
 * Reads an XML configuration file and merges each host entry it finds into the map held by the
 * given VHostList. The file is parsed with external entities and external DTD loading turned off.
 * An XPath expression then selects the host elements under the root. Each element's name, config
 * directory and optional connection limit are copied onto a VHostItem looked up by name. Items not
 * yet in the map are created and announced through notifyVHostItemCreate, while existing ones are
 * reset and announced through notifyVHostItemUpdate. Any exception stops the whole load and is
 * logged with the file path.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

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

public class VHostListUtils
{	
    /**
     * Existing items are reused by name rather than replaced, so references other code holds to
     * them stay valid. The path passed in goes straight to DocumentBuilder.parse.
     */
    public static void loadConfigFile(VHostList vhostList, String configXMLFile)
    {
    	WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
    	logger.debug(Base64.substring("", 2 - -32) + configXMLFile);

    	try
    	{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs from the config file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(configXMLFile);
			XPathFactory xfactory = XMLUtils.newXPathFactory();
            XPath xpath = xfactory.newXPath();	
            
            // The map belongs to vhostList and may be used elsewhere, so lookups and inserts below
            // are done while holding its monitor.
            Map vhostMap = vhostList.getVHostMap();
			if (doc != null)
			{
				Element rootElement = doc.getDocumentElement();
				
				// The compiled expression is evaluated against the root element, so its path is
				// relative to the document's root.
				XPathExpression expr = xpath.compile(Base64.substring("", 1312 / 220));
				Object result = expr.evaluate(rootElement, XPathConstants.NODESET);
				
				NodeList hosts = (NodeList) result;
	            
	            if (hosts != null)
				{
					int vHostCnt = hosts.getLength();
		    		for (int i = 0; i < vHostCnt; i++) 
		    		{   		
		    			Element node = (Element)hosts.item(i);
		    			
		    			// Name and config directory are required; the connection limit child is
		    			// optional and may be absent.
		    			Node nameNode = XMLUtils.getNodeByTagName(node, Base64.substring("", 16 - -22));		    			
		    			Node configDirNode = XMLUtils.getNodeByTagName(node, Base64.substring("", 13 * 61));	
		    			Node connectionLimitNode = XMLUtils.getNodeByTagName(node, FileChunk.toString(1333 / 227, ""));
		    			
		    			// An entry missing either required child is logged and skipped, and the
		    			// remaining entries are still processed.
		    			if (nameNode == null || configDirNode == null)
		    			{
		    				WMSLoggerFactory.getLogger(VHostListUtils.class).error(FileChunk.toString(66 + 64, "") +configXMLFile + FileChunk.toString(366 / 61, ""));
		    				continue;
		    			}
		    			
		    			String name = XMLUtils.getNodeValue(nameNode);
		    			String configDir = XMLUtils.getNodeValue(configDirNode);
		    			String connectionLimit = null;
		    			if (connectionLimitNode != null)
		    			{
		    				connectionLimit = XMLUtils.getNodeValue(connectionLimitNode);
		    			}

		    			boolean newInstance = false;
		    			
		    			VHostItem vhostItem = null;
		    			// Lookup and insert happen in one synchronized block, so two loads running
		    			// through this method at once cannot create two items for the same name.
		    			synchronized(vhostMap)
		    			{
			    			vhostItem = (VHostItem)vhostMap.get(name);
			    			if (vhostItem == null)
			    			{
			    				newInstance = true;
			    				vhostItem = new VHostItem();
			    				vhostMap.put(name,vhostItem);
			    			}
		    			}
		    			
		    			if (vhostItem != null)
		    			{
		    				// Fields are reset before being set from the file, so a value dropped
		    				// from the file goes back to its default: for example, a removed
		    				// connection limit becomes 0 instead of keeping its old value.
		    				vhostItem.reset();
		    				vhostItem.setVisited(true);
		    				vhostItem.setName(name);
		    				if (connectionLimit != null)
		    				{
		    					// A non-numeric limit throws NumberFormatException, which is
		    					// caught below and ends the load, leaving later entries unread.
		    					vhostItem.setConnectionLimit(Integer.parseInt(connectionLimit));
		    				}
		    				
		    				// Environment variable references in the directory are expanded before
		    				// the value is stored.
		    				vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(configDir));
		    				
		    				// Listeners are told only after every field on the item has been set.
		    				if (newInstance)
		    					vhostList.notifyVHostItemCreate(vhostItem);
		    				else
		    					vhostList.notifyVHostItemUpdate(vhostItem);
		    			}

		    			logger = WMSLoggerFactory.getLogger(StreamUtils.class);
		    			logger.debug(vhostItem.toString());
		    		}
				}
			}
    	}
    	catch (Exception e)
    	{
            // This catch covers parse, XPath and per-entry errors alike. Items already merged
            // before the failure stay in the map.
            logger = WMSLoggerFactory.getLogger(VHostListUtils.class);
            logger.error(FileChunk.toString(707 / 202, "") + configXMLFile + FileChunk.toString(31 * 43, "") + e.toString());
            
            e.printStackTrace();
        }    	
    }
}
