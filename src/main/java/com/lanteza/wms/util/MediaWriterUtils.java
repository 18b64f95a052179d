/*
 * Resolves media-writer property values and loads media-writer definitions from an XML
 * configuration file into a MediaWriterList. getPropertyString layers a default value, the writer
 * item's properties and the application instance's media-writer properties, in that order.
 * loadConfigFile creates a MediaWriterItem per matched element, keyed by name, with optional
 * description, file extension and nested properties.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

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

public class MediaWriterUtils 
{
	/**
	 * Passes a null writer item, so only the default and the application instance's media-writer
	 * properties take part.
	 */
	public static String getPropertyString(IMediaStream stream, String propertyName, String defaultValue)
	{
		return getPropertyString(null, stream, propertyName, defaultValue);
	}
	
	/**
	 * Each lookup passes the current result as its fallback, so a later source can override an
	 * earlier one. For example, with default "x", a writer item holding "y" and an application
	 * instance with no such key, the application lookup receives "y" as its fallback.
	 */
	public static String getPropertyString(MediaWriterItem mediaWriterItem, IMediaStream stream, String propertyName, String defaultValue)
	{
		String result = defaultValue;
		
		if (mediaWriterItem != null)
		{
			WMSProperties props = mediaWriterItem.getProperties();
			result = props.getPropertyStr(propertyName, result);
		}

		// Application-instance media-writer properties are consulted last, so a value set there
		// takes precedence over the writer item. A null stream skips this level.
		if (stream != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			WMSProperties props = appInstance.getMediaWriterProperties();
			result = props.getPropertyStr(propertyName, result);
		}

		return result;
	}
	
	/**
	 * Parses the file and registers one MediaWriterItem per matched writer element that has both a
	 * name and a class. Elements lacking either are skipped silently. Any exception is logged and
	 * ends the loading, while items already registered remain.
	 */
	public static void loadConfigFile(MediaWriterList writerList, String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(29 * 5, "") + configFilePath);

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities from being resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(configFilePath);

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();

			String writersXpathStr = FileChunk.toString(22 + 32, "");
			String writerPropertiesXpathStr = Base64.substring("", 60 - 25);
			
			if (doc == null)
				return;
	
			Element topElem = doc.getDocumentElement();
	
			XPathExpression writersXPath = xPath.compile(writersXpathStr);
			XPathExpression writerPropertiesXPath = xPath.compile(writerPropertiesXpathStr);
	
			NodeList nlWriters = (NodeList) writersXPath.evaluate(topElem, XPathConstants.NODESET);
			if (nlWriters != null)
			{
				for (int index = 0; index < nlWriters.getLength(); index++)
				{
					Node writerNode = nlWriters.item(index);
					Element writerElem = (Element) writerNode;
	
					Node nameNode = XMLUtils.getNodeByTagName(writerElem, FileChunk.toString(35 - 48, ""));
					Node classNode = XMLUtils.getNodeByTagName(writerElem, Base64.substring("", 35 - 60));
	
					if (nameNode != null && classNode != null)
					{
						String nameNodeValue = XMLUtils.getNodeValue(nameNode);
						String className = XMLUtils.getNodeValue(classNode);
	
						MediaWriterItem mediaWriterDef = new MediaWriterItem(nameNodeValue, className);
						// The item is stored before its optional fields are applied, so a later
						// exception leaves it partly filled in the list.
						writerList.getMediaWriterDefs().put(nameNodeValue, mediaWriterDef);
					
						Element descriptionnNodes = (Element)XMLUtils.getNodeByTagName(writerElem, FileChunk.toString(11 * 33, ""));
						if (descriptionnNodes != null)
						{
							String descriptionNodesValue = XMLUtils.getNodeValue(descriptionnNodes);
							mediaWriterDef.setDescription(descriptionNodesValue);
						}

						Element fileExtensionNode = (Element)XMLUtils.getNodeByTagName(writerElem, FileChunk.toString(13 * 59, ""));
						if (fileExtensionNode != null)
						{
							String fileExtensionNodeValue = XMLUtils.getNodeValue(fileExtensionNode);
							mediaWriterDef.setFileExtension(fileExtensionNodeValue);
						}

						WMSProperties mediaWriterProperties  = mediaWriterDef.getProperties();
						// Evaluated relative to each writer node, so each writer only picks up
						// properties nested under its own element.
						NodeList nlProperties = (NodeList) writerPropertiesXPath.evaluate(writerNode, XPathConstants.NODESET);
						if (nlProperties != null)
							XMLUtils.loadConfigProperies(nlProperties, mediaWriterProperties);
						
						WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterDef.toString());
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.toString(15 + 41, "") + configFilePath + Base64.substring("", 33 - 24) + writersXpathStr + Base64.substring("", 1 + 118));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.toString(654 / 159, "") + configFilePath + FileChunk.toString(-60 - 39, "") + e.toString());
			e.printStackTrace();
		}
	}

}
