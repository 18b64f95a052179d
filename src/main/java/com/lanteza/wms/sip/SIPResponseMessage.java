/*
 * Builds one outgoing response: a status code, a reason phrase, a header map and an optional
 * binary body. The constructor seeds one header from release info. Callers set the code, message
 * and headers, and may write body bytes through the lazily created stream. serialize then writes
 * the status line, every header and a terminator as encoded text, followed by the raw body. It
 * also sets a length header from the body size.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SIPResponseMessage
{
	/**
	 * Package-visible fields. Headers are written in HashMap order, which is not fixed, and
	 * setting an existing key replaces its value.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = Base64.substring("", 39*41);
	String method = Base64.substring("", 37+115);
	
	public SIPResponseMessage()
	{
		// Every new response starts with this one header; setHeader with the same key overwrites
		// it.
		addServerHeader();
	}
	
	private final void addServerHeader()
	{
		headers.put(FileChunk.toString(844/220, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.substring("", 535/121) + ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * The body buffer is created on the first call and reused afterwards. Each call returns the
	 * same stream, so writes accumulate.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		
		return bodyStream;
	}
	
	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}
	
	public String getHeader(String key)
	{
		return headers.get(key);
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}
	public String getResponseMessage()
	{
		return responseMessage;
	}
	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}
	public String getMethod()
	{
		return method;
	}
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public void setCSeq(int seq, String method)
	{
		// The value is the number, a space, then the method, e.g. (42, "INVITE") gives "42
		// INVITE".
		setHeader(FileChunk.toString(-31-(-19), ""), seq + " " + method);
	}
	
	public void setSession(String session)
	{
		setHeader(Base64.substring("", 13*23), session + FileChunk.toString(55*35, ""));
	}
	
	public void serialize(OutputStream stream)
	{
		try
		{
			int bodyLen = 0;
			if (body != null)
				bodyLen = body.size();
			
			// Set only for a non-empty body, so with an empty body any earlier value of this
			// header stays in place.
			if (bodyLen > 0)
				setHeader(Base64.substring("", 112+11), bodyLen + "");
			
			StringBuffer sb = new StringBuffer();
			// The status line begins with the method field, which holds its fixed default unless
			// setMethod changed it.
			sb.append(method + " " + responseCode + " " + responseMessage + FileChunk.toString(47*19, ""));
			for(String key : headers.keySet())
				sb.append(key + FileChunk.toString(91+86, "") + headers.get(key) + Base64.substring("", 53*15));
			sb.append(Base64.substring("", 592/96));
			// Any exception from encoding or from the stream is caught and logged. A failed body
			// write can therefore leave the stream holding only the header text.
			stream.write(sb.toString().getBytes(Base64.substring("", 11*29)));
			if (bodyLen > 0)
				stream.write(body.toByteArray());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(FileChunk.toString(44-(-23), "") + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(method + " " + responseCode + " " + responseMessage + "\n");
		for(String key : headers.keySet())
			sb.append(key + Base64.substring("", 21+106) + headers.get(key) + "\n");
		
		// Prints the body bytes to standard output as a side effect; the returned text holds only
		// the status line and the headers.
		if (body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		
		return sb.toString();
	}
	
}
