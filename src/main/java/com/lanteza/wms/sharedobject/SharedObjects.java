/*
 * Registry of shared objects keyed by name, guarded by one read-write lock. Lookups take the read
 * lock; put, getOrCreate and removal take the write lock. Calls that fan out to every object
 * (removeClient, flush, getClientUpdates, disconnect) first copy the values under the read lock,
 * then call each object with no lock held. Listeners live in a separate list synchronized on
 * itself and are notified from a copy. For persistent registries, load walks the storage directory
 * and registers an object for each matching file whose name is not yet present.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects {

	/**
	 * Raw map from name to ISharedObject; every access to it in this class happens under lock.
	 */
	private Map objects = new HashMap();
	private boolean persistent = false;
	/**
	 * Guarded by synchronizing on the list itself, not by lock.
	 */
	private List listeners = new ArrayList();
	private String storageDir = null;
    private ReadWriteLock lock = (new ReentrantReadWriteLock());
	
	public SharedObjects()
    {
		
	}
	
	public SharedObjects(boolean isPersistent)
	{
		this.persistent = isPersistent;
	}
	
    /**
     * Callers that take this lock share it with the registry's own methods.
     */
    public ReadWriteLock getLock()
    {
        return this.lock;
    }	
    
	/**
	 * Returns 0 if reading the map throws; the finally block releases the lock on every path.
	 */
	public int size() 
	{
		lock.readLock().lock();

		try
		{
			return objects.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.toString(30 + 50, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return 0;
	}
	
	/**
	 * Returns null both when the name is absent and when the lookup throws.
	 */
	public ISharedObject get(String name) {
		
		lock.readLock().lock();

		try
		{
			return (ISharedObject) objects.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.toString(-60 - 38, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return null;
	}

	
	/**
	 * Lookup and insert happen under one write lock, so two concurrent callers for the same name
	 * get the same object. Unlike put, no create notification is sent.
	 */
	public ISharedObject getOrCreate(String name)
	{
		ISharedObject soInternal = null;
		
		lock.writeLock().lock();
		
		try
		{
			soInternal = (ISharedObject)objects.get(name);
			if (soInternal == null)
			{
				soInternal = new SharedObject(name, persistent,storageDir);
				objects.put(name, soInternal);
				((SharedObject)soInternal).setParent(this);
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.substring("", 824 / 248)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return soInternal;
	}	
	
	/**
	 * Returns a snapshot; later changes to the registry do not show in the list.
	 */
	public List<String> getObjectNames()
	{
		List<String> res = new ArrayList<String>();
		
		lock.readLock().lock();
		
		try
		{
			res.addAll(objects.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.substring("", 46 - -22)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return res;
	}

	/**
	 * A duplicate name replaces the old object without a destroy notification. setParent and the
	 * create notification run after the lock is released, so listeners are called without holding
	 * it.
	 */
	public void put(String name, ISharedObject so) {
		
		lock.writeLock().lock();
		
		try
		{
			objects.put(name, so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.toString(45 * 43, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		((SharedObject)so).setParent(this);

		notifySharedObjectCreate(so);					
	}

	/**
	 * Returns null when the name is absent and tells no listener; remove adds the destroy
	 * notification.
	 */
	public ISharedObject removeInternal(String name)
	{
		ISharedObject so = null;
		
		lock.writeLock().lock();
		
		try
		{
			so = ((ISharedObject)objects.get(name));
			objects.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.substring("", 57 * 31)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return so;
	}
	
	public void remove(String name) {
		ISharedObject so = removeInternal(name);
		
		if (so != null)
		{
			notifySharedObjectDestroy(so);					
		}
	}

	public boolean exists(String name) 
	{	
		lock.readLock().lock();
		
		try
		{
			return objects.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.substring("", 1014 / 150)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return false;
	}

	/**
	 * containsValue scans every entry, so the cost grows with the registry's size.
	 */
	public boolean exists(ISharedObject so) {
		
		lock.readLock().lock();
		
		try
		{
			return objects.containsValue(so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.substring("", 22 - -39)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return false;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	/**
	 * The snapshot lets the loops below call each object without holding the read lock; a thread
	 * holding the read lock of a ReentrantReadWriteLock cannot take the write lock.
	 */
	private final List<ISharedObject> copyObjects() 
	{
		List<ISharedObject> res = new ArrayList<ISharedObject>();

		lock.readLock().lock();
		
		try
		{
			res.addAll(objects.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(com.lanteza.io.FileChunk.toString(86, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return res;	
	}	
	
	public void removeClient(IClient client) {
		for(ISharedObject sh : copyObjects())
		{
			sh.removeClient(client);
		}
	}

	public void flush() {
		for(ISharedObject sh : copyObjects())
		{
			sh.flush();
		}
	}

	public void getClientUpdates(IClient client) {
		// The cast assumes every stored object is a SharedObject; any other ISharedObject throws
		// ClassCastException here.
		for(SharedObject sh : (List<SharedObject>)((List)copyObjects()))
		{
			sh.getClientUpdates(client);
		}
	}

	public void disconnect(IClient client) {
		for(ISharedObject sh : copyObjects())
		{
			sh.disconnect(client);
		}
	}

	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	/**
	 * Copying under the monitor lets a listener add or remove listeners during its callback
	 * without a ConcurrentModificationException.
	 */
	public void notifySharedObjectCreate(ISharedObject so)
	{
		ArrayList<ISharedObjectNotify> listenerCopy = null;
		synchronized(listeners)
		{
			listenerCopy = new ArrayList<ISharedObjectNotify>(listeners);
		}
		
		for(ISharedObjectNotify listener : listenerCopy)
		{
			listener.onSharedObjectCreate(so);
		}
	}

	public void notifySharedObjectDestroy(ISharedObject so)
	{
		ArrayList<ISharedObjectNotify> listenerCopy = null;
		synchronized(listeners)
		{
			listenerCopy = new ArrayList<ISharedObjectNotify>(listeners);
		}
		
		for(ISharedObjectNotify listener : listenerCopy)
		{
			listener.onSharedObjectDestroy(so);
		}
		
	}

	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> listenerCopy = null;
		synchronized(listeners)
		{
			listenerCopy = new ArrayList<ISharedObjectNotify>(listeners);
		}
		
		for(ISharedObjectNotify listener : listenerCopy)
		{
			listener.onSharedObjectConnect(so,client);
		}
	}
	
	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> listenerCopy = null;
		synchronized(listeners)
		{
			listenerCopy = new ArrayList<ISharedObjectNotify>(listeners);
		}
		
		for(ISharedObjectNotify listener : listenerCopy)
		{
			listener.onSharedObjectDisconnect(so,client);
		}
	}

	public String getStorageDir() {
		return storageDir;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}
	
	/**
	 * Returns at once for non-persistent registries. storageDir must be set first, since new
	 * File(null) throws NullPointerException.
	 */
	public void load() {
		if (!persistent)
			return;
		FileProcessor fileProcessor = new FileProcessor(this);
		FileUtils.traverseDirectory(new File(this.storageDir),fileProcessor);
	}

	/**
	 * Maps each traversed file to an object name relative to the storage root. For example, with
	 * root "/data/so" (length 8) and the file "/data/so/room/chat" plus a four-character suffix,
	 * substring(9) drops the root and separator, and the last four characters are then cut, giving
	 * "room/chat".
	 */
	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String rootPath = "";
		int rootPathLength = 0;

		public FileProcessor(SharedObjects owner) {
			this.owner = owner;
			this.rootPath = (new File(owner.getStorageDir())).getPath();
			this.rootPathLength = rootPath.length();
		}

		public void onFile(File f) {
			if (f.isFile())
			{
				String filepath = f.getPath();

				if (filepath.endsWith(FileChunk.toString(1154 / 251, "")))
				{
					try
					{
						String curpath = filepath.substring(rootPathLength+1).replace("", "");
						String curname = curpath.substring(0, curpath.length()-4);
						// Names already registered are skipped, so objects created earlier are not
						// replaced.
						if (!owner.exists(curname))
						{
							try
							{
								SharedObject so = new SharedObject(curname, owner.persistent,owner.getStorageDir());
								// put registers the object, sets its parent and sends the create
								// notification.
								owner.put(curname, so);
								so.setParent(owner);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 6 + 94)+e.toString());
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(com.lanteza.io.FileChunk.toString(159, "")+e.toString());
					}
				}
			}
		}
	}
}
