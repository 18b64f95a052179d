/*
 * Loads a vhost's authentication methods from XML and creates username/password providers by class
 * name through reflection. It also splits the name=value list of an authentication header into a
 * map. The two loaders log failures and do not throw.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AuthenticationUtils
{
	/**
	 * This path is absolute, so the document root must be Root; PROPERTIES_EXPR is read relative
	 * to each Method element.
	 */
	public static final String METHODS_EXPR = "/Root/Authentication/Methods/Method";
	public static final String PROPERTIES_EXPR = "Properties/Property";

	/**
	 * Loads the authentication methods (Name, Description, Class, Properties) of a vhost's
	 * authentication config file into its AuthenticationList.
	 */
	public static void loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// config files need no external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// parse(String) reads configFile as a URI.
			Document doc = db.parse(configFile);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList methodNodes = (NodeList)xpath.compile(METHODS_EXPR).evaluate(doc.getDocumentElement(), XPathConstants.NODESET);
			for (int i = 0; methodNodes != null && i < methodNodes.getLength(); i++)
			{
				Element methodElem = (Element)methodNodes.item(i);
				String name = XMLUtils.getNodeValueByTagName(methodElem, "Name");
				String baseClass = XMLUtils.getNodeValueByTagName(methodElem, "Class");
				// Methods without a Name or Class are skipped silently; this code trims Name and
				// Class but passes Description on as returned.
				if (name == null || baseClass == null)
					continue;
				AuthenticationItem authItem = new AuthenticationItem(name.trim(), baseClass.trim());
				String description = XMLUtils.getNodeValueByTagName(methodElem, "Description");
				if (description != null)
					authItem.setDescription(description);
				XMLUtils.loadConfigProperies(methodElem, PROPERTIES_EXPR, authItem.getProperties());
				vhost.getAuthenticationList().put(authItem.getName(), authItem);
			}
		}
		catch (Exception e)
		{
			// A failure ends the load, and methods already put stay in the list.
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error("AuthenticationUtils.loadConfigFile[" + configFile + "]: " + e.toString());
		}
	}

	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		try
		{
			// The class needs a public no-argument constructor. A missing class, a class that is
			// not a provider, or a constructor that throws each logs and returns null, so callers
			// must check for null.
			return (IAuthenticateUsernamePasswordProvider)Class.forName(className).newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error("AuthenticationUtils.createUsernamePasswordProvider[" + className + "]: " + e.toString());
		}
		return null;
	}

	/**
	 * Parses the name=value list of an Authorization or WWW-Authenticate header (after the scheme name):
	 * pairs are separated by commas outside quotes; quoted values are returned without their quotes.
	 */
	public static Map<String, String> parseAuthenticationValues(String values)
	{
		Map<String, String> map = new HashMap<String, String>();
		int pos = 0;
		// values must be non-null. For example, realm="a,b", nonce=xyz, qop="auth" gives realm=a,b
		// with the quoted comma kept, nonce=xyz and qop=auth.
		int len = values.length();
		while (pos < len)
		{
			int eq = values.indexOf('=', pos);
			if (eq < 0)
				break;
			String key = values.substring(pos, eq).trim();
			int valueStart = eq + 1;
			while (valueStart < len && values.charAt(valueStart) == ' ')
				valueStart++;
			String value;
			int end;
			// Only spaces before a value are skipped. A missing closing quote takes the rest of
			// the string, and text between a closing quote and the next comma is dropped.
			if (valueStart < len && values.charAt(valueStart) == '"')
			{
				int close = values.indexOf('"', valueStart + 1);
				if (close < 0)
					close = len;
				value = values.substring(valueStart + 1, close);
				end = values.indexOf(',', close);
			}
			else
			{
				end = values.indexOf(',', valueStart);
				value = values.substring(valueStart, end < 0 ? len : end).trim();
			}
			// Empty keys are dropped and a repeated key keeps its last value; when no further '='
			// appears, the loop ends.
			if (key.length() > 0)
				map.put(key, value);
			if (end < 0)
				break;
			pos = end + 1;
		}
		return map;
	}
}
