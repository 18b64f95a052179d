/*
 * Result of a key request: a status code, the key bytes and the key location strings.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixKeyResponse
{
	public int code = -1;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	/**
	 * True only for a 2xx code together with a non-empty key.
	 */
	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null && key.length > 0;
	}
}
