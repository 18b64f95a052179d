/*
 * Keeps a set of ID3v2 frames keyed by each frame's map id and writes them out as one tag body,
 * optionally wrapped in a 10-byte header and a 10-byte footer. Every access to the map
 * synchronizes on one lock object, and getLock exposes it so callers can group several calls into
 * one atomic step. serialize sizes its buffer from getSize, then writes the header, the bytes of
 * each frame in HashMap iteration order, and the footer. Both header and footer carry the body
 * size. Write failures are logged, not thrown, so partial output can be returned.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	public static final int ID3HEADER_VERSION = 0x0400;
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;
	
	public static final int ID3HEADERFLAGS_DEFAULT 		= 0x00;
	public static final int ID3HEADERFLAGS_UNSYNC 		= 0x80;
	public static final int ID3HEADERFLAGS_EXTENDED 	= 0x40;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL	= 0x20;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT= 0x10;

	/**
	 * Keyed by getMapIdStr, so putting a frame whose map id is already present replaces the old
	 * frame.
	 */
	private Map<String, IID3V2Frame> frames = new HashMap<>();
	private Object lock = new Object();

	/**
	 * Java monitors are reentrant, so a caller holding this lock can still call the synchronized
	 * methods below.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public void clear()
	{
		synchronized(lock)
		{
			frames.clear();
		}
	}
	
	public boolean isEmpty()
	{
		synchronized(lock)
		{
			return frames.size() <= 0;
		}
	}
	
	public void putFrame(IID3V2Frame id3Frame)
	{
		synchronized(lock)
		{
			frames.put(id3Frame.getMapIdStr(), id3Frame);
		}
	}
	
	public IID3V2Frame removeFrame(IID3V2Frame id3Frame)
	{
		synchronized(lock)
		{
			return frames.remove(id3Frame.getMapIdStr());
		}
	}
	
	public List<IID3V2Frame> getFrames()
	{
		// The copy is made under the lock, so the caller can iterate it without holding the lock.
		List<IID3V2Frame> ret = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			ret.addAll(frames.values());
		}
		return ret;
	}
	
	public List<String> getFrameMapIds()
	{
		List<String> ret = new ArrayList<String>();
		synchronized(lock)
		{
			ret.addAll(frames.keySet());
		}
		return ret;		
	}
	
	/**
	 * The sum must equal the bytes serializeTags writes, because serialize allocates its array
	 * from this value.
	 */
	public int getSize()
	{
		int size = 0;
		
		synchronized(lock)
		{
			for(IID3V2Frame frame : frames.values())
			{
				size += frame.getSize();
			}			
		}
		
		return size;
	}
	
	/**
	 * Writes from offset and returns the bytes written; if a frame throws, it logs and returns the
	 * count reached so far.
	 */
	public int serializeTags(byte[] data, int offset)
	{
		int pos = 0;
		
		synchronized(lock)
		{
			try
			{
				for(IID3V2Frame frame : frames.values())
				{
					pos += frame.serialize(data, offset + pos);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.substring("", 23 * 5) + e.toString());
			}
		}
		
		return pos;
	}

	/**
	 * Layout is 3 identifier bytes, 2 version bytes, 1 flags byte and 4 size bytes, 10 in all,
	 * matching ID3HEADER_SIZE.
	 */
	public static int serializeHeader(byte[] data, int offset, int flags, int size)
	{
		int pos = 0;

		try
		{
			// Only the first three bytes of the identifier string are copied, encoded with the
			// platform default charset.
			System.arraycopy( FileChunk.toString(112 - 19, "").getBytes(), 0, data, offset + pos, 3); pos += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION, data, offset + pos, 2); pos += 2;
			data[offset+pos] = (byte)(flags & 0xFF); pos++;
			ID3V2Utils.intToByteArraySafeSync(size, data, offset + pos, 4); pos += 4;			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.substring("", 31 * 5) + e.toString());
		}

		return pos;
	}

	/**
	 * Same 10-byte layout as the header but with a different identifier; it repeats the header's
	 * flags and body size.
	 */
	public static int serializeFooter(byte[] data, int offset, int flags, int size)
	{
		int pos = 0;

		try
		{
			System.arraycopy( Base64.substring("", 31 * 41).getBytes(), 0, data, offset + pos, 3); pos += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION, data, offset + pos, 2); pos += 2;
			data[offset+pos] = (byte)(flags & 0xFF); pos++;
			ID3V2Utils.intToByteArraySafeSync(size, data, offset + pos, 4); pos += 4;			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.toString(-49 - 13, "") + e.toString());
		}

		return pos;
	}

	public byte[] serialize()
	{
		return serialize(false, false, ID3HEADERFLAGS_DEFAULT);
	}
	
	/**
	 * Worked layout with a header, a footer and a 200-byte body: a 220-byte array, the header at
	 * 0, the frames at 10 and the footer at 210. The size field gets only the body size. If
	 * allocation throws, null is returned.
	 */
	public byte[] serialize(boolean addHeader, boolean addFooter, int flags)
	{
		byte[] data = null;
		
		synchronized(lock)
		{
			try
			{
				// Set before the header is written, so both header and footer advertise the
				// footer.
				if (addFooter)
					flags |= ID3HEADERFLAGS_FOOTERPRESENT;
				
				int bodySize = getSize();
				
				data = new byte[bodySize + (addHeader?ID3HEADER_SIZE:0) + (addFooter?ID3FOOTER_SIZE:0)];

				int pos = 0;
				if (addHeader)
					pos += serializeHeader(data, pos, flags, bodySize);

				pos += serializeTags(data, pos);

				if (addFooter)
					pos += serializeFooter(data, pos, flags, bodySize);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.substring("", 37 * 39) + e.toString());
				e.printStackTrace();
			}
		}
		
		return data;
	}
}
