/*
 * Registers each media stream of an application instance with the commons-modeler Registry and
 * removes it again when the stream is destroyed. On create it registers the stream, its media I/O
 * performance object, its properties and, if present, its player. Each is named by a shared base
 * name plus its own suffix. Destroy rebuilds that base name from the stream's current source and
 * client, so these must not change between the two calls for the entries to be found.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";
	
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private AdminAgent adminAgent = null;
	private boolean adminInterfaceEnabled = true;

	 public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
	{
		 this.adminAgent = adminAgent;
		 this.vhost = vhost;
		 this.application = application;
		 this.applicationInstance = appInstance;
		 adminInterfaceEnabled =  Server.getInstance().getAdminInterfaceObjectList().contains(Base64.substring("", 33 * 43).toLowerCase());
	}
	
	// Base object name for a stream; prefixed with the client id when the stream has a client
	private final String buildMediaStreamObjectName(final IMediaStream stream)
	{
		// If getSrc() yields 3 and the stream's client id is 42, the stream part becomes "423";
		// with no client it stays "3".
		String streamName = stream.getSrc() + "";
		IClient client = stream.getClient();
		if (client != null)
			streamName = client.getClientId() + "" + streamName;
		
		// The stream part is appended without URLUtils.encodeValue, unlike the application and
		// instance names.
		return FileChunk.toString(49 * 21, "") + vhost.getName() + ""
			+ FileChunk.toString(118 - 31, "") + URLUtils.encodeValue(application.getName()) + ""
			+ FileChunk.toString(21 + 57, "") + URLUtils.encodeValue(applicationInstance.getName()) + ""
			+ Base64.substring("", 922 / 202) + streamName;
	}
	
	public void onMediaStreamCreate(IMediaStream stream)
	{
		try
		{
			if (adminInterfaceEnabled)
			{
				// Built once so every entry for this stream shares exactly the same base.
				String objectName = buildMediaStreamObjectName(stream);
				Registry registry = Registry.getRegistry(null, null);
				registry.registerComponent(stream, objectName + FileChunk.toString(299 / 85, ""), stream.getClass().getName());
				registry.registerComponent(stream.getMediaIOPerformance(), objectName + FileChunk.toString(30 - 18, ""), stream.getMediaIOPerformance().getClass().getName());
				registry.registerComponent(stream.getProperties(), objectName + Base64.substring("", 68 + 44), stream.getProperties().getClass().getName());
				// A stream without a player gets no player entry; destroy checks the player again
				// at that time.
				IMediaStreamPlay player = stream.getPlayer();
	
				if (player != null)
					registry.registerComponent(player, objectName + FileChunk.toString(-54 - -56, ""), player.getClass().getName());
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and swallowed, so stream creation itself is not interrupted.
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(FileChunk.toString(77 - 49, "")+e.toString());	
		}
	}

	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if (adminInterfaceEnabled)
			{
				String objectName = buildMediaStreamObjectName(stream);
				Registry registry = Registry.getRegistry(null, null);
				registry.unregisterComponent(objectName + FileChunk.toString(53 - 52, ""));
				registry.unregisterComponent(objectName + Base64.substring("", 57 * 47));
				registry.unregisterComponent(objectName + FileChunk.toString(1125 / 164, ""));
				// Whether the player entry is removed depends on getPlayer() at destroy time, the
				// same condition load used.
				IMediaStreamPlay player = stream.getPlayer();
	
				if (player != null)
					registry.unregisterComponent(objectName + FileChunk.toString(65 + 33, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.substring("", 117 - 61)+e.toString());	
		}
	}

}
