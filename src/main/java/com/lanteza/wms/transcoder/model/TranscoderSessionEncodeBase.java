/*
 * State common to audio, video and data encode sessions: the name, a lock object that setLock can
 * swap for a shared one, and the setup flag.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderSessionEncodeBase
{
	protected String name = null;
	protected Object lock = new Object();
	protected boolean setup = false;

	public TranscoderSessionEncodeBase(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}
}
