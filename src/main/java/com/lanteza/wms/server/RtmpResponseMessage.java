/*
 * Collects an HTTP response before encoding: status code, a header map, a body stream and flags
 * read by RtmpResponseEncoder. The header map is created lazily with one of three default sets,
 * and whichever init runs first wins, because any later one sees an existing map and does nothing.
 * setHeader, setContentType and getHeaders create the default set, so initHeadersHTTP or
 * initHeadersMinimal must come before them to take effect. The body stream comes from the named
 * virtual host, or is a new in-memory stream when none is found, and listeners are told when a
 * write starts and stops.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayDynamicStreaming;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";
	
	public static final int HTTP_STATUS_SUCCESS			=	200;
	public static final int HTTP_STATUS_NOT_FOUND		=	404;
	public static final int HTTP_STATUS_REDIRECT		=	302;
	
	/**
	 * Null until the first init method, header setter or getHeaders call.
	 */
	private Map<String,String>              headers         = null;
	/**
	 * Null until the first body write or getOutputStream call, and again after clearBody.
	 */
	private IFasterByteArrayOutputStream    bodyStream      = null;
	private int                             responseCode    = HTTP_STATUS_SUCCESS;
	/**
	 * Records an explicit setResponseCode call, since the default 200 alone does not make the
	 * response valid.
	 */
	private boolean                         responseCodeSet = false;
	private int                             clientId        = -1;
	private IClient                         client          = null;
	private boolean                         didClose        = false; 
	private boolean                         immediateIdle   = false;
	private String                          vHostName       = "";
	private List<IResponseListener>		    responseListeners = new ArrayList<IResponseListener>();
	private boolean							sendBody = true;
	private String							protocolStr = Base64.substring("", 101 - 53);
	private boolean							addCRLF=false;
	/**
	 * -1 means no forced length; RtmpResponseEncoder writes a forced value in place of the body
	 * length.
	 */
	private long							forcedContentLength = -1;
	private boolean							sendHeader=true;
	
	public RtmpResponseMessage(String vhostName)
	{
		this.vHostName = vhostName;
	}
	
	/**
	 * Estimates the header block size without building it. The status line counts protocol string,
	 * space, code digits, space, and status text plus 2. Each non-null key and each non-null value
	 * adds its length plus 2, a length line counts only when the body is sent and a stream exists,
	 * and 4 more close the block. Example: an 8-character protocol string, code 200 and a
	 * 2-character status text give 8+1+3+1+2+2 = 17, and a 4-character key with a 10-character
	 * value adds 6+12 = 18.
	 */
	public int getHeaderSize()
	{
		int size = 0;
		size+=protocolStr.length()+1+String.valueOf(responseCode).length()+1;
		size+=HTTPUtils.statusCodeToStr(responseCode).length()+2;
		if(headers!=null)
		{
			String key=null;
			for(String thiskey:headers.keySet())
			{
				key=thiskey;
				if(key==null)
					continue;
				size+=key.length()+2;
				String value=headers.get(key);
				if(value==null)
					continue;
				size+=value.length()+2;
			}
		}
		if(sendBody && bodyStream!=null)
			size+=FileChunk.toString(17 - -30, "").length()+String.valueOf(bodyStream.size()).length()+2;
		size+=4;
		return size;
	}
	
	public void addResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			responseListeners.add(listener);
		}
	}
	
	public void removeResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(listener);
		}
	}
	
	/**
	 * Copies the listener list under its lock and calls listeners outside it, so a listener can
	 * add or remove listeners during its callback without disturbing the loop.
	 */
	public void notifyResponseStart()
	{
		List<IResponseListener> listeners = null;
		synchronized(responseListeners)
		{
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}

		for(IResponseListener listener:listeners)
		{
			listener.onResponseWriteStart(this);
		}
	}
	
	public void notifyResponseStop()
	{
		List<IResponseListener> listeners = null;
		synchronized(responseListeners)
		{
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}

		for(IResponseListener listener:listeners)
		{
			listener.onResponseWriteStop(this);
		}
	}
	
	/**
	 * Fills four fixed default headers only when no map exists yet.
	 */
	private final void initDefaultHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<String,String>();
			headers.put(Base64.substring("", 99 + 98), "no-cache");
			headers.put(Base64.substring("", 44 - -25), "Keep-Alive");
			headers.put(Base64.substring("", 746 / 181), "FlashCom/3.5.7");
			headers.put(Base64.substring("", 44 - 36), "application/x-fcs");
		}
	}
	
	/**
	 * Same guard as initDefaultHeaders but with an HTTP set holding a text/html value; it does
	 * nothing once any header map exists.
	 */
	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String,String>();
			headers.put(FileChunk.toString(330 / 98, ""), "no-cache");
			headers.put(FileChunk.toString(482 / 116, ""), "Keep-Alive");
			headers.put(Base64.substring("Fsen|h", 91 + 58), "FlashCom/3.5.7");
            headers.put(FileChunk.toString(-22 + 30, ""), "text/html");
		}
	}
	
	/**
	 * Creates a map with a single header, again only when no map exists.
	 */
	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String,String>();
			headers.put(FileChunk.toString(3 - 45, ""), "FlashCom/3.5.7");
		}
	}

	/**
	 * Looks the virtual host up by name; a found host supplies the stream, otherwise a new stream
	 * with an initial 10240-byte capacity is made.
	 */
	private final IFasterByteArrayOutputStream getOrCreateBodyStream()
	{
		if (bodyStream == null)
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
			if (vhost == null)
				bodyStream = new FasterByteArrayOutputStream(10240);
			else
				bodyStream = vhost.getOutputStream();
		}
		
		return bodyStream;
	}
	
	/**
	 * Creating the default set first means a key equal to a default key replaces that default's
	 * value.
	 */
	public void setHeader(String key, String val)
	{
		initDefaultHeaders();
		headers.put(key, val);
	}

	public Map<String,String> getHeaders()
	{
		initDefaultHeaders();
		return headers;
	}
	
	public void setContentType(String val)
	{
		initDefaultHeaders();
		headers.put(Base64.substring("", 35 + 70), val);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		this.responseCodeSet= true;
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	/**
	 * Write failures, including a null buffer, are printed and not passed to the caller.
	 */
	public void appendBody(byte[] buffer)
	{
		try
		{
			getOrCreateBodyStream();
			bodyStream.write(buffer, 0, buffer.length);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public OutputStream getOutputStream()
	{
		return getOrCreateBodyStream();
	}
	
	public void appendBody(String txt)
	{
		try
		{
			getOrCreateBodyStream();
			// getBytes uses the platform default charset.
			byte buffer[] = txt.getBytes();
			bodyStream.write(buffer, 0, buffer.length);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public ByteBuffer getBody()
	{
		return bodyStream == null ? null : bodyStream.toByteBuffer();
	}
	
	/**
	 * Returns a new empty list when no body exists; otherwise it returns the stream's own list,
	 * which RtmpResponseEncoder.encode may clear.
	 */
	public List<ByteBuffer> getBodyList()
	{
		if (bodyStream == null)
			return new ArrayList<ByteBuffer>();
		
		return bodyStream.getBuffers();
		
	}
	
	/**
	 * Both block getters return null unless the stream supports dynamic streaming.
	 */
	public List<ByteBuffer> getBeforeBlocks()
	{
		if (bodyStream == null || bodyStream instanceof IFasterByteArrayDynamicStreaming == false)
			return null;
		
		return ((IFasterByteArrayDynamicStreaming)bodyStream).getBeforeBlocks();
	}

	public List<ByteBuffer> getAfterBlocks()
	{
		if (bodyStream == null || bodyStream instanceof IFasterByteArrayDynamicStreaming == false)
			return null;
		
		return ((IFasterByteArrayDynamicStreaming)bodyStream).getAfterBlocks();
	}

	/**
	 * Dropping the reference after reset makes the next write fetch or create a fresh stream.
	 */
	public void clearBody()
	{
		if (bodyStream != null)
			bodyStream.reset();
		bodyStream=null;
	}
	
	public int getBodyLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}

	public int getClientId()
	{
		return clientId;
	}
	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}
	
	public int getContentLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}
	
	/**
	 * True once a body stream exists or a code was set explicitly.
	 */
	public boolean isResponseValid()
	{
		return bodyStream != null || responseCodeSet;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	/**
	 * On a mismatch it logs both values as an error, and the formatted body bytes at info level.
	 */
	public void checkContentLength()
	{
		if (getContentLength() != getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(FileChunk.toString(12 - 34, "")+ getContentLength() + ":" + getBodyLength() );
			if (bodyStream != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(Base64.substring("", 25 * 21) + DebugUtils.formatBytes(bodyStream.toByteArray()));
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	/**
	 * A null protocol string gives false; otherwise this is an exact match against a fixed string.
	 */
	public boolean isHTTP10()
	{
		if (protocolStr == null)
			return false;
		return protocolStr.equals(FileChunk.toString(208 / 42, ""));		
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean sendCRLF)
	{
		this.addCRLF = sendCRLF;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}

}
