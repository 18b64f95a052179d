/*
 * Queues streams and drains them. addStreamResponse() adds each stream once. output() takes the
 * queued streams, has each stream's player write its packets, makes the bracketing calls when the
 * output implements IMediaStreamOutputControl, and adds the byte counts to the client's totals.
 * The list is guarded by its own lock.
 */
package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Play streams that have packets ready for a client; output() lets each stream's player write them.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public void addStreamResponse(IMediaStream stream)
	{
		synchronized(streams)
		{
			// A stream that is already queued is not added twice.
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public boolean isPending()
	{
		return size() > 0;
	}

	public int size()
	{
		synchronized(streams)
		{
			return streams.size();
		}
	}

	public int output(IFasterByteArrayOutputStream output, Client client)
	{
		IMediaStreamOutputControl control = output instanceof IMediaStreamOutputControl ? (IMediaStreamOutputControl)output : null;
		if (control != null)
			control.startResponseStreams(client, this);

		List<IMediaStream> pendingStreams = null;
		synchronized(streams)
		{
			// Copying and clearing under the lock lets other threads queue streams during
			// playback; those streams wait for the next output() call.
			pendingStreams = new ArrayList<IMediaStream>(streams);
			streams.clear();
		}

		// counters: audio bytes/packets, video bytes/packets, data bytes/packets, dropped bytes/packets
		long[] byteCounters = new long[8];
		int rc = 0;
		for (IMediaStream stream : pendingStreams)
		{
			IMediaStreamPlay player = stream.getPlayer();
			// Streams without a player are dropped from the queue, not retried.
			if (player == null)
				continue;
			if (control != null)
				control.startStreamPlay(stream);
			// Every player adds into the same counter array, so the totals cover all streams of
			// this pass.
			rc += player.play((OutputStream)output, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), byteCounters);
			if (control != null)
				control.stopStreamPlay(stream);
		}

		if (control != null)
			control.stopResponseStreams(client, this);

		// Indexes 0, 2 and 4 hold bytes and 1, 3 and 5 hold packets; for example, 1000 audio and
		// 4000 video bytes add 5000 bytes.
		client.incrementMediaOutBytes(byteCounters[0] + byteCounters[2] + byteCounters[4], byteCounters[1] + byteCounters[3] + byteCounters[5]);
		if (byteCounters[6] > 0)
			client.incrementMediaLossBytes(byteCounters[6], byteCounters[7]);
		// The sum of all play() results.
		return rc;
	}
}
