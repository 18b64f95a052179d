/*
 * Holds a manifest version string and a name-to-value map of boolean, int and long properties. A
 * getter returns its default when the name is missing or holds the wrong kind of value; the int
 * and long getters accept any Number.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties read from the main manifest of a stored DVR stream, with the manifest's version.
 */
public class DvrManifestHolder
{
	private String version;
	private Map<String, Object> properties = new HashMap<String, Object>();

	public DvrManifestHolder(String version)
	{
		this.version = version;
	}

	public void setProperty(String name, boolean value)
	{
		properties.put(name, Boolean.valueOf(value));
	}

	public void setProperty(String name, int value)
	{
		properties.put(name, Integer.valueOf(value));
	}

	public void setProperty(String name, long value)
	{
		properties.put(name, Long.valueOf(value));
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = properties.get(name);
		return value instanceof Boolean ? ((Boolean)value).booleanValue() : defaultValue;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = properties.get(name);
		// A stored long is narrowed by intValue: 5000000000 reads back as 705032704.
		return value instanceof Number ? ((Number)value).intValue() : defaultValue;
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		Object value = properties.get(name);
		return value instanceof Number ? ((Number)value).longValue() : defaultValue;
	}
}
