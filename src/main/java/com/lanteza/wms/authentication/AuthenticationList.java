/*
 * Synchronized map of authentication items by name. put replaces any item stored under the same
 * name, and a null or unknown name gives null.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationList
{
	private Map<String, AuthenticationItem> authenticationItems = new HashMap<String, AuthenticationItem>();

	public synchronized void put(String name, AuthenticationItem authenticationItem)
	{
		authenticationItems.put(name, authenticationItem);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return name == null ? null : authenticationItems.get(name);
	}
}
