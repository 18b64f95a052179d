/*
 * A command-interface command: canHandle tests a request, and invoke handles it, writing into the
 * response.
 */
package com.lanteza.wms.server;

public interface ICommandInterfaceCommand
{
	public boolean canHandle(CommandInterfaceRequestMessage request);

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response);
}
