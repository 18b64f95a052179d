/*
 * Registers module callbacks in three tables and dispatches calls to them. Ordinary functions are
 * kept per name as a list in registration order. A plain invoke runs only the newest handler, and
 * invokePrevious steps back one place from a given target, so handlers can chain to the one added
 * before them. Special functions are a fixed set of event keys seeded by the constructor, and each
 * lifecycle or encryption-key hook runs every handler in its key's list. Component functions are
 * addressed by a three-part name and run against a cached object of a registered class, so
 * addComponentClass must run before addComponentFunction.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{

	/**
	 * Special event names. The constructor gives each one an empty handler list, and only these
	 * names are accepted by addSpecial and reported true by isSpecial.
	 */
	public static final String SPECIALFUNCTIONS[] = {
		Base64.substring("", 1514 / 235), 
		Base64.substring("", 77 - 54), 
		FileChunk.toString(-19 - -50, ""), 
		FileChunk.toString(53 - -36, ""), 
		Base64.substring("", 759 / 155), 
		FileChunk.toString(40 + 8, ""), 
		Base64.substring("", -19 - 27), 
		Base64.substring("", 58 - -25), 
		FileChunk.toString(-11 - -17, ""), 
		Base64.substring("", 11 + 16), 
		Base64.substring("", 240 / 65), 
		Base64.substring("", 570 / 91), 
		FileChunk.toString(663 / 156, ""), 
		Base64.substring("", 712 / 106), 
		FileChunk.toString(104 + 109, ""), 
		FileChunk.toString(573 / 106, ""), 
		Base64.substring("", 41 - -19), 
		Base64.substring("", -43 + 65), 
		FileChunk.toString(15 - 41, ""), 
		Base64.substring("", 672 / 110), 
		Base64.substring("", 499 / 121), 
		Base64.substring("", -38 - -61), 
		Base64.substring("", 1097 / 231), 
		Base64.substring("", 2 + 94), 
		Base64.substring("", 28 - 10), 
		FileChunk.toString(-58 - 43, ""), 
		Base64.substring("", 64 - 31), 
		Base64.substring("", 59 - 30), 
		Base64.substring("", 13 * 63), 
		FileChunk.toString(21 - 46, "")
	};
	/**
	 * Ordinary handlers per function name, in registration order; the last element is the one a
	 * plain invoke runs.
	 */
	private Map<String, List<ModuleFunction>> functions;
	/**
	 * Handlers per special event name. Its key set is filled only by the constructor, so no list
	 * is created here later.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions;
	/**
	 * Maps a component name to its ComponentItem; the map is raw-typed, so every lookup casts the
	 * result.
	 */
	private Map components;

	public ModuleFunctions()
	{
		functions = new HashMap<String, List<ModuleFunction>>();
		specialFunctions = new HashMap<String, List<ModuleFunction>>();
		components = new HashMap();
		// Seeding every key up front lets the dispatch helpers iterate a list without creating
		// one, and lets addSpecial ignore unknown names.
		for(int i = 0; i < SPECIALFUNCTIONS.length; i++)
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());

	}

	/**
	 * Appends and never replaces. Adding A and then B under one name leaves [A, B], so get returns
	 * B and get(name, 0) still returns A. The same handler may be added twice.
	 */
	public void add(String functionName, ModuleFunction function)
	{
		List<ModuleFunction> functionList = functions.get(functionName);
		if(functionList == null)
		{
			functionList = new ArrayList<ModuleFunction>();
			functions.put(functionName, functionList);
		}
		functionList.add(function);
	}

	/**
	 * Unlike add, this creates no list, so a name outside SPECIALFUNCTIONS is dropped without
	 * notice.
	 */
	public void addSpecial(String functionName, ModuleFunction function)
	{
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		if(functionList != null)
			functionList.add(function);
	}

	/**
	 * Counts distinct ordinary function names, not handlers; special and component functions are
	 * not included.
	 */
	public int size()
	{
		return functions.size();
	}

	/**
	 * Returns the most recently added handler, or null when nothing was added under the name.
	 * Lists only grow here, so size() - 1 is at least 0.
	 */
	public ModuleFunction get(String functionName)
	{
		List<ModuleFunction> functionList = functions.get(functionName);
		if(functionList != null)
			return functionList.get(functionList.size() - 1);
		else
			return null;
	}

	/**
	 * Positional lookup in the name's list. An unknown name yields null, and an index outside
	 * 0..size-1 makes List.get throw IndexOutOfBoundsException.
	 */
	public ModuleFunction get(String functionName, int index)
	{
		List<ModuleFunction> functionList = functions.get(functionName);
		if(functionList != null)
			return functionList.get(index);
		else
			return null;
	}

	/**
	 * Returns the position of the first handler whose target is the given object, compared by
	 * identity rather than equals. Returns -1 when the name is unknown or no handler matches.
	 */
	public int getIndex(String functionName, Object instance)
	{
		List<ModuleFunction> functionList = functions.get(functionName);
		if(functionList != null)
		{
			int index = 0;
			for(Iterator<ModuleFunction> it = functionList.iterator(); it.hasNext();)
			{
				ModuleFunction fun = it.next();
				if(fun.target == instance)
					return index;
				index++;
			}

		}
		return -1;
	}

	/**
	 * Checks only the ordinary table, so a special event name reports false unless it was also
	 * added through add.
	 */
	public boolean exists(String functionName)
	{
		return functions.containsKey(functionName);
	}

	/**
	 * Lets a handler hand off to the one registered just before it. With handlers [A, B, C] and
	 * instance being C's target, getIndex gives 2 and B runs.
	 */
	public boolean invokePrevious(String functionName, Object instance, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean inUse = false;
		int index = getIndex(functionName, instance);
		// Index 0 has no predecessor and -1 means not registered, so both cases return false
		// without invoking anything.
		if(index > 0)
		{
			ModuleFunction fun = get(functionName, index - 1);
			if(fun != null)
			{
				fun.invoke(client, function, params);
				inUse = true;
			}
		}
		return inUse;
	}

	/**
	 * Runs only the newest handler for the name and reports whether one existed; older handlers
	 * are reached through invokePrevious.
	 */
	public boolean invoke(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleFunction fun = get(functionName);
		if(fun != null)
		{
			fun.invoke(client, function, params);
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Expects a name of three parts: component, instance name and function. Any other part count
	 * returns false. On first use, the object for an instance name is built from the component's
	 * class through its no-argument constructor and cached, so later calls with the same instance
	 * name share that object's state.
	 */
	public boolean invokeComponent(String componentFunctionName, IClient client, RequestFunction function, AMFDataList params)
	{
		// String.split treats the separator as a regular expression and drops trailing empty parts
		// before the length check.
		String fsplit[] = componentFunctionName.split(Base64.substring("", 436 / 80));
		if(fsplit.length == 3)
		{
			String componentName = fsplit[0];
			String componentInstance = fsplit[1];
			String functionName = fsplit[2];
			ComponentItem componentItem = (ComponentItem)components.get(componentName);
			if(componentItem != null)
			{
				ComponentInstance instance = (ComponentInstance)componentItem.instances.get(componentInstance);
				// This is the first call for this instance name, so the class is loaded and
				// constructed, and the result is cached in the item's instances map.
				if(instance == null)
					try
					{
						Class cls = Class.forName(componentItem.classStr);
						if(cls != null)
						{
							Object obj = cls.newInstance();
							instance = new ComponentInstance(componentInstance, obj);
							componentItem.instances.put(componentInstance, instance);
						}
					}
					catch(Exception e)
					{
						// A creation failure is logged with the class name and the exception text,
						// and the instance stays null.
						WMSLoggerFactory.getLogger(com.lanteza.wms.module.ModuleFunction.class).error(FileChunk.toString(966 / 238, "") + componentItem.classStr + Base64.substring("", 3 * 39) + e.toString());
					}
				// An unknown function name falls through to false, but an instance created above
				// stays cached.
				ModuleFunction fun = (ModuleFunction)componentItem.functions.get(functionName);
				if(fun != null)
				{
					fun.invoke(client, function, params, instance.instance);
					// After one particular function name, the cached instance is removed, so the
					// next call under that instance name builds a fresh object.
					if(functionName.equals(Base64.substring("", 942 / 139)))
						componentItem.instances.remove(componentInstance);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same loop as dispatchSpecial, but each handler also receives an extra leading string.
	 * functionName must be one of the seeded keys, because the list is used directly.
	 */
	private final boolean dispatchSpecialWithArg(String functionName, String extra, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean inUse = false;
		List functionList = (List)specialFunctions.get(functionName);
		for(Iterator it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction fun = (ModuleFunction)it.next();
			if(fun != null)
			{
				fun.invoke(extra, client, function, params);
				inUse = true;
			}
		}

		return inUse;
	}

	/**
	 * Runs every non-null handler under a special key with the client call arguments, in
	 * registration order. Returns true when at least one ran and false for an empty list.
	 */
	private final boolean dispatchSpecial(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean inUse = false;
		List functionList = (List)specialFunctions.get(functionName);
		for(Iterator it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction fun = (ModuleFunction)it.next();
			if(fun != null)
			{
				fun.invoke(client, function, params);
				inUse = true;
			}
		}

		return inUse;
	}

	/**
	 * This helper and the ones after it repeat the same loop and differ only in the arguments
	 * forwarded to ModuleFunction.invoke.
	 */
	private final boolean dispatchCupertinoRequest(String functionName, HTTPStreamerSessionCupertino session, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean inUse = false;
		List functionList = (List)specialFunctions.get(functionName);
		for(Iterator it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction fun = (ModuleFunction)it.next();
			if(fun != null)
			{
				fun.invoke(session, req, resp);
				inUse = true;
			}
		}

		return inUse;
	}

	/**
	 * Passes the key bytes along with the request and response to each handler.
	 */
	private final boolean dispatchCupertinoRequestData(String functionName, HTTPStreamerSessionCupertino session, IHTTPRequest req, IHTTPResponse resp, byte data[])
	{
		boolean inUse = false;
		List functionList = (List)specialFunctions.get(functionName);
		for(Iterator it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction fun = (ModuleFunction)it.next();
			if(fun != null)
			{
				fun.invoke(session, req, resp, data);
				inUse = true;
			}
		}

		return inUse;
	}

	private final boolean dispatchSanJoseRequest(String functionName, HTTPStreamerSessionSanJose session, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean inUse = false;
		List functionList = (List)specialFunctions.get(functionName);
		for(Iterator it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction fun = (ModuleFunction)it.next();
			if(fun != null)
			{
				fun.invoke(session, req, resp);
				inUse = true;
			}
		}

		return inUse;
	}

	/**
	 * Passes the session and the key bytes unchanged to every handler under the key.
	 */
	private final boolean dispatchCupertinoData(String functionName, HTTPStreamerSessionCupertino session, byte data[])
	{
		boolean inUse = false;
		List functionList = (List)specialFunctions.get(functionName);
		for(Iterator it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction fun = (ModuleFunction)it.next();
			if(fun != null)
			{
				fun.invoke(session, data);
				inUse = true;
			}
		}

		return inUse;
	}

	/**
	 * The index, encryption info, end timecode and chunk duration reach each handler unchanged.
	 */
	private final boolean dispatchCupertinoChunk(String functionName, HTTPStreamerSessionCupertino session, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long streamEndTimecode, 
			int chunkDuration)
	{
		boolean inUse = false;
		List functionList = (List)specialFunctions.get(functionName);
		for(Iterator it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction fun = (ModuleFunction)it.next();
			if(fun != null)
			{
				fun.invoke(session, index, encInfo, streamEndTimecode, chunkDuration);
				inUse = true;
			}
		}

		return inUse;
	}

	private final boolean dispatchSanJoseData(String functionName, HTTPStreamerSessionSanJose session, byte data[])
	{
		boolean inUse = false;
		List functionList = (List)specialFunctions.get(functionName);
		for(Iterator it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction fun = (ModuleFunction)it.next();
			if(fun != null)
			{
				fun.invoke(session, data);
				inUse = true;
			}
		}

		return inUse;
	}

	/**
	 * Live variant: the application instance and stream name take the place of an HTTP session.
	 */
	private final boolean dispatchInstanceData(String functionName, IApplicationInstance appInstance, String streamName, byte data[])
	{
		boolean inUse = false;
		List functionList = (List)specialFunctions.get(functionName);
		for(Iterator it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction fun = (ModuleFunction)it.next();
			if(fun != null)
			{
				fun.invoke(appInstance, streamName, data);
				inUse = true;
			}
		}

		return inUse;
	}

	private final boolean dispatchPacketizerChunk(String functionName, ILiveStreamPacketizer packetizer, String streamName, CupertinoEncInfo encInfo, long streamEndTimecode, 
			int chunkDuration)
	{
		boolean inUse = false;
		List functionList = (List)specialFunctions.get(functionName);
		for(Iterator it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction fun = (ModuleFunction)it.next();
			if(fun != null)
			{
				fun.invoke(packetizer, streamName, encInfo, streamEndTimecode, chunkDuration);
				inUse = true;
			}
		}

		return inUse;
	}

	/**
	 * Each handler receives the Smooth Streaming session together with the PlayReady key info.
	 */
	private final boolean dispatchSmoothPlayReady(String functionName, HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo keyInfo)
	{
		boolean inUse = false;
		List functionList = (List)specialFunctions.get(functionName);
		for(Iterator it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction fun = (ModuleFunction)it.next();
			if(fun != null)
			{
				fun.invoke(session, keyInfo);
				inUse = true;
			}
		}

		return inUse;
	}

	private final boolean dispatchInstancePlayReady(String functionName, IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		boolean inUse = false;
		List functionList = (List)specialFunctions.get(functionName);
		for(Iterator it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction fun = (ModuleFunction)it.next();
			if(fun != null)
			{
				fun.invoke(appInstance, streamName, keyInfo);
				inUse = true;
			}
		}

		return inUse;
	}

	/**
	 * Single-argument form used by most lifecycle hooks, where the session, stream, client or
	 * application is the only value a handler receives.
	 */
	private final boolean dispatchObject(String functionName, Object o)
	{
		boolean inUse = false;
		List functionList = (List)specialFunctions.get(functionName);
		for(Iterator it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction fun = (ModuleFunction)it.next();
			if(fun != null)
			{
				fun.invoke(o);
				inUse = true;
			}
		}

		return inUse;
	}

	/**
	 * Lifecycle hooks discard the dispatch result, so an event with no handlers does nothing.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		dispatchObject(FileChunk.toString(-52 - 35, ""), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		dispatchObject(Base64.substring("", 3 * 9), appInstance);
	}

	/**
	 * Unlike the other connection hooks here, connect forwards the full call arguments rather than
	 * a single object.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		dispatchSpecial(Base64.substring("", -64 - 28), client, function, params);
	}

	public void onDisconnect(IClient client)
	{
		dispatchObject(FileChunk.toString(513, ""), client);
	}

	public void onConnectAccept(IClient client)
	{
		dispatchObject(Base64.substring("", 284 / 52), client);
	}

	public void onConnectReject(IClient client)
	{
		dispatchObject(Base64.substring("", 218), client);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		dispatchObject(Base64.substring("", 289), stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		dispatchObject(Base64.substring("", -21), stream);
	}

	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		dispatchObject(Base64.substring("", 1379 / 227), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		dispatchObject(Base64.substring("", -9 + 108), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		dispatchObject(Base64.substring("", 20 - 51), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		dispatchObject(FileChunk.toString(839 / 165, ""), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		dispatchObject(Base64.substring("", -65 - 1), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		dispatchObject(FileChunk.toString(61 + 41, ""), httpSession);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		dispatchObject(Base64.substring("", 56 - 52), httpSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		dispatchObject(FileChunk.toString(45 * 15, ""), httpSession);
	}

	public void onRTPSessionCreate(RTPSession RTPSession)
	{
		dispatchObject(Base64.substring("", -40 - 56), RTPSession);
	}

	public void onRTPSessionDestroy(RTPSession RTPSession)
	{
		dispatchObject(FileChunk.toString(1302 / 224, ""), RTPSession);
	}

	/**
	 * Key hooks split by protocol and by VOD versus live. VOD calls carry the HTTP session, and
	 * live calls carry the application instance or packetizer plus the stream name.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		dispatchCupertinoRequest(Base64.substring("", 33 * 15), httpSession, req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte data[])
	{
		dispatchCupertinoRequestData(Base64.substring("", 784 / 164), httpSession, req, resp, data);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		dispatchSanJoseRequest(Base64.substring("", 15 * 33), httpSession, req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte keyData[])
	{
		dispatchCupertinoData(Base64.substring("", 35 + 10), httpSession, keyData);
	}

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long streamEndTimecode, 
			int chunkDuration)
	{
		dispatchCupertinoChunk(FileChunk.toString(393 / 122, ""), httpSession, index, encInfo, streamEndTimecode, chunkDuration);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte keyData[])
	{
		dispatchSanJoseData(Base64.substring("", 22 - 3), httpSession, keyData);
	}

	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte keyData[])
	{
		dispatchInstanceData(Base64.substring("", 595 / 91), appInstance, streamName, keyData);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer packetizer, String streamName, CupertinoEncInfo encInfo, long streamEndTimecode, int chunkDuration)
	{
		dispatchPacketizerChunk(FileChunk.toString(95 + 34, ""), packetizer, streamName, encInfo, streamEndTimecode, chunkDuration);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte keyData[])
	{
		dispatchInstanceData(Base64.substring("", 65 + 20), appInstance, streamName, keyData);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		dispatchSmoothPlayReady(FileChunk.toString(25 - 52, ""), httpSession, keyInfo);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		dispatchInstancePlayReady(FileChunk.toString(61 * 25, ""), appInstance, streamName, keyInfo);
	}

	/**
	 * Every handler under the call key runs with the invoked function name as its first argument,
	 * so one handler can serve any call.
	 */
	public void onCall(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		dispatchSpecialWithArg(Base64.substring("", 46 + 32), functionName, client, function, params);
	}

	/**
	 * True when the list under its key holds at least one entry; null entries count, because only
	 * the size is checked.
	 */
	public boolean isOnCall()
	{
		return ((List)specialFunctions.get(FileChunk.toString(1089 / 189, ""))).size() > 0;
	}

	/**
	 * Tests membership in the seeded special names, whether or not any handler was added.
	 */
	public boolean isSpecial(String functionName)
	{
		return specialFunctions.containsKey(functionName);
	}

	/**
	 * Ignored unless addComponentClass has already registered the component; a second function
	 * with the same name replaces the first.
	 */
	public void addComponentFunction(String componentName, String functionName, ModuleFunction function)
	{
		ComponentItem componentItem = (ComponentItem)components.get(componentName);
		if(componentItem != null)
			componentItem.functions.put(functionName, function);
	}

	/**
	 * The first registration wins: a later call with the same component name keeps the original
	 * class name and its cached instances.
	 */
	public void addComponentClass(String componentName, String componentClassStr)
	{
		ComponentItem componentItem = (ComponentItem)components.get(componentName);
		if(componentItem == null)
		{
			componentItem = new ComponentItem(componentName, componentClassStr);
			components.put(componentName, componentItem);
		}
	}

	/**
	 * Pairs an instance name with the object created for it in invokeComponent.
	 */
	class ComponentInstance
	{

		public String name;
		public Object instance;

		ComponentInstance(String initName, Object initInstance)
		{
			name = null;
			instance = null;
			name = initName;
			instance = initInstance;
		}
	}

	/**
	 * One component: its class name, the functions callable on it by name, and the objects created
	 * so far, keyed by instance name.
	 */
	class ComponentItem
	{

		public String name;
		public String classStr;
		public Map functions;
		public Map instances;

		ComponentItem(String initComponentName, String initComponentClassStr)
		{
			name = null;
			classStr = null;
			functions = new HashMap();
			instances = new HashMap();
			name = initComponentName;
			classStr = initComponentClassStr;
		}
	}

}
