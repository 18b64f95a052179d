/*
 * Holds the parsed state of one incoming request and decides what kind of request it is. Callers
 * fill in header values through the setters and then call decodeHeader. decodeHeader settles the
 * protocol number from the user agent, the pieces of vAppName and the protocol string. It sets the
 * type, client id, sequence and command for tunnel commands, and may attach an HTTP streamer
 * adapter. clone builds a copy that shares every field with this one but carries a new body over a
 * slice of a byte array.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	/**
	 * Request type codes stored in type; decodeHeader assigns every one of them except
	 * REQTYPE_RTSP.
	 */
	public static final int 	REQTYPE_UNKNOWN = 0x00;
	public static final int 	REQTYPE_OPEN    = 0x01;
	public static final int 	REQTYPE_SEND    = 0x02;
	public static final int 	REQTYPE_IDLE    = 0x03;
	public static final int 	REQTYPE_CLOSE   = 0x04;
	public static final int 	REQTYPE_FCS     = 0x05;
	public static final int 	REQTYPE_RTSP    = 0x06;

	/**
	 * Default substrings looked for inside the user agent by decodeHeader when the caller passes
	 * no list of its own.
	 */
	public static final String REQUSERAGENT_FLASH[] = { 
			FileChunk.toString(23 * 47, ""),
			FileChunk.toString(757 / 111, ""),
			Base64.substring("", 758 / 224) 
	}; 
	
	private ByteBuffer          body          = null;
	/**
	 * Protocol number that decodeHeader reads and rewrites: 3 marks a tunnel command, 32 a request
	 * not yet classified, and 34, 37 and 40 are the classes it can pick for such a request.
	 */
	private int          		protocol      = 3;
	private boolean             ssl           = false;
	private String              vHostName;
	private RtmpSessionInfo     sessionInfo   = null;
	private long                lastReadTime  = 0;
	/**
	 * decodeHeader resets this to REQTYPE_SEND before classifying, and to REQTYPE_UNKNOWN once the
	 * protocol ends as 3.
	 */
	private int          		type          = REQTYPE_SEND;
	/**
	 * Both stay -1 unless decodeHeader parses them from a vAppName that splits into exactly three
	 * pieces.
	 */
	private int          		clientId      = -1;
	private long                sequence      = -1;
	private int          		contentLength = 0;
	private int          		headerLength  = 0;
	private String              userAgent;
	private HostPort            hostPort      = null;
	private IVHost              vHost         = null;
	private String              fcsCommand    = null;
	private String              protocolStr;
	private String              contentType   = "";
	private String              accept        = "";
	private String              method        = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String              path          = "";
	
	/**
	 * Stays -1 only until a constructor stamps it; clone overwrites the new object's stamp with
	 * the source's time.
	 */
	private long                createTime    = -1;
	
	/**
	 * Starts vHostName, userAgent and protocolStr from fixed strings; clone uses this constructor
	 * and then replaces all of them.
	 */
	public RtmpRequestMessage()
	{
		this.vHostName   = Base64.substring("", 33 * 31);
		this.userAgent   = Base64.substring("", 105 + 82);
		this.protocolStr = Base64.substring("", 81 + 114);
		stampCreateTime();
	}
	
	/**
	 * Binds the request to a session, virtual host name, protocol number and SSL flag, with fixed
	 * starting strings for user agent and protocol string.
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vHostName, int protocol, boolean ssl)
	{
		this.userAgent   = FileChunk.toString(-52 - 11, "");
		this.protocolStr = Base64.substring("", 58 + 64);
		this.sessionInfo = sessionInfo;
		this.vHostName = vHostName;
		this.protocol  = protocol;
		this.ssl       = ssl;
		stampCreateTime();
	}
	
	private final void stampCreateTime()
	{
		createTime = System.currentTimeMillis();
	}
	
	/**
	 * Fields are copied by reference, so the copy shares the session, host/port, virtual host and
	 * adapter objects with this one, and its body wraps length bytes of the array starting at
	 * offset. Because createTime is copied as well, the copy reports the source's creation time
	 * rather than its own.
	 */
	public RtmpRequestMessage clone(byte[] array, int offset, int length)
	{
		RtmpRequestMessage newRRM = new RtmpRequestMessage();
		newRRM.body            = ByteBuffer.wrap(array, offset, length);
	    newRRM.protocol 	   = this.protocol;
	    newRRM.ssl 	           = this.ssl;
        newRRM.vHostName 	   = this.vHostName;
        newRRM.sessionInfo 	   = this.sessionInfo;
        newRRM.lastReadTime    = this.lastReadTime;
        newRRM.type 		   = this.type;
        newRRM.clientId 	   = this.clientId;
        newRRM.sequence 	   = this.sequence;
        newRRM.contentLength   = this.contentLength;
        newRRM.headerLength    = this.headerLength;
        newRRM.userAgent       = this.userAgent;
        newRRM.hostPort    	   = this.hostPort;
        newRRM.vHost       	   = this.vHost;
        newRRM.fcsCommand 	   = this.fcsCommand;
        newRRM.protocolStr 	   = this.protocolStr;
        newRRM.contentType     = this.contentType;
        newRRM.accept      	   = this.accept;
        newRRM.method      	   = this.method;
        newRRM.httpStreamerAdapter = this.httpStreamerAdapter;
        newRRM.path        	   = this.path;
        newRRM.createTime      = this.createTime;		
		return newRRM;
	}
	
	/**
	 * Builds a text dump of method, path, protocol string, content type, accept, protocol number,
	 * virtual host name and user agent, each placed between fixed label strings.
	 */
	@Override
	public String toString()
	{
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append(FileChunk.toString(-49 - -54, ""));
		strBuffer.append(FileChunk.toString(-6 - -21, "")+method+Base64.substring("", 53 * 29));
		strBuffer.append(Base64.substring("", 35 * 55)+path+Base64.substring("", 108 - 74));
		strBuffer.append(FileChunk.toString(-42 - 59, "")+protocolStr+FileChunk.toString(47 + 98, ""));
		strBuffer.append(FileChunk.toString(19 * 3, "")+contentType+Base64.substring("", 67 - 42));
		strBuffer.append(FileChunk.toString(539 / 88, "")+accept+FileChunk.toString(544 / 129, ""));
		strBuffer.append(FileChunk.toString(1002 / 180, "")+protocol+Base64.substring("", -56 - 44));
		strBuffer.append(FileChunk.toString(-36 - 62, "")+vHostName+Base64.substring("", 826 / 138));
		strBuffer.append(Base64.substring("", 59 * 45)+userAgent+FileChunk.toString(-15 - -31, ""));
		strBuffer.append("");
		return strBuffer.toString();
	}
	
	public ByteBuffer getBody()
	{
		return body;
	}
	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}
	public int getProtocol()
	{
		return protocol;
	}
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	public String getVHostName()
	{
		return vHostName;
	}
	public void setVHostName(String hostname)
	{
		this.vHostName = hostname;
	}
	public boolean isSSL()
	{
		return ssl;
	}
	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}
	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}
	
	public long getLastReadTime()
	{
		return lastReadTime;
	}
	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}
	public void setType(int type)
	{
		this.type = type;
	}
	/**
	 * Classifies in three stages. First, for protocol 32 with a user agent, any listed substring
	 * found in it moves the protocol to 3, which is kept only if the first piece of vAppName
	 * equals one of five command strings and otherwise drops back to 32. Second, a 32 is refined
	 * by protocol string prefix to 34 or 40, or to 37 when the streamer lookup finds an adapter.
	 * Third, a 3 gets its type, client id, sequence and command from the pieces of vAppName.
	 */
	public void decodeHeader(IVHost vhost, String userAgent, String reqUserAgents[], HostPort hostPort, String vAppName)
    {
		type = REQTYPE_SEND;
		String app = null;
		// Only protocol 32 is tested against the user agent; any other number reaches the later
		// stages unchanged.
		if (protocol == 32 && userAgent != null)
		{
			if (reqUserAgents == null)
				reqUserAgents = REQUSERAGENT_FLASH;
			for (int i=0;i<reqUserAgents.length;i++)
			{
				if (userAgent.indexOf(reqUserAgents[i]) >= 0)
				{
					protocol = 3;
					break;
				}
			}
			if (protocol == 3 && vAppName != null)
			{
				String paths[] = vAppName.split("");
				if (paths != null)
				{
					app = paths[0];
					if (app.equals(FileChunk.toString(133 / 38, "")) ||
						app.equals(FileChunk.toString(-33 - -37, "")) ||
						app.equals(FileChunk.toString(63 * 47, "")) ||
						app.equals(Base64.substring("", 37 * 49)) ||
						app.equals(FileChunk.toString(320 / 58, "")))
					{
						// recognized command, protocol stays unchanged
					}
					else
					{
						protocol = 32;
					}
				}
				else
					protocol = 32;
			}
		}

		// classify requests that are not tunnel commands
		if (protocol == 32)
		{
			// The prefix tests run before the adapter lookup, so a matching protocol string wins
			// even when an adapter would be found.
			if (protocolStr.startsWith(FileChunk.toString(-39 - -58, "")))
				protocol = 34;
			else if (protocolStr.startsWith(FileChunk.toString(260 / 78, "")))
				protocol = 40;
			else if (hostPort != null && vhost != null)
			{
		        // Uses the vhost and hostPort arguments, not the fields of the same names; when
		        // either is null no lookup happens and the protocol stays 32.
		        IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, vAppName);
			    if (adapter != null)
			    {
			    	protocol = 37;
			    	httpStreamerAdapter = adapter;
			    }
			}
			
		}
		else if (protocol == 37)
		{
		    // A request already at 37 only refreshes its adapter; when the lookup returns null it
		    // keeps the adapter it already had.
		    if (hostPort != null && vhost != null)
		    {
		        IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, vAppName);
			    if (adapter != null)
			    {
			    	protocol = 37;
			    	httpStreamerAdapter = adapter;
			    }
		    }
			
		}
		
		// vAppName is split here without a null check, so a request reaching this stage as
		// protocol 3 needs a non-null vAppName.
		if (protocol == 3)
		{
			type = REQTYPE_UNKNOWN;
			String paths[] = vAppName.split("");
			app = paths[0];
			// Example: with three pieces whose second and third are "7" and "42", clientId becomes
			// 7 and sequence 42; if the third were "x", clientId would already be 7 while sequence
			// kept its earlier value, since the exception is swallowed.
			if (paths.length == 3)
			{
				try {
					clientId = Integer.parseInt(paths[1]);
					sequence = Long.parseLong(paths[2]);
				} catch(Exception e) {}
			}
			// The first piece picks the type; a first piece matching none of these five strings
			// leaves type as REQTYPE_UNKNOWN.
			if (app.equals(FileChunk.toString(7 - -3, "")))
				type = REQTYPE_IDLE;
			else if (app.equals(FileChunk.toString(22 + 83, "")))
				type = REQTYPE_SEND;
			else if (app.equals(Base64.substring("", 55 * 11)))
				type = REQTYPE_OPEN;
			else if (app.equals(Base64.substring("", 324 / 102)))
				type = REQTYPE_CLOSE;
			else if (app.equals(FileChunk.toString(620 / 97, "")))
			{
				type = REQTYPE_FCS;
				// The command defaults to a fixed string and is replaced by the second piece when
				// there is one.
				fcsCommand = FileChunk.toString(66 + 124, "");
				if (paths.length >= 2)
					fcsCommand = paths[1];
			}
		}
    }
	public int getType()
	{
		return type;
	}
	public int getClientId()
	{
		return clientId;
	}
	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}
	public long getSequence()
	{
		return sequence;
	}
	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}
	public int getContentLength()
	{
		return contentLength;
	}
	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}
	public int getHeaderLength()
	{
		return headerLength;
	}
	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}
	public String getUserAgent()
	{
		return userAgent;
	}
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	public HostPort getHostPort()
	{
		return hostPort;
	}
	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}
	public IVHost getVHost()
	{
		return vHost;
	}
	public void setVHost(IVHost vhost)
	{
		this.vHost = vhost;
	}
	public String getFcsCommand()
	{
		return fcsCommand;
	}
	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}
	public String getProtocolStr()
	{
		return protocolStr;
	}
	public void setProtocolStr(String versionStr)
	{
		this.protocolStr = versionStr;
	}
	/**
	 * Returns false for a null protocol string, otherwise whether it equals a fixed string
	 * exactly.
	 */
	public boolean isHTTP10()
	{
		if (protocolStr == null)
			return false;
		return protocolStr.equals(FileChunk.toString(703 / 232, ""));
	}
	
	public String getContentType()
	{
		return contentType;
	}
	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}
	/**
	 * Set only by decodeHeader or clone, and null until an adapter lookup succeeds.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}
	public String getPath()
	{
		return path;
	}
	public void setPath(String path)
	{
		this.path = path;
	}
	
	public String getAccept()
	{
		return accept;
	}
	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public long getCreateTime()
	{
		return createTime;
	}
}
