/*
 * Lifecycle callbacks for stream stores: creation, init and destroy, storage loaded under a stream
 * manager, and storage deleted from a file system with a flag telling whether the delete
 * succeeded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore store);
	public void dvrStreamStoreInit(IDvrStreamStore store);
	public void dvrStreamStoreDestroy(IDvrStreamStore store);
	public void dvrStreamStorageLoaded(DvrStreamManagerBase manager, IDvrStreamStore store);
	public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean deleteSucceeded);
}
