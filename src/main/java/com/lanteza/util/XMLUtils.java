/*
 * Reads settings from DOM elements, either by tag name or by XPath, trimming text and turning
 * lookup and parse failures into defaults or nulls rather than exceptions. The Property loaders
 * turn each Name, Value and Type triple into a typed value and store it in a WMSProperties.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	// the first element of that tag name below elem
	public static Node getNodeByTagName(Element elem, String tagName)
	{
		NodeList list = elem.getElementsByTagName(tagName);
		// getElementsByTagName searches all descendants in document order, so this finds the first
		// match at any depth, not only a direct child.
		return list.getLength() > 0 ? list.item(0) : null;
	}

	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		// getTextContent joins the text of all descendants, so text from nested elements is
		// included.
		String value = node.getTextContent();
		return value == null ? null : value.trim();
	}

	public static String getNodeValue(Element elem)
	{
		return getNodeValue((Node)elem);
	}

	public static String getNodeValueByTagName(Element elem, String tagName)
	{
		return getNodeValue(getNodeByTagName(elem, tagName));
	}

	private static Node getXMLNode(XPath xpath, String expr, Element elem)
	{
		try
		{
			// Any XPath error, such as a malformed expression, yields null, which callers treat as
			// absent.
			return (Node)xpath.evaluate(expr, elem, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static boolean getXMLPropertyExists(XPath xpath, String expr, Element elem)
	{
		return getXMLNode(xpath, expr, elem) != null;
	}

	public static String getXMLPropertyStr(XPath xpath, String expr, Element elem)
	{
		return getXMLPropertyStr(xpath, expr, elem, null);
	}

	public static String getXMLPropertyStr(XPath xpath, String expr, Element elem, String defaultValue)
	{
		Node node = getXMLNode(xpath, expr, elem);
		// A node that exists but is empty gives "" rather than defaultValue; the Int and Bool
		// readers turn that into the default.
		return node == null ? defaultValue : getNodeValue(node);
	}

	public static int getXMLPropertyInt(XPath xpath, String expr, Element elem, int defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expr, elem, null);
		try
		{
			// Both a missing node and text such as "12a" that fails to parse fall back to
			// defaultValue.
			return value == null || value.length() == 0 ? defaultValue : Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static boolean getXMLPropertyBool(XPath xpath, String expr, Element elem, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expr, elem, null);
		// Anything but "true", ignoring case, becomes false, so "yes" gives false rather than the
		// default.
		return value == null || value.length() == 0 ? defaultValue : Boolean.parseBoolean(value);
	}

	public static void loadConfigProperies(Element elem, String expr, WMSProperties properties)
	{
		try
		{
			NodeList list = (NodeList)newXPathFactory().newXPath().evaluate(expr, elem, XPathConstants.NODESET);
			if (list != null)
				loadConfigProperies(list, properties);
		}
		catch (Exception e)
		{
		}
	}

	// <Property><Name/><Value/><Type>Boolean|Integer|Long|Double|String</Type></Property>
	public static void loadConfigProperies(NodeList list, WMSProperties properties)
	{
		for (int i = 0; i < list.getLength(); i++)
		{
			// Skips text and comment nodes between Property elements.
			if (!(list.item(i) instanceof Element))
				continue;
			Element elem = (Element)list.item(i);
			String name = getNodeValueByTagName(elem, "Name");
			String value = getNodeValueByTagName(elem, "Value");
			String type = getNodeValueByTagName(elem, "Type");
			if (name == null || value == null)
				continue;
			// A missing or unknown Type keeps the string, and a bad number such as Integer "x"
			// also stays a string because the NumberFormatException is caught.
			Object typed = value;
			try
			{
				if ("Boolean".equalsIgnoreCase(type))
					typed = Boolean.valueOf(value);
				else if ("Integer".equalsIgnoreCase(type))
					typed = Integer.valueOf(value);
				else if ("Long".equalsIgnoreCase(type))
					typed = Long.valueOf(value);
				else if ("Double".equalsIgnoreCase(type))
					typed = Double.valueOf(value);
			}
			catch (NumberFormatException e)
			{
			}
			properties.setProperty(name, typed);
		}
	}
}
