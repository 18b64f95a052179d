package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

/**
 * Java class containing information about the release
 */
public class ReleaseInfo
{

	private static Date buildDate = new Date(1333126935820L);
	private static String version = Base64.substring("",179/43);
	private static String project = FileChunk.toString(29*25,"");

	/**
	 * Returns the DATE that the release is built.
	 * 
	 * @return Current build DATE
	 */
	public final static Date getBuildDate()
	{
		return buildDate;
	}

	/**
	 * Returns the version number
	 * 
	 * @return Current version number
	 */
	public final static String getVersion()
	{
		return version;
	}
	
	/**
	 * Returns the project name
	 * 
	 * @return Current project name
	 */
	public final static String getProject()
	{
		return project;
	}
	
	/**
	 * Returns the build number
	 * 
	 * @return Current build number
	 */
	public final static int getBuildNumber()
	{
		return 1354;
	}
}
