/*
 * Pushes media into the server as a clientless stream owned by an application instance. A
 * createInstance factory binds a Publisher to an instance and registers it while holding the
 * virtual host's application write lock. publish then creates the stream lazily and names, opens
 * and announces it, and the add and start methods feed it timestamped video, audio and data
 * packets. The stream and all timecode fields are shared across threads and guarded by the lock
 * object. Calls go in the order createInstance, publish, data, then unpublish or close; add and
 * start calls made while no stream exists log an error and drop the data.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReadWriteLock;

public class Publisher
{
	/**
	 * This is the default extension passed to ModuleUtils.decodeStreamExtension. Each non-null
	 * publish replaces it with the extension decoded from the stream name, so that extension
	 * carries over to the next publish.
	 */
	private String fileExtension = com.lanteza.util.Base64.substring("", 37 * 29);
	private IMediaStream stream = null;
	/**
	 * Only createStream reads this, when it builds the stream, so setStreamType must be called
	 * before the first publish to have any effect.
	 */
	private String streamType = com.lanteza.io.FileChunk.toString(-63 - 45, "");
	private IApplicationInstance appInstance = null;

	/**
	 * Guards the stream and every timecode field. The getters take it too, so a reader never sees
	 * a long timecode in the middle of an update.
	 */
	private Object lock = new Object();
	/**
	 * Highest timestamp passed to any timed audio, video or data call; for example, video at 100
	 * then audio at 80 leaves it at 100.
	 */
	private long maxTimecode = 0;
	/**
	 * Each stays -1 until the first timed packet of its kind arrives, then holds the latest
	 * timestamp, even when that is lower than an earlier one.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * Create an instance of publisher. When this call is made, publisher is added to specified application instance.
	 * @param vhost virtual host
	 * @param applicationName application name
	 * @return Instance of publisher.
	 */
	public static Publisher createInstance(IVHost vhost, String applicationName)
	{
		// Delegates with a fixed default instance name, so the result is null whenever that
		// instance cannot be obtained.
		return Publisher.createInstance(vhost, applicationName,
			com.lanteza.util.Base64.substring("", 23 - 19));
	}

	public static Publisher createInstance(IVHost vhost, String applicationName, String instanceName)
	{
		Publisher publisher = null;
		IApplication app = null;
		IApplicationInstance appInstance = null;

		// The write lock makes the lookup and addPublisher one atomic step against other
		// application changes, and finally releases it even when the lookup throws.
		ReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			app = vhost.getApplication(applicationName);
			// A missing application only logs a warning; appInstance stays null, so no Publisher
			// is built and null is returned.
			if(app != null)
				appInstance = app.getAppInstance(instanceName);
			else
				WMSLoggerFactory.getLogger(com.lanteza.wms.module.ModuleCore.class).warn(com.lanteza.io.FileChunk.toString(9 * 27,
						"")+applicationName+
							com.lanteza.util.Base64.substring("", 57 * 61));

			if (appInstance!= null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}

		}
		catch (Exception e)
		{
			// Failures are logged rather than thrown, so callers must check for a null result.
			WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(com.lanteza.io.FileChunk.toString(38 - 58,"")+e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return publisher;
	}

	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;

		// The vhost lock is taken from the given instance first; registration then follows the
		// same path as the named overload.
		ReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			if (appInstance!= null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(com.lanteza.util.Base64.substring("", 13 * 7)+e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return publisher;
	}

	private Publisher()
	{
	}

	public IMediaStream getStream()
	{
		synchronized (lock)
		{
			return stream;
		}
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void publish(String streamName)
	{
		publish(streamName,
			com.lanteza.util.Base64.substring("", 454 / 86));
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Only streams that implement IMediaStreamTimecodeControl are reset; other streams keep their
	 * timecode state.
	 */
	private final void resetTimecodeControl()
	{
		if(stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(
					com.lanteza.util.Base64.substring("", 53 - 54));
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
	}

	/**
	 * Goes through the null-name branch of publish, which keeps the stream object so a later
	 * publish reuses it.
	 */
	public void unpublish()
	{
		publish(null, null);
	}

	/**
	 * Builds the stream once, on the next free index of the instance's stream map, and later calls
	 * leave it unchanged. It has no lock of its own and relies on publish calling it inside the
	 * lock.
	 */
	public void createStream()
	{
		MediaStreamMap streams = appInstance.getStreams();
		if(stream == null)
		{
			stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
			stream.setMergeOnMetadata(false);
			WMSLoggerFactory.getLogger(null).info(null, stream, com.lanteza.io.FileChunk.toString(2 + 9, ""), "",
					200,
					null);

		}
	}

	public void publish(String streamName, String recordOrAppend)
	{
		synchronized (lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(
						com.lanteza.io.FileChunk.toString(45 * 63, ""));
				return;
			}

			MediaStreamMap streams = appInstance.getStreams();

			createStream();

			// a null stream name unpublishes the current stream
			if (streamName == null)
			{
				// Teardown order: the stream is closed and play listeners are told first, then
				// publishing stops and the name is cleared from the map. Action listeners hear of
				// the unpublish only after that, with the stream's last record and append flags.
				stream.close();
				streams.notifyPlayUnpublish(stream);
				stream.publish();

				stream.stopPublishing();

				streams.clearStreamName(stream.getName(), stream);

				if (stream.isRecord())
				{
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream,
							com.lanteza.io.FileChunk.toString(648 / 147, ""), "",
									200, stream.getName());
				}

				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream,
						com.lanteza.io.FileChunk.toString(37 * 25, ""), "",
								200, stream.getName());
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				// Timecodes are cleared last, so the retained stream does not carry them into a
				// later publish.
				resetTimecodeControl();
			}
			else
			{
				boolean record = false;
				// Append starts from the stream's current flag, so it persists from a previous
				// publish, while record always starts false.
				boolean append = stream.isAppend();
				String queryStr = "";
				// Index 0 holds the bare stream name and index 1 its extension, which also
				// overwrites the fileExtension field.
				String extension[] = ModuleUtils.decodeStreamExtension(streamName, fileExtension);
				streamName = extension[0];
				fileExtension = extension[1];

				boolean hasPrefix = streamName.indexOf(
						com.lanteza.io.FileChunk.toString(655 / 206, "")) >= 0;

				int queryIdx = streamName.indexOf("");
				// Names containing the prefix marker are never split into a name and a query
				// string.
				if (!hasPrefix && queryIdx >= 0)
				{
					queryStr = streamName.substring(queryIdx + 1);
					streamName = streamName.substring(0, queryIdx);
				}

				// Matching ignores case. Either of two mode words turns recording on and a third
				// turns append on; null leaves record false and append as it was.
				if (recordOrAppend != null)
				{

					if (recordOrAppend
							.compareToIgnoreCase(
									com.lanteza.io.FileChunk.toString(60 - -26, "")) == 0
											||
											recordOrAppend.compareToIgnoreCase(
											com.lanteza.util.Base64.substring("", 113 + 78)) == 0)
					{
						record = true;
					}

					if (recordOrAppend.compareToIgnoreCase(
							com.lanteza.util.Base64.substring("", 36 - 63)) == 0)
					{
						append = true;
					}
				}

				// A name already in the map only produces a warning; publishing continues and this
				// stream takes that name anyway.
				if (streams.getStream(streamName) != null)
				{
					WMSLoggerFactory.getLogger(Publisher.class).warn(
							com.lanteza.io.FileChunk.toString(19 + 1, "")+streamName);
				}

				// Flags, name, extension and query string are all set before startPublishing, so
				// the listeners notified afterwards see the final values.
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(record);
				stream.setAppend(append);
				stream.setName(streamName);
				stream.setExt(fileExtension);
				stream.setQueryStr(queryStr);
				stream.startPublishing();
				streams.notifyPlayPublish(stream);
				stream.notifyActionPublish(streamName, record, append);

				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream,
						com.lanteza.io.FileChunk.toString(48 + 36, ""), "",
								200, streamName);

				if (record)
				{
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream,
							com.lanteza.util.Base64.substring("", 42 + 39),
						"", 200, streamName);
				}
			}
		}
	}

	public void addVideoData(byte[] data, long timestamp)
	{
		// Sends the whole array as one packet, starting at offset 0.
		addVideoData(data, 0, data.length, timestamp);
	}

	public void addVideoData(byte[] data, int size, long timestamp)
	{
		addVideoData(data, 0, size, timestamp);
	}

	/**
	 * Each call forms one complete video packet: the timecode, declared size, packet start and
	 * payload are set together under the lock. Then maxTimecode and lastVideoTimecode advance.
	 */
	public void addVideoData(byte[] data, int offset, int size, long timestamp)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(
					com.lanteza.io.FileChunk.toString(57 * 47,""));
			return;
		}
		synchronized (lock)
		{
			stream.setVideoTC(timestamp, true);
			stream.setVideoSize(size);
			stream.startVideoPacket();
			stream.addVideoData(data, offset, size);

			this.maxTimecode = Math.max(this.maxTimecode, timestamp);
			lastVideoTimecode = timestamp;
		}
	}

	/**
	 * Opens a video packet of the declared size without any payload; its bytes then arrive in
	 * pieces through addVideoDataInc.
	 */
	public void startVideoData(int size, long timestamp)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(
					com.lanteza.util.Base64.substring("", 11 * 23));
			return;
		}
		synchronized (lock)
		{
			stream.setVideoTC(timestamp, true);
			stream.setVideoSize(size);
			stream.startVideoPacket();
			this.maxTimecode = Math.max(this.maxTimecode, timestamp);
			lastVideoTimecode = timestamp;
		}
	}

	/**
	 * Appends to the packet already started and changes no timecode field.
	 */
	public void addVideoDataInc(byte[] data, int offset, int size)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(
					com.lanteza.util.Base64.substring("", 13 * 35));
			return;
		}
		synchronized (lock)
		{
			stream.addVideoData(data, offset, size);
		}
	}

	/**
	 * Audio counterpart of startVideoData, updating lastAudioTimecode; the bytes follow through
	 * addAudioDataInc.
	 */
	public void startAudioData(int size, long timestamp)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(
					com.lanteza.util.Base64.substring("", 27 + 80));
			return;
		}
		synchronized (lock)
		{
			stream.setAudioTC(timestamp, true);
			stream.setAudioSize(size);
			stream.startAudioPacket();
			this.maxTimecode = Math.max(this.maxTimecode, timestamp);
			lastAudioTimecode = timestamp;
		}
	}

	public void addAudioDataInc(byte[] data, int offset, int size)
	{

		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(
					com.lanteza.util.Base64.substring("", 269 / 47));
			return;
		}
		synchronized (lock)
		{
			stream.addAudioData(data, offset, size);
		}
	}

	public void addAudioData(byte[] data, long timestamp)
	{
		addAudioData(data, 0, data.length, timestamp);
	}

	public void addAudioData(byte[] data, int size, long timestamp)
	{
		addAudioData(data, 0, size, timestamp);
	}

	/**
	 * Builds a complete audio packet in one call, set up in the same order as addVideoData.
	 */
	public void addAudioData(byte[] data, int offset, int size, long timestamp)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(
					com.lanteza.util.Base64.substring("", 15 * 29));
			return;
		}
		synchronized (lock)
		{
			stream.setAudioTC(timestamp, true);
			stream.setAudioSize(size);
			stream.startAudioPacket();
			stream.addAudioData(data, offset, size);

			this.maxTimecode = Math.max(this.maxTimecode, timestamp);
			this.lastAudioTimecode = timestamp;
		}
	}

	public void addDataData(byte[] data, long timestamp)
	{
		addDataData(data, 0, data.length, timestamp);
	}

	public void addDataData(byte[] data, int size, long timestamp)
	{
		addDataData(data, 0, size, timestamp);
	}

	/**
	 * Builds a complete data packet. Both this method and startDataData set data type 18 before
	 * the timecode, so every data packet from this class carries the same type.
	 */
	public void addDataData(byte[] data, int offset, int size, long timestamp)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(
					com.lanteza.io.FileChunk.toString(-16 - -12,
					""));
			return;
		}
		synchronized (lock)
		{
			stream.setDataType(18);
			stream.setDataTC(timestamp, true);
			stream.setDataSize(size);
			stream.startDataPacket();
			stream.addDataData(data, offset, size);

			this.maxTimecode = Math.max(this.maxTimecode, timestamp);
			lastDataTimecode = timestamp;
		}
	}

	public void startDataData(int size, long timestamp)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(
					com.lanteza.util.Base64.substring("", 29 * 57));
			return;
		}
		synchronized (lock)
		{
			stream.setDataType(18);
			stream.setDataTC(timestamp, true);
			stream.setDataSize(size);
			stream.startDataPacket();
			this.maxTimecode = Math.max(this.maxTimecode, timestamp);
			this.lastDataTimecode = timestamp;
		}
	}

	/**
	 * Appends to the data packet opened by startDataData without changing any timecode.
	 */
	public void addDataDataInc(byte[] data, int offset, int size)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(
					com.lanteza.util.Base64.substring("", 56 + 82));
			return;
		}

		synchronized (lock)
		{
			stream.addDataData(data, offset, size);
		}
	}

	/**
	 * Does nothing before publish or after close, when no stream exists.
	 */
	public void flush()
	{
		synchronized (lock)
		{
			if (stream != null)
				stream.flush();
		}
	}

	/**
	 * Removes the stream from the instance's map by its source and drops the reference. Later data
	 * calls then log an error, and a later publish builds a new stream.
	 */
	public void close()
	{
		synchronized (lock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					MediaStreamMap streams = appInstance.getStreams();
					streams.removeStream(stream.getSrc());
				}
				stream = null;
			}
		}

		// Unregistering happens outside the stream lock, under the same vhost application write
		// lock as registration, and any failure is only logged.
		ReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(com.lanteza.util.Base64.substring("", 49 * 63)+e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}

	/**
	 * Returns 0 until a timed packet has been sent.
	 */
	public long getMaxTimecode()
	{
		synchronized (lock)
		{
			return this.maxTimecode;
		}
	}

	public long getLastAudioTimecode()
	{
		synchronized (lock)
		{
			return lastAudioTimecode;
		}
	}

	public long getLastVideoTimecode()
	{
		synchronized (lock)
		{
			return lastVideoTimecode;
		}
	}

	public long getLastDataTimecode()
	{
		synchronized (lock)
		{
			return lastDataTimecode;
		}
	}
}
