/*
 * Maps stream names to Verimatrix resource settings read from a text file at mapPath. Each line
 * holds a stream name, the delimiter and a list of key/value fields giving resource id, position
 * count and position interval. loadMapFile parses the whole file into a temporary map, swaps it in
 * under the lock and records the file's modification time and size. Each streamToResource call
 * first compares those values with the file, reloads on any change, then copies the matching entry
 * into a new VerimatrixResourceToStream. init loads the file once, so mapPath and the delimiter
 * must be set before it is called.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper {
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	
	protected String delimiter = "";
	
	/**
	 * A numeric field left at -1 means the field was absent or its value did not parse.
	 */
	class ResourceHolder
	{
		String streamName = null;
		long resourceId = -1;
		long positionCount = -1;
		int positionInterval = -1;
	}
	
	public VerimatrixStreamToResourceMapper()
	{
		super();
	}
	
	/**
	 * Matches each field's key case-insensitively; a later field with the same key overwrites an
	 * earlier one, and a number that fails to parse is stored as -1. Unknown keys and fields
	 * without a separator are ignored.
	 */
	public ResourceHolder parseResource(String streamName)
	{
		ResourceHolder resource = new ResourceHolder();

		String streamNames = streamName.trim();
		if (streamNames.startsWith(""))
			streamNames = streamNames.substring(1);

		if (streamNames.endsWith(""))
			streamNames = streamNames.substring(0, streamNames.length()-1);

		String[] values = streamNames.split("");
		for(int i = 0; i < values.length; i++)
		{
			String valueStr = values[i].trim();
			if (valueStr.length() <= 0) continue;
			
			int vsep = valueStr.indexOf("");
			if (vsep >= 0)
			{
				String key = valueStr.substring(0, vsep).trim();
				String value = valueStr.substring(vsep+1).trim();
				if (key.equalsIgnoreCase(FileChunk.toString(20, "")))
				{
					long tmpInt = -1;
					try
					{
						tmpInt = Long.parseLong(value);
					}
					catch(Exception e)
					{
						
					}
					
					resource.resourceId = tmpInt;
				}
				else if (key.equalsIgnoreCase(FileChunk.toString(-93, "")))
				{
					long tmpInt = -1;
					try
					{
						tmpInt = Long.parseLong(value);
					}
					catch(Exception e)
					{
						
					}
					
					resource.positionCount = tmpInt;
				}
				else if (key.equalsIgnoreCase(FileChunk.toString(945, "")))
				{
					long tmpInt = -1;
					try
					{
						tmpInt = Long.parseLong(value);
					}
					catch(Exception e)
					{
						
					}
					
					resource.positionInterval = (int)tmpInt;
				}
			}
		}
		
		return resource;
	}

	/**
	 * A missing file or any read error leaves the current map and the recorded file values
	 * untouched; only a file read to its end replaces them.
	 */
	public void loadMapFile()
	{
		Map<String, ResourceHolder> tempMap = new HashMap<String, ResourceHolder>();
		boolean isLoaded = false;
		BufferedReader br = null;
		long mapFileLastModDateTmp = -1;
		long mapFileLastSizeTmp = -1;
		
		try
		{
			File mapFile = new File(mapPath);
			if (mapFile.exists() == false)
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.toString(6, "") + mapPath + Base64.substring("", 143));
			}
			else
			{
				br = new BufferedReader(new FileReader(mapFile));
				String line = null;
				while((line = br.readLine()) != null)
				{
					line = line.trim();
					if (line.startsWith("") || line.length()==0)
						continue;
					
					String streamName = null;
					String resourceName = null;
					// Only the first delimiter splits the line, so everything after it goes to
					// parseResource; lines without the delimiter are skipped without a warning.
					int sep = line.indexOf(delimiter);
					if (sep >= 0)
					{
						streamName = line.substring(0, sep).trim();
						resourceName = line.substring(sep+1).trim();
						if (streamName != null && resourceName != null)
						{
							ResourceHolder resource = parseResource(resourceName);
							resource.streamName = streamName;
							// Entries need a resource id above zero, so a missing or unparseable
							// id drops the stream with a warning.
							if (resource.resourceId > 0)
								tempMap.put(streamName, resource);
							else
								WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.toString(81, "")+streamName);
						}
					}
				}
				
				br.close();
				br = null;
				mapFileLastModDateTmp = mapFile.lastModified();
				mapFileLastSizeTmp = mapFile.length();
				isLoaded = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.substring("", 2279)+e.toString());
			e.printStackTrace();
		}
		
		// Closes the reader when an exception skipped the close above.
		try
		{
			if (br != null)
				br.close();
			br = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.toString(89, "")+e.toString());
		}

		if (isLoaded)
		{
			int mapSize = 0;
			synchronized(lock)
			{
				map.clear();
				map.putAll(tempMap);
				
				// File.lastModified returns 0 when the time cannot be read; in that case the
				// previous values are kept for the next change check.
				if (mapFileLastModDateTmp > 0)
				{
					mapFileLastModDate = mapFileLastModDateTmp;
					mapFileLastSize = mapFileLastSizeTmp;
				}
				
				mapSize = map.size();
			}
			
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.substring("", 63)+mapSize);
		}
	}

	/**
	 * Reports a change when the file's modification time or size differs from the values recorded
	 * at the last load. A missing file gives -1 for both and so no change, which keeps the old map
	 * in use. Example: a recorded size of 120 and a current size of 150 give true.
	 */
	public boolean mapFileChanged()
	{
		boolean fileChanged = false;
		
		long mapFileLastModDateTmp = -1;
		long mapFileLastSizeTmp = -1;
		try
		{
			File mapFile = new File(mapPath);
			if (mapFile.exists())
			{
				mapFileLastModDateTmp = mapFile.lastModified();
				mapFileLastSizeTmp = mapFile.length();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(FileChunk.toString(37, "")+e.toString());
		}
		
		if ((mapFileLastModDateTmp > 0 && mapFileLastModDateTmp != mapFileLastModDate) ||
				(mapFileLastSizeTmp > 0 && mapFileLastSizeTmp != mapFileLastSize))
			fileChanged = true;
				
				
		return fileChanged;
	}
	
	/**
	 * Does the first load; with mapPath unset, new File throws, and the load fails and is logged.
	 */
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		loadMapFile();
	}
	
	public void setDelimiter(String delim)
	{
		this.delimiter = delim;
	}
	
	public String getMapPath()
	{
		return mapPath;
	}

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}
	
	/**
	 * The session and packetizer overloads ignore their second argument and look up by name alone.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino cupertinoSession)
	{
		return streamToResource(streamName);
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer streamPacketizer)
	{
		return streamToResource(streamName);
	}
	
	/**
	 * Returns null when the stream has no entry. Position count and interval are copied only when
	 * non-negative, so absent values keep whatever VerimatrixResourceToStream starts with.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		// Checked on every lookup, so edits to the file take effect on the next call without a
		// restart.
		if (mapFileChanged())
			loadMapFile();
		
		ResourceHolder resource = null;
		synchronized(lock)
		{
			resource = map.get(streamName);
		}

		VerimatrixResourceToStream resourceToStream = null;
		if (resource != null)
		{
			resourceToStream = new VerimatrixResourceToStream();
			resourceToStream.streamName = resource.streamName;
			resourceToStream.resourceId = resource.resourceId;
			if (resource.positionCount >= 0)
				resourceToStream.positionCount = resource.positionCount;
			if (resource.positionInterval >= 0)
				resourceToStream.positionInterval = resource.positionInterval;
		}
		
		return resourceToStream;
	}
}
