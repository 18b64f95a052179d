/*
 * Loads a DVR stream's primary manifest through a text reader and turns it into a
 * DvrManifestHolder. retrieveManifest reads one fixed file name through readManifestChars, which
 * pulls the whole file into a char array. It then hands the chars to parseMainManifest, which
 * wraps them in fixed text, parses them with a DOM parser and copies an attribute plus six typed
 * element values into the holder. Errors are logged or caught rather than thrown: a missing file,
 * a short read or a parse error gives a null result. The application instance, file system and
 * reader class given at construction are shared by every read.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> loggerClass = DvrPrimaryManifestParser.class;
	protected IApplicationInstance appInstance;
	/**
	 * Default reader class name for DvrTextReaderFactory; the three-argument constructor replaces
	 * it.
	 */
	protected String readerClass = Base64.substring("", -120);
	/**
	 * Stays empty unless an application instance is supplied, and is used only in log messages.
	 */
	protected String contextStr = "";
	private IDvrFileSystem fileSystem;
	
	/**
	 * appInstance may be null, in which case contextStr stays empty.
	 */
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (appInstance != null)
			contextStr = appInstance.getContextStr();
	}

	/**
	 * Same as the two-argument constructor but overrides the reader class handed to
	 * DvrTextReaderFactory.
	 */
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Reads the whole of filename into one array sized from reader.length() cast to int. Returns
	 * null when the factory gives no reader, when the file does not exist, or when read returns
	 * fewer chars than the length; e.g. a length of 120 with read returning 80 logs both numbers
	 * and gives null.
	 */
	private final char[] readManifestChars(String filename)
	{
		char[] buff = null;
		try
		{
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, filename, null);
			
			if (reader != null)
			{
				if (reader.exists() == false)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(1107, ""), Base64.substring("", 5), contextStr, filename));
					return buff;
				}
				
				reader.open();
				buff = new char[(int) reader.length()];
				int ret = reader.read(buff, 0, buff.length);
				if (ret != buff.length)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("", 71), Base64.substring("", 3), contextStr, ret, buff.length));
					return null;
				}

				// A failure while closing is ignored because the buffer is already filled.
				try
				{
					reader.close();
				}
				catch (Exception e)				
				{
				}
				reader = null;
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(5, ""), Base64.substring("", 4), contextStr, readerClass));
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.substring("", 1431), Base64.substring("", 165), filename), e);
			e.printStackTrace();
		}
		return buff;
	}
	
	/**
	 * The file name is fixed, so each call rereads and reparses the same manifest.
	 */
	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder manifest = null;
		try
		{
			char[] buff = readManifestChars(Base64.substring("", 25));
			if (buff != null)
			{
				manifest = parseMainManifest(buff);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.substring("", 102), Base64.substring("", 76)));
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.substring("", -40), FileChunk.toString(1025, "")), e);
			e.printStackTrace();
		}
		
		return manifest;
	}

	protected DvrManifestHolder parseMainManifest(char[] buff)
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// With namespace awareness off, getElementsByTagName matches tag names as written in the
		// text, prefix included.
		dbf.setNamespaceAware(false);
		// external entities are never needed in a manifest
		try
		{
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e)
		{
		}

		DvrManifestHolder dvrManifestHolder = null;
		
		// The file text is placed between a fixed prefix and suffix before parsing, and getBytes
		// encodes it with the platform default charset.
		String xmlStr = Base64.substring("", 6) + new String(buff) + FileChunk.toString(1377, "");

		try
		{
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(new ByteArrayInputStream(xmlStr.getBytes()));

			// Only the first element with this tag is read; if there is none, the method returns
			// null without reading any properties.
			NodeList dvrElementNode = doc.getElementsByTagName(FileChunk.toString(164, ""));
			if (dvrElementNode != null && dvrElementNode.getLength() > 0)
			{
				Node dvrElement = dvrElementNode.item(0);
				NamedNodeMap dvrAttrs = dvrElement.getAttributes();
				Node dvrVersionAttr = dvrAttrs.getNamedItem(Base64.substring("", 85));
				// If the attribute is absent, getNamedItem returns null and this call throws,
				// which the catch below turns into a null result.
				String dvrVersion = dvrVersionAttr.getNodeValue();

				dvrManifestHolder = new DvrManifestHolder(dvrVersion);

				// Each setter fills its property only if the element exists, so a missing element
				// leaves it unset; text that is not a valid int or long throws and discards the
				// whole holder.
				setBooleanProperty(doc, dvrManifestHolder, Base64.substring("", 4));
				setBooleanProperty(doc, dvrManifestHolder, FileChunk.toString(2585, ""));
				setBooleanProperty(doc, dvrManifestHolder, FileChunk.toString(87, ""));
				setIntProperty(doc, dvrManifestHolder, FileChunk.toString(49, ""));
				setLongProperty(doc, dvrManifestHolder, FileChunk.toString(-31, ""));
				setLongProperty(doc, dvrManifestHolder, FileChunk.toString(957, ""));

			}
		}
		catch (Exception e)
		{
			dvrManifestHolder = null;
		}

		return dvrManifestHolder;
	}

	/**
	 * Boolean.parseBoolean yields true only for the text true in any letter case, so any other
	 * content, including surrounding whitespace, sets false.
	 */
	private final void setBooleanProperty(Document doc, DvrManifestHolder manifestHolder, String name)
	{
		NodeList duration = doc.getElementsByTagName(name);
		if (duration != null && duration.getLength() > 0)
			manifestHolder.setProperty(name, Boolean.parseBoolean(duration.item(0).getTextContent()));
	}

	/**
	 * Integer.parseInt throws NumberFormatException on non-numeric text or surrounding whitespace;
	 * parseMainManifest catches it.
	 */
	private final void setIntProperty(Document doc, DvrManifestHolder manifestHolder, String name)
	{
		NodeList duration = doc.getElementsByTagName(name);
		if (duration != null && duration.getLength() > 0)
			manifestHolder.setProperty(name, Integer.parseInt(duration.item(0).getTextContent()));
	}

	/**
	 * Same lookup as setIntProperty, but values beyond the int range are accepted.
	 */
	private final void setLongProperty(Document doc, DvrManifestHolder manifestHolder, String name)
	{
		NodeList duration = doc.getElementsByTagName(name);
		if (duration != null && duration.getLength() > 0)
			manifestHolder.setProperty(name, Long.parseLong(duration.item(0).getTextContent()));
	}
}
