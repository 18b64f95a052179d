/*
 * Keeps one shared registry mapping each name to a list of IoSession objects, reached through a
 * static instance. Adding and removing both lock the map, and each change is logged with the
 * list's new size.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	/**
	 * Created when the class loads; the static methods work only through this instance's map.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	
	private Map<String, List<IoSession>> sessionsByName = new HashMap<String, List<IoSession>>();

	public static void addSession(String name, IoSession session)
	{
		synchronized(instance.sessionsByName)
		{
			List<IoSession> sessions = instance.sessionsByName.get(name);
			// The first session for a name creates its list; later ones append.
			if (sessions == null)
			{
				sessions = new ArrayList<IoSession>();
				instance.sessionsByName.put(name, sessions);
			}
			
			// A list permits the same session twice, counted twice in the logged size.
			sessions.add(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.toString(53 * 11, "")+name+Base64.substring("", 11 - -9)+sessions.size());
		}
	}
	
	public static void removeSession(String name, IoSession session)
	{
		synchronized(instance.sessionsByName)
		{
			List<IoSession> sessions = instance.sessionsByName.get(name);
			// An unknown name gets an empty list stored, so the removal below returns false and
			// logs size 0.
			if (sessions == null)
			{
				sessions = new ArrayList<IoSession>();
				instance.sessionsByName.put(name, sessions);
			}
			
			// Removes only the first matching entry; rc, logged after the size, tells whether one
			// was found.
			boolean rc = sessions.remove(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.toString(56 - -59, "")+name+Base64.substring("", 29 * 17)+sessions.size()+""+rc);
		}
	}
}
