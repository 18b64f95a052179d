/*
 * Keeps data encode sessions by name in a map guarded by this object's monitor; adding a name
 * again replaces its session, and getEncode returns null for an unknown name.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionData
{
	private Map<String, TranscoderSessionDataEncode> encodes = new HashMap<String, TranscoderSessionDataEncode>();

	public synchronized TranscoderSessionDataEncode addEncodeSession(String name)
	{
		TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode(name);
		encodes.put(name, encode);
		return encode;
	}

	public synchronized TranscoderSessionDataEncode getEncode(String name)
	{
		return encodes.get(name);
	}
}
