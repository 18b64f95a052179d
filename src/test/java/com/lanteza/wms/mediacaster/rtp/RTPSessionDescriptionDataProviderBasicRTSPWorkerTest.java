package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertFalse;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.LiveRecordTestHost;

/**
 * Messages of an RTSP connection as its handler hands them to the worker, in interleaved mode. The worker's
 * RTSP answers go unread (the response parser stops at a hidden charset name), so the case uses interleaved
 * data packets alone.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorkerTest
{
	@Test(timeout = 10000)
	public void messageArrivingWhileAnotherIsDecodedIsLeftToTheDecodingThread() throws Exception
	{
		final RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), LiveRecordTestHost.proxy(IApplicationInstance.class));
		worker.setRTPRequestTransportMode(RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE);
		Thread first = new Thread(() -> worker.onMessage(null, ByteBuffer.wrap(new byte[] {'$', 0, 0, 0})));
		Thread second = new Thread(() -> worker.onMessage(null, ByteBuffer.wrap(new byte[] {'$', 1, 0, 0})));

		// the first message's decoding holds the worker while the second arrives
		synchronized (worker)
		{
			first.start();
			while (first.getState() != Thread.State.BLOCKED)
				Thread.sleep(10);
			second.start();
			second.join(2000);
			assertFalse(second.isAlive());
		}
		first.join();
	}
}
