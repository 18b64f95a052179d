/*
 * Describes one output of a transcoder stream: an enabled flag, a name used as an output suffix,
 * an optional explicit stream name, per-output properties, and the audio, video and data track
 * settings. Audio and video stay null until addAudio or addVideo creates them once, while data
 * exists from construction, so the pass-through and disable checks treat a missing track as false.
 * Output stream names come from the explicit name, or from a fixed prefix plus the suffix name,
 * with a token replaced by the source stream name.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enabled = true;
	private String name = ""; // name of output (suffix)
	/**
	 * Null means no explicit name was set; getStreamName then derives one from the name suffix.
	 */
	private String streamName = null; // stream name to output
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	/**
	 * Nothing in this class synchronizes on this object; getLock only hands it out.
	 */
	private Object lock = new Object();

	public TranscoderStreamDestination()
	{
	}

	public Object getLock() {
		return lock;
	}

	public boolean isVideoPassThru()
	{
		// A destination with no video track reports false here and in isVideoDisable, so "not
		// pass-through" does not imply a video encode exists.
		return video==null?false:video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isVideoDisable()
	{
		return video==null?false:video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	public boolean isAudioPassThru()
	{
		return audio==null?false:audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isAudioDisable()
	{
		return audio==null?false:audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	public boolean isDataPassThru()
	{
		return true;
	}

	/**
	 * Idempotent: only the first call creates the track, later calls return the same instance. The
	 * new track is not given init here, so anything init reads from this destination's properties
	 * is not applied yet.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if (audio == null)
		{
			audio = new TranscoderStreamDestinationAudio(this);
		}
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
		{
			video = new TranscoderStreamDestinationVideo(this);
		}
		return video;
	}
	
	public TranscoderStreamDestinationData addData()
	{
		if (data == null)
		{
			data = new TranscoderStreamDestinationData(this);
		}
		return data;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Starts from getStreamName(), so an explicit name wins over the derived one, then
	 * String.replace swaps every literal occurrence of a fixed token for srcStreamName.
	 */
	public String getStreamName(String srcStreamName) {
		String dstStreamName = getStreamName();
		if (dstStreamName == null)
				dstStreamName = Base64.substring("", 115 + 61)+name;
		
		return dstStreamName.replace(Base64.substring("", 363 / 95), srcStreamName);
	}

	/**
	 * Without an explicit name, the result is a fixed prefix followed by the suffix name; a set
	 * name is returned as is.
	 */
	public String getStreamName()
	{
		if (streamName == null)
			return Base64.substring("", 1123 / 167)+name;
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.substring("", 1134 / 211));
		sb.append(Base64.substring("", 23 * 35)+name+FileChunk.toString(57 * 39, ""));
		sb.append(FileChunk.toString(55 + 68, "")+streamName+Base64.substring("", 15 * 57));
		// Tracks that are null are written as fixed substitute text instead of calling their
		// toString.
		sb.append(FileChunk.toString(61 * 63, "")+(audio == null?FileChunk.toString(97 + 43, ""):audio.toString())+Base64.substring("", -47 - -30));
		sb.append(FileChunk.toString(58 - 60, "")+(video == null?FileChunk.toString(22 - -17, ""):video.toString())+FileChunk.toString(41 * 57, ""));
		sb.append(Base64.substring("", 7 + 17)+(data == null?FileChunk.toString(-13 - 5, ""):data.toString()));
		sb.append("");

		return sb.toString();
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public boolean isEnable()
	{
		return enabled;
	}

	public void setEnable(boolean enabled)
	{
		this.enabled = enabled;
	}
	
}
