package com.lanteza.wms.client;

/**
 * Tracks whether one connection has been counted by a ConnectionCounter and whether it was accepted,
 * so that it is counted once and released once.
 */
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean counted = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	/**
	 * Only the first grab after construction or release succeeds; the accepted flag set here is
	 * what releaseConnection later reports.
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
		// Release always resets the holder, so a second release in a row reports {false, false}.
		boolean[] info = new boolean[] {counted, accepted};
		counted = false;
		accepted = false;
		return info;
	}
}
