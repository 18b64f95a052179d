/*
 * Holds a named item with a description, a base class string and a WMSProperties set. All four
 * fields are plain mutable values. toString passes the name, description, base class and
 * properties, in that order, to a format string taken from FileChunk.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

public class DvrStoreItem
{
	private String name = null;
	private String description = "";
	/**
	 * Starts as an empty properties set, so getProperties returns an object until setProperties
	 * replaces it.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";

	public DvrStoreItem(String strName)
	{
		name = strName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.toString(93 + 62, ""), name, description, baseClass, properties);
	}

}
