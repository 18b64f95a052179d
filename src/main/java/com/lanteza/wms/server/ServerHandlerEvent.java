/*
 * Holds one server handler event: an int type code plus a message, a MINA idle status and a
 * throwable, fixed at construction and read back through getters.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.IdleStatus;

public class ServerHandlerEvent
{
	private int type = 0;
	private Object message = null;
	private IdleStatus status = null;
	private Throwable cause = null;

	/**
	 * Arguments are stored as given, so any of message, status or cause may be null.
	 */
	public ServerHandlerEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		this.type = type;
		this.message = message;
		this.status = status;
		this.cause = cause;
	}

	public int getType()
	{
		return type;
	}

	public Object getMessage()
	{
		return message;
	}

	public IdleStatus getStatus()
	{
		return status;
	}

	public Throwable getCause()
	{
		return cause;
	}
}
