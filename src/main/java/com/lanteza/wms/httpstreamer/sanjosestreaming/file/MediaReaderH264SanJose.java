/*
 * Turns an H.264 media file into an index of time-sliced chunks, then fills those chunks with
 * audio, video and data samples framed by RTMP header and footer calls. indexFile reads the track
 * atoms for bitrate, frame size and AVC level and profile. It then walks the video keyframes, or
 * for audio-only files fixed time steps, to add chunk index items to the index item it is given.
 * fillChunk later takes one of those items, moves the shared cursor to the chunk's first sample,
 * and copies samples from the file until the item's stop rule is met. Both methods lock on the
 * same object because they share the cursor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * A media reader that adds chunk indexing and chunk filling to the parent H.264 reader. Its
 * tunables come from properties, and these are loaded once, on the first indexFile call.
 */
public class MediaReaderH264SanJose extends MediaReaderH264 implements IMediaReaderSanJose
{
	/**
	 * Subtracted from chunkDuration to set how soon a chunk may close at a keyframe. With the
	 * defaults, a chunk closes at the first keyframe 1850 ms or more after its start.
	 */
	private int chunkSizeMargin = 150;
	private int chunkDuration = 2000; // in millis
	private int playStartTolerance = 500;	// tolerance in millis when looking for a keyframe for the play start
	/**
	 * Cleared after the first load attempt, so later indexFile calls keep the values already set.
	 */
	private boolean needsPropertyLoad = true;

	/**
	 * The cursor type is set before the parent's open runs.
	 */
	@Override
	public void open(String basePath, String mediaName)
	{
		setCursorType(0);
		super.open(basePath, mediaName);
	}
	
