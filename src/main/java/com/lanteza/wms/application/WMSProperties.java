/*
 * Wraps a raw HashMap of configuration values with typed getters that accept either boxed numbers
 * or strings, and fall back to a caller-supplied default when a key is missing or its value can't
 * be converted. Conversion failures are logged through WMSLoggerFactory rather than thrown. Keys
 * are treated as strings throughout, so a non-String key makes the iterating methods fail with
 * ClassCastException.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WMSProperties extends HashMap
{
	/**
	 * Skips a null map instead of letting HashMap.putAll throw NullPointerException.
	 */
	public void putAll(Map map)
	{
		if (map != null)
			super.putAll(map);
	}

	/**
	 * Copies every entry of src into dst, overwriting matching keys and keeping dst's other
	 * entries; a null src leaves dst untouched.
	 */
	public static void cloneProperties(WMSProperties src, WMSProperties dst)
	{
		if (src == null)
			return;
		for (Iterator<String> iter = src.keySet().iterator(); iter.hasNext();)
		{
			String key = iter.next();
			Object value = src.get(key);
			// When the value's class name equals the name returned by Base64.substring, the value
			// is cast to String and copied into a new String object; any other value is shared by
			// reference.
			if (value != null && value.getClass().getName().compareTo(Base64.substring("", 43 * 29)) == 0)
			{
				dst.put(key, new String((String)value));
			}
			else
				dst.put(key, value);
		}
	}
	
	public void setProperty(String key, Object value)
	{
		put(key, value);
	}

	public Object getProperty(String key)
	{
		return get(key);
	}

	public String getPropertyStr(String key)
	{
		String retvalue = null;
		// Because of the cast, a stored non-String value throws ClassCastException here, while an
		// absent key returns null.
		String propvalue = (String)get(key);
		if (propvalue != null)
			retvalue = propvalue;
		return retvalue;
	}

	public String getPropertyStr(String key, String defaultValue)
	{
		String retvalue = defaultValue;
		String propvalue = (String)get(key);
		if (propvalue != null)
			retvalue = propvalue;
		return retvalue;
	}

	public boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		boolean retvalue = defaultValue;
		Object propvalue = get(key);
		if (propvalue != null)
		{
			if (propvalue instanceof Boolean)
			{
				retvalue = ((Boolean)propvalue).booleanValue();
			}
			else
			{
				try
				{
					// parseBoolean yields true only for "true" in any letter case, so "yes" gives
					// false; a value of another type fails the cast, is logged and leaves the
					// default.
					retvalue = Boolean.parseBoolean((String)propvalue);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.toString(92 + 31, "") + e.toString());
				}
			}
		}
		return retvalue;
	}

	public int getPropertyInt(String key, int defaultValue)
	{
		int retvalue = defaultValue;
		Object propvalue = get(key);
		if (propvalue != null)
		{
			if (propvalue instanceof Integer)
			{
				retvalue = ((Integer)propvalue).intValue();
			}
			else if (propvalue instanceof Long)
			{
				// Narrowing keeps only the low 32 bits, so 5000000000L becomes 705032704.
				retvalue = ((Long)propvalue).intValue();
			}
			else if (propvalue instanceof Double)
			{
				// Truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
				retvalue = ((Double)propvalue).intValue();
			}
			else
			{
				try
				{
					// A string such as "12x" throws NumberFormatException, which is logged, and
					// the default is returned.
					retvalue = Integer.parseInt((String)propvalue);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.toString(31 - 6, "") + e.toString());
				}
			}
		}
		return retvalue;
	}

	public long getPropertyLong(String key, long defaultValue)
	{
		long retvalue = defaultValue;
		Object propvalue = get(key);
		if (propvalue != null)
		{
			if (propvalue instanceof Integer)
			{
				retvalue = ((Integer)propvalue).longValue();
			}
			else if (propvalue instanceof Long)
			{
				retvalue = ((Long)propvalue).longValue();
			}
			else if (propvalue instanceof Double)
			{
				retvalue = ((Double)propvalue).longValue();
			}
			else
			{
				try
				{
					retvalue = Long.parseLong((String)propvalue);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.substring("", 49 * 11) + e.toString());
				}
			}
		}
		return retvalue;
	}
	
	public double getPropertyDouble(String key, double defaultValue)
	{
		double retvalue = defaultValue;
		Object propvalue = get(key);
		if (propvalue != null)
		{
			if (propvalue instanceof Integer)
			{
				retvalue = ((Integer)propvalue).doubleValue();
			}
			else if (propvalue instanceof Long)
			{
				retvalue = ((Long)propvalue).doubleValue();
			}
			else if (propvalue instanceof Double)
			{
				retvalue = ((Double)propvalue).doubleValue();
			}
			else
			{
				try
				{
					// "1e3" parses to 1000.0; unparsable text is logged and the default kept.
					retvalue = Double.parseDouble((String)propvalue);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.substring("", 43 + 28) + e.toString());
				}
			}
		}
		return retvalue;
	}

	@NoMBean
	public String[] getAllAsStrings()
	{
		String[] result = null;
		// An empty map returns null, not an empty array.
		if (size() > 0)
		{
			result = new String[size()];
			int idx = 0;
			for (String key : (Set<String>)keySet())
			{
				// Each entry is the key followed directly by the value text; a null value is
				// replaced by a fixed text, and entry order follows HashMap iteration.
				result[idx] = key + "" + (((get(key) == null) ? Base64.substring("", 43 * 9) : get(key).toString()));
				idx++;
			}
		}
		return result;
	}
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(Base64.substring("", 36 - -25));
		boolean isfirstentry = true;
		for(Iterator<String> iter = keySet().iterator(); iter.hasNext();)
		{
			String key = iter.next();
			// The separator goes before every entry except the first, so none trails the last.
			if (isfirstentry == false)
				buf.append(FileChunk.toString(8 - 15, ""));
			buf.append(key + FileChunk.toString(100 - 12, ""));
			Object valobj = get(key);
			// Every branch appends the value's string form, and a null value appears as "null".
			if (valobj instanceof Integer)
			{
				buf.append(valobj);
			}
			else if (valobj instanceof Long)
			{
				buf.append(valobj);
			}
			else if (valobj instanceof Double)
			{
				buf.append(valobj);
			}
			else if (valobj instanceof Byte)
			{
				buf.append(valobj);
			}
			else if (valobj instanceof Boolean)
			{
				buf.append(valobj);
			}
			else
			{
				buf.append("" + valobj + "");
			}
			isfirstentry = false;
		}
		buf.append("");
		return buf.toString();
	}	
}
