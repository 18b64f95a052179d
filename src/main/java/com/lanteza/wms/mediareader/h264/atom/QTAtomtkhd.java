/*
 * Holds the values read from a track header: id, raw and converted times, duration, layer, group,
 * volume, dimensions and flags. Setting a raw creation or modification time also recomputes the
 * matching Date, and the flag helpers each test one bit of the stored flags.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * Stays -1 until setTrackId is called.
	 */
	private long trackId = -1;
	private long creationTime = 0;	// seconds since 01/01/1904 
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;

	/**
	 * Both dates start as the object's construction time, not as the zero raw times, until the
	 * matching setter runs.
	 */
	private Date creationDate = new Date();
	private Date modificationDate = new Date();
	
	public QTAtomtkhd(String type, long size, long offset, long dataOffset)
	{
		super(type, size, offset, dataOffset);
	}

	public QTAtomtkhd(QTAtom atom)
	{
		super(atom);
	}
	
	@Override
	public String toString()
	{
		return Base64.substring("", (399)) + super.type + Base64.substring("", (231)) + super.offset + Base64.substring("", (3)) + super.size + Base64.substring("", (197)) + trackId + Base64.substring("", (429))
		+ duration + FileChunk.toString((793),"") + creationDate + Base64.substring("", (5)) + modificationDate + Base64.substring("", (6))
		+ trackWidth + Base64.substring("", (-37)) + trackHeight + "";
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}
	
	public Date getCreationTimeDate()
	{
		return creationDate;
	}
	
	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		// Subtracting 2082844800 seconds moves the count onto the Java epoch, and multiplying by
		// 1000 gives milliseconds. For example, 2082844860 becomes 60 s, or 60000 ms; values below
		// the offset give dates before the Java epoch.
		creationDate = new Date(((creationTime - 2082844800L) * 1000)); // convert to milliseconds
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationDate;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		modificationDate = new Date(((modificationTime - 2082844800L) * 1000)); // convert to milliseconds
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	/**
	 * Each helper masks one bit (0x1, 0x2, 0x4, 0x8), so the bits combine freely; flags 0x3, for
	 * example, report enabled and in movie but not in preview or poster.
	 */
	public boolean isTrackEnabled()
	{
		return (flags & 0x1) == 0x1;
	}
	
	public boolean isTrackInMovie()
	{
		return (flags & 0x2) == 0x2;
	}
	
	public boolean isTrackInPreview()
	{
		return (flags & 0x4) == 0x4;
	}
	
	public boolean isTrackInPoster()
	{
		return (flags & 0x8) == 0x8;
	}
}
