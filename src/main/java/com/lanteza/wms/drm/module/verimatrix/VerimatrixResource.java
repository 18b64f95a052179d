/*
 * One key position of a resource; equality and hashing use only the id, name and position, joined
 * into one string.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResource extends VerimatrixResourceToStream
{
	public String resourceName = null;
	public long position = -1;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;
	public long lastAccessTime = -1;

	public VerimatrixResource(long resourceId, long position, String resourceName)
	{
		this.resourceId = resourceId;
		this.position = position;
		this.resourceName = resourceName;
		// The stream name is set to the resource name as well.
		this.streamName = resourceName;
	}

	public static String getPositionId(long resourceId, long position, String resourceName)
	{
		// e.g. id 12, name live and position 3 give "12/live/3".
		return resourceId + "/" + resourceName + "/" + position;
	}

	public String getPositionId()
	{
		return getPositionId(resourceId, position, resourceName);
	}

	public boolean equals(Object obj)
	{
		return obj instanceof VerimatrixResource && getPositionId().equals(((VerimatrixResource)obj).getPositionId());
	}

	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}
