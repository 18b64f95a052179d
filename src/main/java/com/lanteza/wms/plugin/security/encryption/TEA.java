/*
 * Decrypts a hex challenge with a password-derived TEA key. key() packs the password into four
 * ints, decrypt(int[],int[]) reverses the rounds for one block, and decrypt(String,String) runs
 * that over each 8-byte block in place before cutting the text at the first zero byte.
 */
package com.lanteza.wms.plugin.security.encryption;

import com.lanteza.util.BufferUtils;

/**
 * Tiny Encryption Algorithm (TEA), 64-bit blocks, 128-bit key, 32 cycles.
 */
public class TEA
{
	private static final int DELTA = 0x9E3779B9;

	private static int[] key(String password)
	{
		// Passwords under 16 bytes are padded with zeros, and longer ones are cut to 16;
		// getBytes() uses the platform default charset.
		byte[] keyBytes = new byte[16];
		byte[] passwordBytes = password.getBytes();
		System.arraycopy(passwordBytes, 0, keyBytes, 0, Math.min(16, passwordBytes.length));
		int[] k = new int[4];
		for (int i = 0; i < 4; i++)
			k[i] = BufferUtils.byteArrayToInt(keyBytes, i * 4, 4, false);
		return k;
	}

	private static void decrypt(int[] v, int[] k)
	{
		int v0 = v[0];
		int v1 = v[1];
		// The sum starts where 32 encryption rounds end, with the int product wrapping, and steps
		// back by DELTA each round, so the rounds run in reverse order.
		int sum = DELTA * 32;
		for (int i = 0; i < 32; i++)
		{
			v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
			v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
			sum -= DELTA;
		}
		v[0] = v0;
		v[1] = v1;
	}

	// challenge: hex string of whole 8-byte blocks; the text ends at the first zero byte
	public static String decrypt(String challenge, String password)
	{
		byte[] data = BufferUtils.decodeHexString(challenge);
		// Returns null when decodeHexString returns null or the length is not a whole number of
		// blocks, e.g. 12 bytes.
		if (data == null || data.length % 8 != 0)
			return null;
		int[] k = key(password);
		int[] v = new int[2];
		for (int pos = 0; pos < data.length; pos += 8)
		{
			v[0] = BufferUtils.byteArrayToInt(data, pos, 4, false);
			v[1] = BufferUtils.byteArrayToInt(data, pos + 4, 4, false);
			decrypt(v, k);
			for (int i = 0; i < 4; i++)
			{
				// Each decrypted word is written back high byte first over its own ciphertext.
				data[pos + i] = (byte)(v[0] >>> (24 - 8 * i));
				data[pos + 4 + i] = (byte)(v[1] >>> (24 - 8 * i));
			}
		}
		// If there is no zero byte, the whole decrypted data becomes the string.
		int len = 0;
		while (len < data.length && data[len] != 0)
			len++;
		return new String(data, 0, len);
	}
}
