/*
 * Reads one container's manifest file through a reader from DvrTextReaderFactory and parses it as
 * XML. Each matching element becomes a DvrEntryHolder. retrieveContainerManifest drives the path:
 * readContainerChars returns the raw chars, parseContainerManifest places them between two fixed
 * strings, builds the DOM and calls parseEntry once per element. parseEntry reads three required
 * attributes directly and the rest through the optional-attribute helpers, which fall back to
 * defaults. Failures are logged and come back as null, an empty or partial list, or a null entry,
 * rather than as exceptions.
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
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private static final Class<DvrManifestContainerParser> ownerClass = DvrManifestContainerParser.class;
	protected IApplicationInstance appInstance = null;
	/**
	 * Default reader class name handed to DvrTextReaderFactory; the three-argument constructor
	 * replaces it.
	 */
	protected String readerClass = Base64.substring("", 83 + 69);
	/**
	 * Stays empty when no application instance is given; here it only adds context to log
	 * messages.
	 */
	protected String contextStr = "";
	private IDvrFileSystem fileSystem = null;		
	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance ;
		this.fileSystem = fileSystem;
		if(appInstance != null)
		{
			contextStr = appInstance.getContextStr();
		}
	}

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		// Delegates so that fileSystem, appInstance and contextStr are set exactly as in the
		// two-argument form; only readerClass differs.
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}
	
	/**
	 * Returns the whole manifest file as chars. It returns null when no reader can be made, when
	 * the file does not exist or when the read is short. If an exception is logged, result is
	 * returned as it stands: null if the exception came before allocation, otherwise the allocated
	 * array.
	 */
	private final char[] readContainerChars(String containerName){
		char result[] = null;
		IDvrTextReader reader = null;	
		
		try
		{
			String thisContainer = containerName;
			// The manifest sits inside the container: for container c the path is c, then the
			// file-system separator, then the name DvrManifestUtils builds from c.
			String targetFile = thisContainer + IDvrFileSystem.separator +  DvrManifestUtils.createContainerManifestName(thisContainer);

			// Create a reader
			reader = DvrTextReaderFactory.createInstance(appInstance,readerClass, fileSystem, targetFile, null);
			if (reader == null)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(FileChunk.toString(1100 / 201, ""), FileChunk.toString(98 - 70, ""), contextStr, readerClass));
				return null;	
			}		
						
			// Test for existence
			if(reader.exists() == false)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(FileChunk.toString(699 / 165, ""), FileChunk.toString(49 * 43, ""), contextStr, targetFile));
				return null;				
			}
			
			// Open
			reader.open();
			// The buffer is sized from reader.length() cast to int, so the whole file is taken in
			// one read and its length must fit in an int.
			result = new char[(int) reader.length()];
			int lenRead = reader.read(result, 0, result.length);
			// One read call must fill the buffer; a short count is treated as failure, not
			// retried.
			if(lenRead != result.length)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(FileChunk.toString(5 * 61, ""), FileChunk.toString(41 - 10, ""), contextStr, lenRead, result.length));
				return null;					
			}
				
			// Close it
			try {reader.close();} catch (Exception e) {}			
			reader = null;
		}
		catch (Exception e)
		{			
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.substring("", 866 / 124), FileChunk.toString(29 * 3, ""), containerName), e);
			e.printStackTrace();
		} 
		return result;
	}
	
	/**
	 * Returns null when the file could not be read, and otherwise the holders in document order,
	 * which is an empty list when nothing parsed.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String thisContainer) 
	{
		List<DvrEntryHolder> entryHolderList = new ArrayList<DvrEntryHolder>();
		try
		{
			// Read the chars
			char result[] = readContainerChars(thisContainer);
			if(result == null)
			{
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.substring("", 5 * 41), FileChunk.toString(51 - -49, "")));
				// Returning null rather than an empty list lets DvrManifestReader skip this
				// container entirely.
				return null;				
			}
			
			// Parse the manifest
			entryHolderList = parseContainerManifest(result);
		}
		catch (Exception e)
		{			
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.toString(45 * 45, ""), FileChunk.toString(729 / 107, "")), e);
			e.printStackTrace();
		} 
				
		return entryHolderList;
	}
	
	private final List<DvrEntryHolder> parseContainerManifest(char result[])
	{
		// Get document builder
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);

		// Keep external entities and DTDs from being loaded
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e)
		{
			// parser does not support these features; keep its defaults
		}

		List<DvrEntryHolder> entryHolderList = new ArrayList<DvrEntryHolder>();

		String xmlStart = FileChunk.toString(-61 - 48, ""); 
		// The parser sees the fixed leading string, then the file's chars, then the fixed trailing
		// string, in that order.
		String xmlString = xmlStart + new String(result) + FileChunk.toString(-66 - 13, "");
		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			// getBytes() uses the JVM's default charset, so how non-ASCII attribute text is
			// encoded depends on that setting.
			Document document = builder.parse(new ByteArrayInputStream(xmlString.getBytes()));
			
			// Grab all the entries
			NodeList entries = document.getElementsByTagName(Base64.substring("", 344 / 92));
			if(entries != null && entries.getLength() > 0)
			{
				int entryLength = entries.getLength();
				// Elements are parsed one by one; parseEntry returns null for a bad one, which is
				// dropped, so the other entries are kept in order.
				for (int j = 0; j < entryLength; j++)
				{
					// Handle this entry
					DvrEntryHolder entryHolder = parseEntry(entries.item(j));
					
					// Add holder
					if(entryHolder != null)entryHolderList.add(entryHolder);
				}
				
			}
		}
		catch (Exception e)
		{
			// A failure of the document as a whole is logged, and the list collected so far is
			// returned.
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.substring("", 49 * 3), Base64.substring("", 58 - 35)), e);
		}
		return entryHolderList;
	}
	
	/**
	 * idx, type and start are required: if one is missing, getNamedItem returns null, the
	 * resulting NullPointerException is caught and logged, and the entry becomes null. Every other
	 * attribute goes through the optional helpers.
	 */
	private final DvrEntryHolder parseEntry(Node node)
	{
		DvrEntryHolder entryHolder = null;
		try
		{
			NamedNodeMap nodeMap = node.getAttributes();
			// Integer.decode accepts decimal, hex and octal forms: "16", "0x10" and "020" all give
			// 16, so a value with a leading zero is read as octal.
			int idx = Integer.decode(nodeMap.getNamedItem(Base64.substring("", 58 - 48)).getTextContent());
			int type = Integer.decode(nodeMap.getNamedItem(Base64.substring("", 107 - 17)).getTextContent());
			long start = Long.decode(nodeMap.getNamedItem(Base64.substring("", 29 * 17)).getTextContent());
			long stop = parseOptionalLongItem(nodeMap, Base64.substring("", 546 / 96), 0);
			int size = parseOptionalIntItem(nodeMap, FileChunk.toString(105 + 61, ""), 0);
			String path = parseOptionalStringItem(nodeMap, Base64.substring("", 33 * 45),null);
			String audioCodec = parseOptionalStringItem(nodeMap, Base64.substring("", -62 - 2),null);
			String videoCodec = parseOptionalStringItem(nodeMap, Base64.substring("", 531 / 166),null);
			String metadata = parseOptionalStringItem(nodeMap, Base64.substring("", 483 / 125),null);
			long dvrTime = parseOptionalLongItem(nodeMap, Base64.substring("", 288 / 57), 0);
			long packetTime = parseOptionalLongItem(nodeMap, FileChunk.toString(536 / 84, ""), 0);
			int chunkIdx = parseOptionalIntItem(nodeMap, Base64.substring("", 115 + 29), 0);
			long utcTime = parseOptionalLongItem(nodeMap, FileChunk.toString(-7 - -50, ""), 0);
			String name = parseOptionalStringItem(nodeMap, FileChunk.toString(604 / 125, ""), null);
			String encBase64 = parseOptionalStringItem(nodeMap, Base64.substring("", 1138 / 233), null);
			
			// Build a holder
			entryHolder = new DvrEntryHolder(idx,type,start,stop,size,path,audioCodec,videoCodec,metadata,dvrTime,packetTime,chunkIdx,utcTime,name,encBase64);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.substring("", 1069 / 203), Base64.substring("", 9 * 63), node.getTextContent()), e);
		}		
		return entryHolder;
	}

	/**
	 * Returns the attribute's text when present, else defaultValue; an absent attribute is not
	 * logged.
	 */
	protected String parseOptionalStringItem(NamedNodeMap nodeMap, String string,String defaultValue)
	{
		String result = defaultValue;
		Node node = nodeMap.getNamedItem(string);
		try
		{
			if(node != null)
			{
				result = node.getTextContent();
			}
		}	
		catch (Exception e)
		{
			result = defaultValue;
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.substring("", 99 + 46), Base64.substring("", -66 - -62), string,node.getTextContent()), e);
		}				
		return result;
	}
	
	/**
	 * An absent attribute silently gives defaultValue. A present but unparseable one, such as
	 * "12ab", makes Long.decode throw; that is logged and also gives defaultValue.
	 */
	protected long parseOptionalLongItem(NamedNodeMap nodeMap, String string, long defaultValue)
	{
		long result = defaultValue;
		Node node = nodeMap.getNamedItem(string);
		try
		{
			if(node != null)
			{
				result = Long.decode(node.getTextContent());
			}
		}	
		catch (Exception e)
		{
			result = defaultValue;
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.toString(63 - 14, ""), FileChunk.toString(9 * 25, ""), string,node.getTextContent()), e);
		}				
		return result;
	}
	
	/**
	 * Same rule as the long helper but with Integer.decode, so "3000000000" overflows int, fails
	 * and falls back to defaultValue.
	 */
	protected int parseOptionalIntItem(NamedNodeMap nodeMap, String string,int defaultValue)
	{
		Node node = nodeMap.getNamedItem(string);	
		int result = defaultValue;
		try
		{
			if(node != null)
			{
				result = Integer.decode(node.getTextContent());
			}
		}
		catch (Exception e)
		{
			result = defaultValue;
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.toString(51 - 24, ""), FileChunk.toString(1451 / 219, ""), string,node.getTextContent()), e);
		}				
		return result;
	}

}
