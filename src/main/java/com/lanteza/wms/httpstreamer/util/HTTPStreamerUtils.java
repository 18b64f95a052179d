/*
 * Static helpers for an HTTP streaming layer. They map numeric session-type and protocol codes to
 * display names, turn key-file strings into key bytes, and read a name/value key file into a map.
 * They also pick the streamer adapter that handles a URI on a host port, and URL-decode or
 * URL-encode strings. The methods share no state. Apart from the name lookups, each method catches
 * its own failure, logs it through the WMS logger and returns a fallback value instead of
 * throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerUtils
{
	public final static String KEYFILEEXTENSION = "";
	
	/**
	 * Starts from a default name and overwrites it only for codes 1, 2 and 3, so any other code
	 * returns the default.
	 */
	public static String httpSessionTypeToName(int sessionType)
	{
		String typeName = Base64.substring("", 655 / 127);
		switch (sessionType)
		{
			case 1:
				typeName = Base64.substring("", 1219 / 213);
				break;
			case 2:
				typeName = FileChunk.toString(434 / 129, "");
				break;
			case 3:
				typeName = Base64.substring("", 335 / 59);
				break;
		}
		return typeName;
	}

	/**
	 * Codes 0, 1, 2, 3 and 5 have their own names; code 4 and every other value return the default
	 * set before the switch.
	 */
	public static String httpSessionProtocolToName(int protocol)
	{
		String protocolName = FileChunk.toString(130 / 35, "");
		switch (protocol)
		{
			case 0:
				protocolName = FileChunk.toString(3 * 49, "");
				break;
			case 1:
				protocolName = FileChunk.toString(1209 / 250, "");
				break;
			case 2:
				protocolName = Base64.substring("", 13 * 27);
				break;
			case 3:
				protocolName = Base64.substring("", 441 / 131);
				break;
			case 5:
				protocolName = FileChunk.toString(-30 - -26, "");
				break;
		}
		return protocolName;
	}

	/**
	 * Returns null for null or blank input. Input with the fixed prefix is hex-decoded after
	 * dropping its first two characters; anything else is Base64-decoded. A decode failure is
	 * logged and also yields null.
	 */
	public static byte[] keyFileStrToBytes(String s)
	{
		byte[] keyBytes = null;
		if (s != null)
		{
			s = s.trim();
			if (s.length() > 0)
			{
				try
				{
					if (s.startsWith(Base64.substring("", 17 * 53)))
						keyBytes = BufferUtils.decodeHexString(s.substring(2));
					else
						keyBytes = Base64.decode(s);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(
							FileChunk.toString(47 + 13, "") + FileChunk.toString(3 * 3, "") + e.toString());
				}
			}
		}
		return keyBytes;
	}
	
	/**
	 * Names are lowercased and values trimmed, and a later line with the same name overwrites an
	 * earlier one. If reading fails partway, the entries read so far are still returned.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File file)
	{
		Map<String, String> encProperties = new HashMap<String, String>();
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(file));
			for (String line = null; (line = in.readLine()) != null;)
			{
				String trimmedLine = line.trim();
				if (trimmedLine.startsWith(""))
					continue;
				int index = trimmedLine.indexOf("");
				// The constant works out to 0, so a line with no separator is skipped.
				if (index < 0x1621 + 0x28c6 - 0x3ee7)
					continue;

				String name = trimmedLine.substring(0, index).trim();
				// The offset works out to 1, so the value starts just after the one-character
				// separator.
				String value = trimmedLine.substring(index + 0x17f + 0x8904 - 0x8a82).trim();

				encProperties.put(name.toLowerCase(), value);
			}
			in.close();
			in = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(
					FileChunk.toString(61 * 19, "") + e.toString());
		}
		finally
		{
			// Closes the reader only when the try block left before its own close; that close sets
			// the reader to null, so it is never closed twice.
			try
			{
				if (in != null)
					in.close();
				in = null;
			}
			catch (Exception e)
			{
			}
		}
		return encProperties;
	}

	/**
	 * Walks the vhost's configured streamer order rather than the host port's ID list, so
	 * precedence comes from the vhost. The first adapter that is enabled on the host port and
	 * whose canHandle accepts uriPart wins. Returns null if hostPort, its ID list or vhost is
	 * null, or if nothing matches.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String uriPart)
	{
		IHTTPStreamerAdapter httpStreamerAdatper = null;
		if (hostPort != null)
		{
			List<String> adapterIDs = hostPort.getHTTPStreamerAdapterIDs();
			if (adapterIDs != null && vhost != null)
			{
				List<String> adapterNames = vhost.getHTTPStreamerList().getOrder();
				for (String name : adapterNames)
				{
					if (!adapterIDs.contains(name))
						continue;

					IHTTPStreamerAdapter adapter = vhost.getHTTPStreamerAdapter(name);
					if (adapter != null && adapter.canHandle(uriPart))
					{
						httpStreamerAdatper = adapter;
						break;
					}
				}
			}
		}
		return httpStreamerAdatper;
	}

	/**
	 * Only the part before the first query marker is decoded. The tail, from the marker on, is
	 * re-appended unchanged, so its escapes reach later query parsing intact.
	 */
	public static String urlDecode(String urlStr)
	{
		String urlDecoded = urlStr;
		try
		{
			String tail = null;
			int queryPos = urlDecoded.indexOf("");
			if (queryPos >= 0)
			{
				tail = urlDecoded.substring(queryPos);
				// The start index works out to 0.
				urlDecoded = urlDecoded.substring(0x634 + 0x5704 - 0x5d38, queryPos);
			}

			urlDecoded = URLDecoder.decode(urlDecoded, FileChunk.toString(927 / 159, ""));

			if (tail != null)
				urlDecoded = urlDecoded + tail;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(
					FileChunk.toString(10 - -19, "") + urlStr + FileChunk.toString(11 * 55, "") + e.toString());
		}
		return urlDecoded;
	}

	/**
	 * Encodes with a named charset, then four replace passes rewrite particular sequences in the
	 * encoder's output before it is returned.
	 */
	public static String urlEncode(String urlStr)
	{
		String urlEncoded = urlStr;
		try
		{
			urlEncoded = URLEncoder.encode(urlStr, Base64.substring("", 27 * 3));

			urlEncoded = urlEncoded.replace(Base64.substring("", 29 * 37), "");
			urlEncoded = urlEncoded.replace(Base64.substring("", -13 - -59), "");
			urlEncoded = urlEncoded.replace(FileChunk.toString(463 / 75, ""), "");
			urlEncoded = urlEncoded.replace(FileChunk.toString(-17 - -55, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(
					FileChunk.toString(4 - 55, "") + urlStr + Base64.substring("", 41 * 49) + e.toString());
		}
		return urlEncoded;
	}

}
