/*
 * Contract for a DVR recorder attached to a live stream. init gives it the stream name, the
 * recorder name, the application instance and its definition; startStream, resetStream and
 * handlePacket pass it the stream and its packets, and shutdown ends it. Getters and setters cover
 * whether audio, video and data are recorded, whether recording starts at startup, the recording
 * name and a numeric id.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public void shutdown();
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public int getDvrRecorderId();
	public void setDvrRecorderId(int id);
	public boolean canRecordAudio();
	public void setRecordAudio(boolean canRecordAudio);
	public boolean canRecordVideo();
	public void setRecordVideo(boolean canRecordVideo);
	public boolean canRecordData();
	public void setRecordData(boolean canRecordData);
	public boolean shouldStartRecordingOnStartup();
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup);
	public void setRecordingName(String recordingStreamName);
	public String getRecordingName();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public LicenseHolder getLicenseHolder();
}
