package com.lanteza.wms.client;

/**
 * Tracks whether one licensed item has been counted by a LicenseCounter and whether the licence was accepted.
 */
public class LicenseHolder
{
	private boolean counted = false;
	private boolean accepted = false;

	public synchronized boolean isValid()
	{
		return counted && accepted;
	}

	/**
	 * Only the first grab after a release succeeds; later calls return false and keep the accepted
	 * flag from that first grab.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (counted)
			return false;
		counted = true;
		this.accepted = accepted;
		return true;
	}

	// returns {was counted, was accepted}
	public synchronized boolean[] releaseConnection()
	{
		boolean[] info = new boolean[] {counted, accepted};
		counted = false;
		accepted = false;
		return info;
	}
}
