/*
 * Encodes the decoded, scaled video of one transcoder destination and sends the result to that
 * destination's publisher, either directly or through the session's packet sorter. init reads the
 * destination settings and registers an output frame size. setupEncoder then builds and configures
 * a native encoder step by step and marks the encode session as set up. Producers enqueue decoded
 * frames, pass-through packets or sorter holders with the add methods, and run drains the queue
 * under the lock shared with the session video, deciding per frame whether to skip, encode,
 * overlay or grab. Encoded packets go out after a one-time codec config per destination, which is
 * tracked by a flag on the session destination.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Every sorter holder this class creates gets itself as the sender, and sendSorterHolder writes
 * such a holder's fragments to the publisher.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender {

	private String destinationName = null;

	private TranscoderStreamDestinationVideo streamDestinationVideo = null;

	private TranscoderSessionVideo sessionVideo = null;


	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;

	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Index of this destination's frame size within each scaled buffer slot. It stays -1 until
	 * setupEncoder finds the registered frame size, and it is passed to every native buffer call.
	 */
	private long frameIndex = -1;
	/**
	 * Native encoder handle filled in by videoEncoderAdd; it stays -1 if setup fails before that
	 * call succeeds.
	 */
	private long encoderHandle = -1;
	private long encoderFlags = 0;
	private long videoProfileId = 0;
	/**
	 * Work queue of decoded frames, pass-through packets and sorter holders. It is only touched
	 * while holding lock, and run drains it in insertion order.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;

	private int codec = -1;

	/**
	 * Fixed skip count from the destination; run adds the session's dynamic skip count to it for
	 * each frame.
	 */
	private int skipFrameCount = 0;

	private TranscoderSessionVideoEncode sessionVideoEncode = null;

	private long lastTimecode = -1;

	/**
	 * Both values are overwritten in init. When following the source, frame type choice is left to
	 * the native encoder; otherwise run forces a key frame every keyFrameInterval encoded frames.
	 */
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameInterval = 60;

	/**
	 * Must run before setupEncoder. It fixes the destination name used for every session lookup
	 * and borrows the session video's lock, so queue work serializes with other users of that
	 * lock. It registers the output frame size only when the destination actually encodes.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo streamDestinationVideo)
    {
		super.init(liveStreamTranscoder);
		this.destinationName = streamDestinationVideo.getDestination().getName();
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.sessionDestination = transcodingSession.getSessionDestination(this.destinationName);

		this.lock = sessionVideo.getLock();

		this.passThrough = streamDestinationVideo.isPassThrough();
		this.disabled = streamDestinationVideo.isDisable();

		// Pass-through and disabled destinations register no frame size, and setupEncoder skips
		// them for the same reason.
		if(!this.passThrough && !this.disabled)
		{
			this.frameSize = new TranscoderVideoFrameSize(streamDestinationVideo.getFrameSizeWidth(), streamDestinationVideo.getFrameSizeHeight(), streamDestinationVideo.getFrameSizeFitMode(), streamDestinationVideo.getCrop(), streamDestinationVideo.getSrcRect(), streamDestinationVideo.getFourcc());
			this.sessionVideo.addEncoderFrameSize(frameSize);
		}

		this.streamDestinationVideo = streamDestinationVideo;
		this.videoScalerWorker = transcodingSession.getVideoScalerWorker();

		videoProfileId = TranscoderStreamUtils.videoProfileToId(this.streamDestinationVideo.getProfile());
		this.codec = streamDestinationVideo.getCodec();
		this.skipFrameCount = streamDestinationVideo.getSkipFrameCount();
		// Encode state shared with the session: skip counts, key-frames-only mode, codec info and
		// the setup flag all live here.
		this.sessionVideoEncode = sessionVideo.getEncode(this.destinationName);

		keyFrameIntervalFollowSource = streamDestinationVideo.isKeyFrameIntervalFollowSource();
		keyFrameInterval = streamDestinationVideo.getKeyFrameIntervalInterval();
    }

	public boolean isPassThrough()
	{
		return passThrough;
	}

	/**
	 * setupEncoder reads the frame rate from the session video, so the encoder gets whatever rate
	 * is stored here when setup runs.
	 */
	public void setSourceVideoParams(int frameWidth, int frameHeight, double frameRate)
	{
		synchronized(this.lock)
		{
			sessionVideo.setDecoderWidth(frameWidth);
			sessionVideo.setDecoderHeight(frameHeight);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}

	/**
	 * Builds the native encoder as a chain in which each step runs only if the previous native
	 * call returned 0. The first failure logs a warning naming the destination and codec, and
	 * every later step is skipped. Whatever happens, including an exception, the encode session is
	 * then marked set up and the transcoder is notified, even when no encoder handle exists.
	 */
	public void setupEncoder()
	{
		long result = 0;

		try
		{

			if(!this.streamDestinationVideo.isPassThrough() && !this.streamDestinationVideo.isDisable())
			{
				// Looks up the holder for the size registered in init; its frame index and actual
				// width and height drive the rest of setup.
				TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
				if(frameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 1130 / 232) + destinationName + Base64.substring("", 15 * 23) + frameSize.toString());
				}
				else
				{
					this.frameIndex = frameSizeHolder.getFrameIndex();

					int[] crop = streamDestinationVideo.getCrop();
					int[] sourceRect = streamDestinationVideo.getSrcRect();
					// A crop wins over a source rectangle when both are set. Either array must
					// hold at least four values, and the first four are widened to long for the
					// native call.
					if(crop != null)
					{
						long crop4[] = new long[4];
						for(int i=0;i<4;i++)
							crop4[i] = (long)crop[i];

						nativeSession.videoEncoderBufferSetCrop(this.nativeObj, this.frameIndex, crop4);
					}
					else if(sourceRect != null)
					{
						long sourceRect4[] = new long[4];
						for(int i=0;i<4;i++)
							sourceRect4[i] = (long)sourceRect[i];

						nativeSession.videoEncoderBufferSetSourceRect(this.nativeObj, this.frameIndex, sourceRect4);
					}

					// videoEncoderAdd writes the new encoder handle into ref.value, and that value
					// is only read when the call returns 0.
					TranscoderLongByReference ref = new TranscoderLongByReference();
					result = nativeSession.videoEncoderAdd(this.nativeObj, this.streamDestinationVideo.getCodec(), this.streamDestinationVideo.getImplementation(), ref);
					if(result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", -28 - 2) + destinationName + Base64.substring("", 1191 / 200) + FLVUtils.videoCodecToString(this.streamDestinationVideo.getCodec()));
					}
					else
					{
						this.encoderHandle = ref.value;

						// Maps a key built from the encoder handle to the destination name in the
						// session's log context.
						this.transcodingSession.addLogContextMap(FileChunk.toString(102 - 53, "")+this.encoderHandle, this.destinationName);
						doNativeLogging();

						result = nativeSession.videoEncoderSetDefaults(this.nativeObj, this.encoderHandle, this.videoProfileId, encoderFlags);
						doNativeLogging();
						if(result != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 692 / 181) + destinationName + Base64.substring("", 31 - 50) + FLVUtils.videoCodecToString(this.streamDestinationVideo.getCodec()) + FileChunk.toString(936 / 185, "") +result);
						}
						else
						{
							// The encoder frame rate comes from the decoder rate stored by
							// setSourceVideoParams, not from the destination settings.
							result = nativeSession.videoEncoderSetFrameRate(this.nativeObj, this.encoderHandle, this.sessionVideo.getDecoderFrameRate());
							doNativeLogging();
							if(result != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 93 - 28) + destinationName + FileChunk.toString(328 / 77, "") + FLVUtils.videoCodecToString(this.streamDestinationVideo.getCodec()) + Base64.substring("", 86 + 4) +result);
							}
							else
							{
								result = nativeSession.videoEncoderSetBitrate(this.nativeObj, this.encoderHandle, this.streamDestinationVideo.getBitrate());
								doNativeLogging();
								if(result != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(389 / 73, "") + destinationName + Base64.substring("", 31 * 33) + FLVUtils.videoCodecToString(this.streamDestinationVideo.getCodec()) + Base64.substring("", 458 / 98) +result);
								}
								else
								{
									// Uses the holder's actual dimensions rather than the
									// configured ones. The same values are later stored on the
									// encode session and used for the VP8 codec info.
									result = nativeSession.videoEncoderSetFrameSize(this.nativeObj, this.encoderHandle, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
									doNativeLogging();
									if(result != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 15 * 55) + destinationName + FileChunk.toString(53 * 21, "") + FLVUtils.videoCodecToString(this.streamDestinationVideo.getCodec()) + FileChunk.toString(-21 - 12, "") +result);
									}
									else
									{
										// Passes 1 when key frames follow the source and 0
										// otherwise, which matches the
										// keyFrameIntervalFollowSource choice that run makes per
										// frame.
										result = nativeSession.videoEncoderSetKeyFrameFollow(this.nativeObj, this.encoderHandle, streamDestinationVideo.isKeyFrameIntervalFollowSource() ? 1 : 0);
										doNativeLogging();
										if(result != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(86 + 124, "") + destinationName + Base64.substring("", 31 + 53) + FLVUtils.videoCodecToString(this.streamDestinationVideo.getCodec()) + Base64.substring("", 477 / 155) +result);
										}
										else
										{
											result = nativeSession.videoEncoderSetGPUID(this.nativeObj, this.encoderHandle, streamDestinationVideo.getGPUID());
											doNativeLogging();
											if(result != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(25 * 61, "") + destinationName + FileChunk.toString(617 / 89, "") + FLVUtils.videoCodecToString(this.streamDestinationVideo.getCodec()) + Base64.substring("", 941 / 236) +result);
											}
											else
											{
												// Custom encoding parameters are resolved against
												// the chosen implementation. Unlike the steps above,
												// a failure to apply them is only logged and does
												// not stop initialization.
												Map<String, String> encodingParametersMap = streamDestinationVideo.getEncodingParameters();
												if(encodingParametersMap != null && encodingParametersMap.size()>0)
												{
													List<TranscoderNativeParameterValue> encodingParameterValues = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParametersMap, streamDestinationVideo.getImplementation());
													if(encodingParameterValues != null && encodingParameterValues.size()>0)
													{
														TranscoderNativeParameterValue[] paramsArr = encodingParameterValues.toArray(new TranscoderNativeParameterValue[encodingParameterValues.size()]);
														result = nativeSession.videoEncoderSetParameterValues(this.nativeObj, this.encoderHandle, paramsArr);
														doNativeLogging();
														if(result != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(93 + 79, "") + destinationName + FileChunk.toString(3 - 35, "") + FLVUtils.videoCodecToString(this.streamDestinationVideo.getCodec()) + Base64.substring("", 29 * 29) +result);
														}
													}
												}

												// Reads back the implementation's current parameter
												// values and logs each one with its type,
												// description, group and variable name. The holder
												// list is copied into a value array, and each entry
												// is cast back to a holder for logging, so every
												// entry serves both roles.
												if(streamDestinationVideo.isLogEncodingParameters())
												{
													List<TranscoderNativeParameterHolder> currParams = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestinationVideo.getImplementation(), true);
													if(currParams != null && currParams.size()>0)
													{
														TranscoderNativeParameterValue[] paramsArr = currParams.toArray(new TranscoderNativeParameterValue[currParams.size()]);

														result = nativeSession.videoEncoderGetParameterValues(this.nativeObj, this.encoderHandle, paramsArr);
														doNativeLogging();
														if(result != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(66 - 17, "") + destinationName + FileChunk.toString(17 * 23, "") + FLVUtils.videoCodecToString(this.streamDestinationVideo.getCodec()) + FileChunk.toString(117 + 5, "") +result);
														}
														else
														{
															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															logger.info(FileChunk.toString(113 - 21, "") + destinationName + Base64.substring("", 15 + 64));
															for(int i=0; i < paramsArr.length;i++)
															{
																TranscoderNativeParameterHolder param = (TranscoderNativeParameterHolder)paramsArr[i];
																logger.info(FileChunk.toString(23 - -38, "") + param.dataTypeToString() + Base64.substring("", 4 - -13) + param.getDescription());
																logger.info(param.getGroupName()+""+param.getVariableName()+Base64.substring("", 58 + 89)+param.valueToString());
															}
														}
													}
												}

												// Initialization is the last native step. The actual
												// size and frame rate are published to the encode
												// session only after it succeeds.
												result = nativeSession.videoEncoderInitialize(this.nativeObj, this.encoderHandle);
												doNativeLogging();
												if(result != 0)
												{
													WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 27 * 3) + destinationName + FileChunk.toString(58 - 31, "") + FLVUtils.videoCodecToString(this.streamDestinationVideo.getCodec()) + Base64.substring("", 74 + 65) +result);
												}
												else
												{
													// Locks are taken in a fixed order: the session
													// video lock first, then the encode session's lock.
													synchronized(lock)
													{
														TranscoderSessionVideoEncode sve = sessionVideo.getEncode(this.destinationName);
														if(sve != null)
														{
															synchronized(sve.getLock())
															{
																sve.setEncoderWidth((int)frameSizeHolder.getActualWidth());
																sve.setEncoderHeight((int)frameSizeHolder.getActualHeight());
																sve.setEncoderFrameRate(this.sessionVideo.getDecoderFrameRate());
															}
														}
													}
												}
											}
										}


									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(26 + 82, "") + destinationName + FileChunk.toString(35 + 60, "") + result);
		}

		sessionVideoEncode.setSetup(true);
		this.liveStreamTranscoder.notifySessionVideoEncodeSetup(this.sessionVideoEncode);
	}

	/**
	 * Builds one info line with the destination name, the configured bitrate and, when codec info
	 * exists, the codec, profile, level, coded size, display size and frame rate. For codec id 7,
	 * profile and level go through the H.264 name helpers; for any other codec the raw numbers are
	 * printed. The line is logged only when getAndSetLogStop returns false.
	 */
	final private void logCodecInfo()
	{
		MediaCodecInfoVideo ci = this.sessionVideoEncode.getCodecInfo();
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.toString(37 * 29, "") + destinationName + FileChunk.toString(59 - 38, ""));
		sb.append(Base64.substring("", 44 + 18) + streamDestinationVideo.getBitrate() + Base64.substring("", 1165 / 247));
		if(ci != null)
		{
			// codec id 7 is H.264
			sb.append(Base64.substring("", -49 - 27) + FLVUtils.videoCodecToString(ci.getCodecId()) + Base64.substring("", -24 - 12));
			sb.append(FileChunk.toString(26 + 106, "") + (ci.getCodecId() == 7 ? H264Utils.profileIDCToString(ci.getVideoProfile()) : ci.getVideoProfile()+"") + Base64.substring("", 10 - 63));
			sb.append(FileChunk.toString(-45 + 105, "") + (ci.getCodecId() == 7 ? H264Utils.levelIDCToString(ci.getVideoLevel()) : ci.getVideoLevel()+"") + FileChunk.toString(11 * 39, ""));
			sb.append(Base64.substring("", 673 / 138) + ci.getVideoWidth() + "" + ci.getVideoHeight() + Base64.substring("", 36 - -29));
			sb.append(FileChunk.toString(50 - 17, "") + ci.getDisplayWidth() + "" + ci.getDisplayHeight() + Base64.substring("", -26 - -51));
			sb.append(Base64.substring("", 56 - -36) + ci.getFrameRate());
		}

		if(!this.streamDestinationVideo.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString(), null, FileChunk.toString(22 + 65, ""), "", 200, this.liveStreamTranscoder.getStreamName());
	}

	/**
	 * All three add methods wrap their input in a queue holder and call runIfNeeded while still
	 * holding the lock, so the enqueue and that check see the same queue state.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(sorterHolder));
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}


	/**
	 * Decoded frames from the scaler path; run encodes them and then reports them done with
	 * markEncoderFrameDone.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame frame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(frame));
			runIfNeeded();
		}
	}


	/**
	 * Reports no work while inactive, even when frames are queued; run uses the same active check
	 * to stop.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if(!active)
				return false;

			return frameQueue.size() > 0;
		}
	}


	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		destinationName = name;
	}

	/**
	 * Prefixes an encoded H.264 frame with a five-byte FLV video tag header and sends it as a
	 * video tag (type 9). Returns false only for a null or empty buffer, or for an exception
	 * before sending; a failure while sending is logged and still yields true.
	 */
	public boolean sendH264Frame(TranscoderPacket nextFrame)
	{
		boolean ret = false;

		try
		{
			if(nextFrame.buffer != null && nextFrame.len > 0)
			{
				int frameType = nextFrame.frameType;

				int cts = 0;
				long delta = 0;
				if(lastTimecode >= 0)
				{
					delta = nextFrame.timecode - lastTimecode;
				}

				lastTimecode = nextFrame.timecode;

				byte[] rtmpHeader = new byte[5];
				// For example, frame type 1 with codec 7 gives (1 << 4) + 7 = 23, or 0x17.
				rtmpHeader[0] = (byte)(codec + (frameType << 4)); // frame type and codec id
				rtmpHeader[1] = (byte)1; // AVC packet type: NALU
				// Composition time offset as a 24-bit big-endian value. cts is always 0 here, so
				// these three bytes are zero.
				rtmpHeader[2] = (byte)((cts >> 16)&0xFF);
				rtmpHeader[3] = (byte)((cts >> 8)&0xFF);
				rtmpHeader[4] = (byte)(cts&0xFF);

				try
				{
					// With a packet sorter, the header and payload become two fragments of one
					// holder that is handed to the sorter under the destination name. Without a
					// sorter, the tag goes straight to the publisher under the destination lock:
					// the total length is announced first and the pieces are appended after it.
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if(packetSorter != null)
					{
						TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this, 9, nextFrame.timecode);
						packetSorterHolder.addFragment(rtmpHeader, 0, rtmpHeader.length);
						packetSorterHolder.addFragment(nextFrame.buffer, 0, (int)nextFrame.len);
						packetSorter.addVideoPacket(this.destinationName, packetSorterHolder);
					}
					else
					{
						synchronized(this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if(publisher != null)
							{
								// Total length is 5 header bytes plus the payload; for example, a
								// 1200-byte frame gives 1205.
								publisher.startVideoData((int)(rtmpHeader.length + nextFrame.len), nextFrame.timecode);
								publisher.addVideoDataInc(rtmpHeader, 0, rtmpHeader.length);
								publisher.addVideoDataInc(nextFrame.buffer, 0, (int)nextFrame.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 107 + 84) + this.destinationName + Base64.substring("", 7 - 1) + e.toString());
				}

				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 47 * 61) + this.destinationName + Base64.substring("", 7 - -14) + e.toString());
		}
		return ret;
	}

	/**
	 * Uses the same routing as sendH264Frame, but bytes 1 to 4 of the header are fixed at 1, 0, 0,
	 * 0. A VP8 key frame with codec 8 gives a first byte of (1 << 4) + 8 = 24.
	 */
	public boolean sendVP8Frame(TranscoderPacket nextFrame)
	{
		boolean ret = false;

		try
		{
			if(nextFrame.buffer != null && nextFrame.len > 0)
			{
				int frameType = nextFrame.frameType;

				byte[] rtmpHeader = new byte[5];
				rtmpHeader[0] = (byte)(codec + (frameType << 4)); // frame type and codec id
				rtmpHeader[1] = (byte)1;
				rtmpHeader[2] = (byte)0;
				rtmpHeader[3] = (byte)0;
				rtmpHeader[4] = (byte)0;

				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if(packetSorter != null)
					{
						TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this, 9, nextFrame.timecode);
						packetSorterHolder.addFragment(rtmpHeader, 0, rtmpHeader.length);
						packetSorterHolder.addFragment(nextFrame.buffer, 0, (int)nextFrame.len);
						packetSorter.addVideoPacket(this.destinationName, packetSorterHolder);
					}
					else
					{
						synchronized(this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if(publisher != null)
							{
								publisher.startVideoData((int)(rtmpHeader.length + nextFrame.len), nextFrame.timecode);
								publisher.addVideoDataInc(rtmpHeader, 0, rtmpHeader.length);
								publisher.addVideoDataInc(nextFrame.buffer, 0, (int)nextFrame.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(59 * 49, "") + this.destinationName + Base64.substring("", 37 * 11) + e.toString());
				}

				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(387 / 90, "") + this.destinationName + FileChunk.toString(49 - 55, "") + e.toString());
		}
		return ret;
	}

	/**
	 * Forwards a pass-through packet unchanged with its absolute timecode and adds no header.
	 * Unlike the encoded paths, the direct publisher route uses a single addVideoData call instead
	 * of startVideoData plus incremental adds.
	 */
	public boolean sendPassThroughPacket(AMFPacket nextPacket)
	{
		boolean ret = false;

		try
		{

			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
			if(packetSorter != null)
			{
				TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this, 9, nextPacket.getAbsTimecode());
				packetSorterHolder.addFragment(nextPacket.getData(), 0, nextPacket.getSize());
				packetSorter.addVideoPacket(this.destinationName, packetSorterHolder);
			}
			else
			{
				synchronized(this.sessionDestination.getLock())
				{
					Publisher publisher = this.sessionDestination.getPublisher();
					if(publisher != null)
						publisher.addVideoData(nextPacket.getData(), 0, nextPacket.getSize(), nextPacket.getAbsTimecode());
				}
			}

			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(76 - 33, "") + this.destinationName + FileChunk.toString(7 + 57, "") + e.toString());
		}
		return ret;
	}

	/**
	 * Builds VP8 codec info from the actual encoder frame size, with display size equal to coded
	 * size, and sets the decoder frame rate only when it is positive. It stores the info on the
	 * encode session and destination, notifies the transcoder and logs it. If no frame size holder
	 * is found, the resulting exception is caught and false is returned. run then leaves the codec
	 * config flag set and tries again with the next packet.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket nextFrame)
	{
		boolean ret = false;

		try
		{

			MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(this.frameSize);
			codecInfoVideo.setCodecId(8); // VP8

			codecInfoVideo.setVideoWidth((int)frameSizeHolder.getActualWidth());
			codecInfoVideo.setVideoHeight((int)frameSizeHolder.getActualHeight());
			codecInfoVideo.setDisplayWidth((int)frameSizeHolder.getActualWidth());
			codecInfoVideo.setDisplayHeight((int)frameSizeHolder.getActualHeight());

			double frameRate = this.sessionVideo.getDecoderFrameRate();
			if(frameRate > 0)
				codecInfoVideo.setFrameRate(frameRate);

			this.sessionVideoEncode.setCodecInfo(codecInfoVideo);

			this.sessionDestination.updateEncodeCodecInfoVideo(nextFrame.timecode, codecInfoVideo);
			this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.sessionVideoEncode, codecInfoVideo);

			logCodecInfo();

			// The first five bytes of the returned track data are overwritten with the tag header:
			// 24 is key frame 1 with codec 8, and byte 1 is set to 0, where sendVP8Frame uses 1.
			byte[] codecConfig = WebMUtils.videoCodecConfigToWebMTrack(codecInfoVideo, 0, 5);

			codecConfig[0] = 24; // frame type 1, codec id 8 (VP8)
			codecConfig[1] = 0;
			codecConfig[2] = (byte)0;
			codecConfig[3] = (byte)0;
			codecConfig[4] = (byte)0;

			try
			{
				TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
				if(packetSorter != null)
				{
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this, 9, nextFrame.timecode);
					packetSorterHolder.addFragment(codecConfig, 0, codecConfig.length);
					packetSorter.addVideoPacket(this.destinationName, packetSorterHolder);
				}
				else
				{
					synchronized(this.sessionDestination.getLock())
					{
						Publisher publisher = this.sessionDestination.getPublisher();
						if(publisher != null)
						{
							publisher.startVideoData(codecConfig.length, nextFrame.timecode);
							publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 39 * 35) + this.destinationName + FileChunk.toString(-9 - -50, "") + e.toString());
			}

			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(-38 - -7, "") + this.destinationName + Base64.substring("", 12 - -53) + e.toString());
		}
		return ret;
	}


	/**
	 * Derives the H.264 sequence header from an encoded frame. Parameter sets are extracted and
	 * turned into an AVCC record, and that record is decoded again to fill in profile, level,
	 * sizes and frame rate. A null at any of these steps returns false without sending anything,
	 * so run keeps waiting for a later packet that yields a config.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket nextFrame)
	{
		boolean ret = false;

		try
		{
			if(nextFrame.buffer != null && nextFrame.len > 0)
			{
				RTPPacketCodecConfigInfo codecConfigPacket = H264Utils.extractCodecConfigFromFrame(nextFrame.buffer, 0, (int)(nextFrame.len));
				if(codecConfigPacket != null)
				{
					byte[] codecConfig = H264Utils.codecConfigInfoToAVCC(codecConfigPacket);
					if(codecConfig != null)
					{
						H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(codecConfig, 0);
						if(codecConfigInfo != null)
						{
							MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
							codecInfoVideo.setCodecId(7); // H.264
							codecInfoVideo.setVideoLevel(codecConfigInfo.levelIDC);
							codecInfoVideo.setVideoProfile(codecConfigInfo.profileIDC);
							codecInfoVideo.setVideoWidth(codecConfigInfo.width);
							codecInfoVideo.setVideoHeight(codecConfigInfo.height);
							codecInfoVideo.setDisplayWidth(codecConfigInfo.displayWidth);
							codecInfoVideo.setDisplayHeight(codecConfigInfo.displayHeight);
							codecInfoVideo.setFrameRate(codecConfigInfo.frameRate);
							codecInfoVideo.setCodecConfig(codecConfig);
							
							this.sessionVideoEncode.setCodecInfo(codecInfoVideo);

							this.sessionDestination.updateEncodeCodecInfoVideo(nextFrame.timecode, codecInfoVideo);
							this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.sessionVideoEncode, codecInfoVideo);

							logCodecInfo();

							int compositionTime = 0;
							byte[] codecConfigHeader = new byte[5];
							// For example, 7 + 16 = 23, the same first byte a key frame gets in
							// sendH264Frame.
							codecConfigHeader[0] = (byte)(codec + 16); // key frame and codec id
							codecConfigHeader[1] = (byte)0; // AVC packet type: sequence header
							codecConfigHeader[2] = (byte)((compositionTime >> 16)&0xFF);
							codecConfigHeader[3] = (byte)((compositionTime >> 8)&0xFF);
							codecConfigHeader[4] = (byte)(compositionTime&0xFF);

							try
							{
								TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
								if(packetSorter != null)
								{
									TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this, 9, nextFrame.timecode);
									packetSorterHolder.addFragment(codecConfigHeader, 0, codecConfigHeader.length);
									packetSorterHolder.addFragment(codecConfig, 0, codecConfig.length);
									packetSorter.addVideoPacket(this.destinationName, packetSorterHolder);
								}
								else
								{
									synchronized(this.sessionDestination.getLock())
									{
										Publisher publisher = this.sessionDestination.getPublisher();
										if(publisher != null)
										{
											// The sequence header travels as one tag of 5 plus the
											// AVCC length bytes, with the same timecode as the
											// frame it came from.
											publisher.startVideoData(codecConfigHeader.length + codecConfig.length, nextFrame.timecode);
											publisher.addVideoDataInc(codecConfigHeader, 0, codecConfigHeader.length);
											publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
										}
									}
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(-2 - -53, "") + this.destinationName + Base64.substring("", 4 + 81) + e.toString());
							}

							ret = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(59 * 23, "") + this.destinationName + Base64.substring("", 59 * 53) + e.toString());
		}

		return ret;
	}


	/**
	 * Sets the publish codec id on the publisher's stream under the destination lock, and does
	 * nothing when there is no publisher.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(this.sessionDestination.getLock())
		{
			Publisher publisher = this.sessionDestination.getPublisher();
			if(publisher != null)
				publisher.getStream().setPublishVideoCodecId(codec);
		}
	}


	/**
	 * Writes a holder's fragments to the publisher in list order as one video tag with the
	 * holder's timecode. When no publisher exists it sends nothing but still returns true. The
	 * fragment list is cast through a raw List so it can be read as IPacketFragment entries.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean ret = false;

		try
		{

			synchronized(this.sessionDestination.getLock())
			{
				Publisher publisher = this.sessionDestination.getPublisher();
				if(publisher != null)
				{
					publisher.startVideoData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);

					for(IPacketFragment fragment : (List<IPacketFragment>)(List)sorterHolder.fragmentList.getFragmentsInternal())
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}

			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(101 + 87, "") + this.destinationName + Base64.substring("", 37 * 47) + e.toString());
		}
		return ret;
	}

	/**
	 * Drains the queue one holder at a time. Each holder is taken under the lock and processed
	 * outside it, so producers can keep enqueuing while a frame is encoded. One call handles at
	 * most maxCycleCount + 1 holders because loopCount is checked before it is incremented; for
	 * example, a maxCycleCount of 2 allows 3 holders. Exceptions from one holder are logged, and
	 * the loop moves on to the next.
	 */
	public void run()
	{
		int loopCount = 0;
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder frame = null;
				synchronized(lock)
				{
					boolean endContext = false;
					if(!active || loopCount > maxCycleCount)
					{
						endContext = true;
					}
					else
					{
						if(frameQueue.size() > 0)
						{
							frame = frameQueue.remove(0);
							loopCount++;
						}
						else
						{
							endContext = true;
						}
					}

					// Clears isRunning and calls runIfNeeded inside the same lock, so the exit and
					// that check see the same queue state, including any holders left behind by
					// the cycle cap.
					if(endContext)
					{
						isRunning = false;

						runIfNeeded();
						return;
					}
				}

				if(frame.encoderNextFrame != null)
				{
					boolean encodeFrame = true;

					synchronized(lock)
					{
						// The effective skip count is the destination's fixed count plus the
						// session's dynamic one. The count of frames skipped so far lives on the
						// encode session, so it persists between calls.
						int currSkipFrameCount = skipFrameCount + sessionVideoEncode.getSkipFrameCount();
						boolean doKeyFramesOnly = sessionVideoEncode.isKeyFramesOnly();
						int currFramesSkipped = sessionVideoEncode.getFramesSkipped();

						// frame type 1 is a key frame
						if(doKeyFramesOnly)
						{
							// Key-frames-only mode encodes only frame type 1 and always resets the
							// skip counter.
							encodeFrame = frame.encoderNextFrame.frameType == 1;
							currFramesSkipped = 0;
						}
						else if(currSkipFrameCount > 0)
						{
							// Key frames always encode and reset the counter; any other frame is
							// dropped until the counter reaches the skip count. With a count of 2,
							// non-key frames go skip (0 to 1), skip (1 to 2), encode (2 reaches 2,
							// reset to 0), so one in three is encoded.
							if(!(frame.encoderNextFrame.frameType == 1 || currFramesSkipped >= currSkipFrameCount))
							{
								encodeFrame = false;
								currFramesSkipped++;
							}
							else
								currFramesSkipped = 0;
						}
						else
							currFramesSkipped = 0;

						// A disabled destination still does the skip bookkeeping but never
						// encodes, and its frames are still reported done below.
						if(disabled)
							encodeFrame = false;

						sessionVideoEncode.setFramesSkipped(currFramesSkipped);
					}

					if(encodeFrame)
					{
						try
						{
							List<TranscoderPacket> encodedFrames = new ArrayList<TranscoderPacket>();
							long outputFrameType = 0;
							long currFrameCount = 0;


							// incFrameCount is called only for frames that will be encoded, so the
							// key frame interval counts encoded frames rather than source frames.
							currFrameCount = incFrameCount();

							// when not following the source, force a key frame (1) every keyFrameInterval frames, otherwise a non-key frame (2)
							if(!keyFrameIntervalFollowSource)
							{
								// With an interval of 60, counts 60, 120 and so on become key
								// frames. When following the source, outputFrameType stays 0 for
								// the native call.
								outputFrameType = (currFrameCount % keyFrameInterval) == 0 ? 1 : 2;
							}

							// Listeners are told before and after encoding, with the same frame
							// count both times.
							sessionVideoEncode.notifyOnBeforeEncodeFrame(this.streamDestinationVideo, currFrameCount);

							if(streamDestinationVideo.isOverlayAvailable())
							{
								// Pending overlays are keyed by overlay index. A null entry clears
								// that index on the native buffer, a disabled overlay leaves the
								// index untouched, and an enabled one is loaded and set only once
								// its frame reports loaded.
								Map<Integer, TranscoderVideoOverlayFrame> overlays = streamDestinationVideo.getAndClearPendingOverlays();
								Iterator<Integer> idxItr = overlays.keySet().iterator();

								TranscoderVideoOverlayFrame overlay = null;
								TranscoderNativeVideoFrame videoFrame = null;
								while(idxItr.hasNext())
								{
									int idx = idxItr.next();
									overlay = overlays.get(idx);
									if(overlay == null)
									{
										nativeSession.videoEncoderBufferSetOverlayVideoFrame(this.nativeObj, frameIndex, idx, null);
										continue;
									}

									if(!overlay.isEnabled())
										continue;

									overlay.loadImage(this.liveStreamTranscoder.getAppInstance());

									videoFrame = overlay.getVideoFrame();
									if(!videoFrame.isLoaded())
										continue;

									nativeSession.videoEncoderBufferSetOverlayVideoFrame(this.nativeObj, frameIndex, idx, videoFrame);
								}
							}

							long overlayFlags = 0;
							// The buffer slot is the scaler's frame number modulo the ring size;
							// for example, frame 17 with 8 total frames uses slot 1. frameIndex
							// then selects this destination's size within that slot. Native errors
							// are only logged, and the encoded frames are fetched regardless.
							long currError = nativeSession.videoEncoderAddFrame(this.nativeObj, this.encoderHandle, frame.encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), this.frameIndex, outputFrameType);
							doNativeLogging();
							if(currError != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.substring("", 35 * 57) + this.destinationName + FileChunk.toString(1067 / 246, "") + currError);
							}

							// The native call fills encodedFrames, and the loop below sends
							// however many packets it holds, including none.
							currError = nativeSession.videoEncoderGetEncodedFrames(this.nativeObj, this.encoderHandle, encodedFrames);
							doNativeLogging();
							if(currError != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.toString(40 - 26, "") + this.destinationName + Base64.substring("", 37 - -16) + currError);
							}

							if(streamDestinationVideo.isFrameGrabAvailable())
							{
								// Each pending grab copies the current slot at the requested width
								// and height into a new native frame. Only frames that come back
								// with bytes are handed to the vhost handler thread pool, so
								// further processing happens off this worker thread.
								List<TranscoderFrameGrabHolder> frameGrabs = this.streamDestinationVideo.getAndClearPendingFrameGrabs();
								Iterator<TranscoderFrameGrabHolder> frameGrabItr = frameGrabs.iterator();
								TranscoderFrameGrabHolder frameGrab = null;
								TranscoderNativeVideoFrame videoFrame = null;
								TranscoderFrameGrabRunner frameGrabRunner = null;
								
								while(frameGrabItr.hasNext())
								{
									frameGrab = frameGrabItr.next();
									videoFrame = new TranscoderNativeVideoFrame();
									videoFrame.setWidth(frameGrab.width);
									videoFrame.setHeight(frameGrab.height);
		
									nativeSession.videoEncoderBufferGetVideoFrame(this.nativeObj, frame.encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), this.frameIndex, videoFrame);
									if(videoFrame.bytes != null)
									{
										frameGrabRunner = new TranscoderFrameGrabRunner(frameGrab, videoFrame);
										this.liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
									}
								}
							}

							sessionVideoEncode.notifyOnAfterEncodeFrame(this.streamDestinationVideo, currFrameCount);

							Iterator<TranscoderPacket> packetItr = encodedFrames.iterator();
							TranscoderPacket packet = null;
							while(packetItr.hasNext())
							{
								packet = packetItr.next();
								// The destination flag stays true until a codec config send
								// succeeds. Codecs other than 7 and 8 clear it without sending
								// anything.
								boolean firstFrame = this.sessionDestination.isSendPublisherCodecConfigVideo();
								if(firstFrame)
								{
									// The publish codec id is set again on every packet while the
									// flag is true, not just once.
									setPublishCodec(codec);
									
									switch(codec)
									{
										case 7: // H.264
											if(sendH264CodecConfig(packet)) // all subsequent frames will be in h264 mode
												firstFrame = false;
											break;

										case 8: // VP8
											if(sendVP8CodecConfig(packet)) // all subsequent frames will be in vp8 mode
											firstFrame = false;
											break;
										
										default:
											firstFrame = false;
											break;
									}
									
									this.sessionDestination.setSendPublisherCodecConfigVideo(firstFrame);
								}

								// Once the config has gone out, the packet it was derived from is
								// sent as a frame too. Packets for codecs other than 7 and 8 match
								// no case here and are not sent.
								if(!firstFrame)
								{
									switch(codec)
									{
										case 7:
											sendH264Frame(packet);
											break;
										case 8:
											sendVP8Frame(packet);
											break;
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.substring("", 3 * 23) + this.destinationName + FileChunk.toString(4 - 29, "") + e.toString());
						}
					}

					// Runs after every decoded frame, whether it was skipped, disabled or failed
					// inside the encode try, so the scaler is always told this destination is done
					// with that frame number.
					videoScalerWorker.markEncoderFrameDone(frame.encoderNextFrame.encoderNextFrame);
				}

				// Each kind of content in a holder is checked independently. Pass-through packets
				// and sorter holders bypass all skip and encode logic.
				if(frame.packet != null)
					sendPassThroughPacket(frame.packet);

				if(frame.sorterHolder != null)
					sendSorterHolder(frame.sorterHolder);

				// Called after every holder, whether or not anything was encoded.
				this.sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.substring("", 64 + 118) + e.toString());
				e.printStackTrace();
			}
		}
	}
}
