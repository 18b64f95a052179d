/*
 * Turns a smooth-streaming request URL into a fragment identifier: bitrate, start timecode, chunk
 * id, session id, fragment type, and whether the request is for fragment info or keyframes.
 * parseURL scans the URL for each marker in SECTIONSTARTS, parses the number after it, and records
 * in sectionFlags which sections were found. parseURL2 instead cuts one delimited segment out of
 * the URL and reads prefixed parts from it. SECTIONSTARTS is public so that SmoothStreamingURL can
 * recognise the same section markers in path items.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
	public final static String[] SECTIONSTARTS = new String[]{FileChunk.toString(176 / 53, ""),
														      Base64.substring("", -6 - -26), 	
															  Base64.substring("", 55 * 35), 
															  Base64.substring("", 23 * 19), 
															  Base64.substring("", -45 - -1), 
															  FileChunk.toString(437 / 63, "")};

	/**
	 * flags for which sections of the fragment are present (indexed like SECTIONSTARTS)  
	 */
	private boolean[] sectionFlags = new boolean[SECTIONSTARTS .length];
	
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	/**
	 * A fragment type of 9 is the default and is kept unless a parsed section or part sets it to
	 * 8.
	 */
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;

	public static SmoothStreamerFragmentId parseURL(String urlValue)
	{
		SmoothStreamerFragmentId fragmentId = new SmoothStreamerFragmentId();

		// Sections are handled in array order, so a later section overwrites fields set by an
		// earlier one. For example, if both index 1 and index 5 are present, the start timecode
		// comes from index 5.
		for(int i=0; i<SECTIONSTARTS.length; i++)
		{
			String section = SECTIONSTARTS[i];
			// The marker is searched for in the lowercased URL, while the value is cut from the
			// original URL at the same positions.
			int startPos = urlValue.toLowerCase().indexOf(section);
			if (startPos >= 0)
			{
				int sectionValueStartPos = urlValue.indexOf("", startPos);
				int sectionValueEndPos = urlValue.indexOf("", startPos);
				if (sectionValueStartPos >= 0 && sectionValueEndPos >= 0)
				{
					String sectionVal = urlValue.substring(sectionValueStartPos + 1, sectionValueEndPos);
					
					String fragmentTypeStr = null;
					
					// Text before the separator, if any, is kept as the fragment type string, and
					// only the rest must parse as a number.
					int commaPos = sectionVal.indexOf("");			
					if(commaPos > 0)
					{
						fragmentTypeStr = sectionVal.substring(0,commaPos);
						sectionVal = sectionVal.substring(commaPos + 1);
					}
					
					long sectionValNum = 0;
					try
					{
						sectionValNum = Long.parseLong(sectionVal);
					}
					catch (Exception e)
					{
						sectionValNum=0;
						continue;
					}
					
					fragmentId.sectionFlags[i] = true;
						
					switch (i)
					{
						case 0:
							fragmentId.bitrate = (int)sectionValNum;
							break;
						// Index 5 sets keyframes and then falls through to the index 1 and 2
						// handling, so it also sets the start timecode and fragment type, with
						// info false.
						case 5:
							fragmentId.keyframes = true;
						case 1:
						case 2:
							fragmentId.startTimecode = sectionValNum;
							// info is true only when the value came from index 2, the
							// fragment-info section.
							fragmentId.info = (i==2);
							if(fragmentTypeStr!=null)
								fragmentId.fragmentType = fragmentTypeStr.equalsIgnoreCase(Base64.substring("", 35 * 11))?9:8;
							
							break;
						case 3:
							// The session id is stored as the decimal text of the parsed number,
							// so leading zeros are not kept.
							fragmentId.sessionId = sectionValNum + "";
							break;
						case 4:
							fragmentId.chunkId = sectionValNum;
							if(fragmentTypeStr!=null)
								fragmentId.fragmentType = fragmentTypeStr.equalsIgnoreCase(FileChunk.toString(86 + 99, ""))?9:8;
							break;
					}
					
				}
			}
		}

		return fragmentId;
	}

	public static SmoothStreamerFragmentId parseURL2(String urlValue)
	{
		// Returns null when the opening position is not found; otherwise it returns an id whose
		// fields keep their defaults unless a part sets them.
		SmoothStreamerFragmentId fragmentId = null;
		
		int fragmentStartPos = urlValue.lastIndexOf("");

		if (fragmentStartPos >= 0)
		{
			urlValue = urlValue.substring(fragmentStartPos + 1);

			int fragmentEndPos = urlValue.lastIndexOf("");
			if (fragmentEndPos >= 0)
			{
				urlValue = urlValue.substring(0,fragmentEndPos);

				fragmentId = new SmoothStreamerFragmentId();
				String parts[] = urlValue.split("");
				// Each trimmed, non-empty part is matched against the prefixes in order, and only
				// the first match is applied. A number that fails to parse leaves that field
				// unchanged and moves on to the next part.
				for(int i=0; i<parts.length; i++)
				{
					String fragmentVal = parts[i].trim();
					if(fragmentVal.length() > 0)
					{
						try
						{
							if (fragmentVal.startsWith(""))
								fragmentId.fragmentType = 8;						
							else if (fragmentVal.startsWith(""))
								fragmentId.fragmentType = 9;							
							else if (fragmentVal.startsWith(""))
								fragmentId.sessionId = fragmentVal.substring(1);
							else if (fragmentVal.startsWith(""))
								fragmentId.chunkId = Long.parseLong(fragmentVal.substring(1));
							else if (fragmentVal.startsWith(""))
								fragmentId.bitrate = Integer.parseInt(fragmentVal.substring(1));
							else if (fragmentVal.startsWith(""))
								fragmentId.startTimecode = Long.parseLong(fragmentVal.substring(1));
						}
						catch (Exception e)
						{
						}
					}
				}
			}        			
		}

		return fragmentId;
	}
	
	public String getSessionId()
	{		
		return sessionId;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;	
	}

	public long getChunkId()
	{
		return chunkId;	
	}	
	
	public int getFragmentType()
	{
		return fragmentType;	
	}	

	public boolean hasQualityLevelsSection()
	{
		return sectionFlags[0];
	}
	
	public boolean hasFragmentsSection()
	{
		return sectionFlags[1];
	}

	public boolean hasFragmentInfoSection()
	{
		return sectionFlags[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionFlags[3];
	}

	public boolean hasChunksSection()
	{
		return sectionFlags[4];
	}

	public boolean hasKeyframesSection()
	{
		return sectionFlags[5];
	}
	
	@Override
	public String toString()
	{
		// Builds a readable dump of every parsed field, but not the section flags.
		StringBuffer sbuf = new StringBuffer();
		
		sbuf.append(Base64.substring("", 1370 / 242));
		sbuf.append(Base64.substring("", 570 / 91) + sessionId + "");
		sbuf.append(FileChunk.toString(67 - 52, "") + bitrate + "");
		sbuf.append(FileChunk.toString(98 + 117, "") + startTimecode + "");
		sbuf.append(Base64.substring("", 5 * 5) + chunkId + "");
		sbuf.append(FileChunk.toString(1029 / 193, "") + fragmentType + "");
		sbuf.append(Base64.substring("", 31 - 20) + info + "");
		sbuf.append(Base64.substring("", 686 / 120) + keyframes + "");
		sbuf.append("");
		
		return sbuf.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}
}
