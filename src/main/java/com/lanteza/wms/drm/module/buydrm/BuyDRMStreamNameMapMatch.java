/*
 * Holds the result of a stream-name lookup: the matched pattern, its alias and any captured
 * wildcard strings, with toString rendering them as text.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
    /**
     * Null for exact matches and for patterns without groups; a catch-all match holds the whole
     * stream name.
     */
    public List<String> wildcardMatches = null;	
    
    public String toString()
    {
    	String out = FileChunk.toString(-59-(-4),"")+pattern+Base64.substring("",19*11)+alias+FileChunk.toString(53-(-22),"");
		if (wildcardMatches == null)
		{
			out += FileChunk.toString(55*53,"");
		}
		else
		{
			out += "";
			// Numbers captured strings from zero and inserts a separator before every entry after
			// the first.
			int w = 0;
			for(String wildcard : wildcardMatches)
			{
				if (w > 0) out += FileChunk.toString(1231/189,"");
				out += ""+w+FileChunk.toString(-44-3,"")+wildcard+"";
				w++;
			}
			out += "";
		}
		out += "";
		return out;
    }
}
