package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Gives the encryption of a chunk: by default the one of the asked type stored with the chunk's manifest entry.
 */
public class DvrBaseEncryptionInfoDelegate
{
	/**
	 * Returns null for entries that are not chunk entries and for chunks stored without
	 * encryptions. Subclasses may override this.
	 */
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int chunkIndex, DvrManifestEntry entry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore store)
	{
		if (!(entry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)entry).getEncryptions();
		return encryptions == null ? null : encryptions.getEncryption(encryptionType);
	}
}
