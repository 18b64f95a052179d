package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
    private static final Class<DvrStreamManagerBase> logClass = DvrStreamManagerBase.class;

    protected boolean debugMethods = false;
    protected boolean debugRepeater = false;

    protected static boolean debugStoreNotifications = false;
    protected static boolean debugRecordingNotifications = false;

    // The recording store is also made the default streaming store when recording starts.
    protected IDvrStreamStore recordingStore = null;
    protected IDvrStreamStore streamingStore = null;

    // Stream stores keyed by their version
    protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();

    protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
    protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();

    protected String dvrStorageDirectory = FileChunk.toString(43 * 63, "");
    protected String archiveStrategy = Base64.substring("", 43 * 7);
    protected int dvrWindowSeconds = 0;
    protected int dvrMinimumAvailableChunks = 3;

    protected String chunkReaderClass = Base64.substring("", -62 - 59);
    protected String chunkWriterClass = Base64.substring("", 376 / 111);
    protected String dvrFileSystemClass = Base64.substring("", 108 + 97);
    protected String manifestPersisterClass = FileChunk.toString(53 - 30, "");
    protected String manifestWriterClass = Base64.substring("", -58 - -6);
    protected String manifestReaderClass = Base64.substring("", 63 * 17);
    protected String chunkMemoryCacheClass = Base64.substring("", 41 * 9);
    protected String dvrRecordingsLoaderClass = FileChunk.toString(104 + 112, "");

    protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();

    protected int nextVersion = 0;
    protected Object lock = new Object();

	private long repeaterSequence = 0L;
    private List<DvrRepeaterHolder> repeaterHolders = new ArrayList<DvrRepeaterHolder>();

	protected boolean isRecorder = false;

	protected DvrStoreItem dvrStoreItem;
    protected LiveStreamPacketizerItem packItem;

    protected String storeItemName;

    protected boolean hasStorage;

	protected Object encLock = new Object();
	protected int nextChunkId = 0;

    protected String dvrEncryptionRepeaterSharedSecret = null;
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;

	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();


	public DvrStreamManagerBase()
	{
        // streamTimeout and streamStartupTimeout are defined in the parent class
		streamTimeout = 300000;		// 5 minutes
		streamStartupTimeout = 60000;	// 60 seconds
	}

    @Override
    public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(19 * 47, ""), Base64.substring("", 604 / 139), getContextStr(), streamName, packetizerName, appInstance, packItem));

    	// Start with the properties from the application instance
    	properties.putAll(appInstance.getDvrProperties());

    	super.init(streamName, packetizerName, appInstance, packItem);

    	IVHost vhost = appInstance.getVHost();
    	DvrApplicationContext socContext = appInstance.getDvrApplicationContext();

        Map<String, String> variables = createVariableMap();

    	// Set the directory
    	String defaultStorageDir = socContext.getStorageDir();
		String dvrStorageDir = SystemUtils.expandEnvironmentVariables(properties.getPropertyStr(Base64.substring("", 4 - 6), defaultStorageDir), variables);
		this.dvrStorageDirectory = dvrStorageDir;
        if (debugMethods)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 23 * 51), Base64.substring("", 29 * 41), getContextStr(), dvrStorageDir));

    	// Establish the definition with which this stream manager is associated
        storeItemName = socContext.getStoreName();

    	// Get the dvr store item
        DvrStoreList dvrStoreList = vhost.getDvrStoreList();

        if (storeItemName != null)
        {
            dvrStoreItem = dvrStoreList.getDvrStoreDef(storeItemName);
            if (dvrStoreItem == null)
            {
                WMSLoggerFactory.getLogger(null).warn(Base64.substring("", -5 - -35) + storeItemName);
            }
        }

        // Get the information about the recorder
        isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());

        // Get the archive strategy
        archiveStrategy = socContext.getArchiveStrategy();
        archiveStrategy = properties.getPropertyStr(FileChunk.toString(682 / 139, ""), archiveStrategy);

        // Get the sliding window length in seconds
        dvrWindowSeconds = socContext.getWindowDuration();
        dvrWindowSeconds = properties.getPropertyInt(Base64.substring("", 46 + 87), dvrWindowSeconds);

        // Set the packetizer
        this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);

        // Initialize the fields using the properties
        initProperties();

        initEncryption();

        // Initialize the storage
        initStorage();
    }

    /**
     * Called to initialize the storage for the stream manager.  The file system will be created if the
     * stream manager is associated with a recorder.  If the stream manager is associated with a player
     * then failure to validate the existence of the file system will be logged but the construction
     * of the stream manager will continue.
     */
    protected void initStorage()
    {
    	hasStorage = false;

    	// Without a storage item we have no storage
		if (dvrStoreItem == null)
		{
			hasStorage = false;
		}
    	// Otherwise see if we need to create the storage or validate its existence
    	else
    	{
            String fileSystemPath = appInstance.getContextStr();

            IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, fileSystemPath);

            if (isRecorder)
            {
                // Use the file system if it already exists
                if (fileSystem.doesFileSystemExist())
                {
                    hasStorage = true;
                }
                // Otherwise create the file system
                else
                {
                    hasStorage = fileSystem.createFileSystem();
                    if (!hasStorage)
                    {
                        WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(42 - -21, ""), Base64.substring("", 112 + 104), getContextStr(), fileSystem.getBasePath()));
                    }
                }
            }
            else
            {
                // If we are player just verify if the file system exists.  If it does not exist then there is nothing to stream
                hasStorage = fileSystem.doesFileSystemExist();
                if (!hasStorage)
                {
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 25 + 30), FileChunk.toString(24 + 22, ""), getContextStr(), fileSystem.getBasePath(), dvrStoreItem.getName()));
                }
            }
    	}

        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 27 * 49), Base64.substring("", -66 - 57), getContextStr(), storeItemName, isRecorder, hasStorage));
	}

    /**
     * Initialize the properties
     */
    protected void initProperties()
    {
        WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

        if (packItem != null)
        {
            // Start with the definition properties
            properties.putAll(packItem.getProperties());
        }

        if (dvrStoreItem != null)
        {
            properties.putAll(dvrStoreItem.getProperties());
        }

        // Put in the application properties
        properties.putAll(appInstance.getDvrProperties());

        logger.info(Base64.substring("", 27 + 72) + properties);

        dvrMinimumAvailableChunks = properties.getPropertyInt(FileChunk.toString(49 * 13, ""), 3);
        if (dvrMinimumAvailableChunks < 3)
        {
            // There is a strict lower bound of 3 for this property
            logger.warn(String.format(FileChunk.toString(100 + 116, ""), FileChunk.toString(10 + 14, ""), dvrMinimumAvailableChunks, 3));
            dvrMinimumAvailableChunks = 3;
        }
        
    	String dvrEncDelegate = properties.getPropertyStr(FileChunk.toString(41 * 9, ""), "");
    	if(!StringUtils.isEmpty(dvrEncDelegate))
    		encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(dvrEncDelegate);
    	
        dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(Base64.substring("", 1428 / 239), dvrEncryptionRepeaterSharedSecret);
        cupertinoEncryptionBaseURL = properties.getPropertyStr(FileChunk.toString(-39 - -60, ""), cupertinoEncryptionBaseURL);
    	cupertinoEncryptionAPIBased = properties.getPropertyBoolean(Base64.substring("", -22 - -13), cupertinoEncryptionAPIBased);
    	
        chunkReaderClass = properties.getPropertyStr(Base64.substring("", 125 + 26), "");
        chunkWriterClass = properties.getPropertyStr(FileChunk.toString(121 + 121, ""), "");
        dvrFileSystemClass = properties.getPropertyStr(FileChunk.toString(29 * 63, ""), "");
        manifestPersisterClass = properties.getPropertyStr(Base64.substring("", -27 - 1), "");
        manifestWriterClass = properties.getPropertyStr(FileChunk.toString(534 / 142, ""), "");
        manifestReaderClass = properties.getPropertyStr(Base64.substring("", 35 * 21), "");
        chunkMemoryCacheClass = properties.getPropertyStr(FileChunk.toString(19 * 37, ""), "");
    	dvrRecordingsLoaderClass = properties.getPropertyStr(Base64.substring("", 82 + 108), "");
    	
    	debugMethods = properties.getPropertyBoolean(FileChunk.toString(51 - 47, ""), false);
    	debugRepeater = properties.getPropertyBoolean(FileChunk.toString(762 / 113, ""), debugRepeater);
    }

    /**
     * Create a map of environment like variables for the file system base path
     */
    private final Map<String, String> createVariableMap()
    {
        IVHost vhost = appInstance.getVHost();
        Map<String, String> variables = new HashMap<String, String>();
        variables.put(Base64.substring("", 101 + 83), vhost.getName());
        variables.put(Base64.substring("", 43 * 57), vhost.getHomePath());
        variables.put(FileChunk.toString(5 - 3, ""), appInstance.getApplication().getName());
        variables.put(Base64.substring("", 104 + 93), appInstance.getName());
        return variables;
    }

    public String getStreamBaseName()
    {
        return streamName;
    }

    public String getPacketizerName()
    {
        return packetizerName;
    }

    public IDvrStreamStore getRecordingStreamStore()
    {
        return recordingStore;
    }

    public void setRecordingStreamStore(IDvrStreamStore recordingStore)
    {
        if (isRecorder)
        {
            this.recordingStore = recordingStore;
        }
        else
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 31 * 47), FileChunk.toString(41 * 17, ""), getContextStr()));
        }
    }

    public void setDefaultStreamingStore(IDvrStreamStore streamingStore)
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(49 - 7, ""), Base64.substring("", 54 + 72), getContextStr(), streamingStore));
        this.streamingStore = streamingStore;
    }

    public IDvrStreamStore getDefaultStreamingStore()
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(1 - -60, ""), Base64.substring("", 51 * 9), getContextStr(), streamingStore));
        return streamingStore;
    }

    /**
     * Add a stream store to the list
     * @param streamStore
     */
    protected void addStreamStore(IDvrStreamStore streamStore)
    {
        // Simple guard
        if (streamStore == null)
        	return;
        
    	// Establish a parsed version of this dvrStream
    	String streamName = streamStore.getStreamName();
    	int parsedStreamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
        if (parsedStreamVersion < 0)
        {
            // Any streamName that can not be parsed is a bad StreamName or an unexpected
            // StreamName which should not be added to the stream manager's managed stores
            WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(7 + 101, ""), FileChunk.toString(-27 - -18, ""), getContextStr(), parsedStreamVersion, streamName));
            return;
        }

        if (streams.containsKey(parsedStreamVersion))
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 28 - -51), Base64.substring("", 35 - 33), getContextStr(), streamName));
            return;
        }

		// Put the stream into the collection
        synchronized (streams)
        {
            streams.put(parsedStreamVersion, streamStore);
        }
    }

    protected void removeStreamStore(IDvrStreamStore streamStore)
    {
        WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(118 + 114, ""), FileChunk.toString(92 + 88, ""), getContextStr(), streamStore));

        // Simple guard
        if (streamStore == null)
        	return;

        // Get the stream name and its version
        String streamName = streamStore.getStreamName();
        int parsedStreamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);

        synchronized (this)
        {
            // Remove from the streams table
            if (streams.containsKey(parsedStreamVersion))
            {
                // Remove from the list of streams
                streams.remove(parsedStreamVersion);
            }
            else
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", -59 - -30), Base64.substring("", -36 - 45), getContextStr(), streamName));
            }

            // Null out the reference to this store - only has an affect if they match
            if (getRecordingStreamStore() != null && streamName.equals(getRecordingStreamStore().getStreamName()))
            {
                setRecordingStreamStore(null);
            }

            // Null out the reference to this store - only has an affect if they match
            if (getDefaultStreamingStore() != null && streamName.equals(getDefaultStreamingStore().getStreamName()))
            {
                setDefaultStreamingStore(null);
            }
        }
    }

    public synchronized List<IDvrStreamStore> getStreamStores()
    {
        return new ArrayList<IDvrStreamStore>(streams.values());
    }
    
    public synchronized IDvrStreamStore getHighestVersionedStore()
    {
        // If the collection is not empty then the lastKey will have the largest version number
        if (streams == null || streams.isEmpty())
        {
            return null;
        }

        return streams.get(streams.lastKey());
    }

    public synchronized int getHighestVersion()
    {
        return streams == null || streams.isEmpty() ? -1 : streams.lastKey();
    }

    public IDvrStreamStore getStreamStore(String streamName)
    {
        if (streamName == null)
            return null;
        
        synchronized (this)
        {
            touch();

            if (streams == null)
                return null;

            // Look the store up by its version
            int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);

            return streams.get(version);
        }
    }

    public IDvrStreamStore startRecording()
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 32 + 2), Base64.substring("", -60 - -48), getContextStr(), this));

        if (!isRecorder)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 27 - 13), Base64.substring("", 325 / 71), getContextStr()));
            return null;
        }

        // Do not record if we are already recording
        if (isRecording())
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 7 * 21), Base64.substring("", 76 + 14), getContextStr()));
            return null;
        }

        IDvrStreamStore recordingStore = null;

        synchronized (this)
        {
            // The current stream store handles the recording
            recordingStore = getRecordingStreamStore();

            // If there is currently no active recording store then determine if there is an unarchived store which is compatible with the current configuration
            if (recordingStore == null)
            {
                recordingStore = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
            }

            // Nothing existing should be used so just create a new stream store
            if (recordingStore == null)
            {
                // At this point we can create one
                String streamStoreName = createVersionedStreamName();
                recordingStore = createStreamStore(streamStoreName);

                if (recordingStore == null)
                {
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 35 * 43), FileChunk.toString(45 * 11, ""), getContextStr(), streamStoreName));
                    return null;
                }
            }

            // Attempt to start the recording
            boolean success = recordingStore.startRecording();
            if (!success)
            {
                // Attempt to record on the store but it is failing.
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 21 + 44), FileChunk.toString(1104 / 159, ""), getContextStr(), recordingStore.getStreamName()));
                return null;
            }

            setRecordingStreamStore(recordingStore);

            // The recording store is also the default streaming store
            setDefaultStreamingStore(recordingStore);

            // Mark whether the recording is encrypted
            recordingStore.setHasEncryption(hasEncryption());
            
            if (streamVersionHandler != null)
            {
                List<IDvrStreamStore> oldStores = getStreamStores();
                oldStores.remove(recordingStore);
                removeStoresOnRecord(oldStores);
            }
        }

        notifyRecordingStarted(recordingStore);

        return recordingStore;
    }

    /**
     * Remove old store as a new recording starts
     * 
     * @param storesToCheckForRemoval
     */
    protected void removeStoresOnRecord(List<IDvrStreamStore> storesToCheckForRemoval)
    {
        if (streamVersionHandler == null)
            return;

        for (IDvrStreamStore archivedStreamStore : storesToCheckForRemoval)
        {
            String archivedStreamName = archivedStreamStore.getStreamName();

            if (streamVersionHandler.shouldDeleteArchivedStream(this, archivedStreamStore))
            {
                deleteArchivedStore(archivedStreamName);
            }
        }
    }

    /**
     * Create a new versioned stream name
     */
    private final String createVersionedStreamName()
    {
		int newVersion = getHighestVersion() + 1;
        String streamStoreName = String.format(FileChunk.toString(84 - 21, ""), streamName, newVersion);
        return streamStoreName;
    }

    public IDvrStreamStore stopRecording()
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 978 / 183), Base64.substring("", -56 - 37), getContextStr(), this));

        if (!isRecorder)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", -10 - -52), FileChunk.toString(14 + 9, ""), getContextStr()));
            return null;
        }

        IDvrStreamStore recordingStore = null;

        synchronized (this)
        {
            recordingStore = getRecordingStreamStore();

            // Without a current writer there can not be recording
            if (recordingStore == null)
                return null;

            // Without a current writer there can not be recording
            if (!isRecording())
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(1074 / 171, ""), FileChunk.toString(649 / 136, ""), getContextStr()));
                return null;
            }

            // Stop recording and persist the remaining chunks
            boolean success = recordingStore.stopRecording();
            if (!success)
            {
                // Attempt to stop recording on the store but it is failing.
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 13 + 126), FileChunk.toString(38 - -27, ""), getContextStr(), recordingStore.getStreamName()));
                return null;
            }

            setRecordingStreamStore(null);
        }

        notifyRecordingStopped(recordingStore);

        return recordingStore;
    }

    public IDvrStreamStore pauseRecording()
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(47 * 57, ""), FileChunk.toString(35 * 25, ""), getContextStr(), this));

        if (!isRecorder)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(43 - -33, ""), FileChunk.toString(-65 - -40, ""), getContextStr()));
            return null;
        }

        IDvrStreamStore recordingStore = null;

        synchronized (this)
        {
            recordingStore = getRecordingStreamStore();

            // Without a current writer there can not be recording
            if (recordingStore == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(35 * 11, ""), Base64.substring("", 743 / 115), getContextStr()));
                return null;
            }

            // Pause the recording
            boolean success = recordingStore.pauseRecording();
            if (!success)
            {
                // Attempt to pause recording on the store but it is failing.
                WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(47 * 13, ""), Base64.substring("", 120 + 89), getContextStr(), recordingStore.getStreamName()));
                return null;
            }
        }

        notifyRecordingPaused(recordingStore);

        return recordingStore;
    }

    public IDvrStreamStore resumeRecording()
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(219 / 63, ""), FileChunk.toString(66 - 54, ""), getContextStr(), this));

        if (!isRecorder)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 49 - 21), FileChunk.toString(887 / 179, ""), getContextStr()));
            return null;
        }

        IDvrStreamStore recordingStore = null;

        synchronized (this)
        {
            // The current stream store handles the recording
            recordingStore = getRecordingStreamStore();

            // Without an active recording store there is nothing to resume
            if (recordingStore == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 45 - -26), FileChunk.toString(68 - 23, ""), getContextStr()));
                return null;
            }

            // Resume recording
            boolean success = recordingStore.resumeRecording();
            if (!success)
            {
                // Attempt to resume recording on the store but it is failing.
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 86 - 63), Base64.substring("", 34 - -18), getContextStr(), recordingStore.getStreamName()));
                return null;
            }
        }

        notifyRecordingResumed(recordingStore);

        return recordingStore;
    }

    public IDvrStreamStore loadArchivedStore(String streamStoreName, DvrManifestHolder initialManifestInfo)
    {
        if (!hasStorage)
        {
            // Can not load a dvrStreamStore if there is no storage
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 17 * 55), FileChunk.toString(-33 - -12, ""), getContextStr()));
            return null;
        }

        // Create a streamStore and then populate it in memory
        boolean canRecord = initialManifestInfo.getPropertyBoolean(FileChunk.toString(1280 / 188, ""), false);
        boolean canPlay = initialManifestInfo.getPropertyBoolean(FileChunk.toString(8 - -44, ""), false);
        boolean hasEncryption = initialManifestInfo.getPropertyBoolean(FileChunk.toString(35 * 9, ""), false);

        IDvrStreamStore dvrStreamStorage = null;

        // Construct the streamStore in a synchronized context in order to synchronize with the addition and deletion
        synchronized (this)
        {
            dvrStreamStorage = createStreamStore(streamStoreName);

            // If a StreamStore was created then populate the manifest from the store
            if (dvrStreamStorage != null)
            {
                IDvrFileSystem fileSystem = dvrStreamStorage.getFileSystem();
                DvrManifestReader manifestReader = new DvrManifestReader(fileSystem, appInstance);
                boolean success = manifestReader.loadManifestFromFileSystem();
                if (success)
                {
                    IDvrManifest loadedManifest = manifestReader.getManifest();
                    DvrManifestHolder mainManifestHolder = manifestReader.getMainManifestInfo();

                    // This will replace the manifest entries of the new manifest with those of the loaded manifest
                    dvrStreamStorage.getManifest().importManifest(loadedManifest, false);

                    // Remember the chunk duration from this archived manifest
                    int archivedChunkGroupDuration = mainManifestHolder.getPropertyInt(FileChunk.toString(-48 - 43, ""), 0);
                    if (archivedChunkGroupDuration > 0)
                    {
                        dvrStreamStorage.getChunker().setChunkGroupDuration(archivedChunkGroupDuration);
                    }
                }
                dvrStreamStorage.setCanRecord(canRecord);
                dvrStreamStorage.setCanPlay(canPlay);
                dvrStreamStorage.setHasEncryption(hasEncryption);
            }
        }
        
        // Notify listeners only when a store was created
        if (dvrStreamStorage != null)
        {
            notifyDvrStreamStoreLoaded(dvrStreamStorage);
        }

        return dvrStreamStorage;
    }

    public void deleteArchivedStore(String streamName)
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 332 / 91), FileChunk.toString(-64 - -9, ""), getContextStr(), streamName));

        IDvrStreamStore streamStore = getStreamStore(streamName);

        // There will be no existing stream store if the manifest failed parsing
        if (streamStore != null)
        {
            removeStreamStore(streamStore);
        }

        try
        {
            String vhostName = appInstance.getContextStr();
            IDvrFileSystem rootFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), vhostName);

            // Rename the storage in order to free up the name
            String unexpiredStreamName = streamName;
            String expiredStreamName = determineUniqueDeleteFolderName(rootFileSystem, streamName);
            boolean success = rootFileSystem.rename(unexpiredStreamName, expiredStreamName);
            if (success)
            {
                streamName = expiredStreamName;
                WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(44 - -14, ""), Base64.substring("", 31 * 59), getContextStr(), unexpiredStreamName, expiredStreamName));
            }

            // Delete the storage on the handler thread pool
            IDvrFileSystem parentFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), vhostName + IDvrFileSystem.separator + streamName);
            DeleteArchivedStreamStoreRunnable deleteStreamStoreRunnable = new DeleteArchivedStreamStoreRunnable(this, streamStore, parentFileSystem);

            appInstance.getVHost().getHandlerThreadPool().execute(deleteStreamStoreRunnable);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 85 + 89), FileChunk.toString(59 * 47, ""), getContextStr()));
        }
    }
    
    protected String determineUniqueDeleteFolderName(IDvrFileSystem rootFileSystem, String streamName)
    {
        // Do not decorate the first attempt
        String expiredFolderName = streamName + Base64.substring("", 37 - 20);
        
        // Determine if that name is currently available
        if (!rootFileSystem.exists(expiredFolderName))
        {
            return expiredFolderName;
        }
        
        // Default to a number of "0"
        int suffix = 0;
        while (true)
        {
            // Try the next numbered name
            expiredFolderName = streamName + suffix + Base64.substring("", 51 - 24);
            
            // If not found then it is available
            if (!rootFileSystem.exists(expiredFolderName))
            {
                return expiredFolderName;
            }
        
            // Set the suffix for the next attempt
            ++suffix;
        }
    }

    @Override
    public void resetStream(IMediaStream stream)
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(44 + 98, ""), FileChunk.toString(-39 - 16, ""), getContextStr(), stream));

        // Fire the reset notification.  Rather than override the functionality, override the internal reset which is called from the base class
		super.resetStream(stream);
    }

    @Override
    public void internalResetStream(IMediaStream stream)
    {
        WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(111 + 76, "") + getContextStr() + "");
		resetStream();
    }

    public void resetStream()
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(144 / 43, ""), FileChunk.toString(1003 / 230, ""), getContextStr()));
        IDvrStreamStore recordingStore = getRecordingStreamStore();
        if (recordingStore != null)
        {
            synchronized (lock)
            {
                recordingStore.reset();
            }
        }
        notifyRecordingReset(recordingStore);
    }

    public boolean canRecord()
    {
        return isRecorder;
    }

    public boolean isRecording()
    {
        if (!canRecord())
            return false;

        IDvrStreamStore streamStore = getRecordingStreamStore();
        if (streamStore == null)
            return false;

        return streamStore.isRecording();
    }

    public boolean isRecordingPaused()
    {
        if (!canRecord())
            return false;

        IDvrStreamStore streamStore = getRecordingStreamStore();
        if (streamStore == null)
            return false;

        return streamStore.isRecordingPaused();
    }

    /**
     * Constructs, registers and initializes a stream store.
     * 
     * @param streamStoreName
     * @return the new store or null if it could not be constructed
     */
    protected IDvrStreamStore createStreamStore(String streamStoreName)
    {
        IDvrStreamStore manager = null;

        synchronized (this)
        {
            try
            {
                manager = constructStreamStore(streamStoreName);
            }
            catch (Exception ex)
            {
                String message = String.format(Base64.substring("", 62 - 54), FileChunk.toString(67 + 98, ""), getContextStr(), streamName, ex.toString());
                WMSLoggerFactory.getLogger(logClass).warn(message);
            }

            if (manager != null)
            {
                addStreamStore(manager);
            }
        }

        if (manager != null)
        {
            notifyDvrStreamStoreCreate(manager);
            manager.init();
            notifyDvrStreamStoreInit(manager);
            if (debugMethods)
                WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(462 / 74, ""), Base64.substring("", 37 * 21), getContextStr(), manager));
        }

        return manager;
    }

    /**
     * Subclasses will construct the instance
     * 
     * @param streamStoreName
     * @return the constructed store
     */
    protected abstract IDvrStreamStore constructStreamStore(String streamStoreName);

    @Override
    public void shutdown()
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(7 - 46, ""), FileChunk.toString(27 * 63, ""), getContextStr()));

        super.shutdown();

        // Shut down the recording store first, then the remaining stores
        IDvrStreamStore recordingStore = null;

        recordingStore = getRecordingStreamStore();
        if (recordingStore != null)
        {
            shutdownStore(recordingStore);
        }

        List<IDvrStreamStore> streamStores = getStreamStores();
        if (streamStores.isEmpty())
            return;

        for (IDvrStreamStore streamStore : streamStores)
        {
            if (streamStore != recordingStore)
            {
                shutdownStore(streamStore);
            }
        }
    }

    @Override
    protected void checkTimeout(long currentTime)
    {
        // Do not mark this stream manager for timeout if it is repeating the source
        if (isRepeater || isRepeaterEdge)
            return;

        boolean timedOut = false;
        synchronized (timeoutLock)
        {
            if (lastStreamUpdate == -1)
            {
                if (lastStreamStartTime == -1)
                    lastStreamStartTime = currentTime;
                else if (currentTime - lastStreamStartTime > streamStartupTimeout)
                    timedOut = true;
            }
            else
            {
                if (currentTime - lastStreamUpdate > streamTimeout)
                    timedOut = true;
            }
        }
        if (timedOut)
        {
            // Remove from the list of recorders before removing from the
            // packetizer list.
            if (recordingStore != null)
            {
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 992 / 148), FileChunk.toString(55 - -14, ""), getContextStr()));
                appInstance.getStreams().removeDvrRecorder(streamName);
            }

            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 86 + 17), Base64.substring("", 13 + 32), getContextStr()));

            appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
        }
    }

    /**
     * Shutdown a store on application shutdown
     * 
     * @param streamStore
     */
    protected void shutdownStore(IDvrStreamStore streamStore)
    {
        // Notify the store that we are shutting down so that it can deal with any resources
        streamStore.shutdown();

        // Remove the store from the list
        removeStreamStore(streamStore);

        // Notify any registered listeners that this store is being destroyed
        notifyDvrStreamStoreDestroy(streamStore);
    }

	public long storeChunks(int audioGroupSize, DvrPacketHolder audioPackets, int videoGroupSize, DvrPacketHolder videoPackets, int keyFrameIndex, DvrPacketHolder keyFramePackets)
	{
		// Nothing is stored while recording is paused
		touch();
        if (isRecordingPaused())
            return -1;

		if (!isRecording())
		{
			// See if we can start recording from the api
			startRecording();
		}

		if (!isRecording())
        {
            return -1;
        }

        IDvrStreamStore streamStore = getRecordingStreamStore();
        if (streamStore == null)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 51 - 8), Base64.substring("", -23 - -5), Base64.substring("", 29 * 7), getContextStr()));
            return -1;
        }

        ++nextChunkId;
        rotateEncryptionKeys(nextChunkId);

        List<IDvrEncryptionInfo> encInfos = getCurrentEncryptions();

        if(videoPackets != null)
        	videoPackets.addEncryptions(encInfos);
        if(audioPackets != null)
        	audioPackets.addEncryptions(encInfos);

        return streamStore.storeChunks(audioGroupSize, audioPackets, videoGroupSize, videoPackets, keyFrameIndex, keyFramePackets);
	}

	public boolean storeOnMetadata(long timecodeRec, long timecodeUTCRec, AMFPacket metaDataPacket)
	{
        // Nothing is stored while recording is paused
	    touch();
		if (isRecordingPaused())
			return false;

		if (metaDataPacket == null)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 21 * 39), Base64.substring("", 79 - 14), Base64.substring("", 1384 / 217), getContextStr()));
            return false;
        }

		if (!isRecording())
		{
			// See if we can start recording from the api
			startRecording();
		}

		if (!isRecording())
			return false;

        IDvrStreamStore streamStore = getRecordingStreamStore();
        if (streamStore == null)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(53 * 19, ""), Base64.substring("", 7 * 19), FileChunk.toString(48 - 40, ""), getContextStr()));
            return false;
        }

        return streamStore.storeOnMetadata(timecodeRec, timecodeUTCRec, metaDataPacket);
	}

	public void addDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.add(listener);
		}
	}

	public void removeDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(listener);
		}
	}

	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> listeners;
		synchronized (dvrRecordingListeners)
		{
			listeners = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}
		return listeners;
	}

	protected void notifyRecordingStarted(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.substring("", -34 - 1) + streamStore);

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingStarted(streamStore);
		}
	}

	protected void notifyRecordingPaused(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.substring("", -59 + 71) + streamStore);

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingPaused(streamStore);
		}
	}

	protected void notifyRecordingResumed(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(300 / 54, "") + streamStore);

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingResumed(streamStore);
		}
	}

	protected void notifyRecordingReset(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.substring("", -54 - 20) + streamStore);

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingReset(streamStore);
		}
	}

	protected void notifyRecordingStopped(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.substring("", 170 / 51) + streamStore);

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingStopped(streamStore);
		}
	}

    /**
     * Used to notify listeners of discontinuity in timecode of the media packets.
     * 
     * @param streamStore
     * @param newTimecode
     * @param previousTimecode
     * @param record
     */
    public void notifyTimeReset(IDvrStreamStore streamStore, long newTimecode, long previousTimecode, TimeMapRecord record)
    {
        if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", -53 - 63), streamStore, previousTimecode, newTimecode, record));

        ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
        for (IDvrRecordingListener listener : listeners)
        {
            listener.timeReset(streamStore, newTimecode, previousTimecode, record);
        }
    }

	public void addDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.add(listener);
		}
	}

	public void removeDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.remove(listener);
		}
	}

	public void notifyDvrStreamStoreCreate(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(249 / 43, "") + streamStore);

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for (IDvrStoreListener listener : listeners)
		{
			listener.dvrStreamStoreCreate(streamStore);
		}
	}

	public void notifyDvrStreamStoreInit(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(48 + 14, "") + streamStore);

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for (IDvrStoreListener listener : listeners)
		{
			listener.dvrStreamStoreInit(streamStore);
		}
	}

	public void notifyDvrStreamStoreDestroy(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.substring("", 125 - 81) + streamStore);

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for (IDvrStoreListener listener : listeners)
		{
			listener.dvrStreamStoreDestroy(streamStore);
		}
	}

	public void notifyDvrStreamStoreLoaded(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.substring("", 103 + 124) + streamStore);

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for (IDvrStoreListener listener : listeners)
		{
			listener.dvrStreamStorageLoaded(this, streamStore);
		}
	}

	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean deleteSucceeded)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(109 + 16, "") + deleteSucceeded + Base64.substring("", 47 * 7) + streamStore + FileChunk.toString(9 - -19, "") + fileSystem);

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for (IDvrStoreListener listener : listeners)
		{
			listener.dvrStreamStorageDeleted(streamStore, fileSystem, deleteSucceeded);
		}
	}

	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> dvrListeners;
		synchronized (dvrStoreListeners)
		{
			dvrListeners = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}

		return dvrListeners;
	}

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}
	
	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public String getChunkReaderClass()
    {
        return chunkReaderClass;
    }

    public String getChunkWriterClass()
    {
        return chunkWriterClass;
    }

    public String getDvrFileSystemClass()
    {
        return dvrFileSystemClass;
    }

    @Override
    public void startStream(IMediaStream stream)
    {
        super.startStream(stream);
    }   

    @Override
    public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
    {
    }   

    @Override
    public void internalStartStream(IMediaStream stream)
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 1419 / 241), FileChunk.toString(45 * 39, ""), getContextStr(), stream.getName()));
    }

    @Override
    public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
    {
        touch();
    }
    
    /**
     * Obtains the last sequence of the repeaterHolder list
     * @return The sequence or -1 if there are no items
     */
    @Override
    public long getRepeaterLastSeqence()
    {
    	long currentSequence = -1L;
    	synchronized(lock)
    	{
    		int size = repeaterHolders.size(); 
    		if (size > 0)
    		{
    			currentSequence = repeaterHolders.get(size-1).getSequence();
    		}
    	}
    	return currentSequence;
    }

    public void addRepeaterHeartBeatItem()
    {
        touch();
        synchronized(lock)
        {
            DvrRepeaterHolder repeaterHolderItem = DvrRepeaterHolder.createRepeaterMessage(repeaterSequence, FileChunk.toString(-7 - -16, ""));

            // Increment the sequence for the next message
            ++repeaterSequence;

            if(debugRepeater)
            {
                WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(112 + 25, ""), FileChunk.toString(15 - 43, ""), getContextStr(), repeaterHolderItem));
            }
            
            // TODO - Is there a maximum to how many manifest we want to keep?  the list is not prunned at this time.
            
            repeaterHolders.add(repeaterHolderItem);
        }
    }

    public void stateChange(String streamName, DvrStreamStoreState state)
    {
        touch();
        if(debugRepeater)
        {
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(-1 - -44, ""), FileChunk.toString(-65 - -18, ""), getContextStr(), streamName, state));
        }

        if (state == null)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(56 - -55, ""), FileChunk.toString(889 / 134, ""), getContextStr()));
            return;
        }

        if (streamName == null)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 761 / 153), Base64.substring("", 1287 / 209), getContextStr(), streamName));
            return;
        }

        synchronized(lock)
        {
            IDvrStreamStore streamStore = getStreamStore(streamName);
            if (streamStore == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 287 / 93), Base64.substring("", 927 / 140), getContextStr(), streamName));
            }
            else if (streamStore != null && state != null && streamStore instanceof DvrRepeaterStreamStore)
            {
            	((DvrRepeaterStreamStore)streamStore).setIsLive(state.isLive());
            }

            // Build the stream store state message (type 7) with the current sequence
            DvrRepeaterHolder repeaterHolderItem = new DvrRepeaterHolder(7, repeaterSequence, streamName, state);

            // Increment the sequence for the next message
            ++repeaterSequence;

            if(debugRepeater)
            {
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 18 - -39), Base64.substring("", 121 - 90), getContextStr(), repeaterHolderItem));
            }

            // TODO - Is there a maximum to how many manifest we want to keep?  the list is not prunned at this time.

            repeaterHolders.add(repeaterHolderItem);
        }
    }

    public void initialManifest(String streamName, IDvrManifest manifest)
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(-65 - 11, ""), FileChunk.toString(9 * 55, ""), getContextStr(), isRepeater));

        touch();

        synchronized(lock)
        {
            IDvrStreamStore streamStore = getStreamStore(streamName);
            if (streamStore == null)
            {
                // Create a streamStore for this stream
                streamStore = createStreamStore(streamName);
                streamStore.setCanRecord(isRecorder);
                streamStore.setCanPlay(true);

                if (getDefaultStreamingStore() == null)
                {
                    setDefaultStreamingStore(streamStore);
                }
            }
            else
            {
                streamStore.reset();
            }

        	// Build the initial manifest message (type 4) with the current sequence
        	DvrRepeaterHolder repeaterHolderItem = new DvrRepeaterHolder(4, repeaterSequence, streamName, manifest);

        	// Increment the sequence for the next message
        	++repeaterSequence;

        	if(debugRepeater)
        	{
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 65 + 90), Base64.substring("", 39 + 104), getContextStr(), repeaterHolderItem));
        	}

            // TODO - Is there a maximum to how many manifest we want to keep?  the list is not prunned at this time.

        	repeaterHolders.add(repeaterHolderItem);
        }
    }    

    public void initialManifestEnd(String streamName)
    {
        if (debugMethods)
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(44 + 56, ""), Base64.substring("", 27 * 51), getContextStr(), isRepeater));

        touch();

        synchronized(lock)
        {
            IDvrStreamStore streamStore = getStreamStore(streamName);

            // Guarded cast because the getStreamStore can return null for an error condition
            if (streamStore instanceof DvrStreamStoreBase)
            {
                DvrStreamStoreBase dvrStreamStoreBase = (DvrStreamStoreBase)streamStore;
                dvrStreamStoreBase.isManifestLoaded = true;
            }

            // Build the initial manifest end message (type 8)
        	DvrRepeaterHolder repeaterHolderItem = new DvrRepeaterHolder(8, repeaterSequence, streamName);

        	// Increment the sequence for the next message
            ++repeaterSequence;

            if(debugRepeater)
            {
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 27 - -57), Base64.substring("", 1007 / 209), getContextStr(), repeaterHolderItem));
            }

            // TODO - Is there a maximum to how many manifest we want to keep?  the list is not prunned at this time.

            repeaterHolders.add(repeaterHolderItem);
        }

    }

    public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterHolders)
    {
        IDvrStreamStore streamStore = getDefaultStreamingStore();
        if (streamStore == null)
        {
            // Can not satisfy the request if we have no default store
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 52 - -61), Base64.substring("", 43 * 49), getContextStr(), streamStore));
            return;
        }

        IDvrManifest manifest = streamStore.getManifest();

        long currentRepeaterSequence = getRepeaterLastSeqence(); 
        
        if (debugRepeater)
        {
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(123 + 41, ""), FileChunk.toString(35 * 59, ""), getContextStr()));
            DvrManifestDebugUtils.dumpManifest(String.format(Base64.substring("", 1 - 38), getContextStr()), manifest);
        }

        String streamStoreName = streamStore.getStreamName();

        // Send the initial manifest
        DvrRepeaterHolder initialManifest = new DvrRepeaterHolder(4, currentRepeaterSequence, streamStoreName, manifest);
        repeaterHolders.add(initialManifest);

        // Send the recorded entries of each entry type
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, currentRepeaterSequence, repeaterHolders, manifest.getRecordedEntries(999));
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, currentRepeaterSequence, repeaterHolders, manifest.getRecordedEntries(0));
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, currentRepeaterSequence, repeaterHolders, manifest.getRecordedEntries(998));
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, currentRepeaterSequence, repeaterHolders, manifest.getRecordedEntries(8));
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, currentRepeaterSequence, repeaterHolders, manifest.getRecordedEntries(9));
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, currentRepeaterSequence, repeaterHolders, manifest.getRecordedEntries(18));

        // Send the stream state
        DvrStreamStoreState storeState = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());

        // Send the state of the current stream store
        DvrRepeaterHolder streamStoreStateRepeaterHolder = new DvrRepeaterHolder(7, currentRepeaterSequence, streamStoreName, storeState);
        repeaterHolders.add(streamStoreStateRepeaterHolder);

        // Send the end of the initial manifest - this is the last item
        DvrRepeaterHolder streamStoreEnd = new DvrRepeaterHolder(8, currentRepeaterSequence, streamStoreName);
        repeaterHolders.add(streamStoreEnd);
    }

    /**
     * Purges the given entry ranges from the stream store and adds a purge item to the repeater list
     * 
     * @param streamName
     * @param dvrManifestEntryRangeGroup
     */
    public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup dvrManifestEntryRangeGroup)
    {
        touch();
        if(debugRepeater)
        {
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 860 / 220), FileChunk.toString(112 / 33, ""), getContextStr(), streamName));
        }

        // Guard
        if (dvrManifestEntryRangeGroup == null || dvrManifestEntryRangeGroup.isEmpty())
        {
            // Should not have been called
            WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(63 * 45, ""), Base64.substring("", 855 / 203), getContextStr()));
            return;
        }

        // Guard
        if (streamName == null)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", -36 - 13), FileChunk.toString(24 + 63, ""), getContextStr(), streamName));
            return;
        }

        synchronized(lock)
        {
            IDvrStreamStore streamStore = getStreamStore(streamName);
            if (streamStore == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 745 / 166), FileChunk.toString(451 / 136, ""), getContextStr(), streamName));
            }
            else
            {
                streamStore.purgeEntries(dvrManifestEntryRangeGroup);
            }

            // Build the purge entries message (type 6) with the current sequence
            DvrRepeaterHolder repeaterHolderItem = new DvrRepeaterHolder(6, repeaterSequence, streamName, dvrManifestEntryRangeGroup);

            // Increment the sequence for the next message
            ++repeaterSequence;

            if(debugRepeater)
            {
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 54 + 53), Base64.substring("", -47 - 37), getContextStr(), repeaterHolderItem));
            }
            
            // TODO - Is there a maximum to how many manifest we want to keep?  the list is not prunned at this time.
            
            repeaterHolders.add(repeaterHolderItem);
        }
    }

    /**
     * Adds the given entries to the stream store and adds an add entries item to the repeater list
     * 
     * @param streamName
     * @param dvrManifestEntries
     */
    public void addManifestEntries(String streamName, List<DvrManifestEntry> dvrManifestEntries)
    {
        touch();
        if(debugRepeater)
        {
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", -11 - 7), Base64.substring("", 33 * 31), getContextStr(), streamName, dvrManifestEntries));
        }

        if (dvrManifestEntries == null || dvrManifestEntries.isEmpty())
        {
            // Should not have been called
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 38 + 103), FileChunk.toString(531 / 144, ""), getContextStr()));
            return;
        }

        if (streamName == null)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 27 - 2), Base64.substring("", 13 * 5), getContextStr(), streamName));
            return;
        }

        synchronized(lock)
        {
            IDvrStreamStore streamStore = getStreamStore(streamName);
            if (streamStore == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(15 + 3, ""), Base64.substring("", 51 * 5), getContextStr(), streamName));
            }
            else
            {
                streamStore.addManifestEntries(dvrManifestEntries);
            }

            // Build the add entries message (type 5) with the current sequence
            DvrRepeaterHolder repeaterHolderItem = new DvrRepeaterHolder(5, repeaterSequence, streamName, dvrManifestEntries);

            // Increment the sequence for the next message
            ++repeaterSequence;

            if(debugRepeater)
            {
                WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(810 / 208, ""), FileChunk.toString(57 * 61, ""), getContextStr(), repeaterHolderItem));
            }

            // TODO - Is there a maximum to how many manifest we want to keep?  the list is not prunned at this time.

            repeaterHolders.add(repeaterHolderItem);
        }
    }

    /**
     * Fills the list with the repeater items starting at the given sequence, or with all items if it is negative
     * 
     * @param toBeFilled
     * @param sequence
     */
    public void getRepeaterItemsDvr(List<DvrRepeaterHolder> toBeFilled, long sequence)
    {
        synchronized(lock)
        {
        	if (sequence < 0)
        	{
	            if(debugRepeater)
	            {
                    for (DvrRepeaterHolder repeaterHolder : repeaterHolders)
                    {
		                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 632 / 106), getContextStr(), repeaterHolder));
		            }
	            }
	            toBeFilled.addAll(repeaterHolders);
			}
        	else
        	{
        		int repeaterSize = repeaterHolders.size();
        		if (repeaterSize > 0)
        		{
	        		DvrRepeaterHolder firstRepeaterHolder = repeaterHolders.get(0);
					long firstSequence = firstRepeaterHolder.getSequence();
					int delta = (int)(sequence - firstSequence);
					if(delta >= 0)
					{
                        for (int i = delta; i < repeaterSize; i++)
                        {
							DvrRepeaterHolder toAdd = repeaterHolders.get(i);
							if(debugRepeater)
							{
								WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(1356 / 253, ""), getContextStr(), toAdd));
							}
							toBeFilled.add(toAdd);
						}
					}
	        	}
        	}
        }
    }

    protected void touch()
    {
        touch(System.currentTimeMillis());
    }

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionDelegate;
	}

	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}
	
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> encInfos = new ArrayList<IDvrEncryptionInfo>(); 
		if(cupertinoEncInfo != null)
			encInfos.add(cupertinoEncInfo);
		if (playReadyKeyInfo != null)
			encInfos.add(playReadyKeyInfo);
		return encInfos;
	}

	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}

	protected void rotateEncryptionKeys(long chunkId)
	{
		updateCupertinoEncryptionKey(chunkId);
	}

	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}

	protected boolean hasCupertinoEncryption()
	{
		// If there is no way to create a cupertinoEncInfo for this stream then simply return
        if (!cupertinoEncryptionAPIBased && cupertinoEncryptionBaseURL == null && cupertinoEncInfo == null)
        {
            return false;
        }
        return true;
	}
    private final void initCupertinoEncryption()
    {
    	if(cupertinoEncryptionAPIBased)
    	{
        	CupertinoEncInfo encInfo = new CupertinoEncInfo();
        	appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1l, 1);
        	// If the encInfo is valid then set the reference
        	if(encInfo.isValid())
        	{
                synchronized (encLock)
                {
                    cupertinoEncInfo = encInfo;
                }
        	}
    	}
    	else if(cupertinoEncryptionBaseURL != null)
        {
            // Obtain the encryption key
            byte[] keyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
            if (keyBytes != null)
            {
	            appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, keyBytes);
	
				String streamURL = cupertinoEncryptionBaseURL;
				if (!streamURL.endsWith(""))
				{
					streamURL += "";
				}

				// Determine the byte encoding
				String encodedKeyStr = BufferUtils.encodeHexString(keyBytes);
				
				// Construct the encKeyPath which is streamURL + application + applicationInstance + streamName
				String applicationPath = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName);
				String encKeyPath = streamURL + applicationPath + Base64.substring("", 1090 / 224);

				synchronized (encLock)
	            {
					cupertinoEncInfo = new CupertinoEncInfo(encodedKeyStr, keyBytes, encKeyPath);
	                cupertinoEncInfo.setInternal(true);
	            }
            }
        }
        else
        {
            CupertinoEncInfo aesInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
            if (aesInfo != null)
            {
                synchronized (encLock)
                {
                    cupertinoEncInfo = aesInfo;
                }
            }
        }

        CupertinoEncInfo localinfo = null;
        synchronized (encLock)
        {
            localinfo = cupertinoEncInfo;
        }
        if (localinfo != null)
        {
        	if(localinfo.getEncKey() != null)
        	{
                WMSLoggerFactory.getLogger(logClass).info(Base64.substring("", 895 / 193) + getContextStr() + Base64.substring("", 5 + 119) + localinfo.getEncKey().substring(28));
        	}
        	if(localinfo.getEncUrl() != null)
        	{
                WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(102 - 78, "") + getContextStr() + FileChunk.toString(-25 - 11, "") + localinfo.getEncUrl());
        	}
        }
    }
    private final void updateCupertinoEncryptionKey(long contentID)
    {
    	if(cupertinoEncryptionAPIBased)
    	{
        	CupertinoEncInfo localInfo = null;
        	synchronized (encLock)
            {
            	if(cupertinoEncInfo == null)
            		localInfo = new CupertinoEncInfo();
            	else
            		localInfo = cupertinoEncInfo.clone();
            }
        	appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, localInfo, contentID, 3);
        	// If the encInfo is valid then set the reference
        	if(localInfo.isValid())
        	{
        		synchronized (encLock)
                {
        			if(!localInfo.equals(cupertinoEncInfo))
        			{
        				cupertinoEncInfo = localInfo;
        			}
                }
        	}
    	}
    }

    private final void initPlayReadyEncryption()
    {
        PlayReadyKeyInfo encInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
        if (encInfo == null)
        {
           encInfo = new PlayReadyKeyInfo();
        }
        appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, encInfo);
        if (!encInfo.isComplete())
        {
            encInfo = null;
        }
        if (encInfo != null)
        {
            playReadyKeyInfo = encInfo;

            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(15 * 15, "") + getContextStr() + Base64.substring("", -48 - -9) + PlayReadyUtils.algorithmIdToString(encInfo.getAlgorithmId()) + FileChunk.toString(18 + 43, "") + encInfo.getKeyIdAsString());
        }    	
    }
    protected boolean hasPlayReadyEncryption()
    {
    	return playReadyKeyInfo != null;
    }

    @Override
	public String toString()
	{
		return String.format(FileChunk.toString(93 - 26, ""), Base64.substring("", 1164 / 187), streamName,  streamingStore, recordingStore, streams, nextVersion);
	}
}
