/*
 * Puts RTP packets back into sequence-number order before handing them to a wrapped depacketizer;
 * most other calls are forwarded directly. On the receiving thread, handleRTPPacket adds each
 * packet under the shared lock to an arrival-order list and to a map keyed by its 16-bit sequence
 * number. A daemon sender thread starts with the first sortable packet and wakes every
 * senderSleepMs. Once the oldest queued packet has waited maxDelay ms, it releases packets in
 * ascending order from the expected next number. Numbers it skips are recorded as lost, so late
 * arrivals for them are dropped until lostPacketTimeout expires the record. Delivery to the
 * wrapped depacketizer happens outside the lock.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Milliseconds a packet is held for reordering before it may be released.
	 */
	private int maxDelay = 500;
	private int senderSleepMs = 10;
	/**
	 * Stays -1 until init sets it. It defaults to three times maxDelay, so 500 gives 1500 ms.
	 */
	private int lostPacketTimeout = -1;
	private int maxLostPacketsPerGap = 30;
	private boolean logLostPackets = false;
	
	private String contextStr = "";
	private boolean needsInit = true;
	private PacketSender senderThread = null;
	private Object lock = new Object();
	/**
	 * packetQueue keeps arrival order and packetMap keeps sequence order; both hold the same
	 * packets and are changed together under lock.
	 */
	private LinkedList<SortedRTPPacket> packetQueue = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer,SortedRTPPacket> packetMap = new TreeMap<Integer,SortedRTPPacket>();
	/**
	 * Lost entries are appended with non-decreasing times, so the queue head is always the oldest;
	 * the map allows lookup by sequence number.
	 */
	private LinkedList<LostPacket> lostPacketQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer,LostPacket> lostPacketMap = new TreeMap<Integer,LostPacket>();
	private boolean warnOnce = true;
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}
	
	/**
	 * init reads from the local copy, so properties must be set before init to take effect.
	 */
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		dePacketizer.init(context, item);
		
		maxDelay = properties.getPropertyInt(Base64.substring("", 32+104), maxDelay);
		senderSleepMs = properties.getPropertyInt(FileChunk.toString(19*31,""), senderSleepMs);
		logLostPackets = properties.getPropertyBoolean(FileChunk.toString(124-56,""), logLostPackets);
		// The default is derived after maxDelay is read, so a configured maxDelay changes the
		// default timeout too.
		lostPacketTimeout = maxDelay*3;
		lostPacketTimeout = properties.getPropertyInt(FileChunk.toString(-45-54,""), lostPacketTimeout);
		maxLostPacketsPerGap = properties.getPropertyInt(Base64.substring("", 43-12), maxLostPacketsPerGap);
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.toString(748/189,"") + maxDelay);
		WMSLoggerFactory.getLogger(null).info(Base64.substring("", 122-118) + senderSleepMs);
		WMSLoggerFactory.getLogger(null).info(FileChunk.toString(13*7,"") + logLostPackets);
	}
	
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
	
	/**
	 * quit only sets a flag, and the thread is not joined. It exits at its next check, within
	 * about one sleep interval.
	 */
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
		if (senderThread != null)
			senderThread.quit();
		senderThread = null;
	}
	
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] pkt, int pos, int pktlen)
	{
		dePacketizer.handleRTCPPacket(addr, track, pkt, pos, pktlen);
	}
	
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] pkt, int pos, int pktlen)
	{
		long timeRcv = System.currentTimeMillis();
		
		// a first byte of 0x47 is passed straight through without sorting
		if (pkt[pos] == 0x47)
		{
			dePacketizer.handleRTPPacket(addr, track, pkt, pos, pktlen);
			if (warnOnce)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(103+67,"") + contextStr + "" + track.getTrackId() + Base64.substring("", -18-57));
				warnOnce = false;
			}
			return;
		}
		
		// init stuff after a valid packet has got through
		if (this.needsInit)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					this.contextStr = appInstance.getContextStr() + "" + stream.getStreamName();
					this.needsInit = false;
				}
			}
			
			// start up the sender once we get proof of life
			if (senderThread == null)
			{
				senderThread = new PacketSender();
				senderThread.setDaemon(true);
				senderThread.setName(Base64.substring("", 125+14));
				senderThread.start();
			}
		}
		
		// wrap the packet - it will be queued in the packetMap for the sender to handle
		SortedRTPPacket sortedPacket = new SortedRTPPacket();
		// The RTP sequence number is read from header bytes 2 and 3.
		int sequenceNumber = BufferUtils.byteArrayToInt(pkt, pos+2, 2);
		sortedPacket.sequenceNumber = sequenceNumber; 
		sortedPacket.addr = addr;
		sortedPacket.track = track;
		sortedPacket.pkt = pkt;
		sortedPacket.pos = pos;
		sortedPacket.pktlen = pktlen;
		sortedPacket.timeRcv = timeRcv;
		Integer seqKey = new Integer(sequenceNumber);
		
		synchronized (lock)
		{
			// A late arrival for a number already declared lost uses up that record and is
			// dropped; a number already queued is dropped as a duplicate.
			LostPacket lostPkt = lostPacketMap.remove(seqKey);
			// drop packets that were already declared lost or are already queued
			if (lostPkt == null && !packetMap.containsKey(seqKey))
			{
				packetQueue.add(sortedPacket);
				packetMap.put(seqKey, sortedPacket);
			}			
		}
	}
	
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress addr = null;
		RTPTrack track = null;
		byte pkt[] = null;
		int pos = 0;
		int pktlen = 0;
		long timeRcv = 0;
	}
	
	class LostPacket
	{
		int sequenceNumber = 0;
		long timeLost = 0;
		public LostPacket(int sequenceNumber, long timeLost)
		{
			this.sequenceNumber = sequenceNumber;
			this.timeLost = timeLost;
		}
	}
		
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitting = false;
		/**
		 * Next expected sequence number, or -1 before the first release.
		 */
		private int lastSequence = -1;
		
		public synchronized void quit()
		{
			quitting = true;
		}
		
		@Override
		public void run()
		{
			List<String> logs = new ArrayList<String>();
			List<SortedRTPPacket> sendQueue = new ArrayList<SortedRTPPacket>();
			
			while (true)
			{
				try
				{
					long timeNow = System.currentTimeMillis();
					long timeEvent = timeNow - maxDelay;
					long timeLostEvent = timeNow - lostPacketTimeout;
					
					synchronized(lock)
					{
						// start from the expected next sequence number, or from the beginning
						// of the map if nothing follows it
						SortedMap<Integer, SortedRTPPacket> tmpMap = null;
						// Starts the search at keys at or above the expected number, wrapping to
						// the whole map when none remain. For example, expected 65535 with only 0
						// and 1 queued searches the whole map.
						if (lastSequence < 0)
							tmpMap = packetMap;
						else
						{
							tmpMap = packetMap.tailMap(lastSequence);
							if (tmpMap.size() <= 0)
								tmpMap = packetMap;
						}
						
						if (lostPacketQueue.size() > 0)
						{
							// expire lost packet entries that are older than the lost packet timeout
							while (lostPacketQueue.size() > 0 && lostPacketQueue.peek().timeLost <= timeLostEvent)
							{
								LostPacket lp = lostPacketQueue.remove();
								lostPacketMap.remove(new Integer(lp.sequenceNumber));
							}
						}
							
						// look for any events whose arrival time is before the event queue cutoff and queue for sending 
						SortedRTPPacket sp;
						int seqNum = -1;
						// The wait is timed on the oldest arrival, but the packet released is the
						// lowest key from the search start. An early-arriving later number can
						// therefore go out before a lower one that arrived after it.
						while (packetQueue.size() > 0 && (sp=packetQueue.peek()).timeRcv <=timeEvent && tmpMap.size() > 0)
						{
							Integer key = tmpMap.firstKey();
							sp = tmpMap.remove(key);
							packetQueue.remove(sp);

							sendQueue.add(sp);

							// compare sequence number with last sequence at queue time
							// if it's not the next sequence, then we have some lost packets.
							// we need to add them to the queue to expire as a lost packet
							if (lastSequence < 0)
							{
								lastSequence = sp.sequenceNumber;
							}
							else if (lastSequence != sp.sequenceNumber)
							{
								if (logLostPackets)
									logs.add(Base64.substring("", 9*55) + contextStr + "" + sp.track.getTrackId() + Base64.substring("", -24+88) + lastSequence + Base64.substring("", 1320/207) + sp.sequenceNumber);
								
								int lostPacketCount = 0;
								// Marks each number from the expected one up to the received one.
								// For example, expected 10 with 13 received marks 10, 11 and 12.
								// Numbers wrap at 65536, and a single gap records at most
								// maxLostPacketsPerGap plus one entries.
								seqNum = lastSequence;
								LostPacket lostPacket = null;
								do
								{
									lostPacket = new LostPacket(seqNum, timeNow);
									lostPacketMap.put(new Integer(seqNum), lostPacket);
									lostPacketQueue.add(lostPacket);
									
									seqNum = (seqNum + 1) % 65536;
									lostPacketCount++;
								}
								while (seqNum != sp.sequenceNumber && lostPacketCount <= maxLostPacketsPerGap);
							}
							
							// After 65535 the expected number becomes 0, and the search restarts
							// at the bottom of the map so that wrapped numbers are found.
							lastSequence = (sp.sequenceNumber + 1) % 65536;
							
							// reset the tmpMap if the sequence rolls over
							if (lastSequence == 0)
								tmpMap = packetMap.tailMap(lastSequence);
						}
					}
					
					// Delivery happens outside the lock, so a slow wrapped depacketizer does not
					// block handleRTPPacket.
					if (sendQueue.size() > 0)
					{
						for (SortedRTPPacket x : sendQueue)
							dePacketizer.handleRTPPacket(x.addr, x.track, x.pkt, x.pos, x.pktlen);
						sendQueue.clear();
					}
					
					if (logs.size() > 0)
					{
						for (String message : logs)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(message);							
						}
						logs.clear();
					}
					
					// quit is checked both before and after the sleep, so a shutdown is noticed
					// without waiting a full extra cycle.
					synchronized(this)
					{
						if (quitting)
						{
							running = false;
							return;
						}
					}
					sleep(senderSleepMs);
					synchronized(this)
					{
						if (quitting)
						{
							running = false;
							return;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.toString(1311/208,"") + contextStr + FileChunk.toString(62+49,"") + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}
