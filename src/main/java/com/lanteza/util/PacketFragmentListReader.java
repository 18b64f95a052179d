/*
 * Reads a list of fragments, each a buffer with an offset and a length, as one continuous byte
 * sequence. getByte walks the fragments in order, and the skip and get methods build on it, all
 * sharing the current fragment index, the position inside that fragment and the overall count. The
 * static trim cuts a fragment list to a maximum total length: it shortens the fragment that
 * crosses the limit and drops every fragment after it.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	/**
	 * -1 means no fragment is loaded yet, so the first getByte loads fragment 0.
	 */
	private int fragmentIndex = -1;
	private int fragmentPos = 0;
	private int position = 0;
	private byte[] buffer = null;
	private int bufferOffset = 0;
	private int fragmentLen = 0;
	/**
	 * Supplied by the caller rather than summed from the fragments; remaining() depends on it.
	 */
	private int totalLen = 0;

	public PacketFragmentListReader(List<IPacketFragment> fragments, int totalLen)
	{
		this.fragments = fragments;
		this.totalLen = totalLen;
	}
	
	public static void trim(List<IPacketFragment> fragmentList, int maxTrimSize)
	{
		List<IPacketFragment> trimBuffers = null;
		int size = 0;
		for(IPacketFragment fragment : fragmentList)
		{
			// Once the limit is reached, every later fragment is collected. Example: lengths 100,
			// 100, 100 with limit 150 keep 100, shorten the second to 50 and drop the third.
			if (size >= maxTrimSize)
			{
				if(trimBuffers==null)
					trimBuffers = new ArrayList<IPacketFragment>();
				trimBuffers.add(fragment);
			}
			else
			{
				int len = fragment.getLen();
				if ((size + len) <= maxTrimSize)
				{
					size += len;
				}
				else
				{
					fragment.setLen(maxTrimSize - size);
					size += (maxTrimSize - size);
				}
				
			}
		}
		if (trimBuffers != null)
		{
			// Removal waits until after the loop because removing from the list while iterating it
			// with for-each would throw ConcurrentModificationException.
			fragmentList.removeAll(trimBuffers);
		}
		
	}
	
	public int remaining()
	{
		return totalLen-position;
	}
	
	public int count()
	{
		return position;
	}

	public int getByte()
	{
		int x = 0;
		if(fragmentIndex==-1 || fragmentPos >= fragmentLen)
		{
			// advance to the next fragment, skipping empty ones
			while(true)
			{
				fragmentIndex++;
				buffer = null;
				if(fragmentIndex<fragments.size())
				{
					IPacketFragment fragment = fragments.get(fragmentIndex);
					buffer = fragment.getBuffer();
					bufferOffset = fragment.getOffset();
					fragmentLen = fragment.getLen();
					// Fragments with a buffer but no bytes are skipped. Past the end of the list
					// the buffer stays null, so getByte returns 0 and position no longer advances.
					if(buffer!=null && fragmentLen<=0)
						continue;
				}
				fragmentPos = 0;
				break;
			}		
		}
		
		if(buffer!=null)
		{
			// Masking turns the signed byte into 0..255.
			x = (int)buffer[bufferOffset+fragmentPos] & 0xFF;
			fragmentPos++;
			position++;
		}
		
		return x;
	}
	
	public void skip()
	{
		getByte();
	}
	
	public void skip(int n)
	{
		if(n<=0)
		{
			if (n<0)
				WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(Base64.substring("", 113 - 35) + n);
			return;
		}
		// The first getByte makes sure a fragment is loaded. When a skip crosses a fragment's end,
		// the rest of that fragment is jumped over and the next getByte consumes the next
		// fragment's first byte. Example: with fragments of 4 and 10, skip(6) reads 1 byte, jumps
		// 3, reads 1 and jumps 1, which leaves position at 6.
		int cnt = 0;
		getByte();
		cnt++;
		
		while(true)
		{
			int skipSize = n-cnt;
			if(skipSize==0)
				break;
			
			if(skipSize>fragmentLen-fragmentPos)
			{
				skipSize=fragmentLen-fragmentPos;
				cnt+=skipSize;
				fragmentPos += skipSize;
				position += skipSize;
				getByte();
				cnt++;
			}
			else
			{
				cnt += skipSize;
				fragmentPos += skipSize;
				position += skipSize;
			}
			
			if(cnt==n)
				break;
		}
	}
	
	public void get(byte[] b)
	{
		get(b, 0, b.length);
	}

	public void get(byte[] b,int off,int len)
	{
		for(int i=0;i<len;i++)
			b[off+i] = (byte)getByte();
	}
}
