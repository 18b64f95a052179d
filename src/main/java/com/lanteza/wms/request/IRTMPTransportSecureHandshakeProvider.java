/*
 * Chooses the server's handshake type for a client's type and fills the server response from the
 * client's challenge.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

public interface IRTMPTransportSecureHandshakeProvider
{
	public byte getServerHandshakeType(byte clientHandshakeType);
	public void generateServerHandshake(byte[] serverResponse, Client client, byte[] clientChallenge, int clientOffset, int serverHandshakeType);
}
