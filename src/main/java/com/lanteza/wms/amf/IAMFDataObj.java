/*
 * Keyed access to AMF values: put overloads that wrap Java values, plus get, remove, a membership
 * test, the key list and a count.
 */
package com.lanteza.wms.amf;

import java.util.List;

public interface IAMFDataObj
{
	public void put(String key, AMFData value);

	public void put(String key, String value);

	public void put(String key, double value);

	public void put(String key, boolean value);

	public AMFData get(String key);

	public AMFData remove(String key);

	public boolean containsKey(String key);

	public List<String> getKeys();

	public int size();
}
