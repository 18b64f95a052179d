/*
 * Keeps a manifest of time-map entries, each pairing a DVR time with a packet timecode and a UTC
 * timecode, and converts timestamps between those three scales. The list getters copy time-map
 * entries out of the inherited recorded maps while holding this object's lock. Conversions take
 * the latest mapping not after the timestamp on the source scale, then add the timestamp's
 * distance from that record's source value to the record's target value. Lookups by packet or UTC
 * time scan entries linearly and depend on them arriving in ascending order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap
{
	private static final Class<DvrTimeMap> logClass = DvrTimeMap.class;

	public DvrTimeMap()
	{
		super(998, false, 1, 0);
	}

    /**
     * Returns the record of each time-map entry in the recorded index map, skipping other entry
     * kinds; the list is newly built, so callers can change it without touching the manifest.
     */
    public List<TimeMapRecord> getTimeMap() {
        ArrayList<TimeMapRecord> timeMap = new ArrayList<TimeMapRecord>();

        synchronized(this) {
        	try {
	            for (DvrManifestEntry entry : getRecordedIndexMap().values()) {
	                if (entry instanceof DvrManifestTimeMapEntry)
	                    timeMap.add(((DvrManifestTimeMapEntry)entry).getTimeMapping());
	            }
        	} catch (Exception ex) {
        		// On failure the error is logged with the manifest context and type, and the
        		// records gathered before the failure are still returned instead of an exception.
        		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 517), FileChunk.toString(73, ""), contextStr, this.type, ex.getMessage()), ex);
        		ex.printStackTrace();
        	}
        }

        return timeMap;
    }

    public List<DvrManifestTimeMapEntry> getTimeMapEntries() {
        ArrayList<DvrManifestTimeMapEntry> timeMap = new ArrayList<DvrManifestTimeMapEntry>();

        synchronized(this) {
        	try {
	            for (DvrManifestEntry entry : getRecordedIndexMap().values()) {
	                if (entry instanceof DvrManifestTimeMapEntry)
	                    timeMap.add((DvrManifestTimeMapEntry)entry);
	            }
        	} catch (Exception ex) {
        		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 1739), FileChunk.toString(387, ""), contextStr, ex.getMessage()), ex);
        		ex.printStackTrace();
        	}
        }
        return timeMap;
    }
	
    /**
     * Only entries in the inherited tail lookup from startTime are considered; other entry kinds
     * found there are dropped.
     */
    public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startTime) {
        ArrayList<DvrManifestTimeMapEntry> timeMap = new ArrayList<DvrManifestTimeMapEntry>();

        synchronized(this) {
        	try {
	            for (DvrManifestEntry entry : getRecordedTimeMapTail(startTime, true).values()) {
	                if (entry instanceof DvrManifestTimeMapEntry)
	                    timeMap.add((DvrManifestTimeMapEntry)entry);
	            }
        	} catch (Exception ex) {
        		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 4), FileChunk.toString(55, ""), contextStr, this.type, startTime, ex.getMessage()), ex);
        		ex.printStackTrace();
        	}
        }
        return timeMap;
    }

	
    /**
     * Walks the inherited sub-map between startTime and endTime, with the start bound flagged true
     * and the end bound false.
     */
    public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startTime, long endTime) {
        ArrayList<DvrManifestTimeMapEntry> timeMap = new ArrayList<DvrManifestTimeMapEntry>();

        synchronized(this) {
        	try {
	            for (DvrManifestEntry entry : getRecordedTimeSubMap(startTime, true, endTime, false).values()) {
	                if (entry instanceof DvrManifestTimeMapEntry)
	                    timeMap.add((DvrManifestTimeMapEntry)entry);
	            }
        	} catch (Exception ex) {
        		WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(3, ""), FileChunk.toString(-20, ""), contextStr, this.type, startTime, endTime, ex.getMessage()), ex);
        		ex.printStackTrace();
        	}
        }
        return timeMap;
    }
    
	/**
	 * Uses the latest mapping whose UTC timecode is at or before utcTime: a record with utc 1000
	 * and dvr 50 turns utcTime 1300 into 300 + 50 = 350. Returns -1 when no mapping qualifies.
	 */
	public long utcToDvr(long utcTime) {
		long time = -1;
		TimeMapRecord record = getTimeMappingByUtc(utcTime);
		 
		if (record != null)
			// offset by utc-based timestamp
			time = (utcTime - record.utcTimecode) + record.dvrTime;
	
	    return time;
	}
	
	/**
	 * DVR time and any other scale, null included, come back unchanged; the UTC and packet
	 * branches can return -1 when no mapping covers the time.
	 */
	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale) {
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return utcToDvr(time);
		else if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				return ptToDvr(time);
		else if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
				return time;
		
		return time;
	}

	/**
	 * Same offset arithmetic anchored on packet timecodes: a record with pt 9000 and dvr 200 turns
	 * pt 9500 into 700.
	 */
	public long ptToDvr(long pt) {
		long time = -1;
		TimeMapRecord record = getTimeMappingByPacketTime(pt);
		 
		if (record != null)
			// offset by ptc-based timestamp
			time = (pt - record.packetTimecode) + record.dvrTime;
	
		return time;
	}

	/**
	 * Inverse direction: dvr 350 against a record with dvr 50 and utc 1000 gives 1300.
	 */
	public long dvrToUtc(long dvrTimecode) {
		long utc = -1;

		TimeMapRecord record = getTimeMappingByDvrTime(dvrTimecode);
		if (record != null)
			// offset by dvr-based timestamp
			utc = (dvrTimecode - record.dvrTime) + record.utcTimecode;
		return utc;
	}

    /**
     * True exactly when a mapping is found on the given scale, so an unrecognised scale reports
     * false.
     */
    public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale) {
        boolean containsTime = false;
        TimeMapRecord record = getTimeMapping(time, timeScale);
         
        if(record != null)
            containsTime = true;
    
        return containsTime;
    }

	public long dvrToPt(long dvrTimecode) {
		long pt = -1;
		TimeMapRecord record = getTimeMappingByDvrTime(dvrTimecode);
		if (record != null)
			// offset by dvr-based timestamp
			pt = (dvrTimecode - record.dvrTime) + record.packetTimecode;
		return pt;
	}

	protected TimeMapRecord getTimeMappingByDvrTime(long time) {
		DvrManifestEntry manifestEntry = getRecordedEntryStartingBeforeTime(time, true);
		DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry) manifestEntry;
		return timeMapEntry.getTimeMapping();
	}
	
	protected TimeMapRecord getTimeMapping(long time, IDvrConstants.DvrTimeScale timeScale) {
			
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
	        return getTimeMappingByDvrTime(time);
		else if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
	        return getTimeMappingByPacketTime(time);
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) {
            return getTimeMappingByUtc(time);
		}
        	
	    // error case; unexpected time scale
	    return null;
	}
	
	/**
	 * Keeps the last mapping whose packet timecode is not above pTime. With mappings at 0, 100 and
	 * 200, pTime 150 gives the 100 one and pTime -5 gives null. The early break is only correct if
	 * entries come in ascending packet-time order.
	 */
	protected TimeMapRecord getTimeMappingByPacketTime(long pTime) {
		// use caution since number of time mappings could be large.
		TimeMapRecord lastRecord = null;
		for (DvrManifestEntry entry : getRecordedEntries()) {
		    if (entry instanceof DvrManifestTimeMapEntry) {
		        TimeMapRecord record = ((DvrManifestTimeMapEntry) entry).getTimeMapping();
		        if (record.getPacketTimecode() > pTime) {
		            break;
		        } else
		            lastRecord = record;
		    }
		}
		return lastRecord;
	}

    /**
     * Same scan keyed on UTC timecodes, with the same ordering requirement; returns null when the
     * first mapping is already later than utcTime.
     */
    protected TimeMapRecord getTimeMappingByUtc(long utcTime) {
        // use caution since number of time mappings could be large.
        TimeMapRecord lastRecord = null;
        for (DvrManifestEntry entry : getRecordedEntries()) {
            if (entry instanceof DvrManifestTimeMapEntry) {
                TimeMapRecord record = ((DvrManifestTimeMapEntry) entry).getTimeMapping();
                if (record.getUtcTimecode() > utcTime) {
                    break;
                } else
                    lastRecord = record;
            }
        }
        return lastRecord;
    }
}
