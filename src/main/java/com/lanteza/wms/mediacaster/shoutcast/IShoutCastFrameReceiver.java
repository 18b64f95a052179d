/*
 * Receives parsed stream output: header and metadata maps, MP3 frames with rate, samples and
 * channels, AAC config and frames with their packet length, and a trim call.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

import com.lanteza.wms.media.aac.AACFrame;

public interface IShoutCastFrameReceiver
{
	public void onHeaderData(Map<String, String> headerData);
	public void onMetaData(Map<String, String> metaData);
	public void onFrameMP3(int samplingRate, int samplesInFrame, int channelCount, byte[] header, byte[] headerData, byte[] frameData);
	public void onCodecConfigAAC(AACFrame frame, byte[] frameData, long packetLen);
	public void onFrameAAC(AACFrame frame, byte[] frameData, long packetLen);
	public void onTrim();
}
