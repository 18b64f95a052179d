package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

/**
 * Manifest of a DvrRepeaterStreamStore: it holds only the entries the origin sends through the stream manager.
 */
public class DvrRepeaterManifest extends DvrInternalManifest
{
	/**
	 * The store this manifest serves, set by the constructor.
	 */
	protected IDvrStreamStore store;

	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		this.store = store;
	}
}
