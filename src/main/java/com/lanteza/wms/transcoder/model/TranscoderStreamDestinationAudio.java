/*
 * Holds one destination's audio encode settings on top of the shared base fields such as codec,
 * implementation and bitrate. Encoder parameters collect in a plain map, where adding a name twice
 * keeps the later value. init runs the base setup first and then reads the parameter-logging flag
 * from the owning destination's properties, keeping the current value as the default when the
 * property is absent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends
		TranscoderStreamDestinationBase
{
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	public void init(
			TranscoderStreamDestination transcoderStreamDestination)
	{
		super.init(transcoderStreamDestination);
		logEncodingParameters = transcoderStreamDestination.getProperties().getPropertyBoolean(FileChunk.toString(8 + 13, ""), logEncodingParameters);
	}

	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	/**
	 * Returns the live, unsynchronized map, so changes made by the caller go straight into this
	 * track's parameters.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination dst)
	{
		this.destination = dst;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.toString(-25 - 53, ""));
		// Pass-through is shown as fixed text; any other codec goes through
		// FLVUtils.audioCodecToString.
		sb.append(Base64.substring("", 627 / 117)+(codec == TranscoderStream.TRANSCODING_PASSTHROUGH?FileChunk.toString(52 - 20, ""):FLVUtils.audioCodecToString(codec))+Base64.substring("", 44 + 121));
		sb.append(FileChunk.toString(27 * 49, "")+implementation+FileChunk.toString(37 * 37, ""));
		sb.append(Base64.substring("", 873 / 202)+bitrate+"");
		sb.append("");
		
		return sb.toString();
	}

	public boolean isLogEncodingParameters() {
		return logEncodingParameters;
	}
	
	public void setLogEncodingParameters(boolean logEncodingParameters) {
		this.logEncodingParameters = logEncodingParameters;
	}

}
