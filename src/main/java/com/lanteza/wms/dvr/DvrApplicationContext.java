/*
 * Mutable holder for one application instance's DVR settings: storage directory, store name,
 * archive strategy, window duration and a repeater chunk origin URL, each with a getter and
 * setter.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext {
	private IApplicationInstance applicationInstance = null;

	/**
	 * The three string settings start from fixed default strings, windowDuration starts at 0, and
	 * repeaterChunkOriginUrl stays null until set.
	 */
	private String storageDir = FileChunk.toString(870 / 181, "");
	private String archiveStrategy = FileChunk.toString(71 - 43, "");
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl;

	private String storeName = FileChunk.toString(35 * 21, "");

	public DvrApplicationContext(IApplicationInstance instance) {
		applicationInstance = instance;
	}

	public String getStorageDir() {
		return storageDir;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getArchiveStrategy() {
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy) {
		this.archiveStrategy = archiveStrategy;
	}

	public int getWindowDuration() {
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration) {
		this.windowDuration = windowDuration;
	}

	public String getRepeaterChunkOriginUrl() {
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl) {
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}

	@Override
	public String toString() {
		// The application instance is not part of the text; the five settings appear as store
		// name, storage dir, strategy, window duration and origin URL.
		return String.format(Base64.substring("",
																								 103 - 99),
				storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
	}
}
