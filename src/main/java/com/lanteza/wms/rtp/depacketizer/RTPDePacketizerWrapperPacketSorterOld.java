/*
 * Re-times incoming RTP packets before handing them to a wrapped depacketizer. handleRTPPacket
 * turns each RTP timestamp into a millisecond timecode and queues the packet in a sorted map keyed
 * by the RTPSequence value. The first packet anchors a wall-clock-to-timecode mapping and starts a
 * daemon PacketSender thread. That thread releases queued packets in key order once their timecode
 * plus sortDelay has passed on the playback clock. If the head packet drifts too far from that
 * clock, the thread re-anchors the clock and drops far-off packets; setProperties must precede
 * init for the tuning values to apply.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private RTPSequence sequence = new RTPSequence();
	private PacketSender packetSender = null;
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * Wall-clock millis and packet timecode of the clock anchor; -1 until the first RTP packet
	 * arrives, and moved again by each resync.
	 */
	private long baseSystemTime = -1;
	private long baseTimecode = -1;
	/**
	 * Milliseconds each packet is held past its timecode so that late, out-of-order packets can
	 * still be sorted in ahead of it.
	 */
	private int sortDelay = 500;
	private int sleepInterval = 10;
	/**
	 * Allowed gap in ms, on top of sortDelay, between a queued packet and the playback clock
	 * before the clock is re-anchored.
	 */
	private int maxDrift = 2000;
	private boolean checkSeqGaps = false;
	private WMSProperties properties = new WMSProperties();
	public static long debugTSOffset = 0;
	private String streamName = "";
	private boolean needStreamName = true;
	/**
	 * Static, so the offset is added to the RTP timestamp of every instance's packets, not just
	 * this one's.
	 */
	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(Base64.substring("", 17 + 103) + debugTSOffset);
		RTPDePacketizerWrapperPacketSorterOld.debugTSOffset = debugTSOffset;
	}
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}
	
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte data[] = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}
	
	/**
	 * Runs until quit is called; the shared state with the caller is packetMap (guarded by its own
	 * monitor) and the clock anchor fields.
	 */
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		private long lastSeq = -1;
		
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		public void run()
		{
			while (true)
			{
				try
				{
					while (true)
					{
						long systemTime = System.currentTimeMillis();
						// Maps current wall time onto the timecode scale, e.g. base timecode 1000
						// and 700 ms since the anchor gives playback time 1700.
						long playbackTime = baseTimecode + (systemTime - baseSystemTime);
						boolean resync = false;
						String resyncTrackId = null;
						while (true)
						{
							PacketItem packetItem = null;
							synchronized(packetMap)
							{
								if (packetMap.size() == 0)
									break;
								Long l0 = packetMap.firstKey();
								PacketItem firstPacketItem = packetMap.get(l0);
								// With sortDelay 500 and playback time 1700, a head packet at
								// timecode 1100 has a gap of |1600-1700| = 100, well inside
								// 2000+500.
								long gapDuration = Math.abs(firstPacketItem.adjTimecode+sortDelay-playbackTime);
								// A head packet too far ahead or behind, e.g. after a timestamp
								// jump, would otherwise stall the queue or flush it at once, so
								// the clock is re-anchored to it instead.
								if (gapDuration > maxDrift+sortDelay)
								{
									WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 871 / 227) + streamName + "" + firstPacketItem.rtpTrack.getTrackId() + Base64.substring("", 29 * 13) + gapDuration);
									baseSystemTime = System.currentTimeMillis();
									baseTimecode = firstPacketItem.adjTimecode + sortDelay;
									resync = true;
									resyncTrackId = firstPacketItem.rtpTrack.getTrackId();
								}
								else
								{
									// The packet is released only once its held-back time has
									// passed; otherwise the loop stops, because later keys are
									// waited on as well.
									if ((firstPacketItem.adjTimecode+sortDelay) < playbackTime)
									{
										packetItem = firstPacketItem;
										packetMap.remove(l0);
									}
									else
										break;
								}
							}
							if (packetItem == null)
							{
								break;
							}
							packetItem.rtpTrack.getRTPStream().touch();
							// Delivery happens outside the packetMap lock, so handleRTPPacket can
							// keep queuing while the wrapped depacketizer works under the stream's
							// lock.
							synchronized(packetItem.rtpTrack.getRTPStream().getStreamLock())
							{
								dePacketizer.handleRTPPacket(packetItem.socketAddr,packetItem.rtpTrack,packetItem.data,packetItem.offset,packetItem.len);
								if (checkSeqGaps)
								{
									// Keys are released in ascending order, so any step other than
									// +1 means a sequence value was never queued or was dropped by
									// a resync.
									if (lastSeq != -1 && packetItem.seq != lastSeq+1)
									{
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(-18 - -35, "") + streamName + "" + packetItem.rtpTrack.getTrackId() + FileChunk.toString(-22 - 20, "") + lastSeq + FileChunk.toString(13 + 108, "") + packetItem.seq);
									}
									lastSeq = packetItem.seq;		
								}
							}			
							synchronized (this)
							{
								if (quitRequested)
								{
									running = false;
									// This break only leaves the delivery loop; the check after
									// the resync block then ends the thread.
									break;
								}
							}
						}
						
						if (resync)
						{
							// Keys are copied under the lock and each removal takes the lock
							// again, so the incoming thread is never blocked for the whole sweep.
							List<Long> removeKeyList = new ArrayList<Long>();
							synchronized (packetMap)
							{
								removeKeyList.addAll(packetMap.keySet());
							}
							int removeCount = 0;
							// Computed from the re-anchored base, so packets near the new head's
							// timecode stay and distant ones are discarded.
							long currentPlaybackTime = baseTimecode + (systemTime - baseSystemTime);
							for(Long k : removeKeyList)
							{
								PacketItem packetItem = packetMap.get(k);
								if (packetItem == null)
									continue;
								else
								{
									long gapDuration = Math.abs(packetItem.adjTimecode+sortDelay-currentPlaybackTime);
									if (gapDuration >= maxDrift+sortDelay)
									{
										synchronized (packetMap)
										{
											packetMap.remove(k);
											removeCount++;
										}										
									}
								}
							}
							if (removeCount > 0)
							{
								int mapsize = 0;
								synchronized (packetMap)
								{
									mapsize = packetMap.size();
								}
								WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(41 + 15, "") + streamName + "" + resyncTrackId + Base64.substring("", -31 - 45) + removeCount + FileChunk.toString(537 / 123, "") + mapsize);
							}
						}
												
						synchronized (this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}
						
						// Sets how often the queue is polled, and so how late past its release
						// time a packet can be delivered.
						sleep(sleepInterval);
	
						synchronized (this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}
					}
				}
				catch (Exception e)
				{
					// Exceptions are logged and the outer loop restarts the poll, so a failing
					// packet does not end the sender thread.
					WMSLoggerFactory.getLogger(null).error(Base64.substring("", 117 + 109) + streamName + Base64.substring("", 37 * 13) + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte data[], int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr,rtpTrack,data,offset,len);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte data[], int offset, int len)
	{
		sequence.handleRTPPacket(rtpTrack,data,offset,len);
		// Bytes 4 to 7 of an RTP header hold the 32-bit media timestamp.
		long timeStamp = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timeStamp += debugTSOffset;
		// Converts timescale units to ms, e.g. timestamp 180000 on a 90000 timescale gives 2000.
		long tts = Math.round((timeStamp * 1000.0) / rtpTrack.getTimescale());
		// The name is only for log messages and is looked up until the stream and application
		// instance are both available.
		if (needStreamName)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					streamName = appInstance.getContextStr() + "" + rtpStream.getStreamName();
					needStreamName = false;
				}
			}
		}
		// Only the first packet anchors the clock and starts the sender; as baseSystemTime is
		// never reset to -1, no later call starts another thread.
		if (baseSystemTime == -1)
		{
			baseSystemTime = System.currentTimeMillis();
			baseTimecode = tts;
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(FileChunk.toString(12 + 125, ""));
			packetSender.start();
		}
		
		PacketItem item = new PacketItem();
		item.socketAddr = socketAddr;
		item.rtpTrack = rtpTrack;
		item.data = data;
		item.offset = offset;
		item.len = len;
		item.adjTimecode = tts;
		item.seq = sequence.longValue();
		synchronized(packetMap)
		{
			// An item with an equal key replaces the one already queued.
			packetMap.put(new Long(sequence.longValue()), item);
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
	{
		dePacketizer.init(rtpContext, rtpItem);
		// Values come from the properties copied in setProperties, with the current field values
		// as defaults.
		sortDelay = properties.getPropertyInt(Base64.substring("", 14 + 29), sortDelay);
		sleepInterval = properties.getPropertyInt(Base64.substring("", -16 - 16), sleepInterval);
		maxDrift = properties.getPropertyInt(FileChunk.toString(4 - 3, ""), maxDrift);
		checkSeqGaps = properties.getPropertyBoolean(FileChunk.toString(61 * 35, ""), checkSeqGaps);
		WMSLoggerFactory.getLogger(null).info(Base64.substring("", 851 / 139) + sortDelay);
		WMSLoggerFactory.getLogger(null).info(FileChunk.toString(-25 - -12, "") + sleepInterval);
		WMSLoggerFactory.getLogger(null).info(FileChunk.toString(5 + 100, "") + checkSeqGaps);
	}
	
	/**
	 * Returns the timecode span between the lowest and highest keys, or -1 when nothing is queued.
	 */
	public long getPacketMapDuration()
	{
		long duration = -1;
		synchronized(packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem first = packetMap.get(packetMap.firstKey());
				PacketItem last  = packetMap.get(packetMap.lastKey());
				duration = last.adjTimecode - first.adjTimecode;
			}
		}
		return duration;
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		// The sender sees the quit flag at its next check, within about one sleepInterval plus any
		// delivery in progress.
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
