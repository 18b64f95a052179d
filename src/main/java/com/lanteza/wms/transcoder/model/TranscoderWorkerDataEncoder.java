/*
 * addPassThroughPacket queues plain data packets under the worker's lock and starts the worker.
 * run drains the queue one packet at a time and writes each to the destination's publisher under
 * the destination's lock. onMetaData packets go straight to the session destination, while
 * onMetaData updates go through the queue like any other data packet.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;

/**
 * Passes the source's data packets (and the destination's rewritten onMetaData) on to the destination stream.
 */
public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private TranscoderSessionDestination sessionDestination = null;
	private LinkedList<AMFPacket> packets = new LinkedList<AMFPacket>();

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData streamDestinationData)
	{
		super.init(liveStreamTranscoder);
		// Null when the session has no destination of that name; addPassThroughOnMetadataPacket
		// checks for that.
		this.sessionDestination = transcodingSession.getSessionDestination(streamDestinationData.getDestination().getName());
	}

	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			return active && packets.size() > 0;
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			packets.add(packet);
			// Called with the lock held; runIfNeeded takes the same lock again, which Java
			// monitors allow.
			runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isModified)
	{
		if (sessionDestination != null)
			sessionDestination.updateOnMetadata(packet, timecode, isModified);
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		addPassThroughPacket(packet);
	}

	public void run()
	{
		while (true)
		{
			AMFPacket packet = null;
			synchronized(lock)
			{
				// Also stops when the worker is deactivated, leaving any queued packets unsent.
				if (!active || packets.size() <= 0)
				{
					isRunning = false;
					return;
				}
				// The packet is taken under the lock and written outside it, so new packets can be
				// queued while the publisher works.
				packet = packets.removeFirst();
			}
			try
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			catch (Exception e)
			{
				// The error is logged and the loop moves on to the next packet.
				WMSLoggerFactory.getLogger(TranscoderWorkerDataEncoder.class).error("TranscoderWorkerDataEncoder.run: " + e.toString());
			}
		}
	}
}
