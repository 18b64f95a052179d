/*
 * Hooks that an output stream implements to follow ResponseStreams.output(): start and stop of the
 * whole pass, around start and stop of each stream's play.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.stream.IMediaStream;

public interface IMediaStreamOutputControl
{
	public void startResponseStreams(IClient client, ResponseStreams responseStreams);
	public void stopResponseStreams(IClient client, ResponseStreams responseStreams);
	public void startStreamPlay(IMediaStream stream);
	public void stopStreamPlay(IMediaStream stream);
}
