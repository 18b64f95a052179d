/*
 * Decides whether a ConnectionCounter may count the connection in a holder, given bytes.
 */
package com.lanteza.wms.client;

public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] vBytes);
}
