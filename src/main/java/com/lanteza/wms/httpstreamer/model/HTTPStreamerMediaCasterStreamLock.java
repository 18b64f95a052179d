/*
 * Tracks repeater media caster streams acquired on behalf of one holder. lockRepeaterStreams
 * resolves a media caster name from the stream type, then acquires one item per stream name while
 * holding the application's media caster write lock, and records the items. unlockRepeaterStreams
 * releases the recorded items under the same lock. Both methods synchronize on the repeaterStreams
 * list. Only the first lockRepeaterStreams call does any work, because its flag is set before any
 * lookup and is never cleared.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock {

	/**
	 * In this class this list serves only as the monitor for both methods and never receives
	 * elements.
	 */
	protected List<String> repeaterStreams = new ArrayList<String>();
	/**
	 * Holds only non-null items, since the acquire loop skips null results.
	 */
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	
	protected boolean repeaterStreamsLocked = false;
	
	public HTTPStreamerMediaCasterStreamLock()
	{
		
	}
	
	/**
	 * Wraps the single name in a list so both overloads share one code path.
	 */
	public void lockRepeaterStreams(String name, IApplicationInstance appInstance, String fileName, String extension, String defaultStreamTypeName)
	{
		
		List<String> names = new ArrayList<String>();
		names.add(name);
		lockRepeaterStreams(names,appInstance,fileName,extension,defaultStreamTypeName);
	}
	
	public void lockRepeaterStreams(List<String> names, IApplicationInstance appInstance, String fileName, String extension, String defaultStreamTypeName)
	{
			synchronized(repeaterStreams)
			{
				if (!repeaterStreamsLocked)
				{
					// Set before the lookups, so even an attempt that finds no media caster blocks
					// every later call.
					repeaterStreamsLocked = true;
					IVHost vhost = appInstance.getVHost();
					StreamItem streamDef = vhost.getStreamTypes().getStreamDef(defaultStreamTypeName);
					String defaultMediaCasterName = FileChunk.toString(843/218, "");
					// Same chain as HTTPStreamerApplicationContextBase.getMediaCasterDef: a stream
					// definition property with a default, then an override from the application's
					// stream properties.
					String mediaCasterName = streamDef.getProperties().getPropertyStr(FileChunk.toString(340/67, ""), defaultMediaCasterName);
					mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.substring("", -4+33), mediaCasterName);
					MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

					MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
					// With no matching definition, a warning is logged and nothing is acquired.
					if (mediaCasterItem == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.substring("", 12-(-52))+mediaCasterName);
					}
					else
					{
						
						ReadWriteLock mediaCasterStreamsLock = mediaCasterStreams.getLock();
						// Held across every acquire, and the finally block releases it even when
						// an acquire throws; an exception ends the loop early, but items acquired
						// before it stay recorded.
						mediaCasterStreamsLock.writeLock().lock();
						try
						{
							for(String name: names)
							{
							// Each name is mapped through mapMediaCasterName before acquiring.
							MediaCasterStreamItem msi = mediaCasterStreams.acquire(MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, name), fileName, extension, mediaCasterItem);
							if (msi != null)
								repeaterStreamItems.add(msi);
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.substring("", 33*45)+e.toString());
						}
						finally
						{
							mediaCasterStreamsLock.writeLock().unlock();
						}
						
						// Logged after the write lock is released, once per requested name, even
						// when that name's acquire returned null or failed.
						for(String name: names)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.substring("", 49+75)+fileName+""+extension+""+mediaCasterName+FileChunk.toString(652/147, "") + name);
						}
					}
				}
			}
	}
	
	/**
	 * Acts only after a lock call has recorded at least one item, and a null appInstance returns
	 * without releasing anything.
	 */
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized(repeaterStreams)
		{
			if (repeaterStreamsLocked && repeaterStreamItems.size() > 0)
			{
				if (appInstance == null)
					return;
				
				// Ids are collected while the lock is held and logged only after it is released.
				List<String> mediaCasterNames = new ArrayList<String>();

				ReadWriteLock repeaterLock = appInstance.getMediaCasterStreams().getLock();
				repeaterLock.writeLock().lock();
				try
				{
					for(MediaCasterStreamItem msi : repeaterStreamItems)
					{
						if (msi == null)
							continue;
						
						// An exception here stops the loop and leaves the remaining items
						// unreleased, though the write lock is still released in finally.
						msi.release();
						mediaCasterNames.add(msi.getMediaCasterId());
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.toString(11-18, "") + e.toString());
				}
				finally
				{
					repeaterLock.writeLock().unlock();
				}
				
				for(String mediaCasterName : mediaCasterNames)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.substring("", 959/217)+mediaCasterName);
				}
			}
		}
	}
	
}
