/*
 * Null-tolerant helpers for collections and for floor lookups in TreeMaps keyed by Long, giving
 * null instead of throwing when the map is null.
 */
package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	// the greatest key less than or equal to the given key, or null
	public static <V> Long floorKey(TreeMap<Long, V> map, long key)
	{
		return map == null ? null : map.floorKey(Long.valueOf(key));
	}

	public static <V> V floorValue(TreeMap<Long, V> map, long key)
	{
		if (map == null)
			return null;
		// For keys 0, 100 and 200, key 150 gives the value at 100 and key -1 gives null.
		Map.Entry<Long, V> entry = map.floorEntry(Long.valueOf(key));
		return entry == null ? null : entry.getValue();
	}
}
