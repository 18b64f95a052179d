/*
 * Lets a live-play handler serve a stream that a media caster pulls in. During init it reads a
 * caster type from the parent stream's properties and looks up the matching caster definition on
 * the virtual host. Start, switch and close then register or unregister this player with the
 * application instance's caster stream map, but only when the parent is a media-caster play. Both
 * play overloads find the source stream by an id built from the parent's name, packetizer and
 * repeater, then hand it to the superclass. init must run before any other method, because it sets
 * the map and definition they use.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, used when the parent has no properties or the property is absent.
	 */
	protected String mediaCasterType = Base64.substring("", 1302 / 232);

	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
    @Override
    public void init(IMediaStream stream, MediaStreamMap streams)
    {
    	super.init(stream, streams);

    	WMSProperties properties = getParent().getProperties();
    	if(properties != null)
    	{
    		// The property value overrides the default only if it is set; otherwise the current
    		// type is passed back unchanged.
    		mediaCasterType = properties.getPropertyStr(FileChunk.toString(-28 - 31, ""), mediaCasterType);
    	}

    	IApplicationInstance appInstance = streams.getAppInstance();

    	mediaCasterStreams = appInstance.getMediaCasterStreams();

		// If no definition matches, init only logs an error and the field stays null for later
		// registration calls.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.substring("", 751 / 150) + mediaCasterType);
    }

	@Override
	public void startPlay()
    {
    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.toString(108 + 52, ""));

    	// Registration runs before the superclass starts playback, so the caster map knows the
    	// player first.
    	if (parent.isMediaCasterPlay())
    	{
    		mediaCasterStreams.registerPlayer(this, mediaCasterDef);
    	}
    	super.startPlay();
    }

	@Override
	public void switchPlay()
    {
    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.toString(93 - 10, ""));
    	if (parent.isMediaCasterPlay())
    	{
    		mediaCasterStreams.registerPlayer(this, mediaCasterDef);
    	}
    	super.switchPlay();
    }

    @Override
    public void close()
    {
    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.toString(7 * 17, ""));
    	// Unregistering happens only after the superclass has closed the play.
    	super.close();

    	if (parent.isMediaCasterPlay())
    	{
    		mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
    	}
    }

    /**
     * Returns 0 when no stream is registered under the computed id; otherwise the superclass plays
     * from that stream.
     */
    public int play(OutputStream outputStream, AMFObj command, AMFObj dataObj, AMFObj playNumber, long[] baseTime)
	{
		IMediaStream stream = getParent();
		String id = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream parentStream = getParent().getStreams().getStream(id);
		if (parentStream == null)
			return 0;

		return super.play(parentStream, outputStream, command, dataObj, playNumber, baseTime);
	}

	public boolean play()
	{
		IMediaStream stream = getParent();
		String id = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream parentStream = getParent().getStreams().getStream(id);
		// Same lookup as the stream-writing overload, reported as false instead of 0.
		if (parentStream == null)
			return false;

		return super.play(parentStream);
	}
}
