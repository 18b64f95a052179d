/*
 * Manages one transcoder output: it creates and publishes a destination stream for a source
 * stream, and builds the metadata message that describes the encoded output. init creates a
 * Publisher, stamps the new stream with a hash-derived value, publishes it under the expanded
 * destination name and swaps it in for any earlier publisher; reset, close and shutdown then act
 * on that publisher. Codec-info updates and incoming metadata packets all feed
 * updateWaitingOnMetadata, which merges them into a pending message. sendOnMetadataUpdate later
 * serializes that message and hands it to the session's data encoder worker for this destination
 * name. Most reads and writes of mutable state happen under the single lock object, which getLock
 * also exposes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	private Publisher publisher = null;
	/**
	 * Shared monitor for every synchronized block here; getLock exposes it, so callers can hold it
	 * across several calls.
	 */
	private Object lock = new Object();

	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;

	/**
	 * Raw bytes of the latest metadata packet given to updateOnMetadata; updateWaitingOnMetadata
	 * parses them afresh on each call instead of keeping a parsed copy.
	 */
	private byte[] metaData = null;
	/**
	 * Serialized form of the last message handed off, taken before any leading item is inserted,
	 * so it compares like-for-like with what updateWaitingOnMetadata serializes.
	 */
	private byte[] lastSentMetaData = null;
	/**
	 * Message waiting for sendOnMetadataUpdate, plus its absolute timecode; pendingIsUpdate stays
	 * true until the next send, even if later non-update calls replace the message.
	 */
	private AMFDataList pendingOnMetaData = null;
	private long pendingTimecode = -1L;
	private boolean pendingIsUpdate = false;

	/**
	 * Both start true, and reset and close set them back to true; other code reads and changes
	 * them through the accessors below.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;
	
	/**
	 * Consumed by the getAndClear methods, so each flag reads true once until it is set again.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;
	
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		name = destination.getName();
		// Splits the configured stream name into a bare name (index 0) and an extension (index 1);
		// init later gives the extension to the publisher as its file extension.
		String[] s = ModuleUtils.decodeStreamExtension(destination.getStreamName(), Base64.substring("", 1341 / 198));
		dstStreamName = s[0];
		dstStreamExt = s[1];
	}

	public Object getLock()
	{
		return lock;
	}

	public Publisher getPublisher()
	{
		synchronized (lock)
		{
			return publisher;
		}
	}

	public void init(IMediaStream stream)
	{
		synchronized (lock)
		{
			srcStreamName = stream.getName(); 

			// Substitutes the source stream's name into the destination name template, so one
			// destination config can yield a distinct output name per source. The expanded result
			// overwrites dstStreamName, so any later init call starts from the already expanded
			// name.
			Map<String, Object> replacements = new HashMap<String, Object>();
			replacements.put(Base64.substring("", 3 * 51), srcStreamName);
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, replacements);
		}

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.substring("", 34 - -52)+appInstance.getContextStr()+""+stream.getName()+FileChunk.toString(785 / 213, "")+dstStreamName);
		
		// The publisher is built and published outside the lock, and is only swapped into the
		// field under the lock afterwards.
		Publisher newPublisher = null;
		try
		{
			newPublisher = Publisher.createInstance(appInstance);

			newPublisher.setFileExtension(dstStreamExt);
			newPublisher.setStreamType(appInstance.getStreamType());

			newPublisher.createStream();
			IMediaStream dstStream = newPublisher.getStream();
			
			dstStream.setTranscodeResult(true);
			
			// derive the stream's tss value from a hash of its identity and the server info
    		byte[] serverInfo = (((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray());
    		byte[] hashInput = (dstStream.getExt()+""+dstStream.getName()+""+BufferUtils.encodeHexString(serverInfo)+FileChunk.toString(650 / 127, "")).getBytes();
    		// The five shifts plus hash itself add up to hash × (1+2+16+128+256+16777216) = hash ×
    		// 16777619, wrapping at 32 bits, and then the byte is XORed in. The int cast
    		// sign-extends the byte, so bytes above 127 XOR in as negative values. The final mask
    		// with 2147483647 clears the sign bit, so a hash of -1 is stored as 2147483647.
    		int hash = 2147483647;
    		for (int i = 0; i < hashInput.length; i++) {
    			int k0 = (hash << 1);
    			int k1 = (hash << 4);
    			int k2 = (hash << 7);
    			int k3 = (hash << 8);
    			int k4 = (hash << 24);
    			hash = (hash + (k0 + k1 + k2 + k3 + k4)) ^ ((int)hashInput[i]);
    		}
			((MediaStream)dstStream).setTss(hash&2147483647);
    			
			newPublisher.publish(dstStreamName);
			
    		appInstance.getStreams().addLicense(dstStream, 2);
		}
		catch (Exception e)
		{
			// Any exception is logged and init carries on. If createInstance itself failed,
			// newPublisher stays null and the existing publisher is kept.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 61 * 29)+appInstance.getContextStr()+""+stream.getName()+Base64.substring("", 199 / 37)+dstStreamName+FileChunk.toString(1561 / 231, "")+e.toString());
			e.printStackTrace();
		}

		synchronized (lock)
		{
			// The old publisher is unpublished, closed and replaced only when a new one exists. A
			// failure while closing the old one is logged, and the replacement still happens.
			if (newPublisher != null)
			{
				if (publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(-18 - -60, "")+dstStreamName+FileChunk.toString(-37 - 40, "")+e.toString());
						e.printStackTrace();
					}
				}

				publisher = newPublisher;
			}
		}
	}

	
	
	
	/**
	 * Keeps the same publisher and stream. It re-arms both codec-config flags and resets the
	 * stream's timecodes when the stream implements IMediaStreamTimecodeControl; any other stream
	 * is left as it is.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null)
					{
						if (stream instanceof IMediaStreamTimecodeControl)
						{
							((IMediaStreamTimecodeControl)stream).resetTimecodes();
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(-50 - -39, "")+dstStreamName+FileChunk.toString(-15 - -63, "")+e.toString());
					e.printStackTrace();
				}
			}	
		}
	}

	
	
	/**
	 * Re-arms the codec-config flags, closes the publisher's stream and then marks it open again,
	 * leaving the publisher in place; unlike shutdown, it neither unpublishes nor clears the
	 * field.
	 */
	public void close()
	{
		synchronized (lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null)
					{
						stream.close();
				    	stream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 53 + 93)+dstStreamName+FileChunk.toString(798 / 191, "")+e.toString());
					e.printStackTrace();
				}
			}	
		}
	}

	/**
	 * Unpublishes and closes the publisher, then clears the field even when unpublish or close
	 * throws, so a later init starts with no publisher.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(11 * 25, "")+dstStreamName+FileChunk.toString(43 * 43, "")+e.toString());
					e.printStackTrace();
				}
			}
			publisher = null;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized (lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized (lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized (lock)
		{
			return srcStreamName;
		}
	}

	public String getDstStreamExt()
	{
		synchronized (lock)
		{
			return dstStreamExt;
		}
	}

	public String getDstStreamName()
	{
		synchronized (lock)
		{
			return dstStreamName;
		}
	}

	/**
	 * Stores the encoder's video codec info, then rebuilds the message as a non-update, so it is
	 * queued only if its serialized form differs from the last one sent. The lock is released
	 * first because updateWaitingOnMetadata takes it itself.
	 */
	public void updateEncodeCodecInfoVideo(long absTimecode, MediaCodecInfoVideo codecInfo)
	{
		synchronized (lock)
		{
			this.videoCodecInfo = codecInfo;
		}
		updateWaitingOnMetadata(absTimecode, false);
	}

	/**
	 * Audio counterpart of updateEncodeCodecInfoVideo, with the same non-update rebuild.
	 */
	public void updateEncodeCodecInfoAudio(long absTimecode, MediaCodecInfoAudio codecInfo)
	{
		synchronized (lock)
		{
			this.audioCodecInfo = codecInfo;
		}
		updateWaitingOnMetadata(absTimecode, false);
	}

	/**
	 * Keeps the packet's raw bytes for later parsing. A packet with isSrcOnMetaFixup true goes
	 * through the changed-content check as a non-update; any other packet is queued as an update
	 * even when it is identical.
	 */
	public void updateOnMetadata(AMFPacket metadata, long absTimecode, boolean isSrcOnMetaFixup)
	{
		boolean isUpdate = false;
		synchronized (lock)
		{
			metaData = metadata.getData();
			isUpdate = !isSrcOnMetaFixup;
		}
		updateWaitingOnMetadata(absTimecode, isUpdate);
	}

	/**
	 * Rebuilds the full outgoing message from the stored raw metadata and the current codec info,
	 * and queues it for sendOnMetadataUpdate. For each of video and audio that is not passed
	 * through, it drops the inherited keys and block for that track and writes new ones from the
	 * codec info.
	 */
	public void updateWaitingOnMetadata(long absTimecode, boolean isUpdate)
	{
		updateBlock: synchronized (lock)
		{
			AMFDataList onMetadata = null;
			IAMFDataObj metadata = null;
			AMFDataArray metadataArray = null;

			try
			{
				if (metaData != null)
				{
					int metadataLength = metaData.length;
					if (metadataLength > 0)
					{
						// A single leading zero byte is skipped before parsing. The list is only
						// considered when it has more than one item and its first item is of type
						// 2, which is then read as a string.
						int offset = 0;
						if (metaData[offset] == 0)
							offset++;
						AMFDataList tmpOnMetadata = new AMFDataList(metaData, offset, metadataLength - offset);
						if (tmpOnMetadata.size() > 1)
						{
							int type = tmpOnMetadata.get(0).getType();
							if (type == 2)
							{
								String name = tmpOnMetadata.getString(0);

								offset = 0;
								// If the first string matches one marker, the name checked is the
								// next item instead. The parsed list is kept only when that name
								// matches, ignoring case; otherwise a new message is built below.
								if (name.equals(Base64.substring("", 112 + 34)))
									offset++;

								int tmpOnMetaDataSize = tmpOnMetadata.size();
								if (tmpOnMetaDataSize > (offset + 1) && tmpOnMetadata.get(offset).getType() == 2)
								{
									name = tmpOnMetadata.getString(offset);
									if (name.equalsIgnoreCase(FileChunk.toString(10 - -30, "")))
									{
										onMetadata = tmpOnMetadata;
										if (onMetadata.size() > 1)
										{
											// The data object is taken from index 1 of the list.
											metadata = (IAMFDataObj)onMetadata.get(1);
										}
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// A parse failure is only logged; whatever was set before it stays, and any
				// missing pieces are rebuilt below.
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.toString(1127 / 219, "") + name + FileChunk.toString(37 - -57, "") + e.toString());
			}

			if (metadata == null)
			{
				metadata = new AMFDataMixedArray();
			}

			// Without a usable parsed list, the message becomes a new list of a name item followed
			// by the metadata object.
			if (onMetadata == null)
			{
				onMetadata = new AMFDataList();
				onMetadata.add(new AMFDataItem(Base64.substring("", 43 * 5)));
				onMetadata.add((AMFData)metadata);
			}

			if (metadata != null)
			{
				metadataArray = (AMFDataArray)metadata.get(Base64.substring("", 1256 / 184));
			}

			// Ensures a nested array of per-track blocks exists and is attached to the metadata,
			// so blocks added below are serialized with it.
			if (metadataArray == null)
			{
				metadataArray = new AMFDataArray();
				metadata.put(FileChunk.toString(794 / 164, ""), metadataArray);
			}

			// When video is transcoded rather than passed through, the source's video keys are
			// dropped before the encoder's values are written. In pass-through mode the parsed
			// source values stay as they are.
			if (!destination.isVideoPassThru())
			{
				metadata.remove(FileChunk.toString(589 / 86, ""));
				metadata.remove(Base64.substring("", 13 * 27));
				metadata.remove(Base64.substring("", 6 + 70));
				metadata.remove(Base64.substring("", 33 * 27));
				metadata.remove(FileChunk.toString(25 * 5, ""));
				metadata.remove(FileChunk.toString(-24 - -46, ""));
				metadata.remove(Base64.substring("", 15 * 35));
				metadata.remove(FileChunk.toString(53 * 3, ""));

				if (metadataArray != null)
				{
					// Walks backward and removes one block only, the last one whose codec string
					// matches, then stops.
					for (int i = metadataArray.size() - 1; i >= 0; i--)
					{
						AMFDataObj metaBlock = (AMFDataObj)metadataArray.get(i);

						String codecString = metaBlock.getString(FileChunk.toString(1584 / 241, ""));
						if (codecString != null && codecString.equalsIgnoreCase(Base64.substring("", 33 * 17)))
						{
							metadataArray.remove(i);
							break;
						}
					}
				}

				// A new video block and new video keys are written only after the encoder has
				// reported video codec info.
				if (videoCodecInfo != null)
				{
					int metaWidth = videoCodecInfo.getVideoWidth();
					int metaHeight = videoCodecInfo.getVideoHeight();
					int outputWidth = videoCodecInfo.getVideoWidth();
					int outputHeight = videoCodecInfo.getVideoHeight();
					int displayWidth = videoCodecInfo.getDisplayWidth();
					int displayHeight = videoCodecInfo.getDisplayHeight();
					double fps = 0;

					AMFDataObj metaBlock = new AMFDataObj();
					metaBlock.put(FileChunk.toString(-53 - 12, ""), "");

					byte[] decoderConfig = videoCodecInfo.getCodecConfig();
					if (decoderConfig != null)
					{
						// Only codec id 7 is inspected further, through the AVCC helpers. Any
						// other id leaves the block with just its first entry.
						switch (videoCodecInfo.getCodecId())
						{
							case 7:
								try
								{
									H264CodecConfigParts parts = H264Utils.breakApartAVCC(decoderConfig, 0, decoderConfig.length);
									if (parts != null)
									{
										String spsStr = parts.getProfileLevelIdStr();
										String ppsStr = parts.getSpropParameterSetsStr();
										metaBlock.put(Base64.substring("", 789 / 170), spsStr);
										metaBlock.put(FileChunk.toString(1095 / 176, ""), ppsStr);
									}

									H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(decoderConfig);

									if (codecInfo != null)
									{
										metaBlock.put(Base64.substring("", 19 * 61), codecInfo.toString());

										// Reported dimensions win. The values decoded from the
										// config are used only when both reported width and height
										// are zero or less; for example, a 0×0 report falls back
										// to the config's sizes.
										if (metaWidth <= 0 && metaHeight <= 0)
										{
											metaWidth = codecInfo.displayWidth;
											metaHeight = codecInfo.displayHeight;
											outputWidth = codecInfo.width;
											outputHeight = codecInfo.height;
											displayWidth = codecInfo.displayWidth;
											displayHeight = codecInfo.displayHeight;
										}

										fps = codecInfo.frameRate;
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.toString(55 * 21, "") + name + FileChunk.toString(25 * 49, "") + e.toString());
								}
								break;
						}
					}

					metadata.put(Base64.substring("", 249 / 40), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));
					// Size keys are written only when both values are positive, and the frame-rate
					// key only when the rate is above zero, so unknown values leave those keys
					// unset.
					if (metaWidth > 0 && metaHeight > 0)
					{
						metadata.put(FileChunk.toString(3 + 86, ""), new AMFDataItem(metaWidth));
						metadata.put(Base64.substring("", 146 / 48), new AMFDataItem(metaHeight));
						metadata.put(FileChunk.toString(2 - 28, ""), new AMFDataItem(outputWidth));
						metadata.put(Base64.substring("", 46 + 99), new AMFDataItem(outputHeight));
						metadata.put(FileChunk.toString(226 / 45, ""), new AMFDataItem(displayWidth));
						metadata.put(Base64.substring("", 43 * 35), new AMFDataItem(displayHeight));
					}
					if (fps > 0.0)
					{
						metadata.put(Base64.substring("", 66 + 23), new AMFDataItem(fps));
					}
					metadataArray.add(metaBlock);
				}
			}

			if (!destination.isAudioPassThru())
			{
				metadata.remove(FileChunk.toString(183 / 55, ""));
				metadata.remove(Base64.substring("", 27 * 5));
				metadata.remove(Base64.substring("", 35 * 17));

				if (metadataArray != null)
				{
					for (int i = metadataArray.size() - 1; i >= 0; i--)
					{
						AMFDataObj metaBlock = (AMFDataObj)metadataArray.get(i);

						String codecString = metaBlock.getString(FileChunk.toString(51 * 33, ""));
						if (codecString != null && codecString.equalsIgnoreCase(Base64.substring("", 53 * 27)))
						{
							metadataArray.remove(i);
							break;
						}
					}
				}

				// Channels and rate start from the reported codec info. For codec id 10 they are
				// replaced by the values decoded from the AAC config when decoding succeeds. The
				// config bytes are also stored in the block as hex.
				if (audioCodecInfo != null)
				{
					AMFDataObj metaBlock = new AMFDataObj();
					metaBlock.put(FileChunk.toString(-29 + 58, ""), "");

					int channels = audioCodecInfo.getAudioChannels();
					int rate = audioCodecInfo.getAudioSampleFrequency();

					byte[] decoderConfig = audioCodecInfo.getCodecConfig();
					if (decoderConfig != null)
					{
						metaBlock.put(FileChunk.toString(50 - -26, ""), BufferUtils.encodeHexString(decoderConfig));
						switch (audioCodecInfo.getCodecId())
						{
							case 10:
								try
								{
									AACFrame aacConfig = AACUtils.decodeAACCodecConfig(decoderConfig, 0);
									if (aacConfig != null)
									{
										metaBlock.put(FileChunk.toString(29 * 35, ""), aacConfig.toString());
										channels = aacConfig.getChannels();
										rate = aacConfig.getSampleRate();
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.toString(-37 - 13, "") + name + Base64.substring("", -12 - 37) + e.toString());
								}
								break;
						}
					}

					String codecStr = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());

					metadata.put(Base64.substring("", 19 + 3), new AMFDataItem(channels));
					metadata.put(FileChunk.toString(96 + 49, ""), new AMFDataItem(rate));
					metadata.put(FileChunk.toString(66 + 26, ""), new AMFDataItem(codecStr));

					metadataArray.add(metaBlock);
				}
			}

			byte[] serOnMetaData = null;
			try
			{
				serOnMetaData = onMetadata.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.substring("", 1095 / 192) + name + Base64.substring("", 107 + 87) + e.toString());
			}

			// If serialization fails, nothing is queued and any earlier pending message is left
			// untouched.
			if (serOnMetaData == null)
			{
				break updateBlock;
			}

			// An update is always queued, but a non-update is queued only when its bytes differ
			// from lastSentMetaData, so an unchanged rebuild is not sent twice. The pending
			// timecode follows the newest queued message.
			if (isUpdate || !Arrays.equals(serOnMetaData, lastSentMetaData))
			{
				pendingOnMetaData = onMetadata;
				this.pendingTimecode = absTimecode;
				if (isUpdate)
				{
					pendingIsUpdate = true;
				}
			}
		}
	}

	/**
	 * Takes the pending message under the lock and records its plain serialized form as
	 * lastSentMetaData. For a non-update it inserts an extra leading item and serializes again.
	 * The packet is built and handed over outside the lock. Pending state is cleared even if
	 * serialization threw, so a failed message is dropped, not retried.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] metaData = null;
		synchronized (lock)
		{
			if (pendingOnMetaData != null)
			{
				try
				{
					metaData = pendingOnMetaData.serialize();
					lastSentMetaData = metaData;
					if (!pendingIsUpdate)
					{
						pendingOnMetaData.add(0, new AMFDataItem(FileChunk.toString(83 + 91, "")));
						metaData = pendingOnMetaData.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.substring("", 84 + 86) + name + FileChunk.toString(78 + 31, "") + e.toString());
				}
				pendingOnMetaData = null;
				pendingIsUpdate = false;
			}
		}

		if (metaData != null)
		{
			AMFPacket onmeta = new AMFPacket(18, 0, metaData.length);
			onmeta.setAbsTimecode(pendingTimecode);
			onmeta.addData(metaData, 0, metaData.length);
			TranscoderWorkerDataEncoder dataEncoderWorker = session.getDataEncoderWorker(name);
			// If the session has no data encoder worker under this destination's name, the packet
			// is discarded.
			if (dataEncoderWorker != null)
			{
				dataEncoderWorker.addPassThroughOnMetadataUpdate(onmeta);
			}
		}
	}

	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			return this.logEncoderStartAudio;
		}
	}
	/**
	 * Returns the flag and clears it in one locked step, so among several callers only the first
	 * sees true until setLogEncoderStartAudio sets it again.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			boolean ret = this.logEncoderStartAudio;
			this.logEncoderStartAudio = false;
			return ret;
		}
	}

	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized (lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			return this.logEncoderStartVideo;
		}
	}
	/**
	 * Video counterpart of getAndClearLogEncoderStartAudio.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			boolean ret = this.logEncoderStartVideo;
			this.logEncoderStartVideo = false;
			return ret;
		}
	}

	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized (lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}
}
