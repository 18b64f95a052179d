/*
 * Decides whether a LicenseCounter accepts the item in a LicenseHolder, given bytes.
 */
package com.lanteza.wms.client;

public interface ILicenseValidator
{
	public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] vBytes);
}
