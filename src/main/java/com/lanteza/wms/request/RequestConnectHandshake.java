package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * RTMP handshake blocks. Plain handshakes follow the simple scheme: the peer's block is echoed back.
 * Encrypted handshakes are handed to the secure handshake provider of part 017_security when it is on the class path.
 */
public class RequestConnectHandshake
{
	/**
	 * Size of each handshake block; a C0+C1 body is 1 + 1536 = 1537 bytes.
	 */
	public static final int HANDSHAKE_SIZE = 1536;
	/**
	 * Loaded by reflection at class load. If loading fails, encrypted handshakes get the shared S1
	 * without provider changes.
	 */
	public static final String SECURE_HANDSHAKE_PROVIDER_CLASS = "com.lanteza.wms.transport.security.RTMPTransportSecureHandshakeProvider";

	// Diffie-Hellman group of RFC 2409 (1024-bit MODP group), generator 2
	public static final BigInteger pHandshake = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
	public static final BigInteger gHandshake = BigInteger.valueOf(2);

	// C1 sent by outgoing connections and S1 sent by the server: zero time, zero version, random bytes
	public static final byte[] clientHandshakeRTMPFLASH10 = randomBlock();
	public static final byte[] clientHandshakeRTMPFMS3 = randomBlock();

	private static final IRTMPTransportSecureHandshakeProvider secureProvider = loadSecureProvider();

	/**
	 * The first 8 bytes (time and version) are zero. Each block is made once per class load, so
	 * every client receives the same S1.
	 */
	private static byte[] randomBlock()
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		new SecureRandom().nextBytes(block);
		for (int i = 0; i < 8; i++)
			block[i] = 0;
		return block;
	}

	private static IRTMPTransportSecureHandshakeProvider loadSecureProvider()
	{
		try
		{
			// Any Throwable, including a missing class, yields null.
			return (IRTMPTransportSecureHandshakeProvider)Class.forName(SECURE_HANDSHAKE_PROVIDER_CLASS).newInstance();
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	private static byte[] copyBlock(byte[] bytes, int offset)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		System.arraycopy(bytes, offset, block, 0, HANDSHAKE_SIZE);
		return block;
	}

	// the C1 block starts right after the version byte
	public static int getClientHandshakeLocation(byte[] bytes, int offset)
	{
		// Returns offset unchanged; the caller passes 1, the index just past the version byte.
		return offset;
	}

	// the S0 version byte: 3 for plain RTMP, the client's own type for encrypted handshakes
	public static int getServerHandshakeType(byte clientHandshakeType)
	{
		// A client type of 3 always gets 3, even when a provider is present.
		if (clientHandshakeType != 3 && secureProvider != null)
			return secureProvider.getServerHandshakeType(clientHandshakeType);
		return 3;
	}

	// S2: the client's C1 echoed back
	public static byte[] generateServerHandshake(byte[] bytes, int offset, int clientOffset, boolean isEncrypted)
	{
		// Only clientOffset is used; bytes must hold 1536 bytes from there.
		return copyBlock(bytes, clientOffset);
	}

	// S1 of an encrypted handshake: the provider writes the server key into it and sets up the client's ciphers
	public static byte[] generateServerHandshake(Client client, byte[] bytes, int offset, int clientOffset, boolean isEncrypted)
	{
		// Works on a copy, so provider writes never change the shared block.
		byte[] serverResponse = copyBlock(clientHandshakeRTMPFMS3, 0);
		if (isEncrypted && secureProvider != null)
			secureProvider.generateServerHandshake(serverResponse, client, bytes, clientOffset, getServerHandshakeType(bytes[offset - 1]));
		return serverResponse;
	}

	// C2 of an outgoing connection: the server's S1 echoed back
	public static byte[] generateClientHandshake(byte[] bytes, int offset)
	{
		// bytes must hold 1536 bytes starting at offset.
		return copyBlock(bytes, offset);
	}
}
