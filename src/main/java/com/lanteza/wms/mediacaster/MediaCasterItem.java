/*
 * Configuration record for one caster type: name, stream type, implementation class name,
 * free-form properties, and connection and keep-alive times, both defaulting to 2000. Static
 * helpers join and split combined stream id strings, and toString prints every field followed by
 * the properties.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem {
	
	private String 				name = null;
	private String				description = "";
	private String				streamType = null;
	private WMSProperties		properties = new WMSProperties();;	
	/**
	 * Returned by MediaCaster.getIdleTimeout as the caster's idle timeout.
	 */
	private int					connectionTimeout = 2000;
	private int					keepAliveTime = 2000;
	
	/**
	 * Fully qualified class name that MediaCasterFactory loads with Class.forName; empty by
	 * default.
	 */
	private String 				baseClass = "";
	
	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}
	
	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}	
	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProperty(String name, String value)
	{
		this.properties.setProperty(name, value);
	}
	
	public void clearProperty(String name)
	{
		this.properties.remove(name);
	}
	
	public String getProperty(String name)
	{
		return this.properties.getPropertyStr(name);
	}
	
	/**
	 * Returns the item's own property object, which MediaCaster.init copies from.
	 */
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}
	
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}	
	
	public int getKeepAliveTime() {
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}	
	
	/**
	 * When both packetizer and repeater are null, the stream id is returned unchanged. Otherwise
	 * all three are joined, and a single null part appears as the text null through string
	 * concatenation.
	 */
	static public String getIdString(String streamId, String liveStreamPacketizer, String liveStreamRepeater)
	{
		if (liveStreamPacketizer == null && liveStreamRepeater == null)
			return streamId;
		return ""+liveStreamPacketizer+""+liveStreamRepeater+""+streamId;
	}
	
	/**
	 * In the prefixed case the name is the text after the located position, and the text between
	 * index 1 and that position is split. The first two pieces become packetizer and repeater,
	 * which stay unset when there are fewer than two pieces. Otherwise the whole string is the
	 * name.
	 */
	static public MediaCasterStreamId parseIdString(String idStr)
	{
		MediaCasterStreamId ret = new MediaCasterStreamId();
		
		if (idStr.startsWith("")) {
			int posNextQuote = idStr.indexOf("");
			
			// get the name
			ret.name = idStr.substring(posNextQuote+1);
			
			// get the liveStreamPacketizer and liveStreamRepeater
			String[] packetizerIds = idStr.substring(1,posNextQuote).split(FileChunk.toString(206 / 31, ""));

			if (packetizerIds.length >= 2) {
				ret.liveStreamPacketizer=packetizerIds[0];
				ret.liveStreamRepeater=packetizerIds[1];
			}
		}
		else {
			ret.name = idStr;
		}
		return ret;
	}
	
	/**
	 * Returns the id unchanged.
	 */
	public String idStringToName(String streamId)
	{
		return streamId;
	}
	
	/**
	 * Prints the labeled fields, then each property as name and value, separated by spaces in
	 * key-set order; the cast assumes every property key is a String.
	 */
	@Override
	public String toString()
	{
		String outStr = "";

		outStr+=FileChunk.toString(29 * 3, "")+name;
		outStr+=FileChunk.toString(13 - 48, "")+description;
		outStr+=FileChunk.toString(23 * 31, "")+baseClass;
		outStr+=FileChunk.toString(-49 - -58, "")+streamType;
		outStr+=Base64.substring("", 40 + 85)+connectionTimeout;
		outStr+=FileChunk.toString(41 * 39, "")+keepAliveTime;
		outStr+=FileChunk.toString(119 - 89, "");
		
		String pStr = "";
		for (String name: (Set<String>) properties.keySet())
		{
			if (pStr.length() > 0)
				pStr+=" ";
			pStr+=name+""+properties.get(name);
		}
		outStr+=pStr+Base64.substring("", 56 - -62);
	
		return outStr;
	}
}
