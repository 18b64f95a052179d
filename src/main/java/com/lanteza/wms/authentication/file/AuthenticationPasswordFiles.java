/*
 * Process-wide registry that hands out one AuthenticationPasswordFile per absolute file path,
 * creating it on the first request and reusing it afterwards.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationPasswordFiles
{
	private static AuthenticationPasswordFiles instance = new AuthenticationPasswordFiles();

	/**
	 * Keyed by absolute path, so File objects that resolve to the same absolute path share one
	 * entry; this class has no way to remove an entry.
	 */
	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		return instance;
	}

	/**
	 * Synchronized so that concurrent callers asking for one path get the same instance instead of
	 * each creating its own.
	 */
	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		String key = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(key);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(key, passwordFile);
		}
		return passwordFile;
	}
}
