/*
 * Holds an integer client id set from the constructor's start value.
 */
package com.lanteza.wms.client;

public class ClientID
{
	private int clientId = 0;

	public ClientID(int start)
	{
		this.clientId = start;
	}

}
