/*
 * Decodes a live video stream for a transcoding session. Incoming packets are queued in the shared
 * session video object, and a worker loop pops them under that object's lock, filters them, and
 * passes them to the native decoder. A codec config packet is parsed for H.264, MPEG-2 or MPEG-4
 * to record codec info. On the first such packet the native decoder and encoder buffers are
 * created and every encoder worker is set up; ordinary frames are sent to the decoder only after
 * both steps have run. Decoded output is matched in order against a queue of pending timecodes and
 * handed to the scaler worker.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
    private TranscoderSessionVideo sessionVideo = null;
    private TranscoderStreamSourceVideo sourceVideo = null;
    private TranscoderWorkerVideoScaler scalerWorker = null;
    
    private boolean decoderNeedsInit = true;
    private boolean encoderNeedsSetup = true;
    public TranscoderWorkerVideoDecoder()
    {
    }
	
	/**
	 * Must run before the other methods, which dereference these fields. The lock is taken from
	 * the session video object, so this worker is serialised with everything else that uses that
	 * lock.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamSourceVideo sourceVideo)
	{
		super.init(liveStreamTranscoder);
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		this.sourceVideo = sourceVideo;
		this.scalerWorker = transcodingSession.getVideoScalerWorker();
	}

	/**
	 * Creates one native buffer set sized to the session's encoder total frames, then adds one
	 * buffer per encoder frame size. Each size is resolved against the given defaults, which are
	 * the source display size. A size that fails to add is logged and skipped; its frame index is
	 * not set.
	 */
	public void allocateEncoderBuffers(long defaultVideoWidth,long defaultVideoHeight)
	{
		long status = 0;
		
		try
		{
			status = nativeSession.videoEncoderBufferSetsCreate(nativeObj,sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(118 + 79, "")+e.toString());
		}
		
		// A nonzero status from the set creation stops here, before any buffer is added.
		if (status != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(127 - 49, "")+sessionVideo.getEncoderTotalFrames());
			return;
		}
		try
		{
			for(TranscoderVideoFrameSizeHolder encoderFrameSize : sessionVideo.getEncoderFrameSizes())
			{
				encoderFrameSize.calculateActualSize(defaultVideoWidth, defaultVideoHeight);
				
				TranscoderLongByReference frameIdx = new TranscoderLongByReference();
				// The -1 sentinel lets the check below detect a native call that returned without
				// writing an index.
				frameIdx.value = -1;
				TranscoderVideoFrameSize frameSize = encoderFrameSize.getVideoFrameSize(); 
				
				try
				{
					status = nativeSession.videoEncoderBufferAdd(nativeObj,encoderFrameSize.getActualWidth(), encoderFrameSize.getActualHeight(), frameSize.getFitMode(), frameSize.getFourcc(), frameIdx);
					doNativeLogging();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(14 - -53, "")+encoderFrameSize.toString()+Base64.substring("", 82 + 83)+e.toString());
				}

				// Either a failed status or an index still below zero skips only this size; later
				// sizes are still attempted.
				if (status != 0 || frameIdx.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 96 + 53)+encoderFrameSize.toString()+Base64.substring("", -33 - -35));
					continue;
				}

				encoderFrameSize.setFrameIndex(frameIdx.value);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 231 / 51)+e.toString());
		}
	}
    
	
	/**
	 * Runs these steps in order: create the decoder, set the GPU id, apply optional parameters,
	 * optionally log every parameter, initialize, then create buffers. A nonzero status only logs
	 * a warning and the later steps still run. Only an exception skips the remaining steps.
	 */
	private final void createDecoder(int codecId)
	{
		try
		{
			long status = 0;
			
			long idx = nativeSession.videoDecoderCreate(nativeObj, codecId, liveStreamTranscoder.getDecoderVideoImplementation(codecId), sourceVideo.getFourcc());
			doNativeLogging();
			if (idx != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(-31 - 9, "")+idx);

			status = nativeSession.videoDecoderSetGPUID(nativeObj,sourceVideo.getGPUID());
			doNativeLogging();
			if (status != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 440 / 133)+status);
			
			Map<String, String> props = sourceVideo.getEncodingParameters();
			// Parameters are resolved for implementation 0 from the source's encoding parameter
			// map. An empty map, or one with no resolvable entries, skips the native call.
			if (props!=null && props.size()>0)
			{
				List<TranscoderNativeParameterValue> decodingParameters = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(props,0);
				if (decodingParameters!=null && decodingParameters.size()>0)
				{
					TranscoderNativeParameterValue[] decodingParametersArray = decodingParameters.toArray(new TranscoderNativeParameterValue[decodingParameters.size()]);
					status = nativeSession.videoDecoderSetParameterValues(nativeObj,decodingParametersArray);
					doNativeLogging();
					if (status != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(17 * 13, "")+status);
				}
			}
			if (sourceVideo.isLogDecodingParameters())
			{
				List<TranscoderNativeParameterHolder> allDecodingParameters = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (allDecodingParameters!=null && allDecodingParameters.size()>0)
				{
					// The array elements are the holders from the list, so the cast below holds.
					// The native call fills in their current values.
					TranscoderNativeParameterValue[] allDecodingParametersArray = allDecodingParameters.toArray(new TranscoderNativeParameterValue[allDecodingParameters.size()]);
					status = nativeSession.videoDecoderGetParameterValues(nativeObj,allDecodingParametersArray);
					doNativeLogging();
					if (status != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", -8 - -23)+status);
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(FileChunk.toString(-54 - -24, ""));
						for (int i = 0; i < allDecodingParametersArray.length; i++)
						{
							TranscoderNativeParameterHolder parameter = (TranscoderNativeParameterHolder)allDecodingParametersArray[i];
							logger.info(FileChunk.toString(1734 / 254, "")+parameter.dataTypeToString()+FileChunk.toString(370 / 105, "")+parameter.getDescription());
							logger.info(parameter.getGroupName()+""+parameter.getVariableName()+FileChunk.toString(37 * 53, "")+parameter.valueToString());
						}
					}
				}
			}
			
			status = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (status != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(45 * 43, "")+status);
			
			// The decoder's frame slots are sized to the session's decoder total frames;
			// decodePacket picks a slot modulo this count.
			status = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			
			doNativeLogging();
			if (status != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(659 / 127, "")+status);

			MediaCodecInfoVideo codecInfo = sessionVideo.getCodecInfo();
			StringBuffer decoderInfo = new StringBuffer();
			// The summary has content only if codec info was already recorded. Profile and level
			// are named through the H.264 helpers only for codec id 0x07; other codecs print the
			// raw numbers.
			if (codecInfo != null)
			{
				decoderInfo.append(Base64.substring("", 51 * 55)+FLVUtils.videoCodecToString(codecInfo.getCodecId())+FileChunk.toString(27 + 64, ""));
				decoderInfo.append(FileChunk.toString(51 - 49, "")+(codecInfo.getCodecId() == 0x07?H264Utils.profileIDCToString(codecInfo.getVideoProfile()):codecInfo.getVideoProfile()+"")+FileChunk.toString(39 * 41, ""));
				decoderInfo.append(Base64.substring("", 78 - 43)+(codecInfo.getCodecId() == 0x07?H264Utils.levelIDCToString(codecInfo.getVideoLevel()):codecInfo.getVideoLevel()+"")+Base64.substring("", 1042 / 211));
				decoderInfo.append(FileChunk.toString(23 * 55, "")+codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight()+FileChunk.toString(11 * 45, ""));
				decoderInfo.append(FileChunk.toString(59 * 11, "")+codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight()+Base64.substring("", 47 - 31));
				decoderInfo.append(Base64.substring("", 1615 / 254)+codecInfo.getFrameRate());
			}
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
			logger.info(""+decoderInfo.toString()+"",null,FileChunk.toString(257 / 38, ""),"",200,liveStreamTranscoder.getStreamName());
			
			sourceVideo.setLogStop(true);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.substring("", 9 * 57)+e.toString());
		}
	}
	
	/**
	 * Reports no work while inactive, whatever the session holds; the check runs under the shared
	 * lock.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return sessionVideo.isDecoderWorkWaiting();
		}
	}
	
	/**
	 * Queueing and the run check happen under one lock hold, so the decision to start the worker
	 * already sees the new packet.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			runIfNeeded();
		}
	}
	
	/**
	 * Advancing the session's decoder frame counter can make getDecoderNextFrame return a usable
	 * slot again, so the worker may need to be restarted here.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Each pass decides under the lock what to decode and then decodes outside it. The loop stops
	 * when the worker is inactive, the count passes maxCycleCount, no decoder slot is free, or the
	 * queue is empty. While an earlier packet is still being processed, nothing is popped and
	 * decodePacket is called with a null packet, which only pulls more decoder output.
	 */
	public void run() 
	{
		int decodeFrameCount = 0;
		long decoderNextFrame = -1;
		while (true)
		{
			try
			{
				AMFPacket decodeAMFPacket = null;
				long decodeFrameIndex = -1;
				boolean decodePacket = true;
				boolean stopWorker = false;

				synchronized(lock)
				{
					// maxCycleCount caps the number of decode passes per run; returning clears
					// isRunning and lets runIfNeeded decide on another run.
					if (!active || decodeFrameCount>maxCycleCount)
					{
						stopWorker = true;
					}
					else
					{
						decoderNextFrame = sessionVideo.getDecoderNextFrame();
						decodeFrameIndex = decoderNextFrame;
						// A negative next frame means no decoder slot is available yet.
						if (decoderNextFrame < 0)
						{
							stopWorker = true;
						}
						else if (!sessionVideo.isPacketInProcess())
						{
							TranscoderAMFPacketHolder decodeAMFPacketHolder = sessionVideo.popPacket();
							if (decodeAMFPacketHolder == null)
							{
								stopWorker = true;
							}
							else
							{
								decodeAMFPacket = decodeAMFPacketHolder.packet;
								decodePacket = true;
								
								// A holder with a null packet reaches decodePacket as null, which
								// only drains decoder output.
								if (decodeAMFPacket != null)
								{
									// Config packets are never filtered, so codec changes always
									// reach decodePacket.
									if (!FLVUtils.isVideoCodecConfig(decodeAMFPacket))
									{
										boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(decodeAMFPacket);
										// This flag is set by decodePacket from the previous
										// non-config packet, so the 0x01 filter also keeps the
										// frame that follows a key frame.
										boolean isLastDecodeKeyFrame = sessionVideo.isLastDecodeKeyFrame();
										int decoderFilter = sessionVideo.getDecoderFilter();
										// 0xFF skips every frame, 0x01 keeps only key frames and the frame after one
										if (decoderFilter==0xFF || (decoderFilter==0x01 && !isVideoKeyFrame && !isLastDecodeKeyFrame))
										{
											decodePacket = false;
										}
										else if (sessionVideo.isWaitForKeyFrame())
										{
											if (isVideoKeyFrame)
											{
												sessionVideo.setWaitForKeyFrame(false);
											}
											else
											{
												decodePacket = false;
											}
										}
										
									}
								}
							}
						}

						// Drain passes with a null packet also count toward maxCycleCount.
						if (decodePacket)
							decodeFrameCount++;
					}

					if (stopWorker)
					{
						// isRunning is cleared before runIfNeeded is called, still under the lock,
						// so any restart decision sees the worker as stopped.
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
			
				// Decoding outside the lock lets handlePacket keep queueing while the native
				// decoder works.
				if (decodePacket)
					decodePacket(decodeAMFPacket,decodeFrameIndex);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.substring("", 477 / 112)+e.toString());
			}
		}
	}

	/**
	 * FIFO of the timecode and frame type of each frame sent to the native decoder. The front
	 * entry is removed each time the decoder reports an output frame. Only the worker thread
	 * touches it, through decodePacket.
	 */
	private List<TranscoderDecodedFrame> pendingFrames = new ArrayList<TranscoderDecodedFrame>();
	
	private final void decodePacket(AMFPacket amfPacket,long decoderNextFrame)
	{
		try
		{
			long status = 0;
			long decoderTotalFrames = sessionVideo.getDecoderTotalFrames();
			
			if (amfPacket != null)
			{
				// Type 9 is an FLV video tag; other packet types are ignored.
				if (amfPacket.getType() != 9)
					return;
				
				boolean decodePacket = true;

				// Each pass-through encoder receives the packet as is. The packet is still decoded
				// if any encoder is not pass-through. When every encoder is pass-through, the
				// frame is counted as sent and all encoder frames are marked done, but config
				// parsing below still runs.
				if (sessionVideo.getPassThroughCount()>0)
				{
					decodePacket = false;
					for(TranscoderWorkerVideoEncoder videoEncoder : transcodingSession.getVideoEncoderWorkers())
					{
						if (videoEncoder.isPassThrough())
							videoEncoder.addPassThroughPacket(amfPacket);
						else
							decodePacket = true;
					}
					if (!decodePacket)
					{
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
					}
				}
				
				boolean isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
				// Config packets leave the flag untouched, so it always describes the last media
				// frame.
				if (!isCodecConfig)
					sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
				
				// payload starts after the 5 byte video tag header
				byte[] buf = amfPacket.getData();
				int size = amfPacket.getSize();
				// A packet of 5 bytes or fewer has only the tag header and no payload, so it is
				// dropped before the decode loop.
				if (size <= 5)
					return;
				
				long absVideoTimecode = amfPacket.getAbsTimecode();
				long videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(amfPacket);
				long videoFrameType = FLVUtils.getFrameType(buf[0]);
				int videoCodecId = FLVUtils.getVideoCodec(buf[0]);
	
				// Presentation time equals the absolute timecode plus the composition offset; for
				// example, 1000 + 40 = 1040.
				long timecode = absVideoTimecode+videoTimecodeOffset;
				
				if (isCodecConfig)
				{
					int averageDisplayWidth = 0;
					int averageDisplayHeight = 0;
					double averageFrameRate = 0.0;
					
					MediaCodecInfoVideo videoInfo = null;
					
					// Codec ids 7, 11 and 10 are parsed. Any other id leaves videoInfo null and
					// the display size and rate at zero.
					switch(videoCodecId)
					{
						case 7:
							H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(buf, 5);
							if (h264CodecConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(h264CodecConfigInfo);
								videoInfo = new MediaCodecInfoVideo();
								// Everything after the 5 byte header is kept as the codec config
								// stored in the codec info.
								byte[] avcc = new byte[buf.length-5];
								System.arraycopy(buf, 5, avcc, 0, avcc.length);
								videoInfo.setCodecId(videoCodecId); 
								videoInfo.setVideoLevel(h264CodecConfigInfo.levelIDC); 
								videoInfo.setVideoProfile(h264CodecConfigInfo.profileIDC); 
								videoInfo.setVideoWidth(h264CodecConfigInfo.width);
								videoInfo.setVideoHeight(h264CodecConfigInfo.height);
								videoInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								videoInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
								videoInfo.setFrameRate(h264CodecConfigInfo.frameRate);
								videoInfo.setCodecConfig(avcc);
								averageDisplayWidth = h264CodecConfigInfo.displayWidth;
								averageDisplayHeight = h264CodecConfigInfo.displayHeight;
								averageFrameRate = h264CodecConfigInfo.frameRate;
								sessionVideo.setCodecInfo(videoInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoInfo);
							}
							break;
						case 11:
							MPEG2CodecConfigInfo mpeg2CodecConfigInfo = MPEG2Utils.decodeConfigBytes(buf, 5, buf.length-5);
							if (mpeg2CodecConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(mpeg2CodecConfigInfo);
								videoInfo = new MediaCodecInfoVideo();
								byte[] avcc = new byte[buf.length-5];
								System.arraycopy(buf, 5, avcc, 0, avcc.length);
								videoInfo.setCodecId(videoCodecId); 
								videoInfo.setVideoLevel(mpeg2CodecConfigInfo.level); 
								videoInfo.setVideoProfile(mpeg2CodecConfigInfo.profile); 
								videoInfo.setVideoWidth(mpeg2CodecConfigInfo.frameWidth);
								videoInfo.setVideoHeight(mpeg2CodecConfigInfo.frameHeight);
								videoInfo.setDisplayWidth(mpeg2CodecConfigInfo.displayWidth);
								videoInfo.setDisplayHeight(mpeg2CodecConfigInfo.displayHeight);
								videoInfo.setFrameRate(mpeg2CodecConfigInfo.frameRate);
								videoInfo.setCodecConfig(avcc);
								averageDisplayWidth = mpeg2CodecConfigInfo.displayWidth;
								averageDisplayHeight = mpeg2CodecConfigInfo.displayHeight;
								averageFrameRate = mpeg2CodecConfigInfo.frameRate;
								sessionVideo.setCodecInfo(videoInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoInfo);
							}
							break;

						case 10:
							MPEG4CodecConfigInfo mpeg4CodecConfigInfo = MPEG4Utils.decodeConfigBytes(buf, 5, buf.length-5);
							if (mpeg4CodecConfigInfo != null)
							{
								System.out.println(FileChunk.toString(63 * 55, "")+mpeg4CodecConfigInfo.toString());
								sessionVideo.setDecoderConfigInfo(mpeg4CodecConfigInfo);
								videoInfo = new MediaCodecInfoVideo();
								byte[] avcc = new byte[buf.length-5];
								System.arraycopy(buf, 5, avcc, 0, avcc.length);
								videoInfo.setCodecId(videoCodecId); 
								videoInfo.setVideoLevel(mpeg4CodecConfigInfo.level); 
								videoInfo.setVideoProfile(mpeg4CodecConfigInfo.profile); 
								videoInfo.setVideoWidth(mpeg4CodecConfigInfo.frameWidth);
								videoInfo.setVideoHeight(mpeg4CodecConfigInfo.frameHeight);
								videoInfo.setDisplayWidth(mpeg4CodecConfigInfo.displayWidth);
								videoInfo.setDisplayHeight(mpeg4CodecConfigInfo.displayHeight);
								videoInfo.setFrameRate(mpeg4CodecConfigInfo.frameRate);
								videoInfo.setCodecConfig(avcc);
								averageDisplayWidth = mpeg4CodecConfigInfo.displayWidth;
								averageDisplayHeight = mpeg4CodecConfigInfo.displayHeight;
								averageFrameRate = mpeg4CodecConfigInfo.frameRate;
								sessionVideo.setCodecInfo(videoInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoInfo);
							}
							break;
					}

					// A missing or zero parsed frame rate falls back to the source stream's frame
					// rate.
					if (averageFrameRate <= 0.0)
					{
						averageFrameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(959 / 151, "")+liveStreamTranscoder.getContextStr()+FileChunk.toString(1589 / 247, "")+averageFrameRate);
					}
					double streamMaxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					// A positive maximum caps the parsed rate. For example, with a max of 60 and a
					// parsed rate of 120, the source stream rate, such as 30, is used instead.
					if (streamMaxFrameRate > 0.0)
					{
						if (averageFrameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
						{
							averageFrameRate = liveStreamTranscoder.getSourceStreamFrameRate();
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 51 + 119)+liveStreamTranscoder.getContextStr()+FileChunk.toString(1297 / 201, "")+streamMaxFrameRate+Base64.substring("", 733 / 135)+averageFrameRate);
						}
					}
					
					// The native decoder exists only when the session has encoders. It is created
					// once, and encoder buffers are allocated only if a display size was parsed.
					if (sessionVideo.getEncoderCount()>0)
					{
						if (decoderNeedsInit)
						{
							createDecoder(videoCodecId);
							if (averageDisplayWidth >0 && averageDisplayHeight > 0)
								allocateEncoderBuffers(averageDisplayWidth, averageDisplayHeight);
							decoderNeedsInit = false;
						}
						
						// Every config packet is fed to the decoder. On failure the method returns
						// before encoder setup, so encoderNeedsSetup stays true and frames are
						// dropped until a later config succeeds.
						status = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, buf, 5, (size-5));
						doNativeLogging();
						if (status != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(-57 - 3, "")+status);
							return;
						}
					}
					// Each encoder worker gets the source size and rate and is set up once, on the
					// first config packet that gets this far, even when the size is zero.
					if (encoderNeedsSetup)
					{
						for(TranscoderWorkerVideoEncoder videoEncoder : transcodingSession.getVideoEncoderWorkers())
						{
							videoEncoder.setSourceVideoParams(averageDisplayWidth, averageDisplayHeight, averageFrameRate);
							videoEncoder.setupEncoder();
						}
						encoderNeedsSetup = false;
					}
				}
				
				// Config packets and every frame that arrives before both one-time setups have run
				// return here without entering the decode loop.
				if (!decodePacket || isCodecConfig || decoderNeedsInit || encoderNeedsSetup)
					return;

				sessionVideo.notifyOnBeforeDecodeFrame(sourceVideo, frameCount);

				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.timecode = timecode;
				decodedFrame.frameType = videoFrameType;
				// The pending entry is queued before the native add, so queue order matches
				// submission order.
				pendingFrames.add(decodedFrame);
				nativeSession.videoDecoderAddFrame(nativeObj, buf, 5, (size-5), timecode, videoFrameType);
				doNativeLogging();
				// While this flag is set, run pops no new packet and keeps draining until the
				// decoder reports the packet consumed.
				sessionVideo.setPacketInProcess(true);
				
				sessionVideo.notifyOnAfterDecodeFrame(sourceVideo, frameCount);
				frameCount++;
			}
			
			TranscoderLongByReference decoderState = new TranscoderLongByReference();
			boolean isDone = false;
			// Repeats until the decoder either consumes the input or produces a frame.
			while(!isDone)
			{
				decoderState.value = 0;

				// The slot is the next frame modulo the slot count; for example, with 8 slots,
				// frame 10 uses slot 2.
				nativeSession.videoDecoderDecode(nativeObj, (decoderNextFrame % decoderTotalFrames), decoderState);
				doNativeLogging();
				TranscoderDecodedFrame decodedFrame = null;
				
				// bit 0x01: input packet consumed
				if ((decoderState.value & 0x01) == 0x01)
				{
					sessionVideo.setPacketInProcess(false);
					isDone = true;
				}
				
				// bits 0x02 and 0x04: a decoded frame is ready
				if (((decoderState.value & 0x2) == 0x2) && ((decoderState.value & 0x4) == 0x4))
				{
					// If no pending entry exists, the output frame is neither counted nor
					// forwarded, but the loop still ends.
					if (pendingFrames.size()>0)
						decodedFrame  = pendingFrames.remove(0);
					boolean isKeyFrame = ((decoderState.value & 0x8) == 0x8);
					synchronized(lock)
					{
						if (decodedFrame != null)
						{
							sessionVideo.incDecoderSentFrames();
							if (scalerWorker != null)
							{
								// The frame carries its decoder frame number so the scaler can
								// find the slot it was decoded into.
								decodedFrame.decoderNextFrame = decoderNextFrame;
								scalerWorker.addDecodedFrame(decodedFrame);
							}
						}
						isDone = true;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(90 + 62, "")+e.toString());
			e.printStackTrace();
		}
	}

}
