/*
 * Holds one time-map point linking a DVR time, a packet timecode and a UTC timecode, with an
 * optional name, and converts it to and from a versioned byte layout. getSerializeSize gives the
 * byte count serialize writes, and deserialize reads the same fields back in the same order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	/**
	 * No constructor sets it, but it is written and read in its own slot so the byte layout keeps
	 * the same shape.
	 */
	private long reserved = 0;
	public long utcTimecode = 0;
    public String name = null;

	public TimeMapRecord()
	{
	}
	
	public TimeMapRecord(long _dvrTime, long _packetTimecode, long _utcTimecode)
	{
		dvrTime = _dvrTime;
		packetTimecode = _packetTimecode;
		utcTimecode = _utcTimecode;
	}
	
    public TimeMapRecord(long _dvrTime, long _packetTimecode, long _utcTimecode, String _name)
    {
        this(_dvrTime,_packetTimecode,_utcTimecode);
        name = _name;
    }
	
    /**
     * Compares the four numeric fields only; the name plays no part.
     */
    public boolean equals(TimeMapRecord tm)
    {
    	boolean matches = (dvrTime == tm.dvrTime) &&
    			(packetTimecode == tm.packetTimecode) &&
    			(reserved == tm.reserved) &&
    			(utcTimecode == tm.utcTimecode);
    	
    	return  matches;
    }
    
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (int)  dvrTime;
        result = 31 * result + (int)  packetTimecode;
        result = 31 * result + (int)  reserved;
        result = 31 * result + (int)  utcTimecode;
        result = 31 * result + (name == null ? 0 : name.hashCode());
        
        return result;
    }
	
	public long getDvrTime() { return dvrTime; }
	public long getPacketTimecode() { return packetTimecode; }
	public long getUtcTimecode() { return utcTimecode; }
    public String getName() { return name; }	
	
	/**
	 * The fixed part is 1 + 4*8 + 4 = 37 bytes, so a name that encodes to 3 bytes makes 40.
	 */
	public int getSerializeSize() {
		// Version Flag (1 byte)
		// dvrTime (Long)
		// packetTimecode (Long)
		// reserved (Long)
		// utcTimecode (Long)
		// name Size (Integer)
		// name (String)
		return 1+ Long.SIZE/8*4 + Integer.SIZE/8 + (name != null ? name.getBytes().length : 0);
	}

	/**
	 * The caller must supply at least getSerializeSize() bytes from startOffset; returns the
	 * offset just past the written record. Name bytes use the platform default charset, as
	 * deserialize does.
	 */
	public int serialize(byte buf[], int startOffset) {
		int off = startOffset;
		byte version = 1;
		
		buf[off++] = version;
		BufferUtils.longToByteArray(dvrTime, buf, off, Long.SIZE/8);
		off+= Long.SIZE/8;
		BufferUtils.longToByteArray(packetTimecode, buf, off, Long.SIZE/8);
		off+= Long.SIZE/8;
		BufferUtils.longToByteArray(reserved, buf, off, Long.SIZE/8);
		off+= Long.SIZE/8;
		BufferUtils.longToByteArray(utcTimecode, buf, off, Long.SIZE/8);
		off+= Long.SIZE/8;

		int len = (name != null ? name.getBytes().length : 0);
		BufferUtils.intToByteArray(len, buf, off, Integer.SIZE/8);
		off+= Integer.SIZE/8;
		if (name != null) {
			System.arraycopy(name.getBytes(), 0, buf, off, len);
			off+= len;
		}
		return off;
	}
	
	/**
	 * Reads the fields in the order serialize writes them and returns the offset after the record;
	 * a name length of zero leaves the current name as it was.
	 */
	public int deserialize(byte buf[], int startOffset, int recordSize) {
		int off = startOffset;
		
		byte version = buf[off++];
		dvrTime = BufferUtils.byteArrayToLong(buf, off, Long.SIZE/8);
		off+= Long.SIZE/8;
		packetTimecode = BufferUtils.byteArrayToLong(buf, off, Long.SIZE/8);
		off+= Long.SIZE/8;
		reserved = BufferUtils.byteArrayToLong(buf, off, Long.SIZE/8);
		off+= Long.SIZE/8;
		utcTimecode = BufferUtils.byteArrayToLong(buf, off, Long.SIZE/8);
		off+= Long.SIZE/8;

		int len = BufferUtils.byteArrayToInt(buf, off, Integer.SIZE/8);
		off+= Integer.SIZE/8;

		if (len > 0) {
			byte buf2[] = new byte[len];
			System.arraycopy(buf, off, buf2, 0, len);
			name = new String(buf2);
			off+= len;
		}

		return off;
	}
	
	public String toString() {
		return String.format(FileChunk.toString(10, ""), dvrTime, utcTimecode, packetTimecode);	
	}
}
