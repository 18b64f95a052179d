package com.lanteza.wms.dvr;

/**
 * Maps the packet timecodes of the stream being recorded onto the DVR time line of the store.
 */
public class DvrTimeMapper
{
	/**
	 * dvrTime is the DVR time that packetTime maps onto. A packetTime of -1, or any negative
	 * value, means no anchor yet.
	 */
	private long dvrTime = 0;
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	// the next packet time that is asked for maps onto nextDvrTime
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	/**
	 * The first packet time asked for while unanchored becomes the anchor. Later times keep their
	 * offset from it: with dvrTime 5000 and a first packet time of 120000, 120040 maps to 5040.
	 * Times before the anchor map below dvrTime and can go negative.
	 */
	public synchronized long getDvrTime(long packetTime)
	{
		if (this.packetTime < 0)
			this.packetTime = packetTime;
		return dvrTime + (packetTime - this.packetTime);
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}
}
