/*
 * Holds per-application streaming settings and relays VOD lifecycle events to registered
 * listeners. init runs the base initialization, then reads each setting from the application
 * properties, passing the field's current value as the fallback, and finally derives
 * calculatePlaylistBitrates from the two calculated-bitrate flags. Listeners live in a set guarded
 * by its own monitor. Every notify method copies the set under that lock and calls the listeners
 * outside it, so a callback can add or remove listeners without disturbing the loop, and an
 * exception from one listener is logged without stopping the others.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Starting value of extXVersion when no property overrides it.
	 */
	public static final int EXTXVERSIONDEFAULT = 3;
	
	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	/**
	 * Derived again at the end of init from the two calculated-bitrate flags, so this initializer
	 * and any earlier setter call are replaced once init runs.
	 */
	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	private boolean relativePlaylistPlaylists = true;
	private int extXVersion = EXTXVERSIONDEFAULT;
	private boolean enableDataEvents = true;
	
	/**
	 * Fallback bitrates kept until init or a setter replaces them.
	 */
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	/**
	 * Both maxima stay zero unless a property or setter supplies a value.
	 */
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	private int bitrateAdjustmentFactor = 110;

	/**
	 * No playlist host domain is set unless the properties or a setter provide one.
	 */
	private String playlistHostDomain = null;
	private String playlistHostProtocol = FileChunk.toString(954/169, "");
	
	private String cacheControlPlaylist          = FileChunk.toString(41*11, "");
	private String cacheControlEncKey            = FileChunk.toString(535/152, "");
	private String cacheControlMediaChunk        = FileChunk.toString(-37-(-59), "");
	
	/**
	 * A HashSet keeps one entry per equal listener, so registering the same listener twice still
	 * produces one callback per event.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionNotifiers = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
    /**
     * Must run after construction and before the settings are read by callers, since every field
     * below may be replaced here.
     */
    @Override
    public void init(IApplicationInstance appInstance, HTTPStreamerItem streamerPacketizerNode)
    {
    	// Base initialization runs first, and the properties are then fetched from the base class.
    	super.init(appInstance, streamerPacketizerNode);
        WMSProperties props = getProperties();
    	
        // Each lookup passes the field's current value as the fallback argument, so defaults come
        // from the initializers above or from earlier setter calls.
        defaultVideoBitrate    = props.getPropertyInt(FileChunk.toString(22-(-3), ""), defaultVideoBitrate);
    	maxCalulatedVideoBitrate = props.getPropertyInt(FileChunk.toString(-30-(36), ""), maxCalulatedVideoBitrate);
    	defaultAudioBitrate= props.getPropertyInt(Base64.substring("",11*33), defaultAudioBitrate);
    	maxCalulatedAudioBitrate = props.getPropertyInt(Base64.substring("",200/56), maxCalulatedAudioBitrate);
    	bitrateAdjustmentFactor  = props.getPropertyInt(FileChunk.toString(-52-(10), ""), bitrateAdjustmentFactor);
    	// Boolean settings follow the same pattern as the numeric ones.
    	autoCreateMultibitratePlaylist = props.getPropertyBoolean(FileChunk.toString(711/106, ""), autoCreateMultibitratePlaylist);
    	useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.substring("",11*21), useCalculatedVideoBitrate);
    	useCalculatedAudioBitrate = props.getPropertyBoolean(Base64.substring("",23*29), useCalculatedAudioBitrate);
    	relativePlaylistPlaylists = props.getPropertyBoolean(FileChunk.toString(949/239, ""), relativePlaylistPlaylists);
    	enableDataEvents = props.getPropertyBoolean(Base64.substring("",721/168), enableDataEvents);
    	calculateCodecs = props.getPropertyBoolean(Base64.substring("",36-(-52)), calculateCodecs);
    	calculateResolution = props.getPropertyBoolean(FileChunk.toString(-66-(39), ""), calculateResolution);
    	playlistHostDomain = props.getPropertyStr(Base64.substring("",61*5), playlistHostDomain);
    	playlistHostProtocol = props.getPropertyStr(FileChunk.toString(196/37, ""), playlistHostProtocol);

    	// Three cache-control strings are read here, one each for playlist, encryption key and
    	// media chunk responses.
    	cacheControlPlaylist     = props.getPropertyStr(Base64.substring("",15*11), cacheControlPlaylist);
    	cacheControlEncKey       = props.getPropertyStr(Base64.substring("",915/217), cacheControlEncKey);
    	cacheControlMediaChunk   = props.getPropertyStr(Base64.substring("",723/152), cacheControlMediaChunk);
    	
    	// The version is read last among the settings, again falling back to the current field
    	// value.
    	extXVersion = props.getPropertyInt(Base64.substring("",47*33), extXVersion);
    	
    	// True when either flag is true: video false with audio true gives true, and only both
    	// false gives false.
    	calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
    }
    
    public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListener)
    {
    	// Adds under the set's monitor so registration cannot interleave with a snapshot copy.
    	synchronized (vodActionNotifiers) {
    		vodActionNotifiers.add(vodActionListener);
    	}
    }

    public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListener)
    {
    	// Returns true only when the listener was registered and is now removed.
    	boolean removed = false;
    	synchronized (vodActionNotifiers) {
    		removed = vodActionNotifiers.remove(vodActionListener);
    	}
    	return removed;
    }

    /**
     * Returns null rather than an empty list when nothing is registered, so every caller checks
     * for null before looping; the copy lets callbacks run without holding the lock.
     */
    private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners() {
        List<IHTTPStreamerCupertinoVODActionNotify> copy = null;
        synchronized(vodActionNotifiers) {
            // The copy is taken only when the set is non-empty, so an idle context allocates
            // nothing per event.
            if (vodActionNotifiers.size() > 0) {
                copy = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionNotifiers);
            }
        }
        return copy;
    }

    /**
     * Forwards all arguments unchanged to each listener's onCreate; call order follows HashSet
     * iteration, which is unspecified.
     */
    public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpAppContext, IHTTPStreamerSession httpSession, String queryStr, String baseFilePath, String serverType)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
        if (list == null)
            return;
        for (IHTTPStreamerCupertinoVODActionNotify l : list) {
            // Only Exception is caught, and it is logged per listener so the loop moves on; an
            // Error still propagates to the caller.
            try {
                l.onCreate(index, httpAppContext, httpSession, queryStr, baseFilePath, serverType);
            }
            catch(Exception e) {
                WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.substring("",69-26)+e.toString());
            }
        }
    }

    /**
     * Same snapshot, forward and log loop as the other notifiers, calling onInit.
     */
    public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpAppContext, IHTTPStreamerSession httpSession, String queryStr, String baseFilePath, String serverType)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
        if (list == null)
            return;
        for (IHTTPStreamerCupertinoVODActionNotify l : list) {
            try {
                l.onInit(index, httpAppContext, httpSession, queryStr, baseFilePath, serverType);
            }
            catch(Exception e) {
                WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.substring("",45*63)+e.toString());
            }
        }
    }

    /**
     * Same loop as the other notifiers, calling onOpen with the same six arguments.
     */
    public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpAppContext, IHTTPStreamerSession httpSession, String queryStr, String baseFilePath, String serverType)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
        if (list == null)
            return;
        for (IHTTPStreamerCupertinoVODActionNotify l : list) {
            try {
                l.onOpen(index, httpAppContext, httpSession, queryStr, baseFilePath, serverType);
            }
            catch(Exception e) {
                WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.substring("",-23-(63))+e.toString());
            }
        }
    }

    /**
     * Same loop as the other notifiers, calling onIndex with the same six arguments.
     */
    public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpAppContext, IHTTPStreamerSession httpSession, String queryStr, String baseFilePath, String serverType)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
        if (list == null)
            return;
        for (IHTTPStreamerCupertinoVODActionNotify l : list) {
            try {
                l.onIndex(index, httpAppContext, httpSession, queryStr, baseFilePath, serverType);
            }
            catch(Exception e) {
                WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.substring("",107+6)+e.toString());
            }
        }
    }

    /**
     * Called with the chunk being filled; each listener's onFillChunkStart receives the index, its
     * item and the playSingleItem flag.
     */
    public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean playSingleItem)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
        if (list == null)
            return;
        for (IHTTPStreamerCupertinoVODActionNotify l : list) {
            try {
                l.onFillChunkStart(index, indexItem, chunk, playSingleItem);
            }
            catch(Exception e) {
                WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.toString(74+(35), "")+e.toString());
            }
        }
    }

    /**
     * Counterpart of the chunk-start notifier, calling onFillChunkEnd with identical arguments.
     */
    public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean playSingleItem)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
        if (list == null)
            return;
        for (IHTTPStreamerCupertinoVODActionNotify l : list) {
            try {
                l.onFillChunkEnd(index, indexItem, chunk, playSingleItem);
            }
            catch(Exception e) {
                WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.toString(61*(27), "")+e.toString());
            }
        }
    }
    
    
    public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean playSingleItem, AMFPacket amfPacket, ID3Frames id3Frames)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
        if (list == null)
            return;
        for (IHTTPStreamerCupertinoVODActionNotify l : list) {
            try {
                // Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2
                // receive data packets; the rest are skipped without logging.
                if (l instanceof IHTTPStreamerCupertinoVODActionNotify2)
                    ((IHTTPStreamerCupertinoVODActionNotify2)l).onFillChunkDataPacket(index, indexItem, chunk, playSingleItem, amfPacket, id3Frames);
            }
            catch(Exception e) {
                WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.toString(101-(62), "")+e.toString());
            }
        }
    }    

    /**
     * Takes only the index, unlike the other notifiers, and calls onDestroy on each listener.
     */
    public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex index)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
        if (list == null)
            return;
        for (IHTTPStreamerCupertinoVODActionNotify l : list) {
            try {
                l.onDestroy(index);
            }
            catch(Exception e) {
                WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.toString(12-(-60), "")+e.toString());
            }
        }
    }
    
    
	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	/**
	 * Plain assignment, with no effect on any already decoded state.
	 */
	public void setAutoCreateMultibitratePlaylist(
			boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	/**
	 * Changing this after init leaves calculatePlaylistBitrates as init derived it; that flag has
	 * its own setter.
	 */
	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoOnly)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoOnly;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	/**
	 * Like the video flag, this does not recompute calculatePlaylistBitrates.
	 */
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioOnly)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioOnly;
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * A value set here is replaced by the derived value the next time init runs.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	/**
	 * Stored as given with no range check, so zero or negative values pass through.
	 */
	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	/**
	 * Stored as given; init may later replace it from properties.
	 */
	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	
	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	/**
	 * Stored without validation; the default is 110.
	 */
	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	/**
	 * Null is accepted and is also the starting value.
	 */
	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	/**
	 * Plain flag assignment, also read from properties in init.
	 */
	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	/**
	 * @return the calculateResolution
	 */
	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	/**
	 * @param calculateResolution the calculateResolution to set
	 */
	public void setCalculateResolution(boolean calculateResolution)
	{
		// Plain assignment; init may later replace it from properties.
		this.calculateResolution = calculateResolution;
	}

	/**
	 * @return the relativePlaylistPlaylists
	 */
	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	/**
	 * @param relativePlaylistPlaylists the relativePlaylistPlaylists to set
	 */
	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		// Plain assignment; init may later replace it from properties.
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}
	
	/**
	 * @return the playlistHostProtocol
	 */
	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	/**
	 * @param playlistHostProtocol the playlistHostProtocol to set
	 */
	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		// Accepts any string, including null, with no check.
		this.playlistHostProtocol = playlistHostProtocol;
	}
	
	/**
	 * @return the extXVersion
	 */
	public int getExtXVersion()
	{
		return extXVersion;
	}

	/**
	 * @param extXVersion the extXVersion to set
	 */
	public void setExtXVersion(int extXVersion)
	{
		// No range check is made on the version number.
		this.extXVersion = extXVersion;
	}

	/**
	 * Returns the flag read in init, true by default.
	 */
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist()
    {
        return cacheControlPlaylist;
    }

    /**
     * Replaced by the property value whenever init runs again with that key present.
     */
    public void setCacheControlPlaylist(String cacheControlPlaylist)
    {
        this.cacheControlPlaylist = cacheControlPlaylist;
    }

    public String getCacheControlEncKey()
    {
        return cacheControlEncKey;
    }

    /**
     * Stored as given; the encryption key header value can be null.
     */
    public void setCacheControlEncKey(String cacheControlEncKey)
    {
        this.cacheControlEncKey = cacheControlEncKey;
    }

    public String getCacheControlMediaChunk()
    {
        return cacheControlMediaChunk;
    }

    /**
     * Stored as given, with no check on its format.
     */
    public void setCacheControlMediaChunk(String cacheControlMediaChunk)
    {
        this.cacheControlMediaChunk = cacheControlMediaChunk;
    }
}
