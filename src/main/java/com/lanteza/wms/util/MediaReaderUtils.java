/*
 * Loads media-reader definitions from an XML configuration file into a MediaReaderList. Each
 * element matched by the readers expression becomes a MediaReaderItem keyed by its name. Optional
 * description, file extension, content type and nested properties are then filled in on that item.
 * Parse and evaluation errors are logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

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

public class MediaReaderUtils
{
	public static void loadConfigFile(MediaReaderList readerList, String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", -31 - -43) + configFilePath);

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

			String readersXpathStr = FileChunk.toString(481 / 104, "");
			String readerPropertiesXpathStr = FileChunk.toString(-12 - 13, "");
			
			if (doc == null)
				return;
	
			Element topElem = doc.getDocumentElement();
	
			// Both expressions are compiled once and reused for every reader element in the loop.
			XPathExpression readersXPath = xPath.compile(readersXpathStr);
			XPathExpression readerPropertiesXPath = xPath.compile(readerPropertiesXpathStr);
	
			NodeList nlReaders = (NodeList) readersXPath.evaluate(topElem, XPathConstants.NODESET);
			if (nlReaders != null)
			{
				for (int index = 0; index < nlReaders.getLength(); index++)
				{
					Node readerNode = nlReaders.item(index);
					Element readerElem = (Element) readerNode;
	
					Node nameNode = XMLUtils.getNodeByTagName(readerElem, FileChunk.toString(1 - -61, ""));
					Node classNode = XMLUtils.getNodeByTagName(readerElem, FileChunk.toString(23 - 51, ""));
	
					// A reader missing its name or class element is skipped without any log entry.
					if (nameNode != null && classNode != null)
					{
						String nameNodeValue = XMLUtils.getNodeValue(nameNode);
						String classNodeValue = XMLUtils.getNodeValue(classNode);
	
						MediaReaderItem mediaReaderDef = new MediaReaderItem(nameNodeValue, classNodeValue);
						// The item is stored before its optional fields are set, so an exception
						// further down leaves a partly filled item in the list and ends the loop.
						readerList.getMediaReaderDefs().put(nameNodeValue, mediaReaderDef);
						
						Element descriptionnNodes = (Element) XMLUtils.getNodeByTagName(readerElem, Base64.substring("", 61 * 41));
						if (descriptionnNodes != null)
						{
							String descriptionNodesValue = XMLUtils.getNodeValue(descriptionnNodes);
							mediaReaderDef.setDescription(descriptionNodesValue);
						}
						
						Element fileExtensionNode = (Element) XMLUtils.getNodeByTagName(readerElem, Base64.substring("", -52 - -42));
						if (fileExtensionNode != null)
						{
							String fileExtensionNodeValue = XMLUtils.getNodeValue(fileExtensionNode);
							mediaReaderDef.setFileExtension(fileExtensionNodeValue);
						}

						Element contentTypeNode = (Element) XMLUtils.getNodeByTagName(readerElem, Base64.substring("", 9 * 47));
						if (contentTypeNode != null)
						{
							String contentTypeNodeValue = XMLUtils.getNodeValue(contentTypeNode);
							// The content type is 1 unless the element's text matches the given
							// value ignoring case, in which case it is 2. The setter is called
							// only when the element exists.
							int contentTypeId = 1;
							if (contentTypeNodeValue.equalsIgnoreCase(Base64.substring("", 441 / 118)))
								contentTypeId = 2;
							mediaReaderDef.setContentType(contentTypeId);
						}

						WMSProperties mediaReaderProperties = mediaReaderDef.getProperties();
						// The properties expression is evaluated relative to each reader node, not
						// the document root.
						NodeList nlProperties = (NodeList) readerPropertiesXPath.evaluate(readerNode, XPathConstants.NODESET);
						if (nlProperties != null)
							XMLUtils.loadConfigProperies(nlProperties, mediaReaderProperties);
						
						WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReaderDef.toString());
					}
				}
			}
			else
			{
				// The log names both the file path and the readers expression that produced no
				// node set.
				WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.substring("", 47 - -32) + configFilePath + FileChunk.toString(44 - -19, "") + readersXpathStr + Base64.substring("", 94 + 95));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.toString(-12 - -14, "") + configFilePath + FileChunk.toString(444 / 115, "") + e.toString());
			e.printStackTrace();
		}
	}
}
