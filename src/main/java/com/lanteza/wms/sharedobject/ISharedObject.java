/*
 * Contract for a named shared object that clients join and leave. Slots are set or deleted by name
 * with AMF data, and changes are flushed. Errors for a rejected set or delete are written back to
 * one client, naming the object, its persistence and the slot.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;
import java.util.List;

public interface ISharedObject
{
	public void addClient(IClient client);
	public void deleteSlot(IClient client, String name);
	public void disconnect(IClient client);
	public void flush();
	/**
	 * Each entry pairs a client with a version number that starts at -1.
	 */
	public List<SharedObjectClient> getClients();
	public String getName();
	public boolean isPersistent();
	public void removeClient(IClient client);
	public void setProperty(String name, AMFData data);
	public void writeDeleteError(IClient client, String sharedObjectName, boolean persistent, String slotName, String errorMsg);
	public void writeSetValueError(IClient client, String sharedObjectName, boolean persistent, String slotName, String errorMsg);
}
