/*
 * Exposes modules loaded into an application instance through the commons-modeler Registry. On
 * load the ModuleItem is registered, and so is its instance object when it has one, each under the
 * module's base name with its own suffix. On unload the same names are rebuilt and unregistered.
 * The constructor enables or disables all of this once.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";
		
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminInterfaceEnabled = true;
	
	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
	{
		 this.adminAgent = adminAgent;
		 this.vhost = vhost;
		 this.application = application;
		 this.applicationInstance = appInstance;		
		 // Enabled only when the server's admin interface object list contains this listener's key
		 // string in lower case.
		 adminInterfaceEnabled =  Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.toString(42 - -57, "").toLowerCase());
	}
	
	// Base object name shared by all components registered for this module
	private final String buildModuleObjectName(final ModuleItem module)
	{
		// The module name is appended as it is, without URLUtils.encodeValue.
		return FileChunk.toString(-47 - 53, "") + vhost.getName() + ""
			+ Base64.substring("", 720 / 223) + URLUtils.encodeValue(application.getName()) + ""
			+ Base64.substring("", -40 - 37) + URLUtils.encodeValue(applicationInstance.getName()) + ""
			+ FileChunk.toString(-2 - -54, "") + module.getName();
	}
	
	public void onModuleLoad(ModuleItem module)
	{
		try
		{
			if (adminInterfaceEnabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				// The ModuleItem is registered with its runtime class name as its type.
				registry.registerComponent(module, buildModuleObjectName(module) + FileChunk.toString(342 / 59, ""), module.getClass().getName());
				// A module whose instance is null gets only the ModuleItem entry.
				Object instance = module.getInstance();
				if (instance != null)
				{
					registry.registerComponent(instance, buildModuleObjectName(module) + Base64.substring("", 1500 / 217), instance.getClass().getName());	
				}
			}
		}
		catch(Exception e)
		{
			// Errors are logged and swallowed so module loading continues.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.substring("", 47 * 19)+e.toString());	
		}
	}

	public void onModuleUnload(ModuleItem module)
	{
		try
		{
			if (adminInterfaceEnabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				registry.unregisterComponent(buildModuleObjectName(module) + Base64.substring("", 57 - -54));
				// The instance is read again at unload, so its presence then decides whether the
				// second entry is removed.
				Object instance = module.getInstance();
				if (instance != null)
				{
					registry.unregisterComponent(buildModuleObjectName(module) + Base64.substring("", 17 - -22));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.substring("", 94 + 9)+e.toString());	
		}		
	}
}
