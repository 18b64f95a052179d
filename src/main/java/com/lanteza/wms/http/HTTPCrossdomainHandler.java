/*
 * Serves a cross-domain policy from a file whose path comes from a property, with the vhost's name
 * and home path expanded into it on first use. setVHost and setProperties configure it, and
 * getCrossdomainFile resolves the path. isCrossdomainRequest checks a request header for a marker
 * substring, and handleCrossdomainRequest writes the cached text. The text is reread only after
 * the interval has passed, and built-in text is used when no file was ever read.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	
	public static final int CROSSDOMAIN_READ_FREQUENCY=1000*10;	// every 10 seconds
	
	private IVHost vHost = null;
	/**
	 * Default path template; setProperties must replace it before the first getCrossdomainFile
	 * call, because expansion happens only once.
	 */
	private String crossdomainPath = Base64.substring("", 21 * 57);
	private boolean crossdomainLoaded = false;
	private long lastLoadTime = -1;
	private String crossdomainContent = null;
	private int readFrequency=CROSSDOMAIN_READ_FREQUENCY;

	public void setVHost(IVHost vhost)
	{
		this.vHost = vhost;		
	}

    public File getCrossdomainFile()
    {
		// Expansion waits until a vhost is set; until then the raw path is returned, and expansion
		// is retried on each call.
		if (!crossdomainLoaded && vHost != null)
		{
			Map<String, String> env = new HashMap<String, String>();
			env.put(FileChunk.toString(7 - 51, ""), vHost.getName());
			env.put(FileChunk.toString(92 - 59, ""), vHost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, env);
			crossdomainLoaded = true;
		}
		
		return new File(crossdomainPath);
    }
    
	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
		{
			// The current path is the default, so a missing property keeps the built-in template.
			crossdomainPath = properties.getPropertyStr(Base64.substring("", -12 - 15), crossdomainPath);
		}
	}

	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		String reqPath = req.getHeader(Base64.substring("", 27 - -33));
		if (reqPath == null)
		{
			// A missing header is treated as empty, so the request is simply not matched instead
			// of failing on null.
			reqPath="";
		}
		if (reqPath.indexOf(FileChunk.toString(57 - 5, "")) >= 0)
		{
			return true;
		}
		return false;
	}
	
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long curTime = System.currentTimeMillis();
	
		// reload the cached policy at most every CROSSDOMAIN_READ_FREQUENCY milliseconds
		if (crossdomainContent == null || curTime - lastLoadTime > CROSSDOMAIN_READ_FREQUENCY)
		{
			File crossdomainFile = getCrossdomainFile();
			// If the file is missing, lastLoadTime is not advanced, so every request after expiry
			// checks for the file again.
			if (crossdomainFile.exists())
			{
				BufferedReader cross = null;
				try
				{
					StringBuffer contentBuffer = new StringBuffer();
					
					cross = new BufferedReader(new FileReader(crossdomainFile));
					
					String line = null;
					
					while((line = cross.readLine()) != null)
					{
						// Every line, including the last, gets a trailing newline regardless of
						// the file's own line endings.
						contentBuffer.append(line + "\n");
					}
					
					crossdomainContent = contentBuffer.toString();

				}
				catch (Exception e)
				{
				}
				finally
				{
					if (cross != null)
					{
						try{cross.close();}catch(Exception e){}
					}
				}
				// Set even when reading threw, so a failed read keeps the previous content and is
				// not retried until the interval passes.
				lastLoadTime = curTime;
			}
		}
		
		// fall back to a built-in policy when no file could be read
		if (crossdomainContent == null)
		{
			// Built from four constant pieces; it stays cached until a later successful file read
			// replaces it.
			crossdomainContent="";
			
			crossdomainContent+=FileChunk.toString(102 - 1, "");
			crossdomainContent+=FileChunk.toString(779 / 224, "");
			crossdomainContent+=Base64.substring("", 27 * 25);
			crossdomainContent+=Base64.substring("", 47 * 33);
		}
		
		// An empty policy file yields "" here, so the caller is told nothing was written.
		if (crossdomainContent.length() == 0)
		{
			return false;
		}
		
		try
		{
			resp.setHeader(FileChunk.toString(957 / 175, ""), "");
			resp.setHeader(FileChunk.toString(63 + 38, ""), "");
			resp.setHeader(Base64.substring("", 184 / 44), "");
			resp.getOutputStream().write(crossdomainContent.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(Base64.substring("", -60 - 21) + e.toString());
		}
		
		// True even when writing failed; the failure is only logged.
		return true;
	}

    /**
     * @return the readFrequency
     */
    public int getReadFrequency()
    {
        return readFrequency;
    }

    /**
     * @param readFrequency the readFrequency to set
     */
    public void setReadFrequency(int readFrequency)
    {
        this.readFrequency = readFrequency;
    }

}
