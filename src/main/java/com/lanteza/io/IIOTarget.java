/*
 * Target whose executeIORequest the IORequest run method calls to do its IO.
 */
package com.lanteza.io;

public interface IIOTarget
{
	public void executeIORequest();
}
