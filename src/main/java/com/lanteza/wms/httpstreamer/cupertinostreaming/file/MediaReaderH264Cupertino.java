/*
 * Builds an HLS-style chunk index from an MP4/H.264 file and fills each chunk with packets read
 * from that file. indexFile reads track metadata into the index's codec info and sets the bitrates
 * and duration. It then cuts the timeline into chunks, either at video key frames or, when there
 * are none, at fixed audio intervals. fillChunk later positions the shared cursor at a chunk's
 * start, reads samples into AMF packets with 90 kHz timestamps, and passes them to a lazily built
 * chunker. Both entry points hold the base class lock while they use the cursor and file stream.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Adapts the base H.264 media reader to the Cupertino index and chunk interfaces; chunk settings
 * come from properties that are loaded once per instance.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264 implements IMediaReaderCupertino
{
	/**
	 * Chunk timing defaults, in milliseconds; they are compared against key-frame times taken from
	 * videoTimecodeToTimeMillis.
	 */
	private int minChunkDuration = 500;
	private int targetChunkDuration = 10000;
	private int keyFrameTolerance = 500;
	/**
	 * Handed to the chunker only when it is first built by getChunker.
	 */
	private int audioGroupCount = 3;

	/**
	 * Built on first use, so it only sees settings loaded before the first fillChunk; if indexFile
	 * has not run by then, the defaults apply.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Cleared after the first load, or at once when there is no application context, so properties
	 * are never read twice.
	 */
	private boolean propertiesPending = true;
	/**
	 * One-shot flags: the first video and the first audio codec config are inspected only once for
	 * the life of this reader.
	 */
	private boolean avccConfigPending = true;
	private boolean aacConfigPending = true;
	private boolean forceH264BaselineProfile = false;
	private boolean audioSyncDebug = false;
	/**
	 * Taken from the first decoded AAC config and used to smooth audio timestamps across frames in
	 * fillChunk.
	 */
	private int audioSampleRate = -1;
	private int audioSamplesPerFrame = -1;
	private boolean mp3SyncDebug = false;
	/**
	 * MP3 counterpart of the audio sync state; it is filled from the first MP3 frame header that
	 * can be synced, and stays at -1 until then.
	 */
	private int mp3SampleRate = -1;
	private int mp3SamplesPerFrame = -1;
	private int mp3ObjectType = -1;
	private byte mp3HeaderBytes[] = null;
	private MP3HeaderData mp3HeaderData = null;
	/**
	 * Sample-count accumulators in units of ReferenceRate; -1 means no reference has been set yet,
	 * so the next frame seeds it from its own timecode.
	 */
	private long audioReferenceRate = -1;
	private long audioSyncAccumulator = -1;
	private long mp3ReferenceRate = -1;
	private long mp3SyncAccumulator = -1;
	/**
	 * Defaults to true and is overwritten only when the application context is the Cupertino
	 * streamer context.
	 */
	private boolean enableDataEvents = true;

	public MediaReaderH264Cupertino()
	{
		super();
	}
	
	@Override
	public void open(String basePath, String mediaName)
	{
		// Cursor type is chosen before the base class opens the file.
		setCursorType(0);
		super.open(basePath,mediaName);
	}

	// properties
	
	private final void loadStreamerProperties(IHTTPStreamerCupertinoIndex indexData)
	{
		// Runs once per reader; later calls return at once, even if the properties have changed
		// since.
		if (!propertiesPending)
			return;

		IHTTPStreamerApplicationContext appContext = indexData.getApplicationContext();
		// Without a context the defaults stay, and the load is marked done so it is not retried.
		if (appContext == null)
		{
			propertiesPending = false;
			return;
		}
		
		if(appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
		{
			this.enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isEnableDataEvents();
		}
		
		WMSProperties props = appContext.getProperties();
		WMSProperties streamerProps = appContext.getAppInstance().getHTTPStreamerProperties();

		// Each setting is looked up in turn in the application properties and the HTTP streamer
		// properties, and each lookup passes the current value as its default. A later key that is
		// present therefore wins, and a missing key leaves the earlier result in place.
		minChunkDuration = props.getPropertyInt(FileChunk.toString(19 * 31, ""), minChunkDuration);
		minChunkDuration = streamerProps.getPropertyInt(Base64.substring("", 1536 / 235), minChunkDuration);
		minChunkDuration = props.getPropertyInt(FileChunk.toString(807 / 138, ""), minChunkDuration);
		minChunkDuration = streamerProps.getPropertyInt(FileChunk.toString(547 / 93, ""), minChunkDuration);

		keyFrameTolerance = props.getPropertyInt(Base64.substring("", 47 * 57), keyFrameTolerance);
		keyFrameTolerance = streamerProps.getPropertyInt(Base64.substring("", 31 * 31), keyFrameTolerance);

		targetChunkDuration = props.getPropertyInt(Base64.substring("", 15 * 53), targetChunkDuration);
		targetChunkDuration = streamerProps.getPropertyInt(FileChunk.toString(61 - -64, ""), targetChunkDuration);
		targetChunkDuration = props.getPropertyInt(FileChunk.toString(58 - 28, ""), targetChunkDuration);
		targetChunkDuration = streamerProps.getPropertyInt(FileChunk.toString(1066 / 158, ""), targetChunkDuration);

		audioGroupCount = props.getPropertyInt(Base64.substring("", 36 - 41), audioGroupCount);
		audioGroupCount = streamerProps.getPropertyInt(Base64.substring("", 53 * 39), audioGroupCount);
		audioGroupCount = props.getPropertyInt(Base64.substring("", 714 / 109), audioGroupCount);
		audioGroupCount = streamerProps.getPropertyInt(Base64.substring("", 7 + 112), audioGroupCount);

		forceH264BaselineProfile = props.getPropertyBoolean(FileChunk.toString(24 - 5, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = props.getPropertyBoolean(FileChunk.toString(1344 / 222, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = streamerProps.getPropertyBoolean(FileChunk.toString(112 + 71, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = streamerProps.getPropertyBoolean(Base64.substring("", 63 + 37), forceH264BaselineProfile);
		
		audioSyncDebug = props.getPropertyBoolean(Base64.substring("", 35 * 47), audioSyncDebug);
		audioSyncDebug = streamerProps.getPropertyBoolean(Base64.substring("", 67 - 28), audioSyncDebug);
		
		mp3SyncDebug = props.getPropertyBoolean(Base64.substring("", -10 - -60), mp3SyncDebug);
		mp3SyncDebug = streamerProps.getPropertyBoolean(FileChunk.toString(-34 - -55, ""), mp3SyncDebug);
		
		// Set only after every lookup has succeeded; if a lookup throws, the next indexFile call
		// tries the load again.
		propertiesPending = false;
	}

	/**
	 * Fills indexData with codec info, bitrates, duration and a list of chunk index items. Items
	 * are numbered from 1 and carry start and stop times in milliseconds, plus the first and last
	 * video sample. A last sample of -1 means read to the end of the file, and -2 means stop by
	 * time. Any exception is logged, which can leave the index partly filled.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex indexData)
	{
		loadStreamerProperties(indexData);

		// Serialises with fillChunk on the base class lock, since both use the shared cursor.
		synchronized(lock)
		{
			try
			{
				indexData.setAudioCodec(audioCodec);
				
	    		double durationAudio = 0;
	    		double durationVideo = 0;
	    		
				QTAtommoov moov = container.getMoovAtom();

				// audio 
				
				QTAtomtrak trakAudio = moov.getAudioTrack(trackIndexAudio);
				if (trakAudio != null)
				{
		    		long audioTimescale = trakAudio.getMdiaAtom().getTimescale();
		    		// Converted to seconds, for example a duration of 2,646,000 at timescale 44100
		    		// gives 60.0 s.
		    		double trackDuration = (double) trakAudio.getMdiaAtom().getDuration() / audioTimescale;
		    		
		    		long totalAudioSize = cursor.audioGetTotalTrackSize();
		    		if (trackDuration >= 0)
		    		{
		    			// Average bits per second over the whole track, for example 1,000,000
		    			// bytes over 60 s gives round(8,000,000 / 60) = 133333.
		    			indexData.setAudioBitrate((int) Math.round(totalAudioSize * 8 / trackDuration));
		    			durationAudio = trackDuration;
		    		}
					
					QTAtomstbl stbl = trakAudio == null ? null : trakAudio.getMdiaAtom().getMinfAtom().getStblAtom();

					if (stbl != null)
					{
						MediaCodecInfoAudio audioCodecInfo = indexData.getCodecInfoAudio();
						audioCodecInfo.setCodecId(audioCodec);
						audioCodecInfo.setAudioChannels(stbl.getAudioChannels());
						audioCodecInfo.setAudioSampleFrequency((int) trakAudio.getMdiaAtom().getTimescale());
						// Defaults taken from the track; when the codec config decodes as AAC,
						// these values are replaced with the ones from the config itself.
						audioCodecInfo.setAudioSamplesPerFrame(1024);
				
						if (audioCodec == 2)
							audioCodecInfo.setAudioObjectType(34);
						else
							audioCodecInfo.setAudioObjectType(2);
						
						ESDSData esd = stbl.getESDSData();
						if (esd != null)
						{
							byte[] esdBytes = esd.getSpecData();
							if (esdBytes != null)
							{
								audioCodecInfo.setCodecConfig(esdBytes);
								
								// Only for audioCodec 10 is the ES descriptor decoded, to override
								// the object type, frame size, channel count and sample rate.
								if (audioCodec == 10)
								{
									AACFrame aac = AACUtils.decodeAACCodecConfig(esdBytes, 0);
									if (aac != null)
									{
										audioCodecInfo.setAudioObjectType(aac.getProfileObjectType());
										audioCodecInfo.setAudioSamplesPerFrame(aac.getSampleCount());
										audioCodecInfo.setAudioChannels(aac.getChannels());
										audioCodecInfo.setAudioSampleFrequency(aac.getSampleRate());
									}
								}
							}
						}
						
						// Picks between two info messages by whether the stream has at most 2
						// channels and at most 48000 Hz.
						if (audioCodecInfo.getAudioChannels() <= 2 && audioCodecInfo.getAudioSampleFrequency() <= 48000)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 39 * 13)+stream.getContextStr()+FileChunk.toString(-32 - -56, "")+audioCodecInfo.toCodecsStr()+Base64.substring("", 17 + 2)+FLVUtils.audioCodecToString(audioCodecInfo.getCodecId())+Base64.substring("", 117 - 66)+audioCodecInfo.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 1300 / 224)+stream.getContextStr()+Base64.substring("", 96 + 58)+audioCodecInfo.toCodecsStr()+Base64.substring("", 688 / 121)+FLVUtils.audioCodecToString(audioCodecInfo.getCodecId())+FileChunk.toString(11 * 25, "")+audioCodecInfo.toString());
						}
					}
				}
				
				// video 
				
				QTAtomtrak trakVideo = moov.getVideoTrack(trackIndexVideo);
				if (trakVideo != null)
				{
		    		long videoTimescale = trakVideo.getMdiaAtom().getTimescale();
		    		double trackDuration = (double) trakVideo.getMdiaAtom().getDuration() / videoTimescale;
		    				    		    		
		    		long totalVideoSize = cursor.videoGetTotalTrackSize();
		    		if (trackDuration >= 0)
		    		{
		    			// Same averaging as the audio bitrate, over the video track's total sample
		    			// bytes.
		    			indexData.setVideoBitrate((int) Math.round(totalVideoSize * 8 / trackDuration));
		    			durationVideo = trackDuration;
		    		}
					
					QTAtomstbl stbl = trakVideo == null ? null : trakVideo.getMdiaAtom().getMinfAtom().getStblAtom();
					
					if (stbl != null)
					{
						AVCCData avcc = stbl.getAVCCData();
						if (avcc != null)
						{
							MediaCodecInfoVideo videoCodecInfo = indexData.getCodecInfoVideo();
							// Video codec info is written only when an AVCC box exists, so a video
							// track without one leaves the codec info untouched.
							videoCodecInfo.setCodecId(7);
							videoCodecInfo.setVideoLevel(avcc.getAvcLevel());
							videoCodecInfo.setVideoProfile(avcc.getAvcProfile());
							videoCodecInfo.setVideoWidth(stbl.getFrameWidth());
							videoCodecInfo.setVideoHeight(stbl.getFrameHeight());
							videoCodecInfo.setDisplayWidth(stbl.getDisplayWidth());
							videoCodecInfo.setDisplayHeight(stbl.getDisplayHeight());
							videoCodecInfo.setFrameRate(stbl.getFrameRate());
							
							byte[] avccBytes = avcc.getAvccBytes();
							if (avccBytes != null)
								videoCodecInfo.setCodecConfig(avccBytes);

							// Selects between two log messages by profile 66 and a level of at
							// most 30.
							if (videoCodecInfo.getVideoProfile() == 66 && videoCodecInfo.getVideoLevel() <= 30)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(30 - 57, "")+stream.getContextStr()+FileChunk.toString(11 + 47, "")+videoCodecInfo.toCodecsStr()+FileChunk.toString(18 - -40, "")+videoCodecInfo.toString());
							}
							else
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 1580 / 239)+stream.getContextStr()+FileChunk.toString(23 * 47, "")+videoCodecInfo.toCodecsStr()+FileChunk.toString(-14 - 35, "")+videoCodecInfo.toString());
							}
						}
					}
				}
				
				// Index duration in seconds is the longer of the two tracks; a track that is
				// missing contributes 0.
				indexData.setDuration(Math.max(durationAudio, durationVideo));
				
				// chunks				
			    						
		        long reqStartTime = indexData.getPlayStart();
		        long reqDuration = indexData.getPlayDuration();
				// A video track with key frames drives chunking at key-frame boundaries; with no
				// key frames the file is treated as audio only.
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				
	    		if (videoKeyFrameCount > 0)
	    		{
					long keyFrameTimecode1 = 0;
					long chunkStartTimecode = 0;
					long keyFrameSample1 = 0;
					long chunkStartSample = 0;
					boolean lastChunk = true;
					boolean chunkStarted = false;
					int chunkIndexValue = 0;
					HTTPStreamerCupertinoIndexItemH264 indexItem = null;
					
					// chunkStartTimecode and the key-frame times below are in milliseconds, even
					// though the variable names say timecode.
					for(int i=0;i<videoKeyFrameCount;i++)
					{
						long keyFrameSample = cursor.getVideoKeyFrameSample(i);
						// A negative key-frame sample is skipped and cannot start or end a chunk.
						if (keyFrameSample < 0)
							continue;
						
						long keyFrameTimecode = cursor.videoSampleToTimecode(keyFrameSample);
						long keyFrameMS = cursor.videoTimecodeToTimeMillis(keyFrameTimecode);
						
						// The chunk start is fixed once, at the first key frame at or after the
						// requested start. With start 5000, tolerance 500 and key frames at 0,
						// 4000 and 8000, the key frame at 8000 is 3000 ms away, so the chunk
						// starts at the earlier key frame, 4000. Had it been at 5200, it would
						// start at 5200.
						if (!chunkStarted && reqStartTime > 0)
						{
							if (keyFrameMS < reqStartTime)
							{
								// Remembers the latest key frame before the requested start, in
								// milliseconds, as a fallback chunk start.
								keyFrameTimecode1 = keyFrameMS;
								keyFrameSample1 = keyFrameSample;
								continue;
							}
							 
							if (Math.abs(keyFrameMS - reqStartTime) < keyFrameTolerance)
							{
								chunkStartTimecode = keyFrameMS;
								chunkStartSample = keyFrameSample;
							}
							else
							{
								chunkStartTimecode = keyFrameTimecode1;
								chunkStartSample = keyFrameSample1;
							}
						}
						
						// With no requested start, the chunk starts at 0 and sample 0 from the
						// initial values.
						chunkStarted = true;

						// at the end of the requested duration 
						if (reqDuration > 0 && keyFrameMS >= (reqStartTime + reqDuration))
						{
							indexItem = new HTTPStreamerCupertinoIndexItemH264();
							indexItem.setIndex(++chunkIndexValue);
							indexItem.setStartTimecode(chunkStartTimecode);
							indexItem.setStopTimecode(Math.min(reqStartTime + reqDuration, this.duration));
							indexItem.setStartVideoSample(chunkStartSample);
							indexItem.setLastVideoSample(-2);

							indexData.addIndexItem(indexItem);

							lastChunk = false;
							break;
						}

						// not at the end of a chunk
						if (keyFrameMS - chunkStartTimecode < (targetChunkDuration - minChunkDuration))
							continue;

						indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++chunkIndexValue);
						indexItem.setStartTimecode(chunkStartTimecode);
						indexItem.setStopTimecode(keyFrameMS);
						indexItem.setStartVideoSample(chunkStartSample);
						indexItem.setLastVideoSample(keyFrameSample);

						indexData.addIndexItem(indexItem);

						// The closing key frame opens the next chunk, so the chunks tile the
						// timeline with no gap.
						chunkStartTimecode = keyFrameMS;
						chunkStartSample = keyFrameSample;
					}

					// The trailing item runs from the last cut to the window end or the file end,
					// with last sample -1 so fillChunk reads until the cursor ends.
					if (lastChunk && videoKeyFrameCount > 0)
					{
						indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++chunkIndexValue);
						indexItem.setStartTimecode(chunkStartTimecode);
						if (reqDuration > 0)
							indexItem.setStopTimecode(Math.min(reqStartTime + reqDuration, this.duration));
						else
							indexItem.setStopTimecode(this.duration);
						indexItem.setStartVideoSample(chunkStartSample);
						indexItem.setLastVideoSample(-1);

						indexData.addIndexItem(indexItem);					
					}
	    		}
	    		else
	    		{
	    			// audio only
	    			
	    			indexData.setStreamMode(audioCodec == 2 ? LiveStreamPacketizerCupertino.STREAMMODE_MP3 : LiveStreamPacketizerCupertino.STREAMMODE_AAC);
	    			
	    			int indexValue = 0;
	    	
	    			long startTimecode = 0;
	    			if (reqStartTime > 0)
	    				startTimecode = reqStartTime;
	    			
	    			long durationAdj = this.duration;
	    			if (reqDuration > 0)
	    				durationAdj = Math.min(this.duration,reqStartTime + reqDuration);
	    			
	    			// The span is cut into fixed chunks of the target duration, and the last one
	    			// is shortened. With duration 25000 and target 10000 this gives [0,10000],
	    			// [10000,20000] and [20000,25000]. A zero or negative span adds no items.
	    			while(true)
	    			{
	    				long chunkDuration = targetChunkDuration;
	    				
	    				if ((startTimecode + chunkDuration) > durationAdj)
	    					chunkDuration = durationAdj - startTimecode;
	    				
	    				if (chunkDuration <= 0)
	    					break;
		    	
	    				HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
		    	
	    				indexItem.setIndex(++indexValue);
	    				indexItem.setStartTimecode(startTimecode);
	    				indexItem.setStopTimecode(startTimecode + chunkDuration);
	    				indexItem.setStartVideoSample(-1);
	    				indexItem.setLastVideoSample(-1);

	    				indexData.addIndexItem(indexItem);
		    		
	    				startTimecode = startTimecode + chunkDuration;
	    				if (startTimecode >= durationAdj)
	    					break;		    		
	    			}
	    		}
	    		
			    // Records the file length and the duration in seconds (this.duration / 1000) for
			    // the session, under the stream name.
			    IHTTPStreamerSession session = indexData.getHttpStreamerSession();
			
				if (session != null)
				{
					HTTPStreamerFileInfo fileinfo = new HTTPStreamerFileInfo(indexData.getStreamName(), length, this.duration / 1000.0);
					session.putFileInfo(indexData.getStreamName(), fileinfo);
				}
			}
			catch (Exception e)
			{
				// Failures are logged with the exception text only, and the items added so far
				// stay in the index.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.substring("", 63 - 50)+e.toString());
			}
		}
	}

	
	/**
	 * Built once, with the audio group count, the baseline flag and the data-events flag as they
	 * stand at that moment; later changes do not reach it.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			chunker.setEnableDataEvents(enableDataEvents);
			
			if (forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 1399 / 219)+super.appInstance.getContextStr()+""+super.mediaName+FileChunk.toString(233 / 56, ""));
		}
		
		return chunker;
	}
	
	/**
	 * Reads one index item's samples into packets and hands them to the chunker along with id3
	 * frames. A video item reads audio and video up to its end sample or stop time. An audio-only
	 * item, and any call with last set, reads audio and data samples up to the stop time. The item
	 * must be an HTTPStreamerCupertinoIndexItemH264, or the cast throws and the error is logged.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex indexData, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunkData, boolean last, ID3Frames id3frames, ID3Frames id3framesData)
	{
		synchronized(lock)
		{			
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
		
		        long startTimecode = indexItem.getStartTimecode();
		        long stopTimecode = indexItem.getStopTimecode();
		        // These values come from indexFile: a sample of -1 means no video start or no end
		        // limit, and -2 means stop by time.
		        long chunkStartSample = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getStartVideoSample();
		        long chunkLastSample = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getLastVideoSample();
		
		        chunkData.setStartTimecode(startTimecode);
		        chunkData.setDuration(stopTimecode - startTimecode);

		        // The video path runs only when this is not the last call and the item has a video
		        // start sample; everything else falls through to the audio-only path.
		        if (!last && chunkStartSample >= 0)
				{
					// The cursor is moved only when it is not already at the chunk's first key
					// frame, so consecutive chunks read on from where the last one stopped.
					if (cursor.getVideoSample() != chunkStartSample)	        			
					{
						long videoTimecode = cursor.videoSampleToTimecode(chunkStartSample);
						long videoTime = cursor.videoTimecodeToTimeMillis(videoTimecode);

						long audioTimecode = cursor.audioTimeMillisToTimecode(videoTime);
						long audioSample =cursor.audioTimecodeToSample(audioTimecode);

						long dataTimecode = cursor.dataTimeMillisToTimecode(videoTime);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);

						// The data sample found by time may be before the key frame, so it is
						// stepped forward up to 10 times until its time reaches the video time. If
						// the next sample is invalid it becomes -1, and no data sample is used.
						if (dataSample >= 0)
						{
						    for (int i=0; i<10; i++)
						    {
						        long tc = cursor.dataSampleToTimecode(dataSample);
						        long tm = cursor.dataTimecodeToTimeMillis(tc);
						        if (tm >= videoTime)
						            break;
						        
						        if (!cursor.getDataSampleValid(dataSample + 1))
						        {
						            dataSample = -1;
						            break;
						        }
						        
						        dataSample++;
						    }
						}
						
						audioTimecode = cursor.audioSampleToTimecode(audioSample);
						long audioTime = cursor.audioTimecodeToTimeMillis(audioTimecode);

						// if audio sample time is earlier than video time
						// ahead to a sample at equal time or later
			        	if (audioTime < videoTime)
			        	{
					        if (cursor.getAudioSampleValid(audioSample+1))
					        {
					        	audioSample++;
								audioTimecode = cursor.audioSampleToTimecode(audioSample);
					        }
			        	}

				        // Puts audio, video and data at their computed samples together, then
				        // clears the end flags so that reading can resume after the cursor had
				        // reached the end.
				        setStreamPosition(new H264StreamPosition(audioSample, chunkStartSample, dataSample));
			            cursor.resetVideoAtEnd();
			            cursor.resetAudioAtEnd();
					}
				
					// Packets in cursor order, each paired with its 90 kHz timestamp for the
					// chunker.
					List<CupertinoPacketHolder> l = new ArrayList<CupertinoPacketHolder>();

			        long lastSampleDescAudio = -1;
			        long lastSampleDescVideo = -1;
					long cursorVideoSample = 0;
					// Holds the audio track timescale, which is compared with the decoded sample
					// rate to decide whether timestamps need smoothing.
					long audioTimecodeMillis = cursor.getAudioTimescale();
					
					do
			        {
				        int codecId = cursor.getCurrentType();
				        long timecode = cursor.getTimeMillis();
				        // Timestamp on a 90,000-ticks-per-second scale; the audio sync below may
				        // replace it.
				        long tsMillis = cursor.getTimeScaled(90000);
				        cursor.getSample();
				        long sampleDesc = cursor.getSampleDesc();

				        byte[] codecConfig = null;
				        int headerSize = 1;
						int ctts = 0;
						
				        switch (codecId)
				        {
				        	case 8:

				        		// A config packet is put before the first sample and before each
				        		// later change of sample description, carrying the config from
				        		// byte 2 onward.
				        		if (lastSampleDescAudio != sampleDesc)
				        		{
					        		codecConfig = getAudioCodecConfig(sampleDesc);
					        		if (codecConfig != null)
					        		{
					        			AMFPacket eventPacket = new AMFPacket(8,  0, codecConfig.length+2); 
					        			eventPacket.setAbsTimecode(timecode);
					        			l.add(new CupertinoPacketHolder(eventPacket, tsMillis));
					    	    
					        			byte data[] = eventPacket.getData();
					        			data[0] = (byte)0xaf;
					        			System.arraycopy(codecConfig, 0, data, 2, codecConfig.length);
					        			
					        			// The first AAC config sets the sample rate and frame size
					        			// used by the audio timestamp smoothing below.
					        			if (aacConfigPending)
					        			{
					        				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
					        				if (aacFrame != null)
					        				{
					        					audioSampleRate = aacFrame.getSampleRate();
					        					audioSamplesPerFrame = aacFrame.getSampleCount();
					        				}
					        				
					        				aacConfigPending = false;
					        			}
					        		}						        		
				        			lastSampleDescAudio = sampleDesc;
				        		}

				        		// Applies only when the track timescale differs from the sample
				        		// rate; the timestamp is rebuilt from a running count of samples.
				        		// At 44100 Hz with 1024 samples per frame, a frame at 1000 ms
				        		// seeds the count at 44100. The next frame makes it 45124, which
				        		// is expected at 1023 ms, and if that matches its ts becomes
				        		// round(45124*90000/44100) = 92090.
				        		if (audioSampleRate > 0 && audioTimecodeMillis != audioSampleRate)
				        		{
				        			if (audioReferenceRate == -1 || audioReferenceRate != audioSampleRate)
				        			{
				        				audioReferenceRate = audioSampleRate;
				        				audioSyncAccumulator = Math.round(timecode * audioReferenceRate / 1000.0);
				        			}
				        			else
				        			{
				        				audioSyncAccumulator += audioSamplesPerFrame;
				        				
				        				long expectedMillis = Math.round(audioSyncAccumulator * 1000.0 / audioReferenceRate);
				        				int timecodeDiff = (int)Math.abs(expectedMillis-timecode);
				        				if (audioSyncDebug)
				        					System.out.println(Base64.substring("", 263 / 61)+timecodeDiff+FileChunk.toString(217 / 33, "")+expectedMillis+""+timecode+""+audioReferenceRate);
				        				
				        				// A gap over 1 ms between the count and the actual time,
				        				// such as after a seek or a dropped frame, resets the
				        				// count from the actual timecode, and the cursor's
				        				// timestamp is kept.
				        				if (timecodeDiff > 1)
				        				{
				        					audioSyncAccumulator = Math.round(timecode * audioReferenceRate / 1000.0);
				        					if (audioSyncDebug)
				        						System.out.println(Base64.substring("", 25 * 3)+audioSyncAccumulator);
				        				}
				        				else
				        				{
					        				tsMillis = Math.round(audioSyncAccumulator * 90000 / (double)audioReferenceRate);
				        				}
				        			}
				        		}
				        		

				        		// Audio packets with codec 10 get a second header byte, set to
				        		// 0x01 below.
				        		if (audioCodec == 10)
				        			headerSize += 1;
				        		
				        		break;
				        	case 9:

				        		// Video config is sent like the audio config, but the AVCC bytes
				        		// start at byte 5.
				        		if (lastSampleDescVideo != sampleDesc)
				        		{
					        		codecConfig = getVideoCodecConfig(sampleDesc);
					        		if (codecConfig != null)
					        		{
					        			AMFPacket eventPacket = new AMFPacket(9, 0, 5+codecConfig.length); 
					        			eventPacket.setAbsTimecode(timecode);
					        			l.add(new CupertinoPacketHolder(eventPacket, tsMillis));
					    	    
					        			byte data[] = eventPacket.getData();
					        			data[0] = (byte)0x17;
					        			System.arraycopy(codecConfig, 0, data, 5, codecConfig.length);					        			

					        			if (avccConfigPending)
					        			{
					        				// the first AVCC is parsed once; its result and failures are ignored
					        				try
					        				{
					        					H264Utils.decodeAVCC(eventPacket.getData(), 5);
					        				}
					        				catch(Exception ex)
					        				{
					        				}
					        				avccConfigPending = false;						        					
					        			}
					        		}						        		
				        			lastSampleDescVideo = sampleDesc;
				        		}
				        		// Video header is 5 bytes: the first byte, 0x01, then a 24-bit
				        		// composition offset.
				        		headerSize += 4;
				        		// Composition time offset in milliseconds for this sample; it is
				        		// written big-endian into bytes 2 to 4.
				        		ctts = cursor.getCTTSMillis();
				        		break;
				        }
				        
	        			long sampleLoc = cursor.getFileLoc();
		        		int sampleSize = (int)cursor.getSize();
		        		// Samples of zero or negative size produce no packet, but the cursor still
		        		// advances.
		        		if (sampleSize > 0)
		        		{
				            AMFPacket amfPacket = new AMFPacket(codecId, 0, sampleSize+headerSize);
				            amfPacket.setAbsTimecode(timecode);
				            
			                byte[] buf = amfPacket.getData();
			                // Byte 0 comes from the cursor's current sample; the sample data is
			                // read in right after the header.
			                buf[0] = getFirstByte(cursor);
			                if (headerSize > 1)
			                    buf[1] = (byte)0x01;
			                
			                if (headerSize > 2)
			                {
			                	// For example, a ctts of 66 becomes the bytes 0x00, 0x00, 0x42.
			                	buf[2] = (byte) ((ctts >> 16) & 0xff);
			                	buf[3] = (byte) ((ctts >> 8) & 0xff);
			                	buf[4] = (byte) ((ctts) & 0xff);
			                }
			                
		                    int bytesRead = 0;
		                    // Locking the stream keeps this seek and the read that follows
		                    // together, so another user of the same stream cannot move the
		                    // position in between.
		                    synchronized (videoFileStream)
		                    {
		                    	videoFileStream.seek(sampleLoc);
		                    	bytesRead = videoFileStream.read(buf, headerSize, sampleSize);
		                    }

		                    // A short read drops the sample quietly, with no packet and no error.
		                    if (sampleSize == bytesRead)
		                    {
			                    // MP3 timing is worked out only for audioCodec 2 frames of at
			                    // least 5 bytes, after the frame has been read.
			                    if (sampleSize >= 5 && codecId == 8 && audioCodec == 2)
			                    {
				        			// The frame header is parsed until a sync succeeds; after that
				        			// the sample rate is positive and no further header is parsed.
				        			if (mp3SampleRate < 0)
				        			{		
				        				if (mp3HeaderBytes == null) 
				        				{
				        					mp3HeaderBytes = new byte[4];
				        					mp3HeaderData = new MP3HeaderData();
				        				}
				        		
			                            // The 4 header bytes come just after the one-byte packet
			                            // header.
			                            System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);	
			                            int test = MP3BufferedDecoder.syncHeader((byte) 0x00, mp3HeaderBytes, mp3HeaderData);
			                            if (test != 0) 
			                            {
			                                MP3BufferedDecoder.decodeHeader(test, 0, mp3HeaderData);
			    
			                		        mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
			                		        mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
			                		        mp3ObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
			                            }
				        			}
			                    
					        		// MP3 audio has no AAC config, so the flag is cleared to stop
					        		// a later AAC config decode.
					        		if (aacConfigPending)
					        			aacConfigPending = false;
					        		
					        		// The same running-count smoothing as for AAC, but driven by
					        		// the MP3 header's sample rate and samples per frame.
					        		if (mp3SampleRate > 0 && audioTimecodeMillis != mp3SampleRate)
					        		{
					        			if (mp3ReferenceRate == -1 || mp3ReferenceRate != mp3SampleRate)
					        			{
					        				mp3ReferenceRate = mp3SampleRate;
					        				mp3SyncAccumulator = Math.round(timecode * mp3ReferenceRate / 1000.0);
					        			}
					        			else
					        			{
					        				mp3SyncAccumulator += mp3SamplesPerFrame;
					        				
					        				long expectedMillis = Math.round(mp3SyncAccumulator * 1000.0 / mp3ReferenceRate);
					        				int timecodeDiff = (int)Math.abs(expectedMillis-timecode);
					        				if (mp3SyncDebug)
					        					System.out.println(Base64.substring("", 370 / 122)+timecodeDiff+Base64.substring("", 47 * 49)+expectedMillis+""+timecode+""+mp3ReferenceRate+""+audioTimecodeMillis);
					        				
					        				if (timecodeDiff > 1)
					        				{
					        					mp3SyncAccumulator = Math.round(timecode * mp3ReferenceRate / 1000.0);
					        					if (mp3SyncDebug)
					        						System.out.println(Base64.substring("", 1073 / 225)+mp3SyncAccumulator);
					        				}
					        				else
					        				{
						        				tsMillis = Math.round(mp3SyncAccumulator * 90000 / (double)mp3ReferenceRate);
					        				}
					        			}
					        		}
			                    }
			                    
					            // Only packets read in full are added, using the timestamp as
					            // possibly replaced by the sync logic.
					            l.add(new CupertinoPacketHolder(amfPacket, tsMillis));
		                    }
		        		}

		        		// If the cursor reaches the end, the loop stops before it reads the next
		        		// video sample.
		        		cursor.moveNextSample();
		        		if (cursor.isAtEnd())
		        			break;
		        		cursorVideoSample = cursor.getVideoSample();
			        }
					while((chunkLastSample != -2 || cursor.getTimeMillis() <= stopTimecode) && (chunkLastSample < 0 || cursorVideoSample < chunkLastSample));

					// The chunker turns the collected packets into the chunk, taking the video and
					// audio codecs from the base reader.
					chunker.fillChunk(appContext, indexData, indexItem, last, chunkData, l, videoCodec, audioCodec, id3frames, id3framesData);
				}
				else
				{
			        // Stream mode follows the same rule as in indexFile: MP3 for audioCodec 2, and
			        // AAC otherwise.
			        chunkData.setStreamMode(audioCodec == 2 ? LiveStreamPacketizerCupertino.STREAMMODE_MP3 : LiveStreamPacketizerCupertino.STREAMMODE_AAC);
		        
			        long ts = cursor.isAtEnd()?0:cursor.getTimeMillis();
			        long tsMillis = cursor.isAtEnd()?0:cursor.getTimeScaled(90000);
			        // The audio cursor is reseeked only when it lies outside [start, start +
			        // target/2). For start 20000 and target 10000, a cursor at 22000 is kept and
			        // one at 26000 is moved back to 20000.
			        if (ts < startTimecode || ts >= (startTimecode+(targetChunkDuration/2)))
			        {
			        	long audioTimecode = cursor.audioTimeMillisToTimecode(startTimecode);
			        	long audioSample = cursor.audioTimecodeToSample(audioTimecode);
				        cursor.setAudioSample(audioSample);
				    }
			        
					List<CupertinoPacketHolder> l = new ArrayList<CupertinoPacketHolder>();

			        long lastSampleDescAudio = -1;
					do
			        {
				        int codecId = cursor.getCurrentType();
				        long timecode = cursor.getTimeMillis();
				        long timecode90 = cursor.getTimeScaled(90000);
				        long sample = cursor.getSample();
				        // The sample description is looked up by sample and type through a helper,
				        // unlike the video path, which reads it from the cursor.
				        long sampleDesc = getSampleDesc(cursor, sample, codecId);
                        boolean addFrame = true;

				        byte[] codecConfig = null;
				        int headerSize = 1;
			
				        switch (codecId)
				        {
				        	case 8:
				        		if (lastSampleDescAudio != sampleDesc)
				        		{
					        		codecConfig = getAudioCodecConfig(sampleDesc);
					        		if (codecConfig != null)
					        		{
					        			AMFPacket eventPacket = new AMFPacket(8,  0, codecConfig.length+2); 
					        			eventPacket.setAbsTimecode(timecode);
					        			l.add(new CupertinoPacketHolder(eventPacket, timecode90));
					    	    
					        			byte data[] = eventPacket.getData();
					        			data[0] = (byte)0xaf;
					        			System.arraycopy(codecConfig, 0, data, 2, codecConfig.length);
					        			
					        			if (aacConfigPending)
					        			{
					        				AACFrame aacframe = AACUtils.decodeAACCodecConfig(codecConfig, 0);
					        				if (aacframe != null)
					        				{
					        					if (aacframe.getChannels() <= 2 && aacframe.getSampleRate() <= 48000)
					    							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(3 + 79, "")+stream.getContextStr()+Base64.substring("", 25 * 3)+aacframe.toString());
					    						else
					    							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(25 - -23, "")+stream.getContextStr()+Base64.substring("", 45 * 35)+aacframe.toString());
					        				}
					        				
					        				aacConfigPending = false;
					        			}
					        		}						        		
				        			lastSampleDescAudio = sampleDesc;
				        		}

				        		if (audioCodec == 10)
				        			headerSize += 1;
				        		
				        		break;

				        	// Types 15 and 18 are kept, except for the sample recorded as
				        	// onMetadataSample.
				        	case 15:
				        	case 18:
				        		
	                            if (onMetadataSample >= 0 && sample == onMetadataSample)
	                                addFrame = false; // skip the onMetaData sample
				        		
	                            break;
				        	// Every other type, video samples included, is skipped, so this path
				        	// produces audio and data packets only.
				        	default:
				        		addFrame = false;
				        		break;
                        }
			                            
	                    if (addFrame)
	                    {			                   
	        			    long sampleLoc = cursor.getFileLoc();
			        		int sampleSize = (int)cursor.getSize();
			        		if (sampleSize > 0)
			        		{
					            AMFPacket amfPacket = new AMFPacket(codecId, 0, sampleSize+headerSize);
					            amfPacket.setAbsTimecode(timecode);
					            
				                byte[] buf = amfPacket.getData();
				                buf[0] = getFirstByte(cursor);
				                if (headerSize > 1)
				                    buf[1] = (byte)0x01;
				
			                    int bytesRead = 0;
			                    synchronized(videoFileStream)
			                    {
			                    	videoFileStream.seek(sampleLoc);
			                    	bytesRead = videoFileStream.read(buf, headerSize, sampleSize);
			                    }

			                    // Packets here keep the cursor's 90 kHz timestamp; this path does
			                    // no audio timestamp smoothing.
			                    if (sampleSize == bytesRead)
			                    	l.add(new CupertinoPacketHolder(amfPacket, timecode90));
			        		}
	                    }

	                    cursor.moveNextSample();
	                } 
					while(!cursor.isAtEnd() && cursor.getTimeMillis() < stopTimecode);
	            
					// Passes -1 as the video codec, so the chunker gets no video.
					chunker.fillChunk(appContext, indexData, indexItem, last, chunkData, l, -1, audioCodec, id3frames, id3framesData);
				}
			}
			catch (Exception e)
			{
				// Errors are logged and their stack trace printed, and the chunk is left as far as
				// it got.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.toString(58 - 27, "")+e.toString());
				e.printStackTrace();
			}
		}	
	}
	
}
