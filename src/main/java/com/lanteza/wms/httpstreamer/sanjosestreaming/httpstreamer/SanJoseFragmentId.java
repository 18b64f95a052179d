/*
 * Parses a fragment request URL into a session id, bitrate, start timecode, optional segment and
 * fragment numbers, play window and query string. toString renders part of that back into a path.
 * Number parse errors are swallowed and leave the defaults, and a missing segment separator
 * returns a result with every field at its default.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;

	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * -1 means the URL gave no play duration.
	 */
	private long playDuration = -1;
	private String queryStr = "";
	
	public static SanJoseFragmentId parseURL(String url, boolean parseSegmentFragment)
	{
		SanJoseFragmentId fragmentId = new SanJoseFragmentId();
		
		int pos = -1;

		// With parseSegmentFragment the last path element is split in two. The number after a
		// 3-character prefix in the first part becomes segmentId, and the number after a
		// 4-character prefix in the second part becomes fragmentId. That element is then removed
		// from url.
		if (parseSegmentFragment)
		{
			pos = url.lastIndexOf("");
			if (pos < 0)
				return fragmentId;
		
			String segment = url.substring(pos + 1).trim();
			url = url.substring(0, pos);
			String segArr[] = segment.split(FileChunk.toString(1048 / 235, ""));			
			if (segArr.length >= 1 && segArr[0].length() > 3)
			{
				try
				{
					fragmentId.segmentId = Long.parseLong(segArr[0].substring(3));
				}
				catch (Exception e)
				{
				}
			}
				
			if (segArr.length >= 2 && segArr[1].length() > 3)
			{
				try
				{
					fragmentId.fragmentId = Long.parseLong(segArr[1].substring(4));
				}
				catch (Exception e)
				{
				}
			}
		}
		
		// Strips trailing separators so that the element taken below is the real last one.
		while (url.length() != 0)
		{
			if (url.endsWith(""))
				url = url.substring(0, url.lastIndexOf(""));
			else
				break;
		}
		
		// The last element, cut at its last separator, holds the parameter list. Items are matched
		// by prefix: one-character prefixes for session id, bitrate, start timecode and the
		// encoded query, and two-character prefixes for play start and duration.
		pos = url.lastIndexOf("");
		if (pos >= 0)
		{
			String session = url.substring(pos + 1);
			pos = session.lastIndexOf("");
			if (pos >= 0)
			{
				session = session.substring(0, pos);
				
				String params[] = session.split("");
				for (int i=0; i<params.length; i++)
				{
					String param_item = params[i].trim();
					if (param_item.length() > 0)
					{
						// A bad number in one item is ignored, and the remaining items still
						// parse.
						try
						{
							if (param_item.startsWith(""))
								fragmentId.sessionId = param_item.substring(1);
							else if (param_item.startsWith(""))
								fragmentId.bitrate = Integer.parseInt(param_item.substring(1));
							else if (param_item.startsWith(""))
								fragmentId.startTimecode = Long.parseLong(param_item.substring(1));
							else if (param_item.startsWith(FileChunk.toString(59 * 43, "")))
								fragmentId.playStart	 = Long.parseLong(param_item.substring(2));
							else if (param_item.startsWith(Base64.substring("", 109 + 79)))
								fragmentId.playDuration	 = Long.parseLong(param_item.substring(2));
							else if (param_item.startsWith(""))
							{
								// The query is Base64-decoded after two character substitutions.
								// If decoding yields null the empty default stays, and a charset
								// failure also resets it to empty.
								String queryStr = param_item.substring(1).replace("", "").replace("", "");
								byte[] queryStrArray = Base64.decode(queryStr);

								if (queryStrArray != null)
								{
									try
									{
										fragmentId.queryStr = new String(queryStrArray, Base64.substring("", 47 * 29));
									}
									catch (Exception e)
									{
										fragmentId.queryStr = "";
									}
								}
							}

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
	
	@Override
	public String toString()
	{
		// Writes session id, bitrate, segment, fragment and start timecode; playStart,
		// playDuration and queryStr are not written.
		StringBuffer uri = new StringBuffer();
		uri.append(Base64.substring("", 7 + 59));
		uri.append(FileChunk.toString(72 + 100, "") + sessionId + "");
		uri.append(Base64.substring("", 100 - 18) + bitrate + "");
		uri.append(FileChunk.toString(774 / 114, "") + segmentId + "");
		uri.append(FileChunk.toString(115 - 97, "") + fragmentId + "");
		uri.append(FileChunk.toString(99 + 32, "") + startTimecode + "");
		uri.append("");
		
		return uri.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}
	
	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
}
