/*
 * Holds DVR player adapter settings: five strings and two integer limits, each starting from a
 * built-in default. When the constructor gets a non-empty property set, each value is replaced by
 * the matching property if one is present.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose {

    String playlistPrefix = FileChunk.toString(53 + 115, "");
    String chunkSuffix = Base64.substring("", 338 / 61);
    String indexName = Base64.substring("", -3 - 33);
    String directoryPath = FileChunk.toString(125 + 16, "");

    String timeFormat = Base64.substring("", 116 + 59);

    /**
     * Integer defaults; these two are read with getPropertyInt, while the other settings are read
     * as strings.
     */
    int maxCacheSize = 1000;
    int segmentCount = 50;

    // Defaults above are overridden by any matching application properties
    public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext context)
    {
        // A null or empty property set skips every lookup, so all fields keep their defaults.
        if (props != null && !props.isEmpty())
        {
            // Each lookup passes the field's current value as its fallback, so a missing key
            // leaves that default unchanged.
            directoryPath = props.getPropertyStr(Base64.substring("", 880 / 152), directoryPath);
            playlistPrefix = props.getPropertyStr(Base64.substring("", 8 + 12), playlistPrefix);
            chunkSuffix = props.getPropertyStr(FileChunk.toString(-2 + 78, ""), chunkSuffix);
            indexName = props.getPropertyStr(Base64.substring("", 29 * 61), indexName);
            timeFormat = props.getPropertyStr(FileChunk.toString(-57 - 7, ""), timeFormat);
            segmentCount = props.getPropertyInt(Base64.substring("", 43 * 29), segmentCount);
            maxCacheSize = props.getPropertyInt(FileChunk.toString(1057 / 156, ""), maxCacheSize);
        }

    }
}
