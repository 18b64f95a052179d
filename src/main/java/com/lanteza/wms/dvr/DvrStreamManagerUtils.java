package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Helpers for looking up DVR stream managers and stores and for parsing versioned stream names.
 */
public class DvrStreamManagerUtils
{
    private static final Class<DvrStreamManagerUtils> logClass = DvrStreamManagerUtils.class;
    /** Lock object */
    private final static Object                       LOCK     = FileChunk.toString(-28 - 56, "");

    /**
     * Gets the store for that stream from its existing manager; no packetizer is created.
     * @param appInstance the application instance
     * @param packetizerName the packetizer name for this DVR stream manager.
     * @param streamName the stream name for the store
     * @return null or store from declared manager for this stream.
     */
    public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String packetizerName, String streamName)
    {
        IDvrStreamManager dvrMgr = getStreamManager(appInstance, packetizerName, streamName, false);
        // Return its store
        return dvrMgr == null ? null : dvrMgr.getStreamStore(streamName);
    }

    /**
     * Obtain the dvr stream manager for the specified string
     * @param appInstance application instance
     * @param packetizerName the packetizer name for this DVR stream manager.
     * @param streamName should be a {@code streamName} or a {@code streamName.bitrate} it will be parsed
     * @param attemptToCreate true to attempt creating a missing packetizer, false otherwise
     * @return null or the target stream manager designated for this string
     */
    public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String packetizerName, String streamName, boolean attemptToCreate)
    {
        // Retrieve the packetizer
        MediaStreamMap streamMap = appInstance.getStreams();
        // Parse the stream name provided
        String parsedStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
        // We parsed the name?
        if (parsedStreamName == null)
        {
            parsedStreamName = streamName;
        }
        // Have it
        return getDvrManagerByStreamName(streamMap, packetizerName, parsedStreamName, attemptToCreate);
    }

    /**
     * Retrieves the dvr stream manager tied to the associated stream name, if its tied to stream name, it should be ok to return it.
     * @param streamMap the stream where the packetizer is expected to be available
     * @param packetizerName the name for the expected packetizer
     * @param baseStreamName the stream name, in case of bitrating [stream name.bitrate] it should remove the bitrate portion.
     * @param attemptToCreate true to attempt creating a missing packetizer, false otherwise
     */
    public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streamMap, String packetizerName, String baseStreamName, boolean attemptToCreate)
    {
        IDvrStreamManager dvrStreamMgr = null;
        // Make sure we have a base stream which is a valid stream name
        if (baseStreamName != null)
        {
            // Retrieve the packetizerName
            ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(baseStreamName, packetizerName, attemptToCreate);
            // Packetizer found?
            if (packetizer instanceof IDvrStreamManager)
            {
                // Return it
                dvrStreamMgr = (IDvrStreamManager) packetizer;
            } // if
        } // if
        // Return the store
        return dvrStreamMgr;
    }

    /**
     * Gets the default stream store for the associated stream name. This is used when serving content.
     *
     * @param appInstance the application instance
     * @param packetizerName the packetizer name for resolving stores
     * @param streamName the stream name
     * @return null or the store designated under that stream name whose configuration could be used to provide information of items.
     */
    public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInstance, String packetizerName, String streamName)
    {
        IDvrStreamStore store = null;
        // Retrieve the packetizer
        MediaStreamMap streamMap = appInstance.getStreams();
        if (streamMap == null)
        {
            return null;
        }
        // Attempt to obtain its manager
        IDvrStreamManager dvrMgr = getStreamManager(appInstance, packetizerName, streamName, true);
        // Return its store
        if (dvrMgr != null && streamName != null)
        {
            // Return the store
            store = dvrMgr.getDefaultStreamingStore();
        }
        // Return the store
        return store;
    }

    /**
     * Parse the versioned stream naming.
     *
     * @param streamName official stream name to parse
     * @return the base name if it matches, null otherwise
     */
    public static String parseVersionedStreamForBase(String streamName)
    {
        int pos = streamName.lastIndexOf('.');
        // Did we end up with something?
        if (pos == -1)
        {
            return null;
        }
        // Something must follow the separator
        if (streamName.length() <= pos + 1)
        {
            return null;
        }
        String remainingName = streamName.substring(pos + 1);
        if (remainingName.matches(FileChunk.toString(667 / 169, "")))
        {
            // It was indeed matched
            return streamName.substring(0, pos);
        }
        return null;
    }

    /**
     * Extracts the version of the stream.
     *
     * @param streamName the streamName to parse
     * @return number or -1.
     */
    public static int parseVersionedStreamForVersion(String streamName)
    {
        int version = -1;
        int pos = streamName.lastIndexOf('.');
        // Did we end up with something?
        if (pos != -1)
        {
            String sVersion = streamName.substring(pos + 1);
            // Parse it back
            try
            {
                version = Integer.parseInt(sVersion);
            }
            catch (Exception ex)
            {
                version = -1;
            }
        } // end if
        return version;
    }
}
