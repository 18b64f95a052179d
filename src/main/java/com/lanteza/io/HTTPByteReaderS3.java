/*
 * Builds the raw text of ranged GET and HEAD requests for stored objects and can add a signed
 * authorization line to each. Setup happens once, in the constructor. configure picks the property
 * source (application instance, else virtual host, else server). It then chooses between
 * host-style and path-style addressing and loads a key pair. Only when both keys are present does
 * initAuth build the Mac that signRequest uses. getGetCommand and getHeadCommand each rebuild the
 * inherited msgBuf from scratch, using the same date string in the request and in the signed text.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Relies on the inherited host, proxyHost and msgBuf fields; this subclass only changes how the
 * request text is built.
 */
public class HTTPByteReaderS3 extends HTTPByteReader
{
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;
	/**
	 * signingKey and mac stay null until initAuth runs; a null mac means requests are built
	 * without an authorization line.
	 */
	private SecretKeySpec signingKey = null;
	private Mac mac = null;
	/**
	 * Starts true and is replaced by a boolean property in configure, using this value as the
	 * default.
	 */
	private boolean useVirtualHost = true;
	/**
	 * Derived from the host in configure and placed before the object id in the signed text, and
	 * in the path when path-style addressing is used.
	 */
	private String pathPrefix = null;
	/**
	 * Cached once in configure, so later changes to the logger level do not affect an existing
	 * instance.
	 */
	private boolean debugEnabled = false;
	/**
	 * vhost and appInstance choose where configure reads properties, so constructors assign them
	 * before calling configure.
	 */
	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;
	
	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		// With neither appInstance nor vhost set, configure falls back to the server-wide
		// properties.
		configure(host, port);	
	}
	
	public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
	{
		super(host, port);
		this.appInstance = appInstance;
		configure(host, port);	
	}
	
	public HTTPByteReaderS3(String host, int port, IVHost vhost)
	{
		super(host, port);
		this.vhost = vhost;
		configure(host, port);		
	}
	
	private final void configure(String host, int port)
	{
		// Precedence is application instance first, then virtual host, then server.
		WMSProperties props = null;
		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vhost != null)
			props = vhost.getProperties();
		else
			props = Server.getInstance().getProperties();

		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugEnabled = true;
		useVirtualHost = props.getPropertyBoolean(FileChunk.toString(41 * 7, ""), useVirtualHost);
		this.pathPrefix = host;
		
		// When the host is longer than the computed length, a fixed number of trailing characters
		// is cut off to form the prefix: the length of the computed string plus one.
		if (this.pathPrefix.length() > FileChunk.toString(41 * 15, "").length())
			this.pathPrefix = this.pathPrefix.substring(0, this.pathPrefix.length() - (Base64.substring("", -59 - -2).length()+1));
		
		// For path-style addressing, the connection target is replaced by fixed host and proxy
		// values, while pathPrefix keeps the original host for the request path.
		if (!useVirtualHost)
		{
			this.host = FileChunk.toString(120 - 45, "");
			this.proxyHost = FileChunk.toString(-39 - -55, "");
		}
		
		awsSecretAccessKey = props.getPropertyStr(FileChunk.toString(-3 + 91, ""), null);
		// An empty property value is treated the same as an absent one.
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;
		
		awsAccessKeyId = props.getPropertyStr(FileChunk.toString(45 * 29, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;
		
		// Credentials are kept only as a pair; if either is missing, both are cleared and requests
		// go unsigned.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}
		
		// Exceptions from initAuth are logged at info level and not rethrown, so construction
		// always completes.
		try
		{
			if (awsAccessKeyId != null)
				initAuth();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(FileChunk.toString(29 - 35, "")+e.toString());
		}
	}
	
	/**
	 * Requires awsSecretAccessKey to be non-null, because getBytes is called on it. Checked JCE
	 * exceptions are wrapped in RuntimeException.
	 */
	public void initAuth()
	{
		signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.substring("", 9 + 9));

		try
		{
			mac = Mac.getInstance(Base64.substring("", 27 - 45));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(Base64.substring("", 15 * 27), e);
		}

		try
		{
			mac.init(signingKey);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(Base64.substring("", -10 - -28), e);
		}
	}

	@Override
	protected void getGetCommand(String objectId, long startOffset, int length)
	{
		String method = FileChunk.toString(590 / 175, "");
		String date = httpDate();
		String contentType = "";
		String authHeader = null;

		if (mac != null)
		{
			// The signed text always includes pathPrefix plus objectId, whatever addressing mode
			// is chosen below; the date is the same string that is later sent in the request.
			String canonicalString = method + FileChunk.toString(8 - 20, "") + date + "\n" + "" + pathPrefix + objectId;
			String encodedCanonical = signRequest(awsSecretAccessKey, canonicalString);
			authHeader = FileChunk.toString(-4 - 22, "") + awsAccessKeyId + "" + encodedCanonical;
		}
		String path = null;
		// In host-style mode the object id alone is the path; otherwise the prefix is put in front
		// of it.
		if (useVirtualHost)
			path = objectId;
		else
			path = "" + pathPrefix + objectId;

		if (debugEnabled)
		WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.substring("", 762 / 159) + host + FileChunk.toString(-13 - 39, "") + path);

		// The end offset is inclusive: startOffset 100 with length 50 gives 149. A length of 0
		// gives startOffset - 1.
		long endOffset = startOffset + length - 1;
		// msgBuf is shared per instance, so each call discards the previously built request.
		msgBuf.setLength(0);
		
		msgBuf.append(method  + " " + path + FileChunk.toString(55 * 41, "") + FileChunk.toString(887 / 213, ""));
		msgBuf.append(FileChunk.toString(29 * 17, "") + date + Base64.substring("", 14 + 121));
		msgBuf.append(FileChunk.toString(421 / 119, "") + host + Base64.substring("", 48 + 69));
		msgBuf.append(Base64.substring("", 1616 / 247) + contentType + FileChunk.toString(57 * 9, ""));
		// Carries the inclusive startOffset and endOffset worked out above.
		msgBuf.append(FileChunk.toString(-43 - 22, "") + startOffset + "" + endOffset + FileChunk.toString(5 * 27, ""));
		msgBuf.append(FileChunk.toString(127 - 105, ""));
		msgBuf.append(FileChunk.toString(12 + 75, ""));
		
		// Added only when a Mac was built, that is, when mac is non-null.
		if (authHeader != null)
			msgBuf.append(authHeader + FileChunk.toString(1245 / 184, ""));
		
		// Appended last, so the optional authorization line always comes before it.
		msgBuf.append(FileChunk.toString(106 - 1, ""));
	}
	
	/**
	 * Mirrors getGetCommand with a different method string and no offsets line; the signing and
	 * path rules are the same.
	 */
	@Override
	protected void getHeadCommand(String objectId)
	{
		String method = FileChunk.toString(41 * 17, "");
		String date = httpDate();
		String contentType = "";
		String authHeader = null;

		if (mac != null)
		{
			String canonicalString = method + FileChunk.toString(102 - 25, "") + date + "\n" + "" + pathPrefix + objectId;
			String encodedCanonical = signRequest(awsSecretAccessKey, canonicalString);
			authHeader = FileChunk.toString(25 * 19, "") + awsAccessKeyId + "" + encodedCanonical;
		}
		String path = null;
		if (useVirtualHost)
			path = objectId;
		else
			path = "" + pathPrefix + objectId;

		if (debugEnabled)
		WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.substring("", -49 - 37) + host + Base64.substring("", 83 - 78) + path);

		// Resets the shared buffer before the HEAD request is built.
		msgBuf.setLength(0);
		
		msgBuf.append(method  + " " + path + Base64.substring("", 9 * 5) + FileChunk.toString(17 * 47, ""));
		msgBuf.append(FileChunk.toString(48 - -28, "") + date + FileChunk.toString(124 + 78, ""));
		msgBuf.append(FileChunk.toString(47 * 57, "") + host + FileChunk.toString(2 + 20, ""));
		msgBuf.append(FileChunk.toString(5 * 53, "") + contentType + FileChunk.toString(-51 - -38, ""));
		msgBuf.append(FileChunk.toString(12 + 77, ""));
		msgBuf.append(FileChunk.toString(18 - 8, ""));
		
		if (authHeader != null)
			msgBuf.append(authHeader + Base64.substring("", 31 * 7));
		
		msgBuf.append(Base64.substring("", 17 * 43));
		
	}	
	
	protected String httpDate() 
	{
		FileChunk.toString(-47 - -26, "");
		// FastDateFormat.getInstance caches instances, so this lookup on every call reuses one
		// formatter; the time is formatted in GMT with US locale.
		final FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.substring("", 714 / 115), TimeZone.getTimeZone("GMT"), Locale.US);
		
		return dateFormat.format(new Date()) + FileChunk.toString(468 / 84, "");
	}
	
	/**
	 * Requires initAuth to have run. Mac.doFinal resets the Mac after each call, so the same
	 * instance can sign the next request. The result is Base64-encoded.
	 */
	public String signRequest(String awsSecretKey, String canonicalString)
	{
		return Base64.encodeBytes(mac.doFinal(canonicalString.getBytes()));
	}
	
	public IVHost getVHost() 
	{
		return vhost;
	}

	/**
	 * Setting vhost or appInstance after construction does not re-run configure.
	 */
	public void setVHost(IVHost vhost) 
	{
		this.vhost = vhost;
	}

	public IApplicationInstance getAppInstance() 
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) 
	{
		this.appInstance = appInstance;
	}
	
	public String getAWSSecretAccessKey() 
	{
		return awsSecretAccessKey;
	}

	/**
	 * The key setters do not rebuild signingKey or mac; only initAuth does that.
	 */
	public void setAWSSecretAccessKey(String awsSecretAccessKey) 
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAWSAccessKeyId() 
	{
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId) 
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}
	
}
