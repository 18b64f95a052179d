/*
 * Measures how a client's responses pass through MINA's write path by charging each queued write
 * to a response tracker. getPendingTracker creates the tracker a response uses. onQueWriteRequest
 * adds each queued message's size and a packet count to it and indexes it by write id.
 * onWriteWriteRequest subtracts bytes as they go out, and onCompleteWriteRequest drops the index
 * entry and stamps a completion time once all of the tracker's packets are done.
 * onResponseWriteStop clears the pending tracker, so later writes are not counted until
 * getPendingTracker is called again.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<Long, ClientResponseTracker> trackersByWriteId = new HashMap<Long, ClientResponseTracker>();
	private boolean loggedMismatch = false;

	public ClientWriteListener(IClient aClient)
	{
		client = aClient;
	}

	// Called when the write request is queued
	@Override
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest aWriteRequest)
	{
		// Nothing is counted while no tracker is pending.
		if (pendingTracker != null)
		{
			boolean writeMetric = true;
			int messageSize = 0;
			
			Object msg = aWriteRequest.getMessage();
			if (msg instanceof ByteBuffer)
			{
				ByteBuffer buf = (ByteBuffer) msg;
				// For raw buffers the size is the buffer's limit.
				messageSize = buf.limit();
				Object attachedObject = null;	// stock MINA buffers carry no attachment
				if (attachedObject != null && attachedObject instanceof FastMinaMessage)
				{
					FastMinaMessage fmm = (FastMinaMessage) attachedObject;
					messageSize = fmm.getSize();
				}
			}
			else if (msg instanceof RtmpResponseMessage)
			{
				RtmpResponseMessage rtpMessage = (RtmpResponseMessage) msg;
				// Header bytes as computed by the encoder, plus the body length.
				messageSize = RtmpResponseEncoder.outputHeader(rtpMessage, null) + rtpMessage.getBodyLength();
				if (rtpMessage.getClientId() == client.getClientId())
				{
					// Stamping the client id lets the later write and completion callbacks tell
					// this client's writes apart from others.
					aWriteRequest.setClientId(client.getClientId());
				}
				else
				{
					// Messages for another client are not counted, and the mismatch is logged only
					// once per listener.
					writeMetric = false;
					
					if (!loggedMismatch)
					{
						WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(FileChunk.toString(597 / 189, "") + rtpMessage.getClientId() + Base64.substring("", 68 + 73) + client.getClientId() + Base64.substring("", 81 + 105) + client.getProtocol());
						loggedMismatch = true;
					}
				}
				
			}
			else
			{
				// Unknown message types are still counted, as a packet of size 0.
				WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.substring("", 1223 / 202));
			}
			
			if (writeMetric)
			{
				long totalSize = pendingTracker.incTotalSize(messageSize);
				pendingTracker.incPacketCount();
	
				// A total equal to this message's size means these are the first bytes charged to
				// the tracker; e.g. 300 then 200 bytes give totals of 300 and 500, so only the
				// first write sets the send time.
				if (totalSize == messageSize)
					pendingTracker.setSendTime(System.currentTimeMillis());
	
				trackersByWriteId.put(new Long(aWriteRequest.getWriteId()), pendingTracker);
			}
		}
	}
	
	@Override
	public void onWriteWriteRequest(IoFilter.WriteRequest aWriteRequest, long bytesWritten)
	{
		long writeId = aWriteRequest.getWriteId();
		// Negative write ids are ignored, as are writes stamped for another client; a negative
		// client id passes the check.
		if (writeId < 0) return;
		
		int clientId = aWriteRequest.getClientId();
		if (clientId >= 0 && clientId != client.getClientId())
			return;

		ClientResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(bytesWritten);
			lastTracker = tracker;
		}
		
	}
	
	// called when the write request is complete
	@Override
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest aWriteRequest)
	{
		long writeId = aWriteRequest.getWriteId();
		if (writeId < 0) return;
		
		int clientId = aWriteRequest.getClientId();
		if (clientId >= 0 && clientId != client.getClientId())
			return;

		ClientResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// When the tracker's last packet completes, any size still reported as remaining is
			// subtracted before the completion time is set.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
				{
					tracker.decRemaingSize(remaining);
				}
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}

	}

	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage aRtpMessage)
	{
	}
	
	/**
	 * Ends counting for the current response; the next response needs a fresh getPendingTracker
	 * call.
	 */
	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage aRtpMessage)
	{
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}
	
	/**
	 * Lazily creates the tracker, so repeated calls within one response share it.
	 */
	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}
	
	
	
}
