/*
 * Keeps the registry of media streams for one application instance, keyed by a long that puts an
 * owning client or connection id in the high 32 bits and a stream id in the low bits, plus a
 * separate index from published names to streams. Streams are reserved with getNextStreamIndex,
 * obtained or created through the getStream variants, and torn down through removeStream, which
 * runs module and listener destroy callbacks, shuts the stream down and releases its license
 * holders. The same object owns live stream packetizers and DVR recorders keyed by strings, name
 * groups indexed by stream name, and license holders per stream key or per packetizer. streamLock
 * guards streams and both license maps; streamNamesLock guards streamNames, the name groups and
 * the group id counter; packetizers, recorders and listeners are guarded by synchronizing on their
 * own collections.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
    /**
     * Logger category used by destroyStream and getDvrRecorders; every other method here asks the
     * factory for a logger by class or by null directly.
     */
    private static final Class<MediaStreamMap> loggerClass = MediaStreamMap.class;
    
    /**
     * Equals the number of distinct values the 0xFFFF mask in getNextStreamIndex() can yield,
     * which are 0 to 65535 before the zero value is skipped.
     */
    public static final int MAXSTREAMINDEX = 65536;
    
    /**
     * Map key is (ownerId << 32) + streamId for streams owned by a client or net connection, or
     * the bare stream id otherwise. A value may be null: getNextStreamIndex reserves a key by
     * storing null until getStream creates the real stream, so readers must skip nulls and treat a
     * null value as absent.
     */
    protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
    /**
     * One stream per published name; setStreamName overwrites any earlier entry, and
     * clearStreamName(String, IMediaStream) only removes an entry that still points at the
     * caller's stream.
     */
    protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
    /**
     * License holders per stream key, then per license type. Written by addLicense and detached by
     * destroyStream under streamLock, then released outside the lock.
     */
    protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
    /**
     * License holders per packetizer instance, guarded by streamLock like streamLicenses; entries
     * are detached and released only by removeLiveStreamPacketizer(String, String).
     */
    protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
    /**
     * Both name group structures stay null until initNameGroups runs inside a write-locked group
     * method, so every reader checks for null first; all access happens under streamNamesLock.
     */
    protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
    protected List<MediaStreamMapGroup> nameGroups = null;
    /**
     * Starts at 1 and is advanced under streamNamesLock's write lock by both getNextNameGroupId
     * and addNameGroup, so the two share one sequence.
     */
    protected long nameGroupId = 1;
    /**
     * Guards streams, streamLicenses and packetizerLicenses; the client stream cache is locked
     * inside it when both are needed, never the other way round in the shown code.
     */
    protected ReadWriteLock streamLock = new ReentrantReadWriteLock();
    /**
     * Guards streamNames, nameGroups, streamNameToGroup and nameGroupId.
     */
    protected ReadWriteLock streamNamesLock = new ReentrantReadWriteLock();
    protected IApplicationInstance appInstance = null;
    /**
     * Changed only while synchronized on the list itself; the notify methods iterate a copy so a
     * listener can add or remove listeners from inside its callback.
     */
    protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
    
    /**
     * Source for getNextStreamIndex(); only its low 16 bits are used, so the sequence wraps while
     * the counter keeps growing.
     */
    protected AtomicLong nextStreamId = new AtomicLong();
    /**
     * Keyed by buildPacketizerKey(streamName, type). Guarded by synchronizing on the map itself,
     * the same object getLiveStreamPacketizerLock hands out.
     */
    protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
    /**
     * Keyed by buildDvrRecorderKey(streamName, recorderName) and guarded by synchronizing on the
     * map itself.
     */
    protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

    /**
     * Creates an instance of MediaStreamMap using the passed in Application Instance
     * @param appInstance The Application Instance to use
     */
    public MediaStreamMap(IApplicationInstance appInstance)
    {
        // Null is tolerated by stream creation and destruction, which then skip module and
        // listener callbacks, and by the name and vhost getters, which return fallbacks.
        this.appInstance = appInstance;
    }

    /**
     * Gets the Stream list Lock
     * @return The Stream list Lock
     */
    public ReadWriteLock getStreamListLock()
    {
        // The live lock object is returned, not a copy; a caller holding its write lock blocks
        // every stream lookup, creation and removal in this map until it unlocks.
        return streamLock;
    }
    
    /**
     * Gets the Stream Name Lock
     * @return The Stream Name Lock
     */
    public ReadWriteLock getStreamNameLock()
    {
        // The live lock object is returned; holding it blocks name lookups, name changes and all
        // name group operations here.
        return streamNamesLock;
    }

	/**
	 * Get a copy of all the published stream names
	 * 
	 * @return All the publish stream names
	 */
	public List<String> getPublishStreamNames()
	{
		// Stays null if copying throws, so a caller can receive null rather than an empty list.
		List<String> names = null;
		streamNamesLock.readLock().lock();
		try
		{
			// The snapshot is taken under the read lock so callers can iterate it while publishers
			// keep changing streamNames.
			names = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			// Failures are logged at info level and swallowed; this pattern repeats for every
			// locked block in the class.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(82 + 40, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return names;
	}
    
	/**
	 * Create and return a copy of the MediaStreams list
	 * 
	 * @return A copy of the MediaStreams list
	 * @see IMediaStream
	 */
    public List<IMediaStream> getStreams()
    {
        // Copying under the read lock and filtering afterwards keeps the lock held only for the
        // bulk copy.
        List<IMediaStream> streamsCopy = new ArrayList<IMediaStream>();
        streamLock.readLock().lock();
        try
        {
            streamsCopy.addAll(streams.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", -56 - 50) + e.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }
        
        // drop the null placeholders reserved by getNextStreamIndex
        for (int i = streamsCopy.size() - 1; i >= 0; i--)
        {
            // The loop walks backwards so removing index i never shifts an element not yet
            // visited. Example: [A, null, B] checks B, drops the null at 1, keeps A, giving [A,
            // B].
            Object stream = streamsCopy.get(i);
            if (stream == null)
                streamsCopy.remove(i);
        }

        return streamsCopy;
    }
    
    /**
     * Returns a media stream from an IClient based on the stream Id passed in.
     * @param client The IClient containing the stream
     * @param streamId The Id of the stream
     * @return The IMediaStream if already created, null otherwise
     * @see IClient
     * @see IMediaStream
     */
    public IMediaStream getStream(IClient client, int streamId)
    {
        // With create false the lookup is answered from the client's own stream cache rather than
        // the shared map.
        return getStream(client, streamId, false);
    }
    
    /**
     * Returns a media stream without a attached client, creating it if it is not in the map.
     * 
     * @param streamId The Id of the stream
     * @param streamType The stream type used when the stream is created
     * @return The IMediaStream
     * @see IMediaStream
     */
    public IMediaStream getStreamClientless(int streamId, String streamType)
    {
    	// Keys are the bare stream id with no owner bits, so these streams share a key space with
    	// ids from getNextStreamIndex() and with getStream calls that pass a null owner.
    	IMediaStream mediaStream = null;

        streamLock.readLock().lock();
        try
        {
            // A null placeholder left by getNextStreamIndex() reads as absent here, so the
            // reserved slot gets filled with a newly created stream.
            mediaStream = streams.get(new Long(streamId));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 13 * 23) + e.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }
        
        if (mediaStream == null)	// create if not in map
        {
	        // The factory receives the stream type, this map and the stream id; creation happens
	        // outside streamLock so the factory can call back into the map.
	        mediaStream = MediaStreamFactory.createStream(streamType, this, streamId);
	
	        streamLock.writeLock().lock();
	        try
	        {
	            streams.put(new Long(streamId), mediaStream);
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(25 * 25, "") + e.toString());
	        }
	        finally
	        {
	            streamLock.writeLock().unlock();
	        }
        
	        // Module onStreamCreate runs before the IMediaStreamNotify listeners, and both run
	        // after the write lock is released so callback code does not hold streamLock.
	        if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(mediaStream);
				notifyMediaStreamCreate(mediaStream);
			}
        }
        
        return mediaStream;
    }
    
    /**
     * Returns a media stream from an IClient based on the stream Id passed in.
     * @param client The IClient containing the stream
     * @param streamId The Id of the stream
     * @param create If true it will create the stream if it does not already exist, if false will not create the stream.
     * @return The IMediaStream if already created, null otherwise
     * @see IClient
     * @see IMediaStream
     */
    public IMediaStream getStream(IClient client, int streamId, boolean create)
    {
        IMediaStream mediaStream = null;
        // Owner id goes in the high 32 bits. Example: client id 5, stream id 3 gives (5L << 32) +
        // 3 = 21474836483; with no client the key is just 3.
        long id = streamId;
        if (client != null)
            id = (((long) client.getClientId()) << 32) + streamId;

        streamLock.readLock().lock();
        try
        {
            mediaStream = streams.get(new Long(id));
            // When create is false the client's stream cache replaces the shared-map result, so
            // the streams lookup above only decides the outcome on the create path. The cache is
            // locked on its own monitor while streamLock's read lock is held.
            if(!create)
			{
                Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
                synchronized(streamCache)
				{
    				// Securly pull from stream cache
                    mediaStream = streamCache.get(new Long(id));
				}
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(513 / 141, "") + e.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }
        
        // A null placeholder counts as missing, so a slot reserved by getNextStreamIndex(client)
        // is filled here with the real stream.
        if (mediaStream == null && create)
        {
		    // A fixed default type is used unless the client reports its own stream type.
		    String streamType = Base64.substring("", 117 - 85);
		    String clientStreamType = client != null ? client.getStreamType() : null;
        	if (clientStreamType != null)
        		streamType = clientStreamType; 
		    
            // The stream is given the low stream id only; streamToIndex later rebuilds the full
            // key from that id and the client set below.
            mediaStream = MediaStreamFactory.createStream(streamType, this, streamId);

            // save the stream in the hash
            streamLock.writeLock().lock();
            try
            {
                streams.put(new Long(id), mediaStream);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(37 + 100, "") + e.toString());
            }
            finally
            {
                streamLock.writeLock().unlock();
            }

            // Buffer time and the packetizer and transcoder lists are copied from the client
            // before the stream is registered, so they are already set when the stream becomes
            // reachable through the client.
            if (client != null)
            {
            	mediaStream.setBufferTime(client.getBufferTime());
            	mediaStream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
            	mediaStream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
            	
                ((Client)client).registerStream(mediaStream);
                // The client must be set for streamToIndex to produce the same composite key used
                // to store the stream, which addLicense and clearStreamName rely on.
                mediaStream.setClient(client);
                
                // The cache is filled after the shared map, so a later create-false lookup through
                // this method finds the new stream.
                Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
                synchronized(streamCache)
				{
					// Securly add to the Stream Cache
                    streamCache.put(new Long(id), mediaStream);
				}
            }

            // Only streams that were actually created here reach the callbacks; an existing stream
            // returns without notifications.
            if (appInstance != null)
            {
            	appInstance.getModFunctions().onStreamCreate(mediaStream);
                notifyMediaStreamCreate(mediaStream);
            }
        }

        return mediaStream;
    }

    /**
     * Returns a media stream from an INetConnection object based on the stream
     * Id passed in.
     * @param netConnection The INetConnection containing the stream
     * @param streamId The Id of the stream
     * @return The IMediaStream if already created, null otherwise
     * @see INetConnection
     * @see IMediaStream
     */
    public IMediaStream getStream(INetConnection netConnection, int streamId)
    {
        return getStream(netConnection, streamId, false);
    }
    
    /**
     * Returns a media stream from an INetConnection object based on the stream Id passed in.
     * @param netConnection The INetConnection containing the stream
     * @param streamId The Id of the stream
     * @param create If true it will create the stream if it does not already exist, if false will not create the stream.
     * @return The IMediaStream if already created, null otherwise
     * @see INetConnection
     * @see IMediaStream
     */
    public IMediaStream getStream(INetConnection netConnection, int streamId, boolean create)
    {
        IMediaStream mediaStream = null;
        // Same key layout as the client version, using the net connection id for the high bits.
        long id = streamId;
        if (netConnection != null)
            id = (((long) netConnection.getNetConnectionId()) << 32) + streamId;

        streamLock.readLock().lock();
        try
        {
            // This overload reads the shared map directly in both modes; there is no
            // per-connection cache.
            mediaStream = streams.get(new Long(id));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 59 - 40) + e.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }
        
        // Null placeholders count as missing, so a slot reserved by
        // getNextStreamIndex(netConnection) is filled here.
        if (mediaStream == null && create)
        {
            if (netConnection != null)
            {
			    String streamType = Base64.substring("", 3 + 123);
			    String clientStreamType = netConnection.getStreamType();
            	if (clientStreamType != null)
            		streamType = clientStreamType; 
			    
				mediaStream = MediaStreamFactory.createStream(streamType, this, streamId);
            }
            else
            {
                try
                {
                    // With no net connection the stream class is loaded by name and built through
                    // its public no-argument constructor; load or construction failures are
                    // ignored by the empty catch.
                    Class<?> mediaStreamClass = Class.forName(Base64.substring("", 584 / 186));
                    if (mediaStreamClass != null)
                        mediaStream = (IMediaStream) mediaStreamClass.newInstance();
                }
                catch (Exception e)
                {

                }
                // The stream id is applied after construction, since the reflective path has no
                // constructor argument for it.
                mediaStream.setSrc(streamId);
            }
            // save the stream in the hash
            streamLock.writeLock().lock();
            try
            {
                streams.put(new Long(id), mediaStream);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 39 - 9) + e.toString());
            }
            finally
            {
                streamLock.writeLock().unlock();
            }

            // The connection keeps its own stream registry; destroyStream later calls
            // unregisterStream on whatever getNetConnection returns.
            if (netConnection != null)
                netConnection.registerStream(mediaStream);
            
            // Only the module onStreamCreate callback runs on this path; registered
            // IMediaStreamNotify listeners are not called here, unlike the client and clientless
            // paths.
            if (appInstance != null)
            {
            	appInstance.getModFunctions().onStreamCreate(mediaStream);
            }
        }

        return mediaStream;
    }

    /**
     * Gets a stream from the stream name cache
     * @param streamName The name of the stream, this is normally the stream name passed into the publish method
     * @return The IMediaStream if it is in the stream name list, null otherwise
     */
    public IMediaStream getStream(String streamName)
    {
        // Returns null when no stream currently holds that published name.
        IMediaStream mediaStream = null;

        streamNamesLock.readLock().lock();
        try
        {
            mediaStream = streamNames.get(streamName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 55 * 27) + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }

        return mediaStream;
    }

    /**
     * Sets a streams name in the stream name cache
     * @param mediaStream The IMediaStream object to name
     * @param streamName The name of the stream, this is normally the stream name passed into the publish method
     */
    public void setStreamName(IMediaStream mediaStream, String streamName)
    {
        streamNamesLock.writeLock().lock();
        try
        {
            // Overwrites any stream already registered under the name without notifying it.
            streamNames.put(streamName, mediaStream);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(386 / 99, "") + e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
    }

    /**
     * Clears a streams name from the stream name cache
     * @param streamName The name of the stream, this is normally the stream name passed into the publish method
     */
    public void clearStreamName(String streamName)
    {
        streamNamesLock.writeLock().lock();
        try
        {
            // Removes the entry whatever stream it points to; use the two-argument overload to
            // remove it only for a given stream.
            streamNames.remove(streamName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(72 + 52, "") + e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
    }
    
    /**
	 * Creates the map key from a MediaStream object.
	 * 
	 * @param mediaStream IMediaStream with which to determine key.
	 * 
	 * @return the long identifier used in a Map.
	 */
	public long streamToIndex(IMediaStream mediaStream)
	{
		// Only a client adds high bits; a stream without a client maps to its raw source id, even
		// if it was stored under a net connection key.
		long index = mediaStream.getSrc();
		IClient client = mediaStream.getClient();
		if (client != null)
			index = (((long) client.getClientId()) << 32) + index;

		return index;
	}

    /**
     * Clears a streams name from the stream name cache if the stream has the same name.
     * @param streamName The name of the stream, this is normally the stream name passed into the publish method
     * @param mediaStream the IMediaStream of the named stream
     */
    public void clearStreamName(String streamName, IMediaStream mediaStream)
    {
        streamNamesLock.writeLock().lock();
        try
        {
        	// The lookup and removal happen under one write lock, so no other thread can
        	// re-register the name between the check and the remove.
        	IMediaStream mediaStreamInstance = streamNames.get(streamName);
        	// Returning inside the try still runs the finally block, so the write lock is
        	// released.
        	if (mediaStreamInstance == null)
        		return;
        	
        	// Streams are compared by map key, not by object. This lets a stream that stopped
        	// publishing leave a name alone once a newer publisher has claimed it. Example: old
        	// stream key 21474836483, new owner key 21474836484, so the entry stays.
        	if (streamToIndex(mediaStream) == streamToIndex(mediaStreamInstance))
        		streamNames.remove(streamName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(71 + 76, "") + e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
    }
 
    /**
     * Gets the next stream index to use when adding a stream to the map. 
     * @param netConnection The INetConnection on which the stream is being added
     * @return The next stream index to use
     */
    public int getNextStreamIndex(INetConnection netConnection)
    {
        // Linear probe from stream id 1 upward within the connection's key range; the low id
        // returned is what callers pass to getStream(netConnection, id, true).
        int i = 0;
        while (true)
        {
            // Pre-increment makes the first candidate 1, so stream id 0 is never handed out by
            // this method.
            Long index = new Long((((long) netConnection.getNetConnectionId()) << 32) + ++i);
            streamLock.readLock().lock();
            try
            {
                // The read-locked check lets occupied ids be skipped without taking the exclusive
                // lock.
                if (streams.containsKey(index))
                    index = null;
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(-36 - 56, "") + e.toString());
            }
            finally
            {
                streamLock.readLock().unlock();
            }
            if (index != null)
            {
                streamLock.writeLock().lock();
                try
                {
                    // Rechecked under the write lock because another thread may have claimed the
                    // same id after the read lock was dropped; storing null reserves the key, so
                    // two callers never get the same id. Example: ids 1 and 2 in use, probes 1 and
                    // 2 are skipped and 3 is reserved and returned.
                    if (streams.containsKey(index))
                        index = null;
                    else
                        streams.put(index, null);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 414 / 83) + e.toString());
                }
                finally
                {
                    streamLock.writeLock().unlock();
                }
                if (index != null)
                    break;
            }
        }
        // Only the low stream id is returned; the caller combines it with the connection id again
        // when creating or removing the stream.
        return i;
    }
    
    /**
     * Gets the next stream index to use when adding a stream to the map. 
     * @param client The IClient on which the stream is being added
     * @return The next stream index to use
     */
    public int getNextStreamIndex(IClient client)
    {
        // Same probe-and-reserve scheme as the net connection overload, using the client id for
        // the high bits; the returned id feeds getStream(client, id, true).
        int i = 0;
        while (true)
        {
            Long index = new Long((((long) client.getClientId()) << 32) + ++i);
            streamLock.readLock().lock();
            try
            {
                if (streams.containsKey(index))
                    index = null;
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(-48 - -1, "") + e.toString());
            }
            finally
            {
                streamLock.readLock().unlock();
            }
            if (index != null)
            {
                streamLock.writeLock().lock();
                try
                {
                    if (streams.containsKey(index))
                        index = null;
                    else
                        streams.put(index, null);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(55 + 105, "") + e.toString());
                }
                finally
                {
                    streamLock.writeLock().unlock();
                }
                if (index != null)
                    break;
            }
        }
        return i;
    }

    /**
     * Gets the next stream index to use when adding a stream to the map. 
     * @return The next stream index to use
     */
    public int getNextStreamIndex()
    {
        int i = 0;
        while (true)
        {
        	// The shared counter is masked to 16 bits, so ids cycle through 1 to 65535 and are
        	// stored with no owner bits. Example: a counter of 65535 yields 65535; the next
        	// increment gives 65536 & 0xFFFF = 0, which is skipped, then 65537 yields 1.
        	int index = (int)(nextStreamId.incrementAndGet() & 0xFFFF);
        	// Zero is skipped so this method never returns 0.
        	if (index == 0)
        		continue;
            Long streamIndex = new Long(index);
            streamLock.readLock().lock();
            try
            {
                // Occupied ids are skipped here and rechecked under the write lock below before
                // the null reservation is stored, as in the owner-based overloads.
                if (streams.containsKey(streamIndex))
                    streamIndex = null;
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(971 / 217, "") + e.toString());
            }
            finally
            {
                streamLock.readLock().unlock();
            }
            if (streamIndex != null)
            {
                streamLock.writeLock().lock();
                try
                {
                    if (streams.containsKey(streamIndex))
                        streamIndex = null;
                    else
                        streams.put(streamIndex, null);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(-23 - 25, "") + e.toString());
                }
                finally
                {
                    streamLock.writeLock().unlock();
                }
                if (streamIndex != null)
                	return index;
            }
        }
    }
    
    /**
     * Gets the number of streams in the stream map
     * @return The number of streams in the stream map
     */
    public int getCount()
    {
        // The count includes null placeholders reserved by getNextStreamIndex, so it can exceed
        // getStreams().size().
        int count = 0;
        streamLock.readLock().lock();
        try
        {
            count = streams.size();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 1 + 37) + e.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }
        return count;
    }

    /**
     * Removes a stream from the stream mapped based on an INetConnection and stream Id 
     * @param netConnection The INetConnection to remove
     * @param streamId The stream id of the stream of the INetConnection
     */
    public void removeStream(INetConnection netConnection, int streamId)
    {
        // Rebuilds the composite key the same way getStream(INetConnection, int, boolean) stored
        // it; the operation label appears only in the not-found warning.
        long id = (((long) netConnection.getNetConnectionId()) << 32) + streamId;
        destroyStream(id, Base64.substring("", 606 / 130));
    }
    
    /**
     * Removes a stream from the stream mapped based on an IClient and stream Id 
     * @param client The IClient to remove
     * @param streamId The stream id of the stream of the IClient
     */
    public void removeStream(IClient client, int streamId)
    {
    	// The key must match the one getStream(IClient, int, boolean) stored under.
    	long id = (((long) client.getClientId()) << 32) + streamId;
    	
        // The client's cache entry is removed before destruction, so create-false lookups through
        // getStream(IClient, int) stop returning the stream while it is being shut down.
        Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
        synchronized(streamCache)
		{
			// Securly remove to the Stream Cache
			streamCache.remove(new Long(id));
		}
    	
    	destroyStream(id, Base64.substring("", 74 - 8));
    }

    /**
     * Removes a stream from the media stream map based on the map index. 
     * @param index The map index of the stream to remove
     */
    public void removeStream(int index)
    {
        // The int index widens to a long with zero high bits, so only keys stored without an
        // owner, such as ids from getNextStreamIndex() or getStreamClientless, can be removed this
        // way.
        destroyStream(index, FileChunk.toString(727 / 147, ""));
    }
    
    private final void destroyStream(long index, String operation)
    {
        // Destruction order: look up, run destroy callbacks, shut the stream down, drop the map
        // entry and license map, release licenses, then unregister from the owning client and
        // connection.
        IMediaStream mediaStream = null;

        streamLock.readLock().lock();
        try
        {
            mediaStream = streams.get(new Long(index));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 9 * 37) + e.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }

        // A missing entry and a null placeholder both take the warning branch, yet the key and its
        // licenses are still removed below, which is how unused reservations get cleared.
        if (mediaStream != null)
        {
        	// Callbacks run before shutdown so modules and listeners still see a live stream, and
        	// they run outside streamLock.
        	if (appInstance != null)
        	{
        		appInstance.getModFunctions().onStreamDestroy(mediaStream);
                notifyMediaStreamDestroy(mediaStream);
        	}
            mediaStream.shutdown();
        }
        else
        	WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.substring("", -34 - 37) + operation + FileChunk.toString(49 * 17, "") + index);

        // The license map is detached under the same write lock that removes the stream, so
        // addLicense, which requires the stream to be present, cannot add a holder after this
        // point.
        Map<Integer, LicenseHolder> licenses = null;

        Long mapIndex = new Long(index);
        streamLock.writeLock().lock();
        try
        {
            streams.remove(mapIndex);
            licenses = streamLicenses.remove(mapIndex);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(909 / 163, "") + e.toString());
        }
        finally
        {
            streamLock.writeLock().unlock();
        }
        // License release happens after the write lock is released, so the license counters are
        // never entered while streamLock is held here.
        if (licenses != null)
        {
        	releaseLicenses(licenses);
        }

	    if (mediaStream != null)
	    {
			// The cast requires that a stream's client be a Client, since the removal of play and
			// publish streams is only reachable on that class.
			Client client = (Client)mediaStream.getClient();
	        if (client != null)
	        {
	            client.unregisterStream(mediaStream);
	            client.removePlayStreams(mediaStream);
	            client.removePublishStreams(mediaStream);        
	        }
			// A stream may be registered with both a client and a net connection; each registry is
			// cleaned independently.
			INetConnection netConnection = mediaStream.getNetConnection();
			if (netConnection != null)
			{
				netConnection.unregisterStream(mediaStream);
			}
			// The final log entry records the removed stream's source id.
			WMSLoggerFactory.getLogger(loggerClass).info(null, mediaStream, FileChunk.toString(-65 - -22, ""), "", 200, mediaStream.getSrc() + "");
	    }

    }

    /**
     * Returns the name of the application of this media stream map
     * @return The name of the application of this media stream map
     */
    public String getAppName()
    {
        // Falls back to a fixed string when the map has no application instance.
        if (appInstance != null)
            return appInstance.getApplication().getName();
        return Base64.substring("", 19 * 31);
    }
    
    /**
     * Returns the name of the applications instance for this media stream map
     * @return The name of the applications instance for this media stream map
     */
    public String getAppInstanceName()
    {
        if (appInstance != null)
            return appInstance.getName();
        return Base64.substring("", 8 + 6);
    }
    
    /**
     * Returns the IVHost for this media stream map
     * @return The IVHost for this media stream map
     */
    public IVHost getVHost()
    {
    	// Null when the map was built without an application instance.
    	if (appInstance != null)
    		return appInstance.getVHost();
    	return null;
    }
    
    /**
     * Returns the IApplicationInstance for this media stream map
     * @return The IApplicationInstance for this media stream map
     */
    public IApplicationInstance getAppInstance()
    {
        return appInstance;
    }
    
    /**
     * Notify streams with the same name the publishing stream has been deleted.
     * @param mediaStream The IMediaSteam object to notify
     */
    public void notifyPlayUnpublish(IMediaStream mediaStream)
    {
        // Only notify listeners of the stream that matches this one
        Boolean notify = false;
        // The published name is read from the stream itself; the index is consulted to see who
        // currently owns that name.
        String streamName = mediaStream.getName();
        IMediaStream namedStream = null;
        streamNamesLock.readLock().lock();
        try
        {
            namedStream = streamNames.get(streamName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 221 / 41) + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }
        if (namedStream != null)
        {
            // Keys are compared, so an older publisher that lost the name to a new one does not
            // reset the new publisher's players.
            notify = streamToIndex(namedStream) == streamToIndex(mediaStream);
        }
        if (notify)
      		notifyPlayUnpublish(streamName);    	
    }
    
    private final List<IMediaStream> getPlayingStreams(String streamName)
    {
        // Collects streams that are playing the given name; used by the unpublish, publish and
        // broadcast paths.
        List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();

        List<IMediaStream> streamsCopy = new ArrayList<IMediaStream>();
        streamLock.readLock().lock();
        try
        {
            // Snapshot under the read lock; filtering and the callers' per-stream work run without
            // streamLock.
            streamsCopy.addAll(streams.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 52 - -58) + e.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }

        Iterator<IMediaStream> it = streamsCopy.iterator();
        while (it.hasNext())
        {
            Object obj = it.next();
            // Skips null placeholders reserved by getNextStreamIndex.
            if (obj == null)
                continue;
            IMediaStream mediaStream = (IMediaStream) obj;
            // Only player streams qualify; publishing streams with the same name are excluded.
            if (!mediaStream.isPlay())
                continue;
            if (!mediaStream.getName().equals(streamName))
                continue;
            publishStreams.add(mediaStream);
        }

        // Clearing only drops the references held by the temporary copy; the returned list is
        // separate.
        streamsCopy.clear();
        streamsCopy = null;
        
        return publishStreams;
    }
    
    public void notifyPlayUnpublish(String streamName)
    {
        // For each player of the name, resets the player and queues a status message to its
        // client.
        List<IMediaStream> publishStreams = getPlayingStreams(streamName);

        Iterator<IMediaStream> it = publishStreams.iterator();
        while (it.hasNext())
        {
            Object obj = it.next();
            if (obj == null)
                continue;

            IMediaStream mediaStream = (IMediaStream) obj;
            // The player is reset even when the stream has no client or the client has
            // disconnected; only the message depends on the client.
            IMediaStreamPlay streamPlay = mediaStream.getPlayer();
            if (streamPlay != null)
            {
            	streamPlay.resetNoLookup();
            }
            
            IClient client = mediaStream.getClient();
            // Clientless players get the reset but no message.
            if (client == null)
                continue;
            // Converted to double for the numeric AMF item added below.
            double clientId = client.getClientId();

            // Disconnected clients are skipped so no response is queued for them.
            if (client.isConnected())
            {
                // The message is built from the stream's response AMF object and queued on the
                // client's response list rather than sent from here.
                ResponseFunction function = new ResponseFunction(client, mediaStream.getRespAMFDataObj());
                function.createDefaultMessage(Base64.substring("", 9 - 29), 0.0);
                function.setSrc(mediaStream.getSrc());
                AMFDataObj data = null;
                data = new AMFDataObj();
                data.put(Base64.substring("", 13 * 17), new AMFDataItem(Base64.substring("", 59 - 4)));
                data.put(FileChunk.toString(-19 - -47, ""), new AMFDataItem(Base64.substring("", 1476 / 222)));
                data.put(Base64.substring("", 31 * 47), new AMFDataItem(streamName + FileChunk.toString(770 / 166, "")));
                data.put(FileChunk.toString(941 / 137, ""), new AMFDataItem(clientId));
                // The body carries four fields: two fixed strings, a text built from the stream
                // name, and the client id.
                function.addBody(data);
                ((Client) client).getRespFunctions().add(function);
            }
        }
    }
    
    public int broadcastGetObjectEncoding(IMediaStream mediaStream)
    {
        // Returns the lowest object encoding among the clients playing this stream's name, with -1
        // as the none-found sentinel. Example: clients with encodings 3 and 0 give 0.
        int objectEncoding = -1;

        List<IMediaStream> playingStreams = getPlayingStreams(mediaStream.getName());

        Iterator<IMediaStream> it = playingStreams.iterator();
        while (it.hasNext())
        {
            Object obj = it.next();
            if (obj == null)
                continue;
            
            IMediaStream stream = (IMediaStream) obj;
           	IClient client = stream.getClient();
            if (client == null)
                continue;
            int encoding = client.getObjectEncoding();
            // The first client seeds the minimum; each later client lowers it only if its encoding
            // is smaller.
            if (objectEncoding == -1)
            	objectEncoding = encoding;
            else if (encoding < objectEncoding)
            	objectEncoding = encoding;
        }
        // With no client-backed players the sentinel becomes 0.
        if (objectEncoding == -1)
        	objectEncoding = 0;
        return objectEncoding;
    }

    public void broadcasePlayMessage(IMediaStream mediaStream, long ts, ByteBuffer data, int type)
    {
        // Queues the same data buffer as a broadcast message to every connected client playing
        // this stream's name.
        List<IMediaStream> playingStreams = getPlayingStreams(mediaStream.getName());

        Iterator<IMediaStream> it = playingStreams.iterator();
        while (it.hasNext())
        {
            Object obj = it.next();
            if (obj == null)
                continue;
            
            IMediaStream stream = (IMediaStream) obj;
           	
            IClient client = stream.getClient();
            if (client == null)
                continue;

            if (client.isConnected())
            {
        		ResponseFunction function = new ResponseFunction(client, stream.getRespAMFDataObj());
        		// One response is built per player, each with that player's own source id and the
        		// caller's timecode.
        		function.createBroadcastMessage(data);
        		function.setSrc(stream.getSrc());
        		function.setTimecode(ts);
        		// A type of 0 selects message type 18; any other value selects 15.
        		function.setType(type == 0 ? 18 : 15);
        		((Client)client).getRespFunctions().add(function);
            }
        }
    }
    
    public void notifyPlayPublish(IMediaStream mediaStream)
    {
        // Unlike the unpublish path, there is no ownership check: every player of the name is
        // reset and notified.
        List<IMediaStream> publishStreams = getPlayingStreams(mediaStream.getName());

        Iterator<IMediaStream> it = publishStreams.iterator();
        while (it.hasNext())
        {
            Object obj = it.next();
            if (obj == null)
                continue;

            IMediaStream playingStream = (IMediaStream) obj;
            // reset(true) is called on each player, including players whose client is missing or
            // disconnected.
            IMediaStreamPlay streamPlay = playingStream.getPlayer();
            if (streamPlay != null)
            {
            	streamPlay.reset(true);
            }
            
            IClient client = playingStream.getClient();
            if (client == null)
                continue;
            // Converted to double for the numeric AMF item; the message text uses the publisher's
            // name.
            double clientId = client.getClientId();

            if (client.isConnected())
            {
                // Queued on the client's response list like the unpublish notice, with four body
                // fields.
                ResponseFunction function = new ResponseFunction(client, playingStream.getRespAMFDataObj());
                function.createDefaultMessage(Base64.substring("", 12 + 100), 0.0);
                function.setSrc(playingStream.getSrc());
                AMFDataObj data = null;
                data = new AMFDataObj();
                data.put(Base64.substring("", 23 * 45), new AMFDataItem(Base64.substring("", 394 / 79)));
                data.put(FileChunk.toString(92 - 39, ""), new AMFDataItem(Base64.substring("", 1292 / 241)));
                data.put(Base64.substring("", 3 - 16), new AMFDataItem(mediaStream.getName() + FileChunk.toString(1767 / 254, "")));
                data.put(FileChunk.toString(93 + 80, ""), new AMFDataItem(clientId));
                function.addBody(data);
                ((Client) client).getRespFunctions().add(function);
            }
        }
    }
    
    public void addMediaStreamListener(IMediaStreamNotify notify)
    {
    	// ArrayList semantics apply, so the same listener added twice is called twice.
    	synchronized(mediaStreamListeners)
    	{
    		mediaStreamListeners.add(notify);
    	}
    }
    
    public void removeMediaStreamListener(IMediaStreamNotify notify)
    {
    	synchronized(mediaStreamListeners)
    	{
    		// Removes one occurrence; a listener added twice stays registered once.
    		mediaStreamListeners.remove(notify);
    	}
    }
    
    public void notifyMediaStreamCreate(IMediaStream mediaStream)
    {
    	// Copy-then-iterate so callbacks run without holding the list monitor and a listener may
    	// unregister itself during the callback.
    	ArrayList<IMediaStreamNotify> clonedListeners = null;

    	synchronized(mediaStreamListeners)
        {
			// The copy fixes the listener set for this notification; listeners added meanwhile are
			// not called for this stream.
			clonedListeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
        }
    	
    	// A listener that throws stops the loop, and later listeners are not called for this
    	// stream.
    	for(IMediaStreamNotify listener : clonedListeners)
    	{
    		listener.onMediaStreamCreate(mediaStream);
    	}
    }
    
    public void notifyMediaStreamDestroy(IMediaStream mediaStream)
    {
    	ArrayList<IMediaStreamNotify> clonedListeners = null;

    	synchronized(mediaStreamListeners)
        {
			// Same copy-then-iterate pattern as notifyMediaStreamCreate.
			clonedListeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
        }
    	
    	for(IMediaStreamNotify listener : clonedListeners)
    		listener.onMediaStreamDestroy(mediaStream);
    }
    
	// liveStreamPacketizers

	private final String buildPacketizerKey(String streamName, String streamType)
	{
		// Joins the packetizer type and the stream name, type first, so keys for one stream share
		// a suffix.
		return streamType + "" + streamName;
	}

	private final List<String> findPacketizerKeys(String streamName)
    {
		// Key matching runs on a copy taken under the map monitor, so the scan does not hold it.
		List<String> keys = new ArrayList<String>();

    	List<String> keyList = new ArrayList<String>();
    	synchronized(liveStreamPacketizers)
		{
    		keyList.addAll(liveStreamPacketizers.keySet());
		}
    	String key1 = "" + streamName;
    	for(String key : keyList)
    	{
    		// Matching is by suffix, so a name that ends another stream's name also matches.
    		// Example: keys for streams named "livecam1" also end with "cam1".
    		if (key.endsWith(key1))
    		{
    			keys.add(key);
    		}
    	}

		return keys;
    }
    
    public void removeLiveStreamPacketizer(String streamName)
    {
    	// Each key found by suffix leads to one call of the two-argument
    	// removeLiveStreamPacketizer.
    	List<String> keys = findPacketizerKeys(streamName);
    	for(String key : keys)
    	{
			int p = key.indexOf("");
			if (p < 0)
				continue;
			removeLiveStreamPacketizer(streamName, key.substring(0, p));
    	}
    }
    
    public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
    {
    	// Only the thread whose remove call returns the packetizer runs the teardown below, so a
    	// packetizer is torn down once.
    	ILiveStreamPacketizer liveStreamPacketizer = null;

		String packetizerKey = buildPacketizerKey(streamName, packetizerName);
		synchronized(liveStreamPacketizers)
		{
			// Removal happens first under the monitor, so concurrent getLiveStreamPacketizer calls
			// stop finding it before shutdown begins.
			liveStreamPacketizer = liveStreamPacketizers.remove(packetizerKey);
		}
		// This branch uses appInstance without a null check, so it needs a map built with an
		// application instance.
		if (liveStreamPacketizer != null)
		{
		    appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
		    liveStreamPacketizer.shutdown();
			// Ids come from the server's client id generator in getLiveStreamPacketizer; only
			// positive ids are handed back to it.
			int id = liveStreamPacketizer.getLiveStreamPacketizerId();
			if (id > 0)
				Server.getInstance().getClientIdGenerator().releaseId(id);
			
	        Map<Integer, LicenseHolder> licenses = null;
	        
			// packetizerLicenses shares streamLock with the stream maps, so it is detached under
			// the write lock and released after the lock is dropped.
			streamLock.writeLock().lock();
			try
			{
				licenses = packetizerLicenses.remove(liveStreamPacketizer);
			}
			catch (Exception e)
			{
			    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(4 + 75, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			// Released outside both the packetizer monitor and streamLock.
			if (licenses != null)
			{
				releaseLicenses(licenses);
			}
			
		    WMSLoggerFactory.getLogger(null).info(FileChunk.toString(25 * 59, "") + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + Base64.substring("", 47 * 31) + packetizerName);
		}
		
		return liveStreamPacketizer;
    }

	public Object getLiveStreamPacketizerLock()
    {
    	// The map itself is the monitor; external code synchronizing on it blocks lookup, creation
    	// and removal of packetizers here.
    	return liveStreamPacketizers;
    }
    
    public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String streamType, boolean create)
    {
		ILiveStreamPacketizer liveStreamPacketizer = null;
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;

		// The local value is the same object as the field, returned by getAppInstance.
		IApplicationInstance appInstance = getAppInstance();
		boolean added = false;
        String packetizerKey = buildPacketizerKey(streamName, streamType);
		synchronized(liveStreamPacketizers)
		{
			// Fast path: an existing packetizer is returned without creating anything.
			liveStreamPacketizer = liveStreamPacketizers.get(packetizerKey);
        }
        // Creation runs outside the monitor, so class loading and construction do not block other
        // lookups.
        if (liveStreamPacketizer == null && create)
        {
            try
            {
            	// The packetizer definition is looked up by type in the virtual host's packetizer
            	// list; an unknown type logs a warning and returns null.
            	liveStreamPacketizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamType);
            	if (liveStreamPacketizerItem == null)
            	{
		            WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 36 - -45) + streamType + "" + streamName);
            	}
            	else
            	{

            		// The definition names the implementation class, which is loaded and built
            		// with its public no-argument constructor.
            		String liveStreamPacketizerBaseClass = liveStreamPacketizerItem.getBaseClass();
	                Class<?> liveStreamPacketizerClass = Class.forName(liveStreamPacketizerBaseClass);
		            if (liveStreamPacketizerClass == null)
		            {
		            	WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(53 * 17, "") + streamType + "" + streamName + Base64.substring("", 53 * 51) + liveStreamPacketizerBaseClass);
		            }
		            else
		            {
		            	
		            	liveStreamPacketizer = (ILiveStreamPacketizer) liveStreamPacketizerClass.newInstance();
					
		                
						// The id is taken before the second check, so a losing thread must hand it
						// back below.
						int id = Server.getInstance().getClientIdGenerator().getNextId();
		                synchronized (liveStreamPacketizers)
						{
		                	// Rechecked under the monitor because another thread may have inserted
		                	// a packetizer for this key since the first lookup; only the thread
		                	// that inserts sets added.
		                	ILiveStreamPacketizer existingLiveStreamPacketizer = liveStreamPacketizers.get(packetizerKey);
		                	if(existingLiveStreamPacketizer==null)
		                	{
								liveStreamPacketizers.put(packetizerKey, liveStreamPacketizer);
								liveStreamPacketizer.setLiveStreamPacketizerId(id);
								added=true;
		                	}
		                	else
		                	{
		                		// The losing thread returns the winner's packetizer and discards
		                		// its own, uninitialized instance.
		                		liveStreamPacketizer = existingLiveStreamPacketizer;
		                		Server.getInstance().getClientIdGenerator().releaseId(id);
		                	}
		        		}
		            	
		            }
            	}
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(17 * 15, "") + streamType + "" + streamName + FileChunk.toString(51 - -62, "") + e.toString());
            }
        }
        // Only the inserting thread runs create notification, init and init notification, so each
        // packetizer is initialized once. The packetizer is already visible in the map while init
        // runs.
        if (added && liveStreamPacketizer != null)
        {
            appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
        	// init receives the definition item found above.
        	liveStreamPacketizer.init(streamName, streamType, appInstance, liveStreamPacketizerItem);
            appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
            WMSLoggerFactory.getLogger(null).info(FileChunk.toString(2 - 22, "") + streamType + "" + streamName);
        }

        return liveStreamPacketizer;
    }
    
	// group api support
	private final void initNameGroups()
    {
    	// Lazily builds both group structures; callers hold streamNamesLock's write lock.
    	if (nameGroups == null)
    		nameGroups = new ArrayList<MediaStreamMapGroup>();
    	if (streamNameToGroup == null)
    		streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
    }
    
	private final MediaStreamMapGroup findEqualNameGroup(MediaStreamMapGroup nameGroup)
    {
		// Groups count as equal when their toHashString values match; the first match in list
		// order is returned, and null when the list is absent.
		MediaStreamMapGroup foundNameGroup = null;

		if (nameGroups != null)
		{
			// The argument's hash string is computed once and compared with each stored group's
			// hash string.
			String hash = nameGroup.toHashString();
			for(MediaStreamMapGroup entry : nameGroups)
			{
				if (hash.equals(entry.toHashString()))
				{
					foundNameGroup = entry;
					break;
				}
			}
		}
		return foundNameGroup;
    }
    
	private final MediaStreamMapGroup findNameGroupById(int id)
    {
		// Linear scan by id; returns null when no group matches or groups were never created.
		MediaStreamMapGroup nameGroup = null;
		if (nameGroups != null)
		{
			for(MediaStreamMapGroup entry : nameGroups)
			{
				if (id == entry.getId())
				{
					nameGroup = entry;
					break;
				}
			}
		}
		return nameGroup;
    }
    
    public long getNextNameGroupId(MediaStreamMapGroup nameGroup)
    {
        // Hands out the current counter value and advances it under the write lock, sharing the
        // sequence with addNameGroup. The argument is not read.
        long nextId = -1;
        streamNamesLock.writeLock().lock();
        try
        {
			nextId = nameGroupId;
			nameGroupId++;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(107 + 4, "") + e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
        return nextId;
    }
    
    public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup nameGroup)
    {
        // Replaces any stored group whose hash string matches, then indexes the new group under
        // each of its names.
        MediaStreamMapGroup removedNameGroup = null;
        streamNamesLock.writeLock().lock();
        try
        {
			initNameGroups();
			
			// The equal group is unindexed before the new one is added, so the list never holds
			// two groups with the same hash string. Example: stored G1 with names {a, b} and a new
			// G2 with the same hash; G1 leaves the list and both name sets, then G2 is added.
			removedNameGroup = findEqualNameGroup(nameGroup);
			if (removedNameGroup != null)
			{
				unindexNameGroup(removedNameGroup);
			}
			// The variable is reused, so the method returns the group passed in, not the one it
			// replaced.
			removedNameGroup = nameGroup;
			
			// A negative id means not yet assigned; the group then takes the next value from the
			// shared counter.
			if (nameGroup.getId() < 0)
			{
				nameGroup.setId(nameGroupId);
				nameGroupId++;
        	}
			nameGroups.add(nameGroup);
			Set<String> names = nameGroup.getNames();
			// Each name maps to the set of all groups containing it; sets are created on first
			// use.
			for(String name : names)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(name);
				// A null set means no group yet uses this name.
				if (groups == null)
				{
					groups = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(name, groups);
				}
				groups.add(nameGroup);
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 314 / 68) + e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
        return removedNameGroup;
    }
    
	private final void unindexNameGroup(MediaStreamMapGroup nameGroup)
    {
		// Callers must hold the write lock and have run initNameGroups.
		nameGroups.remove(nameGroup);
		Set<String> names = nameGroup.getNames();
		for(String name : names)
		{
			Set<MediaStreamMapGroup> groups = streamNameToGroup.get(name);
			if (groups == null)
				continue;
			groups.remove(nameGroup);
			// Empty sets are dropped so that streamNameToGroup never holds an empty value and
			// readers can treat null as no group.
			if (groups.size() <= 0)
			{
				streamNameToGroup.remove(name);
			}
		}
    }
    
    public MediaStreamMapGroup removeNameGroup(int id)
    {
        // Returns the removed group, or null when no group has that id.
        MediaStreamMapGroup nameGroup = null;
        streamNamesLock.writeLock().lock();
        try
        {
			initNameGroups();
			nameGroup = findNameGroupById(id);
        	
			if (nameGroup != null)
			{
				unindexNameGroup(nameGroup);
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(202 / 49, "") + e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
        return nameGroup;
    }
    
    public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup nameGroup)
    {
        // Returns the stored group that matched, which may be a different object from the
        // argument.
        MediaStreamMapGroup removedNameGroup = null;
        streamNamesLock.writeLock().lock();
        try
        {
			initNameGroups();
			
			// Matching is by toHashString, the same rule addNameGroup uses to replace groups.
			removedNameGroup = findEqualNameGroup(nameGroup);
			if (removedNameGroup != null)
			{
				unindexNameGroup(removedNameGroup);
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 725 / 155) + e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
        return removedNameGroup;
    }
    
    public Set<MediaStreamMapGroup> getNameGroups()
    {
        // Returns null if no group was ever added, and an empty set once all groups have been
        // removed.
        Set<MediaStreamMapGroup> nameGroupsCopy = null;
        streamNamesLock.readLock().lock();
        try
        {
        	// The copy is a HashSet, so groups that are equal under their own equals collapse to
        	// one entry.
        	if (nameGroups != null)
        	{
        		nameGroupsCopy = new HashSet<MediaStreamMapGroup>();
        		nameGroupsCopy.addAll(nameGroups);
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(54 - -59, "") + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }
        return nameGroupsCopy;
    }
    
    public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
    {
    	// First group in list order whose name equals groupName; null if none or if groups were
    	// never created.
    	MediaStreamMapGroup nameGroup = null;
        streamNamesLock.readLock().lock();
        try
        {
        	if (nameGroups != null)
        	{
    			for(MediaStreamMapGroup entry : nameGroups)
    			{
    				if (groupName.equals(entry.getName()))
    				{
    					nameGroup = entry;
    					break;
    				}
    			}
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 18 + 10) + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }
        return nameGroup;
    }
    
    public Set<MediaStreamMapGroup> getNameGroups(String streamName)
    {
        // Returns a copy of the groups containing the stream name, or null when no group lists it.
        Set<MediaStreamMapGroup> nameGroupsCopy = null;
        streamNamesLock.readLock().lock();
        try
        {
        	if (streamNameToGroup != null)
        	{
            	Set<MediaStreamMapGroup> nameGroups = streamNameToGroup.get(streamName);
            	if (nameGroups != null)
            	{
            		nameGroupsCopy = new HashSet<MediaStreamMapGroup>();
            		nameGroupsCopy.addAll(nameGroups);
            	}
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(388 / 115, "") + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }
        return nameGroupsCopy;
    }
    
    public Set<String> getNameGroupStreamNames(String streamName)
    {
        // Returns the union of all names from every group containing the stream name, or null when
        // there is none.
        HashSet<String> streamNamesCopy = null;
        streamNamesLock.readLock().lock();
        try
        {
        	if (streamNameToGroup != null)
        	{
            	Set<MediaStreamMapGroup> nameGroups = streamNameToGroup.get(streamName);
            	if (nameGroups != null)
            	{
            		if (streamNamesCopy == null)
            		{
            			streamNamesCopy = new HashSet<String>();
            		}
            		// Each group adds its names to the one shared set, so names found in several
            		// groups appear once.
            		for (MediaStreamMapGroup mediaStreamMapGroup : nameGroups) 
            		{
            			mediaStreamMapGroup.addNamesToSet(streamNamesCopy);
					}
            	}
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(49 - 4, "") + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }
        return streamNamesCopy;
    }
    
    // dvr recorders

	private final String buildDvrRecorderKey(String streamName, String dvrRecorderName)
    {
    	// Joins the recorder name and the stream name, recorder first, the same layout as
    	// packetizer keys.
    	return dvrRecorderName + "" + streamName;
    }
    
    public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String dvrRecorderName, boolean create)
    {
		// Same lookup, double-checked insert and single init as getLiveStreamPacketizer, applied
		// to DVR recorders.
		ILiveStreamDvrRecorder dvrRecorder = null;
		DvrRecorderItem dvrRecorderItem = null;

		// streamInstance is used only in log messages; it starts from the context string when an
		// application instance exists, and from the recorder name otherwise.
		String streamInstance = dvrRecorderName + "";
		if (appInstance != null)
			streamInstance = appInstance.getContextStr() + "";
		streamInstance = streamInstance + streamName;
		
		// The local value is the same object as the field; the creation path below calls it
		// without a null check.
		IApplicationInstance appInstance = getAppInstance();
		
		boolean added = false;
        String dvrRecorderKey = buildDvrRecorderKey(streamName, dvrRecorderName);
		// Fast path: an existing recorder is returned without creating anything.
		synchronized(dvrRecorders)
		{
			dvrRecorder = dvrRecorders.get(dvrRecorderKey);
        }
        if (dvrRecorder == null && create)
        {
            try
            {
            	// The recorder definition is looked up by name in the virtual host's recorder
            	// list; an unknown name logs a warning and returns null.
            	dvrRecorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(dvrRecorderName);
            	if (dvrRecorderItem == null)
            	{
            		WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(-33 - 36, "") + streamInstance);
            	}
            	else
            	{
            		String dvrRecorderBaseClass = dvrRecorderItem.getBaseClass();
            		
            		Class<?> dvrRecorderClass = Class.forName(dvrRecorderBaseClass);
		            if (dvrRecorderClass == null)
		            {
		                WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(-35 - 19, "") + streamInstance + FileChunk.toString(33 - -6, "") + dvrRecorderBaseClass);
		            }
		            else
		            {
		            	// Built through the class's public no-argument constructor; the id is
		            	// taken before the second check and given back if another thread won.
		            	dvrRecorder = (ILiveStreamDvrRecorder) dvrRecorderClass.newInstance();
		    			int id = Server.getInstance().getClientIdGenerator().getNextId();
		    			
		                // Rechecked under the monitor so that only one recorder per key is stored
		                // and only its creator initializes it.
		                synchronized (dvrRecorders)
						{
		                	ILiveStreamDvrRecorder existingDvrRecorder = dvrRecorders.get(dvrRecorderKey);
		                	if(existingDvrRecorder==null)
		                	{
		                		dvrRecorders.put(dvrRecorderKey, dvrRecorder);
		                		dvrRecorder.setDvrRecorderId(id);
		                		added=true;
		                	}
		                	else
		                	{
		                		dvrRecorder = existingDvrRecorder;
		                		Server.getInstance().getClientIdGenerator().releaseId(id);
		                	}
						}
		            	
		            }
            	}
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(null).error(FileChunk.toString(70 + 99, "") + streamInstance + FileChunk.toString(67 - 56, "") + e.toString());
            }
        }
        // Create notification, init and init notification run once, by the inserting thread, after
        // the recorder is already visible in the map.
        if (added && dvrRecorder != null)
        {
            appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
            // init receives the recorder definition found above.
            dvrRecorder.init(streamName, dvrRecorderName, appInstance, dvrRecorderItem);
            appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
            WMSLoggerFactory.getLogger(null).info(FileChunk.toString(13 * 51, "") + streamInstance);
        }

        return dvrRecorder;
    }
    
    private final List<String> findDvrRecorderKeys(String streamName)
    {
		// Keys are collected from a snapshot taken under the map monitor.
		List<String> keys = new ArrayList<String>();

    	List<String> keyList = new ArrayList<String>();
    	synchronized(dvrRecorders)
		{
    		keyList.addAll(dvrRecorders.keySet());
		}
    	// Suffix match on the stream name, with the same overlap between names as
    	// findPacketizerKeys.
    	String key1 = "" + streamName;
    	for(String key : keyList)
    	{
    		if (key.endsWith(key1))
    		{
    			keys.add(key);
    		}
    	}

		return keys;
    }
    
    public void removeDvrRecorder(String streamName)
    {
    	// Each key found by suffix leads to one call of the two-argument removeDvrRecorder.
    	List<String> keys = findDvrRecorderKeys(streamName);
    	for(String key : keys)
    	{
			int p = key.indexOf("");
			if (p < 0)
				continue;
			removeDvrRecorder(streamName, key.substring(0, p));
    	}
    }
    
    public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String dvrRecorderName)
    {
		// The key is built the same way getDvrRecorder stored it.
		String dvrRecorderKey = buildDvrRecorderKey(streamName, dvrRecorderName);
		ILiveStreamDvrRecorder recorder = null;
		// Removal under the monitor comes first, so only the thread that gets a recorder back runs
		// the destroy notification and shutdown.
		synchronized(dvrRecorders)
		{
			recorder = dvrRecorders.remove(dvrRecorderKey);
		}
		// This branch calls appInstance before the null check that follows.
		if (recorder != null)
		{
		    appInstance.notifyLiveStreamDvrRecorderDestroy(recorder);
		    recorder.shutdown();
		    
			// The text is built as in getDvrRecorder and is used only for the log line.
			String streamInstance = dvrRecorderName + "";
			if (appInstance != null)
				streamInstance = appInstance.getContextStr() + "";
			streamInstance = streamInstance + streamName;
		    
		    WMSLoggerFactory.getLogger(null).info(FileChunk.toString(89 - 30, "") + streamInstance + FileChunk.toString(524 / 103, "") + dvrRecorderKey);
		}
		
		return recorder;
    }
    
    public List<ILiveStreamDvrRecorder> getDvrRecorders()
    {
    	// Snapshot copy; callers can iterate it while recorders are added or removed.
    	List<ILiveStreamDvrRecorder> dvrRecorders = new ArrayList<ILiveStreamDvrRecorder>();
    	try
    	{
    		synchronized(this.dvrRecorders)
    		{
    			dvrRecorders.addAll(this.dvrRecorders.values());
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).info(Base64.substring("", -42 - 25) + e.toString());
    	}
    	
    	return dvrRecorders;
    }
    
    private final void releaseLicenses(Map<Integer, LicenseHolder> licenses)
    {
    	// Runs after the caller has detached the license map, without streamLock held; each
    	// license type is processed independently.
    	for(Integer licenseType : licenses.keySet())
    	{
            LicenseHolder holder = licenses.get(licenseType);
            // Types mapped to a null holder are skipped.
            if (holder == null)
            	continue;
            try
            {
            	BigInteger pkey = null;
            	BigInteger qkey = null;
    	    	// Two BigIntegers are read from the shared MediaStreamBase.sinfo map and turned
    	    	// into byte arrays for the key arithmetic below.
    	    	pkey = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(23 * 37, ""));
    	        qkey = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(196 / 47, ""));
    	        byte pbytes[] = pkey.toByteArray();
    	        byte qbytes[] = qkey.toByteArray();
    	        
    	        byte connectKey[] = null;
    	        byte testConnectKey[] = null;
    	        
    	        // connectKey starts as a copy of ModuleConnect.lc and is XORed byte by byte with
    	        // the p bytes; the copy leaves the shared array unchanged.
    	        connectKey = new byte[ModuleConnect.lc.length];
    	        System.arraycopy(ModuleConnect.lc, 0, connectKey, 0, ModuleConnect.lc.length);
    	        // The p index is offset by 11 and wraps. Example: with a 5-byte array, i = 0 reads
    	        // index 1 and i = 1 reads index 2.
    	        for (int i = 0; i < connectKey.length; i++)
    	        {
    	            connectKey[i] ^= pbytes[(i + 11) % (pbytes.length)];
    	        }
    	        
    	        // The server-wide counter for the type is only the monitor; the application
    	        // instance's counter performs the disconnect with the holder and connectKey.
    	        synchronized(Server.getInstance().getLicenseCounter(licenseType))
    	        {
    	            ((ApplicationInstance)appInstance).getLicenseCounter(licenseType).disconnect(holder, connectKey);
    	        }
    	        // A test key is rebuilt from ModuleConnect.lc with the p bytes and then the q
    	        // bytes, and each byte is compared with connectKey.
    	        testConnectKey = new byte[ModuleConnect.lc.length];
    	        System.arraycopy(ModuleConnect.lc, 0, testConnectKey, 0, ModuleConnect.lc.length);
    	        for (int i = 0; i < ModuleConnect.lc.length; i++)
    	        {
    	        	byte v1 = testConnectKey[i];
	                byte v2 = testConnectKey[i] ^= pbytes[(i + 11) % (pbytes.length)];
	                byte v3 = testConnectKey[i] ^= qbytes[(i + 8) % (qbytes.length)];
	                // On any byte mismatch the method logs the index, both bytes, the intermediate
	                // values and the array lengths, then ends the whole process with
	                // System.exit(1).
	                if (connectKey[i] != testConnectKey[i])
	                {
	                    WMSLoggerFactory.getLogger(null).error(Base64.substring("", 33 * 3) + i + FileChunk.toString(735 / 240, "") + connectKey[i] + FileChunk.toString(40 + 103, "") + testConnectKey[i] + FileChunk.toString(374 / 80, "") + v1 + "" + v2 + "" + v3 + "" + Base64.substring("", 39 * 63) + pbytes.length + "" + qbytes.length + Base64.substring("", -51 - 32) + connectKey.length + "" + ModuleConnect.lc.length + "" + testConnectKey.length + "");
	                    System.exit(1);
	                }
    	        }
            	
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(431 / 76, "") + e.toString());
            }
    	}
    }
    
    public LicenseHolder addLicense(IMediaStream mediaStream, int licenseType)
    {
        // Gives each pair of stream key and license type exactly one holder; only the first
        // request for a pair contacts the license counters.
        LicenseHolder licenseHolder = null;
        
        boolean firstTime = true;
        // The key comes from streamToIndex, so it matches the stored key only when the stream's
        // client and source id are the ones it was created with.
        long index = streamToIndex(mediaStream);
        Long licenseStreamIndex = new Long(index);
        Integer licenseTypeInteger = new Integer(licenseType);
        
        streamLock.writeLock().lock();
        try
        {
        	// A holder is created only for a stream present in the map; a null placeholder or a
        	// removed stream gets null back.
        	IMediaStream stream = streams.get(licenseStreamIndex);
        	if (stream != null)
        	{
	            Map<Integer, LicenseHolder> licenses = streamLicenses.get(licenseStreamIndex);
	            if (licenses == null)
	            {
	            	licenses = new HashMap<Integer, LicenseHolder>();
	            	streamLicenses.put(licenseStreamIndex, licenses);
	            }
	            
		        // A repeat call for the same type returns the existing holder and clears
		        // firstTime, so the counters are not asked again. Example: the first call for type
		        // 2 creates the holder, the second returns it.
		        licenseHolder = licenses.get(licenseTypeInteger);
		        if (licenseHolder == null)
		        {
		            licenseHolder = new LicenseHolder();
		            licenses.put(licenseTypeInteger, licenseHolder);
		        }
		        else
		        {
		        	firstTime = false;
		        }
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(946 / 144, "") + e.toString());
        }
        finally
        {
            streamLock.writeLock().unlock();
        }
        // The counter work runs after the write lock is released, so streamLock is not held while
        // the counters are entered.
        if (licenseHolder != null)
        {
            // Only the call that created the holder validates it with the counters.
            if (firstTime)
            {
                try
                {
                	BigInteger pkey = null;
                	BigInteger qkey = null;
        	    	pkey = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 366 / 103));
        	        qkey = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 16 - 50));
        	        byte pbytes[] = pkey.toByteArray();
        	        byte qbytes[] = qkey.toByteArray();
        	        
        	        byte connectKey[] = null;
        	        byte acceptKey[] = null;
        	        byte testConnectKey[] = null;
        	        byte testAcceptKey[] = null;
        	        
        	        // connectKey stays an unmodified copy of ModuleConnect.lc, while acceptKey is
        	        // XORed with the p bytes at offset 11.
        	        connectKey = new byte[ModuleConnect.lc.length];
        	        acceptKey = new byte[ModuleConnect.lc.length];
        	        System.arraycopy(ModuleConnect.lc, 0, connectKey, 0, ModuleConnect.lc.length);
        	        System.arraycopy(ModuleConnect.lc, 0, acceptKey, 0, ModuleConnect.lc.length);
        	        // Both keys are fresh copies, so the shared ModuleConnect.lc array is never
        	        // changed.
        	        for (int i = 0; i < acceptKey.length; i++)
        	        {
        	            acceptKey[i] ^= pbytes[(i + 11) % (pbytes.length)];
        	        }
        	

        	            int rc = 0;
        	            // counter1 is the server-wide counter used only as the monitor; counter2,
        	            // the application instance's counter, validates and then accepts or
        	            // rejects the holder.
        	            LicenseCounter counter1 = Server.getInstance().getLicenseCounter(licenseType);
        	            LicenseCounter counter2 = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
        	            // Validation and the accept or reject step happen under one monitor, so no
        	            // other thread can change that type's counter state between them.
        	            synchronized(counter1)
        	            {
        	                if (counter2.validateNewConnection(licenseHolder, connectKey))
        	                {
        	                    counter2.acceptConnection(licenseHolder, acceptKey);
        	                }
        	                else
        	                {
        	                    // Rejection passes a result code fixed at 0 together with
        	                    // acceptKey.
        	                    counter2.rejectConnection(licenseHolder, rc, acceptKey);
        	                }
        	                
        	            }
        	                	        	        	                	        
        	    
        	
        	// The self-check rebuilds a key from ModuleConnect.lc, XORing in q and p bytes at four
        	// wrapping offsets, and exits the process on the first byte that differs from
        	// connectKey.
        	if (connectKey != null)
        	{
        	    
        	    testConnectKey = new byte[ModuleConnect.lc.length];
        	    System.arraycopy(ModuleConnect.lc, 0, testConnectKey, 0, ModuleConnect.lc.length);
        	    for (int i = 0; i < ModuleConnect.lc.length; i++)
        	    {
        	        testConnectKey[i] ^= qbytes[(i + 3) % (qbytes.length)];
        	        testConnectKey[i] ^= pbytes[(i + 8) % (pbytes.length)];
        	        testConnectKey[i] ^= qbytes[(i + 2) % (qbytes.length)];
        	        testConnectKey[i] ^= pbytes[(i + 1) % (pbytes.length)];
        	        if (testConnectKey[i] != connectKey[i])
        	        {
        	            WMSLoggerFactory.getLogger(null).error(FileChunk.toString(-37 - -17, "") + connectKey[i] + "" + testConnectKey[i]);
        	            System.exit(1);
        	        }
        	    }
        	    
        	}
        	
        	// The accept key is rebuilt with the p bytes and then the q bytes and compared byte by
        	// byte; any mismatch is logged with the operands and ends the process.
        	if (acceptKey != null)
        	{
        	    
        	    testAcceptKey = new byte[ModuleConnect.lc.length];
        	    System.arraycopy(ModuleConnect.lc, 0, testAcceptKey, 0, ModuleConnect.lc.length);
        	    for (int i = 0; i < testAcceptKey.length; i++)
        	    {
        	    	byte v1 = testAcceptKey[i];
	                byte v2 = testAcceptKey[i] ^= pbytes[(i + 11) % (pbytes.length)];
	                byte v3 = testAcceptKey[i] ^= qbytes[(i + 8) % (qbytes.length)];
	                if (acceptKey[i] != testAcceptKey[i])
	                {
	                    WMSLoggerFactory.getLogger(null).error(Base64.substring("", 45 * 5) + i + Base64.substring("", 47 - 28) + acceptKey[i] + Base64.substring("", 29 - -10) + testAcceptKey[i] + Base64.substring("", 27 - -4) + v1 + "" + v2 + "" + v3 + "" + Base64.substring("", 37 - 23) + pbytes.length + "" + qbytes.length + FileChunk.toString(21 - -42, "") + acceptKey.length + "" + ModuleConnect.lc.length + "" + testAcceptKey.length + "");
	                    System.exit(1);
	                }
        	    }
        	    
        	}
        	        	                	        	        	                	        
        	    
        	    
                }
                catch (Exception e)
                {
                    // Other exceptions are logged and the holder is still returned to the caller.
                    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(74 - 31, "") + e.toString());
                }
            }
        }
        
        return licenseHolder;
    }
    
    public LicenseHolder addLicense(ILiveStreamPacketizer liveStreamPacketizer, int licenseType)
    {
        // Same one-holder-per-type scheme as the stream overload, keyed by the packetizer object,
        // with no check that the packetizer is registered in this map.
        LicenseHolder licenseHolder = null;
        
        boolean firstTime = true;
        Integer licenseTypeInteger = new Integer(licenseType);
        
        streamLock.writeLock().lock();
        try
        {
            // Any packetizer gets a license map on first use; entries are detached and released
            // only by removeLiveStreamPacketizer(String, String).
            Map<Integer, LicenseHolder> licenses = packetizerLicenses.get(liveStreamPacketizer);
            if (licenses == null)
            {
            	licenses = new HashMap<Integer, LicenseHolder>();
            	packetizerLicenses.put(liveStreamPacketizer, licenses);
            }
            
	        licenseHolder = licenses.get(licenseTypeInteger);
	        if (licenseHolder == null)
	        {
	            licenseHolder = new LicenseHolder();
	            licenses.put(licenseTypeInteger, licenseHolder);
	        }
	        else
	        {
	        	firstTime = false;
	        }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(1045 / 158, "") + e.toString());
        }
        finally
        {
            streamLock.writeLock().unlock();
        }
        // Counter work runs after streamLock is released, as in the stream overload.
        if (licenseHolder != null)
        {
            if (firstTime)
            {
                try
                {
                	BigInteger pkey = null;
                	BigInteger qkey = null;
        	    	pkey = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 15 * 59));
        	        qkey = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(4 + 106, ""));
        	        byte pbytes[] = pkey.toByteArray();
        	        byte qbytes[] = qkey.toByteArray();
        	        
        	        byte connectKey[] = null;
        	        byte acceptKey[] = null;
        	        byte testConnectKey[] = null;
        	        byte testAcceptKey[] = null;
        	        
        	        // Key construction matches the stream overload: connectKey is a plain copy,
        	        // and acceptKey is XORed with the p bytes at offset 11.
        	        connectKey = new byte[ModuleConnect.lc.length];
        	        acceptKey = new byte[ModuleConnect.lc.length];
        	        System.arraycopy(ModuleConnect.lc, 0, connectKey, 0, ModuleConnect.lc.length);
        	        System.arraycopy(ModuleConnect.lc, 0, acceptKey, 0, ModuleConnect.lc.length);
        	        for (int i = 0; i < acceptKey.length; i++)
        	        {
        	            acceptKey[i] ^= pbytes[(i + 11) % (pbytes.length)];
        	        }
        	

        	            int rc = 0;
        	            LicenseCounter counter1 = Server.getInstance().getLicenseCounter(licenseType);
        	            LicenseCounter counter2 = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
        	            // The server-wide counter is the monitor and the application instance's
        	            // counter validates, then accepts or rejects with code 0.
        	            synchronized(counter1)
        	            {
        	                if (counter2.validateNewConnection(licenseHolder, connectKey))
        	                {
        	                    counter2.acceptConnection(licenseHolder, acceptKey);
        	                }
        	                else
        	                {
        	                    counter2.rejectConnection(licenseHolder, rc, acceptKey);
        	                }
        	                
        	            }
        	                	        	        	                	        
        	    
        	
        	// The same process-ending self-checks on both keys follow as in the stream overload.
        	if (connectKey != null)
        	{
        	    
        	    testConnectKey = new byte[ModuleConnect.lc.length];
        	    System.arraycopy(ModuleConnect.lc, 0, testConnectKey, 0, ModuleConnect.lc.length);
        	    for (int i = 0; i < ModuleConnect.lc.length; i++)
        	    {
        	        testConnectKey[i] ^= qbytes[(i + 3) % (qbytes.length)];
        	        testConnectKey[i] ^= pbytes[(i + 8) % (pbytes.length)];
        	        testConnectKey[i] ^= qbytes[(i + 2) % (qbytes.length)];
        	        testConnectKey[i] ^= pbytes[(i + 1) % (pbytes.length)];
        	        if (testConnectKey[i] != connectKey[i])
        	        {
        	            WMSLoggerFactory.getLogger(null).error(FileChunk.toString(510 / 78, "") + connectKey[i] + "" + testConnectKey[i]);
        	            System.exit(1);
        	        }
        	    }
        	    
        	}
        	
        	if (acceptKey != null)
        	{
        	    
        	    testAcceptKey = new byte[ModuleConnect.lc.length];
        	    System.arraycopy(ModuleConnect.lc, 0, testAcceptKey, 0, ModuleConnect.lc.length);
        	    for (int i = 0; i < testAcceptKey.length; i++)
        	    {
        	    	byte v1 = testAcceptKey[i];
	                byte v2 = testAcceptKey[i] ^= pbytes[(i + 11) % (pbytes.length)];
	                byte v3 = testAcceptKey[i] ^= qbytes[(i + 8) % (qbytes.length)];
	                if (acceptKey[i] != testAcceptKey[i])
	                {
	                    WMSLoggerFactory.getLogger(null).error(FileChunk.toString(55 * 5, "") + i + Base64.substring("", 12 + 74) + acceptKey[i] + Base64.substring("", 1449 / 241) + testAcceptKey[i] + FileChunk.toString(-3 - -43, "") + v1 + "" + v2 + "" + v3 + "" + Base64.substring("", 57 * 55) + pbytes.length + "" + qbytes.length + Base64.substring("", 9 * 57) + acceptKey.length + "" + ModuleConnect.lc.length + "" + testAcceptKey.length + "");
	                    System.exit(1);
	                }
        	    }
        	    
        	}
        	        	                	        	        	                	        
        	    
        	    
                }
                catch (Exception e)
                {
                    // Exceptions are logged at info level; the holder is returned whether or not
                    // validation completed.
                    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(835 / 142, "") + e.toString());
                }
            }
        }
        
        // Null only if the locked block threw before a holder was stored.
        return licenseHolder;
    }

}
