/*
 * A cipher that takes its key from an array slice and encrypts a buffer slice; RC4 does this in
 * place.
 */
package com.lanteza.wms.request;

public interface IRTMPEncrypt
{
	public void setKey(byte[] key, int offset, int len);
	public void encrypt(byte[] buffer, int offset, int len);
}
