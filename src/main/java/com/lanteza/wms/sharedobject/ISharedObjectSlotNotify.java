/*
 * Listener told when a shared object's slot gets a new value or is deleted.
 */
package com.lanteza.wms.sharedobject;

public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(ISharedObject sharedObject, ISharedObjectSlot slot);
	public void onSlotDelete(ISharedObject sharedObject, ISharedObjectSlot slot);
}
