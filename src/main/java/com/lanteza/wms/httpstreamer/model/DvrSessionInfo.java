/*
 * Holds the DVR state a playlist request hands to a session: the application instance and DVR
 * manager id used to find stream stores, a map from requested base stream names to internal
 * version names, the playlist request with its alignment id, and a first chunk index.
 * getStreamVersionName reads the map first and, when asked, resolves a missing name through
 * findStreamStore. It then caches the result with putStreamVersionMapping, so later calls for the
 * same base name skip the manager lookup.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines set of info passed from playlist request to session
 */
public class DvrSessionInfo {

	protected IApplicationInstance appInstance;
	private String dvrManagerId;

	/**
	 * Keys are requested base stream names and values are internal version names; the constructors
	 * copy the caller's entries into this map with putAll, so later changes to the caller's map
	 * are not seen here.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<>();
	protected DvrPlaylistRequest playlistRequest;
	protected String playlistAlignmentId;
	private long firstChunkIndex = 0;

    public void setPlaylistAlignmentId(String playlistAlignmentId) {
		this.playlistAlignmentId = playlistAlignmentId;
	}

    public DvrPlaylistRequest getPlaylistRequest() {
		return playlistRequest;
	}

    public String getPlaylistAlignmentId() {
		return playlistAlignmentId;
	}

    public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId) {
		this(appInstance, dvrManagerId, null);
	}

    /**
     * Passes null for the playlist request and alignment id, leaving both unset until
     * setPlaylistAlignmentId or a subclass fills them.
     */
    public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping) {
		this(appInstance, dvrManagerId, baseToVersionMapping, null, null);
	}

    public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId,
			Map<String, String> baseToVersionMapping, DvrPlaylistRequest playlistRequest,
			String playlistAlignmentId) {
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		// A null mapping leaves the map empty rather than failing.
		if (baseToVersionMapping != null) {
			this.baseToVersionMapping.putAll(baseToVersionMapping);
		}
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
    }

    public IApplicationInstance getAppInstance() {
        return appInstance;
    }

    /**
     * Searches the values, not the keys, so it asks whether the name is an internal version name
     * already resolved; this scans every entry of the HashMap.
     */
    public boolean hasStreamVersion(String streamVersionName) {
        return baseToVersionMapping.containsValue(streamVersionName);
    }

    public String getDvrManagerId() {
        return dvrManagerId;
    }

    public void putStreamVersionMapping(String requestedStreamName, String internalStreamName) {
        baseToVersionMapping.put(requestedStreamName, internalStreamName);
    }

    /**
     * For example, a first call for "a" with generateIfMissing true finds no entry, asks the
     * default streaming store for its name and stores it under "a"; a second call returns that
     * name from the map. With generateIfMissing false or no store found, the result is null when
     * no entry exists; a null store name is also cached but is looked up again next time.
     */
    public String getStreamVersionName(String baseStreamName, boolean generateIfMissing) {
        String versionName = baseToVersionMapping.get(baseStreamName);
        if (generateIfMissing && versionName == null) {
            IDvrStreamStore dvrStore = findStreamStore(baseStreamName);
            if (dvrStore != null) {
                versionName = dvrStore.getStreamName();
                putStreamVersionMapping(baseStreamName, versionName);
            }
        }
        return versionName;
    }

    /**
     * Passes false as the last argument to getStreamManager, and returns null when no manager
     * exists, otherwise that manager's default streaming store.
     */
    private final IDvrStreamStore findStreamStore(String baseStreamName) {
        IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, baseStreamName, false);
        if (dvrStreamManager == null)
            return null;
        return dvrStreamManager.getDefaultStreamingStore();
    }

    public void setFirstChunkIndex(long firstChunkIndex) {
        this.firstChunkIndex = firstChunkIndex;
    }

    public long getFirstChunkIndex() {
        return firstChunkIndex;
    }

    @Override
    public String toString() {
        // Fills a format pattern from FileChunk.toString with five fields in this fixed order;
        // changing the argument order breaks the output.
        return String.format(FileChunk.toString(77 - 26, ""), dvrManagerId, playlistRequest, playlistAlignmentId, baseToVersionMapping, firstChunkIndex);
    }

}
