/*
 * Builds an HTTP streamer's per-application context. init merges the streamer item's properties,
 * then the application's HTTP streamer properties, into one WMSProperties. From that set it reads
 * the stream type name and the domain-protection flag, then resolves the repeater media caster
 * definition for that stream type. Until init runs, the getters return only the field defaults,
 * and getVHost calls into appInstance on every use.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext {
	protected IApplicationInstance appInstance = null;
	
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr =  null;
	protected boolean streamDomainProtectionActive = true;
	
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;
		
		// The order matters: application properties are put second, so on a duplicate key the
		// application value wins.
		properties.putAll(httpStreamerItem.getProperties());
		properties.putAll(appInstance.getHTTPStreamerProperties());
		
		streamTypeStr = properties.getPropertyStr(Base64.substring("", 107+7));
		// The first lookup's result is the default here, so a value under the second key takes
		// priority and otherwise the first value (possibly null) is kept.
		streamTypeStr = properties.getPropertyStr(Base64.substring("", 65+84), streamTypeStr);
		// Falls back to the current field value, true, when the key is absent.
		streamDomainProtectionActive = properties.getPropertyBoolean(Base64.substring("", -41 - -1), streamDomainProtectionActive);
		
		// Must come after streamTypeStr is set above, because the media caster is resolved from
		// that stream type.
		repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}
	
	/**
	 * Resolves a name in three steps: a property of the stream type definition with a fallback
	 * default, then an override from the application's stream properties, then a lookup in the
	 * vhost's media caster list. Any exception, such as a null stream definition for an unknown
	 * type, is caught and null is returned.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamTypeName)
	{
		MediaCasterItem mediaCasterDef = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamTypeName);
			String defaultMediaCasterName = Base64.substring("", 92-87);
			String mediaCasterName = streamDef.getProperties().getPropertyStr(FileChunk.toString(26+99, ""), defaultMediaCasterName);
			mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.substring("", 11*5), mediaCasterName);
			mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
		}
		catch(Exception e)
		{
		}
		
		return mediaCasterDef;
	}
	
	public WMSProperties getProperties() 
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	public MediaCasterItem getRepeaterMediaCasterDef() {
		return repeaterMediaCasterDef;
	}

	/**
	 * These setters let callers replace the values init computed; nothing recomputes them
	 * afterwards.
	 */
	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef) {
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}

	public String getStreamTypeStr() {
		return streamTypeStr;
	}

	public void setStreamTypeStr(String streamTypeStr) {
		this.streamTypeStr = streamTypeStr;
	}

	public boolean isStreamDomainProtectionActive() {
		return streamDomainProtectionActive;
	}

	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive) {
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}
}
