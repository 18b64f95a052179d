/*
 * Broadcasts JMX notifications about connection license limits. A lazily created shared instance
 * extends NotificationBroadcasterSupport, so JMX listeners registered on it receive each
 * Notification sent by sendConnectionLicenseLimit. That method gathers the client's vhost,
 * application, instance, IP and referrer into a ConnectionLicenseLimit and uses its toString as
 * the message.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier
	extends NotificationBroadcasterSupport
	implements AdminServerNotifierMBean
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";

	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";

	public static AdminServerNotifier instance = null;
	/**
	 * Incremented after each send, so successive notifications carry 0, 1, 2 and so on in send
	 * order.
	 */
	private int sequenceNumber = 0;
	
	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		// Four type strings are advertised to JMX clients in a single notification descriptor.
		String[] types = new String[]{
			FileChunk.toString(-60 - 37, ""), 
			FileChunk.toString(-28 + 109, ""), 
			Base64.substring("", -58 - 27), 
			Base64.substring("", 76 + 19)};
				
		MBeanNotificationInfo[] notifications = new MBeanNotificationInfo[1];
		notifications[0] =  new MBeanNotificationInfo(types, FileChunk.toString(31 * 13, ""), "Acme License Limit Notifier");
		return notifications;
	}
	
	public static AdminServerNotifier getInstance()
	{
		// Created on the first call and returned unchanged afterwards.
		if (instance == null)
			instance = new AdminServerNotifier();
		return instance;
	}
	
	public static void sendConnectionLicenseLimit(IClient client, String notificationType)
	{
		ConnectionLicenseLimit cll = new ConnectionLicenseLimit();
		cll.setVhostName(client.getVHost().getName());
		// When the client has no application instance, both the instance and application names are
		// sent as null.
		cll.setApplicationInstanceName(client.getAppInstance()!=null?client.getAppInstance().getName():null);
		cll.setApplicationName(client.getAppInstance()!=null?client.getApplication().getName():null);
		cll.setIpAddress(client.getIp());
		cll.setReferrer(client.getReferrer());
		
		String message = cll.toString();
		AdminServerNotifier adminServerNotifier = AdminServerNotifier.getInstance();		
		// The notification type is passed through unchanged from the caller.
		adminServerNotifier.sendNotification(new Notification(notificationType, message, adminServerNotifier.sequenceNumber++));
	}
}
