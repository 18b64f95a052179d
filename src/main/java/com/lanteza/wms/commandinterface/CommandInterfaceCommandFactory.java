/*
 * Registers the seven command objects with a CommandInterfaceCommandHandler, each under a key
 * string from FileChunk or Base64. All registrations share one try block, so an exception in any
 * call skips the registrations after it. That exception is logged as an error, and only the
 * earlier commands remain registered.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	public static void loadCommands(CommandInterfaceCommandHandler handler)
	{
		try
		{
			// Each call to loadCommands creates one new instance of every command class.
			handler.addCommand(FileChunk.toString(52 + 17, ""), new CommandInterfaceCommandServerStop());
			handler.addCommand(FileChunk.toString(58 - 2, ""), new CommandInterfaceCommandVHostStart());
			handler.addCommand(FileChunk.toString(19 * 31, ""), new CommandInterfaceCommandVHostStatus());
			handler.addCommand(Base64.substring("", -61 - -57), new CommandInterfaceCommandVHostStop());
			handler.addCommand(FileChunk.toString(-44 - 21, ""), new CommandInterfaceCommandApplicationStart());
			handler.addCommand(FileChunk.toString(68 - 10, ""), new CommandInterfaceCommandApplicationStatus());
			handler.addCommand(FileChunk.toString(103 + 104, ""), new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(FileChunk.toString(54 - -2, "") + e.toString());
		}
	}
}
