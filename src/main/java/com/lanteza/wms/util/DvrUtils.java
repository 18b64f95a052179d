/*
 * Reads a vhost's DVR config file and registers every recorder and store definition it finds.
 * Recorders need a Name and BaseClass, stores need only a Name, and each may have a Description
 * and properties. All recorders load before any store, and each definition is keyed by its Name.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads the DVR recorders and DVR stores a vhost offers:
 * Root/DvrRecorders/DvrRecorder and Root/DvrStores/DvrStore, each with Name, Description, BaseClass and Properties/Property.
 */
public class DvrUtils
{
	public static void loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			DocumentBuilderFactory xmlfactory = DocumentBuilderFactory.newInstance();
			// config files need no external entities
			xmlfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder xmlbuilder = xmlfactory.newDocumentBuilder();
			Document doc = xmlbuilder.parse(configFile);

			// getElementsByTagName matches DvrRecorder elements at any depth below the root, in
			// document order, not only those under DvrRecorders.
			NodeList recorders = doc.getDocumentElement().getElementsByTagName("DvrRecorder");
			for (int i = 0; i < recorders.getLength(); i++)
			{
				Element elem = (Element)recorders.item(i);
				String name = XMLUtils.getNodeValueByTagName(elem, "Name");
				String baseClass = XMLUtils.getNodeValueByTagName(elem, "BaseClass");
				// Recorders missing a Name or BaseClass are skipped without a log entry.
				if (name == null || baseClass == null)
					continue;
				DvrRecorderItem item = new DvrRecorderItem(name, baseClass);
				String desc = XMLUtils.getNodeValueByTagName(elem, "Description");
				if (desc != null)
					item.setDescription(desc);
				XMLUtils.loadConfigProperies(elem, "Properties/Property", item.getProperties());
				vhost.getDvrRecorderList().getDvrRecorderDefs().put(name, item);
			}

			NodeList stores = doc.getDocumentElement().getElementsByTagName("DvrStore");
			for (int i = 0; i < stores.getLength(); i++)
			{
				Element elem = (Element)stores.item(i);
				String name = XMLUtils.getNodeValueByTagName(elem, "Name");
				// A store without a BaseClass is still registered and keeps whatever base class
				// DvrStoreItem starts with.
				if (name == null)
					continue;
				DvrStoreItem item = new DvrStoreItem(name);
				String desc = XMLUtils.getNodeValueByTagName(elem, "Description");
				if (desc != null)
					item.setDescription(desc);
				String baseClass = XMLUtils.getNodeValueByTagName(elem, "BaseClass");
				if (baseClass != null)
					item.setBaseClass(baseClass);
				XMLUtils.loadConfigProperies(elem, "Properties/Property", item.getProperties());
				vhost.getDvrStoreList().getDvrStoreDefs().put(name, item);
			}
		}
		catch (Exception e)
		{
			// Any failure stops loading and is logged; definitions already put remain.
			WMSLoggerFactory.getLogger(DvrUtils.class).error("DvrUtils.loadConfigFile[" + configFile + "]: " + e.toString());
		}
	}
}
