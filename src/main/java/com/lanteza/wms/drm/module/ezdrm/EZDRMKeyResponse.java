/*
 * Plain holder of the four text values read from a key response; each one stays null when its
 * element is absent.
 */
package com.lanteza.wms.drm.module.ezdrm;

public class EZDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
}
