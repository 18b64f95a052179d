/*
 * Measures how the bytes of one response move through MINA's write queue. A caller first takes
 * getPendingTracker, which creates a tracker if none exists. Each queued write is then counted
 * against it and recorded by write id. Progress callbacks reduce the tracker's remaining bytes,
 * and completion callbacks count packets down until the tracker is finished. onResponseWriteStop
 * detaches the pending tracker, so later writes start a new one. All methods share one lock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	/**
	 * Maps each queued write id to the tracker it was counted against; the entry is removed when
	 * that write completes.
	 */
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	private boolean enabled = false;

	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}

	synchronized public void unhook()
	{
		session = null;
		pendingTracker = null;
		lastTracker = null;
		trackersByWriteId.clear();
	}

	/**
	 * Writes queued while no tracker is pending are not tracked. A message that is not a
	 * ByteBuffer is logged and counted as one packet of size 0.
	 */
	synchronized public void onQueWriteRequest(IoFilter.WriteRequest request)
	{
		if (pendingTracker != null)
		{
			boolean enabled = true;
			int size = 0;
			
			Object message = request.getMessage();
			if (message instanceof ByteBuffer)
				size = ((ByteBuffer)message).limit();
			else
				WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(5*49, ""));
			
			if (enabled)
			{
				long totalSize = pendingTracker.incTotalSize(size);
				pendingTracker.incPacketCount();
				
				// The running total equals this write's size only when nothing was counted before,
				// so the send time marks the response's first queued write.
				if (totalSize == size)
					pendingTracker.setSendTime(System.currentTimeMillis());
				
				trackersByWriteId.put(new Long(request.getWriteId()), pendingTracker);
			}
		}
	}

	synchronized public void onWriteWriteRequest(IoFilter.WriteRequest request, long remaining)
	{
		long writeId = request.getWriteId();
		// A negative write id marks a write that was never given a tracker, so it is ignored here
		// and in onCompleteWriteRequest.
		if (writeId < 0)
			return;

		RTPResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(remaining);
			lastTracker = tracker;
		}
	}
	
	synchronized public void onCompleteWriteRequest(IoFilter.WriteRequest request)
	{
		long writeId = request.getWriteId();
		if (writeId < 0)
			return;

		RTPResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// When the last packet of a tracker completes, any bytes still marked remaining are
			// subtracted, so a finished tracker reports zero remaining along with its completion
			// time.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
					tracker.decRemaingSize(remaining);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}


	synchronized public void onResponseWriteStart(RtmpResponseMessage response)
	{
	}
	
	synchronized public void onResponseWriteStop(RtmpResponseMessage response)
	{
		pendingTracker = null;
	}

	synchronized public RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	synchronized public RTPResponseTracker getPendingTracker()
	{
		// Creates a tracker lazily, so every write queued after this call, up to
		// onResponseWriteStop, is counted against one tracker.
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		
		return pendingTracker;
	}
}
