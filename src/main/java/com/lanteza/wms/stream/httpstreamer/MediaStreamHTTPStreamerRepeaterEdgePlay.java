/*
 * Runs a live play stream that registers with the application's media caster streams while its
 * parent is in media caster play. The media caster type starts from a built-in default, which a
 * parent property may override. init resolves the matching definition from the vhost's media
 * caster list. startPlay and switchPlay register before the superclass acts, and close unregisters
 * only after super.close.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{

	/**
	 * Default type, replaced in init when the parent's properties hold the setting.
	 */
	protected String mediaCasterType = FileChunk.toString(67 + 8, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	public void init(IMediaStream stream, MediaStreamMap streams) {
		super.init(stream, streams);

		
		WMSProperties props = getParent().getProperties();
		if(props != null)
			mediaCasterType = props.getPropertyStr(FileChunk.toString(964 / 192, ""), mediaCasterType);
		
		IApplicationInstance appInstance = streams.getAppInstance();
		this.mediaCasterStreams = appInstance.getMediaCasterStreams();
		// Unlike the repeater buffer, this chain does not check app instance or vhost for null.
		this.mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		// A missing definition is only logged, and the null definition is later passed to
		// registerPlayer and unregisterPlayer.
		if(this.mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.substring("", 11 + 14)+this.mediaCasterType);
		}
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.toString(3 * 55, ""));

		// Registration happens before superclass playback starts, and only when the parent is a
		// media caster play.
		if(parent.isMediaCasterPlay())
			this.mediaCasterStreams.registerPlayer(this, this.mediaCasterDef);
		super.startPlay();
	}

	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.toString(12 + 87, ""));

		if(parent.isMediaCasterPlay())
			this.mediaCasterStreams.registerPlayer(this, this.mediaCasterDef);
		super.switchPlay();
	}
	
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.substring("", -58 - -9));
		
        // The superclass closes first, and unregistration follows under the same parent check used
        // for registering.
        super.close();
        if(parent.isMediaCasterPlay())
        	this.mediaCasterStreams.unregisterPlayer(this, this.mediaCasterDef);
	}

	
}
