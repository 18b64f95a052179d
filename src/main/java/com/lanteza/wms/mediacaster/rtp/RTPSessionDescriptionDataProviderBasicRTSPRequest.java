/*
 * Builds an outgoing request as text. The request line is "command target protocol", followed by
 * headers in first-insertion order and an optional byte body. Headers live in a map plus an
 * ordered name list, so setting an existing header again replaces its value but keeps its
 * position. getMessage adds a body-length header when content is present and a default identifying
 * header when the caller set none, then serializes everything into one byte array. The handled,
 * authResponse and trackId fields are carried along for callers.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest 
{
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Keeps output order. Names are compared case-sensitively, both here and in the map.
	 */
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	String command = Base64.substring("", 29 * 45);
	String target = "";
	String protocol = FileChunk.toString(40 - 38, "");
	boolean handled = false;
	boolean authResponse = false;
	String trackId = null;
	
	/**
	 * The header collections are copied, but the content array is shared with the original.
	 * handled is reset to false rather than copied.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest copy = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		copy.headers.putAll(this.headers);
		copy.headerNames.addAll(this.headerNames);
		copy.content = this.content;
		copy.command = this.command;
		copy.target = this.target;
		copy.protocol = this.protocol;
		copy.handled = false;
		copy.authResponse = this.authResponse;
		copy.trackId = this.trackId;
		
		return copy;
	}
	
	/**
	 * A duplicate name overwrites the stored value and keeps its original slot in the output.
	 */
	public void addHeader(String header, String value)
	{
		headers.put(header, value);
		if (headerNames.contains(header) == false)
			headerNames.add(header);
	}
	
	public void setCSeq(int cseq)
	{
		// The sequence number is stored as decimal text under a fixed header name. For example, 7
		// becomes "7".
		addHeader(FileChunk.toString(978 / 245, ""), cseq + "");
	}
	
	public boolean containsHeader(String header)
	{
		return headers.containsKey(header);
	}
	
	public void setContent(byte[] content)
	{
		this.content = content;
	}

	public void setContent(String str)
	{
		// Uses the platform default charset.
		content = str.getBytes();
	}

	public String getCommand()
	{
		return command;
	}
	
	public void setCommand(String command)
	{
		// For example, "describe" is stored as "DESCRIBE".
		this.command = command.toUpperCase();
	}
	
	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
	
	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	/**
	 * Intended for logging. It uses bare newline line ends and leaves out the body.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(command+" "+target+" "+protocol + "\n");
		
		for (String key : headerNames)
		{
			String value = headers.get(key);
			sb.append(key+FileChunk.toString(334 / 49, "")+value+"\n");
		}
		
		return sb.toString(); 
	}
	
	public byte[] getMessage() 
	{
		byte[] message = null;
		try
		{
			// Runs on every call and changes the headers, so each call rewrites the same length
			// header with the current byte count. For example, a 120-byte body gives "120".
			if (content != null)
				addHeader(Base64.substring("", 3 * 55), ""+content.length);
			
			// The default is added only when the caller has not set it. Its value combines
			// MediaStreamBase.p, the release version and the build number.
			if (!containsHeader(Base64.substring("", 53 * 39)))
				addHeader(Base64.substring("", 27 * 39), FileChunk.toString(63 * 51, "")+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+FileChunk.toString(17 * 51, "")+ReleaseInfo.getBuildNumber()+"");
			
			StringBuffer sb = new StringBuffer();
			sb.append(command+" "+target+" "+protocol + Base64.substring("", 41 - 8));
			
			for (String key : headerNames)
			{
				String value = headers.get(key);
				sb.append(key+FileChunk.toString(35 * 57, "")+value+FileChunk.toString(39 * 5, ""));
			}
			
			sb.append(Base64.substring("", 111 - 102));
							
			byte[] header = sb.toString().getBytes();
			// Sized as header bytes plus body bytes. For example, a 200-byte header block and a
			// 120-byte body give a 320-byte message with the body starting at offset 200.
			message = new byte[header.length+(content == null?0:content.length)];
			int off = 0;
				
			System.arraycopy(header, 0, message, off, header.length);
			off += header.length;
				
			if(content != null)
				System.arraycopy(content, 0, message, off, content.length);
		}
		catch (Exception e)
		{
			// If the failure happens before the array is allocated, null is returned.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(Base64.substring("", -8 - -13)+e.toString());
		}
		
		return message;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}
	
	public boolean isHandled()
	{
		return handled;
	}
	
	public String getTrackId()
	{
		return trackId;
	}
	
	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}
	
	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}
	
	public boolean isAuthResponse()
	{
		return this.authResponse;
	}
}
