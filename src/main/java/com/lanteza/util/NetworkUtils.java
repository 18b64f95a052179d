/*
 * Resolves the trimmed text, so a host name may cost a DNS lookup, and any failure counts as not
 * multicast.
 */
package com.lanteza.util;

import java.net.InetAddress;

public class NetworkUtils
{
	public static boolean isAddressMulticast(String address)
	{
		if (address == null)
			return false;
		try
		{
			return InetAddress.getByName(address.trim()).isMulticastAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
