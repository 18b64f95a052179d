/*
 * Maps DVR storage operations onto a local directory tree rooted at basePath/streamContainer. The
 * public methods other than getStreamContainer read fields that init sets, so init must run first.
 * Item names such as chunk files and containers resolve against streamDir, while stream-container
 * lookups (doesStreamContainerExist, moveFileSystem) resolve against basePath. Most failures come
 * back as a false result, often with an error log entry, and debug logging is gated by
 * debugEnabled.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private static final Class<DvrDefaultFileSystem> LOG_CLASS = DvrDefaultFileSystem.class;
	private boolean debugEnabled = false;
	
	protected IApplicationInstance appInstance;
	protected File streamDir;
	protected String basePath;
	protected String streamContainer;
	
	public String getStreamContainer()
	{
		return streamContainer;
	}
	
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
	{	
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;
		// Resolved once here, so basePath "/data" with container "cam1" gives "/data/cam1" for
		// every later call on this object.
		this.streamDir = resolveBaseFile(streamContainer);
					
		if (debugEnabled)
			WMSLoggerFactory.getLogger(LOG_CLASS).debug(String.format(Base64.substring("", 582/124),
					Base64.substring("", 7*29), streamDir.getAbsolutePath()));
	}

	public boolean doesFileSystemExist()
	{
		boolean exists = streamDir.exists();

		if (debugEnabled)
			WMSLoggerFactory.getLogger(LOG_CLASS).debug(String.format(FileChunk.toString(33*63, ""),
				FileChunk.toString(1170/220, ""), exists));
		return exists;
	}
	
	public boolean createFileSystem()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(LOG_CLASS).debug(String.format(Base64.substring("", -8 - -4),
					FileChunk.toString(-40 - -24, ""), streamDir.getAbsolutePath()));
		// mkdirs also creates missing parents; an existing directory skips creation but still goes
		// through the writability check below.
		if (!streamDir.exists())
		{
			if (!streamDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.substring("", 17*41),
						streamDir.getAbsolutePath()));
				return false;
			}
			
			if (debugEnabled)
				WMSLoggerFactory.getLogger(LOG_CLASS).debug(String.format(FileChunk.toString(15 - -16, ""),
						streamDir.getAbsolutePath()));
		}
		
		// A directory that exists but cannot be written fails here, so true means the directory is
		// usable for writing.
		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.substring("", 428/98),
					streamDir.getAbsolutePath()));
			
			return false;
		}
		
		return true;
	}
	
	public boolean deleteFileSystem()
	{
		// Removes the whole stream directory together with its contents, not just the empty
		// directory.
		boolean deleteDirectory = FileUtils.deleteDirectory(streamDir);

		if (debugEnabled)
			WMSLoggerFactory.getLogger(LOG_CLASS).debug(String.format(Base64.substring("", 31+60),
					Base64.substring("", 13+113), deleteDirectory));
		
		return deleteDirectory;
	}
	
	public boolean moveFileSystem(String newChunkContainer)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(LOG_CLASS).debug(String.format(FileChunk.toString(-19-50, ""),
					FileChunk.toString(1151/253, ""), streamDir, newChunkContainer));
		
		// The target is a sibling under basePath. streamDir is not reassigned after a successful
		// rename, so later calls on this object still resolve against the old location.
		File dstDir = resolveBaseFile(newChunkContainer);
		// File.renameTo gives no reason on failure, for example when the target already exists or
		// lies on another file system.
		boolean ok = streamDir.renameTo(dstDir);
		if (!ok)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.toString(538/118, "")+dstDir);
		}
		return ok;
	}

	public boolean delete(String name)
	{
		boolean res = false;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(LOG_CLASS).debug(Base64.substring("", 117-101)+name+"");

		File chunkFile = resolveStreamFile(name);	
		// A missing file yields false without a delete attempt, so callers see the same result for
		// missing and undeletable files.
		if (chunkFile.exists())
		{
			res = chunkFile.delete();
		}

		if (debugEnabled)
		{
			if (!res)
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.substring("", 51*19)+chunkFile.getAbsolutePath()+Base64.substring("", 747/149));
			else
				WMSLoggerFactory.getLogger(LOG_CLASS).debug(Base64.substring("", 189/52)+chunkFile.getAbsolutePath());
		}

		return res;
	}

	public boolean delete(String chunkContainer, String name)
	{
		// With container "c1" and name "a.ts" this deletes streamDir/c1<separator>a.ts; an empty
		// or null container deletes just "a.ts".
		return delete(joinPath(chunkContainer, name));
	}
	
	public String[] listContainerArtifacts(String name)
	{
		// File.list returns null, not an empty array, when the name is not a directory or cannot
		// be read.
		return resolveStreamFile(name).list();	
	}
	
	public String[] listContainers()
	{
		File files[] = streamDir.listFiles();
		List<String> list = new ArrayList<String>();
		// listFiles gives null when streamDir is missing, which here becomes an empty array.
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				// Only directories count as containers; plain files directly under streamDir are
				// skipped.
				if (files[i].isDirectory())
					list.add(files[i].getName());
			}
		}
		return list.toArray(new String[list.size()]);
	}
	
	public boolean createContainer(String name)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(LOG_CLASS).debug(FileChunk.toString(59 - -25, "")+name+"");
		
		File chunkDir = resolveStreamFile(name);
		if (!chunkDir.exists())
		{
			// Unlike createFileSystem, there is no writability check after the directory exists.
			if (!chunkDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.substring("", 1122/187),
						chunkDir.getAbsolutePath()));
				return false;
			}
			
			if (debugEnabled)
				WMSLoggerFactory.getLogger(LOG_CLASS).debug(String.format(FileChunk.toString(1304/201, ""),
					chunkDir.getAbsolutePath()));
		}
		
		return true;
	}
	
	public boolean rename(String srcFileName, String dstFileName)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(LOG_CLASS).debug(FileChunk.toString(33*53, "")+srcFileName+""+dstFileName+"");

		File srcFile = resolveStreamFile(srcFileName);
		// Checked first so a missing source returns false before any rename attempt.
		if (!srcFile.exists())
			return false;
		
		File dstFile = resolveStreamFile(dstFileName);
		
		return srcFile.renameTo(dstFile);
	}
	
	public boolean exists(String name)
	{
		boolean exists = resolveStreamFile(name).exists();
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(LOG_CLASS).debug(FileChunk.toString(561/112, "")+name+FileChunk.toString(1256/184, "")+exists);
		
		return exists;
	}
	
	public boolean exists(String chunkContainer, String name)
	{
		return exists(joinPath(chunkContainer, name));
	}

	public boolean doesStreamContainerExist(String name)
	{
		File containerDir = resolveBaseFile(name);
		return containerDir.exists();
	}

	public String getAbsolutePath(String name)
	{
		File chunkFile = resolveStreamFile(name);
		return chunkFile.getAbsolutePath();
	}
	
	public String getBasePath()
	{
		// Returns the resolved stream directory, not the raw basePath field.
		return streamDir.getAbsolutePath();
	}

	public long getSize(String name)
	{
		File chunkFile = resolveStreamFile(name);	
		// File.length returns 0 for a missing file, so 0 does not prove the file exists.
		return chunkFile.length();
	}
	
	private final File resolveStreamFile(String name)
	{
		return new File(streamDir, name);
	}
	
	private final File resolveBaseFile(String name)
	{
		return new File(basePath, name);
	}
	
	// Joins two path parts with the DVR separator, skipping a missing part
	private final String joinPath(String first, String second)
	{
		if (first == null || "".equals(first) )
			return second;
		// If both parts are null, the first check has already returned the null second part.
		if (second == null)
			return first;
		
		return first+IDvrFileSystem.separator+second;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.toString(57*13, ""),
				basePath, streamContainer, streamDir.getAbsolutePath());
	}
}
