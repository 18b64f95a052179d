/*
 * An entry in a media index, with a checksum taken through a random-access reader, an extent, a
 * last-accessed time, a hit-end flag and a clone operation.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

public interface IMediaIndexItem
{
	public IMediaIndexItem clone();
	public String getChecksum();
	public void setChecksum(IRandomAccessReader reader);
	public long getExtent();
	public long getLastAccessed();
	public void setLastAccessed(long lastAccessed);
	public boolean isHitEnd();
}
