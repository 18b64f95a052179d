package com.lanteza.io;

// runs its target's IO on the scheduler's pool; waiters on this object are woken when it is done
public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target;
	private int state = 0;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
	}

	public void run()
	{
		// State 2 makes close() wait for this run instead of clearing the open flag under it.
		setState(2);
		try
		{
			target.executeIORequest();
		}
		finally
		{
			// The reset and the wake share the lock, so a thread that has just seen a non-zero
			// state cannot miss the notify.
			synchronized (this)
			{
				state = 0;
				notifyAll();
			}
		}
	}
}
