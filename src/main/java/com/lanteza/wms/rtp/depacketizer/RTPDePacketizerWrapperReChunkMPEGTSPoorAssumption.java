/*
 * Re-chunks incoming payloads carrying MPEG-TS so the wrapped depacketizer gets only whole
 * 188-byte TS packets, choosing which queued payload to release by continuity counter.
 * handleRTPPacket queues each payload. Once more than maxQueueSize are held, it releases one: the
 * queued payload whose header at the expected offset carries the expected counter, or else the
 * queue head if it looks packet-aligned. The TS packet cut off at the end of a released payload is
 * kept in pendingTail and completed from the front of the next released payload. The lifecycle,
 * RTCP and property methods pass straight through to the depacketizer given to setDePacketizer.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper {	
	
	/**
	 * Receives every delegated call and each re-chunked payload; it stays null until
	 * setDePacketizer, so earlier calls throw NullPointerException.
	 */
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Payloads in arrival order; each entry refers to the caller's array rather than a copy, and
	 * its offset and len are moved in place as bytes are consumed.
	 */
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	/**
	 * Expectation for the next payload: where its first whole TS packet should start and the 4-bit
	 * counter that packet should carry. Null means no chain is followed and the queue head is
	 * tried instead.
	 */
	private NextContinuity nextContinuity = null;
	
	/**
	 * Past this size each call adds one payload and removes exactly one, forwarding or dropping
	 * it, so the queue settles at 40 entries.
	 */
	private int maxQueueSize = 40;
	/**
	 * A 188-byte buffer holding the start of a TS packet cut off at the end of the last released
	 * payload; pendingFill is how many bytes it still lacks.
	 */
	private byte[] pendingTail = null;
	private int pendingFill = 0;
	
	class PacketHolder {
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public PacketHolder(byte[] bytes, int offset, int len) {
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
	
	class NextContinuity {
		public int soffset = 0;
		public int continuity = 0;
		
		public NextContinuity(int soffset, int continuity) {
			this.soffset = soffset;
			this.continuity = continuity;
		}
		
		public boolean isSame(NextContinuity nc) {
			return (this.soffset == nc.soffset && this.continuity == nc.continuity);  
		}
	}

	public WMSProperties getProperties() {
		return dePacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer) {
		this.dePacketizer = dePacketizer;
	}
	
	public boolean canHandle(RTPTrack track) {
		return dePacketizer.canHandle(track);
	}
	
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int numBytes) {
		dePacketizer.handleRTCPPacket(addr, track, data, offset, numBytes);
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem) {
		dePacketizer.init(rtpContext, dePacketizerItem);
	}
    
    public void setProperties(WMSProperties props) {
		dePacketizer.setProperties(props);
	}
    
	public void shutdown(RTPTrack track) {
		dePacketizer.shutdown(track);
	}
	
	public void startup(RTPTrack track) {
		dePacketizer.startup(track);
	}
	
	/**
	 * Accepts a payload holding at least one full TS packet if its length is an exact multiple of
	 * 188, which is accepted without reading any bytes, or if every whole 188-byte slot begins
	 * with the 0x47 sync byte. Example: len 1000 is not a multiple, so the slots at 0, 188, 376,
	 * 564 and 752 are checked and the 60-byte remainder is ignored.
	 */
	public boolean isStart(byte[] data, int offset, int len) {
		
		if (len < 188)
			return false;
		
		if (len % 188 == 0)
			return true;
		
		if (data[offset] != (byte)0x47)
			return false;
		
		int numPkt = len / 188;
		if (numPkt == 0)
			return false;
		
		for (int i=0; i<numPkt; i++) {
			if (data[offset + i * 188] != (byte)0x47) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * The first soffset bytes finish the previous payload's cut-off packet, so a payload made of
	 * only those bytes matches outright. Otherwise a full 188-byte packet must follow them, start
	 * with 0x47 and carry nextContinuity in the low nibble of its fourth header byte.
	 */
	public boolean isNext(byte[] data, int offset, int len, int soffset, int nextContinuity) {

		if (len == soffset)
			return true;
		
		if (len < 188 + soffset)
			return false;
		
		if (data[offset + soffset] != (byte)0x47)
			return false;
		
		int tail = 188 - soffset;
		
		if (tail > 3) {
			if ((data[offset + soffset + 3] & 0x0F) != nextContinuity)
				return false;
		}
		else {
			if ((data[offset - tail + 3] & 0x0F) != nextContinuity)
				return false;
		}
		
		return true;
	}

	/**
	 * Example: len 1000 with soffset 0 gives 5 whole packets and a 60-byte tail, so the next
	 * payload needs 128 completing bytes, and its header at offset 128 should carry the tail's
	 * counter plus one, mod 16. A payload that is only completing bytes yields offset 0 and the
	 * next counter. A payload too short for a whole packet after soffset yields null, which ends
	 * the chain.
	 */
	public NextContinuity getNextContinuity(byte[] data, int offset, int len, int soffset, int nextContinuity) {
		NextContinuity res = null;
		
		if (len == soffset) {
			int nc = (nextContinuity + 1) % 16;
			res = new NextContinuity(0, nc);
		}
		else if (len >= 188 + soffset) {
			int nump = (len - soffset) / 188;
			int tail = (len - soffset) % 188;
			
			int newSOffset = 188 - tail;
			int lastp = 0;
			
			// A tail longer than 3 bytes holds its own counter byte; a shorter one does not, so
			// the last whole packet's counter is read instead.
			if (tail > 3) {
				lastp = data[offset + soffset + (nump - 0) * 188 + 3] & 0x0F; 
			}
			else {
				lastp = data[offset + soffset + (nump - 1) * 188 + 3] & 0x0F;
			}
			
			int newContinuity = (lastp + 1) % 16;
			res = new NextContinuity(newSOffset, newContinuity);
		}
		else {
			res = null;
		}
		
		return res;
	}

	/**
	 * Checks the header 188 - soffset bytes before the payload's end for 0x47 and the expected
	 * counter; when that distance is 3 or less, it checks the header one packet further back.
	 */
	public boolean isLookingForSame(byte[] data, int offset, int len, int soffset, int continuity) {
		int tail = 188 - soffset;
		
		if (len < tail)
			return false;
		
		int prevContinuity = continuity - 1;
		int sameContinuity = continuity;
		if (sameContinuity < 0)
			sameContinuity = 15;
		
		if (tail > 3) {
			if (data[offset + len - tail] != (byte)0x47)
				return false;
			
			if ((data[offset + len - tail + 3] & 0xF) == sameContinuity)
				return true;
		}
		else {
			if (len < tail + 188)
				return false;
			
			if (data[offset + len - 188 - tail] != (byte)0x47)
				return false;
			
			if ((data[offset + len - 188 - tail + 3] & 0xF) == sameContinuity)
				return true;
		}
		
		return false;
	}

	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int len) {
				
		packetHolders.add(new PacketHolder(data, offset, len));
		
		if (packetHolders.size() > maxQueueSize) {
			PacketHolder packetHolder = null;
			
			boolean needNew = true;
			
			if (nextContinuity != null) {
				
				// Scans in arrival order for the first payload that isNext accepts. The scan stops
				// without a match at the first payload that isLookingForSame accepts.
				Iterator<PacketHolder> it = packetHolders.iterator();						
				int popIndex = -1;
				int curIndex = 0;
				
				// Prints a diagnostic line before the scan, and each step prints its index with
				// its match result.
				System.out.println(Base64.substring("", 228 / 48));
				
				while(it.hasNext()) {
					PacketHolder po = it.next();
					
					boolean isNext = isNext(po.bytes, po.offset, po.len, nextContinuity.soffset, nextContinuity.continuity);
					System.out.println(Base64.substring("", 20 - 46) + curIndex + "" + isNext);
					
					if (isNext) {
						popIndex = curIndex;
						break;
					}
					else if (isLookingForSame(po.bytes, po.offset, po.len, nextContinuity.soffset, nextContinuity.continuity)) {
						break;
					}
					
					curIndex++;
				}
				
				// A match can be taken from anywhere in the queue, so payloads may leave out of
				// arrival order. With no match the chain is abandoned and the head is tried
				// instead.
				if (popIndex >= 0) {
					packetHolder = packetHolders.remove(popIndex); 
					nextContinuity = getNextContinuity(packetHolder.bytes, packetHolder.offset, packetHolder.len, nextContinuity.soffset, nextContinuity.continuity);
					needNew = false;
				}
				else {
					nextContinuity = null;
				}
				
			}
			
			if (needNew) {
				// The head is forwarded only if isStart accepts it, which starts a new chain from
				// offset 0 and counter 0. Otherwise it is dropped after a diagnostic print. Either
				// way any pending fragment is discarded because its chain has ended.
				packetHolder = packetHolders.remove(0);

				if (isStart(packetHolder.bytes, packetHolder.offset, packetHolder.len)) {
					nextContinuity = getNextContinuity(packetHolder.bytes, packetHolder.offset, packetHolder.len, 0, 0);
					pendingTail = null;
					pendingFill = 0;
				}
				else {
					System.out.println(Base64.substring("", 51 - 30));
					packetHolder = null;
					pendingTail = null;
					pendingFill = 0;
				}
			}
			
			
			if (packetHolder != null) {
				
				//complete previous tail for current packet
				if (pendingTail != null) {
					// Example: a 60-byte fragment has pendingFill 128, so bytes 0 to 127 of this
					// payload complete it, it is forwarded first, and this payload's offset moves
					// to 128. A payload shorter than pendingFill leaves the fragment discarded.
					if (packetHolder.len >= pendingFill) {
						System.arraycopy(packetHolder.bytes, packetHolder.offset, pendingTail, pendingTail.length - pendingFill, pendingFill);
						dePacketizer.handleRTPPacket(addr, track, pendingTail, 0, pendingTail.length);
						packetHolder.offset += pendingFill;
						packetHolder.len -= pendingFill;
					}
					pendingTail = null;
					pendingFill = 0;
				}
		
				//remove last incomplete packet, save it as pending
				if (packetHolder.len > 0) {
					// Example: 812 bytes left gives tail 60 (4 x 188 + 60), so the last 60 bytes
					// go to a new pendingTail with pendingFill 128, and the first 752 are
					// forwarded.
					int tail = packetHolder.len % 188;
					if (tail > 0) {
						pendingTail = new byte[188];
						pendingFill = 188 - tail;
						System.arraycopy(packetHolder.bytes, packetHolder.offset + packetHolder.len - tail, pendingTail, 0, tail);
						packetHolder.len -= tail;
					}
					
					if (packetHolder.len > 0) {
						dePacketizer.handleRTPPacket(addr, track, packetHolder.bytes, packetHolder.offset, packetHolder.len);
					}
				}
				
				
			}
		}
		
	}

	public RTPReceiverReportHandler getReceiverReportHandler() {
		return dePacketizer.getReceiverReportHandler();
	}	
	
	
}
