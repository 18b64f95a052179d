/*
 * An encryption record that reports its type code and serializes itself into bytes of a stated
 * size.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
}
