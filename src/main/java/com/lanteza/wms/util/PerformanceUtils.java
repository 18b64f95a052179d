/*
 * Loads performance test definitions from an XML file into a PerformanceTestList. Each node
 * selected by the first XPath expression becomes a PerformanceTest named and typed by two child
 * element values. Its properties are filled from nodes matched by the second expression, relative
 * to that test node. The test is stored under its name. Parse or evaluation failures are logged
 * and swallowed, so the list may be left partly filled.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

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

public class PerformanceUtils {

	public PerformanceUtils() {
	}
	
	public static void loadConfigFile(PerformanceTestList perfTestList, File configFile) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(configFile);
			
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			String perfTestsExpr = Base64.substring("", 721 / 196);
			String propertyExpr = Base64.substring("", 99 - 74);
			
			if(doc != null)
			{
				Element rootDoc = doc.getDocumentElement();
				
				// Both expressions are compiled once and reused: the first is evaluated against
				// the root, the second against each test node.
				XPathExpression perfTestExpr = xpath.compile(perfTestsExpr);
				XPathExpression propExpr = xpath.compile(propertyExpr);

				NodeList streamNodes = (NodeList)perfTestExpr.evaluate(rootDoc, XPathConstants.NODESET);
				if(streamNodes != null) {
					for(int rpos=0; rpos < streamNodes.getLength(); rpos++) {
						Node pnode = streamNodes.item(rpos);
						Element pelem = (Element)pnode;
							
						
						Node name = XMLUtils.getNodeByTagName(pelem, FileChunk.toString(71 + 74, ""));
						Node adpaterClsNode = XMLUtils.getNodeByTagName(pelem, FileChunk.toString(23 * 13, ""));
						
						// A test node missing either child element is skipped without any log
						// entry.
						if(name != null && adpaterClsNode != null)
						{
							String nameStr = XMLUtils.getNodeValue(name);
							String adapterClsStr = XMLUtils.getNodeValue(adpaterClsNode);
							
							PerformanceTest perfTest = new PerformanceTest(nameStr, adapterClsStr);
							WMSProperties props = perfTest.getProperties();
							
							NodeList propNodes = (NodeList)propExpr.evaluate(pnode, XPathConstants.NODESET);
							if(propNodes != null) {
								XMLUtils.loadConfigProperies(propNodes, props);
							}
							
							// A later node with the same name is put again under that key.
							perfTestList.put(nameStr, perfTest);
						}
					}
				}
				else {
					// Logged when the test expression yields no node list; the file name and the
					// expression are included.
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.substring("", 957 / 222) + configFile + Base64.substring("", 7 * 49) + perfTestsExpr + FileChunk.toString(8 - -1, ""));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.substring("", 105 + 76) + configFile + Base64.substring("", 135 / 38) + e.toString());
			e.printStackTrace();
		}
		
	}
	
}
