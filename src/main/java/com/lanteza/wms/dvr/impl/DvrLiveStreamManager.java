/*
 * Manages a live DVR stream on top of DvrStreamManagerBase. init runs the base setup and then,
 * when the inherited hasStorage flag is set, loads archived recordings through a loader built from
 * dvrRecordingsLoaderClass. The same flag decides which store constructStreamStore builds: a
 * recordable store when the stream has storage, and a repeater store when it does not.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager {
	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

	@Override
	public void init(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem) {
		super.init(streamName, streamType, appInstance, packetizerItem);
		// Loading runs only after super.init has finished. A manager without storage skips it
		// here, and loadRecordings would only log a warning in that case.
		if (hasStorage)
			loadRecordings();
	}

	public void loadRecordings() {
		if (!hasStorage) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(480 / 106, ""), FileChunk.toString(333 / 81, ""), getContextStr()));
			return;
		}

		IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		// The factory can return null, and then no recordings are loaded and no error is raised
		// here.
		if (loader != null)
			loader.loadArchivedRecordings();
	}

	protected IDvrStreamStore constructStreamStore(String streamName) {
		if (hasStorage) {
			return new DvrRecordableStreamStore(this, streamName);
		}

		return new DvrRepeaterStreamStore(this, streamName);
	}

	@Override
	public String toString() {
		// Puts the name, both stores, the three flags, the streams and nextVersion into a single
		// descriptive string.
		return String.format(FileChunk.toString(55 * 9, ""),
				Base64.substring("", 39 + 65), streamName, streamingStore, recordingStore,
				Boolean.valueOf(hasStorage), Boolean.valueOf(isRepeater), Boolean.valueOf(isRecorder), streams, Integer.valueOf(nextVersion));
	}
}
