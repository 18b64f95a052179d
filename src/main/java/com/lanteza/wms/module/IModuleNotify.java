/*
 * Listener told when a module item loads and when it unloads.
 */
package com.lanteza.wms.module;

public interface IModuleNotify
{
	public void onModuleLoad(ModuleItem module);
	public void onModuleUnload(ModuleItem module);
}
