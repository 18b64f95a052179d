package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// hands the packets of a live stream, in order, to the DVR recorders named for it; each recorder is started on its first packet
public class LiveStreamDvrRunner extends LiveStreamRunnerBase<ILiveStreamDvrRecorder>
{
	/**
	 * Never cleared, so each recorder gets startStream once for the life of this runner.
	 */
	private Set<ILiveStreamDvrRecorder> started = new HashSet<ILiveStreamDvrRecorder>();

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> liveStreamDvrs)
	{
		this.items = liveStreamDvrs;
	}

	protected void deliver(Map.Entry<String, ILiveStreamDvrRecorder> entry, AMFPacket packet)
	{
		ILiveStreamDvrRecorder recorder = entry.getValue();
		if (recorder == null)
			return;
		// Set.add is true only the first time, so this starts the recorder once. A null packet
		// starts it too, before the reset.
		if (started.add(recorder))
			recorder.startStream(stream);
		if (packet == null)
			recorder.resetStream(stream);
		else
			recorder.handlePacket(stream, packet);
	}
}
