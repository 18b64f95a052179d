package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * Static licence data and product name, read by MediaStreamMap when licences are counted.
 */
public class MediaStreamBase
{
	// the product name is hidden
	public static String p = "";
	public static String productName = "";

	// the licence data, decoded from the licence key (hidden: nothing is decoded, so it stays empty)
	public static Map<String, Object> sinfo = new HashMap<String, Object>();
}
