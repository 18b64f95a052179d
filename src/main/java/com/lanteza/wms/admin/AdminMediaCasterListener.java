/*
 * Publishes media casters and their source streams to the commons-modeler Registry for admin
 * inspection. On creation a caster and its stream item are registered. onSetSourceStream replaces
 * the caster's registered source stream and records it in streamsByCaster. On destroy the caster
 * entries are removed, and a recorded stream is dropped from both the map and the registry.
 * Destroy therefore removes a stream entry only if onSetSourceStream recorded one earlier, and
 * nothing happens at all unless the constructor enabled this listener.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";
		
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminInterfaceEnabled = true;
	/**
	 * Raw map from caster to the source stream currently registered for it, keyed by the caster's
	 * equals and hashCode. It tells destroy and later source changes whether a stream entry exists
	 * to remove.
	 */
	private Map streamsByCaster = new HashMap();		
	
	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
	{
		 this.adminAgent = adminAgent;
		 this.vhost = vhost;
		 this.application = application;
		 this.applicationInstance = appInstance;	
		 // Enabled only when the server's admin interface object list contains this listener's key
		 // string in lower case; read once here.
		 adminInterfaceEnabled =  Server.getInstance().getAdminInterfaceObjectList().contains(Base64.substring("", 55 * 41).toLowerCase());
	}
	
	// Base object name shared by all components registered for this media caster
	private final String buildMediaCasterObjectName(final IMediaCaster caster)
	{
		// Unlike the client listener, this also passes the caster id through URLUtils.encodeValue,
		// like the application and instance names.
		return Base64.substring("", 61 * 39) + vhost.getName() + ""
			+ FileChunk.toString(81 + 87, "") + URLUtils.encodeValue(application.getName()) + ""
			+ Base64.substring("", -24 - -37) + URLUtils.encodeValue(applicationInstance.getName()) + ""
			+ FileChunk.toString(49 - 4, "") + URLUtils.encodeValue(caster.getMediaCasterId());
	}
	
	public void onMediaCasterCreate(IMediaCaster caster)
	{
		try
		{
			if (adminInterfaceEnabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				// The caster and its stream item are registered under the same base name with
				// different suffixes, each typed by its runtime class name.
				registry.registerComponent(caster, buildMediaCasterObjectName(caster) + Base64.substring("", -57 - 14), caster.getClass().getName());
				registry.registerComponent(caster.getMediaCasterStreamItem(), buildMediaCasterObjectName(caster) + FileChunk.toString(534 / 167, ""), caster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.toString(11 * 31, "")+e.toString());	
		}
	}

	public void onMediaCasterDestroy(IMediaCaster caster)
	{
		try
		{
			if (adminInterfaceEnabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				registry.unregisterComponent(buildMediaCasterObjectName(caster) + Base64.substring("", 19 - 22));
				registry.unregisterComponent(buildMediaCasterObjectName(caster) + FileChunk.toString(53 * 17, ""));
				
				// This runs only after both caster entries were unregistered without error; if
				// either call throws, the map keeps its entry.
				IMediaStream stream = (IMediaStream)streamsByCaster.remove(caster);
				if (stream != null)
					registry.unregisterComponent(buildMediaCasterObjectName(caster) + FileChunk.toString(-4 - -43, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.substring("", 19 * 7)+e.toString());	
		}
	}

	public void onRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player)
	{
	}

	public void onSetSourceStream(IMediaCaster caster, IMediaStream stream)
	{
		try
		{
			if (adminInterfaceEnabled)
			{			
				// The previous stream's map entry and registry entry are removed first, so
				// repeated calls replace the entry rather than add to it. Passing null only clears
				// the source.
				IMediaStream oldStream = (IMediaStream)streamsByCaster.remove(caster);
				Registry registry = Registry.getRegistry(null, null);
				if (oldStream != null)
				{
					registry.unregisterComponent(buildMediaCasterObjectName(caster) + FileChunk.toString(1094 / 208, ""));
				}
				
				if (stream != null)
				{
					registry.registerComponent(stream, buildMediaCasterObjectName(caster) + FileChunk.toString(33 * 63, ""), stream.getClass().getName());
					// Recorded only after registration succeeds, so a failed register leaves no
					// map entry for destroy to act on.
					streamsByCaster.put(caster, stream);
				}	
			}
		}
		catch(Exception e)
		{
			// Errors are logged and swallowed so the media caster's notification itself never
			// fails.
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.substring("", 53 + 98)+e.toString());
		}
	}

	public void onUnRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player)
	{
	}

}
