/*
 * Reads media-caster definitions and settings from XML configuration into a virtual host, and
 * resolves alias files that map a requested name to a stream name stored in a text file.
 * loadConfigFile parses the file, updates the vhost's MediaCasterSettings, then hands the
 * document's root to loadMediaCasterList. loadMediaCasterList builds one MediaCasterItem per
 * matched element through loadMediaCaster and puts each into the vhost's media-caster definitions.
 * The three alias handlers share one pattern: they check a suffix, confirm the file sits inside
 * the application's stream storage folder, and read its first accepted line. isInsideFolder makes
 * that folder check.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;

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

public class MediaCasterUtils 
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";
	
	/**
	 * Compares paths by text only: both sides are made absolute and normalized, so "." and ".."
	 * segments are collapsed before the comparison, and the filesystem is never consulted.
	 */
	private static boolean isInsideFolder(String basePath, File file)
	{
		// A null base becomes the empty path, which getAbsoluteFile turns into the JVM's working
		// directory.
		Path base = new File(basePath == null ? "" : basePath).getAbsoluteFile().toPath().normalize();
		Path target = file.getAbsoluteFile().toPath().normalize();
		// Path.startsWith matches whole name elements, so a target "/data/content2/x" is not
		// inside a base "/data/content".
		return target.startsWith(base);
	}
	
	/**
	 * Returns srcName unchanged unless the name carries the expected suffix and a matching file
	 * exists inside stream storage. In that case the first trimmed line the loop accepts replaces
	 * it. Errors are logged and never thrown, so callers always get a usable name.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String srcName)
	{
		String playName = srcName;

		BufferedReader reader = null;
		
		try
		{
			// Only the source name is lowercased, so the suffix is matched without regard to the
			// case of the request.
			if (srcName.toLowerCase().endsWith(Base64.substring("", 44 - -50)))
			{
				String streamPath = appInstance.getStreamStoragePath() + "" + srcName;

				File streamAliasFile = new File(streamPath);
				// The containment check runs before exists(), so a name that resolves outside the
				// storage folder is never opened and is passed through as given.
				if (isInsideFolder(appInstance.getStreamStoragePath(), streamAliasFile) && streamAliasFile.exists())
				{
					reader = new BufferedReader(new FileReader(streamAliasFile));

					boolean foundStreamName = false;
					String strLine;
	
					// Reading stops at the first accepted line. Any later lines in the file are
					// ignored.
					while ((strLine = reader.readLine()) != null)
					{
						strLine = strLine.trim();
						if (strLine.startsWith(""))
							continue;
						if (strLine.length() == 0)
							continue;

						foundStreamName = true;
						playName = strLine;
						break;
					}

					// Closing here and clearing the reference leaves the cleanup block below with
					// work only when an exception left the reader open.
					reader.close();
					reader = null;
					
					// When no line was accepted, playName is still srcName, and the warning
					// records both the requested name and the file path.
					if (foundStreamName == false)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.substring("", 16 + 114) + srcName + FileChunk.toString(120 + 57, "") + streamPath);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.toString(-65 - 43, "") + srcName + Base64.substring("", 309 / 90) + e.toString());
		}

		// Runs after both normal and exceptional exits. A failure to close is logged, and the name
		// already chosen is still returned.
		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.substring("", 58 - 36) + srcName + Base64.substring("", 57 + 81) + e.toString());
			}

			reader = null;
		}

		return playName;
	}

	/**
	 * Follows the same steps and fallbacks as handlePlayAliasFile, with its own suffix: the result
	 * is srcName or the first accepted line of the alias file.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String srcName)
	{
		String streamName = srcName;

		BufferedReader reader = null;
		
		try
		{
			if (srcName.toLowerCase().endsWith(Base64.substring("", 857 / 131)))
			{
				String streamPath = appInstance.getStreamStoragePath() + "" + srcName;

				File streamAliasFile = new File(streamPath);
				if (isInsideFolder(appInstance.getStreamStoragePath(), streamAliasFile) && streamAliasFile.exists())
				{
					reader = new BufferedReader(new FileReader(streamAliasFile));

					boolean foundStreamName = false;
					String strLine;
	
					while ((strLine = reader.readLine()) != null)
					{
						strLine = strLine.trim();
						if (strLine.startsWith(""))
							continue;
						if (strLine.length() == 0)
							continue;

						foundStreamName = true;
						streamName = strLine;
						break;
					}

					reader.close();
					reader = null;
					
					if (foundStreamName == false)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.toString(61 - 6, "") + srcName + Base64.substring("", 13 * 53) + streamPath);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.toString(45 - 37, "") + srcName + FileChunk.toString(37 * 47, "") + e.toString());
		}

		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.toString(-30 - 29, "") + srcName + Base64.substring("", -30 - -10) + e.toString());
			}

			reader = null;
		}

		return streamName;
	}

	/**
	 * Follows the same steps and fallbacks as handlePlayAliasFile, with its own suffix and the
	 * same containment check against stream storage.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String srcName)
	{
		String repeatName = srcName;

		BufferedReader reader = null;
		
		try
		{
			if (srcName.toLowerCase().endsWith(FileChunk.toString(-39 - 14, "")))
			{
				String streamPath = appInstance.getStreamStoragePath() + "" + srcName;

				File repeatAliasFile = new File(streamPath);
				if (isInsideFolder(appInstance.getStreamStoragePath(), repeatAliasFile) && repeatAliasFile.exists())
				{
					reader = new BufferedReader(new FileReader(repeatAliasFile));

					boolean foundRepeatName = false;
					String strLine;
	
					while ((strLine = reader.readLine()) != null)
					{
						strLine = strLine.trim();
						if (strLine.startsWith(""))
							continue;
						if (strLine.length() == 0)
							continue;

						foundRepeatName = true;
						repeatName = strLine;
						break;
					}

					reader.close();
					reader = null;
					
					if (foundRepeatName == false)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.toString(-36 - 35, "") + srcName + FileChunk.toString(25 * 57, "") + streamPath);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.substring("", 12 + 56) + srcName + Base64.substring("", 956 / 149) + e.toString());
		}

		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.toString(-12 - -48, "") + srcName + Base64.substring("", 968 / 190) + e.toString());
			}

			reader = null;
		}

		return repeatName;
	}
	
	/**
	 * Builds one MediaCasterItem from an entry element, or returns null. Null comes back when any
	 * of the three required child nodes is missing or any unexpected exception occurs. Optional
	 * numeric, description and property children are applied only when present.
	 */
	public static MediaCasterItem loadMediaCaster(Element entryElm)
	{
		MediaCasterItem streamDef = null;
		
		try
		{
			Element mediaCasterElm = entryElm;
			
			Node nameNode = XMLUtils.getNodeByTagName(mediaCasterElm, Base64.substring("", -16 - 21));
			Node sourceTypeNode = XMLUtils.getNodeByTagName(mediaCasterElm, FileChunk.toString(356 / 91, ""));
			Node sourceNode = XMLUtils.getNodeByTagName(mediaCasterElm, FileChunk.toString(5 * 37, ""));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(mediaCasterElm, Base64.substring("", 4 + 126));
			Node keepAliveNode = XMLUtils.getNodeByTagName(mediaCasterElm, FileChunk.toString(41 * 41, ""));

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();

			// The properties expression is compiled before the required-node check, so a compile
			// failure sends the whole entry to the outer catch and yields null.
			XPathExpression propertiesXPath = xPath.compile(FileChunk.toString(61 * 43, ""));
			
			// Name, source type and source are the constructor arguments. Without all three, no
			// item is created.
			if (nameNode != null && sourceTypeNode != null && sourceNode != null)
			{
				String nameValue = XMLUtils.getNodeValue(nameNode);
				String sourceTypeValue = XMLUtils.getNodeValue(sourceTypeNode);
				String sourceValue = XMLUtils.getNodeValue(sourceNode);

				streamDef = new MediaCasterItem(nameValue, sourceTypeValue, sourceValue);

				if (connectionTimeoutNode != null)
				{
					String connectionTimeout = XMLUtils.getNodeValue(connectionTimeoutNode);
					// A value that is not an integer is logged and skipped, so the item keeps
					// whatever timeout its constructor set. The keep-alive value below is handled
					// the same way.
					try
					{
						streamDef.setConnectionTimeout(Integer.parseInt(connectionTimeout));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.substring("", 646 / 172) + e.toString());
					}
				}

				if (keepAliveNode != null)
				{
					String keepAlive = XMLUtils.getNodeValue(keepAliveNode);
					try
					{
						streamDef.setKeepAliveTime(Integer.parseInt(keepAlive));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.substring("", 5 * 13) + e.toString());
					}
				}
				
				Element descriptionnNodes = (Element)XMLUtils.getNodeByTagName(mediaCasterElm, FileChunk.toString(729 / 216, ""));
				if (descriptionnNodes != null)
				{
					streamDef.setDescription(XMLUtils.getNodeValue(descriptionnNodes));
				}
				
				WMSProperties streamDefProperties = streamDef.getProperties();
				// The properties expression is evaluated relative to this entry, so each item only
				// picks up properties nested under its own element.
				NodeList nlProperties = (NodeList) propertiesXPath.evaluate(mediaCasterElm, XPathConstants.NODESET);
				if (nlProperties != null)
					XMLUtils.loadConfigProperies(nlProperties, streamDefProperties);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(streamDef.toString());
			}
			else
			{
				// Returning null here is what lets loadMediaCasterList skip the entry.
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.substring("", 21 * 27));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.substring("", -21 - -52) + e.toString());
			e.printStackTrace();
		}
		
		return streamDef;
	}

	/**
	 * Evaluates the caller's XPath against streamListElm and registers every entry that loads,
	 * keyed by the item's name, in the vhost's media-caster definitions.
	 */
	public static void loadMediaCasterList(Element streamListElm, String xPathStr, IVHost vhost)
	{
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			
			XPathExpression streamsXPath = xPath.compile(xPathStr);
			NodeList streamDefNodes = (NodeList) streamsXPath.evaluate(streamListElm, XPathConstants.NODESET);
			
			if (streamDefNodes != null)
			{
				for (int index = 0; index < streamDefNodes.getLength(); index++)
				{
					// Each matched node is cast to Element. A non-element match throws, and the
					// outer catch then abandons the remaining entries, while earlier entries stay
					// registered.
					MediaCasterItem streamDef = loadMediaCaster((Element) streamDefNodes.item(index));
					
					// entries that failed to load are skipped, the rest still get loaded
					if (streamDef != null)
						vhost.getMediaCasterList().getMediaCasterDefs().put(streamDef.getName(), streamDef);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.substring("", 47 * 41) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies a configuration file to the vhost in a fixed order: processor count, optional
	 * host-port block, then the media-caster list. An exception at any step is logged and stops
	 * the later steps, while settings already applied stay in place.
	 */
	public static void loadConfigFile(IVHost vhost, String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", 804 / 150) + configFilePath);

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
	
			if (doc == null)
				return;
	
			Element topElem = doc.getDocumentElement();
	
			MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
	
			// The current processor count is passed as the default, so a file without that setting
			// leaves the count as it was.
			int mediaCasterProcessorCount = XMLUtils.getXMLPropertyInt(xPath, FileChunk.toString(-19 - 7, ""), topElem,
					mediaCasterSettings.getMediaCasterProcessorCount());
			mediaCasterSettings.setMediaCasterProcessorCount(mediaCasterProcessorCount);
			
			XPathExpression mediaCasterHostPortsXPath = xPath.compile(Base64.substring("", 634 / 151));
			Node mediaCasterHostPortsNode = (Node) mediaCasterHostPortsXPath.evaluate(topElem, XPathConstants.NODE);
			// The host-port block is optional. Without it, the existing host-port configuration is
			// left untouched.
			if (mediaCasterHostPortsNode != null)
			{
				VHostUtils.loadHostPortConfig((Element) mediaCasterHostPortsNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
			}

			// The list is loaded from the document root with a fixed expression, after the
			// settings above have been applied.
			loadMediaCasterList(topElem, FileChunk.toString(66 + 30, ""), vhost);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.toString(406 / 85, "") + configFilePath + FileChunk.toString(13 * 7, "") + e.toString());
			e.printStackTrace();
		}
	}
}
