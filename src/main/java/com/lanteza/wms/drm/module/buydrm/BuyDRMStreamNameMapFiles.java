/*
 * Process-wide registry that hands out one BuyDRMStreamNameMapFile per absolute path, created on
 * the first request, plus a static name delimiter setting shared by all callers.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BuyDRMStreamNameMapFiles
{
	private static final BuyDRMStreamNameMapFiles instance = new BuyDRMStreamNameMapFiles();
	/**
	 * Static and not synchronized, so a value set through setNameDelimeter is seen by every caller
	 * of getNameDelimeter; it starts empty.
	 */
	private static String nameDelimeter = "";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		return instance;
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static void setNameDelimeter(String delimeter)
	{
		nameDelimeter = delimeter;
	}

	/**
	 * Synchronized so that two threads asking for one path get one shared instance.
	 */
	public synchronized BuyDRMStreamNameMapFile getMapFile(File file)
	{
		String key = file.getAbsolutePath();
		BuyDRMStreamNameMapFile mapFile = mapFiles.get(key);
		if (mapFile == null)
		{
			mapFile = new BuyDRMStreamNameMapFile(file);
			mapFiles.put(key, mapFile);
		}
		return mapFile;
	}
}
