/*
 * Loads a delimited text file of pattern/alias lines into an ordered list and resolves stream
 * names against it through the synchronized findMap. The constructor reads the file at once. Each
 * findMap call first asks needReload, which checks the file at most once per two seconds and
 * triggers a full reread when its modification time or length has changed. When every pattern
 * except a trailing catch-all passes the plain-name test, lookups use a hash map. Otherwise the
 * list is scanned in file order, the first match wins, and regex groups come back as wildcard
 * matches.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	/**
	 * Snapshot of the file's modification time and length taken at the end of each reload; -1
	 * until the first load.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	
	// cached data
	private List<StreamAlias> aliases = new ArrayList<BuyDRMStreamNameMapFile.StreamAlias>();
	/**
	 * Filled only while exactOnly holds; cleared as soon as any non-plain pattern is found, so it
	 * is empty in scan mode.
	 */
	private Map<String, StreamAlias> exactAliases = new HashMap<String, BuyDRMStreamNameMapFile.StreamAlias>();
	private boolean exactOnly = true;
	private boolean hasCatchAll = false;

	class StreamAlias
	{
		String pattern = null;
		String alias = null;
		
		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}
		
		public String toString()
		{ 
			return Base64.substring("",19+96) + pattern + FileChunk.toString(1230/183,"") + alias + FileChunk.toString(3+71,"");
		}
    }
	
	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		reload();
	}
	
	/**
	 * Resets all cached state before reading, so a failed read leaves no mappings. The snapshot is
	 * still taken after a failure, so an unreadable file is not retried until it changes.
	 */
	private final void reload()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(FileChunk.toString(603/116,"")+file.getAbsolutePath());
		
		aliases.clear();
		exactAliases.clear();
		exactOnly = true;
		hasCatchAll = false;
		
		String nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();
		BufferedReader br = null;
		String line = null;
		try
		{
			br = new BufferedReader(new FileReader(file));
			// Counts patterns that fail the plain-name test; a trailing catch-all is subtracted
			// again below.
			int size = 0;
            while ((line = br.readLine()) != null)
            {
            	line = line.trim();
				if (line.startsWith("") || line.length() == 0) continue;
           		String pattern = null;
           		String alias = null;
           		// Splits at the first delimiter occurrence; the alias starts one character after
           		// that position, and lines without the delimiter are skipped.
           		int idx = line.indexOf(nameDelimeter);
           		if (idx >= 0)
           		{
	           		pattern = line.substring(0, idx).trim();
	           		alias = line.substring(idx+1).trim();
           		}
           		if (pattern == null || alias == null) continue;
           		
           		StreamAlias sa = new StreamAlias(pattern,alias);
           		aliases.add(sa);
           		// A repeated plain pattern replaces the earlier one in the map, while the list
           		// keeps both.
           		if (pattern.indexOf("")<0)
           			exactAliases.put(pattern, sa);
           		else
           			size++;
            }
            if (aliases.size() > 0 && aliases.get(aliases.size()-1).pattern.equals("")) 
            {
            	hasCatchAll = true;
            	size--;
            }
            // Example: one non-plain entry followed by a catch-all leaves size at 1, which
            // switches to scan mode.
            if (size > 0)
            {
        		exactAliases.clear();
        		exactOnly = false;
            }
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(FileChunk.toString(117-57,"")+file.getAbsolutePath()+Base64.substring("",89-20)+exactAliases.size()+""+aliases.size()+Base64.substring("",19-62)+exactOnly+Base64.substring("",1550/241)+hasCatchAll);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.substring("",32+3)+ex.toString()); 
		}
		// Closing is in its own try so a close error is logged separately from a read error.
		try
		{
			if (br != null) br.close();
			br = null;
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.substring("",119+2)+ex.toString()); 			
		}
		
		lastModified = file.lastModified();		
		fileLength = file.length();
	}

	private final void reloadIfNeeded()
	{
		if (needReload())
		{
			reload();
		}		
	}
	
	private long lastCheckTime = -1;
	/**
	 * Example: calls at 0, 1500 and 2500 ms; only the first and third touch the file. A change
	 * made inside the two-second window goes unseen until the next check.
	 */
	public boolean needReload()
	{
		long currentTime = System.currentTimeMillis();
		if (lastCheckTime >= 0 && (currentTime-lastCheckTime) <= 2000)
			return false;
		lastCheckTime = currentTime;
		
		return lastModified != file.lastModified() || fileLength != file.length();
	}
	
	/**
	 * Returns null when the entry does not match. The catch-all yields the whole stream name as
	 * its single wildcard match.
	 */
	private final BuyDRMStreamNameMapMatch findAliasMatch(String streamName, StreamAlias sa)
	{
		BuyDRMStreamNameMapMatch smm = null;
		
		String pattern = sa.pattern;
		if (pattern.equals(""))
		{
			smm = new BuyDRMStreamNameMapMatch();
			smm.pattern = sa.pattern;
			smm.alias = sa.alias;
			smm.wildcardMatches = new ArrayList<String>();
			smm.wildcardMatches.add(streamName);
		}
		else
		{
			String patternRegex = pattern.replace("",FileChunk.toString(986/170,"")).replace("",FileChunk.toString(47*21,""));
			Pattern p = Pattern.compile(""+patternRegex+"");
			Matcher m = p.matcher(streamName);
			// find plus the start and end checks require the regex to cover the entire name.
			if (m.find() && m.start() == 0 && m.end() == streamName.length())
			{
				smm = new BuyDRMStreamNameMapMatch();
				smm.pattern = sa.pattern;
				smm.alias = sa.alias;
	            if (m.groupCount()>0)
	            {
	            	smm.wildcardMatches = new ArrayList<String>();
					// Copies groups 1 through groupCount in order; wildcardMatches stays null when
					// the regex has no groups.
					for(int g=0; g<m.groupCount(); g++)
						smm.wildcardMatches.add(m.group(g+1));
	            }
			}
		}
		return smm;		
	}
	
	/**
	 * Synchronized because reload rewrites the shared lists and flags. inStreamName must be
	 * non-null; exact mode trims it, while scan mode compares it untrimmed.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String inStreamName)
	{
		reloadIfNeeded();

		BuyDRMStreamNameMapMatch smm = null;
		
		if (exactOnly)
		{
			StreamAlias sa = exactAliases.get(inStreamName.trim());
			if (sa != null)
			{
				smm = new BuyDRMStreamNameMapMatch();
				smm.pattern = sa.pattern;
				smm.alias = sa.alias;
			}
			else if (hasCatchAll)
			{
				// In exact mode the catch-all is always the last list entry.
				smm = findAliasMatch(inStreamName,aliases.get(aliases.size()-1));
			}
		}
		else
		{
			// File order decides precedence; the first matching entry ends the scan.
			for(StreamAlias sa : aliases)
			{
				String pattern = sa.pattern;
				if (pattern.indexOf("")>=0)
				{
					smm = findAliasMatch(inStreamName,sa);
					if (smm != null) break;
					smm = null;
				}		
				else if (pattern.equals(inStreamName))
				{
					smm = new BuyDRMStreamNameMapMatch();
					smm.pattern = sa.pattern;
					smm.alias = sa.alias;		
					break;
				}		
			}
		}
		
		return smm;
	}
}
