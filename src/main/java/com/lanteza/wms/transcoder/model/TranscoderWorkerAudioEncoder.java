/*
 * A per-destination audio encoder worker takes queued work items, each holding a decoded frame, a
 * pass-through packet or a holder handed back by the packet sorter, and delivers them to that
 * destination's publisher. init binds the worker to the session's audio state and lock;
 * setupEncoder adds a native encoder and initializeEncoder configures it and collects its header
 * packets. Producers add items under the shared lock and call runIfNeeded, and run drains the
 * queue one item per cycle. Encoded packets go out through the AAC or Vorbis send methods,
 * preceded by a codec config packet whenever the destination flags that one is needed. Output goes
 * either into the session's packet sorter or straight to the publisher.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements the sorter sender role: holders built here carry this worker as their sender, and
 * sorted holders come back through addSorterPacket to be written by sendSorterHolder.
 */
public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	private String						name				= null;
	private TranscoderStreamDestinationAudio streamDestinationAudio = null;
	private TranscoderSessionAudio			sessionAudio		= null;
	private TranscoderSessionDestination	sessionDestination	= null;
	private TranscoderVideoFrameSize		frameSize			= null;

	private TranscoderWorkerAudioDecoder	audioDecoderWorker	= null;

	/**
	 * Stays -1 until setupEncoder gets a handle from the native session; pass-through and disabled
	 * destinations never get one.
	 */
	private long									encoderHandle		= -1;
	/**
	 * Mixed queue of encode, pass-through and sorter items, touched only while holding lock, so
	 * all three kinds are delivered in arrival order.
	 */
	private List<TranscoderEncodeFrameHolder> 		frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean                                 passThrough         = false;
	private boolean         		                disabled            = false;
	private int  									codec               = -1;
	/**
	 * Built by initializeEncoder from the encoder headers; stays null if there are no headers or
	 * any native step fails, and sendVorbisCodecConfig then omits it.
	 */
	private byte[]                                  audioPrivateData    = null;
	/**
	 * Recorded by initializeEncoder even for pass-through or disabled destinations; the send
	 * methods divide by sampleRate, so a zero value makes their timecode step throw.
	 */
	private int                                     channels            = 0;
	private int                                     sampleRate          = 0;

	private TranscoderSessionAudioEncode			sessionAudioEncode	= null;
	
	/**
	 * Cleared after the first non-config pass-through packet, so the MP3 layer is inspected only
	 * once per worker.
	 */
	private boolean									checkMp3Layer = true;

	public TranscoderWorkerAudioEncoder()
	{
	}

	/**
	 * Must run before any other method: it fills the session objects and the lock that every later
	 * step uses.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio srcStreamAudio)
	{
		super.init(liveStreamTranscoder);
		name = srcStreamAudio.getDestination().getName();

		sessionAudio = transcodingSession.getSessionAudio();
		sessionDestination = transcodingSession.getSessionDestination(name);
		// The lock is the session audio lock rather than a private one, so this queue shares one
		// monitor with other holders of that lock.
		lock = sessionAudio.getLock();
		
		passThrough         = srcStreamAudio.isPassThrough();
		disabled            = srcStreamAudio.isDisable();
		streamDestinationAudio = srcStreamAudio;
		audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		codec = srcStreamAudio.getCodec();
		sessionAudioEncode = sessionAudio.getEncode(name);
	}

	/**
	 * Requires setupEncoder to have set encoderHandle. Each native setting is applied in turn
	 * (sample rate, channels, quality 1.0, bitrate), and the first nonzero return code logs and
	 * stops, leaving the encoder uninitialized and with no private data.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long ret = 0;
		try
		{
			this.channels = channels;
			this.sampleRate = sampleRate;
			// Channels and sample rate are stored before this return because pass-through
			// destinations still need them.
			if (streamDestinationAudio.isPassThrough() || streamDestinationAudio.isDisable())
				return;

			ret = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 53 * 45)+name+FileChunk.toString(720 / 196, "")+ret);
				return;
			}

			ret = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 90 - 22)+name+Base64.substring("", 58 + 82)+ret);
				return;
			}

			ret = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(53 * 47, "")+name+Base64.substring("", 722 / 219)+ret);
				return;
			}

			ret = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestinationAudio.getBitrate());
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(5 - 39, "")+name+FileChunk.toString(315 / 55, "")+ret);
				return;
			}

			ret = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", -12 - 10)+name+FileChunk.toString(23 - -16, "")+ret);
				return;
			}

			// The header packets are summed first so that one array of the exact size can be
			// allocated before copying.
			List<TranscoderPacket> headerPacketList = new ArrayList<TranscoderPacket>();
			nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, headerPacketList);
			doNativeLogging();

			int headerLen=0;
			int headerNum=0;
			Iterator<TranscoderPacket> pIter = headerPacketList.iterator();
			while(pIter.hasNext())
			{
				TranscoderPacket packet = pIter.next();
				headerLen+=(int)packet.len;
				headerNum++;
			}

			if (headerLen>0)
			{
				// Layout is a 3-byte prefix followed by the headers back to back; for headers of
				// 30, 60 and 3000 bytes the array is 3093 bytes long and begins 0x02, 30, 60.
				audioPrivateData = new byte[headerLen+3];
				int offset = 3;
				pIter = headerPacketList.iterator();
				while(pIter.hasNext())
				{
					TranscoderPacket packet = pIter.next();
					System.arraycopy(packet.buffer,0,audioPrivateData,offset, (int)packet.len);
					offset += packet.len;
				}
				audioPrivateData[0] = 0x02;
				audioPrivateData[1] = (byte)(headerPacketList.get(0).len & 0xFF);
				// Reading the second header assumes at least two are returned; with only one,
				// get(1) throws and the outer catch logs the failure. The lengths are masked to 8
				// bits, so 300 is stored as 44.
				audioPrivateData[2] = (byte)(headerPacketList.get(1).len & 0xFF);
				
				
				// The encode entry is looked up again under the lock and checked for null instead
				// of relying on the field.
				synchronized (lock)
				{
					TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.getEncode(name);
  				    if (sessionAudioEncode!=null)
					{
						sessionAudioEncode.setAudioPrivateData(audioPrivateData);
					    sessionAudioEncode.setEncoderAudioInfo(channels, sampleRate);
					}
				}
			}
			

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 1122 / 167)+name+Base64.substring("", 5 * 49)+ret);
		}
	}
	
	/**
	 * Adds a native encoder only for destinations that are neither pass-through nor disabled. On a
	 * nonzero return the handle stays -1.
	 */
	public void setupEncoder()
	{
		long ret = 0;
		try
		{
			if (!streamDestinationAudio.isPassThrough() && !streamDestinationAudio.isDisable())
			{
				TranscoderLongByReference echHandle = new TranscoderLongByReference();
				ret = nativeSession.audioEncoderAdd(nativeObj, streamDestinationAudio.getCodec(), 0, echHandle);
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 488 / 150)+ret);
				}
				else
				{
					encoderHandle = echHandle.value;
					
					transcodingSession.addLogContextMap(Base64.substring("", 526 / 79)+encoderHandle, name);
					
					doNativeLogging();
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(17 * 49, "")+name+FileChunk.toString(79 + 16, "")+ret);
		}
		
		// Runs even when adding the encoder failed or threw, so the setup notification is never
		// withheld.
		sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
	}
	
	/**
	 * Builds one log line from the name, the configured bitrate and, when present, the codec info
	 * recorded by the codec config methods.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoAudio codecInfo = sessionAudioEncode.getCodecInfo();
		
        StringBuffer logDetails = new StringBuffer();
        
        logDetails.append(Base64.substring("", 376 / 67)+name + FileChunk.toString(731 / 195, ""));
        logDetails.append(Base64.substring("", 116 - 111) + streamDestinationAudio.getBitrate() + FileChunk.toString(-30 - -10, ""));
        
        if (codecInfo != null)
        {
	        logDetails.append(Base64.substring("", 35 * 37) + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + FileChunk.toString(24 - -63, ""));
	        logDetails.append(FileChunk.toString(8 - 46, ""));
	        // Object type is rendered by AACUtils for codec ids 10 and 2, and as a plain number
	        // otherwise.
	        if (codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2)
	        	logDetails.append(AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()) + FileChunk.toString(-50 - -2, ""));
	        else
	        	logDetails.append(codecInfo.getAudioObjectType() + FileChunk.toString(-50 - -2, ""));
	        logDetails.append(Base64.substring("", 373 / 103) + codecInfo.getAudioSampleFrequency() + Base64.substring("", -44 - 28));
	        logDetails.append(FileChunk.toString(894 / 147, "") + codecInfo.getAudioChannels());
        }
 
        // getAndSetLogStop guards the log, so the line is written only while that flag was not
        // already set.
        if (!streamDestinationAudio.getAndSetLogStop())
        	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(logDetails.toString(), null, Base64.substring("", -27 - -64), "", 200, liveStreamTranscoder.getStreamName());
	}
	
	/**
	 * The three add methods share one pattern: wrap the input, queue it under lock, then call
	 * runIfNeeded, which may start run.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder holder)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(holder));
			runIfNeeded();
		}		
	}
	
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}		
	}
	
	public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
			runIfNeeded();
		}
	}
	
	/**
	 * Reports no work once the worker is inactive, even if items remain queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			return frameQueue.size() > 0;
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}



	// Pass-through processing
	public boolean sendPassThroughPacket(AMFPacket amfPacket)
	{
		// Returns true once the packet has been handed to the sorter or to the publisher lock,
		// whether or not a publisher exists. Exceptions are logged and give false.
		boolean rc = false;
		try
		{
			// A single-pass do/while, so the break below can skip the MP3 layer check.
			do
			{
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				// With a sorter, the packet is copied into a holder of type 8 at its absolute
				// timecode and comes back later through sendSorterHolder; without one it goes
				// straight to the publisher.
				if(packetSorter != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this,8,amfPacket.getAbsTimecode());
					holder.addFragment(amfPacket.getData(), 0, amfPacket.getSize());
					packetSorter.addAudioPacket(name, holder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
							publisher.addAudioData(amfPacket.getData(), 0, amfPacket.getSize(), amfPacket.getAbsTimecode());
					}
				}
				rc = true;
				
				if (!checkMp3Layer)
					break;
				
				// Config packets are passed over, so the check and the clearing of checkMp3Layer
				// happen on the first media packet. Only codec 2 is inspected, and a layer below 3
				// logs a warning.
				if (!FLVUtils.isAudioCodecConfig(amfPacket))
				{
					if (FLVUtils.getAudioCodec(amfPacket) == 2)
					{
						int mp3AudioLayer = FLVUtils.getAudioMP3Layer(amfPacket);
						if (mp3AudioLayer < 3)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 121 - 111)+name+FileChunk.toString(531 / 109, "")+mp3AudioLayer+Base64.substring("", 23 * 17));
					}

					checkMp3Layer = false;					
				}
			}
			while(false);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(1139 / 241, "")+name+Base64.substring("", 897 / 190)+ex.toString());
		}

		return rc;
	}

	/**
	 * Writes an already-sorted holder to the publisher: startAudioData receives
	 * fragmentList.size() and the holder timecode, then each fragment is appended in list order.
	 * With no publisher nothing is written, but true is still returned.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder holder)
	{
		boolean rc = false;
		try
		{
			do
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.startAudioData(holder.fragmentList.size(), holder.packetTimecode);
						for(IPacketFragment fragment : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
							publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
				rc = true;
				break;
			}
			while (true);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 31 - -62)+name+Base64.substring("", 435 / 105)+ex.toString());
		}
		return rc;
	}

	public boolean sendAACFrame(TranscoderPacket encodedFrame)
	{
		return sendAACFrame(encodedFrame, null);
	}

	/**
	 * With codecConfig null, the encoded frame is sent without its first 7 bytes behind a two-byte
	 * header ending in 0x01. With codecConfig given, that array is sent whole and no extra header
	 * is added.
	 */
	public boolean sendAACFrame(TranscoderPacket encodedFrame, byte[] codecConfig)
	{
		boolean rc = false;
		try
		{
			do
			{
				// Frames of 7 bytes or fewer are dropped, because nothing would remain after the
				// 7-byte skip; the method then returns false.
				if(encodedFrame.buffer==null || encodedFrame.len <= 0 || encodedFrame.len <=7)
					break;

				int offset = 0;
				byte frameHeader[] = null;
				byte data[] = null;
				int dataLen = 0;
				if (codecConfig == null)
				{
					data = encodedFrame.buffer;
					offset = 7;
					dataLen = (int)(encodedFrame.len-offset);
					frameHeader = new byte[2];
					frameHeader[0] = (byte)0xAF;
					frameHeader[1] = (byte)0x01;

				}
				else
				{
					data = codecConfig;
					dataLen = data.length;
				}

				// Set timecode
				long timecode = ((encodedFrame.timecode * 10000L) + 5) / (sampleRate * 10);


				// The timecode above turns the encoder's sample-based timecode into milliseconds
				// with truncation: 96000 at 48000 Hz gives 960000005 / 480000 = 2000. Delivery
				// errors are logged here and still return true.
				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if(packetSorter != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this,8,timecode);
						if (frameHeader != null)
							holder.addFragment(frameHeader, 0, frameHeader.length);
						holder.addFragment(data, offset, dataLen);
						packetSorter.addAudioPacket(name, holder);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								// The publisher is told the full size up front, header included,
								// before the pieces are appended.
								int fullDataLen = dataLen+(frameHeader==null?0:frameHeader.length);
								publisher.startAudioData(fullDataLen, timecode);
								if (frameHeader != null)
									publisher.addAudioDataInc(frameHeader, 0, frameHeader.length);
								publisher.addAudioDataInc(data, offset, dataLen);
							}
						}
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", -60 - -15)+name+Base64.substring("", 41 * 47)+ex.toString());
				}
				rc = true;
				break;
			}
			while (true);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(1499 / 217, "")+name+FileChunk.toString(239 / 50, "")+ex.toString());
			ex.printStackTrace();
		}

		return rc;
	}

	public boolean sendVorbisFrame(TranscoderPacket encodedFrame)
	{
		return sendVorbisFrame(encodedFrame, null);
	}

	/**
	 * Same delivery as sendAACFrame, but no leading bytes are skipped, and frames get a two-byte
	 * header of 0x90, 0x01. A given codecConfig is sent as is.
	 */
	public boolean sendVorbisFrame(TranscoderPacket encodedFrame, byte[] codecConfig)
	{
		boolean rc = false;
		try
		{
			do
			{
				if(encodedFrame.buffer==null || encodedFrame.len <=0 )
					break;

				byte frameHeader[] = null;
				byte data[] = null;
				if (codecConfig == null)
				{
					data = encodedFrame.buffer;
					frameHeader = new byte[2];
					frameHeader[0] = (byte)0x90;
					frameHeader[1] = (byte)0x01;

				}
				else
				{
					data = codecConfig;
				}

				// Set timecode
				long timecode = ((encodedFrame.timecode * 10000L) + 5) / (sampleRate * 10);

				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if(packetSorter != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this,8,timecode);
						if (frameHeader != null)
							holder.addFragment(frameHeader, 0, frameHeader.length);
						holder.addFragment(data, 0, data.length);
						packetSorter.addAudioPacket(name, holder);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								int fullDataLen = data.length+(frameHeader==null?0:frameHeader.length);
								publisher.startAudioData(fullDataLen, timecode);
								if (frameHeader != null)
									publisher.addAudioDataInc(frameHeader, 0, frameHeader.length);
								publisher.addAudioDataInc(data, 0, data.length);
							}
						}
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(48 - -52, "")+name+FileChunk.toString(24 - -50, "")+ex.toString());
				}
				rc = true;
				break;
			}
			while (true);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(91 + 15, "")+name+Base64.substring("", 313 / 87)+ex.toString());
		}

		return rc;
	}

	/**
	 * Records Vorbis codec info with channels, sample rate and the encoder private data. It
	 * updates the destination, notifies listeners, logs, and then sends a WebM-built track config
	 * whose first two bytes are overwritten as 0x9F, 0x00.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket encodedFrame)
	{
		boolean rc = false;
		try
		{
			do
			{
				MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
				mediaCodecInfoAudio.setCodecId(9);
				mediaCodecInfoAudio.setAudioChannels(channels);
				mediaCodecInfoAudio.setAudioSampleFrequency(sampleRate);
				if (audioPrivateData != null)
				{
					mediaCodecInfoAudio.setCodecConfig(audioPrivateData);
				}				
				long timecode = ((encodedFrame.timecode * 10000L) + 5) / (sampleRate * 10);
				sessionAudioEncode.setCodecInfo(mediaCodecInfoAudio);
				sessionDestination.updateEncodeCodecInfoAudio(timecode, mediaCodecInfoAudio);
				liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, mediaCodecInfoAudio);
				logCodecInfo();
				
				// The two bytes reserved at offset 0 are written after the call, so the config
				// travels through sendVorbisFrame with no extra header added.
				byte codecConfig[] = WebMUtils.audioCodecConfigToWebMTrack(mediaCodecInfoAudio,0, 2);
				codecConfig[0] = (byte)0x9F;
				codecConfig[1] = 0x00;
				sendVorbisFrame(encodedFrame,codecConfig);
				rc = true;
				break;
			}
			while (true);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(47 * 53, "")+name+Base64.substring("", -26 - 26)+ex.toString());
		}

		return rc;
	}

	/**
	 * Parses the frame header at the start of the encoded buffer to derive a 2-byte AAC codec
	 * config and the profile object type. It then publishes codec info the same way as the Vorbis
	 * path and sends a 0xAF, 0x00 config packet.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket encodedFrame)
	{
		boolean rc = false;
		try
		{
			do
			{
				if(encodedFrame.buffer == null)
					break;

				// A null or unparsable buffer returns false, which makes run keep the send-config
				// flag set and retry on the next encoded packet.
				AACFrame objAACFrame = AACUtils.decodeFrame(encodedFrame.buffer, 0);
				if(objAACFrame == null)
					break;

				byte configFragment[] = new byte[2];
				AACUtils.encodeAACCodecConfig(objAACFrame, configFragment, 0);

				MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
				mediaCodecInfoAudio.setCodecId(10);
				mediaCodecInfoAudio.setAudioChannels(channels);
				mediaCodecInfoAudio.setAudioSampleFrequency(sampleRate);
				mediaCodecInfoAudio.setAudioObjectType(objAACFrame.getProfileObjectType());
				mediaCodecInfoAudio.setCodecConfig(configFragment);

				// Set timecode
				long timecode = ((encodedFrame.timecode * 10000L) + 5) / (sampleRate * 10);
				// Codec info is recorded and announced before the config packet is sent, so
				// destination state is already updated when the packet reaches the publisher or
				// sorter.
				sessionAudioEncode.setCodecInfo(mediaCodecInfoAudio);
				sessionDestination.updateEncodeCodecInfoAudio(timecode, mediaCodecInfoAudio);
				liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, mediaCodecInfoAudio);
				logCodecInfo();
				
				// Build configuration fragment
				byte configPacket[] = new byte[2 + configFragment.length];
				configPacket[0] = (byte) 0xAF;
				configPacket[1] = 0x00;
				System.arraycopy(configFragment, 0, configPacket, 2, configFragment.length);
				// Passing a non-null config makes sendAACFrame send configPacket whole, at the
				// frame's timecode, in place of the frame.
				sendAACFrame(encodedFrame,configPacket);
				rc = true;
				break;
			}
			while (true);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 13 * 37)+name+Base64.substring("", 627 / 145)+ex.toString());
			ex.printStackTrace();
		}
		return rc;
	}

	/**
	 * Sets the publish audio codec id on the destination stream, and only while a publisher is
	 * attached.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishAudioCodecId(codec);
		}
	}

	/**
	 * Handles at most maxCycleCount + 1 items per call. Leaving through the check below clears
	 * isRunning and calls runIfNeeded, so work queued meanwhile can start another pass.
	 */
	public void run()
    {
		int numCycles = 0;
		// The total is read once per call; a value of zero makes the modulo below throw, which the
		// inner catch logs.
		long totalDecodedFrames = sessionAudio.getDecoderTotalFrames();
		while (true)
		{
	    	try
	    	{
	    		TranscoderEncodeFrameHolder frameHolder = null;

				synchronized (lock)
				{
			        // The queue is taken one item at a time under the lock, and the slow encode
			        // and send work runs outside it so producers are not blocked.
			        if (!active || numCycles > maxCycleCount || frameQueue.size() <=0)
			        {
			            isRunning = false;
			            runIfNeeded();
			            break;
			        }
                    frameHolder = frameQueue.remove(0);
			        numCycles++;
				}


				// Send frame through encoder
				if(frameHolder.encoderNextFrame != null)
				{
					if(!disabled)
					{
						try
						{
							incFrameCount();
							List<TranscoderPacket> outpacketList = new ArrayList<TranscoderPacket>();
							// The decoded frame reference is reduced modulo the decoder's total
							// frame count before the native encoder reads it; one input may yield
							// zero or several encoded packets.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, frameHolder.encoderNextFrame.decoderNextFrame % totalDecodedFrames, outpacketList);
							doNativeLogging();
	
							Iterator<TranscoderPacket> plIter = outpacketList.iterator();
							while(plIter.hasNext())
							{
								TranscoderPacket encodedFrame = plIter.next();
	
								// While the destination flags that a config is needed, the config
								// is sent in place of the frame. The flag clears only when that
								// send returns true, and for codecs other than 9 and 10 it clears
								// with nothing sent.
								boolean sendConfig = sessionDestination.isSendPublisherCodecConfigAudio();
								if (sendConfig)
								{
									setPublishCodec(codec);
	
									switch(this.codec)
									{
									case 9:
										sendConfig = !sendVorbisCodecConfig(encodedFrame);
										break;
									case 10:
										sendConfig = !sendAACCodecConfig(encodedFrame);
										break;
									default:
										sendConfig = false;
									}
	
									sessionDestination.setSendPublisherCodecConfigAudio(sendConfig);
								}
	
								// When the config was just sent, this encoded packet is not sent
								// as a frame. Codecs other than 9 and 10 never send frames.
								if(!sendConfig)
								{
									switch(this.codec)
									{
									case 9:
										sendVorbisFrame(encodedFrame);
										break;
									case 10:
										sendAACFrame(encodedFrame);
										break;
									}
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.substring("", -51 - 45)+name+Base64.substring("", 50 + 103)+e.toString());	
						}
					}

					// Runs whether the worker is disabled or encoding threw, so the decoder worker
					// hears about every frame it handed over.
					audioDecoderWorker.markEncoderFrameDone(frameHolder.encoderNextFrame.decoderNextFrame);
				}
				// Send pass-through stream data
				
				if(frameHolder.packet != null)
				{
					sendPassThroughPacket(frameHolder.packet);
				}
				if(frameHolder.sorterHolder != null)
				{
					sendSorterHolder(frameHolder.sorterHolder);
				}
				// Called after every dequeued item, whatever its kind.
				sessionDestination.sendOnMetadataUpdate();
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.toString(5 * 59, "") +e.toString());
	    		e.printStackTrace();
	    	}
		}
    }

	/**
	 * Reports the pass-through setting captured in init.
	 */
	public boolean isPassThrough()
	{
		return passThrough;
	}
}
