package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Discovers the archived DVR recordings of a stream and loads their versions. Folders that cannot be
 * loaded are renamed out of the way so that they are not cataloged again.
 */
public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
    private static final Class<DvrRecordingsLoader> logClass = DvrRecordingsLoader.class;
    /** The DvrStreamManager where this instance belongs */
    protected IDvrStreamManager             dvrMgr;
    /** The base name of the stream being loaded */
    protected String                        streamName;
    /** The application instance associated to this stream */
    protected IApplicationInstance          appInstance;
    /** Stream Version Handler */
    protected IDvrStreamVersionHandler      streamVersionHandler;
    /** Storage major dir for DVR operations */
    protected String                        dvrStorageDir;
    /** The dvr fs where dvr information are stored */
    protected String                        fileSystemClass;

    /**
     * Initializes the load for the associated dvr manager.
     * @param dvrMgr the dvrManager to associate dvr recordings load operation.
     */
    public void init(IDvrStreamManager dvrMgr)
    {
        // copy in references
        this.dvrMgr = dvrMgr;
        this.streamName = dvrMgr.getStreamBaseName();
        this.appInstance = dvrMgr.getApplicationInstance();
        this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
        this.dvrStorageDir = dvrMgr.getDvrStorageDir();
        this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
    }

    /**
     * Automates archived recordings discovery. Before any DVR interaction this method should be called.
     */
    public void loadArchivedRecordings()
    {
        // Is there such media storage on disk?
        if (!doesStorageLocationExists())
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(-47 - 2, ""), Base64.substring("", 73 + 41), appInstance.getContextStr(), getDvrStorageDirectory()));
        }
        // Discover the recordings
        SortedMap<String, SortedSet<Integer>> streams = discoverStreams();
        for (Map.Entry<String, SortedSet<Integer>> stream : streams.entrySet())
        {
            String streamBaseName = stream.getKey();
            SortedSet<Integer> streamVersions = stream.getValue();
            // Should load this stream?
            if (!shouldLoadStream(streamBaseName, streamVersions))
            {
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 514 / 102), FileChunk.toString(25 + 90, ""), appInstance.getContextStr(), streamBaseName));
                continue;
            }
            // Attempt to load fs
            loadStreamVersions(streamVersions);
        } // end for
    }

    /**
     * Evaluates if exist a storage directory.
     * @return true, if it was found
     */
    protected boolean doesStorageLocationExists()
    {
        // Check for existance
        IDvrFileSystem dvrFs = DvrFileSystemFactory.createInstance(appInstance, this.getFileSystemClass(), this.getDvrStorageDirectory(), "");
        if (dvrFs == null)
        {
            return false;
        }
        return dvrFs.exists("");
    }

    /**
     * Loads the versions of the stream and then selects the stores used for recording and playing.
     *
     * @param streamVersions the SortedSet's versions where each element contains an Integer that refers to a version.
     */
    protected void loadStreamVersions(SortedSet<Integer> streamVersions)
    {
        // Lets handle the list of versions for the stream
        IDvrStreamVersionHandler streamVerHndlr = getStreamVersionHandler();
        // Iterator
        Iterator<Integer> it = streamVersions.iterator();
        while (it.hasNext())
        {
            Integer streamVersion = it.next();
            // Should attempt to load this movie version?
            if (!shouldLoadStreamVersion(streamName, streamVersion, streamVersions))
            {
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 45 * 61), Base64.substring("", 92 + 41), appInstance.getContextStr(), streamName, streamVersion));
                continue;
            }
            String storageName = streamName + "" + streamVersion;
            DvrManifestHolder dvrHolder = loadManifestHolder(storageName);
            if (dvrHolder == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 778 / 117), Base64.substring("", 17 * 25), appInstance.getContextStr(), streamName, streamVersion));
                continue;
            } // if

            // Handle this stream version
            streamVerHndlr.handleArchivedStream(dvrMgr, streamName, storageName, streamVersions, dvrHolder);
        }
        // Make sure there is a store
        if (!dvrMgr.getStreamStores().isEmpty() && streamVerHndlr != null)
        {
            // Do we have a recording stream store?
            if (dvrMgr.canRecord())
            {
                // Decide which is the recording stream store to use
                IDvrStreamStore store = streamVerHndlr.determineExistingStoreForRecording(dvrMgr, streamName);
                // Set it in if found
                if (store != null)
                {
                    // Set the found recording store
                    dvrMgr.setRecordingStreamStore(store);
                    // Set the default store if necessary
                    dvrMgr.setDefaultStreamingStore(store);
                }
            }
            // Decide which is the default stream store to use
            IDvrStreamStore store = streamVerHndlr.determineExistingStoreForPlaying(dvrMgr, streamName);
            // Set it in if found
            if (store != null)
            {
                // Set the default store if necessary
                dvrMgr.setDefaultStreamingStore(store);
            }
        } // end if
    }

    /**
     * Extended point for custom logic.
     *
     * Invoked before loading media version back into the system.
     *
     * @param streamBaseName the stream being managed.
     * @param streamVersions the versions of the stream.
     * @return true, to indicate that this instance will attempt to load directory information.
     */
    public boolean shouldLoadStream(String streamBaseName, SortedSet<Integer> streamVersions)
    {
        // Accept by default
        return true;
    }

    /**
     * Extended point for custom logic.
     *
     * Invoked before loading stream version back into the system.
     *
     * @param streamBaseName the stream being managed.
     * @param version its version
     * @param streamVersions the versions of the stream.
     * @return true, to indicate that this instance will attempt to load its directory information.
     */
    public boolean shouldLoadStreamVersion(String streamBaseName, Integer version, SortedSet<Integer> streamVersions)
    {
        // We do not perform any action, just return true
        return true;
    }

    /**
     * Discovers stream files and return information.
     */
    protected SortedMap<String, SortedSet<Integer>> discoverStreams()
    {
        // Base stream name mapped to its versions
        SortedMap<String, SortedSet<Integer>> associations = new TreeMap<String, SortedSet<Integer>>();
        // Load folder from appInstance. We expect to deal with several
        String dir = appInstance.getContextStr();
        // Obtain the filesystem
        IDvrFileSystem dvrFs = DvrFileSystemFactory.createInstance(appInstance, this.getFileSystemClass(), this.getDvrStorageDirectory(), dir);
        // For each file under that directory we will check its
        String[] files = dvrFs.listContainers();
        if (files != null && files.length > 0)
        {
            // Attempt to fill the tree
            for (String file : files)
            {
                // Is this movie for this stream?
                if (isValidStreamStoreName(streamName, file))
                {
                    int bitrate = -1;
                    String sBaseName = null;
                    boolean badFolder = false;
                    // Lets attempt to discover baseName and version
                    if (!dvrFs.doesStreamContainerExist(dir + "" + file + "" + FileChunk.toString(61 + 111, "")))
                    {
                        WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(25 * 35, ""), FileChunk.toString(59 * 53, ""), dir, file));
                        // Bad folder, lets move it out of the way
                        badFolder = true;
                    } // if
                    else
                    {
                        // Parse to this point
                        sBaseName = DvrStreamManagerUtils.parseVersionedStreamForBase(file);
                        if (sBaseName == null)
                        {
                            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 57 - 37), Base64.substring("", 24 + 119), dir, file));
                            // Bad folder, lets move it out of the way
                            badFolder = true;
                        } // if
                        else
                        {
                            // Parse to this point
                            bitrate = DvrStreamManagerUtils.parseVersionedStreamForVersion(file);
                            // Not parsed right
                            if (bitrate < 0)
                            {
                                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 35 * 49), FileChunk.toString(39 * 61, ""), dir, file));
                                // Bad folder, lets move it out of the way
                                badFolder = true;
                            } // if
                        } // else
                    } // else
                    // True on bad folder
                    if (badFolder)
                    {
                        // Rename it so that it is not cataloged again
                        handleBadDvrFolder(dvrFs, dir, file);
                        continue;
                    } // if
                    // Lets find it out, if this entry exists in the base name list
                    SortedSet<Integer> versions = associations.get(sBaseName);
                    // If null we should create it
                    if (versions == null)
                    {
                        versions = new TreeSet<Integer>();
                        associations.put(sBaseName, versions);
                    } // if
                    // Lets add this version
                    versions.add(bitrate);
                } // if
            } // for
        } // if
        return associations;
    }

    /**
     * Check if the current movie entry is valid. For name matter.
     * @param streamBaseName the base name of the stream
     * @param streamMovieFile the movie to check
     * @return true if it appears as own
     */
    protected boolean isValidStreamStoreName(String streamBaseName, String streamMovieFile)
    {
        // Must start with it
        if (streamMovieFile.startsWith(streamBaseName + ""))
        {
            int p = streamMovieFile.lastIndexOf("");
            if (p == -1)
            {
                return false;
            }
            return streamMovieFile.substring(p + 1).matches(FileChunk.toString(23 + 41, ""));
        } // if
        return false;
    }

    /**
     * Renames a DVR stream store folder that could not be loaded.
     *
     * @param dvrFs the filesystem
     * @param dir the dir in which is giving operation
     * @param badStoreMovieFile the folder being handled
     */
    protected void handleBadDvrFolder(IDvrFileSystem dvrFs, String dir, String badStoreMovieFile)
    {
        // Try to find out a name for that container
        String newContainerName = determineNewBadFolderName(dvrFs, badStoreMovieFile);
        // Log msg
        WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(700 / 168, ""), Base64.substring("", -4 - 27), dir, badStoreMovieFile, newContainerName));
        // Lets move it then
        if (!dvrFs.rename(badStoreMovieFile, newContainerName))
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 350 / 112), FileChunk.toString(35 - 9, ""), dir, badStoreMovieFile, newContainerName));
        }
    }

    /**
     * Determines a new name for a bad folder such that it contents can be renamed such that it does not get cataloged.
     * @param dvrFs the file system
     * @param badContainerName the container name that is giving us trouble.
     * @return the new name to which we would like to name {@code badContainerName} with.
     */
    protected String determineNewBadFolderName(IDvrFileSystem dvrFs, String badContainerName)
    {
        String decidedName = badContainerName + FileChunk.toString(45 - 2, "");
        // Does it exists?
        if (!dvrFs.exists(decidedName))
        {
            return decidedName;
        }
        // Decided name exists, this name is already used, lets try something else
        int version = 0;
        while (true)
        {
            // lets try using a version
            decidedName = badContainerName + Base64.substring("", 52 + 59) + version;
            // does this exists?
            if (!dvrFs.exists(decidedName))
            {
                return decidedName;
            }
            ++version;
        }
    }

    /**
     * Loads the manifest holder for the stream version and returns it to caller.
     *
     * @param storageName the stream version being located
     * @return the manifest holder or null.
     */
    private final DvrManifestHolder loadManifestHolder(String storageName)
    {
        DvrManifestHolder mholder = null;
        // Lets create a filesystem that will represent directory for this movie
        String movieSubDir = appInstance.getContextStr() + IDvrFileSystem.separator + storageName;
        IDvrFileSystem dvrFs = DvrFileSystemFactory.createInstance(appInstance, this.getFileSystemClass(), this.getDvrStorageDirectory(), movieSubDir);
        mholder = new DvrPrimaryManifestParser(appInstance, dvrFs).retrieveManifest();
        if (mholder != null)
        {
            // The properties are only read; the results are not used
            mholder.getPropertyBoolean(Base64.substring("", 124 + 8), false);
            mholder.getPropertyBoolean(FileChunk.toString(41 * 63, ""), false);

        } // if
        return mholder;
    }

    /**
     * Returns the current application instance
     *
     * @return the current application instance
     */
    public IApplicationInstance getAppInstance()
    {
        return appInstance;
    }

    /**
     * Returns the current streamVersionHandler
     *
     * @return the current streamVersionHandler
     */
    public IDvrStreamVersionHandler getStreamVersionHandler()
    {
        return streamVersionHandler;
    }

    /**
     * Sets the streamVersionHandler
     *
     * @param streamVersionHandler the streamVersionHandler to set
     */
    public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
    {
        this.streamVersionHandler = streamVersionHandler;
    }

    /*
     * (non-Javadoc)
     * @see com.lanteza.wms.dvr.IDvrRecordingsLoader#setDvrStorageDirectory(java.lang.String)
     */
    @Override
    public void setDvrStorageDirectory(String dvrStorageDir)
    {
        this.dvrStorageDir = dvrStorageDir;
    }

    /*
     * (non-Javadoc)
     * @see com.lanteza.wms.dvr.IDvrRecordingsLoader#getDvrStorageDirectory()
     */
    @Override
    public String getDvrStorageDirectory()
    {
        return dvrStorageDir;
    }

    /**
     * @param fileSystemClass the fileSystemClass to set
     */
    public void setFileSystemClass(String fileSystemClass)
    {
        this.fileSystemClass = fileSystemClass;
    }

    /**
     * @return the fileSystemClass
     */
    public String getFileSystemClass()
    {
        return fileSystemClass;
    }
}
