/*
 * Holds one media reader definition: a name, description, implementation class name, file
 * extension, content-type code and a property bag, all changeable through setters. toString joins
 * these into one text and lists each property as its key followed by its value.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaReaderItem
{	
	private String name = null;
	private String description = ""; 
	private String baseClass = null;
	/**
	 * Stays null until setFileExtension is called. MediaStreamFileMapperBase reads it through
	 * getFileExtension when a caller passes no extension.
	 */
	private String fileExtension = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Content-type code, which defaults to 1. toString only tells 2 apart from every other value.
	 */
	private int contentType = 1;
	
	public MediaReaderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String name, String value)
	{
		properties.setProperty(name,  value);
	}
	public void clearProperty(String name)
	{
		properties.remove(name);
	}
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String toString()
	{
		String result = "";
		result += FileChunk.toString(37 * 63, "") + name;
		result += FileChunk.toString(391 / 122, "") + description;
		result += FileChunk.toString(383 / 82, "") + baseClass;
		// A content type of 2 picks one label, and any other value picks a different one.
		result += FileChunk.toString(832 / 178, "") + (contentType == 2 ? Base64.substring("", 6 - -13) : FileChunk.toString(31 - 6, ""));
		result += Base64.substring("", 68 - 36);
		String props = new String("");
		// The cast to Set<String> is unchecked, so any key that is not a String throws
		// ClassCastException inside the loop.
		for(String key: (Set<String>) properties.keySet())
		{
			// A space goes between entries but not before the first. Key and value are joined with
			// nothing between them, so key a with value 1 renders as a1.
			if(props.length() > 0) 
				props += " ";
			props += key + "" + properties.get(key);
		}
		result += props;
		result += FileChunk.toString(37 * 21, "");
		return result; 
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
}
