/*
 * Stands in for the server around media streams in the live and record tests. Two dynamic proxies
 * answer IVHost and IApplicationInstance calls from fixed name-to-value maps, and MediaStreamMap
 * is built on the application proxy. The vhost proxy hands out the same streamTypes and
 * mediaWriters objects each time, so entries added through addStreamType or addMediaWriter after
 * construction are seen by later lookups.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.ThreadPool;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Test host for the live and record tests: an application instance and a vhost (proxies) that
 * answer the calls the streams make with the stream types, media writers and file folder the test
 * sets; every other call answers null, false or 0.
 */
public class LiveRecordTestHost
{
	public final StreamList streamTypes = new StreamList();
	public final MediaWriterList mediaWriters = new MediaWriterList();
	public final IVHost vhost;
	public final IApplicationInstance appInstance;
	public final MediaStreamMap streams;

	public LiveRecordTestHost(final File folder)
	{
		ThreadPool threadPool = new ThreadPool(null, "test");
		threadPool.init(1);
		vhost = proxy(IVHost.class, "getStreamTypes", streamTypes, "getMediaWriters", mediaWriters, "getThreadPool", threadPool);
		// Every call on this mapper, whatever the method, takes its first argument as the stream
		// and returns folder/name.ext; a stream "cam" with ext "flv" maps to folder/cam.flv.
		IMediaStreamFileMapper fileMapper = (IMediaStreamFileMapper)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStreamFileMapper.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				IMediaStream stream = (IMediaStream)args[0];
				return new File(folder, stream.getName() + "." + stream.getExt());
			}
		});
		// The application proxy returns the vhost proxy from getVHost, so streams reach the same
		// stream types, writers and pool through either object.
		appInstance = proxy(IApplicationInstance.class, "getVHost", vhost, "getStreamFileMapper", fileMapper, "getStreamProperties", new WMSProperties(), "getMediaWriterProperties", new WMSProperties(), "getModFunctions", new ModuleFunctions());
		// Built last because the map needs the finished application proxy.
		streams = new MediaStreamMap(appInstance);
	}

	public void addStreamType(String name, Class<?> baseClass, Class<?> playClass)
	{
		// A null playClass is stored as a null play class name.
		streamTypes.getStreamDefs().put(name, new StreamItem(name, baseClass.getName(), playClass == null ? null : playClass.getName()));
	}

	public void addMediaWriter(String name, Class<?> writerClass)
	{
		mediaWriters.getMediaWriterDefs().put(name, new MediaWriterItem(name, writerClass.getName()));
	}

	/** Publishes one packet the way the RTMP request path hands it to a stream. */
	public static void publish(IMediaStream stream, AMFPacket packet)
	{
		byte[] data = packet.getData();
		// Type 8 is audio; every other type, data or command included, takes the video path. The
		// size is the whole payload, which is then added in one call.
		if (packet.getType() == 8)
		{
			stream.setAudioSize(data.length);
			stream.setAudioTC(packet.getAbsTimecode(), true);
			stream.startAudioPacket();
			stream.addAudioData(data, 0, data.length);
		}
		else
		{
			stream.setVideoSize(data.length);
			stream.setVideoTC(packet.getAbsTimecode(), true);
			stream.startVideoPacket();
			stream.addVideoData(data, 0, data.length);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T proxy(Class<T> iface, Object... answers)
	{
		final Map<String, Object> map = new HashMap<String, Object>();
		// Answers are name/value pairs: an odd count throws ArrayIndexOutOfBoundsException, and a
		// repeated name keeps the later value.
		for (int i = 0; i < answers.length; i += 2)
			map.put((String)answers[i], answers[i + 1]);
		return (T)Proxy.newProxyInstance(LiveRecordTestHost.class.getClassLoader(), new Class[] {iface}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// Lookup is by method name alone, so every overload of a listed name gets the same
				// answer, whatever its arguments.
				if (map.containsKey(method.getName()))
					return map.get(method.getName());
				// Unlisted methods with boolean, int, long or double results get false or zero so
				// unboxing succeeds; all other result types get null.
				Class<?> type = method.getReturnType();
				if (type == boolean.class)
					return Boolean.FALSE;
				if (type == int.class)
					return Integer.valueOf(0);
				if (type == long.class)
					return Long.valueOf(0);
				if (type == double.class)
					return Double.valueOf(0);
				return null;
			}
		});
	}
}
