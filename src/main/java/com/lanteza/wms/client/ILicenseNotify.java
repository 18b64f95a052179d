/*
 * Listener told when a LicenseCounter accepts, rejects or disconnects a licensed item, with its
 * LicenseHolder, a date and a length value.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder holder, Date date, long length);
	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder holder, int rejectReason, Date date, long length);
	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder holder, boolean success, Date date, long length);
}
