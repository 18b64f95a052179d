/*
 * Keeps a registry of command handlers keyed by name, where each name holds an ordered list so
 * several handlers can share it and be chosen per request. Registration takes either an instance
 * or a class name to instantiate, and lookup walks the list in order and returns the first handler
 * whose canHandle accepts the request. One lock object guards the map and its lists, and the read
 * methods return copies so callers can iterate without holding it.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	/**
	 * Keys are matched case-sensitively as given; CommandInterface lowercases incoming names
	 * before calling getCommand.
	 */
	private Map<String,List<ICommandInterfaceCommand>> commandsByName = new HashMap<String,List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public CommandInterfaceCommandHandler()
	{
	}
	
	public void addCommand(String name, String className)
	{
		// An index of -1 always appends to the end of the name's list.
		addCommand(name, className, -1);
	}
	
	public void addCommand(String name, ICommandInterfaceCommand command)
	{
		addCommand(name, command, -1);
	}
	
	public void addCommand(String name, String className, int index)
	{
		ICommandInterfaceCommand command = null;
		
		try
		{
			// The class is loaded and created through its public no-arg constructor; if it does
			// not implement ICommandInterfaceCommand the cast throws. Any failure is logged and
			// nothing is registered.
			Class<?> newclass = Class.forName(className);
			if (newclass == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.toString(21 * 47, "")+className);
				return;
			}
			
			command = (ICommandInterfaceCommand)newclass.newInstance();
			if (command == null)
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.toString(844 / 126, "")+className);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.substring("", 127 + 30)+e.toString());
		}
		
		if (command != null)
			addCommand(name, command, index);
	}
	
	public void addCommand(String name, ICommandInterfaceCommand command, int index)
	{
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commands = this.commandsByName.get(name);
			if (commands == null)
			{
				commands = new ArrayList<ICommandInterfaceCommand>();
				this.commandsByName.put(name, commands);
			}

			// Example: with [A, B], index 1 gives [A, C, B]; index 2, 5 or -1 appends to give [A,
			// B, C], because only 0..size-1 inserts.
			if(index >= 0 && index < commands.size())
				commands.add(index,command);
			else
				commands.add(command);
		}
	}
	
	public Set<String> getCommandNames()
	{
		Set<String> nameSet = new HashSet<String>();
		synchronized (lock)
		{
			nameSet.addAll(this.commandsByName.keySet());
		}
		
		return nameSet;
	}
	
	public List<ICommandInterfaceCommand> getCommands(String name)
	{
		List<ICommandInterfaceCommand> commands = new ArrayList<ICommandInterfaceCommand>();
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> tempList = this.commandsByName.get(name);
			if (tempList != null)
			{
				commands.addAll(tempList);
			}
		}
		
		return commands;
	}
	
	public ICommandInterfaceCommand getCommand(String name, CommandInterfaceRequestMessage reqMsg)
	{
		ICommandInterfaceCommand command = null;

		synchronized (lock)
		{
			List<ICommandInterfaceCommand> commands = this.commandsByName.get(name);
			if (commands != null)
			{
				// canHandle runs while the lock is held, so a slow check delays registration and
				// other lookups. A handler whose canHandle throws is skipped and the next one is
				// tried.
				for(ICommandInterfaceCommand checkCommand : commands)
				{
					try
					{
						if(checkCommand.canHandle(reqMsg))
						{
							command = checkCommand;
							break;
						}
					}
					catch(Exception e)
					{}
				}
			}
		}
		
		return command;
	}
}
