/*
 * Stores a test's name and adapter class and gives it its own property set; getProperties()
 * returns that same object, so callers fill it in place.
 */
package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

public class PerformanceTest
{
	private String name = null;
	private String adapterClass = null;
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String adapterClass)
	{
		this.name = name;
		this.adapterClass = adapterClass;
	}

	public String getName()
	{
		return name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
