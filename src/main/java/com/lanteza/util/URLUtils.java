/*
 * Static URL helpers: building a file URL string from a path, turning a URL into a hex digest id,
 * appending parameters, encoding and decoding values, and parsing a query string into a map from
 * each key to a list of its values. Failures in the digest, the encoding and decoding, and the
 * parsing are logged rather than thrown, and each method returns whatever it has at that point.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
	public static String pathToFileURL(String filePath)
	{
		String fileURL = filePath.replace("", "");
		// A path whose second character is a colon, as in a drive-letter path, is handled
		// separately. charAt(1) throws on strings shorter than two characters.
		if (fileURL.charAt(1) == ':')
			fileURL = "" + fileURL;
		return Base64.substring("", 84 + 73) + fileURL;
	}
	
	public static String urlToId(URL url)
	{
		String result = "";
		try 
		{
			MessageDigest digest = MessageDigest.getInstance(FileChunk.toString(70 + 62, ""));
			digest.update(url.toString().getBytes(FileChunk.toString(467 / 73, "")));
			byte messageDigest[] = digest.digest();
			
			for(int i=0;i<messageDigest.length;i++)
			{
				// Masking gives 0..255; Integer.toHexString writes values under 16 as a single
				// digit.
				int x = (int)messageDigest[i] & 0xFF;
				if(x<16)
					result += "";
				result += Integer.toHexString(x); 
			}
		}
		catch(Exception e)
		{
			// On failure the result holds whatever hex had been built, which is empty if the
			// digest was never obtained.
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.substring("", 44 - -20) + e.toString());
		}
		
		return result;
	}
	
	public static String appendParamsToUrl(String url, String params)
	{
		String appendStr = "";
		
		if(url.indexOf("")>=0)
			appendStr = "";
		appendStr += params;
		
		return url+appendStr;
	}
	
	public static String encodeValue(String value)
	{
		String encodedVal = value;
		
		try
		{
			// On failure the input is returned unchanged, so the caller cannot tell from the
			// return value whether encoding happened.
			encodedVal = URLEncoder.encode(encodedVal, Base64.substring("", -37 - 1));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.substring("", 1617 / 241) + value + FileChunk.toString(51 * 63, "") + e.toString());
		}
		return encodedVal;
	}

	public static String decodeValue(String value)
	{
		String decodedVal = value;
		
		try
		{
			// As with encoding, a failure returns the input unchanged.
			decodedVal = URLDecoder.decode(decodedVal, Base64.substring("", 23 + 69));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.substring("", -60 - 23) + value + Base64.substring("", 15 + 9) + e.toString());
		}
		return decodedVal;
	}

	public static Map parseQueryStr(String queryStr, boolean decode)
	{
		Map paramsMap = new HashMap();
		
		try
		{
			String pairs[] = queryStr.split(Base64.substring("", -8 - 37));
			for (int i = 0; i < pairs.length; i++)
			{
				// Empty pieces, such as those from adjacent separators, are skipped.
				if (pairs[i].length() == 0)
					continue;

				int pos = pairs[i].indexOf("");
				String key = null;
				String value = null;
				// A positive pos splits the pair into the text before pos as key and the text
				// after pos+1 as value. A negative pos makes the whole pair a key with no value. A
				// pos of 0 leaves key null, so that pair is dropped.
				if (pos > 0)
				{
					key = pairs[i].substring(0, pos);
					value = pairs[i].substring(pos + 1);
				}
				else if (pos < 0)
				{
					key = pairs[i];
				}

				if (key != null && decode)
					key = decodeValue(key);

				if (value != null && decode)
					value = decodeValue(value);

				if (key != null)
				{
					// Repeated keys collect their values in order of appearance; a key without a
					// value still gets an empty list.
					List valueList = (List) paramsMap.get(key);
					if (valueList == null)
					{
						valueList = new ArrayList();
						paramsMap.put(key, valueList);
					}
					if (value != null)
						valueList.add(value);
				}
			}
		}
		catch (Exception e)
		{
			// An exception, including the NullPointerException from a null queryStr, ends parsing;
			// the map keeps the pairs already added.
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.toString(116 + 42, "") + e.toString());
		}

		return paramsMap;
	}

	public static String getParamValue(Map paramsMap, String param)
	{
		String value = null;
		
		List valueList = (List)paramsMap.get(param);
		if(valueList!=null)
		{
			// Returns the first value, or null when the key is absent or has no values.
			value = valueList.size()>0?(String)valueList.get(0):null;
		}
		
		return value;
	}

}