	/**
	 * Reads each tunable from the application properties, then from the HTTP streamer properties.
	 * Each read passes in the current value as its default, so a key that is missing keeps the
	 * earlier value, and the HTTP streamer properties win where both sources set one.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (needsPropertyLoad)
		{
			IHTTPStreamerApplicationContext appctx = indexItem.getIndex().getApplicationContext();
			if (appctx != null)
			{
				WMSProperties props = appctx.getProperties();
				WMSProperties httpProperties = appctx.getAppInstance().getHTTPStreamerProperties();

				chunkSizeMargin = props.getPropertyInt(FileChunk.toString(-53 - 26, ""), chunkSizeMargin);
				chunkSizeMargin = httpProperties.getPropertyInt(Base64.substring("", 91 + 58), chunkSizeMargin);
				playStartTolerance = httpProperties.getPropertyInt(Base64.substring("", 525 / 115), playStartTolerance);
				chunkDuration = props.getPropertyInt(Base64.substring("", 19 + 22), chunkDuration);
				chunkDuration = httpProperties.getPropertyInt(Base64.substring("", 39 * 27), chunkDuration);
			}
			// The flag is cleared even when there is no application context, and in that case the
			// built-in defaults stay in use.
			needsPropertyLoad = false;
		}
	}
	
	/**
	 * Fills the index item with metadata, bitrate, dimensions, AVC level and profile, MIME type
	 * and the list of chunk items. Any exception is logged and swallowed, which can leave the item
	 * only partly filled.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);
		
		synchronized(lock)
		{
			try
			{
				int width = -1;
				int height = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;
				int bitrate = 0;
				double secstotal = 0.0;

				// Sum of the audio and video track bitrates, in bits per second.
				int cumulativeBitrate = 0;
				// This default MIME type is replaced only when the file has no video track; the
				// replacement depends on whether audioCodec is 2.
				String mimeType = Base64.substring("", 53 + 28);
				
				QTAtommoov moovAtom = container.getMoovAtom();
				QTAtomtrak audioTrakAtom = moovAtom.getAudioTrack(this.trackIndexAudio);
				QTAtomtrak videoTrakAtom = moovAtom.getVideoTrack(this.trackIndexVideo);
				
				if (audioTrakAtom != null)
				{
					bitrate = 0;
					secstotal = 0.0;
					long timeScale = audioTrakAtom.getMdiaAtom().getTimescale();
					secstotal = (double)audioTrakAtom.getMdiaAtom().getDuration() / (double)timeScale;
					long totalbytes = cursor.audioGetTotalTrackSize();
					if (secstotal >= 0.0)
					{
						// Track bytes times 8, divided by the track length in seconds, derived
						// from the media duration and timescale. For example, 1,000,000 bytes over
						// 10 s gives 800,000.
						double dbl_bitrate = totalbytes*8 / secstotal;
						bitrate = (int)Math.round(dbl_bitrate);
					}
					cumulativeBitrate += bitrate;
				}
				
				if (videoTrakAtom != null)
				{
					QTAtomstbl stblAtom = null;
					if (videoTrakAtom != null)
						stblAtom = videoTrakAtom.getMdiaAtom().getMinfAtom().getStblAtom();

					bitrate = 0;
					secstotal = 0.0;
					long timeScale = videoTrakAtom.getMdiaAtom().getTimescale();
					secstotal = (double)videoTrakAtom.getMdiaAtom().getDuration() / (double)timeScale;
					long totalbytes = cursor.videoGetTotalTrackSize();
					if (secstotal >= 0.0)
					{
						double dbl_bitrate = totalbytes*8 / secstotal;
						bitrate = (int)Math.round(dbl_bitrate);
					}
					cumulativeBitrate += bitrate;

					if (stblAtom != null)
					{
						width = stblAtom.getFrameWidth();
						height = stblAtom.getFrameHeight();
						displayWidth = stblAtom.getDisplayWidth();
						displayHeight = stblAtom.getDisplayHeight();

						AVCCData avccData = stblAtom.getAVCCData();
						if (avccData != null)
						{
							avcLevel = avccData.getAvcLevel();
							avcProfile = avccData.getAvcProfile();
						}
					}
				
				}
				else
					mimeType = (this.audioCodec == 2) ? Base64.substring("", 237 / 56) : Base64.substring("", 33 * 3);

				String onMetaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				if(onMetaDataStr != null)
					indexItem.setMetaData(onMetaDataStr);

				// duration and length are fields of the parent reader for the whole file.
				indexItem.setDuration(duration);
				indexItem.setCalculatedBitrate(cumulativeBitrate);
				// The -1 sentinels skip setters for values the stbl or AVCC atoms did not supply.
				if(width > 0)
					indexItem.setWidth(width);
				if(height > 0)
					indexItem.setHeight(height);
				if(displayWidth > 0)
					indexItem.setDisplayWidth(displayWidth);
				if(displayHeight > 0)
					indexItem.setDisplayHeight(displayHeight);
				if(avcLevel > 0)
					indexItem.setAvcLevel(avcLevel);
				if(avcProfile > 0)
					indexItem.setAvcProfile(avcProfile);
				indexItem.setMimeType(mimeType);
				
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				
				// Video files are chunked on keyframes, so each chunk starts on a keyframe; a file
				// with no keyframes is chunked as audio.
				int keyFrameCount = cursor.getVideoKeyFrameCount();
				if (keyFrameCount > 0)
				{
					boolean foundFirstKeyFrame = false;
					// Set to false only when the play-duration cut emits the final chunk, which
					// stops the trailing chunk being added as well.
					boolean lastChunk = true;
					long timeCodeStart = 0;
					long sampleStart = 0;
					long prevTimeCode = 0;
					long prevSample = 0;
					int indexCounter = 0;
					
					for (int i = 0; i < keyFrameCount; i++)
					{
						long frameSample = cursor.getVideoKeyFrameSample(i);
						if (frameSample < 0)
							continue;
						
						long frameTimecode = cursor.videoSampleToTimecode(frameSample);
						long frameTimeMillis = cursor.videoTimecodeToTimeMillis(frameTimecode);
						
						// set the initial starting point
						if (!foundFirstKeyFrame && playStart > 0)
						{
							// Keyframes before playStart are only remembered. At the first
							// keyframe at or after it, that frame is used if it lies within
							// playStartTolerance, otherwise the earlier keyframe is. Example: with
							// playStart 5000 and tolerance 500, keyframes at 4000 and 6000 give a
							// start of 4000 (6000 is 1000 away), while a keyframe at 5200 would be
							// used itself. With playStart 0 the first chunk starts at time 0 and
							// sample 0.
							if (frameTimeMillis < playStart)
							{
								prevTimeCode = frameTimeMillis;
								prevSample = frameSample;
								continue;
							}
							
							// use this frame if it is within the tolerance of the play start, else the previous one
							if (Math.abs(frameTimeMillis - playStart) < playStartTolerance)
							{
								timeCodeStart = frameTimeMillis;
								sampleStart = frameSample;
							}
							else
							{
								timeCodeStart = prevTimeCode;
								sampleStart = prevSample;
							}
							
						}
						
						foundFirstKeyFrame = true;						
						
						// if we're at the end
						if (playDuration > 0 && frameTimeMillis >= (playStart+playDuration))
						{
							// Closes the clip at playStart+playDuration, capped at the file
							// duration. Last sample -2 tells fillChunk to stop by time instead of
							// at a sample. Example: with playDuration 3000 and keyframes at 0,
							// 1900 and 3100, the keyframe at 3100 ends chunk [1900, 3000].
							HTTPStreamerSanJoseIndexItemH264 chunkIndexItem = new HTTPStreamerSanJoseIndexItemH264();
							indexCounter += 1;
							chunkIndexItem.setIndex(indexCounter);
							chunkIndexItem.setStartTimecode(timeCodeStart);
							chunkIndexItem.setStopTimecode(Math.min(playStart+playDuration, duration));
							chunkIndexItem.setStartVideoSample(sampleStart);
							chunkIndexItem.setLastVideoSample(-2);
							indexItem.addIndexItem(chunkIndexItem);
							lastChunk = false;
							break;
						}
						
						// Example with the defaults: for keyframes at 0, 1000, 1900 and 2800, the
						// keyframe at 1900 closes chunk [0, 1900), and the next chunk starts at
						// 1900.
						if ((frameTimeMillis - timeCodeStart) >= (chunkDuration-chunkSizeMargin))
						{
							HTTPStreamerSanJoseIndexItemH264 chunkIndexItem = new HTTPStreamerSanJoseIndexItemH264();
							indexCounter += 1;
							chunkIndexItem.setIndex(indexCounter);
							chunkIndexItem.setStartTimecode(timeCodeStart);
							chunkIndexItem.setStopTimecode(frameTimeMillis);
							chunkIndexItem.setStartVideoSample(sampleStart);
							chunkIndexItem.setLastVideoSample(frameSample);
							indexItem.addIndexItem(chunkIndexItem);
							// The closing keyframe becomes the first sample of the next chunk. The
							// last sample stored above is therefore exclusive in fillChunk.
							timeCodeStart = frameTimeMillis;
							sampleStart = frameSample;
						}
					}
					
					// The trailing chunk runs to the clip end or to the file end. Last sample -1
					// tells fillChunk to read until the cursor is at its end.
					if (lastChunk && keyFrameCount > 0)
					{
						HTTPStreamerSanJoseIndexItemH264 chunkIndexItem = new HTTPStreamerSanJoseIndexItemH264();
						indexCounter += 1;
						chunkIndexItem.setIndex(indexCounter);
						chunkIndexItem.setStartTimecode(timeCodeStart);
						if (playDuration > 0)
							chunkIndexItem.setStopTimecode(Math.min(playStart+playDuration, duration));
						else
							chunkIndexItem.setStopTimecode(duration);
						chunkIndexItem.setStartVideoSample(sampleStart);
						chunkIndexItem.setLastVideoSample(-1);
						indexItem.addIndexItem(chunkIndexItem);
					}
				}
				else
				{
					// audio only file
					int indexCounter = 0;
					// Audio-only chunks are fixed time slices with no sample bounds. Example: with
					// a duration of 5000 and chunkDuration 2000, the slices are 0–2000, 2000–4000
					// and 4000–5000.
					long timeCode = 0;
					if (playStart > 0)
						timeCode = playStart;
					
					long audioDuration = duration;
					if (playDuration > 0)
						audioDuration = Math.min(duration, playStart+playDuration);
					
					do
					{
						long chunkDur = (long)chunkDuration;
						if (timeCode+chunkDur > audioDuration)
							chunkDur = (audioDuration - timeCode);
						
						// Stops without adding an empty chunk when playStart lies at or past the
						// end.
						if (chunkDur <= 0)
							break;
						
						HTTPStreamerSanJoseIndexItemH264 chunkIndexItem = new HTTPStreamerSanJoseIndexItemH264();
						indexCounter += 1;
						chunkIndexItem.setIndex(indexCounter);
						chunkIndexItem.setStartTimecode(timeCode);
						chunkIndexItem.setStopTimecode(timeCode + chunkDur);
						chunkIndexItem.setStartVideoSample(-1);
						chunkIndexItem.setLastVideoSample(-1);
						
						indexItem.addIndexItem(chunkIndexItem);
						
						timeCode += chunkDur;
						
					} while (timeCode < audioDuration);
					
				}
				
				IHTTPStreamerSession session = indexItem.getIndex().getHttpStreamerSession();
				if (session != null)
				{
					// The file info is given the length and the duration converted from
					// milliseconds to seconds.
					HTTPStreamerFileInfo streamFileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration/1000.0);
					session.putFileInfo(indexItem.getStreamName(), streamFileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.toString(638 / 161, "")+e.toString());
			}
		}
	}
	
	/**
	 * Writes one indexed chunk into the packetizer chunk. The cursor is moved only when it is not
	 * already where the chunk starts, so chunks requested in order continue from where the last
	 * one stopped. The cast assumes the item was made by indexFile.
	 */
	public void fillChunk(IHTTPStreamerSanJoseIndexItem chunkIndexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized(lock)
		{
			try
			{
				long startTimecode = chunkIndexItem.getStartTimecode();
				long stopTimecode = chunkIndexItem.getStopTimecode();
				long startVideoSample = ((HTTPStreamerSanJoseIndexItemH264)chunkIndexItem).getStartVideoSample();
				long lastVideoSample = ((HTTPStreamerSanJoseIndexItemH264)chunkIndexItem).getLastVideoSample();
	
				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode - startTimecode);
				

				// A start video sample of -1 marks an audio-only chunk, which is handled in the
				// else branch.
				if (startVideoSample >= 0)
				{
					long currentSample = cursor.getVideoSample();
					// Repositions the audio and data tracks to match the chunk's first keyframe
					// time.
					if (currentSample != startVideoSample)
					{
						long startSampleTimecode = cursor.videoSampleToTimecode(startVideoSample);
						long startSampleTimeMillis = cursor.videoTimecodeToTimeMillis(startSampleTimecode);
						long startAudioTimeMillis = cursor.audioTimeMillisToTimecode(startSampleTimeMillis);
						long startAudioSample = cursor.audioTimecodeToSample(startAudioTimeMillis);
						long startAudioTimecode = cursor.audioSampleToTimecode(startAudioSample);
						long startDataTimecode = cursor.dataTimeMillisToTimecode(startSampleTimeMillis);
						long startDataSample = cursor.dataTimecodeToSample(startDataTimecode);
						// move Data Sample
						
						if (startDataSample >= 0)
						{
							// Steps the data sample forward, at most 10 times, until its time is
							// at or past the keyframe time. If the next sample is not valid, the
							// data track is given -1.
							long tries = 0;
							while (tries < 10)
							{
								long tc = cursor.dataSampleToTimecode(startDataSample);
								long ms = cursor.dataTimecodeToTimeMillis(tc);
								if (ms >= startSampleTimeMillis)
									break;
								if (!cursor.getDataSampleValid(startDataSample+1))
								{
									startDataSample = -1;
									break;
								}
								startDataSample++;
								tries++;
							}
						}
						
						// move Audio Sample
						long audioTimeMillis = cursor.audioTimecodeToTimeMillis(startAudioTimecode);
						// Moves forward one audio sample when the one found starts before the
						// keyframe, so that audio does not begin ahead of video.
						if (audioTimeMillis < startSampleTimeMillis)
						{
							if (cursor.getAudioSampleValid(startAudioSample+1))
							{
								startAudioSample += 1;
								startAudioTimecode = cursor.audioSampleToTimecode(startAudioSample);
							}
						}
						
						// The at-end flags are reset after the new position is set, so that a
						// chunk read after a track hit its end can read again.
						setStreamPosition(new H264StreamPosition(startAudioSample, startVideoSample, startDataSample));
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}
				
					// Start at -1 so that the first audio or video sample of each chunk is
					// preceded by its codec config. Every chunk therefore carries its own config,
					// and the config is sent again whenever the sample description changes.
					long lastAudioSampleDesc = -1;
					long lastVideoSampleDesc = -1;
					
					do
					{
						int type = cursor.getCurrentType();
						long sampleMillis = cursor.getTimeMillis();
	
						long sample = cursor.getSample();
						long sampleDesc = cursor.getSampleDesc();
	
						boolean writeChunk = true;
						int fileType = 1;
						int compositionTime = 0;
						
						switch (type)
						{
							case 8:
							{
								if (lastAudioSampleDesc != sampleDesc)
								{
									byte[] codecconfig = getAudioCodecConfig(sampleDesc);
									if (codecconfig != null)
									{
										byte[] audioConfig = new byte[2];
										audioConfig[0] = getFirstByte(cursor);
										audioConfig[1] = 0; // aac packet type (config == 0)
										
										chunk.addRTMPHeader(type, audioConfig.length + codecconfig.length, sampleMillis);
										chunk.addBlock(audioConfig, 0, audioConfig.length);
										chunk.addBlock(codecconfig, 0, codecconfig.length);
										chunk.addRTMPFooter(audioConfig.length + codecconfig.length);
									}
									lastAudioSampleDesc = sampleDesc;
								}
								// With audioCodec 10, a second byte of value 1 follows the first
								// byte, marking a non-config packet in contrast to the 0 in the
								// config block above.
								if (audioCodec == 10)
									fileType++;
								break;
							}
							case 9:
							{
								if (lastVideoSampleDesc != sampleDesc)
								{
									byte[] codecconfig = getVideoCodecConfig(sampleDesc);
									if (codecconfig != null)
									{
										byte[] videoConfig = new byte[5];
										
										videoConfig[0] = (byte) 0x17; // key frame | h264 codec
										videoConfig[1] = 0; // avc packet type ( 0 == config ) 
										videoConfig[2] = 0; // composition time (3bytes)
										videoConfig[3] = 0;
										videoConfig[4] = 0;

										chunk.addRTMPHeader(type, videoConfig.length + codecconfig.length, sampleMillis);
										chunk.addBlock(videoConfig, 0, videoConfig.length);
										chunk.addBlock(codecconfig, 0, codecconfig.length);
										chunk.addRTMPFooter(videoConfig.length + codecconfig.length);
									}
									lastVideoSampleDesc = sampleDesc;
								}
								// Video packets get a 5-byte prefix: the first byte, packet type
								// 1, then a 3-byte composition time.
								fileType += 4;
								compositionTime = cursor.getCTTSMillis();
								break;
							}
							case 15: 
							case 18:
							{
								// don't write the onMetaData frame if it's enabled
								if(onMetadataSample >= 0 && sample == onMetadataSample)
									writeChunk = false;
								break;
							}
						}
						
						if (writeChunk)
						{
							long fileLoc = cursor.getFileLoc();
							int size = (int) cursor.getSize();
							if (size > 0)
							{
								// The prefix is built from fileType. For a video frame with a 40
								// ms composition time, it becomes the first byte, 1, 0x00, 0x00,
								// 0x28.
								byte[] typeConfig = new byte[fileType];
								
								typeConfig[0] = getFirstByte(cursor);
								if (fileType > 1)
									typeConfig[1] = 1;
								if (fileType > 2)
								{
									typeConfig[2] = (byte)((compositionTime>>16) & 0xFF);
									typeConfig[3] = (byte)((compositionTime>>8) & 0xFF);
									typeConfig[4] = (byte)(compositionTime & 0xFF);
								}
								
								byte[] chunkContent = new byte[size];
								int numRead = 0;
								
								// Seek and read are held under one lock, so another reader of the
								// stream cannot move the position between them.
								synchronized(videoFileStream)
								{
									videoFileStream.seek(fileLoc);
									numRead = videoFileStream.read(chunkContent,0,size);
								}
								// A short read drops the sample without adding anything to the
								// chunk.
								if (size == numRead)
								{
									chunk.addRTMPHeader(type, size + typeConfig.length, sampleMillis);
									chunk.addBlock(typeConfig, 0, typeConfig.length);
									chunk.addBlock(chunkContent, 0, size);
									chunk.addRTMPFooter(size + typeConfig.length);
								}
							}						
						}
						
						cursor.moveNextSample();
						if (cursor.isAtEnd())
							break;
						else
						{
							long videoSample = cursor.getVideoSample();
							// Stop rules: -2 ends once the time passes the stop timecode, a sample
							// of 0 or more ends on reaching that keyframe without writing it, and
							// -1 runs to the end of the file.
							if (lastVideoSample == -2 && cursor.getTimeMillis() > stopTimecode)
								break;
							
							if (lastVideoSample >= 0 && videoSample >= lastVideoSample)
								break;
						}
						
					}
					while (true);
				}
				else
				{
					int streamMode = (this.audioCodec == 2) ? 2 : 3;
					chunk.setStreamMode(streamMode);
					
					long cursorTime = 0;
					if (!cursor.isAtEnd())
						cursorTime = cursor.getTimeMillis();
					
					// Audio-only repositioning happens only when the cursor is before the chunk
					// start or at least half a chunk past it. Example: with a start of 4000 and
					// chunkDuration 2000, the cursor is moved unless it lies in [4000, 5000).
					if (cursorTime < startTimecode || cursorTime >= (startTimecode + (chunkDuration/2)))
					{
						long startAudioTimeMillis = cursor.audioTimeMillisToTimecode(startTimecode);
						long startAudioSample = cursor.audioTimecodeToSample(startAudioTimeMillis);
						long startAudioTimecode = cursor.audioTimecodeToTimeMillis(startAudioSample);

						cursor.setAudioSample(startAudioSample);

						// setup the data
						{
							// move Data Sample
							long startDataTimecode = cursor.dataTimeMillisToTimecode(startAudioTimecode);
							long startDataSample = cursor.dataTimecodeToSample(startDataTimecode);
							if (startDataSample >= 0)
							{
								long tries = 0;
								while (tries < 10)
								{
									long tc = cursor.dataSampleToTimecode(startDataSample);
									long ms = cursor.dataTimecodeToTimeMillis(tc);
									if (ms >= startAudioTimecode)
										break;
									if (!cursor.getDataSampleValid(startDataSample+1))
									{
										startDataSample = -1;
										break;
									}
									startDataSample++;
									tries++;
								}
							}
							
							// When no data sample is found at or after the start, the data track
							// is put at its end so that no stale data samples are read.
							if (startDataSample >= 0)
								cursor.setDataSample(startDataSample);
							else
								cursor.setDataAtEnd();
						}
					}

					long lastAudioSampleDesc = -1;

					do
					{
						int type = cursor.getCurrentType();
						long sampleMillis = cursor.getTimeMillis();
						long sampleTimeScale = cursor.getTimeScaled(90000);

						long sample = cursor.getSample();
						// In this branch video samples are skipped, because writeChunk is cleared
						// for any type other than audio or data.
						long sampleDesc = getSampleDesc(cursor, sample, type);

						boolean writeChunk = true;
						int fileType = 1;
						int compositionTime = 0;
						
						if (type == 8)
						{
							if (lastAudioSampleDesc != sampleDesc)
							{
								byte[] codecconfig = getAudioCodecConfig(sampleDesc);
								if (codecconfig != null)
								{
									byte[] audioConfig = new byte[2];
									audioConfig[0] = getFirstByte(cursor);
									audioConfig[1] = 0; // aac packet type (config == 0)
									
									chunk.addRTMPHeader(type, audioConfig.length + codecconfig.length, sampleMillis);
									chunk.addBlock(audioConfig, 0, audioConfig.length);
									chunk.addBlock(codecconfig, 0, codecconfig.length);
									chunk.addRTMPFooter(audioConfig.length + codecconfig.length);
								}
								lastAudioSampleDesc = sampleDesc;
							}
							
							if (audioCodec == 10)
								fileType++;	
						}
						else if (type == 18 || type == 15)
						{
							// don't write the onMetaData frame if it's enabled
							if(onMetadataSample >= 0 && sample == onMetadataSample)
								writeChunk = false;
						}
						else
							writeChunk = false;
						
						if (writeChunk)
						{
							long fileLoc = cursor.getFileLoc();
							int size = (int) cursor.getSize();
							if (size > 0)
							{
								byte[] typeConfig = new byte[fileType];
								
								typeConfig[0] = getFirstByte(cursor);
								if (fileType > 1)
									typeConfig[1] = 1;
								if (fileType > 2)
								{
									typeConfig[2] = (byte)((compositionTime>>16) & 0xFF);
									typeConfig[3] = (byte)((compositionTime>>8) & 0xFF);
									typeConfig[4] = (byte)(compositionTime & 0xFF);
								}
								
								byte[] chunkContent = new byte[size];
								int numRead = 0;
								
								synchronized(videoFileStream)
								{
									videoFileStream.seek(fileLoc);
									numRead = videoFileStream.read(chunkContent,0,size);
								}
								if (size == numRead)
								{
									chunk.addRTMPHeader(type, size + typeConfig.length, sampleMillis);
									chunk.addBlock(typeConfig, 0, typeConfig.length);
									chunk.addBlock(chunkContent, 0, size);
									chunk.addRTMPFooter(size + typeConfig.length);
								}
							}						
						}
						
						// Stops at the end of the file or at the first sample whose time reaches
						// the stop timecode. The sample that stops the loop is left for the next
						// chunk.
						cursor.moveNextSample();
					} while (!cursor.isAtEnd() && (cursor.getTimeMillis() < stopTimecode));
				}
			}
			catch (Exception e)
			{
				// Errors are logged and their stack trace printed, and the chunk keeps whatever
				// was written before the failure.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.substring("", 19 * 3)+e.toString());
				e.printStackTrace();
			}
		}
	}

}
