/*
 * A small HTTP client that fetches a remote resource's header data or a byte range over one
 * reusable socket, connecting either directly or through a proxy. The getHeadCommand and
 * getGetCommand methods write request text into msgBuf. The sendRequest method sends it and reads
 * into a growing buffer, calling parseHeader until the header terminator and the declared body
 * length have arrived. The head and readDirect methods wrap this in a retry loop that reopens the
 * socket whenever it is null, and they close it after maxUsesBeforeReconnect calls. Per-call state
 * lives in fields (socket, msgBuf, reqPath, debugInfo, uses), so calls on one instance must not
 * overlap.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader {

	private static final Class<HTTPByteReader> loggerClass  = HTTPByteReader.class;
    /**
     * Extra bytes allocated beyond amountToRead to hold the header; it is not a limit, because
     * sendRequest grows the buffer by BUFFERINCSIZE when it fills.
     */
    public static final int MAXHEADERSIZE = 4096;
    public static final int BUFFERINCSIZE = 1024;
    /**
     * Milliseconds; used as the default for both the socket read timeout and the connect timeout.
     */
    public static final int TIMEOUT = 6000;
    public static final int SENDBUFFERSIZE = 8000;
    public static final int RECEIVEBUFFERSIZE = 65000;

    public static final String CRLF = "\r\n";

    /**
     * Positions within the long array that head returns; HEADINDEX_SIZE is that array's length.
     */
    public static final int HEADINDEX_STATUS = 0;
    public static final int HEADINDEX_CONTENTLENGTH = 1;
    public static final int HEADINDEX_LASTMODIFIED = 2;
    public static final int HEADINDEX_SIZE = 3;

	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;

	/**
	 * The address the socket actually connects to; the constructor sets it to host and port, so
	 * without setProxyAddress the connection is direct.
	 */
	protected String proxyHost = null;
	protected int proxyPort = 80;

    protected FastDateFormat dateFormat = null;
    
    protected Socket socket = null;
	
    /**
     * Reused for every request; each get*Command call clears it, so its bytes must be taken before
     * the next command is built.
     */
    protected StringBuffer msgBuf = new StringBuffer();

    protected int maxRetries = 3;
    /**
     * Counts calls to head and readDirect, not individual attempts; uses is reset when it reaches
     * this value.
     */
    protected int maxUsesBeforeReconnect = 12;
    protected int uses = 0;
    protected int readTimeout = TIMEOUT;
    protected int connectionTimeout = TIMEOUT;
    
    /**
     * When non-null, parseHeader appends every header line, prefixed with debugPrefix; readDirect
     * prints it on failure and then sets it to null.
     */
    protected List<String> debugInfo = null;
    protected String debugPrefix = null;
    
    /**
     * When true, getRequestPath puts host and port text in front of the path instead of sending
     * the path alone.
     */
    protected boolean requestFullURL = false;
    protected String parseDateFormats[] = null;
    
    protected int sendBufferSize = SENDBUFFERSIZE;
    protected int receiveBufferSize = RECEIVEBUFFERSIZE;
    protected String userAgent = null;

    
	/**
	 * The proxy defaults to the target itself, and the date patterns used to parse the
	 * last-modified value are fixed here.
	 */
	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
		
		this.proxyHost = host;
		this.proxyPort = port;

		this.dateFormat = FastDateFormat.getInstance(FileChunk.toString(41 * 11, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		this.parseDateFormats = new String[1];
		this.parseDateFormats[0] = FileChunk.toString(23 + 108, "");
	}
	
	/**
	 * An already open socket stays connected to the old address until close or connect replaces
	 * it.
	 */
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * Failures while closing are ignored; nulling the socket makes isOpen false, so the next head
	 * or readDirect reconnects.
	 */
	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch(Exception e)
		{}
	
		socket = null;
	}

	/**
	 * Failures are not thrown: any error during setup or connect leaves socket null, which callers
	 * detect through isOpen.
	 */
	public void connect()
	{
		if (socket != null)
			close();
		
		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			// The read timeout bounds each read in sendRequest; when it expires, an exception is
			// thrown and sendRequest returns null.
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost,proxyPort),connectionTimeout);
		}
		catch(Exception e)
		{
			close();
		}
	}

	/**
	 * Hook used by the retry loops; it simply opens a fresh connection.
	 */
	protected void reconnect()
	{
		connect();
	}
	
	/**
	 * Only checks for a socket object; a peer that has gone away shows up later as read returning
	 * -1 in sendRequest.
	 */
	public boolean isOpen()
	{
		return socket != null;
	}

	/**
	 * Scans buf from pos for CR LF CR LF, then parses the status line and selected headers into
	 * result. The scan starts over from the beginning on each call, since sendRequest calls it
	 * after every read until gotHeader is set.
	 */
	protected void parseHeader(SendResult result,byte[] buf,int pos,int length,boolean getRawHeader)
	{
		try
		{
			int p = 0;
            for(p=0;p<length;p++) 
            {
            	if (buf[p+pos] == 0x0D)
            	{
            		// The terminator is accepted only when all four bytes lie within length, so
            		// one split across reads is found on a later call.
            		if (p+3 < length)
            		{
                    	if ((buf[p+pos] == 0x0d) && (buf[p+pos+1] == 0x0a) && 
                            (buf[p+pos+2] == 0x0d) && (buf[p+pos+3] == 0x0a))
                    	{
                			result.gotHeader = true;
                			// headerLength counts through the blank line; for example, a
                			// terminator whose first CR is at offset 120 gives 124, which is where
                			// the body starts.
                			result.headerLength = p+4;
                			
                			String message = new String(buf,pos,(int)result.headerLength);
                			// Strips leading CR or LF characters; the loop ends at the first other
                			// character or when the text is empty.
                			while(true)
        		        	{
                				String c = message.substring(0,1);
                				if (c.equals("\n") || c.equals("\r"))
                					message = message.substring(1);
                				else
                					break;
                				if (message.length() == 0)
                					break;
        		        	}
                			
                			message = message.replace(Base64.substring("", -52 - 8),"\n").replace("\r","\n");
                			
                			// After the line breaks are normalised, CRLF pairs leave empty
                			// entries, which the loop below skips.
                			String headerLines[] = message.split("\n");
                			
                			for(int i=0;i<headerLines.length;i++)
                			{
                				if (headerLines[i].length() == 0)
                					continue;
                				
                				if (debugInfo != null)
                				{
                					String hdrline = debugPrefix+headerLines[i];
                					debugInfo.add(hdrline);
                				}
                				
                				// The status code is the second space-separated token, so
                				// "HTTP/1.1 206 Partial Content" gives 206. An unparsable token
                				// leaves the default of 500.
                				if (i == 0)
                				{
                					String vals[] = headerLines[i].split(" ");
                					if (vals.length > 1)
                					{
	                					try
	                					{
	                						result.status = Integer.parseInt(vals[1]);
	                					}
	                					catch(Exception e)
	                					{
	                					}
                					}
                				}
	                    		else
	            				{
	                				int pt = headerLines[i].indexOf("");
	                				if (pt >= 0)
	                				{
	                	                String name = headerLines[i].substring(0,pt).trim();
	                	                String value = headerLines[i].substring(pt+1).trim();
	                	                if (name.equalsIgnoreCase(FileChunk.toString(171 / 43, "")))
	                	                {
	                						try
	                						{
	                							// An unparsable value leaves contentLength at 0,
	                							// which readDirect rejects unless amountToRead is 0.
	                							result.contentLength = Long.parseLong(value);
	                						}
	                						catch(Exception e)
	                						{}
	                	                }
	                	                else if (name.equalsIgnoreCase(FileChunk.toString(9 * 19, "")))
	                	                {
	                						try
	                						{
	                							// On failure lastModified stays null, and head then
	                							// reports 0.
	                							result.lastModified = DateUtils.parseDate(value,parseDateFormats);
	                						}
	                						catch(Exception e)
	                						{}
	                	                }
	                	                else if (name.equalsIgnoreCase(Base64.substring("", 28 + 61)))
	                	                {
	                	                	value = value.trim();
	                	                	if (value.startsWith(Base64.substring("", 47 * 13)))
	                	                		value = value.substring(FileChunk.toString(61 - 39, "").length());
	                	                	String vals[] = value.split(FileChunk.toString(94 + 77, ""))[0].split(FileChunk.toString(57 * 13, ""));
		                					try
		                					{
		                						result.contentRangeStart = Long.parseLong(vals[0]);
		                						result.contentRangeStop = Long.parseLong(vals[1]);
		                						// Set only after both bounds parse; a missing second
		                						// piece throws, leaving the flag false even if
		                						// contentRangeStart was already assigned.
		                						result.contentRangeFound = true;
		                					}
		                					catch(Exception e)
		                					{}
	                	                }
	                				}       			
	            				}
                			}
                			
                    		// Only the first terminator is used; later byte sequences in the body
                    		// are never examined.
                    		break;
                    	}
            		}
            	}
            }    		
        }
        catch (Exception e) 
        {
    		WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(35 * 55, "")+getConextPath()+FileChunk.toString(25 * 35, "")+e.toString());
        }
	}
	
	
	/**
	 * Records the path for log context, then delegates to readDirect.
	 */
	public HTTPByteReaderResult read(String reqPath,long fileIndex,int amountToRead)
	{
		this.reqPath = reqPath;
		return readDirect(reqPath, fileIndex, amountToRead);
	}
	
	protected String getRequestPath(String reqPath,String host,int port)
	{
		String urlPath = reqPath;
		if (requestFullURL)
		{
			urlPath = Base64.substring("", 70 + 69)+host+""+port+(reqPath.startsWith("")?reqPath:""+reqPath);
		}
		
		return urlPath;
	}
	
    /**
     * Builds a host, port and path string used only in log messages; a null reqPath becomes an
     * empty path.
     */
    protected String getConextPath()
    {
    	String s = "";
		if (reqPath != null)
			s = reqPath;
		
    	return Base64.substring("", 99 - 25)+host+""+port+(s.startsWith("") ? s : ""+s);
    }

    /**
     * Replaces msgBuf with a request line, a host line, an optional user-agent line and three
     * fixed lines.
     */
    protected void getHeadCommand(String reqPath)
    {
    	// request
        msgBuf.setLength(0);
        msgBuf.append(Base64.substring("", 35 - 41)+getRequestPath(reqPath,host,port)+FileChunk.toString(16 - -31, "")+FileChunk.toString(-24 - 14, ""));
        msgBuf.append(Base64.substring("", 61 * 53)+host+""+port+FileChunk.toString(8 - 2, ""));
        if (userAgent != null)
            msgBuf.append(Base64.substring("", -8 + 69)+userAgent+FileChunk.toString(19 * 25, ""));
        msgBuf.append(FileChunk.toString(110 - 67, ""));
        msgBuf.append(FileChunk.toString(121 + 100, ""));
        msgBuf.append(Base64.substring("", 302 / 62));
    }
    
	/**
	 * Returns status, content length and last-modified milliseconds, or null if every attempt
	 * fails. Any non-null SendResult is accepted, whatever its status.
	 */
	public long[] head(String reqPath)
	{
    	long headerInfo[] = null;
    	this.reqPath = reqPath;

        // request
    	getHeadCommand(reqPath);
        
        byte sendBytes[] = msgBuf.toString().getBytes();

        for(int attempt=0;attempt<maxRetries;attempt++)
        {
            // Reconnect if not connected
        	if (!isOpen())
        		reconnect();

        	if (isOpen())
        	{
        		// Passing true makes sendRequest return as soon as the header is parsed, without
        		// waiting for a body.
        		SendResult result = sendRequest(sendBytes,true);
        		if (result != null)
        		{
        			headerInfo = new long[HEADINDEX_SIZE];
        			headerInfo[HEADINDEX_STATUS] = result.status;
        			headerInfo[HEADINDEX_CONTENTLENGTH] = result.contentLength;
        			headerInfo[HEADINDEX_LASTMODIFIED] = result.lastModified!=null?result.lastModified.getTime():0;
                    break;
        		}
        	}
        }
        
        // Counted once per call, whether it succeeds or not; with the default of 12, the twelfth
        // call closes the socket so the next call opens a new connection.
        uses++;
        if (uses >= maxUsesBeforeReconnect)
        {
        	uses = 0;
        	close();
        }
        
        return headerInfo;
	}

	protected void getGetCommand(String reqPath,long fileIndex,int amountToRead)
	{
		long rangeStart = fileIndex;
        // The range is inclusive: fileIndex 1000 with amountToRead 500 requests bytes 1000 through
        // 1499.
        long rangeStop = fileIndex+amountToRead-1;
        
    	msgBuf.setLength(0);
        msgBuf.append(FileChunk.toString(94 + 55, "")+getRequestPath(reqPath,host,port)+Base64.substring("", 1 - 50)+FileChunk.toString(-33 - -3, ""));
        msgBuf.append(Base64.substring("", 31 * 47)+host+""+port+Base64.substring("", 45 * 45));
        
        if (userAgent != null)
            msgBuf.append(Base64.substring("", 34 + 84)+userAgent+Base64.substring("", 53 + 3));
        
        msgBuf.append(FileChunk.toString(-29 - -51, "")+rangeStart+""+rangeStop+Base64.substring("", 63 * 61));
        msgBuf.append(Base64.substring("", 40 + 117));
        msgBuf.append(Base64.substring("", 123 + 28));
        msgBuf.append(Base64.substring("", 863 / 154));
	}
	
	/**
	 * Accepts a response only if it is 2xx, its content length equals amountToRead, and any range
	 * header it carries matches the requested bounds. The returned buffer holds the header
	 * followed by the body, which starts at headerLength; the buffer may be longer than
	 * headerLength plus contentLength.
	 */
	public HTTPByteReaderResult readDirect(String reqPath,long fileIndex,int amountToRead)
	{
		HTTPByteReaderResult hResult = null;
		this.reqPath = reqPath;
		
    	long rangeStart = fileIndex;
        long rangeStop = fileIndex+amountToRead-1;
        
        getGetCommand(reqPath,fileIndex,amountToRead);

        byte sendBytes[] = msgBuf.toString().getBytes();

        // Retry up to maxRetries times
        for(int attempt=0;attempt<maxRetries;attempt++)
        {
        	// Tags debug lines with the attempt number so each retry's headers can be told apart.
        	debugPrefix = FileChunk.toString(-24 - 37, "")+attempt+FileChunk.toString(932 / 149, "");
        	
            // Reconnect if not connected
        	if (!isOpen())
        		reconnect();
  
        	if (isOpen())
        	{
        		SendResult result = sendRequest(sendBytes,amountToRead,false);
        		
        		if (result != null &&
        			result.buffer != null &&
        			result.status >= 200 &&
        			result.status < 300 &&
        			result.contentLength == amountToRead)
        		{
        			if (result.contentRangeFound)
        			{
                		if (result.contentRangeStart != rangeStart)
                		{
                			WMSLoggerFactory.getLogger(loggerClass).debug(Base64.substring("", 752 / 128)+result.contentRangeStart+""+rangeStart);
                			// A mismatched range triggers another attempt without closing the
                			// socket.
                			continue;
                		}
                		if (result.contentRangeStop != rangeStop)
                		{
                			WMSLoggerFactory.getLogger(loggerClass).debug(Base64.substring("", 54 + 61)+result.contentRangeStop+""+rangeStop);
                			continue;
                		}
        			}
        			
        			hResult = new HTTPByteReaderResult();
        			hResult.buffer = result.buffer;
        			hResult.contentLength = result.contentLength;
        			hResult.headerLength = result.headerLength;
        			break;
        		}
        	}
        }
        
        if (hResult == null)
        	dumpDebug();
        
        // Debug collection is cleared after every call, so it must be enabled again before each
        // call that should record header lines.
        debugInfo = null;
        
        uses++;
        if (uses >= maxUsesBeforeReconnect)
        {
        	uses = 0;
        	close();
        }
        
        return hResult;
	}

    /**
     * Writes to standard output rather than the logger.
     */
    protected void dumpDebug()
    {
        if (debugInfo == null)
        	return;
        
    	for(String s : debugInfo) 
        {
    		System.out.println(s);
        }
    	
    }
    
	/**
	 * Holds the parse state for one response. The status starts at 500, so a response without a
	 * parsable status line counts as a failure in readDirect.
	 */
	protected class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
	    public Date lastModified = null;
        public int status = 500;
        public boolean gotHeader = false;
        public boolean gotMessage = false;
        public byte buffer[] = null;
        public boolean keepAlive = true;
        
        public boolean contentRangeFound = false;
        public long contentRangeStart = 0;
        public long contentRangeStop = 0;
        
        /**
         * The total bytes expected: header plus declared body.
         */
        public long size()
        {
        	return contentLength + headerLength;
        }
	}
	
    public SendResult sendRequest(byte sendBytes[],boolean getRawHeader)
    {
    	return sendRequest(sendBytes, 0, getRawHeader);
    }
    
    /**
     * Returns null when there is no socket, the streams cannot be obtained, the stream ends before
     * the response is complete, or any exception occurs; a null result also closes the socket.
     */
    public SendResult sendRequest(byte sendBytes[],int amountToRead,boolean getRawHeader)
    {
        if (socket == null)
            return null;

        InputStream is = null;
        OutputStream os = null;
    
        try
        {
            os = socket.getOutputStream();
            is = socket.getInputStream();
        }
        catch(Exception e)
        {
			return null;
        }
        
        if (os == null || is == null)
        	return null;
        
        SendResult result = new SendResult();
        // For example, amountToRead 500 allocates 4596 bytes; a 4200-byte header with a 500-byte
        // body needs one growth, to 5620 bytes.
        result.buffer = new byte[amountToRead+MAXHEADERSIZE];
        
        int totalread = 0;
        
        try
        {
        	os.write(sendBytes);

            while (true) 
            {
            	int avail = result.buffer.length-totalread;
    
            	if (avail <= 0)
            	{
            		// grow buffer
            		byte bytes[] = new byte[result.buffer.length+BUFFERINCSIZE];
            		// Copies everything read so far, so offsets already found by parseHeader stay
            		// valid.
            		System.arraycopy(result.buffer, 0, bytes, 0, result.buffer.length);
            		result.buffer = bytes;
            		avail = result.buffer.length-totalread;
            		bytes = null;
            	}
            	
            	int read = is.read(result.buffer,totalread,avail);
            	// End of stream before a complete response means the connection was dropped; the
            	// result is discarded and the socket closed below.
            	if (read == -1)
            	{
            		result = null;
            		break;
            	}

            	totalread += read;
            	if (!result.gotHeader)
            		parseHeader(result,result.buffer,0,totalread,getRawHeader);
            	// Stops once the header and the declared body are both in the buffer; a
            	// contentLength of 0 ends the loop right after the header.
            	if (result.gotHeader && totalread >= result.size())
            		break;
            		
    			if (result.gotHeader && getRawHeader)
    				break;
            }
        }
        catch (Exception e) 
        {
    		WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(450 / 73, "")+getConextPath()+FileChunk.toString(264 / 74, "")+e.toString());
    		result = null;
        }

        // Close if result is bad
        if (result == null)
        	close();
        // close if not keep-alive
        else if (!result.keepAlive)
        	close();
        
        return result;
    }

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * A value of 1 or less closes the socket after every call.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	/**
	 * A value of 0 or less means no attempt is made, so head and readDirect return null.
	 */
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	/**
	 * Takes effect only at the next connect, like the other timeout and buffer-size setters.
	 */
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

}
