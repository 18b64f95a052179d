/*
 * Registry of shared objects keyed by name, with a storage directory used by load, listeners for
 * their life cycle, and a call to drop a client.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjects
{
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public ISharedObject get(String name);
	public String getStorageDir();
	public void load();
	public void put(String name, ISharedObject so);
	public void removeClient(IClient client);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	public void setStorageDir(String storageDir);
}
