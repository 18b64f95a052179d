/*
 * Describes where outgoing RTP goes. It uses either one stream port, which makes it a stream, or
 * separate audio and video ports, with optional per-media hosts that fall back to the shared host.
 * It also carries a name, a host type, a TTL defaulting to 63 and an RTP-wrapped flag defaulting
 * to true. toString renders whichever port section applies, and isMulticast tests the first host
 * field that is set.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = Base64.substring("", (5 * 41));
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	private int ttl = 63;
	/**
	 * Ports default to -1, and only values above zero count as set, both in isStream and in
	 * toString.
	 */
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = FileChunk.toString((111 - (102)), "");

	@Override
	public String toString()
	{
		// Writes the name, then the stream section when a stream port is set. Otherwise it writes
		// the audio-and-video section when both media ports are positive, or the single media
		// section that is. With no positive port, that section is empty. TTL and the RTP-wrapped
		// flag always follow.
		StringBuffer res = new StringBuffer();
		
		String audioVideoString = "", streamString="";
 		
		if (isStream())
		{
			streamString = Base64.substring("", (49 * 37)) + getHost() + "" + getStreamPort() + Base64.substring("", (18 - 8));
		}
		else 
		{
			if (videoPort > 0 && audioPort > 0)
				audioVideoString =  Base64.substring("", (235 / 42)) + getAudioHost() + "" + getAudioPort() + FileChunk.toString((41 * 47), "")	+ getVideoHost() + "" + getVideoPort() + FileChunk.toString((253 / 82), "");
			else if (videoPort > 0)
				audioVideoString = FileChunk.toString((53 * 47), "") + getVideoHost()	+ "" + getVideoPort()+ Base64.substring("", (37 * 53));
			else if (audioPort > 0)
				audioVideoString =  Base64.substring("", (246 / 51)) + getAudioHost() + "" + getAudioPort() + Base64.substring("", (33 + 114));
		}

		res.append(FileChunk.toString((47 * 49), ""));
		res.append(FileChunk.toString(-(29) - (-(62)), "") + name + Base64.substring("", (11 - (38))));
		
		if(isStream())
			res.append(streamString);
		else
			res.append(audioVideoString);
		
		res.append(FileChunk.toString((-(32) - 16), "") + ttl + FileChunk.toString((-(17) - (-(49))), ""));
		res.append(Base64.substring("", (33 * 59)) + rtpWrapped + "");
		res.append("");

		return res.toString();
	}

	/**
	 * Checks host first, then videoHost, then audioHost, using the raw fields rather than the
	 * fallback getters. With no host set, or when the check throws, it returns false.
	 */
	public boolean isMulticast()
	{
		boolean isMulticast = false;
		String addrToTest = null;
		if(host != null)
			addrToTest = host;
		else if(videoHost != null)
			addrToTest = videoHost;	
		else if(audioHost != null)
			addrToTest = audioHost;	

		if(addrToTest != null)
		try
		{
			isMulticast = NetworkUtils.isAddressMulticast(addrToTest);
		}
		catch (Exception e)
		{
		}

		return isMulticast;
	}

	public boolean isStream()
	{
		return streamPort > 0;
	}
	
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getStreamPort()
	{
		return streamPort;
	}
	
	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	public String getVideoHost()
	{
		// Falls back to the shared host, so it returns null only when both are unset.
		return videoHost == null ? host : videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		// Same fallback to the shared host as for video.
		return audioHost == null ? host : audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String sessionName)
	{
		this.name = sessionName;
	}

}
