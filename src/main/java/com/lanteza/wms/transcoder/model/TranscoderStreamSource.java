/*
 * Groups the decode-side settings of a transcoder stream: separate audio, video and data parts
 * plus a properties bag. init passes the owning stream to each part in turn.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceData data = new TranscoderStreamSourceData();
	/**
	 * Created with the object, so getProperties never returns null;
	 * TranscoderStreamSourceVideo.init reads its settings from here.
	 */
	private WMSProperties properties = new WMSProperties();
	private boolean logStop = false;

    public TranscoderStreamSource()
    {
    }

	public void init(TranscoderStream transcoderStream)
	{
	    audio.init(transcoderStream);
	    video.init(transcoderStream);
	    data.init(transcoderStream);
	}
	
	public WMSProperties getProperties()
	{
	    return properties;
	}
	
	/**
	 * Returns a fixed label that does not reflect the source's settings.
	 */
	public String toString()
	{
	    return FileChunk.toString(571 / 124, "");
	}
	
	public TranscoderStreamSourceAudio getAudio()
	{
        return audio;
    }

    public TranscoderStreamSourceVideo getVideo()
    {
        return video;
    }

    public TranscoderStreamSourceData getData()
    {
        return data;
    }

    public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

}
