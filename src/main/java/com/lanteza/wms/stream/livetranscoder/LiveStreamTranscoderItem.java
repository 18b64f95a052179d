/*
 * Keeps a name and a class name that are fixed at construction, an optional description set later,
 * and a property set that callers fill through the returned object.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

/**
 * A transcoder definition from the virtual host's transcoder list: its name and the class that implements it.
 */
public class LiveStreamTranscoderItem
{
	private String name = null;
	private String transcoderClass = null;
	private String description = null;
	/**
	 * Starts empty. getProperties returns this same object, and LiveStreamTranscoderBase.init
	 * copies its entries over the application's properties.
	 */
	private WMSProperties properties = new WMSProperties();

	public LiveStreamTranscoderItem(String name, String transcoderClass)
	{
		this.name = name;
		this.transcoderClass = transcoderClass;
	}

	public String getName()
	{
		return name;
	}

	public String getTranscoderClass()
	{
		return transcoderClass;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * The description prints as null until setDescription is called.
	 */
	public String toString()
	{
		return "LiveStreamTranscoderItem[" + name + ", " + transcoderClass + ", " + description + "]";
	}
}
