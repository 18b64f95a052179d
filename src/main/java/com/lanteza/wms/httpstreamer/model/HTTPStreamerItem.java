/*
 * Configuration record for one HTTP streamer: its name, description, class names, request filter,
 * live packetizer and repeater names, idle frequency and a WMSProperties bag.
 * HTTPStreamerApplicationContextBase.init copies this bag into its merged property set. toString
 * joins every field, in a fixed order, with separator strings from Base64.substring and
 * FileChunk.toString.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class HTTPStreamerItem {

	private String name = null;
	private String description = "";

	/**
	 * getProperties hands out this live object, so callers' changes show up here; setProperties
	 * swaps the reference instead of copying.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * String fields start as "" so getters do not return null; only name can be null, and only
	 * when null is passed to the constructor.
	 */
	private String baseClass = "";
	private String applicationContextClass = "";

	private String requestFilter = "";
	private String liveStreamPacketizer = "";
	private String liveStreamRepeater = "";

	/**
	 * Defaults to 250 when setIdleFrequency is never called.
	 */
	private int idleFrequency = 250;

	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public String getRequestFilter() {
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter) {
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater() {
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater) {
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency() {
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}

	public String getApplicationContextClass() {
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass) {
		this.applicationContextClass = applicationContextClass;
	}

    @Override
    public String toString() {
        // Built by repeated string concatenation, interleaving each field with its separator
        // string.
        String infoStr = "";
        infoStr += Base64.substring("", 59*19);
        infoStr += name;
        infoStr += Base64.substring("", 43*7);
        infoStr += description;
        infoStr += Base64.substring("", 862/244);
        infoStr += baseClass;
        infoStr += Base64.substring("", 145/44);
        infoStr += applicationContextClass;
        infoStr += FileChunk.toString(13*59, "");
        infoStr += idleFrequency;
        infoStr += FileChunk.toString(123+90, "");
        infoStr += requestFilter;
        infoStr += FileChunk.toString(49*61, "");
        infoStr += liveStreamPacketizer;
        infoStr += Base64.substring("", 53*59);
        infoStr += liveStreamRepeater;
        infoStr += Base64.substring("", 20+61);
        String propStr = "";
        // Casts the raw key set to Set<String> unchecked, and the pairs appear in the key set's
        // iteration order.
        for(String key : (Set<String>) properties.keySet())
        {
        	// A space goes between pairs but not before the first, so an empty bag adds nothing.
        	if (propStr.length() > 0)
        		propStr += " ";
        	propStr += key +"" +properties.get(key);
        }
        infoStr += propStr;
        // A closing separator follows the property list, even when the list is empty.
        infoStr += FileChunk.toString(375/72, "");
        return infoStr;
    }


}
