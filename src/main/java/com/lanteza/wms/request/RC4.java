/*
 * RC4 cipher: setKey() builds the state that drives the keystream used by encrypt(). The state, x
 * and y persist between encrypt calls.
 */
package com.lanteza.wms.request;

/**
 * RC4 stream cipher; encrypt() transforms the bytes in place, so it also decrypts.
 */
public class RC4 implements IRTMPEncrypt
{
	private int[] state = new int[256];
	private int x = 0;
	private int y = 0;

	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = i;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// Key bytes repeat modulo len, so a 5-byte key supplies bytes 0 to 4 again and again;
			// a len of 0 throws ArithmeticException.
			j = (j + state[i] + (key[offset + (i % len)] & 0xff)) & 0xff;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		// Resetting x and y restarts the keystream at its first byte.
		x = 0;
		y = 0;
	}

	public void encrypt(byte[] buffer, int offset, int len)
	{
		// Successive calls continue one keystream, so chunks must be passed in their stream order.
		for (int i = offset; i < offset + len; i++)
		{
			x = (x + 1) & 0xff;
			y = (y + state[x]) & 0xff;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			buffer[i] ^= (byte)state[(state[x] + state[y]) & 0xff];
		}
	}
}
