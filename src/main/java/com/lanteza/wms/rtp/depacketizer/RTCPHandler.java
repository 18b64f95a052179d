/*
 * Parses incoming RTCP compound packets for one stream, keeps the mapping from RTP timecodes to
 * wall-clock milliseconds that depacketizers use for A/V sync, and can answer each packet with a
 * receiver report. handleRTCPPacket walks the sub-packets. Sender reports feed setTimeSyncValues,
 * and SDES chunks are collected into name/value maps and handed to registered listeners through
 * notifyEventSDES. Depacketizers call isTimeSyncReady before writing and then
 * convertTimeSyncTimecode. Both read syncBaseTime, syncBaseTimecode and syncOffset, which the
 * setTimeSyncValues* methods reset. The first track that delivers RTCP becomes syncTrack and fixes
 * the response settings from the depacketizer's properties.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
    public final static int RTCPPACKETTYPE_SR = 200;
    public final static int RTCPPACKETTYPE_SDES = 202;

    /**
     * -1 means no sync base yet, and isTimeSyncReady treats any other value as ready. It holds
     * milliseconds: the sender report's NTP time, the system clock, or 0.
     */
    private long syncBaseTime = -1;
    private long syncBaseTimecode = -1;
    /**
     * Millisecond equivalent of syncBaseTimecode, computed lazily by convertTimeSyncTimecode. It
     * is reset to -1 on every base change so that it gets recomputed.
     */
    private long syncOffset = -1;
    private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
    /**
     * Wall-clock time when isTimeSyncReady first found no sync base. It is used to stop waiting
     * for a sender report after the stream's maximum RTCP wait time.
     */
    private long syncWaitStart = -1;
    
    /**
     * Smallest timecode passed to isTimeSyncReady so far.
     */
    private long minTimecode = -1;
    
    private long lastSenderTimestamp = -1;
    private long lastReceiverTimestamp = -1;
    private RTPTrack syncTrack = null;
    
    private RolloverLong rtpTimestamp = new RolloverLong(32);

    /**
     * Cleared after the first response is logged, so the connection line is logged once per
     * handler. warnedBadTimescale below works the same way for the timescale warning.
     */
    private boolean logPending = true;
    private boolean sendRTCPRR = false;
    private boolean skipReceiverReport = false;
    private IRTPDePacketizer depacketizer = null;
    private boolean warnedBadTimescale = true;
    
    private long senderSsrc = 0;
	
    class RTCPTests
    {
    	long ntpTimestamp = 0;
    	long rtpTimestamp = 0;
    	
    	public RTCPTests(long ntpTimestamp, long rtpTimestamp)
    	{
    		this.ntpTimestamp = ntpTimestamp;
    		this.rtpTimestamp = rtpTimestamp;
    	}
    }

    public RTCPHandler(IRTPDePacketizer depacketizer)
    {
		this.depacketizer = depacketizer;
		// The random value is seeded from the current time, and four bytes of it are written as
		// this receiver's SSRC in every report.
		senderSsrc = new Random(System.currentTimeMillis()).nextLong();
    }
    
    /**
     * Sends an RTCP receiver report (packet type 201, 0xc9). Without a report block it is an
     * 8-byte header plus SSRC: count 0 and length field 1, which gives (1+1)*4 = 8 bytes. When the
     * receiver report handler fills a block, the count becomes 1 and the length field 7, which
     * gives (7+1)*4 = 32 bytes.
     */
    private final void sendRTCPResponse(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length, long timestamp)
    {
    	try
    	{
			long ssrc = 0;
			// The incoming SSRC is read only for the log line.
			if (length >= 8)
				ssrc = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
	    	
	    	RTPPort rtpPort = track.getRTCPPort();
	    	
	    	byte[] rtcpSenderReport = new byte[32];
	    	rtcpSenderReport[0] = (byte)0x80;
	    	rtcpSenderReport[1] = (byte)0xc9;
	    	rtcpSenderReport[2] = 0x00;
	    	rtcpSenderReport[3] = 0x01;
	    	
	    	BufferUtils.longToByteArray(senderSsrc, rtcpSenderReport, 4, 4);
			
			int packetSize = 8;
			boolean rrEnabled = false;
			// fillInRTCP writes the 24-byte report block starting at offset 8, which fills the
			// 32-byte buffer exactly. timestamp comes from the last sender report in this packet,
			// or is -1 if there was none.
			if (!skipReceiverReport && depacketizer != null)
			{
				RTPReceiverReportHandler receiverReportHandler = depacketizer.getReceiverReportHandler();
				if (receiverReportHandler != null)
					rrEnabled = receiverReportHandler.fillInRTCP(rtcpSenderReport, 8, timestamp);
			}
			
			if (rrEnabled)
			{
		    	rtcpSenderReport[0] = (byte)0x81;
		    	rtcpSenderReport[1] = (byte)0xc9;
		    	rtcpSenderReport[2] = 0x00;
		    	rtcpSenderReport[3] = 0x07;
		    	
		    	packetSize += 24;
			}

			if (logPending)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(FileChunk.toString(125 - 45, "")+ssrc+""+(rtpPort == null?0:rtpPort.getInPort())+""+socketAddress+"");
				logPending = false;
			}
			
			if (rtpPort != null)
				rtpPort.sendResponse(rtcpSenderReport, 0, packetSize, socketAddress);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTCPHandler.class).error(FileChunk.toString(1391 / 249, "")+e.toString());
    		e.printStackTrace();
    	}
    }
	
		
    public synchronized void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
    {
    	long skipmask = 0x1f;
        long timestamp = -1;
    	
        // Done only on the first call. Receiver reports are on by default except when the RTP port
        // is multicast, and the depacketizer's properties can override both flags.
        if (syncTrack == null)
    	{
    		syncTrack = track;
    		sendRTCPRR = true;
    		RTPPort rtpPort = track.getRTPPort();
    		if (rtpPort != null && rtpPort.isMulticast())
    			sendRTCPRR = false;
    		
    		if (depacketizer != null)
    		{
    			WMSProperties properties = depacketizer.getProperties();
    			sendRTCPRR = properties.getPropertyBoolean(FileChunk.toString(53 * 57, ""), sendRTCPRR);
    			skipReceiverReport = properties.getPropertyBoolean(Base64.substring("", -36 - 13), skipReceiverReport);
    		}
    	}

        try
        {
    		track.getRTPStream().touch();
    		int pos = 0;
    		do
    		{
    			if ((length - pos) < 4)
    				break;

    			int rcount = (int)(buffer[offset + pos + 0]&skipmask);
    			int pt = (int)buffer[offset + pos + 1]&0xff;
    			// The length field counts 32-bit words minus one, so the sub-packet size is
    			// (field+1)*4 bytes. For example, field 6 gives 28 bytes, and the next sub-packet
    			// starts at pos+28. len is at least 4, so the loop always advances.
    			int len = (((int)buffer[offset + pos + 2]&0xff) << 8) + ((int)buffer[offset + pos + 3]&0xff);
    			len++;
    			len <<= 2;

    			synchronized (track.getRTPStream())
    			{
    				if (pt == RTCPPACKETTYPE_SR)
    				{
    					// A sender report needs 20 bytes: a 4-byte header, the SSRC, the 8-byte
    					// NTP time and the 4-byte RTP timestamp.
    					if ((pos + 20) > length)
    						break;
    					// A leading zero byte makes BigInteger read the 64-bit NTP time as
    					// unsigned. Dividing by 2^32 gives seconds, and multiplying by 1000 gives
    					// milliseconds. For example, high word 1 and low word 0x80000000 give 1.5
    					// s, which is 1500 ms.
    					byte ntphi[] = new byte[9];
    					ntphi[0] = 0;
    					System.arraycopy(buffer, offset + pos + 8, ntphi, 1, 8);
    					// This takes the low (fraction) word of the NTP time, which is later
    					// passed to sendRTCPResponse.
    					timestamp = BufferUtils.byteArrayToLong(buffer,(offset+pos+8)+4,4);
    					
    					BigInteger ntpValue = new BigInteger(ntphi);
    					BigDecimal ntpDecimal = new BigDecimal(ntpValue);
    					BigDecimal ntpScale = new BigDecimal(4294967296.000);
    					double ts = (ntpDecimal.divide(ntpScale)).doubleValue() * 1000.0;
    					
    					long ntpTimestamp = Math.round(ts);
    					
    					long rtpTimestamp64 = BufferUtils.byteArrayToLong(buffer,offset + pos + 16,4);
    					rtpTimestamp.set(rtpTimestamp64);

 						// Sender reports set the sync base only when the stream uses the
 						// sender-report sync method.
 						if (track.getRTPStream().getAVSyncMethod() == RTPStream.AVSYNCMETHODS_SENDERREPORT)
    						setTimeSyncValues(track, ntpTimestamp, rtpTimestamp.get());

    					WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.toString(77 + 54, "")+track.getTrackId()+FileChunk.toString(499 / 85, "")+ntpTimestamp+FileChunk.toString(17 * 31, "")+rtpTimestamp.get());
    				}
    				else if (pt == RTCPPACKETTYPE_SDES)
    				{
    					int srccount = (int)(buffer[offset + pos + 0]&skipmask);
    					WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.substring("", 123 - 25)+srccount);
    					
    					// SDES chunks start after the 4-byte header. Each chunk is an SSRC
    					// followed by items (type byte, length byte, text), ended by a zero type
    					// and padded to a 4-byte boundary. pi is relative to pos.
    					int pi = 4;
    					for(int si=0;si<srccount;si++)
    					{
    						if ((pos + pi + 4) > length)
    							break;
    						long ssrc = BufferUtils.byteArrayToLong(buffer, offset + pos + pi, 4);
    						pi += 4;
    						
    						Map<String,String> sdesItems = new HashMap<String,String>();
    						Map<Integer,Integer> itemCounters = new HashMap<Integer,Integer>();
    						
    						// If an item is cut off by the end of the buffer, the chunk stops
    						// there, and it is still delivered with the items parsed so far.
    						do
    						{
        						if ((pos + pi) >= length)
        							break;
        						int itemType = BufferUtils.byteArrayToInt(buffer, offset + pos + pi, 1);
        						pi++;
        						if (itemType == 0)
        						{
        							if ((pi%4) != 0)
        								pi+=(4-(pi%4)); 
        							break;
        						}
        						
        						String itemName = getSdesItemName(itemType, itemCounters);
        						
        						String itemValue = "";
        						if ((pos + pi) >= length)
        							break;
        						int len2 = BufferUtils.byteArrayToInt(buffer, offset + pos + pi, 1);
        						pi++;
        						if (len2 > 0)
        						{
        							if ((pos + pi + len2) > length)
        								break;
        							itemValue = BufferUtils.byteArrayToString(buffer, offset + pos + pi, len2);
        							pi+=len2;
        						}
    							WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.toString(36 + 81, "")+itemName+""+itemValue);
    							sdesItems.put(itemName,itemValue);
    						}
    						while((pos+pi) < length);
    						notifyEventSDES(track, ssrc, sdesItems);
    					}
    				}
    			}
    			pos += len;
    		}
    		while(pos < length);


        }
        catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.toString(-19 - 40, "")+e.toString());
    		e.printStackTrace();
        }	
        
        // Runs after parsing, even if parsing threw, so a report is still sent.
        if (isSendRTCPRR() && socketAddress != null)
        	sendRTCPResponse(socketAddress, track, buffer, offset, length, timestamp);
    }
	
	/**
	 * Maps SDES types 1 to 8 to fixed names, and gives other types a name with the type number
	 * appended. A repeated type within one chunk gets a counter suffix: the first occurrence is
	 * plain, the second gets 1 and the third gets 2, because the counter starts at 0 and is
	 * incremented before use.
	 */
	private final String getSdesItemName(int itemType, Map<Integer,Integer> itemCounters)
	{
		FileChunk.toString(25 * 17, "");
		String itemName = "";
		switch (itemType)
		{
			case 1:
				itemName = FileChunk.toString(-8 - 12, "");
				break;
			case 2:
				itemName = Base64.substring("", 490 / 119);
				break;
			case 3:
				itemName = FileChunk.toString(51 * 39, "");
				break;
			case 4:
				itemName = Base64.substring("", 43 * 55);
				break;
			case 5:
				itemName = Base64.substring("", -5 - -36);
				break;
			case 6:
				itemName = FileChunk.toString(45 * 51, "");
				break;
			case 7:
				itemName = Base64.substring("", 1128 / 200);
				break;
			case 8:
				itemName = FileChunk.toString(25 - 61, "");
				break;
				
			default:
				itemName = FileChunk.toString(50 + 112, "") + itemType;
				break;
		}

		Integer itemTypeKey = new Integer(itemType);
		Integer itemCount = itemCounters.get(itemTypeKey);
		if (itemCount != null)
		{
			itemCount = itemCount+1;
			itemName = itemName + ""+itemCount+"";
			itemCounters.put(itemTypeKey,itemCount);
		}
		else
			itemCounters.put(itemTypeKey, 0);
		
		return itemName;
	}

	/**
	 * Anchors the given timecode to the current wall clock. convertTimeSyncTimecode then returns
	 * the current time plus the time elapsed since that timecode.
	 */
	public synchronized void setTimeSyncValuesNow(long timecode)
	{
		syncBaseTime = System.currentTimeMillis();
		syncBaseTimecode = timecode;
		syncOffset = -1;
	}
	
	/**
	 * With all three values zero, convertTimeSyncTimecode returns timecode*1000/timescale, which
	 * is the raw RTP time in milliseconds.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long timecode)
	{
		syncBaseTime = 0;
		syncBaseTimecode = 0;
		syncOffset = 0;
	}
	
	/**
	 * Takes the first sender report, or every one when resync on sender reports is enabled. The
	 * NTP milliseconds are masked to 33 bits (about 99 days).
	 */
	public synchronized void setTimeSyncValues(RTPTrack track, long ntpTimestamp, long timecode)
	{
		if (syncBaseTime == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			syncBaseTime = ntpTimestamp&0x1ffffffffL;
			syncBaseTimecode = timecode;
			syncOffset = -1;
		}
	}

	/**
	 * Non-sender-report methods are always ready and set their base on the first call. For the
	 * sender-report method, the first call without a base only starts the wait clock. Once the
	 * stream's maximum wait (if positive) has passed, the stream switches to RTP-timecode sync and
	 * stays there.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode)
	{
		if (minTimecode == -1 || timecode < minTimecode)
			minTimecode = timecode;

		if (track.getRTPStream().isAVSyncNonSR())
		{
			int aVSyncMethod = track.getRTPStream().getAVSyncMethod();
			if (syncBaseTime == -1)
  			{
  				if (aVSyncMethod == RTPStream.AVSYNCMETHODS_SYSTEMCLOCK)
  					setTimeSyncValuesNow(timecode);
  				else if (aVSyncMethod == RTPStream.AVSYNCMETHODS_RTPTIMECODE)
	    			setTimeSyncValuesRTPTimecode(minTimecode);
  			}
			return true;
		}
		
		boolean ready = syncBaseTime!=-1;
		if (!ready)
		{
			if (syncWaitStart == -1)
	    		syncWaitStart = System.currentTimeMillis();
	    	else 
	    	{
	        	int maxRTCPWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
	        	if (maxRTCPWaitTime > 0 && System.currentTimeMillis()-syncWaitStart > maxRTCPWaitTime)
	        	{
	        		WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.substring("", 7 * 5));
	    			track.getRTPStream().setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
	    			setTimeSyncValuesRTPTimecode(minTimecode);
	        		ready = true;
	        	}
	    	}
		}
		
		return ready;
	}
	
    /**
     * The result is syncBaseTime + timecode in ms - syncBaseTimecode in ms. For example, with
     * timescale 8000, base timecode 80000 (10000 ms) and base time 5000, timecode 88000 maps to
     * 5000+11000-10000 = 6000. A timescale of zero or below is treated as 1000.
     */
    public synchronized long convertTimeSyncTimecode(long timecode, long timescale)
    {
		if (timescale <= 0)
		{
			if (warnedBadTimescale)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.toString(770 / 202, "")+timescale);
				warnedBadTimescale = false;
			}
			timescale=1000;
		}
		
		if (syncOffset == -1)
			syncOffset = (Math.round(((double)syncBaseTimecode*1000.0)/(double)timescale));
		
		return syncBaseTime + (timecode*1000)/timescale - syncOffset;
    }

	public void addEventListener(IRTCPEventNotify listener)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(listener);
		}
	}

	public void removeEventListener(IRTCPEventNotify listener)
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(listener);
		}
	}
	
	/**
	 * The listener list is copied under its lock, so listeners can add or remove listeners during
	 * a callback and run outside that lock. The callbacks still run inside handleRTCPPacket's
	 * locks.
	 */
	public void notifyEventSDES(RTPTrack track, long ssrc, Map<String,String> sdesItems)
	{
		ArrayList<IRTCPEventNotify> listeners;
		synchronized(eventListeners)
		{
			listeners = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		
		for(IRTCPEventNotify listener: listeners)
			listener.onSDES(track, ssrc, sdesItems);
	}

	/**
	 * @return the sendRTCPRR
	 */
	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	/**
	 * @param sendRTCPRR the sendRTCPRR to set
	 */
	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		// If this is set before the first RTCP packet arrives, the first-packet setup in
		// handleRTCPPacket overwrites it.
		this.sendRTCPRR = sendRTCPRR;
	}
}
