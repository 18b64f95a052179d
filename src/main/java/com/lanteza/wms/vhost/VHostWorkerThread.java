/*
 * Thread that carries the context of the work it runs: host, client, application instance and a
 * cached logging-context string. ownsVHost is fixed at construction, true when no host is given;
 * such a thread takes its host from the client passed to setClient and drops it in reset and
 * clear, while a thread built with a host keeps it. setClient and setAppInstance drop the cached
 * context so getLogContext rebuilds it. updateLoggingValues uses the event name to choose whose
 * logging values and duration to refresh.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vhost = null;
	boolean ownsVHost = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;

	public VHostWorkerThread(Runnable runnable, IVHost vhost)
	{
		super(runnable);
		this.vhost = vhost;
		this.ownsVHost = this.vhost == null;
	}
	
	public VHostWorkerThread(IVHost vhost)
	{
		super();
		this.vhost = vhost;
		this.ownsVHost = this.vhost == null;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
	
	/**
	 * Clears the client through setClient, which also drops the log context, but keeps
	 * appInstance; clear drops appInstance as well.
	 */
	public void reset()
	{
		this.setClient(null);
		if (ownsVHost)
			this.vhost = null;

		WMSLoggerFactory.resetMDC();
	}

	public void clear()
	{
		logContext = null;

		client = null;
		appInstance = null;
		
		if(ownsVHost)
			vhost = null;
		
		WMSLoggerFactory.resetMDC();
	}

	public void clearContext()
	{
		logContext = null;
	}

	/**
	 * Event names are compared with equals, so eventName must not be null. targetClient is set
	 * only when the first name in the client branch matches. Without a client, only a duration
	 * refresh happens: on the app instance when one is set, otherwise on the server.
	 */
	public void updateLoggingValues(String eventName, IMediaStream stream)
	{
		if (eventName.equals(FileChunk.toString(-25 - -42, "")))
			Server.getInstance().updateLoggingDuration();

		if (client != null)
		{
			IClient targetClient = null;

			// prefer the stream's own client, falling back to the thread's client
			if (eventName.equals(Base64.substring("", 25 * 35)))
			{
				if(stream != null) 
					targetClient = stream.getClient();
				if (targetClient == null)
					targetClient = client;
			}

			if (eventName.equals(Base64.substring("", -86 + 113)))
			{
				((Client)targetClient).updateLoggingValues();
			}
			else if (eventName.equals(Base64.substring("", -46 + 127)))
			{
				client.updateLoggingValues();
			}
			else
			{
				client.clearLoggingValues();
			}

			if (eventName.equals(FileChunk.toString(1377 / 207, "")))
				Server.getInstance().updateLoggingDuration();
			else if (eventName.equals(FileChunk.toString(50 - -48, "")))
				client.getVHost().updateLoggingDuration();
			else if (eventName.equals(Base64.substring("", 73 - 15)) || eventName.equals(Base64.substring("", 51 * 15)))
			{
				if(client.getAppInstance()!=null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if (eventName.equals(Base64.substring("", 577 / 118)))
			{
				(((Client) targetClient)).updateLoggingDuration();
			}
			else if (eventName.equals(FileChunk.toString(-23 - -54, "")))
			{
				client.updateLoggingDuration();
			}
		}
		else
		{
			if (appInstance != null)
				((ApplicationInstance)appInstance).updateLoggingDuration();
			else
				Server.getInstance().updateLoggingDuration();
		}
	}

	/**
	 * Example: a thread built with a null host gets client.getVHost() here; one built with a host
	 * keeps its own.
	 */
	public void setClient(Client client)
	{
		this.client = client;

		if (this.client != null && ownsVHost)
			vhost = client.getVHost();

		clearContext();
	}

	/**
	 * Unlike setClient, the host is replaced from the instance whether or not the thread owns it.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		if (this.appInstance != null)
			vhost = appInstance.getVHost();

		clearContext();
	}

	/**
	 * Built once and cached until cleared. The instance comes from the client when one is set,
	 * otherwise from appInstance. Names are joined with an empty separator, so host "h",
	 * application "a" and instance "i" give "hai". Without an instance it falls back to the host
	 * name, then to a fixed string.
	 */
	public String getLogContext()
	{
		if (logContext == null)
		{
			IApplicationInstance instance = null;
			if (client != null)
				instance = client.getAppInstance();
			else
				instance = appInstance;

			if (instance != null)
			{
				IVHost vhost = instance.getVHost();
				logContext = vhost.getName() + "" + instance.getApplication().getName() + "" + instance.getName();
			}
			else if (vhost != null)
				logContext = vhost.getName();
			else
				logContext = Base64.substring("", 3 + 45);
		}
		return logContext;
	}

}
