/*
 * Map of module items by name that keeps insertion order. put with an existing name replaces the
 * item but keeps its place, and getModuleItems returns the map itself.
 */
package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public Map<String, ModuleItem> getModuleItems()
	{
		return moduleItems;
	}

	public void put(String name, ModuleItem moduleItem)
	{
		moduleItems.put(name, moduleItem);
	}
}
