package com.lanteza.io;

// state: 0 idle, 1 scheduled, 2 running
public interface IIORequest
{
	/**
	 * Callers compare this against the 0, 1 and 2 listed in the state comment above.
	 */
	public int getState();

	public void setState(int state);
}
