/*
 * Deletes one DVR stream store's file system on a worker thread and then reports the outcome to
 * its stream manager. The constructor only stores the manager, store and file system. run does the
 * deletion and logs success at info, failure at warn and an exception at error, then in every case
 * finishes by calling notifyDvrStreamStorageDeleted.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable {
	private static final Class<DeleteArchivedStreamStoreRunnable> logClass = DeleteArchivedStreamStoreRunnable.class;

	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;
	private IDvrStreamManager streamManager;

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager _streamManager, IDvrStreamStore _store, IDvrFileSystem _fileSystem) {
		streamManager = _streamManager;
		fileSystem = _fileSystem;
		store = _store;
	}

	@Override
	public void run() {
		boolean success = false;
		// An exception leaves success false, so the warn branch and the notification below still
		// run.
		try {
			success = fileSystem.deleteFileSystem();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass)
					.error(String.format(Base64.substring("",
																							 106 - 22),
					FileChunk.toString(621 / 206,
																														""),
					streamManager.getContextStr(), fileSystem.getBasePath(),
					e.getMessage()), e);
			e.printStackTrace();
		}

		if (success) {
			WMSLoggerFactory.getLogger(logClass)
					.info(String.format(Base64.substring("",
																								 34 + 43),
					Base64.substring("",
																															46 + 77),
					streamManager.getContextStr(), fileSystem.getBasePath()));
		} else {
			WMSLoggerFactory.getLogger(logClass)
					.warn(String.format(Base64.substring("",
																							 -66 - -7),
					FileChunk.toString(303 / 85,
																														""),
					streamManager.getContextStr(), fileSystem.getBasePath()));
		}

		// The manager is told the result even after a failure, so it hears about each deletion
		// attempt.
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, success);
	}
}
