/*
 * Holds the shared state for writing one QuickTime-style movie file: brand values, a file-level
 * timescale and creation time, the per-type track builders, a stack of atom start positions, and
 * the offsets and duration carried over when appending to an existing file. Tracks report each
 * packet's time through addPacket, which makes every track write its buffered samples as a chunk
 * about once per flush interval. flush(out) then closes every track's tables. Tracks reach the
 * shared temporary file, scratch buffer and timescale through this object, so one context serves
 * one output file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext {
	/**
	 * 0x100000000 is 2^32, the smallest value that no longer fits in an unsigned 32-bit field.
	 */
	public static final long MAXVERSIONZERO_VALUE = 0x100000000L; 
	
	/**
	 * The same array is handed out on every call, so callers share it and must not keep data in it
	 * across calls.
	 */
	private byte[] workBuffer = new byte[64];
	
	private String majorBrand = FileChunk.toString(44 - -53, "");
	private int majorBrandVersion = 0;
	/**
	 * Brand strings come from library lookups at construction; getCompatibleBrands returns this
	 * array itself, not a copy.
	 */
	private String[] compatibleBrands = new String[]{FileChunk.toString(116 + 109, ""), FileChunk.toString(62 + 64, ""), Base64.substring("", 35 * 37)};
	
	/**
	 * The map finds a track by type and the list keeps insertion order; addTrack with a type
	 * already present replaces the map entry while the list keeps both tracks.
	 */
	private Map<Integer, QTWriterContextTrack> tracksByType = new HashMap<Integer, QTWriterContextTrack>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	/**
	 * Start positions are pushed and popped in nested order; popping with nothing pushed throws
	 * EmptyStackException.
	 */
	private Stack<Long> startLocStack = new Stack<Long>();
	
	// general properties for the file
	private long timescale = 90000;
	private long time = 0;

	private long mdatLocation = -1;
	
	private long lastFlushTime = -1;
	/**
	 * Set once from the initial 90000, so chunks are cut about every 90000 context ticks;
	 * setTimescale does not change it.
	 */
	private long flushIntervalTicks = timescale;
	
	private RandomAccessFile tmpOut = null;

	// general props for appending data
	private boolean isAppend = false;
	/**
	 * The append fields start at null or -1 until an existing file is loaded; isAppendLoaded
	 * checks the two offsets.
	 */
	private QTWriterTmpItem moovAtomTmpItem = null;
	private long mdatAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1;
	private long appendDuration = 0;

	private boolean debugLog = false;

	private String outPath = "";
	private int highestAtomVersion = 0;

	public QTWriterContext()
	{
		// Debug state is read only here, so a later change of logger level is not seen by
		// isDebugLog.
		debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		time = new Date().getTime();
		// Milliseconds become whole seconds, then a fixed offset of 2082844800 seconds is added;
		// e.g. 1000000000000 ms gives 1000000000 + 2082844800 = 3082844800.
		time = (int)(time / 1000) + 2082844800L;
	}
	
	public void updateHighestAtomVersion(int atomVersion)
	{
		// Only a larger version replaces the stored one, so the order of calls does not matter.
		if (atomVersion > highestAtomVersion)
			highestAtomVersion = atomVersion;
	}

	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public boolean isAppend()
	{
		return isAppend;
	}
	
	public void setTmpOut(RandomAccessFile randomAccessFile)
	{
		tmpOut = randomAccessFile;
	}
	
	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}
	
	public long getTime()
	{
		return time;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}
	
	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}
	
	public String getMajorBrand()
	{
		return majorBrand;
	}
	
	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}
	
	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}

	public List<QTWriterContextTrack> getTracks()
	{
		// A copy is returned, so callers can iterate while tracks are still being added.
		return new ArrayList<QTWriterContextTrack>(tracks);
	}

	public void addTrack(QTWriterContextTrack track)
	{
		Integer trackType = new Integer(track.getTrackType());
		tracksByType.put(trackType, track);
		tracks.add(track);
	}
	
	public QTWriterContextTrack getTrack(int trackType)
	{
		QTWriterContextTrack track = null;
		Integer trackTypeObj = new Integer(trackType);
		// A missing type is created on first request and registered in both the map and the list,
		// so getVideoTrack, getAudioTrack and getDataTrack never return null.
		track = tracksByType.get(trackTypeObj);
		if (track == null)
		{
			track = new QTWriterContextTrack(this, trackType);
			tracksByType.put(trackTypeObj, track);
			tracks.add(track);
		}
		return track;
	}
	
	public void addPacket(RandomAccessFile out, long size, long timecode)
	{
		// The first packet only sets the reference time, and nothing is flushed for it.
		if (lastFlushTime < 0)
			lastFlushTime = timecode; 
		
		// The timecode is in context ticks. Example: the first timecode is 1000 and a later packet
		// arrives at 91000; 90000 >= 90000, so every track writes its buffered packets as a chunk
		// without finishing, and 91000 becomes the new reference.
		if ((timecode-lastFlushTime) >= flushIntervalTicks) {
			flush(out, false);
			lastFlushTime = timecode;
		}
	}
	
	public void flush(RandomAccessFile out)
	{
		flush(out, true);
	}

	public void flush(RandomAccessFile out, boolean finish)
	{
		// Tracks are visited in HashMap order, not insertion order.
		for(QTWriterContextTrack track : tracksByType.values())
			track.flush(out, finish);
	}
	
	public void pushStartLoc(long startLoc)
	{
		startLocStack.push(startLoc);
	}
	
	public long popStartLoc()
	{
		return startLocStack.pop().longValue();
	}
	
	public long getTimescale()
	{
		return this.timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getDuration()
	{
		long duration = 0;
		// The file duration is the longest track duration converted to the context timescale; with
		// no tracks it is 0.
		for(QTWriterContextTrack track : tracksByType.values())
		{
			long trackDuration = track.getDuration(this.timescale);
			if (trackDuration > duration)
				duration = trackDuration;
		}
		return duration;
	}
	
	public int getNextTrackId()
	{
		// Ids follow the number of map entries: with video and audio present, the next id is 3.
		return tracksByType.size()+1;
	}

	public long getMdatLocation() {
		return mdatLocation;
	}

	public void setMdatLocation(long mdatLocation) {
		this.mdatLocation = mdatLocation;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}
	
	public boolean isAppendLoaded()
	{
		return (moovAppendOffset != -1 && mdatAppendOffset != -1);
	}
	
	public boolean isMoovAboveMDat()
	{
		// This is true only when both offsets are known and the moov offset lies before the mdat
		// offset.
		return (moovAppendOffset != -1 && mdatAppendOffset != -1) && moovAppendOffset < mdatAppendOffset;	
	}
	
	public long getAppendDuration()
	{
		return appendDuration;
	}

	public long getAppendDurationMillis()
	{
		// Example: appendDuration 180000 at timescale 90000 gives 2000 ms; a zero timescale
		// returns 0 rather than dividing.
		if (timescale != 0)
			return (appendDuration * 1000) / timescale;
		return 0;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}
	
	public void setMdatAppendAtom(QTAtom atom)
	{
		this.mdatAppendAtom = atom;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}
}
