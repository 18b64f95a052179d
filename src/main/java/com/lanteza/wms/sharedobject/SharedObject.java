/*
 * Keeps a named set of slots holding AMF values, versions every change, and turns those changes
 * into binary shared-object messages queued on each client's response list. Slot sets, deletes and
 * clears each bump one version counter and stamp it on the slot. getClientUpdates later compares a
 * client's last-seen version with those stamps to send only newer slots, using a log of clear
 * versions to tell a lagging client to drop older state. rwLock guards slots, version, name and
 * persistence, while sharedLock guards the client map and reference count and becomes the parent
 * collection's lock once setParent runs. When the reference count falls to zero a persistent
 * object writes itself to a file under storageDir, which load reads back during construction.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
    /**
     * Indexes into the two-element array returned by getAccess.
     */
    public static final int READACCESS = 0;
    public static final int WRITEACCESS = 1;

    /**
     * Object-wide change counter; each set, delete and clear increments it and stamps the result
     * on the affected slot as its soVersion, so a larger stamp always means a later change.
     */
    private int version = 0;
    /**
     * When true, load runs at construction and flush writes the object to a file once the
     * reference count reaches zero.
     */
    private boolean persistent = false;
    private String name;
    /**
     * Slot listeners, guarded by synchronizing on the list itself rather than by rwLock; the
     * notify methods copy it before dispatching.
     */
    private List listeners = new ArrayList();
    /**
     * Versions recorded by clear, oldest first; getClientUpdates reads only the last entry.
     */
    private List versionLog = new ArrayList();
    private String storageDir = null;
	/**
	 * Guards slots, version, name, persistent and storageDir. Because the lock is reentrant, a
	 * holder of the write lock may call getSlot, putSlot, getName or flush, which take it again.
	 */
	private ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private ISharedObjects parent = null;

    /**
     * Slot name to ISharedObjectSlot. Deleted slots stay here with lastOperation 10 and null data
     * until purge removes them, so getClientUpdates can still report the deletion.
     */
    private Map slots = new HashMap();
    
    /**
     * Client id boxed as Integer to SharedObjectClient, guarded by sharedLock rather than rwLock.
     */
    private Map clients = new HashMap();
    /**
     * Counts both registered clients and acquire calls; reaching zero flushes a persistent object
     * and detaches it from the parent.
     */
    private int refCount = 0;
    
    /**
     * Lock for clients and refCount. The one-argument constructor points it at rwLock; the
     * three-argument constructor leaves it null, so setParent must run before any method that
     * locks it.
     */
    private ReadWriteLock sharedLock = null;
    
    /**
     * Creates a non-persistent object that loads nothing and uses rwLock for its client
     * bookkeeping too.
     */
    public SharedObject(String name)
    {
    	this.initialize(name, false, null);
    	sharedLock = this.rwLock;
    }

    public SharedObject(String name, boolean persistent, String storageDir)
    {
    	this.initialize(name, persistent, storageDir);
    }

    /**
     * Stores the settings and, for a persistent object, loads the saved file under the write lock;
     * load takes the same lock again, which the reentrant lock allows. Any exception is logged and
     * construction still completes.
     */
    private final void initialize(String name, boolean persistent, String storageDir)
    {
		rwLock.writeLock().lock();
    	try
    	{
	        this.name = name;
	        this.persistent = persistent;
	        this.storageDir = storageDir;
	
	        if (this.persistent)
	        	this.load();
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 1083 / 175)+e.toString());
    	}
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
    }
    
    
    /**
     * Counts only live slots, those whose last operation is the value 3 that setSlotValue stores;
     * deleted entries still in the map are skipped.
     */
    public int size()
    {
		int count = 0;
    	rwLock.readLock().lock();
    	try
    	{
	        for (String key: (Set<String>)slots.keySet())
	        {
	            ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
	            if (slot.getLastOperation() == 3)
	            	count++;
	        }
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 58 - 13)+e.toString());
    	}
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
    	return count;
    }
    
    /**
     * Removes deleted slots whose soVersion is below the given version and returns how many went.
     * With deleted slots stamped 4 and 7, purge(7) drops only the first; live slots are never
     * removed. Keys are gathered first and removed afterwards because removing from a HashMap
     * while iterating its key set throws ConcurrentModificationException.
     */
    public int purge(int version)
    {
		int count = 0;
    	rwLock.writeLock().lock();
    	try
    	{
    		List dropList = new ArrayList();
	        for (String key: (Set<String>)slots.keySet())
	        {
	            ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
	            if (slot.getSoVersion() < version && slot.getLastOperation() == 10)
	            {
	            	dropList.add(key);
	            }
	        }
	        
	        if (dropList.size() > 0)
	        {
	            for (String droppedKey : (List<String>)dropList)
	            {
		            slots.remove(droppedKey);
		            count++;
	            }
	        }
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 1483 / 252)+e.toString());
    	}
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}    	
    	return count;
    }
    
    /**
     * Marks every live slot deleted, each with its own new version, then bumps the version once
     * more and logs that final value. Starting at version 4 with two live slots, the slots get 5
     * and 6 and 7 is logged, which lets getClientUpdates tell a lagging client to drop everything
     * older at once.
     */
    public void clear()
    {
    	rwLock.writeLock().lock();
    	try
    	{
	        for (String key: (Set<String>)slots.keySet())
	        {
	            ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
	            if (slot.getLastOperation() == 3)
	            {
	            	version++;
	                slot.setLastOperation(10);
	                slot.setLastClientId(0);
	                slot.incSlotVersion();
	                slot.setSoVersion(version);
	                slot.setData((byte[])null);
	                // Listeners run once per slot while the write lock is still held.
	                this.notifySlotDelete(slot);
	            }
	        }
        	version++;
            versionLog.add(new Integer(version));
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(12 - -62, "")+e.toString());
    	}
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
    }

    /**
     * Returns a new list holding only live slots; the slot objects in it are the same ones stored
     * in the map.
     */
    public List<ISharedObjectSlot> getSlots()
    {
        List list = new ArrayList();
    	rwLock.readLock().lock();
    	try
    	{
	        for (String key : (Set<String>)slots.keySet())
	        {
	            ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
	            if (slot.getLastOperation() == 3)
	            	list.add(slot);
	        }
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(35 * 11, "")+e.toString());
    	}
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
        return list;
    }
    
    public List<String> getSlotNames()
    {
        List list = new ArrayList();
    	rwLock.readLock().lock();
    	try
    	{
	        for (String key : (Set<String>)slots.keySet())
	        {
	            ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
	            if (slot.getLastOperation() == 3)
	            	list.add(key);
	        }
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(25 * 51, "")+e.toString());
    	}
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
        return list;
    }

    /**
     * Returns the slot even when it is marked deleted; containsSlot is the test for a live value.
     */
    public ISharedObjectSlot getSlot(String name)
    {
    	ISharedObjectSlot ret = null;
    	rwLock.readLock().lock();
    	try
    	{
    		ret = (ISharedObjectSlot)slots.get(name);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(93 + 19, "")+e.toString());
    	}
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
    	return ret;
    }

    /**
     * Replaces any slot already stored under the name without touching the version or notifying
     * listeners.
     */
    public void putSlot(String name, ISharedObjectSlot slot)
    {
    	rwLock.writeLock().lock();
    	try
    	{
    		slots.put(name, slot);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 94 + 6)+e.toString());
    	}
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
    }
    
    /**
     * Copies the values under sharedLock so callers can iterate the result without holding it.
     */
    public List<SharedObjectClient> getClients()
    {
        List ret = new ArrayList();
        ReadWriteLock lock = this.sharedLock;
    	lock.readLock().lock();
    	try
    	{
    		ret.addAll(clients.values());
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 76 + 115)+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	return ret;
    }
    
    public boolean isClient(IClient client)
    {
    	boolean ret = false;
    	ReadWriteLock lock = this.sharedLock;
    	lock.readLock().lock();
    	try
    	{
    		ret = clients.containsKey(new Integer(client.getClientId()));
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(48 + 82, "")+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	return ret;
    }

    /**
     * Adds the client once per id and counts it as a reference; a duplicate id changes nothing and
     * triggers no registration or notification. The client's registration and the parent's connect
     * notification run after the lock is released.
     */
    public void addClient(IClient client)
    {
    	boolean connected = false;
    	ReadWriteLock lock = this.sharedLock;
    	lock.writeLock().lock();
    	try
    	{
    		Integer key = new Integer(client.getClientId());
    		if (!clients.containsKey(key))
    		{
    			clients.put(key, new SharedObjectClient(client));
    			refCount++;
    			connected = true;
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(-40 - -59, "")+e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
		
		if (connected)
			((Client)client).registerSharedObject(this);
		    	
    	if (connected && parent != null)
    		((SharedObjects)parent).notifySharedObjectConnect(this, client);
    }

    /**
     * Removes the client by id and decrements refCount; at zero a persistent object is flushed
     * while still locked and the object is taken out of the parent. The client's unregistration,
     * then the parent's disconnect and destroy notifications, follow after the lock is released.
     * An unknown id leaves everything unchanged.
     */
    public void removeClient(IClient client)
    {
		boolean disconnected = false;
		boolean destroyed = false;

		ReadWriteLock lock = this.sharedLock;
    	lock.writeLock().lock();
    	try
    	{
    		Integer key = new Integer(client.getClientId());
    		if (clients.containsKey(key))
    		{
    			clients.remove(new Integer(client.getClientId()));
        		refCount--;
        		disconnected = true;
        		
    			// flush takes rwLock's read lock here; when sharedLock is that same lock this
    			// works because a write holder may also take the read lock.
    			if (refCount == 0 && this.persistent)
    				this.flush();

    			if (refCount == 0)
    			{
    				destroyed = true;
    				if (parent != null)
    					((SharedObjects)parent).removeInternal(this.getName());
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(3 - -11, "")+e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
		
		if (disconnected)
			((Client)client).unregisterSharedObject(this);
    	
    	if (disconnected && parent != null)
    		((SharedObjects)parent).notifySharedObjectDisconnect(this, client);
    		
		if (destroyed && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
    }

	/**
	 * Adds a reference not tied to any client; each call needs a matching release so the count can
	 * reach zero.
	 */
	public void acquire()
	{
		ReadWriteLock lock = this.sharedLock;
    	lock.writeLock().lock();
    	try
    	{
    		refCount++;
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 35 + 104)+e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
	}

	/**
	 * Same zero-count handling as removeClient: flush a persistent object, detach it from the
	 * parent, then notify destruction outside the lock.
	 */
	public void release()
	{
		boolean destroyed = false;

		ReadWriteLock lock = this.sharedLock;
    	lock.writeLock().lock();
    	try
    	{
    		refCount--;
			if (refCount == 0 && this.persistent)
				this.flush();

			if (refCount == 0)
			{
				destroyed = true;
				if (parent != null)
					((SharedObjects)parent).removeInternal(this.getName());
			}
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(55 - -21, "")+e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
		
		if (destroyed && parent != null)
    		((SharedObjects)parent).notifySharedObjectDestroy(this);
	}
	
	public int getRefCount()
	{
		int ret = 0;
		ReadWriteLock lock = this.sharedLock;
    	lock.readLock().lock();
    	try
    	{
    		ret = refCount;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(73 + 82, "")+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	return ret;
	}

    public boolean isPersistent()
	{
    	boolean ret = false;
		rwLock.readLock().lock();
		try
    	{
			ret = persistent;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(35 * 43, "")+e.toString());
    	}
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
    	return ret;
	}

	public void setPersistent(boolean persistent)
	{
		rwLock.writeLock().lock();
		try
    	{
			this.persistent = persistent;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(11 * 13, "")+e.toString());
    	}
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
	}

	public int getVersion()
	{
		int ret = 0;
		rwLock.readLock().lock();
		try
    	{
			ret = version;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(-19 - 34, "")+e.toString());
    	}
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
    	return ret;
	}

	/**
	 * Overwrites the counter directly; load uses it to restore the saved version.
	 */
	public void setVersion(int version)
	{
		rwLock.writeLock().lock();
		try
    	{
			this.version = version;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(1220 / 209, "")+e.toString());
    	}
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
	}

	/**
	 * Deletes on behalf of the server, recorded with client id 0.
	 */
	public void deleteSlot(String name)
	{
		deleteSlot((IClient)null, name);
	}

	public boolean containsProperty(String name)
	{
		return containsSlot(name);
	}

	/**
	 * True only for a slot that exists and whose last operation was a set (3); a deleted slot
	 * gives false.
	 */
	public boolean containsSlot(String name)
	{
		boolean ret = false;
		rwLock.readLock().lock();
		try
    	{
	        ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
	        if (slot != null && slot.getLastOperation() == 3)
	        	ret = true;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 10 + 61)+e.toString());
    	}
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
    	return ret;
	}

	/**
	 * Marks the slot deleted instead of removing it: a new version is stamped, the data nulled and
	 * listeners told. An unknown name does nothing and leaves the version alone. The entry leaves
	 * the map only later, in purge.
	 */
	public void deleteSlot(IClient client, String name)
	{
		rwLock.writeLock().lock();
		try
    	{
	        ISharedObjectSlot slot;
			// getSlot takes the read lock while this thread holds the write lock, which the
			// reentrant lock permits.
			slot = getSlot(name);
	        if (slot != null)
	        {
	            version++;
	            slot.setLastOperation(10);
	            slot.setLastClientId(client == null ? 0 : client.getClientId());
	            slot.incSlotVersion();
	            slot.setSoVersion(version);
	            slot.setData((byte[])null);
	            this.notifySlotDelete(slot);
	        }
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 108 - 78)+e.toString());
    	}
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
	}

	/**
	 * Returns null for an unknown name and also for a deleted slot, whose data deleteSlot set to
	 * null.
	 */
	public AMFData getProperty(String name)
	{
		AMFData data = null;
		rwLock.readLock().lock();
		try
    	{
	        ISharedObjectSlot slot = getSlot(name);
	        if (slot != null)
	            data = slot.getData();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 106 - 35)+e.toString());
    	}
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
	    return data;
	}

    /**
     * The typed overloads wrap the value in an AMFDataItem and take the server-side path with no
     * client.
     */
    public void setProperty(String name, boolean value)
    {
    	this.setProperty(name, new AMFDataItem(value));
    }

    public void setProperty(String name, Date value)
    {
    	this.setProperty(name, new AMFDataItem(value));
    }

    public void setProperty(String name, double value)
    {
    	this.setProperty(name, new AMFDataItem(value));
    }

    public void setProperty(String name, long value)
    {
    	this.setProperty(name, new AMFDataItem(value));
    }

    public void setProperty(String name, int value)
    {
    	this.setProperty(name, new AMFDataItem(value));
    }
    
    public void setProperty(String name, String value)
    {
    	this.setProperty(name, new AMFDataItem(value));
    }

	public void setProperty(String name, AMFData data)
	{
		setSlotValue(null, name, data);
	}

	/**
	 * Each setSlotValue overload forwards to the five-argument form, passing null for whatever it
	 * does not take.
	 */
	public void setSlotValue(IClient client, String name, AMFData data)
	{
	    setSlotValue(client, name, null, data, null);
	}
	
	public void setSlotValue(IClient client, String name, byte[] buff)
	{
	    setSlotValue(client, name, buff, null, null);
	}
	
	public void setSlotValue(IClient client, String name, byte[] buff, AMFDataContextDeserialize dcontext)
	{
	    setSlotValue(client, name, buff, null, dcontext);
	}
	
	public void setSlotValue(IClient client, String name, byte[] buff, AMFData data)
	{
	    setSlotValue(client, name, buff, data, null);
	}
	
	/**
	 * Creates the slot on first use, or revives a deleted one, then stamps the next version,
	 * records the writing client (0 when null) and stores the value. A non-null buff wins and data
	 * is ignored; dcontext is used only together with buff. Listeners are called while the write
	 * lock is held, so a listener must not wait on another thread that needs this lock.
	 */
	public void setSlotValue(IClient client, String name, byte[] buff, AMFData data, AMFDataContextDeserialize dcontext)
	{
		rwLock.writeLock().lock();
		try
    	{
	        ISharedObjectSlot slot = getSlot(name);
	        if (slot == null)
	        {
	            slot = new SharedObjectSlot(name);
	            putSlot(name, slot);         
	        }
	        
	        if (slot != null)
	        {
	            version++;
	            slot.setLastOperation(3);
	            slot.setLastClientId(client != null ? client.getClientId() : 0);
	            slot.incSlotVersion();
	            slot.setSoVersion(version);
	            if (buff != null)
	                slot.setData(buff, dcontext);
	            else
	                slot.setData(data);
	
	            this.notifySlotSetValue(slot);
	        }
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(67 - 16, "")+e.toString());
    	}
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
	}
	
	/**
	 * Builds an error message for a shared object the client could not use and queues it on that
	 * client. The header carries version 0 and flags that add 20 for an acquire and 2 for
	 * persistence, so an acquiring persistent request gets 22; a type 7 record then holds the slot
	 * name and the trailing text.
	 */
	public static void writeError(IClient client, String sharedObjectName, boolean persistent, String slotName, boolean acquire)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		String trailingText = FileChunk.toString(-64 - 2, "");
		int duration = 0;
		
		// Encodings above 0 get one leading zero byte before the name; every message builder here
		// follows the same rule.
		int objectEncoding = client.getObjectEncoding();
		
		try
		{
			if (objectEncoding > 0)
				dos.write(0);
			
			dos.writeUTF(sharedObjectName);
			dos.writeInt(duration);
			
			int flags = 0;
			if (acquire)
				flags += 20;
			if (persistent)
				flags += 2;
			
			dos.writeInt(flags);
			dos.writeInt(0);
	
			// encode error message data
			
			int len = trailingText.length() + 2 + slotName.getBytes(StandardCharsets.UTF_8).length + 2;
			// The length computed just above counts the two writeUTF strings, each as its bytes
			// plus the two-byte prefix writeUTF puts in front. For slot name abc that is 3+2 plus
			// the trailing text's length plus 2.
			dos.writeByte(7);
			dos.writeInt(len);
			
			dos.writeUTF(slotName);
			
			dos.writeUTF(trailingText);
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.substring("", 18 - 54)+slotName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(-64 - 31, "")+e.toString());
		}
		
		byte[] data = baos.toByteArray();
		// The bytes are wrapped in a ResponseFunction and appended to the client's response list;
		// if writing failed, whatever was written before the failure is still queued.
		ResponseFunction so = new ResponseFunction(client);
		so.createSOMessage(data, objectEncoding);
		((Client)client).getRespFunctions().add(so);		
	}
	
	/**
	 * Reports a rejected set to one client: a header with the current version and persistence, a
	 * type 9 record naming the slot, then a type 7 record with the error message and trailing
	 * text. The read lock keeps version and persistent consistent while the header is written.
	 */
	public void writeSetValueError(IClient client, String sharedObjectName, boolean persistent, String slotName, String errorMsg)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		String trailingText = FileChunk.toString(94 + 35, "");
		
		int objectEncoding = client.getObjectEncoding();
	
    	rwLock.readLock().lock();
    	try
    	{
			if (objectEncoding > 0)
				dos.write(0);
			
			dos.writeUTF(sharedObjectName);
			dos.writeInt(this.version);
			if (this.persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);
			dos.writeInt(0);
	
			// encode error message data
			
			int len = 2+ slotName.getBytes(StandardCharsets.UTF_8).length;
			// Length of the slot-name record: the two-byte writeUTF prefix plus the name's UTF-8
			// bytes.
			dos.writeByte(9);
			dos.writeInt(len);
			dos.writeUTF(slotName);
			
	
			// Counts each string by character count plus its two-byte prefix.
			len = trailingText.length() + 2 + errorMsg.length() + 2;
			dos.writeByte(7);
			dos.writeInt(len);
			
			dos.writeUTF(errorMsg);
		
			dos.writeUTF(trailingText);
	
			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.toString(13 * 23, "")+errorMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(485 / 155, "")+e.toString());
		}
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
		
		byte[] data = baos.toByteArray();
		ResponseFunction so = new ResponseFunction(client);
		so.createSOMessage(data, objectEncoding);
		((Client)client).getRespFunctions().add(so);		
	}
	
	/**
	 * Reports a rejected delete and gives the client the slot's current value: when the slot
	 * exists, a type 4 record carries its name and, if its data is not null, the serialized value
	 * before the type 7 error record. A missing slot produces no type 4 record.
	 */
	public void writeDeleteError(IClient client, String sharedObjectName, boolean persistent, String slotName, String errorMsg)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		String trailingText = FileChunk.toString(63 * 17, "");
		int len = 0;
			
		int objectEncoding = client.getObjectEncoding();
	
    	rwLock.readLock().lock();
		try
    	{
	        if (objectEncoding > 0)
				dos.write(0);
			
			dos.writeUTF(sharedObjectName);
			dos.writeInt(this.version);
			
			if (this.persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);
			dos.writeInt(0);
			
			// encode the slot's current value
			
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
	        if (slot != null)
	        {
	            byte[] slotData=null;
	            AMFData data;
	            
	            data = slot.getData();
	            if (data != null)
	            {
	            	// Serialized with a fresh context at the client's encoding.
	            	slotData = this.serializeData(data, objectEncoding);
	            }
	            // len starts at 0 here; it counts the name prefix, the name bytes and the value
	            // bytes.
	            len += 2 + slotName.getBytes(StandardCharsets.UTF_8).length;
	            len += slotData != null ? slotData.length : 0;
	            dos.writeByte(4);
	            dos.writeInt(len);
	            dos.writeUTF(slotName);
	            
	            if (slotData != null)
	                dos.write(slotData);            
	        }
			
			len = trailingText.length() + 2 + errorMsg.length() + 2;
			dos.writeByte(7);
			dos.writeInt(len);
			dos.writeUTF(errorMsg);
			dos.writeUTF(trailingText);
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.substring("", -35 - -27)+errorMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 96 - 72)+e.toString());
		}
		finally
		{
    		rwLock.readLock().unlock();
		}
		
		byte[] data = baos.toByteArray();
		ResponseFunction so = new ResponseFunction(client);
		so.createSOMessage(data, objectEncoding);
		((Client)client).getRespFunctions().add(so);		
	}
	
	/**
	 * Sends one client everything that changed since the version it last saw, then records the
	 * current version as seen. The SharedObjectClient is looked up under sharedLock and the slots
	 * are read under rwLock; the two locks are never held together. Nothing is queued when read
	 * access is refused or the client is already current.
	 */
	public void getClientUpdates(IClient client)
	{
		boolean wroteHeader = false;
		SharedObjectClient soClient = null;
		ByteArrayOutputStream baos = null;
		int objectEncoding = client.getObjectEncoding();
        AMFDataContextSerialize scontext = AMFData.createContextSerialize(0);
        scontext.setTargetEncoding(objectEncoding);
        
        ReadWriteLock lock = this.sharedLock;
    	lock.readLock().lock();
		try
    	{
    		// A client missing from the map leaves soClient null; the version check below then
    		// throws, the exception is logged and nothing is queued because baos is still null.
    		soClient = (SharedObjectClient)clients.get(new Integer(client.getClientId()));
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 57 - -22)+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
	 	
    	rwLock.readLock().lock();
		try
    	{
			// Read access is checked against this object's name using the client's access strings.
			if(getAccess(client, name)[READACCESS])
			{
				if (version != soClient.getVersion())
			    	{
				        // a logged clear newer than the client's version replaces it, so only later slots are sent
				        
				        int serverVersion = soClient.getVersion();
				        int clientId = client.getClientId();
				        int lastSOVersion = -1;
				    
				        int logSize = versionLog.size();
				        if (logSize > 0)
				            lastSOVersion =  (Integer) versionLog.get(logSize - 1);
				        
				        // A client version of -1 selects a full send, which writes a different
				        // header and leaves deletions out.
				        boolean fullSend = (serverVersion == -1);
				        boolean correctedLastVersion = false;
				        
				        // Example: client at 3, last logged clear at 7, object at 9. serverVersion
				        // becomes 7, a type 8 record with length 0 is written, and only slots
				        // stamped 8 or 9 follow. A full send skips this correction.
				        if (!fullSend && (lastSOVersion > serverVersion))
				        {
				            serverVersion = lastSOVersion;
				            correctedLastVersion = true;
				        }
				        baos = new ByteArrayOutputStream();
					    DataOutputStream dos = new DataOutputStream(baos);
					    
					    if (!wroteHeader)
					    {
							if (objectEncoding > 0)
								dos.write(0);
							
							dos.writeUTF(name);
							dos.writeInt(version);
					
					    	// Full-send header: flags 32, plus 2 when persistent, then a type 11
					    	// record and, for a non-persistent object, a type 8 record, each with
					    	// length 0.
					    	if (fullSend)
					    	{
					    		WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.toString(43 - 14, ""));
					    		
								int flags = 32;
								if (persistent)
									flags += 2;
					            dos.writeInt(flags);
					            dos.writeInt(0);
					            
								dos.writeByte(11);
					            dos.writeInt(0);
					            
					            if (!persistent)
					            {
						            dos.writeByte(8);
						            dos.writeInt(0);
					            }
					    	}
					    	else
					    	{
					    		WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.substring("", -19 - -33));
					            if (persistent)
						            dos.writeInt(2);
						        else
						            dos.writeInt(0);
					            dos.writeInt(0);
					    	}
					    	
					    	wroteHeader = true;
					    }
					    
					    // clear the slots older than the logged clear version
						if (correctedLastVersion)
						{
							dos.writeByte(8);
							dos.writeInt(0);
						}
					        
				        for (String key : (Set<String>)slots.keySet())
				        {
				            ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
					            // Slots at or below the effective client version are skipped;
					            // HashMap order, not version order, decides the order of records.
					            if (slot.getSoVersion() > serverVersion)
					            {
					                // Action starts at 4; a set made by this same client becomes 5
					                // and a deletion becomes 9. Only action 4 carries the
					                // serialized value, so the writer's own change is sent as a
					                // name only.
					                int action = 4;
					                
					                switch (slot.getLastOperation())
					                {
					                	case 3:
					                	{
					                		if (slot.getLastClientId() == clientId)
					                			action = 5;
					                		else
					                			action = 4;
					                		break;
					                	}
					                	case 10:
					                		action = 9;
				                			break;
					                }
					
					                // Base length is the writeUTF prefix plus the key's UTF-8
					                // bytes.
					                int len = 2 + key.getBytes(StandardCharsets.UTF_8).length;
					                byte[] slotData=null;
					                if (action == 4)
					                {
					                    AMFData data;
					                    
					                    data = slot.getData();
					                    if (data != null)
					                    {
					                    	// One scontext serves every slot in this message;
					                    	// serializeData resets its object encoding to 0 after
					                    	// each value.
					                    	slotData = this.serializeData(data, objectEncoding, scontext);
					                    }
					                    len += slotData != null ? slotData.length : 0;
					                }
					                
					                if (!(fullSend && action == 9))	// don't send delete attributes for a full update
					                {
						                dos.writeByte(action);
						                dos.writeInt(len);
						                dos.writeUTF(key);
						                    
						                if (slotData != null)
						                    dos.write(slotData);
					                }
					            }
				        }
			    	}
		        }
			}
		catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 493 / 146)+e.toString());
    	}
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
		
		// The client's version is advanced to the current version under the write lock, and the
		// message queued, only when a header was written.
		if (baos != null && wroteHeader)
		{
			if (soClient != null)
			{
				rwLock.writeLock().lock();
		    	try
		    	{
		    		soClient.setVersion(version);
				}
		    	catch (Exception e)
		    	{
		    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 461 / 110)+e.toString());
		    	}
		    	finally
		    	{
		    		rwLock.writeLock().unlock();
		    	}
			}
			
			byte[] data = baos.toByteArray();
	        ResponseFunction so = new ResponseFunction(client);
			so.createSOMessage(data, objectEncoding);
			((Client)client).getRespFunctions().add(so);		
		}	
	}

	/**
	 * Same as removeClient.
	 */
	public void disconnect(IClient client)
	{
	    removeClient(client);
	}
	
	public String getName()
	{
		String ret = null;
		rwLock.readLock().lock();
		try
    	{
			ret = this.name;
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(-44 - -8, "")+e.toString());
    	}
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
		return ret;
		
	}
	
	public void setName(String name)
	{
		rwLock.writeLock().lock();
		try
    	{
			this.name = name;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 427 / 91)+e.toString());
    	}
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
	}

    /**
     * Converts the arguments with AMFUtils and broadcasts them through sendInternal.
     */
    public void send(String handlerName, Object... args)
    {
    	this.sendInternal(handlerName, AMFUtils.convertParams(args));
    }
    
    /**
     * Broadcasts a call with no payload at encoding 0.
     */
    public void send(String handlerName)
    {
        sendMessage(handlerName, null, 0);
    }
    
    private final void sendMessage(String handlerName, byte[] buff, int objectEncoding)
    {
		this.sendMessage(handlerName, buff, objectEncoding, null);
    }
    
    /**
     * Builds a single call message and queues the same bytes on every connected client. The client
     * list is copied under sharedLock and the lock released before writing; the header fields are
     * read without rwLock. The starting buffer size, 64 plus handler length plus payload, is only
     * a capacity hint.
     */
    private final void sendMessage(String handlerName, byte[] buff, int objectEncoding, AMFDataContextDeserialize dcontext)
    {
	    int totalLen = 64 + handlerName.length();
		totalLen += (buff == null ? 0 : buff.length);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(totalLen);
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] baosBuff = null;
		List clientList = new ArrayList();
		
		ReadWriteLock lock = this.sharedLock;
		lock.readLock().lock();
		try
    	{
			clientList.addAll(clients.values());
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(53 * 33, "")+e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
		
		try
		{
			if (objectEncoding > 0)
				dos.write(0);
			
			dos.writeUTF(name);
			dos.writeInt(version);
			
			if (persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);
			dos.writeInt(0);
		
			dos.writeByte(6);
			
			// messageLen covers the type byte 2 written next, the two-byte writeUTF prefix and the
			// handler bytes, plus the payload: handler onChat with a 10-byte payload gives 3+6+10
			// = 19.
			int messageLen = 3 + handlerName.getBytes(StandardCharsets.UTF_8).length;
			messageLen += buff == null ? 0 : buff.length;
			
			dos.writeInt(messageLen);
			dos.writeByte(2);
			dos.writeUTF(handlerName);
			
			if (buff != null)
				dos.write(buff);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(120 + 10, "")+e.toString());
		}

		// Each client gets the same byte array, tagged with the encoding the caller chose rather
		// than its own.
		if (clientList != null)
		{
    		baosBuff = baos.toByteArray();
			for (Object clientObj : clientList)
			{
				SharedObjectClient sc = (SharedObjectClient)clientObj;
		        ResponseFunction so = new ResponseFunction(sc.getClient());
		    	so.createSOMessage(baosBuff, objectEncoding);
				sc.getClient().getRespFunctions().add(so);	
			}
		}
    }
    
    /**
     * Returns the lowest object encoding among connected clients, or 0 when there are none;
     * clients at 3 and 0 give 0. sendInternal uses it so one broadcast payload fits every client.
     */
    private final int getMinObjectEncoding()
    {
        int objectEncoding = -1;
		for (SharedObjectClient client : this.getClients())
		{
		    int testObjectEncoder = client.getClient().getObjectEncoding();
		    if (objectEncoding == -1)
		        objectEncoding = testObjectEncoder;
		    else if (testObjectEncoder < objectEncoding)
		        objectEncoding = testObjectEncoder;
		}
		if (objectEncoding == -1)
		    objectEncoding = 0;
		return objectEncoding;
    }
    
    private final byte[] serializeData(AMFData data, int objectEncoding)
    {
    	return serializeData(data, objectEncoding, null);
    }

    /**
     * Serializes one value with the given context, creating one at objectEncoding when none is
     * passed. When the target encoding is above 0 and triggerAMF3Switch returns true, byte 17 is
     * written and the context switches to encoding 3 for this value. The object encoding is set
     * back to 0 afterwards so a reused context starts each value the same way. Returns null if
     * serialization throws.
     */
    private final byte[] serializeData(AMFData data, int objectEncoding, AMFDataContextSerialize scontext)
    {
    	byte[] buff = null;
        try
        {
        	if (scontext == null)
        	{
        		scontext = AMFData.createContextSerialize(0);
        		scontext.setTargetEncoding(objectEncoding);
        	}

        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if (scontext.getTargetEncoding() > 0)
            {
                if (AMFData.triggerAMF3Switch(data))
                {
                	dos.write(17);
                	scontext.setObjectEncoding(3);
                }
            }
            data.serialize(dos, scontext);
            scontext.setObjectEncoding(0);
            buff = baos.toByteArray();
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 148 / 36)+e.toString());
        }
        return buff;
    }
    
    
    /**
     * Wraps the arguments in an AMFDataList (null gives an empty list), serializes it at the
     * lowest client encoding and broadcasts it.
     */
    public void sendInternal(String handlerName, AMFData[] args)
    {
        AMFDataList list = new AMFDataList();
        if (args != null)
        {
	        for (int i = 0; i < args.length; i++)
	        {
	            list.add(args[i]);
	        }
        }
        
        int objectEncoding = this.getMinObjectEncoding();
        AMFDataContextSerialize scontext = AMFData.createContextSerialize(0);
        scontext.setTargetEncoding(objectEncoding);
        
        byte[] buff = this.serializeData(list, objectEncoding, scontext);
        
        this.sendMessage(handlerName, buff, objectEncoding);
    }
    
    
    public void sendInternal(IClient client, String handlerName, byte[] buff)
    {
    	this.sendInternal(client, handlerName, buff, null);
    }

    /**
     * Broadcasts an already serialized payload to all clients, labelled with the sending client's
     * encoding.
     */
    public void sendInternal(IClient client, String handlerName, byte[] buff, AMFDataContextDeserialize dcontext)
    {
    	this.sendMessage(handlerName, buff, client.getObjectEncoding(), dcontext);
    }
	
	
	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized(this.listeners)
		{
			listeners.add(listener);
		}
	}
	
	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized(this.listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Listeners run on a snapshot taken under the list's monitor, so a listener may add or remove
	 * listeners without disturbing this loop.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList listenersCopy = null;
		synchronized(this.listeners)
		{
			listenersCopy = new ArrayList(this.listeners);
		}
		
		for (ISharedObjectSlotNotify listener: (ArrayList<ISharedObjectSlotNotify>)listenersCopy)
		{
			listener.onSlotSetValue(this, slot);
		}
	}
	
	/**
	 * Uses the same snapshot approach; deleteSlot and clear call it while holding rwLock's write
	 * lock.
	 */
	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList listenersCopy = null;
		synchronized(this.listeners)
		{
			listenersCopy = new ArrayList(this.listeners);
		}
		
		for (ISharedObjectSlotNotify listener: (ArrayList<ISharedObjectSlotNotify>)listenersCopy)
		{
			listener.onSlotDelete(this, slot);
		}
	}

	public String getStorageDir()
	{
		String ret = null;
		rwLock.readLock().lock();
		try
    	{
			ret = storageDir;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(77 + 52, "")+e.toString());
    	}
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
    	return ret;
	}

	public void setStorageDir(String storageDir)
	{
		rwLock.writeLock().lock();
		try
    	{
			this.storageDir = storageDir;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 1401 / 239)+e.toString());
    	}
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
	}
	
	/**
	 * Builds the storage file path from the name and creates any intermediate directories the name
	 * implies. A name with a .. segment is refused with IllegalArgumentException before anything
	 * is created.
	 */
	private final String getFilePath()
	{
		String so = getName();
		if (hasParentReference(so))
			throw new IllegalArgumentException("Invalid shared object name: " + so);
		so = so.replace("", "");
		
		// The name is split on a separator; every part but the last is treated as a directory
		// under storageDir.
		String[] paths = so.split(FileChunk.toString(2 + 62, ""));
		
		if (paths.length > 1)		// we have paths
		{
			String prefix = storageDir == null ? "" : storageDir;
			
			// Directories are made one level at a time with mkdir, extending prefix on each pass;
			// a failed creation is ignored and shows up later when the file is opened.
			for(int i = 0; i < paths.length - 1; i++)
			{
				prefix += File.separatorChar + paths[i];
				File path = new File(prefix);
				if (!path.exists())
				{
					try
					{
						path.mkdir();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		
		// The path joins storageDir, the full name and a fixed suffix; with no storageDir it is
		// relative to the working directory.
		return storageDir == null ? getName()+""+Base64.substring("", 270 / 54) : storageDir + File.separatorChar + getName() + "" + Base64.substring("", -52 - 38);
	}

	/**
	 * Splits on both slash and backslash and trims each part, so a/../b and a\ .. \b are caught
	 * while a..b is not. A null name counts as having no such part.
	 */
	private static boolean hasParentReference(String name)
	{
		if (name == null)
			return false;
		for (String part : name.split("[/\\\\]"))
		{
			if (part.trim().equals(".."))
				return true;
		}
		return false;
	}
	


	/**
	 * Writes the whole object, including deleted slots still in the map, to the storage file,
	 * replacing its contents; each slot writes itself between fixed wrapper lines. Does nothing
	 * unless persistent. Runs under the read lock, and removeClient and release call it while
	 * holding sharedLock.
	 */
	public void flush()
	{
		rwLock.readLock().lock();
		try
    	{
			if (this.persistent)
			{
				PrintWriter out = new PrintWriter(getFilePath());
				out.println(FileChunk.toString(237 / 69, ""));
				out.println(Base64.substring("", 37 * 41));
				out.println(Base64.substring("", 63 * 17));
				out.println(FileChunk.toString(1501 / 226, "")+getName()+Base64.substring("", 88 + 120));
				out.println(FileChunk.toString(66 + 29, "")+version+FileChunk.toString(45 * 41, ""));
				out.println(Base64.substring("", 362 / 61));
			
				for (String key : (Set<String>)slots.keySet())
				{
				    out.println(Base64.substring("", 47 * 11));
				    ((SharedObjectSlot)slots.get(key)).flush(out, Base64.substring("", 44 - 60));
				    out.println(FileChunk.toString(41 * 63, ""));
				}
		
				out.println(Base64.substring("", 37 - 4));
				out.println(Base64.substring("", 727 / 183));
				out.println(FileChunk.toString(10 - 43, ""));
				
				out.close();
			} 
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 125 - 26)+e.toString());
    	}
    	finally
    	{
    		rwLock.readLock().unlock();
    	}
		
	}
	
	/**
	 * Reads the storage file, if present, with external entities turned off in the parser. Three
	 * nodes must exist or the file is rejected with a logged error; otherwise the saved name and
	 * version replace the current ones and each slot element the XPath query finds is stored,
	 * overwriting a slot of the same name. A version that is not an integer throws, which is
	 * logged and ends the load before any slot is read.
	 */
	public void load()
	{
		rwLock.writeLock().lock();
		try
    	{
			File f = new File(getFilePath());
			if (f.exists())
			{
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        DocumentBuilder builder = factory.newDocumentBuilder();
		        Document document = builder.parse(f);
				XPathFactory xPathFactory = XMLUtils.newXPathFactory();
				XPath xPath = xPathFactory.newXPath();			
		
				if (document != null)
				{
					Element docElem = document.getDocumentElement();
					
					Base64.substring("", -25 - -49);
					Node xRequired = XMLUtils.getNodeByTagName(docElem, FileChunk.toString(882 / 233, ""));
					Node xName = XMLUtils.getNodeByTagName(docElem, Base64.substring("", 122 + 35));
					Node xVersion = XMLUtils.getNodeByTagName(docElem, FileChunk.toString(35 * 49, ""));

					if (xRequired == null || xName == null || xVersion == null)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(9 - 35,"")+f+FileChunk.toString(1241 / 206,""));
					}
					else
					{
						XMLUtils.getNodeValue(xRequired);
						String name = XMLUtils.getNodeValue(xName);
						String version = XMLUtils.getNodeValue(xVersion);
						
						setName(name);
						setVersion(Integer.parseInt(version));
						
						XPathExpression xpathExpression = xPath.compile(Base64.substring("", 748 / 122));
						Object result = xpathExpression.evaluate(docElem, XPathConstants.NODESET);
						NodeList nl = (NodeList)result;
						if (nl != null)
						{
							for(int i=0; i<nl.getLength(); i++)
							{
								// Slots for which SharedObjectSlot.load returns null are skipped.
								SharedObjectSlot slot = SharedObjectSlot.load((Element)nl.item(i));
								if (slot != null)
									slots.put(slot.getName(), slot);
							}
						}
					}
				}
			}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 2 - 15)+e.toString());
    	}
    	finally
    	{
    		rwLock.writeLock().unlock();
    	}
	}

	public void close()
	{
		
	}

	/**
	 * lock and unlock expose rwLock's write lock so a caller can group several operations; each
	 * lock must be followed by unlock on the same thread.
	 */
	public void lock()
	{
		rwLock.writeLock().lock();
	}

	public void unlock()
	{
		rwLock.writeLock().unlock();
	}
	
	/**
	 * With a parent, client bookkeeping moves to the parent's lock so it is serialized with the
	 * parent's own operations; without one it falls back to rwLock. An object built with the
	 * three-argument constructor needs this call before any client method, since sharedLock is
	 * null until then.
	 */
	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
		if (parent != null)
			this.sharedLock = ((SharedObjects)parent).getLock();
		else
			this.sharedLock = this.rwLock;
	}
	
	public ISharedObjects getParent()
	{
		return this.parent;
	}

	//Application Security
	public static boolean[] getAccess(IClient client,String sharedObjectName) 
	{

		// Computes read and write permission for a client from its two access strings. An empty
		// string allows everything; otherwise the string is split on a separator and access is
		// granted when the name starts with any trimmed, non-empty entry. With entries chat and
		// lobby, chatRoom1 is allowed and news is not.
		boolean[] access = new boolean[2];
		
		String readAccessStr = client.getSharedObjectReadAccess();
		String writeAccessStr = client.getSharedObjectWriteAccess();

		//Read Access
		if(readAccessStr.equals(""))
			access[READACCESS]=true;
 
		else if(!readAccessStr.equals(""))
		{
			access[READACCESS]=false;

			String[] wildCards = readAccessStr.split(Base64.substring("", 17 * 9));
			for(int i=0;i<wildCards.length;i++)
			{
				String so = wildCards[i].trim();
				if(so.length()>0 && sharedObjectName.startsWith(so))
				{
					access[READACCESS]=true;
					break;
				}
			}		
		}
		else //all not allowed to READ
			access[READACCESS]=false;
		
		//Write Access
		if(writeAccessStr.equals(""))
			access[WRITEACCESS]=true;
		
		else if(!writeAccessStr.equals(""))
		{
			access[WRITEACCESS]=false;
			String[] wcardWrite = writeAccessStr.split(Base64.substring("", -16 - 26));
			for(int i=0;i<wcardWrite.length;i++)
			{
				String so = wcardWrite[i].trim();
				if(so.length()>0 && sharedObjectName.startsWith( so ) )
				{
					access[WRITEACCESS]=true;
					break;
				}
			}		
		}
		else //all not allowed to WRITE
			access[WRITEACCESS]=false;
		
		return access;
	}

  
}
