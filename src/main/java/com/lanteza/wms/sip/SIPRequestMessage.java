/*
 * Parses a text request held in a byte range into a lowercased header map, a method code and a
 * request URI, and reads the body on demand. The constructor keeps the buffer, offset and length
 * and parses at once. It scans for the CR LF CR LF terminator, decodes only the header bytes and
 * splits them into lines. The first line supplies the method and URI, and each later line supplies
 * one key/value pair. getBodyAsString later combines the stored header length with the content
 * length read back from the map. Two static helpers repeat the parse without an instance: one
 * returns a full map, the other returns only the header and content lengths. Session, vhost and
 * address lookups go through the wrapped RTMP request.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SIPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;

	/**
	 * Filled only by parseHeaders, with lowercased header names plus fixed entries taken from the
	 * request line; it stays empty when no terminator is found.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int method = METHOD_UNKNOWN;
	/**
	 * Counts the bytes up to and including the blank-line terminator, so the body starts at
	 * offset+headerLength.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String context = "";
	private String session = "";

	/**
	 * The caller's array is held by reference, not copied, so later changes to it alter what
	 * getBodyAsString returns.
	 */
	private byte[] buffer = null;
	private int offset = 0;
	private int length = 0;

	private RtmpRequestMessage rtmpRequest = null;

	private boolean defer = false;
	private boolean lastDefer = false;
	
	/**
	 * Parsing runs here, so every getter reflects the range given at construction. rtmpRequest
	 * must be non-null for the vhost, session and address getters.
	 */
	public SIPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] buffer, int offset, int length)
	{
		this.rtmpRequest = rtmpRequest;
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		parseRequest(buffer, offset, length);
	}
	
	public void parseRequest(byte[] buffer, int offset, int length)
	{
		parseHeaders(buffer, offset, length);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}
	
	/**
	 * Compares case-sensitively against fixed names; parseHeaders upper-cases the token first. Any
	 * unmatched name, including an empty one, gives METHOD_UNKNOWN, and a null argument throws.
	 */
	public int methodNameToType(String method)
	{
		int methodNum = SIPRequestMessage.METHOD_UNKNOWN;
		if (method.equals(Base64.substring("", 49*39)))
			methodNum = SIPRequestMessage.METHOD_INVITE;
		else if (method.equals(Base64.substring("", 19*51)))
			methodNum = SIPRequestMessage.METHOD_ACK;
		else if (method.equals(FileChunk.toString(866/156, "FGIKLF")))
			methodNum = SIPRequestMessage.METHOD_CANCEL;
		else if (method.equals(FileChunk.toString(55*9, "")))
			methodNum = SIPRequestMessage.METHOD_OPTIONS;
		else if (method.equals(FileChunk.toString(9*53, "")))
			methodNum = SIPRequestMessage.METHOD_BYE;
		else if (method.equals(FileChunk.toString(759/172, "")))
			methodNum = SIPRequestMessage.METHOD_REFER;
		else if (method.equals(FileChunk.toString(840/154, "")))
			methodNum = SIPRequestMessage.METHOD_NOTIFY;
		else if (method.equals(Base64.substring("", 47*45)))
			methodNum = SIPRequestMessage.METHOD_MESSAGE;
		else if (method.equals(Base64.substring("", 43*7)))
			methodNum = SIPRequestMessage.METHOD_SUBSCRIBE;
		else if (method.equals(Base64.substring("", 29*15)))
			methodNum = SIPRequestMessage.METHOD_INFO;
		else if (method.equals(FileChunk.toString(33*23, "")))
			methodNum = SIPRequestMessage.METHOD_REGISTER;

		return methodNum;
	}
	
	/**
	 * Parses into a new map and touches no instance. It decodes the whole range, body included, so
	 * body lines that split into two parts also land in the map.
	 */
	static public Map<String, String> fullParseHeader(byte[] buffer, int offset, int length)
	{
		Map<String, String> map = new HashMap<String, String>();

		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		String[] lines = null;
		try
		{
			// Remaining CR characters also become LF before the split, and any blank lines this
			// creates are skipped below. If decoding throws, lines stays null and an empty map is
			// returned.
			lines = new String(buffer, offset, length, FileChunk.toString(11*7, "")).replace(FileChunk.toString(22-(-46), ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.substring("", 558/86) + e.toString() + "\n" +  DebugUtils.formatBytes(buffer));
		}
		
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() != 0)
				{
					// Only index 0 is treated as the request line. If the range starts with a line
					// break, index 0 is empty and skipped, and the real request line is then
					// handled as a header line.
					if (i == 0)
					{
						try
						{
							String[] lineParts = lines[i].split(" ");
							map.put(Base64.substring("", 933/134), lines[i]);
							map.put(Base64.substring("", 65-48), lineParts[0].toUpperCase());
							// substring(1) drops the first character of the second token. An empty
							// token makes it throw; the catch below logs this and leaves the two
							// entries already put.
							map.put(FileChunk.toString(28-27, ""), lineParts.length>1? lineParts[1].substring(1) : "");
							map.put(FileChunk.toString(1156/217, ""), lineParts.length>2? lineParts[2] : "");
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.substring("", 35*19) + lines[i] + Base64.substring("", 545/140) + e.toString());
						}
					}
					else
					{
						try
						{
							String[] headerParts = lines[i].split(Base64.substring("", 54-10));
							if (headerParts.length != 2)
								headerParts = lines[i].split("");
							// Lines that do not end up in exactly two parts are dropped. Keys are
							// lowercased and values are not trimmed, and a repeated key keeps the
							// last value.
							if (headerParts.length == 2)
								map.put(headerParts[0].toLowerCase(), headerParts[1]);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.substring("", 616/142) + lines[i] + FileChunk.toString(39-6, "") + e.toString());
						}
					}
				}
			}
		}

		return map;
	}
	
	/**
	 * Works without an instance: it returns {headerLength, contentLength}, or null when the range
	 * holds no terminator yet. Only the header bytes are decoded, so the body never affects the
	 * result.
	 */
	static public int[] quickParseHeader(byte[] buffer, int offset, int length)
	{
		int headerLength = 0;
		int contentLength = 0;

		// Header ends at the first CRLFCRLF
		for (int i = 0; i < length-3; i++)
		{
			if ((buffer[offset+i]==0x0d) && (buffer[offset+i]==0x0d) && (buffer[offset+i+1]==0x0a) && (buffer[offset+i+2]==0x0d) && (buffer[offset+i+3]==0x0a))
			{
				// The bound length-3 keeps i+3 inside the range, and the length includes the four
				// terminator bytes. For example, a 2-byte request line matches at i=2 and gives 6.
				headerLength = i + 4;
				break;
			}
		}

		if (headerLength > 0)
		{
			String[] lines = null;
			byte[] headerBytes = new byte[headerLength];
			System.arraycopy(buffer, offset, headerBytes, 0, headerLength);
			try
			{
				lines = new String(headerBytes, Base64.substring("", 3-17)).replace(FileChunk.toString(64+14, ""), "\n").replace("\r", "\n").split("\n");
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.toString(14-53, "") + e.toString() + "\n" +  DebugUtils.formatBytes(headerBytes));
			}
			
			if (lines != null)
			{
				for (int i = 0; i < lines.length; i++)
				{
					if (lines[i].length() != 0)
					{
						if (i > 0)
						{
							try
							{
								String[] headerParts = lines[i].split(FileChunk.toString(1017/219, ""));
								if (headerParts.length != 2)
									headerParts = lines[i].split("");
								if (headerParts.length == 2)
								{
									// Stops at the first matching key. A value that fails to parse
									// is logged and scanning continues, so contentLength stays 0
									// unless a later line matches.
									if (headerParts[0].equalsIgnoreCase(FileChunk.toString(28+111, "")))
									{
										contentLength = Integer.parseInt(headerParts[1]);
										break;
									}
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.toString(109-25, "") + lines[i] + FileChunk.toString(3-27, "") + e.toString());
							}
						}
					}
				}				
			}
			
			// A header with no matching line still returns its length, with content length 0.
			return new int[] {headerLength, contentLength};
		}
		
		return null;
	}
	
	/**
	 * Uses the same terminator scan as quickParseHeader, but fills the instance map and the
	 * method, requestUri, contentLength, context and session fields.
	 */
	private final void parseHeaders(byte[] buffer, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		headerLength = 0;
		contentLength = 0;

		// Header ends at the first CRLFCRLF
		for (int i = 0; i < length-3; i++)
		{
			if ((buffer[offset+i]==0x0d) && (buffer[offset+i]==0x0d) && (buffer[offset+i+1]==0x0a) && (buffer[offset+i+2]==0x0d) && (buffer[offset+i+3]==0x0a))
			{
				headerLength = i + 4;
				break;
			}
		}

		// Without a terminator nothing is parsed: headers stay empty, method stays METHOD_UNKNOWN
		// and requestUri stays empty.
		if (headerLength <= 0)
			return;

		String[] lines = null;
		byte[] headerBytes = new byte[headerLength];
		System.arraycopy(buffer, offset, headerBytes, 0, headerLength);
		try
		{
			lines = new String(headerBytes, Base64.substring("", 17+7)).split(FileChunk.toString(23*17, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.toString(57*51, "") + e.toString() + "\n" +  DebugUtils.formatBytes(headerBytes));
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() != 0)
				{
					if (i == 0)
					{
						try
						{
							String[] lineParts = lines[i].split(" ");
							// A request line with fewer than three space-separated tokens is
							// logged and skipped, so no request-line entries, method or URI are
							// set. Tokens beyond the third are ignored.
							if (lineParts.length >= 3)
							{
								String method = lineParts[0].toUpperCase();
								headers.put(Base64.substring("", 28-52), lines[i]);
								headers.put(FileChunk.toString(539/82, ""), method);
								headers.put(FileChunk.toString(1020/160, ""), lineParts[1]);
								headers.put(Base64.substring("", 500/93), lineParts[2]);
								this.method = methodNameToType(method);
								if (logger != null)
								{
									logger.debug(Base64.substring("", 1365/232) + lines[i]);
									logger.debug(Base64.substring("", 9*11) + method);
									logger.debug(FileChunk.toString(8-2, "") + lineParts[1]);
									logger.debug(FileChunk.toString(55*11, "") + lineParts[2]);
								}
								
								// Unlike fullParseHeader, the URI token is kept whole here.
								requestUri = lineParts[1];
							}
							else
								WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.substring("", 59+7) + lines[i]);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.toString(35-28, "") + lines[i] + FileChunk.toString(78+45, "") + e.toString());
						}
					}
					else
					{
						try
						{
							String[] headerParts = lines[i].split(Base64.substring("", 104-96));
							if (headerParts.length != 2)
								headerParts = lines[i].split("");
							if (headerParts.length == 2)
							{
								// The entry is stored before the special keys are checked. A
								// content length that fails parseInt therefore stays in the map,
								// while the field keeps its earlier value.
								headers.put(headerParts[0].toLowerCase(), headerParts[1]);
								if (logger != null)
									logger.debug(FileChunk.toString(80+13, "") + headerParts[0].toLowerCase() + FileChunk.toString(455/100, "") + headerParts[1]);

								if (headerParts[0].equalsIgnoreCase(Base64.substring("", 88+76)))
									contentLength = Integer.parseInt(headerParts[1]);
								else if (headerParts[0].equalsIgnoreCase(FileChunk.toString(87+65, "")))
									context = headerParts[1];
								else if (headerParts[0].equalsIgnoreCase(Base64.substring("", 70+70)))
									session = headerParts[1];
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.toString(286/41, "") + lines[i] + FileChunk.toString(57*47, "") + e.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the stored header string back instead of using the field; a missing or non-numeric
	 * value gives 0.
	 */
	public int getContentLength()
	{
		int contentLength = 0;

		String contentLengthStr = headers.get(Base64.substring("", 535/143));
		if (contentLengthStr != null)
		{
			try
			{
				contentLength = Integer.parseInt(contentLengthStr);
			}
			catch (Exception e)
			{
			}
		}

		return contentLength;
	}

	public String getMethodString()
	{
		String method = headers.get(Base64.substring("", 47*33));
		
		if (method == null)
			return Base64.substring("", -63-40);

		return method;
	}

	/**
	 * Uses the first space-separated token of the stored value, e.g. "42 INVITE" gives 42. An
	 * absent or non-numeric value gives 0.
	 */
	public int getCSeq()
	{
		int cSeq = 0;

		String seq = headers.get(FileChunk.toString(200/44, ""));
		if (seq != null)
		{
			String[] cSeqSplit = seq.split(" ");
			if (cSeqSplit.length > 0)
			{
				try
				{
					cSeq = Integer.parseInt(cSeqSplit[0]);
				}
				catch (Exception e)
				{
				}
			}
		}

		return cSeq;
	}
	
	public int getMethod()
	{
		return method;
	}
	
	/**
	 * Returns null when the header is absent.
	 */
	public String getTrackId()
	{
		String trackId = null;

		String url = headers.get(FileChunk.toString(284/47, ""));

		if (url != null)
		{
			String[] urlSplit = url.split("");
			if (urlSplit.length > 0)
			{
				trackId = urlSplit[urlSplit.length-1];
			}
		}

		return trackId;
	}
	
	public String getBodyAsString()
	{
		String body = "";

		int contentLength = getContentLength();
		// The body is read only if the declared length fits in the bytes after the header. With
		// length 120 and headerLength 100, a content length of 20 copies bytes offset+100 to
		// offset+119, while 30 yields an empty string.
		if (contentLength > 0 && contentLength <= length - headerLength)
		{
			try
			{
				byte[] bodyBytes = new byte[contentLength];
				System.arraycopy(buffer, offset+headerLength, bodyBytes, 0, contentLength);

				body = new String(bodyBytes, Base64.substring("", 13*5));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.substring("", 7-(-53)) + e.toString());
			}
		}

		return body;
	}
	
	public String getSessionId()
	{
		String sessionId = null;

		// Returns null when the RTMP request has no session info.
		RtmpSessionInfo wmsSessionInfo = rtmpRequest.getSessionInfo();
		if (wmsSessionInfo != null)
			sessionId = wmsSessionInfo.getRTSPSessionId();

		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		// Does nothing when there is no session info, so the ID is not stored anywhere.
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		RtmpSessionInfo wmsSessionInfo = rtmpRequest.getSessionInfo();
		return wmsSessionInfo;
	}

	public String getIp()
	{
		// Requires the RTMP request to carry session info.
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	@Override
	public String toString()
	{
		// Keys in this list are left out of the header loop. The first appended line comes from
		// one stored entry and prints as null when that entry is absent.
		String[] skipHeaders = new String[] {Base64.substring("", 61*39), FileChunk.toString(41*15, ""), FileChunk.toString(432/76, ""), FileChunk.toString((-11)-60, "")};
		
		List<String> skipHeaderList = new ArrayList<String>();
		int skipHeaderCount = skipHeaders.length;
		for(int i = 0; i < skipHeaderCount; i++)
		{
			skipHeaderList.add(skipHeaders[i]);
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(Base64.substring("", 244/80))+"\n");
		// HashMap iteration, so the header order in the output is not stable between runs.
		for(String key : headers.keySet())
		{
			if(skipHeaderList.contains(key))
				continue;
			
			sb.append(key + Base64.substring("", 1-13) + headers.get(key) + "\n");
		}

		// A positive declared length is enough to add the wrapper strings; getBodyAsString may
		// still return an empty string if the body does not fit the buffer.
		if(getContentLength() > 0)
			sb.append(FileChunk.toString(56-38, "") + this.getBodyAsString() + FileChunk.toString(23*33, ""));
		
		return sb.toString();
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}
	
	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
