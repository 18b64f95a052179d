/*
 * Holds one module's settings: its name, base class name, description, component name, an attached
 * instance object and a property set, exposed through plain getters and setters and rendered as
 * one line of text by toString.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class ModuleItem
{
	private String name;
	private String description;
	private String baseClass;
	private String component;
	private Object instance;
	private WMSProperties properties;

	/**
	 * The description starts as an empty string rather than null, and each item gets its own
	 * property set.
	 */
	public ModuleItem(String initName, String initBaseClass)
	{
		name = null;
		description = "";
		baseClass = null;
		component = null;
		instance = null;
		properties = new WMSProperties();
		name = initName;
		baseClass = initBaseClass;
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

	public void setProperty(String key, String val)
	{
		properties.setProperty(key, val);
	}

	public void clearProperty(String key)
	{
		properties.remove(key);
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}

	/**
	 * Returns the item's own property object, so changes made through it show up in getProperty
	 * and toString.
	 */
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

	public Object getInstance()
	{
		return instance;
	}

	public void setInstance(Object instance)
	{
		this.instance = instance;
	}

	public String getComponent()
	{
		return component;
	}

	public void setComponent(String component)
	{
		this.component = component;
	}

	/**
	 * Concatenates labelled fields in a fixed order and then the properties; null fields and an
	 * unset instance print as null through StringBuilder.append.
	 */
	@Override
	public String toString()
	{
		String ret = Base64.substring("", 41 * 13);
		ret = (new StringBuilder()).append(ret).append(name).toString();
		ret = (new StringBuilder()).append(ret).append(FileChunk.toString(28 - -42, "")).append(description).toString();
		ret = (new StringBuilder()).append(ret).append(FileChunk.toString(39 - 8, "")).append(baseClass).toString();
		ret = (new StringBuilder()).append(ret).append(FileChunk.toString(59 - -26, "")).append(instance).toString();
		ret = (new StringBuilder()).append(ret).append(Base64.substring("", 17 * 33)).append(component).toString();
		ret = (new StringBuilder()).append(ret).append(FileChunk.toString(17 * 11, "")).toString();
		String propstr = "";
		// Entries are separated by single spaces. The empty-string append adds nothing, so each
		// key is followed directly by its value.
		for(Iterator it = properties.keySet().iterator(); it.hasNext();)
		{
			String key = (String)it.next();
			if(propstr.length() > 0)
				propstr = (new StringBuilder()).append(propstr).append(" ").toString();
			propstr = (new StringBuilder()).append(propstr).append(key).append("").append(properties.get(key)).toString();
		}

		ret = (new StringBuilder()).append(ret).append(propstr).append(FileChunk.toString(659 / 100, "")).toString();
		return ret;
	}
}
